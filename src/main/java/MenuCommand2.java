/**
 * Builds a menu command from an action code: each code from 0x44D to 0x453 picks a label, a target
 * screen, or both, and init stores them with the position and model. Code 0x44E has a screen but
 * no label, while 0x44D, 0x451 and 0x453 have a label and no screen. Any other code throws a
 * RuntimeException, and the two-argument form uses position 0.
 */
public class MenuCommand2 extends MenuCommand {

    public MenuCommand2(int position, int action, Object model) {
        super(null);
        String label = null;
        Screen screen = null;

        switch (action) {
        case 0x44D:
            label = DeviceInfo.localize("ping");
            break;

        case 0x44E:
            screen = StatusScreen.getInstance();
            break;

        case 0x44F:
            label = ShoZu.strings.getString("settings");
            screen = SettingsScreen.getInstance();
            break;

        case 0x450:
            label = ShoZu.strings.getString("menu.logindetails");
            screen = AccountDetailsScreen.getInstance();
            break;

        case 0x451:
            label = ShoZu.strings.getString("help");
            break;

        case 0x452:
            label = ShoZu.strings.getString("about");
            screen = ShoZu.getAboutScreen();
            break;

        case 0x453:
            label = ShoZu.strings.getString("exit");
            break;

        default:
            throw new RuntimeException("Can't initialise this menu command.");
        }

        init(position, action, model, label, screen);
    }

    public MenuCommand2(int action, Object model) {
        this(0, action, model);
    }

}
