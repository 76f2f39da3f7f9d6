/*
 * A list entry that holds a title, subtitle, thumbnail, preview, overlay images and upload
 * progress, and paints itself in one of three styles chosen by displayMode. Mode 0 is a content
 * row with a thumbnail and two text lines, mode 2 is a media card, and any other value is a
 * single-line text row. In mode 0, image drawing goes through a lazily created ImageThumbnail
 * painter, which also receives progress, total and state. In mode 2 the usual sequence is
 * resetAnimation, then startInline to load the thumbnail and set a target size, then paints that
 * schedule run through callSerially until the frame reaches that size. Once the animation ends, a
 * video can play there muted and looping. The player is closed by an unfocused paint, by onHidden
 * and by onExit.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

public class MediaListItem extends UiItem implements Runnable {
	protected String title;
	public String displayText;
	public String subtitle;
	public String mediaBase;
	public boolean busy = false;
	public boolean active = false;
	public Image thumbnail;
	public Image previewImage;
	/**
	 * Images drawn over the thumbnail in mode 0. Slot 0 is also drawn over the media card in mode
	 * 2.
	 */
	public Vector overlays = new Vector();
	public Object userData;
	public boolean highlighted;
	public int mediaType = 0;
	public long timestamp = 0;

	/**
	 * Cleared when the item is built with a null thumbnail. Set again when a non-null thumbnail is
	 * given in mode 0.
	 */
	boolean showImage = true;
	/**
	 * drawImageIfVisible draws nothing unless this is true, so overlay painting depends on it.
	 */
	boolean imageVisible;

	protected String fileName;
	protected int limit;

	private boolean useExtension = true;
	private boolean enabled = true;
	private boolean focused2;
	private ImageThumbnail painter;

	private Font normalFont = ImageUtils.mediumPlainFont;
	private Font italicFont = Font.getFont(normalFont.getFace(),
			Font.STYLE_ITALIC, normalFont.getSize());
	private boolean wrapText = true;
	/**
	 * 0 selects the content row, 2 the media card, and any other value the text row.
	 */
	protected int displayMode;
	/**
	 * -1 means unknown. Progress is drawn as a ratio only when both uploaded and total are
	 * positive.
	 */
	protected long uploaded;
	protected long total;
	private boolean waiting;
	private Player player;
	protected boolean inlinePlaying;
	private boolean animating;
	/**
	 * curW and curH are the current media frame size, and targetW and targetH are the size that
	 * run grows it towards, in steps of stepW and stepH.
	 */
	private int curW;
	private int curH;
	private int targetW;
	private int targetH;
	/**
	 * Allocated only in mode 2. It is passed to drawOutline as the pixel source for the frame
	 * strips.
	 */
	protected int[] pixelBuffer;
	private int stepW;
	private int stepH;
	/**
	 * -1 means no tint. Otherwise it is passed to painter.select and used as the fill color of the
	 * mode 2 preview border.
	 */
	protected int tint;
	private boolean selectable;
	protected int textAlign;
	protected boolean uploading;

	public MediaListItem(String title) {
		this(title, 0);
	}

	public MediaListItem(String title, int displayMode) {
		this.total = -1;
		this.uploaded = -1;
		this.tint = -1;
		this.textAlign = Graphics.HCENTER | Graphics.TOP;
		this.stepW = 16;
		this.stepH = 18;
		// Starting target size for the media frame. loadThumbnail replaces it once the real
		// content size is known.
		this.targetW = UiTheme.picturedef_inner_height;
		this.targetH = UiTheme.picturedef_inner_width;
		this.initialize(null, title, null, displayMode);
	}

	public MediaListItem(Image thumbnail, String title, String subtitle) {
		this.total = -1;
		this.uploaded = -1;
		this.tint = -1;
		this.textAlign = Graphics.HCENTER | Graphics.TOP;
		this.stepW = 16;
		this.stepH = 18;
		this.targetW = UiTheme.picturedef_inner_height;
		this.targetH = UiTheme.picturedef_inner_width;
		this.initialize(thumbnail, title, subtitle, 0);
		if (thumbnail == null) {
			// With no thumbnail, mode 0 paints a zero-width image slot, so the labels start at the
			// left edge of the content area.
			this.showImage = false;
		}
	}

	private void initialize(Image thumbnail, String title, String subtitle,
			int displayMode) {
		if (displayMode == 2) {
			// The buffer size is the larger of the two UiTheme products.
			this.pixelBuffer = new int[Math.max(
					UiTheme.picturedef_height * UiTheme.picturedef_padding_width,
					UiTheme.picturedef_width * UiTheme.picturedef_padding)];
		} else {
			this.pixelBuffer = null;
		}

		if (title != null) {
			this.title = title.replace('\n', ' ');
		}
		this.setTitle(title);
		this.setThumbnail(thumbnail);
		this.mediaType = MediaListItem.mediaTypeOf(title);
		this.displayText = null;

		this.subtitle = subtitle;
		this.displayMode = displayMode;
		this.setFocused(true);
	}

	// 0 = image, 1 = video, 3 = audio, 2 = anything else
	public static int mediaTypeOf(String filename) {
		// Example: "Clip.MP4" lowercases to end with ".mp4" and returns 1, "song.wav" matches
		// nothing and returns 2, and null returns 2.
		if (filename == null) {
			return 2;
		}

		if (filename.toLowerCase().endsWith(".png")
				|| filename.toLowerCase().endsWith(".jpg")
				|| filename.toLowerCase().endsWith(".cpg")) {
			return 0;
		} else if (filename.toLowerCase().endsWith(".3gp")
				|| filename.toLowerCase().endsWith(".mp4")
				|| filename.toLowerCase().endsWith(".mpg")) {
			return 1;
		} else if (filename.toLowerCase().endsWith(".mp3")
				|| filename.toLowerCase().endsWith(".mid")) {
			return 3;
		} else {
			return 2;
		}
	}

	// A value of -1 means no limit for that dimension.
	public void setLimits(int width, int maxHeight) {
		// Example: setLimits(-1, 40) makes width Integer.MAX_VALUE and sets both height and limit
		// to 40.
		this.width = (width == -1) ? Integer.MAX_VALUE : width;
		this.height = this.limit = maxHeight == -1 ? Integer.MAX_VALUE : maxHeight;
	}

	// Returns 1 if this should be higher than mli, -1 otherwise.
	public final int compareBy(Object mli, int sortKey) {
		// Throws ClassCastException if mli is not a MediaListItem. The result is only ever 1 or
		// -1, so equal keys give -1. Example with key 0: "apple" against "Banana" compares "apple"
		// < "banana" and returns 1. Any other key compares timestamps, and the later one returns
		// 1.
		MediaListItem mli2 = (MediaListItem) mli;

		if (sortKey == 0) {

			if (this.title.toLowerCase().compareTo(
					mli2.getTitle().toLowerCase()) < 0) {
				return 1;
			} else {
				return -1;
			}
		} else { // sort by timestamp
			if (this.timestamp > mli2.getTimestamp()) {
				return 1;
			} else {
				return -1;
			}
		}
	}

	public int getMediaType() {
		return this.mediaType;
	}

	public Image getImageAt(int i) {
		// An index out of range is caught and gives null, so callers can probe slots without
		// checking the size.
		try {
			return (Image) overlays.elementAt(i);
		} catch (Exception e) {
			return null;
		}
	}

	public Image getThumbnail() {
		return thumbnail;
	}

	public void setTitle(String text) {
		this.title = text;
		this.requestRepaint();
	}

	public void setImageAt(Image image, int index) {
		// An index equal to the size appends. A larger index makes Vector.setElementAt throw.
		if (index == overlays.size()) {
			overlays.addElement(image);
		} else {
			overlays.setElementAt(image, index);
		}
		this.requestRepaint();
	}

	public void addImage(Image image) {
		// Replaces slot 0, or appends when the vector is empty.
		setImageAt(image, 0);
		this.requestRepaint();
	}

	public void addImageIfAbsent(Image overlay) {
		// Vector.contains uses equals, which for Image is instance identity. Unlike the other
		// mutators this does not request a repaint.
		if (overlays.contains(overlay)) {
			return;
		}

		overlays.addElement(overlay);
	}

	public void removeImage(Image overlay) {
		overlays.removeElement(overlay);
		this.requestRepaint();
	}

	public void setSubtitle(String text) {
		this.subtitle = text;
		this.requestRepaint();
	}

	public String getSubtitle() {
		return this.subtitle;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	// Media items keep the image as given; list items scale it to the
	// thumbnail size. Setting it to null is tolerated.
	public void setThumbnail(Image image) {
		// Mode 2 keeps the image as given, and mode 0 scales it to bottomPadding by
		// contentWidthOffset. Other modes ignore the image but still repaint.
		if (this.displayMode == 2) {
			this.thumbnail = image;
		} else if (this.displayMode == 0) {
			if (image != null) {
				this.showImage = true;
				this.thumbnail = ImageUtils.fitWithOrientation(image,
						UiTheme.bottomPadding, UiTheme.contentWidthOffset,
						null);
			} else {
				this.thumbnail = null;
				if (this.painter != null) {
					this.painter.setImage(null);
				}
			}
		}
		this.requestRepaint();
	}

	public void setUserData(Object data) {
		this.userData = data;
	}

	public void setHighlighted(boolean selected) {
		setHighlightedWithRepaint(selected, false);
	}

	public void setHighlightedWithRepaint(boolean selected, boolean skipRepaint) {
		// A disabled item ignores highlight changes entirely, including toggleHighlight.
		if (this.enabled) {
			this.highlighted = selected;
			if (!skipRepaint && this.owner != null) {
				this.owner.repaint();
			}
		}
	}

	public boolean isEnabled() {
		return this.enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setPreview(Image image) {
		// Mode 2 shrinks the preview to the menu content box. Every other mode fits it to the same
		// size as a mode 0 thumbnail.
		if (this.displayMode == 2) {
			this.previewImage = ImageUtils.shrinkToFit(image,
					UiTheme.menu_content_height, UiTheme.menu_content_width);
		} else {
			this.previewImage = ImageUtils.fitWithOrientation(image,
					UiTheme.bottomPadding, UiTheme.contentWidthOffset, null);
		}
		this.requestRepaint();
	}

	public void setUrl(String url) {
		this.mediaBase = url;
	}

	public void setTimestamp(long time) {
		this.timestamp = time;
	}

	public void setDisplayText(String label) {
		// A label equal to the title leaves displayText as it was, so getLabel falls back to the
		// title only if displayText was still null.
		if (label.compareTo(title) != 0) {
			this.displayText = label;
		}
	}

	public void setUseExtension(boolean flag) {
		this.useExtension = flag;
	}

	public String getTitle() {
		return this.title;
	}

	public String getDisplayTextValue() {
		return this.displayText;
	}

	public String getLabel(Font font, int width) {
		String label = null;

		// Example: with title "holiday.pic.jpg" and useExtension on, the label is cut at the first
		// '.' and becomes "holiday". With useExtension off, the whole title is kept. A set
		// displayText wins over both.
		if (displayText != null) {
			label = new String(displayText);
			label.length();
		} else {
			int label_end = -1;
			if (useExtension) {
				label_end = title.indexOf(".");
			}

			if (label_end == -1) {
				label_end = title.length();
			}

			label = title.substring(0, label_end);
		}
		return ImageUtils.truncateText(label, font, width, wrapText);
	}

	public Object getUserData() {
		return userData;
	}

	public boolean isHighlighted() {
		return this.highlighted;
	}

	public String getUrl() {
		return mediaBase;
	}

	public long getTimestamp() {
		return this.timestamp;
	}

	public void paint(Graphics g, int x, int y, int width, int height,
			boolean repeatedPaint) {
		// Draw using the current display style
		switch (this.displayMode) {

		// The flag passed on to each painter decides focused versus unfocused drawing.
		case 0:
			this.paintContent(g, x, y, width, height, 0x3E3E3E,
					repeatedPaint);
			break;
		case 2:
			this.paintMedia(g, x, y, width, height, repeatedPaint);
			break;
		default:
			this.paintTextItem(g, x, y, width, height, repeatedPaint);
			break;
		}
	}

	public void paintTextItem(Graphics g, int x, int y, int width, int height,
			boolean hasFocus) {
		int abutMargin = UiTheme.rightmargin;
		// The content area is inset by rightmargin on both sides. A square as tall as the row is
		// reserved at its right end, so the text width shrinks by the row height.
		Rect bound = new Rect(x + abutMargin, y, width - (2 * abutMargin), height); // content
		// area

		// Square area at the right end of the row
		Rect imageRect = new Rect(bound.x + bound.width - bound.height, bound.y,
				bound.height, bound.height);
		Rect textRect = new Rect(bound.x, bound.y, bound.width - imageRect.width,
				bound.height);
		// A focused row gets a filled bar with a one-pixel white outline inside its edge.
		if (hasFocus) {
			// Paint application bar
			g.setColor(0x3E3E3E);
			g.fillRect(x, y, width, height);

			g.setColor(0xffffff);
			g.drawRect(x + 1, y + 1, width - 2, height - 2); // draw rectangle
			// outline
		}

		// Draw the display text item
		g.setColor(focused2 ? 0xFFFEDA5E : 0xffffff);

		// Change color and font if selected
		if (this.highlighted) {
			// Highlighting overrides the state color with grey italic. The text is still truncated
			// using the plain font's metrics.
			g.setColor(0xFFCFCFCF);
			g.setFont(italicFont);
		} else {
			g.setFont(normalFont);
		}

		// Center and clip the text
		g.drawString(ImageUtils.truncateText(title, normalFont, textRect.width,
				true), textRect.x,
				textRect.y + ((textRect.height - normalFont.getHeight()) / 2),
				Graphics.LEFT | Graphics.TOP);

	}

	public void paintContent(Graphics g, int x, int y, int width, int height,
			int strokeColor, boolean selectedPaintFlag) {
		Font largeFont = DeviceInfo.getMediumBoldFont();
		Font smallFont = DeviceInfo.getSmallPlainFont();

		// Content mode painter
		Rect bound = new Rect(x, y, width, height); // full content area

		// Select first canvas inset layer and compute inner repaint area
		int stroke = UiTheme.topMargin;
		int thinstroke = UiTheme.borderWidth;
		Rect picFrame = new Rect(bound.x + stroke, bound.y + stroke, bound.width
				- (2 * stroke), bound.height - (2 * stroke));

		// Second layer for rendering the image
		Rect imageRect = new Rect(picFrame.x + thinstroke, picFrame.y
				+ thinstroke, picFrame.width - (2 * thinstroke), picFrame.height
				- (2 * thinstroke));

		// Paint the image and overlays
		Image boxImage = null;

		// Created lazily here because the painting helpers below use it.
		if (this.painter == null) {
			this.painter = new ImageThumbnail();
		}

		if (this.showImage) {
			if (this.thumbnail != null) {
				this.painter.setImage(this.thumbnail);
			} else {
				// The placeholder icon stands in when showImage is set but no thumbnail exists.
				this.painter.setImage(ShoZu.phThumbIcon);
			}
		}

		if (this.tint != -1) {
			this.painter.select(this.tint, 0);
		}

		if (this.uploading) {
			this.painter.setShowProgress(true);
			// While uploading, the subtitle is replaced with the upload status on every paint.
			this.setSubtitle(this.getUploadStatus(this.total, this.uploaded));
		} else {
			this.painter.setShowProgress(false);
		}

		boxImage = this.painter.getImage();

		Rect check;
		if (boxImage != null && this.showImage) {
			// Show thumbnail image
			check = new Rect(imageRect.x,
					imageRect.y
							+ ((imageRect.height - UiTheme.contentWidthOffset) / 2),
					UiTheme.bottomPadding, UiTheme.contentWidthOffset);
		} else {
			// No image: zero-width slot
			check = new Rect(
					imageRect.x,
					imageRect.y
							+ ((imageRect.height - UiTheme.contentWidthOffset) / 2),
					0,
					UiTheme.contentWidthOffset);
		}

		// Title area on top, subtitle area below it
		Rect labelRect1 = new Rect(check.x + check.width + UiTheme.xgap_spaces,
				picFrame.y, imageRect.width - (check.width + UiTheme.xgap_spaces),
				Math.max(picFrame.height / 2, largeFont.getHeight()));
		Rect labelRect2 = new Rect(labelRect1.x, labelRect1.y
				+ labelRect1.height, labelRect1.width, picFrame.height
				- labelRect1.height);

		// The order matters: the frame fills first, then the image, then the border lines, then
		// the text on top.
		this.paintFrame(g, strokeColor, bound, picFrame, selectedPaintFlag);
		this.paintImage(g, boxImage, check, selectedPaintFlag);

		this.paintBorder(g, bound, selectedPaintFlag);
		this.drawTitle(g, largeFont, labelRect1);

		this.drawText(g, smallFont, labelRect2, Graphics.LEFT
				| Graphics.TOP);

	}

	/**
	 * Called with the full bound as inner and picFrame as outer. When selected, the whole bound is
	 * filled white and then picFrame with the stroke color, leaving a white ring topMargin wide.
	 * When unselected, the whole bound takes the stroke color.
	 */
	private void paintFrame(Graphics g, int strokeColor, Rect inner,
			Rect outer, boolean flag) {
		switch (this.displayMode) {
		case 0:

			// Selected: white frame with the colored inner area
			if (flag) {

				inner.fill(g, 0xFFFFFFFF);
				outer.fill(g, strokeColor);

			} else {
				inner.fill(g, strokeColor);
			}
			break;
		// otherwise, no frame
		}
	}

	private void paintBorder(Graphics g, Rect inner, boolean flag) {
		switch (this.displayMode) {
		case 0:
			// Partial borders when not selected
			g.setColor(0xFF626262);
			// The right and bottom lines sit on the last pixel inside the rect, hence the -1.
			int maxWidth = inner.x + inner.width - 1;
			int maxHeight = inner.y + inner.height - 1;
			if (!flag) {

				g.drawLine(inner.x, inner.y, inner.x, maxHeight); // left vert
				// line
				g.drawLine(maxWidth, inner.y, maxWidth, maxHeight); // right vert
				// line

				g.drawLine(maxWidth, maxHeight, inner.x, maxHeight); // bottom
				// line
			}
			break;
		case 2:
			// In mode 2 the border is a solid fill in the tint color over the given rect.
			inner.fill(g, this.tint);
			break;
		}
	}

	// Draws the subtitle; HCENTER in the anchor centers it within the rect.
	protected void drawText(Graphics g, Font font, Rect rect, int anchor) {

		if (this.subtitle != null) {
			g.setColor(this.displayMode == 2 ? 0xFFA9A8A8
					: 0xffffff);
			g.setFont(font);
			int dx = rect.x;
			String label = ImageUtils.truncateText(this.subtitle, font,
					rect.width, true);

			// Example: rect.x 10 and width 100 with HCENTER set give dx 60.
			if ((anchor & Graphics.HCENTER) > 0) {
				dx = rect.x + rect.width / 2;
			}
			g.drawString(label, dx, rect.y, anchor);
		}
	}

	// Draws title text using bottom vertical alignment
	protected void drawTitle(Graphics g, Font font, Rect rect) {
		// displayText takes priority. BOTTOM anchoring places the text on the lower edge of
		// labelRect1, directly above the subtitle area.
		String title = this.displayText != null ? this.displayText : this.title;

		if (title != null) {
			g.setColor(0xFEDA5E);
			g.setFont(font);
			g.drawString(ImageUtils.truncateText(title, font, rect.width, true),
					rect.x, rect.y + rect.height, Graphics.LEFT | Graphics.BOTTOM);
		}
	}

	protected void paintMedia(Graphics g, int x, int y, int width, int height,
			boolean flag) {
		Font smallFont = DeviceInfo.getSmallPlainFont();

		// An unfocused paint closes any player and resets the animation, so the next inline play
		// starts again from the small size.
		if (!flag) {
			this.closePlayer();
			Rect rect = new Rect(x, y, width, height);
			this.paintImage(g, this.previewImage, rect, flag);
			this.resetAnimation();
		} else if (!this.inlinePlaying) {
			Rect rect = new Rect(x, y, width, height);
			this.paintImage(g, this.previewImage, rect, flag);
		} else {
			// Draw using the entire canvas space
			this.drawOutline(g, x, y, width, height, curW, curH,
					UiTheme.picturedef_padding, UiTheme.picturedef_padding_width, null, this.pixelBuffer);
			// Each animation frame paints the preview and queues run, which grows the size and
			// repaints. This repeats until run clears animating.
			if (this.animating) {
				Rect rect = new Rect(x, y, width, height);
				this.paintImage(g, this.previewImage, rect, flag);
				MainCanvas.getDisplay().callSerially(this);
			} else {

				// The inner content area is the centered frame minus the padding on each side.
				Rect bound2 = new Rect(x + (width / 2) - (curW / 2)
								+ UiTheme.picturedef_padding,
								y + (height / 2) - (curH / 2) + UiTheme.picturedef_padding_width,
								curW - (2 * UiTheme.picturedef_padding),
								curH - (2 * UiTheme.picturedef_padding_width));

				if (this.mediaType == 1) {
					// A player is created only when none exists and waiting is set. The URL is
					// mediaBase followed by title, lowercased on one device family when the camera
					// directory is in use.
					if ((this.player == null) && this.waiting) {
						try {
							if (DeviceInfo.isSonyEricssonModel()
									&& ConnectionFactory.isCameraDir()) {
								this.player = Manager.createPlayer(new StringBuffer()
										.append(mediaBase).append(title).toString()
										.toLowerCase());
							} else {
								this.player = Manager.createPlayer(new StringBuffer()
										.append(mediaBase).append(title).toString());
							}
							// The player is realized and prefetched before its controls are
							// queried. It loops indefinitely (-1) and is muted.
							this.player.realize();
							this.player.setLoopCount(-1);
							this.player.prefetch();
							Control control = null;

							if ((control = this.player
									.getControl(VolumeControl.class.getName())) != null) {

								((VolumeControl) control).setMute(true);
							}

							control = null;
							if ((control = this.player
									.getControl(VideoControl.class.getName())) != null) {
								((VideoControl) control).initDisplayMode(
										VideoControl.USE_DIRECT_VIDEO, MainCanvas
												.getInstance());
								((VideoControl) control).setDisplaySize(bound2.width,
										bound2.height - UiTheme.menu_padding_height_offset2);
								((VideoControl) control).setDisplayLocation(g
										.getTranslateX()
										+ bound2.x, g.getTranslateY() + bound2.y);
								((VideoControl) control).setVisible(true);
							}

							this.player.start();
						} catch (Exception cnfe) {
							// If any step fails, the thumbnail is drawn in the video's place.
							if (this.thumbnail != null) {
								g.drawImage(this.thumbnail, bound2.x, bound2.y,
										Graphics.TOP | Graphics.LEFT);
							}
						}

					}
				} else {
					if (this.thumbnail != null) {
						g.drawImage(this.thumbnail, bound2.x, bound2.y,
								Graphics.TOP | Graphics.LEFT);
					}
				}

				// Draw the bar in which to display the text
				Rect bound3 = new Rect(bound2.x, bound2.y + bound2.height
						- UiTheme.menu_padding_height_offset2, bound2.width, UiTheme.menu_padding_height_offset2);
				final int infoColor = 0;
				bound3.fill(g, infoColor);

				// Inner area of the bar for the progress indicator
				Rect bound4 = new Rect(bound3.x + 1, bound3.y + 1,
						bound3.width - 2, bound3.height - 2);

				// Draw the subtitle in the bar
				this.drawText(g, smallFont, new Rect(bound3.x + 4, bound3.y,
						bound3.width, bound3.height), this.textAlign);

				this.paintProgress(g, bound4);
				// Overlay slot 0 goes at the top-left of the content, and the highlight mark at
				// the bar's bottom-right corner.
				this.drawImageIfVisible(g, this.getImageAt(0), bound2.x,
						bound2.y, bound2.width, bound2.height);
				this.drawIcon(g, bound3.x + bound3.width, bound3.y
						+ bound3.height);

			}
		}
	}

	private void paintProgress(Graphics g, Rect inner) {
		if (this.uploading) {
			int ratio = 0;
			if ((this.total > 0) && (this.uploaded > 0)) {
				// The multiplication is done in long before dividing, so small ratios do not
				// truncate to zero early. Example: 50 of 200 over a 100-pixel width gives 25. With
				// unknown totals a 3-pixel stub is drawn.
				ratio = (int) (this.uploaded * inner.width / this.total);
			} else {
				ratio = 3;
			}
			Rect bar = new Rect(inner.x, inner.y, ratio, inner.height);
			bar.fill(g, 0xFFFEDA5E);
			this.setSubtitle(this.getUploadStatus(this.total, this.uploaded));
		}
	}

	private void paintImage(Graphics g, Image image, Rect bound, boolean flag) {
		switch (this.displayMode) {
		case 0:
			// Mode 0 needs the painter, which paintContent creates before calling here.
			if ((image != null) && (this.painter != null) && (this.showImage)) {
				this.painter.paint(g, bound.x, bound.y, bound.width, bound.height, flag);

				// Draw overlays from right to left using actual image width
				int offsetX = bound.x + bound.width;
				int offsetY = bound.y;

				for (int i = 0; i < this.overlays.size(); i++) {
					image = this.getImageAt(i);

					if (image != null) {
						offsetX -= image.getWidth();
						this.drawImageIfVisible(g, image, offsetX, offsetY, image.getWidth(),
								image.getHeight());
					}
				}
				// Manually paint the selection border where needed
				this.painter.drawSelectionBorder(g, bound.x, bound.y, bound.width, bound.height);
				this.drawIcon(g, bound.x + bound.width - 1, bound.y + bound.height - 1);
			}
			break;
		case 2:
			// Preview frame with the preview image inside it
			Rect previewRect = new Rect(bound.x + UiTheme.menu_padding_height,
					bound.y + UiTheme.menu_padding, UiTheme.menu_inner_height,
					UiTheme.menu_inner_width); // compute
			// preview
			// bounding
			// box

			Rect imageRect = new Rect(previewRect.x + UiTheme.menu_padding_small,
					previewRect.y + UiTheme.menu_padding_small, UiTheme.menu_content_height,
					UiTheme.menu_content_width); // compute image rect

			// With mode 2 this fills previewRect with the tint, and the image box is then filled
			// with 0x80000000 before the preview is drawn.
			this.paintBorder(g, previewRect, false);
			imageRect.fill(g, 0x80000000);

			if (this.previewImage != null) {
				g.drawImage(this.previewImage, imageRect.x, imageRect.y,
						Graphics.TOP | Graphics.LEFT);
			}

			// Progress bar along the bottom of the image
			Rect barRect = new Rect(imageRect.x, imageRect.y + imageRect.height
					- UiTheme.sideMargin, imageRect.width, UiTheme.sideMargin);
			Rect boxRect = new Rect(barRect.x + 1, barRect.y + 1, barRect.width - 2,
					barRect.height - 2);

			if (this.uploading) {
				barRect.fill(g, 0x0);
				Rect dispRect;
				// Show uploaded progress if not just beginning
				if ((this.total > 0) && (this.uploaded > 0)) {
					int width = (int) (this.uploaded * boxRect.width / this.total);
					dispRect = new Rect(boxRect.x, boxRect.y, width, boxRect.height);
				} else {
					// With unknown totals a 2-pixel stub shows that the upload has started.
					dispRect = new Rect(boxRect.x, boxRect.y, 2, boxRect.height);
				}
				dispRect.fill(g, 0xFFFEDA5E);
			}

			this.drawImageIfVisible(g, this.getImageAt(0), previewRect.x, previewRect.y,
					previewRect.width, previewRect.height);

			this.drawIcon(g, imageRect.x + imageRect.width, imageRect.y + imageRect.height);

			break;
		}
	}

	// Grows the media frame step by step towards its target size; scheduled
	// through callSerially while the animation is running.
	public void run() {
		// Example: with curW 40, targetW 100 and stepW 16, width goes 56, 72, 88, 100. The call
		// after it reaches 100 grows nothing and leaves animating false, which stops the loop.
		this.animating = false;

		if (this.curW < this.targetW) {
			this.curW = Math.min(this.curW + this.stepW, this.targetW);
			this.animating = true;
		}

		if (this.curH < this.targetH) {
			this.curH = Math.min(this.curH + this.stepH, this.targetH);
			animating = true;
		}

		// Requires an owner; each step asks it to repaint, which drives the next paintMedia.
		this.owner.repaint();
	}

	protected void drawImageIfVisible(Graphics g, Image image, int x, int y, int width,
			int height) {
		if ((image != null) && this.imageVisible) {
			g.drawImage(image, x, y, Graphics.LEFT | Graphics.TOP);
		}
	}

	protected void drawIcon(Graphics g, int x, int y) {
		// Draw the mark image anchored at the bottom right corner
		if (this.highlighted) {
			g.drawImage(UiTheme.mimageMark, x, y, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	public void setState(int state) {
		// State 4 is the only one that switches the text row to its highlight color.
		this.focused2 = (state == 4);
		this.applyState(state);
		// Created here because the state can arrive before the first paint.
		if (this.painter == null) {
			this.painter = new ImageThumbnail();
		}
		this.painter.setProgress(this.uploaded);
		this.painter.setState(state);
		this.requestRepaint();
	}

	public void clearImages() {
		this.overlays.removeAllElements();
		this.requestRepaint();
	}

	public void applyState(int state) {
		// Maps a state code to overlay images. Codes not listed leave the overlays unchanged.
		// setState repaints afterwards, which covers addImageIfAbsent not repainting.
		switch (state) {
		case -1:
			this.clearImages();
			break;
		case 0:
			this.removeImage(AuthenticationScreen.authenticatingImage);
			this.addImageIfAbsent(AuthenticationScreen.authenticatedImage);
			break;
		case 2:
			this.addImageIfAbsent(AuthenticationScreen.authenticatingImage);
			break;
		case 4:
			this.clearImages();
			break;
		case 6:
			this.clearImages();
			this.addImageIfAbsent(AuthenticationScreen.failedImage);
			break;
		case 7:
			this.addImageIfAbsent(ShoZu.suspendedChannelIcon);
			break;
		}
	}

	public void toggleHighlight() {
		this.setHighlightedWithRepaint(!this.highlighted, false);
	}

	public void clearThumbnail() {
		this.setThumbnail(null);
	}

	public void closePlayer() {
		if (this.player != null) {
			try {
				// The field is cleared only if close succeeds.
				this.player.close();
				this.player = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void resetAnimation() {
		// Only mode 2 animates. The frame restarts at listitem_height by lowresolution_cut_width
		// with animating set.
		if (this.displayMode == 2) {
			this.inlinePlaying = false;
			this.animating = true;
			this.curW = UiTheme.listitem_height;
			this.curH = UiTheme.lowresolution_cut_width;
		}
	}

	public void startInline() {
		if (this.displayMode == 2) {
			// The thumbnail is loaded first so the target size is known before layout.
			this.inlinePlaying = true;
			this.loadThumbnail();
			this.requestLayout();
		}
	}

	public void setTotal(long total) {
		this.total = total;
		// Forwards to the painter, created lazily as elsewhere.
		if (this.painter == null) {
			this.painter = new ImageThumbnail();
		}
		this.painter.setTotal(total);
	}

	public void setUploaded(long uploaded) {
		this.uploaded = uploaded;
		if (this.painter == null) {
			this.painter = new ImageThumbnail();
		}
		this.painter.setProgress(this.uploaded);

		this.requestRepaint();
	}

	protected void onHidden() {
		// Clearing waiting stops paintMedia from creating a new player until setWaiting(true) is
		// called again.
		this.setWaiting(false);
		this.closePlayer();
	}

	protected void onExit() {
		this.closePlayer();
	}

	protected String getUploadStatus(long total, long uploaded) {
		// Reports "sending" only once both totals are positive, otherwise "waiting".
		if ((total > 0) && (uploaded > 0)) {
			return DeviceInfo.localize("upload.sending");
		} else {
			return DeviceInfo.localize("upload.waiting");
		}
	}

	protected void setWaiting(boolean flag) {
		this.waiting = flag;
	}

	protected void loadThumbnail() {
		switch (this.displayMode) {
		case 0:
			if (this.getThumbnail() == null) {
			}
			// Loads the file at full size. On a null result the current thumbnail is kept.
			Image thumbnail = ImageUtils.loadSmoothImage(this.fileName,
					-1, -1);
			if (thumbnail != null) {
				this.setThumbnail(thumbnail);
			}
			break;
		case 2:
			// Videos get a frame scaled from the card size
			if (this.mediaType == 1) {
				// A video's frame is scaled from the card size. Example: picturedef_width 120, a
				// bar of 20 and picturedef_height 90 give targetH 100 and targetW 100*90/120 = 75.
				this.targetH = UiTheme.picturedef_width - UiTheme.menu_padding_height_offset2;
				this.targetW = this.targetH * UiTheme.picturedef_height
						/ UiTheme.picturedef_width;
			} else {
				Image full = ImageUtils.loadSmoothImage(this.fileName,
						-1, -1);

				if (full != null) {
					// For other media types, the target is the fitted thumbnail plus padding on
					// both sides plus the bar height. If loading fails, the previous targets stay.
					this.thumbnail = ImageUtils.fitWithOrientation(full,
							UiTheme.picturedef_inner_height,
							UiTheme.picturedef_inner_width - UiTheme.menu_padding_height_offset2,
							SyncManager.getItemInfo(this));

					this.targetW = 2 * UiTheme.picturedef_padding
							+ this.thumbnail.getWidth();
					this.targetH = 2 * UiTheme.picturedef_padding_width + UiTheme.menu_padding_height_offset2
							+ this.thumbnail.getHeight();
				}
			}
			break;
		default:
			// Nothing to do since the display mode is not image-oriented
			break;
		}
	}

	protected void setSelectable(boolean flag) {
		this.selectable = flag;
	}

	protected boolean isSelectable() {
		return this.selectable;
	}

	public void setDisplayMode(int mode) {
		this.displayMode = mode;
	}

	// Draws the four border strips of a centered outline from the pixel
	// buffer and returns the inner top edge.
	public int drawOutline(Graphics g, int x, int y, int width, int height,
			int outerWidth, int outerHeight, int xStroke, int yStroke,
			int[] image, int[] rgbData) {
		// Example: x 0, width 200 and outerWidth 100 give outerX 50, endX 150, and with xStroke 4
		// an innerEndX of 146. Top runs from 50 for 96 pixels, right sits at 146 for 4 pixels,
		// bottom runs from 54, and left sits at 50. Every strip reads rgbData from offset 0.
		int outerX = (x + (width / 2)) - (outerWidth / 2);
		int outerY = (y + (height / 2)) - (outerHeight / 2);
		int endX = outerX + outerWidth, endY = outerY + outerHeight;
		int innerEndX = endX - xStroke, innerEndY = endY - yStroke;

		// Top
		UiTheme.drawRgbSafe(g, rgbData, 0, innerEndX - outerX, outerX, outerY,
				innerEndX - outerX, yStroke, true);
		// Right
		UiTheme.drawRgbSafe(g, rgbData, 0, xStroke, innerEndX, outerY, xStroke,
				innerEndY - outerY, true);
		// Bottom
		UiTheme.drawRgbSafe(g, rgbData, 0, innerEndX - outerX, outerX + xStroke,
				innerEndY, innerEndX - outerX, yStroke, true);
		// Left
		UiTheme.drawRgbSafe(g, rgbData, 0, xStroke, outerX, outerY + yStroke,
				xStroke, innerEndY - outerY, true);

		int innerX = outerX + xStroke;
		// The return value is the inner top edge, one vertical stroke below the outer top.
		return outerY + yStroke;
	}
}
