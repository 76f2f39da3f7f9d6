import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Command;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The media jobs (browse, mark, rotate, delete, cancel, view, send, quick send, titles and tags)
 * driven through the program's own screens and engine (MicroEmulator, headless) against the stand-in server.
 */
public class MediaJobsTest {

  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();
  private static EmulatedPhone phone;
  private static File data;
  /** Photo Album takes photos and videos (and is the one-click destination), My Blog photos only. */
  private static CogProviderData album, blog;
  /**
   * The clock starts a day back and every photo or video made adds a minute (through the shared
   * static). Modification times therefore rise across the whole class, and "newest first" is the
   * order the files were made.
   */
  private static long clock = System.currentTimeMillis() - 86400000L;
  /** Seconds to wait for the server: every test's sends share the engine's queue, which sends about one PDU a second. */
  private static final int SERVER = 150;

  @BeforeClass
  public static void signUpAndAddDestinations() throws Exception {
    data = tmp.newFolder("data");
    phone = EmulatedPhone.signedUp(data);
    album = addDestination("Photo Album", "Album", "alice", "secret");
    blog = addDestination("My Blog", "Blog", "bob", "secret");
  }

  @AfterClass
  public static void close() {
    phone.close();
  }

  /** Back on the home screen with empty photo and video folders. */
  @Before
  public void emptyFolders() throws Exception {
    // A test that suspended the engine and then failed would leave every later send stalled.
    if (phone.engine.isSuspended()) {
      phone.engine.resume();
    }
    home();
    // Every child of these folders goes, folders included, except one named photos.
    for (String dir : new String[] {"c:/photos", "c:/videos", "e:"}) {
      for (File f : EmulatedPhone.card(dir).listFiles()) {
        if (!f.getName().equals("photos")) {
          delete(f);
        }
      }
    }
  }

  private static void home() throws Exception {
    // At most six screens back. Each pass presses the first of the keys the screen has: press
    // throws an AssertionError for a key the screen lacks.
    for (int i = 0; i < 6 && !(phone.screen() instanceof DestinationScreen); i++) {
      Screen before = phone.screen();
      for (String key : new String[] {"back", "cancel", "no", "newfilec"}) { // leaves each screen as the user does
        try {
          phone.press(key, 0);
          break;
        } catch (AssertionError e) {
          // not on this screen
        }
      }
      // If no key worked, the screen does not change and this fails after 5 seconds.
      EmulatedPhone.waitFor("the screen before", 5, () -> phone.screen() != before);
    }
    phone.awaitScreen(DestinationScreen.class, 10);
  }

  // --- the jobs ---

  @Test(timeout = 200000)
  public void browseListsBothCardsNewestFirstFilteredByDestinationAndMarks() throws Exception {
    photo("c:/photos/b1.jpg");
    photo("c:/photos/trip/b2.jpg");
    photo("c:/photos/thumb/b9.jpg"); // a thumbnail folder: skipped
    photo("e:/b3.jpg");
    video("c:/videos/b4.3gp", 2000);
    FileSelector fs = openSite(album);
    // Both cards in one list, newest first, so the video made last leads. b9 under thumb is left
    // out.
    assertEquals(Arrays.asList("b4.3gp", "b3.jpg", "b2.jpg", "b1.jpg"), labels(fs, 4));
    // Thumbnails are cached in a cogthumb folder beside each photo, as .cpg files.
    EmulatedPhone.waitFor("the cached thumbnails", 20, () -> EmulatedPhone.card("c:/photos/trip/cogthumb/b2.cpg").exists()
        && EmulatedPhone.card("e:/cogthumb/b3.cpg").exists());
    choose(fs, "menu.actions", "mark");
    EmulatedPhone.waitFor("the first item marked", 5, () -> fs.isSelected(0));
    choose(fs, "menu.actions", "unmark");
    EmulatedPhone.waitFor("the first item unmarked", 5, () -> !fs.isSelected(0));
    choose(fs, "menu.actions", "markall");
    EmulatedPhone.waitFor("all items marked", 5, () -> fs.getSelectedItems().length == 4);
    choose(fs, "menu.actions", "unmarkall");
    EmulatedPhone.waitFor("no item marked", 5, () -> fs.getSelectedItems().length == 0);
    assertEquals(Arrays.asList("b3.jpg", "b2.jpg", "b1.jpg"), labels(openSite(blog), 3)); // My Blog takes photos only
    // Emptying the folders in mid-test shows the list of nothing found, with its message of
    // counts.
    emptyFolders();
    FileSelector empty = openSite(album);
    EmulatedPhone.waitFor("the empty folders' counts", 10,
        () -> SyncManager.describeTypes(-1).equals(EmulatedPhone.field(empty, "message")));
    assertEquals(0, empty.getItemCount());
  }

  @Test(timeout = 200000)
  public void sendToSiteUploadsTheFileToTheOutboxAndShowsItSent() throws Exception {
    photo("c:/photos/s1.jpg");
    FileSelector fs = openSite(album);
    labels(fs, 1);
    phone.press("send");
    File sent = outbox(album, "s1.jpg");
    EmulatedPhone.waitFor("the upload in the outbox", SERVER, sent::exists);
    assertArrayEquals(Files.readAllBytes(EmulatedPhone.card("c:/photos/s1.jpg").toPath()), Files.readAllBytes(sent.toPath()));
    assertTrue(text(outbox(album, "s1.txt")).contains("title: s1.jpg\n"));
    MediaListItem item = (MediaListItem) fs.getItem(0);
    ProfileItem info = SyncManager.getItemInfo(item);
    assertEquals("s1.jpg", info.getTitle());
    assertTrue(info.getUploads().contains(",pid=" + album.getRecordId() + ",cid="));
    assertTrue(links(info.getRecordId()).contains(album.getRecordId()));
    EmulatedPhone.waitFor("the progress at its end", 10, () -> (Long) EmulatedPhone.field(item, "uploaded") == sent.length());
    EmulatedPhone.waitFor("the item shown as sent here", 10, () -> state(item) == 2);
  }

