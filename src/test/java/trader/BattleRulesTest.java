/*
 * Tests the voyage and battle rules by calling the running game's private methods and setting its
 * fields through GameHarness, whose call and callAfter run each step on the host's event thread
 * between frames. placeEnemy turns the player's heading plus an offset into a screen position
 * measured from the screen's centre. The arc, fire and boarding tests put the enemy there before
 * asking the game. The pathfinding test checks the route step by step rather than against a fixed
 * list.
 */
package trader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static trader.GameHarness.call;
import static trader.GameHarness.callAfter;
import static trader.GameHarness.dialogId;
import static trader.GameHarness.get;
import static trader.GameHarness.set;

import org.junit.Test;

/** The rules the voyage and the battle rest on. */
public class BattleRulesTest {
    private static int stepsOf(String name) throws Exception {
        // Drops the 15 low bits of the heading field and keeps whole 5-degree steps, so a field of
        // 10 << 15 gives 10.
        return ((Integer) get(name)).intValue() >> 15;
    }

    /**
     * Puts the enemy at the given distance from the player, in the direction of the player's
     * angle turned by the given 5-degree steps.
     */
    static void placeEnemy(int steps, int distance) throws Exception {
        short[] trig = (short[]) get("trigTable");
        // Wraps the sum into 0..71 even when the offset is negative: a heading of 10 with an
        // offset of -18 gives -8 % 72 = -8, then (-8 + 72) % 72 = 64.
        int r = ((stepsOf("playerHeading") + steps) % 72 + 72) % 72;
        // The table holds two entries per step, scaled by 256. Entry 2r+1 moves x and entry 2r
        // moves y, and both are taken back from the centre of the screen's width and of the view's
        // height.
        int x = (((Short) get("screenWidth")).shortValue() >> 1) - distance * trig[2 * r + 1] / 256;
        int y = (((Short) get("viewHeight")).shortValue() >> 1) - distance * trig[2 * r] / 256;
        set("enemyX", new Integer(x << 17));
        set("enemyY", new Integer(y << 17));
    }

    private static boolean inArcs(boolean enemyFires) throws Exception {
        return ((Boolean) call("isInFiringArc", new Class[] { boolean.class },
                new Object[] { Boolean.valueOf(enemyFires) })).booleanValue();
    }

    private static boolean passable(int x, int y) throws Exception {
        return ((Boolean) call("isPassable", new Class[] { byte.class, byte.class },
                new Object[] { new Byte((byte) x), new Byte((byte) y) })).booleanValue();
    }

    @Test
    public void findPathGoesRoundTheLandBetweenTwoTowns() throws Exception {
        GameHarness.newGame();
        // Cell (8, 10) lies halfway along the straight way from (6, 11) to (10, 9) and is not
        // passable, so the route must bend round it.
        assertFalse(passable(8, 10));
        byte[] route = (byte[]) call("findPath", new Class[] { short[].class, int.class, int.class, int.class, int.class },
                new Object[] { get("routeGrid"), new Integer(6), new Integer(11), new Integer(10), new Integer(9) });
        assertEquals(10, route[route.length - 2]);
        assertEquals(9, route[route.length - 1]);
        // The walk starts at the origin (6, 11). Each pair, read as x then y, must be a passable
        // cell at most one step from the one before, diagonals included.
        int x = 6;
        int y = 11;
        for (int i = 0; i < route.length; i += 2) {
            assertTrue(passable(route[i], route[i + 1]));
            assertTrue(Math.abs(route[i] - x) <= 1 && Math.abs(route[i + 1] - y) <= 1);
            x = route[i];
            y = route[i + 1];
        }
    }

    @Test
    public void theVoyageMovesWithTheShipsSpeedAndFindsPortsWithinSixUnits() throws Exception {
        VoyageTest.calmGame();
        byte[] route = new byte[] { 7, 11, 8, 11, 9, 11, 10, 11, 11, 11 };
        // The time for one route cell at the ship's top speed, plus one; a top speed of 64, for
        // instance, gives 640 / 64 + 1 = 11.
        int perCell = 640 / ((Integer) call("computeMaxSpeed", new Class[] { short[].class },
                new Object[] { get("playerStats") })).intValue() + 1;
        // The step counts the game's own frame time on top, which stays far below a cell's time.
        String[] names = { "routeData", "routeEndX", "routeEndY", "routeTime" };
        // With no time yet spent on the route, the first step leaves shipX at 13 and sets only bit
        // 4 of visitedMask.
        callAfter(names, new Object[] { route, new Integer(21), new Integer(26), new Integer(0) },
                "advanceVoyage", new Class[0], new Object[0]);
        assertEquals(13, ((Integer) get("shipX")).intValue());
        assertEquals(1L << 4, ((Long) get("visitedMask")).longValue());

        // One cell's time plus 5 moves the ship on to shipX 15. Ports 3, 4 and 5 then count as
        // visited, and a dialog opens that begins with text 39.
        callAfter(new String[] { "routeTime" }, new Object[] { new Integer(perCell + 5) }, "advanceVoyage", new Class[0], new Object[0]);
        assertEquals(15, ((Integer) get("shipX")).intValue());
        assertEquals(1L << 5 | 1L << 4 | 1L << 3, ((Long) get("visitedMask")).longValue());
        assertTrue(GameHarness.dialog().startsWith(GameHarness.text(39)));
    }

