/*
 * Stores named files as records in one shared RMS record store, with a path-to-record-id directory
 * kept in record 1. The store handle and the in-memory directory are static, so every accessor
 * shares them; the directory is loaded on first lookup and rewritten in full whenever a path is
 * added. Reads copy a whole record into a byte-array stream. Writes collect bytes in memory and
 * replace the record only in close(), so output is lost unless close() is called. Directories,
 * listing, truncation, hidden flags and timestamps are not supported.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 *	A File Accessor backed by an RMS record store
 */
public class RmsFileAccessor implements FileAccessor {
    /**
     * Opened once, by the first constructor call, and shared by all instances until deleteAll()
     * closes it and sets it back to null.
     */
    private static RecordStore store;
    /**
     * Maps a path string to the Integer id of the record that holds that file's bytes; it is null
     * until first loaded from record 1.
     */
    private static Hashtable directory;
    
    private String path;
    private ByteArrayInputStream inputStream;
    private ByteArrayOutputStream outputStream;

	public RmsFileAccessor(String url, int mode) throws IOException {
		if (store == null) {
			try {
				// Passing true creates the store if it does not exist yet.
				store = RecordStore.openRecordStore("cogfs", true);
			} catch( Exception e ) {
				throw new IOException("RCFileConnection.<init>: " + e.getMessage());
			}
		}
		// strip the 6-character scheme prefix
		this.path = url.substring(6); 
	}
	
	/* (non-Javadoc)
	 * @see FileAccessor#close()
	 */
	public void close() throws IOException {
        // Buffered output is written back as the whole record, so an opened output stream replaces
        // the file's previous content here.
        if (outputStream != null) {
            try {
            	Integer id = findRecordId(path);
                byte[] data = outputStream.toByteArray();
                store.setRecord(id.intValue(), data, 0, data.length);
			} catch( Exception e ) {
				throw new IOException("RCFileConnection.close: " + e.getMessage());
			}
			// Clearing the buffer means the next open starts a new buffer instead of appending to
			// bytes that are already stored.
			outputStream = null;
		}
		inputStream = null;
	}
	
	/**
	 * Create this file
	 * @throws IOException
	 */
	public void create() throws IOException {
		try {
			if (directory == null) {
				loadDirectory();
			}
			// Each file starts as an empty record; only the returned id links it to its path.
			Integer id = new Integer(store.addRecord(new byte[0], 0, 0));
			register(path, id);
		} catch( Exception e ) {
			throw new IOException("RCFileConnection.create: " + e.getMessage());
		}
	}
	
	/* (non-Javadoc)
	 * @see FileAccessor#rename()
	 */
	public void rename(String to) throws IOException {
		// The old key is removed before the new one is put, and register() then persists the
		// updated directory.
		Integer id = findRecordId(path);
		directory.remove(path);
		path = to;
		register(path, id);
	}
	
	/**
	 * Not supported
	 * @throws IOException
	 */
	public void truncate(long fromBegin) throws IOException {
		throw new IOException("Unsupported method: truncate()");
	}

	/* (non-Javadoc)
	 * @see FileAccessor#delete()
	 */
	public void delete() throws IOException {
		Integer id;

		try {
			id = findRecordId(path);
			// This exception is caught below and thrown again with the delete prefix added to its
			// message.
			if (id == null) {
				throw new IOException("Can't delete file " + path);
			}
            store.deleteRecord( id.intValue() );
            directory.remove(path);
		} catch( Exception e ) {
			throw new IOException("RCFileConnection.delete: " + e.getMessage());
		}
        outputStream = null;        
        inputStream = null;
	}

	/* (non-Javadoc)
	 * @see FileAccessor#getScheme()
	 */
	public String getScheme() {
		return "rms://";
	}

	/* (non-Javadoc)
	 * @see FileAccessor#getName()
	 */
	public String getName() {
		return path;
	}

	/* (non-Javadoc)
	 * @see FileAccessor#getUrl()
	 */
	public String getUrl() {
		return getScheme() + getName();
	}

