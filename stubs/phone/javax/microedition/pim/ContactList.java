// Stand-in for the JSR-75 PIM API (javax.microedition.pim.ContactList), which MicroEmulator 2.0.4 lacks.
// ShoZu only casts PIM.openPIMList's result to it and calls the PIMList members.
package javax.microedition.pim;

public interface ContactList extends PIMList {
}
