import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

/**
 * A read-only File Accessor for a file carried in the application jar ("res:///dests.xml").
 */
public class ResourceFile implements FileAccessor {
	public static String resPrefix = "res://";

	private String url;
	private String path;
	private InputStream inputStream;

	/**
	 * mode is not used: every write method below throws whatever mode is given.
	 */
	public ResourceFile(String url, int mode) {
		this.url = url;
		// the path after the scheme is the resource name, e.g. "/dests.xml"
		this.path = url.substring(resPrefix.length());
	}

	public void close() throws IOException {
		if (inputStream != null) {
			inputStream.close();
			inputStream = null;
		}
	}

	public InputStream openInputStream() throws IOException {
		// Closes the stream from an earlier call, so each instance keeps at most one stream open.
		// A caller still reading that old stream loses it.
		close();
		inputStream = getClass().getResourceAsStream(path);
		if (inputStream == null) {
			throw new IOException("Resource not found: " + path);
		}
		return inputStream;
	}

	public DataInputStream openDataInputStream() throws IOException {
		return new DataInputStream(openInputStream());
	}

	public boolean exists() {
		// Presence is tested by opening the resource and closing it again. A failure while closing
		// is ignored because only presence matters.
		InputStream is = getClass().getResourceAsStream(path);
		if (is == null) {
			return false;
		}
		try {
			is.close();
		} catch (IOException e) {
		}
		return true;
	}

	/**
	 * The resource stream gives no length, so the size is found by reading the whole resource.
	 * Each call costs one full read.
	 */
	public long fileSize() throws IOException {
		InputStream is = getClass().getResourceAsStream(path);
		if (is == null) {
			throw new IOException("Resource not found: " + path);
		}
		long size = 0;
		byte[] buffer = new byte[1024];
		int r;
		try {
			while ((r = is.read(buffer)) != -1) {
				size += r;
			}
		} finally {
			is.close();
		}
		return size;
	}

	public String getName() {
		// Text after the last slash, e.g. "dests.xml" for "/dests.xml". It is empty when the path
		// ends in a slash.
		return path.substring(path.lastIndexOf('/') + 1);
	}

	public String getUrl() {
		return url;
	}

	public boolean isDirectory() {
		return path.endsWith("/");
	}

	public long lastModified() {
		// not known for jar entries
		return 0;
	}

	public long availableSize() {
		// nothing can be written
		return 0;
	}

	public long totalSize() {
		try {
			// A missing resource reports size 0 here instead of throwing.
			return fileSize();
		} catch (IOException e) {
			return 0;
		}
	}

	public Enumeration listFiltered(String filter, boolean includeHidden) throws IOException {
		throw new IOException("Unsupported method: list(String, boolean)");
	}

	public Enumeration list() throws IOException {
		throw new IOException("Unsupported method: list()");
	}

	public void create() throws IOException {
		throw new IOException("Read-only resource " + url);
	}

	public void delete() throws IOException {
		throw new IOException("Read-only resource " + url);
	}

	public void mkdir() throws IOException {
		throw new IOException("Read-only resource " + url);
	}

	public OutputStream openOutputStream() throws IOException {
		throw new IOException("Read-only resource " + url);
	}

	public OutputStream openOutputStreamAt(long position) throws IOException {
		throw new IOException("Read-only resource " + url);
	}

	public DataOutputStream openDataOutputStream() throws IOException {
		throw new IOException("Read-only resource " + url);
	}

	public void rename(String newName) throws IOException {
		throw new IOException("Read-only resource " + url);
	}

	public void setHidden(boolean hidden) throws IOException {
		throw new IOException("Read-only resource " + url);
	}

	public void truncate(long size) throws IOException {
		throw new IOException("Read-only resource " + url);
	}
}
