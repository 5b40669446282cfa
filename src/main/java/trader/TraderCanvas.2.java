package trader;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;

/**
 * The game canvas keeps its game state in static and instance fields and implements Runnable to
 * run on its own thread.
 */
final class TraderCanvas extends Canvas implements Runnable {
    static int totalProfit;
    /**
     * The field is volatile so a change made on one thread is seen by another without locking.
     */
    volatile Thread thread = null;
    static long startTime;
    static Hashtable imageCache2;
    /**
     * These are the default screen sizes until they are changed.
     */
    static short screenWidth = 176;
    static short screenHeight = 208;
    static short gameHeight = 208;
    static short screenHeight2;
    short keyCode = 0;
    private boolean compactLayout;
    static byte[] flags;
    static short[] costs;
    static short[] stockLevels;
    /**
     * These arrays have one entry per town index (45 towns) and are reset in resetGame2.
     */
    static final boolean goodFlags[] = new boolean[45];
    static final int[] costs2 = new int[45];
    static final byte[] goodCounts = new byte[45];
    static final short[] goodPrices = new short[45];
    static short bonus;
    static boolean gameOver;
    private int baseX2;
    private int baseY2;
    private int cursorX2;
    private int cursorY2;
    private int cursorStep;
    static short[] playerStats;
    static short[] maxStats;
    static byte activeShip;
    static short[] cargoAmounts;
    static int money;
    static int[] cargo;
    static int[] basePrices;
    static byte[] bonusLimits;
    static long[] bonusTimers;
    private byte hour;
    private byte downKey;
    private byte eventKind;
    private int days;
    private int bestTime;
    private byte eventDuration;
    private byte eventItem;
    private short eventQuantity;
    private boolean dealAccepted;
    private boolean actionPending;
    static byte cellHeight;
    static byte barOffset;
    static byte radius;
    static byte scale;
    static byte offsetX2;
    static byte offsetY2;
    static byte[] shapeCoords;
    static int maxDistance;
    static short[] expectedKeys;
    static int expectedKeyCount;
    static long visitedMask;
    static byte[] townRegions;
    private int gold;
    private int gridY;
    private byte currentPort;
    static short[] basePrices2;
    static byte[] rowIcons;
    static short[] priceTable;
    static short[] buyCosts;
    static short[] cellRatios;
    private Hashtable savedStates = new Hashtable<>();
    private byte cursorX;
    private byte cursorY;
    private long elapsedMillis;
    private String monthName;
    private int day;
    private int year;
    private static final String[] monthNumbers = {"01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11",
            "12"};
    static byte eventState;
    static String[] rankTitles;
    static int[] rankScores;
    static byte[] rankDays;
    static byte[] rankPercents;
    private boolean gameOver2;
    private boolean finished;
    private boolean alertsDisabled;
    private boolean showRanking;
    private byte menuIndex2;
    private int[] menuFlags;
    static int spriteGap;

