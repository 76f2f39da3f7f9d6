/*
 * A date property (type 5) that keeps milliseconds in its natural value and exchanges whole
 * seconds counted from an offset of 631152000000 ms. setSeconds(10) stores 631152010000, and
 * getSeconds then returns 10. The divisions truncate toward zero, so any leftover milliseconds are
 * dropped.
 */
import java.util.Date;

public class DateValue extends NaturalValue {

  public DateValue(long objectId, long recordId) {
    super(objectId, recordId);
    setPropertyType(5L);
  }

  /**
   * The record id is fixed at 0. The spec must contain "id" and "date" children, and the date is
   * read as seconds.
   */
  public DateValue(XmlElement spec) {
    super(spec.findChild("id").getValueAsLong(), 0);
    setSeconds(spec.findChild("date").getValueAsLong());
    setPropertyType(5L);
  }

  // Seconds since 1990-01-01 UTC (631152000000 ms after the Java epoch).
  public long getSeconds() {
    return (getNatural() - 631152000000L)/1000;
  }

  public long getTime() {
    return getNatural();
  }

  public void setSeconds(long seconds) {
    setNatural((631152000000L + (seconds*1000)));
  }

  /**
   * This is the same conversion as getSeconds, applied to a raw millisecond time instead of the
   * stored value.
   */
  static public long toSeconds(long time) {
    return (time - 631152000000L)/1000;
  }

  public String toString() {
    return "Date[" + toDateString() + "]";
  }

  public String toDateString() {
    return new Date(getNatural()).toString();
  }

  public XmlElement buildSpec() {
    XmlElement result = new XmlElement("property");
    result.addChild(new XmlElement("id",null,new Long(getId()),null));
    result.addChild(new XmlElement("date",null,new Long(getSeconds()),null));
    return result;
  }
  
}