	/* (non-Javadoc)
	 * @see FileAccessor#exists()
	 */
	public boolean exists() {
		boolean result = false;
		try {
			// With false, a stream that is already cached counts as existing without the record
			// being read again.
			ensureInputStream(false);
			result = true;
		} catch( Exception e ) {
			result = false;
		}
		return result;
	}

	/* (non-Javadoc)
	 * @see FileAccessor#isDirectory()
	 */
	public boolean isDirectory() {
		return false;
	}

	/* (non-Javadoc)
	 * @see FileAccessor#setHidden(boolean)
	 */
	public void setHidden(boolean hidden) throws IOException {
		// RMS doesn't support hidden attribute
	}

	/* (non-Javadoc)
	 * @see FileAccessor#lastModified()
	 */
	public long lastModified() {
		// not supported
		return 0;
	}

	/* (non-Javadoc)
	 * @see FileAccessor#fileSize()
	 */
	public long fileSize() throws IOException {
		ensureInputStream(false);
		// For a ByteArrayInputStream, available() is the count of bytes not yet read, so it equals
		// the record length only on a stream that has not been read.
		return inputStream.available();
	}

	/* (non-Javadoc)
	 * @see FileAccessor#mkdir()
	 */
	public void mkdir() throws IOException {
		// RMS doesn't support directories
	}

	/**
	 * Not supported
	 * @throws IOException
	 */
	public Enumeration list() throws IOException {
		throw new IOException("Unsupported method: list()");
	}
	
	/**
	 * Not supported
	 * @throws IOException
	 */
	public Enumeration listFiltered(String pattern, boolean includeHidden) throws IOException {
		throw new IOException("Unsupported method: list(String, boolean)");
	}
	
	/* (non-Javadoc)
	 * @see FileAccessor#openInputStream()
	 */
	public InputStream openInputStream() throws IOException {
		ensureInputStream( true );
		return inputStream;
	}
	
	/* (non-Javadoc)
	 * @see FileAccessor#openOutputStream()
	 */
	public OutputStream openOutputStream() throws IOException {
		ensureOutputStream();
		return outputStream;
	}

	/* (non-Javadoc)
	 * @see FileAccessor#openOutputStreamAt(long)
	 */
	public OutputStream openOutputStreamAt(long appendOffset) throws IOException {
		// Takes the existing bytes up to the offset as the buffer's start. For example, a 10-byte
		// record opened at 4 keeps bytes 0 to 3; writing 3 more bytes gives a 7-byte record on
		// close().
		openOutput( (int) appendOffset );
		return outputStream;
	}
	
	/* (non-Javadoc)
	 * @see FileAccessor#openDataInputStream()
	 */
	public DataInputStream openDataInputStream() throws IOException {
		ensureInputStream( true );
		return new DataInputStream( inputStream );
	}
	
	/* (non-Javadoc)
	 * @see FileAccessor#openDataOutputStream()
	 */
	public DataOutputStream openDataOutputStream() throws IOException {
		ensureOutputStream();
		return new DataOutputStream( outputStream );		
	}
	
	/* (non-Javadoc)
	 * @see FileAccessor#availableSize()
	 */
	public long availableSize() {
		try {
			return store.getSizeAvailable();
		} catch( Exception e ) {
			return 0;
		}
	}
	
	/* (non-Javadoc)
	 * @see FileAccessor#totalSize()
	 */
	public long totalSize() {
		try {
			long size = store.getSize();
			// Total is the space used by the store plus the space still free; if either call
			// fails, the result is 0.
			return availableSize() + size;
		} catch( Exception e ) {
			return 0;
		}
	}	
	
