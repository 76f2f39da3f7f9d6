import static org.junit.Assert.*;

import java.io.File;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The feed jobs driven through the program's own screens and engine (MicroEmulator, headless)
 * against the stand-in server: the site page, the channel directory, the programme catalogue and its
 * downloads, comments, the viewer and player, and the sponsored items.
 */
public class FeedJobsTest {

  /**
   * One folder and one phone serve every test, so each test finds what earlier ones left. The
   * helpers subscribe only when a feed has no articles, and tests that change shared settings put
   * them back.
   */
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();
  private static EmulatedPhone phone;
  private static long destination;

  @BeforeClass
  public static void start() throws Exception {
    // signedUp starts from the copies of the first sign-up in this JVM, so this class skips the
    // minute-long first sync when another class made them.
    phone = EmulatedPhone.signedUp(tmp.newFolder("data"));
    // the Photo Album destination, as DestinationEditForm adds it
    CogProviderData d = new CogProviderData(phone.engine.getNextObjectId(), 5025L);
    d.setStatus(1L);
    d.setName("Photo Album");
    // 2L << 16 is 131072. Channels are tied to this destination by the same value in
    // setProviderId.
    d.setId(2L << 16);
    d.setImages(true);
    d.setVideos(true);
    d.setTags(new String[] {"alice", "secret"});
    destination = d.getRecordId();
    // Event type 3 carries a new object here, as in subscribe(). unsubscribe() sends type 4 for
    // deletions.
    phone.engine.enqueue(new DataEvent(3, d.toRecord()));
    // Waits up to two minutes, so the destination reaches the server before any test runs.
    phone.awaitIdle(120);
  }

  @AfterClass
  public static void stop() {
    phone.close();
  }

  private static StubServerStore.User user() throws Exception {
    // The only user: the one signed up.
    return phone.store().users.values().iterator().next();
  }

  /** The titles and subtitles of the list screen's rows, one row a line. */
  private static String rows() throws Exception {
    StringBuilder b = new StringBuilder();
    // The cast is unchecked. Callers make sure the screen is a ListScreen first, as awaitRow does.
    ListScreen list = (ListScreen) phone.screen();
    for (int i = 0; i < list.getItemCount(); i++) {
      UiItem item = list.getItem(i);
      // Only media rows are listed; other items are skipped.
      if (item instanceof MediaListItem) {
        b.append(((MediaListItem) item).getTitle()).append(" | ").append(EmulatedPhone.field(item, "subtitle")).append('\n');
      }
    }
    return b.toString();
  }

  private static void awaitRow(String text, int seconds) throws Exception {
    // The type check comes first, so rows() never casts another screen.
    EmulatedPhone.waitFor("a row '" + text + "'", seconds, () -> phone.screen() instanceof ListScreen && rows().contains(text));
  }

  /** Moves the selection to the row with this title. */
  private static ListScreen highlight(String title) throws Exception {
    awaitRow(title, 30);
    ListScreen list = (ListScreen) phone.screen();
    for (int i = 0; i < list.getItemCount(); i++) {
      // The first row with exactly this title is chosen.
      if (list.getItem(i) instanceof MediaListItem && title.equals(((MediaListItem) list.getItem(i)).getTitle())) {
        list.setSelectedIndex(i);
        return list;
      }
    }
    throw new AssertionError("no row " + title);
  }

  /** Selects the row with this title and presses the centre key, as the user does. */
  private static void select(String title) throws Exception {
    ListScreen list = highlight(title);
    ((CommandHandler2) list).handleCommand(list.getExtraCommand(), false, list);
  }

  /** Chooses the menu item with this string key's text on the screen. */
  private static void menu(MenuListener screen, String key) {
    screen.onMenuAction(new MenuCommand(0, null, EmulatedPhone.string(key), screen));
  }

  /** The home screen, then the destination's row: its site page, loaded. */
  private static SubscriptionListScreen sitePage() throws Exception {
    phone.midlet.showScreen(DestinationScreen.getInstance());
    DestinationScreen.getInstance().onCancel(); // reloads the rows, as coming back home does
    select("Photo Album");
    SubscriptionListScreen page = phone.awaitScreen(SubscriptionListScreen.class, 10);
    // The page counts as loaded once the add-more row shows.
    awaitRow(EmulatedPhone.string("provider.addmore"), 20);
    return page;
  }

  /** Subscribes to a feed of the content folder as ChannelInfoScreen does, and waits for its articles. */
  private static Channel subscribe(long feed, int articles) throws Exception {
    Channel c = new Channel(phone.engine.getNextObjectId(), 5025L);
    c.setChannelId(feed);
    c.setTitle("feed " + feed);
    // The same value as the destination's id, which ties the channel to Photo Album.
    c.setProviderId(2L << 16);
    c.setVisible(true);
    phone.engine.enqueue(new DataEvent(3, c.toRecord()));
    // The server keys its objects by class and record id joined by a slash.
    EmulatedPhone.waitFor("the subscription on the server and its articles", 60,
        () -> user().objects.containsKey("1380/" + c.getRecordId()) && articles(feed).length == articles);
    phone.awaitIdle(60); // the channel's own update too: it reloads the site page's rows
    return c;
  }

