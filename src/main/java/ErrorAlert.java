/*
 * Shows error text in a single shared alert with a five-second timeout. setup must run before the
 * first show, because show displays through the stored canvas and the icon is read when the
 * instance is built.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * Use this to show simple error messages.
 *
 */

public class ErrorAlert extends Alert {

	private static Image icon;

	private static MainCanvas screens;

	private static ErrorAlert instance = null;


	private ErrorAlert() {

		super(ShoZu.strings.getString("error"));
		setType(AlertType.ERROR);
		setTimeout(5000);

		if (icon != null)
			setImage(icon);
	}


	public static void setup(Image icon2, MainCanvas screens2) {
		icon = icon2;
		screens = screens2;
	}

	public static void show(String msg) {

		// The instance is created lazily and reused, so later calls only replace the title and the
		// message.
		if (instance == null) {
			instance = new ErrorAlert();
		}

		instance.setTitle(ShoZu.strings.getString("error"));
		instance.setString(msg);
		screens.setDisplayable(instance);
	}
}
