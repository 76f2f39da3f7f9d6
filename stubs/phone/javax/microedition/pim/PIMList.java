// Stand-in for the JSR-75 PIM API (javax.microedition.pim.PIMList), which MicroEmulator 2.0.4 lacks.
// Only the members ShoZu calls (PimContacts).
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList {
    /** All items of the list (for a contact list: Contact objects). */
    Enumeration items() throws PIMException;

    /** Whether the list's items can hold the given field. */
    boolean isSupportedField(int field);
}