    /**
     * Converts the 45 town grid positions to screen coordinates, marks them on the map,
     * and sets up the town region table and the bonus tables.
     */
    private static void initRouteTables() {
        // 90 entries are 45 towns times an (x, y) pair. Town k has its x at index 2k and its y at
        // 2k+1, both converted from grid to screen units.
        expectedKeyCount = 90;
        expectedKeys = new short[expectedKeyCount];
        expectedKeys[0] = toScreenX((byte) 29);
        expectedKeys[1] = toScreenY((byte) 9);
        expectedKeys[2] = toScreenX((byte) 19);
        expectedKeys[3] = toScreenY((byte) 11);
        expectedKeys[4] = toScreenX((byte) 19);
        expectedKeys[5] = toScreenY((byte) 14);
        expectedKeys[6] = toScreenX((byte) 10);
        expectedKeys[7] = toScreenY((byte) 13);
        expectedKeys[8] = toScreenX((byte) 6);
        expectedKeys[9] = toScreenY((byte) 11);
        expectedKeys[10] = toScreenX((byte) 10);
        expectedKeys[11] = toScreenY((byte) 9);
        expectedKeys[12] = toScreenX((byte) 7);
        expectedKeys[13] = toScreenY((byte) 16);
        expectedKeys[14] = toScreenX((byte) 7);
        expectedKeys[15] = toScreenY((byte) 18);
        expectedKeys[16] = toScreenX((byte) 5);
        expectedKeys[17] = toScreenY((byte) 19);
        expectedKeys[18] = toScreenX((byte) 1);
        expectedKeys[19] = toScreenY((byte) 23);
        expectedKeys[20] = toScreenX((byte) 1);
        expectedKeys[21] = toScreenY((byte) 27);
        expectedKeys[22] = toScreenX((byte) 7);
        expectedKeys[23] = toScreenY((byte) 26);
        expectedKeys[24] = toScreenX((byte) 9);
        expectedKeys[25] = toScreenY((byte) 23);
        expectedKeys[26] = toScreenX((byte) 12);
        expectedKeys[27] = toScreenY((byte) 23);
        expectedKeys[28] = toScreenX((byte) 14);
        expectedKeys[29] = toScreenY((byte) 24);
        expectedKeys[30] = toScreenX((byte) 22);
        expectedKeys[31] = toScreenY((byte) 21);
        expectedKeys[32] = toScreenX((byte) 20);
        expectedKeys[33] = toScreenY((byte) 23);
        expectedKeys[34] = toScreenX((byte) 17);
        expectedKeys[35] = toScreenY((byte) 25);
        expectedKeys[36] = toScreenX((byte) 22);
        expectedKeys[37] = toScreenY((byte) 27);
        expectedKeys[38] = toScreenX((byte) 20);
        expectedKeys[39] = toScreenY((byte) 30);
        expectedKeys[40] = toScreenX((byte) 13);
        expectedKeys[41] = toScreenY((byte) 29);
        expectedKeys[42] = toScreenX((byte) 8);
        expectedKeys[43] = toScreenY((byte) 29);
        expectedKeys[44] = toScreenX((byte) 4);
        expectedKeys[45] = toScreenY((byte) 31);
        expectedKeys[46] = toScreenX((byte) 4);
        expectedKeys[47] = toScreenY((byte) 35);
        expectedKeys[48] = toScreenX((byte) 6);
        expectedKeys[49] = toScreenY((byte) 37);
        expectedKeys[50] = toScreenX((byte) 10);
        expectedKeys[51] = toScreenY((byte) 39);
        expectedKeys[52] = toScreenX((byte) 11);
        expectedKeys[53] = toScreenY((byte) 44);
        expectedKeys[54] = toScreenX((byte) 21);
        expectedKeys[55] = toScreenY((byte) 46);
        expectedKeys[56] = toScreenX((byte) 24);
        expectedKeys[57] = toScreenY((byte) 43);
        expectedKeys[58] = toScreenX((byte) 24);
        expectedKeys[59] = toScreenY((byte) 39);
        expectedKeys[60] = toScreenX((byte) 26);
        expectedKeys[61] = toScreenY((byte) 37);
        expectedKeys[62] = toScreenX((byte) 27);
        expectedKeys[63] = toScreenY((byte) 33);
        expectedKeys[64] = toScreenX((byte) 27);
        expectedKeys[65] = toScreenY((byte) 28);
        expectedKeys[66] = toScreenX((byte) 37);
        expectedKeys[67] = toScreenY((byte) 34);
        expectedKeys[68] = toScreenX((byte) 39);
        expectedKeys[69] = toScreenY((byte) 39);
        expectedKeys[70] = toScreenX((byte) 38);
        expectedKeys[71] = toScreenY((byte) 37);
        expectedKeys[72] = toScreenX((byte) 38);
        expectedKeys[73] = toScreenY((byte) 42);
        expectedKeys[74] = toScreenX((byte) 42);
        expectedKeys[75] = toScreenY((byte) 39);
        expectedKeys[76] = toScreenX((byte) 42);
        expectedKeys[77] = toScreenY((byte) 37);
        expectedKeys[78] = toScreenX((byte) 46);
        expectedKeys[79] = toScreenY((byte) 33);
        expectedKeys[80] = toScreenX((byte) 45);
        expectedKeys[81] = toScreenY((byte) 30);
        expectedKeys[82] = toScreenX((byte) 47);
        expectedKeys[83] = toScreenY((byte) 29);
        expectedKeys[84] = toScreenX((byte) 53);
        expectedKeys[85] = toScreenY((byte) 32);
        expectedKeys[86] = toScreenX((byte) 55);
        expectedKeys[87] = toScreenY((byte) 34);
        expectedKeys[88] = toScreenX((byte) 59);
        expectedKeys[89] = toScreenY((byte) 37);
        // These grid positions repeat the expectedKeys list above, in the same town order. Both
        // lists must be edited together.
        markTown(29, 9, 1);
        markTown(19, 11, 1);
        markTown(19, 14, 1);
        markTown(10, 13, 1);
        markTown(6, 11, 1);
        markTown(10, 9, 1);
        markTown(7, 16, 1);
        markTown(7, 18, 1);
        markTown(5, 19, 1);
        markTown(1, 23, 1);
        markTown(1, 27, 1);
        markTown(7, 26, 1);
        markTown(9, 23, 1);
        markTown(12, 23, 1);
        markTown(14, 24, 1);
        markTown(22, 21, 1);
        markTown(20, 23, 1);
        markTown(17, 25, 1);
        markTown(22, 27, 1);
        markTown(20, 30, 1);
        markTown(13, 29, 1);
        markTown(8, 29, 1);
        markTown(4, 31, 1);
        markTown(4, 35, 1);
        markTown(6, 37, 1);
        markTown(10, 39, 1);
        markTown(11, 44, 1);
        markTown(21, 46, 1);
        markTown(24, 43, 1);
        markTown(24, 39, 1);
        markTown(26, 37, 1);
        markTown(27, 33, 1);
        markTown(27, 28, 1);
        markTown(37, 34, 1);
        markTown(39, 39, 1);
        markTown(38, 37, 1);
        markTown(38, 42, 1);
        markTown(42, 39, 1);
        markTown(42, 37, 1);
        markTown(46, 33, 1);
        markTown(45, 30, 1);
        markTown(47, 29, 1);
        markTown(53, 32, 1);
        markTown(55, 34, 1);
        markTown(59, 37, 1);
        // Each town has a region number. Towns 0-17 are region 0, town 18 is region 2, towns 19-30
        // are region 1 and towns 31-44 are region 2.
        townRegions = new byte[45];
        townRegions[0] = 0;
        townRegions[1] = 0;
        townRegions[2] = 0;
        townRegions[3] = 0;
        townRegions[4] = 0;
        townRegions[5] = 0;
        townRegions[6] = 0;
        townRegions[7] = 0;
        townRegions[8] = 0;
        townRegions[9] = 0;
        townRegions[10] = 0;
        townRegions[11] = 0;
        townRegions[12] = 0;
        townRegions[13] = 0;
        townRegions[14] = 0;
        townRegions[15] = 0;
        townRegions[16] = 0;
        townRegions[17] = 0;
        townRegions[18] = 2;
        townRegions[19] = 1;
        townRegions[20] = 1;
        townRegions[21] = 1;
        townRegions[22] = 1;
        townRegions[23] = 1;
        townRegions[24] = 1;
        townRegions[25] = 1;
        townRegions[26] = 1;
        townRegions[27] = 1;
        townRegions[28] = 1;
        townRegions[29] = 1;
        townRegions[30] = 1;
        townRegions[31] = 2;
        townRegions[32] = 2;
        townRegions[33] = 2;
        townRegions[34] = 2;
        townRegions[35] = 2;
        townRegions[36] = 2;
        townRegions[37] = 2;
        townRegions[38] = 2;
        townRegions[39] = 2;
        townRegions[40] = 2;
        townRegions[41] = 2;
        townRegions[42] = 2;
        townRegions[43] = 2;
        townRegions[44] = 2;
        cargo = new int[45];
        basePrices = new int[45];
        // There are three bonus slots, each with a timer and a limit. The limits are written out
        // of index order: [0]=15, [1]=25, [2]=20.
        bonusTimers = new long[3];
        bonusLimits = new byte[3];
        bonusLimits[0] = 15;
        bonusLimits[2] = 20;
        bonusLimits[1] = 25;
    }

