// Stand-in for the JSR-75 PIM API (javax.microedition.pim.PIM), which MicroEmulator 2.0.4 lacks.
// Only the members ShoZu calls (PimContacts). It serves one read-only contact list, "Contacts",
// read from the plain text file named by the system property "shozu.contacts".
//
// File format (UTF-8), one contact per line:
//
//     # a comment; blank lines are skipped too
//     Anna Smith; email=anna@example.com; tel*/work=+447700900123; tel/home=+441234567; addr=1 High St, London
//     Bob; email=bob@example.org
//
// - Fields are separated by ';'. The first field is the name as shown (Contact.FORMATTED_NAME);
//   its last word is the family name and the words before it the given name (Contact.NAME).
//   A name of one word is a given name only.
// - The other fields are key=value, key one of email, tel, addr (any case); a key may repeat
//   to give the contact several values of that field, in the order written.
// - A '*' right after the key (tel*=...) marks that value as preferred (Contact.ATTR_PREFERRED).
// - A word after a '/' (tel/home=..., tel*/work=...) gives it an attribute as well: home or work
//   (Contact.ATTR_HOME, ATTR_WORK).
// - An address is JSR-75's string array (Contact.ADDR, read with getStringArray): its comma-separated parts
//   fill street, locality, region, postal code and country in that order.
// - Values cannot contain ';'. Lines that do not fit are skipped.
//
// If the property is not set or the file cannot be read, opening the list throws PIMException.
package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;

public class PIM {
    public static final int CONTACT_LIST = 1;
    public static final int READ_ONLY = 1;

    /** The system property naming the contacts file. */
    static final String FILE_PROPERTY = "shozu.contacts";
    /** The name of the one contact list. */
    static final String LIST_NAME = "Contacts";

    private static PIM instance;

    protected PIM() {
    }

    public static synchronized PIM getInstance() {
        if (instance == null) {
            instance = new PIM();
        }
        return instance;
    }

    /** The names of the lists of the given type: one contact list, none of the other types. */
    public String[] listPIMLists(int pimListType) {
        if (pimListType == CONTACT_LIST) {
            return new String[] { LIST_NAME };
        }
        // Any other list type gives an empty array in this stub. JSR-75 throws
        // IllegalArgumentException for a value that is not one of its list types.
        return new String[0];
    }

    /** Opens the default list of the type (the contact list). */
    public PIMList openPIMList(int pimListType, int mode) throws PIMException {
        return openPIMList(pimListType, mode, LIST_NAME);
    }

    /** Opens the named list; only the contact list "Contacts" exists, and only for reading. */
    public PIMList openPIMList(int pimListType, int mode, String name) throws PIMException {
        if (pimListType != CONTACT_LIST || !LIST_NAME.equals(name)) {
            throw new PIMException("no such list: " + name);
        }
        if (mode != READ_ONLY) {
            // Asking to write gives SecurityException in this stub. JSR-75 opens the list for
            // writing when the application may write to it.
            throw new SecurityException("the contact list is read-only");
        }
        String path = System.getProperty(FILE_PROPERTY);
        if (path == null || path.length() == 0) {
            throw new PIMException("no contacts file: system property " + FILE_PROPERTY + " is not set");
        }
        return new FileContactList(readContacts(path));
    }

