/*
 * Shows the local media items from the SyncManager cache as a list or thumbnail grid, lets the
 * user mark them, and sends, deletes, rotates or attaches details to them for an account. Menu
 * picks, soft-key commands and dialog answers are mostly turned into ValueEvents queued on the
 * SessionManager, which come back through onValueEvent; a null payload there starts a step (a
 * dialog or form) and a non-null payload carries its confirmed result. The constructor registers
 * the listeners and queues event 701, whose handler starts the thumbnail loader and fills the list
 * through displayMedia. confirmMenu rebuilds which menu entries are visible from the selection,
 * the marks and the queued objects before the base menu is shown. pendingAction tells the two
 * onResult overloads which confirm dialog is open, pendingEdits holds per-position details until
 * event 724 sends them, and the static lastSyncTime and transferPending are shared by every
 * instance.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

/**
 * Screen for selecting local media files to send to an account.
 * Items are shown in list or thumbnail mode.
 */
public class FileSelector extends GridList
        implements EventListener2,
        MenuListener,
        ResultCallback,
        ResultListener,
        IndexListener,
        ProgressListener {

    /** Background loader for the item thumbnails */
    protected ThumbnailLoader mediaList = null;
    /**
     * Set when the download prompt is shown for a class 1381 result in onEvent; onResult with code
     * 0 consumes it first and opens the catalogue for pendingItem instead of reconnecting. Being
     * static, it outlives this screen instance.
     */
    private static boolean transferPending = false;
    /** Timestamp of the newest media item seen */
    static long lastSyncTime = 0;
    /** Link back to the controller */
    private final ShoZu app;
    /**
     * Built as a cancel-type command. In sendOnly mode it is added once items exist, and
     * handleCommand turns it into event 721 (leave the screen) instead of passing it to the base
     * class.
     */
    private final Command newFileCommand = DeviceInfo.createCancelCommand("newfilec");
    /**
     * markCommand and unmarkCommand share the OK slot and are handled the same way in
     * handleCommand: both toggle the focused item, after which the one matching its new highlight
     * state is put back with addCommand2.
     */
    private Command markCommand = new Command(DeviceInfo.localize("mark"), Command.OK, 1);
    private Command unmarkCommand = new Command(DeviceInfo.localize("unmark"), Command.OK, 1);
    /**
     * Shown in place of markCommand when multiSend is false; handleCommand queues event 708 when
     * an account is set, otherwise event 710.
     */
    private Command sendCommand = new Command(DeviceInfo.localize("send"), Command.OK, 1);
    /**
     * Every action goes through this queue and returns later in onValueEvent, so the handlers run
     * after the current call has finished, not inline.
     */
    private SessionManager services;
    /** Item kept for opening its catalogue after the download prompt */
    private Channel pendingItem = null;
    /** Selected account to upload to */
    private CogProviderData currentAccount;
    /** Cached account objects */
    private CogObject[] mediaItems;
    /** reference to multimedia viewer */
    private MediaDisplayCanvas openedViewer;
    /**
     * Changes the title, removes the back command, maps menu position 714 to event 725, and on
     * leaving opens screen 9 instead of returning to the parent screen.
     */
    private boolean sendOnly;
    /**
     * True only when sendOnly is false and either the account id is -2 or the loaded account
     * verifies; in that mode every media type is listed and items are not marked.
     */
    private boolean directSend;
    /**
     * Result of SyncManager.isVerified for the loaded account; when directSend is set without it,
     * returnToCallingScreen re-initialises the parent screen before going back.
     */
    private boolean accountLinked;
    /** Top level menu items */
    private MenuBuilder menuBuilder;
    /** Type of media files allowed */
    private int filterMode;
    /** Items are marked with the mark/unmark commands */
    private boolean multiSend;
    /**
     * 0 when no dialog is open, 719 or 720 while a rotation confirm is shown, 1101 while the
     * transfer-limit confirm is shown. Only the string onResult overload sets it back to 0.
     */
    private int pendingAction;
    /**
     * Maps a list position (Integer) to the payload of event 725; event 724 uses and clears it. It
     * is set to null when the screen is left, 725 creates it again, and 724 skips its sending step
     * while it is null.
     */
    private Hashtable pendingEdits = new Hashtable();
    /**
     * Instance helper for the send and detail calls (sendItems, createItem, modifyItem,
     * sendItemTo); the other SyncManager calls here are static.
     */
    private SyncManager mediaHelper;
    /**
     * Holds the item most recently passed to finishItem; the boolean onResult passes this one item
     * to confirmRotation.
     */
    private MediaListItem rotatingItem;

    /**
     * Same as the four-argument constructor with sendOnly false.
     */
    public FileSelector(long feedId, boolean limitMediaType, boolean photosOnly) {
        this(feedId, limitMediaType, photosOnly, false);
    }

    /**
     * Create the selector for the given account.
     */
    public FileSelector(long accountId,
                                    boolean limitMediaType, boolean photosOnly,
                                    boolean sendOnly) {
        // The empty title is replaced by setTitle in each branch below.
        super("", 4, 0);
        services = SessionManager.getInstance();
        app = ShoZu.getInstance();
        mediaHelper = new SyncManager();
        // Loaded from SyncManager first so the verification check can run; the non-direct branch
        // replaces it with the session object of class 1537 for the same id.
        currentAccount = SyncManager.loadAccount(accountId);
        this.sendOnly = sendOnly;
        accountLinked = SyncManager.isVerified(currentAccount);
        // For example, accountId -2 with sendOnly false gives directSend true whether or not the
        // account is verified, while sendOnly true always gives false.
        directSend = !sendOnly && (accountId == -2L ||
                accountLinked);
        try {
            if (directSend) {
                // -1 makes matchesFilter accept every media type.
                filterMode = -1;
                // Direct mode never offers the new-file command.
                removeCommand(newFileCommand);
                multiSend = false;
                if (accountLinked) {
                    setTitle(currentAccount.getName());
                    setBackground(ShoZu.customEmailIcon);
                } else {
                    setTitle(DeviceInfo.localize("sendtoanytitle"));
                    setBackground(ShoZu.sendToEmailIcon);
                }
            } else {
                // Non-direct mode rebuilds the account from the session object of class 1537 with
                // this id, so the value loaded above is discarded.
                currentAccount = new CogProviderData(services
                        .getObject(1537L,
                                accountId));
                // The two flags map to four modes: limited with photosOnly gives -1, limited
                // without gives 0, unlimited with photosOnly gives 1, unlimited without gives 2.
                // matchesFilter accepts a type only when it equals this value, or any type for -1.
                if (limitMediaType) {
                    filterMode =
                            photosOnly ? -1 : 0;
                } else {
                    filterMode =
                            photosOnly ? 1 : 2;
                }
                // Send-only mode always marks items and drops the back command, so the screen is
                // left through newFileCommand (event 721) instead.
                if (sendOnly) {
                    multiSend = true;
                    setTitle(DeviceInfo.localize("sendn"));
                    this.removeCommand(backCommand);
                } else {
                    setTitle(currentAccount.getName());
                    setBackground(ShoZu.sendToSiteIcon);
                    setHighlightColor(currentAccount.getColor());
                }
            }

            // The menus exist before the listeners are registered below, because onEvent and
            // confirmMenu touch menuBuilder.mainMenu as soon as callbacks arrive.
            menuBuilder = new MenuBuilder(this, 4);
            menuBuilder.buildMainMenu();

            // confirmMenu returns early unless this screen is in the listener list, so after
            // releaseResources or event 38 the menu is no longer rebuilt.
            services.addListener(this);
            services.addProgressListener(this);
            setCommandListener(this);
            setSelectionListener(this);
            // The list is left paused with a wait status; it is filled only when queued event 701
            // reaches onStart, after the loader below exists.
            markDirty();
            setPaused(true);
            setStatus(ListScreen.PLEASE_WAIT_SAVE, true);
            // The loader is created here but not started; onStart calls start before displayMedia
            // enqueues work on it.
            mediaList = new OneClickLoader(this, services, 4);
            services.queueValueEvent(new ValueEvent(701));
        } catch (Exception e) {
            // A failure here is logged and not rethrown, so the object can be left with only part
            // of its setup done.
            SessionManager.getLogger().logError(this, "<init>", e);
        }
    }

    /**
     * Positions handled here act directly; any other position is queued as an event with the same
     * number and null data, so onValueEvent takes its "start" path (for example 718 opens the
     * delete confirm first). -1 does nothing.
     */
    public void onMenuAction(MenuCommand mc) {
        switch (mc.getPosition()) {
            case -1:
                break;
            // Closes an open viewer first; only when no viewer is open does it stop the loader and
            // leave the screen.
            case 15:
                if (null != openedViewer) {
                    openedViewer.returnToCallingScreen();
                    openedViewer = null;
                } else {
                    releaseList();
                    this.returnToCallingScreen();
                }
                break;
            case 33:
                // The cache is cleared so displayMedia rebuilds the list from scratch.
                SyncManager.clearCache();
                displayMedia();
                break;
            case 707:
                services.queueValueEvent(new ValueEvent(707));
                break;
            case 714:
                // In send-only mode the detail form answers with 725, which stores the result in
                // pendingEdits instead of creating it at once with 714.
                if (sendOnly) {
                    services.queueValueEvent(new ValueEvent(725));
                } else {
                    services.queueValueEvent(new ValueEvent(714));
                }
                break;
            case 722:
                app.openHelp(false, this);
                break;
            case 723:
                app.exitApp(false);
                break;
            case 1101:
                // startTransfer records pendingAction 1101 before any dialog so the answer is
                // routed to the reconnect path.
                startTransfer();
                break;
            default:
                services.queueValueEvent(new ValueEvent(mc.getPosition()));
                break;
        }
    }

    /** Set menu enabled state and titles */
    public void confirmMenu() {
        try {
            // Menu state is only rebuilt while this screen is a registered listener.
            if (services.getListeners().indexOf(this) == -1) {
                return;
            }
            // The cancel entry is removed first and re-added below only when there is something to
            // cancel: the focused item's id has a file in services (no marks), or the class 113
            // queue is not empty (with marks).
            menuBuilder.mainMenu.removeChild(menuBuilder.cancelSaveItem);
            MediaListItem selection = (MediaListItem) getSelectedItem();
            StatusScreen.getInstance().updateSummary(menuBuilder.gotoFirstItem);
            // The go-to-list entry appears only while objects of class 1400 exist.
            if (!services.hasObjects(1400L)) {
                menuBuilder.gotoSubMenu.removeChild(menuBuilder.gotoListItem);
            } else {
                menuBuilder.gotoSubMenu.insertChild(menuBuilder.gotoListItem);
            }
            // The destination entry needs multiSend and objects of class 1538; in send-only mode
            // it is only removed, never inserted.
            if (multiSend) {
                if (!services.hasObjects(1538L)) {
                    menuBuilder.sendOtherSubMenu.removeChild(menuBuilder.destinationItem);
                } else if (!isSendOnly()) {
                    menuBuilder.sendOtherSubMenu.insertChild(menuBuilder.destinationItem);
                }
            } else {
                menuBuilder.sendOtherSubMenu.removeChild(menuBuilder.destinationItem);
            }
            // Entries that act on an item need a focused item; otherwise the else branch strips
            // them all.
            if (getItemCount() > 0 && getSelectedItem() != null) {

                menuBuilder.mainMenu.insertChild(menuBuilder.actionsMenuItem);
                menuBuilder.mainMenu.insertChild(menuBuilder.openItem);
                // In send-only mode the new-file entry is added to the menu on one device-model
                // family only.
                if (sendOnly && (DeviceInfo.isSonyEricssonModel())) {
                    menuBuilder.mainMenu.insertChild(menuBuilder.newFileItem);
                }
                // Removed here and re-added just below only in send-only mode, labelled with the
                // current account name.
                menuBuilder.mainMenu.removeChild(menuBuilder.sendToWebAltItem);
                if (multiSend || directSend) {
                    menuBuilder.mainMenu.insertChild(menuBuilder.sendOtherItem);
                } else {
                    menuBuilder.mainMenu.removeChild(menuBuilder.sendOtherItem);
                }
                // complete stays true unless a marked position has null item data; videosPresent
                // is set when any marked item has media type 1. Both feed the rotate rule for
                // marked items further down.
                boolean complete = true;
                boolean anyMarked = false;
                boolean videosPresent = false;
                // The rotate entries are first set from the focused item alone (type 0 with user
                // data); when items are marked, the branch further down sets them again from the
                // marked set.
                int[] indexes = getMarkedIndices();
                // rotation is offered for photos only
                if (selection.mediaType == 0 &&
                        selection.getUserData() != null) {
                    menuBuilder.actionsSubMenu.insertChild(menuBuilder.rotateLeftItem);
                    menuBuilder.actionsSubMenu.insertChild(menuBuilder.rotateRightItem);
                } else {
                    menuBuilder.actionsSubMenu.removeChild(menuBuilder.rotateLeftItem);
                    menuBuilder.actionsSubMenu.removeChild(menuBuilder.rotateRightItem);
                }
                if (indexes.length > 0) {
                    anyMarked = true;
                    for (int i = 0; i < indexes.length; i++) {
                        if (getItemData(indexes[i]) == null) {
                            complete = false;
                            break;
                        }
                    }
                    videosPresent = containsType(1, indexes);
                }
                if (sendOnly) {
                    menuBuilder.sendToWebAltItem.setText(DeviceInfo.localizeFormat("sendtox",
                            new String[]{currentAccount.getName()}, null));
                    menuBuilder.mainMenu.insertChild(menuBuilder.sendToWebAltItem);
                }
                // Items with user data get the edit entry, items without get the add entry; both
                // are removed first so only one is shown.
                boolean hasUserData = selection.getUserData() != null;
                menuBuilder.mainMenu.removeChild(menuBuilder.addDetailItem);
                menuBuilder.mainMenu.removeChild(menuBuilder.sendToWebItem);
                menuBuilder.mainMenu.removeChild(menuBuilder.editDetailItem);
                if (hasUserData) {
                    if (getItemCount() > 0) {
                        menuBuilder.mainMenu.insertChild(menuBuilder.editDetailItem);
                    }
                } else {
                    if (getItemCount() > 0) {
                        menuBuilder.mainMenu.insertChild(menuBuilder.addDetailItem);
                    }
                }
                // Nothing marked: the cancel entry depends on whether the focused item's Long user
                // data has a file in services.
                if (!anyMarked) {
                    if (selection != null &&
                            selection.getUserData() != null && services.hasFileForId(
                            ((Long) selection.getUserData()).longValue())) {
                        menuBuilder.mainMenu.insertChild(menuBuilder.cancelSaveItem);
                    }
                    // With no marks only "mark all" is offered.
                    menuBuilder.actionsSubMenu.removeChild(menuBuilder.unmarkAllItem);
                    menuBuilder.actionsSubMenu.insertChild(menuBuilder.markAllItem);
                    int selectedIndex = getSelectedIndex();
                    if (!sendOnly) {
                        CogProviderData account = null;
                        // The target account follows the focused item's media type: type 0 uses
                        // the primary account, any other type the secondary one. The send entry is
                        // added only when that account exists and at least one class 1537 object
                        // exists; mediaItems is fetched once here and refreshed by onEvent.
                        if (multiSend) {
                            if (selection.getMediaType() == 0) {
                                account = CogProviderData.loadPrimary(services);
                            } else {
                                account = CogProviderData.loadSecondary(services);
                            }
                            if (account != null) {
                                if (mediaItems == null) {
                                    mediaItems = services.getObjects(1537L);
                                }
                                if (mediaItems.length != 0 && getItemCount() > 0) {
                                    menuBuilder.sendToWebItem.setText(
                                            DeviceInfo.localizeFormat("sendtox",
                                                    new String[]{account.getName()},
                                                    null));
                                    menuBuilder.mainMenu
                                            .insertChild(menuBuilder.sendToWebItem);
                                }
                            }
                        } else {
                            // Without multiSend the mark and unmark entries follow whether the
                            // focused index is selected.
                            if (isSelected(selectedIndex)) {
                                menuBuilder.actionsSubMenu.removeChild(menuBuilder.markItem);
                                menuBuilder.actionsSubMenu.insertChild(menuBuilder.unmarkItem);
                            } else {
                                menuBuilder.actionsSubMenu.removeChild(menuBuilder.unmarkItem);
                                menuBuilder.actionsSubMenu.insertChild(menuBuilder.markItem);
                            }
                        }
                    }
                } else {
                    if (indexes.length == getItemCount()) {
                        menuBuilder.actionsSubMenu.removeChild(menuBuilder.markAllItem);
                        menuBuilder.actionsSubMenu.insertChild(menuBuilder.unmarkAllItem);
                    } else {
                        menuBuilder.actionsSubMenu.removeChild(menuBuilder.markAllItem);
                        menuBuilder.actionsSubMenu.insertChild(menuBuilder.unmarkAllItem);
                    }

                    // With marks, mark or unmark still follows the focused item.
                    if (isSelected(getSelectedIndex())) {
                        menuBuilder.actionsSubMenu.removeChild(menuBuilder.markItem);
                        menuBuilder.actionsSubMenu.insertChild(menuBuilder.unmarkItem);
                    } else {
                        menuBuilder.actionsSubMenu.removeChild(menuBuilder.unmarkItem);
                        menuBuilder.actionsSubMenu.insertChild(menuBuilder.markItem);
                    }

                    // With marks the cancel entry depends on the class 113 queue rather than the
                    // focused item.
                    if (services.countQueuedObjects(113L) > 0) {
                        menuBuilder.mainMenu.insertChild(menuBuilder.cancelSaveItem);
                    }
                    // With marks the send label names currentAccount, not the per-type account
                    // used when nothing is marked.
                    if (!sendOnly) {
                        if (currentAccount == null) {
                            menuBuilder.mainMenu.removeChild(menuBuilder.sendToWebItem);
                        } else {
                            menuBuilder.sendToWebItem.setText(
                                    DeviceInfo.localizeFormat("sendtox",
                                            new String[]{currentAccount.getName()}, null));
                            menuBuilder.mainMenu.insertChild(menuBuilder.sendToWebItem);
                        }
                    }
                    // Marked items can be rotated only when none is of type 1 and every marked
                    // position has item data.
                    if (!videosPresent && complete) {
                        menuBuilder.actionsSubMenu.insertChild(menuBuilder.rotateLeftItem);
                        menuBuilder.actionsSubMenu.insertChild(menuBuilder.rotateRightItem);
                    } else {
                        menuBuilder.actionsSubMenu.removeChild(menuBuilder.rotateLeftItem);
                        menuBuilder.actionsSubMenu.removeChild(menuBuilder.rotateRightItem);
                    }
                }
            } else {
                // No focused item: every entry that needs one is removed.
                menuBuilder.mainMenu.removeChild(menuBuilder.actionsMenuItem);
                menuBuilder.mainMenu.removeChild(menuBuilder.openItem);
                menuBuilder.mainMenu.removeChild(menuBuilder.sendOtherItem);
                menuBuilder.mainMenu.removeChild(menuBuilder.sendToWebAltItem);
                menuBuilder.mainMenu.removeChild(menuBuilder.editDetailItem);
                menuBuilder.mainMenu.removeChild(menuBuilder.addDetailItem);
                menuBuilder.mainMenu.removeChild(menuBuilder.sendToWebItem);
            }
            // Runs after the menu tree has been adjusted.
            super.confirmMenu();
        } catch (Exception e) {
            SessionManager.getLogger().logError(this, "showMenu()", e);
        }
    }

    public void releaseList() {
        // After this mediaList is null; displayMedia and refreshItem use it without a check, while
        // markItemChanged skips the enqueue.
        if (null != mediaList) {
            mediaList.reset();
            mediaList = null;
        }
    }

    /** Reset any resources */
    public void releaseResources() {
        // Undoes both listener registrations made in the constructor and empties the list; once
        // unregistered, confirmMenu returns without changes.
        SyncManager.clearCache();
        services.removeListener(this);
        services.removeProgressListener(this);
        openedViewer = null;
        clearItems();
        System.gc();
    }

    /**
     * Leave this screen, releasing its resources.
     */
    protected synchronized void returnToCallingScreen() {
        // The menu action is cleared before the resources are released.
        menuBuilder.mainMenu.setAction(null);
        releaseResources();
        // Nulling the map makes event 724 skip its sending step; event 725 creates a new map if it
        // runs again.
        if (null != pendingEdits) {
            pendingEdits.clear();
            pendingEdits = null;
        }
        if (!sendOnly) {
            // In this mode the parent screen must be a SendToEmailScreen, since it is cast and
            // re-initialised before returning.
            if (directSend && (!accountLinked)) {
                ((SendToEmailScreen) getParentScreen()).init();
            }
            super.returnToCallingScreen();
        } else {
            // Send-only mode opens screen 9 instead of going back to the parent screen.
            app.openScreen(9, false);
        }
    }

    /** Forward a confirmed action as an event */
    public void dispatchAction(Object source, int action) {
        // Makes this screen current again, then re-queues each listed action with the given source
        // as the event source; unlisted codes are dropped. 714 and 725 share one case and keep
        // their own code.
        app.setCurrentScreen(this);
        switch (action) {
            case 702:
                services.queueValueEvent(new ValueEvent(source, 702));
                break;
            case 708:
                services.queueValueEvent(new ValueEvent(source, 708));
                break;
            case 709:
                services.queueValueEvent(new ValueEvent(source, 709));
                break;
            case 710:
                services.queueValueEvent(new ValueEvent(source, 710));
                break;
            case 711:
                services.queueValueEvent(new ValueEvent(source, 711));
                break;
            case 712:
                services.queueValueEvent(new ValueEvent(source, 712));
                break;
            case 713:
                services.queueValueEvent(new ValueEvent(source, 713));
                break;
            case 714:
            case 725:
                services.queueValueEvent(new ValueEvent(source, action));
                break;
            case 715:
                services.queueValueEvent(new ValueEvent(source, 715));
                break;
            case 717:
                services.queueValueEvent(new ValueEvent(source, 717));
                break;
            case 718:
                services.queueValueEvent(new ValueEvent(source, 718));
                break;
            default:
                break;
        }
    }

    public void onEvent(int t, Object o1, Object o2) {
        // The cancel entry is hidden whenever the class 113 queue is empty, even for events with
        // no object.
        if (services.countQueuedObjects(113L) == 0) {
            // nothing shared: hide the cancel save item
            menuBuilder.mainMenu.removeChild(menuBuilder.cancelSaveItem);
        }
        if (o2 == null) {
            return;
        }
        // Event types 6, 7, 9 and 10 hand the object to SyncManager.notifyResult with the loader;
        // a change to a class 1537 object also refreshes the cached mediaItems that confirmMenu
        // checks.
        if (t == 6 || t == 9 ||
                t == 7 || t == 10) {
            CogObject item = (CogObject) o2;
            SyncManager.notifyResult(null, item, mediaList);
            if (item.getClassId() == 1537L) {
                mediaItems = services.getObjects(1537L);
            }
        }

        // Type 8 clears the image and data of every item whose Long data equals the object id; the
        // loop does not stop at the first match, and items without data are skipped.
        if (t == 8) {
            CogObject id = (CogObject) o2;
            for (int index = 0; index < getItemCount(); index++) {
                Long data = (Long) getItemData(index);
                if (data != null && id.getObjectId() == data.longValue()) {
                    setItemImage(index, null);
                    setItemData(index, null);
                    repaint();
                }
            }
        }

        // Kept so a later prompt answered with code 0 can open the catalogue for this channel.
        if (t == 7 &&
                null != o2 && ((CogObject) o2).getClassId() == 1380L) {
            // keep the item for opening its catalogue later
            pendingItem = new Channel(((CogObject) o2));
        }

        // Type 6 for class 1381 while the catalogue screen is active shows the download prompt
        // once: the active flag is cleared first, and transferPending routes the answer to the
        // catalogue branch of onResult, which reads pendingItem set by an earlier type 7 event.
        if (t == 6 &&
                null != o2 && ((CogObject) o2).getClassId() == 1381L &&
                ProgramCatalogueScreen.active) {
            ProgramCatalogueScreen.active = false;
            transferPending = true;
            WarningScreen continueWarning =
                    new WarningScreen(ShoZu.strings.getString("zucast.channeldownload.title"),
                            app, this);
            continueWarning.showDialog(ShoZu.strings.getString("zucast.channeldownload.prompt"),
                    "");
            continueWarning.setMode(0);
            app.showScreen(continueWarning);
        }
    }

    /**
     * The form answers with event 717 and data, which marks the selected items synced and hides
     * the cancel entry.
     */
    private void confirmCancelSave() {
        app.showFormScreen(ShoZu.strings.getString("cancelsavetitle"),
                ShoZu.strings.getString("cancelsavetitle"), "", 0,
                717, this);
    }

    /**
     * Labels ending in the file separator are treated as folders and refused. If
     * SyncManager.countChanged reports items in the change log, that count is shown; otherwise the
     * marked count is shown, at least 1 so the focused item counts when nothing is marked. Either
     * form answers with event 718.
     */
    private void confirmDelete() {
        int index = getSelectedIndex();
        if (index >= 0) {
            if (getItemLabel(index).endsWith(FileCacheUtil.FILE_SEPARATOR)) {
                app.showAlertText(ShoZu.strings.getString("deldir"));
            } else {
                int inlogCount = 0;
                inlogCount = SyncManager.countChanged(getSelectedItems(),
                        (MediaListItem) getSelectedItem());
                if (inlogCount > 0) {
                    app.showFormScreen(ShoZu.strings.getString("deletetitle"),
                            ShoZu.strings.format("deleteinchangelog",
                                    new String[0], new int[]{inlogCount}),
                            "", 0,
                            718, this);
                } else {
                    int confirmCount = getMarkedCount();
                    if (confirmCount == 0) {
                        confirmCount = 1;
                    }
                    app.showFormScreen(ShoZu.strings.getString("deletetitle"),
                            ShoZu.strings.format("deleteitems",
                                    new String[0], new int[]{confirmCount}),
                            "", 0,
                            718, this);
                }
            }
        }
    }

    /** Bring up a generic transfer confirm screen for the current operation. */
    private void launchAction(int sourceScreen, int direction) {
        // Stops the focused item's player before the transfer screen opens; does nothing when no
        // item is focused. direction is passed through, so rotation also uses this path with code
        // 714.
        MediaListItem item = (MediaListItem) getSelectedItem();
        if (item != null) {
            item.closePlayer();
            app.showTransferScreen(currentAccount, getBackground(),
                    sourceScreen, direction, item, this);
        }
    }

    /** Start generic site selector and send to confirm. */
    private void launchPicker(int sourceScreen) {
        // Builds media flags from the marked items: 1 when any is type 0, 2 when any is type 1, so
        // a photo and a video marked give 3. With nothing marked the focused item decides: type 0
        // gives 1, any other type gives 2. The site select answers with event 713, whose data is
        // used as a CogProviderData.
        if (getSelectedIndex() >= 0) {
            // collect the media types of the marked items
            int[] selectedItems = getMarkedIndices();
            ListEntry list = new ListEntry(0, 0);
            int filters = 0;
            if (containsType(0,
                    selectedItems)) {
                filters |= 1;
            }
            if (containsType(1,
                    selectedItems)) {
                filters |= 2;
            }
            if (selectedItems.length == 0) {
                int index = getSelectedIndex();
                if (index != -1 &&
                        ((MediaListItem) getSelectedItem()).mediaType == 0) {
                    filters |= 1;
                } else {
                    filters |= 2;
                }
            }
            list.setMediaFlags(filters);
            app.showSiteSelect(sourceScreen, list, this);
        }
    }

    /**
     * Start the transfer screen for the given action.
     */
    private void openPicker(int sourceScreen) {
        if (getSelectedIndex() >= 0) {
            // Only code 710 opens the transfer screen, with direction 0; other codes are ignored.
            switch (sourceScreen) {
                case 710:
                    launchAction(710, 0);
                    break;
                default:
                    break;
            }
        }
    }

    public void applyOptions(ConnectionInfo connData) {
        // The warning is shown when selected items exist, yet shareItem below still receives only
        // the focused item.
        MediaListItem[] sharedItems = getSelectedItems();
        if (sharedItems != null && sharedItems.length > 0) {
            app.showAlertScreen(ShoZu.strings.getString("multiplewarn"), this);
        }
        SyncManager.shareItem(0, connData,
                (MediaListItem) getSelectedItem(), mediaList);
        // The cancel entry is inserted without checking the queue.
        menuBuilder.mainMenu.insertChild(menuBuilder.cancelSaveItem);
    }

    private void rotateSelected(int direction) {
        // Marked items: each type 0 item with user data gets the placeholder thumbnail, is
        // unmarked by toggleItem, is passed to finishItem with its position and gets its own
        // confirm dialog. Items of other types are skipped.
        int[] selectedIndices = getMarkedIndices();
        if (selectedIndices.length > 0) {
            for (int n = 0; n < selectedIndices.length; n++) {
                rotatingItem =
                        (MediaListItem) getItem(selectedIndices[n]);
                if (rotatingItem.getMediaType() == 0 &&
                        rotatingItem.getUserData() != null) {
                    rotatingItem.setThumbnail(ShoZu.phImageIcon);
                    toggleItem(selectedIndices[n]);
                    SyncManager.finishItem(rotatingItem, direction,
                            selectedIndices[n], mediaList);
                    showRotateConfirm();
                }
            }
        } else {
            // Nothing marked: a focused type 0 item without user data goes through the transfer
            // screen with code 714 and the direction; one with data is rotated and its inline
            // player restarted. Direction is -1 for event 719 and 1 for event 720.
            rotatingItem = (MediaListItem) getItem(getSelectedIndex());
            if (rotatingItem.getMediaType() == 0) {
                if (rotatingItem.getUserData() == null) {
                    launchAction(714, direction);
                } else {
                    SyncManager.finishItem(rotatingItem, direction,
                            getSelectedIndex(), mediaList);

                    rotatingItem.resetAnimation();
                    rotatingItem.startInline();
                    showRotateConfirm();
                }
            }
        }
    }

    private void showRotateConfirm() {
        // The form reports back to onResult(boolean, Object), which uses pendingAction (719 or
        // 720) to pick the rotation to confirm.
        ShareForm shareForm = new ShareForm();
        shareForm.setTitle(ShoZu.strings.getString("rotateconfirm.title"));
        shareForm.setup(this, this, "",
                ShoZu.strings.getString("rotateconfirm.message"),
                this, this, false);
        shareForm.returnToHost();
    }

    /**
     * The thresholds come from the resource keys "sizelimitwarn" and "sizelimit", in bytes. Checks
     * run in order: account status, folder label, same-destination check (only when called with
     * 708), size, then item count; each refusal shows a form or alert and returns.
     */
    private void confirmSend(boolean acknowledged, int sourceScreen) {
        int index = getSelectedIndex();
        int uploadWarn =
                SessionManager.resources.getInt("sizelimitwarn");
        int uploadErr =
                SessionManager.resources.getInt("sizelimit");
        if (index >= 0) {
            // An account with a non-zero status gets the warning form, whose answer is event 708
            // with data; that path sends without repeating these checks.
            if (currentAccount != null && currentAccount.getStatus() != 0) {
                String acctName = currentAccount.getName();
                app.showFormScreen(ShoZu.strings.getString("confirmsendtitle"),
                        ShoZu.strings.format("unauthwarn.subtitle",
                                new String[]{acctName, acctName, acctName},
                                new int[0]),
                        "", 1,
                        708, this);
            } else {
                String name = getItemLabel(index);
                if (name.endsWith(FileCacheUtil.FILE_SEPARATOR)) {
                    app.showAlertText(ShoZu.strings.getString("senddir"));
                } else {
                    int size = 0;
                    int[] selection = getMarkedIndices();
                    int selected = selection.length;
                    // Called with 708, the method looks for the account's record id in each item's
                    // upload list; a match shows a form answering with event 709, which calls back
                    // with 709 and so skips this check on the second pass.
                    if (sourceScreen == 708) {
                        String id =
                                currentAccount == null ? "" : Long.toString(currentAccount.getRecordId());
                        boolean shareThis = false;
                        if (selected == 0) {
                            ProfileItem info = SyncManager.getItemInfo((MediaListItem) getSelectedItem());
                            if (info != null &&
                                    info.getUploads().indexOf(id) != -1) {
                                shareThis = true;
                            }
                        } else {
                            for (int i = 0; i < selected; i++) {
                                ProfileItem info =
                                        SyncManager.getItemInfo((MediaListItem) getItem(selection[i]));
                                if (info != null &&
                                        info.getUploads().indexOf(id) != -1) {
                                    shareThis = true;
                                    break;
                                }
                            }
                        }
                        if (shareThis) {
                            app.showFormScreen(ShoZu.strings.getString("confirmsendtitle"),
                                    ShoZu.strings.getString("dstsameup"),
                                    "", 0,
                                    709, this);
                            return;
                        }
                    }
                    size = SyncManager.totalSize(getSelectedItems(),
                            (MediaListItem) getSelectedItem());
                    // With acknowledged false any size above the warning threshold stops here.
                    // Several items get a warning form; a single item below the hard limit gets a
                    // warning form, otherwise an error with sizes in KB: 3,000,000 bytes against a
                    // limit of 2,000,000 shows 2929 and 1953.
                    if (size > uploadWarn && !acknowledged) {
                        if (selected > 1) {
                            app.showFormScreen(ShoZu.strings.getString("confirmsendtitle"),
                                    ShoZu.strings.getString("muploadsizewarn"),
                                    "", 0,
                                    708, this);
                        } else {
                            if (size < uploadErr) {
                                app.showFormScreen(ShoZu.strings.getString("confirmsendtitle"),
                                        ShoZu.strings.format("uploadsizewarn",
                                                new String[]{name}, new int[0]) +
                                                ShoZu.strings.getString("continueq"),
                                        "", 0,
                                        708, this);
                            } else {
                                app.showAlertText(
                                        ShoZu.strings.format("continueerr",
                                                new String[]{name},
                                                new int[]{size / 1024,
                                                        uploadErr / 1024}));
                            }
                        }
                        return;
                    }
                    // Several items: an empty total gives the "nothingsaved" alert, otherwise a
                    // form with the count and size in KB, so 3 items of 5,242,880 bytes show 3 and
                    // 5120. A single item or no marks is sent at once.
                    if (selected > 1) {
                        if (selected == 0) {
                            selected = 1;
                        }
                        if (size == 0) {
                            app.showAlertText(ShoZu.strings.getString(
                                    "nothingsaved"));
                        } else {
                            app.showFormScreen(ShoZu.strings.getString("confirmsendtitle"),
                                    ShoZu.strings.format("nitemstoweb",
                                            new String[0], new int[]{
                                                    selected, size / 1024}),
                                    "", 0,
                                    708, this);
                        }
                    } else {
                        // A non-zero result from sendItems adds the cancel entry.
                        if (mediaHelper.sendItems(currentAccount,
                                getSelectedItems(),
                                (MediaListItem) getSelectedItem(), mediaList) != 0) {
                            menuBuilder.mainMenu.insertChild(menuBuilder.cancelSaveItem);
                        }
                        repaint();
                    }
                }
            }
        }
    }

    public void release() {
        MediaListItem item = (MediaListItem) getSelectedItem();
        if (item != null) {
            // Stops the focused item's player, if any.
            item.closePlayer();
        }
    }

    /** Display the selected media item */
    public void openSelected(MediaListItem o, boolean scaleUp) {
        try {
            if (o != null) {
                String title = o.getTitle();
                String description = o.getSubtitle();
                // The viewer URL is the item URL followed by its title.
                String url = o.getUrl() + title;
                ProfileItem info = SyncManager.getItemInfo(o);
                MediaDisplayCanvas mediaDisplay = null;
                try {
                    // A missing subtitle is replaced by the title up to its last dot, so
                    // "beach.jpg" gives "beach"; a title with no dot makes substring throw, which
                    // the Throwable handler below turns into a return to the list.
                    if (description == null) {
                        description = title.substring(0, title.lastIndexOf('.'));
                    }
                    mediaDisplay = new MediaDisplayCanvas(url, description, info,
                            currentAccount, this, scaleUp);
                    MainCanvas.getInstance().setScreen(mediaDisplay);
                    mediaDisplay.setParentScreen(this); // a viewer opened from the last one still returns to this list
                } catch (Throwable ex) {
                    // On any failure the half-made viewer releases its media, the list is shown
                    // again and openedViewer stays null, so menu position 15 leaves the screen
                    // instead.
                    if (mediaDisplay != null) {
                        mediaDisplay.releaseMedia();
                    }
                    app.getDisplayManager().setScreen(this);
                    openedViewer = null;
                    return;
                }
                // Set only after the viewer is on screen; the next event other than 719 or 720
                // releases it in onValueEvent.
                openedViewer = mediaDisplay;
            }
        } catch (Exception e) {
            SessionManager.getLogger().logError(this, "openSelected()", e);
        }
    }

    /**
     * Reload the list of local media files from the media cache.
     */
    public void displayMedia() {
        try {
            // The loader queue is emptied and a -9 entry enqueued before the items are cleared; a
            // -99 entry is enqueued after a successful load.
            setPaused(true);
            MediaListItem[] items;
            mediaList.clearQueue();
            mediaList.enqueue(new MediaEntry(-9, null, null));
            clearItems();
            SyncManager.clearCache();
            // Rebuilds the cache with the current filter before the items are read.
            SyncManager.refreshCache(filterMode, false);
            items = SyncManager.cache.getItems();
            if ((items != null) && (items.length > 0)) {
                int index;
                // Send-only mode keeps items whose type passes matchesFilter and whose timestamp
                // is later than lastSyncTime: with lastSyncTime 1000, items stamped 900 and 1200
                // leave only the second.
                if (isSendOnly()) {
                    Vector filtered = new Vector();
                    for (index = 0; index < items.length; index++) {
                        MediaListItem item =
                                items[index];
                        if (matchesFilter(item.getMediaType()) &&
                                (item.getTimestamp() > lastSyncTime)) {
                            filtered.addElement(item);
                        }
                    }
                    items = new MediaListItem[filtered.size()];
                    filtered.copyInto(items);
                }
                loadItems(items);
                // Outside send-only mode lastSyncTime moves to the first cached item's timestamp
                // and is saved in scratch slot 2; a failure while saving is ignored, leaving the
                // in-memory value updated.
                if (!isSendOnly()) {
                    long most = SyncManager.cache.getFirst().getTimestamp();
                    if (lastSyncTime != most) {
                        try {
                            lastSyncTime = most;
                            SessionManager.getInstance().setScratchLong(2,
                                    lastSyncTime);
                        } catch (Exception e) {
                        }
                    }
                }
                // The cache and array are dropped after loading so their memory can be reclaimed.
                SyncManager.cache = null;
                items = null;
                mediaList.enqueue(new MediaEntry(-99, null, null));
                setPaused(false);
                addDeleteCommand();
            } else {
                // Empty cache: the status shows the text describeTypes gives for this filter and
                // the delete command is removed.
                setStatus(SyncManager.describeTypes(filterMode), false);
                setPaused(false);
                removeDeleteCommand();
            }
            clearStatus();
        } catch (OutOfMemoryError o) {
            // Out of memory is only logged; the menu sync below still runs.
            SessionManager.getLogger().log(3,
                    "outofmem in UnifiedFileSelector.displayMedia");
            ShoZu.getInstance().logInfo("outofmem");
        } catch (Throwable t) {
            SessionManager.getLogger().logError(this, "displayMedia()", t);
            setStatus(SyncManager.describeTypes(filterMode), false);
        }
        // Runs whatever happened above, so the cancel entry, menu entries and commands always
        // match the current item count.
        try {
            if (services.countQueuedObjects(113L) != 0) {
                menuBuilder.mainMenu.insertChild(menuBuilder.cancelSaveItem);
            } else {
                menuBuilder.mainMenu.removeChild(menuBuilder.cancelSaveItem);
            }
            if (getItemCount() > 0) {
                menuBuilder.mainMenu.insertChild(menuBuilder.sendOtherItem);
                menuBuilder.mainMenu.insertChild(menuBuilder.openItem);
                menuBuilder.mainMenu.insertChild(menuBuilder.actionsMenuItem);
                menuBuilder.mainMenu.removeChild(menuBuilder.selectMenuItem);
                if (isSendOnly()) {
                    addCommand2(newFileCommand);
                }
                // The OK slot gets markCommand when marking is on, otherwise sendCommand.
                if (multiSend) {
                    addCommand2(markCommand);
                } else {
                    addCommand2(sendCommand);
                }
            } else {
                // With no items all item commands are removed and the select entry is shown with
                // style 0.
                this.removeCommand(markCommand);
                this.removeCommand(unmarkCommand);
                this.removeCommand(sendCommand);
                menuBuilder.selectMenuItem.setStyle(0);
                menuBuilder.mainMenu.insertChild(menuBuilder.selectMenuItem);
                menuBuilder.mainMenu.removeChild(menuBuilder.sendOtherItem);
                menuBuilder.mainMenu.removeChild(menuBuilder.openItem);
                menuBuilder.mainMenu.removeChild(menuBuilder.actionsMenuItem);
            }
        } catch (Exception e) {
            SessionManager.getLogger().logError(this, "displayMedia()", e);
        }
    }

    private boolean matchesFilter(int mediatype) {
        // -1 accepts every type; any other value accepts only the equal type, so filterMode 1
        // keeps only type 1.
        return ((filterMode == -1) ||
                (filterMode == mediatype));
    }

    public void onValueEvent(int itemId, Object data) {
        // Any event other than the two rotations releases an open viewer first, so rotating from
        // the viewer keeps it open.
        if (openedViewer != null &&
                itemId != 719 &&
                itemId != 720) {
            openedViewer.releaseMedia();
            openedViewer = null;
        }
        switch (itemId) {
            // Unregisters this screen so it no longer receives events, then opens screen 5.
            case 38:
                services.removeListener(this);
                app.openScreen(5, false);
                break;
            case 604:
                // After marking or unmarking everything, onIndexSelected resets the mark or unmark
                // command for the focused item.
                selectAll();
                onIndexSelected(getSelectedIndex());
                break;
            case 701:
                onStart();
                break;
            case 703:
            case 704:
                activateFocused();
                onIndexSelected(getSelectedIndex());
                break;
            case 706:
                deselectAll();
                onIndexSelected(getSelectedIndex());
                break;
            case 707:
                openSelected((MediaListItem) getSelectedItem(),
                        false);
                break;
            case 708:
                // Data means a confirm form was accepted, so the items are sent without checks;
                // null starts confirmSend.
                if (data != null) {
                    if (mediaHelper.sendItems(currentAccount,
                            getSelectedItems(),
                            (MediaListItem) getSelectedItem(), mediaList) != 0) {
                        menuBuilder.mainMenu.insertChild(menuBuilder.cancelSaveItem);
                    }
                    repaint();
                } else {
                    confirmSend(false, 708);
                }
                break;
            case 709:
                confirmSend(false, 709);
                break;
            case 710:
                if (data != null) {
                    ConnectionInfo connData = (ConnectionInfo) data;
                    applyOptions(connData);
                } else {
                    // Without data: when the first class 1400 object has a token the transfer
                    // screen opens, otherwise a destination form opens with legacy command 209,
                    // whose completion in onTaskDone queues 710 again.
                    UserSettings feedSettings =
                            new UserSettings(services.getFirstObject(1400L));
                    if (feedSettings.hasToken()) {
                        openPicker(itemId);
                    } else {
                        DestinationEditForm selector =
                                new DestinationEditForm(null, null, null, this, 209,
                                        ShoZu.sendToEmailIcon);
                        app.showScreen(selector);
                    }
                }
                break;
            case 713:
                if (data == null) {
                    launchPicker(itemId);
                } else {
                    // Data is the account chosen in the site select; a non-zero send result shows
                    // the cancel entry.
                    if (mediaHelper.sendItems((CogProviderData) data, getSelectedItems(),
                            (MediaListItem) getSelectedItem(), mediaList) != 0) {
                        menuBuilder.mainMenu.insertChild(menuBuilder.cancelSaveItem);
                    }
                    repaint();
                }
                break;
            case 714:
                if (data != null) {
                    // Data is the completed detail, created for the focused item; without data the
                    // detail form opens.
                    ConfigItem emailInfo = (ConfigItem) data;
                    mediaHelper.createItem(emailInfo, (MediaListItem) getSelectedItem());
                } else {
                    launchAction(714, 0);
                }
                break;
            case 715:
                if (data != null) {
                    ConfigItem emailSettings = (ConfigItem) data;
                    mediaHelper.modifyItem(emailSettings, (MediaListItem) getSelectedItem());
                    repaint();
                } else {
                    launchAction(715, 0);
                }
                break;
            case 717:
                // Data means the cancel was confirmed: the selected items are marked synced.
                if (data != null) {
                    SyncManager.markSynced(currentAccount, getSelectedItems(),
                            (MediaListItem) getSelectedItem());
                    menuBuilder.mainMenu.removeChild(menuBuilder.cancelSaveItem);
                } else {
                    confirmCancelSave();
                }
                break;
            case 718:
                if (data != null) {
                    // Confirmed delete: wait status, delete, then reload the whole list.
                    setStatus(ListScreen.PLEASE_WAIT_SAVE, true);
                    SyncManager.deleteItems(getSelectedItems(),
                            (MediaListItem) getSelectedItem());
                    displayMedia();
                } else {
                    confirmDelete();
                }
                break;
            case 719:
                // pendingAction is set before rotating so the confirm answer in onResult picks the
                // matching direction.
                pendingAction = 719;
                rotateSelected(-1);
                break;
            case 720:
                pendingAction = 720;
                rotateSelected(1);
                break;
            case 721:
                // With data the return is delayed by 1000 ms on the background timer; with null it
                // happens at once.
                if (data != null) {
                    SessionManager.getBackgroundTimer().schedule(
                            new DelayedReturnTask(this), 1000);
                } else {
                    returnToCallingScreen();
                }
                break;
            case 724:
                // Each marked position with a stored detail creates it; others are sent plainly to
                // currentAccount. With marks at 2 and 5 and a detail only for 5, item 2 is sent
                // and item 5 created. Without marks the focused position is used.
                if (null != pendingEdits) {
                    int[] indices = getMarkedIndices();
                    ConfigItem config;
                    if ((null != indices) && (indices.length > 0)) {
                        int count = indices.length;
                        config = null;
                        for (int n = 0; n < count; n++) {
                            config =
                                    (ConfigItem) pendingEdits.get(new Integer(indices[n]));
                            if (null != config) {
                                mediaHelper.createItem(config,
                                        (MediaListItem) getItem(indices[n]));
                            } else {
                                mediaHelper.sendItemTo(
                                        (MediaListItem) getItem(indices[n]),
                                        currentAccount, mediaList);
                            }
                        }
                    } else {
                        config =
                                (ConfigItem) pendingEdits.get(new Integer(getSelectedIndex()));
                        if (null != config) {
                            mediaHelper.createItem(config,
                                    (MediaListItem) getSelectedItem());
                        } else {
                            mediaHelper.sendItemTo(
                                    (MediaListItem) getSelectedItem(),
                                    currentAccount, mediaList);
                        }
                    }
                    pendingEdits.clear();
                }
                // Queues 721 with a non-null object, so leaving goes through the delayed timer
                // path.
                services.queueValueEvent(new ValueEvent(new Object(), 721));
                break;
            case 725:
                // The detail is stored under the focused position after activateFocused; without
                // data the detail form opens with code 725.
                if (null != data) {
                    if (null == pendingEdits) {
                        pendingEdits = new Hashtable();
                    }
                    activateFocused();
                    pendingEdits.put(new Integer(getSelectedIndex()), data);
                } else {
                    launchAction(725, 0);
                }
                break;
            default:
                break;
        }
    }

    /** Start loading and show the media list */
    private void onStart() {
        // The loader starts before displayMedia enqueues work on it.
        mediaList.start();
        if (mediaItems == null) {
            mediaItems = services.getObjects(1537L);
        }
        displayMedia();
        // Device types 2 and 17 resume the session once while the interactive flag is set, then
        // clear the flag.
        if ((SessionManager.getDeviceType() == 2) ||
                (SessionManager.getDeviceType() == 17)) {
            if (SessionManager.interactive) {
                services.resume();
                SessionManager.interactive = false;
            }
        }
        // The menu is attached after the list is filled.
        setMenu(menuBuilder.mainMenu);
        if (isSendOnly()) {
            addCommand2(newFileCommand);
        }
    }

    public void onTaskDone(Object o1, int legacyCommand) {
        // Only command 209, from the destination form, comes back here; it restores this screen
        // and retries event 710.
        if (legacyCommand == 209) {
            app.setCurrentScreen(this);
            services.queueValueEvent(new ValueEvent(710));
        }
    }

    public void onCancel() {
        app.setCurrentScreen(this);
    }

    /** Handle the answer of a confirm dialog */
    public void onResult(String response, int responseCode) {
        // Code 0 opens the catalogue when a download prompt is pending, otherwise reconnects when
        // the transfer check is pending. Any other code shows this list again, except for the
        // transfer check. pendingAction is always reset to 0.
        if (responseCode == 0) {
            if (transferPending) {
                transferPending = false;
                ProgramCatalogueScreen store = app.getStore();
                store.openCatalogue(pendingItem.getTitle(),
                        currentAccount, pendingItem.getChannelId());
                app.showScreen(store);
            } else if (pendingAction == 1101) {
                services.reconnect();
            }
        } else {
            if (pendingAction != 1101) {
                MainCanvas.getInstance().setScreen(this);
            }
        }
        pendingAction = 0;
    }

    public boolean isSendOnly() {
        return sendOnly;
    }

    public void onIndexSelected(int index) {
        // update menu options
        if (index == getSelectedIndex() &&
                index != -1 && multiSend) {
            if (((MediaListItem) this.getSelectedItem()).isHighlighted()) {
                addCommand2(unmarkCommand);
            } else {
                addCommand2(markCommand);
            }
        }
    }

    /** Add support for mark/unmark in multiselect mode if supported.  */
    public void handleCommand(Command c, boolean runnable,
                              Screen forwardScreen) {
        // Mark and unmark toggle the focused item; send queues 708 with an account or 710 without;
        // delete queues 718. These commands then still reach the base class below, while the
        // new-file command in send-only mode leaves the screen at once instead.
        if (markCommand.equals(c) || unmarkCommand.equals(c)) {
            toggleItem(getSelectedIndex());
            if (((MediaListItem) getSelectedItem()).isHighlighted()) {
                addCommand2(unmarkCommand);
            } else {
                addCommand2(markCommand);
            }
        } else if (sendCommand.equals(c)) {
            if (null != currentAccount) {
                services.queueValueEvent(new ValueEvent(708));
            } else {
                services.queueValueEvent(new ValueEvent(710));
            }
        } else if (deleteCommand.equals(c)) {
            services.queueValueEvent(new ValueEvent(718));
        }
        if (sendOnly && newFileCommand.equals(c)) {
            onValueEvent(721, null);
        } else {
            super.handleCommand(c, runnable, forwardScreen);
        }
    }

    public void onProgress(int transferId, long transfer,
                           long upload, long download,
                           long total, long progress) {
        // Only transfer id 1 is handled: the first item whose Long user data equals the transfer
        // id gets the totals, and the search stops there.
        switch (transferId) {
            case 1:
                for (int i = 0; i < getItemCount(); i++) {
                    MediaListItem item =
                            (MediaListItem) getItem(i);
                    Object tag = item.getUserData();
                    if (tag instanceof Long) {
                        long id = ((Long) tag).longValue();
                        if (id == transfer) {
                            item.setTotal(total);
                            item.setUploaded(progress);
                            return;
                        }
                    }
                }
                break;
        }
    }

    protected void markItemChanged(int index) {
        MediaListItem item = (MediaListItem) getItem(index);
        // A four-value entry including the timestamp is queued, and skipped once releaseList has
        // cleared the loader.
        if (null != mediaList) {
            mediaList.enqueue(new MediaEntry(
                    index, item.getUrl(), item.getTitle(), item.getTimestamp()));
        }
    }

    protected void refreshItem(int index) {
        MediaListItem item = (MediaListItem) getItem(index);
        // In layout mode 2 the placeholder preview is shown, otherwise the thumbnail is cleared,
        // before a three-value entry is queued to load it again.
        if (getLayoutMode() == 2) {
            item.setPreview(ShoZu.phThumbIcon);
        } else {
            item.setThumbnail(null);
        }
        mediaList.enqueue(
                new MediaEntry(index, item.getUrl(), item.getTitle()));
    }

    /**
     * Select the item at the given index. In thumbnail mode the previously
     * selected item is notified first.
     *
     * @param index the index to highlight
     */
    public void setSelectedIndex(int index) {
        int oldIndex = getSelectedIndex();
        // In layout mode 2 the animation of the item losing focus is reset before the base class
        // moves the selection.
        if ((this.layoutMode == 2) &&
                (oldIndex != -1)) {
            ((MediaListItem) getItem(oldIndex)).resetAnimation();
        }
        super.setSelectedIndex(index);
    }

    /** Returns the selected account */
    public CogProviderData getAccount() {
        return currentAccount;
    }

    /** Handles the answer of the rotate and transfer-limit dialogs */
    public void onResult(boolean confirmed, Object data) {
        // The transfer-limit answer is mapped to codes 0 and 1 of the string overload. A confirmed
        // rotation is applied to rotatingItem, -1 for 719 and 1 for 720; pendingAction is left
        // unchanged here.
        if (pendingAction == 1101) {
            if (confirmed) {
                onResult("", 0);
            } else {
                onResult("", 1);
            }
        } else if (pendingAction == 719) {
            if (confirmed) {
                SyncManager.confirmRotation(rotatingItem, -1);
            }
        } else if (pendingAction == 720 && confirmed) {
            SyncManager.confirmRotation(rotatingItem, 1);
        }
    }

    /** if user exceeded transfer limit then confirm refresh operation */
    private void startTransfer() {
        // Set before the check so the answer, or the direct call below, takes the reconnect path.
        pendingAction = 1101;
        if (FeedSettingsScreen.isTransferLimited()) {
            ShareForm shareForm = new ShareForm();
            shareForm.setTitle(ShoZu.strings.getString("error.transferlimit.title"));
            shareForm.setup(this, this,
                    ShoZu.strings.getString("error.transferlimit.subtitle"),
                    ShoZu.strings.getString("error.transferlimit.displaytext"),
                    this, this, false);
            shareForm.returnToHost();
        } else {
            // No limit reached: acts as if the dialog had been confirmed.
            onResult((String) null, 0);
        }
    }

    public void keyReleased(int keyCode) {
        // The focused item restarts its inline player on each key release.
        MediaListItem item = (MediaListItem) getSelectedItem();
        if (item != null) {
            item.startInline();
        }
        if (getSelectedIndex() != -1) {
            // Under the lock, items in the select range are queued for loading and items in the
            // deselect range are reset and queued again.
            synchronized (lock) {
                for (int index = 0; index < getItemCount(); index++) {
                    if (selectRange(index)) {
                        markItemChanged(index);
                    } else {
                        if (deselectRange(index)) {
                            refreshItem(index);
                        }
                    }
                }
            }
            System.gc();
        }

        super.keyReleased(keyCode);
    }

    /**
     * Add the given items to the list and select the first one.
     */
    public void loadItems(MediaListItem[] items) {
        int size = items.length;
        // In layout mode 2 without a cached layout, 12 or fewer items use 3 columns; more use size
        // divided by rows rounded up, so 25 items with 4 rows give 6 plus one, 7.
        if (layoutMode == 2) {
            setColumnCount(size);
            if (!layoutCached) {
                if (size <= 12) {
                    columns = 3;
                } else {
                    columns = size / rows;
                    if (size % rows != 0) {
                        columns++;
                    }
                }
            }
        }
        for (int n = 0; n < size; n++) {
            MediaListItem item = items[n];
            // Each item takes the current layout mode before it is added.
            item.setDisplayMode(layoutMode);
            addItem(item, true);
        }
        if (getItemCount() > 0) {
            // The first item is selected and keyReleased(0) starts its inline player and queues
            // thumbnails for the visible range.
            setSelectedIndex(0);
            // start the inline player of the first item
            keyReleased(0);
        }
        repaint();
    }
}
