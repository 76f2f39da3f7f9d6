/*
 * Shows one media entry as a scrolling detail screen, with a thumbnail or inline player, info
 * labels, comments and a full-screen view. The entry is either a catalogue article (sourceType
 * other than 1) or a local file (sourceType 1). The constructors set a thumbnail background and a
 * busy status, then schedule a task on the background timer; reloadContent then builds the menu
 * and labels and picks the player, the download-progress details or the thumbnail view. For
 * articles the screen registers with the session engine, so onEvent and onProgress move the view
 * on as downloads progress; releaseMedia and returnToCallingScreen unregister it. The extra soft
 * key is identified by commandKey, which refreshDownloadCommand, setOpenCommandTitle and the
 * player-state onEvent set and handleCommand dispatches on.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One screen serves both sources; most methods branch on sourceType == 1, where filePath and info
 * are used instead of item.
 */
public class MediaDisplayCanvas extends ItemListScreen implements CommandHandler2, MenuListener, ResultCallback, EventListener2, ResultListener, PlayerEventListener, ProgressListener {
    private ShoZu app;
    private SessionManager engine;
    /**
     * Step of the download confirmation chain: 31 means the size check has passed and the quota
     * check comes next, 32 means the download may start. Read by onResult in mode 0.
     */
    private int pendingAction;
    private Article item;
    ProfileItem info;
    private String filePath;
    /**
     * Buffer size from BufferSizeRecord; items whose size is at or above it need an explicit
     * confirmation before download.
     */
    private long sizeLimit;
    private Command stopCommand;
    private MenuBuilder menuBuilder;
    private MenuCommand rotateLeftItem;
    private MenuCommand rotateRightItem;
    private MenuCommand actionsItem;
    private MenuCommand actionsMenu;
    Image thumbnail;
    Image fullScreenImage;
    private Image placeholderImage;
    boolean fullScreen;
    private MediaPlayerScreen player;
    private AuthenticationScreen progressBar;
    private WrappedLabel titleLabel;
    private WrappedLabel subtitleLabel;
    private WrappedLabel statusLabel;
    private WrappedLabel publishedLabel;
    ImageThumbnail imageView;
    /**
     * Last scheduled MediaLoadTask; it is cancelled before a new one is scheduled, so only the
     * newest load can complete.
     */
    private MediaLoadTask pendingTimer;
    private CogProviderData listener;
    private ListScreen parentScreen;
    private boolean autoStart;
    /**
     * Key of the current extra soft key; handleCommand compares against these exact strings, and
     * "" means no key is chosen.
     */
    private String commandKey;
    /**
     * Result of MediaListItem.mediaTypeOf; the switches in this class treat 0 as image, 1 as
     * video, 3 as audio and anything else as other.
     */
    int mediaType;
    private int sourceType;

    /**
     * Opens an article. Errors are only logged, so a failure leaves the screen partly set up, with
     * the defaults from the first lines still in place.
     */
    public MediaDisplayCanvas(CogProviderData provider, Article item, int sourceType, boolean fullScreen, boolean autoStart) {
        super(item.getTitle());
        this.mediaType = 2;
        this.sourceType = -1;
        try {
            this.app = ShoZu.getInstance();
            this.engine = SessionManager.getInstance();
            this.listener = provider;
            this.item = item;
            this.sourceType = sourceType;
            // getMediaPath reads the article's image blob, so item must be assigned before this
            // line.
            this.mediaType = MediaListItem.mediaTypeOf(getMediaPath());
            this.autoStart = autoStart;
            setBackground(getItemThumbnail(item));
            this.animated = false;
            this.scrollStepY = this.leftInset;
            // Full screen is granted only if the entry is playable; see setFullScreen.
            setFullScreen(fullScreen);
            // The busy status stays up until reloadContent calls clearStatus.
            setStatus(ListScreen.PLEASE_WAIT_SAVE, true);
            SessionManager.getBackgroundTimer().schedule(new TimerCallbackTask(this), 0L);
        } catch (Exception e) {
            SessionManager.getLogger().logError(this, "MediaDisplayCanvas", e);
        }
    }

    /**
     * Opens a local file. Forcing sourceType to 1 makes getMediaPath return path and isPlayable
     * return true.
     */
    public MediaDisplayCanvas(String path, String title, ProfileItem info, CogProviderData listener, ListScreen sender, boolean fullScreen) {
        super(title);
        this.mediaType = 2;
        this.sourceType = -1;
        try {
            this.app = ShoZu.getInstance();
            this.engine = SessionManager.getInstance();
            this.filePath = path;
            this.info = info;
            this.listener = listener;
            this.parentScreen = sender;
            this.sourceType = 1;
            this.mediaType = MediaListItem.mediaTypeOf(getMediaPath());
            this.animated = false;
            this.scrollStepY = this.leftInset;
            // The file's own thumbnail is used when there is no provider or canAccess accepts it;
            // otherwise the provider's icon is shown.
            if (null == listener || canAccess(listener)) {
                setBackground(getImageThumbnail(path, this.mediaType));
            } else {
                setBackground(CogProviderData.getIcon(listener));
            }
            setFullScreen(fullScreen);
            setStatus(ListScreen.PLEASE_WAIT_SAVE, true);
            SessionManager.getBackgroundTimer().schedule(new RefreshTask(this), 0L);
        } catch (Exception e) {
            SessionManager.getLogger().logError(this, "MediaDisplayCanvas", e);
        }
    }

