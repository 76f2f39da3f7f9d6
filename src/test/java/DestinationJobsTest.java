import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Command;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The site and e-mail jobs through the program's own screens and engine (MicroEmulator, headless) against the stand-in
 * server: home screen, adding a site, managing destinations, status message, send to e-mail and contacts.
 */
public class DestinationJobsTest {

  /**
   * One emulated phone and data folder serve every test, so state carries over between tests.
   * Tests use ensure, removeAll and local checks so that they run in any order.
   */
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();
  private static EmulatedPhone phone;
  private static File data;

  @BeforeClass
  public static void start() throws Exception {
    data = tmp.newFolder("data");
    phone = EmulatedPhone.signedUp(data);
    File photo = EmulatedPhone.card("c:/photos/beach.jpg");
    // The one photo the file selector lists; the mail test expects its name, beach.jpg.
    ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", photo);
  }

  @AfterClass
  public static void stop() {
    phone.close();
  }

  @Before
  public void home() throws Exception {
    // Runs before every test and again inside tests to come back home. The home list loads
    // asynchronously, so the Add sites row is the sign it is filled.
    phone.engine.resume();
    phone.midlet.openScreen(9, false);
    phone.awaitScreen(DestinationScreen.class, 5);
    EmulatedPhone.waitFor("the home rows", 30, () -> row(s("topview.addsites")) != null);
  }

  private static String s(String key) {
    return EmulatedPhone.string(key);
  }

  private static String f(String key, String... args) {
    // Formats with the program's string table and no numeric arguments.
    return ShoZu.strings.format(key, args, new int[0]);
  }

  /** The titles of the menu's entries, with the menu closed again. */
  private static String menuTexts() throws Exception {
    phone.press("options");
    MenuScreen m = phone.awaitScreen(MenuScreen.class, 5);
    StringBuilder b = new StringBuilder();
    for (Object item : ((Vector<?>) EmulatedPhone.field(m, "items")).toArray()) {
      b.append(((MenuCommand) item).getText()).append('\n');
    }
    // Closes the menu again so that the next key press reaches the screen, not the menu.
    m.handleCommand((Command) EmulatedPhone.field(m, "backCommand"), false, m);
    return b.toString();
  }

  /** The row with this title on the current list screen, or null. */
  private static MediaListItem row(String title) throws Exception {
    for (Object item : ((Vector<?>) EmulatedPhone.field(phone.screen(), "items")).toArray()) { // (a reload may be clearing it)
      if (item instanceof MediaListItem && title.equals(((MediaListItem) item).getTitle())) {
        return (MediaListItem) item;
      }
    }
    return null;
  }

  /** Moves the selection to the row with this title, waiting for the list to show it. */
  private static MediaListItem select(String title) throws Exception {
    EmulatedPhone.waitFor("row " + title, 10, () -> row(title) != null);
    ListScreen screen = (ListScreen) phone.screen();
    screen.setSelectedIndex(((Vector<?>) EmulatedPhone.field(screen, "items")).indexOf(row(title)));
    return row(title);
  }

  /** Selects the row and presses Select, selecting it again first if a list reload moved the selection meanwhile. */
  private static void open(String title) throws Exception {
    EmulatedPhone.waitFor("row " + title + " selected", 10, () -> select(title) == ((ListScreen) phone.screen()).getSelectedItem());
    phone.press("select");
  }

  private static TextInputItem input(String name) throws Exception {
    return (TextInputItem) EmulatedPhone.field(phone.screen(), name);
  }

  /** The alert the screen shows: its text, then Back. */
  private static String alert() throws Exception {
    ImageAlert a = phone.awaitScreen(ImageAlert.class, 5);
    String text = phone.text();
    a.handleCommand((Command) EmulatedPhone.field(a, "backCommand"), false, a);
    return text;
  }

  private static CogProviderData local(String name) {
    // Matches string field 1 against the name; null when the phone holds no such object.
    CogObject o = phone.engine.findObject(1537L, MatchCriterion.forString(1, name));
    return o == null ? null : new CogProviderData(o);
  }

  private static StubServerStore.Obj server(String name) throws Exception {
    // Looks in the first user of the store, using the same class number and field as local.
    for (StubServerStore.Obj o : phone.store().users.values().iterator().next().objects.values()) {
      if (o.cls == 1537 && name.equals(o.str(1))) {
        return o;
      }
    }
    return null;
  }

  /** Polls the server now and waits until the engine is idle again. */
  private static void sync() throws Exception {
    phone.engine.enqueue(new DataEvent(7, null));
    phone.awaitIdle(30);
  }

