// Match screens: squad status, fixture list, pitch rendering, state panels and the replay frame buffer.
public final class GameRenderer2 {
    /**
     * Draws the squad screen: 11 rows starting at firstRow, each 18 px tall, then the detail panel
     * for the selected player's current tab. Most per-row drawing happens only when hasPanel is
     * set.
     */
    public static void drawPartyStatus() {
        int objY = 0;
        int offsetY = 82;
        if (GameState.hasPanel) {
            GameScreen2.drawBox(-3, 43, 247, 247);
            GameScreen2.drawFrame(136, 43, 136, 287);
            Entity.statusPanel.sprite.drawRegion(GameState.graphics, 54, 0, 0, 30, 0, 0);
            if (GameState.selectedName != null) {
                GameState.drawBadge(GameState.graphics, GameState.menuMode == 0 ? GameState.slotIndex[0] : (int) GameState.slotValues[GameState.slotIndex[0]], 9, 34);
            } else {
                GameState.drawNumber(0, 9, 34);
            }
            GameState.drawText(GameState.graphics, GameState.labels[0], 34, 35, 1, 1, 0);
        }
        // The width of "99%" in font 2 sets how far left the status icon sits. It does not depend
        // on the actual values shown.
        int nameWidth = GameController.measureText("99%", 2);
        for (int row = GameState.firstRow; row < GameState.firstRow + 11; row ++) {
            // The low four bits of rowKinds pick the name slot. Further down, the selected row's
            // unit index uses the low five bits (0x1f) instead.
            int slot = (GameState.rowKinds[row]) % 16;
            if (row == GameState.selected && (!GameState.locked || GameState.forceSelect)) {
                // This result is discarded. The measured width that matters is computed again in
                // the marquee test below.
                GameController.measureText(GameState.names[0][slot], 2);
            }
            if (GameState.hasPanel) {
                GameState.graphics.setClip(0, 0, 240, 320);
                // Rows 11 and up are substitutes and get a dark band. Starting rows are banded
                // only when their player is marked highlighted.
                if (row > 10) {
                    GameState.graphics.setColor(2695209);
                    GameState.graphics.fillRect(0, offsetY - 4, 136, 17);
                } else if (BattleState.userTeam.players[row].highlighted == 1) {
                    GameState.graphics.setColor(11084328);
                    GameState.graphics.fillRect(-2, offsetY - 4, 137, 18);
                }
                // The cursor and selection highlights appear only in state 51. They are drawn over
                // any band already painted for the row.
                if (GameState.stateFlag == 51) {
                    if (row == GameState.cursorRow) {
                        GameState.graphics.setColor(13109496);
                        GameState.graphics.setColor(13109496);
                        GameState.graphics.fillRect(-2, offsetY - 4, 137, 18);
                    } else if (row == GameState.selected && (!GameState.locked || GameState.forceSelect)) {
                        GameState.graphics.setColor(1846243);
                        GameState.graphics.fillRect(-2, offsetY - 4, 137, 18);
                    }
                }
                int textId = 0;
                // For substitutes, the position label comes from the bits of unitData byte 7. If
                // bits 0-2 are all clear, the label is 221. Otherwise the first set bit b gives
                // label 222 + b, so bit 0 gives 222.
                if (row >= 11) {
                    for (int bit = 0; bit < 4; bit++) {
                        if (((GameState.unitData[0 + (row) * 13 + 7]) & 7) == 0 && bit == 0) {
                            textId = 221;
                            break;
                        }
                        // When bit is 0, the shift distance is -1, which Java masks to 31. For a
                        // byte value that bit is clear, so the loop goes on to bit 1.
                        if (((GameState.unitData[0 + (row) * 13 + 7]) & 1 << bit - 1) != 0) {
                            textId = 221 + bit;
                            break;
                        }
                    }
                } else {
                    textId = 221 + (BattleState.teams[0].players[row].position);
                }
                GameState.drawText(GameState.graphics, Text.get(textId), 4, offsetY + 1, 2, 1, 0);
                // Names wider than 75 px on the selected row scroll as a marquee. The cursor moves
                // 3 px per frame and resets to textY (109) once the text has fully passed x = 28.
                if (row == GameState.selected && (!GameState.locked || GameState.forceSelect) && GameController.measureText(GameState.names[0][slot], 2) > 75) {
                    GameState.textX = 28;
                    GameState.textY = 109;
                    GameState.centerText = true;
                    GameState.textWidth = GameState.drawText(GameState.graphics, GameState.names[0][slot].trim(), GameState.textCursor, offsetY + 1, 2, 1, 0);
                    GameState.textCursor -= 3;
                    GameState.centerText = false;
                    if (GameState.textCursor + GameState.textWidth < 28) {
                        GameState.textCursor = GameState.textY;
                        GameState.wrapFlag = true;
                    }
                } else {
                    GameState.textX = 28;
                    GameState.textY = 109;
                    GameState.centerText = true;
                    GameState.drawText(GameState.graphics, GameState.names[0][slot].trim(), 29, offsetY + 1, 2, 1, 0);
                    GameState.centerText = false;
                }
                GameState.sb.delete(0, GameState.sb.length());
                if (row < 11) {
                    // Fatigue is clamped to 0..99 and halved, so the bar runs from 99 down to 50.
                    // For example, fatigue 60 gives 99 - 30 = 69. Values under 10 show as 0, and
                    // rows with a kind above 10 always show 99.
                    objY = 99 - (GameState.rowKinds[row] > 10 ? 0 : GameState.clamp((BattleState.userTeam.players[row].fatigue), 0, 99) >> 1);
                    if (objY > 99) {
                        objY = 99;
                    }
                    if (objY < 10) {
                        objY = 0;
                    }
                }
                GameScreen2.drawBanner(130, offsetY - 1, objY);
                // With a "99%" width of w, the icon x is 139 - w. The pre-decrement also moves
                // every later row up by 1 px, on top of the 18 px step.
                int iconX = 135 - nameWidth - 4 - 12 + 20;
                int iconY = --offsetY;
                // The clip is a 10x10 window over the icon strip. Shifting the image up by 12 px
                // per index picks a cell: zone types 0-2 use cells 0-2, other zones use cell 3,
                // one booking uses cell 4 and two or more use cell 5.
                GameState.graphics.setClip(iconX + 1, iconY + 1, 10, 10);
                byte zoneType = GameState.unitData[0 + (slot) * 13 + 4];
                if (row < 11 && GameState.rowKinds[row] < 11 && BattleState.userTeam.players[row].bookings > 0) {
                    GameState.graphics.drawImage(GameState.iconImage, iconX, iconY - 12 * (BattleState.userTeam.players[row].bookings > 1 ? 5 : 4), 20);
                } else if (zoneType == 0) {
                    GameState.graphics.drawImage(GameState.iconImage, iconX, iconY, 20);
                } else if (zoneType == 1) {
                    GameState.graphics.drawImage(GameState.iconImage, iconX, iconY - 12, 20);
                } else if (zoneType == 2) {
                    GameState.graphics.drawImage(GameState.iconImage, iconX, iconY - 24, 20);
                } else {
                    GameState.graphics.drawImage(GameState.iconImage, iconX, iconY - 36, 20);
                }
            }
            offsetY += 18;
        }
        Entity.frameArt.sprite.drawRegion(GameState.graphics, 42, 0, 185, 242, 0, 0);
        ScreenDrawer.drawHexMarkers(158, 199, 58, 65, 0, true);
        GameScreen2.drawIcon(3, true);
        int statusOffset;
        // The detail panel uses the low five bits of the selected row's kind as its unitData
        // record. Each record is 13 bytes.
        int unitIndex = (0x1f & (GameState.rowKinds[GameState.selected]));
        if(GameState.hasPanel) {
        if (GameState.tab == 0) {
            // This reads byte 7 from the same unitIndex record that the stats below use.
            boolean noEquipment = ((GameState.unitData[0 + (unitIndex) * 13 + 7]) & 7) == 0;
            for (int n = 0; n < 6; n++) {
                if (noEquipment && n == 0) {
                    GameState.drawText(GameState.graphics, Text.get(168 + n), 142, 54 + n * 15 + 30, 2, 1, 0);
                } else {
                    GameState.drawText(GameState.graphics, Text.get(162 + n), 142, 54 + n * 15 + 30, 2, 1, 0);
                }
                statusOffset = 0;
                // Maps the six displayed stats onto record bytes 2, 3, 0, 1, 10 and 11, in that
                // order.
                if (n == 0) {
                    statusOffset += 2;
                } else if (n == 1) {
                    statusOffset += 3;
                } else if (n == 2) {
                    statusOffset += 0;
                } else if (n == 3) {
                    statusOffset += 1;
                } else if (n == 4) {
                    statusOffset += 10;
                } else {
                    statusOffset += 11;
                }
                // A lower stored byte gives a higher value. For example, a byte of 3 with
                // statValues 5 gives (9 - 3) * 10 + 5 = 65.
                int value = ((9 - (GameState.unitData[unitIndex * 13 + statusOffset])) * 10 + (GameState.statValues[n]));
                // For units 0 and 11, values under 70 get +25 and values from 70 to 79 get +15.
                // Other units are shown unchanged.
                if (unitIndex != 0 && unitIndex != 11 || value >= 70) {
                    if ((unitIndex == 0 || unitIndex == 11) && value < 80) {
                        value += 15;
                    }
                } else {
                    value += 25;
                }
                GameState.drawText(GameState.graphics, new StringBuffer().append("").append(value).toString(), 235, 54 + n * 15 + 30, 2, 4, 0);
            }
        } else if (GameState.tab == 1) {
            GameState.drawText(GameState.graphics, Text.get(170), 144, 59, 2, 1, 0);
            int line = 0;
            for (int n = 0; n < 8; n++) {
                // Each set bit n of record byte 6 lists text 226 + n on the next free line, 15 px
                // apart.
                if (((GameState.unitData[unitIndex * 13 + 6]) & 1 << n) != 0) {
                    GameState.drawText(GameState.graphics, Text.get(226 + n), 144, 89 + line++ * 15, 2, 1, 0);
                }
            }
        } else if (GameState.tab == 2) {
            GameState.drawText(GameState.graphics, Text.get(449), 141, 188, 2, 1, 0);
            String s = "";
            for (int n = 0; n < 4; n++) {
                if (((GameState.unitData[0 + (unitIndex) * 13 + 7]) & 7) == 0 && n == 0) {
                    s = new StringBuffer().append(s).append(' ').append(Text.get(221)).toString();
                } else if (((GameState.unitData[0 + (unitIndex) * 13 + 7]) & 1 << n - 1) != 0) {
                    // This compares references, not contents, so the space is added whenever s is
                    // a different object from that text.
                    if (s != Text.get(449)) {
                        s = new StringBuffer().append(s).append(' ').toString();
                    }
                    s = new StringBuffer().append(s).append(Text.get(221 + n)).toString();
                }
            }
            GameState.drawText(GameState.graphics, s, 231, 188, 2, 4, 0);
            // Ties the radar to the 13-byte record of the selected row's unit. A second overlay in
            // another colour shows the cursor row when one is set.
            statusOffset = 0 + (0x1f & (GameState.rowKinds[GameState.selected])) * 13;
            ScreenDrawer.drawRadarBase(GameState.iconBuffer, 192, 130, 23, GameState.selected == 0 || GameState.selected == 11);
            ScreenDrawer.drawRadarStats(192, 130, 2, GameState.unitData, statusOffset, 1, 197631);
            if (GameState.cursorRow != -1) {
                statusOffset = 0 + (0x1f & (GameState.rowKinds[GameState.cursorRow])) * 13;
                ScreenDrawer.drawRadarStats(192, 130, 2, GameState.unitData, statusOffset, 2, 2145452068);
            }
        }
        }
        Drawing.drawTextPanel(190, 34, 37, 1);
        Drawing.drawTextPanel(63, 172, 98, 0);
        GameState.drawText(GameState.graphics, Text.get(171 + GameState.tab), 190, 35, 1, 2, 0);
    }

