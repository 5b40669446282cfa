package trader;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Game canvas of the trading game. This part covers the startup sequence: loading images
// and text, building lookup tables, and computing the screen layout.
final class TraderCanvas extends Canvas implements Runnable {
    private static Image portImage;
    private static Image mainBackground;
    private static String currentImagePath = "";
    static int lineHeight;
    volatile Thread thread = null;
    boolean running;
    static long frameTime = 0L;
    static long startTime;
    private int screenState;
    private boolean dirty;
    static Glyph[] fontImages;
    static Glyph[] glyphs;
    static Glyph[] largeGlyphs;
    private static Image cursorImage;
    private static int bottomMargin;
    private static int cursorWidth;
    static Hashtable imageCache;
    static long clock2;
    private boolean timeSyncPending = false;
    static Hashtable imageCache2;
    static short screenWidth = 176;
    static short screenHeight = 208;
    static short gameHeight = 208;
    static short screenHeight2;
    short keyCode = 0;
    long frameTime2 = 0L;
    private static short maxHeight;
    private static byte marginX;
    private static byte maxLines;
    private static byte marginY;
    private static byte panelY;
    private byte panelX;
    private short panelWidth;
    private short panelHeight;
    private short buttonSpacing;
    private byte slot1X;
    private byte slot1Y;
    private byte slot2X;
    private byte slot2Y;
    private byte slot3X;
    private byte slot3Y;
    private byte slot4X;
    private byte slot4Y;
    private byte slot5X;
    private byte slot5Y;
    private byte menuIndex;
    private String[] lines;
    private String[] buttonLabels2;
    private byte itemCount;
    private byte cursorIndex;
    private byte visibleCount;
    static String[] messages;
    static String[] buttonLabels;
    private long lastInputTime;
    private boolean hasHeader;
    private static byte listSize;
    private static byte gapSize;
    private boolean confirmMode;
    private byte menuCount;
    static String[] headers;
    static String[] itemLabels;
    static String[] itemDescriptions;
    byte mode;
    static String[] portNames;
    static String[] townLabels;
    private static String detailText;
    private static String statusText;
    private boolean compactLayout;
    private int flags;
    private int savedColumns;
    private int savedRows;
    private boolean[] shownHints;
    static String[] eventNames;
    static String buyAction;
    static String buyLabel;
    static String holdLabel;
    static String sellLabel;
    static boolean skipDealDetails;
    static String[] fallbackTexts;
    static String gameTitle;
    static String hint;
    static String aboutText;
    static byte[] randomFactors;
    static short[] randomFactors2;
    static byte[] header;
    static short[] costs;
    static short[] randomFactors3;
    static String[] menuLabels;
    static byte[] buffer;
    byte subMode;
    private static byte[] eventTable;
    static final boolean[] itemFlags = new boolean[45];
    static final int[] costs2 = new int[45];
    static final byte[] goodCounts = new byte[45];
    static final short[] goodPrices = new short[45];
    static final short[] categoryIds = new short[3];
    static final byte[] codeIds = new byte[6];
    static final String[] codeLabels = new String[6];
    static final byte[] codeKeys = new byte[6];
    static final byte[] crewLevels = new byte[4];
    static final String[] crewLabels = new String[4];
    static short boardSize;
    static short[] stockLevels;
    static String[] dealTexts;
    static String buyLabel2;
    static String fallbackText;
    static String menuItemC;
    static String configString;
    private byte marketCursor;
    static boolean savedFlag;
    static boolean gameOver;
    private String[] menuOptions;
    static String exitLabel;
    static String exitText;
    static String menuExit;
    static String dateLabel;
    static String ageLabel;
    static String currencyPrefix;
    static int totalScore;
    private static int baseX;
    private static int baseY;
    private int listTop;
    private int contentX;
    private int gridOffsetY;
    private int cellWidth2;
    private int cellHeight2;
    private int columns;
    private int rows;
    private static byte maxBuy;
    private int baseX2;
    private int baseY2;
    private int cursorX2;
    private int cursorY2;
    private int cursorStep;
    static String[] shipNames;
    static byte[] shipFlags;
    static short[] configGrid;
    static short[] configGrid3;
    static short[] configGrid4;
    static byte activeShip;
    static byte destinationCity;
    static byte buyMode;
    static String[] goodsNames;
    static short[] configGrid5;
    static short[] configGrid2;
    static int cargoCount;
    static int[] amounts;
    static int[] purchasePrices;
    static int[] salePrices;
    static byte[] bonusLevels;
    static long[] bonusTimers;
    private byte hour;
    private byte downKey;
    private byte eventKind;
    private int bestTime;
    private int eventPrice;
    private byte eventQuantity;
    private byte eventItem;
    private short eventCost;
    private boolean dealAccepted;
    private boolean actionPending;
    private boolean bonusPending;
    private static final byte[] eventChoices = new byte[4];
    static byte cellHeight;
    static byte barOffset;
    static int offsetX;
    static int offsetY;
    static int fuelUnits;
    static int viewX;
    static int viewY;
    static int viewWidth;
    static int viewHeight;
    static int scrollOffset;
    static Image backBuffer;
    static Graphics backGraphics;
    static byte radius;
    static byte offsetX2;
    static byte offsetY2;
    static byte zoomLevel;
    static byte[] shapeCoords;
    private short animTick;
    private long timerA;
    private long timerB;
    private long idleTimer;
    private byte messageState;
    private boolean messageShown;
    private boolean sellAllowed;
    static int mapX;
    static int mapY;
    // Thresholds sorted ascending, bounded by the int extremes.
    private static int[] tierLimits = {Integer.MIN_VALUE, Integer.MIN_VALUE, -2926, -1451, -955, -703, -548, -443, -365, -305,
            -255, -214, -179, -147, -119, -93, -68, -45, -22, 0, 22, 45, 68, 93, 119, 147, 179, 214, 255, 305, 365, 443,
            548, 703, 955, 1451, 2926, Integer.MAX_VALUE};
    /**
     * This is 38, taken once at class initialization, so it would not follow a later reassignment
     * of tierLimits.
     */
    private static int pathCount = tierLimits.length;
    private boolean repaintPending;
    private byte sliderX;
    static short[] boardCells;
    static int cellTotal;
    static long visitedMask;
    static byte boundsMinX;
    static short boundsSpanX;
    static byte boundsMinY;
    static short boundsSpanY;
    private boolean[] seaMask;
    static String[] townNames;
    static byte[] townFlags;
    private byte[] routeData;
    static Image detailImage;
    private int gold;
    private int gridY;
    private long lastDockTime;
    private byte currentPort;
    private long keyHoldStart;
    private boolean keyDown;
    private boolean keyReleaseArmed;
    static String[] itemTitles;
    static String[] itemTexts;
    static short[] priceTable;
    static byte[] cellWidths;
    static short[] cellCoords = new short[24];
    private byte menuSubIndex2;
    static short[] buyCosts;
    static short[] cellRatios;
    static short[] sellCosts;
    private static int idleMs;
    private Hashtable savedStates = new Hashtable();
    private byte mapMargin;
    private byte cursorX;
    private long elapsedMillis;
    private String monthName;
    private int day;
    private int year;
    /**
     * February is always 28 days long; there is no leap-year entry.
     */
    private static final byte[] monthDays = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    /**
     * The labels are two-digit and zero-padded, and index 0 is January.
     */
    private static final String[] monthNumbers = {"01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12"};
    static byte maxCapacity;
    static String[] rankTitles;
    static int[] rankScores;
    static byte[] rankDays;
    static byte[] rankPercents;
    private static Random rng;
    private long clockDelta;
    private boolean exiting;
    private boolean gameOver2;
    private boolean finished;
    private boolean alertsDisabled;
    private byte shipLevel;
    private int[] menuFlags;
    static String playerName;
    static int playerAge;
    static String titleText;
    static String subtitleText;
    static String backText;
    static byte cellWidth;
    static byte cellPadX;
    static byte cellPadY;
    static byte gridMarginX;
    static byte cellSpacingX;
    static byte rowSpacing;
    static byte charCursor;
    static boolean inputActive;
    static String inputText;
    static String charSet;
    static short[][] charGrid;
    static Object[] listData;
    // (sin, cos) pairs scaled by 256, in 5-degree steps.
    static short[] waveTable = {0, 256, 22, 255, 44, 252, 66, 247, 87, 240, 108, 232, 127, 221, 146, 209, 164, 196, 181, 181,
            196, 164, 209, 146, 221, 128, 232, 108, 240, 87, 247, 66, 252, 44, 255, 22, 256, 0, 255, -22, 252, -44, 247,
            -66, 240, -87, 232, -108, 221, -127, 209, -146, 196, -164, 181, -181, 164, -196, 146, -209, 127, -221, 108,
            -232, 87, -240, 66, -247, 44, -252, 22, -255, 0, -256, -22, -255, -44, -252, -66, -247, -87, -240, -108,
            -232, -127, -221, -146, -209, -164, -196, -181, -181, -196, -164, -209, -146, -221, -128, -232, -108, -240,
            -87, -247, -66, -252, -44, -255, -22, -256, 0, -255, 22, -252, 44, -247, 66, -240, 87, -232, 108, -221, 128,
            -209, 146, -196, 164, -181, 181, -164, 196, -146, 209, -128, 221, -108, 232, -87, 240, -66, 247, -44, 252,
            -22, 255};
    private static Hashtable savedStates2;
    static char defaultChar;
    private static int[] charWidths;
    private static String lastMessage;
    private static Image iconImage;
    private static Image arrowImage;
    private static Image frameImage;
    static short[] keyMap;
    private static int fontWidth;
    private static int fontHeight;
    static int bitmapMode;
    static int bitmapWidth;
    static int bitmapHeight;
    static int bitmapDepth;
    static byte[] bitmapData;
    static int bitmapOffset = 0;

