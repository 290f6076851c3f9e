/*
 * Static helpers for a game canvas. They draw menu selectors, header and footer bars, a status
 * text panel and an animated scroll bar, and they keep a six-slot ring buffer of key codes. They
 * also hold integer math helpers (log2, random ranges, distance approximations, an 8.8 fixed-point
 * square root, segment tests), load a tile table, slot strings and a sound bank from resources,
 * and start and stop sounds. None of the methods keep state of their own; they read and write
 * static fields on GameCanvas, BattleState and World. The key queue counts on resetKeyQueue
 * zeroing head and tail, and playSound reads GameCanvas.sounds, which loadSoundBank fills.
 */
import com.samsung.util.AudioClip;

import java.io.DataInputStream;

public final class GameUtils
{
    /**
     * In mode 2 the secondary engine shows frame 21 + index, and index 0 moves 2 pixels down.
     * Otherwise indexes 0 to 2 have their own selected and unselected frame pairs, and any other
     * index uses the pair for 3. A selected entry is flushed every call outside mode 2. In mode 2
     * it is flushed only in scene 51, on two of every four frames (frameCount % 4 of 2 or 3),
     * which makes it blink.
     */
    public static void drawSelector(int x, int y, int index, boolean selected) {
        Engine engine = Engine.instance;
        if (GameCanvas.mode == 2) {
            engine = Engine.secondary;
            engine.setFrame(21 + index, true);
            if (index == 0) {
                y += 2;
            }
        } else if (index == 0) {
            engine.setFrame(selected ? 1 : 6, false);
        } else if (index == 1) {
            engine.setFrame(selected ? 4 : 9, false);
        } else if (index == 2) {
            engine.setFrame(selected ? 3 : 8, false);
        } else {
            engine.setFrame(selected ? 2 : 7, false);
        }
        if (selected && (GameCanvas.mode != 2 || (GameCanvas.frameCount % 4 > 1 && GameCanvas.sceneId == 51))) {
            engine.flush();
        }
        engine.spriteDrawer.draw(GameCanvas.graphics, x, y, false, false, engine.flags, 0);
    }

    // Lines are separated by '^'.
    public static int countLines(String str) {
        int count = 1;
        int indexOf = -1;
        while (true) {
            indexOf = str.indexOf(94, indexOf + 1);
            // The search ends on -1 (no more separators) and also on a match at position 0. So
            // "a^b^c" gives 3, but a string that starts with '^' gives 1.
            if (indexOf <= 0) {
                return count;
            }
            count++;
        }
    }

    /**
     * Single player shows header text 99 and more players show 100. blinkTimer runs from 0 to 15
     * and then wraps.
     */
    public static void drawStatusText() {
        int textId;
        if (GameCanvas.playerCount < 2) {
            textId = 99;
        } else {
            textId = 100;
        }
        drawHeaderBar(textId, false);
        GameCanvas.blinkTimer++;
        if (GameCanvas.blinkTimer > 15) {
            GameCanvas.blinkTimer = 0;
        }
        String str = Text.get(BattleState.messageId);
        int width = GameCanvas.bannerImage.getWidth() + 10;
        str = GameCanvas.wrapText(str, width, 223);
        // One spare row is added to the wrapped line count: 2 lines with a row height of 16 give
        // (2 + 1) * 16 = 48 pixels.
        int textHeight = (countLines(str) + 1) * GameCanvas.bannerRowHeights[2];
        // The slide bar is drawn only while scrollPos is below 44. If it has reached 44
        // afterwards, it is pinned at 43.
        if (GameCanvas.scrollPos < 44) {
            Drawing.drawSlideBar(255 - textHeight + 22, textHeight, 50, 2132310789);
            if (GameCanvas.scrollPos >= 44) {
                GameCanvas.scrollPos = 43;
            }
        }
        // The text top sits at 282 - textHeight, so a 48-pixel block starts at y 234 and grows
        // upward as lines are added.
        GameCanvas.drawText(str, width, 262 - textHeight + 20, 9, 1, 1, 0, -1);
        Drawing.drawSprite(5, 286 - GameCanvas.scrollOffset - textHeight + 15, 0);
    }

