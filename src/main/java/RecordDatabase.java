/*
 * Wrapper over a RecordStoreAccess from ConnectionFactory that stores raw bytes, strings and longs
 * as records, with longs kept as their decimal text. The constructor opens the store, creating it
 * if asked, and counts one open. close undoes one count, and when the count reaches zero it closes
 * the store, deleting it if it holds no records. deleteStore closes and deletes the store whatever
 * the count.
 */
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Responsible for managing a record store, doing various operations to the dB
 * such as adding, editing, removing records
 */
public class RecordDatabase {
    // DataBase resource to connect to
    private RecordStoreAccess store = null;
    /**
     * Opens counted by this instance; close releases the store only when this reaches zero.
     */
    private int openCount = 0;

    public RecordDatabase(String dbPath, boolean create) throws Exception {
        // A new instance always starts with a null store, so the constructor always opens it.
        if (store == null) {
            store = ConnectionFactory.openStore(dbPath, create);
            if (store == null)
                throw new RecordStoreException("Couldn't open record store");
        }
        openCount++;
    }

    public void deleteStore(String dbPath) throws RecordStoreException {
        try {
            // closeStore is called until it throws, so the store ends up closed however many opens
            // are outstanding.
            while (true)
                store.closeStore();
        } catch (Exception ignored) {
        }
        try {
            store.deleteStore(dbPath);
        } catch (Exception e) {
            SessionManager.getLogger().logError(this, "deleteDB()", e);
        }
        // The count and store are cleared even if the delete failed, so later record calls on this
        // instance have no store to use.
        openCount = 0;
        store = null;
    }

    public final int addRecord(final byte[] data) throws RecordStoreNotOpenException, RecordStoreException {
        return store.addRecord(data, 0, data.length);
    }

    public final void setRecord(final int recordId, final byte[] data) throws RecordStoreNotOpenException, RecordStoreException {
        store.setRecord(recordId, data, 0, data.length);
    }

    public final byte[] getRecord(final int id) throws RecordStoreNotOpenException, RecordStoreException {
        return store.getRecord(id);
    }

    public final void deleteRecord(final int id) throws RecordStoreNotOpenException, RecordStoreException {
        store.deleteRecord(id);
    }


    public final String getString(int id) {
        try {
            byte[] b = store.getRecord(id);
            // A null record, empty text or any exception all give the empty string, so callers
            // cannot tell these cases apart.
            if (b == null)
                return "";
            String s = new String(b);
            if (s.length() != 0)
                return s;
        } catch (Exception ignored) {
        }
        return "";
    }

    public final int addString(String s) throws Exception {
        // getBytes here and new String in getString both use the platform default encoding, so
        // text reads back as written on the same platform.
        byte[] b = s.getBytes();
        return store.addRecord(b, 0, b.length);
    }

    public final void setString(int id, String data) throws Exception {
        byte[] b = data.getBytes();
        store.setRecord(id, b, 0, b.length);
    }

    public void close() throws RecordStoreNotOpenException, RecordStoreException {
        if (store == null)
            return;
        // Extra calls to close do not push the count below zero.
        if (openCount != 0) {
            openCount--;
        }
        if (openCount == 0) {
            // An empty store is deleted on its last close; its name is read before the store is
            // closed.
            if (store.getNumRecords() == 0) {
                String name = store.getStoreName();
                store.closeStore();
                store.deleteStore(name);
            } else
                store.closeStore();
            store = null;
        }
    }

    public final long getLong(final int id) throws InvalidRecordIDException, RecordStoreNotOpenException,
            RecordStoreException, NumberFormatException {
        // Longs are stored as decimal text; for example, addLong(-42) writes the bytes of "-42". A
        // record holding other text throws NumberFormatException.
        return Long.parseLong(new String(store.getRecord(id)));
    }

    public final int addLong(final long l) throws RecordStoreNotOpenException, RecordStoreException {
        byte[] b = Long.toString(l).getBytes();
        return store.addRecord(b, 0, b.length);
    }

    public final void setLong(final int recordId, final long data) throws InvalidRecordIDException, RecordStoreNotOpenException,
            RecordStoreException {
        byte[] b = Long.toString(data).getBytes();
        store.setRecord(recordId, b, 0, b.length);
    }

}
