import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * List screen for one catalogue channel. Saved programs are always listed, unsaved ones fill the
 * program limit, and downloads go through two confirmation steps chained by pendingDialogId.
 */
public class ProgramCatalogueScreen extends GridList implements MenuListener, IndexListener, ResultCallback, ResultListener, EventListener2, ProgressListener {
    private long downloadConfirmLimit;
    private ShoZu app;
    SessionManager core;
    private CogProviderData catalogueInfo;
    Channel listState;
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

    public ProgramCatalogueScreen() {
        super("", 4);
        viewCommand = new Command(ShoZu.strings.getString("view"), Command.OK, 1);
        downloadCommand = new Command(ShoZu.strings.getString("zucast.downloadfile.opt"), Command.OK, 1);
        backCommand6 = DeviceInfo.createBackCommand();
        pendingDialogId = 0;
        app = ShoZu.getInstance();
        core = SessionManager.getInstance();
        core.addListener(this);
        core.addProgressListener(this);
        if (SettingsList.sharedSettings == null) {
            // The shared index is created only once, by whichever screen gets here first, and runs
            // on its own thread.
            SettingsList.sharedSettings = new KeyedObjectIndex(1363L, 0);
            new Thread(SettingsList.sharedSettings).start();
        }
        this.removeExtraCommand();
        // Single or batch downloads whose size is at or above this value get a confirmation dialog
        // first; smaller ones skip it.
        downloadConfirmLimit = BufferSizeRecord.getBufferSize();
        mainMenu = new MenuCommand(this, ShoZu.strings.getString("mainm"), null);
    }

    public void openCatalogue(final String title, final CogProviderData catalogueInfo, final long n) {
        this.catalogueInfo = catalogueInfo;
        this.clearItems();
        this.clearMenu();
        this.setTitle(title, true);
        this.setHighlightColor(catalogueInfo.getColor());
        this.setStatus(ListScreen.PLEASE_WAIT_SAVE, true);
        // Loading happens in a timer task with no delay, so the title and please-wait status are
        // set before the list fills.
        this.scheduleRefresh(n);
    }

    private void scheduleRefresh(long n) {
        SessionManager.getTimer().schedule(new SyncTask(this, n), 0L);
    }

    void createCommands() {
        this.openItem = new MenuCommand(1, 601, null, ShoZu.strings.getString("open"), this);
        this.addCommentItem = new MenuCommand(2, 612, null, ShoZu.strings.getString("add-comment"), this);
        this.saveItem = new MenuCommand(3, 609, null, ShoZu.strings.getString("zucast.save.opt"), this);
        this.downloadAllItem = new MenuCommand(4, 607, null, ShoZu.strings.getString("zucast.downloadall.opt"), this);
        this.cancelDownloadItem = new MenuCommand(5, 608, null, ShoZu.strings.getString("zucast.canceldownload"), this);
        this.deleteItem = new MenuCommand(6, 610, null, ShoZu.strings.getString("delete"), this);
        (this.actionsMenu = new MenuCommand(this.mainMenu, "moreMenu", null)).insertChild(new MenuCommand2(1, 1101, this));
        this.markItem = new MenuCommand(2, 602, null, ShoZu.strings.getString("mark"), this);
        this.unmarkItem = new MenuCommand(2, 603, null, ShoZu.strings.getString("unmark"), this);
        this.markAllItem = new MenuCommand(3, 604, null, ShoZu.strings.getString("markall"), this);
        this.unmarkAllItem = new MenuCommand(3, 605, null, ShoZu.strings.getString("unmarkall"), this);
        (this.gotoMenu = new MenuCommand(this.mainMenu, "subMenu", null)).addChild(this.gotoDefaultItem = new MenuCommand2(1102, null));
        this.gotoMenu.addChild(new MenuCommand2(1103, null));
        this.gotoMenu.addChild(new MenuCommand2(1104, null));
        this.gotoMenu.addChild(new MenuCommand2(1105, null));
        this.gotoMenu.addChild(new MenuCommand2(1106, null));
    }

