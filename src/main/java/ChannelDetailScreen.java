/*
 * Grid screen listing the media items that belong to one channel item (class 1384) of a provider
 * (class 1537). Construction registers the screen as a session listener and schedules a PollTask
 * at once. Results arrive through onValueEvent, where code 100 or 501 rebuilds the list and 502
 * empties it. Items whose id matches an existing Channel record are highlighted, and the detail
 * command is offered only for those; that command jumps back to the subscription list, while the
 * extra command opens ChannelInfoScreen. Leaving through backToSubscriptions,
 * returnToCallingScreen or the extra command removes the screen as a session listener.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

public class ChannelDetailScreen
        extends GridList implements EventListener2, IndexListener {

    private ChannelItem header;
    private SessionManager session;
    private Command detailCommand = DeviceInfo.createItemCommandFor("channeldetail.view.opt");
    NotificationTracker parentFeed;
    private CogProviderData channelData;
    private ListEntry channelMenu;
    private Image channelImage;

    public ChannelDetailScreen(AddMoreProvidersScreen parentScreen, Long channelItemId, long channelId,
                               NotificationTracker feedCheck) {
        super("", 8, 1);
        setParentScreen(parentScreen);
        parentFeed = feedCheck;
        session = SessionManager.getInstance();
        header = new ChannelItem(session.getObject(1384L, channelItemId.longValue()));
        channelData = new CogProviderData(session.getObject(1537L, channelId));
        // The provider's menu entry is looked up once here; its record id is later handed to
        // ChannelInfoScreen.
        channelMenu = ListEntry.findById(channelData, session);
        if (header != null) {
            setTitle(header.getTitle());
            channelImage = header.getImage();
            setBackground(channelImage);
        }
        setHighlightColor(channelData.getColor());
        setupScreen();
    }

    public void hide() {
        session.addListener(this);
        // Registers for session events again and refreshes whether the detail command is shown for
        // the current selection.
        onIndexSelected(getSelectedIndex());
    }

    private void setupScreen() {
        removeExtraCommand();
        session.addListener(this);
        setSelectionListener(this);
        setStatus(ListScreen.PLEASE_WAIT_SAVE, true);
        // A zero delay runs PollTask as soon as the background timer reaches it; the wait status
        // stays until buildItems clears it.
        SessionManager.getBackgroundTimer().schedule(new PollTask(this),
                                                     0L);
    }

    void loadItems(Hashtable args) {
        buildItems(args);
        onIndexSelected(getSelectedIndex());
    }

    public void onRefresh() {
        clearItems();
        clearMenu();
        removeExtraCommand();
        setStatus(GridList.noItemsText, false);
    }

    private void buildItems(Hashtable args) {
        // The table is keyed by the header's record id as a Long; its value is a Vector of Long
        // ids of class-1383 media items.
        Vector ids = (Vector) args.get(new Long(header.getRecordId()));
        clearItems();
        SortedVector sortedItems = new SortedVector();
        if (ids.size() > 0) {
            MediaListItem item = null;
            CogObject[] libraries = session.getObjects(1380L);
            MediaItem channelItem = null;
            for (int i = 0; i < ids.size(); i++) {
                channelItem = new MediaItem(session.getObject(1383L,
                                                               ((Long) ids.elementAt(i)).longValue()));
                item = new MediaListItem(channelItem.getTitle(),
                                         1);
                item.setUserData(new Long(channelItem.getRecordId()));
                // A favorite item gets list state 4, is marked on its record and is queued to the
                // session as a type-5 event.
                if (channelItem.isFavorite()) {
                    item.setState(4);
                    channelItem.markFavorite();
                    DataEvent event = new DataEvent(5,
                                                    channelItem.toRecord());
                    SessionManager.getInstance().enqueue(event);
                }
                item.dispatchCommand(detailCommand);
                // The item is highlighted as soon as one Channel record (class 1380) carries the
                // same id; the inner loop stops at the first match.
                for (int j = 0; j < libraries.length; j++) {
                    Channel channel = new Channel(libraries[j]);
                    if (channel.getChannelId() == channelItem.getId()) {
                        item.setHighlighted(true);
                        break;
                    }
                }

                sortedItems.addElement(item);
            }

        }
        // Items are sorted before they are added, and the status is cleared even when no ids were
        // given, which leaves an empty list.
        sortedItems.sort(0);
        MediaListItem[] items = sortedItems.getItems();
        clearStatus();
        for (int i = 0; i < items.length; i++) {
            addItem(items[i]);
        }
        addExtraCommand();
    }

    public void handleCommand(Command selected, boolean longPress, Screen srcScreen) {
        if (detailCommand.equals(selected)) {
            backToSubscriptions();
        }
        else {
            if (selected.equals(getExtraCommand())) {
                // The listener is dropped before the screen switch, so this screen no longer
                // reacts to session events.
                session.removeListener(this);
                MainCanvas.getInstance().setScreen(
                        new ChannelInfoScreen((MediaListItem) getSelectedItem(), channelMenu.getRecordId(),
                                                 highlightColor, channelImage));
            }
            else {
                super.handleCommand(selected, longPress, srcScreen);
            }
        }
    }

    public void onEvent(int eventType, Object type, Object objectRecord) {
        if ((objectRecord instanceof CogObject)) {
            CogObject record = (CogObject) objectRecord;
            if ((eventType != 8)
                || (record.getClassId() != 1537L)
                || (new CogProviderData(record).getRecordId() != channelData.getRecordId())){
                ;
            }
        }
    }

    public void onValueEvent(int event, Object result) {
        switch (event) {
            case 100:
                loadItems((Hashtable) result);
                break;

            case 501:
                buildItems((Hashtable) result);
                break;

            case 502:
                onRefresh();
        }
    }

    public void onIndexSelected(int index) {
        // An index of -1 means there is no selection, and an index that differs from the current
        // selection is ignored.
        if ((index != -1) && (getSelectedIndex() == index)) {
            if (((MediaListItem) getSelectedItem()).isHighlighted()) {
                addCommand2(detailCommand);
            }
            else {
                removeCommand(detailCommand);
            }
        }
    }

    public void returnToCallingScreen() {
        ((AddMoreProvidersScreen) getParentScreen()).reload();
        session.removeListener(this);
        super.returnToCallingScreen();
    }

    private void backToSubscriptions() {
        session.removeListener(this);
        // The subscription list is the parent of this screen's parent. Its own parent is read
        // before the reset and the screen switch and set again afterwards, so it still points to
        // the same parent.
        SubscriptionListScreen subscriptions = (SubscriptionListScreen) ((ListScreen)getParentScreen()).getParentScreen();
        Screen parent = subscriptions.getParentScreen();
        subscriptions.reset();
        MainCanvas.getInstance().setScreen(subscriptions);
        subscriptions.setParentScreen(parent);
    }
}
