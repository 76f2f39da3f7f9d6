/*
 * Thumbnail loader for a file grid: for each media entry it finds the profile record (object type
 * 113) whose file pointer has the same name and path. It marks the grid item's state from the tag
 * records (type 115) through checkMatch and markState, stores the record id as item data and the
 * title as item text, and then shows a thumbnail or a video placeholder. The match flags and the
 * thumbnail are fields shared across these steps and are reset after each entry.
 */
import javax.microedition.lcdui.Image;

/**
 * Matches listed files against the stored profile records, marks their state
 * and shows their thumbnails.
 */

public class OneClickLoader extends ThumbnailLoader {

	private boolean matchedCurrent = false;
	private boolean matchedTag = false;
	private boolean matchedOther = false;
	private long lastId;

	public static Image oneClickIcon = ImageUtils.loadImageSafe("/resources/OneClick.png");

	public OneClickLoader(GridList grid, SessionManager manager, int index) {

		super.init(grid, manager, index);

		if (grid instanceof FileSelector) {
			BaseRecord account = ((FileSelector)grid).getAccount();
			if (account != null)
				lastId = account.getRecordId();
		}

		// Both sizes come from the cellWidth set by init, so 40 gives 30 by 30; height is computed
		// first because width is then overwritten.
		this.cellHeight = (int)(cellWidth * 0.75);
		this.cellWidth = (int)(cellWidth * 0.75);
	}


	public void onResult(int itemIndex, Object item) {

		ProfileItem profile = null;

		String path = ((MediaEntry)item).getUrl();
		String fileName = ((MediaEntry)item).getFileName();
		long date = ((MediaEntry)item).getDate();
		boolean hasDate = ((MediaEntry)item).hasDateValue();

		int c = itemList.length;

		for (int i = 0; i < c; i++) {
			profile = new ProfileItem(itemList[i]);
			FilePointer pointer = (FilePointer)profile.toRecord().getProperty(1L);

			// Names and paths are compared without regard to case, and the first matching record
			// ends the loop.
			if (pointer.getName().equalsIgnoreCase(fileName) && pointer.getPath().equalsIgnoreCase(path)) {


				// An index of -1 means no list position was given, so the host item whose label is
				// the file name and whose text is the path is looked up instead.
				if (itemIndex == -1) {
					boolean found = false;

					for (int j = 0; j < host.getItemCount(); j++) {

						if ( ! fileName.equalsIgnoreCase(host.getItemLabel(j)) || ! path.equalsIgnoreCase(host.getItemText(j)))
							continue;

						checkMatch(profile);
						markState(j);
						host.setItemData(j, new Long(profile.getRecordId()));
						host.setItemText(j, profile.getTitle(), false);

						// checkMatch only sets flags to true, so they are cleared after each use
						// to keep the next item from inheriting them.
						matchedCurrent = matchedOther = matchedTag = false;
						found = true;
						break;
					}

					// no list item shows this file, try the next record
					if (!found)
						continue;

				} else {
					if (fileName.equalsIgnoreCase(host.getItemLabel(itemIndex))) {
						checkMatch(profile);
						markState(itemIndex);

						if (hasDate && MediaListItem.mediaTypeOf(fileName) == 0) // a video has no picture to turn
							fetchThumbnail(profile, path, fileName, date);

						host.setItemText(itemIndex, profile.getTitle(), false);
						host.setItemData(itemIndex, new Long(profile.getRecordId()));
					}
					matchedCurrent = matchedOther = matchedTag = false;
				}
				break;
			}
		}

		// Media type 1 gets the video placeholder; other types load a thumbnail unless
		// fetchThumbnail has already done so.
		if (hasDate && itemIndex != -1) {
			int mediaType = MediaListItem.mediaTypeOf(fileName);

			if (mediaType == 1) {

				if (host.getLayoutMode() != 0)
					host.setItemIcon(itemIndex, ShoZu.phVideoIcon);

			} else {
				if (thumbnail == null)
					loadThumbnail(path, fileName, date);
			}

			if (host.getLayoutMode() == 0) {
				if (mediaType == 1) {
					host.setItemThumbnail(itemIndex, ShoZu.phVideoIcon);

				} else {
					showImage(itemIndex, thumbnail);
				}
			} else {
				showImage(itemIndex, thumbnail);
			}
		}
		// Cleared so that the next result does not show this file's image.
		thumbnail = null;
	}


	public void loadItems() {
		itemList = manager.getObjects(113L);
		tagList = manager.getObjects(115L);
	}


	/**
	 * The state values follow a precedence: current account 2, another account 4, pending tag 1,
	 * otherwise 0.
	 */
	private void markState(int index) {

		if (matchedCurrent) {
			host.setItemValue(index, 2);

		} else if (matchedOther) {
			host.setItemValue(index, 4);

		} else if (matchedTag) {
			host.setItemValue(index, 1);

		} else {
			host.setItemValue(index, 0);
		}
	}

	public boolean accept(int index, int action, GridList host, Object path) {
		return true;
	}

	private void showImage(int index, Image img) {

		if (host != null && img != null) {

			if (host.getLayoutMode() == 2) {
				host.setItemIcon(index, img);

			} else {
				host.setItemThumbnail(index, img);
			}
		}
	}


	/**
	 * Sets the match flags from the tag entries that refer to the given record.
	 */

	public void checkMatch(BaseRecord record) {

		ItemRecord list = null;
		int c = tagList.length;

		for (int i = 0; i < c; i++) {
			list = new ItemRecord(tagList[i]);

			// A tag entry refers to the record when its first name is the record id as text. A
			// pending type 3 event marks it as tagged, a match with the FileSelector account id
			// marks it as current (lastId 0 means no account), and anything else marks it as
			// another account.
			if (list.getNames()[0].equals(Long.toString(record.getRecordId()))) {

				if (manager.containsEvent(3, list.getRecordId())) {
					matchedTag = true;

				} else if (lastId != 0 && lastId == list.getId()) {
					matchedCurrent = true;

				} else {
					matchedOther = true;
				}
			}
		}
	}


	public void onRefresh(int dimension, int aspect) {
	}

	public void reloadItems() {
		itemList = manager.getObjects(113L);
		tagList = manager.getObjects(115L);
	}


	private void fetchThumbnail(ProfileItem profile, String path, String fileName, long date) throws NumberFormatException {

		loadThumbnail(path, fileName, date);

		thumbnail = ImageUtils.fitWithOrientation(thumbnail, thumbHeight, thumbWidth, profile);
	}
}
