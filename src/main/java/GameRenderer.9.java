import javax.microedition.lcdui.Image;

/**
 * Name tables are byte arrays where -1 marks an unused byte, so readers stop at or skip -1 rather
 * than relying on a stored length.
 */
public final class GameRenderer extends GameState2 {

    public static String readName(int i)
    {
        StringBuffer result = new StringBuffer("");
        if(null != entryNameData)
        {
            // 14-byte records: a two-byte id followed by up to 12 characters
            for(int n = 0; n < 12; n++)
                if((entryNameData[i * 14 + 2 + n]) != -1)
                    result.append((char)entryNameData[i * 14 + 2 + n]);
        }
        return result.toString();
    }

    private static String readCode(int i)
    {
        StringBuffer result = new StringBuffer();
        // Codes are 3-byte records that end early at the first -1 byte.
        for(int n = 0; n < 3; n++)
        {
            if(shortNameData[i * 3 + n] == -1)
                break;
            result.append((char)(shortNameData[i * 3 + n] & 0xff));
        }
        return result.toString();
    }

    public static String readText(int i)
    {
        StringBuffer result = new StringBuffer();
        for(int n = 0; n < 12; n++)
        {
            if(longNameData[i * 12 + n] == -1)
                break;
            // Long names store glyph indices, not characters, so they are mapped back to
            // characters.
            result.append(glyphIndexToChar(longNameData[i * 12 + n] & 0xff));
        }
        return result.toString();
    }

    private static void countEntries(int type, int group)
    {
        int count = 0;
        // Each group has 30 two-byte big-endian slots, and only non-zero values are counted.
        for(int n = 0; n < 30; n++)
        {
            short v;
            if((v = (short)(((slotData[(group * 30 + n) << 1] & 0xff) << 8) 
                    | slotData[((group * 30 + n) << 1) + 1] & 0xff)) != 0)
                count++;

        }
        slotCounts[type] = count;
    }

    private static boolean hasFreeSlot(int i)
    {
        int count;
        if((count = slotCounts[0]) == 16 && selection[0] != -1)
            return false;
        return true;
    }
    
    public static void resetStores()
    {
        writeStore(true, null, "db_pt");
        writeStore(true, null, "db_ft");
        writeStore(true, null, "db_tn");
        writeStore(true, null, "db_sn");
        writeStore(true, null, "db_pn");
        writeStore(true, null, "db_tf");
    }

    private static void insertName(int id, int index)
    {
        char first;
        int pos;
        // nameKeys stays sorted by first character, and nameIds runs parallel with two big-endian
        // bytes per key. Both arrays must be grown at the same position.
        if((pos = findInsertIndex((first = names[0][index].charAt(0)), nameKeys)) == -1)
        {
            // findInsertIndex returns -1 here only when there is no list yet, so a one-entry list
            // is started.
            nameKeys = new short[1];
            nameKeys[0] = (short)(byte)first;
            nameIds = new byte[2];
            nameIds[0] = (byte)(id >> 8);
            nameIds[1] = (byte)id;
        }
        else
        {
            short[] keys;
            (keys = new short[nameKeys.length + 1])[pos] = (short)first;
            System.arraycopy(nameKeys, 0, keys, 0, pos);
            if(pos < nameKeys.length)
                System.arraycopy(nameKeys, pos, keys, pos + 1, 
                        nameKeys.length - pos);
            nameKeys = keys;
            byte[] ids;
            (ids = new byte[nameIds.length + 2])[pos << 1] = (byte)(id >> 8);
            ids[(pos << 1) + 1] = (byte)id;
            System.arraycopy(nameIds, 0, ids, 0, pos << 1);
            if(pos < nameKeys.length)
                System.arraycopy(nameIds, pos << 1, ids, pos + 1 << 1, 
                        nameIds.length - (pos << 1));
            nameIds = ids;
        }
        // The page count rounds up, so 23 names give 3 pages and 20 names give 2.
        pageCount = (nameKeys.length / 10 + (nameKeys.length % 10 == 0 ? 0 : 1));
    }

