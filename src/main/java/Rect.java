import javax.microedition.lcdui.Graphics;

/**
 * A rectangle on the screen: position and size, plus the two ways the
 * toolkit paints one (filled, or outlined).
 */
public class Rect {

	public int x;
	public int y;
	public int width;
	public int height;

	public Rect() {
	}

	public Rect(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	/**
	 * Fills the rectangle. The colour is 0xAARRGGBB; a partly transparent
	 * alpha (neither 0x00 nor 0xFF) is blended over what is already drawn.
	 */
	public void fill(Graphics g, int argb) {
		if (width <= 0 || height <= 0)
			return;
		int alpha = (argb >>> 24);
		if (alpha == 0 || alpha == 0xFF) {
			g.setColor(argb & 0xFFFFFF);
			g.fillRect(x, y, width, height);
		} else {
			int[] row = new int[width];
			for (int i = 0; i < width; ++i)
				row[i] = argb;
			for (int j = 0; j < height; ++j)
				UiTheme.drawRgbSafe(g, row, 0, width, x, y + j, width, 1, true);
		}
	}

	/** Draws the outline of the rectangle in the given colour (0xRRGGBB). */
	public void paint(Graphics g, int color) {
		g.setColor(color & 0xFFFFFF);
		g.drawRect(x, y, width - 1, height - 1);
	}
}
