package trader;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class TraderCanvas extends Canvas implements Runnable  {
  static int lineHeight;
	
	volatile Thread thread = null;
	boolean running;
 static long frameTime = 0;
 static long startTime;
 static Glyph[] fontImages;
 static Glyph[] glyphs;
 static short screenWidth = 176;
 static short screenHeight2;
 short keyCode = 0; // last keypressed code (direction)
 long frameTime2 = 0;
 static String[] labels;
 static String[] messages; // dialog boxes messages
 
 private static byte listSize;
 private byte menuCount; // number of menu labels
 static String[] headers;
 static String[] menuLabels;
 static String[] helpLines;
 byte cursorPos;
 static short[] costs;
 private static byte[] eventTable;

 static final boolean[] eventActive = new boolean[45]; // true while port i has an event running
 static final int[] costs2 = new int[45]; // day the event started
 static final byte[] goodCounts = new byte[45];
 static final short[] goodPrices = new short[45];
 static final short[] categoryIds = new short[3];
 static final byte[] codeIds = new byte[5+1];
 static final byte[] codeKeys = new byte[5+1];
 static final byte[] crewLevels = new byte[3+1];
 static short bonus;
 static String aboutText;
 static String menuExit;
 static String exitText;
 static String dateLabel;
 static String backLabel;
 static int dayCount;
 static short[] ports;
 
 
 private int listTop;
 private int baseX2;
 private int baseY2;
 private int cursorX2;
 private int cursorY2;
 private int cursorStep;
 static short[] playerStats;
 static short[] currentStats;
 static byte activeShip;
 static int money;
 static int[] cargo;
 static int[] basePrices;
 static long[] bonusTimers;
 private int bestTime;
 private byte eventDuration;

 static byte cellHeight;
 private boolean actionPending;
 static byte barOffset;
 static int offsetX;
 static int offsetY;
 static int angle;
 static int heading;
 static byte radius;
 static byte offsetX2;
 static byte offsetY2;
 static byte[] shapeCoords;
 private short animTick;
 private long timerA;
 private long timerB;

 static int portCount; // entries used in ports (two per port)
 static long visitedMask;
 static byte boundsMinX;
 static short boardSize;
 static byte boundsMinY;
 static short boundsSpanY;
 private boolean[] seaMask;
 static String[] portNames;
 static byte[] eventCityIndex;
 private byte[] routeData; // current route (x1,y1,x2,y2,x3,...)
 private int gold; // cursor x on the map, 8.8 fixed point
 private int gridY;
 private long lastDockTime;
 private byte currentPort; // current selected harbour
 private boolean keyDown;
 
 static short[] basePrices2;
 static short[] priceTable;
 static short[] buyCosts;
 static short[] cellRatios; // 15..450, higher is cheaper
 private byte cursorX;
 private byte cursorY;
 private long elapsedMillis;
 private String monthName;   // current month as two digits
 private int day;
 private int year;
 static byte eventState; // 0-5
 static byte[] rankPercents;
 private long clockDelta; // time since previous frame
 private boolean gameOver2;
 private boolean alertsDisabled;
 
 static byte cellWidth;
 static byte inputCursor;
 static byte inputLimit;
 static byte gridMarginX;
 static byte cellSpacingX;
 static byte rowSpacing;
 static byte nameIndex;
 static boolean saveAllowed;
 static String inputText;
 static short[][] charGrid;
 static Object[] listData;
 static int bitmapWidth;

 private static final byte[] daysInMonth = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
 private static final String[] monthNumbers = {"01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12"};
	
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
			// offsetX and offsetY carry 17 fractional bits; heading and angle select a sine/cosine
			// pair in rotations.
			x = offsetX >> 9 >> 8;
			y = offsetY >> 9 >> 8;
			dir = heading >> 15;
			hullColor = 15538979;
			timer = timerA;
			stats = currentStats;
		} else {
			
			x = screenWidth >> 1;
			y = screenHeight2 >> 1;
			dir = angle >> 15;
			hullColor = 16777215;
			timer = timerB;
			stats = playerStats;
		}

		// Only another ship that is off screen gets an edge arrow. The arrow goes on the side of
		// the dominant axis, at the point where the line from the centre meets that edge, clamped
		// so the glyph stays visible.
		if(!otherShip || (x >= 0 && y >= 0 && x <= screenWidth && y <= screenHeight2)) {} else {
			int deltaX = (offsetX >> 9) - ((screenWidth << 8) >> 1);
			int deltaY = (offsetY >> 9) - ((screenHeight2 << 8) >> 1);
			if(x < 0 && Math.abs(deltaX) >= Math.abs(deltaY)) {
				int edge;
				drawGlyph(g, 227, 1, 3, clamp(edge = (screenHeight2 >> 1) - ((deltaY * ((screenWidth << 8) >> 1) / deltaX) >> 8), 0, screenHeight2 - (glyphs[228].height)));
			} else
			if(x > screenWidth && Math.abs(deltaX) >= Math.abs(deltaY)) {
				int edge;
				int pos;
				pos = clamp(edge = (screenHeight2 >> 1) + ((deltaY * ((screenWidth << 8) >> 1) / deltaX) >> 8), 0, screenHeight2 - (glyphs[228].height));
				drawGlyph(g, 228, 1, screenWidth - 3 - (glyphs[228].width), pos);
			} else
			if(y < 0) {
				int edge;
				int pos;
				pos = clamp(edge = (screenWidth >> 1) - ((deltaX * ((screenHeight2 << 8) >> 1) / deltaY) >> 8), 0, screenWidth - (glyphs[205].width));
				drawGlyph(g, 205, 1, pos, 3);
			} else
			if(y > screenHeight2) {
				int edge;
				int pos;
				pos = clamp(edge = (screenWidth >> 1) + ((deltaX * ((screenHeight2 << 8) >> 1) / deltaY) >> 8), 0, screenWidth - (glyphs[206].width));
				drawGlyph(g, 206, 1, pos, screenHeight2 - (glyphs[206].height));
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
		g.drawArc((x - ((offsetY2 * rotations[dir << 1]) >> 8) + ((offsetX2 * rotations[(dir << 1) + 1]) >> 8)) - radius, (y + ((offsetY2 * rotations[(dir << 1) + 1]) >> 8) + ((offsetX2 * rotations[dir << 1]) >> 8)) - radius, radius << 1, radius << 1, 45 - dir * 5 - 90, 90);
		g.drawArc((x - ((offsetY2 * rotations[dir << 1]) >> 8) + ((offsetX2 * rotations[(dir << 1) + 1]) >> 8)) - radius, (y + ((offsetY2 * rotations[(dir << 1) + 1]) >> 8) + ((offsetX2 * rotations[dir << 1]) >> 8)) - radius, radius << 1, radius << 1, 135 - dir * 5, 90);
		g.setColor(bodyColor);
		drawShape(g, 0, 9, x, y, dir, false);
		g.fillArc(x + (-cellHeight >> 1) + 1 + ((offsetX2 * rotations[(dir << 1) + 1]) >> 8) - ((offsetY2 * rotations[dir << 1]) >> 8), y + (-cellHeight >> 1) + 1 + (((offsetY2 * rotations[(dir << 1) + 1]) >> 8) + ((offsetX2 * rotations[(dir << 1) + 1]) >> 8)), cellHeight, cellHeight, 0, 360);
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
		g.drawRect(x, y - (barOffset >> 1), cellHeight, 3);
		g.fillRect(x, y - (barOffset >> 1), (cellHeight * stats[12]) / stats[11], 3);
	}

	private static void drawShape(Graphics g, int from, int to, int x, int y, int dir, boolean raft) {

	  int sign = 0;
		if(raft) {
			sign = -1;
		} else {
			sign = 1;
		}
		for(int seg = from; seg < to; seg++) {
			// Each segment is four shapeCoords bytes, x1,y1,x2,y2. They are rotated with values
			// scaled by 256; raft negates x to mirror the shape.
			g.drawLine((x - ((shapeCoords[(seg << 2) + 1] * rotations[dir << 1]) >> 8) + ((shapeCoords[seg << 2] * sign * rotations[(dir << 1) + 1]) >> 8)), (y + ((shapeCoords[(seg << 2) + 1] * rotations[(dir << 1) + 1]) >> 8) + ((shapeCoords[seg << 2] * sign * rotations[dir << 1]) >> 8)), (x - ((shapeCoords[(seg << 2) + 3] * rotations[dir << 1]) >> 8) + ((shapeCoords[(seg << 2) + 2] * sign * rotations[(dir << 1) + 1]) >> 8)), (y + ((shapeCoords[(seg << 2) + 3] * rotations[(dir << 1) + 1]) >> 8) + ((shapeCoords[(seg << 2) + 2] * sign * rotations[dir << 1]) >> 8)));
		}

	}

	private void drawMenu(Graphics g) {
		drawSelection(g, menuCount, menuCount, cursorX, cursorY, true);
		drawGrid(g, true, false, true);
		for(int i = 0; i < menuCount; i++) {
			drawWrappedText(g, menuLabels[i], 0, i, 3, 0, 0);

		}

	}

	private void drawCharGrid(Graphics g) {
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
				// Outlines the cell at row inputLimit, column inputCursor.
				if(inputLimit == row && inputCursor == col) {
					g.setColor(16205336);
					g.drawRect(((x - ((fontImages[cells[col]].width) / 2) + col * cellSpacingX + ((fontImages[cells[col]].width) - cellWidth - 1) / 2)), y - 1, cellWidth, lineHeight + 1);
				}
				drawGlyph(g, cells[col], 0, ((x - ((fontImages[cells[col]].width) - 1) / 2) + col * cellSpacingX), y);
			}

			y += rowSpacing;
		}

	}

	private void drawSummary(Graphics g) {
		int starWidth = fontImages[105].width;
		drawSelection(g, 10, Math.min(10, listSize), nameIndex, nameIndex, false);
		drawGrid(g, false, false, true);
		drawWrappedText(g, exitText, 1, -1, 17, 0, 1);
		if(!saveAllowed) {
			drawWrappedText(g, getText(317, false), 0, -1, 33, 0, -1);
			drawWrappedText(g, getText(318, false), 1, -1, 33, 0, -1);
			drawWrappedText(g, getText(319, false), 2, -1, 33, 0, -1);
		} else {
			int total = money;
			for(byte good = 0; good < 45; good++) {
				// Adds each cargo value minus its computePrice to money.
				total += cargo[good] - computePrice(good);
			}

			int rowHeight = Math.max(lineHeight, fontImages[106].height);
			drawWrappedText(g, getText(317, false), 0, -1, 33, 0, -2 - rowHeight);
			drawWrappedText(g, getText(318, false), 1, -1, 33, 0, -2 - rowHeight);
			drawWrappedText(g, getText(319, false), 2, -1, 33, 0, -2 - rowHeight);
			drawWrappedText(g, inputText.trim(), 0, -1, 33, 0, -1);
			int starX = 1;
			for(int i = 0; i < 6; i++) {
				// Draws six stars, filled up to and including eventState.
				if(i <= eventState) {
					drawSprite(g, 105, 0, 1, -1, 36, starX, -1);
				} else {
					drawSprite(g, 106, 0, 1, -1, 36, starX, -1);
				}
				starX += starWidth;
			}

			drawWrappedText(g, (total / 1000) + getText(320, false), 2, -1, 33, 0, -1);
		}
		// Shows at most 10 entries from nameIndex. listData holds three items per entry: a char[]
		// name, a Byte rank and an Integer amount shown in thousands.
		for(int entry = nameIndex; entry < Math.min(10, listSize) + nameIndex; entry++) {
			drawWrappedText(g, (new String((char[])listData[entry * 3])).trim(), 0, entry - nameIndex, 3, 0, 0);
			int starX = 1;
			for(int i = 0; i < 6; i++) {
				if(i <= ((Byte)listData[entry * 3 + 1]).byteValue()) {
					drawSprite(g, 105, 0, 1, entry - nameIndex, 6, starX, 0);
				} else {
					drawSprite(g, 106, 0, 1, entry - nameIndex, 6, starX, 0);
				}
				starX += starWidth;
			}

			drawWrappedText(g, (((Integer)listData[entry * 3 + 2]).intValue() / 1000) + getText(320, false), 2, entry - nameIndex, 3, 0, 0);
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
   // One game day is 20000 ms of elapsedMillis, and every year is 365 days since 1512. For
   // example, 7,300,000 ms in 1512 gives 365 + 1 = 366, which rolls over to day 1 of 1513.
   int today = dayOfYear = (int)(elapsedMillis / 20000L + 1L - 365 * (year - 1512));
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
     if (activeShip!=-1) { money-=playerStats[9]+costs[0]+costs[1]+costs[2]; } // daily running costs
     initVisitedGrid(); updateStockLevels();
   if(!gameOver2) {
    int count = bonusTimers.length;
    for(int i = 0; i < count; i++) {
     // Warns only on days 19 and 20 after a timer started, so daysLeft below is 1 or 0. The outer
     // break means only the first timer inside that window is ever checked.
     if(bonusTimers[i] <= 0L || (bonusTimers[i] / 20000L) + 19L > today || (bonusTimers[i] / 20000L) + 20L < today) {
      continue;
     }
    for(int port = 0; port < 45; port++) {
     if(basePrices[port] <= 0 || eventCityIndex[port] != i) {
      continue;
     }
    StringBuffer sb = new StringBuffer().append(getTextChars(26, false)).append(portNames[port]).append(" ");
    int daysLeft = (int)(20L - (today - bonusTimers[i] / 20000L));
     if(daysLeft == 0) {
      sb.append(getTextChars(27, false));
     } else
     if(daysLeft == 1) {
      sb.append(getTextChars(28, false));
     } else {
      sb.append(getTextChars(29, false)).append(daysLeft).append(getTextChars(30, false));
     }
    showDialog(sb.append("!").toString(), messages, false, Integer.MIN_VALUE);
     break;
    }
    break;
   }
		}
	 for(int i = 0; i < 45; i++) {
	  if(eventActive[i]) {
		 // An event lasts from its start day through start + 3. Entries whose type has low nibble
		 // 1 keep their data after expiry, so the roll below can restart them.
		 if((costs2[i] + 3) < today) {
		  eventActive[i] = false;
		  if((goodCounts[i] & 0xf) != 1) {
			costs2[i] = -1;
			goodCounts[i] = -1;
			goodPrices[i] = -1;
		  }
		 }
		}
		// Each day, a dormant low-nibble-1 entry has a 1 in 20 chance to restart; its old type
		// moves into goodPrices and goodCounts becomes 3.
		if(((goodCounts[i] & 0xf) == 1) && randomInt(0, 20) == 0) {
			eventActive[i] = true;
			goodPrices[i] = (short)goodCounts[i];
			goodCounts[i] = 3;
			costs2[i] = today;
		}
	 }
	 // At most one new event per day, with a 1 in 10 chance, at a random port that has no event
	 // running.
	 if(randomInt(0, 10) == 0) {
	  byte port = (byte)randomInt(0, 45);
		if(!eventActive[port]) {
		  byte type = eventTable[randomInt(0, eventTable.length)];
		  byte[] choices = null;
		  byte param = 0;
			if(((type & 0xf) == 1) || type == 32) {
				param = type;
				if(type == 49) {
					param |= (short) (randomInt(0, categoryIds.length) << 8);
				}
			} else
			if((type & 0xf) == 0) {
				if(type == 16) {
					choices = codeIds;
				} else {
					choices = crewLevels;
				}
				param = (byte) randomInt(0, choices.length);
			}
			// How likely the event is to be recorded depends on the rank percentage for the
			// current eventState.
			if(chance(rankPercents[eventState], 100)) {
				eventActive[port] = true;
				goodPrices[port] = (short) param;
				goodCounts[port] = type;
				costs2[port] = today;
			}
			if(type == 16) {
				// cellRatios holds 12 goods per port; 15 and 450 are the clamp limits used in
				// updateStockLevels.
				cellRatios[port * 12 + codeIds[param]] = 15;
			} else
			if(type == 32) {
			  int keyCount = codeKeys.length;
				for(int i = 0; i < keyCount; i++) {
					cellRatios[port * 12 + codeKeys[i]] = 15;
				}
			} else
			if(type == 48) {
				cellRatios[port * 12 + crewLevels[param]] = 450;
			}
		}
	 } 
	 else if(bonus < 7) {
		boolean anyActive = false;
	  for (int i=0; i<45; i++) {
	   if (eventActive[i]) { anyActive=true;break; }
	  }
	  if (!anyActive) {
    eventActive[0] = true;
		goodPrices[0] = 3;
		goodCounts[0] = 3;
		costs2[0] = today;
		bonus++;
	  }
	 }
	 if(actionPending && bestTime + eventDuration < today) {
		showDialog(getText(198, false), messages, false, Integer.MIN_VALUE);
		actionPending = false;
	 }
	 // Month change. Wear, rolls and prices are updated before the autosave into the last header
	 // slot, so the save holds the new month. The new-year dialog is skipped for 1512.
	 if (!oldMonth.equals(monthName)) {
		  reduceWear();
				generateRolls();
				raisePrices();
				saveGame((byte)(headers.length - 1));
		if(oldYear != year && (year - 1512) > 0) {
		  showDialog(getText(321, false), messages, false, -2145976320);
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

	private static void raisePrices() {

	 int k = cargo.length;
	  for(int j = 0; j < k; j++) {
	   // Integer 5% growth; values under 20 never grow.
	   cargo[j] += 5 * cargo[j] / 100;
	  }
	}

	/** Drifts the price levels of every port; called once a day. */
	private void updateStockLevels() {

	  for(byte portId = 0; portId < 45; portId++) {
	   for(byte goodId = 0; goodId < 12; goodId++) {
	    // The drift range shifts with priceTable. At 510 the step is -4..4 × 15; at 255 it is
	    // -2..6; at 0 it is 1..9. The >> floors negative values.
	    int low = ((10 - (10 * priceTable[portId * 12 + goodId]) / 510) - 8) >> 1;
	    int level = cellRatios[portId * 12 + goodId] + 15 * randomInt(low, low + 8 + 1);
    short ratio = (short) clamp(level, 15, 450);
    cellRatios[portId * 12 + goodId] = ratio;
   // Only the current port's buy prices are recomputed each day.
   if (portId==currentPort) { updatePriceLevel(portId,goodId); }
   }
  }
 }

	private void updatePriceLevel(int portId, int goodId) {
		// Base 100 at ratio 150 and table 510 gives 100. Ratio 450 gives 100 - 60 = 40, which the
		// clamp raises to 50.
		short price = (short) ((basePrices2[goodId] + (basePrices2[goodId] * (150 - cellRatios[portId * 12 + goodId]) / 500)) * priceTable[portId * 12 + goodId] / 510);
		// kept between half and double the base price
		price = (short) clamp(price, basePrices2[goodId] >> 1, basePrices2[goodId] << 1);
		buyCosts[portId * 12 + goodId] = price;
	}
 
	private void checkPortArrival() {
		String places = ""; // stores names of visited places if any
		int cnt = 0;
		cursorStep += (int) clockDelta;
		// Progress along the route is scaled by the cargo limit. The * 2 keeps the index on an x,y
		// pair, so routeData must have even length.
		int routeIndex = cursorStep * computeCargoLimit(playerStats) / 640 * 2;
  if(routeIndex >= routeData.length) {
   baseX2 = cursorX2;
   baseY2= cursorY2;
  } else
  if(cursorX2 != baseX2|| cursorY2 != baseY2) {
   baseX2 = columnOf(routeData[routeIndex]);
   baseY2= rowOf(routeData[routeIndex + 1]);
  }
  // Landing on a seaMask cell, or the game-over state with alerts off, ends the trip here.
  if(seaMask[rowIndex(baseY2) * bitmapWidth + colIndex(baseX2)]|| gameOver2 && alertsDisabled) {
   confirmDestination();
   return;
  } else {
			for(int i = 0; i < 45; i++) {
				// Marks each unvisited port within 6 units (squared distance 36). visitedMask has
				// one bit per port, which suffices because 45 < 64.
				if((visitedMask & (1L << i)) != 0L || ((baseX2- ports[i * 2]) * (baseX2 - ports[i * 2])+ (baseY2- ports[i * 2 + 1]) * (baseY2- ports[i * 2 + 1])) > 6 * 6) {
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
   handleCommand(33554436);
   showDialog(message, messages, false, Integer.MIN_VALUE);
			// Returns here so that reaching the destination is handled on a later call.
			return;
		}
			if(cursorX2 != baseX2|| cursorY2 != baseY2) {
				return;
		}
   cursorStep = 0;
   handleCommand(16777220);
 	if(currentPort != -1 &&( ports[currentPort << 1]) == baseX2&& ports[(currentPort << 1) + 1] == baseY2) {
   processDayEvents();
  }
  return;
 }
 }
 
 private void moveShip() {
  if(frameTime - lastDockTime > 350L) {
   int step;
   // Positions are 8.8 fixed point: 12/256 unit per millisecond held, or 2 whole units (512) for a
   // single press.
   step = (int) clockDelta * 12;
   if(keyDown) {
    keyDown = false;
    step = 32 << 4;
   }
   if(keyCode == 2) {
    gridY += step;
   } else
   if(keyCode == 1) {
    gridY -= step;
   } else
   if(keyCode == 8) {
    gold += step;
   } else
   if(keyCode == 4) {
    gold -= step;
   }
   int cx = gold >> 8;
   int cy = gridY >> 8;
   int idx = 0;
   for(idx = 0; idx < portCount; idx += 2) {
    // Snaps to a visited port within 3 units, then locks movement for 350 ms. If no port matches,
    // idx ends at portCount.
    if((visitedMask & (1L << (idx >> 1))) != 0L && cx > ports[idx] - 3 && cx < ports[idx] + 3 && cy > ports[idx + 1] - 3 && cy < ports[idx + 1] + 3) {
     lastDockTime = frameTime;
     if((currentPort << 1) != idx) {
      gold = ports[idx] << 8;
      gridY = ports[idx + 1] << 8;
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
   } else if((gold >> 8) == ports[idx] && (gridY >> 8) == ports[idx + 1]) {
    currentPort = (byte) (idx >> 1);
   }
   // Keeps the cursor inside the board bounds, converted to 8.8.
   gold = clamp(gold, boundsMinX << 8, (boundsMinX << 8) + (boardSize << 8));
   gridY = clamp(gridY, boundsMinY << 8, (boundsMinY << 8) + (boundsSpanY << 8));
  }
  }
}
