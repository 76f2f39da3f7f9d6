/*
 * Runs the client side of a record-sync session on a MIDP device: it keeps synced objects in RMS
 * record stores, sends a persistent queue of outgoing events through a SyncThread, and turns
 * incoming SyncThread events into changes to the local store. Objects are found through in-memory
 * indexes that are rebuilt from fixed records of the default store at start and rewritten after
 * each change: class id to state snapshot, class id to object id to record id, and scratch index
 * to record id. The run loop takes one DataEvent at a time from the persistent queue and hands it
 * to a send method. It pops the event on success; otherwise it pauses the queue and retries after
 * a growing delay. State changes go through setStatus or setStatusWithData, which store the state
 * number and post a DataEvent to a local EventQueue read by a UiEventDispatcher thread. The static
 * midlet and resources fields must be set before create() builds the single instance, and start()
 * must be called before queued events are sent.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Runnable gives the outgoing loop that start() runs on its own thread; EventListener lets the
 * SyncThread report back through onEvent and onStatus once the constructor registers this object
 * with it.
 */
public class SessionManager implements Runnable, EventListener {
	/**
	 * Extra per-class stores, indexed by the Integer values in objectDbNames, so those values must
	 * lie in 0..9; an empty slot makes dbForClass fall back to defaultDb.
	 */
	private RecordDatabase[] databaseMap = new RecordDatabase[10];
	/**
	 * Maps a Long class id to an Integer slot in databaseMap; openDatabases opens one "cogdb" +
	 * slot store for each distinct value.
	 */
	private Hashtable objectDbNames;

	private static Logger logger = new Logger();

	public static LocaleSettings settings;
	public static ResourceLoader resources;

	private static String serverAddress;
	private static String fileServerAddress;

	private static String appVersion;
	public static CogMIDlet midlet;

	/**
	 * Shared XML codec; the constructor loads SyncThread's tag name and code tables into it, and
	 * it is used both to store objects and to parse file change log entries.
	 */
	private XmlDocument codec;
	/**
	 * Persistent queue of outgoing DataEvents drained by run(); its paused flag survives restarts
	 * through flag record 3.
	 */
	private PersistentEventQueue protocol;
	/**
	 * Local queue of status and value events consumed by the UiEventDispatcher worker thread;
	 * setStatus and queueValueEvent feed it.
	 */
	private EventQueue eventQueue;
	/**
	 * objectClasses maps a Long class id to its CogState snapshot, and objectTables maps the same
	 * key to a Hashtable from Long object id to Integer record id; defineClass and
	 * readObjectClasses always fill both together.
	 */
	private Hashtable objectClasses, objectTables;
	/**
	 * Maps an Integer scratch index to the id of the defaultDb record that holds its string or
	 * long value; it is persisted as record 10.
	 */
	private Hashtable scratchTable;
	private static Timer timer;
	private static Timer backgroundTimer;
	private Thread worker;
	private Thread runner;
	private Vector listeners;
	private Vector progressListeners;
	private RecordDatabase defaultDb;
	private SyncThread session;
	/**
	 * Static counter behind enqueue(); each queued event gets the next id, which popEvent later
	 * compares against the head of the queue.
	 */
	private static int nextEventId = 0;
	private static int deviceType = -1;
	private static int screenClass = -1;
	public static boolean interactive = true;
	/**
	 * Current state number, read and written only under this object's lock; the run loop and the
	 * send methods check it for 2 and 12 to decide whether a send counts as done.
	 */
	private int state = 0;
	private Object stateData;
	private static SessionManager instance;
	/**
	 * Reusable scratch buffer for findObjects, grown by doubling when a class has more matches
	 * than it can hold; results are always copied out into an exact-size array.
	 */
	private CogObject[] objectBuffer = new CogObject[300];
	/**
	 * Set by markCancelled() from another thread and read by run() just after activate() returns;
	 * run() clears it before each activation.
	 */
	private boolean cancelled;

	/**
	 * Opens the existing stores and accepts them only if the version stored in "cogapp" shares
	 * major and minor numbers with this app. Any failure on that path, whether a missing store, a
	 * version mismatch or a read error, wipes "cogdb" and leaves the engine in state 2 with no
	 * default database. Success loads ids and indexes and enters state 1.
	 */
	private SessionManager(Hashtable objectDbNames) {
		this.objectDbNames = objectDbNames;
		objectClasses = new Hashtable();
		objectTables = new Hashtable();
		scratchTable = new Hashtable();
		codec = new XmlDocument();
		listeners = new Vector();
		progressListeners = new Vector();
		// Both address helpers read the static midlet and resources, so these must be assigned
		// before create() is called.
		initServerAddress();
		initFileServerAddress();
		eventQueue = new EventQueue();
		// The dispatcher thread starts before any setStatus call, so the status events posted
		// while loading have a consumer.
		worker = new Thread(new UiEventDispatcher(this));
		worker.start();
		codec.setKeyTable(SyncThread.tagNames);
		codec.setValueTable(SyncThread.tagCodes);

		try {
			// Opens the existing stores (isNew false); a missing store throws here and takes the
			// catch path below.
			openDatabases(false);
			RecordStore dbtest = RecordStore.openRecordStore("cogapp", false);
			String app_version = new String(dbtest.getRecord(1));
			dbtest.closeRecordStore();
			// Only major and minor numbers are compared here, so a patch-level update keeps local
			// data, e.g. stored "4.0.9" with app "4.0.22".
			if (!isCompatibleVersion(getAppVersion(), app_version)) {
				try {
					RecordStore.deleteRecordStore("cogapp");
				} catch (Exception e) { // Might not exist
				}
				// The thrown exception only routes control into the catch block, which deletes
				// "cogdb" as well.
				throw new RecordStoreException();
			}
			session = new SyncThread(serverAddress, fileServerAddress);
			loadSettingsFromRecords();
			setStatus(1, null);
		} catch (Exception e) {
			// defaultDb is null if openDatabases failed before assigning it; otherwise the
			// half-opened default store is deleted so a later activation starts from an empty
			// store.
			if (defaultDb != null) {
				try {
					defaultDb.deleteStore("cogdb");
				} catch (RecordStoreException e2) {
				}
			}

			session = new SyncThread(serverAddress, fileServerAddress);
			setStatus(2, null);
			defaultDb = null;
		}
		// The session thread must exist on both paths, since activation in state 2 also goes
		// through it.
		session.start();
		session.setListener(this);
		try {
			// Record 3 holds 256 only after suspend(), so a suspended engine restarts with its
			// queue paused; if defaultDb is null the read throws and the queue starts unpaused.
			protocol = new PersistentEventQueue(this, defaultDb.getLong(3) == 256L);
		} catch (Exception e) {
			protocol = new PersistentEventQueue(this, false);
		}
		// Settings and file permission notices are only queued for an engine that loaded its
		// stores successfully.
		if (getState() == 1) {
			sendSettings();
			checkFilePermission();
		}
	}

	/**
	 * Compares each stored value with the current one and queues a settings-change event (type 12)
	 * only when both are non-null and differ, storing the new value first. An unset scratch index
	 * yields "", so any non-empty new value differs from it and is sent the first time. Failures
	 * are logged and stop the remaining checks.
	 */
	public void sendSettings() {
		logger.log(3, "Send settings");
		try {
			String lastMcc = getScratchString(30);
			String lastMnc = getScratchString(31);
			String lastLanguage = getScratchString(18);
			String newMcc = session.getMobileCountryCode();
			String newMnc = session.getMobileNetworkCode();
			String newLanguage = settings.getLanguage();
			SettingData set = null;
			if (lastMcc != null && newMcc != null && !lastMcc.equals(newMcc)) {
				setScratchString(30, newMcc);
				set = new SettingData(7L, newMcc);
				enqueue(new DataEvent(12, set));
				logger.log(3, "MCC queued:" + newMcc);
			}
			if (lastMnc != null && newMnc != null && !lastMnc.equals(newMnc)) {
				setScratchString(31, newMnc);
				set = new SettingData(8L, newMnc);
				enqueue(new DataEvent(12, set));
				logger.log(3, "MNC queued:" + newMnc);
			}
			if (lastLanguage != null && newLanguage != null && !newLanguage.equals(lastLanguage)) {
				setScratchString(18, newLanguage);
				set = new SettingData(6L, newLanguage);
				enqueue(new DataEvent(12, set));
				logger.log(3, "Language settings queued:" + newLanguage);
			}
		} catch (Exception e) {
			logger.logError(this, "sendSettings()", e);
		}
	}

