import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;


/**
 * Finds local media files and turns uploads, links and deletions into session data events.
 */
public class SyncManager {
    private SessionManager session = SessionManager.getInstance();
    /**
     * A null value means not loaded. refreshCache fills it once, and clearCache resets it.
     */
    public static SortedVector cache = null;

    /**
     * Written by finishItem and read by confirmRotation.
     */
    private static long lastTimestamp = 0;

    /**
     * Scans the filesystem for image and video files.
     *
     * @return an int[] of size 2, with [0] as the number of images found and [1] as the number of videos found.
     */
    public static int[] countItems() {
        int [] ret = new int[] { 0, 0 };
        String imgdir = ConnectionFactory.getPhotoDir();
        String imgextdir = ConnectionFactory.getExternalDir();
        String viddir = ConnectionFactory.getVideoDir();
        String videxdir = ConnectionFactory.getExternalVideoDir();

        // count the photos
        ret = countEntries(imgdir, true);

        // count the external photos/videos as well
        int[] moreInfo = countEntries(imgextdir, true);
        ret[0] += moreInfo[0];
        ret[1] += moreInfo[1];

        // have to track video stuff separately if defaults to different dir
        if((viddir != null) && (!viddir.equals(imgdir))) {
            moreInfo = countEntries(viddir, true);
            ret[0] += moreInfo[0];
            ret[1] += moreInfo[1];
        }
        if((videxdir != null) && (!videxdir.equals(imgextdir))) {
            moreInfo = countEntries(videxdir, true);
            ret[0] += moreInfo[0];
            ret[1] += moreInfo[1];
        }
        return ret;
    }

    /**
     * Enumerates all images and videos from a filesystem search, if the cache is empty.
     *
     * @param mediaType the media type to collect (see {@see collectItems}).
     * @param forced not used; the cache is only loaded if it hasn't already been loaded.
     */
    public static void refreshCache(final int mediaType, final boolean forced) {
        try {
            // The scan runs only when the cache is empty. Call clearCache first to force a rescan.
            if(cache == null) {
                cache = new SortedVector();

                // get root directories
                String imgdir = ConnectionFactory.getPhotoDir();
                String imgextdir = ConnectionFactory.getExternalDir();
                collectItems(cache, imgdir, true, mediaType);
                collectItems(cache, imgextdir, true, mediaType);
                String viddir = ConnectionFactory.getVideoDir();
                String videxdir = ConnectionFactory.getExternalVideoDir();

                // have to track video stuff separately if defaults to different dir
                if((viddir != null) && (!viddir.equals(imgdir))) {
                    collectItems(cache, viddir, true, mediaType);
                }
                if((videxdir != null) && (!videxdir.equals(imgextdir))) {
                    collectItems(cache, ConnectionFactory.getExternalVideoDir(), true, mediaType);
                }
                // sort the collected items
                cache.sort(1);
            }
        }
        catch(Throwable e) {
        }
    }

    /**
     * Clears the media file cache, so the next all of countItems, countChanged, and hasUpdates will return fresh results.
     */
    public static void clearCache() {
        cache = null;
    }

    /**
     * Counts all entries in a file directory, doesn't recursively go into the "/thumb" directory.
     *
     * @param path the starting directory to search for entries. This does not need a trailing slash.
     * @param recurse if true, then subdirectories will be traversed and counted.
     * @return an int[] of size 2, with [0] as the number of images found and [1] as the number of videos found. If nothing is found, both are zero.
     */
    public static int[] countEntries(final String path, final boolean recurse) {
        FileAccessor fa = null;
        Enumeration e;
        int[] info = new int[] { 0, 0 };
        String root;

        try {
            fa = (FileAccessor) ConnectionFactory.openConnection(path, Connector.READ);
            if(!fa.exists()) {
                return info;
            }
            e = fa.list();
            root = fa.getUrl();
            // The accessor is closed before recursing, so only one directory connection is open at
            // any time.
            fa.close();
            fa = null;
        }
        catch(Exception ex) {
            return info;
        }
        // A directory that cannot be opened or listed counts as zero images and zero videos.
        if(e == null) {
            return info;
        }

        info[0] = info[1] = 0;
        String buf = null;
        int mediaType;

        while(e.hasMoreElements()) {
            buf = (String)e.nextElement();
            mediaType = MediaListItem.mediaTypeOf(buf);

            if(mediaType == 0) {
                ++info[0];
            }
            else if(mediaType == 1) {
                ++info[1];
            }
            else if((recurse) && (buf.endsWith("/")) && (!buf.endsWith("thumb/"))) {
                // root comes from the accessor URL, so child paths are built from the resolved URL
                // and not from the path argument.
                int[] newInfo = countEntries(root +  buf, true);
                info[0] += newInfo[0];
                info[1] += newInfo[1];
            }
        } // loop entries
        e = null;
        return info;
    }

