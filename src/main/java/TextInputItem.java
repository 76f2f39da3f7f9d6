/*
 * A text field item drawn inside a list: it paints the current text wrapped to rowCount lines, or
 * up to six filled squares in password mode, and its accept command opens a native editor.
 * openEditor shows a TextField in a Form when password mode or useForm is set, and a TextBox
 * otherwise; the constructor turns useForm on. commandAction, as the editor's listener, copies the
 * edited string back only on OK and then returns to the owning screen. onLayoutChanged swaps the
 * owner's soft commands for the accept command, and onShown restores the commands saved there.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class TextInputItem extends UiItem implements CommandHandler, CommandListener {

	private Command okCommand = DeviceInfo.createOkCommand();

	private Command backCommand = DeviceInfo.createBackCommandFor("back");

	private Command acceptCommand = DeviceInfo.createPositiveCommand("edit");

	private boolean passwordMode;

	private boolean useForm;

	public static int defaultMaxLength = 160;

	private String text;

	private String label;

	private Font font = DeviceInfo.getSmallPlainFont();

	private TextBox textBox;

	private TextField textField;

	private int maxLength = defaultMaxLength;

	private Command savedLeftCommand;

	private Command savedRightCommand;

	private int rowCount;


	public TextInputItem() {
		this("");
	}

	public TextInputItem(String label) {
		this(label, "", 0);
	}

	public TextInputItem(String label, String text, int flags) {
		this(label, text, flags, defaultMaxLength, 1);
	}

	public TextInputItem(String label, String text, int flags, int maxLength, int rows) {
		this(label, text, flags, maxLength, DeviceInfo.getSmallPlainFont(), rows);
	}

	public TextInputItem(String label, String text, int flags, int maxLength, Font font, int rowCount) {

		this.label = label == null ? "" : label;
		this.text = text == null ? "" : text;
		this.maxLength = maxLength;

		// The length check uses the caller's text, so null passes and an over-long text throws
		// before any field but the label and text is set.
		if (text != null && text.length() > this.maxLength)
			throw new IllegalArgumentException("text to long!");

		this.font = font;
		this.rowCount = rowCount;

		// 3 pixels padding above and below the text rows
		setSize(-1, 3 + rowCount * font.getHeight() + 3);

		// Password mode is an exact comparison, so PASSWORD combined with other modifier bits does
		// not turn it on.
		passwordMode = flags == TextField.PASSWORD;

		focused = true;

		setUseForm(true);
		setContainer(this);
		dispatchCommand(acceptCommand);
	}


	public void handleCommand(Command command, UiItem item) {

		if (acceptCommand.equals(command)) {

			openEditor(this);
		}
	}

	public void setUseForm(boolean useForm) {
		this.useForm = useForm;
	}

	/**
	 * Open an editor as TextBox, or as TextField inside a Form
	 * if passwordMode or useForm is set.
	 */
	public final void openEditor(CommandListener listener) {

		if (passwordMode || useForm) {

			if (passwordMode)
				textField = new TextField(label, text, maxLength, TextField.PASSWORD);
			else
				textField = new TextField(label, text, maxLength, TextField.ANY);

			// Only the editor just opened stays non-null, so commandAction reads from whichever
			// one is live.
			textBox = null;
			Form form = new Form("");

			form.append(textField);
			form.addCommand(okCommand);
			form.addCommand(backCommand);
			form.setCommandListener(listener);
			MainCanvas.getInstance().setDisplayable(form);

		} else {

			textField = null;
			textBox = new TextBox(label, text, maxLength, TextField.ANY);

			textBox.addCommand(okCommand);
			textBox.addCommand(backCommand);
			textBox.setCommandListener(listener);
			MainCanvas.getInstance().setDisplayable(textBox);
		}
	}


	public void paint(Graphics g, int x, int y, int w, int h, boolean hasFocus) {
		g.setFont(font);
		g.setColor(0xFF2D2D2D);
		g.fillRect(x, y, w, h);

		g.setColor(UiTheme.endColorSel);

		if (passwordMode) {
			// Squares are a quarter of the height, so at h = 30 they are 7 pixels wide and placed
			// every 10 pixels from x + 3, stopping after six or once past the width.
			int cx = x + 3;
			for (int k = 0; k < text.length(); k++) {

				if (k >= 6)
					break;
				int size = h / 4;
				int top = (int)(y + (h - size) / 2.0);
				g.fillRect(cx, top, size, size);
				cx += size + 3;

				if (cx - (x + 3) > w)
					break;
			}

		} else {
			// The wrap width is w - 7, leaving 3 pixels on the left and the rest for the right
			// edge and border.
			ValueHolder[] blocks = TextUtils.wrapTextLines(text, font, w - 7, rowCount);
			ImageUtils.drawTextBlocksCount(g, blocks, Math.min(blocks.length, rowCount), font, x + 3,
					y + 3, w - 7, font.getHeight(), UiTheme.endColorSel, 0, 0, 0, 0, false);
		}

		if (hasFocus) {
			g.setColor(UiTheme.whiteBkColor);
			g.drawRect(x + 1, y + 1, w - 2, h - 2);

		} else {
			g.setColor(UiTheme.bkColor);
		}

		g.drawRect(x, y, w, h);
	}


	public void commandAction(Command command, Displayable screen) {

		// Any other command, such as back, discards the edit, and both paths return to the owner.
		if (command.equals(okCommand))
			text = textBox != null ? textBox.getString() : textField.getString();

		MainCanvas.getInstance().setScreen(owner);
	}


	public void setText(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}


	public void setPasswordMode(boolean passwordMode) {
		this.passwordMode = passwordMode;
	}


	protected void onLayoutChanged() {

		super.onLayoutChanged();

		if (owner != null) {
			// These saved commands are what onShown puts back, so onShown depends on this having
			// run first.
			savedLeftCommand = owner.getExtraCommand();
			savedRightCommand = owner.getRightCommand();

			if (savedLeftCommand != null) {
				owner.showRightCommand(savedLeftCommand);
			}
			owner.addCommand2(acceptCommand);
		}
	}


	protected void onShown() {

		super.onShown();

		if (owner != null) {
			owner.removeCommand(acceptCommand);
			owner.removeRightCommand();
			owner.addCommand2(savedLeftCommand);
			owner.addCommand2(savedRightCommand);
		}
	}

}
