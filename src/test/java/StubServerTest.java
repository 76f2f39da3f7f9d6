import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Drives the stand-in server over HTTP with PDUs built by the program's own classes, as SyncThread builds them. */
public class StubServerTest {

  /**
   * Gives each test a fresh data folder, so no user, file or outbox carries over from another
   * test.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();
  private File data;
  private StubServer server;
  private int port;

  @Before
  public void start() throws Exception {
    data = tmp.newFolder("data");
    restart();
  }

  /**
   * Stops the old server but keeps the same data folder, so the new one must find what the old one
   * wrote. Port 0 lets the server choose a free port, and every later request goes to the one it
   * returns.
   */
  private void restart() throws Exception {
    if (server != null) {
      server.stop();
    }
    server = new StubServer(data, new File("stubs/server/content"));
    port = server.start(0);
  }

  @After
  public void stop() {
    server.stop();
  }

  /**
   * Every call asserts HTTP 200, even for refused requests. Protocol errors come back in the body
   * as an error element, which errorNumber reads.
   */
  private byte[] http(String method, String path, byte[] body) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
    c.setRequestMethod(method);
    if (body != null) {
      c.setDoOutput(true);
      c.getOutputStream().write(body);
    }
    assertEquals(200, c.getResponseCode());
    InputStream in = c.getInputStream();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int b; (b = in.read()) != -1;) {
      out.write(b);
    }
    return out.toByteArray();
  }

  /** A phone: PduMessage and XmlDocument with the short tags, as SyncThread uses them. */
  private class Phone {
    /**
     * The ids stay -1 until an activation reply sets them, so the activation PDU itself goes out
     * with -1.
     */
    long uid = -1, did = -1, seq;
    final XmlDocument codec = new XmlDocument();

    Phone() {
      codec.setKeyTable(SyncThread.tagNames);
      codec.setValueTable(SyncThread.tagCodes);
    }

    XmlElement send(int type, XmlElement body, long cls, long obj, Vector extras) throws Exception {
      // Type 15 reuses the last sequence number because it acknowledges a changelog batch. Every
      // other PDU takes the next number, so a phone's first PDU is 1.
      PduMessage p = new PduMessage(type, type == 15 ? seq : ++seq);
      p.setUserId(uid);
      p.setDeviceId(did);
      p.setClassId(cls);
      p.setObjectId(obj);
      p.setBody(body);
      p.setExtras(extras);
      p.setCodec(codec);
      p.setVersion("4.0.22");
      p.stampTime();
      // ISO-8859-1 maps each char 0 to 255 to one byte, so the PDU text reaches the server byte
      // for byte.
      return codec.parse(http("POST", "/dcmx/DCMX", p.toString().getBytes("ISO-8859-1")), true, true);
    }

    XmlElement activate(int type, String user, String password) throws Exception {
      // Only a reply holding activate-response sets the ids. A refused sign-in leaves them as they
      // were.
      XmlElement reply = send(3, new ActivateRequest(type, 1, user, password, user).toXml(), -1, -1, null);
      XmlElement ar = reply.findChild("activate-response");
      if (ar != null) {
        uid = ar.findChild("userid").getValueAsLong();
        did = ar.findChild("deviceid").getValueAsLong();
      }
      return reply;
    }

    void define(long... classes) throws Exception {
      for (long cls : classes) {
        assertNotNull(send(10, new CogObject(5025, -1, cls, new AbstractSizedEntry[0]).toClassDescription(), -1, -1, null).findChild("ack"));
      }
    }

    void object(long cls, long id, AbstractSizedEntry... props) throws Exception {
      assertNotNull(send(11, new CogObject(5025, id, cls, props).toState(), cls, id, null).findChild("ack"));
    }

    void update(long cls, long id, AbstractSizedEntry... props) throws Exception {
      XmlElement body = new XmlElement("update");
      for (AbstractSizedEntry p : props) {
        body.addChild(p.buildSpec());
      }
      assertNotNull(send(14, body, cls, id, null).findChild("ack"));
    }

    /** One changelog batch, acknowledged as SyncThread does; empty when the server has nothing more. */
    List<XmlElement> batch(long size) throws Exception {
      XmlElement request = new XmlElement("changelog");
      request.addChild(new XmlElement("batchsize", null, new Long(size), null));
      XmlElement r = send(16, request, -1, -1, null).findChild("changelogresponse");
      List<XmlElement> items = new ArrayList<XmlElement>();
      Vector acks = new Vector();
      // An empty changelog response may have no children list at all, so null counts as no items.
      for (int i = 0; r.getChildren() != null && i < r.getChildren().size(); i++) {
        XmlElement item = (XmlElement) r.getChildren().elementAt(i);
        items.add(item);
        XmlElement ack = new XmlElement("ack");
        // Each acknowledgment carries the seqid of the item it confirms.
        ack.addChild(new XmlElement("seqid", null, new Long(item.findChild("seqid").getValueAsLong()), null));
        acks.addElement(ack);
      }
      // Nothing is acknowledged when the batch came back empty.
      if (!items.isEmpty()) {
        assertNotNull(send(15, null, -1, -1, acks).findChild("ack"));
      }
      return items;
    }

    /**
     * Takes batches of 8, each acknowledged, until an empty one. The result holds everything
     * pending for this device.
     */
    List<XmlElement> poll() throws Exception {
      List<XmlElement> all = new ArrayList<XmlElement>();
      for (List<XmlElement> items; !(items = batch(8)).isEmpty();) {
        all.addAll(items);
      }
      return all;
    }

    String fileUrl(String kind, long obj, long slot, long fileId, long offset) {
      // For example, uid 5, did 6, object 7, slot 1, file 9 and offset 0 give
      // "/dcmx/FILE/u/5/6/7/1/9/0/" followed by the hash of "5/6/7/1/9/0/" and the two key parts.
      String ids = uid + "/" + did + "/" + obj + "/" + slot + "/" + fileId + "/" + offset;
      return "/dcmx/FILE/" + kind + "/" + ids + "/"
          + new Rc4Cipher().hashString(ids + "/" + new String(Rc4Cipher.keyPartA) + new String(Rc4Cipher.keyPartB));
    }

    XmlElement upload(long obj, long fileId, byte[] file, int from, int to, long offset) throws Exception {
      // Only the slice from..to-1 is encrypted and sent. The offset in the URL says where the
      // slice belongs in the whole file.
      byte[] part = new Rc4Cipher().crypt(Arrays.copyOfRange(file, from, to), true);
      return codec.parse(http("POST", fileUrl("u", obj, 1, fileId, offset), part), true, true);
    }
  }

  /**
   * A class of 0 matches items of every class.
   */
  private static List<XmlElement> items(List<XmlElement> items, String kind, long cls) {
    List<XmlElement> result = new ArrayList<XmlElement>();
    for (XmlElement item : items) {
      if (item.getName().equals(kind) && (cls == 0 || item.findChild("classid").getValueAsLong() == cls)) {
        result.add(item);
      }
    }
    return result;
  }

  /**
   * Gives null when the item has no property in that slot.
   */
  private static XmlElement prop(XmlElement item, long slot) {
    for (Object p : item.findChildren("property")) {
      if (((XmlElement) p).findChild("id").getValueAsLong() == slot) {
        return (XmlElement) p;
      }
    }
    return null;
  }

  private static long errorNumber(XmlElement reply) {
    return reply.findChild("error").findChild("number").getValueAsLong();
  }

  private static ArrayProperty strings(long slot, String... values) {
    Vector v = new Vector();
    for (String s : values) {
      v.addElement(new StringProperty(0, s));
    }
    return new ArrayProperty(slot, 2, v);
  }

  @Test
  public void signUpMakesAUserADeviceAndTheAccountsFirstObjects() throws Exception {
    Phone phone = new Phone();
    phone.activate(2, "", "");
    assertTrue(phone.uid > 0 && phone.did > 0);
    phone.define(1400, 1382, 1793);
    List<XmlElement> items = phone.poll();
    assertEquals("user" + phone.uid, new StringProperty(prop(items(items, "object", 1400).get(0), 0)).getValue());
    assertEquals(StubServerRules.BUFFER_SIZE, new NaturalValue(prop(items(items, "object", 1382).get(0), 0)).getNatural());
    assertEquals(StubServerRules.DOWNLOAD_LIMIT, new NaturalValue(prop(items(items, "object", 1793).get(0), 0)).getNatural());
    assertEquals(1, items(items, "setting", 0).size());
    Phone other = new Phone();
    other.activate(2, "", "");
    assertNotEquals(phone.uid, other.uid);
    assertNotEquals(phone.did, other.did);
  }

  @Test
  public void signInChecksThePasswordAndARestartedServerStillKnowsTheUser() throws Exception {
    Phone first = new Phone();
    first.activate(2, "alice", "secret");
    restart();
    Phone second = new Phone();
    assertEquals(2101, errorNumber(second.activate(1, "alice", "wrong")));
    second.activate(1, "alice", "secret");
    assertEquals(first.uid, second.uid);
    assertNotEquals(first.did, second.did);
    second.define(1400);
    assertEquals("alice", new StringProperty(prop(items(second.poll(), "object", 1400).get(0), 0)).getValue());
  }

  @Test
  public void changesReachTheOtherDevicesOfClassesTheyDefinedInBatchesUntilEmpty() throws Exception {
    Phone a = new Phone();
    a.activate(2, "bob", "pw");
    Phone b = new Phone();
    b.activate(1, "bob", "pw");
    // Object ids are the device id shifted left 24 bits plus a counter. With did 3 the base is
    // 50331648, so the ids here are 50331649 to 50331651.
    long base = a.did << 24;
    a.define(1536);
    for (int i = 1; i <= 3; i++) {
      a.object(1536, base + i, new NaturalValue(0, i), new StringProperty(2, "name " + i));
    }
    a.update(1536, base + 3, new StringProperty(2, "renamed"));
    assertNotNull(a.send(13, new XmlElement("delete"), 1536, base + 2, null).findChild("ack"));
    assertEquals(1, items(b.poll(), "setting", 0).size()); // 1536 is not defined on b yet
    b.define(1536);
    // b gets only what survives when it defines the class: base+1, and base+3 under its last name.
    // base+2 was deleted, so it never shows up. A batch size of 1 puts one item in each batch.
    List<XmlElement> firstBatch = b.batch(1);
    List<XmlElement> secondBatch = b.batch(1);
    assertEquals(1, firstBatch.size());
    assertEquals(1, secondBatch.size());
    assertTrue(b.batch(1).isEmpty());
    assertEquals(base + 1, firstBatch.get(0).findChild("objectid").getValueAsLong());
    assertEquals("renamed", new StringProperty(prop(items(secondBatch, "object", 1536).get(0), 2)).getValue());
    assertNotNull(a.send(13, new XmlElement("delete"), 1536, base + 1, null).findChild("ack"));
    assertEquals(base + 1, items(b.poll(), "delete", 1536).get(0).findChild("objectid").getValueAsLong());
  }

  @Test
  public void uploadsResumeFromTheOffsetTheServerHolds() throws Exception {
    Phone phone = new Phone();
    phone.activate(2, "", "");
    long id = (phone.did << 24) + 1;
    byte[] file = new byte[1000];
    new java.util.Random(1).nextBytes(file);
    phone.object(113, id, new StringProperty(0, "Harbour"), new FilePointer(1, 0, "file:///root/", "harbour.jpg", 1000, 7));
    // A GET on the upload URL answers with the number of bytes the server already holds, as text.
    assertEquals("0", new String(http("GET", phone.fileUrl("u", id, 1, 7, 0), null)));
    assertNotNull(phone.upload(id, 7, file, 0, 400, 0).findChild("ack"));
    assertEquals("400", new String(http("GET", phone.fileUrl("u", id, 1, 7, 0), null)));
    // An upload that starts at 300 while the server holds 400 is refused with 3001, and the bytes
    // held stay at 400.
    assertEquals(3001, errorNumber(phone.upload(id, 7, file, 300, 1000, 300)));
    assertNotNull(phone.upload(id, 7, file, 400, 1000, 400).findChild("ack"));
    assertArrayEquals(file, Files.readAllBytes(new File(data, "files/" + phone.uid + "/" + id + "-7").toPath()));
  }

  @Test
  public void destinationsAreCheckedAndPhotosLandInTheOutboxAndStatusTextsAreLogged() throws Exception {
    Phone phone = new Phone();
    phone.activate(2, "carol", "pw");
    long base = phone.did << 24;
    phone.define(1537);
    // 1 << 16 is 65536. The mail destination uses 100 << 16 = 6553600 and the album 2 << 16 =
    // 131072.
    phone.object(1537, base + 1, new NaturalValue(0, 1 << 16), new StringProperty(1, "Blog"), strings(10, "carol", "pw"),
        new NaturalValue(11, 1));
    phone.object(1537, base + 2, new NaturalValue(0, 100 << 16), new StringProperty(1, "Mail"), strings(10, "friend@example.com"));
    phone.object(1537, base + 3, new NaturalValue(0, 2 << 16), new StringProperty(1, "Album"), strings(10, "carol"));
    List<XmlElement> updates = items(phone.poll(), "update", 1537);
    assertEquals(3, updates.size());
    for (XmlElement u : updates) {
      // Slot 11 comes back as 2 only for base+3, whose list in slot 10 holds a name but no
      // password. The other two destinations come back as 0.
      boolean complete = u.findChild("objectid").getValueAsLong() != base + 3;
      assertEquals(complete ? 0 : 2, new NaturalValue(prop(u, 11)).getNatural());
    }
    byte[] photo = "not really a jpeg".getBytes();
    phone.object(113, base + 4, new StringProperty(0, "Sunset"), new FilePointer(1, 0, "file:///root/", "sunset.jpg", photo.length, 9));
    phone.upload(base + 4, 9, photo, 0, photo.length, 0);
    // Slot 0 names the destination base+1, and slot 1 lists the photo object base+4 uploaded
    // above.
    phone.object(115, base + 5, new NaturalValue(0, base + 1), strings(1, Long.toString(base + 4)), new StringProperty(3, "At the beach"),
        strings(5, "sea", "sun"), new StringProperty(6, "Sunset"));
    File blog = new File(data, "outbox/" + phone.uid + "/Blog-" + (base + 1));
    assertArrayEquals(photo, Files.readAllBytes(new File(blog, "Sunset.jpg").toPath()));
    String sidecar = new String(Files.readAllBytes(new File(blog, "Sunset.txt").toPath()), "UTF-8");
    assertTrue(sidecar.contains("At the beach") && sidecar.contains("sea,sun"));
    phone.object(115, base + 6, new NaturalValue(0, base + 2), strings(1, Long.toString(base + 4)), new StringProperty(6, "Sunset"));
    String mail = new String(Files.readAllBytes(new File(data, "outbox/" + phone.uid + "/Mail-" + (base + 2) + "/Sunset.eml").toPath()));
    assertTrue(mail.contains("To: friend@example.com") && mail.contains("Subject: Sunset"));
    phone.update(1537, base + 1, new StringProperty(16, "Off to the beach"));
    assertTrue(new String(Files.readAllBytes(new File(data, "status.log").toPath())).contains("Blog (My Blog): Off to the beach"));
  }

  @Test
  public void aSubscriptionBringsTheFeedsArticlesAndItsFilesCountInTheUsage() throws Exception {
    Phone phone = new Phone();
    phone.activate(2, "", "");
    phone.define(1380, 1381, 1793);
    phone.poll();
    phone.object(1380, (phone.did << 24) + 1, new NaturalValue(0, 1));
    List<XmlElement> items = phone.poll();
    assertEquals("PhotoPost Daily", new StringProperty(prop(items(items, "update", 1380).get(0), 1)).getValue());
    List<XmlElement> articles = items(items, "object", 1381);
    assertEquals(2, articles.size());
    XmlElement thumb = prop(articles.get(0), 6).findChild("file");
    long size = thumb.findChild("size").getValueAsLong();
    byte[] bytes = http("GET", phone.fileUrl("d", articles.get(0).findChild("objectid").getValueAsLong(), 6,
        thumb.findChild("fileid").getValueAsLong(), 0), null);
    // Downloads arrive encrypted. crypt with false turns them back into the bytes of the content
    // file.
    assertArrayEquals(Files.readAllBytes(new File("stubs/server/content/feeds/1/thumb1.png").toPath()), new Rc4Cipher().crypt(bytes, false));
    // The usage object 1793 reports the downloaded thumbnail's size in slot 1.
    assertEquals(size, new NaturalValue(prop(items(phone.poll(), "update", 1793).get(0), 1)).getNatural());
  }

  @Test
  public void aDeactivatedDeviceGets2310() throws Exception {
    Phone phone = new Phone();
    phone.activate(2, "", "");
    assertNotNull(phone.send(20, new XmlElement("deactivate"), -1, -1, null).findChild("deactivateresponse"));
    // Once deactivated, the device's next changelog request is refused with 2310.
    assertEquals(2310, errorNumber(phone.send(16, new XmlElement("changelog"), -1, -1, null)));
  }
}