    /**
     * The clip is reset to the full 240x320 screen first, so earlier clipping cannot cut off the
     * bars. Mode 9 skips the black bars: 24 pixels at the top and 24 or 26 at the bottom,
     * depending on thinFooter.
     */
    public static void drawHeaderBar(int textId, boolean thinFooter) {
        GameCanvas.graphics.setClip(0, 0, 240, 320);
        GameCanvas.graphics.setColor(0);
        if (GameCanvas.mode != 9) {
            GameCanvas.graphics.fillRect(0, 0, 240, 24);
            GameCanvas.graphics.fillRect(0, 320 - (thinFooter ? 24 : 26), 240, thinFooter ? 24 : 26);
        }
        if (textId != -1) {
            // Texts 99, 100 and 219 go at x 232 with different draw arguments; all other texts go
            // at x 8.
            if (textId == 99 || textId == 100 || textId == 219) {
                GameCanvas.drawString(GameCanvas.graphics, Text.get(textId), 232, 313, 2, 12, 0);
            } else {
                GameCanvas.drawString(GameCanvas.graphics, Text.get(textId), 8, 313, 2, 9, 0);
            }
        }
        // With textId 100, text 430 is drawn at x 8 as well as text 100 at x 232.
        if (textId == 100 || BattleState.alert || (GameCanvas.gameType == 6 && (BattleState.messageId == 413 || BattleState.messageId == 402))) {
            GameCanvas.drawString(GameCanvas.graphics, Text.get(430), 8, 313, 2, 9, 0);
        }
    }

    /**
     * Draws a track with a thumb that shows the visible part of the World range from minPos to
     * maxPos, and a knob that bounces across it.
     */
    public static void updateScrollBar() {
        int yOffset = 0;
        if (GameCanvas.gameType == 6) {
            yOffset = 20;
        }
        GameCanvas.slideVisible = ((BattleState.inBattle == 0 && GameCanvas.aiLevel != 99) || BattleState.forceCam)
                && (World.selected == null || World.selected.data.flag == 0) && World.active != null && World.active.isReady()
                && World.minPos != World.maxPos;
        if (GameCanvas.gameType == 6 && BattleState.turnType != 11 && BattleState.turnType != 29) {
            GameCanvas.slideVisible = false;
        }
        if (!GameCanvas.slideVisible) {
            // Out of battle, a hidden bar parks the knob at the middle of the 110-pixel track and
            // sets it to move right next time.
            if (BattleState.inBattle == 0) {
                GameCanvas.slideDirection = true;
                GameCanvas.slideX = GameCanvas.slideLeft + 55;
                return;
            }
            return;
        }
        // The two pixels taken off are the track's one-pixel top and bottom border, which the
        // black fills at slideTop + 1 leave in place.
        int innerHeight = GameCanvas.slideBar.heights[2] - 2;
        GameCanvas.slideLength = 110;
        // In compact wide mode the track is 44 pixels shorter, and the thumb is shifted 22 pixels
        // right so it stays centred on the full track.
        if (BattleState.isCompact() && BattleState.wideMode) {
            GameCanvas.slideLength -= 44;
        }
        int range = World.maxPos - World.minPos;
        // This guards the divisions below against a zero range.
        if (range == 0) {
            range = 1;
        }
        // The view spans 18432 world units starting at -9216. With minPos -36864, maxPos 36864 and
        // a length of 110, thumbLength = 18432 * 110 / 73728 = 27 and thumbStart = slideLeft +
        // 27648 * 110 / 73728 = slideLeft + 41.
        int thumbLength = (18432 * GameCanvas.slideLength) / range;
        int thumbStart = GameCanvas.slideLeft + ((-9216 - World.minPos) * GameCanvas.slideLength) / range;
        if (BattleState.isCompact() && BattleState.wideMode) {
            thumbStart += 22;
        }
        // The thumb is clamped to the track: it is cut at the right end, its start is pulled to
        // slideLeft, it keeps at least 2 pixels, and it never starts past slideLeft + 110.
        if (thumbStart + thumbLength > GameCanvas.slideLeft + 110) {
            thumbLength = (GameCanvas.slideLeft + 110) - thumbStart;
        }
        if (thumbStart < GameCanvas.slideLeft) {
            thumbLength = (thumbStart + thumbLength) - GameCanvas.slideLeft;
            thumbStart = GameCanvas.slideLeft;
        }
        if (thumbLength < 2) {
            thumbLength = 2;
        }
        if (thumbStart - GameCanvas.slideLeft > 110) {
            thumbStart = GameCanvas.slideLeft + 110;
        }
        GameCanvas.graphics.setClip(GameCanvas.slideLeft, GameCanvas.slideTop - yOffset, GameCanvas.slideBar.widths[2], GameCanvas.slideBar.heights[2]);
        GameCanvas.slideBar.draw(GameCanvas.graphics, 2, GameCanvas.slideLeft, GameCanvas.slideTop - yOffset, 0);
        GameCanvas.graphics.setClip(0, 0, 240, 320);
        GameCanvas.graphics.setColor(0);
        // The inside of the track is painted black on both sides of the thumb, so only the thumb
        // span of the track image stays visible.
        GameCanvas.graphics.fillRect(GameCanvas.slideLeft + 1, (GameCanvas.slideTop + 1) - yOffset, (thumbStart - GameCanvas.slideLeft) - 1, innerHeight);
        GameCanvas.graphics.fillRect(thumbStart + thumbLength, (GameCanvas.slideTop + 1) - yOffset, (GameCanvas.slideLeft + GameCanvas.slideBar.widths[2]) - ((thumbStart + thumbLength) + 1), innerHeight);
        int knobWidth = GameCanvas.slideBar.widths[4];
        GameCanvas.slideBar.draw(GameCanvas.graphics, 4, GameCanvas.slideX - ((knobWidth + 1) / 2), GameCanvas.slideTop - yOffset, 0);
        // The knob stays still in World phase 3 or for an active kind 4, unless a battle is
        // running and its subState is not 10.
        if ((World.phase == 3 || (World.active != null && World.active.kind == 4)) && (BattleState.inBattle == 0 || BattleState.subState == 10)) {
            return;
        }
        // The knob moves 9 pixels per call and reverses at slideLeft and at slideLeft + 110.
        GameCanvas.slideX = (GameCanvas.slideDirection ? 9 : -9) + GameCanvas.slideX;
        if (GameCanvas.slideX >= GameCanvas.slideLeft + 110) {
            GameCanvas.slideX = GameCanvas.slideLeft + 110;
            GameCanvas.slideDirection = false;
        } else if (GameCanvas.slideX <= GameCanvas.slideLeft) {
            GameCanvas.slideX = GameCanvas.slideLeft;
            GameCanvas.slideDirection = true;
        }
    }

