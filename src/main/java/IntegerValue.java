/**
 * An integer property (type 1) that keeps its value in the natural field. It is created empty from
 * ids, or from a spec with "id" and "integer" children, and buildSpec writes it back in that same
 * shape.
 */
public class IntegerValue extends NaturalValue {

  public IntegerValue(long objectId, long recordId) {
    super(objectId, recordId);
    setPropertyType(1L);
  }

  public IntegerValue(XmlElement spec) {
    super(spec.findChild("id").getValueAsLong(), 0);
    setNatural(spec.findChild("integer").getValueAsLong());
    setPropertyType(1L);
  }

  public XmlElement buildSpec() {
    XmlElement result = new XmlElement("property");
    result.addChild(new XmlElement("id",null,new Long(getId()),null));
    result.addChild(new XmlElement("integer",null,new Long(getNatural()),null));
    return(result);
  }

}
