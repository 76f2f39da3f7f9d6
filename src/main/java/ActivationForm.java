/*
 * Runs the first-run activation screen, which shows one wrapped label plus softkey commands that
 * lead the user to sign in or sign up. When the midlet's Cog-Username and Cog-Password properties
 * are both non-empty, it greets the user by name and offers sign-in or sign-up; otherwise it goes
 * straight to the sign-up prompt with a continue command and an options menu. handleCommand and
 * onMenuAction leave for SignInForm, ActivationProgressForm, help pages or exit. The signupStarted
 * flag decides whether hide() rebuilds the screen back to its start state.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.midlet.MIDlet;

public class ActivationForm extends ItemListScreen implements CommandHandler2, MenuListener {

    private ShoZu midlet = null;
    private Command okCommand = DeviceInfo.createOkCommand();
    private Command signInCommand = DeviceInfo.createYesCommand();
    private Command signUpCommand = DeviceInfo.createNoCommand();
    private Command continueCommand = DeviceInfo.createPositiveCommand("continue");
    private Command exitAppCommand = DeviceInfo.createExitCommand();
    private MenuCommand mainMenu;
    private MenuCommand termsItem;
    private MenuCommand privacyItem;
    private MenuCommand costItem;
    private MenuCommand aboutItem;
    private MenuCommand existingUserItem;
    private MenuCommand helpItem;
    private MenuCommand aboutCommand;
    private MenuCommand exitItem;
    private WrappedLabel infoText;
    /**
     * True while the user is on the sign-up path, which stops hide() from resetting the screen;
     * each exit to another form clears it again.
     */
    private boolean signupStarted = false;

    public ActivationForm() {
        super(ShoZu.strings.getString("title"));
        midlet = ShoZu.getInstance();
        buildScreen();
    }

    /**
     * Resets the screen to its start state; clearItems runs first so repeated calls from hide() do
     * not stack extra spacers and labels.
     */
    private void buildScreen() {
        clearItems();
        addSpacer();
        infoText = new WrappedLabel("");
        addItem(infoText);
        addCommand2(exitAppCommand);
        showStartPrompt();
    }

    public void hide() {
        // Rebuilding on hide means a return to this screen shows the start prompt again, unless
        // sign-up was begun.
        if (!signupStarted) {
            buildScreen();
        }
    }

    public void handleCommand(Command command, boolean trace, Screen screen) {
        if (command == null) {
            return;
        }

        // Commands are matched with equals against the instances created once per form, so only
        // these are recognised here; anything else goes to the superclass.
        if (okCommand.equals(command)) {
            signupStarted = true;
            // Removing OK and exit before showing the start prompt again leaves only the sign-in
            // and sign-up commands, or continue, on screen.
            removeCommand(okCommand);
            removeCommand(exitAppCommand);
            showStartPrompt();
        } else if (signInCommand.equals(command)) {
            // Both choice commands are removed so they are not left attached if this form is shown
            // again.
            removeCommand(signInCommand);
            removeCommand(signUpCommand);
            // Clearing the flag lets hide() reset this form once the sign-in form replaces it.
            signupStarted = false;
            MainCanvas.getInstance().setScreen(new SignInForm());
        } else if (signUpCommand.equals(command)) {
            removeCommand(signInCommand);
            removeCommand(signUpCommand);
            showSignupPrompt();
        } else if (continueCommand.equals(command)) {
            // The menu is cleared together with the continue command, so neither stays attached
            // once sign-up moves on to the progress form.
            clearMenu();
            removeCommand(continueCommand);
            signupStarted = false;
            MainCanvas.getInstance().setScreen(new ActivationProgressForm(ShoZu.strings.getString("signuptitle")));
        } else if (exitAppCommand.equals(command)) {
            midlet.exitApp(false);
        } else {
            super.handleCommand(command, trace, screen);
        }
    }

    private void showStartPrompt() {
        // Example: with Cog-Username set but Cog-Password empty, hasCredentials fails and the
        // sign-up prompt is shown instead of the greeting.
        if (hasCredentials()) {
            infoText.setText(ShoZu.strings.format("peactivate.getstarted1.displaytext",
                    new String[] { ((MIDlet) midlet).getAppProperty("Cog-Username") }, new int[] {}));
            addCommand2(signInCommand);
            addCommand2(signUpCommand);
        } else {
            showSignupPrompt();
        }
    }

    private void showSignupPrompt() {
        infoText.setText(ShoZu.strings.getString("peactivate.getstarted2.displaytext"));
        addCommand2(continueCommand);
        // The menu is rebuilt on each sign-up prompt, so the item fields always refer to the items
        // of the menu currently set.
        buildMenu();
        setMenu(mainMenu);
    }

    private void buildMenu() {
        mainMenu = new MenuCommand(this, ShoZu.strings.getString("mainm"), null);
        termsItem = new MenuCommand(1, null, ShoZu.strings.getString("signuptext3"), this);
        mainMenu.addChild(termsItem);
        privacyItem = new MenuCommand(2, null, ShoZu.strings.getString("signuptext4"), this);
        mainMenu.addChild(privacyItem);
        costItem = new MenuCommand(3, null, ShoZu.strings.getString("aboutcosts"), this);
        mainMenu.addChild(costItem);
        aboutItem = new MenuCommand(4, null, ShoZu.strings.getString("aboutshozu.title"), this);
        mainMenu.addChild(aboutItem);
        existingUserItem = new MenuCommand(5, null, ShoZu.strings.getString("preactivate.existingusersignup.label"), this);
        mainMenu.addChild(existingUserItem);
        helpItem = new MenuCommand(6, null, ShoZu.strings.getString("help"), this);
        mainMenu.addChild(helpItem);
        // Unlike the other items, the about entry gets no label from here and a null model;
        // MenuCommand2 supplies its label and screen from action code 0x452.
        aboutCommand = new MenuCommand2(7, 0x452, null);
        mainMenu.addChild(aboutCommand);
        // The exit entry uses action code 0x453, for which MenuCommand2 sets the exit label and no
        // screen.
        exitItem = new MenuCommand2(8, 0x453, this);
        mainMenu.addChild(exitItem);
    }

    private boolean hasCredentials() {
        String uname = ((MIDlet) midlet).getAppProperty("Cog-Username");
        String pass = ((MIDlet) midlet).getAppProperty("Cog-Password");

        // Both properties must be present and non-empty; a missing property gives null from
        // getAppProperty and counts the same as an empty one.
        if (null == uname || uname.length() <= 0 || null == pass || pass.length() <= 0) {
            return false;
        }

        return true;
    }

    public void onMenuAction(MenuCommand command) {
        // Items are matched by label text rather than by identity, so if two items share a label
        // the earlier branch wins.
        if (termsItem.getText().equals(command.getText())) {
            midlet.openHelpUrl("tandc", this);
        } else if (privacyItem.getText().equals(command.getText())) {
            midlet.openHelpUrl("priv", this);
        } else if (costItem.getText().equals(command.getText())) {
            midlet.openHelpUrl("costinfo", this);
        } else if (aboutItem.getText().equals(command.getText())) {
            midlet.openHelpUrl("aboutshozu", this);
        } else if (existingUserItem.getText().equals(command.getText())) {
            // Leaving for sign-in detaches the menu and the continue command and clears
            // signupStarted, the same as the continue path.
            clearMenu();
            removeCommand(continueCommand);
            signupStarted = false;
            MainCanvas.getInstance().setScreen(new SignInForm());
        } else if (helpItem.getText().equals(command.getText())) {
            midlet.openHelp(true, this);
        } else if (command.getPosition() == 0x453) {
            midlet.exitApp(false);
        }
    }

}
