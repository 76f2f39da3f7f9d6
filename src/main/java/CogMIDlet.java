import javax.microedition.midlet.MIDlet;

/**
 * Base class of the application MIDlet (ShoZu). The engine (SessionManager.midlet) only knows
 * the MIDlet through it: it asks for the file permission and reports its state back through
 * the abstract callbacks.
 */
public abstract class CogMIDlet extends MIDlet {
	/**
	 * @return whether the JSR-75 file access is allowed: checkPermission gives 1 (allowed),
	 *         -1 (allowed once the user confirms) or 0 (denied).
	 */
	public boolean hasFilePermission() {
		// Anything but 0 counts as allowed, so -1 (allowed once confirmed) also returns true,
		// though the user may still refuse later.
		return checkPermission("javax.microedition.io.Connector.file.read") != 0;
	}

	/**
	 * Shows the localised message of the given key as an error.
	 */
	public abstract void logError(String key);

	/**
	 * Shows the localised message of the given key as an information.
	 */
	public abstract void logInfo(String key);

	/**
	 * Called when the server no longer supports this client version.
	 */
	public abstract void upgradeRequired();

	/**
	 * Called when the account was deactivated.
	 */
	public abstract void shutdown();
}
