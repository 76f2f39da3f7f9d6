/*
 * Lets the user choose one of two ways to show download information, and keeps the choice as the
 * index stored in scratch setting 27. The constructor builds a save command, a back command and a
 * one-choice checklist preselected from the stored index. Save stores the first selected index,
 * copies the matching label into the subtitle of the calling FeedSettingsScreen's download-info
 * item and returns to that screen. Back returns without storing anything.
 */
import javax.microedition.lcdui.Command;

/**
 * Static form used for choosing the way the status message on a download is
 * displayed to the user (e.g. time to completion vs File size).
 * 
 */
public class DownloadInfoForm extends ItemListScreen implements CommandHandler2 {
    private ShoZu app=null;
    private SessionManager core=null;
    private FeedSettingsScreen downloadInfo=null;
    private Command saveCommand=null;
    private Command cancelCommand=null;
    private CheckList choice;
    
    /**
     * The label order defines the stored value: index 0 is the time estimate, index 1 the file
     * size.
     */
    private static final String[] OPTION_LABELS={
        ShoZu.strings.getString("downloadinfo.timeestimate.opt"),
        ShoZu.strings.getString("downloadinfo.filesize.opt")
    };
    
    

    public DownloadInfoForm(FeedSettingsScreen downloadInfo){
        super(ShoZu.strings.getString("downloadinfo.title"));
        this.app=ShoZu.getInstance();
        this.core=SessionManager.getInstance();
        this.downloadInfo=downloadInfo;
        createCommands();
        buildUi();
    }
    
    private void createCommands(){
        saveCommand=DeviceInfo.createPositiveCommand("zucast.save.opt");
        cancelCommand=DeviceInfo.createBackCommand();
    }
    
    private void buildUi(){
        clearItems();
        addCommand2(saveCommand);
        addCommand2(cancelCommand);
        choice=new CheckList(
            ShoZu.strings.getString("downloadinfo.bodytext"),
            OPTION_LABELS, this, 1);
        // The stored index picks the initially checked entry, so the screen reopens showing the
        // saved choice.
        choice.setSelected(getSelectedIndex(core), true);
        addSpacer();
        addItems(choice);
    }
    
    /**
     * This is static so other screens can read the setting without building the form. Any failure
     * while reading falls back to 0, the first option.
     */
    public static int getSelectedIndex(SessionManager core){
        try{
            // setting 27 holds the chosen download info option
            return (int)core.getScratchLong(27);
        }catch(Exception e){
            return 0;
        }
    }
    
    public static String getSelectedOption(SessionManager core){
        // Maps the stored index to its label; the save handler shows this text as the subtitle.
        return OPTION_LABELS[getSelectedIndex(core)];
    }
    
    public void handleCommand(Command c, boolean flag, Screen s){
        if(c==saveCommand){
            // The selection is stored before the subtitle is read, so getSelectedOption already
            // returns the new choice.
            saveSelection();
            downloadInfo.getDownloadInfoItem().setSubtitle(getSelectedOption(core));
            
            app.showScreen(downloadInfo);
        }else if(c==cancelCommand){
            app.showScreen(downloadInfo);
        }
    }

   private void saveSelection(){
       int[] selected=choice.getSelectedIndexes();
       
       // With nothing selected, the stored value is left as it was. Write errors are swallowed,
       // which also keeps the previous setting.
       if (selected.length > 0) {
            try {
                core.setScratchLong(27, selected[0]);
            } catch (Exception e) {
            }
       }
    }
}
