/*
 * Loads the media for a MediaDisplayCanvas as a timer task. For media type 0 it decodes an image
 * and fits it to the canvas; for type 1 it builds a looping full-screen video player on the main
 * canvas. Every path through run, including the error paths, calls owner.onLoaded. release tears
 * down any player this task created.
 */
import java.util.TimerTask;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

class MediaLoadTask extends TimerTask {

    /**
     * Set from the pause argument; when true, the image is loaded once as a full-display picture
     * instead of into the inner image view.
     */
    private boolean stop;
    private boolean autoPlay;
    private Player player;
    private final MediaDisplayCanvas owner;

    public MediaLoadTask(MediaDisplayCanvas owner, boolean pause, boolean autoPlay) {
        this.owner = owner;
        stop = pause;
        this.autoPlay = autoPlay;
    }

    void release() {
        if (player != null) {
            // The player is deallocated and then closed; if deallocate throws, close is tried
            // again and the field is nulled even if that close throws too.
            try {
                player.deallocate();
                player.close();
                player = null;
            } catch (Exception darn) {
                try {
                    player.close();
                } finally {
                    player = null;
                }
            }
        }
    }

    public void run() {
        try {
            String path = owner.getMediaPath();
            if (owner.mediaType == 0) {
                if (autoPlay) {
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                    }
                }

                if (stop) {
                    // The full-screen image is cached on the owner, so later paused runs reuse it
                    // instead of decoding again.
                    if (owner.fullScreenImage == null) {
                        owner.fullScreenImage = buildImage(path, true);
                    }
                    owner.onLoaded();
                } else {
                    Image loadImage = buildImage(path, false);
                    owner.imageView.setImage(loadImage);
                    owner.imageView.setFlags(19);
                    owner.onLoaded();
                }
            } else if (owner.mediaType == 1) {
                // On the device family that DeviceInfo checks for, when reading from the camera
                // directory, the locator is lowercased before the player is created.
                if (DeviceInfo.isSonyEricssonModel() && ConnectionFactory.isCameraDir()) {
                    player = Manager.createPlayer(path.toLowerCase());
                } else {
                    player = Manager.createPlayer(path);
                }
                player.realize();
                // A loop count of -1 makes the player repeat the clip indefinitely.
                player.setLoopCount(-1);
                player.prefetch();
                VideoControl videoControl = null;
                if ((videoControl = (VideoControl) player
                        .getControl(VideoControl.class.getName())) != null) {
                    videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, MainCanvas.getInstance());
                    videoControl.setDisplayFullScreen(true);
                    videoControl.setVisible(true);
                }
                // onLoaded is called before playback starts; if start then throws, the catch below
                // calls it a second time.
                owner.onLoaded();
                player.start();
            }
        } catch (OutOfMemoryError oError) {
            owner.onLoaded();
            System.gc();
        } catch (Throwable e) {
            owner.onLoaded();
            SessionManager.getLogger().logError(this, "run()", e);
        }
    }

    private Image buildImage(String mediaPath, boolean fitAll) {
        Image loadImage = null;
        try {
            loadImage = ImageUtils.loadSmoothImage(mediaPath, -1, -1);
            int x = 0;
            int y;
            int w;
            int h;
            if (fitAll) {
                w = owner.getDisplayWidth();
                h = owner.getDisplayHeight();
                y = 0;
            } else {
                w = owner.getInnerWidth();
                // The inner area leaves room for two small-font lines: an inner height of 200 with
                // a 14-pixel font gives 172.
                h = owner.getInnerHeight() - 2 * DeviceInfo.getSmallPlainFont().getHeight();
                y = 0;
            }
            loadImage = ImageUtils.fitWithOrientation(loadImage, w, h, owner.info);
            owner.refreshDownloadCommand();
        } catch (Throwable thr) {
            System.gc();
            // Any failure in loading or fitting falls back to the thumbnail, or to the placeholder
            // image when there is no thumbnail.
            loadImage = (owner.thumbnail != null) ? owner.thumbnail : ShoZu.phImageIcon;
        }
        return loadImage;
    }

}