  /** Cancel sending (the queued upload objects go), then on a sent photo: rotate (confirmed) and delete. */
  @Test(timeout = 200000)
  public void cancelSendingRotateAndDelete() throws Exception {
    photo("c:/photos/a1.jpg");
    photo("c:/photos/a2.jpg");
    FileSelector fs = openSite(album);
    // Suspended so the upload stays in the queue long enough to be cancelled.
    phone.engine.suspend();
    select(fs, "a2.jpg");
    phone.press("send");
    long queued = registered(fs, "a2.jpg");
    // The queued event 3 carries the media record's id.
    assertTrue(phone.engine.containsEvent(3, queued));
    choose(fs, "cancelsave");
    phone.awaitText("cancelsavetitle", 5);
    phone.press("yes");
    EmulatedPhone.waitFor("the upload objects gone from the queue", 10, () -> !phone.engine.containsEvent(3, queued)
        && phone.engine.getObject(113, queued) == null && links(queued).isEmpty());
    // Resumed before the second half, which waits on the server.
    phone.engine.resume();

    select(fs, "a1.jpg");
    phone.press("send");
    long id = registered(fs, "a1.jpg");
    choose(fs, "menu.actions", "rotateright");
    phone.awaitText("rotateconfirm.message", 5);
    phone.press("yes");
    phone.awaitScreen(FileSelector.class, 5);
    String address = new ProfileItem(phone.engine.getObject(113, id)).getUploads();
    // A right rotation is recorded on the record's uploads as ",r=1".
    assertTrue(address, address.endsWith(",r=1"));
    EmulatedPhone.waitFor("rotation 1 on the server", SERVER, () -> serverObject(113, id) != null && serverObject(113, id).num(10) == 1);

    // The thumbnail has to exist first, or its absence after the delete would prove nothing.
    EmulatedPhone.waitFor("the thumbnail", 10, () -> EmulatedPhone.card("c:/photos/cogthumb/a1.cpg").exists());
    select(fs, "a1.jpg");
    choose(fs, "menu.actions", "delete");
    phone.awaitScreen(WarningScreen.class, 5);
    assertTrue(phone.text().contains(EmulatedPhone.string("deleteitems").replace("%d", "1")));
    phone.press("yes");
    EmulatedPhone.waitFor("the file and its thumbnail deleted", 10, () -> !EmulatedPhone.card("c:/photos/a1.jpg").exists()
        && !EmulatedPhone.card("c:/photos/cogthumb/a1.cpg").exists());
    assertNull(phone.engine.getObject(113, id));
    assertEquals(Arrays.asList("a2.jpg"), labels(fs, 1));
    EmulatedPhone.waitFor("the record gone from the server", SERVER, () -> serverObject(113, id) == null);
  }

  /** Thumbnail requests compare by list, folder and file, the loader's marks (no folder, no file) too. */
  @Test(timeout = 10000)
  public void thumbnailRequestsCompareTheLoadersMarksToo() {
    assertEquals(new MediaEntry(-9, null, null), new MediaEntry(-9, null, null));
    assertNotEquals(new MediaEntry(-9, null, null), new MediaEntry(-1, "file:///c:/photos/", "a.jpg"));
  }

  @Test(timeout = 200000)
  public void viewShowsTheItemsDetailsAndMovesToTheNextOne() throws Exception {
    photo("c:/photos/v1.jpg");
    photo("e:/v2.jpg");
    FileSelector fs = openSite(album);
    labels(fs, 2);
    choose(fs, "open");
    MediaDisplayCanvas viewer = phone.awaitScreen(MediaDisplayCanvas.class, 5);
    phone.awaitText("memorycard", 10);
    String details = phone.text();
    for (String key : new String[] {"taken", "tagstitle", "markuptagsnone", "uploads", "nouploads"}) {
      assertTrue(key, details.contains(EmulatedPhone.string(key)));
    }
    // The details are expected to show the time read in UTC, so the expected time is built in UTC
    // too.
    java.util.Calendar taken = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
    taken.setTimeInMillis(EmulatedPhone.card("e:/v2.jpg").lastModified());
    String time = taken.get(java.util.Calendar.HOUR_OF_DAY) + ":" + (taken.get(java.util.Calendar.MINUTE) < 10 ? "0" : "")
        + taken.get(java.util.Calendar.MINUTE);
    assertTrue(details, details.contains(time + "\n") || details.contains(time + " "));
    viewer.navigate(javax.microedition.lcdui.Canvas.RIGHT);
    phone.awaitText("phonemem", 10);
    assertEquals("v1", ((MediaDisplayCanvas) phone.screen()).getTitle());
    assertEquals(1, fs.getSelectedIndex());
    // Moving right from the first item selects the next one in the list, v1, at index 1.
    assertSame(fs, ((MediaDisplayCanvas) phone.screen()).getParentScreen()); // leaving it for the list keeps the list's way back
  }

  /** An upload line of the viewer (destination and send time, as the send history keeps them) shows the hour of the day. */
  @Test(timeout = 200000)
  public void uploadTimesAfterNoonShowTheHourOfTheDay() {
    String line = ImageUtils.parseHttpDate("Photo Album-Tue Dec 08 15:12:00 UTC 2026");
    // 15, not 3: the hour is kept as the hour of the day.
    assertTrue(line, line.startsWith("Photo Album - 15:12 "));
  }

  /** The local time an item is sent with takes its zone's offset on the item's day: an hour more in summer only. */
  @Test(timeout = 200000)
  public void localTimesTakeTheDaylightOffsetOfTheirDay() {
    java.util.TimeZone zone = java.util.TimeZone.getDefault();
    java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Europe/London"));
    try {
      long winter = 1767268800000L; // 2026-01-01 12:00 UTC
      // In winter London's offset is 0, so the time comes back unchanged.
      assertEquals(winter, SyncManager.toLocalTime(winter));
      long summer = 1782907200000L; // 2026-07-01 12:00 UTC
      // In summer daylight time adds 3600000 ms, one hour.
      assertEquals(summer + 3600000L, SyncManager.toLocalTime(summer));
    } finally {
      java.util.TimeZone.setDefault(zone);
    }
  }

  @Test(timeout = 200000)
  public void sendChecksAskBeforeSendingAgainLargeOrSeveralItemsAndRefuseTooLargeOnes() throws Exception {
    photo("c:/photos/k1.jpg");
    photo("c:/photos/k2.jpg");
    // 1200 KB: asks before sending, but may still be sent.
    video("c:/videos/k3.3gp", 1200 * 1024); // over sizelimitwarn
    // 10500 KB is over the 10240 KB limit the refusal names.
    video("c:/videos/k4.3gp", 10500 * 1024); // over sizelimit
    FileSelector fs = openSite(album);
    phone.engine.suspend(); // k1 stays queued: cancelled at the end
    select(fs, "k1.jpg");
    phone.press("send");
    long k1 = registered(fs, "k1.jpg");
    // Pressing Send again on an item already queued asks whether to send it again.
    phone.press("send");
    phone.awaitText("dstsameup", 5);
    phone.press("no");
    select(fs, "k3.3gp");
    phone.press("send");
    phone.awaitScreen(WarningScreen.class, 5);
    assertTrue(phone.text().contains(EmulatedPhone.string("uploadsizewarn").replace("%s", "k3.3gp") + EmulatedPhone.string("continueq")));
    phone.press("no");
    // Marks two items for the several-items question, then unmarks them after it.
    fs.toggleItem(index(fs, "k2.jpg"));
    fs.toggleItem(index(fs, "k3.3gp"));
    phone.press("send");
    phone.awaitText("muploadsizewarn", 5);
    phone.press("no");
    fs.toggleItem(index(fs, "k2.jpg"));
    fs.toggleItem(index(fs, "k3.3gp"));
    select(fs, "k4.3gp");
    phone.press("send");
    phone.awaitScreen(ImageAlert.class, 5);
    assertTrue(phone.text().contains("k4.3gp is too large to send (10500 KB, the limit is 10240 KB)."));
    phone.press("back");
    fs.toggleItem(index(fs, "k1.jpg"));
    fs.toggleItem(index(fs, "k2.jpg"));
    phone.press("send");
    phone.awaitText("dstsameup", 5); // k1 is among them
    phone.press("yes");
    // Integer KB of the two files together. The first %d takes the item count, the second the
    // size.
    long kb = (EmulatedPhone.card("c:/photos/k1.jpg").length() + EmulatedPhone.card("c:/photos/k2.jpg").length()) / 1024;
    String several = EmulatedPhone.string("nitemstoweb").replaceFirst("%d", "2").replace("%d", "" + kb);
    EmulatedPhone.waitFor("'" + several + "'", 5, () -> phone.text().contains(several));
    phone.press("no");
    assertEquals(2, fs.getSelectedItems().length);
    choose(fs, "cancelsave");
    phone.awaitScreen(WarningScreen.class, 5);
    phone.press("yes");
    EmulatedPhone.waitFor("k1 no longer queued", 10, () -> phone.engine.getObject(113, k1) == null && !phone.engine.containsEvent(3, k1));
  }

