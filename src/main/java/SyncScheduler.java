import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Graphical Element to represent a Sync Job
 */
public class SyncScheduler extends MediaListItem {

    private static final Font TITLE_FONT = ImageUtils.largeBoldFont;
    private static final Font TEXT_FONT = ImageUtils.smallPlainFont;
    /**
     * When null, the row paints only a bottom separator line.
     */
    private Article article;
    private boolean skipNext;
    private boolean hasText;
    /**
     * refresh resets this to 0. While it is 0 the hint shows the media size, otherwise a duration.
     */
    private long baseSize;
    /**
     * Bytes received so far. Any non-zero value marks the item as downloading.
     */
    private long downloadProgress;
    private ImageThumbnail thumb;
    private int animHeight;
    private String description;

    /**
     * Constructs a new Element
     * @param article Syncable Item to Represent
     */
    public SyncScheduler(Article article) {
        super((String) null);

        this.article = article;
    }
    
    public void refresh() {
    	if( article == null ) {
    		visible = false;
    		focused = false; // the empty head row of a catalogue with no sponsored item: not selected, opened or moved to
    	} else {
    		setTitle( article.getTitle() );
    		baseSize = 0;
    	}
    }
    
    /**
     * Sets the Synch Job this Element represents
     * @param article Sync Job to Represent
     */
    public void setItem( Article article ) {
    	this.article = article;
    	thumb = null; // drawn again from the new record
    	// Rebuilt from the new article on the next getDescription.
    	description = null;
    }

    /**
     * Get the Sync Job this Element Represents
     * @return Underlying Sync Job
     */
    public Article getItem() {
    	return article;
    }

    /**
     * Get the ID of the Sync Job this Element Represents
     * @return ID of Underlying Sync Job
     */
    public long getItemId() {
    	return (article == null) ? -1 : article.getId();
    }
    
    public boolean isSaved() {
    	return article != null && article.isPinned();
    }
    
    public boolean isWaiting() {
    	return article != null && ( ( article.getImageBlob() != null && article.getImageBlob().isSelected() ) || SessionManager.getInstance().containsEvent( 11, article.getId() ) );
    }
    
    /**
     * Set the amount of the Sync Job that has been downloaded
     * @param size Size of downloaded data
     */
    public void setDownloaded( long size ) {
    	this.downloadProgress = size;
    }
    
    /**
     * Determine if this Sync Job is currently downloading
     * @return true if this Job is Downloading
     */
    public boolean isDownloading() {
    	return this.downloadProgress != 0;
    }
    
    /**
     * Determine if this Sync Job is shown as a link (type 4 or flagged as link)
     * @return true if this Job is a link
     */
    public boolean isLinkItem() {
    	return article != null && ( article.getKindIndex() == 4 || article.isLink() );
    }
    
    /**
     * Get the filesize of the Sync Job media to download 
     * @return Filesize of the media to download
     */
    public long getMediaSize() {
    	if( article == null ) return 0;
    	FilePointer mi = article.getImageBlob();
    	return mi == null ? 0 : mi.getSize();
    }
    
    public String getOpenLabel() {
    	if( article == null ) return "";
    	if( article.getKindIndex() == 1 ) {
    		return DeviceInfo.localize( "open.video" );
    	} else if( article.getKindIndex() == 3 ) {
    		return DeviceInfo.localize( "open.audio" );
    	} else if( article.getKindIndex() == 0 ) {
    		return DeviceInfo.localize( "open.image" );
    	} else {
    		return DeviceInfo.localize( "open.other" );
    	}
    }
    
    /**
     * Set whether the next immediate resize in setExpanded should be skipped
     * @param skipNext true to skip the next resize
     */
    public void setSkipNext( boolean skipNext ) {
    	this.skipNext = skipNext;
    }
    
