/*
 * Builds the "activate" request as an XML element tree. The constructor sets the type, config id,
 * credentials and tickle address, and the setters fill in the other fields. toXml writes each
 * field as a child element in a fixed order, with long fields as Long values, and ends with a
 * device-capabilities element that holds one child per stored name/value pair.
 */
import java.util.Vector;

public class ActivateRequest extends Request {

  private long encoding;
  private long type;
  private String deviceReference;
  private long tickleType;
  private String tickleAddress;
  private String username;
  private String password;
  private long serviceId;
  private long configId;
  private String version;
  /**
   * Each element must be a two-entry String array of name and value: toXml casts every element to
   * String[] and reads indices 0 and 1.
   */
  private Vector deviceCapabilities = new Vector();

  public ActivateRequest(long type, long configId, String username, String password, String tickleAddress) {
    this.configId = configId;
    this.username = username;
    this.password = password;
    this.tickleAddress = tickleAddress;
    this.type = type;
  }

  public XmlElement toXml() {
    XmlElement result = new XmlElement("activate");
    // Fields that were never set are still written, with their default values: 0 for the long
    // fields and null for the strings.
    result.addChild(new XmlElement("encoding",null,new Long(encoding),null));
    result.addChild(new XmlElement("type",null,new Long(type),null));
    result.addChild(new XmlElement("device-reference",deviceReference));
    result.addChild(new XmlElement("tickle-type",null,new Long(tickleType),null));
    result.addChild(new XmlElement("tickle-address",tickleAddress));
    result.addChild(new XmlElement("version",version));
    result.addChild(new XmlElement("serviceid",null,new Long(serviceId),null));
    result.addChild(new XmlElement("configid",null,new Long(configId),null));
    result.addChild(new XmlElement("username",username));
    result.addChild(new XmlElement("password",password));
    XmlElement caps = new XmlElement("device-capabilities");
    String[] cap = null;
    // For example, a capability {"camera", "yes"} becomes a child element named camera with the
    // text yes.
    for (int i = 0; i < deviceCapabilities.size(); i++) {
      cap = (String[])deviceCapabilities.elementAt(i);
      caps.addChild(new XmlElement(cap[0],cap[1]));
    }
    result.addChild(caps);
    return(result);
  }

  public void setEncoding(long encoding) {
    this.encoding = encoding;
  }

  public void setTickleType(long tickleType) {
    this.tickleType = tickleType;
  }

  public void setDeviceReference(String deviceReference) {
    this.deviceReference = deviceReference;
  }

  public void setType(long type) {
    this.type = type;
  }

  public void setServiceId(long serviceId) {
    this.serviceId = serviceId;
  }

  public void setVersion(String version) {
    this.version = version;
  }

  /**
   * The vector is stored by reference. A null argument makes toXml throw a NullPointerException
   * when it calls size().
   */
  public void setDeviceCapabilities(Vector deviceCapabilities) {
    this.deviceCapabilities = deviceCapabilities;
  }

  public long getType() {
    return(type);
  }

}
