// Stand-in for the JSR-135 (MMAPI) javax.microedition.media.control.VideoControl, which MicroEmulator 2.0.4 lacks.
// Only the members ShoZu calls. (In JSR-135 it extends GUIControl; only Control is needed here.)
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {
    int USE_DIRECT_VIDEO = 1;

    Object initDisplayMode(int mode, Object arg);

    void setDisplayLocation(int x, int y);

    void setDisplaySize(int width, int height) throws MediaException;

    void setDisplayFullScreen(boolean fullScreenMode) throws MediaException;

    void setVisible(boolean visible);

    int getDisplayWidth();

    int getDisplayHeight();
}
