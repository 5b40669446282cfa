package trader;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas for the game screens. screenState packs the screen kind in the low byte and further flags
 * in the higher bits.
 */
final class TraderCanvas extends Canvas implements Runnable {
  private static String currentImagePath = "";
  static int lineHeight;
  volatile Thread thread = null;
  boolean running;
  static long frameTime = 0L;
  static long startTime;
  private int screenState;
  static Glyph[] fontImages;
  static Glyph[] glyphs;
  private static int bottomMargin;
  static Hashtable imageCache;
  private boolean stateChanged = false;
  static short screenWidth = 176;
  static short screenHeight = 208;
  private static byte maxLines;
  private static byte marginY;
  private static byte panelY;
  private byte panelX;
  private short panelWidth;
  private short panelHeight;
  private short buttonSpacing;
  private byte slot1X;
  private byte slot1Y;
  private byte slot;
  private byte slot2Y;
  private byte slot3X;
  private byte slot3Y;
  private byte slot4X;
  private byte slot4Y;
  private byte slot5X;
  private byte slot5Y;
  private byte menuIndex;
  private String[] buttonLabels2;
  private String[] lines;
  private byte itemCount;
  private byte cursorIndex;
  private byte visibleCount;
  static String[] labels;
  static String[] messages;
  private boolean hasHeader;
  private boolean compactLayout;
  private boolean[] shownHints;
  byte mode;
  static String[] texts;
  static String buyLabel2;
  static String fallbackText;
  private byte marketCursor;
  static boolean gameOver;
  private String[] commandList;
  static String caption;
  static int startDay;
  private static int baseX;
  private static int baseY;
  private int listTop;
  private int contentX;
  private int gridOffsetY;
  private int cellWidth2;
  private int cellHeight2;
  private int columns;
  private int columnCount;
  private int baseX2;
  private int baseY2;
  private int cursorX2;
  private int cursorY2;
  private int cursorStep;
  static byte activeShip;
  static int money;
  static int[] basePrices;
  private boolean actionPending;
  static short[] portCoords;
  private int gold;
  private int gridY;
  private byte port;
  /**
   * Maps a state as Integer to that state's saved cursor as Short.
   */
  private Hashtable savedStates = new Hashtable<>();
  private byte cursorX;
  private byte cursorY;
  private boolean gameOver2;
  private boolean finished;
  private boolean alertsDisabled;
  private boolean showRanking;
  private byte menuIndex2;
  private int[] menuFlags;