    /**
     * The screen size fields keep their 176 by 208 defaults here; this constructor does not change
     * them.
     */
    TraderCanvas() {
        setFullScreenMode(true);
    }

    /**
     * True with chance i/j when 0 <= i <= j. When j is 0, randomInt returns 0, so the result is
     * true only for positive i. When j is negative, randomInt returns the minimum int, so the
     * result is true for every i except that value.
     */
    private static boolean rollBelow(int i, int j) {
        if (randomInt(0, j) < i)
            return true;
        else
            return false;
    }

    // Random value in [i, j); equal bounds give i, reversed bounds give the minimum int.
    private static int randomInt(int i, int j) {
        if (j == i)
            return i;
        if (j < i)
            return 0x80000000;
        else
            return Math.abs(rng.nextInt()) % (j - i) + i;
    }

    /**
     * Each column is two units wide, starting at boundsMinX. With boundsMinX 10, column 3 maps to
     * x 16.
     */
    private static short columnToX(byte byte0) {
        return (short) ((byte0 << 1) + boundsMinX);
    }

    private static short rowToY(byte byte0) {
        return (short) ((byte0 << 1) + boundsMinY);
    }

    private static byte xToColumn(int i) {
        // The subtraction binds before the shift, so this is (i - boundsMinX) >> 1, the inverse of
        // columnToX. An odd offset rounds down to the column on its left: with boundsMinX 10, x 17
        // gives 3. An offset left of the bounds gives a negative column, and anything past 255
        // units wraps in the byte cast.
        return (byte) (i - boundsMinX >> 1);
    }

