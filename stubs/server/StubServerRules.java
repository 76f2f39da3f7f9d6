// Stand-in for ShoZu's sync server: the work behind each object class (account, destinations, publishing, status, channels, usage).
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

public class StubServerRules {

  static final long BUFFER_SIZE = 300 * 1024;       // BufferSizeRecord: downloads above this size need the user's consent
  static final long DOWNLOAD_LIMIT = 50L << 20;     // UsageRecord: monthly download allowance
  static final String MAX_UPLOAD = "10485760";      // setting 5 sent to every device: the largest upload

  private final StubServerStore store;
  private final File data;
  private final File content;
  private final HashMap<Long, StubServerStore.Obj> sites = new HashMap<Long, StubServerStore.Obj>();

  public StubServerRules(StubServerStore store, File data, File content) throws Exception {
    this.store = store;
    this.data = data;
    this.content = content;
    // the site catalogue is the program's own dests.xml: short tags, CDATA not encrypted
    InputStream in = StubServerRules.class.getResourceAsStream("/dests.xml");
    if (in == null) {
      throw new IllegalStateException("dests.xml (src/main/resources) is not on the class path");
    }
    XmlDocument doc = new XmlDocument();
    doc.setValueTable(SyncThread.tagCodes);
    Vector entries = doc.parse(new String(readAll(in), "ISO-8859-1"), false, false).findChildren("object");
    for (int i = 0; entries != null && i < entries.size(); i++) {
      XmlElement e = (XmlElement) entries.elementAt(i);
      StubServerStore.Obj site = new StubServerStore.Obj(1538, e.findChild("objectid").getValueAsLong());
      site.apply(e);
      sites.put(new Long(site.num(0)), site);
    }
  }

