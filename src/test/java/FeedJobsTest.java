import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The feed jobs of issue 11 driven through the program's own screens and engine (MicroEmulator, headless)
 * against the stand-in server: the site page, the channel directory, the programme catalogue and its
 * downloads, comments, the viewer and player, and the sponsored items.
 */
public class FeedJobsTest {

  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();
  private static EmulatedPhone phone;
  private static long destination;

  @BeforeClass
  public static void start() throws Exception {
    phone = new EmulatedPhone(tmp.newFolder("data"));
    phone.start();
    phone.signUp();
    // the Photo Album destination, as DestinationEditForm adds it
    CogProviderData d = new CogProviderData(phone.engine.getNextObjectId(), 5025L);
    d.setStatus(1L);
    d.setName("Photo Album");
    d.setId(2L << 16);
    d.setImages(true);
    d.setVideos(true);
    d.setTags(new String[] {"alice", "secret"});
    destination = d.getRecordId();
    phone.engine.enqueue(new DataEvent(3, d.toRecord()));
  }

  @AfterClass
  public static void stop() {
    phone.close();
  }

  private static StubServerStore.User user() throws Exception {
    return phone.store().users.values().iterator().next();
  }

  /** The titles and subtitles of the list screen's rows, one row a line. */
  private static String rows() throws Exception {
    StringBuilder b = new StringBuilder();
    ListScreen list = (ListScreen) phone.screen();
    for (int i = 0; i < list.getItemCount(); i++) {
      UiItem item = list.getItem(i);
      if (item instanceof MediaListItem) {
        b.append(((MediaListItem) item).getTitle()).append(" | ").append(EmulatedPhone.field(item, "subtitle")).append('\n');
      }
    }
    return b.toString();
  }

  private static void awaitRow(String text, int seconds) throws Exception {
    EmulatedPhone.waitFor("a row '" + text + "'", seconds, () -> phone.screen() instanceof ListScreen && rows().contains(text));
  }

  /** Moves the selection to the row with this title. */
  private static ListScreen highlight(String title) throws Exception {
    awaitRow(title, 30);
    ListScreen list = (ListScreen) phone.screen();
    for (int i = 0; i < list.getItemCount(); i++) {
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
    awaitRow(EmulatedPhone.string("provider.addmore"), 20);
    return page;
  }

  /** Subscribes to a feed of the content folder as ChannelDetailScreen2 does, and waits for its articles. */
  private static Channel subscribe(long feed, int articles) throws Exception {
    Channel c = new Channel(phone.engine.getNextObjectId(), 5025L);
    c.setFirstValue(feed);
    c.setTitle("feed " + feed);
    c.setRank(2L << 16);
    c.setVisible(true);
    phone.engine.enqueue(new DataEvent(3, c.toRecord()));
    EmulatedPhone.waitFor("the feed's articles", 60, () -> articles(feed).length == articles);
    return c;
  }

  private static Article[] articles(long feed) {
    CogObject[] all = phone.engine.findObjects(1381L, MatchCriterion.forLong(1, feed));
    Article[] result = new Article[all.length];
    for (int i = 0; i < all.length; i++) {
      result[i] = new Article(all[i]);
    }
    return result;
  }

  private static long serverChannels(long feed) throws Exception {
    return user().objects.values().stream().filter(o -> o.cls == 1380 && o.num(0) == feed).count();
  }

  @Test(timeout = 120000)
  public void sitePageAndDirectory_subscribeToAChannel() throws Exception {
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
    ChannelDetailScreen2 detail = phone.awaitScreen(ChannelDetailScreen2.class, 10);
    phone.awaitText("channeldetail.tariff.info", 10);
    assertTrue(phone.text().contains("Free, street photos every week"));
    detail.handleCommand((Command) EmulatedPhone.field(detail, "actionCommand"), false, detail);
    EmulatedPhone.waitFor("the subscription on the server", 60, () -> serverChannels(2) == 1);
    EmulatedPhone.waitFor("the channel's article", 60, () -> articles(2).length == 1);
    sitePage();
    awaitRow("City Snaps", 20);
  }

  @Test(timeout = 120000)
  public void sitePage_suspendResumeAndUnsubscribe() throws Exception {
    Channel channel = subscribe(3, 2);
    SubscriptionListScreen page = sitePage();
    highlight("PhotoPost Radio");
    menu(page, "zucast.suspendzucast.opt");
    phone.awaitScreen(ShareForm.class, 10);
    phone.press("yes");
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
    EmulatedPhone.waitFor("the channel and its articles gone from the server", 60, () -> serverChannels(3) == 0
        && user().objects.values().stream().noneMatch(o -> o.cls == 1381 && o.num(1) == 3));
    EmulatedPhone.waitFor("the articles gone from the phone", 30, () -> articles(3).length == 0);
  }
}
