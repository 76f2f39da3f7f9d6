/**
 *
 * Task runnable for monitoring the event queue and passing its events to the
 * registered listeners.
 */
class UiEventDispatcher implements Runnable {

    /**
     * Supplies the event queue, the listener list and the logger.
     */
    private final SessionManager owner;

    UiEventDispatcher(SessionManager owner) {
        this.owner = owner;
    }
    
    /**
     * Loops until an EmptyMarker reaches the head of the queue, delivering one event per pass to
     * every listener.
     */
    public void run() {
                
        Object dataEvent = null;
        int index;
        EventListener2 listener = null;
        int qsize;
        
                 
        /* Drain the queue by passing all values to active UI listeners */
        while(true) {                        
            try {

                //wait() for wake()
                owner.getEventQueue().waitWhileEmpty();

                //we will be waken up on an empty marker
                if (owner.getEventQueue().peekFirst() instanceof EmptyMarker) {
                    owner.getEventQueue().clear();
                    break;
                }

                index = -1;
                qsize = owner.getEventQueue().count();

                /* Look for a pending value event first */
                for (int i = 0; i < qsize; i++) {
                    if ((dataEvent = owner.getEventQueue().get(i)) instanceof ValueEvent) {
                        index = i;
                        break;
                    }
                }

                /* Pass any values on their way */
                if (index > -1) {

                    /* If you've got something, publish it*/
                    if (owner.getListeners().size() > 0) {       

                        listener = null;
                        // The size is read once, before the delivery loop.
                        int sz = owner.getListeners().size();
                        for ( int i=0; i<sz; i++ ) {
                            try {
                                listener = (EventListener2)owner.getListeners().elementAt(i);
                                listener.onValueEvent(((ValueEvent)dataEvent).getEventType(),
                                        ((ValueEvent)dataEvent).getEventObject());
                            } catch (Exception e) {
                                owner.getLogger().logError(this, "run():"+listener+".uiEventCallBack",e);
                            }
                        }

                    }
                    // Removed by position after delivery, even when there were no listeners.
                    owner.getEventQueue().removeAt( index );


                    /* Otherwise,run the queue */
                } else {
                    // Anything at the head that is not a ValueEvent is cast to DataEvent.
                    dataEvent = owner.getEventQueue().peekFirst();
                    
                    if (owner.getListeners().size() > 0) {       

                        listener = null;
                        int sz = owner.getListeners().size();
                        for ( int i=0; i<sz; i++ ) {
                            try {
                                listener = (EventListener2)owner.getListeners().elementAt(i);
                                listener.onEvent(((DataEvent)dataEvent).getEventType(),
                                        ((DataEvent)dataEvent).getExtra(),
                                        ((DataEvent)dataEvent).getEventObject());
                            } catch (Exception e) {
                                owner.getLogger().logError(this, "run():"+listener+".creEventCallBack()",e);
                            }
                        }
                    }
                    // Removed only after all listeners have seen it.
                    owner.getEventQueue().pop();
                }
            } catch (Exception e) {
                // Errors outside the per-listener calls are logged and the loop continues; only
                // the marker ends it.
                owner.getLogger().logError(this, "run()", e);
            }
        }
    }    
}
