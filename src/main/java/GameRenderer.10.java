public final class GameRenderer extends GameState2 {

    /**
     * Yes/no confirmation box for pendingAction. Returns false only when there is nothing to
     * confirm. While the transition is still running it returns true without drawing, so the
     * caller skips its own frame handling.
     */
    public static boolean updateMainMenu() {
        if (pendingAction == null) {
            return false;
        }
        if (!updateTransition()) {
            return true;
        }
        int keepAction = 0;
        String text = wrapText(pendingAction, 306);
        int lineCount = countLines(text);
        // The confirmation for string 1000 gets a header line. Both blocks are raised by the
        // combined line count so the whole text stays centered around y 93.
        if (pendingAction.equals(lookupString(1000))) {
            int headerLines = countLines(lookupString(1015) + "^" + text);
            drawTextWrapped(lookupString(1015), 160, 93 - lineSpacing[2] * headerLines, 10, 1, 2, 2, -1);
            drawTextWrapped(text, 160, 113 - lineSpacing[2] * headerLines + lineSpacing[2] * countLines(lookupString(1015)), 10, 1, 2, 0, -1);
        } else {
            drawTextWrapped(text, 160, 93 - lineSpacing[2] * lineCount, 10, 1, 2, 0, -1);
        }
        Engine.screens.sprites.drawTile(graphics, selectedOption == 0 ? 93 : 92, 0, 140, 138, 0, 0);
        Engine.screens.sprites.drawTile(graphics, selectedOption == 1 ? 95 : 94, 0, 180, 138, 0, 0);
        drawText(graphics, lookupString(515), 124, 144, 2, 2, 0);
        drawText(graphics, lookupString(516), 196, 144, 2, 2, 0);
        // Key code 68 switches between the two buttons; selectedOption is always 0 or 1.
        if (wasKeyPressed(68)) {
            selectedOption = 1 - selectedOption;
            needsRedraw = true;
        }
        // Key code 256 confirms. Only option 0 runs the action for the screen, and option 1 runs
        // something only on screen 307.
        if (wasKeyPressed(256)) {
            if (selectedOption == 0) {
                switch (currentScreen) {
                    case 103 :
                        if (gameMode != 7) {
                            if ((roomType == 3) || (roomType == 4)) {
                                hintVisible = false;
                                pendingRedraw = true;
                                StateManager.applyState(103);
                            } else{
                                loadSpecies(1, selection[1], 0);
                                if (applyMove(selection[0], selectedSlot, selection[1])) {
                                    reloadAsset(true, recordData, "db_pt");
                                    reloadAsset(true, ftData, "db_ft");
                                    dialogText = lookupString(109);
                                    isBusy = false;
                                }
                            }

                        } else {
                            if (GameActions.hasPendingSave()) {
                                loadSpecies(1, selection[0], 0);
                                loadSpecies(0, statusBytes[22] & 255, 0);

                                // The entry count is recorded both before and after the swap,
                                // because loadSpecies changes entryCounts[0] for the new species.
                                statusBytes[31] = (byte) (entryCounts[0] - 1);
                                applyMove(statusBytes[22] & 255, statusBytes[31], selection[0]);
                                // For example, anchorX 120 gives (120 - 40) / 8 = 10.
                                statusBytes[30] = (byte) ((anchorX - 40) / 8);
                                statusBytes[22] = (byte) selection[0];
                                loadSpecies(0, selection[0], 0);
                                statusBytes[31] = (byte) (entryCounts[0] - 1);
                                needsReload = true;
                                needsRefresh = true;
                                activeMode = defaultMode;
                                GameActions.prepareScreen();
                                GameActions.refreshIds();
                            } else {
                                selection[0] = partyIds[partyIndex];
                                loadSpecies(0, selection[0], 0);
                                needsReload = true;
                                needsRefresh = true;
                                activeMode = defaultMode;
                                GameActions.prepareScreen();
                                GameActions.refreshIds();

                            }
                            StateManager.applyState(365);
                        }
                        break;
                    case 110 :
                        if (gameMode == 6 || gameMode == 7) {
                            GameActions.saveAndClose(true, "cl_sav" + saveSlot);
                        } else {
                            if ((saveSlot == 1) && hasAutosave) {
                                GameActions.saveToSlot(true, "cl_sav" + saveSlot + "a");
                            } else {
                                GameActions.saveToSlot(true, "cl_sav" + saveSlot);
                            }
                        }
                        setupStage();
                        if (gameMode == 7) {
                            resetState();
                        }
                        break;
                    case 141 :
                    case 400 :
                        if (currentScreen == 400) {
                            player1Name = nameBuffers[0].toString();
                            player2Name = nameBuffers[1].toString();
                            timer = randomRange(0, 60000);
                        }
                        StateManager.applyState(401);
                        break;
                    case 300 :
                        if ((cursorRow != 3) || !GameConfig.sessionActive) {
                            cursorRow = 0;
                            resetArrays(0);
                            resetMenu();
                            buildNames();
                            isNewRecord = computeRank();
                            dialogText = lookupString(110);
                        } else if (pendingAction.equals(lookupString(1014))) {
                            StateManager.applyState(307);
                            GameConfig.setFlag(0);
                            GameConfig.setMode(6);
                        }
                        break;
                    case 301 :
                        if (roomType == 5) {
                            hintVisible = false;
                        } else {
                            if (saveSlot == 9) {
                                loadSpecies(1, selection[1], 0);
                                if (selection[0] == partyIds[partyIndex]) {
                                    if (tryDeleteRecord(cursorRow)) {
                                        // shift every table up by one row from the deleted one
                                        for (int row = cursorRow; row < 29; row++) {
                                            scoreTable[1][row] = scoreTable[1][row + 1];
                                            scoreTable[2][row] = scoreTable[2][row + 1];
                                            scoreTable[3][row] = scoreTable[3][row + 1];
                                            scoreTable[4][row] = scoreTable[4][row + 1];
                                            rankTable[1][row] = rankTable[1][row + 1];
                                            rankTable[2][row] = rankTable[2][row + 1];
                                            rankTable[3][row] = rankTable[3][row + 1];
                                            rankTable[4][row] = rankTable[4][row + 1];
                                            slotScores[row] = slotScores[row + 1];
                                            slotRanks[row] = slotRanks[row + 1];
                                        }

                                        scoreTable[1][29] = 0;
                                        scoreTable[2][29] = 0;
                                        scoreTable[3][29] = 0;
                                        scoreTable[4][29] = 0;

                                        rankTable[1][29] = 0;
                                        rankTable[2][29] = 0;
                                        rankTable[3][29] = 0;
                                        rankTable[4][29] = 0;

                                        slotScores[29] = 0;
                                        slotRanks[29] = 0;

                                        totalCount -= pendingDelta;
                                        loadSpecies(0, selection[0], 0);
                                        // When the visible window of 11 rows runs past the shorter
                                        // list, the view and cursor move up by one row.
                                        if ((scrollIndex + 11) >= entryCounts[0]) {
                                            scrollIndex--;
                                            cursorRow--;
                                        }
                                        dialogText = lookupString(108);
                                    }
                                    pendingDelta = 0;
                                }
                            } else if (tryDeleteRecord(cursorRow)) {
                                reloadAsset(true, ftData, "db_ft");
                                reloadAsset(true, recordData, "db_pt");
                                loadSpecies(0, selection[0], 0);
                                if ((scrollIndex + 11) >= entryCounts[0]) {
                                    scrollIndex--;
                                    cursorRow--;
                                }
                                dialogText = lookupString(108);
                            }
                        }
                        break;
                    case 302 :
                        selectedSlot = -1;
                        scrollIndex = 0;
                        if (saveSlot != 9) {
                            pendingRedraw = true;
                        }
                        if ((saveSlot == 9) || (saveSlot == 11)) {
                            GameActions.clearSelection();
                            StateManager.applyState(305);
                        } else {
                            StateManager.applyState(103);
                        }
                        break;
                    case 306 :
                        if ((saveSlot == 9) || (saveSlot == 11)) {
                            StateManager.applyState(305);
                        } else {
                            StateManager.applyState(103);
                        }
                        break;
                    case 307 :
                        if (GameConfig.currentMode == 12) {
                            if (pendingAction.equals(lookupString(1014))) {
                                // pendingAction is replaced with string 1000 and kept, so the same
                                // box appears again with the header text.
                                pendingAction = lookupString(1000);
                                keepAction = 1;
                            } else {
                                GameConfig.setFlag(1);
                                GameConfig.setMode(6);
                            }
                        } else {
                            StateManager.applyState(307);
                            GameConfig.setMode(6);
                        }
                        break;
                    case 356 :
                        System.arraycopy(statusBytes, 0, statusData, 0, 21);
                        scoreTotal += scoreDelta;
                        scoreDelta = 0;
                        if ((returnScreen == 512) || (returnScreen == 106)) {
                            if (saveDirty) {
                                GameActions.saveAndClose(true, "cl_sav" + saveSlot);
                            }
                            StateManager.applyState(500);
                        } else {
                            StateManager.applyState(359);
                        }
                        break;
                    case 500 :
                        StateManager.applyState(101);
                        GameActions.restartGame();
                        break;
                    case 502 :
                        if (gameMode == 8) {
                            GameActions.saveToSlot(true, "cl_sav" + saveSlot);
                        } else {
                            GameActions.saveAndClose(true, "cl_sav" + saveSlot);
                        }
                        break;
                    case 507 :
                        // remove the selected row of 12 entries and clear the last row
                        for (int row = cursorRow; row < 9; row++) {
                            for (int col = 0; col < 12; col++) {
                                gridEntries[(row * 12 + col)] = gridEntries[12 * (row + 1) + col];
                            }
                        }
                        for (int col = 0; col < 12; col++) {
                            gridEntries[(col + 108)] = -1;
                        }
                        cursorRow = 0;
                        break;
                    case 515 :
                        if (GameActions.isValidTarget(selection[0], selectedSlot)) {
                            if (returnScreen == 507) {
                                dialogText = lookupString(259);
                            } else {
                                dialogText = lookupString(223);
                            }
                            isBusy = false;
                        } else {
                            dialogText = lookupString(224);
                        }
                        break;
                    case 752 :
                        StateManager.applyState(101);
                        break;
                }
            } else if ((selectedOption == 1) && (307 == currentScreen)) {
                StateManager.applyState(300);
            }
            // Every confirm resets the box to option 1. The frame delay of 6 keeps the key press
            // from also reaching the next screen.
            selectedOption = 1;
            if (keepAction == 0) {
                pendingAction = null;
            }
            pendingIndex = 0;
            pendingMenu = null;
            needsRedraw = true;
            frameDelay = 6;
        }
        clearInputArrays();
        return true;
    }

    /**
     * One-button message box for dialogText. forceExit shows it even when dialogText is null and
     * starts the exit transition. Returns false only when there is nothing to show.
     */
    public static boolean updateDialog() {
        if ((dialogText == null) && !forceExit) {
            return false;
        }
        if (!updateTransition()) {
            return true;
        }
        int keepDialog = 0;
        String text = dialogText;
        if (forceExit) {
            GameActions.startTransition(1, 5, 38, 306);
        } else if ((currentScreen == 500) && (gameMode == 7) && isWaiting) {
            text = wrapText(text, 310);
            // The number of lines is one more than the number of '^' separators. The text block is
            // centered in a band 73 pixels high at 12 pixels per line; for 3 lines the top gets
            // (73 - 36) / 2 = 18 pixels.
            int lines = 1;
            for (int i = 0; i < text.length(); i++) {
                if (text.charAt(i) == '^') {
                    lines++;
                }
            }
            drawTextWrapped(text, 160, 58 + ((73 - lines * 12) >> 1) + lineSpacing[2] * 2 - 9, 10, 1, 2, 0, -1);
        } else {
            text = wrapText(text, 310);
            drawTextWrapped(text, 160, 58 + lineSpacing[2] + 27, 10, 1, 2, 0, -1);
        }
        Engine.screens.sprites.drawTile(graphics, 92, 0, 176, 138, 0, 0);
        drawText(graphics, lookupString(887), 160, 144, 2, 2, 0);
        if (wasKeyPressed(256)) {
            switch (currentScreen) {
                case 103 :
                    if ((roomType != 3) && (roomType != 4)) {
                        if (gameMode != 7) {
                            if (entryCounts[0] == 1) {
                                // With only one entry left and no lives, the game returns to
                                // screen 300. Otherwise a retry is used up, and the count never
                                // goes below 0.
                                if (lives == 0) {
                                    isBusy = false;
                                    selectedSlot = -1;
                                    selectedOption = 1;
                                    needsRedraw = true;
                                    StateManager.applyState(300);
                                    // This break leaves only the switch. The common cleanup below
                                    // still runs.
                                    break;
                                } else if (--retries < 0) {
                                    retries = 0;
                                }
                            }
                            if (!isBusy && saveSlot != 9) {
                                loadSpecies(0, selection[0], 0);
                                selectedSlot = -1;
                                StateManager.applyState(301);
                            }
                        }
                        break;
                    }
                    pendingRedraw = true;
                    if (canRetry) {
                        hintVisible = false;
                        StateManager.applyState(103);
                    } else {
                        clearInputArrays();
                    }
                    break;
                case 302 :
                    selectedSlot = -1;
                    scrollIndex = 0;
                    if (saveSlot != 9) {
                        pendingRedraw = true;
                    }
                    if ((saveSlot == 9) || (saveSlot == 11)) {
                        StateManager.applyState(305);
                    } else {
                        StateManager.applyState(103);
                    }
                    break;
                case 306 :
                    if ((saveSlot == 9) || (saveSlot == 11)) {
                        StateManager.applyState(305);
                    } else {
                        StateManager.applyState(103);
                    }
                    break;
                case 307 :
                    StateManager.applyState(300);
                    break;
                case 301 :
                    hintVisible = false;
                    break;
                case 356 :
                    // The box stays open, showing one flag bit at a time, until the stored mask
                    // matches the computed one.
                    byte mask = computeFlagMask(statusBytes);
                    if (mask == statusBytes[21]) {
                        loadSpecies(0, selection[0], 0);
                        sequence = 1;
                        needsReload = true;
                        if ((returnScreen == 512) || (returnScreen == 106)) {
                            if (saveDirty) {
                                GameActions.saveAndClose(true, "cl_sav" + saveSlot);
                            }
                            if ((limits[2] <= 0) || (lastLimit == limits[2])) {
                                forceExit = false;
                            } else {
                                forceExit = true;
                            }
                            StateManager.applyState(500);
                            // applyState may set a new dialog; it is kept instead of being cleared
                            // below.
                            if (!dialogText.equals(text)) {
                                keepDialog = 1;
                            }
                        } else {
                            StateManager.applyState(359);
                        }
                        flashTimer = 13;
                    } else {
                        // report the first flag bit that differs, then mark it as set
                        for (int bit = changedBit; bit <= 6; bit++) {
                            if (((statusBytes[21] >> bit) & 1) != ((mask >> bit) & 1)) {
                                dialogText = lookupString(255) + " " + lookupString(bit + 507);
                                statusBytes[21] |= 1 << bit;
                                changedBit = bit;
                                keepDialog = 1;
                                break;
                            }
                        }
                    }
                    break;
                case 369 :
                    GameScreens.setState(4);
                    showMenu = false;
                    break;
                case 500 :
                    forceExit = false;
                    dialogText = null;
                    isWaiting = false;
                    break;
                case 515 :
                    lastSelectedRow = cursorRow;
                    StateManager.applyState(returnScreen);
                    break;
            }
            if (keepDialog == 0) {
                dialogText = null;
            }
            needsRedraw = true;
            pendingIndex = 0;
            pendingMenu = null;
            frameDelay = 6;
        }
        resetTouchState();
        return true;
    }

    /**
     * Resets stage state and loads data for the current saveSlot, then always enters state 123.
     * Slots 9 and 10 replay names, slots 1 to 3 and 4 to 5 load levels, and slot 11 clears the
     * counters. Any other slot uses view depth 56.
     */
    protected static void setupStage() {
        pendingData = null;
        hasPending = false;

        for (int i = 0; i < GameWorld.state.flags.length; i++) {
            GameWorld.state.flags[i] = false;
        }

        if ((saveSlot == 9) || (saveSlot == 10)) {
            pad = 0;
            saveDirty = true;

            resetArrays(1);
            GameActions.refreshView();
            nameData = reloadAsset(false, nameData, "db_tn");
            shortNameData = reloadAsset(false, shortNameData, "db_sn");
            nameIndex = reloadAsset(false, nameIndex, "db_pn");
            loadNameTable();
            buildIndex();

            scoreA = 0;
            scoreTotal = 0;
            scoreB = 0;
            scoreC = 0;

            isRecording = false;
            isPlayback = true;

            StateManager.applyState(123);
        } else {
            if (saveSlot <= 3) {
                if (saveSlot == 2) {
                    viewDepth = 16;
                } else {
                    viewDepth = 32;
                }
                GameActions.resetSelection();
                isLoaded = false;
                hasPendingLoad = false;
                recordData = reloadAsset(false, recordData, "db_pt");
                ftData = reloadAsset(false, ftData, "db_ft");
                typeData = reloadAsset(false, typeData, "db_tf");

                StateManager.applyState(123);
            } else if (saveSlot < 6) {
                useAltLayout = true;
                x = 3;

                if (saveSlot != 5) {
                    // Each level step lowers the view depth by 16. For example, levelIndex 1 gives
                    // 16.
                    viewDepth = 32 - (levelIndex << 4);
                } else {
                    viewDepth = levels[levelSlot];
                }

                GameActions.prepareMap();
                GameActions.prepareTiles();
                GameActions.prepareLevels();


                recordData = reloadAsset(false, recordData, "db_pt");
                ftData = reloadAsset(false, ftData, "db_ft");
                typeData = reloadAsset(false, typeData, "db_tf");


                if (saveSlot == 5) {
                    GameActions.prepareSave();
                    StateManager.applyState(123);
                } else {
                    GameActions.prepareSession();

                    StateManager.applyState(123);
                } 

            } else if (saveSlot == 11) {
                isLoaded = false;
                hasPendingLoad = false;

                isTutorial = false;
                isReplay = false;
                recordData = reloadAsset(false, recordData, "db_pt");
                ftData = reloadAsset(false, ftData, "db_ft");
                typeData = reloadAsset(false, typeData, "db_tf");

                countA = 0;
                countB = 0;
                countC = 0;
                countD = 0;
                countE = 0;
                countF = 0;
                flagC = false;
                flagD = false;
                flagE = false;
                StateManager.applyState(123);

            } else {
                pad = 0;
                viewDepth = 56;
                GameActions.resetSelection();
                isLoaded = false;
                hasPendingLoad = false;

                GameActions.prepareMap();
                GameActions.prepareSession();

                StateManager.applyState(123);
            }
        }
        nextKey = 110;
        isDirty = true;
        x = 3;
        GameActions.resetStates();
    }

    /**
     * Binary search over a sorted array: returns the insertion index that keeps the order, placing
     * a key after any equal values. With [2,5,9] and key 5 it returns 2; with key 1 it returns 0;
     * with key 10 it returns 3. A null array returns -1, which callers treat as "no table yet".
     */
    private static int findSortedIndex(int key, short[] array) { // binary search for the insertion position of key
        if (array == null) {
            return -1;
        }
        int start = 0;
        int end = array.length - 1;

        while (true) {
            // An empty array gives end = -1 and mid = 0, so array[0] is read; callers must never
            // pass a zero-length array.
            int mid = (start + end) / 2;

            if (array[mid] > key) {
                end = mid - 1;

                if (start > end) {
                    return mid;
                }
            } else if (array[mid] <= key) {
                start = mid + 1;

                if (start > end) {
                    return start;
                }
            }
        }
    }

    public static int indexOfShort(int key, short[] array) {
        if (array == null) {
            return -1;
        }
        // The search runs from the end, so the last match is returned. It returns -1 when the key
        // is not found or the array is null.
        for (int i = (array.length - 1); i >= 0; i--) {
            if (array[i] == key) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Refuses to delete when the current species has 16 or fewer entries, so at least 16 always
     * remain. The removed value is read before removeEntry, so it can still be passed to
     * insertName afterwards.
     */
    private static boolean tryDeleteRecord(int period) {
        int count;
        if ((count = entryCounts[0]) <= 16) {
            return false;
        }
        int species;
        int value = readRecordValue(species = selection[0], period);
        if (!removeEntry(species, period)) {
            return false;
        }
        insertName(value, period);
        return true;
    }

    public static int getSlotFlags(int period, int layer) {
        // every slot holds 35 bytes; the last one holds its flags
        return slotData[0 + layer * 35 + 34];
    }

    public static void cacheRecordIds() {
        recordIds = new int[entryCounts[0]];

        for (int i = 0; i < recordIds.length; i++) {
            recordIds[i] = readRecordValue(selection[0], i);
        }
    }

    /**
     * The scan always starts at slot 11, whatever minSlot is, and stops before maxSlot. It returns
     * the first slot whose flag byte shares a bit with flagMask, or -1.
     */
    private static int findFlaggedSlot(int index, int flagMask, int minSlot, int maxSlot) {
        for (int slot = 11; slot < maxSlot; slot++) {
            int flags;
            if (((flags = getSlotFlags(index, slot)) & flagMask) != 0) {
                return slot;
            }
        }
        return -1;
    }

    private static int getTypeAt(int period) {
        return typeData[period] & 255;
    }

    /**
     * Returns entry `index` of species `period` as a signed 16-bit value. For example, bytes
     * 0x01,0x2C give 300, and bytes 0xFF,0xFE give -2 because of the cast to short.
     */
    public static int readRecordValue(int period, int index) {
        // 30 big-endian 16-bit values per species
        int low = 0;
        int high = 0;
        int record = 0;
        // Each species uses 60 bytes. For period 3 and index 2 the high byte is at 180 + 4 = 184
        // and the low byte at 185.
        high = recordData[0 + ((period * 30) << 1) + (index << 1)] << 8 & 65280;
        low = recordData[0 + ((period * 30) << 1) + (index << 1) + 1] & 255;
        record = (short) (high | low);
        return record;
    }

    /**
     * Kinds 1 and 3 return 1 and 4, and kinds 0 and 2 return 8 and 2. Any other kind is returned
     * unchanged.
     */
    private static int mapSlotWeight(int index, int period) {
        int kind = 0;
        kind = GameWorld.players[0].units[period].kind;
        switch (GameWorld.players[0].units[period].kind) {
            case 1 :
                return 1;
            case 3 :
                return 4;
        }
        switch (kind) {
            case 0 :
                return 8;
            case 2 :
                return 2;
        }
        return kind;
    }

    private static void writeRecordIds() {
        for (int i = 0; i < entryCounts[0]; i++) {
            // This is the reverse of readRecordValue: the high byte is written first and then the
            // low byte, and each value is cut to 16 bits. recordIds is cleared afterwards, so
            // cacheRecordIds must run again before the next write.
            recordData[0 + (selection[0] * 30 << 1) + (i << 1)] = (byte) (recordIds[i] >> 8);
            recordData[0 + (selection[0] * 30 << 1) + (i << 1) + 1] = (byte) recordIds[i];
        }

        recordIds = null;
    }

    /**
     * The first argument is the value stored and the second is the position, opposite to what the
     * parameter names suggest.
     */
    private static void setTypeAt(int index, int value) {
        typeData[value] = (byte) index;
    }

    /**
     * Writes exactly three characters, each cut to one byte. A name shorter than three characters
     * throws.
     */
    private static void setShortNameAt(String name, int index) {
        for (int i = 0; i < 3; i++) {
            shortNameData[(index * 3 + i)] = (byte) name.charAt(i);
        }
    }

    /**
     * Names fill a fixed 12-byte field. Characters with no glyph become glyph 250, characters past
     * 12 are dropped, and unused bytes become -1.
     */
    private static void setNameAt(String name, int index) {
        for (int i = 0; i < 12; i++) {
            if (i < name.length()) {
                char ch = name.charAt(i);
                int glyph = charToGlyphIndex(ch);
                if (glyph == -1) {
                    glyph = 250;
                }
                nameData[(index * 12 + i)] = (byte) glyph;
            } else {
                nameData[(index * 12 + i)] = -1;
            }
        }
    }

    /**
     * Adds a key and its name to the sorted id table and to the parallel 14-byte name block,
     * keeping both in the same order. Nothing is added once the name block holds 14000 bytes or
     * more, which is 1000 entries.
     */
    private static void insertNamedEntry(int key, String name) {
        int pos = findSortedIndex(key, nameIds);

        // each entry takes 14 bytes: the 16-bit key followed by the name
        if (((nameIndex == null) || (nameIndex.length < 14000))
        ) {
            // A -1 result means no id table exists yet, so both tables are built with this single
            // entry.
            if (pos == -1) {
                nameIds = new short[1];
                nameIds[0] = (short) (key);

                nameIndex = new byte[14];

                // Unused name bytes stay -1, so a name shorter than 12 bytes is padded with -1.
                for (int i = 0; i < 14; i++) {
                    nameIndex[i] = -1;
                }

                nameIndex[0] = (byte) (key >> 8);
                nameIndex[1] = (byte) (key);
                // The name must have at most 12 bytes and one byte per character, or the copy
                // overruns the 14-byte entry.
                System.arraycopy(name.getBytes(), 0, nameIndex, 2, name.length());
            } else {
                short[] ids = new short[nameIds.length + 1];
                ids[pos] = (short) key;
                // Ids before pos are copied unchanged and the ones from pos onward move up by one,
                // leaving slot pos for the new key.
                System.arraycopy(nameIds, 0, ids, 0, pos);
                if (pos < nameIds.length) {
                    System.arraycopy(nameIds, pos, ids, pos + 1, nameIds.length - pos);
                }
                nameIds = ids;
                byte[] bytes = new byte[nameIndex.length + 14];

                for (int i = 0; i < (nameIndex.length + 14); i++) {
                    bytes[i] = (byte) -1;
                }

                // The key is stored big-endian in the first two bytes of its entry, matching the
                // order used by readRecordValue.
                bytes[(pos * 14)] = (byte) (key >> 8);
                bytes[(pos * 14 + 1)] = (byte) (key);

                System.arraycopy(name.getBytes(), 0, bytes, (pos * 14 + 2), name.length());
                // Entries are copied after the new name is written, and the ranges never overlap.
                // For example, with pos = 2 bytes 0..27 stay in place and bytes 28 onward move to
                // 42 onward.
                System.arraycopy(nameIndex, 0, bytes, 0, pos * 14);
                // nameIds already has its new length here, so this test is always true and the
                // tail is copied even when pos is at the end, where it copies zero bytes.
                if (pos < nameIds.length) {
                    System.arraycopy(nameIndex, pos * 14, bytes, (pos + 1) * 14, nameIndex.length - pos * 14);
                }
                nameIndex = bytes;
            }
        }
    }
}