  /** No subscription to the feed: any is unsubscribed, its articles deleted, as the site page does. */
  private static void unsubscribe(long feed) throws Exception {
    CogObject[] old = phone.engine.findObjects(1380L, MatchCriterion.forLong(0, feed));
    // Articles are looked up only when a channel exists. They are all deleted before the channels.
    for (Article a : old.length > 0 ? articles(feed) : new Article[0]) {
      phone.engine.enqueue(new DataEvent(4, a.toRecord()));
    }
    for (CogObject channel : old) {
      phone.engine.enqueue(new DataEvent(4, channel));
    }
    // Returns only when the server holds no channel for the feed, so later steps start from none.
    EmulatedPhone.waitFor("no subscription to the feed on the server", 60, () -> serverChannels(feed) == 0);
  }

  /** The feed's articles on the phone, subscribing first if there are none. */
  private static Article[] channel(long feed, int articles) throws Exception {
    // A feed subscribed by an earlier test is reused. The articles count is only used when
    // subscribing here.
    if (articles(feed).length == 0) {
      subscribe(feed, articles);
    }
    return articles(feed);
  }

  /** The site page's row of the channel: its programme catalogue, loaded. */
  private static ProgramCatalogueScreen catalogue(String channel) throws Exception {
    sitePage();
    select(channel);
    ProgramCatalogueScreen c = phone.awaitScreen(ProgramCatalogueScreen.class, 10);
    // Loaded means a list state with at least one row, or a message, as for a channel with no
    // programmes.
    EmulatedPhone.waitFor("the catalogue loaded", 20, () -> EmulatedPhone.field(c, "listState") != null && c.getItemCount() > 0
        || EmulatedPhone.field(c, "message") != null);
    return c;
  }

  /** The text of the Yes/No question on the screen. */
  private static String question() throws Exception {
    phone.awaitScreen(WarningScreen.class, 10);
    return phone.text();
  }

  private static void catalogueMenu(ProgramCatalogueScreen c, int position, String key) {
    c.onMenuAction(new MenuCommand(1, position, null, EmulatedPhone.string(key), c));
  }

  private static Article[] articles(long feed) {
    // Articles carry the feed's number in property 1; channels carry it in property 0 (see
    // unsubscribe and serverChannels).
    CogObject[] all = phone.engine.findObjects(1381L, MatchCriterion.forLong(1, feed));
    Article[] result = new Article[all.length];
    for (int i = 0; i < all.length; i++) {
      result[i] = new Article(all[i]);
    }
    return result;
  }

  private static long serverChannels(long feed) throws Exception {
    // Counts every channel object for the feed, so a doubled subscription shows as 2.
    return user().objects.values().stream().filter(o -> o.cls == 1380 && o.num(0) == feed).count();
  }

  @Test(timeout = 180000)
  public void sitePageAndDirectory_subscribeToAChannel() throws Exception {
    // The shared phone may already hold feed 2 from another test. Starting from none lets the
    // subscription below be counted as the only one.
    unsubscribe(2);
    sitePage();
    assertTrue(rows().contains(DeviceInfo.localizeFormat("sendtox", new String[] {"Photo Album"}, new int[0])));
    select(EmulatedPhone.string("provider.addmore"));
    phone.awaitScreen(AddMoreProvidersScreen.class, 10);
    awaitRow("Music and clips", 20);
    assertTrue(rows().contains("Photo channels"));
    select("Photo channels");
    phone.awaitScreen(ChannelDetailScreen.class, 10);
    awaitRow("PhotoPost Daily", 20);
    select("City Snaps");
    ChannelInfoScreen detail = phone.awaitScreen(ChannelInfoScreen.class, 10);
    phone.awaitText("channeldetail.tariff.info", 10);
    assertTrue(phone.text().contains("Free, street photos every week"));
    detail.handleCommand((Command) EmulatedPhone.field(detail, "actionCommand"), false, detail);
    EmulatedPhone.waitFor("the subscription on the server", 60, () -> serverChannels(2) == 1);
    EmulatedPhone.waitFor("the channel's article", 60, () -> articles(2).length == 1);
    sitePage();
    awaitRow("City Snaps", 20);
  }

