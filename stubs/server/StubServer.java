// Stand-in for ShoZu's sync server: an HTTP server on 127.0.0.1 that answers the MIDlet's PDUs and file transfers.
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Usage: java StubServer --port 8642 --data DIR [--content DIR] [--app-version MAJOR.MINOR]
 * Every POST is a PDU (XML with short tags and RC4-encrypted strings) except the file and notifier routes:
 * /u/uid/did/object/slot/fileid/offset/hash (GET: bytes held, POST: data), /d/... (GET: data),
 * /jadnotifier/jad (POST: logged).
 */
public class StubServer implements HttpHandler {

  private static final Pattern FILE_URL =
      Pattern.compile("/(u|d)/(-?\\d+)/(-?\\d+)/(-?\\d+)/(-?\\d+)/(-?\\d+)/(\\d+)/(\\d+)$");

  private final File data;
  private final StubServerStore store;
  private final StubServerRules rules;
  private final XmlDocument codec = new XmlDocument();
  private HttpServer http;
  /** The application version this server serves; a client of another major version is told to upgrade (2050). */
  String appVersion;

  public StubServer(File data, File content) throws Exception {
    this.data = data;
    data.mkdirs();
    store = StubServerStore.load(data);
    rules = new StubServerRules(store, data, content);
    codec.setKeyTable(SyncThread.tagNames);
    codec.setValueTable(SyncThread.tagCodes);
  }

  public static void main(String[] args) throws Exception {
    int port = 8642;
    File data = new File("server-data");
    File content = new File("stubs/server/content");
    String appVersion = null;
    for (int i = 0; i + 1 < args.length; i += 2) {
      if (args[i].equals("--port")) {
        port = Integer.parseInt(args[i + 1]);
      } else if (args[i].equals("--data")) {
        data = new File(args[i + 1]);
      } else if (args[i].equals("--content")) {
        content = new File(args[i + 1]);
      } else if (args[i].equals("--app-version")) {
        appVersion = args[i + 1];
      } else {
        throw new IllegalArgumentException("usage: StubServer --port N --data DIR [--content DIR] [--app-version MAJOR.MINOR]");
      }
    }
    StubServer server = new StubServer(data, content);
    server.appVersion = appVersion;
    server.start(port);
  }

  public int start(int port) throws IOException {
    http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    http.createContext("/", this);
    http.start(); // one dispatcher thread: requests are handled one at a time
    System.out.println("StubServer on http://127.0.0.1:" + http.getAddress().getPort() + ", data " + data.getAbsolutePath()
        + ", " + store.users.size() + " users, " + store.devices.size() + " devices");
    return http.getAddress().getPort();
  }

  public void stop() {
    http.stop(0);
  }

  public void handle(HttpExchange x) throws IOException {
    try {
      String path = x.getRequestURI().getPath();
      Matcher file = FILE_URL.matcher(path);
      if (path.startsWith("/jadnotifier")) {
        rules.log("notifier.log", "notification " + x.getRequestURI().getQuery());
        respond(x, 200, new byte[0]);
      } else if (file.find()) {
        fileRequest(x, file);
      } else if (x.getRequestMethod().equals("POST")) {
        respond(x, 200, pdu(new String(StubServerRules.readAll(x.getRequestBody()), "ISO-8859-1")).getBytes("ISO-8859-1"));
      } else {
        respond(x, 404, new byte[0]);
      }
      store.save(data);
    } catch (Exception e) {
      e.printStackTrace();
      respond(x, 500, new byte[0]);
    }
  }

  private static String major(String version) {
    return version.indexOf('.') < 0 ? version : version.substring(0, version.indexOf('.'));
  }

  private static void respond(HttpExchange x, int status, byte[] body) throws IOException {
    x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    if (body.length > 0) {
      x.getResponseBody().write(body);
    }
    x.close();
  }

