import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * A screen for playing audio and video media.
 */
public class MediaPlayerScreen extends ItemList implements PlayerListener {
	ProgressItem progressBar;
	MediaPlayerItem videoView;
	private PlayerEventListener listener;
	private int mediaType = 0;
	PlayerProgressTask timer;
	private boolean playing = false;
	private String mediaUrl;
	private boolean useMimeType;

	/**
	 * Creates a new media player screen.
	 * @param mediaUrl the URL of the clip
	 * @param useMimeType true to use MIME type to identify the clip
	 * @param placeholder the image to show before the clip starts
	 * @param parent the parent screen
	 */
	public MediaPlayerScreen(String mediaUrl, boolean useMimeType, Image placeholder, ListScreen parent) {
		super(parent);
		this.mediaUrl = mediaUrl;
		this.useMimeType = useMimeType;
		mediaType = MediaListItem.mediaTypeOf(mediaUrl);
		progressBar = new ProgressItem(0, 1, 1);
		// The video area leaves room below it for the progress bar and one line of the small plain
		// font.
		videoView = new MediaPlayerItem(mediaType, placeholder, parent, this,
				parent.getInnerHeight() - progressBar.getHeight() - DeviceInfo.getSmallPlainFont().getHeight());
		add(videoView);
		progressBar.setFlags(3);
		progressBar.setStyle(0);
		add(progressBar);
	}

	/**
	 * Starts the playback.
	 */
	public void startPlayback() {
		// playing turns true only on the STARTED event and false on CLOSED or ERROR. Until then
		// each call starts a new PlayerThread, and after that the existing view is resumed.
		if (!playing) {
			new PlayerThread(this).start();
		}
		else {
			videoView.start();
		}
	}

	/**
	 * Called when the clip reaches its end.
     */
	public void restartPlayback() {
		try {
			videoView.close();
		}
		catch (Exception ex) {
			// The exception object itself is passed as event data here.
			notifyListener(5, ex); // error
		}
	}

	private void notifyListener(int eventType, Object data) {
		if (listener != null) listener.onEvent(eventType, data);
	}

	/**
	 * Stops the playback of the clip.
	 */
	public void stopPlayback() {
		try {
			videoView.release();
		}
		catch (Exception ex) {
			// When release fails the view reference is dropped.
			videoView = null;
		}
	}

	/**
	 * Pauses the playback of the clip.
	 */
	public void pausePlayback() {
		videoView.stop();
	}

	void startMedia() {
		try {
			videoView.setDisplayMode(MediaPlayerItem.STATE_IDLE);
			// The total stays at -1 until a DURATION_UPDATED event supplies the real length.
			progressBar.setTotal(-1);
			notifyListener(0, null); // reset

			// Without MIME typing the view picks the type itself. On model id 1 nothing is opened
			// at all.
			if (!useMimeType) {
				videoView.open(mediaUrl, null);
			}
			else if (DeviceInfo.detectModelId() == 1) {
				// do nothing
			}
			else {
				// Any media type other than 1 is treated as audio.
				if (mediaType == 1) { // video
					if (mediaUrl.toLowerCase().endsWith("3gp")) {
						videoView.open(mediaUrl, "video/3gpp");
					}
					else if (mediaUrl.toLowerCase().endsWith("mpg")) {
						videoView.open(mediaUrl, "video/mpeg");
					}
					else {
						// The type is taken from the extension as written, e.g. "clip.mp4" gives
						// "video/mp4". With no dot, lastIndexOf gives -1 and the whole URL is
						// used.
						videoView.open(mediaUrl, "video/" + mediaUrl.substring(mediaUrl.lastIndexOf('.') + 1));
					}
				}
				else { // audio
					if (mediaUrl.toLowerCase().endsWith("mid")) {
						videoView.open(mediaUrl, "audio/midi");
					}
					else {
						videoView.open(mediaUrl, "audio/" + mediaUrl.substring(mediaUrl.lastIndexOf('.') + 1));
					}
				}
			}
		}
		catch (Exception ex) {
			SessionManager.getLogger().logError(this, "play()", ex);
			// Here the error data is a String, unlike in restartPlayback.
			notifyListener(5, ex.toString()); // error
		}
	}

	/**
	 * Sets the listener for player events.
	 * @param listener the listener
	 */
	public void setListener(PlayerEventListener listener) {
		this.listener = listener;
	}

	/**
	 * Receives player events.
	 * @param player the player
	 * @param event the event type
	 * @param eventData additional data
	 */
	public void playerUpdate(Player player, String event, Object eventData) {
		if (event.equals(PlayerListener.STARTED)) {
			notifyListener(1, eventData);
			progressBar.setStyle(1);
			videoView.setDisplayMode(MediaPlayerItem.STATE_PLAYING);
			playing = true;
		}
		else if (event.equals(PlayerListener.STOPPED)) {
			notifyListener(2, eventData);
			progressBar.setStyle(0);
		}
		else if (event.equals(PlayerListener.CLOSED)) {
			playing = false;
			videoView.setDisplayMode(MediaPlayerItem.STATE_NONE);
			if (timer != null) timer.cancel();
			timer = null;
			progressBar.setPosition(0);
			progressBar.setStyle(0);
			notifyListener(3, eventData);
		}
		else if (event.equals(PlayerListener.END_OF_MEDIA)) {
			restartPlayback();
		}
		else if (event.equals(PlayerListener.DURATION_UPDATED)) {
			// The duration arrives as a Long of microseconds. Narrowing it to int wraps for clips
			// longer than Integer.MAX_VALUE µs, about 35.8 minutes.
			int duration = (int) ((Long) eventData).longValue();
			
			if (progressBar.getTotal() != duration) {
				progressBar.setTotal(duration);
			}
		}
		else if (event.equals(PlayerListener.ERROR)) {
			playing = false;

			// The finally block makes sure the timer is dropped and the error reaches the listener
			// even if resetting the bar or view throws.
			try {
				progressBar.setStyle(2);
				videoView.setDisplayMode(MediaPlayerItem.STATE_IMAGE);
				// An indeterminate bar gets a total of 1 so that position 0 can be shown.
				if (progressBar.isIndeterminate()) progressBar.setTotal(1);
				progressBar.setPosition(0);

				if (timer != null) timer.cancel();
			}
			finally {
				timer = null;
				notifyListener(5, eventData);
			}
		}
		else if (event.equals("sizeChanged")) { // PlayerListener.SIZE_CHANGED in JSR-135; MicroEmulator lacks it
		}
	}
}
