package trader;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;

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
    /**
     * One canvas serves every test; the MIDlet starts only once.
     */
    private static Object canvas;
    /** The screen state the game had reached when the harness first saw its canvas settle. */
    static int startState;

    private GameHarness() {
    }

    static synchronized Object canvas() throws Exception {
        if (canvas == null) {
            Headless.main(new String[] { "trader.TraderMidlet" });
            // The MIDlet has 20 s to show its canvas.
            long end = System.currentTimeMillis() + 20000L;
            while (canvas == null && System.currentTimeMillis() < end) {
                MIDlet midlet = MIDletBridge.getCurrentMIDlet();
                if (midlet != null && Display.getDisplay(midlet).getCurrent() instanceof Canvas) {
                    // The game's resources are served to threads of the MIDlet's context only.
                    MIDletBridge.setThreadMIDletContext(MIDletBridge.getMIDletContext(midlet));
                    canvas = Display.getDisplay(midlet).getCurrent();
                } else {
                    Thread.sleep(50L);
                }
            }
            if (canvas == null) {
                throw new IllegalStateException("the MIDlet did not show its canvas");
            }
            // The starting state is taken once the main menu, state 2, is up.
            waitFor(0xFF, 2);
            startState = state();
        }
        return canvas;
    }

    static Field field(String name) throws Exception {
        // getDeclaredField sees the canvas class's own fields only, not those of its superclasses.
        Field f = canvas().getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * field has already started the MIDlet, so canvas is set here.
     */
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
        return callAfter(new String[0], new Object[0], name, types, args);
    }

    /**
     * Sets the named fields and calls one of the game's methods, on the host's event thread
     * between two painted frames, as the game's own key and timer work never runs beside a paint.
     */
    static Object callAfter(String[] names, Object[] values, String name, Class[] types, Object[] args)
            throws Exception {
        final Method m = canvas().getClass().getDeclaredMethod(name, types);
        m.setAccessible(true);
        final Field[] fields = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            fields[i] = field(names[i]);
        }
        final Object[] fieldValues = values;
        final Object[] arguments = args;
        final Object[] result = new Object[1];
        // The fields are set inside the same serial work, so the game never sees some of them
        // changed and others not.
        serially(new Callable() {
            public void call() throws Exception {
                for (int i = 0; i < fields.length; i++) {
                    fields[i].set(canvas, fieldValues[i]);
                }
                result[0] = m.invoke(canvas, arguments);
            }
        });
        return result[0];
    }

    interface Callable {
        void call() throws Exception;
    }

    /** Runs the work on the host's event thread, where the host itself calls the MIDlet. */
    static void serially(final Callable work) throws Exception {
        final Throwable[] failure = new Throwable[1];
        final boolean[] done = new boolean[1];
        // The lock is held while posting and the work takes it too, so done cannot be set before
        // the wait starts; the 5 s wait only re-checks and never gives up.
        synchronized (done) {
            Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(new Runnable() {
                public void run() {
                    synchronized (done) {
                        try {
                            work.call();
                        } catch (Throwable t) {
                            failure[0] = t;
                        }
                        done[0] = true;
                        done.notifyAll();
                    }
                }
            });
            while (!done[0]) {
                done.wait(5000L);
            }
        }
        // A failure on the event thread is thrown again here, in the test's thread.
        if (failure[0] instanceof Exception) {
            throw (Exception) failure[0];
        }
        if (failure[0] instanceof Error) {
            throw (Error) failure[0];
        }
    }

    /**
     * Presses and releases a phone key as the host does, once the game will take it: a dialog
     * drops a select that comes within 600 ms of its opening. Returns when the game loop has
     * acted on the key.
     */
    static void press(int key) throws Exception {
        // The sign bit marks an open dialog; 650 ms leaves margin past its 600 ms window.
        if ((state() & Integer.MIN_VALUE) != 0) {
            while (((Long) get("clock")).longValue() - ((Long) get("dialogOpenTime")).longValue() <= 650L) {
                Thread.sleep(20L);
            }
        }
        set("keyHoldStart", new Long(0L));
        key("keyPressed", key);
        long end = System.currentTimeMillis() + 3000L;
        while (((Long) get("keyHoldStart")).longValue() == 0L) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("the game did not take key " + key);
            }
            Thread.sleep(5L);
        }
        key("keyReleased", key);
        // Leaves the game loop time to act on the release.
        Thread.sleep(40L);
    }

    /** Holds a key down for the given time, as a player does to turn or speed up. */
    static void hold(int key, long millis) throws Exception {
        key("keyPressed", key);
        Thread.sleep(millis);
        key("keyReleased", key);
        Thread.sleep(40L);
    }

    /** Hands the canvas a key event, as the host does. */
    private static void key(String event, int key) throws Exception {
        // keyPressed is protected on Canvas; invoking it on the canvas still runs the game's
        // override.
        Method m = Canvas.class.getDeclaredMethod(event, new Class[] { int.class });
        m.setAccessible(true);
        m.invoke(canvas(), new Object[] { new Integer(key) });
    }

    static void press(String keys) throws Exception {
        for (int i = 0; i < keys.length(); i++) {
            // A digit char widens to its MIDP key code: '5' is 53, KEY_NUM5.
            press(keys.charAt(i));
        }
    }

    /** Waits until the named field holds the expected value, as the game loop sets it. */
    static boolean waitForValue(String name, Object expected) throws Exception {
        long end = System.currentTimeMillis() + 5000L;
        // The expected value must be boxed as the field is, an Integer for day.
        while (!expected.equals(get(name))) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(10L);
        }
        return true;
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

    static Object call(String name) throws Exception {
        return call(name, new Class[0], new Object[0]);
    }

    /** A text of config.dat with its line breaks as spaces, as dialog() gives it back. */
    static String text(int id) throws Exception {
        return ((String) call("getText", new Class[] { int.class, boolean.class },
                new Object[] { new Integer(id), Boolean.FALSE })).replace('\n', ' ');
    }

    /** The open dialog's text, its lines joined by spaces; null without a dialog. */
    static String dialog() throws Exception {
        if ((state() & Integer.MIN_VALUE) == 0) {
            return null;
        }
        String[] lines = (String[]) get("lines");
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            sb.append(i == 0 ? "" : " ").append(lines[i]);
        }
        return sb.toString();
    }

    /** The id of the open dialog (bits 16-20), or -1 without one. */
    static int dialogId() throws Exception {
        // The id is five bits, 0x1F, from bit 16.
        return (state() & Integer.MIN_VALUE) == 0 ? -1 : state() >> 16 & 0x1F;
    }

    /**
     * A new game without hints, as the main menu's new game starts it: town 4, 20000 in money,
     * on the map. The game's random source is seeded so rolls repeat.
     */
    static void newGame() throws Exception {
        stopBattle();
        set("rng", new Random(7L));
        set("hintsEnabled", Boolean.FALSE);
        set("tutorialActive", Boolean.FALSE);
        // The clock stands while a dialog or overlay is open; a test may leave one open.
        set("clockPaused", Boolean.FALSE);
        call("startNewGame");
        if (!waitFor(-1, 16777220)) {
            throw new IllegalStateException("no new game");
        }
    }

    /** Enters the port the ship lies at, from the map, and closes what it announces. */
    static void enterPort() throws Exception {
        press('5');
        if (!waitFor(0xFF, 9)) {
            throw new IllegalStateException("not in port: " + state());
        }
        // Each announcement is closed in turn until no dialog is open.
        while (dialogId() != -1) {
            press('5');
        }
    }

    static int money() throws Exception {
        return ((Integer) get("money")).intValue();
    }

    /**
     * Calls a method that reads the pending key with that key set, as the key handler does, and
     * held for 800 ms when asked. The hold stamp keeps the game loop from taking the key meanwhile.
     */
    static void callWithKey(int code, String name, boolean held) throws Exception {
        callAfter(new String[] { "keyHoldStart", "pendingKey", "keyHeldMs" },
                new Object[] { new Long(System.currentTimeMillis()), new Short((short) code), new Integer(held ? 800 : 0) },
                name, new Class[0], new Object[0]);
        set("pendingKey", new Short((short) 0));
        set("keyHoldStart", new Long(0L));
    }

    /** Forgets the MIDlet after it has ended, so the next test starts it anew. */
    static synchronized void restart() {
        canvas = null;
    }

    /** The main menu, as the game returns to it. */
    static void mainMenu() throws Exception {
        stopBattle();
        // Up to three resets, as one may be taken over by a frame under way.
        for (int i = 0; i < 3 && state() != 2; i++) {
            set("clockPaused", Boolean.FALSE);
            call("resetGame");
            waitFor(-1, 2);
        }
        if (state() != 2) {
            throw new IllegalStateException("no main menu");
        }
    }

    /**
     * Opens a dialog over a running battle, which stops its frames, and lets the frame under way
     * end: a test that changes the screen then does so between frames, as the game does.
     */
    static void stopBattle() throws Exception {
        // State 5 is a running battle; any other state is left alone.
        if (state() == 5) {
            call("showDialog", new Class[] { String.class, String[].class, boolean.class, int.class },
                    new Object[] { "-", get("okButtons"), Boolean.FALSE, new Integer(Integer.MIN_VALUE) });
            // Lets the frame under way finish before the test goes on.
            Thread.sleep(50L);
        }
    }
}
