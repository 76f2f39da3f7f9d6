/**
 * Supplies list items by index, plus a root item and a total size.
 */
public interface ItemSource
{
    long getTotalSize();
    ListItem getRootItem();
    ListItem getItem(int index);
}
