import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The transfer and settings jobs through the program's own screens and engine (MicroEmulator, headless) against the stand-in
 * server: transfers, settings, limits, download times, start-up question, about, help links, exit and resume.
 */
public class SettingsJobsTest {

  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();
  private static EmulatedPhone phone;
  /** What MicroEmulator told its user (platformRequest shows the URL it was asked to open). */
  private static final List<String> messages = new CopyOnWriteArrayList<String>();

  @BeforeClass
  public static void start() throws Exception {
    // Collects every message MicroEmulator gives its user. The help-link test reads the URLs from
    // here.
    org.microemu.app.ui.Message.addListener((level, title, text, e) -> messages.add(text));
    phone = EmulatedPhone.signedUp(tmp.newFolder("data"));
  }

  @AfterClass
  public static void stop() {
    phone.close();
  }

  /** Every test starts on the home screen with a running queue, the start-up question off and no own limit. */
  @Before
  public void home() throws Exception {
    phone.engine.resume();
    phone.awaitIdle(60); // the record-store wrapper is not shared safely between the engine and another writer
    // Setting 25 is the start-up question; 0 turns it off.
    phone.engine.setScratchLong(25, 0);
    // Setting 23 is the monthly limit switch; 0 turns it off.
    phone.engine.setScratchLong(23, 0);
    phone.engine.setScratchString(24, "");
    // Screen 9 is the home screen the test then waits for.
    phone.midlet.openScreen(9, false);
    phone.awaitScreen(DestinationScreen.class, 5);
  }

  private static String s(String key) {
    return EmulatedPhone.string(key);
  }

  /** Selects the row with this title on a list of settings rows; returns the row. */
  private static MediaListItem row(String title) throws Exception {
    ListScreen screen = (ListScreen) phone.screen();
    for (int i = 0; i < screen.getItemCount(); i++) {
      if (screen.getItem(i) instanceof MediaListItem && title.equals(((MediaListItem) screen.getItem(i)).getTitle())) {
        return (MediaListItem) screen.getItem(i);
      }
    }
    throw new AssertionError("no row " + title + " on " + screen);
  }

  private static void open(String title) throws Exception {
    ListScreen screen = (ListScreen) phone.screen();
    // The selection is set by the row's index in the screen's own item list, then Select opens it,
    // as a key press would.
    screen.setSelectedIndex(((Vector<?>) EmulatedPhone.field(screen, "items")).indexOf(row(title)));
    phone.press("select");
  }

  /** Ticks (or moves the choice to) the entry with this label on a form of choices, as its Change key does. */
  private static void choose(String label) throws Exception {
    for (Object item : ((Vector<?>) EmulatedPhone.field(phone.screen(), "items")).toArray()) {
      if (item instanceof ToggleItem && label.equals(EmulatedPhone.field(item, "label"))) {
        ((CommandHandler) EmulatedPhone.field(item, "container")).handleCommand(ToggleItem.getChangeCommand(), (UiItem) item);
        return;
      }
    }
    throw new AssertionError("no choice " + label);
  }

  private static <T extends Displayable> T awaitDisplayed(Class<T> type) throws Exception {
    EmulatedPhone.waitFor("a " + type.getName() + " on the display", 5, () -> type.isInstance(MainCanvas.getDisplay().getCurrent()));
    return type.cast(MainCanvas.getDisplay().getCurrent());
  }

  /** Types into the text box on the display and presses its OK key (the box's own, or the screen's that shows it). */
  private static void enter(String text, String okField) throws Exception {
    TextBox box = awaitDisplayed(TextBox.class);
    box.setString(text);
    // The command listener is a private field of Displayable. Reading it lets the test fire the OK
    // command directly.
    java.lang.reflect.Field listener = Displayable.class.getDeclaredField("listener");
    listener.setAccessible(true);
    ((javax.microedition.lcdui.CommandListener) listener.get(box))
        .commandAction((Command) EmulatedPhone.field(box instanceof EditTextBox ? box : phone.screen(), okField), box);
  }

  private static void restart() throws Exception {
    phone.stop();
    phone.start();
  }

