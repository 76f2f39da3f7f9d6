/*
 * Implements FileAccessor by forwarding every call to a FileConnection opened in the constructor,
 * which is its only state. Most methods map one-to-one onto the FileConnection method of the same
 * name. getUrl forwards to getURL, listFiltered to list(filter, includeHidden), and
 * openOutputStreamAt to openOutputStream(position). close releases the underlying connection, and
 * calls made after it reach a closed connection.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public class FileConnectionImpl implements FileAccessor {
	/**
	 * Assigned only in the constructor; if Connector.open throws, or the cast fails because the
	 * URL is not a file connection, no instance is created.
	 */
	private FileConnection connection = null;

	public FileConnectionImpl(String url, int mode) throws IOException {
		super();
		// mode is one of Connector's access modes, and the FileConnection rejects operations that
		// mode does not permit, such as writing through a READ connection.
		connection = (FileConnection) Connector.open(url, mode);
	}

	/**
	 * @throws IOException
	 * @see javax.microedition.io.Connection#close()
	 */
	public void close() throws IOException {
		// Closes the wrapped connection; this object has nothing else to release.
		connection.close();
	}

	/**
	 * @throws IOException
	 * @see javax.microedition.io.file.FileConnection#create()
	 */
	public void create() throws IOException {
		// Creates the file named by the URL; FileConnection throws IOException if it already
		// exists.
		connection.create();
	}

	/**
	 * @throws IOException
	 * @see javax.microedition.io.file.FileConnection#delete()
	 */
	public void delete() throws IOException {
		connection.delete();
	}

	/**
	 * @see javax.microedition.io.file.FileConnection#exists()
	 */
	public boolean exists() {
		return connection.exists();
	}

	/**
	 * @throws IOException
	 * @see javax.microedition.io.file.FileConnection#fileSize()
	 */
	public long fileSize() throws IOException {
		// FileConnection throws IOException here when the target is a directory.
		return connection.fileSize();
	}

	/**
	 * @see javax.microedition.io.file.FileConnection#availableSize()
	 */
	public long availableSize() {
		return connection.availableSize();
	}

	/**
	 * @see javax.microedition.io.file.FileConnection#getName()
	 */
	public String getName() {
		return connection.getName();
	}

	/**
	 * @see javax.microedition.io.file.FileConnection#getURL()
	 */
	public String getUrl() {
		return connection.getURL();
	}

	/**
	 * @see javax.microedition.io.file.FileConnection#isDirectory()
	 */
	public boolean isDirectory() {
		return connection.isDirectory();
	}

	/**
	 * @see javax.microedition.io.file.FileConnection#lastModified()
	 */
	public long lastModified() {
		return connection.lastModified();
	}

	/**
	 * @param filter
	 * @param includeHidden
	 * @throws IOException
	 * @see javax.microedition.io.file.FileConnection#list(java.lang.String,
	 *      boolean)
	 */
	public Enumeration listFiltered(String filter, boolean includeHidden)
			throws IOException {
		// filter may use "*" wildcards, e.g. "*.jpg", and hidden entries appear only when
		// includeHidden is true.
		return connection.list(filter, includeHidden);
	}
	
	public Enumeration list() throws IOException {
		// The no-argument list leaves hidden entries out.
		return connection.list();
	}

	/**
	 * @throws IOException
	 * @see javax.microedition.io.file.FileConnection#mkdir()
	 */
	public void mkdir() throws IOException {
		connection.mkdir();
	}

	/**
	 * @throws IOException
	 * @see javax.microedition.io.file.FileConnection#openDataInputStream()
	 */
	public DataInputStream openDataInputStream() throws IOException {
		return connection.openDataInputStream();
	}

	/**
	 * @throws IOException
	 * @see javax.microedition.io.file.FileConnection#openDataOutputStream()
	 */
	public DataOutputStream openDataOutputStream() throws IOException {
		return connection.openDataOutputStream();
	}

	/**
	 * @throws IOException
	 * @see javax.microedition.io.file.FileConnection#openInputStream()
	 */
	public InputStream openInputStream() throws IOException {
		return connection.openInputStream();
	}

	/**
	 * Passing the current fileSize() as position appends to the end of the file.
	 */
	public OutputStream openOutputStreamAt(long position) throws IOException {
		return connection.openOutputStream(position);
	}
	
	/**
	 * @throws IOException
	 * @see javax.microedition.io.file.FileConnection#openOutputStream()
	 */
	public OutputStream openOutputStream() throws IOException {
		return connection.openOutputStream();
	}

	/**
	 * @param newName
	 * @throws IOException
	 * @see javax.microedition.io.file.FileConnection#rename(java.lang.String)
	 */
	public void rename(String newName) throws IOException {
		// newName is a plain name in the same directory, not a path.
		connection.rename(newName);
	}

	/**
	 * @param hidden
	 * @throws IOException
	 * @see javax.microedition.io.file.FileConnection#setHidden(boolean)
	 */
	public void setHidden(boolean hidden) throws IOException {
		connection.setHidden(hidden);
	}

	/**
	 * @param size
	 * @throws IOException
	 * @see javax.microedition.io.file.FileConnection#truncate(long)
	 */
	public void truncate(long size) throws IOException {
		// Bytes past size are discarded.
		connection.truncate(size);
	}

	/**
	 * @see javax.microedition.io.file.FileConnection#totalSize()
	 */
	public long totalSize() {
		return connection.totalSize();
	}
}
