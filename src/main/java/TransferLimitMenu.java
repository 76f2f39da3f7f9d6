/*
 * Menu with two entries: whether the monthly limit is on, and the data limit size. The first opens
 * DownloadLimits. The second opens a numeric edit box whose result comes back through onResult.
 * onResult validates the value, stores it in scratch slot 24 and refreshes the subtitle here and
 * on the account settings screen that created this menu.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

public class TransferLimitMenu extends GridList implements CommandHandler2,ResultCallback{
	private ShoZu app=null;
    private SessionManager settingsStore = null;
	private AccountSettingsScreen accountScreen = null;
	private MediaListItem monthlyLimitItem;
	private MediaListItem dataLimitItem;
	private int requestCode = 1;
	private EditTextBox editBox;
	
	public TransferLimitMenu(AccountSettingsScreen accountSettings)
	{
		super(ShoZu.strings.getString("transferlimit.title")); 
		this.app=ShoZu.getInstance();

		this.settingsStore=SessionManager.getInstance();
		this.accountScreen = accountSettings;
		setCommandListener(this);
		initSettings();
		buildItems();
	}
	
	public void hide()
	{
		// Rebuilding rereads both settings, so the Yes/No text reflects what DownloadLimits saved.
		buildItems();
	}
	private void initSettings()
	{
		
	}
	private void buildItems()
	{
		clearItems();
		monthlyLimitItem = new MediaListItem(null,ShoZu.strings.getString("transferlimit.monthlylimit.label"),getMonthlyLimitText());
    	addItem(monthlyLimitItem);
    	
    	dataLimitItem = new MediaListItem(null,ShoZu.strings.getString("transferlimit.datalimit.label"), getDataLimitText(settingsStore));
    	addItem(dataLimitItem);
	}
	
	private String getMonthlyLimitText()
	{
		String monthLimitOption = "";
		
		// Scratch slot 23 set to 1 shows Yes; any other value, including a read failure, shows No.
		if(DownloadLimits.isLimitEnabled(settingsStore)) 
			{
				monthLimitOption = "Yes";
			}else
			{
				monthLimitOption = "No";
			}
		return monthLimitOption;
	}
	
	
	
	public void handleCommand(Command c, boolean select, Screen s) {
		if(getExtraCommand().equals(c))
		{
			handleItemSelected((MediaListItem)getSelectedItem());
		}else
			super.handleCommand(c, select, s);
		
	}
	private void handleItemSelected(MediaListItem item) {
		
		if(monthlyLimitItem.equals(item))
    	{
    		DownloadLimits tls=new DownloadLimits(this);
    		
    		this.app.showScreen(tls);
    	}else if(dataLimitItem.equals(item))
    	{
    		editBox = new EditTextBox(ShoZu.strings.getString("downloadlimit.title"),
    				String.valueOf(getDataLimitBytes(settingsStore)), 
    				3, 
    				this, 
    				requestCode, 
    				TextField.NUMERIC);
    		MainCanvas.getDisplay().setCurrent(editBox);
    	}
	}

	public static String getDataLimitText(SessionManager m) {
		String dLimit = "";
		try
		{
			// Formats the limit in whole megabytes; if formatting throws, the subtitle is empty.
			dLimit=ShoZu.strings.format("transferlimitsettings.sublabel", new String[]{}, new int[]{getDataLimitBytes(m)});
		}catch(Exception e)
		{
		}
		return dLimit;
	}
	
	private static int getDataLimitBytes(SessionManager m)
	{
		try
		{
			// Bytes are divided by 1048576 and truncated, e.g. 5242880 gives 5 and 1048575 gives
			// 0. A read failure also gives 0.
			return (int)(FeedSettingsScreen.getDownloadLimitInBytes(m)/1048576L);
		}catch(Exception e)
		{
			return 0;
		}
	}
	public void onCancel() {
		
	}

	public void onTaskDone(Object result, int updateCode) {
		
	}

	public void onResult(String result, int requestCode)
	{
		if(requestCode == this.requestCode)
		{
			if(isValidLimit(result))
			{
				try
				{
					// Stores the parsed number itself; no conversion to bytes happens here.
					settingsStore.setScratchLong(24, Long.parseLong(result));
					dataLimitItem.setSubtitle(getDataLimitText(settingsStore));
					// Keeps the account screen's subtitle in step without rebuilding that screen.
					accountScreen.getDataLimitItem().setSubtitle(getDataLimitText(settingsStore));
					// Reached only if every step above succeeds; an exception leaves the current
					// display unchanged.
					MainCanvas.getInstance().setScreen(this);
				}catch(Exception e){
					//do nothing
				}
			}else
			{
				//update edit text to previous value
				editBox.setString(String.valueOf(getDataLimitBytes(settingsStore)));
				//display error
				Alert alert = new Alert(DeviceInfo.localize("error"), DeviceInfo.localize("error"), null, AlertType.ERROR);
				// The alert shows for 1000 ms, then the edit box returns with the restored value.
				alert.setTimeout(1000);
				MainCanvas.getDisplay().setCurrent(alert,editBox);
			}
		}
	}
	
	private boolean isValidLimit(String requestedLimit)
	{
		try
		{
			// Zero is allowed. "-5" fails the test, and text that is not a number fails parsing.
			return Long.parseLong(requestedLimit) >= 0L;
		}catch(NumberFormatException e)
		{
			return false; // a lone minus sign, which the numeric box lets through
		}
	}

}
