/**
 * Event built from a tag and an optional value, null when omitted.
 */
public class ValueEvent extends Event {

	public ValueEvent(Object value, int tag) {
		super(tag, value);
	}

	public ValueEvent(int tag) {
		this(null, tag);
	}
}