  @Test(timeout = 180000)
  public void sitePage_suspendResumeAndUnsubscribe() throws Exception {
    // The server has no feed 98, so no articles arrive and 0 is what is waited for.
    Channel channel = subscribe(98, 0); // a feed the server does not have: a channel with no programmes
    SubscriptionListScreen page = sitePage();
    highlight("feed 98");
    menu(page, "mark");
    menu(page, "markall"); // the row marked first is counted once
    // Marking one row and then all rows leaves each row marked once.
    assertEquals(EmulatedPhone.field(page, "itemCount"), EmulatedPhone.field(page, "markedCount"));
    menu(page, "unmarkall");
    menu(page, "zucast.suspendzucast.opt");
    phone.awaitScreen(ShareForm.class, 10);
    phone.press("yes");
    // Property 9 of the channel on the server is 0 while suspended and 1 once resumed.
    EmulatedPhone.waitFor("the suspended channel on the server", 60,
        () -> user().objects.get("1380/" + channel.getRecordId()).num(9) == 0);
    menu(page, "zucast.resumezucast.opt");
    phone.awaitScreen(ShareForm.class, 10);
    phone.press("yes");
    EmulatedPhone.waitFor("the resumed channel on the server", 60,
        () -> user().objects.get("1380/" + channel.getRecordId()).num(9) == 1);
    menu(page, "zucast.unsubscribe.opt");
    phone.awaitScreen(ShareForm.class, 10);
    phone.press("yes");
    EmulatedPhone.waitFor("the channel gone from the server", 60, () -> !user().objects.containsKey("1380/" + channel.getRecordId()));
    assertNull(phone.engine.getObject(1380L, channel.getRecordId()));
  }

  /** A download cancelled while it waits (transfers paused): its request leaves the queue and the row is no longer waiting. */
  @Test(timeout = 120000)
  public void catalogue_cancelAWaitingDownload() throws Exception {
    // An article not yet downloaded, so the select below starts a download.
    Article article = java.util.Arrays.stream(channel(1, 2)).filter(a -> !a.isLocked()).findFirst().get();
    ProgramCatalogueScreen c = catalogue("PhotoPost Daily");
    // Suspended so the download request stays queued. It is resumed in finally, since later tests
    // share the engine.
    phone.engine.suspend();
    try {
      int queued = phone.engine.getQueueSize();
      select(article.getTitle()); // Download
      EmulatedPhone.waitFor("the download queued", 10, () -> phone.engine.getQueueSize() > queued
          && ((SyncScheduler) highlight(article.getTitle()).getSelectedItem()).isWaiting());
      catalogueMenu(c, 608, "zucast.canceldownload");
      EmulatedPhone.waitFor("the download cancelled", 10, () -> phone.engine.getQueueSize() == queued
          && !((SyncScheduler) highlight(article.getTitle()).getSelectedItem()).isWaiting());
    } finally {
      phone.engine.resume();
    }
  }

  /** Download a programme, view it, keep it, delete it. */
  @Test(timeout = 180000)
  public void catalogue_downloadViewSaveAndDelete() throws Exception {
    channel(1, 2);
    ProgramCatalogueScreen c = catalogue("PhotoPost Daily");
    awaitRow("Green hills", 10);
    // The account's usage before the download. It must grow by at least the file's 124 bytes.
    long used = user().usedBytes;
    select("Sunrise over the harbour"); // Download
    Article article = new Article(phone.engine.findObject(1381L, MatchCriterion.forString(2, "Sunrise over the harbour")));
    FileAccessor file = (FileAccessor) ConnectionFactory.openConnection(ProgramCatalogueScreen.getStoragePath(article), 1);
    // isLocked marks the downloaded article, and the file must also be complete.
    EmulatedPhone.waitFor("the downloaded programme", 60, () -> new Article(phone.engine.getObject(1381L, article.getRecordId())).isLocked()
        && file.exists() && file.fileSize() == 124); // all of it written
    assertFalse(((SyncScheduler) highlight("Sunrise over the harbour").getSelectedItem()).isWaiting()); // no longer "Waiting"
    assertTrue(user().usedBytes >= used + 124);
    assertEquals(EmulatedPhone.string("open.image"), c.getExtraCommand().getLabel());
    select("Sunrise over the harbour"); // View image
    phone.awaitScreen(MediaDisplayCanvas.class, 10);
    phone.awaitText("programview.published", 10);
    assertTrue(phone.text().contains("The first light on the boats."));
    phone.midlet.showScreen(c);
    highlight("Sunrise over the harbour");
    catalogueMenu(c, 609, "zucast.save.opt");
    EmulatedPhone.waitFor("the kept programme on the server", 60, () -> user().objects.get("1381/" + article.getRecordId()).num(9) == 1);
    SubscriptionListScreen page = sitePage(); // a marked channel with a kept programme is not unsubscribed
    highlight("PhotoPost Daily");
    menu(page, "mark");
    menu(page, "zucast.unsubscribe.opt");
    // The refusal appears as an Alert on the display, not as a Screen.
    EmulatedPhone.waitFor("the refusal", 10, () -> MainCanvas.getDisplay().getCurrent() instanceof Alert
        && EmulatedPhone.string("unsubscribe.saveerror").equals(((Alert) MainCanvas.getDisplay().getCurrent()).getString()));
    // Unmarked, so the channel stays subscribed for the delete below and for later tests.
    menu(page, "unmark");
    assertNotNull(phone.engine.findObject(1380L, MatchCriterion.forLong(0, 1)));
    catalogue("PhotoPost Daily");
    highlight("Sunrise over the harbour");
    catalogueMenu(c, 610, "delete");
    EmulatedPhone.waitFor("the programme and its file gone", 20, () -> phone.engine.getObject(1381L, article.getRecordId()) == null
        && !((FileAccessor) ConnectionFactory.openConnection(ProgramCatalogueScreen.getStoragePath(article), 1)).exists());
  }

