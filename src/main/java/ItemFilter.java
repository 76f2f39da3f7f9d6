/**
 * Declares a single test that decides whether an XmlElement is accepted.
 */
public interface ItemFilter
{
    boolean accepts(final XmlElement element);
}
