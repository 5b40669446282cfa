package trader;

import javax.microedition.lcdui.Canvas;

/**
 * This is the game canvas. handleKeyPress turns the single pending keyCode into actions according
 * to the bits of screenState.
 */
final class TraderCanvas extends Canvas implements Runnable {
    static int lineHeight;
    volatile Thread thread = null;
    boolean running;
    static long frameTime = 0L;
    static long startTime;
    /**
     * Bit layout read by handleKeyPress. Bit 31 marks a dialog, with its id in bits 16-20 (mask
     * 0x1F0000). Bit 30 marks an overlay, and bit 22 or bit 21 chooses which one. Otherwise the
     * low byte is the screen; on screen 10 the second byte picks a sub-screen, so 2058 is 0x080A,
     * sub-screen 8. Bits 24-28 are extra mode flags that single screens test.
     */
    private int screenState;

    static Glyph[] fontImages;

    static long clock;

    private boolean dirty = false;

    static short screenHeight2;

    /**
     * 0 means nothing is pending. Other values are single bits from 1 to 128, tested one at a time
     * by handleKeyPress.
     */
    short keyCode = 0;

    private static byte maxLines;
    private byte menuIndex;
    private String[] buttonLabels2;
    private byte itemCount;
    private byte cursorIndex;
    static String[] labels;
    static String[] messages;
    private long lastInputTime;
    private static byte listSize;
    private boolean confirmMode;
    private byte menuCount;
    static String[] helpLines;
    byte cursorPos;
    static String[] defaultLines;
    private static String playerName;
    private static String detailText;
    private boolean compactLayout;
    private int flags;
    private boolean[] shownHints;
    static String[] actionLabels;
    static String buyAction;
    static String buyLabel;
    static String holdLabel;
    static String menuTextD;
    static boolean canSell;
    static String[] cargoNames;
    static String gameTitle;
    static String hint;
    static String copyrightText;
    static byte[] bonusPercents;
    static byte[] header;
    static short[] costs;
    static short[] stockLevels;
    static String[] buttonLabels;
    static byte[] buffer;
    byte mode;
    /**
     * This has 45 entries, the same count handleKeyPress walks in basePrices, cargo and portNames.
     */
    static final byte[] goodCounts = new byte[45];
    static final short[] goodPrices = new short[45];
    static final short[] categoryIds = new short[3];
    static final byte[] codeIds = new byte[6];
    static final String[] codeNames = new String[6];
    static final byte[] codeKeys = new byte[6];
    static final byte[] crewLevels = new byte[4];
    static final String[] crewNames = new String[4];
    static short[] cargoCapacities;
    static String[] eventNames;
    static String buyLabel2;
    static String fallbackText;
    static String menuItemC;
    static String exitLabel;
    private byte marketCursor;
    static boolean gameOver;
    private String[] commandList;
    static String configString;
    static String aboutText;
    static String menuExit;
    static String exitText;
    static String dateLabel;
    static String backLabel;

    static int dayCount;
    private static byte maxBuy;
    private int baseX2;
    private int baseY2;
    private int cursorX2;
    private int cursorY2;
    static byte[] attributeIds;
    static short[] playerStats;
    static short[] currentStats;
    static byte activeShip;
    static byte destinationCity;
    static byte buyMode;
    static short[] cargoAmounts;
    static int money;
    static int[] amounts;
    static int[] cargo;

    static int[] basePrices;
    static byte[] bonusLevels;

    private byte eventKind;
    static int angle;
    static int fuelUnits;
    private boolean canSell2;
    static int eventIndex;

    static String[] portNames;
    static byte[] eventCityIndex;

    private byte[] routeData;
    private int gold;
    private int gridY;
    private byte currentPort;
    private long keyHoldStart;
    private boolean keyReleaseArmed;
    static String[] itemLabels;

    private byte menuSubIndex;
    private static int idleMs;
    private byte cursorX;

    static byte eventState;
    static String[] rankTitles;
    private long clockDelta;
    private boolean gameOver2;
    
    private boolean finished;
    static byte inputCursor;
    static byte inputLimit;
    static byte nameIndex;
    static String inputText;
    static String charSet;
    static short[][] charGrid;

    static short[] routeGrid;

