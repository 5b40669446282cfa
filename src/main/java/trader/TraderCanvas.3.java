package trader;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

final class TraderCanvas extends Canvas implements Runnable {
    static int globalState;
    volatile Thread thread = null;
    boolean running;

    static long startTime;
    static long frameTime = 0;
    static long clock;
    private int screenState;
    private boolean timeSyncPending;
    private boolean repaintPending;
    private boolean dirty = false;

    static Glyph[] glyphs;
    static Glyph[] altGlyphs;
    static Hashtable imageCache2;

    static short screenWidth = 176;
    static short screenHeight = 208;
    static short gameHeight = 208;
    static short screenHeight2;
    short keyCode = 0;
    long frameTime2 = 0L;
    private long keyHoldStart;
    static String[] labels;
    static String[] messages;
    private boolean keyDown;
    private boolean keyReleaseArmed;

    static Hashtable imageCache;
    static String[] headers;
    static String[] menuLabels;
    private boolean confirmMode;

    static String[] hintLabels;
    private byte menuCount;
    private static byte listSize;
    private byte menuSubIndex;
    byte selectedIndex;
    static String[] actionLabels;
    static String[] tipLabels;
    static String[] infoLabels;
    private static String detailText;
    private boolean compactLayout;

    static final byte[] goodCounts = new byte[45];
    static final short[] goodPrices = new short[45];
    static final short[] categoryIds = new short[3];
    static String aboutText;
    static String backLabel;
    private int baseX2;
    private int baseY2;
    private int cursorX2;
    private int cursorY2;
    private int cursorStep;
    static String[] attributeNames;
    static short[] playerStats;
    static short[] currentStats;
    static short[] maxStats;
    static byte activeShip;
    static byte destinationCity;
    static String[] actionNames;
    static short[] cargoAmounts;
    static int money;
    static int[] cargo;
    static int[] basePrices;
    static long[] bonusTimers;

    private byte eventKind;
    private int days;
    private byte eventItem;
    private byte eventDuration;
    private boolean bonusPending;
    private static final byte[] eventChoices = new byte[4];
    static int eventIndex;
    static byte eventState;
    private short eventQuantity;

    static int offsetX;
    static int offsetY;
    static int angle;
    static int heading;
    static int fuelUnits;
    private long timerA;
    private long timerB;
    private long idleTimer;
    private byte messageState;
    private boolean messageShown;
    static long visitedMask;
    static short boardSize;

    static Object[] listData;
    static boolean saveAllowed;

    static String inputText;

    static int bitmapWidth;
    static int bitmapHeight;
    private boolean[] seaMask;
    static String[] portNames;
    static byte[] eventCityIndex;
    private byte currentPort;
    static String[] itemDescriptions;
    static short[] buyCosts;
    private static int idleMs;
    private long elapsedMillis;
    private int day;
    private byte hour;
    private boolean actionPending;
    private byte downKey;
    private boolean dealAccepted;

    static byte cellHeight;
    static byte barOffset;

    private static final byte[] daysInMonth = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    private static final String[] monthNumbers = {"01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12"};

    static String[] rankTitles;
    static int[] rankScores;
    private long clockDelta;
    private boolean gameOver2;
    private boolean alertsDisabled;
    private boolean showRanking;
    static String ageLabel;
    static String cancelText;
    static byte inputCursor;
    static byte inputLimit;
    static byte nameIndex;

    private void initVisitedGrid() {
        int rowBytes = bitmapWidth;
        seaMask = new boolean[rowBytes * bitmapHeight];
        if (!gameOver2)
            for (int y = 0; y < bitmapHeight; ++y)
                for (int x = 0; x < rowBytes; ++x) {
                    int pixel;
                    if (((pixel = getPixel(x, y)) & 1) != 0) {
                        // (pixel & 3) is tested first, so a pixel with bits 0, 1 and 2 all set
                        // takes the 768 weight. Only pixels with bit 0 set can become true, and
                        // with gameOver2 the mask stays all false.
                        if ((pixel & 3) == 3) {
                            seaMask[y * rowBytes + x] = randomChance(768, 25600);
                        } else if ((pixel & 5) == 5) {
                            seaMask[y * rowBytes + x] = randomChance(512, 25600);
                        } else {
                            seaMask[y * rowBytes + x] = randomChance(256, 25600);
                        }
                    }
                }
    }

