import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public class ProgramCatalogueScreen extends GridList implements MenuListener, IndexListener, ResultCallback, ResultListener, EventListener2, ProgressListener {
    private long downloadConfirmLimit;
    private ShoZu app;
    private SessionManager core;
    private CogProviderData catalogueInfo;
    private Channel listState;
    private MenuCommand mainMenu;
    private MenuCommand openItem;
    private MenuCommand addCommentItem;
    private MenuCommand saveItem;
    private MenuCommand downloadAllItem;
    private MenuCommand cancelDownloadItem;
    private MenuCommand deleteItem;
    private MenuCommand actionsMenu;
    private MenuCommand markItem;
    private MenuCommand unmarkItem;
    private MenuCommand markAllItem;
    private MenuCommand unmarkAllItem;
    private MenuCommand pendingItem;
    private MenuCommand gotoMenu;
    private MenuCommand gotoDefaultItem;
    private Command viewCommand;
    private Command downloadCommand;
    private Command backCommand6;
    private int pendingDialogId;
    public static boolean active;
    private Vector pendingDownloads;
    private long pendingDownloadSize;
    static Class loggerClass;

    public ProgramCatalogueScreen() {
        super("", 4);
        viewCommand = new Command(ShoZu.strings.getString("view"), 4, 1);
        downloadCommand = new Command(ShoZu.strings.getString("zucast.downloadfile.opt"), 4, 1);
        backCommand6 = DeviceInfo.createBackCommand();
        pendingDialogId = 0;
        app = ShoZu.getInstance();
        core = SessionManager.getInstance();
        core.addRecordListener((EventListener2)this);
        core.addTransferListener((ProgressListener)this);
        if (SettingsList.sharedSettings == null) {
            SettingsList.sharedSettings = new KeyedObjectIndex(1363L, 0);
            new Thread(SettingsList.sharedSettings).start();
        }
        this.initialize();
        downloadConfirmLimit = BufferSizeRecord.getBufferSize();
        mainMenu = new MenuCommand(this, ShoZu.strings.getString("mainm"), null);
    }

    public void openCatalogue(final String title, final CogProviderData catalogueInfo, final long n) {
        this.catalogueInfo = catalogueInfo;
        this.clearItems();
        this.resetScroll();
        this.setTitle(title, true);
        this.setHeader(catalogueInfo.getHeader());
        this.setStatus(ListScreen.PLEASE_WAIT_SAVE, true);
        this.scheduleRefresh(n);
    }

    private void scheduleRefresh(long n) {
        SessionManager.getTimer().schedule(new SyncTask(this, n), 0L);
    }

    private void createCommands() {
        this.openItem = new MenuCommand(1, 601, null, ShoZu.strings.getString("open"), this);
        this.addCommentItem = new MenuCommand(2, 612, null, ShoZu.strings.getString("add-comment"), this);
        this.saveItem = new MenuCommand(3, 609, null, ShoZu.strings.getString("zucast.save.opt"), this);
        this.downloadAllItem = new MenuCommand(4, 607, null, ShoZu.strings.getString("zucast.downloadall.opt"), this);
        this.cancelDownloadItem = new MenuCommand(5, 608, null, ShoZu.strings.getString("zucast.canceldownload"), this);
        this.deleteItem = new MenuCommand(6, 610, null, ShoZu.strings.getString("delete"), this);
        (this.actionsMenu = new MenuCommand(this.mainMenu, "moreMenu", null)).showItem(new MenuCommand2(1, 1101, this));
        this.markItem = new MenuCommand(2, 602, null, ShoZu.strings.getString("mark"), this);
        this.unmarkItem = new MenuCommand(2, 603, null, ShoZu.strings.getString("unmark"), this);
        this.markAllItem = new MenuCommand(3, 604, null, ShoZu.strings.getString("markall"), this);
        this.unmarkAllItem = new MenuCommand(3, 605, null, ShoZu.strings.getString("unmarkall"), this);
        (this.gotoMenu = new MenuCommand(this.mainMenu, "subMenu", null)).appendItem(this.gotoDefaultItem = new MenuCommand2(1102, null));
        this.gotoMenu.appendItem(new MenuCommand2(1103, null));
        this.gotoMenu.appendItem(new MenuCommand2(1104, null));
        this.gotoMenu.appendItem(new MenuCommand2(1105, null));
        this.gotoMenu.appendItem(new MenuCommand2(1106, null));
    }

    private void atRowEnd() {
        if (listState.isEnabled() && listState.isVisible() && !core.hasPendingTransfer(3, listState.getRecordId())) {
            listState.setVisible(false);
            core.updateRecord(listState.toRecord(), true);
        }
        final CogObject[] records = core.getRecords(1381L);
        final SortedVector list = new SortedVector();
        final SortedVector list2 = new SortedVector();
        for (int i = 0; i < records.length; ++i) {
            final Article mediaItem = new Article(records[i]);
            if (mediaItem.getCatalogueId() == listState.getId()) {
                final MediaListItem listItem = new SyncScheduler(mediaItem);
                listItem.setSortKey(mediaItem.getSortKey());
                if (mediaItem.isSaved()) {
                    list.addElement(listItem);
                }
                else {
                    list2.addElement(listItem);
                }
            }
        }
        list.sort(1);
        list2.sort(1);
        this.stopProgress();
        this.setMessage((String)null);
        if (list2.count() == 0 && list.count() == 0) {
            this.setStatus(ShoZu.strings.getString("programcatalogue.noitem.title"), false);
            this.finishLoading();
            return;
        }
        // saved programs are always shown; unsaved ones only fill the remaining program limit
        int n = this.atLast() - list.count();
        final ScheduleRecord library = LibraryScheduler.getInstance().selectLibrary(4L, this.catalogueInfo.getId() >> 16 & 0xFFFFL, listState.getId());
        if (library == null) {
            final SyncScheduler listItem2 = new SyncScheduler(null);
            listItem2.prepareDisplay();
            this.addItem(listItem2, true);
            this.pendingItem = null;
        }
        else {
            this.addItem(new ImageThumbnailItem(library), true);
            this.pendingItem = LibraryScheduler.getInstance().buildAdvertMenu(this, library);
        }
        final MediaListItem[] unsavedItems = list2.toArray();
        for (int j = 0; j < unsavedItems.length; ++j) {
            final SyncScheduler listItem3 = (SyncScheduler)unsavedItems[j];
            if (n > 0) {
                listItem3.prepareDisplay();
                this.addItem(listItem3, true);
                --n;
            }
            else {
                final Article stored = listItem3.getArticle();
                core.cancelTransfers(stored.getId());
                core.post(new DataEvent(4, stored.toRecord()));
            }
        }
        final MediaListItem[] savedItems = list.toArray();
        for (int k = 0; k < savedItems.length; ++k) {
            ((SyncScheduler)savedItems[k]).prepareDisplay();
            this.addItem((MediaListItem)savedItems[k], true);
        }
        this.setSelectionListener(this);
        this.setItemFlag(1, true, 200);
        this.onIndexSelected(this.getSelectedIndex());
    }

    public void hide() {
        this.updateActionCommands();
    }

    private int atLast() {
        int limit = -1;
        try {
            limit = SessionManager.resources.getInt("programlimit");
        }
        catch (Exception ex) {
            SessionManager.getLogger().error(this, "getProgramLimit()", ex);
        }
        if (limit == -1) {
            limit = 10;
        }
        return limit;
    }

    private void showAlert(final String s) {
        final WarningScreen warningScreen = new WarningScreen(ShoZu.strings.getString("title"), app, this);
        warningScreen.showDialog(s, "");
        warningScreen.setMode(0);
        MainCanvas.getInstance().setScreen(warningScreen);
    }

    @Override
    public void confirmMenu() {
        if (pendingMenu == mainMenu) {
            mainMenu.clearChildren();
            Article article = null;
            final SyncScheduler selected = this.getProgramItem(this.getSelectedIndex());
            if (selected != null) {
                article = selected.getArticle();
            }
            StatusScreen.getInstance().hideMenuItem(gotoDefaultItem);
            final int[] selectedIndices = this.getSelectedIndices();
            boolean b = true;
            for (int i = 0; b && i < selectedIndices.length; b = this.isItemSaved(selectedIndices[i]), ++i) {}
            final boolean marked = this.isMarked(this.getSelectedIndex());
            boolean b2 = false;
            boolean b5 = false;
            for (int j = 0; (!b2 || !b5) && j < this.size2(); ++j) {
                if (this.isMarked(j)) {
                    b2 = true;
                }
                else {
                    b5 = true;
                }
            }
            final boolean handleKey = this.handleKey(this.getSelectedIndex());
            boolean b3 = false;
            final boolean b4 = this.getMarkedCount() == 0;
            for (int l = 0; !b3 && l < this.size2(); ++l) {
                final SyncScheduler element = this.getProgramItem(l);
                if (element != null && element.isDownloadable() && (b4 || this.isMarked(l)) && !this.isBusy(l) && !this.isDownloading(l)) {
                    b3 = true;
                }
            }
            this.mainMenu.showItem(this.openItem);
            if (article != null && article.allowsComments()) {
                this.mainMenu.showItem(this.addCommentItem);
            }
            if (!b) {
                this.mainMenu.showItem(this.saveItem);
            }
            if (b3) {
                this.mainMenu.showItem(this.downloadAllItem);
            }
            else {
                this.mainMenu.hideItem(this.downloadAllItem);
            }
            if (handleKey) {
                this.mainMenu.showItem(this.cancelDownloadItem);
            }
            else {
                this.mainMenu.hideItem(this.cancelDownloadItem);
            }
            this.mainMenu.showItem(this.deleteItem);
            if (marked) {
                this.actionsMenu.hideItem(this.markItem);
                this.actionsMenu.showItem(this.unmarkItem);
            }
            else {
                this.actionsMenu.showItem(this.markItem);
                this.actionsMenu.hideItem(this.unmarkItem);
            }
            if (b2) {
                this.actionsMenu.showItem(this.unmarkAllItem);
            }
            else {
                this.actionsMenu.hideItem(this.unmarkAllItem);
            }
            if (b5) {
                this.actionsMenu.showItem(this.markAllItem);
            }
            else {
                this.actionsMenu.hideItem(this.markAllItem);
            }
            if (article != null) {
                MenuCommand menuItem = null;
                for (int n = 0; n < article.getActionCount(); ++n) {
                    final ListItem action = article.getAction(n);
                    if (action != null && action.getLabel() != null) {
                        if (action instanceof ChannelSubscribeItem) {
                            final ChannelSubscribeItem subscriptionItem = (ChannelSubscribeItem)action;
                            if (subscriptionItem.isSubscribed()) {
                                break;
                            }
                            subscriptionItem.setCatalogueId(catalogueInfo.getId());
                            subscriptionItem.setListener(this);
                        }
                        menuItem = new MenuCommand(null, action.getLabel(), this);
                        menuItem.setListItem(action);
                        pendingMenu.appendItem(menuItem);
                    }
                }
            }
            this.mainMenu.showItem(new MenuCommand(6, null, ShoZu.strings.getString("menu.actions"), this.actionsMenu));
            this.mainMenu.showItem(new MenuCommand(7, null, ShoZu.strings.getString("menu.goto"), this.gotoMenu));
            this.mainMenu.showItem(new MenuCommand(8, 611, null, ShoZu.strings.getString("exit"), this));
        }
        super.confirmMenu();
    }

    @Override
    public void onMenuAction(final MenuCommand item) {
        if (item.getListItem() != null) {
            item.getListItem().execute(4L, this.catalogueInfo.getId() >> 16 & 0xFFFFL, this.listState.getId());
        }
        else {
            switch (item.getCommandId()) {
                case 601: {
                    this.showItemDetail((MediaListItem)this.getSelectedItem(), false);
                    break;
                }
                case 610: {
                    core.post(new ValueEvent(610));
                    break;
                }
                case 602: {
                    this.markSelected();
                    break;
                }
                case 603: {
                    this.unmarkSelected();
                    break;
                }
                case 604: {
                    this.selectAll();
                    break;
                }
                case 605: {
                    this.deselectAll();
                    break;
                }
                case 607: {
                    core.post(new ValueEvent(607));
                    break;
                }
                case 608: {
                    core.post(new ValueEvent(608));
                    break;
                }
                case 609: {
                    this.atRowStart();
                    break;
                }
                case 611: {
                    app.quit(false);
                    break;
                }
                case 1101: {
                    this.showTransferLimit();
                    break;
                }
                case 612: {
                    final EditTextBox textInputScreen = new EditTextBox(ShoZu.strings.getString("postcomment"), "", this, 53);
                    textInputScreen.editable = true;
                    MainCanvas.getDisplay().setCurrent(textInputScreen);
                    break;
                }
                case 1105: {
                    app.goHome(false, this);
                    break;
                }
            }
        }
    }

    @Override
    public void onCommand(final Command command, boolean flag, final Screen source) {
        if (((Object)this.backCommand6).equals(command)) {
            this.returnToCallingScreen();
        }
        else if (((Object)this.viewCommand).equals(command)) {
            this.showItemDetail((MediaListItem)this.getSelectedItem(), false);
        }
        else if (((Object)this.downloadCommand).equals(command)) {
            SessionManager.getLogger().log(0, "Queue UI event FEED_LIST_DOWNLOAD");
            core.post(new ValueEvent(606));
        }
        else {
            super.onCommand(command, flag, source);
        }
    }

    @Override
    public void onIndexSelected(final int n) {
        if (this.getItem(n) instanceof ImageThumbnailItem) {
            if (this.pendingItem != null) {
                this.setMenu(this.pendingItem);
            }
            else {
                this.setMenu(this.mainMenu);
            }
            this.addCommand2(this.extraCommand);
        }
        else {
            this.setMenu(this.mainMenu);
            this.updateActionCommands();
        }
    }

    private void updateActionCommands() {
        final int selectedIndex = this.getSelectedIndex();
        if (this.isDownloading(selectedIndex)) {
            this.viewCommand = new Command(this.getActionLabel(selectedIndex), 4, 1);
            this.addCommand2(this.viewCommand);
        }
        else if (selectedIndex == -1 || this.isBusy(selectedIndex)) {
            this.removeCommand(this.downloadCommand);
            this.removeCommand(this.viewCommand);
        }
        else {
            this.addCommand2(this.downloadCommand);
        }
    }

    public void onResult(final String s, final int n) {
        if (n == 0) {
            if (pendingDialogId == 1101) {
                core.reconnect();
            }
            else if (pendingDialogId == 24) {
                SessionManager.getLogger().log(0, "Download limit confirmed");
                this.confirmWeeklyLimit();
            }
            else if (pendingDialogId == 25) {
                SessionManager.getLogger().log(0, "Weekly download limit confirmed");
                this.queueDownloadAfterLimit();
            }
            else if (pendingDialogId == 27) {
                this.confirmDownloadAllLimit();
            }
            else if (pendingDialogId == 28) {
                this.queueAllPending();
                this.deselectAll();
            }
            else if (pendingDialogId == 610) {
                this.deleteProgram(this.getSelectedIndex());
            }
        }
        else if (n == 1) {
            if (pendingDialogId != 1101) {
                MainCanvas.getInstance().setScreen(this);
            }
        }
        else if (n == 53) {
            if (!s.equals("")) {
                final UiItem selectedItem = this.getSelectedItem();
                if (selectedItem instanceof SyncScheduler) {
                    final SyncScheduler syncScheduler = (SyncScheduler)selectedItem;
                    final ItemRecord itemRecord = new ItemRecord(core.getNextObjectId(), 5025L);
                    itemRecord.setType(4L);
                    itemRecord.setText(s);
                    itemRecord.setParentIds(new String[] { Long.toString(syncScheduler.getRecordId()) });
                    itemRecord.setExtraNames(new String[] { "" });
                    itemRecord.setExtraValues(new String[] { "" });
                    final DataEvent dataEvent = new DataEvent(3, itemRecord.toRecord());
                    core.post(dataEvent);
                    ShoZu.showConfirmScreen(ShoZu.strings.getString("upload.sending"), ShoZu.strings.format("comment.confirmed", new String[] { catalogueInfo.getName() }, new int[0]), this, DeviceInfo.createBackCommand());
                }
                else {
                    MainCanvas.getInstance().setScreen(this);
                }
            }
            else {
                MainCanvas.getInstance().setScreen(this);
            }
        }
    }

    @Override
    public void onScreenResult(final Object o, final int n) {
        if (n == 7007) {
            this.returnToCallingScreen();
        }
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onEvent2(final int n, final Object o) {
        switch (n) {
            case 610: {
                this.deleteSelected();
                break;
            }
            case 606: {
                SessionManager.getLogger().log(0, "Process UI event FEED_LIST_DOWNLOAD");
                this.confirmDownload();
                break;
            }
            case 607: {
                this.confirmDownloadAll();
                break;
            }
            case 608: {
                this.removeDownload();
                break;
            }
        }
    }

    @Override
    public void onEvent(final int n, final Object o, final Object o2) {
        if (listState == null) {
            return;
        }
        if (o2 instanceof CogObject) {
            final CogObject record = (CogObject)o2;
            if (record.getType() != 1381L) {
                return;
            }
            if (n == 6) {
                final Article article = new Article(record);
                if (article.getCatalogueId() == listState.getId()) {
                    if (this.size2() == 0) {
                        this.atRowEnd();
                    }
                    final SyncScheduler mediaItem = new SyncScheduler(article);
                    mediaItem.setSortKey(article.getSortKey());
                    mediaItem.prepareDisplay();
                    this.addItem(mediaItem, true);
                }
            }
            else if (n == 7) {
                for (int i = 0; i < this.size2(); ++i) {
                    final SyncScheduler program = this.getProgramItem(i);
                    if (program != null && program.getRecordId() == record.getId()) {
                        program.setArticle(new Article(record));
                        this.repaint();
                        break;
                    }
                }
            }
            else if (n == 8) {
                for (int j = 0; j < this.size2(); ++j) {
                    final SyncScheduler program = this.getProgramItem(j);
                    if (program != null && program.getRecordId() == record.getId()) {
                        this.removeItemAt(j);
                        this.repaint();
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onProgress(final int n, final long mediaListRecordId, final long n2, final long n3, final long n4, final long n5) {
        if (n == 2 && 4L == n2) {
            for (int i = 0; i < this.size2(); ++i) {
                final SyncScheduler program = this.getProgramItem(i);
                if (program != null && program.getRecordId() == mediaListRecordId) {
                    program.setProgress(n5);
                    if (n5 == n3) {
                        final Article article = program.getArticle();
                        article.setState(1L);
                        article.setComplete(true);
                        core.post(new DataEvent(5, article.toRecord()));
                    }
                    this.updateActionCommands();
                    return;
                }
            }
            if (n5 == n3) {
                final CogObject[] records = core.getRecords(1381L);
                for (int j = 0; j < records.length; ++j) {
                    if (records[j].getId() == mediaListRecordId) {
                        final Article article = new Article(records[j]);
                        article.setState(1L);
                        article.setComplete(true);
                        core.post(new DataEvent(5, article.toRecord()));
                        break;
                    }
                }
            }
        }
    }

    public void showItemDetail(final MediaListItem item, final boolean b) {
        if (item instanceof ImageThumbnailItem) {
            ((ImageThumbnailItem)item).open(4L, this.catalogueInfo.getId() >> 16 & 0xFFFFL, this.listState.getId());
        }
        else {
            final Article article = ((SyncScheduler)item).getArticle();
            if (article != null && article.isUnread()) {
                article.markRead();
            }
            boolean b2 = false;
            if (article.hasLocalFile()) {
                b2 = (article.getMediaType() == 1 || article.getMediaType() == 3);
            }
            MainCanvas.getInstance().setScreen(new MediaDisplayCanvas(this.catalogueInfo, article, 0, b, b2));
        }
    }

    public static MediaListItem[] buildItems(final Article article) {
        final SettingsList[] settingsListArray = article.getSettings();
        final SortedVector list = new SortedVector();
        for (int i = 0; i < settingsListArray.length; ++i) {
            final MediaListItem entry = new MediaListItem(settingsListArray[i].getKey());
            entry.displayText = settingsListArray[i].getValue();
            entry.timestamp = settingsListArray[i].getTimestamp();
            list.addElement(entry);
        }
        list.sort(1);
        return list.toArray();
    }

    private void atRowStart() {
        final int[] selectedIndices = this.getSelectedIndices();
        for (int i = 0; i < selectedIndices.length; ++i) {
            final SyncScheduler program = this.getProgramItem(selectedIndices[i]);
            if (program != null) {
                final Article article = program.getArticle();
                if (article != null) {
                    article.setSaved(true);
                    core.post(new DataEvent(5, article.toRecord()));
                }
            }
        }
        this.deselectAll();
    }

    private void confirmDownload() {
        final SyncScheduler program = this.getProgramItem(this.getSelectedIndex());
        final long size = program.getSize();
        if (FileCacheUtil.isNearlyFull(ConnectionFactory.useAltCache ? "rms://" : ConnectionFactory.getStorageDir(), size, 75)) {
            final String typeName = UiTheme.nameOf(program.getArticle().getMediaType());
            ShoZu.getInstance().showError(ShoZu.strings.format("mediadisplay.error", new String[] { typeName }, new int[0]) + ShoZu.strings.getString("storagelimit.error"));
        }
        else {
            SessionManager.getLogger().log(0, "Confirm download limit");
            pendingDialogId = 24;
            if (program.getSize() >= downloadConfirmLimit) {
                final String title = program.getTitle();
                final long totalSize = program.getSize();
                this.showAlert(ShoZu.strings.format("download.bodytext", new String[] { title, ImageUtils.formatSize(totalSize), Long.toString(4L * totalSize / 1048576L) }, new int[0]));
            }
            else {
                this.onResult("", 0);
            }
        }
    }

    private void confirmWeeklyLimit() {
        final SyncScheduler program = this.getProgramItem(this.getSelectedIndex());
        SessionManager.getLogger().log(0, "Confirm weekly download limit");
        pendingDialogId = 25;
        final long weeklyLimit = FeedSettingsScreen.getDownloadLimitInBytes2(SessionManager.getInstance());
        if (FeedSettingsScreen.getDownloadedSize(SessionManager.getInstance()) + program.getSize() > weeklyLimit) {
            this.showAlert(ShoZu.strings.format("downloadlimit.error", new String[] { UiTheme.nameOf(program.getArticle().getMediaType()) }, new int[0]));
        }
        else {
            this.onResult("", 0);
        }
    }

    private void queueDownloadAfterLimit() {
        this.queueDownload(this.getSelectedIndex());
        this.updateActionCommands();
    }

    private void confirmDownloadAll() {
        this.pendingDownloadSize = 0L;
        int count = 0;
        final boolean b2 = this.getMarkedCount() == 0;
        this.pendingDownloads = new Vector();
        for (int i = 0; i < this.size2(); ++i) {
            final SyncScheduler program = this.getProgramItem(i);
            if (program != null && program.isDownloadable() && (b2 || this.isMarked(i)) && !this.isBusy(i) && !this.isDownloading(i)) {
                this.pendingDownloads.addElement(program);
                this.pendingDownloadSize += program.getSize();
                ++count;
            }
        }
        if (FileCacheUtil.isNearlyFull(ConnectionFactory.useAltCache ? "rms://" : ConnectionFactory.getStorageDir(), this.pendingDownloadSize, 75)) {
            ShoZu.getInstance().showError(ShoZu.strings.format("mediadisplay.error", new String[] { "" }, new int[0]) + ShoZu.strings.getString("storagelimit.error"));
        }
        else {
            pendingDialogId = 27;
            if (this.pendingDownloadSize >= downloadConfirmLimit) {
                this.showAlert(ShoZu.strings.format("downloadall.bodytext", new String[] { ImageUtils.formatSize(this.pendingDownloadSize) }, new int[] { count }));
            }
            else {
                this.onResult("", 0);
            }
        }
    }

    private void confirmDownloadAllLimit() {
        pendingDialogId = 28;
        if (DownloadLimits.isLimitEnabled(SessionManager.getInstance())) {
            final long weeklyLimit = FeedSettingsScreen.getDownloadLimitInBytes2(SessionManager.getInstance());
            if (FeedSettingsScreen.getDownloadedSize(SessionManager.getInstance()) + this.pendingDownloadSize > weeklyLimit) {
                this.showAlert(ShoZu.strings.getString("downloadalllimit.error"));
            }
            else {
                this.onResult("", 0);
            }
        }
        else {
            this.onResult("", 0);
        }
    }

    private void queueAllPending() {
        if (this.pendingDownloads != null) {
            for (int i = 0; i < this.pendingDownloads.size(); ++i) {
                this.queueDownloadItem((SyncScheduler)this.pendingDownloads.elementAt(i));
            }
            this.pendingDownloads = null;
        }
    }

    private void queueDownload(final int n) {
        this.queueDownloadItem(this.getProgramItem(n));
    }

    private void queueDownloadItem(final SyncScheduler syncScheduler) {
        if (syncScheduler != null) {
            final Article article = syncScheduler.getArticle();
            if (article != null) {
                final FilePointer mediaFile = article.getMediaFile();
                if (mediaFile != null) {
                    SessionManager.getLogger().log(0, "Queue CRE event DOWNLOAD_FILE");
                    mediaFile.setQueued(true);
                    core.post(new DataEvent(11, article.toRecord()));
                }
            }
        }
    }

    public void removeDownload() {
        final SyncScheduler program = this.getProgramItem(this.getSelectedIndex());
        final Article article = program.getArticle();
        core.stopTransfers();
        core.cancelTransfer(program.getRecordId(), 11);
        deleteFile3(getPartPath(article));
        program.setProgress(0L);
        article.getMediaFile().setQueued(false);
        this.updateActionCommands();
    }

    public void deleteSelected() {
        final int[] markedIndices = this.selectFirstIfNone();
        final int length = markedIndices.length;
        if (length > 0) {
            for (int i = 0; i < length; ++i) {
                this.deleteProgram(markedIndices[i]);
            }
            for (int j = length; j > 0; --j) {
                this.removeItem(this.getItem(markedIndices[j - 1]));
            }
        }
        else {
            this.deleteProgram(this.getSelectedIndex());
            this.removeItem(this.getSelectedItem());
        }
        this.clearItems();
        this.atRowEnd();
    }

    private void deleteProgram(final int n) {
        final SyncScheduler program = this.getProgramItem(n);
        if (program == null) {
            return;
        }
        final Article article = program.getArticle();
        if (article == null) {
            return;
        }
        core.cancelTransfers(article.getId());
        deleteDownloadFiles(article);
        core.removeRecord(article.toRecord());
    }

    public static void deleteDownloadFiles(final Article article) {
        if (article.hasLocalFile()) {
            deleteFile3(getStoragePath(article));
        }
        if (0 == MediaListItem.mediaTypeOf(article.getMediaFile().getFileName())) {
            deleteFile3(getAlternatePath(article));
        }
    }

    public static void deleteFile3(final String s) {
        FileAccessor fileAccessor = null;
        try {
            fileAccessor = (FileAccessor)ConnectionFactory.openConnection(s);
            if (fileAccessor.exists()) {
                fileAccessor.delete();
                ((Connection)fileAccessor).close();
            }
        }
        catch (Exception ex) {
            SessionManager.getLogger().error((ProgramCatalogueScreen.loggerClass == null) ? (ProgramCatalogueScreen.loggerClass = classForName("ProgramCatalogueScreen")) : ProgramCatalogueScreen.loggerClass, "deleteFile()", ex);
        }
        finally {
            if (fileAccessor != null) {
                try {
                    ((Connection)fileAccessor).close();
                }
                catch (IOException ex2) {
                    SessionManager.getLogger().error((ProgramCatalogueScreen.loggerClass == null) ? (ProgramCatalogueScreen.loggerClass = classForName("ProgramCatalogueScreen")) : ProgramCatalogueScreen.loggerClass, "deleteFile()", ex2);
                }
                fileAccessor = null;
            }
        }
    }

    private void markSelected() {
        final int selectedIndex = this.getSelectedIndex();
        if (selectedIndex != -1 && !this.isMarked(selectedIndex)) {
            this.toggleItem(selectedIndex);
            this.repaint();
        }
    }

    private void unmarkSelected() {
        final int selectedIndex = this.getSelectedIndex();
        if (selectedIndex != -1 && this.isMarked(selectedIndex)) {
            this.toggleItem(selectedIndex);
            this.repaint();
        }
    }

    @Override
    protected void selectAll() {
        boolean b = false;
        for (int i = 0; i < this.size2(); ++i) {
            if (!this.isMarked(i)) {
                this.toggleItem(i);
                b = true;
            }
        }
        if (b) {
            this.repaint();
        }
    }

    @Override
    protected void deselectAll() {
        boolean b = false;
        for (int i = 0; i < this.size2(); ++i) {
            if (this.isMarked(i)) {
                this.toggleItem(i);
                b = true;
            }
        }
        if (b) {
            this.repaint();
        }
    }

    private int[] getSelectedIndices() {
        int[] array = this.selectFirstIfNone();
        if (array.length == 0 && this.getSelectedIndex() != -1) {
            array = new int[] { this.getSelectedIndex() };
        }
        return array;
    }

    private boolean handleKey(final int n) {
        final SyncScheduler program = this.getProgramItem(n);
        return program != null && program.isQueued() && !program.isComplete();
    }

    private boolean isBusy(final int n) {
        final SyncScheduler program = this.getProgramItem(n);
        return program != null && (program.isQueued() || program.isComplete());
    }

    private boolean isDownloading(final int n) {
        final SyncScheduler program = this.getProgramItem(n);
        return program != null && program.isStored();
    }

    private boolean isItemSaved(final int n) {
        final SyncScheduler program = this.getProgramItem(n);
        return program != null && program.isSaved();
    }

    private String getActionLabel(final int n) {
        final SyncScheduler program = this.getProgramItem(n);
        return (program == null) ? "" : program.getViewLabel();
    }

    private boolean setItemFlag(final int n, final boolean b, final int n2) {
        final SyncScheduler program = this.getProgramItem(n);
        if (program == null) {
            return false;
        }
        return program.setHighlight(b, n2);
    }

    private SyncScheduler getProgramItem(final int n) {
        final UiItem element = this.getItem(n);
        return (element instanceof SyncScheduler) ? ((SyncScheduler)element) : null;
    }

    @Override
    public boolean moveToNeighbor(final int n) {
        final boolean wasHighlighted = this.setItemFlag(this.selectedIndex, false, 0);
        super.moveToNeighbor(n);
        this.ensureVisible(this.pendingIndex);
        this.updateScrollBar();
        this.setItemFlag(this.pendingIndex, true, (wasHighlighted ? 0 : 200));
        return true;
    }

    @Override
    protected void scrollTo(final UiItem element) {
        this.ensureVisible(this.selectedIndex);
        this.setItemFlag(this.pendingIndex, true, 0);
    }

    @Override
    protected void updateScrollBar() {
        if (this.scrollBarVisible && this.scrollBar != null) {
            this.scrollBar.setPosition(this.bounds.y * (this.viewport.height - this.scrollBar.frame.height) / this.contentBounds.height);
        }
    }

    public static String getStoragePath(final Article article) {
        if (article.getMediaFile() == null) {
            return null;
        }
        return article.getMediaFile().getDirectory() + article.getMediaFile().getFileName();
    }

    public static String getPartPath(final Article article) {
        if (article.getMediaFile() == null) {
            return null;
        }
        final String fileName = article.getMediaFile().getFileName();
        final int index = fileName.indexOf(".");
        return article.getMediaFile().getDirectory() + fileName.substring(0, index) + ".prt";
    }

    public static String getAlternatePath(final Article article) {
        if (article.getAlternateFile() == null) {
            return getStoragePath(article);
        }
        return article.getAlternateFile().getDirectory() + article.getAlternateFile().getFileName();
    }

    @Override
    protected void drawFooter(final Graphics graphics) {
        final SyncScheduler program = this.getProgramItem(this.getSelectedIndex() - 1);
        if (program == null || program.getArticle() == null) {
            return;
        }
        super.drawFooter(graphics);
    }

    @Override
    protected synchronized void returnToCallingScreen() {
        listState = null;
        super.returnToCallingScreen();
    }

    @Override
    public void onConfirmResult(final boolean b, final Object o) {
        if (pendingDialogId == 1101) {
            this.onResult("", (b ? 0 : 1));
        }
    }

    private void showTransferLimit() {
        pendingDialogId = 1101;
        if (FeedSettingsScreen.isTransferLimited()) {
            final ShareForm shareForm = new ShareForm();
            shareForm.setTitle(ShoZu.strings.getString("error.transferlimit.title"));
            shareForm.setup(this, this, ShoZu.strings.getString("error.transferlimit.subtitle"), ShoZu.strings.getString("error.transferlimit.displaytext"), this, this, false);
            shareForm.returnToHost();
        }
        else {
            this.onResult(null, 0);
        }
    }

    static Channel setListState(final ProgramCatalogueScreen screen, final Channel listState) {
        return screen.listState = listState;
    }

    static SessionManager getCore(final ProgramCatalogueScreen screen) {
        return screen.core;
    }

    static Channel getListState(final ProgramCatalogueScreen screen) {
        return screen.listState;
    }

    static void loadMenus(final ProgramCatalogueScreen screen) {
        screen.createCommands();
    }

    static void reloadPrograms(final ProgramCatalogueScreen screen) {
        screen.atRowEnd();
    }

    static Class classForName(final String s) {
        try {
            return Class.forName(s);
        }
        catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
