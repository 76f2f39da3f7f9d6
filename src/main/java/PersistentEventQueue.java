/*
 * Event queue that mirrors its contents into a change log held by SessionManager, so queued events
 * can be restored when a new queue is built. The constructor replays that log into DataEvents for
 * types 2, 3, 4, 5 and 11. addLast applies each event to the session, then queues it and rewrites
 * the whole log. takeBlocking only peeks at the head, so consumers remove it later, for example
 * with popIfFirst, and pause and resume gate those consumers.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * <p>
 * A thread safe queue Acts as a producer and consumer.
 * </p>
 */
public class PersistentEventQueue extends EventQueue {

    private SessionManager context = null;
    /**
     * Read by takeBlocking, which holds back the head item while this is true; the constructor can
     * start the queue already paused.
     */
    private boolean paused = false;

    public PersistentEventQueue(SessionManager context, boolean paused) {
        this.paused = paused;
        this.context = context;
        // Replays the stored change log during construction, so earlier events are back in their
        // saved order before any new ones arrive.
        loadFromStorage();
    }

    private synchronized void loadFromStorage() {
        try {
            final byte[] data = context.readFileChangeLog();
            if (data != null && data.length > 0) {
                final ByteArrayInputStream bos = new ByteArrayInputStream(data);
                DataInputStream dos = null;

                try {
                    dos = new DataInputStream(bos);
                    int eventId = 0;
                    long objectId = 0;

                    long classId = 0, propertyId = 0;

                    CogObject newObject = null;

                    // read records until the end of the stream
                    while (true) {
                        // Each record is one int event type followed by three longs (class id,
                        // object id, property index), as saveToStorage writes them. The loop ends
                        // when readInt runs out of data and throws EOFException, an IOException
                        // caught below. Any other failure also stops the replay and keeps the
                        // events already queued.
                        eventId = dos.readInt();
                        classId = dos.readLong();
                        objectId = dos.readLong();
                        propertyId = dos.readLong();

                        switch (eventId) {
                            case 2:
                                // Type 2 builds a new object from the class state the session
                                // holds; types 3, 5 and 11 look up the existing object instead.
                                newObject = new CogObject(5025L, classId, objectId,
                                        context.getClassState(classId));
                                // Calls EventQueue.addLast directly, so replayed events are not
                                // applied to the session again and do not rewrite the log while it
                                // is being read.
                                super.addLast(new DataEvent(eventId, newObject));
                                break;
                            case 3:
                                newObject = context.getObject(classId, objectId);
                                super.addLast(new DataEvent(eventId, newObject));
                                break;
                            case 4:
                                newObject = new CogObject(5025L, classId, objectId);
                                super.addLast(new DataEvent(eventId, newObject));
                                break;
                            case 5:
                                newObject = context.getObject(classId, objectId);
                                // saveToStorage writes -1 when no property qualified, so a
                                // negative index restores nothing. Types 2, 3 and 4 are saved with
                                // 0 and do not use it.
                                if (propertyId >= 0)
                                    newObject.getProperty(propertyId).activate();
                                super.addLast(new DataEvent(eventId, newObject));
                                break;
                            case 11:
                                newObject = context.getObject(classId, objectId);
                                if (propertyId >= 0)
                                    ((FilePointer) newObject.getProperty(propertyId)).setSelected(true);
                                super.addLast(new DataEvent(eventId, newObject));
                                break;
                        }
                    }
                } catch (IOException ignored) {
                }
            }
        } catch (Exception ignored) {
        }

    }

