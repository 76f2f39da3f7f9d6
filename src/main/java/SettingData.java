/**
 * Holds a setting's numeric id, string value and time. It is built directly or parsed from an
 * XmlElement whose "id", "time" and "vl" children are each optional; any that are missing keep
 * their default of 0 or null. toXml writes a "setting" element with the same three children, but
 * the time it writes is the current clock passed through DateValue.toSeconds, not the stored time
 * field. The time field can be read only through toString.
 */
public class SettingData {
    private String value;
    private long id;
    private long time;

    public SettingData(long nameId, String valueText) {
        this.id = nameId;
        this.value = valueText;
    }

    public SettingData(XmlElement xmlElement) {
        XmlElement attributeElement = null;
        attributeElement = xmlElement.findChild("id");
        if (attributeElement != null) {
            id = attributeElement.getValueAsLong();
        }
        attributeElement = xmlElement.findChild("time");
        if (attributeElement != null) {
            time = attributeElement.getValueAsLong();
        }
        attributeElement = xmlElement.findChild("vl");
        if (attributeElement != null) {
            value = attributeElement.getDataAsString();
        }
    }

    public XmlElement toXml() {
        XmlElement tempElement = null;

        XmlElement xmlElement = new XmlElement("setting");

        tempElement = new XmlElement("time", null, new Long(DateValue.toSeconds(System
                .currentTimeMillis())), null);
        xmlElement.addChild(tempElement);

        tempElement = new XmlElement("id", null, new Long(getId()), null);
        xmlElement.addChild(tempElement);

        tempElement = new XmlElement("vl", getValue());
        xmlElement.addChild(tempElement);

        return xmlElement;
    }

    public long getId() {
        return id;
    }

    public String getValue() {
        return value;
    }

    public String toString() {
        return "CogSettingData[id=" + id + ";value=" + value + ";time=" + time + "]";
    }
}