  /** Unsaved programmes beyond the programme limit are dropped; a channel with none says so. */
  @Test(timeout = 180000)
  public void catalogue_programmeLimitAndEmptyChannel() throws Exception {
    Article grey = channel(2, 1)[0];
    // These values are shared by every screen. The limit is set back to 10 in finally.
    java.util.Hashtable values = (java.util.Hashtable) EmulatedPhone.field(SessionManager.resources, "values");
    // A limit of 0 allows no unsaved programme.
    values.put("programlimit", "0");
    try {
      catalogue("City Snaps");
      EmulatedPhone.waitFor("the unsaved programme dropped, on the server too", 60,
          () -> articles(2).length == 0 && !user().objects.containsKey("1381/" + grey.getRecordId()));
    } finally {
      values.put("programlimit", "10");
    }
    subscribe(99, 0); // a feed the server does not have: no programmes
    ProgramCatalogueScreen c = catalogue("feed 99");
    assertEquals(EmulatedPhone.string("programcatalogue.noitem.title"), EmulatedPhone.field(c, "message"));
  }

  /** Large downloads ask first, downloads over the monthly limit are refused, a broken download resumes. */
  @Test(timeout = 180000)
  public void catalogue_downloadChecksAndResume() throws Exception {
    Article article = channel(2, 1)[0];
    ProgramCatalogueScreen c = catalogue("City Snaps");
    java.lang.reflect.Field limit = ProgramCatalogueScreen.class.getDeclaredField("downloadConfirmLimit");
    limit.setAccessible(true);
    // 100 bytes is below the 121-byte programme, so selecting it asks first.
    limit.set(c, 100L);
    select("Grey morning");
    assertTrue(question().contains(ShoZu.strings.format("download.bodytext", new String[] {"Grey morning",
        ImageUtils.formatSize(121), "0"}, new int[0])));
    phone.press("no");
    // Back to the buffer size, so the next select does not ask about the size.
    limit.set(c, BufferSizeRecord.getBufferSize());
    // A monthly limit of 0 refuses every download; 50 is set back in finally.
    FeedSettingsScreen.setDownloadLimitValue("0");
    try {
      select("Grey morning");
      assertTrue(question().contains(ShoZu.strings.format("downloadlimit.error", new String[] {UiTheme.typeLabel(0)}, new int[0])));
      phone.press("no");
    } finally {
      FeedSettingsScreen.setDownloadLimitValue("50");
    }
    // Neither refused attempt queued a download event for the article.
    assertFalse(phone.engine.containsEvent(11, article.getId()));
    // the first 50 bytes came before the connection broke: the rest is fetched from there on (else the file would be longer)
    byte[] photo = java.nio.file.Files.readAllBytes(new java.io.File("stubs/server/content/feeds/2/photo1.png").toPath());
    FileAccessor part = (FileAccessor) ConnectionFactory.openConnection(ProgramCatalogueScreen.getPartPath(article));
    // The part file holds the photo's first 50 bytes, as a broken download leaves it.
    part.create();
    java.io.OutputStream out = part.openOutputStream();
    out.write(photo, 0, 50);
    out.close();
    ((javax.microedition.io.Connection) part).close();
    phone.midlet.showScreen(c);
    select("Grey morning");
    FileAccessor file = (FileAccessor) ConnectionFactory.openConnection(ProgramCatalogueScreen.getStoragePath(article), 1);
    EmulatedPhone.waitFor("the resumed download", 60, () -> new Article(phone.engine.getObject(1381L, article.getRecordId())).isLocked()
        && file.exists() && file.fileSize() == photo.length);
    byte[] got = new byte[photo.length];
    java.io.DataInputStream in = new java.io.DataInputStream(file.openInputStream());
    in.readFully(got);
    in.close();
    // Byte for byte the original, so the part and the rest join at the right offset.
    assertArrayEquals(photo, got);
  }

  /** The phone's file store (thumbnails, programmes): a file made before any lookup, and past 255 files, all read back after a start. */
  @Test(timeout = 180000)
  public void fileStore_keepsEveryFileAcrossAStart() throws Exception {
    java.lang.reflect.Field directory = RmsFileAccessor.class.getDeclaredField("directory");
    directory.setAccessible(true);
    directory.set(null, null); // the file list is read again, as on the program's next start
    RmsFileAccessor first = new RmsFileAccessor("rms://first", 3);
    first.create();
    first.openOutputStream().write("first".getBytes());
    first.close();
    // 300 files take the store past 255.
    for (int i = 0; i < 300; i++) {
      assertNotNull(FileCacheUtil.writeData(("file " + i).getBytes(), "rms://kept" + i));
    }
    // Cleared again, so the reads below go through a file list read back from the store.
    directory.set(null, null);
    assertArrayEquals("first".getBytes(), FileCacheUtil.readBytes("rms://first"));
    for (int i = 0; i < 300; i++) {
      assertArrayEquals(("file " + i).getBytes(), FileCacheUtil.readBytes("rms://kept" + i));
      // Each file is deleted after its check, leaving the shared store as it was.
      FileCacheUtil.deleteCacheEntry("rms://kept" + i);
    }
    FileCacheUtil.deleteCacheEntry("rms://first");
  }