    void loadPrograms() {
        // A visible, enabled channel is hidden and stored again unless an event with code 3 for
        // its record is already pending.
        if (listState.isEnabled() && listState.isVisible() && !core.containsEvent(3, listState.getRecordId())) {
            listState.setVisible(false);
            core.updateObject(listState.toRecord(), true);
        }
        final CogObject[] records = core.getObjects(1381L);
        final SortedVector list = new SortedVector();
        final SortedVector list2 = new SortedVector();
        for (int i = 0; i < records.length; ++i) {
            final Article mediaItem = new Article(records[i]);
            // Only records of the current channel are listed. Pinned ones go to list, the rest to
            // list2, and both are sorted the same way.
            if (mediaItem.getChannelId() == listState.getChannelId()) {
                final MediaListItem listItem = new SyncScheduler(mediaItem);
                listItem.setTimestamp(mediaItem.getDuration());
                if (mediaItem.isPinned()) {
                    list.addElement(listItem);
                }
                else {
                    list2.addElement(listItem);
                }
            }
        }
        list.sort(1);
        list2.sort(1);
        this.clearStatus();
        this.setMessage(null);
        if (list2.itemCount() == 0 && list.itemCount() == 0) {
            this.setStatus(ShoZu.strings.getString("programcatalogue.noitem.title"), false);
            this.removeExtraCommand();
            return;
        }
        // saved programs are always shown; unsaved ones only fill the remaining program limit
        int n = this.getProgramLimit() - list.itemCount();
        // The middle 16 bits of the catalogue id select the library. For example, id 0x00051234
        // gives 5.
        final ScheduleRecord library = LibraryScheduler.getInstance().selectLibrary(4L, this.catalogueInfo.getId() >> 16 & 0xFFFFL, listState.getChannelId());
        // Row 0 is always a head row: an empty program row when no library matches, otherwise a
        // thumbnail with its own menu.
        if (library == null) {
            final SyncScheduler listItem2 = new SyncScheduler(null);
            listItem2.refresh();
            this.addItem(listItem2, true);
            this.pendingItem = null;
        }
        else {
            this.addItem(new ImageThumbnailItem(library), true);
            this.pendingItem = LibraryScheduler.getInstance().buildAdvertMenu(this, library);
        }
        final MediaListItem[] unsavedItems = list2.getItems();
        for (int j = 0; j < unsavedItems.length; ++j) {
            final SyncScheduler listItem3 = (SyncScheduler)unsavedItems[j];
            if (n > 0) {
                listItem3.refresh();
                this.addItem(listItem3, true);
                --n;
            }
            else {
                final Article stored = listItem3.getItem();
                // An unsaved item past the limit loses its queued code 11 events (the code
                // queueDownloadItem uses) and its record is enqueued with code 4.
                core.removeMatchingEvents(stored.getId(), 11);
                core.enqueue(new DataEvent(4, stored.toRecord()));
            }
        }
        final MediaListItem[] savedItems = list.getItems();
        for (int k = 0; k < savedItems.length; ++k) {
            ((SyncScheduler)savedItems[k]).refresh();
            this.addItem(savedItems[k], true);
        }
        this.setSelectionListener(this);
        this.setItemFlag(1, true, 200);
        // The first row gets the delayed highlight, and the menu and commands are set up for the
        // current selection.
        this.onIndexSelected(this.getSelectedIndex());
    }

    public void hide() {
        this.updateActionCommands();
    }