    /**
     * Local helper for {@see hasUpdates} and {@see hasUpdatesForced}. Always clears and reloads the cache.
     *
     * @param sm the SessionManager in use for preference tracking.
     * @param forcedMode the media type used when reloading the cache.
     * @return true if there are updates, false otherwise.
     */
    static boolean checkUpdates(final SessionManager sm, final int forcedMode) {
        // refreshCache does nothing while the cache exists, so clearing it first forces a fresh
        // scan with the requested media type.
        clearCache();
        refreshCache(forcedMode, true);

        // just in case it isn't set
        try { FileSelector.lastSyncTime = sm.getScratchLong(2); }
        catch(Exception ex) { FileSelector.lastSyncTime = 0; }
        SortedVector cache = SyncManager.cache;
        // An empty scan never reports updates and leaves the stored sync time as it is.
        if((cache == null) || (cache.itemCount() == 0)) {
            return false;
        }
        long time = cache.getFirst().getTimestamp();

        // On the first run the newest timestamp becomes the sync time, so the comparison below is
        // equal and no updates are reported until a newer file appears.
        if(FileSelector.lastSyncTime == 0) {
            // sync time not set yet, establish it
            try { FileSelector.lastSyncTime = time; sm.setScratchLong(2, FileSelector.lastSyncTime); } catch(Exception ex) { }
        }
        if(FileSelector.lastSyncTime < time) {
            // we have updates...
            try { sm.setScratchLong(2, cache.getFirst().getTimestamp()); } catch(Exception ex) { }

            MediaListItem[] items = cache.getItems();
            int nUpdates = 0;
            // Counts the items newer than the old sync time. With a sync time of 1000 and
            // timestamps 3000, 2000, 1000, the loop counts 2 and stops at 1000. In this branch the
            // first item is always newer, so the count is at least 1.
            for(int i = 0; i < items.length; ++i) {
                if(items[i].getTimestamp() > FileSelector.lastSyncTime) {
                    ++nUpdates;
                }
                else { // items are sorted by time, so can exit at this point
                    break;
                }
            }

            if(nUpdates > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if there are any items (reloading the cache with media type 0) newer than the last sync.
     *
     * @param sm the SessionManager in use for preference tracking.
     * @return true if there are items that have been updated, false otherwise.
     */
    public static boolean hasUpdates(final SessionManager sm) {
        return checkUpdates(sm, 0);
    }

    /**
     * Like {@see hasUpdates} but reloads the cache with media type 1.
     *
     * @param sm the SessionManager in use for preference tracking.
     * @return true if there are items that have been updated, false otherwise.
     */
    public static boolean hasUpdatesForced(final SessionManager sm) {
        return checkUpdates(sm, 1);
    }

    /**
     * Loads the image info from the database.
     *
     * @param item the media item to load info for.
     * @return the ProfileItem if successful, or null if there is no associated data or it failed to load.
     */
    public static ProfileItem getItemInfo(final MediaListItem item) {
        // User data holds the profile record id as a Long. Null means the item has no profile
        // record.
        Long nRID = (Long)(item.getUserData());
        if(nRID == null) {
            return null;
        }
        CogObject obj = SessionManager.getInstance().getObject(113L, nRID.longValue());
        if(obj == null) {
            return null;
        }
        return new ProfileItem(obj);
    }

    public static long toLocalTime(final long timet) {
        Calendar cal = Calendar.getInstance();

        // if the time zone uses daylight time, take its offset on that day (an hour more in summer)
        if(cal.getTimeZone().useDaylightTime()) {
            cal.setTime(new Date(timet));
            // The last argument is milliseconds into the local day, from the raw offset. With a
            // raw offset of 3600000 and timet 82800000 (23:00 UTC), (82800000 + 3600000) %
            // 86400000 is 0, which is local midnight. The 1 passed first is the era argument that
            // getOffset expects.
            return (timet + cal.getTimeZone().getOffset(1, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH),
                    cal.get(Calendar.DAY_OF_WEEK), (int) ((timet + cal.getTimeZone().getRawOffset()) % 86400000L)));
        }
        else {
            return (timet + cal.getTimeZone().getRawOffset());
        }
    }

    /**
     * Logs an item as being saved to a cloud provider.
     *
     * @param providerId the provider object ID for the destination. This should be the provider and not the current login.
     * @param name the display name.
     * @param profile the image data: the resultant data will be written to the ProfileItem data in here (e.g. setting the address property). This must not be null.
     * @return always true.
     */
    public boolean logSend(final long providerId, final String name, final ProfileItem profile) {
        long cid = session.getNextObjectId();
        // Appends ",name-date,pid=<provider>,cid=<link>". modifyItem relies on cid= coming
        // directly after pid=, and confirmRotation reads every cid= entry. The cid written here is
        // the id of the link record sent below.
        profile.setUploads(profile.getUploads() + "," + name + "-" + Calendar.getInstance().getTime() + ",pid=" + Long.toString(providerId) + ",cid=" + Long.toString(cid));
        session.updateObject(profile.toRecord(), true);

        // send the link record
        ItemRecord chg = new ItemRecord(cid, 5025L);
        chg.setNames(new String[] {Long.toString(profile.getRecordId())});
        chg.setId(providerId);
        chg.setLabel(profile.getTitle());
        chg.setTitle(profile.getDescription());
        chg.setExtras(TextUtils.split(profile.getTags(), ','));
        DataEvent event = new DataEvent(3, chg.toRecord());
        session.enqueue(event);
        return true;
    }

    /**
     * Performs the actual sending to the cloud provider.
     *
     * @param item the media item to send.
     * @param destId the provider object ID for the destination.
     * @param destName the display name of the provider destination. This can be null.
     * @param title the media item's name.
     * @param url the parent folder of the media item.
     * @param returnId if true, then this method only returns the object ID to be sent to the server, and it is up to the caller to complete it.
     * @param closeState if false, then the result is passed on to {@see notifyResult}.
     * @param pThumbLoader if not null, then the thumbnail loader to use for notifications; otherwise, the thumbnail won't be updated.
     * @return the new item's object ID, or -1 if the size check failed.
     */
    public static long sendItem(final MediaListItem item, final long destId, final String destName, final String title, final String url, final boolean returnId, final boolean closeState, final ThumbnailLoader pThumbLoader) {
        SessionManager session = SessionManager.getInstance();
        long size = FileCacheUtil.getSize(url + title);
        if(MenuBuilder.checkSizeLimit(size, title)) {
            // The state is set before any record is enqueued. When the size check fails, the item
            // is left as it was.
            item.setState(1);
            long sid = session.getNextObjectId();
            ProfileItem pi = new ProfileItem(sid, 5025L);
            pi.setFields(title, size, 0, url); // url == the directory source
            pi.setTitle(title);

            // use cached image time, as it is faster
            long ts = ImageUtils.getCachedImageTime(url + title);
            Calendar cal = Calendar.getInstance();
            // A zero cached time means none is known, so the current time is used instead. Both
            // cases go through toLocalTime.
            pi.setDate(ts == 0 ? toLocalTime(cal.getTime().getTime()) : toLocalTime(ts));

            long linkId = session.getNextObjectId();
            pi.setUploads(destName + "-" + Calendar.getInstance().getTime() + ",pid=" + Long.toString(destId) + ",cid=" + Long.toString(linkId));
            DataEvent event = new DataEvent(3, pi.toRecord());
            session.enqueue(event);

            // In returnId mode only the profile record is enqueued. The link id is still consumed
            // and written into the uploads string, but no link record is sent, so the caller must
            // create its own link.
            if(returnId) {
                return sid;
            }

            // send the link record
            ItemRecord chg = new ItemRecord(linkId, 5025L);
            chg.setNames(new String[] {Long.toString(sid)});
            chg.setId(destId);
            chg.setLabel(title);
            event = new DataEvent(3, chg.toRecord());
            session.enqueue(event);

            // With closeState true, no thumbnail notification is made.
            if(!closeState) {
                notifyResult(pi.toRecord(), chg.toRecord(), pThumbLoader);
            }
            return sid;
        }
        else {
            return -1;
        }
    }

    /**
     * Collects all image and video files in a directory, recursively searching as needed.
     *
     * @param results the destination vector to place all found items in.
     * @param path the starting directory to search. This does not need a trailing slash. If null or zero-length, then this method exits immediately.
     * @param recurse if true, then subdirectories will be traversed and counted.
     * @param mediaType if 0, then it collects images, if 1, it collects videos, if -1 it collects all. Other values mean nothing is collected.
     */
    static void collectItems(final Vector results, final String path, final boolean recurse, final int mediaType) {
        if((path == null) || (path.length() == 0)) {
            return;
        }
        FileAccessor fa = null;
        Enumeration e;
        String root;

        try {
            // root url
            fa = (FileAccessor)ConnectionFactory.openConnection(path, Connector.READ);
            if((fa == null) || (!fa.exists())) {
                return;
            }
            e = fa.list();
            root = fa.getUrl();
            fa.close();
            fa = null;
        }
        catch(Exception ex) {
            return;
        }
        // A directory that cannot be opened or listed adds nothing.
        if(e == null) {
            return;
        }

        final int uLen = root.length();

        int i = 0;
        String buf = null;
        MediaListItem ci = null;
        StringBuffer url = new StringBuffer(root.length() + 32);
        url.append(root);

        while(e.hasMoreElements()) {
            buf = (String)e.nextElement();
            // The buffer is reused for every entry: it is cut back to the root and then the entry
            // name is appended.
            url.setLength(uLen);
            url.append(buf);
            ci  = new MediaListItem(buf);
            ci.setUrl(root);
            final int mt = ci.getMediaType();
            boolean isValid = false;

            switch(mediaType) {
                case -1:
                    if((mt == 0) || (mt == 1)) {
                        isValid = true;
                    }
                    break;

                case 0:
                    if(mt == 0) {
                        isValid = true;
                    }
                    break;

                case 1:
                    if(mt == 1) {
                        isValid = true;
                    }
                    break;
            }

            if(isValid) {
                // The timestamp is read from the full path, not just the entry name.
                ci.setTimestamp(ImageUtils.getCachedImageTime(url.toString()));
                results.addElement(ci);
            }
            else if((recurse) && (buf.endsWith("/")) && (!buf.endsWith("thumb/"))) {
                collectItems(results, url.toString(), true, mediaType);
            }
            ci = null;
        } // loop entries

        fa = null;
        root = null;
        url = null;
        buf = null;
        e = null;
        ci = null;
    }

    /**
     * Updates the item's profile record and notifies the thumbnail loader.
     *
     * @param item the media item that was used in the process.
     * @param nProf the value passed to the profile's rating cycle.
     * @param ppid the message code for the thumbnail loader.
     * @param pThumbLoader the thumb loader in use.
     */
    static void finishItem(final MediaListItem item, final int nProf, final int ppid, final ThumbnailLoader pThumbLoader) {
        // cycle the rating for the profile
        SessionManager session = SessionManager.getInstance();
        ProfileItem pi = getItemInfo(item);
        // lastTimestamp is shared static state. confirmRotation reads it, so finishItem must run
        // first for the same item.
        lastTimestamp = pi.cycleRotation(nProf);
        session.updateObject(pi.toRecord(), true);
        pi.toRecord().setState(0x12);

        // update the thumbnail
        pThumbLoader.enqueue(new MediaEntry(ppid, item.getUrl(), item.getTitle(), item.getTimestamp()));
        pThumbLoader.enqueue(new MediaEntry(-99, null, null));
    }

    /**
     * Sends delete events for the item's profile record and its link records.
     *
     * @param item the media item that was used in the process.
     * @param ppid not used.
     */
    static void confirmRotation(final MediaListItem item, final int ppid) {
        SessionManager session = SessionManager.getInstance();
        ProfileItem pi = getItemInfo(item);

        // Uses the value saved by the most recent finishItem call, whichever item that was.
        pi.setRotation(lastTimestamp);
        DataEvent event = new DataEvent(5, pi.toRecord());
        session.enqueue(event);

        // delete any links as well
        try {
            String prof = pi.getUploads();
            String[] parts = TextUtils.split(prof, ',');
            ItemRecord lr = null;
            long cid = 0;
            CogObject cache;
            for(int i = 0; i < parts.length; ++i) {
                if(parts[i].startsWith("cid=")) {
                    // found a link item, load it
                    cid = Long.parseLong(parts[i].substring(4));
                    cache = session.getObject(115L, cid);
                    if(cache != null) {
                        lr = new ItemRecord(cache);
                        lr.setTitle(lr.getTitle());
                        event = new DataEvent(5, lr.toRecord());
                        session.enqueue(event);
                    }
                }
            }
        }
        catch(Throwable t) {
        }
    }

    /**
     * Creates a basic data record to link a media item to a cloud provider.
     *
     * @param config the configuration item for the destination.
     * @param item the media item to link.
     */
    public void createItem(final ConfigItem config, final MediaListItem item) {
        String filename = item.getTitle();
        String directory = item.getUrl();

        // get the file size
        long orgSize = FileCacheUtil.getSize(directory + filename);

        final long rid = session.getNextObjectId();
        if(!MenuBuilder.checkSizeLimit(orgSize, filename)) {
            return; // too big
        }
        ProfileItem pi = new ProfileItem(rid, 5025L);
        ItemRecord chg = new ItemRecord(session.getNextObjectId(), 5025L);
        CogProviderData accountData = (CogProviderData)config.getTag();

        // link the ProfileItem to the ItemRecord
        chg.setNames(new String[] {Long.toString(rid)});
        chg.setId(accountData.getRecordId());

        pi.setFields(filename, orgSize, 0, directory);
        // An empty config name falls back to the file name for both records.
        if((config.getName() == null) || (config.getName().length() == 0)) {
            pi.setTitle(filename);
            chg.setLabel(filename);
        }
        else {
            pi.setTitle(config.getName());
            chg.setLabel(config.getName());
        }

        // link onto profile record's email
        if((config.getKey() != null) && (config.getKey().length() != 0)) {
            pi.setDescription(config.getKey());
            chg.setTitle(config.getKey());
        }

        // link onto phone number
        if((config.getValue() != null) && (config.getValue().length() != 0)) {
            pi.setTags(config.getValue());
            chg.setExtras(config.getValues());
        }

        // use cached image time - faster
        long ts = ImageUtils.getCachedImageTime(directory + filename);
        Calendar cal = Calendar.getInstance();
        pi.setDate(ts == 0 ? toLocalTime(cal.getTime().getTime()) : toLocalTime(ts));

        // The cid= entry holds this link record's id, so modifyItem and confirmRotation can find
        // it later.
        pi.setUploads(pi.getUploads() + "," + accountData.getName() + "-" + new Date(ts) + ",pid=" + Long.toString(accountData.getRecordId()) + ",cid=" + Long.toString(chg.getRecordId()));

        // send the new profile item record
        DataEvent event = new DataEvent(3, pi.toRecord());
        session.enqueue(event);

        // send the link record
        event = new DataEvent(3, chg.toRecord());
        session.enqueue(event);
    }

    /**
     * Notifies the thumbnail loader about the file of the item a link record refers to.
     *
     * @param pi the profile record to trace back to, or null if ItemRecord.getNames()[0] holds the object ID of the profile record.
     * @param ir the ItemRecord to refer.
     * @param pThumbLoader if not null, then the thumbnail loader to use for notifications; otherwise, the thumbnail won't be updated.
     * @throws NumberFormatException if ir.getNames()[0] is non-null and holds a non-numeric value.
     */
    static void notifyResult(final CogObject pi, final CogObject ir, final ThumbnailLoader pThumbLoader) throws NumberFormatException {
        SessionManager session = SessionManager.getInstance();
        // Only records of class 115L are handled. Any other record leaves the thumbnail untouched.
        if(ir.getClassId() == 115L) {
            // only load from the db if a parameter wasn't supplied
            CogObject pInfo = null;
            ItemRecord lrec = new ItemRecord(ir);
            if(pi == null) {
                // Without a supplied profile, the first name of the link record must hold the
                // numeric profile id. A non-numeric value throws NumberFormatException to the
                // caller.
                pInfo = session.getObject(113L, Long.parseLong(lrec.getNames()[0]));
            }
            else {
                pInfo = pi;
            }
            if(pInfo != null) {
                FilePointer fp = (FilePointer)pInfo.getProperty(1L);
                if(pThumbLoader != null) {
                    // update the thumbnail
                    pThumbLoader.enqueue(new MediaEntry(-9, null, null));
                    pThumbLoader.enqueue(new MediaEntry(-1, fp.getPath(), fp.getName(), fp.getSize()));
                    pThumbLoader.enqueue(new MediaEntry(-99, null, null));
                }
            }
            pInfo = null;
        }
    }

    /**
     * Just a convenience method so SyncManager instances can use the pre-loaded session manager.
     *
     * @param item the media item to send.
     * @param provider the destination data, or null to use the primary account.
     * @param pThumbLoader the thumbnail loader in use.
     */
    public void sendItemTo(MediaListItem item, CogProviderData provider, final ThumbnailLoader pThumbLoader) {
        CogProviderData accountData = null;
        // no provider specified, so use original settings
        if(provider == null) {
            accountData = CogProviderData.loadPrimary(session);
        }
        else {
            accountData = provider;
        }
        // An empty account name is replaced by the localized "sendtoweb" text.
        String name = (accountData.getName().length() == 0) ? ShoZu.strings.getString("sendtoweb") : accountData.getName();
        String title = item.getTitle();
        String url = item.getUrl();
        // Missing titles or urls fall back to GridList.defaultLabel. closeState is true, so no
        // thumbnail notification is made.
        sendItem(item, accountData.getRecordId(), name, (title == null) ? GridList.defaultLabel : title, (url == null) ? GridList.defaultLabel : url, false, true, pThumbLoader);
    }

    /**
     * Deletes a media file and its thumbnail in the 'cogthumb' folder. If the item is associated with a cloud ProfileItem, a delete event is sent for it as well.
     *
     * @param item the media item to locate in the filesystem.
     */
    public static void deleteThumbnails(final MediaListItem item) {
        SessionManager session = SessionManager.getInstance();
        ShoZu appl = ShoZu.getInstance();
        FileAccessor fa = null;
        try {
            fa = (FileAccessor) ConnectionFactory.openConnection(getParentPath(item) + getName(item));
            if(!fa.exists()) {
                appl.showAlertText(ShoZu.strings.format("notexist", new String[] {fa.getName()}, new int[0]));
                return;
            }
            // The file is deleted before the remote event and the thumbnail. A missing file
            // returns early above with an alert and leaves both untouched.
            fa.delete();
            fa.close();

            Long lr = (Long) getRemoteId(item);
            if(lr != null) {
                ProfileItem obj = new ProfileItem(lr.longValue(), 5025L);
                // The delete event for the remote profile record is sent only when the item
                // carries a record id.
                session.enqueue(new DataEvent(4, obj.toRecord()));
            }

            // delete the cached thumbnail
            String fileName = getName(item);
            // The name is cut at the first dot, so "IMG_0001.jpg" gives "cogthumb/IMG_0001.cpg"
            // and "a.b.jpg" gives "a.cpg". A name with no dot throws here, and the catch skips the
            // thumbnail delete.
            String fnNoExt = fileName.substring(0, fileName.indexOf("."));
            fa = (FileAccessor)ConnectionFactory.openConnection(getParentPath(item) + "cogthumb/" + fnNoExt + ".cpg");
            if(fa.exists()) {
                fa.delete();
            }
        }
        catch(Exception e) {
        }
        finally {
            // This closes the thumbnail accessor, or the first one if an exception came before it
            // was closed.
            if(fa != null) {
                try { fa.close(); } catch(IOException e2) { }
                fa = null;
            }
        }
    }

    /**
     * Gets the parent path string for the media item.
     *
     * @param item the item to get the parent path for.
     * @return the directory name.
     */
    static String getParentPath(final MediaListItem item) {
        // A null item gives a null path, while getName gives the default label.
        return (item == null) ? null : item.getUrl();
    }

    /**
     * The filename of the media item referenced.
     *
     * @param item the item to reference.
     * @return a string name of the media item only.
     */
    static String getName(final MediaListItem item) {
        return (item == null) ? GridList.defaultLabel : item.getTitle();
    }

    /**
     * Gets the user data in the case that it references a remote object ID.
     *
     * @param item the object reference being checked.
     * @return the user data as an Object.
     */
    static Object getRemoteId(final MediaListItem item) {
        return (item == null) ? null : item.getUserData();
    }

    /**
     * Loads the user's account info from the database.
     *
     * @param accountId the account ID to load.
     * @return the CogProviderData for the item.
     */
    public static CogProviderData loadAccount(final long accountId) {
        // Returns null when no object of class 1537L has this id.
        CogObject cache = SessionManager.getInstance().getObject(1537L, accountId);
        if(cache != null) {
            return new CogProviderData(cache);
        }
        return null;
    }

    /**
     * Quick check if the account data is verified.
     *
     * @param accountData the account data to check.
     * @return true if it uses the passed credentials, it is verified for uploading; false otherwise.
     */
    public static boolean isVerified(final CogProviderData accountData) {
        SessionManager session = SessionManager.getInstance();
        boolean bVerified = false;
        ListEntry chk = null;
        if(accountData != null) {
            chk = ListEntry.findById(accountData, session);
            // Only a matching entry with id 100L counts as verified. A null account is never
            // verified.
            if((chk != null) && (chk.getId() == 100L)) {
                bVerified = true;
            }
            chk = null;
        }
        return bVerified;
    }

    /**
     * Updates the media item using the config data.
     *
     * @param config the data to use.
     * @param mli the media item in use.
     */
    public void modifyItem(final ConfigItem config, final MediaListItem mli) {
        ProfileItem pi = getItemInfo(mli);
        ItemRecord ir = null;
        if(pi == null) {
            return;
        }
        CogProviderData accountData = (CogProviderData)config.getTag();

        // link onto profile records
        if((config.getName() != null) && (config.getName().length() != 0) && (!pi.getTitle().equalsIgnoreCase(config.getName()))) {
            pi.setTitle(config.getName());
            mli.setDisplayText(config.getName());
        }

        // link onto profile record's email
        if((config.getKey() != null) && (config.getKey().length() != 0) && (!pi.getDescription().equalsIgnoreCase(config.getKey()))) {
            pi.setDescription(config.getKey());
        }

        // link onto phone number
        if((config.getValue() != null) && (config.getValue().length() != 0) && (!pi.getTags().equalsIgnoreCase(config.getValue()))) {
            pi.setTags(config.getValue());
        }

        // commit the updates
        session.updateObject(pi.toRecord(), true);

        // find the link record
        try {
            String nPid = Long.toString(accountData.getRecordId());
            String address = pi.getUploads();
            String[] addr = TextUtils.split(address, ',');
            int i = -1, f = -1;

            // get the last occurrence of the account ID
            for(i = 0; i < addr.length; ++i) {
                // Entries are appended over time, so the last matching pid= is the most recent
                // link for this account.
                if(addr[i].startsWith("pid=") && addr[i].substring(4).equals(nPid) && (i > f)) {
                    f = i;
                }
            }
            if(f != -1) {
                // The uploads string is built as "...,pid=X,cid=Y", so the entry after the
                // matching pid= holds the link id, and substring(4) strips "cid=". If pid= is the
                // last entry, or the value does not parse, the catch below leaves ir null and
                // logSend creates a new link.
                long linkId = Long.parseLong(addr[f + 1].substring(4));
                // check if the link exists: try to retrieve it
                CogObject cache = session.getObject(115L, linkId);
                if(cache != null) {
                    ir = new ItemRecord(cache);
                }
            }
        }
        catch(Throwable e) {
        }

        if(ir != null) {
            // modify the record
            ir.setLabel(config.getName());
            ir.setTitle(config.getKey());
            ir.setExtras(config.getValues());

            // send the data object with the account data
            DataEvent event = new DataEvent(5, ir.toRecord());
            session.enqueue(event);
        }
        else {
            // Without a link for this account, a new link is logged. This updates the profile
            // record a second time.
            logSend(accountData.getRecordId(), accountData.getName(), pi);
        }
    }

    /**
     * Performs the pre-checks and loops over all items to correctly save them.
     *
     * @param accountData the data representing the destination for the item, or null to use the primary/secondary accounts.
     * @param items an array of image items (non-null) to save to the cloud. If length 0, then the 'single' parameter is used to identify and save a single item.
     * @param single a single image to save. Used only if 'items' is empty.
     * @return the number of items saved.
     */
    public int sendItems(final CogProviderData accountData, final MediaListItem[] items, final MediaListItem single, final ThumbnailLoader pThumbLoader) {
        SessionManager session = SessionManager.getInstance();
        ShoZu appl = ShoZu.getInstance();
        boolean bSuspend = false;
        String name = null;
        int nMediaType;
        CogProviderData loginDataPicture = null;
        CogProviderData loginDataVideo = null;
        CogProviderData loginData = accountData;
        MediaListItem element = null;
        boolean bAnyItem = false;
        boolean userDef = (accountData == null);
        String title, url;
        int nSent = 0;

        // suspend the session while sending
        if(!session.isSuspended()) {
            bSuspend = true;
            session.suspend();
        }

        try {
            // defaults
            if(loginData == null) {
                loginDataPicture = CogProviderData.loadPrimary(session);
                loginDataVideo = CogProviderData.loadSecondary(session);
                loginData = loginDataPicture;
            }

            // if multiple items selected, then loop over them; otherwise, just do that one element
            if(items.length > 0) {
                for(int j = 0; j < items.length; ++j) {
                    element = items[j];
                    // save stuff
                    if((element == null) || (element.getUserData() != null)) { // already linked: log the send
                        name = (loginData.getName().length() == 0) ? ShoZu.strings.getString("sendtoweb") : loginData.getName();
                        if(logSend(loginData.getRecordId(), name, getItemInfo(element))) {
                            ++nSent;
                        }
                    }
                    else {
                        nMediaType = element.getMediaType();
                        // if using defaults, pick the appropriate type
                        if(userDef) {
                            loginData = (nMediaType == 1) ? loginDataVideo : loginDataPicture;
                        }
                        // check the rules
                        if((userDef && loginData.isPrimaryImage() && (nMediaType == 1))
                        || (userDef && loginData.isPrimaryVideo() && (nMediaType == 0))
                        || (!userDef && loginData.isVideos() && (nMediaType == 1))
                        || (!userDef && loginData.isImages() && (nMediaType == 0))) {
                            name = (loginData.getName().length() == 0) ? ShoZu.strings.getString("sendtoweb") : loginData.getName();
                            title = element.getTitle();
                            url = element.getUrl();
                            sendItem(element, loginData.getRecordId(), name, title, url, false, true, pThumbLoader);
                            ++nSent;
                        }
                    }
                    // The highlight is toggled for every element, whether it was sent or not.
                    element.toggleHighlight();
                } // loop on selected items

                if(nSent == 0) {
                    appl.showAlertText(ShoZu.strings.getString("nothingsaved"));
                }
                else if((items.length - nSent) > 0) {
                    appl.showAlertText(ShoZu.strings.format("itemsnotsaved", new String[] {}, new int[] {items.length - nSent}));
                }
            }
            else {
                // In single mode nSent ends as 0 or 1.
                nMediaType = single.getMediaType();
                if(userDef) {
                    loginData = (nMediaType == 1) ? loginDataVideo : loginDataPicture;
                }
                if(single.getUserData() == null) {
                    if((loginData.isPrimaryImage() && (nMediaType == 1))
                    || (loginData.isPrimaryVideo() && (nMediaType == 0))
                    || (!userDef && loginData.isVideos() && (nMediaType == 1))
                    || (!userDef && loginData.isImages() && (nMediaType == 0))) {
                        sendItem(single, loginData.getRecordId(), loginData.getName(), getName(single), getParentPath(single), false, false, pThumbLoader);
                        bAnyItem = true;
                    }
                }
                else {
                    if(logSend(loginData.getRecordId(), loginData.getName(), getItemInfo(single))) {
                        bAnyItem = true;
                    }
                    else {
                        appl.showAlertText(ShoZu.strings.getString("nothingsaved"));
                    }
                }
                if(bAnyItem) {
                    ++nSent;
                }
            }
        }
        finally {
            // reset the suspend state
            if(bSuspend) {
                session.resume();
            }
        }
        return nSent;
    }

    /**
     * The checksum of the collection of media items, to determine if it has changed.
     *
     * @param items an array of items, can be null to just process the item parameter.
     * @param single a single media item (if the items parameter is null or of length 0), can be null as well.
     * @return the sum of the file sizes of all items, cast to int.
     */
    public static int totalSize(final MediaListItem[] items, final MediaListItem single) {
        int chk = 0;
        if((items != null) && (items.length > 0)) {
            for(int i = 0; i < items.length; ++i) {
                MediaListItem mli = items[i];
                // Each size is narrowed to int before adding, and the sum wraps past
                // Integer.MAX_VALUE. The result is only compared for change, not used as a size.
                chk += (int)FileCacheUtil.getSize(mli.getUrl() + mli.getTitle());
            }
        }
        else if(single != null) {
            chk += (int)FileCacheUtil.getSize(single.getUrl() + single.getTitle());
        }
        return chk;
    }

    /**
     * Sends the item to the web, then creates a link to the targetId for login data.
     *
     * @param targetId the provider record to save the login data to.
     * @param ci the login data for the target. Must not be null.
     * @param mli the media item to share. Must not be null.
     */
    static void shareItem(final long targetId, final ConnectionInfo ci, final MediaListItem mli, final ThumbnailLoader pThumbLoader) {
        SessionManager session = SessionManager.getInstance();
        Long itemId = null;
        ProfileItem pi = getItemInfo(mli);
        if(pi == null) {
            // With returnId true, sendItem enqueues only the profile record, and the link is built
            // below instead. -1 means the size check rejected the file.
            itemId = new Long(sendItem(mli, targetId, ShoZu.strings.getString("dstemail"), mli.getTitle(), mli.getUrl(), true, false, pThumbLoader));
            if(itemId.longValue() == -1) {
                return; // size check failed
            }
        }
        else {
            itemId = new Long(pi.getRecordId());
            // This entry has no pid= or cid= part, so modifyItem and confirmRotation never match
            // it.
            pi.setUploads(pi.getUploads() + "," + ShoZu.strings.getString("dstemail") + "-" + Calendar.getInstance().getTime());
            session.updateObject(pi.toRecord(), true);
        }
        ItemRecord chg = new ItemRecord(session.getNextObjectId(), 5025L);
        chg.setId(targetId); // identify as one of the provider items
        chg.setTitle(ci.getUser());
        // The first name holds the profile id, the same layout that notifyResult parses.
        chg.setNames(new String[] {itemId.toString()});
        chg.setCodes(TextUtils.split(TextUtils.joinWithCommas(ci.toUrlString()), ','));
        chg.setAlts(new String[] {""});
        session.enqueue(new DataEvent(3, chg.toRecord()));
    }

    /**
     * Deletes the cloud links, and local data, for the media list items in the arguments.
     *
     * @param items an array of items, can be null to just process the item parameter.
     * @param single a single media item (if the items parameter is null or of length 0), can be null as well.
     */
    static void deleteItems(final MediaListItem[] items, final MediaListItem single) {
        SessionManager session = SessionManager.getInstance();
        if((items != null) && (items.length > 0)) {
            for(int i = 0; i < items.length; ++i) {
                MediaListItem mli = items[i];
                Object o = mli.getUserData();
                if(o != null) {
                    // The pending session event for the record is dropped before the local file
                    // and thumbnail are deleted.
                    session.removeFirstEvent(((Long)o).longValue());
                }
                deleteThumbnails(mli);
            }
        }
        else if(single != null) {
            Object o = single.getUserData();
            if(o != null) {
                session.removeFirstEvent(((Long)o).longValue());
            }
            deleteThumbnails(single);
        }
    }

    /**
     * How many files have changed in the collection of selected images.
     *
     * @param items an array of items, can be null to just process the item parameter.
     * @param single a single media item, can be null as well.
     * @return the number of objects in the session which currently exist. If an object has been synced, or deleted, then it is not counted.
     */
    public static int countChanged(final MediaListItem[] items, final MediaListItem single) {
        SessionManager session = SessionManager.getInstance();
        Object o = null;
        int total = 0;
        // Unlike the other methods, single is counted even when items is non-empty. An item counts
        // only while its record still has a pending event of type 3.
        for(int i = 0; (items != null) && (i < items.length); ++i) {
            MediaListItem mli = items[i];
            o = mli.getUserData();
            if((o != null) && session.containsEvent(3, ((Long)o).longValue())) {
                ++total;
            }
        }
        if((single != null) && ((o = single.getUserData()) != null) && session.containsEvent(3, ((Long)o).longValue())) {
            ++total;
        }
        return total;
    }

    /**
     * Marks the items in the array as being synced, and removes all modified objects.
     *
     * @param items an array of items, can be null to just process the item parameter.
     * @param single a single media item (if the items parameter is null or of length 0), can be null as well.
     */
    public static void markSynced(final CogProviderData accountData, final MediaListItem[] items, final MediaListItem single) {
        SessionManager session = SessionManager.getInstance();
        boolean bSuspend = false;
        try {
            // lock the session, to prevent events from being sent mid-way through
            if(!session.isSuspended()) {
                bSuspend = true;
                session.suspend();
            }
            MediaListItem mli = null;
            long rid = 0;
            Object o = null;
            if((items != null) && (items.length > 0)) {
                for(int i = 0; i < items.length; ++i) {
                    mli = items[i];
                    mli.setState(0);
                    o = mli.getUserData();
                    if(o != null) {
                        rid = ((Long)o).longValue();
                        session.removeFirstEvent(rid);
                        // Removes the pending event first, then the links between this account and
                        // the record.
                        session.deleteLinkedObjects(accountData.getRecordId(), rid);
                    }
                    mli.toggleHighlight();
                }
            }
            else if(single != null) {
                single.setState(0);
                o = single.getUserData();
                // In this branch the user data must be set. A null value ends in the catch below
                // before any event is removed.
                rid = ((Long)o).longValue();
                session.removeFirstEvent(rid);
                session.deleteLinkedObjects(accountData.getRecordId(), rid);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        finally {
            if(bSuspend) {
                session.resume();
            }
        }
    }

    public static String describeTypes(final int mediaFilter) {
        // -1 selects both, 0 photos only, 1 videos only. Any other value gives an empty string.
        boolean photos = ((mediaFilter == -1) || (mediaFilter == 0)) ? true : false;
        boolean videos = ((mediaFilter == -1) || (mediaFilter == 1)) ? true : false;
        StringBuffer sb = new StringBuffer("");
        if(photos) {
            sb.append(ShoZu.strings.format("photos", new String[] {}, new int[] {0}));
            if(videos) {
                sb.append(", ");
            }
        }
        if(videos) {
            sb.append(ShoZu.strings.format("videos", new String[] {}, new int[] {0}));
        }
        return sb.toString();
    }
}
