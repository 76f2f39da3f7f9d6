/*
 * Shows one destination's channels as a grid of selectable rows, together with an optional
 * promoted row, a send-to row and an add-more row. The constructor loads the subscription and
 * destination records, builds the menus and calls reset. reset clears the mark counters and
 * schedules a SubscriptionLoadTask on the background timer, and onTaskDone rebuilds the rows
 * through loadSubscriptions. Data store events either rebuild the list or patch rows in place.
 * Menu choices mark rows, open catalogues, or queue value events 0 to 2, which onValueEvent turns
 * into confirm dialogs. The answers reach onResult, which unsubscribes, suspends or resumes the
 * marked rows, or the selected row when none is marked.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

/**
 * Displays all clips downloaded from a destination.
 * 
 */
public class SubscriptionListScreen extends GridList implements EventListener2, MenuListener, IndexListener, ResultListener, ResultCallback {
	
	private SessionManager dataStore = null;	
	private ShoZu midlet = null;
	
	/** Screen-specific commands used, not included in parent classes. */
	private MenuCommand mainMenu;
	private MenuCommand moreActionsMenu;
	private MenuCommand openCommand;
	private MenuCommand costInfoCommand;
	private MenuCommand aboutCommand;
	private MenuCommand suspendCommand;
	private MenuCommand resumeCommand;
	private MenuCommand markCommand;
	private MenuCommand unmarkCommand;
	private MenuCommand markAllCommand;
	private MenuCommand unmarkAllCommand;
	private MenuCommand unsubscribeCommand;
	private MenuCommand updateCommand;
	
	private MenuCommand changeStatusCommand;
	
	/**
	 * User interface component used to download Subscription data, rows of
	 * destinations and their matching clips.
	 */
	protected ThumbnailLoader loader;
	
	/**
	 * Row that opens AddMoreProvidersScreen; its user data is the destination record id.
	 */
	private MediaListItem addMoreItem;
	/**
	 * Created only when the subscription allows photos or videos, so every use of it checks for
	 * null.
	 */
	private MediaListItem sendToItem;
	private CogProviderData destination; // the selected destination
	private ListEntry settings;
	/**
	 * Set to 1101 by checkTransferLimit so that the next dialog answer is handled as a
	 * transfer-limit result; onResult(String, int) sets it back to 0.
	 */
	private int pendingCommand;

	/**
	 * Mark bookkeeping kept in step with row highlights by onMenuAction and changeSelectedStatus.
	 * markedCount counts highlighted rows, and pendingCount counts highlighted rows whose channel
	 * is suspended (row not selected). confirmMenu reads them to decide which mark, suspend and
	 * resume entries to offer.
	 */
	private boolean allMarked;
	private boolean noneMarked;
	/**
	 * Counts the channel rows added by loadSubscriptions; allMarked becomes true when markedCount
	 * reaches it.
	 */
	private int itemCount;
	private int markedCount;
	private int pendingCount;
	/**
	 * Copied from the subscription entry in loadSubscriptions; they decide whether the send-to row
	 * appears and which counts getMediaCountText prints.
	 */
	private boolean hasPhotos;
	private boolean hasVideos;
	/**
	 * When set, getSummary shows the destination status, and onItemAction may open the site detail
	 * instead of the file selector.
	 */
	private boolean needsAuth;
	
	/**
	 * Set when loadSubscriptions leaves out the add-more row because MediaItem.exists fails for
	 * the destination id; onEvent clears it and appends the row once the destination owns a new
	 * 1383 object.
	 */
	private boolean limitReached;
	private NotificationTracker connectionHandler;
	
	/**
	 * Filled by loadMediaCounts. Index 0 is read as the photo count and index 1 as the video
	 * count, and it stays null until loadMediaCounts runs.
	 */
	private int[] mediaCounts;

	/**
	 * Creates a new instance of SubscriptionListScreen for the associated subscription
	 * and destination. 
	 * @param listId Id of the subscription.
	 * @param destId Id of the selected destination.
	 */
	public SubscriptionListScreen(long listId, long destId) {
		super("", 4, true, true);

		dataStore = SessionManager.getInstance();
		midlet = ShoZu.getInstance();
		// settings and destination have to be set before buildMenus and reset, because
		// loadSubscriptions and confirmMenu both read them.
		settings = new ListEntry(dataStore.getObject(1538, listId)); // Subscription
		destination = new CogProviderData(dataStore.getObject(1537, destId));
		// Disposed in returnToCallingScreen and handed to AddMoreProvidersScreen.
		connectionHandler = NotificationTracker.create(destination);

		setTitle(destination.getName());
		setHighlightColor(destination.getColor());

		buildMenus();
		
		// Each selection change calls onIndexSelected, which picks the active menu.
		setSelectionListener(this);
		setColumnCount(destination.countItems());
		reset();
	}

