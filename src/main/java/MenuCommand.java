/*
 * A menu entry that can hold nested child entries and is drawn as a list row. init records the
 * source and takes the owner from a ListScreen source. It sets the level one deeper than a
 * MenuCommand source, or 0 otherwise, and defaults the value to the owner. insertChild keeps
 * children ordered by style and skips duplicates. paint draws a two-band highlight when the entry
 * is focused, then the fitted label, then an arrow when the value is itself a MenuCommand.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class MenuCommand extends MediaListItem
{
    /**
     * Stays -1 unless a position is passed to the five-argument constructor.
     */
    private int position;
    private MenuScreen action;
    private Object source;
    /**
     * Depth in the menu tree. An entry whose source is a MenuCommand of level 1 gets level 2.
     */
    private int level;
    private int style;
    private Vector children;
    /**
     * Stays "" only with the one-argument constructor. init replaces it and uses the owner when
     * null is passed.
     */
    private Object value;
    private DeferredHandler parent;
    
    public MenuCommand(final String text) {
        super(text);
        this.position = -1;
        this.children = new Vector();
        this.value = "";
    }
    
    public MenuCommand(final Object source, final String text, final Object value) {
        this(0, source, text, value);
    }
    
    public MenuCommand(final int style, final Object source, final String text, final Object value) {
        // A null title goes to the parent, and the text is set afterwards in init.
        super((String)null);
        this.position = -1;
        this.children = new Vector();
        this.value = "";
        this.init(style, -1, source, text, value);
    }
    
    public MenuCommand(final int style, final int position, final Object source, final String text, final Object value) {
        super((String)null);
        this.position = -1;
        this.children = new Vector();
        this.value = "";
        this.init(style, position, source, text, value);
    }
    
    protected void init(final int style, final int position, final Object source, final String text, final Object value) {
        this.setStyle(style);
        this.position = position;
        // The owner must be set before the value default below, because that default falls back to
        // it.
        if (source instanceof ListScreen) {
            this.owner = (ListScreen)source;
        }
        this.source = source;
        if (source instanceof MenuCommand) {
            this.level = ((MenuCommand)source).getLevel() + 1;
        }
        else {
            this.level = 0;
        }
        this.setText(text);
        this.value = ((value == null) ? this.owner : value);
    }
    
    public int getPosition() {
        return this.position;
    }
    
    public void setAction(final MenuScreen action) {
        this.action = action;
    }
    
    public Object getSource() {
        return this.source;
    }
    
    public int getLevel() {
        return this.level;
    }
    
    public void setText(final String title) {
        this.title = title;
    }
    
    public String getText() {
        return this.title;
    }
    
    public void setStyle(final int style) {
        this.style = style;
    }
    
    public int getStyle() {
        return this.style;
    }
    
    public void addChild(final MenuCommand obj) {
        if (obj == null) {
            return;
        }
        this.children.addElement(obj);
    }
    
    public void insertChild(final MenuCommand obj) {
        if (obj == null) {
            return;
        }
        // A child inserted here inherits this entry's owner, but only when this entry has a
        // source. addChild never sets the owner.
        if (this.source != null) {
            obj.setOwner(this.owner);
        }
        // Only a strictly smaller style inserts earlier. With children of styles 0, 2 and 2, a new
        // style 2 child goes after both 2s, and a style 1 child goes to index 1. A child already
        // present is ignored, whereas addChild appends without this check.
        if (!this.children.contains(obj)) {
            for (int i = 0; i < this.children.size(); ++i) {
                if (obj.getStyle() < this.getChild(i).getStyle()) {
                    this.children.insertElementAt(obj, i);
                    return;
                }
            }
            this.children.addElement(obj);
        }
    }
    
    public void removeChild(final MenuCommand obj) {
        this.children.removeElement(obj);
    }
    
    public void clearChildren() {
        this.children.removeAllElements();
    }
    
    public int childCount() {
        return this.children.size();
    }
    
    public MenuCommand getChild(final int index) {
        // Vector throws ArrayIndexOutOfBoundsException for an index outside 0 to childCount minus
        // 1.
        return (MenuCommand)this.children.elementAt(index);
    }
    
    public Object getValue() {
        return this.value;
    }
    
    public void setParent(final DeferredHandler parent) {
        this.parent = parent;
    }
    
    public DeferredHandler getParent() {
        return this.parent;
    }
    
    @Override
    public void paint(final Graphics graphics, final int x, final int y, final int width, final int height, final boolean focused) {
        // Two stacked rectangles inset by 2 pixels, each half of the remaining height. With a
        // height of 30, each band is 13 pixels.
        if (focused) {
            graphics.setColor(-26316);
            graphics.fillRect(x + 2, y + 2, width - 4, (height - 4) / 2);
            graphics.setColor(-39372);
            graphics.fillRect(x + 2, y + 2 + (height - 4) / 2, width - 4, (height - 4) / 2);
        }
        graphics.setColor(16777215);
        graphics.setFont(DeviceInfo.getSmallPlainFont());
        // The label is fitted to the width minus 20, drawn 10 pixels in from the left and centred
        // vertically using the font height.
        graphics.drawString(this.getLabel(DeviceInfo.getSmallPlainFont(), width - 20), x + 10, y + (height - DeviceInfo.getSmallPlainFont().getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(16777215);
        // The 8 by 8 pixel arrow is placed near the right edge and centred vertically.
        if (this.value instanceof MenuCommand) {
            final int arrowSize = 8;
            UiTheme.drawSlantedLines(graphics, x + width - 4 - 8, y + height / 2 - arrowSize / 2, 8, arrowSize, 5);
        }
    }
    
    @Override
    public String toString() {
        return new StringBuffer().append("CogMenuCommand[").append(this.title).append("]").toString();
    }
}
