/*
 * Singleton status page for the SessionManager: state text, waiting uploads, an optional error,
 * queued downloads, and downloaded megabytes against the limit. It listens for both events and
 * progress. onEvent, hide and the pause action all go through update, which caches the suspended
 * flag, the state, the counts and the byte totals, and redraws only when one of them changed.
 * updateView removes all detail items and adds them back in a fixed order from the cached fields.
 * confirmMenu shows either the pause or the resume entry to match the manager's suspended state.
 */
import java.util.Vector;

public class StatusScreen extends ItemListScreen
        implements MenuListener, ResultListener, EventListener2, ProgressListener {
    private final ShoZu appController;
    private final SessionManager downloadManager;

    private WrappedLabel statusLabel;
    private WrappedLabel statusValue;
    private WrappedLabel waitingLabel;
    private WrappedLabel waitingValue;
    private WrappedLabel errorLabel;
    private WrappedLabel errorValue;
    private ColoredItem errorSeparator;
    private WrappedLabel downloadWaitingLabel;
    private WrappedLabel downloadItemsLabel;
    private WrappedLabel downloadItemsValue;
    private ColoredItem itemsSeparator;
    private WrappedLabel downloadLimitLabel;
    private WrappedLabel downloadLimitValue;
    private WrappedLabel remainingValue;
    private ColoredItem remainingSeparator;
    /**
     * Every item below the waiting section, removed as a group at the start of each updateView.
     */
    private UiItem[] detailItems;

    private MenuCommand mainMenu;
    private MenuCommand pauseCommand;
    private MenuCommand resumeCommand;

    /**
     * Set to 1101 by startTransfer; onResult reconnects only when it holds 1101 and the request is
     * confirmed.
     */
    private int pendingAction;

    private boolean suspended;
    private int state;
    private Object errorMessage;
    private int transferCount;
    private int downloadItemCount;
    private long downloadedBytes;
    private long totalBytes;

    private static StatusScreen instance;
    /**
     * Long keys of progress entries that reported totalSize below completed; while any remain, the
     * header shows the state-5 text.
     */
    private Vector pendingItemIds = new Vector();

    /**
     * Created on first call; the constructor registers the listeners, so there is one registration
     * per process.
     */
    public static StatusScreen getInstance() {
        if (instance == null) {
            instance = new StatusScreen();
        }

        return instance;
    }

    private StatusScreen() {
        super(ShoZu.strings.getString("rsptitle"));

        setAnimated(false);

        appController = ShoZu.getInstance();
        downloadManager = SessionManager.getInstance();
        downloadManager.addListener(this);
        downloadManager.addProgressListener(this);

        buildMenus();
    }

    private void buildMenus() {
        statusLabel = new WrappedLabel(ShoZu.strings.getString("rspstatus"), 0);
        statusValue = new WrappedLabel("", 1);

        addSpacer();
        addItem(statusLabel, true);
        addItem(statusValue, true);
        addSpacer();

        waitingLabel = new WrappedLabel(ShoZu.strings.getString("rspwaiting"), 0);
        waitingValue = new WrappedLabel("", 1);

        addItem(waitingLabel, true);
        addItem(waitingValue, true);
        addSpacer();

        errorLabel = new WrappedLabel(ShoZu.strings.getString("error"), 0);
        errorValue = new WrappedLabel("", 1);
        errorSeparator = new ColoredItem(-1, DeviceInfo.getSmallPlainFont().getHeight());
        downloadWaitingLabel = new WrappedLabel(ShoZu.strings.getString("rspdownloadwaiting"), 0);
        downloadItemsLabel = new WrappedLabel(ShoZu.strings.getString("rspdownloaditems.label"), 1);
        downloadItemsValue = new WrappedLabel("", 1);
        itemsSeparator = new ColoredItem(-1, DeviceInfo.getSmallPlainFont().getHeight());
        downloadLimitLabel = new WrappedLabel(ShoZu.strings.getString("rspdownloadlimit"), 0);
        downloadLimitValue = new WrappedLabel("", 1);
        remainingValue = new WrappedLabel("", 1);
        remainingSeparator = new ColoredItem(-1, DeviceInfo.getSmallPlainFont().getHeight());
        detailItems = new UiItem[]{errorLabel, errorValue, errorSeparator,
                downloadWaitingLabel, downloadItemsLabel, downloadItemsValue, itemsSeparator,
                downloadLimitLabel, downloadLimitValue, remainingValue, remainingSeparator};

        mainMenu = new MenuCommand(this, "mainMenu", null);
        mainMenu.insertChild(new MenuCommand2(1, 1101, this));
        // Both entries use position 2 and neither is inserted here; confirmMenu inserts one of
        // them, and onMenuAction tells them apart by their text.
        pauseCommand = new MenuCommand(2, null, ShoZu.strings.getString("pause"), this);
        resumeCommand = new MenuCommand(2, null, ShoZu.strings.getString("resume"), this);
        mainMenu.insertChild(new MenuCommand(3, null, ShoZu.strings.getString("deactivate"), this));

        // The back entry exists only when ShoZu.startupFlag is false.
        if (!ShoZu.startupFlag) {
            mainMenu.insertChild(new MenuCommand(4, null, ShoZu.strings.getString("back"), this));
        }

        MenuCommand subMenu = new MenuCommand(mainMenu, "subMenu", null);
        subMenu.addChild(new MenuCommand2(1, 1103, null));
        subMenu.addChild(new MenuCommand2(2, 1104, null));
        subMenu.addChild(new MenuCommand2(3, 1105, this));
        subMenu.addChild(new MenuCommand2(4, 1106, null));
        mainMenu.insertChild(new MenuCommand(4, null, ShoZu.strings.getString("menu.goto"), subMenu));

        mainMenu.insertChild(new MenuCommand(7, null, ShoZu.strings.getString("exit"), this));

        setMenu(mainMenu);
        setCommandListener(this);
    }

    public void hide() {
        update(downloadManager.isSuspended(), downloadManager.getState(), downloadManager.getStateData());
    }

    /**
     * Marked synchronized so the cached fields and the redraw decision change together. A new
     * errorData value is stored but does not by itself cause a redraw.
     */
    public synchronized void update(boolean forcePause, int downloadState, Object errorData) {
        boolean refreshView = false;

        if (suspended != forcePause) {
            suspended = forcePause;
            refreshView = true;
        }

        if (state != downloadState) {
            state = downloadState;
            refreshView = true;
        }

        errorMessage = errorData;
        int uploads;

        if (transferCount != (uploads = downloadManager.countQueuedObjects(113L))) {
            transferCount = uploads;
            refreshView = true;
        }

        int downloads;

        // The download count is the queued type-1380 objects plus the objects of type 11.
        if (downloadItemCount != (downloads = downloadManager.countQueuedObjects(1380L) + downloadManager
                .countOfType(11))) {
            downloadItemCount = downloads;
            refreshView = true;
        }

        long usedBytes;

        if (downloadedBytes != (usedBytes = FeedSettingsScreen.getDownloadedSize(downloadManager))) {
            downloadedBytes = usedBytes;
            refreshView = true;
        }

        long limitBytes;

        if (totalBytes != (limitBytes = FeedSettingsScreen.getDownloadLimitInBytes(downloadManager))) {
            totalBytes = limitBytes;
            refreshView = true;
        }

        if (refreshView) {
            updateView();
        }
    }

    private void updateView() {
        for (int i = 0; i < detailItems.length; i++) {
            removeItem(detailItems[i]);
        }

        // A suspended manager shows "paused" whatever the state code is.
        statusValue.changeText(suspended ? ShoZu.strings.getString("paused") : getStateText(state), true);
        waitingValue.changeText(ShoZu.strings.getString("rspitems") + " " + transferCount, true);

        // State 12 is the code getStateText maps to "error"; the error text row is added only when
        // a message is present.
        if (state == 12) {
            addItem(errorLabel, true);

            if (errorMessage != null) {
                addItem(errorValue, true);
                errorValue.changeText(errorMessage.toString(), true);
            }

            addItem(errorSeparator, true);
        }

        addItem(downloadWaitingLabel, true);
        addItem(downloadItemsLabel, true);

        if (downloadItemCount > 0) {
            addItem(downloadItemsValue, true);
            downloadItemsValue.changeText(ShoZu.strings.getString("rspdownloaditems") + " " + downloadItemCount, true);
        }

        addItem(itemsSeparator, true);
        addItem(downloadLimitLabel, true);
        addItem(downloadLimitValue, true);
        // Integer division by 1048576 gives whole megabytes, so 5,500,000 bytes shows as 5.
        downloadLimitValue.changeText(ShoZu.strings.format("rspdownload.limit.sublabel", new String[0],
                new int[]{(int) (downloadedBytes / 1048576L)}), true);

        // Remaining is the difference of the two truncated megabyte values: a limit of 10,485,760
        // with 5,500,000 used gives 10 - 5 = 5. It is shown only while used is below the limit.
        if (downloadedBytes < totalBytes) {
            addItem(remainingValue, true);
            remainingValue.changeText(ShoZu.strings.format("rspdownload.remaining.sublabel", new String[0],
                    new int[]{(int) (totalBytes / 1048576L - downloadedBytes / 1048576L)}), true);
        }

        addItem(remainingSeparator, true);
        repaint();
    }

    /**
     * Codes other than 2, 5 and 12 fall back to the "activated" text, the same as code 1.
     */
    public static String getStateText(int stateCode) {
        String stateText;
        switch (stateCode) {
            case 1:
                stateText = ShoZu.strings.getString("activated");
                break;
            case 2:
                stateText = ShoZu.strings.getString("notactivated");
                break;
            case 5:
                stateText = ShoZu.strings.getString("replicating");
                break;
            case 12:
                stateText = ShoZu.strings.getString("error");
                break;
            default:
                stateText = ShoZu.strings.getString("activated");
                break;
        }
        return stateText;
    }

    /**
     * Removing the other entry before inserting keeps only one of the pause/resume pair in the
     * menu.
     */
    public void confirmMenu() {
        if (downloadManager.isSuspended()) {
            mainMenu.removeChild(pauseCommand);
            mainMenu.insertChild(resumeCommand);
        } else {
            mainMenu.removeChild(resumeCommand);
            mainMenu.insertChild(pauseCommand);
        }

        super.confirmMenu();
    }

    /**
     * Entries 1101 and 1105 are matched by position and the rest by localized text. Resume
     * reconnects but does not call update itself.
     */
    public void onMenuAction(MenuCommand subMenu) {
        if (subMenu.getPosition() == 1101) {
            startTransfer();
        } else if (subMenu.getText().equals(ShoZu.strings.getString("pause"))) {
            downloadManager.suspend();
            update(downloadManager.isSuspended(), downloadManager.getState(), downloadManager.getStateData());
        } else if (subMenu.getText().equals(ShoZu.strings.getString("resume"))) {
            downloadManager.resume();
            downloadManager.reconnect();
        } else if (subMenu.getText().equals(ShoZu.strings.getString("deactivate"))) {
            // Deactivate removes both listeners, so the singleton stays alive but stops receiving
            // events and progress.
            downloadManager.removeListener(this);
            downloadManager.removeProgressListener(this);
            appController.openScreen(3, false);
        } else if (subMenu.getPosition() == 1105) {
            appController.onResult(false, this);
        } else if (subMenu.getText().equals(ShoZu.strings.getString("exit"))) {
            appController.exitApp(false);
        }
    }

    /**
     * When the transfer limit applies, a ShareForm asks for confirmation and calls back into
     * onResult; otherwise onResult(true) is called at once and reconnects.
     */
    private void startTransfer() {
        pendingAction = 1101;
        if (FeedSettingsScreen.isTransferLimited()) {
            ShareForm form = new ShareForm();
            form.setTitle(ShoZu.strings.getString("error.transferlimit.title"));
            form.setup(this, this, ShoZu.strings.getString("error.transferlimit.subtitle"),
                    ShoZu.strings.getString("error.transferlimit.displaytext"), this, this, false);
            form.returnToHost();
        } else {
            onResult(true, this);
        }
    }

    public void onResult(boolean makeRequest, Object performAction) {
        if ((pendingAction == 1101) && makeRequest) {
            downloadManager.reconnect();
        }
    }

    public void onValueEvent(int message, Object downloadedPath) {
    }

    /**
     * The status code is passed to update as the new state. Only status 5 sets header text, and
     * exceptions from that call are ignored.
     */
    public void onEvent(int status, Object filePath, Object errorInfo) {
        if (status == 5) {
            try {
                MainCanvas.getInstance().setHeaderText(getStateText(status));
            } catch (Exception ignored) {
                // ignore failures
            }
        } else {
            MainCanvas.getInstance().setHeaderText(null);
        }

        update(downloadManager.isSuspended(), status, errorInfo);
    }

    /**
     * place is the entry key. A report with totalSize below completed marks the entry pending. Any
     * other report adds completed to the stored downloaded size, whether or not the entry was
     * pending, and removes the key. Any remaining pending key calls onEvent(5), which also sets
     * the state to 5.
     */
    public void onProgress(int message, long duration, long totalEntries, long place, long completed,
                           long totalSize) {
        Long entryId = new Long(place);

        if (totalSize < completed) {
            if (!pendingItemIds.contains(entryId)) {
                pendingItemIds.addElement(entryId);
            }
        } else {
            FeedSettingsScreen.addDownloadedSize(downloadManager, completed);
            pendingItemIds.removeElement(entryId);
        }

        if (pendingItemIds.size() > 0) {
            onEvent(5, null, null);
        } else {
            MainCanvas.getInstance().setHeaderText(null);
        }
    }

    /**
     * Totals uploads and downloads the same way update does: 2 uploads, 1 queued download and 0 of
     * type 11 give "transfersn" with 3.
     */
    public void updateSummary(MenuCommand summaryItem) {
        if (summaryItem != null) {
            int count = downloadManager.countQueuedObjects(113L) + downloadManager.countQueuedObjects(1380L)
                    + downloadManager.countOfType(11);

            if (count > 0) {
                summaryItem.setText(ShoZu.strings.format("transfersn", new String[0], new int[]{count}));
            } else {
                summaryItem.setText(ShoZu.strings.getString("transfers"));
            }
        }
    }
}
