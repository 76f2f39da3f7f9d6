/**
 * The more information request
 *
 */
public class MoreInfoRequest extends ListItem implements Runnable
{
    /**
     * The entry argument is accepted but not stored.
     */
    public MoreInfoRequest(ResultListener2 parent,
                           ItemSource owner,
                           String name,
                           XmlElement entry)
    {
        super(parent, owner, name);
    }

    /**
     * Stores the arguments and runs the prompts on a new thread, so the caller returns at once.
     */
    public void onDispatch(long flags, long timeout, long senderId)
    {
        setArgs(flags, timeout, senderId, 1);
        new Thread(this).start();
    }

    public void run()
    {

        ShoZu app = ShoZu.getInstance();
        // The screen shown on entry is restored at the end whatever the user answers.
        Screen currentScreen = MainCanvas.getInstance().getScreen();
        String email = promptAccount();
        if (email != null && email.length() > 0)
        {
            EmailPrompt epr = (EmailPrompt)app.
                              openScreen(21,
                                         false);
            epr.setOkLabel("yes");
            epr.setCancelLabel("no");
            epr.askEmail(ShoZu.strings.
                          getString("call-to-action" +
                            ".requestmoreinfo.confirm"));

            if (epr.isAnswered())
            {
                // The email replaces the last argument slot before the result is reported with
                // code 5; the done message follows only after a confirmed answer.
                args[args.length - 1] = email;
                parent.onResult(this.flags, this.owner.getTotalSize(), 5L, args);
                epr.setOkLabel("ok");
                epr.setCancelLabel(null);
                epr.askEmail(ShoZu.
                              strings.getString("call-to-action" +
                                        ".requestmoreinfo.done"));
            }
        }

        MainCanvas.getInstance().setScreen(currentScreen);
    }
}
