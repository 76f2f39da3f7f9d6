/*
 * Runs the MIDlet's startup, resume, screen switching, dialogs, alarms and shutdown around one
 * shared session engine. startApp shows a splash and hands further work to AppTimerTask on a
 * timer. setUp builds the settings, string resources and engine once, and then either checks
 * device and file access or, after a pause, restores the saved screen. finishUpdate either starts
 * activation or defines record classes, loads library strings and picks the first screen. Dialog
 * answers come back through onResult, keyed by the tag given to the shared alert form.
 * currentScreen, savedScreen, pendingAction and the account fields are shared by these paths, and
 * progressScreen is set to null once startup ends.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Timer;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Acts as the ResultListener for every dialog built on alertScreen, and as the ItemFilter that
 * readDestinations passes to the XML parser, so accepts sees each parsed element.
 */
public class ShoZu extends CogMIDlet implements ResultListener, ItemFilter {
	/**
	 * One form reused by every dialog. Each setup call overwrites the previous content, so only
	 * one dialog can be pending at a time.
	 */
	private ShareForm alertScreen = null;
	/**
	 * Set by showTransferScreen, showSiteSelect and showFormScreen, and later handed to
	 * dispatchAction in setScreenWithData. It stays -1 until one of those runs.
	 */
	private int screenId = -1;
	private boolean initialized = false;

	private String upgradeUrl = null;
	private SessionManager engine = null;
	/**
	 * The splash screen. The update dialogs use it as their next screen, so they must be shown
	 * before the startup paths set it to null.
	 */
	private SplashCanvas progressScreen;
	/**
	 * Screen last opened through this class. If it is a FileSelector, its list and resources are
	 * released before it is replaced in several openScreen cases and in cleanUp.
	 */
	private Screen currentScreen;

	/**
	 * Splash titles keyed by the language that LocaleSettings reports. A language with no entry
	 * gives a null title.
	 */
	static final Hashtable titlesByLocale = new Hashtable();

	static {
		titlesByLocale.put("en", "Loading application");
		titlesByLocale.put("fr", "Chargement");
		titlesByLocale.put("de", "Ladenanwendung");
		titlesByLocale.put("es", "Uso del cargamento");
		titlesByLocale.put("it", "Applicazione di caricamento");
		titlesByLocale.put("pt", "Carregando aplicativo");
	}

	/**
	 * Set in the constructor. The static helpers below dereference it, so they only work after the
	 * MIDlet has been constructed.
	 */
	private static ShoZu instance;

	/**
	 * Built in setUp. Static code that runs before setUp sees null here.
	 */
	public static ResourceLoader strings      = null;
	public static ResourceLoader fallbackStrings = null;
	public static boolean        startupFlag  = true;

	/**
	 * Icons are loaded once, when the class is initialised, before any instance exists.
	 */
	public static Image    emailDestinationsIcon = ImageUtils.loadImageSafe("/resources/emaildestinations.png");
	public static Image    siteCatalogueIcon     = ImageUtils.loadImageSafe("/resources/sitecatalogue.png");
	public static final Image sendToSiteIcon         = ImageUtils.loadImageSafe("/resources/sendtosite.png");
	public static final Image catalogIcon        = ImageUtils.loadImageSafe("/resources/catalog.png");
	public static final Image sendToEmailIcon        = ImageUtils.loadImageSafe("/resources/sendtoemail.png");
	public static final Image addEmailIcon           = ImageUtils.loadImageSafe("/resources/addemail.png");
	public static final Image customEmailIcon        = ImageUtils.loadImageSafe("/resources/customemail.png");
	public static Image    accountIcon           = ImageUtils.loadImageSafe("/resources/account.png");
	public static Image    settingsIcon          = ImageUtils.loadImageSafe("/resources/settings.png");

	public static Image phFeedIcon        = ImageUtils.loadImageSafe("/resources/phfeed.png");
	public static Image phAudioIcon       = ImageUtils.loadImageSafe("/resources/phaudio.png");
	public static Image phVideoIcon       = ImageUtils.loadImageSafe("/resources/phvideo.png");
	public static Image phThumbIcon       = ImageUtils.loadImageSafe("/resources/phthumb.png");
	public static Image phSiteIcon        = ImageUtils.loadImageSafe("/resources/phsite.png");
	public static Image phImageIcon       = ImageUtils.loadImageSafe("/resources/phimage.png");
	public static Image suspendedChannelIcon = ImageUtils.loadImageSafe("/resources/suspendedchannel.png");

	public static final Image commentIcon    = ImageUtils.loadImageSafe("/resources/comment.png");

	/**
	 * 0 until checkDeviceSupported runs. It then becomes 3 when file connections are supported and
	 * 1 when they are not.
	 */
	public static int deviceState = 0;

	/**
	 * Set by pauseApp and consumed by setUp, which takes the restore path instead of the device
	 * and permission checks.
	 */
	private boolean resumeRequested;
	/**
	 * Screen captured by pauseApp, and by exitApp before it shows the exit query. restoreScreen
	 * redisplays it and then clears it.
	 */
	private Screen savedScreen = null;

	private AppSyncThread workerThread = null;

	private HourlyCheckTask alarmTask;

	/**
	 * Result of checkOpenSession. Cases 6 and 20 of openScreen clear it once they have opened the
	 * file selector.
	 */
	private boolean pendingAction = false;

	/**
	 * Copied, together with the two flags below, from whichever provider record checkOpenSession
	 * chose. Every new FileSelector receives these values.
	 */
	private long accountId;

	private boolean primaryVideo;

	private boolean primaryImage;

	private ProgramCatalogueScreen store;

    /**
     * Registers this object as the static instance and as SessionManager's MIDlet before the
     * platform calls startApp.
     */
    public ShoZu() {
		instance = this;

		SessionManager.midlet = this;
    }