	/**
	 * Removes old menu items and prepares the list for updating.
	 */
	public void reset() {
		// The counters are zeroed here because loadSubscriptions only increments itemCount;
		// rebuilding without reset would count every channel row twice.
		allMarked = false;
		noneMarked = true;
		itemCount = 0;
		markedCount = 0;
		pendingCount = 0;
		removeExtraCommand();
		setStatus(ListScreen.PLEASE_WAIT_SAVE, true);
	
		dataStore.addListener(this);
		// A delay of 0 runs the load on the shared background timer as soon as it is free, off the
		// calling thread.
		SessionManager.getBackgroundTimer().schedule(new SubscriptionLoadTask(this), 0);
	}

	/**
	 * Has to run before getSummary or getMediaCountText, which index mediaCounts directly.
	 */
	public void loadMediaCounts() {
		mediaCounts = SyncManager.countItems();
	}

	/**
	 * Stops the destinations and clips loading task and registers this screen
	 * with the data store. 
	 */
	public void hide() {
		// loader is null until loadSubscriptions first runs, so this check lets the screen hide
		// before any load without a NullPointerException.
		if (loader != null) {
			loader.enqueue(new MediaEntry(null, -8));
		}
		dataStore.addListener(this);
	}
	
	/** Loads the destination's libraries into the list. */
	void loadSubscriptions() {
		// The loader is created once and reused across reloads.
		if (loader == null) {
			loader = new ChannelThumbnailLoader(this, 4);
		}
		
		// start is called on every reload; an IllegalArgumentException from it is ignored, so the
		// rebuild still goes on.
		try {
			loader.start();
		} catch (IllegalArgumentException iae) {
		}
				
		hasPhotos = settings.isImages();
		hasVideos = settings.isVideos();
		needsAuth = settings.isSpecial();
		clearItems();
		clearStatus();
		// The upper 16 bits of the destination id select the promoted entry; for example, id
		// 0x00050012 passes 5.
		loadOpenItem(destination.getId() >> 16 & 0xFFFF);
		
		if (hasPhotos || hasVideos) {
			sendToItem = new MediaListItem(ShoZu.sendToSiteIcon,
					DeviceInfo.localizeFormat("sendtox", new String[]{destination.getName()}, new int[0]), null);
			// Added disabled, so mark all skips it and confirmMenu offers no mark entry while it
			// is selected.
			sendToItem.setEnabled(false);
			addItem(sendToItem);
		} 
		
		CogObject[] libs = destination.getChannels();
		Channel lib = null;
		// Channels go into a ScoredVector and are sorted before any row is added, so the row order
		// follows that sort and not the stored order.
		ScoredVector libraryList = new ScoredVector();
		
		for (int l = 0; l < libs.length; l++) {
			libraryList.addElement(new Channel(libs[l]));
		}
		
		libraryList.sort();
		
		for (int l = 0; l < libraryList.size(); l++) {
			itemCount++;
			lib = (Channel) libraryList.elementAt(l);
			SelectableItem item = new SelectableItem(lib.getTitle());
			// The channel record id is stored as a Long; other handlers read it back with
			// getItemData and cast it.
			item.setUserData(new Long(lib.getRecordId()));
			setThumbnail(lib, item);
			// The selected state mirrors the channel's enabled flag. Unselected rows get the
			// suspended icon and count toward pendingCount when marked.
			item.setSelected(lib.isEnabled());
			if (!item.isSelected3()) {
				item.addImage(ShoZu.suspendedChannelIcon);
			}
			addItem(item);
		}
		
		addMoreItem = new MediaListItem(ShoZu.catalogIcon, ShoZu.strings
				.getString("provider.addmore"), ShoZu.strings.format(
				"provider.addmore.sub", new String[] { destination.getName() }, new int[0]));
		addMoreItem.setEnabled(false);
		addMoreItem.setUserData(new Long(destination.getRecordId()));

		// When no media item exists for the destination id, the row is held back and limitReached
		// is set until onEvent sees an owned item.
		if (MediaItem.exists(destination.getId())) {
			addItem(addMoreItem);
		} else {
			limitReached = true;
		}

		getMarkedCount();
				
		// getItemCount includes the promoted, send-to and add-more rows, so the empty message
		// appears only when none of those rows and no channel row was added.
		if (getItemCount() > 0) {
			addExtraCommand();
			markDirty();
			updateMetrics();
		} else {
			setMessage(DeviceInfo.localize("nothingyet"));
			removeExtraCommand();
		}
	}
	