  /** The first objects of a new account: UserSettings, BufferSizeRecord, UsageRecord and the channel catalogue. */
  public void seedAccount(StubServerStore.User u) {
    StubServerStore.Obj account = store.newObject(u, 1400);
    account.put(new StringProperty(0, u.name));
    account.put(new StringProperty(1, ""));
    store.newObject(u, 1382).put(new NaturalValue(0, BUFFER_SIZE));
    StubServerStore.Obj usage = store.newObject(u, 1793);
    usage.put(new NaturalValue(0, DOWNLOAD_LIMIT));
    usage.put(new NaturalValue(1, 0));
    usage.put(new DateValue(2, System.currentTimeMillis()));
    usage.put(new NaturalValue(4, 1));
    // the channel directory: the groups (1384) of content/groups.properties, each listed by one catalogue site's
    // destinations (slot 12, the site id as the destinations' id), and the channels (1383) of content/feeds/ in them
    Properties groups = load(new File(content, "groups.properties"));
    for (String g : groups.getProperty("groups", "").split(",")) {
      if (g.trim().length() > 0) {
        StubServerStore.Obj group = store.newObject(u, 1384);
        group.put(new NaturalValue(0, Long.parseLong(g.trim())));
        group.put(new StringProperty(1, groups.getProperty("group." + g.trim() + ".title", "")));
        group.put(contentFile(u, group, 4, "", groups.getProperty("group." + g.trim() + ".image"), 1));
        group.put(new NaturalValue(12, Long.parseLong(groups.getProperty("group." + g.trim() + ".site", "0")) << 16));
      }
    }
    File[] feeds = new File(content, "feeds").listFiles();
    for (int i = 0; feeds != null && i < feeds.length; i++) {
      Properties feed = feeds[i].getName().matches("\\d+") ? feed(feeds[i].getName()) : null;
      if (feed != null) {
        String g = feed.getProperty("group", "");
        StubServerStore.Obj channel = store.newObject(u, 1383);
        channel.put(new NaturalValue(0, Long.parseLong(feeds[i].getName())));
        channel.put(new StringProperty(1, feed.getProperty("title", "")));
        channel.put(new StringProperty(2, feed.getProperty("author", "")));
        channel.put(new StringProperty(3, feed.getProperty("availability", "")));
        channel.put(new NaturalValue(4, Long.parseLong(feeds[i].getName()))); // its position in the directory
        channel.put(strings(7, g));
        channel.put(new NaturalValue(8, Long.parseLong(groups.getProperty("group." + g + ".site", "0")) << 16));
        channel.put(contentFile(u, channel, 9, "feeds/" + feeds[i].getName(), feed.getProperty("image"), 1));
        channel.put(new StringProperty(12, feed.getProperty("genre", "")));
      }
    }
    Properties ads = load(new File(content, "adverts.properties"));
    for (String n : ads.getProperty("adverts", "").split(",")) {
      if (n.trim().length() > 0) {
        String a = "advert." + n.trim() + ".";
        StubServerStore.Obj advert = store.newObject(u, 1792);
        advert.put(new NaturalValue(0, advert.id));
        Vector<String> actions = new Vector<String>();
        for (int k = 1; ads.getProperty(a + "action." + k) != null; k++) {
          actions.add(ads.getProperty(a + "action." + k));
        }
        advert.put(strings(1, actions.toArray(new String[0])));
        advert.put(contentFile(u, advert, 2, "", ads.getProperty(a + "image"), 1));
        advert.put(contentFile(u, advert, 3, "", ads.getProperty(a + "selected"), 1));
        String[] files = (ads.getProperty(a + "files", "") + ",,,,").split(",", -1);
        for (int k = 0; k < 4; k++) {
          FilePointer f = contentFile(u, advert, 4 + k, "", files[k].trim().length() > 0 ? files[k].trim() : null, 1);
          advert.put(f);
          if (files[k].trim().endsWith(".mid")) { // the players look at the file's MIME type
            advert.props.put(new Long(4 + k), advert.props.get(new Long(4 + k)).replace("<mime></mime>", new XmlElement("mime", "audio/midi").toString()));
          }
        }
        advert.put(new NaturalValue(8, 0));
        advert.put(strings(9, list(ads.getProperty(a + "channels"))));
        long now = System.currentTimeMillis();
        advert.put(new DateValue(10, now - 86400000L));
        advert.put(new DateValue(11, now + Long.parseLong(ads.getProperty(a + "days", "30")) * 86400000L));
        advert.put(strings(17, list(ads.getProperty(a + "sites"))));
      }
    }
  }

  private static String[] list(String values) {
    return values == null || values.trim().length() == 0 ? new String[0] : values.trim().split("\\s*,\\s*");
  }

  /** Runs the rule of the object's class after the device created (o), changed (update) or deleted it. */
  public void changed(StubServerStore.User u, StubServerStore.Obj o, String kind, XmlElement body) throws Exception {
    if (o.cls == 113 && !kind.equals("delete")) {
      expectUploads(u, o);
    } else if (o.cls == 115 && !kind.equals("delete")) {
      itemRecord(u, o);
    } else if (o.cls == 1537 && kind.equals("delete")) {
      for (Iterator<long[]> it = u.jobs.iterator(); it.hasNext();) {
        if (it.next()[2] == o.id) {
          it.remove();
        }
      }
    } else if (o.cls == 1537) {
      if (kind.equals("o") || hasSlot(body, 10)) {
        verifyDestination(u, o);
      }
      if (hasSlot(body, 16)) {
        log("status.log", "user " + u.name + " destination " + o.str(1) + " (" + siteName(o) + "): " + o.str(16));
      }
    } else if (o.cls == 1792 && !kind.equals("delete")) { // an advert's counters, sent when shown and when acted on
      log("adverts.log", "user " + u.name + " advert " + o.num(0) + ": shown " + o.num(13) + ", selected " + o.num(14));
    } else if (o.cls == 1380 && kind.equals("o")) {
      subscribe(u, o);
    } else if (o.cls == 1380 && kind.equals("delete")) {
      log("channels.log", "user " + u.name + " unsubscribed from feed " + o.num(0));
      for (StubServerStore.Obj a : u.objects.values().toArray(new StubServerStore.Obj[0])) {
        if (a.cls == 1381 && a.num(1) == o.num(0)) {
          u.objects.remove(a.key());
          store.queueAll(u, a.key(), "delete", -1);
        }
      }
    }
  }

