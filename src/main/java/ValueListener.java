/**
 * Callback that receives a single int or long value.
 */
public interface ValueListener {
        
        public void setIntValue(int value);
        
        public void setLongValue(long value);
        
    }