  @Test(timeout = 90000)
  public void transfersShowQueueAllowanceAndPauseSendNow() throws Exception {
    phone.menu(s("menu.goto"), s("transfers"));
    StatusScreen status = phone.awaitScreen(StatusScreen.class, 5);
    phone.awaitIdle(30);
    status.hide();
    String text = phone.text();
    assertTrue(text, text.contains(s("activated")) && text.contains(s("rspitems") + " 0"));
    // a new account: 50 MB allowance in the usage record, nothing used
    assertTrue(text, text.contains("0 MB used\n") && text.contains("50 MB left\n"));
    phone.menu(s("pause"));
    phone.awaitText("paused", 5);
    assertTrue(phone.engine.isSuspended());
    phone.engine.setScratchLong(23, 1); // monthly limit on and used up: 0 MB
    phone.engine.setScratchLong(24, 0);
    // Cleared so the wait below sees only requests made after Send now.
    phone.requests.clear();
    phone.menu(s("ping"));
    phone.awaitScreen(ShareForm.class, 5);
    assertTrue(phone.text().contains(s("error.transferlimit.subtitle")));
    // Yes sends now despite the used-up limit. It must also lift the pause.
    phone.press("yes");
    EmulatedPhone.waitFor("the poll after send now", 30, () -> phone.requests.contains("changelog"));
    assertFalse(phone.engine.isSuspended());
  }

  @Test(timeout = 90000)
  public void settingsAndAccountSettingsShowLimitLoginAndStoreTheEmail() throws Exception {
    phone.menu(s("menu.goto"), s("settings"));
    phone.awaitScreen(SettingsScreen.class, 5);
    open(s("settings.feeds.label"));
    phone.awaitScreen(FeedSettingsScreen.class, 5);
    phone.press("back");
    phone.awaitScreen(SettingsScreen.class, 5);
    open(s("settings.shozu.label"));
    phone.awaitScreen(AccountSettingsScreen.class, 5);
    assertEquals("50 MB a month", row(s("shozusettings.datatransferlimit.label")).getSubtitle());
    assertEquals("user1", row(s("shozusettings.logindetails.label")).getSubtitle());
    open(s("shozusettings.youremail.label"));
    enter("me@example.com", "okCommand");
    phone.awaitScreen(AccountSettingsScreen.class, 5);
    StubServerStore.User user = phone.store().users.values().iterator().next();
    // The e-mail reaches the server asynchronously, so this polls until record 1400 holds it.
    EmulatedPhone.waitFor("the e-mail on the server", 30, () -> "me@example.com".equals(user.first(1400).str(2)));
    phone.midlet.showScreen(new AccountSettingsScreen()); // opened again, it reads the stored account
    assertEquals("me@example.com", row(s("shozusettings.youremail.label")).getSubtitle());
    open(s("shozusettings.logindetails.label"));
    phone.awaitScreen(AccountDetailsScreen.class, 5);
    assertTrue(phone.text().contains("user1\n") && phone.text().contains("me@example.com\n"));
    AccountSettingsScreen early = new AccountSettingsScreen();
    java.lang.reflect.Field held = AccountSettingsScreen.class.getDeclaredField("userAccount");
    held.setAccessible(true);
    held.set(early, null); // made before the account's record reached the phone
    // Even without an account record at build time, the result still lands as the token of the
    // stored 1400 record.
    early.onResult("you@example.com", 1);
    assertEquals("you@example.com", new UserSettings(phone.engine.getFirstObject(1400L)).getToken());
  }

  /**
   * The dialog form: Back goes back, not on to the OK screen; set up with an OK screen after a reset, it offers Yes
   * again; after a confirmation that shows its body alone, the next alert shows its title and extra line.
   */
  @Test(timeout = 60000)
  public void dialogFormBackResetAndTextsAfterAConfirmation() throws Exception {
    List<Boolean> answers = new ArrayList<Boolean>();
    ResultListener listener = (ok, payload) -> answers.add(ok);
    ItemListScreen next = new ItemListScreen("next");
    ShareForm form = new ShareForm();
    form.setSending(true); // Back on the soft key
    form.setup(null, listener, "", "Go on?", next, next, false);
    phone.midlet.showScreen(form);
    phone.press("back");
    assertTrue(phone.screen().toString(), phone.screen() instanceof DestinationScreen);
    form = new ShareForm();
    form.setup(null, listener, "", "Sure?", null, null, false); // no OK screen: Exit instead of Yes and No
    form.reset();
    form.setup(null, listener, "", "Sure?", next, next, false);
    phone.midlet.showScreen(form);
    phone.press("yes");
    assertSame(next, phone.screen());
    // Back reported false and Yes reported true, in that order. Nothing else called the listener,
    // not even the reset.
    assertEquals(Arrays.asList(false, true), answers);
    phone.midlet.showSwitchHelp("fls");
    ShoZu.showConfirmScreen("Sent", "The comment is sent.", next, DeviceInfo.createOkCommand());
    // Shown after a confirmation that had only a body, the alert must still carry its own title
    // and extra line.
    phone.midlet.showSwitchHelp("fls");
    assertTrue(phone.text(), phone.text().contains(s("swttlfls")) && phone.text().contains(s("swl2")));
  }

