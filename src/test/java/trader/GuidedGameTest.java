/*
 * Plays the guided game from the main menu to its end by key presses, checking the step counter
 * and the dialog shown after each move. The helper go presses keys and asserts the step reached.
 * For a nonzero message number it also checks how the dialog's text begins, then presses 5 while
 * dialogId reports 0. A few steps are hurried along by setting the map pointer and the battle
 * clock directly, and the test ends waiting for state 2, the state StartTest checks after start.
 */
package trader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static trader.GameHarness.dialog;
import static trader.GameHarness.dialogId;
import static trader.GameHarness.get;
import static trader.GameHarness.mainMenu;
import static trader.GameHarness.press;
import static trader.GameHarness.set;
import static trader.GameHarness.state;
import static trader.GameHarness.text;
import static trader.GameHarness.waitFor;

import org.junit.Test;

/** The guided game, step by step from town 0 to its end. */
public class GuidedGameTest {
    private static int step() throws Exception {
        // tutorialStep is stored as a Byte, so it is unboxed through Byte before it widens to int.
        return ((Byte) get("tutorialStep")).byteValue();
    }

    /** Presses the keys, then checks the step reached and closes the dialog it shows. */
    private static void go(String keys, int step, int message) throws Exception {
        press(keys);
        assertEquals(step, step());
        if (message != 0) {
            assertTrue(dialog(), dialog().startsWith(text(message)));
        }
        // Presses 5 only for as long as dialogId reports 0; with any other id open the loop does
        // not run.
        while (dialogId() == 0) {
            press("5");
        }
    }

    @Test
    public void theGuidedGameLeadsThroughEveryPlaceToItsEndAndRefusesWrongMoves() throws Exception {
        mainMenu();
        press("66");
        go("5", 0, 276);
        assertEquals(0, ((Byte) get("currentPort")).byteValue());
        go("5", 1, 278);
        go("5", 1, 299);
        assertEquals(9, state());
        go("6665", 2, 279);
        go("5", 3, 0);
        press("5");
        while (dialogId() == 0) {
            press("5");
        }
        go("885", 4, 0);
        press("5");
        assertEquals(3, dialogId());
        go("5", 5, 0);
        go("25", 6, 0);
        go("*", 7, 281);
        go("885", 8, 282);
        go("45", 9, 283);
        press("85");
        // Dialog 12 is the one PortTest's tavern shows for a job offer; the 5 after it accepts
        // before step 10 is checked.
        assertEquals(12, dialogId());
        press("5");
        go("85", 10, 284);
        go("*", 11, 307);
        go("*", 12, 286);
        go("445", 13, 287);
        press("885");
        press("6");
        press("5");
        assertEquals(8, dialogId());
        press("5");
        go("*", 14, 288);
        go("65", 15, 289);
        go("*", 16, 290);
        go("*", 17, 291);

        // portCoords holds x,y pairs, so town 10 sits at indices 20 and 21; the pointer, in cells
        // shifted left by 8, goes two cells left of it so the right key lands on town 10.
        short[] towns = (short[]) get("portCoords");
        set("pointerX", new Integer((towns[20] - 2) << 8));
        set("pointerY", new Integer(towns[21] << 8));
        Thread.sleep(400L);
        press("6");
        assertEquals(10, ((Byte) get("currentPort")).byteValue());
        press("5");
        assertTrue(waitFor(0xFF, 5));
        assertEquals(19, step());
        press("5");
        set("battleTime", new Integer(60001));
        // A battleTime above 60000 ends the fight on time, as VoyageTest also shows, so the guided
        // steps can move on.
        assertTrue(waitFor(0x801F0000, 0x80120000));
        go("5", 20, 293);
        press("5");
        // For at most ten seconds, closes any open dialog until the state's low byte is 9.
        long end = System.currentTimeMillis() + 10000L;
        while ((state() & 0xFF) != 9 && System.currentTimeMillis() < end) {
            if (dialogId() != -1) {
                press("5");
            }
            Thread.sleep(20L);
        }
        assertEquals(22, step());
        while (dialogId() != -1) {
            press("5");
        }
        go("65", 23, 0);
        go("*", 24, 0);
        go("665", 25, 0);
        press("25");
        assertEquals(26, step());
        assertEquals(text(298), dialog());
        press("5");
        assertTrue(waitFor(-1, 2));
    }
}
