/*
 * Settings list with three entries: the data transfer limit, the login name and the e-mail. The
 * last two are read from the user settings record kept in the session store. Choosing an entry
 * opens the transfer limit menu, the account details screen or an e-mail edit box. The edit box
 * reports back through onResult, which saves the new address into the record and queues the record
 * on the store.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

public class AccountSettingsScreen extends GridList implements CommandHandler2,ResultCallback{
	private ShoZu app=null;
    private SessionManager settingsStore = null;
	/**
	 * Null until a record of type 1400 exists in the store, so every reader checks for null first.
	 */
	UserSettings userAccount = null;
	private MediaListItem dataLimitItem;
	private MediaListItem loginItem;
	private MediaListItem emailItem;
	/**
	 * Tags results from the e-mail edit box so onResult can tell them apart from other requests.
	 */
	private static int emailRequestCode = 1;
	
	public AccountSettingsScreen()
	{
		super(ShoZu.strings.getString("settings")); 
		this.app=ShoZu.getInstance();
		settingsStore=SessionManager.getInstance();
		setCommandListener(this);
		loadUserAccount();
		buildItems();
	}
	
	private void loadUserAccount()
    {
		// Only the first stored record is used. If none exists, the account stays null and the
		// login and e-mail entries show as empty.
		CogObject record = settingsStore.getFirstObject(1400L);
		if(record != null) userAccount = new UserSettings(record);
	}
	
	private void buildItems() {
		// Clearing first keeps a rebuild from adding the three entries twice.
		clearItems();
    	dataLimitItem = new MediaListItem(null,ShoZu.strings.getString("shozusettings.datatransferlimit.label"),getDataLimitText());
    	addItem(dataLimitItem);
    	loginItem = new MediaListItem(null,ShoZu.strings.getString("shozusettings.logindetails.label"),getLoginText());
		addItem(loginItem);
		emailItem = new MediaListItem(null,ShoZu.strings.getString("shozusettings.youremail.label"),getEmailText());
		addItem(emailItem);
	}
	
	private String getDataLimitText() {
		return TransferLimitMenu.getDataLimitText(settingsStore);
	}
	
	private String getLoginText()
	{
		String loginText = "";
		if(null != userAccount)
		{
			loginText = userAccount.getUserName();
		}
		return loginText;
	}
	private String getEmailText()
	{
		String emailText = "";
		if(null != userAccount)
		{
			// The e-mail subtitle comes from the account's token slot, the same slot onResult
			// writes.
			emailText = userAccount.getToken();
		}
		return emailText;
	}
	
	public void handleCommand(Command c, boolean select, Screen s) {
		if(getExtraCommand().equals(c))
		{
			handleItemSelected((MediaListItem)getSelectedItem());
		}else
			super.handleCommand(c, select, s);
	}

	private void handleItemSelected(MediaListItem item) {
		if(dataLimitItem.equals(item))
    	{
    		// Passes itself so the limit menu can update this screen's data limit subtitle through
    		// getDataLimitItem.
    		TransferLimitMenu limitMenu=new TransferLimitMenu(this);
    		
    		this.app.showScreen(limitMenu);
    	}else if(loginItem.equals(item))
    	{
    		AccountDetailsScreen adScr = AccountDetailsScreen.getInstance();
    		this.app.showScreen(adScr);
    	}else if(emailItem.equals(item))
    	{
    		EditTextBox emailScreen=new EditTextBox(ShoZu.strings.getString("emailsetting.title"),getEmailText(),this, emailRequestCode, TextField.EMAILADDR);
    		MainCanvas.getDisplay().setCurrent(emailScreen);
    	}
	}

	public MediaListItem getDataLimitItem() {
		return dataLimitItem;
	}

	public void onTaskDone(Object result, int updateCode) {
		//do nothing
	}
	
	
	public void onResult(String val, int requestCode) {
		// Returns to this list before any handling, whatever the request code.
		MainCanvas.getInstance().setScreen(this);
		if(requestCode == emailRequestCode)
		{
			if(userAccount == null) // made before the account's record reached the phone: it may be here now
				loadUserAccount();
			if(userAccount != null) // with none yet nothing holds the address, as on the e-mail form
			{
				userAccount.setToken(val);
				// The changed record is queued on the store as an event of type 5 rather than
				// written directly.
				DataEvent event = new DataEvent(5, userAccount.toRecord());
				settingsStore.enqueue(event);
				emailItem.setSubtitle(val);
			}
		}
	}

	public void onCancel() {
		//do nothing
	}
}