    public static void resetKeyQueue() {
        GameCanvas.keyA = 0;
        GameCanvas.keyFlags = 0;
        GameCanvas.keyC = 0;
        GameCanvas.keyF = 0;
        GameCanvas.keyE = 0;
        GameCanvas.keyD = 0;
        GameCanvas.heldKey = 0;
        for (int i = 0; i < 6; i++) {
            GameCanvas.keyQueue[i] = 0;
            GameCanvas.keyTimes[i] = 0L;
        }
        GameCanvas.queueHead = 0;
        GameCanvas.queueTail = 0;
    }

    public static boolean enqueueKey(int key) {
        // One of the six slots is always left empty so that a full queue can be told from an empty
        // one, so at most five keys wait.
        if ((GameCanvas.queueTail + 1) % 6 == GameCanvas.queueHead) {
            return false;
        }
        GameCanvas.keyQueue[GameCanvas.queueTail] = key;
        GameCanvas.queueTail = (byte) ((GameCanvas.queueTail + 1) % 6);
        return true;
    }

    public static int dequeueKey() {
        if (GameCanvas.queueTail == GameCanvas.queueHead) {
            // When the queue is empty, the held key is returned, so a key held down keeps
            // reporting.
            return GameCanvas.heldKey;
        }
        int key = GameCanvas.keyQueue[GameCanvas.queueHead];
        GameCanvas.queueHead = (byte) ((GameCanvas.queueHead + 1) % 6);
        return key;
    }

