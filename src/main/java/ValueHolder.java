/**
 * Holds a string array, a count and a flag as public fields.
 */
public class ValueHolder {
   public String[] items;
   public int count;
   public boolean enabled;
}
