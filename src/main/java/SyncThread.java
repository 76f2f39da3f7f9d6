/*
 * Runs a background worker that takes outgoing protocol messages and file transfers from a
 * blocking queue one at a time, sends each over HTTP, reads the server's XML reply on the same
 * connection and turns it into status events for a listener. The public send and request methods
 * are called from other threads: each enqueues a built message and then blocks in waitForStatus
 * until run reaches a status, which setStatus publishes with notifyAll under this object's
 * monitor. A single HTTP connection and its two streams live in fields shared by posting, reading
 * and file transfers, and closeConnections releases them once a reply is read or a step fails.
 * Messages are encoded and decoded by an XmlDocument codec that uses the two tag tables, and file
 * bytes pass through the codec's cipher in 10240-byte chunks. Each message builder advances the
 * sequence ID, while ack IDs are copied from received messages.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.media.MediaException;

/**
 * Worker class that owns the connection to the server, reads PDUs to update the object store,
 * sends PDUs, and tells the event listener what's going on.  This class is constructed in a
 * single thread and then has its <code>run()</code> method called in another thread to use
 * the secondary thread to block on I/O and keep the main thread responsive.
 */
public class SyncThread extends Thread {

  /**
   * The URL of the server, read from the constructor.  This shouldn't change.
   */
  private String serverUrl;

  /**
   * The host of the server, read from the constructor.  This shouldn't change. It is basically
   * the server host name
   */
  private String serverHost;

  /**
   * The user account ID to use when logging in; to be found in every PDU sent to and received from the server.
   */
  private long userId;

  /**
   * The device ID to use when logging in; to be found in every PDU sent to and received from the server.
   */
  private long deviceId;

  /**
   * The current PDU sequence ID.
   */
  private long seqId;

  /**
   * The sequence ID of incoming PDUs, that will be ACKed on the next transaction.
   */
  private long ackId;

  /**
   * The queue of PDUs and file transfers waiting to be handled by the worker thread.
   */
  private EventQueue queue;

  /**
   * The current status of the protocol.
   */
  private int status;

  /**
   * The object that receives the posted status events.
   */
  private EventListener listener;

  /**
   * Encodes outgoing messages and parses replies; the constructor gives it both tag tables, and
   * its cipher is reset before each file body is sent or received.
   */
  private XmlDocument codec;

  /**
   * Resolved once in the static block below and sent as the "DT" device capability during
   * activation.
   */
  public static String deviceModel = null;

  /**
   * The one open connection at a time: openConnection does nothing while this is non-null, so a
   * caller must call closeConnections before it can open a different URL.
   */
  private ResponseConnection httpConnection = null;
  private OutputStream outputStream = null;
  private InputStream inputStream = null;


  /**
   * Taken from SessionManager when the instance is created; the log levels used below are numeric,
   * and the two very large ones carry raw outgoing and incoming payloads.
   */
  private Logger logger = SessionManager.getLogger();

  static {
    // Tries two system properties in turn and falls back to a fixed name, so deviceModel is
    // non-null after class initialisation.
    deviceModel = System.getProperty("device.model");
    if (deviceModel == null)
      deviceModel = System.getProperty("microedition.platform");
    if (deviceModel == null)
      deviceModel = "MIDPDevice";
  }

  /**
   * Sent as the device reference in the activate request; three vendor-specific properties are
   * tried in turn before the fixed fallback.
   */
  public static String imei = null;
  static {
    imei = System.getProperty("com.siemens.IMEI");
    if (imei == null)
      imei = System.getProperty("com.nokia.mid.imei");
    if (imei == null)
      imei = System.getProperty("com.sonyericsson.imei");
    if (imei == null)
      imei = "NOTAVAILABLE";
    // When the value contains the marker "IMEI", everything before it is dropped and the rest is
    // trimmed, e.g. "abcIMEI 123 " becomes "IMEI 123".
    int ii = imei.indexOf("IMEI");
    if (ii > -1)
      imei = imei.substring(ii).trim();
  }

  /**
   * Maps tag names to their short codes for the encoder.
   */
  public static final Hashtable tagNames = new Hashtable();
  /**
   * Maps short tag codes back to tag names for the decoder.
   */
  public static final Hashtable tagCodes = new Hashtable();

  static {
    // Each tag is entered in both directions so the encoder and decoder agree; a new tag needs
    // both puts, and its short code must not already be in use or decoding maps it to the wrong
    // name.
    tagNames.put("shozu", "s");
    tagCodes.put("s", "shozu");
    tagNames.put("head", "h");
    tagCodes.put("h", "head");
    tagNames.put("activate", "ad");
    tagCodes.put("ad", "activate");
    tagNames.put("activate-response", "ar");
    tagCodes.put("ar", "activate-response");
    tagNames.put("deactivate", "da");
    tagCodes.put("da", "deactivate");
    tagNames.put("deactivateresponse", "dr");
    tagCodes.put("dr", "deactivateresponse");
    tagNames.put("time", "t");
    tagCodes.put("t", "time");
    tagNames.put("encoding", "ec");
    tagCodes.put("ec", "encoding");
    tagNames.put("type", "y");
    tagCodes.put("y", "type");
    tagNames.put("device-reference", "rf");
    tagCodes.put("rf", "device-reference");
    tagNames.put("tickle-type", "tt");
    tagCodes.put("tt", "tickle-type");
    tagNames.put("tickle-address", "ta");
    tagCodes.put("ta", "tickle-address");
    tagNames.put("version", "v");
    tagCodes.put("v", "version");
    tagNames.put("serviceid", "si");
    tagCodes.put("si", "serviceid");
    tagNames.put("configid", "ci");
    tagCodes.put("ci", "configid");
    tagNames.put("username", "un");
    tagCodes.put("un", "username");
    tagNames.put("password", "ps");
    tagCodes.put("ps", "password");
    tagNames.put("device-capabilities", "dc");
    tagCodes.put("dc", "device-capabilities");
    tagNames.put("integrity", "i");
    tagCodes.put("i", "integrity");
    tagNames.put("seqid", "q");
    tagCodes.put("q", "seqid");
    tagNames.put("userid", "u");
    tagCodes.put("u", "userid");
    tagNames.put("deviceid", "d");
    tagCodes.put("d", "deviceid");
    tagNames.put("class", "cs");
    tagCodes.put("cs", "class");
    tagNames.put("classid", "c");
    tagCodes.put("c", "classid");
    tagNames.put("smart-property", "sp");
    tagCodes.put("sp", "smart-property");
    tagNames.put("size", "z");
    tagCodes.put("z", "size");
    tagNames.put("changelog", "l");
    tagCodes.put("l", "changelog");
    tagNames.put("changelogresponse", "r");
    tagCodes.put("r", "changelogresponse");
    tagNames.put("property", "p");
    tagCodes.put("p", "property");
    tagNames.put("object", "o");
    tagCodes.put("o", "object");
    tagNames.put("objectid", "j");
    tagCodes.put("j", "objectid");
    tagNames.put("state", "x");
    tagCodes.put("x", "state");
    tagNames.put("natural", "n");
    tagCodes.put("n", "natural");
    tagNames.put("integer", "m");
    tagCodes.put("m", "integer");
    tagNames.put("string", "f");
    tagCodes.put("f", "string");
    tagNames.put("typedstring", "g");
    tagCodes.put("g", "typedstring");
    tagNames.put("array", "a");
    tagCodes.put("a", "array");
    tagNames.put("el", "e");
    tagCodes.put("e", "el");
    tagNames.put("id", "b");
    tagCodes.put("b", "id");
    tagNames.put("ack", "k");
    tagCodes.put("k", "ack");
  }