    private static byte yToRow(int i) {
        return (byte) (i - boundsMinY >> 1);
    }

    /**
     * Needs the glyph sets, defaultChar, bottomMargin and listTop to be set first. On a 208-pixel
     * screen, panelY is 29 and maxHeight is 173. With lineHeight 10, maxLines is (173 - 20 - 40) /
     * 11 = 10.
     */
    private void computeMetrics() {
        screenHeight2 = (short) (screenHeight - bottomMargin);
        lineHeight = fontImages[glyphIndex(defaultChar, true)].height;
        panelY = (byte) (screenHeight / 7);
        maxHeight = (short) ((screenHeight - panelY) - 6);
        marginY = (byte) lineHeight;
        // Leaves room for a top and bottom margin plus four extra lines. Each text line takes
        // lineHeight plus one pixel of spacing.
        maxLines = (byte) (((maxHeight - marginY * 2) - lineHeight * 4) / (lineHeight + 1));
        marginX = (byte) measureText(String.valueOf(defaultChar));
        gapSize = (byte) (lineHeight * 3);
        listSize = (byte) ((screenHeight2 - 3) / (gapSize + 3));
        gridOffsetY = largeGlyphs[216].height + lineHeight;
        // The final -1 keeps one row spare. On a short screen this can drop to zero or below.
        maxBuy = (byte) (((screenHeight - listTop - gridOffsetY - bottomMargin) - 6) / (lineHeight + 3) - 1);
        // Goes negative when glyph 207 is wider than a seventh of the screen, which is 25 pixels
        // at 176.
        sliderX = (byte) (screenWidth / 7 - glyphs[207].width);
    }

