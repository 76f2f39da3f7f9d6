/**
 * List item that subscribes to its channel on a background thread. The channel, user site and site
 * ids are read once from the node.
 */
public class ChannelSubscribeItem extends ListItem implements Runnable
{
   private ResultCallback listener;
   private long channelId, userSite, site;

   public ChannelSubscribeItem(ResultListener2 owner, ItemSource parent, String title, XmlElement node)
   {
      super(owner, parent,  title);
      channelId = ListItem.readLong(node, "channel");
      userSite = ListItem.readLong(node, "usersite");
      site = ListItem.readLong(node, "site");
   }

   public void setListener(ResultCallback listener) {
	   this.listener = listener;
   }

   public void setUserSite(long userSite){
    	this.userSite = userSite;
    }

   public boolean hasSubscribed()
   {
      SessionManager sm = SessionManager.getInstance();
      boolean result = false;
      try
      {
    	  // Any failure is logged and reported as not subscribed.
    	  result = sm.hasMatchingObject(1380L, 
         MatchCriterion.forLong(0, channelId));
      }
      catch (Exception e)
      {
         SessionManager.getLogger().logError(this, "hasSubscribed()", e);
      }
      return result;
   }
   
   public void onDispatch(long clid, long siteId, long channelId)
   {
      setArgs(clid, siteId, channelId, 0);
      // The subscription runs on its own thread, so this returns at once. The channelId parameter
      // goes only into the args; run() uses the field read from the node.
      new Thread(this).start();
   }

   public void run()
   {
	  SessionManager sm = SessionManager.getInstance();
	  
	  CogObject[] pds = sm.findObjects(1383L, 
      MatchCriterion.forLong(0, channelId));
      if(pds != null && pds.length > 0)
      {
         // Only the first matching item is marked as a favourite.
         MediaItem mi = new MediaItem(pds[0]);
         mi.markFavorite();
         DataEvent de = new DataEvent(5,  mi.toRecord());
         SessionManager.getInstance().enqueue(de);
      }      
      final Channel channel = new Channel(sm.getNextObjectId(), 5025L);
      channel.setChannelId(channelId);      
      channel.setTitle(ShoZu.strings.getString("zucast.program.downloading"));	      
      channel.setProviderId(userSite);      
      sm.enqueue(new DataEvent(3, channel.toRecord()));
      // The parent hears of the new channel before the bookmark check runs.
      parent.onResult(flags, owner.getTotalSize(), 3L, args);
      
      boolean foundSite = false;
      // A site of -1 needs no bookmark, so the listener is told at once with 7007.
      if (site == -1)
      {
         foundSite = true;
      }
      else
      {
         /**
          * Browse the sites that I have already
          * and see if the site is one that I am known 
          * to have bookmarked.
          */
         CogObject[] bookmarks = sm.getObjects(1537L);
         for (int i =0; i < bookmarks.length && !foundSite; i++)
         {
            CogProviderData bookmark = new CogProviderData(bookmarks[i]);
            // The site sits in bits 16 to 31 of the bookmark id. For example, id 0x00030005 gives
            // site 3.
            foundSite = site == (bookmark.getId() >> 16 & 0xFFFF);
         }
      }

      if (foundSite)
      {
         if (listener != null) {
            listener.onTaskDone(null, 7007);
         }
      }
      else
      {
         // If the site has no record, nothing is shown and the listener is never called.
         CogObject cob = sm.findObject(1538L, 
         MatchCriterion.forLong(0, site));
         if (cob != null)
         {
            DestinationEditForm confirmationScreen = new DestinationEditForm(new ListEntry(cob), 
            		null, null, listener, 202, null);
            MainCanvas.getInstance().setScreen(confirmationScreen);
         }
      }    
   }
}