  /**
   * Constructor for this class, which stashes away the values it needs, does some
   * initialization of the CODEC, and creates a new event queue.
   *
   * @param uri the server URL PDUs are posted to
   * @param verHost the host used for file transfers
   */
  public SyncThread(String uri, String verHost) {
    serverUrl = uri;
    serverHost = verHost;
    codec = new XmlDocument();
    codec.setKeyTable(tagNames);
    codec.setValueTable(tagCodes);
    // run blocks in takeBlocking on this queue; shutdown ends the worker by putting an EmptyMarker
    // into it.
    queue = new EventQueue(); // this is a BLOCKING QUEUE
  }

  /**
   * Copied into every built message and file URL, and overwritten by run when an activate-response
   * arrives.
   */
  public void setUserId(long id) {
    userId = id;
  }
  public long getUserId() {
    return userId;
  }
  public void setDeviceId(long id) {
    deviceId = id;
  }
  public long getDeviceId() {
    return deviceId;
  }

  /**
   * Takes queued PDUs and file transfers one at a time, sends them, reads the server's
   * reply PDUs and posts status messages to the listener. <br/> Things this method can
   * read from the protocol are:
   * <ul>
   * <li>file transfers</li>
   * <li>objects or changelog information</li>
   * <li>account activation</li>
   * <li>deactivation notice</li>
   * <li>changelog responses</li>
   * </ul>
   */
  public void run() {
    // Collects the sequence IDs of received messages that need acknowledging; it is emptied at the
    // start of each item so that one ack message covers one reply.
    Vector acks = new Vector();
    while (true) {
      try {
        // Blocks until work arrives; the EmptyMarker queued by shutdown is the only way out of
        // this loop.
        Object nextQueue = queue.takeBlocking();
        if (nextQueue instanceof EmptyMarker) {
          return;
        }
        acks.setSize(0);
        if (nextQueue instanceof FileObject) { // file transfer
          if (((FileObject) nextQueue).isIncoming()) {
            // A finished download sets status 150 without calling the listener, which wakes
            // queueFileDownloads, and skips the reply read because downloadFile already closed the
            // connection.
            if (downloadFile( (FileObject) nextQueue)) {
              setStatus(150, nextQueue, false);
              continue;
            }
            else {
              // On a failed download downloadFile has already posted an error status; this pause
              // is 1000 ms for device types 1 and 9 and 300 ms for the others, before the next
              // item is taken.
              if (SessionManager.getDeviceType() == 1 ||
                  SessionManager.getDeviceType() == 9) {
                Thread.sleep(1000);
              }
              else {
                Thread.sleep(300);
              }
              continue;
            }
          }
          else {
            // uploading a local file
            if (!uploadFile( (FileObject) nextQueue)) {
              // uploadFile has already closed the connection, cleared the queue and posted 305,
              // 306 or 302, so only the pause remains before the loop goes on.
              if (SessionManager.getDeviceType() == 1 ||
                  SessionManager.getDeviceType() == 9) {
                Thread.sleep(1000);
              }
              else {
                Thread.sleep(300);
              }
              continue;
            }
            else {
              // Status 50 wakes sendObject, which waits for it after each file; the POST stays
              // open so the reply is read below like any other message.
              postStatus(50, "");
            }
          }
        }
        else {
          // sendPdu has already retried once and posted an error status if both attempts failed,
          // so only the pause remains here.
          if (!sendPdu( (PduMessage) nextQueue)) {
            if (SessionManager.getDeviceType() == 1 ||
                SessionManager.getDeviceType() == 9) {
              Thread.sleep(1000);
            }
            else {
              Thread.sleep(300);
            }
            continue;
          }
          // The message type becomes the status, which is what the sender is waiting for, e.g.
          // sendDeleteObject queues a type 13 message and waits for status 13.
          postStatus( ( (PduMessage) nextQueue).getPduType(), "");
          // When the status now reads 17, 22 or 200 no reply is read and the loop goes straight to
          // the next item.
          if (getStatus() == 17 || getStatus() == 22 ||
              getStatus() == 200) {
            continue;
          }
        }

        // Pause between sending and reading: 1000 ms for device types 1 and 9, 500 ms for the
        // others.
        if (SessionManager.getDeviceType() == 1 ||
            SessionManager.getDeviceType() == 9) {
          Thread.sleep(1000);
        }
        else {
          Thread.sleep(500);
        }
        Vector readPdus;
        // readPdus returns null both on a read failure and on an error reply; in both cases it has
        // already posted a status and cleared the queue.
        if ( (readPdus = readPdus()) != null) {
          for (int i = 0; i < readPdus.size(); i++) {

            PduMessage p = (PduMessage) readPdus.elementAt(i);
            // The ack ID is overwritten for each message, so after the loop it holds the sequence
            // ID of the last one.
            setAckId(p.getSeqId());
            if (logger.isLoggable(3)) {
              logger.log(3, "Read PDU Type:" + p.getPduType());
            }
            // Only an activate-response becomes type 4; the server-assigned IDs it carries are
            // used by every message built from now on.
            if (p.getPduType() == 4) {
              deviceId = p.getDeviceId();
              userId = p.getUserId();
            }
            // Ack replies (type 15) and type 6 are posted as 115 and 106 with the current sequence
            // ID instead of the message, and 115 is the second status most send methods wait for.
            if (p.getPduType() == 15 || p.getPduType() == 6) {
              postStatus(p.getPduType() + 100, new Long(getSeqId()));
            }
            else {
              // Event codes are the message type plus 100, so object 11, delete 13, update 14 and
              // setting 24 become 111, 113, 114 and 124, the four kinds that are acknowledged.
              int eventType = p.getPduType() + 100;
              if (eventType == 111 ||
                  eventType == 113 ||
                  eventType == 114 ||
                  eventType == 124) {
                acks.addElement(new Long(getAckId()));
              }

              // The listener gets the parsed message itself and decides how to apply it.
              postStatus(eventType, p);
            }
          } //end looping through results.
          // A single ack message lists every collected sequence ID and goes to the end of the
          // queue behind any work already waiting.
          if (acks.size() > 0) {
            queue.addLast(buildAckPdu(acks));
          }
          else if (getStatus() == 132) { // a changelog batch of items that take no ack: ask for the next one
            queue.addLast(buildChangelogRequest());
          }
        }

        // Pause after the exchange: 1000 ms for device types 1 and 9, 500 ms for the others.
        if (SessionManager.getDeviceType() == 1 ||
            SessionManager.getDeviceType() == 9) {
          Thread.sleep(1000);
        }
        else {
          Thread.sleep(500);
        }
      }
      catch (Throwable ex) {
        // Any Throwable, including an interrupt during a sleep, is only logged and the loop
        // continues.
        logger.logError(this, "run()", ex);
      }
    }
  }

  /**
   * Queues a deactivate message and waits for status 20 (set once run has sent it) and then for
   * 121; each wait returns at the next status change whatever its value, or after two minutes.
   */
  public void sendDeactivate() {
    try {
      queue.addLast(buildDeactivatePdu());
      waitForStatus(20);
      waitForStatus(121);
    }
    catch (InterruptedException ex) {
    }
    try {
      // Status 200 is set without calling the listener but still wakes any waiters; failures are
      // ignored.
      setStatus(200, "", false);
    }
    catch (Exception ex) {
    }
  }

