/*
 * Entry point that builds one GameCanvas on the first start, shows it and runs it on its own
 * thread; later starts only show it again, and destroyApp drops it before ending.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftHAMA extends MIDlet
{
    public static GameCanvas gameCanvas = null;
    public static Display display = null;
    public static GloftHAMA  gMIDlet= null;
    
    public GloftHAMA()
    {
      System.gc();
      gMIDlet = this;
    }

    public final void startApp()
    {
      if(display == null)
      {
        display = Display.getDisplay(this);
      }
       
       // A resumed MIDlet keeps its canvas, so this check stops a second game thread from
       // starting.
       if(gameCanvas == null)
       {
            gameCanvas = new GameCanvas();
            display.setCurrent(gameCanvas);
            (new Thread(gameCanvas)).start();
       }
       else
       {
            display.setCurrent(gameCanvas);
       }
    }

    public final void pauseApp()
    {
        
    }

    public final void destroyApp(boolean unconditional)
    {
       if(gameCanvas != null)
       {
            GameCanvas.collectGarbage();
            gameCanvas = null;
       }

       // Tells the platform the MIDlet is now destroyed.
       notifyDestroyed();
    }
}
