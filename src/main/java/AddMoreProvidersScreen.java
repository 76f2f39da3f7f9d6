import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

/**
 * The channel directory of a destination: one row per channel group (1384) that
 * holds catalogue channels (1383) of the destination. Selecting a row opens the
 * group's channels in a ChannelDetailScreen, where the user subscribes to them.
 * The NotificationTracker links the catalogue channels to their groups; rows of
 * groups with channels the user has not looked at yet get the "new" state.
 */
public class AddMoreProvidersScreen extends GridList implements EventListener2, IndexListener {

	private SessionManager session;
	/** Record id of the destination (1537) whose channels are listed. */
	private long accountId;
	private CogProviderData provider;
	private NotificationTracker tracker;
	/** Marks the rows whose groups hold new channels (loader type 6). */
	private ThumbnailLoader loader;
	Command viewCommand = DeviceInfo.createConfirmCommand("view");
	/** The group last opened in a ChannelDetailScreen. */
	private Long openedGroup;

	public AddMoreProvidersScreen(long accountId, NotificationTracker tracker) {
		super(ShoZu.strings.getString("provider.addmore"), 4, true, true);
		session = SessionManager.getInstance();
		this.accountId = accountId;
		this.tracker = tracker;
		provider = new CogProviderData(session.getObject(1537L, accountId));
		setHighlightColor(provider.getColor());
		setBackground(ShoZu.catalogIcon);

		loader = new ChannelThumbnailLoader(this, 6);
		loader.start();
		session.addListener(this);
		reload();
	}

	/**
	 * (Re)loads the list in the background; also called when a ChannelDetailScreen
	 * opened from here returns, since subscribing changes the rows' states.
	 */
	public void reload() {
		setStatus(ListScreen.PLEASE_WAIT_SAVE, true);
		SessionManager.getBackgroundTimer().schedule(new ProviderLoadTask(this), 0L);
	}

	/**
	 * Switches the list to a display mode, one of the ScreenMode values (the GridList
	 * layout modes; DEFAULT is the plain list). With relayout the screen is laid out
	 * again for it at the next paint.
	 */
	public void setMode(int mode, boolean relayout) {
		layoutMode = mode;
		if (relayout) {
			layoutReady = false;
			markDirty();
		}
	}

	void loadItems() {
		// The scan must run before the snapshot so the links reflect the destination's current
		// catalogue.
		tracker.scan(MediaItem.findByGroup(provider.getId()));
		Hashtable links = tracker.snapshot();
		CogObject[] groups = session.findObjects(1384L, MatchCriterion.forLong(12, provider.getId()));
		SortedVector rows = new SortedVector();

		for (int i = 0; i < groups.length; i++) {
			ChannelItem group = new ChannelItem(groups[i]);
			Long id = new Long(group.getRecordId());
			// only groups that hold catalogue channels of this destination
			if (links.get(id) != null) {
				MediaListItem item = new MediaListItem(group.getTitle());
				Image image = group.getImage();
				item.setThumbnail(image != null ? image : ShoZu.phFeedIcon);
				item.setUserData(id);
				rows.addElement(item);
			}
		}

		// Sorted before adding, so the rows appear in sorted order.
		rows.sort(0);
		MediaListItem[] items = rows.getItems();
		for (int i = 0; i < items.length; i++) {
			addItem(items[i]);
		}

		// With no rows only the empty status is shown. Otherwise the first row is selected, and
		// the -6 entry asks the loader to mark the rows with new channels.
		if (items.length == 0) {
			setStatus(GridList.noItemsText, false);
		} else {
			setSelectedIndex(0);
			loader.enqueue(new MediaEntry(tracker, -6));
		}
	}

	private void openGroup(Long groupId) {
		// Remembered so later tracker changes can be passed on to that screen.
		openedGroup = groupId;
		MainCanvas.getInstance().setScreen(new ChannelDetailScreen(this, groupId, accountId, tracker));
	}

	/** Tells an open ChannelDetailScreen to rebuild its list (501), or that its group is gone (502). */
	private void updateOpenedGroup() {
		if (openedGroup != null) {
			Hashtable links = tracker.snapshot();
			if (links.get(openedGroup) != null) {
				session.queueValueEvent(new ValueEvent(links, 501));
			} else {
				session.queueValueEvent(new ValueEvent(502));
			}
		}
	}

	public void handleCommand(Command command, boolean longPress, Screen source) {
		if (viewCommand.equals(command)) {
			MediaListItem item = (MediaListItem) getSelectedItem();
			if (item != null) {
				openGroup((Long) item.getUserData());
			}
		} else {
			super.handleCommand(command, longPress, source);
		}
	}

	public void onIndexSelected(int index) {
		// View is offered only while a valid row is highlighted.
		if (isValidIndex(index)) {
			addCommand2(viewCommand);
		} else {
			removeCommand(viewCommand);
		}
	}

	public void onEvent(int eventType, Object source, Object target) {
		// catalogue changes reach this screen through the tracker (onValueEvent)
	}

	public void onValueEvent(int event, Object value) {
		// Only events from this screen's own tracker are handled.
		if (value != tracker) {
			return;
		}
		switch (event) {
			case 401: // a group got its first channel or lost its last one
				reload();
				updateOpenedGroup();
				break;
			case 402: // channels came or went within the known groups
				// The set of groups is unchanged, so only the new-row marks are refreshed, without
				// a reload.
				loader.enqueue(new MediaEntry(tracker, -6));
				updateOpenedGroup();
				break;
		}
	}

	protected void returnToCallingScreen() {
		// Listening and the loader stop before leaving. The parent must be a
		// SubscriptionListScreen.
		session.removeListener(this);
		loader.reset();
		((SubscriptionListScreen) getParentScreen()).reset();
		super.returnToCallingScreen();
	}
}