  /** A comment posted from the catalogue: kept by the server, handed back to the phone, shown in the viewer. */
  @Test(timeout = 180000)
  public void comment_postedFromTheCatalogueComesBackToTheViewer() throws Exception {
    Article article = channel(1, 2)[0];
    ProgramCatalogueScreen c = catalogue("PhotoPost Daily");
    highlight(article.getTitle());
    catalogueMenu(c, 612, "add-comment");
    EmulatedPhone.waitFor("the comment box", 10, () -> MainCanvas.getDisplay().getCurrent() instanceof EditTextBox);
    EditTextBox box = (EditTextBox) MainCanvas.getDisplay().getCurrent();
    box.setString("Lovely light");
    box.commandAction((Command) EmulatedPhone.field(box, "okCommand"), box);
    phone.awaitScreen(ShareForm.class, 10);
    assertTrue(phone.text().contains(ShoZu.strings.format("comment.confirmed", new String[] {"Photo Album"}, new int[0])));
    String id = Long.toString(article.getId());
    EmulatedPhone.waitFor("the comment on the server", 60, () -> user().objects.values().stream()
        .anyMatch(o -> o.cls == 1363 && o.str(0).equals(id) && o.str(2).equals("Lovely light")));
    // The comment reaches the phone's shared settings under the article's id written as a string.
    EmulatedPhone.waitFor("the comment back on the phone", 60, () -> SettingsList.sharedSettings.getObjects(id).length == 1);
    c = catalogue("PhotoPost Daily");
    highlight(article.getTitle());
    c.showItemDetail((MediaListItem) c.getSelectedItem(), false);
    MediaDisplayCanvas viewer = phone.awaitScreen(MediaDisplayCanvas.class, 10);
    phone.awaitText("comments", 10);
    assertTrue(phone.text().contains("Lovely light"));
    viewer.navigate(javax.microedition.lcdui.Canvas.LEFT); // on to the programme before: the viewer left behind hears no more
    EmulatedPhone.waitFor("the other programme's viewer", 10, () -> phone.screen() instanceof MediaDisplayCanvas && phone.screen() != viewer);
    // The viewer left behind must be gone from the engine's progress listeners.
    assertFalse(((java.util.Vector<?>) EmulatedPhone.field(phone.engine, "progressListeners")).contains(viewer));
  }

  /** The viewer's download progress, made part-way, shows where it starts. */
  @Test(timeout = 60000)
  public void viewer_progressStartsWhereItIsGiven() throws Exception {
    // Made at 512 of 2048 bytes.
    AuthenticationScreen progress = new AuthenticationScreen(512, 2048, new ItemListScreen(""));
    assertEquals(512, ((ProgressItem) EmulatedPhone.field(progress, "progressBar")).getPosition());
    assertEquals(TextUtils.formatSize(512) + "/" + TextUtils.formatSize(2048),
        ((WrappedLabel) EmulatedPhone.field(progress, "statusLabel")).getText());
  }

  /** With no sponsored item the catalogue's head row is empty: the first programme is selected and the menu opens. */
  @Test(timeout = 180000)
  public void catalogue_withNoSponsoredItemStartsOnTheFirstProgramme() throws Exception {
    channel(1, 2);
    phone.awaitIdle(60);
    CogObject[] adverts = phone.engine.getObjects(1792L);
    for (CogObject advert : adverts) {
      // The adverts are deleted here and saved back in finally, since other tests in the class
      // expect two.
      phone.engine.deleteObject(advert);
    }
    try {
      ProgramCatalogueScreen c = catalogue("PhotoPost Daily");
      // -1 means no row is selected.
      EmulatedPhone.waitFor("a selected row", 10, () -> c.getSelectedIndex() != -1);
      assertNotNull(((SyncScheduler) c.getSelectedItem()).getItem());
      phone.press("options");
      phone.awaitScreen(MenuScreen.class, 10);
    } finally {
      for (CogObject advert : adverts) {
        phone.engine.saveObject(advert, true);
      }
    }
  }