  @Test(timeout = 200000)
  public void sendToADestinationThatCouldNotSignInAsksFirst() throws Exception {
    // The empty password leaves the server unable to sign in, so its status becomes 2.
    long id = addDestination("My Blog", "Old blog", "carol", "").getRecordId();
    EmulatedPhone.waitFor("the server's verdict", SERVER, () -> new CogProviderData(phone.engine.getObject(1537, id)).getStatus() == 2);
    CogProviderData failed = new CogProviderData(phone.engine.getObject(1537, id));
    photo("c:/photos/n1.jpg");
    FileSelector fs = openSite(failed);
    labels(fs, 1);
    phone.press("send");
    phone.awaitScreen(WarningScreen.class, 5);
    assertTrue(phone.text().contains("Old blog could not sign in to Old blog. Check Old blog."));
    phone.press("cancel");
    assertSame(fs, phone.awaitScreen(FileSelector.class, 5));
    // After the cancel the item stays without a media record.
    assertNull(fs.getItemData(0));
  }

  /** Start-up with photos newer than the last look: the send-only list; one goes to a chosen destination, one with a title to the one-click one. */
  @Test(timeout = 200000)
  public void quickSendOfNewMediaAtStartUpThenHome() throws Exception {
    // Quick send only appears once media records exist, so one is made here if an earlier test
    // made none.
    if (!phone.engine.hasObjects(113)) { // quick send is for those who have sent before
      photo("c:/photos/q0.jpg");
      FileSelector first = openSite(album);
      select(first, "q0.jpg");
      phone.press("send");
      registered(first, "q0.jpg");
      home();
    }
    // New photos made while the program is stopped are newer than its last look, so start-up opens
    // the send-only list.
    phone.stop();
    photo("c:/photos/q1.jpg");
    photo("c:/photos/q2.jpg");
    phone.start();
    FileSelector fs = phone.awaitScreen(FileSelector.class, 20);
    assertTrue(fs.isSendOnly());
    assertEquals(Arrays.asList("q2.jpg", "q1.jpg"), labels(fs, 2));
    select(fs, "q2.jpg");
    phone.press("mark");
    choose(fs, "sendother", "destination");
    SiteSelectScreen chooser = phone.awaitScreen(SiteSelectScreen.class, 5);
    EmulatedPhone.waitFor("the destinations", 10, () -> index(chooser, "Blog") >= 0);
    chooser.setSelectedIndex(index(chooser, "Blog"));
    phone.press("send");
    EmulatedPhone.waitFor("q2 on the blog", SERVER, outbox(blog, "q2.jpg")::exists);
    select(fs, "q1.jpg");
    choose(fs, "adddetail");
    MarkupScreen markup = phone.awaitScreen(MarkupScreen.class, 5);
    ((TextInputItem[]) EmulatedPhone.field(markup, "fields"))[0].setText("Quick one");
    choose(markup, "markforsend");
    phone.awaitScreen(FileSelector.class, 5);
    EmulatedPhone.waitFor("q1 marked", 5, () -> fs.isSelected(index(fs, "q1.jpg")));
    // Album is the one-click destination, so it has its own Send to row.
    choose(fs, DeviceInfo.localizeFormat("sendtox", new String[] {"Album"}, new int[0]));
    phone.awaitScreen(DestinationScreen.class, 10);
    // The uploaded file is named by its title.
    EmulatedPhone.waitFor("q1 in the album", SERVER, outbox(album, "Quick one.jpg")::exists);
  }

  @Test(timeout = 200000)
  public void titleAndDescriptionGoWithTheItemAndAreChangedLater() throws Exception {
    photo("c:/photos/t1.jpg");
    FileSelector fs = openSite(album);
    labels(fs, 1);
    choose(fs, "adddetail");
    MarkupScreen markup = phone.awaitScreen(MarkupScreen.class, 5);
    phone.awaitText("markupwarn", 5);
    phone.press("ok");
    TextInputItem[] fields = (TextInputItem[]) EmulatedPhone.field(markup, "fields");
    assertEquals("t1.jpg", fields[0].getText());
    fields[0].setText("Harbour");
    fields[1].setText("Boats at dawn");
    choose(markup, "send");
    phone.awaitScreen(FileSelector.class, 5);
    EmulatedPhone.waitFor("the titled item in the outbox", SERVER, outbox(album, "Harbour.txt")::exists);
    assertTrue(text(outbox(album, "Harbour.txt")).startsWith("title: Harbour\ndescription: Boats at dawn\n"));
    choose(fs, "editdetail");
    markup = phone.awaitScreen(MarkupScreen.class, 5);
    fields = (TextInputItem[]) EmulatedPhone.field(markup, "fields");
    assertEquals("Harbour", fields[0].getText());
    choose(markup, "delete-desc");
    assertEquals("", fields[1].getText());
    fields[0].setText("Harbour at dawn");
    choose(markup, "send");
    EmulatedPhone.waitFor("the new title on the server", SERVER, outbox(album, "Harbour at dawn.txt")::exists);
    assertTrue(text(outbox(album, "Harbour at dawn.txt")).startsWith("title: Harbour at dawn\ndescription: \n"));
    long media = SyncManager.getItemInfo((MediaListItem) fs.getItem(0)).getRecordId();
    assertEquals("Harbour at dawn", SyncManager.getItemInfo((MediaListItem) fs.getItem(0)).getTitle());
    home(); // the described item sent to a second account: a new link is made for it there
    FileSelector other = openSite(blog);
    registered(other, "t1.jpg");
    select(other, "t1.jpg");
    choose(other, "editdetail");
    choose(phone.awaitScreen(MarkupScreen.class, 5), "send");
    EmulatedPhone.waitFor("the link to the blog", 10, () -> links(media).contains(blog.getRecordId()));
  }

