/*
 * Channel record of type 1380 built on BaseRecord. A new instance fills fourteen slots with
 * default values, while a wrapping instance reads an existing object's slots through typed getters
 * and setters. Instances order themselves by position and then title through score.
 * refreshLibraries pushes the channel's matching class-1381 objects back to the session as events.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;

public class Channel extends BaseRecord implements Scorer {

    public Channel(long ownerId) {
        // An object id of -1 is passed when no id is known yet.
        this(-1L, ownerId);
    }

    public Channel(long objectId, long ownerId) {
        // Slots get ids 0 to 13, matching getSlotCount; the accessors read slot 0 as the channel
        // id, 1 as the title, 4 as the image file, 9 as enabled, 10 as visible, 12 as the provider
        // id and 13 as the position.
        putElement(new NaturalValue(0L, 0L));
        putElement(new StringProperty(1L, ""));
        putElement(new StringProperty(2L, ""));
        AbstractSizedEntry favorite = new NaturalValue(3L, 1L);
        favorite.setData(4L);
        putElement(favorite);
        putElement(new FilePointer(4L));
        putElement(new NaturalValue(5L, 0L));
        putElement(new NaturalValue(6L, 0L));
        putElement(new StringProperty(7L, ""));
        putElement(new DateValue(8L, 0L));
        putElement(new NaturalValue(9L, 1L));
        AbstractSizedEntry visible = new NaturalValue(10L, 1L);
        visible.setData(5L);
        putElement(visible);
        putElement(new ArrayProperty(11L, 2L, new Vector()));
        putElement(new NaturalValue(12L, 0L));
        putElement(new NaturalValue(13L, 0L));
        initialize(objectId, ownerId);
    }

    public Channel(CogObject recordSet) {
        // Wraps an existing record without adding any slots, so the getters return whatever that
        // object holds.
        this.recordSet = recordSet;
    }

    protected long getRecordType() {
        return 1380L;
    }

    protected long getClassVersion() {
        return 3L;
    }

    protected int getSlotCount() {
        return 14;
    }

    protected long getInitialState() {
        return CogObject.STATE_IDLE;
    }

    public void setChannelId(long channelId) {
        setLong(0, channelId);
    }

    public long getChannelId() {
        return getLong(0);
    }

    public void setTitle(String title) {
        setString(1, title);
    }

    public String getTitle() {
        return getString(1);
    }

    public Image getImage() {
        FilePointer blob = getFileEntry(4);
        if (blob == null) {
            return null;
        }
        else {
            Image image = ImageUtils.loadItemImage(blob);
            if (image == null) {
                return null;
            }
            else {
                return image;
            }
        }
    }

    public void setEnabled(boolean enabled) {
        setBoolean(9, enabled);
    }

    public boolean isEnabled() {
        // Only a stored value of exactly 1 counts as enabled.
        return getLong(9) == 1;
    }

    public void setVisible(boolean visible) {
        setBoolean(10, visible);
    }

    public boolean isVisible() {
        return getLong(10) == 1;
    }

    public void setProviderId(long providerId) {
        setLong(12, providerId);
    }

    public long getProviderId() {
        return getLong(12);
    }

    public void setPosition(long position) {
        setLong(13, position);
    }

    public long getPosition() {
        return getLong(13);
    }

    public int score(Object other) {
        long position = ((Channel) other).getPosition();
        long delta = position - getPosition();
        // The position difference (other minus this) decides first; on equal positions, this title
        // is compared with the other's. Example: positions 2 and 5 give 3, and equal positions
        // with titles "A" and "B" give -1.
        return (int) (delta != 0 ? delta : getTitle().compareTo(((Channel) other).getTitle()));
    }

    public static boolean isAvailable() {
        return SessionManager.getInstance().hasObjects(1380L);
    }

    public void refreshLibraries() {
        SessionManager sessionManager = SessionManager.getInstance();
        deleteFiles();
        // Deletes this channel's files first, then finds the class-1381 objects whose property 1
        // holds this channel id; each one is queued as a type-4 event before its own refresh runs.
        CogObject[] settings = sessionManager.findObjects(1381L,
                                                           MatchCriterion.forLong(1,
                                                                                  getChannelId()));
        for (int i = 0; i < settings.length; i++) {
            Article article = new Article(settings[i]);
            sessionManager.enqueue(new DataEvent(4,
                                                   article.toRecord()));
            article.refresh();
        }
    }
}
