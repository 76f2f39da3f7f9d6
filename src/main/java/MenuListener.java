/**
 * Callback that receives the MenuCommand chosen from a menu.
 */
public interface MenuListener {

  void onMenuAction(MenuCommand command);
}
