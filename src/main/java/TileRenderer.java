/*
 * Builds two 56x25 grids of short tile cells, gridA and gridB, animates them and draws them in one
 * of three skewed layouts. It also loads a paletted, run-length packed image into intensity tables
 * used for tinting. initTiles copies the two halves of the icon image into int arrays for
 * GameState.setTileImages and calls startSequence, which fills both grids from a frame and the
 * frame four positions away. advanceAnimation then works once 50 ms of GameState.time have passed:
 * it reveals up to 30 queued cells per call and commits the next frame only when the queue is
 * empty. loadImageData must run before applyTint, which reads alphaScale and pixelIndices.
 */
import java.io.DataInputStream;

public final class TileRenderer {

    /** Copies both halves of the icon image into frame arrays and starts the first sequence. */
    public static void initTiles() {
        // Of the eight slots, 3 and 7 stay null. Each small array holds {0, 0, 1}, and each large
        // array holds 21*14 = 294 ARGB pixels followed by width 21, height 14 and 1.
        int[][] tiles = new int[8][];
        tiles[0] = new int[3];
        tiles[0][0] = 0;
        tiles[0][1] = 0;
        tiles[0][2] = 1;
        tiles[1] = new int[297];
        tiles[1][294] = 21;
        tiles[1][295] = 14;
        tiles[1][296] = 1;
        // This copies the top half of the icon image (y 0); the second copy below takes the bottom
        // half (y 14).
        GameState.iconImage.getRGB(tiles[1], 0, 21, 0, 0, 21, 14);
        tiles[2] = new int[3];
        tiles[2][0] = 0;
        tiles[2][1] = 0;
        tiles[2][2] = 1;
        tiles[4] = new int[3];
        tiles[4][0] = 0;
        tiles[4][1] = 0;
        tiles[4][2] = 1;
        tiles[5] = new int[297];
        tiles[5][294] = 21;
        tiles[5][295] = 14;
        tiles[5][296] = 1;
        GameState.iconImage.getRGB(tiles[5], 0, 21, 0, 14, 21, 14);
        tiles[6] = new int[3];
        tiles[6][0] = 0;
        tiles[6][1] = 0;
        tiles[6][2] = 1;
        GameState.setTileImages(tiles);
        // The sequence starts at index 0 with length 2, so it alternates between indices 0 and 1.
        startSequence(0, 2);
    }

    /** Moves to the next frame of the active sequence once 50 ms of game time have elapsed. */
    public static void advanceAnimation(boolean advance) {
        // The update also runs at once when either grid dimension is zero, without waiting for the
        // timer.
        if (GameState.time >= GameState.nextFrameTime || GameState.gridW == 0 || GameState.gridH == 0) {
            int next = nextIndex();
            // The timer, frame index and frame are committed only when the reveal step reports an
            // empty queue; otherwise the same frame is tried again on the next call.
            if (drawGridTiles2(GameState.frames[next], GameState.frames[next][GameState.frames[next].length - 1], advance)) {
                GameState.nextFrameTime = GameState.time + 50L;
                GameState.frameIndex = next;
                GameState.setFrame(GameState.frames[GameState.frameIndex]);
                if (advance)
                    GameState.frameIndex -= 4;
            }
        }
    }

    /** Fills both tile grids from two source buffers. */
    private static void drawGridTiles(byte[] bufA, byte[] bufB) {
        GameState.setFrame(bufA);
        // All 56x25 cells are written. Cells outside gridW x gridH become -1, and both buffers are
        // read with a stride of gridW.
        for (int row = 0; row < 25; row++)
            for (int col = 0; col < 56; col++)
                if (col < GameState.gridW && row < GameState.gridH) {
                    setCell(col, row, bufA[col + row * GameState.gridW], GameState.gridA);
                    setCell(col, row, bufB[col + row * GameState.gridW], GameState.gridB);
                } else {
                    setCell(col, row, -1, GameState.gridA);
                    setCell(col, row, -1, GameState.gridB);
                }
    }

    /** Begins a new animation sequence starting at the given frame index and count. */
    public static void startSequence(int seqStart, int seqLen) {
        GameState.nextFrameTime = GameState.time + 50L;
        GameState.seqStart = seqStart;
        GameState.seqLen = seqLen;
        GameState.frameIndex = GameState.seqStart;
        // The second buffer is the frame four positions ahead while that stays below 8, otherwise
        // four behind; index 2 pairs with 6, and index 5 pairs with 1.
        drawGridTiles(GameState.frames[GameState.frameIndex], GameState.frames[GameState.frameIndex + 4 < 8 ? GameState.frameIndex + 4 : GameState.frameIndex - 4]);
    }

