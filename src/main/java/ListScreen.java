/*
 * Provides an abstract scrollable list screen for a MIDP canvas. It keeps UiItem entries in a
 * Vector guarded by `lock`, tracks one selected index, and maps keys to up to four soft-key
 * command slots. paint reruns layoutContent when the display size changes, refreshes layout and
 * selection, then draws the layers in a fixed order with items offset by the viewport. A key goes
 * first to the selected item's container, then to direction navigation, then to the slot command,
 * which is sent to commandListener. A move to a neighbour that is not fully visible scrolls the
 * viewport first, in one jump or animated on its own thread, and only then selects the item.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable so the scroll animation in run can be started on its own Thread, and
 * implements CommandHandler2 so the screen can be its own default command listener.
 */
public abstract class ListScreen implements Screen, Runnable, CommandHandler2 {
    /**
     * setStatus compares a status against this string and ACTIVATING; either value starts the busy
     * spinner instead of stopping it.
     */
    public static final String PLEASE_WAIT_SAVE = DeviceInfo.localize("pleasewaitsave");
    public static final String ACTIVATING = DeviceInfo.localize("activating");
    /**
     * These key codes are read once from DeviceInfo when the class loads, and commandFor compares
     * raw key codes against them.
     */
    public static final int LEFT_SOFT_KEY_CODE = DeviceInfo.getOkKeyCode();
    public static final int DELETE_KEY_CODE = DeviceInfo.getBackKeyCode();
    public static final int RIGHT_SOFT_KEY_CODE = DeviceInfo.getSelectKeyCode();

    public static Font defaultFont = Font.getDefaultFont();
    /**
     * Size used by the last layoutContent call; paint runs layout again when the display size no
     * longer matches it.
     */
    protected int viewHeight;
    protected int viewWidth;
    /**
     * Monitor for the item list and the selection. Java monitors are reentrant, so the
     * synchronized helpers that are called while it is held do not block.
     */
    protected final Object lock = new Object();
    /**
     * Holds UiItem objects in display order; a Vector position is the index used by selection and
     * navigation.
     */
    protected final Vector items = new Vector();
    /**
     * The four built-in commands that handleCommand recognises, compared with equals.
     */
    protected final Command confirmCommand;
    protected final Command backCommand;
    protected final Command menuCommand;
    protected final Command exitCommand;
    /**
     * -1 means no selection. getSelectedIndex also reports -1 whenever the list is empty.
     */
    protected int selectedIndex;
    /**
     * Target item chosen by moveToNeighbor. navigate or run applies it after any scrolling is
     * done.
     */
    protected int pendingIndex;

    protected Rect titleArea;

    protected Rect contentClip;
    /**
     * Screen position of the list. Items are drawn translated by listBounds minus viewport, so
     * item bounds are in content coordinates.
     */
    protected Rect listBounds;
    protected boolean autoRepaint;
    /**
     * Visible window into the content: x and y are the scroll offsets, and width and height are
     * the visible size.
     */
    protected Rect viewport;
    /**
     * In run, scrollStepX is the vertical step per scroll and scrollStepY is the horizontal one.
     * Both start at 0, so a scroll that is not a wrap does not move until they are set.
     */
    protected int scrollStepX;
    protected int scrollStepY;
    protected Rect softKeyArea;
    protected Rect scrollBarArea;
    protected Rect contentBounds;
    protected Rect scrollArea;
    protected Rect screenBounds;
    /**
     * Insets subtracted from listBounds by getInnerWidth and getInnerHeight.
     */
    protected int topInset;
    protected int bottomInset;
    protected int leftInset;
    protected int rightInset;
    protected CommandHandler2 commandListener;
    /**
     * Notified after each selection that setSelectedIndex accepts.
     */
    protected IndexListener selectionListener;
    /**
     * Slot commands. Removing a command only clears its enabled flag, so the Command object stays
     * in the field, but the getters and commandFor return null while the flag is off.
     */
    protected Command leftCommand;
    protected Command rightCommand;
    protected Command middleCommand;
    /**
     * When true, up and down navigation continue from one end of the list to the other instead of
     * stopping at the end.
     */
    protected boolean wrapAround;
    protected boolean scrollBarVisible;
    /**
     * Chooses between a stepped scroll on a new thread and an immediate jump.
     */
    protected boolean animated;
    /**
     * Created lazily by updateLayout the first time vertical scrolling is possible.
     */
    protected GraphRenderer scrollBar;
    protected boolean rightEnabled;
    protected boolean leftEnabled;
    protected boolean extraEnabled;
    protected boolean middleEnabled;
    /**
     * Menu shown by confirmMenu; set by setMenu.
     */
    protected MenuCommand pendingMenu;
    /**
     * Copied into horizontalScrollable on every updateLayout.
     */
    protected boolean horizontalNeeded;
    protected boolean horizontalScrollable;
    protected Command extraCommand;
    protected Command deleteCommand;
    protected MainCanvas display;
    protected SpinnerAnimation busyIndicator;
    /**
     * When set, the next updateLayout calls onLayoutChanged and then clears it.
     */
    boolean dirty;
    /**
     * drawOverlay paints the spinner only while this is set and then clears it, so each time it is
     * set gives one spinner frame.
     */
    boolean overlayPending;
    /**
     * Recomputed on every updateLayout. autoScroll also gates it, and it decides whether the
     * scroll bar is drawn.
     */
    boolean verticalScrollable;
    boolean autoScroll;
    private MenuScreen menuManager;
    private Screen parentScreen;
    private Image background;
    private String title;
    /**
     * Game action that run reads to choose the scroll axis and direction.
     */
    protected int pendingScrollDirection;
    /**
     * While set, navigate ignores all direction keys.
     */
    boolean paused;
    private SpinnerAnimation overlay;
    /**
     * Cleared while the busy spinner from setStatus runs and set again when it stops.
     */
    protected boolean interactive;
    protected int highlightColor;
    private String message;
    protected boolean layoutReady;

