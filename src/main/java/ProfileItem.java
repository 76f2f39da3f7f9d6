/**
 * Stores an item as record type 0x71 with 19 slots. The constructor puts defaults in slot order
 * before initialize: a file pointer with data 4 in slot 1, and 1 in slots 6 and 17. The record-set
 * constructor wraps existing data instead. Title, date, description, rotation, tags and uploads
 * map to slots 0, 3, 7, 10, 16 and 18, and setFields puts a new slot-1 file pointer. cycleRotation
 * finds the first comma-separated uploads part containing "r=" and steps it up when inc is 1, down
 * otherwise, wrapping within 0 to 3, so "a,r=3" becomes "a,r=0". Without such a part it appends
 * ",r=1" or ",r=3".
 */
public class ProfileItem extends BaseRecord {

    private boolean dirty = false;

    public long getRecordType() {
        return 0x71L;
    }

    protected long getClassVersion() {
        return 5L;
    }

    protected int getSlotCount() {
        return 19;
    }

    protected long getInitialState() {
        return CogObject.PROFILE_ITEM_STATE;
    }

    public ProfileItem(long objectId, long ownerId) {
        putElement(new StringProperty(0L, ""));
        FilePointer file = new FilePointer(1L);
        file.setData(4);
        putElement(file);
        putElement(new NaturalValue(2L, 0));
        putElement(new DateValue(3L, 0));
        putElement(new NaturalValue(4L, 0));
        putElement(new NaturalValue(5L, 0));
        putElement(new NaturalValue(6L, 1));
        putElement(new StringProperty(7L, ""));
        putElement(new StringProperty(8L, ""));
        putElement(new StringProperty(9L, ""));
        putElement(new NaturalValue(10L, 0));
        putElement(new NaturalValue(11L, 0));
        putElement(new StringProperty(12L, ""));
        putElement(new StringProperty(13L, ""));
        putElement(new FilePointer(14L));
        putElement(new StringProperty(15L, ""));
        putElement(new StringProperty(16L, ""));
        putElement(new NaturalValue(17L, 1L));
        putElement(new StringProperty(18L, ""));
        initialize(objectId, ownerId);
    }

    public ProfileItem(long ownerId) {
        this(-1L, ownerId);
    }

    public ProfileItem(CogObject recordSet) {
        this.recordSet = recordSet;
    }

    public void setTitle(String title) {
        setString(0, title);
    }

    public void setDate(long time) {
        setCounter(3, time);
    }

    public void setDescription(String description) {
        setString(7, description);
    }

    public void setTags(String tags) {
        setString(16, tags);
    }

    public void setRotation(long rotation) {
        setLong(10, rotation);
    }

    public void setUploads(String uploads) {
        setString(18, uploads);
    }

    public String getTitle() {
        return this.getString(0);
    }

    public String getDescription() {
        return this.getString(7);
    }

    public String getTags() {
        return this.getString(16);
    }

    public String getUploads() {
        return this.getString(18);
    }

    public void setFields(String mime, long size, long userItemRootFBC, String hint) {
        FilePointer file = new FilePointer(1L, 1L, hint, mime, size, userItemRootFBC);
        this.recordSet.putProperty(file);
    }

    public long cycleRotation(int inc) throws NumberFormatException {
        long r = -1;
        String addr = getUploads();
        String[] parts = TextUtils.split(addr, ',');
        boolean found = false;
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].indexOf("r=") > -1) {
                long index = Integer.parseInt(parts[i].substring(2));
                r = (inc == 1 ? ++index : --index);
                if (r > 3) {
                    r = 0;
                }
                if (r < 0) {
                    r = 3;
                }
                parts[i] = "r=" + r;
                found = true;
                break;
            }
        }

        if (found) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < parts.length; i++) {
                if (i > 0) {
                    sb.append(',');
                }
                sb.append(parts[i]);
            }
            setUploads(sb.toString());
        } else {
            r = inc == 1 ? 1 : 3;
            setUploads(getUploads() + ",r=" + r);
        }
        return r;
    }
}