    /**
     * Each call, including any later call made by the platform, shows a new splash and schedules
     * AppTimerTask 100 ms later on a new Timer, so the slower work runs off the caller's thread.
     */
    public void startApp() {
		MainCanvas.setDisplay(Display.getDisplay(this));

		MainCanvas.getDisplay().setCurrent(this.progressScreen = new SplashCanvas());

		new Timer().schedule(new AppTimerTask(this), 100);
	}

	public void setUp() {
		try {
			// The engine is built only once. Later calls skip straight to the resume or the device
			// check.
			if (engine == null) {
				ShoZu.startupFlag = true;

				SessionManager.settings = new LocaleSettings();

				progressScreen.setMessage((String) titlesByLocale.get(SessionManager.settings.getLanguage()), 30);
	
				// The order matters: strings needs both the settings and the serviceid value read
				// from these resources.
				SessionManager.resources = new ResourceLoader("");

				progressScreen.setMessage((String) titlesByLocale.get(SessionManager.settings.getLanguage()), 40);

				strings = new ResourceLoader(SessionManager.resources.getString("serviceid"), SessionManager.settings);

				progressScreen.setMessage((String) titlesByLocale.get(SessionManager.settings.getLanguage()), 50);

				resumeRequested = false;
				alertScreen = new ShareForm();
	
				// Screen class 0 sets up error alerts with no logo image.
				if (SessionManager.getScreenClass() == 0) {
					ErrorAlert.setup(null, MainCanvas.getInstance());
				} else {
					ErrorAlert.setup(UiTheme.mimageShozuLogo, MainCanvas.getInstance());
				}
	
				ExifReader.reset();

				progressScreen.setMessage(strings.getString("scanv"), 40);

				// Maps class ids to group indexes 0 to 3. Groups 0, 1 and 3 hold two ids each and
				// group 2 holds three. The engine is created from this table.
				Hashtable dirs = new Hashtable();

				dirs.put(new Long(1384), new Integer(0));
				dirs.put(new Long(1383), new Integer(0));
				dirs.put(new Long(1380), new Integer(1));
				dirs.put(new Long(1381), new Integer(1));
				dirs.put(new Long(1538), new Integer(2));
				dirs.put(new Long(1537), new Integer(2));
				dirs.put(new Long(113),  new Integer(2));
				dirs.put(new Long(1792), new Integer(3));
				dirs.put(new Long(1793), new Integer(3));

				engine = SessionManager.create(dirs);
				
				SessionManager.interactive = true;

				// Needs the engine, because the download times are read from it.
				scheduleReminder(engine);
			}

			// In the normal start the device check can stop startup, leaving its exit dialog on
			// screen. After a pause only the saved screen is restored and the splash is finished.
			if (!resumeRequested) {
				if (!checkDeviceSupported())
					return;

				progressScreen.setMessage(strings.getString("scanp"), 50);

				tryFileAccess();
			} else {
				resumeRequested = false;
				restoreScreen();
		
				progressScreen.setMessage("", 100);
				progressScreen = null;
			}
		} catch (Exception ex) {
			// Any failure is only logged, and startup goes no further in this call.
			SessionManager.getLogger().logError(this, "init()", ex);
		}
	}

	/**
	 * Shows the count alert when items are queued and either Channel reports available or a
	 * provider record exists. Otherwise it shows the plain dialog. For example, a queue of 3 with
	 * no channel and no provider record gives showUpdateDialog.
	 */
	private void handleUpdateCheck() {
		final int pendingCount = engine.getQueueSize();

		final boolean hasPending = hasPositiveCount(pendingCount);

		if (Channel.isAvailable()) {
			if (hasPending) {
				showUpdateAlert(pendingCount);
			} else {
				showUpdateDialog();
			}
		} else {
			if (CogProviderData.exists(engine)) {
				if (hasPending) {
					showUpdateAlert(pendingCount);
				} else {
					showUpdateDialog();
				}
			} else {
				showUpdateDialog();
			}
		}
	}

	private void startEngine() {
		MainCanvas.getInstance().setScreen(new ActivationForm());

		engine.start();
	}

	/**
	 * Tag "csz" sends the answer to onResult, where yes continues startup and no starts the engine
	 * without suspending it.
	 */
	private void showUpdateDialog() {
		alertScreen.setTitle(strings.getString("update.title"));

		alertScreen.setup("csz", this, strings.getString("update.subtitle1"), strings.getString("update.bodytext1"), progressScreen, progressScreen, true);

		progressScreen.show(alertScreen);
	}

	/**
	 * A positive count for 1537, or failing that for 113, sets hasPhotos. 1380, or failing that
	 * 1381, sets hasVideos. For example, 0 of 1537 and 2 of 113 with no videos selects alt1, the
	 * same text as when neither is found.
	 */
	private void showUpdateAlert(final int pendingCount) {
		boolean hasPhotos = false;
		int photoCount = engine.countQueuedObjects(1537);
		hasPhotos = (photoCount > 0);
		if (!hasPhotos) {
			photoCount = engine.countQueuedObjects(113);
			hasPhotos = (photoCount > 0);
		}

		boolean hasVideos = false;
		int videoCount = engine.countQueuedObjects(1380);
		hasVideos = (videoCount > 0);
		if (!hasVideos) {
			videoCount = engine.countQueuedObjects(1381);
			hasVideos = (videoCount > 0);
		}

		String alert;

		if (hasVideos && hasPhotos) {
			alert = strings.getString("update.bodytext2.alt3");
		} else if (hasVideos) {
			alert = strings.getString("update.bodytext2.alt2");
		} else {
			alert = strings.getString("update.bodytext2.alt1");
		}

		alertScreen.setTitle(strings.getString("update.title"));

		// format takes string arguments first and integer arguments second, so the queue size
		// fills subtitle2 and the chosen text fills bodytext2. Tag "cu" suspends the engine if the
		// answer is no.
		alertScreen.setup("cu", this, strings.format("update.subtitle2", new String[] {}, new int[] {pendingCount}), strings.format("update.bodytext2", new String[] {alert}, new int[] {}), progressScreen, progressScreen, true);

		progressScreen.show(alertScreen);
	}