  /** The monthly limit switch, the size entry (no negative) and the start-up offer of a higher limit. */
  @Test(timeout = 90000)
  public void transferLimitEntriesCheckTheirNumbers() throws Exception {
    phone.menu(s("menu.goto"), s("settings"));
    phone.awaitScreen(SettingsScreen.class, 5);
    open(s("settings.shozu.label"));
    phone.awaitScreen(AccountSettingsScreen.class, 5);
    open(s("shozusettings.datatransferlimit.label"));
    phone.awaitScreen(TransferLimitMenu.class, 5);
    open(s("transferlimit.monthlylimit.label"));
    phone.awaitScreen(DownloadLimits.class, 5);
    choose("On");
    phone.press("zucast.save.opt");
    phone.awaitScreen(TransferLimitMenu.class, 5);
    assertEquals(1, phone.engine.getScratchLong(23));
    assertEquals("Yes", row(s("transferlimit.monthlylimit.label")).getSubtitle());
    open(s("transferlimit.datalimit.label"));
    enter("-", "okCommand"); // a lone minus sign, which the numeric box takes
    awaitDisplayed(Alert.class);
    // Rejected as well. The box keeps the stored 50.
    enter("-1", "okCommand");
    Alert alert = awaitDisplayed(Alert.class);
    assertEquals(s("error"), alert.getString());
    assertEquals("50", ((TextBox) EmulatedPhone.field(phone.screen(), "editBox")).getString());
    enter("0", "okCommand");
    phone.awaitScreen(TransferLimitMenu.class, 5);
    // 0 is accepted. With the switch on, a 0 MB limit counts as used up.
    assertEquals(0, phone.engine.getScratchLong(24));
    assertEquals("0 MB a month", row(s("transferlimit.datalimit.label")).getSubtitle());
    assertTrue(FeedSettingsScreen.isTransferLimited());
    // an edit box cuts a longer text to its own limit
    assertEquals("10", new EditTextBox("", "100", 2, null, 1, TextField.NUMERIC).getString());
    // 301 characters come back as 300, the cap this constructor applies.
    assertEquals(300, new EditTextBox("", new String(new char[301]).replace('\0', 'x'), null, 1).getString().length());
    restart(); // limit used up: the start-up offer
    phone.awaitScreen(TransferLimitScreen.class, 10);
    assertTrue(phone.text().contains(s("transferlimit.subtitle")));
    phone.press("yes");
    // The offer only takes a new limit above the current one; 0 is not above 0.
    enter("0", "okCommand"); // not above the current limit
    awaitDisplayed(Alert.class);
    enter("12", "okCommand");
    phone.awaitText("transferlimit.confirmation", 5);
    phone.press("yes");
    phone.awaitScreen(DestinationScreen.class, 5);
    // The accepted 12 replaces the stored limit.
    assertEquals(12, phone.engine.getScratchLong(24));
  }

