// Stand-in for the JSR-75 PIM API (javax.microedition.pim.PIMException), which MicroEmulator 2.0.4 lacks.
// Only what ShoZu uses: thrown when a phone book cannot be opened or read.
package javax.microedition.pim;

/**
 * Unlike JSR-75, this carries no reason code (getReason).
 */
public class PIMException extends Exception {
    public PIMException(String message) {
        super(message);
    }
}
