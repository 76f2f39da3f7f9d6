/*
 * Static helpers over FileAccessor connections from ConnectionFactory: file sizes, whole-file
 * reads and writes, deletion, directory creation, free-space checks and existence tests. getSize
 * shares one cached connection kept by openConnection, keyed by URL and mode. The other methods
 * open a connection per call and close it themselves. Most of them turn failures into 0, null or
 * false instead of throwing; openConnection, flushCacheEntry and writeCacheEntry do throw.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;

/**
 * Holds some utility methods for accessing the underlying file system
 */
public class FileCacheUtil {

    /**
     * The single connection shared through openConnection; it stays open between calls until a
     * different URL or mode replaces it.
     */
    private static FileAccessor cachedConnection = null;
    private static String cachedUrl = "";
    /**
     * Mode of the cached connection; it starts as READ.
     */
    private static int cachedMode = Connector.READ;
    /**
     * Taken from the system property when set, and "/" otherwise.
     */
    public static final String FILE_SEPARATOR = System.getProperty("file.separator") == null ? "/"
            : System.getProperty("file.separator");

    /**
     * <p>
     * Returns the size of the file at the given URL.
     * </p>
     * <p>
     * Zero is returned if the file does not exist or cannot be accessed.
     * </p>
     *
     * @param url
     *            file location
     * @return file size
     */
    public static synchronized long getSize(String url) {
        try {
            // Goes through the shared cache, so repeated size queries for one URL reuse the same
            // open connection.
            openConnection(url, Connector.READ);
            // A missing file and an empty file both give 0, as does any exception.
            if (!cachedConnection.exists())
                return 0;

            return cachedConnection.fileSize();
        } catch (Exception e) {
            return 0;
        }
    }

