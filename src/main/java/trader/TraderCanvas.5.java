package trader;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class TraderCanvas extends Canvas
    implements Runnable {
    private static Image portImage;
    private static Image mainBackground;
    private static String currentImagePath = "";
    static int tickCount;
    volatile Thread thread = null;
    boolean running;
    static long lastTick = 0L;
    static long lastTime;
    private int stateFlags;
    static Glyph[] fontImages;
    private static int bottomMargin;
    private boolean dirty = false;
    static short screenWidth = 176;
    static short screenHeight = 208;
    static short screenHeight2;
    short screenKey = 0;
    static String[] labels;
    static String[] messages;
    private static byte listSize;
    static String[] helpLines;
    byte cursorPos;
    static String[] defaultLines;
    static String[] hintLabels;
    private boolean compactLayout;
    private int savedState;
    private int savedColumns;
    private int savedRows;
    static String[] actionLabels;
    static String buyAction;
    static String buyLabel;
    static String holdLabel;
    static boolean canSell;
    static String titleText;
    static byte[] bonusPercents;
    static short[] bonusValues;
    static byte[] header;
    static short[] headerValues;
    static short[] baseValues;
    byte mode;
    static final boolean[] isAvailable = new boolean[45];
    static final int[] costs2 = new int[45];
    static final byte[] goodCounts = new byte[45];
    static final short[] goodPrices = new short[45];
    static final short[] categoryIds = new short[3];
    static final byte[] codeIds = new byte[6];
    static final String[] codeNames = new String[6];
    static final byte[] codeKeys = new byte[6];
    static final byte[] crewLevels = new byte[4];
    static final String[] crewNames = new String[4];
    static short selectedItem;
    static short[] itemValues;
    static String[] itemNames;
    static String infoTitle;
    static String infoText;
    static String confirmLabel;
    static String cancelLabel;
    private byte menuCursor;
    static boolean soundEnabled;
    static boolean vibrationEnabled;
    private String[] commandList;
    static String configString;
    static String aboutText;
    static String menuExit;
    static String exitText;
    static String dateLabel;
    static String backLabel;
    private int listTop;
    private int contentX;
    private int gridOffsetY;
    private int cellWidth2;
    private int cellHeight2;
    private int columns;
    private int columnCount;
    static short[] playerStats;
    static short[] maxStats;
    static byte activeShip;
    static byte buyMode;
    static String[] shipNames;
    static short[] cargoAmounts;
    static int money;
    static int[] amounts;
    static int[] cargo;
    static int[] basePrices;
    static long[] textures;
    static int scrollX;
    static int scrollY;
    static Image backBuffer;
    static Graphics backGraphics;
    static byte[] eventCityIndex;
    static Image detailImage;
    private byte currentPort;
    static short[] prices;
    static short[] duties;
    private static int idle;
    private byte cursorX;
    private byte cursorY;
    private long elapsedMillis;
    static byte eventState;
    static byte[] rankings;
    private long keys;
    private boolean gameOver2;

    private void refreshLines(int paramInt)
    {
        // Only bits 0x600000 are compared, because 0x40000000 is always ORed in. This branch needs
        // 0x400000 set and 0x200000 clear; the next needs the reverse.
        if ((paramInt & 0x600000 | 0x40000000) == 1077936128)
        {
            helpLines = new String[7];
            System.arraycopy(defaultLines, 0, helpLines, 0, 7);
        }
        else if ((paramInt & 0x600000 | 0x40000000) == 1075838976)
        {
            helpLines = new String[hintLabels.length];
            System.arraycopy(hintLabels, 0, helpLines, 0, helpLines.length);
            // the first line names the current screen
            if ((this.stateFlags & 0xFF) == 4)
            {
                StringBuffer localStringBuffer = new StringBuffer();
                helpLines[0] = localStringBuffer
                    .append(helpLines[0]).append(' ').append(getText(252, false))
                    .toString();
            } else if ((this.stateFlags & 0xFFFF) == 2058)
            {
                StringBuffer localStringBuffer = new StringBuffer();
                helpLines[0] = localStringBuffer
                    .append(helpLines[0]).append(' ').append(getText(255, false))
                    .toString();
            } else if ((this.stateFlags & 0xFFFF) == 266)
            {
                StringBuffer localStringBuffer = new StringBuffer();
                helpLines[0] = localStringBuffer
                    .append(helpLines[0]).append(' ').append(getText(257, false))
                    .toString();
            } else if ((this.stateFlags & 0xFFFF) == 522)
            {
                StringBuffer localStringBuffer = new StringBuffer();
                helpLines[0] = localStringBuffer
                    .append(helpLines[0]).append(' ').append(getText(256, false))
                    .toString();
            } else if ((this.stateFlags & 0xFFFF) == 778)
            {
                StringBuffer localStringBuffer = new StringBuffer();
                helpLines[0] = localStringBuffer
                    .append(helpLines[0]).append(' ').append(getText(57, false))
                    .toString();
            } else if ((this.stateFlags & 0xFFFF) == 1034 && this.mode == 0)
            {
                StringBuffer localStringBuffer = new StringBuffer();
                helpLines[0] = localStringBuffer
                    .append(helpLines[0]).append(' ').append(getText(60, false))
                    .toString();
            } else if ((this.stateFlags & 0xFFFF) == 1034 && this.mode == 1)
            {
                StringBuffer localStringBuffer = new StringBuffer();
                helpLines[0] = localStringBuffer
                    .append(helpLines[0]).append(' ').append(getText(61, false))
                    .toString();
            } else if ((this.stateFlags & 0xFFFF) == 1034 && this.mode == 2)
            {
                StringBuffer localStringBuffer = new StringBuffer();
                helpLines[0] = localStringBuffer
                    .append(helpLines[0]).append(' ').append(getText(62, false))
                    .toString();
            } else if ((this.stateFlags & 0xFFFF) == 1290)
            {
                StringBuffer localStringBuffer = new StringBuffer();
                helpLines[0] = localStringBuffer
                    .append(helpLines[0]).append(' ').append(getText(253, false))
                    .toString();
            } else if ((this.stateFlags & 0xFFFF) == 1546)
            {
                StringBuffer localStringBuffer = new StringBuffer();
                helpLines[0] = localStringBuffer
                    .append(helpLines[0]).append(' ').append(getText(254, false))
                    .toString();
            } else if ((this.stateFlags & 0xFFFF) == 1802)
            {
                StringBuffer localStringBuffer = new StringBuffer();
                helpLines[0] = localStringBuffer
                    .append(helpLines[0]).append(' ').append(getText(44, false))
                    .toString();
            } else if ((this.stateFlags & 0xFFFF) == 9)
            {
                StringBuffer localStringBuffer = new StringBuffer();
                helpLines[0] = localStringBuffer
                    .append(helpLines[0]).append(' ').append(getText(322, false))
                    .toString();
            } else if ((this.stateFlags & 0xFFFF) == 5)
            {
                StringBuffer localStringBuffer = new StringBuffer();
                helpLines[0] = localStringBuffer
                    .append(helpLines[0]).append(' ').append(getText(258, false))
                    .toString();
            }
        }
        // The current grid is saved so that clearStateFlags can restore it when this overlay
        // closes.
        this.savedColumns = this.columns;
        this.savedRows = this.columnCount;
        this.cursorPos = (byte) helpLines.length;
        // One row per help line plus one more, capped at listSize + 1, with a single cell across.
        layoutGrid(Math.min(this.cursorPos, listSize) + 1, 1);
        handleCommand(paramInt);
    }

    private void refreshLayout()
    {
        layoutGrid(Math.min(this.cursorPos, listSize) + 1, 1);
        handleCommand(this.savedState);
    }

    private void layoutGrid(int cols, int cellsPerRow)
    {
        // The first argument divides the height and the second the width, with a 3 pixel gap per
        // cell. With contentX 4 and two cells across, the width is (176 - 8 - 3) / 2 = 82.
        if (cols > 0 || cellsPerRow > 0)
        {
            this.cellWidth2 = (screenWidth - this.contentX - this.contentX
                - (cellsPerRow - 1) * 3) / cellsPerRow;
            this.cellHeight2 = (screenHeight - this.gridOffsetY - this.listTop
                - bottomMargin - cols * 3) / cols;
            this.columns = cols;
            this.columnCount = cellsPerRow;
        }
    }

    private void clearStateFlags(int paramInt)
    {
        // The saved grid is restored only when bit 30 is set and bit 31 is clear.
        if ((this.stateFlags & 0x40000000) == 1073741824
            && (this.stateFlags & 0x80000000) != Integer.MIN_VALUE)
        {
            this.compactLayout = false;
            layoutGrid(this.savedColumns, this.savedRows);
        }
        this.dirty = false;
        // The remaining flags are passed on with every bit in paramInt removed.
        handleCommand(this.stateFlags & ~paramInt);
    }

    /**
     * This keeps cursorX inside [0, limit) by wrapping and keeps cursorY as the top of a window of
     * offset rows that holds cursorX. With limit 10 and offset 4, stepping back from 0 gives
     * cursorX 9 and cursorY 6.
     */
    private void advanceCursor(byte limit, byte offset) {
        if (this.cursorX < 0) {
            this.cursorX = (byte) (limit - 1);
            this.cursorY = (byte) (limit - offset);
        } else if (this.cursorX >= limit) {
            this.cursorX = 0;
            this.cursorY = 0;
        }
        if (this.cursorX - this.cursorY >= offset) this.cursorY =
            (byte) (this.cursorX - offset + 1);
        else if (this.cursorX - this.cursorY < 0) {
            this.cursorY = this.cursorX;
        }
    }

    private static int computeBaseValue()
    {
        if (activeShip >= 0) {
            // Value starts at the price field [8] in thousands, scaled by the ratio of [12] to
            // [11] and by 3/4; with 5, 80 and 100 it is 5000 * 80 * 3 / 100 / 4 = 3000. [11] must
            // not be zero.
            int i = playerStats[8] * 1000 * playerStats[12] * 3 / playerStats[11] / 4;
            int j;
            // Each unit of [5] below the ship's stock level costs 200. At or above it the
            // difference is zero or negative and is scaled by 192/256, so a difference of -2 adds
            // -300.
            if (playerStats[5] < maxStats[15 * activeShip + 5])
            { j = i - 200 * (maxStats[15 * activeShip + 5] - playerStats[5]); }
            else
            { j = i + (200 * (maxStats[15 * activeShip + 5] - playerStats[5]) * 192 >> 8); }
            int k;
            if (playerStats[7] < maxStats[15 * activeShip + 7])
            { k = j - 100 * (maxStats[15 * activeShip + 7] - playerStats[7]); }
            else
            { k = j + (100 * (maxStats[15 * activeShip + 7] - playerStats[7]) * 192 >> 8); }
            return k;
        } else {
            return 0;
        }
    }

    private int computeNetWorth()
    {
        int i = computeBaseValue();
        for (int j = 0; j < 45; j++)
        {
            // Cargo is valued at 192/256 = 3/4, so 1000 counts as 750. The total is then scaled by
            // the ranking percentage for the current event.
            i += cargo[j] * 192 >> 8;
        }

        i = i * rankings[eventState] / 100;
        return i;
    }

    private void adjustAmount()
    {
        if ((this.stateFlags & 0x1000080A) != 268437514 || canSell)
        {
            // Key 8 raises the amount by 1000 up to its limit and key 4 lowers it by 1000 down to
            // 0. With 2500 money and 2000 already set, a raise gives 2500.
            if (screenKey == 8)
            {
                if (actionLabels[cursorX].equals(buyAction))
                {
                    if (money > amounts[cursorX] + 1000)
                    {
                        amounts[cursorX] += 1000;
                    }
                    else if (money > amounts[cursorX])
                    {
                        amounts[cursorX] = money;
                    }
                }
                else if (actionLabels[cursorX].equals(buyLabel))
                {
                    if (cargo[currentPort] > amounts[cursorX] + 1000)
                    {
                        amounts[cursorX] += 1000;
                    }
                    else if (cargo[currentPort] > amounts[cursorX])
                    {
                        amounts[cursorX] = cargo[currentPort];
                    }
                }
                else if (actionLabels[cursorX].equals(holdLabel))
                {
                    if (computeNetWorth() > amounts[cursorX] + 1000)
                    {
                        amounts[cursorX] += 1000;
                    }
                    else if (computeNetWorth() > amounts[cursorX])
                    {
                        amounts[cursorX] = computeNetWorth();
                    }
                }
            }
            else if (screenKey == 4)
            {
                if (amounts[cursorX] > 1000)
                {
                    amounts[cursorX] -= 1000;
                }
                else if (amounts[cursorX] > 0)
                {
                    amounts[cursorX] = 0;
                }
            }
        }
    }

    private void settleTrade() {
        // The branches test full bit patterns in order, so flags that match the first mask never
        // reach the cargo branches. An elapsed time of 45000 ms gives a due time of 3 * 20000 =
        // 60000.
        if ((stateFlags & 0x1000080A) == 268437514 && canSell)
        {
            basePrices[currentPort] = amounts[2];
            money += amounts[2];
            // due time rounded up to the next 20 second step
            textures[eventCityIndex[currentPort]] = (int) (elapsedMillis / 20000L + 1L) * 20000;
        }
        else if ((stateFlags & 0x1000080A) == 268437514 && !canSell)
        {
            money -= amounts[2];
            basePrices[currentPort] = 0;
            textures[eventCityIndex[currentPort]] = 0L;
        }
        else if ((stateFlags & 0x400080A) == 67110922)
        {
            cargo[currentPort] += amounts[1];
            money -= amounts[1];
        } else if ((stateFlags & 0x800080A) == 134219786) {
            cargo[currentPort] -= amounts[0];
            money += amounts[0];
        }
        // Amounts are cleared after every call, even when no branch matched.
        int i = amounts.length;
        for (int j = 0; j < i; j++) {
            amounts[j] = 0;
        }

        prepareDeal();
    }

    private void showShipMenu()
    {
        if (activeShip != -1)
        {
            showDialog(getText(8, false), messages, false, Integer.MIN_VALUE);
            return;
        }
        // The checks run in order: owning a ship, then a load larger than the new hold, then too
        // little money.
        if (playerStats[10] > maxStats[15 * buyMode + 0])
        {
            showDialog(getText(9, false), labels, false, -2147287040);
            return;
        }
        if (money < maxStats[15 * buyMode + 8] * 1000)
        {
            showDialog(getText(10, false), messages, false, Integer.MIN_VALUE);
            return;
        }
        showDialog(getText(11, false), labels, false, -2147287040);
    }

    private void purchaseShip() {
        short[] aword0 = new short[15];
        // The row is copied so that loadShip reads a separate 15 entry array.
        System.arraycopy(maxStats, 15 * buyMode, aword0, 0, 15);
        loadShip(aword0, buyMode);
        // This charge runs after loadShip, so [8] is already the new ship's price field.
        money -= playerStats[8] * 1000;
        browseEvents();
        showDialog(getText(12, false), messages, false, Integer.MIN_VALUE);
    }

    private static void loadShip(short aword0[], byte byte0)
    {
        // The old load is read before the copy overwrites index 10.
        short word0 = playerStats[10];
        System.arraycopy(aword0, 0, playerStats, 0, 15);
        if (word0 > playerStats[0])
        {
            // the new hold is smaller: drop the cargo that no longer fits
            short word1 = (short) (word0 - playerStats[0]);
            playerStats[10] = playerStats[0];
            // Excess cargo is removed from the lowest goods index first. An old load of 50 in a
            // hold of 30 takes 20 units from slot 0, then from the following slots.
            for (int i = 0; i < 12; i++)
            {
                if (word1 <= cargoAmounts[i]) {
                    cargoAmounts[i] -= word1;
                    break;
                }
                word1 -= cargoAmounts[i];
                cargoAmounts[i] = 0;
            }

        } else
        {
            playerStats[10] = word0;
        }
        activeShip = byte0;
    }

    private void sellShip() {
        clearStateFlags(-2147221504);
        // The resale value must be taken before activeShip becomes -1, because computeBaseValue
        // returns 0 for a negative ship.
        money += computeBaseValue();
        activeShip = -1;
        showDialog(getText(13, false), messages, false, Integer.MIN_VALUE);
    }

    private void repairShip() {
        clearStateFlags(-2147155968);
        money -= calculateCost();
        // Setting [12] equal to [11] makes the ratio in computeBaseValue and the stat formulas
        // exactly 1.
        playerStats[12] = playerStats[11];
        showDialog(getText(14, false), messages, false, Integer.MIN_VALUE);
    }

    private void adjustUpgrade() {
        if (cursorX == 0)
        {
            // Slot 0 ranges over [4] to [3], costs 200 to raise and refunds 150 to lower.
            if (screenKey == 8 && playerStats[5] < playerStats[3] && money >= 200)
            {
                playerStats[5]++;
                money -= 200;
            }
            else if (screenKey == 4 && playerStats[5] > playerStats[4])
            {
                playerStats[5]--;
                money += 150;
            }
            // [13] follows [5] by the same offset from the ship's stock values. With a stock [5]
            // of 5 and a stock [13] of 10, a [5] of 7 gives 12.
            if (playerStats[5] > maxStats[15 * activeShip + 5]) playerStats[13] =
                (short) (maxStats[15 * activeShip + 13] + (playerStats[5]
                    - maxStats[15 * activeShip + 5]));
            else
                if (playerStats[5] < maxStats[15 * activeShip + 5])
                    playerStats[13] = (short) (maxStats[15 * activeShip + 13]
                        - (maxStats[15 * activeShip + 5] - playerStats[5]));
                else
                    playerStats[13] = maxStats[15 * activeShip + 13];
        } else
        if (cursorX == 1) {
            // Slot 1 ranges over 0 to [6], costs 100 and refunds 75.
            if (screenKey == 8 && playerStats[7] < playerStats[6] && money >= 100)
            {
                playerStats[7]++;
                money -= 100;
            }
            else if (screenKey == 4 && playerStats[7] > 0)
            {
                playerStats[7]--;
                money += 75;
            }
        }
    }

    private void adjustCargo() {
        idle = (int) (idle + keys);
        int i;
        // trade in steps of five once the key has been held long enough
        if (idle > 700) i = 5;
        else
            i = 1;
        // Port stock is kept as 12 goods per port, so entries are indexed port * 12 + good.
        short word0 = duties[currentPort * 12 + cursorX];
        if (screenKey == 4 && cargoAmounts[cursorX] > 0)
        {
            // If the step of five cannot be met, the trade falls back to a single unit.
            if (cargoAmounts[cursorX] - i < 0) i = 1;
            word0 += i;
            playerStats[10] -= i;
            cargoAmounts[cursorX] -= i;
            // Sales pay 95 percent, truncated. Five units at 37 pay 5 * 37 * 95 / 100 = 175.
            money += i * prices[currentPort * 12 + cursorX] * 95 / 100;
        } else
            if (screenKey == 8 && word0 > 0 && playerStats[10] < playerStats[0]
                && money >= prices[currentPort * 12 + cursorX])
            {
                // A step of five needs enough port stock, enough hold room and enough money for
                // every unit. Otherwise only one unit is bought.
                if (word0 < i || playerStats[10] + i > playerStats[0]
                    || money < prices[currentPort * 12 + cursorX] * i) i = 1;
                word0 -= i;
                playerStats[10] += i;
                cargoAmounts[cursorX] += i;
                money -= i * prices[currentPort * 12 + cursorX];
            }
        duties[currentPort * 12 + cursorX] = word0;
        updatePriceLevel(currentPort, cursorX);
    }

    private int layoutCell(int i, int j, int[] bounds) {
        bounds[0] = contentX + 1 + (cellWidth2 + 3) * i;
        int height;
        // A j of -1 selects the header strip at listTop with height gridOffsetY. The return value
        // is the cell height, and bounds receives x and y. With contentX 4 and width 82, cell 1
        // starts at x 90.
        if (j != -1) {
            bounds[1] = listTop + gridOffsetY + 3 + (cellHeight2 + 3) * j;
            height = cellHeight2;
        } else {
            bounds[1] = listTop;
            height = gridOffsetY;
        }
        return height;
    }

    private static void generateRolls() {
        int length = bonusPercents.length;
        for (int i = 0; i < length; i++) {
            bonusPercents[i] = (byte) randomRange(1, 16);
            // Each slot adds a bonus to one of three base values, chosen by i % 3. Base 60,
            // percent 10 and roll 100 give 60 + 10 * 60 * 100 / 100 / 6 = 160.
            bonusValues[i] = (short) (baseValues[i % 3]
                + bonusPercents[i] * baseValues[i % 3] * randomRange(85, 115) / 100 / 6);
        }

    }

    private void swapRollSlot() {
        // Each port has 3 by 3 slots, with cursorX choosing the row and mode the column. The
        // slot's roll is exchanged with the one held in header.
        int i = currentPort * 3 * 3 + mode + cursorX * 3;
        short word0 = (short) header[mode];
        header[mode] = bonusPercents[i];
        bonusPercents[i] = (byte) word0;
        short word1 = headerValues[mode];
        headerValues[mode] = bonusValues[i];
        bonusValues[i] = word1;
    }

    private static int computeCargoLimit(short aword0[]) {
        // Each stat is scaled by the ratio of [12] to [11] and by its header bonus, with 1 added.
        // Values 10, 80 and 100 with bonus 20 give 1 + 960 / 100 = 10.
        return 1 + aword0[13] * aword0[12] * (100 + header[2]) / 100 / aword0[11];
    }

    private static int computeSpeed(short aword0[]) {
        return 1 + aword0[7] * aword0[12] * (100 + header[1]) / 100 / aword0[11];
    }

    private static int computeRange(short aword0[]) {
        return 1 + aword0[14] * aword0[12] * (100 + header[0]) / 100 / aword0[11];
    }

    private void loadPortImage() {
        // Old images are dropped first so that they can be collected before the new one is
        // allocated.
        clearImages();
        String s;
        if (eventCityIndex[currentPort] == 0)
        { s = "/port1.png"; }
        else
        if (eventCityIndex[currentPort] == 1)
        { s = "/port3.png"; }
        else
        { s = "/port2.png"; }
        try
        { detailImage = Image.createImage(s); }
        catch (Exception exception) { }
        currentImagePath = s;
    }

    private void loadImage(String s) {
        clearImages();
        try
        { portImage = Image.createImage(s); }
        catch (Exception exception) { }
        currentImagePath = s;
    }

    private void loadMapImage() {
        clearImages();
        try
        { mainBackground = Image.createImage("/map.png"); }
        catch (IOException ioexception) { }
        currentImagePath = "/map.png";
    }

    private void buildSeaBackground() {
        clearImages();
        Glyph tile = fontImages[211];
        backBuffer = Image.createImage(screenWidth - 6, screenHeight2 - 3);
        backGraphics = backBuffer.getGraphics();
        int i = tile.width;
        int j = tile.height;
        // One extra tile per axis covers the remainder. A 170 pixel width with 16 pixel tiles
        // needs 11 columns.
        int k = backBuffer.getWidth() / i + 1;
        int l = backBuffer.getHeight() / j + 1;
        // tile the whole buffer with the sea glyph
        for (int i1 = 0; i1 < k; i1++) {
            for (int j1 = 0; j1 < l; j1++)
            { drawGlyph(backGraphics, 211, 1, i1 * i, j1 * j); }

        }

        scrollY = scrollX = 0;
        currentImagePath = "/sea.png";
    }

    private static void clearImages() {
        mainBackground = null;
        detailImage = null;
        portImage = null;
        backBuffer = null;
        backGraphics = null;
    }

    private void resetGame() {
        resetState();
    }

    private void resetState() {
        gameOver2 = false;
        compactLayout = false;
        menuCursor = 0;
        handleCommand(2);
    }

    private void shutdown() {
        saveSettings();
        running = false;
    }

    private void buildMenu() {
        commandList = new String[] {
            configString, backLabel, aboutText, exitText, dateLabel,
            menuExit
        };
        // The cursor is clamped because it may point past a shorter list.
        menuCursor = (byte) clamp(menuCursor, 0, commandList.length - 1);
    }
}