	private void ensureInputStream( boolean readData ) throws IOException {
		// When readData is true the record is read again on every call, so each open gets a new
		// stream positioned at the first byte.
		if (inputStream == null || readData) {
			Integer id;
			
			id = findRecordId(path);
			if (id == null) {
				throw new IOException("Can't open inputstream to file " + path);
			}
			try {
				byte[] data = store.getRecord( id.intValue() );
				// RMS getRecord returns null for a record with no data, such as one just made by
				// create(), so it is read as an empty file.
				if( data == null ) data = new byte[0];
				inputStream = new ByteArrayInputStream(data);
			} catch( Exception e ) {
				throw new IOException("RCFileConnection.createInputStream: " + e.getMessage());
			}
		}
	}
	
	/**
	 * Starts an empty buffer, so close() stores only the bytes written after this call.
	 */
	private void ensureOutputStream() {
		if (outputStream == null) {
			outputStream = new ByteArrayOutputStream();
		}
	}
	
	private void openOutput( int atOffset ) throws IOException {
		Integer id;
		
		// An existing buffer is reused as it is, and the offset is then ignored.
		if (outputStream == null) {
			id = findRecordId(path);
			if (id == null) {
				throw new IOException("Can't open outputstream to file " + path);
			}
			try {
				byte[] data = store.getRecord( id.intValue() );
				if( data == null ) data = new byte[0];
				outputStream = new ByteArrayOutputStream();
				// An offset larger than the record throws IndexOutOfBoundsException, which
				// surfaces as an IOException.
				outputStream.write(data, 0, atOffset);
			} catch( Exception e ) {
				throw new IOException("RCFileConnection.createOutputStream: " + e.getMessage());
			}
		}
	}	
	
	
	/**
	 * Delete every file of this store, with the store itself
	 */
	public static void deleteAll() throws Exception {
		if (store != null) {
			store.closeRecordStore();
			// Resetting both static fields makes the next constructor reopen the store and the
			// next lookup reload the directory.
			store = null;
			directory = null;
		}
		try {
			// A store that does not exist is ignored, so calling this twice is not an error.
			RecordStore.deleteRecordStore("cogfs");
		} catch (RecordStoreNotFoundException e) {
		}
	}

	private static Integer findRecordId(String path) throws IOException {
		if (directory == null) {
			loadDirectory();
		}
		return (Integer) directory.get(path);
	}

	/**
	 * Register the specified path
	 * @param path
	 * @param id
	 * @throws IOException
	 */
	private static void register(String path, Integer id) throws IOException {
		// Every registration rewrites the whole directory record, so its cost grows with the
		// number of files.
		directory.put(path, id);
		storeDirectory();
	}
	
	private static void loadDirectory() throws IOException {
		DataInputStream dis;
		int numpairs;
		
		try {
			directory = new Hashtable();
			// For a new empty store, the empty directory is written first so that it becomes
			// record 1, which is then read back below.
			if (store.getNumRecords() == 0) {
				storeDirectory();
			}
			byte[] data = store.getRecord(1);
			dis = new DataInputStream(new ByteArrayInputStream(data));
			numpairs = dis.readInt();
			for (int i=0; i<numpairs; ++i) {
				directory.put(dis.readUTF(), new Integer(dis.readInt()));
			}
		} catch( Exception e ) {
			throw new IOException("RCFileConnection.loadDirectory: " + e.getMessage());
		}
	}
	
	private static void storeDirectory() throws IOException {
		ByteArrayOutputStream baos;
		DataOutputStream dos;
		Enumeration keys;
		String filepath;
		byte[] data;
		
		try {
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
			// Record layout: an int count, then for each entry a UTF path followed by its int
			// record id, the format that loadDirectory() reads.
			dos.writeInt(directory.size());
			keys = directory.keys();
			while (keys.hasMoreElements()) {
				filepath = (String) keys.nextElement();
				dos.writeUTF(filepath);
				dos.writeInt(((Integer) directory.get(filepath)).intValue());
			}
			data = baos.toByteArray();
			// The directory is always the first record added, so later writes overwrite record 1.
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
		} catch( Exception e ) {
			throw new IOException("RCFileConnection.storeDirectory: " + e.getMessage());
		}
	}
}
