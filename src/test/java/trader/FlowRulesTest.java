/*
 * Checks the rules of the game's flow by setting its private fields and calling its methods
 * through GameHarness: saving and loading, the high-score table, the calendar, port events, jobs
 * and rank. The save test fills every saved field with known or seeded values, saves to a slot,
 * scrambles the live state and loads it back, then compares field by field. The tests that step
 * through dates call advanceDate themselves, one day at a time, inside a single serially block, so
 * the game loop cannot move the date between steps.
 */
package trader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static trader.GameHarness.call;
import static trader.GameHarness.get;
import static trader.GameHarness.money;
import static trader.GameHarness.newGame;
import static trader.GameHarness.set;

import java.util.Random;

import org.junit.Test;

/** The rules the game's flow rests on. */
public class FlowRulesTest {
    /**
     * Scalar fields the save must carry. Each one lines up by index with a value in the save test,
     * boxed in that field's own type so that set and equals both work.
     */
    private static final String[] SAVED = { "elapsedMillis", "activeShip", "money", "pointerX", "pointerY",
        "shipX", "shipY", "currentPort", "rankIndex", "fallbackEventCount", "jobKind", "jobOriginPort",
        "jobTargetPort", "jobPay", "jobStartDay", "jobDays", "jobGood", "jobQuantity", "jobTaskDone", "jobTaken",
        "visitedMask" };
    private static final String[] SAVED_ARRAYS = { "playerStats", "cargoAmounts", "officerBonuses", "officerWages",
        "eventActive", "portEventTypes", "portEventStartDays", "portEventParams", "deposits", "loans", "portStock",
        "loanTimes" };

    /**
     * Copies any primitive array through reflection, so the snapshot keeps its values when the
     * live array is scrambled again later.
     */
    private static Object copy(Object array) {
        int n = java.lang.reflect.Array.getLength(array);
        Object c = java.lang.reflect.Array.newInstance(array.getClass().getComponentType(), n);
        System.arraycopy(array, 0, c, 0, n);
        return c;
    }

    /**
     * Gives each element a seeded random value chosen by its boxed type: booleans at random, bytes
     * 0..99, shorts 0..999 and ints 0..99999. Any other element type gets a value through setLong.
     */
    private static void scramble(Object array, Random random) {
        for (int i = 0; i < java.lang.reflect.Array.getLength(array); i++) {
            Object v = java.lang.reflect.Array.get(array, i);
            if (v instanceof Boolean) {
                java.lang.reflect.Array.set(array, i, Boolean.valueOf(random.nextBoolean()));
            } else if (v instanceof Byte) {
                java.lang.reflect.Array.setByte(array, i, (byte) random.nextInt(100));
            } else if (v instanceof Short) {
                java.lang.reflect.Array.setShort(array, i, (short) random.nextInt(1000));
            } else if (v instanceof Integer) {
                java.lang.reflect.Array.setInt(array, i, random.nextInt(100000));
            } else {
                java.lang.reflect.Array.setLong(array, i, random.nextInt(100000));
            }
        }
    }

    @Test
    public void aSavedGameLoadsBackEveryField() throws Exception {
        newGame();
        // The clock stands, as under a dialog, so no day passes between the save and the check.
        set("clockPaused", Boolean.TRUE);
        Random random = new Random(3L);
        Object[] values = { new Long(12345L), new Byte((byte) 2), new Integer(4321), new Integer(5000),
            new Integer(6000), new Integer(40), new Integer(50), new Byte((byte) 7), new Byte((byte) 3),
            new Short((short) 5), new Byte((byte) 17), new Byte((byte) 8), new Byte((byte) 9), new Integer(3700),
            new Integer(6), new Byte((byte) 12), new Byte((byte) 4), new Short((short) 90), Boolean.TRUE,
            Boolean.TRUE, new Long(0x1234L) };
        for (int i = 0; i < SAVED.length; i++) {
            set(SAVED[i], values[i]);
        }
        // Each array is scrambled first, and its copy becomes the set of values the load must
        // bring back.
        Object[] arrays = new Object[SAVED_ARRAYS.length];
        for (int i = 0; i < SAVED_ARRAYS.length; i++) {
            scramble(get(SAVED_ARRAYS[i]), random);
            arrays[i] = copy(get(SAVED_ARRAYS[i]));
        }
        set("returnState", new Integer(VoyageTest.MAP | 0x40000000));
        // Saves to slot 2 with returnState holding MAP plus the bit 0x40000000; the load must come
        // back to plain MAP.
        assertTrue(((Boolean) call("saveGame", new Class[] { byte.class }, new Object[] { new Byte((byte) 2) })).booleanValue());

        newGame();
        set("clockPaused", Boolean.TRUE);
        // Scrambling again after the new game means an array can only match afterwards if the load
        // filled it. battleRewardPending is set so that the load has to clear it.
        for (int i = 0; i < SAVED_ARRAYS.length; i++) {
            scramble(get(SAVED_ARRAYS[i]), random);
        }
        set("battleRewardPending", Boolean.TRUE);
        assertTrue(((Boolean) call("loadGame", new Class[] { byte.class }, new Object[] { new Byte((byte) 2) })).booleanValue());
        for (int i = 0; i < SAVED.length; i++) {
            // Equality needs the loaded value in the same boxed type, so a Byte that came back as
            // an Integer would fail here.
            assertEquals(SAVED[i], values[i], get(SAVED[i]));
        }
        for (int i = 0; i < SAVED_ARRAYS.length; i++) {
            Object now = get(SAVED_ARRAYS[i]);
            for (int j = 0; j < java.lang.reflect.Array.getLength(now); j++) {
                assertEquals(SAVED_ARRAYS[i] + j, java.lang.reflect.Array.get(arrays[i], j), java.lang.reflect.Array.get(now, j));
            }
        }
        assertEquals(VoyageTest.MAP, GameHarness.state());
        assertFalse(((Boolean) get("battleRewardPending")).booleanValue());
    }

