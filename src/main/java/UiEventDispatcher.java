/**
 *
 * Task runnable for monitoring the event queue and passing its events to the
 * registered listeners.
 */
class UiEventDispatcher implements Runnable {

    private final SessionManager owner;

    UiEventDispatcher(SessionManager owner) {
        this.owner = owner;
    }
    
    public void run() {
                
        Object dataEvent = null;
        int index;
        EventListener2 listener = null;
        int qsize;
        
                 
        /* Drain the queue by passing all values to active UI listeners */
        while(true) {                        
            try {

                //wait() for wake()
                owner.getEventQueue().await();

                //we will be waken up on an empty marker
                if (owner.getEventQueue().peek() instanceof EmptyMarker) {
                    owner.getEventQueue().close();
                    break;
                }

                index = -1;
                qsize = owner.getEventQueue().size();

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
                    if (owner.listeners.size() > 0) {       

                        listener = null;
                        int sz = owner.listeners.size();
                        for ( int i=0; i<sz; i++ ) {
                            try {
                                listener = (EventListener2)owner.listeners.elementAt(i);
                                listener.onEvent2(((ValueEvent)dataEvent).getEventId(),
                                        ((ValueEvent)dataEvent).getEventObject());
                            } catch (Exception e) {
                                owner.getLogger().logException(this, "run():"+listener+".uiEventCallBack",e);
                            }
                        }

                    }
                    owner.getEventQueue().remove( index );


                    /* Otherwise,run the queue */
                } else {
                    dataEvent = owner.getEventQueue().peek();
                    
                    if (owner.listeners.size() > 0) {       

                        listener = null;
                        int sz = owner.listeners.size();
                        for ( int i=0; i<sz; i++ ) {
                            try {
                                listener = (EventListener2)owner.listeners.elementAt(i);
                                listener.onEvent(((DataEvent)dataEvent).getEventId(),
                                        ((DataEvent)dataEvent).getExtra(),
                                        ((DataEvent)dataEvent).getEventObject());
                            } catch (Exception e) {
                                owner.getLogger().logException(this, "run():"+listener+".creEventCallBack()",e);
                            }
                        }
                    }
                    owner.getEventQueue().removeFirst();
                }
            } catch (Exception e) {
                owner.getLogger().logException(this, "run()", e);
            }
        }
    }    
}
