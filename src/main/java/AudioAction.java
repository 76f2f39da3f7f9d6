/*
 * Plays an audio file described by item XML and hands the player, with a splash image, to a
 * VideoPlayer screen. The constructor reads the audio and splash file pointers, an action key and
 * an item index. onDispatch builds and starts the player, reports to the parent listener, then
 * shows the player screen and drops its own reference.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class AudioAction extends ListItem {

    /**
     * Held only during onDispatch; it is set to null at the end so this item no longer refers to
     * the player once VideoPlayer has it.
     */
    private Player player;

    private FilePointer audioFile;
    private FilePointer splashFile;
    private int actionKey;
    private int actionIndex;

    public AudioAction(ResultListener2 listener, ItemSource itemSource, String key, XmlElement sourceXml, FilePointer[] filePtrs) {
        super(listener, itemSource, key);
        this.audioFile = ListItem.readItem(sourceXml, "audiofile", filePtrs);
        this.splashFile = ListItem.readItem(sourceXml, "splashfile", filePtrs);
        this.actionKey = ListItem.readDigitCode(sourceXml, "actionkey");
        this.actionIndex = ListItem.readInt(sourceXml, "actionindex");
    }

    public void onDispatch(long folderId, long bookId, long sectionId) {
        setArgs(folderId, bookId, sectionId, 0);

        // load audio file to play
        String theFullAudioPath = audioFile.getPath() + audioFile.getName();
        String audioMime = this.audioFile.getMime();
        try {
            // With a known MIME type the file is opened as a stream and the type is given
            // explicitly; without one, the full path is used as the player locator.
            if (audioMime != null) {
                InputStream audioIn = ((FileAccessor)ConnectionFactory.openConnection(theFullAudioPath, ConnectionFactory.readMode)).openInputStream();
                this.player = Manager.createPlayer(audioIn, audioMime);
            } else {
                this.player = Manager.createPlayer(theFullAudioPath);
            }
            // Realize, prefetch and start follow the MMAPI player lifecycle, so resources are
            // acquired before playback begins.
            this.player.realize();
            this.player.prefetch();
            this.player.start();
        } catch (MediaException e2) {
            SessionManager.getLogger().logError(this, "perform()", e2);
            // On any failure the player is closed and nulled, so VideoPlayer below receives null
            // rather than a half-built player.
            closePlayer();
        } catch (IOException e) {
            SessionManager.getLogger().logError(this, "perform()", e);
            closePlayer();
        } catch (Exception e) {
            SessionManager.getLogger().logError(this, "perform()", e);
            closePlayer();
        }

        // The parent is told of result code 6 whether or not playback started.
        parent.onResult(folderId, owner.getTotalSize(), 6, args);

        Image img;

        String splashPath = splashFile.getPath() + splashFile.getName();
        img = ImageUtils.loadImageDecoded(splashPath, TextUtils.unitCount, TextUtils.unitTotal);

        if (img != null) {
            img = ImageUtils.resizeImage(img, TextUtils.unitCount, TextUtils.unitTotal, true);
        }

        Screen current = MainCanvas.getInstance().getScreen();

        VideoPlayer videoPlayer = new VideoPlayer(current, img, this.player, actionKey, this.owner.getItem(actionIndex));

        videoPlayer.setActions(folderId, bookId, sectionId);

        MainCanvas.getInstance().setScreen(videoPlayer);

        this.player = null;
    }

    private void closePlayer() {
        if (this.player != null) {
            this.player.close();
            this.player = null;
            System.gc();
        }
    }

}