  /** With this own address stored: Send to e-mail, then Send to any address; its file list. */
  private static FileSelector sendToAny(String token) throws Exception {
    setToken(token);
    open(s("topview.sendtoemail"));
    phone.awaitScreen(SendToEmailScreen.class, 5);
    open(s("sendtoany"));
    return phone.awaitScreen(FileSelector.class, 10);
  }

  private static void setToken(String token) {
    // Rewrites the own address on the first 1400 record. An empty token makes the add and send
    // flows ask for the address.
    UserSettings account = new UserSettings(phone.engine.getFirstObject(1400L));
    account.setToken(token);
    phone.engine.saveObject(account.toRecord(), true);
  }

  /** From home: Add sites, then {@link #addFromCatalogue}, Back home. */
  private static void addSite(String site, String name, String... values) throws Exception {
    open(s("topview.addsites"));
    phone.awaitScreen(DestinationListScreen.class, 10);
    addFromCatalogue(site, name, values);
    phone.press("back");
    phone.awaitScreen(DestinationScreen.class, 5);
    EmulatedPhone.waitFor("the new row", 10, () -> row(name) != null);
  }

  /** On the catalogue: the entry, Add, the e-mail question if asked, the field form, Save, OK, back on the catalogue. */
  private static void addFromCatalogue(String site, String name, String... values) throws Exception {
    select(site);
    phone.press("destination.add.opt", 10);
    phone.awaitScreen(DestinationEditForm.class, 5);
    // The first Add opens the entry's info form; this second Add starts the add itself.
    phone.press("destination.add.opt");
    // The e-mail question appears only when the own address is not yet known; OK, then Yes
    // confirms it.
    if (input("emailItem") != null) {
      input("emailItem").setText("me@example.com");
      phone.press("ok");
      phone.press("yes");
    }
    input("nameItem").setText(name);
    TextInputItem[] fields = (TextInputItem[]) EmulatedPhone.field(phone.screen(), "fieldItems");
    // Values fill the fields in order. More values than fields would throw.
    for (int i = 0; i < values.length; i++) {
      fields[i].setText(values[i]);
    }
    phone.press("zucast.save.opt");
    phone.awaitText("destination.addconfirm.bodytitle", 5);
    phone.press("ok");
    phone.awaitScreen(DestinationListScreen.class, 10);
  }

  private static void ensure(String site, String name) throws Exception {
    // Adds with "user" and "secret" only when the name is absent, so earlier tests' additions are
    // reused.
    if (local(name) == null) {
      addSite(site, name, "user", "secret");
    }
  }

  /** Removes every destination as the engine does for a removal, and waits until the server has none either. */
  private static void removeAll() throws Exception {
    for (CogObject o : phone.engine.getObjects(1537L)) {
      // Publishing each destination removes it the way the engine does. Waiting for idle
      // afterwards lets the server deletions finish before the next step.
      new CogProviderData(o).publish();
    }
    EmulatedPhone.waitFor("no destinations", 30, () -> phone.engine.getObjects(1537L).length == 0);
    phone.awaitIdle(30);
  }

  @Test(timeout = 90000)
  public void homeShowsEachDestinationWithStatusThenEmailAndAddSitesAndOpensTheSitePage() throws Exception {
    ensure("Video Share", "Home videos"); // a site without channels: Ready until its page is seen
    // The server's answers land first, so the row count matches the engine.
    sync();
    home();
    ListScreen screen = (ListScreen) phone.screen();
    int n = screen.getItemCount();
    // The last two rows are always Send to e-mail, then Add sites.
    assertEquals(s("topview.sendtoemail"), ((MediaListItem) screen.getItem(n - 2)).getTitle());
    assertEquals(s("topview.addsites"), ((MediaListItem) screen.getItem(n - 1)).getTitle());
    int rows = 0; // one row per destination (after a sponsored item, if any)
    for (int i = 0; i < n - 2; i++) {
      rows += screen.getItem(i) instanceof DestinationEntry ? 1 : 0;
    }
    assertEquals(phone.engine.getObjects(1537L).length, rows);
    MediaListItem videos = row("Home videos");
    assertTrue(videos instanceof DestinationEntry);
    EmulatedPhone.waitFor("Ready on the row", 10, () -> s("topview.ready.sublabel").equals(videos.getSubtitle()));
    CogProviderData p = local("Home videos");
    // The one-click icon is shown exactly when the destination has media flags.
    assertEquals(p.hasMedia(), videos.overlays.contains(OneClickLoader.oneClickIcon));
    open("Home videos");
    phone.awaitScreen(SubscriptionListScreen.class, 5);
  }

