/**
 * Login details of the account (Go-to menu entry "menu.logindetails"): the user name and the
 * e-mail address the user gave (token, slot 2) held in the account object (UserSettings, class 1400).
 */
public class AccountDetailsScreen extends ItemListScreen {
	private static AccountDetailsScreen instance;

	private final SessionManager session;
	private final WrappedLabel userNameValue;
	private final WrappedLabel emailValue;

	public static AccountDetailsScreen getInstance() {
		if (instance == null) {
			instance = new AccountDetailsScreen();
		}

		return instance;
	}

	private AccountDetailsScreen() {
		super(ShoZu.strings.getString("menu.logindetails"));

		session = SessionManager.getInstance();

		userNameValue = new WrappedLabel("", 1);
		emailValue = new WrappedLabel("", 1);

		addSpacer();
		addItem(new WrappedLabel(ShoZu.strings.getString("username"), 0));
		addItem(userNameValue);
		addSpacer();
		addItem(new WrappedLabel(ShoZu.strings.getString("shozusettings.youremail.label"), 0));
		addItem(emailValue);

		hide();
	}

	/**
	 * Reads the account again; MainCanvas.setScreen calls it, as for StatusScreen. The account arrives from the server after activation.
	 */
	public void hide() {
		CogObject record = session.getFirstObject(1400L);

		if (record != null) {
			UserSettings account = new UserSettings(record);
			userNameValue.setText(account.getUserName());
			emailValue.setText(account.getToken());
		}
	}
}
