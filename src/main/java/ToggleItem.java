/*
 * A labeled check box (mode 0) or radio button (mode 1) that paints itself and manages its owner's
 * soft keys. When its layout changes, syncCommands saves the owner's extra and right commands,
 * moves the extra one to the right key and adds the shared change command. onShown undoes this
 * with the saved commands. In radio mode, setChecked removes the change command once the item is
 * checked and adds it back when it is unchecked.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ToggleItem extends UiItem {
  private String label = null;
  private boolean checked = false;
  // 0: square check box, 1: round radio button
  private int mode = 0;
  /**
   * Static, so every ToggleItem adds and removes this one Command instance.
   */
  private static Command changeCommand = DeviceInfo.createPositiveCommand("change");
  /**
   * Set by drawBox during paint and read by drawLabel, so the box must be drawn before the label.
   */
  private int boxSize;
  private Command savedDefaultCommand = null;
  private Command savedOtherCommand = null;

  public ToggleItem(String label) {
    this(label, 0);
  }

  public ToggleItem(String label, int mode) {
    this.label = label;
    this.focused = true;
    this.mode = mode;

    dispatchCommand(changeCommand);
  }

  public void setChecked(boolean checked) {
    this.checked = checked;
    if (this.owner != null) {
      if (this.mode == 1) {
        if (checked) {
          this.owner.removeCommand(changeCommand);
        } else {
          this.owner.addCommand2(changeCommand);
        }
      }
      this.owner.repaint();
    }
  }

  public boolean isChecked() {
    return this.checked;
  }

  /**
   * The box is indented 10 px, the label follows the box, and a frame marks focus.
   */
  public void paint(Graphics g, int x, int y, int width, int height, boolean focused) {
    int leftPad = 10;

    drawBox(g, x + leftPad, y, width - leftPad, height, -11842998, -75170, focused, this.checked);

    drawLabel(g, x + leftPad, y, this.boxSize, width - leftPad, height, focused);

    if (focused) {
      g.setColor(-75170);
      g.drawRect(x, y, width, height);
    }
  }

  /**
   * The box is half the height, at least 3 px, and centered vertically. For example, height 20
   * gives size 10 and top y+5. The check is i = 2 px thick with m = 4. Its first stroke runs from
   * x+1 to x+4 with integer slope (6-2)/3 = 1, and the second from x+4 to x+9 with slope (1-6)/5 =
   * -1.
   */
  public void drawBox(Graphics g, int x, int y, int width, int height, int bg, int fg, boolean focused, boolean checked) {
    int size = Math.max(3, height / 2);
    int top = y + (height - size) / 2;

    switch (this.mode) {
      case 0:
        g.setColor(bg);
        g.fillRect(x, top, size, size);

        if (checked) {
          g.setColor(fg);
          int i = size / 4;
          int m = size * 2 / 5;

          int x1 = x + 1;
          int x2 = x + m;
          int x3 = x + size - 1;

          int y1 = top + i;
          int y2 = y1 + i;
          int y3 = top + size - 2 - i;

          int y4 = top + 1;
          int y5 = y4 + i;

          // descending stroke of the check mark
          int t = (y3 - y1) / (x2 - x1);
          for (int px = x1; px < x2; px++) {
            int py = y1 + t * (px - x1);
            g.drawLine(px, py, px, py + i);
          }

          // rising stroke of the check mark
          t = (y4 - y3) / (x3 - x2);
          for (int px = x2; px < x3; px++) {
            int py = y3 + t * (px - x2);
            g.drawLine(px, py, px, py + i);
          }
        }
        g.setColor(-5658456);
        g.drawLine(x, top, x + size, top);
        g.drawLine(x + size, top, x + size, top + size);
        g.setColor(-16777216);
        g.drawLine(x, top + size, x + size, top + size);
        g.drawLine(x, top, x, top + size);
        // Stored for drawLabel, which places the text after the box.
        this.boxSize = size;
        break;

      case 1:
        g.setColor(bg);
        g.fillArc(x, top, size, size, 0, 360);
        if (checked) {
          g.setColor(fg);
          g.fillArc(x + 2, top + 2, size - 3, size - 3, 0, 360);
        }
        g.setColor(-5658456);
        g.drawArc(x - 1, top - 1, size + 2, size + 2, 0, 360);
        this.boxSize = size;
        break;
    }
  }

  /**
   * Text starts 10 px past the box, is centered vertically in the small plain font, is truncated
   * to the remaining width, and changes color when focused.
   */
  private void drawLabel(Graphics g, int x, int y, int boxSize, int width, int height, boolean focused) {
    int leftPad = 10;
    int tx = x + boxSize + leftPad;
    Font font = DeviceInfo.getSmallPlainFont();
    int ty = y + (height - font.getHeight()) / 2;
    int color = -5658456;
    if (focused) color = 16777215;
    ImageUtils.drawTruncatedText(g, this.label, tx, ty, width - (boxSize + leftPad), font, color, Graphics.TOP | Graphics.LEFT);
  }

  public String getLabel() {
    return this.label;
  }

  public void setMode(int mode) {
    this.mode = mode;
  }

  protected void onLayoutChanged() {
    super.onLayoutChanged();
    syncCommands();
  }

  /**
   * Does nothing without an owner; the saved commands are what removeCommands restores later.
   */
  private void syncCommands() {
    if (this.owner != null) {
      this.savedDefaultCommand = this.owner.getExtraCommand();
      this.savedOtherCommand = this.owner.getRightCommand();
      if (this.savedDefaultCommand != null) {
        this.owner.removeCommand(this.savedDefaultCommand);
        this.owner.showRightCommand(this.savedDefaultCommand);
      }
      if (this.mode != 1 || !isChecked()) {
        this.owner.addCommand2(changeCommand);
      }
    }
  }

  protected void onShown() {
    super.onShown();
    removeCommands();
  }

  /**
   * Takes off the change command and the right key, then puts back the commands that syncCommands
   * saved.
   */
  private void removeCommands() {
    if (this.owner != null) {
      this.owner.removeCommand(changeCommand);
      this.owner.removeRightCommand();
      if (this.savedDefaultCommand != null) {
        this.owner.addCommand2(this.savedDefaultCommand);
      }
      this.owner.addCommand2(this.savedOtherCommand);
    }
  }

  public static Command getChangeCommand() {
    return changeCommand;
  }
}
