// Stand-in for the JSR-75 PIM API (javax.microedition.pim.PIMItem), which MicroEmulator 2.0.4 lacks.
// Only the members ShoZu calls (ContactPicker, through Contact).
package javax.microedition.pim;

public interface PIMItem {
    /** Attribute of a value: none. */
    int ATTR_NONE = 0;

    /** Number of values the field holds. */
    int countValues(int field);

    /** Attribute bits of the field's value at index. */
    int getAttributes(int field, int index);

    /** The field's value at index, for a string field. */
    String getString(int field, int index);

    /** The field's value at index, for a string-array field (Contact.NAME, Contact.ADDR). */
    String[] getStringArray(int field, int index);
}
