public final class GameRenderer extends GameState2 {

    // Copies the roster rows (39 source bytes each, from offset 140) into the team's
    // stat block (30 players of 35 bytes) and recomputes the derived ratings.
    private static void loadRoster(int team) {
        // The slot count is clamped to 0..30 so a bad team size can never write past this team's
        // 1050-byte block.
        for (int slot = 0; slot < clamp(teamSizes[team], 0, 30); slot++) {
            // Each team owns a 1050-byte block (30 slots of 35 bytes), so slot 2 of team 1 starts
            // at 1050 + 70 = 1120.
            int base = team * 1050 + slot * 35;
            // Slots past the loaded player count are blanked with an empty name and a zero in byte
            // 34. Their other stat bytes keep whatever values they held before.
            if (slot >= GameActions.playerCount()) {
                playerNames[team][slot] = "";
                playerStats[base + 34] = 0;
            } else {
                // Roster rows are 39 bytes apart starting at offset 140, so slot 3 reads its row
                // from 140 + 117 = 257.
                int source = 140 + slot * 39;
                playerNames[team][slot] = GameActions.nameAt(slot);
                playerStats[base + 34] = (byte) rosterData[source + 15];
                playerStats[base] = (byte) rosterData[source + 3];
                playerStats[base + 1] = (byte) rosterData[source + 4];
                playerStats[base + 2] = (byte) rosterData[source + 8];
                playerStats[base + 7] = (byte) rosterData[source + 5];
                playerStats[base + 12] = (byte) rosterData[source + 6];
                playerStats[base + 10] = (byte) rosterData[source + 7];
                playerStats[base + 9] = (byte) rosterData[source + 9];
                playerStats[base + 13] = (byte) rosterData[source + 10];
                // Only the low four bits of the source byte are kept in this field.
                playerStats[base + 29] = (byte) (rosterData[source + 14] & 0xf);
                playerStats[base + 33] = (byte) rosterData[source + 16];
                // The adjustment runs after the raw stats are copied and before the derived
                // ratings are computed, so in states 103, 104 and 110 any change it makes feeds
                // into the ratings below.
                if (state == 103 || state == 110 || state == 104) {
                    GameActions.adjustPlayer(team, slot);
                }
                // Unlike the other copied fields this one is stored without a byte cast, so
                // rosterData must already be a byte array for the assignment to compile.
                playerStats[base + 32] = rosterData[source + 11];
                playerStats[base + 30] = (byte) slot;
                // The derived ratings below overwrite the raw values copied into +9 and +13
                // earlier, so those raw values only feed the formulas that run before their slot
                // is recomputed. Heading reads +9 after shooting has replaced it, so the order of
                // these calls changes the result.
                playerStats[base + 9] = (byte) GameActions.computeShooting(playerStats[team * 1050 + slot * 35 + 7], playerStats[team * 1050 + slot * 35],
                        playerStats[team * 1050 + slot * 35 + 1], GameActions.playerModifier(team, slot));
                playerStats[base + 13] = (byte) GameActions.computeDefending(playerStats[team * 1050 + slot * 35 + 12], playerStats[team * 1050 + slot * 35 + 10],
                        playerStats[team * 1050 + slot * 35 + 7], GameActions.playerModifier(team, slot));
                playerStats[base + 4] = (byte) GameActions.computePassing(playerStats[team * 1050 + slot * 35 + 2], playerStats[team * 1050 + slot * 35],
                        playerStats[team * 1050 + slot * 35 + 1]);
                playerStats[base + 6] = (byte) GameActions.computeTackling(playerStats[team * 1050 + slot * 35 + 10], playerStats[team * 1050 + slot * 35],
                        playerStats[team * 1050 + slot * 35 + 1], GameActions.playerModifier(team, slot));
                playerStats[base + 3] = (byte) GameActions.computeDribbling(playerStats[team * 1050 + slot * 35 + 2], playerStats[team * 1050 + slot * 35],
                        playerStats[team * 1050 + slot * 35 + 9]);
                playerStats[base + 8] = (byte) GameActions.computeHeading(playerStats[team * 1050 + slot * 35 + 7], playerStats[team * 1050 + slot * 35 + 9],
                        GameActions.playerModifier(team, slot));
                playerStats[base + 11] = (byte) GameActions.computeMarking(playerStats[team * 1050 + slot * 35 + 10], playerStats[team * 1050 + slot * 35 + 12],
                        GameActions.playerModifier(team, slot));
                playerStats[base + 5] = (byte) GameActions.computeOverall(playerStats[team * 1050 + slot * 35], playerStats[team * 1050 + slot * 35 + 2],
                        playerStats[team * 1050 + slot * 35 + 10], GameActions.playerModifier(team, slot));
            }
        }
    }