  /** Handles one PDU and returns the reply PDU. */
  String pdu(String text) throws Exception {
    XmlElement root = codec.parse(text, true, true);
    System.out.println("<- " + dump(root));
    XmlElement body = null;
    for (int i = 0; root.getChildren() != null && i < root.getChildren().size() && body == null; i++) {
      XmlElement e = (XmlElement) root.getChildren().elementAt(i);
      if (!" head time version userid deviceid integrity propertyid reason-code known-app-verno ack ".contains(" " + e.getName() + " ")) {
        body = e;
      }
    }
    long q = body != null && body.findChild("seqid") != null ? body.findChild("seqid").getValueAsLong() : 0;
    String tag = (String) SyncThread.tagNames.get("integrity"); // the checksum covers the PDU without its integrity element
    int end = text.lastIndexOf("</" + tag + ">");
    if (end < 0 || codec.getCipher().checksum(text.substring(0, text.lastIndexOf("<" + tag + ">")) + text.substring(end + tag.length() + 3))
        != root.findChild("integrity").getValueAsLong()) {
      return error(q, 2001, "integrity check failed");
    }
    String version = root.findChild("version") == null ? null : root.findChild("version").getDataAsString();
    if (appVersion != null && version != null && !major(version).equals(major(appVersion))) {
      return error(q, 2050, "upgrade required: this server serves version " + appVersion);
    }
    if (body != null && body.getName().equals("activate")) {
      return activate(body, q);
    }
    StubServerStore.Device d = root.findChild("deviceid") == null ? null
        : store.devices.get(new Long(root.findChild("deviceid").getValueAsLong()));
    if (d == null || !d.active || root.findChild("userid") == null || d.userId != root.findChild("userid").getValueAsLong()) {
      return error(q, 2310, "unknown or deactivated device");
    }
    StubServerStore.User u = store.users.get(new Long(d.userId));
    if (body == null) { // the acks of a changelog batch
      Vector acks = root.findChildren("ack");
      for (int i = 0; acks != null && i < acks.size(); i++) {
        store.ack(d, ((XmlElement) acks.elementAt(i)).findChild("seqid").getValueAsLong());
      }
      return ack(d.lastSeq);
    }
    d.lastSeq = q;
    String name = body.getName();
    if (name.equals("class")) {
      d.classes.put(new Long(body.findChild("classid").getValueAsLong()), new Long(body.findChild("version").getValueAsLong()));
    } else if (name.equals("object") || name.equals("update") || name.equals("delete")) {
      replicate(u, d, body);
    } else if (name.equals("changelog")) {
      XmlElement size = body.findChild("batchsize");
      return reply(store.changelog(u, d, size == null ? 8 : size.getValueAsLong()), -1);
    } else if (name.equals("setting")) {
      SettingData setting = new SettingData(body);
      d.settings.put(new Long(setting.getId()), setting.getValue());
      rules.log("settings.log", "device " + d.id + " of " + u.name + ": setting " + setting.getId() + " = " + setting.getValue());
    } else if (name.equals("deactivate")) {
      d.active = false;
      d.pending.clear();
      d.inflight.clear();
      rules.log("devices.log", "device " + d.id + " of " + u.name + " deactivated");
      return reply(new XmlElement("deactivateresponse"), q);
    } else {
      return error(q, 2002, "unknown request " + name);
    }
    return ack(q);
  }

  /** Sign-up (type 2) makes a user and its first objects; sign-in (type 1) checks the password. Both make a device. */
  private String activate(XmlElement body, long q) throws Exception {
    String name = string(body, "username");
    String password = string(body, "password");
    StubServerStore.User u;
    if (body.findChild("type").getValueAsLong() == 2) {
      u = store.addUser(name, password);
      rules.seedAccount(u);
      rules.log("devices.log", "sign-up: user " + u.name + ", password " + u.password);
    } else {
      u = name == null ? null : store.findUser(name);
      if (u == null || !u.password.equals(password)) {
        rules.log("devices.log", "sign-in refused for " + name);
        return error(q, 2101, "wrong username or password");
      }
    }
    StubServerStore.Device d = store.addDevice(u);
    d.reference = string(body, "device-reference");
    d.version = string(body, "version");
    XmlElement caps = body.findChild("device-capabilities");
    d.model = caps == null ? null : string(caps, "DT");
    for (StubServerStore.Obj o : u.objects.values()) {
      if (o.cls != 113 && o.cls != 115) { // upload items stay with the phone that holds their files
        store.queue(d, o.key(), "o", null);
      }
    }
    store.queue(d, "setting/5", "setting", StubServerRules.MAX_UPLOAD);
    rules.log("devices.log", "device " + d.id + " (" + d.model + ", " + d.reference + ") activated for " + u.name);
    XmlElement response = new XmlElement("activate-response");
    response.addChild(new XmlElement("userid", null, new Long(u.id), null));
    response.addChild(new XmlElement("deviceid", null, new Long(d.id), null));
    return reply(response, q);
  }

  /** An object created, replaced, changed or deleted on a device: stored, queued for the user's other devices, ruled on. */
  private void replicate(StubServerStore.User u, StubServerStore.Device d, XmlElement body) throws Exception {
    long cls = body.findChild("classid").getValueAsLong();
    String key = cls + "/" + body.findChild("objectid").getValueAsLong();
    StubServerStore.Obj o = u.objects.get(key);
    if (body.getName().equals("delete")) {
      d.known.remove(key);
      d.pending.remove(key);
      store.queueAll(u, key, "delete", d.id);
      if (o != null) {
        u.objects.remove(key);
        rules.changed(u, o, "delete", body);
      }
      return;
    }
    String kind = o == null || body.getName().equals("object") ? "o" : "update";
    if (o == null) {
      o = new StubServerStore.Obj(cls, body.findChild("objectid").getValueAsLong());
      u.objects.put(key, o);
    } else if (kind.equals("o")) {
      o.props.clear();
    }
    o.apply(body);
    d.known.add(key);
    store.queueAll(u, key, kind, d.id);
    rules.changed(u, o, kind, body);
  }