	/**
	 * Stores the marker "P800" in scratch index 20 once the permission notice is queued. As long
	 * as the marker stays in that string, later calls find it and queue nothing, so the notice
	 * goes out once per stored scratch value.
	 */
	public void checkFilePermission() {
		logger.log(3, "Check file permissions");
		if (midlet.hasFilePermission()) {
			String perms = null;
			try {
				perms = getScratchString(20);
			} catch (Exception e) {
				logger.logError(this, "checkFilePermission()", e);
			}
			if (perms == null)
				perms = "";
			if (perms.indexOf("P800") == -1) {
				enqueue(new DataEvent(13, "?action=P&code=800"));
				perms = perms + "P800";
				try {
					setScratchString(20, perms);
				} catch (Exception e) {
					logger.logError(this, "checkFilePermission()", e);
				}
			}
		}
	}

	/**
	 * Replaces the static instance on every call; getInstance() returns null until the first call.
	 */
	public static SessionManager create(Hashtable objectDbNames) {
		instance = new SessionManager(objectDbNames);
		return instance;
	}

	public static SessionManager getInstance() {
		return instance;
	}

	/**
	 * Consumer loop of the persistent queue. Each pass takes one event, sends it by type, and then
	 * pops it, or else leaves it queued and pauses the queue for a retry. Exceptions in a pass are
	 * logged and the loop goes on; it ends only when it takes the end marker added by stop() or
	 * shutdown().
	 */
	public void run() {
		Object marker;
		DataEvent event;
		boolean sent = false;
		long pause = 1000;
		while (true) {
			try {
				// Blocks until an event is available and the queue is not paused; TimerRefreshTask
				// is what later wakes a queue paused below.
				marker = protocol.takeBlocking();
				// The end marker clears whatever is still queued before the thread exits, so a
				// later start() begins with an empty queue.
				if (marker instanceof EmptyMarker) {
					protocol.clear();
					return;
				} else {
					event = (DataEvent) marker;
					switch (event.getEventType()) {
					case 1:
						// A failed or cancelled activation is popped at once and never retried, so
						// the user has to request activation again.
						cancelled = false;
						sent = activate((ActivateRequest) event.getEventObject());
						if (!sent || cancelled) {
							popEvent(event.getEventId());
							sent = false;
							continue;
						}
						break;

					case 2:
						sent = sendAddObject((CogObject) event.getEventObject());
						break;

					case 3:
						sent = sendObject((CogObject) event.getEventObject());
						break;

					case 4:
						sent = sendDeleteObject((CogObject) event.getEventObject());
						break;

					case 5:
						sent = sendUpdateObject((CogObject) event.getEventObject());
						if (sent)
							setStatus(10, (CogObject) event.getEventObject());
						break;

					case 6:
						if (sent = sendDeactivate()) {
							setStatus(2, null);
						}
						break;

					case 7:
						if (event.getEventObject() == null) {
							if (sent = sendPendingRequests()) {
								setStatus(11, null);
							}
						} else {
							// Delayed request: schedule it after the given pause
							sent = true;
							// The Long is a delay in milliseconds; onEvent builds it from a server
							// reconnect value in seconds, e.g. 30 becomes 30000 ms before
							// ReconnectTask runs.
							final Long pt = (Long) event.getEventObject();
							getTimer().schedule(new ReconnectTask(), pt.longValue());
						}
						break;

					case 13:
						sent = session.sendNotification(event.getEventObject().toString());
						break;

					case 12:
						sent = sendSettingsChange((SettingData) event.getEventObject());
						break;

					case 10:
						// Deactivation wipes the stores and always pops its event, then skips the
						// common bookkeeping below because the state is already 2.
						deactivateCre();
						popEvent(event.getEventId());
						sent = false;
						pause = 1000;
						continue;

					case 11:
						logger.log(0, "Process CRE event DOWNLOAD_FILE");
						sent = requestFileDownload((CogObject) event.getEventObject());
						if (sent)
							setStatus(16, (CogObject) event.getEventObject());
						break;
					case 14:
						sent = true;
						setStatus(9, (CogObject) event.getEventObject());
						break;
					}

					// A send counts as done only when it reported success and the state is not 12.
					// Session status 305 also pops the event, so a rejected item is dropped rather
					// than retried forever.
					if ((sent && getState() != 12) || session.getStatus() == 305) {
						popEvent(event.getEventId());
						if (sent && event.getEventType() == 3) // once it has left the queue, where the lists look for what is still to send
							setStatus(9, (CogObject) event.getEventObject());
						// After a successful send, a state other than 2 is reset to 1, clearing
						// any transient state the send left.
						if (getState() != 2) {
							setStatus(1, null);
						}
						// Activation, pending-request and deactivation events skip the change-log
						// poll: activation and deactivation change the stores, and the
						// pending-request path already asked for the change log.
						if (event.getEventType() != 1 && event.getEventType() != 7 && event.getEventType() != 6) {
							session.pollChangelog();
							processFileChangeLog();
						}
						sent = false;
						pause = 1000;
					} else if (session.getStatus() != 200) {
						// Retry later with a growing pause, at most five minutes
						protocol.pause();
						// Growing back-off: pauses of 1000, 2000, 3000 ms and so on, capped at
						// 300000 ms (five minutes) from the 300th consecutive failure.
						getTimer().schedule(new TimerRefreshTask(protocol), pause);
						pause = Math.min(5 * 60 * 1000, pause + 1000);
					} else {
						// Status 200 without a pop resets the back-off and leaves the event in the
						// queue for the next pass.
						pause = 1000;
					}
					marker = null;
					event = null;
					System.gc();
				}
			} catch (Exception e) {
				logger.logError(this, "run()", e);
			}
		}
	}

	public synchronized void start() {
		// the event loop runs in its own thread; start one unless it is running
		if (runner == null || !runner.isAlive()) {
			runner = new Thread(this);
			runner.start();
		}
	}

	/**
	 * True before the first start() and after run() has returned.
	 */
	public synchronized boolean isStopped() {
		return runner == null || !runner.isAlive();
	}

	public void stop() {
		// the worker thread ends when it reaches the queue end marker
		protocol.addEmpty();
	}

	public void disconnect() {
		session.closeConnections();
	}

	/**
	 * Restores session ids from records 1 and 2 and, unless the flags mark a pending upgrade, the
	 * sequence id and the three index tables. The order matters: class metadata must be loaded
	 * before the object table, because readObjectTable rejects entries for undefined classes.
	 */
	private void loadSettingsFromRecords() throws NumberFormatException, RecordStoreNotOpenException,
			InvalidRecordIDException, RecordStoreException {
		session.setUserId(defaultDb.getLong(1));
		session.setDeviceId(defaultDb.getLong(2));
		// Upgrade pending: close the database and warn the user
		if (defaultDb.getLong(3) == 13) {
			// 13 is the flag handleErrorCode writes when the server demands an upgrade; the
			// indexes stay unloaded and the database is closed.
			defaultDb.close();
			midlet.logError("upgradewarn");
		} else {
			session.setSeqId(defaultDb.getLong(4));
			loadObjectMetaDataTable();
			loadObjectTable();
			loadScratchTable();
		}
	}

	/**
	 * Caches the JAD "MIDlet-Version" property on first call, with a built-in fallback when the
	 * property is absent; the constructor and activate() compare this value against "cogapp".
	 */
	public static String getAppVersion() {
		if (appVersion == null) {
			appVersion = midlet.getAppProperty("MIDlet-Version");
			if (appVersion == null) {
				appVersion = "4.0.22";
			}
		}
		return appVersion;
	}

	/**
	 * Compares the first and second dot-separated fields only. For example, "4.0.22" and "4.0.3"
	 * are compatible and "4.1.0" and "4.0.22" are not. A side with fewer fields skips that check,
	 * so "4" and "4.3" count as compatible.
	 */
	private static boolean isCompatibleVersion(String myVersion, String theirVersion) {
		String[] myVersions = TextUtils.split(myVersion, '.');
		String[] theirVersions = TextUtils.split(theirVersion, '.');
		if (myVersions.length > 0 && theirVersions.length > 0 && !myVersions[0].equals(theirVersions[0]))
			// Major versions differ - incompatible
			return false;
		if (myVersions.length > 1 && theirVersions.length > 1 && !myVersions[1].equals(theirVersions[1]))
			// Minor versions differ - incompatible
			return false;
		return true;
	}

	/**
	 * Pausing stops run() from taking events, and flag 256 in record 3 makes the next constructor
	 * start the queue paused; errors writing the flag are ignored.
	 */
	public synchronized void suspend() {
		if (!protocol.isPaused()) {
			protocol.pause();
			try {
				setLongRecord(3, 256L);
			} catch (Exception e) {
				// Ignore
			}
		}
	}

	public boolean isSuspended() {
		return protocol.isPaused();
	}

	/**
	 * Undoes suspend(); flag value 1 matches what activate() first writes to record 3.
	 */
	public synchronized void resume() {
		if (protocol.isPaused()) {
			protocol.resume();
			try {
				setLongRecord(3, 1L);
			} catch (Exception e) {
				// Ignore
			}
		}
	}

