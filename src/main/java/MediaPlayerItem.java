/*
 * Wraps a media Player for audio (type 3) or video (type 1) inside a UI item. open stores the
 * locator and content type and calls load, which creates and realizes the player, reports the
 * duration, attaches the listener and, for video, binds direct video to the main canvas sized to
 * fit. start reloads when the player is null, for example after close, or otherwise resumes it;
 * stop, close and release tear it down in stages. paint draws a black box with the placeholder or
 * close icon depending on displayMode and places the video overlay. Errors reach the listener once
 * until start resets the flag.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.MetaDataControl;
import javax.microedition.media.control.VideoControl;

/**
 * Item only used to support video and audio playback.
 */
public class MediaPlayerItem extends UiItem 
{
	private int mediaType;
	
	/**
	 * Store the media locator.
	 */
	private String locator;
	
	/**
	 * The media player that does the playback.
	 */
	private Player player;
	
	/**
	 * Control object used for video scaling
	 */
	private VideoControl videoControl;
	
	/**
	 * Listener that receives the player events
	 */
	private PlayerListener playerListener;
	
	/**
	 * Duration of the media clip
	 */
	private long duration;
	
	/**
	 * Image shown in place of the video display
	 */
	private Image placeholderImage;
	
	/**
	 * Set by reportError so each failure run notifies the listener only once.
	 */
	private boolean errorReported;
	
	/**
	 * Displayed while waiting for the player to resolve.
	 */
	private SpinnerAnimation progressIndicator;
	
	public static int 
		STATE_NONE		= -1,
		STATE_IDLE 		= 0,
		STATE_PLAYING 	= 1,
		STATE_IMAGE 	= 2;
	
	private int displayMode = STATE_NONE;
	
	private FileAccessor connection;
	
	private InputStream inputStream;
	
	private String contentType;

	/**
	 * A sentinel that no real width matches, so the first paint places the video; close resets it.
	 */
	private int lastDisplayWidth = -1000;
	
	/**
	 * Creates a new media player item.
	 * @param mediaType 3 for audio, 1 for video
	 * @param image placeholder image, or null for the default one
	 * @param owner
	 * @param playerListener
	 * @param height
	 */
	public MediaPlayerItem(int mediaType, Image image,
			ListScreen owner, PlayerListener playerListener, int height) 
	{
		// -1 means the duration is unknown, matching the value Player.getDuration returns when it
		// cannot tell.
		this.duration = -1;
		this.mediaType = mediaType;
		this.playerListener = playerListener;
		
		// Without an image, the audio or video default icon is chosen by media type.
		this.placeholderImage = (image==null)
			? this.mediaType == 3
					? ShoZu.phAudioIcon
					: ShoZu.phVideoIcon
			: image;

		// Audio is sized to the placeholder height plus one field height; video uses the given
		// height.
		if(mediaType == 3) {
			super.setSize(-1,
					placeholderImage.getHeight()+UiTheme.fieldHeight);
		}
		else {
			super.setSize(-1, height);
		}
	}

	
	public void open(String locator, String contentType) throws Exception
	{
		this.locator = locator;
		this.contentType = contentType;

		load();
	}
	