  /** Video Share: its info text, the e-mail question, the fields, Save; the server checks it and marks it ready. */
  @Test(timeout = 90000)
  public void addSiteAsksTheEntrysQuestionsSavesAndTheServerMarksItReady() throws Exception {
    if (local("Video Share") != null) {
      // Removed first so that the full add flow runs, not the form for a second copy.
      local("Video Share").publish();
      EmulatedPhone.waitFor("Video Share removed", 30, () -> local("Video Share") == null && row("Video Share") == null);
    }
    // 2 only when no destination holds the one-click flag for videos before this add.
    long videoFlag = CogProviderData.loadSecondary(phone.engine, false) == null ? 2 : 0;
    // An empty own address makes the add ask the e-mail question below.
    setToken("");
    open(s("topview.addsites"));
    phone.awaitScreen(DestinationListScreen.class, 10);
    assertNull("e-mail is not a site of the catalogue", row("Email Address"));
    select("Video Share");
    phone.press("destination.add.opt");
    phone.awaitScreen(DestinationEditForm.class, 5);
    assertTrue(phone.text().contains("Share your videos on Video Share."));
    phone.press("destination.add.opt");
    phone.awaitText("destination.emailrequest.displaytext", 5);
    // No dot in the domain, so the address is rejected.
    input("emailItem").setText("me@example");
    phone.press("ok");
    assertTrue(alert().contains(s("emptyaddresse")));
    input("emailItem").setText("me@example.com");
    phone.press("ok");
    assertTrue(phone.text().contains(f("destination.emailconfirm.displaytext", "me@example.com")));
    phone.press("yes");
    assertTrue(phone.text().contains("Username: \n") && phone.text().contains("Password: \n"));
    ((TextInputItem[]) EmulatedPhone.field(phone.screen(), "fieldItems"))[0].setText("vid");
    ((TextInputItem[]) EmulatedPhone.field(phone.screen(), "fieldItems"))[1].setText("pw");
    phone.press("zucast.save.opt");
    assertTrue(phone.text().contains(f("destination.addconfirm.normal", "Video Share", "videos")));
    // Field 11 is 0 for a site that is ready and 1 for one waiting for web sign-in, as the Web
    // Gallery check below shows.
    EmulatedPhone.waitFor("the destination on the server", 30, () -> server("Video Share") != null && server("Video Share").num(11) == 0);
    assertTrue(phone.log("destinations.log").contains("destination Video Share (Video Share): ready"));
    EmulatedPhone.waitFor("the e-mail token on the server", 30,
        () -> "me@example.com".equals(phone.store().users.values().iterator().next().first(1400).str(2)));
    CogProviderData p = local("Video Share");
    // 3L << 16 is 196608.
    assertEquals(3L << 16, p.getId());
    assertEquals(videoFlag, p.getMediaFlags()); // the first video destination is one-click for videos
    phone.press("ok");
    phone.awaitScreen(DestinationListScreen.class, 10);
    assertEquals(s("destination.sublabel.added"), select("Video Share").getSubtitle());
  }

