package trader;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts trader.TraderMidlet once in MicroEmulator's headless host, in this JVM, and reaches its
 * canvas. The game's classes come from MicroEmulator's own class loader, so every field and
 * method is reached by reflection.
 */
final class GameHarness {
    private static Object canvas;

    private GameHarness() {
    }

    static synchronized Object canvas() throws Exception {
        if (canvas == null) {
            Headless.main(new String[] { "trader.TraderMidlet" });
            long end = System.currentTimeMillis() + 20000L;
            while (canvas == null && System.currentTimeMillis() < end) {
                MIDlet midlet = MIDletBridge.getCurrentMIDlet();
                if (midlet != null && Display.getDisplay(midlet).getCurrent() instanceof Canvas) {
                    canvas = Display.getDisplay(midlet).getCurrent();
                } else {
                    Thread.sleep(50L);
                }
            }
            if (canvas == null) {
                throw new IllegalStateException("the MIDlet did not show its canvas");
            }
        }
        return canvas;
    }

    static Field field(String name) throws Exception {
        Field f = canvas().getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String name) throws Exception {
        return field(name).get(canvas);
    }

    static void set(String name, Object value) throws Exception {
        field(name).set(canvas, value);
    }

    static int state() throws Exception {
        return ((Integer) get("screenState")).intValue();
    }

    static Object call(String name, Class[] types, Object[] args) throws Exception {
        Method m = canvas().getClass().getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(canvas, args);
    }

    /** Presses and releases a phone key, as the host does, and lets the game loop act on it. */
    static void press(int key) throws Exception {
        Canvas c = (Canvas) canvas();
        Method pressed = Canvas.class.getDeclaredMethod("keyPressed", new Class[] { int.class });
        Method released = Canvas.class.getDeclaredMethod("keyReleased", new Class[] { int.class });
        pressed.setAccessible(true);
        released.setAccessible(true);
        set("keyHoldStart", new Long(0L));
        pressed.invoke(c, new Object[] { new Integer(key) });
        long end = System.currentTimeMillis() + 2000L;
        while (((Short) get("keyCode")).shortValue() != 0 && System.currentTimeMillis() < end) {
            Thread.sleep(10L);
        }
        released.invoke(c, new Object[] { new Integer(key) });
        Thread.sleep(60L);
    }

    /** Waits until the screen state's masked bits equal the expected value. */
    static boolean waitFor(int mask, int expected) throws Exception {
        long end = System.currentTimeMillis() + 5000L;
        while ((state() & mask) != expected) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20L);
        }
        return true;
    }
}
