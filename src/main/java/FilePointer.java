/**
 * Information about a file.
 * Property element: a file to be used to identify the given content. May either point
 * to a resolvable location, or include the file following the property envelope
 *
 */

public class FilePointer extends AbstractSizedEntry
{
    private long fileId;
    private String name;
    private String path;
    private String url;
    private String mime;
    private long size;
    private boolean selected = false;

    /**
     * isFileFollows is true only when this equals exactly 1.
     */
    private long fileFollows;

    /**
     * Leaves url and mime null; the property type is always set to 9.
     */
    public FilePointer(long id, long fileFollows, String path, String name, long size, long fileId)
    {
        super(id);
        this.setPropertyType(9L);
        this.fileFollows = fileFollows;
        this.path = path;
        this.name = name;
        this.size = size;
        this.fileId = fileId;
    }

    /**
     * Only the id and property type are set; every other field keeps its default.
     */
    public FilePointer(long id)
    {
        super(id);
        this.setPropertyType(9L);
    }

    public FilePointer(XmlElement entry)
    {
        // Each child element is dereferenced directly, so the entry must contain id and all seven
        // file children.
        super(entry.findChild("id").getValueAsLong());

        XmlElement file = entry.findChild("file");
        fileId = file.findChild("fileid").getValueAsLong();
        size = file.findChild("size").getValueAsLong();
        name = file.findChild("name").getDataAsString();
        url = file.findChild("url").getDataAsString();
        path = file.findChild("path").getDataAsString();
        mime = file.findChild("mime").getDataAsString();
        fileFollows = file.findChild("filefollows").getValueAsLong();

        this.setPropertyType(9L);

        // Runs after all fields are read, so name and path may be replaced by their rewritten
        // values.
        resolveThumbnailPath();
    }

    /**
     * Entries whose path contains a '$' get a name built from the file id
     * and a path in the local thumbnail cache.
     */
    private void resolveThumbnailPath()
    {
        // Example: file id 42 with name "a.png" becomes "42.png", and a name without a dot becomes
        // "42.jpg". The cache folder is the storage dir, the path's hash made positive in hex (255
        // gives "ff"), and "cogthumb/".
        String ext = ".jpg";

        if (path != null && path.indexOf("$") > -1)
        {
            int pos = -1;

            if ((pos = this.name.indexOf('.')) > -1)
            {
                ext = this.name.substring(pos);
            }

            this.name = fileId + ext;//build an appropriate filename from the fileid

            int id = path.hashCode();
            if (id < 0)
            {
                id *= -1;
            }

            if (ConnectionFactory.useAltCache)
            {
                path = "rms://";
            }
            else
            {
                path = ConnectionFactory.getStorageDir() +
                       Integer.toHexString(id)
                       + "cogthumb/";
            }
        }
    }


    public long getFileId()
    {
        return this.fileId;
    }

    public String getName()
    {
        return name;
    }

    public String getPath()
    {
        return path;
    }

    public long getSize()
    {
        return size;
    }

    public boolean isFileFollows()
    {
        return fileFollows == 1L;
    }

    public void setSelected(boolean yesNo)
    {
        selected = yesNo;
    }

    public String getMime()
    {
        return this.mime;
    }

    public boolean isSelected()
    {
        return this.selected;
    }

    /**
     * Writes the same element layout the XML constructor reads, using the current, possibly
     * rewritten, name and path.
     */
    public XmlElement buildSpec()
    {
        XmlElement entry = new XmlElement("property");
        entry.addChild(new XmlElement("id", null, new Long(this.getId()), null));

        XmlElement file = new XmlElement("file");

        file.addChild(new XmlElement("fileid", null, new Long(fileId), null));
        file.addChild(new XmlElement("size", null, new Long(size), null));
        file.addChild(new XmlElement("name", name));
        file.addChild(new XmlElement("url", url));

        file.addChild(new XmlElement("path", path));
        file.addChild(new XmlElement("mime", mime));
        file.addChild(new XmlElement("filefollows", null, new Long(fileFollows), null));
        entry.addChild(file);
        return entry;
    }

    public boolean isValid()
    {
        return false;
    }

    public String toString()
    {
        return "FilePointer[path=" + getPath() + ";name=" + getName() + ";fileFollows=" + fileFollows + "]";
    }

}