    /**
     * Derives sprite sizes from the screen width and fills the shape outline offsets.
     */
    private static void initLayout() {
        // At width 176 this gives 8, which the odd-bump below turns into 9.
        cellHeight = (byte) (screenWidth / 22);
        spriteGap = (cellHeight - 2) / 3;
        // spriteGap is taken from the even width-derived value before cellHeight is bumped to odd,
        // so moving this below the bump changes every sprite offset. Example at width 176:
        // cellHeight 8 gives spriteGap (8-2)/3 = 2, then cellHeight becomes 9.
        if (cellHeight % 2 == 0) {
            // cellHeight is kept odd so h-1-h/2 equals h/2 and the sprite is symmetric about its
            // centre. Example: with 9, x runs from -4 to 4.
            cellHeight++;
        }
        barOffset = (byte) (screenWidth / 8);
        // At width 176: 22*7/5 = 30, rounded down.
        radius = (byte) (barOffset * 7 / 5);
        // This is radius over scaleTable[11] with 8 fractional bits.
        scale = (byte) ((radius << 8) / scaleTable[11]);
        offsetX2 = 0;
        // The shift binds more loosely than the subtractions. At width 176 (barOffset 22) this is
        // ((22-2-7)>>1) + 7 - 11 = 6 + 7 - 11 = 2.
        offsetY2 = (byte) ((barOffset - 2 - barOffset / 3 >> 1) + barOffset / 3 - barOffset / 2);
        // This is width times 1.5 (384/256). At 176 it gives 264.
        maxDistance = screenWidth * 384 >> 8;
        // The array holds 58 (x, y) pairs, offsets from the sprite centre. Every value is cast to
        // byte, so it must stay within -128..127 for the screen sizes used.
        shapeCoords = new byte[116];
        shapeCoords[0] = (byte) (0 - cellHeight / 2);
        shapeCoords[1] = (byte) (barOffset / 3 - barOffset / 2);
        shapeCoords[2] = (byte) (0 - cellHeight / 2);
        shapeCoords[3] = (byte) (barOffset - 2 - barOffset / 2);
        shapeCoords[4] = (byte) (cellHeight - 1 - cellHeight / 2);
        shapeCoords[5] = (byte) (barOffset / 3 - barOffset / 2);
        shapeCoords[6] = (byte) (cellHeight - 1 - cellHeight / 2);
        shapeCoords[7] = (byte) (barOffset - 2 - barOffset / 2);
        shapeCoords[8] = (byte) (1 - cellHeight / 2);
        shapeCoords[9] = (byte) (barOffset / 3 - 1 - barOffset / 2);
        shapeCoords[10] = (byte) (1 + spriteGap - 1 - cellHeight / 2);
        shapeCoords[11] = (byte) (barOffset / 3 - 1 - barOffset / 2);
        shapeCoords[12] = (byte) (cellHeight - 2 - cellHeight / 2);
        shapeCoords[13] = (byte) (barOffset / 3 - 1 - barOffset / 2);
        shapeCoords[14] = (byte) (cellHeight - 2 - spriteGap + 1 - cellHeight / 2);
        shapeCoords[15] = (byte) (barOffset / 3 - 1 - barOffset / 2);
        shapeCoords[16] = (byte) (1 + spriteGap - cellHeight / 2);
        shapeCoords[17] = (byte) (barOffset / 3 - 2 - barOffset / 2);
        shapeCoords[18] = (byte) (1 + spriteGap + (cellHeight - spriteGap * 2 - 2 - 1) - cellHeight / 2);
        shapeCoords[19] = (byte) (barOffset / 3 - 2 - barOffset / 2);
        shapeCoords[20] = (byte) (1 - cellHeight / 2);
        shapeCoords[21] = (byte) (barOffset - 2 + 1 - barOffset / 2);
        shapeCoords[22] = (byte) (1 + spriteGap - 1 - cellHeight / 2);
        shapeCoords[23] = (byte) (barOffset - 2 + 1 - barOffset / 2);
        shapeCoords[24] = (byte) (cellHeight - 2 - cellHeight / 2);
        shapeCoords[25] = (byte) (barOffset - 2 + 1 - barOffset / 2);
        shapeCoords[26] = (byte) (cellHeight - 2 - spriteGap + 1 - cellHeight / 2);
        shapeCoords[27] = (byte) (barOffset - 2 + 1 - barOffset / 2);
        shapeCoords[28] = (byte) (1 + spriteGap - cellHeight / 2);
        shapeCoords[29] = (byte) (barOffset - 2 + 2 - barOffset / 2);
        shapeCoords[30] = (byte) (1 + spriteGap + (cellHeight - spriteGap * 2 - 2 - 1) - cellHeight / 2);
        shapeCoords[31] = (byte) (barOffset - 2 + 2 - barOffset / 2);
        shapeCoords[32] = 0;
        shapeCoords[33] = (byte) (-barOffset >> 1);
        shapeCoords[34] = 0;
        shapeCoords[35] = (byte) (barOffset / 3 - 2 - 1 - barOffset / 2);
        shapeCoords[36] = (byte) (1 - cellHeight / 2);
        shapeCoords[37] = (byte) (barOffset / 3 + 2 - 1 - barOffset / 2);
        shapeCoords[38] = (byte) (cellHeight - 2 - cellHeight / 2);
        shapeCoords[39] = (byte) (barOffset / 3 + 2 - 1 - barOffset / 2);
        shapeCoords[40] = (byte) (-1 - cellHeight / 2);
        shapeCoords[41] = (byte) (barOffset / 3 + 2 - barOffset / 2);
        shapeCoords[42] = (byte) (cellHeight - cellHeight / 2);
        shapeCoords[43] = (byte) (barOffset / 3 + 2 - barOffset / 2);
        shapeCoords[44] = (byte) (0 - cellHeight / 2);
        shapeCoords[45] = (byte) (barOffset / 2 + 2 - barOffset / 2);
        shapeCoords[46] = (byte) (cellHeight - 1 - cellHeight / 2);
        shapeCoords[47] = (byte) (barOffset / 2 + 2 - barOffset / 2);
        shapeCoords[48] = (byte) (-2 - cellHeight / 2);
        shapeCoords[49] = (byte) (barOffset / 2 + 2 + 1 - barOffset / 2);
        shapeCoords[50] = (byte) (cellHeight + 1 - cellHeight / 2);
        shapeCoords[51] = (byte) (barOffset / 2 + 2 + 1 - barOffset / 2);
        shapeCoords[52] = (byte) (1 - cellHeight / 2);
        shapeCoords[53] = (byte) (barOffset - 2 - 2 - barOffset / 2);
        shapeCoords[54] = (byte) (cellHeight - 2 - cellHeight / 2);
        shapeCoords[55] = (byte) (barOffset - 2 - 2 - barOffset / 2);
        shapeCoords[56] = (byte) (-1 - cellHeight / 2);
        shapeCoords[57] = (byte) (barOffset - 2 - 2 + 1 - barOffset / 2);
        shapeCoords[58] = (byte) (cellHeight - cellHeight / 2);
        shapeCoords[59] = (byte) (barOffset - 2 - 2 + 1 - barOffset / 2);
        // Entries 60-75 are four point pairs. Each starts at (offsetX2, offsetY2) and ends at a
        // diagonal offset of radius*scaleTable[18]>>8 on both axes, one per quadrant.
        shapeCoords[60] = offsetX2;
        shapeCoords[61] = offsetY2;
        shapeCoords[62] = (byte) (offsetX2 + (radius * scaleTable[18] >> 8));
        shapeCoords[63] = (byte) (offsetY2 - (radius * scaleTable[18] >> 8));
        shapeCoords[64] = offsetX2;
        shapeCoords[65] = offsetY2;
        shapeCoords[66] = (byte) (offsetX2 + (radius * scaleTable[18] >> 8));
        shapeCoords[67] = (byte) (offsetY2 + (radius * scaleTable[18] >> 8));
        shapeCoords[68] = offsetX2;
        shapeCoords[69] = offsetY2;
        shapeCoords[70] = (byte) (offsetX2 - (radius * scaleTable[18] >> 8));
        shapeCoords[71] = (byte) (offsetY2 - (radius * scaleTable[18] >> 8));
        shapeCoords[72] = offsetX2;
        shapeCoords[73] = offsetY2;
        shapeCoords[74] = (byte) (offsetX2 - (radius * scaleTable[18] >> 8));
        shapeCoords[75] = (byte) (offsetY2 + (radius * scaleTable[18] >> 8));
        shapeCoords[76] = (byte) (-(cellHeight >> 1) + 1);
        shapeCoords[77] = (byte) ((barOffset >> 1) + 1);
        shapeCoords[78] = (byte) (-(cellHeight >> 1) + 2);
        shapeCoords[79] = (byte) ((barOffset >> 1) + 1);
        shapeCoords[80] = (byte) ((cellHeight >> 1) - 3);
        shapeCoords[81] = (byte) ((barOffset >> 1) + 1);
        shapeCoords[82] = (byte) ((cellHeight >> 1) - 3);
        shapeCoords[83] = (byte) ((barOffset >> 1) + 1);
        shapeCoords[84] = (byte) ((cellHeight >> 1) - 1);
        shapeCoords[85] = (byte) ((barOffset >> 1) + 1);
        shapeCoords[86] = (byte) ((cellHeight >> 1) - 1);
        shapeCoords[87] = (byte) ((barOffset >> 1) + 1);
        shapeCoords[88] = (byte) ((cellHeight >> 1) - 2);
        shapeCoords[89] = (byte) ((barOffset >> 1) + 2);
        shapeCoords[90] = (byte) ((cellHeight >> 1) - 2);
        shapeCoords[91] = (byte) ((barOffset >> 1) + 2);
        shapeCoords[92] = (byte) ((cellHeight >> 1) - 4);
        shapeCoords[93] = (byte) ((barOffset >> 1) + 2);
        shapeCoords[94] = (byte) ((cellHeight >> 1) - 4);
        shapeCoords[95] = (byte) ((barOffset >> 1) + 2);
        shapeCoords[96] = (byte) ((cellHeight >> 1) - 3);
        shapeCoords[97] = (byte) ((barOffset >> 1) + 3);
        shapeCoords[98] = (byte) ((cellHeight >> 1) - 3);
        shapeCoords[99] = (byte) ((barOffset >> 1) + 4);
        shapeCoords[100] = (byte) (-(cellHeight >> 1) + 2);
        shapeCoords[101] = (byte) ((barOffset >> 1) + 4);
        shapeCoords[102] = (byte) (-(cellHeight >> 1) + 2);
        shapeCoords[103] = (byte) ((barOffset >> 1) + 4);
        shapeCoords[104] = (byte) (-(cellHeight >> 1) + 2);
        shapeCoords[105] = (byte) ((barOffset >> 1) + 6);
        shapeCoords[106] = (byte) (-(cellHeight >> 1) + 2);
        shapeCoords[107] = (byte) ((barOffset >> 1) + 6);
        shapeCoords[108] = 0;
        shapeCoords[109] = (byte) ((barOffset >> 1) + 8);
        shapeCoords[110] = 0;
        shapeCoords[111] = (byte) ((barOffset >> 1) + 8);
        shapeCoords[112] = 2;
        shapeCoords[113] = (byte) ((barOffset >> 1) + 7);
        shapeCoords[114] = 2;
        shapeCoords[115] = (byte) ((barOffset >> 1) + 7);
    }

