/*
 * Tracks which channel items are linked to which media records, listening to SessionManager events
 * on behalf of one CogProviderData. Each media record from scan or from a type 6 event is handled
 * once. It is matched by track id against all channel-item objects, and each match adds its id to
 * that channel item's list in linkedByKey. A type 8 event removes an object id from every list.
 * After handling an event for class 1383, the tracker queues value event 401 when a list was
 * created or emptied, and 402 otherwise. create replaces the static instance, and dispose
 * unregisters it.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class NotificationTracker implements EventListener2
{
    private SessionManager app;
    /**
     * Keys are channel-item record ids as Long. Each value is a Vector of media record ids with no
     * duplicates.
     */
    Hashtable linkedByKey;
    /**
     * Media record ids already processed. Only addElement touches this list, so it only grows.
     */
    Vector seenIds;
    private static NotificationTracker instance;
    private CogProviderData gate;
    
    private NotificationTracker(final CogProviderData gate) {
        super();
        this.linkedByKey = new Hashtable();
        this.seenIds = new Vector();
        this.app = SessionManager.getInstance();
        this.gate = gate;
        this.app.addListener(this);
    }
    
    public static NotificationTracker create(final CogProviderData cogProviderData) {
        // Each call builds a new tracker that registers itself as a listener. The previous
        // instance is not disposed here.
        return NotificationTracker.instance = new NotificationTracker(cogProviderData);
    }
    
    public void dispose() {
        this.app.removeListener(this);
        NotificationTracker.instance = null;
        System.gc();
    }
    
    public synchronized boolean onRecord(final MediaItem mediaItem) {
        // Returns false at once for a record already seen. Otherwise it returns true only when
        // some channel item got its first link.
        return !this.markSeen(mediaItem.getRecordId()) && this.processRecords(this.app.getObjects(1384L), mediaItem);
    }
    
    private boolean processRecords(final CogObject[] array, final MediaItem mediaItem) {
        boolean addLink = false;
        final long[] trackIds = mediaItem.getTrackIds();
        // For each track id, only the first channel item with that channel id is linked. Track ids
        // {4, 9} against channel items with ids 9 and 4 link one item each.
        for (int i = 0; i < trackIds.length; ++i) {
            int n = 0;
            while (n < array.length) {
                final ChannelItem channelItem = new ChannelItem(array[n]);
                if (channelItem.getChannelId() == trackIds[i]) {
                    // The |= keeps going through every track even after one returns true.
                    addLink |= this.addLink(channelItem.getRecordId(), mediaItem.getRecordId());
                    break;
                }
                ++n;
            }
        }
        return addLink;
    }
    
    private boolean markSeen(final long recordId) {
        // Vector.contains uses equals, so Long wrappers compare by value.
        final Long id = new Long(recordId);
        final boolean contains = this.seenIds.contains(id);
        if (!contains) {
            this.seenIds.addElement(id);
        }
        return contains;
    }
    
    private boolean addLink(final long channelItemId, final long mediaItemId) {
        // Returns true only when the key had no list yet. Adding to an existing list, or finding
        // the value already there, returns false.
        boolean firstLink = false;
        final Long key = new Long(channelItemId);
        final Long value = new Long(mediaItemId);
        Vector<Long> links = (Vector<Long>)this.linkedByKey.get(key);
        if (links == null) {
            links = new Vector<Long>();
            links.addElement(value);
            this.linkedByKey.put(key, links);
            firstLink = true;
        }
        else if (!links.contains(value)) {
            links.addElement(value);
        }
        return firstLink;
    }
    
    public synchronized void scan(final CogObject[] array) {
        // The channel items are fetched once for the whole batch. scan reports no result and
        // queues no value event.
        final CogObject[] channelItems = this.app.getObjects(1384L);
        for (int i = 0; i < array.length; ++i) {
            final MediaItem mediaItem = new MediaItem(array[i]);
            if (!this.markSeen(mediaItem.getRecordId())) {
                this.processRecords(channelItems, mediaItem);
            }
        }
    }
    
    public synchronized boolean removeLink(final CogObject cogObject) {
        boolean lastLink = false;
        // Removal goes by the object's object id across every key. A key whose list becomes empty
        // is dropped, and that makes the result true.
        final Long id = new Long(cogObject.getObjectId());
        final Enumeration<Long> keys = this.linkedByKey.keys();
        while (keys.hasMoreElements()) {
            final Long key = keys.nextElement();
            final Vector<Long> links = (Vector<Long>)this.linkedByKey.get(key);
            if (links.removeElement(id) && links.size() == 0) {
                this.linkedByKey.remove(key);
                lastLink = true;
            }
        }
        return lastLink;
    }
    
    public synchronized Hashtable snapshot() {
        // Each list is copied into a new Vector, so later changes to the tracker's lists do not
        // show up in the copy. The Long elements are shared.
        final Hashtable<Object, Vector<Object>> hashtable = new Hashtable<Object, Vector<Object>>();
        final Enumeration<Long> keys = this.linkedByKey.keys();
        while (keys.hasMoreElements()) {
            final Long key = keys.nextElement();
            final Vector<Long> value = (Vector<Long>)this.linkedByKey.get(key);
            final Vector<Object> value2 = new Vector<Object>();
            for (int i = 0; i < value.size(); ++i) {
                value2.addElement(value.elementAt(i));
            }
            hashtable.put(key, value2);
        }
        return hashtable;
    }
    
    @Override
    public void onValueEvent(final int type, final Object param) {
    }
    
    @Override
    public void onEvent(final int type, final Object param, final Object data) {
        if (type == 6) {
            if (data != null) {
                final CogObject cogObject = (CogObject)data;
                if (cogObject.getClassId() == 1383L) {
                    // The gate check and the linking run under the tracker's lock, so concurrent
                    // scan or removeLink calls cannot interleave with them.
                    synchronized (this) {
                        final MediaItem mediaItem = new MediaItem(cogObject);
                        // A media item the gate does not own is ignored and queues no value event.
                        if (this.gate.owns(mediaItem)) {
                            if (this.onRecord(mediaItem)) {
                                this.app.queueValueEvent(new ValueEvent(this, 401));
                            }
                            else {
                                this.app.queueValueEvent(new ValueEvent(this, 402));
                            }
                        }
                    }
                }
            }
        }
        else if (type == 8 && data != null) {
            final CogObject cogObject2 = (CogObject)data;
            if (cogObject2.getClassId() == 1383L) {
                synchronized (this) {
                    if (this.removeLink(cogObject2)) {
                        this.app.queueValueEvent(new ValueEvent(this, 401));
                    }
                    else {
                        this.app.queueValueEvent(new ValueEvent(this, 402));
                    }
                }
            }
        }
    }
}
