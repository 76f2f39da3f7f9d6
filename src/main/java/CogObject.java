/*
 * In-memory object identified by an owner, a class and an object id, holding a version, flags, a
 * state, a time and an array of typed property entries indexed by property id. It is built from
 * bare ids, from a CogState snapshot whose record types decide a default entry for each slot, or
 * from a ready property array. setFromXml and readProperty update the state, time and entries from
 * parsed XML. The object is written back as an XML state element, as a CogState snapshot or as an
 * XML class description.
 */
import java.util.Vector;

public class CogObject {

    private long objectId;
    private long classId;
    private long ownerId;
    private long version;
    private AbstractSizedEntry[] properties;
    private long flags;
    private long state;
    private long time;
    /**
     * DEFAULT_STATE copies STATE_IDLE's value (0) when the class is initialized.
     */
    public static long STATE_IDLE = 0L;
    public static long FIRE_AND_FORGET = 128L;
    public static long ACTIVE_FLAG = 512L;
    public static long DEFAULT_STATE = STATE_IDLE;
    // the site catalogue shares the state of its version object (ViewContainer)
    public static long LIST_ENTRY_STATE = 2L;
    // the state SyncManager gives an upload item
    public static long PROFILE_ITEM_STATE = 0x12L;
    public static long VIEW_VERSION = 1L;

    public CogObject(long ownerId, long classId, long objectId) {
        this.ownerId = ownerId;
        this.classId = classId;
        this.objectId = objectId;
    }

    public CogObject(long ownerId, long classId, long objectId, CogState data) {
        this(ownerId, classId, objectId);
        version = data.getStateValue();
        FileRecord[] entries = data.getEntries();
        // The snapshot's state value becomes the version. Each slot gets a fresh default entry of
        // the snapshot's type, with an id equal to its index; the snapshot's stored values are not
        // read here.
        properties = new AbstractSizedEntry[entries.length];
        for (int i = 0; i < entries.length; i++) {
            properties[i] = createEntry((int) entries[i].getType(), i);
        }
    }

    public CogObject(long ownerId, long objectId, long classId, AbstractSizedEntry[] properties) {
        // Here the object id comes before the class id, the reverse of the three-argument
        // constructor. Flags 1, STATE_IDLE, version 1 and the current time in seconds are filled
        // in.
        this(ownerId, objectId, classId, 1L, STATE_IDLE, properties, 1L, DateValue.toSeconds(System.currentTimeMillis()));
    }

    public CogObject(long ownerId, long objectId, long classId, long flags, long state, AbstractSizedEntry[] properties, long version, long time) {
        this.ownerId = ownerId;
        this.objectId = objectId;
        this.classId = classId;
        this.flags = flags;
        this.state = state;
        this.properties = properties;
        this.version = version;
        this.time = time;
    }

    /**
     * Maps a record type to a default entry with the given id; types 3 and 7, and any type not
     * listed, give null.
     */
    private AbstractSizedEntry createEntry(int type, int id) {
        switch (type) {
            case 1:
                return new IntegerValue(id, 0L);
            case 2:
                return new NaturalValue(id, 0L);
            case 4:
                return new StringProperty(id, "");
            case 5:
                return new DateValue(id, 0L);
            case 6:
                return new TypedProperty(id, 0L, "");
            case 8:
                return new ArrayProperty(id, 0L);
            case 9:
                return new FilePointer(id);
            case 3:
            case 7:
        }
        return null;
    }

    public void setFromXml(XmlElement root) throws Exception {
        XmlElement time = null;
        XmlElement element;
        // The state and time change only when their child elements exist; every property child is
        // then applied in order.
        if ((element = root.findChild("state")) != null)
            state = element.getValueAsLong();
        if ((time = root.findChild("time")) != null)
            this.time = time.getValueAsLong();
        Vector vector = root.findChildren("property");
        if (vector != null) {
            for (int i = 0; i < vector.size(); i++)
                readProperty((XmlElement) vector.elementAt(i));
        }
    }

    public void readProperty(XmlElement xml) throws Exception {
        XmlElement xml2 = xml.findChild("id");
        int id = (int) xml2.getValueAsLong();
        // Ids outside the property array are logged and skipped instead of throwing.
        if (id < 0 || id >= properties.length) {
            SessionManager.getLogger().log(1, "Class version conflict?");
            return;
        }
        // The new entry's kind follows the type of the entry already in the slot, so the XML
        // cannot change a slot's type. For types 3, 7 or unknown types, the slot is left
        // unchanged.
        switch ((int) properties[id].getPropertyType()) {
            case 1:
                properties[id] = new IntegerValue(xml);
                break;
            case 2:
                properties[id] = new NaturalValue(xml);
                break;
            case 4:
                properties[id] = new StringProperty(xml);
                break;
            case 5:
                properties[id] = new DateValue(xml);
                break;
            case 6:
                properties[id] = new TypedProperty(xml);
                break;
            case 8:
                properties[id] = new ArrayProperty(xml);
                break;
            case 9:
                properties[id] = new FilePointer(xml);
                break;
            case 3:
            case 7:
        }
    }