	private void loadOpenItem(long id) {
		LibraryScheduler lib4j = LibraryScheduler.getInstance();
		// Asks the scheduler for an entry with 2 and the given id. A found record becomes the
		// first row, and its menu replaces mainMenu while that row is selected (see
		// onIndexSelected).
		ScheduleRecord record = lib4j.selectLibrary(2L, id, 0L);
		
		if (record != null) {
			addItem(new ImageThumbnailItem(record));
			openCommand = LibraryScheduler.getInstance().buildAdvertMenu(this, record);
		} else {
			openCommand = null;
		}
	}
	
	/**
	 * Returns the most appropriate text to represent the destination's summary.
	 * @return Java String
	 */
	public String getSummary() {
		String title = null;
		
		// Status 1 and 2 replace the counts with waiting or failed text; 0, 3 and any other value
		// show the counts. Without needsAuth the status is ignored.
		if (needsAuth) {
			switch ((int) destination.getStatus()) {
				case 0:
				case 3:
					title = getMediaCountText();
					break;			
				case 1:
					title = DeviceInfo.localize("destinationauth.waiting");
					break;	
				case 2:
					title = DeviceInfo.localize("destinationauth.failed");
					break;		
				default:
					title = getMediaCountText();
					break;
			}
		} else {
			title = getMediaCountText();
		}
		
		return title;
	}
	
	
	private String getMediaCountText() {
		StringBuffer value = new StringBuffer("");

		// The separator is added only when both kinds are shown: photos 3 and videos 2 give the
		// photos text, ", ", then the videos text. With neither flag set the result is empty.
		if (hasPhotos) {
			value.append(ShoZu.strings.format("photos", new String[0], new int[]{mediaCounts[0]}));
			if (hasVideos) {
				value.append(", ");
			}
		}
		
		if (hasVideos) {
			value.append(ShoZu.strings.format("videos", new String[0], new int[]{mediaCounts[1]}));
		}
		
		return value.toString();
	}

	private void setThumbnail(Channel lib, MediaListItem item) {
		Image thumb = null;
		if (lib != null) {
			thumb = lib.getImage();
		}
		
		// Falls back to the placeholder feed icon when the channel is null or has no image.
		if (null == thumb) {
			item.setThumbnail(ShoZu.phFeedIcon);
		} else {
			item.setThumbnail(thumb);
		}
	}

	/**
	 * Handles data events from the current session.  Updates the library list 
	 * and this item's related data members.
	 * @param eventType The event code; 6, 7 and 8 are handled
	 * @param source The entity on which the event occurred
	 * @param target Any associated entity
	 */
	public void onEvent(int eventType, Object source, Object target) {
		// Events whose target is not a CogObject, including a null target, are dropped.
		if (!(target instanceof CogObject)) {
			return;
		}
		CogObject obj = ((CogObject) target);			
		if (eventType == 6) {
			if (obj.getClassId() == 1381L ||
					obj.getClassId() == 1383L) { 

				// Only a 1383 object can clear limitReached, and only when the destination owns
				// it; the add-more row is then appended at the end of the list.
				if (limitReached && obj.getClassId() == 1383L) {
					MediaItem item = new MediaItem(obj);
					if (destination.owns(item)) {
						limitReached = false;
						addItem(addMoreItem);
					}
				}
				
				// Any 1381 or 1383 event queues code -6 to the loader without rebuilding the rows.
				loader.enqueue(new MediaEntry(null, -6));
			} else if (obj.getClassId() == 1380L) {
				Channel lib = new Channel(obj);

				// A 1380 channel whose provider is this destination triggers a full reset and
				// reload.
				if (lib.getProviderId() == destination.getId()) {
					reset();
				}
			}
		} else if (eventType == 7) {
			if (obj.getClassId() == 1537L) {
				// check if the current subscription belongs to the same
				// account.
				CogProviderData dest = new CogProviderData(obj);
				// Records are matched by record id, and the stored destination is replaced by the
				// new copy so later code sees the current name and status.
				if (dest.getRecordId() == destination.getRecordId()) {
					destination = dest;
					if (needsAuth && sendToItem != null) {
						sendToItem.setSubtitle(getSummary());
					}
					String title = destination.getName();
					// Only a changed name updates the title and the send-to row and queues -6; an
					// unchanged name skips the loader.
					if (!title.equals(getTitle())) {
						setTitle(title);
						if (sendToItem != null) {
							sendToItem.setTitle(DeviceInfo.localizeFormat("sendtox", 
									new String[]{destination.getName()}, new int[0]));
						}
						loader.enqueue(new MediaEntry(null, -6));
					}
				}
			} else if (obj.getClassId() == 1380L) {
				Channel updated = new Channel(obj);

				if (updated.getProviderId() == destination.getId()) {
					// source is cast to CogObject and read as the previous channel, so a 7 event
					// for a channel has to carry one. Only a title change rebuilds the list.
					Channel previous = new Channel((CogObject) source);
					if (!updated.getTitle().equals(previous.getTitle())) {
						reset();
					}
				}
			}
		} else if (eventType == 8) {
			if (obj.getClassId() == 1537L) {
				CogProviderData dest = new CogProviderData(obj);
				if (dest.getRecordId() == destination.getRecordId()) {
					// A type 8 event for this destination leaves the screen through
					// returnToCallingScreen.
					returnToCallingScreen();
				}
			}
		}
	}

