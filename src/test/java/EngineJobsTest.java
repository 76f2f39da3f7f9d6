import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import javax.microedition.rms.RecordStoreNotOpenException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The account jobs driven through the program's own screens and engine (MicroEmulator, headless) against
 * the stand-in server: sign-up, sign-in, deactivation, error notices, and the engine rules they rest on.
 */
public class EngineJobsTest {

  /**
   * The classes a signed-up engine defines. The restart test uses the array's length as the count
   * a finished sign-up sends.
   */
  private static final long[] CLASSES = {1400, 2048, 1382, 1538, 1537, 113, 115, 1380, 1384, 1383, 1381, 1363, 1792, 1793, 1536};

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();
  private EmulatedPhone phone;

  @Before
  public void start() throws Exception {
    // Each test gets a fresh data folder and, through the constructor's wipe(), a phone with no
    // record stores.
    phone = new EmulatedPhone(tmp.newFolder("data"));
    phone.start();
  }

  @After
  public void stop() {
    phone.close();
  }

  private StubServerStore.Device device() throws Exception {
    // The test's only device.
    return phone.store().devices.values().iterator().next();
  }

  @Test(timeout = 120000)
  public void signUpActivatesDefinesClassesLoadsCatalogueAndEndsOnHome() throws Exception {
    assertTrue(phone.text().contains(EmulatedPhone.string("peactivate.getstarted2.displaytext")));
    phone.signUp();
    assertEquals("activate", phone.requests.get(0));
    StubServerStore.Device d = device();
    assertTrue(d.active);
    assertEquals("4.0.22", d.version);
    assertNotNull(phone.store().users.get(d.userId).first(1400));
    assertTrue(d.classes.containsKey(1400L));
    for (long c : CLASSES) {
      assertTrue("class " + c + " defined", phone.engine.containsClass(c));
    }
    String dests = new String(Files.readAllBytes(new File("src/main/resources/dests.xml").toPath()), "UTF-8");
    // split with -1 keeps trailing empty parts, so n occurrences give n + 1 parts. For example,
    // "x<c>1538</c>y<c>1538</c>" splits into 3 parts, meaning 2 destinations.
    assertEquals(dests.split("<c>1538</c>", -1).length - 1, phone.engine.getObjects(1538).length);
    assertEquals(1, phone.engine.getObjects(1400).length);
    assertTrue(phone.engine.isReady());
  }

  /** Stopped with events still queued, the program starts again on the home screen and sends what was queued. */
  @Test(timeout = 150000)
  public void startedAgainGoesHomeAndSendsThePersistedQueue() throws Exception {
    phone.signUp();
    assertTrue(phone.engine.getQueueSize() > 0);
    // Suspended and idle, so the events enqueued below stay in the queue instead of being sent.
    phone.engine.suspend();
    phone.awaitIdle(60);
    CogObject account = phone.engine.getObjects(1400)[0];
    for (int i = 0; i < account.getPropertyCount(); i++) {
      account.getProperty(i).deactivate(); // an update whose properties have all been sent
    }
    phone.engine.enqueue(new DataEvent(5, account));
    // A second instance of the account, so the properties deactivated above do not touch it.
    CogObject changed = phone.engine.getObjects(1400)[0]; // loaded afresh
    changed.getProperty(0).activate();
    phone.engine.enqueue(new DataEvent(5, changed));
    PersistentEventQueue stored = new PersistentEventQueue(phone.engine, true); // reads the queue as a restart does
    // Both updates are stored, though the first has no property left to send.
    assertEquals(2, stored.countType(5));

    // a take that waits while paused goes on waiting if the queue is emptied before the resume
    Object[] taken = new Object[1];
    Thread take = new Thread(() -> {
      try {
        taken[0] = stored.takeBlocking();
      } catch (Exception e) {
        taken[0] = e;
      }
    });
    take.start();
    // The take must be parked before the clear; otherwise the check below would pass without it
    // ever waiting.
    EmulatedPhone.waitFor("a waiting take", 5, () -> take.getState() == Thread.State.WAITING);
    stored.clear();
    stored.resume();
    // Still alive after two seconds shows that the resume handed it nothing.
    take.join(2000);
    assertTrue("the take returned " + taken[0] + " from an emptied queue", take.isAlive());
    // Only the marker wakes the take.
    stored.addEmpty();
    take.join(5000);
    assertTrue(taken[0] instanceof EmptyMarker);
    phone.engine.resume();
    phone.stop();
    // Read after the exit, so no more classes can arrive from this run.
    int sent = device().classes.size();
    assertTrue(sent < CLASSES.length);
    phone.start();
    assertTrue(phone.screen() instanceof DestinationScreen);
    // Only a new class on the server shows that the restarted engine read the queue the last run
    // left.
    EmulatedPhone.waitFor("the next queued class on the server", 30, () -> device().classes.size() > sent);
  }

