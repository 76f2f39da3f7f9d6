/*
 * Lists e-mail destinations in a grid, together with the menus and events that act on them. The
 * list can start with a scheduled advert item, followed by a send-to-any entry, the
 * provider-type-100 destinations in sorted order, and an add-more entry when a share item exists.
 * Loading is asynchronous: init registers this screen as a listener, shows a wait status and
 * queues value event 1201, and onValueEvent then runs loadList. confirmMenu rebuilds the main menu
 * for the current selection before it opens. Destinations already sent to are stored as
 * comma-separated ids in scratch setting 25, which drives each entry's ready or sent subtitle.
 * pendingAction records whether the next confirmation result refers to a send or to a delete.
 */
import javax.microedition.lcdui.Command;

public class SendToEmailScreen extends GridList implements EventListener2, MenuListener, ResultCallback,
        ResultListener, IndexListener, CommandHandler2 {

    private ShoZu app;
    private SessionManager core = null;
    private MenuCommand mainMenu;
    private MenuCommand destinationMenu;
    private MenuCommand costInfoItem;
    private MenuCommand aboutItem;
    private MenuCommand oneClickPhotosItem;
    private MenuCommand oneClickVideosItem;
    private MenuCommand actionsMenu;
    private MenuCommand actionsMenuItem;
    private MenuCommand removeItem;
    private MenuCommand editDetailItem;
    private MenuCommand sendActionItem;
    private MenuCommand gotoItem;
    /**
     * Created on the first load and sized to the item count then; later reloads keep the same
     * array.
     */
    private boolean[] selected = null;
    private MediaListItem sendToAnyItem;
    private MediaListItem addMoreItem;
    /**
     * Holds 1101 while a send is pending and 1202 while a delete is pending. onResult(String, int)
     * resets it to 0.
     */
    private int pendingAction;
    private MenuCommand sendItem;

    /**
     * Menus are built once here. init may run again later from onTaskDone, and then it only
     * reloads the list.
     */
    public SendToEmailScreen() {
        super(DeviceInfo.localize("sendtoemail.title"));
        this.app = ShoZu.getInstance();
        this.core = SessionManager.getInstance();
        setBackground(ShoZu.emailDestinationsIcon);
        setCommandListener(this);
        buildMenus();
        init();
    }

    public void init() {
        core.addListener(this);
        setSelectionListener(this);
        // The list stays paused behind a wait status until event 1201 reaches onValueEvent and
        // loadList fills it.
        setPaused(true);
        setStatus(ListScreen.PLEASE_WAIT_SAVE, true);
        core.queueValueEvent(new ValueEvent(1201));
    }

    private void loadList() {
        loadItems();
        // Only the first load allocates the flags, with every entry false.
        if (null == selected) {
            int size = getItems().size();
            selected = new boolean[size];
            for (int i = 0; i < size; i++) {
                selected[i] = false;
            }
        }
        // The status is cleared and input resumed only after the items are in place.
        clearStatus();
        setPaused(false);
    }

    private void buildMenus() {
        mainMenu = new MenuCommand(this, ShoZu.strings.getString("mainm"), null);
        // Both actionsMenuItem and sendItem are kept in fields so that confirmMenu can swap
        // between them. Only the actions entry is inserted at first.
        actionsMenuItem = new MenuCommand(
                3,
                null,
                DeviceInfo.localize("menu.actions"),
                createActionsMenu());
        // Position 1101 is what onMenuAction checks to start a transfer.
        sendItem = new MenuCommand2(3,
                1101,
                this);
        mainMenu.insertChild(actionsMenuItem);

        MenuCommand subMenu = new MenuCommand(mainMenu, "subMenu", null);
        // gotoItem is kept so that confirmMenu can refresh the status summary shown on it.
        gotoItem = new MenuCommand2(1102, null);
        subMenu.addChild(gotoItem);
        subMenu.addChild(new MenuCommand2(1103, null));
        subMenu.addChild(new MenuCommand2(1104, null));
        // Entry 1105 has this screen as its listener, and onMenuAction answers it by reporting a
        // false result to the application.
        subMenu.addChild(
                new MenuCommand2(
                1105,
                this));
        subMenu.addChild(new MenuCommand2(1106, null));
        mainMenu.insertChild(
                new MenuCommand(
                4,
                null,
                ShoZu.strings.getString("menu.goto"),
                subMenu));
        mainMenu.insertChild(
                new MenuCommand(
                5,
                null,
                ShoZu.strings.getString("exit"),
                this));
    }

    public MenuCommand createActionsMenu() {
        // mainMenu is used as the parent here, so it must already exist; buildMenus assigns it
        // before calling this method.
        actionsMenu = new MenuCommand(
                mainMenu,
                DeviceInfo.localize("menu.actions"),
                null);
        sendActionItem = new MenuCommand2(6,
                1101,
                this);
        actionsMenu.addChild(sendActionItem);
        // Edit detail is recognised by position 101 in onMenuAction, while remove is recognised by
        // its localized text.
        editDetailItem = new MenuCommand(
                2,
                101,
                null,
                DeviceInfo.localize("editdetail"),
                this);
        actionsMenu.addChild(editDetailItem);
        removeItem = new MenuCommand(
                0,
                1202,
                null,
                DeviceInfo.localize("remove"),
                this);
        actionsMenu.addChild(removeItem);
        return actionsMenu;
    }

    public void confirmMenu() {
        StatusScreen.getInstance().updateSummary(gotoItem);
        // The cost-info and about entries are shown only when no provider record exists. Otherwise
        // they are removed and their fields cleared so they can be recreated later.
        if (!CogProviderData.exists(core)) {
            if (null == costInfoItem) {
                costInfoItem = new MenuCommand(
                        0,
                        null,
                        ShoZu.strings.getString("costinfo"),
                        this);
                mainMenu.insertChild(costInfoItem);
            }
            if (null == aboutItem) {
                aboutItem = new MenuCommand(
                        1,
                        null,
                        ShoZu.strings.getString("aboutshozu.title"),
                        this);
                mainMenu.insertChild(aboutItem);
            }
        } else {
            if (null != costInfoItem) {
                mainMenu.removeChild(costInfoItem);
                costInfoItem = null;
            }
            if (null != aboutItem) {
                mainMenu.removeChild(aboutItem);
                aboutItem = null;
            }
        }

        int size = getItems().size();

        // One-click entries are evaluated only for entries between the first and the last; with 5
        // items, that means indices 1 to 3.
        if (getSelectedIndex() != 0 && getSelectedIndex() != size - 1) {
            CogProviderData destination = DestinationScreen.libraryFromItem((MediaListItem) getSelectedItem());
            if (null != destination) {
                CogProviderData primary = CogProviderData.loadPrimary(core);
                // The video check compares the selection with the secondary provider, and the
                // photo check below compares it with the primary provider.
                if (DestinationScreen.needsOneClickVideos(destination, CogProviderData.loadSecondary(core))) {
                    if (null == oneClickVideosItem) {
                        oneClickVideosItem = new MenuCommand(
                                1,
                                null,
                                ShoZu.strings.getString("oneclickv"),
                                this);
                    }
                    mainMenu.insertChild(oneClickVideosItem);
                } else {
                    mainMenu.removeChild(oneClickVideosItem);
                    oneClickVideosItem = null;
                }

                if (DestinationScreen.needsOneClickPhotos(destination, primary)) {
                    if (null == oneClickPhotosItem) {
                        oneClickPhotosItem = new MenuCommand(
                                0,
                                null,
                                ShoZu.strings.getString("oneclicki"),
                                this);
                    }
                    mainMenu.insertChild(oneClickPhotosItem);
                } else {
                    mainMenu.removeChild(oneClickPhotosItem);
                    oneClickPhotosItem = null;
                }
            }
        }
        // When the selected entry carries no item data, the plain send entry replaces the actions
        // submenu and both one-click entries. Otherwise the actions submenu returns.
        if (null == getItemData(getSelectedIndex())) {
            mainMenu.removeChild(actionsMenuItem);
            mainMenu.removeChild(oneClickVideosItem);
            mainMenu.removeChild(oneClickPhotosItem);
            mainMenu.insertChild(sendItem);
        } else {
            mainMenu.removeChild(sendItem);
            mainMenu.insertChild(actionsMenuItem);
        }
        // The base class runs last so that it sees the finished menu.
        super.confirmMenu();
    }

    public void loadItems() {
        // -1 matches no record id, so the selection falls back to index 0.
        loadItems(-1);
    }

    public void loadItems(long selectedId) {
        clearItems();

        loadDestinationItem(100L);

        int itemCount = 0;

        // File counts are read only with file permission; otherwise the send-to-any subtitle is
        // empty.
        boolean isFilePermissionGranted = ((CogMIDlet) app).hasFilePermission();
        if (isFilePermissionGranted) {
            int[] itemCounts = SyncManager.countItems();
            itemCount = itemCounts[0] + itemCounts[1];
        }


        sendToAnyItem = new MediaListItem(ShoZu.sendToEmailIcon,
                ShoZu.strings.getString("sendtoany"),
                itemCount > 0 ?
        ShoZu.strings.format("files", new String[]{}, new int[]{itemCount}) : "");
        addItem(sendToAnyItem);

        int selectedItemIndex = -1;
        int emailDestinationCount = 0;
        CogObject[] libs = core.getObjects(1537L);
        ListEntry shareItem = null;
        ScoredVector v = null;

        if (null != libs) {
            v = new ScoredVector();
            DestinationEntry item = null;
            int count = libs.length;

            for (int i = 0; i < count; i++) {
                CogProviderData provider = new CogProviderData(libs[i]);
                // The provider type sits in bits 16 to 31 of the id. Example: id 0x00640003 shifts
                // to 0x0064, which is 100, an e-mail destination.
                long typeId = (provider.getId() >> 16) & 0xFFFF;

                // type 100: e-mail destinations
                if (typeId == 100L) {
                    if (null == shareItem) {
                        shareItem = ListEntry.findById(provider, SessionManager.getInstance());
                    }
                    item = new DestinationEntry(provider, 1);
                    if (selectedId == provider.getRecordId()) {
                        selectedItemIndex = i + 1;
                    }
                    emailDestinationCount++;
                    // Each entry's subtitle and state come from the sent list before the entries
                    // are sorted.
                    updateItemStatus(provider.getRecordId(), item);

                    v.addElement(item);
                }
            }
            v.sort();
        }

        if (v != null) {
            for (int i = 0; i < v.size(); i++) {
                addItem((DestinationEntry) v.elementAt(i));
            }
        }

        // The add-more entry appears only when a share item with id 100 exists. Its subtitle shows
        // the destination count, or a fallback label when there are none.
        if (null != findShareItem()) {
            addMoreItem = new MediaListItem(ShoZu.addEmailIcon,
                    ShoZu.strings.getString("shareittopview.addmore.label"),
                    emailDestinationCount > 0 ?
            ShoZu.strings.format("dstcount", new String[]{}, new int[]{emailDestinationCount}) :
            ShoZu.strings.getString("shareittopview.addmore.sublabel"));
            addItem(addMoreItem);
        }

        if (-1 != selectedItemIndex) {
            setSelectedIndex(selectedItemIndex);
        } else {
            setSelectedIndex(0);
        }
    }

    private void loadDestinationItem(long typeId) {
        ScheduleRecord schedule = LibraryScheduler.getInstance().selectLibrary(2L, typeId, 0L);
        // Without a schedule, no advert item is added and destinationMenu stays null, so
        // onIndexSelected falls back to mainMenu.
        if (schedule == null) {
            destinationMenu = null;
        } else {
            ImageThumbnailItem mediaItem = new ImageThumbnailItem(schedule);
            addItem(mediaItem);
            destinationMenu =
                    LibraryScheduler.getInstance().buildAdvertMenu(this, schedule);
        }
    }

    private boolean isNotSent(long destinationKey) {
        boolean isNotSent = true;
        String sentDestinations = "";
        try {
            // setting 25: comma separated ids of destinations already sent to
            sentDestinations = core.getScratchString(25);
        } catch (Exception e) {
        }
        // Both sides are wrapped in commas so that whole ids are compared. Example: stored "5,12"
        // becomes ",5,12,", which contains ",12," but not ",1,". A failed read or a null value
        // counts as not sent.
        if (null != sentDestinations && ("," + sentDestinations + ",").indexOf("," + destinationKey + ",") != -1) {
            isNotSent = false;
        }
        return isNotSent;
    }

    private void updateItemStatus(long recordId, MediaListItem item) {
        // Ready entries get state 0. Sent entries get state -1 and, when a name is found, a
        // subtitle naming the destination.
        if (isNotSent(recordId)) {
            item.setSubtitle(ShoZu.strings.getString("topview.ready.sublabel"));
            item.setState(0);
        } else { // Destination (sent)
            String destinationName = getDestinationName(recordId);
            if (destinationName.length() > 0) {
                item.setSubtitle(ShoZu.strings.format("shareittopview.emaildest.sublabel", new String[]{destinationName}, new int[]{}));
            }
            item.setState(-1);
        }
    }

    private String getDestinationName(long destinationKey) {
        CogProviderData destination = new CogProviderData(core.getObject(1537L, destinationKey));
        SettingsRecord[] actions = null;
        // Tags are read in parallel with the share item's actions. The name is the tag at the
        // index of the first action with version 5, or "" if there is none.
        String[] names = destination.getTags();
        ListEntry item = ListEntry.findById(destination, core);
        actions = item.getActions();
        for (int i = 0; i < actions.length; i++) {
            if (5 == actions[i].getVersion()) {
                return names[i];
            }
        }
        return "";
    }

    public void onMenuAction(MenuCommand source) {
        // Entries that have a parent are forwarded to it with the same dispatch values used for
        // advert items. The rest are matched by position (1101, 1105, 101) or by localized text.
        if (source.getParent() != null) {
            source.getParent().onDispatch(2L, 100L, 0L);
            return;
        }

        if (source.getText().equals(ShoZu.strings.getString("open"))) {
            onItemSelected((MediaListItem) getSelectedItem());
        } else if (1101 == source.getPosition()) {
            startTransfer();
        } else if (1105 == source.getPosition()) {
            app.onResult(false, this);
        } else if (source.getText().equals(ShoZu.strings.getString("costinfo"))) {
            app.openHelpUrl("costinfo", this);
        } else if (source.getText().equals(ShoZu.strings.getString("aboutshozu.title"))) {
            app.openHelpUrl("aboutshozu", this);
        } else if (source.getText().equals(ShoZu.strings.getString("remove"))) {
            confirmDelete();
        } else if (101 == source.getPosition()) { // editdetail
            SiteSelectScreen.openDetail(
                    DestinationScreen.libraryFromItem((MediaListItem) getSelectedItem()), this,
                    getItemIcon(getSelectedIndex()));
        } else if (source.getText().equals(ShoZu.strings.getString("exit"))) {
            app.exitApp(false);
        } else if (source.getText().equals(ShoZu.strings.getString("back"))) {
            returnToCallingScreen();
        } else if (source.getText().equals(ShoZu.strings.getString("oneclicki"))) {
            core.queueValueEvent(new ValueEvent(103));
        } else if (source.getText().equals(ShoZu.strings.getString("oneclickv"))) {
            core.queueValueEvent(new ValueEvent(104));
        }
    }

    private void updateItemStates() {
        int count = getItemCount();
        // The first and last entries are skipped. Each remaining entry with data holds a long[]
        // whose element 1 is the destination id; it is marked sent, and primary providers get the
        // one-click icon.
        if (count > 2) {
            MediaListItem item = null;
            long[] key = null;
            CogProviderData provider = null;
            for (int i = 1; i < count - 1; i++) {
                item = getMediaListItem(i);
                key = (long[]) item.getUserData();
                if (null != key) {
                    provider = new CogProviderData(core.getObject(1537L, key[1]));
                    item.setState(-1);

                    if (provider.isPrimaryVideo() || provider.isPrimaryImage()) {
                        item.addImage(OneClickLoader.oneClickIcon);
                    }
                }
            }
        }
    }

    private void confirmDelete() {
        CogProviderData oldProvider = DestinationScreen.libraryFromItem((MediaListItem) getSelectedItem());

        // Set before the warning opens so that its onResult queues the delete event 1202.
        pendingAction = 1202;
        WarningScreen warning = new WarningScreen(
                ShoZu.strings.getString("destination.delete.title"),
                app,
                this);

        warning.showDialog(
                ShoZu.strings.format("destination.delete.confirm", new String[]{oldProvider.getName()}, new int[]{}),
                "");
        warning.setMode(0);
        MainCanvas.getInstance().setScreen(warning);
    }

    private void onItemSelected(MediaListItem selected) {
        // Send-to-any stops listening before it leaves for a file selector, which is given -2 in
        // place of a destination id.
        if (null != sendToAnyItem && sendToAnyItem.equals(selected)) {
            if (((CogMIDlet) app).hasFilePermission()) {
                core.removeListener(this);
                app.setCurrentScreen(new FileSelector(
                        -2L,
                        false,
                        false));

            } else {
                app.showSwitchHelp("fls");
            }
        } else if (null != addMoreItem && addMoreItem.equals(selected)) {
            openEmailEditor();
        } else if (selected instanceof ImageThumbnailItem) {
            ((ImageThumbnailItem) selected).onDispatch(2L, 100L, 0L);
        } else if (((CogMIDlet) app).hasFilePermission()) {
            // The destination is recorded as sent and its subtitle refreshed before the file
            // selector for its record id opens.
            markAsSent();
            long destinationId =
                    (((long[]) getItemData(getSelectedIndex()))[1]);
            updateItemStatus(destinationId, (MediaListItem) getSelectedItem());

            app.setCurrentScreen(new FileSelector(destinationId,
                    true,
                    true));

        } else {
            app.showSwitchHelp("fls");
        }
    }

    private void openEmailEditor() {
        ListEntry shareItem = findShareItem();
        if (null != shareItem) {
            // The editor reports back with id 208, which makes onTaskDone run init and reload the
            // list.
            DestinationEditForm editForm = new DestinationEditForm(shareItem,
                    null,
                    null,
                    this,
                    208,
                    getItemIcon(getSelectedIndex()));
            app.showScreen(editForm);
        }
    }

    private void markAsSent() {
        long destinationId =
                (((long[]) getItemData(getSelectedIndex()))[1]);

        String sentDestinations = "";

        // Ids already recorded are not added again. A null stored value starts the list with this
        // id; otherwise the id is appended, so "5" plus 12 becomes "5,12". Write errors are
        // ignored.
        if (isNotSent(destinationId)) {
            try {
                sentDestinations = core.getScratchString(25);
            } catch (Exception e) {
            }
            String ids = null;
            if (null == sentDestinations) {
                ids = (String.valueOf(destinationId));

            } else {
                ids = (sentDestinations + "," + destinationId);
            }
            try {
                core.setScratchString(25, ids);
            } catch (Exception e) {
            }
        }
    }

    public static ListEntry findShareItem() {
        CogObject[] libs = SessionManager.getInstance().getObjects(1538L);
        ListEntry item = null;
        boolean foundShareItem = false;

        if (null != libs) {
            int count = libs.length;
            // Returns the first object of type 1538 whose id is 100, or null when there is none.
            for (int i = 0; i < count && !foundShareItem; i++) {
                item = new ListEntry(libs[i]);
                if (item.getId() == 100L) {
                    foundShareItem = true;
                    break;
                }
            }
        }
        if (foundShareItem) {
            return item;
        }
        return null;
    }

    public static long findDestinationId(String destinationEmail) {
        SessionManager core = SessionManager.getInstance();
        long destinationId = 0;
        ListEntry shareItem = findShareItem();
        if (shareItem != null) {
            SettingsRecord[] actions = shareItem.getActions();
            int tagIndex = 0;
            // The loop does not stop early, so tagIndex ends up at the last action with version 5,
            // or at 0 when there is none.
            for (int i = 0; i < actions.length; i++) {
                if (actions[i].getVersion() == 5) {
                    tagIndex = i;
                }
            }
            CogObject[] destinations = core.getObjects(1537L);
            CogProviderData destinationProvider = null;
            String[] itemNames = null;
            // The search stops at the first matching e-mail tag. The result is 0 when nothing
            // matches or no share item exists.
            for (int i = 0; i < destinations.length && destinationId == 0; i++) {
                destinationProvider = new CogProviderData(destinations[i]);
                itemNames = destinationProvider.getTags();
                if (tagIndex < itemNames.length && destinationEmail.equals(itemNames[tagIndex])) {
                    destinationId = destinationProvider.getRecordId();
                }
            }
        }
        return destinationId;
    }

    public void onIndexSelected(int selectedIndex) {

        MediaListItem item = (MediaListItem) getItem(selectedIndex);
        // The advert entry uses its own menu when one was built; every other entry uses the main
        // menu.
        if (item instanceof ImageThumbnailItem) {
            if (null != destinationMenu) {
                setMenu(destinationMenu);
            } else {
                setMenu(mainMenu);
            }
        } else {
            setMenu(mainMenu);
        }
    }
    /**
     * Returns to the calling screen.
     */
    protected synchronized void returnToCallingScreen() {
        // The screen stops listening and drops its menu action before handing control back to the
        // destination screen.
        mainMenu.setAction(null);
        core.removeListener(this);
        DestinationScreen.getInstance().onCancel();
    }

    /** EventListener2 interface method */
    public void onValueEvent(int type, Object param) {
        switch (type) {
            case 103:
            case 104:
                // 103 sends photos and 104 sends videos for the selected destination, then the
                // entries' one-click icons are refreshed.
                DestinationScreen.sendOneClick(type, DestinationScreen.libraryFromItem((MediaListItem) getSelectedItem()), core);
                updateItemStates();
                break;
            case 1201: // loadItems
                this.loadList();
                break;
            case 1202:
                if (param != null) {
                    CogProviderData provider = (CogProviderData) param;
                    // The list reload and the return to this screen run in finally, so they still
                    // happen if publish throws.
                    try {
                        if (provider != null) {
                            showWaitScreen();
                            provider.publish();
                        }
                    } finally {
                        setStatus(ListScreen.PLEASE_WAIT_SAVE, true);
                        loadList();
                        MainCanvas.getInstance().setScreen(this);
                    }
                }
                break;
        }
    }

    public void onEvent(int arg0, Object arg1, Object arg2) {
        // ignore
    }

    // ResultCallback
    public void onCancel() {
        app.showScreen(this);
    }

    // ResultCallback
    public void onTaskDone(Object caller, int id) {
        // Only results 208 and 203 reload the list; every result shows this screen again.
        if (id == 208 || id == 203) {
            this.init();
        }
        app.setCurrentScreen(this);
    }

    // ResultListener
    public void onResult(String text, int state) {
        // State 0 means confirmed: a pending send reconnects, and a pending delete queues event
        // 1202 with the selected provider. State 1 changes nothing, and the pending action is
        // always cleared.
        if (state == 0) {
            if (pendingAction == 1101) {
                core.reconnect();
            } else if (pendingAction == 1202) {
                CogProviderData provider = DestinationScreen.libraryFromItem((MediaListItem) getSelectedItem());
                if (provider != null) {
                    core.queueValueEvent(new ValueEvent(provider, 1202));
                }
            }
        } else if (state == 1) {
            if (pendingAction == 1101) {
            }
        }

        pendingAction = 0;
    }

    public void handleCommand(Command cmd, boolean safetyFlag, Screen us) {
        // extraCommand, declared in the superclass, acts like choosing the selected entry.
        if (extraCommand.equals(cmd)) {
            MediaListItem item = (MediaListItem) getSelectedItem();
            if (null != item) {
                onItemSelected(item);
            }
        } else {
            super.handleCommand(cmd, safetyFlag, us);
        }
    }

    // ResultListener
    public void onResult(boolean result, Object tag) {
        // Only a pending send is handled, with true mapped to state 0 and false to state 1.
        if (pendingAction == 1101) {
            onResult("", result ? 0 : 1);
        }
    }

    private void startTransfer() {
        pendingAction = 1101;
        // When transfers are limited, a share form asks the user first and the answer comes back
        // through onResult. Otherwise the send proceeds at once, as if confirmed.
        if (FeedSettingsScreen.isTransferLimited()) {
            ShareForm form = new ShareForm();
            form.setTitle(ShoZu.strings.getString("error.transferlimit.title"));
            form.setup(this,
                    this,
                    ShoZu.strings.getString("error.transferlimit.subtitle"),
                    ShoZu.strings.getString("error.transferlimit.displaytext"),
                    this,
                    this,
                    false);
            form.returnToHost();

        } else {
            onResult(null, 0);
        }
    }

    private void showWaitScreen() {
        ItemListScreen status =
                new ItemListScreen(DeviceInfo.localize("destination.delete.title"));
        // The back command is removed so the user cannot leave while the delete is being
        // published.
        status.removeBackCommand();
        status.setStatus(ListScreen.PLEASE_WAIT_SAVE, true);
        status.addSpacer();
        status.addHeader(DeviceInfo.localize("waittitle"));
        MainCanvas.getInstance().setScreen(status);
    }
}
