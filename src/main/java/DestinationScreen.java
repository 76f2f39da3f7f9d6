/*
 * Grid screen that lists destination libraries, read from the session manager as class 1537
 * objects, together with an optional advert item, a send-to-email item and an add-sites item. The
 * constructor registers the screen as a listener and calls load. load starts the thumbnail worker
 * and either reloads right away or queues value event 1301, which comes back through onValueEvent
 * into reload. Menus are built once; confirmMenu then inserts or removes children to suit the
 * selected item and its library's state. pendingAction records which confirmation is awaited, and
 * onResult acts on it and clears it. Static helpers toggle the one-click media flags across all
 * libraries.
 */
import javax.microedition.lcdui.Command;

public class DestinationScreen extends GridList implements EventListener2, MenuListener, ResultCallback,
        ResultListener, IndexListener
{
    /**
     * Background loader that receives MediaEntry requests; reload, hide and several events enqueue
     * to it.
     */
    protected ThumbnailLoader worker = null;
    /**
     * Static, with one flag per list item in list order; reallocated by reload whenever the item
     * count changes and set by onItemAction.
     */
    public static boolean[] visitedFlags = null;
    private MediaListItem sendToEmailItem;
    private MediaListItem addSitesItem;
    private ShoZu app;
    private SessionManager api = null;
    private MenuCommand mainMenu;
    private MenuCommand moveItem;
    private MenuCommand subMenuItem;
    private MenuCommand sendItem;
    private MenuCommand editItem;
    private MenuCommand editDetailItem;
    private MenuCommand costInfoItem;
    private MenuCommand aboutItem;
    private MenuCommand oneClickPhotosItem;
    private MenuCommand oneClickVideosItem;
    private MenuCommand actionsMenu;
    private MenuCommand actionsMenuItem;
    private MenuCommand changeStatusItem;
    private MenuCommand removeItem;
    private MenuCommand fileMenuItem;
    /**
     * Holds 0 when idle, 1101 for a transfer, 2 for send-to-email or 102 for a delete; onResult
     * resets it to 0 after acting.
     */
    private int pendingAction = 0;
    /**
     * Set at the end of the constructor, so during the first load getInstance still returns the
     * previous screen or null.
     */
    private static DestinationScreen instance;
    /**
     * reload compares this count with prevLibCount to skip rebuilding on a simple update when the
     * number of libraries has not changed.
     */
    private int libCount;
    private int prevLibCount;

    /**
     * The listener is registered before load so events raised while loading reach this screen; the
     * value returned by StatusScreen.getInstance is discarded.
     */
    public DestinationScreen(boolean reconnect)
    {
        super(ShoZu.strings.getString("title"));
        app = ShoZu.getInstance();
        api = SessionManager.getInstance();
        api.addListener(this);
        setCommandListener(this);
        load(reconnect, false);
        instance = this;
        StatusScreen.getInstance();
    }

    public static DestinationScreen getInstance()
    {
        return instance;
    }

    /**
     * Sends the worker the -8 request and registers the listener again.
     */
    public void hide() {
        if (worker != null)
        {
            worker.enqueue(new MediaEntry(null, -8));
        }
        api.addListener(this);
    }

    /**
     * Shows the please-wait status first; clearStatus in reload removes it. The extra command is
     * added and then removed again unless this is an update-only load.
     */
    private void load(boolean reconnect, boolean updateOnly) {
        this.setStatus(ListScreen.PLEASE_WAIT_SAVE, true);
        this.addExtraCommand();
        if (!updateOnly) {
            removeExtraCommand();
        }

        // Menus and the worker are created once and reused by later loads.
        if (mainMenu == null) {
            createMenus();
        }

        if (worker == null) {
            worker = new TopViewLoader(this, 4);
        }

        try {
            worker.start();
        } catch (IllegalArgumentException ex) {
            //may be already running
        }

        api.addListener(this);

        // Without a reconnect the reload is deferred through the session manager, with updateOnly
        // carried as a Boolean payload; on reconnect it runs at once.
        if (!reconnect) {
            ValueEvent e = new ValueEvent(new Boolean(updateOnly), 1301);
            api.queueValueEvent(e);
        } else {
            this.reload(updateOnly);
        }
    }

    /**
     * The main menu receives only the actions, go-to and exit entries here; changeStatusItem,
     * sendItem and editDetailItem are built now but inserted later by confirmMenu. subMenuItem is
     * kept so confirmMenu can pass it to the status summary.
     */
    private void createMenus() {
        mainMenu = new MenuCommand(this, "mainMenu", null);
        // mainMenu is assigned on the line before, so createActionsMenu can use it as the actions
        // menu's parent.
        actionsMenuItem = new MenuCommand(4, null,
                DeviceInfo.localize("menu.actions"), createActionsMenu());
        mainMenu.insertChild(actionsMenuItem);
        changeStatusItem = new MenuCommand(0, null,
                ShoZu.strings.getString("changestatus"), this);
        sendItem = new MenuCommand2(3, 1101, this);
        editDetailItem = new MenuCommand(0, null,
                DeviceInfo.localize("editdetail"),	this);
        MenuCommand subMenu = new MenuCommand(mainMenu, "subMenu", null);
        subMenuItem = new MenuCommand2(0, 1102, null);
        subMenu.addChild(subMenuItem);
        subMenu.addChild(new MenuCommand2(1, 1103, null));
        subMenu.addChild(new MenuCommand2(2, 1104, null));
        subMenu.addChild(new MenuCommand2(3, 1105, this));
        subMenu.addChild(new MenuCommand2(4, 1106, null));
        mainMenu.insertChild(new MenuCommand(5, null, ShoZu.strings.getString("menu.goto"), subMenu));
        mainMenu.insertChild(new MenuCommand(6, null, ShoZu.strings.getString("exit"), this));
    }

    public MenuCommand createActionsMenu() {
        actionsMenu = new MenuCommand(mainMenu, DeviceInfo.localize("menu.actions"), null);
        // Shares position 1101 with the send item, which onMenuAction routes to startTransfer.
        moveItem = new MenuCommand2(0, 1101, this);
        actionsMenu.addChild(moveItem);
        editItem = new MenuCommand(1, 101, null,
                DeviceInfo.localize("editdetail"),	this);
        actionsMenu.addChild(editItem);
        removeItem = new MenuCommand(2, 102, null,
                DeviceInfo.localize("remove"),	this);
        actionsMenu.addChild(removeItem);

        return (actionsMenu);

    }

    /**
     * Recomputes which menu entries are visible for the current selection before the base class
     * shows the menu.
     */
    public void confirmMenu() {

        StatusScreen.getInstance().updateSummary(subMenuItem);

        // Cost-info and about entries appear only when no channel is available and no library
        // exists; they are created lazily and nulled when removed so they are rebuilt next time.
        if (!Channel.isAvailable() && !CogProviderData.exists(api))
        {
            if (costInfoItem == null)
            {
                costInfoItem = new MenuCommand(1, null, ShoZu.strings.getString("costinfo"), this);
                mainMenu.insertChild(costInfoItem);
            }
            if (aboutItem == null)
            {
                aboutItem = new MenuCommand(2, null, ShoZu.strings.getString("aboutshozu.title"), this);
                mainMenu.insertChild(aboutItem);
            }
        }
        else
        {
            if (costInfoItem != null)
            {
                mainMenu.removeChild(costInfoItem);
                costInfoItem = null;
            }
            if (aboutItem != null)
            {
                mainMenu.removeChild(aboutItem);
                aboutItem = null;
            }
        }
        // Destination entries get the library-specific entries; every other item gets the send
        // entry and loses the destination entries.
        UiItem selItem = getSelectedItem();
        if (selItem instanceof DestinationEntry)
        {
            DestinationEntry destEntry = (DestinationEntry) selItem;
            if (destEntry.hasStatusText()) {
                mainMenu.insertChild(changeStatusItem);
            }
            else
            {
                mainMenu.removeChild(changeStatusItem);
            }
            // When the entry has no account, the one-click and edit entries stay as they were from
            // the previous call.
            CogProviderData targetLib = destEntry.loadAccount();

            if (targetLib != null)
            {
                CogProviderData libImg = CogProviderData.loadPrimary(api, false);
                // One-click videos is judged against the secondary library and one-click photos
                // against the primary one.
                if (needsOneClickVideos(targetLib,
                                      CogProviderData.loadSecondary(api, false)))
                {
                    if (null == oneClickVideosItem)
                    {
                        oneClickVideosItem = new MenuCommand(2, null, ShoZu.strings.getString("oneclickv"),
                                                           this);
                    }
                    mainMenu.insertChild(oneClickVideosItem);
                }
                else
                {
                    mainMenu.removeChild(oneClickVideosItem);
                    oneClickVideosItem = null;
                }

                if (needsOneClickPhotos(targetLib, libImg))
                {
                    if (null == oneClickPhotosItem)
                    {
                        oneClickPhotosItem = new MenuCommand(1, null, ShoZu.strings.getString("oneclicki"),
                                                           this);
                    }
                    mainMenu.insertChild(oneClickPhotosItem);
                }
                else
                {
                    mainMenu.removeChild(oneClickPhotosItem);
                    oneClickPhotosItem = null;
                }

                // Status 2 puts edit-detail in the main menu, an unlocked entry shows no edit
                // entry, and a locked entry gets edit in the actions submenu.
                if (targetLib.getStatus() == 2L)
                {
                    mainMenu.insertChild(editDetailItem);
                    actionsMenu.removeChild(editItem);
                }
                else if (!destEntry.isLocked())
                {
                    actionsMenu.removeChild(editItem);
                    mainMenu.removeChild(editDetailItem);
                }
                else
                {
                    mainMenu.removeChild(editDetailItem);
                    actionsMenu.insertChild(editItem);
                }

            }
            mainMenu.insertChild(actionsMenuItem);

            mainMenu.removeChild(sendItem);
        }
        else
        {
            mainMenu.insertChild(sendItem);
            mainMenu.removeChild(changeStatusItem);
            mainMenu.removeChild(actionsMenuItem);
            mainMenu.removeChild(oneClickVideosItem);
            mainMenu.removeChild(oneClickPhotosItem);
            mainMenu.removeChild(editDetailItem);
        }
        super.confirmMenu();
    }

    /**
     * True only for a status-0 library holding images that is not already the primary one.
     * Example: target record 7 with primary record 7 gives false, and with primary record 9 or
     * none it gives true.
     */
    public static boolean needsOneClickPhotos(CogProviderData targetLib,
            CogProviderData libImg)
    {
        if (targetLib.getStatus() == 0L)
        {
            if (targetLib.isImages() &&
                    (null == libImg ||
                     libImg.getRecordId() !=
                     targetLib.getRecordId()))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Same test as the photos check, applied to videos and the library passed as libVid.
     */
    public static boolean needsOneClickVideos(CogProviderData targetLib,
                                            CogProviderData libVid)
    {
        if (targetLib.getStatus() == 0L)
        {
            if (targetLib.isVideos() &&
                    (null == libVid ||
                     libVid.getRecordId() !=
                     targetLib.getRecordId()))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * The item's user data must be a long array whose element 1 is the library object id; an item
     * without user data yields null.
     */
    public static CogProviderData libraryFromItem(MediaListItem clickedItem)
    {
        CogProviderData clickedLib = null;
        Object data = clickedItem.getUserData();
        if (null != data)
        {
            long[] iData = (long[]) data;
            clickedLib = new
                         CogProviderData(SessionManager.getInstance()
                                         .getObject(1537L,
                                            iData[1]));
        }
        return clickedLib;
    }

    /**
     * A full reload clears the items before rebuilding. A simple update rebuilds only when the
     * library count changed; for example, 3 libraries before and 3 now leave the list untouched
     * and only refresh selection and commands.
     */
    public void reload(boolean simpleUpdate) {

        if (!simpleUpdate)
        {
            clearItems();
        }
        CogObject[] destList = api.getObjects(1537L);
        ScoredVector sortedList = new ScoredVector();
        // prevLibCount is updated on every call, so each simple update compares with the count
        // from the call before it.
        prevLibCount = libCount;
        libCount = destList != null ? destList.length : 0;

        if (!simpleUpdate || prevLibCount != libCount) {
            if (destList != null) {
                for (int i = 0; i < destList.length; i++) {
                    CogProviderData libData = new CogProviderData(destList[i]);
                    DestinationEntry destEntry = new DestinationEntry(libData, 0);
                    // Entries reporting ready are left out of the list.
                    if (!destEntry.isReady()) {
                        sortedList.addElement(destEntry);
                    }
                }
                sortedList.sort();
            }

            // A simple update clears only once a rebuild is decided, so an unchanged list is never
            // emptied.
            if (simpleUpdate) {
                clearItems();
            }

            // Item order is advert, sorted destinations, send-to-email, add-sites; visitedFlags
            // and getSelectedIndex rely on these positions.
            addAdvertItem();

            if (sortedList != null) {
                for (int j = 0; j < sortedList.size(); j++) {
                    addItem((DestinationEntry) sortedList.elementAt(j));
                }
            }

            sendToEmailItem = new MediaListItem(ShoZu.emailDestinationsIcon,
                                               ShoZu.strings.getString("topview.sendtoemail"),
                                               "");
            addItem(sendToEmailItem);

            addSitesItem = new MediaListItem(ShoZu.siteCatalogueIcon,
                                                ShoZu.strings.getString("topview.addsites"),
                                                "");
            addItem(addSitesItem);

            int listSize = this.getItems().size();
            // Flags are reset only when the size differs, so going from 5 to 6 items clears every
            // flag while a rebuild with 5 items keeps them.
            if (null == visitedFlags || visitedFlags.length != listSize) {
                visitedFlags = new boolean[listSize];
                for (int i = 0, m=visitedFlags.length; i < m; i++)
                {
                    visitedFlags[i] = false;
                }
            }

        }

        // Runs the selection handler once for the current index so the right menu is set even
        // before the user moves the selection.
        onIndexSelected(getSelectedIndex());

        setSelectionListener(this);

        this.addExtraCommand();
        this.clearStatus();
        worker.enqueue(new MediaEntry(null, -8));

    }

    /**
     * Adds the scheduled advert as the first item and builds its own menu; with no schedule record
     * fileMenuItem becomes null and onIndexSelected falls back to the main menu.
     */
    private void addAdvertItem()
    {
        final ScheduleRecord sr =
            LibraryScheduler.getInstance().selectLibrary(1L, 0L, 0L);
        if (sr == null)
        {
            fileMenuItem = null;
            return;
        }
        else
        {
            addItem(new ImageThumbnailItem(sr));
            fileMenuItem = LibraryScheduler.getInstance().buildAdvertMenu(this, sr);
        }
    }

    /**
     * Command listener for menu actions initiates actions screens
     * when a main menu item is selected.
     */
    public void onMenuAction(MenuCommand item)
    {
        // The first matching branch wins, so an item with a parent is always handed to the
        // parent's onDispatch and never reaches the checks below. The rest are matched by position
        // 1101 or 1105 or by their localized text.
        if (item.getParent() != null)
        {
            item.getParent().onDispatch(1L, 0L, 0L);
        }
        else if (item.getText().equals(ShoZu.strings.getString("open")))
        {
            onItemAction((MediaListItem) getSelectedItem());
        }
        else if (item.getPosition() == 1101)
        {
            startTransfer();
        }
        else if (item.getPosition() == 1105)
        {
            app.openHelp(false, this);
        }
        else if (item.getText().equals(ShoZu.strings.getString("costinfo")))
        {
            app.openHelpUrl("costinfo", this);
        }
        else if (item.getText().equals(ShoZu.strings.getString("aboutshozu.title")))
        {
            app.openHelpUrl("aboutshozu", this);
        }
        else if (item.getText().equals(ShoZu.strings.getString("exit")))
        {
            app.exitApp(false);
        }
        else if (item.getText().equals(ShoZu.strings.getString("delete")))
        {
            confirmDelete();
        }
        else if (item.getText().equals(ShoZu.strings.getString("editdetail")))
        {
            SiteSelectScreen.openDetail(libraryFromItem((MediaListItem)getSelectedItem()),
                                              this,
                                              this.getItemIcon(getSelectedIndex()));
        }
        else if (item.getText().equals(ShoZu.strings.getString("oneclicki")))
        {
            sendOneClick(103,
                         libraryFromItem((MediaListItem)getSelectedItem()),
                         api);
        }
        else if (item.getText().equals(ShoZu.strings.getString("oneclickv")))
        {
            sendOneClick(104,
                         libraryFromItem((MediaListItem)getSelectedItem()),
                         api);
        }
        else if (item.getText().equals(ShoZu.strings.getString("remove")))
        {
            confirmDelete();
        }
        else if (item.getText().equals(ShoZu.strings.getString("changestatus")))
        {
            MainCanvas.getInstance().setScreen(new ChangeStatusScreen((MediaListItem)getSelectedItem()));
        }
    }

    /**
     * For 104 (videos) or 103 (photos), the clicked library's media flag is flipped by XOR, so it
     * is set when clear and cleared when set; for example flags 1 become 3 with bit 2. The clicked
     * library is saved first, then every other library holding media is passed to applyOneClick.
     */
    public static void sendOneClick(int menuItemAction,
                                    CogProviderData clickedLib,
                                    SessionManager api)
    {
        long targetLibId = -1;

        // flag the clicked library as an image or video store
        // unset the flag for any existing image or video store.

        if (null != clickedLib)
        {
            // The record id keeps the clicked library out of the loop over all libraries.
            targetLibId = clickedLib.getRecordId();
            if (menuItemAction == 104)
            {
                if (!clickedLib.isPrimaryImage() &&
                        clickedLib.isVideos())
                {
                    clickedLib.setMediaFlags(clickedLib.
                                             getMediaFlags() ^
                                             2L);
                }
            }
            else if (menuItemAction == 103)
            {
                if (!clickedLib.isPrimaryVideo() &&
                        clickedLib.isImages())
                {
                    clickedLib.setMediaFlags(clickedLib.
                                             getMediaFlags() ^
                                             1L);
                }
            }
            DataEvent upd = new DataEvent(5,
                                          clickedLib.toRecord());
            api.enqueue(upd);
            CogObject[] libs = api.
                               getObjects(1537L);
            if (null != libs)
            {
                for (int n = 0, m = libs.length; n < m; ++n)
                {
                    CogProviderData targetLib = new
                                                CogProviderData(libs[n]);
                    if (targetLib.hasMedia())
                    {
                        if (targetLibId != targetLib.getRecordId())
                        {
                            applyOneClick(targetLib, menuItemAction, api);
                        }
                    }
                }
            }
        }
    }

    /**
     * Flips the bit matching the action on the other library only when it is the current primary
     * of the other kind, but enqueues an update event in every case.
     */
    private static void applyOneClick(CogProviderData targetLib, int menuItemAction, SessionManager api)
    {
        if (menuItemAction == 104 &&
                targetLib.isPrimaryImage())
        {
            targetLib.setMediaFlags(targetLib.getMediaFlags()
                                    ^ 2L);
        }
        else if (menuItemAction == 103 &&
                 targetLib.isPrimaryVideo())
        {
            targetLib.setMediaFlags(targetLib.getMediaFlags()
                                    ^ 1L);
        }

        DataEvent upd = new DataEvent(5, targetLib.toRecord());
        api.enqueue(upd);
    }


    /**
     * Marks a pending delete so that a confirming onResult queues event 102 for the selected
     * library.
     */
    private void confirmDelete()
    {
        CogProviderData targetLib = libraryFromItem((MediaListItem)getSelectedItem());
        pendingAction = 102;
        WarningScreen warning = new WarningScreen(ShoZu.strings.getString("destination.delete.title"), app, this);
        warning.showDialog(ShoZu.strings.format("destination.delete.confirm", new String[] { targetLib.getName() }, new int[0]), "");
        warning.setMode(0);
        MainCanvas.getInstance().setScreen(warning);
    }


    public void onIndexSelected(int index)
    {

        // Advert items use their own menu when one was built; every other item gets the main menu.
        // Destinations with non-empty status text show it as their subtitle and ask the worker to
        // refresh that index.
        UiItem item = this.getItem(index);
        if (item instanceof ImageThumbnailItem)
        {
            if (fileMenuItem != null)
            {
                setMenu(fileMenuItem);
            }
            else if (mainMenu != null)
            {
                setMenu(mainMenu);
            }

        }
        else
        {
            setMenu(mainMenu);
            if (item != null && item instanceof DestinationEntry)
            {
                DestinationEntry destItem = (DestinationEntry) item;
                if (destItem.hasStatusText())
                {
                    String obs = destItem.getStatusText();
                    if (obs != null && obs.length() > 0)
                    {
                        destItem.setSubtitle(obs);
                        if (worker != null)
                            worker.enqueue(new MediaEntry(new Integer(index), -6));
                    }
                }
            }
        }

    }

    /**
     * Counts class-1538 objects less one, floored at 0, minus the value kept in scratch slot 14;
     * if the scratch read fails, 0 is subtracted. Example: 5 objects and a stored 2 give 4 - 2 =
     * 2.
     */
    public static int countVisible(SessionManager api) {
        int ignore = 0;
        try {
            ignore = (int) api.getScratchLong(14);
        } catch (Exception e) {
        }

        int libCount = Math.max(api.getObjectCount(1538L) - 1, 0);
        return (libCount - ignore);
    }



    private void onItemAction(MediaListItem item) {
        // The listener is removed while another screen handles the item; onTaskDone and onCancel
        // add it back.
        api.removeListener(this);
        // visitedFlags must already be sized by reload, since it is indexed by the current
        // selection.
        visitedFlags[getSelectedIndex()] = true;
        if (item.equals(sendToEmailItem)) {
            pendingAction = 2;
            onResult((String) null, 0);
        }
        else if (item instanceof ImageThumbnailItem)
        {
            ((ImageThumbnailItem)item).onDispatch(1L, 0L, 0L);
        }
        else if (item.equals(addSitesItem)) {
            // Stores the current visible count in scratch slot 14 only when it is positive, so
            // countVisible later subtracts the count seen when the catalogue was opened.
            int count = Math.max(api.getObjectCount(1538L) - 1, 0);
            if (count > 0) {
                try {
                    api.setScratchLong(14, count);
                } catch (Exception e) {
                }
            }

            app.showScreen(new DestinationListScreen(ShoZu.strings.getString("addsites.title"), this));
        } else {
            // Every item that is not one of the three special items is treated as a
            // DestinationEntry.
            DestinationEntry destEntry = (DestinationEntry) item;
            queueTransfer(destEntry.getLinkId(), destEntry.getAccountId());
            ((MediaListItem)getSelectedItem()).setSubtitle("");

        }
    }


    /**
     * A library flagged ready has its ready flags cleared and is saved before its subscription
     * list opens.
     */
    public static void queueTransfer(long linkId, long libId) {
        CogProviderData selectedLib = new CogProviderData(SessionManager.getInstance().getObject(1537L, libId));
        if (selectedLib.isReady()) {
            selectedLib.setReadyFlags(0L);
            SessionManager.getInstance().saveObject(selectedLib.toRecord(), true);
        }

        MainCanvas.getInstance().setScreen(new SubscriptionListScreen(linkId, libId));
    }


    /**
     * Commands are matched by identity. Out-of-memory only triggers a collection and other
     * failures are logged at level 3, so no exception leaves this handler.
     */
    public void onCommand(Command command, Screen screen)
    {
        try
        {
            if (command == extraCommand)
            {
                onItemAction((MediaListItem) getSelectedItem());
            }
            else if (command == exitCommand)
            {
                app.exitApp(false);
            }
            else if (command == confirmCommand)
            {
                confirmMenu();
            }
        }
        catch (OutOfMemoryError mem)
        {
            System.gc();
        }
        catch (Throwable t)
        {
            SessionManager.getLogger().log(3, t.toString());
        }
    }

    public void onValueEvent(int eventType, Object info) {
        switch (eventType) {
        case 1301:
        {
            // The payload is the updateOnly flag queued by load; without it a full reload runs.
            if (info != null)
            {
                reload(((Boolean) info).booleanValue());
            }
            else
            {
                reload(false);
            }
            break;
        }
        case 102:
        {
            // Payload comes from onResult after a delete is confirmed. The finally block reloads
            // and shows this screen even if publish throws; the exception still propagates
            // afterwards.
            if (info != null)
            {
                CogProviderData targetLib = (CogProviderData) info;

                try
                {
                    if (targetLib != null)
                    {
                        showWaitScreen();

                        targetLib.publish();
                    }

                }
                finally
                {
                    load(false, false);
                    MainCanvas.getInstance().setScreen(this);
                }
            }

            break;
        }
        }
    }

    private void showWaitScreen()
    {
        ItemListScreen waitScreen = new ItemListScreen(ShoZu.strings.getString("destination.delete.title"));
        waitScreen.removeBackCommand();
        waitScreen.setStatus(ListScreen.PLEASE_WAIT_SAVE, true);
        waitScreen.addSpacer();
        waitScreen.addHeader(DeviceInfo.localize("waittitle"));
        MainCanvas.getInstance().setScreen(waitScreen);
    }

    public void onEvent(int messageId, Object message, Object payload) {
        // These four message ids only ask the worker to refresh; other messages are acted on only
        // when their payload is a class 1537 or 1538 object.
        if (messageId == 11 ||
                messageId == 16 ||
                messageId == 9 ||
                messageId == 7) {
            worker.enqueue(new MediaEntry(null, -6));
        }
        else
        {
            if (payload != null && payload instanceof CogObject)
            {
                CogObject msgData = (CogObject) payload;
                if (msgData.getClassId() == 1537L)
                {
                    CogProviderData library = new CogProviderData(msgData);

                    switch (messageId)
                    {
                    // A changed library triggers an update-only load, but only when a matching
                    // account exists and is not premium.
                    case 6:
                    {
                        ListEntry account = ListEntry.findById(library, api);
                        if (account != null && !account.isPremium())
                        {
                            load(false, true);
                        }
                        break;
                    }
                    case 8:
                    {
                        // Message 8 re-enqueues the library's record as data event 4.
                        DataEvent de = new DataEvent(4, library.toRecord());
                        api.enqueue(de);
                    }
                    }

                }
                else if (msgData.getClassId() == 1538L)
                {
                    if (messageId == 6)
                    {
                        worker.enqueue(new MediaEntry(null, -6));
                    }

                }


            }
        }
    }

    /**
     * Exit codes 202 and 203 cause a full reload and any other code an update-only load; the
     * listener removed in onItemAction is then registered again.
     */
    public void onTaskDone(Object result, int exitCode) {
        if (exitCode == 202 || exitCode == 203) {
            load(false, false);
        } else {
            load(false, true);
        }
        api.addListener(this);
        app.showScreen(this);
    }

    public void onCancel() {
        load(false, true);
        api.addListener(this);
        app.showScreen(this);
    }

    public void onResult(String result, int status) {
        // Status 0 confirms the pending action: a transfer reconnects, send-to-email opens screen
        // 19, and a delete queues event 102 that onValueEvent publishes. Status 1 only shows this
        // screen again, and any other status is ignored. pendingAction is reset in every case, so
        // a repeated result does nothing.
        if (status == 0) {
            if (pendingAction == 1101) {
                api.reconnect();
            } else if (pendingAction == 2) {
                app.openScreen(19, false);
            }
            else if (pendingAction == 102)
            {
                CogProviderData clickedLib = libraryFromItem((MediaListItem)getSelectedItem());

                if (clickedLib != null)
                {
                    ValueEvent de = new ValueEvent(clickedLib, 102);
                    api.queueValueEvent(de);
                }
            }
        } else if (status == 1) {
            app.showScreen(this);
        }
        pendingAction = 0;
    }

    public void handleCommand(Command command, boolean cycle, Screen screen)
    {
        onCommand(command, screen);
    }

    /**
     * Acts only while a transfer is pending, mapping true to status 0 and false to status 1.
     */
    public void onResult(boolean status, Object userData)
    {
        if (pendingAction == 1101)
        {
            onResult("", status ? 0 : 1);
        }
    }

    /**
     * When transfers are limited, a share form collects the answer and reports back through the
     * onResult callbacks; otherwise the transfer proceeds as if confirmed.
     */
    private void startTransfer() {
        pendingAction = 1101;
        if (FeedSettingsScreen.isTransferLimited()) {
            ShareForm shareForm = new ShareForm();
            shareForm.setTitle(ShoZu.strings.getString("error.transferlimit.title"));
            shareForm.setup(this, this, ShoZu.strings.getString("error.transferlimit.subtitle"), ShoZu.strings.getString("error.transferlimit.displaytext"), this, this, false);
            shareForm.returnToHost();
        } else {
            onResult((String) null, 0);
        }
    }

    private void updateItemStatus(CogProviderData clickedLib,
                                  MediaListItem item)
    {
        // Status 0 adds the one-click icon when the library holds media, 1 marks the item waiting,
        // and 2 marks it failed and clears its images; other values only reach the final check.
        switch ((int) clickedLib.getStatus())
        {
        case 0:
        {
            if (clickedLib.hasMedia())
            {
                item.addImageIfAbsent(OneClickLoader.oneClickIcon);
            }
            break;
        }
        case 1:
        {
            item.setSubtitle(ShoZu.strings.getString("destinationauth.waiting"));
            item.setState(2);
            break;
        }
        case 2:
        {
            item.setSubtitle(ShoZu.strings.getString("destinationauth.failed"));
            item.clearImages();
            item.setState(6);
            break;
        }
        }
        // The one-click icon is removed whenever the library holds no media, whatever its status.
        if (!clickedLib.hasMedia())
        {
            item.removeImage(OneClickLoader.oneClickIcon);

        }
    }

    /**
     * libImg is used as the item index; a null library or a missing item leaves the list
     * unchanged.
     */
    public void refreshItem(CogProviderData targetLib, int libImg)
    {
        if (targetLib != null)
        {
            MediaListItem item = (MediaListItem)getItem(libImg);
            if (item != null)
            {
                updateItemStatus(targetLib, item);
            }
        }
    }
}