  @Test(timeout = 200000)
  public void tagsAddedEditedRemovedAndPickedFromRecentGoWithTheItem() throws Exception {
    photo("c:/photos/g1.jpg");
    FileSelector fs = openSite(album);
    labels(fs, 1);
    choose(fs, "adddetail");
    MarkupScreen markup = phone.awaitScreen(MarkupScreen.class, 5);
    phone.press("ok");
    choose(markup, "addts");
    TagsScreen tags = phone.awaitScreen(TagsScreen.class, 5);
    enterTag(tags, "addnt", "sea");
    enterTag(tags, "addnt", "sky");
    tags.setSelectedIndex(1);
    enterTag(tags, "edit", "blue sky");
    tags.setSelectedIndex(0);
    choose(tags, "remove");
    assertTrue(phone.text().contains(EmulatedPhone.string("tagremovewarn").replace("%s", "sea")));
    phone.press("yes");
    assertEquals(Arrays.asList("blue sky"), tagLabels(tags));
    choose(tags, "addr");
    TagSelectForm recent = phone.awaitScreen(TagSelectForm.class, 5);
    CheckList list = (CheckList) EmulatedPhone.field(recent, "tagList");
    list.handleCommand(ToggleItem.getChangeCommand(), recentTags(recent).get(recentLabels(recent).indexOf("sea")));
    phone.press("ok");
    phone.awaitScreen(TagsScreen.class, 5);
    assertEquals(Arrays.asList("blue sky", "sea"), tagLabels(tags));
    phone.press("ok");
    phone.awaitScreen(MarkupScreen.class, 5);
    assertTrue(phone.text().contains("blue sky\nsea\n"));
    choose(markup, "send");
    phone.awaitScreen(FileSelector.class, 5);
    EmulatedPhone.waitFor("the tagged item in the outbox", SERVER, outbox(album, "g1.txt")::exists);
    assertTrue(text(outbox(album, "g1.txt")).contains("\ntags: blue sky,sea\n"));
  }

  // --- the rules the jobs rest on ---

  /** The engine takes each event off its queue while a screen asks about the queue (as a site's page does): it goes on sending. */
  @Test(timeout = 60000)
  public void theEngineGoesOnWhileTheScreensAskAboutItsQueue() throws Exception {
    // A thread asking about the queue as fast as it can. Each of the 10 polls has to reach the
    // server within 10 seconds all the same.
    Thread screen = new Thread(() -> {
      while (!Thread.interrupted()) {
        phone.engine.isFirstEvent(-1);
      }
    });
    // A daemon thread cannot keep the JVM alive if the interrupt in the finally is never reached.
    screen.setDaemon(true);
    screen.start();
    try {
      phone.awaitIdle(30);
      for (int i = 0; i < 10; i++) {
        int before = phone.requests.size();
        phone.engine.enqueue(new DataEvent(7, null));
        EmulatedPhone.waitFor("poll " + i + " at the server", 10, () -> phone.requests.size() > before);
        phone.awaitIdle(10); // off the queue: the engine waits for the next event
      }
    } finally {
      screen.interrupt();
    }
  }

  @Test(timeout = 200000)
  public void recentTagsKeepTheTenNewestFirst() throws Exception {
    // Ten recent tags: a new one goes first and the tenth drops out.
    phone.engine.setScratchString(3, "t1,t2,t3,t4,t5,t6,t7,t8,t9,t10");
    TagsScreen tags = new TagsScreen("", null, -1);
    phone.midlet.setCurrentScreen(tags);
    enterTag(tags, "addnt", "new");
    choose(tags, "addr");
    TagSelectForm recent = phone.awaitScreen(TagSelectForm.class, 5);
    assertEquals(Arrays.asList("new", "t1", "t2", "t3", "t4", "t5", "t6", "t7", "t8", "t9"), recentLabels(recent));
  }

  /** The tags screen's Exit: with an item still queued, the exit question. */
  @Test(timeout = 60000)
  public void tagsScreenExitAsksWithItemsQueued() throws Exception {
    phone.engine.suspend();
    // Suspended, so the poll is still queued when Exit is chosen.
    phone.engine.enqueue(new DataEvent(7, null)); // a poll waits in the queue
    TagsScreen tags = new TagsScreen("", null, -1);
    phone.midlet.setCurrentScreen(tags);
    choose(tags, "exit");
    phone.awaitScreen(ExitQueryScreen.class, 5);
    phone.press("cancel");
    phone.awaitScreen(TagsScreen.class, 5);
  }

  /** Sent here, sent elsewhere, still queued: the state each list shows for an item (a video too). */
  @Test(timeout = 200000)
  public void anItemShowsWhereItWasSent() throws Exception {
    photo("c:/photos/e1.jpg");
    photo("c:/photos/e2.jpg");
    video("c:/videos/e3.3gp", 3000);
    FileSelector fs = openSite(album);
    labels(fs, 3);
    MediaListItem photo = (MediaListItem) fs.getItem(index(fs, "e1.jpg"));
    MediaListItem video = (MediaListItem) fs.getItem(index(fs, "e3.3gp"));
    fs.toggleItem(index(fs, "e1.jpg"));
    fs.toggleItem(index(fs, "e3.3gp"));
    phone.press("send");
    phone.awaitScreen(WarningScreen.class, 5); // two items: nitemstoweb
    phone.press("yes");
    EmulatedPhone.waitFor("both shown as sent here", SERVER, () -> state(photo) == 2 && state(video) == 2);
    home();
    FileSelector again = openSite(album);
    EmulatedPhone.waitFor("the video registered when listed again", 10, () -> again.getItemData(index(again, "e3.3gp")) != null
        && state((MediaListItem) again.getItem(index(again, "e3.3gp"))) == 2);
    home();
    FileSelector other = openSite(blog);
    EmulatedPhone.waitFor("sent elsewhere", 10, () -> index(other, "e1.jpg") >= 0
        && state((MediaListItem) other.getItem(index(other, "e1.jpg"))) == 4);
    phone.engine.suspend();
    select(other, "e2.jpg");
    phone.press("send");
    MediaListItem queued = (MediaListItem) other.getItem(index(other, "e2.jpg"));
    registered(other, "e2.jpg");
    EmulatedPhone.waitFor("shown as queued", 10, () -> state(queued) == 1);
    choose(other, "cancelsave");
    phone.awaitScreen(WarningScreen.class, 5);
    phone.press("yes");
    EmulatedPhone.waitFor("shown as not sent", 10, () -> state(queued) == 0);
  }

  /** The server already holds the first part of a file: the phone sends only the rest. */
  @Test(timeout = 200000)
  public void anInterruptedUploadResumesFromTheServersOffset() throws Exception {
    File file = photo("c:/photos/u1.jpg");
    byte[] original = Files.readAllBytes(file.toPath());
    FileSelector fs = openSite(album);
    labels(fs, 1);
    phone.engine.suspend();
    phone.press("send");
    EmulatedPhone.waitFor("the queued item", 10, () -> fs.getItemData(0) != null);
    // The server keeps a partial upload as files/<user>/<media record id>-0.
    File part = new File(data, "files/" + device().userId + "/" + fs.getItemData(0) + "-0");
    part.getParentFile().mkdirs();
    Files.write(part.toPath(), new byte[1000]); // what arrived before the connection broke (zeros, to tell it apart)
    phone.engine.resume();
    File sent = outbox(album, "u1.jpg");
    EmulatedPhone.waitFor("the upload in the outbox", SERVER, sent::exists);
    byte[] got = Files.readAllBytes(sent.toPath());
    assertEquals(original.length, got.length);
    // The first 1000 bytes are the zeros already on the server and the rest is the original's
    // tail, so only the rest was sent.
    assertArrayEquals(new byte[1000], Arrays.copyOf(got, 1000));
    assertArrayEquals(Arrays.copyOfRange(original, 1000, original.length), Arrays.copyOfRange(got, 1000, got.length));
  }