    /** Returns the next frame index in the active sequence, wrapping if needed. */
    public static int nextIndex() {
        // With seqStart 0 and seqLen 2, index 0 goes to 1 and index 1 wraps back to 0.
        return GameState.frameIndex < GameState.seqStart + GameState.seqLen - 1 ? GameState.frameIndex + 1 : GameState.seqStart;
    }

    /** Reveals up to 30 randomly picked queued cells; returns true once the queue is empty. */
    private static boolean drawGridTiles2(byte[] bufA, int bufB, boolean advance) {
        int header, limitX, limitY, pick, x, y;

        // The last three bytes of a frame hold its width, its height and a flag; the caller passes
        // that flag as bufB.
        header = bufA.length - 3;
        limitX = bufA[header];
        limitY = bufA[header + 1];

        // Any flag other than 1 returns false, so that frame is never committed.
        if (bufB == 1) {
            for (int step = 0; step < 30; step++) {
                if (advance) {
                    if (GameState.countA <= 0) return true;
                    pick = GameUtils.randomRange(0, GameState.countA - 1);
                    // Each queue entry packs x in bits 8-15 and y in bits 0-7. advance takes from
                    // queueA into gridB, otherwise from queueB into gridA.
                    x = GameState.queueA[pick] >> 8 & 0xFF;
                    y = GameState.queueA[pick] & 0xFF;
                    if (x < limitX && y < limitY)
                        setCell(x, y, bufA[x + y * limitX], GameState.gridB);
                    else
                        setCell(x, y, -1, GameState.gridB);
                    // Removing an entry shifts the rest of the queue left, so the remaining
                    // entries stay contiguous. true is returned only when a step finds the queue
                    // empty, so a queue of exactly 30 entries needs a second call to report true.
                    for (int j = pick + 1; j < GameState.countA; j++)
                        GameState.queueA[j - 1] = GameState.queueA[j];
                    --GameState.countA;
                } else {
                    if (GameState.countB <= 0) return true;
                    pick = GameUtils.randomRange(0, GameState.countB - 1);
                    x = GameState.queueB[pick] >> 8 & 0xFF;
                    y = GameState.queueB[pick] & 0xFF;
                    if (x < limitX && y < limitY)
                        setCell(x, y, bufA[x + y * limitX], GameState.gridA);
                    else
                        setCell(x, y, -1, GameState.gridA);
                    for (int j = pick + 1; j < GameState.countB; j++)
                        GameState.queueB[j - 1] = GameState.queueB[j];
                    --GameState.countB;
                }
            }
        }
        return false;
    }

    /** Stores a sprite index, tagged with a random variant, into the tile grid. */
    private static void setCell(int col, int row, int spriteIdx, short[] grid) {
        // The low 8 bits hold the sprite index, which also undoes byte sign extension (byte 0x85
        // becomes 133), and bits 8-9 hold a variant from randomRange(0, 2). -1 stays as the empty
        // marker, and the grid stride is 56.
        if (spriteIdx != -1)
            spriteIdx = spriteIdx & 0xFF | GameUtils.randomRange(0, 2) << 8;
        grid[col + row * 56] = (short)spriteIdx;
    }

    /** Renders the visible sprite-tile grid at the given origin. */
    public static void drawTiles(int originX, int originY, int mode, short[] gridBuf) {
        int stepColX, stepColY, stepRowX, stepRowY;

        try {
            int curX, curY, curIdx;

            // Each mode sets a column step and a row step; in mode 1 each column moves (8, -3) and
            // each row moves (6, 2).
            if (mode == 1) {
                stepColX = 8;  stepColY = -3;  stepRowX = 6;  stepRowY = 2;
            } else if (mode == 2) {
                stepColX = 8;  stepColY = -3;  stepRowX = 3;  stepRowY = 3;
            } else {
                stepColX = 6;  stepColY = 2;   stepRowX = -3; stepRowY = 3;
            }

            curX = originX;  curY = originY;  curIdx = 0;

            for (int row = 0; row < 25; row++) {
                int x = curX, y = curY;
                for (int c = 0; c < 56; c++) {
                    short cell = gridBuf[c + curIdx];
                    if (cell != -1) {
                        // Cells off the left edge or too low are skipped while the position still
                        // advances. Once x reaches 240 or the cell is above y 24, the rest of the
                        // row is abandoned.
                        if (x + 11 < 0 || y + 24 >= 320) { x += stepColX; y += stepColY; continue; }
                        if (x >= 240 || y + 5 < 24) break;
                        // Mode 1 always uses variant 1 of the three sprites per index, while the
                        // other modes use the variant stored in the cell.
                        if (mode == 1)
                            GameState.graphics.drawImage(GameState.sprites[(cell & 0xFF) * 3 + 1], x, y, 20);
                        else
                            GameState.graphics.drawImage(GameState.sprites[(cell & 0xFF) * 3 + ((cell & 0x300) >> 8)], x, y, 20);
                    }
                    x += stepColX;
                    y += stepColY;
                }
                curX += stepRowX;
                curY += stepRowY;
                curIdx += 56;
            }
        } catch (Exception ignored) {}
    }