	/**
	 * Handles the unsubscribe, suspend and resume events posted from the menu.
	 * @param eventType 0 to unsubscribe, 1 to suspend or 2 to resume
	 * @param data An extra data value (optional)
	 */
	public void onValueEvent(int eventType, Object data) {
		// With no marked rows length is 0 and the dialog names the selected row; with one marked
		// row it names that row; with two or more it uses the multi text.
		int[] indexes = getMarkedIndices();
		int length = indexes.length;
		
		switch (eventType) {
			case 0: {
				// An error replaces the dialog when any marked channel has a pinned article. The
				// confirm task names "unsubscribe", "suspend" and "resume" come back as source in
				// onResult.
				if (!isAnySubscribed()) {
					showConfirm(	ShoZu.strings.getString("unsubscribe.title"), 
									length > 1? ShoZu.strings.getString("unsubscribe.subtitle.multi") :
										ShoZu.strings.format("unsubscribe.subtitle.one",
												new String[]{ ((MediaListItem)getItem(length == 0 ? getSelectedIndex() : indexes[0])).getTitle()} , null),
										"", 
									"unsubscribe");
				} else {
					midlet.showErrorText(ShoZu.strings.getString("unsubscribe.saveerror"));
				}
				break;
			}
			case 1: {
				showConfirm(ShoZu.strings.getString("suspend.title"),
						length > 1? ShoZu.strings.getString("suspend.subtitle1.multi") :
							ShoZu.strings.format("suspend.subtitle1.one", 
									new String[]{((MediaListItem)getItem(length == 0 ? getSelectedIndex() : indexes[0])).getTitle()} , null),
								length > 1? 
										ShoZu.strings.getString("suspend.subtitle2.multi") :
											ShoZu.strings.getString("suspend.subtitle2.one"),
									"suspend");
				break;
			}
			case 2: {
				showConfirm(ShoZu.strings.getString("resume.title"),
						length > 1? ShoZu.strings.getString("resume.subtitle1.multi") :
							ShoZu.strings.format("resume.subtitle1.one", 
									new String[]{((MediaListItem)getItem(length == 0 ? getSelectedIndex() : indexes[0])).getTitle()} , null),
									length > 1?
											ShoZu.strings.getString("resume.subtitle2.multi") :
												ShoZu.strings.format("resume.subtitle2.one", 
														new String[]{((MediaListItem)getItem(length == 0 ? getSelectedIndex() : indexes[0])).getTitle()} , null),
												"resume");
				break;
			}
		}
	}

	/**
	 * For each marked row it loads the 1380 channel and scans every 1381 article, returning true
	 * at the first pinned article with the same channel id. Three marked rows and 20 articles take
	 * up to 60 checks. With nothing marked it returns false.
	 */
	private boolean isAnySubscribed() {
		int[] indexes = getMarkedIndices();
		CogObject[] items = dataStore.getObjects(1381L);
		Article i = null;
		Channel lib = null;
		for (int r = 0; r < indexes.length; r++) {
			Long selectedLibId = (Long) getItemData(indexes[r]);
			lib = new Channel(dataStore.getObject(1380L, selectedLibId.longValue()));
			for (int k = 0; k < items.length; k++) {
				i = new Article(items[k]);
				if (i.getChannelId() == lib.getChannelId() && i.isPinned()) {
					return true;
				}
			}
		}
		
		return false;
	}