  /** A destination takes only its media types: the others are left out and counted. */
  @Test(timeout = 200000)
  public void itemsOfATypeTheDestinationDoesNotTakeAreNotSent() throws Exception {
    photo("c:/photos/m1.jpg");
    video("c:/videos/m2.3gp", 3000);
    FileSelector fs = openSite(album);
    labels(fs, 2);
    fs.selectAll();
    phone.engine.suspend();
    MediaListItem[] marked = fs.getSelectedItems();
    // Blog takes photos only, so the one video among the two marked items is counted as left out.
    assertEquals(1, new SyncManager().sendItems(blog, marked, null, null));
    SyncManager.markSynced(blog, marked, null); // no need to send it
    phone.awaitScreen(ImageAlert.class, 5);
    assertTrue(phone.text().contains(EmulatedPhone.string("itemsnotsaved").replace("%d", "1")));
  }

  /** A photo larger than VGA, read from a file stream that hands it over in short reads, the last one its end marker. */
  @Test(timeout = 200000)
  public void theLargePhotoDecoderReadsAWholeFileFromShortReadsAndScalesOnlyWhenAsked() throws Exception {
    synchronized (ImageUtils.class) { // the decoder the program's image loads share
      // Luma sampled 2x1, so each MCU covers 16x8 pixels. No restart markers.
      byte[] photo = jpeg(picture(800, 600), 0.75f, 2, 1, 0);
      int[] whole = rgb(ProgressiveJpegDecoder.decodeImage(file(photo, false), -1, -1, true), 100, 75); // a pixel for each block
      // Index 74 * 100 is x 0 on the last of the 75 rows, inside the red bottom quarter (source
      // rows from 450 on).
      assertTrue(Integer.toHexString(whole[74 * 100]), (whole[74 * 100] >> 16 & 255) > 160 && (whole[74 * 100] >> 8 & 255) < 80); // the red foot
      // The same picture read in short reads has to give the very same pixels.
      assertArrayEquals(whole, rgb(ProgressiveJpegDecoder.decodeImage(file(photo, true), -1, -1, true), 100, 75));
      // 800 wide at 16 pixels per MCU is 50 MCUs a row, so a restart interval of 50 puts a marker
      // at the end of each row of blocks. 608 / 8 gives 76 rows.
      byte[] rows = jpeg(picture(800, 608), 0.75f, 2, 1, 50); // a restart marker after each row of blocks: rows can be skipped
      assertEquals(19, ProgressiveJpegDecoder.decodeImage(file(rows, false), -1, 19, true).getHeight());
      assertEquals(76, ProgressiveJpegDecoder.decodeImage(file(rows, false), -1, 0, true).getHeight()); // no height asked: every row
    }
  }

  /** Files the large photo decoder cannot read are reported, and it decodes the next one. */
  @Test(timeout = 200000)
  public void theLargePhotoDecoderReportsBadFilesAndIsFreeAfterEach() throws Exception {
    synchronized (ImageUtils.class) {
      byte[] photo = jpeg(picture(800, 600), 0.75f, 2, 1, 0);
      byte[] noTables = photo.clone();
      // Six bytes past the scan marker is the first component's table byte: marker 2, length 2,
      // component count 1, component id 1. 0x33 names DC table 3 and AC table 3.
      noTables[indexOf(photo, 0xDA) + 6] = 0x33; // its scan names Huffman tables the file does not define
      try {
        ProgressiveJpegDecoder.decodeImage(file(noTables, false), -1, -1, true);
        fail("decoded a scan without its tables");
      } catch (RuntimeException e) {
        // the decoder gave up
      }
      int dqt = indexOf(photo, 0xDB);
      // The copy is one byte longer: the bytes before the first quantization table marker, then an
      // extra 0xFF, then the rest shifted by one.
      byte[] fill = new byte[photo.length + 1]; // a fill byte before a marker
      System.arraycopy(photo, 0, fill, 0, dqt);
      fill[dqt] = (byte) 0xFF;
      System.arraycopy(photo, dqt, fill, dqt + 1, photo.length - dqt);
      try {
        ProgressiveJpegDecoder.decodeImage(file(fill, false), -1, -1, true);
        fail("decoded an unread marker");
      } catch (Exception e) {
        assertTrue(String.valueOf(e), String.valueOf(e.getMessage()).startsWith("Decoding error = "));
      }
      byte[] small = jpeg(picture(64, 48), 0.75f, 2, 1, 0); // left to the platform's decoder, which cannot read it cut short
      // Cut just before the scan marker: a small photo goes to the platform's decoder, and the
      // result is null, not an exception.
      assertNull(ProgressiveJpegDecoder.decodeImage(file(Arrays.copyOf(small, indexOf(small, 0xDA)), false), -1, -1, true));
      // With the last argument false a large photo gives null.
      assertNull(ProgressiveJpegDecoder.decodeImage(file(photo, false), -1, -1, false));
      // Decoding after the two failures still works: 800 wide at one pixel per 8-pixel block gives
      // 100.
      assertEquals(100, ProgressiveJpegDecoder.decodeImage(file(photo, false), -1, -1, true).getWidth());
    }
  }

  /** The baseline decoder: a picture of part blocks, coarse quantization steps, a size asked larger than the picture. */
  @Test(timeout = 200000)
  public void theBaselineDecoderKeepsThePicturesSizeAndColours() throws Exception {
    synchronized (ImageUtils.class) {
      // 50x30 is no multiple of the 16x16 MCU, so the right and bottom blocks are partly outside
      // the picture.
      byte[] coarse = jpeg(picture(50, 30), 0.05f, 2, 2, 0); // steps above 127
      BufferedImage expected = ImageIO.read(new java.io.ByteArrayInputStream(coarse));
      int[] got = rgb(new JpegDecoder().decode(new java.io.ByteArrayInputStream(coarse), -1, -1, null), 50, 30);
      long error = 0;
      for (int i = 0; i < got.length; i++) {
        for (int shift = 0; shift < 24; shift += 8) {
          // Index i is row-major: x is i % 50, y is i / 50. The three shifts take blue, green and
          // red.
          error += Math.abs((got[i] >> shift & 255) - (expected.getRGB(i % 50, i / 50) >> shift & 255));
        }
      }
      // The mean is over 1500 pixels times 3 channels, and each channel may differ from ImageIO's
      // decoding by less than 20 on average.
      assertTrue("mean error " + error / (got.length * 3), error / (got.length * 3) < 20);
      // Asking for 100x60 from a 50x30 picture must still give 50x30: rgb fails on any other size.
      rgb(new JpegDecoder().decode(new java.io.ByteArrayInputStream(coarse), 100, 60, null), 50, 30);
    }
  }

  /** An EXIF block in big-endian order, its thumbnail behind a maker's bytes, read from a stream of short reads. */
  @Test(timeout = 200000)
  public void exifThumbnailAndDateAreReadFromShortReads() throws Exception {
    byte[] first = exifPhoto("2009:05:17 14:30:05");
    ExifReader exif = ExifReader.fromStream(file(first, true).openInputStream());
    rgb(exif.createThumbnail(-1, -1), 16, 8);
    assertEquals(new java.util.GregorianCalendar(2009, 4, 17, 14, 30, 5).getTimeInMillis(), ExifReader.readDateTimeFrom(file(first, true)));
    // the next photo's date is read where the last one's was
    assertEquals(new java.util.GregorianCalendar(2010, 10, 2, 8, 15, 45).getTimeInMillis(),
        ExifReader.readDateTimeFrom(file(exifPhoto("2010:11:02 08:15:45"), true)));
  }

