/**
 * String property of type 4, built from a value or from an XML element's "id" and "string"
 * children. getValue turns null into an empty string, and buildSpec writes the same element shape
 * back, leaving the string element empty when the value is empty. isValid returns true only when
 * the value is empty and the property is not active.
 */
public class StringProperty extends AbstractSizedEntry {

    private String value;


    public StringProperty(long elementId, String value) {

        super(elementId);
        this.value = value;
        setPropertyType(4);
    }


    public StringProperty(XmlElement elem) {

        super(elem.findChild("id").getValueAsLong());
        this.value = elem.findChild("string").getDataAsString();
        setPropertyType(4);
    }



    // Suppress NULL values
    public String getValue() {
        return value == null ? "" : value;
    }


    public XmlElement buildSpec() {

        XmlElement xe = new XmlElement("property");
        xe.addChild(new XmlElement("id", null, new Long(getId()), null));

        if (getValue().length() > 0) {
            xe.addChild(new XmlElement("string", getValue()));
        } else {
        	xe.addChild(new XmlElement("string"));
        }
        return xe;
    }


    public String toString() {
        return "String[" + getValue() + "]";
    }


    public boolean isValid() {
        // Checking for empty strings
        return getValue().length() == 0 && ! isActive();
    }

}
