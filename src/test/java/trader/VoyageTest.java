/*
 * Runs voyages and sea battles in the live game. It moves the map pointer by key and by field, and
 * forces outcomes by editing the encounter mask, port events, stats and clocks. calmGame clears
 * the encounter mask of a new game. battle builds on it to start a fight from town 4's pirates, so
 * each call to it begins a fresh game.
 */
package trader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static trader.GameHarness.call;
import static trader.GameHarness.dialog;
import static trader.GameHarness.dialogId;
import static trader.GameHarness.get;
import static trader.GameHarness.money;
import static trader.GameHarness.newGame;
import static trader.GameHarness.press;
import static trader.GameHarness.set;
import static trader.GameHarness.state;
import static trader.GameHarness.text;
import static trader.GameHarness.waitFor;

import org.junit.Test;

/** The voyage and the sea battle, through the running game. */
public class VoyageTest {
    /**
     * Both states share the low half 4: MAP is 0x01000004 and VOYAGE 0x02000004.
     */
    static final int MAP = 16777220;
    static final int VOYAGE = 33554436;

    /**
     * x,y pairs, two entries per town.
     */
    static short[] towns() throws Exception {
        return (short[]) get("portCoords");
    }

    static short[] stats(String name) throws Exception {
        return (short[]) get(name);
    }

    /** A new game on a calm sea: no cell holds an encounter. */
    static void calmGame() throws Exception {
        newGame();
        set("encounterMask", new boolean[((boolean[]) get("encounterMask")).length]);
    }

    /** Points the cursor at a town's cell, as the arrows leave it there. */
    static void aim(int town) throws Exception {
        set("pointerX", new Integer(towns()[town * 2] << 8));
        set("pointerY", new Integer(towns()[town * 2 + 1] << 8));
    }

    /**
     * Starts a battle from a port's pirates, as the game starts one, on a ship whose hull is too
     * strong for the enemy to board at once; the opening dialog is closed.
     */
    static void battle() throws Exception {
        calmGame();
        // Maximum and current hull are both set to 200.
        stats("playerStats")[11] = 200;
        stats("playerStats")[12] = 200;
        ((byte[]) get("portEventTypes"))[4] = 33;
        // Pirates at town 4 start the fight when 5 is pressed; the event is set back to -1 once
        // the battle is running.
        press("5");
        assertTrue(waitFor(0x801F0000, 0x800B0000));
        ((byte[]) get("portEventTypes"))[4] = -1;
        press("5");
        assertTrue(waitFor(-1, 5));
    }

    @Test
    public void theMapCursorMovesSnapsToKnownPortsAndStaysOnTheBoard() throws Exception {
        calmGame();
        int x = ((Integer) get("pointerX")).intValue();
        Thread.sleep(400L);
        // Two right presses move 1024, four cells in all and two per press, onto no town, so
        // currentPort stays -1.
        press("66");
        assertEquals(x + 1024, ((Integer) get("pointerX")).intValue());
        assertEquals(-1, ((Byte) get("currentPort")).byteValue());

        set("visitedMask", new Long(1L << 4 | 1L << 3));
        set("pointerX", new Integer((towns()[6] - 3) << 8));
        set("pointerY", new Integer(towns()[7] << 8));
        // Towns 3 and 4 are known and the pointer sits three cells left of town 3, so one press,
        // which elsewhere moves two cells, lands exactly on town 3's x.
        Thread.sleep(400L);
        press("6");
        assertEquals(towns()[6] << 8, ((Integer) get("pointerX")).intValue());
        assertEquals(3, ((Byte) get("currentPort")).byteValue());

        set("pointerX", new Integer(0));
        // From x 0, the left key stops the pointer at boundsMinX.
        Thread.sleep(400L);
        press("4");
        assertEquals(((Byte) get("boundsMinX")).byteValue() << 8, ((Integer) get("pointerX")).intValue());

        // * opens dialog 2, and 65 leaves it back on the map.
        press("*");
        assertEquals(2, dialogId());
        press("65");
        assertEquals(MAP, state());
    }

    @Test
    public void aVoyageFollowsItsRouteDiscoversPortsAndOpensTheKnownPortItReaches() throws Exception {
        calmGame();
        aim(3);
        press("5");
        // The top bit is masked off before comparing with VOYAGE.
        assertEquals(VOYAGE, state() & ~Integer.MIN_VALUE);
        long days = ((Long) get("elapsedMillis")).longValue();
        assertTrue(waitFor(Integer.MIN_VALUE, Integer.MIN_VALUE));
        // Arrival at town 3 shows text 38 and leaves its bit set in visitedMask.
        assertTrue(dialog().startsWith(text(38)));
        assertTrue((((Long) get("visitedMask")).longValue() & 1L << 3) != 0);
        press("5");
        assertTrue(waitFor(-1, MAP));
        // The ship stops on town 3's x, and the clock has moved on.
        assertEquals(towns()[6], ((Integer) get("shipX")).intValue());
        assertTrue(((Long) get("elapsedMillis")).longValue() > days);

        Thread.sleep(400L);
        // The pointer snaps to town 3, now known, and 5 opens it.
        press("6");
        assertEquals(3, ((Byte) get("currentPort")).byteValue());
        press("5");
        assertTrue(waitFor(0xFF, 9));
    }