	public static void showSettings() {
		MainCanvas.getInstance().setScreen(new TransferLimitScreen(9));
	}

	/**
	 * Returns false without file permission or without any objects of class 113. The primary
	 * record wins when hasUpdates is true. Otherwise the secondary record is used when
	 * hasUpdatesForced is true. The account fields change only when true is returned. For example,
	 * a primary record with no updates and no secondary record gives false and leaves them
	 * unchanged.
	 */
	private boolean checkOpenSession() {
		if (!hasFilePermission()) {
			return false;
		}

		if (!engine.hasObjects(113)) {
			return false;
		}

		CogProviderData entry = CogProviderData.loadPrimary(engine);

		CogProviderData copyEntry = CogProviderData.loadSecondary(engine);

		if (entry != null) {
			if (SyncManager.hasUpdates(engine)) {
				accountId = entry.getRecordId();
				primaryVideo = entry.isPrimaryVideo();
				primaryImage = entry.isPrimaryImage();

				return true;
			} else {
				if (copyEntry != null) {
					if (SyncManager.hasUpdatesForced(engine)) {
						accountId = copyEntry.getRecordId();
						primaryVideo = copyEntry.isPrimaryVideo();
						primaryImage = copyEntry.isPrimaryImage();

						return true;
					}
				}
			}
		} else {
			if (copyEntry != null) {
				if (SyncManager.hasUpdatesForced(engine)) {
					accountId = copyEntry.getRecordId();

					primaryVideo = copyEntry.isPrimaryVideo();
					primaryImage = copyEntry.isPrimaryImage();

					return true;
				}
			}
		}

		return false;
	}

	private boolean hasPositiveCount(int pendingCount) {
		return pendingCount > 0;
	}

	private boolean needsActivation() {
		// State 2 is also the state in which exitApp skips the upload query.
		return engine.getState() == 2;
	}

	/**
	 * On the platform path, a connection to the database directory is opened and closed at once,
	 * any error is logged, and startup always continues. Otherwise scratch slot 21 is read only
	 * when file permission is missing. "yes", written by showSecondPermissionsHelp, brings up the
	 * permissions dialog, and any other value, including null, continues.
	 */
	private void tryFileAccess() {
		Connection conn = null;

		if (DeviceInfo.isJpPlatformAtLeast74()) {
			try {
				conn = ConnectionFactory.openConnection(ConnectionFactory.getDbDir());
			} catch (Exception ex) {
				SessionManager.getLogger().logError(this, "tryFileAccess()", ex);
			} finally {
				if (conn != null) {
					try {
						conn.close();
					} catch (Exception ex) {
						SessionManager.getLogger().logError(this, "tryFileAccess()", ex);
					}
				}

				conn = null;
			}

			finishUpdate(false);
		} else {
			String isSetUp = null;

			if (!hasFilePermission()) {
				try {
					isSetUp = engine.getScratchString(21);
				} catch (Exception ex) {
					SessionManager.getLogger().logError(this, "tryFileAccess()", ex);
				}
			}

			if ("yes".equals(isSetUp)) {
				showPermissionsDialog();
			} else {
				finishUpdate(false);
			}
		}
	}

	/**
	 * The field suffix selects the title and body keys, with one variant for SEMC devices. Tag
	 * "ph1": yes opens the second help page, and no opens the general help unless the user went
	 * back.
	 */
	public void showSwitchHelp(String field) {
		if (ConnectionFactory.isSemcDevice()) {
			alertScreen.setup("ph1", this, strings.getString("swttl" + field), strings.getString("swl1se" + field), null, null, true);
		} else {
			alertScreen.setup("ph1", this, strings.getString("swttl" + field), strings.getString("swl1nok" + field), null, null, true);
		}

		alertScreen.setExtraText(strings.getString("swl2"));
		alertScreen.setOkCommand(new Command(strings.getString("exit"), Command.OK, 1));
		alertScreen.setSendCommand(new Command(strings.getString("help"), Command.HELP, 1));

		MainCanvas.getInstance().setScreen(alertScreen);
	}
	
	/**
	 * Marks scratch slot 21 as "yes" so that the next start shows the permissions dialog, then
	 * exits without the upload query.
	 */
	public void showSecondPermissionsHelp() {
		try {
			platformRequest(strings.getString("howtofind"));
		} catch (ConnectionNotFoundException ex) {
			SessionManager.getLogger().logError(this, "showSecondPermissionsHelp()", ex);
		}

		if (!DeviceInfo.isJpPlatformAtLeast74()) {
			try {
				engine.setScratchString(21, "yes");
			} catch (Exception ex) {
				SessionManager.getLogger().logError(this, "showSecondPermissionsHelp()", ex);
			}
		}

		exitApp(true);
	}

	/**
	 * Tag "ph3": yes continues startup with the upload check skipped, and no exits.
	 */
	private void showPermissionsDialog() {
		if (ConnectionFactory.isSemcDevice()) {
			alertScreen.setup("ph3", this, strings.getString("ipermissionstse"), strings.getString("ipermissionsse"), null, null, true);
		} else {
			alertScreen.setup("ph3", this, strings.getString("ipermissionstnok"), strings.getString("ipermissionsnok"), null, null, true);
		}

		alertScreen.setOkCommand(new Command(strings.getString("newfilec"), Command.OK, 1));
		alertScreen.setSendCommand(new Command(strings.getString("exit"), Command.HELP, 1));

		MainCanvas.getInstance().setScreen(alertScreen);
	}

