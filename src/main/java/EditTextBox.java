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

   private EditTextBox(final String title, final String text, final int maxChars, final ResultCallback listener2, final int resultCode77)
   {
	   
      super(title, "", maxChars, TextField.ANY);
      okCommand = DeviceInfo.createOkCommand();
      cancelCommand = DeviceInfo.createBackCommandFor("cancel");
      this.listener = listener2;
      this.resultCode = resultCode77;      
      this.originalText = text;
      setContent(title, text);
      this.addCommand(okCommand);
      this.addCommand(cancelCommand);
      this.setCommandListener(this);
      this.ready = true;
   }

   public EditTextBox(final String title, final String text, final ResultCallback listener2, final int resultCode77)
   {
	 this(title, text, 300, listener2, resultCode77);
   }
   
   public EditTextBox(final String title, final String text, final int maxChars, final ResultCallback listener2, final int resultCode77, final int constraints)
   {
	 this(title, text, maxChars, listener2, resultCode77);
	 this.setConstraints(constraints);
   }
   
   public EditTextBox(final String title, final String text, final ResultCallback listener2, final int resultCode77, final int constraints)
   {
	 this(title, text, 300, listener2, resultCode77, constraints);
   }   

   public void setContent(final String title, final String text)
   {
	   this.setTitle(title);
	   if (text != null)
	   {
		 setString(text.length() > getMaxSize() ? text.substring(0, getMaxSize()) : text);
	   }
   }

   public void commandAction(final Command command, final Displayable d)
   {
		if (listener != null) {
			if (command == okCommand) {
				if (this.getString() == null
						|| this.getString().length() == 0) {
					return;
				}
				listener.onResult(this.getString(), resultCode);
			} else {
				listener.onResult(originalText, resultCode);
			}
		}
	}    
   
}