	/**
	 * Queues an incoming download for the first selected FilePointer property only, then stops
	 * scanning. An object with no selected pointer queues nothing. The result depends only on the
	 * state: false in state 12, otherwise true, so run() pops the event either way outside state
	 * 12.
	 */
	private boolean requestFileDownload(CogObject source) {
		FileObject fp;
		for (int i = 0; i < source.getPropertyCount(); i++) {
			if (source.getProperty(i) instanceof FilePointer
					&& ((FilePointer) source.getProperty(i)).isSelected()) {
				try {
					logger.log(0, "Queue file PDU for object " + source.getObjectId() + " property " + i);
					fp = new FileObject();
					fp.setUserId(session.getUserId());
					fp.setDeviceId(session.getDeviceId());
					fp.setObjectId(source.getObjectId());
					fp.setClassId(source.getClassId());
					fp.setProperties((FilePointer) source.getProperty(i));
					fp.setIncoming(true);
					session.queueFileDownloads(fp);
				} catch (Exception e) {
					logger.logError(this, "sendDownloadRequest()", e);
				}
				break;
			}
		}
		// Download errors inside the loop are only logged; only state 12 makes run() keep the
		// event for a retry.
		if (getState() == 12) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Turns the comma-separated XML entries of record 11 into FileObjects and queues them for
	 * download, then empties the record. It works only with file permission or the alternate
	 * cache. The defaultDb lock keeps addFileChangeLog from appending between the read and the
	 * clear.
	 */
	private void processFileChangeLog() {
		if (!midlet.hasFilePermission() && !ConnectionFactory.useAltCache)
			return;
		FileObject file;
		String[] files;

		synchronized (defaultDb) {
			String log = defaultDb.getString(11);
			// An empty record means nothing was logged since the last pass, and the record is not
			// rewritten.
			if (log.length() > 0) {
				files = TextUtils.split(log, ',');
				for (int i = 0; i < files.length; i++) {
					try {
						file = new FileObject(codec.parse(files[i], false, false));
						session.queueFileDownloads(file);
					} catch (Exception e) {
						logger.logError(this, "readFiles()", e);
					}
				}
				// The record is cleared even when some entries failed to parse, so each entry is
				// tried once.
				try {
					defaultDb.setString(11, "");
				} catch (Exception e) {
					logger.logError(this, "readFiles() Couldn't delete file changelog", e);
				}
			}
		}
	}

	/**
	 * Appends one FileObject as XML to record 11, with a leading comma when the record already
	 * holds data, matching the split in processFileChangeLog; e.g. two calls give "<a/>,<b/>".
	 */
	private synchronized void addFileChangeLog(FileObject file) {
		byte[] record;
		synchronized (defaultDb) { // processFileChangeLog reads and clears the record under this lock
			try {
				if ((record = defaultDb.getRecord(11)) != null && record.length != 0) {
					byte[] add = new StringBuffer().append(",").append(file.toXml()).toString().getBytes();
					byte[] newRecord = new byte[record.length + add.length];
					System.arraycopy(record, 0, newRecord, 0, record.length);
					System.arraycopy(add, 0, newRecord, record.length, add.length);
					defaultDb.setRecord(11, newRecord);
				} else {
					byte[] newRecord = file.toXml().toString().getBytes();
					defaultDb.setRecord(11, newRecord);
				}
			} catch (Exception e) {
				logger.logError(this, "addFileChangeLog()", e);
			}
		}
	}

	/**
	 * Like setStatus, but the queued event carries both objects while the stored state data is the
	 * second; updateObject uses it to pass the old and new copies.
	 */
	public synchronized void setStatusWithData(final int newState, final Object object, final Object object2) {
		state = newState;
		stateData = object2;
		notify();
		queueLocal(new DataEvent(newState, object, object2));
	}

	/**
	 * The state and data change first and notify() wakes any thread waiting on this monitor, so
	 * listeners handling the queued event see the new state through getState().
	 */
	public synchronized void setStatus(final int newState, final Object object) {
		state = newState;
		stateData = object;
		notify();
		queueLocal(new DataEvent(newState, object));
	}

	// Various methods for accessing record store
	private int addStringRecord(String data) throws Exception {
		return defaultDb.addString(data);
	}

	private int addLongRecord(long data) throws Exception {
		return defaultDb.addLong(data);
	}

	private int addRecordTo(RecordDatabase db, byte[] data) throws Exception {
		return db.addRecord(data);
	}

	public void setRecord(RecordDatabase db, int id, byte[] data) throws Exception {
		db.setRecord(id, data);
	}

	/**
	 * Record 6 is read back by readFileChangeLog; write errors are ignored.
	 */
	public void writeFileChangeLog(byte[] record) {
		try {
			setRecord(defaultDb, 6, record);
		} catch (Exception e) {
		}
	}

	public void deleteRecord(RecordDatabase db, int id) throws Exception {
		db.deleteRecord(id);
	}

	public byte[] getRecord(RecordDatabase db, int id) throws Exception {
		return db.getRecord(id);
	}

	public byte[] readFileChangeLog() throws Exception {
		return getRecord(defaultDb, 6);
	}

	/**
	 * Objects of a class mapped in objectDbNames live in that slot's store once it is open; all
	 * others, and all classes before openDatabases, use defaultDb.
	 */
	private RecordDatabase dbForClass(Long classId) {
		Integer dbId = (Integer) objectDbNames.get(classId);
		if (dbId != null && databaseMap[dbId.intValue()] != null)
			return databaseMap[dbId.intValue()];
		else
			return defaultDb;
	}

	private synchronized void setLongRecord(int id, long data) throws Exception {
		defaultDb.setLong(id, data);
	}

	private void setStringRecord(int id, String data) throws Exception {
		defaultDb.setString(id, data);
	}

	/**
	 * Writes record 3, which also holds the suspend flag (256), the active flag (1) and the
	 * upgrade flag (13).
	 */
	public synchronized void setFlagsRecord(long data) throws Exception {
		setLongRecord(3, data);
	}

	// Listener methods

	public void addListener(EventListener2 listener) {
		if (!listeners.contains(listener))
			listeners.addElement(listener);
	}

	public void addProgressListener(ProgressListener pl) {
		synchronized (progressListeners) {
			if (!progressListeners.contains(pl)) {
				progressListeners.addElement(pl);
			}
		}
	}

	public void removeListener(EventListener2 listener) {
		synchronized (progressListeners) {
			listeners.removeElement(listener);
		}
	}

	public void clearSubscriptions() {
		listeners.removeAllElements();
	}

	public void removeProgressListener(ProgressListener pl) {
		progressListeners.removeElement(pl);
	}

	public synchronized int getState() {
		return state;
	}

	public synchronized Object getStateData() {
		return stateData;
	}

	public int getQueueSize() {
		return protocol.count();
	}

	public int countOfType(int type) {
		return protocol.countType(type);
	}

	public int countQueuedObjects(long classId) {
		return countMatchingObjects(3, classId);
	}

	/**
	 * Counts queued events of the given type whose payload is a CogObject of the class; null
	 * payloads are skipped.
	 */
	public int countMatchingObjects(int type, long classId) {
		Vector inType = protocol.getObjectsOfType(type);
		int size = 0;
		CogObject compare;
		for (int i = 0, limit = inType.size(); i < limit; i++) {
			compare = (CogObject) inType.elementAt(i);
			if (compare != null && compare.getClassId() == classId) {
				size++;
			}
		}
		return size;
	}

	public Vector getObjectsOfType(int type) {
		return protocol.getObjectsOfType(type);
	}

	/**
	 * Looks only at queued send-object events (type 3) of class 113 and compares each one's
	 * ProfileItem record id with contactId.
	 */
	public boolean hasFileForId(long contactId) {
		Vector items = protocol.getObjectsOfType(3);
		int len = items.size();
		CogObject obj = null;
		ProfileItem item = null;
		for (int i = 0; i < len; i++) {
			obj = (CogObject) items.elementAt(i);
			if (obj != null && obj.getClassId() == 113L) {
				item = new ProfileItem(obj);
				if (item.getRecordId() == contactId)
					return true;
			}
		}
		return false;
	}

	/**
	 * Counts queued type-3 objects of class 115 whose ItemRecord id equals accountId.
	 */
	public int countQueued(long accountId) {
		Vector items = protocol.getObjectsOfType(3);
		int count = 0;
		CogObject obj = null;
		for (int i = 0; i < items.size(); i++) {
			obj = (CogObject) items.elementAt(i);
			if (obj != null && obj.getClassId() == 115L && new ItemRecord(obj).getId() == accountId)
				count++;
		}
		return count;
	}

	/**
	 * For each queued type-3 object linked to linkId in the class, removes only the first queued
	 * event carrying that object id.
	 */
	public void deleteLinkedObjects(long classId, long linkId) {
		Vector items = ItemRecord.filterByLink(linkId, classId, protocol.getObjectsOfType(3));
		CogObject obj;
		for (int i = 0; i < items.size(); i++) {
			obj = ((CogObject) items.elementAt(i));
			removeFirstEvent(obj.getObjectId());
		}
	}

	/**
	 * Matches by searching the decimal text of id inside each queued class-113 item's uploads
	 * string.
	 */
	public boolean hasEntryWithId(long id) {
		Vector items = protocol.getObjectsOfType(3);
		int len = items.size();
		CogObject obj = null;
		ProfileItem item = null;
		for (int i = 0; i < len; i++) {
			obj = (CogObject) items.elementAt(i);
			if (obj != null && obj.getClassId() == 113L) {
				item = new ProfileItem(obj);
				if (item.getUploads().indexOf(String.valueOf(id)) != -1)
					return true;
			}
		}
		return false;
	}

	public Vector getListeners() {
		return listeners;
	}

	public EventQueue getEventQueue() {
		return eventQueue;
	}

	public boolean containsEvent(int type, long objId) {
		return protocol.containsEvent(type, objId);
	}

	/**
	 * Drops every queued outgoing event; the state returns to 1 only when stores exist and the
	 * engine is not in state 2.
	 */
	public synchronized void resetSession() {
		protocol.clearQueue();
		if (getState() != 2 && defaultDb != null) {
			setStatus(1, null);
		}
	}

	public synchronized void clearPending() {
		protocol.reset();
	}

	public synchronized void removeFirstEvent(long objectId) {
		protocol.removeFirstMatch(objectId);
	}

	public synchronized boolean isFirstEvent(long objId) {
		return protocol.isFirst(objId);
	}

	// the loop's pops take the engine first, as its other queue changes do: the queue calls back into the engine
	private synchronized void popEvent(int eventId) {
		protocol.popIfFirst(eventId);
	}

	public synchronized void removeMatchingEvents(long objId, int type) {
		protocol.removeMatching(objId, type);
	}

	/**
	 * Event ids come from a static counter starting at 0, so they are only unique within one run
	 * of the application.
	 */
	public synchronized void enqueue(DataEvent event) {
		event.setEventId(nextEventId++);
		protocol.addLast(event);
	}

	public synchronized void queueValueEvent(ValueEvent event) {
		eventQueue.addLast(event);
	}

	/**
	 * Used by setStatus for status events so they go to the UI dispatcher rather than to the
	 * server.
	 */
	private synchronized void queueLocal(DataEvent event) {
		eventQueue.addLast(event);
	}

	/**
	 * The order matters. The session stops first, then both queues get end markers, and the wait
	 * of up to 30 seconds lets queued status events reach listeners before the databases close.
	 * The shared timer is cancelled and nulled, so getTimer() later builds a new one.
	 */
	public void shutdown() {
		logger.log(0, "Shutdown");
		session.shutdown();
		logger.log(0, "protocol.shutDown()");
		protocol.addEmpty();
		logger.log(0, "protocol.addQueueEnd()");
		eventQueue.addEmpty();
		logger.log(0, "eventQueue.waitOnEmptyQueue()");
		try {
			eventQueue.waitOnEmptyQueue(30 * 1000);
		} catch (InterruptedException ie) {
		}
		logger.log(0, "defaultDatabase.close()");

		if (defaultDb != null) {
			try {
				defaultDb.close();
			} catch (Exception e) {
				logger.logError(this, "shutdown()", e);
			}
			defaultDb = null;
			logger.log(0, "Default database closed");
		}

		for (int i = 0; i < databaseMap.length; i++) {
			if (databaseMap[i] != null) {
				try {
					databaseMap[i].close();
				} catch (Exception e) {
					logger.logError(this, "shutdown()", e);
				}
				databaseMap[i] = null;
				logger.log(0, "Database " + i + " closed");
			}
		}
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		logger.close();
	}

	private boolean sendDeactivate() {
		session.sendDeactivate();
		return true;
	}

	/**
	 * Deletes the default store "cogdb" and every open "cogdbN" store, nulls their references and
	 * clears all three in-memory indexes; the "cogapp" version store is left in place.
	 */
	private synchronized void deactivateDatabases() {

		if (defaultDb != null) {
			try {
				defaultDb.deleteStore("cogdb");
			} catch (Exception e) {
				logger.logError(this, "deactivateDB()", e);
			}
			defaultDb = null;
		}
		for (int i = 0; i < databaseMap.length; i++) {
			if (databaseMap[i] != null) {
				try {
					databaseMap[i].deleteStore("cogdb" + i);
				} catch (Exception e) {
					logger.logError(this, "shutdown()", e);
				}
				databaseMap[i] = null;
			}
		}
		objectClasses.clear();
		objectTables.clear();
		scratchTable.clear();
	}

	/**
	 * An object of an undefined class is sent as an add event. For a defined class, the object is
	 * applied only when its snapshot state value exceeds the stored class state. Then every stored
	 * object of that class is updated from it silently, without UI events, and the add event is
	 * queued. Otherwise nothing happens.
	 */
	public void syncObject(CogObject object) {
		long objClass = object.getClassId();
		if (!containsClass(objClass)) {
			enqueue(new DataEvent(2, object));
		} else {
			CogState classState = getClassState(objClass);
			if (object.toSnapshot().getStateValue() > classState.getStateValue()) {
				CogObject[] current = getObjects(objClass);
				for (int i = 0; i < current.length; i++) {
					current[i].updateFrom(object);
					updateObject(current[i], true);
				}
				enqueue(new DataEvent(2, object));
			}
		}
	}

	public boolean containsClass(long classId) {
		return objectClasses.containsKey(new Long(classId));
	}

	public CogState getClassState(long classId) {
		return (CogState) objectClasses.get(new Long(classId));
	}

	/**
	 * Registers the class snapshot with an empty object index and rewrites record 8; a class
	 * defined again gets a new empty index in place of its old one.
	 */
	public void defineClass(CogObject object) {
		Long classObj = new Long(object.getClassId());
		objectClasses.put(classObj, object.toSnapshot());
		objectTables.put(classObj, new Hashtable());
		persistObjectMetaDataTable();
	}

	// Load class and object index data

	private void loadObjectMetaDataTable() {
		ByteArrayInputStream is = null;
		DataInputStream dis = null;
		byte[] table = null;
		try {
			// An empty record 8 means no classes; writeObjectClasses writes nothing when there are
			// none, so both sides agree.
			if ((table = defaultDb.getRecord(8)) == null || table.length == 0) {
				logger.log(3, "Object meta data table record missing.");
				return;
			}
			is = new ByteArrayInputStream(table);
			dis = new DataInputStream(is);
			readObjectClasses(dis);
		} catch (Exception e) {
			logger.logError(this, "loadObjectMetaDataTable()", e);
		} finally {
			if (dis != null) {
				try {
					dis.close();
				} catch (IOException e) {
					logger.logError(this, "loadObjectMetaDataTable():finally", e);
				}
				dis = null;
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					logger.logError(this, "loadObjectMetaDataTable():finally", e);
				}
				is = null;
			}
		}
	}