    public static void updateTeamColors() {
        // Slots -1 and -2 get white (0xFFFFFF). Other slots take entry 4 of their
        // TeamData.slotColors row.
        GameCanvas.teamColorA = (GameCanvas.teamSlots[0] == -1 || GameCanvas.teamSlots[0] == -2) ? 16777215 : TeamData.slotColors[GameCanvas.teamSlots[0]][4];
        GameCanvas.teamColorB = (GameCanvas.teamSlots[1] == -1 || GameCanvas.teamSlots[1] == -2) ? 16777215 : TeamData.slotColors[GameCanvas.teamSlots[1]][4];
        GameCanvas.teamTextColor = GameCanvas.contrastColor(GameCanvas.teamColorB);
    }

    /**
     * Binary search over the bit positions. For 1000: 1000 >= 256 gives 8 and a threshold of 4096;
     * 1000 < 4096 gives a threshold of 1024; 1000 < 1024 gives 512; 1000 >= 512 gives 9. Zero and
     * negative values return 0.
     */
    public static int floorLog2(int value) {
        int threshold;
        int result;
        if (value >= 65536) {
            result = 16;
            threshold = 16777216;
        } else {
            threshold = 256;
            result = 0;
        }
        if (value >= threshold) {
            result += 8;
            threshold <<= 4;
        } else {
            threshold >>= 4;
        }
        if (value >= threshold) {
            result += 4;
            threshold <<= 2;
        } else {
            threshold >>= 2;
        }
        if (value >= threshold) {
            result += 2;
            threshold <<= 1;
        } else {
            threshold >>= 1;
        }
        if (value >= threshold) {
            result++;
        }
        return result;
    }

    public static int randomRange(int min, int max) {
        if (max == min) {
            return min;
        }
        if (max < min) {
            int swap = min;
            min = max;
            max = swap;
        }
        // Both ends are included, and reversed bounds are swapped first: (7, 3) returns a value
        // from 3 to 7.
        return (Math.abs(GameCanvas.random.nextInt()) % ((max - min) + 1)) + min;
    }

    // Octagonal approximation of sqrt(dx^2 + dy^2).
    public static int approxHypot(int dx, int dy) {
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        int smaller = dx;
        if (smaller > dy) {
            smaller = dy;
        }
        // The result is max + min * 3/8. For (30, 40): 70 - 15 - 7 + 3 = 51, where the exact
        // length is 50.
        return (((dx + dy) - (smaller >> 1)) - (smaller >> 2)) + (smaller >> 3);
    }

    // Approximates sqrt(dx^2 + dy^2) as (234 * max + 98 * min) / 256.
    public static int approxHypotSlow(int dx, int dy) {
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        int smaller = dx;
        int larger = dy;
        if (dx >= dy) {
            larger = dx;
            smaller = dy;
        }
        // The shift by 8 binds last, after all the sums. As written the factors are 246 for larger
        // and 102 for smaller: (30, 40) gives (9840 + 3060) >> 8 = 50.
        return (larger << 8) + (larger << 3) - (larger << 4) - (larger << 1) + (smaller << 7) - (smaller << 5) + (smaller << 3) - (smaller << 1) >> 8;
    }

    // Distance for 8.8 fixed-point coordinates.
    public static int approxDistance(int dx, int dy) {
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        // (d >> 8) * d is d squared in 8.8. For dx = 3.0 (768) and dy = 4.0 (1024): 2304 + 4096 =
        // 6400, which is 25.0, and isqrt gives 1280, which is 5.0.
        return isqrt(((dx >> 8) * dx) + ((dy >> 8) * dy));
    }

    // Projects the offset onto isometric screen axes before measuring its length.
    public static int isoDistance(int dx, int dy) {
        // screenY + screenY/2 + screenY/4 scales the vertical screen axis by 1.75 before
        // approxHypot.
        int screenY = dy * 368 / 672 + dx * -528 / 1056;
        return approxHypot(dy * 1104 / 672 + dx * 1584 / 1056, screenY + (screenY >> 1) + (screenY >> 2));
    }

    // True when the projection of the point falls strictly between the segment's endpoints.
    public static boolean isOnSameSide(int px, int py, int x1, int y1, int x2, int y2) {
        int dx = x1 - x2;
        int dy = y1 - y2;
        int offset = x2 * px - x1 * px + y2 * py - y1 * py;
        // The two sums are (A - B)·(A - P) and (A - B)·(B - P). Their signs differ only when P
        // projects inside segment AB.
        return dx * x1 + dy * y1 + offset > 0 ^ dx * x2 + dy * y2 + offset > 0;
    }