  /**
   * Sends the object's state and then uploads each file property whose size is above zero, one at
   * a time, each followed by a wait for 50 and then 115.
   */
  public void sendObject(CogObject obj) {
    try {
      if (obj == null) {
        // A null object ends the method here; the exception is only logged.
        throw new Exception("Can't send null object");
      }
      queue.addLast(buildObjectPdu(obj.getObjectId(), obj.getClassId(), obj));
      // Waits for 11 and 50 have no timeout, so this call blocks until run posts some status, and
      // a status above 300 ends the method through an exception.
      waitForStatus(11);
      waitForStatus(115);
      // The file list is built after the state message so the uploads are queued behind it and use
      // the same object and class IDs.
      Vector files = buildFileTransfers(obj.getObjectId(), obj.getClassId(), obj);

      for (int y = 0; y < files.size(); y++) {
        queue.addLast(files.elementAt(y));
        waitForStatus(50);
        waitForStatus(115);
      }
    }
    catch (Exception ex) {
      logger.logError(this, "sendObject()", ex);
    }
  }

  public void sendUpdateObject(CogObject obj) {
    try {
      // A null object fails inside buildUpdatePdu and is only logged, as is a protocol error
      // raised by waitForStatus.
      queue.addLast(buildUpdatePdu(obj));
      waitForStatus(14);

      waitForStatus(115);
    }
    catch (Exception ex) {
      logger.logError(this, "sendUpdateObject()", ex);
    }
  }

  public void sendDeleteObject(CogObject obj) {
    try {
      // The delete time is the current clock converted to seconds by DateValue.
      queue.addLast(buildDeletePdu(obj.getObjectId(), obj.getClassId(),
                                   DateValue.toSeconds(System.currentTimeMillis())));
      waitForStatus(13);
      waitForStatus(115);
    }
    catch (Exception ex) {
      logger.logError(this, "sendDeleteObject()", ex);
    }
  }

  public void sendSettingsChange(SettingData setting) {
    try {
      // Queues the setting and waits for status 24, set when run sends it, then for the ack status
      // 115.
      queue.addLast(buildSettingsPdu(setting));
      waitForStatus(24);
      waitForStatus(115);
    }
    catch (Exception ex) {
      logger.logError(this, "sendSettingsChange()", ex);
    }
  }

  public void requestChangelog() {
    try {
      // pollChangelog catches its own interrupt, so this wrapper only absorbs other exceptions.
      pollChangelog();
    }
    catch (Exception ex) {
    }
  }

  public void shutdown() {
    // The queue is cleared before the marker is added so that the marker is the next item run
    // takes.
    queue.clear();
    queue.addEmpty();
    // The shared connection is closed from the calling thread, not by the worker.
    closeConnections();
  }

  public void sendAddObject(CogObject obj) {
    try {
      // Same pattern as the other senders, with type 10 and a class description body; every
      // exception is ignored here.
      queue.addLast(buildAddPdu(obj));
      waitForStatus(10);

      waitForStatus(115);
    }
    catch (Exception ex) {
    }
  }

  public void sendActivate(ActivateRequest r) {
    try {
      // Waits for status 3, set once the activate message is sent, and then for 104, which run
      // posts when the activate-response (type 4) is read.
      queue.addLast(buildActivatePdu(r));
      waitForStatus(3);
      SessionManager.getLogger().log(0, "SENT_FIRSTLOGON");

      waitForStatus(104);
      SessionManager.getLogger().log(0, "RECEIVING_FIRSTLOGONACK");
    }
    catch (InterruptedException ex) {
    }
  }

  public void pollChangelog() {
    try {
      // Queues the first batch request and waits for status 16, set once run has sent it.
      queue.addLast(buildChangelogRequest());
      waitForStatus(16);

      int WaitStatus = 0;
      // keep requesting changelog batches until the server reports no more changes
      while ( (WaitStatus = waitForStatus(116)) != 116) {
        if (WaitStatus == 15) {
          queue.addLast(buildChangelogRequest());
        }
      }
    }
    catch (InterruptedException ex) {
    }
  }

