/*
 * Wraps a record of type 115 that has seven slots: a long id, a title, a label and four string
 * arrays. The full constructor puts a default into every slot and then calls initialize. The
 * CogObject constructor only stores an existing record set. filterByLink scans a vector for type
 * 115 objects with a given id whose names include a link id written as a decimal string.
 */
import java.util.Vector;

public class ItemRecord extends BaseRecord
{
    @Override
    protected int getSlotCount() {
        return 7;
    }
    
    @Override
    public long getRecordType() {
        return 115L;
    }
    
    @Override
    protected long getInitialState() {
        return CogObject.STATE_IDLE;
    }
    
    public ItemRecord(final long objectId, final long ownerId) {
        super();
        // Elements are added in slot order 0 to 6, which matches the indexes the getters and
        // setters use and the count from getSlotCount.
        this.putElement(new NaturalValue(0L, 0L));
        this.putElement(new ArrayProperty(1L, 2L));
        this.putElement(new ArrayProperty(2L, 2L));
        this.putElement(new StringProperty(3L, ""));
        this.putElement(new ArrayProperty(4L, 2L));
        this.putElement(new ArrayProperty(5L, 2L));
        this.putElement(new StringProperty(6L, ""));
        this.initialize(objectId, ownerId);
    }
    
    public ItemRecord(final long ownerId) {
        this(-1L, ownerId);
    }
    
    public ItemRecord(final CogObject recordSet) {
        super();
        // filterByLink uses this constructor to read the slots of an existing object without
        // building new defaults.
        this.recordSet = recordSet;
    }
    
    public ItemRecord() {
    }
    
    public long getId() {
        return this.getLong(0);
    }
    
    public void setId(final long id) {
        this.setLong(0, id);
    }
    
    public String[] getNames() {
        return this.getStringArray(1);
    }
    
    public void setNames(final String[] array) {
        this.setStringArray(1, array);
    }
    
    public void setAlts(final String[] array) {
        this.setStringArray(4, array);
    }
    
    public void setExtras(final String[] array) {
        this.setStringArray(5, array);
    }
    
    public void setLabel(final String s) {
        this.setString(6, s);
    }
    
    public void setCodes(final String[] array) {
        this.setStringArray(2, array);
    }
    
    public String getTitle() {
        return this.getString(3);
    }
    
    public void setTitle(final String s) {
        this.setString(3, s);
    }
    
    @Override
    protected long getClassVersion() {
        return 2L;
    }
    
    public static Vector filterByLink(final long linkId, final long id, final Vector vector) {
        CogObject cogObject = null;
        ItemRecord itemRecord = null;
        final Vector linked = new Vector();
        String[] names = null;
        // The match is a string comparison, so link 42 matches only a names entry that is exactly
        // "42".
        final String string = Long.toString(linkId);
        if (vector == null) {
            // A null vector gives back an empty, non-null Vector.
            return linked;
        }
        for (int i = 0; i < vector.size(); ++i) {
            cogObject = (CogObject)vector.elementAt(i);
            // Objects of any other class are skipped without being wrapped.
            if (cogObject.getClassId() == 115L) {
                itemRecord = new ItemRecord(cogObject);
                if (itemRecord.getId() == id) {
                    names = itemRecord.getNames();
                    // The loop breaks on the first hit, so each object is added at most once.
                    // Example: with link 5 and id 7, objects of id 7 with names {"3","5"} and
                    // {"5"} are both returned.
                    for (int j = 0; j < names.length; ++j) {
                        if (names[j].equals(string)) {
                            linked.addElement(cogObject);
                            break;
                        }
                    }
                }
            }
        }
        return linked;
    }
}
