import java.util.Vector;

/**
 * Slots 0 to 14 are added in id order, and their number must match getSlotCount (15). Slot 1 is
 * the channel id that Channel.refreshLibraries matches on.
 */
public class Article extends BaseRecord implements ItemSource {

    private ListItem[] actions;

    private SettingsList[] libraries;

    public Article(long ownerId) {
        putElement(new NaturalValue(0L, 0L));
        putElement(new NaturalValue(1L, 0L));
        putElement(new StringProperty(2L, ""));
        putElement(new StringProperty(3L, ""));
        putElement(new FilePointer(4L));
        putElement(new NaturalValue(5L, 0L));
        putElement(new FilePointer(6L));
        putElement(new DateValue(7L, 0L));
        AbstractSizedEntry unread = new NaturalValue(8L, 1L);
        unread.setData(5L);
        putElement(unread);
        putElement(new NaturalValue(9L, 0L));
        AbstractSizedEntry locked = new NaturalValue(10L, 1L);
        locked.setData(4L);
        putElement(locked);
        putElement(new ArrayProperty(11L, 2L, new Vector()));
        putElement(new StringProperty(12L, ""));
        putElement(new NaturalValue(13L, 0L));
        putElement(new NaturalValue(14L, 0L));
        // Every new article is created with object id -1. The other constructor wraps an existing
        // record instead of building slots.
        initialize(-1L, ownerId);
    }

    /**
     * Adds no slots. All reads go through the given record, so its layout must be the one the
     * first constructor builds.
     */
    public Article(CogObject recordSet) {
        this.recordSet = recordSet;
    }

    public long getRecordType() {
        return 1381L;
    }

    protected long getClassVersion() {
        return 3L;
    }

    protected int getSlotCount() {
        return 15;
    }

    protected long getInitialState() {
        return CogObject.STATE_IDLE;
    }

    public long getTotalSize() {
        return getId();
    }

    public long getId() {
        return getLong(0);
    }

    public long getChannelId() {
        return getLong(1);
    }

    public String getTitle() {
        return getString(2);
    }

    public String getSummary() {
        return getString(3);
    }

    /**
     * Returns null when slot 4 holds anything but a FilePointer, and isLink relies on that null.
     * getThumbnailBlob casts slot 6 without this check.
     */
    public FilePointer getImageBlob() {
        AbstractSizedEntry entry = recordSet.getProperty(4L);
        if (entry instanceof FilePointer) {
            return (FilePointer) entry;
        }
        else {
            return null;
        }
    }

    public FilePointer getThumbnailBlob() {
        return (FilePointer) recordSet.getProperty(6L);
    }

    public long getDuration() {
        return getLong(7);
    }

    public void setHasUnreadItems(boolean unread) {
        setLong(8, unread ? 1L : 0L);
    }

    /**
     * True when this record's own flag (slot 8) is 1, or when any attached library is enabled. The
     * loop stops at the first true.
     */
    public boolean hasUnreadItems() {
        boolean unread = getLong(8) == 1;
        for (int i = 0; (!unread) && (i < getLibraryCount()); i++) {
            unread = getLibraries()[i].isEnabled();
        }
        return unread;
    }

    public void setPinned(boolean pinned) {
        setLong(9, pinned ? 1L : 0L);
    }

    public boolean isPinned() {
        return getLong(9) == 1;
    }

    public void setLocked(long value) {
        setLong(10, value);
    }

    public boolean isLocked() {
        return getLong(10) == 1;
    }

    // an item with no media file to download only links to its content
    public boolean isLink() {
        return getImageBlob() == null;
    }

    /**
     * The first action, or null when the record has none.
     */
    public ListItem getRootItem() {
        return getItem(0);
    }

    public ListItem getItem(int i) {
        ListItem[] actionList = loadActions();
        if ((0 <= i) && (i < actionList.length)) {
            return actionList[i];
        }
        else {
            return null;
        }
    }

    public int getActionCount() {
        return loadActions().length;
    }

    /**
     * Parsed once and then cached in actions. A string that fails to parse is logged, and its item
     * is still created, with a null element and an empty file list.
     */
    private ListItem[] loadActions() {
        if (actions == null) {
            String[] xmlStrings = getStringArray(11);
            FilePointer[] files = new FilePointer[0];
            actions = new ListItem[xmlStrings.length];
            for (int i = 0; i < xmlStrings.length; i++) {
                XmlElement xml = null;
                try {
                    xml = new XmlElement(xmlStrings[i],
                                         ListItem.knownKeys,
                                         (Rc4Cipher) null);
                }
                catch (Exception ex) {
                    SessionManager.getLogger().logError(this,
                                                        "getCallsToAction()",
                                                        ex);
                }
                actions[i] = ListItem.createItem(LibraryScheduler.getInstance(),
                                                 this,
                                                 xml,
                                                 files);
            }
        }
        return actions;
    }

    public int getLibraryCount() {
        return getLibraries().length;
    }

    /**
     * Cached on first use. If sharedSettings is still null at that point, the empty result stays
     * cached even after sharedSettings is set. Settings are looked up by this record's id as a
     * decimal string.
     */
    public SettingsList[] getLibraries() {
        if (libraries == null) {
            if (SettingsList.sharedSettings == null) {
                libraries = new SettingsList[0];
            }
            else {
                String owner = Long.toString(getRecordId());
                CogObject[] settings = SettingsList.sharedSettings.getObjects(owner);
                libraries = new SettingsList[settings.length];
                for (int i = 0; i < settings.length; i++) {
                    libraries[i] = new SettingsList(settings[i]);
                }
            }
        }
        return libraries;
    }

    /**
     * Maps the stored kind to a display index: 0→0, 1→1, 2→3, 3→5, 4→4, and any other value→2.
     */
    public int getKindIndex() {
        long value = getLong(5);
        if (value == 0L) {
            return 0;
        }
        else if (value == 2L) {
            return 3;
        }
        else if (value == 1L) {
            return 1;
        }
        else if (value == 4L) {
            return 4;
        }
        else if (value == 3L) {
            return 5;
        }
        else {
            return 2;
        }
    }

    public void refresh() {
        deleteFiles();
    }

    public boolean hasRewards() {
        return getLong(14) > 0;
    }

    /**
     * Libraries are cleared before the check below because hasUnreadItems also counts enabled
     * libraries. One update event (5) is queued per changed library, plus one for this record.
     */
    public void resetFlags() {
        SettingsList[] settings = getLibraries();
        for (int j = 0; j < settings.length; j++) {
            if (settings[j].isEnabled()) {
                settings[j].setEnabled(false);
                DataEvent event = new DataEvent(5,
                                                settings[j].toRecord());
                SessionManager.getInstance().enqueue(event);
            }
        }
        if (hasUnreadItems()) {
            setHasUnreadItems(false);
            DataEvent event = new DataEvent(5,
                                            toRecord());
            SessionManager.getInstance().enqueue(event);
        }
    }
}
