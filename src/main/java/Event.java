/**
 * <p>
 * lightweight event, with integer based event type, and an arbitrary object.
 * </p>
 */
public class Event {

    private Object eventObject;
    private int eventType;
    /**
     * Zero until setEventId is called; PersistentEventQueue.popIfFirst compares the queue head
     * against this id.
     */
    private int eventId;

    public Event(int eventType, Object eventObject) {
        this.eventType = eventType;
        this.eventObject = eventObject;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    public int getEventType() {
        return eventType;
    }

    public Object getEventObject() {
        return eventObject;
    }

    public int getEventId() {
        return eventId;
    }

    public String toString() {
        // String concatenation prints a null event object as null rather than throwing.
        return this.getClass().getName() + "[eventId=" + eventId + " eventType="
                + eventType + " eventObject=" + eventObject + "]";
    }
}
