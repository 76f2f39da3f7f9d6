/**
 * Base for requests; each subclass supplies its own XML form through toXml.
 */
public abstract class Request {

  public abstract XmlElement toXml();
}
