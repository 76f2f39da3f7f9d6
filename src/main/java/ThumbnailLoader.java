/*
 * A background thread that feeds media entries from a blocking queue to a subclass. init must run
 * before start, because it sets the grid, the sizes and the item lists that run and onResult use.
 * run takes one entry at a time: an empty marker ends the thread, list id -9 reloads the record
 * lists, -99 drops them, and other entries go to onResult when accept allows, after reloading any
 * dropped lists. An exception while handling one entry is swallowed and the loop continues.
 * loadThumbnail leaves its image in the shared thumbnail field for the subclass to show.
 */
import javax.microedition.lcdui.Image;

/**
 * Thumbnail loader base class
 */

public abstract class ThumbnailLoader extends Thread implements EmptyMarker2 {

	protected GridList host = null;

	protected SessionManager manager = null;

	protected int index = 0;

	EventQueue queue = new EventQueue();

	protected Image thumbnail;

	protected int thumbHeight = 0;
	protected int thumbWidth = 0;

	public int cellWidth = 22;
	public int cellHeight = 28;

	CogObject[] itemList;
	CogObject[] tagList;


	/**
	 * Populate loader.
	 */
	public void init(GridList host, SessionManager manager, int index) {

		this.host = host;
		this.manager = manager;
		this.index = index;

		// The cell-based thumbnail size is set only on the first init.
		if (thumbWidth == 0) {
			thumbWidth = host.cellSize(host.rows);
			thumbHeight = host.itemHeight(host.rows);
		}

		cellWidth = host.cellSize(host.rows);
		cellHeight = cellWidth;

		// This is true for any non-null host, so the theme sizes here replace the cell-based sizes
		// computed above.
		if (host instanceof GridList) {
			if (host.getLayoutMode() == 2) {
				thumbWidth = UiTheme.menu_content_width;
				thumbHeight =  UiTheme.menu_content_height;
				cellHeight = cellWidth = thumbWidth;

			} else {
				thumbWidth = UiTheme.contentWidthOffset;
				thumbHeight =  UiTheme.bottomPadding;
				cellHeight = cellWidth = thumbWidth;
			}
		}

		onRefresh(cellHeight, cellWidth);
		reloadItems();
	}


	public void run() {
		int listId = 0;
		Object obj = null;

		while (true) {
			try {
				obj = queue.takeBlocking();

				if (obj instanceof EmptyMarker)
					return;

				listId = ((MediaEntry)obj).getListId();

				if (listId == -9) {
					loadItems();

				} else if (listId == -99) {
					clearLists();

				} else {
					if (tagList == null || itemList == null) {
						loadItems();
					}

					if (accept(index, listId, host, obj)) {
						onResult(listId, obj);
					}
				}

			} catch (Throwable e) {
				continue;
			}
		}
	}


	/**
	 * Pending entries are dropped and the marker makes run return once it reaches it.
	 */
	public void reset() {
		queue.clear();
		queue.addEmpty();
	}


	/**
	 * Loads the cached thumbnail of a file, or creates one from the file and caches it.
	 */

	public void loadThumbnail(String path, String fileName, long date) {

		// The cache name is the text before the first dot, so "IMG_01.jpg" in "dir/" is cached as
		// "dir/cogthumb/IMG_01.cpg" (device type 9 uses the database directory instead).
		int p = fileName.indexOf(".");

		String name = fileName.substring(0, p);

		String targetPath = null;

		if (SessionManager.getDeviceType() == 9)
			targetPath = ConnectionFactory.getDbDir() + "cogthumb/";

		else
			targetPath = path + "cogthumb/";

		thumbnail = ImageUtils.loadCachedImage(targetPath + name + ".cpg", date, thumbHeight, (thumbWidth));

		// On a cache miss the cache entry is flushed, the file is scaled, rescaled for the layout
		// and saved (device type 6 saves to the default directory); any error is ignored and may
		// leave thumbnail null.
		if (thumbnail == null) {
			try {
				FileCacheUtil.flushCacheEntry(targetPath);
				thumbnail = ImageUtils.loadSmoothImage(path + fileName, thumbHeight, thumbWidth);

				if (thumbnail != null) {

					rescaleThumbnail();

					if (SessionManager.getDeviceType() == 6) {
						ImageUtils.saveImage(thumbnail, ConnectionFactory.getDefaultDir() + name + ".cpg", date);

					} else {
						ImageUtils.saveImage(thumbnail, targetPath + name + ".cpg", date);
					}
				}

			} catch (Throwable t) {
			}
		}
	}


	public void rescaleThumbnail() {

		if (host.getLayoutMode() == 2) {
			thumbnail = ImageUtils.resampleImage(thumbnail, thumbHeight, thumbWidth);
		} else {
			thumbnail = ImageUtils.fitWithOrientation(thumbnail, thumbHeight, thumbWidth, null);
		}
	}


	public void showThumbnail(int index, Image defaultImage) {

		if (host != null) {
			// Fallback order: the loaded thumbnail, then the given default, then the site
			// placeholder.
			if (thumbnail != null)
				host.setItemThumbnail(index, thumbnail);

			else if (null != defaultImage)
				host.setItemThumbnail(index, defaultImage);

			else
				host.setItemThumbnail(index, ShoZu.phSiteIcon);
		}
	}


	public void enqueue(MediaEntry entry) {
		queue.addLast(entry);
	}


	public void clearQueue() {
		queue.clear();
	}


	private void clearLists() {
		itemList = null;
		tagList = null;
	}


	public abstract void onResult(int itemIndex, Object item);

	public abstract void loadItems();

	public abstract boolean accept(int index, int action, GridList host, Object item);

	public abstract void onRefresh(int dimension, int aspect);

	public abstract void reloadItems();
}
