// Stand-in for ShoZu's sync server: the state it keeps (users, devices, objects, change queues, files), saved in the data folder.
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

public class StubServerStore implements Serializable {

  private static final long serialVersionUID = 1L;

  /** A typed object of one user: state, time and its properties, kept as the property elements' XML. */
  public static class Obj implements Serializable {
    private static final long serialVersionUID = 1L;
    public final long cls;
    public final long id;
    public long state;
    public long time;
    public final TreeMap<Long, String> props = new TreeMap<Long, String>();

    public Obj(long cls, long id) {
      this.cls = cls;
      this.id = id;
      this.time = DateValue.toSeconds(System.currentTimeMillis());
    }

    public String key() {
      return cls + "/" + id;
    }

    /** Takes the state, time and properties of an object or update body (long names). */
    public void apply(XmlElement body) {
      if (body.findChild("state") != null) {
        state = body.findChild("state").getValueAsLong();
      }
      if (body.findChild("time") != null) {
        time = body.findChild("time").getValueAsLong();
      }
      Vector list = body.findChildren("property");
      for (int i = 0; list != null && i < list.size(); i++) {
        XmlElement p = (XmlElement) list.elementAt(i);
        props.put(new Long(p.findChild("id").getValueAsLong()), p.toString());
      }
    }

    public void put(AbstractSizedEntry property) {
      props.put(new Long(property.getId()), property.buildSpec().toString());
    }

    public XmlElement prop(long slot) {
      String xml = props.get(new Long(slot));
      try {
        return xml == null ? null : new XmlElement(xml, null, (Rc4Cipher) null);
      } catch (Exception e) {
        return null;
      }
    }

    public long num(long slot) {
      try {
        return new NaturalValue(prop(slot)).getNatural();
      } catch (RuntimeException e) {
        return 0;
      }
    }

    public String str(long slot) {
      try {
        return new StringProperty(prop(slot)).getValue();
      } catch (RuntimeException e) {
        return "";
      }
    }

    public String[] arr(long slot) {
      try {
        Vector elements = new ArrayProperty(prop(slot)).getElements();
        String[] result = new String[elements.size()];
        for (int i = 0; i < result.length; i++) {
          result[i] = ((StringProperty) elements.elementAt(i)).getValue();
        }
        return result;
      } catch (RuntimeException e) {
        return new String[0];
      }
    }

    /** The file element of a file property, or null. */
    public XmlElement file(long slot) {
      XmlElement p = prop(slot);
      return p == null ? null : p.findChild("file");
    }

    /** The body the device reads: object or update with classid, objectid, state, time and the properties. */
    public XmlElement toXml(String name) {
      XmlElement body = new XmlElement(name);
      body.addChild(new XmlElement("classid", null, new Long(cls), null));
      body.addChild(new XmlElement("objectid", null, new Long(id), null));
      body.addChild(new XmlElement("state", null, new Long(state), null));
      body.addChild(new XmlElement("time", null, new Long(time), null));
      for (Long slot : props.keySet()) {
        body.addChild(prop(slot.longValue()));
      }
      return body;
    }
  }

  /** A file the server holds: an upload from a device or a file of the content folder. */
  public static class FileRef implements Serializable {
    private static final long serialVersionUID = 1L;
    public String path;
    public String name;
    public long size;
    public boolean complete;
  }

  public static class User implements Serializable {
    private static final long serialVersionUID = 1L;
    public long id;
    public String name;
    public String password;
    public long nextObjectId = 1; // the server's own objects stay below 2^24, under the devices' ranges
    public long nextFileId = 1;
    public long usedBytes;
    public final LinkedHashMap<String, Obj> objects = new LinkedHashMap<String, Obj>();
    public final HashMap<String, FileRef> files = new HashMap<String, FileRef>(); // "objectId/fileId"
    public final List<long[]> jobs = new ArrayList<long[]>(); // publish jobs: {item record, profile item, destination}

    public Obj first(long cls) {
      for (Obj o : objects.values()) {
        if (o.cls == cls) {
          return o;
        }
      }
      return null;
    }
  }

  /** A change waiting for one device: kind "o", "update", "delete" or "setting" (value = the setting's text). */
  public static class Change implements Serializable {
    private static final long serialVersionUID = 1L;
    public final String key;
    public final String kind;
    public final String value;

    Change(String key, String kind, String value) {
      this.key = key;
      this.kind = kind;
      this.value = value;
    }
  }

  public static class Device implements Serializable {
    private static final long serialVersionUID = 1L;
    public long id;
    public long userId;
    public boolean active = true;
    public String reference;
    public String model;
    public String version;
    public long lastSeq;
    public long nextChangeSeq;
    public final HashMap<Long, Long> classes = new HashMap<Long, Long>(); // class id -> version
    public final HashMap<Long, String> settings = new HashMap<Long, String>();
    public final HashSet<String> known = new HashSet<String>();
    public final LinkedHashMap<String, Change> pending = new LinkedHashMap<String, Change>();
    public final HashMap<Long, Change> inflight = new HashMap<Long, Change>();
  }