    public static void loadPage(int page)
    {
        pageCount = (nameKeys.length / 10 + (nameKeys.length % 10 == 0 ? 0 : 1));
        // A full page holds 10 entries; past the end, the page holds the remainder, so 23 names
        // give 3 entries on page 2.
        if(((page + 1) * 10) > nameKeys.length)
            slotCounts[0] = nameKeys.length % 10;
        else
            slotCounts[0] = 10;
        for(int n = 0; n < slotCounts[0]; n++)
        {
            // Each page holds 10 names. The page's ids start at byte page*20 of nameIds, with two
            // big-endian bytes per entry; page 2, entry 3 reads bytes 46 and 47.
            pageIds[n] = (nameIds[(page * 10 << 1) + (n << 1)] & 0xff) << 8;
            pageIds[n] += nameIds[(page * 10 << 1) + (n << 1) + 1] & 0xff;
        }
        initSlotArrays(0);
        titles[0] = getText(125);
        scrollOffsets[0] = 0;
        Glyphs.loadSlot(0, 19, 0, 0, 0, 19, 19, false, false, 0, 0);
        selectSlot(0, -1);
        int used = 0;
        // combinations already loaded, so equal entries share one glyph slot
        byte[][] loaded = new byte[30][4];
        for(int s = 0; s < slotCounts[0]; s++)
        {
            // Slot records are 35 bytes. Byte 33 packs style in bits 2-3, colour A in bits 6-7
            // (offset by 12) and colour B in bits 4-5 (offset by 15).
            int offset = 0 + s * 35;
            int packed;
            byte style = (byte)((packed = slotRecords[offset + 33] & 0xff) >> 2 & 3);
            byte colorA = (byte)((packed >> 6 & 3) + 12);
            byte colorB = (byte)((packed >> 4 & 3) + 15);
            // Style 2 draws in a single colour, so both colours become colour A.
            if(style == 2)
                colorB = colorA;
            packed = getStatusType(offset);
            if(s == 0)
                Glyphs.loadSlot(2, 6, 6, 6, 6, colorA, colorB, style == 1, displayMode == 1, 
                        0, packed);
            boolean found = false;
            for(int k = 1; k < used; k++)
                if(loaded[k][0] == colorB && loaded[k][1] == colorA
                        && loaded[k][2] == packed && loaded[k][3] == style)
                {
                    found = true;
                    // Byte 33 is overwritten with the glyph slot index, numbered from 6 upward, so
                    // the packed colour and style data is gone after this runs.
                    slotRecords[offset + 33] = (byte)(k + 6);
                    break;
                }
            if(!found)
            {
                loaded[used][0] = colorB;
                loaded[used][1] = colorA;
                loaded[used][2] = (byte)packed;
                loaded[used][3] = style;
                // Glyph slots 0 to 5 are already in use, so per-entry combinations are loaded from
                // slot 6 on.
                Glyphs.loadSlot(used + 6, 19, 0, 0, 0, colorA, colorB, 
                        style == 1, displayMode == 1, 0, packed);
                slotRecords[offset + 33] = (byte)(used + 6);
                used++;
            }
        }
    }

    private static int countMarked(int i, int mask, int start)
    {
        int marked = 0;
        for(int n = 0; n < slotCounts[0]; n++)
        {
            byte b;
            if(((b = slotRecords[0 + n * 35 + 34]) & 8) != 0)
                marked++;
        }
        return marked;
    }

