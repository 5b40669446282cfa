package trader;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class TraderCanvas extends Canvas implements Runnable {
   private static Image portImage;
   private static Image mainBackground;
   static int lineHeight;
   volatile Thread thread = null;
   boolean running;
   static long frameTime = 0L;
   static long startTime;
   private int screenState;
   static Glyph[] fontImages;
   static Glyph[] glyphs;
   static Glyph[] largeGlyphs;
   private static Image cursorImage;
   private static int bottomMargin;
   private static int cursorWidth;
   static Hashtable imageCache;
   static long clock;
   static Hashtable imageCache2;
   static short screenWidth = 176;
   static short screenHeight = 208;
   static short gameHeight = 208;
   static short screenHeight2;
   short keyCode = 0;
   long frameTime2 = 0L;
   static String[] labels;
   static String[] messages;
   private static byte visibleRows;
   static String[] headers;
   static String[] helpLines;
   byte helpLineCount;
   private boolean compactLayout;
   static String[] actionLabels;
   static String buyAction;
   static String buyLabel;
   static String holdLabel;
   static String menuTextD;
   static boolean storageEnabled;
   static String[] cargoNames;
   static byte[] bonusPercents;
   static short[] bonusValues;
   static byte[] header;
   static short[] costs;
   static String[] buttonLabels;
   static byte[] buffer;
   byte mode;
   static String[] eventNames;
   private int contentX;
   private int cellWidth2;
   private static byte maxBuy;
   private int baseX2;
   private int baseY2;
   static String[] attributeNames;
   static byte[] attributeIds;
   static short[] playerStats;
   static short[] shipTypeStats;
   static byte activeShip;
   static byte groupIndex;
   static String[] actionNames;
   static short[] groupIcons;
   static short[] cargoAmounts;
   static int money;
   static int[] amounts;
   static int[] cargo;
   static int mapScrollX;
   static int mapScrollY;
   static Image backBuffer;
   private long leftKeyTimer;
   private long rightKeyTimer;
   private boolean leftKeyVisible;
   private byte softKeyWidth;
   static short[] expectedKeys;
   static long markerMask;
   static byte boundsMinX;
   static short boardSize;
   static byte boundsMinY;
   static short boundsSpanY;
   static String[] portNames;
   static byte[] eventCityIndex;
   static Image detailImage;
   private int gold;
   private int gridY;
   private byte currentPort;
   static String[] itemLabels;
   static byte[] rowIcons;
   static short[] cellCoords = new short[24];
   private byte menuSubIndex;
   static short[] buyCosts;
   static short[] cellRatios;
   private byte cursorX;
   private byte cursorY;
   private String monthName;
   private int day;
   private int year;
   static String currencyPrefix;

   private void drawStatusBar(Graphics graphics) {
      Glyph glyph = glyphs[207];
      graphics.drawImage(cursorImage, 0, screenHeight2, 20);
      drawGlyph(graphics, 207, 1, (cursorWidth - glyph.width) >> 1, screenHeight - glyph.height - 1);
      int state = this.screenState & 255;
      if(state == 5) {
         Glyph glyph1 = glyphs[226];
         drawGlyph(graphics, 207, 1, screenWidth - this.softKeyWidth - glyph.width, screenHeight - glyph.height - 1);
         drawGlyph(graphics, 226, 1, screenWidth - ((this.softKeyWidth + glyph1.width) >> 1) - 1, screenHeight - ((bottomMargin + glyph1.height) >> 1) + 1);
         int glyph3 = screenHeight - ((bottomMargin + glyphs[225].height) >> 1) + (glyphs[213].height >> 1);
         if(this.leftKeyTimer < 400L) {
            drawGlyph(graphics, 225, 1, (screenWidth >> 2) - (glyphs[225].width >> 1), glyph3);
            if(this.leftKeyTimer > 200L) {
               drawGlyph(graphics, 213, 1, (screenWidth >> 2) - (glyphs[225].width >> 1) + glyphs[225].width, glyph3 - (glyphs['\u00d5'].height >> 1));
            }
         }

         if(this.rightKeyTimer < 400L) {
            drawGlyph(graphics, 224, 1, (screenWidth * 3 >> 2) - (glyphs['à'].width >> 1), glyph3);
            if(this.rightKeyTimer > 700L) {
               drawGlyph(graphics, 214, 1, (screenWidth * 3 >> 2) - (glyphs['à'].width >> 1) - glyphs['Ö'].height, glyph3 - (glyphs['Ö'].height >> 1));
            }
         }

         if(this.leftKeyVisible) {
            drawGlyph(graphics, 207, 1, this.softKeyWidth, screenHeight - glyph.height - 1);
            drawGlyph(graphics, 229, 1, (this.softKeyWidth - glyphs['å'].width) >> 1, screenHeight - ((bottomMargin + glyphs['å'].height) >> 1));
         }
      } else {
         if(state == 11) {
            drawGlyph(graphics, 103, 0, ((cursorWidth >> 1) - fontImages['g'].width) >> 1, screenHeight - ((bottomMargin + fontImages['g'].height) >> 1));
            drawGlyph(graphics, 104, 0, (cursorWidth + (cursorWidth >> 1) - fontImages['h'].width) >> 1, screenHeight - ((bottomMargin + fontImages['h'].height) >> 1));
            return;
         }

         if(state == 12) {
            drawGlyph(graphics, 210, 1, ((cursorWidth >> 1) - glyphs['Ò'].width) >> 1, screenHeight - ((bottomMargin + glyphs['Ò'].height) >> 1));
            return;
         }

         if(this.compactLayout) {
            drawGlyph(graphics, 210, 1, ((cursorWidth >> 1) - glyphs['Ò'].width) >> 1, screenHeight - ((bottomMargin + glyphs['Ò'].height) >> 1));
         } else if((this.screenState & 255) == 4) {
            drawGlyph(graphics, 203, 1, 4, screenHeight - ((bottomMargin + glyphs['Ë'].height) >> 1));
            drawText(graphics, 6 + glyphs['Ë'].width, screenHeight - ((bottomMargin + lineHeight) >> 1), fontImages, (this.day < 10?"0" + this.day:this.day + "") + "." + this.monthName + "." + this.year, false);
         } else if((this.screenState & 255) != 5) {
            drawGlyph(graphics, 210, 1, ((cursorWidth >> 1) - glyphs['Ò'].width) >> 1, screenHeight - ((bottomMargin + glyphs['Ò'].height) >> 1));
         }

         if((this.screenState & '\uffff') != 2314) {
            Glyph keyGlyph = glyphs['â'];
            drawGlyph(graphics, 207, 1, screenWidth - this.softKeyWidth - glyph.width, screenHeight - glyph.height - 1);
            drawGlyph(graphics, 226, 1, screenWidth - ((this.softKeyWidth + keyGlyph.width) >> 1) - 1, screenHeight - ((bottomMargin + keyGlyph.height) >> 1));
            drawGlyph(graphics, 204, 1, ((cursorWidth - glyph.width) >> 1) + glyph.width + 1, screenHeight - ((bottomMargin + glyphs['Ì'].height) >> 1));
            drawText(graphics, ((cursorWidth - glyph.width) >> 1) + glyph.width + glyphs['Ì'].width + 2, screenHeight - ((bottomMargin + lineHeight) >> 1), fontImages, money + "", false);
         }

      }
   }

   private static void drawBackdrop(Graphics graphics) {
      graphics.drawImage(portImage, 0, 0, 20);
   }

   private void drawMainScreen(Graphics graphics) {
      graphics.drawImage(mainBackground, 0, 0, 20);
      drawMarkers(graphics);
      drawGlyph(graphics, 95, 0, this.baseX2 - (fontImages['_'].width >> 1), this.baseY2 - fontImages['_'].height + 1);
      drawStatusBar(graphics);
      drawTooltip(graphics);
   }

   private void drawPointer(Graphics graphics) {
      int x = this.gold >> 8;
      int y = this.gridY >> 8;
      int icon;
      if(isPassable(terrainAtX(x), terrainAtY(y))) {
         icon = 94;
      } else {
         icon = 93;
      }

      drawGlyph(graphics, icon, 0, x - (fontImages[icon].width >> 1), y - (fontImages[icon].height >> 1));
   }

   private static void drawMarkers(Graphics graphics) {
      graphics.setColor(255, 0, 0);

      for(int bit = 0; bit < 45; ++bit) {
         if((1L << bit & markerMask) == 1L << bit) {
            graphics.fillRect(expectedKeys[bit << 1], expectedKeys[(bit << 1) + 1], 3, 3);
         }
      }

   }

   private void drawDetailScreen(Graphics graphics) {
      byte city = eventCityIndex[this.currentPort];
      graphics.drawImage(detailImage, 0, 0, 20);
      short x = cellCoords[(city * 4 + this.menuSubIndex << 1)];
      short y = cellCoords[(city * 4 + this.menuSubIndex << 1) + 1];
      drawStatusBar(graphics);
      drawGlyph(graphics, 91, 0, x, y);
   }

   private void drawTooltip(Graphics graphics) {
      int label = boundsMinX + boardSize - fontImages['\u000b'].width;
      int currentGlyph;
      if((this.gridY >> 8) >= (screenHeight >> 1)) {
         currentGlyph = boundsMinY;
      } else {
         currentGlyph = boundsMinY + boundsSpanY - fontImages['\u000b'].height + 1;
      }

      drawGlyph(graphics, 11, 0, label, currentGlyph);
      if(this.currentPort != -1 && (this.gold >> 8) == expectedKeys[this.currentPort << 1] && (this.gridY >> 8) == expectedKeys[(this.currentPort << 1) + 1]) {
         String portName = portNames[this.currentPort];
         drawText(graphics, label + (fontImages['\u000b'].width - measureText(portName) >> 1), currentGlyph + (fontImages['\u000b'].height - lineHeight >> 1) - 3, fontImages, portName, true);
      }

   }

   private void drawListScreen(Graphics graphics) {
      this.drawSelection(graphics, this.helpLineCount, Math.min(this.helpLineCount, visibleRows), this.cursorX, this.cursorY, true);
      this.drawGrid(graphics, true, false, true);

      for(int row = this.cursorY; row < Math.min(this.helpLineCount, visibleRows) + this.cursorY; ++row) {
         this.drawWrappedText(graphics, helpLines[row], 0, row - this.cursorY, 3, 0, 0);
      }

   }

   private void drawStockList(Graphics graphics) {
      int[] position = new int[2];
      int entryCount = actionLabels.length;
      this.drawSelection(graphics, entryCount, entryCount, this.cursorX, this.cursorY, true);
      this.drawGrid(graphics, true, false, true);
      this.drawSprite(graphics, 97, 0, 0, -1, 6, 0, 0);
      this.drawWrappedText(graphics, new StringBuffer().append(this.getTextChars(15, false)).append(cargo[this.currentPort]).toString(), 0, -1, 10, 0, 0);

      for(int i = 0; i < entryCount; ++i) {
         int boxWidth = measureText(String.valueOf(amounts[i])) + 4;
         this.layoutCell(0, i, position);
         position[1] += this.drawWrappedText(graphics, actionLabels[i], 0, i, '\u0011', 0, 0);
         int boxX = position[0] + (this.cellWidth2 - boxWidth >> 1);
         int boxY = position[1];
         int boxHeight = lineHeight + 2;
         this.drawText(graphics, boxX + 2, boxY + 1, fontImages, String.valueOf(amounts[i]), true);
         if(actionLabels[i].equals(buyAction) && money > 0 || actionLabels[i].equals(buyLabel) && cargo[this.currentPort] > 0 || (actionLabels[i].equals(menuTextD) || actionLabels[i].equals(holdLabel)) && storageEnabled) {
            this.drawGlyph(graphics, 227, 1, boxX - glyphs['ã'].width - 3 - 1, boxY + (boxHeight - glyphs['ã'].height >> 1));
            this.drawGlyph(graphics, 228, 1, boxX + boxWidth + 3 + 2, boxY + (boxHeight - glyphs['ä'].height >> 1));
         }

         if(actionLabels[i].equals(buyAction) && (this.screenState & 67110922) == 67110922 && money > 0 || actionLabels[i].equals(buyLabel) && (this.screenState & 134219786) == 134219786 && cargo[this.currentPort] > 0 || (actionLabels[i].equals(holdLabel) || actionLabels[i].equals(holdLabel)) && (this.screenState & 268437514) == 268437514) {
            graphics.setColor(16205336);
            graphics.drawRect(boxX, boxY, boxWidth - 1, lineHeight);
         }
      }

   }

   private void drawPortfolio(Graphics graphics) {
      this.drawSelection(graphics, 12, 3, this.cursorX, this.cursorY, true);
      this.drawSprite(graphics, 96, 0, 0, -1, 3, 0, 0);
      if(activeShip != -1) {
         this.drawSprite(graphics, groupIcons[activeShip], 2, 2, -1, 33, 0, -lineHeight);
      }

      this.drawSprite(graphics, 204, 1, 1, -1, 3, 0, 0);
      StringBuffer text = (new StringBuffer()).append(playerStats[10]).append('/').append(playerStats[0]);
      this.drawWrappedText(graphics, text.toString(), 2, -1, 36, 0, 0);

      for(int row = this.cursorY; row < 3 + this.cursorY; ++row) {
         text.delete(0, text.length());
         text.append(buyCosts[this.currentPort * 12 + row]).append('/').append(buyCosts[this.currentPort * 12 + row] * 95 / 100);
         this.drawSprite(graphics, rowIcons[row], 0, 0, row - this.cursorY, 6, 2, 0);
         this.drawWrappedText(graphics, text.toString(), 1, row - this.cursorY, 3, 0, 0);
         this.drawWrappedText(graphics, String.valueOf(cellRatios[this.currentPort * 12 + row]), 0, row - this.cursorY, 40, 0, -1);
         this.drawWrappedText(graphics, String.valueOf(cargoAmounts[row]), 2, row - this.cursorY, 3, 0, 0);
      }

      this.drawWrappedText(graphics, itemLabels[this.cursorX], 0, 3, 20, 0, 0);
      this.drawWrappedText(graphics, currencyPrefix + cellRatios[this.currentPort * 12 + this.cursorX], 0, 3, 20, 0, lineHeight + 1);
   }

   private void drawMenuList(Graphics graphics) {
      int itemCount = cargoNames.length;
      this.drawSelection(graphics, itemCount, itemCount, this.cursorX, this.cursorY, true);
      this.drawGrid(graphics, true, false, true);
      this.drawSprite(graphics, 16, 0, 0, -1, 6, 1, 0);

      for(int i = 0; i < itemCount; ++i) {
         this.drawWrappedText(graphics, cargoNames[i], 0, i, 3, 0, 0);
      }

   }

   private void drawOptionList(Graphics graphics) {
      int rows = buttonLabels.length;
      this.drawSelection(graphics, rows, rows, this.cursorX, this.cursorY, true);
      this.drawGrid(graphics, true, false, true);
      this.drawSprite(graphics, 25, 0, 0, -1, 6, 1, 0);

      for(int i = 0; i < rows; ++i) {
         this.drawSprite(graphics, buffer[i], 0, 0, i, 6, 0, 0);
         this.drawWrappedText(graphics, buttonLabels[i], 0, i, 3, 0, 0);
         if(this.cursorX == i) {
            this.drawWrappedText(graphics, new StringBuffer().append(this.getTextChars(18, false)).append(' ').append(buttonLabels[i]).append(this.getTextChars(19, false)).toString(), 0, rows, 20, 0, 1);
         }
      }

   }

   private void drawTradeDetail(Graphics graphics) {
      int baseIndex = this.currentPort * 3 * 3 + this.mode;
      String suffix = "";
      this.drawSelection(graphics, 3, 3, this.cursorX, this.cursorY, true);
      this.drawGrid(graphics, true, false, true);
      this.drawSprite(graphics, buffer[this.mode], 0, 0, -1, 6, 1, 0);
      this.drawWrappedText(graphics, new StringBuffer(buttonLabels[this.mode]).append(this.getTextChars(20, false)).toString(), 1, -1, 6, 0, 0);
      StringBuffer summary = (new StringBuffer()).append(this.getTextChars(21, false)).append(buttonLabels[this.mode]).append(": +").append(header[this.mode]).append('%');
      if(this.mode == 0) {
         suffix = this.getText(23, false);
      } else if(this.mode == 1) {
         suffix = this.getText(24, false);
      } else if(this.mode == 2) {
         suffix = this.getText(25, false);
      }

      for(int row = 0; row < 3; ++row) {
         this.drawWrappedText(graphics, "+" + bonusPercents[baseIndex + row * 3] + "%" + suffix, 0, row, 3, 0, 0);
         this.drawSprite(graphics, 204, 1, 1, row, 6, 0, 0);
         this.drawWrappedText(graphics, String.valueOf(bonusValues[baseIndex + row * 3]), 1, row, 3, 0, 0);
      }

      summary.append(suffix).append("; ").append(costs[this.mode]).append(this.getTextChars(126, false));
      this.drawWrappedText(graphics, summary.toString(), 0, 3, 20, 0, 0);
   }

   private void drawItemList(Graphics graphics) {
      int itemCount = eventNames.length;
      this.drawSelection(graphics, itemCount, itemCount, this.cursorX, this.cursorY, true);
      this.drawGrid(graphics, true, false, true);
      if(activeShip != -1) {
         this.drawSprite(graphics, groupIcons[activeShip], 2, 0, -1, 3, 0, 0);
      }

      for(int i = 0; i < itemCount; ++i) {
         this.drawWrappedText(graphics, eventNames[i], 0, i, 3, 0, 0);
      }

   }

   private void drawUpgradeList(Graphics graphics) {
      short[] values = new short[15];
      if(!this.compactLayout) {
         System.arraycopy(shipTypeStats, 15 * groupIndex, values, 0, 15);
      } else {
         values = playerStats;
      }

      this.drawGrid(graphics, false, false, false);
      int attrCount;
      if((attrCount = attributeIds.length) > maxBuy) {
         if(this.cursorX > 0) {
            this.drawSprite(graphics, 205, 1, 1, 0, 17, 0, -glyphs['Í'].height - 3);
         }

         if(this.cursorX < attrCount - maxBuy) {
            this.drawSprite(graphics, 206, 1, 1, maxBuy - 1, 3, 0, (glyphs['Î'].height + lineHeight >> 1) - 1);
         }
      }

      if(!this.compactLayout) {
         this.drawGlyph(graphics, 227, 1, this.contentX - 3 - glyphs['ã'].width - 1, screenHeight2 >> 1);
         this.drawGlyph(graphics, 228, 1, screenWidth - this.contentX + 3 + 2, screenHeight2 >> 1);
      }

      this.drawSprite(graphics, groupIcons[groupIndex], 2, 0, -1, 6, 0, 0);
      this.drawWrappedText(graphics, actionNames[groupIndex], 1, -1, 3, this.cellWidth2 >> 2, 0);

      for(int i = this.cursorX; i < Math.min(maxBuy, attrCount) + this.cursorX; ++i) {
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

   private void drawInfoScreen(Graphics graphics) {
      String detailText = null;
      this.drawSelection(graphics, 2, 3, this.cursorX, this.cursorY, true);
      this.drawGrid(graphics, true, false, true);
      if(activeShip != -1) {
         this.drawSprite(graphics, groupIcons[activeShip], 2, 0, -1, 3, 0, 0);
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

   private void drawSprite(Graphics graphics, int spriteIndex, int imageSet, int itemIndex, int position, int align, int offsetX, int offsetY) {
      int[] position2 = new int[2];
      Glyph[] indices = null;
      if(imageSet == 0) {
         indices = fontImages;
      } else if(imageSet == 1) {
         indices = glyphs;
      } else if(imageSet == 2) {
         indices = largeGlyphs;
      }

      int cellHeight = this.layoutCell(itemIndex, position, position2);
      position2[0] += offsetX;
      position2[1] += offsetY;
      Glyph glyph1 = indices[spriteIndex];
      if((align & 8) == 8) {
         position2[0] += this.cellWidth2 - glyph1.width;
      } else if((align & 1) == 1) {
         position2[0] += this.cellWidth2 - glyph1.width >> 1;
      }

      if((align & 32) == 32) {
         position2[1] += cellHeight - glyph1.height;
      } else if((align & 2) == 2) {
         position2[1] += cellHeight - glyph1.height >> 1;
      }

      this.drawGlyph(graphics, spriteIndex, imageSet, position2[0], position2[1]);
   }

   private int drawWrappedText(Graphics graphics, String text, int itemIndex, int position, int align, int offsetX, int offsetY) {
      int lineYOffset = 0;
      int[] position2 = new int[2];
      int cellHeight = this.layoutCell(itemIndex, position, position2);
      position2[0] += offsetX;
      position2[1] += offsetY;
      if((align & 8) == 8) {
         position2[0] += this.cellWidth2 - measureText(text) - 1;
      } else if((align & 1) == 1) {
         position2[0] += this.cellWidth2 - measureText(text) >> 1;
      }

      if((align & 32) == 32) {
         position2[1] += cellHeight - lineHeight;
      } else if((align & 2) == 2) {
         position2[1] += cellHeight - lineHeight >> 1;
      }

      String[] lines = this.wrapText(text, screenWidth - this.contentX * 2 + 1);
      int numLines = lines.length;

      for(int i = 0; i < numLines; ++i) {
         this.drawText(graphics, position2[0], position2[1] + lineYOffset, fontImages, lines[i], true);
         lineYOffset += lineHeight + 1;
      }

      return lineYOffset;
   }

   private void drawMap(Graphics graphics) {
      this.drawFrame(graphics, 2, 2, screenWidth - 6 + 1, screenHeight - 6 + 1, false);
      this.drawStatusBar(graphics);
      graphics.setClip(3, 3, screenWidth - 6, screenHeight2 - 3 + 1);
      // four copies so the scrolled map wraps around on both axes
      graphics.drawImage(backBuffer, 3 + (mapScrollX >> 9 >> 8), 3 + (mapScrollY >> 9 >> 8), 20);
      graphics.drawImage(backBuffer, 3 + (mapScrollX >> 9 >> 8) - backBuffer.getWidth(), 3 + (mapScrollY >> 9 >> 8), 20);
      graphics.drawImage(backBuffer, 3 + (mapScrollX >> 9 >> 8) - backBuffer.getWidth(), 3 + (mapScrollY >> 9 >> 8) - backBuffer.getHeight(), 20);
      graphics.drawImage(backBuffer, 3 + (mapScrollX >> 9 >> 8), 3 + (mapScrollY >> 9 >> 8) - backBuffer.getHeight(), 20);
      this.drawShipMarker(graphics, false);
      this.drawShipMarker(graphics, true);
   }
}