    public static byte[] readBytes(String url) {
        byte[] data = null;
        FileAccessor f = null;
        InputStream is = null;
        try {
            f = (FileAccessor) ConnectionFactory.openConnection(url, Connector.READ);
            is = f.openInputStream();
            // The buffer is sized from fileSize. readFully must fill exactly that many bytes or it
            // throws, and any failure returns null.
            data = new byte[(int) f.fileSize()];

            new DataInputStream(is).readFully(data);

            return data;
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (is != null)
                    is.close();
            } catch (Exception e) {
            } finally {
                is = null;
            }

            try {
                if (f != null)
                    f.close();
            } catch (Exception e) {
            } finally {
                f = null;
            }
        }
    }

    public static synchronized void deleteCacheEntry(String url) {
        FileAccessor connection = null;
        try {
            connection = (FileAccessor) ConnectionFactory.openConnection(url);
            connection.delete();
        } catch (Exception e) {
        } finally {
            try {
                if (connection != null)
                    connection.close();
            } catch (Exception e) {
            } finally {
                connection = null;
            }
        }
    }

    public static synchronized FileAccessor openConnection(String url, int mode) throws Exception {
        // && binds tighter than ||, so the connection is reopened when the URL differs, or when
        // the mode differs and the cached mode is not READ_WRITE. For example, a cached READ_WRITE
        // connection serves a READ request for the same URL, while a cached READ connection is
        // replaced for WRITE.
        if (!url.equals(cachedUrl) || mode != cachedMode && cachedMode != Connector.READ_WRITE) {
            cachedUrl = url;
            if (cachedConnection != null) {
                try {
                    cachedConnection.close();
                } catch (Exception ignored) {
                }
                cachedConnection = null;
            }
            cachedConnection = (FileAccessor) ConnectionFactory.openConnection(url, mode);
            cachedMode = mode;
        }
        return cachedConnection;
    }

    public static synchronized void flushCacheEntry(String url) throws Exception {
        // Entries ending in "cogthumb/" are first made hidden. If anything in that attempt throws,
        // including Errors, it is retried with hidden false.
        if (url.endsWith("cogthumb/")) {
            try {
                writeCacheEntry(url, true);
            } catch (Throwable ignored) {
                writeCacheEntry(url, false);
            }
        } else {
            writeCacheEntry(url, false);
        }
    }

    public static synchronized void writeCacheEntry(String url, boolean hidden) throws Exception {
        FileAccessor connection = null;
        connection = (FileAccessor) ConnectionFactory.openConnection(url);
        // Creation and setHidden apply only to an entry that does not exist yet, so an existing
        // entry keeps its attributes.
        if (!connection.exists()) {
            connection.mkdir();
            connection.setHidden(hidden);
        }
        connection.close();
        connection = null;
    }

    public static synchronized boolean isStale(String cacheName, long newSizeNeeded, int threshold) {
        boolean result = false;
        FileAccessor connection = null;
        try {
            connection = (FileAccessor) ConnectionFactory.openConnection(cacheName, Connector.READ);
            long availableSize = connection.availableSize();
            // Both sides are scaled by 100 to stay in integers, so the cache is stale when free
            // space after the new data falls below (100 - threshold) percent of the total. For
            // example, with total 1000, threshold 80, need 100 and available 250: 150*100 = 15000
            // is below 1000*20 = 20000, so the result is true.
            long currentThreshold = (availableSize - newSizeNeeded) * 100;
            long maxBytes = connection.totalSize();
            long maxThresholdBytes = maxBytes * (100 - threshold);

            if (currentThreshold < maxThresholdBytes)
                result = true;
        } catch (Exception e) {
        } finally {
            try {
                if (connection != null)
                    connection.close();
            } catch (IOException e) {
            } finally {
                connection = null;
            }
        }
        return result;
    }

    public static synchronized String writeData(byte[] data, String filename) {
        FileAccessor connection = null;
        DataOutputStream oStream = null;

        try {
            connection = (FileAccessor) ConnectionFactory.openConnection(filename);
            // delete an existing file before recreating it
            if (connection.exists())
                connection.delete();

            connection.create();
            connection.setHidden(false);
            oStream = connection.openDataOutputStream();
            oStream.write(data);
            oStream.flush();

            // Returns the URL of the written file. Any failure falls through to the null at the
            // end.
            return connection.getUrl();
        } catch (Exception e) {
        } finally {
            try {
                if (oStream != null)
                    oStream.close();
            } catch (Exception ignored) {
            }
            oStream = null;

            try {
                if (connection != null)
                    connection.close();
            } catch (Exception ignored) {
            }
            connection = null;
        }
        return null;
    }

    public static boolean cacheExists(String path) {
        FileAccessor ca = null;
        boolean exists = false;
        try {
            // Uses ConnectionFactory.readMode rather than Connector.READ; any Throwable leaves
            // exists false.
            ca = (FileAccessor) ConnectionFactory.openConnection(path, ConnectionFactory.readMode);
            exists = ca.exists();
            ca.close();
            ca = null;
        } catch (Throwable ignored) {
        }
        return exists;
    }

    /**
     * Returns true if the pointer lacks a path or name, or if its file exists.
     */
    public static boolean isMissingFor(FilePointer pn) {
        if (pn == null || pn.getPath() == null || pn.getName() == null)
            return true;
        FileAccessor con = null;
        boolean exists = false;
        try {
            con = (FileAccessor) ConnectionFactory.openConnection(pn.getPath()
                    + pn.getName(), Connector.READ);
            exists = con.exists();
        } catch (Exception ignored) {
        } finally {
            try {
                if (con != null)
                    con.close();
            } catch (IOException e) {
                // A failure while closing overrides a positive existence check, so the result
                // becomes false.
                exists = false;
            }
        }
        return exists;
    }

    public static String replaceExtension(String url, String newExt) {
        // lastIndexOf scans the whole URL. "a/b.jpg" with ".png" gives "a/b.png", and a URL with
        // no dot just gets the extension appended.
        int dotIndex = url.lastIndexOf('.');
        return (dotIndex == -1 ? url : url.substring(0, dotIndex)) + newExt;
    }
}