    /**
     * Handles one frame of input for the current menu state. Each branch consumes at most one
     * action and breaks, so one key press never triggers two transitions in the same frame.
     */
    public static void updateMenu() {
        switch (state) {
            case 300: {
                // There are four options, or five when the extra option is enabled, and one fewer
                // when an option is hidden. The cursor wraps within that count.
                int optionCount = ConfigFlags.extraOption ? 5 : 4;
                if (optionHidden) {
                    --optionCount;
                }
                if (GameRenderer.keyPressed(16)) {
                    cursor = GameScreens.wrap(++cursor, optionCount);
                    GameScreens.onCursorMoved();
                    repaint = true;
                    break;
                }
                if (GameRenderer.keyPressed(1)) {
                    cursor = GameScreens.wrap(--cursor, optionCount);
                    GameScreens.onCursorMoved();
                    repaint = true;
                    break;
                }
                if (GameRenderer.keyPressed(8448)) {
                    if (cursor == 0) {
                        editMode = 0;
                        GameFlow.applyState(103);
                        break;
                    }
                    if (cursor == 1) {
                        GameFlow.applyState(305);
                        break;
                    }
                    if (cursor == 2) {
                        GameFlow.applyState(303);
                        break;
                    }
                    if (cursor == 3) {
                        // With the extra option enabled, index 3 shows its own text. Otherwise
                        // index 3 is the last visible entry and shares its popup with index 4.
                        if (ConfigFlags.extraOption) {
                            popupText = GameRenderer.text(1014);
                            break;
                        }
                        popupText = GameRenderer.text(105);
                        break;
                    }
                    if (cursor == 4) {
                        popupText = GameRenderer.text(105);
                    }
                    break;
                }
                if (!GameRenderer.keyPressed(4096)) break;
                GameFlow.applyState(101);
                subMenuOpen = false;
                editMode = -1;
                break;
            }
            case 305: {
                if (GameRenderer.keyPressed(16)) {
                    cursor = GameScreens.wrap(++cursor, 2);
                    repaint = true;
                    break;
                }
                if (GameRenderer.keyPressed(1)) {
                    cursor = GameScreens.wrap(--cursor, 2);
                    repaint = true;
                    break;
                }
                if (GameRenderer.keyPressed(8448)) {
                    if (cursor == 0) {
                        editMode = 1;
                        // Only modes 9 and 11 load a club or career team directly into slot 0
                        // here. Every other mode goes through state 103 first.
                        if (gameMode != 9 && gameMode != 11) {
                            GameFlow.applyState(103);
                            break;
                        }
                        if (gameMode == 11) {
                            teamIds[0] = clubTeams[clubTeamIndex];
                        } else {
                            teamIds[0] = careerTeams[careerTeamIndex];
                        }
                        GameRenderer.loadSpecies(0, teamIds[0], 0);
                        GameRenderer.cacheRecordIds();
                        GameFlow.applyState(302);
                        break;
                    }
                    if (cursor == 1) {
                        editMode = 2;
                        if (gameMode != 9 && gameMode != 11) {
                            GameFlow.applyState(103);
                            break;
                        }
                        if (gameMode == 11) {
                            teamIds[0] = clubTeams[clubTeamIndex];
                        } else {
                            teamIds[0] = careerTeams[careerTeamIndex];
                        }
                        GameRenderer.loadSpecies(0, teamIds[0], 0);
                        GameFlow.applyState(306);
                    }
                    break;
                }
                if (!GameRenderer.keyPressed(4096)) break;
                if (gameMode != 9 && gameMode != 11) {
                    GameFlow.applyState(300);
                    editMode = -1;
                    break;
                }
                GameFlow.applyState(513);
                break;
            }
            case 306: {
                // Leaving with unsaved formation changes shows a prompt instead of leaving. A
                // second back press leaves only after the flag has been cleared.
                if (GameRenderer.keyPressed(4096) && formationChanged) {
                    popupText = GameRenderer.text(102);
                } else if (GameRenderer.keyPressed(4096)) {
                    if (gameMode != 9 && gameMode != 11) {
                        GameFlow.applyState(103);
                    } else {
                        GameFlow.applyState(305);
                    }
                } else if (GameRenderer.keyPressed(8192)) {
                    message = GameRenderer.text(107);
                    GameRenderer.setTypeAt(formationIndex[0], teamIds[0]);
                    // Mode 11 saves under a key with the mode number appended, and mode 9 does not
                    // save the formation table at all.
                    if (gameMode == 11) {
                        GameRenderer.saveRecord(true, tfTable, "db_tf_cl_sav" + gameMode);
                    } else if (gameMode != 9) {
                        GameRenderer.saveRecord(true, tfTable, "db_tf");
                    }
                    formationChanged = false;
                }
                if (GameRenderer.keyPressed(68)) {
                    // Key 68 covers both directions. Key 4 steps forward, any other matching key
                    // steps back, and the index wraps within formationCount.
                    formationIndex[0] = GameScreens.wrap(GameRenderer.keyPressed(4) ? ++formationIndex[0] : --formationIndex[0], formationCount);
                    FeatureFlags.formationView.select(formationIndex[0]);
                    repaint = true;
                    formationChanged = true;
                }
                break;
            }
            case 303: {
                if (GameRenderer.keyPressed(16)) {
                    cursor = GameScreens.wrap(++cursor, 3);
                    repaint = true;
                    break;
                }
                if (GameRenderer.keyPressed(1)) {
                    cursor = GameScreens.wrap(--cursor, 3);
                    repaint = true;
                    break;
                }
                if (GameRenderer.keyPressed(8448)) {
                    // Index 0, 1 or 2 maps to edit modes 3, 4 and 5; mode 5 is the name-editing
                    // path in the squad list.
                    editMode = 3 + cursor;
                    GameFlow.applyState(103);
                    break;
                }
                if (!GameRenderer.keyPressed(4096)) break;
                GameFlow.applyState(300);
                break;
            }
            case 301: {
                // Ten rows are visible at a time, so the scroll offset runs from 0 to teamSizes[0]
                // - 10. A 25-player team allows offsets 0..15 and cursor values 0..24.
                int lastScroll = teamSizes[0] - 10;
                if (GameRenderer.keyPressed(4096)) {
                    if (gameMode == 9) {
                        selected = -1;
                        if (teamIds[0] != careerTeams[careerTeamIndex]) {
                            GameFlow.applyState(103);
                        } else {
                            GameFlow.applyState(506);
                        }
                    } else {
                        returnedFromSquad = true;
                        GameFlow.applyState(103);
                        selected = -1;
                        scroll = 0;
                    }
                    transferPending = false;
                }
                // When a key is held, a step is taken only on ticks that are multiples of 5, which
                // throttles the auto-repeat. The counter is then reset.
                if (GameRenderer.keyPressed(16) || GameRenderer.keyHeld(65552) && repeatTicks % 5 == 0) {
                    repeatTicks = 0;
                    // The list scrolls only when the cursor is on the last visible row. Going past
                    // the end wraps the scroll back to 0 along with the cursor. The free-agent
                    // list (team id -1) pages instead of scrolling.
                    if (teamIds[0] != -1 && cursor == scroll + 10 - 1) {
                        scroll = scroll == lastScroll ? 0 : ++scroll;
                    }
                    cursor = GameScreens.wrap(++cursor, lastScroll + 10);
                    repaint = true;
                } else if (GameRenderer.keyPressed(1) || GameRenderer.keyHeld(16385) && repeatTicks % 5 == 0) {
                    repeatTicks = 0;
                    if (teamIds[0] != -1 && cursor == scroll) {
                        scroll = scroll == 0 ? lastScroll : --scroll;
                    }
                    cursor = GameScreens.wrap(--cursor, lastScroll + 10);
                    repaint = true;
                } else if (GameRenderer.keyPressed(64)) {
                    if (column == 0) {
                        if (subColumn % 3 == 0) {
                            column = GameScreens.wrap(--column, 3);
                        } else {
                            // Column 0 has three sub-columns. Moving left from sub-column 0
                            // changes the column, and the +3 keeps the modulo non-negative.
                            subColumn = (3 + --subColumn) % 3;
                        }
                    } else {
                        subColumn = 1;
                        column = GameScreens.wrap(--column, 3);
                    }
                    repaint = true;
                } else if (GameRenderer.keyPressed(4)) {
                    if (column == 0) {
                        if (subColumn % 3 == 1) {
                            column = GameScreens.wrap(++column, 3);
                        } else {
                            subColumn = ++subColumn % 3;
                        }
                    } else {
                        subColumn = 0;
                        column = GameScreens.wrap(++column, 3);
                    }
                    repaint = true;
                } else if (GameRenderer.keyPressed(2048) && editMode == 0 && gameMode != 9 || GameRenderer.keyPressed(256) && gameMode == 9 && teamIds[0] == careerTeams[careerTeamIndex]) {
                    if (GameRenderer.validateInput(0, cursor)) {
                        popupText = GameRenderer.text(103);
                        // The fee offered is half of the player's value.
                        transferFee = GameActions.playerValue(0, cursor) / 2;
                    } else {
                        message = errorText;
                    }
                } else if (GameRenderer.keyPressed(128) && teamIds[0] == -1) {
                    // Paging applies only to the free-agent list and wraps at both ends. A page is
                    // reloaded only when there is more than one page.
                    page = page == 0 ? pageCount - 1 : --page;
                    if (pageCount > 1) {
                        GameRenderer.loadPage(page);
                    }
                    repaint = true;
                } else if (GameRenderer.keyPressed(2) && teamIds[0] == -1) {
                    page = page == pageCount - 1 ? 0 : ++page;
                    if (pageCount > 1) {
                        GameRenderer.loadPage(page);
                    }
                    cursor = 0;
                    selected = -1;
                    repaint = true;
                }
                if ((GameRenderer.keyPressed(256) || GameRenderer.keyPressed(8192)) && (gameMode != 9 && gameMode != 10 || gameMode == 9 && teamIds[0] != careerTeams[careerTeamIndex] || gameMode == 10)) {
                    selected = cursor;
                    // In mode 10, a player with none of the low three position bits set cannot be
                    // picked. The selection is undone and the rest of the frame is skipped.
                    if (gameMode == 10 && (playerStats[cursor * 35 + 34] & 7) == 0) {
                        message = GameRenderer.text(192);
                        selected = -1;
                        return;
                    }
                    if (editMode == 5) {
                        nameBuffer = new StringBuffer(playerNames[0][cursor]);
                        originalName = playerNames[0][cursor];
                        nameLength = nameBuffer.toString().length();
                        editingName = true;
                        GameRenderer.clearInputArrays();
                    } else if (gameMode == 10) {
                        nameBuffer = new StringBuffer(playerNames[0][cursor]);
                        nameLength = nameBuffer.toString().length();
                        // The record holds 31 fixed bytes, then the name, then one more byte.
                        playerRecord = new byte[31 + nameBuffer.length() + 1];
                        recordHeader[0] = 0;
                        recordHeader[1] = 0;
                        for (int i = 0; i < 4; ++i) {
                            // Bit i-1 is tested for i = 1..3. When i is 0, the shift count is -1,
                            // which Java reduces to bit 31.
                            if ((playerStats[cursor * 35 + 34] & 1 << i - 1) == 0) continue;
                            if (cursor < 11) {
                                playerRecord[25] = (byte)(FeatureFlags.teams[0].players[cursor].position - 1);
                            } else {
                                playerRecord[25] = (byte)(i - 1);
                            }
                            break;
                        }
                        int dataOffset;
                        if (teamIds[0] == -1) {
                            dataOffset = 2654 + 14 * (freePlayerIds[cursor] - 1);
                        } else {
                            // Each team uses 30 two-byte big-endian player ids in ptTable. The id
                            // selects a 14-byte row in gameData starting at offset 2654, with ids
                            // counted from 1.
                            int playerId = ((ptTable[teamIds[0] * 30 + cursor << 1] & 0xFF) << 8 | ptTable[(teamIds[0] * 30 + cursor << 1) + 1] & 0xFF) & 0xFFFF;
                            dataOffset = 2654 + 14 * (playerId - 1);
                        }
                        // Byte 12 of the data row holds three 2-bit fields, taken from bits 2-3,
                        // 4-5 and 6-7.
                        playerRecord[26] = (byte)((gameData[dataOffset + 12] & 0xFF) >> 2 & 3);
                        playerRecord[27] = (byte)((gameData[dataOffset + 12] & 0xFF) >> 4 & 3);
                        playerRecord[28] = (byte)((gameData[dataOffset + 12] & 0xFF) >> 6 & 3);
                        playerRecord[29] = (byte)GameRenderer.getStatusType(cursor * 35);
                        // Stats are scaled by four fifths, so a stat of 90 becomes 360 / 5 = 72.
                        playerRecord[0] = (byte)((playerStats[cursor * 35] << 2) / 5);
                        playerRecord[1] = (byte)((playerStats[cursor * 35 + 1] << 2) / 5);
                        playerRecord[2] = (byte)((playerStats[cursor * 35 + 2] << 2) / 5);
                        // After scaling, a value in slot 2 below 70 is replaced with a random
                        // value from the 70..75 range.
                        if (playerRecord[2] < 70) {
                            playerRecord[2] = (byte)GameRenderer.randomRange(70, 75);
                        }
                        playerRecord[3] = (byte)((playerStats[cursor * 35 + 3] << 2) / 5);
                        playerRecord[4] = (byte)((playerStats[cursor * 35 + 4] << 2) / 5);
                        playerRecord[5] = (byte)((playerStats[cursor * 35 + 5] << 2) / 5);
                        playerRecord[6] = (byte)((playerStats[cursor * 35 + 6] << 2) / 5);
                        playerRecord[7] = (byte)((playerStats[cursor * 35 + 7] << 2) / 5);
                        playerRecord[8] = (byte)((playerStats[cursor * 35 + 8] << 2) / 5);
                        playerRecord[9] = (byte)((playerStats[cursor * 35 + 9] << 2) / 5);
                        playerRecord[10] = (byte)((playerStats[cursor * 35 + 10] << 2) / 5);
                        playerRecord[11] = (byte)((playerStats[cursor * 35 + 11] << 2) / 5);
                        playerRecord[12] = (byte)((playerStats[cursor * 35 + 12] << 2) / 5);
                        playerRecord[13] = (byte)((playerStats[cursor * 35 + 13] << 2) / 5);
                        playerRecord[14] = (byte)((playerStats[cursor * 35 + 14] << 2) / 5);
                        playerRecord[15] = (byte)((playerStats[cursor * 35 + 15] << 2) / 5);
                        playerRecord[16] = (byte)((playerStats[cursor * 35 + 16] << 2) / 5);
                        playerRecord[17] = (byte)((playerStats[cursor * 35 + 17] << 2) / 5);
                        playerRecord[18] = (byte)((playerStats[cursor * 35 + 18] << 2) / 5);
                        playerRecord[19] = (byte)((playerStats[cursor * 35 + 19] << 2) / 5);
                        playerRecord[20] = (byte)((playerStats[cursor * 35 + 20] << 2) / 5);
                        statsCopy = new byte[21];
                        System.arraycopy(playerRecord, 0, statsCopy, 0, 21);
                        // The mask is computed only from the first 21 scaled stats, so it must be
                        // taken after they are all filled.
                        byte checksum = computeFlagMask(statsCopy);
                        playerRecord[21] = checksum;
                        playerRecord[24] = 16;
                        for (int i = 0; i < recordFlags.length; ++i) {
                            recordFlags[i] = 0;
                        }
                        GameFlow.applyState(368);
                    } else if (GameRenderer.validateInput(1, selected) && gameMode != 9 || gameMode == 9 && GameActions.canBuy(teamIds[0], selected)) {
                        if (GameRenderer.hasFreeSlot(0)) {
                            buying = true;
                            if (gameMode == 9) {
                                int price;
                                // In career mode, the asking price and the opening offer both
                                // start at 75% of the player's value. For example, a value of 200
                                // gives 150.
                                askingPrice = price = GameActions.playerValue(0, selected) * 75 / 100;
                                offerPrice = price;
                                // Bench players (slot 11 and up) and free agents take their
                                // position from the flag bits. Starters take it from the team's
                                // formation lineup.
                                if (selected >= 11 || teamIds[0] == -1) {
                                    for (int i = 0; i < 4; ++i) {
                                        if ((playerStats[selected * 35 + 34] & 7) == 0 && i == 0) {
                                            positionText = GameRenderer.text(502);
                                            position = 0;
                                            break;
                                        }
                                        if ((playerStats[selected * 35 + 34] & 1 << i - 1) == 0) continue;
                                        positionText = GameRenderer.text(i + 502);
                                        position = i;
                                        break;
                                    }
                                } else {
                                    position = FeatureFlags.teams[0].players[selected].position;
                                    positionText = GameRenderer.text(502 + FeatureFlags.teams[0].players[selected].position);
                                }
                                sellerTeam = teamIds[0];
                                // The player reference is reduced modulo the team size so that it
                                // indexes a valid name row.
                                int nameSlot = playerRefs[0][selected] % teamSizes[0];
                                playerName = playerNames[0][nameSlot];
                                GameFlow.applyState(515);
                            } else {
                                transferPending = true;
                                GameFlow.applyState(103);
                                scroll = 0;
                            }
                            repaint = true;
                        }
                    } else {
                        message = errorText;
                    }
                }
                // Clearing requires selected to be above 0, so a selection on row 0 is not cleared
                // by this key.
                if (GameRenderer.keyPressed(512) && selected > 0) {
                    selected = -1;
                    repaint = true;
                    transferPending = false;
                }
                break;
            }
            case 302: {
                int lastScroll = teamSizes[0] - 10;
                // As with formations, leaving with unsaved squad changes shows a prompt first.
                if (GameRenderer.keyPressed(4096) && squadChanged) {
                    popupText = GameRenderer.text(102);
                } else if (GameRenderer.keyPressed(4096)) {
                    if (gameMode == 9 || gameMode == 11) {
                        GameFlow.applyState(305);
                    } else {
                        returnedFromSquad = true;
                        GameFlow.applyState(103);
                    }
                    selected = -1;
                    scroll = 0;
                } else if (GameRenderer.keyPressed(8192)) {
                    message = GameRenderer.text(107);
                    squadChanged = false;
                    // The record ids are written back before the tables are saved. Each mode saves
                    // under its own keys. Modes 10 and 11 keep the returned arrays, while the
                    // other modes do not.
                    GameRenderer.writeRecordIds();
                    if (gameMode == 9) {
                        GameRenderer.saveRecord(true, ptTable, "ml_pt");
                        GameRenderer.saveRecord(true, ftTable, "ml_ft");
                    } else if (gameMode == 10) {
                        ptTable = GameRenderer.saveRecord(true, ptTable, "bal_pt");
                        ftTable = GameRenderer.saveRecord(true, ftTable, "bal_ft");
                    } else if (gameMode == 11) {
                        ptTable = GameRenderer.saveRecord(true, ptTable, "db_pt_cl_sav" + gameMode);
                        ftTable = GameRenderer.saveRecord(true, ftTable, "db_ft_cl_sav" + gameMode);
                    } else {
                        GameRenderer.saveRecord(true, ftTable, "db_ft");
                        GameRenderer.saveRecord(true, ptTable, "db_pt");
                    }
                }
                if (GameRenderer.keyPressed(16) || GameRenderer.keyHeld(65552) && repeatTicks % 5 == 0) {
                    repeatTicks = 0;
                    if (cursor == scroll + 10 - 1) {
                        scroll = scroll == lastScroll ? 0 : ++scroll;
                    }
                    cursor = GameScreens.wrap(++cursor, lastScroll + 10);
                    repaint = true;
                } else if (GameRenderer.keyPressed(1) || GameRenderer.keyHeld(16385) && repeatTicks % 5 == 0) {
                    repeatTicks = 0;
                    if (cursor == scroll) {
                        scroll = scroll == 0 ? lastScroll : --scroll;
                    }
                    cursor = GameScreens.wrap(--cursor, lastScroll + 10);
                    repaint = true;
                } else if (GameRenderer.keyPressed(64)) {
                    if (column == 0) {
                        if (subColumn % 3 == 0) {
                            column = GameScreens.wrap(--column, 3);
                        } else {
                            subColumn = (3 + --subColumn) % 3;
                        }
                    } else {
                        subColumn = 1;
                        column = GameScreens.wrap(--column, 3);
                    }
                    repaint = true;
                } else if (GameRenderer.keyPressed(4)) {
                    if (column == 0) {
                        if (subColumn % 3 == 1) {
                            column = GameScreens.wrap(++column, 3);
                        } else {
                            subColumn = ++subColumn % 3;
                        }
                    } else {
                        subColumn = 0;
                        column = GameScreens.wrap(++column, 3);
                    }
                    repaint = true;
                }
                if (GameRenderer.keyPressed(256)) {
                    // The first press selects a row, a press on a different row swaps the two
                    // players both on screen and in the data, and a press on the same row
                    // deselects.
                    if (selected == -1) {
                        selected = cursor;
                    } else if (selected != cursor) {
                        GameScreens.swapRows(0, selected, cursor);
                        GameActions.swapPlayers(selected, cursor);
                        squadChanged = true;
                        selected = -1;
                    } else if (selected == cursor) {
                        selected = -1;
                        repaint = true;
                    }
                    repaint = true;
                }
                if (GameRenderer.keyPressed(512) && selected > 0) {
                    selected = -1;
                    repaint = true;
                }
                break;
            }
            default:
                break;
        }
        // Cursor movement is reported after the state switch for every state. State 300 also
        // reports it on its own, so there the callback runs twice.
        if (GameRenderer.keyPressed(16) || GameRenderer.keyPressed(1)) {
            GameScreens.onCursorMoved();
        }
    }
}