  /** The entries that ask otherwise: an account question with terms (sign-up), the web sign-in prompt of a site with no fields, and a rank-1 site signed in to on the web. */
  @Test(timeout = 90000)
  public void addFlowFollowsTheEntryAccountQuestionTermsAndWebSignIn() throws Exception {
    setToken("me@example.com");
    open(s("topview.addsites"));
    DestinationListScreen catalogue = phone.awaitScreen(DestinationListScreen.class, 10);
    select("Photo Club");
    DestinationListScreen second = new DestinationListScreen("", null); // its load reaches this open catalogue too
    EmulatedPhone.waitFor("the second catalogue's rows", 10, () -> second.getItemCount() > 0);
    // Detached from the engine so that it gets no further updates once its rows are counted.
    phone.engine.removeListener(second);
    assertEquals(second.getItemCount(), catalogue.getItemCount()); // reloaded with its rows, not left empty
    if (local("Photo Club") == null) {
      select("Photo Club");
      phone.press("destination.add.opt");
      phone.awaitScreen(DestinationEditForm.class, 5);
      phone.press("destination.add.opt");
      assertTrue(phone.text().contains(f("destination.acntrequest.displaytext", "Photo Club")));
      // No to the account question leads to the terms and a sign-up from the phone.
      phone.press("no");
      assertTrue(phone.text().contains("Photo Club terms:"));
      phone.press("accept");
      ((TextInputItem[]) EmulatedPhone.field(phone.screen(), "fieldItems"))[0].setText("member");
      ((TextInputItem[]) EmulatedPhone.field(phone.screen(), "fieldItems"))[1].setText("pw");
      phone.press("zucast.save.opt");
      assertTrue(phone.text().contains(f("destination.addconfirm.signup", "Photo Club")));
      assertTrue(local("Photo Club").isAccountFromPhone());
      phone.press("ok");
      phone.awaitScreen(DestinationListScreen.class, 10);
    }
    select("Photo Wall");
    phone.press("destination.add.opt", 10);
    phone.awaitScreen(DestinationEditForm.class, 5);
    phone.press("destination.add.opt"); // no fields, rank 0, not special: signed in to and added on the web
    assertTrue(phone.text().contains(f("destination.webauth.bodytext", "Photo Wall", "Photo Wall")));
    phone.press("ok");
    phone.awaitScreen(DestinationListScreen.class, 10);
    assertNull("nothing added on the phone", local("Photo Wall"));
    if (local("Web Gallery") == null) {
      select("Web Gallery");
      phone.press("destination.add.opt");
      phone.awaitScreen(DestinationEditForm.class, 5);
      phone.press("destination.add.opt"); // the e-mail address is known: added at once, finished on the web
      assertTrue(phone.text().contains(f("destination.addconfirm.webauthentication", "Web Gallery", "Web Gallery")));
      // The e-mail address is known, so the add carries no tags yet.
      assertEquals(0, local("Web Gallery").getTags().length);
    }
    EmulatedPhone.waitFor("Photo Club ready, Web Gallery waiting for its web sign-in", 30, () -> server("Photo Club") != null
        && server("Web Gallery") != null && phone.log("destinations.log").contains("Photo Club (Photo Club): ready")
        && phone.log("destinations.log").contains("Web Gallery (Web Gallery): waiting for web sign-in"));
    assertEquals(1, server("Web Gallery").num(11));
    assertNull("the web sign-in site is not sent", server("Photo Wall"));
    EmulatedPhone.waitFor("Web Gallery waiting on the phone", 30, () -> local("Web Gallery").getStatus() == 1);
  }

  /** A sponsored item's Subscribe before its site is added opens the site's add page: its Back, and its OK once added, bring home back. */
  @Test(timeout = 120000)
  public void advertSubscribeBeforeItsSiteIsAddedReturnsHome() throws Exception {
    setToken("me@example.com");
    if (local("Photo Album") != null) { // removed with its site's channels: the subscription finds none to mark
      local("Photo Album").publish();
      EmulatedPhone.waitFor("Photo Album removed", 30, () -> local("Photo Album") == null);
    }
    DestinationScreen home = DestinationScreen.getInstance();
    // First pass: Back from the add page. Second pass: a completed add. Both must land on home.
    for (boolean add : new boolean[] {false, true}) {
      EmulatedPhone.waitFor("the PhotoPost Radio item heading home", 30, () -> {
        home.reload(false); // each showing of home takes the next sponsored item
        MenuCommand menu = (MenuCommand) EmulatedPhone.field(home, "fileMenuItem");
        return menu != null && ((MenuCommand) ((Vector<?>) EmulatedPhone.field(menu, "children")).get(1)).getText().equals("Subscribe to PhotoPost Radio");
      });
      // The sponsored item heads the list.
      home.setSelectedIndex(0);
      phone.menu("Subscribe to PhotoPost Radio");
      phone.awaitScreen(DestinationEditForm.class, 10);
      if (add) {
        phone.press("destination.add.opt");
        TextInputItem[] fields = (TextInputItem[]) EmulatedPhone.field(phone.screen(), "fieldItems");
        fields[0].setText("user");
        fields[1].setText("secret");
        phone.press("zucast.save.opt");
        phone.awaitText("destination.addconfirm.bodytitle", 5);
        phone.press("ok");
      } else {
        phone.press("back");
      }
      phone.awaitScreen(DestinationScreen.class, 10);
    }
    EmulatedPhone.waitFor("Photo Album on home", 10, () -> row("Photo Album") != null);
    // The record id tells the new Photo Album on the server apart from one removed before.
    long added = local("Photo Album").getRecordId();
    EmulatedPhone.waitFor("the new Photo Album on the server, after the subscriptions", 90,
        () -> server("Photo Album") != null && server("Photo Album").id == added);
    phone.awaitIdle(60); // nothing left for the next test's sends to wait behind
  }

