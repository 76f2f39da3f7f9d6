/*
 * An On/Off single-choice screen for scratch long 25 in the SessionManager, where 1 means On. Save
 * writes the choice, refreshes the parent's auto-update subtitle and returns to the parent; Back
 * returns without writing.
 */
import javax.microedition.lcdui.Command;

public class UpdateWarningScreen extends ItemListScreen {
  private ShoZu app = null;
  private SessionManager settings = null;
  private FeedSettingsScreen parent = null;

  private Command saveCommand = null;
  private Command cancelCommand = null;

  private CheckList choiceList;

  public UpdateWarningScreen(FeedSettingsScreen parent) {
    super(ShoZu.strings.getString("updatewarning.title"));

    this.app = ShoZu.getInstance();
    this.settings = SessionManager.getInstance();
    this.parent = parent;

    initCommands();
    buildUi();
  }

  private void initCommands() {
    this.saveCommand = DeviceInfo.createPositiveCommand("zucast.save.opt");
    this.cancelCommand = DeviceInfo.createBackCommand();
  }

  private void buildUi() {
    clearItems();

    addCommand2(this.saveCommand);
    addCommand2(this.cancelCommand);

    String[] choiceItems = { "On", "Off" };

    this.choiceList = new CheckList(ShoZu.strings.getString("updatewarning.bodytext"), choiceItems, this, 1);
    this.choiceList.setSelected(initialChoice(), true);

    addSpacer();
    addItems(this.choiceList);
  }

  /**
   * Index 0 is On, matching the order of choiceItems.
   */
  private int initialChoice() {
    if (isWarningEnabled(this.settings)) {
      return 0;
    }
    return 1;
  }

  /**
   * Only a stored value of exactly 1 counts as enabled; any other value, or an exception, reads as
   * off.
   */
  public static boolean isWarningEnabled(SessionManager settings) {
    try {
      if (settings.getScratchLong(25) != 1L) return false;
      return true;
    }
    catch (Exception ex) {
      return false;
    }
  }

  public void handleCommand(Command c, boolean now, Screen d) {
    if (this.saveCommand.equals(c)) {
      saveChoice();

      this.parent.getAutoUpdateItem().setSubtitle(FeedSettingsScreen.autoUpdateText(this.settings));

      this.app.showScreen(this.parent);
    }
    else if (this.cancelCommand.equals(c)) {
      this.app.showScreen(this.parent);
    }
  }

  /**
   * Index 0 writes 1 and any other index writes 0; an empty selection leaves the value unchanged,
   * and write exceptions are ignored.
   */
  private void saveChoice() {
    int[] selected = this.choiceList.getSelectedIndexes();
    if (selected.length > 0) {
      for (int i = 0; i < selected.length; i++) {
        if (selected[i] == 0) {
          try {
            this.settings.setScratchLong(25, 1L);
          } catch (Exception exception) {}
        } else {
          try {
            this.settings.setScratchLong(25, 0L);
          } catch (Exception exception) {}
        }
      }
    }
  }
}
