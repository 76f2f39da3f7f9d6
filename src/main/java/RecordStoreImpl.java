import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * A record store kept open between operations (unlike RecordStoreWrapper,
 * which reopens the store for every operation).
 */
public class RecordStoreImpl implements RecordStoreAccess {

	/** The open record store */
	private RecordStore store;

	/**
	 * Only open() builds an instance, so store always holds a store that was opened without an
	 * exception.
	 */
	private RecordStoreImpl(RecordStore store) {
		this.store = store;
	}

	/**
	 * Open a record store and keep it open
	 *
	 * @param name
	 * @param createIfNecessary
	 */
	public static RecordStoreAccess open(String name, boolean createIfNecessary)
			throws RecordStoreException, RecordStoreFullException, RecordStoreNotFoundException {
		return new RecordStoreImpl(RecordStore.openRecordStore(name, createIfNecessary));
	}

	/**
	 * Deletes the named record store (as RecordStoreWrapper.deleteStore does)
	 */
	public void deleteStore(String name) throws RecordStoreException, RecordStoreNotFoundException {
		// Acts on the given name, not on the held store. MIDP refuses to delete a store that is
		// still open, so call closeStore first when the names match.
		RecordStore.deleteRecordStore(name);
	}

	public void closeStore() throws RecordStoreNotOpenException, RecordStoreException {
		// There is no way to reopen. Once the store is fully closed, every other method here
		// throws RecordStoreNotOpenException.
		store.closeRecordStore();
	}

	public int getNumRecords() throws RecordStoreNotOpenException {
		return store.getNumRecords();
	}

	public String getStoreName() throws RecordStoreNotOpenException {
		return store.getName();
	}

	public int addRecord(byte[] data, int offset, int numBytes)
			throws RecordStoreNotOpenException, RecordStoreException, RecordStoreFullException {
		return store.addRecord(data, offset, numBytes);
	}

	public void deleteRecord(int recordId)
			throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException {
		store.deleteRecord(recordId);
	}

	public byte[] getRecord(int recordId)
			throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException {
		return store.getRecord(recordId);
	}

	public void setRecord(int recordId, byte[] newData, int offset, int numBytes)
			throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException,
			RecordStoreFullException {
		store.setRecord(recordId, newData, offset, numBytes);
	}
}
