/*
 * Positions and draws a marker inside a destination rectangle, using a copy of the target's
 * geometry scaled to the model size.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws a marker whose position follows the target rectangle.
 */

public class GraphRenderer {

	private Rect scaled;

	private static Image marker;

	public Rect target;


	public GraphRenderer(Rect target, Rect modelSize) {

		this.target = target;

		scaled = new Rect();
		// For a model width of 12 and a target width of 10, x is 1, width is 8 and height is 24.
		scaled.x = Math.max(1, (modelSize.width - target.width) / 2);
		scaled.width = target.width - 2 * scaled.x;
		scaled.height = 3 * scaled.width;
	}


	public void draw(Graphics g, Rect dest) {

		scaled.y = target.y;

		// The offset is only added when the heights differ, so the division never gets a zero
		// divisor.
		if (dest.height != target.height) {
			scaled.y += target.y * (target.height - scaled.height) / (dest.height - target.height);
		}
		UiTheme.drawBorder(g, dest, scaled, marker);
	}


	public void setValue(int value) {
		target.y = value;
	}

}
