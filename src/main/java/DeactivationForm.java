/*
 * Shows a warning label with yes and no commands and drives the shared SessionManager from that
 * choice. Yes resets the session, resumes it if it is suspended and queues a DataEvent of type 6.
 * It then swaps the yes and no commands for an exit command and rebuilds the screen with status
 * labels. No or back unregisters the form and opens screen 8, and exit closes the app. While
 * registered, the form clears the session's subscriptions on each event of type 2.
 */
import javax.microedition.lcdui.Command;

public class DeactivationForm extends ItemListScreen implements CommandHandler2, EventListener2
{
    WrappedLabel warnLabel;
    WrappedLabel statusLabel;
    private SessionManager session;
    Command okCommand;
    Command cancelCommand;
    Command retryCommand;
    Command dismissCommand;
    Command exitAppCommand;
    ShoZu host;
    
    public DeactivationForm(final ShoZu host, final SessionManager sessionManager) {
        super(ShoZu.strings.getString("deactivationtitle"));
        this.warnLabel = new WrappedLabel(ShoZu.strings.getString("deactivatewarn"), 0);
        this.statusLabel = new WrappedLabel(ShoZu.strings.getString("deactivatingtitle"), 3);
        this.session = null;
        this.okCommand = DeviceInfo.createYesCommand();
        this.cancelCommand = DeviceInfo.createBackCommand();
        this.retryCommand = DeviceInfo.createOkCommand();
        this.dismissCommand = DeviceInfo.createNoCommand();
        this.exitAppCommand = DeviceInfo.createExitCommand();
        this.session = sessionManager;
        this.host = host;
        // The listener is removed again only in the dismiss, back and retry branches of onCommand.
        sessionManager.addListener(this);
        this.addCommand2(this.okCommand);
        this.addCommand2(this.dismissCommand);
        this.addSpacer();
        this.addItem(this.warnLabel);
    }
    
    public void onCommand(final Command command, final Screen screen) {
        if (command == this.exitAppCommand) {
            this.host.exitApp(false);
        }
        else if (command == this.dismissCommand || command == this.cancelCommand) {
            this.session.removeListener(this);
            this.host.openScreen(8, false);
        }
        else if (command == this.okCommand) {
            // The reset comes first and the resume second, so the type 6 event is queued only
            // after the session has left the suspended state.
            this.session.resetSession();
            if (this.session.isSuspended()) {
                this.session.resume();
            }
            this.session.enqueue(new DataEvent(6, null));
            // Yes and no are removed and exit is added, so yes cannot be chosen a second time
            // while the request is pending.
            this.removeCommand(this.okCommand);
            this.removeCommand(this.dismissCommand);
            this.addCommand2(this.exitAppCommand);
            // The rebuilt screen has a spacer, the progress status, the status label, two spacers,
            // a status caption and a header. The header holds the state text read at the moment
            // yes was chosen.
            this.clearItems();
            this.addSpacer();
            this.setStatus(ListScreen.PLEASE_WAIT_SAVE, true);
            this.addItem(this.statusLabel);
            this.addSpacer();
            this.addSpacer();
            this.addItem(new WrappedLabel(ShoZu.strings.getString("status"), 0));
            this.addHeader(StatusScreen.getStateText(this.session.getState()));
        }
        else if (command == this.retryCommand) {
            this.clearStatus();
            this.host.openScreen(1, false);
            this.session.removeListener(this);
        }
    }
    
    @Override
    public void onValueEvent(final int event, final Object data) {
    }
    
    @Override
    public void onEvent(final int event, final Object source, final Object data) {
        // Only event type 2 does anything; every other event is ignored.
        if (event == 2) {
            this.session.clearSubscriptions();
        }
    }
    
    @Override
    public void handleCommand(final Command command, final boolean b, final Screen screen) {
        // All command input goes through onCommand; the boolean flag is not used.
        this.onCommand(command, screen);
    }
}
