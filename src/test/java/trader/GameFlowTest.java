/*
 * Drives the game as a player does: it presses phone keys through GameHarness and waits on the
 * screen state, whose top bit marks an open dialog and whose bits 16 to 20 give its id. The tests
 * walk the main menu and exit, a new game's hints, the daily and monthly calendar, the info and
 * pause overlays, saving and loading, and the name entry that leads to the score table. Each test
 * starts from the main menu or a fresh new game, because the MIDlet keeps running between tests
 * until exit ends it.
 */
package trader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static trader.GameHarness.call;
import static trader.GameHarness.dialog;
import static trader.GameHarness.dialogId;
import static trader.GameHarness.enterPort;
import static trader.GameHarness.get;
import static trader.GameHarness.mainMenu;
import static trader.GameHarness.money;
import static trader.GameHarness.newGame;
import static trader.GameHarness.press;
import static trader.GameHarness.set;
import static trader.GameHarness.state;
import static trader.GameHarness.text;
import static trader.GameHarness.waitFor;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The game's flow: menu, new game, calendar, overlays, save and load, scores and exit. */
public class GameFlowTest {
    /**
     * The full screen state of the map, the same value newGame waits for.
     */
    private static final int MAP = 16777220;

    private static byte cursor(String name) throws Exception {
        return ((Byte) get(name)).byteValue();
    }

    @Test
    public void theMainMenuWalksItsEntriesShowsAboutAndExitEndsTheProgram() throws Exception {
        mainMenu();
        // Seven presses of 6 leave the cursor at 5 rather than wrapping. 4 then steps back one,
        // and 5 opens the About text.
        press("6666666");
        assertEquals(5, cursor("mainMenuCursor"));
        press("45");
        assertEquals(text(314), dialog());
        press("5");
        // 6 and 5 pick the next entry, which opens dialog 1; pressing 5 there ends the MIDlet.
        press("65");
        assertEquals(1, dialogId());
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        press("5");
        // The MIDlet ends on its own thread, so the test polls for up to 5 seconds until its
        // context is gone.
        long end = System.currentTimeMillis() + 5000L;
        while (MIDletBridge.getMIDletContext(midlet) != null && System.currentTimeMillis() < end) {
            Thread.sleep(20L);
        }
        assertEquals(null, MIDletBridge.getMIDletContext(midlet));
        assertFalse(((Boolean) get("running")).booleanValue());
        RecordStore settings = RecordStore.openRecordStore("trader", false);
        assertEquals(1, settings.getNumRecords());
        settings.closeRecordStore();
        // The harness forgets the ended MIDlet, so canvas() starts a new one, which reaches state
        // 2, the main menu.
        GameHarness.restart();
        assertEquals(2, state() & 0xFF);
    }

    @Test
    public void aNewGameAsksForHintsAndShowsEachOnce() throws Exception {
        mainMenu();
        press("5");
        assertEquals(21, dialogId());
        assertEquals(text(274), dialog());
        press("5");
        // Accepting the hints leads to screen 4 with the first hint, text 259, and the new game's
        // 20000 in money at port 4.
        assertTrue(waitFor(0xFF, 4));
        assertEquals(text(259), dialog());
        assertEquals(20000, money());
        assertEquals(4, cursor("currentPort"));
        press("5");
        assertEquals(MAP, state());
        press("5");
        // Entering the port shows its hint, text 260. After leaving with * and entering again, no
        // dialog opens, so each hint shows once.
        assertTrue(waitFor(0xFF, 9));
        assertEquals(text(260), dialog());
        press("5*");
        assertTrue(waitFor(-1, MAP));
        press("5");
        assertTrue(waitFor(0xFF, 9));
        assertEquals(-1, dialogId());
    }

    @Test
    public void theCalendarChargesEachDayWearsAndSavesEachMonthAndEndsWithTheYear() throws Exception {
        newGame();
        short[] stats = (short[]) get("playerStats");
        short[] costs = (short[]) get("officerWages");
        // A day costs stats[9] plus the three officer wages, charged as the clock passes each
        // 20000 ms.
        int daily = stats[9] + costs[0] + costs[1] + costs[2];
        int before = money();
        set("elapsedMillis", new Long(20001L));
        assertTrue(GameHarness.waitForValue("day", new Integer(2)));
        // The game loop charges the day after the date changes, so the test waits a moment before
        // reading money.
        Thread.sleep(100L);
        assertEquals(before - daily, money());

        ((int[]) get("deposits"))[4] = 1000;
        short hull = stats[12];
        set("elapsedMillis", new Long(31 * 20000L + 1L));
        assertTrue(GameHarness.waitForValue("monthName", "02"));
        Thread.sleep(200L);
        // At the turn of the month, a deposit earns 5 percent (1000 becomes 1050), stats[12] drops
        // by 1, and one autosave record is written.
        assertEquals(1050, ((int[]) get("deposits"))[4]);
        assertEquals(hull - 1, stats[12]);
        RecordStore auto = RecordStore.openRecordStore("traderauto", false);
        assertEquals(1, auto.getNumRecords());
        auto.closeRecordStore();

        set("elapsedMillis", new Long(366 * 20000L + 1L));
        // Past day 366 the year is over: the dialog with id 0x17 opens with text 321, and closing
        // it leads to state 11, the screen openNameEntry also shows.
        assertTrue(waitFor(0x801F0000, 0x80170000));
        assertEquals(text(321), dialog());
        press("5");
        assertTrue(waitFor(0xFF, 11));
    }