	public void onMenuAction(MenuCommand command) {
		// A command with a parent dispatches 2 and the upper 16 bits of the destination id, the
		// same values onItemAction uses for the promoted row.
		if (command.getParent() != null) {
			command.getParent().onDispatch(2L, destination.getId() >> 16 & 0xFFFF, 0L);
		} else if (command.getText().equals(DeviceInfo.localize("open"))) {
			onItemAction((MediaListItem)getSelectedItem());
		} else if (command.getPosition() == 1101) {
			checkTransferLimit();
		} else if (command.getPosition() == 1105) {
			midlet.onResult(false, this);
		} else if (command.getText().equals(ShoZu.strings.getString("costinfo"))) {
			midlet.openHelpUrl("costinfo", this);
		} else if (command.getText().equals(ShoZu.strings.getString("aboutshozu.title"))) {
			midlet.openHelpUrl("aboutshozu", this);
		} else if (command.getText().equals(ShoZu.strings.getString("aboutzucast.title"))) {
			midlet.openUrl(ShoZu.strings.getString("aboutzucast.url"),
					ShoZu.strings.getString("wmlaboutzucast.url"), this);
		} else if (command.getText().equals(DeviceInfo.localize("exit"))) {
			midlet.exitApp(false);
		} else if (command.getText().equals(ShoZu.strings.getString("zucast.unsubscribe.opt"))) {
			// Unsubscribe, suspend and resume do no work here; they queue value events 0, 1 and 2,
			// which onValueEvent turns into confirm dialogs.
			dataStore.queueValueEvent(new ValueEvent(0));
		} else if (command.getText().equals(ShoZu.strings.getString("zucast.suspendzucast.opt"))) {
			dataStore.queueValueEvent(new ValueEvent(1));
		} else if (command.getText().equals(ShoZu.strings.getString("zucast.resumezucast.opt"))) {
			dataStore.queueValueEvent(new ValueEvent(2));
		} else if (command.getText().equals(ShoZu.strings.getString("mark"))) {
			((MediaListItem)getSelectedItem()).setHighlighted(true);
			// Marking counts the row once and bumps pendingCount when its channel is suspended;
			// with 5 channel rows, the fifth mark sets allMarked.
			noneMarked = false;
			markedCount++;
			if(!((SelectableItem)getSelectedItem()).isSelected3()) {
				pendingCount++;
			}
			allMarked = (markedCount == itemCount);
		} else if (command.getText().equals(ShoZu.strings.getString("unmark"))) {
			((MediaListItem)getSelectedItem()).setHighlighted(false);
			// Unmarking reverses the mark step, and noneMarked turns true once markedCount falls
			// to 0.
			allMarked = false;
			markedCount--;
			noneMarked = (markedCount == 0);
			if(!((SelectableItem)getSelectedItem()).isSelected3()) {
				pendingCount--;
			}
		} else if (command.getText().equals(ShoZu.strings.getString("markall"))) {
			// Only enabled rows are marked, so the send-to and add-more rows are skipped.
			MediaListItem catItem = null;
			for (int c = 0; c < getItemCount(); c++) {
				catItem = (MediaListItem)getItem(c);
				if (catItem.isEnabled()) {
					markedCount += catItem.isHighlighted() ? 0 : 1; // a row marked before counts once
					if(!((SelectableItem)catItem).isSelected3() && !catItem.isHighlighted()) {
						pendingCount++;
					}
					catItem.setHighlighted(true);
				}
			}
			noneMarked = false;
			allMarked = true;
		} else if (command.getText().equals(ShoZu.strings.getString("unmarkall"))) {
			// Clears the highlight on every row, enabled or not, and zeroes both counters.
			for (int c = 0; c < getItemCount(); c++) {
				((MediaListItem)getItem(c)).setHighlighted(false);
			}
			markedCount = 0;
			pendingCount = 0;
			allMarked = false;
			noneMarked = true;
		} else if (command.getText().equals(ShoZu.strings.getString("changestatus"))) {
			MainCanvas.getInstance().setScreen(new ChangeStatusScreen(destination));
		}

		

	}

	/**
	 * Unsubscribes every marked item, or the selected one if none is marked,
	 * then reloads the list.
	 */
	private void unsubscribeSelected() {                               
		int[] indexes = getSelectedIndexes();
		int length = indexes.length;
		
		if (length > 0) {
			// getSelectedIndexes never returns an empty array, so at least one row is
			// unsubscribed; reset then rebuilds the list so removed rows and old marks disappear.
			for (int i = 0; i < length; i++) {
				unsubscribeItem(indexes[i]);
			}
		} 

		reset();
	}
	
	/**
	 * Changes the status of all selected items.
	 * @param enable Value set to true to enable, false otherwise.
	 */
	private void changeSelectedStatus(boolean enable) {                               
		int[] indexes = getSelectedIndexes();
		int length = indexes.length;
		Channel lib = null;
		SelectableItem item = null;
		// pendingCount moves only for highlighted rows whose selected state flips: suspending a
		// marked active row adds one, and resuming a marked suspended row removes one.
		if (length > 0) {
			for (int i = 0; i < length; i++) {
				lib = new Channel(
						dataStore.getObject(1380L, ((Long)getItemData(indexes[i])).longValue()));
				lib.setEnabled(enable);
				item = (SelectableItem)getItem(indexes[i]);
				if (!enable) {
					if (item.isSelected3()) {
						item.setSelected(enable);
						if (item.isHighlighted()) {
							pendingCount++;
						}
					}
				} else {
					if(!item.isSelected3()) {
						item.setSelected(enable);
						if (item.isHighlighted()) {
							pendingCount--;
						}
					}
					// Resumed rows lose the suspended icon and their subtitle.
					item.removeImage(ShoZu.suspendedChannelIcon);
					item.addImage(null);
					item.setSubtitle(null);
				}
				// Each changed channel is written back by enqueuing a DataEvent with code 5 and
				// its record.
				DataEvent dataEvent = new DataEvent(5, lib.toRecord());
				dataStore.enqueue(dataEvent);
			}
		}
		// Rows are repainted at once, then -6 is queued to the loader.
		repaint();
		loader.enqueue(new MediaEntry(null, -6));
	}
	