	private void showGeneralPermissionsHelp() {
		try {
			platformRequest(strings.getString("permurl"));
		} catch (ConnectionNotFoundException ex) {
			SessionManager.getLogger().logError(this, "showGeneralPermissionsHelp()", ex);
		}
	}
	
	/**
	 * Records the device state and, when unsupported, shows an exit-only dialog in place of the
	 * splash.
	 */
	private boolean checkDeviceSupported() {
		if (SessionManager.hasFileConnectionSupport()) {
			deviceState = 3;

			return true;
		} else {
			deviceState = 1;

			alertScreen.setup("pq", this, "", strings.getString("devicenotsupported"), null, null, true);
			alertScreen.setOkCommand(new Command(strings.getString("exit"), Command.EXIT, 1));
			alertScreen.setSending(true);

			progressScreen.show(alertScreen);

			return false;
		}
	}

	/**
	 * Passes false for forceUiUpdate, so the opened screen is also displayed.
	 */
	public static Screen getScreen(int screenIndex) {
		return instance.openScreen(screenIndex, false);
	}

	public void restoreScreen() {
		// A FileSelector that was current during the pause has its cache cleared and its media
		// shown again.
		if (currentScreen != null && (currentScreen instanceof FileSelector)) {
			SyncManager.clearCache();

			((FileSelector)currentScreen).displayMedia();
		}

		if (savedScreen != null) {
			// Splash and hosted wrappers are not shown again directly. Their next or inner screen
			// is displayed instead.
			if (savedScreen instanceof SplashCanvas) {
				MainCanvas.getInstance().setScreen(((SplashCanvas)savedScreen).getNextScreen());
			} else if (savedScreen instanceof HostedScreenList) {
				MainCanvas.getInstance().setScreen(((HostedScreenList)savedScreen).getScreen());
			} else {
				MainCanvas.getInstance().setScreen(savedScreen);
			}

			savedScreen = null;
		}

		// Runs whether or not a screen was saved.
		engine.resume();
	}

	public void pauseApp() {
		resumeRequested = true;

		savedScreen = MainCanvas.getInstance().getScreen();
	}

	public void destroyApp(boolean unconditional) {
		cleanUp();
	}

	/**
	 * Registers a push alarm under this class name for the next listed hour, so the platform can
	 * launch the MIDlet again after it exits. Without push permission nothing is registered. Other
	 * failures are shown as error text.
	 */
	private void scheduleAlarm() {
		String timesetting = "";

		try {
			timesetting = engine.getScratchString(29);
		} catch (Throwable ex) {
			showErrorText(ex.toString());
		}

		if (null != timesetting && !"".equals(timesetting)) {
			Date nextDueTime = parseAlarmTime(timesetting);

			try {
				if (null != nextDueTime) {
					PushRegistry.registerAlarm(this.getClass().getName(), nextDueTime.getTime());
				}
			} catch (SecurityException ex) {
				// ignore, no permission
			} catch (ClassNotFoundException ex) {
				showErrorText(ex.toString());
			} catch (Throwable ex) {
				showErrorText(ex.toString());
			}
		}
	}

	/**
	 * The loop keeps the smallest hour later than now, or, when none is later, the smallest hour
	 * overall. For example, "8,14,20" at 15:00 gives bestHour 20, today at 20:00. At 21:00 it
	 * stays 8 and moves to tomorrow at 08:00. An hour equal to the current hour counts as already
	 * passed.
	 */
	public static Date parseAlarmTime(String timesetting) {
		Date nextDueTime = null;

		if (null != timesetting) {
			String[] times = TextUtils.split(timesetting, ',');

			int[] hours = ShoZu.parseIntArray(times);

			Calendar now = Calendar.getInstance();

			int currentHour = now.get(Calendar.HOUR_OF_DAY);

			int bestHour = hours[0];

			// Select next we are going to use.

			int hrslen = hours.length;

			for (int i=0; i<hrslen; i++) {
				if (hours[i] > currentHour) {
					if (hours[i] < bestHour) {
						bestHour = hours[i];
					} else if (bestHour == currentHour) {
						bestHour = hours[i];
					} else if (bestHour < currentHour) {
						bestHour = hours[i];
					}
				} else if (bestHour <= currentHour && hours[i] < bestHour) {
					bestHour = hours[i];
				}
			}

			now.set(Calendar.HOUR_OF_DAY, bestHour);
			now.set(Calendar.MINUTE, 0);
			now.set(Calendar.SECOND, 0);

			nextDueTime = now.getTime();
			if (bestHour <= currentHour) { // every listed hour has passed today: the earliest, tomorrow
				nextDueTime = new Date(nextDueTime.getTime() + 24 * 60 * 60 * 1000L);
			}
		}

		return nextDueTime;
	}

	/**
	 * The result has the same length as the input. Empty or non-numeric entries stay 0, so
	 * ["8","","x"] becomes [8,0,0].
	 */
	public static int[] parseIntArray(final String[] hours) {
		int[] intValues = new int[hours.length];

		int asize = intValues.length;

		for (int i=0; i<asize; i++) {
			try {
				if (!"".equals(hours[i])) {
					intValues[i] = Integer.parseInt(hours[i]);
				}
			} catch (NumberFormatException ex) {
				// ignore, leave default (0).
			}
		}

		return intValues;
	}

	/**
	 * This method should exit the MIDlet.
	 */
	public void exitApp(boolean skipUploadCheck) {
		// Pending library work is flushed first. The exit query appears only when the check is not
		// skipped, the engine is not in state 2 and items are queued. Otherwise ExitRunner runs on
		// a new thread.
		LibraryScheduler.getInstance().flushPending(true);

		SessionManager.getLogger().log(0, "Exiting");
		SessionManager.getLogger().log(0, (engine.getState() != 2) + "");
		SessionManager.getLogger().log(0, (engine.getQueueSize() > 0) + "");

		if (!skipUploadCheck && engine.getState() != 2 && engine.getQueueSize() > 0) {
			SessionManager.getLogger().log(1, "Display Exit Query");
			savedScreen = MainCanvas.getInstance().getScreen();
			MainCanvas.getInstance().setScreen(new ExitQueryScreen());
		} else {
			new Thread(new ExitRunner(this)).start();
		}
	}