  /**
   * Uploads in two requests: a GET on the upload URL with offset 0 returns how many bytes the
   * server already holds, then a POST sends the rest. E.g. size 50000 with 20480 already held
   * gives Content-Length 29520, sent as writes of 10240, 10240 and 9040 bytes.
   */
  private boolean uploadFile(FileObject p) {
    FileAccessor fa = null;

    InputStream is = null;
    try {
      if (logger.isLoggable(3)) {
        logger.log(3, serverHost + buildFileUrl(true, p, 0));
      }
      // The length is ignored for a GET, because openConnection only sets Content-Length on POST.
      openConnection( -1, serverHost, buildFileUrl(true, p, 0), "GET", false);
      if (httpConnection == null) {
        throw new Exception("Error opening connection.");
      }
      // Any non-200 reply to the offset query is turned into an exception and ends with status
      // 302.
      if (httpConnection.getResponseCode() != HttpConnection.HTTP_OK) {
        logger.log(1,
                   "Error Code: " + httpConnection.getResponseCode() +
                   "\nError Message: " + httpConnection.getResponseMessage());
        throw new Exception("Error writing file PDU");
      }

      inputStream = httpConnection.openInputStream();
      if (logger.isLoggable(3)) {
        logger.log(3, "Sent file get ok...................");
      }

      // the response body holds the offset the upload resumes from
      StringBuffer partialStreamIndex = new StringBuffer();
      // The whole body is read until end of stream; a read error keeps whatever text arrived so
      // far.
      try {
        int i;
        while ( (i = inputStream.read()) != -1) {
          partialStreamIndex.append((char) i);
        }
      } catch (Exception ex) {
      }
      // If the body is not a decimal number the upload starts from offset 0.
      long partialStream = 0;
      try {
        partialStream = Long.parseLong(partialStreamIndex.toString());
      } catch (NumberFormatException ex) {
        logger.logError(this, "sendFilePDU()", ex);
      }

      if (logger.isLoggable(3)) {
        logger.log(3,
                      "partialStreamIndex:" + partialStreamIndex);
        logger.log(3,
                      "FileSize:" + p.getProperties().getSize());
      }

      // The GET connection must be closed here, because openConnection would otherwise keep it and
      // never open the POST.
      closeConnections();
      if (logger.isLoggable(3)) {
        logger.log(3, "Start post");
      }

      // The offset is part of both the URL and the hash, and the content length is the number of
      // bytes still to be sent.
      openConnection(p.getProperties().getSize() -
                     partialStream, serverHost,
                     buildFileUrl(true, p, partialStream),
                     "POST", true);

      try {
        // Any failure to open the local file becomes a MediaException, which is reported as status
        // 305.
        fa = (FileAccessor) ConnectionFactory.openConnection(
            p.getProperties().getPath() +
            p.getProperties().getName(), Connector.READ);
      }
      catch (Exception ex) {
        throw new MediaException();
      }

      if (!fa.exists()) {
        throw new MediaException();
      }
      is = fa.openInputStream();

      // The same chunk size is used by downloadFile.
      int chunkSize = 10240;
      byte[] chunk = new byte[chunkSize];
      int r = 0;

      if (partialStream > 0) {
        if (logger.isLoggable(3)) {
          logger.log(3,
                        "skipping:" + partialStream);
        }
        // Device type 12 discards the already-sent bytes by reading them into a buffer as large as
        // the whole offset; the others call skip until the offset is reached or skip returns 0.
        if (SessionManager.getDeviceType() != 12) {
          long skipped = 0;
          while (skipped < partialStream && (r = (int) is.skip(partialStream - skipped)) > 0) {
            skipped += r;
          }
        }
        else {
          byte[] b = new byte[(int) partialStream];
          int skipped = 0;
          while (skipped < partialStream && (r = is.read(b, skipped, (int) partialStream - skipped)) != -1) {
            skipped += r;
          }
          if (logger.isLoggable(3)) {
            logger.log(3, "skipped:" + skipped);
          }
          chunk = new byte[chunkSize];
        }
        if (logger.isLoggable(3)) {
          logger.log(3, "skipped complete");
        }
      }
      // Restarts the cipher's state so that the first chunk of this body starts from a fresh
      // state; later crypt calls process the chunks in file order.
      codec.getCipher().reset();
      // Stops when the counter reaches the recorded file size or the file ends early.
      while (partialStream < p.getProperties().getSize()) {
        r = is.read(chunk, 0, chunkSize);
        if (r == -1) {
          break;
        }
        codec.getCipher().crypt(chunk, r, false);
        outputStream.write(chunk, 0, r);
        partialStream += r;
        // Progress kind 1 marks an upload (downloads report 2), with the file size and the bytes
        // sent so far, the resumed offset included.
        listener.onStatus(1, p.getObjectId(),
                             p.getProperties().getId(),
                             p.getProperties().getFileId(),
                             p.getProperties().getSize(),
                             partialStream);
        // Device types 2 and 17 are not flushed after each chunk; the flush after the loop covers
        // them.
        if (SessionManager.getDeviceType() != 2 &&
            SessionManager.getDeviceType() != 17) {
          outputStream.flush();
        }
      }
      chunk = null;
      outputStream.flush();

      if (logger.isLoggable(3)) {
        logger.log(3,
                   "Sent File PDU OK ****************************************************");
      }
    }
    catch (Throwable ex) {
      // On failure the connection is closed and all pending work is dropped before the error
      // status is posted.
      closeConnections();
      logger.logError(this, "sendFilePDU()", ex);
      queue.clear();

      // Missing or unreadable local files map to 305, security refusals to 306, and all other
      // errors to 302.
      if (ex instanceof MediaException) {
        try {
          postStatus(305, "");
        }
        catch (Exception ex1) {
          logger.logError(this, "sendFilePDUData", ex1);
        }
      }
      else if (ex instanceof SecurityException) {
        try {
          postStatus(306, "");
        }
        catch (Exception ex1) {
          logger.logError(this, "sendFilePDUData", ex1);
        }
      }
      else {
        try {
          postStatus(302, "");
        }
        catch (Exception ex1) {
          logger.logError(this, "sendFilePDUData", ex1);
        }
      }

      return false;
    }
    finally {
      if (is != null) {
        try {
          is.close();
        }
        catch (IOException ex1) {}
        is = null;
      }
      if (fa != null) {
        try {
          fa.close();
        }
        catch (Exception ex2) {}
        fa = null;
      }
      // Requests garbage collection after each transfer to free the chunk buffers.
      System.gc();
    }
    // On success the POST connection is left open so that run reads the server's reply from it.
    return true;

  }

  /**
   * Builds the path part of a transfer URL. E.g. an upload for user 7, device 3, object 42,
   * property 5, file 9 at offset 0 gives "/u/7/3/42/5/9/0/" followed by the hash value.
   */
  private String buildFileUrl(boolean put, FileObject p, long offset) {
    StringBuffer url = new StringBuffer();
    url.append("/").append(put ? "u" : "d");
    url.append("/").append(userId);
    url.append("/").append(deviceId);
    url.append("/").append(p.getObjectId());
    url.append("/").append(p.getProperties().getId());
    url.append("/").append(p.getProperties().getFileId());
    url.append("/").append(offset);
    // The offset appears both in the path and inside the hash input, so the two stay consistent.
    url.append("/").append(computeFileHash(p, offset));
    return url.toString();
  }

  /*
   * Checksum appended to file transfer URLs
   */
  private long computeFileHash(FileObject p, long offset) {
    // Hashes the slash-joined IDs and offset followed by the two cipher key parts; the IDs come
    // from the FileObject, which the builders in this class fill from the same userId and deviceId
    // used in the URL.
    StringBuffer value = new StringBuffer();
    value.append(p.getUserId()).append('/');
    value.append(p.getDeviceId()).append('/');
    value.append(p.getObjectId()).append('/');
    value.append(p.getProperties().getId()).append('/');
    value.append(p.getProperties().getFileId()).append('/');
    value.append(offset).append('/');
    value.append(new String(Rc4Cipher.keyPartA)).append(new String(Rc4Cipher.
        keyPartB));
    return codec.getCipher().hashString(value.toString());
  }

  private boolean sendPdu(PduMessage p) {
    // The codec is attached here so the message's toString encodes with the short tag tables.
    p.setCodec(codec);
    p.setVersion(SessionManager.getAppVersion());
    if (logger.isLoggable(3)) {
      logger.log(3, "Starting to Send PDU Type:" + p.getPduType());
    }
    // The string is converted with the platform default encoding, and these same bytes are reused
    // for the retry.
    byte[] bytes = p.toString().getBytes();
    try {
      // steps to construct and send the PDU to the server
      logger.log(16777216, new String(bytes));
      // On success the connection stays open, because run reads the reply from it.
      postBytes(bytes);
      return true;
    }
    catch (Throwable ex2) {
      closeConnections();
      // Any failure except a SecurityException gets one more attempt after closing the connection
      // and waiting one second.
      if (!(ex2 instanceof SecurityException)) {
        if (logger.isLoggable(3)) {
          logger.log(3,
                        "Send Retry ****************************************************");
        }
        try {
          Thread.sleep(1000);
        }
        catch (Exception ex) {
        }

        try {
          postBytes(bytes);
          return true;
        }
        catch (Throwable ex) {
          closeConnections();
          // The first failure is the one logged; the queue is cleared and status 302 is posted
          // with "senderror".
          logger.logError(this, "sendPDU()", ex2);
          queue.clear();
          try {
            postStatus(302, "senderror");
          }
          catch (Exception ex1) {
          }
        }
        return false;
      }
      try {
        // A security refusal is not retried; it posts 306 and leaves the queue as it is.
        postStatus(306, "");
      }
      catch (Exception ex1) {
        logger.logError(this, "sendFilePDUData", ex1);
      }
    }

    return false;
  }

  /**
   * Posts a notification message to the jad notifier on the server host.
   *
   * @param message the message to post
   *
   * @return always <code>true</code>
   */
  public boolean sendNotification(String message) {
    // Sends the message as part of the URL path of a POST with Content-Length 0, and returns true
    // whatever happens.
    try {
      // The host is everything before the first slash of serverUrl, e.g. "host/path" gives "host".
      int pos = serverUrl.indexOf("/");
      if (pos == -1) {
        throw new Exception("Can't parse host from " + serverUrl);
      }

      openConnection(0,
                     serverUrl.substring(0, pos) + "/jadnotifier/jad",
                     message, "POST", false);

      // Only a flush is done and no reply is read; the connection is closed right after.
      outputStream.flush();

    }
    catch (Throwable ex1) {
      SessionManager.getLogger().logError(this, "sendNotification()", ex1);
    }

    closeConnections();
    return true;
  }

