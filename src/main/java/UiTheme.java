/*
 * Holds the shared look of the screens: images loaded from resources when the class initializes,
 * mutable layout metrics and colors, and static drawing helpers for the soft-key bar, title strip,
 * progress bar, gradient overlay and small icons. updateScreenResolution stores the screen size
 * and rescales the metrics, so code reading them before that call sees the unscaled defaults, and
 * the derived menu and picture sizes are still zero. The helpers draw straight to the Graphics
 * they are given, and those that translate the origin undo the translation before returning. A
 * lazily created Timer is shared by all callers, and the media-type helpers map the codes 0, 1 and
 * 3 to images and localized labels.
 */
import java.util.Timer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class UiTheme {
	public static javax.microedition.lcdui.Image mimageShozuLogo = ImageUtils.loadImageSafe("/resources/shozu_logo.png");
	public static final javax.microedition.lcdui.Image mimageShozuTitle = ImageUtils.loadImageSafe("/resources/shozu_title.png");
	
	public static javax.microedition.lcdui.Image mimageDownloadPhoto = ImageUtils.loadImageSafe("/resources/downloadphoto.png");
	public static javax.microedition.lcdui.Image mimageDownloadVideo = ImageUtils.loadImageSafe("/resources/downloadvideo.png");
	public static javax.microedition.lcdui.Image mimageDownloadAudio = ImageUtils.loadImageSafe("/resources/downloadaudio.png");

	/**
	 * Refers to the same image object as mimageDownloadPhoto instead of loading its own.
	 */
	public static Image mimageUploadPhoto = mimageDownloadPhoto;

	public static Image mimagePlayPhoto = ImageUtils.loadImageSafe("/resources/playphoto.png");
	public static Image mimagePlayVideo = ImageUtils.loadImageSafe("/resources/playvideo.png");
	public static Image mimagePlayAudio = ImageUtils.loadImageSafe("/resources/playaudio.png");

	/**
	 * Refers to the same image object as mimagePlayPhoto.
	 */
	public static Image mimageUploadVideo = mimagePlayPhoto;

	public static Image mimageStatusVideo = ImageUtils.loadImageSafe("/resources/phvideosmall.png");
	public static Image mimageStatusAudio = ImageUtils.loadImageSafe("/resources/phaudiosmall.png");
	public static Image mimageStatusPhoto = ImageUtils.loadImageSafe("/resources/phphotosmall.png");
	
	public static Image mimageMark        = ImageUtils.loadImageSafe("/resources/mark.png");

	/**
	 * Colors are written as 0xAARRGGBB with full alpha.
	 */
	public static int bkColor = 0xFF969696;
	public static int whiteBkColor = 0xFFFFFFFF;
	
	public static int endColorSel = 0xFFFFFFFF;
	
	private static java.util.Timer timer = null;

	protected static int labelPadding = 1;
	public static boolean drawBorder = true;
	public static int main_Txt_Height = 58;
	public static int main_titleHeight= 20;
	public static int main_footerHeight= 22;
	public static int main_buttonHeight = 20;
	public static int main_thsc_height= 66;
	public static int scrollBarWidth = 9;
	public static int main_paddingHeight = 5;
	public static int fieldHeight= 30;
	public static int menu_padding_width= 5;
	public static int bottomPadding = 60;
	public static int contentWidthOffset = 50;
	public static int rightMargin= 45;
	public static int bottomOffset = 3;
	public static int borderWidth = 2;
	public static int rightmargin = 5;
	public static int main_padding = 5;
	public static int sideMargin = 3;
	public static int listitem_height= 66;
	public static int lowresolution_cut_width = 56;
	public static int menu_width= 58;
	public static int menu_height= 70;
	public static int menu_padding= 4;
	public static int menu_padding_height= 5;
	public static int menu_padding_small= 1;
	public static int topMargin = 2;
	/**
	 * The menu_inner and menu_content sizes are set only by updateScreenResolution and hold 0
	 * until then.
	 */
	public static int menu_inner_width;
	public static int menu_inner_height;
	public static int menu_content_width;
	public static int menu_content_height;
	public static int picturedef_width= 142;
	public static int picturedef_height= 142;
	public static int picturedef_padding= 6;
	public static int picturedef_padding_width= 6;
	/**
	 * Likewise set only by updateScreenResolution.
	 */
	public static int picturedef_inner_width;
	public static int picturedef_inner_height;
	/**
	 * Computed once at class load as the small font height plus 2, and never rescaled.
	 */
	public static int menu_padding_height_offset2= DeviceInfo.getSmallPlainFont().getHeight() + 2;
	public static int xgap_spaces = 4;
	public static int preview_height = 130;
	public static int preview_width = 130;
	public static int main_padding_offset= 4;
	public static int main_progress_padding= 3;
	public static int iconWidth = 20;
	public static int progressWith= 10;
	public static int rightPadding = 6;
	public static int pglb_label_width = 45;
	public static int pglb_txtfield_width = 54;
	public static int pglb_row_height = 20;
	
	/** Stores the screen size and scales the layout metrics to it. */
	public static void updateScreenResolution(int width, int height){
		
		// Each metric below is overwritten with the scaled form of its current value, so a second
		// call starts from numbers that have already been scaled.
		TextUtils.unitCount = width;
		TextUtils.unitTotal = height;
		
		// The logo field is replaced by the result of fitToScreen; the title image is final and
		// keeps the size it was loaded with.
		mimageShozuLogo = ImageUtils.fitToScreen(mimageShozuLogo);
		main_padding = DeviceInfo.scaleHeight(main_padding);
		listitem_height = DeviceInfo.scaleHeight(listitem_height);
		lowresolution_cut_width =  DeviceInfo.scaleWidth(lowresolution_cut_width);
		topMargin = DeviceInfo.scaleMin(topMargin);
		bottomOffset = DeviceInfo.scaleMin(bottomOffset);
		borderWidth = DeviceInfo.scaleMin(borderWidth);
		iconWidth = DeviceInfo.scaleWidth(iconWidth);
		main_titleHeight = DeviceInfo.scaleWidth(main_titleHeight);
		main_padding_offset = DeviceInfo.scaleWidth(main_padding_offset);
		main_progress_padding = DeviceInfo.scaleHeight(main_progress_padding);
		preview_height = DeviceInfo.scaleHeight(preview_height);
		preview_width = DeviceInfo.scaleWidth(preview_width);
		scrollBarWidth = DeviceInfo.scaleHeight(scrollBarWidth);
		rightmargin = DeviceInfo.scaleHeight(rightmargin);
		main_paddingHeight = DeviceInfo.scaleHeight(main_paddingHeight);
		pglb_label_width = DeviceInfo.scaleWidth(pglb_label_width);
		pglb_txtfield_width = DeviceInfo.scaleHeight(pglb_txtfield_width);
		pglb_row_height = DeviceInfo.scaleHeight(pglb_row_height);
		main_thsc_height =  DeviceInfo.scaleHeight(main_thsc_height);
		menu_padding_width = DeviceInfo.scaleWidth(menu_padding_width);
		fieldHeight =  DeviceInfo.scaleWidth(fieldHeight);
		bottomPadding = DeviceInfo.scaleHeight(bottomPadding);
		contentWidthOffset = DeviceInfo.scaleWidth(contentWidthOffset);
		rightMargin = DeviceInfo.scaleWidth(rightMargin);
		menu_width = DeviceInfo.scaleWidth(menu_width);
		menu_height = DeviceInfo.scaleHeight(menu_height);
		menu_padding= DeviceInfo.scaleWidth(menu_padding);
		menu_padding_height = DeviceInfo.scaleHeight(menu_padding_height);
		menu_padding_small = DeviceInfo.scaleMin(menu_padding_small);
		
		// Derived sizes are computed only after their parts are scaled; with the unscaled defaults
		// the inner width is 58 - 2*4 = 50 and the content width is 50 - 2*1 = 48.
		menu_inner_width = menu_width - 2 * menu_padding;
		menu_inner_height = menu_height - 2 * menu_padding_height;
		menu_content_width = menu_inner_width - 2 * menu_padding_small;
		menu_content_height = menu_inner_height - 2 * menu_padding_small;
		
		picturedef_width = DeviceInfo.scaleWidth(picturedef_width);
		picturedef_height = DeviceInfo.scaleHeight(picturedef_height);
		picturedef_padding = DeviceInfo.scaleHeight(picturedef_padding);
		rightPadding = DeviceInfo.scaleHeight(rightPadding);
		picturedef_padding_width = DeviceInfo.scaleWidth(picturedef_padding_width);
		
		picturedef_inner_width = picturedef_width - 2 * picturedef_padding_width;
		picturedef_inner_height = picturedef_height - 2 * picturedef_padding;
		
		xgap_spaces = DeviceInfo.scaleWidth(xgap_spaces);
		sideMargin = DeviceInfo.scaleHeight(sideMargin);
		main_footerHeight = DeviceInfo.scaleWidth(main_footerHeight);
		main_buttonHeight = DeviceInfo.scaleWidth(main_buttonHeight);
		main_Txt_Height = DeviceInfo.scaleWidth(main_Txt_Height);
	}
	

	/**
	 * Fills from the current origin, so any translation in effect shifts the cleared area.
	 */
	public static void clearImageArea(Graphics g, int width, int height) {
		g.setColor(0x00000000);
        g.fillRect(0, 0, width, height);
	}
	public static void fillRect(Graphics g, Rect r, int color) {
		r.fill(g, color);
	}

	
	public static void drawSoftkeyTxt(Graphics g, Rect rect, Command c, Command ml, Command mr) {
		
		g.setColor(0xFF000000);
        g.fillRect(rect.x, rect.y, rect.width, rect.height);
        g.setColor(0xFFFFFF);
        g.setFont(DeviceInfo.getSmallBoldFont());
        // The labels below are positioned relative to rect, and the matching translate at the end
        // restores the origin; an exception in between would leave it shifted.
        g.translate(rect.x, rect.y);
        
        // some devices have the left and right soft keys swapped
        Command band = DeviceInfo.isStartupMode() ? mr : ml;
        Command cand = DeviceInfo.isStartupMode() ? ml : mr;
        
        if (band != null) {
        	// When the model check is true and the platform check false, the left command is drawn
        	// at the right, the right command is skipped and the center command moves to the left;
        	// otherwise the three keep left, right and center.
        	if (DeviceInfo.isSonyEricssonModel() && !DeviceInfo.isJpPlatformAtLeast8())
        		drawRightLabel(g, band.getLabel(), rect);
        	else
        		drawLeftLabel(g, band.getLabel(), rect);
        }
        
        if (cand != null && (!DeviceInfo.isSonyEricssonModel() || DeviceInfo.isJpPlatformAtLeast8()))
        	drawRightLabel(g, cand.getLabel(), rect);
        
        if (c != null) {
        	if (DeviceInfo.isSonyEricssonModel() && !DeviceInfo.isJpPlatformAtLeast8())
        		drawLeftLabel(g, c.getLabel(), rect);
        	else
        		g.drawString(c.getLabel(), rect.width / 2, rect.height - 1, Graphics.HCENTER | Graphics.BOTTOM);
        }
        g.translate(-rect.x, -rect.y);
	}
	
	private static void drawRightLabel(Graphics g, String text, Rect rect) {
		// Anchored 5 pixels in from the right edge, on the bottom row of rect, in the translated
		// coordinates set by drawSoftkeyTxt.
		g.drawString(text, rect.width - 5, rect.height - 1, Graphics.RIGHT | Graphics.BOTTOM);
	}
	
	private static void drawLeftLabel(Graphics g, String text, Rect rect) {
		g.drawString(text, 5, rect.height - 1, Graphics.LEFT | Graphics.BOTTOM);
	}
	
	public static void drawGradientBar(Graphics g, int x, int y, int w, int h) {
		
		Image gradientImage = Image.createImage(w, h);
		
		int[] image = new int[w * h];
		
		gradientImage.getRGB(image,0,w,0,0,w,h);
		// Each call allocates a fresh w by h image and pixel array. The alpha step uses integer
		// division: with h 16 the step is 8 and the bottom row j 15 gets alpha 120, while heights
		// above 128 give a step of 0 and no shading.
		int alpha = 0x80 / h; 
		
		// black, growing more opaque towards the bottom
		for (int i = 0; i < w; ++i)
			for (int j = 0; j < h; ++j)
				image[i + w * j] = alpha * j << 24;

		drawRgbSafe(g, image,0,w,x,y,w,h,true);
	}
	
	public static void drawTitle(Graphics g, String title, String title2, Rect bb, Rect limit) {
		
		try {
			int margin = main_padding;
			
			// The strip of main_titleHeight at the top, inset on the left by main_padding, holds
			// the clock and status text; mainMenu takes the rest of limit's height below it for
			// the title.
			Rect leftMenu = new Rect(limit.x + main_padding ,limit.y, limit.width - main_padding, main_titleHeight	);
			
		    Rect mainMenu =  new Rect(leftMenu.x, leftMenu.y + leftMenu.height, leftMenu.width,
		               limit.height - leftMenu.height);
			
			final Font f = DeviceInfo.getSmallBoldFont();
			int titleYPos = leftMenu.y + (leftMenu.height - f.getHeight()) / 2;
			
			boolean showClock = false;
			
			int  clockWidth = 0 ;

			int  clockHeight = f.getHeight();
			
			final ClockTask clockTask = ClockTask.getInstance();
			if(clockTask != null) {
				showClock = true;
				// drawClock is anchored at the strip's right edge and returns its width, which
				// pushes the status text left; with no clock task the width stays 0 and no
				// separator is drawn.
				clockWidth  = clockTask.drawClock(g, leftMenu.x + leftMenu.width, titleYPos, f,
														0xffffff, Graphics.RIGHT | Graphics.TOP);
			}
			
			int curX = leftMenu.x + leftMenu.width - clockWidth - margin;
			final String statusText = MainCanvas.getInstance().getHeaderText();
			if(statusText != null) {
		        g.setColor(0xFFFFFF);
				
				if(showClock){
					g.drawLine(curX, titleYPos, curX, titleYPos + clockHeight - 1);
				}
				
				g.setFont(f);
				
				// The status text is right-anchored margin pixels left of curX, and curX is itself
				// margin pixels left of the clock.
				g.drawString(statusText, curX - margin, titleYPos, Graphics.RIGHT | Graphics.TOP);
			}
			 
			if(title != null) {
				// This one exact title string is drawn as the title image, centered vertically in
				// mainMenu; any other title is shortened by TextUtils.ellipsize to fit mainMenu's
				// width.
				if(title.equals("ShoZu")) {
				
					g.drawImage(mimageShozuTitle, mainMenu.x, mainMenu.y + mainMenu.height / 2, Graphics.LEFT | Graphics.VCENTER);

				}
				else
				{
					final Font fontLarge = DeviceInfo.getSystemBoldLargeFont();
					
					g.setFont(fontLarge);
					 
					g.setColor(0xFFFFFF);
					
					final String displayTitle 
						= TextUtils.ellipsize(title, fontLarge, mainMenu.width );
					
					g.drawString(displayTitle, mainMenu.x, mainMenu.y + (mainMenu.height - fontLarge.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
				}
			}}catch(final Exception ex) {
				ex.printStackTrace();

			}
  
	}
	public static void drawBorder(Graphics g, Rect limit, Rect br, Image imgl) {

		final Rect r = limit;
		
		// br is given relative to limit's origin.
		g.translate(r.x, r.y);
		
		g.setColor(0xFFF3815B);
		g.fillRect(br.x, br.y, br.width, br.height);
		
		g.setColor(0xFFF52229);
		// Width and height are reduced by one because drawRect covers one extra pixel, which keeps
		// the outline inside br.
		g.drawRect(br.x, br.y, br.width-1, br.height-1);
		 
		g.translate(-r.x, -r.y);
	}

	
	
	public static void drawProgressBar(Graphics g, 
									   int xOffset, int yOffset, 
									   int fullWidth, int fullHeight, 
									   double percent, 
									   boolean intermediate, 
									   int iconType,
									   String strLeft,
									   String strRight,
									   int iconGraphic) {
		final int PROGRESS_VERBOSE = 1;
		
		Rect fullRect = null;
		Rect iconOuterRect = null;
		Rect leftTextRect = null;
		Rect rightTextRect = null;
		boolean iconSpaceExists = true;
		
		// The verbose layout runs left to right: an icon box two thirds of the bar height wide, a
		// left text box as wide as "00:00" in the small font, the bar, and a right text box
		// against the right edge. Other types get a bar across the full width less padding, with
		// no icon or text.
		if(iconType == PROGRESS_VERBOSE) {
			
			final String timeFormat = "00:00";
			
			final int textWidth = DeviceInfo.getSmallPlainFont().stringWidth(timeFormat);
			
			iconOuterRect = new Rect(xOffset + main_progress_padding, 
									 yOffset + main_padding_offset, 
									 fullHeight * 2 / 3, 
									 fullHeight - 2*main_padding_offset);
			leftTextRect = new Rect(iconOuterRect.x + iconOuterRect.width + main_progress_padding,
									yOffset + (fullHeight - DeviceInfo.getSmallPlainFont().getHeight()) / 2,	
									textWidth,
									DeviceInfo.getSmallPlainFont().getHeight());
			rightTextRect = new Rect(xOffset + fullWidth - textWidth - main_progress_padding, leftTextRect.y, textWidth, leftTextRect.height);
			
			fullRect = new Rect(leftTextRect.x + leftTextRect.width + main_progress_padding,
								leftTextRect.y + 1, 
								rightTextRect.x - (leftTextRect.x + leftTextRect.width) - rightPadding, 
								leftTextRect.height - 2);
			
		} else { 
			
			final int pad = main_progress_padding;
			final int centerY = (fullHeight - DeviceInfo.getSmallPlainFont().getHeight()) / 2 + 1;
			iconSpaceExists = false;
			fullRect = new Rect(xOffset + pad, 
					yOffset + centerY,
					fullWidth - 2*pad,
					DeviceInfo.getSmallPlainFont().getHeight() - 2);
		}
			
		// curRect is the bar's inner area inset by 1 pixel, and lineRect is the 2-pixel-wide
		// position marker, reaching one pixel above and below the bar.
		Rect curRect = new Rect(fullRect.x + 1, fullRect.y + 1, fullRect.width - 2, fullRect.height - 2);
		Rect lineRect = new Rect(fullRect.x, fullRect.y - 1, 2, fullRect.height + 2);

		final int textColor = 0x000000;
		
		g.setColor(0x0);
		g.drawLine(xOffset, yOffset, xOffset, yOffset + fullHeight - 1 );
		g.drawLine(xOffset, yOffset + fullHeight - 1, xOffset + fullWidth - 1,  yOffset + fullHeight - 1);
		g.drawLine(xOffset + fullWidth - 1, yOffset + fullHeight - 1, xOffset + fullWidth - 1,  yOffset );
				
		g.setColor(0xFFF7F7F7);
		g.fillRect(xOffset + 1,  yOffset, fullWidth - 2, fullHeight - 1);
		
		if(iconSpaceExists) {
			g.setColor(0x000000);
			// Code 1 draws two bars, each (stillWidth - 1) / 2 wide, at the edges of a centered
			// box two thirds of the icon width; codes other than 0, 1 and 2 draw no icon.
			switch(iconGraphic) {
			case 0: 
				drawSlantedLines(g, iconOuterRect.x, iconOuterRect.y, iconOuterRect.width, iconOuterRect.height, 5);
				break;
			case 1:
				final int stillWidth = iconOuterRect.width * 2 / 3;
				final int stillSingleWidth = (stillWidth - 1) / 2;
				final Rect stillRect = new Rect(iconOuterRect.x + (iconOuterRect.width - stillWidth) / 2, iconOuterRect.y,
													stillWidth, iconOuterRect.height);
				g.fillRect(stillRect.x, stillRect.y, stillSingleWidth, stillRect.height);
				g.fillRect(stillRect.x + stillRect.width - stillSingleWidth, stillRect.y, stillSingleWidth, stillRect.height);
				break;
			case 2:
				drawCloseIcon(g, iconOuterRect);
				
			}
			
			// Time texts appear only in the verbose layout, and only when the bar is determinate.
			if(!intermediate) {
				
				g.setFont(DeviceInfo.getSmallPlainFont());
				g.drawString(strLeft, leftTextRect.x, leftTextRect.y + (leftTextRect.height - DeviceInfo.getSmallPlainFont().getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
				g.drawString(strRight, rightTextRect.x, rightTextRect.y + (rightTextRect.height - DeviceInfo.getSmallPlainFont().getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
				
			}
		}
		
		int loadingColor1 = 0xFF9B9A9A;
		int loadingColor2 = 0xFF4B4A4A;
		if(intermediate) {
			
			final Rect fr = fullRect;
			
			// alternate the stripe colours so the bar appears to move
			int cc1  = (percent % 2) == 0.0 ? loadingColor1 : loadingColor2;
			int cc2 =  (percent % 2) == 0.0 ? loadingColor2 : loadingColor1;
			
			final int stripe = progressWith;
			int i;
			// Whole stripes are drawn while one fits entirely, and the remainder is split below.
			// With x 0, width 35 and stripe 10 the loop covers 0 to 29 and leaves 5 pixels, no
			// more than half a stripe, filled with cc1 alone.
			for(i = fr.x; i < fr.x + fr.width - stripe; i += stripe) {
				g.setColor(cc1);
				g.fillRect(i, fr.y, stripe / 2, fr.height);
				g.setColor(cc2);
				g.fillRect(i + stripe / 2, fr.y, stripe / 2, fr.height);
			}
			
			if(i < fr.x + fr.width) {
				g.setColor(cc1);
				if(i < fr.x + fr.width - stripe / 2) {
					g.fillRect(i, fr.y, stripe / 2, fr.height);
					g.setColor(cc2);
					g.fillRect(i + stripe / 2, fr.y, fr.x + fr.width - (i + stripe / 2), fr.height);
				} else {
					g.fillRect(i, fr.y, fr.x + fr.width - i, fr.height);
				}
			}
		}
		else {
			
			fullRect.fill(g, loadingColor1);
			
			// percent is a 0 to 1 fraction of the track less the marker width: a width of 102 and
			// 0.5 put the marker 50 pixels in.
			lineRect.x = fullRect.x + (int)(percent * (fullRect.width - lineRect.width));		
			lineRect.fill(g, textColor);
			
			g.setColor(textColor);
			
			// The filled part ends one pixel before the marker; at 0 the computed width is -2,
			// which Math.max clamps to nothing.
			g.fillRect(curRect.x, curRect.y, Math.max(0, (lineRect.x - 1) - curRect.x), curRect.height);
		}
		 
		if(drawBorder) {
			drawGradientBar(g, xOffset + 1, yOffset,  fullWidth - 2, fullHeight - 1);
		}
		
	}
	
	
	public static void drawCloseIcon(Graphics g, Rect rect) {

		  // The radius leaves a pixel on each side of rect's width. The single line joins the 45
		  // and 225 degree points of the circle, which with y growing downward is the diagonal
		  // from lower right to upper left.
		  final int rad = (rect.width - 2) / 2;
		  final int cX = rect.x + rect.width / 2;
		  final int cY = rect.y + rect.height / 2;

		  g.drawArc(cX - rad, cY - rad, rad * 2, rad * 2, 0, 360);
		  
		  g.drawLine((int)(cX + rad * Math.cos(Math.PI / 4)), (int)(cY + rad * Math.sin(Math.PI / 4)),
			   		 (int)(cX + rad * Math.cos(Math.PI * 5 / 4)), (int)(cY + rad * Math.sin(Math.PI * 5 / 4)));
	}
	public static void drawBottomImage(Graphics g, Rect limit, final Image img, boolean isActive) {
		if(isActive) {

				int x = 0;

				boolean doCenter = false;
				
				final javax.microedition.lcdui.Image bkIcon = mimageShozuLogo;
				// Only the logo image, matched with equals, is anchored bottom-left at limit's
				// bottom. Any other image is centered horizontally and vertically within the
				// bottom contentWidthOffset band, so a height of 320, a band of 50 and an image of
				// 30 give a top y of 280.
				if(!bkIcon.equals(img)) {
					doCenter = true;
				}
				
				if(!doCenter) {

					g.drawImage(img, x, limit.y + limit.height, Graphics.LEFT | Graphics.BOTTOM);
				}
				else
					g.drawImage(img,  (limit.width - img.getWidth()) / 2, limit.y + limit.height - contentWidthOffset + (contentWidthOffset - img.getHeight()) / 2, Graphics.LEFT | Graphics.TOP );
		}
	}
	public static Timer getTimer() {

		// Created on first use and reused by every later call.
		if(timer == null) { 
			
			timer = new java.util.Timer();
			
		}
		return timer;
	}


	public static void  drawSlantedLines(Graphics g, int x, int y, int w, int h, int dir) {
		
		int _y1 = y;
		int _y2 = y + h - 1;
		
		// Each pass shortens the line by one pixel at both ends and steps x by one, so the shape
		// is a triangle about h/2 wide that mid centers; dir 5 points it right and any other value
		// points it left. With w and h of 10, mid runs from x + 2 to x + 6 over 5 lines.
		int mid = x + (w - h / 2) / 2;

		while(_y1 <= _y2) {
			
			g.drawLine(mid, _y1, mid, _y2);
			
			++_y1;
			--_y2;
			
			if(dir == 5) 
				++mid;
			else 
				--mid;
		}
	}

	public static void drawRgbSafe(Graphics g, int[] rgbData, int offset, int scanlength, int x,int y, 
	        int width, int height,boolean processAlpha){
	    // On this model the current translation is added to x and y before drawRGB is called.
	    if(DeviceInfo.isSonyEricssonModel()){
	        x +=g.getTranslateX();
	        y +=g.getTranslateY();
	    }
	    g.drawRGB(rgbData, offset, scanlength, x, y, width, height, processAlpha);
	      
	}
 
	public static Image smallTypeIcon(long mediaType, boolean normal) {
		
		// Codes 1, 3 and 0 pick the video, audio and photo images, with normal choosing the status
		// icon over the download one; any other code returns the status photo icon whatever normal
		// is.
		if(mediaType == 1L) {
			return normal  ?  mimageStatusVideo : mimageDownloadVideo;
		}else if(mediaType == 3L) {
			return normal ? mimageStatusAudio : mimageDownloadAudio;
		}else if(mediaType == 0L) {
			return normal ? mimageStatusPhoto: mimageDownloadPhoto;
		}else
			return mimageStatusPhoto;
		  
	}
	public static Image typeIcon(long mediaType, boolean normal) {
		
		// Uses the same codes as smallTypeIcon, with the play images for normal; unknown codes
		// still return the small status photo icon.
		if(mediaType == 1L) {
			return normal  ?  mimagePlayVideo : mimageDownloadVideo;
		}else if(mediaType == 3L) {
			return normal ? mimagePlayAudio : mimageDownloadAudio;
		}else if(mediaType == 0L) {
			return normal ? mimagePlayPhoto: mimageDownloadPhoto;
		}else
			return mimageStatusPhoto;
		  
	}
	public static String typeLabel(long mediaType) {
		if(mediaType == 1L) {
			return DeviceInfo.localize("filetype.video");
		}else if(mediaType == 3L) {
			return DeviceInfo.localize("filetype.audio");
		} else if(mediaType == 0L){
			return DeviceInfo.localize("filetype.image");
		}
		 
		// Codes other than 0, 1 and 3 fall through to the other-file label.
		return DeviceInfo.localize("filetype.other");
	}
}