    /**
     * True if P is an endpoint, or if P projects inside the segment and lies within radius of the
     * line through it.
     */
    public static boolean lineHitsCircle(int px, int py, int x1, int y1, int x2, int y2, int radius) {
        if ((px == x1 && py == y1) || (px == x2 && py == y2)) {
            return true;
        }
        int dx = x1 - x2;
        int dy = y1 - y2;
        int offset = x2 * px - x1 * px + y2 * py - y1 * py;
        if ((dx * x1 + dy * y1 + offset > 0 ^ dx * x2 + dy * y2 + offset > 0)
                && Math.abs(-dy * px + dx * py + x2 * y1 - x1 * y2) <= radius * approxHypot(dx, dy)) {
            return true;
        }
        return false;
    }

    // Newton iteration for the square root of an 8.8 fixed-point value.
    public static int isqrt(int value) {
        if (value == 0) {
            return 0;
        }
        int guess = value;
        while (true) {
            // value / guess is truncated before the * 256. isqrt(6400) runs 3328, 1792, 1280, 1280
            // and returns 1280.
            int next = guess + value / guess * 256 >> 1;
            // Iteration stops once two guesses differ by less than 256, which is one whole unit in
            // 8.8.
            if ((guess >= next ? guess - next : next - guess) < 256) {
                return guess;
            }
            guess = next;
        }
    }

    public static void loadTileTable() {
        try {
            // The resource holds a count byte followed by count records of 67 bytes each. Any
            // exception is swallowed, and the fields keep whatever was set before the failure.
            DataInputStream dataInputStream = new DataInputStream("/f7".getClass().getResourceAsStream("/f7"));
            GameCanvas.stateCount = dataInputStream.readByte();
            GameCanvas.stateTable = new byte[GameCanvas.stateCount * 67];
            dataInputStream.readFully(GameCanvas.stateTable);
            dataInputStream.close();
        } catch (Exception e) {
        }
    }

    public static void loadStrings() {
        // The names array is allocated only once. Slots whose slotIndex is -1 keep their previous
        // name.
        if (GameCanvas.slotNames == null) {
            GameCanvas.slotNames = new String[GameCanvas.slotCount];
        }
        for (int i = 0; i < GameCanvas.slotCount; i++) {
            if (GameCanvas.slotIndex[i] != -1) {
                // Records are 14 bytes from offset 92: a short at the start, then a length byte.
                // slotIndex 3 reads offset 134.
                int offset = 92 + (14 * GameCanvas.slotIndex[i]);
                short s = GameCanvas.readShort(GameCanvas.tableData, offset);
                offset += 2;
                byte length = GameCanvas.tableData[offset];
                GameCanvas.slotNames[i] = SwissPairing.readString(s, length);
            }
        }
    }

    public static void loadSlotTypes() {
        if (GameCanvas.tableData == null) {
            CommandSender.reset();
        }
        for (int i = 0; i < GameCanvas.slotCount; i++) {
            if (GameCanvas.slotIndex[i] != -1) {
                // Only column 0 of each slot's type row is set, from the byte at the slot's own
                // index.
                GameCanvas.slotTypes[i][0] = GameCanvas.tableData[GameCanvas.slotIndex[i]];
            }
        }
    }

    public static String readStringAt(int row, int column) {
        // Cells are 7 bytes each, 16 to a row, from offset 1380. Row 1, column 2 is at 1380 + 18 *
        // 7 = 1506. The string length is the high nibble of the byte after the short.
        int offset = 1380 + (((16 * row) + column) * 7);
        short s = GameCanvas.readShort(GameCanvas.tableData, offset);
        offset += 2;
        return SwissPairing.readString(s, (GameCanvas.tableData[offset] & 255) >> 4);
    }

