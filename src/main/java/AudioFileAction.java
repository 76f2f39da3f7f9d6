/*
 * Plays an audio file named in the item XML when the item is dispatched, then always reports back
 * to the parent.
 */
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Action that plays an audio file.
 */
public class AudioFileAction
	extends ListItem
{

	private FilePointer audioSource;

	private Player player;

	public AudioFileAction(ResultListener2 parent, ItemSource owner,
			String label,
			XmlElement xml, FilePointer[] source) {
		super(parent, owner, label);
		// ListItem.readItem picks the file pointer for the "audiofile" entry from the given
		// sources.
		this.audioSource = ListItem.readItem(xml, "audiofile", source);
	}

	/**
	 * With a MIME type the file is streamed through the connection factory, otherwise the path is
	 * passed as a locator; any failure is logged and the player closed, and onResult still runs
	 * with code 7.
	 */
	public void onDispatch(long formId, long itemId, long answerId) {
		this.setArgs(formId, itemId, answerId, 0);
		String source = audioSource.getPath() + audioSource.getName();
		String mime = audioSource.getMime();
		try {
			if (mime != null) {
				player = Manager.createPlayer(((FileAccessor) ConnectionFactory.openConnection(source, ConnectionFactory.readMode)).openInputStream(), mime);
			}
			else {
				player = Manager.createPlayer(source);
			}

			player.realize();
			player.prefetch();
	        player.start();
		}
		catch (MediaException e) {
			SessionManager.getLogger().logError(
					this, "perform()", e);
			stopPlayer();
		}
		catch (IOException e) {
			SessionManager.getLogger().logError(
					this, "perform()", e);
			stopPlayer();
		}
		catch (Exception e) {
			SessionManager.getLogger().logError(
					this, "perform()", e);
			stopPlayer();
		}
		this.parent.onResult(
				formId,
				owner.getTotalSize(),
				7L,
				args
				);
	}
	
    /**
     * Closes and drops the player, then asks for garbage collection.
     */
    private void stopPlayer() {
		if (player != null) {
	        player.close();
	        player = null;
	        System.gc();
	    }
	}

}
