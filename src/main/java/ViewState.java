/*
 * Holds the paging indices and item vector for an ItemListScreen. It is created only through the
 * constructor that takes a Marker2.
 */
import java.util.Vector;

class ViewState {
  int start;
  int first;
  int last;
  int total;
  Vector items;
  private final ItemListScreen owner;

  private ViewState(ItemListScreen owner) {
    this.owner = owner;
    items = new Vector();
  }

  ViewState(ItemListScreen owner, Marker2 marker) {
    this(owner);
  }
}
