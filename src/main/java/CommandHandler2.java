import javax.microedition.lcdui.Command;

/**
 * Called with the command, whether it is the screen's default command, and the screen it came
 * from.
 */
public interface CommandHandler2
{
  public void handleCommand(Command command, boolean defaultCommand, Screen parent);
}