  @Test(timeout = 120000)
  public void signInChecksFieldsAndPasswordThenBringsTheAccount() throws Exception {
    StubServerStore.User alice = phone.store().addUser("alice", "secret");
    ((StubServerRules) EmulatedPhone.field(phone.server, "rules")).seedAccount(alice);
    ActivationForm welcome = phone.awaitScreen(ActivationForm.class, 10);
    welcome.onMenuAction((MenuCommand) EmulatedPhone.field(welcome, "existingUserItem"));
    SignInForm form = phone.awaitScreen(SignInForm.class, 5);
    phone.press("ok");
    // OK with both fields empty brings the alert before any PDU is sent.
    assertTrue(phone.text().contains(EmulatedPhone.string("emptyfields")));
    phone.press("back"); // leaves the alert
    phone.awaitScreen(SignInForm.class, 5);
    ((TextInputItem) EmulatedPhone.field(form, "userField")).setText("alice");
    ((TextInputItem) EmulatedPhone.field(form, "passwordField")).setText("wrong");
    phone.press("ok");
    phone.awaitScreen(ActivationProgressForm.class, 5);
    phone.awaitText("e2101", 30);
    assertTrue(phone.text().contains(EmulatedPhone.string("activationerror")));
    // A wrong password leaves no device on the server.
    assertEquals(0, phone.store().devices.size());
    phone.press("tryagain");
    form = phone.awaitScreen(SignInForm.class, 20);
    ((TextInputItem) EmulatedPhone.field(form, "passwordField")).setText("secret");
    phone.press("ok");
    phone.awaitText("atext1", 60);
    assertEquals("alice", new UserSettings(phone.engine.getObjects(1400)[0]).getUserName());
    EmulatedPhone.waitFor("the account's buffer size object", 60, () -> phone.engine.hasObjects(1382));
    assertEquals(alice.id, device().userId);
  }

  @Test(timeout = 120000)
  public void deactivateFromStatusScreenWipesThePhone() throws Exception {
    phone.signUp();
    File thumb = EmulatedPhone.card("c:/photos/cogthumb/1.cpg");
    thumb.getParentFile().mkdirs();
    Files.write(thumb.toPath(), new byte[] {1});
    RmsFileAccessor cached = new RmsFileAccessor("rms:///thumbs/2.png", 3); // a downloaded thumbnail in the record-store cache
    assertFalse(cached.exists());
    // Created before the deactivation, so the wipe must remove this record store too.
    cached.create();
    StatusScreen status = (StatusScreen) phone.midlet.openScreen(8, false);
    status.onMenuAction(new MenuCommand(3, null, EmulatedPhone.string("deactivate"), status));
    phone.awaitScreen(DeactivationForm.class, 5);
    phone.press("yes");
    phone.awaitText("deactivatedtext", 60);
    assertFalse(device().active);
    assertEquals(2, phone.engine.getState());
    // Of all the record stores, only cogapp survives.
    assertEquals(Collections.singletonList("cogapp"), EmulatedPhone.recordStores());
    assertFalse(thumb.getParentFile().exists());
    phone.press("yes");
    phone.awaitScreen(ActivationForm.class, 5);
  }

  /** An error code reaches the listeners as state 12 and the status screen as its e<code> text; the event is retried. */
  @Test(timeout = 120000)
  public void serverErrorShowsItsTextOnTheStatusScreenAndIsRetried() throws Exception {
    phone.signUp();
    phone.midlet.openScreen(8, false);
    // From here on, every PDU is answered with error 4000.
    phone.fault = 4000;
    DataEvent error = phone.awaitEvent(12, LabeledLong.class, 30);
    assertEquals("e4000", ((LabeledLong) error.getEventObject()).getLabel());
    phone.awaitText("e4000", 10);
    // Counted while the fault still holds, so any later request is a retry.
    int before = phone.requests.size();
    phone.fault = 0;
    EmulatedPhone.waitFor("the retried request", 30, () -> phone.requests.size() > before && phone.engine.getState() != 12);
  }

  @Test(timeout = 120000)
  public void code2050ShowsTheUpgradeWarning() throws Exception {
    phone.signUp();
    phone.server.appVersion = "5.0"; // the server now serves another major version: 2050 on the next PDU
    phone.awaitText("upgradewarn", 30);
    RecordDatabase db = (RecordDatabase) EmulatedPhone.field(phone.engine, "defaultDb");
    assertEquals(13, db.getLong(3));
  }

  @Test(timeout = 120000)
  public void code2310WipesThePhone() throws Exception {
    phone.signUp();
    device().active = false; // deactivated on the server: the next PDU gets 2310
    phone.awaitText("deactivatedtext", 30);
    assertEquals(2, phone.engine.getState());
    assertEquals(Collections.singletonList("cogapp"), EmulatedPhone.recordStores());
    phone.press("yes");
    phone.awaitScreen(ActivationForm.class, 5);
  }

