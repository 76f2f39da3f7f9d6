/*
 * Builds a list row for one CogProviderData and caches the record ids of the provider and its
 * linked ListEntry, so either can be reloaded from SessionManager later. The constructor sets the
 * title and a thumbnail chosen by media type, and copies flags from the linked entry. It then
 * fills the subtitle, state and images from the provider's status. score sorts rows whose provider
 * has media ahead of the others, with each group ordered by title.
 */
import javax.microedition.lcdui.Image;

public class DestinationEntry extends MediaListItem implements Scorer
{
    private final int firstIndex = 0;
    private final int secondIndex = 1;
    /**
     * Slot 0 holds the linked ListEntry's record id and slot 1 the provider's record id. The same
     * array is also set as the row's user data.
     */
    private long[] ids;
    private SessionManager app;
    private boolean ready;
    private boolean hasStatus;
    private boolean locked;
    private boolean active;
    private String statusText;
    
    public boolean isLocked() {
        return this.locked;
    }
    
    public CogProviderData loadAccount() {
        return new CogProviderData(this.app.getObject(1537L, this.ids[1]));
    }
    
    public ListEntry loadLink() {
        return new ListEntry(this.app.getObject(1538L, this.ids[0]));
    }
    
    public long getAccountId() {
        return this.ids[1];
    }
    
    public long getLinkId() {
        return this.ids[0];
    }
    
    public boolean isReady() {
        return this.ready;
    }
    
    public boolean hasStatusText() {
        return this.hasStatus;
    }
    
    public boolean isActive() {
        return this.active;
    }
    
    public DestinationEntry(final CogProviderData cogProviderData, final int mediaType) {
        super("");
        this.ids = new long[2];
        this.mediaType = mediaType;
        this.setTitle(cogProviderData.getName());
        this.setUseExtension(false);
        Image image = null;
        // Any media type other than 0 or 1 leaves the thumbnail null.
        switch (mediaType) {
            case 0: {
                image = CogProviderData.getIcon(cogProviderData);
                break;
            }
            case 1: {
                image = ShoZu.customEmailIcon;
                break;
            }
        }
        this.setThumbnail(image);
        this.app = SessionManager.getInstance();
        // The entry is used at once with no null check, so findById must return an entry for this
        // provider.
        final ListEntry entry = ListEntry.findById(cogProviderData, this.app);
        this.ready = entry.isHidden();
        this.ids[0] = entry.getRecordId();
        this.ids[1] = cogProviderData.getRecordId();
        // hasStatus has to be set before applyStatus, because applyStatus copies the description
        // text only when it is true.
        this.hasStatus = entry.isActive();
        this.applyStatus(cogProviderData);
        this.setUserData(this.ids);
        this.applyState(cogProviderData);
        this.locked = (entry.isImages() || entry.isVideos());
        this.active = cogProviderData.hasMedia();
    }
    
    private void applyState(final CogProviderData cogProviderData) {
        // Status 1 and status 2 each set a subtitle and a state. Status 0 only adds the one-click
        // icon when the provider has media. Any other status leaves the subtitle and state
        // unchanged.
        switch ((int)cogProviderData.getStatus()) {
            case 1: {
                this.setSubtitle(ShoZu.strings.getString("destinationauth.waiting"));
                this.setState(2);
                break;
            }
            case 2: {
                this.setSubtitle(ShoZu.strings.getString("destinationauth.failed"));
                this.clearImages();
                this.setState(6);
                break;
            }
            case 0: {
                if (cogProviderData.hasMedia()) {
                    this.addImageIfAbsent(OneClickLoader.oneClickIcon);
                    break;
                }
                break;
            }
        }
        // Runs after the switch for every status, so the one-click icon is absent whenever the
        // provider has no media.
        if (!cogProviderData.hasMedia()) {
            this.removeImage(OneClickLoader.oneClickIcon);
        }
    }
    
    public void reloadAccount() {
        // Re-reads the provider by its cached id. The text changes only when hasStatus was true at
        // construction.
        this.applyStatus(this.loadAccount());
    }
    
    private void applyStatus(final CogProviderData cogProviderData) {
        if (this.hasStatus) {
            this.setStatusText(cogProviderData.getDescriptionText());
        }
    }
    
    public void setStatusText(final String statusText) {
        this.statusText = statusText;
    }
    
    public String getStatusText() {
        // A null or empty text is replaced by the localized "status" string followed by
        // "markuptagsnone". The result is cached, so later calls return that default.
        if (this.statusText == null || this.statusText.length() == 0) {
            this.statusText = DeviceInfo.localize("status") + DeviceInfo.localize("markuptagsnone");
        }
        return this.statusText;
    }
    
    @Override
    public int score(final Object o) {
        final DestinationEntry destinationEntry = (DestinationEntry)o;
        final int compareTo = this.getTitle().compareTo(destinationEntry.getTitle());
        final boolean active = this.isActive();
        final boolean active2 = destinationEntry.isActive();
        // Rows with media sort first. Comparing a row with media to one without gives -1, and the
        // reverse gives 1. When both or neither have media, titles decide, so "Alpha" before
        // "Beta" gives a negative value.
        return active ? (active2 ? compareTo : -1) : (active2 ? 1 : compareTo);
    }
}