    public static int findRowWithFlag(int row) {
        // Columns 10 down to 0 are checked for a low nibble of 4 in byte 4 of the cell. The
        // highest match wins, and 8 is returned when none match.
        for (int column = 10; column >= 0; column--) {
            if ((GameCanvas.tableData[(1380 + (((16 * row) + column) * 7) + 2) + 2] & 15) == 4) {
                return column;
            }
        }
        return 8;
    }

    public static void loadSoundBank() {
        // An existing music clip means the bank is already in use, so it is not reloaded.
        if (GameCanvas.music != null) {
            return;
        }
        try {
            DataInputStream dataInputStream = new DataInputStream("/s".getClass().getResourceAsStream("/s"));
            byte[] header = new byte[4];
            dataInputStream.read(header);
            int length = GameUtils2.readLeIntAt(header, 0);
            byte[] offsets = new byte[length * 4];
            dataInputStream.readFully(offsets, 0, length * 4);
            int soundCount = length - 1;
            GameCanvas.sounds = new byte[soundCount + 1][];
            for (int i = 0; i < soundCount; i++) {
                // Each size is the gap between consecutive table entries: offsets 0, 100, 250 give
                // two sounds of 100 and 150 bytes. The array's last slot stays null.
                int size = GameUtils2.readLeIntAt(offsets, (i + 1) * 4) - GameUtils2.readLeIntAt(offsets, i * 4);
                GameCanvas.sounds[i] = new byte[size];
                dataInputStream.readFully(GameCanvas.sounds[i], 0, size);
            }
            dataInputStream.close();
        } catch (Exception e) {
        }
        // This runs even when loading failed.
        CommandSender.start();
    }

    public static void stopMusic() {
        if (GameCanvas.music != null) {
            try {
                GameCanvas.music.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            GameCanvas.music = null;
        }
        GameCanvas.musicStopped = true;
        // Sound 10's bytes are dropped and System.gc is asked to reclaim them.
        if (GameCanvas.sounds != null && GameCanvas.sounds[10] != null) {
            GameCanvas.sounds[10] = null;
        }
        System.gc();
    }

    public static void playSound(int id) {
        if (!GameCanvas.soundEnabled || id < 0 || id >= GameCanvas.sounds.length) {
            return;
        }
        // Sounds are blocked in scene 120 while frameTick is below 4 and key flag 8192 is set.
        if (!(GameCanvas.frameTick >= 4 || (GameCanvas.keyFlags & 8192) == 0 || GameCanvas.sceneId != 120)) {
            return;
        }
        // Ids 0 and 1 pass the range check but are never played.
        if (id == 0 || id == 1) {
            return;
        }
        // Sound 10 is not interrupted during its first 33 seconds.
        if (GameCanvas.music == null || GameCanvas.currentSound != 10 || System.currentTimeMillis() - GameCanvas.soundStartTime >= 33000 || GameCanvas.musicStopped) {
            try {
                stopSound();
                GameCanvas.currentSound = id;
                GameCanvas.music = null;
                // The previous clip is stopped first, and only one clip is tracked at a time.
                // Sound 10 also records its start time, which the 33-second guard above uses.
                GameCanvas.music = new AudioClip(3, GameCanvas.sounds[id], 0, GameCanvas.sounds[id].length);
                GameCanvas.music.play(1, 5);
                if (id == 10) {
                    GameCanvas.musicStopped = false;
                    GameCanvas.soundStartTime = System.currentTimeMillis();
                }
                Thread.sleep(10);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stops only a clip that has a current sound id, and clears that id. The clip object itself
     * stays set.
     */
    public static void stopSound() throws Exception {
        if (GameCanvas.currentSound != -1 && GameCanvas.music != null) {
            GameCanvas.music.stop();
            GameCanvas.currentSound = -1;
        }
    }

    public static int pickByMode(int first, int second, int third) {
        // variant 0 picks first, 1 picks second, and any other value picks third.
        if (GameCanvas.variant == 0) {
            return first;
        }
        if (GameCanvas.variant == 1) {
            return second;
        }
        return third;
    }

    /**
     * Repeated multiplication: intPow(3, 4) = 81. An exponent of 0 or below gives 1, and an int
     * overflow wraps without warning.
     */
    public static int intPow(int base, int exponent) {
        int result = 1;
        for (int i = 0; i < exponent; i++) {
            result *= base;
        }
        return result;
    }
}
