/*
 * Shows a top and a body message with OK and Send commands, then reports the chosen command and
 * moves on. setup stores a payload, a ResultListener and the screens to open after OK or Send.
 * handleCommand first tells the listener whether OK was chosen, then shows the matching screen or
 * exits the app when none was given. A setup that is not read-only, not sending and has no OK
 * screen swaps OK and Send for a skip command, which reset reverses; setSending swaps Send for a
 * back command while sending.
 */
import javax.microedition.lcdui.Command;

public class ShareForm extends ItemListScreen implements CommandHandler2 {
	private ShoZu host;
	private WrappedLabel topText;
	private WrappedLabel bodyText;
	private WrappedLabel extraText;
	private Command okCommand;
	private Command sendCommand;
	private Command skipCommand;
	private Screen okListener;
	private Screen sendListener;
	private ResultListener listener;
	private Object payload;
	private boolean readOnly;
	private boolean sending;
	private boolean wentBack;

	/**
	 * Items are laid out as spacer, top label, spacer, body label and a closing newline header;
	 * setBodyText rebuilds them without that header.
	 */
	public ShareForm() {
		super(DeviceInfo.localize("title"));
		okCommand = DeviceInfo.createYesCommand();
		sendCommand = DeviceInfo.createNoCommand();
		skipCommand = DeviceInfo.createExitCommand();
		payload = null;
		readOnly = false;
		sending = false;
		host = ShoZu.getInstance();
		this.addCommand2(okCommand);
		this.addCommand2(sendCommand);
		
		addSpacer();
		topText = new WrappedLabel(0);
		addItem(topText);
		addSpacer();
		bodyText = new WrappedLabel();
		addItem(bodyText);
		addHeader("\n");
		autoScroll = false;
	}

	public void setup(Object payload, ResultListener listener, String topText,
			String bodyText, Screen okListener, Screen sendListener,
			boolean readOnly) {
		this.payload = payload;
		this.listener = listener;
		this.okListener = okListener;
		this.sendListener = sendListener;
		this.readOnly = readOnly;
		if (!readOnly && !sending && okListener == null) {
			this.removeCommand(okCommand);
			this.removeCommand(sendCommand);
			this.addCommand2(skipCommand);
		}
		// A null text keeps the label's previous text.
		if (topText != null)
			this.topText.setText(topText);
		if (bodyText != null)
			this.bodyText.setText(bodyText);
	}

	/**
	 * Forgets what the last setup() gave the form (callback, payload, target screens) and puts back the OK and
	 * Send commands that a setup() without an OK screen took away.
	 */
	public void reset() {
		this.payload = null;
		this.listener = null;
		this.okListener = null;
		this.sendListener = null;
		this.readOnly = false;
		this.removeCommand(skipCommand);
		this.addCommand2(okCommand);
		this.addCommand2(sendCommand);
	}

	public void removeExtraText() {
		if (extraText != null) {
			removeItem(extraText);
			extraText = null;
		}
	}
	
	/**
	 * The extra label is appended after all current items, and later calls only change its text.
	 */
	public void setExtraText(String text) {
		if (extraText == null) {
			extraText = new WrappedLabel(text);
			addItem(extraText);
		} else {
			extraText.setText(text);
		}
	}
	
	public void setBodyText(String text) {
		clearItems();
		extraText = null; // its label went with the items
		topText.setText(""); // kept, empty, for the next setup()'s top text
		addSpacer();
		addItem(topText);
		bodyText.setText(text);
		addSpacer();
		addItem(bodyText);
	}
	public void setOkCommand(Command cmd) {
		this.removeCommand(okCommand);
		okCommand = cmd;
		this.addCommand2(okCommand);
	}

	public void setOkListener(Screen screen) {
		okListener = screen;
	}

	public void setSendCommand(Command cmd) {
		this.removeCommand(sendCommand);
		sendCommand = cmd;
		this.addCommand2(sendCommand);
	}

	public void setSending(boolean flag) {
		sending = flag;
		if (flag) {
			this.removeCommand(sendCommand);
			this.addBackCommand();
		} else {
			this.addCommand2(sendCommand);
		}
	}

	public boolean isSending() {
		return sending;
	}

	public void returnToHost() {
		host.showScreen(this);
	}

	public void handleCommand(Command command, boolean isBack, Screen from) {
		if (command != null) {
			if (listener != null) {
				// wentBack is updated only when a listener is set and otherwise keeps its last
				// value. Going back returns to the calling screen before the listener is told
				// false.
				wentBack = command.equals(backCommand);
				if (wentBack) {
					returnToCallingScreen();
				}
				listener.onResult(command.equals(okCommand), payload);
			}
			// Read-only forms stop after notifying, and so does going back with a listener;
			// otherwise back leads on like OK and skip.
			if (readOnly || (listener != null && wentBack))
				return;
			if (command == okCommand || command == backCommand
					|| command == skipCommand) {
				if (okListener == null)
					host.exitApp(true);
				else
					host.showScreen(okListener);
			} else if (command == sendCommand) {
				if (sendListener == null)
					host.exitApp(true);
				else
					host.showScreen(sendListener);
			}
		}
	}

	public boolean isWentBack() {
		return wentBack;
	}

}