    /**
     * These six parallel rank tables share index 0-5. Scores rise from 0 to 500000 and days from
     * 15 to 100. Titles come from text ids 233-238.
     */
    private static void initRanks() {
        rankDays = new byte[6];
        rankDays[0] = 15;
        rankDays[1] = 30;
        rankDays[2] = 60;
        rankDays[3] = 80;
        rankDays[4] = 100;
        rankDays[5] = 100;
        rankScores = new int[6];
        rankScores[0] = 0;
        rankScores[1] = 70000;
        rankScores[2] = 100000;
        rankScores[3] = 200000;
        rankScores[4] = 300000;
        rankScores[5] = 500000;
        rankTitles = new String[6];
        rankTitles[0] = getText(233, true);
        rankTitles[1] = getText(234, true);
        rankTitles[2] = getText(235, true);
        rankTitles[3] = getText(236, true);
        rankTitles[4] = getText(237, true);
        rankTitles[5] = getText(238, true);
        rankPercents = new byte[6];
        rankPercents[0] = 50;
        rankPercents[1] = 60;
        rankPercents[2] = 80;
        rankPercents[3] = 90;
        rankPercents[4] = 100;
        rankPercents[5] = 100;
    }

    /**
     * Loads town price data from /townPrice.dat (one byte per town and good) and fills
     * priceTable and cellRatios, plus the base price and icon tables for the 12 goods.
     */
    private static void loadTownPrices() {
        // 540 entries are 45 towns times 12 goods. The index is town*12 + good.
        byte[] priceData = new byte[540];
        priceTable = new short[540];
        // buyCosts is allocated with the same layout but left zero here.
        buyCosts = new short[540];
        cellRatios = new short[540];
        Object startup = new Object();
        // This loads the data as a resource by absolute path from the application's own package.
        InputStream stream = startup.getClass().getResourceAsStream("/townPrice.dat");
        try {
            // On IOException the exception is swallowed and unread bytes stay 0. Those cells then
            // get price 382 and ratio 200.
            stream.read(priceData);
            stream.close();
        } catch (IOException e) {
        }
        // This table is indexed by good 0-11. The assignments are out of order, but all 12 entries
        // are set.
        basePrices2 = new short[12];
        basePrices2[0] = 40;
        basePrices2[4] = 120;
        basePrices2[10] = 200;
        basePrices2[6] = 250;
        basePrices2[3] = 150;
        basePrices2[8] = 100;
        basePrices2[2] = 30;
        basePrices2[9] = 270;
        basePrices2[5] = 80;
        basePrices2[7] = 100;
        basePrices2[1] = 60;
        basePrices2[11] = 300;
        for (int i = 0; i < 45; i++) {
            for (int j = 0; j < 12; j++) {
                int priceIndex = i * 12 + j;
                // Each raw byte is read as unsigned, so prices range from 382 (byte 0) to 637
                // (byte 255).
                priceTable[priceIndex] = (short) ((0xff & priceData[priceIndex]) + 382);
                // Because prices range from 382 to 637, the ratio runs from 200 down to 120 and
                // fits a short. Example: a price of 450 gives 76500/450 = 170.
                cellRatios[priceIndex] = (short) (76500 / (int) priceTable[priceIndex]);
            }
        }
        // This maps each good 0-11 to an icon index, and all 12 entries are set.
        rowIcons = new byte[12];
        rowIcons[0] = 0;
        rowIcons[4] = 1;
        rowIcons[10] = 2;
        rowIcons[6] = 3;
        rowIcons[3] = 5;
        rowIcons[8] = 7;
        rowIcons[2] = 8;
        rowIcons[9] = 9;
        rowIcons[5] = 12;
        rowIcons[7] = 6;
        rowIcons[1] = 13;
        rowIcons[11] = 19;
    }