    /**
     * Entries 0-8 are 16, 32 and 48, three of each. Entries 9-11 are 49, 33 and 17, in that order.
     */
    private static void initEventTable() {
        eventTable = new byte[12];
        for (int i = 0; i < 3; i++) {
            eventTable[i] = 16;
            eventTable[i + 3] = 32;
            eventTable[i + 6] = 48;
        }

        // Runs exactly once, so only indices 9, 10 and 11 are written.
        for (int j = 0; j < 1; j++) {
            eventTable[9 + j] = 49;
            eventTable[9 + j + 1] = 33;
            eventTable[9 + j + 2] = 17;
        }

    }

    /**
     * Entries 0-2 hold the values of eventTable entries 9-11 in reverse order. The array is
     * static, so every instance shares these writes.
     */
    private void initEventChoices() {
        actionPending = false;
        eventChoices[0] = 17;
        eventChoices[1] = 33;
        eventChoices[2] = 49;
        eventChoices[3] = 2;
    }

    /**
     * Each of the 10 records takes three slots: eight '-' characters, a Byte 0 and an Integer 0.
     * These defaults are in place before loadHighScores runs.
     */
    private void buildCharGrid() {
        listData = new Object[30];
        for (int i = 0; i < 10; i++) {
            listData[i * 3] = new char[8];
            for (int j = 0; j < 8; j++)
                ((char[]) listData[i * 3])[j] = "--------".charAt(j);

            listData[i * 3 + 1] = new Byte((byte) 0);
            listData[i * 3 + 2] = new Integer(0);
        }

        loadHighScores();
        cellWidth = (byte) (measureText(String.valueOf(defaultChar) + "1") * 2);
        gridMarginX = (byte) (contentX + 3 + measureText(String.valueOf(defaultChar)));
        // At most five cells fit per row. If even one cell is wider than the space between the
        // margins, this is 0, and the divisions below throw.
        int k = Math.min(5, (screenWidth - gridMarginX * 2) / cellWidth);
        // The row count is the rounded-up division of the charSet length by k. For 27 characters
        // and k 5, that gives 6 rows.
        charGrid = new short[(charSet.length() - 1) / k + 1][];
        cellSpacingX = (byte) ((screenWidth - gridMarginX * 2) / k);
        // Rows spread over the remaining height but never get closer than one line plus a pixel.
        rowSpacing = (byte) Math.max(lineHeight + 1, (((screenHeight - gridOffsetY) - listTop) - bottomMargin - 3) / charGrid.length);
        for (int l = 0; l < charGrid.length; l++) {
            if (l < charGrid.length - 1)
                charGrid[l] = new short[k];
            else
                charGrid[l] = new short[charSet.length() - l * k];
            for (int i1 = 0; i1 < charGrid[l].length; i1++)
                charGrid[l][i1] = glyphIndex(charSet.charAt(l * k + i1), true);

        }

    }

    /**
     * The order matters. The image caches exist only while frames and glyphs load and are dropped
     * afterwards. listTop and bottomMargin must be set before computeMetrics reads them.
     * computeMetrics must run before buildCharGrid, which uses gridOffsetY.
     */
    final void initGame() {
        rng = new Random();
        portImage = null;
        imageCache2 = new Hashtable();
        imageCache = new Hashtable();
        loadFrameTables("/gfx.obj");
        fontImages = loadGlyphSet("/ingame.png");
        // All three glyph sets share one array, so indices 207 and 216 used in computeMetrics must
        // exist in the in-game font.
        glyphs = fontImages;
        largeGlyphs = fontImages;
        initImages();
        imageCache = null;
        imageCache2 = null;
        try {
            cursorImage = Image.createImage("/desk.png");
            bottomMargin = cursorImage.getHeight();
            cursorWidth = cursorImage.getWidth();
        }
        catch(Exception exception) { }
        loadSettings();
        initStrings();
        setText(backText, fontImages);
        initEventTable();
        // The content inset is 7.3% of the width plus 3 pixels. On 176 pixels: 176 * 73 / 1000 =
        // 12, giving 15.
        contentX = screenWidth * 73 / 1000 + 3;
        // The list top is 3.8% of the height plus 3 pixels. On 208 pixels: 208 * 38 / 1000 = 7,
        // giving 10.
        listTop = screenHeight * 38 / 1000 + 3;
        loadMap();
        shownHints = new boolean[13];
        for (int i = 0; i < 13; i++)
            shownHints[i] = false;

        gameOver = false;
        exiting = false;
        initSlotNames();
        computeMetrics();
        initRouteTables();
        loadTownPrices();
        initTables();
        initEventChoices();
        initRanks();
        buildCharGrid();
        initLayout();
        initVisitedGrid();
        resetState();
    }