    /**
     * Rebuilds the whole view. buildInfoLabels must run before any view builder, because
     * buildDetailScreen adds the labels it creates; the engine listeners are registered for
     * articles only.
     */
    void reloadContent(boolean skipFooter) {
        this.sizeLimit = BufferSizeRecord.getBufferSize();
        this.mediaType = MediaListItem.mediaTypeOf(getMediaPath());
        this.thumbnail = determineThumbnail(getCurrentMedia(), this.mediaType);
        if (this.sourceType != 1) {
            this.engine.addListener(this);
            this.engine.addProgressListener(this);
        }
        buildMenu();
        this.stopCommand = DeviceInfo.createAdaptiveCommand("stop");
        buildInfoLabels();
        clearStatus();
        // Playable entries (every file, or a locked article) get the player; a pending or selected
        // download shows the progress details; anything else shows the thumbnail with a download
        // key.
        if (isPlayable()) {
            showPlayer(false);
        } else if (isDownloadPending() || isStreamable()) {
            showDetails();
        } else {
            showThumbnailView();
        }
        drawComments(skipFooter);
    }

    /**
     * Appends the article's comments below the details; nothing is added for files, when
     * skipFooter is set, or when buildItems returns null or an empty array.
     */
    private void drawComments(boolean skipFooter) {
        MediaListItem[] comments;
        if (this.item != null && !skipFooter && (comments = ProgramCatalogueScreen.buildItems(this.item)) != null && comments.length > 0) {
            Font normalFont = DeviceInfo.getSmallPlainFont();
            addTextItem(ShoZu.strings.getString("comments"), 2, DeviceInfo.getMediumBoldFont(), -13261);
            addSpacer();
            // format takes no integer arguments here; the only placeholder value is the formatted
            // date in values.
            int[] args = new int[0];
            // newest comment first
            int i = comments.length - 1;
            while (i >= 0) {
                String[] values = new String[]{ImageUtils.formatCommentDate(comments[i].timestamp)};
                addTextItem(comments[i].displayText, 2, normalFont, -13261);
                addTextItem(comments[i].getTitle(), 2, normalFont, 16777215);
                addTextItem(ShoZu.strings.format("comment.posted", values, args), 2, normalFont, 11184810);
                addSpacer();
                i--;
            }
        }
    }

    /**
     * Accepts a provider only when ListEntry.findById finds an entry for it and that entry's id is
     * 100; a null provider or a missing entry gives false.
     */
    private boolean canAccess(CogProviderData provider) {
        if (null != provider) {
            ListEntry e = ListEntry.findById(provider, this.engine);
            if (null != e && e.getId() == 100) {
                return true;
            }
        }
        return false;
    }

    /**
     * Files have no blob, so determineThumbnail receives null and falls back to the default icon
     * for the type.
     */
    private FilePointer getCurrentMedia() {
        if (this.sourceType == 1) {
            return null;
        }
        return this.item.getThumbnailBlob();
    }

    public boolean isPlayable() {
        if (this.sourceType == 1) {
            return true;
        }
        // An article becomes playable once locked; onEvent sets the lock when download event 16
        // arrives.
        return this.item.isLocked();
    }

    /**
     * Articles whose kind index is 4 are inactive; with no article the entry counts as active.
     */
    public boolean isActive() {
        if (this.item != null) {
            return this.item.getKindIndex() != 4;
        } else {
            return true;
        }
    }

    /**
     * While a download is pending the extra key is removed. Otherwise an active entry gets an open
     * key if playable or a download key if not, and an inactive one gets "add" only while
     * transcoding. Example: an active, unlocked article gets "zucast.downloadimage.opt", which
     * handleCommand routes to startImageDownload. If the entry is neither active nor transcoding,
     * commandKey stays "" and no key is added.
     */
    void refreshDownloadCommand() {
        if (!isDownloadPending()) {
            this.commandKey = "";
            boolean transcoding = isTranscoding();
            if (isActive() || transcoding) {
                if (isActive()) {
                    if (isPlayable()) {
                        setOpenCommandTitle();
                    } else {
                        this.commandKey = "zucast.downloadimage.opt";
                    }
                } else {
                    this.commandKey = "add";
                }
                this.extraCommand = DeviceInfo.createConfirmCommand(this.commandKey);
                addCommand2(this.extraCommand);
                return;
            }
            return;
        }
        removeCommand(this.extraCommand);
    }

    /**
     * Maps mediaType to the open key: 0 to full screen, 1 to video, 3 to audio, and anything else
     * to "open.other", which handleCommand does not act on.
     */
    private void setOpenCommandTitle() {
        switch (this.mediaType) {
            case 0:
                this.commandKey = "fullscreen.opt";
                return;
            case 1:
                this.commandKey = "open.video";
                return;
            case 3:
                this.commandKey = "open.audio";
                return;
            default:
                this.commandKey = "open.other";
                return;
        }
    }

    /**
     * For articles the path is the image blob's directory and name joined, or null when the
     * article has no image blob.
     */
    String getMediaPath() {
        if (this.sourceType == 1) {
            return this.filePath;
        }
        if (getCurrentItem() == null) {
            return null;
        }
        return getCurrentItem().getPath() + getCurrentItem().getName();
    }

    /**
     * Only paths of type 0 are decoded; other types and any decode error use the placeholder for
     * type. A taller-than-wide source gets width w*targetWidth/h at targetHeight: for example
     * 300x600 with targets 100x80 gives 50x80. Wider or square sources are resampled to exactly
     * targetWidth x targetHeight. If resampling itself fails, the unscaled placeholder is
     * returned.
     */
    private static Image getImageThumbnail(String path, int type) {
        Image src = null;
        int targetWidth = UiTheme.pglb_txtfield_width;
        int targetHeight = UiTheme.pglb_label_width;
        try {
            Image original;
            try {
                if (path == null || MediaListItem.mediaTypeOf(path) != 0) {
                    original = getDefaultThumbnail(type);
                } else {
                    original = ImageUtils.loadSmoothImage(path, targetWidth, targetHeight);
                }
            } catch (Exception e) {
                original = getDefaultThumbnail(type);
            }
            if (original.getHeight() > original.getWidth()) {
                src = ImageUtils.resampleImage(original, (original.getWidth() * targetWidth) / original.getHeight(), targetHeight);
            } else {
                src = ImageUtils.resampleImage(original, targetWidth, targetHeight);
            }
        } catch (Exception e2) {
            SessionManager.getLogger().logError(MediaDisplayCanvas.class, "getImageThumbnail()", e2);
            src = getDefaultThumbnail(type);
        }
        // Collects garbage after decoding so the large source image is freed before the screen
        // continues.
        System.gc();
        return src;
    }

