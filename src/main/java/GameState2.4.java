/*
 * Static helpers for a 320×224 Canvas screen. They decode paletted, run-length-packed image
 * resources into RGB Images, read strings from a packed UTF-8 table, step menu values with held
 * keys, and draw text, menus, frames, star ratings and hexagon charts onto the shared
 * screenGraphics. Image loading keeps its palettes in boardCells, and "cup" resources instead
 * leave raw palettes and index bytes in the cup arrays for later use. Text routines treat '^' as a
 * line break: wrapping inserts it, measuring finds the widest segment, and drawing emits one line
 * per segment. screenGraphics, the Actor sprites, the font tables and the string table must be set
 * before the drawing methods run.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameState2 extends Canvas implements Runnable {
    /**
     * Horizontal scale for the slanted hexagon vertices in drawHexagon, as a fixed-point factor
     * where 256 means full length.
     */
    public static int amount;

    /**
     * Added to 5 to give the clip height used for each row in drawOptionList.
     */
    public static int activeSlot;

    /**
     * Reads a header (8 skipped bytes, width, height, 10 skipped bytes, palette count, color
     * count), then palettes of little-endian ARGB ints, then an index encoding type and length,
     * then pixel indices that are mapped through palette aPalette into an int array. Returns the
     * RGB image and records its size in imageWidth/imageHeight. For cup resources it returns null
     * and leaves the raw data in the cup arrays. aPalette must be below the palette count.
     */
    public static Image loadImage(String aResource, final int aPalette, final boolean aFlag) {
        try {
            int colors = 0, rawW, bpp;
            // The name is resolved through String's class, so it must start with '/' to be taken
            // as an absolute resource path.
            final DataInputStream d = new DataInputStream(aResource.getClass().getResourceAsStream(aResource));

            d.skipBytes(8);

            final int w = GameScreens.readUShort(d);
            final int h = GameScreens.readUShort(d);

            d.skipBytes(10);

            rawW = h * w;

            final int[] nesto = new int[rawW];

            final int broj = d.readUnsignedByte(); // number of palettes

            colors = d.readUnsignedByte();

            // A stored count of 0 means 256, which does not fit in a byte.
            colors = colors == 0 ? 256 : colors;

            int offset = 1;

            // provera broja bita
            {
                // Counts the bits needed to index colors-1 while doubling offset; for 16 colors cc
                // goes 15→0 in 4 shifts, giving bpp 4 and offset 16, which becomes mask 15 below.
                // For 256 colors bpp is 8 and the mask 255; for 1 color both are 0.
                int cc = colors - 1;
                bpp = 0;

                while (cc != 0) {
                    cc >>= 1;
                    bpp++;
                    offset <<= 1;
                }
            }

            offset--;

            // In state 5 the existing boardCells rows are overwritten in place, so they must
            // already be at least as many and as long as this resource needs.
            if (gameState != 5) {
                boardCells = new int[broj][];
            }

            // A cup resource is recognised by a 13-character name with "cup" at positions 1–3; the
            // digit at position 4 minus '1' picks the slot, so '1'→0 and '3'→2. The cup arrays
            // must already be long enough for that slot.
            if (aResource.length() == 13) {
                if (aResource.substring(1, 4).equals("cup")) {
                    final int ix = (aResource.charAt(4)) - 49;
                    cupPixels[ix] = new int[broj * colors];
                    cupWidths[ix] = colors;
                }
            }

            // boje
            for (int i = 0; i < broj; i++) {

                if (gameState != 5) {
                    boardCells[i] = new int[colors];
                }

                for (int j = 0; j < colors; j++) {
                    int c = readLittleEndianInt(d);
                    c = (c & 0xFF000000) == 0x0 ? 0x0 : c; // fully transparent becomes 0

                    // Cup palettes are stored flattened: palette i, entry j goes to i*colors+j, so
                    // with 16 colors palette 2, entry 3 lands at 35.
                    boardCells[i][j] = c;

                    if (aResource.length() == 13) {
                        if (aResource.substring(1, 4).equals("cup")) {
                            cupPixels[(aResource.charAt(4)) - 49][i * colors + j] = c;
                        }
                    }
                }
            }

            final int idxType = GameScreens.readUShort(d); // tip indeksa
            final int len = GameScreens.readUShort(d);

            // Cup resources stop here and keep bpp plus the undecoded index bytes. The early
            // return also skips the clearing of boardCells below.
            if (aResource.length() == 13) {
                if (aResource.substring(1, 4).equals("cup")) {
                    final int ix = (aResource.charAt(4)) - 49;
                    cupDepths[ix] = bpp;
                    cupData[ix] = new byte[len];
                    d.readFully(cupData[ix]); // idx
                    d.close();

                    return null;
                }
            }

            // An unrecognised type fills nothing, so every pixel stays 0.
            switch (idxType) {
                case 0x64F0: {
                    // low bits hold the color index, high bits the run length
                    int counter = 0;
                    final int mainLen = h * w;
                    int temar = 0;

                    while (counter < mainLen) {
                        int param = d.readUnsignedByte() & 0xFF;
                        final int c = boardCells[aPalette][param & offset];
                        // The run count is stored one less than the pixels written. With bpp 4,
                        // byte 0x35 gives index 5 and temar 3, and the loop writes 4 pixels.
                        temar = param >> bpp;
                        while (temar >= 0) {
                            --temar;
                            nesto[counter++] = c;
                        }
                    }
                }

                break;

                case 0x27F1: {
                    int counter = 0;
                    final int mainLen = h * w;

                    while (counter < mainLen) {
                        int param = d.readUnsignedByte() & 0xFF; // idx

                        // A byte above 127 starts a run: the next byte is the index and the run
                        // has param-128 pixels, so 0x83 followed by 7 writes three pixels of color
                        // 7. Smaller bytes are one pixel each.
                        if (param > 127) {
                            final int idx = d.readUnsignedByte() & 0xFF;
                            final int c = boardCells[aPalette][idx];

                            for (int temar = param - 128; temar > 0; --temar) {
                                nesto[counter++] = c;
                            }
                        } else {
                            nesto[counter++] = boardCells[aPalette][param];
                        }
                    }
                }

                break;

                case 0x56F2: {
                    int counter = 0;
                    final int mainLen = h * w;
                    int temar = 0;

                    while (counter < mainLen) {
                        temar = d.readUnsignedByte() & 0xFF; // length

                        // Here the high bit marks a literal block of temar-128 index bytes (0x82,
                        // 4, 9 writes colors 4 and 9). Otherwise temar copies of the next index
                        // follow (0x05, 3 writes five pixels of color 3).
                        if (temar > 127) {
                            temar -= 128; // length

                            while (temar > 0) {
                                final int idx = d.readUnsignedByte() & 0xFF;

                                nesto[counter++] = boardCells[aPalette][idx];
                                --temar;
                            }
                        } else {
                            final int idx = d.readUnsignedByte() & 0xFF;
                            final int c = boardCells[aPalette][idx];

                            while (temar > 0) {
                                --temar;
                                nesto[counter++] = c;
                            }
                        }
                    }
                }

                break;

                // Unpacked form: one index byte per pixel.
                case 0x5602:
                    int z = h * w;

                    for (int i = 0; i < z; i++) {
                        final int idx = (d.readUnsignedByte() & 0xFF);
                        nesto[i] = boardCells[aPalette][idx];
                    }
                    break;
            }

            // States 5 and 6 keep the palettes alive; in state 5 the next load reuses them.
            if (gameState != 5 && gameState != 6) {
                boardCells = null;
            }

            d.close();

            imageWidth = w;
            imageHeight = h;

            // Alpha processing is on, so palette entries with zero alpha come out transparent.
            final Image retVal = Image.createRGBImage(nesto, w, h, true);

            System.gc();

            return retVal;

        } catch (final Throwable thrown) {
            // Any failure, such as a missing resource or truncated data, leaves the method as the
            // throwable returned by rethrow.
            throw rethrow(thrown);
        }
    }

    /**
     * itemIds holds byte offsets into stringData, one more entry than there are strings. Each
     * record is 2 leading bytes followed by UTF-8 text, so offsets 10 and 17 give 5 bytes of text
     * from 12. A bare 2-byte record, or any exception such as a bad index, yields null.
     */
    static String getStringAt(final int aIndex) {
        try {
            final int j = itemIds[aIndex + 1] - itemIds[aIndex];

            if ((j - 2) == 0) {
                return null;
            }

            return new String(stringData, itemIds[aIndex] + 2, j - 2, "UTF-8");

        } catch (final Exception e) {
        }

        return null;

    }

    /**
     * Assembles the bytes least significant first, so 0x78 0x56 0x34 0x12 gives 0x12345678. Each
     * mask stops sign extension from the signed readByte.
     */
    static int readLittleEndianInt(final DataInputStream aStream) {
        try {
            return aStream.readByte() & 0xFF | (aStream.readByte() & 0xFF) << 8 | (aStream.readByte() & 0xFF) << 16 | (aStream.readByte() & 0xFF) << 24;
        } catch (final Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public static long elapsedTime = 0L;
    public static long startTime;
    /**
     * loadImage tests this: 5 reuses the palettes, and 5 or 6 keeps them after loading.
     */
    public static int gameState = 1;
    public static Graphics screenGraphics;
    public static boolean paused2 = false;
    public static boolean hasSecondItem = true;

    /**
     * The four cup arrays are indexed by the cup digit slot that loadImage fills.
     */
    static byte[][] cupData;
    static int[][] cupPixels;
    static int[] cupWidths;
    static int[] cupDepths;

    public static Actor currentMenu;
    /**
     * Palettes from the last loadImage call: one row per palette, one ARGB int per color.
     */
    static int[][] boardCells;

    static int imageWidth;
    static int imageHeight;

    public static int[] itemIds;
    public static byte[] stringData;

    public static short[][] tileMap;
    public static byte[] tileData;
    /**
     * Picks the layout rules in drawWrappedTextFull and drawMenuItems.
     */
    public static int screenId;

    public static boolean hasKeyboard;
    public static boolean hasPointer;
    public static int scrollOffset2;

    public static Image backgroundImage;
    public static Image bgImage;
    public static Image checkImage;
    public static Image buttonImage2;
    public static Image normalIcon;
    public static Image bankPalette;
    public static int mode;

    public static byte[] itemIndices;
    public static byte[] itemCounts;
    public static byte[] itemLimits;

    public static int clipWidth;
    public static int clipHeight;
    static int clipLeft;
    static int clipRight;
    /**
     * Used as the current x position of the scrolling message in drawScrollingMessageAt.
     */
    public static int maxPages;

    public static int cursorPixel;
    /**
     * One six-vertex polygon per slot for drawHexagon; all slots are read with the length of slot
     * 0.
     */
    public static int[][] polyX;
    public static int[][] polyY;
    public static int altPage;
    public static int animStep2;
    public static int pendingAction;
    public static int lastTextWidth;
    public static boolean changed;
    public static int buttonState;
    static byte[] fontMetrics;
    static byte[] fontOffsets;

    public static byte[] vertexIndexA;
    public static byte[] vertexIndexB;

    public static String[][] itemNames;
    public static byte[][] cardImages;

    public static int stepValue(final int aDecKey, final int aIncKey, final int aValue, final int aCount, final boolean aMarkChanged) {
        return stepValueAndUpdate(aDecKey, aIncKey, aValue, aCount, aMarkChanged, true);
    }

    /**
     * If both keys are held, the decrease key wins. The new value goes through
     * GameScreens.wrapIndex with aCount. changed is only ever set here, never cleared, and nothing
     * changes when neither key is held.
     */
    public static int stepValueAndUpdate(final int aDecKey, final int aIncKey, final int aValue, final int aCount, final boolean aMarkChanged, final boolean aSync) {
        int val = aValue;

        if (isKeyHeld(aDecKey) || isKeyHeld(aIncKey)) {
            if (isKeyHeld(aDecKey)) {
                val = aValue - 1;
            } else {
                val = aValue + 1;
            }

            val = GameScreens.wrapIndex(val, aCount);

            changed |= aMarkChanged;

            if (aSync) {
                GameScreens.syncSelection();
            }
        }

        return val;
    }

    public static void drawIcon(final int x, final int y, final int aType) {
        // The clip is one icon's size at (x, y), so only that area of the image is drawn; aType 1
        // picks buttonImage2.
        screenGraphics.setClip(x, y, clipWidth, clipHeight);

        if (aType == 1) {
            screenGraphics.drawImage(buttonImage2, x, y, 0);
        } else {
            screenGraphics.drawImage(normalIcon, x, y, 0);
        }
    }

    /**
     * Draws 124 one-pixel lines from y 42 down to 165, forming a widening trapezoid. At the top a
     * line runs from x 89 for 139 px, and at the bottom from x 73 for 173 px. The color runs from
     * (32,33,37) to (3,72,232), since the integer divisions truncate.
     */
    static void drawGradientBar(final Graphics g, final int r1, final int g1, final int b1, final int r2, final int g2, final int b2, final int aDirection, final int aSteps) {
        int y = 0;
        int right;
        int xo;

        for (int i = y; i < y + 124; i++) {
            int v2 = i - y;
            xo = 17 - ((v2 * 17) / 124) + 72;

            int k = 34 * (124 - v2) / 124;

            right = 173 - k;
            final int r = 32 + (v2 * -30 / 124);
            final int gr = 33 + (v2 * 40 / 124);
            final int b = 37 + (v2 * 197 / 124);

            g.setColor(r, gr, b);

            for (int j = 0; j <= 0; j++) {
                g.drawLine(xo, 42 + i + j, xo + right, 42 + i + j);
            }
        }
    }

    /**
     * Three full-width strips: a 1 px line at aStartY, a band aOffset tall below it, and another 1
     * px line, for a total height of aOffset+2.
     */
    static void drawDivider(final Graphics g, final int aStartX, final int aStartY, final int aEndX, final int aEndY, final int aOffset, final int aColor) {
        GameRenderer.fillAlphaRect(g, 0xAAFFFFFF, 0, aStartY, 320, 1);
        GameRenderer.fillAlphaRect(g, 0xA23A2, 0, aStartY + 1, 320, aOffset);
        GameRenderer.fillAlphaRect(g, 0xAAFFFFFF, 0, aStartY + 1 + aOffset, 320, 1);
    }

    protected static void drawScrollingMessage(final String aMessage) {
        drawScrollingMessageAt(aMessage, 0, 208, 320, 16);
    }

    /**
     * Redraws the bottom bar and draws the message at x = maxPages, moving it 2 px left per call.
     * With text 100 px wide, the position restarts at clipRight (318) once maxPages drops below
     * -100. A null message draws nothing and does not move the text.
     */
    protected static void drawScrollingMessageAt(final String aMessage, final int aX, final int aY, final int aWidth, final int aHeight) {
        if (aMessage == null) {
            return;
        }

        screenGraphics.setClip(0, 0, 320, 224);
        screenGraphics.setColor(3482694);
        screenGraphics.fillRect(0, 206, 320, 2);
        screenGraphics.setColor(5257064);
        screenGraphics.drawLine(0, 206, 320, 206);
        clipLeft = 0;
        clipRight = 318;
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 208, 320, 16);
        lastTextWidth = drawText(screenGraphics, aMessage, maxPages, 216, 2, 17, 8);
        maxPages -= 2;

        if (maxPages + lastTextWidth < 0) {
            maxPages = clipRight;
        }
    }

    public static int drawWrappedText(final String aText, final int x, final int y, final int aLineSpacing, final int aClipX2, final int aAnchor, final int aRightX, final int aMaxLines) {
        return drawWrappedTextFull(aText, x, y, aLineSpacing, aAnchor, aRightX, aMaxLines, false, false);
    }

    public static int drawWrappedTextFull(final String aText, final int x, final int y, final int aLineSpacing, final int aAnchor, final int aRightX, final int aMaxLines, final boolean aBlankSeparation, final boolean aUniformSpacing) {

        final int width = measureTextWidth(aText);

        int anchor = x;

        // Bit 0x4 right-aligns and bit 0x2 centers on x, clamped to 17 at the left; centering 100
        // px of text on 160 gives 110.
        if ((aAnchor & 0x4) != 0) {
            anchor = x - width;
        } else if ((aAnchor & 0x2) != 0) {
            anchor = x - (width >> 1);
        }

        if (anchor < 17) {
            anchor = 17;
        }

        final String text;

        if (aText != getStringAt(686)) {
            text = GameScreens.truncateText(aText, anchor, 303); // right margin
        } else {
            text = aText;
        }

        // Unless uniform spacing is asked for, spacing is scaled by 4/3, so 12 becomes 16.
        final int lineSpacing = aUniformSpacing ? aLineSpacing : (aLineSpacing << 2) / 3;

        // A null from truncation draws nothing and reports 0 lines.
        if (text == null) {
            return 0;
        }

        final int len = text.length();

        int currentStartOffset = 0;
        int endOffset = 0;
        int lineCount = 0;
        int descLine = 0;
        int leftIndent = 0;

        int currentX = x;
        int currentY = y;

        // Each segment up to the next '^' (or space when aBlankSeparation is set) is one line, and
        // two separators in a row give an empty line. lineCount counts every segment, even those
        // not drawn.
        while (currentStartOffset < len) {
            endOffset = text.indexOf(aBlankSeparation ? 32 : 94, currentStartOffset);
            endOffset = endOffset == -1 ? len : endOffset;

            // Only lines with y strictly between 0 and 224 are drawn.
            if (currentY > 0) {
                if (currentY < 224) {
                    String subText = text.substring(currentStartOffset, endOffset);

                    if ((screenId == 119) || (screenId == 121) || (screenId == 113) || (screenId == -1)) {
                        // descLine counts the dash lines before this one, so this adds the
                        // application property keyed by string 999 to the second dash line of a
                        // text longer than 300 characters, on every description screen except 121.
                        if (descLine == 1 && screenId != 121) {
                            if (text.length() > 300 && subText != null && !subText.equals("") && (subText.trim().charAt(0) == '-')) {
                                final StringBuffer sb = new StringBuffer();

                                sb.append(subText).append(" ").append(((MIDlet) GloftRF11.instance).getAppProperty(getStringAt(999)));
                                subText = sb.toString();
                            }
                        }

                        leftIndent = 0;

                        // lines starting with '-' are drawn indented
                        if (subText.length() != 0 && subText.charAt(0) == '-') {
                            leftIndent = 8;
                            subText = subText.substring(1, subText.length());
                        }
                    }

                    if ((screenId == 119) || (screenId == 121) || (screenId == 113) || (screenId == -1)) {
                        // Description screens draw only between y 63 and 187 minus twice
                        // fontMetrics[2].
                        if (currentY >= 63 && currentY <= 187 - (fontMetrics[2] << 1)) {

                            if ((screenId == 113) || (screenId == 119) || (screenId == 121)) {
                                drawText(screenGraphics, subText, currentX, currentY, 2, screenId == 121 ? 1 : 2, leftIndent);
                            } else {
                                drawText(screenGraphics, subText, currentX, currentY, 2, 1, 0);
                            }
                        }
                    } else {
                        int color = 2;
                        if (!hasKeyboard || !hasPointer) {
                            if (screenId == 113) {
                                color = 1;
                            }
                        }
                        // With a line limit, only lines from cursorPixel to cursorPixel +
                        // spacing*(aMaxLines-1) are drawn: for 50, 16 and 3 that is y 50 to 82. -1
                        // means no limit.
                        if (aMaxLines != -1) {
                            if (currentY >= cursorPixel && currentY <= cursorPixel + (lineSpacing * (aMaxLines - 1))) {
                                drawText(screenGraphics, subText, currentX, currentY, color, aAnchor, aRightX);
                            }
                        } else {
                            drawText(screenGraphics, subText, currentX, currentY, color, aAnchor, aRightX);
                        }
                    }
                }
            }

            // Counted after the line is drawn, so a line sees only the dash lines above it.
            if ((screenId == 119) || (screenId == 121) || (screenId == 113) || (screenId == -1)) {
                final String subText = text.substring(currentStartOffset, endOffset);

                if (subText != null && !subText.equals("") && (subText.trim().charAt(0) == '-')) {
                    descLine++;
                }
            }

            currentY += lineSpacing;
            currentStartOffset = endOffset + 1;
            lineCount++;
        }

        return lineCount;
    }

    static int measureTextWidth(String aText) {
        return measureMaxLineWidth(aText, 2);
    }

    /**
     * Without '^' this is one measureText call; with it, the result is the widest measured segment
     * between the marks.
     */
    static int measureMaxLineWidth(final String aText, final int aOption) {
        final int text_length = aText.length();
        int startOffset = 0;
        int testWidth = 0;
        String tmp;

        if (aText.indexOf('^') != -1) {
            for (int i = 0; i < text_length; i++) {
                if (aText.charAt(i) == '^' || i == text_length - 1) {
                    tmp = "";

                    if (startOffset < i) {
                        tmp = aText.substring(startOffset, i);
                    }

                    int lineLen = GameRenderer.measureText(tmp, aOption);

                    if (testWidth < lineLen) {
                        testWidth = lineLen;
                    }

                    startOffset = i + 1;
                }
            }

            return testWidth;
        } else {
            return GameRenderer.measureText(aText, aOption);
        }
    }

    static String wrapText(final String aText, final int aLineWidth) {
        return insertLineBreaks(aText, aLineWidth, 2);

    }

    /**
     * The first pass normalises '^' marks and leaves doubled '^^' alone, since each of the pair is
     * skipped by one of the neighbour checks. The second pass grows each line until its measured
     * width reaches aMaxWidth or it meets an existing '^', backs up to a space, and appends the
     * line plus '^'.
     */
    private static String insertLineBreaks(String aText, final int aMaxWidth, final int aCharSet) {
        int currentStart = 0;
        int currentEnd = 1;

        String result = "";
        String previousSubText;
        String remainder;

        int i = 0;

        // a single '^' next to a space is removed, one between two words is kept
        while (i < aText.length()) {
            if (i != 0 && i != (aText.length() - 1)) {
                if (aText.charAt(i - 1) != '^') {
                    if (aText.charAt(i) == '^') {
                        if (aText.charAt(i + 1) != '^') {
                            final String str = aText.substring(0, i);
                            remainder = aText.substring(i + 1, aText.length());
                            previousSubText = "";

                            if (aText.charAt(i - 1) != ' ' && aText.charAt(i + 1) != ' ') {
                                previousSubText = "^";
                                i++;
                            }

                            aText = str + previousSubText + remainder;
                            continue;
                        }
                    }
                }
            }

            i++;
        }

        int textWidth;

        do {
            textWidth = GameRenderer.measureText(aText.substring(currentStart, currentEnd), aCharSet);

            if (textWidth < aMaxWidth && aText.charAt(currentEnd) != '^') {
                currentEnd++;
            } else {
                if (aText.charAt(currentEnd) != '^') {
                    if (aText.charAt(currentEnd) == ' ') {
                        --currentEnd;
                    }

                    // step back to the last space of the line
                    while (currentEnd >= 0 && aText.charAt(currentEnd) != ' ' && aText.substring(currentStart, currentEnd).indexOf(' ') != -1) {
                        --currentEnd;
                    }
                }

                result += aText.substring(currentStart, currentEnd) + "^";

                // The next line starts after the break character, so the space or '^' found there
                // is not repeated.
                currentStart = currentEnd + 1;
                currentEnd = currentStart + 1;
            }
        } while (currentEnd < aText.length());

        final int vLen = aText.length();

        remainder = aText.substring(currentStart, vLen);

        aText = result + remainder;

        return aText;
    }

    public static void drawCaption(final int aOption, int aColor, final String aType, final int aWidth, final int aHeight, final int aStyle) {
        screenGraphics.setClip(0, 0, 320, 224);
        // The second argument is used as the caption's y position, moved down 5 px; the text is
        // drawn at x 160.
        aColor += 5;

        drawText(screenGraphics, aType, 160, aColor, 1, 2, 0);
    }

    public static void drawOptionsPanel(final int aIndex, final int aSelection) {
        drawOptionList(aIndex, aSelection, 183);
    }

    public static void drawOptionList(final int aIndex, final int aSelection, final int aY) {
        try {
            int y0 = 0;

            drawBorderedFrame(aIndex, 85, aY - 25);

            screenGraphics.setColor(13421772);
            int v1;

            // The row count is itemLimits minus itemCounts for the list. Names come through
            // itemIndices with 6 slots per list, offset by aSelection.
            for (int y = y0; y < itemLimits[aIndex] - itemCounts[aIndex]; y++) {
                screenGraphics.setClip(85, aY - 40, 235, activeSlot + 5);
                y0 = itemLimits[aIndex] - itemCounts[aIndex];

                // Centers the rows 13 px apart around aY-23: with 2 rows, row 0 is 6 px above and
                // row 1 is 6 px below.
                v1 = (aY - 20 - 3) + 13 * ((y << 1) - y0 + 1) / 2;

                drawText(screenGraphics, itemNames[aIndex][itemIndices[aIndex * 6 + y + aSelection + 3 - itemLimits[aIndex]]], 110, v1 + 10 + fontOffsets[2], 2, 9, 1);
            }

            // Frame 36 marks selection 3; any other selection shows frame 35.
            Actor.menuActor.sprite.paintFrame(screenGraphics, aSelection == 3 ? 36 : 35, 0, 193, 159, 0, 0);

        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    public static void drawMenuItems(final Graphics g, final int x, int y,
        final int len, final int aSelectedIndex, final int[] aItems, final int aOffset) {
        // Rows are 30 px apart for two items and 29 px otherwise.
        final int ySpacing = len == 2 ? 4 : 3;
        g.setClip(0, 0, 320, 224);

        int i = 0;

        // These screens start at scrollOffset2, so the first rows are skipped, although y still
        // starts at the given value.
        final boolean is_tip = (screenId == 101 || screenId == 3 || screenId == 500 || screenId == 137 || screenId == 141) ? true : false;

        if (is_tip) {
            i += scrollOffset2;
        }

        for (; i < len; i++) {
            // On screen 101, item 4 is hidden without a second item and item 3 while no dialog is
            // open. A skipped row does not advance y.
            if (!hasSecondItem && screenId == 101 && i == 4) {
                continue;
            } else if (!Dialog.isOpen() && screenId == 101 && i == 3) {
                continue;
            }

            if (animStep2 != aSelectedIndex) {
                animStep2 = aSelectedIndex;
            }

            if (hasSecondItem && screenId == 101 && i == 4) {
                Actor.badgeActor.sprite.paintAnimFrame(g, 230, y, false, false, Actor.badgeActor.frameIndex, 0);
                Actor.badgeActor.advanceFrame();
            }

            if (i == aSelectedIndex) {
                // Selected row: frame 98 while an action is pending on screen 101, frame 97 on
                // screen 3 or screen 124 in mode 3, and the animated cursor otherwise. Unselected
                // rows use frame 12.
                if (screenId == 101 && pendingAction != -1) {
                    Actor.menuActor.sprite.paintFrame(g, 98, 0, 94, y, 0, 0);

                } else {
                    if (screenId != 3 && (screenId != 124 || mode != 3)) {
                        Actor.cursorActor.sprite.paintAnimFrame(g, 94, y, false, false, Actor.cursorActor.frameIndex, 0);
                    } else {
                        Actor.menuActor.sprite.paintFrame(g, 97, 0, 94, y, 0, 0);
                    }
                }
            } else {
                Actor.menuActor.sprite.paintFrame(g, 12, 0, 94, y, 0, 0);
            }

            final int textY = y + fontMetrics[1] / 2;

            final boolean checked = (screenId == 101 && i == 3);
            final String text = getStringAt(aItems[i]);

            // Selected text is shifted 2 px left, and item 3 on screen 101 gets an extra 3 in the
            // last drawText argument to make room for the check image.
            drawText(g, text, aSelectedIndex == i ? aOffset + x - 2 : aOffset + x, textY, 1, 2, checked ? 3 : 0);

            if (checked) {
                Dialog.drawImage(g, checkImage, 65 + x, textY, 0);
            }

            y += ySpacing + 26;
        }

        // The cursor animation advances once per call, not once per row; any pending action runs
        // after drawing.
        Actor.cursorActor.advanceFrame();

        GameFlow.processPendingAction();
    }

    public static void drawBox(final int x1, final int y1, final int x2, final int y2) {
        // The last two arguments are width and height, not corner coordinates.
        drawFramedBox(x1, y1, x2, y2, 0x352446, 0x503768);
    }

    private static void drawFramedBox(int x, int y, int width, int height, int aSelectedBorderColor, int aUnselectedBorderColor) {
        screenGraphics.setColor(0x352446);

        screenGraphics.fillRect(x, y, width, 3);
        screenGraphics.fillRect(x, y, 3, height);
        screenGraphics.fillRect(x, y + height - 3, width, 3);
        screenGraphics.fillRect(x + width - 3, y, 3, height);

        x++;
        y++;
        // Turns width and height into right and bottom coordinates of an inner line inset by 1.
        // For x 10 and width 50, the outer border spans 10–59 and the inner line runs from 11 to
        // 58.
        width += x - 3;
        height += y - 3;
        screenGraphics.setColor(0x503768);

        screenGraphics.drawLine(x, y, width, y);
        screenGraphics.drawLine(x, y, x, height);
        screenGraphics.drawLine(width, y, width, height);
        screenGraphics.drawLine(x, height, width, height);
    }

    protected static void drawRatingBar(final int x, final int y, final int aValue, final int aUnselectedColor) {
        drawStars(x, y, aValue, 5, false);
    }

    /**
     * aNumber is a percentage converted to half-star steps from 0 to 2*aMax+1. For 50 of 5 stars,
     * 550/100 = 5: stars 0–1 are full (frame 18), star 2 is half (19) and stars 3–4 are empty
     * (20). 100 gives 11, so all are full. Stars are 11 px apart.
     */
    private static void drawStars(final int x, int y, final int aNumber, final int aMax, final boolean aLeftToRight) {
        y -= 1;

        // number of half stars for a percentage value
        final int idx = (aNumber * ((aMax << 1) + 1)) / 100;

        for (int i = 0; i < aMax; i++) {
            if (idx <= (i << 1)) {
                Actor.menuActor.sprite.paintAnimFrame(screenGraphics, x + i * 11, y, false, false, 20, 0);
            } else if (idx >= ((i + 1) << 1)) {
                Actor.menuActor.sprite.paintAnimFrame(screenGraphics, x + i * 11, y, false, false, 18, 0);
            } else {
                Actor.menuActor.sprite.paintAnimFrame(screenGraphics, x + i * 11, y, false, false, 19, 0);
            }
        }
    }

    public static void drawShape(final int aPaletteIndex, final int aControlIndex, final int x, final byte[] y, final int width, final int aStride, final int aMode) {
        // x becomes aPaletteIndex, y becomes aControlIndex, the byte array is the values, the slot
        // is aStride and the color is aMode.
        drawShapeInternal(aPaletteIndex, aControlIndex, 2, y, 0, aStride, aMode, 2147445772);
    }

    private static void drawShapeInternal(final int x, final int y, final int aScale, final byte[] aValues, final int aOffset, final int aSlot, final int aColor, final int aFlags) {
        drawHexagon(x, y, aValues, aOffset, aSlot, aColor);
    }

    public static void drawHexagon(final int x, final int y, final byte[] aValues, final int aOffset, final int aSlot, final int aColor) {
        int topLevel;
        int bottomLevel;
        int upperLeftLevel;
        int upperRightLevel;
        int lowerRightLevel;
        int lowerLeftLevel;

        // The two cardImages arrays are matched by identity and read through vertexIndexA with
        // ratingBracket; any other array uses vertexIndexB with levelBracketSix. Each level is 7
        // minus the bracket.
        if (aValues == cardImages[0] || aValues == cardImages[1]) {
            final byte[] indices = vertexIndexA;

            topLevel = 7 - GameRenderer.ratingBracket(aValues[aOffset + indices[0]]);
            bottomLevel = 7 - GameRenderer.ratingBracket(aValues[aOffset + indices[1]]);
            upperLeftLevel = 7 - GameRenderer.ratingBracket(aValues[aOffset + indices[2]]);
            upperRightLevel = 7 - GameRenderer.ratingBracket(aValues[aOffset + indices[3]]);
            lowerRightLevel = 7 - GameRenderer.ratingBracket(aValues[aOffset + indices[4]]);
            lowerLeftLevel = 7 - GameRenderer.ratingBracket(aValues[aOffset + indices[5]]);
        } else {
            final byte[] indices = vertexIndexB;

            topLevel = 7 - GameRenderer.levelBracketSix(aValues[aOffset + indices[0]]);
            bottomLevel = 7 - GameRenderer.levelBracketSix(aValues[aOffset + indices[1]]);
            upperLeftLevel = 7 - GameRenderer.levelBracketSix(aValues[aOffset + indices[2]]);
            upperRightLevel = 7 - GameRenderer.levelBracketSix(aValues[aOffset + indices[3]]);
            lowerRightLevel = 7 - GameRenderer.levelBracketSix(aValues[aOffset + indices[4]]);
            lowerLeftLevel = 7 - GameRenderer.levelBracketSix(aValues[aOffset + indices[5]]);
        }

        polyX[aSlot][0] = x;
        // Each vertex lies (9-level)*7/4 px from the center, and the four slanted ones are scaled
        // by amount and altPage over 256. A level of 4 gives 8 px, and with amount 222 the x
        // offset is 8*222>>8 = 6.
        polyY[aSlot][0] = y - (9 - topLevel) * 7 / 4;
        polyX[aSlot][1] = x + ((9 - upperRightLevel) * 7 / 4 * amount >> 8);
        polyY[aSlot][1] = y - ((9 - upperRightLevel) * 7 / 4 * altPage >> 8);
        polyX[aSlot][2] = x + ((9 - lowerRightLevel) * 7 / 4 * amount >> 8);
        polyY[aSlot][2] = y + ((9 - lowerRightLevel) * 7 / 4 * altPage >> 8);
        polyX[aSlot][3] = x;
        polyY[aSlot][3] = y + (9 - bottomLevel) * 7 / 4;
        polyX[aSlot][4] = x - ((9 - lowerLeftLevel) * 7 / 4 * amount >> 8);
        polyY[aSlot][4] = y + ((9 - lowerLeftLevel) * 7 / 4 * altPage >> 8);
        polyX[aSlot][5] = x - ((9 - upperLeftLevel) * 7 / 4 * amount >> 8);
        polyY[aSlot][5] = y - ((9 - upperLeftLevel) * 7 / 4 * altPage >> 8);

        screenGraphics.setColor(aColor);

        // The modulo joins the last vertex back to the first, closing the hexagon.
        for (int i = 0; i < polyX[0].length; i++) {
            screenGraphics.drawLine(
                    polyX[aSlot][i % polyX[0].length],
                    polyY[aSlot][i % polyX[0].length],
                    polyX[aSlot][(i + 1) % polyX[0].length],
                    polyY[aSlot][(i + 1) % polyX[0].length]
                );
        }
    }

}