    /**
     * Draws the fixture list as a vertical scroller. scrollY drops by 1 each call and jumps back
     * to 187 once the whole list has passed above y = 56.
     */
    public static void drawItemList() {
        GameState.graphics.setClip(0, 0, 240, 320);
        GameScreen2.drawBox(11, 70, 217, 155);
        GameState.graphics.setColor(1846243);
        GameState.graphics.fillRect(11, 55, 217, 18);
        String message;
        if (GameState.menuMode == 1) {
            int roundOffset = 0;
            // This offset turns roundIndex into a stage title from 205 on. For example, in state
            // 115 outside a two-leg second leg, round 4 gives text 205.
            if (GameState.stateFlag == 115 && (GameState.competitionType != 2 || !GameState.secondLeg)) {
                roundOffset = 4;
            } else {
                roundOffset = 3;
            }
            if (!GameState.knockoutStage) {
                message = Text.get(204);
            } else {
                message = Text.get(205 + GameState.roundIndex - roundOffset);
            }
        } else {
            message = Text.get(29);
        }
        GameState.drawText(GameState.graphics, message, 120, 59, 2, 2, 0);
        // Each fixture takes 4 ints: two slot indexes, then two scores. The list ends at the first
        // -1 entry or at half of fixtureCapacity, and the count is left in the shared
        // fixtureCount.
        for (GameState.fixtureCount = 0; GameState.fixtureCount < GameState.fixtureCapacity >> 1 && GameState.fixtures[GameState.fixtureCount * 4] != -1; GameState.fixtureCount++) {
        }
        GameState.rowY = GameState.scrollY;
        for (int n = 0; n < GameState.fixtureCount; n++) {
            // In league mode, every pair of fixtures gets a group header with letters A, B, C and
            // so on (n / 2), plus 36 px of extra space.
            if (n % 2 == 0 && !GameState.knockoutStage && GameState.menuMode == 1) {
                GameState.rowY += 32;
                if (GameState.rowY > 80 + GameState.lineHeights[2] && GameState.rowY < 199 - GameState.lineHeights[2]) {
                    GameState.drawText(GameState.graphics, new StringBuffer().append(Text.get(203)).append(" ").append((char) (65 + (n >> 1))).toString(), 34, GameState.rowY + 3, 2, 1, 0);
                }
                GameState.rowY += 4;
            }
            GameState.rowY += 23;
            // Rows are drawn only between y = 92 and y = 199. Rows outside that band still advance
            // rowY.
            if (GameState.rowY > 92 && GameState.rowY < 199) {
                int firstSide = 0;
                // For competition type 2, firstSide swaps which team is shown on the left, so the
                // home side fits the leg and round. The matching scores swap with it.
                if (GameState.competitionType == 2) {
                    if (GameState.stateFlag == 115) {
                        firstSide = (GameState.secondLeg && GameState.roundIndex >= 3) || (GameState.roundIndex == 1 && !GameState.secondLeg) || (GameState.roundIndex == 2 || GameState.roundIndex == 7) ? 0 : 1;
                    } else {
                        firstSide = GameState.secondLeg && GameState.roundIndex < 6 ? 1 : 0;
                    }
                }
                // The user's own team blinks, visible for 5 of every 10 counter ticks. Its name is
                // drawn every frame.
                if (GameState.fixtures[n * 4 + firstSide] != (GameState.slotIndex[0]) || GameState.blinkCounter % 10 < 5) {
                    GameState.drawBadge(GameState.graphics, GameState.slotValues[GameState.fixtures[n * 4 + firstSide]], 34, GameState.rowY);
                    GameState.drawSlot(GameState.graphics, GameState.slotValues[GameState.fixtures[n * 4 + firstSide]], 34, GameState.rowY);
                }
                GameState.drawText(GameState.graphics, GameState.teamNames[GameState.slotValues[GameState.fixtures[n * 4 + firstSide]]], 60, GameState.rowY + 3, 2, 1, 0);
                if (GameState.fixtures[n * 4 + (1 - firstSide)] != (GameState.slotIndex[0]) || GameState.blinkCounter % 10 < 5) {
                    GameState.drawBadge(GameState.graphics, GameState.slotValues[GameState.fixtures[n * 4 + (1 - firstSide)]], 185, GameState.rowY);
                    GameState.drawSlot(GameState.graphics, GameState.slotValues[GameState.fixtures[n * 4 + (1 - firstSide)]], 185, GameState.rowY);
                }
                GameState.drawText(GameState.graphics, GameState.teamNames[GameState.slotValues[GameState.fixtures[n * 4 + (1 - firstSide)]]], 180, GameState.rowY + 3, 2, 4, 0);
                if (GameState.stateFlag == 115) {
                    GameState.drawText(GameState.graphics, new StringBuffer().append(GameState.fixtures[n * 4 + 2 + firstSide]).append(Text.get(445)).append(GameState.fixtures[n * 4 + 3 - firstSide]).toString(), 121, GameState.rowY + 3, 2, 2, 0);
                } else {
                    GameState.drawText(GameState.graphics, Text.get(446), 120, GameState.rowY + 3, 2, 2, 0);
                }
            }
        }
        GameState.scrollY--;
        // Estimates the list height from the row count, using 26 px per row in cup mode and 39 in
        // league mode, to tell when the list has scrolled off.
        if (GameState.scrollY + GameState.fixtureCount * (GameState.knockoutStage || GameState.menuMode != 1 ? 2 : 3) * 26 / 2 < 56) {
            GameState.scrollY = 187;
        }
    }

