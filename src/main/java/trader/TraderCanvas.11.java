package trader;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

final class TraderCanvas extends Canvas 
  implements Runnable
{
  static short screenWidth = 176;
  static short screenHeight2;
  static String[] defaultLines;

  // Marks every reachable cell of the grid (skipping the border rows) as unvisited.
  private static void resetTable(short[] k)
  {
    int length = k.length;
    // Only cells strictly between the first and last gridSize entries are touched, so with a
    // gridSize of 10 and 100 cells, indexes 0..9 and 90..99 keep their values.
    for (int i = gridSize; i < length - gridSize; ++i)
    {
      // Cells holding -1 are never reset; every other inner cell becomes -2, whatever it held
      // before.
      if (k[i] != -1)
        k[i] = -2;
    }
  }

  /**
   * Looks at the cell at index x * gridSize + y. If it holds id, it records (y, x) as entry number
   * step of p, writes size into the cell and returns 0. It returns 1 for a cell holding -3 and -1
   * for anything else.
   */
  private static byte tryStep(short[] k, byte[] p, int y, int x, int size,
                              int step, short id)
  {
    if (k[x * gridSize + y] == id)
    {
      // Each step takes two bytes, so step 3 writes p[6] = y and p[7] = x; both are cast to byte
      // and must fit its range.
      p[step << 1] = (byte)y;
      p[(step << 1) + 1] = (byte)x;
      // Writing size here means a second call for the same cell no longer matches id.
      k[x * gridSize + y] = (short)size;
      return 0;
    }

    if (k[x * gridSize + y] == -3)
      return 1;

    return (byte) -1;
  }

  static Glyph[] glyphs;
  static String[] labels;
  static String[] messages;
  static String buyAction;
  static String buyLabel;
  static String holdLabel;
  static String menuTextD;
  static String[] cargoNames;
  static String gameTitle;
  static String hint;
  static String copyrightText;
  static String[] buttonLabels;

  volatile Thread thread = null;
  static long frameTime = 0;
  static int lineHeight;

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
  static boolean savedFlag;
  static String configString;
  static String aboutText;
  static String menuExit;
  static String exitText;
  static String dateLabel;
  static String backText;
  /**
   * Only mode 0 allocates pixel storage; other modes update the size fields but leave bitmapData
   * as it was.
   */
  private static void initBitmap(int mode, int sizeX, int sizeY, int cbits,
                                 int transpcolor, String resource)
  {
    bitmapMode = mode;
    bitmapWidth = sizeX;
    bitmapHeight = sizeY;
    bitmapDepth = cbits;

    // The byte count rounds up to whole bytes: 5 x 3 pixels at 4 bits is 60 bits, 60 >> 3 = 7 with
    // 4 bits left over, so 8 bytes.
    int i = sizeX * sizeY * cbits >> 3;
    if (0 != ((sizeX * sizeY * cbits) % 8))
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
  private static void setPixel(int x, int y, int col)
  {
    if ((x >= 0) && (x < bitmapWidth)
        && (y >= 0) && (y < bitmapHeight)
        && (col >= 0))
    {
      if (0 == bitmapMode)
      {
        int index = y * bitmapWidth + x;
        int p = index * bitmapDepth >> 3;

        switch (bitmapDepth)
        {
          case 4:
            {
              // two pixels per byte: even index in the high nibble, odd in the low one
              col = (col & 0x0F) << ((1 - (index & 1)) << 2);
              // The mask keeps the other pixel of the byte. Index 2 gives 0xFF0F & 0xFF = 0x0F,
              // keeping the low nibble. Index 3 gives 0xFF0F >> 4 & 0xFF = 0xF0, keeping the high
              // nibble.
              col |= bitmapData[p] & ((0xFF0F >> ((index & 1) << 2)) & 0x00FF);
              bitmapData[p] = (byte)col;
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
      int p = index * bitmapDepth >> 3;

      switch (bitmapDepth)
      {
        case 4:
          {
            return (bitmapData[p] >> ((1 - (index & 1)) << 2)) & 0x00FF;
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
  private static void loadBitmap(InputStream f)
  {
    try
    {
      if ('p' != f.read()
          || 's' != f.read()
          || 'm' != f.read())
      {
        throw new Exception("Invalid file!");
      }

      int mode = f.read();
      // Width and height come from a single read(), so they are limited to 0..255.
      int sizeX = f.read();
      int sizeY = f.read();
      int depth = f.read();

      int transpcolor = f.read();

      String resource = null;
      int p = 0;
      byte[] resourceB = null;

      // A length byte of 0 means no name follows, and resource stays null.
      if ((p = f.read()) != 0)
      {
        resourceB = new byte[p];
        f.read(resourceB);
        resource = new String(resourceB);
      }

      initBitmap(mode, sizeX, sizeY, depth, transpcolor, resource);
      // This must come after initBitmap, which sizes bitmapData from the header just read.
      f.read(bitmapData);
      f.close();
    }
    catch (Exception e)
    {
    }
  }

  static int outOfBoundsValue = 0;
  static int bitmapMode;
  static int bitmapWidth;
  static int bitmapHeight;
  static int bitmapDepth;
  static byte[] bitmapData;
  static long startTime;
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
      byte[] b = new byte[3];

      if (re.numRecords() == 0)
      {
        b[0] = 1;
        savedFlag = true;
        rs.addRecord(b, 0, b.length);
        rs.closeRecordStore();
      }
      else
      {
        b = re.nextRecord();

        // Only the first byte carries the flag; any non-zero value reads as true.
        savedFlag = 0 != b[0];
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
      byte[] b = new byte[3];

      // The other two bytes of the record are always written as 0.
      if (savedFlag)
        b[0] = 1;

      if (re.numRecords() == 0)
      {
        rs.addRecord(b, 0, b.length);
        rs.closeRecordStore();
      }
      else
      {
        rs.setRecord(re.nextRecordId(), b, 0, b.length);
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
  private static boolean checkVisibility(boolean noPlayersLeft)
  {
    boolean visible = false;

    // The offsets are shifted right by 17 bits in total before being taken from the screen centre.
    int dx = (screenWidth >> 1)
                       - ((offsetX >> 9) >> 8);
    int dy = (screenHeight2 >> 1)
                        - ((offsetY >> 9) >> 8);
    // These shifts turn the values into steps of the 72-step table. wrapAngleIndex corrects only
    // one lap, so destPoint plus or minus 45 must stay within -72..143.
    int destAngle = heading >> 15;
    int destPoint = angle >> 15;

    // This flips the view: the offset is negated and the roles of heading and angle are swapped.
    if (noPlayersLeft)
    {
      dx *= -1;
      dy *= -1;

      destPoint = heading >> 15;
      destAngle = angle >> 15;
    }

    // Fan points lie at scale units from the origin. Table entry R+1 feeds x and R feeds y, both
    // scaled by 256, hence the >> 8. Nine steps are one eighth of the 72-step circle.
    int R1 = wrapAngleIndex(destPoint - 9);
    int X1 = (scale * trigTable[R1 + 1]) >> 8;
    int Y1 = (scale * trigTable[R1]) >> 8;

    int R2 = wrapAngleIndex(destPoint);
    int X2 = (scale * trigTable[R2 + 1]) >> 8;
    int Y2 = (scale * trigTable[R2]) >> 8;

    int R3 = wrapAngleIndex(destPoint + 9);
    int X3 = (scale * trigTable[R3 + 1]) >> 8;
    int Y3 = (scale * trigTable[R3]) >> 8;

    // Both stay 0, so the fourth corner of each fan is always the origin.
    int targetX = 0;
    int targetY = 0;
    int targetSize = 0;
    if (sweepHit(dx, dy, X1, Y1, X2, Y2, X3, Y3, targetX, targetY,
                 destAngle))
    {
      visible = true;
    }
    else
    {
      // The second fan spans 45 to 27 steps behind destPoint.
      int R1b = wrapAngleIndex(destPoint - 45);
      int X1b = (scale * trigTable[R1b + 1]) >> 8;
      int Y1b = (scale * trigTable[R1b]) >> 8;

      int R2b = wrapAngleIndex(destPoint - 36);
      int X2b = (scale * trigTable[R2b + 1]) >> 8;
      int Y2b = (scale * trigTable[R2b]) >> 8;

      int R3b = wrapAngleIndex(destPoint - 27);
      int X3b = (scale * trigTable[R3b + 1]) >> 8;
      int Y3b = (scale * trigTable[R3b]) >> 8;

      if (sweepHit(dx, dy, X1b, Y1b, X2b, Y2b, X3b, Y3b, targetX,
                   targetY, destAngle))
      {
        visible = true;
      }
      else
      {
        // The rectangle spans cellHeight/2 either side along the rotated axis, and from targetSize
        // to barOffset/2 across it. For odd values the halves differ: a cellHeight of 5 gives -3
        // and +2.
        targetSize = shapeCoords[35];

        // corners of the rotated rectangle around (dx, dy)
        int x1 = (dx
                  + ((-cellHeight >> 1)
                                 * trigTable[(destAngle << 1) + 1] >> 8))
                 - ((targetSize
                     * trigTable[destAngle << 1]) >> 8);

        int y1 = (dy
                  + ((-cellHeight >> 1)
                                  * trigTable[destAngle << 1] >> 8))
                 + ((targetSize
                     * trigTable[(destAngle << 1) + 1]) >> 8);

        int x2 = (dx
                  + ((cellHeight >> 1)
                                * trigTable[(destAngle << 1) + 1] >> 8))
                 - ((targetSize
                     * trigTable[destAngle << 1]) >> 8);
        int y2 = (dy
                  + ((cellHeight >> 1)
                                 * trigTable[destAngle << 1] >> 8))
                 + ((targetSize
                     * trigTable[(destAngle << 1) + 1]) >> 8);
        int x3 = (dx
                  + ((cellHeight >> 1)
                                * trigTable[(destAngle << 1) + 1] >> 8))
                 - (((barOffset >> 1)
                     * trigTable[destAngle << 1]) >> 8);
        int y3 = (dy
                  + ((cellHeight >> 1)
                                 * trigTable[destAngle << 1] >> 8))
                 + (((barOffset >> 1)
                     * trigTable[(destAngle << 1) + 1]) >> 8);
        int x4 = (dx
                  + ((-cellHeight >> 1)
                                 * trigTable[(destAngle << 1) + 1] >> 8))
                 - (((barOffset >> 1)
                     * trigTable[destAngle << 1]) >> 8);
        int y4 = (dy
                  + ((-cellHeight >> 1)
                                  * trigTable[destAngle << 1] >> 8))
                 + (((barOffset >> 1)
                     * trigTable[(destAngle << 1) + 1]) >> 8);

        // The six fan tips are now tested against the rectangle, in the same order as the two
        // sweeps above.
        int R1c = wrapAngleIndex(destPoint - 9);
        int X1c = (scale * trigTable[R1c + 1]) >> 8;
        int Y1c = (scale * trigTable[R1c]) >> 8;

        if (isOnSameSide(X1c, Y1c, x1, y1, x2, y2)
            && isOnSameSide(X1c, Y1c, x2, y2, x3, y3)
            && isOnSameSide(X1c, Y1c, x3, y3, x4, y4)
            && isOnSameSide(X1c, Y1c, x4, y4, x1, y1))
        {
          visible = true;
        }
        else
        {
          int R1d = wrapAngleIndex(destPoint);
          int X1d = (scale * trigTable[R1d + 1]) >> 8;
          int Y1d = (scale * trigTable[R1d]) >> 8;

          if (isOnSameSide(X1d, Y1d, x1, y1, x2, y2)
              && isOnSameSide(X1d, Y1d, x2, y2, x3, y3)
              && isOnSameSide(X1d, Y1d, x3, y3, x4, y4)
              && isOnSameSide(X1d, Y1d, x4, y4, x1, y1))
          {
            visible = true;
          }
          else
          {
            int R1e = wrapAngleIndex(destPoint + 9);
            int X1e = (scale * trigTable[R1e + 1]) >> 8;
            int Y1e = (scale * trigTable[R1e]) >> 8;

            if (isOnSameSide(X1e, Y1e, x1, y1, x2, y2)
                && isOnSameSide(X1e, Y1e, x2, y2, x3, y3)
                && isOnSameSide(X1e, Y1e, x3, y3, x4, y4)
                && isOnSameSide(X1e, Y1e, x4, y4, x1, y1))
            {
              visible = true;
            }
            else
            {
              int R1f = wrapAngleIndex(destPoint - 45);
              int X1f = (scale * trigTable[R1f + 1]) >> 8;
              int Y1f = (scale * trigTable[R1f]) >> 8;

              if (isOnSameSide(X1f, Y1f, x1, y1, x2, y2)
                  && isOnSameSide(X1f, Y1f, x2, y2, x3, y3)
                  && isOnSameSide(X1f, Y1f, x3, y3, x4, y4)
                  && isOnSameSide(X1f, Y1f, x4, y4, x1, y1))
              {
                visible = true;
              }
              else
              {
                int R1g = wrapAngleIndex(destPoint - 36);
                int X1g = (scale * trigTable[R1g + 1]) >> 8;
                int Y1g = (scale * trigTable[R1g]) >> 8;

                if (isOnSameSide(X1g, Y1g, x1, y1, x2, y2)
                    && isOnSameSide(X1g, Y1g, x2, y2, x3, y3)
                    && isOnSameSide(X1g, Y1g, x3, y3, x4, y4)
                    && isOnSameSide(X1g, Y1g, x4, y4, x1, y1))
                {
                  visible = true;
                }
                else
                {
                  int R1h = wrapAngleIndex(destPoint - 27);
                  int X1h = (scale * trigTable[R1h + 1]) >> 8;
                  int Y1h = (scale * trigTable[R1h]) >> 8;

                  if (isOnSameSide(X1h, Y1h, x1, y1, x2, y2)
                      && isOnSameSide(X1h, Y1h, x2, y2, x3, y3)
                      && isOnSameSide(X1h, Y1h, x3, y3, x4, y4)
                      && isOnSameSide(X1h, Y1h, x4, y4, x1, y1))
                  {
                    visible = true;
                  }
                }
              }
            }
          }
        }
      }
    }

    return visible;
  }

  // Checks whether any corner of the rotated rectangle around (dx, dy) lies inside
  // the quadrilateral (x1, y1), (x2, y2), (x3, y3), (targetX, targetY).
  private static boolean sweepHit(int dx, int dy, int x1, int y1, int x2,
                                  int y2, int x3, int y3, int targetX,
                                  int targetY, int destAngle)
  {

    boolean visible = false;

    int targetSize = 0;

    int rX = 0;
    int rY = 0;

    // A point counts as inside only if it lies on the same side of all four edges. The corners
    // must therefore keep one winding order; reversing them makes every interior test fail.
    targetSize = shapeCoords[35];
    rX = (dx
          + ((-cellHeight >> 1)
                         * trigTable[(destAngle << 1) + 1] >> 8))
         - ((targetSize * trigTable[destAngle << 1])
            >> 8);
    rY = (dy
          + ((-cellHeight >> 1)
                          * trigTable[destAngle << 1] >> 8))
         + ((targetSize * trigTable[(destAngle << 1) + 1])
            >> 8);

    if (isOnSameSide(rX, rY, x1, y1, x2, y2)
        && isOnSameSide(rX, rY, x2, y2, x3, y3)
        && isOnSameSide(rX, rY, x3, y3, targetX, targetY)
        && isOnSameSide(rX, rY, targetX, targetY, x1, y1))
    {
      visible = true;
    }
    else
    {
      rX = (dx
            + ((cellHeight >> 1)
                          * trigTable[(destAngle << 1) + 1] >> 8))
           - ((targetSize * trigTable[destAngle << 1])
              >> 8);
      rY = (dy
            + ((cellHeight >> 1)
                           * trigTable[destAngle << 1] >> 8))
           + ((targetSize * trigTable[(destAngle << 1) + 1])
              >> 8);

      if (isOnSameSide(rX, rY, x1, y1, x2, y2)
          && isOnSameSide(rX, rY, x2, y2, x3, y3)
          && isOnSameSide(rX, rY, x3, y3, targetX, targetY)
          && isOnSameSide(rX, rY, targetX, targetY, x1, y1))
      {
        visible = true;
      }
      else
      {
        rX = (dx
              + ((cellHeight >> 1)
                            * trigTable[(destAngle << 1) + 1] >> 8))
             - (((barOffset >> 1) * trigTable[destAngle << 1]) >> 8);
        rY = (dy
              + ((cellHeight >> 1)
                             * trigTable[destAngle << 1] >> 8))
             + (((barOffset >> 1) * trigTable[(destAngle << 1) + 1])
                >> 8);

        if (isOnSameSide(rX, rY, x1, y1, x2, y2)
            && isOnSameSide(rX, rY, x2, y2, x3, y3)
            && isOnSameSide(rX, rY, x3, y3, targetX, targetY)
            && isOnSameSide(rX, rY, targetX, targetY, x1, y1))
        {
          visible = true;
        }
        else
        {
          rX = (dx
                + ((-cellHeight >> 1)
                               * trigTable[(destAngle << 1) + 1] >> 8))
               - (((barOffset >> 1) * trigTable[destAngle << 1]) >> 8);
          rY = (dy
                + ((-cellHeight >> 1)
                                * trigTable[destAngle << 1] >> 8))
               + (((barOffset >> 1) * trigTable[(destAngle << 1) + 1])
                  >> 8);

          if (isOnSameSide(rX, rY, x1, y1, x2, y2)
              && isOnSameSide(rX, rY, x2, y2, x3, y3)
              && isOnSameSide(rX, rY, x3, y3, targetX, targetY)
              && isOnSameSide(rX, rY, targetX, targetY, x1, y1))
          {
            visible = true;
          }
        }
      }
    }

    return visible;
  }

  // Wraps an angle step into 0..71 and returns its offset in the sine/cosine table.
  private static int wrapAngleIndex(int valR)
  {
    // Only one lap is corrected: -5 becomes 67 and 75 becomes 3, but -80 or 150 stay outside
    // 0..71.
    if (valR < 0)
    {
      valR += 72;
    }
    else if (valR >= 72)
    {
      valR -= 72;
    }

    return valR << 1;
  }

  static byte[] shapeCoords;
  static String[] portNames;
  static String[] itemLabels;
  static String[] itemDescriptions;
  static String currencyPrefix;
  static String ageLabel;
  static String cancelText;
  static String returnLabel;
  static String charSet;
  static char defaultChar;
  static String[] attributeNames;
  static byte[] attributeIds;
  static byte gameState;
  static String[] actionNames;
  static short[] distanceMap;
  static byte cellHeight;
  static byte barOffset;
  private static void initStrings()
  {
    // The text blocks must be loaded before any getText call below.
    loadTextBlocks("/config.dat");
    configString = getText(0, true);
    dateLabel = getText(315, true);

    aboutText = getText(275, true);
    menuExit = getText(31, true);
    backText = getText(241, true);
    exitText = getText(316, true);

    labels = new String[]
        {
      getText(40, true),
      getText(41, true)
    };
    messages = new String[]
        {
      getText(42, true)
    };

    buyLabel2 = getText(43, true);
    fallbackText = getText(44, false);
    menuItemC = getText(45, true);
    exitLabel = getText(46, true);

    // This holds the strings assigned just above, so it must stay after them.
    eventNames
        = new String[]
            {
          buyLabel2,
          fallbackText,
          menuItemC,
          exitLabel
        };

    buyAction = getText(47, true);
    buyLabel = getText(48, true);
    holdLabel = getText(49, true);
    menuTextD = getText(50, true);
    gameTitle = getText(57, false);
    hint = getText(58, false);
    copyrightText = getText(59, false);

    cargoNames = new String[]
        {
      hint, copyrightText, gameTitle
    };

    buttonLabels = new String[3];
    buttonLabels[0] = getText(60, false);
    buttonLabels[1] = getText(61, false);
    buttonLabels[2] = getText(62, false);

    currencyPrefix = getText(16, true);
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
    actionNames = new String[10];

    actionNames[1] = getText(116, true);
    actionNames[0] = getText(117, true);
    actionNames[6] = getText(118, true);
    actionNames[2] = getText(119, true);
    actionNames[3] = getText(120, true);
    actionNames[4] = getText(121, true);
    actionNames[8] = getText(122, true);
    actionNames[5] = getText(123, true);
    actionNames[9] = getText(124, true);
    actionNames[7] = getText(125, true);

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

    // codeIds, codeNames and codeKeys are parallel arrays of six; entry i of each belongs
    // together.
    codeIds[0] = 0;
    codeNames[0] = getText(145, true);
    codeIds[1] = 3;
    codeNames[1] = getText(146, true);
    codeIds[2] = 2;
    codeNames[2] = getText(147, true);
    codeIds[3] = 9;
    codeNames[3] = getText(148, true);
    codeIds[4] = 5;
    codeNames[4] = getText(149, true);
    codeIds[5] = 1;
    codeNames[5] = getText(150, true);

    codeKeys[0] = 0;
    codeKeys[1] = 1;
    codeKeys[2] = 8;
    codeKeys[3] = 5;
    codeKeys[4] = 9;
    codeKeys[5] = 3;

    // crewLevels and crewNames are parallel; entry i of each belongs together.
    crewLevels[0] = 1;
    crewNames[0] = getText(161, true);
    crewLevels[1] = 3;
    crewNames[1] = getText(160, true);
    crewLevels[2] = 9;
    crewNames[2] = getText(323, true);
    crewLevels[3] = 5;
    crewNames[3] = getText(163, true);

    categoryIds[0] = 156;
    categoryIds[1] = 157;
    categoryIds[2] = 158;

    cargoCapacities = new short[7];

    cargoCapacities[0] = 171;
    cargoCapacities[1] = 172;
    cargoCapacities[2] = 173;
    cargoCapacities[3] = 174;
    cargoCapacities[4] = 175;
    cargoCapacities[5] = 176;
    cargoCapacities[6] = 177;

    defaultLines = new String[7];

    defaultLines[0] = getText(59, true);
    defaultLines[1] = getText(58, true);
    defaultLines[2] = getText(302, true);
    defaultLines[3] = getText(242, true);
    defaultLines[4] = getText(57, false);
    defaultLines[5] = getText(243, true);
    defaultLines[6] = getText(244, false);

    hintLabels = new String[4];

    hintLabels[0] = getText(246, true);
    hintLabels[1] = getText(245, true);
    hintLabels[2] = getText(37, false);
    hintLabels[3] = getText(244, true);

    ageLabel = getText(309, true);
    cancelText = getText(310, true);
    returnLabel = getText(311, true);
    charSet = getText(312, true);
    // charAt(0) throws StringIndexOutOfBoundsException if this text is empty.
    defaultChar = charSet.charAt(0);
  }

  static int offsetX;
  static int offsetY;
  static int heading;
  static int angle;
  static byte scale;
  static String[] hintLabels;
  private static int gridSize;
}
