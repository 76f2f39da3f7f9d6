public class TypedProperty
  extends StringProperty
{
  private long typeId = 0;

  public TypedProperty(long id, long typeId, String value)
  {
    super(id, value);
    this.typeId = typeId;
    setPropertyType(6L);
  }

  public TypedProperty(XmlElement e)
  {
    // Reads the id, plus the string and type from the typedstring child. This is the same layout
    // buildSpec writes.
    super(e.findChild("id").getValueAsLong(), e.findChild("typedstring").findChild("string").getDataAsString());
    typeId = e.findChild("typedstring").findChild("type").getValueAsLong();
    setPropertyType(6L);
  }

  public long getTypeId()
  {
    return typeId;
  }

  public String toString()
  {
    return "Type:" + typeId + " " + getValue();

  }

  /**
   * Produces property/id plus typedstring/type and string, the layout the XML constructor reads
   * back.
   */
  public XmlElement buildSpec()
  {
    XmlElement p = new XmlElement("property");
    p.addChild(new XmlElement("id", null, new Long(getId()), null));
    XmlElement ts = new XmlElement("typedstring");
    // An empty value still writes an empty string element, so type and string are always present.
    if (getValue().length() > 0)
    {
      ts.addChild(new XmlElement("type", null, new Long(getTypeId()), null));
      ts.addChild(new XmlElement("string", getValue()));
    }
    else
    {
      ts.addChild(new XmlElement("type", null, new Long(getTypeId()), null));
      ts.addChild(new XmlElement("string"));
    }
    p.addChild(ts);
    return p;
  }

  public boolean isValid()
  {
    // True only for an empty value on an inactive property.
    return (getValue().length() == 0 && !isActive());

  }
}