	/**
	 * scheduleAlarm reads its setting from the engine, so it must run before the engine is shut
	 * down below. The in-process hourly task is cancelled as well.
	 */
	void cleanUp() {
		scheduleAlarm();

		if (null != alarmTask) {
			alarmTask.cancel();
		}

		alarmTask = null;

		if (currentScreen != null && (currentScreen instanceof FileSelector)) {
            ((FileSelector)currentScreen).releaseList();
            ((FileSelector)currentScreen).releaseResources();
		}

		// Shut down the engine.
		
		if (null != engine) {
			engine.shutdown();
		}
    }

    /**
     * Synchronized so that concurrent callers don't interleave changes to currentScreen. With
     * forceUiUpdate true the screen is built but not displayed, except in cases 1, 21, 22 and 23,
     * which always display it. Unknown indexes return null.
     */
    public synchronized Screen openScreen(int screenIndex, boolean forceUiUpdate) {
		switch (screenIndex) {
		case 1:
			if (currentScreen != null && (currentScreen instanceof FileSelector)) {
				((FileSelector)currentScreen).releaseList();
				((FileSelector)currentScreen).releaseResources();

				currentScreen = null;
			}

			MainCanvas.getInstance().setScreen(new ActivationForm());

			return MainCanvas.getInstance().getScreen();

		case 3:
			if ((currentScreen instanceof FileSelector)) {
				((FileSelector)currentScreen).releaseList();
				((FileSelector)currentScreen).releaseResources();

				currentScreen = null;
			}

			currentScreen = new DeactivationForm(this, engine);

			if (!forceUiUpdate) {
				MainCanvas.getInstance().setScreen(currentScreen);
			}

			return currentScreen;

		case 9:
			if (currentScreen != null && (currentScreen instanceof FileSelector)) {
				((FileSelector)currentScreen).releaseList();
				((FileSelector)currentScreen).releaseResources();

				currentScreen = null;
			}

			currentScreen = new DestinationScreen(false);

			if (!forceUiUpdate) {
				MainCanvas.getInstance().setScreen(currentScreen);
			}

			return currentScreen;

		case 5:
			// A send-only FileSelector is replaced by a fresh one. Otherwise a grid list is shown
			// and a new AppSyncThread is started for this MIDlet.
			if (currentScreen != null && (currentScreen instanceof FileSelector) && (((FileSelector)currentScreen).isSendOnly())) {
				currentScreen = null;
				currentScreen = new FileSelector(accountId, primaryVideo, primaryImage, true);

				if (!forceUiUpdate) {
					MainCanvas.getInstance().setScreen(currentScreen);
				}

				return currentScreen;
			}

			GridList list = new GridList(ShoZu.strings.getString("sendtoanytitle"), 5, false, false);

			if (!forceUiUpdate) {
				MainCanvas.getInstance().setScreen(list);
			}

			workerThread = null;

			workerThread = new AppSyncThread(this);
			
			workerThread.start();

			return list;

		case 13:
			currentScreen = new FeedSettingsScreen();

			if (!forceUiUpdate) {
				MainCanvas.getInstance().setScreen(currentScreen);
			}

			return currentScreen;

		case 6:
			workerThread = null;

			// An open session found at startup goes straight to the file selector, and the flag is
			// used up.
			if (pendingAction) {
				currentScreen = new FileSelector(accountId, primaryVideo, primaryImage, true);
				pendingAction = false;

				if (!forceUiUpdate) {
					MainCanvas.getInstance().setScreen(currentScreen);
				}

				return currentScreen;
			}

			// Device types 2 and 17 suspend the engine while the selector is used interactively.
			if ((SessionManager.getDeviceType() == 2 || SessionManager.getDeviceType() == 17) && !engine.isSuspended() && SessionManager.interactive) {
				engine.suspend();
			}
			
			currentScreen = new FileSelector(accountId, primaryVideo, primaryImage, true);

			if (!forceUiUpdate) {
				MainCanvas.getInstance().setScreen(currentScreen);
			}
		
			return currentScreen;

		case 8:
			if (currentScreen != null && (currentScreen instanceof FileSelector)) {
				((FileSelector)currentScreen).releaseList();
				((FileSelector)currentScreen).releaseResources();
			}

			currentScreen = null;

			// The status screen is shared through getInstance rather than created here.
			currentScreen = StatusScreen.getInstance();

			if (!forceUiUpdate) {
				MainCanvas.getInstance().setScreen(currentScreen);
			}

			return currentScreen;

		case 20:
			// Same as case 6 but without the engine suspension. Used by showMainScreen.
			workerThread = null;

			currentScreen = new FileSelector(accountId, primaryVideo, primaryImage, true);
			pendingAction = false;

			if (!forceUiUpdate) {
				MainCanvas.getInstance().setScreen(currentScreen);
			}

			return currentScreen;

		case 19:
			currentScreen = null;

			currentScreen = new SendToEmailScreen();

			if (!forceUiUpdate) {
				MainCanvas.getInstance().setScreen(currentScreen);
			}

			return currentScreen;

		case 21:
			currentScreen = new EmailPrompt(strings.getString("title"));

			MainCanvas.getInstance().setScreen(currentScreen);

			return currentScreen;

		case 22:
			currentScreen = new EmailScreen(strings.getString("title"));

			MainCanvas.getInstance().setScreen(currentScreen);

			return currentScreen;

		case 23:
			currentScreen = new EmptyForm();
			MainCanvas.getInstance().setScreen(currentScreen);

			return currentScreen;

		default:
			break;
		}

		return null;
    }

