import java.util.Calendar;
import java.util.TimerTask;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The clock in the title bar: draws the current time, and repaints the
 * screen every minute so the time shown stays current.
 */
public class ClockTask extends TimerTask {

	private static ClockTask instance = null;

	private ClockTask() {
	}

	public static ClockTask getInstance() {
		if (instance == null) {
			instance = new ClockTask();
			// First tick after 60000 ms, then every minute.
			UiTheme.getTimer().schedule(instance, 60000, 60000);
		}
		return instance;
	}

	/** Draws the time as "HH:MM" at (x, y) and returns the width it takes. */
	public int drawClock(Graphics g, int x, int y, Font font, int color, int anchor) {
		Calendar cal = Calendar.getInstance();
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		// e.g. 9:05 becomes "09:05".
		String time = (hour < 10 ? "0" : "") + hour + ":" + (minute < 10 ? "0" : "") + minute;
		g.setFont(font);
		g.setColor(color);
		g.drawString(time, x, y, anchor);
		return font.stringWidth(time);
	}

	public void run() {
		// An exception escaping a TimerTask cancels its Timer and the other tasks on it, so every
		// Throwable is logged here instead.
		try {
			MainCanvas.getInstance().repaint();
		} catch (Throwable e) {
			UiLogger.getInstance().log(3, e.toString());
		}
	}
}
