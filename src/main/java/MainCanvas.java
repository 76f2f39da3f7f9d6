import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class MainCanvas
  extends Canvas
{

  /**
   * Lazily created singleton. setDisplay must be called before any setScreen or refresh, because
   * both use display.
   */
  private static MainCanvas instance = null;
  private static Display display;
  private String title;
  private Screen currentScreen;

  private MainCanvas()
  {
    setFullScreenMode(true);
  }

  public static MainCanvas getInstance()
  {
    if (instance == null)
    {
      instance = new MainCanvas();
    }
    return instance;
  }

  public static void setDisplay(Display d)
  {
    display = d;
  }

  public static Display getDisplay()
  {
    return display;
  }

  /**
   * Swaps the current screen, links the parent for list screens, and releases the previous screen.
   */
  public void setScreen(Screen screen)
  {
    ListScreen o = null;
    if (currentScreen instanceof ListScreen && screen instanceof ListScreen)
    {
      o = ((ListScreen) currentScreen);
      ListScreen n = ((ListScreen) screen);

      // Set the parent screen unless we're going from a menu to a non-menu screen,
      // to the current screen again or back to its own parent
      if ((!(o instanceof MenuScreen) || n instanceof MenuScreen) && o != n && o.getParentScreen() != n)
        if (o.autoRepaint)
        {
          // An autoRepaint screen becomes the parent. Otherwise the new screen inherits the old
          // one's parent, so back navigation skips the old screen.
          n.setParentScreen(o);
        }
        else
        {
          n.setParentScreen(o.getParentScreen());
        }

    }

    // Null only blanks the display; currentScreen keeps its old value and nothing is released.
    if (screen == null)
      display.setCurrent(null);
    else
    {
      Screen previous = currentScreen;
      currentScreen = screen;

      if (previous != null)
      {
        previous.release();
      }
     
      // o is non-null only when both screens are ListScreens, so show and hide run unless the
      // screen being left is a menu.
      if (!(o instanceof MenuScreen))
      {
        getScreen().show();
        getScreen().hide();
      }
      refresh();
    }
  }
  
  public void setDisplayable(Displayable d)
  {
    display.setCurrent(d);
  }

  /**
   * When the canvas is hidden, it is made current in full-screen mode. Otherwise only the screen
   * repaints. serviceRepaints then flushes pending paints.
   */
  private void refresh()
  {
    if (!isShown())
    {
      setFullScreenMode(true);
      display.setCurrent(this);
    }
    else
      {
      getScreen().repaint();
    }
    serviceRepaints();
  }

  /**
   * OutOfMemoryError triggers a GC and drops the key. Any other Throwable, including a null
   * current screen, is logged at level 3, so nothing propagates to the event thread.
   */
  public void keyPressed(int keyCode)
  {
    try
    {
      getScreen().keyPressed(keyCode);
    } catch (OutOfMemoryError ex)
    {
      System.gc();
    } catch (Throwable t)
    {
      UiLogger.getInstance().log(3, t.toString());
    }
  }

  public void keyReleased(int keyCode)
  {
    try
    {
      getScreen().keyReleased(keyCode);
    } catch (OutOfMemoryError ex)
    {
      System.gc();
    } catch (Throwable t)
    {
      UiLogger.getInstance().log(3, t.toString());
    }
  }

  /**
   * Digit keys map to 0, so keypads that double 2, 4, 6 and 8 as directions do not move focus when
   * a digit is typed.
   */
  public int toGameAction(int keyCode)
  {
    if(DeviceInfo.isDigitKey(keyCode)) 
    {
      return 0;
    }
     else
    {
      return getGameAction(keyCode);
    }
  }

  public void keyRepeated(int keyCode)
  {
    // Only direction keys repeat; other held keys are ignored.
    int action = toGameAction(keyCode);
    if ((action == Canvas.UP) || (action == Canvas.DOWN) || (action == Canvas.LEFT) || (action == Canvas.RIGHT))
    {
      try
      {
        getScreen().keyRepeated(keyCode);
      } catch (OutOfMemoryError ex)
      {
        System.gc();
      } catch (Throwable t)
      {
        UiLogger.getInstance().log(3, t.toString());
      }
    }
  }

  public Screen getScreen()
  {
    return currentScreen;
  }

  protected void paint(Graphics g)
  {
    if (currentScreen != null)
    {
      getScreen().paint(g);
    }
  }

  /**
   * alert must be non-null. Its owner is set before it is shown.
   */
  public void showScreen(ImageAlert alert, Screen nextScreen)
  {
    alert.setOwner(nextScreen);
    MainCanvas.getInstance().setScreen(alert);
  }

  public void setHeaderText(String title)
  {
    this.title = title;
    repaint();
  }

  public String getHeaderText()
  {
    return this.title;
  }
}