  private static boolean hasSlot(XmlElement body, long slot) {
    Vector list = body.findChildren("property");
    for (int i = 0; list != null && i < list.size(); i++) {
      if (((XmlElement) list.elementAt(i)).findChild("id").getValueAsLong() == slot) {
        return true;
      }
    }
    return false;
  }

  /** Every file property with a size is an upload the device is about to send. */
  private void expectUploads(StubServerStore.User u, StubServerStore.Obj o) {
    for (Long slot : o.props.keySet()) {
      XmlElement f = o.file(slot.longValue());
      if (f != null && f.findChild("size").getValueAsLong() > 0) {
        String key = o.id + "/" + f.findChild("fileid").getValueAsLong();
        StubServerStore.FileRef ref = u.files.get(key);
        if (ref == null) {
          ref = new StubServerStore.FileRef();
          ref.path = new File(data, "files/" + u.id + "/" + o.id + "-" + key.substring(key.indexOf('/') + 1)).getPath();
          u.files.put(key, ref);
        }
        ref.name = f.findChild("name").getDataAsString();
        ref.size = f.findChild("size").getValueAsLong();
        ref.complete = new File(ref.path).length() == ref.size; // a replaced file is uploaded again
      }
    }
  }

  /** A destination the user added or edited: checked against the catalogue site's fields, then ready (0) or failed (2). */
  private void verifyDestination(StubServerStore.User u, StubServerStore.Obj o) {
    if (o.num(11) == 3) {
      return; // a website the phone verified itself
    }
    StubServerStore.Obj site = sites.get(new Long(o.num(0) >> 16));
    String problem = site == null ? "unknown site " + (o.num(0) >> 16) : null;
    String[] fields = site == null ? new String[0] : site.str(9).split(";");
    String[] values = o.arr(10);
    for (int i = 0; problem == null && i < fields.length; i++) {
      String[] f = (fields[i] + "~~~~").split("~", -1);
      String value = i < values.length ? values[i].trim() : "";
      if (value.length() == 0 && f[3].equals("1")) {
        problem = "missing " + f[1];
      } else if (value.length() > 0 && (f[0].equals("2") || f[0].equals("5")) && !emails(value)) {
        problem = "bad address " + value;
      }
    }
    // a catalogue site of rank 1 or more that is not visible is signed in to on the web: it waits for that sign-in
    boolean web = problem == null && site.num(16) >= 1 && site.num(14) != 1;
    o.put(new NaturalValue(11, problem != null ? 2 : web ? 1 : 0));
    o.put(new NaturalValue(15, problem == null && !web ? 1 : 0));
    store.queueAll(u, o.key(), "update", -1);
    log("destinations.log", "user " + u.name + " destination " + o.str(1) + " (" + siteName(o) + "): "
        + (problem != null ? "failed, " + problem : web ? "waiting for web sign-in" : "ready"));
  }

  private static boolean emails(String list) {
    for (String a : list.split(",")) {
      if (!a.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
        return false;
      }
    }
    return true;
  }

  private String siteName(StubServerStore.Obj destination) {
    StubServerStore.Obj site = sites.get(new Long(destination.num(0) >> 16));
    return site == null ? "?" : site.str(1);
  }

  private boolean isEmailSite(StubServerStore.Obj destination) {
    StubServerStore.Obj site = sites.get(new Long(destination.num(0) >> 16));
    return site != null && site.str(9).matches("(.*;)?[25]~.*");
  }