    @Test
    public void aMarkedSeaCellMeetsAShipAndAPortsPiratesAttackOnArrival() throws Exception {
        calmGame();
        boolean[] sea = (boolean[]) get("encounterMask");
        java.util.Arrays.fill(sea, true);
        // Every sea cell is marked except one at row 11, column 6, with bitmapWidth as the row
        // length.
        sea[11 * ((Integer) get("bitmapWidth")).intValue() + 6] = false;
        set("visitedMask", new Long(1L << 4 | 1L << 3));
        aim(3);
        press("5");
        assertTrue(waitFor(0x800000FF, Integer.MIN_VALUE | 5));
        int id = dialogId();
        // Either dialog 19 or 20 may open; after 19, 65 returns to the map.
        assertTrue(id == 19 || id == 20);
        if (id == 19) {
            press("65");
            assertEquals(MAP, state());
        }

        calmGame();
        ((byte[]) get("portEventTypes"))[4] = 33;
        // On a calm sea, town 4's pirate event opens dialog 11 and then battle state 5.
        press("5");
        assertTrue(waitFor(0x800000FF, Integer.MIN_VALUE | 5));
        assertEquals(11, dialogId());
        press("5");
        assertTrue(waitFor(0xFF, 5));
    }

    @Test
    public void theBattleTurnsSteersFiresAndEndsWhenTheEnemyGetsAway() throws Exception {
        battle();
        int angle = ((Integer) get("playerHeading")).intValue();
        // Holding 6 for half a second turns the ship; holding 2 from speed 3 << 8 speeds it up.
        GameHarness.hold('6', 500L);
        assertTrue(((Integer) get("playerHeading")).intValue() != angle);
        set("playerSpeed", new Integer(3 << 8));
        int speed = ((Integer) get("playerSpeed")).intValue();
        GameHarness.hold('2', 500L);
        assertTrue(((Integer) get("playerSpeed")).intValue() > speed);

        // With the enemy placed by BattleRulesTest.placeEnemy and enemyHitTimer at 800, firing
        // with 5 lowers both the enemy's hull and that timer.
        BattleRulesTest.placeEnemy(0, 10);
        set("enemyHitTimer", new Long(800L));
        short hull = stats("enemyStats")[12];
        press("5");
        assertTrue(stats("enemyStats")[12] < hull);
        assertTrue(((Long) get("enemyHitTimer")).longValue() < 800L);

        set("battleTime", new Integer(60001));
        // A battleTime above 60000 lets the enemy get away: dialog 18 shows text 230, then the
        // game returns to the map.
        assertTrue(waitFor(Integer.MIN_VALUE, Integer.MIN_VALUE));
        assertEquals(18, dialogId());
        assertEquals(text(230), dialog());
        press("5");
        assertTrue(waitFor(-1, MAP));
    }

    @Test
    public void boardingTakesTheEnemyShipSinkingPaysAtTheNextPortAndLosingEndsTheGame() throws Exception {
        battle();
        set("rng", new java.util.Random(1L));
        // The seeded Random makes the outcome repeat; with playerStats[5] at 100 against 0 for the
        // enemy, * boards once the ships collide.
        stats("playerStats")[5] = 100;
        stats("enemyStats")[5] = 0;
        BattleRulesTest.placeEnemy(0, 10);
        assertTrue(GameHarness.waitForValue("colliding", Boolean.TRUE));
        press("*");
        assertEquals(17, dialogId());
        press("5");
        assertTrue(waitFor(-1, MAP));
        // The captured type becomes the active ship, and the reward waits for the next town, where
        // 5 on the map pays it.
        assertEquals(get("enemyShipType"), get("activeShip"));
        assertTrue(((Boolean) get("battleRewardPending")).booleanValue());
        int before = money();
        press("5");
        assertTrue(waitFor(0xFF, 9));
        assertTrue(money() > before);

        battle();
        // An enemy hull of 1 sinks on one shot: dialog 18 shows text 203 and the reward is again
        // pending.
        stats("enemyStats")[12] = 1;
        BattleRulesTest.placeEnemy(0, 10);
        set("enemyHitTimer", new Long(800L));
        press("5");
        assertEquals(18, dialogId());
        assertEquals(text(203), dialog());
        assertTrue(((Boolean) get("battleRewardPending")).booleanValue());
        press("5");
        assertTrue(waitFor(-1, MAP));

        battle();
        stats("playerStats")[5] = 0;
        stats("enemyStats")[5] = 100;
        // With the player's hull at 0, dialog 16 opens and 5 leads to state 11.
        stats("playerStats")[12] = 0;
        assertTrue(waitFor(Integer.MIN_VALUE, Integer.MIN_VALUE));
        assertEquals(16, dialogId());
        press("5");
        assertTrue(waitFor(0xFF, 11));
    }
}
