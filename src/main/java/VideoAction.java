/*
 * A list item that plays a video file named in its XML description. On dispatch it first reports
 * the folder, book and section ids, the owner's total size and code 8 to its parent. It then opens
 * a VideoPlayer over the current screen and starts playback.
 */
import javax.microedition.lcdui.Canvas;

public class VideoAction extends ListItem {

private FilePointer videoFile;

public VideoAction(ResultListener2 parent, ItemSource owner, String name,
                   XmlElement src, FilePointer[] fileKit) {
    super(parent, owner, name);

    // The "videofile" entry of the XML is resolved against the given file kit.
    videoFile = ListItem.readItem(src, "videofile", fileKit);
}

/**
 * Reports the action to the parent, then opens a video player on the file.
 */
public void onDispatch(long folderId, long bookId, long sectionId) {
    setArgs(folderId, bookId, sectionId, 0);
    parent.onResult(folderId,
                               owner.getTotalSize(),
                               8L,
                               args);
    VideoPlayer vidForm = new VideoPlayer(
            MainCanvas.getInstance().getScreen(),
            Canvas.KEY_NUM0,
            owner.getRootItem());
    vidForm.setActions(folderId, bookId, sectionId);
    // The player becomes the current screen before playback starts.
    MainCanvas.getInstance().setScreen(vidForm);
    // The path and the name are joined directly, so the path must already end with its separator.
    vidForm.playMedia(videoFile.getPath() + videoFile.getName(), null);
}
}