    public static boolean validateInput(int type, int slot)
    {
    switch(type)
        {
    default:
        break;
    case 0:
        {
            int count;
            if(selection[0] == -1)
            {
                errorMessage = getText(117);
                return false;
            }
            if((count = slotCounts[0]) <= 16)
            {
                errorMessage = getText(118);
                return false;
            }
            int flags;
            // An entry carrying flag 8 cannot be removed while it is the only marked entry.
            if(((flags = getSlotFlags(0, slot)) & 8) != 0 
                    && countMarked(0, 8, 0) == 1)
            {
                errorMessage = getText(119);
                return false;
            }
            int total = 0;
            // itemData holds 10 records of 12 bytes. A record whose byte 2 is -1 is skipped;
            // otherwise bytes 3 and 4 give a 16-bit big-endian amount.
            for(int n = 0; n < 10; n++)
            {
                if(itemData[n * 12 + 2] != -1)
                    total += (itemData[n * 12 + 4] & 0xff 
                            | itemData[n * 12 + 3] << 8 & 0xff00) 
                            & 0xffff;
            }
            // In mode 9, the funds left after those amounts must cover at least half the slot
            // cost.
            if(gameMode == 9 && funds - total < 
                    GameActions.getSlotCost(0, slot) / 2)
            {
                errorMessage = getText(249);
                return false;
            }
            break;
        }
    case 1:
        {
            if(selection[0] == -1)
                return true;
            if(slotCounts[0] <= 16)
            {
                errorMessage = getText(118);
                return false;
            }
            int flags;
            if(((flags = getSlotFlags(0, slot)) & 8) != 0 
                    && countMarked(0, 8, 0) == 1)
            {
                errorMessage = getText(119);
                return false;
            }
            break;
        }
    case 2:
        if(selection[0] == selection[1])
        {
            errorMessage = getText(120);
            return false;
        }
        if(screenId == 6)
            loadSpecies(1, selection[1], 0);
        if(slotCounts[1] >= 30)
        {
            errorMessage = getText(121);
            return false;
        }
        break;
        }
        return true;
    }

    public static void resetArrays(int i)
    {
        if(i == 0 || i == 1)
        {
            // 12240 bytes hold 204 groups of 30 two-byte slots. Zero marks an empty slot.
            slotData = new byte[12240];
            nameIds = null;
            nameKeys = null;
            entryIds = null;
            pendingData = null;
            listReady = false;

            buildIndex2();
            // flagTable is reset on both paths, one byte per group, and -1 means unset.
            flagTable = new byte[204];
            for(int n = 0; n < flagTable.length; n++)
                flagTable[n] = -1;
        }
        if(i == 0)
        {
            // 2448 bytes is 204 names of 12 bytes, and 612 bytes is 204 codes of 3 bytes. Filling
            // them with -1 makes every entry empty to the readers.
            longNameData = new byte[2448];
            shortNameData = new byte[612];
            entryNameData = null;
            for(int n = 0; n < longNameData.length; n++)
                longNameData[n] = -1;
            for(int n = 0; n < shortNameData.length; n++)
                shortNameData[n] = -1;
        }
    }
    public static void buildNames()
    {
        if(nameIds != null)
        {
            short[] keys;
            // Pairs holding -1 leave their key at 0.
            nameKeys = (keys = new short[nameIds.length / 2]);
            for(int i = 0; i < nameIds.length / 2; i++)
                if(nameIds[i * 2] != -1 && nameIds[i * 2 + 1] != -1)
                {
                    int high;
                    int id = (high = (nameIds[i * 2] & 0xff) << 8) 
                        + (nameIds[(i << 1) + 1] & 0xff);
                    
                    // 14-byte records in the game data, starting at offset 2654
                    int offset = 2654 + 14 * (id - 1);
                    // Records are 14 bytes from offset 2654, and ids start at 1, so id 3 reads
                    // from offset 2682. The first two bytes hold a big-endian base value.
                    int base = readShortBE(gameData, offset) & 0xffff;
                    offset += 2;
                    int packed;
                    int variant = (packed = gameData[offset] & 0xff) >> 4;
                    int flag;
                    // While the flag at record byte 5 is below 204 and still locked, the high
                    // nibble is added to the base and the low nibble becomes the variant.
                    // Otherwise the high nibble is the variant.
                    if((flag = gameData[2654 + 14 * (id - 1) + 5] & 0xff) < 204 
                            && !unlocked[flag + 83])
                    {
                        base += variant;
                        variant = packed & 0xf;
                    }
                    String name = GameActions.lookupName(base, variant);
                    // Only the first character is kept as the sort key, which matches the key
                    // insertName uses.
                    keys[i] = (short)name.charAt(0);
                }
        }
        else
            nameKeys = null;
    }

