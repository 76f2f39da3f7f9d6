/*
 * Shows a sign-in form. The username, password and phone fields each appear only when the matching
 * "signuser", "signpassword" or "signphone" resource is enabled. Optional preset credentials come
 * from the Cog-Username and Cog-Password application properties. OK checks that every shown field
 * is non-empty, then opens an ActivationProgressForm with the username and password; if a field is
 * empty it shows an alert instead. Cancel returns to the calling screen.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class SignInForm extends ItemListScreen
{
    private TextInputItem passwordField;
    private TextInputItem userField;
    private TextInputItem phoneField;
    private WrappedLabel usernameLabel;
    private WrappedLabel passwordLabel;
    private WrappedLabel signInHint;
    /**
     * Both presets are read in fillFields. Each is null when its property is absent.
     */
    private String savedUsername;
    private String savedPassword;
    private Command cancelCommand;
    private Command okCommand;
    private ShoZu app;
    
    public SignInForm() {
        super(ShoZu.strings.getString("signintitle"));
        // TextField.PASSWORD masks the typed text.
        this.passwordField = new TextInputItem("", "", TextField.PASSWORD);
        this.userField = new TextInputItem();
        this.phoneField = new TextInputItem();
        this.usernameLabel = new WrappedLabel(ShoZu.strings.getString("username") + ":", 2);
        this.passwordLabel = new WrappedLabel(ShoZu.strings.getString("password") + ":", 2);
        this.signInHint = new WrappedLabel(ShoZu.strings.getString("signintext"), 0);
        this.savedUsername = null;
        this.savedPassword = null;
        this.cancelCommand = DeviceInfo.createCancelCommandDefault();
        this.okCommand = DeviceInfo.createConfirmCommand("ok");
        this.app = ShoZu.getInstance();
        this.buildForm();
    }
    
    private void buildForm() {
        this.setTitle(ShoZu.strings.getString("signintitle"));
        this.fillFields();
        this.addCommand2(this.cancelCommand);
        this.addCommand2(this.okCommand);
    }
    
    private void fillFields() {
        this.clearItems();
        this.addSpacer();
        this.addItem(this.signInHint);
        this.addSpacer();
        this.userField.setUseForm(true);
        this.savedUsername = ((MIDlet)this.app).getAppProperty("Cog-Username");
        this.savedPassword = ((MIDlet)this.app).getAppProperty("Cog-Password");
        // The preset username is shown only when both properties exist. The preset password never
        // goes into the visible field and is applied only at submit.
        if (this.savedUsername != null && this.savedPassword != null) {
            this.userField.setText(this.savedUsername);
        }
        if (SessionManager.resources.isEnabled("signuser")) {
            this.addItem(this.usernameLabel);
            this.userField.setLabel(ShoZu.strings.getString("username"));
            this.addItem(this.userField);
            this.addSpacer();
        }
        if (SessionManager.resources.isEnabled("signpassword")) {
            this.addItem(this.passwordLabel);
            this.passwordField.setLabel(ShoZu.strings.getString("password"));
            this.addItem(this.passwordField);
            this.addSpacer();
        }
        if (SessionManager.resources.isEnabled("signphone")) {
            this.phoneField.setLabel(ShoZu.strings.getString("phonenumber") + MarkupScreen.colonText);
            this.addItem(this.phoneField);
        }
    }
    
    @Override
    public void handleCommand(final Command command, final boolean b, final Screen screen) {
        if (command == this.cancelCommand) {
            this.returnToCallingScreen();
        }
        else if (command == this.okCommand) {
            this.submit();
        }
    }
    
    private void submit() {
        // A field blocks submission only when its resource is enabled and its text is empty. For
        // example, with only signuser enabled, the username "a" passes even with no password.
        if ((!SessionManager.resources.isEnabled("signuser") || this.userField.getText().length() != 0) && (!SessionManager.resources.isEnabled("signpassword") || this.passwordField.getText().length() != 0) && (!SessionManager.resources.isEnabled("signphone") || this.phoneField.getText().length() != 0)) {
            // If the username still equals the preset, the preset password replaces whatever was
            // typed for that user.
            if (this.savedUsername != null && this.userField.getText().equals(this.savedUsername)) {
                this.passwordField.setText(this.savedPassword);
            }
            MainCanvas.getInstance().setScreen(new ActivationProgressForm(this.userField.getText(), this.passwordField.getText(), ShoZu.strings.getString("signintitle")));
        }
        else {
            this.app.showAlertScreen(ShoZu.strings.getString("emptyfields"), this);
        }
    }
}
