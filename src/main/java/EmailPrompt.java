/*
 * Shows a message with OK and Cancel commands and blocks the thread that calls askEmail until one
 * is chosen. handleCommand, running on another thread, records the answer and wakes the waiter
 * through this screen's monitor; isAnswered then tells whether OK was accepted.
 */
import javax.microedition.lcdui.Command;

public class EmailPrompt extends ItemListScreen {
	private Command okCommand;
	private Command cancelCommand;
	private boolean answered;

	public EmailPrompt(String title) {
		super(title);
		autoScroll = false;
	}

	public void setOkLabel(String okLabel) {
		if (okCommand != null) {
			this.removeCommand(okCommand);
			okCommand = null;
		}
		if (okLabel != null) {
			okCommand = DeviceInfo.createPositiveCommand(okLabel);
			addCommand2(okCommand);
		}
	}

	public void setCancelLabel(String cancelLabel) {
		if (cancelCommand != null) {
			this.removeCommand(cancelCommand);
			cancelCommand = null;
		}
		if (cancelLabel != null) {
			cancelCommand = DeviceInfo.createAdaptiveCommand(cancelLabel);
			addCommand2(cancelCommand);
		}
	}

	public void askEmail(String message) {
		clearItems();
		addCommand2(okCommand); // a text field that had the focus puts back the commands it saved
		addSpacer();
		addItem(new WrappedLabel(message));
		markDirty();
		waitForAnswer();
	}

	/**
	 * Clears the answer first, so a cancel leaves it false. This method and wakeWaiter both lock
	 * this screen, and wait releases the lock while blocked.
	 */
	protected synchronized void waitForAnswer() {
		answered = false;
		try {
			wait();
		} catch (InterruptedException e) {
			UiLogger.getInstance().logError(this, "askEmail()", e);
		}
	}

	public boolean isAnswered() {
		return answered;
	}

	public void handleCommand(Command c, boolean hasBack, Screen from) {
		if (c == okCommand) {
			// A subclass can reject OK by returning false from selectFirstIfNone; the caller then
			// keeps waiting.
			if(!selectFirstIfNone()) {
				return;
			}
			
			answered = true;
			wakeWaiter();
		} else if (c == cancelCommand) {
			wakeWaiter();
		}
	}

	/**
	 * @return Returns true if any selection is ok.
	 */
	protected boolean selectFirstIfNone() {
		return true;
	}

	private synchronized void wakeWaiter() {
		notifyAll();
	}
}