    /* (non-Javadoc)
     * @see ListElement#setExpanded(boolean, int)
     */
    public boolean setExpanded( boolean expanded, int delay ) {
    	boolean oldVal = hasText;
    	// An empty description never expands, so the row keeps its collapsed height.
    	expanded = expanded && getDescription().length() > 0;
    	if( delay == 0 ) {
    		// With skipNext set, this call only consumes the flag and records hasText. The size
    		// stays as it is.
    		if( skipNext ) {
    			skipNext = false;
    		} else if( expanded ) {
	    		// Expanded rows are twice the collapsed height limit.
	    		setSize( getWidth(), 2 * limit );
    		} else {
    			setSize( getWidth(), limit );
    		}
    		hasText = expanded;
    	} else {
    		DelayedSyncTask task;

    		// The delayed task gets the already adjusted value. hasText keeps its old value until
    		// the task runs.
    		task = new DelayedSyncTask( this, expanded );
    		SessionManager.getTimer().schedule( task, delay );
    	}
    	// Returns the state from before this call.
    	return oldVal;
    }
    
    /* (non-Javadoc)
     * @see ListElement#paint(javax.microedition.lcdui.Graphics, int, int, int, int, boolean)
     */
    public void paint( Graphics g, int x, int y, int width, int height, boolean selected ) {
    	if( article == null ) {
    		int rightX = x + width - 1, bottomY = y + height - 1;
    		g.setColor( 0xFF626262 );
    		g.drawLine( x, bottomY, rightX, bottomY );
    		return;
    	}

    	// The thumbnail is built once and kept until setItem. When no image loads, the kind's
    	// default icon is used, so thumb is never null below.
    	if( thumb == null ) {
    		FilePointer iconData = article.getThumbnailBlob();
    		if( iconData != null ) {
    			String iconKey = iconData.getPath() + iconData.getName();
    			Image icon = ImageUtils.loadImageDecoded( iconKey, UiTheme.bottomPadding, UiTheme.rightMargin );
    	   		if( icon != null ) {
    	   			icon = ImageUtils.scaleImage( icon, UiTheme.bottomPadding, UiTheme.rightMargin );
    	   			thumb = new ImageThumbnail( icon );
    	   		}
    		}
   			if( thumb == null ) thumb = new ImageThumbnail( MediaDisplayCanvas.getDefaultIcon( article.getKindIndex() ) );
    	}

    	Rect box = new Rect( x, y, width, height );
    	paintBackground( g, box, selected );
    	// The box is inset by labelPadding on every side. A 240 by 60 row with padding 4 leaves a
    	// 232 by 52 box at x+4, y+4.
    	box.x += UiTheme.labelPadding;
    	box.width -= 2 * UiTheme.labelPadding;
    	box.y += UiTheme.labelPadding;
    	box.height -= 2 * UiTheme.labelPadding;
	   	// While expanded, a height below 2*limit means the row is still growing. While collapsed,
	   	// a height above limit means it is still shrinking.
	   	if( hasText ) {
	   		paintExpanded( g, box, height < 2 * limit );
	   	} else {
	   		paintCollapsed( g, box, height > limit, selected );
	   	}
    }

    /**
     * Paint the Expanded View
     * @param g Graphics Context to render with
     * @param target Bounds of Element
     * @param growing true while the Element is below its expanded height
     */
    private void paintExpanded( Graphics g, Rect target, boolean growing ) {

    	// The icon box is at least bottomPadding wide and rightMargin high, even for a smaller
    	// thumbnail.
    	int iconWidth = Math.max( thumb.getWidth(), UiTheme.bottomPadding );
    	int iconHeight = Math.max( thumb.getHeight(), UiTheme.rightMargin );
		Rect icon = new Rect( target.x, target.y, iconWidth, iconHeight );
    	
    	paintThumbnail( g, icon, false );

    	Image statusIcon = null;
		statusIcon = UiTheme.smallTypeIcon( article.getKindIndex(), isLinkItem() );
		
    	// The title takes up to two lines but no more than the icon height, centred against it. A
    	// 40-pixel icon and a 16-pixel font give a 32-pixel title with 4 pixels above.
    	int titleHeight = Math.min( 2 * TITLE_FONT.getHeight(), icon.height );
    	int statusHeight = Math.max( statusIcon.getHeight(), ShoZu.commentIcon.getHeight() );
    	int vMargin = ( icon.height - titleHeight ) / 2;
    	paintTitle( g, new Rect( target.x + icon.width + UiTheme.labelPadding, icon.y + vMargin, target.width - icon.width - UiTheme.labelPadding, titleHeight ), true );
    	paintHint( g, new Rect( target.x, target.y + target.height - statusIcon.getHeight(), target.width, statusHeight ), statusIcon );
    	
    	// Each frame grows animHeight by 18 pixels up to 2*limit and queues another step. The
    	// description is drawn only once growth ends.
    	if( growing ) {
    		animHeight = Math.min( animHeight + 18, 2 * limit );
    		MainCanvas.getDisplay().callSerially( new DelayedRunnable( this ) );
    	} else if( getDescription() != null ) {
        	paintDescription( g, new Rect( target.x, target.y + icon.height, target.width, target.height - icon.height - statusHeight ) );
    	}
    }