  /**
   * A programme row: a link (no media file) and a download of a size not known yet paint; a row given another article
   * shows that one; its delayed expansion starts no thread; a word wider than the line wraps with none of its letters lost.
   */
  @Test(timeout = 120000)
  public void catalogueRow_paintsLinksAndUnknownSizesAndFollowsItsArticle() throws Exception {
    Article[] articles = channel(1, 2);
    Graphics g = Image.createImage(200, 120).getGraphics();
    Article link = new Article(phone.engine.getNextObjectId());
    link.toRecord().putProperty(new NaturalValue(4L, 0L)); // no media file
    Article unknown = new Article(phone.engine.getNextObjectId()); // a media file of size 0
    for (Article a : new Article[] {link, unknown}) {
      SyncScheduler row = new SyncScheduler(a);
      row.refresh();
      // 10 bytes downloaded of a file whose size is 0.
      row.setDownloaded(a == unknown ? 10 : 0);
      row.setLimits(200, 120); // its own height: neither growing nor shrinking
      row.paint(g, 0, 0, 200, 120, false);
    }
    SyncScheduler row = new SyncScheduler(articles[0]);
    row.refresh();
    assertTrue(row.getDescription().startsWith(articles[0].getSummary()));
    row.setItem(articles[1]);
    assertTrue(row.getDescription().startsWith(articles[1].getSummary()));
    // java.util.Timer names its threads Timer-n. They are counted before and after the expansions.
    long timers = Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    for (int i = 0; i < 3; i++) {
      row.setExpanded(i % 2 == 0, 1);
    }
    // Three expansions that each started a thread would add 3.
    assertTrue(Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count() < timers + 3);
    String word = "Supercalifragilistic";
    Font font = DeviceInfo.getSmallPlainFont();
    StringBuilder wrapped = new StringBuilder();
    // One pixel narrower than the word, so the word cannot fit on a single line.
    for (ValueHolder line : TextUtils.wrapText(word, font, font.stringWidth(word) - 1)) {
      for (String part : line.items) {
        wrapped.append(part);
      }
    }
    assertEquals(word, wrapped.toString());
  }

