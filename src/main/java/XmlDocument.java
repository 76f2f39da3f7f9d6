/*
 * Holds one parsed XmlElement root along with the key and value tables and the cipher object used
 * when parsing and serializing. Parsing replaces the root, while serialize writes any given
 * element and leaves the root unchanged.
 */
import java.util.Hashtable;

public class XmlDocument {

    private XmlElement root;
    private Hashtable keyTable;
    private Hashtable valueTable;
    private Rc4Cipher cipher = new Rc4Cipher();

    public XmlElement getRoot() {
        return root;
    }

    public void setKeyTable(Hashtable table) {
        keyTable = table;
    }

    public void setValueTable(Hashtable table) {
        valueTable = table;
    }

    public Rc4Cipher getCipher() {
        return cipher;
    }

    public XmlElement parse(byte[] xml, boolean rawXml, boolean compact) throws Exception {
        return parse(new String(xml), rawXml, compact);
    }

    public XmlElement parse(String xml, boolean rawXml, boolean compact) throws Exception {
        if (rawXml) {
            // Raw input must contain the header. The first header-length characters are then
            // dropped, which removes the header when the text starts with it.
            int pos = xml.indexOf("<?xml version=\"1.0\" encoding=\"US-ASCII\"?>");
            if (pos <= -1) {
                throw new Exception("Badly formed XML");
            }
            xml = xml.substring("<?xml version=\"1.0\" encoding=\"US-ASCII\"?>".length());
        }
        // The cipher is handed to XmlElement only in compact mode; otherwise null is passed.
        root = new XmlElement(xml, valueTable, compact ? cipher : null);
        return root;
    }

    public XmlElement parse(byte[] xml, ItemFilter filter) throws Exception {
        root = new XmlElement(new String(xml),
                              valueTable, filter);
        return root;
    }

    public String serialize(XmlElement root, boolean appendHeader, boolean compressed) {
        StringBuffer ret = new StringBuffer();
        if (appendHeader) {
            ret.append("<?xml version=\"1.0\" encoding=\"US-ASCII\"?>");
        }
        // The key table, and the cipher when compressed is set, go to the element's serializer; in
        // this class the value table is used only when parsing.
        ret.append(root.serialize(keyTable, compressed ? cipher : null));
        return ret.toString();
    }

    public void clear() {
        root = null;
    }
}