  /**
   * An item record: a call to action's request on an advert or article (label 4 tell a friend, 5 more information),
   * a comment (target 4), or a send of upload items to a destination and/or e-mail recipients.
   */
  private void itemRecord(StubServerStore.User u, StubServerStore.Obj item) throws Exception {
    StubServerStore.Obj about = u.objects.get("1792/" + item.num(0));
    about = about != null ? about : u.objects.get("1381/" + item.num(0));
    if (about != null && item.str(6).matches("[45]")) {
      String name = about.cls == 1792 ? "advert " + about.id : "article " + about.id + " (" + about.str(2) + ")";
      String to = String.join(", ", item.arr(2));
      if (item.str(6).equals("4")) {
        String eml = "friend-" + item.id + ".eml";
        writeMail(new File(data, "outbox/" + u.id + "/friends-" + about.id + "/" + eml), u, to, "A message from " + u.name,
            item.str(3), null, null, null);
        log("publish.log", "user " + u.name + " told " + to + " about " + name + " as " + eml);
      } else {
        log("requests.log", "user " + u.name + " asks for more information on " + name + " at " + to);
      }
      return;
    }
    if (item.num(0) == 4) { // kept as the article's comment (1363, slot 0 the article id), for all the user's devices
      for (String article : item.arr(1)) {
        StubServerStore.Obj comment = store.newObject(u, 1363);
        comment.put(new StringProperty(0, article.trim()));
        comment.put(new StringProperty(1, u.name));
        comment.put(new StringProperty(2, item.str(3)));
        comment.put(new DateValue(3, System.currentTimeMillis()));
        comment.put(new NaturalValue(4, 1));
        store.queueAll(u, comment.key(), "o", -1);
      }
      log("comments.log", "user " + u.name + " on article " + Arrays.toString(item.arr(1)) + ": " + item.str(3));
      return;
    }
    for (String id : item.arr(1)) {
      long[] job = new long[] {item.id, Long.parseLong(id.trim()), item.num(0)};
      if (!publish(u, job)) {
        u.jobs.add(job); // runs when the upload is complete
      }
    }
  }

  /** The upload of this object is complete: run the publish jobs that waited for it. */
  public void uploadComplete(StubServerStore.User u, long objectId) throws Exception {
    for (long[] job : u.jobs.toArray(new long[0][])) {
      if (job[1] == objectId && publish(u, job)) {
        u.jobs.remove(job);
      }
    }
  }

  private boolean publish(StubServerStore.User u, long[] job) throws Exception {
    StubServerStore.Obj item = u.objects.get("115/" + job[0]);
    StubServerStore.Obj media = u.objects.get("113/" + job[1]);
    XmlElement f = media == null ? null : media.file(1);
    StubServerStore.FileRef file = f == null ? null : u.files.get(media.id + "/" + f.findChild("fileid").getValueAsLong());
    if (item == null || file == null || !file.complete) {
      return false;
    }
    StubServerStore.Obj dest = u.objects.get("1537/" + job[2]);
    String title = first(item.str(6), media.str(0), file.name);
    String description = item.prop(3) != null ? item.str(3) : media.str(7); // the link's own, even emptied
    String tags = item.arr(5).length > 0 ? String.join(",", item.arr(5)) : media.str(16);
    String[] to = item.arr(2);
    if (to.length == 0 && dest != null && isEmailSite(dest)) {
      to = dest.arr(10);
    }
    File folder = new File(data, "outbox/" + u.id + "/" + (dest == null ? "email" : safe(dest.str(1))) + "-" + job[2]);
    folder.mkdirs();
    String ext = file.name != null && file.name.lastIndexOf('.') > 0 ? file.name.substring(file.name.lastIndexOf('.')) : "";
    String base = safe(title.endsWith(ext) ? title.substring(0, title.length() - ext.length()) : title);
    if (to.length > 0) {
      String eml = new File(folder, base + ".eml").exists() ? base + "-" + job[0] : base; // a later mail keeps the earlier
      writeMail(new File(folder, eml + ".eml"), u, String.join(", ", to), title, description, tags, file, base + ext);
      log("publish.log", "user " + u.name + " mailed " + file.name + " to " + String.join(", ", to) + " as " + eml + ".eml");
    } else if (dest != null) {
      Files.copy(new File(file.path).toPath(), new File(folder, base + ext).toPath(), StandardCopyOption.REPLACE_EXISTING);
      String[] values = dest.arr(10);
      write(new File(folder, base + ".txt"), ("title: " + title + "\ndescription: " + description + "\ntags: " + tags
          + "\ndestination: " + dest.str(1) + " (" + siteName(dest) + ")\naccount: " + (values.length > 0 ? values[0] : "")
          + "\nfile: " + file.name + "\n").getBytes("UTF-8"));
      log("publish.log", "user " + u.name + " posted " + file.name + " to " + dest.str(1) + " as " + base + ext);
    } else {
      log("publish.log", "user " + u.name + " sent " + file.name + " to unknown destination " + job[2]);
    }
    return true;
  }