    private int getProgramLimit() {
        int limit = -1;
        try {
            limit = SessionManager.resources.getInt("programlimit");
        }
        catch (Exception ex) {
            SessionManager.getLogger().logError(this, "getProgramLimit()", ex);
        }
        // A missing resource and one that fails to read both give 10, as does a stored -1.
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
            // The menu is rebuilt from scratch each time it opens, so items left from an earlier
            // selection don't pile up.
            mainMenu.clearChildren();
            Article article = null;
            final SyncScheduler selected = this.getProgramItem(this.getSelectedIndex());
            if (selected != null) {
                article = selected.getItem();
            }
            StatusScreen.getInstance().updateSummary(gotoDefaultItem);
            final int[] selectedIndices = this.getSelectedIndices();
            boolean allSaved = true;
            // This stops at the first unsaved index. With no selection at all, allSaved stays true
            // and Save is not offered.
            for (int i = 0; allSaved && i < selectedIndices.length; allSaved = this.isItemSaved(selectedIndices[i]), ++i) {}
            final boolean marked = this.isSelected(this.getSelectedIndex());
            boolean anyMarked = false;
            boolean anyUnmarked = false;
            // This stops as soon as both a marked and an unmarked row have been seen.
            for (int j = 0; (!anyMarked || !anyUnmarked) && j < this.getItemCount(); ++j) {
                if (this.isSelected(j)) {
                    anyMarked = true;
                }
                else {
                    anyUnmarked = true;
                }
            }
            final boolean queued = this.isQueued(this.getSelectedIndex());
            boolean anyDownloadable = false;
            final boolean noneMarked = this.getMarkedCount() == 0;
            for (int l = 0; !anyDownloadable && l < this.getItemCount(); ++l) {
                final SyncScheduler element = this.getProgramItem(l);
                // This filter must match the one in confirmDownloadAll, or Download all would be
                // offered with nothing to queue.
                if (element != null && !element.isLinkItem() && (noneMarked || this.isSelected(l)) && !this.isBusy(l) && !this.isDownloading(l)) {
                    anyDownloadable = true;
                }
            }
            this.mainMenu.insertChild(this.openItem);
            if (article != null && article.hasRewards()) {
                this.mainMenu.insertChild(this.addCommentItem);
            }
            if (!allSaved) {
                this.mainMenu.insertChild(this.saveItem);
            }
            if (anyDownloadable) {
                this.mainMenu.insertChild(this.downloadAllItem);
            }
            else {
                this.mainMenu.removeChild(this.downloadAllItem);
            }
            if (queued) {
                this.mainMenu.insertChild(this.cancelDownloadItem);
            }
            else {
                this.mainMenu.removeChild(this.cancelDownloadItem);
            }
            this.mainMenu.insertChild(this.deleteItem);
            if (marked) {
                this.actionsMenu.removeChild(this.markItem);
                this.actionsMenu.insertChild(this.unmarkItem);
            }
            else {
                this.actionsMenu.insertChild(this.markItem);
                this.actionsMenu.removeChild(this.unmarkItem);
            }
            if (anyMarked) {
                this.actionsMenu.insertChild(this.unmarkAllItem);
            }
            else {
                this.actionsMenu.removeChild(this.unmarkAllItem);
            }
            if (anyUnmarked) {
                this.actionsMenu.insertChild(this.markAllItem);
            }
            else {
                this.actionsMenu.removeChild(this.markAllItem);
            }
            if (article != null) {
                MenuCommand menuItem = null;
                for (int n = 0; n < article.getActionCount(); ++n) {
                    final ListItem action = article.getItem(n);
                    if (action != null && action.getLabel() != null) {
                        if (action instanceof ChannelSubscribeItem) {
                            final ChannelSubscribeItem subscriptionItem = (ChannelSubscribeItem)action;
                            if (subscriptionItem.hasSubscribed()) {
                                // A subscribed subscription item ends the loop, so no later action
                                // of the article is added either.
                                break;
                            }
                            // Unsubscribed items get the catalogue id and this screen as listener
                            // before they are shown as menu entries.
                            subscriptionItem.setUserSite(catalogueInfo.getId());
                            subscriptionItem.setListener(this);
                        }
                        menuItem = new MenuCommand(null, action.getLabel(), this);
                        menuItem.setParent(action);
                        pendingMenu.addChild(menuItem);
                    }
                }
            }
            this.mainMenu.insertChild(new MenuCommand(6, null, ShoZu.strings.getString("menu.actions"), this.actionsMenu));
            this.mainMenu.insertChild(new MenuCommand(7, null, ShoZu.strings.getString("menu.goto"), this.gotoMenu));
            this.mainMenu.insertChild(new MenuCommand(8, 611, null, ShoZu.strings.getString("exit"), this));
        }
        super.confirmMenu();
    }

    @Override
    public void onMenuAction(final MenuCommand item) {
        // Menu entries built from article actions carry that action as parent and are handed to
        // it. Every other entry is routed by its position code.
        if (item.getParent() != null) {
            item.getParent().onDispatch(4L, this.catalogueInfo.getId() >> 16 & 0xFFFFL, this.listState.getChannelId());
        }
        else {
            switch (item.getPosition()) {
                case 601: {
                    this.showItemDetail((MediaListItem)this.getSelectedItem(), false);
                    break;
                }
                case 610: {
                    core.queueValueEvent(new ValueEvent(610));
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
                    core.queueValueEvent(new ValueEvent(607));
                    break;
                }
                case 608: {
                    core.queueValueEvent(new ValueEvent(608));
                    break;
                }
                case 609: {
                    this.saveSelected();
                    break;
                }
                case 611: {
                    app.exitApp(false);
                    break;
                }
                case 1101: {
                    this.showTransferLimit();
                    break;
                }
                case 612: {
                    // Code 53 brings the entered text back to onResult(String, int), which posts
                    // it as a comment.
                    final EditTextBox textInputScreen = new EditTextBox(ShoZu.strings.getString("postcomment"), "", this, 53);
                    textInputScreen.ready = true;
                    MainCanvas.getDisplay().setCurrent(textInputScreen);
                    break;
                }
                case 1105: {
                    app.openHelp(false, this);
                    break;
                }
            }
        }
    }

    @Override
    public void handleCommand(final Command command, boolean flag, final Screen source) {
        if (this.backCommand6.equals(command)) {
            this.returnToCallingScreen();
        }
        else if (this.viewCommand.equals(command)) {
            this.showItemDetail((MediaListItem)this.getSelectedItem(), false);
        }
        else if (this.downloadCommand.equals(command)) {
            SessionManager.getLogger().log(0, "Queue UI event FEED_LIST_DOWNLOAD");
            core.queueValueEvent(new ValueEvent(606));
        }
        else {
            super.handleCommand(command, flag, source);
        }
    }

    @Override
    public void onIndexSelected(final int n) {
        // On the head thumbnail row the library menu is used when there is one, and the download
        // and view commands are not updated.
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
        // Downloading is tested first, so a locked item always gets a view command labelled from
        // the item, even though isBusy is also true for it.
        if (this.isDownloading(selectedIndex)) {
            this.viewCommand = new Command(this.getActionLabel(selectedIndex), Command.OK, 1);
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

    /**
     * For n == 0, the branch taken depends on the dialog step in pendingDialogId. Each step's
     * method sets the next id before it either shows a dialog or calls this method directly.
     */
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
            // Cancelling any dialog returns to this list, except the transfer-limit form, which
            // handles its own return.
            if (pendingDialogId != 1101) {
                MainCanvas.getInstance().setScreen(this);
            }
        }
        else if (n == 53) {
            // An empty comment posts nothing and just returns to the list.
            if (!s.equals("")) {
                final UiItem selectedItem = this.getSelectedItem();
                if (selectedItem instanceof SyncScheduler) {
                    final SyncScheduler syncScheduler = (SyncScheduler)selectedItem;
                    // The comment record's names array holds the commented item's id as a decimal
                    // string.
                    final ItemRecord itemRecord = new ItemRecord(core.getNextObjectId(), 5025L);
                    itemRecord.setId(4L);
                    itemRecord.setTitle(s);
                    itemRecord.setNames(new String[] { Long.toString(syncScheduler.getItemId()) });
                    itemRecord.setCodes(new String[] { "" });
                    itemRecord.setAlts(new String[] { "" });
                    final DataEvent dataEvent = new DataEvent(3, itemRecord.toRecord());
                    core.enqueue(dataEvent);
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
    public void onTaskDone(final Object o, final int n) {
        if (n == 7007) {
            this.returnToCallingScreen();
        }
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onValueEvent(final int n, final Object o) {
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
        // A null listState means the screen has been left (see returnToCallingScreen), so store
        // events are ignored.
        if (listState == null) {
            return;
        }
        if (o2 instanceof CogObject) {
            final CogObject record = (CogObject)o2;
            if (record.getClassId() != 1381L) {
                return;
            }
            if (n == 6) {
                final Article article = new Article(record);
                if (article.getChannelId() == listState.getChannelId()) {
                    // When the list is still empty, it is loaded from storage before the new
                    // record's row is added.
                    if (this.getItemCount() == 0) {
                        this.loadPrograms();
                    }
                    final SyncScheduler mediaItem = new SyncScheduler(article);
                    mediaItem.setTimestamp(article.getDuration());
                    mediaItem.refresh();
                    this.addItem(mediaItem, true);
                }
            }
            else if (n == 7) {
                for (int i = 0; i < this.getItemCount(); ++i) {
                    final SyncScheduler program = this.getProgramItem(i);
                    if (program != null && program.getItemId() == record.getObjectId()) {
                        program.setItem(new Article(record));
                        this.repaint();
                        break;
                    }
                }
            }
            else if (n == 8) {
                for (int j = 0; j < this.getItemCount(); ++j) {
                    final SyncScheduler program = this.getProgramItem(j);
                    if (program != null && program.getItemId() == record.getObjectId()) {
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
        // Only progress of kind 2 with subtype 4 is handled. n4 is the total size and n5 the
        // position reached.
        if (n == 2 && 4L == n2) {
            for (int i = 0; i < this.getItemCount(); ++i) {
                final SyncScheduler program = this.getProgramItem(i);
                if (program != null && program.getItemId() == mediaListRecordId) {
                    program.setDownloaded(n5 == n4 ? 0L : n5); // a complete download shows as downloaded, no longer in progress
                    if (n5 == n4) { // the position reached the size
                        final Article article = program.getItem();
                        article.setLocked(1L);
                        article.getImageBlob().setSelected(false); // no longer waiting
                        article.setHasUnreadItems(true);
                        core.enqueue(new DataEvent(5, article.toRecord()));
                    }
                    this.updateActionCommands();
                    return;
                }
            }
            // When no row on screen holds the item, the completed download is still recorded by
            // updating the stored record.
            if (n5 == n4) { // the position reached the size
                final CogObject[] records = core.getObjects(1381L);
                for (int j = 0; j < records.length; ++j) {
                    if (records[j].getObjectId() == mediaListRecordId) {
                        final Article article = new Article(records[j]);
                        article.setLocked(1L);
                        article.setHasUnreadItems(true);
                        core.enqueue(new DataEvent(5, article.toRecord()));
                        break;
                    }
                }
            }
        }
    }

    public void showItemDetail(final MediaListItem item, final boolean b) {
        if (item instanceof ImageThumbnailItem) {
            ((ImageThumbnailItem)item).onDispatch(4L, this.catalogueInfo.getId() >> 16 & 0xFFFFL, this.listState.getChannelId());
        }
        else {
            final Article article = ((SyncScheduler)item).getItem();
            if (article != null && article.hasUnreadItems()) {
                article.resetFlags();
            }
            boolean b2 = false;
            // b2 is true only for locked items whose kind index is 1 or 3.
            if (article.isLocked()) {
                b2 = (article.getKindIndex() == 1 || article.getKindIndex() == 3);
            }
            MainCanvas.getInstance().setScreen(new MediaDisplayCanvas(this.catalogueInfo, article, 0, b, b2));
        }
    }

    /**
     * Builds one row per library of the article, with the library number as the sort key.
     */
    public static MediaListItem[] buildItems(final Article article) {
        final SettingsList[] settingsListArray = article.getLibraries();
        final SortedVector list = new SortedVector();
        for (int i = 0; i < settingsListArray.length; ++i) {
            final MediaListItem entry = new MediaListItem(settingsListArray[i].getTitle());
            entry.displayText = settingsListArray[i].getSubtitle();
            entry.timestamp = settingsListArray[i].getNumber();
            list.addElement(entry);
        }
        list.sort(1);
        return list.getItems();
    }

    private void saveSelected() {
        final int[] selectedIndices = this.getSelectedIndices();
        for (int i = 0; i < selectedIndices.length; ++i) {
            final SyncScheduler program = this.getProgramItem(selectedIndices[i]);
            if (program != null) {
                final Article article = program.getItem();
                if (article != null) {
                    // Pinning moves the item into the saved group the next time the list is built.
                    article.setPinned(true);
                    core.enqueue(new DataEvent(5, article.toRecord()));
                }
            }
        }
        this.deselectAll();
    }

    private void confirmDownload() {
        final SyncScheduler program = this.getProgramItem(this.getSelectedIndex());
        final long size = program.getMediaSize();
        // When the storage check fails for this size, an error is shown and no dialog step starts.
        if (FileCacheUtil.isStale(ConnectionFactory.useAltCache ? "rms://" : ConnectionFactory.getStorageDir(), size, 75)) {
            final String typeName = UiTheme.typeLabel(program.getItem().getKindIndex());
            ShoZu.getInstance().showErrorText(ShoZu.strings.format("mediadisplay.error", new String[] { typeName }, new int[0]) + ShoZu.strings.getString("storagelimit.error"));
        }
        else {
            SessionManager.getLogger().log(0, "Confirm download limit");
            // The id is set before either branch, so the direct onResult call below follows the
            // same path as confirming the alert.
            pendingDialogId = 24;
            if (program.getMediaSize() >= downloadConfirmLimit) {
                final String title = program.getTitle();
                final long totalSize = program.getMediaSize();
                // The last argument is 4 × size in MiB, rounded down. For example, 3,145,728 bytes
                // gives 12.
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
        final long weeklyLimit = FeedSettingsScreen.getDownloadLimitInBytes(SessionManager.getInstance());
        // Weekly step: the dialog appears only when the amount already downloaded plus this item
        // would exceed the limit.
        if (FeedSettingsScreen.getDownloadedSize(SessionManager.getInstance()) + program.getMediaSize() > weeklyLimit) {
            this.showAlert(ShoZu.strings.format("downloadlimit.error", new String[] { UiTheme.typeLabel(program.getItem().getKindIndex()) }, new int[0]));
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
        // The candidates and their total size are kept in fields, because the batch is queued only
        // after one or two dialog results.
        this.pendingDownloadSize = 0L;
        int count = 0;
        final boolean noneMarked = this.getMarkedCount() == 0;
        this.pendingDownloads = new Vector();
        for (int i = 0; i < this.getItemCount(); ++i) {
            final SyncScheduler program = this.getProgramItem(i);
            if (program != null && !program.isLinkItem() && (noneMarked || this.isSelected(i)) && !this.isBusy(i) && !this.isDownloading(i)) {
                this.pendingDownloads.addElement(program);
                this.pendingDownloadSize += program.getMediaSize();
                ++count;
            }
        }
        if (FileCacheUtil.isStale(ConnectionFactory.useAltCache ? "rms://" : ConnectionFactory.getStorageDir(), this.pendingDownloadSize, 75)) {
            // The batch error leaves the type name blank, because the batch may mix types.
            ShoZu.getInstance().showErrorText(ShoZu.strings.format("mediadisplay.error", new String[] { "" }, new int[0]) + ShoZu.strings.getString("storagelimit.error"));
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
        // When the limit is turned off, the weekly check is skipped and the batch is queued at
        // once.
        if (DownloadLimits.isLimitEnabled(SessionManager.getInstance())) {
            final long weeklyLimit = FeedSettingsScreen.getDownloadLimitInBytes(SessionManager.getInstance());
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
            // The batch list is cleared after queuing, so a repeated result queues nothing more.
            this.pendingDownloads = null;
        }
    }

    private void queueDownload(final int n) {
        this.queueDownloadItem(this.getProgramItem(n));
    }

    private void queueDownloadItem(final SyncScheduler syncScheduler) {
        if (syncScheduler != null) {
            final Article article = syncScheduler.getItem();
            if (article != null) {
                final FilePointer mediaFile = article.getImageBlob();
                if (mediaFile != null) {
                    SessionManager.getLogger().log(0, "Queue CRE event DOWNLOAD_FILE");
                    // The file is flagged as waiting before its record is enqueued with code 11,
                    // so the stored record carries the flag.
                    mediaFile.setSelected(true);
                    core.enqueue(new DataEvent(11, article.toRecord()));
                }
            }
        }
    }

    public void removeDownload() {
        final SyncScheduler program = this.getProgramItem(this.getSelectedIndex());
        final Article article = program.getItem();
        // The connection is dropped first, then queued code 11 events and the partial file are
        // removed. The row's progress is then reset.
        core.disconnect();
        core.removeMatchingEvents(program.getItemId(), 11);
        deleteFile(getPartPath(article));
        program.setDownloaded(0L);
        article.getImageBlob().setSelected(false);
        this.updateActionCommands();
    }

    public void deleteSelected() {
        final int[] markedIndices = this.getMarkedIndices();
        final int length = markedIndices.length;
        if (length > 0) {
            for (int i = 0; i < length; ++i) {
                this.deleteProgram(markedIndices[i]);
            }
            // Rows are removed from the last marked index back to the first, so in ascending order
            // the earlier indices still point at the same rows.
            for (int j = length; j > 0; --j) {
                this.removeItem(this.getItem(markedIndices[j - 1]));
            }
        }
        else {
            this.deleteProgram(this.getSelectedIndex());
            this.removeItem(this.getSelectedItem());
        }
        // The whole list is then rebuilt from storage, which also reapplies the program limit.
        this.clearItems();
        this.loadPrograms();
    }

    private void deleteProgram(final int n) {
        final SyncScheduler program = this.getProgramItem(n);
        if (program == null) {
            return;
        }
        final Article article = program.getItem();
        if (article == null) {
            return;
        }
        core.removeMatchingEvents(article.getId(), 11);
        deleteDownloadFiles(article);
        core.deleteObject(article.toRecord());
    }

    public static void deleteDownloadFiles(final Article article) {
        // The full file exists only once the item is locked. When the name's media type is 0, the
        // alternate file is removed too.
        if (article.isLocked()) {
            deleteFile(getStoragePath(article));
        }
        // Precondition: the article has an image blob, because its name is read without a check.
        if (0 == MediaListItem.mediaTypeOf(article.getImageBlob().getName())) {
            deleteFile(getAlternatePath(article));
        }
    }

    public static void deleteFile(final String s) {
        FileAccessor fileAccessor = null;
        try {
            fileAccessor = (FileAccessor)ConnectionFactory.openConnection(s);
            // A file that is absent is not an error. Failures are logged, not thrown.
            if (fileAccessor.exists()) {
                fileAccessor.delete();
                fileAccessor.close();
            }
        }
        catch (Exception ex) {
            SessionManager.getLogger().logError(ProgramCatalogueScreen.class, "deleteFile()", ex);
        }
        finally {
            // The accessor is closed here on every path, including after an exception.
            if (fileAccessor != null) {
                try {
                    fileAccessor.close();
                }
                catch (IOException ex2) {
                    SessionManager.getLogger().logError(ProgramCatalogueScreen.class, "deleteFile()", ex2);
                }
                fileAccessor = null;
            }
        }
    }

    private void markSelected() {
        final int selectedIndex = this.getSelectedIndex();
        if (selectedIndex != -1 && !this.isSelected(selectedIndex)) {
            this.toggleItem(selectedIndex);
            this.repaint();
        }
    }

    private void unmarkSelected() {
        final int selectedIndex = this.getSelectedIndex();
        if (selectedIndex != -1 && this.isSelected(selectedIndex)) {
            this.toggleItem(selectedIndex);
            this.repaint();
        }
    }

    /**
     * Only rows that change are toggled, and the list is repainted only if at least one changed.
     */
    @Override
    protected void selectAll() {
        boolean b = false;
        for (int i = 0; i < this.getItemCount(); ++i) {
            if (!this.isSelected(i)) {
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
        for (int i = 0; i < this.getItemCount(); ++i) {
            if (this.isSelected(i)) {
                this.toggleItem(i);
                b = true;
            }
        }
        if (b) {
            this.repaint();
        }
    }

    private int[] getSelectedIndices() {
        // When nothing is marked, this falls back to the focused row. It is empty when no row is
        // focused.
        int[] array = this.getMarkedIndices();
        if (array.length == 0 && this.getSelectedIndex() != -1) {
            array = new int[] { this.getSelectedIndex() };
        }
        return array;
    }

    /**
     * Queued means waiting and not yet locked. getProgramItem guarantees getItem() is non-null
     * here.
     */
    private boolean isQueued(final int n) {
        final SyncScheduler program = this.getProgramItem(n);
        return program != null && program.isWaiting() && !program.getItem().isLocked();
    }

    /**
     * Busy covers both waiting and locked items. Download all skips these rows, and the download
     * command is removed for them.
     */
    private boolean isBusy(final int n) {
        final SyncScheduler program = this.getProgramItem(n);
        return program != null && (program.isWaiting() || program.getItem().isLocked());
    }

    private boolean isDownloading(final int n) {
        final SyncScheduler program = this.getProgramItem(n);
        return program != null && program.getItem().isLocked();
    }

    private boolean isItemSaved(final int n) {
        final SyncScheduler program = this.getProgramItem(n);
        return program != null && program.isSaved();
    }

    private String getActionLabel(final int n) {
        final SyncScheduler program = this.getProgramItem(n);
        return (program == null) ? "" : program.getOpenLabel();
    }

    /**
     * Returns false for rows that are not program rows, including the head row. n2 is passed on as
     * the expand delay.
     */
    private boolean setItemFlag(final int n, final boolean b, final int n2) {
        final SyncScheduler program = this.getProgramItem(n);
        if (program == null) {
            return false;
        }
        return program.setExpanded(b, n2);
    }

    private SyncScheduler getProgramItem(final int n) {
        final UiItem element = this.getItem(n);
        return (element instanceof SyncScheduler && ((SyncScheduler)element).getItem() != null) ? ((SyncScheduler)element) : null; // the empty head row holds none
    }

    @Override
    public boolean moveToNeighbor(final int n) {
        // The highlight is moved from the old row to the new one. When the old row was expanded,
        // the new one expands at once instead of after 200.
        final boolean wasHighlighted = this.setItemFlag(this.selectedIndex, false, 0);
        super.moveToNeighbor(n);
        this.scrollBeforeIndex(this.pendingIndex);
        this.syncScrollBar();
        this.setItemFlag(this.pendingIndex, true, (wasHighlighted ? 0 : 200));
        return true;
    }

    @Override
    protected void scrollTo(final UiItem element) {
        this.scrollBeforeIndex(this.selectedIndex);
        this.setItemFlag(this.pendingIndex, true, 0);
    }

    @Override
    protected void syncScrollBar() {
        if (this.scrollBarVisible && this.scrollBar != null) {
            // Viewport offset scaled to the track. For example, y 300, track 200, thumb 50 and
            // content 900 give 300 × 150 / 900 = 50.
            this.scrollBar.setValue(this.viewport.y * (this.scrollBarArea.height - this.scrollBar.target.height) / this.contentBounds.height);
        }
    }

    public static String getStoragePath(final Article article) {
        if (article.getImageBlob() == null) {
            return null;
        }
        return article.getImageBlob().getPath() + article.getImageBlob().getName();
    }

    /**
     * The part file takes the blob name up to its first dot plus ".prt", so "a.b.mp4" becomes
     * "a.prt". The name must contain a dot.
     */
    public static String getPartPath(final Article article) {
        if (article.getImageBlob() == null) {
            return null;
        }
        final String fileName = article.getImageBlob().getName();
        final int index = fileName.indexOf(".");
        return article.getImageBlob().getPath() + fileName.substring(0, index) + ".prt";
    }

    public static String getAlternatePath(final Article article) {
        if (article.getThumbnailBlob() == null) {
            // Without a thumbnail blob, this falls back to the full storage path.
            return getStoragePath(article);
        }
        return article.getThumbnailBlob().getPath() + article.getThumbnailBlob().getName();
    }

    @Override
    protected void drawFooter(final Graphics graphics) {
        // The footer is drawn only for program rows, not for the head row.
        final SyncScheduler program = this.getProgramItem(this.getSelectedIndex());
        if (program == null || program.getItem() == null) {
            return;
        }
        super.drawFooter(graphics);
    }

    @Override
    protected synchronized void returnToCallingScreen() {
        // Clearing listState first makes later store events no-ops for this screen.
        listState = null;
        super.returnToCallingScreen();
    }

    @Override
    public void onResult(final boolean b, final Object o) {
        // Only the transfer-limit form is answered here: yes maps to result 0 and no to result 1.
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
            // With no transfer limit, this goes straight to the reconnect branch. That branch
            // never reads the text, so null is passed.
            this.onResult(null, 0);
        }
    }
}
