/*
 * Shows a two-entry On/Off check list whose starting selection mirrors scratch value 26 in the
 * SessionManager. Save writes 1 or 0 back to that value, refreshes the file download subtitle on
 * the parent FeedSettingsScreen and returns to that screen. Cancel returns to the parent without
 * writing anything.
 */
import javax.microedition.lcdui.Command;

/** Form for switching the download warning setting on or off. */
public class DownloadWarningForm extends ItemListScreen implements CommandHandler2 {
	private ShoZu app = null;
	private SessionManager prefs = null;

	// Navigation
	private FeedSettingsScreen parent = null;
	private Command saveCommand = null;
	private Command cancelCommand = null;

	// UI
	private CheckList choice;

	/**
	 * Commands are created before buildForm runs because buildForm attaches saveCommand and
	 * cancelCommand to the screen.
	 */
	public DownloadWarningForm(FeedSettingsScreen parent) {
		super(ShoZu.strings.getString("downloadwarning.title"));

		// Initialize commands and UI
		this.app = ShoZu.getInstance();
		this.prefs = SessionManager.getInstance();
		this.parent = parent;
		this.initCommands();
		this.buildForm();
	}

	private void initCommands() {
		this.removeExtraCommand();
		this.saveCommand = DeviceInfo.createItemCommandFor("zucast.save.opt");
		this.cancelCommand = DeviceInfo.createBackCommand();
	}

	private void buildForm() {
		this.clearItems();
		this.addCommand2(saveCommand);
		this.addCommand2(cancelCommand);

		String[] items = { "On", "Off" };
		this.choice = new CheckList(
			ShoZu.strings.getString("downloadwarning.bodytext"),
			items, this, 1);
		// Index 0 is "On" and index 1 is "Off", so a stored value of 1 preselects "On" and
		// anything else preselects "Off".
		this.choice.setSelected(this.defaultChoiceIndex(), true);
		this.addSpacer();
		this.addItems(choice);
	}

	private int defaultChoiceIndex() {
		return DownloadWarningForm.isOptionSet(this.prefs) ? 0 : 1;
	}

	// Returns whether setting 26 is on; false if it cannot be read.
	public static boolean isOptionSet(SessionManager prefs) {
		try {
			// Only exactly 1 counts as on. Stored values such as 0 or 2 both read as off.
			return (prefs.getScratchLong(26) == 1L);
		} catch (Exception e) {
			return false;
		}
	}

	public void handleCommand(Command command, boolean hasInput, Screen feature) {
		if (command == this.saveCommand) {
			this.saveChoice();
			// The subtitle is refreshed after the save so the parent row shows the value that was
			// just stored.
			this.parent.getFileDownloadItem().setSubtitle(FeedSettingsScreen.
					fileDownloadText(this.prefs));
			this.app.showScreen(this.parent);
		} else if (command == this.cancelCommand) {
			this.app.showScreen(this.parent);
		}
	}


	// Save the user choice to preferences if settings have any selected options
	private void saveChoice() {
		// An empty selection leaves the stored value untouched. With several indexes, each one
		// writes in turn and the last one decides. Index 0 writes 1, and any other index writes 0.
		// Failed writes are silently ignored.
		final int[] options = this.choice.getSelectedIndexes();

		if (options.length > 0) {
			for (int i = 0; i < options.length; i++) {
				if (options[i] == 0) {
					// Enable the option
					try {
						this.prefs.setScratchLong(26, 1L);
					} catch (Exception e) {
					}
				} else {
					// Disable the option
					try {
						this.prefs.setScratchLong(26, 0L);
					} catch (Exception e) {
					}
				}
			}
		}
	}
}