    @Test
    public void theBroadsidesReachBothSidesButNotAheadOrAstern() throws Exception {
        VoyageTest.battle();
        GameHarness.stopBattle();
        set("playerHeading", new Integer(10 << 15));
        // With the heading at step 10, offsets of 0 and 36 steps (180 degrees apart) lie in the
        // arc. Offsets of 18 and -18, a quarter turn either way, do not, and at a distance of 200
        // the enemy is out of reach.
        placeEnemy(0, 15);
        assertTrue(inArcs(false));
        placeEnemy(36, 15);
        assertTrue(inArcs(false));
        placeEnemy(18, 15);
        assertFalse(inArcs(false));
        placeEnemy(-18, 15);
        assertFalse(inArcs(false));
        placeEnemy(0, 200);
        assertFalse(inArcs(false));
    }

    @Test
    public void aHitTakesTheShootersFirepowerOnceIn800AndTheEnemyFiresBack() throws Exception {
        VoyageTest.battle();
        GameHarness.stopBattle();
        short[] enemy = VoyageTest.stats("enemyStats");
        short[] own = VoyageTest.stats("playerStats");
        placeEnemy(0, 10);
        int power = ((Integer) call("computeFirepower", new Class[] { short[].class }, new Object[] { own })).intValue();
        short hull = enemy[12];
        Class[] fire = new Class[] { boolean.class };
        // An enemyHitTimer of 800 lets the player's shot land, and enemy[12] drops by exactly the
        // player's firepower. The second call, made at once, leaves it unchanged, so another shot
        // needs the timer to run up again.
        callAfter(new String[] { "enemyHitTimer" }, new Object[] { new Long(800L) }, "exchangeFire", fire, new Object[] { Boolean.TRUE });
        assertEquals(hull - power, enemy[12]);
        call("exchangeFire", fire, new Object[] { Boolean.TRUE });
        assertEquals(hull - power, enemy[12]);

        set("enemyHeading", get("playerHeading"));
        short ownHull = own[12];
        int enemyPower = ((Integer) call("computeFirepower", new Class[] { short[].class }, new Object[] { enemy })).intValue();
        // The enemy has taken the player's heading first. With playerHitTimer at 800, its shot
        // lowers own[12] by the enemy's firepower and sets that timer back to 0.
        callAfter(new String[] { "playerHitTimer" }, new Object[] { new Long(800L) }, "exchangeFire", fire, new Object[] { Boolean.FALSE });
        assertEquals(ownHull - enemyPower, own[12]);
        assertEquals(0L, ((Long) get("playerHitTimer")).longValue());
    }

    @Test
    public void boardingIsWonByTheStrongerCrewAndLostWithoutAHull() throws Exception {
        VoyageTest.battle();
        GameHarness.stopBattle();
        short[] enemy = VoyageTest.stats("enemyStats");
        short[] own = VoyageTest.stats("playerStats");
        Class[] boards = new Class[] { boolean.class };
        own[5] = 10;
        enemy[5] = 0;
        // Ten against nothing in slot 5 wins the boarding and opens dialog 17; the reverse, 0
        // against 10, opens dialog 16.
        call("attemptBoarding", boards, new Object[] { Boolean.TRUE });
        assertEquals(17, dialogId());

        own[5] = 0;
        enemy[5] = 10;
        call("attemptBoarding", boards, new Object[] { Boolean.FALSE });
        assertEquals(16, dialogId());

        own[5] = 10;
        enemy[5] = 0;
        // Even with the larger value in slot 5, an own[12] of 0 turns the boarding into dialog 16,
        // the same result as the loss above.
        own[12] = 0;
        call("attemptBoarding", boards, new Object[] { Boolean.FALSE });
        assertEquals(16, dialogId());
    }
}
