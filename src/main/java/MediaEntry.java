/**
 * A value holder for one media entry, made either of a list id, page url, file name and optional
 * date, or of a list id and an arbitrary data object. equals compares url and file name without
 * regard to case, plus the list id, and ignores the date and the data.
 */
public class MediaEntry {

private int listId;     // ID of the associated list

private String url;             private String fileName;        private long date;              private boolean hasDate;
private Object data;

public MediaEntry() {
    // Delegates with list id -9 and no urls, so hasDate stays false and date stays 0.
    this( -9, null, null);
}

public MediaEntry(int lid, String pageUrl, String imageUrl, long ts) {
    listId = lid;
    url = pageUrl;
    fileName = imageUrl;
    date = ts;
    hasDate = true;
}

public MediaEntry(int lid, String pageUrl, String imageUrl) {
    listId = lid;
    url = pageUrl;
    fileName = imageUrl;
    hasDate = false;
}

public MediaEntry(Object data) {
    // The data-only constructors leave url and fileName null and hasDate false.
    listId = -1;
    this.data =  data;
}

public MediaEntry(Object data, int listId) {
    this.listId = listId;
    this.data = data;
}

public String getUrl() {
    return url;
}

public int getListId() {
    return listId;
}

public String getFileName() {
    return fileName;
}

public long getDate() {
    return date;
}

public boolean hasDateValue() {
    return hasDate;
}

public Object getData() {
    return data;
}

public boolean equals (Object entry) {
    if (entry == null)
        return false;

    // A non-MediaEntry argument makes this cast throw ClassCastException instead of returning
    // false.
    MediaEntry mentry = (MediaEntry)entry;

    // Two null urls count as equal, while null against non-null counts as different; the file name
    // check below works the same way.
    if (url == null ? mentry.getUrl() != null : !url .equalsIgnoreCase( mentry.getUrl() ))
        return false;

    if (fileName == null ? mentry.getFileName() != null : !fileName.equalsIgnoreCase( mentry.getFileName() ))
        return false;

    if (listId != mentry.getListId())
        return false;

    return true;
}

public String toString() {
    StringBuffer strBuf = new StringBuffer();
    strBuf.append("li=" + listId + ";");
    strBuf.append("url=" + url + ";");
    strBuf.append("fn=" + fileName + ";");
    // The date is printed even when hasDate is false, in which case it shows 0.
    strBuf.append("date=" + date);
    return strBuf.toString();
}

} // class MediaEntry