	private void unsubscribeItem(int index) {
		long libId = ((Long) getItemData(index)).longValue();
		boolean suspended = false;
		CogObject subscription = null;
		
		subscription = dataStore.getObject(1380, libId);

		// The store is suspended only if it was running, and the finally block resumes it only in
		// that case, so a caller that suspended it first keeps it suspended.
		try {
			if (!dataStore.isSuspended()) {
				suspended = true;
				dataStore.suspend();
			}

			boolean deleted = false;
			// When a queued 3 event for this id exists and is not the first event, those events
			// are removed and the object is deleted locally. Otherwise its articles are removed
			// and a 4 event is queued for the channel.
			if (dataStore.containsEvent(3, libId) && !dataStore.isFirstEvent(libId)) {
				deleted = true;
				dataStore.removeMatchingEvents(libId, 3);
				dataStore.deleteObject(subscription);
			}

			if (!deleted) {
				unsubscribeLibs(subscription);
				dataStore.enqueue(new DataEvent(4, subscription));
			}
		} catch (Throwable error) {
			error.printStackTrace();
			midlet.showErrorText(ShoZu.strings.getString("unsubscribe.saveerror"));
		} finally {
			if (suspended) {
				dataStore.resume();
			}
		}
	}

	private void unsubscribeLibs(CogObject lib) { 
		Channel subscription = new Channel(lib);
		Article items = null;
		CogObject[] articles = dataStore.getObjects(1381);

		// For each 1381 article with the same channel id, its downloaded files are deleted and a 4
		// event is queued with its record.
		for (int i = 0, length = articles.length; i < length; i++) {
			items = new Article(articles[i]);
			if (items.getChannelId() == subscription.getChannelId()) {
				ProgramCatalogueScreen.deleteDownloadFiles(items);
				dataStore.enqueue(new DataEvent(4, items.toRecord()));
			}
		}
	}

	public void onIndexSelected(int index) {
		// The promoted row uses the scheduler's menu when one was built; every other row uses
		// mainMenu.
		if (getItem(index) instanceof ImageThumbnailItem) {
			if (openCommand != null) {
				setMenu(openCommand);
			} else {
				setMenu(mainMenu);
			}
		} else {
			setMenu(mainMenu);
		}		
	}
	
	/**
	 * Handles a selected source library item.
	 * @param mlItem MediaListItem to use to decide action.
	 */
	private void onItemAction(MediaListItem mlItem) {
		// The listener is removed before any branch runs, including the branches that only show
		// help.
		dataStore.removeListener(this);
		
		if (mlItem.equals(sendToItem)) {
			if (midlet.hasFilePermission()) {
				// With needsAuth and status 2 or 3, the site detail opens instead of the file
				// selector.
				if (needsAuth && 
						(destination.getStatus() == 3L
							|| destination.getStatus() == 2L)) {
					SiteSelectScreen.openDetail(destination, this, getItemIcon(getSelectedIndex()));
				} else {
					MainCanvas.getInstance().setScreen(new FileSelector(destination.getRecordId(), settings.isImages(),
							settings.isVideos()));
				}
			} else {
				midlet.showSwitchHelp("fls");
			}
		} else if (mlItem.equals(addMoreItem)) {
			MainCanvas.getInstance().setScreen(
					new AddMoreProvidersScreen(destination.getRecordId(), connectionHandler));
		} else if (mlItem instanceof ImageThumbnailItem) {
			((ImageThumbnailItem) mlItem).onDispatch(2L, destination.getId() >> 16 & 0xFFFF, 0L);
		} else if (!midlet.hasFilePermission() && ! ConnectionFactory.useAltCache) {
			midlet.showSwitchHelp("fls");
		} else {
			/* Open the catalogue for the chosen library */
			long libId = ((Long) mlItem.getUserData()).longValue();
			String name = mlItem.getTitle();

			ProgramCatalogueScreen catalogue = midlet.getStore();
			catalogue.openCatalogue(name, destination, libId);
			MainCanvas.getInstance().setScreen(catalogue);

		}	
	}
	
