/*
 * Static helpers for one game screen, in three groups. First, staged loading steps: tick,
 * stepLoading and stepState each run the single step selected by Game.state, and a step can
 * decrement Game.state to be selected again after the state is advanced by one. Second, resource
 * parsing into shared Game fields: the string table, the packed "/a" sections and little-endian
 * integers. Third, drawing and battle-setup routines that read and write the shared Game, Battle
 * and Unit state. The drawing routines work on Game.graphics and mostly reset the clip to the
 * 240x320 screen themselves.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen2 {

    /**
     * Draws the loading panel while Game.elapsed counts steps. The first call, with elapsed still
     * 0, only blanks the screen. After that it draws a boxed caption from text 317 and a progress
     * bar fed with Game.elapsed.
     */
    public static void drawStatus() {
        // The black fill comes before the early return, so even the first call leaves a blank
        // screen rather than the previous frame.
        Renderer.fillScreen(0);
        if (Game.elapsed == 0) {
            return;
        }
        Game.graphics.setClip(0, 0, 240, 320);
        // This is a one-shot background fill with colour 29238. Clearing the flag means later
        // frames only repaint the box and bar over that background.
        if (Game.needsRedraw) {
            Renderer.fillScreen(29238);
            Game.needsRedraw = false;
        }

        // The box is centred on the 240-pixel-wide screen: 19 + 202 + 19 = 240.
        drawBox(19, 99, 202, 42);
        Game.drawText(Game.graphics, Text.get(317), 120, 114, 2, 18,
                0);
        if (Game.elapsed != 0) {
            // The bar is also centred: it starts at x 65 and is 110 wide, leaving 65 on each side.
            Hud.drawProgressBar(65, 128, 110, Game.elapsed,
                    104);
        }
    }

    /**
     * Performs one loading step per call, chosen by Game.state. An exception from any step is
     * printed and swallowed, so the loop that calls this keeps running. In that case the
     * Game.elapsed increment at the end is skipped, because it sits inside the same try.
     */
    public static void tick() {
        try {
            switch (Game.state) {
                case 1: 
                    try {
                        // An interrupted sleep is caught on its own, so the rest of this step
                        // still runs.
                        Thread.sleep(50L);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                    // Worked trace: stepCount 0..19 calls initEntry(0)..initEntry(19), and each
                    // call decrements the state so case 1 is chosen again. On the 21st visit
                    // stepCount is 20, so entities are linked, the counter is reset for later
                    // reuse and the state jumps to 22.
                    if (Game.stepCount < 20) {
                        Game.state--;
                        initEntry(Game.stepCount++);
                    } else {
                        linkEntities();
                        Game.stepCount = 0;
                        Game.state = 22;
                    }
                    break;
                case 23: 
                    Game.nextScreen = 101;
                    Game.setScreen(5);
                    Session.sendCommand(101);
                    break;
                // Every state not listed here only runs the garbage collector and pauses 50 ms, so
                // those states act as delays in the sequence.
                default:
                    System.gc();
                    Thread.sleep(50L);
                    break;
            }
            Game.elapsed++;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A second loading sequence with the same 20-entry page loop in case 1. State 23 parses
     * sections 2 to 8 of "/a" and builds the team maps. State 25 saves and resets the game. State
     * 27 loads the menu image and switches to screen 5. Game.timer advances only while Game.inGame
     * is set.
     */
    public static void stepLoading() {
        try {
            byte data[];
            switch (Game.state) {
                case 1: 
                    try {
                        Thread.sleep(50L);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                    if (Game.stepCount < 20) {
                        Game.state--;
                        initEntry(Game.stepCount++);
                    } else {
                        linkEntities();
                        Game.stepCount = 0;
                        Game.state = 22;
                    }
                    break;
                case 23: 
                    // The buffer is fixed at 900 bytes, so every offset that loadSection derives
                    // from the header must fall inside it.
                    data = new byte[900];
                    Session.readResource("/a", data);
                    // Sections 2 to 8 are read here; sections 0 and 1 are read by stepState case
                    // 27.
                    loadSection(data, 2);
                    loadSection(data, 3);
                    loadSection(data, 4);
                    loadSection(data, 5);
                    loadSection(data, 6);
                    loadSection(data, 7);
                    loadSection(data, 8);
                    // rowMap and colMap each hold two 16-entry halves, one per team, indexed as
                    // team * 16 + slot in swapCells. Each half starts as the identity 0..15, so
                    // entry id + 16 holds id, not id + 16.
                    Game.rowMap = new byte[32];
                    Game.colMap = new byte[32];
                    Game.flags = new byte[12];
                    for (byte id = 0; id < 16; id++) {
                        Game.colMap[id] = id;
                        Game.rowMap[id] = id;
                        Game.colMap[id + 16] = id;
                        Game.rowMap[id + 16] = id;
                    }
                    // flags holds six entries per team, the same team * 6 layout that initTable
                    // uses, and all twelve start at -1.
                    for (byte id = 0; id < 6; id++) {
                        Game.flags[id] = -1;
                        Game.flags[id + 6] = -1;
                    }
                    break;
                case 25: 
                    // The dialog object is created once and then reused; only its kind and text
                    // are reloaded on later visits.
                    if (Game.dialog == null) {
                        Game.dialog = new Page();
                    }
                    Game.dialog.kind = 23;
                    Game.dialog.load(Text.get(549));
                    // Persisting comes before Grid.resetGrid and resetGameFlags, so whatever
                    // persistGame reads is still the state from before the reset.
                    Storage.persistGame(false);
                    Grid.resetGrid();
                    resetGameFlags();
                    Game.setLoaded(false);
                    break;
                case 27: 
                    // Dropping the old reference before loading lets the previous menu image be
                    // collected while the new one is decoded.
                    Game.menuImage = null;
                    Game.menuImage = Game.loadImage("/m8", 0);
                    Game.setScreen(5);
                    Game.selectedIndex = 1;
                    break;
                default:
                    System.gc();
                    Thread.sleep(50L);
                    break;
            }
            if (Game.inGame) {
                Game.timer++;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Restores the board-related Game fields to their starting values. loadStep is written as 0
     * and then as 1, so it ends at 1.
     */
    private static void resetGameFlags() {
        Game.mapWidth = 1;
        Game.loadStep = 0;
        Game.skillLevel = 6;
        Game.minRow = 0;
        Game.maxRow = 2;
        Game.minCol = 4;
        Game.loadStep = 1;
        Game.maxCol = 0;
        Game.pendingMove = 0;
        Game.boardVisible = true;
    }

    /**
     * The longest staged sequence, one Game.state case per call. States 9, 13, 15, 19 and 21 do
     * nothing at all, not even the default pause. After each step, Game.timer advances while in
     * game and Game.elapsed advances during a replay. Any exception is printed and also skips
     * those two counters.
     */
    public static void stepState() {
        try {
            switch (Game.state) {
                case 1: 
                    // The three game references are cleared on every visit. dialog2 is built, and
                    // its text loaded, only when it does not exist yet.
                    Session.reset();
                    Game.gameA = null;
                    Game.gameB = null;
                    Game.gameC = null;
                    if (Game.dialog2 == null) {
                        Game.dialog2 = new Page();
                        Game.dialog2.kind = 24;
                        Game.dialog2.load(Text.get(550));
                    }
                    break;
                case 2: 
                    // Outside a game this waits through repeated 50 ms pauses. With waitCount
                    // 0..20 the test passes 21 times and each pass re-selects this state. On the
                    // next visit waitCount is 21, so it is reset to 0 and the sequence moves on.
                    if (!Game.inGame) {
                        System.gc();
                        Thread.sleep(50L);
                        if (Game.waitCount <= 20) {
                            Game.state--;
                            Game.waitCount++;
                            break;
                        }
                        Game.waitCount = 0;
                    }
                    break;
                case 3: 
                    // The palette is 4 x 256 ints. The seven tile-layer slots are created with
                    // null inner arrays, to be filled later; case 25 releases the palette again.
                    Game.palette = null;
                    Game.palette = new int[4][256];
                    Game.tileLayers = new byte[7][];
                    Game.tileIndexes = new int[7][];
                    Game.tileCounts = new int[7];
                    Game.tileSizes = new int[7];
                    break;
                case 4: 
                    System.gc();
                    Thread.sleep(50L);
                    // Same pattern as case 2 but unconditional and longer: waitCount 0..30 gives
                    // 31 repeats before the counter is reset.
                    if (Game.waitCount <= 30) {
                        Game.state--;
                        Game.waitCount++;
                        break;
                    }
                    Game.waitCount = 0;
                    break;
                case 5: 
                    if (Game.inGame) {
                        // The Battle instance is a local that is not kept, so only the effects of
                        // init() outlast this step.
                        Animator.stop();
                        Battle battleState = new Battle();
                        battleState.init();
                    }
                    System.gc();
                    Thread.sleep(50L);
                    break;
                case 7: 
                    System.gc();
                    Thread.sleep(50L);
                    Session.start();
                    break;
                // These states pass straight through, unlike the default case, which pauses 50 ms.
                case 9:
                case 13:
                case 15:
                case 19:
                case 21:
                    break;
                case 11:
                    // Image.createImage loads the resources whose paths are text entries 539 and
                    // 546. A missing resource throws, and the exception is caught below.
                    Game.logoImage = Image.createImage(Text.get(539));
                    Game.iconImage = Image.createImage(Text.get(546));
                    break;
                case 23: 
                    Game.bgImage = Game.loadImage(Text.get(542), 0);
                    Game.bgImage2 = Game.loadImage(Text.get(545), 0);
                    break;
                case 25: 
                    Game.arrowImage = Game.loadImage(Text.get(535), 0);
                    Game.palette = null;
                    break;
                case 27: 
                    // Reads the same "/a" resource as stepLoading, but parses sections 0 and 1,
                    // the tile blocks and tile rows.
                    byte data[] = new byte[900];
                    Session.readResource("/a", data);
                    loadSection(data, 0);
                    loadSection(data, 1);
                    break;
                case 29: 
                    // Puts Battle into phase 11 with only the cursor shown, not paused and not
                    // over, before the session begins.
                    Game.gameMode = 0;
                    Battle.phase = 11;
                    Battle.showTitle = false;
                    Battle.showStatus = false;
                    Battle.showCursor = true;
                    Battle.isPaused = false;
                    Battle.isOver = false;
                    Session.begin();
                    break;
                case 31: 
                    Game.hasTeams = false;
                    if (Game.isReplay) {
                        Game.isReplay = false;
                    }
                    // Leaving a running game: switch to screen 8, play sound 10 and drop the saved
                    // battle. The saved game's dialog is disposed before the reference is cleared.
                    if (Game.inGame) {
                        Game.setScreen(8);
                        Tools.playSound(10);
                        Game.inGame = false;
                        Game.savedBattle = null;
                        if (Game.savedGame != null) {
                            Game.savedGame.dialog.dispose();
                            Game.savedGame = null;
                        }
                        System.gc();
                    } else {
                        // Only the first player unit is null-checked. The loop then touches all 11
                        // slots on both sides, so those slots and Battle.enemySide must be set
                        // whenever that first unit is.
                        if (Battle.playerSide != null && Battle.playerSide.units[0] != null) {
                            for (int unitIndex = 0; unitIndex < 11; unitIndex++) {
                                Unit unit = Battle.playerSide.units[unitIndex];
                                Unit enemyUnit = Battle.enemySide.units[unitIndex];
                                enemyUnit.waitTimer = 0;
                                unit.waitTimer = 0;
                            }
                        }
                        // Outside a game, the screen returns to 2, the pending Game.nextScreen is
                        // sent as a command and the menu selection fields are zeroed.
                        Game.setScreen(2);
                        Session.sendCommand(Game.nextScreen);
                        Game.difficulty = 0;
                        Game.scrollY = 0;
                        Game.menuIndex = 0;
                        Game.selectedIndex = 0;
                    }
                    break;
                default:
                    System.gc();
                    Thread.sleep(50L);
                    break;
            }
            if (Game.inGame) {
                Game.timer++;
            }
            // Game.elapsed counts steps here only during a replay.
            if (Game.isReplay) {
                Game.elapsed++;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Reads the string table: an index block, then per-string lengths followed by the UTF-8 bytes.
    public static void loadStrings() throws Exception {
        // "/o".getClass() is String.class; the absolute resource path makes the lookup independent
        // of that class's package.
        DataInputStream input = new DataInputStream("/o".getClass().getResourceAsStream("/o"));
        // The first short counts 4-byte index entries to skip. The second counts strings, and all
        // but the last of the following 4-byte entries are skipped, so the int read next is the
        // last entry, used as the total byte size.
        input.skipBytes(input.readUnsignedShort() * 4);
        int stringCount = input.readUnsignedShort();
        input.skipBytes((stringCount - 1) * 4);
        int totalBytes = input.readInt();
        Game.strings = new String[stringCount];
        // Each string carries a 2-byte length prefix, so text bytes = total - 2 * count. Example:
        // three strings of lengths 4, 5 and 6 give a total of 21 and a 15-byte buffer, with
        // offsets 0, 4, 9 and 15. Game.strings only gets its size here; no entry is filled.
        Game.stringBytes = new byte[totalBytes - 2 * stringCount];
        Game.stringOffsets = new short[stringCount + 1];
        Game.stringOffsets[0] = 0;
        for (int index = 0; index < stringCount; index++) {
            int length = input.readShort();
            if (index == stringCount - 1) {
                // The final offset is taken from the total rather than from the running sum, so it
                // always equals the buffer length. Offsets are shorts, so the buffer must stay
                // below 32768 bytes or offsets turn negative.
                Game.stringOffsets[index + 1] = (short) (totalBytes - 2 * stringCount);
            } else {
                Game.stringOffsets[index + 1] = (short) (Game.stringOffsets[index] + length);
            }
            // readFully throws EOFException if the stream ends early, which propagates out of this
            // method.
            input.readFully(Game.stringBytes, Game.stringOffsets[index], length);
        }
        input.close();
    }

    /**
     * Decodes 1-, 2- and 3-byte UTF-8 sequences. A 4-byte lead byte, a stray continuation byte, a
     * truncated sequence or a bad continuation makes the whole result "". The char array can be
     * sized by the byte length because each char uses at least one byte. Example: bytes C3 A9 give
     * ((0x03) << 6) | 0x29 = 0xE9, which is "é".
     */
    public static String decodeUtf8(byte data[], int offset, int length) {
        char chars[] = new char[length];
        int charIndex = 0;
        int index;
        for (index = offset; index < offset + length; ) {
            if ((data[index] & 0x80) == 0) {
                // A lead byte with the top bit clear is non-negative, so the plain cast keeps its
                // value.
                chars[charIndex++] = (char) data[index++];
            } else if ((data[index] & 0xe0) == 192 && index + 1 < offset + length && (data[index + 1] & 0xc0) == 128) {
                chars[charIndex++] = (char) (((data[index] & 0x1f) << 6) | (data[index + 1] & 0x3f));
                index += 2;
            } else if ((data[index] & 0xe0) == 224 && index + 2 < offset + length && (data[index + 1] & 0xc0) == 128 && (data[index + 2] & 0xc0) == 128) {
                chars[charIndex++] = (char) (((data[index] & 0xf) << 12) | ((data[index + 1] & 0x3f) << 6) | (data[index + 2] & 0x3f));
                index += 3;
            } else {
                return "";
            }
        }
        return new String(chars, 0, charIndex);
    }

    /**
     * Builds Page slot index, 0..19, and loads text entry index + 515 into it. Some slots are
     * skipped, and some get an unloaded Page whose kind is set but whose text is never loaded. The
     * last three slots also record portrait data.
     */
    public static void initEntry(int index) {
        if (Page.pages == null) {
            Page.pages = new Page[20];
        }
        // Unless in replay or Game.hasCm is set, indexes 5, 17, 18 and 19 (text 520, 532, 533,
        // 534) leave their slot untouched.
        if (!(Game.isReplay || Game.hasCm || index + 515 != 520 && index + 515 != 532 && index + 515 != 533 && index + 515 != 534)) {
            return;
        }
        // During a replay, index 19 (text 534) is always skipped.
        if (Game.isReplay && index + 515 == 534) {
            return;
        }
        Page.pages[index] = new Page();
        Page.pages[index].kind = index;
        // Indexes 1, 3, 11, 12, 14, 15 and 16 get a Page with only its kind set and no text
        // loaded.
        if (index + 515 == 518 || index + 515 == 516 || index + 515 == 530 || index + 515 == 531 || index + 515 == 527 || index + 515 == 529 || index + 515 == 526) {
            return;
        }
        Page.pages[index].load(Text.get(index + 515));
        // Indexes 17..19 map to portrait slots 0..2. Example, index 19: slot 2, portraitIds[2] =
        // values[0] + 3, and the offset then works out to 3. Slots 0 and 1 get offset 0. Both
        // values are truncated to bytes.
        if (index >= 17) {
            int nodeIndex = index - 20 + 3;
            Game.portraitIds[nodeIndex] = (byte) (Page.pages[index].values[0] + (nodeIndex == 2 ? 3 : 0));
            Game.portraitOffsets[index - 20 + 3] = (byte) (Game.portraitIds[index - 20 + 3] - Page.pages[index].values[0]);
        }
    }

    /**
     * Runs once all 20 pages exist. Game.cellsTotal is 6 + 3 * portraitIds[2], so 5 gives 21. Each
     * engine's owner is the Page at its typeId, so a slot initEntry skipped leaves that engine
     * with a null owner. Every engine gets its sprite set except those with typeId 1, 3, 12, 14,
     * 15 or 16.
     */
    private static void linkEntities() {
        Game.cellsTotal = 6 + Game.portraitIds[2] * 3;
        for (int index = 0; index < Engine.engineCount; index++) {
            Engine.engines[index].owner = Page.pages[Engine.engines[index].typeId];
            if (!(Engine.engines[index].typeId == 3 || Engine.engines[index].typeId == 1 || Engine.engines[index].typeId == 15 || Engine.engines[index].typeId == 16 || Engine.engines[index].typeId == 12 || Engine.engines[index].typeId == 14)) {
                Engine.engines[index].setSprite(Engine.engines[index].spriteId, true);
            }
        }
    }

    // Reads one section of the packed table resource; the header holds the section count and offsets.
    private static void loadSection(byte data[], int section) {
        // Header layout: a short section count, then one short per section. Section 0 starts right
        // after the header, and section n starts at the header end plus entry n - 1. Example: with
        // 9 sections the header is 20 bytes, and section 3 starts at 20 + the short at byte 6.
        int sectionCount = Game.readShortAt(data, 0);
        int offset = 2 + sectionCount * 2;
        if (section != 0) {
            offset += Game.readShortAt(data, 2 + (section - 1) * 2);
        }
        if (section == 0) {
            // Counts and lengths throughout are single signed bytes, so each must be 0..127; a
            // larger value reads negative and the array allocation throws.
            int count = data[offset++];
            Game.tileBlocks = new byte[count][][];
            // Section 0 is a list of groups, each holding subCount records of exactly 8 bytes.
            for (int index = 0; index < count; index++) {
                int subCount = data[offset++];
                Game.tileBlocks[index] = new byte[subCount][];
                for (int subIndex = 0; subIndex < subCount; subIndex++) {
                    Game.tileBlocks[index][subIndex] = new byte[8];
                    System.arraycopy(data, offset, Game.tileBlocks[index][subIndex], 0, 8);
                    offset += 8;
                }
            }
        } else if (section == 1) {
            // Section 1 holds variable-length rows, each prefixed by its own length byte.
            int count = data[offset++];
            Game.tileRows = new byte[count][];
            for (int index = 0; index < count; index++) {
                int length = data[offset++];
                Game.tileRows[index] = new byte[length];
                System.arraycopy(data, offset, Game.tileRows[index], 0, length);
                offset += length;
            }
        } else if (section >= 2 && section <= 7) {
            // Sections 2 to 7 are each one length-prefixed block stored in its own Game field.
            int length = data[offset++];
            byte block[] = new byte[length];
            System.arraycopy(data, offset, block, 0, length);
            if (section == 2) {
                Game.sectionTwo = block;
            } else if (section == 3) {
                Game.sectionThree = block;
            } else if (section == 4) {
                Game.sectionFour = block;
            } else if (section == 5) {
                Game.sectionFive = block;
            } else if (section == 6) {
                Game.sectionSix = block;
            } else if (section == 7) {
                Game.sectionSeven = block;
            }
        } else if (section == 8) {
            // Section 8 is a count followed by that many 2-byte values. Sections above 8 are
            // ignored.
            int count = data[offset++];
            Game.shortTable = new short[count];
            for (int index = 0; index < count; index++) {
                Game.shortTable[index] = Game.readShortAt(data, offset);
                offset += 2;
            }
        }
    }

    /**
     * DataInputStream reads big-endian, so this assembles a little-endian unsigned 16-bit value by
     * hand. Bytes 34 12 give 0x1234, and the result is always 0..65535.
     */
    public static int readLeShort(DataInputStream input) throws Exception {
        return (input.readByte() & 0xff) | ((input.readByte() & 0xff) << 8);
    }

    /**
     * Java evaluates operands left to right, so the four reads happen in order, least significant
     * byte first. The last byte supplies the sign of the result.
     */
    public static int readLeInt(DataInputStream input) throws Exception {
        return (((((input.readByte() & 0xff) | ((input.readByte() & 0xff) << 8)) | ((input.readByte() & 0xff) << 16)) | ((input.readByte() & 0xff) << 24)));
    }

    /**
     * Draws a 5 x 12 gauge. level = height / 20 picks both the fill colour, colors[level + 1], and
     * how much of the top is covered by colors[1]. Example: height 45 gives level 2, so colors[3]
     * fills the 3 x 10 inside and colors[1] covers its top 5 rows. height must be 0..99 to stay
     * inside offsets.
     */
    public static void drawHeightStep(int x, int y, int height) {
        Game.graphics.setColor(Game.colors[0]);
        Game.graphics.fillRect(x, y, 5, 12);
        int offsets[] = {
            0, 2, 5, 7, 10
        };
        int level = height / 20;
        Game.graphics.setColor(Game.colors[level + 1]);
        Game.graphics.fillRect(x + 1, y + 1, 3, 10);
        Game.graphics.setColor(Game.colors[1]);
        Game.graphics.fillRect(x + 1, y + 1, 3, 10 - offsets[level]);
    }

    /**
     * Fills six digits, redrawing any zero, so every stored digit is a nonzero value from
     * randomRange.
     */
    public static void fillRandomDigits() {
        for (int index = 0; index < 6; index++) {
            int digit;
            for (digit = Tools.randomRange(0, 9); digit == 0; digit = Tools.randomRange(0, 9)) {
                continue;
            }
            Game.digits[index] = digit;
        }
    }

    /**
     * Swaps two entries within one team. Each team owns 208 bytes of boardCells, 16 rows of 13
     * bytes, so team 1 rows 2 and 5 start at 234 and 273. Labels always swap. Unit handling
     * applies only when first < 11. If both are below 11, the unit objects and their index fields
     * swap. If second is 11 or more, the unit stays put but its turn data is reset.
     */
    public static void swapCells(int team, int first, int second) {
        int aOffset = team * 208 + first * 13;
        int bOffset = team * 208 + second * 13;
        for (int index = 0; index < 13; index++) {
            byte temp = Game.boardCells[aOffset + index];
            Game.boardCells[aOffset + index] = Game.boardCells[bOffset + index];
            Game.boardCells[bOffset + index] = temp;
        }
        String label = Game.labels[team][first];
        Game.labels[team][first] = Game.labels[team][second];
        Game.labels[team][second] = label;
        // When first is 11 or more, only the board bytes and labels change.
        if (first < 11) {
            Unit unitA = Battle.sides[team].units[first];
            if (second < 11) {
                Unit unitB = Battle.sides[team].units[second];
                Game.tempUnit = new Unit();
                Game.tempUnit = unitB;
                Battle.sides[team].units[second] = unitA;
                Battle.sides[team].units[first] = Game.tempUnit;
                Battle.sides[team].units[second].index = second;
                Battle.sides[team].units[first].index = first;
                Battle.exchangeUnits(unitA, unitB);
                // Moving something into slot 0 rebuilds the leader from the unit now there: sprite
                // 14, power 1536, typeId 1 with page 1. The displaced unit gets typeId 0 with page
                // 0.
                if (first == 0) {
                    Battle.sides[team].leader = Battle.sides[team].units[0];
                    Battle.sides[team].leader.spriteId = 14;
                    Battle.sides[team].leader.power = 1536;
                    Battle.sides[team].units[first].typeId = 1;
                    Battle.sides[team].units[first].portrait = Page.pages[1];
                    Battle.sides[team].units[second].typeId = 0;
                    Battle.sides[team].units[second].portrait = Page.pages[0];
                }
                if (Game.hasTeams) {
                    byte indexA = -1;
                    byte indexB = -1;
                    // Each scan keeps the last matching position. Both first and second are
                    // expected among this team's 16 colMap entries, since an unmatched one leaves
                    // its index at -1 for the swap below.
                    for (byte index = 0; index < 16; index++) {
                        if (Game.colMap[team * 16 + index] == first) {
                            indexA = index;
                        }
                        if (Game.colMap[team * 16 + index] == second) {
                            indexB = index;
                        }
                    }
                    byte temp = Game.colMap[team * 16 + indexA];
                    Game.colMap[team * 16 + indexA] = Game.colMap[team * 16 + indexB];
                    Game.colMap[team * 16 + indexB] = temp;
                }
            } else {
                byte indexA = -1;
                byte indexB = -1;
                // The colMap swap is skipped only in mode 2 without teams.
                if (!(Game.mode == 2 && !Game.hasTeams)) {
                    for (byte index = 0; index < 16; index++) {
                        if (Game.colMap[team * 16 + index] == first) {
                            indexA = index;
                        }
                        if (Game.colMap[team * 16 + index] == second) {
                            indexB = index;
                        }
                    }
                    byte temp = Game.colMap[team * 16 + indexA];
                    Game.colMap[team * 16 + indexA] = Game.colMap[team * 16 + indexB];
                    Game.colMap[team * 16 + indexB] = temp;
                }
                unitA.actionState = 0;
                unitA.setTurn(Game.currentTurn);
            }
            // In the both-below-11 case unitA now sits in slot second, so this updates the unit
            // that was moved, not the one now at first.
            unitA.moveTarget = Game.currentTurn - 1;
            unitA.setStep(Game.currentTurn);
        }
    }

    /**
     * Returns true when either side's hpNow differs from its hpLast copy.
     */
    public static boolean isStateChanged() {
        return Game.hpNow[0] != Game.hpLast[0] || Game.hpNow[1] != Game.hpLast[1];
    }

    /**
     * Scans the 16 rows of the first 208-byte block of boardCells for a row whose byte 8 equals
     * unitStats[sideIndex * 6 + 1]. On the first match it returns Game.emptyLabel unless rowOffset
     * equals the player side's rowIndex; if it does, it returns that label plus a space. With no
     * match it returns "".
     */
    public static String lookupLabel(int sideIndex, int rowOffset) {
        int rowIndex = rowOffset;
        for (int colIndex = 0; colIndex < 16; colIndex++) {
            if (Game.unitStats[sideIndex * 6 + 1] == Game.boardCells[0 + colIndex * 13 + 8]) {
                if (rowIndex != Battle.playerSide.rowIndex) {
                    return Game.emptyLabel;
                }
                return Game.labels[rowIndex][colIndex] + " ";
            }
        }
        return "";
    }

    /**
     * Puts a banner strip along the bottom of the screen, from y 297 to 312.
     */
    public static void showMessage(String text) {
        drawBanner(text, 0, 297, 240, 15, 2132310789);
    }

    /**
     * Draws a two-pixel strip above the banner, a black box, then scrolling text. Game.textX moves
     * 3 pixels left per call. Once the text's right end passes x, textX wraps to clipRight and
     * scrollDone is set. Example: x 0 and width 240 give clipRight 238; 100-wide text drawn at -98
     * moves to -101, -1 < 0, so it restarts at 238.
     */
    public static void drawBanner(String text, int x, int y, int width, int height, int color) {
        Game.graphics.setClip(0, 0, 240, 320);
        Game.graphics.setColor(3482694);
        Game.graphics.fillRect(x, y - 2, x + width, 2);
        Game.graphics.setColor(5257064);
        Game.graphics.drawLine(x, y - 2, x + width, y - 2);
        Game.clipLeft = x;
        Game.clipRight = x + width - 2;
        Game.graphics.setColor(0);
        Game.graphics.fillRect(x, y, width, height);
        Game.textWidth = Game.drawText(Game.graphics, text, Game.textX, y + height / 2, 2, 17, 0);
        Game.textX -= 3;
        if (Game.textX + Game.textWidth < x) {
            Game.textX = Game.clipRight;
            Game.scrollDone = true;
        }
    }

    /**
     * Same panel as drawStatus, but driven by Game.timer, with 87 in place of 104.
     */
    public static void drawCountdown() {
        Renderer.fillScreen(0);
        if (Game.timer == 0) {
            return;
        }
        Game.graphics.setClip(0, 0, 240, 320);
        if (Game.needsRedraw) {
            Renderer.fillScreen(29238);
            Game.needsRedraw = false;
        }

        drawBox(19, 99, 202, 42);
        Game.drawText(Game.graphics, Text.get(317), 120, 114, 2, 18,
                0);
        if (Game.timer != 0) {
            Hud.drawProgressBar(65, 128, 110, Game.timer,
                    87);
        }
    }

    /**
     * Unlike drawShadedPanel, this keeps whatever clip is current.
     */
    public static void drawFrame(int x, int y, int width, int height, int color, boolean hasBorder) {
        Game.graphics.setColor(color);
        Game.graphics.fillRect(x, y, width, height);
        if (hasBorder) {
            drawBorder(x, y, width, height);
        }
    }

    public static void drawShadedPanel(int x, int y, int width, int height, int color, boolean hasBorder) {
        Game.graphics.setClip(0, 0, 240, 320);
        Game.graphics.setColor(color);
        Game.graphics.fillRect(x, y, width, height);
        if (hasBorder) {
            drawBorder(x, y, width, height);
        }
    }

    /**
     * Fills a box three pixels larger than the two points, then draws a light line one pixel
     * inside. drawSlot calls it with y1 == y2, so it becomes a 3-pixel separator exactly width
     * wide.
     */
    public static void drawRectOutline(int x1, int y1, int x2, int y2) {
        Game.graphics.setColor(3482694);
        Game.graphics.fillRect(x1, y1, x2 - x1 + 3, y2 - y1 + 3);
        Game.graphics.setColor(5257064);
        Game.graphics.drawLine(x1 + 1, y1 + 1, x2 + 1, y2 + 1);
    }

    /**
     * Draws a 3-pixel dark frame along the rectangle's inner edges, then a light rectangle inset 1
     * pixel, from (x + 1, y + 1) to (x + width - 2, y + height - 2).
     */
    private static void drawBorder(int x, int y, int width, int height) {
        Game.graphics.setColor(3482694);
        Game.graphics.fillRect(x, y, width, 3);
        Game.graphics.fillRect(x, y, 3, height);
        Game.graphics.fillRect(x, y + height - 3, width, 3);
        Game.graphics.fillRect(x + width - 3, y, 3, height);
        int x1 = x + 1;
        int y1 = y + 1;
        int x2 = x + width - 2;
        int y2 = y + 1;
        int x3 = x + 1;
        int y3 = y + height - 2;
        int x4 = x + width - 2;
        int y4 = y + height - 2;
        Game.graphics.setColor(5257064);
        Game.graphics.drawLine(x1, y1, x2, y2);
        Game.graphics.drawLine(x1, y1, x3, y3);
        Game.graphics.drawLine(x2, y2, x4, y4);
        Game.graphics.drawLine(x3, y3, x4, y4);
    }

    public static void drawBox(int x, int y, int width, int height) {
        drawFrame(x, y, width, height, 0, true);
    }

    /**
     * The separator, if any, sits 3 pixels above separatorOffset. The icon's x is fixed at 15
     * rather than relative to x. Engine.iconEngine.owner must be set.
     */
    public static void drawSlot(int x, int y, int width, int height, int separatorOffset, int frame) {
        drawFrame(x, y, width, height, 0, true);
        if (separatorOffset != 0) {
            drawRectOutline(x, y + separatorOffset - 3, x + width - 3, y + separatorOffset - 3);
        }
        Engine.iconEngine.owner.draw(Game.graphics, frame, 0, 15, y + separatorOffset - 13, 0, 0);
    }

    /**
     * Places selectors for side 0's 11 units, either all of them or only the selected one. A unit
     * facing 1 is projected two units further along labelX. The selector goes 12 pixels left of
     * and 7 below the projected point. It is drawn only for units whose waitTimer is 0, and
     * highlighted when the unit is selected and input is not locked.
     */
    public static void drawUnits(int tick, boolean flag) {
        for (int index = 0; index < 11; index++) {
            if (Game.showAllUnits || index == Game.selectedIndex) {
                Unit unit = Battle.sides[0].units[index];
                int facing = unit.facing;
                if (facing == 1) {
                    computeScreenPos(0, unit.labelX + 2, unit.labelY, false);
                } else {
                    computeScreenPos(0, unit.labelX, unit.labelY, false);
                }
                if (Battle.sides[0].units[index].waitTimer == 0) {
                    Tools.drawSelector(Game.cursorX - 12, Game.cursorY + 7,
                            facing, index == Game.selectedIndex && !Game.lockInput);
                }
            }
        }
    }

    /**
     * With usePosition the viewport is rotated: width and height trade places, and the origin
     * moves to the area's bottom-left corner (viewX = y + height), for the rotated mapping in
     * computeScreenPos.
     */
    public static void setViewport(int x, int y, int width, int height, boolean usePosition) {
        if (usePosition) {
            Game.viewX = y + height;
            Game.viewY = x;
            Game.viewH = width;
            Game.viewW = height;
        } else {
            Game.viewX = x;
            Game.viewY = y;
            Game.viewW = width;
            Game.viewH = height;
        }
    }

    /**
     * Scales both coordinates by 32, then maps a 1056 x 672 world onto the view, centred on it.
     * Example: viewW 240, viewX 0, yPos 10 gives 320 * 240 / 1056 = 72, plus 120 = 192. With flag
     * set the axes are rotated to match setViewport's rotated layout. Multiplying before dividing
     * keeps precision.
     */
    public static void computeScreenPos(int xPos, int yPos, int zPos, boolean flag) {
        int posX = yPos << 5;
        int posY = zPos << 5;
        if (flag) {
            Game.cursorX = posY * Game.viewW / 1056 + (Game.viewH >> 1) + Game.viewY;
            Game.cursorY = -posX * Game.viewH / 672 - (Game.viewW >> 1) + Game.viewX;
        } else {
            Game.cursorX = posX * Game.viewW / 1056 + (Game.viewW >> 1) + Game.viewX;
            Game.cursorY = posY * Game.viewH / 672 + (Game.viewH >> 1) + Game.viewY;
        }
    }

    public static void resetCounters() {
        Game.counterA = 0;
        Game.counterC = 0;
        Game.counterB = 0;
    }

    /**
     * Replaces only the first occurrence of oldChar with the string newChar: replaceChar("a%b",
     * '%', "12") is "a12b". With no occurrence it returns the same instance.
     */
    public static String replaceChar(String source, char oldChar, String newChar) {
        StringBuffer buffer = new StringBuffer(source);
        int index;
        if ((index = source.indexOf(oldChar)) != -1) {
            return buffer.deleteCharAt(index).insert(index, newChar).toString();
        }
        return source;
    }

    /**
     * Draws a trapezoid: the body rectangle plus two triangles that flare out by offset at the
     * bottom. Shape 2 adds five stripes and a white outline with decorative lines and arcs.
     * Because the arcs are clipped, the clip is left at the last arc's box, so the next drawing
     * must set its own clip.
     */
    public static void drawRibbon(int x, int y, int width, int height, int offset, int color, int style, int shape) {
        Game.graphics.setColor(color);
        Game.graphics.fillRect(x, y, width, height + 1);
        Game.graphics.fillTriangle(x, y, x, y + height, x - offset, y + height);
        Game.graphics.fillTriangle(x + width, y, x + width, y + height, x + offset + width, y + height);
        if (shape == 2) {
            Game.graphics.setColor(style);
            // Stripe i starts at y + i * height / 5 and grows 4 pixels wider per step. Example:
            // height 30 gives rows 0, 6, 12, 18 and 24, each 2 pixels tall.
            for (int index = 0; index < 5; index++) {
                Game.graphics.fillRect(x - index * 2, y + 2 * index * height / 10, width + index * 4, height / 12);
            }
            Game.graphics.setColor(16777215);
            Game.graphics.drawLine(x, y, x + width, y);
            Game.graphics.drawLine(x, y, x - offset, y + height);
            Game.graphics.drawLine(x - offset, y + height, x + width + offset, y + height);
            Game.graphics.drawLine(x + width, y, x + width + offset, y + height);
            Game.graphics.drawLine(x - offset + (width + offset * 2) / 6, y + height, x - offset + (width + offset * 2) / 6 + 4, y + height - height * 2 / 5);
            Game.graphics.drawLine(x - offset + (width + offset * 2) / 6 + 4, y + height - height * 2 / 5, x - offset + (width + offset * 2) / 6 + 4 + 46, y + height - height * 2 / 5);
            Game.graphics.drawLine(x + width + offset - (width + offset * 2) / 6, y + height, x - offset + (width + offset * 2) / 6 + 4 + 46, y + height - height * 2 / 5);
            Game.graphics.drawLine(x - offset + (width + offset * 2) * 2 / 6, y + height, x - offset + (width + offset * 2) * 2 / 6 + 2, y + height - height * 4 / 15);
            Game.graphics.drawLine(x - offset + (width + offset * 2) * 2 / 6 + 2, y + height - height * 4 / 15, x - offset + (width + offset * 2) / 6 + 2 + 38, y + height - height * 4 / 15);
            Game.graphics.drawLine(x + width + offset - (width + offset * 2) * 2 / 6, y + height, x - offset + (width + offset * 2) / 6 + 2 + 38, y + height - height * 4 / 15);
            Game.graphics.setClip(x + width / 2 - 15, y, 40, 20);
            Game.graphics.drawArc(x + width / 2 - 15, y - 10, 30, 20, 180, 360);
            Game.graphics.setClip(x - offset + (width + offset * 2) / 6 + 18, y + height - height * 2 / 5 - 10, 30, 20);
            Game.graphics.drawArc(x - offset + (width + offset * 2) / 6 + 18, y + height - height * 2 / 5 - 5, 20, 10, 10, 170);
        }
    }

    /**
     * True while anything is counted as active, or in game mode 2 or 6.
     */
    public static boolean isActive() {
        return Game.activeCount != 0 || Game.gameMode == 2 || Game.gameMode == 6;
    }

    /**
     * Outlines a closed quadrilateral by joining corner 1 to 2, 2 to 3, 3 to 4 and 4 back to 1.
     */
    private static void drawQuad(Graphics graphics, int color, int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        Game.graphics.setColor(color);
        Game.graphics.drawLine(x1, y1, x4, y4);
        Game.graphics.drawLine(x1, y1, x2, y2);
        Game.graphics.drawLine(x2, y2, x3, y3);
        Game.graphics.drawLine(x3, y3, x4, y4);
    }

    /**
     * Draws fixed outlines: three quadrilaterals, a horizontal line at y 217 and an ellipse whose
     * bounding box is centred on (118, 218).
     */
    public static void drawIcon(Graphics graphics, int color) {
        drawQuad(Game.graphics, color, 64, 177, 30, 280, 207, 280, 172, 177);
        drawQuad(Game.graphics, color, 102, 177, 98, 191, 139, 191, 136, 177);
        drawQuad(Game.graphics, color, 86, 258, 82, 280, 155, 280, 151, 258);
        Game.graphics.setColor(color);
        Game.graphics.drawLine(51, 217, 187, 217);
        Game.graphics.drawArc(97, 208, 42, 20, 0, 360);
    }

    /**
     * In vs mode, collects up to 32 cells over the 4 rows and 8 columns starting at Game.scrollRow
     * whose tile is not -1 and not flagged. It then picks one at random when there are at least
     * two. tileRows rows must be at least scrollRow + 8 long.
     */
    public static void pickHint() {
        if (Game.isVsMode) {
            int candidates[][] = new int[32][2];
            int count = 0;
            for (int column = 0; column < 8; column++) {
                for (int row = 0; row < 4; row++) {
                    if (Game.tileRows[row][column + Game.scrollRow] != -1 && !Grid.isFlagSet(Game.tileRows[row][column + Game.scrollRow])) {
                        candidates[count][0] = row;
                        candidates[count][1] = column + Game.scrollRow;
                        count++;
                    }
                }
            }
            if (count > 1) {
                int selected = Tools.randomRange(0, count - 1);
                // If the pick shows the same tile as the current selection, it steps to the next
                // candidate, wrapping at count; that one may still match.
                if (Game.tileRows[candidates[selected][0]][candidates[selected][1]] == Game.tileRows[Game.selRow][Game.selCol]) {
                    selected = (selected + 1) % count;
                }
                Game.hints[1] = Game.tileRows[candidates[selected][0]][candidates[selected][1]];
                Session.sendCommand(1, Game.tileRows[candidates[selected][0]][candidates[selected][1]], 1);
                Game.hints[1] = Game.tileRows[candidates[selected][0]][candidates[selected][1]];
            }
        }
    }

    /**
     * Sets directions and the starting side from Game.isPlayerTurn, then clears both sides' 12
     * scores. Each side's points are copied to savedA and savedB before being zeroed. Selection
     * state is reset, along with the turn, orders and timer of all 22 units.
     */
    public static void resetBoard() {
        Battle.playerSide.direction = 0;
        Battle.enemySide.direction = 1;
        if (Game.gameMode == 3) {
            Battle.playerSide.direction = 1;
        } else if (Game.gameMode == 2) {
            Battle.playerSide.anchorX = Game.anchorX;
            Battle.playerSide.anchorY = Game.anchorY;
        }
        int startSide = Game.isPlayerTurn ? 0 : 1;
        Battle.activeSide = startSide;
        Battle.startSide = startSide;
        Battle.otherSide = 1 - Battle.startSide;
        Battle.playerSide.isPlayer = Game.isPlayerTurn;
        Battle.enemySide.isPlayer = !Game.isPlayerTurn;
        Battle.halted = false;
        Battle.moveCount = 0;
        for (int index = 0; index < 12; index++) {
            Game.scores[0][index] = 0;
            Game.scores[1][index] = 0;
        }
        Game.savedA = Battle.playerSide.points;
        Game.savedB = Battle.enemySide.points;
        Battle.playerSide.points = 0;
        Battle.enemySide.points = 0;
        Game.pendingCount = 0;
        Battle.hpNow = null;
        Battle.hints = null;
        Unit.lastSelected = null;
        Unit.selectedUnits[0] = null;
        Unit.selectedUnits[1] = null;
        Unit.doneFlags[0] = false;
        Unit.doneFlags[1] = false;
        Battle.lastPick = -1;
        for (int side = 0; side < 2; side++) {
            for (int index = 0; index < 11; index++) {
                Unit unit = Battle.sides[side].units[index];
                unit.setTurn(0);
                unit.clearOrders();
                unit.waitTimer = 0;
            }
        }
    }

    /**
     * Resets the board, then configures the kickoff per mode. Mode 4 only sets a view. Modes 2 and
     * 6 play animation 2. Other modes branch on vs, offline or online play and place each unit
     * from the level table. Online play then overrides the turn and view settings. turnLimit is -2
     * for difficulty 0 or 1 and -1 otherwise.
     */
    public static void startGame() {
        resetBoard();
        for (int side = 0; side < 2; side++) {
            Battle.sides[side].scoreA = 0;
            Battle.sides[side].scoreB = 0;
        }
        Battle.isFinished = false;
        Battle.turnLimit = Game.difficulty < 2 ? -2 : -1;
        if (Game.gameMode == 4) {
            Engine.setView(83968, 0);
            Camera.updateCamera(true);
            Battle.targetA = 0;
        } else {
            if (Game.gameMode != 2 && Game.gameMode != 6) {
                Animator.clear();
                Battle.targetB = Battle.targetA = -1;
                if (Game.isVsMode) {
                    if (Engine.mainEngine != null && Engine.mainEngine.owner != null) {
                        // In vs mode both engines' owners are disposed and the garbage collector
                        // run before the animation starts.
                        Engine.mainEngine.owner.dispose();
                    }
                    if (Engine.subEngine != null && Engine.subEngine.owner != null) {
                        Engine.subEngine.owner.dispose();
                    }
                    System.gc();
                    Animator.play(2, Battle.activeSide, 0, 1536);
                } else if (!Game.isOnline) {
                    Game.setCamera(true, 598, 140, 0, -1);
                    Camera.updateCamera(true);
                    Sequence.startSequence(0, 2);
                    Animator.play(11, Battle.activeSide, 0, 1536);
                    Engine.setView(0, 0);
                } else {
                    Battle.isReady = false;
                    Battle.cursorSeed = 0;
                    Game.setTint(106496, 0, 0);
                    Game.setCamera(true, Game.startX, Game.startY, 0, -1);
                    Camera.updateCamera(true);
                }
                for (int index = 0; index < 11; index++) {
                    Unit localUnit = Game.isPlayerTurn ? Battle.playerSide.units[index] : Battle.enemySide.units[index];
                    // Unit origins and speed depend only on whether levelTable[skillLevel] is
                    // zero; local and remote units get different positions.
                    localUnit.originX = Game.levelTable[Game.skillLevel] == 0 ? 1280 : -142336;
                    localUnit.originY = Game.levelTable[Game.skillLevel] == 0 ? -111616 : -95744;
                    localUnit.speed = Game.levelTable[Game.skillLevel] == 0 ? 4 : 5;
                    localUnit.setActive(true);
                    localUnit.isMoving = false;
                    Unit remoteUnit = Game.isPlayerTurn ? Battle.enemySide.units[index] : Battle.playerSide.units[index];
                    remoteUnit.originX = Game.levelTable[Game.skillLevel] == 0 ? 5120 : -144128;
                    remoteUnit.originY = Game.levelTable[Game.skillLevel] == 0 ? -111616 : -91136;
                    remoteUnit.speed = Game.levelTable[Game.skillLevel] == 0 ? 4 : 5;
                    remoteUnit.setActive(true);
                    remoteUnit.isMoving = false;
                }
            } else {
                Animator.play(2, Battle.activeSide, 0, 1536);
            }
            Game.turnCounter = 0;
            Game.prepareKickoff();
            Game.prepareField();
            Engine unitA = Engine.unitA;
            unitA.setSprite(Game.levelTable[Game.skillLevel] == 0 ? 2 : 3, false);
            unitA.originX = Game.levelTable[Game.skillLevel] == 0 ? -8960 : -147968;
            unitA.originY = Game.levelTable[Game.skillLevel] == 0 ? -89088 : -75776;
            Game.setTint(unitA.originX, unitA.originY, 0);
            unitA.ownerA = Game.startX;
            unitA.ownerB = Game.startY;
            Engine unitB = Engine.unitB;
            unitB.setSprite(Game.levelTable[Game.skillLevel] == 0 ? 0 : 1, false);
            unitB.originX = Game.levelTable[Game.skillLevel] == 0 ? 7680 : -133888;
            unitB.originY = Game.levelTable[Game.skillLevel] == 0 ? -89088 : -91136;
            Game.setTint(unitB.originX, unitB.originY, 0);
            unitB.ownerA = Game.startX;
            unitB.ownerB = Game.startY;
        }
        // Online play overrides the mode setup: side 0 always starts as the player, with
        // turnCounter 99.
        if (Game.isOnline) {
            Game.turnCounter = 99;
            Battle.delay = 0;
            Battle.activeSide = 0;
            Battle.playerSide.isPlayer = true;
            Battle.enemySide.isPlayer = false;
            Engine.setView(106496, 256);
            Camera.updateCamera(true);
            Animator.play(8, Battle.activeSide, 106496, 0);
        }
        Game.eventTimer = 0;
        Game.eventCounter = 0;
        Game.lockHint = false;
        Game.lock = false;
        // Sound 9 plays only in modes 0 and 3 when neither online nor vs.
        if ((Game.gameMode == 0 || Game.gameMode == 3) && !Game.isOnline && !Game.isVsMode) {
            Tools.playSound(9);
        }
        Renderer.clearFlags();
    }

    /**
     * Outlines a black box with each line stopping 1 pixel short, so the four corner pixels stay
     * unpainted.
     */
    public static void drawMeterBar(Graphics unusedG, int x, int y, int width, int height) {
        Game.graphics.setColor(0);
        Game.graphics.drawLine(x + 1, y, x + width - 1, y);
        Game.graphics.drawLine(x, y + 1, x, y + height - 1);
        Game.graphics.drawLine(x + width - 1, y + 1, x + width - 1, y + height - 1);
        Game.graphics.drawLine(x + 1, y + height - 1, x + width - 1, y + height - 1);
    }

    /**
     * drawRect covers width + 1 by height + 1 pixels, so the 22 x 15 outline fills exactly the 23
     * x 16 clip. The clip is left set afterwards.
     */
    public static void drawHighlight(Graphics unusedG, int index, int xPos, int yPos, int color) {
        Game.graphics.setClip(xPos - 1, yPos - 1, 23, 16);
        Game.graphics.setColor(color);
        Game.graphics.drawRect(xPos - 1, yPos - 1, 22, 15);
    }

    /**
     * Array form of readLeInt: bytes 01 00 00 00 at offset give 1.
     */
    public static int readLeIntAt(byte data[], int offset) {
        return ((data[offset + 3] & 0xff) << 24) | ((data[offset + 2] & 0xff) << 16) | ((data[offset + 1] & 0xff) << 8) | (data[offset] & 0xff);
    }

    /**
     * Sets both tables for index to the identity 0..count - 1, marks that index's six flags as -1
     * and sets both hp values to 3. The byte counter means count must be at most 127.
     */
    public static void initTable(int index) {
        int count = Game.tableSizes[index];
        Game.tableA[index] = new byte[count];
        Game.tableB[index] = new byte[count];
        for (byte value = 0; value < count; value++) {
            Game.tableA[index][value] = value;
            Game.tableB[index][value] = value;
        }
        if (Game.flags == null) {
            Game.flags = new byte[12];
        }
        for (byte value = 0; value < 6; value++) {
            Game.flags[value + index * 6] = -1;
        }
        Game.hpNow[index] = Game.hpLast[index] = 3;
    }

    /**
     * Shows the 20 x 22 window of arrowImage starting 40 pixels into the image, then restores the
     * full-screen clip.
     */
    public static void drawImageAt(int unusedCtx, int x, int y) {
        Game.graphics.setClip(x, y, 20, 22);
        Game.graphics.drawImage(Game.arrowImage, x - 40, y, 0);
        Game.graphics.setClip(0, 0, 240, 320);
    }
}