    private static Vector readContacts(String path) throws PIMException {
        Vector contacts = new Vector();
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
            String line;
            while ((line = in.readLine()) != null) {
                FileContact c = FileContact.parse(line);
                if (c != null) {
                    contacts.addElement(c);
                }
            }
        } catch (IOException e) {
            throw new PIMException("cannot read " + path + ": " + e.getMessage());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing to do
                }
            }
        }
        return contacts;
    }

    /** The contact list read from the file. */
    static class FileContactList implements ContactList {
        private final Vector contacts;

        FileContactList(Vector contacts) {
            this.contacts = contacts;
        }

        public Enumeration items() {
            return contacts.elements();
        }

        public boolean isSupportedField(int field) {
            return field == Contact.NAME || field == Contact.FORMATTED_NAME || field == Contact.EMAIL
                    || field == Contact.TEL || field == Contact.ADDR;
        }
    }

    /** One line of the file. */
    static class FileContact implements Contact {
        private final String formattedName;
        private final String[] name;
        // per field: Vector of String values and Vector of Integer attributes, same order
        private final Vector[] values = new Vector[3];
        private final Vector[] attributes = new Vector[3];

        private FileContact(String formattedName) {
            this.formattedName = formattedName;
            // the JSR-75 NAME array: family, given, other, prefix, suffix
            name = new String[5];
            int space = formattedName.lastIndexOf(' ');
            if (space < 0) {
                name[NAME_GIVEN] = formattedName;
            } else {
                name[NAME_GIVEN] = formattedName.substring(0, space).trim();
                name[NAME_FAMILY] = formattedName.substring(space + 1);
            }
            for (int i = 0; i < values.length; i++) {
                values[i] = new Vector();
                attributes[i] = new Vector();
            }
        }

        /** Parses one line of the file; null for a blank line, a comment or a line without a name. */
        static FileContact parse(String line) {
            line = line.trim();
            if (line.length() == 0 || line.startsWith("#")) {
                return null;
            }
            String[] fields = line.split(";");
            String shown = fields[0].trim();
            if (shown.length() == 0 || shown.indexOf('=') >= 0) {
                return null;
            }
            FileContact c = new FileContact(shown);
            for (int i = 1; i < fields.length; i++) {
                String field = fields[i].trim();
                int eq = field.indexOf('=');
                if (eq <= 0) {
                    continue;
                }
                String[] words = field.substring(0, eq).trim().toLowerCase().split("/");
                String key = words[0].trim();
                String value = field.substring(eq + 1).trim();
                int attr = ATTR_NONE;
                for (int w = 1; w < words.length; w++) {
                    attr |= attributeOf(words[w].trim());
                }
                if (key.endsWith("*")) {
                    attr |= ATTR_PREFERRED;
                    key = key.substring(0, key.length() - 1).trim();
                }
                int slot = slotOf(fieldOf(key));
                if (slot >= 0 && value.length() > 0) {
                    c.values[slot].addElement(value);
                    c.attributes[slot].addElement(new Integer(attr));
                }
            }
            return c;
        }

        private static int attributeOf(String word) {
            if (word.equals("home")) {
                return ATTR_HOME;
            } else if (word.equals("work")) {
                return ATTR_WORK;
            }
            return ATTR_NONE;
        }

        private static int fieldOf(String key) {
            if (key.equals("email")) {
                return EMAIL;
            } else if (key.equals("tel")) {
                return TEL;
            } else if (key.equals("addr")) {
                return ADDR;
            }
            return -1;
        }

        private static int slotOf(int field) {
            switch (field) {
            case EMAIL:
                return 0;
            case TEL:
                return 1;
            case ADDR:
                return 2;
            default:
                return -1;
            }
        }

        public int countValues(int field) {
            if (field == NAME || field == FORMATTED_NAME) {
                return 1;
            }
            int slot = slotOf(field);
            return slot < 0 ? 0 : values[slot].size();
        }

        public int getAttributes(int field, int index) {
            checkIndex(field, index);
            int slot = slotOf(field);
            if (slot < 0) {
                return ATTR_NONE;
            }
            return ((Integer) attributes[slot].elementAt(index)).intValue();
        }

        public String getString(int field, int index) {
            checkIndex(field, index);
            if (field == FORMATTED_NAME) {
                return formattedName;
            }
            int slot = slotOf(field);
            if (slot < 0 || field == ADDR) {
                throw new IllegalArgumentException("not a string field: " + field);
            }
            return (String) values[slot].elementAt(index);
        }

        public String[] getStringArray(int field, int index) {
            if (field != NAME && field != ADDR) {
                throw new IllegalArgumentException("not a string-array field: " + field);
            }
            checkIndex(field, index);
            if (field == ADDR) {
                // the JSR-75 ADDR array: PO box, extra, street, locality, region, postal code, country
                String[] address = new String[7];
                String[] parts = ((String) values[slotOf(ADDR)].elementAt(index)).split(",");
                for (int i = 0; i < parts.length && ADDR_STREET + i < address.length; i++) {
                    address[ADDR_STREET + i] = parts[i].trim();
                }
                return address;
            }
            String[] copy = new String[name.length];
            System.arraycopy(name, 0, copy, 0, name.length);
            return copy;
        }

        public int getPreferredIndex(int field) {
            int slot = slotOf(field);
            if (slot < 0) {
                return -1;
            }
            for (int i = 0; i < attributes[slot].size(); i++) {
                if ((((Integer) attributes[slot].elementAt(i)).intValue() & ATTR_PREFERRED) != 0) {
                    return i;
                }
            }
            return -1;
        }

        private void checkIndex(int field, int index) {
            if (index < 0 || index >= countValues(field)) {
                throw new IndexOutOfBoundsException("field " + field + " has no value " + index);
            }
        }
    }
}
