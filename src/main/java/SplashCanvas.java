import java.util.TimerTask;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas
  extends Canvas
  implements Screen
{

  private Screen nextScreen;
  private Image splash = null;

  int imageHeight;
  int imageWidth;
  int progress;
  int screenHeight;
  int screenWidth;

  boolean drawn = false;
  boolean needsRepaint = false;
  
  private String message = null;

  private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );

  public SplashCanvas()
  {
    setFullScreenMode(true);
    // Landscape when width exceeds height. This is recomputed at first paint, once the canvas is
    // shown at its real size.
    DeviceInfo.setForcedFlag(getWidth() > getHeight());
    progress = 0;
    
    if(SessionManager.getScreenClass() == 0)
    {
      // Field initializers run before this constructor body, so these values override 8 and 6
      // below.
      barWidthDivisor = 12;
      barUnits = 10;
    }

    // Lookup order: the exact WxH image, then lres for class 0 or hres for class 2, then the
    // generic splash.jpg.
    splash = ShoZu.loadScaledImage("/resources/" + getWidth() + "x" + getHeight() + "_splash.jpg", getWidth(), getHeight());
    
    if(SessionManager.getScreenClass() == 0)
    {
      if(splash == null)
      {
        splash = ShoZu.loadScaledImage("/resources/lres/splash.jpg", getWidth(), getHeight());
      }
    }
    else 
    if(SessionManager.getScreenClass() == 2 && splash == null)
    {
      splash = ShoZu.loadScaledImage("/resources/hres/splash.jpg", getWidth(), getHeight());
    }
    if(splash == null)
    {
      splash = ShoZu.loadScaledImage("/resources/splash.jpg", getWidth(), getHeight());
    }
  }

  public void show(Screen nextScreen)
  {
    this.nextScreen = nextScreen;

    if(SessionManager.getDeviceType() != 10 &&
       SessionManager.getDeviceType() != 1)
    {
      // Other devices show 90% and schedule a DelayedCallTask in 2000 ms. Device types 10 and 1
      // finish at once.
      setProgress(90);
      TimerTask delayedCall = new DelayedCallTask(this);
      SessionManager.getTimer().schedule(delayedCall, 2000);
    }
    else
    {
      finish();
    }
  }

  public void setMessage(String s, int newProgress)
  {
    message = s;
    progress = newProgress;
    needsRepaint = true;
    repaint();
  }

  public void setProgress(int p)
  {
    progress = p;
    needsRepaint = true;
    repaint();
  }
  private int barWidthDivisor = 8;
  private int barUnits = 6;

  public void paint(Graphics g)
  {
    // The first paint rescales the image to the actual canvas size. If scaling throws, the
    // unscaled image is kept.
    if(!drawn)
    {
      try
      {
        splash = ImageUtils.resampleImage(splash, getWidth(), getHeight());
      }
      catch(Throwable e)
      {
        // keep the unscaled image
        System.gc();
      }
      imageHeight = splash.getHeight();
      imageWidth = splash.getWidth();
      screenHeight = getHeight();
      screenWidth = getWidth();
      DeviceInfo.setForcedFlag(screenWidth > screenHeight);
      UiTheme.updateScreenResolution(screenWidth, screenHeight);
      drawn = true;
    }
    
    // At 240x320 with divisor 8: the bar starts at x 30, y 288, and is 180 px wide and one font
    // line tall.
    int barXStart = screenWidth / barWidthDivisor;
    int barHeight = screenHeight / 10;     
    
    try
    {
      // finish sets splash to null, so a later paint throws here. The error is ignored so the bar
      // still draws.
      g.drawImage(splash, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
    catch(Throwable t)
    {
    }

    
    // Draw solid bar
    g.setColor(0xffffff);
    g.fillRect(barXStart, barHeight * 9, barXStart * barUnits, font.getHeight());

    // Draw progress bar
    g.setColor(0xaaaaaa);
    // progress is a percentage: 50 on a 180 px bar fills 90 px.
    g.fillRect(barXStart, barHeight * 9, barXStart * barUnits * progress / 100, font.getHeight());
    
    g.setColor(0x0);
    g.setFont(font);
    g.drawString(message == null ? "" : message, barXStart, barHeight * 9, Graphics.TOP | Graphics.LEFT);
    
    needsRepaint = false;
  }

  /**
   * Shows 100%, hands over to nextScreen, then drops the image so it can be collected.
   */
  public void finish()
  {
    setProgress(100);
    ShoZu.getInstance().showScreen(nextScreen);
    splash = null;
    System.gc();
  }

  public Screen getNextScreen()
  {
    return nextScreen;
  }

  public void show()
  {
    // Nothing to do in here
  }

  public void hide()
  {
    // Nothing to do in here
  }

  public void release()
  {
    // Nothing to do in here
  }

  public void keyPressed(int keyCode)
  {
    // Nothing to do in here
  }

  public void keyReleased(int keyCode)
  {
    // Nothing to do in here
  }

  public void keyRepeated(int keyCode)
  {
    // Nothing to do in here
  }

}