    // Acts on the pending key for the current screen; keys repeat no faster than every 300 ms.
    private void handleKeyPress() {
        // This is set on every call, whether or not a key is pending.
        keyReleaseArmed = true;
        // Code 0 means no key is pending, and such calls zero idleMs.
        if (this.keyCode != 0) {
            // keyHoldStart is stamped below only while it is 0, so the gate counts from the first
            // key seen in that state.
            if (System.currentTimeMillis() - this.keyHoldStart >= 300L) {
                if ((this.screenState & 0x80000000) != Integer.MIN_VALUE) {
                    // Code 64 opens the 0x40400000 overlay except on screens 2, 11 and 12,
                    // sub-screen 2314, or in compact layout. In those cases it falls through to
                    // the screen's own handling, which on screen 11 calls tryRecordScore.
                    if (this.keyCode == 64 && (this.screenState & 0xFF) != 2 && (this.screenState & 0xFF) != 11
                            && (this.screenState & 0xFFFF) != 2314 && (this.screenState & 0xFF) != 12
                            && !this.compactLayout) {
                        refreshLines(1077936128);
                    } else if (this.keyCode != 128 || (this.screenState & 0xFF) == 2 || (this.screenState & 0xFF) == 11
                            || this.compactLayout) {
                        if ((this.screenState & 0x40000000) == 1073741824) {
                            if (this.keyCode == 32) {
                                clearStateFlags(1080033280);
                            } else if (this.keyCode == 1) {
                                this.cursorX--;
                            } else if (this.keyCode == 2) {
                                this.cursorX++;
                            } else if (this.keyCode == 16) {
                                // OR-ing bit 30 back in lets the compare test only bits 21-22.
                                // 0x40400000 is the overlay opened by code 64; 0x40200000 is the
                                // one opened by code 128.
                                if ((this.screenState & 0x600000 | 0x40000000) == 1077936128) {
                                    if (this.cursorX == 6) {
                                        clearStateFlags(1077936128);
                                    } else if (this.cursorX == 1) {
                                        if (playerName == null || playerName.equals("")) {
                                            playerName = getText(165, false);
                                        }
                                        showDialog(getText(247, false) + ":\n" + playerName, messages, false, -2147483648);
                                    } else if (this.cursorX == 0) {
                                        // Text 195 replaces detailText when it is null or empty,
                                        // or when eventKind is -1.
                                        if (detailText == null || detailText.equals("") || this.eventKind
                                                == -1) {
                                            detailText = getText(195, false);
                                        }
                                        showDialog(getText(247, false) + ":\n" + detailText, messages, false, -2147483648);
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
                                        showDialog(text.toString(), messages, false, -2147483648);
                                    } else if (this.cursorX == 4) {
                                        // rankTitles is indexed by eventState. buttonLabels,
                                        // header and costs must each hold at least three entries.
                                        StringBuffer text = new StringBuffer(getText(57, false)).append(':').append('\n').append(getText(250, false)).append(rankTitles[eventState]);
                                        for (int i = 0; i < 3; ++i) {
                                            text.append('\n').append(buttonLabels[i]).append(": +").append(header[i]).append("% ").append(getTextChars(25, false)).append(' ').append(getTextChars(110, false)).append(' ').append(costs[i]).append(' ').append(getTextChars(126, false));
                                        }
                                        showDialog(text.toString(), messages, false, -2147483648);
                                    } else if (this.cursorX == 3) {
                                        if (activeShip != -1) {
                                            // screenState is saved into flags before openBuyMenu
                                            // runs. buyMode is set after the call, so it ends up
                                            // as activeShip whatever the call left there.
                                            this.flags = this.screenState;
                                            openBuyMenu();
                                            buyMode = activeShip;
                                        } else {
                                            showDialog(getText(56, false), messages, false, -2147483648);
                                        }
                                    } else if (this.cursorX == 2) {
                                        StringBuffer text = new StringBuffer().append(getTextChars(305, false)).append('\n');
                                        boolean anyPrice = false;
                                        boolean anyCargo = false;
                                        // All 45 entries of basePrices, cargo and portNames are
                                        // read. When no entry in a section is positive, text 303
                                        // or 304 stands in for it.
                                        for (int i = 0; i < 45; ++i) {
                                            if (basePrices[i] > 0) {
                                                anyPrice = true;
                                                text.append(portNames[i]).append(':').append(basePrices[i]).append('\n');
                                            }
                                        }
                                        if (!anyPrice) {
                                            text.append(getTextChars(303, false)).append('\n');
                                        }
                                        text.append(getTextChars(306, false)).append('\n');
                                        for (int i = 0; i < 45; ++i) {
                                            if (cargo[i] > 0) {
                                                anyCargo = true;
                                                text.append(portNames[i]).append(':').append(cargo[i]).append('\n');
                                            }
                                        }
                                        if (!anyCargo) {
                                            text.append(getTextChars(304, false)).append('\n');
                                        }
                                        showDialog(text.toString(), messages, false, -2147483648);
                                    }
                                } else if ((this.screenState & 0x600000 | 0x40000000) == 1075838976) {
                                    if (this.cursorX == 0) {
                                        String text = null;
                                        // The help text is chosen by screen and sub-screen; 1034
                                        // also splits on mode 0, 1 or 2.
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
                                        } else if ((this.screenState & 0xFFFF) == 1034 && this.mode == 0) {
                                            text = getText(267, false);
                                        } else if ((this.screenState & 0xFFFF) == 1034 && this.mode == 1) {
                                            text = getText(268, false);
                                        } else if ((this.screenState & 0xFFFF) == 1034 && this.mode == 2) {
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
                                        showDialog(text, messages, true, -2147483648);
                                    } else if (this.cursorX == 2) {
                                        showDialog(new StringBuffer().append(getText(37, false)).append('?').toString(),
                                                labels, false, -2147352576);
                                    } else if (this.cursorX == 1) {
                                        if ((this.screenState & 0xFF) == 5) {
                                            showDialog(getText(251, false), messages, false, -2147483648);
                                        } else if (this.gameOver2) {
                                            showDialog(getText(300, false), messages, false, -2147483648);
                                        } else {
                                            this.flags = this.screenState;
                                            setHistoryMode(true);
                                        }
                                    } else if (this.cursorX == 3) {
                                        clearStateFlags(1075838976);
                                    }
                                }
                            }
                            // This runs for every code while an overlay is open, after the
                            // selection has been handled with the old cursorX. keyCode is then
                            // cleared, so overlay keys act once per press.
                            advanceCursor(this.cursorPos, (byte) Math.min(listSize, this.cursorPos));
                            this.keyCode = 0;
                        } else if ((this.screenState & 0xFF) == 4 && this.keyCode == 32 || (this.screenState & 0xFF) == 2 && this.keyCode == 32) {
                            if ((this.screenState & 0xFF) != 2) {
                                showDialog(new StringBuffer().append(getText(37, false)).append('?').toString(),
                                        labels, false, -2147352576);
                            } else {
                                showDialog(getText(36, false), labels, false, -2147418112);
                            }
                            this.keyCode = 0;
                        } else if ((this.screenState & 0xFF) == 5) {
                            if (this.keyCode == 8) {
                                // This is worked in long so that clockDelta times the range times
                                // 200 cannot overflow int before the divide. For example,
                                // clockDelta 50 with a range of 3 turns by 50*3*200/100 = 300
                                // units. The result is cast back to int before the wrap below.
                                angle = (int) ((long) angle + clockDelta * computeRange(playerStats) * 200L / 100L);
                                idleMs = 0;
                            } else if (this.keyCode == 4) {
                                angle = (int) ((long) angle - clockDelta * computeRange(playerStats) * 200L / 100L);
                                idleMs = 0;
                            } else if (this.keyCode == 1 || this.keyCode == 2) {
                                if (this.keyCode == 1) {
                                    fuelUnits = (int) ((long) fuelUnits + clockDelta);
                                } else {
                                    fuelUnits = (int) ((long) fuelUnits - clockDelta);
                                }
                                idleMs = 0;
                            } else if (this.keyCode == 16) {
                                updateTimers(true);
                                idleMs = 0;
                            } else if (this.keyCode == 32 && canSell2) {
                                showEvent(true);
                                idleMs = 0;
                            }

                            // angle / Math.abs(angle) is the sign, so each pass adds or removes
                            // one full 2359296 until the value lies in [0, 2359296). For example,
                            // -100 becomes 2359196 and 2359301 becomes 5. Zero never enters the
                            // loop, so the division never sees a zero divisor.
                            while (angle < 0 || angle >= 2359296) {
                                angle -= angle / Math.abs(angle) * 2359296;
                            }
                        } else if ((this.screenState & 0xFF) == 12) {
                            if (this.keyCode == 2) {
                                nameIndex++;
                            } else if (this.keyCode == 1) {
                                nameIndex--;
                            }

                            // The upper bound shrinks as listSize grows. listSize 4 allows 0..6,
                            // and 10 or more pins nameIndex to 0.
                            nameIndex = (byte) clamp(nameIndex, 0, 10 - Math.min(10, listSize));
                            if (this.keyCode == 16 || this.keyCode == 32) {
                                resetGame();
                            }
                        } else if ((this.screenState & 0xFF) == 11) {
                            if (this.keyCode == 32 && inputText.length() > 0) {
                                inputText = inputText.substring(0, inputText.length() - 1);
                            } else if (this.keyCode == 64 && inputText.length() > 0) {
                                tryRecordScore(true);
                                setSaveAllowed(true);
                            }

                            if (this.keyCode == 16) {
                                // charSet is laid out row after row, so the index is the column
                                // plus the lengths of all earlier rows. Rows of 10, 10 and 8 with
                                // row 2, column 3 give 23. charSet must be at least as long as all
                                // rows together.
                                int charIndex = inputCursor;
                                for (int i = 0; i < inputLimit; ++i) {
                                    charIndex += charGrid[i].length;
                                }

                                // Names are capped at 8 characters; a select on a full name is
                                // ignored.
                                if (inputText.length() < 8) {
                                    inputText = new StringBuffer().append(inputText).append(charSet.charAt(charIndex)).toString();
                                }
                            }

                            if (this.keyCode == 1 || this.keyCode == 2) {
                                byte prevBlock = inputLimit;
                                if (this.keyCode == 1) {
                                    if (inputLimit > 0) {
                                        inputLimit--;
                                    }
                                } else if (this.keyCode == 2 && inputLimit < charGrid.length - 1) {
                                    inputLimit++;
                                }

                                int lengthDiff;
                                if ((lengthDiff = charGrid[prevBlock].length - charGrid[inputLimit].length) != 0) {
                                    // Moving to a row of different length shifts the column by
                                    // half the difference, then clamps it into the new row. From
                                    // column 9 of a 10-wide row to an 8-wide row gives 8, which is
                                    // clamped to 7.
                                    inputCursor -= lengthDiff >> 1;
                                    if (inputCursor < 0) {
                                        inputCursor = 0;
                                    } else if (inputCursor >= charGrid[inputLimit].length) {
                                        inputCursor = (byte) (charGrid[inputLimit].length - 1);
                                    }
                                }
                            }

                            if (this.keyCode == 8) {
                                if (inputCursor < charGrid[inputLimit].length - 1) {
                                    inputCursor++;
                                }
                            } else if (this.keyCode == 4 && inputCursor > 0) {
                                --inputCursor;
                            }

                        } else if ((this.screenState & 0xFF) == 2) {
                            if (this.keyCode == 4) {
                                marketCursor--;
                            } else if (this.keyCode == 8) {
                                marketCursor++;
                            }

                            marketCursor = (byte) clamp(marketCursor, 0, commandList.length - 1);
                            if (this.keyCode == 16) {
                                if (commandList[marketCursor].equals(configString)) {
                                    showDialog(getText(274, false), labels, true, -2146107392);
                                } else if (commandList[marketCursor].equals(aboutText)) {
                                    openCargoMenu();
                                } else if (commandList[marketCursor].equals(backLabel)) {
                                    setHistoryMode(false);
                                } else if (commandList[marketCursor].equals(dateLabel)) {
                                    showDialog(getText(314, false), messages, false, -2147483648);
                                } else if (commandList[marketCursor].equals(menuExit)) {
                                    showDialog(getText(36, false), labels, false, -2147418112);
                                } else if (commandList[marketCursor].equals(exitText)) {
                                    setSaveAllowed(false);
                                }
                            }

                            this.keyCode = 0;
                        } else if ((this.screenState & 16777220) == 16777220) {
                            if (this.keyCode == 16) {
                                byte startCol = toColumn(this.cursorX2);
                                byte startRow = toRow(this.cursorY2);
                                // gold and gridY are shifted right by 8 before toColumn and toRow,
                                // unlike cursorX2 and cursorY2. For example, 0x1280 >> 8 is 18.
                                byte endCol = toColumn(this.gold >> 8);
                                byte endRow = toRow(this.gridY >> 8);
                                // A route is planned only when both the start cell and the target
                                // cell are passable; otherwise code 16 does nothing. The start is
                                // saved in baseX2 and baseY2, and the cursor snaps to the target
                                // cell before findPath. clock restarts relative to startTime
                                // before handleCommand(0x02000004).
                                if (isPassable(startCol, startRow) && isPassable(endCol, endRow)) {
                                    this.baseX2 = this.cursorX2;
                                    this.baseY2 = this.cursorY2;
                                    this.cursorX2 = columnToX(toColumn(this.gold >> 8));
                                    this.cursorY2 = rowToY(toRow(this.gridY >> 8));
                                    this.routeData = findPath(routeGrid, startCol, startRow, endCol, endRow);
                                    clock = System.currentTimeMillis() - startTime;
                                    handleCommand(33554436);
                                }
                            } else {
                                moveShip();
                            }
                        } else if ((this.screenState & 0xFF) == 9) {
                            if (this.keyCode == 8) {
                                ++this.menuSubIndex;
                            } else if (this.keyCode == 4) {
                                --this.menuSubIndex;
                            } else if (this.keyCode == 32) {
                                if (activeShip != -1) {
                                    if (handleCommand(16777220) != -1) {
                                        this.flags = this.screenState;
                                        if (!this.gameOver2) {
                                        }
                                    }
                                } else {
                                    showDialog(getText(56, false), messages, false, -2147483648);
                                }
                            } else if (this.keyCode == 16) {
                                if (this.menuSubIndex == 0) {
                                    prepareDeal();
                                } else if (this.menuSubIndex == 1) {
                                    if (activeShip != -1) {
                                        openEventMenu();
                                    } else {
                                        showDialog(getText(56, false), messages, false, -2147483648);
                                    }
                                } else if (this.menuSubIndex == 2) {
                                    if (activeShip != -1) {
                                        showShipMenu();
                                    } else {
                                        showDialog(getText(56, false), messages, false, -2147483648);
                                    }
                                } else if (this.menuSubIndex == 3) {
                                    browseEvents();
                                }
                            }

                            // The clamp comes after use, so code 16 always acts on an index that
                            // the previous call kept in 0..3.
                            this.menuSubIndex = (byte) clamp(this.menuSubIndex, 0, 3);
                            this.keyCode = 0;
                        } else if ((this.screenState & 0xFF) == 10) {
                            if (this.keyCode == 32) {
                                if ((this.screenState & 0xFFFF) == 1546 && !this.compactLayout
                                        || (this.screenState & 0xFFFF) == 1802) {
                                    browseEvents();
                                } else if ((this.screenState & 0xFFFF) == 1546) {
                                    restoreLayout();
                                } else if ((this.screenState & 0xFFFF) == 2314) {
                                    if (this.confirmMode) {
                                        restoreLayout();
                                    } else {
                                        resetGame();
                                    }
                                } else if ((this.screenState & 0xFFFF) == 778) {
                                    showShipMenu();
                                } else if ((this.screenState & 0xFFFF) == 1034) {
                                    openRouteMenu();
                                } else if ((this.screenState & 469762048) != 0) {
                                    prepareDeal();
                                } else {
                                    // For code 32 with no other match, handleCommand(9) runs. A
                                    // rank update is shown only if that lands on screen 9 and the
                                    // text is non-empty.
                                    handleCommand(9);
                                    if ((this.screenState & 0xFF) == 9) {
                                        StringBuffer text = new StringBuffer();
                                        appendRankUpdate(text);
                                        if (text.length() > 0) {
                                            showDialog(text.toString(), messages, false, -2147483648);
                                        }
                                    }
                                }
                            } else {
                                if (this.keyCode == 1) {
                                    this.cursorX--;
                                } else if (this.keyCode == 2) {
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
                                        advanceCursor((byte) 3, (byte) 3);
                                    } else if (this.keyCode == 1) {
                                        this.cursorX++;
                                    } else if (this.keyCode == 2) {
                                        this.cursorX--;
                                    }

                                    if (this.keyCode == 16) {
                                        // A non-zero amount asks for confirmation: id 7 for bit
                                        // 26, id 6 for bit 27, id 8 for bit 28. A zero amount
                                        // leaves the mode through handleCommand(2058). Bit 26
                                        // reads amounts[1], bit 27 reads amounts[0], and bit 28
                                        // reads amounts[2].
                                        if ((this.screenState & 67110922) == 67110922) {
                                            if (amounts[1] != 0) {
                                                showDialog(new StringBuffer().append(getTextChars(51, false)).append(' ').append(amounts[1]).append(getTextChars(126, false)).append("?").toString(),
                                                        labels, false, -2147024896);
                                            } else {
                                                handleCommand(2058);
                                            }
                                        } else if ((this.screenState & 134219786) == 134219786) {
                                            if (amounts[0] != 0) {
                                                showDialog(new StringBuffer().append(getTextChars(52, false)).append(' ').append(amounts[0]).append(getTextChars(126, false)).append("?").toString(),
                                                        labels, false, -2147090432);
                                            } else {
                                                handleCommand(2058);
                                            }
                                        } else if ((this.screenState & 268437514) == 268437514) {
                                            // The bit-28 mode acts only when
                                            // basePrices[currentPort] is 0. With gameOver2 set it
                                            // shows a dialog with the messages buttons that still
                                            // carries id 8, and a zero amount does nothing.
                                            if (basePrices[currentPort] == 0) {
                                                if (this.gameOver2) {
                                                    if (amounts[2] != 0) {
                                                        showDialog(new StringBuffer().append(getTextChars(53, false)).append(' ').append(amounts[2]).append(getTextChars(126, false)).toString(),
                                                                messages, false, -2146959360);
                                                    }
                                                } else if (amounts[2] != 0) {
                                                    showDialog(new StringBuffer().append(getTextChars(53, false)).append(' ').append(amounts[2]).append(getTextChars(139, false)).append(20).append(getTextChars(140, false)).append(bonusLevels[eventCityIndex[currentPort]]).append(getTextChars(141, false)).append('?').toString(),
                                                            labels, false, -2146959360);
                                                } else {
                                                    handleCommand(2058);
                                                }
                                            }
                                        } else if (actionLabels[this.cursorX].equals(buyAction) && money > 0) {
                                            handleCommand(67110922);
                                        } else if (actionLabels[this.cursorX].equals(buyLabel) && cargo[currentPort] > 0) {
                                            handleCommand(134219786);
                                        } else if (actionLabels[this.cursorX].equals(holdLabel) && canSell) {
                                            handleCommand(268437514);
                                        } else if (actionLabels[this.cursorX].equals(menuTextD)) {
                                            // This enters the bit-28 mode first. It then asks
                                            // confirmation id 9 when money covers
                                            // computePrice(currentPort), or otherwise backs out
                                            // through prepareDeal and shows text 10.
                                            handleCommand(268437514);
                                            if (money >= computePrice(currentPort)) {
                                                showDialog(getText(54, false), labels, false, -2146893824);
                                            } else {
                                                prepareDeal();
                                                showDialog(getText(10, false), messages, false, -2147483648);
                                            }
                                        }
                                    }

                                    if (((this.keyCode == 8 || this.keyCode == 4)
                                            && ((this.screenState & 268437514) == 268437514 || (this.screenState & 67110922) == 67110922)
                                            || (this.screenState & 134219786) == 134219786)) {
                                        adjustAmount();
                                        this.keyCode = 0;
                                    }
                                } else if ((this.screenState & 0xFFFF) == 266) {
                                    advanceCursor((byte) 12, (byte) 3);
                                    // adjustCargo always runs on code 4, and on code 8 only while
                                    // no delayed event is pending. Any other code just zeroes
                                    // idleMs.
                                    if ((this.keyCode != 8 || hasDelayedEvent()) && this.keyCode != 4) {
                                        idleMs = 0;
                                    } else {
                                        adjustCargo();
                                    }
                                } else if ((this.screenState & 0xFFFF) == 522) {
                                    advanceCursor((byte) 3, (byte) 3);
                                    if (this.keyCode == 16) {
                                        if (cargoNames[this.cursorX].equals(hint)) {
                                            showReport(new StringBuffer().append(getText(166, false)).append('\n').toString());
                                        } else if (cargoNames[this.cursorX].equals(copyrightText)) {
                                            showCash();
                                        } else if (cargoNames[this.cursorX].equals(gameTitle)) {
                                            openRouteMenu();
                                        }
                                    }
                                } else if ((this.screenState & 0xFFFF) == 778) {
                                    advanceCursor((byte) 3, (byte) 3);
                                    if (this.keyCode == 16) {
                                        confirmShipMenu();
                                    }
                                } else if ((this.screenState & 0xFFFF) == 1034) {
                                    advanceCursor((byte) 3, (byte) 3);
                                    if (this.keyCode == 16) {
                                        swapRollSlot();
                                    }
                                } else if ((this.screenState & 0xFFFF) == 1290) {
                                    // While a delayed event is pending, the cursor is forced to
                                    // the last eventNames entry. Every entry except exitLabel is
                                    // also gated on hasDelayedEvent.
                                    if (hasDelayedEvent()) {
                                        this.cursorX = (byte) (eventNames.length - 1);
                                    }

                                    advanceCursor((byte) 4, (byte) Math.min(listSize, eventNames.length));
                                    if (this.keyCode == 16) {
                                        if (eventNames[this.cursorX].equals(buyLabel2) && !hasDelayedEvent()) {
                                            if (activeShip != -1) {
                                                showTravelCost();
                                            } else {
                                                showDialog(getText(56, false), messages, false, -2147483648);
                                            }
                                        } else if (eventNames[this.cursorX].equals(fallbackText) && !hasDelayedEvent()) {
                                            if (activeShip != -1) {
                                                openTradeMenu();
                                            } else {
                                                showDialog(getText(56, false), messages, false, -2147483648);
                                            }
                                        } else if (eventNames[this.cursorX].equals(menuItemC) && !hasDelayedEvent()) {
                                            openBuyMenu();
                                        } else if (eventNames[this.cursorX].equals(exitLabel)) {
                                            closeEventMenu();
                                        }
                                    }
                                } else if ((this.screenState & 0xFFFF) == 1546) {
                                    // The upper bound is attributeIds.length minus the smaller of
                                    // maxBuy and that length. It is 0 when maxBuy covers the whole
                                    // array.
                                    this.cursorX = (byte) clamp(this.cursorX, 0, attributeIds.length - Math.min(maxBuy, attributeIds.length));
                                    if (this.keyCode == 8 && !this.compactLayout) {
                                        ++buyMode;
                                    } else if (this.keyCode == 4 && !this.compactLayout) {
                                        --buyMode;
                                    } else if (this.keyCode == 16 && !this.compactLayout) {
                                        showDetails();
                                    } else if (this.keyCode == 16 && this.compactLayout) {
                                        restoreLayout();
                                    }

                                    // buyMode wraps within 0..9, so -1 becomes 9 and 10 becomes 0.
                                    if (buyMode < 0) {
                                        buyMode = 9;
                                    } else if (buyMode >= 10) {
                                        buyMode = 0;
                                    }

                                    this.keyCode = 0;
                                } else if ((this.screenState & 0xFFFF) == 1802) {
                                    this.cursorX = (byte) clamp(this.cursorX, 0, 1);
                                    showDelayedNotice();
                                    this.keyCode = 0;
                                } else if ((this.screenState & 0xFFFF) == 2314) {
                                    advanceCursor(this.menuCount, this.menuCount);
                                    if (this.keyCode == 16) {
                                        if (this.confirmMode) {
                                            // The layout is restored before the result dialog
                                            // opens. storeInSlot's result picks text 272 or 273.
                                            boolean stored = storeInSlot(this.cursorX);
                                            restoreLayout();
                                            if (stored) {
                                                showDialog(getText(272, false), messages, false, -2147483648);
                                            } else {
                                                showDialog(getText(273, false), messages, false, -2147483648);
                                            }
                                        } else {
                                            clearStateFlags(this.cursorX);
                                        }
                                    }
                                }

                                // Codes 1 and 2 are cleared after the sub-screen has used them, so
                                // each press steps once. Codes 4 and 8 stay pending unless a
                                // handler cleared them.
                                if (this.keyCode == 1 || this.keyCode == 2) {
                                    this.keyCode = 0;
                                }
                            }
                        }
                    } else {
                        dirty = true;
                        refreshLines(1075838976);
                    }
                } else {
                    // Dialog keys: codes 8 and 4 move between buttons, and codes 2 and 1 scroll
                    // the text. Both are clamped before any confirm is read.
                    if (this.keyCode == 8) {
                        this.menuIndex++;
                    } else if (this.keyCode == 4) {
                        this.menuIndex--;
                    } else if (this.keyCode == 2) {
                        this.cursorIndex++;
                    } else if (this.keyCode == 1) {
                        this.cursorIndex--;
                    }

                    // menuIndex stays within buttonLabels2, and cursorIndex stays within itemCount
                    // - maxLines.
                    this.menuIndex = (byte) clamp(this.menuIndex, 0, this.buttonLabels2.length - 1);
                    this.cursorIndex = (byte) clamp(this.cursorIndex, 0, this.itemCount - maxLines);
                    // A confirm within 600 ms of lastInputTime is dropped, not deferred. keyCode
                    // is cleared below either way, and menuIndex and cursorIndex have already
                    // moved.
                    if (clock - this.lastInputTime > 600L) {

                        if (this.keyCode == 16) {
                            // Dialog ids sit in bits 16-20, read with mask 0x1F0000 and bit 31
                            // forced on. For example, -2147418112 is 0x80010000 (id 1) and
                            // -2146697216 is 0x800C0000 (id 12). menuIndex 0 is the first button.
                            if ((this.screenState & 2031616 | -2147483648) == -2147418112) {
                                clearStateFlags(-2147418112);
                                if (this.menuIndex == 0) {
                                    shutdown();
                                }
                            } else if ((this.screenState & 2031616 | -2147483648) == -2147352576) {
                                clearStateFlags(-2147352576);
                                if (this.menuIndex == 0) {
                                    resetGame();
                                }
                            } else if ((this.screenState & 2031616 | -2147483648) == -2147287040) {
                                clearStateFlags(-2147287040);
                                if (this.menuIndex == 0) {
                                    purchaseShip();
                                }
                            } else if ((this.screenState & 2031616 | -2147483648) == -2147221504) {
                                // Here the choice runs before the dialog bits are cleared, unlike
                                // ids 1 to 3, where clearing comes first.
                                if (this.menuIndex == 0) {
                                    sellShip();
                                }

                                clearStateFlags(-2147221504);
                            } else if ((this.screenState & 2031616 | -2147483648) == -2147155968) {
                                if (this.menuIndex == 0) {
                                    repairShip();
                                }

                                clearStateFlags(-2147155968);
                            } else if ((this.screenState & 2031616 | -2147483648) == -2146697216 && this.eventKind != -1) {
                                if (this.menuIndex == 0) {
                                    markEnded();
                                } else {
                                    // Emptying detailText makes the overlay's detail view fall
                                    // back to text 195.
                                    detailText = "";
                                }
                                clearStateFlags(-2146697216);
                            } else if ((this.screenState & 2031616 | -2147483648) == -2147090432
                                    || (this.screenState & 2031616 | -2147483648) == -2147024896
                                    || (this.screenState & 2031616 | -2147483648) == -2146959360
                                    || (this.screenState & 2031616 | -2147483648) == -2146893824) {
                                if (this.menuIndex == 0) {
                                    settleTrade();
                                } else if (this.menuIndex == 1) {
                                    prepareDeal();
                                }

                                // -2145452032 is 0x801F0000, which clears the whole id field. That
                                // field is shared by the four amount confirmations, ids 6 to 9.
                                clearStateFlags(-2145452032);
                            } else if ((this.screenState & 2031616 | -2147483648) == -2146369536) {
                                clearStateFlags(-2146369536);
                                if (this.menuIndex == 0) {
                                    loadShip(currentStats, destinationCity);
                                }

                                // This runs whichever button was chosen; only loadShip depends on
                                // menuIndex 0.
                                handleCommand(16777220);
                            } else if ((this.screenState & 2031616 | -2147483648) == -2146435072) {
                                clearStateFlags(-2146435072);
                                clearInput();
                            } else if ((this.screenState & 2031616 | -2147483648) == -2145976320) {
                                clearStateFlags(-2145976320);
                                clearInput();
                            } else if ((this.screenState & 2031616 | -2147483648) == -2146566144) {
                                clearStateFlags(-2146566144);
                                processDayEvents();
                            } else if ((this.screenState & 2031616 | -2147483648) == -2146631680) {
                                clearStateFlags(-2146631680);
                                handleCommand(16777220);
                            } else if ((this.screenState & 2031616 | -2147483648) == -2146304000) {
                                clearStateFlags(-2146304000);
                                handleCommand(16777220);
                            } else if ((this.screenState & 2031616 | -2147483648) == -2146238464) {
                                clearStateFlags(-2146238464);
                                if (this.menuIndex == 1) {
                                    handleCommand(16777220);
                                } else if (this.gameOver && !this.shownHints[12]) {
                                    this.shownHints[12] = true;
                                    showDialog(getText(271, false), messages, true, -2147483648);
                                }
                            } else if ((this.screenState & 2031616 | -2147483648) == -2146172928) {
                                clearStateFlags(-2146172928);
                                if (this.gameOver && !this.shownHints[12]) {
                                    this.shownHints[12] = true;
                                    showDialog(getText(271, false), messages, true, -2147483648);
                                }
                            } else if ((this.screenState & 2031616 | -2147483648) == -2146041856) {
                                clearStateFlags(-2146041856);
                            } else if ((this.screenState & 2031616 | -2147483648) == -2146762752) {
                                clearStateFlags(-2146762752);
                                if (this.menuIndex == 1) {
                                    handleCommand(16777220);
                                }
                            } else if ((this.screenState & 2031616 | -2147483648) == -2146107392) {
                                clearStateFlags(-2146107392);
                                if (this.menuIndex == 0) {
                                    // A fresh 13-entry shownHints is allocated only on this
                                    // choice. Its entry 12 gates the one-time text 271 after ids
                                    // 19 and 20.
                                    this.gameOver = true;
                                    this.shownHints = new boolean[13];
                                } else {
                                    this.gameOver = false;
                                }

                                resetGame2();
                            } else if ((this.screenState & -2147483648) == Integer.MIN_VALUE) {
                                clearStateFlags(Integer.MIN_VALUE);
                                if (this.gameOver2 && this.finished) {
                                    resetGame();
                                }
                            }
                        }
                    }

                    this.keyCode = 0;
                }

                // Only codes 16, 32 and 64 are dropped here. Branches that do not clear keyCode
                // themselves leave codes 1, 2, 4 and 8 pending. On screens 5, 11 and 12 and the
                // map state, a held direction therefore keeps acting on every later call once the
                // 300 ms gate passes.
                if (this.keyCode == 16 || this.keyCode == 32 || this.keyCode == 64) {
                    this.keyCode = 0;
                }
            }

            if (this.keyHoldStart == 0L) {
                this.keyHoldStart = System.currentTimeMillis();
            }

        } else {
            idleMs = 0;
        }
    }
}
