/**
 * Callback taking a type, length, status, maximum, transfer rate and eta.
 */
public interface ProgressListener {
	public void onProgress(int type, long len, long status, long max, long transferRate, long eta);
}