	/**
	 * Record layout: an int count followed by that many CogState encodings; each class also gets
	 * an empty object index that readObjectTable fills afterwards.
	 */
	private void readObjectClasses(DataInputStream dis) throws Exception {
		int recordSize = dis.readInt();
		CogState cs = null;
		for (int i = 0; i < recordSize; i++) {
			cs = new CogState(dis);
			Long classObj = new Long(cs.getObjectId());
			objectClasses.put(classObj, cs);
			objectTables.put(classObj, new Hashtable());
		}
	}

	/**
	 * Rewrites record 8 with the full class list; errors are logged and the in-memory table stays
	 * as it is.
	 */
	private synchronized void persistObjectMetaDataTable() {
		ByteArrayOutputStream os = null;
		DataOutputStream dos = null;
		try {
			os = new ByteArrayOutputStream();
			dos = new DataOutputStream(os);
			writeObjectClasses(dos);
			setRecord(defaultDb, 8, os.toByteArray());
		} catch (Exception e) {
			logger.logError(this, "persistObjectMetaDataTable()", e);
		} finally {
			if (dos != null) {
				try {
					dos.close();
				} catch (IOException e) {
					logger.logError(this, "persistObjectMetaDataTable():finally", e);
				}
				dos = null;
			}
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					logger.logError(this, "persistObjectMetaDataTable():finally", e);
				}
				os = null;
			}
		}
	}

	/**
	 * With no classes it writes zero bytes instead of a zero count.
	 */
	private void writeObjectClasses(DataOutputStream dos) throws Exception {
		if (objectClasses.size() > 0) {
			dos.writeInt(objectClasses.size());
			Enumeration e = objectClasses.elements();
			CogState cs = null;
			while (e.hasMoreElements()) {
				cs = (CogState) e.nextElement();
				dos.write(cs.toBytes());
			}
			dos.flush();
		}
	}

	/**
	 * False both for an undefined class and for one with no stored objects.
	 */
	public synchronized boolean hasObjects(long classId) {
		Hashtable table = (Hashtable) objectTables.get(new Long(classId));
		return table == null ? false : !table.isEmpty();
	}

	/**
	 * Loads every stored object of the class from its record until one matches, so the cost grows
	 * with the number of stored objects.
	 */
	public synchronized boolean hasMatchingObject(long classId, MatchCriterion criterion) {
		Long classObj = new Long(classId);
		Hashtable table = (Hashtable) objectTables.get(classObj);
		if (table == null) {
			return false;
		}
		CogObject object = null;
		Enumeration ids = table.keys();
		Long objId = null;
		while (ids.hasMoreElements()) {
			objId = (Long) ids.nextElement();
			object = loadObject(classObj, objId, ((Integer) table.get(objId)).intValue());
			if (criterion.matches(object))
				return true;
		}
		return false;
	}

	public synchronized int getObjectCount(long classId) {
		Hashtable table = (Hashtable) objectTables.get(new Long(classId));
		return table == null ? 0 : table.size();
	}

	public synchronized CogObject getFirstObject(long classId) {
		return findObject(classId, null);
	}

	/**
	 * A null criterion returns the first object in the index's Hashtable order, which is not
	 * insertion order.
	 */
	public synchronized CogObject findObject(long classId, MatchCriterion criterion) {
		Long classObj = new Long(classId);
		Hashtable table = (Hashtable) objectTables.get(classObj);
		if (table == null) {
			return null;
		}
		CogObject object = null;
		Enumeration ids = table.keys();
		Long objId = null;
		while (ids.hasMoreElements()) {
			objId = (Long) ids.nextElement();
			object = loadObject(classObj, objId, ((Integer) table.get(objId)).intValue());
			if (criterion == null || criterion.matches(object))
				return object;
		}
		return null;
	}

	/**
	 * Returns null when the class is undefined or the object id has no record.
	 */
	public synchronized CogObject getObject(long classId, long objectId) {
		Long classObj = new Long(classId);
		Long objIdObj = new Long(objectId);
		Integer record = getObjectSlot(classObj, objIdObj);
		if (record == null)
			return null;
		return loadObject(classObj, objIdObj, record.intValue());
	}

	public synchronized CogObject[] getObjects(long classId) {
		return findObjects(classId, null);
	}

	/**
	 * Collects every matching object, in Hashtable order, into objectBuffer and copies them into
	 * an exact-size array; an undefined class yields an empty array.
	 */
	public synchronized CogObject[] findObjects(long classId, MatchCriterion criterion) {
		Long classObj = new Long(classId);
		Hashtable table = (Hashtable) objectTables.get(classObj);
		if (table == null) {
			logger.log(1, "No object table for class " + classObj);
			return new CogObject[0];
		}
		Enumeration ids = table.keys();
		CogObject object = null;
		Long objId = null;
		int limit = 0;
		while (ids.hasMoreElements()) {
			objId = (Long) ids.nextElement();
			object = loadObject(classObj, objId, ((Integer) table.get(objId)).intValue());
			if (criterion == null || criterion.matches(object)) {
				// Doubles the buffer when full, e.g. 300 to 600 on the 301st match; the larger
				// buffer is kept for later calls.
				if (limit == objectBuffer.length) {
					logger.log(1, "Buffer size of " + objectBuffer.length
							+ " is insufficient for class " + classObj);
					CogObject[] oldBuffer = objectBuffer;
					objectBuffer = new CogObject[oldBuffer.length * 2];
					System.arraycopy(oldBuffer, 0, objectBuffer, 0, oldBuffer.length);
				}
				objectBuffer[limit++] = object;
			}
		}
		CogObject[] shortResult = new CogObject[limit];
		System.arraycopy(objectBuffer, 0, shortResult, 0, limit);
		return shortResult;
	}

	/**
	 * Only setting id 5 is stored, in scratch index 19; other ids are ignored.
	 */
	private synchronized void persistSetting(SettingData setting) {
		switch ((int) setting.getId()) {
		case 5:
			try {
				setScratchString(19, setting.getValue());
			} catch (Exception e) {
				logger.logError(this, "persistSetting():MAX_UPLOAD_SIZE", e);
			}
			break;
		}
	}

	/**
	 * Increments and stores the counter in record 5. activate() seeds it with the device id
	 * shifted left 24 bits, e.g. device id 3 gives 50331648, so the first call returns 50331649.
	 * On an error it returns 0.
	 */
	public synchronized long getNextObjectId() {
		long fileId = 0;
		try {
			fileId = defaultDb.getLong(5) + 1;
			setLongRecord(5, fileId);
		} catch (Exception e) {
			logger.logError(this, "getNextObjectID()", e);
		}
		return fileId;
	}

	public synchronized void persistObject(CogObject object) {
		saveObject(object, false);
	}

	/**
	 * Requires the class to be defined. Serializes the object state to XML and adds a new record
	 * in the class's store. It then maps the object id to that record, rewrites index record 7
	 * and, unless silent, posts state 6.
	 */
	public synchronized void saveObject(CogObject object, boolean silent) {
		if (object == null)
			return;
		Long classObj = new Long(object.getClassId());
		Hashtable table = (Hashtable) objectTables.get(classObj);
		if (table == null) {
			logger.log(1, "Define class " + classObj + " before persisting object");
			return;
		}
		try {
			String xml = codec.serialize(object.toState(), false, false);
			byte[] data = xml.getBytes();
			// Each call adds a new record; the object id is pointed at the newest one.
			int record = addRecordTo(dbForClass(classObj), data);
			table.put(new Long(object.getObjectId()), new Integer(record));
			persistObjectTable();
			if (!silent) {
				setStatus(6, object);
			}
		} catch (Exception e) {
			logger.logError(this, "persistObject()", e);
		}
	}

	/**
	 * Overwrites the object's existing record in place. It posts state 7 with the old copy, read
	 * before the write, and the new one unless silent. An object with no index entry is only
	 * logged.
	 */
	public synchronized void updateObject(CogObject object, boolean silent) {
		if (object == null) {
			logger.log(1, "Can't update null object");
			return;
		}
		Long classObj = new Long(object.getClassId());
		Long objIdObj = new Long(object.getObjectId());
		Integer record = getObjectSlot(classObj, objIdObj);
		if (record == null) {
			logger.log(1, "Can't retrieve " + classObj + " " + objIdObj);
		} else {
			CogObject old = loadObject(classObj, objIdObj, record.intValue());
			try {
				String xml = codec.serialize(object.toState(), false, false);
				byte[] data = xml.getBytes();
				setRecord(dbForClass(classObj), record.intValue(), data);
			} catch (Exception e) {
				logger.logError(this, "updateObject", e);
			}
			if (!silent) {
				setStatusWithData(7, old, object);
			}
		}
	}

	/**
	 * Silently ignores null objects, undefined classes and unknown ids. Otherwise it deletes the
	 * record, drops the index entry, rewrites record 7 and posts state 8.
	 */
	public synchronized void deleteObject(final CogObject object) {
		if (object == null)
			return;
		Long classObj = new Long(object.getClassId());
		Long objIdObj = new Long(object.getObjectId());
		Hashtable table = (Hashtable) objectTables.get(classObj);
		if (table == null) {
			return;
		}
		Integer record = (Integer) table.get(objIdObj);
		if (record == null) {
			return;
		}
		try {
			deleteRecord(dbForClass(classObj), record.intValue());
			table.remove(objIdObj);
			persistObjectTable();
			setStatus(8, object);
		} catch (Exception e) {
			logger.logError(this, "deleteObject()", e);
		}
	}

	private Integer getObjectSlot(Long classObj, Long objIdObj) {
		Hashtable table = (Hashtable) objectTables.get(classObj);
		if (table == null) {
			return null;
		}
		return (Integer) table.get(objIdObj);
	}

	/**
	 * Builds the object from its class snapshot and fills it from the stored XML. On a read or
	 * parse error it logs and returns whatever was built so far.
	 */
	private synchronized CogObject loadObject(Long classObj, Long objIdObj, int record) {
		XmlElement document = null;
		CogObject result = null;
		String xml = null;
		try {
			CogState cs = (CogState) objectClasses.get(classObj);
			result = new CogObject(5025L, classObj.longValue(), objIdObj.longValue(), cs);
			xml = new String(getRecord(dbForClass(classObj), record));
			document = codec.parse(xml, false, false);
			result.setFromXml(document);
		} catch (Exception e) {
			logger.logError(this, "loadObject()", e);
		}
		return result;
	}

	// OBJECT TABLE - an index table with constant-size records
	private void loadObjectTable() {
		byte[] table = null;
		ByteArrayInputStream is = null;
		DataInputStream dis = null;
		try {
			// An empty record 7 leaves every class's index empty.
			if ((table = defaultDb.getRecord(7)) == null || table.length == 0) {
				logger.log(3, "Object table record missing.");
				return;
			}
			is = new ByteArrayInputStream(table);
			dis = new DataInputStream(is);
			readObjectTable(dis);
		} catch (Exception e) {
			logger.logError(this, "loadObjectTable()", e);
		} finally {
			if (dis != null) {
				try {
					dis.close();
				} catch (IOException e) {
					logger.logError(this, "loadObjectTable():finally", e);
				}
				dis = null;
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					logger.logError(this, "loadObjectTable():finally", e);
				}
				is = null;
			}

		}
	}

	/**
	 * Each entry is 20 bytes: long class id, long object id, int record id. A trailing fragment
	 * shorter than 20 bytes is ignored. An entry for an undefined class stops the load with an
	 * IOException, keeping the entries read before it.
	 */
	private void readObjectTable(DataInputStream dis) throws Exception {
		long classId, objId;
		while (dis.available() >= 20) {
			classId = dis.readLong();
			objId = dis.readLong();
			int record = dis.readInt();
			Hashtable table = (Hashtable) objectTables.get(new Long(classId));
			if (table == null) {
				throw new IOException("Undefined class");
			}
			table.put(new Long(objId), new Integer(record));
		}
	}

	/**
	 * Rewrites record 7 from all indexes after each save or delete, so its size grows with the
	 * total number of stored objects.
	 */
	private synchronized void persistObjectTable() {
		ByteArrayOutputStream os = null;
		DataOutputStream dos = null;
		try {
			os = new ByteArrayOutputStream();
			dos = new DataOutputStream(os);
			writeObjectTable(dos);
			setRecord(defaultDb, 7, os.toByteArray());
		} catch (Exception e) {
			logger.logError(this, "persistObjectTable()", e);
		} finally {
			if (dos != null) {
				try {
					dos.close();
				} catch (IOException e) {
					logger.logError(this, "persistObjectTable():finally", e);
				}
				dos = null;
			}
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					logger.logError(this, "persistObjectTable():finally", e);
				}
				os = null;
			}
		}
	}

	/**
	 * Writes one 20-byte entry per stored object, in the layout readObjectTable expects.
	 */
	private synchronized void writeObjectTable(DataOutputStream dos) throws Exception {
		Enumeration enumLong = objectTables.keys();
		Long currKey = null;
		Hashtable record = null;
		Long objId;
		Integer posRow;
		Enumeration intEnum;
		while (enumLong.hasMoreElements()) {
			currKey = (Long) enumLong.nextElement();
			record = (Hashtable) objectTables.get(currKey);
			intEnum = record.keys();
			while (intEnum.hasMoreElements()) {
				objId = (Long) intEnum.nextElement();
				posRow = (Integer) record.get(objId);
				dos.writeLong(currKey.longValue());
				dos.writeLong(objId.longValue());
				dos.writeInt(posRow.intValue());
			}
		}
	}

	// SCRATCH TABLE - maps scratch indexes to record ids
	private void loadScratchTable() {
		// Record 10 holds pairs of ints, scratch index then record id, 8 bytes per pair.
		try {
			byte[] table = defaultDb.getRecord(10);
			if (table != null && table.length > 0) {
				ByteArrayInputStream bais = new ByteArrayInputStream(table);
				DataInputStream dis = new DataInputStream(bais);
				Integer first = null, second = null;
				try {
					// Reading stops at the IOException from running out of bytes; pairs read up to
					// that point are kept.
					while (true) {
						first = new Integer(dis.readInt());
						second = new Integer(dis.readInt());
						scratchTable.put(first, second);
					}
				} catch (IOException e) {
					// End of file
				} finally {
					if (dis != null) {
						try {
							dis.close();
						} catch (Exception e) {
							logger.logError(this, "loadScratchTable():finally", e);
						}
					}
					if (bais != null) {
						try {
							bais.close();
						} catch (Exception e) {
							logger.logError(this, "loadScratchTable():finally", e);
						}
					}
					dis = null;
					bais = null;
				}
			}
		} catch (RecordStoreException e) {
			logger.logError(this, "loadScratchTable()", e);
		}
	}

	/**
	 * Enumerating keys and elements of the same Hashtable visits them in matching order, which
	 * keeps each index paired with its record id. Write errors are ignored.
	 */
	private synchronized void persistScratchTable() {
		Enumeration first = scratchTable.keys();
		Enumeration second = scratchTable.elements();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		Integer dataFirst = null;
		Integer dataSecond = null;
		try {
			while (first.hasMoreElements()) {
				dataFirst = (Integer) first.nextElement();
				dataSecond = (Integer) second.nextElement();
				dos.writeInt(dataFirst.intValue());
				dos.writeInt(dataSecond.intValue());
			}
			dos.flush();
		} catch (IOException e) {
			// Shouldn't happen - output stream
		}
		try {
			setRecord(defaultDb, 10, baos.toByteArray());
		} catch (Exception e) {
		} finally {
			if (dos != null) {
				try {
					dos.close();
				} catch (Exception e) {
					logger.logError(this, "persistScratchTable():finally", e);
				}
			}
			if (baos != null) {
				try {
					baos.close();
				} catch (Exception e) {
					logger.logError(this, "persistScratchTable():finally", e);
				}
			}
			first = null;
			second = null;
			baos = null;
			dos = null;
		}
	}

	/**
	 * An index with no entry yields "" without touching the store.
	 */
	public synchronized String getScratchString(int index) throws Exception {
		Integer key = new Integer(index);
		Integer val = (Integer) scratchTable.get(key);
		if (val == null) {
			return "";
		} else
			return defaultDb.getString(val.intValue());
	}

	public synchronized void addScratchString(int index, String what) throws Exception {
		int record = addStringRecord(what);
		scratchTable.put(new Integer(index), new Integer(record));
		persistScratchTable();
	}

	/**
	 * The first write to an index adds a new record and rewrites record 10; later writes overwrite
	 * that record in place.
	 */
	public synchronized void setScratchString(int index, String what) throws Exception {
		Integer key = new Integer(index);
		Integer val = (Integer) scratchTable.get(key);
		if (val == null) {
			addScratchString(index, what);
		} else {
			setStringRecord(val.intValue(), what);
		}
	}

	/**
	 * An index with no entry yields 0.
	 */
	public synchronized long getScratchLong(int index) throws Exception {
		Integer key = new Integer(index);
		Integer val = (Integer) scratchTable.get(key);
		if (val == null) {
			return 0;
		} else
			return defaultDb.getLong(val.intValue());
	}

	public synchronized void addScratchLong(int index, long what) throws Exception {
		int record = addLongRecord(what);
		scratchTable.put(new Integer(index), new Integer(record));
		persistScratchTable();
	}

	/**
	 * Same rules as setScratchString, for long values.
	 */
	public synchronized void setScratchLong(int index, long what) throws Exception {
		Integer key = new Integer(index);
		Integer val = (Integer) scratchTable.get(key);
		if (val == null) {
			addScratchLong(index, what);
		} else {
			setLongRecord(val.intValue(), what);
		}
	}

	/**
	 * The send result itself is not checked: the event counts as sent unless the session left the
	 * state at 12 or 2.
	 */
	private boolean sendDeleteObject(CogObject object) {
		session.sendDeleteObject(object);
		if (getState() == 12
				|| getState() == 2)
			return false;
		return true;
	}

	/**
	 * Asks the server for its change log and then processes queued file entries. States 12 and 2
	 * keep the event for a retry.
	 */
	private boolean sendPendingRequests() {
		try {
			session.requestChangelog();
			if (getState() == 12
					|| getState() == 2)
				return false;
			processFileChangeLog();
			return true;
		} catch (NullPointerException npe) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Session status 305 means the update was refused; the local copy is deleted, and run() also
	 * pops the event on 305.
	 */
	private boolean sendUpdateObject(CogObject updated) {
		session.sendUpdateObject(updated);
		if (session.getStatus() == 305) {
			deleteObject(updated);
		}
		if (getState() == 12
				|| getState() == 2) {
			return false;
		}
		return true;
	}

	private boolean sendSettingsChange(SettingData set) {
		session.sendSettingsChange(set);
		if (getState() == 12
				|| getState() == 2) {
			return false;
		}
		return true;
	}

	private boolean sendObject(CogObject object) {
		session.sendObject(object);
		if (session.getStatus() == 305) {
			deleteObject(object);
		}
		if (getState() == 12
				|| getState() == 2) {
			return false;
		}
		return true;
	}

	/**
	 * A JAD property overrides the address built from the localized "dcmip" resource.
	 */
	private void initServerAddress() {
		serverAddress = midlet.getAppProperty("Serv-Addr");
		serverAddress = serverAddress == null ? resources.getString("dcmip") + "/dcmx/DCMX"
				: serverAddress;
	}

	private void initFileServerAddress() {
		fileServerAddress = midlet.getAppProperty("Serv-FileAddr");
		fileServerAddress = fileServerAddress == null ? resources.getString("fdcmip") + "/dcmx/FILE"
				: fileServerAddress;
	}

	/**
	 * Cached after the first call. The JAD "Dev-Type" property overrides the reported model.
	 * Branches are tested in order and the first matching substring wins, so a specific model name
	 * is caught before the general brand test that would also match it. An unmatched model gives
	 * 0.
	 */
	public static int getDeviceType() {
		if (deviceType != -1)
			return deviceType;
		String type;
		if (midlet.getAppProperty("Dev-Type") == null) {
			type = SyncThread.deviceModel;
		} else {
			type = midlet.getAppProperty("Dev-Type");
		}
		if (type.indexOf("Nokia6230") > -1) {
			deviceType = 2;
		} else if (type.indexOf("Nokia6111") > -1) {
			deviceType = 17;
		} else if (type.indexOf("wtk-emulator") > -1) {
			deviceType = 12;
		} else if (type.indexOf("SonyEricssonK750/JAVASDK") > -1 || type.indexOf("emulator") > -1) {
			deviceType = 4;
		} else if (type.indexOf("SonyEricssonK750i") > -1) {
			deviceType = 3;
		} else if (type.indexOf("SonyEricssonK810i") > -1) {
			deviceType = 25;
		} else if (type.indexOf("SonyEricssonT650i") > -1) {
			deviceType = 24;
		} else if (type.indexOf("SonyEricssonK610i") > -1) {
			deviceType = 16;
		} else if (type.indexOf("SonyEricssonW880i") > -1) {
			deviceType = 23;
		} else if (type.indexOf("SonyEricssonW910i") > -1) {
			deviceType = 22;
		} else if (type.indexOf("SonyEricssonW610i") > -1) {
			deviceType = 15;
		} else if (type.indexOf("SonyEricssonK610i") > -1) {
			deviceType = 16;
		} else if (type.indexOf("SonyEricsson") > -1) {
			deviceType = 3;
		} else if (type.indexOf("V3x") > -1) {
			deviceType = 5;
		} else if (type.indexOf("K3") > -1) {
			deviceType = 5;
		} else if (type.indexOf("RAZRV6") > -1) {
			deviceType = 5;
		} else if (type.indexOf("K1") > -1) {
			deviceType = 10;
		} else if (type.indexOf("V3i") > -1) {
			deviceType = 10;
		} else if (type.indexOf("Z3") > -1) {
			deviceType = 10;
		} else if (type.indexOf("Nokia") > -1) {
			deviceType = 2;
		} else if (type.indexOf("75") > -1 && SyncThread.deviceModel.indexOf("S") > -1) {
			deviceType = 1;
		} else if (type.indexOf("SIE") > -1) {
			deviceType = 1;
		} else if (type.indexOf("BENQ-EF81") > -1) {
			deviceType = 9;
		} else if (type.indexOf("canary") > -1) {
			deviceType = 10;
		} else if (type.indexOf("capri") > -1) {
			deviceType = 10;
		} else if (type.indexOf("hawaii") > -1) {
			deviceType = 10;
		} else if (type.indexOf("volans") > -1) {
			deviceType = 5;
		} else if (type.indexOf("motolinux") > -1) {
			deviceType = 13;
		} else if (type.indexOf("samsung") > -1) {
			deviceType = 6;
		} else {
			// 0 is also the value that getErrorKey and handleErrorCode do not single out.
			deviceType = 0;
		}
		return deviceType;
	}

	/**
	 * The JAD "Download-Variant" property, or "1" when absent.
	 */
	public static String getDownloadVariant() {
		String variant;
		variant = midlet.getAppProperty("Download-Variant");
		if (variant == null) {
			variant = "1";
		}
		return variant;
	}

	/**
	 * Listed models are class 0. Other devices are classed by the width of a fresh empty Form: up
	 * to 128 gives 0, up to 220 gives 1, wider gives 2; e.g. 176 gives 1 and 240 gives 2. The
	 * value is cached.
	 */
	public static int getScreenClass() {
		if (screenClass != -1)
			return screenClass;
		if (SyncThread.deviceModel.indexOf("Nokia6230") > -1) {
			screenClass = 0;
		} else if (SyncThread.deviceModel.indexOf("SonyEricssonW300i") > -1) {
			screenClass = 0;
		} else if (SyncThread.deviceModel.indexOf("SonyEricssonZ530i") > -1) {
			screenClass = 0;
		} else if (SyncThread.deviceModel.indexOf("SonyEricssonZ520i") > -1) {
			screenClass = 0;
		} else if (SyncThread.deviceModel.indexOf("Nokia6111") > -1) {
			screenClass = 0;
		} else if (SyncThread.deviceModel.indexOf("SIE-S75") > -1) {
			screenClass = 0;
		} else if (SyncThread.deviceModel.indexOf("SIE-SL75") > -1) {
			screenClass = 0;
		} else if (SyncThread.deviceModel.indexOf("SIE-E71") > -1) {
			screenClass = 0;
		} else if (SyncThread.deviceModel.indexOf("SIE-EL71") > -1) {
			screenClass = 0;
		} else if (SyncThread.deviceModel.indexOf("SIE-C81") > -1) {
			screenClass = 0;
		} else if (SyncThread.deviceModel.indexOf("SIE-M81") > -1) {
			screenClass = 0;
		} else {
			// Classify by the width of an empty form
			Form measureForm = new Form("");
			if (measureForm.getWidth() <= 128) {
				screenClass = 0;
			} else if (measureForm.getWidth() <= 220) {
				screenClass = 1;
			} else {
				screenClass = 2;
			}
		}
		return screenClass;
	}

	public static Logger getLogger() {
		return logger;
	}

	/**
	 * True when the optional FileConnection API reports a version.
	 */
	public static boolean hasFileConnectionSupport() {
		return System.getProperty("microedition.io.file.FileConnection.version") != null;
	}

	private boolean sendAddObject(CogObject object) {
		session.sendAddObject(object);
		if (getState() == 12
				|| getState() == 2)
			return false;
		return true;
	}

	/**
	 * Creates a fresh local store after the server accepts activation. The add order sets the
	 * record ids the rest of the class reads: 1 user id, 2 device id, 3 flags, 4 sequence id, 5
	 * object id counter, then empty records 6 to 11. Any store error sets state 12 and returns
	 * false, so run() drops the request.
	 */
	private boolean activate(ActivateRequest pur) {
		session.sendActivate(pur);
		// Activation can set status to activation failed
		if (getState() == 12)
			return false;
		String appVer = getAppVersion();
		try {
			// isNew true creates the stores, so the adds below take consecutive ids from 1.
			openDatabases(true);
			try {
				RecordStore store = RecordStore.openRecordStore("cogapp", false);
				String storedVersionString = "";
				try {
					storedVersionString = new String(store.getRecord(1));
				} catch (Throwable t) {
				}
				try {
					store.closeRecordStore();
				} catch (Throwable t) {
				}
				// Unlike the constructor, this check needs an exact match, so any version
				// difference rewrites "cogapp" with the running version.
				if (!appVer.equals(storedVersionString)) {
					throw new RecordStoreException();
				}
			} catch (RecordStoreException rse) {
				// Missing or different version: recreate the version store
				try {
					RecordStore.deleteRecordStore("cogapp");
				} catch (Exception exception) {
				}
				// The version store is recreated holding one record, the current app version,
				// which the constructor reads as record 1.
				RecordStore dbtest = RecordStore.openRecordStore("cogapp", true);
				dbtest.addRecord(appVer.getBytes(), 0, appVer.getBytes().length);
				dbtest.closeRecordStore();
			}

			// Session id
			addLongRecord(session.getUserId());
			// Device id
			addLongRecord(session.getDeviceId());
			// Flags
			addLongRecord(1);
			// SeqID
			addLongRecord(session.getSeqId());
			// ObjectID
			addLongRecord(session.getDeviceId() << 24);

			// Empty records 6-11: 7 object table, 8 object meta data table,
			// 10 scratch table, 11 file change log
			defaultDb.addRecord(new byte[] {});
			defaultDb.addRecord(new byte[] {});
			defaultDb.addRecord(new byte[] {});
			defaultDb.addRecord(new byte[] {});
			defaultDb.addRecord(new byte[] {});
			defaultDb.addRecord(new byte[] {});
		} catch (Exception e) {
			logger.logError(this, "activate():addNewRecord", e);
			setStatus(12, "Record store ex");
			return false;
		}
		// SCRATCH DATA KEY TABLES
		try {
			// Scratch index 1 - App version
			addScratchString(1, getAppVersion());
			// The scratch values are added after records 1 to 11, so they take the next ids, and
			// each add rewrites record 10.
			addScratchString(3, "");
			addScratchLong(2, 0);
			addScratchLong(4, 1);

		} catch (Exception e) {
			setStatus(12, "Scratch store ex");
			logger.logError(this, "activate():addScratch", e);
			return false;
		}
		// The server may have reported a failure while the stores were being built.
		if (getState() == 12) {
			return false;
		}
		return true;
	}

	/**
	 * The default store's isNew flag follows the caller, but per-class stores are always opened
	 * with create enabled. A slot shared by several classes is opened once.
	 */
	private void openDatabases(boolean isNew) throws Exception {
		defaultDb = new RecordDatabase("cogdb", isNew);
		logger.log(0, "Default database opened");
		Enumeration objIds = objectDbNames.keys();
		Integer currId;
		for (; objIds.hasMoreElements();) {
			currId = (Integer) objectDbNames.get(objIds.nextElement());
			if (databaseMap[currId.intValue()] == null) {
				databaseMap[currId.intValue()] = new RecordDatabase("cogdb" + currId, true);
				logger.log(0, "Database " + currId + " opened");
			}
		}
	}

	/**
	 * Also clears cached thumbnails; a failure there is logged and the state still goes to 2.
	 */
	public void deactivateCre() {
		deactivateDatabases();

		try {
			ConnectionFactory.clearThumbnails();
		} catch (Exception e) {
			logger.logError(this, "deactivateCRE()", e);
		}

		setStatus(2, null);
	}

	/**
	 * Callback from the SyncThread. Codes of 300 and above are errors passed to handleErrorCode,
	 * which can end handling. Lower codes set state 5 first, and then the code-specific action
	 * runs.
	 */
	public void onEvent(int eventType, Object data) throws Exception {
		if (eventType >= 300) {
			// Error code
			if (handleErrorCode(eventType, data))
				return;
		} else {
			setStatus(5, null);
		}
		switch (eventType) {
		case 111:
			CogObject object = null;
			PduMessage msg = (PduMessage) data;
			logger.log(3, "RECEIVING_OBJECT " + msg.getClassId() + "+" + msg.getObjectId());
			// The object is built from the locally known class state; if the class is undefined,
			// persistObject logs and drops it.
			object = new CogObject(5025L, msg.getClassId(), msg.getObjectId(),
					getClassState(msg.getClassId()));
			object.setFromXml(msg.getBody());
			persistObject(object);
			return;

		case 116:
		case 150:
			setStatus(1, null);
			return;

		case 113:
			PduMessage message = (PduMessage) data;
			CogObject deleted = null;
			logger.log(3, "RECEIVING_DELETE " + message.getClassId() + "+" + message.getObjectId());
			// A delete for an object not stored locally is ignored, but the state still returns to
			// 1.
			deleted = getObject(message.getClassId(), message.getObjectId());
			if (deleted != null) {
				deleteObject(deleted);
			}
			setStatus(1, null);
			return;

		case 114:
			message = (PduMessage) data;
			CogObject replaced;
			replaced = getObject(message.getClassId(), message.getObjectId());
			if (replaced == null) {
				logger.log(1, "Update received on unknown object " + message.getObjectId());
			} else {
				logger.log(3, "RECEIVING_UPDATEOBJECT " + message.getClassId() + "+" + message.getObjectId());
				replaced.setFromXml(message.getBody());
				updateObject(replaced, false);
			}
			return;

		case 123:
		case 200:
			// Same wipe as deactivateCre but without its final cleanup order, and the application
			// is shut down afterwards.
			resetSession();
			deactivateDatabases();
			try {
				ConnectionFactory.clearThumbnails();
			} catch (Exception e) {
				logger.logError(this, "deactivateCRE()", e);
			}
			setStatus(2, null);
			midlet.shutdown();
			return;

		case 115:
			setStatus(1, null);
			// fall through to store the sequence id
		case 106:
			try {
				// Record 4 keeps the sequence id across restarts; loadSettingsFromRecords hands it
				// back to the session.
				setLongRecord(4, session.getSeqId());
			} catch (Exception e) {
				logger.logError(this, "Record store ex updating seqID", e);
			}
			return;

		case 127:
			msg = (PduMessage) data;
			handleXml(msg.getBody());
			if (getState() == 2) {
				logger.log(3, "RECEIVING_RFI_ACK");
			}
			return;

		case 151:
			FileObject rfi = (FileObject) data;
			addFileChangeLog(rfi);
			return;

		case 129:
			logger.log(3, "Client app version incompatible with server");
			midlet.upgradeRequired();
			resetSession();
			if (isSuspended())
				resume();
			// Queues a deactivation after clearing the queue and resuming, so run() can take it
			// immediately.
			enqueue(new DataEvent(6, null));
			return;

		case 130:
			resetSession();
			return;

		case 132:
			PduMessage response = (PduMessage) data;
			if (response != null) {
				XmlElement reconnect = ((PduMessage) data).getBody().findChild("reconnect");
				if (reconnect != null) {
					// The reconnect value is in seconds; it is stored as milliseconds for the
					// delayed reconnect in run().
					enqueue(new DataEvent(7, new Long(
							reconnect.getValueAsLong() * 1000L)));
				}
			}
			// fall through to store the settings
		case 124:
			// The body of both codes is parsed as a setting, and persistSetting keeps only id 5.
			SettingData set = new SettingData(((PduMessage) data).getBody());
			persistSetting(set);
			return;
		}
	}

	private void handleXml(XmlElement body) {
	}

	/**
	 * Maps an error code to state 12 with a LabeledLong of code and message key. It returns true
	 * only for the server codes that end handling here. For device types 2 and 17 with a String
	 * payload it also shows a connection warning.
	 */
	private boolean handleErrorCode(int eventType, Object data) {
		switch (eventType) {
		case 301:
			setStatus(12, new LabeledLong(4000L, "readerror"));
			break;

		case 302:
			setStatus(12, new LabeledLong(4000L, "senderror"));
			break;

		case 303:
			// Code 2050 stores flag 13 in record 3, so the next start skips loading the indexes
			// and shows the upgrade warning.
			if (data != null && ((Long) data).longValue() == 2050) {
				// Server requires an upgrade
				try {
					setFlagsRecord(13L);
				} catch (Exception ex) {
				}
				midlet.logError("upgradewarn");
				return true;
			} else if (((Long) data).longValue() == 2310 || ((Long) data).longValue() == 2340) {
				// Codes 2310 and 2340 wipe the local stores and shut the application down.
				resetSession();
				deactivateDatabases();
				setStatus(2, null);
				midlet.shutdown();
				return true;
			} else {
				// Other codes get the message key "e" plus the code, e.g. 2100 gives "e2100".
				long invalidCode = ((Long) data).longValue();
				setStatus(12,
						new LabeledLong(invalidCode, getErrorKey(invalidCode)));
			}
			break;

		case 305:
			setStatus(12, new LabeledLong(4000L, "loaderror"));
			break;

		case 306:
			if (getState() == 2) {
				midlet.logError("securitywarn");
			}

			setStatus(12, new LabeledLong(4000L,
					"senderror"));
			break;
		}
		if ((getDeviceType() == 2 || getDeviceType() == 17)
				&& data instanceof String) {
			midlet.logInfo("connectionwarn");
		}
		return false;
	}

	/**
	 * Builds the localized message key for a server error code.
	 */
	private static final String getErrorKey(long error) {
		String key = "e" + error;
		// Special case - extra warning for Nokia devices (KNI)
		if ((getDeviceType() == 2 || getDeviceType() == 17)
				&& String.valueOf(error).indexOf("KNI") != -1)
			key = "nokiaconfigerror";
		return key;
	}

	/**
	 * Lazily creates the shared timer used for retries and delayed reconnects; shutdown() discards
	 * it.
	 */
	public static Timer getTimer() {
		if (timer == null) {
			timer = new Timer();
		}
		return timer;
	}

	/**
	 * A separate lazily created timer that shutdown() does not cancel.
	 */
	public static Timer getBackgroundTimer() {
		if (backgroundTimer == null) {
			backgroundTimer = new Timer();
		}
		return backgroundTimer;
	}

	/**
	 * Relays progress to every registered listener under the list's lock; an exception from one
	 * listener is logged and the rest are still called.
	 */
	public void onStatus(int type, long start, long at1, long at2, long at3, long maxVal) {
		synchronized (progressListeners) {
			int num = progressListeners.size();
			for (int i = 0; i < num; i++) {
				try {
					((ProgressListener) progressListeners.elementAt(i)).onProgress(type, start, at1, at2, at3,
							maxVal);
				} catch (Exception e) {
					logger.logError(this, "fileProgressCallBack()", e);
				}
			}
		}
	}

	/**
	 * Resumes a suspended queue first, otherwise the reconnect event would not be taken; a null
	 * payload makes run() request pending changes at once.
	 */
	public void reconnect() {
		if (isSuspended()) {
			resume();
		}
		enqueue(new DataEvent(7, null));
	}

	/**
	 * True only when scratch index 32 holds 1; an unset index reads as 0, and errors give false.
	 */
	public boolean isReady() {
		try {
			return getScratchLong(32) == 1;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Takes effect only while an activation is in progress, because run() clears the flag before
	 * each activation.
	 */
	public void markCancelled() {
		cancelled = true;
	}

}
