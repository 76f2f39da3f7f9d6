/*
 * A checklist screen for picking any of six fixed times, opened from a feed settings screen that
 * it returns to. On build it reads a comma-separated string from scratch slot 29 and divides each
 * number by 4 to get a 1-based entry, then ticks those entries. On save it reverses this with
 * (index+1)*4, writes the string back to slot 29, enqueues a setting DataEvent, reschedules
 * reminders and shows the chosen labels as the parent item's subtitle. The menu's unselect-all
 * option rebuilds the list with nothing ticked, and nothing is stored until done is chosen.
 */
import javax.microedition.lcdui.Command;

public class DownloadTimesScreen
        extends ItemListScreen
        implements CommandHandler2, MenuListener {

    private ShoZu app = null;
    private SessionManager core = null;
    private FeedSettingsScreen settingsScreen = null;
    private CheckList timeList;
    private Command backCommand2 = null;
    private MenuCommand menu;
    /**
     * Entry i is stored as (i+1)*4, so "4:00 am" is 4 and "12:00 am" is 24; the order here must
     * stay in step with that mapping.
     */
    static final String[] entries = {"4:00 am","8:00 am", "12:00 pm", "4:00 pm", "8:00 pm", "12:00 am"};

    public DownloadTimesScreen(FeedSettingsScreen parent) {
        super(ShoZu.strings.getString("downloadtimes.title"));

        this.app = ShoZu.getInstance();
        this.core = SessionManager.getInstance();

        this.settingsScreen = parent;
        this.buildMenu();
        this.initialize();
    }

    private void buildMenu() {
        menu = new MenuCommand(this, "mainMenu", null);
        menu.insertChild(new MenuCommand(0, null,
                ShoZu.strings.getString("downloadtimesetting.unselectall.opt"), this));
        menu.insertChild(new MenuCommand(1, null,
                ShoZu.strings.getString("cancel"), this));
        menu.insertChild(new MenuCommand(2, null,
                ShoZu.strings.getString("downloadtimesetting.done.opt"), this));
        removeExtraCommand();
        // Created here so that initialize can add it and handleCommand can recognise it by
        // identity.
        backCommand2 = DeviceInfo.createBackCommand();
    }

    private void initialize() {
        // False keeps the stored selection; only selectAll passes true.
        buildList(false);
        setMenu(menu);
        this.addCommand2(backCommand2);
    }

    private void buildList(boolean bUnselected) {
        // Clearing first lets selectAll rebuild the list in place instead of adding a second
        // checklist.
        clearItems();

        //  Get the times from the settings
        String curTimeStr = getDownloadTimes(core);
        
        timeList = new CheckList( ShoZu.strings.getString("downloadtimes.bodytext"), entries, this );
        // When bUnselected is true the stored value is ignored and every entry starts unticked.
        if( !bUnselected ) {
            //  Convert string to int array
            int[] intVals = parseSelectedTimes(curTimeStr);
            // The null check covers an empty stored string, for which parseSelectedTimes returns
            // null.
            for( int i = 0; intVals != null && i < intVals.length; i++ ) {
                // Stored values are 1-based after division, so 1 is subtracted; for example "8,16"
                // gives 2 and 4, which tick indexes 1 and 3 ("8:00 am" and "4:00 pm").
                timeList.setSelected( intVals[i]-1, true);
            }
        }
        
        addSpacer();
        addItems(timeList);
    }    

    private int[] parseSelectedTimes(String curTimeStr) {
        int[] intVals = null;
        // An empty string yields null rather than an empty array, and the caller's loop guards
        // against that null.
        if( !"".equals(curTimeStr) ) {
            String[] vals = TextUtils.split(curTimeStr, ',');
            int[] parsed = ShoZu.parseIntArray(vals);
            intVals = new int[parsed.length];
            for( int i = 0; i < parsed.length; i++) {
                // Integer division truncates, so a value that is not a multiple of 4 (say 10) maps
                // to the same entry as the multiple below it (8).
                intVals[i] = parsed[i]/4;
            }
        }
        return intVals;
    }

    /**
     * Returns "" after logging when reading slot 29 throws, so the list then opens with nothing
     * ticked.
     */
    public static String getDownloadTimes(SessionManager core) {
        String result = "";
        try {
            result = core.getScratchString(29);
        } catch (Exception e) {
            SessionManager.getLogger().
                    logError(DownloadTimesScreen.class, "getDownloadTimeValue()",
                    e);
        }
        return result;
    }

    public void handleCommand(Command c, boolean succeeded, Screen sourceScreen) {
        // menuCommand comes from the superclass and saves directly; back leaves without saving,
        // and any other command opens the menu.
        if (c == menuCommand) {            
            saveSelection();
        } else if (c == backCommand2) {
            this.app.showScreen(this.settingsScreen);
        }
        else {
            confirmMenu();
        }
    }

    private void saveSelection() {
        // The i-th index is paired with the i-th label, so the two arrays are treated as parallel
        // and of equal length.
        int[] selectedIndices = timeList.getSelectedIndexes();
        String[] selectedStrings = timeList.getSelectedLabels();

        int length = selectedIndices.length;
        StringBuffer hudValueSb = new StringBuffer();
        StringBuffer displayedValueSb = new StringBuffer();
        if (length > 0) {
            for( int i = 0; i < length; i++ ) {
                if( i > 0 ) {
                    hudValueSb.append(",");
                    displayedValueSb.append(",");
                }
                // Inverse of the parse step: indexes 1 and 3 become "8,16".
                hudValueSb.append( new Integer((selectedIndices[i]+1)*4) );
                displayedValueSb.append( selectedStrings[i] );
            }                
        } else {
            hudValueSb.append( "" );
            displayedValueSb.append( "" );
        }

        //  Update Setting table.
        try {
            core.setScratchString( 29, hudValueSb.toString() );
            SettingData settingObj = new SettingData(4L, hudValueSb.toString());
            core.enqueue(new DataEvent(12, settingObj));
        } catch( Exception e ) {
        }

        // Runs after slot 29 has been written.
        this.app.scheduleReminder(core);
        // The subtitle shows the display labels, for example "8:00 am,4:00 pm", not the stored
        // numbers.
        this.settingsScreen.getDownloadTimesItem().setSubtitle(displayedValueSb.toString());
        this.app.showScreen(this.settingsScreen);
    }

    public void onMenuAction( MenuCommand node ) {
        // Options are told apart by comparing their text with the same localized strings used in
        // buildMenu, not by the ids 0-2, so both places must use the same keys.
        if (node.getText().equals(ShoZu.strings.getString("downloadtimesetting.unselectall.opt"))) {
            selectAll();
        }
        else if (node.getText().equals(ShoZu.strings.getString("cancel"))) {            
            this.app.showScreen(this.settingsScreen);
        } else if (node.getText().equals(ShoZu.strings.getString("downloadtimesetting.done.opt"))) {
            saveSelection();
        }
    }

    /**
     * Despite its name this clears every tick; the stored value is untouched until done is chosen.
     */
    private void selectAll() {
        buildList(true);
    }
}