  /**
   * Steps to construct and send the PDU to the server
   *
   * @param toSend the encoded PDU
   *
   * @throws Throwable if the connection or the write fails
   */
  private void postBytes(byte[] toSend) throws Throwable {

    openConnection(toSend.length, serverUrl, "", "POST", false);

    // The bytes are written without a flush or close; readPdus asking for the response code
    // completes the request.
    outputStream.write(toSend);
    if (logger.isLoggable(3)) {
      SessionManager.getLogger().log(3, "Sent PDU OK ****************************************************");
    }
  }

  /**
   * Opens the HTTP connection unless one is already open; for POST requests the
   * headers are set and the output stream is opened.
   *
   * @param length the content length for POST requests
   * @param urlContent the host part of the URL
   * @param fileUrl the path part of the URL
   * @param httpMethod "GET" or "POST"
   * @param isBinary whether the POST body is binary data rather than XML
   *
   * @throws Throwable if the connection can't be opened
   */
  private void openConnection(long length, String urlContent, String fileUrl,
                              String httpMethod, boolean isBinary) throws
      Throwable {
    // When a connection already exists, every argument is ignored and the existing streams are
    // kept.
    if (httpConnection == null) {

      StringBuffer url = new StringBuffer();
      url.append("http://");
      url.append(urlContent);
      url.append(fileUrl);

      this.httpConnection = (ResponseConnection) ConnectionFactory.openConnection(url.toString(), Connector.READ_WRITE);
      SessionManager.getLogger().log(3,
              "Opening connection:" + url);

      httpConnection.setMethod(httpMethod);
      // Every request, GET or POST, asks the server to close the connection after the response.
      httpConnection.setHeader("User-Agent",
                               "Profile/MIDP-2.0 Configuration/CLDC-1.0");
      SessionManager.getLogger().log(3,
                                        "Setting connection to close");
      httpConnection.setHeader("Connection", "close");
      // Only a POST gets cache, type, language and length headers and an opened output stream; a
      // GET leaves outputStream untouched.
      if (httpMethod.equals("POST")) {
        httpConnection.setHeader("Cache-Control",
                                 "no-cache, no-transform");

        // Binary bodies (file uploads) go as octet-stream, and message posts go as XML.
        if (isBinary) {
          httpConnection.setHeader("Content-Type", "application/octet-stream");
        }
        else {
          httpConnection.setHeader("Content-Type", "text/xml");
          httpConnection.setHeader("Content-Language", "en-US");
        }
        SessionManager.getLogger().log(3,
                                          "Setting content-length:" + length);
        httpConnection.setHeader("Content-Length", Long.toString(length));

        if (httpConnection == null) {
          SessionManager.getLogger().log(1,
                                            "openSocket() Exception: Couldn't open connection");
          throw new IOException("Exception: Couldn't open connection");
        }
        SessionManager.getLogger().log(3,
                                          "opening output Stream");
        outputStream = httpConnection.openOutputStream();
        SessionManager.getLogger().log(3,
                                          "opened output Stream OK");

      } // end if Posting Data ...
    } // end if there is no connection that exists ...

  }

  /**
   * Closes the input stream, the output stream and the connection in that order, ignoring errors
   * and nulling each field so that the next openConnection starts afresh; repeat calls do nothing
   * once the fields are null.
   */
  public void closeConnections() {
    if (inputStream != null) {
      try {
        inputStream.close();
      }
      catch (Exception ex) {
      }
      inputStream = null;
    }
    if (outputStream != null) {
      try {
        outputStream.close();
      }
      catch (Exception ex4) {}
      outputStream = null;
    }
    if (httpConnection != null) {
      try {
        httpConnection.close();
      }
      catch (Exception ex) {
      }
      httpConnection = null;
    }
  }

  /**
   * Reads the whole reply body, closes the connection, parses it and checks the root for reply
   * kinds in a fixed order: ack, changelogresponse, error, activate-response, deactivateresponse,
   * rfi. The first match decides the result, an unmatched reply gives an empty vector, and
   * failures give null.
   */
  private Vector readPdus() {
    byte[] data = null;
    if (logger.isLoggable(3)) {
      logger.log(3,
                    "Read PDU start ****************************************************");
    }
    try {
      if (httpConnection == null) {
        throw new Exception("Error opening connection.");
      }
      // A non-200 reply is turned into an exception, which ends in status 301 with "readerror".
      if (httpConnection.getResponseCode() != HttpConnection.HTTP_OK) {
        logger.log(1,
                      "Error Code: " + httpConnection.getResponseCode() +
                      "\nError Message: " + httpConnection.getResponseMessage());
        throw new Exception("Error reading pdu");
      }

      inputStream = httpConnection.openInputStream();
      if (logger.isLoggable(3)) {
        logger.log(3, "Read content-type:" + httpConnection.getContentType());
      }
      // When the server gives a length the body is read into an exact-size buffer; otherwise it is
      // read to end of stream in 10240-byte pieces.
      int len = (int) httpConnection.getLength();
      if (len > 0) {
        if (logger.isLoggable(3)) {
          logger.log(3, "Read length:" + len);
        }
        byte[] buf = new byte[len];
        int tot = 0;
        int cond = 0;
        // Stops once len bytes have arrived or read returns -1.
        while ( (tot != len) && (cond != -1)) {
          cond = inputStream.read(buf, tot, len - tot);
          tot += cond;
        }
        logger.log(33554432, new String(buf));
        data = buf;
      }
      else {
        if (logger.isLoggable(3)) {
          logger.log(3, "No read length");
        }
        byte[] x = new byte[10240];
        int tot = 0;
        ByteArrayOutputStream bb = new ByteArrayOutputStream();
        while ( (tot = inputStream.read(x)) != -1) {
          bb.write(x, 0, tot);
        }
        logger.log(33554432,
                      new String(bb.toByteArray()));
        data = bb.toByteArray();
      }

      // The connection is released before parsing because the parser works on the byte array
      // alone.
      closeConnections();
      codec.clear();
      codec.parse(data, true, true);
      data = null;

      XmlElement root = codec.getRoot();
      Vector v = new Vector();
      PduMessage p = null;

      // first check for completion response
      XmlElement bod = root.findChild("ack");
      if (bod != null) {
        // An ack reply becomes a single type 15 message, and any other children of the root are
        // ignored.
        p = new PduMessage(15, bod);
        v.addElement(p);
        p = null;
        return v;
      }

      // then check for changelog response
      bod = root.findChild("changelogresponse");
      if (bod != null) {
        XmlElement response = bod;
        // Messages are added in the order objects, updates, deletes, changelogondemand and
        // settings, and run posts them in that order.
        Vector lod = response.findChildren("object");

        // each object also queues downloads for its attached files
        if (lod != null) {
          for (int y = 0; y < lod.size(); y++) {
            bod = (XmlElement) lod.elementAt(y);
            p = new PduMessage(11, bod);
            v.addElement(p);
            // Objects and updates can carry file properties, so each one may trigger a download
            // request to the listener.
            buildFileList(p);
            p = null;
            bod = null;
          }
          lod = null;
        }
        // each update covered
        lod = response.findChildren("update");
        if (lod != null) {
          for (int y = 0; y < lod.size(); y++) {
            bod = (XmlElement) lod.elementAt(y);
            p = new PduMessage(14, bod);
            v.addElement(p);
            buildFileList(p);

          }
          lod = null;
        }
        // each delete converted to a local delete request
        lod = response.findChildren("delete");
        if (lod != null) {
          for (int y = 0; y < lod.size(); y++) {
            bod = (XmlElement) lod.elementAt(y);
            p = new PduMessage(13, bod);
            v.addElement(p);
            p = null;
          }
          lod = null;
        }
        // Each becomes type 32, which run posts as 132; when no ack is needed, that status makes
        // run queue the next batch request.
        lod = response.findChildren("changelogondemand");
        if (lod != null) {
          for (int y = 0; y < lod.size(); y++) {
            bod = (XmlElement) lod.elementAt(y);
            p = new PduMessage(32, bod);
            v.addElement(p);
            p = null;
          }
          lod = null;
        }
        // each setting recognized
        lod = response.findChildren("setting");
        if (lod != null) {
          for (int y = 0; y < lod.size(); y++) {
            bod = (XmlElement) lod.elementAt(y);
            p = new PduMessage(24, bod);
            v.addElement(p);
            p = null;
          }
          lod = null;
        }

        // an empty response means there are no more changes
        if (response.getChildren() == null) {
          p = new PduMessage(16, response);
          v.addElement(p);
        }

        return v;
      }

      // no more changelog, start checking for other things

      bod = root.findChild("error");
      // An error reply clears the queue and posts 303 with the reason code; because 303 is above
      // 300, any thread in waitForStatus gets an InterruptedException, and run reads no messages
      // from this reply.
      if (bod != null) {
        p = new PduMessage(19, bod);
        logger.log(1,
                      "Received Error PDU TYPE:" + p.getReasonCode());
        XmlElement c = bod.findChild("description");
        if (c != null) {
          logger.log(1, "Error description:" + c.getValue());
          c = null;
        }
        queue.clear();
        bod = null;
        postStatus(303, new Long(p.getReasonCode()));

        return null;
      }

      // device activation response
      bod = root.findChild("activate-response");
      if (bod != null) {
        p = new PduMessage(4, bod);
        v.addElement(p);
        p = null;
        return v;
      }

      bod = root.findChild("deactivateresponse");
      if (bod != null) {
        p = new PduMessage(23, bod);
        v.addElement(p);
        p = null;
        return v;
      }

      // An rfi reply is logged with its reason code and falls through to the common return.
      bod = root.findChild("rfi");
      if (bod != null) {
        p = new PduMessage(27, bod);
        logger.log(0, "rfi response received" + p.getReasonCode());
        v.addElement(p);
        p = null;
      }
      return v;

    }
    catch (Throwable ex) {
      // The queue is cleared and 301 is posted, which likewise ends any waiter with an exception.
      closeConnections();
      logger.logError(this, "readPDU()", ex);
      queue.clear();
      try {
        postStatus(301, "readerror");
      }
      catch (Exception ex1) {}
    }
    finally {
      closeConnections();
    }
    return null;
  }

