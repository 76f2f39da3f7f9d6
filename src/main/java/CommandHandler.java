import javax.microedition.lcdui.Command;

/**
 * Receives commands for a UiItem.
 */

public interface CommandHandler {
	/**
	 * Called with the command and the item that dispatched it.
	 */
	public void handleCommand(Command command, UiItem item);
}
