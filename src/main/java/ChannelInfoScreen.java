/*
 * Shows the details of one channel list entry and offers a single action on it. The constructor
 * reads two objects from the shared session manager, one by the channel id and one by the list
 * item's user data, and uses them for the title, the background and the availability text.
 * setupCommands picks either a subscribe or a view command from the item's highlighted state, then
 * schedules a background timer task. handleCommand tells the two actions apart by their localized
 * label. Subscribing enqueues a new channel record and goes back; viewing jumps three screens up
 * the parent chain.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

/**
 * The channel detail screen is used to display information about an
 * observed channel.
 *
 */
public class ChannelInfoScreen extends ItemListScreen implements CommandHandler2, Runnable {
    private Command actionCommand;
    private SessionManager api;
    private ListEntry details;
    private MediaItem channelInfo;
    private MediaListItem channel;

    /**
     * The item's user data must be a Long, or the cast throws before any screen state is set.
     */
    public ChannelInfoScreen(MediaListItem channel, long channelId, int titleColour, Image splashScreen) {
        super("");
        api = SessionManager.getInstance();
        this.channel = channel;

        details = new ListEntry(api.getObject(1538, channelId));
        channelInfo = new MediaItem(api.getObject(1383, ((Long) channel.getUserData()).longValue()));
        channel.setState(-1);

        // An empty title falls back to the localized application title; a null title is passed on
        // unchanged.
        setTitle("".equals(channelInfo.getTitle()) ? ShoZu.strings.getString("title") : channelInfo.getTitle());
        setHighlightColor(titleColour);

        // The channel's own image is preferred, and the splash image passed in is used when it has
        // none.
        Image background = channelInfo.getImage();
        if (background == null) {
            background = splashScreen;
        }
        setBackground(background);
        setupCommands();
    }


    private void setupCommands() {
        // Items not yet highlighted get the subscribe label and highlighted ones get the view
        // label; subscribe sets the highlight, so the item shows the view label next time.
        if (!channel.isHighlighted()) {
            actionCommand = DeviceInfo.createConfirmCommand("channeldetail.subscribe.opt");
        } else {
            actionCommand = DeviceInfo.createConfirmCommand("channeldetail.view.opt");
        }

        addCommand2(actionCommand);
        //the details are filled in asynchronously by a timer task
        SessionManager.getBackgroundTimer().schedule(new CallbackTimerTask(this), 0);
    }

    /**
     * Called by the timer task to fill in the details.
     */
    void renderDetails() {
        addSpacer();

        // When the channel has no availability text, the details template is used, formatted with
        // the artist as its only argument when both are present; otherwise the template is used as
        // it is and may be null.
        String availability = channelInfo.getAvailability();
        if (availability == null || availability.length() == 0) {
            availability = details.getAvailabilityTemplate();
            String obs = channelInfo.getArtist();
            if (availability != null && obs != null) {
                availability = TextUtils.formatArgs(new String[]{obs}, new int[0], availability);
            }
        }

        addHeader(availability);
        addSpacer();

        // Adds a separator item sized from the inner width less the theme row height, with 1 and
        // the colour 0xFFFFFF.
        addItem(new ColoredItem(getInnerWidth() - UiTheme.pglb_row_height,
                1,
                0xFFFFFF));

        addSpacer();
        addHeader(ShoZu.strings.getString("channeldetail.tariff.info"));
    }

    public void handleCommand(Command command, boolean cycle, Screen screen) {

        // The label must equal one of the two localized option texts used in setupCommands; a
        // label matching neither does nothing.
        if (actionCommand.equals(command)) {
            if (actionCommand.getLabel().equals(DeviceInfo.localize("channeldetail.subscribe.opt"))) {
                subscribe();
            } else if (actionCommand.getLabel().equals(DeviceInfo.localize("channeldetail.view.opt"))) {
                viewChannel();
            }

        } else {
            super.handleCommand(command, cycle, screen);
        }
    }


    /**
     * The command is removed first so it cannot fire again while the save is pending.
     * Out-of-memory only triggers a collection and any other failure is logged, so the screen
     * always returns to its caller.
     */
    private void subscribe() {
        removeCommand(actionCommand);
        this.setStatus(ListScreen.PLEASE_WAIT_SAVE, true);
        channel.setHighlighted(true);

        try {
            // This local Channel hides the list-item field of the same name; its position is
            // copied from the channel info's duration.
            Channel channel = new Channel(api.getNextObjectId(), 5025L);
            channel.setChannelId(channelInfo.getId());
            channel.setTitle(channelInfo.getTitle());
            channel.setProviderId(channelInfo.getProviderId());
            channel.setPosition(channelInfo.getDuration());
            channel.setVisible(true);
            DataEvent e = new DataEvent(3, channel.toRecord());
            api.enqueue(e);
        }

        catch (OutOfMemoryError memErr) {
            System.gc();
        }
        catch (Throwable t) {
            SessionManager.getLogger().logError(this, "subscribeToChannel", t);
        }

        this.returnToCallingScreen();

    }

    private void viewChannel() {
        // Expects the parent chain to be two ListScreens under a SubscriptionListScreen; any other
        // shape throws ClassCastException.
        SubscriptionListScreen targetScreen = (SubscriptionListScreen) ((ListScreen) ((ListScreen) this.getParentScreen()).getParentScreen()).getParentScreen();
        // The target's parent is saved before reset and set again after it is shown, so the target
        // keeps the same parent.
        Screen myParent = targetScreen.getParentScreen();
        targetScreen.reset();
        MainCanvas.getInstance().setScreen(targetScreen);
        targetScreen.setParentScreen(myParent);
    }
}