    private synchronized void saveToStorage() {
        // Works on a snapshot and rewrites the whole log each time. Entries that are not
        // DataEvents holding a CogObject are left out.
        final Object[] arr = toArray();

        if (arr.length > 0) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            for (int i = 0; i < arr.length; i++) {
                if (arr[i] instanceof DataEvent) {
                    DataEvent de = (DataEvent) arr[i];
                    if (de.getEventObject() instanceof CogObject) {

                        final CogObject cogObject = (CogObject) de.getEventObject();

                        try {
                            dos.writeInt(de.getEventType());
                            dos.writeLong(cogObject.getClassId());
                            dos.writeLong(cogObject.getObjectId());
                            // Only types 5 and 11 record a property index: the first active
                            // property for 5, or the first selected FilePointer for 11.
                            if (de.getEventType() == 5
                                    || de.getEventType() == 11)
                                for (int j = 0; j < cogObject.getPropertyCount(); j++) {
                                    if (de.getEventType() == 5
                                            && cogObject.getProperty(j).isActive()
                                            || de.getEventType() == 11
                                            && cogObject.getProperty(j) instanceof FilePointer
                                            && ((FilePointer) cogObject.getProperty(j))
                                            .isSelected()) {
                                        dos.writeLong(j);
                                        break;
                                    }
                                    if (j == cogObject.getPropertyCount() - 1) // none is: the record still holds a property id
                                        dos.writeLong(-1);
                                }
                            else
                                dos.writeLong(0);

                        } catch (Exception ignored) {
                        }
                    }
                }
            }

            try {
                dos.flush();
                // The log is replaced as a single byte array, and a failed write is swallowed.
                context.writeFileChangeLog(bos.toByteArray());
            } catch (Exception ignored) {
            } finally {
                try {
                    if (dos != null)
                        dos.close();
                } catch (Exception ignored) {
                } finally {
                    dos = null;
                }
                try {
                    if (bos != null)
                        bos.close();
                } catch (IOException ignored) {
                } finally {
                    bos = null;
                }
            }
        } else {
            // An empty queue clears the log by writing zero bytes, except while the session state
            // is 2, when the stored log is left as it is.
            if (context.getState() != 2) {

                context.writeFileChangeLog(new byte[0]);
            }
        }
    }

    /**
     * Adds the object to the event queue
     */
    public synchronized void addLast(Object value) {
        // Values that are not DataEvents are still queued and trigger a save, but saveToStorage
        // skips them, so they are not restored by loadFromStorage.
        if (value instanceof DataEvent) {
            DataEvent dataEvent = (DataEvent) value;
            // Each event is applied to the session before it is queued: 2 defines a class, 5
            // updates, 3 and 14 persist, and 4 deletes. Type 14 is written to the log but not
            // rebuilt by loadFromStorage.
            switch (dataEvent.getEventType()) {
                case 2:
                    context.defineClass((CogObject) dataEvent.getEventObject());
                    break;
                case 5:
                    context.updateObject((CogObject) dataEvent.getEventObject(), true);
                    break;
                case 3:
                    context.persistObject((CogObject) dataEvent.getEventObject());
                    break;
                case 4:
                    context.deleteObject((CogObject) dataEvent.getEventObject());
                    break;
                // placed second in the queue
                case 1:
                    // Types 1 and 6 go through insertSecond and return without saving.
                    // loadFromStorage has no case for them, so they are skipped on replay.
                    insertSecond(value);
                    return;
                case 6:
                    insertSecond(value);
                    return;
                case 14:
                    context.persistObject((CogObject) dataEvent.getEventObject());
                    break;
            }
        }
        super.addLast(value);
        saveToStorage();
    }

    public synchronized void pause() {
        SessionManager.getLogger().log(0, "cre is paused");
        paused = true;
        // Wakes one waiting thread so that a consumer in takeBlocking rechecks the flag.
        notify();
    }

    public synchronized void resume() {
        paused = false;
        notify();
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * Returns the first item without removing it, blocking while empty or paused
     */
    public synchronized Object takeBlocking() throws Exception {
        // circle while empty or paused
        while (isEmpty()) {
            wait();
        }

        while (isPaused() || isEmpty()) { // emptied while paused: wait for the next item
            wait();
        }

        // The head stays in the queue; the consumer has to remove it afterwards, for example with
        // popIfFirst.
        return peekFirst();
    }

    public synchronized boolean containsEvent(int eventType, long objectId) {
        final Object[] arr = toArray();
        for (int i = 0; i < arr.length; i++) {
            if (arr[i] instanceof DataEvent) {
                DataEvent de = (DataEvent) arr[i];
                if (de.getEventType() == eventType
                        && ((CogObject) de.getEventObject()).getObjectId() == objectId) {
                    return true;
                }
            }
        }
        return false;
    }

    public synchronized void removeFirstMatch(long objectId) {
        Object[] arr = toArray();

        for (int i = 0; i < arr.length; i++) {
            // Every queued element is cast to DataEvent, so this method requires all entries to be
            // DataEvents.
            DataEvent de = (DataEvent) arr[i];
            if (de.getEventType() == 3
                    && ((CogObject) de.getEventObject()).getObjectId() == objectId) {
                try {
                    // The snapshot index matches the live queue because the whole method holds the
                    // monitor. Only the first type-3 match is removed, and its object is also
                    // deleted from the session.
                    this.takeAt(i);
                    context.deleteObject(((CogObject) de.getEventObject()));
                    saveToStorage();
                } catch (Exception ignored) {
                }
                return;
            }
        }
    }

    public synchronized void removeMatching(long objectId, int typeId) {
        Object[] arr = toArray();

        for (int i = 0; i < arr.length; i++) {
            DataEvent de = (DataEvent) arr[i];
            if (de.getEventType() == typeId
                    && ((CogObject) de.getEventObject()).getObjectId() == objectId) {
                try {
                    // Works like removeFirstMatch but for any type, and the session object is
                    // kept.
                    this.takeAt(i);
                    saveToStorage();
                } catch (Exception ignored) {
                }
                return;
            }
        }
    }

    public synchronized boolean isFirst(long objectId) {
        try {
            // An empty queue makes peekFirst throw; that is logged and reported as false.
            return ((CogObject) ((DataEvent) this.peekFirst()).getEventObject())
                    .getObjectId() == objectId;
        } catch (Exception e) {
            SessionManager.getLogger().logError(this, "isFirst()", e);
            return false;
        }
    }

    public synchronized void clearQueue() {
        Object[] arr = toArray();
        // Walks from the back to the front and deletes from the session each object whose type-3
        // event is queued, before the queue is emptied.
        for (int i = arr.length; i > 0; i--) {
            DataEvent de = (DataEvent) arr[i - 1];
            if (de.getEventType() == 3) {
                context.deleteObject(((CogObject) de.getEventObject()));
            }
        }
        // reset does not notify waiting threads. The save that follows writes an empty log unless
        // the session state is 2.
        this.reset();
        saveToStorage();
    }

    public synchronized int countType(int typeId) {
        int count = 0;
        Object[] arr = toArray();
        for (int i = 0; i < arr.length; i++) {
            if (arr[i] instanceof DataEvent && ((DataEvent) arr[i]).getEventType() == typeId) {
                count++;
            }
        }
        return count;
    }

    public synchronized Vector getObjectsOfType(int eventType) {
        Vector v = new Vector();
        Object[] arr = toArray();
        for (int i = 0; i < arr.length; i++) {
            if (arr[i] instanceof DataEvent) {
                DataEvent de = (DataEvent) arr[i];
                if (de.getEventType() == eventType) {
                    // Payloads are returned in queue order, front first.
                    v.addElement(de.getEventObject());
                }
            }
        }
        return v;
    }

    public synchronized void popIfFirst(int eventId) {
        try {
            // Removes the head only when its event id matches. On an empty queue peekFirst throws
            // and the exception is ignored, and the log is rewritten either way.
            if (((DataEvent) peekFirst()).getEventId() == eventId)
                pop();
        } catch (Exception ignored) {
        }
        saveToStorage();
    }
}