    /**
     * Builds a draw list sorted by screen Y from the entities visible in the current phase, fixes
     * the ball-versus-net order, draws trails and markers, and then advances the simulation.
     */
    public static void renderWorld() {
        if (GameState.worldHidden) {
            return;
        }
        Text.beginFrame();
        Entity.drawCount = 0;
        int prevX = 0;
        int prevY = 0;
        for (int n = 0; n < Entity.count; n++) {
            Entity le = Entity.all[n];
            // This filter hides benches outside phase 11, the overlay outside sub-phase 12, and
            // types 12, 15 and 16 by phase, sub-phase and the current option. Any change must keep
            // all of these rules together.
            if (le.layer != 3 && ((le != Entity.leftBench && le != Entity.rightBench) || BattleState.phase == 11) && (le != Entity.overlayEntity || BattleState.subPhase == 12) && (le.type != 15 || (BattleState.phase == 9 && GameState.gameType == 100) || BattleState.phase == 13 || ((BattleState.subPhase == 1 || BattleState.subPhase == 2 || BattleState.subPhase == 12) && (BattleState.subPhase == 1 || BattleState.subPhase != 2 || BattleState.subPhase == 12))) && (le.type != 16 || (BattleState.phase == 11 || BattleState.phase == 13 || BattleState.phase == 1 || BattleState.phase == 9 || ((BattleState.subPhase == 2 || BattleState.subPhase == 12) && (BattleState.subPhase != 2 || BattleState.kickingSide != BattleState.userTeam.side || BattleState.freeKickTaker != null))) && (BattleState.phase != 11 || GameState.optionValues[GameState.currentOption] == 0)) && (le.type != 12 || GameState.optionValues[GameState.currentOption] != 0)) {
                le.updateScreenPosition(GameState.cameraX, GameState.cameraY);
                if (le.visible || le.type == 2) {
                    if (le.layer == 2) {
                        le.draw(GameState.graphics, GameState.cameraX, GameState.cameraY);
                    } else {
                        // The ball is sorted using ballSortX and ballSortY rather than its drawn
                        // position. Its real screen position is saved here and put back after the
                        // loop.
                        if (le.type == 2) {
                            prevX = le.screenX;
                            prevY = le.screenY;
                            le.screenX = Entity.ballSortX;
                            le.screenY = Entity.ballSortY;
                            if (Unit.raiseBall) {
                                le.screenY--;
                            }
                        }
                        if (GameState.screenMode == 2 && le.type == 0) {
                            Unit lo = (Unit) le;
                            if (le == Entity.overlayEntity || lo.team.side == 1 && lo.status != 0) {
                                continue;
                            }
                        }
                        // Insert into the draw list, kept sorted by screen Y.
                        int idx;
                        // An entity with an equal Y goes before the ones already present, so it is
                        // drawn beneath them.
                        for (idx = 0; idx < Entity.drawCount && Entity.drawList[idx].screenY < le.screenY; idx++) {
                        }
                        for (int tmp = Entity.drawCount; tmp > idx; tmp--) {
                            Entity.drawList[tmp] = Entity.drawList[tmp - 1];
                        }
                        Entity.drawList[idx] = le;
                        Entity.drawCount++;
                    }
                }
            }
        }
        // This restore always runs. If no ball was seen, it writes 0,0 to the ball's screen
        // position.
        Entity.ball.screenX = prevX;
        Entity.ball.screenY = prevY;
        // Near either goal, where |worldX| > 135168, the ball moves to the net's slot in front of
        // or behind the net according to ballInFront, overriding the Y sort.
        if (Entity.ball.worldX > 135168 || Entity.ball.worldX < -135168) {
            int netIndex = -1;
            int ballIndex = -1;
            for (int n = 0; n < Entity.drawCount; n++) {
                Entity le2 = Entity.drawList[n];
                if (le2.type == 3) {
                    netIndex = n;
                } else if (le2.type == 2) {
                    ballIndex = n;
                }
            }
            if (netIndex != -1 && ballIndex != -1) {
                if (netIndex < ballIndex) {
                    if (!Entity.ballInFront()) {
                        for (int tmp = ballIndex; tmp > netIndex; tmp--) {
                            Entity.drawList[tmp] = Entity.drawList[tmp - 1];
                        }
                        Entity.drawList[netIndex] = Entity.ball;
                    }
                } else if (Entity.ballInFront()) {
                    for (int tmp = ballIndex; tmp < netIndex; tmp++) {
                        Entity.drawList[tmp] = Entity.drawList[tmp + 1];
                    }
                    Entity.drawList[netIndex] = Entity.ball;
                }
            }
        }
        if (GameState.showShotMarker) {
            int markerX = BattleState.userTeam.attacksRight ? 135168 : -135168;
            // The charge value is mapped linearly onto the marker's Y range over a span of 110.
            // For example, charge - min = 55 puts the marker halfway between minY and maxY.
            int markerY = (Unit.markerMinY) + ((Unit.markerMaxY) - (Unit.markerMinY)) * (GameState.chargeValue - GameState.chargeMin) / 110;
            Entity.marker.setAnimation(BattleState.userTeam.attacksRight ? 33 : 34, true);
            GameState.project(markerX, markerY, 0);
            Entity.marker.screenX = GameState.projectedX;
            Entity.marker.screenY = GameState.projectedY;
            Entity.marker.draw(GameState.graphics, GameState.cameraX, GameState.cameraY);
        }
        if (BattleState.showDistance()) {
            BattleState.aimReset = false;
            int n2 = Entity.ball.screenX - GameState.cameraX - BattleState.aimRadius;
            int n3 = Entity.ball.screenY - GameState.cameraY - (BattleState.aimRadius >> 1);
            GameState.graphics.setColor(16771584);
            GameState.graphics.drawArc(n2, n3, BattleState.aimRadius << 1, BattleState.aimRadius, 0, 360);
            GameState.graphics.drawArc(n2 - 1, n3, (BattleState.aimRadius << 1) + 2, BattleState.aimRadius, 0, 360);
            if (BattleState.aimAngle < 354) {
                GameState.graphics.fillArc(n2, n3, BattleState.aimRadius << 1, BattleState.aimRadius, BattleState.aimAngle, 5);
            }
            // The aim indicator sweeps 20 degrees per frame and resets after 339 degrees. The
            // filled slice is skipped once the angle reaches 354 or more.
            BattleState.aimAngle = BattleState.aimAngle < 339 ? BattleState.aimAngle + 20 : 0;
        }
        for (int n = 0; n < Entity.drawCount; n++) {
            if (Entity.drawList[n].type == 2 && ((Entity.shotActive && GameState.trailsEnabled && (Unit.activePlayer.team.controller == 0)) || GameState.effectActive)) {
                // Draw the ball's trail from stored positions, then restore its state.
                Entity.drawingTrail = true;
                Entity le3 = Entity.drawList[n];
                int prevT = le3.worldX;
                int prevU = le3.worldY;
                int prevV = le3.worldZ;
                int prevK = le3.animStep;
                int prevL = le3.frame;
                // Shot type 7 draws no trail. Each ghost gets a trail animation numbered backwards
                // from the newest step, from base 8 for the special cases and base 1 otherwise.
                for (int step = 0; step < Entity.trailLength && Entity.shotType != 7; step++) {
                    int ghostIdx = step;
                    le3.worldX = Entity.trailPositions[ghostIdx * Entity.trailStride];
                    le3.worldY = Entity.trailPositions[ghostIdx * Entity.trailStride + 1];
                    le3.worldZ = Entity.trailPositions[ghostIdx * Entity.trailStride + 2];
                    if ((Entity.shotType == 9 && ((Unit.activePlayer.actionFlags & 4) != 0)) || (Entity.shotType == 1 && ((Unit.activePlayer.actionFlags & 2) != 0)) || (Entity.shotType == 2 && ((Unit.activePlayer.actionFlags & 2) != 0)) || (Unit.receiver != null && (Unit.receiver.actionFlags & 16) != 0) || GameState.effectActive) {
                        le3.setAnimation(8 + Entity.trailLength - step - 1, true);
                    } else {
                        le3.setAnimation(1 + Entity.trailLength - step - 1, true);
                    }
                    le3.updateScreenPosition(GameState.cameraX, GameState.cameraY);
                    le3.draw(GameState.graphics, GameState.cameraX, GameState.cameraY);
                }
                // The ball's world position, animation step and frame are restored after the
                // ghosts, so this draw has no lasting effect on the ball.
                le3.worldX = prevT;
                le3.worldY = prevU;
                le3.worldZ = prevV;
                le3.setAnimation(0, true);
                le3.animStep = prevK;
                le3.frame = prevL;
                le3.updateScreenPosition(GameState.cameraX, GameState.cameraY);
                Entity.drawingTrail = false;
            }
            Entity.drawList[n].draw(GameState.graphics, GameState.cameraX, GameState.cameraY);
        }
        boolean subHit = !((BattleState.phase != 4 && BattleState.phase != 5 && BattleState.phase != 3 && BattleState.phase != 7 && BattleState.phase != 6) || BattleState.subPhase < 5 || BattleState.subPhase >= 11);
        if (subHit && BattleState.setPiecePlayer != null) {
            GameRenderer.focusPlayer(BattleState.setPiecePlayer, false);
        } else if (!subHit && Unit.highlightedPlayer != null) {
            GameRenderer.focusPlayer(Unit.highlightedPlayer, false);
        }
        if (GameState.effectActive) {
            Entity.effect.draw(GameState.graphics, GameState.cameraX, GameState.cameraY);
            Entity.effect.update();
            if (Entity.effect.finished) {
                GameState.effectActive = false;
            }
        }
        if (GameState.simulationRunning) {
            for (int n = 0; n < Entity.count; n++) {
                Entity le4 = Entity.all[n];
                if (le4.type != 12 || GameState.optionValues[GameState.currentOption] != 0) {
                    if (le4.type == 2) {
                        // Slow balls are updated less often.
                        int speed = Math.abs(le4.velX) + Math.abs(le4.velY) + Math.abs(le4.velZ);
                        if (speed > 1024) {
                            speed = 1024;
                        }
                        // Speed is capped at 1024, so interval runs from 10 down to -6. The update
                        // fires only when interval is under 8, meaning a combined speed of at
                        // least 192.
                        int interval = 10 - (speed >> 6);
                        if (GameState.ballUpdateCounter++ >= interval && interval < 8) {
                            GameState.ballUpdateCounter = 0;
                            le4.update();
                        }
                    } else if (le4.layer != 3) {
                        le4.update();
                    }
                }
            }
        }
        advanceAudioRing();
        if (BattleState.phase == 11 || BattleState.phase == 1 || BattleState.refereeActive) {
            Entity.referee.update();
        }
    }