    /**
     * Fields are set in dependency order. display must exist before the title is set, and the back
     * command must exist before addBackCommand, because both paths can call repaint and isCurrent.
     */
    public ListScreen(String title) {
        extraCommand = DeviceInfo.createSelectCommandAlt();
        deleteCommand = new Command("delete", Command.OK, 1);
        display = MainCanvas.getInstance();
        autoRepaint = true;
        viewport = new Rect();
        autoScroll = true;
        scrollStepX = 0;
        scrollStepY = 0;
        topInset = 0;
        bottomInset = 0;
        leftInset = 0;
        rightInset = 0;
        scrollBarVisible = true;
        animated = true;
        background = UiTheme.mimageShozuLogo;
        this.title = "PhotoCast";
        interactive = true;
        highlightColor = -13170678;
        selectedIndex = -1;
        pendingIndex = -1;
        // Fixed from theme values; setStatus centres the busy spinner in this rectangle.
        screenBounds = new Rect(0, 0, UiTheme.main_thsc_height, UiTheme.main_Txt_Height);
        // skipRepaint is true because the screen is still being built.
        setTitle(title, true);
        confirmCommand = DeviceInfo.createItemCommand();
        backCommand = DeviceInfo.createBackCommand();
        menuCommand = DeviceInfo.createOkCommand();
        exitCommand = DeviceInfo.createExitCommand();
        viewport.x = 0;
        viewport.y = 0;
        display = MainCanvas.getInstance();
        // By default key commands come back to this screen's handleCommand. Another listener
        // replaces this handling unless it forwards the commands.
        setCommandListener(this);
        dirty = true;
        // addCommand2 puts the back command in whichever slot its command type selects.
        addBackCommand();
    }

    public void setAnimated(boolean animated) {
        this.animated = animated;
    }

    protected abstract void drawBody(Graphics graphics);

    protected abstract void drawFooter(Graphics graphics);

    protected void drawTitle(Graphics canvas) {
        UiTheme.drawTitle(canvas, title, null, screenBounds, titleArea);
    }

    protected abstract void layoutContent(int width, int heigth);

    /**
     * The whole paint holds the lock, so items cannot be added or removed in the middle of
     * drawing. Any Throwable is logged instead of being passed to the canvas.
     */
    public void paint(Graphics g) {
        synchronized (lock) {
            try {
                // The first paint, or any change in display size, triggers a fresh layoutContent
                // before anything else is drawn.
                if (viewWidth != getCachedWidth() || viewHeight != getCachedHeight() || !layoutReady) {
                    viewWidth = getCachedWidth();
                    viewHeight = getCachedHeight();
                    layoutContent(viewWidth, viewHeight);
                    layoutReady = true;
                }
                // Layout and selection are refreshed before drawing so that bounds and the
                // highlighted item are current.
                updateAndLayout();
                // Later layers are drawn over earlier ones, so the scroll bar, spinner and message
                // sit on top of the items and soft keys.
                drawBody(g);
                drawTitle(g);
                drawItemsClipped(g);
                drawFooter(g);
                UiTheme.drawSoftkeyTxt(g, softKeyArea,
                        extraEnabled ? extraCommand : null,
                        leftEnabled ? leftCommand : null,
                        rightEnabled ? rightCommand : null);
                drawScrollBar(g);
                drawOverlay(g);
                drawMessage(g);
                // Restores a full-screen clip so that other painting on the canvas is not limited
                // to the last clip set.
                g.setClip(0, 0, getDisplayWidth(), getDisplayHeight());
            } catch (Throwable e) {
                UiLogger.getInstance().logError(this, "paint", e);
            }
        }
    }

