// Stand-in for the JSR-75 PIM API (javax.microedition.pim.Contact), which MicroEmulator 2.0.4 lacks.
// Only the members ShoZu calls (ContactPicker) and those the stand-in's file gives; the constant values are JSR-75's.
package javax.microedition.pim;

public interface Contact extends PIMItem {
    /** Field: address, a string array (JSR-75 order: PO box, extra, street, locality, region, postal code, country). */
    int ADDR = 100;
    /** Field: e-mail address. */
    int EMAIL = 103;
    /** Field: the name as shown. */
    int FORMATTED_NAME = 105;
    /** Field: the name as a string array (JSR-75 order: family, given, other, prefix, suffix). */
    int NAME = 106;
    /** Field: telephone number. */
    int TEL = 115;

    /** Index into the NAME array: family name. */
    int NAME_FAMILY = 0;
    /** Index into the NAME array: given name. */
    int NAME_GIVEN = 1;

    /** Index into the ADDR array: street. */
    int ADDR_STREET = 2;

    /** Attribute: at home. */
    int ATTR_HOME = 8;
    /** Attribute: the preferred value of its field. */
    int ATTR_PREFERRED = 128;
    /** Attribute: at work. */
    int ATTR_WORK = 512;

    /** Index of the field's preferred value, or -1 if none is marked. */
    int getPreferredIndex(int field);
}
