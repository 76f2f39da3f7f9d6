/*
 * Models one list record of type 1538, stored as 22 numbered slots in a backing record set, with
 * typed getters that read slot values plus a few lookups and helpers. The slots hold the id, name,
 * media flags, several 0/1 state flags, title, subtitle, description, order, rank, a file pointer
 * for the icon, a label and URL text. Equality and hashing go by the id in slot 0. score orders
 * entries by order and then by name, and findById fetches a record set and wraps it through the
 * record-set constructor.
 */
import javax.microedition.lcdui.Image;

public class ListEntry extends BaseRecord implements Scorer {
    public ListEntry(long objectId, long ownerId) {
        // Elements are put in slot order from 0 to 21, matching getSlotCount, before initialize
        // binds the object and owner ids.
        putElement(new NaturalValue(0L, 0));
        putElement(new StringProperty(1L, ""));
        putElement(new NaturalValue(2L, 0));
        putElement(new NaturalValue(3L, 0));
        putElement(new NaturalValue(4L, 0));
        putElement(new NaturalValue(5L, 0));
        putElement(new NaturalValue(6L, 0));
        putElement(new NaturalValue(7L, 0));
        putElement(new StringProperty(8L, ""));
        putElement(new StringProperty(9L, ""));
        putElement(new NaturalValue(10L, 0));
        putElement(new StringProperty(11L, ""));
        putElement(new NaturalValue(12L, 0));
        putElement(new NaturalValue(13L, 0));
        putElement(new NaturalValue(14L, 0));
        putElement(new StringProperty(15L, ""));
        // Rank defaults to -1 rather than 0, unlike the other numeric slots.
        putElement(new NaturalValue(16L, -1));
        putElement(new FilePointer(17L));
        putElement(new NaturalValue(18L, 0));
        putElement(new StringProperty(19L, ""));
        putElement(new StringProperty(20L, ""));
        putElement(new NaturalValue(21L, 0));
        initialize(objectId, ownerId);
    }

    public ListEntry(long ownerId) {
        this(-1L, ownerId);
    }

    /**
     * Wraps an existing record set without putting default elements or calling initialize.
     */
    public ListEntry(CogObject recordSet) {
        this.recordSet = recordSet;
    }

    public long getRecordType() {
        return 1538L;
    }

    protected long getClassVersion() {
        return 4L;
    }

    protected int getSlotCount() {
        return 22;
    }

    protected long getInitialState() {
        return CogObject.LIST_ENTRY_STATE;
    }

    public int hashCode() {
        // Ids beyond the int range are truncated, so distinct ids can share a hash; equals still
        // tells them apart by the full long id.
        return (int) getId();
    }

    public boolean equals(Object other) {
        return other instanceof ListEntry && getId() == ((ListEntry) other).getId();
    }

    public long getId() {
        return getLong(0);
    }

    public String getName() {
        return getString(1);
    }

    public void setMediaFlags(long flags) {
        setLong (2, flags);
    }

    public long getMediaFlags() {
        return getLong(2);
    }

    public boolean isImages() {
        // Media flags form a bit mask, with bit 0 for images and bit 1 for videos; flags 3 report
        // both, flags 2 only videos.
        return(getLong(2) & 1) == 1;
    }

    public boolean isVideos() {
        return(getLong(2) & 2) == 2;
    }

    public boolean isEnabled() {
        // Slots 3 to 7 count any non-zero value as true, whereas checked, visible, selectable and
        // active require exactly 1, so a stored 2 is enabled but not checked.
        return getLong(3) != 0;
    }

    public boolean isHidden() {
        return getLong(4) != 0;
    }

    public boolean isLocked() {
        return getLong(5) != 0;
    }

    public boolean isPinned() {
        return getLong(6) != 0;
    }

    public boolean isSynced() {
        return getLong(7) != 0;
    }

    public String getTitle() {
        return getString(9);
    }

    public String getSubtitle() {
        return getString(11);
    }

    public String getUrlText() {
        return getString(20);
    }

    public boolean isChecked() {
        return getLong(12) == 1;
    }

    public long getOrder() {
        return getLong(13);
    }

    public boolean isVisible() {
        return getLong(14) == 1;
    }

    public String getDescription() {
        return getString(15);
    }

    public long getRank() {
        return getLong(16);
    }

    public Image getImage() {
        FilePointer fp;

        // Returns null when slot 17 has no file pointer or the image cannot be loaded;
        // imageOrDefault then substitutes the placeholder.
        if ((fp = getFileEntry(17)) == null) {
            return null;
        }

        Image image = ImageUtils.loadItemImage(fp);
        if (null == image) {
            return null;
        }

        return image;
    }