    public static void buildIndex()
    {
        if(entryNameData != null)
        {
            int count;
            short[] ids;
            // The first two bytes of each 14-byte record form the big-endian entry id.
            entryIds = (ids = new short[count = entryNameData.length / 14]);
            for(int i = 0; i < count; i++)
                ids[i] = (short)
                        (((entryNameData[i * 14] & 0xff) << 8) 
                                + (entryNameData[i * 14 + 1] & 0xff));
        }
        else
            entryIds = null;
    }

    private static boolean isLongEnough(String name)
    {
        if(name.length() < minNameLengths[editMode - 3])
        {
            nameValid = false;
            return false;
        }
        nameValid = true;
        return true;
    }
    
    private static boolean removeName(int index)
    {
        // The index arrives relative to the current page and is made absolute; on page 2, index 4
        // becomes 24.
        index = 10 * currentPage + index;
        int remaining;
        remaining = nameKeys.length - 1 - index;
        if(index < nameKeys.length - 1)
        {
            // Later entries shift down one place, and the final slot is then cut off by the
            // shorter copies below.
            System.arraycopy(nameIds, index + 1 << 1, nameIds, index << 1, remaining << 1);
            System.arraycopy(nameKeys, index + 1, nameKeys, index, remaining);
        }
        // Removing the last name leaves both arrays null and no pages, the same state resetArrays
        // produces.
        if(nameKeys.length - 1 == 0)
        {
            nameKeys = null;
            nameIds = null;
            pageCount = 0;
            return true;
        }
        short[] keys = new short[nameKeys.length - 1];
        System.arraycopy(nameKeys, 0, keys, 0, nameKeys.length - 1);
        nameKeys = keys;
        byte[] ids = new byte[nameIds.length - 2];
        System.arraycopy(nameIds, 0, ids, 0, nameIds.length - 2);
        nameIds = ids;
        pageCount = (nameKeys.length / 10 + (nameKeys.length % 10 == 0 ? 0 : 1));
        return true;
    }
    
    public static boolean removeEntry(int type, int slot)
    {
        int count;
        if ((count = slotCounts[0]) <= 16)
            return false;
        int last = count - 1;
        int source;
        // Slots below 11 are refilled from slot 11 or later. The replacement must be unflagged
        // (bit 8) unless the removed slot itself carries that flag, and it falls back to slot 11
        // if none fits.
        if (slot < 11)
        {
            int weight = mapSlotWeight(0, slot);
            if ((source = findFlaggedSlot(0, weight, 11, count)) == -1)
                source = 11;
            for (; (weight & 0x8) == 0 
                    && (getSlotFlags(0, source) & 0x8) != 0 
                    && source < count; source++)
                ;
            if (source == count)
                source = 11;
            slotData[(type * 30 << 1) + (slot << 1)] = slotData[(type * 30 << 1) 
                                                     + (source << 1)];
            slotData[(type * 30 << 1) + (slot << 1) + 1] = slotData[(type * 30 << 1) 
                                                         + (source << 1) 
                                                         + 1];
        }
        else
            source = slot;
        boolean moved = false;
        // The group is compacted over the slot that was used. The old last slot is then zeroed so
        // that countEntries stops counting it.
        if (source < last)
            System.arraycopy(slotData, (type * 30 << 1) + (source + 1 << 1), slotData, 
                    (type * 30 << 1) + (source << 1), 
                    last - source << 1);
        slotData[(type * 30 << 1) + (last << 1)] = 0;
        slotData[(type * 30 << 1) + (last << 1) + 1] = 0;
        slotCounts[0] = slotCounts[0] - 1;
            return true;
    }
    