  /** Empty name or required field, a name in use, bad addresses in an address field. */
  @Test(timeout = 90000)
  public void destinationFieldChecks() throws Exception {
    ensure("Photo Album", "Photo Album");
    open(s("topview.addsites"));
    phone.awaitScreen(DestinationListScreen.class, 10);
    select("Photo Album");
    phone.press("destination.add.opt", 10);
    phone.awaitScreen(DestinationEditForm.class, 5);
    phone.press("destination.add.opt");
    assertEquals("Photo Album 2", input("nameItem").getText()); // a new name beside the one added
    input("nameItem").setText("");
    phone.press("zucast.save.opt");
    assertTrue(alert().contains(s("emptyfield")));
    input("nameItem").setText("Photo Album");
    phone.press("zucast.save.opt");
    assertTrue(alert().contains(s("samefield")));
    input("nameItem").setText("Second album");
    ((TextInputItem[]) EmulatedPhone.field(phone.screen(), "fieldItems"))[0].setText("user");
    phone.press("zucast.save.opt");
    assertTrue(alert().contains(s("emptyfield"))); // the password is required
    assertNull(local("Second album"));
    phone.press("back");
    phone.awaitScreen(DestinationListScreen.class, 10);
    phone.press("back");
    phone.awaitScreen(DestinationScreen.class, 5);
    // an e-mail destination: its address field takes a list separated by ',' or ';' of valid addresses
    open(s("topview.sendtoemail"));
    phone.awaitScreen(SendToEmailScreen.class, 5);
    open(s("shareittopview.addmore.label"));
    phone.awaitScreen(DestinationEditForm.class, 5);
    TextInputItem address = ((TextInputItem[]) EmulatedPhone.field(phone.screen(), "fieldItems"))[0];
    // In order: no dot in the domain, no @, a '#' in the second address, and empty entries after
    // ';'.
    for (String bad : new String[] {"ann@example", "ann.example.com", "ann@example.com;bob#1@example.com", "ann@example.com;;"}) {
      address.setText(bad);
      phone.menu(s("zucast.save.opt"));
      assertTrue(bad, alert().contains(s("emptyaddresse")));
    }
    address.setText("ann@example.com;bob@example.org");
    phone.screen().hide(); // shown again: a new address names the destination
    assertEquals("Ann", input("nameItem").getText());
    phone.menu(s("zucast.save.opt"));
    phone.awaitText("destination.addconfirm.bodytitle", 5);
    // Stored joined by ',' even when typed with ';'.
    assertArrayEquals(new String[] {"ann@example.com,bob@example.org"}, local("Ann").getTags());
  }