    /**
     * Draws the overlay for the current match phase and handles the crowd or ambient effect. Phase
     * 16 can change state and end the frame early.
     */
    public static void runStateFrame() {
        if (GameState.ambientEffect != 0) {
            // tickRate / 1800 must not be 0, or the modulo throws. The rise starts with a 15%
            // chance on those ticks and climbs to a random level between 40 and 60.
            if (GameState.ambientPhase == -1 && GameState.frameCount % (GameState.tickRate / 1800) == 0L && GameUtils.randomRange(0, 100) < 15) {
                GameState.ambientPhase = 0;
                GameState.ambientTarget = GameUtils.randomRange(40, 60);
            }
            if (GameState.ambientPhase == 1 && GameState.frameCount % (GameState.tickRate / 1800) == 0L && GameUtils.randomRange(0, 100) < 10) {
                GameState.ambientPhase = 2;
            }
            if (GameState.ambientPhase == 0) {
                if (GameState.ambientLevel < GameState.ambientTarget) {
                    GameState.ambientLevel++;
                } else {
                    GameState.ambientPhase = 1;
                }
            } else if (GameState.ambientPhase == 2) {
                if (GameState.ambientLevel > 2) {
                    GameState.ambientLevel--;
                } else {
                    GameState.ambientPhase = -1;
                }
            }
            if (BattleState.phase != 11 && BattleState.phase != 12 && BattleState.phase != 13 && BattleState.phase != 16 && (BattleState.phase != 1 || BattleState.subPhase <= 4) && !(BattleState.phase == 9 && ScreenDrawer.isActionAllowed())) {
                if (GameState.pendingAmbientReset) {
                    GameState.resetAmbient();
                    GameState.pendingAmbientReset = false;
                }
                if (GameState.ambientEffect == 1) {
                    GameRenderer.drawWeather();
                } else if (GameState.ambientEffect == 2) {
                    Drawing.drawStarfield();
                }
            }
        }
        if (BattleState.phase != 11 && BattleState.phase != 13 && BattleState.phase != 12 && BattleState.phase != 16 && BattleState.phase != 9 && (BattleState.phase != 1 || BattleState.subPhase != 0) && GameState.screenMode != 6) {
            Drawing.drawFooter();
        }
        if (GameState.screenMode == 6) {
            GameState.graphics.setColor(0);
            GameState.graphics.setClip(0, 320 - 26, 240, 26);
            GameState.graphics.fillRect(0, 320 - 26, 240, 26);
            int labelId = GameState.menuDepth < 2 ? 99 : 100;
            GameState.drawText(GameState.graphics, Text.get(labelId), 232, 313, 2, 12, 0);
            GameState.drawText(GameState.graphics, Text.get(282), 8, 313, 2, 9, 0);
            GameState.drawOverlay();
            Drawing.drawChargeGauge();
            return;
        }
        if (GameState.screenMode == 2) {
            GameState.drawOverlay();
            Drawing.drawChargeGauge();
            return;
        }
        GameState.showHud = false;
        switch (BattleState.phase) {
            case 1: {
                if (BattleState.subPhase == 2) {
                    GameScreen.drawHud(Text.get(211), 3);
                } else {
                    if (BattleState.subPhase == 0 && Unit.activePlayer != null && Unit.activePlayer.team.side != BattleState.kickingSide) {
                        GameRenderer.focusPlayer(Unit.activePlayer, false);
                    }
                    GameState.drawBackground();
                    if (BattleState.subPhase <= 4 && BattleState.phaseTimer > 8) {
                        GameState.graphics.setClip(0, 0, 240, 320);
                        GameRenderer.drawScene();
                        GameState.drawScoreboard(GameState.graphics);
                    }
                    if (BattleState.subPhase <= 4 && BattleState.phaseTimer <= 85) {
                        if (BattleState.phaseTimer == 50) {
                            ScreenDrawer.startLineup();
                        }
                        Drawing.drawSpinner();
                        if (BattleState.phaseTimer == 85) {
                            GameState.commentary = null;
                            GameState.commentaryId = 364;
                            // Each goal entry takes 6 slots in goalLog, and the newest entry is at
                            // (total goals - 1) * 6. This assumes at least one goal has been
                            // scored.
                            int goalIndex = (BattleState.userTeam.goals + BattleState.opponentTeam.goals - 1) * 6;
                            if (GameState.goalLog[goalIndex] != GameState.goalLog[goalIndex + 2]) {
                                GameState.commentaryId = 364 + 8;
                            } else {
                                GameState.commentaryId += GameUtils.randomRange(0, 3);
                            }
                            GameState.commentary = Text.get(GameState.commentaryId);
                            GameScreen2.startMessage();
                        }
                    } else if (BattleState.subPhase <= 4 && BattleState.phaseTimer < 200) {
                        Drawing.drawLabel(218, GameState.textBoxHeight + 6, 55, 2132310789);
                        if (GameState.messageTimer > 5 && GameState.messageTimer < 50) {
                            if (GameState.messageTimer < 30) {
                                GameState.graphics.setClip(0, 219, 240, GameState.textBoxHeight - 2 + 6);
                                GameState.graphics.setColor(16772390);
                                GameState.textTop = 219 + 4;
                                GameState.drawWrappedText(GameState.commentary, 50, 223, 9, 1, 1, 0, 3);
                            } else {
                                GameState.drawImage(GameState.messageIcon, 53, 237, 16);
                                GameState.drawText(GameState.graphics, GameState.messageText, 84, 237, 2, 17, 0);
                            }
                            Drawing.drawMarker(5, 215 + GameState.textBoxHeight - GameState.bobOffset, 0);
                        }
                    }
                }
                GameState.showHud = true;
                break;
            }
            case 2: {
                if (BattleState.subPhase == 5) {
                    Text.drawTransition();
                }
                GameState.showHud = true;
                break;
            }
            case 3: {
                if ((BattleState.subPhase == 5 || BattleState.subPhase == 12) && !BattleState.hudHidden) {
                    GameScreen.drawHud(Text.get(272), 9);
                }
                if (BattleState.subPhase == 0 && BattleState.phaseTimer > 8) {
                    Text.drawTitle(Text.get(212));
                }
                GameState.showHud = true;
                break;
            }
            case 4: {
                if ((BattleState.subPhase == 3 || BattleState.subPhase == 12) && !BattleState.hudHidden) {
                    GameScreen.drawHud(new StringBuffer().append(Text.get(265)).append(' ').append(Text.get(266)).toString(), 1);
                }
                if (BattleState.subPhase == 0 && BattleState.phaseTimer > 8) {
                    Text.drawTitle(Text.get(209));
                }
                GameState.showHud = true;
                break;
            }
            case 5: {
                if ((BattleState.subPhase == 3 || BattleState.subPhase == 12) && !BattleState.hudHidden) {
                    GameScreen.drawHud(Text.get(210), 2);
                }
                if (BattleState.subPhase == 0 && BattleState.phaseTimer > 8) {
                    Text.drawTitle(Text.get(210));
                }
                GameState.showHud = true;
                GameRenderer.drawSetPiece();
                break;
            }
            case 6: {
                if ((BattleState.subPhase == 1 || BattleState.subPhase == 12) && !BattleState.hudHidden) {
                    GameScreen.drawHud(Text.get(211), 3);
                }
                if (BattleState.subPhase == 2) {
                    GameScreen.drawHud(GameState.commentary, 3);
                }
                GameRenderer.drawSetPiece();
                if (BattleState.subPhase == 0 && BattleState.phaseTimer > 8) {
                    Text.drawTitle(Text.get(214));
                }
                GameState.showHud = true;
                break;
            }
            case 7: {
                if ((BattleState.subPhase == 1 || BattleState.subPhase == 12 || BattleState.subPhase == 2) && !BattleState.hudHidden) {
                    GameScreen.drawHud(Text.get(211), 3);
                }
                if (BattleState.subPhase == 0 && BattleState.phaseTimer > 8) {
                    Text.drawTitle(Text.get(215));
                }
                GameRenderer.drawSetPiece();
            }
            default: {
                GameState.showHud = true;
                break;
            }
            case 8: {
                if (BattleState.subPhase == 0 && BattleState.phaseTimer > 8 && (GameState.gameType != 99 || (GameState.gameType == 99 && BattleState.shootoutKicks == 0))) {
                    GameState.graphics.setColor(0);
                    Text.drawTitle(Text.get(213));
                }
                if ((BattleState.subPhase == 2 || BattleState.subPhase == 12) && !BattleState.hudHidden) {
                    GameScreen.drawHud(null, 0);
                }
                if (BattleState.subPhase == 5 && BattleState.kickingSide == 1) {
                    Entity kicker = BattleState.userTeam.players[0];
                    if (BattleState.kickDirection == -1) {
                        GameState.project(kicker.worldX - 1280, kicker.worldY - 7680, 0);
                        if (GameState.gameType != 99 && !BattleState.setPiecePlayer.team.attacksRight) {
                            GameState.project(kicker.worldX + 1280, kicker.worldY - 7680, 0);
                        }
                        Entity.marker.screenX = GameState.projectedX;
                        Entity.marker.screenY = GameState.projectedY;
                        if (Entity.marker.animation != 37) {
                            Entity.marker.setAnimation(37, true);
                        }
                        Entity.marker.draw(GameState.graphics, GameState.cameraX, GameState.cameraY);
                        Entity.marker.update();
                    } else if (BattleState.kickDirection == 1) {
                        GameState.project(kicker.worldX - 1280, kicker.worldY + 5120, 0);
                        if (GameState.gameType != 99 && !BattleState.setPiecePlayer.team.attacksRight) {
                            GameState.project(kicker.worldX + 1280, kicker.worldY + 5120, 0);
                        }
                        Entity.marker.screenX = GameState.projectedX;
                        Entity.marker.screenY = GameState.projectedY;
                        if (Entity.marker.animation != 38) {
                            Entity.marker.setAnimation(38, true);
                        }
                        Entity.marker.draw(GameState.graphics, GameState.cameraX, GameState.cameraY);
                        Entity.marker.update();
                    }
                }
                if (GameState.gameType == 99 && BattleState.shootoutKicks != 0 && BattleState.subPhase == 0) {
                    GameState.graphics.setClip(0, 0, 240, 320);
                    GameScreen2.drawBox(28, 174, 184, 56);
                    GameState.graphics.setClip(0, 0, 240, 320);
                    GameState.graphics.setColor(197631);
                    GameState.graphics.fillRect(28, 156, 184, 18);
                    GameState.graphics.setColor(5123203);
                    GameState.graphics.drawLine(30, 202, 208, 202);
                    for (int column = 0; column < 5; column++) {
                        GameState.graphics.drawLine(72 + 28 * column, 174, 72 + 28 * column, 230);
                    }
                    GameState.drawNumber(0, 40, 182);
                    GameState.drawSlot(GameState.graphics, 0, 40, 182);
                    GameState.drawNumber(1, 40, 209);
                    GameState.drawSlot(GameState.graphics, 1, 40, 209);
                    GameState.drawText(GameState.graphics, Text.get(213), 120, 165, 2, 18, 0);
                    for (int kick = 0; kick < (BattleState.shootoutKicks - 1) % 10 + 1; kick++) {
                        Entity.marker.setAnimation(BattleState.shootoutResults[kick] ? 32 : 31, false);
                        Entity.marker.sprite.drawFrame(GameState.graphics, 86 + 28 * (kick / 2), 188 + 28 * (kick % 2), false, false, (Entity.marker.frame), 0);
                    }
                }
                break;
            }
            case 9: {
                if (ScreenDrawer.isActionAllowed() && BattleState.phaseTimer > 30) {
                    GameRenderer.drawScene();
                }
                if (BattleState.phaseTimer == 1) {
                    GameState.showHud = true;
                }
                if (GameState.viewState == 5) {
                    TileRenderer2.drawPitch(GameState.cameraX, GameState.cameraY);
                    renderWorld();
                }
                if (BattleState.phaseTimer < 77) {
                    Text.drawTransition();
                    break;
                }
                if (BattleState.phaseTimer == 77) {
                    GameScreen2.startMessage();
                    break;
                }
                Drawing.drawLabel(216, GameState.textBoxHeight + 6 + 4, 80, 2132310789);
                if (GameState.messageTimer > 5 && GameState.messageTimer < 75) {
                    GameState.drawWrappedText(GameState.commentary, 53, 221, 9, 1, 1, 0, -1);
                    Drawing.drawMarker(5, 212 + GameState.textBoxHeight - GameState.bobOffset, 0);
                }
                if (BattleState.phaseTimer >= 120 && GameState.frameCount % 10L < 5L) {
                    GameState.drawText(GameState.graphics, Text.get(345), 120, 299, 2, 2, 0);
                }
                break;
            }
            case 11:
            case 12:
            case 13: {
                if (BattleState.phase == 11 || BattleState.phase == 13) {
                    GameState.drawBackground();
                    // When the current option is non-zero, the team images appear 100 ticks later.
                    int delay = (GameState.optionValues[GameState.currentOption] != 0) ? 100 : 0;
                    if (BattleState.phase == 11) {
                        TileRenderer.setFlipped(false);
                        TileRenderer.drawTeamImage(534 - GameState.cameraX, 130 - GameState.cameraY, 2, GameState.homeImage);
                        TileRenderer.setFlipped(false);
                        TileRenderer.drawTeamImage(779 - GameState.cameraX, 58 - GameState.cameraY, 2, GameState.awayImage);
                    } else if (BattleState.phaseTimer > delay && BattleState.phaseTimer < 140 + delay) {
                        if (GameState.homeFirst) {
                            TileRenderer.setColors(1, 2);
                        } else {
                            TileRenderer.setColors(5, 2);
                        }
                        TileRenderer.drawTeamImage(752 - GameState.cameraX, 470 - GameState.cameraY, 1, GameState.homeImage);
                        if (GameState.homeFirst) {
                            TileRenderer.setColors(5, 2);
                        } else {
                            TileRenderer.setColors(1, 2);
                        }
                        TileRenderer.drawTeamImage(960 - GameState.cameraX, 400 - GameState.cameraY, 1, GameState.homeImage);
                    }
                    GameUtils.drawHeaderBar(219, true);
                    GameState.graphics.setClip(0, 24, 240, 272);
                    GameRenderer.drawScene();
                    if (BattleState.phase == 11 && BattleState.phaseTimer <= 70) {
                        GameState.drawFlash(GameState.graphics, 0, 265, 240, 26, 0, 1846243);
                        GameState.graphics.setColor(0);
                        GameState.graphics.fillRect(0, 263, 240, 2);
                        GameState.graphics.fillRect(0, 291, 240, 2);
                        GameState.drawCaption();
                    }
                }
                drawStatePanel(BattleState.phase - 11);
                break;
            }
            case 16: {
                GameState.drawBackground();
                int counter = 0;
                int player;
                if (Entity.ball.worldX > 0) {
                    player = BattleState.kickoffSide;
                } else {
                    player = 1 - BattleState.kickoffSide;
                }
                TileRenderer.setFlipped(player != 0);
                TileRenderer.drawTeamImage(534 - GameState.cameraX, 130 - GameState.cameraY, 2, (player == 0) ? GameState.homeImage : GameState.awayImage);
                GameState.graphics.setClip(0, 0, 240, 320);
                GameRenderer.drawScene();
                GameUtils.drawHeaderBar(219, true);
                // Waits at least 60 ticks unless key mask 4352 is pressed. After that it goes
                // straight into kickoff phase 1, sub-phase 4.
                if (BattleState.phaseTimer < 60 && !GameState.isKeyPressed(4352)) {
                    break;
                }
                GameState.changeState(2);
                CommandSender.send(107);
                GameScreen2.startMessage();
                BattleState.phase = 1;
                BattleState.subPhase = 4;
                return;
            }
            case 20: {
                if ((BattleState.subPhase == 5 || BattleState.subPhase == 12) && !BattleState.hudHidden) {
                    GameScreen.drawHud(Text.get(272), 9);
                }
                break;
            }
        }
        if (GameState.showHud) {
            GameState.graphics.setClip(0, 0, 240, 320);
            if (GameState.gameType != 99) {
                if ((Entity.shotType == 1 || Entity.shotType == 10) && !Entity.targetHidden) {
                    GameState.project(Entity.targetX, Entity.targetY, 0);
                    Entity.marker.screenX = GameState.projectedX;
                    Entity.marker.screenY = GameState.projectedY;
                    Entity.marker.setAnimation(20, true);
                    Entity.marker.draw(GameState.graphics, GameState.cameraX, GameState.cameraY);
                }
                GameRenderer.drawPlayerInfo();
                GameState.drawScoreboard(GameState.graphics);
                GameState.drawOverlay();
                Drawing.drawHudPanel();
                if (BattleState.showDistance()) {
                    GameState.drawText(GameState.graphics, new StringBuffer().append((BattleState.distanceToGoal() + 5) / 10).append(" m").toString(), 120, 65, 1, 18, 0);
                }
            } else {
                GameState.drawOverlay();
            }
        } else if (BattleState.phase == 8 && BattleState.subPhase > 3) {
            GameState.graphics.setClip(0, 0, 240, 320);
            if (GameState.gameType != 99) {
                GameRenderer.drawPlayerInfo();
                GameState.drawScoreboard(GameState.graphics);
            }
            GameState.drawOverlay();
        } else if ((BattleState.phase == 7 || BattleState.phase == 3 || BattleState.phase == 6 || BattleState.phase == 5 || BattleState.phase == 4) && BattleState.subPhase > 5) {
            GameRenderer.drawPlayerInfo();
            GameState.drawScoreboard(GameState.graphics);
            GameState.drawOverlay();
        }
        Drawing.drawChargeGauge();
        GameState.graphics.setClip(0, 0, 240, 320);
    }

