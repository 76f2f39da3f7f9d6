import java.util.Hashtable;
import java.util.Vector;

/**
 * Simple index subsystem that allows objects to be accessed according to info
 * from a particular record field.
 */
public class KeyedObjectIndex implements Runnable, EventListener2
{
   private final SessionManager sessionManager = SessionManager.getInstance();
   private final long classId;
   private final int keyIndex;

   /**
    * maps from property value strings to associated lists of library record
    * ids
    */
   private final Hashtable buckets;
   private final EventQueue queue;

   /**
    * constructs the db monitor for instances of the specified class.
    * <p>
    * The key index records which property is used as the hashkey.
    */
   public KeyedObjectIndex(final long cid, final int ki)
   {
      // Events reaching onEvent are queued until run() takes them.
      sessionManager.addListener(this);
      classId = cid;
      keyIndex = ki;
      buckets = new Hashtable();
      queue = new EventQueue();
   }

   public void run()
   {
      // load all data from the db and insert it without duplicates
      final CogObject[] ds = sessionManager.getObjects(classId);
      // Loads every existing object first, then indexes changes from the event queue.
      for (int i = 0; i < ds.length; i++)
      {
         addObject(ds[i]);
      }
      // start listening to the eventqueue
      do
      {
         // Errors are logged and the loop goes on. run() never returns, so it needs a thread of
         // its own.
         try
         { // retry
            final Object o = queue.takeBlocking();
            if (o instanceof CogObject
               && ((CogObject)o).getClassId() == classId)
            {
               addObject((CogObject)o);
            }
         }
         catch (final Exception e)
         {
            SessionManager.getLogger().logError(this, "run()", e);
         }
      }
      while (true);
   }

   /* handle db events, queuing up items for handling in this monitor */
   public void onEvent(final int evtype, final Object result, final Object data)
   {
      switch (evtype)
      {
         // Only events 6 and 7 are queued. run() drops anything that is not a CogObject of this
         // class.
         case 6:
         case 7:
            queue.addLast(data);
            break;
      }
   }

   public void onValueEvent(int ets, Object res)
   {
   }

   private synchronized void addObject(final CogObject co)
   {
      // check and update registry
      final String key = BaseRecord.getStringAt(keyIndex, co);
      final Long lid = new Long(co.getObjectId());
      Vector lb = (Vector)buckets.get(key);
      if (lb == null)
      { // new bucket
         lb = new Vector();
         buckets.put(key, lb);
      }
      if (!lb.contains(lid))
      { // avoid duplicates
         lb.addElement(lid);
      }
   }

   /**
    * looks up objects of the given class that have the given key and returns
    * them
    */
   public synchronized CogObject[] getObjects(final String key)
   {
      final Vector lb = (Vector)buckets.get(key);
      if (lb == null)
      {
         // An unknown key gives an empty array, never null.
         return new CogObject[0];
      }
      // check contents of this bucket
      final Vector valids = new Vector();
      CogObject co = null;
      int i;
      // i only advances when an entry is kept, so removing an entry does not skip the next one.
      for (i = 0; i < lb.size();)
      {
         try
         {
            co = sessionManager.getObject(classId, ((Long)lb.elementAt(i))
               .longValue());
         }
         catch (final Exception e)
         {
            SessionManager.getLogger().logError(this, "getObjects", e);
         }
         // Ids of objects that are gone or now carry another key are dropped from the bucket for
         // good.
         if (co == null || !key.equals(BaseRecord.getStringAt(keyIndex, co)))
         { // obj deleted or keyed differently
            lb.removeElementAt(i); // remove from this bucket
         }
         else
         {
            valids.addElement(co);
            i++;
         }
      }
      // At this point i equals the number of kept objects.
      final CogObject[] result = new CogObject[i];
      valids.copyInto(result);
      return result;
   }
}
