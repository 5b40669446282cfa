package trader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

// Game canvas of the trading game: loading images and text, building lookup tables, the screen
// layout, and every screen of the game.
final class TraderCanvas extends Canvas implements Runnable {
    private static Image backdropImage;
    private static Image mapImage;
    private static String currentImagePath = "";
    static int lineHeight;
    volatile Thread thread = null;
    boolean running;
    static long frameTime = 0L;
    static long startTime;
    private int screenState;
    private boolean timeSyncPending;
    static Glyph[] fontImages;
    static Glyph[] glyphs;
    static Glyph[] largeGlyphs;
    private static Image statusBarImage;
    private static int bottomMargin;
    private static int statusBarWidth;
    static Hashtable frameTables;
    static long clock;
    private boolean clockPaused = false;
    static Hashtable loadedImages;
    static short screenWidth = 176;
    static short screenHeight = 208;
    static short gameHeight = 208;
    static short viewHeight;
    short pendingKey = 0;
    long lastFrameTime = 0L;
    private static short maxHeight;
    private static byte marginX;
    private static byte maxLines;
    private static byte marginY;
    private static byte panelY;
    private byte panelX;
    private short panelWidth;
    private short panelHeight;
    private short buttonSpacing;
    private byte decor1X;
    private byte decor1Y;
    private byte decor2X;
    private byte decor2Y;
    private byte decor3X;
    private byte decor3Y;
    private byte decor4X;
    private byte decor4Y;
    private byte decor5X;
    private byte decor5Y;
    private byte dialogButtonIndex;
    private String[] lines;
    private String[] dialogButtons;
    private byte dialogLineCount;
    private byte dialogScrollLine;
    private byte dialogVisibleLines;
    static String[] yesNoButtons;
    static String[] okButtons;
    private long dialogOpenTime;
    private boolean hasIcon;
    private static byte listSize;
    private static byte gapSize;
    private boolean savingMode;
    private byte saveSlotCount;
    static String[] saveStoreNames;
    static String[] saveSlotLabels;
    static String[] overlayItems;
    byte overlayItemCount;
    static String[] infoMenuItems;
    static String[] pauseMenuItems;
    private static String rumourText;
    private static String jobText;
    private boolean compactLayout;
    private int returnState;
    private int savedGridRows;
    private int savedGridColumns;
    private boolean[] shownHints;
    static String[] bankItems;
    static String depositLabel;
    static String withdrawLabel;
    static String takeLoanLabel;
    static String repayLoanLabel;
    static boolean canBorrow;
    static String[] tavernItems;
    static String crewLabel;
    static String rumoursLabel;
    static String jobLabel;
    static byte[] offerBonuses;
    static short[] offerWages;
    static byte[] officerBonuses;
    static short[] officerWages;
    static short[] baseWages;
    static String[] officerNames;
    static byte[] officerSpriteIds;
    byte officerKind;
    private static byte[] portEventTypePool;
    static final boolean[] eventActive = new boolean[45];
    static final int[] portEventStartDays = new int[45];
    static final byte[] portEventTypes = new byte[45];
    static final short[] portEventParams = new short[45];
    static final short[] nationTextIds = new short[3];
    static final byte[] shortageGoods = new byte[6];
    static final String[] shortageGoodNames = new String[6];
    static final byte[] scarceGoods = new byte[6];
    static final byte[] surplusGoods = new byte[4];
    static final String[] surplusGoodNames = new String[4];
    static short fallbackEventCount;
    static short[] portEventTextIds;
    static String[] shipyardItems;
    static String sellShipLabel;
    static String refitLabel;
    static String buyShipLabel;
    static String leaveLabel;
    private byte mainMenuCursor;
    static boolean savedFlag;
    static boolean hintsEnabled;
    private String[] mainMenuItems;
    static String newGameLabel;
    static String tutorialLabel;
    static String exitGameLabel;
    static String highScoresLabel;
    static String aboutLabel;
    static String loadGameLabel;
    static int mainMenuY;
    private static int leftArrowX;
    private static int rightArrowX;
    private int listTop;
    private int contentX;
    private int gridOffsetY;
    private int gridCellWidth;
    private int gridCellHeight;
    private int gridRows;
    private int gridColumns;
    private static byte visibleStatRows;
    private int shipX;
    private int shipY;
    private int routeEndX;
    private int routeEndY;
    private int routeTime;
    static String[] attributeNames;
    static byte[] attributeIds;
    static short[] playerStats;
    static short[] enemyStats;
    static short[] shipTypeStats;
    static byte activeShip;
    static byte enemyShipType;
    static byte shownShipType;
    static String[] shipTypeNames;
    static short[] shipSpriteIds;
    static short[] cargoAmounts;
    static int money;
    static int[] bankAmounts;
    static int[] deposits;
    static int[] loans;
    static byte[] loanInterestPercents;
    static long[] loanTimes;
    private byte jobOriginPort;
    private byte jobTargetPort;
    private byte jobKind;
    private int jobPay;
    private int jobStartDay;
    private byte jobDays;
    private byte jobGood;
    private short jobQuantity;
    private boolean jobTaskDone;
    private boolean jobTaken;
    private boolean battleRewardPending;
    private static final byte[] jobKinds = new byte[4];
    static byte shipBeam;
    static byte shipLength;
    static int enemyX;
    static int enemyY;
    static int playerHeading;
    static int enemyHeading;
    static int playerSpeed;
    static int enemySpeed;
    static int scrollX;
    static int scrollY;
    static Image backBuffer;
    static Graphics backGraphics;
    static byte radius;
    static byte scale;
    static byte arcCenterX;
    static byte arcCenterY;
    static byte[] shapeCoords;
    private short animTick;
    private long enemyHitTimer;
    private long playerHitTimer;
    private long steeringHoldTimer;
    private byte lastTurnSign;
    private boolean steeringHold;
    private boolean colliding;
    static int maxDistance;
    static int battleTime;
    // Thresholds sorted ascending, bounded by the int extremes.
    private static int[] slopeTable = {Integer.MIN_VALUE, Integer.MIN_VALUE, -2926, -1451, -955, -703, -548, -443, -365, -305,
            -255, -214, -179, -147, -119, -93, -68, -45, -22, 0, 22, 45, 68, 93, 119, 147, 179, 214, 255, 305, 365, 443,
            548, 703, 955, 1451, 2926, Integer.MAX_VALUE};
    /**
     * This is 38, taken once at class initialization, so it would not follow a later reassignment
     * of slopeTable.
     */
    private static int slopeCount = slopeTable.length;
    private boolean repaintPending;
    private byte softKeyWidth;
    static short[] portCoords;
    static int portCoordCount;
    static long visitedMask;
    static byte boundsMinX;
    static short boundsSpanX;
    static byte boundsMinY;
    static short boundsSpanY;
    private boolean[] encounterMask;
    static String[] portNames;
    static byte[] townRegions;
    private byte[] routeData;
    static Image portImage;
    private int pointerX;
    private int pointerY;
    private long lastDockTime;
    private byte currentPort;
    private long keyHoldStart;
    private boolean keyDown;
    private boolean keyReleaseArmed;
    static String[] itemLabels;
    static String[] itemDescriptions;
    static short[] goodBasePrices;
    static byte[] goodSpriteIds;
    static short[] buildingCoords = new short[24];
    private byte buildingIndex;
    static short[] priceFactors;
    static short[] marketPrices;
    static short[] portStock;
    private static int keyHeldMs;
    private Hashtable savedStates = new Hashtable();
    private byte cursorX;
    private byte cursorY;
    private long elapsedMillis;
    private String monthName;
    private int day;
    private int year;
    /**
     * February is always 28 days long; there is no leap-year entry.
     */
    private static final byte[] daysInMonth = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    /**
     * The labels are two-digit and zero-padded, and index 0 is January.
     */
    private static final String[] monthNumbers = {"01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12"};
    static byte rankIndex;
    static String[] rankTitles;
    static int[] rankScores;
    static byte[] rankDays;
    static byte[] rankPercents;
    private static Random rng;
    private long clockDelta;
    private boolean tutorialActive;
    private boolean tutorialFinished;
    private boolean tutorialForcesEncounter;
    private boolean tutorialShowsRank;
    private byte tutorialStep;
    private int[] tutorialStates;
    static String stockLabel;
    static int spriteGap;
    static String autosaveLabel;
    static String emptySlotLabel;
    static String fontChars;
    static byte cellWidth;
    static byte charColumn;
    static byte charRow;
    static byte gridMarginX;
    static byte cellSpacingX;
    static byte rowSpacing;
    static byte scoreListTop;
    static boolean showFinalWorth;
    static String inputText;
    static String nameEntryChars;
    static short[][] charGrid;
    static Object[] highScores;
    // (sin, cos) pairs scaled by 256, in 5-degree steps.
    static short[] trigTable = {0, 256, 22, 255, 44, 252, 66, 247, 87, 240, 108, 232, 127, 221, 146, 209, 164, 196, 181, 181,
            196, 164, 209, 146, 221, 128, 232, 108, 240, 87, 247, 66, 252, 44, 255, 22, 256, 0, 255, -22, 252, -44, 247,
            -66, 240, -87, 232, -108, 221, -127, 209, -146, 196, -164, 181, -181, 164, -196, 146, -209, 127, -221, 108,
            -232, 87, -240, 66, -247, 44, -252, 22, -255, 0, -256, -22, -255, -44, -252, -66, -247, -87, -240, -108,
            -232, -127, -221, -146, -209, -164, -196, -181, -181, -196, -164, -209, -146, -221, -128, -232, -108, -240,
            -87, -247, -66, -252, -44, -255, -22, -256, 0, -255, 22, -252, 44, -247, 66, -240, 87, -232, 108, -221, 128,
            -209, 146, -196, 164, -181, 181, -164, 196, -146, 209, -128, 221, -108, 232, -87, 240, -66, 247, -44, 252,
            -22, 255};
    private static Hashtable textBlocks;
    static char defaultChar;
    private static int[] charWidths;
    private static String charset;
    private static Image ingameImage;
    private static Image menuImage;
    private static Image hudImage;
    static short[] routeGrid;
    private static int gridSize;
    private static int gridHeight;
    static int bitmapMode;
    static int bitmapWidth;
    static int bitmapHeight;
    static int bitmapDepth;
    static byte[] bitmapData;
    static int outOfBoundsValue = 0;

    /**
     * The screen size fields keep their 176 by 208 defaults here; this constructor does not change
     * them.
     */
    TraderCanvas() {
        setFullScreenMode(true);
    }

    /**
     * True with chance chance/outOf when 0 <= chance <= outOf. When outOf is 0, randomInt returns
     * 0, so the result is true only for positive chance. When outOf is negative, randomInt returns
     * the minimum int, so the result is true for every chance except that value.
     */
    private static boolean rollBelow(int chance, int outOf) {
        return randomInt(0, outOf) < chance;
    }

    // Random value in [min, max); equal bounds give min, reversed bounds give the minimum int.
    private static int randomInt(int min, int max) {
        if (max == min)
            return min;
        if (max < min)
            return 0x80000000;
        else
            return Math.abs(rng.nextInt()) % (max - min) + min;
    }

    /**
     * Each column is two units wide, starting at boundsMinX. With boundsMinX 10, column 3 maps to
     * x 16.
     */
    private static short columnToX(byte column) {
        return (short) ((column << 1) + boundsMinX);
    }

    private static short rowToY(byte row) {
        return (short) ((row << 1) + boundsMinY);
    }

    private static byte xToColumn(int x) {
        // The subtraction binds before the shift, so this is (x - boundsMinX) >> 1, the inverse of
        // columnToX. An odd offset rounds down to the column on its left: with boundsMinX 10, x 17
        // gives 3. An offset left of the bounds gives a negative column, and anything past 255
        // units wraps in the byte cast.
        return (byte) (x - boundsMinX >> 1);
    }

    private static byte yToRow(int y) {
        return (byte) (y - boundsMinY >> 1);
    }

    /**
     * Needs the glyph sets, defaultChar, bottomMargin and listTop to be set first. On a 208-pixel
     * screen, panelY is 29 and maxHeight is 173. With lineHeight 10, maxLines is (173 - 20 - 40) /
     * 11 = 10.
     */
    private void computeMetrics() {
        viewHeight = (short) (screenHeight - bottomMargin);
        lineHeight = fontImages[glyphIndex(defaultChar, true)].height;
        panelY = (byte) (screenHeight / 7);
        maxHeight = (short) ((screenHeight - panelY) - 6);
        marginY = (byte) lineHeight;
        // Leaves room for a top and bottom margin plus four extra lines. Each text line takes
        // lineHeight plus one pixel of spacing.
        maxLines = (byte) (((maxHeight - marginY * 2) - lineHeight * 4) / (lineHeight + 1));
        marginX = (byte) measureText(String.valueOf(defaultChar));
        gapSize = (byte) (lineHeight * 3);
        listSize = (byte) ((viewHeight - 3) / (gapSize + 3));
        gridOffsetY = largeGlyphs[216].height + lineHeight;
        // The final -1 keeps one row spare. On a short screen this can drop to zero or below.
        visibleStatRows = (byte) (((screenHeight - listTop - gridOffsetY - bottomMargin) - 6) / (lineHeight + 3) - 1);
        // Goes negative when glyph 207 is wider than a seventh of the screen, which is 25 pixels
        // at 176.
        softKeyWidth = (byte) (screenWidth / 7 - glyphs[207].width);
    }

    /**
     * Entries 0-8 are 16, 32 and 48, three of each. Entries 9-11 are 49, 33 and 17, in that order.
     */
    private static void initPortEventTypes() {
        portEventTypePool = new byte[12];
        for (int i = 0; i < 3; i++) {
            portEventTypePool[i] = 16;
            portEventTypePool[i + 3] = 32;
            portEventTypePool[i + 6] = 48;
        }

        // Runs exactly once, so only indices 9, 10 and 11 are written.
        for (int j = 0; j < 1; j++) {
            portEventTypePool[9 + j] = 49;
            portEventTypePool[9 + j + 1] = 33;
            portEventTypePool[9 + j + 2] = 17;
        }

    }

    /**
     * Entries 0-2 hold the values of portEventTypePool entries 9-11 in reverse order. The array is
     * static, so every instance shares these writes.
     */
    private void initJobKinds() {
        jobTaken = false;
        jobKinds[0] = 17;
        jobKinds[1] = 33;
        jobKinds[2] = 49;
        jobKinds[3] = 2;
    }

    /**
     * Each of the 10 records takes three slots: eight '-' characters, a Byte 0 and an Integer 0.
     * These defaults are in place before loadHighScores runs.
     */
    private void buildCharGrid() {
        highScores = new Object[30];
        for (int i = 0; i < 10; i++) {
            highScores[i * 3] = new char[8];
            for (int j = 0; j < 8; j++)
                ((char[]) highScores[i * 3])[j] = "--------".charAt(j);

            highScores[i * 3 + 1] = new Byte((byte) 0);
            highScores[i * 3 + 2] = new Integer(0);
        }

        loadHighScores();
        cellWidth = (byte) (measureText(String.valueOf(defaultChar) + "1") * 2);
        gridMarginX = (byte) (contentX + 3 + measureText(String.valueOf(defaultChar)));
        // At most five cells fit per row. If even one cell is wider than the space between the
        // margins, this is 0, and the divisions below throw.
        int cellsPerRow = Math.min(5, (screenWidth - gridMarginX * 2) / cellWidth);
        // The row count is the rounded-up division of the nameEntryChars length by cellsPerRow. For
        // 27 characters and cellsPerRow 5, that gives 6 rows.
        charGrid = new short[(nameEntryChars.length() - 1) / cellsPerRow + 1][];
        cellSpacingX = (byte) ((screenWidth - gridMarginX * 2) / cellsPerRow);
        // Rows spread over the remaining height but never get closer than one line plus a pixel.
        rowSpacing = (byte) Math.max(lineHeight + 1, (((screenHeight - gridOffsetY) - listTop) - bottomMargin - 3) / charGrid.length);
        for (int l = 0; l < charGrid.length; l++) {
            if (l < charGrid.length - 1)
                charGrid[l] = new short[cellsPerRow];
            else
                charGrid[l] = new short[nameEntryChars.length() - l * cellsPerRow];
            for (int i1 = 0; i1 < charGrid[l].length; i1++)
                charGrid[l][i1] = glyphIndex(nameEntryChars.charAt(l * cellsPerRow + i1), true);

        }

    }

    /**
     * The order matters. The image caches exist only while frames and glyphs load and are dropped
     * afterwards. listTop and bottomMargin must be set before computeMetrics reads them.
     * computeMetrics must run before buildCharGrid, which uses gridOffsetY.
     */
    final void initGame() {
        rng = new Random();
        backdropImage = null;
        loadedImages = new Hashtable();
        frameTables = new Hashtable();
        loadFrameTables("/gfx.obj");
        fontImages = loadGlyphSet("/ingame.png");
        // All three glyph sets share one array, so indices 207 and 216 used in computeMetrics must
        // exist in the in-game font.
        glyphs = fontImages;
        largeGlyphs = fontImages;
        initImages();
        frameTables = null;
        loadedImages = null;
        try {
            statusBarImage = Image.createImage("/desk.png");
            bottomMargin = statusBarImage.getHeight();
            statusBarWidth = statusBarImage.getWidth();
        }
        catch(Exception exception) { }
        loadSettings();
        initStrings();
        setCharset(fontChars, fontImages);
        initPortEventTypes();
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

        hintsEnabled = false;
        tutorialActive = false;
        initSaveStoreNames();
        computeMetrics();
        initPorts();
        loadTownPrices();
        initTables();
        initJobKinds();
        initRanks();
        buildCharGrid();
        initShipShape();
        rollEncounterCells();
        resetState();
    }

    private static void initTables() {
        playerStats = new short[15];
        cargoAmounts = new short[12];
        enemyStats = new short[15];
        // Ten records of 15 values each.
        shipTypeStats = new short[150];
        shipTypeStats[0] = 50;
        // Field 10 is 0 and field 4 is 2 in every record.
        shipTypeStats[10] = 0;
        shipTypeStats[3] = 2;
        shipTypeStats[5] = 2;
        shipTypeStats[4] = 2;
        shipTypeStats[11] = 60;
        shipTypeStats[12] = shipTypeStats[11];
        shipTypeStats[8] = 10;
        shipTypeStats[9] = 20;
        shipTypeStats[13] = 7;
        shipTypeStats[1] = (short) (shipTypeStats[13] + (shipTypeStats[3] - shipTypeStats[5]));
        shipTypeStats[2] = 100;
        shipTypeStats[14] = shipTypeStats[2];
        shipTypeStats[6] = 8;
        shipTypeStats[7] = 5;
        shipTypeStats[15] = 70;
        shipTypeStats[25] = 0;
        shipTypeStats[18] = 3;
        shipTypeStats[20] = 2;
        shipTypeStats[19] = 2;
        shipTypeStats[26] = 80;
        shipTypeStats[27] = shipTypeStats[26];
        shipTypeStats[23] = 15;
        shipTypeStats[24] = 25;
        shipTypeStats[28] = 7;
        shipTypeStats[16] = (short) (shipTypeStats[28] + (shipTypeStats[18] - shipTypeStats[20]));
        shipTypeStats[17] = 90;
        shipTypeStats[29] = shipTypeStats[17];
        shipTypeStats[21] = 10;
        shipTypeStats[22] = 7;
        shipTypeStats[30] = 50;
        shipTypeStats[40] = 0;
        shipTypeStats[33] = 3;
        shipTypeStats[35] = 2;
        shipTypeStats[34] = 2;
        shipTypeStats[41] = 100;
        shipTypeStats[42] = shipTypeStats[41];
        shipTypeStats[38] = 17;
        shipTypeStats[39] = 35;
        shipTypeStats[43] = 8;
        shipTypeStats[31] = (short) (shipTypeStats[43] + (shipTypeStats[33] - shipTypeStats[35]));
        shipTypeStats[32] = 100;
        shipTypeStats[44] = shipTypeStats[32];
        shipTypeStats[36] = 15;
        shipTypeStats[37] = 10;
        shipTypeStats[45] = 130;
        shipTypeStats[55] = 0;
        shipTypeStats[48] = 5;
        shipTypeStats[50] = 3;
        shipTypeStats[49] = 2;
        shipTypeStats[56] = 140;
        shipTypeStats[57] = shipTypeStats[56];
        shipTypeStats[53] = 30;
        shipTypeStats[54] = 45;
        shipTypeStats[58] = 8;
        shipTypeStats[46] = (short) (shipTypeStats[58] + (shipTypeStats[48] - shipTypeStats[50]));
        shipTypeStats[47] = 80;
        shipTypeStats[59] = shipTypeStats[47];
        shipTypeStats[51] = 25;
        shipTypeStats[52] = 15;
        shipTypeStats[60] = 120;
        shipTypeStats[70] = 0;
        shipTypeStats[63] = 7;
        shipTypeStats[65] = 5;
        shipTypeStats[64] = 2;
        shipTypeStats[71] = 190;
        shipTypeStats[72] = shipTypeStats[71];
        shipTypeStats[68] = 48;
        shipTypeStats[69] = 55;
        shipTypeStats[73] = 9;
        shipTypeStats[61] = (short) (shipTypeStats[73] + (shipTypeStats[63] - shipTypeStats[65]));
        shipTypeStats[62] = 75;
        shipTypeStats[74] = shipTypeStats[62];
        shipTypeStats[66] = 20;
        shipTypeStats[67] = 16;
        shipTypeStats[75] = 130;
        shipTypeStats[85] = 0;
        shipTypeStats[78] = 9;
        shipTypeStats[80] = 6;
        shipTypeStats[79] = 2;
        shipTypeStats[86] = 200;
        shipTypeStats[87] = shipTypeStats[86];
        shipTypeStats[83] = 60;
        shipTypeStats[84] = 65;
        shipTypeStats[88] = 9;
        shipTypeStats[76] = (short) (shipTypeStats[88] + (shipTypeStats[78] - shipTypeStats[80]));
        shipTypeStats[77] = 70;
        shipTypeStats[89] = shipTypeStats[77];
        shipTypeStats[81] = 35;
        shipTypeStats[82] = 28;
        shipTypeStats[90] = 180;
        shipTypeStats[100] = 0;
        shipTypeStats[93] = 10;
        shipTypeStats[95] = 8;
        shipTypeStats[94] = 2;
        shipTypeStats[101] = 230;
        shipTypeStats[102] = shipTypeStats[101];
        shipTypeStats[98] = 70;
        shipTypeStats[99] = 50;
        shipTypeStats[103] = 13;
        shipTypeStats[91] = (short) (shipTypeStats[103] + (shipTypeStats[93] - shipTypeStats[95]));
        shipTypeStats[92] = 80;
        shipTypeStats[104] = shipTypeStats[92];
        shipTypeStats[96] = 25;
        shipTypeStats[97] = 20;
        shipTypeStats[105] = 220;
        shipTypeStats[115] = 0;
        shipTypeStats[108] = 13;
        shipTypeStats[110] = 10;
        shipTypeStats[109] = 2;
        shipTypeStats[116] = 280;
        shipTypeStats[117] = shipTypeStats[116];
        shipTypeStats[113] = 90;
        shipTypeStats[114] = 70;
        shipTypeStats[118] = 9;
        shipTypeStats[106] = (short) (shipTypeStats[118] + (shipTypeStats[108] - shipTypeStats[110]));
        shipTypeStats[107] = 70;
        shipTypeStats[119] = shipTypeStats[107];
        shipTypeStats[111] = 40;
        shipTypeStats[112] = 30;
        shipTypeStats[120] = 260;
        shipTypeStats[130] = 0;
        shipTypeStats[123] = 14;
        shipTypeStats[125] = 10;
        shipTypeStats[124] = 2;
        shipTypeStats[131] = 310;
        shipTypeStats[132] = shipTypeStats[131];
        shipTypeStats[128] = 120;
        shipTypeStats[129] = 80;
        shipTypeStats[133] = 10;
        shipTypeStats[121] = (short) (shipTypeStats[133] + (shipTypeStats[123] - shipTypeStats[125]));
        shipTypeStats[122] = 70;
        shipTypeStats[134] = shipTypeStats[122];
        shipTypeStats[126] = 50;
        shipTypeStats[127] = 35;
        shipTypeStats[135] = 290;
        shipTypeStats[145] = 0;
        shipTypeStats[138] = 15;
        shipTypeStats[140] = 11;
        shipTypeStats[139] = 2;
        shipTypeStats[146] = 370;
        shipTypeStats[147] = shipTypeStats[146];
        shipTypeStats[143] = 150;
        shipTypeStats[144] = 90;
        shipTypeStats[148] = 11;
        shipTypeStats[136] = (short) (shipTypeStats[148] + (shipTypeStats[138] - shipTypeStats[140]));
        shipTypeStats[137] = 75;
        shipTypeStats[149] = shipTypeStats[137];
        shipTypeStats[141] = 70;
        shipTypeStats[142] = 50;
        shipSpriteIds = new short[10];
        shipSpriteIds[1] = 217;
        shipSpriteIds[0] = 216;
        shipSpriteIds[6] = 218;
        shipSpriteIds[2] = 215;
        shipSpriteIds[3] = 212;
        shipSpriteIds[4] = 220;
        shipSpriteIds[8] = 222;
        shipSpriteIds[5] = 219;
        shipSpriteIds[9] = 223;
        shipSpriteIds[7] = 221;
        // These arrays are allocated before rollOfficerOffers runs.
        offerBonuses = new byte[405];
        offerWages = new short[405];
        baseWages = new short[3];
        // All three entries start at 5.
        baseWages[0] = 5;
        baseWages[1] = 5;
        baseWages[2] = 5;
        rollOfficerOffers();
        officerSpriteIds = new byte[3];
        officerSpriteIds[2] = 24;
        officerSpriteIds[1] = 98;
        officerSpriteIds[0] = 23;
        officerBonuses = new byte[3];
        officerWages = new short[3];
    }

    /**
     * Slots 0-3 are numbered. Slot 4 has its own name, so it is never produced by appending an
     * index.
     */
    private static void initSaveStoreNames() {
        saveStoreNames = new String[5];
        saveStoreNames[0] = "trader0";
        saveStoreNames[1] = "trader1";
        saveStoreNames[2] = "trader2";
        saveStoreNames[3] = "trader3";
        saveStoreNames[4] = "traderauto";
    }

    /**
     * Converts the 45 town grid positions to screen coordinates, marks them on the map,
     * and sets up the town region table and the loan tables.
     */
    private static void initPorts() {
        // 90 entries are 45 towns times an (x, y) pair. Town k has its x at index 2k and its y at
        // 2k+1, both converted from grid to screen units.
        portCoordCount = 90;
        portCoords = new short[portCoordCount];
        portCoords[0] = columnToX((byte) 29);
        portCoords[1] = rowToY((byte) 9);
        portCoords[2] = columnToX((byte) 19);
        portCoords[3] = rowToY((byte) 11);
        portCoords[4] = columnToX((byte) 19);
        portCoords[5] = rowToY((byte) 14);
        portCoords[6] = columnToX((byte) 10);
        portCoords[7] = rowToY((byte) 13);
        portCoords[8] = columnToX((byte) 6);
        portCoords[9] = rowToY((byte) 11);
        portCoords[10] = columnToX((byte) 10);
        portCoords[11] = rowToY((byte) 9);
        portCoords[12] = columnToX((byte) 7);
        portCoords[13] = rowToY((byte) 16);
        portCoords[14] = columnToX((byte) 7);
        portCoords[15] = rowToY((byte) 18);
        portCoords[16] = columnToX((byte) 5);
        portCoords[17] = rowToY((byte) 19);
        portCoords[18] = columnToX((byte) 1);
        portCoords[19] = rowToY((byte) 23);
        portCoords[20] = columnToX((byte) 1);
        portCoords[21] = rowToY((byte) 27);
        portCoords[22] = columnToX((byte) 7);
        portCoords[23] = rowToY((byte) 26);
        portCoords[24] = columnToX((byte) 9);
        portCoords[25] = rowToY((byte) 23);
        portCoords[26] = columnToX((byte) 12);
        portCoords[27] = rowToY((byte) 23);
        portCoords[28] = columnToX((byte) 14);
        portCoords[29] = rowToY((byte) 24);
        portCoords[30] = columnToX((byte) 22);
        portCoords[31] = rowToY((byte) 21);
        portCoords[32] = columnToX((byte) 20);
        portCoords[33] = rowToY((byte) 23);
        portCoords[34] = columnToX((byte) 17);
        portCoords[35] = rowToY((byte) 25);
        portCoords[36] = columnToX((byte) 22);
        portCoords[37] = rowToY((byte) 27);
        portCoords[38] = columnToX((byte) 20);
        portCoords[39] = rowToY((byte) 30);
        portCoords[40] = columnToX((byte) 13);
        portCoords[41] = rowToY((byte) 29);
        portCoords[42] = columnToX((byte) 8);
        portCoords[43] = rowToY((byte) 29);
        portCoords[44] = columnToX((byte) 4);
        portCoords[45] = rowToY((byte) 31);
        portCoords[46] = columnToX((byte) 4);
        portCoords[47] = rowToY((byte) 35);
        portCoords[48] = columnToX((byte) 6);
        portCoords[49] = rowToY((byte) 37);
        portCoords[50] = columnToX((byte) 10);
        portCoords[51] = rowToY((byte) 39);
        portCoords[52] = columnToX((byte) 11);
        portCoords[53] = rowToY((byte) 44);
        portCoords[54] = columnToX((byte) 21);
        portCoords[55] = rowToY((byte) 46);
        portCoords[56] = columnToX((byte) 24);
        portCoords[57] = rowToY((byte) 43);
        portCoords[58] = columnToX((byte) 24);
        portCoords[59] = rowToY((byte) 39);
        portCoords[60] = columnToX((byte) 26);
        portCoords[61] = rowToY((byte) 37);
        portCoords[62] = columnToX((byte) 27);
        portCoords[63] = rowToY((byte) 33);
        portCoords[64] = columnToX((byte) 27);
        portCoords[65] = rowToY((byte) 28);
        portCoords[66] = columnToX((byte) 37);
        portCoords[67] = rowToY((byte) 34);
        portCoords[68] = columnToX((byte) 39);
        portCoords[69] = rowToY((byte) 39);
        portCoords[70] = columnToX((byte) 38);
        portCoords[71] = rowToY((byte) 37);
        portCoords[72] = columnToX((byte) 38);
        portCoords[73] = rowToY((byte) 42);
        portCoords[74] = columnToX((byte) 42);
        portCoords[75] = rowToY((byte) 39);
        portCoords[76] = columnToX((byte) 42);
        portCoords[77] = rowToY((byte) 37);
        portCoords[78] = columnToX((byte) 46);
        portCoords[79] = rowToY((byte) 33);
        portCoords[80] = columnToX((byte) 45);
        portCoords[81] = rowToY((byte) 30);
        portCoords[82] = columnToX((byte) 47);
        portCoords[83] = rowToY((byte) 29);
        portCoords[84] = columnToX((byte) 53);
        portCoords[85] = rowToY((byte) 32);
        portCoords[86] = columnToX((byte) 55);
        portCoords[87] = rowToY((byte) 34);
        portCoords[88] = columnToX((byte) 59);
        portCoords[89] = rowToY((byte) 37);
        // These grid positions repeat the portCoords list above, in the same town order. Both
        // lists must be edited together.
        setPixel(29, 9, 1);
        setPixel(19, 11, 1);
        setPixel(19, 14, 1);
        setPixel(10, 13, 1);
        setPixel(6, 11, 1);
        setPixel(10, 9, 1);
        setPixel(7, 16, 1);
        setPixel(7, 18, 1);
        setPixel(5, 19, 1);
        setPixel(1, 23, 1);
        setPixel(1, 27, 1);
        setPixel(7, 26, 1);
        setPixel(9, 23, 1);
        setPixel(12, 23, 1);
        setPixel(14, 24, 1);
        setPixel(22, 21, 1);
        setPixel(20, 23, 1);
        setPixel(17, 25, 1);
        setPixel(22, 27, 1);
        setPixel(20, 30, 1);
        setPixel(13, 29, 1);
        setPixel(8, 29, 1);
        setPixel(4, 31, 1);
        setPixel(4, 35, 1);
        setPixel(6, 37, 1);
        setPixel(10, 39, 1);
        setPixel(11, 44, 1);
        setPixel(21, 46, 1);
        setPixel(24, 43, 1);
        setPixel(24, 39, 1);
        setPixel(26, 37, 1);
        setPixel(27, 33, 1);
        setPixel(27, 28, 1);
        setPixel(37, 34, 1);
        setPixel(39, 39, 1);
        setPixel(38, 37, 1);
        setPixel(38, 42, 1);
        setPixel(42, 39, 1);
        setPixel(42, 37, 1);
        setPixel(46, 33, 1);
        setPixel(45, 30, 1);
        setPixel(47, 29, 1);
        setPixel(53, 32, 1);
        setPixel(55, 34, 1);
        setPixel(59, 37, 1);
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
        deposits = new int[45];
        loans = new int[45];
        // There are three regions, each with a loan time and an interest percentage. The
        // percentages are written out of index order: [0]=15, [1]=25, [2]=20.
        loanTimes = new long[3];
        loanInterestPercents = new byte[3];
        loanInterestPercents[0] = 15;
        loanInterestPercents[2] = 20;
        loanInterestPercents[1] = 25;
    }

