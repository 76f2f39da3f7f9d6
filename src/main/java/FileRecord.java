/*
 * Holds four long values describing a file entry and serializes them as four consecutive longs, 32
 * bytes in all, through the stream constructor and writeTo.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class FileRecord {
    private long id;
    private long type;
    private long data;
    private long size;

    public FileRecord(long id, long type, long data, long size) {
        this.id = id;
        this.type = type;
        this.data = data;
        this.size = size;
    }

    /**
     * Reads type before id, the same order writeTo uses, so written records read back unchanged;
     * the argument constructor takes id first instead.
     */
    public FileRecord(DataInputStream in) throws Exception {
        this.type = in.readLong();
        this.id = in.readLong();
        this.data = in.readLong();
        this.size = in.readLong();
    }

    public long getSize() {
        return size;
    }

    public long getData() {
        return data;
    }

    public long getType() {
        return type;
    }

    public long getId() {
        return id;
    }

    public void writeTo(DataOutputStream out) throws IOException {
        out.writeLong(getType());
        out.writeLong(getId());
        out.writeLong(getData());
        out.writeLong(getSize());
    }
}