  public long nextUserId = 1;
  public long nextDeviceId = 1; // device n makes object ids from n << 24
  public final LinkedHashMap<Long, User> users = new LinkedHashMap<Long, User>();
  public final LinkedHashMap<Long, Device> devices = new LinkedHashMap<Long, Device>();

  public User findUser(String name) {
    for (User u : users.values()) {
      if (u.name.equalsIgnoreCase(name)) {
        return u;
      }
    }
    return null;
  }

  public User addUser(String name, String password) {
    User u = new User();
    u.id = nextUserId++;
    u.name = name == null || name.trim().length() == 0 || findUser(name) != null ? "user" + u.id : name.trim();
    u.password = password == null || password.length() == 0 ? Long.toString(Math.abs(new java.util.Random().nextLong()) % 100000000L, 36) : password;
    users.put(new Long(u.id), u);
    return u;
  }

  public Device addDevice(User u) {
    Device d = new Device();
    d.id = nextDeviceId++;
    d.userId = u.id;
    devices.put(new Long(d.id), d);
    return d;
  }

  public Obj newObject(User u, long cls) {
    Obj o = new Obj(cls, u.nextObjectId++);
    u.objects.put(o.key(), o);
    return o;
  }

  /** Queues a change for one device, merged with what is already waiting for the same object. */
  public void queue(Device d, String key, String kind, String value) {
    Change old = d.pending.remove(key);
    boolean held = d.known.contains(key) || (old != null && d.inflight.containsValue(old));
    if (kind.equals("delete") && !held) {
      return; // never delivered: nothing to delete
    }
    if (kind.equals("update") && (!held || (old != null && old.kind.equals("o")))) {
      kind = "o";
    }
    d.pending.put(key, new Change(key, kind, value));
  }

  /** Queues a change for every active device of the user except one (-1: all of them). */
  public void queueAll(User u, String key, String kind, long exceptDevice) {
    for (Device d : devices.values()) {
      if (d.userId == u.id && d.active && d.id != exceptDevice) {
        queue(d, key, kind, null);
      }
    }
  }

  /** The device acknowledged the change it got with this sequence number. */
  public void ack(Device d, long seq) {
    Change c = d.inflight.remove(new Long(seq));
    if (c == null) {
      return;
    }
    if (d.pending.get(c.key) == c) {
      d.pending.remove(c.key);
    }
    if (c.kind.equals("o") || c.kind.equals("update")) {
      d.known.add(c.key);
    } else if (c.kind.equals("delete")) {
      d.known.remove(c.key);
    }
  }

  /** Builds the next batch for the device: changes of classes it has defined (settings always), unacked ones again. */
  public XmlElement changelog(User u, Device d, long batchSize) {
    XmlElement response = new XmlElement("changelogresponse");
    d.inflight.clear();
    for (Change c : new ArrayList<Change>(d.pending.values())) {
      if (d.inflight.size() >= batchSize) {
        break;
      }
      XmlElement item;
      if (c.kind.equals("setting")) {
        item = new SettingData(Long.parseLong(c.key.substring(c.key.indexOf('/') + 1)), c.value).toXml();
      } else {
        long cls = Long.parseLong(c.key.substring(0, c.key.indexOf('/')));
        if (!d.classes.containsKey(new Long(cls))) {
          continue;
        }
        Obj o = u.objects.get(c.key);
        if (c.kind.equals("delete") || o == null) {
          item = new XmlElement("delete");
          item.addChild(new XmlElement("classid", null, new Long(cls), null));
          item.addChild(new XmlElement("objectid", null, Long.valueOf(c.key.substring(c.key.indexOf('/') + 1)), null));
          item.addChild(new XmlElement("time", null, new Long(DateValue.toSeconds(System.currentTimeMillis())), null));
        } else {
          item = o.toXml(c.kind.equals("o") ? "object" : "update");
        }
      }
      long seq = ++d.nextChangeSeq;
      item.insertChild(new XmlElement("seqid", null, new Long(seq), null), 0);
      d.inflight.put(new Long(seq), c);
      response.addChild(item);
    }
    return response;
  }

  public static StubServerStore load(File dataDir) throws Exception {
    File file = new File(dataDir, "state.ser");
    if (!file.exists()) {
      return new StubServerStore();
    }
    ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
    try {
      return (StubServerStore) in.readObject();
    } finally {
      in.close();
    }
  }

  public void save(File dataDir) throws Exception {
    File tmp = new File(dataDir, "state.ser.tmp");
    ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmp));
    try {
      out.writeObject(this);
    } finally {
      out.close();
    }
    if (!tmp.renameTo(new File(dataDir, "state.ser"))) {
      new File(dataDir, "state.ser").delete();
      tmp.renameTo(new File(dataDir, "state.ser"));
    }
  }
}