    /**
     * state is the phase minus 11. 0 shows the intro, 1 and 2 show the team line-ups, and a
     * passed-in 2 draws nothing. Line-up 2 runs on the same timer from tick 301 onward.
     */
    private static void drawStatePanel(int state) {
        if (state == 2) {
            return;
        }
        if (state != 0) {
            GameUtils.drawHeaderBar(219, false);
            int introTick = 0;
            if (BattleState.phaseTimer > 315 && BattleState.phaseTimer < 588) {
                introTick = BattleState.phaseTimer - 301 - 14;
            } else if (state == 1) {
                introTick = BattleState.phaseTimer - 14;
            }
            if (introTick >= 24 && introTick < 44) {
                GameState.graphics.setClip(0, 0, 240, 320);
                GameState.graphics.setColor(0);
                GameState.graphics.fillRect(0, 320 - 69, 240, 2);
                GameState.graphics.fillRect(0, 320 - 43 + GameState.lineHeights[2], 240, 2);
                GameState.drawFlash(GameState.graphics, 0, 320 - 67, 240, 24 + GameState.lineHeights[2], 0, 1846243);
            } else if ((BattleState.phaseTimer > 9 && BattleState.phaseTimer < 293) || (BattleState.phaseTimer > 311 && BattleState.phaseTimer < 594)) {
                GameState.graphics.setClip(0, 0, 240, 320);
                GameState.graphics.setColor(0);
                GameState.graphics.fillRect(0, 320 - 69, 240, 2);
                GameState.graphics.fillRect(0, 320 - 43, 240, 2);
                GameState.drawFlash(GameState.graphics, 0, 320 - 67, 240, 24, 0, 1846243);
            }
            if (BattleState.phaseTimer > 9 && BattleState.phaseTimer < 301) {
                GameRenderer.drawSubtitle(53, 265, 0, 3, 272);
            }
            if (BattleState.phaseTimer - 301 == 0) {
                GameScreen2.startMessage();
            }
            if (BattleState.phaseTimer > 311) {
                GameRenderer.drawSubtitle(53, 265, 0, 3, 272);
            }
        }
        // Outside ticks 14 to 287, state 1 is redrawn as the second team during ticks 316 to 587.
        if ((BattleState.phaseTimer < 14 || BattleState.phaseTimer > 287) && state != 0) {
            if (BattleState.phaseTimer <= 315 || BattleState.phaseTimer >= 588) {
                return;
            }
            state = 2;
        }
        if (state == 0) {
            if (BattleState.phaseTimer < 13 || BattleState.phaseTimer >= 90) {
                if (BattleState.phaseTimer != 90) {
                    if (BattleState.phaseTimer > 90 && GameState.messageTimer > 5 && GameState.messageTimer < 75) {
                        int scrollTick = (GameState.messageTimer - 4);
                        GameState.commentary = GameState.wrapText(GameState.commentary, 50, 223);
                        int stringWidth = GameUtils.measureTextWidth(GameState.commentary);
                        int lineIndex = 0;
                        byte lineHeight = GameState.lineHeights[2];
                        // Ticks per line are 62 divided by the text width minus 2, with a divisor
                        // of 1 when that is 0. A width under 2 gives a negative or zero step.
                        int ticksPerLine = 62 / ((stringWidth - 2 == 0) ? 1 : (stringWidth - 2));
                        GameState.graphics.setClip(0, 320 - 79, 240, GameState.textBoxHeight + 1 + 8);
                        GameState.graphics.setColor(0);
                        GameState.graphics.fillRect(0, 320 - 80, 240, 2);
                        GameState.graphics.fillRect(0, 242 + GameState.textBoxHeight + 1, 240, 2);
                        GameState.drawFlash(GameState.graphics, 0, 242, 240, GameState.textBoxHeight + 1, 0, 1846243);
                        GameState.textTop = 242 + 4;
                        GameState.drawScrollingText(GameState.commentary, 50, 242 + 4 - ((scrollTick <= 10) ? 0 : (((scrollTick - 10) % ticksPerLine < lineHeight) ? ((scrollTick - 10) % ticksPerLine + (scrollTick - 10) / ticksPerLine * lineHeight) : ((scrollTick - 10) / ticksPerLine * lineHeight + lineHeight))), lineHeight, 1, 1, 0, 3, false, true);
                        Drawing.drawMarker(5, 245 - GameState.bobOffset + 20, 0);
                    }
                    return;
                }
                GameScreen2.startMessage();
            } else {
                GameState.drawFlash(GameState.graphics, 0, 84 + 2, 240, 90, 0, 1846243);
                GameState.graphics.setColor(0);
                GameState.graphics.fillRect(0, 84, 240, 2);
                GameState.graphics.fillRect(0, 176, 240, 2);
                Entity.frameArt.sprite.drawRegion(GameState.graphics, 52, 0, 120, 130, 0, 0);
                int firstWidth = GameState.drawText(GameState.graphics, GameState.labels[BattleState.firstTeam].toUpperCase(), 20, 101, 1, 1, 0);
                GameState.drawNumber(BattleState.firstTeam, 20 + firstWidth + 7, 100);
                int secondWidth = GameState.drawText(GameState.graphics, GameState.labels[BattleState.secondTeam].toUpperCase(), 220, 148, 1, 4, 0);
                GameState.drawNumber(BattleState.secondTeam, 220 - secondWidth - 21 - 7, 147);
            }
            return;
        }
        // The team order follows homeFirst. state 1 picks team 0 when home is first and team 1
        // otherwise.
        int teamIndex = GameState.homeFirst ? (state - 1) : (2 - state);
        int elapsed;
        if (state == 1) {
            elapsed = BattleState.phaseTimer - 14;
        } else {
            elapsed = BattleState.phaseTimer - 301 - 14;
        }
        if (elapsed != 1 && elapsed == 64) {
            GameRenderer.drawMinimap(1, 8, 51, 222, 159, false);
        }
        if (elapsed < 64) {
            GameState.drawDialog(49, 27, 134, 203, 4, 0, false, true);
            GameState.graphics.setColor(0);
            GameState.graphics.fillRect(48, 229, 141, 2 + 6);
            GameState.drawFlash(GameState.graphics, 50, 30, 137, 204, 0, 1846243);
            int rowY = 60;
            GameState.drawNumber(teamIndex, 56, 37);
            GameState.drawText(GameState.graphics, GameState.labels[teamIndex], 132, 39, 1, 2, 0);
            for (int row = 0; row < 11; row++) {
                Unit lineupPlayer = BattleState.teams[teamIndex].players[row];
                GameState.drawText(GameState.graphics, new StringBuffer().append(Text.get(221 + lineupPlayer.position)).append(Text.get(440)).append(GameState.names[teamIndex][row]).toString(), 60, rowY - 5, 2, 1, 0);
                rowY += 16;
            }
        } else {
            ScreenDrawer.drawPitchPanel(-13, 55, 260, 170, 0);
            GameState.graphics.setClip(0, 0, 240, 320);
            GameRenderer.drawMinimap(1, 8, 51, 222, 159, false);
        }
        int objY = (265 - (GameState.lineHeights[2] - GameState.glyphHeights[2] >> 1));
        if (elapsed >= 0 && elapsed < 12) {
            GameState.drawText(GameState.graphics, GameState.labels[teamIndex], 73, objY, 2, 1, 0);
        } else if (elapsed >= 12 && elapsed < 24) {
            GameState.drawText(GameState.graphics, new StringBuffer().append(Text.get(216)).append(": ").append(GameState.managerNames[teamIndex]).toString(), 73, objY, 2, 1, 0);
        } else if (elapsed >= 24 && elapsed < 44) {
            GameState.drawText(GameState.graphics, new StringBuffer().append(Text.get(111)).append(": ").toString(), 73, objY, 2, 1, 0);
            GameState.drawText(GameState.graphics, Text.get(104 + GameState.ratingIndex(GameState.teamRatings[teamIndex][6], 6)), 73, objY + GameState.lineHeights[2], 2, 1, 0);
        } else if (elapsed >= 44 && elapsed < 64) {
            GameState.drawText(GameState.graphics, Text.get(108 + GameState.ratingIndex(GameState.teamRatings[teamIndex][7], 7)), 73, objY, 2, 1, 0);
        }
        if (elapsed >= 64) {
            GameState.drawFlash(GameState.graphics, 0, 29, 240, 15, 0, 1846243);
            GameState.drawNumber(teamIndex, 14, 30);
            GameState.graphics.setColor(0);
            GameState.graphics.fillRect(0, 29, 240, 2);
            GameState.graphics.fillRect(0, 44, 240, 2);
            GameState.drawText(GameState.graphics, GameState.labels[teamIndex], 40, 32, 1, 1, 0);
            GameState.drawText(GameState.graphics, GameState.managerNames[teamIndex], 200, 32, 1, 4, 0);
            for (int row = 0; row < 11; row++) {
                Unit fieldPlayer = BattleState.teams[teamIndex].players[row];
                int columnX = -16 + (fieldPlayer.formationX + 16) / 2;
                // After 64 ticks, one more player appears every 19 ticks. For example, elapsed 102
                // reveals rows 0 to 2, and the newest one blinks.
                int revealedIndex = (elapsed < 64) ? -1 : ((elapsed - 64) / 19);
                ScreenDrawer.setCamera(teamIndex, -(columnX << 5), fieldPlayer.formationY << 5);
                if (row <= revealedIndex) {
                    GameUtils.drawSelector(GameState.markerX, GameState.markerY, (fieldPlayer.position), revealedIndex == row && ((teamIndex != 0) ? ((BattleState.phaseTimer - 301) % 10 < 5) : (BattleState.phaseTimer % 10 < 5)));
                    GameState.drawText(GameState.graphics, GameState.truncate(GameState.names[teamIndex][row], 7), GameState.markerX, GameState.markerY + 8, 2, 2, 0);
                }
                if (revealedIndex == row) {
                    GameState.drawText(GameState.graphics, new StringBuffer().append(Text.get(221 + fieldPlayer.position)).append(Text.get(440)).append(GameState.names[teamIndex][row]).toString(), 73, objY, 2, 1, 0);
                }
            }
        }
        if (BattleState.phase - 11 > 0 && elapsed < 287) {
            GameState.drawNumber(teamIndex, 49, objY - 3);
            GameState.graphics.setClip(49, objY - 4, 22, 15);
            GameState.graphics.setColor(0);
            Drawing.drawMarker(5, 253 - GameState.bobOffset + 20, 0);
        }
    }

