/*
 * A typed wrapper around a record of type 1537. Its numbered slots are read and written through
 * BaseRecord's getLong, setLong, getString and array accessors. One constructor builds a new
 * record with default slot values and calls initialize; another wraps a record that already exists
 * in storage. Static helpers query the SessionManager for type-1537 records: a primary by media
 * flag 1, a secondary by flag 2, and by owner, where the owner is held in the id bits above the
 * low 16. Instance methods find related records (type 1380 channels and type 1384 items whose slot
 * 12 equals this id, and media items by group), and publish enqueues event 4 for the provider and
 * each of these.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;

public class CogProviderData extends BaseRecord {

/**
 * The same type 1537 is used by every static finder below.
 */
public long getRecordType() {
    return 1537L;
} // getRecordType()

/**
 * Creates a provider record with its default slots.
 */
public CogProviderData(long objectId, long ownerId) {

    // The index given to each value is the slot index that the getters and setters pass to
    // getLong, getString and the like.
    putElement(new NaturalValue(0,  0)); // ID

    putElement(new StringProperty(1, "")); // name

    putElement(new NaturalValue(2,  0));

    putElement(new NaturalValue(3, 0)); // videos

    putElement(new NaturalValue(4, 0)); // description
    putElement(new NaturalValue(5, 0));
    putElement(new NaturalValue(6, 0)); // images

    putElement(new StringProperty(7, ""));

    putElement(new NaturalValue(8, 0));  // media type flags

    putElement(new NaturalValue(9, 0));
    // Slot 10 is a type-2 array, so it holds StringProperty elements, and getTags reads it back
    // through getStringArray.
    putElement(new ArrayProperty(10, 2, new Vector())); // tags
    putElement(new NaturalValue(11, 0)); // status
    putElement(new NaturalValue(12, 0));
    putElement(new NaturalValue(13, 0));
    putElement(new NaturalValue(14, 0)); // account from phone

    // Slot 15 defaults to 1, so a new record reports isReady() true until setReadyFlags writes
    // another value.
    putElement(new NaturalValue(15, 1)); // ready flags
    putElement(new StringProperty(16, "")); // description text
    // Slot 17 is created but not added to the record
    new NaturalValue(17, 1).setData(5);

    // initialize runs only after every slot has been put; the one-argument constructor passes
    // objectId -1.
    initialize(objectId, ownerId);
    return;
} // Constructor

public CogProviderData(CogObject providerData) {
    // Only a reference to the given record is stored, so the setters on this wrapper act on that
    // record.
    recordSet = providerData;
    return;
} // "cast"-like init

public CogProviderData(long ownerId) {
    this(-1L, ownerId);
} // Constructor

protected long getInitialState() {
    return CogObject.DEFAULT_STATE;
}

protected int getSlotCount() {
    // 17 matches the slots 0 to 16 put by the first constructor.
    return 17;
}

protected long getClassVersion() {
    return 6L;
}

public long getId() {
    return getLong(0);
} // getId()

public void setId(long actionId) {
    setLong(0, actionId);
} // setId()

// Primary field accessors

public String getName() {
    return getString(1);
} // getName()

public void setName(String name) {
    setString(1, name);
} // setName()

public long getMediaType() {
    return getLong(8); // Video, Image
} // getMediaType()

public boolean isVideos() {
    // These flag getters return true only for exactly 1; any other non-zero value reads as false.
    return getLong(3) == 1;
}

public boolean isImages() {
    return getLong(6) == 1;
}

public void setVideos(boolean post) {
    setLong(3, (post ? 1 : 0));
}

public void setImages(boolean post) {
    setLong(6, (post ? 1 : 0));
}

public void setDescription(boolean desc) {
    setLong(4, (desc ? 1 : 0));
}

public boolean isDescription() {
    return getLong(4) == 1;
} // isDescription()

public void setAddDetails(boolean addDetails) {
    setLong(5, (addDetails ? 1 : 0));
}

public long getStatus() {
    return getLong(11);
} // getStatus()

public void setStatus(long status) {
    setLong(11, status);
} // setStatus()

public String[] getTags() {
    return getStringArray(10);
} // getTags()

public boolean isCommentsOn() {
    return getLong(9) == 1;
} // isCommentsOn()

public void setTags(String[] tags) {
    setStringArray(10, tags);
} // setTags()

public boolean isReadyToGo() {
    return getLong(13) == 1;
} // isReadyToGo()

public void setCommentsOn(boolean on) {
    setLong(13, (on ? 1 : 0));
} // setCommentsOn()

public boolean isAccountFromPhone() {
    return getLong(14) == 1;
} // isAccountFromPhone()