    public void setState(long state) {
        this.state = state;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public long getFlags() {
        return flags;
    }

    public long getState() {
        return state;
    }

    public long getObjectId() {
        return objectId;
    }

    public long getClassId() {
        return classId;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        // Takes a millisecond time and stores it converted by toSeconds, as the four-argument
        // constructor does with the current clock; the eight-argument constructor stores its time
        // unchanged.
        this.time = DateValue.toSeconds(time);
    }

    public AbstractSizedEntry[] getProperties() {
        return properties;
    }

    public void deactivateProperty(int id) {
        properties[id].deactivate();
    }

    public boolean hasActiveProperty() {
        for (int i = 0; i < properties.length; i++) {
            if (properties[i].isActive())
                return true;
        }
        return false;
    }

    public void putProperty(AbstractSizedEntry newProp) {
        // The entry's own id picks the slot, replacing whatever was there, and the entry is then
        // marked active.
        properties[(int) newProp.getId()] = newProp;
        newProp.activate();
    }

    public AbstractSizedEntry getProperty(long id) {
        return properties[(int) id];
    }

    public long getPropertyCount() {
        return properties.length;
    }

    public XmlElement toState() {
        XmlElement xml = new XmlElement("object");
        xml.addChild(new XmlElement("state",
                                    null,
                                    new Long(getState()),
                                    null));
        xml.addChild(new XmlElement("time",
                                    null,
                                    new Long(getTime()),
                                    null));
        for (int i = 0; i < properties.length; i++) {
            // Only entries whose isValid returns false are written out, after the state and time
            // elements.
            if (!properties[i].isValid())
                xml.addChild(properties[i].buildSpec());
        }

        return xml;
    }

    public void updateFrom(CogObject other) {
        // Only grows the array: existing entries are kept, and each extra index of the other
        // object gets a default entry of the type at that index in the other's snapshot. Example:
        // 3 own properties and 5 in the other add entries at 3 and 4, and no values are copied.
        if (other.getPropertyCount() > getPropertyCount()) {
            AbstractSizedEntry[] props = new AbstractSizedEntry[(int) other.getPropertyCount()];
            System.arraycopy(properties, 0, props, 0, properties.length);
            for (int i = (int) getPropertyCount(); i < other.getPropertyCount(); i++) {
                props[i] = createEntry((int) other.toSnapshot().getEntries()[i].getType(), i);
            }
            properties = props;
        }
    }

    public CogState toSnapshot() {
        // The class id is passed into the snapshot's object-id position and the version into its
        // state value; each entry's record lands at the entry's own id.
        CogState cogState = new CogState(properties.length, getClassId(), getVersion());
        for (int i = 0; i < properties.length; i++) {
            cogState.setEntry(properties[i]);
        }
        return cogState;
    }

    public XmlElement toClassDescription() {
        XmlElement xml = new XmlElement("class");
        xml.addChild(new XmlElement("classid",
                                    null,
                                    new Long(getClassId()),
                                    null));
        xml.addChild(new XmlElement("version",
                                    null,
                                    new Long(getVersion()),
                                    null));
        XmlElement prop = null;
        for (int i = 0; i < properties.length; i++) {
            // Only entries with a non-zero data value appear; that data value is written as the
            // property's type, and the size is taken from the entry's record.
            if (properties[i].getData() != 0) {
                prop = new XmlElement("smart-property");
                prop.addChild(new XmlElement("id",
                                             null,
                                             new Long(i),
                                             null));
                prop.addChild(new XmlElement("type",
                                             null,
                                             new Long(properties[i].getData()),
                                             null));
                prop.addChild(new XmlElement("size",
                                             null,
                                             new Long(properties[i].toRecord().getSize()),
                                             null));
                xml.addChild(prop);
            }
        }

        return xml;
    }

    public String toString() {
        StringBuffer s = new StringBuffer();
        s.append(new StringBuffer().append("CogObject classID:").append(classId).append(" objectID:").append(objectId).append("\n").toString());
        for (int i = 0; i < properties.length; i++) {
            s.append(new StringBuffer().append(properties[i] != null ? properties[i].toString() : "<null>").append("\n").toString());
        }

        // Fire and forget means a state exactly equal to FIRE_AND_FORGET (128); the active line is
        // true only when the flags equal 1.
        s.append(new StringBuffer().append("Fire and Forget: ").append(getState() == FIRE_AND_FORGET).toString()).append("\n");
        s.append(new StringBuffer().append("Object active: ").append(getFlags() == 1L).toString()).append("\n");
        return s.toString();
    }
}