  /** Edit details (the status waits for the server's check again), remove with its channels, one-click per media type. */
  @Test(timeout = 90000)
  public void manageEditRemoveAndOneClick() throws Exception {
    ensure("Photo Album", "Photo Album");
    ensure("Video Share", "Video Share");
    sync(); // the server's answers to earlier changes first: they would overwrite the edit's status
    home();
    select("Photo Album");
    phone.menu(s("menu.actions"), s("editdetail"));
    phone.awaitScreen(DestinationEditForm.class, 5);
    TextInputItem user = ((TextInputItem[]) EmulatedPhone.field(phone.screen(), "fieldItems"))[0];
    user.setText(user.getText() + "x");
    phone.press("zucast.save.opt");
    phone.awaitScreen(DestinationScreen.class, 5);
    // An edit puts the status back to waiting (1) until the next poll returns 0.
    assertEquals(1, local("Photo Album").getStatus());
    EmulatedPhone.waitFor("Waiting on the row", 10, () -> row("Photo Album") != null && s("destinationauth.waiting").equals(row("Photo Album").getSubtitle()));
    sync();
    assertEquals(0, local("Photo Album").getStatus());
    // The edited user name reached the server.
    assertTrue(server("Photo Album").arr(10)[0].endsWith("x"));

    // one-click: one destination per media type
    CogProviderData video = local("Video Share");
    if (!video.isPrimaryImage()) { // (bit 2: the one-click destination for videos)
      select("Video Share");
      phone.menu(s("oneclickv"));
      EmulatedPhone.waitFor("one-click videos on Video Share", 10, () -> local("Video Share").isPrimaryImage());
    }
    assertFalse(local("Photo Album").isPrimaryImage());
    select("Photo Album");
    assertTrue(menuTexts().contains(s("oneclickv")));
    phone.menu(s("oneclickv"));
    EmulatedPhone.waitFor("one-click videos moved to Photo Album", 10,
        () -> local("Photo Album").isPrimaryImage() && !local("Video Share").isPrimaryImage());
    // The move leaves exactly one destination with that value.
    assertEquals(1, phone.engine.findObjects(1537L, MatchCriterion.forInt(8, 2)).length);

    // remove: confirm, wait, the destination and its channels go
    Channel channel = new Channel(phone.engine.getNextObjectId(), 5025L);
    channel.setChannelId(99); // no such feed: no articles to fetch
    channel.setProviderId(local("Video Share").getId());
    phone.engine.enqueue(new DataEvent(3, channel.toRecord()));
    phone.awaitIdle(30);
    StubServerStore.User u = phone.store().users.values().iterator().next();
    // Present on the server before removal, so its absence later shows that the removal reached
    // the server.
    assertNotNull(u.objects.get("1380/" + channel.getRecordId()));
    home();
    select("Video Share");
    phone.menu(s("menu.actions"), s("remove"));
    phone.awaitScreen(WarningScreen.class, 5);
    assertTrue(phone.text().contains(f("destination.delete.confirm", "Video Share")));
    phone.press("yes");
    EmulatedPhone.waitFor("Video Share gone", 20, () -> local("Video Share") == null && phone.screen() instanceof DestinationScreen
        && row("Video Share") == null);
    EmulatedPhone.waitFor("the other rows' sublabels", 10, () -> row("Photo Album") != null && row("Photo Album").getSubtitle() != null
        && row("Photo Album").getSubtitle().length() > 0);
    assertNull(phone.engine.getObject(1380L, channel.getRecordId()));
    phone.awaitIdle(30);
    assertNull(server("Video Share"));
    assertNull(u.objects.get("1380/" + channel.getRecordId()));
    assertEquals(2, server("Photo Album").num(8) & 2); // one-click videos reached the server
  }

  /** The chooser the file selector opens: active destinations that take the marked media; none at all offers to add one. */
  @Test(timeout = 90000)
  public void chooserListsActiveDestinationsForTheMediaOrOffersToAddOne() throws Exception {
    // With no destinations at all, the chooser offers to add one instead of listing.
    removeAll();
    FileSelector selector = new FileSelector(-2L, false, false);
    try {
      phone.midlet.showSiteSelect(713, filter(1), selector);
      phone.awaitScreen(WarningScreen.class, 10);
      assertTrue(phone.text().contains(s("dstwarn")));
      phone.press("yes");
      phone.awaitScreen(DestinationListScreen.class, 10);
      addFromCatalogue("Photo Album", "Photo Album", "user", "secret");
      phone.press("back"); // the chooser is done: back where it was opened (home here), not shown again
      assertTrue(phone.screen().toString(), phone.screen() instanceof DestinationScreen);
      home();
      ensure("Video Share", "Video Share");
      ensure("My Blog", "My Blog");
      CogProviderData blog = local("My Blog");
      blog.setStatus(1); // waiting for its check
      phone.engine.saveObject(blog.toRecord(), true);
      phone.midlet.showSiteSelect(713, filter(1), selector);
      phone.awaitScreen(SiteSelectScreen.class, 5);
      EmulatedPhone.waitFor("the photo destinations", 10, () -> row("Photo Album") != null);
      assertNull(row("Video Share")); // videos only
      assertNull(row("My Blog")); // not active
      phone.press("back");
      phone.midlet.showSiteSelect(713, filter(2), selector);
      phone.awaitScreen(SiteSelectScreen.class, 5);
      EmulatedPhone.waitFor("the video destinations", 10, () -> row("Video Share") != null && row("Photo Album") != null);
      phone.press("back");
    } finally {
      // The selector is released even when an assertion fails.
      selector.releaseList();
      selector.releaseResources();
    }
  }

  private static ListEntry filter(long media) {
    // Only the media flags matter. The tests pass 1 and 2 and expect Video Share only under 2.
    ListEntry filter = new ListEntry(0, 0);
    filter.setMediaFlags(media);
    return filter;
  }

