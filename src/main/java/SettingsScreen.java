/*
 * A single shared settings grid with two entries. Choosing one builds a new account or feed
 * settings screen each time and shows it, and back returns to the calling screen.
 */
import javax.microedition.lcdui.Command;

public class SettingsScreen extends GridList implements CommandHandler2 {

    private ShoZu app = null;
    MediaListItem shozuItem;
    MediaListItem feedsItem;
    
    /**
     * Created on first getInstance call without locking, so it is reused across visits.
     */
    private static SettingsScreen instance;
    
    public static SettingsScreen getInstance() {
        if (instance == null) {
            instance = new SettingsScreen();
        } 
        
        return instance;
    }

    private SettingsScreen() {
        super(ShoZu.strings.getString("settings"));
        
        this.app = ShoZu.getInstance();
        
        // Registering itself routes the grid's commands to handleCommand.
        this.setCommandListener( this );

        this.buildItems();
    }    

    private void buildItems() {
        
        shozuItem = new MediaListItem(ShoZu.accountIcon,
            ShoZu.strings.getString("settings.shozu.label"),
            "");
        this.addItem(shozuItem);
        
        feedsItem = new MediaListItem(ShoZu.settingsIcon,
            ShoZu.strings.getString("settings.feeds.label"),
            "");
        this.addItem(feedsItem);

    }

    private void handleItem(UiItem item) {    
        
        if (shozuItem.equals(item)) {
            // A new screen is built on every selection, so it starts from fresh state each time.
            AccountSettingsScreen accountSettings = new AccountSettingsScreen();
            this.app.showScreen(accountSettings);
        } else if (feedsItem.equals(item)) {
            FeedSettingsScreen feedSettings = new FeedSettingsScreen();
            this.app.showScreen(feedSettings);
        } 
    }

    public void handleCommand(Command c, boolean succeeded, Screen sourceScreen) {
        // extraCommand is the inherited select command; it acts on the currently selected grid
        // item.
        if( this.extraCommand.equals( c ) ) {
            handleItem( getSelectedItem() );
        }
        else if (c == backCommand) {
            this.returnToCallingScreen();
        }
    }    
}