	/**
	 * Hands the data to the screen together with screenId from the last transfer, site or form
	 * screen.
	 */
	public void setScreenWithData(FileSelector screen, Object data) {
		this.currentScreen = screen;
		screen.dispatchAction(data, screenId);

		data = null;
		System.gc();
	}

	public void setScreen(FileSelector screen) {
		this.currentScreen = screen;
		screen.onCancel();

		System.gc();
	}

	public void reportException(Exception ex) {
		ErrorAlert.show(ex.toString());
	}

	public void showErrorText(String text) {
		ErrorAlert.show(text);
	}

	public static ShoZu getInstance() {
		return instance;
	}

	public MainCanvas getDisplayManager() {
		return MainCanvas.getInstance();
	}

	public void showAlertText(String text) {
		// The alert returns to whichever screen is current.
		showAlertScreen(text, getDisplayManager().getScreen());
	}

	public static String getVersion() {
		return SessionManager.getAppVersion();
	}

	/**
	 * Static, so it relies on instance having been constructed. The OK command leads to
	 * nextScreen.
	 */
	public static void showConfirmScreen(String title, String header, Screen nextScreen, Command okCommand) {
		instance.alertScreen.setTitle(title);
		instance.alertScreen.reset();
		instance.alertScreen.setSending(true);
		instance.alertScreen.setOkListener(nextScreen);
		instance.alertScreen.setOkCommand(okCommand);
		instance.alertScreen.setBodyText(header);

		MainCanvas.getInstance().setScreen(instance.alertScreen);
	}

	public static void showProgressAlert(String label, Screen nextScreen) {
		// The alert leads to nextScreen, with the current screen as the second target.
		instance.alertScreen.setup(null, null, MarkupScreen.emptyText, label, nextScreen, instance.getDisplayManager().getScreen(), false);
		instance.alertScreen.removeExtraText();
		instance.alertScreen.setSending(true);

		MainCanvas.getInstance().setScreen(instance.alertScreen);
	}

	public void logInfo(String key) {
		// Both targets of the dialog are the screen showing when it is called.
		alertScreen.setup(null, null, "", strings.getString(key), MainCanvas.getInstance().getScreen(), MainCanvas.getInstance().getScreen(), false);

		MainCanvas.getInstance().setScreen(alertScreen);
	}

	public void logError(String key) {
		alertScreen.setup(null, null, MarkupScreen.emptyText, strings.getString(key), null, null, false);

		MainCanvas.getInstance().setScreen(alertScreen);
	}

	public void upgradeRequired() {
		// The message is fixed English text, not taken from strings.
		alertScreen.setup(null, null, MarkupScreen.emptyText, "You must upgrade the PhotoPost application on your phone, as the current version is no longer supported. See the PhotoPost \"Transfer status\" view for more details.", null, null, false);

		alertScreen.setSending(true);

		MainCanvas.getInstance().setScreen(alertScreen);
	}

    public void shutdown() {
		// getScreen(1) first displays a new ActivationForm, and the progress alert then replaces
		// it on screen.
		showProgressAlert(strings.getString("deactivatedtext"), getScreen(1));
	}

	public void showAlertScreen(String text, Screen nextScreen) {
		ImageAlert alert = new ImageAlert(null, text, null, AlertType.INFO);

		MainCanvas.getInstance().showScreen(alert, nextScreen);
	}

	public void showTransferScreen(CogProviderData localData, Image image, int facetag, int id, MediaListItem settings, FileSelector localFeed) {
		// facetag becomes the screenId that setScreenWithData later passes on.
		screenId = facetag;

		currentScreen = new MarkupScreen(localData, image, settings, facetag, id, localFeed);

		MainCanvas.getInstance().setScreen(currentScreen);
	}

	public void showSiteSelect(int id, ListEntry oldSettings, FileSelector localFeed) {
		screenId = id;

		// Id 713 selects the "selectdst" title, and every other id uses "addsites.title".
		if (id == 713) {
			currentScreen = new SiteSelectScreen(ShoZu.strings.getString("selectdst"), oldSettings, id, localFeed);
		} else {
			currentScreen = new SiteSelectScreen(ShoZu.strings.getString("addsites.title"), oldSettings, id, localFeed);
		}

		MainCanvas.getInstance().setScreen(currentScreen);
	}

	public void showFormScreen(String title, String webUrl, String currentlySelectedList, int mode, int screenIndex, FileSelector localFeed) {
		this.screenId = screenIndex;

		currentScreen = new WarningScreen(title, this, localFeed);

		((WarningScreen)currentScreen).showDialog(webUrl, currentlySelectedList);
		((WarningScreen)currentScreen).setMode(mode);

		MainCanvas.getInstance().setScreen(currentScreen);
	}

	private static ItemListScreen aboutScreen;
    
    public static Screen getAboutScreen() {
		try {
			// Built on the first call and reused after that. Any exception makes the method return
			// null.
			if (aboutScreen == null) {
				Image titleImage = UiTheme.mimageShozuTitle;

				aboutScreen = new ItemListScreen(strings.getString("abouttitle"));
	
				aboutScreen.addSpacer();
	
				aboutScreen.addHeader("PhotoPost Ltd");

				aboutScreen.addSpacer();
	
				UiItem icon = new ImageThumbnail(titleImage);

				icon.setFlags(3);

				aboutScreen.addItem(icon);

				aboutScreen.addSpacer();

				// Version
				String version = DeviceInfo.localizeFormat("abouttext", new String[] {getVersion()}, new int[]{});

				int stringWidth = DeviceInfo.getMediumPlainFont().stringWidth(version);

				// The first argument is half the width left over by the version text, for example
				// (176 - 120) / 2 = 28.
				aboutScreen.addItem(new ColoredItem((aboutScreen.getInnerWidth() - stringWidth) / 2, 5));

				WrappedLabel versionLabel = new WrappedLabel(version);
				aboutScreen.addItem(versionLabel);
	
				aboutScreen.addMenuCommand();

				aboutScreen.addBackCommand();
			}
	
			return aboutScreen;
		} catch (Exception ex) {}

		return null;
	}

