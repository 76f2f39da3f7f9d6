/**
 * Reads a url from its XML and, on dispatch, opens it from the current screen, then reports result
 * code 1 with the stored arguments to the parent.
 */
public class UrlAction extends ListItem {

    private String url;

    public UrlAction(ResultListener2 listener, ItemSource itemSource, String key, XmlElement sourceXml) {
        super(listener, itemSource, key);
        this.url = ListItem.readString(sourceXml, "url");
    }

    public void onDispatch(long unused1, long unused2, long unused3) {
        setArgs(unused1, unused2, unused3, 0);

        ShoZu.getInstance().openUrl(this.url, this.url, MainCanvas.getInstance().getScreen());

        parent.onResult(unused1, owner.getTotalSize(), 1, args);
    }

}