public boolean isReady() {
    return getLong(15) == 1;
} // isReady()

public void setAccountFromPhone(boolean yes) {
    setLong(14, (yes ? 1 : 0));
} // setAccountFromPhone

public int hashCode() {
    // The long id is truncated to int, which keeps the hash consistent with equals, since equal
    // ids give equal hashes.
    return (int)getId();
}

public boolean equals(Object obj) { // ignore null, different types
    if (obj == null || !(obj instanceof CogProviderData))
        return false;
    return getId() == ((CogProviderData)obj).getId();
}
// Action IDs: the bits above the low 16 hold the owner id,
// the low 16 bits hold the action kind
public static long getOwnerId(long actionId) {
    // For example, id 0x00640003 gives owner 0x64 (100) here and action kind 3 from getActionKind.
    return actionId >>> 16;
}

public static long getActionKind(long actionId) {
    return actionId & 0xFFFF;
}

public String toString() {
    StringBuffer strBuf = new StringBuffer("CogProviderData: ");
    strBuf.append("Action ID: ").append(getId()).append(' ')
        .append("(").append(getOwnerId(getId())).append(", ")
        .append(getActionKind(getId())).append(") ")
        .append("Name: ").append(getName()).append(' ')
        .append("Media type / pre-photoapp3 primary: ").append(getMediaType()).append(' ')
        .append("Videos?: ").append(isVideos()).append(' ')
        .append("Images?: ").append(isImages()).append(' ')
        .append("Description: ").append(isDescription()).append(' ')
        .append("Add Details?: ").append(isCommentsOn()).append(' ')
        .append("Comments On?: ").append(isReadyToGo()).append(' ')
        .append("Account Creation from phone?: ").append(isAccountFromPhone()).append(' ')
        .append("Ready to go status: ").append(isReady()).append(' ')
        .append("status: ").append(getStatus());
    return strBuf.toString();
}

public boolean hasMedia() {
    // Any positive flag value counts as having media.
    return getLong(8) > 0;
}

public boolean isPrimaryVideo() {
    // Bit value 1 marks primary video and bit value 2 marks primary image, so flags 3 make both
    // tests true.
    return (getLong(8) & 1) == 1;
}

public boolean isPrimaryImage() {
    return (getLong(8) & 2) == 2;
}

public long getMediaFlags() {
    return getLong(8);
}

public void setMediaFlags(long flags) {
    setLong(8, flags);
}

public void setReadyFlags(long bits) {
    setLong(15, bits);
}

public int getColor() {
    return -15714715;
}

//--- Static methods for accessing cogton data

public static CogProviderData loadPrimary(SessionManager store) {
    return loadPrimary(store, true);
}

public static CogProviderData loadPrimary(SessionManager store, boolean activeOnly) {
    // Slot 8 equal to 1 selects the primary record, and loadSecondary uses 2. Only one record is
    // taken from findObject.
    CogObject primaryRecord = store.findObject(1537L,
                                                 MatchCriterion.forInt(8, 1));
    if (primaryRecord == null) {
        return null;
    } else {
        CogProviderData provider = new CogProviderData(primaryRecord);
        // With activeOnly set, a record whose status is not 0 gives null, the same result as no
        // record at all.
        if (activeOnly && provider.getStatus() != 0)
            provider = null;
        return provider;
    }
}

public static CogProviderData loadSecondary(SessionManager store) {
    return loadSecondary(store, true);
}

public static CogProviderData loadSecondary(SessionManager store, boolean activeOnly) {
    CogObject record = store.findObject(1537L,
                                                 MatchCriterion.forInt(8, 2));
    if (record == null) {
        return null;
    } else {
        CogProviderData provider = new CogProviderData(record);
        if (activeOnly == true && provider.getStatus() != 0)
            provider = null;
        return provider;
    }
}

public static Vector getActionsFor(ListEntry provider, CogObject[] records) {
    Vector actions = null;
    CogProviderData action;
    long ownerId;
    actions = new Vector();
    // A null provider or null records give an empty Vector, never null.
    if (null != records && null != provider) {
        for (int i = 0; i < records.length; i++) {
            action = new CogProviderData(records[i]);
            // The owner is masked to 16 bits here, so only bits 16 to 31 of the id are compared.
            // For id 0x00640003 this gives 100.
            ownerId = (action.getId() >> 16) & 0xFFFF;
            if (provider.getId() == ownerId) {
                actions.addElement(action);
            }
        }
    }
    return actions;
} // getActionsFor(provider, records)

