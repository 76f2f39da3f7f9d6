import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Keeps subscription rows in step with channel and article data. Rows are updated in place, not
 * reloaded.
 */
public class ChannelThumbnailLoader extends ThumbnailLoader
{
   private boolean anyUnread = false;
   private int newCount = 0;
   private int itemCount = 0;
   
   public ChannelThumbnailLoader(GridList host, int type)
   {
      super.init(host, SessionManager.getInstance(), type);
   }

   public void onResult(int eventType, Object data)
   {}

   /**
    * The event 4 path returns false, so other handlers still receive it. Every path repaints the
    * target.
    */
   public boolean accept(int evtype, int statusCode, GridList target, Object result)
   {
      boolean handled = true;
      if (6 == evtype)
      {
         int subscribedCount = 0;
         if (statusCode == -6)
         {
            int size = target.getItemCount();
            for (int i = 0; i < size; i++)
            {
               // Reset for each row. State 4 marks a row with at least one favourite provider, and
               // -1 clears it.
               subscribedCount = 0;
               MediaListItem uli = (MediaListItem) target.getItem(i);
               Long id = (Long) uli.getUserData();
               if (id != null)
               {
                  NotificationTracker tracker = (NotificationTracker)((MediaEntry)result).getData();
                  if (tracker != null)
                  {
                     Vector provIds = (Vector) tracker.snapshot().get(id);
                     for (int j = 0; j < provIds.size(); j++)
                     {
                        MediaItem item = new MediaItem(SessionManager.getInstance().getObject(1383L,((Long)provIds.elementAt(j)).longValue()));
                        if (item.isFavorite())
                        {
                           subscribedCount = 1;
                           break;
                        }
                     }
                     
                  }
               }
               uli.setState(subscribedCount != 0 ? 4 : -1);
            } /* for (int i = 0; i < size; i++) */
         } /* if (statusCode == -6) */
      } /* if (6 == evtype) */
      else if ((4 == evtype) && ((statusCode == -6) || (statusCode == -8))) 
      {      
            int size = target.getItemCount();
            
         	CogObject[] channels = manager.getObjects(1381L);
            try
            {
            // The last row is left out here because it is the provider row, handled below.
            for (int i = 0; i < size-1; i++)
            {
                // These are fields so that updateItem can read the totals for the current row.
                newCount = 0;
            	itemCount = 0;
            	anyUnread = false;
            	MediaListItem uli = target.getMediaListItem(i);
               
            
                Long id = (Long) uli.getUserData();
                if (id != null)
                {                  
                  Channel channel = new Channel(manager.getObject(1380L,id.longValue()));
                              
                  if (channel != null)
                  {                  	                        
                     Image icon = uli.getThumbnail();
                     Image chicon = channel.getImage();
                  
                     if ((chicon != null) && !chicon.equals(icon))
                    	 uli.setThumbnail(chicon);	
                        
                     for (int j = 0;j<channels.length;j++)
          		  {
                        Article article = new Article (channels[j]);      		  
                        
                        // itemCount counts every article of this channel. newCount counts only
                        // those with unread items.
                        if (article.getChannelId() == channel.getChannelId()) {
                           if (article.hasUnreadItems())
                           {
                        	   anyUnread = true;                        	   
                           	   newCount++;
                           }
                           itemCount++;
          		  } 
          		 }
                     updateItem(i, channel);
                  }
               }
               
            } /* for(int i = 0; i < size - 1; i++) */
            }
            catch (Exception e)
            {
               // An exception stops the remaining channel rows, but the provider row below is
               // still updated.
               e.printStackTrace();
            }
            
            try
            {
               // The last row holds the id of a 1537 object, or null, which leaves it unchanged.
               Long id = (Long) target.getItemData(size - 1);
               if(id != null)
               {
                  CogProviderData provider = new CogProviderData(manager.getObject(1537L, id.longValue()));
                  int count = provider.countFavorites();
                  MediaListItem itm = (MediaListItem) target.getItem(size-1);
                  if(count > 0)
                  {
                     itm.setSubtitle(ShoZu.strings.format("provider.addmore.newfeeds", new String[]{provider.getName()}, new int[]{count}));
                     itm.setState(4);
                  }
                  else
                  {
                     itm.setSubtitle(ShoZu.strings.format("provider.addmore.sub", new String[]{provider.getName()}, new int[0]));
                  }
               } 
            }
            catch (Exception e)
            {
               e.printStackTrace();
            }
             
            // On -8 the first data row gets the summary, skipping a leading ImageThumbnailItem.
            // This requires the target to be a SubscriptionListScreen.
            if(statusCode == -8 && target.getItemCount() > 0)
            {
            	
               MediaListItem channelDeleted = (MediaListItem) target.getItem(0);
               if ( (channelDeleted instanceof ImageThumbnailItem) ) {
                   channelDeleted = (MediaListItem) target.getItem(1);
               }                
               if(channelDeleted.getUserData() == null && ShoZu.getInstance().hasFilePermission())
               {
                     SubscriptionListScreen s = (SubscriptionListScreen) target;
                  	 s.loadMediaCounts();
                    
                    String saf = s.getSummary();    
                    
                    channelDeleted.setSubtitle(saf);
               }
            }
            handled = false;
      }
      
      target.repaint(); 
      return handled;    
   }
   
   private void updateItem(final int uindex, BaseRecord cob)
   {
      // Acts only when index equals 4. The checks run in order: not selected3, then unread, then
      // empty, then cleared. An unread but disabled channel keeps its old subtitle and state.
      if(4 == index)
      {
         MediaListItem uli = (MediaListItem)host.getItem(uindex);
         boolean freshSub = !((SelectableItem)uli).isSelected3();
         if(freshSub)
         {
            uli.setSubtitle(DeviceInfo.localize("suspended"));
            uli.setState(7);
         }
         else if ( anyUnread ) {
        	 if (((Channel) cob).isEnabled()) {
	        	 uli.setSubtitle(ShoZu.strings.format("provider.feed.newitems", new String[0], new int[]{newCount}));	             
	             uli.setState(4);	             
	        }
         }
         else if ( itemCount == 0) {        	 
        	 uli.setSubtitle(ShoZu.strings.getString("nothingyet"));
        	 uli.setState(-1);
         }
         else {        	 
        	 uli.setSubtitle("");
        	 uli.setState(-1);
         }
         	
      }

   }

   public void reloadItems()
   {
      loadItems();
   }

	@Override
	public void loadItems() {
	}

	public void onRefresh(int newWidth, int newHeight)
	{
		// The shared suspended icon is rescaled in place to fit the new size.
		ShoZu.suspendedChannelIcon = ImageUtils.shrinkToFit( ShoZu.suspendedChannelIcon, newWidth, newHeight );
	}
}