   // Switches to the given screen state, advancing the tutorial steps while they are active;
   // returns the previous state, or -1 when the state was not changed.
   private int setScreenState(int newState) {
      int previousState = -1;
      int stepDone = 0;
      String message = null;
      if (this.gameOver2
         && ((newState & -2147483648) != Integer.MIN_VALUE
                && (this.screenState & -2147483648) != Integer.MIN_VALUE
                && (newState & 50397183) != (this.screenState & 50397183)
             || (newState & 2031616 | -2147483648) == -2147221504)
         && (newState & 1073741824) != 1073741824
         && (this.screenState & 1073741824) != 1073741824
         && !this.compactLayout
         && (this.screenState & '\uffff') != 1034
         && (newState & '\uffff') != 1034) {
         // Tutorial gate: reached only while gameOver2 is set, neither state carries bit 30,
         // compactLayout is off and neither low 16 bits equal 1034. It also needs either two plain
         // states (bit 31 clear in both) that differ under mask 50397183 (0x0300FFFF: low 16 bits
         // plus bits 24-25), or a new state whose bits 16-20 with bit 31 forced on equal
         // 0x80040000.
         stepDone = 0;
         // menuIndex2 of -1 is the opening step; its message shows the current money.
         if (this.menuIndex2 + 1 == 0) {
            stepDone = 1;
            message = this.getText(276, false) + ' ' + money + ' ' + this.getText(277, false);
         } else {
            // Step 0 at port 0: while the 8.8 fixed-point position matches the port's coordinate
            // pair, the change is swallowed and day events run instead. For example, gold 2560 >>
            // 8 gives 10, compared with portCoords[0].
            if (this.menuIndex2 == 0
               && this.port == 0
               && this.gold >> 8 == portCoords[this.port << 1]
               && this.gridY >> 8 == portCoords[(this.port << 1) + 1]
               && (newState & '\uffff') == this.menuFlags[this.menuIndex2]) {
               this.processDayEvents();
               return -1;
            }
            // menuFlags[menuIndex2 + 1] holds the state expected for the next step. Steps run up
            // to 26, so menuFlags needs at least 27 entries. Some steps compare the low 16 bits,
            // others mask 50397183 or bits 16-20 with bit 31.
            if (this.menuIndex2 + 1 == 1 && (newState & '\uffff') == this.menuFlags[this.menuIndex2 + 1]) {
               stepDone = 1;
               message = this.getText(278, false);
            } else if (this.menuIndex2 + 1 == 2 && (newState & '\uffff') == this.menuFlags[this.menuIndex2 + 1]) {
               stepDone = 1;
               message = this.getText(279, false);
            } else if (this.menuIndex2 + 1 == 3
               && (newState & 2031616 | -2147483648) == this.menuFlags[this.menuIndex2 + 1]) {
               stepDone = 1;
            } else if (this.menuIndex2 + 1 == 4
               && (newState & '\uffff') == this.menuFlags[this.menuIndex2 + 1]
               && activeShip == -1) {
               stepDone = 1;
            } else if (this.menuIndex2 + 1 == 5
               && (newState & '\uffff') == this.menuFlags[this.menuIndex2 + 1]
               && activeShip != -1) {
               stepDone = 1;
               message = this.getText(280, false);
            } else if (this.menuIndex2 + 1 == 6 && (newState & '\uffff') == this.menuFlags[this.menuIndex2 + 1]) {
               stepDone = 1;
            } else if (this.menuIndex2 + 1 == 7 && (newState & '\uffff') == this.menuFlags[this.menuIndex2 + 1]) {
               stepDone = 1;
               message = this.getText(281, false);
            } else if (this.menuIndex2 + 1 == 8 && (newState & '\uffff') == this.menuFlags[this.menuIndex2 + 1]) {
               stepDone = 1;
               message = this.getText(282, false);
            } else if (this.menuIndex2 + 1 == 9 && (newState & '\uffff') == this.menuFlags[this.menuIndex2 + 1]) {
               stepDone = 1;
               message = this.getText(283, false);
            } else if (this.menuIndex2 + 1 == 10 && (newState & '\uffff') == this.menuFlags[this.menuIndex2 + 1]) {
               stepDone = 1;
               message = this.getText(284, false);
            } else if (this.menuIndex2 + 1 == 11 && (newState & '\uffff') == this.menuFlags[this.menuIndex2 + 1]) {
               stepDone = 1;
               if (this.actionPending) {
                  message = this.getText(307, false);
               } else {
                  message = this.getText(285, false);
               }
            } else if (this.menuIndex2 + 1 == 12
               && (newState & '\uffff') == this.menuFlags[this.menuIndex2 + 1]
               && this.actionPending) {
               stepDone = 1;
               message = this.getText(286, false);
            } else if (this.menuIndex2 + 1 == 13 && (newState & '\uffff') == this.menuFlags[this.menuIndex2 + 1]) {
               stepDone = 1;
               message = this.getText(287, false);
            } else if (this.menuIndex2 + 1 == 14
               && (newState & '\uffff') == this.menuFlags[this.menuIndex2 + 1]
               && basePrices[0] != 0) {
               stepDone = 1;
               message = this.getText(288, false);
            } else if (this.menuIndex2 + 1 == 15 && (newState & '\uffff') == this.menuFlags[this.menuIndex2 + 1]) {
               stepDone = 1;
               message = this.getText(289, false);
            } else if (this.menuIndex2 + 1 == 16 && (newState & '\uffff') == this.menuFlags[this.menuIndex2 + 1]) {
               stepDone = 1;
               message = this.getText(290, false) + ' ';
               if (this.actionPending) {
                  message = message + this.getText(308, false);
               }
            } else if (this.menuIndex2 + 1 == 17
               && (newState & 50397183) == this.menuFlags[this.menuIndex2 + 1]) {
               stepDone = 1;
               message = this.getText(291, false);
            } else if (this.menuIndex2 + 1 == 18
               && (newState & 50397183) == this.menuFlags[this.menuIndex2 + 1]
               && this.port == 10
               && this.gold >> 8 == portCoords[this.port << 1]
               && this.gridY >> 8 == portCoords[(this.port << 1) + 1]) {
               stepDone = 1;
               this.alertsDisabled = true;
            } else if (this.menuIndex2 + 1 == 19 && (newState & 50397183) == this.menuFlags[this.menuIndex2 + 1]) {
               stepDone = 1;
               this.alertsDisabled = false;
               message = this.getText(292, false);
            } else if (this.menuIndex2 + 1 == 20 && (newState & 50397183) == this.menuFlags[this.menuIndex2 + 1]) {
               stepDone = 1;
               message = this.getText(293, false);
            } else if (this.menuIndex2 + 1 == 21
               && (newState & 50397183) == this.menuFlags[this.menuIndex2 + 1]
               && this.port == 10
               && this.gold >> 8 == portCoords[this.port << 1]
               && this.gridY >> 8 == portCoords[(this.port << 1) + 1]) {
               stepDone = 1;
            } else {
               // At step 21, standing at port 10, repeating that step's own low-16-bit state is
               // ignored silently and the state stays as it is.
               if (this.menuIndex2 == 21
                  && this.port == 10
                  && this.gold >> 8 == portCoords[this.port << 1]
                  && this.gridY >> 8 == portCoords[(this.port << 1) + 1]
                  && (newState & '\uffff') == (this.menuFlags[this.menuIndex2] & '\uffff')) {
                  return -1;
               }
               if (this.menuIndex2 + 1 == 22
                  && (newState & 50397183) == this.menuFlags[this.menuIndex2 + 1]) {
                  stepDone = 1;
                  message = this.getText(294, false);
               } else if (this.menuIndex2 + 1 == 23
                  && (newState & 50397183) == this.menuFlags[this.menuIndex2 + 1]) {
                  stepDone = 1;
               } else if (this.menuIndex2 + 1 == 24
                  && (newState & 50397183) == this.menuFlags[this.menuIndex2 + 1]) {
                  stepDone = 1;
                  StringBuffer buffer = new StringBuffer();
                  this.showRanking = true;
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
               } else if (this.menuIndex2 + 1 == 25
                  && (newState & 50397183) == this.menuFlags[this.menuIndex2 + 1]) {
                  stepDone = 1;
               } else if (this.menuIndex2 + 1 == 26
                  && (newState & 50397183) == this.menuFlags[this.menuIndex2 + 1]) {
                  stepDone = 1;
                  this.finished = true;
                  message = this.getText(298, false);
               } else if ((newState & '\uffff') != this.menuFlags[this.menuIndex2 + 1]) {
                  // The cursor returns to its base cell and step 0 only when the current state has
                  // both bit 24 and bit 2 set (mask 16777220 = 0x01000004).
                  if ((this.screenState & 16777220) == 16777220) {
                     this.cursorX2 = this.baseX2;
                     this.cursorY2 = this.baseY2;
                     this.cursorStep = 0;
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
      } else if (((!this.gameOver2 || stepDone != 0 || this.compactLayout)
                && (newState & 65280) != (this.screenState & 65280)
             || (newState & 1073741824) == 1073741824
             || (this.screenState & 1073741824) == 1073741824
             || (newState & '\uffff') == 1034
             || (this.screenState & '\uffff') == 1034)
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
         && (!this.gameOver2
            || stepDone != 0
            || this.gameOver2 && (newState & 2031616 | -2147483648) != -2147221504)) {
         this.stateChanged = true;
         this.menuIndex = 0;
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
         this.stateChanged = true;
         previousState = this.screenState;
         this.screenState |= newState;
      } else if (this.gameOver2
         && stepDone == 0
         && !this.compactLayout
         && (this.screenState & '\uffff') != 1034
         && (newState & '\uffff') != 1034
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
         if (gameOver && !this.gameOver2) {
            String hint = null;
            if (!this.shownHints[0] && (this.screenState & 255) == 4) {
               hint = this.getText(259, false);
               this.shownHints[0] = true;
            } else if (!this.shownHints[1] && (this.screenState & '\uffff') == 2058) {
               hint = this.getText(264, false);
               this.shownHints[1] = true;
            } else if (!this.shownHints[2] && (this.screenState & '\uffff') == 266) {
               hint = this.getText(270, false);
               this.shownHints[2] = true;
            } else if (!this.shownHints[3] && (this.screenState & '\uffff') == 522) {
               hint = this.getText(265, false);
               this.shownHints[3] = true;
            } else if (!this.shownHints[4] && (this.screenState & '\uffff') == 778) {
               hint = this.getText(266, false);
               this.shownHints[4] = true;
            } else if (!this.shownHints[5] && (this.screenState & '\uffff') == 1034 && this.mode == 0) {
               hint = this.getText(267, false);
               this.shownHints[5] = true;
            } else if (!this.shownHints[6] && (this.screenState & '\uffff') == 1034 && this.mode == 1) {
               hint = this.getText(268, false);
               this.shownHints[6] = true;
            } else if (!this.shownHints[7] && (this.screenState & '\uffff') == 1034 && this.mode == 2) {
               hint = this.getText(269, false);
               this.shownHints[7] = true;
            } else if (!this.shownHints[8] && (this.screenState & '\uffff') == 1290) {
               hint = this.getText(261, false);
               this.shownHints[8] = true;
            } else if (!this.shownHints[9] && (this.screenState & '\uffff') == 1546 && !this.compactLayout) {
               hint = this.getText(263, false);
               this.shownHints[9] = true;
            } else if (!this.shownHints[10] && (this.screenState & '\uffff') == 1802) {
               hint = this.getText(262, false);
               this.shownHints[10] = true;
            } else if (!this.shownHints[11] && (this.screenState & '\uffff') == 9) {
               hint = this.getText(260, false);
               this.shownHints[11] = true;
            }

            if (hint != null) {
               this.showDialog(hint, messages, true, Integer.MIN_VALUE);
            }
         }
      }

      if (this.gameOver2) {
         // The step counter advances only after the checks above have used the old value.
         if (stepDone != 0) {
            this.menuIndex2++;
         }

         if (message != null) {
            this.showDialog(message, messages, true, Integer.MIN_VALUE);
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
               this.loadImage("/back.png");
            }
         } else if ((this.screenState & 255) == 4) {
            if (!currentImagePath.equals("/map.png")) {
               this.loadMapImage();
            }
         } else if ((this.screenState & 255) == 2) {
            if (!currentImagePath.equals("/cover.png")) {
               this.loadImage("/cover.png");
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

   private void drawHeader(Graphics graphics) {
      this.drawText(
         graphics,
         (screenWidth - measureText(this.commandList[this.marketCursor]) + 1) / 2,
         startDay,
         fontImages,
         this.commandList[this.marketCursor],
         true
      );
      // Both arrow glyphs are centred vertically on the text line height.
      this.drawGlyph(graphics, 227, 1, baseX, startDay + (lineHeight - glyphs[227].height >> 1));
      this.drawGlyph(graphics, 228, 1, baseY, startDay + (lineHeight - glyphs[228].height >> 1));
   }

   private void drawPanel(Graphics graphics) {
      byte top = panelY;
      // Reset the clip first: drawFrame below narrows it to the panel, and the previous frame's
      // clip would otherwise hide the frame itself.
      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.setColor(13598757);
      graphics.fillRect(this.panelX, top, this.panelWidth, this.panelHeight);
      drawFrame(graphics, this.panelX, top, this.panelWidth, this.panelHeight, true);
      this.drawGlyph(graphics, 201, 1, this.panelX + this.slot1X, top + this.slot1Y);
      this.drawGlyph(graphics, 200, 1, this.panelX + this.slot, top + this.slot2Y);
      this.drawGlyph(graphics, 202, 1, this.panelX + this.slot3X, top + this.slot3Y);
      this.drawGlyph(graphics, 209, 1, this.panelX + this.slot4X, top + this.slot4Y);
      this.drawGlyph(graphics, 208, 1, this.panelX + this.slot5X, top + this.slot5Y);
      int headerWidth;
      if (this.hasHeader) {
         this.drawGlyph(graphics, 100, 0, this.panelX, top);
         headerWidth = fontImages[100].width;
      } else {
         // Without a header glyph, text centres in the panel minus a 2-pixel inset.
         headerWidth = 2;
      }

      // Up marker only when scrolled past the first line.
      if (this.cursorIndex > 0) {
         this.drawGlyph(graphics, 205, 1, screenWidth - glyphs[205].width >> 1, top + 1);
      }

      int y = top + marginY;

      // Draws lines cursorIndex to cursorIndex + visibleCount - 1, so lines must be at least that
      // long.
      for (int line = this.cursorIndex; line < this.visibleCount + this.cursorIndex; line++) {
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
      // Down marker only when more than maxLines lines remain from cursorIndex on.
      if (this.itemCount - this.cursorIndex > maxLines) {
         this.drawGlyph(graphics, 206, 1, screenWidth - glyphs[206].width >> 1, separatorY - 1 - glyphs[206].height);
      }

      graphics.setColor(7489313);
      graphics.drawLine(this.panelX + 1, separatorY, this.panelX + this.panelWidth, separatorY);
      separatorY += 3;
      graphics.drawLine(this.panelX + 1, separatorY, this.panelX + this.panelWidth, separatorY);
      int buttonY = separatorY + (lineHeight * 3 >> 1);
      byte buttonCount = (byte)this.buttonLabels2.length;
      graphics.setColor(13482876);

      for (int button = 0; button < buttonCount; button++) {
         int labelWidth = measureText(this.buttonLabels2[button]);
         // Button centres sit at panelX + buttonSpacing * (button + 1). The selected one gets a
         // 3-pixel pad on each side. With spacing 50 and label width 20, button 0 text starts at
         // panelX + 40 and the highlight spans panelX + 37 to panelX + 63.
         if (button == this.menuIndex) {
            graphics.fillRect(
               this.panelX + this.buttonSpacing * (button + 1) - (labelWidth >> 1) - 3, buttonY - 3, labelWidth + 6, lineHeight + 6
            );
         }

         this.drawText(graphics, this.panelX + this.buttonSpacing * (button + 1) - (labelWidth >> 1), buttonY, fontImages, this.buttonLabels2[button], true);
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
         // Row pitch is cellHeight2 + 3 and column pitch cellWidth2 + 3, leaving room for the
         // 3-pixel separators. columns serves as the row count here.
         for (int row = 1; row < this.columns; row++) {
            drawShadowLine(graphics, this.contentX - 1, this.listTop + this.gridOffsetY + (this.cellHeight2 + 3) * row, screenWidth - this.contentX + 1, this.listTop + this.gridOffsetY + (this.cellHeight2 + 3) * row);

            // Vertical separators are drawn per row, spanning only that row's cell height.
            for (int column = 1; column < this.columnCount; column++) {
               drawShadowLine(
                  graphics,
                  this.contentX + (this.cellWidth2 + 3) * column - 3,
                  this.listTop + this.gridOffsetY + 3 - 1 + (this.cellHeight2 + 3) * (row - 1),
                  this.contentX + (this.cellWidth2 + 3) * column - 3,
                  this.listTop + this.gridOffsetY + 3 - 1 + (this.cellHeight2 + 3) * row - 3 + 1
               );
            }
         }

         if (extendColumns) {
            // Continues the vertical separators from the last row down to screenHeight - listTop.
            for (int column = 1; column < this.columnCount; column++) {
               drawShadowLine(
                  graphics,
                  this.contentX + (this.cellWidth2 + 3) * column - 3,
                  this.listTop + this.gridOffsetY + 3 - 1 + (this.cellHeight2 + 3) * (this.columns - 1),
                  this.contentX + (this.cellWidth2 + 3) * column - 3,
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
            this.listTop + this.gridOffsetY + 3 + (this.cellHeight2 + 3) * (selected - firstRow),
            screenWidth - this.contentX * 2,
            this.cellHeight2 - 1
         );
      }

      // Scroll markers appear only when the items exceed the visible rows.
      if (total > visibleRows) {
         this.drawSprite(graphics, 205, 1, this.columnCount - 1, -1, 40, 0, 0);
         this.drawSprite(graphics, 206, 1, this.columnCount - 1, visibleRows, 24, 0, 0);
      }
   }
}
