import javax.microedition.lcdui.Image;

/**
 * A screen to show authentication progress.
 */
public class AuthenticationScreen extends ItemList {
	private ProgressItem progressBar;
	private WrappedLabel statusLabel;
	private int progress = 0;

	public static Image failedImage = 
        ImageUtils.fitWithOrientation(ImageUtils.loadImageSafe("/resources/authenticationfailed.png"), UiTheme.bottomPadding, UiTheme.contentWidthOffset, null);
	public static Image authenticatingImage = ImageUtils.loadImageSafe("/resources/authenticating.png");
	public static Image authenticatedImage = ImageUtils.loadImageSafe("/resources/authenticated.png");

	private int total;
	private int state = 1;

	/**
	 * Creates a new authentificating screen.
	 * @param progress the initial progress
	 * @param total the total progress value to reach
	 * @param parent the parent screen
	 */
	public AuthenticationScreen(int progress, int total, ListScreen parent) {
		super(parent);
		// A total of -1 is accepted here, while anything lower or a negative starting progress is
		// rejected before any item is built.
		if (total < -1 || progress < 0) throw new IllegalArgumentException();
		this.total = total;

		// Failures while building the bar and label are printed, not rethrown, so construction
		// continues.
		try {
			progressBar = new ProgressItem(progress, total);
			statusLabel = new WrappedLabel(statusText(progress), DeviceInfo.getSmallBoldFont(), 2, 0xFFFEDA5E);
			statusLabel.setSize(parent.getInnerWidth(), -1);
			statusLabel.setFlags(34);
			add(statusLabel);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		add(progressBar);
		// The start value is applied only to a determinate bar, because setProgress rejects any
		// value above total.
		if (!progressBar.isIndeterminate()) setProgress(progress);
	}

	/**
	 * Positive progress reads as done/total in formatted sizes. Zero shows the cancel text in
	 * state 8 and the waiting text in any other state.
	 */
	private String statusText(int progress) {
	    if (progress > 0) {
		    return TextUtils.formatSize(progress) + "/" + TextUtils.formatSize(total);
        }
		else {
			if (this.state == 8) {
				return DeviceInfo.localize("cancel") + "...";
			}
			else {
				return DeviceInfo.localize("zucast.program.waiting");
			}
		}
	}

	/**
	 * Sets the current progress value.
	 * @param progress the progress
	 */
	public void setProgress(int progress) {
		// The value is stored before the range check, so getProgress returns it even when this
		// call throws.
		this.progress = progress;

		if (progress > total || progress < 0) {
			throw new IllegalArgumentException();
		}
		else {
			progressBar.setPosition(progress);
			// The label is built from the bar's position, not from the argument.
			statusLabel.setText(statusText(progressBar.getPosition()));
		}
	}

	/**
	 * Returns the current progress value.
	 * @return the progress
	 */
	public int getProgress() {
		return progress;
	}

	/**
	 * Returns the total progress value.
	 * @return the total value
	 */
	public int getTotal() {
		return total;
	}

	/**
	 * Sets the transfer state.
	 * @param state the transfer state
	 */
	public void setState(int state) {
		this.state = state;
	}

	/**
	 * Returns the transfer state.
	 * @return the state
	 */
	public int getState() {
		return state;
	}

	/**
	 * Sets the total progress value.
	 * @param total the value to reach
	 */
	public void setTotal(int total) {
		// The current progress is neither re-checked nor redrawn against the new total.
		this.total = total;
		progressBar.setTotal(total);
	}
}