    /**
     * Initializes the default game state: mode flags, menu slots, a reset of the
     * game, the starting position at the first town and the starting money.
     */
    private void initGameState() {
        // This must be set before resetGame2 runs, because resetGame2 chooses the starting money
        // and visitedMask from it.
        gameOver2 = true;
        gameOver = false;
        alertsDisabled = false;
        showRanking = false;
        finished = false;
        menuIndex2 = -1;
        // There are 27 menu slots. Slots 17 and 20 hold the same value that resetGame2 passes to
        // handleCommand.
        menuFlags = new int[27];
        menuFlags[0] = 4;
        menuFlags[1] = 9;
        menuFlags[2] = 1290;
        menuFlags[3] = -2147221504;
        menuFlags[4] = 1546;
        menuFlags[5] = 1290;
        menuFlags[6] = 1802;
        menuFlags[7] = 1290;
        menuFlags[8] = 9;
        menuFlags[9] = 522;
        menuFlags[10] = 778;
        menuFlags[11] = 522;
        menuFlags[12] = 9;
        menuFlags[13] = 2058;
        menuFlags[14] = 9;
        menuFlags[15] = 266;
        menuFlags[16] = 9;
        menuFlags[17] = 16777220;
        menuFlags[18] = 33554436;
        menuFlags[19] = 5;
        menuFlags[20] = 16777220;
        menuFlags[21] = 33554436;
        menuFlags[22] = 9;
        menuFlags[23] = 266;
        menuFlags[24] = 9;
        menuFlags[25] = 1290;
        menuFlags[26] = 9;
        // resetGame2 reads gameOver2 and needs expectedKeys, priceTable, maxStats, playerStats,
        // flags, costs and stockLevels already filled. It places the ship at town 4 and calls
        // handleCommand before the lines below move it to town 0.
        resetGame2();
        // gold and gridY hold the position shifted left 8 bits, i.e. with 8 fractional bits.
        // baseX2 and baseY2 hold the same point in whole pixels.
        this.gold = expectedKeys[0] << 8;
        this.gridY = expectedKeys[1] << 8;
        this.baseX2 = expectedKeys[0];
        this.baseY2 = expectedKeys[1];
        this.cursorX2 = this.baseX2;
        this.cursorY2 = this.baseY2;
        this.currentPort = 0;
        // This restates the value resetGame2 already set, since gameOver2 is true here.
        money = 69000;
    }

