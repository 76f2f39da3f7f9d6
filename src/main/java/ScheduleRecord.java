/*
 * A record of 18 slots describing a schedule. Slots 10 and 11 hold a date window, slots 2-7 hold
 * file pointers, slot 1 holds XML strings that are parsed lazily into cached ListItems, and slots
 * 9 and 17 hold id filter lists. Counters sit in slots 13 and 14 and a flag in slot 15.
 * isAvailable combines file-cache checks with the date window, and matches applies the id filters.
 */
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

public class ScheduleRecord extends BaseRecord implements ItemSource {
    
    private ListItem[] items;
    
    /**
     * Constructor, initializes all slot values
     * 
     */
    public ScheduleRecord(long ownerId) {
        // Each element's first argument is its slot number, so the slot order here is not
        // significant (8 comes after 9); all start empty or zero.
        putElement(new NaturalValue(0, 0));
        putElement(new ArrayProperty(1L, 2L, new Vector() ));
        putElement(new FilePointer(2));
        putElement(new FilePointer(3));
        putElement(new FilePointer(4));
        putElement(new FilePointer(5));
        putElement(new FilePointer(6));
        putElement(new FilePointer(7));
        putElement(new ArrayProperty(9, 2, new Vector() ));
        putElement(new NaturalValue(8, 0));
        putElement(new DateValue(10, 0));
        putElement(new DateValue(11, 0));
        putElement(new NaturalValue(12, 0));
        putElement(new NaturalValue(13, 0));
        putElement(new NaturalValue(14, 0));
        putElement(new NaturalValue(15, 0));
        putElement(new NaturalValue(16, 0));
        putElement(new ArrayProperty(17, 2, new Vector() ));
        
        // Runs after every slot exists, with -1 and the owner id.
        initialize(-1, ownerId);
    }
    
    public ScheduleRecord(CogObject item) {
        // Wraps an existing stored object; no defaults are written, and reads go through
        // recordSet.
        this.recordSet = item;
    }
    
    protected long getRecordType() {
        return 1792L;
    }
    
    protected long getClassVersion() {
        return 3L;
    }
    
    protected int getSlotCount() {
        // Must equal the 18 slots (0-17) created in the first constructor.
        return 18;
    }
    
    protected long getInitialState() {
        return CogObject.STATE_IDLE;
    }
    
    public long getTotalSize() {
        return getLong(0);
    }
    
    public FilePointer getStartRule() {
        return getFileEntry(2);
    }
    
    public FilePointer getEndRule() {
        return getFileEntry(3);
    }
    
    public ListItem getRootItem() {
        // Slot 8 holds the root's index into the parsed items; an out-of-range value gives null.
        return getItem((int)getLong(8));
    }
    
    public ListItem getItem(int i) {
        ListItem[] items = buildActions();
        if (0 <= i && i < items.length) {
            return items[i];
        }
        return null;
    }
    
    public int getActionCount() {
        return buildActions().length;
    }
    
    private ListItem[] buildActions() {
        // Built once and cached; later changes to slot 1 or slots 4-7 are not reflected in the
        // items.
        if (this.items == null) {
            String[] xmlStrings = getStringArray(1);
            FilePointer[] entries = new FilePointer[4];
            entries[0] = this.getFileEntry(4);
            entries[1] = this.getFileEntry(5);
            entries[2] = this.getFileEntry(6);
            entries[3] = this.getFileEntry(7);
            
            this.items = new ListItem[xmlStrings.length];
            for (int i = 0; i < xmlStrings.length; i++) {
                XmlElement item = null;
                try {
                    item = new XmlElement(xmlStrings[i], ListItem.knownKeys, (Rc4Cipher)null);   
                } catch (Exception ex) {
                    // A string that fails to parse is logged and createItem gets a null element,
                    // so the array still has one entry per string.
                    SessionManager.getLogger().logError(this, "getCallsToAction()", ex);
                }
                // All items share the same four file pointers from slots 4-7.
                this.items[i] = ListItem.createItem(LibraryScheduler.getInstance(),this, item, entries);
            }
        }
        return this.items;
    }
    
    public boolean isAvailable() {
        // Returns false as soon as isMissingFor is false for any of slots 2-7; only when it holds
        // for all six is the time window checked.
        if (!FileCacheUtil.isMissingFor(this.getFileEntry(2))) {
            return false;
        }
        
        if (!FileCacheUtil.isMissingFor(this.getFileEntry(3))) {
            return false;
        }
        if (!FileCacheUtil.isMissingFor(this.getFileEntry(4))) {
            return false;
        }
        if (!FileCacheUtil.isMissingFor(this.getFileEntry(5))) {
            return false;
        }
        if (!FileCacheUtil.isMissingFor(this.getFileEntry(6))) {
            return false;
        }
        if (!FileCacheUtil.isMissingFor(this.getFileEntry(7))) {
            return false;
        }        

        long now = (new Date()).getTime();
        // Subtracts the zone's raw offset, which excludes daylight saving; at UTC+1, 12:00 UTC is
        // compared as 11:00.
        now -= TimeZone.getDefault().getRawOffset();
        // Both ends of the window are inclusive.
        return getLong(10) <= now && now <= getLong(11);
    }
    
    public boolean matches(long groupId, long userId, long channelId) {
        // isValidId returns true for any id, so groupId never changes the result; a userId or
        // channelId of 0 skips that filter.
        return this.isValidId(groupId) &&
               (userId == 0L || this.matchesUsers(userId)) &&
               (channelId == 0L || this.matchesGroups(channelId));
    }
    
    private boolean isValidId(long libId) {
        return true;
    }
    
    private boolean matchesUsers(long userId) {
        String overlayId = Long.toString(userId);
        String[] ids = getStringArray(17);
        
        // An empty filter list matches every id, and a "*" entry also matches any id; for example
        // user 42 against ["7","*"] matches.
        if (ids.length == 0) {
            return true;
        }
        
        for (int i = 0; i < ids.length; i++) {
            if (overlayId.equals(ids[i]) || "*".equals(ids[i])) {
                return true;
            }
        }
        return false;
    }
    
    private boolean matchesGroups(long channelId) {
        String overlayId = Long.toString(channelId);
        // Same rule as matchesUsers, applied to the list in slot 9.
        String[] ids = getStringArray(9);
        
        if (ids.length == 0) {
            return true;
        }
        
        for (int i = 0; i < ids.length; i++) {
            if (overlayId.equals(ids[i]) || "*".equals(ids[i])) {
                return true;
            }
        }
        return false;
    }

    public void incrementSent() {
        // Read-modify-write with no locking.
        this.setLong(13, this.getSent() + 1);
    }
    
    public long getSent() {
        return this.getLong(13);
    }
    
    public void incrementClicked() {
        this.setLong(14, this.getClicked() + 1);
    }
    
    public long getClicked() {
        return this.getLong(14);
    }
    
    public boolean hasFlag() {
        // Slot 15 was created as a NaturalValue and is read here as a boolean.
        return this.getBoolean(15);
    }
}