    /**
     * Derives sprite sizes from the screen width and fills the shape outline offsets.
     */
    private static void initShipShape() {
        // At width 176 this gives 8, which the odd-bump below turns into 9.
        shipBeam = (byte) (screenWidth / 22);
        spriteGap = (shipBeam - 2) / 3;
        // spriteGap is taken from the even width-derived value before shipBeam is bumped to odd,
        // so moving this below the bump changes every sprite offset. Example at width 176:
        // shipBeam 8 gives spriteGap (8-2)/3 = 2, then shipBeam becomes 9.
        if (shipBeam % 2 == 0) {
            // shipBeam is kept odd so h-1-h/2 equals h/2 and the sprite is symmetric about its
            // centre. Example: with 9, x runs from -4 to 4.
            shipBeam++;
        }
        shipLength = (byte) (screenWidth / 8);
        // At width 176: 22*7/5 = 30, rounded down.
        radius = (byte) (shipLength * 7 / 5);
        // This is radius over trigTable[11] with 8 fractional bits.
        scale = (byte) ((radius << 8) / trigTable[11]);
        arcCenterX = 0;
        // The shift binds more loosely than the subtractions. At width 176 (shipLength 22) this is
        // ((22-2-7)>>1) + 7 - 11 = 6 + 7 - 11 = 2.
        arcCenterY = (byte) ((shipLength - 2 - shipLength / 3 >> 1) + shipLength / 3 - shipLength / 2);
        // This is width times 1.5 (384/256). At 176 it gives 264.
        maxDistance = screenWidth * 384 >> 8;
        // The array holds 58 (x, y) pairs, offsets from the sprite centre. Every value is cast to
        // byte, so it must stay within -128..127 for the screen sizes used.
        shapeCoords = new byte[116];
        shapeCoords[0] = (byte) (0 - shipBeam / 2);
        shapeCoords[1] = (byte) (shipLength / 3 - shipLength / 2);
        shapeCoords[2] = (byte) (0 - shipBeam / 2);
        shapeCoords[3] = (byte) (shipLength - 2 - shipLength / 2);
        shapeCoords[4] = (byte) (shipBeam - 1 - shipBeam / 2);
        shapeCoords[5] = (byte) (shipLength / 3 - shipLength / 2);
        shapeCoords[6] = (byte) (shipBeam - 1 - shipBeam / 2);
        shapeCoords[7] = (byte) (shipLength - 2 - shipLength / 2);
        shapeCoords[8] = (byte) (1 - shipBeam / 2);
        shapeCoords[9] = (byte) (shipLength / 3 - 1 - shipLength / 2);
        shapeCoords[10] = (byte) (1 + spriteGap - 1 - shipBeam / 2);
        shapeCoords[11] = (byte) (shipLength / 3 - 1 - shipLength / 2);
        shapeCoords[12] = (byte) (shipBeam - 2 - shipBeam / 2);
        shapeCoords[13] = (byte) (shipLength / 3 - 1 - shipLength / 2);
        shapeCoords[14] = (byte) (shipBeam - 2 - spriteGap + 1 - shipBeam / 2);
        shapeCoords[15] = (byte) (shipLength / 3 - 1 - shipLength / 2);
        shapeCoords[16] = (byte) (1 + spriteGap - shipBeam / 2);
        shapeCoords[17] = (byte) (shipLength / 3 - 2 - shipLength / 2);
        shapeCoords[18] = (byte) (1 + spriteGap + (shipBeam - spriteGap * 2 - 2 - 1) - shipBeam / 2);
        shapeCoords[19] = (byte) (shipLength / 3 - 2 - shipLength / 2);
        shapeCoords[20] = (byte) (1 - shipBeam / 2);
        shapeCoords[21] = (byte) (shipLength - 2 + 1 - shipLength / 2);
        shapeCoords[22] = (byte) (1 + spriteGap - 1 - shipBeam / 2);
        shapeCoords[23] = (byte) (shipLength - 2 + 1 - shipLength / 2);
        shapeCoords[24] = (byte) (shipBeam - 2 - shipBeam / 2);
        shapeCoords[25] = (byte) (shipLength - 2 + 1 - shipLength / 2);
        shapeCoords[26] = (byte) (shipBeam - 2 - spriteGap + 1 - shipBeam / 2);
        shapeCoords[27] = (byte) (shipLength - 2 + 1 - shipLength / 2);
        shapeCoords[28] = (byte) (1 + spriteGap - shipBeam / 2);
        shapeCoords[29] = (byte) (shipLength - 2 + 2 - shipLength / 2);
        shapeCoords[30] = (byte) (1 + spriteGap + (shipBeam - spriteGap * 2 - 2 - 1) - shipBeam / 2);
        shapeCoords[31] = (byte) (shipLength - 2 + 2 - shipLength / 2);
        shapeCoords[32] = 0;
        shapeCoords[33] = (byte) (-shipLength >> 1);
        shapeCoords[34] = 0;
        shapeCoords[35] = (byte) (shipLength / 3 - 2 - 1 - shipLength / 2);
        shapeCoords[36] = (byte) (1 - shipBeam / 2);
        shapeCoords[37] = (byte) (shipLength / 3 + 2 - 1 - shipLength / 2);
        shapeCoords[38] = (byte) (shipBeam - 2 - shipBeam / 2);
        shapeCoords[39] = (byte) (shipLength / 3 + 2 - 1 - shipLength / 2);
        shapeCoords[40] = (byte) (-1 - shipBeam / 2);
        shapeCoords[41] = (byte) (shipLength / 3 + 2 - shipLength / 2);
        shapeCoords[42] = (byte) (shipBeam - shipBeam / 2);
        shapeCoords[43] = (byte) (shipLength / 3 + 2 - shipLength / 2);
        shapeCoords[44] = (byte) (0 - shipBeam / 2);
        shapeCoords[45] = (byte) (shipLength / 2 + 2 - shipLength / 2);
        shapeCoords[46] = (byte) (shipBeam - 1 - shipBeam / 2);
        shapeCoords[47] = (byte) (shipLength / 2 + 2 - shipLength / 2);
        shapeCoords[48] = (byte) (-2 - shipBeam / 2);
        shapeCoords[49] = (byte) (shipLength / 2 + 2 + 1 - shipLength / 2);
        shapeCoords[50] = (byte) (shipBeam + 1 - shipBeam / 2);
        shapeCoords[51] = (byte) (shipLength / 2 + 2 + 1 - shipLength / 2);
        shapeCoords[52] = (byte) (1 - shipBeam / 2);
        shapeCoords[53] = (byte) (shipLength - 2 - 2 - shipLength / 2);
        shapeCoords[54] = (byte) (shipBeam - 2 - shipBeam / 2);
        shapeCoords[55] = (byte) (shipLength - 2 - 2 - shipLength / 2);
        shapeCoords[56] = (byte) (-1 - shipBeam / 2);
        shapeCoords[57] = (byte) (shipLength - 2 - 2 + 1 - shipLength / 2);
        shapeCoords[58] = (byte) (shipBeam - shipBeam / 2);
        shapeCoords[59] = (byte) (shipLength - 2 - 2 + 1 - shipLength / 2);
        // Entries 60-75 are four point pairs. Each starts at (arcCenterX, arcCenterY) and ends at a
        // diagonal offset of radius*trigTable[18]>>8 on both axes, one per quadrant.
        shapeCoords[60] = arcCenterX;
        shapeCoords[61] = arcCenterY;
        shapeCoords[62] = (byte) (arcCenterX + (radius * trigTable[18] >> 8));
        shapeCoords[63] = (byte) (arcCenterY - (radius * trigTable[18] >> 8));
        shapeCoords[64] = arcCenterX;
        shapeCoords[65] = arcCenterY;
        shapeCoords[66] = (byte) (arcCenterX + (radius * trigTable[18] >> 8));
        shapeCoords[67] = (byte) (arcCenterY + (radius * trigTable[18] >> 8));
        shapeCoords[68] = arcCenterX;
        shapeCoords[69] = arcCenterY;
        shapeCoords[70] = (byte) (arcCenterX - (radius * trigTable[18] >> 8));
        shapeCoords[71] = (byte) (arcCenterY - (radius * trigTable[18] >> 8));
        shapeCoords[72] = arcCenterX;
        shapeCoords[73] = arcCenterY;
        shapeCoords[74] = (byte) (arcCenterX - (radius * trigTable[18] >> 8));
        shapeCoords[75] = (byte) (arcCenterY + (radius * trigTable[18] >> 8));
        shapeCoords[76] = (byte) (-(shipBeam >> 1) + 1);
        shapeCoords[77] = (byte) ((shipLength >> 1) + 1);
        shapeCoords[78] = (byte) (-(shipBeam >> 1) + 2);
        shapeCoords[79] = (byte) ((shipLength >> 1) + 1);
        shapeCoords[80] = (byte) ((shipBeam >> 1) - 3);
        shapeCoords[81] = (byte) ((shipLength >> 1) + 1);
        shapeCoords[82] = (byte) ((shipBeam >> 1) - 3);
        shapeCoords[83] = (byte) ((shipLength >> 1) + 1);
        shapeCoords[84] = (byte) ((shipBeam >> 1) - 1);
        shapeCoords[85] = (byte) ((shipLength >> 1) + 1);
        shapeCoords[86] = (byte) ((shipBeam >> 1) - 1);
        shapeCoords[87] = (byte) ((shipLength >> 1) + 1);
        shapeCoords[88] = (byte) ((shipBeam >> 1) - 2);
        shapeCoords[89] = (byte) ((shipLength >> 1) + 2);
        shapeCoords[90] = (byte) ((shipBeam >> 1) - 2);
        shapeCoords[91] = (byte) ((shipLength >> 1) + 2);
        shapeCoords[92] = (byte) ((shipBeam >> 1) - 4);
        shapeCoords[93] = (byte) ((shipLength >> 1) + 2);
        shapeCoords[94] = (byte) ((shipBeam >> 1) - 4);
        shapeCoords[95] = (byte) ((shipLength >> 1) + 2);
        shapeCoords[96] = (byte) ((shipBeam >> 1) - 3);
        shapeCoords[97] = (byte) ((shipLength >> 1) + 3);
        shapeCoords[98] = (byte) ((shipBeam >> 1) - 3);
        shapeCoords[99] = (byte) ((shipLength >> 1) + 4);
        shapeCoords[100] = (byte) (-(shipBeam >> 1) + 2);
        shapeCoords[101] = (byte) ((shipLength >> 1) + 4);
        shapeCoords[102] = (byte) (-(shipBeam >> 1) + 2);
        shapeCoords[103] = (byte) ((shipLength >> 1) + 4);
        shapeCoords[104] = (byte) (-(shipBeam >> 1) + 2);
        shapeCoords[105] = (byte) ((shipLength >> 1) + 6);
        shapeCoords[106] = (byte) (-(shipBeam >> 1) + 2);
        shapeCoords[107] = (byte) ((shipLength >> 1) + 6);
        shapeCoords[108] = 0;
        shapeCoords[109] = (byte) ((shipLength >> 1) + 8);
        shapeCoords[110] = 0;
        shapeCoords[111] = (byte) ((shipLength >> 1) + 8);
        shapeCoords[112] = 2;
        shapeCoords[113] = (byte) ((shipLength >> 1) + 7);
        shapeCoords[114] = 2;
        shapeCoords[115] = (byte) ((shipLength >> 1) + 7);
    }

    /**
     * These four parallel rank tables of six entries share index 0-5. Scores rise from 0 to
     * 500000 and days from 15 to 100. Titles come from text ids 233-238.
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
     * priceFactors and portStock, plus the base price and icon tables for the 12 goods.
     */
    private static void loadTownPrices() {
        // 540 entries are 45 towns times 12 goods. The index is town*12 + good.
        byte[] priceData = new byte[540];
        priceFactors = new short[540];
        // marketPrices is allocated with the same layout but left zero here.
        marketPrices = new short[540];
        portStock = new short[540];
        // This loads the data as a resource by absolute path from the application's own package.
        InputStream stream = new Object().getClass().getResourceAsStream("/townPrice.dat");
        try {
            // On IOException the exception is swallowed and unread bytes stay 0. Those cells then
            // get price 382 and ratio 200.
            new DataInputStream(stream).readFully(priceData);
            stream.close();
        } catch (IOException e) {
        }
        // This table is indexed by good 0-11. The assignments are out of order, but all 12 entries
        // are set.
        goodBasePrices = new short[12];
        goodBasePrices[0] = 40;
        goodBasePrices[4] = 120;
        goodBasePrices[10] = 200;
        goodBasePrices[6] = 250;
        goodBasePrices[3] = 150;
        goodBasePrices[8] = 100;
        goodBasePrices[2] = 30;
        goodBasePrices[9] = 270;
        goodBasePrices[5] = 80;
        goodBasePrices[7] = 100;
        goodBasePrices[1] = 60;
        goodBasePrices[11] = 300;
        for (int i = 0; i < 45; i++) {
            for (int j = 0; j < 12; j++) {
                int priceIndex = i * 12 + j;
                // Each raw byte is read as unsigned, so prices range from 382 (byte 0) to 637
                // (byte 255).
                priceFactors[priceIndex] = (short) ((0xff & priceData[priceIndex]) + 382);
                // Because prices range from 382 to 637, the ratio runs from 200 down to 120 and
                // fits a short. Example: a price of 450 gives 76500/450 = 170.
                portStock[priceIndex] = (short) (76500 / priceFactors[priceIndex]);
            }
        }
        // This maps each good 0-11 to an icon index, and all 12 entries are set.
        goodSpriteIds = new byte[12];
        goodSpriteIds[0] = 0;
        goodSpriteIds[4] = 1;
        goodSpriteIds[10] = 2;
        goodSpriteIds[6] = 3;
        goodSpriteIds[3] = 5;
        goodSpriteIds[8] = 7;
        goodSpriteIds[2] = 8;
        goodSpriteIds[9] = 9;
        goodSpriteIds[5] = 12;
        goodSpriteIds[7] = 6;
        goodSpriteIds[1] = 13;
        goodSpriteIds[11] = 19;
    }

    /**
     * Starts the tutorial: the tutorial flags, its steps, a reset of the game, the starting
     * position at the first town and the starting money.
     */
    private void startTutorial() {
        // This must be set before startNewGame runs, because startNewGame chooses the starting
        // money and visitedMask from it.
        tutorialActive = true;
        hintsEnabled = false;
        tutorialForcesEncounter = false;
        tutorialShowsRank = false;
        tutorialFinished = false;
        tutorialStep = -1;
        // There are 27 tutorial steps. Steps 17 and 20 hold the same value that startNewGame passes to
        // setScreenState.
        tutorialStates = new int[27];
        tutorialStates[0] = 4;
        tutorialStates[1] = 9;
        tutorialStates[2] = 1290;
        tutorialStates[3] = -2147221504;
        tutorialStates[4] = 1546;
        tutorialStates[5] = 1290;
        tutorialStates[6] = 1802;
        tutorialStates[7] = 1290;
        tutorialStates[8] = 9;
        tutorialStates[9] = 522;
        tutorialStates[10] = 778;
        tutorialStates[11] = 522;
        tutorialStates[12] = 9;
        tutorialStates[13] = 2058;
        tutorialStates[14] = 9;
        tutorialStates[15] = 266;
        tutorialStates[16] = 9;
        tutorialStates[17] = 16777220;
        tutorialStates[18] = 33554436;
        tutorialStates[19] = 5;
        tutorialStates[20] = 16777220;
        tutorialStates[21] = 33554436;
        tutorialStates[22] = 9;
        tutorialStates[23] = 266;
        tutorialStates[24] = 9;
        tutorialStates[25] = 1290;
        tutorialStates[26] = 9;
        // startNewGame reads tutorialActive and needs portCoords, priceFactors, shipTypeStats,
        // playerStats, officerBonuses, officerWages and baseWages already filled. It places the ship at
        // town 4 and calls setScreenState before the lines below move it to town 0.
        startNewGame();
        // pointerX and pointerY hold the position shifted left 8 bits, i.e. with 8 fractional bits.
        // shipX and shipY hold the same point in whole pixels.
        this.pointerX = portCoords[0] << 8;
        this.pointerY = portCoords[1] << 8;
        this.shipX = portCoords[0];
        this.shipY = portCoords[1];
        this.routeEndX = this.shipX;
        this.routeEndY = this.shipY;
        this.currentPort = 0;
        // This restates the value startNewGame already set, since tutorialActive is true here.
        money = 69000;
    }

    /**
     * Resets basic game state for a new game: clears saved states, the ship and cargo,
     * per-town data, prices, loan times and event state, sets the start date and money,
     * then calls {@link #setScreenState(int)}.
     */
    private void startNewGame() {
        compactLayout = false;
        savedStates.clear();
        cursorX = 0;
        cursorY = 0;
        int i;
        activeShip = 0;
        // shipTypeStats holds 15 values per ship. This copies the block for activeShip, which is
        // entries 0-14 for ship 0, so it must follow the activeShip assignment.
        System.arraycopy(shipTypeStats, 15 * activeShip, playerStats, 0, 15);
        cargoAmounts = new short[12];
        officerBonuses[0] = 1;
        officerBonuses[1] = 1;
        officerBonuses[2] = 1;
        // Each of the three officer wages is the base wage plus a sixth of it, using integer
        // division. Example: 120 becomes 140.
        officerWages[0] = (short) (baseWages[0] + baseWages[0] / 6);
        officerWages[1] = (short) (baseWages[1] + baseWages[1] / 6);
        officerWages[2] = (short) (baseWages[2] + baseWages[2] / 6);
        // Pair 8/9 of portCoords is town 4, matching currentPort below. The position and the
        // port index must name the same town.
        pointerX = portCoords[8] << 8;
        pointerY = portCoords[9] << 8;
        shipX = portCoords[8];
        shipY = portCoords[9];
        routeEndX = shipX;
        routeEndY = shipY;
        currentPort = 4;
        routeTime = 0;
        rankIndex = 0;
        // The per-town tables are reset to -1 rather than 0, while deposits and loans are reset
        // to 0.
        for (i = 0; i < 45; i++) {
            eventActive[i] = false;
        }
        for (i = 0; i < 45; i++) {
            portEventTypes[i] = -1;
        }
        for (i = 0; i < 45; i++) {
            portEventStartDays[i] = -1;
        }
        for (i = 0; i < 45; i++) {
            portEventParams[i] = -1;
        }
        for (i = 0; i < 45; i++) {
            this.deposits[i] = 0;
        }
        for (i = 0; i < 45; i++) {
            this.loans[i] = 0;
        }
        // portStock is rebuilt from priceFactors with the same formula as loadTownPrices. Every
        // price is at least 382, so the division cannot be by zero.
        for (i = 0; i < 45; i++) {
            for (int j = 0; j < 12; j++) {
                portStock[i * 12 + j] = (short) (76500 / priceFactors[i * 12 + j]);
            }
        }
        // There is one timer per region (three).
        for (i = 0; i < this.loanTimes.length; i++) {
            this.loanTimes[i] = 0;
        }
        fallbackEventCount = 0;
        // -1 is the reset value for all the event fields.
        this.jobKind = -1;
        this.jobOriginPort = -1;
        this.jobTargetPort = -1;
        this.jobPay = -1;
        this.jobStartDay = -1;
        this.jobDays = -1;
        this.jobGood = -1;
        this.jobQuantity = -1;
        this.jobTaskDone = false;
        this.jobTaken = false;
        this.battleRewardPending = false;
        this.elapsedMillis = 0;
        this.day = 1;
        this.monthName = monthNumbers[0];
        this.year = 1512;
        // visitedMask has one bit per town index, and a long is wide enough for all 45. Bit 0 (1L)
        // is town 0 and bit 4 (16L) is town 4.
        if (tutorialActive) {
            money = 69000;
            visitedMask = 1L;

        } else {
            money = 20000;
            visitedMask = 16L;

        }
        // This runs last so the command sees the fully reset state.
        setScreenState(16777220);
    }

    private void rollEncounterCells() {
        int width = bitmapWidth;
        encounterMask = new boolean[width * bitmapHeight];
        if (!tutorialActive)
            for (int y = 0; y < bitmapHeight; ++y)
                for (int x = 0; x < width; ++x) {
                    int pixel;
                    if (((pixel = getPixel(x, y)) & 1) != 0) {
                        // (pixel & 3) is tested first, so a pixel with bits 0, 1 and 2 all set
                        // takes the 768 weight. Only pixels with bit 0 set can become true, and
                        // with tutorialActive the mask stays all false.
                        if ((pixel & 3) == 3) {
                            encounterMask[y * width + x] = rollBelow(768, 25600);
                        } else if ((pixel & 5) == 5) {
                            encounterMask[y * width + x] = rollBelow(512, 25600);
                        } else {
                            encounterMask[y * width + x] = rollBelow(256, 25600);
                        }
                    }
                }
    }