    @Test
    public void aScoreTakesItsPlaceByRankThenMoneyAndTheTableIsKept() throws Exception {
        newGame();
        call("buildCharGrid");
        Object[] table = (Object[]) get("highScores");
        // Entry i takes slots 3i to 3i+2 as name, rank and money. Entries 0 to 2 get rank 1 and
        // the rest rank 0, with money falling from 100000 by 1000 per entry.
        for (int i = 0; i < 10; i++) {
            table[i * 3 + 1] = new Byte((byte) (i < 3 ? 1 : 0));
            table[i * 3 + 2] = new Integer(100000 - i * 1000);
        }
        set("rankIndex", new Byte((byte) 1));
        set("money", new Integer(98500));
        set("inputText", "NEW");
        ((int[]) get("loans"))[0] = 500;
        ((int[]) get("deposits"))[1] = 600;
        // The sum due on loan 0, which the recorded score must take off the money while adding the
        // deposit.
        int owed = ((Integer) call("computeLoanDue", new Class[] { byte.class }, new Object[] { new Byte((byte) 0) })).intValue();
        // At rank 1 the score becomes entry 2, below the rank-1 entries of 100000 and 99000. The
        // former entry 2, rank 1 with 98000, moves down to entry 3, and the name is padded to 8
        // characters.
        assertTrue(((Boolean) call("tryRecordScore", new Class[] { boolean.class }, new Object[] { Boolean.TRUE })).booleanValue());
        assertEquals("NEW     ", new String((char[]) table[6]));
        assertEquals(98500 + 600 - owed, ((Integer) table[8]).intValue());
        assertEquals(98000, ((Integer) table[11]).intValue());
        assertEquals(1, ((Byte) table[10]).byteValue());
        assertEquals(new Integer(99000), table[5]);

        call("buildCharGrid");
        // Reloading after rebuilding the grid shows that the new entry was stored and not only
        // held in the live table.
        call("loadHighScores");
        table = (Object[]) get("highScores");
        assertEquals("NEW     ", new String((char[]) table[6]));

        set("rankIndex", new Byte((byte) 0));
        set("money", new Integer(0));
        ((int[]) get("loans"))[0] = 0;
        ((int[]) get("deposits"))[1] = 0;
        // Rank 0 and a worth of 0 fall below every remaining entry, each of rank 0 or 1 with at
        // least 91000, so tryRecordScore finds no place.
        boolean placed = ((Boolean) call("tryRecordScore", new Class[] { boolean.class }, new Object[] { Boolean.FALSE })).booleanValue();
        assertEquals(false, placed);
    }

