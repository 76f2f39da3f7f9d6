import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Command;

/**
 * Feed ("zucast") settings: download info display, download warning, start-up update
 * warning, download times and storage location. Also holds the download quota: the limit (setting 24, in MB)
 * and the bytes downloaded this month (UsageRecord 1793).
 */
public class FeedSettingsScreen extends GridList implements CommandHandler2 {
	private ShoZu app = null;
	private SessionManager core = null;
	private MediaListItem downloadInfoItem;
	private MediaListItem fileDownloadItem;
	private MediaListItem autoUpdateItem;
	private MediaListItem downloadTimesItem;
	private MediaListItem storageItem;

	public FeedSettingsScreen() {
		super(ShoZu.strings.getString("settings.feeds.label"));
		this.app = ShoZu.getInstance();
		this.core = SessionManager.getInstance();
		setCommandListener(this);
		refresh();
	}

	void refresh() {
		clearItems();
		downloadInfoItem = new MediaListItem(null, ShoZu.strings.getString("downloadinfo.title"), DownloadInfoForm.getSelectedOption(core));
		addItem(downloadInfoItem);
		fileDownloadItem = new MediaListItem(null, ShoZu.strings.getString("downloadwarning.title"), fileDownloadText(core));
		addItem(fileDownloadItem);
		autoUpdateItem = new MediaListItem(null, ShoZu.strings.getString("updatewarning.title"), autoUpdateText(core));
		addItem(autoUpdateItem);
		downloadTimesItem = new MediaListItem(null, ShoZu.strings.getString("downloadtimes.title"), downloadTimesText(core));
		addItem(downloadTimesItem);
		storageItem = new MediaListItem(null, ShoZu.strings.getString("zucastsettings.storagelocation.label"),
				StorageLocationScreen.optionLabel(StorageLocationScreen.loadSavedLocation() == 10 ? 10 : 20));
		addItem(storageItem);
	}

	public MediaListItem getDownloadInfoItem() {
		return downloadInfoItem;
	}

	public MediaListItem getFileDownloadItem() {
		return fileDownloadItem;
	}

	public MediaListItem getAutoUpdateItem() {
		return autoUpdateItem;
	}

	public MediaListItem getDownloadTimesItem() {
		return downloadTimesItem;
	}

	public void handleCommand(Command c, boolean select, Screen s) {
		if (getExtraCommand().equals(c)) {
			handleItemSelected((MediaListItem) getSelectedItem());
		} else {
			super.handleCommand(c, select, s);
		}
	}

	private void handleItemSelected(MediaListItem item) {
		if (downloadInfoItem.equals(item)) {
			app.showScreen(new DownloadInfoForm(this));
		} else if (fileDownloadItem.equals(item)) {
			app.showScreen(new DownloadWarningForm(this));
		} else if (autoUpdateItem.equals(item)) {
			app.showScreen(new UpdateWarningScreen(this));
		} else if (downloadTimesItem.equals(item)) {
			app.showScreen(new DownloadTimesScreen(this));
		} else if (storageItem.equals(item)) {
			app.showScreen(new StorageLocationScreen(this));
		}
	}

	public static String fileDownloadText(SessionManager core) {
		return DownloadWarningForm.isOptionSet(core) ? "On" : "Off";
	}

	public static String autoUpdateText(SessionManager core) {
		return UpdateWarningScreen.isWarningEnabled(core) ? "On" : "Off";
	}

	/**
	 * @return the chosen download times (setting 29, hours 4..24 in steps of 4) as the labels DownloadTimesScreen shows.
	 */
	public static String downloadTimesText(SessionManager core) {
		String[] hours = TextUtils.split(DownloadTimesScreen.getDownloadTimes(core), ',');
		int[] values = ShoZu.parseIntArray(hours);
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < values.length; i++) {
			if (values[i] >= 4 && values[i] <= 24) {
				// Hours map to entries by hour / 4 - 1, so 4 gives 0, 12 gives 2 and 24 gives 5.
				// Values outside 4..24 are dropped, and a non-multiple such as 6 rounds down to
				// entry 0.
				text.append(text.length() > 0 ? "," : "").append(DownloadTimesScreen.entries[values[i] / 4 - 1]);
			}
		}
		return text.toString();
	}

	/**
	 * @return whether the monthly limit is on and this month's downloads have reached it.
	 */
	public static boolean isTransferLimited() {
		SessionManager core = SessionManager.getInstance();
		// A failed read of setting 24 gives a limit of 0. With the limit on, every downloaded size
		// then counts as reached.
		return DownloadLimits.isLimitEnabled(core) && getDownloadedSize(core) >= getDownloadLimitInBytes(core);
	}

	/**
	 * @return the download limit in MB, as text.
	 */
	public static String getDownloadLimitValue(SessionManager core) {
		// Integer division drops part-megabytes; 15728640 bytes gives "15".
		return String.valueOf(getDownloadLimitInBytes(core) / 1048576L);
	}

	/**
	 * The value is stored in MB as given. Text that does not parse is logged and leaves setting 24
	 * unchanged.
	 */
	public static void setDownloadLimitValue(String limit) {
		try {
			SessionManager.getInstance().setScratchLong(24, Long.parseLong(limit));
		} catch (Exception e) {
			SessionManager.getLogger().logError(FeedSettingsScreen.class, "setDownloadLimitValue()", e);
		}
	}

	/**
	 * @return the download limit in bytes: the user's own (setting 24, in MB) once set, else the account's
	 * allowance in the usage record (slot 0), which addDownloadedSize writes back with the limit in force.
	 */
	public static long getDownloadLimitInBytes(SessionManager core) {
		try {
			// An empty setting 24 counts as unset, and the usage record's slot 0 is used instead.
			if (core.getScratchString(24).length() > 0) {
				return core.getScratchLong(24) * 1048576L;
			}
		} catch (Exception e) {
			return 0L;
		}
		CogObject usage = core.getFirstObject(1793L);
		return usage == null ? 0L : BaseRecord.getLongAt(0, usage);
	}

	/**
	 * @return the bytes downloaded this month; the usage record counts from its last update's month.
	 */
	public static long getDownloadedSize(SessionManager core) {
		CogObject usage = core.getFirstObject(1793L);
		if (usage == null) {
			return 0L;
		}
		Calendar now = Calendar.getInstance();
		Calendar updated = Calendar.getInstance();
		updated.setTime(new Date(BaseRecord.getLongAt(2, usage)));
		// Month and year are both compared, so the same month in an earlier year also counts from
		// 0.
		if (updated.get(Calendar.MONTH) != now.get(Calendar.MONTH) || updated.get(Calendar.YEAR) != now.get(Calendar.YEAR)) {
			return 0L;
		}
		return BaseRecord.getLongAt(1, usage);
	}

	/**
	 * Adds downloaded bytes to the account's usage record and sends it; before the record has arrived
	 * (the first sync) there is none to add to, and the server counts its downloads itself.
	 */
	public static void addDownloadedSize(SessionManager core, long bytes) {
		// The total is taken before the record check. In a new month it restarts at 0 plus these
		// bytes.
		long used = getDownloadedSize(core) + bytes;
		CogObject object = core.getFirstObject(1793L);
		if (object == null) {
			return;
		}
		UsageRecord usage = new UsageRecord(object);
		// The flag, the limit now in force and the new total are written, and the record's slot 5
		// string array is carried over.
		usage.update(DownloadLimits.isLimitEnabled(core) ? 1L : 0L, getDownloadLimitInBytes(core), used, usage.getStringArray(5));
		core.enqueue(new DataEvent(5, usage.toRecord()));
	}
}
