/**
 * A record holding a name, a description and a url.
 */
public class PropertyRecord extends BaseRecord {

    protected long getInitialState() {
        return CogObject.ACTIVE_FLAG;
    }

    /**
     * Matches the six elements the main constructor puts in slots 0 to 5.
     */
    protected int getSlotCount() {
        return 6;
    }

    public long getRecordType() {
        return 1536L;
    }

    public PropertyRecord(long objNum, long userId) {
        // Slot 2 holds the name, 4 the description and 5 the url; the three numeric slots start at
        // 0. Elements are added before initialize runs.
        this.putElement(new NaturalValue(0L, 0L));
        this.putElement(new NaturalValue(1L, 0L));
        this.putElement(new StringProperty(2L, ""));
        this.putElement(new NaturalValue(3L, 0L));
        this.putElement(new StringProperty(4L, ""));
        this.putElement(new StringProperty(5L, ""));
        initialize(objNum, userId);
    }

    public PropertyRecord(long userId) {
        // Uses -1 as the object number.
        this(-1L, userId);
    }

    /**
     * Wraps an existing object as is, without creating the default slots.
     */
    public PropertyRecord(CogObject wrappedObject) {
        this.recordSet = wrappedObject;
    }

    public String getName() {
        return getString(2);
    }

    public String getDescription() {
        return getString(4);
    }

    public String getUrl() {
        return getString(5);
    }

    protected long getClassVersion() {
        return 1L;
    }
}