    @Test
    public void theCalendarRollsItsMonthsAndYears() throws Exception {
        // A day lasts 20000 ms. 58 whole days put the date on day 59 of 1512, 28 February, and 59
        // days give 1 March, so this calendar has no 29 February. 364 days give 31 December, and
        // 365 the first day of 1513.
        newGame();
        set("elapsedMillis", new Long(58 * 20000L));
        assertTrue(GameHarness.waitForValue("day", new Integer(28)));
        assertEquals("02", get("monthName"));
        set("elapsedMillis", new Long(59 * 20000L));
        assertTrue(GameHarness.waitForValue("day", new Integer(1)));
        assertEquals("03", get("monthName"));
        set("elapsedMillis", new Long(364 * 20000L));
        assertTrue(GameHarness.waitForValue("day", new Integer(31)));
        assertEquals("12", get("monthName"));
        set("elapsedMillis", new Long(365 * 20000L));
        assertTrue(GameHarness.waitForValue("year", new Integer(1513)));
        assertEquals(1, ((Integer) get("day")).intValue());
        assertEquals("01", get("monthName"));
    }
    @Test
    public void aPortsWarRumourKeepsTheNationItNames() throws Exception {
        newGame();
        set("rng", new Random(5L));
        set("rankIndex", new Byte((byte) 5));
        // With rng seeded to 5 and rank 5, some day of the year must bring a port event of type 49
        // whose parameter keeps a nonzero high byte, the nation the rumour names.
        final byte[] kinds = (byte[]) get("portEventTypes");
        final short[] params = (short[]) get("portEventParams");
        final java.lang.reflect.Field elapsed = GameHarness.field("elapsedMillis");
        final java.lang.reflect.Method advanceDate = GameHarness.canvas().getClass().getDeclaredMethod("advanceDate", new Class[0]);
        advanceDate.setAccessible(true);
        final boolean[] named = new boolean[1];
        GameHarness.serially(new GameHarness.Callable() {
            public void call() throws Exception {
                // The game loop parks until this frame is painted, so the days below run alone.
                Thread.sleep(100L);
                for (int day = 1; day < 365 && !named[0]; day++) {
                    // One millisecond past day times 20000 puts the clock just inside that day.
                    elapsed.set(GameHarness.canvas(), new Long(day * 20000L + 1L));
                    advanceDate.invoke(GameHarness.canvas(), new Object[0]);
                    for (int port = 0; port < 45; port++) {
                        // The first match ends the day loop, so at most 364 days are stepped.
                        named[0] |= kinds[port] == 49 && params[port] >> 8 != 0;
                    }
                }
            }
        });
        assertTrue(named[0]);
    }

    @Test
    public void anEventAndAJobRunOutInTheNewYear() throws Exception {
        newGame();
        final boolean[] active = (boolean[]) get("eventActive");
        final int[] starts = (int[]) get("portEventStartDays");
        final java.lang.reflect.Field elapsed = GameHarness.field("elapsedMillis");
        final java.lang.reflect.Field pending = GameHarness.field("jobTaken");
        final java.lang.reflect.Method advanceDate = GameHarness.canvas().getClass().getDeclaredMethod("advanceDate", new Class[0]);
        final java.lang.reflect.Method takeJob = GameHarness.canvas().getClass().getDeclaredMethod("acceptJob", new Class[0]);
        advanceDate.setAccessible(true);
        takeJob.setAccessible(true);
        final boolean[] jobOpen = new boolean[1];
        GameHarness.serially(new GameHarness.Callable() {
            public void call() throws Exception {
                Thread.sleep(100L);
                Object canvas = GameHarness.canvas();
                // A shortage begins at port 7 on 31 December 1512, the game's day 365.
                active[7] = true;
                ((byte[]) get("portEventTypes"))[7] = 16;
                starts[7] = 365;
                for (int day = 365; day <= 375; day++) {
                    // Setting (day - 1) * 20000 + 1 keeps the loop's counter equal to the game's
                    // day number, the number stored in portEventStartDays.
                    elapsed.set(canvas, new Long((day - 1) * 20000L + 1L));
                    advanceDate.invoke(canvas, new Object[0]);
                    if (day == 367) {
                        // A job of three days is taken on 2 January 1513.
                        set("jobDays", new Byte((byte) 3));
                        takeJob.invoke(canvas, new Object[0]);
                    } else if (day == 369) {
                        // Two days into the three-day job, it must still count as taken.
                        jobOpen[0] = pending.getBoolean(canvas);
                    }
                }
            }
        });
        assertEquals(1513, ((Integer) get("year")).intValue());
        // By day 375 the shortage's start day has changed, and the job taken on day 367 has run
        // out.
        assertTrue(starts[7] != 365);
        assertTrue(jobOpen[0]);
        assertEquals(Boolean.FALSE, get("jobTaken"));
    }

    @Test
    public void theRankRisesWithMoneyAndDepositsAndNeverFalls() throws Exception {
        newGame();
        // Money of rankScores[2] - 100 plus a deposit of 100 reaches the rank-2 score exactly, so
        // deposits count toward the rank.
        int[] scores = (int[]) get("rankScores");
        set("money", new Integer(scores[2] - 100));
        ((int[]) get("deposits"))[4] = 100;
        StringBuffer sb = new StringBuffer();
        call("appendRankUpdate", new Class[] { StringBuffer.class }, new Object[] { sb });
        assertEquals(2, ((Byte) get("rankIndex")).byteValue());
        assertTrue(sb.toString().endsWith(((String[]) get("rankTitles"))[2]));

        set("money", new Integer(0));
        sb = new StringBuffer();
        // A fall in worth leaves rank 2 in place and appends nothing to the buffer.
        call("appendRankUpdate", new Class[] { StringBuffer.class }, new Object[] { sb });
        assertEquals(2, ((Byte) get("rankIndex")).byteValue());
        assertEquals(0, sb.length());
    }
}