	/**
	 * The spinner is created once and overlaid on the owner. With a content type, the connection
	 * and stream are kept in fields so close and release can shut them.
	 */
	private void load() throws Exception 
	{
		if (progressIndicator == null) {
			progressIndicator = new SpinnerAnimation(owner);
			owner.setOverlay(progressIndicator);
		}
		progressIndicator.start();
		
		if (contentType == null) {
			// When DeviceInfo flags the device model and ConnectionFactory reports the camera
			// directory, the locator is lowercased first.
			if (DeviceInfo.isSonyEricssonModel() && ConnectionFactory.isCameraDir()){
				player = Manager.createPlayer(locator.toLowerCase());
			}
			else {
				player = Manager.createPlayer(locator);
			}
		}
		else {
	        if (DeviceInfo.isSonyEricssonModel() && ConnectionFactory.isCameraDir()){
	        	connection = (FileAccessor) ConnectionFactory.openConnection(locator.toLowerCase(), ConnectionFactory.readMode);
	        }
	        else {
	        	connection = (FileAccessor) ConnectionFactory.openConnection(locator, ConnectionFactory.readMode);
	        }	

	        inputStream = connection.openInputStream();
	        player = Manager.createPlayer(inputStream, contentType);
		}

        player.realize();
        
        // The listener is told the duration directly here, because it is attached only afterwards.
        duration = player.getDuration();
        if (duration != -1) {
        	playerListener.playerUpdate(player, PlayerListener.DURATION_UPDATED, new Long(duration));
        }
        
	    player.addPlayerListener(this.playerListener);
	    
	    // Video needs a VideoControl; without one load throws.
	    if (mediaType == 1) {
	    	videoControl = (VideoControl) player.getControl(VideoControl.class.getName());
	    	
	    	if (videoControl != null) {
				videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, MainCanvas.getInstance());
				if (owner != null) {
					// Clamps to the owner's width and the item's height; for example, a 320x240
					// video in a 240-wide owner with a 180-high item gets 240x180.
					int videoWidth = Math.min(owner.getInnerWidth(), videoControl.getDisplayWidth());
					int videoHeight = Math.min(getHeight(), videoControl.getDisplayHeight());
					UiLogger.getInstance().log(3,
							"videoWidth: " +videoWidth +" - videoHeight: " +videoHeight);
					videoControl.setDisplaySize(videoWidth, videoHeight);
					setFlags(3);
				}
	    	}
			else {
				throw new Exception("VideoControl is null");
			}
	    }
	    
