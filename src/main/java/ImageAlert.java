/*
 * Builds a screen that lists an image and a wrapped message, substituting empty items when either
 * is null.
 */
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

/**
 * Alert-like screen showing an optional image and a message.
 */

public class ImageAlert extends ItemListScreen {

	public static final Command dismissCommand = new Command("", Command.OK, 0);
	private ImageThumbnail imageItem;
	private WrappedLabel textItem;
	private String message2;
	private AlertType alertType;
	private Screen owner;


	public ImageAlert (String title, String message, Image image, AlertType alertType) {

		super(title);
		autoRepaint = false;

		this.message2 = message;
		this.alertType = alertType;

		addSpacer();

		addItem(imageItem = image != null ? new ImageThumbnail(image) : new ImageThumbnail());
		addItem(textItem = message != null ? new WrappedLabel(message) : new WrappedLabel());
	}


	void setOwner(Screen owner) {
		this.owner = owner;
	}


	public void handleCommand(Command command, boolean empty, Screen screen) {

		// Only back and menu return to the screen given to setOwner; every other command, and
		// null, is ignored.
		if (command != null && (command.equals(backCommand) || command.equals(menuCommand))) {
			MainCanvas.getInstance().setScreen(owner);
		}
	}
}