  private void writeMail(File eml, StubServerStore.User u, String to, String subject, String text, String tags,
      StubServerStore.FileRef file, String name) throws Exception {
    String boundary = "shozu-" + Long.toHexString(System.currentTimeMillis());
    StringBuilder m = new StringBuilder();
    m.append("From: ").append(u.name).append(" <").append(u.name).append("@photopost.invalid>\r\n");
    m.append("To: ").append(to).append("\r\nSubject: ").append(subject).append("\r\nDate: ").append(new Date());
    m.append(tags == null ? "" : "\r\nX-ShoZu-Tags: " + tags).append("\r\nMIME-Version: 1.0\r\n");
    m.append("Content-Type: multipart/mixed; boundary=\"").append(boundary).append("\"\r\n\r\n--").append(boundary);
    m.append("\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n").append(text).append(tags == null ? "" : "\r\n\r\nTags: " + tags);
    if (file != null) { // the photo or video sent
      m.append("\r\n\r\n--").append(boundary).append("\r\nContent-Type: application/octet-stream; name=\"").append(name);
      m.append("\"\r\nContent-Transfer-Encoding: base64\r\nContent-Disposition: attachment; filename=\"").append(name);
      m.append("\"\r\n\r\n").append(java.util.Base64.getMimeEncoder().encodeToString(Files.readAllBytes(new File(file.path).toPath())));
    }
    m.append("\r\n--").append(boundary).append("--\r\n");
    write(eml, m.toString().getBytes("UTF-8"));
  }

  /** A new subscription: the channel gets the feed's title and image, and one article per feed item. */
  private void subscribe(StubServerStore.User u, StubServerStore.Obj channel) {
    String feedId = Long.toString(channel.num(0));
    Properties feed = feed(feedId);
    if (feed == null) {
      log("channels.log", "user " + u.name + " subscribed to unknown feed " + feedId);
      return;
    }
    channel.put(new StringProperty(1, feed.getProperty("title", "")));
    channel.put(contentFile(u, channel, 4, "feeds/" + feedId, feed.getProperty("image"), 1));
    store.queueAll(u, channel.key(), "update", -1);
    for (StubServerStore.Obj a : u.objects.values()) {
      if (a.cls == 1381 && a.num(1) == channel.num(0)) {
        log("channels.log", "user " + u.name + " subscribed again to " + feed.getProperty("title"));
        return; // another device of the user has subscribed already: its articles are there
      }
    }
    for (String n : feed.getProperty("items", "").split(",")) {
      if (n.trim().length() > 0) {
        StubServerStore.Obj article = store.newObject(u, 1381);
        article.put(new NaturalValue(0, article.id));
        article.put(new NaturalValue(1, channel.num(0)));
        article.put(new StringProperty(2, feed.getProperty("item." + n.trim() + ".title", "")));
        article.put(new StringProperty(3, feed.getProperty("item." + n.trim() + ".summary", "")));
        article.put(contentFile(u, article, 6, "feeds/" + feedId, feed.getProperty("item." + n.trim() + ".thumb"), 1));
        article.put(contentFile(u, article, 4, "feeds/" + feedId, feed.getProperty("item." + n.trim() + ".media"), 0));
        article.put(new NaturalValue(5, Long.parseLong(feed.getProperty("item." + n.trim() + ".kind", "0"))));
        article.put(new DateValue(7, System.currentTimeMillis())); // published
        article.put(new NaturalValue(8, 1));
        article.put(new NaturalValue(14, 1)); // open to comments
        store.queueAll(u, article.key(), "o", -1);
      }
    }
    log("channels.log", "user " + u.name + " subscribed to " + feed.getProperty("title"));
  }

