package trader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

final class TraderCanvas extends Canvas implements Runnable {

   static int mode;
   volatile Thread thread = null;
   boolean running;
   static long startTime = 0L;
   static long frameTime;
   private int screenState;
   static Glyph[] fontGlyphs;
   static Glyph[] smallFontGlyphs;
   static Hashtable imageCache;
   static Hashtable imageCache2;
   static short screenWidth = 176;
   static short screenHeight = 208;
   static short gameHeight = 208;
   static short screenHeight2;
   private byte selectedIndex;
   static String[] labels;
   static String[] messages;
   static String[] headers;
   private boolean compactLayout;
   private int flags;
   static String menuTextD;
   static String gameTitle;
   static String hint;
   static byte[] header;
   static short[] costs;
   static short[] stockLevels;
   static String[] buttonLabels;
   static byte[] buffer;
   static final boolean[] goodAvailable = new boolean[45];
   static final int[] costs2 = new int[45];
   static final byte[] goodCounts = new byte[45];
   static final short[] goodPrices = new short[45];
   static short bonus;
   static int dayCount;
   private static int baseX;
   private static int baseY;
   private int baseX2;
   private int baseY2;
   private int cursorX2;
   private int cursorY2;
   static String[] attributeNames;
   static byte[] attributeIds;
   static short[] playerStats;
   static short[] currentStats;
   static short[] maxStats;
   static byte activeShip;
   static short[] cargoAmounts;
   static int money;
   static int[] cargo;
   static int[] basePrices;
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
   static int offsetX;
   static int offsetY;
   static int angle;
   static int heading;
   static int fuelUnits;
   static int targetSpeed;
   static int scrollX;
   static int scrollY;
   static Image backBuffer;
   static byte radius;
   private short animTick;
   private long timerA;
   private long timerB;
   private long idleTimer;
   private byte messageState;
   private boolean canSell2;
   private boolean colliding;
   static int maxDistance;
   static int eventIndex;
   private static int pathCount = slopeTable.length;
   static long visitedMask;
   static byte boundsMinX;
   static short boardSize;
   static byte boundsMinY;
   static short boundsSpanY;
   private int gold;
   private int gridY;
   private byte currentPort;
   static short[] cellCoords = new short[24];
   static short[] cellRatios;
   private byte cursorX;
   private byte cursorY;
   private long elapsedMillis;
   private String monthName;
   private int day;
   private int year;
   private static final byte[] daysInMonth = new byte[]{31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
   private static final String[] monthNumbers = new String[]{"01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12"};
   static byte eventState;
   private long clockDelta;
   static Object[] listData;
   private static Hashtable textBlocks;
   static char defaultChar;
   private static int[] charWidths;
   private static String charset;
   private static Image ingameImage;
   private static Image menuImage;
   private static Image hudImage;


   // Moves the ship by its drift and by its own heading, wraps the map scroll and ends the voyage
   // once the ship is too far from the centre or the time is up.
   private void updatePhysics() {
      eventIndex = (int) (eventIndex + this.clockDelta);
      fuelUnits = clamp(fuelUnits, 512, computeCargoLimit(playerStats) << 8);
      // fuelUnits carries 8 fractional bits and is kept at 512 (2.0) or more. For example,
      // clockDelta 50 at 512 gives dist 100.
      int dist = (int) (this.clockDelta * fuelUnits >> 8);
      this.animTick = (short) (this.animTick + (int) this.clockDelta);
      this.timerA += this.clockDelta;
      this.timerB += this.clockDelta;
      this.idleTimer += this.clockDelta;
      this.updateTimers(false);
      this.colliding = collidesRotated();

      // Fires once currentStats[12] reaches 115% of playerStats[12], e.g. 230 when playerStats[12]
      // is 200.
      if (currentStats[12] >= playerStats[12] * 115 / 100) {
         showEvent(false);
      }

      // Holds the table index of the drift angle first, later the bearing towards the screen centre.
      int bearing = wrapAngleIndex((angle >> 15) + 18);
      offsetX += dist * sineTable[bearing + 1];
      offsetY += dist * sineTable[bearing];
      scrollX += dist * sineTable[bearing + 1];
      scrollY += dist * sineTable[bearing];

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
      int tx = offsetX - (screenWidth << 9 << 8 >> 1);
      int ty = offsetY - (screenHeight2 << 9 << 8 >> 1);

      // Steering is recomputed on every frame unless a hold is active. A hold lasts 1000 units of
      // accumulated clockDelta.
      if (!this.canSell2 || this.idleTimer >= 1000L) {
         this.idleTimer = 0L;
         if (ty >> 8 != 0) {
            // tx carries 17 fractional bits and ty>>8 carries 9, so slope is tx/ty with 8
            // fractional bits. slopeTable is searched in that scale.
            int slope = tx / (ty >> 8);

            for (int i = 1; i < pathCount; i++) {
               if (slope >= slopeTable[i - 1] && slope <= slopeTable[i]) {
                  int j;
                  if (Math.abs(slope - slopeTable[i - 1]) < Math.abs(slope - slopeTable[i - 1])) {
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

         // Turns the target bearing into an offset from the current heading. heading counts
         // 5-degree steps shifted left by 15, so heading*5 is in the same degree<<15 units as
         // bearing. An offset below -180 degrees (5898240) gets 360 degrees (11796480) added.
         if (bearing - heading * 5 < -5898240) {
            bearing -= heading * 5 - 11796480;
         } else {
            bearing -= heading * 5;
         }

         // messageState keeps the sign of the previous offset. When the sign has just flipped,
         // turning stops and a hold starts until idleTimer reaches 1000 again. A zero offset
         // leaves heading unchanged without starting a hold.
         if (bearing == 0 || this.messageState != -bearing / Math.abs(bearing)) {
            this.canSell2 = false;
            // At or above half of playerStats[12] the heading turns towards the target, below it
            // turns away. Each frame turns by clockDelta times computeRange.
            if (currentStats[12] >= playerStats[12] * 50 / 100 && bearing != 0) {
               heading = (int) (heading + this.clockDelta * bearing / Math.abs(bearing) * computeRange(currentStats));
            } else if (bearing != 0) {
               heading = (int) (heading - this.clockDelta * bearing / Math.abs(bearing) * computeRange(currentStats));
            }

            // Brings heading back into [0, 2359296), which is 72 five-degree steps shifted by 15.
            // A negative heading gains one full turn per pass, an oversized one loses one.
            while (heading < 0 || heading >= 2359296) {
               heading -= heading / Math.abs(heading) * 2359296;
            }
         } else {
            this.canSell2 = true;
            this.idleTimer = 0L;
         }

         if (bearing >= 0) {
            this.messageState = 1;
         } else {
            this.messageState = -1;
         }
      }

      if (currentStats[12] >= playerStats[12] * 50 / 100) {
         int dx = tx >> 9 >> 8;
         int dy = ty >> 9 >> 8;
         // && binds tighter than ||. Speed drops when within radius*sqrt(2) of the centre while
         // faster than 120% of fuelUnits, or whenever |bearing| is at least 45 degrees (1474560).
         if (dx * dx + dy * dy <= 2 * radius * radius && fuelUnits * 120 / 100 < targetSpeed || Math.abs(bearing) >= 1474560) {
            targetSpeed = (int) (targetSpeed - this.clockDelta);
         } else {
            targetSpeed = (int) (targetSpeed + this.clockDelta);
         }
      } else {
         targetSpeed = (int) (targetSpeed + this.clockDelta);
      }

      targetSpeed = clamp(targetSpeed, 512, computeCargoLimit(currentStats) << 8) * 100 / 100;
      int diff = (int) (this.clockDelta * targetSpeed >> 8);
      int headingIdx = wrapAngleIndex((heading >> 15) - 18);
      offsetX += diff * sineTable[headingIdx + 1];
      offsetY += diff * sineTable[headingIdx];
      tx = (offsetX >> 9 >> 8) - (screenWidth >> 1);
      ty = (offsetY >> 9 >> 8) - (screenHeight2 >> 1);

      // Ends the voyage beyond maxDistance pixels from the screen centre, or once the clockDelta
      // summed in eventIndex passes 60000.
      if (tx * tx + ty * ty > maxDistance * maxDistance || eventIndex > 60000) {
         showDialog(getText(230, false), messages, false, -2146304000);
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
         rs = RecordStore.openRecordStore(headers[slot], false);
         RecordEnumeration re = rs.enumerateRecords(null, null, false);
         byte[] data = re.nextRecord();
         ByteArrayInputStream bais = new ByteArrayInputStream(data);
         dis = new DataInputStream(bais);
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
         dis.read(header, 0, 3);

         for (i = 0; i < 3; i++) {
            costs[i] = dis.readShort();
         }

         this.gold = dis.readInt();
         this.gridY = dis.readInt();
         this.baseX2 = dis.readInt();
         this.baseY2 = dis.readInt();
         this.currentPort = dis.readByte();
         eventState = dis.readByte();

         for (i = 0; i < 45; i++) {
            goodAvailable[i] = dis.readBoolean();
            goodCounts[i] = dis.readByte();
            costs2[i] = dis.readInt();
            goodPrices[i] = dis.readShort();
            cargo[i] = dis.readInt();
            basePrices[i] = dis.readInt();

            for (int j = 0; j < 12; j++) {
               // cellRatios holds 12 shorts per good, so it needs at least 540 entries.
               cellRatios[i * 12 + j] = dis.readShort();
            }
         }

         // The array length is not stored, so save and load must see the same bonusTimers length.
         for (i = 0; i < bonusTimers.length; i++) {
            bonusTimers[i] = dis.readLong();
         }

         bonus = dis.readShort();
         this.eventKind = dis.readByte();
         this.hour = dis.readByte();
         this.downKey = dis.readByte();
         this.days = dis.readInt();
         this.bestTime = dis.readInt();
         this.eventDuration = dis.readByte();
         this.eventItem = dis.readByte();
         this.eventQuantity = dis.readShort();
         this.dealAccepted = dis.readBoolean();
         this.actionPending = dis.readBoolean();
         visitedMask = dis.readLong();
         this.screenState = dis.readInt();
         // Cursors restart at the saved base position. The date is rebuilt from elapsedMillis
         // rather than stored.
         this.cursorX2 = this.baseX2;
         this.cursorY2 = this.baseY2;
         this.cursorX = 0;
         this.cursorY = 0;
         this.day = 1;
         this.compactLayout = false;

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
            processDayEvents();
         } else if ((this.screenState & '\uffff') == 266) {
            showDelayedNotice();
         } else if ((this.screenState & '\uffff') == 522) {
            openCargoMenu();
         } else if ((this.screenState & '\uffff') == 778) {
            openRouteMenu();
         } else if ((this.screenState & '\uffff') == 1034) {
            openEventMenu();
         } else if ((this.screenState & '\uffff') == 1290) {
            browseEvents();
         } else if ((this.screenState & '\uffff') == 1546) {
            openBuyMenu();
         } else if ((this.screenState & '\uffff') == 1802) {
            openTradeMenu();
         } else if (this.screenState == 33554436) {
            handleCommand(33554436);
         } else if (this.screenState == 16777220) {
            handleCommand(16777220);
         } else {
            handleCommand(this.screenState);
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
         String name = headers[slot];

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
         dos.write(header, 0, 3);

         for (i = 0; i < 3; i++) {
            dos.writeShort(costs[i]);
         }

         dos.writeInt(this.gold);
         dos.writeInt(this.gridY);
         dos.writeInt(this.baseX2);
         dos.writeInt(this.baseY2);
         // write(int) stores a single byte, matching readByte in loadGame.
         dos.write(this.currentPort);
         dos.write(eventState);

         for (i = 0; i < 45; i++) {
            dos.writeBoolean(goodAvailable[i]);
            dos.write(goodCounts[i]);
            dos.writeInt(costs2[i]);
            dos.writeShort(goodPrices[i]);
            dos.writeInt(cargo[i]);
            dos.writeInt(basePrices[i]);

            for (int j = 0; j < 12; j++) {
               dos.writeShort(cellRatios[i * 12 + j]);
            }
         }

         for (i = 0; i < bonusTimers.length; i++) {
            dos.writeLong(bonusTimers[i]);
         }

         dos.writeShort(bonus);
         dos.writeByte(this.eventKind);
         dos.writeByte(this.hour);
         dos.writeByte(this.downKey);
         dos.writeInt(this.days);
         dos.writeInt(this.bestTime);
         dos.write(this.eventDuration);
         dos.write(this.eventItem);
         dos.writeShort(this.eventQuantity);
         dos.writeBoolean(this.dealAccepted);
         dos.writeBoolean(this.actionPending);
         dos.writeLong(visitedMask);
         // Keeps bits 0–15 and 24–29 of flags and clears bits 16–23 and 30–31. loadGame reads this
         // int back as screenState.
         dos.writeInt(this.flags & 0x3f00ffff);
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
    * Record layout: 10 entries of 21 bytes (16 for the chars, 1, 4), 210 in all. listData holds
    * triples char[], Byte, Integer. Each char[] must already exist with at least 8 chars, because
    * it is filled in place.
    */
   private static boolean loadHighScores() {
      RecordStore rs = null;
      DataInputStream dis = null;

      try {
         rs = RecordStore.openRecordStore("traderhigh", false);
         RecordEnumeration re = rs.enumerateRecords(null, null, false);
         byte[] data = re.nextRecord();
         ByteArrayInputStream bais = new ByteArrayInputStream(data);
         dis = new DataInputStream(bais);

         // Ten entries of name (8 chars), a byte and a score.
         for (int i = 0; i < 10; ++i) {
            for (int j = 0; j < 8; ++j) {
               ((char[]) listData[i * 3])[j] = dis.readChar();
            }

            listData[i * 3 + 1] = new Byte(dis.readByte());
            listData[i * 3 + 2] = new Integer(dis.readInt());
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
    * Any listData slot of the wrong type makes the cast fail, and the save returns false.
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
               dos.writeChar(((char[]) listData[i * 3])[j]);
            }

            dos.writeByte(((Byte) listData[i * 3 + 1]).byteValue());
            dos.writeInt(((Integer) listData[i * 3 + 2]).intValue());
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
      // Replaces the 176x208 field defaults; gameHeight follows screenHeight. boardSize comes to
      // 120 and boundsSpanY to 110.
      screenWidth = 120;
      screenHeight = 147;
      gameHeight = screenHeight;
      dayCount = 136;
      baseX = 10;
      baseY = 105;
      boundsMinX = -1;
      boardSize = (short) (119 - boundsMinX);
      boundsMinY = 4;
      boundsSpanY = (short) (114 - boundsMinY);
      cellCoords[0] = 25;
      cellCoords[1] = 60;
      cellCoords[2] = 24;
      cellCoords[3] = 107;
      cellCoords[4] = 83;
      cellCoords[5] = 41;
      cellCoords[6] = 90;
      cellCoords[7] = 75;
      cellCoords[8] = 37;
      cellCoords[9] = 40;
      cellCoords[10] = 49;
      cellCoords[11] = 104;
      cellCoords[12] = 91;
      cellCoords[13] = 59;
      cellCoords[14] = 110;
      cellCoords[15] = 112;
      cellCoords[16] = 21;
      cellCoords[17] = 31;
      cellCoords[18] = 17;
      cellCoords[19] = 110;
      cellCoords[20] = 77;
      cellCoords[21] = 51;
      cellCoords[22] = 107;
      cellCoords[23] = 86;
   }

   /**
    * Returns the number of blocks parsed, or 0 when the resource cannot be read. textBlocks is
    * replaced on each call.
    */
   private static int loadTextBlocks(String fileName) {
      textBlocks = new Hashtable();
      int result = 0;

      try {
         String fn = "java.lang.Object";
         // Lookup goes through java.lang.Object, so a relative fileName would resolve under
         // java/lang. It needs a leading "/".
         InputStream fis = Class.forName(fn).getResourceAsStream(fileName);
         char[] content = readTextStream(fis);
         result = parseTextBlocks(content);
         fis.close();
      } catch (Exception ignored) {
      }

      return result;
   }

   // Decodes a single-byte Cyrillic text resource into chars.
   private static char[] readTextStream(InputStream fis) {
      StringBuffer sb = new StringBuffer();

      try {

         char out;
         for (int b = 0; (b = fis.read()) != -1; sb.append(out)) {
            // Bytes 192–255 map to U+0410–U+044F. 160–191 use the table, 145–151 its entries
            // 32–38, and all other bytes pass through unchanged.
            if (b >= 192) {
               out = (char) (b - 192 + 1040);
            } else if (b >= 160) {
               out = "\u00a0\u040e\u045e\u0408\u00a4\u0490\u00a6\u00a7\u0401\u00a9\u0404\u00ab\u00ac\u00ad\u00ae\u0407\u00b0\u00b1\u0406\u0456\u0491\u00b5\u00b6\u00b7\u0451\u2116\u0454\u00bb\u0458\u0405\u0455\u0457`'\u00ab\u00bb\u00b7--".charAt(b - 160);
            } else if (b >= 145 && b <= 151) {
               out = "\u00a0\u040e\u045e\u0408\u00a4\u0490\u00a6\u00a7\u0401\u00a9\u0404\u00ab\u00ac\u00ad\u00ae\u0407\u00b0\u00b1\u0406\u0456\u0491\u00b5\u00b6\u00b7\u0451\u2116\u0454\u00bb\u0458\u0405\u0455\u0457`'\u00ab\u00bb\u00b7--".charAt(b - 145 + 32);
            } else {
               out = (char) b;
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
      Integer numTemp = null;
      StringBuffer currentString = new StringBuffer();

      try {
         int i = 0;


         while (i < content.length) {
            // '[' not followed by '[' starts a header. The number up to ']' becomes the key, and
            // the character right after ']' is the first one kept.
            if (content[i] == 91 && content[i + 1] != 91) {
               if (numTemp != null) {
                  // One trailing line feed is dropped from each finished block; carriage returns
                  // are never kept.
                  if (currentString.charAt(currentString.length() - 1) == 10) {
                     currentString.deleteCharAt(currentString.length() - 1);
                  }

                  textBlocks.put(numTemp, currentString.toString().toCharArray());
                  numTemp = null;
                  currentString = new StringBuffer();
                  ++result;
               }

               for (int j = i + 1; j < content.length; ++j) {
                  if (content[j] == 93) {
                     numTemp = Integer.valueOf(new String(content, i + 1, j - i - 1));
                     i = j + 1;
                     break;
                  }
               }
            } else if (content[i] == 91 && content[i + 1] == 91) {
               ++i;
            }

            if (content[i] != 13) {
               currentString.append(content[i]);
            }

            ++i;
         }

         // The last block has no following header, so it is stored here.
         textBlocks.put(numTemp, currentString.toString().toCharArray());
         result++;
      } catch (Exception ignored) {
      }

      return result;
   }

   private static String getText(int number, boolean removeFromMem) {
      char[] chdata = getTextChars(number, removeFromMem);
      return chdata == null ? null : new String(chdata);
   }

   /**
    * With removeFromMem the block is dropped after this read, so later lookups of that number
    * return null.
    */
   private static char[] getTextChars(int number, boolean removeFromMem) {
      Integer num = new Integer(number);
      char[] chdata = (char[]) textBlocks.get(num);
      if (removeFromMem) {
         textBlocks.remove(num);
      }

      return chdata;
   }

   /**
    * Images are cached by file name, so each file is created at most once.
    */
   private static Image loadImage2(String fileName) {
      Image img;
      if ((img = (Image) imageCache2.get(fileName)) == null) {
         try {
            img = Image.createImage(fileName);
         } catch (IOException ignored) {
         }

         imageCache2.put(fileName, img);
      }

      return img;
   }


   /**
    * Resource layout: a skipped string, a table count, then per table a name, a record count and
    * five ints per record (id, x, y, width, height).
    */
   private static void loadFrameTables(String fileName) {
      try {
         Object obj = new Object();
         InputStream is = obj.getClass().getResourceAsStream(fileName);
         DataInputStream dis = new DataInputStream(is);
         readString(dis);
         int numTables = readBigEndianInt(dis);

         for (int table = 0; table != numTables; ++table) {
            Hashtable t = new Hashtable();
            String name = readString(dis);
            int length = readBigEndianInt(dis);

            for (int record = 0; record != length; ++record) {
               int id = readBigEndianInt(dis);
               int x = readBigEndianInt(dis);
               int y = readBigEndianInt(dis);
               int width = readBigEndianInt(dis);
               int height = readBigEndianInt(dis);
               t.put(new Integer(id), new Glyph(x, y, width, height));
            }

            // The last four characters are replaced, so "hud.dat" is filed as "/hud.png". Each
            // entry maps Integer ids to Glyphs.
            String imgName = "/" + name.substring(0, name.length() - 4) + ".png";
            imageCache.put(imgName, t);
         }
      } catch (IOException ex) {
         System.err.println(ex.toString());
      }

   }

   /**
    * charWidths runs parallel to charset. A character with no glyph takes the width of
    * defaultChar's glyph.
    */
   private static void setText(String text, Glyph[] fontImages) {
      charset = text;
      charWidths = new int[charset.length()];

      for (int i = 0; i < charset.length(); ++i) {
         char ch;
         if (glyphIndex(ch = charset.charAt(i), true) < 0) {
            ch = defaultChar;
         }

         Glyph info = fontImages[glyphIndex(ch, true)];
         charWidths[i] = info.width;
      }

   }

   private static void initImages() {
      loadUiImages();
   }

   /**
    * All three fields share the one Image loaded from ingame.png.
    */
   private static void loadUiImages() {
      ingameImage = loadImage2("/ingame.png");
      menuImage = ingameImage;
      hudImage = ingameImage;
   }
}