public static boolean containsOwner(long providerId, CogObject[] records) {
    boolean found = false;
    CogProviderData provider;
    long ownerId;
    if (null != records) {
        for (int i = 0; i < records.length; i++) {
            provider = new CogProviderData(records[i]);
            ownerId = (provider.getId() >> 16) & 0xFFFF;
            if (providerId == ownerId) {
                // The loop stops at the first matching owner.
                found = true;
                break;
            }
        }
    }
    return found;
}

public static boolean exists(SessionManager store) {
    return store.hasObjects(1537L);
}

public static boolean nameExists(String name, SessionManager store) {
    return store.hasMatchingObject(1537L,
                                  MatchCriterion.forString(1, name));
}

/*
 * Returns the provider records owned by list entry 100
 */
public static Vector getAllActions() {
    // The owner entry is looked up by the id 100 << 16 (6553600). If findById returns null,
    // getActionsFor returns an empty Vector.
    return getActionsFor(ListEntry.findById(100L << 16,
                            SessionManager.getInstance()),
                         SessionManager.getInstance().getObjects(1537L));
}

/**
 * Accessor helper method to obtain list of channels associated with this group.
 *
 * @return  Array of channel records that are associated with this group.
 */
public CogObject[] getChannels() {
    // Channels are type-1380 records whose slot 12 holds this provider's id.
    MatchCriterion criterion = MatchCriterion.forLong(12, getId());
    return SessionManager.getInstance().findObjects(1380L, criterion);
}

//////////////////////////////////////////////////////////////////
// Statistics calculation
//////////////////////////////////////////////////////////////////

/**
 * Counts the media items of this provider that are marked favorite.
 */
public int countFavorites() {
    int favorites = 0;
    CogObject[] mediaItems = MediaItem.findByGroup(getId());
    for (int i = 0; i < mediaItems.length; i++) {
        MediaItem mi = new MediaItem(mediaItems[i]);
        if (mi.isFavorite()) {
            favorites++;
        }
    }
    return favorites;
}

/**
 * Counts the visible channels of this provider, plus one
 * if at least one of its media items is a favorite.
 */
public int countItems() {
    // Despite its name, this counter first counts the visible channels.
    int favorites = 0;
    MatchCriterion criterion = MatchCriterion.forLong(12, getId());
    CogObject[] channels =
        SessionManager.getInstance().findObjects(1380L, criterion);
    for (int i = 0; i < channels.length; i++) {
        Channel ch = new Channel(channels[i]);
        if (ch.isVisible()) {
            favorites++;
        }
    }
    // One item for view group photos, if at least one item
    CogObject[] mediaItems = MediaItem.findByGroup(getId());
    for (int i = 0; i < mediaItems.length; i++) {
        MediaItem mi = new MediaItem(mediaItems[i]);
        if (mi.isFavorite()) {
            favorites++;
            // The break means the favorite media items add at most one to the total, however many
            // there are.
            break;
        }
    }
    return favorites;
}

public boolean owns(MediaItem mediaItem) {
    return mediaItem.getProviderId() == getId();
}

public static Image getIcon(CogProviderData cogTown) {
    ListEntry cogtounItem = ListEntry.findById(cogTown,
                                                             SessionManager.getInstance());
    return ListEntry.imageOrDefault(cogtounItem);
}

public String getDescriptionText() {
    return getString(16);
}

public void setDescriptionText(String str) {
    setString(16, str);
}

/**
 * Posts event 4 for this provider and for every record linked to it
 * through column 12, and cleans each of them up.
 */
public void publish() {
    SessionManager store = SessionManager.getInstance();
    // The provider record itself
    store.enqueue(new DataEvent(4, toRecord()));

    deleteFiles();

    // Update the corresponding channels
    MatchCriterion criterion = MatchCriterion.forLong(12, getId());
    CogObject[] cursor = store.findObjects(1380L, criterion);
    for (int i = 0; i < cursor.length; i++) {
        Channel ch = new Channel(cursor[i]);
        store.enqueue(new DataEvent(4, ch.toRecord()));
        // Each channel also refreshes its libraries after its event is enqueued.
        ch.refreshLibraries();
    }

    // Update all channel items
    cursor = store.findObjects(1384L, criterion);
    for (int i = 0; i < cursor.length; i++) {
        BaseRecord parent = new ChannelItem(cursor[i]);
        store.enqueue(new DataEvent(4, parent.toRecord()));
        parent.deleteFiles();
    }

    // Update all media items
    cursor = MediaItem.findByGroup(getId());
    for (int i = 0; i < cursor.length; i++) {
        BaseRecord parent = new MediaItem(cursor[i]);
        store.enqueue(new DataEvent(4, parent.toRecord()));
        parent.deleteFiles();
    }
}
}