    /**
     * Paint the Collapsed View
     * @param g Graphics Context to render with
     * @param target Bounds of Element
     * @param shrinking true while the Element is above its collapsed height
     * @param selected true if this Element is selected
     */
    private void paintCollapsed( Graphics g, Rect target, boolean shrinking, boolean selected ) {
    	int iconHeight = Math.max( thumb.getHeight(), UiTheme.rightMargin );
    	int iconWidth = Math.max( thumb.getWidth(), UiTheme.bottomPadding );
		Rect icon = new Rect( target.x, target.y + ( target.height - iconHeight ) / 2, iconWidth, iconHeight );
    	
    	paintThumbnail( g, icon, false );

    	Image statusIcon = null;
		statusIcon = UiTheme.smallTypeIcon( article.getKindIndex(), isLinkItem() );
    	int textHeight = TITLE_FONT.getHeight();
    	int statusHeight = Math.max( statusIcon.getHeight(), ShoZu.commentIcon.getHeight() );
    	
    	// Title and hint are drawn as one block centred on the icon only when both fit; otherwise
    	// only the title is drawn, level with the icon top. A 40-pixel icon with a 16-pixel title
    	// and a 12-pixel hint gives a 6-pixel margin.
    	if( textHeight + statusHeight <= target.height ) {
    		int vMargin = ( icon.height - textHeight - statusHeight ) / 2;
    		Rect textArea = new Rect( target.x + icon.width + UiTheme.labelPadding, icon.y + vMargin, target.width - icon.width - UiTheme.labelPadding, textHeight );
    		paintTitle( g, textArea, false );
    		paintHint( g, new Rect( textArea.x, textArea.y + textArea.height, textArea.width, statusHeight ), statusIcon );
    	} else {
    		paintTitle( g, new Rect( target.x + icon.width + UiTheme.labelPadding, icon.y, target.width - icon.width - UiTheme.labelPadding, textHeight ), false );
    	}
    	
    	if( shrinking ) {
    		// Shrinking jumps straight to limit in one step, unlike the 18-pixel growth steps.
    		animHeight = limit;
    		MainCanvas.getDisplay().callSerially( new ListRepainter( this ) );
    	}
    }

    /**
     * Paint the Background of the Element
     * @param g Graphics Context to render with
     * @param target Area to render in 
     * @param selected Determines whether this Element is selected
     */
    private void paintBackground( Graphics g, Rect target, boolean selected ) {
    	if( selected ) {
    		// Selected rows keep a borderWidth frame of the first fill around the dark inner area.
    		target.fill( g, -1 );
    		g.setColor( 0x3E3E3E );
    		g.fillRect( target.x + UiTheme.borderWidth, target.y + UiTheme.borderWidth, target.width - 2 * UiTheme.borderWidth, target.height - 2 * UiTheme.borderWidth );
    	} else {
    		target.fill( g, 0x3E3E3E );
    		// Unselected rows get right, bottom and left edge lines. The top edge is left undrawn.
    		int textureEdge = target.x + target.width - 1, bottomY = target.y + target.height - 1;
    		g.setColor( 0xFF626262 );
    		g.drawLine( textureEdge, target.y, textureEdge, bottomY );
    		g.drawLine( textureEdge, bottomY, target.x, bottomY );
    		g.drawLine( target.x, bottomY, target.x, target.y );
    	}
    }

