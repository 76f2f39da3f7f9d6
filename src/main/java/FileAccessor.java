/*
 * Declares a file-system connection on top of Connection, which supplies close. It covers
 * creating, deleting, inspecting and listing files or directories, opening streams, renaming,
 * hiding, truncating and querying sizes. FileConnectionImpl implements it by forwarding each call
 * to a FileConnection.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connection;

public interface FileAccessor extends Connection {
	public abstract void create() throws IOException;

	public abstract void delete() throws IOException;

	public abstract boolean exists();

	public abstract long fileSize() throws IOException;

	/**
	 * Free bytes on the file system, as opposed to totalSize, which is its whole capacity.
	 */
	public abstract long availableSize();

	public abstract String getName();

	public abstract String getUrl();

	public abstract boolean isDirectory();

	public abstract long lastModified();

	/**
	 * Lists entries that match filter, with hidden entries included only when includeHidden is
	 * true.
	 */
	public abstract Enumeration listFiltered(String filter, boolean includeHidden)
			throws IOException;

	public abstract Enumeration list() throws IOException;

	public abstract void mkdir() throws IOException;

	public abstract InputStream openInputStream() throws IOException;

	public abstract OutputStream openOutputStream() throws IOException;
	
	/**
	 * Writing starts at the given byte offset instead of at the start of the file.
	 */
	public abstract OutputStream openOutputStreamAt(long position) throws IOException;

	public abstract DataInputStream openDataInputStream() throws IOException;

	public abstract DataOutputStream openDataOutputStream() throws IOException;

	public abstract void rename(String newName) throws IOException;

	public abstract void setHidden(boolean hidden) throws IOException;

	public abstract void truncate(long size) throws IOException;

	public abstract long totalSize();
}
