/*
 * Abstract base for items shown in a ListScreen: size, flags, padding, focus, layout bounds and
 * grid position, with painting left to subclasses. Setters that affect layout call requestLayout,
 * which marks the owner dirty and does nothing when no owner is set. dispatchCommand stores
 * commands by Command type in a left-soft-key, right-soft-key or fire-key slot, and getCommand
 * maps a key code back to the stored command, with optional arrow-key commands.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public abstract class UiItem {
    protected int width;
    protected int height;

    int rowIndex = -1;
    int colIndex = -1;

    protected int padding;

    private int flags = 528;

    protected boolean focused;
    CommandHandler container;

    protected ListScreen owner;
    protected boolean visible = true;

    Rect bounds = new Rect();

    // Softkey commands mapped to left/right/center soft keys.
    private Command primaryCommand;
    private boolean hasPrimaryCommand;

    private Command secondaryCommand;
    private boolean hasSecondaryCommand;

    private Command okCommand;
    private boolean hasOkCommand;

    // Left/right arrow key commands.
    private Command leftCommand;
    private Command rightCommand;

    private boolean hasLeftCommand;
    private boolean hasRightCommand;

    public UiItem() {
    }

    public UiItem(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setSize(int width, int height) {
        // -1 means unbounded and becomes Integer.MAX_VALUE; the two-argument constructor stores
        // sizes as given and does not request layout.
        this.width = width == -1 ? Integer.MAX_VALUE : width;
        this.height = height == -1 ? Integer.MAX_VALUE : height;
        requestLayout();
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    final void setContainer(CommandHandler listener) {
        container = listener;
    }

    public void setFlags(int flags) {
        this.flags = flags;
        requestLayout();
    }

    public int getFlags() {
        return flags;
    }

    public int getPadding() {
        return padding;
    }

    public void setOwner(ListScreen screen) {
        owner = screen;
    }

    public abstract void paint(Graphics g, int x, int y, int w, int h, boolean focused);

    /**
     * Paints into the layout rectangle held in bounds, which is set outside this class.
     */
    void paintBounds(Graphics g, boolean focused) {
        paint(g, bounds.x, bounds.y, bounds.width, bounds.height, focused);
    }

    /**
     * Does nothing until setOwner has been called.
     */
    protected void requestLayout() {
        if (owner != null && (owner instanceof ListScreen)) {
            owner.markDirty();
        }
    }

    protected void requestRepaint() {
        if (owner != null && (owner instanceof ListScreen)) {
            owner.repaint();
        }
    }

    protected void onEnter() {
    }

    protected void onExit() {
    }

    protected void onReset() {
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    public boolean isFocused() {
        return focused;
    }

    /**
     * Selection has the same meaning as focus here.
     */
    public boolean isSelected() {
        return focused;
    }

    public boolean isInteractive() {
        return false;
    }

    public int getBoundsY() {
        return bounds.y;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public int getColIndex() {
        return colIndex;
    }

    protected void onLayoutChanged() {
    }

    protected void onShown() {
    }

    protected void onHidden() {
    }

    /**
     * ITEM and HELP go to the right-soft-key slot, CANCEL, BACK and EXIT to the left, and OK to
     * the fire key; other types such as SCREEN and STOP are ignored. A later command replaces an
     * earlier one in the same slot.
     */
    public void dispatchCommand(Command c) {
        if (c != null) {
            switch (c.getCommandType()) {
                case Command.ITEM:
                case Command.HELP:
                    setOkCommand(c);
                    break;
                case Command.CANCEL:
                case Command.BACK:
                case Command.EXIT:
                    setPrimaryCommand(c);
                    break;
                case Command.OK:
                    setSecondaryCommand(c);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Each call creates a new Command; isLeftCommand and isRightCommand compare against the latest
     * one.
     */
    public void enableLeftCommand() {
        leftCommand = new Command("cleft", Command.SCREEN, 1);
        hasLeftCommand = true;
    }

    public void enableRightCommand() {
        rightCommand = new Command("cright", Command.SCREEN, 1);
        hasRightCommand = true;
    }

    public boolean isLeftCommand(Command command) {
        return hasLeftCommand && leftCommand != null && leftCommand.equals(command);
    }

    public boolean isRightCommand(Command command) {
        return hasRightCommand && rightCommand != null && rightCommand.equals(command);
    }

    private void setPrimaryCommand(Command command) {
        primaryCommand = command;
        hasPrimaryCommand = true;
    }

    private void setSecondaryCommand(Command command) {
        secondaryCommand = command;
        hasSecondaryCommand = true;
    }

    private void setOkCommand(Command command) {
        okCommand = command;
        hasOkCommand = true;
    }

    /**
     * The checks run in order and the first match wins. Arrow commands need an owner to turn the
     * key into a game action, and null is returned when no filled slot matches.
     */
    public Command getCommand(int keyCode) {
        if (keyCode == ListScreen.LEFT_SOFT_KEY_CODE && hasPrimaryCommand) {
            return primaryCommand;

        } else if (keyCode == ListScreen.RIGHT_SOFT_KEY_CODE && hasOkCommand) {
            return okCommand;

        } else if (DeviceInfo.isFireKey(keyCode) && hasSecondaryCommand) {
            return secondaryCommand;

        } else if (owner != null && owner.getGameAction(keyCode) == Canvas.LEFT && hasLeftCommand) {
            return leftCommand;

        } else if (owner != null && owner.getGameAction(keyCode) == Canvas.RIGHT && hasRightCommand) {
            return rightCommand;
        }
        return null;
    }
}