    // Appends the current frame's draw commands to the circular replay buffer, dropping the oldest frames when full.
    private static void advanceAudioRing() {
        if (Text.isPaused()) {
            return;
        }
        int available;
        // When the ring has wrapped, the free space is the gap between the write end and the
        // oldest frame. Otherwise it is everything after ringEnd plus everything before ringStart.
        // For example, ringEnd 2000 and ringStart 100 give 2580 - 2000 + 100 = 680 free shorts.
        if (GameState.ringStart >= GameState.ringEnd && GameState.ringFilled) {
            available = GameState.ringStart - GameState.ringEnd;
        } else {
            available = 2580 - GameState.ringEnd + GameState.ringStart;
        }
        // The frame grows by one short here, which becomes the trailing length slot. The command
        // shorts are already in frameBuffer.
        GameState.frameLength++;
        // Drops whole frames from the oldest end until the new frame fits. Each frame's first
        // short is its length, so adding ringBuffer[ringStart] skips exactly one frame. Using <=
        // rather than < keeps at least one free slot, so ringEnd never catches up to ringStart on
        // a full ring.
        while (available <= GameState.frameLength) {
            available += GameState.ringBuffer[GameState.ringStart];
            GameState.ringStart += GameState.ringBuffer[GameState.ringStart];
            if (GameState.ringStart >= 2580) {
                GameState.ringStart -= 2580;
            }
        }
        // The length is stored at both ends of the frame. The head lets playback step forward and
        // the tail lets it step back, so both writes must stay in sync.
        GameState.frameBuffer[0] = (short) (GameState.frameLength);
        GameState.frameBuffer[GameState.frameLength - 1] = (short) (GameState.frameLength);
        // Uses a strict < so that ringEnd never becomes exactly 2580. A frame that ends right at
        // the edge goes through the split path, which gives ringEnd = 0.
        if (GameState.ringEnd + GameState.frameLength < 2580) {
            System.arraycopy(GameState.frameBuffer, 0, GameState.ringBuffer, GameState.ringEnd, GameState.frameLength);
            GameState.ringEnd += GameState.frameLength;
        } else {
            // Splits the copy at the end of the array. For example, ringEnd 2570 and frameLength
            // 30 puts 10 shorts at the tail and 20 at index 0, leaving ringEnd = 20.
            int n = 2580 - GameState.ringEnd;
            System.arraycopy(GameState.frameBuffer, 0, GameState.ringBuffer, GameState.ringEnd, n);
            System.arraycopy(GameState.frameBuffer, n, GameState.ringBuffer, 0, GameState.frameLength - n);
            GameState.ringEnd = GameState.frameLength - n;
        }
        // Once set, this flag stays true. After that, ringStart >= ringEnd is read as a wrapped
        // ring and no longer as an empty one.
        GameState.ringFilled = true;
    }