    private static void initTables() {
        configGrid = new short[15];
        configGrid2 = new short[12];
        configGrid3 = new short[15];
        // Ten records of 15 values each.
        configGrid4 = new short[150];
        configGrid4[0] = 50;
        // Field 10 is 0 and field 4 is 2 in every record.
        configGrid4[10] = 0;
        configGrid4[3] = 2;
        configGrid4[5] = 2;
        configGrid4[4] = 2;
        configGrid4[11] = 60;
        configGrid4[12] = configGrid4[11];
        configGrid4[8] = 10;
        configGrid4[9] = 20;
        configGrid4[13] = 7;
        configGrid4[1] = (short) (configGrid4[13] + (configGrid4[3] - configGrid4[5]));
        configGrid4[2] = 100;
        configGrid4[14] = configGrid4[2];
        configGrid4[6] = 8;
        configGrid4[7] = 5;
        configGrid4[15] = 70;
        configGrid4[25] = 0;
        configGrid4[18] = 3;
        configGrid4[20] = 2;
        configGrid4[19] = 2;
        configGrid4[26] = 80;
        configGrid4[27] = configGrid4[26];
        configGrid4[23] = 15;
        configGrid4[24] = 25;
        configGrid4[28] = 7;
        configGrid4[16] = (short) (configGrid4[28] + (configGrid4[18] - configGrid4[20]));
        configGrid4[17] = 90;
        configGrid4[29] = configGrid4[17];
        configGrid4[21] = 10;
        configGrid4[22] = 7;
        configGrid4[30] = 50;
        configGrid4[40] = 0;
        configGrid4[33] = 3;
        configGrid4[35] = 2;
        configGrid4[34] = 2;
        configGrid4[41] = 100;
        configGrid4[42] = configGrid4[41];
        configGrid4[38] = 17;
        configGrid4[39] = 35;
        configGrid4[43] = 8;
        configGrid4[31] = (short) (configGrid4[43] + (configGrid4[33] - configGrid4[35]));
        configGrid4[32] = 100;
        configGrid4[44] = configGrid4[32];
        configGrid4[36] = 15;
        configGrid4[37] = 10;
        configGrid4[45] = 130;
        configGrid4[55] = 0;
        configGrid4[48] = 5;
        configGrid4[50] = 3;
        configGrid4[49] = 2;
        configGrid4[56] = 140;
        configGrid4[57] = configGrid4[56];
        configGrid4[53] = 30;
        configGrid4[54] = 45;
        configGrid4[58] = 8;
        configGrid4[46] = (short) (configGrid4[58] + (configGrid4[48] - configGrid4[50]));
        configGrid4[47] = 80;
        configGrid4[59] = configGrid4[47];
        configGrid4[51] = 25;
        configGrid4[52] = 15;
        configGrid4[60] = 120;
        configGrid4[70] = 0;
        configGrid4[63] = 7;
        configGrid4[65] = 5;
        configGrid4[64] = 2;
        configGrid4[71] = 190;
        configGrid4[72] = configGrid4[71];
        configGrid4[68] = 48;
        configGrid4[69] = 55;
        configGrid4[73] = 9;
        configGrid4[61] = (short) (configGrid4[73] + (configGrid4[63] - configGrid4[65]));
        configGrid4[62] = 75;
        configGrid4[74] = configGrid4[62];
        configGrid4[66] = 20;
        configGrid4[67] = 16;
        configGrid4[75] = 130;
        configGrid4[85] = 0;
        configGrid4[78] = 9;
        configGrid4[80] = 6;
        configGrid4[79] = 2;
        configGrid4[86] = 200;
        configGrid4[87] = configGrid4[86];
        configGrid4[83] = 60;
        configGrid4[84] = 65;
        configGrid4[88] = 9;
        configGrid4[76] = (short) (configGrid4[88] + (configGrid4[78] - configGrid4[80]));
        configGrid4[77] = 70;
        configGrid4[89] = configGrid4[77];
        configGrid4[81] = 35;
        configGrid4[82] = 28;
        configGrid4[90] = 180;
        configGrid4[100] = 0;
        configGrid4[93] = 10;
        configGrid4[95] = 8;
        configGrid4[94] = 2;
        configGrid4[101] = 230;
        configGrid4[102] = configGrid4[101];
        configGrid4[98] = 70;
        configGrid4[99] = 50;
        configGrid4[103] = 13;
        configGrid4[91] = (short) (configGrid4[103] + (configGrid4[93] - configGrid4[95]));
        configGrid4[92] = 80;
        configGrid4[104] = configGrid4[92];
        configGrid4[96] = 25;
        configGrid4[97] = 20;
        configGrid4[105] = 220;
        configGrid4[115] = 0;
        configGrid4[108] = 13;
        configGrid4[110] = 10;
        configGrid4[109] = 2;
        configGrid4[116] = 280;
        configGrid4[117] = configGrid4[116];
        configGrid4[113] = 90;
        configGrid4[114] = 70;
        configGrid4[118] = 9;
        configGrid4[106] = (short) (configGrid4[118] + (configGrid4[108] - configGrid4[110]));
        configGrid4[107] = 70;
        configGrid4[119] = configGrid4[107];
        configGrid4[111] = 40;
        configGrid4[112] = 30;
        configGrid4[120] = 260;
        configGrid4[130] = 0;
        configGrid4[123] = 14;
        configGrid4[125] = 10;
        configGrid4[124] = 2;
        configGrid4[131] = 310;
        configGrid4[132] = configGrid4[131];
        configGrid4[128] = 120;
        configGrid4[129] = 80;
        configGrid4[133] = 10;
        configGrid4[121] = (short) (configGrid4[133] + (configGrid4[123] - configGrid4[125]));
        configGrid4[122] = 70;
        configGrid4[134] = configGrid4[122];
        configGrid4[126] = 50;
        configGrid4[127] = 35;
        configGrid4[135] = 290;
        configGrid4[145] = 0;
        configGrid4[138] = 15;
        configGrid4[140] = 11;
        configGrid4[139] = 2;
        configGrid4[146] = 370;
        configGrid4[147] = configGrid4[146];
        configGrid4[143] = 150;
        configGrid4[144] = 90;
        configGrid4[148] = 11;
        configGrid4[136] = (short) (configGrid4[148] + (configGrid4[138] - configGrid4[140]));
        configGrid4[137] = 75;
        configGrid4[149] = configGrid4[137];
        configGrid4[141] = 70;
        configGrid4[142] = 50;
        configGrid5 = new short[10];
        configGrid5[1] = 217;
        configGrid5[0] = 216;
        configGrid5[6] = 218;
        configGrid5[2] = 215;
        configGrid5[3] = 212;
        configGrid5[4] = 220;
        configGrid5[8] = 222;
        configGrid5[5] = 219;
        configGrid5[9] = 223;
        configGrid5[7] = 221;
        // These arrays are allocated before generateRolls runs.
        randomFactors = new byte[405];
        randomFactors2 = new short[405];
        randomFactors3 = new short[3];
        // All three entries start at 5.
        randomFactors3[0] = 5;
        randomFactors3[1] = 5;
        randomFactors3[2] = 5;
        generateRolls();
        buffer = new byte[3];
        buffer[2] = 24;
        buffer[1] = 98;
        buffer[0] = 23;
        header = new byte[3];
        costs = new short[3];
    }

    /**
     * Slots 0-3 are numbered. Slot 4 has its own name, so it is never produced by appending an
     * index.
     */
    private static void initSlotNames() {
        headers = new String[5];
        headers[0] = "trader0";
        headers[1] = "trader1";
        headers[2] = "trader2";
        headers[3] = "trader3";
        headers[4] = "traderauto";
    }
}