    /**
     * Draws the text centred across listBounds, with its bottom edge one third of the way down.
     * For example, y 40 and height 240 put the bottom at 120.
     */
    private void drawMessage(Graphics g) {
        if (message != null) {
            g.setFont(DeviceInfo.getMediumBoldFont());
            g.setColor(16777215);
            g.drawString(message, listBounds.x + listBounds.width / 2, listBounds.y + listBounds.height / 3, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    private void drawOverlay(Graphics g) {
        if (overlay != null && overlayPending) {
            overlayPending = false;
            overlay.paintSpinner(g);
        }
    }

    /**
     * scrollBar exists here because updateLayout creates it under the same two conditions.
     */
    private void drawScrollBar(Graphics canvas) {
        if (verticalScrollable && scrollBarVisible) {
            scrollBar.draw(canvas, scrollBarArea);
        }
    }

    public void setCommandListener(CommandHandler2 listener) {
        commandListener = listener;
    }

    public void setSelectionListener(IndexListener listener) {
        selectionListener = listener;
    }

    /**
     * An interactive item replaces the first existing item of exactly the same class, in the same
     * position, and that old item gets onExit. Other items are always appended. For example,
     * adding a second TextInputItem swaps out the first one, so there is at most one interactive
     * item per class. resizeOnly only skips the repaint.
     */
    protected void addItem(UiItem item, boolean resizeOnly) {
        synchronized (lock) {
            item.setOwner(this);
            if (item.isInteractive()) {
                int i = 0;
                while (i < items.size()) {
                    UiItem currentItem = getItem(i);
                    if (currentItem.getClass() == item.getClass()) {
                        currentItem.onExit();
                        items.setElementAt(item, i);
                        break;
                    }
                    i++;
                }
                // The index reaches size only when the loop finished without finding a match to
                // replace.
                if (i == items.size()) {
                    items.addElement(item);
                }
            } else {
                items.addElement(item);
            }
            item.onEnter();
            // Marks layout stale so that the next paint calls onLayoutChanged for the new item.
            dirty = true;
            if (!resizeOnly) {
                repaint();
            }
        }
    }

    public void addItem(UiItem item) {
        addItem(item, false);
    }

    /**
     * Clears the selection before removing the item, because removal shifts the indices after it
     * and the old selectedIndex could then point at another item.
     */
    public void removeItem(UiItem item) {
        if (item != null) {
            synchronized (lock) {
                setSelectedIndex(-1);
                item.onHidden();
                items.removeElement(item);
            }
        }
    }

    public int getSelectedIndex() {
        synchronized (lock) {
            if (getItemCount() == 0) {
                return -1;
            }
            return selectedIndex;
        }
    }

    /**
     * The previously selected item gets onShown and the new one gets onLayoutChanged. An
     * out-of-range index, including -1, leaves nothing selected, with no listener call and no
     * repaint.
     */
    public void setSelectedIndex(int index) {
        synchronized (lock) {
            if (selectedIndex != -1) {
                getItem(selectedIndex).onShown();
            }
            selectedIndex = -1;
            if (isValidIndex(index)) {
                selectedIndex = index;
                getItem(selectedIndex).onLayoutChanged();
                if (selectionListener != null) {
                    selectionListener.onIndexSelected(index);
                }
                repaint();
            }
        }
    }

    public int getInnerWidth() {
        return listBounds.width - leftInset - rightInset;
    }

    public int getInnerHeight() {
        return listBounds.height - topInset - bottomInset;
    }

    /**
     * Runs onLayoutChanged only when the layout is dirty, but re-evaluates scrollability every
     * time. The thumb height is viewport.height * scrollBarArea.height / contentBounds.height; for
     * example 200 * 200 / 400 gives 100. The renderer is built once, so that thumb size stays as
     * first computed.
     */
    private final void updateLayout() {
        if (dirty) {
            onLayoutChanged();
            dirty = false;
        }
        verticalScrollable = contentBounds.height > listBounds.height && autoScroll;
        horizontalScrollable = horizontalNeeded;
        if (verticalScrollable && scrollBarVisible) {
            if (scrollBar == null) {
                scrollBar = new GraphRenderer(new Rect(0, 0, scrollBarArea.width, (viewport.height * scrollBarArea.height / contentBounds.height)), scrollBarArea);
            }
            syncScrollBar();
        }
    }

    private void drawItemsClipped(Graphics canvas) {
        canvas.setClip(contentClip.x, contentClip.y, contentClip.width, contentClip.height);
        drawItems(canvas);
        canvas.setClip(0, 0, getDisplayWidth(), getDisplayHeight());
    }

    /**
     * The translation maps content coordinates to the screen. For example, listBounds.y 30 and
     * viewport.y 50 draw an item at content y 60 at screen y 40. The selected item is drawn last
     * so that it sits above its neighbours, and the closing translate undoes the first one
     * exactly.
     */
    private void drawItems(Graphics canvas) {
        canvas.translate(listBounds.x - viewport.x, listBounds.y - viewport.y);
        for (int i = 0; i < items.size(); i++) {
            UiItem item = getItem(i);
            if (isVisible(item) && i != selectedIndex) {
                item.paintBounds(canvas, false);
            }
        }
        if (selectedIndex != -1) {
            UiItem currentItem = getItem(selectedIndex);
            if (currentItem != null && isVisible(currentItem)) {
                currentItem.paintBounds(canvas, true);
            }
        }
        canvas.translate(viewport.x - listBounds.x, viewport.y - listBounds.y);
    }

    /**
     * Called on each paint, so a screen with selectable items always ends up with one selected.
     */
    private void selectFirstIfNone() {
        if (selectedIndex == -1) {
            setSelectedIndex(findFirstSelectable());
        }
    }

    public boolean isEmpty() {
        boolean z;
        synchronized (lock) {
            z = items.size() == 0;
        }
        return z;
    }

    /**
     * Holding the lock keeps size stable for the check, but the list can change after the result
     * is returned.
     */
    public final boolean isValidIndex(int index) {
        boolean z;
        synchronized (lock) {
            z = index >= 0 && index < items.size();
        }
        return z;
    }

    /**
     * True for any overlap with the viewport. An item that only touches an edge counts as not
     * visible because the comparisons are strict.
     */
    protected boolean isVisible(UiItem item) {
        Rect bounds = item.bounds;
        return bounds.y + bounds.height > viewport.y
                && bounds.y < viewport.y + viewport.height
                && bounds.x + bounds.width > viewport.x
                && bounds.x < viewport.x + viewport.width;
    }

    /**
     * True only when the item lies entirely inside the viewport. moveToNeighbor uses this to
     * decide between selecting at once and scrolling first.
     */
    protected boolean isFullyVisible(UiItem item) {
        Rect bounds = item.bounds;
        int viewportTop = viewport.y;
        int viewportLeft = viewport.x;
        return bounds.y >= viewportTop
                && bounds.y + bounds.height <= viewportTop + viewport.height
                && bounds.x >= viewportLeft
                && bounds.x + bounds.width <= viewportLeft + viewport.width;
    }

    protected abstract void onLayoutChanged();

    /**
     * Returns the index of the first item whose isSelected is true, or -1 when there is none.
     */
    protected int findFirstSelectable() {
        synchronized (lock) {
            for (int i = 0; i < items.size(); i++) {
                if (getItem(i).isSelected()) {
                    return i;
                }
            }
            return -1;
        }
    }

    /**
     * Returns null for an out-of-range index instead of throwing, so callers passing -1 get null.
     */
    public UiItem getItem(int i) {
        synchronized (lock) {
            if (isValidIndex(i)) {
                return (UiItem) items.elementAt(i);
            }
            return null;
        }
    }

    public UiItem getSelectedItem() {
        return getItem(getSelectedIndex());
    }

    /**
     * On OutOfMemoryError the key is dropped after a gc request. Other Throwables are logged at
     * level 3, with a stack trace only for Exceptions.
     */
    public void keyPressed(int key) {
        try {
            handleKey(key);
        } catch (OutOfMemoryError e) {
            System.gc();
        } catch (Throwable t) {
            UiLogger.getInstance().log(3, t.toString());
            if (t instanceof Exception) {
                t.printStackTrace();
            }
        }
    }

    public void keyReleased(int keyCode) {
    }

    /**
     * Three stages, and each runs only if the earlier ones did not consume the key: the selected
     * item's command goes to its container, then up, down, left or right navigate, then the
     * soft-key command goes to commandListener.
     */
    private final void handleKey(int key) {
        boolean handled = false;
        if (selectedIndex != -1) {
            UiItem currentItem = getSelectedItem();
            Command command = currentItem.getCommand(key);
            // An item with no container cannot handle its own command, so the key falls through to
            // the later stages.
            if (currentItem.container != null && command != null) {
                currentItem.container.handleCommand(command, currentItem);
                handled = true;
            }
        }
        if (!handled) {
            // Only the four directions are consumed here; fire and other actions continue to the
            // soft-key lookup.
            int gameAction = getGameAction(key);
            switch (gameAction) {
                case Canvas.UP:
                case Canvas.LEFT:
                case Canvas.DOWN:
                case Canvas.RIGHT:
                    navigate(gameAction);
                    handled = true;
            }
        }
        if (!handled) {
            Command command = commandFor(key);
            if (commandListener != null && command != null) {
                commandListener.handleCommand(commandFor(key), false, this);
            }
        }
    }

    /**
     * Held keys repeat the full press handling, so navigation keeps moving while a key is held.
     */
    public void keyRepeated(int key) {
        keyPressed(key);
    }

    /**
     * If the neighbour is fully visible it is selected at once; otherwise the viewport scrolls and
     * the selection follows. The return value compares pendingIndex with the selection before the
     * call, so with animation it can report a change before run has applied it.
     */
    public boolean navigate(int gameAction) {
        if (!paused) {
            int previousIndex = selectedIndex;
            synchronized (lock) {
                if (!moveToNeighbor(gameAction)) {
                    scheduleScroll(gameAction);
                } else {
                    setSelectedIndex(pendingIndex);
                    repaint();
                }
            }
            return pendingIndex != previousIndex;
        }
        return false;
    }

    /**
     * Searches from the selection for the next item whose focused flag is set, forward for DOWN
     * and backward for UP. It sets pendingIndex whenever one is found, even if the item is off
     * screen, and returns true only when that item is fully visible. For example, with item 2 of 5
     * selected and only item 4 focused, DOWN sets pendingIndex to 4. LEFT and RIGHT always return
     * false, which leads to a scroll.
     */
    public boolean moveToNeighbor(int gameAction) {
        synchronized (lock) {
            if (selectedIndex == -1) {
                return false;
            }
            int index;
            if (gameAction == Canvas.DOWN) {
                index = selectedIndex;
                do {
                    // Reaching the end either stops the search or, with wrapAround, continues from
                    // index 0. The do-while ends after a full cycle back at the selection.
                    if (++index == items.size()) {
                        if (!wrapAround) {
                            return false;
                        }
                        index = 0;
                    }
                    if (getItem(index).focused) {
                        pendingIndex = index;
                        return isFullyVisible(getItem(index));
                    }
                } while (index != selectedIndex);
            } else {
                if (gameAction == Canvas.UP) {
                    index = selectedIndex;
                    do {
                        // Moving up from index 0 with wrapAround restarts at size, and the
                        // pre-decrement below then tests the last item.
                        if (index == 0) {
                            if (!wrapAround) {
                                return false;
                            }
                            index = items.size();
                        }
                        if (getItem(--index).focused) {
                            pendingIndex = index;
                            return isFullyVisible(getItem(index));
                        }
                    } while (index != selectedIndex);
                }
            }
            return false;
        }
    }

    /**
     * With animation, run executes on a fresh thread so that the key handler returns while the
     * viewport steps. Without it, run executes immediately on the caller's thread.
     */
    protected void scheduleScroll(int gameAction) {
        pendingScrollDirection = gameAction;
        if (animated) {
            new Thread(this).start();
        } else {
            run();
        }
    }

    /**
     * Vertical scrolling takes priority over horizontal. A pendingIndex on the far side of the
     * selection means the search wrapped, so the viewport jumps to the opposite end. Otherwise it
     * moves one step, clamped to the content range. Animation moves 20 pixels per frame with a 5
     * ms pause. For example, y 0 to a target of 50 passes 20, 40 and 50. The selection changes
     * only after the viewport arrives.
     */
    public void run() {
        int targetPosition;
        int autoScroll_delay = 5;
        int autoScroll_percentSpill = 20;
        try {
            if (verticalScrollable && (pendingScrollDirection == Canvas.UP || pendingScrollDirection == Canvas.DOWN)) {
                targetPosition = -1;
                if (pendingScrollDirection == Canvas.UP) {
                    if (selectedIndex < pendingIndex) {
                        targetPosition = getMaxScrollY();
                    } else {
                        targetPosition = Math.max(viewport.y - scrollStepX, 0);
                    }
                } else if (pendingScrollDirection == Canvas.DOWN) {
                    if (selectedIndex > pendingIndex) {
                        targetPosition = 0;
                    } else {
                        targetPosition = Math.min(viewport.y + scrollStepX, getMaxScrollY());
                    }
                }
                // -1 marks that no target was chosen, in which case neither the viewport nor the
                // selection changes.
                if (targetPosition != -1) {
                    if (!animated) {
                        setSelectedIndex(pendingIndex);
                        viewport.y = targetPosition;
                        syncScrollBar();
                        repaint();
                    } else {
                        while (viewport.y > targetPosition) {
                            viewport.y = Math.max(viewport.y - autoScroll_percentSpill, targetPosition);
                            syncScrollBar();
                            repaint();
                            // serviceRepaints forces each intermediate frame to paint before the
                            // sleep; otherwise the repaints could merge into one final frame.
                            display.serviceRepaints();
                            try {
                                Thread.sleep(autoScroll_delay);
                            } catch (InterruptedException e) {
                            }
                        }
                        while (viewport.y < targetPosition) {
                            viewport.y = Math.min(viewport.y + autoScroll_percentSpill, targetPosition);
                            syncScrollBar();
                            repaint();
                            display.serviceRepaints();
                            try {
                                Thread.sleep(autoScroll_delay);
                            } catch (InterruptedException e) {
                            }
                        }
                        setSelectedIndex(pendingIndex);
                        repaint();
                    }
                }
            } else if (horizontalScrollable && (pendingScrollDirection == Canvas.LEFT || pendingScrollDirection == Canvas.RIGHT)) {
                targetPosition = -1;
                if (pendingScrollDirection == Canvas.LEFT) {
                    targetPosition = Math.max(viewport.x - scrollStepY, 0);
                    if (selectedIndex < pendingIndex) {
                        targetPosition = contentBounds.width - viewport.width;
                    }
                } else if (pendingScrollDirection == Canvas.RIGHT) {
                    if (selectedIndex > pendingIndex) {
                        targetPosition = 0;
                    } else {
                        targetPosition = Math.min(viewport.x + scrollStepY, contentBounds.width - viewport.width);
                    }
                }
                if (targetPosition != -1) {
                    if (!animated) {
                        setSelectedIndex(pendingIndex);
                        viewport.x = targetPosition;
                        repaint();
                    } else {
                        while (viewport.x > targetPosition) {
                            viewport.x = Math.max(viewport.x - autoScroll_percentSpill, targetPosition);
                            repaint();
                            display.serviceRepaints();
                            try {
                                Thread.sleep(autoScroll_delay);
                            } catch (InterruptedException e) {
                            }
                        }
                        while (viewport.x < targetPosition) {
                            viewport.x = Math.min(viewport.x + autoScroll_percentSpill, targetPosition);
                            repaint();
                            display.serviceRepaints();
                            try {
                                Thread.sleep(autoScroll_delay);
                            } catch (InterruptedException e) {
                            }
                        }
                        setSelectedIndex(pendingIndex);
                        repaint();
                    }
                }
            }
        } catch (OutOfMemoryError e) {
            System.gc();
        } catch (Throwable t) {
            UiLogger.getInstance().log(3, t.toString());
        }
    }

    /**
     * Largest valid viewport.y; for example, content 400 tall with viewport 200 gives 200.
     */
    protected int getMaxScrollY() {
        return contentBounds.height - viewport.height;
    }

    /**
     * Maps viewport.y linearly onto the track, from 0 at the top to the track length minus the
     * thumb at getMaxScrollY. For example, y 100 with track 200, thumb 100 and range 200 gives 50.
     */
    protected void syncScrollBar() {
        if (scrollBarVisible) {
            scrollBar.setValue(viewport.y * (scrollBarArea.height - scrollBar.target.height) / (contentBounds.height - viewport.height));
        }
    }

    /**
     * The removed item gets onExit, and the scroll position resets to the top-left corner.
     */
    public void removeItemAt(int index) {
        synchronized (lock) {
            getItem(index).onExit();
            setSelectedIndex(-1); // before the removal: it tells the selected item, which may be this one
            items.removeElementAt(index);
            viewport.y = (viewport.x = 0);
        }
    }

    /**
     * The selected item gets onShown, then every item gets onExit before the list is emptied.
     * dirty makes the next paint relayout the empty screen.
     */
    public void clearItems() {
        synchronized (lock) {
            if (getSelectedIndex() != -1) {
                getSelectedItem().onShown();
            }
            if (items != null) {
                for (int i = 0; i < items.size(); i++) {
                    getItem(i).onExit();
                }
                items.removeAllElements();
            }
            selectedIndex = -1;
            viewport.y = (viewport.x = 0);
        }
        dirty = true;
    }

    public void setBackground(Image image) {
        setBackground(image, false);
    }

    /**
     * A null image restores the theme's default image; any other image is fitted to theme
     * dimensions by ImageUtils.fitWithOrientation.
     */
    public void setBackground(Image image, boolean doNotRepaint) {
        if (image == null) {
            background = UiTheme.mimageShozuLogo;
        } else {
            background = ImageUtils.fitWithOrientation(image, UiTheme.bottomPadding, UiTheme.contentWidthOffset, null);
        }
        if (!doNotRepaint) {
            repaint();
        }
    }

    public Image getBackground() {
        return background;
    }

    public void setTitle(String title) {
        setTitle(title, false);
    }

    /**
     * A null title falls back to a fixed default string.
     */
    protected void setTitle(String title, boolean skipRepaint) {
        if (title == null) {
            this.title = "PhotoCast";
        } else {
            this.title = title;
        }
        if (!skipRepaint) {
            repaint();
        }
    }

    public String getTitle() {
        return title;
    }

    /**
     * Each setter both stores the command and enables its slot, so a command that was removed
     * earlier shows again when it is set.
     */
    private void setLeftCommand(Command command) {
        leftCommand = command;
        leftEnabled = true;
    }

    private void setMiddleCommand(Command command) {
        middleCommand = command;
        middleEnabled = true;
    }

    private void setExtraCommand(Command command) {
        extraCommand = command;
        extraEnabled = true;
    }

    private void setRightCommand(Command command) {
        rightCommand = command;
        rightEnabled = true;
    }

    protected void markDirty() {
        dirty = true;
        repaint();
    }

    /**
     * True only while the canvas is showing this screen. repaint relies on it so that hidden
     * screens do not trigger drawing.
     */
    protected boolean isCurrent() {
        return equals(display.getScreen());
    }

    /**
     * Checks run in a fixed priority: left soft key, right soft key, fire key for the extra slot,
     * then the delete key. The delete command needs only the device layout, not middleEnabled. A
     * disabled slot returns null unless a later check matches.
     */
    public Command commandFor(int keyCode) {
        if (keyCode == LEFT_SOFT_KEY_CODE && leftEnabled) {
            return leftCommand;
        }
        if (keyCode == RIGHT_SOFT_KEY_CODE && rightEnabled) {
            return rightCommand;
        }
        if (DeviceInfo.isFireKey(keyCode) && extraEnabled) {
            return extraCommand;
        }
        if (keyCode == DELETE_KEY_CODE && DeviceInfo.hasSeKeyLayout()) {
            return deleteCommand;
        }
        return null;
    }

    /**
     * Routes by command type: ITEM or HELP go to the right slot, CANCEL, BACK or EXIT to the left,
     * and OK to the extra slot. Other types are ignored. A new command replaces whatever occupied
     * its slot, and a repaint happens even for null.
     */
    public void addCommand2(Command command) {
        if (command != null) {
            int commandType = command.getCommandType();
            if (commandType == Command.ITEM || commandType == Command.HELP) {
                setRightCommand(command);
            } else if (commandType == Command.CANCEL || commandType == Command.BACK || commandType == Command.EXIT) {
                setLeftCommand(command);
            } else if (commandType == Command.OK) {
                setExtraCommand(command);
            }
        }
        repaint();
    }

    public void addDeleteCommand() {
        if (DeviceInfo.hasSeKeyLayout()) {
            setMiddleCommand(deleteCommand);
        }
    }

    public void showRightCommand(Command command) {
        if (command != null) {
            setRightCommand(command);
        }
        repaint();
    }

    public Command getRightCommand() {
        return rightEnabled ? rightCommand : null;
    }

    public void removeRightCommand() {
        removeCommand(rightCommand);
    }

    /**
     * Disables only the first slot whose command equals the argument, in the order left, right,
     * extra, delete.
     */
    public void removeCommand(Command command) {
        if (command != null) {
            if (command.equals(leftCommand)) {
                leftEnabled = false;
            } else if (command.equals(rightCommand)) {
                rightEnabled = false;
            } else if (command.equals(extraCommand)) {
                extraEnabled = false;
            } else if (command.equals(deleteCommand)) {
                middleEnabled = false;
            }
            repaint();
        }
    }

    /**
     * The confirm command opens the pending menu, back or menu returns to the parent screen, and
     * exit asks the application to quit. Any other command is ignored.
     */
    public void handleCommand(Command command, boolean forward, Screen activeScreen) {
        if (confirmCommand.equals(command)) {
            confirmMenu();
        } else if (backCommand.equals(command) || menuCommand.equals(command)) {
            returnToCallingScreen();
        } else if (exitCommand.equals(command)) {
            ShoZu.getInstance().exitApp(false);
        }
    }

    protected void returnToCallingScreen() {
        if (getParentScreen() != null) {
            MainCanvas.getInstance().setScreen(getParentScreen());
        } else {
            UiLogger.getInstance().log(3, "callingScreen is null");
        }
    }

    /**
     * Copies the current display width into the shared static TextUtils.unitCount and returns it,
     * so other code reading that static sees the latest width.
     */
    public int getCachedWidth() {
        if (getDisplayWidth() != TextUtils.unitCount) {
            TextUtils.unitCount = getDisplayWidth();
        }
        return TextUtils.unitCount;
    }

    public int getCachedHeight() {
        if (getDisplayHeight() != TextUtils.unitTotal) {
            TextUtils.unitTotal = getDisplayHeight();
        }
        return TextUtils.unitTotal;
    }

    public int getItemCount() {
        int size;
        synchronized (lock) {
            size = items.size();
        }
        return size;
    }

    public void setAutoScroll(boolean autoScroll) {
        this.autoScroll = autoScroll;
        dirty = true;
        repaint();
    }

    /**
     * Requires a previous setMenu, which creates menuManager and stores pendingMenu. The confirm
     * soft key is then removed.
     */
    public void confirmMenu() {
        menuManager.showList(pendingMenu);
        removeCommand(confirmCommand);
    }

    public int getGameAction(int keyCode) {
        return display.getGameAction(keyCode);
    }

    /**
     * Scrolls so that the selected item is in view; a null item from an empty list leaves the
     * viewport unchanged.
     */
    public void show() {
        scrollTo(getSelectedItem());
    }

    /**
     * Forces a layout if none has run yet. An item whose bottom fits in the first screen scrolls
     * to the top. Otherwise its top becomes the viewport top, clamped to the maximum scroll; for
     * example, viewport 200, content 500 and item y 450 give min(450, 300) = 300.
     */
    protected void scrollTo(UiItem item) {
        if (contentBounds == null) {
            dirty = true;
            updateLayout();
        }
        if (autoScroll && item != null) {
            if (item.bounds.y + item.bounds.height < viewport.height) {
                viewport.y = 0;
            } else {
                viewport.y = Math.min(item.bounds.y, Math.max(contentBounds.height - viewport.height, 0));
            }
        }
    }

    /**
     * Forces a relayout, then places the top of the item before index at the viewport top, so that
     * the item before the target is shown above it. Index 0 scrolls to the top, and -1 leaves the
     * viewport as it is.
     */
    protected void scrollBeforeIndex(int index) {
        dirty = true;
        updateLayout();
        if (index != -1) {
            if (index == 0) {
                viewport.y = 0;
            } else {
                UiItem positionItem = getItem(index - 1);
                viewport.y = positionItem.getBoundsY();
            }
        }
    }

    public void hide() {
    }

    public void release() {
    }

    /**
     * Reuses one MenuScreen across calls and exposes the confirm command, so that the soft key
     * opens this menu via confirmMenu.
     */
    public void setMenu(MenuCommand menuCommand) {
        pendingMenu = menuCommand;
        if (menuManager == null) {
            menuManager = new MenuScreen(display, menuCommand);
        } else {
            menuManager.setMenu(menuCommand);
        }
        menuManager.setSelected(this);
        addCommand2(confirmCommand);
    }

    public void clearMenu() {
        pendingMenu = null;
        removeCommand(confirmCommand);
    }

    public void addBackCommand() {
        addCommand2(backCommand);
    }

    public void addMenuCommand() {
        addCommand2(menuCommand);
    }

    public void addExitCommand() {
        addCommand2(exitCommand);
    }

    public void addExtraCommand() {
        addCommand2(extraCommand);
    }

    public void removeExtraCommand() {
        removeCommand(extraCommand);
    }

    public void removeDeleteCommand() {
        removeCommand(deleteCommand);
    }

    public void removeBackCommand() {
        removeCommand(backCommand);
    }

    public Command getExtraCommand() {
        return extraEnabled ? extraCommand : null;
    }

    /**
     * The field is replaced even by null. In that case addCommand2 is skipped and extraEnabled
     * keeps its previous value.
     */
    public void replaceExtraCommand(Command command) {
        extraCommand = command;
        if (command != null) {
            addCommand2(command);
        }
    }

    public void clearStatus() {
        setStatus(null, true);
    }

    /**
     * With changeTitle, either busy string starts a spinner, disables interaction and sets the
     * canvas title; any other status stops a running spinner. The spinner is centred in
     * screenBounds, sized three quarters of the smaller side; for example, 240 by 320 gives 180 at
     * (120, 160). Without changeTitle the status becomes the on-screen message.
     */
    public void setStatus(String status, boolean changeTitle) {
        if (changeTitle) {
            if (!PLEASE_WAIT_SAVE.equals(status) && !ACTIVATING.equals(status)) {
                if (busyIndicator != null) {
                    interactive = true;
                    busyIndicator.stop();
                    busyIndicator = null;
                }
            } else {
                busyIndicator = new SpinnerAnimation(this);
                setOverlay(busyIndicator);
                interactive = false;
                int contentWidth = screenBounds.width;
                int contentHeight = screenBounds.height;
                busyIndicator.setPosition(screenBounds.x + contentWidth / 2, screenBounds.y + contentHeight / 2, Math.min(contentWidth * 3 / 4, contentHeight * 3 / 4));
                busyIndicator.start();
            }
            MainCanvas.getInstance().setTitle(status);
        } else {
            setMessage(status);
        }
    }

    private void updateAndLayout() {
        updateLayout();
        selectFirstIfNone();
    }

    /**
     * Takes the lock so that the current-screen check and the request run together with paint's
     * locking.
     */
    public void repaint() {
        synchronized (lock) {
            if (isCurrent()) {
                display.repaint();
            }
        }
    }

    public int getDisplayWidth() {
        return display.getWidth();
    }

    public int getDisplayHeight() {
        return display.getHeight();
    }

    public void setPaused(boolean pause) {
        synchronized (lock) {
            paused = pause;
            repaint();
        }
    }

    public void setOverlay(SpinnerAnimation spinnerAnimation) {
        overlay = spinnerAnimation;
    }

    public SpinnerAnimation getOverlay() {
        return overlay;
    }

    public void setParentScreen(Screen parentScreen) {
        this.parentScreen = parentScreen;
    }

    public Screen getParentScreen() {
        return parentScreen;
    }

    public void setHighlightColor(int highlightColor) {
        this.highlightColor = highlightColor;
    }

    public int getHighlightColor() {
        return highlightColor;
    }

    public void setMessage(String message) {
        this.message = message;
        repaint();
    }

    public void clearMessage() {
        message = null;
        repaint();
    }

    public void applyConfirmCommand() {
        addCommand2(confirmCommand);
    }
}
