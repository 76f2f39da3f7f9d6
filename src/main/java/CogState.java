/*
 * Flat snapshot of an object: one long id, one long state value and an array of FileRecord
 * entries. It is either sized empty and filled through setEntry, or read from a stream. toBytes
 * writes the same layout that the stream constructor reads.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class CogState {

    FileRecord[] entries = null;
    private long objectId;
    private long stateValue;

    public CogState(int propertyCount, long objectId, long version) {
        entries = new FileRecord[propertyCount];
        this.objectId = objectId;
        stateValue = version;
    }

    public CogState(DataInputStream in) throws Exception {
        objectId = in.readLong();
        stateValue = in.readLong();
        // The layout is the id, then the state value, then an int count followed by that many
        // records.
        int entryCount = in.readInt();
        entries = new FileRecord[entryCount];
        for (int i = 0; i < entryCount; i++) {
            entries[i] = new FileRecord(in);
        }
    }

    public void setEntry(AbstractSizedEntry prop) {
        // Each record goes to the index given by its property's id.
        entries[(int) prop.getId()] = prop.toRecord();
    }

    public FileRecord[] getEntries() {
        return entries;
    }

    public long getObjectId() {
        return objectId;
    }

    public long getStateValue() {
        return stateValue;
    }

    public byte[] toBytes() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeLong(getObjectId());
            dos.writeLong(getStateValue());
            dos.writeInt(entries.length);
            for (int i = 0; i < entries.length; i++) {
                entries[i].writeTo(dos);
            }
            dos.flush();
            return baos.toByteArray();
        } catch (IOException e) {
            // An IOException gives null instead of bytes.
            return null;
        } finally {
            baos = null;
            dos = null;
        }

    }
}
