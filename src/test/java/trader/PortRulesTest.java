/*
 * Checks the rules behind the port's jobs by calling the game's methods by name through
 * GameHarness, after setting the fields those methods read. Each test starts a new game. Arrays
 * such as deposits, cargoAmounts and playerStats are fetched once and asserted after later calls,
 * so the calls write into those same arrays. The bank cases go through settle, which puts an
 * action mode and amount where settleBankAction reads them.
 */
package trader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static trader.GameHarness.call;
import static trader.GameHarness.callWithKey;
import static trader.GameHarness.dialog;
import static trader.GameHarness.dialogId;
import static trader.GameHarness.enterPort;
import static trader.GameHarness.get;
import static trader.GameHarness.money;
import static trader.GameHarness.newGame;
import static trader.GameHarness.press;
import static trader.GameHarness.set;
import static trader.GameHarness.text;

import org.junit.Test;

/** The rules the port's jobs rest on. */
public class PortRulesTest {
    private static final byte PORT = 4;

    private static short[] stats() throws Exception {
        return (short[]) get("playerStats");
    }

    private static int owed() throws Exception {
        // computeLoanDue takes a primitive byte, so the parameter type is byte.class while the
        // argument is a boxed Byte.
        return ((Integer) call("computeLoanDue", new Class[] { byte.class }, new Object[] { new Byte(PORT) })).intValue();
    }

    /**
     * All three modes share the low bits 0x080A, which is 2058, the state PortTest waits for in
     * the bank; the higher bit picks the action.
     */
    private static void settle(int mode, int amount, boolean loanAllowed) throws Exception {
        set("screenState", new Integer(mode));
        set("canBorrow", Boolean.valueOf(loanAllowed));
        int[] amounts = (int[]) get("bankAmounts");
        // The amount goes to slot 2 for 0x1000080A (loan or repayment), slot 1 for 0x0400080A
        // (deposit), and slot 0 otherwise (the withdrawal 0x0800080A here).
        amounts[mode == 0x1000080A ? 2 : mode == 0x0400080A ? 1 : 0] = amount;
        call("settleBankAction");
    }

    @Test
    public void settleTradeBooksEachOfItsFourDeals() throws Exception {
        newGame();
        enterPort();
        call("openBank");
        int[] deposits = (int[]) get("deposits");
        int[] loans = (int[]) get("loans");
        long[] due = (long[]) get("loanTimes");
        int region = ((byte[]) get("townRegions"))[PORT];
        int start = money();

        settle(0x0400080A, 3000, true);
        assertEquals(3000, deposits[PORT]);
        assertEquals(start - 3000, money());

        settle(0x0800080A, 1000, true);
        assertEquals(2000, deposits[PORT]);
        assertEquals(start - 2000, money());

        set("elapsedMillis", new Long(5000L));
        // With 5000 ms elapsed, the loan's region gets a due time of 20000, and money rises by the
        // 5000 lent: start - 2000 + 5000 = start + 3000.
        settle(0x1000080A, 5000, true);
        assertEquals(5000, loans[PORT]);
        assertEquals(20000L, due[region]);
        assertEquals(start + 3000, money());

        int owed = owed();
        // The same mode with canBorrow false pays back; paying exactly what computeLoanDue gives
        // clears both the loan and its due time.
        settle(0x1000080A, owed, false);
        assertEquals(0, loans[PORT]);
        assertEquals(0L, due[region]);
        assertEquals(start + 3000 - owed, money());
        assertEquals(0, ((int[]) get("bankAmounts"))[0] + ((int[]) get("bankAmounts"))[1]);
    }

    @Test
    public void aLoanIsOwedWithItsRegionsInterestAndBlocksTheMarketWhenOverdue() throws Exception {
        newGame();
        enterPort();
        assertEquals(0, owed());
        ((int[]) get("loans"))[PORT] = 2000;
        // The interest is a whole percent per region, applied with integer division: at a rate of
        // 10, 2000 * 110 / 100 = 2200.
        int rate = ((byte[]) get("loanInterestPercents"))[((byte[]) get("townRegions"))[PORT]];
        assertEquals(2000 * (100 + rate) / 100, owed());

        assertFalse(((Boolean) call("isLoanOverdue")).booleanValue());
        set("elapsedMillis", new Long(400001L));
        // At the new game's clock the loan is not overdue; 400001 ms makes it so.
        assertTrue(((Boolean) call("isLoanOverdue")).booleanValue());
        // The market's first-visit hint opens first; the overdue notice takes its place over the market.
        set("hintsEnabled", Boolean.TRUE);
        set("shownHints", new boolean[13]);
        press("65");
        assertEquals(text(75), dialog());
        press("5");
        assertEquals(266, GameHarness.state());
        // In PortTest this key buys one unit in the market; here, with the loan overdue, good 0
        // stays at 0.
        press("6");
        assertEquals(0, ((short[]) get("cargoAmounts"))[0]);
    }

