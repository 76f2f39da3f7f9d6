import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GridList extends ListScreen {

    public static String noItemsText = DeviceInfo.localize("noitems");
    public static String defaultLabel = "";

    // Rows shown per screen
    public int rows = 4;
    public static final int defaultRows = DeviceInfo.getForcedFlag() ? 3 : 4;

    // Number of items per row (computed from rows or content count)
    protected int columns = 1;

    // Set once the column count was given explicitly; adds then keep it
    protected boolean layoutCached;

    // Screen size captured at construction, used when clearing the background
    protected int originX;
    protected int originY;

    // Copied to each icon-grid item's showImage flag
    protected boolean centerItems;

    // Copied to each item's imageVisible flag
    protected boolean markItems;

    // Layout mode: 0 and 1 = list layouts (1 draws a border), 2 = icon grid
    protected int layoutMode;

    // === Constructor variants ===

    public GridList(String title, int type, int strictFlag, int backCmd, int selectCmd,
                    int rowCount, boolean centerItems, boolean markItems, int layout) {
        super(title);
        // layoutMode and rows must be set before layoutContent, which branches on the mode and
        // divides by rows. A rows value of 0 makes that division throw ArithmeticException.
        layoutMode = layout;
        rows = rowCount;

        TextUtils.unitCount = getDisplayWidth();
        TextUtils.unitTotal = getDisplayHeight();
        // The captured size is what drawBody clears, so later changes to the display size are not
        // reflected there.
        originX = TextUtils.unitCount;
        originY = TextUtils.unitTotal;

        layoutContent(TextUtils.unitCount, TextUtils.unitTotal);

        this.centerItems = centerItems;
        this.markItems = markItems;

        addExtraCommand();
        wrapAround = true;
        animated = false;

        // The icon grid has no scroll bar and also scrolls horizontally.
        if (layout == 2) {
            scrollBarVisible = false;
            horizontalNeeded = true;
        }
    }

    /**
     * The second argument is passed on as the row count, with list layout 0.
     */
    public GridList(String title, int type, boolean centerItems, boolean markItems) {
        this(title, -1, -1, -1, -1, type, centerItems, markItems, 0);
    }

    public GridList(String title, int type, int layout) {
        this(title, -1, -1, -1, -1, type, true, true, layout);
    }

    public GridList(String title, int type) {
        this(title, -1, -1, -1, -1, type, true, true, 0);
    }

    public GridList(String title) {
        this(title, -1, -1, -1, -1, defaultRows, true, true, 0);
    }

    // Secondary constructor used by subclasses
    protected GridList(String title, int rowCount, int type, int strictFlag,
                       boolean centerItems, boolean markItems) {
        this(title, type, strictFlag, -1, -1, rowCount, centerItems, markItems, 0);
    }

    // Compute cell size for a given number of rows
    public int cellSize(int rowCount) {
        // Uses integer division: a 320-pixel height with 4 rows gives 80 - 5 = 75. A rowCount of 0
        // throws ArithmeticException.
        return (getDisplayHeight() / rowCount) - 5;
    }

    // Compute item height for a given number of rows (4/3 of cell size)
    public int itemHeight(int rowCount) {
        // Shifting by 2 multiplies by 4 before the division: 75 * 4 / 3 = 100.
        return (cellSize(rowCount) << 2) / 3;
    }

    // Returns all items in this grid
    public Vector getItems() {
        return items;
    }

    // Sets application-specific data on an item
    public void setItemData(int index, Object data) {
        if (isValidIndex(index)) {
            ((MediaListItem) getItem(index)).setUserData(data);
        }
    }

    // Sets display text on an item
    public void setItemText(MediaListItem item, String text, boolean addThumb) {
        if (item != null) {
            item.setDisplayText(text);
            // Repaints only when addThumb is true.
            if (addThumb) {
                repaint();
            }
        }
    }

    public void setItemText(int index, String text, boolean addThumb) {
        setItemText(getMediaListItem(index), text, addThumb);
    }

    // Returns application-specific data from an item
    public Object getItemData(int index) {
        if (isValidIndex(index)) {
            return ((MediaListItem) getItem(index)).getUserData();
        }
        return null;
    }

    // Returns the URL text from an item
    public String getItemText(int index) {
        if (isValidIndex(index)) {
            return ((MediaListItem) getItem(index)).getUrl();
        }
        return null;
    }

    // Toggles selection state of an item
    public void toggleItem(int index) {
        if (isValidIndex(index)) {
            ((MediaListItem) getItem(index)).setHighlightedWithRepaint(!isSelected(index), false);
        }
    }

    // Counts and returns the number of selected items
    public int getMarkedCount() {
        int selected = 0;
        for (int i = 0; i < items.size(); i++) {
            if (isSelected(i)) {
                selected++;
            }
        }
        return selected;
    }

    // Returns indices of selected items
    public int[] getMarkedIndices() {
        // Both passes run under lock, so the count from the first matches the entries written by
        // the second. Indices come out ascending, and an empty grid gives an empty array.
        synchronized (lock) {
            int count = 0;
            boolean[] selMap = new boolean[items.size()];
            for (int i = 0; i < items.size(); i++) {
                if (isSelected(i)) {
                    selMap[i] = true;
                    count++;
                }
            }
            int[] result = new int[count];
            int idx = 0;
            for (int i = 0; i < items.size(); i++) {
                if (selMap[i]) {
                    result[idx++] = i;
                }
            }
            return result;
        }
    }

    // Returns array of currently selected items
    public MediaListItem[] getSelectedItems() {
        synchronized (lock) {
            int count = 0;
            boolean[] selArr = new boolean[items.size()];
            for (int i = 0; i < items.size(); i++) {
                if (isSelected(i)) {
                    selArr[i] = true;
                    count++;
                }
            }
            MediaListItem[] result = new MediaListItem[count];
            int idx = 0;
            for (int i = 0; i < items.size(); i++) {
                if (selArr[i]) {
                    result[idx++] = getMediaListItem(i);
                }
            }
            return result;
        }
    }

    // Returns true if the item at the given index is selected
    public boolean isSelected(int index) {
        if (isValidIndex(index)) {
            return ((MediaListItem) getItem(index)).isHighlighted();
        }
        return false;
    }

    // Checks if any of the specified indices has the matching type
    public boolean containsType(int type, int[] indices) {
        // Any Throwable, such as a null array or an entry that is not a MediaListItem, ends in
        // false. Only Exceptions print a stack trace.
        try {
            if (indices.length <= 0) {
                return false;
            }
            for (int i = 0; i < indices.length; i++) {
                if (((MediaListItem) getItem(indices[i])).mediaType == type) {
                    return true;
                }
            }
            return false;
        } catch (Throwable ex) {
            if (ex instanceof Exception) {
                ex.printStackTrace();
            }
            return false;
        }
    }

    // Returns the number of items
    public int getItemCount() {
        return items.size();
    }

    // Returns the label (title) of the item at the given index
    public String getItemLabel(int index) {
        if (isValidIndex(index)) {
            return ((MediaListItem) getItem(index)).getTitle();
        }
        // An invalid index yields defaultLabel, not the null the other getters return.
        return defaultLabel;
    }

    // Sets preview image on an item
    public void setItemIcon(int index, Image img) {
        if (isValidIndex(index)) {
            ((MediaListItem) getItem(index)).setPreview(img);
        }
    }

    // Sets thumbnail image on an item
    public void setItemThumbnail(int index, Image img) {
        setItemIcon(index, img, true);
    }

    public void setItemIcon(int index, Image img, boolean selectionIcon) {
        if (isValidIndex(index)) {
            ((MediaListItem) getItem(index)).setThumbnail(img);
        }
    }

    // Adds an image to an item
    public void setItemImage(int index, Image img) {
        if (isValidIndex(index)) {
            ((MediaListItem) getItem(index)).addImage(img);
        }
    }

    // Sets the state of an item
    public void setItemValue(int index, int state) {
        ((MediaListItem) getItem(index)).setState(state);
    }

    // Returns the item at the given index, or null if out of bounds
    public MediaListItem getMediaListItem(int index) {
        if (isValidIndex(index)) {
            return (MediaListItem) getItem(index);
        }
        return null;
    }

    // Returns the thumbnail image of an item
    public Image getItemIcon(int index) {
        if (isValidIndex(index)) {
            return ((MediaListItem) getItem(index)).getThumbnail();
        }
        return null;
    }

    // Sets the label of the item at a specific index
    public void setItemLabel(int index, String text) {
        if (isValidIndex(index)) {
            ((MediaListItem) getItem(index)).setTitle(text);
        }
    }

    // Adds an item without selecting it
    public void addItem(UiItem item) {
        addItem(item, false);
    }

    // === Core item management with layout ===

    protected void addItem(UiItem item, boolean select) {
        if (layoutMode == 2) {
            // Icon-grid layout
            synchronized (lock) {
                if (item instanceof MediaListItem) {
                    if (!layoutCached) {
                        // The new item is not in the list yet, so total already counts it. Up to
                        // 12 items use 3 columns. Beyond that, columns is the ceiling of total /
                        // rows: 13 items with 4 rows gives 13 / 4 = 3, remainder 1, so 4 columns.
                        int total = getItemCount() + 1;
                        if (total <= 12) {
                            columns = 3;
                        } else {
                            columns = total / rows;
                            if (total % rows != 0) {
                                columns++;
                            }
                        }
                        // A new column count can shift every existing item into a different
                        // column, so all of them are re-flagged: 528 on the last column of a row,
                        // 17 on the others.
                        for (int c = 0; c < getItemCount(); c++) {
                            if (c % columns == columns - 1) {
                                getItem(c).setFlags(528);
                            } else {
                                getItem(c).setFlags(17);
                            }
                        }
                    }
                    // Before super.addItem, getItemCount() is the index the new item will get. It
                    // is flagged 528 only when it lands in the last column; otherwise it keeps its
                    // own flags.
                    if (getItemCount() % columns == columns - 1) {
                        item.setFlags(528);
                    }
                    MediaListItem mi = (MediaListItem) item;
                    mi.showImage = centerItems;
                    mi.imageVisible = markItems;
                    // Each item's height limit is one row of the list area.
                    mi.setLimits(-1, listBounds.height / rows);
                    super.addItem(mi, select);
                    item.setSize(UiTheme.menu_height, UiTheme.menu_width);
                } else {
                    super.addItem(item, select);
                }
            }
        } else {
            // Normal or two-line layout
            synchronized (lock) {
                if (item instanceof MediaListItem) {
                    MediaListItem mi = (MediaListItem) item;
                    mi.imageVisible = markItems;
                    mi.setLimits(-1, listBounds.height / rows);
                    super.addItem(mi, select);
                } else if (item instanceof WrappedLabel || item instanceof ColoredItem) {
                    super.addItem(item, select);
                }
            }
        }
    }

    // === Layout management ===

    protected void layoutContent(int width, int height) {
        switch (layoutMode) {
            case 0:
            case 1: {
                // List layouts: title, content clip, scroll area, list, softkey area, scroll bar
                int gap = UiTheme.scrollBarWidth;
                titleArea = new Rect(screenBounds.width, 0, width - screenBounds.width - gap, UiTheme.main_Txt_Height);
                int bodyY = titleArea.height;
                contentClip = new Rect(0, bodyY, width, height - bodyY);
                int magX = UiTheme.labelPadding;
                int magW = width - 2 * UiTheme.labelPadding;
                int magY = (UiTheme.main_buttonHeight + bodyY) - bodyY;
                int magH = height - UiTheme.main_footerHeight - UiTheme.main_buttonHeight;
                scrollArea = new Rect(magX, magY, magW, magH);
                int vpX = scrollArea.x;
                int vpW = width - vpX - gap;
                // Dividing before multiplying rounds the height down to a multiple of rows, so
                // every row gets the same whole number of pixels: 250 / 4 * 4 = 248, or 62 per
                // row.
                int vpH = (height - UiTheme.main_Txt_Height - UiTheme.main_footerHeight) / rows * rows;
                listBounds = new Rect(vpX, contentClip.y, vpW, vpH);
                // The soft-key area takes everything below the list, after a one-pixel gap.
                int softH = height - (listBounds.y + listBounds.height + 1);
                int softY = height - softH;
                softKeyArea = new Rect(contentClip.x, softY, contentClip.width, softH);
                int barX = listBounds.x + listBounds.width;
                int barW = listBounds.height;
                int barY = listBounds.y;
                scrollBarArea = new Rect(barX, barY, gap, barW);
                viewport.width = listBounds.width;
                viewport.height = listBounds.height;
                break;
            }
            case 2: {
                // Icon grid: no scroll bar gap, item area centred between insets
                int gap2 = 0;
                titleArea = new Rect(screenBounds.width, 0, width - screenBounds.width - gap2, UiTheme.main_Txt_Height);
                int bodyY2 = titleArea.height;
                contentClip = new Rect(0, bodyY2, width, height - bodyY2);
                int magX2 = UiTheme.labelPadding;
                int magW2 = width - 2 * UiTheme.labelPadding;
                int magY2 = (UiTheme.main_buttonHeight + bodyY2) - bodyY2;
                int magH2 = height - UiTheme.main_footerHeight - UiTheme.main_buttonHeight;
                scrollArea = new Rect(magX2, magY2, magW2, magH2);
                int vpX2 = scrollArea.x;
                int vpW2 = width - vpX2 - gap2;
                int vpH2 = height - UiTheme.main_Txt_Height - UiTheme.main_footerHeight;
                listBounds = new Rect(vpX2, contentClip.y, vpW2, vpH2);
                int softH2 = height - (listBounds.y + listBounds.height + 1);
                int softY2 = height - softH2;
                softKeyArea = new Rect(contentClip.x, softY2, contentClip.width, softH2);
                int barX2 = listBounds.x + listBounds.width;
                int barW2 = listBounds.height;
                int barY2 = listBounds.y;
                scrollBarArea = new Rect(barX2, barY2, gap2, barW2);
                viewport.width = listBounds.width;
                viewport.height = listBounds.height;
                topInset = UiTheme.menu_width;
                bottomInset = 2 * topInset;
                // The inset pair centres one item of width UiTheme.menu_height, and the odd pixel
                // goes to the right. Width 176 with menu_height 100 leaves 76, giving 38 and 38;
                // width 177 gives 38 and 39.
                leftInset = (listBounds.width - UiTheme.menu_height) / 2;
                rightInset = leftInset + (listBounds.width - UiTheme.menu_height) % 2;
                break;
            }
        }
        updateMetrics();
    }

    // Compute per-step scroll increments based on layout mode
    protected void updateMetrics() {
        switch (layoutMode) {
            case 0:
            case 1:
                // In list layouts one step is one row height. It is exact because the list height
                // was rounded to a multiple of rows.
                scrollStepX = listBounds.height / rows;
                break;
            case 2:
                scrollStepX = UiTheme.menu_width;
                scrollStepY = UiTheme.menu_height;
                break;
        }
    }

    // === Rendering ===

    protected void drawBody(Graphics g) {
        UiTheme.clearImageArea(g, originX, originY);
        UiTheme.fillRect(g, scrollArea, highlightColor);
        UiTheme.drawBottomImage(g, screenBounds, getBackground(), interactive);
        if (layoutMode == 1) {
            Rect border = new Rect(listBounds.x, listBounds.y, listBounds.width,
                    (scrollArea.y + scrollArea.height) - listBounds.y);
            border.paint(g, 4079166);
        }
    }

    // Paints the footer with separator behavior based on item count vs row count
    protected void drawFooter(Graphics g) {
        // Layout 1 draws only an outline. Layout 0 draws the separator over the whole list once
        // items fill a screen, over the content height when there are fewer, and nothing when the
        // list is empty. The icon grid draws no footer.
        if (layoutMode == 0 || layoutMode == 1) {
            if (layoutMode == 1) {
                g.setColor(-10329502);
                g.drawRect(listBounds.x, listBounds.y, listBounds.width, listBounds.height);
            } else if (getItemCount() >= rows) {
                ImageUtils.drawSeparator(g, listBounds);
            } else if (getItemCount() != 0) {
                Rect sep = new Rect(listBounds.x, listBounds.y, listBounds.width,
                        listBounds.y + contentBounds.height);
                ImageUtils.drawSeparator(g, sep);
            }
        }
    }

    // Toggles the highlight of the focused item
    protected void activateFocused() {
        MediaListItem item = (MediaListItem) getSelectedItem();
        if (item != null) {
            item.toggleHighlight();
        }
    }

    // Selects all items in this grid
    protected void selectAll() {
        for (int i = 0; i < items.size(); i++) {
            MediaListItem item = (MediaListItem) getItem(i);
            if (item != null) {
                item.setHighlighted(true);
            }
        }
    }

    // Deselects all items in this grid
    protected void deselectAll() {
        for (int i = 0; i < items.size(); i++) {
            MediaListItem item = (MediaListItem) getItem(i);
            if (item != null) {
                item.setHighlighted(false);
            }
        }
    }

    // Handles key press for custom layout modes
    public boolean handleGridKey(int key) {
        if (layoutMode == 2) {
            // Icon-grid: two-axis navigation with screen wrapping
            if (!super.navigate(key)) {
                if (key == Canvas.RIGHT) {
                    // Right key at row end: move to the first item of the next row
                    if (!atLast() && atRowEnd()) {
                        pendingIndex = selectedIndex + 1;
                        setSelectedIndex(pendingIndex);
                        viewport.x = 0;
                        int newX = viewport.y + scrollStepX;
                        int maxX = getMaxScrollY();
                        viewport.y = Math.min(newX, maxX);
                        repaint();
                        return true;
                    }
                } else if (key == Canvas.LEFT) {
                    // Left key at row start: move to the last item of the previous row
                    if (!atFirst() && atRowStart()) {
                        pendingIndex = selectedIndex - 1;
                        setSelectedIndex(pendingIndex);
                        // Scrolls horizontally to the right end of the grid. With leftInset 38,
                        // rightInset 38, menu_height 100, 3 columns and a 176-wide viewport, this
                        // is 38 + 300 + 38 - 176 = 200.
                        viewport.x = leftInset + UiTheme.menu_height * columns + rightInset - viewport.width;
                        int newX = viewport.y - scrollStepX;
                        viewport.y = Math.max(newX, 0);
                        repaint();
                        return true;
                    }
                }
                return false;
            } else {
                return true;
            }
        }
        // Outside the icon grid this goes to navigate, which hands the key straight to ListScreen,
        // so the two methods do not call each other in a loop.
        return navigate(key);
    }

    // Shows the grid — only for normal and two-line modes
    public void show() {
        // In the icon grid, show() does nothing.
        if (layoutMode == 1 || layoutMode == 0) {
            super.show();
        }
    }

    // Returns the first item index (or -1 when empty) and repositions the scroll origin
    protected int findFirstSelectable() {
        if (layoutMode == 2) {
            synchronized (lock) {
                // The index is 0 whenever it is not -1, so row and column are both 0 and the
                // viewport goes back to the origin.
                int index = items.size() == 0 ? -1 : 0;
                if (index != -1) {
                    int row2 = index / columns;
                    viewport.y = UiTheme.lowresolution_cut_width * row2;
                    int col2 = index % columns;
                    viewport.x = UiTheme.listitem_height * col2;
                }
                return index;
            }
        }
        return super.findFirstSelectable();
    }

    // Moves the pending index to a neighbour in the icon grid; returns true when no move is possible
    public boolean moveToNeighbor(int dir) {
        if (layoutMode == 2) {
            synchronized (lock) {
                // Returns true when the move is blocked, leaving pendingIndex on the current item.
                // With nothing focused it returns false and leaves pendingIndex untouched.
                int sel = getSelectedIndex();
                if (sel == -1) {
                    return false;
                } else if (dir == Canvas.DOWN) {
                    pendingIndex = neighbourIndex(Canvas.DOWN);
                    // Down is blocked whenever the cell below does not exist, even if the last row
                    // is only partly filled. With 3 columns, 7 items and focus on 5, the target is
                    // 8, past the last index 6.
                    if (pendingIndex > items.size() - 1) {
                        pendingIndex = sel;
                        return true;
                    }
                    return false;
                } else if (dir == Canvas.UP) {
                    pendingIndex = neighbourIndex(Canvas.UP);
                    if (pendingIndex < 0) {
                        pendingIndex = sel;
                        return true;
                    }
                    return false;
                } else if (dir == Canvas.RIGHT) {
                    // Right stops at the last column and at the last item. It never wraps here;
                    // handleGridKey does that.
                    if (sel % columns < columns - 1 && sel < items.size() - 1) {
                        pendingIndex = sel + 1;
                        return false;
                    }
                    pendingIndex = sel;
                    return true;
                } else if (dir == Canvas.LEFT) {
                    if (sel % columns > 0) {
                        pendingIndex = sel - 1;
                        return false;
                    }
                    pendingIndex = sel;
                    return true;
                } else {
                    return true;
                }
            }
        }
        return super.moveToNeighbor(dir);
    }

    // Returns the index of the vertical neighbor (up/down) in two-axis mode
    private int neighbourIndex(int arg) {
        int offset = 0;
        if (arg == Canvas.UP) {
            offset -= columns;
        } else {
            offset = offset + columns + 0;
        }
        return getSelectedIndex() + offset;
    }

    // Sets column count for icon-grid layout from the expected item count
    public void setColumnCount(int colsPerRow) {
        // Same column rule as addItem, taking the expected item count: 30 items with 4 rows gives
        // 7 remainder 2, so 8 columns. layoutCached then stops addItem from recomputing columns
        // and re-flagging items.
        if (colsPerRow <= 12) {
            columns = 3;
        } else {
            columns = colsPerRow / rows;
            if (colsPerRow % rows != 0) {
                columns++;
            }
        }
        layoutCached = true;
    }

    // Handles repeated key during hold
    public void keyRepeated(int key) {
        if (layoutMode == 2) {
            // In a single-item grid the focus is on both the first and the last item, so held keys
            // are ignored.
            if (getSelectedIndex() == 0 && getSelectedIndex() == getItemCount() - 1) {
                // Nothing to scroll
            } else {
                super.keyRepeated(key);
            }
        } else {
            super.keyRepeated(key);
        }
    }

    // Marks the item selectable when it lies near the focused one; returns true if it just became selectable
    protected boolean selectRange(int index) {
        MediaListItem item = (MediaListItem) getItem(index);
        boolean wasSelectable = item.isSelectable();
        boolean visible;
        // Java's % keeps the sign. When getSelectedIndex() is -1, the window is therefore columns
        // 0 to 1 in the grid and indices 0 to 3 in lists.
        int sel = getSelectedIndex();
        if (getLayoutMode() == 2) {
            int hw = 2;
            // In the grid only the column is compared, so the window spans up to 2 columns either
            // side in every row. With 8 columns and focus on 13 (column 5), this gives columns 3
            // to 7.
            int start = Math.max(0, sel % columns - hw);
            int end = Math.min(columns - 1, (sel % columns) + hw);
            visible = (index % columns) >= start && (index % columns) <= end;
        } else {
            // Lists use up to 4 indices either side, clipped to the list: focus on 2 gives 0 to 6.
            int hw = 4;
            int start = Math.max(0, sel - hw);
            int end = Math.min(getItemCount() - 1, sel + hw);
            visible = index >= start && index <= end;
        }
        // This only ever sets the flag, never clears it. It returns true just on the change from
        // not selectable to selectable.
        item.setSelectable(wasSelectable || visible);
        return visible && !wasSelectable;
    }

    // Clears the selectable flag of items far from the focused one; returns true if it was set before
    protected boolean deselectRange(int index) {
        MediaListItem item = (MediaListItem) getItem(index);
        boolean wasSelectable = item.isSelectable();
        boolean hidden;
        int sel = getSelectedIndex();
        if (getLayoutMode() == 2) {
            int hw = 2;
            int start = Math.max(0, sel % columns - hw);
            int end = Math.min(columns - 1, (sel % columns) + hw);
            hidden = (index % columns) < start || (index % columns) > end;
        } else {
            int hw = 4;
            int start = Math.max(0, sel - hw);
            int end = Math.min(getItemCount() - 1, sel + hw);
            hidden = index < start || index > end;
        }
        // Unlike selectRange, this also sets the flag inside the window. The result is true only
        // when a previously selectable item was cleared.
        item.setSelectable(!hidden);
        return hidden && wasSelectable;
    }

    // Navigates when screen is active — uses custom key handler for icon-grid
    public boolean navigate(int key) {
        if (layoutMode == 2) {
            if (paused) {
                return false;
            }
            return handleGridKey(key);
        }
        return super.navigate(key);
    }

    // --- Helper methods for icon-grid layout ---

    private boolean atRowEnd() {
        return getSelectedIndex() % columns == columns - 1;
    }

    private boolean atLast() {
        return getSelectedIndex() == getItemCount() - 1;
    }

    private boolean atFirst() {
        return getSelectedIndex() == 0;
    }

    private boolean atRowStart() {
        return getSelectedIndex() % columns == 0;
    }

    public int getLayoutMode() {
        return layoutMode;
    }

    // Places items row by row between the insets and updates the content bounds
    protected void onLayoutChanged() {
        // In the icon grid the insets leave exactly UiTheme.menu_height for area.width. Each cell
        // is therefore that wide, and x advances by that amount per column.
        Rect area = new Rect(leftInset, topInset, listBounds.width - leftInset - rightInset,
                listBounds.height - topInset - bottomInset);

        int y = area.y;
        int startX = area.x;
        int x = startX;
        int rightEdge = listBounds.width;

        for (int idx = 0; idx < items.size(); idx++) {
            UiItem item = (UiItem) items.elementAt(idx);
            Rect bounds = item.bounds;
            item.onReset();
            bounds.x = x;
            bounds.y = y;
            bounds.width = area.width;
            item.rowIndex = bounds.width;
            int h = item.getHeight();
            bounds.height = h;
            item.colIndex = h;

            // List layouts start a new row after every item. The icon grid moves down only after
            // the last column.
            if (layoutMode != 2 || idx % columns == columns - 1) { // list layouts: one item a row
                rightEdge = Math.max(rightEdge, x + bounds.width);
                y += h;
                x = startX;
            } else {
                x += bounds.width;
                rightEdge = Math.max(rightEdge, x);
            }
        }

        rightEdge = Math.max(rightEdge, x);
        int totalHeight = y - area.y;
        // Insets are added back so the scrollable extent includes the margins around the items.
        contentBounds = new Rect(0, 0, rightEdge + leftInset + rightInset,
                totalHeight + topInset + bottomInset);
    }
}
