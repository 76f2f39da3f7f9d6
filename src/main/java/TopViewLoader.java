import java.util.Vector;

/**
 * The grid's last item and the one before it are special rows. Every earlier item is expected to
 * be a DestinationEntry.
 */
public class
  TopViewLoader
  extends
    ThumbnailLoader

{  
  
 /**
  * -1 means no item is chosen; refresh then only clears its four fields.
  */
 private int index = -1;
 private boolean sending = false;
 private boolean ready = false;
 private boolean hasPendingSend = false;
 private boolean hasLiveItem = false;
 private boolean canSend = false;
 private boolean hasUpdates = false;
 private boolean hasNewItems = false;
 private int newItemCount = 0;
private int state = -8;
  
 CogProviderData site = null;
 ListEntry siteInfo = null;
 
 public 
    TopViewLoader(GridList list, int index)
 {
   super.init(list, 
              SessionManager.getInstance(),
              index);
 }
 
 public void
   refresh(BaseRecord item)
 {
   // Only these four are cleared here. The other flags keep the previous item's values until
   // resetState runs.
   site = null;
   sending = false;
   hasNewItems = false;
   newItemCount = 0;
   if(this.index == -1)
   {
   return;
   }
   // Last item: its count comes from DestinationScreen.countVisible.
   if(this.index == host.getItemCount() - 1)
   {
   // Evaluate if there are any new items we haven't seen
   newItemCount = DestinationScreen.countVisible(manager);
   hasNewItems = (newItemCount > 0);
   return;
   }
   // Second-to-last item: counts sites whose IDs are missing from the scratch string.
   if(this.index == host.getItemCount() - 2)
   {
     String owners = "";
     try
     {
       // A failure here is ignored and leaves owners empty, which gives a count of 0.
       owners = manager.getScratchString(25);
     }
     catch (Exception ex2)
     {
     }
     Vector allSites = CogProviderData.getAllActions();    
     int siteCount = allSites.size();
     // Count the sites that have not been visited yet
     if(null != owners && owners.length() > 0)
     {    
       for(int i = 0; i < siteCount; i++)
       {
        CogProviderData siteItem = (CogProviderData)allSites.elementAt(i);
        long id = siteItem.getRecordId();          
        // Is this site located in the visited sites?
        if(("," + owners + ",").indexOf("," + id + ",") == -1)
        {
        // if not count it as new
        ++newItemCount;        
        } 
       }
     } else
     {
     newItemCount = 0;
     }
    hasNewItems = (newItemCount > 0);
    return;  
   }
   MediaListItem mitem = host.getMediaListItem(index);
   if(!(mitem instanceof DestinationEntry))
   {
    return;
   }
   DestinationEntry dentry = (DestinationEntry) mitem;
    site = dentry.loadAccount();
    siteInfo = dentry.loadLink();
   state = (int)site.getStatus();
   sending = manager.countQueued(dentry.getAccountId()) > 0;
   canSend = site.isReady() && (siteInfo.isImages() || siteInfo.isVideos());  
   hasPendingSend = manager.hasEntryWithId(site.getRecordId());   
   // ready holds only for status 0 or 3.
   ready = ((state == 0) || (state == 3));
   newItemCount = site.countItems();
   hasLiveItem = hasMatchingItem(site.getRecordId());
     hasUpdates = (site.getChannels() != null) && (site.getChannels().length > 0);
   dentry.reloadAccount();
 }
 
 private boolean 
   hasMatchingItem(long owner)
 {
  // Returns true as soon as any class-1381 object among the type-11 objects has the channel ID of
  // one of the site's channels. The cost is channels times articles.
  Vector allArticles = manager.getObjectsOfType(11);    
  
  CogObject objects[] = new CogProviderData(manager.getObject(1537L, owner)).getChannels();
   
  // Look for an article whose status matches one of the site's channels
  Article article = null;
  CogObject item = null;
  int articleCount = allArticles.size();
  Channel channel = null;
  int objectCount = objects.length;
  for(int i = 0; i < objectCount; i++)
  {   
     channel = new Channel(objects[i]);     
     for(int j = 0; j < articleCount; j++)
     {
      item = (CogObject)allArticles.elementAt(j);
         if(null != item &&
           item.getClassId() == 1381L)
       {
         article = new Article(item);
         if(channel.getChannelId() == article.getChannelId())
           {
                 return true;
           }    
         }
     }
    
  }    
  return false;  
 }
 
 
 public void onRefresh(int top, int bottom)
 {

 }

 public void onResult(int oldIndex, Object data)
 {
  // Are we being told to refresh all items
  if(oldIndex == -8)
  {    
   // Refreshes every destination row, then the second-to-last row, then the last. index is left on
   // the second-to-last row.
   int count = host.getItemCount();   
   MediaListItem mitem = null;

   // Loop over the site items
   for(int i = 0; i < count - 2; i++)
   {
    // This refreshes the site and siteInfo properties
     index = i;
    refresh(null);
    if(null != siteInfo)
    {
     // A non-negative index matches neither branch, so this call returns at once.
     onResult(i, siteInfo.getImage());
    }
    updateItemLabel(index);
    
    ((DestinationScreen)host).refreshItem(site, i);
    // Resets flags that refresh leaves set, so the next row starts from defaults.
    resetState();
   }
   // Second to last item
   index = host.getItemCount() - 2;
   mitem = host.getMediaListItem(index);
   refresh(null);
   if(hasNewItems)
   {
    // State 4 is only set here, never cleared.
    mitem.setState(4);
    mitem.setSubtitle(ShoZu.strings.format("newitms.sublabel", new String[]{}, new int[]{newItemCount}));
   }
    
   updateAddSitesItem(host);
   return;
  } else
  if(oldIndex == -6)
  {
   // A certain index has changed
   Integer pos = (Integer)((MediaEntry)data).getData();
   // For -6 the data holds a position. A null position refreshes every destination row and the
   // last row.
   if(null != pos)
   {
    this.index = pos.intValue();  
    refreshItem();
   } else
   // All entries
   {   
     // All updated items minus the last two
    int last = host.getItemCount();
    for(int i = 0; i < last - 2; i++)
    {
    this.index = i;
    refreshItem();
    }
    // Update all sites item
    updateAddSitesItem(host);
   }
   return;
  }
 } 
 
    private
    void
    updateAddSitesItem(GridList host)
    {
        try
        {
            MediaListItem item = host.getMediaListItem(host.getItemCount() - 1);
            if(null != item)
            {
                // newItemCount is borrowed here and reset to 0 at the end, so it does not carry
                // into the next label.
                newItemCount = DestinationScreen.countVisible(manager);                    
                hasNewItems = (newItemCount > 0);
                int others = manager.getObjectCount(1537L);
                if(others > 0)
                { 
                 if(hasNewItems)
                 {
                  item.setSubtitle(ShoZu.strings.format("topview.allsites.newitems.sublabel", 
                                                    new String[]{}, new int[]{newItemCount}));
                 } else
                 {
                  item.setSubtitle("");
                 }
                    
                } 
                else
                 if(DestinationScreen.visitedFlags[host.getItemCount() - 1] == false)
                 {
                  item.setSubtitle(ShoZu.strings.getString("topview.allsites.connect.sublabel"));
                 } else
                 {
                  item.setSubtitle("");
                 }

                newItemCount = 0;
            }
        } catch (Exception ex)
        {
            // The exception is logged and the subtitle is left as it was.
            SessionManager.getLogger().logError(this, "updateAddSitesItem()", ex);
        }
    }
    
 private void 
   refreshItem()
 {
  refresh(null);
  updateItemLabel(index);
  if(null !=site)
  {
   ((DestinationScreen)host).refreshItem(site, index);
  }
  resetState();
 }
 
 
 private void
   resetState()
 {
  sending = false;
  hasPendingSend = false;
  ready = false;
  newItemCount = 0;
  hasLiveItem = false;
  hasUpdates = false;
 }


 public boolean 
     accept(int x, int y, GridList list, Object data)
 {
  return true;
 }
  
 /**
  * Rules apply in order: sending, ready with nothing new, ready with unvisited new items, new
  * items with channels but no live article. The first three return before the status-text
  * fallback.
  */
 private void updateItemLabel(int actual)
 {
  MediaListItem item = host.getMediaListItem(actual);
  if(!(item instanceof DestinationEntry))
  {
   return;
  }
  DestinationEntry entry = (DestinationEntry)item;
  
  if(sending)
  {
    entry.setSubtitle(ShoZu.strings.getString("topview.sending.sublabel"));

    if(hasPendingSend)
    {
     // State 2 is set only when a send is pending; otherwise the state is left unchanged.
     entry.setState(2);
    }
    return;
  }
  if(ready &&
     newItemCount == 0 &&
     canSend)
  {
    entry.setSubtitle(ShoZu.strings.getString("topview.ready.sublabel"));
    entry.setState(0);
    return;
  } 
  else 
  if(ready &&
     newItemCount > 0 &&
     DestinationScreen.visitedFlags[actual] == false )
  {
   entry.setSubtitle(ShoZu.strings.format("newitms.sublabel", new String[]{}, new int[]{newItemCount}));
   entry.setState(4);
   return;
  } else
  if(newItemCount > 0 &&
            !hasLiveItem &&
                hasUpdates && DestinationScreen.visitedFlags[actual] == false)
   {
    entry.setSubtitle(ShoZu.strings.getString("topview.noupdates.sublabel"));
   }
   else
  {
    entry.setSubtitle("");

    entry.setState(-1);
  }
  if(entry.hasStatusText())
  {
   String sub = entry.getSubtitle();
   if(sub == null || sub.length() == 0)
   {
    entry.setSubtitle(entry.getStatusText());
   }
  }
 }

 public void 
   loadItems()
 {
 }

 public void
   reloadItems()
 {
 }
 
}