  /**
   * Queues a file transfer and waits until it has been handled.
   */
  public void queueFileDownloads(FileObject p) {
    // Returns once run sets status 150 after a successful download; a failed download posts 301,
    // 305 or 306, which wakes this wait and ends in a logged exception.
    try {
      queue.addLast(p);
      waitForStatus(150);
    }
    catch (Exception ex) {
      logger.logError(this, "ReadFiles()", ex);
    }
  }

  /**
   * Asks the listener to queue a download for every file property of the PDU
   * whose file follows and is smaller than 2 MB.
   */
  private void buildFileList(PduMessage p) {
    // Only properties with a "file" child are checked, and a file is offered only if it follows
    // and is under 2097152 bytes, so a file of exactly 2 MiB or more is skipped.
    XmlElement b = p.getBody();
    FilePointer g = null;
    FileObject fp = null;
    Vector smartprops = b.findChildren("property");
    if (smartprops == null) {
      return;
    }
    XmlElement x = null;

    for (int y = 0; y < smartprops.size(); y++) {
      x = (XmlElement) smartprops.elementAt(y);
      if (x.hasChild("file")) {
        g = new FilePointer(x);
        if (g.isFileFollows() && g.getSize() < 2097152L) {
          fp = new FileObject();
          // IDs come from this thread's fields, so they match the IDs used in the URL and the
          // hash.
          fp.setUserId(userId);
          fp.setDeviceId(deviceId);
          fp.setProperties(g);
          fp.setObjectId(p.getObjectId());
          fp.setClassId(p.getClassId());
          fp.setIncoming(true);
          try {
            // Event 151 hands the request to the listener, which decides whether to queue it; a
            // listener failure is logged and the remaining properties are still checked.
            listener.onEvent(151, fp);
          }
          catch (Exception ex) {
            logger.logError(this, "readFile():queueFile", ex);
          }
        }
      }
    }

  }