    public static void drawText(String text, int cursor, int x, int y, int font, int style, int maxLength) 
    {
        if(text == null)
            return;
        int length = text.length();
        int count = 0;
        int width = measureText(text, 2);
        int height = lineHeights[2] - fontDescents[2];
        // Text is always centred on x 160, whatever x is passed.
        int penX = 160 - (width >> 1);
        int penY = y - (height >> 1);
        graphics.setColor(16777215);
        // the cursor blinks: it is drawn during half of every ten frames
        if(length == 0 && frameCount % 10 < 5)
            graphics.fillRect(penX, penY, 2, 9);
        for(int n = 0; n < length; n++)
        {
            char c;
            int glyph = charToGlyphIndex((c = text.charAt(n)));
            Glyphs glyphs = Glyphs.sprites[22];
            graphics.setClip(0, 0, 320, 224);
            glyphs.setMode(0);
            int advance = glyph == -1 ? 4 + charSpacing[2] : getGlyphWidth(glyphs, glyph) + charSpacing[2];
            // In insert mode a 2-pixel bar blinks before the cursor character and pushes the text
            // 3 pixels right. In overwrite mode the character before the cursor blinks and is
            // underlined instead.
            if(n == cursor && insertMode)
            {
                if(frameCount % 10 < 5)
                    graphics.fillRect(penX, penY, 2, 9);
                penX += 3;
            }
            if(glyph != -1 && (insertMode || frameCount % 10 < 5 || n != cursor - 1))
                glyphs.drawGlyph(graphics, glyph, penX, penY, 0, 0, 0);
            if(!insertMode && frameCount % 10 < 5 && n == cursor - 1)
                graphics.fillRect(penX, penY + 9, advance, 2);
            penX += advance;
            // A cursor at the end of the text draws its bar after the last character.
            if(cursor == length && n == length - 1 && insertMode)
            {
                if(frameCount % 10 < 5)
                    graphics.fillRect(penX, penY, 2, 9);
                penX += 3;
            }
        }
    }
    
    public static boolean updateNameEntry()
    {
        if(!nameEntryActive)
            return false;
        if(needsRedraw)
        {
            GameScreens.drawBackground(true, false);
            needsRedraw = false;
        }
        GameScreens.drawPanel(57, 40, 206, 168, 0xff000000, true);
        Actor.current.sprite.drawRegion(GameState2.graphics, 78, 0, 57, 40, 0, 0);
        Actor.current.sprite.drawRegion(GameState2.graphics, 78, 0, 128, 40, 0, 0);
        drawTitle(GameState2.graphics, entryTitle, 160, 44, 2, 2, 0);
        drawTextBlock(getText(116) + entryTitle, 160, 69, 8, 1, 2, 0, -1);
        graphics.setClip(0, 0, 320, 224);
        graphics.setColor(5123203);
        graphics.drawRect(62, 120, 196, 0);
        String hint = wrapText(getText(92), 186);
        GameState2.drawTextBlock(hint, 160, 134, 8, 1, 2, 5, -1);
        drawText(inputBuffer.toString(), cursorPos, 160, 94, 2, 0, 18);
        GameScreens.drawDialog(GameState2.getText(981), true, true);
        if(updateMainMenu() || updateDialog())
            return true;
        GameState2.pollKeys();
        // Key 8192 confirms. The text is saved only if it meets the minimum length for the current
        // edit mode, and each mode writes its own store.
        if(GameState2.isKeyPressed(8192))
        {
            charPending = false;
            insertMode = true;
            inputChanged = false;
            String c = inputBuffer.toString();
            if(isLongEnough(c))
            {
                statusMessage = getText(107);
                if(editMode == 3)
                {
                    GameRenderer.setNameAt(c, selection[0]);
                    writeStore(true, longNameData, "db_tn");
                }
                else if(editMode == 4)
                {
                    shortNames[selection[0]] = c;
                    GameRenderer.setShortNameAt(c, selection[0]);
                    writeStore(true, shortNameData, "db_sn");
                }
                else if(editMode == 5)
                {
                    GameRenderer.insertNamedEntry(readRecordValue(selection[0], GameState2.entryIndex), c);
                    writeStore(true, entryNameData, "db_pn");
                    names[0][entryIndex] = c;
                }
            }
            else
                statusMessage = getText(111 + editMode - 3);
        }
        else if(GameState2.isKeyPressed(4096) && inputChanged)
        {
            charPending = false;
            insertMode = true;
            dialogMessage = getText(102);
        }
        else if(GameState2.isKeyPressed(4096))
        {
            if(editMode == 3 || editMode == 4 || editMode == 5)
            {
                nameEntryActive = false;
                returnToMenu = true;
                GameFlow.applyState(103);
            }
        }
        else if(GameState2.isKeyPressed(2048))
        {
            if(cursorPos > 0)
                cursorPos--;
            insertMode = true;
            charPending = false;
            if(inputBuffer.length() != 0)
            {
                // Deleting at the final position truncates; otherwise one character is removed at
                // the cursor.
                if(cursorPos == inputBuffer.length() - 1)
                    inputBuffer.setLength(inputBuffer.length() - 1);
                else
                    inputBuffer.delete(cursorPos, cursorPos + 1);
                inputChanged = true;
            }
        }
        // Input arrays are cleared every frame, so each key press is handled once.
        clearInputArrays();
        return true;
    }

