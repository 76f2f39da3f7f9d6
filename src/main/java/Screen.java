import javax.microedition.lcdui.Graphics;

/**
 * A paintable screen that takes key codes and show, hide and release calls.
 */
public interface Screen   
{    
    public void paint(Graphics graphics);
    public void keyPressed(int keyCode);
    public void keyReleased(int keyCode);
    public void keyRepeated(int keyCode);   
    public void show();
    public void hide();   
    public void release();
    public void repaint();
}
