import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Textbox that allow to edit and submit the text back.
 */
public class EditTextBox extends TextBox implements CommandListener
{
   private final Command okCommand;
   private final Command cancelCommand;
   private ResultCallback listener = null;
   private int resultCode = 0;
   public boolean ready = false;
   private String originalText = "";

   private EditTextBox(final String title, final String text, final int maxChars, final ResultCallback listener, final int resultCode)
   {
	   
      // Starts empty so that setContent can apply the length limit to the initial text.
      super(title, "", maxChars, TextField.ANY);
      okCommand = DeviceInfo.createOkCommand();
      cancelCommand = DeviceInfo.createBackCommandFor("cancel");
      this.listener = listener;
      this.resultCode = resultCode;      
      this.originalText = text;
      setContent(title, text);
      this.addCommand(okCommand);
      this.addCommand(cancelCommand);
      this.setCommandListener(this);
      this.ready = true;
   }

   public EditTextBox(final String title, final String text, final ResultCallback listener, final int resultCode)
   {
	 this(title, text, 300, listener, resultCode);
   }
   
   public EditTextBox(final String title, final String text, final int maxChars, final ResultCallback listener, final int resultCode, final int constraints)
   {
	 this(title, text, maxChars, listener, resultCode);
	 // Constraints are applied after the text is set. Under MIDP, text that breaks the new
	 // constraints is cleared.
	 this.setConstraints(constraints);
   }
   
   public EditTextBox(final String title, final String text, final ResultCallback listener, final int resultCode, final int constraints)
   {
	 this(title, text, 300, listener, resultCode, constraints);
   }   

   public void setContent(final String title, final String text)
   {
	   this.setTitle(title);
	   if (text != null)
	   {
		 // Text is cut to the maximum size because TextBox.setString rejects longer text. For
		 // example, 350 chars with a limit of 300 keeps the first 300.
		 setString(text.length() > getMaxSize() ? text.substring(0, getMaxSize()) : text);
	   }
   }

   public void commandAction(final Command command, final Displayable d)
   {
		// Without a listener, every command is ignored.
		if (listener != null) {
			if (command == okCommand) {
				// OK on an empty box does nothing, and the box stays open.
				if (this.getString() == null
						|| this.getString().length() == 0) {
					return;
				}
				listener.onResult(this.getString(), resultCode);
			} else {
				// Any other command reports the original text under the same result code.
				listener.onResult(originalText, resultCode);
			}
		}
	}    
   
}
