import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class FileRecord {
    private long lastUpdate;
    private long createdAt;
    private long sizeBytes;
    private long position;

    public FileRecord(long lastUpdate, long createdAt, long sizeBytes, long position) {
        this.lastUpdate = lastUpdate;
        this.createdAt = createdAt;
        this.sizeBytes = sizeBytes;
        this.position = position;
    }

    public FileRecord(DataInputStream in) throws Exception {
        this.createdAt = in.readLong();
        this.lastUpdate = in.readLong();
        this.sizeBytes = in.readLong();
        this.position = in.readLong();
    }

    public long getPosition() {
        return position;
    }

    public long getSizeBytes() {
        return sizeBytes;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    public void writeTo(DataOutputStream out) throws IOException {
        out.writeLong(getCreatedAt());
        out.writeLong(getLastUpdate());
        out.writeLong(getSizeBytes());
        out.writeLong(getPosition());
    }
}
