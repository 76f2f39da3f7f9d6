/*
 * Places a phone call to the number read from the element's "number" child. onDispatch stores the
 * arguments and the current screen, then starts a thread that runs run. run shows a yes/no prompt.
 * When the prompt reports isAnswered, it notifies the parent listener and asks the platform to
 * dial a tel: address. It then puts the saved screen back.
 */
import javax.microedition.io.ConnectionNotFoundException;

public class CallItem extends ListItem implements Runnable
{
    private Screen returnScreen;
    private String phoneNumber;
    
    public CallItem(final ResultListener2 resultListener2, final ItemSource itemSource, final String s, final XmlElement xmlElement) {
        super(resultListener2, itemSource, s);
        this.phoneNumber = ListItem.readString(xmlElement, "number");
    }
    
    @Override
    public void onDispatch(final long n, final long n2, final long n3) {
        this.setArgs(n, n2, n3, 0);
        // Saved before the thread starts, so run can restore this screen after the prompt has
        // replaced it.
        this.returnScreen = MainCanvas.getInstance().getScreen();
        // run reads the prompt's answer right after asking, so that work happens on its own thread
        // rather than inside the dispatch call.
        new Thread(this).start();
    }
    
    public void run() {
        final ShoZu instance = ShoZu.getInstance();
        final String confirmText = ShoZu.strings.format("call-to-action.calling.confirm", new String[] { this.phoneNumber }, new int[0]);
        final EmailPrompt emailPrompt = (EmailPrompt)instance.openScreen(21, false);
        emailPrompt.setOkLabel("yes");
        emailPrompt.setCancelLabel("no");
        emailPrompt.askEmail(confirmText);
        if (emailPrompt.isAnswered()) {
            // The listener is told before the dial request, so it is notified even when
            // platformRequest then fails.
            this.parent.onResult(this.flags, this.owner.getTotalSize(), 2L, this.args);
            try {
                instance.platformRequest("tel:" + this.phoneNumber);
            }
            catch (ConnectionNotFoundException ex) {
                SessionManager.getLogger().logError(this, "perform()", ex);
                instance.logInfo("call-failed");
            }
        }
        // Reached whether the prompt was declined, dialling succeeded or the connection was not
        // found.
        MainCanvas.getInstance().setScreen(this.returnScreen);
    }
}
