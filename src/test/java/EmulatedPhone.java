import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;

/**
 * The MIDlet ShoZu run by MicroEmulator's headless host in this JVM (system class loader, JSR-75 file
 * system, record stores kept as files), with the repository's ShoZu.jad pointed at a StubServer on a free
 * port. The host keeps its record stores and file system under user.home/.microemulator, which it reads
 * once per JVM: one folder serves every test and is wiped by {@link #wipe()}.
 */
class EmulatedPhone implements EventListener2 {

  /**
   * The folder is this JVM's user.home. The signed-up copies and the written JAD sit beside
   * .microemulator, so wipe() leaves them in place.
   */
  static final File HOME;

  static {
    try {
      HOME = Files.createTempDirectory("shozu-phone").toFile();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    // Set in the static initializer, before any MicroEmulator class can read user.home. The host
    // reads it once per JVM, so a later change would not move it.
    System.setProperty("user.home", HOME.getPath());
    // Headless AWT, so the host runs with no display.
    System.setProperty("java.awt.headless", "true");
    // The folder is removed when the JVM ends, not after each test.
    Runtime.getRuntime().addShutdownHook(new Thread(() -> delete(HOME)));
  }

  final StubServer server;
  final int port;
  /** The server's data folder. */
  final File data;
  /** The kinds of the PDUs the server got, in order: activate, deactivate, class, object, changelog or other. */
  final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
  /** While not 0, the server answers every PDU with an error of this code. */
  volatile long fault;
  /** While set, the server answers the next changelog request with this changelog response. */
  volatile XmlElement changelog;
  /** The states the engine announced to its listeners since the last start, in order. */
  final List<DataEvent> events = new ArrayList<DataEvent>();
  ShoZu midlet;
  SessionManager engine;

  EmulatedPhone(File data) throws Exception {
    this.data = data;
    wipe();
    server = new StubServer(data, new File("stubs/server/content")) {
      String pdu(String text) throws Exception {
        String kind = "other";
        // The first tag found in this order names the kind, so a PDU holding both tags counts as
        // deactivate rather than activate.
        for (String k : new String[] {"deactivate", "activate", "class", "changelog", "object"}) {
          if (kind.equals("other") && text.contains("<" + SyncThread.tagNames.get(k) + ">")) {
            kind = k;
          }
        }
        requests.add(kind);
        // A set changelog wins over a fault. It is cleared before the reply so that it answers one
        // request only.
        if (kind.equals("changelog") && changelog != null) {
          // Called by reflection because the method is not accessible from here; the same holds
          // for error below.
          Method reply = StubServer.class.getDeclaredMethod("reply", XmlElement.class, long.class);
          reply.setAccessible(true);
          XmlElement response = changelog;
          changelog = null;
          return (String) reply.invoke(this, response, -1L);
        }
        if (fault == 0) {
          return super.pdu(text);
        }
        Method error = StubServer.class.getDeclaredMethod("error", long.class, long.class, String.class);
        error.setAccessible(true);
        return (String) error.invoke(this, 0L, fault, "injected by the test");
      }
    };
    // Port 0 lets the server take a free port. start() writes that port into the JAD.
    port = server.start(0);
  }

  /** A log of the server's data folder, "" until it is written. */
  String log(String name) throws Exception {
    File f = new File(data, name);
    return f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "";
  }

  /** The server's state: users, devices, objects and change queues. */
  StubServerStore store() throws Exception {
    return (StubServerStore) field(server, "store");
  }

  /** A new phone: no record stores, an empty memory card with the JAD's photo and video folders. */
  static void wipe() throws Exception {
    File me = new File(HOME, ".microemulator");
    delete(me);
    new File(me, "filesystem/c:/photos").mkdirs();
    new File(me, "filesystem/c:/videos").mkdirs();
    new File(me, "filesystem/e:").mkdirs();
  }

  private static void delete(File dir) {
    try {
      // Deepest paths come first, since File.delete cannot remove a folder that still holds files.
      // A missing folder makes Files.walk throw, and that is ignored.
      Files.walk(dir.toPath()).sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
    } catch (Exception e) {
      // nothing there
    }
  }

  /** Starts the MIDlet as the phone's launcher does and waits for its first screen after the splash. */
  void start() throws Exception {
    // The JAD's server address is pointed at this server's port. With (?m), every MIDlet-Jar-URL
    // line is dropped, not just the first.
    String jad = new String(Files.readAllBytes(new File("ShoZu.jad").toPath()), "UTF-8")
        .replace("localhost:8642", "127.0.0.1:" + port).replaceAll("(?m)^MIDlet-Jar-URL:.*\n", "");
    File jadFile = new File(HOME, "ShoZu.jad");
    Files.write(jadFile.toPath(), jad.getBytes("UTF-8"));
    CogMIDlet before = SessionManager.midlet; // (the MIDlet's classes load their images once the host has a device)
    String statics = "MainCanvas.instance StatusScreen.instance DestinationScreen.instance SettingsScreen.instance "
        + "AccountDetailsScreen.instance LibraryScheduler.instance NotificationTracker.instance RmsFileAccessor.store "
        + "RmsFileAccessor.directory SettingsList.sharedSettings"; // a phone starts the MIDlet in a fresh VM: no screens or open stores of the last run
    // Statics are reset only on a later start in the same JVM. On the first start, before is null
    // and the classes are not named, so Class.forName does not load them before the host has a
    // device.
    for (String name : before == null ? new String[0] : statics.split(" ")) {
      // Each name is class.field, split at the first dot. The field is static, so set(null, null)
      // clears it.
      Field f = Class.forName(name.substring(0, name.indexOf('.'))).getDeclaredField(name.substring(name.indexOf('.') + 1));
      f.setAccessible(true);
      f.set(null, null);
    }
    // Locked because onEvent adds to the list from the engine's thread.
    synchronized (events) {
      events.clear();
    }
    org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "--quiet",
        "--impl", "org.microemu.cldc.file.FileSystem", "--propertiesjad", jadFile.getAbsolutePath(), "ShoZu"});
    // The check is against before, so the last run's MIDlet is not taken for the new one. It also
    // waits until the new MIDlet's engine is the registered singleton.
    waitFor("the MIDlet's engine", 20, () -> SessionManager.midlet != before && SessionManager.getInstance() != null
        && ShoZu.getEngine((ShoZu) SessionManager.midlet) == SessionManager.getInstance());
    midlet = (ShoZu) SessionManager.midlet;
    engine = SessionManager.getInstance();
    // Events the engine announces before this line are not recorded.
    engine.addListener(this);
    waitFor("the first screen", 20, () -> screen() != null);
  }

  /**
   * Ends the MIDlet as its exit command does (ExitRunner: the engine stops and closes its record stores). An exit that
   * does not end within a minute fails with the stacks of the threads, rather than holding up every later test.
   */
  void stop() {
    if (midlet != null) {
      Thread exit = new Thread(new ExitRunner(midlet));
      // A daemon thread, so an exit that never ends does not keep the JVM alive.
      exit.setDaemon(true);
      exit.start();
      // Cleared before the wait, so a second stop() or close() after a failed exit does not start
      // another exit.
      midlet = null;
      try {
        exit.join(60000);
      } catch (InterruptedException e) {
        // the test is over: so is the wait
      }
      if (exit.isAlive()) {
        StringBuilder b = new StringBuilder("the MIDlet did not exit within a minute; its threads:\n");
        // Locked monitors are included in the dump; synchronizers are not.
        for (java.lang.management.ThreadInfo t : java.lang.management.ManagementFactory.getThreadMXBean().dumpAllThreads(true, false)) {
          b.append(t);
        }
        System.out.println(b);
        throw new AssertionError(b.toString());
      }
    }
  }

  void close() {
    stop();
    server.stop();
  }

  Screen screen() {
    return MainCanvas.getInstance().getScreen();
  }

  /** Presses the soft key (left, right or centre) that shows the command with this string key's text. */
  void press(String key) throws Exception {
    press(key, 5); // a screen sets its soft keys once it has loaded
  }

  /** Presses the soft key with this string key's text once the screen shows it, waiting up to the given seconds. */
  void press(String key, int seconds) throws Exception {
    String label = string(key);
    // The long multiply keeps large second counts from overflowing int.
    long end = System.currentTimeMillis() + seconds * 1000L;
    // A do-while, so the keys are checked at least once, even with 0 seconds.
    do {
      Screen s = screen();
      // "extra" is the centre key.
      for (String side : new String[] {"left", "right", "extra"}) {
        Command c = (Command) field(s, side + "Command");
        // A key counts only while it is enabled and shows exactly this text.
        if (c != null && (Boolean) field(s, side + "Enabled") && c.getLabel().equals(label)) {
          ((CommandHandler2) s).handleCommand(c, false, s);
          return;
        }
      }
      Thread.sleep(100);
    } while (System.currentTimeMillis() < end);
    throw new AssertionError("no soft key '" + label + "' on " + screen());
  }

  /** Opens the screen's Options menu and selects the entries with these texts, one menu level after another. */
  void menu(String... texts) throws Exception {
    press("options");
    for (String text : texts) {
      MenuScreen m = awaitScreen(MenuScreen.class, 5);
      MenuCommand found = null;
      // toArray works on a copy, so the loop does not meet the vector changing under it. With no
      // break, the last entry with the text wins.
      for (Object item : ((Vector<?>) field(m, "items")).toArray()) {
        if (text.equals(((MenuCommand) item).getText())) {
          found = (MenuCommand) item;
        }
      }
      if (found == null) {
        throw new AssertionError("menu entry " + text);
      }
      m.handleCommand((Command) field(m, "selectCommand"), found);
    }
  }

  /** The value of a field of the object, declared in its class or a superclass. */
  static Object field(Object o, String name) throws Exception {
    // The field nearest the object's own class wins when a superclass declares one of the same
    // name.
    for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
      try {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
      } catch (NoSuchFieldException e) {
        // look in the superclass
      }
    }
    throw new NoSuchFieldException(name);
  }

  /** The texts of the screen's items (labels, headers), one per line. */
  String text() throws Exception {
    StringBuilder b = new StringBuilder();
    for (Object item : ((Vector<?>) field(screen(), "items")).toArray()) {
      // An item's text is tried before its label. The first String found is kept; a null or
      // non-String value goes on to the next name.
      for (String name : new String[] {"text", "label"}) {
        try {
          Object t = field(item, name);
          if (t instanceof String) {
            b.append(t).append('\n');
            break;
          }
        } catch (NoSuchFieldException e) {
          // not a text item
        }
      }
    }
    return b.toString();
  }

  public void onEvent(int event, Object source, Object data) {
    synchronized (events) {
      events.add(new DataEvent(event, source, data));
    }
  }

  public void onValueEvent(int event, Object data) {
  }

  /** The first announced state of this type with this payload class (null: any), waiting up to the given seconds. */
  DataEvent awaitEvent(int type, Class<?> payload, int seconds) throws Exception {
    DataEvent[] found = new DataEvent[1];
    waitFor("engine state " + type, seconds, () -> {
      synchronized (events) {
        for (DataEvent e : events) {
          // The earliest matching event in the list is returned, even when later ones also match.
          if (found[0] == null && e.getEventType() == type && (payload == null || payload.isInstance(e.getEventObject()))) {
            found[0] = e;
          }
        }
      }
      return found[0] != null;
    });
    return found[0];
  }

  /** Waits until the engine's event loop and its HTTP worker both wait for work. */
  void awaitIdle(int seconds) throws Exception {
    waitFor("an idle engine", seconds, () -> waiting((Thread) field(engine, "runner")) && waiting((Thread) field(engine, "session")));
  }

  private static boolean waiting(Thread t) {
    StackTraceElement[] stack = t.getStackTrace();
    // A thread counts as waiting only with takeBlocking in its top four frames and its state
    // WAITING. A TIMED_WAITING or running thread does not count.
    for (int i = 0; i < stack.length && i < 4; i++) {
      if (stack[i].getMethodName().equals("takeBlocking")) {
        return t.getState() == Thread.State.WAITING;
      }
    }
    return false;
  }

  /** The names of the record stores the phone holds. */
  static List<String> recordStores() {
    String[] names = javax.microedition.rms.RecordStore.listRecordStores();
    // listRecordStores gives null, not an empty array, when the phone has no record stores.
    return names == null ? Collections.<String>emptyList() : Arrays.asList(names);
  }

  /** A file of the phone's memory card, for a file:/// URL's path (c:/photos/...). */
  static File card(String path) {
    return new File(HOME, ".microemulator/filesystem/" + path);
  }

  static void waitFor(String what, int seconds, Callable<Boolean> condition) throws Exception {
    long end = System.currentTimeMillis() + seconds * 1000L;
    // The condition is checked before the clock, so one that already holds returns at once. Once
    // the deadline has passed, the next false result throws.
    while (!condition.call()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out after " + seconds + " s waiting for " + what);
      }
      Thread.sleep(100);
    }
  }

  /** Waits until the phone shows a screen of this class. */
  <T> T awaitScreen(Class<T> type, int seconds) throws Exception {
    waitFor("screen " + type.getName(), seconds, () -> type.isInstance(screen()));
    return type.cast(screen());
  }
  /** The text of a string key in the program's strings. */
  static String string(String key) {
    return ShoZu.strings.getString(key);
  }

  /** Welcome screen, Continue, and the wait until the account arrives; ends on the home screen. */
  void signUp() throws Exception {
    awaitScreen(ActivationForm.class, 10);
    press("continue");
    awaitScreen(ActivationProgressForm.class, 5);
    awaitText("atext1", 60);
    press("ok");
    awaitScreen(DestinationScreen.class, 10);
  }

  /**
   * A phone whose new account has done its first sync, against a server with this data folder. A new account's
   * first sync takes a minute (the engine paces its PDUs): the first call signs up and keeps the phone's and the
   * server's files once the MIDlet has exited; later calls start from copies of them.
   */
  static EmulatedPhone signedUp(File data) throws Exception {
    File phoneFiles = new File(HOME, "signed-up/phone");
    File serverFiles = new File(HOME, "signed-up/server");
    // Only the first call in this JVM signs up. signed-up sits beside .microemulator, so wipe()
    // keeps it for later calls.
    if (!phoneFiles.exists()) {
      EmulatedPhone phone = new EmulatedPhone(data);
      phone.start();
      phone.signUp();
      phone.awaitIdle(180);
      // Stopped before copying, so the engine has closed its record stores.
      phone.stop();
      copy(new File(HOME, ".microemulator"), phoneFiles);
      copy(data, serverFiles);
      phone.server.stop();
    }
    // The server's files are in place before the server is built over the folder.
    copy(serverFiles, data);
    EmulatedPhone phone = new EmulatedPhone(data);
    // Copied after the constructor, because its wipe() would delete the phone files.
    copy(phoneFiles, new File(HOME, ".microemulator"));
    phone.start();
    phone.awaitScreen(DestinationScreen.class, 10);
    return phone;
  }

  private static void copy(File from, File to) throws Exception {
    // toArray finishes the walk first. A walk lists each folder before its contents, so every
    // folder exists before its files are copied.
    for (java.nio.file.Path p : Files.walk(from.toPath()).toArray(java.nio.file.Path[]::new)) {
      File f = new File(to, from.toPath().relativize(p).toString());
      if (p.toFile().isDirectory()) {
        f.mkdirs();
      } else {
        Files.copy(p, f.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  /** Waits until the screen's items show the text of this string key. */
  void awaitText(String key, int seconds) throws Exception {
    waitFor("'" + string(key) + "' on the screen", seconds, () -> text().contains(string(key)));
  }
}
