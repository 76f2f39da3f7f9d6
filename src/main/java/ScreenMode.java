/**
 * Display modes a screen can be switched to (see AddMoreProvidersScreen.setMode).
 */
public class ScreenMode {

	/** The screen's normal mode. */
	public static final int DEFAULT = 0;
}