    /**
     * Same scaling as getImageThumbnail, but any path not of type 2 is decoded, and a null file
     * gives the placeholder.
     */
    public static Image determineThumbnail(FilePointer file, int type) {
        String path = null;
        Image image = null;
        try {
            int targetWidth = UiTheme.pglb_txtfield_width;
            int targetHeight = UiTheme.pglb_label_width;
            if (file != null) {
                path = file.getPath() + file.getName();
            }
            Image original;
            try {
                if (path == null || MediaListItem.mediaTypeOf(path) == 2) {
                    original = getDefaultThumbnail(type);
                } else {
                    original = ImageUtils.loadSmoothImage(path, targetWidth, targetHeight);
                }
            } catch (Exception e) {
                original = getDefaultThumbnail(type);
            }
            if (original.getHeight() > original.getWidth()) {
                image = ImageUtils.resampleImage(original, (original.getWidth() * targetWidth) / original.getHeight(), targetHeight);
            } else {
                image = ImageUtils.resampleImage(original, targetWidth, targetHeight);
            }
            System.gc();
        } catch (Exception e2) {
            SessionManager.getLogger().logError(MediaDisplayCanvas.class, "determineThumbnail()", e2);
            image = getDefaultThumbnail(type);
        }
        return image;
    }

    /**
     * Types 0 and unknown both map to the image placeholder.
     */
    private static Image getDefaultThumbnail(int type) {
        Image icon = null;
        switch (type) {
            case 0:
                icon = ShoZu.phImageIcon;
                break;
            case 1:
                icon = ShoZu.phVideoIcon;
                break;
            case 3:
                icon = ShoZu.phAudioIcon;
                break;
            default:
                icon = ShoZu.phImageIcon;
                break;
        }
        return icon;
    }

    /**
     * Replaces the list with a progress bar, in state 3 and reporting to this screen, above the
     * detail items; onProgress then advances it.
     */
    private void showDetails() {
        resetView();
        this.progressBar = new AuthenticationScreen(0, -1, this);
        this.progressBar.setState(3);
        clearItems();
        addSpacer();
        addItems(this.progressBar);
        addSpacer();
        buildDetailScreen();
        addSpacer();
    }

    // The details view shows a transfer in progress: the download/open soft key goes away
    private void resetView() {
        removeCommand(this.extraCommand);
    }

    // Called by MediaLoadTask once the image or clip is ready: stops the busy spinner and repaints
    public void onLoaded() {
        clearStatus();
        repaint();
    }

    /**
     * Outside full screen, audio and video get an inline player using the thumbnail, and images
     * get a box half as high as it is wide, which MediaLoadTask fills. In full screen no items are
     * added and only the loader runs. startNow is passed on to the loader.
     */
    private void showPlayer(boolean startNow) {
        if (!isFullScreen()) {
            if (this.mediaType == 3 || this.mediaType == 1) {
                this.player = new MediaPlayerScreen(getMediaPath(), true, this.thumbnail, this);
                this.player.setListener(this);
                clearItems();
                addItems(this.player);
                // autoStart is cleared before playing, so a later rebuild does not start playback
                // again.
                if (this.autoStart) {
                    this.autoStart = false;
                    this.player.startPlayback();
                }
                refreshDownloadCommand();
            } else {
                this.imageView = new ImageThumbnail();
                this.imageView.setSize(getInnerWidth(), getInnerWidth() / 2);
                clearItems();
                addItem(this.imageView);
                scheduleFullScreen(false, startNow);
            }
            addSpacer();
            buildDetailScreen();
            addSpacer();
            return;
        }
        scheduleFullScreen(true, startNow);
    }

    protected void drawBody(Graphics g2) {
        if (isFullScreen()) {
            this.scrollArea.fill(g2, 0);
        } else {
            super.drawBody(g2);
        }
    }

