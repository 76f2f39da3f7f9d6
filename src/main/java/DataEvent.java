/**
 * lightweight event, with integer based event type, and an arbitrary object.
 */
public class DataEvent extends Event {
    /**
     * Stays null when the two-argument constructor is used.
     */
    private Object extra = null;

    public Object getExtra() {
        return extra;
    }

    public DataEvent(int eventType, Object eventObject) {
        super(eventType, eventObject);
    }

    /**
     * Here extra comes before eventObject, unlike the order taken by the superclass constructor.
     */
    public DataEvent(int eventType, Object extra, Object eventObject) {
        super(eventType, eventObject);
        this.extra = extra;
    }
}
