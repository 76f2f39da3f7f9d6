/**
 * Starts a worker thread from onDispatch once the dispatch arguments are stored. run asks for an
 * account; if it gets a non-empty one, it opens screen 22 as an email form built from the message
 * read from the XML element. When the form is answered, the entered email and message fill the
 * last two argument slots and are reported to the parent along with the owner's total size and 4.
 * A completion prompt follows, and the screen that was current before is shown again in every
 * case.
 */
public class EmailSender extends ListItem implements Runnable {

    private String message;


    public EmailSender(ResultListener2 parent, ItemSource owner, String label, XmlElement xe) {

        super(parent, owner, label);
        this.message = ListItem.readString(xe, "message");
    }


    public void onDispatch(long objectId, long propertyId, long removePosition) {

        setArgs(objectId, propertyId, removePosition, 2);
        new Thread(this).start();
    }


    public void run() {

        ShoZu app = ShoZu.getInstance();
        Screen next = MainCanvas.getInstance().getScreen();

        String capturedEmail = promptAccount();

        if (capturedEmail != null && capturedEmail.length() > 0) {
            EmailScreen em = (EmailScreen) app.openScreen(22, false);

			em.setOkLabel("ok");
            em.setCancelLabel("cancel");
            em.buildForm(message);

            if (em.isAnswered()) {

                for (int i = args.length - 2; ;) {
                    args[i++] = em.getEmail();
                    args[i] = em.getMessage();
					break;
                }
                parent.onResult(flags, owner.getTotalSize(), 4L, args);

				em.setOkLabel("ok");
                em.setCancelLabel(null);
				em.askEmail(ShoZu.strings.getString("sendemail.done"));
            }
        }
        MainCanvas.getInstance().setScreen(next);
    }
}
