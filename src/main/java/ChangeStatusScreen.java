/*
 * A screen that replaces a provider's status text. The constructor registers with the shared
 * SessionManager, shows a please-wait status and queues value event 1501. When that event comes
 * back, onValueEvent calls build(), which shows the current description text and an input field.
 * Send swaps the form for an info message and a Close command, writes the text into the provider
 * (and into the list item's subtitle when one was given) and enqueues data event 5 with the
 * record. Any other command leaves through returnToCallingScreen, which unregisters the listener.
 */
import javax.microedition.lcdui.Command;

public class ChangeStatusScreen extends ItemListScreen implements EventListener2 {

    public Command sendCommand = new Command(DeviceInfo.localize("send"), Command.OK, 1);
    public Command cancelCommand = new Command(DeviceInfo.localize("cancel"), Command.BACK, 1);
    public Command closeCommand = DeviceInfo.createOkCommand();

    private TextInputItem statusField = new TextInputItem(DeviceInfo.localize("newstatus"));

    private CogProviderData providerData;
    private MediaListItem item;
    private SessionManager store = SessionManager.getInstance();

    public ChangeStatusScreen(MediaListItem item) {
        // The provider is derived from the item. The item is assigned only after the delegated
        // constructor returns, so it is still null while that constructor runs.
        this(DestinationScreen.libraryFromItem(item));
        this.item = item;
    }

    public ChangeStatusScreen(CogProviderData providerData) {
        super(DeviceInfo.localize("changestatus"));
        store.addListener(this);
        this.providerData = providerData;

        setStatus(ListScreen.PLEASE_WAIT_SAVE, true);

        // The screen is built once event 1501 comes back
        store.queueValueEvent(new ValueEvent(1501));
    }

    public void build() {
        clearItems();
        String currentStatus = providerData.getDescriptionText();

        addSpacer();
        addLabel(DeviceInfo.localize("currentstatus"), 0);
        // A null or empty description shows the localized "markuptagsnone" text instead.
        addHeader(currentStatus != null && currentStatus.length() != 0 ? currentStatus : DeviceInfo.localize("markuptagsnone"));
        addSpacer();
        addLabel(DeviceInfo.localize("newstatus"), 0);
        addItem(statusField);

        // The default back command is replaced by Send and Cancel, and both are removed again in
        // submitStatus.
        removeCommand(backCommand);
        addCommand2(sendCommand);
        addCommand2(cancelCommand);
        clearStatus();
    }

    public void handleCommand(Command command, boolean long_press, Screen screen) {
        if (command != null) {
            if(command == sendCommand) {
                submitStatus();
            } else {
                // Any other non-null command, including Close and Cancel, leaves the screen.
                returnToCallingScreen();
            }
        }
    }

    public void returnToCallingScreen() {
        // The listener is removed before leaving, so later value events no longer reach this
        // screen.
        store.removeListener(this);
        super.returnToCallingScreen();
    }

    private void submitStatus() {
        removeCommand(sendCommand);
        removeCommand(cancelCommand);

        clearItems();
        addSpacer();
        addHeader(DeviceInfo.localize("infostatus"));
        addCommand2(closeCommand);

        String status = statusField.getText();
        if (item != null) {
			item.setSubtitle(status);
        }

		providerData.setDescriptionText(status);
        // Event 5 carries the whole record as it stands after the description text has been set.
        store.enqueue(new DataEvent(5, providerData.toRecord()));
    }

    public void onEvent(int event_id, Object source, Object event_obj) {
    }

    public void onValueEvent(int msg_id, Object msg) {
        switch (msg_id) {
            case 1501:
                build();
                break;
            default:
                break;
        }
    }
}
