/*
 * A UI item that draws one image scaled to fit its cell, or the owner's spinner overlay while no
 * image is set. The first paint with an image resamples it once, caches the result and drops the
 * original, and setImage resets that cache. An optional progress bar is drawn along the bottom of
 * the image. setState turns a state code into a selection colour, and drawSelectionBorder draws
 * the border while the item is selected. paint and drawSelectionBorder are synchronized on the
 * item.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A UiItem that just contains a single image, or a loading animation if no image is set
 * yet.
 *
 */
public class ImageThumbnail extends UiItem {
	
	/**
	 * Original image; set to null after the first successful scale, so getImage returns null from
	 * then on.
	 */
	private Image image;
	/**
	 * Cached resampled copy; null means paint must resample from image.
	 */
	private Image scaledImage;

	/** Whether item is selected in UI */
	private boolean selected = false;
	
	/** Selection border drawing properties */
	private int color;
	/**
	 * Passed to Graphics.setStrokeStyle; 1 is Graphics.DOTTED, which also gets a solid grey
	 * underlay.
	 */
	private int strokeStyle;

        /**
         * Spinner taken from the owner's overlay; stopped and released once a scaled image is
         * drawn.
         */
        private SpinnerAnimation animation;
        
        /**
         * -1 means not selected; see setState for the other codes.
         */
        private int state = -1;

        private boolean showProgress;

        /**
         * -1 means not yet known; while progress is 0 or less the bar shows a fixed 3-pixel fill.
         */
        protected long progress = -1l;
        protected long total = -1L;

	public ImageThumbnail() {
		super();
	}

	public ImageThumbnail(Image image) {
                // The item is sized to the image's own dimensions.
                super(image.getWidth(), image.getHeight());
		this.image = image;
                this.scaledImage = null;
	}        

	public void setImage(Image image) {
            // A null image keeps the previous size, and paint then falls back to the spinner once
            // the cached copy is cleared.
            if (image != null) {
		setSize(image.getWidth(), image.getHeight());
            }
            this.image = image;
            // Clearing the cache makes the next paint resample the new image.
            this.scaledImage = null;
            this.requestLayout();
	}

	/**
	 * Mark a channel as selected in the UI
	 * 
	 * @param channelSelectedColor
	 * @param strokeStyle 
	 */
	public void select(int channelSelectedColor, int strokeStyle) {
		this.selected = true;
		this.color = channelSelectedColor;                
		this.strokeStyle = strokeStyle;
                this.requestRepaint();
	}

	/**
	 * Mark a channel as not selected in the UI
	 */
	private void deselect() {
		this.selected = false;
                this.requestRepaint();
	}

	public boolean isSelected2() {
		return selected;
	}

