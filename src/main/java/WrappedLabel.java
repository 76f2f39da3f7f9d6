/*
 * A text label that wraps its text to the owner's inner width and paints each wrapped line.
 * Changing the text, font or style only marks it dirty and requests a layout. The lines are
 * rewrapped lazily in getWidth or getHeight once an owner is set, and the size becomes the inner
 * width by the line count times the font height. paint draws nothing until lines have been
 * computed.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class WrappedLabel extends UiItem {

	protected ValueHolder[] lines;

	private String text;

	protected Font font = DeviceInfo.getSmallPlainFont();

	protected int foreground;
	protected int background;

	protected int textAlign = 0;

	private boolean dirty = false;

	public WrappedLabel() {
		this("");
	} // Constructor

	public WrappedLabel(int formStyle) {
		this(null, formStyle);
	}

	public WrappedLabel(String text) {
		this(text, 1);
	} // Constructor

	public WrappedLabel(String text, Font font, int foreground, int background) {
		this(text, font, foreground, 0, background);
	}

	public WrappedLabel(String text, Font font, int foreground, int Align, int background) {
		setText(text);
		this.font = font;
		this.foreground = foreground;
		this.textAlign = Align;
		this.background = background;
	}


	public WrappedLabel(String text, int formStyle) {
		setText(text);
		// The style is applied after the text, so its font and colours replace the field defaults.
		applyStyle(formStyle);
	} // Constructor

	public void paint(Graphics g, int x, int y, int w, int h, boolean sel) {

		// Each line gets an equal share of the height; for example, h 30 with 3 lines gives 10
		// pixels per line.
		if (lines != null && lines.length > 0)
			ImageUtils.drawTextBlocks(
				g,
				lines,
				font,
				x,
				y,
				w,
				h / lines.length,
				background,
				background,
				background,
				foreground,
				textAlign,
				false);
	} // paint()

	public void setText(String text) {
		changeText(text, false);
	}

	public void changeText(String text, boolean pretend) {
		this.text = text;
		// With pretend set, the label is marked dirty without a layout request, so the new text
		// shows only when something else asks for its size.
		dirty = true;
		if (!pretend) {
			requestLayout();
		}
	}

	public String getText() {
		return text;
	}

	public void setFont(Font font) {
		this.font = font;
		dirty = true;
		requestLayout();
	} // setFont()

	public int getWidth() {
		if (owner != null && dirty) {
			this.lines = TextUtils.wrapText(text, font, owner.getInnerWidth());
			// For example, 3 wrapped lines with a 12-pixel font give a height of 36.
			setSize(owner.getInnerWidth(), lines.length * font.getHeight());
			dirty = false;
		}
		return super.getWidth();
	}

	public int getHeight() {
		if (owner != null && dirty) {
			lines = TextUtils.wrapText(((text != null) ? text : ""), font, owner.getInnerWidth());
			setSize(owner.getInnerWidth(), lines.length * font.getHeight());
			dirty = false;
		}
		return super.getHeight();
	}

	public void applyStyle(int formStyle) {
		// An unknown style leaves the font, colours and alignment unchanged, but the label is
		// still marked dirty below.
		switch (formStyle) {
			case 0:
				font = DeviceInfo.getSmallBoldFont();
				foreground = 0;
				textAlign = 0;
				background = -13261;
				break;
			case 1:
				font = DeviceInfo.getSmallPlainFont();
				foreground = 0;
				textAlign = 0;
				background = 16777215;
				break;
			case 2:
				font = DeviceInfo.getSmallPlainFont();
				foreground = 0;
				textAlign = 0;
				background = -3355444;
				break;
			case 3:
				font = DeviceInfo.getSmallPlainFont();
				foreground = 0;
				textAlign = 2;
				background = -75170;
				break;
			default:
				break;
		}
		// A non-zero textAlign is also applied as a font style
		if (textAlign != 0) {
			// textAlign is ORed into the font style. Style 3 sets 2, which MIDP's Font treats as
			// STYLE_ITALIC.
			font =
				Font.getFont(font.getFace(), font.getStyle() | textAlign, font.getSize());
		}
		dirty = true;
		requestLayout();
	} // applyStyle()

	protected void onReset() {
		// After a reset, the next size query wraps the text again.
		dirty = true;
	} // onReset()

} // class WrappedLabel