	private void buildMenus() {
		// mainMenu starts with a go-to submenu (positions 1102 to 1106), an actions submenu and
		// exit; confirmMenu inserts and removes the other entries before each display.
		mainMenu = new MenuCommand(this, "mainMenu", null);
		MenuCommand subMenu = new MenuCommand(mainMenu, "subMenu", null);
		updateCommand = new MenuCommand2(1102, null);
		subMenu.addChild(updateCommand);
		subMenu.addChild(new MenuCommand2(1103, null));
		subMenu.addChild(new MenuCommand2(1104, null));
		subMenu.addChild(new MenuCommand2(1105, null));
		subMenu.addChild(new MenuCommand2(1106, null));
		mainMenu.addChild(new MenuCommand(4, null,
				ShoZu.strings.getString("menu.goto"), subMenu));
		
		moreActionsMenu = new MenuCommand(mainMenu, "moreActionsMenu", null);
		// Position 1101 leads through onMenuAction to checkTransferLimit.
		moreActionsMenu.addChild(new MenuCommand2(0, 1101, this));
		markCommand = new MenuCommand(1, null, ShoZu.strings.getString("mark"), this);
		unmarkCommand = new MenuCommand(1, null, ShoZu.strings.getString("unmark"), this);
		markAllCommand = new MenuCommand(2, null, ShoZu.strings.getString("markall"), this);
		unmarkAllCommand = new MenuCommand(2, null, ShoZu.strings.getString("unmarkall"), this);
		moreActionsMenu.addChild(markCommand);
		moreActionsMenu.addChild(markAllCommand);
		mainMenu.addChild(new MenuCommand(2, null, 
				ShoZu.strings.getString("menu.actions"), moreActionsMenu));
		
		mainMenu.addChild(new MenuCommand(5, null, ShoZu.strings.getString("exit"), this));

		// Built here but inserted only by confirmMenu, while the subscription is active.
		changeStatusCommand = new MenuCommand(0, null, 
				ShoZu.strings.getString("changestatus"), this);
	}
	
	public void confirmMenu() {
		StatusScreen.getInstance().updateSummary(updateCommand);
		MediaListItem selectedItem = (MediaListItem)getSelectedItem();

		// The cost info and about entries appear only while Channel.isAvailable is false; each is
		// created once and dropped when it turns true.
		if (!Channel.isAvailable()) {
			if (costInfoCommand == null) {
				costInfoCommand = new MenuCommand(1, null, 
						ShoZu.strings.getString("costinfo"), this);
				mainMenu.insertChild(costInfoCommand);
			}
			if (aboutCommand == null) {
				aboutCommand = new MenuCommand(2, null, 
						ShoZu.strings.getString("aboutshozu.title"), this);
				mainMenu.insertChild(aboutCommand);
			}
		} else {
			if (costInfoCommand != null) {
				mainMenu.removeChild(costInfoCommand);
				costInfoCommand = null;
			}
			if (aboutCommand != null) {
				mainMenu.removeChild(aboutCommand);
				aboutCommand = null;
			}
		}
		
		if (settings.isActive()) {
			mainMenu.insertChild(changeStatusCommand);
		} 
		
		if (selectedItem.isEnabled() || hasMarked()) {
			if (unsubscribeCommand == null) {
				unsubscribeCommand = new MenuCommand(0, null, 
						ShoZu.strings.getString("zucast.unsubscribe.opt"), this);
			}
			mainMenu.insertChild(unsubscribeCommand);
			
			// Both status entries are removed first, so the checks below decide afresh which ones
			// to show.
			mainMenu.removeChild(suspendCommand);
			mainMenu.removeChild(resumeCommand);
			
			boolean insertSuspend = false;
			boolean insertResume = false; 
			// With no marks, the selected channel's stored enabled flag decides: enabled offers
			// only suspend, disabled offers only resume.
			if (selectedItem.isEnabled() && !hasMarked()) {
				insertSuspend = new Channel(dataStore.getObject(1380L, 
						((Long)selectedItem.getUserData()).longValue())).isEnabled();
				insertResume = !insertSuspend;
			} else if (hasMarked()) {
				// With marks, suspend appears if at least one marked row is active and resume if
				// at least one is suspended; 4 marked with 1 pending offers both.
				insertSuspend = (markedCount - pendingCount > 0);
				insertResume = (pendingCount > 0);
			}
			
			if (insertSuspend) { 
				if (null == suspendCommand) {
					suspendCommand = new MenuCommand(0, null, 
							ShoZu.strings.getString("zucast.suspendzucast.opt"), this);
				}
				mainMenu.insertChild(suspendCommand);
			}
			
			if (insertResume) { 
				if (null == resumeCommand) {
					resumeCommand = new MenuCommand(0, null, 
							ShoZu.strings.getString("zucast.resumezucast.opt"), this);
				}
				mainMenu.insertChild(resumeCommand);
			}
		} else {
			mainMenu.removeChild(resumeCommand);
			mainMenu.removeChild(suspendCommand);
			mainMenu.removeChild(unsubscribeCommand);
		}
		
		// Mark and unmark follow the selected row's highlight; disabled rows get neither.
		if (!selectedItem.isEnabled()) {
			moreActionsMenu.removeChild(unmarkCommand);
			moreActionsMenu.removeChild(markCommand);
		} else if (selectedItem.isHighlighted()) {
			moreActionsMenu.insertChild(unmarkCommand);
			moreActionsMenu.removeChild(markCommand);
		} else {
			moreActionsMenu.insertChild(markCommand);
			moreActionsMenu.removeChild(unmarkCommand);
		}
		// allMarked is checked before noneMarked, and when both are false both mark all and unmark
		// all are offered.
		if (itemCount == 0) {
			moreActionsMenu.removeChild(markAllCommand);
			moreActionsMenu.removeChild(unmarkAllCommand);
		} else if (allMarked) {
			moreActionsMenu.removeChild(markAllCommand);
			moreActionsMenu.insertChild(unmarkAllCommand);
		} else if (noneMarked) {
			moreActionsMenu.insertChild(markAllCommand);
			moreActionsMenu.removeChild(unmarkAllCommand);
		} else {
			moreActionsMenu.insertChild(markAllCommand);
			moreActionsMenu.insertChild(unmarkAllCommand);
		}
		// The parent runs last, after the menu tree is settled.
		super.confirmMenu();
	}
	