    /** Loads a paletted, run-length packed image resource into per-colour intensity and pixel-index tables. */
    public static void loadImageData(String filename) throws Exception {
        DataInputStream stream;
        int imgWidth, imgHeight, numColors, tmp, bitsPerPixel, mask, alpha, maxAlpha, pixelCount, pos, packed;
        int[] rawColors;

        stream = new DataInputStream(filename.getClass().getResourceAsStream(filename));
        // The header layout is 8 skipped bytes, little-endian width and height, 10 more skipped
        // bytes, one ignored byte, then a one-byte colour count.
        stream.skipBytes(8);
        imgWidth  = GameScreen2.readLeShort(stream);
        imgHeight = GameScreen2.readLeShort(stream);
        stream.skipBytes(10);
        stream.readUnsignedByte(); // unused byte
        numColors = stream.readUnsignedByte();

        // bits becomes the number of bits needed for numColors-1, and mask is 2^bits - 1; 6
        // colours give tmp 5 → 2 → 1 → 0, so bits is 3 and mask is 7.
        bitsPerPixel = 0;
        mask = 1;
        tmp = numColors - 1;
        while (tmp != 0) {
            tmp >>= 1;
            mask <<= 1;
            ++bitsPerPixel;
        }
        mask--;

        rawColors = new int[numColors];
        maxAlpha = 0;
        for (int i = 0; i < numColors; i++) {
            // Each colour is a 4-byte little-endian int. A zero top byte marks it transparent
            // (-1); otherwise its intensity is taken from bits 8-15.
            int c = GameScreen2.readLeInt(stream);
            if ((c & 0xFF000000) == 0)
                alpha = -1;
            else {
                alpha = (c & 0xFF00) >> 8;
                if (maxAlpha < alpha) maxAlpha = alpha;
            }
            rawColors[i] = alpha;
        }

        GameState.alphaScale = new int[numColors];
        for (int i = 0; i < numColors; i++)
            GameState.alphaScale[i] = rawColors[i] == -1 ? -1 : (rawColors[i] << 8) / maxAlpha;

        stream.skipBytes(4);
        pos = 0;
        GameState.pixelIndices = new int[pixelCount = imgWidth * imgHeight];
        while (pos < pixelCount) {
            // Each byte writes (packed >> bits) + 1 pixels of colour (packed & mask); with 3 bits,
            // byte 45 writes 6 pixels of colour 5.
            packed = stream.readUnsignedByte() & 0xFF;
            // high bits hold the repeat count, low bits the colour index
            for (tmp = packed >> bitsPerPixel; tmp-- >= 0; )
                GameState.pixelIndices[pos++] = packed & mask;
        }
        stream.close();
    }

    /** Fills the pixel array with the tint colour scaled by each pixel's intensity. */
    public static void applyTint(int[] srcPixels, int tint) {
        // srcPixels must not be longer than pixelIndices. Transparent entries become 0.
        for (int i = 0; i < srcPixels.length; i++) {
            int alpha = GameState.alphaScale[GameState.pixelIndices[i]];
            // Red and blue are scaled together under the 0xFF00FF mask, and green separately. Tint
            // 0x804020 at intensity 128 gives 0xFF402010, and intensity 256 leaves the tint
            // unchanged.
            if (alpha != -1)
                srcPixels[i] = 0xFF000000
                    | (tint & 0xFF00FF) * alpha >> 8 & 0xFF00FF
                    | (tint & 0xFF00) * alpha >> 8 & 0xFF00;
            else
                srcPixels[i] = 0;
        }
    }
}