  /** Shrinking to fit keeps the shape, whichever side is too long. */
  @Test(timeout = 200000)
  public void shrinkToFitKeepsTheShapeWithinBothBounds() {
    javax.microedition.lcdui.Image wide = ImageUtils.shrinkToFit(javax.microedition.lcdui.Image.createImage(100, 20), 50, 40);
    // 100x20 into 50x40: the width bounds it at a scale of 0.5, so 50x10.
    assertEquals("50x10", wide.getWidth() + "x" + wide.getHeight());
    javax.microedition.lcdui.Image tall = ImageUtils.shrinkToFit(javax.microedition.lcdui.Image.createImage(20, 100), 50, 40);
    // 20x100 into 50x40: the height bounds it at a scale of 0.4, so 8x40.
    assertEquals("8x40", tall.getWidth() + "x" + tall.getHeight());
  }

  /** The selection shade of a catalogue row covers rows wider than its buffer. */
  @Test(timeout = 200000)
  public void selectionShadeCoversAWideRow() {
    javax.microedition.lcdui.Image row = javax.microedition.lcdui.Image.createImage(200, 10);
    javax.microedition.lcdui.Graphics g = row.getGraphics();
    g.setColor(0);
    g.fillRect(0, 0, 200, 10);
    ImageUtils.drawBuffer(g, 0, 0, 200, 10);
    int[] pixel = new int[1];
    // Column 190 is near the far end of the 200-pixel row. A non-black pixel there shows the shade
    // reached it over the black fill.
    row.getRGB(pixel, 0, 1, 190, 5, 1, 1);
    assertNotEquals(0, pixel[0] & 0xffffff);
  }

  /** A time of late yesterday, seen today, is yesterday's; one two days back shows its date. */
  @Test(timeout = 200000)
  public void datesCountCalendarDays() {
    long day = 86400000L;
    // Midnight UTC today, so today - 60000 is 23:59 yesterday and today - day - 60000 is 23:59 two
    // days back.
    long today = System.currentTimeMillis() / day * day; // the labels read the time in UTC
    assertEquals(EmulatedPhone.string("date.yesterday") + " 23:59", ImageUtils.formatRelativeDate(today - 60000));
    assertFalse(ImageUtils.formatRelativeDate(today - day - 60000).startsWith(EmulatedPhone.string("date.yesterday")));
  }

  /** A subtitle drawn centred (a media item's inline player bar) is centred in its rectangle. */
  @Test(timeout = 200000)
  public void aCentredSubtitleIsCentred() {
    javax.microedition.lcdui.Image bar = javax.microedition.lcdui.Image.createImage(160, 20);
    javax.microedition.lcdui.Graphics g = bar.getGraphics();
    g.setColor(0);
    g.fillRect(0, 0, 160, 20);
    new MediaListItem(null, "a.jpg", "Centred").drawText(g, DeviceInfo.getSmallPlainFont(), new Rect(10, 0, 140, 20),
        javax.microedition.lcdui.Graphics.HCENTER | javax.microedition.lcdui.Graphics.TOP);
    int[] px = new int[160 * 20];
    bar.getRGB(px, 0, 160, 0, 0, 160, 20);
    int left = 160;
    int right = -1;
    for (int i = 0; i < px.length; i++) {
      if ((px[i] & 0xffffff) != 0) {
        left = Math.min(left, i % 160);
        right = Math.max(right, i % 160);
      }
    }
    // The middle of 10..150 is 80, so the text's left and right columns should add up to 160,
    // within 4 pixels.
    assertTrue(left + ".." + right, right > left && Math.abs(left + right - 160) <= 4); // the middle of 10..150
  }

  // --- helpers ---

  /** A destination saved as the add-site form saves it (DataEvent 3, then a poll). */
  private static CogProviderData addDestination(String site, String name, String user, String password) throws Exception {
    ListEntry entry = null;
    for (CogObject o : phone.engine.getObjects(1538)) {
      if (new ListEntry(o).getName().equals(site)) {
        entry = new ListEntry(o);
      }
    }
    SessionManager session = phone.engine;
    CogProviderData provider = new CogProviderData(session.getNextObjectId(), 5025L);
    provider.setName(name);
    provider.setAddDetails(entry.isHidden());
    provider.setCommentsOn(entry.isSynced());
    provider.setId(entry.getId() << 16);
    provider.setDescription(entry.isEnabled());
    provider.setImages(entry.isImages());
    provider.setVideos(entry.isVideos());
    provider.setTags(new String[] {user, password});
    // The first destination that takes photos gets flag 1 and the first that takes videos flag 2.
    // Album is added first, so it gets both.
    if (CogProviderData.loadPrimary(session, false) == null && entry.isImages()) {
      provider.setMediaFlags(provider.getMediaFlags() | 1L);
    }
    if (CogProviderData.loadSecondary(session, false) == null && entry.isVideos()) {
      provider.setMediaFlags(provider.getMediaFlags() | 2L);
    }
    session.enqueue(new DataEvent(3, provider.toRecord()));
    session.enqueue(new DataEvent(7, null));
    long id = provider.getRecordId();
    return new CogProviderData(session.getObject(1537, id)); // kept on the phone at once; the server checks it later
  }

  /** Home row of the destination → its site page → the "send to" row → the file selector. */
  private static FileSelector openSite(CogProviderData dest) throws Exception {
    DestinationScreen.queueTransfer(ListEntry.findById(dest, phone.engine).getRecordId(), dest.getRecordId());
    SubscriptionListScreen site = phone.awaitScreen(SubscriptionListScreen.class, 5);
    String label = DeviceInfo.localizeFormat("sendtox", new String[] {dest.getName()}, new int[0]);
    EmulatedPhone.waitFor("the send-to row", 10, () -> index(site, label) >= 0);
    site.setSelectedIndex(index(site, label));
    // The site page's extra command opens the file selector for the selected row.
    site.handleCommand((Command) EmulatedPhone.field(site, "extraCommand"), false, site);
    FileSelector fs = phone.awaitScreen(FileSelector.class, 5);
    // The selector's scan has to have started before its items are read.
    EmulatedPhone.waitFor("the scan", 10, () -> !(Boolean) EmulatedPhone.field(fs, "paused"));
    return fs;
  }

  /** Waits until the item of this file name has its media record (class 113) and returns the record's id. */
  private static long registered(FileSelector fs, String name) throws Exception {
    EmulatedPhone.waitFor(name + " registered", 10, () -> fs.getItemData(index(fs, name)) != null);
    // The item data is the media record's id as a Long.
    return ((Long) fs.getItemData(index(fs, name))).longValue();
  }

  private static void select(FileSelector fs, String name) throws Exception {
    EmulatedPhone.waitFor(name + " listed", 10, () -> index(fs, name) >= 0);
    fs.setSelectedIndex(index(fs, name));
  }

