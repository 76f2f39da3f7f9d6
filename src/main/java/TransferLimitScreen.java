/*
 * Shows a transfer-limit notice and lets the user raise the download limit through a numeric
 * TextBox. onResult handles the notice's answer: while sending it reopens the screen and refreshes
 * the engine; on yes it shows the TextBox prefilled with the current limit; on no it reopens the
 * screen. commandAction stores only values larger than the current limit. If the stored value
 * removes the limit, the notice is rebuilt as a confirmation and sending is switched on, so the
 * next onResult takes the first branch.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class TransferLimitScreen extends ShareForm implements ResultListener, CommandListener {
	private TextBox textBox;
	private Command okCommand;
	private Command cancelCommand;
	private int limit;

	public TransferLimitScreen(final int limit) {
		setTitle(DeviceInfo.localize("transferlimit.title"));
		this.limit = limit;
		setup(null, this, ShoZu.strings.getString("transferlimit.subtitle"), ShoZu.strings.getString("transferlimit.bodytext"), null, null, true);
		// DECIMAL also accepts fractions, but isValidLimit rejects them: "2.5" makes parseInt
		// throw.
		textBox = new TextBox(ShoZu.strings.getString("transferlimit.title"), "", 100, TextField.DECIMAL);
		okCommand = DeviceInfo.createOkCommand();
		textBox.addCommand(okCommand);
		cancelCommand = DeviceInfo.createBackCommand();
		textBox.addCommand(cancelCommand);
		textBox.setCommandListener(this);
	}

	public void onResult(boolean result, Object o) {
        if (isSending()) {
        	ShoZu.getInstance().openScreen(limit, false);
			ShoZu.getInstance().refreshEngine();
        }
        else if (result) {
			textBox.setString(FeedSettingsScreen.getDownloadLimitValue(SessionManager.getInstance()));
			MainCanvas.getDisplay().setCurrent(textBox);
        }
		else {
			ShoZu.getInstance().openScreen(limit, false);
		}
	}

	public void commandAction(Command command, Displayable displayable) {
		if (okCommand.equals(command)) {
			String newLimitValue = textBox.getString();
			
			if (isValidLimit(newLimitValue)) {
				FeedSettingsScreen.setDownloadLimitValue(newLimitValue);
				// This check reads the value stored just above.
				if (!FeedSettingsScreen.isTransferLimited()) {
					setSending(true);
					setup(null, this, ShoZu.strings.getString("transferlimit.confirmation"), "", null, null, true);
					MainCanvas.getInstance().setScreen(this);
				}
				else {
					MainCanvas.getInstance().setScreen(this);
				}
			}
			else {
				textBox.setString(FeedSettingsScreen.getDownloadLimitValue(SessionManager.getInstance()));
				Alert alert = new Alert(DeviceInfo.localize("error"), DeviceInfo.localize("error"), null, AlertType.ERROR);
				// The alert is shown for 1000 ms, and the display then returns to the TextBox.
				alert.setTimeout(1000);
				MainCanvas.getDisplay().setCurrent(alert, textBox);
			}
		}
		else {
			// Back returns to the notice without saving anything.
			MainCanvas.getInstance().setScreen(this);
		}
	}

	/**
	 * Example: with a current limit of "50", "60" passes, while "50", "" and "2.5" fail, the last
	 * two because parsing throws.
	 */
	private boolean isValidLimit(String newLimitValue) {
		try {
			int newLimit = Integer.parseInt(newLimitValue);
			int currentLimit = Integer.parseInt(FeedSettingsScreen.getDownloadLimitValue(SessionManager.getInstance()));
			return (newLimit > currentLimit);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}
}
