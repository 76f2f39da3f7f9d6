import java.util.Vector;

/**
 * <p>
 * A list of items to be displayed by a {@link ListScreen}.
 * </p>
 */
public class ItemList {

    protected Vector items = new Vector();
    protected ListScreen owner;

    public ItemList(ListScreen owner) {
        this.owner = owner;
    }

    /**
     * Returns a new array, so later adds do not change it.
     */
    public UiItem[] toArray() {
        UiItem[] result = new UiItem[items.size()];
        items.copyInto(result);
        return result;
    }

    /**
     * owner must be non-null; every add marks it dirty.
     */
    public void add(UiItem item) {
        items.addElement(item);
        owner.markDirty();
    }

    void setOwner(ListScreen owner) {
        this.owner = owner;
    }
}