    /**
     * Paint a Thumbnail
     * @param g Graphics Context to render with
     * @param target Bounds of Thumbnail
     * @param selected Determines whether this Element is selected
     */
    private void paintThumbnail( Graphics g, Rect target, boolean selected ) {
    	// State priority is link first (4 if locked, 5 if not), then downloading 3, waiting 2,
    	// locked 0, and otherwise 1.
    	if( isLinkItem() ) {
    		if( article.isLocked() ) {
    			thumb.setState( 4 );
    		} else {
    			thumb.setState( 5 );
    		}
    	} else if( isDownloading() ) {
	   		thumb.setState( 3 );
	   	} else if( isWaiting() ) {
	   		thumb.setState( 2 );
		} else if( article.isLocked() ) {
			thumb.setState( 0 );
    	} else {
    		thumb.setState( 1 );
    	}
    	thumb.paint( g, target.x, target.y, target.width, target.height, false );
    	thumb.drawSelectionBorder( g, target.x, target.y, target.width, target.height );
    	if( selected ) {
	    	if( thumb.isSelected2() ) {
	    		ImageUtils.drawBuffer( g, target.x + 2, target.y + 2, target.width - 4, target.height - 4 );
	    	} else {
	    		ImageUtils.drawBuffer( g, target.x, target.y, target.width, target.height );
	    	}
    	}
		if( isWaiting() || isDownloading() ) {
			if( !isLinkItem() ) {
				g.setColor( 0x000000 );
				g.fillRect( target.x + 1, target.y + target.height - UiTheme.sideMargin - 1, target.width - 2, UiTheme.sideMargin );
				g.setColor( 0xFFFEDA5E );
				// Progress is scaled into the box width less 4 pixels using long arithmetic, so
				// large sizes do not overflow int. A 44-pixel box at 25000 of 100000 bytes draws
				// 10 pixels. Waiting, or an unknown size, draws a 3-pixel stub.
				int stripeWidth = this.isDownloading() && getMediaSize() > 0 ? (int)( ( (long)( target.width - 4 ) * downloadProgress ) / getMediaSize() ) : 3;
				g.fillRect( target.x + 2, target.y + target.height - UiTheme.sideMargin, stripeWidth, UiTheme.sideMargin - 2 );
			}
		}
		if( isHighlighted() ) {
			g.drawImage( UiTheme.mimageMark, target.x + target.width - 1, target.y + target.height - 1, Graphics.BOTTOM | Graphics.RIGHT );
		}
    }
    
    /**
     * Paint the Title of this Element
     * @param g Graphics Context to render with
     * @param target Bounds to Render Text in
     * @param wrap Determines whether Text should wrap to fit
     */
    private void paintTitle( Graphics g, Rect target, boolean wrap ) {
    	if( wrap ) {
    		// maxLines is 0 when the box is shorter than one line. The check then skips both the
    		// drawing and the division by maxLines.
    		int maxLines = Math.min( target.height / TITLE_FONT.getHeight(), 2 );
    		if( maxLines > 0 ) {
    			ValueHolder[] text = TextUtils.wrapTextLines( title, TITLE_FONT, target.width, maxLines );
    			ImageUtils.drawTextBlocks( g, text, TITLE_FONT, target.x, target.y, target.width, target.height / maxLines, 0xFEDA5E, 0, 0, 0, 0, false );
    		}
    	} else {
    		g.setColor( 0xFEDA5E );
    		g.setFont( TITLE_FONT );
    		g.drawString( ImageUtils.truncateText( title, TITLE_FONT, target.width, true ), target.x, target.y, Graphics.TOP | Graphics.LEFT );
    	}
    }

    /**
     * Paint the Description of this Element
     * @param g Graphics Context to render with
     * @param target Bounds to Render Text in
     */
    private void paintDescription( Graphics g, Rect target ) {
    	// The same rule applies here, with up to three lines of description.
    	int maxLines = Math.min( target.height / TEXT_FONT.getHeight(), 3 );
    	if( maxLines > 0 ) {
    		ValueHolder[] text = TextUtils.wrapTextLines( getDescription(), TEXT_FONT, target.width, maxLines );
   			ImageUtils.drawTextBlocks( g, text, TEXT_FONT, target.x, target.y, target.width, target.height / maxLines, 0xFFFFFF, 0, 0, 0, 0, false );
    	}
    }