  /** Upload offset query, upload data, or download; the URL's hash covers the ids and the offset. */
  private void fileRequest(HttpExchange x, Matcher m) throws Exception {
    long uid = Long.parseLong(m.group(2));
    long did = Long.parseLong(m.group(3));
    long offset = Long.parseLong(m.group(7));
    long hash = codec.getCipher().hashString(m.group(2) + "/" + m.group(3) + "/" + m.group(4) + "/" + m.group(5) + "/"
        + m.group(6) + "/" + offset + "/" + new String(Rc4Cipher.keyPartA) + new String(Rc4Cipher.keyPartB));
    StubServerStore.Device d = store.devices.get(new Long(did));
    StubServerStore.User u = store.users.get(new Long(uid));
    StubServerStore.FileRef ref = u == null ? null : u.files.get(m.group(4) + "/" + m.group(6));
    System.out.println("<- " + x.getRequestMethod() + " " + m.group());
    if (hash != Long.parseLong(m.group(8)) || d == null || !d.active || d.userId != uid) {
      respond(x, 403, new byte[0]);
    } else if (ref == null || (m.group(1).equals("d") && (!ref.complete || offset > ref.size))) {
      respond(x, 404, new byte[0]);
    } else if (m.group(1).equals("u") && x.getRequestMethod().equals("GET")) {
      long held = ref.complete ? ref.size : new File(ref.path).length();
      respond(x, 200, Long.toString(held).getBytes("ISO-8859-1"));
    } else if (m.group(1).equals("u")) {
      File file = new File(ref.path);
      if (offset != 0 && offset != file.length()) {
        respond(x, 200, error(d.lastSeq, 3001, "upload offset " + offset + ", held " + file.length()).getBytes("ISO-8859-1"));
        return;
      }
      file.getParentFile().mkdirs();
      ref.complete = false;
      OutputStream out = new FileOutputStream(file, offset != 0);
      Rc4Cipher rc4 = new Rc4Cipher(); // one keystream per transfer, from the resume offset
      InputStream in = x.getRequestBody();
      byte[] buf = new byte[10240];
      try {
        for (int n; (n = in.read(buf)) > 0;) {
          rc4.crypt(buf, n, false);
          out.write(buf, 0, n);
        }
      } catch (IOException e) {
        System.out.println("upload interrupted at " + file.length() + ": " + e);
      } finally {
        out.close();
      }
      ref.complete = file.length() >= ref.size;
      rules.log("uploads.log", "user " + u.name + " file " + ref.name + ": " + file.length() + " of " + ref.size + " bytes");
      if (ref.complete) {
        rules.uploadComplete(u, Long.parseLong(m.group(4)));
      }
      respond(x, 200, ack(d.lastSeq).getBytes("ISO-8859-1"));
    } else {
      byte[] bytes = new byte[(int) (ref.size - offset)];
      RandomAccessFile in = new RandomAccessFile(ref.path, "r");
      try {
        in.seek(offset);
        in.readFully(bytes);
      } finally {
        in.close();
      }
      new Rc4Cipher().crypt(bytes, bytes.length, true);
      respond(x, 200, bytes);
      rules.downloaded(u, bytes.length);
    }
  }

  private String ack(long q) {
    XmlElement ack = new XmlElement("ack");
    ack.addChild(new XmlElement("seqid", null, new Long(q), null));
    Vector extras = new Vector();
    extras.addElement(ack);
    PduMessage p = new PduMessage(15);
    p.setExtras(extras);
    return send(p);
  }

  private String error(long q, long code, String description) {
    XmlElement error = new XmlElement("error");
    error.addChild(new XmlElement("number", null, new Long(code), null));
    error.addChild(new XmlElement("description", description, null, null));
    return reply(error, q);
  }

  /** The reply PDU around a body; the seqid (unless -1) goes first in the body. */
  private String reply(XmlElement body, long q) {
    PduMessage p = new PduMessage(0, q);
    p.setBody(body);
    return send(p);
  }

  private String send(PduMessage p) {
    p.setCodec(codec);
    p.stampTime();
    String text = p.toString();
    try {
      System.out.println("-> " + dump(codec.parse(text, true, true)));
    } catch (Exception e) {
      e.printStackTrace();
    }
    return text;
  }

  private static String string(XmlElement parent, String name) {
    XmlElement e = parent.findChild(name);
    return e == null ? null : e.getDataAsString();
  }

  /** The element with long names and decrypted strings, for the log. */
  static String dump(XmlElement e) {
    StringBuilder b = new StringBuilder("<").append(e.getName()).append('>');
    if (e.getData() != null) {
      b.append('"').append(e.getDataAsString()).append('"');
    }
    if (e.getValue() != null) {
      b.append(e.getValue());
    }
    for (int i = 0; e.getChildren() != null && i < e.getChildren().size(); i++) {
      b.append(dump((XmlElement) e.getChildren().elementAt(i)));
    }
    return b.append("</").append(e.getName()).append('>').toString();
  }
}
