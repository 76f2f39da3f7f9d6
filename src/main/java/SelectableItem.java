/**
 * List item that adds a selected flag to MediaListItem, set by setSelected and read back through
 * isSelected3.
 */
public class SelectableItem
        extends MediaListItem {

    private boolean selected;

    public SelectableItem(String text) {
        super(text);
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected3() {
        return selected;
    }
}
