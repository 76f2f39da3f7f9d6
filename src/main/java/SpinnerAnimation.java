import javax.microedition.lcdui.Graphics;

/**
 * Draws eight dots around a circle and colours those up to the current angle. Each paint
 * reschedules run through callSerially until stop is called.
 */
public class
   SpinnerAnimation
   implements Runnable
{
   private ListScreen owner;
   private double angle = 0.0;
   private int x;
   private int y;
   private int size;
   private boolean paused;

   public
      SpinnerAnimation(ListScreen parent)
   {
      owner = parent;
   }

   public void
      start()
   {
      paused = false;
      // run sleeps 100 ms on whichever thread calls it: the caller here, or the event thread when
      // run is queued by callSerially.
      run();
   }

   public void
      stop()
   {
      paused = true;
   }

   public void
      run()
   {
      if (!paused)
      {
         if (owner != null)
         {
            owner.overlayPending = true;
            owner.repaint();
         }

         try
         {
            Thread.sleep(100);
         } catch (InterruptedException e)
         {
         }
      } else if (owner != null)
      {
         // While paused, the owner is repainted once and nothing further is scheduled.
         owner.repaint();
      }
   }

   public void
      paintSpinner(Graphics g)
   {
      if (!paused)
      {
         // size 40 gives r 20, and sin(pi/8)*20 = 7.65, so dotSize is 6 and each dot is 12 px
         // wide.
         int r = size / 2;
         int dotSize = (int) (Math.sin(Math.PI / 8) * r) - 1;

         g.translate(x, y);

         int colorStart = 0xffcd75;
         int colorEnd =  0xf52229;
         
         int rgbStart[] = new int[3];
         rgbStart[0] =  (colorStart & 0x00ff0000) >>> 16;
         rgbStart[1] =  (colorStart & 0x0000ff00) >>> 8;
         rgbStart[2] =  (colorStart & 0x000000ff);
         int rgbEnd[] = new int[3];
         rgbEnd[0] =  (colorEnd & 0x00ff0000) >>> 16;
         rgbEnd[1] =  (colorEnd & 0x0000ff00) >>> 8;
         rgbEnd[2] =  (colorEnd & 0x000000ff);
         
         int currentRgb[] = new int[3];
         
         for (double currentAngle = 0;
                 currentAngle < Math.PI * 2;
                 currentAngle += (Math.PI / 4))
         {
           
           // Blend from the start colour towards the end colour around the circle
           for (int k = 0; k < 3; k++)
           {
             // Linear blend by angle fraction. At pi, red is (245-255)*0.5+255 = 250.
             currentRgb[k] = (int)(((rgbEnd[k] - rgbStart[k]) * currentAngle/(Math.PI * 2))+rgbStart[k]);
           }
           
           // Dots at or before the current angle get the blended colour. The rest keep the start
           // colour.
           if(currentAngle <= angle)
           {
             g.setColor(currentRgb[0], currentRgb[1], currentRgb[2]);
        
           }   
           else if(currentAngle > angle)
           {
             g.setColor(colorStart);
           }    
           
            // fillArc takes a bounding box, so the radius is subtracted to centre each dot on the
            // circle.
            g.fillArc((int) (Math.cos(currentAngle) * r) - dotSize,
                      (int) (Math.sin(currentAngle) * r) - dotSize,
                      2 * dotSize,
                      2 * dotSize,
                      0,
                      360);
         }

         g.translate( -x, -y);

         // Advances pi/4 per frame and wraps to 0 after 7*pi/4, so the lit arc grows over eight
         // frames.
         angle = ((angle >= 7 * Math.PI / 4) ? 0.0 : angle + Math.PI / 4);
         MainCanvas.getDisplay().callSerially(this);
      }
   }

   /**
    * x and y are the spinner's centre, and size is the circle's diameter.
    */
   public void
      setPosition(int newX,
                  int newY,
                  int newSize)
   {
      x = newX;
      y = newY;
      size = newSize;
   }
}