    /**
     * In full screen the image is centred: on a 240-wide area a 200-wide image is drawn at x =
     * (240-200)>>1 = 20. Nothing is drawn until the image has loaded.
     */
    protected void drawFooter(Graphics g2) {
        if (isFullScreen()) {
            if (this.fullScreenImage != null) {
                g2.drawImage(this.fullScreenImage, (this.listBounds.width - this.fullScreenImage.getWidth()) >> 1, (this.listBounds.height - this.fullScreenImage.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
                return;
            }
            return;
        }
        super.drawFooter(g2);
    }

    protected void drawTitle(Graphics g2) {
        if (!isFullScreen()) {
            super.drawTitle(g2);
        }
    }

    /**
     * The spinner appears only for full-screen loads. If scheduling throws, the status is cleared
     * so the busy state does not stay on screen.
     */
    private void scheduleFullScreen(boolean fullScreen, boolean startNow) {
        try {
            if (this.pendingTimer != null) {
                this.pendingTimer.cancel();
            }
            if (fullScreen) {
                showProgressIndicator();
            }
            this.pendingTimer = new MediaLoadTask(this, fullScreen, startNow);
            SessionManager.getTimer().schedule(this.pendingTimer, 100);
        } catch (Exception e) {
            SessionManager.getLogger().log(3, e.toString());
            clearStatus();
        }
    }

    /**
     * Places the spinner as an overlay at the centre of the display and starts it.
     */
    private void showProgressIndicator() {
        this.busyIndicator = new SpinnerAnimation(this);
        setOverlay(this.busyIndicator);
        this.busyIndicator.setPosition(getDisplayWidth() / 2, getDisplayHeight() / 2, 40);
        this.busyIndicator.start();
    }

    /**
     * The image box is added only when placeholderImage is set; the detail items always follow.
     */
    private void showThumbnailView() {
        refreshDownloadCommand();
        clearItems();
        if (this.placeholderImage != null) {
            this.imageView = new ImageThumbnail(this.placeholderImage);
            this.imageView.setState(1);
            addItem(this.imageView);
            addSpacer();
        }
        buildDetailScreen();
        addSpacer();
    }

    /**
     * Built only for articles; for files the labels stay null and buildDetailScreen takes its file
     * branch instead.
     */
    private void buildInfoLabels() {
        int width = getInnerWidth();
        if (this.sourceType != 1) {
            this.titleLabel = new WrappedLabel(getItemTitle(), 0);
            this.titleLabel.setSize(width, -1);
            this.subtitleLabel = new WrappedLabel(getItemSummary(), ImageUtils.smallPlainFont, 0, 16777215);
            this.subtitleLabel.setSize(width, -1);
            this.statusLabel = new WrappedLabel(" " + ImageUtils.formatSize(getSize()), ImageUtils.smallPlainFont, 0, 16777215);
            // The relative date shown is derived from getPublishedTime, which returns the
            // article's getDuration value.
            this.publishedLabel = new WrappedLabel(ShoZu.strings.getString("programview.published") + ": " + ImageUtils.formatRelativeDate(getPublishedTime()));
            this.publishedLabel.setSize(width, -1);
        }
    }

    private long getPublishedTime() {
        return this.item.getDuration();
    }

    private String getItemSummary() {
        return this.item.getSummary();
    }

    private String getItemTitle() {
        return this.item.getTitle();
    }

    /**
     * The file branch shows description, type icon, size with a memory-card or phone-memory
     * suffix, the time the file was taken, tags and upload records. The article branch shows
     * title, summary, a type icon with the size (active entries only) and the published date.
     */
    private void buildDetailScreen() {
        if (this.sourceType == 1) {
            if (this.info != null) {
                String description = this.info.getDescription();
                if (description != null) {
                    addItem(new WrappedLabel(description, 0));
                }
            }
            ImageThumbnail typeIconField = new ImageThumbnail(UiTheme.smallTypeIcon(this.mediaType, true));
            typeIconField.setFlags(33);
            addItem(typeIconField);
            // The file size is cast to int before formatting.
            String usedStr = TextUtils.formatSize((int) FileCacheUtil.getSize(this.filePath));
            if (ConnectionFactory.isForeignPath(this.filePath)) {
                usedStr = usedStr + " " + ShoZu.strings.getString("memorycard");
            } else {
                usedStr = usedStr + " " + ShoZu.strings.getString("phonemem");
            }
            UiItem usedItem = new WrappedLabel(" " + usedStr, 0);
            usedItem.setFlags(32);
            addItem(usedItem);
            WrappedLabel title = new WrappedLabel(ShoZu.strings.getString("taken") + ": ");
            StringBuffer message = new StringBuffer();
            message.append(ImageUtils.formatRelativeDate(ImageUtils.getCachedImageTime(getMediaPath())));
            WrappedLabel scrolledMessage = new WrappedLabel(message.toString(), 2);
            addSpacer();
            addItem(title);
            addItem(scrolledMessage);
            addSpacer();
            WrappedLabel originLabel = new WrappedLabel(ShoZu.strings.getString("tagstitle") + ": ");
            StringBuffer tagsStr = new StringBuffer();
            String tags = null;
            if (!(this.info == null || (tags = this.info.getTags()).equals(""))) {
                // tags are stored comma separated; show them joined by ", "
                int i = 0;
                // Trace for "a,b,c": n=0 gives "a"; n=2 appends ", b"; n=4 finds no comma, uses
                // the string length and appends ", c"; n=6 ends the loop. A trailing comma adds
                // nothing, because n then equals the length.
                for (int n = 0; n < tags.length(); n = i + 1) {
                    if (n != 0) {
                        tagsStr.append(", ");
                    }
                    i = tags.indexOf(',', n);
                    if (i == -1) {
                        i = tags.length();
                    }
                    tagsStr.append(tags.substring(n, i));
                }
            } else {
                tagsStr.append(ShoZu.strings.getString("markuptagsnone"));
            }
            WrappedLabel tagsLabel = new WrappedLabel(tagsStr.toString(), 2);
            addItem(originLabel);
            addItem(tagsLabel);
            addSpacer();
            addItem(new WrappedLabel(ShoZu.strings.getString("uploads") + ": "));
            if (this.info != null) {
                String[] records = TextUtils.split(this.info.getUploads(), ',');
                for (int i2 = 0; i2 < records.length; i2++) {
                    // skip the r=, pid= and cid= entries and empty ones
                    if (!(records[i2].startsWith("r=") || records[i2].startsWith("pid=") || records[i2].startsWith("cid=") || records[i2] == null || "".equals(records[i2].trim()))) {
                        addItem(new WrappedLabel(ImageUtils.parseHttpDate(records[i2].trim()), 2));
                    }
                }
                // With info present the "no uploads" line is never added, even when every record
                // is skipped.
                return;
            }
            addItem(new WrappedLabel("(" + ShoZu.strings.getString("nouploads") + ")", 2));
            return;
        }
        addSpacer();
        addItem(this.titleLabel);
        addItem(this.subtitleLabel);
        if (isActive()) {
            addSpacer();
            ImageThumbnail typeIconField2 = new ImageThumbnail(UiTheme.smallTypeIcon(this.mediaType, isPlayable()));
            typeIconField2.setFlags(17);
            addItem(typeIconField2);
            // The size label is narrowed by the width of the upload icon so it fits beside the
            // type icon.
            this.statusLabel.setSize(getInnerWidth() - UiTheme.mimageUploadPhoto.getWidth(), -1);
            this.statusLabel.setFlags(544);
            addItem(this.statusLabel);
        } else {
            addSpacer();
        }
        addItem(this.publishedLabel);
        addSpacer();
    }

    /**
     * Files use menu source 2 and sourceType 0 uses source 1, with this screen acting as the menu
     * parent; other values keep source -1 and whatever parentScreen holds. The rotate items sit in
     * an actions submenu that confirmMenu attaches only for local images.
     */
    private void buildMenu() {
        int source = -1;
        if (this.sourceType == 1) {
            source = 2;
        } else if (this.sourceType == 0) {
            source = 1;
            this.parentScreen = this;
        }
        this.menuBuilder = new MenuBuilder(this.parentScreen, source);
        setMenu(this.menuBuilder.buildMainMenu());
        this.rotateLeftItem = new MenuCommand(1, 719, null, ShoZu.strings.getString("rotateleft"), this.parentScreen);
        this.rotateRightItem = new MenuCommand(2, 720, null, ShoZu.strings.getString("rotateright"), this.parentScreen);
        this.actionsMenu = new MenuCommand(this.menuBuilder.mainMenu, "subMenu", null);
        this.actionsMenu.insertChild(this.rotateLeftItem);
        this.actionsMenu.insertChild(this.rotateRightItem);
        this.actionsItem = new MenuCommand(6, null, ShoZu.strings.getString("menu.actions"), this.actionsMenu);
    }

    /**
     * Files are always editable; articles only once pinned.
     */
    public boolean canEdit() {
        if (this.sourceType == 1) {
            return true;
        }
        return this.item.isPinned();
    }

    /**
     * After unregistering and releasing media, a parent that is not of the expected list type
     * (FileSelector for files, ProgramCatalogueScreen otherwise) is replaced by its own parent,
     * skipping exactly one intermediate screen.
     */
    public void returnToCallingScreen() {
        this.engine.removeListener(this);
        this.engine.removeProgressListener(this);
        // Clears the unread flags of an article that has unread items once the user leaves its
        // detail view.
        if (!(this.sourceType == 1 || this.item == null || !this.item.hasUnreadItems())) {
            this.item.resetFlags();
        }
        releaseMedia();
        Class type;
        if (this.sourceType == 1) {
            type = FileSelector.class;
        } else {
            type = ProgramCatalogueScreen.class;
        }
        if (!(getParentScreen() == null || type.equals(getParentScreen().getClass()))) {
            setParentScreen(((ListScreen) getParentScreen()).getParentScreen());
        }
        super.returnToCallingScreen();
    }

    /**
     * Recomputes the menu each time it opens. Entries are removed before being inserted again, so
     * repeated opening does not duplicate them.
     */
    public void confirmMenu() {
        StatusScreen.getInstance().updateSummary(this.menuBuilder.gotoFirstItem);
        if (this.sourceType == 1 && this.mediaType == 0) {
            this.menuBuilder.mainMenu.insertChild(this.actionsItem);
        } else {
            this.menuBuilder.mainMenu.removeChild(this.actionsItem);
        }
        if (this.sourceType != 1) {
            this.menuBuilder.mainMenu.removeChild(this.menuBuilder.saveItem);
            this.menuBuilder.mainMenu.removeChild(this.menuBuilder.deleteItem);
            // For articles, delete is offered only when no download is queued, cancel only while a
            // selected download has no progress yet, and save only for playable articles that are
            // not pinned.
            if (!isDownloadPending()) {
                this.menuBuilder.mainMenu.insertChild(this.menuBuilder.deleteItem);
            }
            if (isReadyToPlay()) {
                this.menuBuilder.mainMenu.insertChild(this.menuBuilder.cancelDownloadItem);
            } else {
                this.menuBuilder.mainMenu.removeChild(this.menuBuilder.cancelDownloadItem);
            }
            if (isPlayable() && !canEdit()) {
                this.menuBuilder.mainMenu.insertChild(this.menuBuilder.saveItem);
            }
        } else {
            try {
                // The goto-list and destination entries appear only when the engine holds objects
                // of these class ids.
                if (!this.engine.hasObjects(1400L)) {
                    this.menuBuilder.gotoSubMenu.removeChild(this.menuBuilder.gotoListItem);
                } else {
                    this.menuBuilder.gotoSubMenu.insertChild(this.menuBuilder.gotoListItem);
                }
                if (!this.engine.hasObjects(1538L)) {
                    this.menuBuilder.sendOtherSubMenu.removeChild(this.menuBuilder.destinationItem);
                } else {
                    this.menuBuilder.sendOtherSubMenu.insertChild(this.menuBuilder.destinationItem);
                }
                this.menuBuilder.mainMenu.removeChild(this.menuBuilder.addDetailItem);
                this.menuBuilder.mainMenu.removeChild(this.menuBuilder.sendToWebItem);
                this.menuBuilder.mainMenu.removeChild(this.menuBuilder.sendOtherItem);
                this.menuBuilder.mainMenu.removeChild(this.menuBuilder.editDetailItem);
                boolean hasInfo = true;
                if (this.info == null) {
                    hasInfo = false;
                }
                this.menuBuilder.sendToWebItem.setText(ShoZu.strings.getString("sendtoweb"));
                if (hasInfo) {
                    this.menuBuilder.mainMenu.insertChild(this.menuBuilder.editDetailItem);
                } else {
                    this.menuBuilder.mainMenu.insertChild(this.menuBuilder.addDetailItem);
                }
                // The send entry is titled with the provider's name and added only when there is
                // no article but a provider exists.
                if (this.item == null && this.listener != null) { // no site: no send entry, as on the file list
                    this.menuBuilder.sendToWebItem.setText(ShoZu.strings.format("sendtox", new String[]{this.listener.getName()}, new int[0]));
                    this.menuBuilder.mainMenu.insertChild(this.menuBuilder.sendToWebItem);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.confirmMenu();
    }

    /**
     * A download counts as pending while the engine queue holds event 11 for this article's id;
     * resumeAfterDownload adds it and cancelDownload removes it.
     */
    private boolean isDownloadPending() {
        if (this.sourceType == 1) {
            return false;
        }
        return this.engine.containsEvent(11, this.item.getId());
    }

    /**
     * In full screen any command leaves full screen: it releases media, lays out for the normal
     * view and rebuilds the player, details and comments. Otherwise the extra key is dispatched by
     * commandKey.
     */
    public void handleCommand(Command c, boolean isMenu, Screen screen) {
        if (isFullScreen()) {
            clearStatus();
            releaseMedia();
            setFullScreen(false);
            layoutContent(getDisplayWidth(), getDisplayHeight());
            showPlayer(false);
            drawComments(false);
        } else if (c == this.extraCommand) {
            if ("zucast.downloadimage.opt".equals(this.commandKey)) {
                startImageDownload();
            } else if ("fullscreen.opt".equals(this.commandKey)) {
                clearItems();
                setFullScreen(true);
                scheduleFullScreen(true, false);
            } else if ("open.video".equals(this.commandKey)) {
                // Video starts from the top of the list: auto-scroll is turned off and the
                // viewport is scrolled back to y 0 first.
                setAutoScroll(false);
                drainScroll();
                startPlayback();
            } else if ("open.audio".equals(this.commandKey)) {
                startPlayback();
            } else if ("pause".equals(this.commandKey)) {
                this.player.pausePlayback();
            } else if ("add".equals(this.commandKey)) {
                openCommentDialog();
            }
        } else if (c == this.stopCommand) {
            // The stop key calls restartPlayback on the player.
            this.player.restartPlayback();
        } else {
            super.handleCommand(c, isMenu, screen);
        }
    }

    public void startPlayback() {
        this.player.startPlayback();
    }

    private FilePointer getCurrentItem() {
        return this.item.getImageBlob();
    }

    public synchronized boolean isFullScreen() {
        return this.fullScreen;
    }

    /**
     * Full screen gives the whole display to the list and scroll areas and zero-sized title,
     * soft-key and scrollbar areas, with the viewport matching.
     */
    protected void layoutContent(int width, int height) {
        if (isFullScreen()) {
            this.titleArea = new Rect(0, 0, 0, 0);
            this.contentClip = new Rect(0, 0, getDisplayWidth(), getDisplayHeight());
            this.listBounds = new Rect(0, 0, getDisplayWidth(), getDisplayHeight());
            this.scrollArea = new Rect(0, 0, getDisplayWidth(), getDisplayHeight());
            this.softKeyArea = new Rect(0, 0, 0, 0);
            this.scrollBarArea = new Rect(0, 0, 0, 0);
            this.viewport.width = this.listBounds.width;
            this.viewport.height = this.listBounds.height;
            return;
        }
        super.layoutContent(width, height);
    }

    /**
     * The bitwise & always evaluates isPlayable, and a non-playable entry never enters full
     * screen. Clearing layoutReady and repainting lets the new mode take effect on the next paint,
     * and auto-scroll is off while in full screen.
     */
    public synchronized void setFullScreen(boolean fullScreen) {
        synchronized (this.lock) {
            this.layoutReady = false;
            boolean full = fullScreen & isPlayable();
            setAutoScroll(!full);
            this.fullScreen = full;
            repaint();
        }
    }

    /**
     * Undoes what the view set up: listeners, the pending load task, cached images and the player.
     * The player listener is detached before stopping, so its stop callbacks do not reach this
     * screen.
     */
    public void releaseMedia() {
        if (this.sourceType != 1) {
            this.engine.removeListener(this);
            this.engine.removeProgressListener(this);
        }
        if (this.pendingTimer != null) {
            try {
                this.pendingTimer.release();
                this.pendingTimer.cancel();
            } catch (Exception e) {
                // A failure in release or cancel drops the reference, so no further cancel is
                // attempted on that task.
                this.pendingTimer = null;
            }
        }
        this.thumbnail = null;
        this.placeholderImage = null;
        this.fullScreenImage = null;
        if (this.player != null) {
            this.player.setListener(null);
            this.player.restartPlayback();
            this.player.stopPlayback();
        }
        System.gc();
    }

    /**
     * Menu positions: 801 posts a comment, 723 exits the app, 716 pins the article and queues
     * update event 5, 718 deletes (only for sourceType 0, through the catalogue's selection) and
     * 608 cancels the download.
     */
    public void onMenuAction(MenuCommand cmd) {
        switch (cmd.getPosition()) {
            case 801:
                openCommentDialog();
                return;
            case 723:
                releaseMedia();
                this.app.exitApp(false);
                return;
            case 716:
                this.item.setPinned(true);
                this.engine.enqueue(new DataEvent(5, this.item.toRecord()));
                return;
            case 718:
                releaseMedia();
                if (this.sourceType == 0) {
                    ((ProgramCatalogueScreen) getParentScreen()).deleteSelected();
                    returnToCallingScreen();
                    return;
                }
                return;
            case 608:
                cancelDownload();
                return;
            default:
                return;
        }
    }

    /**
     * The editor reports back through onResult with mode 53.
     */
    private void openCommentDialog() {
        EditTextBox editor = new EditTextBox(ShoZu.strings.getString("postcomment"), "", this, 53);
        editor.ready = true;
        MainCanvas.getDisplay().setCurrent(editor);
    }

    /**
     * pendingAction must be set before this is called, because a mode 0 onResult continues
     * whichever step it records.
     */
    private void showConfirmDialog(String prompt) {
        WarningScreen confirmDialog = new WarningScreen(ShoZu.strings.getString("title"), this.app, this);
        confirmDialog.showDialog(prompt, "");
        confirmDialog.setMode(0);
        this.app.showScreen(confirmDialog);
    }

    public void onCancel() {
    }

    public void onTaskDone(Object data, int resultType) {
    }

    public void onValueEvent(int evt, Object obj) {
    }

    /**
     * Storage is checked first through FileCacheUtil.isStale with 75; if that passes, step 31 is
     * recorded. Files at or above sizeLimit need confirmation, with the text showing title, size
     * and 4*size/1048576: a 5 MB file shows 20. Smaller files skip the dialog and go straight to
     * the quota check.
     */
    private void startImageDownload() {
        long size = getCurrentItem().getSize();
        String repo = ConnectionFactory.useAltCache ? "rms://" : ConnectionFactory.getStorageDir();
        if (FileCacheUtil.isStale(repo, size, 75)) {
            ShoZu.getInstance().showErrorText(ShoZu.strings.format("mediadisplay.error", new String[]{UiTheme.typeLabel(this.item.getKindIndex())}, new int[0]) + ShoZu.strings.getString("storagelimit.error"));
        } else {
            this.pendingAction = 31;
            if (getCurrentItem().getSize() >= this.sizeLimit) {
                showConfirmDialog(ShoZu.strings.format("download.bodytext", new String[]{this.item.getTitle(), ImageUtils.formatSize(getCurrentItem().getSize()), Long.toString((4 * getCurrentItem().getSize()) / 1048576)}, new int[0]));
            } else {
                onResult("", 0);
            }
        }
    }

    private void checkDownloadQuota() {
        this.pendingAction = 32;
        long limit = FeedSettingsScreen.getDownloadLimitInBytes(SessionManager.getInstance());
        // Example: a 10 MB limit with 8 MB already downloaded rejects a 3 MB item (8+3 > 10) with
        // a warning; a 2 MB item proceeds.
        if (FeedSettingsScreen.getDownloadedSize(SessionManager.getInstance()) + getCurrentItem().getSize() > limit) {
            showConfirmDialog(ShoZu.strings.format("downloadlimit.error", new String[]{UiTheme.typeLabel(this.item.getKindIndex())}, new int[0]));
        } else {
            onResult("", 0);
        }
    }

    /**
     * Mode 0 moves the download chain on (31 to the quota check, 32 to the download). Mode 53
     * carries the comment text: a non-empty text is queued as a new class-5025 record that names
     * this article's id, and an empty text just returns to this screen.
     */
    public void onResult(String commentText, int mode) {
        if (mode == 0) {
            if (this.pendingAction == 31) {
                checkDownloadQuota();
            } else if (this.pendingAction == 32) {
                resumeAfterDownload();
            }
        } else if (mode == 53) {
            if (!commentText.equals("")) {
                ItemRecord record = new ItemRecord(this.engine.getNextObjectId(), 5025L);
                record.setId(4);
                record.setTitle(commentText);
                record.setNames(new String[]{Long.toString(this.item.getId())});
                record.setCodes(new String[]{""});
                record.setAlts(new String[]{""});
                DataEvent event = new DataEvent(3, record.toRecord());
                this.engine.enqueue(event);
                // The confirmation names the provider, so listener must be set when commenting.
                ShoZu.showConfirmScreen(ShoZu.strings.getString("upload.sending"), ShoZu.strings.format("comment.confirmed", new String[]{this.listener.getName()}, new int[0]), this, DeviceInfo.createOkCommand());
                return;
            }
            MainCanvas.getInstance().setScreen(this);
        }
    }

    /**
     * Marking the image blob selected makes isStreamable true, and queuing event 11 makes
     * isDownloadPending true until cancelDownload removes it.
     */
    private void resumeAfterDownload() {
        showDetails();
        getCurrentItem().setSelected(true);
        this.engine.enqueue(new DataEvent(11, this.item.toRecord()));
    }

    /**
     * Only class-1381 objects with this article's id are handled: event 16 locks the article,
     * persists it with update event 5 and starts the player; event 7 reloads the article from the
     * engine.
     */
    public void onEvent(int id, Object sig, Object obj) {
        CogObject cogObject = (CogObject) obj;
        if (cogObject != null && cogObject.getClassId() == 1381 && cogObject.getObjectId() == this.item.getId()) {
            if (id == 16) {
                this.item.setLocked(1);
                this.engine.enqueue(new DataEvent(5, this.item.toRecord()));
                showPlayer(true);
            } else if (id == 7) {
                this.item = new Article(this.engine.getObject(1381L, cogObject.getObjectId()));
            }
        }
    }

    public void onResult(boolean doneWork, Object bundle) {
    }

    /**
     * Player-state callbacks: 0 leaves only the stop key, 1 adds pause and stop, 2 restores the
     * open key, 3 stops the player and restores the menu, back key and auto-scroll, and 5 restores
     * the menu without the open key. States 0 and 1 also hide the menu.
     */
    public void onEvent(int state, Object bundle) {
        switch (state) {
            case 0:
                removeCommand(this.extraCommand);
                addCommand2(this.stopCommand);
                clearMenu();
                return;
            case 1:
                this.commandKey = "pause";
                this.extraCommand = DeviceInfo.createConfirmCommand(this.commandKey);
                addCommand2(this.extraCommand);
                addCommand2(this.stopCommand);
                clearMenu();
                return;
            case 2:
                setOpenCommandTitle();
                this.extraCommand = DeviceInfo.createConfirmCommand(this.commandKey);
                addCommand2(this.extraCommand);
                return;
            case 3:
                this.player.stopPlayback();
                setMenu(this.menuBuilder.mainMenu);
                setOpenCommandTitle();
                this.extraCommand = DeviceInfo.createConfirmCommand(this.commandKey);
                addCommand2(this.extraCommand);
                addBackCommand();
                setAutoScroll(true);
                return;
            case 5:
                setAutoScroll(true);
                setMenu(this.menuBuilder.mainMenu);
                addBackCommand();
                return;
            default:
                return;
        }
    }

    /**
     * Only event 2 for this article's file counts, and never once the bar is in state 8, which
     * cancelDownload sets, so late progress cannot revive a cancelled bar. Progress is clamped to
     * max, and the bar moves to state 5 once current reaches the file size.
     */
    public void onProgress(int event, long session, long actor, long obj, long current, long max) {
        if (event == 2 && this.progressBar != null && this.progressBar.getState() != 8 && getCurrentItem().getFileId() == obj) {
            if (this.progressBar.getTotal() != ((int) max)) {
                this.progressBar.setTotal((int) max);
            }
            this.progressBar.setProgress(Math.min((int) current, (int) max));
            if (current >= getSize()) {
                this.progressBar.setState(5);
            }
        }
    }

    /**
     * Returns 0 when the article has no image blob.
     */
    private long getSize() {
        FilePointer p = getCurrentItem();
        if (p == null) {
            return 0;
        }
        return p.getSize();
    }

    /**
     * Left and right step to the previous or next entry in the parent list (mapped to up and down)
     * and reopen it in the same full-screen mode. Articles always release media first. Files
     * release only if the list actually moved, so the current view stays usable at either end of
     * the list.
     */
    public boolean navigate(int selector) {
        if (selector != Canvas.LEFT && selector != Canvas.RIGHT) {
            return super.navigate(selector);
        }
        ProgramCatalogueScreen feedScreen;
        if (this.sourceType != 1) {
            if (!(getParentScreen() instanceof ProgramCatalogueScreen)) {
                setParentScreen(((ListScreen) getParentScreen()).getParentScreen());
            }
            feedScreen = (ProgramCatalogueScreen) getParentScreen();
            releaseMedia();
            feedScreen.navigate(selector == Canvas.LEFT ? Canvas.UP : Canvas.DOWN); // the catalogue is a list, as the file list is
            feedScreen.showItemDetail((MediaListItem) feedScreen.getSelectedItem(), isFullScreen());
        } else {
            if (!(getParentScreen() instanceof FileSelector)) {
                setParentScreen(((ListScreen) getParentScreen()).getParentScreen());
            }
            FileSelector localScreen = (FileSelector) getParentScreen();
            if (localScreen.navigate(selector == Canvas.LEFT ? Canvas.UP : Canvas.DOWN)) {
                releaseMedia();
                localScreen.openSelected((MediaListItem) localScreen.getSelectedItem(), isFullScreen());
            }
        }
        return true;
    }

    /**
     * Keeps requesting one-step scrolls until the viewport is back at the top.
     */
    private void drainScroll() {
        while (this.viewport.y != 0) {
            scheduleScroll(1);
        }
    }

    /**
     * The bar is set to state 8 first so that onProgress ignores further updates. The connection
     * is then dropped, the queued download events removed, the partial file deleted and the
     * article unlocked and deselected before the thumbnail view returns.
     */
    public void cancelDownload() {
        this.progressBar.setState(8);
        this.progressBar.setTotal(-1);
        this.engine.disconnect();
        this.engine.removeMatchingEvents(this.item.getId(), 11);
        ProgramCatalogueScreen.deleteFile(ProgramCatalogueScreen.getPartPath(this.item));
        this.item.setLocked(0);
        getCurrentItem().setSelected(false);
        showThumbnailView();
    }

    /**
     * True while a download has been selected but the bar shows no progress yet (or no bar
     * exists).
     */
    private boolean isReadyToPlay() {
        return this.item != null && isStreamable() && (this.progressBar == null || this.progressBar.getProgress() <= 0);
    }

    /**
     * Depends on the selected flag of the image blob, which resumeAfterDownload sets and
     * cancelDownload clears.
     */
    public boolean isStreamable() {
        return this.item != null && getCurrentItem().isSelected();
    }

    /**
     * Any exception from the article is treated as not transcoding.
     */
    public boolean isTranscoding() {
        boolean inTranscode = false;
        try {
            return this.item.hasRewards();
        } catch (Exception e) {
            return inTranscode;
        }
    }

    /**
     * Without a thumbnail blob, the placeholder is chosen from the image blob's media type. A
     * thumbnail that fails to decode gives the generic thumbnail placeholder.
     */
    public static Image getItemThumbnail(Article item) {
        Image src = null;
        FilePointer p = item.getThumbnailBlob();
        if (p == null || p.getName() == null) {
            return getDefaultIcon(MediaListItem.mediaTypeOf(item.getImageBlob().getName()));
        }
        src = ImageUtils.loadImageDecoded(p.getPath() + p.getName(), UiTheme.bottomPadding, UiTheme.rightMargin);
        if (src != null) {
            return ImageUtils.fitWithin(src, UiTheme.bottomPadding, UiTheme.rightMargin);
        }
        return ShoZu.phThumbIcon;
    }

    /**
     * Unlike getDefaultThumbnail, unknown types get the generic thumbnail icon rather than the
     * image placeholder.
     */
    public static Image getDefaultIcon(int type) {
        switch (type) {
            case 0:
                return ShoZu.phImageIcon;
            case 1:
                return ShoZu.phVideoIcon;
            case 3:
                return ShoZu.phAudioIcon;
            default:
                return ShoZu.phThumbIcon;
        }
    }
}