  private Properties feed(String id) {
    File file = new File(content, "feeds/" + id + "/feed.properties");
    return file.isFile() ? load(file) : null;
  }

  private static Properties load(File file) {
    Properties p = new Properties();
    try {
      InputStream in = new FileInputStream(file);
      try {
        p.load(in);
      } finally {
        in.close();
      }
    } catch (Exception e) {
      // no such file: no entries
    }
    return p;
  }

  /** A string array property (the catalogue's id lists and call-to-action XML). */
  static ArrayProperty strings(long slot, String... values) {
    Vector v = new Vector();
    for (String value : values) {
      v.addElement(new StringProperty(0, value));
    }
    return new ArrayProperty(slot, 2, v);
  }

  /** Registers a file of a content folder for download; the property says whether it follows the object at once. */
  private FilePointer contentFile(StubServerStore.User u, StubServerStore.Obj o, long slot, String dir, String name, long follows) {
    File file = new File(new File(content, dir), name == null ? "" : name);
    if (name == null || !file.isFile()) {
      return new FilePointer(slot); // no file: no path or name
    }
    StubServerStore.FileRef ref = new StubServerStore.FileRef();
    ref.path = file.getAbsolutePath();
    ref.name = name;
    ref.size = file.length();
    ref.complete = true;
    long fileId = u.nextFileId++;
    u.files.put(o.id + "/" + fileId, ref);
    return new FilePointer(slot, follows, "$feeds", name, ref.size, fileId);
  }

  /** A download from the server: counted in the user's usage record, which goes to all the user's devices. */
  public void downloaded(StubServerStore.User u, long bytes) {
    u.usedBytes += bytes;
    StubServerStore.Obj usage = u.first(1793);
    if (usage != null) {
      usage.put(new NaturalValue(1, u.usedBytes));
      usage.put(new DateValue(2, System.currentTimeMillis()));
      store.queueAll(u, usage.key(), "update", -1);
    }
  }

  private static String first(String a, String b, String c) {
    return a != null && a.length() > 0 ? a : b != null && b.length() > 0 ? b : c;
  }

  private static String safe(String name) {
    String s = name == null ? "" : name.replaceAll("[^A-Za-z0-9._ -]", "_").trim();
    return s.length() == 0 || s.startsWith(".") ? "_" + s : s;
  }

  public void log(String file, String line) {
    line = new Date() + " " + line;
    System.out.println(line);
    try {
      OutputStream out = new FileOutputStream(new File(data, file), true);
      out.write((line + "\n").getBytes("UTF-8"));
      out.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  static void write(File file, byte[] bytes) throws Exception {
    file.getParentFile().mkdirs();
    OutputStream out = new FileOutputStream(file);
    try {
      out.write(bytes);
    } finally {
      out.close();
    }
  }

  static byte[] readAll(InputStream in) throws Exception {
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    byte[] buf = new byte[8192];
    for (int n; (n = in.read(buf)) > 0;) {
      out.write(buf, 0, n);
    }
    in.close();
    return out.toByteArray();
  }
}