    /**
     * Paint the Hint Area of this Element.  Contains the status or size and the entry count
     * @param g Graphics Context to render with
     * @param target Bounds to Render Text in
     * @param statusIcon Icon to Display
     */
    private void paintHint( Graphics g, Rect target, Image statusIcon ) {
    	int vmid = target.y + target.height / 2;
    	g.setFont( TEXT_FONT );
    	// Only the link and default branches set the entry count, so the other states never show
    	// it.
    	int seeders = 0;

    	// Branch order sets the priority: saved, link, downloading, waiting, then size or
    	// duration.
    	if( isSaved() ) {
    		g.setColor( 0xFFFEDA5E );
    		g.drawString( ShoZu.strings.getString( "zucast.program.saved" ), target.x, vmid - g.getFont().getHeight() / 2, Graphics.LEFT | Graphics.TOP );
    	} else if( isLinkItem() ) {
    		if( statusIcon != null ) {
    			g.drawImage( statusIcon, target.x, vmid, Graphics.LEFT | Graphics.VCENTER );
    			// Following text and the count are placed in the space right of the icon.
    			target.x += statusIcon.getWidth();
    			target.width -= statusIcon.getWidth();
    		}
    		seeders = article.getLibraryCount();
    	} else if( isDownloading() ) {
    		g.setColor( 0xFFFEDA5E );
    		g.drawString( ImageUtils.truncateTextWithSuffix( ShoZu.strings.getString( "zucast.program.downloading" ), " (" + ImageUtils.formatSize( downloadProgress ) + ")", g.getFont(), target.width ), target.x, vmid - g.getFont().getHeight() / 2, Graphics.LEFT | Graphics.TOP );
    	} else if( isWaiting() ) {
    		g.setColor( 0xFFFEDA5E );
    		g.drawString( ImageUtils.truncateText( ShoZu.strings.getString( "zucast.program.waiting"), g.getFont(), target.width, true ), target.x, vmid - g.getFont().getHeight() / 2, Graphics.LEFT | Graphics.TOP );
    	} else {
    		if( statusIcon != null ) {
    			g.drawImage( statusIcon, target.x, vmid, Graphics.LEFT | Graphics.VCENTER );
    			target.x += statusIcon.getWidth();
    			target.width -= statusIcon.getWidth();
    		}
    		g.setColor( 0xFFFEDA5E );
        	// The baseSize check guards the division. 600000 bytes with a baseSize of 2000 passes
        	// 300 to formatDuration.
        	if( baseSize != 0 && DownloadInfoForm.getSelectedIndex( SessionManager.getInstance() ) != 1 ) {
        		g.drawString( ImageUtils.formatDuration( getMediaSize() / baseSize ), target.x + 1, vmid - g.getFont().getHeight() / 2, Graphics.LEFT | Graphics.TOP );
        	} else {
        		g.drawString( ImageUtils.formatSize( getMediaSize() ), target.x + 1, vmid - g.getFont().getHeight() / 2, Graphics.LEFT | Graphics.TOP );
        	}
    		seeders = article.getLibraryCount();
    	}
    	if( seeders > 0 ) {
    		// The count is right-aligned just left of the comment icon at the right edge.
    		g.drawImage( ShoZu.commentIcon, target.x + target.width, vmid, Graphics.RIGHT | Graphics.VCENTER );
    		g.setColor( 0xFFFFFF );
			g.drawString( Integer.toString(seeders), target.x + target.width - ShoZu.commentIcon.getWidth(), vmid - g.getFont().getHeight() / 2, Graphics.RIGHT | Graphics.TOP );
    	}
    }

    /* (non-Javadoc)
     * @see ListElement#onSelect()
     */
    protected void onLayoutChanged() {
    	// A locked, non-link article has its flags reset when the layout changes.
    	if( ! isLinkItem() && article != null && article.isLocked() ) {
			article.resetFlags();
    	}
    }

    public String getDescription() {
    	// Cached until setItem clears it, so later changes to the article are not shown.
    	if( description == null ) {
			String val = article.getSummary();
    		if( val == null ) val = "";
    		// The newline separates the summary from the library lines only when there is a
    		// summary.
    		if( val.length() > 0 ) val += "\n";
    		// At most three library lines are added, each as "title:  subtitle". A summary plus
    		// five libraries gives the summary line and three entries.
    		int max = Math.min( article.getLibraryCount(), 3 );
    		for( int i = 0; i < max; ++i ) {
    			SettingsList entry = article.getLibraries()[i];
    			val += entry.getTitle() + ":  " + entry.getSubtitle() + "\n";
    		}
    		description = val;
    	}
    	return description;
    }

}