    @Test
    public void theMarketTradesWithinHoldMoneyAndStock() throws Exception {
        newGame();
        enterPort();
        press("65");
        short[] cargo = (short[]) get("cargoAmounts");
        short[] stock = (short[]) get("portStock");
        // Prices are laid out 12 goods per town, so good 0 of PORT is at PORT * 12.
        int price = ((short[]) get("marketPrices"))[PORT * 12];

        callWithKey(8, "tradeGoods", true);
        assertEquals(5, cargo[0]);

        set("money", new Integer(price * 2));
        // With money for two units at the opening price, the same key adds only one.
        callWithKey(8, "tradeGoods", true);
        assertEquals(6, cargo[0]);

        set("money", new Integer(100000));
        // playerStats[10] counts units held; setting it to stats()[0] leaves no room, so nothing
        // is bought even with ample money.
        stats()[10] = stats()[0];
        callWithKey(8, "tradeGoods", false);
        assertEquals(6, cargo[0]);

        stats()[10] = 6;
        // With room again but the town's stock of good 0 at zero, nothing is bought either.
        stock[PORT * 12] = 0;
        callWithKey(8, "tradeGoods", false);
        assertEquals(6, cargo[0]);

        cargo[0] = 3;
        // Key 4 sells one unit, 3 down to 2; with none held, money does not change.
        callWithKey(4, "tradeGoods", true);
        assertEquals(2, cargo[0]);
        cargo[0] = 0;
        int before = money();
        callWithKey(4, "tradeGoods", false);
        assertEquals(before, money());
    }

    @Test
    public void aSmallerHoldDropsTheCargoThatNoLongerFits() throws Exception {
        newGame();
        short[] cargo = (short[]) get("cargoAmounts");
        cargo[0] = 20;
        cargo[1] = 30;
        stats()[10] = 50;
        // A copy of ship type 0's first 15 stats with entry 0 lowered to 30, below the 50 units
        // held (20 of good 0, 30 of good 1).
        short[] ship = new short[15];
        System.arraycopy((short[]) get("shipTypeStats"), 0, ship, 0, 15);
        ship[0] = 30;
        call("loadShip", new Class[] { short[].class, byte.class }, new Object[] { ship, new Byte((byte) 0) });
        // The held count drops to 30: all 20 of good 0 go and the 30 of good 1 stay.
        assertEquals(30, stats()[10]);
        assertEquals(0, cargo[0]);
        assertEquals(30, cargo[1]);
    }

    @Test
    public void theShipBuyChecksOwnShipThenCargoThenMoney() throws Exception {
        newGame();
        enterPort();
        set("shownShipType", new Byte((byte) 2));
        // While activeShip is still set, the offer shows text 8.
        call("offerShipPurchase");
        assertEquals(text(8), dialog());
        press("5");

        set("activeShip", new Byte((byte) -1));
        // Type rows are 15 entries, so index 30 is entry 0 of type 2; holding one unit more gives
        // text 9 even with no money, so cargo is judged before money.
        stats()[10] = (short) (((short[]) get("shipTypeStats"))[30] + 1);
        set("money", new Integer(0));
        call("offerShipPurchase");
        assertEquals(text(9), dialog());
        assertEquals(3, dialogId());
        press("65");

        stats()[10] = 0;
        call("offerShipPurchase");
        assertEquals(text(10), dialog());
        press("5");

        set("money", new Integer(1000000));
        // With an empty hold and enough money, dialog 3 opens on text 11.
        call("offerShipPurchase");
        assertEquals(text(11), dialog());
        assertEquals(3, dialogId());
    }

    @Test
    public void aTakenJobPaysAtItsPortOrFailsAfterItsDays() throws Exception {
        newGame();
        enterPort();
        set("jobKind", new Byte((byte) 33));
        set("jobTargetPort", new Byte(PORT));
        set("jobPay", new Integer(2500));
        set("jobDays", new Byte((byte) 2));
        // Job kind 33 targets PORT itself, so arriveInPort pays 2500 and sets jobKind to -1.
        call("acceptJob");
        assertTrue(((Boolean) get("jobTaken")).booleanValue());
        int before = money();
        call("arriveInPort");
        assertEquals(before + 2500, money());
        assertEquals(-1, ((Byte) get("jobKind")).byteValue());
        press("5");

        set("jobKind", new Byte((byte) 17));
        call("acceptJob");
        set("elapsedMillis", new Long(3 * 20000L + 1L));
        // The second job keeps jobDays at 2; a clock of 60001 ms, three spans of 20000 plus one,
        // lets the running game fail it with text 198 and clear jobTaken.
        assertTrue(GameHarness.waitFor(Integer.MIN_VALUE, Integer.MIN_VALUE));
        assertEquals(text(198), dialog());
        assertFalse(((Boolean) get("jobTaken")).booleanValue());
    }
}