		if (progressIndicator != null) {
			progressIndicator.stop();
		}
	}
	
	public void paint(Graphics g, int x, int y, int width, int height, boolean isSelected) 
	{
		// Image mode draws a red close icon in a square as large as the image's smaller side,
		// centred on it, and stops the spinner.
		if(displayMode == STATE_IMAGE) {
			/*
			 * draw placeholder image with a close icon
			 */
			g.setColor(0x000000);
			g.fillRect(x, y, width, height);

			/*
			 * placeholder image is centred
			 */
			int px = x+(width-placeholderImage.getWidth())/2;
			int py = y+(height-placeholderImage.getHeight())/2;
			
			g.drawImage(placeholderImage, px, py, Graphics.LEFT | Graphics.TOP);

			/*
			 * create a rectangle for close button
			 */
			int size = Math.min(placeholderImage.getWidth(), placeholderImage.getHeight());

			// For a 40x30 image, size is 30 and the square starts 5 px right of px.
			Rect rect = new Rect(
					px +(placeholderImage.getWidth()-size)/2,
					py +(placeholderImage.getHeight()-size)/2, size, size
					);
			g.setColor(0xFFFF0000);
			UiTheme.drawCloseIcon(g, rect);
			if (progressIndicator != null) {
				progressIndicator.stop();
			}
		}
		else {
			// The spinner uses absolute coordinates, so the graphics translation is added to the
			// item centre.
			if (progressIndicator != null) {
				progressIndicator.setPosition(
						g.getTranslateX()+x+width/2,
						g.getTranslateY()+y+height/2,
						40);
			}

			if (videoControl != null) {
				
				/*
				 * draw player instance
				 */
				if (player == null) {
					g.setColor(0x000000);
					g.fillRect(x, y, width, height);

					/*
					 * placeholder image is centred
					 */
					g.drawImage(placeholderImage, x+(width-placeholderImage.getWidth())/2, y+(height-placeholderImage.getHeight())/2, Graphics.LEFT | Graphics.TOP);
				}
				else {
					try {
						g.setColor(0x000000);
						g.fillRect(x, y, width, height);
						
						// The overlay is moved only when the display width changes, so an ordinary
						// repaint leaves it in place; this is also when video becomes visible and
						// full screen.
						if (videoControl.getDisplayWidth() != lastDisplayWidth) {
							lastDisplayWidth = videoControl.getDisplayWidth();
							videoControl.setDisplayLocation(
									g.getTranslateX()+x+(width-videoControl.getDisplayWidth())/2,
									g.getTranslateY()+y+(height-videoControl.getDisplayHeight())/2);
							videoControl.setVisible(true);
							MainCanvas.getInstance().setFullScreenMode(true);
						}
					}
					catch(Exception e) {
						e.printStackTrace();
					}
				}
			}
			else {
				g.setColor(0x000000);
				g.fillRect(x, y, width, height);

				// Without video, the placeholder is drawn in every mode except idle.
				if(displayMode != STATE_IDLE) {
					g.drawImage(placeholderImage, x+(width-placeholderImage.getWidth())/2, y+(height-placeholderImage.getHeight())/2, Graphics.LEFT | Graphics.TOP);
				}
			}
		}
	}

	
	public void onEnter() {}
	
	/**
	 * Reloads from the stored locator, then prefetches and starts; duration found in the metadata
	 * replaces the value from load.
	 */
	private void startPlayback() 
	{
        try {
	        load();
	        player.prefetch();
	        player.start();
	        
	        /*
	         * Also try to update the duration from the media metadata.
	         */
	        MetaDataControl metaControl = (MetaDataControl) player.getControl(MetaDataControl.class.getName());
	        if (metaControl != null) {
	        	duration = readDuration(metaControl);
	        	if (duration != -1) {
					playerListener.playerUpdate(player, PlayerListener.DURATION_UPDATED, new Long(duration));
				}
	        }
		}
        catch(Exception me) {
        	reportError(me);
		}
    }

    /**
     * Tries the "duration" key, then "length"; a missing or non-numeric value falls through, for
     * example no "duration" and "length" "5000" gives 5000, and neither gives -1.
     */
    private long readDuration(MetaDataControl metaControl) 
	{
    	try {
    		long tmpDuration = Long.parseLong(metaControl.getKeyValue("duration"));
    		if (tmpDuration != -1) {
    			return tmpDuration;
			}
    	} catch (Exception e) {
    	}
    	try {
    		long tmpDuration = Long.parseLong(metaControl.getKeyValue("length"));
			return tmpDuration != -1 ? tmpDuration : -1;
    	} catch (Exception e) {
    	}
    	return -1;
	}
    
	public void stop() 
	{
		try {
			player.stop();
		}
		catch(Exception me) {
        	reportError(me);
		}
	}
	
	/**
	 * Frees and closes the player and its stream but keeps the connection; the null player makes
	 * the next start reload.
	 */
	public void close() 
	{
		try {
			lastDisplayWidth = -1000;
			player.deallocate();
			player.close();
			player = null;
			if (inputStream != null) {
				try {
					inputStream.close();
					inputStream = null;
				} catch (Exception e) {
					e.printStackTrace();
					inputStream = null;
				}
			}
			requestLayout();
		}
		catch(Exception me) {
			player = null;
        	reportError(me);
		}
	}
	
	/**
	 * Drops the player and video control without closing them, and closes the stream and
	 * connection.
	 */
	public void release()
	{
		player = null;
		videoControl = null;
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (Exception e) {
				inputStream = null;
			}
		}
		if (connection != null) {
			try {
				connection.close();
			} catch (Exception e) {
				connection = null;
			}
		}
		System.gc();
	}
	
	/**
	 * A null player means a fresh load, so the once-only error flag is reset first.
	 */
	public void start() 
	{
		if (player == null) {
			errorReported = false;
			startPlayback();
		}
		else {
			try {
				player.start();
			}
			catch(Exception me) {
	        	reportError(me);
			}
		}
	}
	
	private void reportError(Exception e) 
	{
		if (!errorReported) {
			if(playerListener != null) {
				playerListener.playerUpdate(player, PlayerListener.ERROR, e);
			}
			errorReported = true;
		}
	}
	
	/**
	 * The constructor calls super.setSize directly, which bypasses this layout request.
	 */
	public void setSize(int width, int height)
	{
		super.setSize(width, height);
		requestLayout();
	}

	/**
	 * Player media time is in microseconds, cast to int; -1 when there is no player or the query
	 * fails.
	 */
	public int getMediaTime()
	{
		try {
	        return player == null ? -1 : (int) player.getMediaTime();
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}
	
	/**
	 * Takes one of the STATE_ constants; paint reads it.
	 */
	public void setDisplayMode(int displayMode){
		this.displayMode = displayMode;
	}
}