  @Test(timeout = 90000)
  public void statusMessageOfASiteThatTakesOne() throws Exception {
    ensure("My Blog", "My Blog");
    ensure("Photo Album", "Photo Album");
    home();
    select("Photo Album");
    // The menu offers a status change only for sites that take one.
    assertFalse(menuTexts().contains(s("changestatus")));
    select("My Blog");
    phone.menu(s("changestatus"));
    phone.awaitScreen(ChangeStatusScreen.class, 5);
    phone.awaitText("currentstatus", 5);
    String current = local("My Blog").getDescriptionText();
    // An empty current status shows the "none" text.
    assertTrue(phone.text().contains(current.length() > 0 ? current : s("markuptagsnone")));
    input("statusField").setText("At the beach");
    phone.press("send");
    assertTrue(phone.text().contains(s("infostatus")));
    EmulatedPhone.waitFor("the status on the server", 30, () -> phone.log("status.log").contains("destination My Blog (My Blog): At the beach"));
    assertEquals("At the beach", server("My Blog").str(16));
    phone.press("ok");
    phone.awaitScreen(DestinationScreen.class, 5);
    open("My Blog"); // once its page was seen, the row shows the status instead of Ready
    phone.awaitScreen(SubscriptionListScreen.class, 5);
    home();
    EmulatedPhone.waitFor("the status on the row", 10, () -> "At the beach".equals(row("My Blog").getSubtitle()));
  }

  /** Send to any address: own address asked once, checks, the mail in the outbox, the address kept for later. */
  @Test(timeout = 90000)
  public void sendToEmailAsksOwnAddressOnceSendsAndKeepsTheRecipient() throws Exception {
    sendToAny("");
    phone.press("send", 10);
    // The own address is asked at send time, not before.
    phone.awaitText("destination.emailrequest.displaytext", 5);
    input("emailItem").setText("me@example.com");
    phone.press("ok");
    phone.press("yes");
    MarkupScreen markup = phone.awaitScreen(MarkupScreen.class, 10);
    TextInputItem[] fields = (TextInputItem[]) EmulatedPhone.field(markup, "fields");
    phone.menu(s("sende"));
    // An empty To field is rejected.
    assertTrue(alert().contains(s("emptyaddresse")));
    // One bad address rejects the whole list.
    fields[0].setText("ann@example.com,bob@example");
    phone.menu(s("sende"));
    assertTrue(alert().contains(s("emptyaddresse")));
    fields[0].setText("carl@example.com");
    fields[1].setText("Hello Carl");
    phone.menu(s("sende"));
    phone.awaitText("sendtoemail.uselater.bodytext", 5);
    phone.press("yes");
    DestinationEditForm keep = phone.awaitScreen(DestinationEditForm.class, 5);
    assertEquals("carl@example.com", ((TextInputItem[]) EmulatedPhone.field(keep, "fieldItems"))[0].getText());
    assertEquals("Carl", input("nameItem").getText());
    phone.press("zucast.save.opt");
    phone.awaitText("destination.addconfirm.bodytitle", 5);
    phone.press("ok");
    phone.awaitScreen(FileSelector.class, 10);
    EmulatedPhone.waitFor("the mail in the outbox", 30, () -> phone.log("publish.log").contains("beach.jpg to carl@example.com"));
    String mail = phone.log("outbox/1/email-0/beach.eml");
    assertTrue(mail, mail.contains("To: carl@example.com") && mail.contains("Hello Carl") && mail.contains("filename=\"beach.jpg\""));
    assertEquals("me@example.com", phone.store().users.values().iterator().next().first(1400).str(2));
    phone.engine.setScratchString(25, "1" + local("Carl").getRecordId()); // sent to another one, whose id holds Carl's
    phone.press("back");
    phone.awaitScreen(SendToEmailScreen.class, 5);
    EmulatedPhone.waitFor("the kept address", 10, () -> row("Carl") != null);
    assertEquals(s("topview.ready.sublabel"), row("Carl").getSubtitle());
  }

  /** Send by e-mail from an item's details before the own address is known: the form asks for it. */
  @Test(timeout = 90000)
  public void sendToEmailFromTheDetailsAsksTheOwnAddressOnTheForm() throws Exception {
    FileSelector fs = sendToAny("");
    EmulatedPhone.waitFor("the photo", 10, () -> fs.getItemCount() > 0);
    // The menu offers Add details only while the item has none; otherwise it offers Edit details.
    boolean described = !menuTexts().contains(s("adddetail"));
    phone.menu(s(described ? "editdetail" : "adddetail"));
    MarkupScreen details = phone.awaitScreen(MarkupScreen.class, 5);
    if (!described) {
      phone.press("ok"); // past the details warning
    }
    phone.menu(s("send"));
    EmulatedPhone.waitFor("the e-mail form", 5, () -> phone.screen() instanceof MarkupScreen && phone.screen() != details);
    assertTrue(phone.text(), phone.text().contains(s("shozusettings.youremail.label")));
    phone.press("back");
    phone.awaitScreen(FileSelector.class, 5);
    phone.press("back");
    phone.awaitScreen(SendToEmailScreen.class, 5);
  }

