// Stand-in for the JSR-135 (MMAPI) javax.microedition.media.control.MetaDataControl, which MicroEmulator 2.0.4 lacks.
// Only the member ShoZu calls.
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface MetaDataControl extends Control {
    String getKeyValue(String key);
}