    /**
     * Resets basic game state for a new game: clears saved states, the ship and cargo,
     * per-town data, prices, bonus timers and event state, sets the start date and money,
     * then calls {@link #handleCommand(int)}.
     */
    private void resetGame2() {
        compactLayout = false;
        savedStates.clear();
        cursorX = 0;
        cursorY = 0;
        int i;
        activeShip = 0;
        // maxStats holds 15 values per ship. This copies the block for activeShip, which is
        // entries 0-14 for ship 0, so it must follow the activeShip assignment.
        System.arraycopy(maxStats, 15 * (int) activeShip, playerStats, 0, 15);
        cargoAmounts = new short[12];
        flags[0] = 1;
        flags[1] = 1;
        flags[2] = 1;
        // Each of the first three costs is the stock level plus a sixth of it, using integer
        // division. Example: 120 becomes 140.
        costs[0] = (short) (stockLevels[0] + stockLevels[0] / 6);
        costs[1] = (short) (stockLevels[1] + stockLevels[1] / 6);
        costs[2] = (short) (stockLevels[2] + stockLevels[2] / 6);
        // Pair 8/9 of expectedKeys is town 4, matching currentPort below. The position and the
        // port index must name the same town.
        gold = expectedKeys[8] << 8;
        gridY = expectedKeys[9] << 8;
        baseX2 = expectedKeys[8];
        baseY2 = expectedKeys[9];
        cursorX2 = baseX2;
        cursorY2 = baseY2;
        currentPort = 4;
        cursorStep = 0;
        eventState = 0;
        // The per-town tables are reset to -1 rather than 0, while cargo and basePrices are reset
        // to 0.
        for (i = 0; i < 45; i++) {
            goodFlags[i] = false;
        }
        for (i = 0; i < 45; i++) {
            goodCounts[i] = (byte) -1;
        }
        for (i = 0; i < 45; i++) {
            costs2[i] = -1;
        }
        for (i = 0; i < 45; i++) {
            goodPrices[i] = (short) -1;
        }
        for (i = 0; i < 45; i++) {
            this.cargo[i] = 0;
        }
        for (i = 0; i < 45; i++) {
            this.basePrices[i] = 0;
        }
        // cellRatios is rebuilt from priceTable with the same formula as loadTownPrices. Every
        // price is at least 382, so the division cannot be by zero.
        for (i = 0; i < 45; i++) {
            for (int j = 0; j < 12; j++) {
                cellRatios[i * 12 + j] = (short) (76500 / (int) priceTable[i * 12 + j]);
            }
        }
        // There is one timer per bonus slot (three).
        for (i = 0; i < this.bonusTimers.length; i++) {
            this.bonusTimers[i] = 0;
        }
        bonus = 0;
        // -1 is the reset value for all the event fields.
        this.eventKind = -1;
        this.hour = -1;
        this.downKey = -1;
        this.days = -1;
        this.bestTime = -1;
        this.eventDuration = -1;
        this.eventItem = -1;
        this.eventQuantity = -1;
        this.dealAccepted = false;
        this.actionPending = false;
        this.elapsedMillis = 0;
        this.day = 1;
        this.monthName = monthNumbers[0];
        this.year = 1512;
        // visitedMask has one bit per town index, and a long is wide enough for all 45. Bit 0 (1L)
        // is town 0 and bit 4 (16L) is town 4.
        if (gameOver2) {
            money = 69000;
            visitedMask = 1L;

        } else {
            money = 20000;
            visitedMask = 16L;

        }
        // This runs last so the command sees the fully reset state.
        handleCommand(16777220);
    }
}
