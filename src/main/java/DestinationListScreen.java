/*
 * Shows a grid of destination entries taken from the SessionManager's type-1538 objects, and marks
 * as "added" each entry whose id appears as an owner among the type-1537 objects. The constructor
 * registers this screen as a listener and queues value event 301. onValueEvent handles type 301 by
 * calling loadDestinations, which removes duplicate entries, filters and sorts them, then fills
 * the list. Selecting an entry switches between the view and add commands, depending on whether
 * that entry is already added. Add opens a DestinationEditForm with this screen as its callback;
 * onTaskDone with type 202 stores the chosen record id in selectedId, and cancel passes that id,
 * or a cancel, back to the caller's ResultCallback.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;

public class DestinationListScreen extends GridList
        implements CommandHandler2, ResultCallback, EventListener2, IndexListener {
    private ShoZu app;

    /**
     * Shared SessionManager singleton: this screen is registered on it in the constructor and
     * removed in returnToCallingScreen.
     */
    private SessionManager downloadManager = null;

    /**
     * Edit form currently on screen; onTaskDone and onCancel both clear it when the form returns.
     */
    private DestinationEditForm pendingTask = null;

    private ResultCallback listener = null;

    /**
     * -1 means nothing was chosen, and returnToCallingScreen then reports a cancel instead of a
     * result.
     */
    private long selectedId = -1L;

    private Command viewCommand = DeviceInfo.createPositiveCommand("channeldetail.view.opt");
    private Command addCommand = DeviceInfo.createPositiveCommand("destination.add.opt");
    /**
     * ITEM-type command with the same label as addCommand, shown next to viewCommand for entries
     * already added; handleCommand treats it the same as addCommand.
     */
    private Command addShortCommand = new Command(ShoZu.strings.getString("destination.add.opt"),
            Command.ITEM, 1);
    private Command cancelCommand = DeviceInfo.createBackCommand();

    /**
     * Length of the type-1538 array on this load and on the previous load, counted before
     * duplicates and filtered entries are removed; a reload without clearing compares the two to
     * skip a rebuild.
     */
    private int currentCount;
    private int previousCount;

    public DestinationListScreen(String title, ResultCallback listener) {
        super(title);

        this.app = ShoZu.getInstance();
        downloadManager = SessionManager.getInstance();
        this.listener = listener;

        setBackground(ShoZu.siteCatalogueIcon);
        downloadManager.addListener(this);
        setSelectionListener(this);

        // Stays paused with the save-wait status until a 301 event reaches onValueEvent and
        // loadDestinations replaces the status.
        removeExtraCommand();
        setPaused(true);
        setStatus(ListScreen.PLEASE_WAIT_SAVE, true);
        setCommandListener(this);
        downloadManager.queueValueEvent(new ValueEvent(301));
    }

    public void onResult(String asset, int backgroundMode) {
    }

    public void onTaskDone(Object data, int type) {
        pendingTask = null;

        // 202 is the type code openDetail gives DestinationEditForm; any other type leaves
        // selectedId unchanged and does not show this screen again.
        if (type == 202) {
            selectedId = ((CogProviderData) data).getRecordId();
            app.showScreen(this);
        }
    }

    /**
     * The item's user data is the record id set in loadDestinations, so the full entry is read
     * back from the store to test its owner against the current type-1537 objects; hide also calls
     * this to refresh the command set.
     */
    public void onIndexSelected(int index) {
        MediaListItem item = (MediaListItem) getItem(index);
        if (item != null) {
            long id = ((Long) item.getUserData()).longValue();
            ListEntry pushItem = new ListEntry(downloadManager.getObject(1538L, id));

            if (null != pushItem) {
                CogObject[] destinations = downloadManager.getObjects(1537L);

                if (CogProviderData.containsOwner(pushItem.getId(), destinations)) {
                    item.setSubtitle(ShoZu.strings.getString("destination.sublabel.added"));
                    removeCommand(addCommand);
                    addCommand2(viewCommand);
                    addCommand2(addShortCommand);
                } else {
                    removeCommand(addShortCommand);
                    removeCommand(viewCommand);
                    addCommand2(addCommand);
                    item.setSubtitle(pushItem.getLabel());
                }
            }
        }
    }

    public void onCancel() {
        pendingTask = null;
        app.showScreen(this);
    }

    /**
     * false clears the list first and always rebuilds it. true keeps the shown items when the
     * count is unchanged: previousCount 3 and new count 3 only unpauses and clears the status,
     * while a new count of 4 rebuilds and clears at the later clearItems.
     */
    private void loadDestinations(boolean ignoreToastMessageCheck) {
        if (!ignoreToastMessageCheck) {
            clearItems();
        }

        CogObject[] pushItems;

        // With no entries the counts are left untouched and only the "dstnodsts" status is shown;
        // no commands are added on this path.
        if (((pushItems = downloadManager.getObjects(1538L)) == null) || (pushItems.length == 0)) {
            clearStatus();
            setPaused(false);
            setStatus(DeviceInfo.localize("dstnodsts"), false);
        } else {
            previousCount = currentCount;
            currentCount = pushItems.length;

            if (ignoreToastMessageCheck && currentCount == previousCount) { // else the list was cleared above: filled again
                setPaused(false);
                clearStatus();
            } else {
                int selectedItemIndex = -1;
                ListEntry destination = null;
                CogObject[] destinations = null;
                ScoredVector destinationList = new ScoredVector();

                destinations = downloadManager.getObjects(1537L);

                Hashtable destinationHash = new Hashtable();

                // Removes duplicate entries by getId and deletes the loser from the store. If the
                // entry already kept is low-range, it is deleted and replaced by the later one;
                // otherwise the later one is deleted. Example: A(id 7, low-range) then B(id 7)
                // keeps B; A(id 7, not low-range) then B keeps A.
                for (int j = 0; j < pushItems.length; j++) {
                    destination = new ListEntry(pushItems[j]);

                    Long key = new Long(destination.getId());
                    ListEntry oldItem = null;

                    if ((oldItem = (ListEntry) destinationHash.get(key)) != null) {
                        if (oldItem.isLowRange()) {
                            downloadManager.deleteObject(oldItem.toRecord());
                            destinationHash.remove(key);
                            destinationHash.put(key, destination);
                        } else {
                            downloadManager.deleteObject(destination.toRecord());
                        }
                    } else {
                        destinationHash.put(key, destination);
                    }
                }

                Enumeration destItems = destinationHash.elements();

                while (destItems.hasMoreElements()) {
                    destination = (ListEntry) destItems.nextElement();

                    // Checked entries and the entry with id 100 are left out of the list, but they
                    // are not deleted.
                    if (!destination.isChecked() && destination.getId() != 100L) {
                        destinationList.addElement(destination);
                    }
                }

                // Hashtable enumeration order is arbitrary, so this sort alone sets the display
                // order.
                destinationList.sort();

                int numDestinations = destinationList.size();

                // On the no-clear path the old items are removed only now, after the new list has
                // been built.
                if (ignoreToastMessageCheck) {
                    clearItems();
                }

                if (numDestinations == 0) {
                    clearStatus();
                    setPaused(false);
                    setStatus(DeviceInfo
                            .localize("dstnodsts"), false);
                } else {
                    clearMessage();

                    for (int j = 0; j < numDestinations; j++) {
                        destination = (ListEntry) destinationList.elementAt(j);

                        MediaListItem destinationItem = new MediaListItem(destination.getName());
                        // Stores getRecordId rather than getId, because onIndexSelected and
                        // openDetail look the entry up with getObject(1538L, ...).
                        destinationItem.setUserData(new Long(destination.getRecordId()));
                        destinationItem.setFileName(ListEntry.fileNameOf(destination));
                        destinationItem.setUseExtension(false);

                        if (CogProviderData.containsOwner(destination.getId(), destinations)) {
                            destinationItem
                                    .setSubtitle(ShoZu.strings.getString("destination.sublabel.added"));
                        } else {
                            destinationItem.setSubtitle(destination.getLabel());
                        }

                        addItem(destinationItem);
                    }

                    setPaused(false);
                    clearStatus();

                    addCommand2(addCommand);
                }

                if (selectedItemIndex != -1) {
                    setSelectedIndex(selectedItemIndex);
                    ((MediaListItem) getItem(selectedItemIndex))
                            .setSubtitle(ShoZu.strings
                                    .getString("destination.sublabel.added"));
                } else {
                    // Each rebuild moves the selection back to the first item.
                    setSelectedIndex(0);
                }

                // The back command is added after every rebuild, including one where filtering
                // left nothing to show.
                addCommand2(cancelCommand);
            }
        }
    }

    /**
     * A null item ends the screen at once through the caller's onCancel. Otherwise the edit form's
     * outcome comes back through onTaskDone or onCancel on this screen.
     */
    private void openDetail(MediaListItem item) {
        if (item != null) {
            // This local hides the field of the same name; the field is set only in onTaskDone.
            long selectedId = ((Long) item.getUserData()).longValue();

            ListEntry selectedDestination = new ListEntry(downloadManager
                    .getObject(1538L, selectedId));

            if (selectedDestination != null) {
                pendingTask = new DestinationEditForm(selectedDestination, null, null, this,
                        202, getItemIcon(getSelectedIndex()));
                app.showScreen(pendingTask);
            }
        } else {
            listener.onCancel();
        }
    }

    /**
     * Looks up the type-1537 object by the record id that onTaskDone stored, and returns it
     * wrapped in CogProviderData with type 202.
     */
    protected void returnToCallingScreen() {
        downloadManager.removeListener(this);

        if (-1L != selectedId) {
            listener.onTaskDone(new CogProviderData(downloadManager.getObject(1537L, selectedId)), 202);
        } else {
            listener.onCancel();
        }
    }

    /**
     * View reloads DestinationScreen and selects each item whose title contains the selected
     * title. Because the loop does not stop, the last match wins: with titles "Blog" and "My Blog"
     * and "Blog" selected, index 1 is chosen.
     */
    public void handleCommand(Command c, boolean fromSideMenu, Screen scr) {
        if (viewCommand.equals(c)) {
            MediaListItem selectedItem = (MediaListItem) getSelectedItem();

            if (selectedItem != null) {
                DestinationScreen.getInstance().reload(false);
                Vector tmpVector = DestinationScreen.getInstance().getItems();

                String tmpTitle = ((MediaListItem) getItem(getSelectedIndex())).getTitle();

                int max = tmpVector.size();

                for (int j = 0; j < max; j++) {
                    if (((MediaListItem) tmpVector.elementAt(j)).getTitle().indexOf(tmpTitle) != -1) {
                        DestinationScreen.getInstance().setSelectedIndex(j);
                    }
                }

                app.showScreen(DestinationScreen.getInstance());
            }
        } else if (cancelCommand.equals(c)) {
            returnToCallingScreen();
        } else if ((addCommand.equals(c)) || (extraCommand.equals(c)) || (addShortCommand.equals(c))) {
            openDetail((MediaListItem) getSelectedItem());
        }
    }

    public void onEvent(int arg0, Object arg1, Object arg2) {
    }

    /**
     * A Boolean argument is passed on as the no-clear flag; a null argument gets a full clearing
     * reload.
     */
    public void onValueEvent(int type, Object arg1) {
        switch (type) {
            case 301:
                if (arg1 != null) {
                    loadDestinations(((Boolean) arg1).booleanValue());
                } else {
                    loadDestinations(false);
                }
                break;
        }
    }

    /**
     * Re-applies the command set that matches the current selection when the screen is hidden.
     */
    public void hide() {
        onIndexSelected(getSelectedIndex());
    }
}
