/*
 * Plays each place in a town by key presses and checks the fields the game changes. The bank test
 * chains a deposit, a withdrawal, a loan and its repayment, each against the same starting money.
 * The market test checks the 95 percent sale price, and the tavern test covers a rumour, a job and
 * hiring an officer. The shipyard test repairs, refits, sells and buys a ship.
 */
package trader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static trader.GameHarness.call;
import static trader.GameHarness.dialog;
import static trader.GameHarness.dialogId;
import static trader.GameHarness.enterPort;
import static trader.GameHarness.get;
import static trader.GameHarness.money;
import static trader.GameHarness.newGame;
import static trader.GameHarness.press;
import static trader.GameHarness.set;
import static trader.GameHarness.state;
import static trader.GameHarness.text;
import static trader.GameHarness.waitFor;

import org.junit.Test;

/** The port's jobs: the port screen, bank, market, tavern and shipyard. */
public class PortTest {
    private static final byte PORT = 4;

    private static int[] deposits() throws Exception {
        return (int[]) get("deposits");
    }

    private static short[] stats() throws Exception {
        return (short[]) get("playerStats");
    }

    @Test
    public void thePortScreenWalksItsFourPlacesAndLeavesForTheMap() throws Exception {
        newGame();
        enterPort();
        // Four right presses end on index 3 and one left press steps back to 2.
        press("6666");
        assertEquals(3, ((Byte) get("buildingIndex")).byteValue());
        press("4");
        assertEquals(2, ((Byte) get("buildingIndex")).byteValue());
        // The * key leaves for the map: 16777220 is VoyageTest's MAP state.
        press("*");
        assertTrue(waitFor(-1, 16777220));

        set("activeShip", new Byte((byte) -1));
        // Without a ship, the market entered by 65 refuses with text 56.
        enterPort();
        press("65");
        assertEquals(text(56), dialog());
    }

    @Test
    public void theBankTakesDepositsWithdrawalsAndALoanAndItsRepayment() throws Exception {
        newGame();
        enterPort();
        press("5");
        assertTrue(waitFor(-1, 2058));
        int start = money();

        // 8 then 5 picks the deposit row; each 6 adds 1000, so 66 asks for 2000, confirmed through
        // dialog 7.
        press("8");
        press("5");
        press("66");
        press("5");
        assertEquals(7, dialogId());
        press("5");
        assertTrue(waitFor(-1, 2058));
        assertEquals(2000, deposits()[PORT]);
        assertEquals(start - 2000, money());

        // 2 steps back to the withdrawal row, and one 6 takes out 1000 through dialog 6.
        press("2");
        press("5");
        press("6");
        press("5");
        assertEquals(6, dialogId());
        press("5");
        assertTrue(waitFor(-1, 2058));
        assertEquals(1000, deposits()[PORT]);
        assertEquals(start - 1000, money());

        // 88 reaches row 2; borrowing 1000 through dialog 8 brings money back to start.
        press("88");
        press("5");
        press("6");
        press("5");
        assertEquals(8, dialogId());
        press("5");
        assertTrue(waitFor(-1, 2058));
        assertEquals(1000, ((int[]) get("loans"))[PORT]);
        assertEquals(start, money());
        String[] rows = (String[]) get("bankItems");
        // While a loan is open, row 2 shows the repay label and bankAmounts[2] is preset to the
        // full amount owed, above the 1000 lent, so 5 alone opens dialog 9.
        assertEquals(get("repayLoanLabel"), rows[2]);
        int owed = ((Integer) call("computeLoanDue", new Class[] { byte.class }, new Object[] { new Byte(PORT) })).intValue();
        assertTrue(owed > 1000);
        assertEquals(owed, ((int[]) get("bankAmounts"))[2]);

        press("5");
        assertEquals(9, dialogId());
        press("5");
        assertTrue(waitFor(-1, 2058));
        assertEquals(0, ((int[]) get("loans"))[PORT]);
        assertEquals(start - owed, money());
        // Repaying clears the loan and turns row 2 back to the take-loan label.
        assertEquals(get("takeLoanLabel"), ((String[]) get("bankItems"))[2]);
    }

    @Test
    public void theMarketBuysAndSellsAtNinetyFivePercent() throws Exception {
        newGame();
        enterPort();
        press("65");
        assertTrue(waitFor(-1, 266));
        // Buying with 6 costs the price read here; selling with 4 pays 95 percent of the price
        // read after the buy, with integer division: a price of 200 pays 190.
        short price = ((short[]) get("marketPrices"))[PORT * 12];
        int start = money();
        press("6");
        assertEquals(1, ((short[]) get("cargoAmounts"))[0]);
        // playerStats[10] counts units held.
        assertEquals(1, stats()[10]);
        assertEquals(start - price, money());
        short now = ((short[]) get("marketPrices"))[PORT * 12];
        press("4");
        assertEquals(0, ((short[]) get("cargoAmounts"))[0]);
        assertEquals(start - price + now * 95 / 100, money());
    }

