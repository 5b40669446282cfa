package trader;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Canvas vẽ chữ, ảnh và tính đường đi trên bản đồ. */
final class TraderCanvas extends Canvas implements Runnable {
    // assets và cache
    static Glyph[] fontImages;                         // frame glyph của sheet ingameImage
    private static Image ingameImage;
    static Glyph[] glyphs;                             // frame glyph của sheet ingameImage2
    static int lineHeight;                             // khoảng cách dòng khi xuống dòng trong drawText
    static Glyph[] largeGlyphs;                        // frame glyph của sheet ingameImage3
    private static Image ingameImage2;
    private static Image ingameImage3;
    /**
     * Maps a sheet name to a Hashtable from Integer index to Glyph, as loadGlyphSet reads it.
     */
    static Hashtable imageCache;
    static long frameTime = 0L;
    static long startTime;
    volatile Thread thread = null;
    boolean running;
    /**
     * screenWidth and screenHeight bound every clip set in drawClippedImage.
     */
    static short screenWidth = 176;
    static short screenHeight = 208;
    static byte destinationCity;
    static char defaultChar;
    /**
     * Indexed by a char's position in charset.
     */
    private static int[] charWidths;
    private static String charset;
    static short[] routeGrid;
    /**
     * Row stride of routeGrid, equal to bitmapWidth + 2.
     */
    private static int gridSize;
    private static int gridHeight;
    static int bitmapWidth;
    static int bitmapHeight;
    /**
     * sheet must be 0, 1 or 2, and char_id must be a filled slot of that sheet's glyph array;
     * otherwise glyph stays null.
     */
    private static void drawGlyph(Graphics g, int char_id, int sheet, int x, int y) {
        Glyph glyph = null;
        Image image = null;
        switch (sheet) {
            case 0:
                image = ingameImage;
                glyph = fontImages[char_id];
                break;
            case 1:
                image = ingameImage2;
                glyph = glyphs[char_id];
                break;
            case 2:
                image = ingameImage3;
                glyph = largeGlyphs[char_id];
                break;
        }
        // Vẽ cả sheet nhưng cắt clip theo khung của glyph
        drawClippedImage(g, image, x, y, glyph.x, glyph.y, glyph.width, glyph.height);
    }
    // Hàm vẽ một vùng của image bằng cách đặt clip rồi vẽ cả image
    // drawImage(graphics, img, xDest, yDest, xShiftSrc, yShiftSrc, width, height)
    private static void drawClippedImage(Graphics g, Image img, int x, int y, int srcX, int srcY, int width, int height) {
        // The image position uses the unclamped x and y, so a glyph that is partly off-screen
        // stays in place and only its visible part is shown. Example: srcX = 20, srcY = 10 drawn
        // at x = 5, y = 7 puts the whole sheet at (-15, -3) under clip (5, 7, w, h).
        int originalX = x;
        int originalY = y;
        
        // Xử lý edge case: x không nằm trong screen range
        if (x < 0) {
            // Shrink the clip by the part left of the screen, e.g. x = -3 with width 8 gives clip
            // x 0 and width 5. If nothing is visible, return early.
            width += x;
            if (width <= 0) return;
            x = 0;
        }
        
        // Xử lý edge case: y không nằm trong screen range
        if (y < 0) {
            height += y;
            if (height <= 0) return;
            y = 0;
        }
        
        // Xử lý edge case: bottom của clip > screen height
        if (y + height >= screenHeight) {
            height = screenHeight - y;
        }
        
        // Xử lý edge case: right của clip > screen width
        if (x + width >= screenWidth) {
            width = screenWidth - x;
        }
        
        // Xử lý edge case: x, y đã vượt quá screen size
        if (x >= screenWidth) return;
        if (y >= screenHeight) return;
        
        // Set clip và render
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipW = g.getClipWidth();
        int oldClipH = g.getClipHeight();
        
        g.setClip(x, y, width, height);
        g.drawImage(img, originalX - srcX, originalY - srcY, Graphics.TOP | Graphics.LEFT);
        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
    }
    // Hàm private: Load glyph set từ imageCache theo tên.
    private static Glyph[] loadGlyphSet(String glyphName) {
        // glyphName must be in imageCache, mapped to a Hashtable with Integer keys. The array
        // length is the largest key + 1 and absent keys stay null, e.g. keys 0, 2 and 5 give
        // length 6 with slots 1, 3 and 4 null.
        Hashtable hashtable = (Hashtable) imageCache.get(glyphName);
        int maxIndex = 0;
        for (Enumeration maxKeys = hashtable.keys(); maxKeys.hasMoreElements(); ) {
            int key = ((Integer) maxKeys.nextElement()).intValue();
            if (key > maxIndex) {
                maxIndex = key;
            }
        }
        Glyph[] glyphArray = new Glyph[maxIndex + 1];
        for (Enumeration glyphKeys = hashtable.keys(); glyphKeys.hasMoreElements(); ) {
            Integer index = (Integer) glyphKeys.nextElement();
            glyphArray[index.intValue()] = (Glyph) hashtable.get(index);
        }
        return glyphArray;
    }
    // Hàm private: Đọc int 4 byte từ DataInputStream rồi đảo thứ tự byte (little-endian).
    private static int readBigEndianInt(DataInputStream is) throws IOException {
        // readInt reads big-endian, so swapping the four bytes yields the little-endian value:
        // bytes 05 00 00 00 read as 0x05000000 and return 5. The mask on the last term drops the
        // sign extension from >> 24.
        int intValue = is.readInt();
        return (intValue & 0xFF) << 24 | ((intValue >> 8) & 0xFF) << 16 | ((intValue >> 16) & 0xFF) << 8 | (intValue >> 24) & 0xFF;
    }
    // Hàm private: Đọc string từ DataInputStream theo int length rồi byte array.
    private static String readString(DataInputStream is) throws IOException {
        // The length prefix is that little-endian int, and a negative one fails at array creation.
        // The bytes are decoded with the platform default charset.
        byte[] bytes = new byte[readBigEndianInt(is)];
        for (int i = 0; i != bytes.length; i++) {
            bytes[i] = is.readByte();
        }
        return new String(bytes);
    }
    // Hàm private: Vẽ text đa dòng với bộ glyph cho trước, bắt đầu tại (start_x, j).
    private static void drawText(Graphics g, int start_x, int j, Glyph[] glyphs, String text, boolean flag) {
        int start_y = j;
        // Nothing is drawn until charWidths is loaded.
        if (null == charWidths) return;
        if (text.length() > 0) {
            // h is the height of defaultChar's glyph in this set, so defaultChar must map to a
            // glyph there. Shorter glyphs are pushed down by h minus their height so their bottoms
            // line up.
            int h = glyphs[glyphIndex(defaultChar, true)].height;
            int current_x = start_x;
            for (int i = 0; i != text.length(); i++) {
                char curChar = text.charAt(i);
                if ('\n' != curChar) 
                {
                    short char_id;
                    Glyph glyph;
                    if ((char_id = glyphIndex(curChar, flag)) != -1 && (glyph = glyphs[char_id]) != null) 
                    {
                        int v = 0;                    
                        v = h - glyph.height;
                        if (curChar == '\u00e7' || curChar == '\u00c7' || curChar == '\u00df') {
                            v += 1;
                        } else if (curChar == ',') {
                            v += 1;
                        }              
                        // Drawing always uses sheet 0, so char_id must also be valid in
                        // fontImages. The glyphs argument only supplies heights.
                        drawGlyph(g, char_id, 0, current_x, start_y + v - 1);
                    }
                    // Characters with no glyph still advance the pen. Characters not in charset
                    // advance by defaultChar's width, and every advance adds 1 px of spacing.
                    if (charset.indexOf(curChar) != -1) {
                        current_x += getCharWidth(charset.indexOf(curChar)) + 1;
                    } else {
                        current_x += getCharWidth(charset.indexOf(defaultChar)) + 1;
                    }
                } else {
                    // '\n' returns to start_x and moves down lineHeight + 1.
                    current_x = start_x;
                    start_y += TraderCanvas.lineHeight + 1;
                }
            }
        }
    }
    // Hàm private: Tách text thành array các dòng khớp chiều rộng x.
    private static String[] wrapText(String s, int x) {
        // Greedy wrap. A line collects runs of word and whitespace while their summed width stays
        // within x, with each char counted as its width + 1. Example with every char 3 px wide (4
        // with spacing) and x = 20: "ab cd ef" gives "ab cd" (8 + 4 + 8 = 20) and then "ef".
        int length = s.length();
        int currentIndex = 0;
        // Empty input gives no lines. A trailing '\n' adds no empty line, but two '\n' in a row
        // produce an empty one.
        if (0 == length) return new String[0];
        Vector stringList = new Vector();
        StringBuffer buffer1 = new StringBuffer();
        StringBuffer buffer2 = new StringBuffer();
        while (currentIndex != length) {
            int w = 0;
            int b = 0;
            boolean flag = false;
            // h is the index just after the last token accepted into this line. A token that
            // overflows rewinds to here so it starts the next line.
            int h = currentIndex;
            buffer1.delete(0, buffer1.toString().length());
            while (!flag && currentIndex != length) {
                b = 0;
                buffer2.delete(0, buffer2.toString().length());
                // Tabs are measured by their own width but stored as spaces.
                if (s.charAt(currentIndex) == ' ' || s.charAt(currentIndex) == '\t') {
                    while (currentIndex != length && (s.charAt(currentIndex) == ' ' || s.charAt(currentIndex) == '\t')) {
                        b += getCharWidth(charset.indexOf(s.charAt(currentIndex))) + 1;
                        buffer2.append(' ');
                        currentIndex++;
                    }
                } else {
                    while (currentIndex != length && s.charAt(currentIndex) != ' ' && s.charAt(currentIndex) != '\n' && s.charAt(currentIndex) != '\t') {
                        b += getCharWidth(charset.indexOf(s.charAt(currentIndex))) + 1;
                        buffer2.append(s.charAt(currentIndex));
                        currentIndex++;
                    }
                }
                // A token that does not fit ends the line. Only when the line is still empty and
                // the token alone is wider than x is it kept anyway, so the outer loop always
                // advances.
                if (w + b > x) {
                    if (buffer1.toString().length() == 0 && b > x) {
                        // Từ dài hơn cả dòng: đặt riêng một dòng
                        buffer1.append(buffer2.toString());
                    } else {
                        currentIndex = h;
                    }
                    flag = true;
                    continue;
                }
                // Whitespace is not added at the start of a line, so the gap that forced a break
                // does not indent the next line. w and h move only when something is appended.
                if (buffer1.length() != 0 || buffer2.length() > 0 && (buffer2.charAt(0) != ' ' && buffer2.charAt(0) != '\t')) {
                    buffer1.append(buffer2);
                    w += b;
                    h = currentIndex;
                }
                if (currentIndex != length && s.charAt(currentIndex) == '\n') {
                    flag = true;
                    currentIndex++;
                }
            }
            // trim drops whitespace left at the end of the line.
            stringList.addElement(buffer1.toString().trim());
        }
        String[] resultArray = new String[stringList.size()];
        for (int k = 0; k < stringList.size(); k++) {
            resultArray[k] = (String) stringList.elementAt(k);
        }
        return resultArray;
    }
    // Hàm private: Đo pixel width của text (mỗi ký tự cộng 1 pixel khoảng cách, trừ ký tự cuối).
    private static int measureText(String str) {
        // Spacing is added after every char and one is taken back, so the last char has no
        // trailing gap. An empty string measures -1, and chars not in charset count as
        // charWidths[0].
        int i2 = 0;
        int totalWidth = str.length();
        for (int i = 0; i < totalWidth; i++) {
            i2 += getCharWidth(charset.indexOf(str.charAt(i))) + 1;
        }
        return i2 - 1;
    }
    // Hàm private: Map ký tự (char) sang glyph ID trong sheet; alternateSet chọn bộ chữ số và dấu thay thế.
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
    // Hàm private: Lấy chiều rộng ký tự theo index từ table charWidths (fallback base value).
    private static int getCharWidth(int index) {
        // Index 0, the -1 that indexOf returns for a missing char, and any index past the table
        // all give charWidths[0], so the first charset entry shares the fallback width. charWidths
        // must not be empty.
        return index >= charWidths.length || index <= 0 ? charWidths[0] : charWidths[index];
    }
    // Hàm private: Nạp map.psm và dựng lưới routeGrid có viền 1 ô chặn quanh bản đồ.
    private static void loadMap() {
        loadBitmap(new Object().getClass().getResourceAsStream("/map.psm"));
        // bitmapWidth and bitmapHeight are read only after loadBitmap returns. The grid is the
        // bitmap plus a one-cell border, so map cell (x, y) sits at (y + 1) * gridSize + x + 1. A
        // 10 x 8 bitmap gives gridSize 12, gridHeight 10 and 120 cells, all starting at 0 as in
        // any new Java array.
        routeGrid = new short[(gridSize = TraderCanvas.bitmapWidth + 2) * (gridHeight = TraderCanvas.bitmapHeight + 2)];
        // Ô nào không đi được (bit 0 bằng 0) đánh dấu -1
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
            routeGrid[i] = (short) -1;
            routeGrid[(gridHeight - 1) * gridSize + i] = (short) -1;
        }
        for (int i = 0; i < gridHeight; i++) {
            routeGrid[i * gridSize] = (short) -1;
            routeGrid[i * gridSize + gridSize - 1] = (short) -1;
        }
    }
    // Hàm private: Kiểm tra toạ độ (x, yCoord) có đi được dựa vào bit 0 của ô bản đồ.
    private static boolean isPassable(byte x, byte yCoord) {
        // Takes unpadded bitmap coordinates, unlike routeGrid.
        return (TraderCanvas.getPixel(x, yCoord) & 1) == 1;
    }
    // Hàm private: Tìm đường giữa hai ô trên map terrain, trả array byte toạ độ [x,y...].
    // Loang từ đích về điểm xuất phát, rồi dò ngược theo giá trị khoảng cách để dựng đường.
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
}