    public void openHelpUrl(String hint, Screen nextScreen) {
		// Looks up the keys hint + ".url" and hint + ".wmlurl".
		openUrl(strings.getString(hint + ".url"), strings.getString(hint + ".wmlurl"), nextScreen);
	}


	public void openHelp(boolean skipUploadCheck, Screen nextScreen) {
		// A true flag selects the pre-activation help keys.
		if (skipUploadCheck) {
			openUrl(strings.getString("preacthelpurl"), strings.getString("wmlpreacthelpurl"), nextScreen);
		} else {
			openUrl(strings.getString("helpurl"), strings.getString("wmlhelpurl"), nextScreen);
		}
	}
	
	public void openUrl(String largeUrl, String smallUrl, Screen nextScreen) {
		try {
			// A failed request is reported as an error alert.
			platformRequest(largeUrl);
		} catch (ConnectionNotFoundException ex) {
			reportException(ex);
		}
	}

	public void showScreen(Screen nextScreen) {
		MainCanvas.getInstance().setScreen(nextScreen);
	}

	public static Image loadImage(String imageUrl) {
		Image loadedImage = null;

		// Screen class 0 tries an "lres/" subfolder and class 2 an "hres/" subfolder, inserted
		// before the file name, so "/resources/a.png" becomes "/resources/lres/a.png". A failure
		// leaves the labelled block and falls back to the original path.
		loadExistingImageFile: if (SessionManager.getScreenClass() == 0) {
			int slashIndex = imageUrl.lastIndexOf('/');
			
			try {
				loadedImage = Image.createImage(imageUrl.substring(0, slashIndex + 1) + "lres/" + imageUrl.substring(slashIndex + 1, imageUrl.length()));
			} catch (Exception ex) {
				break loadExistingImageFile;
			}
		} else if (SessionManager.getScreenClass() == 2) {
			int slashIndex = imageUrl.lastIndexOf('/');
			
			try {
				loadedImage = Image.createImage(imageUrl.substring(0, slashIndex + 1) + "hres/" + imageUrl.substring(slashIndex + 1, imageUrl.length()));
			} catch (Exception ex) {
				break loadExistingImageFile;
			}
		}
		
		try {
			if (loadedImage == null) { // by stream: the static icons load before the host knows the MIDlet
				loadedImage = Image.createImage(ShoZu.class.getResourceAsStream(imageUrl));
			}
		} catch (Exception ex) {
			
		}

		return loadedImage;
	}
	
	public static Image loadScaledImage(String imageUrl, int maxWidth, int maxHeight) {
		// Uses instance, so it must not run before construction.
		InputStream imageStream = instance.getClass().getResourceAsStream(imageUrl);
		
		return ImageUtils.decodeNativeImage(imageStream, maxWidth, maxHeight);
	}

	public void onResult(boolean response, Object tag) {
		// Tags are compared by reference. This matches only because the same interned string
		// literals are passed to setup, so a tag built at runtime with equal text would match
		// nothing.
		if (tag == "net") {
			if (response) {
				engine.resume();
				engine.start();
			} else {
				engine.suspend();
				engine.start();
			}
		} else if (tag == "ph1") {
			if (response) {
				showSecondPermissionsHelp();
			} else {
				if (!alertScreen.isWentBack()) {
					showGeneralPermissionsHelp();
				}
			}
		} else if (tag == "ph3") {
			if (response) {
				finishUpdate(true);
			} else {
				exitApp(true);
			}
		} else if (tag == "up") {
			// Update
			try {
				platformRequest(upgradeUrl);
			} catch (Exception ex) {
			}

			exitApp(true);
		} else if (tag == "csz") {
			if (response) {
				// Yes on either update dialog continues startup. No starts the engine, and for
				// "cu" suspends it first.
				continueStartup(true);
			} else {
				continueAfterUpdate(false, true);
			}
		} else if (tag == "cu") {
			if (response) {
				continueStartup(true);
			} else {
				continueAfterUpdate(true, true);
			}
		} else if (tag instanceof Screen) {
			// help, asked from a screen's menu
			openHelp(response, (Screen) tag);
		}
	}

	private void finishUpdate(boolean skipUploadCheck) {
		try {
			// Resets the permission marker so that the next start does not show the permissions
			// dialog again.
			engine.setScratchString(21, "no");
		} catch (Exception ex) {
			SessionManager.getLogger().logError(this, "ynCallback():updateScratchString()", ex);
		}

		// Before activation only the activation form is shown and the engine is started. Otherwise
		// record classes and library strings are prepared, and the open session is checked before
		// the first screen is chosen.
		if (needsActivation()) {
			progressScreen.setMessage("", 100);

			progressScreen = null;

			startEngine();
		} else {
			defineClasses();

			progressScreen.setMessage("", 100);

			strings.loadFromLibraries(engine);

			currentScreen = null;

			pendingAction = checkOpenSession();

			if (needsSetup()) {
				handleUpdateCheck();
			} else {
				continueStartup(skipUploadCheck);
			}

			// Set to null only after handleUpdateCheck, whose dialogs use the splash as their
			// target.
			progressScreen = null;
		}
	}

	private void continueAfterUpdate(boolean removeFile, boolean skipUploadCheck) {
        // True for the "cu" dialog, so the engine starts suspended.
        if (removeFile) {
			engine.suspend();
		}

		engine.start();

		ensureStore();

		if (pendingAction) {
			showMainScreen();
		} else {
			MainCanvas.getInstance().setScreen(new DestinationScreen(!skipUploadCheck));
		}
	}

