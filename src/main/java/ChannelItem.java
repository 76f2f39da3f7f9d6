import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * A channel group header (record class 1384): the channel a set of catalogue
 * media items (1383) belongs to. Same slot layout as Channel; slot 12 holds
 * the provider (site) id.
 */
public class ChannelItem extends BaseRecord {

    public ChannelItem(long owner) {
        putElement(new BaseRecord2(0L, 0L));
        putElement(new StringProperty(1L, ""));
        putElement(new StringProperty(2L, ""));
        AbstractSizedEntry favorite = new BaseRecord2(3L, 1L);
        favorite.setData(4L);
        putElement(favorite);
        putElement(new FilePointer(4L));
        putElement(new BaseRecord2(5L, 0L));
        putElement(new BaseRecord2(6L, 0L));
        putElement(new StringProperty(7L, ""));
        putElement(new DateValue(8L, 0L));
        putElement(new BaseRecord2(9L, 1L));
        AbstractSizedEntry favorite1 = new BaseRecord2(10L, 1L);
        favorite1.setData(5L);
        putElement(favorite1);
        putElement(new ArrayProperty(11L, 2L, new Vector()));
        putElement(new BaseRecord2(12L, 0L));
        putElement(new BaseRecord2(13L, 0L));
        initialize(-1L, owner);
    }

    public ChannelItem(CogObject recordSet) {
        this.recordSet = recordSet;
    }

    protected long getRecordType() {
        return 1384L;
    }

    protected long getGroupId() {
        return 3L;
    }

    protected int getSlotCount() {
        return 14;
    }

    protected long getOwnerId() {
        return CogObject.STATE_IDLE;
    }

    public long getChannelId() {
        return getLong(0);
    }

    public String getTitle() {
        return getString(1);
    }

    public Image getImage() {
        FilePointer blob = getFileEntry(4);
        if (blob == null) {
            return null;
        }
        return ImageUtils.loadItemImage(blob);
    }
}