    private void arriveInPort() {
        long latestLoanTime = 0L;
        int overdueRegion = 0;
        String loanPortName = "";
        for (int i = 0; i < loanTimes.length; ++i)
            if (elapsedMillis - loanTimes[i] > 400000L && latestLoanTime < loanTimes[i] && i == townRegions[currentPort]) {
                latestLoanTime = loanTimes[i];
                overdueRegion = i;
            }
        if (tutorialActive) {
            latestLoanTime = 0L;
            overdueRegion = 0;
        }
        if (latestLoanTime > 0L) {
            for (int i = 0; i < loans.length; ++i)
                if (townRegions[i] == overdueRegion && loans[i] != 0) {
                    loanPortName = portNames[i];
                    break;
                }
        }
        // The notice appears only at a port with zero loans whose city matched.
        if (latestLoanTime > 0 && loans[currentPort] == 0 && overdueRegion == townRegions[currentPort]) {
            setScreenState(16777220);
            showDialog(new StringBuffer().append(getTextChars(55, false)).append(loanPortName).toString(), okButtons, false, Integer.MIN_VALUE);
        }
        // Each of these portEventTypes cases returns early, so prices, rank and events are not
        // processed on this visit.
        if (portEventTypes[currentPort] == 17) {
            setScreenState(16777220);
            showDialog(new StringBuffer().append(getTextChars(143, false)).append(getTextChars(152, false)).append(getTextChars(159, false)).toString(), okButtons, false, Integer.MIN_VALUE);
            return;
        }
        if (portEventTypes[currentPort] == 49) {
            setScreenState(16777220);
            showDialog(new StringBuffer().append(getTextChars(143, false)).append(getTextChars(155, false)).append(getTextChars(nationTextIds[portEventParams[currentPort] >> 8], false)).append(getTextChars(159, false)).toString(), okButtons, false, Integer.MIN_VALUE);
            return;
        }
        if (portEventTypes[currentPort] == 33 && !jobTaken) {
            setScreenState(16777220);
            battleRewardPending = false;
            rollEnemyShipType(true);
            setUpBattle();
            showDialog(new StringBuffer().append(getTextChars(153, false)).append(getTextChars(154, false)).append(' ').append(getTextChars(167, false)).append(getTextChars(159, false)).toString(), yesNoButtons, false, -2146762752);
            return;
        }
        setScreenState(9);
        buildingIndex = 0;
        // All 12 item price levels of the current port are refreshed on each arrival.
        for (int i = 0; i < 12; ++i) {
            updatePriceLevel(currentPort, i);
        }
        StringBuffer sb = new StringBuffer();
        appendRankUpdate(sb);
        if (battleRewardPending) {
            int reward;
            // A factor of 100 gives exactly 8000. The random factor scales it around that.
            reward = 8000 * randomInt(90, 110) / 100;
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(getTextChars(211, false)).append(getTextChars(212, false)).append(reward).append(getTextChars(126, false));
            money += reward;
            battleRewardPending = false;
        }
        if (jobTaken) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            if (currentPort == jobTargetPort) {
                if (jobKind == 33) {
                    if (!tutorialActive) {
                        sb.append(getTextChars(208, false)).append('\n').append(getTextChars(212, false)).append(jobPay).append(getTextChars(126, false));
                    } else {
                        sb.append(getTextChars(301, false));
                    }
                    money += jobPay;
                    jobKind = -1;
                    jobText = "";
                    jobTaken = false;
                } else if (jobKind == 17) {
                    int delivered;
                    // Delivery of jobGood. If cargo falls short, everything held is delivered
                    // and paid at marketPrices, jobQuantity keeps the remainder and the event stays
                    // pending. Ordering 50 with 30 held pays 30 units and leaves 20 owed. Nothing
                    // happens when none is held.
                    if (cargoAmounts[jobGood] > 0) {
                        delivered = Math.min(jobQuantity, cargoAmounts[jobGood]);
                        int deliveryPay = marketPrices[currentPort * 12 + jobGood] * delivered;
                        sb.append(getTextChars(213, false)).append(' ').append(delivered).append('\n');
                        if (jobGood == 8 || jobGood == 1) {
                            sb.append(getTextChars(180, false));
                        } else {
                            sb.append(getTextChars(181, false));
                        }
                        sb.append(' ').append(itemDescriptions[jobGood]).append(':').append(deliveryPay).append(getTextChars(126, false)).append('\n');
                        // The fixed reward jobPay is paid and the event closed only when the full
                        // quantity is covered.
                        if (jobQuantity <= cargoAmounts[jobGood]) {
                            sb.append(getTextChars(211, false)).append(getTextChars(212, false)).append(jobPay).append(getTextChars(126, false));
                            money += jobPay;
                            jobTaken = false;
                            jobKind = -1;
                            jobText = "";
                            cargoAmounts[jobGood] -= jobQuantity;
                            playerStats[10] -= jobQuantity;
                            jobQuantity = 0;
                        } else {
                            jobQuantity -= cargoAmounts[jobGood];
                            sb.append(getTextChars(210, false)).append(' ').append(jobQuantity).append(' ');
                            if (jobGood == 8 || jobGood == 1) {
                                sb.append(getTextChars(180, false));
                            } else {
                                sb.append(getTextChars(181, false));
                            }
                            playerStats[10] -= cargoAmounts[jobGood];
                            cargoAmounts[jobGood] = 0;
                        }
                        money += deliveryPay;
                    }
                } else if (jobKind == 49) {
                    jobTaskDone = true;
                    sb.append(getText(214, false));
                } else if (jobKind == 2 && !jobTaskDone) {
                    setScreenState(16777220);
                    rollEnemyShipType(true);
                    setUpBattle();
                    showDialog(new StringBuffer().append(getTextChars(153, false)).append(getTextChars(154, false)).append(' ').append(getTextChars(167, false)).append(getTextChars(159, false)).toString(), yesNoButtons, false, -2146762752);
                } else if (jobKind == 2 && jobTaskDone) {
                    sb.append(getTextChars(211, false)).append(getTextChars(212, false)).append(jobPay).append(getTextChars(126, false));
                    money += jobPay;
                    jobKind = -1;
                    jobText = "";
                    jobTaken = false;
                }
            } else if (currentPort == jobOriginPort && jobKind == 49 && jobTaskDone) {
                sb.append(getTextChars(208, false)).append('\n').append(getTextChars(212, false)).append(jobPay).append(getTextChars(126, false));
                money += jobPay;
                jobKind = -1;
                jobText = "";
                jobTaken = false;
            }
        } else if (randomInt(0, 100) >= 50 && !tutorialActive) {
            jobKind = -1;
        } else {
            jobKind = jobKinds[randomInt(0, 4)];
            jobOriginPort = currentPort;
            // The target port must differ from the origin. Bumping past 44 wraps to port 0.
            jobTargetPort = (byte) randomInt(0, 45);
            if (jobTargetPort == jobOriginPort) {
                ++jobTargetPort;
                if (jobTargetPort >= 45)
                    jobTargetPort = 0;
            }
            // With tutorialActive every event is forced to kind 33 to port 10, and that port's bit is
            // set in visitedMask.
            if (tutorialActive) {
                jobKind = 33;
                jobTargetPort = 10;
                visitedMask |= 1L << jobTargetPort;
            }
            if (jobKind == 33) {
                // jobPay holds a payout later added to money, scaled by port distance with integer
                // division left to right. Distance 5 and factor 100 give 2000*5*100*3 = 3000000,
                // then /100/100 = 300, so jobPay = 2300. The duration is (3+5)*100/100 = 8.
                jobPay = 2000 + 2000 * Math.abs(jobTargetPort - jobOriginPort) * randomInt(90, 110) * 3 / 100 / 100;
                jobDays = (byte) ((3 + Math.abs(jobTargetPort - jobOriginPort)) * randomInt(80, 100) / 100);
            } else if (jobKind == 17) {
                jobGood = (byte) randomInt(0, 12);
                jobQuantity = (short) (randomInt(3, 16) * 10);
                jobPay = 3700 + 3700 * Math.abs(jobTargetPort - jobOriginPort) * randomInt(90, 110) * 3 / 100 / 100;
                jobDays = (byte) ((4 + Math.abs(jobTargetPort - jobOriginPort)) * randomInt(90, 110) / 100);
            } else if (jobKind == 49) {
                jobPay = 6000 * randomInt(90, 110) / 100;
                jobDays = (byte) (20 * randomInt(90, 110) / 100);
            } else if (jobKind == 2) {
                jobPay = 8000 * randomInt(90, 110) / 100;
                jobDays = (byte) ((4 + Math.abs(jobTargetPort - jobOriginPort)) * randomInt(90, 110) / 100);
            }
        }
        if (sb.length() > 0) {
            showDialog(sb.toString(), okButtons, false, Integer.MIN_VALUE);
        }
    }

    private void openMarket() {
        keyHeldMs = 0;
        layoutGrid(4, 3);
        setScreenState(266);
        if (isLoanOverdue())
            showDialog(getText(75, false), okButtons, false, Integer.MIN_VALUE);
    }

    /**
     * The rumours: the opening text, then a line for each port event that runs, told by the text
     * of its kind (3, 16, 17, 32, 33, 48, 49 in portEventTextIds) and the goods or nation it names.
     */
    private void showRumours(String text) {
        StringBuffer sb = new StringBuffer(text);
        for (int i = 0; i < 45; i++) {
            if (eventActive[i]) {
                sb.append(portNames[i]).append(": ")
                        .append(getTextChars(portEventTextIds[(portEventTypes[i] >> 4 << 1) + (portEventTypes[i] & 1) - 1], false));
                if (portEventTypes[i] == 16) {
                    sb.append(' ').append(shortageGoodNames[portEventParams[i]]);
                } else if (portEventTypes[i] == 48) {
                    sb.append(' ').append(surplusGoodNames[portEventParams[i]]);
                } else if (portEventTypes[i] == 49) {
                    sb.append(' ').append(getTextChars(nationTextIds[portEventParams[i] >> 8], false));
                }
                sb.append('\n');
            }
        }
        rumourText = sb.toString();
        showDialog(rumourText, okButtons, false, Integer.MIN_VALUE);
    }

    // The job made on arrival, offered with id 12 unless it is already taken.
    private void showJobOffer() {
        if (jobKind == -1) {
            showDialog(getText(192, false), okButtons, false, Integer.MIN_VALUE);
            return;
        }
        if (jobTaken) {
            showDialog(jobText, okButtons, false, Integer.MIN_VALUE);
            return;
        }
        StringBuffer sb = new StringBuffer();
        if (jobKind == 33) {
            sb.append(getTextChars(193, false)).append(' ').append(portNames[jobTargetPort]);
        } else if (jobKind == 17) {
            sb.append(getTextChars(194, false)).append(' ').append(jobQuantity).append(' ').append(itemDescriptions[jobGood])
                    .append(' ').append(getTextChars(196, false)).append(' ').append(portNames[jobTargetPort]);
        } else if (jobKind == 49) {
            sb.append(getTextChars(197, false)).append(' ').append(portNames[jobTargetPort]).append(' ')
                    .append(getTextChars(199, false)).append(' ').append(portNames[jobOriginPort]);
        } else if (jobKind == 2) {
            sb.append(getTextChars(200, false)).append(' ').append(portNames[jobTargetPort]);
        }
        sb.append('\n').append(getTextChars(201, false)).append(' ').append(jobDays)
                .append('\n').append(getTextChars(202, false)).append(' ').append(jobPay).append(getTextChars(126, false));
        jobText = sb.toString();
        showDialog(jobText, yesNoButtons, false, -2146697216);
    }

    // Takes the job: it runs from today for jobDays days.
    private void acceptJob() {
        jobTaken = true;
        jobTaskDone = false;
        jobStartDay = (int) (elapsedMillis / 20000L + 1L);
    }

    private void startEncounter() {
        boolean forcedBattle = rollBelow(1, 2);
        rollEnemyShipType(false);
        // The even-odds forcedBattle survives only if the enemy's ship type is within 2 of activeShip.
        if (activeShip - 2 > enemyShipType || activeShip + 2 < enemyShipType) {
            forcedBattle = false;
        }
        encounterMask[yToRow(shipY) * bitmapWidth + xToColumn(shipX)] = false;
        if (tutorialActive && tutorialForcesEncounter) {
            encounterMask = new boolean[boundsSpanX * bitmapHeight];
            enemyShipType = activeShip;
            forcedBattle = true;
        }
        enemyHitTimer = 401L;
        playerHitTimer = 1401L;
        setUpBattle();
        if (!tutorialActive) {
            if (forcedBattle) {
                showDialog(getText(231, false) + ' ' + shipTypeNames[enemyShipType], okButtons, false, -2146172928);
            } else {
                showDialog(getText(232, false) + ' ' + shipTypeNames[enemyShipType], yesNoButtons, false, -2146238464);
            }
        }
    }

    private void setUpBattle() {
        routeEndX = shipX;
        routeEndY = shipY;
        routeTime = 0;
        playerHeading = randomInt(0, 72) << 15;
        playerSpeed = randomInt(2, computeMaxSpeed(playerStats)) << 8;
        enemyHeading = randomInt(0, 72) << 15;
        // retry until the start position lies outside the central area
        do {
            enemyY = randomInt(0, viewHeight - shipLength);
            enemyX = randomInt(0, screenWidth - shipBeam);
        }
        while (Math.abs(enemyX + shipLength) >= Math.abs(screenWidth / 2 - shipLength) && Math.abs(enemyX - shipLength) <= Math.abs(screenWidth / 2 + shipLength) && Math.abs(enemyY + shipLength) >= Math.abs(viewHeight / 2 - shipLength) && Math.abs(enemyY - shipLength) <= Math.abs(viewHeight / 2 + shipLength));
        // Pixel offsets become fixed point with a 17-bit shift, so 10 becomes 1310720.
        enemyX = enemyX << 9 << 8;
        enemyY = enemyY << 9 << 8;
        // Each ship type has a row of 15 entries in shipTypeStats. The copy is then partly re-rolled
        // below.
        System.arraycopy(shipTypeStats, enemyShipType * 15, enemyStats, 0, 15);
        enemyStats[7] = (short) randomInt(enemyStats[7] >> 1, enemyStats[6] + 1);
        enemyStats[5] = (short) randomInt(enemyStats[4], enemyStats[3] + 1);
        steeringHoldTimer = 1001L;
        steeringHold = false;
        lastTurnSign = 0;
        battleTime = 0;
        setScreenState(5);
    }

    private void openSaveSlots(boolean forSaving) {
        savingMode = forSaving;
        if (savingMode) {
            // The number of slot entries is capped at 4 by listSize. In non-confirm mode there is
            // one more entry.
            saveSlotCount = (byte) Math.min(4, listSize);
        } else {
            saveSlotCount = (byte) (1 + Math.min(4, listSize));
        }
        saveSlotLabels = loadSaveDates();
        layoutGrid(saveSlotCount + 1, 1);
        setScreenState(2314);
    }

    private void openNameEntry() {
        inputText = "";
        charColumn = 0;
        charRow = 0;
        layoutGrid(1, 1);
        setScreenState(11);
    }

    private void openHighScores(boolean showWorth) {
        scoreListTop = 0;
        showFinalWorth = showWorth;
        layoutGrid(Math.min(10, listSize) + 1, 3);
        setScreenState(12);
    }

    private void openTavern() {
        layoutGrid(tavernItems.length, 1);
        setScreenState(522);
    }

    private void openOfficerMenu() {
        layoutGrid(officerNames.length + 1, 1);
        setScreenState(778);
    }

    // The kind chosen on 778 is taken before setScreenState moves the cursor.
    private void openOfficerOffers() {
        officerKind = cursorX;
        layoutGrid(4, 2);
        setScreenState(1034);
    }

    private void openShipyard() {
        layoutGrid(shipyardItems.length, 1);
        setScreenState(1290);
    }

    private void leaveShipyard() {
        setScreenState(9);
    }

    private void openShipList() {
        layoutGrid(visibleStatRows + 1, 3);
        setScreenState(1546);
    }

    private void openRefit() {
        layoutGrid(3, 3);
        setScreenState(1802);
    }

    /**
     * The panel spans the width less marginX on each side and is as tall as its visible lines,
     * two margins and the four lines the separator and the buttons take.
     */
    private void showDialog(String text, String[] buttons, boolean withIcon, int state) {
        dialogButtons = buttons;
        hasIcon = withIcon;
        panelX = marginX;
        panelWidth = (short) (screenWidth - (marginX << 1));
        int textWidth = panelWidth - (withIcon ? fontImages[100].width : 2) - (marginX << 1);
        lines = wrapText(text, textWidth);
        dialogLineCount = (byte) lines.length;
        dialogVisibleLines = (byte) Math.min(dialogLineCount, maxLines);
        dialogScrollLine = 0;
        panelHeight = (short) ((marginY << 1) + lineHeight * 4 + dialogVisibleLines * (lineHeight + 1));
        buttonSpacing = (short) (panelWidth / (buttons.length + 1));
        // The decoration caps the top edge at its centre, 201 and 202 either side of 200, with
        // 209 and 208 hanging below it.
        decor2X = (byte) ((panelWidth - glyphs[200].width) >> 1);
        decor2Y = (byte) -(glyphs[200].height >> 1);
        decor1X = (byte) (decor2X - glyphs[201].width);
        decor1Y = (byte) -(glyphs[201].height >> 1);
        decor3X = (byte) (decor2X + glyphs[200].width);
        decor3Y = (byte) -(glyphs[202].height >> 1);
        decor4X = (byte) ((panelWidth >> 1) - glyphs[209].width);
        decor4Y = (byte) (decor2Y + glyphs[200].height);
        decor5X = (byte) (panelWidth >> 1);
        decor5Y = decor4Y;
        dialogOpenTime = clock;
        // A dialog that opens over another takes its place over the same screen.
        setScreenState((screenState & state & Integer.MIN_VALUE) != 0 ? screenState & ~0x1F0000 | state : state);
    }

    private boolean tryRecordScore(boolean doSave) {
        boolean found = false;
        // Score is money plus, for each of the 45 ports, deposits[j] minus computeLoanDue(j).
        int projectedPersonalCash = money;
        for (byte j = 0; j < 45; ++j)
            projectedPersonalCash += deposits[j] - computeLoanDue(j);
        byte slot;
        for (slot = 0; slot < 10; ++slot) {
            // highScores holds 10 triples of char[8] name, Byte rank, Integer cash, sorted by rank
            // and then cash, both descending. The first entry the player beats is the insert slot.
            byte slotRank = ((Byte) highScores[slot * 3 + 1]).byteValue();
            if (slotRank < rankIndex) break;
            if (slotRank == rankIndex && ((Integer) highScores[slot * 3 + 2]).intValue() < projectedPersonalCash)
                break;
        }
        if (slot < 10) {
            if (doSave) {
                for (int j = 9; j > slot; --j) {
                    // Names are copied char by char into the existing arrays, so each slot keeps
                    // its own char[]. Byte and Integer entries are moved by reference.
                    System.arraycopy(highScores[(j - 1) * 3], 0, highScores[j * 3], 0, 8);
                    highScores[j * 3 + 1] = highScores[(j - 1) * 3 + 1];
                    highScores[j * 3 + 2] = highScores[(j - 1) * 3 + 2];
                }
                for (int j = 0; j < 8; ++j) {
                    // Names longer than 8 chars are cut, and shorter ones padded with spaces.
                    if (j < inputText.length()) {
                        ((char[]) highScores[slot * 3])[j] = inputText.charAt(j);
                        continue;
                    }
                    ((char[]) highScores[slot * 3])[j] = ' ';
                }
                highScores[slot * 3 + 1] = new Byte(rankIndex);
                highScores[slot * 3 + 2] = new Integer(projectedPersonalCash);
            }
            found = true;
        }
        // Scores are saved whenever doSave is set, even if no entry was replaced.
        if (doSave) {
            saveHighScores();
        }
        return found;
    }

    private String[] loadSaveDates() {
        String[] dates = new String[saveSlotCount];
        int n = Math.min(saveSlotCount, savingMode ? 4 : 5);
        for (int i = 0; i < n; ++i) {
            RecordStore rs = null;
            try {
                rs = RecordStore.openRecordStore(saveStoreNames[i], false);
                RecordEnumeration re = rs.enumerateRecords(null, null, false);
                DataInputStream instream = new DataInputStream(new ByteArrayInputStream(re.nextRecord()));
                long elapsedTime = instream.readLong();
                instream.close();
                rs.closeRecordStore();
                // the saved elapsed time is shown as an in-game date starting in 1512
                int dayNumber = (int) (elapsedTime / 20000L + 1L);
                int monthEnd = 0;
                int dayOfMonth = 0;
                int savedYear = 1512;
                String monthStr = monthNumbers[0];
                while (dayNumber > 365) {
                    dayNumber -= 365;
                    ++savedYear;
                }
                for (int month = 0; month < daysInMonth.length; ++month) {
                    monthEnd += daysInMonth[month];
                    if (dayNumber <= monthEnd) {
                        dayOfMonth = dayNumber - monthEnd + daysInMonth[month];
                        monthStr = monthNumbers[month];
                        break;
                    }
                }
                String dayStr = dayOfMonth < 10 ? "0" + dayOfMonth : "" + dayOfMonth;
                dates[i] = dayStr + "." + monthStr + "." + savedYear;
            } catch (RecordStoreNotFoundException ex) {
                // A missing or unreadable slot shows emptySlotLabel.
                dates[i] = emptySlotLabel;
            } catch (Exception e) {
                dates[i] = emptySlotLabel;
                try {
                    rs.closeRecordStore();
                } catch (Exception ignored) {
                }
            }
        }
        if (n == saveStoreNames.length) {
            // The autosave's entry, the last one in full mode, carries autosaveLabel as a prefix.
            dates[saveSlotCount - 1] = autosaveLabel + ' ' + dates[saveSlotCount - 1];
        }
        return dates;
    }

    private static void rollEnemyShipType(boolean nearby) {
        if (nearby) {
            // This picks within 2 of activeShip, clamped to 0..10.
            enemyShipType = (byte) randomInt(Math.max(0, activeShip - 2), Math.min(10, activeShip + 3));
            return;
        }
        enemyShipType = (byte) randomInt(0, 10);
    }

    private boolean isLoanOverdue() {
        // True only at a port with a positive loan whose region's loan time is over 400000
        // ms old.
        return loans[currentPort] > 0 && elapsedMillis - loanTimes[townRegions[currentPort]] > 400000L;
    }

    private void appendRankUpdate(StringBuffer sb) {
        int totalWorth = money;
        // With tutorialActive ranking is skipped unless tutorialShowsRank is set.
        if (!tutorialActive || tutorialShowsRank) {
            for (int i = 0; i < 45; ++i) {
                totalWorth += deposits[i];
            }
            // Ranks are checked from 5 down to just above the current one, so rankIndex never
            // drops. Only the highest rank reached is announced, once per call.
            for (byte j = 5; j > rankIndex; --j) {
                if (totalWorth < rankScores[j])
                    continue;
                rankIndex = j;
                sb.append(getTextChars(239, false)).append(rankTitles[rankIndex]);
                if (rankIndex == 5)
                    sb.append('\n').append(getTextChars(240, false));
                return;
            }
        }
    }

    private void updateClock() {
        clockDelta = frameTime - lastFrameTime;
        if (clockDelta != 0L) {
            lastFrameTime = frameTime;
        }
        long now;
        // Real time since the last tick is added to frameTime unless clockPaused is set. By operator
        // precedence the 2314 and compactLayout exclusions bind only to low byte 10, so this
        // matches the parenthesised test in run that gates advanceDate.
        if (clock != (now = System.currentTimeMillis()) - startTime) {
            if (!clockPaused) {
                long realDiff = now - startTime - clock;
                frameTime += realDiff;
                if ((screenState & 0xff) == 4 || (screenState & 0xff) == 9 || (screenState & 0xff) == 10 && (screenState & 0xffff) != 2314 && !compactLayout) {
                    elapsedMillis += realDiff;
                }
            }
            clock = now - startTime;
        }
    }

    public final void run() {
        while (running) {
            if (timeSyncPending) {
                System.currentTimeMillis();
                timeSyncPending = false;
            }
            handleKeyPress();
            if (screenState == 33554436) {
                advanceVoyage();
            } else if (screenState == 5 && (screenState & Integer.MIN_VALUE) != Integer.MIN_VALUE) {
                updateBattle();
            }
            repaintPending = true;
            repaint();
            synchronized (this) {
                try {
                    // Blocks until paint clears repaintPending, so each game update is followed by
                    // exactly one painted frame. The loop guards against spurious wakeups, and an
                    // interrupt is swallowed.
                    while (repaintPending) {
                        this.wait();
                    }
                } catch (Exception ie) {
                }
            }
            updateClock();
            if ((screenState & 0xff) != 4 && (screenState & 0xff) != 9 && ((screenState & 0xff) != 10 || (screenState & 0xffff) == 2314 || compactLayout))
                continue;
            advanceDate();
        }
        if (!running) {
            try {
                TraderMidlet.instance.destroyApp(false);
            } catch (Exception ex) {
                ex.printStackTrace();
                return;
            }
        }
    }

    public final void paint(Graphics graphics) {
        drawScreen(graphics);
        synchronized (this) {
            // This must stay inside the lock with notifyAll, or the run thread waits forever.
            repaintPending = false;
            this.notifyAll();
        }
    }

    private void drawScreen(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, gameHeight);
        // The bit 1073741824 list overlay takes priority over every other screen id in the low
        // byte.
        if ((screenState & 1073741824) == 1073741824) {
            drawBackdrop(graphics);
            drawOverlay(graphics);
        } else if ((screenState & 0xff) == 4) {
            drawMap(graphics);
            // The pointer is drawn only when every bit of 16777220 is set.
            if ((screenState & 16777220) == 16777220) {
                drawPointer(graphics);
            }
        } else if ((screenState & 0xff) == 9) {
            drawPortScreen(graphics);
        } else if ((screenState & 0xff) == 10) {
            drawBackdrop(graphics);
            if ((screenState & 0xffff) == 2058) {
                drawBankScreen(graphics);
            } else if ((screenState & 0xffff) == 266) {
                drawGrid(graphics, true, false, true);
                drawMarketScreen(graphics);
            } else if ((screenState & 0xffff) == 522) {
                drawTavern(graphics);
            } else if ((screenState & 0xffff) == 778) {
                drawOfficerMenu(graphics);
            } else if ((screenState & 0xffff) == 1034) {
                drawOfficerOffers(graphics);
            } else if ((screenState & 0xffff) == 1290 || (screenState & 0x1f0000 | Integer.MIN_VALUE) == -2147221504 || (screenState & 0x1f0000 | Integer.MIN_VALUE) == -2147155968) {
                drawShipyard(graphics);
            } else if ((screenState & 0xffff) == 1546) {
                drawShipList(graphics);
            } else if ((screenState & 0xffff) == 1802) {
                drawRefit(graphics);
            } else if ((screenState & 0xffff) == 2314) {
                drawSaveSlots(graphics);
            }
        } else if ((screenState & 0xff) == 11) {
            drawBackdrop(graphics);
            drawNameEntry(graphics);
        } else if ((screenState & 0xff) == 12) {
            drawBackdrop(graphics);
            drawHighScores(graphics);
        } else if ((screenState & 0xff) == 2) {
            drawBackdrop(graphics);
            drawMainMenu(graphics);
        } else if ((screenState & 0xff) == 5) {
            drawBattle(graphics);
        }
        // The sign bit adds a panel drawn over whatever screen was painted.
        if ((screenState & Integer.MIN_VALUE) == Integer.MIN_VALUE) {
            drawDialog(graphics);
        }
    }

    final void start() {
        running = true;
        thread = new Thread(this);
        thread.start();
        startTime = System.currentTimeMillis();
        frameTime = 0;
        clock = 0;
    }

    protected final void keyReleased(int keyCode) {
        // keyPressed clears keyReleaseArmed, so a release leaves pendingKey set until the flag is set
        // true again.
        if (keyReleaseArmed) {
            keyHoldStart = 0L;
            this.pendingKey = 0;
        }
    }

    protected final void keyPressed(int keyCode) {
        keyReleaseArmed = false;
        keyDown = true;
        int gameAction = 0;
        try {
            // getGameAction throws on an invalid key code. gameAction then stays 0 and only the
            // raw key code checks apply.
            gameAction = getGameAction(keyCode);
        } catch (IllegalArgumentException iae) {
            System.err.println(iae.toString());
        }
        if (gameAction == 1) {
            pendingKey = 1;
        } else if (gameAction == 6) {
            pendingKey = 2;
        } else if (gameAction == 2) {
            pendingKey = 4;
        } else if (gameAction == 5) {
            pendingKey = 8;
        } else if (gameAction == 8) {
            pendingKey = 16;
        }
        // number and soft keys override the game action
        if (keyCode == 50) {
            // 50, 56, 52, 54 and 53 are the '2', '8', '4', '6' and '5' keys, mapped to the same
            // flags as up, down, left, right and fire.
            pendingKey = 1;
        } else if (keyCode == 56) {
            pendingKey = 2;
        } else if (keyCode == 52) {
            pendingKey = 4;
        } else if (keyCode == 54) {
            pendingKey = 8;
        } else if (keyCode == 53 || Math.abs(keyCode) == 20) {
            pendingKey = 16;
        } else if (keyCode == 42 || Math.abs(keyCode) == 21) {
            pendingKey = 32;
        } else if (keyCode == 35 || Math.abs(keyCode) == 22) {
            pendingKey = 64;
        } else if (keyCode == 48) {
            pendingKey = 128;
        }
    }

    final void requestPause() {
        // Name entry (11), screen 2 and compactLayout are never interrupted by a pause.
        if ((screenState & 0xff) != 2 && (screenState & 0xff) != 11 && !compactLayout) {
            openOverlay(1075838976);
        }
    }

    protected final void showNotify() {
    }

    protected final void hideNotify() {
        // Losing visibility pauses the game through requestPause.
        requestPause();
    }

    // Acts on the pending key for the current screen; keys repeat no faster than every 300 ms.
    private void handleKeyPress() {
        // This is set on every call, whether or not a key is pending.
        keyReleaseArmed = true;
        // Code 0 means no key is pending, and such calls zero keyHeldMs.
        if (this.pendingKey != 0) {
            // keyHoldStart is stamped below only while it is 0, so the gate counts from the first
            // key seen in that state.
            if (System.currentTimeMillis() - this.keyHoldStart >= 300L) {
                if ((this.screenState & 0x80000000) != Integer.MIN_VALUE) {
                    // Code 64 opens the 0x40400000 overlay except on screens 2, 11 and 12,
                    // sub-screen 2314, or in compact layout. In those cases it falls through to
                    // the screen's own handling, which on screen 11 calls tryRecordScore.
                    if (this.pendingKey == 64 && (this.screenState & 0xFF) != 2 && (this.screenState & 0xFF) != 11
                            && (this.screenState & 0xFFFF) != 2314 && (this.screenState & 0xFF) != 12
                            && !this.compactLayout) {
                        openOverlay(1077936128);
                    } else if (this.pendingKey != 128 || (this.screenState & 0xFF) == 2 || (this.screenState & 0xFF) == 11
                            || this.compactLayout) {
                        if ((this.screenState & 0x40000000) == 1073741824) {
                            if (this.pendingKey == 32) {
                                clearStateFlags(1080033280);
                            } else if (this.pendingKey == 1) {
                                this.cursorX--;
                            } else if (this.pendingKey == 2) {
                                this.cursorX++;
                            } else if (this.pendingKey == 16) {
                                // OR-ing bit 30 back in lets the compare test only bits 21-22.
                                // 0x40400000 is the overlay opened by code 64; 0x40200000 is the
                                // one opened by code 128.
                                if ((this.screenState & 0x600000 | 0x40000000) == 1077936128) {
                                    if (this.cursorX == 6) {
                                        clearStateFlags(1077936128);
                                    } else if (this.cursorX == 1) {
                                        if (rumourText == null || rumourText.equals("")) {
                                            rumourText = getText(165, false);
                                        }
                                        showDialog(getText(247, false) + ":\n" + rumourText, okButtons, false, -2147483648);
                                    } else if (this.cursorX == 0) {
                                        // Text 195 replaces jobText when it is null or empty,
                                        // or when jobKind is -1.
                                        if (jobText == null || jobText.equals("") || this.jobKind
                                                == -1) {
                                            jobText = getText(195, false);
                                        }
                                        showDialog(getText(247, false) + ":\n" + jobText, okButtons, false, -2147483648);
                                    } else if (this.cursorX == 5) {
                                        StringBuffer text = new StringBuffer();
                                        // With activeShip at -1 there is no ship, and text 56 is
                                        // shown, as elsewhere in this method. playerStats[10] of 0
                                        // shows text 249 instead of the list.
                                        if (activeShip != -1) {
                                            if (playerStats[10] == 0) {
                                                text.append(getTextChars(249, false));
                                            } else {
                                                text.append(getTextChars(248, false)).append(':');
                                                // Twelve entries of cargoAmounts and itemLabels are
                                                // read, and only slots with a positive amount are
                                                // listed.
                                                for (int i = 0; i < 12; ++i) {
                                                    if (cargoAmounts[i] > 0) {
                                                        text.append('\n').append(itemLabels[i]).append(" - ").append(cargoAmounts[i]);
                                                    }
                                                }
                                            }
                                        } else {
                                            text.append(getTextChars(56, false));
                                        }
                                        showDialog(text.toString(), okButtons, false, -2147483648);
                                    } else if (this.cursorX == 4) {
                                        // rankTitles is indexed by rankIndex. officerNames,
                                        // officerBonuses and officerWages must each hold at least
                                        // three entries.
                                        StringBuffer text = new StringBuffer(getText(57, false)).append(':').append('\n').append(getText(250, false)).append(rankTitles[rankIndex]);
                                        for (int i = 0; i < 3; ++i) {
                                            text.append('\n').append(officerNames[i]).append(": +").append(officerBonuses[i]).append("% ").append(getTextChars(23 + i, false)).append(' ').append(getTextChars(110, false)).append(' ').append(officerWages[i]).append(' ').append(getTextChars(126, false));
                                        }
                                        showDialog(text.toString(), okButtons, false, -2147483648);
                                    } else if (this.cursorX == 3) {
                                        if (activeShip != -1) {
                                            // screenState is saved into returnState before openShipList
                                            // runs. shownShipType is set after the call, so it ends up
                                            // as activeShip whatever the call left there.
                                            this.returnState = this.screenState;
                                            openShipList();
                                            shownShipType = activeShip;
                                        } else {
                                            showDialog(getText(56, false), okButtons, false, -2147483648);
                                        }
                                    } else if (this.cursorX == 2) {
                                        StringBuffer text = new StringBuffer().append(getTextChars(305, false)).append('\n');
                                        boolean anyPrice = false;
                                        boolean anyCargo = false;
                                        // All 45 entries of loans, deposits and portNames are
                                        // read. When no entry in a section is positive, text 303
                                        // or 304 stands in for it.
                                        for (int i = 0; i < 45; ++i) {
                                            if (loans[i] > 0) {
                                                anyPrice = true;
                                                text.append(portNames[i]).append(':').append(loans[i]).append('\n');
                                            }
                                        }
                                        if (!anyPrice) {
                                            text.append(getTextChars(303, false)).append('\n');
                                        }
                                        text.append(getTextChars(306, false)).append('\n');
                                        for (int i = 0; i < 45; ++i) {
                                            if (deposits[i] > 0) {
                                                anyCargo = true;
                                                text.append(portNames[i]).append(':').append(deposits[i]).append('\n');
                                            }
                                        }
                                        if (!anyCargo) {
                                            text.append(getTextChars(304, false)).append('\n');
                                        }
                                        showDialog(text.toString(), okButtons, false, -2147483648);
                                    }
                                } else if ((this.screenState & 0x600000 | 0x40000000) == 1075838976) {
                                    if (this.cursorX == 0) {
                                        String text = null;
                                        // The help text is chosen by screen and sub-screen; 1034
                                        // also splits on officerKind 0, 1 or 2.
                                        if ((this.screenState & 0xFF) == 4) {
                                            text = getText(259, false);
                                        } else if ((this.screenState & 0xFFFF) == 2058) {
                                            text = getText(264, false);
                                        } else if ((this.screenState & 0xFFFF) == 266) {
                                            text = getText(270, false);
                                        } else if ((this.screenState & 0xFFFF) == 522) {
                                            text = getText(265, false);
                                        } else if ((this.screenState & 0xFFFF) == 778) {
                                            text = getText(266, false);
                                        } else if ((this.screenState & 0xFFFF) == 1034 && this.officerKind == 0) {
                                            text = getText(267, false);
                                        } else if ((this.screenState & 0xFFFF) == 1034 && this.officerKind == 1) {
                                            text = getText(268, false);
                                        } else if ((this.screenState & 0xFFFF) == 1034 && this.officerKind == 2) {
                                            text = getText(269, false);
                                        } else if ((this.screenState & 0xFFFF) == 1290) {
                                            text = getText(261, false);
                                        } else if ((this.screenState & 0xFFFF) == 1546) {
                                            text = getText(263, false);
                                        } else if ((this.screenState & 0xFFFF) == 1802) {
                                            text = getText(262, false);
                                        } else if ((this.screenState & 0xFFFF) == 9) {
                                            text = getText(260, false);
                                        } else if ((this.screenState & 0xFFFF) == 5) {
                                            text = getText(271, false);
                                        }
                                        showDialog(text, okButtons, true, -2147483648);
                                    } else if (this.cursorX == 2) {
                                        showDialog(new StringBuffer().append(getText(37, false)).append('?').toString(),
                                                yesNoButtons, false, -2147352576);
                                    } else if (this.cursorX == 1) {
                                        if ((this.screenState & 0xFF) == 5) {
                                            showDialog(getText(251, false), okButtons, false, -2147483648);
                                        } else if (this.tutorialActive) {
                                            showDialog(getText(300, false), okButtons, false, -2147483648);
                                        } else {
                                            this.returnState = this.screenState;
                                            openSaveSlots(true);
                                        }
                                    } else if (this.cursorX == 3) {
                                        clearStateFlags(1075838976);
                                    }
                                }
                            }
                            // This runs for every code while an overlay is open, after the
                            // selection has been handled with the old cursorX. pendingKey is then
                            // cleared, so overlay keys act once per press.
                            wrapCursor(this.overlayItemCount, (byte) Math.min(listSize, this.overlayItemCount));
                            this.pendingKey = 0;
                        } else if ((this.screenState & 0xFF) == 4 && this.pendingKey == 32 || (this.screenState & 0xFF) == 2 && this.pendingKey == 32) {
                            if ((this.screenState & 0xFF) != 2) {
                                showDialog(new StringBuffer().append(getText(37, false)).append('?').toString(),
                                        yesNoButtons, false, -2147352576);
                            } else {
                                showDialog(getText(36, false), yesNoButtons, false, -2147418112);
                            }
                            this.pendingKey = 0;
                        } else if ((this.screenState & 0xFF) == 5) {
                            if (this.pendingKey == 8) {
                                // This is worked in long so that clockDelta times the range times
                                // 200 cannot overflow int before the divide. For example,
                                // clockDelta 50 with a range of 3 turns by 50*3*200/100 = 300
                                // units. The result is cast back to int before the wrap below.
                                playerHeading = (int) (playerHeading + clockDelta * computeTurnRate(playerStats) * 200L / 100L);
                                keyHeldMs = 0;
                            } else if (this.pendingKey == 4) {
                                playerHeading = (int) (playerHeading - clockDelta * computeTurnRate(playerStats) * 200L / 100L);
                                keyHeldMs = 0;
                            } else if (this.pendingKey == 1 || this.pendingKey == 2) {
                                if (this.pendingKey == 1) {
                                    playerSpeed = (int) (playerSpeed + clockDelta);
                                } else {
                                    playerSpeed = (int) (playerSpeed - clockDelta);
                                }
                                keyHeldMs = 0;
                            } else if (this.pendingKey == 16) {
                                exchangeFire(true);
                                keyHeldMs = 0;
                            } else if (this.pendingKey == 32 && colliding) {
                                attemptBoarding(true);
                                keyHeldMs = 0;
                            }

                            // playerHeading / Math.abs(playerHeading) is the sign, so each pass adds or
                            // removes one full 2359296 until the value lies in [0, 2359296). For
                            // example, -100 becomes 2359196 and 2359301 becomes 5. Zero never enters
                            // the loop, so the division never sees a zero divisor.
                            while (playerHeading < 0 || playerHeading >= 2359296) {
                                playerHeading -= playerHeading / Math.abs(playerHeading) * 2359296;
                            }
                        } else if ((this.screenState & 0xFF) == 12) {
                            if (this.pendingKey == 2) {
                                scoreListTop++;
                            } else if (this.pendingKey == 1) {
                                scoreListTop--;
                            }

                            // The upper bound shrinks as listSize grows. listSize 4 allows 0..6,
                            // and 10 or more pins scoreListTop to 0.
                            scoreListTop = (byte) clamp(scoreListTop, 0, 10 - Math.min(10, listSize));
                            if (this.pendingKey == 16 || this.pendingKey == 32) {
                                resetGame();
                            }
                        } else if ((this.screenState & 0xFF) == 11) {
                            if (this.pendingKey == 32 && inputText.length() > 0) {
                                inputText = inputText.substring(0, inputText.length() - 1);
                            } else if (this.pendingKey == 64 && inputText.length() > 0) {
                                tryRecordScore(true);
                                openHighScores(true);
                            }

                            if (this.pendingKey == 16) {
                                // nameEntryChars is laid out row after row, so the index is the column
                                // plus the lengths of all earlier rows. Rows of 10, 10 and 8 with
                                // row 2, column 3 give 23. nameEntryChars must be at least as long as all
                                // rows together.
                                int charIndex = charColumn;
                                for (int i = 0; i < charRow; ++i) {
                                    charIndex += charGrid[i].length;
                                }

                                // Names are capped at 8 characters; a select on a full name is
                                // ignored.
                                if (inputText.length() < 8) {
                                    inputText = new StringBuffer().append(inputText).append(nameEntryChars.charAt(charIndex)).toString();
                                }
                            }

                            if (this.pendingKey == 1 || this.pendingKey == 2) {
                                byte prevBlock = charRow;
                                if (this.pendingKey == 1) {
                                    if (charRow > 0) {
                                        charRow--;
                                    }
                                } else if (this.pendingKey == 2 && charRow < charGrid.length - 1) {
                                    charRow++;
                                }

                                int lengthDiff;
                                if ((lengthDiff = charGrid[prevBlock].length - charGrid[charRow].length) != 0) {
                                    // Moving to a row of different length shifts the column by
                                    // half the difference, then clamps it into the new row. From
                                    // column 9 of a 10-wide row to an 8-wide row gives 8, which is
                                    // clamped to 7.
                                    charColumn -= lengthDiff >> 1;
                                    if (charColumn < 0) {
                                        charColumn = 0;
                                    } else if (charColumn >= charGrid[charRow].length) {
                                        charColumn = (byte) (charGrid[charRow].length - 1);
                                    }
                                }
                            }

                            if (this.pendingKey == 8) {
                                if (charColumn < charGrid[charRow].length - 1) {
                                    charColumn++;
                                }
                            } else if (this.pendingKey == 4 && charColumn > 0) {
                                --charColumn;
                            }

                        } else if ((this.screenState & 0xFF) == 2) {
                            if (this.pendingKey == 4) {
                                mainMenuCursor--;
                            } else if (this.pendingKey == 8) {
                                mainMenuCursor++;
                            }

                            mainMenuCursor = (byte) clamp(mainMenuCursor, 0, mainMenuItems.length - 1);
                            if (this.pendingKey == 16) {
                                if (mainMenuItems[mainMenuCursor].equals(newGameLabel)) {
                                    showDialog(getText(274, false), yesNoButtons, true, -2146107392);
                                } else if (mainMenuItems[mainMenuCursor].equals(tutorialLabel)) {
                                    startTutorial();
                                } else if (mainMenuItems[mainMenuCursor].equals(loadGameLabel)) {
                                    openSaveSlots(false);
                                } else if (mainMenuItems[mainMenuCursor].equals(aboutLabel)) {
                                    showDialog(getText(314, false), okButtons, false, -2147483648);
                                } else if (mainMenuItems[mainMenuCursor].equals(exitGameLabel)) {
                                    showDialog(getText(36, false), yesNoButtons, false, -2147418112);
                                } else if (mainMenuItems[mainMenuCursor].equals(highScoresLabel)) {
                                    openHighScores(false);
                                }
                            }

                            this.pendingKey = 0;
                        } else if ((this.screenState & 16777220) == 16777220) {
                            if (this.pendingKey == 16) {
                                byte startCol = xToColumn(this.routeEndX);
                                byte startRow = yToRow(this.routeEndY);
                                // pointerX and pointerY are shifted right by 8 before xToColumn and yToRow,
                                // unlike routeEndX and routeEndY. For example, 0x1280 >> 8 is 18.
                                byte endCol = xToColumn(this.pointerX >> 8);
                                byte endRow = yToRow(this.pointerY >> 8);
                                // A route is planned only when both the start cell and the target
                                // cell are passable; otherwise code 16 does nothing. The start is
                                // saved in shipX and shipY, and the cursor snaps to the target
                                // cell before findPath. clock restarts relative to startTime
                                // before setScreenState(0x02000004).
                                if (isPassable(startCol, startRow) && isPassable(endCol, endRow)) {
                                    this.shipX = this.routeEndX;
                                    this.shipY = this.routeEndY;
                                    this.routeEndX = columnToX(xToColumn(this.pointerX >> 8));
                                    this.routeEndY = rowToY(yToRow(this.pointerY >> 8));
                                    this.routeData = findPath(routeGrid, startCol, startRow, endCol, endRow);
                                    clock = System.currentTimeMillis() - startTime;
                                    setScreenState(33554436);
                                }
                            } else {
                                movePointer();
                            }
                        } else if ((this.screenState & 0xFF) == 9) {
                            if (this.pendingKey == 8) {
                                ++this.buildingIndex;
                            } else if (this.pendingKey == 4) {
                                --this.buildingIndex;
                            } else if (this.pendingKey == 32) {
                                if (activeShip != -1) {
                                    if (setScreenState(16777220) != -1) {
                                        this.returnState = this.screenState;
                                        if (!this.tutorialActive) {
                                        }
                                    }
                                } else {
                                    showDialog(getText(56, false), okButtons, false, -2147483648);
                                }
                            } else if (this.pendingKey == 16) {
                                if (this.buildingIndex == 0) {
                                    openBank();
                                } else if (this.buildingIndex == 1) {
                                    if (activeShip != -1) {
                                        openMarket();
                                    } else {
                                        showDialog(getText(56, false), okButtons, false, -2147483648);
                                    }
                                } else if (this.buildingIndex == 2) {
                                    if (activeShip != -1) {
                                        openTavern();
                                    } else {
                                        showDialog(getText(56, false), okButtons, false, -2147483648);
                                    }
                                } else if (this.buildingIndex == 3) {
                                    openShipyard();
                                }
                            }

                            // The clamp comes after use, so code 16 always acts on an index that
                            // the previous call kept in 0..3.
                            this.buildingIndex = (byte) clamp(this.buildingIndex, 0, 3);
                            this.pendingKey = 0;
                        } else if ((this.screenState & 0xFF) == 10) {
                            if (this.pendingKey == 32) {
                                if ((this.screenState & 0xFFFF) == 1546 && !this.compactLayout
                                        || (this.screenState & 0xFFFF) == 1802) {
                                    openShipyard();
                                } else if ((this.screenState & 0xFFFF) == 1546) {
                                    returnToSavedState();
                                } else if ((this.screenState & 0xFFFF) == 2314) {
                                    if (this.savingMode) {
                                        returnToSavedState();
                                    } else {
                                        resetGame();
                                    }
                                } else if ((this.screenState & 0xFFFF) == 778) {
                                    openTavern();
                                } else if ((this.screenState & 0xFFFF) == 1034) {
                                    openOfficerMenu();
                                } else if ((this.screenState & 469762048) != 0) {
                                    openBank();
                                } else {
                                    // For code 32 with no other match, setScreenState(9) runs. A
                                    // rank update is shown only if that lands on screen 9 and the
                                    // text is non-empty.
                                    setScreenState(9);
                                    if ((this.screenState & 0xFF) == 9) {
                                        StringBuffer text = new StringBuffer();
                                        appendRankUpdate(text);
                                        if (text.length() > 0) {
                                            showDialog(text.toString(), okButtons, false, -2147483648);
                                        }
                                    }
                                }
                            } else {
                                if (this.pendingKey == 1) {
                                    this.cursorX--;
                                } else if (this.pendingKey == 2) {
                                    this.cursorX++;
                                }

                                // In sub-screen 2058, bits 26 (0x0400080A), 27 (0x0800080A) and 28
                                // (0x1000080A) each mark an amount mode. With none set, codes 1
                                // and 2 move over the actions. With one set, the step made just
                                // above is undone, so cursorX stays on the chosen action.
                                if ((this.screenState & 0xFFFF) == 2058) {
                                    if ((this.screenState & 67110922) != 67110922
                                            && (this.screenState & 134219786) != 134219786
                                            && (this.screenState & 268437514) != 268437514) {
                                        wrapCursor((byte) 3, (byte) 3);
                                    } else if (this.pendingKey == 1) {
                                        this.cursorX++;
                                    } else if (this.pendingKey == 2) {
                                        this.cursorX--;
                                    }

                                    if (this.pendingKey == 16) {
                                        // A non-zero amount asks for confirmation: id 7 for bit
                                        // 26, id 6 for bit 27, id 8 for bit 28. A zero amount
                                        // leaves the mode through setScreenState(2058). Bit 26
                                        // reads bankAmounts[1], bit 27 reads bankAmounts[0], and bit 28
                                        // reads bankAmounts[2].
                                        if ((this.screenState & 67110922) == 67110922) {
                                            if (bankAmounts[1] != 0) {
                                                showDialog(new StringBuffer().append(getTextChars(51, false)).append(' ').append(bankAmounts[1]).append(getTextChars(126, false)).append("?").toString(),
                                                        yesNoButtons, false, -2147024896);
                                            } else {
                                                setScreenState(2058);
                                            }
                                        } else if ((this.screenState & 134219786) == 134219786) {
                                            if (bankAmounts[0] != 0) {
                                                showDialog(new StringBuffer().append(getTextChars(52, false)).append(' ').append(bankAmounts[0]).append(getTextChars(126, false)).append("?").toString(),
                                                        yesNoButtons, false, -2147090432);
                                            } else {
                                                setScreenState(2058);
                                            }
                                        } else if ((this.screenState & 268437514) == 268437514) {
                                            // The bit-28 mode acts only when
                                            // loans[currentPort] is 0. With tutorialActive set it
                                            // shows a dialog with the okButtons that still
                                            // carries id 8, and a zero amount does nothing.
                                            if (loans[currentPort] == 0) {
                                                if (this.tutorialActive) {
                                                    if (bankAmounts[2] != 0) {
                                                        showDialog(new StringBuffer().append(getTextChars(53, false)).append(' ').append(bankAmounts[2]).append(getTextChars(126, false)).toString(),
                                                                okButtons, false, -2146959360);
                                                    }
                                                } else if (bankAmounts[2] != 0) {
                                                    showDialog(new StringBuffer().append(getTextChars(53, false)).append(' ').append(bankAmounts[2]).append(getTextChars(139, false)).append(20).append(getTextChars(140, false)).append(loanInterestPercents[townRegions[currentPort]]).append(getTextChars(141, false)).append('?').toString(),
                                                            yesNoButtons, false, -2146959360);
                                                } else {
                                                    setScreenState(2058);
                                                }
                                            }
                                        } else if (bankItems[this.cursorX].equals(depositLabel) && money > 0) {
                                            setScreenState(67110922);
                                        } else if (bankItems[this.cursorX].equals(withdrawLabel) && deposits[currentPort] > 0) {
                                            setScreenState(134219786);
                                        } else if (bankItems[this.cursorX].equals(takeLoanLabel) && canBorrow) {
                                            setScreenState(268437514);
                                        } else if (bankItems[this.cursorX].equals(repayLoanLabel)) {
                                            // This enters the bit-28 mode first. It then asks
                                            // confirmation id 9 when money covers
                                            // computeLoanDue(currentPort), or otherwise backs out
                                            // through openBank and shows text 10.
                                            setScreenState(268437514);
                                            if (money >= computeLoanDue(currentPort)) {
                                                showDialog(getText(54, false), yesNoButtons, false, -2146893824);
                                            } else {
                                                openBank();
                                                showDialog(getText(10, false), okButtons, false, -2147483648);
                                            }
                                        }
                                    }

                                    if (((this.pendingKey == 8 || this.pendingKey == 4)
                                            && ((this.screenState & 268437514) == 268437514 || (this.screenState & 67110922) == 67110922)
                                            || (this.screenState & 134219786) == 134219786)) {
                                        adjustAmount();
                                        this.pendingKey = 0;
                                    }
                                } else if ((this.screenState & 0xFFFF) == 266) {
                                    wrapCursor((byte) 12, (byte) 3);
                                    // tradeGoods always runs on code 4, and on code 8 only while
                                    // no loan here is overdue. Any other code just zeroes
                                    // keyHeldMs.
                                    if ((this.pendingKey != 8 || isLoanOverdue()) && this.pendingKey != 4) {
                                        keyHeldMs = 0;
                                    } else {
                                        tradeGoods();
                                    }
                                } else if ((this.screenState & 0xFFFF) == 522) {
                                    wrapCursor((byte) 3, (byte) 3);
                                    if (this.pendingKey == 16) {
                                        if (tavernItems[this.cursorX].equals(rumoursLabel)) {
                                            showRumours(new StringBuffer().append(getText(166, false)).append('\n').toString());
                                        } else if (tavernItems[this.cursorX].equals(jobLabel)) {
                                            showJobOffer();
                                        } else if (tavernItems[this.cursorX].equals(crewLabel)) {
                                            openOfficerMenu();
                                        }
                                    }
                                } else if ((this.screenState & 0xFFFF) == 778) {
                                    wrapCursor((byte) 3, (byte) 3);
                                    if (this.pendingKey == 16) {
                                        openOfficerOffers();
                                    }
                                } else if ((this.screenState & 0xFFFF) == 1034) {
                                    wrapCursor((byte) 3, (byte) 3);
                                    if (this.pendingKey == 16) {
                                        hireOfficer();
                                    }
                                } else if ((this.screenState & 0xFFFF) == 1290) {
                                    // While the loan here is overdue, the cursor is forced to
                                    // the last shipyardItems entry. Every entry except leaveLabel is
                                    // also gated on isLoanOverdue.
                                    if (isLoanOverdue()) {
                                        this.cursorX = (byte) (shipyardItems.length - 1);
                                    }

                                    wrapCursor((byte) 4, (byte) Math.min(listSize, shipyardItems.length));
                                    if (this.pendingKey == 16) {
                                        if (shipyardItems[this.cursorX].equals(sellShipLabel) && !isLoanOverdue()) {
                                            if (activeShip != -1) {
                                                offerRepairOrSale();
                                            } else {
                                                showDialog(getText(56, false), okButtons, false, -2147483648);
                                            }
                                        } else if (shipyardItems[this.cursorX].equals(refitLabel) && !isLoanOverdue()) {
                                            if (activeShip != -1) {
                                                openRefit();
                                            } else {
                                                showDialog(getText(56, false), okButtons, false, -2147483648);
                                            }
                                        } else if (shipyardItems[this.cursorX].equals(buyShipLabel) && !isLoanOverdue()) {
                                            openShipList();
                                        } else if (shipyardItems[this.cursorX].equals(leaveLabel)) {
                                            leaveShipyard();
                                        }
                                    }
                                } else if ((this.screenState & 0xFFFF) == 1546) {
                                    // The upper bound is attributeIds.length minus the smaller of
                                    // visibleStatRows and that length. It is 0 when visibleStatRows
                                    // covers the whole array.
                                    this.cursorX = (byte) clamp(this.cursorX, 0, attributeIds.length - Math.min(visibleStatRows, attributeIds.length));
                                    if (this.pendingKey == 8 && !this.compactLayout) {
                                        ++shownShipType;
                                    } else if (this.pendingKey == 4 && !this.compactLayout) {
                                        --shownShipType;
                                    } else if (this.pendingKey == 16 && !this.compactLayout) {
                                        offerShipPurchase();
                                    } else if (this.pendingKey == 16 && this.compactLayout) {
                                        returnToSavedState();
                                    }

                                    // shownShipType wraps within 0..9, so -1 becomes 9 and 10 becomes 0.
                                    if (shownShipType < 0) {
                                        shownShipType = 9;
                                    } else if (shownShipType >= 10) {
                                        shownShipType = 0;
                                    }

                                    this.pendingKey = 0;
                                } else if ((this.screenState & 0xFFFF) == 1802) {
                                    this.cursorX = (byte) clamp(this.cursorX, 0, 1);
                                    adjustUpgrade();
                                    this.pendingKey = 0;
                                } else if ((this.screenState & 0xFFFF) == 2314) {
                                    wrapCursor(this.saveSlotCount, this.saveSlotCount);
                                    if (this.pendingKey == 16) {
                                        if (this.savingMode) {
                                            // The layout is restored before the result dialog
                                            // opens. saveGame's result picks text 272 or 273.
                                            boolean stored = saveGame(this.cursorX);
                                            returnToSavedState();
                                            if (stored) {
                                                showDialog(getText(272, false), okButtons, false, -2147483648);
                                            } else {
                                                showDialog(getText(273, false), okButtons, false, -2147483648);
                                            }
                                        } else {
                                            loadGame(this.cursorX);
                                        }
                                    }
                                }

                                // Codes 1 and 2 are cleared after the sub-screen has used them, so
                                // each press steps once. Codes 4 and 8 stay pending unless a
                                // handler cleared them.
                                if (this.pendingKey == 1 || this.pendingKey == 2) {
                                    this.pendingKey = 0;
                                }
                            }
                        }
                    } else {
                        clockPaused = true;
                        openOverlay(1075838976);
                    }
                } else {
                    // Dialog keys: codes 8 and 4 move between buttons, and codes 2 and 1 scroll
                    // the text. Both are clamped before any confirm is read.
                    if (this.pendingKey == 8) {
                        this.dialogButtonIndex++;
                    } else if (this.pendingKey == 4) {
                        this.dialogButtonIndex--;
                    } else if (this.pendingKey == 2) {
                        this.dialogScrollLine++;
                    } else if (this.pendingKey == 1) {
                        this.dialogScrollLine--;
                    }

                    // dialogButtonIndex stays within dialogButtons, and dialogScrollLine stays
                    // within dialogLineCount - maxLines.
                    this.dialogButtonIndex = (byte) clamp(this.dialogButtonIndex, 0, this.dialogButtons.length - 1);
                    this.dialogScrollLine = (byte) clamp(this.dialogScrollLine, 0, this.dialogLineCount - maxLines);
                    // A confirm within 600 ms of dialogOpenTime is dropped, not deferred. pendingKey is
                    // cleared below either way, and dialogButtonIndex and dialogScrollLine have already
                    // moved.
                    if (clock - this.dialogOpenTime > 600L) {

                        if (this.pendingKey == 16) {
                            // Dialog ids sit in bits 16-20, read with mask 0x1F0000 and bit 31
                            // forced on. For example, -2147418112 is 0x80010000 (id 1) and
                            // -2146697216 is 0x800C0000 (id 12). dialogButtonIndex 0 is the first button.
                            if ((this.screenState & 2031616 | -2147483648) == -2147418112) {
                                clearStateFlags(-2147418112);
                                if (this.dialogButtonIndex == 0) {
                                    shutdown();
                                }
                            } else if ((this.screenState & 2031616 | -2147483648) == -2147352576) {
                                clearStateFlags(-2147352576);
                                if (this.dialogButtonIndex == 0) {
                                    resetGame();
                                }
                            } else if ((this.screenState & 2031616 | -2147483648) == -2147287040) {
                                clearStateFlags(-2147287040);
                                if (this.dialogButtonIndex == 0) {
                                    purchaseShip();
                                }
                            } else if ((this.screenState & 2031616 | -2147483648) == -2147221504) {
                                // The dialog bits are cleared first, as for ids 1 to 3, so the
                                // sale's own dialog stays open.
                                clearStateFlags(-2147221504);
                                if (this.dialogButtonIndex == 0) {
                                    sellShip();
                                }
                            } else if ((this.screenState & 2031616 | -2147483648) == -2147155968) {
                                clearStateFlags(-2147155968);
                                if (this.dialogButtonIndex == 0) {
                                    repairShip();
                                }
                            } else if ((this.screenState & 2031616 | -2147483648) == -2146697216 && this.jobKind != -1) {
                                if (this.dialogButtonIndex == 0) {
                                    acceptJob();
                                } else {
                                    // Emptying jobText makes the overlay's detail view fall
                                    // back to text 195.
                                    jobText = "";
                                }
                                clearStateFlags(-2146697216);
                            } else if ((this.screenState & 2031616 | -2147483648) == -2147090432
                                    || (this.screenState & 2031616 | -2147483648) == -2147024896
                                    || (this.screenState & 2031616 | -2147483648) == -2146959360
                                    || (this.screenState & 2031616 | -2147483648) == -2146893824) {
                                if (this.dialogButtonIndex == 0) {
                                    settleBankAction();
                                } else if (this.dialogButtonIndex == 1) {
                                    openBank();
                                }

                                // -2145452032 is 0x801F0000, which clears the whole id field. That
                                // field is shared by the four amount confirmations, ids 6 to 9.
                                clearStateFlags(-2145452032);
                            } else if ((this.screenState & 2031616 | -2147483648) == -2146369536) {
                                clearStateFlags(-2146369536);
                                if (this.dialogButtonIndex == 0) {
                                    loadShip(enemyStats, enemyShipType);
                                }

                                // This runs whichever button was chosen; only loadShip depends on
                                // dialogButtonIndex 0.
                                setScreenState(16777220);
                            } else if ((this.screenState & 2031616 | -2147483648) == -2146435072) {
                                clearStateFlags(-2146435072);
                                openNameEntry();
                            } else if ((this.screenState & 2031616 | -2147483648) == -2145976320) {
                                clearStateFlags(-2145976320);
                                openNameEntry();
                            } else if ((this.screenState & 2031616 | -2147483648) == -2146566144) {
                                clearStateFlags(-2146566144);
                                arriveInPort();
                            } else if ((this.screenState & 2031616 | -2147483648) == -2146631680) {
                                clearStateFlags(-2146631680);
                                setScreenState(16777220);
                            } else if ((this.screenState & 2031616 | -2147483648) == -2146304000) {
                                clearStateFlags(-2146304000);
                                setScreenState(16777220);
                            } else if ((this.screenState & 2031616 | -2147483648) == -2146238464) {
                                clearStateFlags(-2146238464);
                                if (this.dialogButtonIndex == 1) {
                                    setScreenState(16777220);
                                } else if (this.hintsEnabled && !this.shownHints[12]) {
                                    this.shownHints[12] = true;
                                    showDialog(getText(271, false), okButtons, true, -2147483648);
                                }
                            } else if ((this.screenState & 2031616 | -2147483648) == -2146172928) {
                                clearStateFlags(-2146172928);
                                if (this.hintsEnabled && !this.shownHints[12]) {
                                    this.shownHints[12] = true;
                                    showDialog(getText(271, false), okButtons, true, -2147483648);
                                }
                            } else if ((this.screenState & 2031616 | -2147483648) == -2146041856) {
                                clearStateFlags(-2146041856);
                            } else if ((this.screenState & 2031616 | -2147483648) == -2146762752) {
                                clearStateFlags(-2146762752);
                                if (this.dialogButtonIndex == 1) {
                                    setScreenState(16777220);
                                }
                            } else if ((this.screenState & 2031616 | -2147483648) == -2146107392) {
                                clearStateFlags(-2146107392);
                                if (this.dialogButtonIndex == 0) {
                                    // A fresh 13-entry shownHints is allocated only on this
                                    // choice. Its entry 12 gates the one-time text 271 after ids
                                    // 19 and 20.
                                    this.hintsEnabled = true;
                                    this.shownHints = new boolean[13];
                                } else {
                                    this.hintsEnabled = false;
                                }

                                startNewGame();
                            } else if ((this.screenState & -2147483648) == Integer.MIN_VALUE) {
                                clearStateFlags(Integer.MIN_VALUE);
                                if (this.tutorialActive && this.tutorialFinished) {
                                    resetGame();
                                }
                            }
                        }
                    }

                    this.pendingKey = 0;
                }

                // Only codes 16, 32 and 64 are dropped here. Branches that do not clear pendingKey
                // themselves leave codes 1, 2, 4 and 8 pending. On screens 5, 11 and 12 and the
                // map state, a held direction therefore keeps acting on every later call once the
                // 300 ms gate passes.
                if (this.pendingKey == 16 || this.pendingKey == 32 || this.pendingKey == 64) {
                    this.pendingKey = 0;
                }
            }

            if (this.keyHoldStart == 0L) {
                this.keyHoldStart = System.currentTimeMillis();
            }

        } else {
            keyHeldMs = 0;
        }
    }

    private void openOverlay(int overlayState)
    {
        // Only bits 0x600000 are compared, because 0x40000000 is always ORed in. This branch needs
        // 0x400000 set and 0x200000 clear; the next needs the reverse.
        if ((overlayState & 0x600000 | 0x40000000) == 1077936128)
        {
            overlayItems = new String[7];
            System.arraycopy(infoMenuItems, 0, overlayItems, 0, 7);
        }
        else if ((overlayState & 0x600000 | 0x40000000) == 1075838976)
        {
            overlayItems = new String[pauseMenuItems.length];
            System.arraycopy(pauseMenuItems, 0, overlayItems, 0, overlayItems.length);
            // the first line names the current screen
            if ((this.screenState & 0xFF) == 4)
            {
                overlayItems[0] = new StringBuffer()
                    .append(overlayItems[0]).append(' ').append(getText(252, false))
                    .toString();
            } else if ((this.screenState & 0xFFFF) == 2058)
            {
                overlayItems[0] = new StringBuffer()
                    .append(overlayItems[0]).append(' ').append(getText(255, false))
                    .toString();
            } else if ((this.screenState & 0xFFFF) == 266)
            {
                overlayItems[0] = new StringBuffer()
                    .append(overlayItems[0]).append(' ').append(getText(257, false))
                    .toString();
            } else if ((this.screenState & 0xFFFF) == 522)
            {
                overlayItems[0] = new StringBuffer()
                    .append(overlayItems[0]).append(' ').append(getText(256, false))
                    .toString();
            } else if ((this.screenState & 0xFFFF) == 778)
            {
                overlayItems[0] = new StringBuffer()
                    .append(overlayItems[0]).append(' ').append(getText(57, false))
                    .toString();
            } else if ((this.screenState & 0xFFFF) == 1034 && this.officerKind == 0)
            {
                overlayItems[0] = new StringBuffer()
                    .append(overlayItems[0]).append(' ').append(getText(60, false))
                    .toString();
            } else if ((this.screenState & 0xFFFF) == 1034 && this.officerKind == 1)
            {
                overlayItems[0] = new StringBuffer()
                    .append(overlayItems[0]).append(' ').append(getText(61, false))
                    .toString();
            } else if ((this.screenState & 0xFFFF) == 1034 && this.officerKind == 2)
            {
                overlayItems[0] = new StringBuffer()
                    .append(overlayItems[0]).append(' ').append(getText(62, false))
                    .toString();
            } else if ((this.screenState & 0xFFFF) == 1290)
            {
                overlayItems[0] = new StringBuffer()
                    .append(overlayItems[0]).append(' ').append(getText(253, false))
                    .toString();
            } else if ((this.screenState & 0xFFFF) == 1546)
            {
                overlayItems[0] = new StringBuffer()
                    .append(overlayItems[0]).append(' ').append(getText(254, false))
                    .toString();
            } else if ((this.screenState & 0xFFFF) == 1802)
            {
                overlayItems[0] = new StringBuffer()
                    .append(overlayItems[0]).append(' ').append(getText(44, false))
                    .toString();
            } else if ((this.screenState & 0xFFFF) == 9)
            {
                overlayItems[0] = new StringBuffer()
                    .append(overlayItems[0]).append(' ').append(getText(322, false))
                    .toString();
            } else if ((this.screenState & 0xFFFF) == 5)
            {
                overlayItems[0] = new StringBuffer()
                    .append(overlayItems[0]).append(' ').append(getText(258, false))
                    .toString();
            }
        }
        // The current grid is saved so that clearStateFlags can restore it when this overlay
        // closes.
        this.savedGridRows = this.gridRows;
        this.savedGridColumns = this.gridColumns;
        this.overlayItemCount = (byte) overlayItems.length;
        // One row per help line plus one more, capped at listSize + 1, with a single cell across.
        layoutGrid(Math.min(this.overlayItemCount, listSize) + 1, 1);
        setScreenState(overlayState);
    }

    private void returnToSavedState()
    {
        layoutGrid(Math.min(this.overlayItemCount, listSize) + 1, 1);
        setScreenState(this.returnState);
    }

    private void layoutGrid(int rowCount, int cellsPerRow)
    {
        // The first argument divides the height and the second the width, with a 3 pixel gap per
        // cell. With contentX 4 and two cells across, the width is (176 - 8 - 3) / 2 = 82.
        if (rowCount > 0 || cellsPerRow > 0)
        {
            this.gridCellWidth = (screenWidth - this.contentX - this.contentX
                - (cellsPerRow - 1) * 3) / cellsPerRow;
            this.gridCellHeight = (screenHeight - this.gridOffsetY - this.listTop
                - bottomMargin - rowCount * 3) / rowCount;
            this.gridRows = rowCount;
            this.gridColumns = cellsPerRow;
        }
    }

    private void clearStateFlags(int flagsToClear)
    {
        // The saved grid is restored only when bit 30 is set and bit 31 is clear.
        if ((this.screenState & 0x40000000) == 1073741824
            && (this.screenState & 0x80000000) != Integer.MIN_VALUE)
        {
            this.compactLayout = false;
            layoutGrid(this.savedGridRows, this.savedGridColumns);
        }
        this.clockPaused = false;
        // The remaining flags are passed on with every bit in flagsToClear removed.
        setScreenState(this.screenState & ~flagsToClear);
    }

    /**
     * This keeps cursorX inside [0, limit) by wrapping and keeps cursorY as the top of a window of
     * offset rows that holds cursorX. With limit 10 and offset 4, stepping back from 0 gives
     * cursorX 9 and cursorY 6.
     */
    private void wrapCursor(byte limit, byte windowRows) {
        if (this.cursorX < 0) {
            this.cursorX = (byte) (limit - 1);
            this.cursorY = (byte) (limit - windowRows);
        } else if (this.cursorX >= limit) {
            this.cursorX = 0;
            this.cursorY = 0;
        }
        if (this.cursorX - this.cursorY >= windowRows) this.cursorY =
            (byte) (this.cursorX - windowRows + 1);
        else if (this.cursorX - this.cursorY < 0) {
            this.cursorY = this.cursorX;
        }
    }

    private static int computeShipValue()
    {
        if (activeShip >= 0) {
            // Value starts at the price field [8] in thousands, scaled by the ratio of [12] to
            // [11] and by 3/4; with 5, 80 and 100 it is 5000 * 80 * 3 / 100 / 4 = 3000. [11] must
            // not be zero.
            int hullValue = playerStats[8] * 1000 * playerStats[12] * 3 / playerStats[11] / 4;
            int crewAdjusted;
            // Each unit of [5] below the ship's stock level costs 200. At or above it the
            // difference is zero or negative and is scaled by 192/256, so a difference of -2 adds
            // -300.
            if (playerStats[5] < shipTypeStats[15 * activeShip + 5])
            { crewAdjusted = hullValue - 200 * (shipTypeStats[15 * activeShip + 5] - playerStats[5]); }
            else
            { crewAdjusted = hullValue + (200 * (shipTypeStats[15 * activeShip + 5] - playerStats[5]) * 192 >> 8); }
            int gunAdjusted;
            if (playerStats[7] < shipTypeStats[15 * activeShip + 7])
            { gunAdjusted = crewAdjusted - 100 * (shipTypeStats[15 * activeShip + 7] - playerStats[7]); }
            else
            { gunAdjusted = crewAdjusted + (100 * (shipTypeStats[15 * activeShip + 7] - playerStats[7]) * 192 >> 8); }
            return gunAdjusted;
        } else {
            return 0;
        }
    }

    private int computeCreditLimit()
    {
        int limit = computeShipValue();
        for (int port = 0; port < 45; port++)
        {
            // Deposits are valued at 192/256 = 3/4, so 1000 counts as 750. The total is then scaled by
            // the rank's percentage.
            limit += deposits[port] * 192 >> 8;
        }

        return limit * rankPercents[rankIndex] / 100;
    }

    private void adjustAmount()
    {
        if ((this.screenState & 0x1000080A) != 268437514 || canBorrow)
        {
            // Key 8 raises the amount by 1000 up to its limit and key 4 lowers it by 1000 down to
            // 0. With 2500 money and 2000 already set, a raise gives 2500.
            if (pendingKey == 8)
            {
                if (bankItems[cursorX].equals(depositLabel))
                {
                    if (money > bankAmounts[cursorX] + 1000)
                    {
                        bankAmounts[cursorX] += 1000;
                    }
                    else if (money > bankAmounts[cursorX])
                    {
                        bankAmounts[cursorX] = money;
                    }
                }
                else if (bankItems[cursorX].equals(withdrawLabel))
                {
                    if (deposits[currentPort] > bankAmounts[cursorX] + 1000)
                    {
                        bankAmounts[cursorX] += 1000;
                    }
                    else if (deposits[currentPort] > bankAmounts[cursorX])
                    {
                        bankAmounts[cursorX] = deposits[currentPort];
                    }
                }
                else if (bankItems[cursorX].equals(takeLoanLabel))
                {
                    if (computeCreditLimit() > bankAmounts[cursorX] + 1000)
                    {
                        bankAmounts[cursorX] += 1000;
                    }
                    else if (computeCreditLimit() > bankAmounts[cursorX])
                    {
                        bankAmounts[cursorX] = computeCreditLimit();
                    }
                }
            }
            else if (pendingKey == 4)
            {
                if (bankAmounts[cursorX] > 1000)
                {
                    bankAmounts[cursorX] -= 1000;
                }
                else if (bankAmounts[cursorX] > 0)
                {
                    bankAmounts[cursorX] = 0;
                }
            }
        }
    }

    private void settleBankAction() {
        // The branches test full bit patterns in order, so flags that match the first mask never
        // reach the deposit branches. An elapsed time of 45000 ms gives a due time of 3 * 20000 =
        // 60000.
        if ((screenState & 0x1000080A) == 268437514 && canBorrow)
        {
            loans[currentPort] = bankAmounts[2];
            money += bankAmounts[2];
            // due time rounded up to the next 20 second step
            loanTimes[townRegions[currentPort]] = (int) (elapsedMillis / 20000L + 1L) * 20000;
        }
        else if ((screenState & 0x1000080A) == 268437514 && !canBorrow)
        {
            money -= bankAmounts[2];
            loans[currentPort] = 0;
            loanTimes[townRegions[currentPort]] = 0L;
        }
        else if ((screenState & 0x400080A) == 67110922)
        {
            deposits[currentPort] += bankAmounts[1];
            money -= bankAmounts[1];
        } else if ((screenState & 0x800080A) == 134219786) {
            deposits[currentPort] -= bankAmounts[0];
            money += bankAmounts[0];
        }
        // Amounts are cleared after every call, even when no branch matched.
        for (int j = 0; j < bankAmounts.length; j++) {
            bankAmounts[j] = 0;
        }

        openBank();
    }

    /**
     * Opens the bank: withdraw, deposit, and a loan where none runs at this port, otherwise its
     * repayment at computeLoanDue.
     */
    private void openBank() {
        canBorrow = loans[currentPort] == 0;
        bankItems = new String[] { withdrawLabel, depositLabel, canBorrow ? takeLoanLabel : repayLoanLabel };
        bankAmounts = new int[bankItems.length];
        if (!canBorrow) {
            bankAmounts[2] = computeLoanDue(currentPort);
        }
        layoutGrid(bankItems.length, 1);
        setScreenState(2058);
    }

    // What is owed on the loan taken at port: the sum with its region's interest, 0 without one.
    private static int computeLoanDue(byte port) {
        return loans[port] * (100 + loanInterestPercents[townRegions[port]]) / 100;
    }

    private void offerShipPurchase()
    {
        if (activeShip != -1)
        {
            showDialog(getText(8, false), okButtons, false, Integer.MIN_VALUE);
            return;
        }
        // The checks run in order: owning a ship, then a load larger than the new hold, then too
        // little money.
        if (playerStats[10] > shipTypeStats[15 * shownShipType + 0])
        {
            showDialog(getText(9, false), yesNoButtons, false, -2147287040);
            return;
        }
        if (money < shipTypeStats[15 * shownShipType + 8] * 1000)
        {
            showDialog(getText(10, false), okButtons, false, Integer.MIN_VALUE);
            return;
        }
        showDialog(getText(11, false), yesNoButtons, false, -2147287040);
    }

    private void purchaseShip() {
        short[] shipStats = new short[15];
        // The row is copied so that loadShip reads a separate 15 entry array.
        System.arraycopy(shipTypeStats, 15 * shownShipType, shipStats, 0, 15);
        loadShip(shipStats, shownShipType);
        // This charge runs after loadShip, so [8] is already the new ship's price field.
        money -= playerStats[8] * 1000;
        openShipyard();
        showDialog(getText(12, false), okButtons, false, Integer.MIN_VALUE);
    }

    private static void loadShip(short[] shipStats, byte shipType)
    {
        // The old load is read before the copy overwrites index 10.
        short oldLoad = playerStats[10];
        System.arraycopy(shipStats, 0, playerStats, 0, 15);
        if (oldLoad > playerStats[0])
        {
            // the new hold is smaller: drop the cargo that no longer fits
            short excessLoad = (short) (oldLoad - playerStats[0]);
            playerStats[10] = playerStats[0];
            // Excess cargo is removed from the lowest goods index first. An old load of 50 in a
            // hold of 30 takes 20 units from slot 0, then from the following slots.
            for (int i = 0; i < 12; i++)
            {
                if (excessLoad <= cargoAmounts[i]) {
                    cargoAmounts[i] -= excessLoad;
                    break;
                }
                excessLoad -= cargoAmounts[i];
                cargoAmounts[i] = 0;
            }

        } else
        {
            playerStats[10] = oldLoad;
        }
        activeShip = shipType;
    }

    private void sellShip() {
        clearStateFlags(-2147221504);
        // The resale value must be taken before activeShip becomes -1, because computeShipValue
        // returns 0 for a negative ship.
        money += computeShipValue();
        activeShip = -1;
        showDialog(getText(13, false), okButtons, false, Integer.MIN_VALUE);
    }

    private void repairShip() {
        clearStateFlags(-2147155968);
        money -= computeRepairCost();
        // Setting [12] equal to [11] makes the ratio in computeShipValue and the stat formulas
        // exactly 1.
        playerStats[12] = playerStats[11];
        showDialog(getText(14, false), okButtons, false, Integer.MIN_VALUE);
    }

    // The repair costs what the damage takes off the ship's value in computeShipValue.
    private static int computeRepairCost() {
        return playerStats[8] * 1000 * (playerStats[11] - playerStats[12]) * 3 / playerStats[11] / 4;
    }

    // A damaged ship is offered a repair first (id 5) when the money covers it, else the sale (id 4).
    private void offerRepairOrSale() {
        if (playerStats[12] < playerStats[11] && money >= computeRepairCost()) {
            showDialog(getText(1, false) + ' ' + computeRepairCost() + getText(126, false) + '?', yesNoButtons, false, -2147155968);
        } else {
            showDialog(getText(2, false) + ' ' + computeShipValue() + getText(126, false) + '?', yesNoButtons, false, -2147221504);
        }
    }

    private void adjustUpgrade() {
        if (cursorX == 0)
        {
            // Slot 0 ranges over [4] to [3], costs 200 to raise and refunds 150 to lower.
            if (pendingKey == 8 && playerStats[5] < playerStats[3] && money >= 200)
            {
                playerStats[5]++;
                money -= 200;
            }
            else if (pendingKey == 4 && playerStats[5] > playerStats[4])
            {
                playerStats[5]--;
                money += 150;
            }
            // [13] follows [5] by the same offset from the ship's stock values. With a stock [5]
            // of 5 and a stock [13] of 10, a [5] of 7 gives 12.
            if (playerStats[5] > shipTypeStats[15 * activeShip + 5]) playerStats[13] =
                (short) (shipTypeStats[15 * activeShip + 13] + (playerStats[5]
                    - shipTypeStats[15 * activeShip + 5]));
            else
                if (playerStats[5] < shipTypeStats[15 * activeShip + 5])
                    playerStats[13] = (short) (shipTypeStats[15 * activeShip + 13]
                        - (shipTypeStats[15 * activeShip + 5] - playerStats[5]));
                else
                    playerStats[13] = shipTypeStats[15 * activeShip + 13];
        } else
        if (cursorX == 1) {
            // Slot 1 ranges over 0 to [6], costs 100 and refunds 75.
            if (pendingKey == 8 && playerStats[7] < playerStats[6] && money >= 100)
            {
                playerStats[7]++;
                money -= 100;
            }
            else if (pendingKey == 4 && playerStats[7] > 0)
            {
                playerStats[7]--;
                money += 75;
            }
        }
    }

    private void tradeGoods() {
        keyHeldMs = (int) (keyHeldMs + clockDelta);
        int step;
        // trade in steps of five once the key has been held long enough
        if (keyHeldMs > 700) step = 5;
        else
            step = 1;
        // Port stock is kept as 12 goods per port, so entries are indexed port * 12 + good.
        short stock = portStock[currentPort * 12 + cursorX];
        if (pendingKey == 4 && cargoAmounts[cursorX] > 0)
        {
            // If the step of five cannot be met, the trade falls back to a single unit.
            if (cargoAmounts[cursorX] - step < 0) step = 1;
            stock += step;
            playerStats[10] -= step;
            cargoAmounts[cursorX] -= step;
            // Sales pay 95 percent, truncated. Five units at 37 pay 5 * 37 * 95 / 100 = 175.
            money += step * marketPrices[currentPort * 12 + cursorX] * 95 / 100;
        } else
            if (pendingKey == 8 && stock > 0 && playerStats[10] < playerStats[0]
                && money >= marketPrices[currentPort * 12 + cursorX])
            {
                // A step of five needs enough port stock, enough hold room and enough money for
                // every unit. Otherwise only one unit is bought.
                if (stock < step || playerStats[10] + step > playerStats[0]
                    || money < marketPrices[currentPort * 12 + cursorX] * step) step = 1;
                stock -= step;
                playerStats[10] += step;
                cargoAmounts[cursorX] += step;
                money -= step * marketPrices[currentPort * 12 + cursorX];
            }
        portStock[currentPort * 12 + cursorX] = stock;
        updatePriceLevel(currentPort, cursorX);
    }

    private int layoutCell(int column, int row, int[] bounds) {
        bounds[0] = contentX + 1 + (gridCellWidth + 3) * column;
        int height;
        // A row of -1 selects the header strip at listTop with height gridOffsetY. The return value
        // is the cell height, and bounds receives x and y. With contentX 4 and width 82, cell 1
        // starts at x 90.
        if (row != -1) {
            bounds[1] = listTop + gridOffsetY + 3 + (gridCellHeight + 3) * row;
            height = gridCellHeight;
        } else {
            bounds[1] = listTop;
            height = gridOffsetY;
        }
        return height;
    }

    private static void rollOfficerOffers() {
        for (int i = 0; i < offerBonuses.length; i++) {
            offerBonuses[i] = (byte) randomInt(1, 16);
            // Each slot adds a bonus to one of three base values, chosen by i % 3. Base 60,
            // percent 10 and roll 100 give 60 + 10 * 60 * 100 / 100 / 6 = 160.
            offerWages[i] = (short) (baseWages[i % 3]
                + offerBonuses[i] * baseWages[i % 3] * randomInt(85, 115) / 100 / 6);
        }

    }

    private void hireOfficer() {
        // Each port has 3 by 3 slots, with cursorX choosing the row and officerKind the column. The
        // slot's roll is exchanged with the one held in officerBonuses.
        int offerIndex = currentPort * 3 * 3 + officerKind + cursorX * 3;
        short hiredBonus = (short) officerBonuses[officerKind];
        officerBonuses[officerKind] = offerBonuses[offerIndex];
        offerBonuses[offerIndex] = (byte) hiredBonus;
        short hiredWage = officerWages[officerKind];
        officerWages[officerKind] = offerWages[offerIndex];
        offerWages[offerIndex] = hiredWage;
    }

    private static int computeMaxSpeed(short[] shipStats) {
        // Each stat is scaled by the ratio of [12] to [11] and by its officer bonus, with 1 added.
        // Values 10, 80 and 100 with bonus 20 give 1 + 960 / 100 = 10.
        return 1 + shipStats[13] * shipStats[12] * (100 + officerBonuses[2]) / 100 / shipStats[11];
    }

    private static int computeFirepower(short[] shipStats) {
        return 1 + shipStats[7] * shipStats[12] * (100 + officerBonuses[1]) / 100 / shipStats[11];
    }

    private static int computeTurnRate(short[] shipStats) {
        return 1 + shipStats[14] * shipStats[12] * (100 + officerBonuses[0]) / 100 / shipStats[11];
    }

    private void loadPortImage() {
        // Old images are dropped first so that they can be collected before the new one is
        // allocated.
        clearImages();
        String imagePath;
        if (townRegions[currentPort] == 0)
        { imagePath = "/port1.png"; }
        else
        if (townRegions[currentPort] == 1)
        { imagePath = "/port3.png"; }
        else
        { imagePath = "/port2.png"; }
        try
        { portImage = Image.createImage(imagePath); }
        catch (Exception exception) { }
        currentImagePath = imagePath;
    }

    private void loadBackdrop(String imagePath) {
        clearImages();
        try
        { backdropImage = Image.createImage(imagePath); }
        catch (Exception exception) { }
        currentImagePath = imagePath;
    }

    private void loadMapImage() {
        clearImages();
        try
        { mapImage = Image.createImage("/map.png"); }
        catch (IOException ioexception) { }
        currentImagePath = "/map.png";
    }

    private void buildSeaBackground() {
        clearImages();
        Glyph tile = fontImages[211];
        backBuffer = Image.createImage(screenWidth - 6, viewHeight - 3);
        backGraphics = backBuffer.getGraphics();
        int tileWidth = tile.width;
        int tileHeight = tile.height;
        // One extra tile per axis covers the remainder. A 170 pixel width with 16 pixel tiles
        // needs 11 columns.
        int tilesAcross = backBuffer.getWidth() / tileWidth + 1;
        int tilesDown = backBuffer.getHeight() / tileHeight + 1;
        // tile the whole buffer with the sea glyph
        for (int tileColumn = 0; tileColumn < tilesAcross; tileColumn++) {
            for (int tileRow = 0; tileRow < tilesDown; tileRow++)
            { drawGlyph(backGraphics, 211, 1, tileColumn * tileWidth, tileRow * tileHeight); }

        }

        scrollY = scrollX = 0;
        currentImagePath = "/sea.png";
    }

    private static void clearImages() {
        mapImage = null;
        portImage = null;
        backdropImage = null;
        backBuffer = null;
        backGraphics = null;
    }

    private void resetGame() {
        resetState();
    }

    private void resetState() {
        tutorialActive = false;
        compactLayout = false;
        mainMenuCursor = 0;
        setScreenState(2);
    }

    private void shutdown() {
        saveSettings();
        running = false;
    }

    private void buildMenu() {
        mainMenuItems = new String[] {
            newGameLabel, loadGameLabel, tutorialLabel, highScoresLabel, aboutLabel,
            exitGameLabel
        };
        // The cursor is clamped because it may point past a shorter list.
        mainMenuCursor = (byte) clamp(mainMenuCursor, 0, mainMenuItems.length - 1);
    }

   // Switches to the given screen state, advancing the tutorial steps while they are active;
   // returns the previous state, or -1 when the state was not changed.
   private int setScreenState(int newState) {
      int previousState = -1;
      int stepDone = 0;
      String message = null;
      if (this.tutorialActive
         && ((newState & -2147483648) != Integer.MIN_VALUE
                && (this.screenState & -2147483648) != Integer.MIN_VALUE
                && (newState & 50397183) != (this.screenState & 50397183)
             || (newState & 2031616 | -2147483648) == -2147221504)
         && (newState & 1073741824) != 1073741824
         && (this.screenState & 1073741824) != 1073741824
         && !this.compactLayout
         && (this.screenState & 0xFFFF) != 1034
         && (newState & 0xFFFF) != 1034) {
         // Tutorial gate: reached only while tutorialActive is set, neither state carries bit 30,
         // compactLayout is off and neither low 16 bits equal 1034. It also needs either two plain
         // states (bit 31 clear in both) that differ under mask 50397183 (0x0300FFFF: low 16 bits
         // plus bits 24-25), or a new state whose bits 16-20 with bit 31 forced on equal
         // 0x80040000.
         stepDone = 0;
         // tutorialStep of -1 is the opening step; its message shows the current money.
         if (this.tutorialStep + 1 == 0) {
            stepDone = 1;
            message = this.getText(276, false) + ' ' + money + ' ' + this.getText(277, false);
         } else {
            // Step 0 at port 0: while the 8.8 fixed-point position matches the port's coordinate
            // pair, the change is swallowed and day events run instead. For example, pointerX 2560 >>
            // 8 gives 10, compared with portCoords[0].
            if (this.tutorialStep == 0
               && this.currentPort == 0
               && this.pointerX >> 8 == portCoords[this.currentPort << 1]
               && this.pointerY >> 8 == portCoords[(this.currentPort << 1) + 1]
               && (newState & 0xFFFF) == this.tutorialStates[this.tutorialStep]) {
               this.arriveInPort();
               return -1;
            }
            // tutorialStates[tutorialStep + 1] holds the state expected for the next step. Steps run up
            // to 26, so tutorialStates needs at least 27 entries. Some steps compare the low 16 bits,
            // others mask 50397183 or bits 16-20 with bit 31.
            if (this.tutorialStep + 1 == 1 && (newState & 0xFFFF) == this.tutorialStates[this.tutorialStep + 1]) {
               stepDone = 1;
               message = this.getText(278, false);
            } else if (this.tutorialStep + 1 == 2 && (newState & 0xFFFF) == this.tutorialStates[this.tutorialStep + 1]) {
               stepDone = 1;
               message = this.getText(279, false);
            } else if (this.tutorialStep + 1 == 3
               && (newState & 2031616 | -2147483648) == this.tutorialStates[this.tutorialStep + 1]) {
               stepDone = 1;
            } else if (this.tutorialStep + 1 == 4
               && (newState & 0xFFFF) == this.tutorialStates[this.tutorialStep + 1]
               && activeShip == -1) {
               stepDone = 1;
            } else if (this.tutorialStep + 1 == 5
               && (newState & 0xFFFF) == this.tutorialStates[this.tutorialStep + 1]
               && activeShip != -1) {
               stepDone = 1;
               message = this.getText(280, false);
            } else if (this.tutorialStep + 1 == 6 && (newState & 0xFFFF) == this.tutorialStates[this.tutorialStep + 1]) {
               stepDone = 1;
            } else if (this.tutorialStep + 1 == 7 && (newState & 0xFFFF) == this.tutorialStates[this.tutorialStep + 1]) {
               stepDone = 1;
               message = this.getText(281, false);
            } else if (this.tutorialStep + 1 == 8 && (newState & 0xFFFF) == this.tutorialStates[this.tutorialStep + 1]) {
               stepDone = 1;
               message = this.getText(282, false);
            } else if (this.tutorialStep + 1 == 9 && (newState & 0xFFFF) == this.tutorialStates[this.tutorialStep + 1]) {
               stepDone = 1;
               message = this.getText(283, false);
            } else if (this.tutorialStep + 1 == 10 && (newState & 0xFFFF) == this.tutorialStates[this.tutorialStep + 1]) {
               stepDone = 1;
               message = this.getText(284, false);
            } else if (this.tutorialStep + 1 == 11 && (newState & 0xFFFF) == this.tutorialStates[this.tutorialStep + 1]) {
               stepDone = 1;
               if (this.jobTaken) {
                  message = this.getText(307, false);
               } else {
                  message = this.getText(285, false);
               }
            } else if (this.tutorialStep + 1 == 12
               && (newState & 0xFFFF) == this.tutorialStates[this.tutorialStep + 1]
               && this.jobTaken) {
               stepDone = 1;
               message = this.getText(286, false);
            } else if (this.tutorialStep + 1 == 13 && (newState & 0xFFFF) == this.tutorialStates[this.tutorialStep + 1]) {
               stepDone = 1;
               message = this.getText(287, false);
            } else if (this.tutorialStep + 1 == 14
               && (newState & 0xFFFF) == this.tutorialStates[this.tutorialStep + 1]
               && loans[0] != 0) {
               stepDone = 1;
               message = this.getText(288, false);
            } else if (this.tutorialStep + 1 == 15 && (newState & 0xFFFF) == this.tutorialStates[this.tutorialStep + 1]) {
               stepDone = 1;
               message = this.getText(289, false);
            } else if (this.tutorialStep + 1 == 16 && (newState & 0xFFFF) == this.tutorialStates[this.tutorialStep + 1]) {
               stepDone = 1;
               message = this.getText(290, false) + ' ';
               if (this.jobTaken) {
                  message = message + this.getText(308, false);
               }
            } else if (this.tutorialStep + 1 == 17
               && (newState & 50397183) == this.tutorialStates[this.tutorialStep + 1]) {
               stepDone = 1;
               message = this.getText(291, false);
            } else if (this.tutorialStep + 1 == 18
               && (newState & 50397183) == this.tutorialStates[this.tutorialStep + 1]
               && this.currentPort == 10
               && this.pointerX >> 8 == portCoords[this.currentPort << 1]
               && this.pointerY >> 8 == portCoords[(this.currentPort << 1) + 1]) {
               stepDone = 1;
               this.tutorialForcesEncounter = true;
            } else if (this.tutorialStep + 1 == 19 && (newState & 50397183) == this.tutorialStates[this.tutorialStep + 1]) {
               stepDone = 1;
               this.tutorialForcesEncounter = false;
               message = this.getText(292, false);
            } else if (this.tutorialStep + 1 == 20 && (newState & 50397183) == this.tutorialStates[this.tutorialStep + 1]) {
               stepDone = 1;
               message = this.getText(293, false);
            } else if (this.tutorialStep + 1 == 21
               && (newState & 50397183) == this.tutorialStates[this.tutorialStep + 1]
               && this.currentPort == 10
               && this.pointerX >> 8 == portCoords[this.currentPort << 1]
               && this.pointerY >> 8 == portCoords[(this.currentPort << 1) + 1]) {
               stepDone = 1;
            } else {
               // At step 21, standing at port 10, repeating that step's own low-16-bit state is
               // ignored silently and the state stays as it is.
               if (this.tutorialStep == 21
                  && this.currentPort == 10
                  && this.pointerX >> 8 == portCoords[this.currentPort << 1]
                  && this.pointerY >> 8 == portCoords[(this.currentPort << 1) + 1]
                  && (newState & 0xFFFF) == (this.tutorialStates[this.tutorialStep] & 0xFFFF)) {
                  return -1;
               }
               if (this.tutorialStep + 1 == 22
                  && (newState & 50397183) == this.tutorialStates[this.tutorialStep + 1]) {
                  stepDone = 1;
                  message = this.getText(294, false);
               } else if (this.tutorialStep + 1 == 23
                  && (newState & 50397183) == this.tutorialStates[this.tutorialStep + 1]) {
                  stepDone = 1;
               } else if (this.tutorialStep + 1 == 24
                  && (newState & 50397183) == this.tutorialStates[this.tutorialStep + 1]) {
                  stepDone = 1;
                  StringBuffer buffer = new StringBuffer();
                  this.tutorialShowsRank = true;
                  this.appendRankUpdate(buffer);
                  // Text 295 follows the rank update only when appendRankUpdate wrote something;
                  // otherwise text 296 stands alone.
                  if (buffer.length() > 0) {
                     buffer.append('\n').append(this.getTextChars(295, false));
                  } else {
                     buffer.append(this.getTextChars(296, false));
                  }

                  buffer.append('\n').append(this.getTextChars(297, false));
                  message = buffer.toString();
               } else if (this.tutorialStep + 1 == 25
                  && (newState & 50397183) == this.tutorialStates[this.tutorialStep + 1]) {
                  stepDone = 1;
               } else if (this.tutorialStep + 1 == 26
                  && (newState & 50397183) == this.tutorialStates[this.tutorialStep + 1]) {
                  stepDone = 1;
                  this.tutorialFinished = true;
                  message = this.getText(298, false);
               } else if ((newState & 0xFFFF) != this.tutorialStates[this.tutorialStep + 1]) {
                  // The cursor returns to its base cell and step 0 only when the current state has
                  // both bit 24 and bit 2 set (mask 16777220 = 0x01000004).
                  if ((this.screenState & 16777220) == 16777220) {
                     this.routeEndX = this.shipX;
                     this.routeEndY = this.shipY;
                     this.routeTime = 0;
                  }

                  stepDone = 0;
               }
            }
         }

         // Any gated change that does not match the next expected step shows text 299. The change
         // is then refused by the state update below unless it only drops layer bits.
         if (stepDone == 0) {
            message = this.getText(299, false);
         }
      }

      // Low byte 2 always rebuilds the menu and skips cursor save and restore.
      if ((newState & 255) == 2) {
         this.buildMenu();
      } else if (((!this.tutorialActive || stepDone != 0 || this.compactLayout)
                && (newState & 65280) != (this.screenState & 65280)
             || (newState & 1073741824) == 1073741824
             || (this.screenState & 1073741824) == 1073741824
             || (newState & 0xFFFF) == 1034
             || (this.screenState & 0xFFFF) == 1034)
         && (this.screenState & -2147483648) != Integer.MIN_VALUE
         && (newState & -2147483648) != Integer.MIN_VALUE) {
         // Cursor positions are kept per state as one Short: cursorY << 8 | cursorX. For example,
         // X 3 and Y 2 store 515 and restore as 3 and 2. Keys are fresh Integer objects; Hashtable
         // matches them by value.
         Integer key = new Integer(newState);
         // Returning to a saved low-byte-10 state outside compact layout restores the cursor and
         // drops the saved entry, so each position is restored once.
         if ((newState & 255) == 10 && !this.compactLayout && this.savedStates.containsKey(key)) {
            Short saved = (Short)this.savedStates.get(key);
            this.cursorX = (byte)(saved.shortValue() & 255);
            this.cursorY = (byte)(saved.shortValue() >> 8 & 255);
            this.savedStates.remove(key);
         } else if ((newState & 255) == 10
            && (newState & 1073741824) != 1073741824
            && this.compactLayout
            && this.savedStates.containsKey(key)) {
            // In compact layout the saved entry for the target is kept. The current cursor is
            // stored under the current state and the cursor starts at 0,0.
            this.savedStates
               .put(new Integer(this.screenState), new Short((short)(this.cursorY << 8 | this.cursorX & 255)));
            this.cursorX = 0;
            this.cursorY = 0;
         } else if ((newState & 1073741824) == 1073741824 && this.savedStates.containsKey(key)) {
            Short saved = (Short)this.savedStates.get(key);
            this.cursorX = (byte)(saved.shortValue() & 255);
            this.cursorY = (byte)(saved.shortValue() >> 8 & 255);
            this.savedStates.remove(key);
         } else if (!this.savedStates.containsKey(key)
            && ((this.screenState & 255) == 10 || (this.screenState & 1073741824) == 1073741824)) {
            this.savedStates
               .put(new Integer(this.screenState), new Short((short)(this.cursorY << 8 | this.cursorX & 255)));
            this.cursorX = 0;
            this.cursorY = 0;
         } else {
            this.cursorX = 0;
            this.cursorY = 0;
         }
      }

      // A bit-31 state is ORed on top of the current one rather than replacing it, so the lower
      // state survives in the other bits. In the tutorial this is allowed only on a matched step
      // or when the new state is not the 0x80040000 form.
      if ((newState & -2147483648) == Integer.MIN_VALUE
         && (this.screenState & -2147483648) != Integer.MIN_VALUE
         && (!this.tutorialActive
            || stepDone != 0
            || this.tutorialActive && (newState & 2031616 | -2147483648) != -2147221504)) {
         this.clockPaused = true;
         this.dialogButtonIndex = 0;
         previousState = this.screenState;
         // Plain OR, so a later replacement or the masked update above is needed to remove the bit
         // again.
         this.screenState |= newState;
      } else if ((newState & 1073741824) == 1073741824
         && (this.screenState & 1073741824) != 1073741824
         && !this.compactLayout) {
         // Bit 30 layers the same way and also switches to compact layout, which changes how
         // cursor positions are saved.
         this.compactLayout = true;
         this.clockPaused = true;
         previousState = this.screenState;
         this.screenState |= newState;
      } else if (this.tutorialActive
         && stepDone == 0
         && !this.compactLayout
         && (this.screenState & 0xFFFF) != 1034
         && (newState & 0xFFFF) != 1034
         && (newState & 469762048) == 0
         && (this.screenState & 469762048) == 0) {
         // Mask 1057030143 (0x3F00FFFF) ignores bits 16-23, 30 and 31. While a step is unmatched,
         // the state may only change when the current state carries bit 31 or bit 30 and the rest
         // stays equal. Every other change is dropped with previousState left at -1.
         if ((newState & 1057030143) == (this.screenState & 1057030143)
            && ((this.screenState & -2147483648) == Integer.MIN_VALUE
               || (this.screenState & 1073741824) == 1073741824)) {
            previousState = this.screenState;
            this.screenState = newState;
         }
      } else {
         // Entering low byte 9, 4 or 5 forgets every saved cursor position.
         if ((newState & 255) == 9 || (newState & 255) == 4 || (newState & 255) == 5) {
            this.savedStates.clear();
         }

         previousState = this.screenState;
         this.screenState = newState;
         // Hints appear only outside the tutorial. Each shows once, per its shownHints flag, so
         // shownHints needs 12 entries. At most one hint appears per call, the first match in this
         // order.
         if (hintsEnabled && !this.tutorialActive) {
            String hint = null;
            if (!this.shownHints[0] && (this.screenState & 255) == 4) {
               hint = this.getText(259, false);
               this.shownHints[0] = true;
            } else if (!this.shownHints[1] && (this.screenState & 0xFFFF) == 2058) {
               hint = this.getText(264, false);
               this.shownHints[1] = true;
            } else if (!this.shownHints[2] && (this.screenState & 0xFFFF) == 266) {
               hint = this.getText(270, false);
               this.shownHints[2] = true;
            } else if (!this.shownHints[3] && (this.screenState & 0xFFFF) == 522) {
               hint = this.getText(265, false);
               this.shownHints[3] = true;
            } else if (!this.shownHints[4] && (this.screenState & 0xFFFF) == 778) {
               hint = this.getText(266, false);
               this.shownHints[4] = true;
            } else if (!this.shownHints[5] && (this.screenState & 0xFFFF) == 1034 && this.officerKind == 0) {
               hint = this.getText(267, false);
               this.shownHints[5] = true;
            } else if (!this.shownHints[6] && (this.screenState & 0xFFFF) == 1034 && this.officerKind == 1) {
               hint = this.getText(268, false);
               this.shownHints[6] = true;
            } else if (!this.shownHints[7] && (this.screenState & 0xFFFF) == 1034 && this.officerKind == 2) {
               hint = this.getText(269, false);
               this.shownHints[7] = true;
            } else if (!this.shownHints[8] && (this.screenState & 0xFFFF) == 1290) {
               hint = this.getText(261, false);
               this.shownHints[8] = true;
            } else if (!this.shownHints[9] && (this.screenState & 0xFFFF) == 1546 && !this.compactLayout) {
               hint = this.getText(263, false);
               this.shownHints[9] = true;
            } else if (!this.shownHints[10] && (this.screenState & 0xFFFF) == 1802) {
               hint = this.getText(262, false);
               this.shownHints[10] = true;
            } else if (!this.shownHints[11] && (this.screenState & 0xFFFF) == 9) {
               hint = this.getText(260, false);
               this.shownHints[11] = true;
            }

            if (hint != null) {
               this.showDialog(hint, okButtons, true, Integer.MIN_VALUE);
            }
         }
      }

      if (this.tutorialActive) {
         // The step counter advances only after the checks above have used the old value.
         if (stepDone != 0) {
            this.tutorialStep++;
         }

         if (message != null) {
            this.showDialog(message, okButtons, true, Integer.MIN_VALUE);
         }
      }

      // Backgrounds load only when the state actually changed, and only if a different image is
      // current, which avoids reloading. Any of the three port images counts as current for low
      // byte 9.
      if (previousState != -1) {
         if ((this.screenState & 1073741824) == 1073741824
            || (this.screenState & 255) == 10
            || (this.screenState & 255) == 11
            || (this.screenState & 255) == 12) {
            if (!currentImagePath.equals("/back.png")) {
               this.loadBackdrop("/back.png");
            }
         } else if ((this.screenState & 255) == 4) {
            if (!currentImagePath.equals("/map.png")) {
               this.loadMapImage();
            }
         } else if ((this.screenState & 255) == 2) {
            if (!currentImagePath.equals("/cover.png")) {
               this.loadBackdrop("/cover.png");
            }
         } else if ((this.screenState & 255) == 9) {
            if (!currentImagePath.equals("/port1.png")
               && !currentImagePath.equals("/port2.png")
               && !currentImagePath.equals("/port3.png")) {
               this.loadPortImage();
            }
         } else if ((this.screenState & 255) == 5 && !currentImagePath.equals("/sea.png")) {
            this.buildSeaBackground();
         }
      }

      return previousState;
   }

   private void drawMainMenu(Graphics graphics) {
      this.drawText(
         graphics,
         (screenWidth - measureText(this.mainMenuItems[this.mainMenuCursor]) + 1) / 2,
         mainMenuY,
         fontImages,
         this.mainMenuItems[this.mainMenuCursor],
         true
      );
      // Both arrow glyphs are centred vertically on the text line height.
      this.drawGlyph(graphics, 227, 1, leftArrowX, mainMenuY + (lineHeight - glyphs[227].height >> 1));
      this.drawGlyph(graphics, 228, 1, rightArrowX, mainMenuY + (lineHeight - glyphs[228].height >> 1));
   }

   private void drawDialog(Graphics graphics) {
      byte top = panelY;
      // Reset the clip first: drawFrame below narrows it to the panel, and the previous frame's
      // clip would otherwise hide the frame itself.
      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.setColor(13598757);
      graphics.fillRect(this.panelX, top, this.panelWidth, this.panelHeight);
      drawFrame(graphics, this.panelX, top, this.panelWidth, this.panelHeight, true);
      this.drawGlyph(graphics, 201, 1, this.panelX + this.decor1X, top + this.decor1Y);
      this.drawGlyph(graphics, 200, 1, this.panelX + this.decor2X, top + this.decor2Y);
      this.drawGlyph(graphics, 202, 1, this.panelX + this.decor3X, top + this.decor3Y);
      this.drawGlyph(graphics, 209, 1, this.panelX + this.decor4X, top + this.decor4Y);
      this.drawGlyph(graphics, 208, 1, this.panelX + this.decor5X, top + this.decor5Y);
      int headerWidth;
      if (this.hasIcon) {
         this.drawGlyph(graphics, 100, 0, this.panelX, top);
         headerWidth = fontImages[100].width;
      } else {
         // Without a header glyph, text centres in the panel minus a 2-pixel inset.
         headerWidth = 2;
      }

      // Up marker only when scrolled past the first line.
      if (this.dialogScrollLine > 0) {
         this.drawGlyph(graphics, 205, 1, screenWidth - glyphs[205].width >> 1, top + 1);
      }

      int y = top + marginY;

      // Draws lines dialogScrollLine to dialogScrollLine + dialogVisibleLines - 1, so lines must be
      // at least that long.
      for (int line = this.dialogScrollLine; line < this.dialogVisibleLines + this.dialogScrollLine; line++) {
         this.drawText(
            graphics,
            this.panelX + (this.panelWidth - headerWidth - measureText(this.lines[line]) >> 1) + headerWidth,
            y,
            fontImages,
            this.lines[line],
            true
         );
         y += lineHeight + 1;
      }

      int separatorY = y + marginY;
      // Down marker only when more than maxLines lines remain from dialogScrollLine on.
      if (this.dialogLineCount - this.dialogScrollLine > maxLines) {
         this.drawGlyph(graphics, 206, 1, screenWidth - glyphs[206].width >> 1, separatorY - 1 - glyphs[206].height);
      }

      graphics.setColor(7489313);
      graphics.drawLine(this.panelX + 1, separatorY, this.panelX + this.panelWidth, separatorY);
      separatorY += 3;
      graphics.drawLine(this.panelX + 1, separatorY, this.panelX + this.panelWidth, separatorY);
      int buttonY = separatorY + (lineHeight * 3 >> 1);
      byte buttonCount = (byte)this.dialogButtons.length;
      graphics.setColor(13482876);

      for (int button = 0; button < buttonCount; button++) {
         int labelWidth = measureText(this.dialogButtons[button]);
         // Button centres sit at panelX + buttonSpacing * (button + 1). The selected one gets a
         // 3-pixel pad on each side. With spacing 50 and label width 20, button 0 text starts at
         // panelX + 40 and the highlight spans panelX + 37 to panelX + 63.
         if (button == this.dialogButtonIndex) {
            graphics.fillRect(
               this.panelX + this.buttonSpacing * (button + 1) - (labelWidth >> 1) - 3, buttonY - 3, labelWidth + 6, lineHeight + 6
            );
         }

         this.drawText(graphics, this.panelX + this.buttonSpacing * (button + 1) - (labelWidth >> 1), buttonY, fontImages, this.dialogButtons[button], true);
      }
   }

   /**
    * Draws a 3-pixel border outside the rectangle: black at offsets 0 and 2 with the second colour
    * between. When asked, it clips to exactly the inner rectangle.
    */
   private static void drawFrame(Graphics graphics, int x, int y, int width, int height, boolean clip) {
      graphics.setColor(0);
      graphics.drawRect(x, y, width, height);
      graphics.drawRect(x - 2, y - 2, width + 4, height + 4);
      graphics.setColor(7489313);
      graphics.drawRect(x - 1, y - 1, width + 2, height + 2);
      if (clip) {
         graphics.setClip(x, y, width, height);
      }
   }

   private static void drawShadowLine(Graphics graphics, int x1, int y1, int x2, int y2) {
      graphics.setColor(0);
      graphics.drawLine(x1, y1, x2, y2);
      // Steep lines are thickened sideways, flatter ones downward, each as black, colour, black.
      if (Math.abs(x2 - x1) <= Math.abs(y2 - y1)) {
         graphics.drawLine(x1 + 2, y1, x2 + 2, y2);
         graphics.setColor(7489313);
         graphics.drawLine(x1 + 1, y1, x2 + 1, y2);
         return;
      }
      graphics.drawLine(x1, y1 + 2, x2, y2 + 2);
      graphics.setColor(7489313);
      graphics.drawLine(x1, y1 + 1, x2, y2 + 1);
   }

   private void drawGrid(Graphics graphics, boolean drawRows, boolean extendColumns, boolean drawHeaderLine) {
      drawFrame(graphics, this.contentX - 1, this.listTop - 1, screenWidth - this.contentX * 2 + 2, screenHeight - bottomMargin - this.listTop - 2, false);
      if (drawHeaderLine) {
         drawShadowLine(graphics, this.contentX - 1, this.listTop + this.gridOffsetY, screenWidth - this.contentX + 1, this.listTop + this.gridOffsetY);
      }

      if (drawRows) {
         // Row pitch is gridCellHeight + 3 and column pitch gridCellWidth + 3, leaving room for the
         // 3-pixel separators. gridRows is the row count.
         for (int row = 1; row < this.gridRows; row++) {
            drawShadowLine(graphics, this.contentX - 1, this.listTop + this.gridOffsetY + (this.gridCellHeight + 3) * row, screenWidth - this.contentX + 1, this.listTop + this.gridOffsetY + (this.gridCellHeight + 3) * row);

            // Vertical separators are drawn per row, spanning only that row's cell height.
            for (int column = 1; column < this.gridColumns; column++) {
               drawShadowLine(
                  graphics,
                  this.contentX + (this.gridCellWidth + 3) * column - 3,
                  this.listTop + this.gridOffsetY + 3 - 1 + (this.gridCellHeight + 3) * (row - 1),
                  this.contentX + (this.gridCellWidth + 3) * column - 3,
                  this.listTop + this.gridOffsetY + 3 - 1 + (this.gridCellHeight + 3) * row - 3 + 1
               );
            }
         }

         if (extendColumns) {
            // Continues the vertical separators from the last row down to screenHeight - listTop.
            for (int column = 1; column < this.gridColumns; column++) {
               drawShadowLine(
                  graphics,
                  this.contentX + (this.gridCellWidth + 3) * column - 3,
                  this.listTop + this.gridOffsetY + 3 - 1 + (this.gridCellHeight + 3) * (this.gridRows - 1),
                  this.contentX + (this.gridCellWidth + 3) * column - 3,
                  screenHeight - this.listTop
               );
            }
         }
      }

      this.drawStatusBar(graphics);
   }

   private void drawSelection(Graphics graphics, int total, int visibleRows, int selected, int firstRow, boolean highlight) {
      if (highlight) {
         graphics.setColor(16205336);
         // The selected index is offset by firstRow, so it must lie within the visible rows for
         // the box to fall inside the grid.
         graphics.drawRect(
            this.contentX,
            this.listTop + this.gridOffsetY + 3 + (this.gridCellHeight + 3) * (selected - firstRow),
            screenWidth - this.contentX * 2,
            this.gridCellHeight - 1
         );
      }

      // Scroll markers appear only when the items exceed the visible rows.
      if (total > visibleRows) {
         this.drawSprite(graphics, 205, 1, this.gridColumns - 1, -1, 40, 0, 0);
         this.drawSprite(graphics, 206, 1, this.gridColumns - 1, visibleRows, 24, 0, 0);
      }
   }

   private void drawStatusBar(Graphics graphics) {
      Glyph glyph = glyphs[207];
      graphics.drawImage(statusBarImage, 0, viewHeight, 20);
      drawGlyph(graphics, 207, 1, (statusBarWidth - glyph.width) >> 1, screenHeight - glyph.height - 1);
      int state = this.screenState & 255;
      if(state == 5) {
         Glyph glyph1 = glyphs[226];
         drawGlyph(graphics, 207, 1, screenWidth - this.softKeyWidth - glyph.width, screenHeight - glyph.height - 1);
         drawGlyph(graphics, 226, 1, screenWidth - ((this.softKeyWidth + glyph1.width) >> 1) - 1, screenHeight - ((bottomMargin + glyph1.height) >> 1) + 1);
         int hitMarkerY = screenHeight - ((bottomMargin + glyphs[225].height) >> 1) + (glyphs[213].height >> 1);
         if(this.enemyHitTimer < 400L) {
            drawGlyph(graphics, 225, 1, (screenWidth >> 2) - (glyphs[225].width >> 1), hitMarkerY);
            if(this.enemyHitTimer > 200L) {
               drawGlyph(graphics, 213, 1, (screenWidth >> 2) - (glyphs[225].width >> 1) + glyphs[225].width, hitMarkerY - (glyphs[213].height >> 1));
            }
         }

         if(this.playerHitTimer < 400L) {
            drawGlyph(graphics, 224, 1, (screenWidth * 3 >> 2) - (glyphs[224].width >> 1), hitMarkerY);
            if(this.playerHitTimer > 200L) {
               drawGlyph(graphics, 214, 1, (screenWidth * 3 >> 2) - (glyphs[224].width >> 1) - glyphs[214].height, hitMarkerY - (glyphs[214].height >> 1));
            }
         }

         if(this.colliding) {
            drawGlyph(graphics, 207, 1, this.softKeyWidth, screenHeight - glyph.height - 1);
            drawGlyph(graphics, 229, 1, (this.softKeyWidth - glyphs[229].width) >> 1, screenHeight - ((bottomMargin + glyphs[229].height) >> 1));
         }
      } else {
         if(state == 11) {
            drawGlyph(graphics, 103, 0, ((statusBarWidth >> 1) - fontImages[103].width) >> 1, screenHeight - ((bottomMargin + fontImages[103].height) >> 1));
            drawGlyph(graphics, 104, 0, (statusBarWidth + (statusBarWidth >> 1) - fontImages[104].width) >> 1, screenHeight - ((bottomMargin + fontImages[104].height) >> 1));
            return;
         }

         if(state == 12) {
            drawGlyph(graphics, 210, 1, ((statusBarWidth >> 1) - glyphs[210].width) >> 1, screenHeight - ((bottomMargin + glyphs[210].height) >> 1));
            return;
         }

         if(this.compactLayout) {
            drawGlyph(graphics, 210, 1, ((statusBarWidth >> 1) - glyphs[210].width) >> 1, screenHeight - ((bottomMargin + glyphs[210].height) >> 1));
         } else if((this.screenState & 255) == 4) {
            drawGlyph(graphics, 203, 1, 4, screenHeight - ((bottomMargin + glyphs[203].height) >> 1));
            drawText(graphics, 6 + glyphs[203].width, screenHeight - ((bottomMargin + lineHeight) >> 1), fontImages, (this.day < 10?"0" + this.day:this.day + "") + "." + this.monthName + "." + this.year, false);
         } else if((this.screenState & 255) != 5) {
            drawGlyph(graphics, 210, 1, ((statusBarWidth >> 1) - glyphs[210].width) >> 1, screenHeight - ((bottomMargin + glyphs[210].height) >> 1));
         }

         if((this.screenState & 0xFFFF) != 2314) {
            Glyph keyGlyph = glyphs[226];
            drawGlyph(graphics, 207, 1, screenWidth - this.softKeyWidth - glyph.width, screenHeight - glyph.height - 1);
            drawGlyph(graphics, 226, 1, screenWidth - ((this.softKeyWidth + keyGlyph.width) >> 1) - 1, screenHeight - ((bottomMargin + keyGlyph.height) >> 1));
            drawGlyph(graphics, 204, 1, ((statusBarWidth - glyph.width) >> 1) + glyph.width + 1, screenHeight - ((bottomMargin + glyphs[204].height) >> 1));
            drawText(graphics, ((statusBarWidth - glyph.width) >> 1) + glyph.width + glyphs[204].width + 2, screenHeight - ((bottomMargin + lineHeight) >> 1), fontImages, money + "", false);
         }

      }
   }

   private static void drawBackdrop(Graphics graphics) {
      graphics.drawImage(backdropImage, 0, 0, 20);
   }

   private void drawMap(Graphics graphics) {
      graphics.drawImage(mapImage, 0, 0, 20);
      drawMarkers(graphics);
      drawGlyph(graphics, 95, 0, this.shipX - (fontImages[95].width >> 1), this.shipY - fontImages[95].height + 1);
      drawStatusBar(graphics);
      drawTooltip(graphics);
   }

   private void drawPointer(Graphics graphics) {
      int x = this.pointerX >> 8;
      int y = this.pointerY >> 8;
      int icon;
      if(isPassable(xToColumn(x), yToRow(y))) {
         icon = 94;
      } else {
         icon = 93;
      }

      drawGlyph(graphics, icon, 0, x - (fontImages[icon].width >> 1), y - (fontImages[icon].height >> 1));
   }

   private static void drawMarkers(Graphics graphics) {
      graphics.setColor(255, 0, 0);

      for(int bit = 0; bit < 45; ++bit) {
         if((1L << bit & visitedMask) == 1L << bit) {
            graphics.fillRect(portCoords[bit << 1], portCoords[(bit << 1) + 1], 3, 3);
         }
      }

   }

   private void drawPortScreen(Graphics graphics) {
      byte region = townRegions[this.currentPort];
      graphics.drawImage(portImage, 0, 0, 20);
      short x = buildingCoords[(region * 4 + this.buildingIndex << 1)];
      short y = buildingCoords[(region * 4 + this.buildingIndex << 1) + 1];
      drawStatusBar(graphics);
      drawGlyph(graphics, 91, 0, x, y);
   }

   private void drawTooltip(Graphics graphics) {
      int tooltipX = boundsMinX + boundsSpanX - fontImages[11].width;
      int tooltipY;
      if((this.pointerY >> 8) >= (screenHeight >> 1)) {
         tooltipY = boundsMinY;
      } else {
         tooltipY = boundsMinY + boundsSpanY - fontImages[11].height + 1;
      }

      drawGlyph(graphics, 11, 0, tooltipX, tooltipY);
      if(this.currentPort != -1 && (this.pointerX >> 8) == portCoords[this.currentPort << 1] && (this.pointerY >> 8) == portCoords[(this.currentPort << 1) + 1]) {
         String portName = portNames[this.currentPort];
         drawText(graphics, tooltipX + (fontImages[11].width - measureText(portName) >> 1), tooltipY + (fontImages[11].height - lineHeight >> 1) - 3, fontImages, portName, true);
      }

   }

   private void drawOverlay(Graphics graphics) {
      this.drawSelection(graphics, this.overlayItemCount, Math.min(this.overlayItemCount, listSize), this.cursorX, this.cursorY, true);
      this.drawGrid(graphics, true, false, true);

      for(int row = this.cursorY; row < Math.min(this.overlayItemCount, listSize) + this.cursorY; ++row) {
         this.drawWrappedText(graphics, overlayItems[row], 0, row - this.cursorY, 3, 0, 0);
      }

   }

   private void drawBankScreen(Graphics graphics) {
      int[] position = new int[2];
      int entryCount = bankItems.length;
      this.drawSelection(graphics, entryCount, entryCount, this.cursorX, this.cursorY, true);
      this.drawGrid(graphics, true, false, true);
      this.drawSprite(graphics, 97, 0, 0, -1, 6, 0, 0);
      this.drawWrappedText(graphics, new StringBuffer().append(this.getTextChars(15, false)).append(deposits[this.currentPort]).toString(), 0, -1, 10, 0, 0);

      for(int i = 0; i < entryCount; ++i) {
         int boxWidth = measureText(String.valueOf(bankAmounts[i])) + 4;
         this.layoutCell(0, i, position);
         position[1] += this.drawWrappedText(graphics, bankItems[i], 0, i, 17, 0, 0);
         int boxX = position[0] + (this.gridCellWidth - boxWidth >> 1);
         int boxY = position[1];
         int boxHeight = lineHeight + 2;
         this.drawText(graphics, boxX + 2, boxY + 1, fontImages, String.valueOf(bankAmounts[i]), true);
         if(bankItems[i].equals(depositLabel) && money > 0 || bankItems[i].equals(withdrawLabel) && deposits[this.currentPort] > 0 || (bankItems[i].equals(repayLoanLabel) || bankItems[i].equals(takeLoanLabel)) && canBorrow) {
            this.drawGlyph(graphics, 227, 1, boxX - glyphs[227].width - 3 - 1, boxY + (boxHeight - glyphs[227].height >> 1));
            this.drawGlyph(graphics, 228, 1, boxX + boxWidth + 3 + 2, boxY + (boxHeight - glyphs[228].height >> 1));
         }

         if(bankItems[i].equals(depositLabel) && (this.screenState & 67110922) == 67110922 && money > 0 || bankItems[i].equals(withdrawLabel) && (this.screenState & 134219786) == 134219786 && deposits[this.currentPort] > 0 || (bankItems[i].equals(repayLoanLabel) || bankItems[i].equals(takeLoanLabel)) && (this.screenState & 268437514) == 268437514) {
            graphics.setColor(16205336);
            graphics.drawRect(boxX, boxY, boxWidth - 1, lineHeight);
         }
      }

   }

   private void drawMarketScreen(Graphics graphics) {
      this.drawSelection(graphics, 12, 3, this.cursorX, this.cursorY, true);
      this.drawSprite(graphics, 96, 0, 0, -1, 3, 0, 0);
      if(activeShip != -1) {
         this.drawSprite(graphics, shipSpriteIds[activeShip], 2, 2, -1, 33, 0, -lineHeight);
      }

      this.drawSprite(graphics, 204, 1, 1, -1, 3, 0, 0);
      StringBuffer text = (new StringBuffer()).append(playerStats[10]).append('/').append(playerStats[0]);
      this.drawWrappedText(graphics, text.toString(), 2, -1, 36, 0, 0);

      for(int row = this.cursorY; row < 3 + this.cursorY; ++row) {
         text.delete(0, text.length());
         text.append(marketPrices[this.currentPort * 12 + row]).append('/').append(marketPrices[this.currentPort * 12 + row] * 95 / 100);
         this.drawSprite(graphics, goodSpriteIds[row], 0, 0, row - this.cursorY, 6, 2, 0);
         this.drawWrappedText(graphics, text.toString(), 1, row - this.cursorY, 3, 0, 0);
         this.drawWrappedText(graphics, String.valueOf(portStock[this.currentPort * 12 + row]), 0, row - this.cursorY, 40, 0, -1);
         this.drawWrappedText(graphics, String.valueOf(cargoAmounts[row]), 2, row - this.cursorY, 3, 0, 0);
      }

      this.drawWrappedText(graphics, itemLabels[this.cursorX], 0, 3, 20, 0, 0);
      this.drawWrappedText(graphics, stockLabel + portStock[this.currentPort * 12 + this.cursorX], 0, 3, 20, 0, lineHeight + 1);
   }

   private void drawTavern(Graphics graphics) {
      int itemCount = tavernItems.length;
      this.drawSelection(graphics, itemCount, itemCount, this.cursorX, this.cursorY, true);
      this.drawGrid(graphics, true, false, true);
      this.drawSprite(graphics, 16, 0, 0, -1, 6, 1, 0);

      for(int i = 0; i < itemCount; ++i) {
         this.drawWrappedText(graphics, tavernItems[i], 0, i, 3, 0, 0);
      }

   }

   private void drawOfficerMenu(Graphics graphics) {
      int rows = officerNames.length;
      this.drawSelection(graphics, rows, rows, this.cursorX, this.cursorY, true);
      this.drawGrid(graphics, true, false, true);
      this.drawSprite(graphics, 25, 0, 0, -1, 6, 1, 0);

      for(int i = 0; i < rows; ++i) {
         this.drawSprite(graphics, officerSpriteIds[i], 0, 0, i, 6, 0, 0);
         this.drawWrappedText(graphics, officerNames[i], 0, i, 3, 0, 0);
         if(this.cursorX == i) {
            this.drawWrappedText(graphics, new StringBuffer().append(this.getTextChars(18, false)).append(' ').append(officerNames[i]).append(this.getTextChars(19, false)).toString(), 0, rows, 20, 0, 1);
         }
      }

   }

   private void drawOfficerOffers(Graphics graphics) {
      int baseIndex = this.currentPort * 3 * 3 + this.officerKind;
      String suffix = "";
      this.drawSelection(graphics, 3, 3, this.cursorX, this.cursorY, true);
      this.drawGrid(graphics, true, false, true);
      this.drawSprite(graphics, officerSpriteIds[this.officerKind], 0, 0, -1, 6, 1, 0);
      this.drawWrappedText(graphics, new StringBuffer(officerNames[this.officerKind]).append(this.getTextChars(20, false)).toString(), 1, -1, 6, 0, 0);
      StringBuffer summary = (new StringBuffer()).append(this.getTextChars(21, false)).append(officerNames[this.officerKind]).append(": +").append(officerBonuses[this.officerKind]).append('%');
      if(this.officerKind == 0) {
         suffix = this.getText(23, false);
      } else if(this.officerKind == 1) {
         suffix = this.getText(24, false);
      } else if(this.officerKind == 2) {
         suffix = this.getText(25, false);
      }

      for(int row = 0; row < 3; ++row) {
         this.drawWrappedText(graphics, "+" + offerBonuses[baseIndex + row * 3] + "%" + suffix, 0, row, 3, 0, 0);
         this.drawSprite(graphics, 204, 1, 1, row, 6, 0, 0);
         this.drawWrappedText(graphics, String.valueOf(offerWages[baseIndex + row * 3]), 1, row, 3, 0, 0);
      }

      summary.append(suffix).append("; ").append(officerWages[this.officerKind]).append(this.getTextChars(126, false));
      this.drawWrappedText(graphics, summary.toString(), 0, 3, 20, 0, 0);
   }

   private void drawShipyard(Graphics graphics) {
      int itemCount = shipyardItems.length;
      this.drawSelection(graphics, itemCount, itemCount, this.cursorX, this.cursorY, true);
      this.drawGrid(graphics, true, false, true);
      if(activeShip != -1) {
         this.drawSprite(graphics, shipSpriteIds[activeShip], 2, 0, -1, 3, 0, 0);
      }

      for(int i = 0; i < itemCount; ++i) {
         this.drawWrappedText(graphics, shipyardItems[i], 0, i, 3, 0, 0);
      }

   }

   private void drawShipList(Graphics graphics) {
      short[] values = new short[15];
      if(!this.compactLayout) {
         System.arraycopy(shipTypeStats, 15 * shownShipType, values, 0, 15);
      } else {
         values = playerStats;
      }

      this.drawGrid(graphics, false, false, false);
      int attrCount;
      if((attrCount = attributeIds.length) > visibleStatRows) {
         if(this.cursorX > 0) {
            this.drawSprite(graphics, 205, 1, 1, 0, 17, 0, -glyphs[205].height - 3);
         }

         if(this.cursorX < attrCount - visibleStatRows) {
            this.drawSprite(graphics, 206, 1, 1, visibleStatRows - 1, 3, 0, (glyphs[206].height + lineHeight >> 1) - 1);
         }
      }

      if(!this.compactLayout) {
         this.drawGlyph(graphics, 227, 1, this.contentX - 3 - glyphs[227].width - 1, viewHeight >> 1);
         this.drawGlyph(graphics, 228, 1, screenWidth - this.contentX + 3 + 2, viewHeight >> 1);
      }

      this.drawSprite(graphics, shipSpriteIds[shownShipType], 2, 0, -1, 6, 0, 0);
      this.drawWrappedText(graphics, shipTypeNames[shownShipType], 1, -1, 3, this.gridCellWidth >> 2, 0);

      for(int i = this.cursorX; i < Math.min(visibleStatRows, attrCount) + this.cursorX; ++i) {
         this.drawWrappedText(graphics, attributeNames[attributeIds[i]], 0, i - this.cursorX, 6, 0, 0);
         String valueText;
         if(attributeIds[i] == 8) {
            valueText = String.valueOf(values[attributeIds[i]] * 1000);
         } else {
            valueText = String.valueOf(values[attributeIds[i]]);
         }

         this.drawWrappedText(graphics, valueText, 2, i - this.cursorX, 3, 0, 0);
      }

   }

   private void drawRefit(Graphics graphics) {
      String detailText = null;
      this.drawSelection(graphics, 2, 3, this.cursorX, this.cursorY, true);
      this.drawGrid(graphics, true, false, true);
      if(activeShip != -1) {
         this.drawSprite(graphics, shipSpriteIds[activeShip], 2, 0, -1, 3, 0, 0);
      }

      this.drawWrappedText(graphics, attributeNames[1] + ": " + playerStats[1], 2, -1, 24, 0, 1);
      this.drawWrappedText(graphics, attributeNames[6] + ": " + playerStats[6], 2, -1, 24, 0, lineHeight + 1 + 1);
      if(this.cursorX == 0) {
         detailText = attributeNames[13] + ": " + playerStats[13];
      } else if(this.cursorX == 1) {
         detailText = attributeNames[7] + ": " + playerStats[7];
      }

      this.drawWrappedText(graphics, detailText, 0, 2, 20, 0, 1);
      this.drawSprite(graphics, 22, 0, 0, 0, 3, 0, 0);
      this.drawSprite(graphics, 15, 0, 0, 1, 3, 0, 0);
      this.drawWrappedText(graphics, String.valueOf(200) + "/" + 150, 1, 0, 3, 0, 0);
      this.drawWrappedText(graphics, String.valueOf(100) + "/" + 75, 1, 1, 3, 0, 0);
      this.drawWrappedText(graphics, String.valueOf(playerStats[5]) + "/" + playerStats[3], 2, 0, 3, 0, 0);
      this.drawWrappedText(graphics, String.valueOf(playerStats[7]) + "/" + playerStats[6], 2, 1, 3, 0, 0);
   }

   private void drawSprite(Graphics graphics, int spriteIndex, int imageSet, int column, int row, int align, int offsetX, int offsetY) {
      int[] cellPos = new int[2];
      Glyph[] glyphSet = null;
      if(imageSet == 0) {
         glyphSet = fontImages;
      } else if(imageSet == 1) {
         glyphSet = glyphs;
      } else if(imageSet == 2) {
         glyphSet = largeGlyphs;
      }

      int cellHeight = this.layoutCell(column, row, cellPos);
      cellPos[0] += offsetX;
      cellPos[1] += offsetY;
      Glyph glyph = glyphSet[spriteIndex];
      if((align & 8) == 8) {
         cellPos[0] += this.gridCellWidth - glyph.width;
      } else if((align & 1) == 1) {
         cellPos[0] += this.gridCellWidth - glyph.width >> 1;
      }

      if((align & 32) == 32) {
         cellPos[1] += cellHeight - glyph.height;
      } else if((align & 2) == 2) {
         cellPos[1] += cellHeight - glyph.height >> 1;
      }

      this.drawGlyph(graphics, spriteIndex, imageSet, cellPos[0], cellPos[1]);
   }

   private int drawWrappedText(Graphics graphics, String text, int column, int row, int align, int offsetX, int offsetY) {
      int lineYOffset = 0;
      int[] cellPos = new int[2];
      int cellHeight = this.layoutCell(column, row, cellPos);
      cellPos[0] += offsetX;
      cellPos[1] += offsetY;
      if((align & 8) == 8) {
         cellPos[0] += this.gridCellWidth - measureText(text) - 1;
      } else if((align & 1) == 1) {
         cellPos[0] += this.gridCellWidth - measureText(text) >> 1;
      }

      if((align & 32) == 32) {
         cellPos[1] += cellHeight - lineHeight;
      } else if((align & 2) == 2) {
         cellPos[1] += cellHeight - lineHeight >> 1;
      }

      String[] lines = this.wrapText(text, screenWidth - this.contentX * 2 + 1);

      for(int i = 0; i < lines.length; ++i) {
         this.drawText(graphics, cellPos[0], cellPos[1] + lineYOffset, fontImages, lines[i], true);
         lineYOffset += lineHeight + 1;
      }

      return lineYOffset;
   }

   private void drawBattle(Graphics graphics) {
      this.drawFrame(graphics, 2, 2, screenWidth - 6 + 1, screenHeight - 6 + 1, false);
      this.drawStatusBar(graphics);
      graphics.setClip(3, 3, screenWidth - 6, viewHeight - 3 + 1);
      // four copies so the scrolled map wraps around on both axes
      graphics.drawImage(backBuffer, 3 + (scrollX >> 9 >> 8), 3 + (scrollY >> 9 >> 8), 20);
      graphics.drawImage(backBuffer, 3 + (scrollX >> 9 >> 8) - backBuffer.getWidth(), 3 + (scrollY >> 9 >> 8), 20);
      graphics.drawImage(backBuffer, 3 + (scrollX >> 9 >> 8) - backBuffer.getWidth(), 3 + (scrollY >> 9 >> 8) - backBuffer.getHeight(), 20);
      graphics.drawImage(backBuffer, 3 + (scrollX >> 9 >> 8), 3 + (scrollY >> 9 >> 8) - backBuffer.getHeight(), 20);
      this.drawShipMarker(graphics, false);
      this.drawShipMarker(graphics, true);
   }

	/**
	 * Draws a ship with its health bar; another ship outside the screen also gets an arrow at the screen edge.
	 */
	private void drawShipMarker(Graphics g, boolean otherShip) {
	  int x = 0;
	  int y = 0;
	  int dir = 0;
	  int hullColor = 0;
	  long timer = 0L;
	  short[] stats = null;
		if (otherShip) {
			// enemyX and enemyY carry 17 fractional bits; enemyHeading and playerHeading select a sine/cosine
			// pair in trigTable.
			x = enemyX >> 9 >> 8;
			y = enemyY >> 9 >> 8;
			dir = enemyHeading >> 15;
			hullColor = 15538979;
			timer = enemyHitTimer;
			stats = enemyStats;
		} else {
			
			x = screenWidth >> 1;
			y = viewHeight >> 1;
			dir = playerHeading >> 15;
			hullColor = 16777215;
			timer = playerHitTimer;
			stats = playerStats;
		}

		// Only another ship that is off screen gets an edge arrow. The arrow goes on the side of
		// the dominant axis, at the point where the line from the centre meets that edge, clamped
		// so the glyph stays visible.
		if(!otherShip || (x >= 0 && y >= 0 && x <= screenWidth && y <= viewHeight)) {} else {
			int deltaX = (enemyX >> 9) - ((screenWidth << 8) >> 1);
			int deltaY = (enemyY >> 9) - ((viewHeight << 8) >> 1);
			if(x < 0 && Math.abs(deltaX) >= Math.abs(deltaY)) {
				drawGlyph(g, 227, 1, 3, clamp((viewHeight >> 1) - ((deltaY * ((screenWidth << 8) >> 1) / deltaX) >> 8), 0, viewHeight - (glyphs[228].height)));
			} else
			if(x > screenWidth && Math.abs(deltaX) >= Math.abs(deltaY)) {
				drawGlyph(g, 228, 1, screenWidth - 3 - (glyphs[228].width), clamp((viewHeight >> 1) + ((deltaY * ((screenWidth << 8) >> 1) / deltaX) >> 8), 0, viewHeight - (glyphs[228].height)));
			} else
			if(y < 0) {
				drawGlyph(g, 205, 1, clamp((screenWidth >> 1) - ((deltaX * ((viewHeight << 8) >> 1) / deltaY) >> 8), 0, screenWidth - (glyphs[205].width)), 3);
			} else
			if(y > viewHeight) {
				drawGlyph(g, 206, 1, clamp((screenWidth >> 1) + ((deltaX * ((viewHeight << 8) >> 1) / deltaY) >> 8), 0, screenWidth - (glyphs[206].width)), viewHeight - (glyphs[206].height));
			}
		}
		int bodyColor = 15538979;
		// During the first 800 of the timer, the body uses 15538979 in the second half of each 200
		// window; otherwise it uses 10117936.
		if((timer < 800L) && (timer % 200L) > 100L) {
			bodyColor = 15538979;
		} else {
			bodyColor = 10117936;
		}
		g.setColor(7196662);
		drawShape(g, 20 - 5, 24 - 5, x, y, dir, false);
		g.drawArc((x - ((arcCenterY * trigTable[dir << 1]) >> 8) + ((arcCenterX * trigTable[(dir << 1) + 1]) >> 8)) - radius, (y + ((arcCenterY * trigTable[(dir << 1) + 1]) >> 8) + ((arcCenterX * trigTable[dir << 1]) >> 8)) - radius, radius << 1, radius << 1, 45 - dir * 5 - 90, 90);
		g.drawArc((x - ((arcCenterY * trigTable[dir << 1]) >> 8) + ((arcCenterX * trigTable[(dir << 1) + 1]) >> 8)) - radius, (y + ((arcCenterY * trigTable[(dir << 1) + 1]) >> 8) + ((arcCenterX * trigTable[dir << 1]) >> 8)) - radius, radius << 1, radius << 1, 135 - dir * 5, 90);
		g.setColor(bodyColor);
		drawShape(g, 0, 9, x, y, dir, false);
		g.fillArc(x + (-shipBeam >> 1) + 1 + ((arcCenterX * trigTable[(dir << 1) + 1]) >> 8) - ((arcCenterY * trigTable[dir << 1]) >> 8), y + (-shipBeam >> 1) + 1 + (((arcCenterY * trigTable[(dir << 1) + 1]) >> 8) + ((arcCenterX * trigTable[dir << 1]) >> 8)), shipBeam, shipBeam, 0, 360);
		g.setColor(hullColor);
		drawShape(g, 9, 15, x, y, dir, false);
		g.setColor(7443627);
		boolean flip = false;
		// The shape from 19 to 29 is drawn mirrored during every other 300 ticks of animTick.
		if(Math.abs(animTick) % 600 > 300) {

			flip = true;
		}
		drawShape(g, 19, 29, x, y, dir, flip);
		// The bar runs from red 255, green 0 when empty to red 80, green 175 when full; blue stays
		// 80. stats[11] must not be 0.
		g.setColor(((255 - ((175 * stats[12]) / stats[11])) << 16) + (80 + (((175 * stats[12]) / stats[11]) << 8)));
		g.drawRect(x, y - (shipLength >> 1), shipBeam, 3);
		g.fillRect(x, y - (shipLength >> 1), (shipBeam * stats[12]) / stats[11], 3);
	}

	private static void drawShape(Graphics g, int from, int to, int x, int y, int dir, boolean mirrored) {

	  int sign = 0;
		if(mirrored) {
			sign = -1;
		} else {
			sign = 1;
		}
		for(int seg = from; seg < to; seg++) {
			// Each segment is four shapeCoords bytes, x1,y1,x2,y2. They are rotated with values
			// scaled by 256; mirrored negates x to mirror the shape.
			g.drawLine((x - ((shapeCoords[(seg << 2) + 1] * trigTable[dir << 1]) >> 8) + ((shapeCoords[seg << 2] * sign * trigTable[(dir << 1) + 1]) >> 8)), (y + ((shapeCoords[(seg << 2) + 1] * trigTable[(dir << 1) + 1]) >> 8) + ((shapeCoords[seg << 2] * sign * trigTable[dir << 1]) >> 8)), (x - ((shapeCoords[(seg << 2) + 3] * trigTable[dir << 1]) >> 8) + ((shapeCoords[(seg << 2) + 2] * sign * trigTable[(dir << 1) + 1]) >> 8)), (y + ((shapeCoords[(seg << 2) + 3] * trigTable[(dir << 1) + 1]) >> 8) + ((shapeCoords[(seg << 2) + 2] * sign * trigTable[dir << 1]) >> 8)));
		}

	}

	private void drawSaveSlots(Graphics g) {
		drawSelection(g, saveSlotCount, saveSlotCount, cursorX, cursorY, true);
		drawGrid(g, true, false, true);
		for(int i = 0; i < saveSlotCount; i++) {
			drawWrappedText(g, saveSlotLabels[i], 0, i, 3, 0, 0);

		}

	}

	private void drawNameEntry(Graphics g) {
		int top = listTop;
		byte rows = (byte)charGrid.length;
		drawGrid(g, true, false, true);
		drawSprite(g, 11, 0, 0, -1, 3, 0, 0);
		drawWrappedText(g, inputText, 0, -1, 3, 0, -1);
		int y = top + ((layoutCell(0, -1, new int[2]) + 3 + ((layoutCell(0, 0, new int[2]) - rowSpacing * rows) / 2)));
		for(int row = 0; row < rows; row++) {
		  short[] cells = charGrid[row];
		  byte count = (byte)cells.length;
			// Centres a row of count cells inside the side margins.
			int x = gridMarginX + ((screenWidth - gridMarginX * 2 - cellSpacingX * count) + cellSpacingX) / 2;
			for(int col = 0; col < count; col++) {
				// Outlines the cell at row charRow, column charColumn.
				if(charRow == row && charColumn == col) {
					g.setColor(16205336);
					g.drawRect(((x - ((fontImages[cells[col]].width) / 2) + col * cellSpacingX + ((fontImages[cells[col]].width) - cellWidth - 1) / 2)), y - 1, cellWidth, lineHeight + 1);
				}
				drawGlyph(g, cells[col], 0, ((x - ((fontImages[cells[col]].width) - 1) / 2) + col * cellSpacingX), y);
			}

			y += rowSpacing;
		}

	}

	private void drawHighScores(Graphics g) {
		int starWidth = fontImages[105].width;
		drawSelection(g, 10, Math.min(10, listSize), scoreListTop, scoreListTop, false);
		drawGrid(g, false, false, true);
		drawWrappedText(g, highScoresLabel, 1, -1, 17, 0, 1);
		if(!showFinalWorth) {
			drawWrappedText(g, getText(317, false), 0, -1, 33, 0, -1);
			drawWrappedText(g, getText(318, false), 1, -1, 33, 0, -1);
			drawWrappedText(g, getText(319, false), 2, -1, 33, 0, -1);
		} else {
			int total = money;
			for(byte port = 0; port < 45; port++) {
				// Adds each deposit minus its computeLoanDue to total.
				total += deposits[port] - computeLoanDue(port);
			}

			int rowHeight = Math.max(lineHeight, fontImages[106].height);
			drawWrappedText(g, getText(317, false), 0, -1, 33, 0, -2 - rowHeight);
			drawWrappedText(g, getText(318, false), 1, -1, 33, 0, -2 - rowHeight);
			drawWrappedText(g, getText(319, false), 2, -1, 33, 0, -2 - rowHeight);
			drawWrappedText(g, inputText.trim(), 0, -1, 33, 0, -1);
			int starX = 1;
			for(int i = 0; i < 6; i++) {
				// Draws six stars, filled up to and including rankIndex.
				if(i <= rankIndex) {
					drawSprite(g, 105, 0, 1, -1, 36, starX, -1);
				} else {
					drawSprite(g, 106, 0, 1, -1, 36, starX, -1);
				}
				starX += starWidth;
			}

			drawWrappedText(g, (total / 1000) + getText(320, false), 2, -1, 33, 0, -1);
		}
		// Shows at most 10 entries from scoreListTop. highScores holds three items per entry: a char[]
		// name, a Byte rank and an Integer amount shown in thousands.
		for(int entry = scoreListTop; entry < Math.min(10, listSize) + scoreListTop; entry++) {
			drawWrappedText(g, (new String((char[])highScores[entry * 3])).trim(), 0, entry - scoreListTop, 3, 0, 0);
			int starX = 1;
			for(int i = 0; i < 6; i++) {
				if(i <= ((Byte)highScores[entry * 3 + 1]).byteValue()) {
					drawSprite(g, 105, 0, 1, entry - scoreListTop, 6, starX, 0);
				} else {
					drawSprite(g, 106, 0, 1, entry - scoreListTop, 6, starX, 0);
				}
				starX += starWidth;
			}

			drawWrappedText(g, (((Integer)highScores[entry * 3 + 2]).intValue() / 1000) + getText(320, false), 2, entry - scoreListTop, 3, 0, 0);
		}

	}

 /**
  * Advances the calendar and runs the daily and monthly events.
  */
 private void advanceDate() {
   int oldDay = day;
   String oldMonth = monthName;
   int oldYear = year;
   int dayOfYear;
   // One game day is 20000 ms of elapsedMillis, and every year is 365 days since 1512. today
   // counts the days since 1 January 1512; 7,300,000 ms gives 366, which is day 1 of 1513.
   int today = (int)(elapsedMillis / 20000L + 1L);
   dayOfYear = today - 365 * (year - 1512);
  int monthEnd = 0;
  int months = daysInMonth.length;
   if(dayOfYear > 365) {
     dayOfYear -= 365;
     year++;
   }
   // Walks the cumulative month ends. Day of year 45 passes January (31) and stops at February
   // (59), giving day 45 - 59 + 28 = 14 and month "02". February always has 28 days.
   for (int i=0; i<months; i++) {
     monthEnd += daysInMonth[i];
     if (dayOfYear<=monthEnd) {
       day=dayOfYear-monthEnd+daysInMonth[i];
       monthName=monthNumbers[i];
       break;
     }
   }
   if (day!=oldDay) {
     if (activeShip!=-1) { money-=playerStats[9]+officerWages[0]+officerWages[1]+officerWages[2]; } // daily running costs
     rollEncounterCells(); updateStockLevels();
   if(!tutorialActive) {
    for(int i = 0; i < loanTimes.length; i++) {
     // Warns only on days 19 and 20 after a timer started, so daysLeft below is 1 or 0. The outer
     // break means only the first timer inside that window is ever checked.
     if(loanTimes[i] <= 0L || (loanTimes[i] / 20000L) + 19L > today || (loanTimes[i] / 20000L) + 20L < today) {
      continue;
     }
    for(int port = 0; port < 45; port++) {
     if(loans[port] <= 0 || townRegions[port] != i) {
      continue;
     }
    StringBuffer sb = new StringBuffer().append(getTextChars(26, false)).append(portNames[port]).append(" ");
    int daysLeft = (int)(20L - (today - loanTimes[i] / 20000L));
     if(daysLeft == 0) {
      sb.append(getTextChars(27, false));
     } else
     if(daysLeft == 1) {
      sb.append(getTextChars(28, false));
     } else {
      sb.append(getTextChars(29, false)).append(daysLeft).append(getTextChars(30, false));
     }
    showDialog(sb.append("!").toString(), okButtons, false, Integer.MIN_VALUE);
     break;
    }
    break;
   }
		}
	 for(int i = 0; i < 45; i++) {
	  if(eventActive[i]) {
		 // An event lasts from its start day through start + 3. Entries whose type has low nibble
		 // 1 keep their data after expiry, so the roll below can restart them.
		 if((portEventStartDays[i] + 3) < today) {
		  eventActive[i] = false;
		  if((portEventTypes[i] & 0xf) != 1) {
			portEventStartDays[i] = -1;
			portEventTypes[i] = -1;
			portEventParams[i] = -1;
		  }
		 }
		}
		// Each day, a dormant low-nibble-1 entry has a 1 in 20 chance to restart; its old type
		// moves into portEventParams and portEventTypes becomes 3.
		if(((portEventTypes[i] & 0xf) == 1) && randomInt(0, 20) == 0) {
			eventActive[i] = true;
			portEventParams[i] = portEventTypes[i];
			portEventTypes[i] = 3;
			portEventStartDays[i] = today;
		}
	 }
	 // At most one new event per day, with a 1 in 10 chance, at a random port that has no event
	 // running.
	 if(randomInt(0, 10) == 0) {
	  byte port = (byte)randomInt(0, 45);
		if(!eventActive[port]) {
		  byte type = portEventTypePool[randomInt(0, portEventTypePool.length)];
		  byte[] choices = null;
		  short param = 0;
			if(((type & 0xf) == 1) || type == 32) {
				param = type;
				if(type == 49) {
					param |= (short) (randomInt(0, nationTextIds.length) << 8);
				}
			} else
			if((type & 0xf) == 0) {
				if(type == 16) {
					choices = shortageGoods;
				} else {
					choices = surplusGoods;
				}
				param = (byte) randomInt(0, choices.length);
			}
			// How likely the event is to be recorded depends on the rank percentage for the
			// current rankIndex.
			if(rollBelow(rankPercents[rankIndex], 100)) {
				eventActive[port] = true;
				portEventParams[port] = param;
				portEventTypes[port] = type;
				portEventStartDays[port] = today;
			}
			if(type == 16) {
				// portStock holds 12 goods per port; 15 and 450 are the clamp limits used in
				// updateStockLevels.
				portStock[port * 12 + shortageGoods[param]] = 15;
			} else
			if(type == 32) {
				for(int i = 0; i < scarceGoods.length; i++) {
					portStock[port * 12 + scarceGoods[i]] = 15;
				}
			} else
			if(type == 48) {
				portStock[port * 12 + surplusGoods[param]] = 450;
			}
		}
	 } 
	 else if(fallbackEventCount < 7) {
		boolean anyActive = false;
	  for (int i=0; i<45; i++) {
	   if (eventActive[i]) { anyActive=true;break; }
	  }
	  if (!anyActive) {
    eventActive[0] = true;
		portEventParams[0] = 3;
		portEventTypes[0] = 3;
		portEventStartDays[0] = today;
		fallbackEventCount++;
	  }
	 }
	 if(jobTaken && jobStartDay + jobDays < today) {
		showDialog(getText(198, false), okButtons, false, Integer.MIN_VALUE);
		jobTaken = false;
	 }
	 // Month change. Wear, rolls and prices are updated before the autosave into the last header
	 // slot, so the save holds the new month. The new-year dialog is skipped for 1512.
	 if (!oldMonth.equals(monthName)) {
		  reduceWear();
				rollOfficerOffers();
				accrueDepositInterest();
				saveGame((byte)(saveStoreNames.length - 1));
		if(oldYear != year && (year - 1512) > 0) {
		  showDialog(getText(321, false), okButtons, false, -2145976320);
   }
		}
		}
  }

	private static void reduceWear() {
	 if(activeShip != -1) {
	  short wear = 1;
	  // Wear is 1% of current hull (256 / 25600) and never less than 1; 500 hull loses 5.
	  wear = (short) Math.max(playerStats[12] * 256 / 25600, wear);
	  // Wear is skipped once hull would drop below 10% of its maximum.
	  if (playerStats[12] - wear>=playerStats[11]*10/100) { playerStats[12]-=wear; }
	 }
	}

	private static void accrueDepositInterest() {

	  for(int port = 0; port < deposits.length; port++) {
	   // Integer 5% growth; values under 20 never grow.
	   deposits[port] += 5 * deposits[port] / 100;
	  }
	}

	/** Drifts the price levels of every port; called once a day. */
	private void updateStockLevels() {

	  for(byte portId = 0; portId < 45; portId++) {
	   for(byte goodId = 0; goodId < 12; goodId++) {
	    // The drift range shifts with priceFactors. At 510 the step is -4..4 × 15; at 255 it is
	    // -2..6; at 0 it is 1..9. The >> floors negative values.
	    int low = ((10 - (10 * priceFactors[portId * 12 + goodId]) / 510) - 8) >> 1;
	    int level = portStock[portId * 12 + goodId] + 15 * randomInt(low, low + 8 + 1);
    portStock[portId * 12 + goodId] = (short) clamp(level, 15, 450);
   // Only the current port's buy prices are recomputed each day.
   if (portId==currentPort) { updatePriceLevel(portId,goodId); }
   }
  }
 }

	private void updatePriceLevel(int portId, int goodId) {
		// Base 100 at ratio 150 and table 510 gives 100. Ratio 450 gives 100 - 60 = 40, which the
		// clamp raises to 50.
		short price = (short) ((goodBasePrices[goodId] + (goodBasePrices[goodId] * (150 - portStock[portId * 12 + goodId]) / 500)) * priceFactors[portId * 12 + goodId] / 510);
		// kept between half and double the base price
		price = (short) clamp(price, goodBasePrices[goodId] >> 1, goodBasePrices[goodId] << 1);
		marketPrices[portId * 12 + goodId] = price;
	}
 
	private void advanceVoyage() {
		String places = ""; // stores names of visited places if any
		int cnt = 0;
		routeTime += (int) clockDelta;
		// Progress along the route is scaled by the maximum speed. The * 2 keeps the index on an x,y
		// pair, so routeData must have even length.
		int routeIndex = routeTime * computeMaxSpeed(playerStats) / 640 * 2;
  if(routeIndex >= routeData.length) {
   shipX = routeEndX;
   shipY= routeEndY;
  } else
  if(routeEndX != shipX|| routeEndY != shipY) {
   shipX = columnToX(routeData[routeIndex]);
   shipY= rowToY(routeData[routeIndex + 1]);
  }
  // Landing on an encounterMask cell, or the tutorial forcing an encounter, ends the trip here.
  if(encounterMask[yToRow(shipY) * bitmapWidth + xToColumn(shipX)]|| tutorialActive && tutorialForcesEncounter) {
   startEncounter();
   return;
  } else {
			for(int i = 0; i < 45; i++) {
				// Marks each unvisited port within 6 units (squared distance 36). visitedMask has
				// one bit per port, which suffices because 45 < 64.
				if((visitedMask & (1L << i)) != 0L || ((shipX- portCoords[i * 2]) * (shipX - portCoords[i * 2])+ (shipY- portCoords[i * 2 + 1]) * (shipY- portCoords[i * 2 + 1])) > 6 * 6) {
				} else {
					visitedMask |= 1L << i;
  			places += portNames[i] + ", ";
  			cnt++;
  		}
  	}
  	if(cnt > 0) {
   String message = null;
			if(cnt == 1) {
    message = getText(38, false) + ' ' + places.substring(0, places.length() - 2) + "!";
   } else {
    message = getText(39, false) + ' ' + places.substring(0, places.length() - 2) + "!";
    int cut = message.lastIndexOf(' ');
    // Cuts at the space before the last name and drops the comma before it: "A, B, C!" becomes "A,
    // B" + text 142 + "C!".
    message = message.substring(0, cut - 1) + getText(142, false) + message.substring(cut + 1);
			}
   setScreenState(33554436);
   showDialog(message, okButtons, false, Integer.MIN_VALUE);
			// Returns here so that reaching the destination is handled on a later call.
			return;
		}
			if(routeEndX != shipX|| routeEndY != shipY) {
				return;
		}
   routeTime = 0;
   setScreenState(16777220);
 	if(currentPort != -1 &&( portCoords[currentPort << 1]) == shipX&& portCoords[(currentPort << 1) + 1] == shipY) {
   arriveInPort();
  }
  return;
 }
 }
 
 private void movePointer() {
  if(frameTime - lastDockTime > 350L) {
   int step;
   // Positions are 8.8 fixed point: 12/256 unit per millisecond held, or 2 whole units (512) for a
   // single press.
   step = (int) clockDelta * 12;
   if(keyDown) {
    keyDown = false;
    step = 32 << 4;
   }
   if(pendingKey == 2) {
    pointerY += step;
   } else
   if(pendingKey == 1) {
    pointerY -= step;
   } else
   if(pendingKey == 8) {
    pointerX += step;
   } else
   if(pendingKey == 4) {
    pointerX -= step;
   }
   int cx = pointerX >> 8;
   int cy = pointerY >> 8;
   int idx;
   for(idx = 0; idx < portCoordCount; idx += 2) {
    // Snaps to a visited port within 3 units, then locks movement for 350 ms. If no port matches,
    // idx ends at portCoordCount.
    if((visitedMask & (1L << (idx >> 1))) != 0L && cx > portCoords[idx] - 3 && cx < portCoords[idx] + 3 && cy > portCoords[idx + 1] - 3 && cy < portCoords[idx + 1] + 3) {
     lastDockTime = frameTime;
     if((currentPort << 1) != idx) {
      pointerX = portCoords[idx] << 8;
      pointerY = portCoords[idx + 1] << 8;
     }
     break;
    }
   }
   if(lastDockTime != frameTime) {
    currentPort = -1;
   } else if((currentPort << 1) == idx) {
    // The cursor is already on the current port, so the lock is cut to 1 ms and the player can
    // move straight off it.
    lastDockTime -= 349L;
   } else if((pointerX >> 8) == portCoords[idx] && (pointerY >> 8) == portCoords[idx + 1]) {
    currentPort = (byte) (idx >> 1);
   }
   // Keeps the cursor inside the board bounds, converted to 8.8.
   pointerX = clamp(pointerX, boundsMinX << 8, (boundsMinX << 8) + (boundsSpanX << 8));
   pointerY = clamp(pointerY, boundsMinY << 8, (boundsMinY << 8) + (boundsSpanY << 8));
  }
  }

   // Moves the ship by its drift and by its own heading, wraps the map scroll and ends the battle
   // once the ship is too far from the centre or the time is up.
   private void updateBattle() {
      battleTime = (int) (battleTime + this.clockDelta);
      playerSpeed = clamp(playerSpeed, 512, computeMaxSpeed(playerStats) << 8);
      // playerSpeed carries 8 fractional bits and is kept at 512 (2.0) or more. For example,
      // clockDelta 50 at 512 gives dist 100.
      int dist = (int) (this.clockDelta * playerSpeed >> 8);
      this.animTick = (short) (this.animTick + (int) this.clockDelta);
      this.enemyHitTimer += this.clockDelta;
      this.playerHitTimer += this.clockDelta;
      this.steeringHoldTimer += this.clockDelta;
      this.exchangeFire(false);
      this.colliding = shipsTouching();

      // Fires once enemyStats[12] reaches 115% of playerStats[12], e.g. 230 when playerStats[12]
      // is 200.
      if (enemyStats[12] >= playerStats[12] * 115 / 100) {
         attemptBoarding(false);
      }

      // Holds the table index of the drift angle first, later the bearing towards the screen centre.
      int bearing = wrapAngleIndex((playerHeading >> 15) + 18);
      enemyX += dist * trigTable[bearing + 1];
      enemyY += dist * trigTable[bearing];
      scrollX += dist * trigTable[bearing + 1];
      scrollY += dist * trigTable[bearing];

      // Scroll wraps around the back buffer: past column 0 it jumps to the last column, past the
      // last column back to 0. Rows do the same below.
      if (scrollX >> 9 >> 8 < 0) {
         scrollX = backBuffer.getWidth() - 1 << 9 << 8;
      } else if (scrollX >> 9 >> 8 > backBuffer.getWidth() - 1) {
         scrollX = 0;
      }

      if (scrollY >> 9 >> 8 < 0) {
         scrollY = backBuffer.getHeight() - 1 << 9 << 8;
      } else if (scrollY >> 9 >> 8 > backBuffer.getHeight() - 1) {
         scrollY = 0;
      }

      // tx and ty are the offset from the screen centre, still carrying 17 fractional bits.
      int tx = enemyX - (screenWidth << 9 << 8 >> 1);
      int ty = enemyY - (viewHeight << 9 << 8 >> 1);

      // Steering is recomputed on every frame unless a hold is active. A hold lasts 1000 units of
      // accumulated clockDelta.
      if (!this.steeringHold || this.steeringHoldTimer >= 1000L) {
         this.steeringHoldTimer = 0L;
         if (ty >> 8 != 0) {
            // tx carries 17 fractional bits and ty>>8 carries 9, so slope is tx/ty with 8
            // fractional bits. slopeTable is searched in that scale.
            int slope = tx / (ty >> 8);

            for (int i = 1; i < slopeCount; i++) {
               if (slope >= slopeTable[i - 1] && slope <= slopeTable[i]) {
                  int j;
                  if (Math.abs(slope - slopeTable[i - 1]) < Math.abs(slope - slopeTable[i])) {
                     j = i - 2;
                  } else {
                     j = i - 1;
                  }

                  // Each slopeTable index is a 5-degree step starting at -90 degrees, shifted left
                  // by 15. After the negation, index 0 gives +90 degrees and index 18 gives 0.
                  bearing = -(j * 5 - 90 << 15);
                  break;
               }
            }

            // The slope alone cannot tell opposite directions apart. When ty < 0 and tx is
            // nonzero, 180 degrees (5898240) is added or taken off depending on the sign of tx.
            if (tx < 0 && ty < 0) {
               bearing += 5898240;
            } else if (tx > 0 && ty < 0) {
               bearing -= 5898240;
            }
         } else if (tx > 0) {
            bearing = -2949120;
         } else {
            bearing = 2949120;
         }

         // Turns the target bearing into an offset from the current heading. enemyHeading counts
         // 5-degree steps shifted left by 15, so enemyHeading*5 is in the same degree<<15 units as
         // bearing. An offset below -180 degrees (5898240) gets 360 degrees (11796480) added.
         if (bearing - enemyHeading * 5 < -5898240) {
            bearing -= enemyHeading * 5 - 11796480;
         } else {
            bearing -= enemyHeading * 5;
         }

         // lastTurnSign keeps the sign of the previous offset. When the sign has just flipped,
         // turning stops and a hold starts until steeringHoldTimer reaches 1000 again. A zero offset
         // leaves enemyHeading unchanged without starting a hold.
         if (bearing == 0 || this.lastTurnSign != -bearing / Math.abs(bearing)) {
            this.steeringHold = false;
            // At or above half of playerStats[12] the heading turns towards the target, below it
            // turns away. Each frame turns by clockDelta times computeTurnRate.
            if (enemyStats[12] >= playerStats[12] * 50 / 100 && bearing != 0) {
               enemyHeading = (int) (enemyHeading + this.clockDelta * bearing / Math.abs(bearing) * computeTurnRate(enemyStats));
            } else if (bearing != 0) {
               enemyHeading = (int) (enemyHeading - this.clockDelta * bearing / Math.abs(bearing) * computeTurnRate(enemyStats));
            }

            // Brings enemyHeading back into [0, 2359296), which is 72 five-degree steps shifted by 15.
            // A negative enemyHeading gains one full turn per pass, an oversized one loses one.
            while (enemyHeading < 0 || enemyHeading >= 2359296) {
               enemyHeading -= enemyHeading / Math.abs(enemyHeading) * 2359296;
            }
         } else {
            this.steeringHold = true;
            this.steeringHoldTimer = 0L;
         }

         if (bearing >= 0) {
            this.lastTurnSign = 1;
         } else {
            this.lastTurnSign = -1;
         }
      }

      if (enemyStats[12] >= playerStats[12] * 50 / 100) {
         int dx = tx >> 9 >> 8;
         int dy = ty >> 9 >> 8;
         // && binds tighter than ||. Speed drops when within radius*sqrt(2) of the centre while
         // faster than 120% of playerSpeed, or whenever |bearing| is at least 45 degrees (1474560).
         if (dx * dx + dy * dy <= 2 * radius * radius && playerSpeed * 120 / 100 < enemySpeed || Math.abs(bearing) >= 1474560) {
            enemySpeed = (int) (enemySpeed - this.clockDelta);
         } else {
            enemySpeed = (int) (enemySpeed + this.clockDelta);
         }
      } else {
         enemySpeed = (int) (enemySpeed + this.clockDelta);
      }

      enemySpeed = clamp(enemySpeed, 512, computeMaxSpeed(enemyStats) << 8) * 100 / 100;
      int diff = (int) (this.clockDelta * enemySpeed >> 8);
      int headingIdx = wrapAngleIndex((enemyHeading >> 15) - 18);
      enemyX += diff * trigTable[headingIdx + 1];
      enemyY += diff * trigTable[headingIdx];
      tx = (enemyX >> 9 >> 8) - (screenWidth >> 1);
      ty = (enemyY >> 9 >> 8) - (viewHeight >> 1);

      // Ends the battle beyond maxDistance pixels from the screen centre, or once the clockDelta
      // summed in battleTime passes 60000.
      if (tx * tx + ty * ty > maxDistance * maxDistance || battleTime > 60000) {
         showDialog(getText(230, false), okButtons, false, -2146304000);
      }
   }

    /**
     * The fire key fires the player's broadside, and every frame the enemy fires its own, when
     * the other ship lies in the arcs. A hit takes the shooter's firepower off the target's hull
     * and restarts the target's timer, which also keeps it from being hit again for 800.
     */
    private void exchangeFire(boolean fire) {
        if (fire) {
            if (this.enemyHitTimer >= 800L && isInFiringArc(false)) {
                enemyStats[12] -= computeFirepower(playerStats);
                this.enemyHitTimer = 0L;
                if (enemyStats[12] <= 0) {
                    winBattle();
                    showDialog(getText(203, false), okButtons, false, -2146304000);
                }
            }
        } else if (this.playerHitTimer >= 800L && isInFiringArc(true)) {
            playerStats[12] -= computeFirepower(enemyStats);
            this.playerHitTimer = 0L;
        }
    }

    // The ships touch when their centres are closer than a ship's length.
    private static boolean shipsTouching() {
        int dx = (enemyX >> 9 >> 8) - (screenWidth >> 1);
        int dy = (enemyY >> 9 >> 8) - (viewHeight >> 1);
        return dx * dx + dy * dy <= shipLength * shipLength;
    }

    /**
     * Boarding, by the player or by the enemy: the crews (stat 5) fight, each side winning in
     * proportion to its crew. The winner takes the enemy ship (id 17); the loser loses the game
     * (id 16).
     */
    private void attemptBoarding(boolean playerBoards) {
        String text = getText(playerBoards ? 204 : 205, false);
        if (playerStats[12] > 0 && rollBelow(playerStats[5], playerStats[5] + enemyStats[5])) {
            winBattle();
            showDialog(text + '\n' + getText(206, false) + ' ' + shipTypeNames[enemyShipType] + '?', yesNoButtons, false, -2146369536);
        } else {
            showDialog(text + '\n' + getText(207, false), okButtons, false, -2146435072);
        }
    }

    // A won battle is paid at the next port, and completes a job to beat the enemy.
    private void winBattle() {
        battleRewardPending = true;
        if (jobKind == 2 && jobTaken) {
            jobTaskDone = true;
        }
    }

   /**
    * Reads the one record saveGame writes under the same slot name. Fields must match saveGame in
    * order and width, or every later field shifts. Returns false when the store is missing or any
    * read fails.
    */
   private boolean loadGame(byte slot) {
      RecordStore rs = null;
      DataInputStream dis = null;

      try {
         rs = RecordStore.openRecordStore(saveStoreNames[slot], false);
         RecordEnumeration re = rs.enumerateRecords(null, null, false);
         dis = new DataInputStream(new ByteArrayInputStream(re.nextRecord()));
         this.elapsedMillis = dis.readLong();
         activeShip = dis.readByte();

         int i;
         for (i = 0; i < 15; i++) {
            playerStats[i] = dis.readShort();
         }

         for (i = 0; i < 12; i++) {
            cargoAmounts[i] = dis.readShort();
         }

         money = dis.readInt();
         dis.read(officerBonuses, 0, 3);

         for (i = 0; i < 3; i++) {
            officerWages[i] = dis.readShort();
         }

         this.pointerX = dis.readInt();
         this.pointerY = dis.readInt();
         this.shipX = dis.readInt();
         this.shipY = dis.readInt();
         this.currentPort = dis.readByte();
         rankIndex = dis.readByte();

         for (i = 0; i < 45; i++) {
            eventActive[i] = dis.readBoolean();
            portEventTypes[i] = dis.readByte();
            portEventStartDays[i] = dis.readInt();
            portEventParams[i] = dis.readShort();
            deposits[i] = dis.readInt();
            loans[i] = dis.readInt();

            for (int j = 0; j < 12; j++) {
               // portStock holds 12 shorts per port, so it needs at least 540 entries.
               portStock[i * 12 + j] = dis.readShort();
            }
         }

         // The array length is not stored, so save and load must see the same loanTimes length.
         for (i = 0; i < loanTimes.length; i++) {
            loanTimes[i] = dis.readLong();
         }

         fallbackEventCount = dis.readShort();
         this.jobKind = dis.readByte();
         this.jobOriginPort = dis.readByte();
         this.jobTargetPort = dis.readByte();
         this.jobPay = dis.readInt();
         this.jobStartDay = dis.readInt();
         this.jobDays = dis.readByte();
         this.jobGood = dis.readByte();
         this.jobQuantity = dis.readShort();
         this.jobTaskDone = dis.readBoolean();
         this.jobTaken = dis.readBoolean();
         visitedMask = dis.readLong();
         this.screenState = dis.readInt();
         // Cursors restart at the saved base position. The date is rebuilt from elapsedMillis
         // rather than stored.
         this.routeEndX = this.shipX;
         this.routeEndY = this.shipY;
         this.cursorX = 0;
         this.cursorY = 0;
         this.day = 1;
         this.compactLayout = false;
         // A battle reward of the game left behind is not paid in the loaded one.
         this.battleRewardPending = false;

         // One game day lasts 20 seconds of play.
         int dayNumber = (int) (this.elapsedMillis / 20000L + 1L);
         int daysPassed = 0;
         this.year = 1512;
         this.monthName = monthNumbers[0];
         int monthCount = daysInMonth.length;

         // Every year has 365 days; no leap day is ever counted.
         while (dayNumber > 365) {
            dayNumber -= 365;
            this.year++;
         }

         // Example: elapsedMillis 800000 gives day 41. After January the running total is 31,
         // after February 59, so day = 41 - 59 + 28 = 10 and month "02".
         for (int month = 0; month < monthCount; ++month) {
            daysPassed += daysInMonth[month];
            if (dayNumber <= daysPassed) {
               this.day = dayNumber - daysPassed + daysInMonth[month];
               this.monthName = monthNumbers[month];
               break;
            }
         }

         // Low byte 9 selects the day-event screen. 266 to 1802 are 0x10A to 0x70A: low byte 10
         // with a sub-screen of 1 to 7 in the next byte.
         if ((this.screenState & 255) == 9) {
            arriveInPort();
         } else if ((this.screenState & 0xFFFF) == 266) {
            openMarket();
         } else if ((this.screenState & 0xFFFF) == 522) {
            openTavern();
         } else if ((this.screenState & 0xFFFF) == 778) {
            openOfficerMenu();
         } else if ((this.screenState & 0xFFFF) == 1034) {
            openOfficerOffers();
         } else if ((this.screenState & 0xFFFF) == 1290) {
            openShipyard();
         } else if ((this.screenState & 0xFFFF) == 1546) {
            openShipList();
         } else if ((this.screenState & 0xFFFF) == 1802) {
            openRefit();
         } else if (this.screenState == 33554436) {
            setScreenState(33554436);
         } else if (this.screenState == 16777220) {
            setScreenState(16777220);
         } else {
            setScreenState(this.screenState);
         }

         rs.closeRecordStore();
         dis.close();
         return true;
      } catch (RecordStoreNotFoundException notFound) {
         // rs or dis may still be null here; anything the close calls throw is swallowed.
         try {
            rs.closeRecordStore();
            dis.close();
         } catch (Exception ignored) {
         }

         return false;
      } catch (Exception ex) {
         try {
            rs.closeRecordStore();
            dis.close();
         } catch (Exception ignored) {
         }

         return false;
      }
   }

   private boolean saveGame(byte slot) {
      RecordStore rs = null;
      DataOutputStream dos = null;

      try {
         String name = saveStoreNames[slot];

         // Deleting first leaves exactly one record, which loadGame reads with nextRecord. A store
         // that does not exist yet is ignored.
         try {
            RecordStore.deleteRecordStore(name);
         } catch (Exception ignored) {
         }

         rs = RecordStore.openRecordStore(name, true);
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         dos = new DataOutputStream(baos);
         dos.writeLong(this.elapsedMillis);
         dos.writeByte(activeShip);

         int i;
         for (i = 0; i < 15; i++) {
            dos.writeShort(playerStats[i]);
         }

         for (i = 0; i < 12; i++) {
            dos.writeShort(cargoAmounts[i]);
         }

         dos.writeInt(money);
         dos.write(officerBonuses, 0, 3);

         for (i = 0; i < 3; i++) {
            dos.writeShort(officerWages[i]);
         }

         dos.writeInt(this.pointerX);
         dos.writeInt(this.pointerY);
         dos.writeInt(this.shipX);
         dos.writeInt(this.shipY);
         // write(int) stores a single byte, matching readByte in loadGame.
         dos.write(this.currentPort);
         dos.write(rankIndex);

         for (i = 0; i < 45; i++) {
            dos.writeBoolean(eventActive[i]);
            dos.write(portEventTypes[i]);
            dos.writeInt(portEventStartDays[i]);
            dos.writeShort(portEventParams[i]);
            dos.writeInt(deposits[i]);
            dos.writeInt(loans[i]);

            for (int j = 0; j < 12; j++) {
               dos.writeShort(portStock[i * 12 + j]);
            }
         }

         for (i = 0; i < loanTimes.length; i++) {
            dos.writeLong(loanTimes[i]);
         }

         dos.writeShort(fallbackEventCount);
         dos.writeByte(this.jobKind);
         dos.writeByte(this.jobOriginPort);
         dos.writeByte(this.jobTargetPort);
         dos.writeInt(this.jobPay);
         dos.writeInt(this.jobStartDay);
         dos.write(this.jobDays);
         dos.write(this.jobGood);
         dos.writeShort(this.jobQuantity);
         dos.writeBoolean(this.jobTaskDone);
         dos.writeBoolean(this.jobTaken);
         dos.writeLong(visitedMask);
         // Keeps bits 0–15 and 24–29 of returnState and clears bits 16–23 and 30–31. loadGame reads
         // this int back as screenState.
         dos.writeInt(this.returnState & 0x3f00ffff);
         byte[] data = baos.toByteArray();
         rs.addRecord(data, 0, data.length);
         rs.closeRecordStore();
         dos.close();
         return true;
      } catch (Exception ex) {
         try {
            rs.closeRecordStore();
            dos.close();
         } catch (Exception ignored) {
         }

         return false;
      }
   }

   /**
    * Record layout: 10 entries of 21 bytes (16 for the chars, 1, 4), 210 in all. highScores holds
    * triples char[], Byte, Integer. Each char[] must already exist with at least 8 chars, because
    * it is filled in place.
    */
   private static boolean loadHighScores() {
      RecordStore rs = null;
      DataInputStream dis = null;

      try {
         rs = RecordStore.openRecordStore("traderhigh", false);
         RecordEnumeration re = rs.enumerateRecords(null, null, false);
         dis = new DataInputStream(new ByteArrayInputStream(re.nextRecord()));

         // Ten entries of name (8 chars), a byte and a score.
         for (int i = 0; i < 10; ++i) {
            for (int j = 0; j < 8; ++j) {
               ((char[]) highScores[i * 3])[j] = dis.readChar();
            }

            highScores[i * 3 + 1] = new Byte(dis.readByte());
            highScores[i * 3 + 2] = new Integer(dis.readInt());
         }

         dis.close();
         rs.closeRecordStore();
         return true;
      } catch (Exception ex) {
         try {
            rs.closeRecordStore();
            dis.close();
         } catch (Exception ignored) {
         }

         return false;
      }
   }

   /**
    * Any highScores slot of the wrong type makes the cast fail, and the save returns false.
    */
   private static boolean saveHighScores() {
      RecordStore rs = null;
      DataOutputStream dos = null;

      try {
         try {
            RecordStore.deleteRecordStore("traderhigh");
         } catch (Exception ignored) {
         }

         rs = RecordStore.openRecordStore("traderhigh", true);
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         dos = new DataOutputStream(baos);

         for (int i = 0; i < 10; ++i) {
            for (int j = 0; j < 8; ++j) {
               dos.writeChar(((char[]) highScores[i * 3])[j]);
            }

            dos.writeByte(((Byte) highScores[i * 3 + 1]).byteValue());
            dos.writeInt(((Integer) highScores[i * 3 + 2]).intValue());
         }

         byte[] data = baos.toByteArray();
         rs.addRecord(data, 0, data.length);
         dos.close();
         rs.closeRecordStore();
         return true;
      } catch (Exception ex) {
         try {
            rs.closeRecordStore();
            dos.close();
         } catch (Exception ignored) {
         }

         return false;
      }
   }

   /**
    * max is applied before min, so when min exceeds max the result is min.
    */
   private static int clamp(int value, int min, int max) {
      int v = value;
      if (value > max) {
         v = max;
      }

      if (v < min) {
         v = min;
      }

      return v;
   }

   static void resetDefaults() {
      setDefaults();
   }

   private static void setDefaults() {
      // Replaces the 176x208 field defaults; gameHeight follows screenHeight. boundsSpanX comes to
      // 120 and boundsSpanY to 110.
      screenWidth = 120;
      screenHeight = 147;
      gameHeight = screenHeight;
      mainMenuY = 136;
      leftArrowX = 10;
      rightArrowX = 105;
      boundsMinX = -1;
      boundsSpanX = (short) (119 - boundsMinX);
      boundsMinY = 4;
      boundsSpanY = (short) (114 - boundsMinY);
      buildingCoords[0] = 25;
      buildingCoords[1] = 60;
      buildingCoords[2] = 24;
      buildingCoords[3] = 107;
      buildingCoords[4] = 83;
      buildingCoords[5] = 41;
      buildingCoords[6] = 90;
      buildingCoords[7] = 75;
      buildingCoords[8] = 37;
      buildingCoords[9] = 40;
      buildingCoords[10] = 49;
      buildingCoords[11] = 104;
      buildingCoords[12] = 91;
      buildingCoords[13] = 59;
      buildingCoords[14] = 110;
      buildingCoords[15] = 112;
      buildingCoords[16] = 21;
      buildingCoords[17] = 31;
      buildingCoords[18] = 17;
      buildingCoords[19] = 110;
      buildingCoords[20] = 77;
      buildingCoords[21] = 51;
      buildingCoords[22] = 107;
      buildingCoords[23] = 86;
   }

   /**
    * Returns the number of blocks parsed, or 0 when the resource cannot be read. textBlocks is
    * replaced on each call.
    */
   private static int loadTextBlocks(String fileName) {
      textBlocks = new Hashtable();
      int result = 0;

      try {
         // Lookup goes through java.lang.Object, so a relative fileName would resolve under
         // java/lang. It needs a leading "/".
         InputStream input = Class.forName("java.lang.Object").getResourceAsStream(fileName);
         char[] content = readTextStream(input);
         result = parseTextBlocks(content);
         input.close();
      } catch (Exception ignored) {
      }

      return result;
   }

   // Decodes a single-byte Cyrillic text resource into chars.
   private static char[] readTextStream(InputStream input) {
      StringBuffer sb = new StringBuffer();

      try {

         char decoded;
         for (int b = 0; (b = input.read()) != -1; sb.append(decoded)) {
            // Bytes 192–255 map to U+0410–U+044F. 160–191 use the table, 145–151 its entries
            // 32–38, and all other bytes pass through unchanged.
            if (b >= 192) {
               decoded = (char) (b - 192 + 1040);
            } else if (b >= 160) {
               decoded = "\u00a0\u040e\u045e\u0408\u00a4\u0490\u00a6\u00a7\u0401\u00a9\u0404\u00ab\u00ac\u00ad\u00ae\u0407\u00b0\u00b1\u0406\u0456\u0491\u00b5\u00b6\u00b7\u0451\u2116\u0454\u00bb\u0458\u0405\u0455\u0457`'\u00ab\u00bb\u00b7--".charAt(b - 160);
            } else if (b >= 145 && b <= 151) {
               decoded = "\u00a0\u040e\u045e\u0408\u00a4\u0490\u00a6\u00a7\u0401\u00a9\u0404\u00ab\u00ac\u00ad\u00ae\u0407\u00b0\u00b1\u0406\u0456\u0491\u00b5\u00b6\u00b7\u0451\u2116\u0454\u00bb\u0458\u0405\u0455\u0457`'\u00ab\u00bb\u00b7--".charAt(b - 145 + 32);
            } else {
               decoded = (char) b;
            }
         }
      } catch (IOException ignored) {
      }

      return sb.toString().toCharArray();
   }

   // Splits "[number]text" blocks into textBlocks; "[[" stands for a literal bracket.
   private static int parseTextBlocks(char[] content) {
      // result counts stored blocks. Any exception ends parsing and returns the count reached so
      // far.
      int result = 0;
      Integer blockKey = null;
      StringBuffer blockText = new StringBuffer();

      try {
         int i = 0;

         while (i < content.length) {
            // '[' not followed by '[' starts a header. The number up to ']' becomes the key, and
            // the character right after ']' is the first one kept.
            if (content[i] == 91 && content[i + 1] != 91) {
               if (blockKey != null) {
                  // One trailing line feed is dropped from each finished block; carriage returns
                  // are never kept.
                  if (blockText.charAt(blockText.length() - 1) == 10) {
                     blockText.deleteCharAt(blockText.length() - 1);
                  }

                  textBlocks.put(blockKey, blockText.toString().toCharArray());
                  blockKey = null;
                  blockText = new StringBuffer();
                  ++result;
               }

               for (int j = i + 1; j < content.length; ++j) {
                  if (content[j] == 93) {
                     blockKey = Integer.valueOf(new String(content, i + 1, j - i - 1));
                     i = j + 1;
                     break;
                  }
               }
            } else if (content[i] == 91 && content[i + 1] == 91) {
               ++i;
            }

            if (content[i] != 13) {
               blockText.append(content[i]);
            }

            ++i;
         }

         // The last block has no following header, so it is stored here.
         textBlocks.put(blockKey, blockText.toString().toCharArray());
         result++;
      } catch (Exception ignored) {
      }

      return result;
   }

   private static String getText(int number, boolean removeFromMem) {
      char[] chars = getTextChars(number, removeFromMem);
      return chars == null ? null : new String(chars);
   }

   /**
    * With removeFromMem the block is dropped after this read, so later lookups of that number
    * return null.
    */
   private static char[] getTextChars(int number, boolean removeFromMem) {
      Integer key = new Integer(number);
      char[] chars = (char[]) textBlocks.get(key);
      if (removeFromMem) {
         textBlocks.remove(key);
      }

      return chars;
   }

   /**
    * Images are cached by file name, so each file is created at most once.
    */
   private static Image loadCachedImage(String fileName) {
      Image img;
      if ((img = (Image) loadedImages.get(fileName)) == null) {
         try {
            img = Image.createImage(fileName);
         } catch (IOException ignored) {
         }

         loadedImages.put(fileName, img);
      }

      return img;
   }

   /**
    * Resource layout: a skipped string, a table count, then per table a name, a record count and
    * five ints per record (id, x, y, width, height).
    */
   private static void loadFrameTables(String fileName) {
      InputStream is = null;
      try {
         is = new Object().getClass().getResourceAsStream(fileName);
         DataInputStream dis = new DataInputStream(is);
         readString(dis);
         int numTables = readLittleEndianInt(dis);

         for (int table = 0; table != numTables; ++table) {
            Hashtable glyphTable = new Hashtable();
            String name = readString(dis);
            int recordCount = readLittleEndianInt(dis);

            for (int record = 0; record != recordCount; ++record) {
               int id = readLittleEndianInt(dis);
               int x = readLittleEndianInt(dis);
               int y = readLittleEndianInt(dis);
               int width = readLittleEndianInt(dis);
               int height = readLittleEndianInt(dis);
               glyphTable.put(new Integer(id), new Glyph(x, y, width, height));
            }

            // The last four characters are replaced, so "hud.dat" is filed as "/hud.png". Each
            // entry maps Integer ids to Glyphs.
            String imgName = "/" + name.substring(0, name.length() - 4) + ".png";
            frameTables.put(imgName, glyphTable);
         }
         dis.close();
      } catch (IOException ex) {
         System.err.println(ex.toString());
         try { is.close(); } catch (Exception ignored) { }
      }

   }

   /**
    * charWidths runs parallel to charset. A character with no glyph takes the width of
    * defaultChar's glyph.
    */
   private static void setCharset(String text, Glyph[] glyphSet) {
      charset = text;
      charWidths = new int[charset.length()];

      for (int i = 0; i < charset.length(); ++i) {
         char ch;
         if (glyphIndex(ch = charset.charAt(i), true) < 0) {
            ch = defaultChar;
         }

         charWidths[i] = glyphSet[glyphIndex(ch, true)].width;
      }

   }

   private static void initImages() {
      loadUiImages();
   }

   /**
    * All three fields share the one Image loaded from ingame.png.
    */
   private static void loadUiImages() {
      ingameImage = loadCachedImage("/ingame.png");
      menuImage = ingameImage;
      hudImage = ingameImage;
   }

    /**
     * sheet must be 0, 1 or 2, and glyphId must be a filled slot of that sheet's glyph array;
     * otherwise glyph stays null.
     */
    private static void drawGlyph(Graphics g, int glyphId, int sheet, int x, int y) {
        Glyph glyph = null;
        Image image = null;
        switch (sheet) {
            case 0:
                image = ingameImage;
                glyph = fontImages[glyphId];
                break;
            case 1:
                image = menuImage;
                glyph = glyphs[glyphId];
                break;
            case 2:
                image = hudImage;
                glyph = largeGlyphs[glyphId];
                break;
        }
        // Draws the whole sheet, clipped to the glyph's frame
        drawClippedImage(g, image, x, y, glyph.x, glyph.y, glyph.width, glyph.height);
    }
    // Draws a region of an image by setting a clip and then drawing the whole image
    private static void drawClippedImage(Graphics g, Image img, int x, int y, int srcX, int srcY, int width, int height) {
        // The image position uses the unclamped x and y, so a glyph that is partly off-screen
        // stays in place and only its visible part is shown. Example: srcX = 20, srcY = 10 drawn
        // at x = 5, y = 7 puts the whole sheet at (-15, -3) under clip (5, 7, w, h).
        int originalX = x;
        int originalY = y;
        
        // x lies off the screen
        if (x < 0) {
            // Shrink the clip by the part left of the screen, e.g. x = -3 with width 8 gives clip
            // x 0 and width 5. If nothing is visible, return early.
            width += x;
            if (width <= 0) return;
            x = 0;
        }
        
        // y lies off the screen
        if (y < 0) {
            height += y;
            if (height <= 0) return;
            y = 0;
        }
        
        // the clip's bottom reaches past the screen height
        if (y + height >= screenHeight) {
            height = screenHeight - y;
        }
        
        // the clip's right edge reaches past the screen width
        if (x + width >= screenWidth) {
            width = screenWidth - x;
        }
        
        // x or y lies past the screen size
        if (x >= screenWidth) return;
        if (y >= screenHeight) return;
        
        // set the clip and draw
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipW = g.getClipWidth();
        int oldClipH = g.getClipHeight();
        
        g.setClip(x, y, width, height);
        g.drawImage(img, originalX - srcX, originalY - srcY, Graphics.TOP | Graphics.LEFT);
        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
    }
    // Loads a glyph set from frameTables by name.
    private static Glyph[] loadGlyphSet(String imageName) {
        // imageName must be in frameTables, mapped to a Hashtable with Integer keys. The array
        // length is the largest key + 1 and absent keys stay null, e.g. keys 0, 2 and 5 give
        // length 6 with slots 1, 3 and 4 null.
        Hashtable glyphTable = (Hashtable) frameTables.get(imageName);
        int maxIndex = 0;
        for (Enumeration maxKeys = glyphTable.keys(); maxKeys.hasMoreElements(); ) {
            int key = ((Integer) maxKeys.nextElement()).intValue();
            if (key > maxIndex) {
                maxIndex = key;
            }
        }
        Glyph[] glyphArray = new Glyph[maxIndex + 1];
        for (Enumeration glyphKeys = glyphTable.keys(); glyphKeys.hasMoreElements(); ) {
            Integer index = (Integer) glyphKeys.nextElement();
            glyphArray[index.intValue()] = (Glyph) glyphTable.get(index);
        }
        return glyphArray;
    }
    // Reads a 4-byte int from the DataInputStream and reverses its byte order (little-endian).
    private static int readLittleEndianInt(DataInputStream is) throws IOException {
        // readInt reads big-endian, so swapping the four bytes yields the little-endian value:
        // bytes 05 00 00 00 read as 0x05000000 and return 5. The mask on the last term drops the
        // sign extension from >> 24.
        int intValue = is.readInt();
        return (intValue & 0xFF) << 24 | ((intValue >> 8) & 0xFF) << 16 | ((intValue >> 16) & 0xFF) << 8 | (intValue >> 24) & 0xFF;
    }
    // Reads a string from the DataInputStream as an int length followed by that many bytes.
    private static String readString(DataInputStream is) throws IOException {
        // The length prefix is that little-endian int, and a negative one fails at array creation.
        // The bytes are decoded with the platform default charset.
        byte[] bytes = new byte[readLittleEndianInt(is)];
        for (int i = 0; i != bytes.length; i++) {
            bytes[i] = is.readByte();
        }
        return new String(bytes);
    }
    // Draws multi-line text starting at (startX, startY); the given glyph set supplies the line heights.
    private static void drawText(Graphics g, int startX, int startY, Glyph[] lineGlyphs, String text, boolean alternateSet) {
        int lineY = startY;
        // Nothing is drawn until charWidths is loaded.
        if (null == charWidths) return;
        if (text.length() > 0) {
            // h is the height of defaultChar's glyph in this set, so defaultChar must map to a
            // glyph there. Shorter glyphs are pushed down by h minus their height so their bottoms
            // line up.
            int h = lineGlyphs[glyphIndex(defaultChar, true)].height;
            int penX = startX;
            for (int i = 0; i != text.length(); i++) {
                char curChar = text.charAt(i);
                if ('\n' != curChar) 
                {
                    short glyphId;
                    Glyph glyph;
                    if ((glyphId = glyphIndex(curChar, alternateSet)) != -1 && (glyph = lineGlyphs[glyphId]) != null) 
                    {
                        int v = 0;                    
                        v = h - glyph.height;
                        if (curChar == '\u00e7' || curChar == '\u00c7' || curChar == '\u00df') {
                            v += 1;
                        } else if (curChar == ',') {
                            v += 1;
                        }              
                        // Drawing always uses sheet 0, so glyphId must also be valid in
                        // fontImages. The glyphs argument only supplies heights.
                        drawGlyph(g, glyphId, 0, penX, lineY + v - 1);
                    }
                    // Characters with no glyph still advance the pen. Characters not in charset
                    // advance by defaultChar's width, and every advance adds 1 px of spacing.
                    if (charset.indexOf(curChar) != -1) {
                        penX += getCharWidth(charset.indexOf(curChar)) + 1;
                    } else {
                        penX += getCharWidth(charset.indexOf(defaultChar)) + 1;
                    }
                } else {
                    // '\n' returns to startX and moves down lineHeight + 1.
                    penX = startX;
                    lineY += TraderCanvas.lineHeight + 1;
                }
            }
        }
    }
    // Splits text into an array of lines that fit the width maxWidth.
    private static String[] wrapText(String text, int maxWidth) {
        // Greedy wrap. A line collects runs of word and whitespace while their summed width stays
        // within maxWidth, with each char counted as its width + 1. Example with every char 3 px wide
        // (4 with spacing) and maxWidth = 20: "ab cd ef" gives "ab cd" (8 + 4 + 8 = 20) and then "ef".
        int length = text.length();
        int currentIndex = 0;
        // Empty input gives no lines. A trailing '\n' adds no empty line, but two '\n' in a row
        // produce an empty one.
        if (0 == length) return new String[0];
        Vector stringList = new Vector();
        StringBuffer lineBuffer = new StringBuffer();
        StringBuffer tokenBuffer = new StringBuffer();
        while (currentIndex != length) {
            int lineWidth = 0;
            int tokenWidth = 0;
            boolean lineDone = false;
            // lineEnd is the index just after the last token accepted into this line. A token that
            // overflows rewinds to here so it starts the next line.
            int lineEnd = currentIndex;
            lineBuffer.delete(0, lineBuffer.toString().length());
            while (!lineDone && currentIndex != length) {
                tokenWidth = 0;
                tokenBuffer.delete(0, tokenBuffer.toString().length());
                // Tabs are measured by their own width but stored as spaces.
                if (text.charAt(currentIndex) == ' ' || text.charAt(currentIndex) == '\t') {
                    while (currentIndex != length && (text.charAt(currentIndex) == ' ' || text.charAt(currentIndex) == '\t')) {
                        tokenWidth += getCharWidth(charset.indexOf(text.charAt(currentIndex))) + 1;
                        tokenBuffer.append(' ');
                        currentIndex++;
                    }
                } else {
                    while (currentIndex != length && text.charAt(currentIndex) != ' ' && text.charAt(currentIndex) != '\n' && text.charAt(currentIndex) != '\t') {
                        tokenWidth += getCharWidth(charset.indexOf(text.charAt(currentIndex))) + 1;
                        tokenBuffer.append(text.charAt(currentIndex));
                        currentIndex++;
                    }
                }
                // A token that does not fit ends the line. Only when the line is still empty and
                // the token alone is wider than maxWidth is it kept anyway, so the outer loop always
                // advances.
                if (lineWidth + tokenWidth > maxWidth) {
                    if (lineBuffer.toString().length() == 0 && tokenWidth > maxWidth) {
                        // a word longer than the whole line goes on a line of its own
                        lineBuffer.append(tokenBuffer.toString());
                    } else {
                        currentIndex = lineEnd;
                    }
                    lineDone = true;
                    continue;
                }
                // Whitespace is not added at the start of a line, so the gap that forced a break does
                // not indent the next line. lineWidth and lineEnd move only when something is appended.
                if (lineBuffer.length() != 0 || tokenBuffer.length() > 0 && (tokenBuffer.charAt(0) != ' ' && tokenBuffer.charAt(0) != '\t')) {
                    lineBuffer.append(tokenBuffer);
                    lineWidth += tokenWidth;
                    lineEnd = currentIndex;
                }
                if (currentIndex != length && text.charAt(currentIndex) == '\n') {
                    lineDone = true;
                    currentIndex++;
                }
            }
            // trim drops whitespace left at the end of the line.
            stringList.addElement(lineBuffer.toString().trim());
        }
        String[] resultArray = new String[stringList.size()];
        for (int k = 0; k < stringList.size(); k++) {
            resultArray[k] = (String) stringList.elementAt(k);
        }
        return resultArray;
    }
    // Measures the pixel width of text (each character adds 1 pixel of spacing, except the last).
    private static int measureText(String str) {
        // Spacing is added after every char and one is taken back, so the last char has no
        // trailing gap. An empty string measures -1, and chars not in charset count as
        // charWidths[0].
        int width = 0;
        for (int i = 0; i < str.length(); i++) {
            width += getCharWidth(charset.indexOf(str.charAt(i))) + 1;
        }
        return width - 1;
    }
    // Maps a character to its glyph ID in the sheet; alternateSet selects the alternate digits and
    // punctuation.
    private static short glyphIndex(char c, boolean alternateSet) {
        // Upper and lower case share one glyph, and -1 means no glyph. alternateSet only changes
        // digits, '-', '.', '[' and ']'. Several Cyrillic letters reuse the Latin glyph of the
        // same shape. '\\', '"', '[' and ']' reuse the glyphs of '/', '\'' and '-'.
        switch (c) {
            case '*':
                return 55;
            case '+':
                return 101;
            case ',':
                return 50;
            case '-':
                if (alternateSet) {
                    return 57;
                }
                return 99;
            case '.':
                if (alternateSet) {
                    return 49;
                }
                return 37;
            case '/':
                return 58;
            case '0':
                if (alternateSet) {
                    return 47;
                }
                return 36;
            case '1':
                if (alternateSet) {
                    return 38;
                }
                return 27;
            case '2':
                if (alternateSet) {
                    return 39;
                }
                return 28;
            case '3':
                if (alternateSet) {
                    return 40;
                }
                return 29;
            case '4':
                if (alternateSet) {
                    return 41;
                }
                return 30;
            case '5':
                if (alternateSet) {
                    return 42;
                }
                return 31;
            case '6':
                if (alternateSet) {
                    return 43;
                }
                return 32;
            case '7':
                if (alternateSet) {
                    return 44;
                }
                return 33;
            case '8':
                if (alternateSet) {
                    return 45;
                }
                return 34;
            case '9':
                if (alternateSet) {
                    return 46;
                }
                return 35;
            case ':':
                return 51;
            case ';':
                return 102;
            case '?':
                return 53;
            case 'A':
            case 'a':
                return 107; // a
            case 'B':
            case 'b':
                return 108; // b
            case 'C':
            case 'c':
                return 109; // c
            case 'D':
            case 'd':
                return 110; // d
            case 'E':
            case 'e':
                return 111; // e
            case 'F':
            case 'f':
                return 112; // f
            case 'G':
            case 'g':
                return 113; // g
            case 'H':
            case 'h':
                return 114; // h
            case 'I':
            case 'i':
                return 115; // i
            case 'J':
            case 'j':
                return 116; // j
            case 'K':
            case 'k':
                return 117; // k
            case 'L':
            case 'l':
                return 118; // l
            case 'M':
            case 'm':
                return 119; // m
            case 'N':
            case 'n':
                return 120; // n
            case 'O':
            case 'o':
                return 121; // o
            case 'P':
            case 'p':
                return 122; // p
            case 'Q':
            case 'q':
                return 123; // q
            case 'R':
            case 'r':
                return 124; // r
            case 'S':
            case 's':
                return 125; // s
            case 'T':
            case 't':
                return 126; // t
            case 'U':
            case 'u':
                return 127; // u
            case 'V':
            case 'v':
                return 128; // v
            case 'W':
            case 'w':
                return 129; // w
            case 'X':
            case 'x':
                return 130; // x
            case 'Y':
            case 'y':
                return 131; // y
            case 'Z':
            case 'z':
                return 132; // z
            case '[':
            case ']':
                if (alternateSet) {
                    return 57; // -
                }
                return 99;
            case '\\':
                return 58; // /
            case '!':
                return 52;
            case '"':
                return 48; // '
            case '\'':
                return 48; // '
            case '#':
                return 54;
            case '%':
                return 56;
            case '\u00c0':
            case '\u00e0':
                return 136; // à
            case '\u00c1':
            case '\u00e1':
                return 138; // á
            case '\u00c2':
            case '\u00e2':
                return 137; // â
            case '\u00c4':
            case '\u00e4':
                return 133; // ä
            case '\u00c5':
            case '\u00e5':
                return 300;
            case '\u00c7':
            case '\u00e7':
                return 155; // ç
            case '\u00c8':
            case '\u00e8':
                return 142;
            case '\u00c9':
            case '\u00e9':
                return 141; // é
            case '\u00ca':
            case '\u00ea':
                return 140; // ê
            case '\u00cc':
            case '\u00ec':
                return 147;
            case '\u00cd':
            case '\u00ed':
                return 146;
            case '\u00ce':
            case '\u00ee':
                return 144; // î
            case '\u00cf':
            case '\u00ef':
                return 145; // ï
            case '\u00d1':
            case '\u00f1':
                return 157; // ñ
            case '\u00d2':
            case '\u00f2':
                return 150; // ò
            case '\u00d3':
            case '\u00f3':
                return 149; // ó
            case '\u00d4':
            case '\u00f4':
                return 148; // ô
            case '\u00d6':
            case '\u00f6':
                return 134; // ö
            case '\u00d9':
            case '\u00f9':
                return 152; // ù
            case '\u00da':
            case '\u00fa':
                return 151; // ú
            case '\u00db':
            case '\u00fb':
                return 154; // û
            case '\u00dc':
            case '\u00fc':
                return 135; // ü
            case '\u00dd':
            case '\u00fd':
                return 164; // ý
            case '\u00df':
                return 166; // ß
            case '\u010c':
            case '\u010d':
                return 158; // č
            case '\u010e':
            case '\u010f':
                return 159; // ď
            case '\u0112':
            case '\u0113':
                return 139;
            case '\u011a':
            case '\u011b':
                return 143; // ě
            case '\u0147':
            case '\u0148':
                return 160; // ň
            case '\u0152':
            case '\u0153':
                return 156; // œ
            case '\u0158':
            case '\u0159':
                return 161; // ř
            case '\u0160':
            case '\u0161':
                return 162; // š
            case '\u0164':
            case '\u0165':
                return 163; // ť
            case '\u016a':
            case '\u016b':
                return 153;
            case '\u016e':
            case '\u016f':
                return 167; // ů
            case '\u017d':
            case '\u017e':
                return 165; // ž
            case '\u0410':
            case '\u0430':
                return 107; // А
            case '\u0412':
            case '\u0432':
                return 108; // В
            case '\u0420':
            case '\u0440':
                return 122; // Р
            case '\u0421':
            case '\u0441':
                return 109; // С
            case '\u0415':
            case '\u0435':
                return 111; // Е
            case '\u041e':
            case '\u043e':
                return 121; // О
            case '\u0422':
            case '\u0442':
                return 126; // Т
            case '\u041c':
            case '\u043c':
                return 119; // М
            case '\u041a':
            case '\u043a':
                return 117; // К
            case '\u0425':
            case '\u0445':
                return 130; // Х
            case '\u0401':
            case '\u0451':
                return 111; // ё
            case '\u0411':
            case '\u0431':
                return 60; // б
            case '\u0413':
            case '\u0433':
                return 62; // г
            case '\u0414':
            case '\u0434':
                return 63; // д
            case '\u0416':
            case '\u0436':
                return 65; // ж
            case '\u0417':
            case '\u0437':
                return 66; // з
            case '\u0418':
            case '\u0438':
                return 67; // и
            case '\u0419':
            case '\u0439':
                return 68; // й
            case '\u041b':
            case '\u043b':
                return 70; // л
            case '\u041f':
            case '\u043f':
                return 74; // п
            case '\u0423':
            case '\u0443':
                return 78; // у
            case '\u0424':
            case '\u0444':
                return 79; // ф
            case '\u0426':
            case '\u0446':
                return 81; // ц
            case '\u0427':
            case '\u0447':
                return 82; // ч
            case '\u0428':
            case '\u0448':
                return 83; // ш
            case '\u0429':
            case '\u0449':
                return 84; // щ
            case '\u042a':
            case '\u044a':
                return 85; // ъ
            case '\u042b':
            case '\u044b':
                return 86; // ы
            case '\u042c':
            case '\u044c':
                return 87; // ь
            case '\u042d':
            case '\u044d':
                return 88; // э
            case '\u042e':
            case '\u044e':
                return 89; // ю
            case '\u042f':
            case '\u044f':
                return 90; // я
        }
        return -1;
    }
    // Returns a character's width by its index in charWidths (with a fallback base value).
    private static int getCharWidth(int index) {
        // Index 0, the -1 that indexOf returns for a missing char, and any index past the table
        // all give charWidths[0], so the first charset entry shares the fallback width. charWidths
        // must not be empty.
        return index >= charWidths.length || index <= 0 ? charWidths[0] : charWidths[index];
    }
    // Loads map.psm and builds routeGrid with a blocked border one cell wide around the map.
    private static void loadMap() {
        loadBitmap(new Object().getClass().getResourceAsStream("/map.psm"));
        // bitmapWidth and bitmapHeight are read only after loadBitmap returns. The grid is the
        // bitmap plus a one-cell border, so map cell (x, y) sits at (y + 1) * gridSize + x + 1. A
        // 10 x 8 bitmap gives gridSize 12, gridHeight 10 and 120 cells, all starting at 0 as in
        // any new Java array.
        routeGrid = new short[(gridSize = TraderCanvas.bitmapWidth + 2) * (gridHeight = TraderCanvas.bitmapHeight + 2)];
        // a cell that can't be sailed (bit 0 is 0) is marked -1
        for (int y = 0; y < bitmapHeight; y++) {
            for (int x = 0; x < bitmapWidth; x++) {
                if ((getPixel(x, y) & 1) == 0) {
                    routeGrid[(y + 1) * gridSize + x + 1] = -1;
                }
            }
        }
        // The border is blocked so neighbour checks from edge cells never step off the map or out
        // of the array.
        for (int i = 0; i < gridSize; i++) {
            routeGrid[i] = -1;
            routeGrid[(gridHeight - 1) * gridSize + i] = -1;
        }
        for (int i = 0; i < gridHeight; i++) {
            routeGrid[i * gridSize] = -1;
            routeGrid[i * gridSize + gridSize - 1] = -1;
        }
    }
    // Tells whether the map cell (column, row) can be sailed, from bit 0 of the cell.
    private static boolean isPassable(byte column, byte row) {
        // Takes unpadded bitmap coordinates, unlike routeGrid.
        return (TraderCanvas.getPixel(column, row) & 1) == 1;
    }
    // Finds a path between two cells of the terrain map and returns its coordinates as bytes [x,y...].
    // Floods from the destination back to the start, then follows the distance values back to build the
    // path.
    private static byte[] findPath(short[] terrainGrid, int startX, int startY, int endX, int endY) {
        // Same cell: a single point in map coordinates, with no search.
        if (startX == endX && startY == endY) {
            return new byte[]{(byte) startX, (byte) startY};
        }
        // Frontier buffers hold (x, y) byte pairs, with room for bitmapWidth + bitmapHeight cells
        // each. Coordinates are stored as signed bytes, so a padded coordinate above 127 would
        // read back negative.
        byte[] currentBuffer = new byte[(TraderCanvas.bitmapWidth + TraderCanvas.bitmapHeight) << 1];
        byte[] nextBuffer = new byte[(TraderCanvas.bitmapWidth + TraderCanvas.bitmapHeight) << 1];
        int currentPathLen = 2;
        boolean found = false;
        resetTable(terrainGrid);
        // Shift to padded-grid coordinates so the neighbours of any map cell, edge cells included,
        // fall inside the grid's one-cell border.
        startX++;
        startY++;
        endX++;
        endY++;
        int currentX = endX;
        int currentY = endY;
        int currentIndex = 1;
        // The search spreads out from the end cell, valued 0, toward the start. The start gets -3
        // so it stays distinct from the target's 0 and from the blocked -1.
        terrainGrid[endY * gridSize + endX] = 0;
        terrainGrid[startY * gridSize + startX] = -3;
        currentBuffer[0] = (byte) currentX;
        currentBuffer[1] = (byte) currentY;
        while (!found) {
            int nextIndex = 0;
            for (int i = 0; i < currentIndex; i++) {
                currentX = currentBuffer[i << 1];
                currentY = currentBuffer[(i << 1) + 1];
                // Straight neighbours are offered this cell's value + 2 and diagonal ones value +
                // 3, so a diagonal step costs 3 against 2. Example: from a cell at 4, the east
                // neighbour is offered 6 and the north-east one 7.
                currentPathLen = terrainGrid[currentY * gridSize + currentX] + 2;
                byte status = tryStep(terrainGrid, nextBuffer, currentX + 1, currentY, currentPathLen, nextIndex, (short) -2);
                // Status 0 means the neighbour was queued in nextBuffer at nextIndex, and status 1
                // ends the search. The break leaves only this for loop, so the buffers are still
                // swapped once. currentX, currentY and currentPathLen keep the cell that reached
                // the start.
                if (status == 0) {
                    nextIndex++;
                } else if (status == 1) {
                    found = true;
                    break;
                }
                status = tryStep(terrainGrid, nextBuffer, currentX - 1, currentY, currentPathLen, nextIndex, (short) -2);
                if (status == 0) {
                    nextIndex++;
                } else if (status == 1) {
                    found = true;
                    break;
                }
                status = tryStep(terrainGrid, nextBuffer, currentX, currentY + 1, currentPathLen, nextIndex, (short) -2);
                if (status == 0) {
                    nextIndex++;
                } else if (status == 1) {
                    found = true;
                    break;
                }
                status = tryStep(terrainGrid, nextBuffer, currentX, currentY - 1, currentPathLen, nextIndex, (short) -2);
                if (status == 0) {
                    nextIndex++;
                } else if (status == 1) {
                    found = true;
                    break;
                }
                status = tryStep(terrainGrid, nextBuffer, currentX + 1, currentY + 1, currentPathLen + 1, nextIndex, (short) -2);
                if (status == 0) {
                    nextIndex++;
                } else if (status == 1) {
                    found = true;
                    break;
                }
                status = tryStep(terrainGrid, nextBuffer, currentX + 1, currentY - 1, currentPathLen + 1, nextIndex, (short) -2);
                if (status == 0) {
                    nextIndex++;
                } else if (status == 1) {
                    found = true;
                    break;
                }
                status = tryStep(terrainGrid, nextBuffer, currentX - 1, currentY + 1, currentPathLen + 1, nextIndex, (short) -2);
                if (status == 0) {
                    nextIndex++;
                } else if (status == 1) {
                    found = true;
                    break;
                }
                status = tryStep(terrainGrid, nextBuffer, currentX - 1, currentY - 1, currentPathLen + 1, nextIndex, (short) -2);
                if (status == 0) {
                    nextIndex++;
                } else if (status == 1) {
                    found = true;
                    break;
                }
            }
            // The next wave becomes the current one, and the old buffer is reused rather than
            // allocated again.
            currentIndex = nextIndex;
            byte[] swap = nextBuffer;
            nextBuffer = currentBuffer;
            currentBuffer = swap;
        }
        // currentPathLen is now the value of the cell beside the start, which is its remaining
        // cost to the end. path is sized for value + 2 points.
        currentPathLen -= 2;
        int alternateFlag = 0;
        byte[] path = new byte[(currentPathLen + 2) << 1];
        currentIndex = 1;
        path[0] = (byte) startX;
        path[1] = (byte) startY;
        path[2] = (byte) currentX;
        path[3] = (byte) currentY;
        // Walk from the cell beside the start down to the end. Each move goes to a neighbour
        // expected to hold exactly 3 less (diagonal) or 2 less (straight), and diagonals are tried
        // first. The currentPathLen > 2 guard keeps the expected diagonal value from going
        // negative.
        while (currentPathLen > 0) {
            currentIndex++;
            if (currentPathLen > 2 && tryStep(terrainGrid, path, currentX + 1, currentY + 1, currentPathLen - 3, currentIndex, (short) (currentPathLen - 3)) == 0) {
                // alternateFlag flips on every diagonal step. On every second diagonal step the
                // same call is repeated at the next index, so that cell takes two entries and two
                // diagonal steps fill three.
                if (alternateFlag != 0) {
                    currentIndex++;
                    tryStep(terrainGrid, path, currentX + 1, currentY + 1, currentPathLen - 3, currentIndex, (short) (currentPathLen - 3));
                }
                alternateFlag = alternateFlag == 0 ? 1 : 0;
                currentX++;
                currentPathLen -= 3;
                currentY++;
                continue;
            }
            if (currentPathLen > 2 && tryStep(terrainGrid, path, currentX + 1, currentY - 1, currentPathLen - 3, currentIndex, (short) (currentPathLen - 3)) == 0) {
                if (alternateFlag != 0) {
                    currentIndex++;
                    tryStep(terrainGrid, path, currentX + 1, currentY - 1, currentPathLen - 3, currentIndex, (short) (currentPathLen - 3));
                }
                alternateFlag = alternateFlag == 0 ? 1 : 0;
                currentX++;
                currentPathLen -= 3;
                currentY--;
                continue;
            }
            if (currentPathLen > 2 && tryStep(terrainGrid, path, currentX - 1, currentY + 1, currentPathLen - 3, currentIndex, (short) (currentPathLen - 3)) == 0) {
                if (alternateFlag != 0) {
                    currentIndex++;
                    tryStep(terrainGrid, path, currentX - 1, currentY + 1, currentPathLen - 3, currentIndex, (short) (currentPathLen - 3));
                }
                alternateFlag = alternateFlag == 0 ? 1 : 0;
                currentX--;
                currentPathLen -= 3;
                currentY++;
                continue;
            }
            if (currentPathLen > 2 && tryStep(terrainGrid, path, currentX - 1, currentY - 1, currentPathLen - 3, currentIndex, (short) (currentPathLen - 3)) == 0) {
                if (alternateFlag != 0) {
                    currentIndex++;
                    tryStep(terrainGrid, path, currentX - 1, currentY - 1, currentPathLen - 3, currentIndex, (short) (currentPathLen - 3));
                }
                alternateFlag = alternateFlag == 0 ? 1 : 0;
                currentX--;
                currentPathLen -= 3;
                currentY--;
                continue;
            }
            if (tryStep(terrainGrid, path, currentX + 1, currentY, currentPathLen - 2, currentIndex, (short) (currentPathLen - 2)) == 0) {
                currentX++;
                currentPathLen -= 2;
                continue;
            }
            if (tryStep(terrainGrid, path, currentX - 1, currentY, currentPathLen - 2, currentIndex, (short) (currentPathLen - 2)) == 0) {
                currentX--;
                currentPathLen -= 2;
                continue;
            }
            if (tryStep(terrainGrid, path, currentX, currentY + 1, currentPathLen - 2, currentIndex, (short) (currentPathLen - 2)) == 0) {
                currentY++;
                currentPathLen -= 2;
                continue;
            }
            if (tryStep(terrainGrid, path, currentX, currentY - 1, currentPathLen - 2, currentIndex, (short) (currentPathLen - 2)) == 0) {
                currentY--;
                currentPathLen -= 2;
            }
        }
        // The end cell goes in the slot after the last one written, and result is trimmed to the
        // used length.
        currentIndex++;
        currentPathLen = currentIndex << 1;
        path[currentPathLen - 2] = (byte) (endX);
        path[currentPathLen - 1] = (byte) (endY);
        byte[] result = new byte[currentPathLen];
        System.arraycopy(path, 0, result, 0, result.length);
        // Undo the +1 shift so the returned coordinates match the map bitmap. The early return
        // above skips this because it never shifted.
        for (int i = 0; i < result.length; i++) {
            result[i]--;
        }
        return result;
    }

  // Marks every reachable cell of the grid (skipping the border rows) as unvisited.
  private static void resetTable(short[] grid)
  {
    int length = grid.length;
    // Only cells strictly between the first and last gridSize entries are touched, so with a
    // gridSize of 10 and 100 cells, indexes 0..9 and 90..99 keep their values.
    for (int i = gridSize; i < length - gridSize; ++i)
    {
      // Cells holding -1 are never reset; every other inner cell becomes -2, whatever it held
      // before.
      if (grid[i] != -1)
        grid[i] = -2;
    }
  }

  /**
   * Looks at the cell at index x * gridSize + y. If it holds id, it records (y, x) as entry number
   * step of p, writes size into the cell and returns 0. It returns 1 for a cell holding -3 and -1
   * for anything else.
   */
  private static byte tryStep(short[] grid, byte[] path, int column, int row, int cost,
                              int index, short expected)
  {
    if (grid[row * gridSize + column] == expected)
    {
      // Each step takes two bytes, so index 3 writes path[6] = column and path[7] = row; both are
      // cast to byte and must fit its range.
      path[index << 1] = (byte)column;
      path[(index << 1) + 1] = (byte)row;
      // Writing cost here means a second call for the same cell no longer matches expected.
      grid[row * gridSize + column] = (short)cost;
      return 0;
    }

    if (grid[row * gridSize + column] == -3)
      return 1;

    return -1;
  }

  /**
   * Only mode 0 allocates pixel storage; other modes update the size fields but leave bitmapData
   * as it was.
   */
  private static void initBitmap(int mode, int sizeX, int sizeY, int depth,
                                 int transparentColor, String name)
  {
    bitmapMode = mode;
    bitmapWidth = sizeX;
    bitmapHeight = sizeY;
    bitmapDepth = depth;

    // The byte count rounds up to whole bytes: 5 x 3 pixels at 4 bits is 60 bits, 60 >> 3 = 7 with
    // 4 bits left over, so 8 bytes.
    int i = sizeX * sizeY * depth >> 3;
    if (0 != ((sizeX * sizeY * depth) % 8))
      ++i;

    if (0 == bitmapMode)
    {
      bitmapData = new byte[i];
    }
  }

  /**
   * Writes outside the bitmap or with a negative colour are ignored, and only depth 4 writes
   * anything.
   */
  private static void setPixel(int x, int y, int color)
  {
    if ((x >= 0) && (x < bitmapWidth)
        && (y >= 0) && (y < bitmapHeight)
        && (color >= 0))
    {
      if (0 == bitmapMode)
      {
        int index = y * bitmapWidth + x;
        int byteIndex = index * bitmapDepth >> 3;

        switch (bitmapDepth)
        {
          case 4:
            {
              // two pixels per byte: even index in the high nibble, odd in the low one
              color = (color & 0x0F) << ((1 - (index & 1)) << 2);
              // The mask keeps the other pixel of the byte. Index 2 gives 0xFF0F & 0xFF = 0x0F,
              // keeping the low nibble. Index 3 gives 0xFF0F >> 4 & 0xFF = 0xF0, keeping the high
              // nibble.
              color |= bitmapData[byteIndex] & ((0xFF0F >> ((index & 1) << 2)) & 0x00FF);
              bitmapData[byteIndex] = (byte)color;
            }
            break;
        }
      }
    }
  }

  /**
   * Coordinates outside the bitmap return outOfBoundsValue rather than throwing.
   */
  private static int getPixel(int x, int y)
  {
    if ((x < 0) || (x >= bitmapWidth)
        || (y < 0) || (y >= bitmapHeight))
      return outOfBoundsValue;

    if (0 == bitmapMode)
    {
      int index = y * bitmapWidth + x;
      int byteIndex = index * bitmapDepth >> 3;

      switch (bitmapDepth)
      {
        case 4:
          {
            return (bitmapData[byteIndex] >> ((1 - (index & 1)) << 2)) & 0x0F;
          }
        // Depths other than 4 always read as 0.
        default:
          return 0;
      }
    }

    return 0;
  }

  /**
   * The format is the bytes 'p', 's', 'm', then one byte each for mode, width, height, depth and
   * transparent colour. A length byte and that many name bytes follow, then the pixel data. Any
   * failure, including a wrong header, is swallowed and leaves the bitmap fields as they were at
   * that point.
   */
  private static void loadBitmap(InputStream input)
  {
    try
    {
      if ('p' != input.read()
          || 's' != input.read()
          || 'm' != input.read())
      {
        throw new Exception("Invalid file!");
      }

      int mode = input.read();
      // Width and height come from a single read(), so they are limited to 0..255.
      int sizeX = input.read();
      int sizeY = input.read();
      int depth = input.read();

      int transparentColor = input.read();

      String name = null;
      int nameLength = 0;
      byte[] nameBytes = null;

      DataInputStream data = new DataInputStream(input);
      // A length byte of 0 means no name follows, and name stays null.
      if ((nameLength = input.read()) != 0)
      {
        nameBytes = new byte[nameLength];
        data.readFully(nameBytes);
        name = new String(nameBytes);
      }

      initBitmap(mode, sizeX, sizeY, depth, transparentColor, name);
      // This must come after initBitmap, which sizes bitmapData from the header just read.
      data.readFully(bitmapData);
      input.close();
    }
    catch (Exception e)
    {
      try { input.close(); } catch (Exception ignored) { }
    }
  }

  /**
   * Uses the first record of the "trader" store. On first run it creates a 3-byte record with the
   * first byte set to 1, so savedFlag starts true. If the store cannot be read, savedFlag keeps
   * its previous value.
   */
  private static void loadSettings()
  {
    try
    {
      RecordStore rs = RecordStore.openRecordStore("trader", true);
      RecordEnumeration re = rs.enumerateRecords(null, null, false);
      byte[] record = new byte[3];

      if (re.numRecords() == 0)
      {
        record[0] = 1;
        savedFlag = true;
        rs.addRecord(record, 0, record.length);
        rs.closeRecordStore();
      }
      else
      {
        record = re.nextRecord();

        // Only the first byte carries the flag; any non-zero value reads as true.
        savedFlag = 0 != record[0];
        rs.closeRecordStore();
      }
    }
    catch (Exception exception)
    {
    }
  }

  private static void saveSettings()
  {
    RecordStore rs = null;

    try
    {
      rs = RecordStore.openRecordStore("trader", true);
      RecordEnumeration re = rs.enumerateRecords(null, null, false);
      byte[] record = new byte[3];

      // The other two bytes of the record are always written as 0.
      if (savedFlag)
        record[0] = 1;

      if (re.numRecords() == 0)
      {
        rs.addRecord(record, 0, record.length);
        rs.closeRecordStore();
      }
      else
      {
        rs.setRecord(re.nextRecordId(), record, 0, record.length);
        rs.closeRecordStore();
      }
    }
    catch (Exception exception)
    {
    }
    finally
    {
      // This runs even when the open failed. A null rs, or a store already closed above, throws
      // here and the empty catch absorbs it.
      try
      {
        rs.closeRecordStore();
      }
      catch (Exception exception2)
      {
      }
    }
  }

  // True when the point (x, y) lies on the left of, or on, the edge from (lx1, ly1) to (lx2, ly2).
  private static boolean isOnSameSide(int x, int y, int lx1, int ly1,
                                      int lx2, int ly2)
  {
    // This is the sign of a cross product. For the edge (0,0) to (10,0) and the point (0,5), 10*5
    // - 0*0 = 50 >= 0, so it is true. Points exactly on the line also count.
    if (((lx2 - lx1) * (y - ly1) - (x - lx1) * (ly2 - ly1)) >= 0)
    {
      return true;
    }

    return false;
  }

  /**
   * First it tests whether any corner of the rotated rectangle lies inside one of two fans.
   * Failing that, it tests whether any fan tip lies inside the rectangle. The first hit ends the
   * search.
   */
  private static boolean isInFiringArc(boolean enemyFires)
  {
    boolean inArcs = false;

    // The offsets are shifted right by 17 bits in total before being taken from the screen centre.
    int dx = (screenWidth >> 1)
                       - ((enemyX >> 9) >> 8);
    int dy = (viewHeight >> 1)
                        - ((enemyY >> 9) >> 8);
    // These shifts turn the values into steps of the 72-step table. wrapAngleIndex corrects only
    // one lap, so shooterDirection plus or minus 45 must stay within -72..143.
    int targetDirection = enemyHeading >> 15;
    int shooterDirection = playerHeading >> 15;

    // This flips the view: the offset is negated and the roles of enemyHeading and playerHeading are
    // swapped.
    if (enemyFires)
    {
      dx *= -1;
      dy *= -1;

      shooterDirection = enemyHeading >> 15;
      targetDirection = playerHeading >> 15;
    }

    // Fan points lie at scale units from the origin. Table entry R+1 feeds x and R feeds y, both
    // scaled by 256, hence the >> 8. Nine steps are one eighth of the 72-step circle.
    int R1 = wrapAngleIndex(shooterDirection - 9);
    int X1 = (scale * trigTable[R1 + 1]) >> 8;
    int Y1 = (scale * trigTable[R1]) >> 8;

    int R2 = wrapAngleIndex(shooterDirection);
    int X2 = (scale * trigTable[R2 + 1]) >> 8;
    int Y2 = (scale * trigTable[R2]) >> 8;

    int R3 = wrapAngleIndex(shooterDirection + 9);
    int X3 = (scale * trigTable[R3 + 1]) >> 8;
    int Y3 = (scale * trigTable[R3]) >> 8;

    // Both stay 0, so the fourth corner of each fan is always the origin.
    int targetX = 0;
    int targetY = 0;
    int targetSize = 0;
    if (sweepHit(dx, dy, X1, Y1, X2, Y2, X3, Y3, targetX, targetY,
                 targetDirection))
    {
      inArcs = true;
    }
    else
    {
      // The second fan spans 45 to 27 steps behind shooterDirection.
      int R1b = wrapAngleIndex(shooterDirection - 45);
      int X1b = (scale * trigTable[R1b + 1]) >> 8;
      int Y1b = (scale * trigTable[R1b]) >> 8;

      int R2b = wrapAngleIndex(shooterDirection - 36);
      int X2b = (scale * trigTable[R2b + 1]) >> 8;
      int Y2b = (scale * trigTable[R2b]) >> 8;

      int R3b = wrapAngleIndex(shooterDirection - 27);
      int X3b = (scale * trigTable[R3b + 1]) >> 8;
      int Y3b = (scale * trigTable[R3b]) >> 8;

      if (sweepHit(dx, dy, X1b, Y1b, X2b, Y2b, X3b, Y3b, targetX,
                   targetY, targetDirection))
      {
        inArcs = true;
      }
      else
      {
        // The rectangle spans shipBeam/2 either side along the rotated axis, and from targetSize
        // to shipLength/2 across it. For odd values the halves differ: a shipBeam of 5 gives -3
        // and +2.
        targetSize = shapeCoords[35];

        // corners of the rotated rectangle around (dx, dy)
        int x1 = (dx
                  + ((-shipBeam >> 1)
                                 * trigTable[(targetDirection << 1) + 1] >> 8))
                 - ((targetSize
                     * trigTable[targetDirection << 1]) >> 8);

        int y1 = (dy
                  + ((-shipBeam >> 1)
                                  * trigTable[targetDirection << 1] >> 8))
                 + ((targetSize
                     * trigTable[(targetDirection << 1) + 1]) >> 8);

        int x2 = (dx
                  + ((shipBeam >> 1)
                                * trigTable[(targetDirection << 1) + 1] >> 8))
                 - ((targetSize
                     * trigTable[targetDirection << 1]) >> 8);
        int y2 = (dy
                  + ((shipBeam >> 1)
                                 * trigTable[targetDirection << 1] >> 8))
                 + ((targetSize
                     * trigTable[(targetDirection << 1) + 1]) >> 8);
        int x3 = (dx
                  + ((shipBeam >> 1)
                                * trigTable[(targetDirection << 1) + 1] >> 8))
                 - (((shipLength >> 1)
                     * trigTable[targetDirection << 1]) >> 8);
        int y3 = (dy
                  + ((shipBeam >> 1)
                                 * trigTable[targetDirection << 1] >> 8))
                 + (((shipLength >> 1)
                     * trigTable[(targetDirection << 1) + 1]) >> 8);
        int x4 = (dx
                  + ((-shipBeam >> 1)
                                 * trigTable[(targetDirection << 1) + 1] >> 8))
                 - (((shipLength >> 1)
                     * trigTable[targetDirection << 1]) >> 8);
        int y4 = (dy
                  + ((-shipBeam >> 1)
                                  * trigTable[targetDirection << 1] >> 8))
                 + (((shipLength >> 1)
                     * trigTable[(targetDirection << 1) + 1]) >> 8);

        // The six fan tips are now tested against the rectangle, in the same order as the two
        // sweeps above.
        int R1c = wrapAngleIndex(shooterDirection - 9);
        int X1c = (scale * trigTable[R1c + 1]) >> 8;
        int Y1c = (scale * trigTable[R1c]) >> 8;

        if (isOnSameSide(X1c, Y1c, x1, y1, x2, y2)
            && isOnSameSide(X1c, Y1c, x2, y2, x3, y3)
            && isOnSameSide(X1c, Y1c, x3, y3, x4, y4)
            && isOnSameSide(X1c, Y1c, x4, y4, x1, y1))
        {
          inArcs = true;
        }
        else
        {
          int R1d = wrapAngleIndex(shooterDirection);
          int X1d = (scale * trigTable[R1d + 1]) >> 8;
          int Y1d = (scale * trigTable[R1d]) >> 8;

          if (isOnSameSide(X1d, Y1d, x1, y1, x2, y2)
              && isOnSameSide(X1d, Y1d, x2, y2, x3, y3)
              && isOnSameSide(X1d, Y1d, x3, y3, x4, y4)
              && isOnSameSide(X1d, Y1d, x4, y4, x1, y1))
          {
            inArcs = true;
          }
          else
          {
            int R1e = wrapAngleIndex(shooterDirection + 9);
            int X1e = (scale * trigTable[R1e + 1]) >> 8;
            int Y1e = (scale * trigTable[R1e]) >> 8;

            if (isOnSameSide(X1e, Y1e, x1, y1, x2, y2)
                && isOnSameSide(X1e, Y1e, x2, y2, x3, y3)
                && isOnSameSide(X1e, Y1e, x3, y3, x4, y4)
                && isOnSameSide(X1e, Y1e, x4, y4, x1, y1))
            {
              inArcs = true;
            }
            else
            {
              int R1f = wrapAngleIndex(shooterDirection - 45);
              int X1f = (scale * trigTable[R1f + 1]) >> 8;
              int Y1f = (scale * trigTable[R1f]) >> 8;

              if (isOnSameSide(X1f, Y1f, x1, y1, x2, y2)
                  && isOnSameSide(X1f, Y1f, x2, y2, x3, y3)
                  && isOnSameSide(X1f, Y1f, x3, y3, x4, y4)
                  && isOnSameSide(X1f, Y1f, x4, y4, x1, y1))
              {
                inArcs = true;
              }
              else
              {
                int R1g = wrapAngleIndex(shooterDirection - 36);
                int X1g = (scale * trigTable[R1g + 1]) >> 8;
                int Y1g = (scale * trigTable[R1g]) >> 8;

                if (isOnSameSide(X1g, Y1g, x1, y1, x2, y2)
                    && isOnSameSide(X1g, Y1g, x2, y2, x3, y3)
                    && isOnSameSide(X1g, Y1g, x3, y3, x4, y4)
                    && isOnSameSide(X1g, Y1g, x4, y4, x1, y1))
                {
                  inArcs = true;
                }
                else
                {
                  int R1h = wrapAngleIndex(shooterDirection - 27);
                  int X1h = (scale * trigTable[R1h + 1]) >> 8;
                  int Y1h = (scale * trigTable[R1h]) >> 8;

                  if (isOnSameSide(X1h, Y1h, x1, y1, x2, y2)
                      && isOnSameSide(X1h, Y1h, x2, y2, x3, y3)
                      && isOnSameSide(X1h, Y1h, x3, y3, x4, y4)
                      && isOnSameSide(X1h, Y1h, x4, y4, x1, y1))
                  {
                    inArcs = true;
                  }
                }
              }
            }
          }
        }
      }
    }

    return inArcs;
  }

  // Checks whether any corner of the rotated rectangle around (dx, dy) lies inside
  // the quadrilateral (x1, y1), (x2, y2), (x3, y3), (targetX, targetY).
  private static boolean sweepHit(int dx, int dy, int x1, int y1, int x2,
                                  int y2, int x3, int y3, int targetX,
                                  int targetY, int targetDirection)
  {

    boolean cornerInside = false;

    int targetSize = 0;

    int cornerX = 0;
    int cornerY = 0;

    // A point counts as inside only if it lies on the same side of all four edges. The corners
    // must therefore keep one winding order; reversing them makes every interior test fail.
    targetSize = shapeCoords[35];
    cornerX = (dx
          + ((-shipBeam >> 1)
                         * trigTable[(targetDirection << 1) + 1] >> 8))
         - ((targetSize * trigTable[targetDirection << 1])
            >> 8);
    cornerY = (dy
          + ((-shipBeam >> 1)
                          * trigTable[targetDirection << 1] >> 8))
         + ((targetSize * trigTable[(targetDirection << 1) + 1])
            >> 8);

    if (isOnSameSide(cornerX, cornerY, x1, y1, x2, y2)
        && isOnSameSide(cornerX, cornerY, x2, y2, x3, y3)
        && isOnSameSide(cornerX, cornerY, x3, y3, targetX, targetY)
        && isOnSameSide(cornerX, cornerY, targetX, targetY, x1, y1))
    {
      cornerInside = true;
    }
    else
    {
      cornerX = (dx
            + ((shipBeam >> 1)
                          * trigTable[(targetDirection << 1) + 1] >> 8))
           - ((targetSize * trigTable[targetDirection << 1])
              >> 8);
      cornerY = (dy
            + ((shipBeam >> 1)
                           * trigTable[targetDirection << 1] >> 8))
           + ((targetSize * trigTable[(targetDirection << 1) + 1])
              >> 8);

      if (isOnSameSide(cornerX, cornerY, x1, y1, x2, y2)
          && isOnSameSide(cornerX, cornerY, x2, y2, x3, y3)
          && isOnSameSide(cornerX, cornerY, x3, y3, targetX, targetY)
          && isOnSameSide(cornerX, cornerY, targetX, targetY, x1, y1))
      {
        cornerInside = true;
      }
      else
      {
        cornerX = (dx
              + ((shipBeam >> 1)
                            * trigTable[(targetDirection << 1) + 1] >> 8))
             - (((shipLength >> 1) * trigTable[targetDirection << 1]) >> 8);
        cornerY = (dy
              + ((shipBeam >> 1)
                             * trigTable[targetDirection << 1] >> 8))
             + (((shipLength >> 1) * trigTable[(targetDirection << 1) + 1])
                >> 8);

        if (isOnSameSide(cornerX, cornerY, x1, y1, x2, y2)
            && isOnSameSide(cornerX, cornerY, x2, y2, x3, y3)
            && isOnSameSide(cornerX, cornerY, x3, y3, targetX, targetY)
            && isOnSameSide(cornerX, cornerY, targetX, targetY, x1, y1))
        {
          cornerInside = true;
        }
        else
        {
          cornerX = (dx
                + ((-shipBeam >> 1)
                               * trigTable[(targetDirection << 1) + 1] >> 8))
               - (((shipLength >> 1) * trigTable[targetDirection << 1]) >> 8);
          cornerY = (dy
                + ((-shipBeam >> 1)
                                * trigTable[targetDirection << 1] >> 8))
               + (((shipLength >> 1) * trigTable[(targetDirection << 1) + 1])
                  >> 8);

          if (isOnSameSide(cornerX, cornerY, x1, y1, x2, y2)
              && isOnSameSide(cornerX, cornerY, x2, y2, x3, y3)
              && isOnSameSide(cornerX, cornerY, x3, y3, targetX, targetY)
              && isOnSameSide(cornerX, cornerY, targetX, targetY, x1, y1))
          {
            cornerInside = true;
          }
        }
      }
    }

    return cornerInside;
  }

  // Wraps an angle step into 0..71 and returns its offset in the sine/cosine table.
  private static int wrapAngleIndex(int angleStep)
  {
    // Only one lap is corrected: -5 becomes 67 and 75 becomes 3, but -80 or 150 stay outside
    // 0..71.
    if (angleStep < 0)
    {
      angleStep += 72;
    }
    else if (angleStep >= 72)
    {
      angleStep -= 72;
    }

    return angleStep << 1;
  }

  private static void initStrings()
  {
    // The text blocks must be loaded before any getText call below.
    loadTextBlocks("/config.dat");
    newGameLabel = getText(0, true);
    aboutLabel = getText(315, true);

    tutorialLabel = getText(275, true);
    exitGameLabel = getText(31, true);
    loadGameLabel = getText(241, true);
    highScoresLabel = getText(316, true);

    yesNoButtons = new String[]
        {
      getText(40, true),
      getText(41, true)
    };
    okButtons = new String[]
        {
      getText(42, true)
    };

    sellShipLabel = getText(43, true);
    refitLabel = getText(44, false);
    buyShipLabel = getText(45, true);
    leaveLabel = getText(46, true);

    // This holds the strings assigned just above, so it must stay after them.
    shipyardItems
        = new String[]
            {
          sellShipLabel,
          refitLabel,
          buyShipLabel,
          leaveLabel
        };

    depositLabel = getText(47, true);
    withdrawLabel = getText(48, true);
    takeLoanLabel = getText(49, true);
    repayLoanLabel = getText(50, true);
    crewLabel = getText(57, false);
    rumoursLabel = getText(58, false);
    jobLabel = getText(59, false);

    tavernItems = new String[]
        {
      rumoursLabel, jobLabel, crewLabel
    };

    officerNames = new String[3];
    officerNames[0] = getText(60, false);
    officerNames[1] = getText(61, false);
    officerNames[2] = getText(62, false);

    stockLabel = getText(16, true);
    getText(17, true);

    portNames = new String[45];

    portNames[0] = getText(64, true);
    portNames[1] = getText(65, true);
    portNames[2] = getText(66, true);
    portNames[3] = getText(67, true);
    portNames[4] = getText(68, true);
    portNames[5] = getText(69, true);
    portNames[6] = getText(70, true);
    portNames[7] = getText(71, true);
    portNames[8] = getText(72, true);
    portNames[9] = getText(73, true);
    portNames[10] = getText(74, true);
    portNames[11] = getText(76, true);
    portNames[12] = getText(77, true);
    portNames[13] = getText(78, true);
    portNames[14] = getText(79, true);
    portNames[15] = getText(80, true);
    portNames[16] = getText(81, true);
    portNames[17] = getText(82, true);
    portNames[18] = getText(83, true);
    portNames[19] = getText(84, true);
    portNames[20] = getText(85, true);
    portNames[21] = getText(86, true);
    portNames[22] = getText(87, true);
    portNames[23] = getText(88, true);
    portNames[24] = getText(89, true);
    portNames[25] = getText(90, true);
    portNames[26] = getText(91, true);
    portNames[27] = getText(92, true);
    portNames[28] = getText(93, true);
    portNames[29] = getText(94, true);
    portNames[30] = getText(95, true);
    portNames[31] = getText(96, true);
    portNames[32] = getText(97, true);
    portNames[33] = getText(98, true);
    portNames[34] = getText(99, true);
    portNames[35] = getText(100, true);
    portNames[36] = getText(101, true);
    portNames[37] = getText(215, true);
    portNames[38] = getText(216, true);
    portNames[39] = getText(217, true);
    portNames[40] = getText(218, true);
    portNames[41] = getText(219, true);
    portNames[42] = getText(220, true);
    portNames[43] = getText(221, true);
    portNames[44] = getText(222, true);

    attributeNames = new String[15];

    attributeNames[0] = getText(102, true);
    attributeNames[1] = getText(103, true);
    attributeNames[2] = getText(104, true);
    attributeNames[3] = getText(105, true);
    attributeNames[4] = getText(106, true);
    attributeNames[5] = getText(107, true);
    attributeNames[6] = getText(108, true);
    attributeNames[7] = getText(109, true);
    attributeNames[8] = getText(110, false);
    attributeNames[9] = getText(111, true);
    attributeNames[10] = getText(112, true);
    attributeNames[11] = getText(113, true);
    attributeNames[12] = getText(114, true);
    attributeNames[13] = getText(115, true);
    attributeNames[14] = getText(104, true);

    attributeIds = new byte[12];

    attributeIds[0] = 8;
    attributeIds[1] = 9;
    attributeIds[2] = 11;
    attributeIds[3] = 12;
    attributeIds[4] = 0;
    attributeIds[5] = 1;
    attributeIds[6] = 13;
    attributeIds[7] = 2;
    attributeIds[8] = 6;
    attributeIds[9] = 7;
    attributeIds[10] = 3;
    attributeIds[11] = 5;

    // Slots are filled out of order; each text is tied to its slot index, not to the order of the
    // text numbers.
    shipTypeNames = new String[10];

    shipTypeNames[1] = getText(116, true);
    shipTypeNames[0] = getText(117, true);
    shipTypeNames[6] = getText(118, true);
    shipTypeNames[2] = getText(119, true);
    shipTypeNames[3] = getText(120, true);
    shipTypeNames[4] = getText(121, true);
    shipTypeNames[8] = getText(122, true);
    shipTypeNames[5] = getText(123, true);
    shipTypeNames[9] = getText(124, true);
    shipTypeNames[7] = getText(125, true);

    itemLabels = new String[12];
    itemDescriptions = new String[12];

    itemLabels[0] = getText(127, true);
    itemLabels[4] = getText(128, true);
    itemLabels[10] = getText(129, true);
    itemLabels[6] = getText(130, true);
    itemLabels[3] = getText(131, true);
    itemLabels[8] = getText(132, true);
    itemLabels[2] = getText(133, true);
    itemLabels[9] = getText(134, true);
    itemLabels[5] = getText(135, true);
    itemLabels[7] = getText(136, true);
    itemLabels[1] = getText(137, true);
    itemLabels[11] = getText(138, true);

    itemDescriptions[0] = getText(182, true);
    itemDescriptions[4] = getText(183, true);
    itemDescriptions[10] = getText(184, true);
    itemDescriptions[6] = getText(185, true);
    // Slot 3 reuses its label as its description.
    itemDescriptions[3] = itemLabels[3];
    itemDescriptions[8] = getText(186, true);
    itemDescriptions[2] = getText(187, true);
    itemDescriptions[9] = getText(162, false);
    itemDescriptions[5] = getText(188, true);
    itemDescriptions[7] = getText(189, true);
    itemDescriptions[1] = getText(191, true);
    itemDescriptions[11] = getText(190, true);

    // shortageGoods, shortageGoodNames and scarceGoods are parallel arrays of six; entry i of
    // each belongs together.
    shortageGoods[0] = 0;
    shortageGoodNames[0] = getText(145, true);
    shortageGoods[1] = 3;
    shortageGoodNames[1] = getText(146, true);
    shortageGoods[2] = 2;
    shortageGoodNames[2] = getText(147, true);
    shortageGoods[3] = 9;
    shortageGoodNames[3] = getText(148, true);
    shortageGoods[4] = 5;
    shortageGoodNames[4] = getText(149, true);
    shortageGoods[5] = 1;
    shortageGoodNames[5] = getText(150, true);

    scarceGoods[0] = 0;
    scarceGoods[1] = 1;
    scarceGoods[2] = 8;
    scarceGoods[3] = 5;
    scarceGoods[4] = 9;
    scarceGoods[5] = 3;

    // surplusGoods and surplusGoodNames are parallel; entry i of each belongs together.
    surplusGoods[0] = 1;
    surplusGoodNames[0] = getText(161, true);
    surplusGoods[1] = 3;
    surplusGoodNames[1] = getText(160, true);
    surplusGoods[2] = 9;
    surplusGoodNames[2] = getText(323, true);
    surplusGoods[3] = 5;
    surplusGoodNames[3] = getText(163, true);

    nationTextIds[0] = 156;
    nationTextIds[1] = 157;
    nationTextIds[2] = 158;

    portEventTextIds = new short[7];

    portEventTextIds[0] = 171;
    portEventTextIds[1] = 172;
    portEventTextIds[2] = 173;
    portEventTextIds[3] = 174;
    portEventTextIds[4] = 175;
    portEventTextIds[5] = 176;
    portEventTextIds[6] = 177;

    infoMenuItems = new String[7];

    infoMenuItems[0] = getText(59, true);
    infoMenuItems[1] = getText(58, true);
    infoMenuItems[2] = getText(302, true);
    infoMenuItems[3] = getText(242, true);
    infoMenuItems[4] = getText(57, false);
    infoMenuItems[5] = getText(243, true);
    infoMenuItems[6] = getText(244, false);

    pauseMenuItems = new String[4];

    pauseMenuItems[0] = getText(246, true);
    pauseMenuItems[1] = getText(245, true);
    pauseMenuItems[2] = getText(37, false);
    pauseMenuItems[3] = getText(244, true);

    autosaveLabel = getText(309, true);
    emptySlotLabel = getText(310, true);
    fontChars = getText(311, true);
    nameEntryChars = getText(312, true);
    // charAt(0) throws StringIndexOutOfBoundsException if this text is empty.
    defaultChar = nameEntryChars.charAt(0);
  }

}