  @Test(timeout = 90000)
  public void feedSettingsRowsShowAndRefreshTheirValues() throws Exception {
    phone.midlet.showScreen(SettingsScreen.getInstance());
    open(s("settings.feeds.label"));
    phone.awaitScreen(FeedSettingsScreen.class, 5);
    String[][] rows = { // row, form class, choice, setting, value, subtitle
        {"downloadinfo.title", "DownloadInfoForm", s("downloadinfo.filesize.opt"), "27", "1", s("downloadinfo.filesize.opt")},
        {"downloadwarning.title", "DownloadWarningForm", "On", "26", "1", "On"},
        {"updatewarning.title", "UpdateWarningScreen", "On", "25", "1", "On"},
        {"zucastsettings.storagelocation.label", "StorageLocationScreen", s("storagelocation.phonememory"), "28", "10",
            s("storagelocation.phonememory")}};
    // Before any change, the storage row shows the memory card.
    assertEquals(s("storagelocation.memorycard"), row(s(rows[3][0])).getSubtitle());
    for (String[] r : rows) {
      open(s(r[0]));
      phone.awaitScreen(Class.forName(r[1]), 5);
      choose(r[2]);
      phone.press("zucast.save.opt");
      phone.awaitScreen(FeedSettingsScreen.class, 5);
      // Each saved choice must put its value into its numbered setting.
      assertEquals(r[0], Long.parseLong(r[4]), phone.engine.getScratchLong(Integer.parseInt(r[3])));
      assertEquals(r[0], r[5], row(s(r[0])).getSubtitle());
    }
    assertEquals("file:///c:/photos/", ConnectionFactory.getStorageDir()); // downloads go to the chosen place
    // The storage path is read from setting 28 on each call, so changing the setting changes the
    // path at once.
    phone.engine.setScratchLong(28, 20);
    assertEquals("file:///e:/", ConnectionFactory.getStorageDir());
  }

  @Test(timeout = 90000)
  public void downloadTimesAreStoredSentAndScheduleTheCheck() throws Exception {
    phone.midlet.showScreen(new FeedSettingsScreen());
    open(s("downloadtimes.title"));
    phone.awaitScreen(DownloadTimesScreen.class, 5);
    choose("8:00 am");
    choose("8:00 pm");
    phone.menu(s("downloadtimesetting.done.opt"));
    phone.awaitScreen(FeedSettingsScreen.class, 5);
    // Saved as 24-hour hours: 8:00 am is 8, 8:00 pm is 20.
    assertEquals("8,20", phone.engine.getScratchString(29));
    assertEquals("8:00 am,8:00 pm", row(s("downloadtimes.title")).getSubtitle());
    // Saving download times schedules the hourly check.
    assertNotNull(EmulatedPhone.field(phone.midlet, "alarmTask"));
    StubServerStore.Device d = phone.store().devices.values().iterator().next();
    // Download times travel to the server as device setting 4.
    EmulatedPhone.waitFor("setting 4 on the server", 30, () -> "8,20".equals(d.settings.get(4L)));
    open(s("downloadtimes.title"));
    phone.awaitScreen(DownloadTimesScreen.class, 5);
    phone.menu(s("downloadtimesetting.unselectall.opt"));
    phone.menu(s("cancel")); // leaves without saving
    phone.awaitScreen(FeedSettingsScreen.class, 5);
    assertEquals("8,20", phone.engine.getScratchString(29));
  }

  /** The hourly check polls only at a listed hour (whole hours; 24 is midnight); the first check is the next listed hour. */
  @Test(timeout = 60000)
  public void hourlyCheckPollsAtAChosenHourOnly() throws Exception {
    TimeZone zone = TimeZone.getDefault();
    phone.engine.setScratchString(29, "4,12,24");
    phone.engine.suspend(); // the polls stay in the queue
    try {
      // Each pair is {hour now, polls queued}. 0 polls because 24 stands for midnight; 1, 2 and 14
      // are not listed.
      int[][] cases = {{12, 1}, {1, 0}, {2, 0}, {0, 1}, {4, 1}, {14, 0}};
      for (int[] c : cases) {
        atHour(c[0]);
        // Type 7 events are the polls. Counting the difference ignores polls already queued.
        int before = phone.engine.countOfType(7);
        new HourlyCheckTask(phone.midlet).run();
        assertEquals("hour " + c[0], c[1], phone.engine.countOfType(7) - before);
      }
      int[][] due = {{9, 12}, {5, 8}, {20, 24}}; // hour now, next listed hour of "4,8,12,24"
      for (int[] d : due) {
        atHour(d[0]);
        Calendar next = Calendar.getInstance();
        next.setTime(ShoZu.parseAlarmTime("4,8,12,24"));
        // % 24 turns the listed 24 into 0, midnight.
        assertEquals("at " + d[0], d[1] % 24, next.get(Calendar.HOUR_OF_DAY));
      }
      atHour(12); // a later hour listed before a passed one: the later; every listed hour passed: the earliest, tomorrow
      long now = System.currentTimeMillis();
      for (String[] d : new String[][] {{"20,8", "20"}, {"8,4", "4"}}) {
        Calendar next = Calendar.getInstance();
        next.setTime(ShoZu.parseAlarmTime(d[0]));
        assertEquals(d[0], Integer.parseInt(d[1]), next.get(Calendar.HOUR_OF_DAY));
        // The next check must lie strictly ahead and less than a day away.
        assertTrue(d[0], next.getTimeInMillis() > now && next.getTimeInMillis() - now < 24 * 3600000L);
      }
    } finally {
      // atHour changes the JVM-wide default zone, so it must be put back for the other tests.
      TimeZone.setDefault(zone);
      phone.engine.setScratchString(29, "");
    }
  }

