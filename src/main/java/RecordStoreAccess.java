/*
 * Defines the record-store operations the program needs: closing and deleting a store, counting
 * records, reading its name, and adding, deleting, reading and overwriting records by id. The
 * signatures follow javax.microedition.rms.RecordStore and declare its checked exceptions, so an
 * implementation can forward each call directly.
 */
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public interface RecordStoreAccess {

	public abstract void closeStore() throws RecordStoreNotOpenException,
			RecordStoreException;

	/**
	 * Takes a store name, so it can delete a store other than the one this object has open.
	 */
	public abstract void deleteStore(String name) throws RecordStoreException,
			RecordStoreNotFoundException;

	public abstract int getNumRecords() throws RecordStoreNotOpenException;

	public abstract String getStoreName() throws RecordStoreNotOpenException;

	/**
	 * Stores numBytes bytes of data starting at offset and returns the id of the new record.
	 */
	public abstract int addRecord(byte[] data, int offset, int numBytes)
			throws RecordStoreNotOpenException, RecordStoreException,
			RecordStoreFullException;

	public abstract void deleteRecord(int recordId)
			throws RecordStoreNotOpenException, InvalidRecordIDException,
			RecordStoreException;

	public abstract byte[] getRecord(int recordId)
			throws RecordStoreNotOpenException, InvalidRecordIDException,
			RecordStoreException;

	public abstract void setRecord(int recordId, byte[] newData, int offset,
			int numBytes) throws RecordStoreNotOpenException,
			InvalidRecordIDException, RecordStoreException,
			RecordStoreFullException;
}