    @Test
    public void theInfoOverlayShowsJobRumoursBankShipCrewAndCargo() throws Exception {
        newGame();
        press("#");
        // # opens the info overlay. Each 8 then 5 moves one entry on and opens it, and 5 alone
        // closes what that entry shows.
        assertTrue(waitFor(0x40600000, 0x40400000));
        press("5");
        assertEquals(text(247) + ": " + text(195), dialog());
        press("5");
        press("85");
        assertEquals(text(247) + ": " + text(165), dialog());
        press("5");
        press("85");
        assertTrue(dialog().startsWith(text(305)));
        press("5");
        press("85");
        // The fourth entry leaves the overlay for screen 1546 in the compact layout, and 5 returns
        // to the overlay.
        assertTrue(waitFor(0xFFFF, 1546));
        assertTrue(((Boolean) get("compactLayout")).booleanValue());
        press("5");
        assertTrue(waitFor(0x40600000, 0x40400000));
        press("85");
        assertTrue(dialog().startsWith(text(57)));
        // The fifth entry's text lists the three kinds' names, texts 23 to 25, after its heading.
        for (int kind = 0; kind < 3; kind++) {
            assertTrue(dialog().indexOf(text(23 + kind).trim()) > 0);
        }
        press("5");
        press("85");
        assertEquals(text(249), dialog());
        press("5");
        press("85");
        assertTrue(waitFor(-1, MAP));
    }

    @Test
    public void thePauseOverlayHelpsSavesQuitsAndStopsTheClock() throws Exception {
        newGame();
        press("0");
        assertTrue(waitFor(0x40600000, 0x40200000));
        long time = ((Long) get("elapsedMillis")).longValue();
        Thread.sleep(300L);
        assertEquals(time, ((Long) get("elapsedMillis")).longValue());
        press("5");
        assertEquals(text(259), dialog());
        press("5");
        press("85");
        // The pause overlay's second entry opens the save list, state 2314. Saving into the
        // selected slot reports text 272 and goes back to the overlay.
        assertTrue(waitFor(0xFFFF, 2314));
        press("5");
        assertEquals(text(272), dialog());
        press("5");
        assertTrue(waitFor(0x40600000, 0x40200000));
        press("885");
        assertTrue(waitFor(-1, MAP));

        final MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        final java.lang.reflect.Method pause = midlet.getClass().getDeclaredMethod("pauseApp", new Class[0]);
        pause.setAccessible(true);
        // pauseApp, called on the host's event thread as the host would call it, opens the same
        // pause overlay. Its third entry asks in dialog 2, and 5 leads back to the main menu.
        GameHarness.serially(new GameHarness.Callable() {
            public void call() throws Exception {
                pause.invoke(midlet, new Object[0]);
            }
        });
        assertTrue(waitFor(0x40600000, 0x40200000));
        press("885");
        assertEquals(2, dialogId());
        press("5");
        assertTrue(waitFor(-1, 2));
    }

    @Test
    public void theLoadListShowsTheSavedDatesAndRestoresTheGame() throws Exception {
        mainMenu();
        // Saves slot 3 with 800000 ms elapsed, which is 40 whole days, so its label reads 10
        // February 1512.
        GameHarness.callAfter(new String[] { "elapsedMillis" }, new Object[] { new Long(800000L) }, "saveGame",
                new Class[] { byte.class }, new Object[] { new Byte((byte) 3) });
        newGame();
        enterPort();
        set("money", new Integer(12345));
        press("085");
        assertTrue(waitFor(0xFFFF, 2314));
        // Listing a save of another day leaves the running game's calendar alone.
        assertEquals("10.02.1512", ((String[]) get("saveSlotLabels"))[3]);
        assertEquals(new Integer(1), get("day"));
        // 8 and 5 save the running game; the load list later shows it in slot 1, dated 01.01.1512.
        press("85");
        assertEquals(text(272), dialog());
        press("5");
        set("money", new Integer(1));
        mainMenu();
        press("65");
        assertTrue(waitFor(-1, 2314));
        String[] slots = (String[]) get("saveSlotLabels");
        assertEquals("01.01.1512", slots[1]);
        // Slot 4 of the load list is the autosave. Loading slot 1 with 8 and 5 lands in port with
        // the saved 12345.
        assertTrue(slots[4].startsWith((String) get("autosaveLabel")));
        press("85");
        assertTrue(waitFor(0xFF, 9));
        assertEquals(12345, money());

        // A screen with room for three rows lists the first four slots, and no autosave.
        Object rows = get("listSize");
        set("listSize", new Byte((byte) 3));
        mainMenu();
        press("65");
        // The result is held until listSize is restored, so a failed wait does not leave the
        // smaller list for later tests.
        boolean listed = waitFor(-1, 2314);
        set("listSize", rows);
        assertTrue(listed);
        String[] shown = (String[]) get("saveSlotLabels");
        assertEquals(4, shown.length);
        assertFalse(shown[3].startsWith((String) get("autosaveLabel")));
    }

    @Test
    public void theNameEntryRecordsTheScoreInTheTableWhichReturnsToTheMenu() throws Exception {
        newGame();
        set("money", new Integer(987654));
        call("openNameEntry");
        assertTrue(waitFor(-1, 11));
        // 565 leaves two characters in inputText. * deletes one, and # records the entry and opens
        // the table, state 12.
        press("565");
        assertEquals(2, ((String) get("inputText")).length());
        press("*");
        assertEquals(1, ((String) get("inputText")).length());
        press("#");
        assertTrue(waitFor(-1, 12));
        Object[] table = (Object[]) get("highScores");
        // The new score becomes entry 0, its name the typed text padded with spaces.
        assertEquals(987654, ((Integer) table[2]).intValue());
        assertEquals(get("inputText"), new String((char[]) table[0]).trim());
        press("5");
        assertTrue(waitFor(-1, 2));
        // Three presses of 6 and a 5 on the main menu open the same table again.
        press("6665");
        assertTrue(waitFor(-1, 12));
    }
}
