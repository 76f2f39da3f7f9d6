/*
 * Wraps a CogObject as a typed record whose properties are addressed by slot number. Subclasses
 * supply the record type, slot count, initial state and class version. initialize builds the
 * CogObject from these, and the typed setters and getters then wrap or unwrap values as
 * NaturalValue, StringProperty, DateValue or ArrayProperty. Entries added with putElement before
 * initialize go to the CogObject constructor; if none were added, null is passed instead.
 * deleteFiles walks every property and removes the file behind each FilePointer.
 */
import java.util.Vector;

public abstract class BaseRecord {
    protected CogObject recordSet;
    protected AbstractSizedEntry [] elements; // Values

    protected abstract long getRecordType();
    protected abstract int getSlotCount();
    protected abstract long getInitialState();
    protected abstract long getClassVersion();

    /**
     * The CogObject constructor takes the owner id before the object id, the reverse of this
     * method's parameter order. The creation time is the current wall-clock time in milliseconds.
     */
    public void initialize(long objectId, long ownerId)  {
        recordSet = new CogObject(ownerId, objectId, getRecordType(),
        elements);
        recordSet.setState(getInitialState());
        recordSet.setVersion(getClassVersion());
        recordSet.setTime(System.currentTimeMillis());
    }

    public long getRecordId() {
        return recordSet.getObjectId();
    }

    protected void putElement(AbstractSizedEntry element) {
        // The array is created on first use with getSlotCount entries and indexed by each entry's
        // id. An id at or above the slot count throws ArrayIndexOutOfBoundsException, and a
        // repeated id replaces the earlier entry.
        if (null == elements) {
            elements = new AbstractSizedEntry[getSlotCount()];
        }
        elements[(int) element.getId()] = element;
    }

    protected void setBoolean(int slot, boolean value) {
        // True is stored as 1 and false as 0. getBoolean accepts only exactly 1 as true, so any
        // other stored number reads as false.
        setLong(slot, value?1:0);
    }

    protected boolean getBoolean(int slot) {
        return getLong(slot) == 1;
    }

    protected void setLong(int slot, long value) {
        // Unlike setString, this does not check recordSet, so calling it before initialize throws
        // NullPointerException.
        recordSet.putProperty(new NaturalValue(slot, value));
    }

    protected long getLong(int slot) {
        return ((NaturalValue)recordSet.getProperty(slot)).getNatural();
    }

    protected void setString(int slot, String value) {
        // Before initialize, recordSet is null, so the string is silently dropped and getString
        // returns null.
        if (null != recordSet) {
            recordSet.putProperty(new StringProperty(slot, value));
        }
    }

    protected String getString(int slot) {
        if (null != recordSet) {
            StringProperty property = (StringProperty)recordSet.getProperty(slot);
            if (null != property) {
                return property.getValue();
            }
        }
        return null;
    }

    protected void setCounter(int slot, long value) {
        // Counters are stored as DateValue properties and read back through getTime, not as
        // NaturalValue.
        recordSet.putProperty(new DateValue(slot, value));
    }

    protected long getCounter(int slot) {
        return ((DateValue)recordSet.getProperty(slot)).getTime();
    }

    protected FilePointer getFileEntry(int slot) {
        return (FilePointer) recordSet.getProperty(slot);
    }

    protected void setStringArray(int slot, String [] values) {
        if (null != values) {
            int elementCount = values.length;
            // Each string gets its own StringProperty carrying the same slot number as the array.
            // A null array leaves the slot unchanged.
            Vector p = new Vector(elementCount);
            for (int i=0; i<elementCount; i++) {
                p.addElement(new StringProperty(slot, values[i]));
            }
            // element type 2: string entries
            recordSet.putProperty(new ArrayProperty(slot, 2L, p));
        }
    }

    protected String[] getStringArray(int slot) {
        Vector p = ((ArrayProperty)recordSet.getProperty(slot)).getElements();
        String [] result = new String[p.size()];
        int writePos = 0;
        // writePos always equals i, so the result keeps the vector's order, one string per
        // element.
        for (int i=0; i<p.size(); i++) {
            StringProperty sp = (StringProperty) p.elementAt(i);
            result[writePos++] = sp.getValue();
        }
        return result;
    }

    public CogObject toRecord() {
        return recordSet;
    }

    /**
     * These static readers work on any CogObject, without a BaseRecord wrapper; MaskFilter uses
     * getLongAt this way.
     */
    public static long getLongAt(int slot, CogObject o) {
        return ((NaturalValue)o.getProperty(slot)).getNatural();
    }

    public static String getStringAt(int slot, CogObject o) {
        return ((StringProperty)o.getProperty(slot)).getValue();
    }

    public boolean equals(Object object) {
        // Two records are equal when their record type and record id match, whatever their other
        // properties hold.
        BaseRecord other = (BaseRecord) object;
        return getRecordType() == other.getRecordType() &&
        getRecordId() == other.getRecordId();
    }

    public void deleteFiles() {
        AbstractSizedEntry [] fields = recordSet.getProperties();
        // Only FilePointer properties are acted on; other property types are skipped.
        for (int i=0; i<fields.length; i++) {
            if (fields[i] instanceof FilePointer) {
                deleteFile((FilePointer)fields[i]);
            }
        }
    }

    private void deleteFile(FilePointer file) {
        FileAccessor con = null;

        try {
            // The location is the path followed directly by the name, with nothing inserted
            // between them. Failures are logged and not rethrown, so deleteFiles goes on to the
            // next file.
            con = (FileAccessor) ConnectionFactory.openConnection(file.getPath()+file.getName());
            con.delete();
        }
        catch (Exception e) {
            SessionManager.getLogger().logError(this, "deleteFile()", e);
        }
        finally {
            // The connection is closed in finally even when delete failed, and errors from close
            // are logged the same way.
            if (null != con) {
                try {
                    con.close();
                }
                catch (Exception e) {
                    SessionManager.getLogger().logError(this, "deleteFile()", e);
                }
                con = null;
            }
        }
    }
}
