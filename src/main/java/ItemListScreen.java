/*
 * Arranges a scrolling screen whose items flow left to right in rows. The constructor sizes the
 * fixed regions through layoutContent, which sizes the viewport last and then the scroll step. The
 * add methods turn text or item lists into items for addItem. onLayoutChanged then positions each
 * item inside listBounds and derives contentBounds from the rows, while drawBody and drawFooter
 * paint the background under the list and the outline around it.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ItemListScreen extends ListScreen {

	    public ItemListScreen(String title) {
	    	super(title);
	    	
	        layoutContent(viewWidth = getDisplayWidth(), viewHeight = getDisplayHeight()); // as GridList: known before any GridList
	        
	        leftInset = 6;
	        rightInset = 6;
	    }

   /**
    * The scroll step is the viewport height less two 15-pixel margins, so a 200-pixel viewport
    * scrolls 170 pixels at a time; it reads viewport.height, which is why layoutContent calls it
    * only after setting that height.
    */
   protected void updateScrollLimit(){
       scrollStepX = viewport.height - (2 * 15);
   }
    
    protected void layoutContent(int w, int h)
    {
        final int padding = UiTheme.scrollBarWidth;
        
        titleArea = new Rect(screenBounds.width, 0, w - screenBounds.width - padding, UiTheme.main_Txt_Height);

        final int title_top = titleArea.height;
        contentClip = new Rect(0, title_top, w, h - title_top);

        scrollArea = new Rect(UiTheme.labelPadding, 
        					  UiTheme.main_buttonHeight, 
        					  w - 2*UiTheme.labelPadding,
        					  h - UiTheme.main_footerHeight - UiTheme.main_buttonHeight);
        
        listBounds = new Rect(scrollArea.x, contentClip.y, w - scrollArea.x - padding, h - UiTheme.main_Txt_Height - UiTheme.main_footerHeight);
        
        // The soft keys take whatever lies below the list: with h 320, title height 58 and footer
        // 22, the list spans y 58 to 297, so softkeyspace is 320 - 299 = 21.
        final int softkeyspace = h - (listBounds.y + listBounds.height + 1);
        softKeyArea = new Rect(contentClip.x, h - softkeyspace, contentClip.width, softkeyspace);
        scrollBarArea = new Rect(listBounds.x + listBounds.width, listBounds.y, padding, listBounds.height);
        
        viewport.width = listBounds.width;
        viewport.height = listBounds.height;
        
        updateScrollLimit();
    }
    
    public void addItems(ItemList itemList) {
    	
        itemList.setOwner(this);
        final UiItem[] items = itemList.toArray();
        for(int i = 0 ; i < items.length; ++i) {
            addItem(items[i]);
        }
    }
    
    public void addTextItem(String text, int flags, Font font, int padding) {
        if(null == text) {
            return;
        }
        final UiItem item = new WrappedLabel(text, font, 0, padding);
        item.setFlags(flags);
        addItem(item);
    }
    
    public void addHeader(String text) {
        // Flag value 1 gives alignment bits 1, which onLayoutChanged places at the current x
        // without closing the row.
        addLabel(text, 1);
    }
    
    public void addLabel(String text, int flags) {
        if(null == text) {
            return;
        }
        addItem(new WrappedLabel(text, flags));
    }
    
    /** Lays the items out in rows, wrapping when an item does not fit. */
    protected void onLayoutChanged()
    {
    	 boolean end_row = false;
         
         int max_width = 0;
         
         		final Rect b = new Rect(leftInset, topInset, listBounds.width - leftInset - rightInset,
                                        listBounds.height - topInset - bottomInset);
         
	        int j = 0;
	        // ViewState holds the current row: first is its top y, start its left x, last the x
	        // where the next item goes, total its height so far, and items its members.
	        ViewState state = new ViewState(this, null);
	        state.first = b.y;
	        state.start = b.x;
	        state.last = state.start;
	        
	    	while(j < items.size())
	        {
	            final UiItem item = (UiItem)items.elementAt(j);
	            final Rect itemBounds = item.bounds;
	    		
	            item.onReset();
	            
	            // end_row was set while placing the previous item, so a row is closed only once
	            // another item needs placing; the shift below is row height minus item height, so
	            // a 12-high item in a 20-high row drops 8.
	            if(end_row)
	            {
	                // bottom-aligned items of the finished row sink to its bottom
	            	int k1 = 0;
	            	while(k1 < state.items.size())
	                {
	                    final UiItem uiitem = (UiItem)state.items.elementAt(k1);
	                    if ((uiitem.getFlags() & 0x20) == 0x20)
	                        uiitem.bounds.y += state.total - uiitem.bounds.height;
	                    ++k1;
	                }
	                	final int last_x = state.last;
	                	
	                    final int first_y = state.first + state.total;
	                	
	                state = new ViewState(this, null);
	                state.start = b.x;
	                state.first = first_y;
	                 
	                max_width = Math.max(last_x, max_width);
	                
	                state.last = b.x;
	                state.total = 0;
	            }
	            state.items.addElement(item);
	            
	            // An item fits if its padding is no more than the room left in the row, or
	            // whenever horizontalNeeded is set; otherwise j is not advanced and the same item
	            // is retried as the first item of a new row on the next pass.
	            if(item.getPadding() <= b.width - state.last || horizontalNeeded)
	            {
	                itemBounds.y = state.first;
	                
	                if (!horizontalNeeded)
	                    itemBounds.width = Math.min(b.x + b.width - state.last, item.getWidth());
	                else
	                    itemBounds.width = item.getWidth();
	                item.rowIndex = itemBounds.width;
	                
	                final int alignment = item.getFlags() & 3;
	                
	                // Alignment 2 puts the item against the right edge and 3 centers it, e.g. b.x
	                // 6, b.width 228 and width 100 give x 6 + 64 = 70; any other value keeps it at
	                // the current x.
	                if (alignment == 2)
	                    itemBounds.x = b.x + b.width - itemBounds.width;
	                else
	                if (alignment == 3)
	                    itemBounds.x = b.x + (b.width - itemBounds.width) / 2;
	                else
	                    itemBounds.x = state.last;
	                itemBounds.height = item.getHeight();
	                item.colIndex = itemBounds.height;
	                
	                state.total = Math.max(state.total, itemBounds.height);
	                
	                // Any right-aligned or centered item, or any item with flag 0x200, ends its
	                // row.
	                end_row = (item.getFlags() & 0x200) > 0 ||
	                           (alignment & 2) == 2 ||
	                           (alignment & 3) == 3;
	                
	                state.last += itemBounds.width;
	                j++;
	            } else
	            {
	                end_row = true;
	            }
	        }
    	
    	// The last row never reaches the end_row branch, so its bottom-aligned items are adjusted
    	// here.
    	int i1 = 0;
        while(i1 < state.items.size())
        {
            final UiItem itema = (UiItem)state.items.elementAt(i1);
            if ((itema.getFlags() & 0x20) == 0x20)
            	itema.bounds.y += state.total - itema.bounds.height;
            ++i1;
        }
    	
        final int layout_width = max_width = Math.max(state.last, max_width);
        // state.first starts at topInset, so subtracting it leaves the rows' summed height: rows
        // of 20 and 30 with topInset 2 give 22 - 2 + 30 = 50, and no items give 0.
        final int layout_height = state.first - topInset + state.total;
        contentBounds = new Rect(0, 0, layout_width + leftInset + rightInset, layout_height + topInset + bottomInset);
    }

    
    public void addSpacer()
    {
        final UiItem item = new ColoredItem(0xFFFFFFFF, DeviceInfo.getSmallPlainFont().getHeight());
        item.setOwner(this);
        addItem(item, true);
    }
    
    protected void drawBody(Graphics g)
    {
    	// Each layer paints over the one before: black clear, highlight over the scroll area, the
    	// bottom image, then the dark list background.
    	UiTheme.clearImageArea(g, viewWidth, viewHeight);
        
        final int sel = getHighlightColor();
        
        UiTheme.fillRect(g, scrollArea, sel);
        
        UiTheme.drawBottomImage(g, screenBounds, getBackground(), interactive);
    
        if(listBounds != null) {
        	listBounds.fill(g, 0x3E3E3E);
        }
    }

    protected void drawFooter(Graphics g)
    {
    	g.setColor(0xFFA9A8A8);
    	// drawRect covers width + 1 by height + 1 pixels, so the right and bottom edges of the
    	// outline lie one pixel outside listBounds.
    	g.drawRect(listBounds.x, listBounds.y, listBounds.width, listBounds.height);
    }
}