	public synchronized void paint(Graphics g, int x, int y, int width, int height, boolean hasFocus) {
            try {
		// When scaledImage is null, image is non-null here, so the resample below has a source.
		if ( (this.image != null) || (this.scaledImage != null) ) {
                        if (this.scaledImage == null) {                            
                            // Scales down to the cell but never up, and each axis separately: a
                            // 200x150 image in a 100x100 cell becomes 100x100, while a 50x50 image
                            // stays 50x50.
                            this.scaledImage = ImageUtils.resampleImage(image, Math.min(width, image.getWidth()), Math.min(height, image.getHeight()));
                        }
                        
                        if (this.scaledImage != null) {
                            if (this.animation != null) {
                                this.animation.stop();
                                this.animation = null;                                
                            }
                            // The original is dropped, so later paints at another size reuse the
                            // cached copy; only setImage makes a new one.
                            this.image = null;
                            // Centres the image: a 60-pixel-wide image in a 100-pixel cell is
                            // drawn 20 pixels in.
                            g.drawImage(this.scaledImage, x + (width - this.scaledImage.getWidth()) / 2, y + (height - this.scaledImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                            if (showProgress) {
                                // Fill width is the share of width-1 done, computed in long
                                // arithmetic; for width 101, progress 25 and total 100 it is
                                // 100*25/100 = 25 pixels.
                                int delta = progress > 0 ? (int)((width - 1) * progress / total) : 3;

                                if (delta > 0) {
                                    g.setColor(0);
                                    // At least 4 pixels tall; the black strip is drawn first, and
                                    // the yellow fill sits one pixel inside it at the top and
                                    // bottom.
                                    int thickness = Math.max(4, UiTheme.sideMargin);
                                    g.fillRect(x+1, (y+height) - thickness - 1, width-1, thickness);
                                    g.setColor(0xFFFEDA5E);
                                    g.fillRect(x + 1, (y+height) - thickness, delta, thickness-2);
                                }
                            }
                        }
		} else {                    
                    // Without an owner nothing is drawn while no image is set.
                    if (this.owner != null) {                        
                        if (this.animation == null) {
                            this.animation = this.owner.getOverlay();
                        }
                        if (this.animation != null) {
                            // Adds the current graphics translation to give screen coordinates;
                            // the size is 3/4 of the smaller of two theme values.
                            this.animation.setPosition(g.getTranslateX() + x + width/2, g.getTranslateY()+y + height/2, Math.min( (UiTheme.bottomPadding*3)/4,(UiTheme.contentWidthOffset*3)/4));
                            this.animation.start();
                        }
                    }
		}
            } catch (Exception e) {
                // Any exception during painting is logged here instead of being passed to the
                // caller.
                SessionManager.getLogger().logError(this, "draw()", e);
            }
	}


	public synchronized void  drawSelectionBorder(Graphics g, int x, int y, int width, int height) {
		// Draws a one-pixel line in the selection colour on the outer edge and a solid grey line
		// one pixel inside it; x1 and y1 are the last pixels inside the item.
		if (this.selected) {

			int x0 = x;
			int y0 = y;
			int x1 = x+width-1;
			int y1 = y+height-1;
			int dx0;
			int dy0;
			int dx1;
			int dy1;

                        // With the dotted style a solid grey line is drawn first, so the gaps in
                        // the coloured dots show grey.
                        if (strokeStyle == 1) {                            
                            g.setColor(0x6E6E6E);
                            g.setStrokeStyle(0);
                            g.drawLine(x, y0, x1, y0);
                            g.drawLine(x1, y0, x1, y1);
                            g.drawLine(x1, y1, x0, y1);
                            g.drawLine(x0, y1, x0, y0);
                        }
                        
                        g.setStrokeStyle(strokeStyle);
			g.setColor(this.color);
			g.drawLine(x0, y0, x1, y0);
			g.drawLine(x1, y0, x1, y1);
			g.drawLine(x1, y1, x0, y1);
			g.drawLine(x0, y1, x0, y0);
                        
                        g.setColor(0x6E6E6E);
                        g.setStrokeStyle(0);
                        dx0 = x0+1;
                        dy0 = y0+1;
                        dx1 = x1-1;
                        dy1 = y1-1;
                        
                        g.drawLine(dx0, dy0, dx1, dy0);
			g.drawLine(dx1, dy0, dx1, dy1);
			g.drawLine(dx1, dy1, dx0, dy1);
			g.drawLine(dx0, dy1, dx0, dy0);
                        
                        
		}
                
                switch(this.state) {
                    case -1 :
                        break;
                    case 6 :
                        break;
                    case 0 : 
                    case 1 : 
                    case 2 : 
                    case 3 : 
                    case 4 : 
                    case 5 : 
                        
                        
                    default :
                }
	}

    /**
     * The state is stored first; -1 deselects, 0 and 4 select in yellow, 6 in red and 1, 2, 3, 5
     * in white, all with a solid stroke. Codes outside -1 to 6 are stored but leave the selection
     * as it was.
     */
    public void setState(int state) {
        this.state = state;
        switch(state) {
            case -1 :
                this.deselect();
                break;
            case 0 :
                this.select(0xFFFEDA5E, 0);
                break;
            case 1 :
                this.select(0xFFFFFFFF, 0);
                break;
            case 2 :
                this.select(0xFFFFFFFF, 0);
                break;
            case 3 :
                this.select(0xFFFFFFFF, 0);
                break;
            case 4 :
                this.select(0xFFFEDA5E, 0);
                break;
            case 5 :
                this.select(0xFFFFFFFF, 0);
                break;
            case 6 :
                this.select(0xFFFF0000, 0);
                break;            
        }
    }

    public void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
    }

    public void setTotal(long total) {
        // No repaint is requested here; the next setProgress call triggers one.
        this.total = total;
    }

    public void setProgress(long i) {
        this.progress = i;
        this.requestRepaint();
    }
    
    public Image getImage() {
        return this.image;
    }
}
