/*
 * A full-screen Screen that shows a still image, or black when there is none, and can play media
 * through MMAPI. playMedia creates, realizes and prefetches a player, then renders video directly
 * on the main canvas at full unit size. Any failure is logged and the player is closed. Any key
 * press closes the player and returns to the target screen. If the key matches the configured code
 * and an action is set, that action is dispatched with the stored left, right and fire actions.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public class VideoPlayer implements Screen {
  /**
   * The screen that is restored on any key press.
   */
  private Screen target;
  private long leftAction;
  private long rightAction;
  private long fireAction;
  private Image image;
  /**
   * Only this key code triggers the action dispatch.
   */
  private int keyCode;
  private ListItem action;
  private Player player;
  private VideoControl videoControl;
  
  public VideoPlayer(Screen target, int keyCode, ListItem action) {
    this(target, null, null, keyCode, action);
  }

  public VideoPlayer(Screen target, Image image, Player player, int keyCode, ListItem action) {
    this.target = target;
    this.image = image;
    this.player = player;
    this.keyCode = keyCode;
    this.action = action;
  }

  public void setActions(long leftAction, long rightAction, long fireAction) {
    this.leftAction = leftAction;
    this.rightAction = rightAction;
    this.fireAction = fireAction;
  }

  public void playMedia(final String fileName, final String mime) {
    try {

      // With a MIME type, the file is streamed through ConnectionFactory with that type. Without
      // one, the lowercased name is given to Manager as a locator.
      if (mime != null) {
        FileAccessor connection = (FileAccessor) ConnectionFactory.openConnection(fileName, ConnectionFactory.readMode);
        player = Manager.createPlayer(connection.openInputStream(), mime);
      } else {
        player = Manager.createPlayer(fileName.toLowerCase());
      }

      // MMAPI makes VideoControl available only after realize, so the control must be fetched
      // after this step.
      player.realize();
      player.prefetch();

      videoControl = (VideoControl) player.getControl(VideoControl.class.getName());
      // Direct video needs the Canvas it draws on, here the main canvas.
      videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, MainCanvas.getInstance());
      videoControl.setDisplayLocation(0, 0);
      videoControl.setDisplaySize(TextUtils.unitCount, TextUtils.unitTotal);
      videoControl.setVisible(true);
      player.start();
    } catch (MediaException e) {
      SessionManager.getLogger().logError(this, "play(" + fileName + ")", e);
      stopPlayer();
    } catch (IOException e) {
      SessionManager.getLogger().logError(this, "play(" + fileName + ")", e);
      stopPlayer();
    } catch (Exception e) {
      SessionManager.getLogger().logError(this, "play(" + fileName + ")", e);
      stopPlayer();
    }
  }

  /**
   * Nulling the reference makes later calls skip the close. Full-screen mode is restored whether
   * or not a player existed.
   */
  private void stopPlayer() {
    if (player != null) {
      player.close();
      player = null;
      System.gc();
    }

    MainCanvas.getInstance().setFullScreenMode(true);
  }

  public void repaint() {
    MainCanvas.getInstance().repaint();
  }

  public void paint(final Graphics g) {
    if (image == null) {
      g.setColor(0, 0, 0);
      g.fillRect(0, 0, screenWidth(), screenHeight());
    } else {
      g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
  }

  public void keyPressed(int keyCode) {
    // The player is stopped before the screen switch so playback does not continue behind the
    // target. Switching first lets a dispatched action replace the screen again.
    stopPlayer();
    MainCanvas.getInstance().setScreen(target);
    if (keyCode == this.keyCode && action != null) {
      action.onDispatch(leftAction, rightAction, fireAction);
    }
  }

  public void keyReleased(int keyCode) {
    // ignored
  }
  
  public void keyRepeated(int keyCode) {
    // ignored
  }
  
  public int screenWidth() {
    return MainCanvas.getInstance().getWidth();
  }

  public int screenHeight() {
    return MainCanvas.getInstance().getHeight();
  }

  /**
   * show, hide and release do nothing, so the player is closed only on a key press or a failed
   * playback.
   */
  public void show() {
  }
  
  public void hide() {
  }

  public void release() {
  }

}
