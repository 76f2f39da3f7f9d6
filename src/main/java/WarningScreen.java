/*
 * Shows a confirmation screen with either a wrapped label or a labelled text item, plus a Yes/No
 * or OK/Cancel pair of soft keys. showDialog fills the content, setMode picks the command pair,
 * and handleCommand reacts to the chosen command. With a ResultCallback the choice is reported as
 * 0 for OK and 1 for cancel. Otherwise OK passes the entered text to the application together with
 * the FileSelector, and cancel returns to that selector. setMode must run before a choice can
 * match, because both commands start as null.
 */
import javax.microedition.lcdui.Command;

public class WarningScreen extends ItemListScreen implements CommandHandler2 {
   private final ShoZu app;
   private TextInputItem choicePanel = new TextInputItem();
   private WrappedLabel warningBox = new WrappedLabel(ShoZu.strings.getString("dstwarn2"));
   private Command okCommand = null;
   private Command cancelCommand = null;
   private ResultCallback resultCallback = null;
   private FileSelector sourceItems;
   private int mode;

   public WarningScreen(String title, ShoZu app, FileSelector source) {
      super(title);
      this.app = app;
      this.sourceItems = source;
      // Clears autoRepaint for this screen.
      this.autoRepaint = false;
   }

   public WarningScreen(String title, ShoZu app, ResultCallback callback) {
      super(title);
      this.app = app;
      this.resultCallback = callback;
      this.autoRepaint = false;
   }

   /**
    * Rebuilds the content each time. An empty or null info shows the title in a new wrapped label;
    * otherwise the text item shows the title as its label and info as its text.
    */
   public void showDialog(String title, String info) {
      this.clearItems();
      this.addSpacer();
      String infodata = info != null?info:"";
      this.warningBox = new WrappedLabel(ShoZu.strings.getString("dstwarn2"), 0);
      if(infodata.length() == 0) {
         this.addItem(this.warningBox);
         this.warningBox.setText(title);
      } else {
         this.addItem(this.choicePanel);
         this.choicePanel.setLabel(title);
         this.choicePanel.setText(info);
      }

   }

   /**
    * Mode 0 gives Yes/No and mode 1 gives OK/Cancel. Any other value keeps the previous pair and
    * re-adds it. addCommand2 places each command in the slot its type selects.
    */
   public void setMode(int mode) {
      this.mode = mode;
      switch(mode) {
      case 0:
         this.okCommand = DeviceInfo.createYesCommand();
         this.cancelCommand = DeviceInfo.createNoCommand();
         break;
      case 1:
         this.okCommand = DeviceInfo.createOkCommand();
         this.cancelCommand = DeviceInfo.createCancelCommandDefault();
      }

      this.addCommand2(this.okCommand);
      this.addCommand2(this.cancelCommand);
   }

   /**
    * Commands are matched by identity. In mode 0 the callback path first returns to the parent
    * screen and then reports the result. Any other command is ignored here, including the back
    * command added by the base constructor.
    */
   public void handleCommand(Command command, boolean flag, Screen screen) {
      if(command == this.okCommand) {
         if(this.resultCallback != null) {
            if(this.mode == 0) {
               this.returnToCallingScreen();
            }

            this.resultCallback.onResult(null, 0);
         } else {
            this.app.setScreenWithData(this.sourceItems, this.choicePanel.getText());
         }
      } else if(command == this.cancelCommand) {
         if(this.resultCallback != null) {
            if(this.mode == 0) {
               this.returnToCallingScreen();
            }

            this.resultCallback.onResult(null, 1);
         } else {
            this.app.setScreen(this.sourceItems);
         }
      }

   }
}
