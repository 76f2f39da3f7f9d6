/*
 * Static helpers over the JSR-75 PIM API that list contact lists, open one read-only to enumerate
 * its contacts, and check whether a field is supported. The PIM instance is fetched lazily and
 * shared by all methods. Failures in the open and check methods come back as null or false instead
 * of exceptions, and only the default-list variant logs them.
 */
import java.util.Enumeration;

import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;

public class PimContacts {

    public static PimContacts instance = null;
    /**
     * Fetched on first use by whichever method runs first.
     */
    private static PIM pim = null;

    public static String[] listContactLists() {
        if (pim == null) {
            pim = PIM.getInstance();
        }

        // Unlike the other methods, this one has no try block, so PIM exceptions reach the caller.
        return pim.listPIMLists(PIM.CONTACT_LIST);
    }

    public static Enumeration openContactList(String listName) {
        ContactList contacts = null;
        Enumeration items = null;

        try { 
            if (pim == null) {
                pim = PIM.getInstance();
            }
            contacts = (ContactList) pim.openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY, listName);
        } catch (Exception e) {
            // A failed open and a failed enumeration (below) both give null, so callers cannot
            // tell them apart.
            return null;
        }

        try {
            items = contacts.items();
        } catch (Exception e) {
            return null;
        }
        
        return items;
    }


    /**
     * Same as openContactList but uses the device's default contact list, and logs failures before
     * returning null.
     */
    public static Enumeration openDefaultContactList() {
        ContactList contacts = null;
        Enumeration items = null;

        try {
            if (pim == null) {
                pim = PIM.getInstance();
            }
            contacts = (ContactList) pim.openPIMList(
                        PIM.CONTACT_LIST, PIM.READ_ONLY);
            items = contacts.items();
        } catch (Exception e) {
            SessionManager.getLogger().logError(PimContacts.class, "getDefaultContactList()", e);
        }
        
        return items;
    }

    public static boolean isFieldSupported(String listName, int fieldId) {
        
        if (pim == null) {
            pim = PIM.getInstance();
        }
        
        ContactList contacts = null;

        try {
            contacts = (ContactList) pim.openPIMList(
                        PIM.CONTACT_LIST, PIM.READ_ONLY, listName);
        } catch (Exception e) {
            // A list that cannot be opened is reported as not supporting the field.
            return false;
        }

        return contacts.isSupportedField(fieldId);
    }

    public static boolean isDefaultFieldSupported(int fieldId) {
        if (pim == null) {
            pim = PIM.getInstance();
        }
        
        ContactList contacts = null;

        try {
            contacts = (ContactList) pim.openPIMList(
                        PIM.CONTACT_LIST, PIM.READ_ONLY);
        } catch (Exception e) {
            return false;
        }        

        return contacts.isSupportedField(fieldId);
    }
}
