/*
 * Builds and checks a form that asks for an email address and, when a default message is given, an
 * editable message as well. buildForm clears the old items, adds a labelled email field,
 * optionally adds a message field, then calls waitForAnswer. selectFirstIfNone blocks the answer
 * unless the typed email passes TextUtils.isValidEmail.
 */
import javax.microedition.lcdui.TextField;

/**
 * A screen to ask for email address.
 */
public class EmailScreen extends EmailPrompt {
    private TextInputItem emailField;
    private TextInputItem messageField;

    public EmailScreen(String title) {
	    super(title);
    }

    public void buildForm(String defaultMessage) {
        clearItems();
        String emailPrompt;
        // A null default message gives the email-only form; any other value switches to the
        // send-email prompt and adds the message field below.
        if (defaultMessage == null) {
			emailPrompt = ShoZu.strings.getString("enteremail");
        }
		else {
			emailPrompt = ShoZu.strings.getString("sendemail.to");
		}

		emailField = new TextInputItem(emailPrompt, "", TextField.ANY);
		addSpacer();
		addItem(new WrappedLabel(emailPrompt));
		addItem(emailField);
		
        if (defaultMessage != null) {
    		String messagePrompt = ShoZu.strings.getString("sendemail.message");        	
    		// The field is prefilled with the default message so the user edits rather than
    		// retypes it.
    		messageField = new TextInputItem(messagePrompt, defaultMessage, TextField.ANY, 200, 6);
    		addSpacer();
    		addItem(new WrappedLabel(messagePrompt));
    		addItem(messageField);
        }
        waitForAnswer();
    }

    /**
     * An invalid address is logged and false is returned without calling the superclass, so the
     * answer is not accepted.
     */
    protected boolean selectFirstIfNone() {
  		if (TextUtils.isValidEmail(getEmail())) {
	        return super.selectFirstIfNone();
  		}
  		else {
  			ShoZu.getInstance().logInfo("invalid-email");
  			return false;
  		}
    }

    public String getEmail() {
        return emailField.getText();
    }

    /**
     * messageField is assigned only by a buildForm call with a non-null default message, so call
     * this only after such a build.
     */
    public String getMessage() {
        return messageField.getText();
    }
}