  /**
   * Downloads a file to a ".prt" name next to its final name, resuming from that file's current
   * size, and renames it once the full size has arrived. E.g. a 30000-byte file with 10240 bytes
   * on disk asks the server for offset 10240 and reads the remaining 19760.
   */
  private boolean downloadFile(FileObject p) {
    if(logger.isLoggable(3))
      logger.log(3, "GETting remote file");

    FilePointer g = p.getProperties();
    FileAccessor fs = null;
    try {
      fs = (FileAccessor) ConnectionFactory.openConnection(g.getPath() +
          g.getName(), Connector.READ);
      // When the final file already exists, no request is made; progress is reported with the
      // stored size and the method succeeds.
      if (fs.exists()) { // the file is already stored locally
        listener.onStatus(2, p.getObjectId(),
                             p.getProperties().getId(),
                             p.getProperties().getFileId(),
                             p.getProperties().getSize(),
                             fs.fileSize());
        return true;
      }
    }
    catch (Exception ex) {
      // Failure to check the final file is only logged; the download is then attempted.
      logger.logError(this, "readFilePDU():open", ex);
    }
    finally {
      if (fs != null) {
        try {
          fs.close();
        }
        catch (Exception ex) {
          logger.logError(this, "readFilePDU():close", ex);
        }
        fs = null;
      }
    }

    OutputStream os = null;
    try {
      try {
        // Creates the cache directory entry for the path first; a failure there is only logged.
        FileCacheUtil.writeCacheEntry(g.getPath(), true);
      }
      catch (Exception ex1) {
        logger.logError(this, "readFilePDU():mkdir", ex1);
      }

      // the file is written under a partial name until it is complete
      String name = FileCacheUtil.replaceExtension(g.getName(), ".prt");

      long pos = 0;

      if(logger.isLoggable(3))
        logger.log(3,
                      "Storing file to " + g.getPath() + name);
      fs = (FileAccessor) ConnectionFactory.openConnection(g.getPath() + name);

      // A new partial file starts at offset 0; an existing one is appended to from its current
      // size.
      if (!fs.exists()) {
        fs.create();
        os = fs.openOutputStream();
      }
      else {
        pos = fs.fileSize();
        os = fs.openOutputStreamAt(pos);
      }

      String url = buildFileUrl(false, p, pos);
      if(logger.isLoggable(3))
        logger.log(3,
                   "Requesting file from http://" + serverHost + url);
      // The GET URL carries the resume offset, so the server is expected to send only the missing
      // bytes.
      openConnection( -1, serverHost, url, "GET", false);
      if (httpConnection == null) {
        throw new Exception("Error opening connection.");
      }
      if (httpConnection.getResponseCode() != HttpConnection.HTTP_OK) {
        logger.log(1,
                      "Error Code: " + httpConnection.getResponseCode() +
                      "\nError Message: " + httpConnection.getResponseMessage());
        throw new Exception("Error reading file PDU");
      }
      if(logger.isLoggable(3))
        logger.log(3, "Opening inputstream");
      inputStream = httpConnection.openInputStream();

      // Restarts the cipher's state before the first chunk, just as uploadFile does.
      codec.getCipher().reset();
      byte[] chunk = new byte[10240];
      int r = 0;

      // Reads until the byte count reaches the size from the file property; the loop has no other
      // exit except exceptions.
      while ( (pos) < g.getSize()) {

        if(logger.isLoggable(3))
          logger.log(3, "Read chunk");
        try {
          r = inputStream.read(chunk);
        }
        catch (Exception ex2) {
          logger.logError(this, "readFilePDU():is.read", ex2);
          throw ex2;
        }

        if (r == -1) {
          // An early end of stream is an error, except on device type 5, where the read is tried
          // again.
          if (SessionManager.getDeviceType() != 5)
          {
            Exception ex = new Exception("Error reading file from server, EOF received");
            SessionManager.getLogger().logError(this, "readFilePDU():is.read",ex);
            throw ex;
          }
          else {
            SessionManager.getLogger().log(3, "received -1 length:");
            continue;
          }
        }

        codec.getCipher().crypt(chunk, r, false);
        try {
          os.write(chunk, 0, r);
        }
        catch (Exception ex) {
          // Local write failures are turned into a MediaException so that they are reported as
          // status 305.
          throw new MediaException(ex.toString());
        }

        pos += r;
        listener.onStatus(2, p.getObjectId(),
                             p.getProperties().getId(),
                             p.getProperties().getFileId(),
                             p.getProperties().getSize(), pos);
        if(logger.isLoggable(3))
          logger.log(3,
                     "Read " + pos + " of " + g.getSize());
      }
      os.flush();
      try {
        // Renames the partial file to its final name and marks it hidden.
        fs.rename(g.getName());
        fs.setHidden(true);
      }
      catch (Exception ex) {
        if(logger.isLoggable(3))
          logger.logError(this, "readFilePDU():rename", ex);
        // replace an existing file of the same name
        try {
          // If the rename fails, the existing final file is deleted and the partial file is
          // reopened and renamed again; a second failure becomes status 305.
          FileCacheUtil.deleteCacheEntry(g.getPath() + g.getName());
          if (fs != null) {
            fs.close();
          }
          fs = (FileAccessor) ConnectionFactory.openConnection(g.getPath() +
              name, Connector.READ_WRITE);
          fs.rename(g.getName());
          fs.setHidden(true);
        }
        catch (Exception ex1) {
          throw new MediaException(ex1.toString());
        }
      }
      if(logger.isLoggable(3))
        logger.log(3, "File retrieved OK");

      return true;
    }
    catch (Throwable ex1) {
      logger.logError(this, "readFilePDU()", ex1);

      // Write and rename failures post 305, security refusals 306, and network or other errors
      // 301; each returns false.
      if (ex1 instanceof MediaException) {
        try {
          postStatus(305, "");
          return false;
        }
        catch (Exception ex2) {
          logger.logError(this, "sendFilePDUData", ex2);
          return false;
        }
      }
      else if (ex1 instanceof SecurityException) {
        try {
          postStatus(306, "");
          return false;

        }
        catch (Exception ex2) {
          logger.logError(this, "sendFilePDUData", ex2);
          return false;
        }
      }
      else {
        try {
          postStatus(301, "");
          return false;
        }
        catch (Exception ex2) {
          logger.logError(this, "sendFilePDUData", ex2);
          return false;
        }
      }
    }
    finally {
      // The HTTP connection is closed before the file streams whether or not the download
      // succeeded.
      closeConnections();

      if (os != null) {
        try {
          os.close();
        }
        catch (Exception ex2) {}
        os = null;
      }
      if (fs != null) {
        try {
          fs.close();
        }
        catch (Exception ex1) {}
        fs = null;
      }
    }

  }

  private PduMessage buildChangelogRequest() {
    // Advances the sequence ID and asks for batches of up to 8 changes.
    PduMessage p = new PduMessage(16, setSeqId(seqId + 1));

    p.setUserId(userId);
    p.setDeviceId(deviceId);
    p.stampTime();
    XmlElement c = new XmlElement("changelog");
    c.addChild(new XmlElement("batchsize", null, new Long(8), null));
    p.setBody(c);

    return p;
  }

  private PduMessage buildAckPdu(Vector nodes) {
    // Reuses the current sequence ID rather than advancing it, and adds one ack element per
    // collected sequence ID.
    PduMessage p = new PduMessage(15, seqId);
    p.setUserId(userId);
    p.setDeviceId(deviceId);
    p.stampTime();
    Vector extras = new Vector();
    XmlElement ak = null;
    for (int r = 0; r < nodes.size(); r++) {
      ak = new XmlElement("ack");
      ak.addChild(new XmlElement("seqid", null, (Long) nodes.elementAt(r), null));
      // nodes looks like <ack><seqid>nnnn</seqid></ack>
      extras.addElement(ak);
    }
    p.setExtras(extras);
    return p;
  }

  private PduMessage buildAddPdu(CogObject r) {
    // The body is the object's class description.
    PduMessage p = new PduMessage(10, setSeqId(seqId + 1));
    p.setBody(r.toClassDescription());
    p.stampTime();
    p.setDeviceId(deviceId);
    p.setUserId(userId);

    return p;
  }

  private PduMessage buildDeactivatePdu() {
    // Advances the sequence ID; the body is an empty deactivate element.
    PduMessage p = new PduMessage(20, setSeqId(seqId + 1));
    p.stampTime();
    p.setDeviceId(deviceId);
    p.setUserId(userId);
    p.setBody(new XmlElement("deactivate"));
    return p;
  }

  /**
   * Fills in the activate request's version, encoding 3, device reference and capability pairs,
   * defaults the type to 1 when it is -1, and sets service ID 5025 and tickle type 1. The message
   * carries no user or device ID; run takes them from the activate-response.
   */
  private PduMessage buildActivatePdu(ActivateRequest a) {
    a.setVersion(SessionManager.getAppVersion());
    a.setEncoding(3L);
    a.setDeviceReference(imei);
    Vector dc = new Vector();
    dc.addElement(new String[] {
                  "OS", "java"});
    dc.addElement(new String[] {
                  "DT", deviceModel});
    dc.addElement(new String[] {
                  "LP", ResourceLoader.listLocales(SessionManager.settings,
        Integer.toString(5025))});
    dc.addElement(new String[] {
                  "SC", "2"});
    dc.addElement(new String[] {"ZC", "0"});
    dc.addElement(new String[] {
                  "DV", SessionManager.getDownloadVariant()});
    a.setDeviceCapabilities(dc);
    a.setType(a.getType() == -1L ? 1L : a.getType());
    a.setServiceId(5025L);
    a.setTickleType(1L);
    PduMessage p = new PduMessage(3, setSeqId(seqId + 1));
    p.setBody(a.toXml());
    p.stampTime();
    return p;
  }