  /** The progress bar: one repaint task however often it turns indeterminate and is entered; its insets are scaled once. */
  @Test(timeout = 60000)
  public void progressBar_repaintsWithOneTaskAndScalesItsInsetsOnce() throws Exception {
    ProgressItem bar = new ProgressItem(0, 1);
    bar.setTotal(-1); // indeterminate: animated
    java.util.TimerTask first = (java.util.TimerTask) EmulatedPhone.field(bar, "animationTask");
    bar.onEnter();
    bar.onExit();
    // TimerTask.cancel returns true only for a task that could still run, so false shows the first
    // repaint task is stopped.
    assertFalse("the first repaint task still runs", first.cancel());
    java.util.Map<java.lang.reflect.Field, Object> kept = new java.util.HashMap<java.lang.reflect.Field, Object>();
    // Every static non-final UiTheme field is kept and restored in finally, because the resolution
    // update changes values that the rest of the class shares.
    for (java.lang.reflect.Field f : UiTheme.class.getDeclaredFields()) {
      if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && !java.lang.reflect.Modifier.isFinal(f.getModifiers())) {
        f.setAccessible(true);
        kept.put(f, f.get(null));
      }
    }
    // Kept and restored along with the theme values.
    int count = TextUtils.unitCount;
    int total = TextUtils.unitTotal;
    try {
      UiTheme.main_padding_offset = 4; // as before a start
      UiTheme.main_progress_padding = 3;
      UiTheme.updateScreenResolution(180, 240);
      // A single scaling of 4 and 3; a second scaling would not match these values.
      assertEquals(DeviceInfo.scaleWidth(4), UiTheme.main_padding_offset);
      assertEquals(DeviceInfo.scaleHeight(3), UiTheme.main_progress_padding);
    } finally {
      for (java.util.Map.Entry<java.lang.reflect.Field, Object> e : kept.entrySet()) {
        e.getKey().set(null, e.getValue());
      }
      TextUtils.unitCount = count;
      TextUtils.unitTotal = total;
    }
  }

  /** Audio plays through MicroEmulator's MIDI player, stops, opens again and ends on an error; a video it cannot play leaves the viewer with Back. */
  @Test(timeout = 180000)
  public void viewer_playsAudioAndStops_videoFailsQuietly() throws Exception {
    channel(3, 2);
    catalogue("PhotoPost Radio");
    select("Morning tune"); // Download
    Article tune = new Article(phone.engine.findObject(1381L, MatchCriterion.forString(2, "Morning tune")));
    EmulatedPhone.waitFor("the downloaded tune", 60, () -> new Article(phone.engine.getObject(1381L, tune.getRecordId())).isLocked());
    select("Morning tune"); // Play audio
    MediaDisplayCanvas viewer = phone.awaitScreen(MediaDisplayCanvas.class, 10);
    EmulatedPhone.waitFor("the player", 20, () -> EmulatedPhone.field(viewer, "player") != null
        && EmulatedPhone.field(EmulatedPhone.field(EmulatedPhone.field(viewer, "player"), "videoView"), "player") != null);
    Object item = EmulatedPhone.field(EmulatedPhone.field(viewer, "player"), "videoView");
    assertEquals("audio/midi", ((javax.microedition.media.Player) EmulatedPhone.field(item, "player")).getContentType());
    phone.press("stop");
    // Stop drops the player.
    assertNull(EmulatedPhone.field(item, "player"));
    ((MediaPlayerItem) item).start(); // with no player: the tune is opened again
    assertNotNull(EmulatedPhone.field(item, "player"));
    // a phone's player that cannot play says so, then that it closed (MicroEmulator's sends no events but the end of media)
    MediaPlayerScreen screen = (MediaPlayerScreen) EmulatedPhone.field(viewer, "player");
    screen.playerUpdate(null, javax.microedition.media.PlayerListener.ERROR, "no sound line");
    screen.playerUpdate(null, javax.microedition.media.PlayerListener.CLOSED, null);
    assertEquals(EmulatedPhone.string("open.audio"), viewer.getExtraCommand().getLabel()); // the viewer offers to play again
    phone.midlet.showScreen(phone.midlet.getStore());
    select("Harbour clip"); // Download
    Article clip = new Article(phone.engine.findObject(1381L, MatchCriterion.forString(2, "Harbour clip")));
    EmulatedPhone.waitFor("the downloaded clip", 60, () -> new Article(phone.engine.getObject(1381L, clip.getRecordId())).isLocked());
    select("Harbour clip"); // Play video
    MediaDisplayCanvas video = phone.awaitScreen(MediaDisplayCanvas.class, 10);
    EmulatedPhone.waitFor("the viewer's Back", 20, () -> EmulatedPhone.field(video, "player") != null
        && ((Command) EmulatedPhone.field(video, "leftCommand")).getLabel().equals(EmulatedPhone.string("back")));
    // MicroEmulator could not play the clip, so the viewer holds no player and shows Back.
    assertNull(EmulatedPhone.field(EmulatedPhone.field(EmulatedPhone.field(video, "player"), "videoView"), "player"));
  }

  /** An advert outside its validity window is not shown; the one shown heads the home screen and its menu acts. */
  @Test(timeout = 180000)
  public void advert_headsHomeActsAndIsCounted_expiredOneNot() throws Exception {
    EmulatedPhone.waitFor("the two adverts on the phone", 60, () -> phone.engine.getObjects(1792L).length == 2);
    StubServerStore store = phone.store();
    StubServerStore.User u = user();
    StubServerStore.Obj prints = null;
    StubServerStore.Obj radio = null;
    for (StubServerStore.Obj o : u.objects.values()) {
      if (o.cls == 1792 && o.str(1).length() == 0) {
        String[] actions = o.arr(1);
        if (actions[0].contains("PhotoPost Prints")) {
          prints = o;
        } else {
          radio = o;
        }
      }
    }
    // Both steps happen under the server's lock, so code that takes that lock never sees the
    // advert ended but not yet queued.
    synchronized (phone.server) {
      prints.put(new DateValue(11, System.currentTimeMillis() - 3600000L)); // ended an hour ago
      store.queueAll(u, prints.key(), "update", -1);
    }
    phone.engine.enqueue(new DataEvent(7, null)); // the hourly check's poll
    long expired = prints.id;
    EmulatedPhone.waitFor("the ended advert on the phone", 60,
        () -> !new ScheduleRecord(phone.engine.getObject(1792L, expired)).isAvailable());
    // Counted before, so the subscription the advert makes shows as one more.
    long before = serverChannels(3);
    DestinationScreen home = DestinationScreen.getInstance();
    phone.midlet.showScreen(home);
    home.reload(false); // reloads the rows, as after the site list
    EmulatedPhone.waitFor("an advert heading home", 30, () -> home.getItem(0) instanceof ImageThumbnailItem);
    // With the prints advert ended, the radio advert is the one heading the home screen.
    assertEquals(radio.id, ((ScheduleRecord) EmulatedPhone.field(home.getItem(0), "schedule")).getRecordId());
    MenuCommand menu = (MenuCommand) EmulatedPhone.field(home, "fileMenuItem");
    for (Object action : (java.util.Vector<?>) EmulatedPhone.field(menu, "children")) {
      if (((MenuCommand) action).getText().equals("Subscribe to PhotoPost Radio")) {
        home.onMenuAction((MenuCommand) action);
      }
    }
    EmulatedPhone.waitFor("the subscription the advert made", 60, () -> serverChannels(3) == before + 1);
    long shown = radio.id;
    // The advert's counter in property 13 grows once the advert has been shown.
    EmulatedPhone.waitFor("the advert's counters on the server", 60, () -> user().objects.get("1792/" + shown).num(13) > 0);
  }

  /** Waits until the action's thread waits for the form's answer. */
  private static void awaitAnswerWanted() throws Exception {
    // While the action waits for the form, frame 3 of its waiting thread is buildForm or askEmail.
    // The keys are pressed only after that.
    EmulatedPhone.waitFor("the form waiting for its answer", 10, () -> Thread.getAllStackTraces().entrySet().stream()
        .anyMatch(e -> e.getKey().getState() == Thread.State.WAITING && e.getValue().length > 3
            && e.getValue()[3].getMethodName().matches("buildForm|askEmail")));
  }

  /** Chooses the call to action with this label in the home screen's menu of the advert that holds it; its advert id. */
  private static long advertAction(String label) throws Exception {
    // Both adverts must be on the phone before their menus are built.
    EmulatedPhone.waitFor("the adverts on the phone", 60, () -> phone.engine.getObjects(1792L).length == 2);
    DestinationScreen home = DestinationScreen.getInstance();
    phone.midlet.showScreen(home);
    for (CogObject o : phone.engine.getObjects(1792L)) {
      ScheduleRecord advert = new ScheduleRecord(o);
      for (Object action : (java.util.Vector<?>) EmulatedPhone.field(LibraryScheduler.getInstance().buildAdvertMenu(home, advert), "children")) {
        if (((MenuCommand) action).getText().equals(label)) {
          home.onMenuAction((MenuCommand) action);
          return advert.getTotalSize();
        }
      }
    }
    throw new AssertionError("no advert action " + label);
  }

  /** The e-mail call to action asks for the address (and the user's own, once), says it is sent and goes back; the friend gets the message. */
  @Test(timeout = 180000)
  public void advert_emailActionAsksSendsAndGoesBack() throws Exception {
    long advert = advertAction("Tell a friend");
    Screen previous = null;
    EmailScreen form;
    do {
      Screen last = previous;
      // A form other than the last one, with its field made, so the loop does not fill the same
      // form twice.
      EmulatedPhone.waitFor("an e-mail form", 10, () -> phone.screen() instanceof EmailScreen && phone.screen() != last
          && EmulatedPhone.field(phone.screen(), "emailField") != null);
      form = (EmailScreen) phone.screen();
      TextInputItem to = (TextInputItem) EmulatedPhone.field(form, "emailField");
      form.setSelectedIndex(((java.util.Vector<?>) EmulatedPhone.field(form, "items")).indexOf(to)); // the field has the focus
      // A form without a message field asks for the user's own address; one with it asks for the
      // friend's.
      to.setText(EmulatedPhone.field(form, "messageField") == null ? "alice@example.com" : "bob@example.com");
      TextInputItem message = (TextInputItem) EmulatedPhone.field(form, "messageField");
      if (message != null) { // a message of more than 160 characters (the field takes 200) opens whole in its editor
        StringBuilder longer = new StringBuilder(message.getText());
        // 180 characters: past 160, and within the field's 200.
        while (longer.length() < 180) {
          longer.append(" More prints.");
        }
        message.setText(longer.toString());
        message.handleCommand((Command) EmulatedPhone.field(message, "acceptCommand"), message);
        EmulatedPhone.waitFor("the message's editor", 10, () -> MainCanvas.getDisplay().getCurrent() instanceof Form);
        Form editor = (Form) MainCanvas.getDisplay().getCurrent();
        // The editor got the whole text, with nothing cut at 160.
        assertEquals(longer.toString(), ((TextField) editor.get(0)).getString());
        message.commandAction((Command) EmulatedPhone.field(message, "okCommand"), editor);
      }
      awaitAnswerWanted();
      phone.press("ok");
      previous = form;
    } while (EmulatedPhone.field(form, "messageField") == null); // the user's own address first, if the account has none
    phone.awaitText("sendemail.done", 10);
    awaitAnswerWanted();
    phone.press("ok");
    phone.awaitScreen(DestinationScreen.class, 10);
    // The server files the friend's mail under the user and the advert.
    String folder = "outbox/" + user().id + "/friends-" + advert;
    File friends = new File(phone.data, folder);
    EmulatedPhone.waitFor("the friend's mail in the outbox", 60, () -> friends.list() != null && friends.list().length == 1);
    String text = phone.log(folder + "/" + friends.list()[0]);
    // The mail's header lines end in CRLF.
    assertTrue(text, text.contains("To: bob@example.com\r\n") && text.contains("Prints of your phone photos from PhotoPost."));
  }

  /** More information asks to confirm and sends the user's own address with the advert to the server. */
  @Test(timeout = 180000)
  public void advert_moreInformationSendsTheUsersAddress() throws Exception {
    phone.awaitIdle(60);
    UserSettings account = new UserSettings(phone.engine.getFirstObject(1400L));
    // The account's token is the address that More information sends.
    account.setToken("me@example.com");
    phone.engine.saveObject(account.toRecord(), true);
    long advert = advertAction("More information");
    awaitAnswerWanted();
    phone.press("yes");
    phone.awaitText("call-to-action.requestmoreinfo.done", 10);
    awaitAnswerWanted();
    phone.press("ok");
    phone.awaitScreen(DestinationScreen.class, 10);
    EmulatedPhone.waitFor("the request on the server", 60,
        () -> phone.log("requests.log").contains("more information on advert " + advert + " at me@example.com"));
  }
}
