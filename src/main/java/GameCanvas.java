/*
 * Serves as the MIDP canvas and as a shared static state holder that other classes read and write:
 * key state, screen and menu indices, sound status, text-entry buffers and decoded item tables.
 * Text entry is driven once per frame: the character at the cursor cycles through a grouped
 * character table, and a confirm key appends a new one behind a repeat gate. Item names and stats
 * are unpacked from fixed offsets in the gameData byte array into itemNames and itemStats. Saves
 * use one length-prefixed record per RecordStore. The hide and show callbacks stop and resume
 * music and reset menu selection, and numbers are formatted with language-specific thousands
 * separators.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable {
    public static long timeStamp;
    public static int tickDelay = 20;
    public static int gameState = 1;
    public static boolean pauseFlag;
    static boolean alertsOnly = false;
    public static boolean readyFlag = false;
    public static long lastTime = 0L;
    static int[] scratchValues;
    public static final byte[] layoutTable = {0, 0, 2, 0, 0, 2, 2, 2, 2, 2, 2, 0, 3, 3, 3, 3};
    public static int[] auxValues;
    public static final short[] shortTable;
    public static boolean specialMode;
    public static int screenId;
    private static int selection;
    public static int scrollOffset;
    public static Image[] images;
    public static int tickCount;
    public static boolean dialogShown;
    public static boolean redrawNeeded;
    public static boolean keepMenuIndex;
    public static boolean overlayVisible;
    public static int menuIndex;
    private static int scrollTarget;
    public static int subMenuIndex;
    public static boolean interrupted;
    public static boolean repaintAll;
    public static int extraCount;
    public static boolean refreshMap;
    /**
     * Slot 0 holds the key value the editing methods read each frame; hideNotify clears slots 0
     * and 1 so no key stays pressed while the canvas is hidden.
     */
    public static int[] keyStates;
    /**
     * Bit mask of held keys; keyReleased clears the released key's bit.
     */
    static int heldKeys;
    public static int subState;
    static byte[] gameData;
    public static boolean[] unlocked;
    public static int[] listCounts;
    /**
     * Big-endian 16-bit ids, 30 per list, so list n starts at byte n * 60 and entry k of it at n *
     * 60 + k * 2.
     */
    public static byte[] listData;
    public static short[] customIds;
    public static String[][] itemNames;
    /**
     * 35 bytes per item and 1050 (30 * 35) per list, matching the offsets computed in loadItems.
     */
    public static byte[] itemStats;
    public static int selectedId;
    /**
     * Indexed by inputType - 3, or by 3 while subState is 13 and stepIndex is 7.
     */
    private static int[] maxNameLengths;
    /**
     * True for a single editing call after the gate opens; the next call always resets it to
     * false.
     */
    public static boolean keyRepeatReady;
    private static char[][] charTable;
    private static int charGroup;
    private static boolean upperCase;
    public static int[] defaultIds;
    public static StringBuffer nameBuffer;
    /**
     * Position just after the last inserted character; cycling overwrites the character at
     * cursorPos - 1.
     */
    public static int cursorPos;
    public static boolean inputPending;
    public static int resumeFrames;
    public static String pendingMessage;
    public static String pendingTitle;
    public static boolean soundEnabled;
    public static int currentSound;
    public static boolean soundRequested;
    public static int stepIndex;
    public static int inputType;
    public static int dialogType;
    static RecordStore recordStore;
    private static boolean hidden;
    private boolean resumeSound = false;
    /**
     * The sound id captured in hideNotify before stopSound resets currentSound to -1.
     */
    private int savedSound;
    public static long lastKeyTime;
    public static StringBuffer[] textBuffers;
    private static int lastKey;
    public static int textIndex;
    static boolean inputFull;
    private static int charIndex;

    protected void keyReleased(int keyCode) {
        // The compound assignment updates the field first, so GameUtil receives the mask with the
        // released bit already cleared.
        GameUtil.setHeldKeys(heldKeys &= ~GameUtil.keyBit(keyCode));
    }

    /**
     * True when keyStates[0] is non-zero.
     */
    public static boolean anyKeyDown() {
        return hasKeyState(0);
    }

    private static boolean hasKeyState(int index) {
        if (keyStates[0] != 0) {
            return true;
        }
        return false;
    }

    // Reads a little-endian 32-bit integer.
    public static int readIntLE(byte[] bs, int offset) {
        // Masking each byte with 0xff stops negative bytes from sign-extending; for example the
        // bytes 0x78, 0x56, 0x34, 0x12 give 0x12345678.
        return (bs[offset + 3] & 0xff) << 24 | (bs[offset + 2] & 0xff) << 16 | (bs[offset + 1] & 0xff) << 8 | bs[offset] & 0xff;
    }

    /**
     * Name records are 12 bytes each starting at 206, so index 2 reads its two-byte name id at 230
     * and its variant at 232. A non-empty custom name wins over the generated one. A negative
     * index gives an empty string, except in special mode with inputType 0, where text 125 is
     * returned.
     */
    public static String getName(int index) {
        String empty = "";
        if (specialMode && inputType == 0 && index < 0) {
            return getText(125);
        }
        if (index < 0) {
            return empty;
        }
        int offset = 206 + index * 12;
        short nameId = GameUtil.readShort(gameData, offset);
        offset += 2;
        byte variant = gameData[offset];
        String name;
        if ((name = GameUtil.customName(index)).length() == 0) {
            name = GameLogic.buildName(nameId, variant);
        }
        return name;
    }

    // Returns the character at the given position, upper-cased when shift is on.
    private static char getChar(int group, int index) {
        // Only a to z are shifted, by subtracting 32 (for example 'b' becomes 'B'); digits and
        // symbols come back unchanged.
        char c;
        if (upperCase) {
            if (charTable[group][index] >= 'a' && charTable[group][index] <= 'z') {
                c = (char) (charTable[group][index] - 32);
            } else {
                c = charTable[group][index];
            }
        } else {
            c = charTable[group][index];
        }
        return c;
    }

    /**
     * Called once per frame while editing a text buffer. The limit is 10 characters on screen 400
     * and otherwise comes from maxNameLengths.
     */
    public static void editTextBuffer() {
        int lengthIndex = inputType - 3;
        if (subState == 13 && stepIndex == 7) {
            lengthIndex = 3;
        }
        int maxLength;
        if (screenId == 400) {
            maxLength = 10;
        } else {
            maxLength = maxNameLengths[lengthIndex];
        }
        int key = keyStates[0];
        // The gate opens when 1200 ms have passed since the last accepted key, or when a non-zero
        // key differs from the previous frame's key; because a ready flag is cleared on the next
        // call, holding a key inserts at most once per gate opening.
        if (!keyRepeatReady && (System.currentTimeMillis() - lastKeyTime > 1200L || key != 0 && key != lastKey)) {
            keyRepeatReady = true;
            lastKeyTime = System.currentTimeMillis();
        } else {
            keyRepeatReady = false;
        }
        lastKey = key;
        if (key != 0) {
            // Cycling rewrites the character before the cursor, so it is skipped on an empty
            // buffer where cursorPos - 1 would not exist.
            if (textBuffers[textIndex].length() != 0) {
                if (key == 64 || key == 64 || key == 131072) {
                    // Stepping back from index 0 moves to the last character of the previous
                    // group, and from group 0 it wraps to the last group.
                    charIndex--;
                    if (charIndex < 0) {
                        if (--charGroup < 0) {
                            charGroup = charTable.length - 1;
                        }
                        charIndex = charTable[charGroup].length - 1;
                    }
                    inputFull = false;
                    textBuffers[textIndex].setCharAt(cursorPos - 1, getChar(charGroup, charIndex));
                }
                if (key == 4 || key == 4 || key == 32768) {
                    // Stepping forward past the end of a group moves to index 0 of the next group,
                    // wrapping from the last group back to group 0.
                    charIndex++;
                    if (charIndex >= charTable[charGroup].length) {
                        charIndex = 0;
                        if (++charGroup >= charTable.length) {
                            charGroup = 0;
                        }
                    }
                    inputFull = false;
                    textBuffers[textIndex].setCharAt(cursorPos - 1, getChar(charGroup, charIndex));
                }
                // Toggling shift immediately rewrites the character before the cursor in the new
                // case.
                if (isKeyDown(512)) {
                    upperCase = !upperCase;
                    textBuffers[textIndex].setCharAt(cursorPos - 1, getChar(charGroup, charIndex));
                }
            }
            // Inserts a copy of the currently selected character at the cursor and advances the
            // cursor, then returns. At the limit, the key is consumed and inputFull is set
            // instead.
            if ((key == 256 || key == 256) && keyRepeatReady) {
                inputFull = false;
                if (textBuffers[textIndex].length() < maxLength && !inputFull) {
                    textBuffers[textIndex].insert(cursorPos, getChar(charGroup, charIndex));
                    cursorPos++;
                    return;
                }
                keyRepeatReady = false;
                inputFull = true;
            }
        }
    }

    /**
     * Same cycling, shift and insert logic as editTextBuffer, but on nameBuffer, always limited by
     * maxNameLengths, and with two more key values each for stepping back and forward.
     */
    public static void editName() {
        int lengthIndex = inputType - 3;
        if (subState == 13 && stepIndex == 7) {
            lengthIndex = 3;
        }
        int key = keyStates[0];
        if (!keyRepeatReady && (System.currentTimeMillis() - lastKeyTime > 1200L || key != 0 && key != lastKey)) {
            keyRepeatReady = true;
            lastKeyTime = System.currentTimeMillis();
        } else {
            keyRepeatReady = false;
        }
        lastKey = key;
        if (key != 0) {
            if (nameBuffer.length() != 0) {
                if (key == 64 || key == 64 || key == 131072 || key == 1 || key == 1 || key == 16384) {
                    charIndex--;
                    if (charIndex < 0) {
                        if (--charGroup < 0) {
                            charGroup = charTable.length - 1;
                        }
                        charIndex = charTable[charGroup].length - 1;
                    }
                    inputFull = false;
                    nameBuffer.setCharAt(cursorPos - 1, getChar(charGroup, charIndex));
                }
                if (key == 4 || key == 4 || key == 32768 || key == 16 || key == 16 || key == 65536) {
                    charIndex++;
                    if (charIndex >= charTable[charGroup].length) {
                        charIndex = 0;
                        if (++charGroup >= charTable.length) {
                            charGroup = 0;
                        }
                    }
                    inputFull = false;
                    nameBuffer.setCharAt(cursorPos - 1, getChar(charGroup, charIndex));
                }
                if (isKeyDown(512)) {
                    upperCase = !upperCase;
                    nameBuffer.setCharAt(cursorPos - 1, getChar(charGroup, charIndex));
                }
            }
            if ((key == 256 || key == 256) && keyRepeatReady) {
                inputFull = false;
                if (nameBuffer.length() < maxNameLengths[lengthIndex] && !inputFull) {
                    nameBuffer.insert(cursorPos, getChar(charGroup, charIndex));
                    cursorPos++;
                    return;
                }
                keyRepeatReady = false;
                inputFull = true;
            }
        }
    }

    /**
     * Stores a 16-bit id big-endian at the slot given by listCounts[1]; with source -1 the id
     * comes from defaultIds. For example, list 2 with a count of 5 writes bytes 130 and 131.
     * Returns false once that count reaches 30.
     */
    public static boolean setListEntry(int source, int index, int list) {
        int count;
        if ((count = listCounts[1]) >= 30) {
            return false;
        }
        int id = source == -1 ? defaultIds[index] : GameUtil.getEntryId(source, index);
        listData[(list * 30 << 1) + (count << 1)] = (byte) (id >> 8);
        listData[(list * 30 << 1) + (count << 1) + 1] = (byte) id;
        return true;
    }

    /**
     * Appends using the same layout at position listCounts[0], then increments that count. Fails
     * without writing when 30 entries are already present.
     */
    public static boolean addListEntry(int list, int id) {
        int count;
        if ((count = listCounts[0]) >= 30) {
            return false;
        }
        listData[(list * 30 << 1) + (count << 1)] = (byte) (id >> 8);
        listData[(list * 30 << 1) + (count << 1) + 1] = (byte) id;
        listCounts[0]++;
        return true;
    }

    public static boolean noSaveData() {
        // True only when all six stores read back as null. Reading a store with no records creates
        // a zero-length record in it, so this check leaves each store non-empty.
        if (accessRecord(false, null, "db_pt") == null && accessRecord(false, null, "db_ft") == null && accessRecord(false, null, "db_tn") == null
                && accessRecord(false, null, "db_sn") == null && accessRecord(false, null, "db_pn") == null && accessRecord(false, null, "db_tf") == null) {
            return true;
        }
        return false;
    }

    public static byte[] accessRecord(boolean write, byte[] data, String name) {
        // An extra of -1 writes and reads records without the four-byte extra field.
        return accessRecord(write, data, name, -1);
    }

    // Writes or reads the first record of the named store. Records start with a 3-byte length,
    // optionally followed by a 4-byte extra value.
    public static byte[] accessRecord(boolean write, byte[] data, String name, int extra) {
        try {
            // The store is created if absent, and its handle is kept in the static recordStore
            // field so the finally block can close it.
            recordStore = RecordStore.openRecordStore(name, true);
            if (write) {
                if (data != null) {
                    int length = data.length;
                    byte[] record;
                    if (extra == -1) {
                        // The length is stored big-endian in three bytes, so data must stay under
                        // 16 MiB; for example a length of 300 is written as 0x00, 0x01, 0x2C.
                        record = new byte[length + 3];
                        record[0] = (byte) (length >> 16);
                        record[1] = (byte) (length >> 8);
                        record[2] = (byte) length;
                        System.arraycopy(data, 0, record, 3, length);
                    } else {
                        record = new byte[length + 7];
                        record[0] = (byte) (length >> 16);
                        record[1] = (byte) (length >> 8);
                        record[2] = (byte) length;
                        // The extra value is stored big-endian in bytes 3 to 6, ahead of the
                        // payload.
                        record[3] = (byte) (extra >>> 24);
                        record[4] = (byte) (extra >> 16);
                        record[5] = (byte) (extra >> 8);
                        record[6] = (byte) extra;
                        System.arraycopy(data, 0, record, 7, length);
                    }
                    // Only record id 1 is ever used; it is overwritten when present and added
                    // otherwise.
                    if (recordStore.getNumRecords() > 0) {
                        recordStore.setRecord(1, record, 0, record.length);
                    } else {
                        recordStore.addRecord(record, 0, record.length);
                    }
                } else {
                    // Null data writes three zero bytes, a zero length that later reads return as
                    // no data.
                    byte[] record = new byte[3];
                    if (recordStore.getNumRecords() > 0) {
                        recordStore.setRecord(1, record, 0, record.length);
                    } else {
                        recordStore.addRecord(record, 0, record.length);
                    }
                }
            } else if (recordStore.getNumRecords() > 0) {
                byte[] record = recordStore.getRecord(1);
                // The final & 0xffffff keeps only the 24-bit length.
                int length = ((record[0] & 0xff) << 16) + ((record[1] & 0xff) << 8)
                        + (record[2] & 0xff) & 0xffffff;
                // With a zero length the data argument is returned as passed, which is null for
                // the callers in this class.
                if (length > 0) {
                    data = new byte[length];
                    // Only -2 reads the four bytes after the length into Profile.storedValue;
                    // records written with an extra must be read with -2, or their payload would
                    // be taken from offset 3.
                    if (extra == -2) {
                        Profile.storedValue = ((record[3] & 0xff) << 24) + ((record[4] & 0xff) << 16)
                                + ((record[5] & 0xff) << 8) + (record[6] & 0xff);
                        System.arraycopy(record, 7, data, 0, length);
                    } else {
                        System.arraycopy(record, 3, data, 0, length);
                    }
                }
            } else {
                // An empty store gets a zero-length record so that later reads and writes find
                // record 1.
                byte[] record = new byte[3];
                recordStore.addRecord(record, 0, record.length);
            }
        } catch (Exception e) {
            // Failures are only printed, so the caller receives the data argument unchanged, null
            // for a read.
            e.printStackTrace();
        } finally {
            try {
                recordStore.closeRecordStore();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return data;
    }

    /**
     * Fills itemNames[list][index] and the stats block at list * 1050 + index * 35 for every entry
     * counted in the list. The entry whose id equals selectedId is copied from the player's item
     * instead of being decoded.
     */
    static void loadItems(int list, int source) {
        for (int index = 0; index < listCounts[list]; index++) {
            int base = list * 1050 + index * 35;
            int entryId;
            if (source != -1 && (entryId = GameUtil.getEntryId(source, index)) == selectedId) {
                GameUtil.copyPlayerItem(list, index, base);
            } else {
                int entry = 0;
                int offset;
                if (source == -1) {
                    // Item records are 14 bytes from 2654 and ids are 1-based, so id 3 starts at
                    // 2654 + 28 = 2682.
                    offset = 2654 + 14 * (defaultIds[index] - 1);
                } else {
                    // Reads the big-endian id of entry index from the source list in listData.
                    entry = ((listData[source * 30 + index << 1] & 0xff) << 8 | listData[(source * 30 + index << 1) + 1] & 0xff) & 0xffff;
                    offset = 2654 + 14 * (entry - 1);
                }
                int nameId = GameUtil.readShort(gameData, offset) & 0xffff;
                offset += 2;
                int packed;
                // The high nibble of the third record byte is the variant by default.
                int variant = (packed = gameData[offset++] & 0xff) >> 4;
                int group;
                // The group comes from byte 5 of the item record plus 83 for default or
                // high-numbered sources; a lower source number is itself the group.
                if (source == -1) {
                    group = (gameData[2654 + 14 * (defaultIds[index] - 1) + 5] & 0xff) + 83;
                } else if (source >= 83) {
                    group = (gameData[2654 + 14 * (entry - 1) + 5] & 0xff) + 83;
                } else {
                    group = source;
                }
                // For a locked group below 204, the high nibble is added to the name id and the
                // low nibble becomes the variant; for example a packed 0x35 gives nameId + 3 and
                // variant 5.
                if (group < 204 && !unlocked[group]) {
                    nameId += variant;
                    variant = packed & 0xf;
                }
                int itemId;
                if (source == -1) {
                    itemId = defaultIds[index] - 1;
                } else {
                    itemId = entry;
                }
                int custom;
                if ((custom = GameUtil.indexOf(itemId, customIds)) != -1) {
                    itemNames[list][index] = GameUtil.customNameAt(custom);
                } else {
                    itemNames[list][index] = GameLogic.buildName(nameId, variant);
                }
                // Skips bytes 3 to 6 of the record, so the stat bytes start at record offset 7.
                offset += 4;
                itemStats[base + 34] = (byte) (gameData[offset++] & 0xf);
                byte stats1 = gameData[offset++];
                // Each nibble from 0 to 15 maps to 50 to 95 in steps of 3; for example 0xA gives
                // 80.
                itemStats[base] = (byte) (((stats1 & 0xf0) >> 4) * 3 + 50);
                itemStats[base + 1] = (byte) ((stats1 & 0xf) * 3 + 50);
                byte stats2 = gameData[offset++];
                itemStats[base + 2] = (byte) (((stats2 & 0xf0) >> 4) * 3 + 50);
                itemStats[base + 7] = (byte) ((stats2 & 0xf) * 3 + 50);
                byte stats3 = gameData[offset++];
                itemStats[base + 12] = (byte) (((stats3 & 0xf0) >> 4) * 3 + 50);
                itemStats[base + 10] = (byte) ((stats3 & 0xf) * 3 + 50);
                byte stats4 = gameData[offset++];
                itemStats[base + 29] = (byte) (stats4 & 7);
                itemStats[base + 33] = gameData[offset++];
                // On these screens the adjustment runs before slots 32 and 30 are written and
                // before the bonus is applied.
                if (screenId == 103 || screenId == 110 || screenId == 104) {
                    GameLogic.adjustStats(list, index);
                }
                itemStats[base + 32] = gameData[offset];
                itemStats[base + 30] = (byte) index;
                // The bonus is applied last, on top of the decoded and adjusted values.
                GameUtil.applyBonus(base, GameLogic.getBonus(list, index));
            }
        }
    }

    /**
     * Decodes entry slot of the source list into block 0 of list 0, using the same record layout
     * as loadItems. The lock test indexes unlocked directly by source, and slot 30 records the
     * slot rather than the index.
     */
    private static void loadItem(int list, int source, int slot) {
        for (int index = 0; index <= 0; index++) {
            int base = 0 + index * 35;
            int entryId;
            if (source != -1 && (entryId = GameUtil.getEntryId(source, slot)) == selectedId) {
                GameUtil.copyPlayerItem(0, index, base);
            } else {
                int entry = ((listData[source * 30 + slot << 1] & 0xff) << 8 | listData[(source * 30 + slot << 1) + 1] & 0xff) & 0xffff;
                int offset;
                if (source == -1) {
                    offset = 2654 + 14 * (defaultIds[index] - 1);
                } else {
                    offset = 2654 + 14 * (entry - 1);
                }
                int nameId = GameUtil.readShort(gameData, offset) & 0xffff;
                offset += 2;
                int packed;
                int variant = (packed = gameData[offset++] & 0xff) >> 4;
                if (!unlocked[source]) {
                    nameId += variant;
                    variant = packed & 0xf;
                }
                int itemId;
                if (source == -1) {
                    itemId = defaultIds[index] - 1;
                } else {
                    itemId = entry;
                }
                int custom;
                if ((custom = GameUtil.indexOf(itemId, customIds)) != -1) {
                    itemNames[0][index] = GameUtil.customNameAt(custom);
                } else {
                    itemNames[0][index] = GameLogic.buildName(nameId, variant);
                }
                offset += 4;
                itemStats[base + 34] = (byte) (gameData[offset++] & 0xf);
                byte stats1 = gameData[offset++];
                itemStats[base] = (byte) (((stats1 & 0xf0) >> 4) * 3 + 50);
                itemStats[base + 1] = (byte) ((stats1 & 0xf) * 3 + 50);
                byte stats2 = gameData[offset++];
                itemStats[base + 2] = (byte) (((stats2 & 0xf0) >> 4) * 3 + 50);
                itemStats[base + 7] = (byte) ((stats2 & 0xf) * 3 + 50);
                byte stats3 = gameData[offset++];
                itemStats[base + 12] = (byte) (((stats3 & 0xf0) >> 4) * 3 + 50);
                itemStats[base + 10] = (byte) ((stats3 & 0xf) * 3 + 50);
                byte stats4 = gameData[offset++];
                itemStats[base + 29] = (byte) (stats4 & 7);
                itemStats[base + 33] = gameData[offset++];
                if (screenId == 103 || screenId == 110 || screenId == 104) {
                    GameLogic.adjustStats(0, index);
                }
                itemStats[base + 32] = gameData[offset];
                itemStats[base + 30] = (byte) slot;
                GameUtil.applyBonus(base, GameLogic.getBonus(0, slot));
            }
        }
    }

    public static void playSound(int soundId) {
        playSound(soundId, -1);
    }

    /**
     * soundRequested is set before any early return, even when sound is off. Id 1001 and negative
     * ids never play. When alertsOnly is set, only id 8 plays.
     */
    public static void playSound(int soundId, int loops) {
        soundRequested = true;
        if (!soundEnabled) {
            return;
        }
        if (soundId < 0) {
            return;
        }
        if (soundId == 1001) {
            return;
        }
        if (alertsOnly && soundId != 8) {
            return;
        }
        // Playback starts when the requested id differs from the current one, or nothing is
        // current, or the current sound has stopped. A request for 8 while 11 is still playing, or
        // for the sound already playing, is ignored.
        if (currentSound != soundId && (soundId != 8 || currentSound != 11) || currentSound == -1 || !SoundPlayer.isPlaying(currentSound)) {
            currentSound = soundId;
            int count = loops;
            // With the default loop request, sound 0 ends up with a count of 3, sound 11 with 1,
            // and all others with 1.
            if (loops == -1) {
                count = 1;
                if (currentSound == 0 && GameFlow.phase != 0 && GameFlow.phase != 4 && GameFlow.phase != 5 && GameFlow.phase != 7 && GameFlow.phase != 8) {
                    count = 5;
                } else if (currentSound == 0 && GameFlow.phase != 0 && GameFlow.phase != 4 && GameFlow.phase != 5 && GameFlow.phase != 7 && GameFlow.phase != 8) {
                    count = 5;
                }
                if (currentSound == 0) {
                    count = 3;
                } else if (currentSound == -1) {
                    count = GameUtil.randomRange(2, 3);
                } else if (currentSound == 11) {
                    count = 1;
                }
            }
            String type = "audio/x-wav";
            // Ids of 9 and above are played as MIDI, lower ids as WAV.
            if (soundId >= 9) {
                type = "audio/midi";
            }
            SoundPlayer.play(soundId, count, type);
            return;
        }
    }

    public static void stopSound() {
        // currentSound becomes -1 before the player stops, so a following playSound of any id
        // starts afresh.
        currentSound = -1;
        if (gameState == 2 && currentSound == 8) {
            return;
        }
        SoundPlayer.stop();
    }

    protected void hideNotify() {
        hidden = true;
        keyStates[0] = 0;
        keyStates[1] = 0;
        // The state counts as modal when subState is 6, when GameFlow is in one of the listed
        // phases or subphases, or on screen 50 of state 2.
        boolean modal = !(subState != 6 && GameFlow.phase != 12 && GameFlow.phase != 13 && GameFlow.phase != 14 && GameFlow.phase != 15 && GameFlow.phase != 16 && GameFlow.phase != 17
                && GameFlow.phase != 18 && GameFlow.phase != 9 && (GameFlow.phase != 1 || GameFlow.subPhase != 0) && GameFlow.subPhase != 1 && GameFlow.phase != 19
                && (gameState != 2 || screenId != 50));
        if (gameState == 2 && screenId == 120) {
            GameLogic.pause(true);
        }
        // In state 4, or on screen 50 of state 2, a non-modal state switches GameScreen to state 2
        // and opens menu 3, and interrupted records that this happened.
        if ((gameState == 4 || gameState == 2 && screenId == 50) && !modal) {
            GameScreen.setState(2);
            MenuScreen.open(3);
            interrupted = true;
        }
        if (screenId == 102 && stepIndex != 5) {
            GameLogic.pause(true);
        }
        try {
            // Remember looping music so it can resume when shown again.
            if (currentSound == 11 || currentSound == 0 || currentSound == 9 || currentSound == 9) {
                resumeSound = true;
                savedSound = currentSound;
            }
            // Screen 101 of state 2 saves whatever sound is current, even one outside the looping
            // set.
            if (gameState == 2 && screenId == 101) {
                resumeSound = true;
                savedSound = currentSound;
            }
            // Stopping comes after the capture because stopSound resets currentSound to -1.
            stopSound();
            GameLogic.onHide();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    protected void showNotify() {
        hidden = false;
        // Input is reset and a full repaint is requested, since keys and the screen may have
        // changed while the canvas was hidden.
        GameUtil.resetInput();
        repaintAll = true;
        if (gameState == 5 && !dialogShown) {
            redrawNeeded = true;
        }
        resumeFrames = 1;
        // Menu selection resets to 0 unless keepMenuIndex is set or a special-mode dialog, input,
        // message or title is pending.
        if ((!specialMode || dialogType != 9 && !inputPending && pendingMessage == null && pendingTitle == null) && !keepMenuIndex) {
            menuIndex = 0;
            subMenuIndex = 0;
        }
        if (screenId == 101) {
            scrollOffset = 0;
            scrollTarget = 0;
        }
        if (screenId == 137 || screenId == 500 || screenId == 138) {
            scrollOffset = 0;
        }
        if (screenId == 50) {
            refreshMap = true;
        }
        // These states and screens then force the selection to 1, overriding the reset above.
        if (gameState == 1 || gameState == 12 || gameState == 5 || stepIndex == 7 && screenId == 121) {
            menuIndex = 1;
        }
        if (gameState == 2 && (screenId == 124 || screenId == 139 || screenId == 53) && menuIndex == 0 || gameState == 9) {
            menuIndex = 1;
        }
        // Of the saved sounds, only 11 resumes, and not in state 6 or on screen 3; the resume flag
        // is cleared either way.
        if (soundEnabled && resumeSound) {
            if (savedSound == 11 && gameState != 6 && screenId != 3) {
                playSound(savedSound);
            }
            resumeSound = false;
        }
        if (soundEnabled && gameState == 2 && screenId == 50) {
            // Id 1001 only sets soundRequested, so the map screen requests sound without starting
            // any.
            playSound(1001);
        }
    }

    private static void idle(int value) {}

    // Formats a number with a thousands separator chosen by the language index.
    private static String formatNumber(int value, int language, String space) {
        // Every value below 1000, including all negative values, is returned without separators.
        if (value < 1000) {
            return new StringBuffer().append("").append(value).toString();
        }
        String separator = "";
        // Languages 2, 4, 6 and 10 use the space only from 10000, and 11 and 14 use a dot only
        // from 10000, so their four-digit values print with an empty separator; unknown languages
        // get no grouping.
        switch (language) {
            case 0:
            case 7:
            case 8:
            case 9:
                separator = ",";
                break;
            case 1:
            case 5:
                separator = ".";
                break;
            case 2:
            case 4:
            case 6:
            case 10:
                if (value >= 10000) {
                    separator = space;
                }
                break;
            case 3:
            case 12:
            case 13:
                separator = space;
                break;
            case 11:
            case 14:
                if (value >= 10000) {
                    separator = ".";
                }
                break;
            default:
                return new StringBuffer().append("").append(value).toString();
        }
        String result = "";
        // Takes the lowest three digits; each pass of the loop prepends one group of three.
        int group = value % 1000 < 0 ? -(value % 1000) : value % 1000;
        int rest = value / 1000;
        while (group != 0 || rest != 0) {
            // Inner groups are zero-padded to three digits; for example a group of 5 becomes
            // "005".
            if (group < 10) {
                result = new StringBuffer().append("00").append(group < 0 ? -group : group).append(result).toString();
            } else if (group < 100) {
                result = new StringBuffer().append("0").append(group < 0 ? -group : group).append(result).toString();
            } else {
                result = new StringBuffer().append(group < 0 ? -group : group).append(result).toString();
            }
            group = rest % 1000;
            // If more thousands remain, the separator is prepended and the loop continues;
            // otherwise the leading group is added unpadded along with its separator. For example,
            // 1234567 in language 0 builds "567", then "234,567", then "1,234,567".
            if ((rest /= 1000) != 0) {
                result = new StringBuffer().append(separator).append(result).toString();
                continue;
            }
            if (group != 0) {
                result = new StringBuffer().append(group).append(separator).append(result).toString();
                group = 0;
            }
        }
        return result;
    }

    static String formatNumber(int value, int language) {
        // Uses a plain space as the separator for the languages that group with a space.
        return formatNumber(value, language, " ");
    }
}