  /** Makes the phone's clock read this hour of the day, by its time zone. */
  private static void atHour(int hour) {
    int utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
    // The offset puts the local hour at the asked one. For hour 12 at 20 UTC: (12 - 20 + 36) % 24
    // - 12 = -8 hours. The +36 keeps the remainder's operand positive, and the result stays within
    // -12..+11 hours.
    TimeZone.setDefault(new SimpleTimeZone(((hour - utc + 36) % 24 - 12) * 3600000, "phone"));
  }

  /** With the start-up question on: pending items (and a destination) ask to send; no keeps them paused, yes polls. */
  @Test(timeout = 90000)
  public void startUpQuestionBranches() throws Exception {
    // A destination record must exist for the start-up question to be asked.
    CogObject destination = new CogProviderData(phone.engine.getNextObjectId(), 5025).toRecord();
    phone.engine.saveObject(destination, true);
    try {
      phone.engine.setScratchLong(25, 1);
      phone.engine.suspend();
      new AccountSettingsScreen().onResult("pending@example.com", 1); // an update waits in the queue
      restart();
      phone.awaitScreen(ShareForm.class, 10);
      int pending = phone.engine.getQueueSize();
      assertTrue(pending > 0);
      // The question quotes the queue size at that moment.
      assertTrue(phone.text(), phone.text().contains(ShoZu.strings.format("update.subtitle2", new String[0], new int[] {pending})));
      // No keeps the queue paused, and the update stays queued.
      phone.press("no");
      phone.awaitScreen(DestinationScreen.class, 5);
      assertTrue(phone.engine.isSuspended());
      assertEquals(1, phone.engine.countMatchingObjects(5, 1400L));
      // Cleared so that only the poll after Yes is seen.
      phone.requests.clear();
      restart();
      phone.awaitScreen(ShareForm.class, 10);
      phone.press("yes");
      phone.awaitScreen(DestinationScreen.class, 5);
      EmulatedPhone.waitFor("the poll at start", 30, () -> phone.requests.contains("changelog"));
      assertFalse(phone.engine.isSuspended());
    } finally {
      // Removed in finally so later tests don't see an extra destination.
      phone.engine.deleteObject(destination);
    }
  }

  /** Exit with items queued asks first; exit closes the engine; the next start finds queue, pause and account. */
  @Test(timeout = 90000)
  public void exitAsksWithItemsQueuedAndTheNextStartFindsQueueAndAccount() throws Exception {
    phone.engine.setScratchLong(25, 1); // the start-up question lets the queue stay paused
    phone.engine.setScratchString(29, "8"); // a download time: exit registers the alarm
    phone.engine.suspend();
    new AccountSettingsScreen().onResult("queued@example.com", 1);
    assertEquals(1, phone.engine.countMatchingObjects(5, 1400L));
    phone.midlet.openScreen(9, false);
    phone.menu(s("exit"));
    phone.awaitScreen(ExitQueryScreen.class, 5);
    assertTrue(phone.text().contains(s("exitquery.subtitle")));
    phone.press("cancel");
    phone.awaitScreen(DestinationScreen.class, 5);
    phone.menu(s("exit"));
    phone.awaitScreen(ExitQueryScreen.class, 5);
    phone.press("minimise"); // MicroEmulator keeps the window on the calling screen
    phone.awaitScreen(DestinationScreen.class, 5);
    phone.menu(s("exit"));
    phone.awaitScreen(ExitQueryScreen.class, 5);
    // Kept before Exit so the wait below still reads this engine after the program has stopped.
    SessionManager engine = phone.engine;
    phone.press("exit");
    // The engine's default store field goes null once the record stores are closed.
    EmulatedPhone.waitFor("the record stores closed", 30, () -> EmulatedPhone.field(engine, "defaultDb") == null);
    phone.midlet = null;
    // MicroEmulator refuses PushRegistry.registerAlarm; the program shows the refusal and goes on
    java.lang.reflect.Field alert = ErrorAlert.class.getDeclaredField("instance");
    alert.setAccessible(true);
    Alert refused = (Alert) alert.get(null);
    // The alert left behind holds the refusal's exception text.
    assertTrue(refused.getString(), refused.getString().contains("ConnectionNotFoundException"));
    phone.start();
    phone.awaitScreen(ShareForm.class, 10);
    // The start-up question stays on across the restart. No keeps the queue paused.
    phone.press("no");
    phone.awaitScreen(DestinationScreen.class, 5);
    assertTrue(phone.engine.isSuspended());
    assertEquals(1, phone.engine.countMatchingObjects(5, 1400L)); // the queued update (object events are kept)
    assertEquals("queued@example.com", new UserSettings(phone.engine.getFirstObject(1400L)).getToken());
    assertEquals("user1", new UserSettings(phone.engine.getFirstObject(1400L)).getUserName());
  }