  /** On exit the engine waits for the screens' events at most the time it gives, though no one takes them any more. */
  @Test(timeout = 10000)
  public void exitWaitsForTheScreensEventsAtMostItsTime() throws Exception {
    EventQueue events = new EventQueue();
    events.addLast(new DataEvent(1, null));
    // Waits at most 300 ms. The event is still queued afterwards because nothing took it, and the
    // 10 s timeout catches a wait that never ends.
    events.waitOnEmptyQueue(300);
    assertEquals(1, events.count());
  }

  /** A class's state keeps each entry's fields, its size too, through the record it is stored in. */
  @Test(timeout = 10000)
  public void classStateKeepsItsEntriesThroughItsRecord() throws Exception {
    CogState state = new CogObject(0, 7, 1400, new AbstractSizedEntry[] {new StringProperty(0, "")}).toSnapshot();
    FileRecord written = state.getEntries()[0];
    FileRecord read = new CogState(new DataInputStream(new ByteArrayInputStream(state.toBytes()))).getEntries()[0];
    assertEquals(written.getType(), read.getType());
    assertEquals(written.getSize(), read.getSize());
  }

  /** The start's file-permission check takes a Sony Ericsson platform of 7.4 or later with its patch number as 7.4. */
  @Test(timeout = 10000)
  public void platformWithAPatchNumberCountsAsItsVersion() throws Exception {
    System.setProperty("com.sonyericsson.java.platform", "JP-7.4.1");
    // The flag caches the platform check. It is cleared before and after, so the property set here
    // is read, and no later test sees the result.
    DeviceInfo.jpPlatformFlag = null;
    try {
      assertTrue(DeviceInfo.isJpPlatformAtLeast74());
    } finally {
      System.clearProperty("com.sonyericsson.java.platform");
      DeviceInfo.jpPlatformFlag = null;
    }
  }

  /** The store wrapper serves the engine and the screens at once; closed by its write, it says so as a closed store does. */
  @Test(timeout = 60000)
  public void storeWrapperServesTwoThreadsAtOnce() throws Exception {
    RecordStoreAccess store = RecordStoreWrapper.open("twothreads", true);
    int id = store.addRecord(new byte[] {1}, 0, 1);
    try {
      store.closeStore();
      fail("the write had closed the store");
    } catch (RecordStoreNotOpenException e) {
      // as RecordStore.closeRecordStore on a closed store
    }
    Throwable[] failed = new Throwable[1];
    Thread writer = new Thread(() -> {
      try {
        for (int i = 0; i < 300; i++) {
          store.setRecord(id, new byte[] {2}, 0, 1);
        }
      } catch (Throwable t) {
        failed[0] = t;
      }
    });
    writer.start();
    // The main thread reads the record while the writer replaces it, so both threads use the
    // wrapper at once.
    while (writer.isAlive()) {
      store.getRecord(id);
    }
    // A failure on the writer thread is kept and asserted here, since an exception on another
    // thread does not fail the test.
    assertNull(failed[0]);
  }

  /** One poll asks again after each answered batch (8 items) and stops on the empty reply. */
  @Test(timeout = 120000)
  public void changelogLoopStopsOnEmptyReply() throws Exception {
    phone.signUp();
    phone.engine.suspend();
    phone.awaitIdle(60);
    StubServerStore store = phone.store();
    StubServerStore.Device d = device();
    // Ten new accounts are queued for the device while its engine is suspended.
    for (int i = 0; i < 10; i++) {
      StubServerStore.Obj o = store.newObject(store.users.get(d.userId), 1400);
      o.put(new StringProperty(0, "extra" + i));
      store.queue(d, o.key(), "o", null);
    }
    phone.requests.clear();
    ((SyncThread) EmulatedPhone.field(phone.engine, "session")).pollChangelog();
    // In batches of 8 the poll sends three changelog requests: one answered with 8 items, one with
    // 2, and one getting the empty reply.
    assertEquals(3, Collections.frequency(phone.requests, "changelog"));
    // The phone's own account plus the 10 new ones.
    assertEquals(11, phone.engine.getObjects(1400).length);

    // a batch of items that take no ack asks for the next batch itself
    phone.requests.clear();
    XmlElement onDemand = new XmlElement("changelogresponse");
    onDemand.addChild(new XmlElement("changelogondemand"));
    // Used by the next changelog request only; the server answers the one after it as usual.
    phone.changelog = onDemand;
    Thread poll = new Thread(((SyncThread) EmulatedPhone.field(phone.engine, "session"))::pollChangelog);
    poll.start();
    // A bounded join, so a poll that hangs fails the assertion below rather than the test's
    // timeout.
    poll.join(30000);
    assertFalse("the poll still waits for an ack that is never sent", poll.isAlive());
    // The on-demand reply, then the request it leads to.
    assertEquals(2, Collections.frequency(phone.requests, "changelog"));
  }
}
