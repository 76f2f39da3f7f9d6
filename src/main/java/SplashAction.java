/*
 * A list item that reads a splash file, an action key and an action index from its descriptor. On
 * dispatch it reports the left action and the owner's total size to the parent, loads the splash
 * image scaled to the screen units, and shows a VideoPlayer over the current screen. Pressing the
 * action key on that player dispatches the owner's item at the action index with the same three
 * actions.
 */
import javax.microedition.lcdui.Image;

public class SplashAction extends ListItem {
  private FilePointer splash;
  private int actionKey;
  private int actionIndex;

  public SplashAction(ResultListener2 parent, ItemSource owner, String text, XmlElement descriptor, FilePointer[] files) {
    super(parent, owner, text);
    splash = readItem(descriptor, "splashfile", files);
    actionKey = readDigitCode(descriptor, "actionkey");
    actionIndex = readInt(descriptor, "actionindex");
  }

  public void onDispatch(long leftAction, long rightAction, long fireAction) {
    setArgs(leftAction, rightAction, fireAction, 0);
    parent.onResult(leftAction, owner.getTotalSize(), 0L, args);
    Image splashImage = ImageUtils.loadImageDecoded(splash.getPath() + splash.getName(), TextUtils.unitCount, TextUtils.unitTotal);
    // The loader can return null. Resizing happens only for a real image, and VideoPlayer paints
    // black when it has none.
    if (splashImage != null) {
      splashImage = ImageUtils.resizeImage(splashImage, TextUtils.unitCount, TextUtils.unitTotal, true);
    }
    VideoPlayer player = new VideoPlayer(MainCanvas.getInstance().getScreen(), splashImage, null, actionKey, owner.getItem(actionIndex));
    player.setActions(leftAction, rightAction, fireAction);
    MainCanvas.getInstance().setScreen(player);
  }

}
