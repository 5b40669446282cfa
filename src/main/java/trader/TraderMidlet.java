package trader;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class TraderMidlet extends MIDlet
{
    private static TraderCanvas     screen;
    static TraderMidlet             instance;

    public TraderMidlet()
    {
        instance = this;
        // instance is assigned before the screen is built, so TraderCanvas code that runs during
        // construction can already reach this MIDlet through it.
        screen = new TraderCanvas();

        TraderCanvas.resetDefaults();

        screen.initGame();
        screen.start();
    }

    final protected void startApp() throws MIDletStateChangeException
    {
        // The MIDP lifecycle can call startApp again after a pause, so the display is set to the
        // same screen each time.
        Display.getDisplay(this).setCurrent(screen);
    }

    final protected void pauseApp()
    {
        screen.requestPause();
    }

    final protected synchronized void destroyApp(boolean unconditional)
            throws MIDletStateChangeException
    {
        System.gc();
        try
        {
            Thread.sleep(100L);
        }
        catch (InterruptedException e)
        {
        }
        // The MIDlet must report itself destroyed here, after the short pause, or it is never
        // marked as ended.
        notifyDestroyed();
    }

}