  /** The picker's other readings of the phone book: a contact's preferred number, its address, a phone that reads the preferred index. */
  @Test(timeout = 90000)
  public void contactPickerTakesThePreferredNumberTheAddressAndAnUnmarkedValue() throws Exception {
    File book = tmp.newFile("book.txt");
    Files.write(book.toPath(), ("Anna Smith; tel*=+441111; tel/home=+442222\nCarol White; addr=1 High St, London\n"
        + "Dan Brown; email=dan@example.com\n").getBytes("UTF-8"));
    // Points the emulated phone book at this file; the next test sets it again.
    System.setProperty("shozu.contacts", book.getPath());
    // The device type is a static field; it is set by reflection and restored in finally so that
    // later tests see the real type.
    java.lang.reflect.Field type = SessionManager.class.getDeclaredField("deviceType");
    type.setAccessible(true);
    int device = SessionManager.getDeviceType();
    try {
      assertEquals("[+441111]", picked(1)); // the number marked preferred, not the last one with an attribute
      assertEquals("[1 High St, London]", picked(2));
      type.set(null, 5); // a Motorola phone, which asks for the preferred index: none is marked
      assertEquals("[dan@example.com]", picked(0));
    } finally {
      type.set(null, device);
    }
  }

  /** The values a contact picker of this mode offers, once it has loaded the phone book. */
  private static String picked(int mode) throws Exception {
    ContactPicker picker = new ContactPicker(phone.midlet, "", mode, null, phone.screen(), "");
    phone.midlet.showScreen(picker);
    // The list field is set once the phone book has loaded.
    EmulatedPhone.waitFor("the contacts", 5, () -> EmulatedPhone.field(picker, "list") != null);
    return EmulatedPhone.field(picker, "entries").toString();
  }

  /** Add recipient: names of the contacts with an e-mail, the marked addresses added to the field; no phone book: none. */
  @Test(timeout = 90000)
  public void contactPickerAddsTheMarkedAddresses() throws Exception {
    File book = tmp.newFile("contacts.txt");
    Files.write(book.toPath(), ("Anna Smith; email=anna@example.com\nBob Jones; tel=+441234\nDan Brown; email=dan@example.com;"
        + " email=dan@work.example.com\n").getBytes("UTF-8"));
    System.setProperty("shozu.contacts", book.getPath());
    sendToAny("me@example.com");
    phone.press("send", 10);
    MarkupScreen markup = phone.awaitScreen(MarkupScreen.class, 10);
    TextInputItem to = ((TextInputItem[]) EmulatedPhone.field(markup, "fields"))[0];
    to.setText("ann@example.com");
    phone.menu(s("sendemail.addrecipient"));
    phone.awaitScreen(ContactPicker.class, 5);
    EmulatedPhone.waitFor("the contacts", 5, () -> phone.text().contains("Dan Brown"));
    // A contact without an e-mail address is not offered.
    assertFalse(phone.text().contains("Bob Jones"));
    // Marks every offered contact.
    for (Object item : ((Vector<?>) EmulatedPhone.field(phone.screen(), "items")).toArray()) {
      if (item instanceof ToggleItem) {
        ((CommandHandler) EmulatedPhone.field(item, "container")).handleCommand(ToggleItem.getChangeCommand(), (UiItem) item);
      }
    }
    phone.press("ok");
    phone.awaitScreen(MarkupScreen.class, 5);
    // The typed address stays first, and each marked contact adds its first address only: Dan's
    // second address is not added.
    assertEquals("ann@example.com,anna@example.com,dan@example.com", to.getText());
    // A phone book file that does not exist gives the "no contacts" alert.
    System.setProperty("shozu.contacts", new File(book.getParentFile(), "none.txt").getPath());
    phone.menu(s("sendemail.addrecipient"));
    assertTrue(alert().contains(s("nocontacts")));
    phone.awaitScreen(MarkupScreen.class, 5);
    phone.press("back");
    phone.awaitScreen(FileSelector.class, 10);
    phone.press("back");
    phone.awaitScreen(SendToEmailScreen.class, 5);
  }
}