  // returns a vector of FileObject elements
  private Vector buildFileTransfers(long store, long classId, CogObject peg) {
    // Returns one outgoing FileObject for each FilePointer property with a size above zero; empty
    // file properties are left out.
    FilePointer g;
    FileObject fo;
    Vector v = null;
    v = new Vector();
    for (int q = 0; q < peg.getProperties().length; q++) {
      if (peg.getProperties()[q] instanceof FilePointer) {
        g = (FilePointer) peg.getProperties()[q];
        if (g.getSize() > 0) {
          fo = new FileObject();
          fo.setDeviceId(deviceId);
          fo.setUserId(userId);
          fo.setObjectId(store);
          fo.setClassId(classId);
          fo.setProperties(g);
          fo.setIncoming(false);
          v.addElement(fo);
        }
      }
    }

    return v;
  }

  private PduMessage buildSettingsPdu(SettingData s) {
    // Advances the sequence ID; the body is the setting's own XML.
    PduMessage p = new PduMessage(24, setSeqId(seqId + 1));
    p.stampTime();
    p.setDeviceId(deviceId);
    p.setUserId(userId);
    p.setBody(s.toXml());

    return p;
  }

  private PduMessage buildObjectPdu(long objectId, long classId, CogObject o) {
    PduMessage pdu;
    // Advances the sequence ID; the body is the object's full state.
    pdu = new PduMessage(11, setSeqId(seqId + 1));
    pdu.stampTime();
    pdu.setDeviceId(deviceId);
    pdu.setUserId(userId);
    pdu.setObjectId(objectId);
    pdu.setClassId(classId);
    pdu.setBody(o.toState());
    return pdu;
  }

  private PduMessage buildUpdatePdu(CogObject obj) {
    // Advances the sequence ID; the body holds the object state, the current time in seconds and
    // one spec for each active property whose data value is not 4.
    PduMessage p = new PduMessage(14, setSeqId(seqId + 1));
    p.stampTime();
    p.setUserId(userId);
    p.setDeviceId(deviceId);
    p.setClassId(obj.getClassId());
    p.setObjectId(obj.getObjectId());
    XmlElement b = new XmlElement("update");
    b.addChild(new XmlElement("state", null, new Long(obj.getState()), null));
    b.addChild(new XmlElement("time", null,
                   new Long(DateValue.toSeconds(System.currentTimeMillis())), null));
    for (int i = 0; i < obj.getPropertyCount(); i++) {
      if (obj.getProperty(i).isActive() && obj.getProperty(i).getData() != 4L) {
        b.addChild(obj.getProperty(i).buildSpec());
      }
    }
    p.setBody(b);
    return p;
  }

  private PduMessage buildDeletePdu(long store, long classId, long time) {
    // Advances the sequence ID; the body holds a delete element with the time passed in.
    PduMessage p = new PduMessage(13, setSeqId(seqId + 1));
    p.stampTime();
    p.setUserId(userId);
    p.setDeviceId(deviceId);
    p.setObjectId(store);
    p.setClassId(classId);
    XmlElement b = new XmlElement("delete");
    b.addChild(new XmlElement("time", null, new Long(time), null));
    p.setBody(b);
    return p;
  }

  /**
   * Sets the status and passes the event on to the listener.
   *
   * @param status the new status
   * @param param the event parameter
   *
   * @throws Exception if the listener fails
   */
  private synchronized void postStatus(int status, Object param) throws Exception {
    // fire event to handler
    setStatus(status, param, true);
  }

  /**
   * Sets the status to the given value, and signals a status change.
   *
   * @param i The new status.
   */
  private synchronized void setStatus(int i, Object status, boolean doCallback) throws
      Exception {
    // The field changes before notifyAll, so every woken waitForStatus sees the new value; the
    // listener is called only when one is set and doCallback is true.
    this.status = i;
    this.notifyAll();
    if (listener != null) {
      if (doCallback) {
        listener.onEvent(i, status);
      }
    }
  }

  /**
   * Sets the <code>EventListener</code> that will get posted status messages.
   *
   * @param el the listener
   */
  public void setListener(EventListener el) {
    // Must be set before run handles file transfers, because uploadFile and downloadFile call it
    // for progress without a null check.
    listener = el;
  }

  /**
   * Sets the current sequence ID.
   *
   * @param seq the sequence ID
   *
   * @return the given sequence ID
   */
  public long setSeqId(long seq) {
    // Returning the value lets builders advance inline: with seqId 41, setSeqId(seqId + 1) stamps
    // the message with 42 and leaves the field at 42.
    seqId = seq;
    return seq;
  }

  /**
   * Sets the ACK identifier (to be sent in the <code>&lt;seqid/&gt;</code> element) for
   * the next transaction step.
   *
   * @param ack the ACK identifier
   */
  public void setAckId(long ack) {
    // run sets this to each received message's sequence ID and collects the values that need acks.
    ackId = ack;
  }

  /**
   * Waits for a status change unless the status already has the given value.
   * Status values above 300 are protocol errors; they close the connection.
   *
   * @param i The desired waited-for status
   *
   * @return The current status.
   * @throws InterruptedException on a protocol error or when the thread is interrupted
   */
  public synchronized int waitForStatus(int i) throws InterruptedException {
    // Waits once rather than looping, so it returns at the next status change whatever its value,
    // or at the timeout; callers compare the returned status themselves, as pollChangelog does.
    if (getStatus() == i) {
      return getStatus();
    }
    // Statuses 11 and 50 wait with no timeout; all others give up after two minutes.
    if (i == 11 || i == 50) {
      wait();
    }
    else {
      wait(2 * 60 * 1000);
    }

    // Any status above 300 (301 to 306 are posted in this class) closes the connection and is
    // raised as an InterruptedException.
    if (getStatus() > 300) {
      closeConnections();
      throw new InterruptedException("Exception in protocol:waitOn");

    }
    return getStatus();
  }

  /**
   * Gets the current status value.
   *
   * @return The status.
   */
  public synchronized int getStatus() {
    // Synchronized so that readers see the latest value written by setStatus; the monitor is
    // reentrant, so waitForStatus can call it.
    return status;
  }

  /**
   * Gets the current sequence ID.
   *
   * @return The current sequence ID
   */
  public long getSeqId() {
    return seqId;
  }

  /**
   * Returns the ACK identifier, to be put into the <code>&lt;seqid/&gt;</code>
   * element for the next transaction reply.
   *
   * @return The ACK identifier.
   */
  public long getAckId() {
    return ackId;
  }

  /**
   * Reads the primary property and, only when it is null, takes characters b to e-1 of the
   * secondary one; a secondary value shorter than e characters throws
   * StringIndexOutOfBoundsException.
   */
  String readProperty(String primary, String secondary, int b, int e) {
    String temp = null;
    try {
      temp = System.getProperty(primary);
    }
    catch (Exception ex) {
      temp = null;
    }
    if (temp == null) {
      temp = System.getProperty(secondary);
      if (temp != null) {
        temp = temp.substring(b, e);
      }
    }
    return temp;
  }

  // mobile country code, falling back to the start of the IMSI
  String getMobileCountryCode() {
      // Falls back to the first three characters of the IMSI property, indices 0 to 2.
      return readProperty("com.sonyericsson.net.mcc", "IMSI", 0, 3);
  }

  // mobile network code, falling back to the IMSI
  String getMobileNetworkCode() {
    // Falls back to characters at indices 3 to 5 of the IMSI property.
    return readProperty("com.sonyericsson.net.mnc", "IMSI", 3, 6);
  }
}