  /** Picks the tags menu item, then types the tag into the text box it opens and presses OK. */
  private static void enterTag(TagsScreen tags, String key, String tag) throws Exception {
    // The box must differ from the screen shown before, so an earlier box is not taken for the new
    // one.
    Object before = MainCanvas.getDisplay().getCurrent();
    choose(tags, key);
    EmulatedPhone.waitFor("the text box", 5, () -> MainCanvas.getDisplay().getCurrent() instanceof EditTextBox
        && MainCanvas.getDisplay().getCurrent() != before);
    EditTextBox box = (EditTextBox) MainCanvas.getDisplay().getCurrent();
    box.setString(tag);
    box.commandAction((Command) EmulatedPhone.field(box, "okCommand"), box);
    phone.awaitScreen(TagsScreen.class, 5);
  }

  /** The recent tags the form offers, in order. */
  private static List<ToggleItem> recentTags(TagSelectForm form) throws Exception {
    List<ToggleItem> tags = new ArrayList<ToggleItem>();
    for (Object o : (java.util.Vector<?>) EmulatedPhone.field(EmulatedPhone.field(form, "tagList"), "items")) {
      if (o instanceof ToggleItem) {
        tags.add((ToggleItem) o);
      }
    }
    return tags;
  }

  private static List<String> recentLabels(TagSelectForm form) throws Exception {
    List<String> labels = new ArrayList<String>();
    for (ToggleItem t : recentTags(form)) {
      labels.add(t.getLabel());
    }
    return labels;
  }

  private static List<String> tagLabels(TagsScreen tags) {
    List<String> names = new ArrayList<String>();
    for (int i = 0; i < tags.getItemCount(); i++) {
      names.add(tags.getItemLabel(i));
    }
    return names;
  }

  /**
   * Compares by title, -1 if none. Every item must be a MediaListItem.
   */
  private static int index(GridList list, String title) {
    for (int i = 0; i < list.getItemCount(); i++) {
      if (title.equals(((MediaListItem) list.getItem(i)).getTitle())) {
        return i;
      }
    }
    return -1;
  }

  /** The file names of the selector's items, once it lists this many and knows which are registered. */
  private static List<String> labels(FileSelector fs, int count) throws Exception {
    // Waits for exactly this count, so any extra or missing file times out here.
    EmulatedPhone.waitFor(count + " items", 10, () -> fs.getItemCount() == count);
    List<String> names = new ArrayList<String>();
    for (int i = 0; i < count; i++) {
      names.add(fs.getItemLabel(i));
    }
    return names;
  }

  /** Selects the item of this file name, sends it with the Send key and waits until the server has published it. */
  private static MediaListItem sent(FileSelector fs, String name) throws Exception {
    EmulatedPhone.waitFor(name + " listed", 10, () -> index(fs, name) >= 0);
    fs.setSelectedIndex(index(fs, name));
    phone.press("send");
    MediaListItem item = (MediaListItem) fs.getItem(index(fs, name));
    File out = outbox(album, name);
    EmulatedPhone.waitFor(name + " in the outbox", SERVER, out::exists);
    return item;
  }

  /** Options, then the menu items of these string keys (a sub-menu, then its item), as the user picks them. */
  private static void choose(ListScreen screen, String... keys) throws Exception {
    // Opens Options and picks each key in turn. A key matches the localized string or, for already
    // formatted labels such as a Send to row, the text itself.
    EmulatedPhone.waitFor("the screen's menu", 10, () -> EmulatedPhone.field(screen, "pendingMenu") != null // set once it has started
        && EmulatedPhone.field(screen, "menuManager") != null);
    ((CommandHandler2) screen).handleCommand((Command) EmulatedPhone.field(screen, "confirmCommand"), false, screen);
    MenuScreen menu = (MenuScreen) EmulatedPhone.field(screen, "menuManager");
    MenuCommand level = (MenuCommand) EmulatedPhone.field(screen, "pendingMenu");
    for (String key : keys) {
      MenuCommand item = null;
      List<String> texts = new ArrayList<String>();
      for (int i = 0; i < level.childCount(); i++) {
        texts.add(level.getChild(i).getText());
        if (level.getChild(i).getText().equals(EmulatedPhone.string(key)) || level.getChild(i).getText().equals(key)) {
          item = level.getChild(i);
        }
      }
      assertNotNull("'" + key + "' in the menu " + texts, item);
      // An item holding a MenuCommand is a sub-menu, and the next key is looked up in it.
      if (item.getValue() instanceof MenuCommand) {
        level = (MenuCommand) item.getValue();
      }
      menu.handleCommand((Command) EmulatedPhone.field(menu, "selectCommand"), item);
    }
  }

  /** The destinations the item links (class 115) of this media record point at. */
  private static List<Long> links(long mediaId) {
    List<Long> dests = new ArrayList<Long>();
    for (CogObject o : phone.engine.getObjects(115)) {
      // An item link's first name is the media record's id in decimal.
      if (new ItemRecord(o).getNames()[0].equals(Long.toString(mediaId))) {
        dests.add(new ItemRecord(o).getId());
      }
    }
    return dests;
  }

  private static int state(MediaListItem item) throws Exception {
    return (Integer) EmulatedPhone.field(EmulatedPhone.field(item, "painter"), "state");
  }

  private static File outbox(CogProviderData dest, String name) throws Exception {
    return new File(data, "outbox/" + device().userId + "/" + dest.getName() + "-" + dest.getRecordId() + "/" + name);
  }

  private static StubServerStore.Device device() throws Exception {
    // Only one phone is signed up, so the first device is it.
    return phone.store().devices.values().iterator().next();
  }

  private static StubServerStore.Obj serverObject(long cls, long id) throws Exception {
    return phone.store().users.get(device().userId).objects.get(cls + "/" + id);
  }

  private static String text(File f) throws Exception {
    return new String(Files.readAllBytes(f.toPath()), "UTF-8");
  }

  /** A small JPEG, each one a minute newer than the last. */
  private static File photo(String path) throws Exception {
    File f = EmulatedPhone.card(path);
    f.getParentFile().mkdirs();
    BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
    // Seeded by the path, so a file name always gets the same noise, and different names almost
    // always get different bytes.
    Random r = new Random(path.hashCode());
    for (int x = 0; x < 64; x++) {
      for (int y = 0; y < 48; y++) {
        img.setRGB(x, y, r.nextInt());
      }
    }
    ImageIO.write(img, "jpg", f);
    f.setLastModified(clock += 60000);
    return f;
  }

  private static File video(String path, int size) throws Exception {
    File f = EmulatedPhone.card(path);
    f.getParentFile().mkdirs();
    byte[] b = new byte[size];
    // Seeded by the size, so two videos of one size have identical bytes.
    new Random(size).nextBytes(b);
    Files.write(f.toPath(), b);
    f.setLastModified(clock += 60000);
    return f;
  }