	/**
	 * Handles this canvas' native menu commands.
	 * @param command The selected native menu command
	 * @param clickedLeft A value that is true if the left soft key was pressed
	 * @param parent The calling displayable
	 */
	public void handleCommand(Command command, boolean clickedLeft, Screen parent) {
		// The extra command opens the selected row the same way the open entry does.
		if (extraCommand.equals(command)) {
			onItemAction((MediaListItem)getSelectedItem());
		} else {
			super.handleCommand(command, clickedLeft, parent);
		}
	}

	
	private int[] getSelectedIndexes() {
		int[] indexes = getMarkedIndices();
		// Falls back to the selected index when nothing is marked, so the result always has at
		// least one entry.
		if (indexes.length <= 0) {
			indexes = new int[]{getSelectedIndex()};
		}
		return indexes;
	}

	private void showConfirm(String title, String line1, String line2, String taskToExecute) {
		ShareForm dlg = new ShareForm();
		dlg.setTitle(title);
		// The same task strings are compared as source in onResult.
		dlg.setup(taskToExecute, this, line1, line2, this, this, false);
		dlg.returnToHost();
	}

	public void onResult(boolean result, Object source) {
		// While the transfer-limit check is pending, yes maps to 0 and no to 1 for
		// onResult(String, int); otherwise only a positive answer acts.
		if (pendingCommand == 1101) {
			onResult("", result ? 0 : 1);
		} else if (result) {
			if ("unsubscribe".equals(source)) {
				unsubscribeSelected();
			} else if ("suspend".equals(source)) {
				changeSelectedStatus(false);
			} else if ("resume".equals(source)) {
				changeSelectedStatus(true);
			}
		}
	}
	
	public void onTaskDone(Object source, int requestCode) {
		// Rebuilds the rows after the background load, then queues -8 and shows this screen.
		loadSubscriptions();
		loader.enqueue(new MediaEntry(null, -8));
		midlet.showScreen(this);
	}
	
	public void onCancel() {
		midlet.showScreen(this);
	}
	
	public void onResult(String name, int result) {
			// Result 0 after the transfer-limit check makes the data store reconnect.
			// pendingCommand is cleared in every case, so later answers are read as confirms.
			if (result == 0) {
				if (pendingCommand == 1101) {
					dataStore.reconnect();
				}
			} else if (result == 1) {
				if (pendingCommand == 1101) {

				} 
			}
		pendingCommand = 0;
	}

	private boolean hasMarked() {
		return markedCount > 0;
	}
	
	
	public void returnToCallingScreen() {
		// The handler is disposed and the listener removed before handing back to the destination
		// screen.
		connectionHandler.dispose();
		dataStore.removeListener(this);
		DestinationScreen.getInstance().onCancel();
	}

	
	private void checkTransferLimit() {
		// pendingCommand is set first so that both the dialog's answer and the direct call below
		// are handled as transfer-limit results; with no limit it reconnects at once.
		pendingCommand = 1101;
		if (FeedSettingsScreen.isTransferLimited()) {
			ShareForm alertDialog = new ShareForm();
			alertDialog.setTitle(ShoZu.strings.getString("error.transferlimit.title"));
			alertDialog.setup(this, this, 
					ShoZu.strings.getString("error.transferlimit.subtitle"), 
					ShoZu.strings.getString("error.transferlimit.displaytext"), 
					this, this, false);
			alertDialog.returnToHost();
		} else {
			onResult(null, 0);
		}
	}

}
