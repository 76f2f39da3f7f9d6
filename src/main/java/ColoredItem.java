import javax.microedition.lcdui.Graphics;

public class ColoredItem 
	extends UiItem 
{
	/**
	 * Color value meaning that nothing is painted.
	 */
	public static int defaultColor = -1;
	
	private int color = defaultColor;
	
	public ColoredItem(int width, int height) {
		this(width, height, defaultColor);
	}
	
	public ColoredItem(int width, int height, int color) {
		super(width, height);
		this.color = color;
	}
	

	/**
	 * Fills this item with its color, centred in the owner's width.
	 */
	public void paint(
			Graphics g, 
			int x, int y, 
			int clientWidth, int clientHeight,
			boolean isFocused) 
	{
		// The default color paints nothing.
		if (this.color != defaultColor) {
			int devianceFromCenter = 0;
			g.setColor(this.color);
			if (this.owner != null) {
				// The fill shifts by half the gap between the owner's inner width and clientWidth.
				// With inner 240 and client 200 it moves 20 right; without an owner there is no
				// shift.
				devianceFromCenter = (this.owner.getInnerWidth()-clientWidth)/2;
			}
			g.fillRect(x + devianceFromCenter, y, clientWidth, clientHeight);
		}
	}

}