  /** A baseline JPEG of this quality, the luma sampled hSampling x vSampling, a restart marker every so many blocks (0: none). */
  private static byte[] jpeg(BufferedImage img, float quality, int hSampling, int vSampling, int restart) throws Exception {
    javax.imageio.ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
    javax.imageio.ImageWriteParam param = writer.getDefaultWriteParam();
    param.setCompressionMode(javax.imageio.ImageWriteParam.MODE_EXPLICIT);
    param.setCompressionQuality(quality);
    javax.imageio.metadata.IIOMetadata meta = writer.getDefaultImageMetadata(new javax.imageio.ImageTypeSpecifier(img), param);
    String format = "javax_imageio_jpeg_image_1.0";
    org.w3c.dom.Element tree = (org.w3c.dom.Element) meta.getAsTree(format);
    // The first componentSpec is the luma component, the only one whose sampling is set.
    org.w3c.dom.Element luma = (org.w3c.dom.Element) tree.getElementsByTagName("componentSpec").item(0);
    luma.setAttribute("HsamplingFactor", Integer.toString(hSampling));
    luma.setAttribute("VsamplingFactor", Integer.toString(vSampling));
    if (restart > 0) {
      javax.imageio.metadata.IIOMetadataNode dri = new javax.imageio.metadata.IIOMetadataNode("dri");
      dri.setAttribute("interval", Integer.toString(restart));
      // The restart interval marker must come before the frame header.
      tree.getElementsByTagName("markerSequence").item(0).insertBefore(dri, tree.getElementsByTagName("sof").item(0));
    }
    meta.setFromTree(format, tree);
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    javax.imageio.stream.MemoryCacheImageOutputStream stream = new javax.imageio.stream.MemoryCacheImageOutputStream(out);
    writer.setOutput(stream);
    writer.write(null, new javax.imageio.IIOImage(img, null, meta), param);
    stream.close();
    return out.toByteArray();
  }

  /** Green across, blue down, the bottom quarter red. */
  private static BufferedImage picture(int width, int height) {
    BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        // Bottom quarter red, otherwise green = x * 255 / width and blue = y * 255 / height. For
        // 800x600 at x 400, y 300 both are 127.
        img.setRGB(x, y, y >= height * 3 / 4 ? 0xd02020 : (x * 255 / width) << 8 | y * 255 / height);
      }
    }
    return img;
  }

  /** The pixels of an image that must be of this size. */
  private static int[] rgb(javax.microedition.lcdui.Image img, int width, int height) {
    assertEquals(width + "x" + height, img.getWidth() + "x" + img.getHeight());
    int[] px = new int[width * height];
    img.getRGB(px, 0, width, 0, 0, width, height);
    return px;
  }

  /** Where the marker (0xFF, code) first stands in a JPEG. */
  private static int indexOf(byte[] jpeg, int code) {
    // The first 0xFF followed by the code. Fails the test if it is absent.
    for (int i = 0; i + 1 < jpeg.length; i++) {
      if ((jpeg[i] & 255) == 0xFF && (jpeg[i + 1] & 255) == code) {
        return i;
      }
    }
    throw new AssertionError("no marker " + Integer.toHexString(code));
  }

  /**
   * A file of these bytes as the decoders open it. With short reads its stream, as a phone's file stream may, ends a read
   * at each 16-byte block of the file and before the last two bytes (a JPEG's end marker); it skips whole.
   */
  private static FileAccessor file(byte[] bytes, boolean shortReads) {
    // Any method but fileSize and openInputStream fails the test, so a decoder that reaches for
    // anything else on the file shows up here.
    return (FileAccessor) java.lang.reflect.Proxy.newProxyInstance(FileAccessor.class.getClassLoader(), new Class<?>[] {FileAccessor.class},
        (proxy, method, args) -> {
          if (method.getName().equals("fileSize")) {
            return (long) bytes.length;
          }
          assertEquals("openInputStream", method.getName());
          return new java.io.ByteArrayInputStream(bytes) {
            public synchronized int read(byte[] b, int off, int len) {
              // Until the last two bytes are reached, a read may not go past them, so the end
              // marker always comes in a read of its own. Example for 100 bytes at position 96:
              // min(16 - 0, 98 - 96) gives 2 bytes, then at 98 the next read gives the final 2.
              int end = pos < bytes.length - 2 ? bytes.length - 2 : bytes.length;
              // The limit is never 0 before the end, so a short read never looks like a stalled
              // stream. Skip is not overridden, so skips are always whole.
              return super.read(b, off, shortReads ? Math.min(len, Math.min(16 - pos % 16, end - pos)) : len);
            }
          };
        });
  }

  /**
   * A photo with an EXIF block in big-endian order: its date in the first directory, then a maker's bytes that look like
   * the start of a JPEG, then the second directory with the 16x8 thumbnail.
   */
  private static byte[] exifPhoto(String date) throws Exception {
    byte[] thumb = jpeg(picture(16, 8), 0.75f, 2, 2, 0);
    // Layout with offsets from the TIFF start: header 0-7, the first directory at 8 (a 2-byte
    // count, two 12-byte entries, the next directory's offset) ending at 37, the date at 38-57,
    // the maker's 8 bytes at 58-65, the second directory at 66-95, the thumbnail at 96. So 96
    // bytes come before the thumbnail.
    java.nio.ByteBuffer tiff = java.nio.ByteBuffer.allocate(96 + thumb.length); // big-endian
    tiff.putShort((short) 0x4D4D).putShort((short) 42).putInt(8);
    // The date's count of 20 and every offset after it hold only for a date of exactly 19
    // characters plus its terminating zero, as "2009:05:17 14:30:05" is.
    tiff.putShort((short) 2).putShort((short) 0x0132).putShort((short) 2).putInt(20).putInt(38); // DateTime
    tiff.putShort((short) 0x927C).putShort((short) 7).putInt(8).putInt(58).putInt(66); // MakerNote; next: the thumbnail's
    // These 8 bytes fill offsets 58-65. They begin like a JPEG (start marker, then a table
    // marker), so a reader that looks for the thumbnail by scanning for a start marker finds this
    // one first.
    tiff.put((date + "\0").getBytes("US-ASCII")).put(new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xDB, 0, 0, 0, 0});
    tiff.putShort((short) 2).putShort((short) 0x0201).putShort((short) 4).putInt(1).putInt(96); // JPEGInterchangeFormat
    // A next-directory offset of 0 ends the chain. The thumbnail bytes follow at offset 96, the
    // value the entry before gives.
    tiff.putShort((short) 0x0202).putShort((short) 4).putInt(1).putInt(thumb.length).putInt(0).put(thumb);
    byte[] photo = jpeg(picture(64, 48), 0.75f, 2, 2, 0);
    // The APP0 length counts its own two length bytes but not the 2-byte start marker or its
    // 2-byte marker code, hence the 4. With a 16-byte JFIF block, app0 is 20: the EXIF block goes
    // right after it.
    int app0 = 4 + ((photo[4] & 255) << 8 | photo[5] & 255); // its JFIF block first
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    out.write(photo, 0, app0);
    // The APP1 length covers its 2 length bytes and the 6 bytes of "Exif\0\0" as well as the TIFF
    // data, hence the 8.
    out.write(new byte[] {(byte) 0xFF, (byte) 0xE1, (byte) ((tiff.capacity() + 8) >> 8), (byte) (tiff.capacity() + 8)});
    out.write("Exif\0\0".getBytes("US-ASCII"));
    out.write(tiff.array());
    out.write(photo, app0, photo.length - app0);
    return out.toByteArray();
  }

  private static void delete(File f) {
    // listFiles gives null for a plain file, which ends the recursion.
    File[] children = f.listFiles();
    for (int i = 0; children != null && i < children.length; i++) {
      delete(children[i]);
    }
    f.delete();
  }
}