    public static String fileNameOf(ListEntry entry) {
        FilePointer fp = entry.getFileEntry(17);
        if (fp == null) {
            return null;
        }
        return fp.getPath() + fp.getName();
    }

    public String getAvailabilityTemplate() {
        return getString(8);
    }

    public boolean isSelectable() {
        return getLong(18) == 1;
    }

    public boolean isSpecial() {
        // Id 100 is special whatever slot 10 holds, and the same id is the premium one.
        return getId() == 100 || getLong(10) == 1;
    }

    public String getLabel() {
        return getString(19);
    }

    public SettingsRecord[] getActions() {
        // Actions are parsed from the title slot as a semicolon list, one SettingsRecord per part,
        // and an empty title gives an empty array.
        String[] arr = null;
        String actTitle = getString(9);

        if (actTitle.length() == 0) {
            arr = new String[0];
        } else {
            int index = actTitle.lastIndexOf(';');
            // A trailing semicolon is dropped only when it is not the first character, so "a;b;"
            // becomes "a;b" and yields two records, while a lone ";" is split as it stands.
            if (index > 0 && index == actTitle.length() - 1) {
                actTitle = actTitle.substring(0, index);
            }
            arr = TextUtils.split(actTitle, ';');
        }

        SettingsRecord[] actList = new SettingsRecord[arr.length];
        for (int idx = 0; idx < arr.length; idx++) {
            actList[idx] = new SettingsRecord(arr[idx]);
        }

        return actList;
    }

    public static ListEntry findById(long id, SessionManager session) {
        // The lookup matches slot 0 against bits 16 to 31 of the id, so id 0x00050003 searches for
        // 5; 0x602 is the same record type that getRecordType reports.
        CogObject recordSet = session.findObject(0x602L, MatchCriterion.forLong(0, (id >> 16) & 0xFFFF));
        if (null == recordSet) {
            return null;
        }

        return new ListEntry(recordSet);
    }

    public static ListEntry findById(CogProviderData provider, SessionManager session) {
        return null == provider ? null :findById(provider.getId(), session);
    }

    public boolean isActive() {
        return getLong(21) == 1;
    }

    public boolean isPremium() {
        return this.getId() == 100;
    }

    /**
     * <p>Return passed ListEntry image or appropriate placeholder image.</p>
     *
     * @param entry Record to take image from.
     * @return Image that ListEntry contains or appropriate placeholder.
     */
    public static Image imageOrDefault(ListEntry entry) {
        if (null == entry){
            return ShoZu.phSiteIcon;
        }

        Image image = entry.getImage();
        return null == image ? ShoZu.phSiteIcon : image;
    }

    public int score(Object other) {
        ListEntry listOther = (ListEntry) other;
        // Order is compared first and the difference is negated, so orders 5 and 2 give -3; equal
        // orders fall back to a case-insensitive name comparison.
        long diff = this.getOrder() - listOther.getOrder();
        if (diff != 0L) {
            return (int)(0 - diff);
        } else {
            String thisName = this.getName();
            String otherName = listOther.getName();
            thisName = thisName.toLowerCase();
            otherName = otherName.toLowerCase();
            return thisName.compareTo(otherName);
        }
    }

    /**
     * <p>Check whether this <code>ListEntry</code> has low range ID. Low range ID means
     * that all bits above the 3 lowest bytes are zeros. In other words
     * record ID is less than 16777216.</p>
     *
     * @return <code>true</code> if the record ID is in the low range and <code>false</code>
     * otherwise.
     */
    public boolean isLowRange() {
        // The range test uses getRecordId rather than the slot-0 id returned by getId.
        return (~0xFFFFFFL & getRecordId()) == 0;
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append(this.getId());
        buf.append(",").append(this.getName());
        buf.append(",").append(this.getMediaFlags());
        buf.append(",").append(this.isEnabled());
        buf.append(",").append(this.isHidden());
        buf.append(",").append(this.isLocked());
        buf.append(",").append(this.isPinned());
        buf.append(",").append(this.isSynced());
        buf.append(",").append(this.getTitle());
        buf.append(",").append(this.isSpecial());
        buf.append(",").append(this.isChecked());
        buf.append(",").append(this.getOrder());
        buf.append(",").append(this.isVisible());
        buf.append(",").append(this.getRank());
        buf.append(",").append(this.isSelectable());
        buf.append(",").append(isActive());

        return buf.toString();
    }
}