    @Test
    public void theTavernTellsRumoursOffersAJobAndHiresCrew() throws Exception {
        newGame();
        boolean[] events = (boolean[]) get("eventActive");
        // An active event of type 17 at town 9 makes the rumour name town 9.
        events[9] = true;
        ((byte[]) get("portEventTypes"))[9] = 17;
        enterPort();
        set("jobKind", new Byte((byte) 33));
        set("jobOriginPort", new Byte(PORT));
        set("jobTargetPort", new Byte((byte) 5));
        set("jobPay", new Integer(2500));
        set("jobDays", new Byte((byte) 6));
        // A job from PORT to town 5 paying 2500 over 6 days stands ready; 665 then opens the
        // tavern in state 522.
        press("665");
        assertTrue(waitFor(-1, 522));

        press("5");
        assertTrue(dialog().startsWith(text(166)));
        assertTrue(dialog().indexOf(((String[]) get("portNames"))[9]) > 0);
        // The dialog equals rumourText with its line breaks turned to spaces and its ends trimmed.
        assertEquals(dialog(), ((String) get("rumourText")).replace('\n', ' ').trim());
        press("5");

        press("85");
        // Dialog 12 offers the job and names town 5; 5 accepts it, and jobText then carries the
        // pay.
        assertEquals(12, dialogId());
        assertTrue(dialog().indexOf(((String[]) get("portNames"))[5]) > 0);
        press("5");
        assertTrue(((Boolean) get("jobTaken")).booleanValue());
        assertTrue(((String) get("jobText")).indexOf("2500") > 0);

        press("85");
        // Two more moves reach states 778 and 1034, the hiring screen, here for officer kind 1.
        assertTrue(waitFor(-1, 778));
        press("85");
        assertTrue(waitFor(-1, 1034));
        assertEquals(1, ((Byte) get("officerKind")).byteValue());
        byte[] rolls = (byte[]) get("offerBonuses");
        // Offer bonuses are laid out 9 per town, so officer kind 1 reads PORT * 9 + 1; hiring
        // copies that roll into officerBonuses[1].
        byte offered = rolls[PORT * 9 + 1];
        press("5");
        assertEquals(offered, ((byte[]) get("officerBonuses"))[1]);
        // Each * backs out one screen: 1034 to 778, then to 522.
        press("*");
        assertTrue(waitFor(-1, 778));
        press("*");
        assertTrue(waitFor(-1, 522));
    }

    @Test
    public void theShipyardSellsRepairsRefitsAndBuysShips() throws Exception {
        newGame();
        enterPort();
        press("6665");
        assertTrue(waitFor(-1, 1290));

        // Current hull, stats[12], is set 10 below its maximum, stats[11]; the cost is read first,
        // and repairing through dialog 5 restores the maximum at exactly that cost.
        stats()[12] = (short) (stats()[11] - 10);
        int cost = ((Integer) call("computeRepairCost")).intValue();
        int start = money();
        press("5");
        assertEquals(5, dialogId());
        press("5");
        assertEquals(stats()[11], stats()[12]);
        assertEquals(start - cost, money());
        press("5");

        press("85");
        // 85 opens the refit screen, 1802; there 86 adds one gun, stats[7], for 100.
        assertTrue(waitFor(-1, 1802));
        short guns = stats()[7];
        press("86");
        assertEquals(guns + 1, stats()[7]);
        assertEquals(start - cost - 100, money());
        press("*");
        assertTrue(waitFor(-1, 1290));

        // The ship's value is read before the sale, which sets activeShip to -1 and adds that
        // value to money.
        int value = ((Integer) call("computeShipValue")).intValue();
        press("25");
        assertEquals(4, dialogId());
        press("5");
        assertEquals(-1, ((Byte) get("activeShip")).byteValue());
        assertEquals(start - cost - 100 + value, money());
        press("5");

        press("885");
        assertTrue(waitFor(-1, 1546));
        set("shownShipType", new Byte((byte) 9));
        // From type 9, 6 wraps to type 0 and then moves to 1.
        press("6");
        assertEquals(0, ((Byte) get("shownShipType")).byteValue());
        press("6");
        assertEquals(1, ((Byte) get("shownShipType")).byteValue());
        short[] types = (short[]) get("shipTypeStats");
        // Type rows are 15 entries, so entry 8 of type 1 is index 23; the price is that entry
        // times 1000, and buying makes type 1 the active ship.
        int price = types[15 + 8] * 1000;
        int before = money();
        press("5");
        assertEquals(3, dialogId());
        press("5");
        assertEquals(1, ((Byte) get("activeShip")).byteValue());
        assertEquals(before - price, money());
        press("5");
        assertTrue(waitFor(-1, 1290));
        press("*");
        // * from the shipyard returns to state 9, the state a town opens in.
        assertTrue(waitFor(-1, 9));
    }
}
