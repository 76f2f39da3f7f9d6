import javax.microedition.lcdui.Command;

public class ExitQueryScreen
  extends ItemListScreen
  implements CommandHandler2,
            MenuListener
{
  private MenuCommand exitMenu = null;
  private MenuCommand cancelItem = null;
  private Command confirmExitCommand;
  private Command cancelCommand;
  private Command okCommand = DeviceInfo.createOkCommand();
  private Command minimiseCommand;
  private Command minimiseItem;

  private ShoZu app = ShoZu.getInstance();

  public ExitQueryScreen()
  {
    super("");
    // Without the SE key layout, exit and cancel are soft commands. With it, they sit in a menu,
    // and confirmExitCommand and cancelCommand stay null.
    if (!DeviceInfo.hasSeKeyLayout())
    {
      minimiseCommand = DeviceInfo.createCancelCommand("minimise");
      confirmExitCommand = DeviceInfo.createPositiveCommand("exit");
      cancelCommand = DeviceInfo.createItemCommandFor("cancel");
      okCommand = DeviceInfo.createOkCommand();
      
      addCommand2(confirmExitCommand);
      addCommand2(cancelCommand);
    }
    else
    {
      minimiseCommand = DeviceInfo.createPositiveCommand("minimise");
      minimiseItem = DeviceInfo.createCancelCommand("minimise");

      exitMenu = new MenuCommand(this, ShoZu.strings.getString("exitm"), null);
      cancelItem = new MenuCommand(1, null, ShoZu.strings.getString("cancel"), this);
      exitMenu.addChild(cancelItem);
      
      exitMenu.addChild(new MenuCommand(4, null, ShoZu.strings.getString("exit"), this));
      setMenu(exitMenu);
    }

    addSpacer();
    addLabel(DeviceInfo.localize("exitquery.subtitle"), 0);
    addSpacer();

    // Non-standard models also offer minimise. Standard models drop the back command, so only exit
    // and cancel remain.
    if (DeviceInfo.isNotStandardModel())
    {
      setTitle(DeviceInfo.localize("minimizequerytitle"));
      addHeader(ShoZu.strings.getString("exittextf"));
      addCommand2(minimiseCommand);
      // minimiseItem is created only for the SE key layout, so it is added only then.
      if (DeviceInfo.hasSeKeyLayout())
      {
        addCommand2(minimiseItem);
      }
    }
    else
    {
      this.removeCommand(backCommand);
      setTitle(DeviceInfo.localize("exitquerytitle"));
    }
  }

  public void onMenuAction(MenuCommand command)
  {
    // Menu items are matched by their localized text, so every label must come from the same
    // string table and differ from the others.
    if (command.getText().equals(ShoZu.strings.getString("exit")))
      app.exitApp(true);
    else if (command.getText().equals(ShoZu.strings.getString("help")))
      app.openHelp(false, this);
    else if (command.getText().equals(ShoZu.strings.getString("cancel")))
      returnToCallingScreen();
    else if (command.getText().equals(ShoZu.strings.getString("minimise")))
      minimise();
    else if (command.getText().equals(ShoZu.strings.getString("resume")))
      app.restoreScreen();

  }

  public void onCommand(Command command, Screen from)
  {
    // Commands are compared by identity, so only the exact instances created in the constructor
    // match.
    if (command == confirmCommand)
      confirmMenu();
    else if (command == minimiseCommand || command == minimiseItem)
      minimise();
    else if (command == okCommand)
      app.restoreScreen();
    else if (command == confirmExitCommand)
      app.exitApp(true);
    else if (command == cancelCommand)
      returnToCallingScreen();

  }

  /**
   * The calling screen is restored before showScreen is given null.
   */
  private void minimise()
  {
    returnToCallingScreen();
    app.showScreen(null);
  }

  /**
   * Forwards to onCommand, so both handler interfaces share one dispatch.
   */
  public void handleCommand(Command command, boolean defaultCommand, Screen parent)
  {
    onCommand(command, parent);
  }
}