    public static boolean updateTransition()
    {
        int shift = 0;
        if(dialogMessage != null && dialogMessage.equals(GameState2.getText(1014)))
            shift = -35;
        // Text 1014 matches both checks, so it ends with a shift of -18, not -35.
        if(dialogMessage != null && (dialogMessage.equals(GameState2.getText(1013)) 
                || dialogMessage.equals(GameState2.getText(1014))))
            shift = -18;
        int boxX = 5;
        int boxY = 58 + shift;
        int boxWidth = 310;
        int boxHeight = 107 - shift;
        if(dialogMessage != null && dialogMessage.equals(GameState2.getText(1000)))
        {
            String wrapped = wrapText(dialogMessage, 306);
            int lines = countLines(wrapped);
            boxY = 58 - lineHeights[2] * lines / 2;
            boxHeight = 107 + lineHeights[2] * lines / 2;
        }
        int stepY = (112 - boxY) / 4;
        int stepHeight = boxHeight / 4;
        boolean done = true;
        if(overlayImage == null)
        {
            // 17920 pixels is a 320 by 56 image. Each pixel is 0x80000000, a half-transparent
            // black, and it is drawn four times to darken all 224 rows.
            overlayPixels = new int[17920];
            for(int n = 0; n < 17920; n++)
                overlayPixels[n] = -2147483648;
            overlayImage = Image.createRGBImage(overlayPixels, 320, 56, true);
        }
        // the box grows from the screen centre over four steps
        if(transitionStep < 4)
        {
            // Over steps 0 to 3 the box grows by 77 pixels of width and 38 of x per step from the
            // centre, so step 2 is 154 wide at x 84.
            boxX = 160 - transitionStep * 38;
            boxY = 112 - transitionStep * stepY;
            boxWidth = 77 * transitionStep;
            boxHeight = stepHeight * transitionStep;
            transitionStep++;
            done = false;
        }
        graphics.drawImage(overlayImage, 0, 0, 0);
        graphics.drawImage(overlayImage, 0, overlayImage.getHeight(), 0); 
        graphics.drawImage(overlayImage, 0, overlayImage.getHeight() << 1, 0);
        graphics.drawImage(overlayImage, 0, overlayImage.getHeight() * 3, 0);
        if(GameState2.currentState == 369)
            GameScreens.fillRectColor(boxX, boxY, boxWidth, boxHeight, 1181221, true);
        else
            GameScreens.drawBorderBox(boxX, boxY, boxWidth, boxHeight);
        // The result is false until the growth steps finish, so callers keep calling each frame.
        return done;
    }
}