  /** A resume brings back the screen the program was paused on, even after the exit question was cancelled. */
  @Test(timeout = 60000)
  public void resumeBringsBackTheSameScreen() throws Exception {
    // A queued event makes Exit ask first.
    phone.engine.enqueue(new DataEvent(7, null));
    phone.engine.suspend();
    phone.menu(s("exit"));
    phone.awaitScreen(ExitQueryScreen.class, 5);
    phone.press("cancel");
    phone.awaitScreen(DestinationScreen.class, 5);
    FeedSettingsScreen feeds = new FeedSettingsScreen();
    phone.midlet.showScreen(feeds);
    org.microemu.MIDletAccess host = org.microemu.MIDletBridge.getMIDletAccess(phone.midlet);
    // Pausing must mark that a resume is due. startApp clears the mark and shows the canvas again.
    host.pauseApp();
    assertEquals(true, EmulatedPhone.field(phone.midlet, "resumeRequested"));
    host.startApp();
    EmulatedPhone.waitFor("the resume", 10, () -> EmulatedPhone.field(phone.midlet, "resumeRequested").equals(false)
        && MainCanvas.getDisplay().getCurrent() == MainCanvas.getInstance());
    assertSame(feeds, phone.screen());
  }

  @Test(timeout = 60000)
  public void aboutShowsMakerTitleImageAndVersion() throws Exception {
    phone.menu(s("menu.goto"), s("about"));
    phone.awaitScreen(ItemListScreen.class, 5);
    assertTrue(phone.text().startsWith("PhotoPost Ltd\n"));
    assertTrue(phone.text().contains(ShoZu.strings.format("abouttext", new String[] {"4.0.22"}, new int[0])));
    boolean image = false;
    for (Object item : ((Vector<?>) EmulatedPhone.field(phone.screen(), "items")).toArray()) {
      image |= item instanceof ImageThumbnail;
    }
    assertTrue(image);
  }

  /** MicroEmulator answers platformRequest by telling its user the URL (it opens nothing and throws nothing). */
  @Test(timeout = 60000)
  public void helpLinksAskTheHostToOpenTheirUrl() throws Exception {
    messages.clear();
    phone.menu(s("menu.goto"), s("help"));
    phone.menu(s("costinfo"));
    phone.menu(s("aboutshozu.title"));
    phone.midlet.openScreen(1, false); // the welcome screen: help before activation
    phone.menu(s("help"));
    phone.menu(s("signuptext3"));
    String[] urls = {s("helpurl"), s("costinfo.url"), s("aboutshozu.url"), s("preacthelpurl"), s("tandc.url")};
    // One host message per URL. The count guards the set comparison below, which would merge
    // duplicates.
    EmulatedPhone.waitFor("the host's messages", 10, () -> messages.size() == urls.length);
    List<String> asked = new ArrayList<String>(); // the host may tell them in another order than they were asked
    String lead = "handle the following URL: ";
    for (String m : messages) {
      // Keeps only the URL after the host's lead text.
      asked.add(m.substring(m.indexOf(lead) + lead.length()));
    }
    assertEquals(new TreeSet<String>(Arrays.asList(urls)), new TreeSet<String>(asked));
  }
}