	public void setScreenWithHandler(FileSelector screen, Object handler) {
		setCurrentScreen(screen);

		// The handler must be a ConnectionInfo, or the cast fails.
		screen.applyOptions((ConnectionInfo)handler);
	}

	private void showMainScreen() {
		openScreen(20, false);
	}

	private void continueStartup(boolean skipUploadCheck) {
		// With an open session it goes to the file selector. Otherwise a transfer limit leads to
		// the settings screen without refreshing the engine.
		ensureStore();

		if (pendingAction) {
			showMainScreen();

			ShoZu.this.refreshEngine();
		} else {
			if (FeedSettingsScreen.isTransferLimited()) {
				showSettings();
			} else {
				MainCanvas.getInstance().setScreen(new DestinationScreen(!skipUploadCheck));

				ShoZu.this.refreshEngine();
			}
		}
	}

	public void refreshEngine() {
		// Resumes and starts the engine, then queues event type 7 with no payload.
		engine.resume();
		engine.start();

		DataEvent event = new DataEvent(7, null);

		engine.enqueue(event);
	}

	/**
	 * Reminder feature.
	 * @param engine - the engine to use.
	 */
	public void scheduleReminder(SessionManager engine) {
		// A java.util.TimerTask cannot be scheduled twice, so any earlier task is cancelled and a
		// new one is made. The new task first runs at the next listed hour and then every hour.
		// Nothing is scheduled when no times are set.
		String timesetting = DownloadTimesScreen.getDownloadTimes(engine);

		if (null != timesetting && !"".equals(timesetting)) {
			if (alarmTask == null) {
				alarmTask = new HourlyCheckTask(this);
			} else {
				alarmTask.cancel();

				alarmTask = new HourlyCheckTask(this);
			}

			Date nextDueTime = parseAlarmTime(timesetting);

			if (null != nextDueTime) {
				SessionManager.getTimer().schedule(alarmTask, nextDueTime, 60 * 60 * 1000L);
			}
		}
	}

	/**
	 * @return whether the update warning should be shown
	 */
	private boolean needsSetup() {
		return UpdateWarningScreen.isWarningEnabled(engine);
	}

	public void setCurrentScreen(Screen screen) {
		this.currentScreen = screen;

		MainCanvas.getInstance().setScreen(screen);
	}

	public void ensureStore() {
		// Creates the catalogue screen on first use, so later calls keep the same instance.
		if (store == null) {
			store = new ProgramCatalogueScreen();
		}
	}

	public ProgramCatalogueScreen getStore() {
		return store;
	}

	private void defineClasses() {
		// Nothing is defined once the engine reports ready.
		if ((engine.isReady())) {
			return;
		}

		ShoZu.this.progressScreen.setMessage(strings.getString("activating"), 75);

		SessionManager.getLogger().log(0, "Start to define classes from SnapMIDlet");

		try {
			// Each record type is registered from a template instance. The first exception stops
			// the remaining definitions and the version step, and is only logged.
			engine.defineClass(new UserSettings(5025).toRecord());
			engine.defineClass(new ViewContainer(5025).toRecord());
			engine.defineClass(new BufferSizeRecord(5025).toRecord());
			engine.defineClass(new ListEntry(5025).toRecord());
			engine.defineClass(new CogProviderData(5025).toRecord());
			engine.defineClass(new ProfileItem(5025).toRecord());
			engine.defineClass(new ItemRecord(5025).toRecord());
			engine.defineClass(new Channel(5025).toRecord());
			engine.defineClass(new ChannelItem(5025).toRecord());
			engine.defineClass(new MediaItem(5025).toRecord());
			engine.defineClass(new Article(5025).toRecord());
			engine.defineClass(new SettingsList(5025).toRecord());
			engine.defineClass(new ScheduleRecord(5025).toRecord());
			engine.defineClass(new UsageRecord(5025).toRecord());
			engine.defineClass(new PropertyRecord(5025).toRecord());
			XmlElement destinations = readDestinations();
			ActivationProgressForm.ensureVersion(engine, destinations);
	
			// Slot 32 is written only after every definition and the version check have succeeded.
			engine.setScratchLong(32, 1L);
		} catch (Exception e) {
			SessionManager.getLogger().logError(this, "SnapMIDlet.defineClasses()", e);
		}
	}

	/**
	 * Reads the whole dests.xml resource into memory and parses it with this object as the filter,
	 * so accepts loads each matching element during the parse.
	 */
	public XmlElement readDestinations() throws Exception {
		FileAccessor transport = null;
		InputStream in = null;
		ByteArrayOutputStream out = null;

		try {
        	XmlDocument doc = new XmlDocument();

			doc.setValueTable(SyncThread.tagCodes);

        	transport = (FileAccessor) ConnectionFactory.openConnection("res:///dests.xml");
        	in = transport.openInputStream();

			out = new ByteArrayOutputStream();

			byte[] buffer = new byte[1024];

			int written;

			// read returns -1 at end of stream, so a read of 0 bytes just loops again.
			while ((written = in.read(buffer, 0, buffer.length)) > -1) {
				out.write(buffer, 0, written);
			}

			doc.parse(out.toByteArray(), this);

			// root
			return doc.getRoot();
        } finally {
			try {
				in.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Only "object" elements whose classid child is 1538 are loaded into the engine and reported
	 * as accepted. Load failures are logged but still return true.
	 */
	public boolean accepts(XmlElement op) {
		if ("object".equals(op.getName())) {
			long classId = op.findChild("classid").getValueAsLong();

			if (classId == 1538) {
				try {
					ActivationProgressForm.loadDestination(ShoZu.this.engine, op);
				} catch (Exception ex) {
					SessionManager.getLogger().logError(this, "processed()", ex);
				}

				return true;
			}
		}

		return false;
	}

	/**
	 * Static accessor that gives other classes the engine held by the given instance.
	 */
	static SessionManager getEngine(ShoZu point) {
		return point.engine;
	}
}
