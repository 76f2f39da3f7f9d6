import java.util.Vector;

/**
 * Schedules the sponsored items (adverts, record class 1792 ScheduleRecord)
 * shown in a screen's advert slot, builds the menu of their calls to action
 * and keeps their sent / clicked counters until they are flushed to the server.
 */
public class LibraryScheduler implements ResultListener2 {

    private static LibraryScheduler instance;

    /** the schedule records shown since the last flush, with their counters */
    private Vector pending = new Vector();

    private LibraryScheduler() {
    }

    public static synchronized LibraryScheduler getInstance() {
        if (instance == null) {
            instance = new LibraryScheduler();
        }
        return instance;
    }

    /**
     * Picks the advert for a slot: of the schedule records that are available
     * now and target the slot, site and channel, the one sent least often.
     *
     * @param slotKind the kind of slot (1 home, 2 destination, 4 catalogue).
     * @param siteId the site id, or 0 for any.
     * @param channelId the channel id, or 0 for any.
     * @return the advert, counted as sent, or null if there is none.
     */
    public synchronized ScheduleRecord selectLibrary(long slotKind, long siteId, long channelId) {
        CogObject[] records = SessionManager.getInstance().getObjects(1792L);
        ScheduleRecord selected = null;
        for (int i = 0; i < records.length; i++) {
            ScheduleRecord candidate = new ScheduleRecord(records[i]);
            int index = pending.indexOf(candidate);
            if (index != -1) {
                // the shown copy holds the counters not flushed yet
                candidate = (ScheduleRecord) pending.elementAt(index);
            }
            if (candidate.isAvailable()
                && candidate.matches(slotKind, siteId, channelId)
                && (selected == null || candidate.getSent() < selected.getSent())) {
                selected = candidate;
            }
        }
        if (selected != null) {
            selected.incrementSent();
            if (!pending.contains(selected)) {
                pending.addElement(selected);
            }
        }
        return selected;
    }

    /**
     * Builds the menu shown while the advert is selected: one command for each
     * of its calls to action, which the screen dispatches through getParent().
     * A subscribe action brings the screen back after its add-site page.
     */
    public MenuCommand buildAdvertMenu(ListScreen screen, ScheduleRecord schedule) {
        MenuCommand menu = new MenuCommand(screen, "advertMenu", null);
        for (int i = 0; i < schedule.getActionCount(); i++) {
            ListItem action = schedule.getItem(i);
            if (action != null) {
                if (action instanceof ChannelSubscribeItem) {
                    ((ChannelSubscribeItem) action).setListener((ResultCallback) screen);
                }
                MenuCommand command = new MenuCommand(i, null, action.getLabel(), screen);
                command.setParent(action);
                menu.addChild(command);
            }
        }
        return menu;
    }

    /**
     * Sends the counters of the adverts shown since the last flush.
     *
     * @param clear whether to forget the flushed adverts as well.
     */
    public synchronized void flushPending(boolean clear) {
        SessionManager session = SessionManager.getInstance();
        for (int i = 0; i < pending.size(); i++) {
            ScheduleRecord record = (ScheduleRecord) pending.elementAt(i);
            session.enqueue(new DataEvent(5, record.toRecord()));
        }
        if (clear) {
            pending.removeAllElements();
        }
    }

    /**
     * A call to action was carried out: the counters of its advert are sent
     * at once. The answers that an e-mail (4) or more-information (5) action
     * collected go to the server as a request of the user's own: an item
     * record on the advert or article, with the address (the friend's, or
     * the user's own) and the message.
     *
     * @param flags the slot kind the action was dispatched from.
     * @param id the id of the advert (or article) that holds the action.
     * @param actionType the kind of the action (ListItem.createItem type).
     * @param args the slot ids and the answers the action collected.
     */
    public synchronized void onResult(long flags, long id, long actionType, String[] args) {
        SessionManager.getLogger().log(0, "Call to action " + actionType + " of " + id);
        if (actionType == 4L || actionType == 5L) {
            SessionManager session = SessionManager.getInstance();
            ItemRecord request = new ItemRecord(session.getNextObjectId(), 5025L);
            request.setId(id);
            request.setNames(new String[] { Long.toString(id) });
            request.setLabel(Long.toString(actionType));
            request.setCodes(new String[] { args[args.length - (actionType == 4L ? 2 : 1)] });
            request.setTitle(actionType == 4L ? args[args.length - 1] : "");
            session.enqueue(new DataEvent(3, request.toRecord()));
        }
        for (int i = 0; i < pending.size(); i++) {
            ScheduleRecord record = (ScheduleRecord) pending.elementAt(i);
            if (record.getTotalSize() == id) {
                SessionManager.getInstance().enqueue(new DataEvent(5, record.toRecord()));
            }
        }
    }
}