    /**
     * Replays one recorded frame per call, going forward or back depending on the keys. It returns
     * true only when auto-play reaches the newest frame. Any exception thrown during the step or
     * the draw is swallowed, and the call returns false.
     */
    public static boolean playQueuedAudio() {
        try {
            if (!GameState.autoPlay && !GameState.isKeyPressed(68) && !GameState.isKeyHeld(68)) {
                return false;
            }
            // During auto-play this busy-waits about 80 ms, which sets the replay speed and blocks
            // the calling thread for that time.
            if (GameState.autoPlay) {
                long currentTimeMillis = System.currentTimeMillis();
                while (System.currentTimeMillis() < currentTimeMillis + 80L) {
                }
            }
            if (GameState.autoPlay || GameState.isKeyPressed(4) || GameState.isKeyHeld(4)) {
                // Step forward one frame.
                if (GameState.playPos == GameState.ringEnd) {
                    GameState.autoPlay = false;
                    return true;
                }
                // Reads the head length of the frame at playPos. playedFrames counts how many
                // forward steps can later be undone.
                GameState.frameLength = GameState.ringBuffer[GameState.playPos];
                GameState.playedFrames++;
                if (GameState.playPos + GameState.frameLength < 2580) {
                    System.arraycopy(GameState.ringBuffer, GameState.playPos, GameState.frameBuffer, 0, GameState.frameLength);
                } else {
                    // The frame wraps past the end of the ring, so it is copied in two pieces: n
                    // shorts from the tail and the rest from index 0.
                    int n = 2580 - GameState.playPos;
                    System.arraycopy(GameState.ringBuffer, GameState.playPos, GameState.frameBuffer, 0, n);
                    System.arraycopy(GameState.ringBuffer, 0, GameState.frameBuffer, n, GameState.frameLength - n);
                }
                GameState.playPos += GameState.frameLength;
                if (GameState.playPos >= 2580) {
                    GameState.playPos -= 2580;
                }
            } else if (!GameState.autoPlay && (GameState.isKeyPressed(64) || GameState.isKeyHeld(64))) {
                // Step back one frame; the frame length is also stored in its last slot.
                if (GameState.playPos == GameState.ringStart) {
                    return false;
                }
                // Stepping back is also limited by playedFrames, so it never passes the frame
                // where forward playback began, even when older frames are still in the ring.
                if (GameState.playedFrames <= 0) {
                    return false;
                }
                GameState.playedFrames--;
                int lastSlot;
                // The slot just before playPos is the tail length of the previous frame. It wraps
                // to 2579 when playPos is 0.
                if ((lastSlot = GameState.playPos - 1) < 0) {
                    lastSlot += 2580;
                }
                GameState.frameLength = GameState.ringBuffer[lastSlot];
                if (GameState.playPos - GameState.frameLength >= 0) {
                    System.arraycopy(GameState.ringBuffer, GameState.playPos - GameState.frameLength, GameState.frameBuffer, 0, GameState.frameLength);
                } else {
                    // The previous frame straddles index 0. Its first part lies at the end of the
                    // ring and its last playPos shorts lie at the start. For example, playPos 5
                    // and frameLength 20 copy ring[0..4] to frameBuffer[15..19] and
                    // ring[2565..2579] to frameBuffer[0..14].
                    System.arraycopy(GameState.ringBuffer, 0, GameState.frameBuffer, GameState.frameLength - GameState.playPos, GameState.playPos);
                    System.arraycopy(GameState.ringBuffer, 2580 - (GameState.frameLength - GameState.playPos), GameState.frameBuffer, 0, GameState.frameLength - GameState.playPos);
                }
                GameState.playPos -= GameState.frameLength;
                if (GameState.playPos < 0) {
                    GameState.playPos += 2580;
                }
            }
            // Shorts 1 and 2 of a frame hold the camera position the pitch was drawn at. Draw
            // commands start at index 3 and stop before the trailing length slot.
            TileRenderer2.drawPitch(GameState.frameBuffer[1], GameState.frameBuffer[2]);
            for (int i = 3; i < GameState.frameLength - 1; i += 4) {
                // The shift on frameBuffer[i + 1] and [i + 2] is arithmetic, so negative
                // coordinates keep their sign, and the low bit carries the flip flag.
                int spriteIndex = (GameState.frameBuffer[i]) >> 8;
                int palette = (GameState.frameBuffer[i]) & 0xFF;
                int drawX = (GameState.frameBuffer[i + 1]) >> 1;
                int drawY = (GameState.frameBuffer[i + 2]) >> 1;
                boolean flipX = ((GameState.frameBuffer[i + 1]) & 0x1) == 0x1;
                boolean flipY = ((GameState.frameBuffer[i + 2]) & 0x1) == 0x1;
                short frameId = (GameState.frameBuffer[i + 3]);
                Engine.sprites[spriteIndex].drawFrame(GameState.graphics, drawX, drawY, flipX, flipY, frameId, palette);
            }
        } catch (Exception ex) {}
        return false;
    }

    /**
     * Redraws whatever frame is currently held in frameBuffer without moving the play position. It
     * relies on frameLength still matching that frame.
     */
    public static void playCurrentAudio() {
        // Each command is four shorts: sprite and palette, x with flip bit, y with flip bit, frame.
        TileRenderer2.drawPitch(GameState.frameBuffer[1], GameState.frameBuffer[2]);
        // The loop bound excludes the trailing length slot. A frame whose length is 4 or less
        // draws only the pitch.
        for (int i = 3; i < GameState.frameLength - 1; i += 4) {
            int spriteIndex = (GameState.frameBuffer[i]) >> 8;
            int palette = (GameState.frameBuffer[i]) & 0xFF;
            int drawX = (GameState.frameBuffer[i + 1]) >> 1;
            int drawY = (GameState.frameBuffer[i + 2]) >> 1;
            boolean flipX = ((GameState.frameBuffer[i + 1]) & 0x1) == 0x1;
            boolean flipY = ((GameState.frameBuffer[i + 2]) & 0x1) == 0x1;
            short frameId = (GameState.frameBuffer[i + 3]);
            Engine.sprites[spriteIndex].drawFrame(GameState.graphics, drawX, drawY, flipX, flipY, frameId, palette);
        }
    }
}