    private void processDayEvents() {
        long latest = 0L;
        int ci = 0;
        String cityName = "";
        int count = bonusTimers.length;
        int n2 = basePrices.length;
        for (int i = 0; i < count; ++i)
            if (elapsedMillis - bonusTimers[i] > 400000L && latest < bonusTimers[i] && i == eventCityIndex[currentPort]) {
                latest = bonusTimers[i];
                ci = i;
            }
        if (gameOver2) {
            latest = 0L;
            ci = 0;
        }
        if (latest > 0L) {
            for (int i = 0; i < n2; ++i)
                if (eventCityIndex[i] == ci && basePrices[i] != 0) {
                    cityName = portNames[i];
                    break;
                }
        }
        // The notice appears only at a port with zero basePrices whose city matched.
        if (latest > 0 && basePrices[currentPort] == 0 && ci == eventCityIndex[currentPort]) {
            handleCommand(16777220);
            showDialog(new StringBuffer().append(getTextChars(55, false)).append(cityName).toString(), messages, false, Integer.MIN_VALUE);
        }
        // Each of these goodCounts cases returns early, so prices, rank and events are not
        // processed on this visit.
        if (goodCounts[currentPort] == 17) {
            handleCommand(16777220);
            showDialog(new StringBuffer().append(getTextChars(143, false)).append(getTextChars(152, false)).append(getTextChars(159, false)).toString(), messages, false, Integer.MIN_VALUE);
            return;
        }
        if (goodCounts[currentPort] == 49) {
            handleCommand(16777220);
            showDialog(new StringBuffer().append(getTextChars(143, false)).append(getTextChars(155, false)).append(getTextChars(categoryIds[goodPrices[currentPort] >> 8], false)).append(getTextChars(159, false)).toString(), messages, false, Integer.MIN_VALUE);
            return;
        }
        if (goodCounts[currentPort] == 33 && !actionPending) {
            handleCommand(16777220);
            bonusPending = false;
            chooseDestination(true);
            randomizeRoute();
            showDialog(new StringBuffer().append(getTextChars(153, false)).append(getTextChars(154, false)).append(' ').append(getTextChars(167, false)).append(getTextChars(159, false)).toString(), labels, false, -2146762752);
            return;
        }
        handleCommand(9);
        menuSubIndex = 0;
        // All 12 item price levels of the current port are refreshed on each arrival.
        for (int i = 0; i < 12; ++i) {
            updatePriceLevel(currentPort, i);
        }
        StringBuffer sb = new StringBuffer();
        appendRankUpdate(sb);
        if (bonusPending) {
            int n3;
            // A factor of 100 gives exactly 8000. The random factor scales it around that.
            n3 = 8000 * randomInt(90, 110) / 100;
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(getTextChars(211, false)).append(getTextChars(212, false)).append(n3).append(getTextChars(126, false));
            money += n3;
            bonusPending = false;
        }
        if (actionPending) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            if (currentPort == downKey) {
                if (eventKind == 33) {
                    if (!gameOver2) {
                        sb.append(getTextChars(208, false)).append('\n').append(getTextChars(212, false)).append(days).append(getTextChars(126, false));
                    } else {
                        sb.append(getTextChars(301, false));
                    }
                    money += days;
                    eventKind = -1;
                    detailText = "";
                    actionPending = false;
                } else if (eventKind == 17) {
                    int n3;
                    // Delivery of eventItem. If cargo falls short, everything held is delivered
                    // and paid at buyCosts, eventQuantity keeps the remainder and the event stays
                    // pending. Ordering 50 with 30 held pays 30 units and leaves 20 owed. Nothing
                    // happens when none is held.
                    if (cargoAmounts[eventItem] > 0) {
                        n3 = Math.min(eventQuantity, cargoAmounts[eventItem]);
                        int n2orig = buyCosts[currentPort * 12 + eventItem] * n3;
                        sb.append(getTextChars(213, false)).append(' ').append(n3).append('\n');
                        if (eventItem == 8 || eventItem == 1) {
                            sb.append(getTextChars(180, false));
                        } else {
                            sb.append(getTextChars(181, false));
                        }
                        sb.append(' ').append(itemDescriptions[eventItem]).append(':').append(n2orig).append(getTextChars(126, false)).append('\n');
                        // The fixed reward days is paid and the event closed only when the full
                        // quantity is covered.
                        if (eventQuantity <= cargoAmounts[eventItem]) {
                            sb.append(getTextChars(211, false)).append(getTextChars(212, false)).append(days).append(getTextChars(126, false));
                            money += days;
                            actionPending = false;
                            eventKind = -1;
                            detailText = "";
                            cargoAmounts[eventItem] -= eventQuantity;
                            playerStats[10] -= eventQuantity;
                            eventQuantity = 0;
                        } else {
                            eventQuantity -= cargoAmounts[eventItem];
                            sb.append(getTextChars(210, false)).append(' ').append(eventQuantity).append(' ');
                            if (eventItem == 8 || eventItem == 1) {
                                sb.append(getTextChars(180, false));
                            } else {
                                sb.append(getTextChars(181, false));
                            }
                            playerStats[10] -= cargoAmounts[eventItem];
                            cargoAmounts[eventItem] = 0;
                        }
                        money += n2orig;
                    }
                } else if (eventKind == 49) {
                    dealAccepted = true;
                    sb.append(getText(214, false));
                } else if (eventKind == 2 && !dealAccepted) {
                    handleCommand(16777220);
                    chooseDestination(true);
                    randomizeRoute();
                    showDialog(new StringBuffer().append(getTextChars(153, false)).append(getTextChars(154, false)).append(' ').append(getTextChars(167, false)).append(getTextChars(159, false)).toString(), labels, false, -2146762752);
                } else if (eventKind == 2 && dealAccepted) {
                    sb.append(getTextChars(211, false)).append(getTextChars(212, false)).append(days).append(getTextChars(126, false));
                    money += days;
                    eventKind = -1;
                    detailText = "";
                    actionPending = false;
                }
            } else if (currentPort == hour && eventKind == 49 && dealAccepted) {
                sb.append(getTextChars(208, false)).append('\n').append(getTextChars(212, false)).append(days).append(getTextChars(126, false));
                money += days;
                eventKind = -1;
                detailText = "";
                actionPending = false;
            }
        } else if (randomInt(0, 100) >= 50 && !gameOver2) {
            eventKind = -1;
        } else {
            eventKind = eventChoices[randomInt(0, 4)];
            hour = currentPort;
            // The target port must differ from the origin. Bumping past 44 wraps to port 0.
            downKey = (byte) randomInt(0, 45);
            if (downKey == hour) {
                ++downKey;
                if (downKey >= 45)
                    downKey = 0;
            }
            // With gameOver2 every event is forced to kind 33 to port 10, and that port's bit is
            // set in visitedMask.
            if (gameOver2) {
                eventKind = 33;
                downKey = 10;
                visitedMask |= 1L << downKey;
            }
            if (eventKind == 33) {
                // days holds a payout later added to money, scaled by port distance with integer
                // division left to right. Distance 5 and factor 100 give 2000*5*100*3 = 3000000,
                // then /100/100 = 300, so days = 2300. The duration is (3+5)*100/100 = 8.
                days = 2000 + 2000 * Math.abs(downKey - hour) * randomInt(90, 110) * 3 / 100 / 100;
                eventDuration = (byte) ((3 + Math.abs(downKey - hour)) * randomInt(80, 100) / 100);
            } else if (eventKind == 17) {
                eventItem = (byte) randomInt(0, 12);
                eventQuantity = (short) (randomInt(3, 16) * 10);
                days = 3700 + 3700 * Math.abs(downKey - hour) * randomInt(90, 110) * 3 / 100 / 100;
                eventDuration = (byte) ((4 + Math.abs(downKey - hour)) * randomInt(90, 110) / 100);
            } else if (eventKind == 49) {
                days = 6000 * randomInt(90, 110) / 100;
                eventDuration = (byte) (20 * randomInt(90, 110) / 100);
            } else if (eventKind == 2) {
                days = 8000 * randomInt(90, 110) / 100;
                eventDuration = (byte) ((4 + Math.abs(downKey - hour)) * randomInt(90, 110) / 100);
            }
        }
        if (sb.length() > 0) {
            showDialog(sb.toString(), messages, false, Integer.MIN_VALUE);
        }
    }

    private void showDelayedNotice() {
        idleMs = 0;
        layoutGrid(4, 3);
        handleCommand(266);
        if (hasDelayedEvent())
            showDialog(getText(75, false), messages, false, Integer.MIN_VALUE);
    }

    private void confirmDestination() {
        boolean flagA = randomChance(1, 2);
        chooseDestination(false);
        // The even-odds flag survives only if the new destination is within 2 of activeShip.
        if (activeShip - 2 > destinationCity || activeShip + 2 < destinationCity) {
            flagA = false;
        }
        seaMask[rowIndex(baseY2) * bitmapWidth + columnIndex(baseX2)] = false;
        if (gameOver2 && alertsDisabled) {
            seaMask = new boolean[boardSize * bitmapHeight];
            destinationCity = activeShip;
            flagA = true;
        }
        timerA = 401L;
        timerB = 1401L;
        randomizeRoute();
        if (!gameOver2) {
            if (flagA) {
                showDialog(getText(231, false) + ' ' + actionNames[destinationCity], messages, false, -2146172928);
            } else {
                showDialog(getText(232, false) + ' ' + actionNames[destinationCity], labels, false, -2146238464);
            }
        }
    }

    private void randomizeRoute() {
        cursorX2 = baseX2;
        cursorY2 = baseY2;
        cursorStep = 0;
        angle = randomInt(0, 72) << 15;
        fuelUnits = randomInt(2, computeCargoLimit(playerStats)) << 8;
        heading = randomInt(0, 72) << 15;
        // retry until the start position lies outside the central area
        do {
            offsetY = randomInt(0, screenHeight2 - barOffset);
            offsetX = randomInt(0, screenWidth - cellHeight);
        }
        while (Math.abs(offsetX + barOffset) >= Math.abs(screenWidth / 2 - barOffset) && Math.abs(offsetX - barOffset) <= Math.abs(screenWidth / 2 + barOffset) && Math.abs(offsetY + barOffset) >= Math.abs(screenHeight2 / 2 - barOffset) && Math.abs(offsetY - barOffset) <= Math.abs(screenHeight2 / 2 + barOffset));
        // Pixel offsets become fixed point with a 17-bit shift, so 10 becomes 1310720.
        offsetX = offsetX << 9 << 8;
        offsetY = offsetY << 9 << 8;
        // Each destination has a row of 15 entries in maxStats. The copy is then partly re-rolled
        // below.
        System.arraycopy(maxStats, destinationCity * 15, currentStats, 0, 15);
        currentStats[7] = (short) randomInt(currentStats[7] >> 1, currentStats[6] + 1);
        currentStats[5] = (short) randomInt(currentStats[4], currentStats[3] + 1);
        idleTimer = 1001L;
        messageShown = false;
        messageState = 0;
        eventIndex = 0;
        handleCommand(5);
    }

    private void setHistoryMode(boolean confirmOnly) {
        confirmMode = confirmOnly;
        if (confirmMode) {
            // The number of slot entries is capped at 4 by listSize. In non-confirm mode there is
            // one more entry.
            menuCount = (byte) Math.min(4, listSize);
        } else {
            menuCount = (byte) (1 + Math.min(4, listSize));
        }
        menuLabels = loadSaveDates();
        layoutGrid(menuCount + 1, 1);
        handleCommand(2314);
    }

    private void clearInput() {
        inputText = "";
        inputCursor = 0;
        inputLimit = 0;
        layoutGrid(1, 1);
        handleCommand(11);
    }

    private void setSaveAllowed(boolean flag) {
        nameIndex = 0;
        saveAllowed = flag;
        layoutGrid(Math.min(10, listSize) + 1, 3);
        handleCommand(12);
    }

    private boolean tryRecordScore(boolean doSave) {
        boolean found = false;
        // Score is money plus, for each of the 45 goods, cargo[j] minus computePrice(j).
        int projectedPersonalCash = money;
        for (byte j = 0; j < 45; ++j)
            projectedPersonalCash += cargo[j] - computePrice(j);
        byte e;
        for (e = 0; e < 10; ++e) {
            // listData holds 10 triples of char[8] name, Byte rank, Integer cash, sorted by rank
            // and then cash, both descending. The first entry the player beats is the insert slot.
            byte b2 = ((Byte) listData[e * 3 + 1]).byteValue();
            if (b2 < eventState) break;
            if (b2 == eventState && ((Integer) listData[e * 3 + 2]).intValue() < projectedPersonalCash)
                break;
        }
        if (e < 10) {
            if (doSave) {
                for (int j = 9; j > e; --j) {
                    // Names are copied char by char into the existing arrays, so each slot keeps
                    // its own char[]. Byte and Integer entries are moved by reference.
                    System.arraycopy(listData[(j - 1) * 3], 0, listData[j * 3], 0, 8);
                    listData[j * 3 + 1] = listData[(j - 1) * 3 + 1];
                    listData[j * 3 + 2] = listData[(j - 1) * 3 + 2];
                }
                for (int j = 0; j < 8; ++j) {
                    // Names longer than 8 chars are cut, and shorter ones padded with spaces.
                    if (j < inputText.length()) {
                        ((char[]) listData[e * 3])[j] = inputText.charAt(j);
                        continue;
                    }
                    ((char[]) listData[e * 3])[j] = ' ';
                }
                listData[e * 3 + 1] = new Byte(eventState);
                listData[e * 3 + 2] = new Integer(projectedPersonalCash);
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
        String[] dates = new String[menuCount];
        int n = confirmMode ? 4 : 5;
        for (int i = 0; i < n; ++i) {
            try {
                RecordStore rs = RecordStore.openRecordStore(headers[i], false);
                RecordEnumeration re = rs.enumerateRecords(null, null, false);
                byte[] b = re.nextRecord();
                ByteArrayInputStream ba = new ByteArrayInputStream(b);
                DataInputStream instream = new DataInputStream(ba);
                long elapsedTime = instream.readLong();
                instream.close();
                rs.closeRecordStore();
                // the saved elapsed time is shown as an in-game date starting in 1512
                int days = (int) (elapsedTime / 20000L + 1L);
                int m6 = 0;
                int year = 1512;
                String monthStr = monthNumbers[0];
                int n2 = daysInMonth.length;
                while (days > 365) {
                    days -= 365;
                    ++year;
                }
                for (int i2 = 0; i2 < n2; ++i2) {
                    m6 += daysInMonth[i2];
                    if (days <= m6) {
                        // This writes the field day, not a local.
                        day = days - m6 + daysInMonth[i2];
                        monthStr = monthNumbers[i2];
                        break;
                    }
                }
                String dayStr = day < 10 ? "0" + day : "" + day;
                dates[i] = dayStr + "." + monthStr + "." + year;
            } catch (RecordStoreNotFoundException ex) {
                // A missing or unreadable slot shows cancelText.
                dates[i] = cancelText;
            } catch (Exception e) {
                dates[i] = cancelText;
            }
        }
        if (!confirmMode) {
            // In full mode the last entry carries ageLabel as a prefix.
            dates[menuCount - 1] = ageLabel + ' ' + dates[menuCount - 1];
        }
        return dates;
    }

    private static void chooseDestination(boolean nearby) {
        if (nearby) {
            // This picks within 2 of activeShip, clamped to 0..10.
            destinationCity = (byte) randomInt(Math.max(0, activeShip - 2), Math.min(10, activeShip + 3));
            return;
        }
        destinationCity = (byte) randomInt(0, 10);
    }

    private boolean hasDelayedEvent() {
        // True only at a port with a positive base price whose city's bonus timer is over 400000
        // ms old.
        if (basePrices[currentPort] > 0 && elapsedMillis - bonusTimers[eventCityIndex[currentPort]] > 400000L) {
            return true;
        }
        return false;
    }

    private void appendRankUpdate(StringBuffer sb) {
        int totalWorth = money;
        // With gameOver2 ranking is skipped unless showRanking is set.
        if (!gameOver2 || showRanking) {
            for (int i = 0; i < 45; ++i) {
                totalWorth += cargo[i];
            }
            // Ranks are checked from 5 down to just above the current one, so eventState never
            // drops. Only the highest rank reached is announced, once per call.
            for (byte j = 5; j > eventState; --j) {
                if (totalWorth < rankScores[j])
                    continue;
                eventState = j;
                sb.append(getTextChars(239, false)).append(rankTitles[eventState]);
                if (eventState == 5)
                    sb.append('\n').append(getTextChars(240, false));
                return;
            }
        }
    }

    private void updateClock() {
        clockDelta = frameTime - frameTime2;
        if (clockDelta != 0L) {
            frameTime2 = frameTime;
        }
        long delta;
        // Real time since the last tick is added to frameTime unless dirty is set. By operator
        // precedence the 2314 and compactLayout exclusions bind only to low byte 10, so this
        // matches the parenthesised test in run that gates advanceDate.
        if (clock != (delta = System.currentTimeMillis()) - startTime) {
            if (!dirty) {
                long realDiff = delta - startTime - clock;
                frameTime += realDiff;
                if ((screenState & 0xff) == 4 || (screenState & 0xff) == 9 || (screenState & 0xff) == 10 && (screenState & 0xffff) != 2314 && !compactLayout) {
                    elapsedMillis += realDiff;
                }
            }
            clock = delta - startTime;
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
                checkPortArrival();
            } else if (screenState == 5 && (screenState & Integer.MIN_VALUE) != Integer.MIN_VALUE) {
                updatePhysics();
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
                TraderMidlet.midlet.destroyApp(false);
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
            drawListScreen(graphics);
        } else if ((screenState & 0xff) == 4) {
            drawMainScreen(graphics);
            // The pointer is drawn only when every bit of 16777220 is set.
            if ((screenState & 16777220) == 16777220) {
                drawPointer(graphics);
            }
        } else if ((screenState & 0xff) == 9) {
            drawDetailScreen(graphics);
        } else if ((screenState & 0xff) == 10) {
            drawBackdrop(graphics);
            if ((screenState & 0xffff) == 2058) {
                drawStockList(graphics);
            } else if ((screenState & 0xffff) == 266) {
                drawGrid(graphics, true, false, true);
                drawPortfolio(graphics);
            } else if ((screenState & 0xffff) == 522) {
                drawMenuList(graphics);
            } else if ((screenState & 0xffff) == 778) {
                drawOptionList(graphics);
            } else if ((screenState & 0xffff) == 1034) {
                drawTradeDetail(graphics);
            } else if ((screenState & 0xffff) == 1290 || (screenState & 0x1f0000 | Integer.MIN_VALUE) == -2147221504 || (screenState & 0x1f0000 | Integer.MIN_VALUE) == -2147155968) {
                drawItemList(graphics);
            } else if ((screenState & 0xffff) == 1546) {
                drawUpgradeList(graphics);
            } else if ((screenState & 0xffff) == 1802) {
                drawInfoScreen(graphics);
            } else if ((screenState & 0xffff) == 2314) {
                drawMenu(graphics);
            }
        } else if ((screenState & 0xff) == 11) {
            drawBackdrop(graphics);
            drawNameEntry(graphics);
        } else if ((screenState & 0xff) == 12) {
            drawBackdrop(graphics);
            drawSummary(graphics);
        } else if ((screenState & 0xff) == 2) {
            drawBackdrop(graphics);
            drawHeader(graphics);
        } else if ((screenState & 0xff) == 5) {
            drawMap(graphics);
        }
        // The sign bit adds a panel drawn over whatever screen was painted.
        if ((screenState & Integer.MIN_VALUE) == Integer.MIN_VALUE) {
            drawPanel(graphics);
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
        // keyPressed clears keyReleaseArmed, so a release leaves keyCode set until the flag is set
        // true again.
        if (keyReleaseArmed) {
            keyHoldStart = 0L;
            this.keyCode = 0;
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
            TraderCanvas.this.keyCode = 1;
        } else if (gameAction == 6) {
            TraderCanvas.this.keyCode = 2;
        } else if (gameAction == 2) {
            TraderCanvas.this.keyCode = 4;
        } else if (gameAction == 5) {
            TraderCanvas.this.keyCode = 8;
        } else if (gameAction == 8) {
            TraderCanvas.this.keyCode = 16;
        }
        // number and soft keys override the game action
        if (keyCode == 50 || keyCode == 50) {
            // 50, 56, 52, 54 and 53 are the '2', '8', '4', '6' and '5' keys, mapped to the same
            // flags as up, down, left, right and fire.
            TraderCanvas.this.keyCode = 1;
        } else if (keyCode == 56 || keyCode == 56) {
            TraderCanvas.this.keyCode = 2;
        } else if (keyCode == 52 || keyCode == 52) {
            TraderCanvas.this.keyCode = 4;
        } else if (keyCode == 54 || keyCode == 54) {
            TraderCanvas.this.keyCode = 8;
        } else if (keyCode == 53 || Math.abs(keyCode) == Math.abs(-20)) {
            TraderCanvas.this.keyCode = 16;
        } else if (keyCode == 42 || Math.abs(keyCode) == Math.abs(-21)) {
            TraderCanvas.this.keyCode = 32;
        } else if (keyCode == 35 || Math.abs(keyCode) == Math.abs(-22)) {
            TraderCanvas.this.keyCode = 64;
        } else if (keyCode == 48) {
            TraderCanvas.this.keyCode = 128;
        }
    }

    final void requestPause() {
        // Name entry (11), screen 2 and compactLayout are never interrupted by a pause.
        if ((screenState & 0xff) != 2 && (screenState & 0xff) != 11 && !compactLayout) {
            refreshLines(1075838976);
        }
    }

    protected final void showNotify() {
    }

    protected final void hideNotify() {
        // Losing visibility pauses the game through requestPause.
        requestPause();
    }
}
