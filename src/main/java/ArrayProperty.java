/*
 * Holds an id, an element type and a list of property values, and converts them to and from an XML
 * "property" element that has an "id" child and an "array" child with one "el" per element. Only
 * element type 2 is read or written with content, as a StringProperty whose value sits in a
 * "string" child. For other types the XML constructor adds no elements, and buildSpec writes one
 * empty "el" per element. Every constructor sets property type 8, directly or through delegation.
 */
import java.util.Vector;

public class ArrayProperty extends AbstractSizedEntry {

private long type;

private Vector elements;

public ArrayProperty(long id, long type, Vector elements) {
    super(id);

    this.type = type;
    this.elements = elements;

    setPropertyType(8);
    if (elements.size() > 1) {
        onMultipleElements();
    }
} // Constructor

public ArrayProperty(long id, long type) {
    this(id, type, new Vector());
} // Constructor

public ArrayProperty(XmlElement propElement) {
    // The id is read first because the superclass constructor call must come before any other
    // statement.
    super(propElement.findChild("id").getValueAsLong()); // ID: number
    XmlElement arrElement = propElement.findChild("array");
    // The type has to be set before the loop, because the switch below reads it through getType().
    setType(arrElement.findChild("type").getValueAsLong()); // type: arrtag
    setPropertyType(8);
    elements = new Vector();
    Vector items = arrElement.findChildren("el");
    if (items != null) {
        XmlElement item;
        for (int i = 0; i < items.size(); i++) {
            item = (XmlElement)items.elementAt(i);
            switch ((int)getType()) {
                case 2:
                    // Elements read from XML always get id 0, whatever ids they had when written.
                    elements.addElement(new StringProperty(0,
                                                          item.findChild("string").getDataAsString()));
                    break;
                default:
                    break;
            }
        }
    }
} // XmlElement Constructor

public void setType(long type) {
    this.type = type;
} // setType()

public long getType() {
    return type;
} // getType()

public Vector getElements() {
    return elements;
} // getElements()

// Called when the array starts with more than one element; does nothing
private void onMultipleElements() {

}

public XmlElement buildSpec() {

    XmlElement me = new XmlElement("property");
    me.addChild(new XmlElement("id", null, new Long(getId()), null));

    XmlElement arrayTag = new XmlElement("array");
    arrayTag.addChild(new XmlElement("type", null, new Long(getType()), null));

    XmlElement arrayItem;
    String data;

    for (int i = 0; i < elements.size(); i++) {
        arrayItem = new XmlElement("el");
        switch ((int)getType()) {
            case 2:
                    // When the type is 2, every element must be a StringProperty, or this cast
                    // throws ClassCastException.
                    data = ((StringProperty)elements.elementAt(i)).getValue();
                // An empty value produces a "string" element with no data rather than one holding
                // an empty string.
                if (data.length() > 0) {
                    arrayItem.addChild(new XmlElement("string",
                                                      data));
                } else {
                    arrayItem.addChild(new XmlElement("string"));
                }
                break;
            default:
                break;
        }
        // The "el" is added even for types with no case, so the element count always matches the
        // list size.
        arrayTag.addChild(arrayItem);
    }
    me.addChild(arrayTag);
    return me;
}

public String toString() {
    StringBuffer strBuf = new StringBuffer("Array[");
    for (int i = 0; i < elements.size(); i++) {
        if (i > 0)
            strBuf.append(";");
        // Each entry is written as index=value using the element's own toString, so two elements
        // give "Array[0=a;1=b]".
        strBuf.append(i).append("=").append(elements.elementAt(i));
    }
    strBuf.append("]");
    return strBuf.toString();
}

public boolean isValid() {
    // The result is true only while the list is empty and isActive() is false, so adding any
    // element makes it false.
    return elements.size() == 0 && !isActive();
}
}
