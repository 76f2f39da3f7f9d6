/*
 * Wraps a MIDP RecordStore behind RecordStoreAccess. open opens the store and the wrapper records
 * its name. addRecord, deleteRecord and setRecord close the store after writing and clear the
 * field, and the next call reopens it by name without creating it. Reads leave the store open, and
 * every public method is synchronized on the wrapper.
 */
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * A wrapper class for the static RecordStore class, so that it can be implemented
 * permanently in the MIDlet and unit-testable
 */
public class RecordStoreWrapper implements RecordStoreAccess{


	/** The currently open record store */
	private RecordStore store = null;
    /**
     * Captured at construction; ensureOpen needs it to reopen the store after a write has closed
     * it.
     */
    String name = null;

	/**
	 * Constructor, providing pre-opened store for wrapping by the class
	 *
	 * @param store
	 */
	private RecordStoreWrapper(RecordStore store) {
		this.store = store;
        try {
            // If the store is not open, the name stays null and later reopening cannot find it.
            name = store.getName();
        } catch (RecordStoreNotOpenException e) {

        }
	}

    private void ensureOpen() throws RecordStoreException {
        if (store == null) {
            // Passing false means a store deleted in the meantime makes this throw
            // RecordStoreNotFoundException rather than recreate it.
            store = RecordStore.openRecordStore(name, false);
        }
    }

	/**
	 * Wrap a record store
	 *
	 * @param name
	 * @param createIfNecessary
	 */
    public static RecordStoreAccess open(String name, boolean createIfNecessary)
			throws RecordStoreException, RecordStoreFullException, RecordStoreNotFoundException {
		return new RecordStoreWrapper(RecordStore.openRecordStore(name, createIfNecessary));
	}

    public synchronized void deleteStore(String name) throws RecordStoreException, RecordStoreNotFoundException {
        // Deletes by the given name, which need not be the wrapped store; MIDP throws
        // RecordStoreException if that store is still open.
        RecordStore.deleteRecordStore(name);
        store = null;
    }

	/**
	 * Throws if the store is already closed, which is the case right after any write.
	 */
	public synchronized void closeStore() throws RecordStoreNotOpenException, RecordStoreException {
		if (store == null) {
			throw new RecordStoreNotOpenException();
		}
		store.closeRecordStore();
        store = null;
	}

	public synchronized int getNumRecords() throws RecordStoreNotOpenException {
        try {
            ensureOpen();
            return store.getNumRecords();
        } catch (RecordStoreException e) {

        }
        return 0;
	}

	public synchronized String getStoreName() throws RecordStoreNotOpenException {
        try {
            ensureOpen();
            return store.getName();
        } catch (RecordStoreException e) {

        }
        return null;
	}

	public synchronized int addRecord(byte[] data, int offset, int numBytes)
			throws RecordStoreNotOpenException, RecordStoreException, RecordStoreFullException {
        ensureOpen();
        // If the add throws, the close below is skipped and the store stays open.
        int record = store.addRecord(data, offset, numBytes);
        store.closeRecordStore();
        store = null;
		return record;
	}

	public synchronized void deleteRecord(int recordId)
			throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException {
        ensureOpen();
        store.deleteRecord(recordId);
        store.closeRecordStore();
        store = null;
	}

	public synchronized byte[] getRecord(int recordId)
			throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException {
		ensureOpen();
        return store.getRecord(recordId);
	}

    public synchronized void setRecord(int recordId, byte[] data, int offset, int numBytes)
			throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException, RecordStoreFullException {
                ensureOpen();
                store.setRecord(recordId, data, offset, numBytes);
                store.closeRecordStore();
                store = null;
            }
}
