/**
 * Menu and info screens plus the playback bar. All state lives in {@link Game}
 * and the {@link BattleState} tables; these methods only read and update it.
 */
public final class Screens {

    /**
     * Builds the action menu and handles navigation and selection.
     */
    public static void runItemSelect() {
        if (Game.isFrozen) {
            return;
        }
        boolean inSimulation = Game.mode == 99;
        // Basic mode holds in simulation, whenever BattleState.phase is nonzero, or on screen 6.
        // It is checked after the sub-menu, full and save-swap cases below, so it only picks the
        // list when none of those apply.
        boolean basicMode = inSimulation || BattleState.phase != 0 || Game.screenId == 6
                || (BattleState.phase == 9 && Board.isActionAllowed());
        boolean saveSwapVs = Game.screenId == 2;
        boolean fullMode = (inSimulation || Game.isSpecial);
        // The heavy scene repaint runs once per redraw request. Inside the sub-menu it only
        // replays the current audio; otherwise it renders the viewport at the menu position, the
        // world and the warning effect. Clearing needsRedraw afterwards makes later frames skip
        // this block.
        if (Game.needsRedraw) {
            if (Game.inSubMenu) {
                World.playCurrentAudio();
            } else {
                Camera.renderViewport(Game.menuX, Game.menuY);
                World.renderWorld();
                Effects.updateWarning();
            }
            Board.drawBackground(true, true);
            Game.needsRedraw = false;
        }
        // Each list holds string ids for Menu.drawMenuItems. They are chosen in this order:
        // sub-menu, full mode, screen 2, basic mode, and otherwise the seven-entry list. Every
        // shorter list keeps 187 first and 193 last, so entry 0 and the final entry mean the same
        // in every mode.
        if (Game.inSubMenu) {
            Game.menuItems = new int[]{187, 192, 193};
        } else if (fullMode) {
            Game.menuItems = new int[]{187, 191, 192, 193};
        } else if (saveSwapVs) {
            Game.menuItems = new int[]{187, 191, 194, 193};
        } else if (basicMode) {
            Game.menuItems = new int[]{187, 190, 191, 192, 193};
        } else {
            Game.menuItems = new int[]{187, 189, 190, 188, 191, 192, 193};
        }
        // visRows is the length of the list just built. stepCursor uses it as the number of
        // selectable rows.
        int rowCount = 0;
        int visRows = Game.menuItems.length;
        // The loop body is empty, so its only effect is to leave Game.itemCount equal to
        // menuItems.length. The scrolling code below reads itemCount.
        for (Game.itemCount = 0; Game.itemCount < Game.menuItems.length; Game.itemCount++) {
        }
        // at most six rows are shown at once
        final int yMin = 6;
        // Counts rowCount up to yMin, so rowCount is 6 when drawing starts.
        for (int row = 0; row < yMin; row++) {
            rowCount++;
        }
        // The row limit is rowCount + scrollOffset, capped at the list length. With seven entries
        // and scrollOffset 1 it is min(7, 7) = 7. With five entries it is min(6, 5) = 5.
        Menu.drawMenuItems(Game.graphics, 120, 64,
                rowCount + Game.scrollOffset > Game.menuItems.length ? Game.menuItems.length : rowCount + Game.scrollOffset,
                Game.selectedIndex, Game.menuItems, 0, false);
        // traitY centres the icon on the visible block, which holds min(itemCount, 6) rows of 36
        // pixels. Five rows give 61 + (180 - 18) / 2 = 142. Seven entries are capped at six rows,
        // giving 61 + (216 - 18) / 2 = 160.
        int traitY = 61 + ((Game.itemCount < yMin ? Game.itemCount : yMin) * 36 - 18) / 2;

        if (!Game.needsRedraw) {
            // Both clips are 35 by 20 and offset from traitY by half the visible block height, the
            // first below the block and the second above it. The second call replaces the first.
            Game.graphics.setClip(88, traitY + ((Game.itemCount < yMin ? Game.itemCount : yMin) * 36) / 2 + 3, 35, 20);
            Game.graphics.setClip(88, traitY - ((Game.itemCount < yMin ? Game.itemCount : yMin) * 36) / 2 - 14 - 5, 35, 20);
        }

        // The third argument is half the block height plus 5. For six rows that is 108 + 5 = 113.
        Widgets.drawUnitIconDefault(120, traitY,
                ((Game.itemCount < yMin ? Game.itemCount : yMin) * 36) / 2 + 5, 0);

        int scoreUs;
        int scoreThem;
        String nameUs;
        String nameThem;
        // sideSwapped decides which army counts as ours. When set, armyA's strength follows
        // labels[0]. Otherwise armyB's strength follows labels[1]. In both cases our name and
        // score come first in the "name score:score name" line built below.
        if (Game.sideSwapped) {
            scoreUs = BattleState.armyA.strength;
            scoreThem = BattleState.armyB.strength;
            nameUs = Game.labels[0];
            nameThem = Game.labels[1];
        } else {
            nameUs = Game.labels[1];
            nameThem = Game.labels[0];
            scoreThem = BattleState.armyA.strength;
            scoreUs = BattleState.armyB.strength;
        }
        String usName = new StringBuffer().append(nameUs).append(" ").append(scoreUs).append(":")
                .append(scoreThem).append(" ").append(nameThem).toString();

        // The score banner is drawn only on screen 0. Its height follows metrics[2] plus 10.
        if (Game.screenId == 0) {
            Hud.drawBanner(usName, 0, 299,
                    240, Game.metrics[2] + 10, 2132310789);
        }

        Widgets.drawTextPanel(Strings.get(249), !Game.inSubMenu, true);

        // The cursor is stepped with key codes 1 and 16 over visRows rows. The two key handlers
        // below then wrap selectedIndex: below 0 it goes to the last entry, and past the end it
        // goes to 0.
        Game.selectedIndex = Widgets.stepCursor(1, 16, Game.selectedIndex, visRows,
                true);

        if (Game.isKeyPressed(1)) {
            // Moving up from the top visible row scrolls the window one step up. If the window is
            // already at offset 0, it jumps to the last window instead. With seven entries that is
            // offset 7 - 6 = 1; with six or fewer the offset stays 0.
            if (Game.menuRow == Game.scrollOffset) {
                if (Game.scrollOffset == 0) {
                    Game.scrollOffset = (Game.itemCount < yMin ? 0 : Game.itemCount - yMin);
                } else {
                    Game.scrollOffset--;
                }
            }
            Game.menuRow = Renderer.wrapIndex(--Game.menuRow, Game.itemCount);
            if (Game.selectedIndex < 0) {
                Game.selectedIndex = Game.menuItems.length - 1;
            }
        }
        if (Game.isKeyPressed(16)) {
            // Moving down from the bottom visible row (offset + 5) scrolls one step. On the last
            // window it wraps to offset 0. With seven entries, offset 1 is the last window, so
            // pressing down on row 6 resets the offset to 0.
            if (Game.menuRow == (Game.scrollOffset + yMin - 1)) {
                if (Game.scrollOffset == (Game.itemCount - yMin)) {
                    Game.scrollOffset = 0;
                } else {
                    Game.scrollOffset++;
                }
            }
            Game.menuRow = Renderer.wrapIndex(++Game.menuRow, Game.itemCount);
            if (Game.selectedIndex >= Game.menuItems.length) {
                Game.selectedIndex = 0;
            }
        }
        // selector is the position of the choice in the seven-entry list. itemCodes is indexed by
        // that position, while the other tables use the raw index.
        int selector = Game.selectedIndex;
        // the basic menu skips entries 1 and 2 of the full list
        if (!Game.inSubMenu && !fullMode && !saveSwapVs && basicMode) {
            // Basic row 1 (string 190) maps to 2 and row 2 (string 191) maps to 4. These are the
            // positions where those strings sit in the seven-entry list, because that list also
            // contains 189 and 188.
            if (selector > 1) {
                selector += 2;
            } else if (selector == 1) {
                selector = 2;
            }
        }
        // lastChoice keeps the raw row index, not the remapped selector. Entry 0 outside the
        // sub-menu switches to screen 4; every other confirmed choice switches to screen 2.
        if (Game.isKeyPressed(8448)) {
            Game.lastChoice = Game.selectedIndex;
            Game.setScreen((selector == 0 && !Game.inSubMenu) ? 4 : 2);
            // Entry 0 never sends an item code; the return skips the dispatch below. Outside the
            // sub-menu it may start cutscene 20 at the battle position. That happens only when an
            // item is pending, fewer than 11 moves were made, and the first slot differs from its
            // saved value. Inside the sub-menu it replays audio, sends action 50 and leaves the
            // sub-menu.
            if (selector == 0) {
                if (!Game.inSubMenu) {
                    Game.keepBackground = false;
                    if (Game.pendingItem != -1 && BattleState.moves < 11 && Game.savedSlots[0] != Game.currentSlots[0]) {
                        Cutscene.start(20, BattleState.posX, BattleState.posY, BattleState.posZ);
                    }
                } else {
                    World.playCurrentAudio();
                    Actions.send(50);
                    Game.inSubMenu = false;
                }
                return;
            }
            // Full mode and screen 2 both read enemyCodes, the sub-menu reads partyCodes, and
            // every other mode reads itemCodes by the remapped selector.
            Actions.send(Game.inSubMenu ? Game.partyCodes[selector] : fullMode
                    ? Game.enemyCodes[selector] : saveSwapVs ? Game.enemyCodes[selector] : Game.itemCodes[selector]);
            // Later assignments override earlier ones. In the seven-entry list, selector 5 gives
            // tool 0 and selector 6 gives tool 1. In the sub-menu, selector 1 gives tool 0. On
            // screen 2 or in full mode, selector 2 gives tool 0.
            if (selector == 5 || selector == 6) {
                Game.selectedTool = selector - 5;
            }
            if (Game.inSubMenu) {
                Game.selectedTool = selector - 1;
            }
            if (fullMode) {
                Game.selectedTool = selector - 2;
            }
            if (Game.screenId == 2) {
                Game.selectedTool = selector - 2;
            }
        } else if (Game.isKeyPressed(4096) && !Game.inSubMenu) {
            Game.setScreen(4);
            Game.keepBackground = false;
            if (Game.pendingItem != -1 && BattleState.moves < 11 && Game.savedSlots[0] != Game.currentSlots[0]) {
                Cutscene.start(20, BattleState.posX, BattleState.posY, BattleState.posZ);
            }
        }
    }

    /**
     * Renders the selection grid with the chosen unit, its stats and the footer line.
     */
    public static void drawSelectScreen() {
        // hintId is reset every frame. Branches below set it to 300, and the footer appends that
        // string only when hintId is not -1.
        Game.hintId = -1;
        String bonusText = "";
        // Work that only changes on a redraw happens here: the background is drawn and the
        // comparison mask is rebuilt from the current stats.
        if (Game.needsRedraw) {
            Board.drawBackground(true, false);
            Game.hitMask = 0;
            if (!Game.keepBackground) {
                Game.graphics.setClip(0, 0, 240, 320);
            }
            // Bit n of hitMask is set when player 0's stat at statOrder[n] beats player 1's. For
            // example, winning only at orders 0 and 2 gives 1 + 4 = 5. The mask stays 0 with no
            // opponent or outside gameType 0.
            if (Game.playerCount > 0 && Game.gameType == 0) {
                for (int n = 0; n < 6; n++) {
                    if (Game.stats[0][Game.statOrder[n]] > Game.stats[1][Game.statOrder[n]]) {
                        Game.hitMask += 1 << n;
                    }
                }
            }
            Renderer.beginPaint();
        } else if (Game.isBanner) {
            Game.graphics.setClip(1, 55, 238, 141);
            Renderer.beginPaint();
        }
        // Three layouts follow: the banner item list, the single grid shown while Hud.isActive,
        // and the two-side comparison grid.
        if (Game.isBanner) {
            Hud.drawBox(10, 54, 219, 141);
            Game.graphics.setColor(1846243);
            Game.graphics.fillRect(11, 55, 217, 18);
            if (Game.subPhase == 4) {
                Widgets.drawUnitIcon(120, 59, 57, 1, 1);
            }
            // The title ends with a letter from 'A' plus selectedIndex, so index 2 shows 'C'.
            // String 492 is used for subPhase 3 and 4, and string 203 otherwise.
            Game.drawText(Game.graphics, new StringBuffer().append(
                            Strings.get((Game.subPhase > 2 && Game.subPhase <= 4) ? 492 : 203)).append(" ")
                            .append((char) (65 + Game.selectedIndex)).toString(),
                    120, 60, 2, 2, 0);
            Game.hintId = 300;
            Game.drawText(Game.graphics, Strings.get(240), 103, 78, 2, 2, 0);
            Game.drawText(Game.graphics, Strings.get(432), 185, 78, 2, 2, 0);
            // cols is 4 up to subPhase 2 and half of gridCols for subPhase 3 and 4. The modulo
            // arithmetic below relies on subPhase being at most 4.
            int cols = 0;
            if (Game.subPhase <= 2) {
                cols = 4;
            } else if (Game.subPhase <= 4) {
                cols = Game.gridCols >> 1;
            }
            // Four rows starting at firstVisible are shown. slot = row % cols + cols *
            // selectedIndex, so selectedIndex picks a block of cols slots. With cols 4,
            // selectedIndex 1 and row 6, the slot is 2 + 4 = 6.
            for (int row = Game.firstVisible; row < 4 + Game.firstVisible; row++) {
                int slot;
                // The slot in the selected column gets one fill colour. lastCol, while hasLast is
                // set, gets the other. Each row is 21 pixels high, starting at y 92.
                if ((slot = row % cols + cols * Game.selectedIndex) % cols == Game.selectedCol
                        || slot == Game.lastCol && Game.hasLast) {
                    if (slot % cols == Game.selectedCol) {
                        Game.graphics.setColor(5123203);
                        Game.graphics.fillRect(12, 92 + (row - Game.firstVisible) * 21, 215, 20);
                    } else {
                        Game.graphics.setColor(2145452068);
                        Game.graphics.fillRect(12, 92 + (row - Game.firstVisible) * 21, 215, 20);
                    }
                }
                // The equipped slot blinks: it is drawn only while frame % 10 < 5, which is half
                // of every ten frames. A slot whose item id is -1 is drawn as a grey 21 by 14 box
                // instead of an icon.
                if (slot != Game.equipIndex || Game.frame % 10 < 5) {
                    if (Game.itemIds[slot] != -1) {
                        Game.drawIcon(Game.graphics, Game.itemIds[slot], 27, 95 + (row - Game.firstVisible) * 21);
                    } else {
                        Game.graphics.setClip(0, 0, 240, 320);
                        Game.graphics.setColor(8947848);
                        Game.graphics.fillRect(27, 95 + (row - Game.firstVisible) * 21, 21, 14);
                    }
                    Game.drawMarker(Game.graphics, 1, 27, 95 + (row - Game.firstVisible) * 21);
                }
                // The name column shows string 451 for an empty slot. The right column shows 433
                // for the equipped slot and 434 for the others.
                Game.drawText(Game.graphics, new StringBuffer().append("").append(
                                Game.itemIds[slot] != -1 ? Game.itemNames[slot] : Strings.get(451)).toString(),
                        103, 98 + (row - Game.firstVisible) * 21, 2, 2, 0);
                Game.drawText(Game.graphics, new StringBuffer().append("").append(
                                slot == Game.equipIndex ? Strings.get(433) : Strings.get(434)).toString(),
                        185, 98 + (row - Game.firstVisible) * 21, 2, 2, 0);
            }
            if (cols != 4) {
                Widgets.drawUnitIconDefault(38, 133, 44, 0);
            }
            if (Game.subPhase != 4) {
                Widgets.drawUnitIconDefault(120, 58, 57, 1);
            }
        } else if (Hud.isActive()) {
            Game.graphics.setClip(0, 0, 240, 320);
            // Eight grid columns form a page. cursorCol 19 gives page 19 >> 3 = 2, covering grid
            // columns 16 to 23.
            int page = Game.cursorCol >> 3;
            if (Game.needsRedraw) {
                Hud.drawBox(5, 56, 230, 204);
                Hud.drawFrame(5, 156, 235, 156);
                Hud.drawFrame(100, 56, 100, 156);
                Hud.drawFrame(5, 116, 100, 116);
                Assets.icons.sprites.paint(Game.graphics, 53, 0, 15, 47, 0, 0);
                if (Game.subPhase == 2 || (!Game.isEndless && Game.subPhase == 0) || Game.subPhase == 4 || Game.subPhase == 3) {
                    Widgets.drawUnitIcon(120, 52, 74, 2, 1);
                }
                Game.drawIcon(Game.graphics, Game.unitIds[0], 40, 81);
                Hud.drawHighlight(Game.graphics, Game.unitIds[0], 40, 81, 5257064);
                Game.graphics.setClip(0, 0, 240, 320);
                Game.drawText(Game.graphics, Game.labels[0], 51, 101, 2, 2, 0);
                Game.drawText(Game.graphics, Game.unitNames[0], 54, 141, 2, 2, 0);
                Board.drawHexMarkers(Game.hitMask, 168, 112, 23, false);
                Board.drawShape(168, 112, 2, Game.stats[0], 0, 1, 197631);
            }
            if (Game.isEndless) {
                Game.drawText(Game.graphics, Strings.get(203), 120, 54, 2, 2, 0);
            } else if (Game.subPhase == 0) {
                Game.drawText(Game.graphics, Strings.get(79), 120, 54, 2, 2, 0);
            } else if (Game.subPhase == 3) {
                Game.drawText(Game.graphics, Strings.get(82), 120, 54, 2, 2, 0);
            } else {
                // Page titles are strings 480 onward. Pages above 14 fall back to string 480.
                Game.drawText(Game.graphics, Strings.get(480 + (page > 14 ? 0 : page)), 120, 54, 2, 2, 0);
            }
            // The extra icon appears only when maxTick and minTick are more than 7 apart.
            if ((Game.maxTick - Game.minTick) > 7) {
                Widgets.drawUnitIcon(120, 52, 74, 7, 1);
            }
            if (Game.needsRedraw) {
                for (int row = 0; row < 4; row++) {
                    for (int col = 0; col < 8; col++) {
                        // A cell of -1 is empty. Outside gameType 0, cells 43 to 51 are also
                        // hidden. A flagged cell is drawn with icon id -1, but its highlight uses
                        // the real cell value.
                        byte cell = Game.grid[row][page * 8 + col];
                        boolean hidden;
                        if (Game.gameType != 0) {
                            hidden = cell >= 43 && cell < 52;
                        } else {
                            hidden = false;
                        }
                        if (cell != -1 && !hidden) {
                            Game.drawIcon(Game.graphics, Board.isFlagSet(cell) ? -1 : (int) cell, 15 + col * 27,
                                    170 + row * 21);
                            Hud.drawHighlight(Game.graphics, cell, 15 + col * 27, 170 + row * 21, 5257064);
                        }
                    }
                }
            }
            // The cursor is shown for 6 of every 7 frames, and only with fewer than two players.
            // Its animation frame is frame modulo the frame width of sprite 45. With cursorCol 10
            // it sits at x 13 + 2 * 27 - 2 = 65, four pixels left of the icon at 69.
            int frameW = Assets.icons.sprites.frameWidth(45);
            if (Game.playerCount < 2 && Game.frame % 7 < 6) {
                Assets.icons.sprites.paint(Game.graphics, Game.playerCount == 0 ? 45 : 46, Game.frame % frameW,
                        13 + Game.cursorCol % 8 * 27 - 2, 166 + Game.cursorRow * 21 - 1, 0, 0);
            }
        } else {
            Game.graphics.setClip(0, 0, 240, 320);
            int page = Game.cursorCol >> 3;
            if (Game.needsRedraw) {
                Hud.drawBox(1, 29, 237, 136);
                Assets.icons.sprites.paint(Game.graphics, 52, 0, 120, 59, 0, 0);
                // gameType 0 compares two sides; other game types show only side 0. Side 0 is
                // drawn on the left at x 51 and side 1 on the right at x 168.
                for (int side = 0; side < (Game.gameType == 0 ? 2 : 1); side++) {
                    // With no second player, side 1 becomes a black box with placeholder strings
                    // 452 and 450, but its highlight is still drawn from unitIds[1].
                    if (Game.playerCount == 0 && side == 1) {
                        Game.graphics.setColor(0);
                        Game.graphics.fillRect(168, 42, 21, 14);
                    } else {
                        Game.drawIcon(Game.graphics, Board.isFlagSet(Game.unitIds[side]) ? -1 : Game.unitIds[side],
                                side == 0 ? 51 : 168, 42);
                    }
                    Hud.drawHighlight(Game.graphics, Board.isFlagSet(Game.unitIds[side]) ? -1 : Game.unitIds[side],
                            side == 0 ? 51 : 168, 42, 5257064);
                    Game.graphics.setClip(0, 0, 240, 320);
                    Game.drawText(Game.graphics, (Game.playerCount == 0 && side == 1) ? Strings.get(452)
                            : Game.labels[side], side == 0 ? 62 : 178, 61, 2, 2, 0);
                    Game.drawText(Game.graphics, (Game.playerCount == 0 && side == 1) ? Strings.get(450)
                            : Game.unitNames[side], 62 + side * 116, 88, 2, 2, 0);
                }
                // Player 0's stat shape is drawn for game types 0, 1 and 2. Player 1's shape is
                // overlaid in a second colour only in gameType 0 with a second player present.
                Board.drawHexMarkers(Game.hitMask, 120, 128, 23, false);
                if (Game.gameType == 0) {
                    Board.drawShape(120, 128, 2, Game.stats[0], 0, 1, 197631);
                    if (Game.playerCount > 0) {
                        Board.drawShape(120, 128, 2, Game.stats[1], 0, 2, 2145452068);
                    }
                }
                if (Game.gameType == 1 || Game.gameType == 2) {
                    Board.drawShape(120, 128, 2, Game.stats[0], 0, 1, 197631);
                }
                Hud.drawShadedPanel(1, 169, 237, 123, 20, 53);
            }
            Game.drawText(Game.graphics, Strings.get(480 + (page > 14 ? 0 : page)), 120, 184, 2, 2, 0);
            if ((Game.maxTick - Game.minTick) > 7) {
                Widgets.drawUnitIcon(120, 180, 74, 2, 1);
            }
            if (Game.needsRedraw) {
                for (int row = 0; row < 4; row++) {
                    for (int col = 0; col < 8; col++) {
                        byte cell;
                        // When isHuman is set, flagged cells are left out of this grid entirely
                        // rather than drawn with icon -1.
                        if ((cell = Game.grid[row][page * 8 + col]) != -1 && (!Game.isHuman || !Board.isFlagSet(cell))) {
                            Game.drawIcon(Game.graphics, Board.isFlagSet(cell) ? -1 : (int) cell, 15 + col * 27,
                                    207 + row * 21);
                            Hud.drawHighlight(Game.graphics, cell, 15 + col * 27, 207 + row * 21, 5257064);
                        }
                    }
                }
                Game.graphics.setClip(0, 0, 240, 320);
                Game.graphics.setColor(16777215);
            }
            int frameW = Assets.icons.sprites.frameWidth(45);
            if (Game.playerCount < 2 && Game.frame % 7 < 6) {
                // With zero players the condition selects sprite 45. With one player, sprite 45
                // marks a human cursor and sprite 46 any other.
                if (Game.playerCount == 0) {
                    Assets.icons.sprites.paint(Game.graphics, Game.playerCount != 0 && !Game.isHuman ? 46 : 45,
                            Game.frame % frameW, 13 + Game.cursorCol % 8 * 27 - 2, 203 + Game.cursorRow * 21 - 1, 0, 0);
                } else if (Game.playerCount <= 1) {
                    Assets.icons.sprites.paint(Game.graphics, Game.isHuman ? 45 : 46, Game.frame % frameW,
                            13 + Game.cursorCol % 8 * 27 - 2, 203 + Game.cursorRow * 21 - 1, 0, 0);
                }
            }
        }
        // The cursor cell indexes itemStats, three bytes per item. gameType 0 therefore relies on
        // the cursor standing on a real item, not on -1.
        byte cell = Game.grid[Game.cursorRow][Game.cursorCol];
        if (Game.gameType == 0) {
            bonusText = new StringBuffer().append(bonusText).append(
                    Game.labels[Game.isHuman ? 0 : Game.playerCount]).append(":").append(Strings.get(440)).toString();
            // Each of the three stats is appended between separator strings, followed by its name
            // from strings 275 to 277. A stored -56 is shown as 200.
            for (int n = 0; n < 3; n++) {
                // stored as signed bytes, shown as 0..255
                bonusText = new StringBuffer().append(bonusText)
                        .append(Game.itemStats[3 * cell + n] + (Game.itemStats[3 * cell + n] < 0 ? 256 : 0))
                        .append(Strings.get(440)).append(Strings.get(275 + n)).append(Strings.get(441)).toString();
            }
        }
        if (Game.gameType == 1 || Game.gameType == 2) {
            Game.hintId = 300;
        }
        // The footer is chosen in this order: modeCode 40, loading, banner layout, subPhase other
        // than 1 and 4, and the remaining phases. In gameType 1 or 2 outside endless play, string
        // 295 is put in front of whichever footer was chosen.
        String footer;
        if (Game.modeCode == 40) {
            // When the current player's unit is flagged, the footer shows that player's name with
            // string 400 instead of the stats text.
            if (Board.isFlagSet(Game.unitIds[Game.playerCount])) {
                footer = new StringBuffer().append(Game.labels[Game.playerCount]).append(Strings.get(400)).append("    ")
                        .append(Strings.get(294)).toString();
            } else {
                footer = new StringBuffer().append(bonusText).append(
                        (Game.gameType == 2) ? "" : Strings.get(294)).append("   ").append(
                        (Game.hintId != -1) ? Strings.get(Game.hintId) : "").toString();
            }
        } else if (Game.isLoading) {
            footer = new StringBuffer().append(bonusText).append(Strings.get(294)).append("   ").append(
                    (Game.hintId != -1) ? Strings.get(Game.hintId) : "").toString();
        } else if (Game.isBanner) {
            footer = new StringBuffer().append(
                    (Game.hintId != -1) ? Strings.get(Game.hintId) : "").append(bonusText).toString();
        } else if (Game.subPhase != 4 && Game.subPhase != 1) {
            if (Game.isEndless) {
                // In endless play the footer is string 283 when a hint is set, or empty otherwise.
                // The stats text is dropped.
                footer = (Game.hintId != -1) ? Strings.get(283) : "";
            } else if (Game.subPhase == 3) {
                footer = new StringBuffer().append(Strings.get(294)).append(" ").append((Game.hintId != -1) ? Strings.get(14) : "").toString();
            } else if (Game.subPhase == 0) {
                footer = new StringBuffer().append(Strings.get(294)).append(" ").append((Game.hintId != -1) ? Strings.get(Game.hintId) : "").append(bonusText).toString();
            } else {
                footer = new StringBuffer().append(Strings.get(294)).append("   ").append((Game.hintId != -1) ? Strings.get(Game.hintId) : "").append(bonusText).toString();
            }
        } else {
            // For subPhase 1 and 4, string 294 is added only outside the banner layout and when
            // the tick span exceeds 7.
            footer = new StringBuffer().append(
                            (!Game.isBanner && (Game.maxTick - Game.minTick) > 7) ? Strings.get(294) : "").append(" ")
                    .append((Game.hintId != -1) ? Strings.get(Game.hintId) : "").toString();
        }
        if (!Game.isEndless && (Game.gameType == 1 || Game.gameType == 2)) {
            footer = new StringBuffer().append(Strings.get(295)).append("   ").append(footer).toString();
        }
        Hud.drawBanner(footer, 0, 297,
                240, 15, 2132310789);
        // needsRedraw stays true until this point, so every redraw check above sees the same value
        // for the whole frame.
        if (Game.needsRedraw) {
            Widgets.drawTextPanel(Strings.get(2), true, true);
            Game.needsRedraw = false;
        }
        // endPaint closes any beginPaint opened above. afterPaint runs on every frame, whether or
        // not a redraw happened.
        Renderer.endPaint();
        Game.afterPaint();
    }

    /**
     * Stats screen shown before the versus fight begins.
     */
    public static void drawVersusScreen() {
        // All static parts are drawn only on a redraw. The rank strings, ribbons and swinging
        // cursor below are repainted every frame.
        if (Game.needsRedraw) {
            Board.drawBackground(true, false);
            if (!Game.keepBackground) {
                Game.graphics.setClip(0, 0, 240, 320);
                Renderer.beginPaint();
            }
            Hud.drawBox(1, 36, 237, 138);
            // The active side's name is at x 59 and the other side's at x 181. In gameType 0 the
            // icons come straight from unitIds[0] and unitIds[1]. Other game types map the active
            // and other side's unit through itemIds.
            Game.drawText(Game.graphics, Game.labels[BattleState.activeSide], 59, 71, 2, 2, 0);
            Game.drawText(Game.graphics, Game.labels[1 - BattleState.activeSide], 181, 71, 2, 2, 0);
            Game.drawIcon(Game.graphics, Game.gameType == 0 ? Game.unitIds[0] : (int) Game.itemIds[Game.unitIds[BattleState.activeSide]], 49, 52);
            Game.drawIcon(Game.graphics, Game.gameType == 0 ? Game.unitIds[1] : (int) Game.itemIds[Game.unitIds[1 - BattleState.activeSide]], 170, 52);
            Hud.drawHighlight(Game.graphics, 1, 49, 52, 5257064);
            Hud.drawHighlight(Game.graphics, 1, 170, 52, 5257064);
            Assets.icons.sprites.paint(Game.graphics, 52, 0, 120, 59, 0, 0);
            for (int i = 0; i < 2; i++) {
                // x = 120 + (2i - 1) * 58 puts side 0 at 62 and side 1 at 178. Stat 6 selects one
                // of strings 104 onward and stat 7 one of strings 108 onward, through
                // Game.statIndex.
                Game.drawText(Game.graphics, Strings.get(111), 120 + ((i * 2) - 1) * 58, 112, 1, 2, 0);
                Game.drawText(Game.graphics, Strings.get(104 + Game.statIndex(Game.stats[i][6], 6)), 120 + ((i * 2) - 1) * 58, 130, 2, 2, 0);
                Game.drawWrappedText(Game.wrapText(Strings.get(108 + Game.statIndex(Game.stats[i][7], 7)), 101), 120 + ((i * 2) - 1) * 58, 144, 11, 1, 2, 0, -1, false, true);
            }
            Game.graphics.setClip(0, 0, 240, 320);
            Hud.drawShadedPanel(1, 184, 237, 101, 20, 53);
        }
        Widgets.drawUnitIcon(120, 197, 76, 1, 1);
        // rank is split into rank / 2 and rank % 2, and sideSwapped decides which half goes left.
        // With rank 2, unswapped, the left shows string 174 and the right string 175.
        Game.drawText(Game.graphics, Strings.get(174 + (Game.sideSwapped ? Game.rank / 2 : Game.rank % 2)), 71, 202, 2, 18, 0);
        Game.drawText(Game.graphics, Strings.get(174 + (Game.sideSwapped ? Game.rank % 2 : Game.rank / 2)), 169, 202, 2, 18, 0);
        Hud.drawRibbon(35, 241, 60, 40, 20, 32512, 32512, 1);
        Hud.drawRibbon(145, 241, 60, 40, 20, 32512, 32512, 1);
        Game.graphics.setClip(0, 0, 240, 320);
        // The cursor is ticked every frame, so its animation keeps running on this screen.
        Assets.menuCursor.active = true;
        Assets.menuCursor.tick();
        // swings 0..4 and back, flipping on the way back
        int step;
        // step = ((frame + 200) % 400) / 50 runs 0 to 7. Values above 4 fold back as 8 - step, so
        // 6 becomes 2, with flipped set. Frame 500 gives 700 % 400 = 300, so 300 / 50 = 6, which
        // yields step 2, flipped.
        if ((step = (Game.frame + 200) % 400 / 50) > 4) {
            step = 8 - step;
            Assets.menuCursor.flipped = true;
        } else {
            Assets.menuCursor.flipped = false;
        }
        // The base position is 64 for 30 of every 37 frames and 161 for the rest, plus step.
        Assets.menuCursor.setPosition((Game.frame % 37 < 30 ? 64 : 161) + step, false);
        Assets.menuCursor.sprites.draw(Game.graphics, 65, 261, Assets.menuCursor.flipped,
                Assets.menuCursor.lit, Assets.menuCursor.mirror, BattleState.activeSide);
        // The right copy uses the opposite flip and the other side, so the two cursors mirror each
        // other.
        Assets.menuCursor.sprites.draw(Game.graphics, 175, 261, !Assets.menuCursor.flipped,
                Assets.menuCursor.lit, Assets.menuCursor.mirror, BattleState.otherSide);

        Hud.drawBanner(new StringBuffer().append(Strings.get(16)).append(" - ").append(Strings.get(14)).toString(), 0, 297, 240, 15, 2132310789);

        if (Game.needsRedraw) {
            Game.needsRedraw = false;
            if (Game.gameType == 6) {
                Widgets.drawTextPanel(Strings.get(3), false, true);
            } else {
                Widgets.drawTextPanel(Strings.get(3), true, true);
            }
        }
        Renderer.endPaint();
    }

    /**
     * Draws the two-option screen with the team line-up.
     */
    public static void drawMainMenu() {
        int current = Game.selectedIndex;
        Game.selectedIndex = current;
        // The line-up always comes from armyA, whatever side is active.
        BattleState army = BattleState.armyA;
        if (Game.needsRedraw) {
            if (!Game.keepBackground) {
                Game.graphics.setClip(0, 0, 240, 320);
                Renderer.beginPaint();
            }
            Renderer.beginPaint();
            Hud.drawPanel(5, 50, 230, 95, 0, true);
            Assets.icons.sprites.paint(Game.graphics, 54, 0, 0, 37, 0, 0);
            // The label is right-aligned at x 160, and its width w places the portrait to its
            // left. With w 40, a loaded portrait is drawn at 90; otherwise drawUnitAt is called at
            // 55.
            int w = Renderer.measureText(Game.labels[0], 2);
            Game.drawText(Game.graphics, Game.labels[0], 160, 44, 2, 4, 0);
            if (Game.portrait != null) {
                Game.drawIcon(Game.graphics, Game.gameType == 0 ? Game.unitIds[0] : (int) Game.itemIds[Game.unitIds[0]],
                        120 - w + 10, 41);
            } else {
                Game.drawUnitAt(0, 120 - w - 25, 41);
            }
            int y;
            // y = 3 + (rowSpan - 5) / 2 by right shift. The sprite is drawn only when y is not 3
            // and the second option is selected. rowSpan 9 gives sprite 5; rowSpan 5 or 6 gives 3
            // and draws nothing.
            if ((y = 3 + ((Game.rowSpan - 5) >> 1)) != 3 && Game.selectedIndex == 1) {
                Assets.iconsC.sprites.paint(Game.graphics, y, 0, 120,
                        264, 0, 0);
            }
            Hud.setViewport(87, 110, 66, 225, true);

            // Each of the 11 units gets a label at its screen position. A unit with hp 0 also gets
            // a selector at the current Game.selX and selY, offset 5 left and 1 down.
            for (int k = 0; k < 11; k++) {
                Unit unitA = army.units[k];
                int k2 = unitA.type;
                Hud.drawUnitLabel(0, unitA.screenX, unitA.screenY, true);

                if (army.units[k].hp == 0) {
                    Overlay.drawSelector(Game.selX - 5, Game.selY + 1, k2, false);
                }
            }
            Hud.drawIcon(Game.graphics, 16777215);
        }
        // Two rows at y 78 and 107. The selected row gets a fill bar and icon variant 1, the other
        // variant 2. The right column shows the unit name on row 0 and a string from 178 plus
        // selectedLevel on row 1.
        for (int i = 0; i < 2; i++) {
            int yy = 78 + (i * 29);
            String a = "";
            switch (i) {
                case 0:
                    a = Strings.get(216);
                    break;
                case 1:
                    a = Strings.get(13);
                    break;
                default:
                    break;
            }
            if (i == Game.selectedIndex) {
                Game.graphics.setColor(1846243);
                Game.graphics.fillRect(8, yy - 4, 224, 18);
            }
            Game.drawText(Game.graphics, a, 65, yy, 1, 2, 0);
            if (i == Game.selectedIndex) {
                Widgets.drawUnitIcon(168, yy - 1, 40, 1, 1);
            } else {
                Widgets.drawUnitIcon(168, yy - 1, 40, 1, 2);
            }
            if (i == 0) {
                a = Game.unitNames[0];
            } else if (i == 1) {
                a = Strings.get(178 + Game.selectedLevel);
            }
            Game.drawText(Game.graphics, a, 168, yy, 2, 2, 0);
        }

        // " - " and string 14 are appended only when the background is not kept.
        Hud.drawBanner(new StringBuffer().append(Strings.get(18)).append(Game.keepBackground ? "" : new StringBuffer().append(" - ").append(Strings.get(14)).toString()).toString(), 0, 297, 240, 15, 0);
        if (Game.needsRedraw) {
            Game.needsRedraw = false;
            Widgets.drawTextPanel(Strings.get(186), true, !Game.keepBackground);
        }
        Renderer.endPaint();
    }

    /**
     * Draws the party status screen with its footer line.
     */
    public static void drawResultScreen() {
        if (Game.needsRedraw) {
            Board.drawBackground(!Game.keepBackground, Game.keepBackground);
            Game.hitMask = 0;
            // A compareIndex of -1 turns the comparison off and leaves hitMask 0. statTable holds
            // 13 entries per index, so selectedIndex 2 starts at 26. Bit qs is set when the
            // selected entry's stat is lower than the compared one's.
            if (Game.compareIndex != -1) {
                int own = Game.selectedIndex * 13;
                int other = Game.compareIndex * 13;
                for (int qs = 0; qs < 6; qs++) {
                    if (Game.statTable[own + Game.statOrderTable[qs]] < Game.statTable[other + Game.statOrderTable[qs]]) {
                        Game.hitMask |= (byte) (1 << qs);
                    }
                }
            }
            Game.graphics.setClip(0, 0, 240, 320);
            Renderer.beginPaint();
        }

        World.drawPartyStatus();

        // At stage 51 with a save, a banner is drawn. At stage 51 without one, message string 19
        // is shown. At every other stage, string 512 is shown.
        if (Game.hasSave && Game.stage == 51) {
            Hud.drawBanner(new StringBuffer().append(Strings.get(511)).append(" - ").append(Strings.get(14)).toString(), 0, 297, 240, 15, 2132310789);
        } else if (Game.stage == 51) {
            Hud.showMessage(new StringBuffer().append(Strings.get(19)).append(" - ").append(Strings.get(283)).toString());
        } else {
            Hud.showMessage(new StringBuffer().append(Strings.get(512)).append(" - ").append(Strings.get(283)).toString());
        }

        if (Game.needsRedraw) {
            Game.needsRedraw = false;
            Widgets.drawTextPanel(Strings.get(12), true, !Game.keepBackground);
        }
        Renderer.endPaint();
    }

    /**
     * Shows the scrolling squad list or the match statistics.
     */
    public static void drawBattleStats() {
        Game.hintId = -1;
        // Only the background depends on needsRedraw, and the flag is cleared at once. The box,
        // header and list below are repainted on every frame.
        if (Game.needsRedraw) {
            Board.drawBackground(true, false);

            Game.needsRedraw = false;
        }
        if (!Game.keepBackground) {
            Game.graphics.setClip(0, 0, 240, 320);
            Renderer.beginPaint();
        }
        Game.graphics.setClip(0, 0, 240, 320);
        Hud.drawColorBox(13, 33, 214, 226, 394770, true);

        Game.graphics.setColor(1181221);
        Game.graphics.fillRect(16, 36, 208, 51);

        Hud.drawFrame(13, 87, 224, 87);

        // Hint 299 is used outside special mode. The banner at the end falls back to string 14
        // when no hint is set.
        if (!Game.isSpecial) {
            Game.hintId = 299;
        }

        if (Game.showStats) {
            Assets.iconsD.sprites.paint(Game.graphics, 33, 0, 4, 54, 0, 0);
            Game.drawText(Game.graphics, Game.labels[Game.selectedUnit],
                    120, 60, 1, 2, 0);
            Game.drawUnitAt(Game.selectedUnit, 25, 58);
            Widgets.drawUnitIcon(135, 58, 57, 4, 0);
            // The list has 14 minus the unit's current slot count rows. A count of 0 gives 14
            // rows.
            int qh = 14 - Game.currentSlots[Game.selectedUnit];
            // hold the list still for a moment, then scroll it upwards and wrap
            Game.introTick++;
            // The list holds at y 94 for the first 20 ticks, then rises one pixel per frame. It
            // restarts from y 240 once its last row has passed above 94. With 14 rows that is when
            // listY + 182 < 94, that is, when listY drops below -88.
            if (Game.introTick < 20) {
                Game.listY = 94;
            } else {
                Game.listY--;
                if (Game.listY + qh * 13 < 94) {
                    Game.listY = 240;
                }
            }
            // order starts as the identity mapping. Up to three pairs from orderTable, six bytes
            // per unit, swap name slots: position qs with position qs + 3. A -1 in the first
            // position skips that pair. For example, pair (2, 5) shows name 5 on row 2 and name 2
            // on row 5.
            byte[] order = new byte[16];
            for (int qs = 0; qs < 16; qs++) {
                order[qs] = (byte) qs;
            }
            for (int qs = 0; qs < 3; qs++) {
                if (Game.orderTable[Game.selectedUnit * 6 + qs] != -1) {
                    byte swap = order[Game.orderTable[Game.selectedUnit * 6 + qs]];
                    order[Game.orderTable[Game.selectedUnit * 6 + qs]] = order[Game.orderTable[Game.selectedUnit * 6 + qs + 3]];
                    order[Game.orderTable[Game.selectedUnit * 6 + qs + 3]] = swap;
                }
            }
            // Only rows between y 94 and 240 are drawn. Rows 0 to 10 show the unit type string and
            // its label. Rows from 11 onward show string 447 and the default name.
            for (int qs = 0; qs < qh; qs++) {
                if (Game.listY + qs * 13 >= 94 && Game.listY + qs * 13 <= 240) {
                    Game.drawText(Game.graphics,
                            new StringBuffer().append("").append(qs + 1).toString(),
                            20, Game.listY + qs * 13 + 3, 2, 1, 0);
                    Game.drawText(Game.graphics, (qs < 11)
                                    ? Strings.get(221 + BattleState.armies[Game.selectedUnit].units[qs].type)
                                    : Strings.get(447), 40, Game.listY + qs * 13 + 3, 2, 1,
                            0);
                    Game.drawText(Game.graphics,
                            Game.unitNamesTable[Game.selectedUnit][order[qs]], 120,
                            Game.listY + qs * 13 + 3, 2, 2, 0);
                    Game.drawText(Game.graphics, new StringBuffer().append("").append((qs < 11)
                                    ? BattleState.armies[Game.selectedUnit].units[qs].label : Game.defaultName)
                                    .append(Strings.get(448)).toString(),
                            220, Game.listY + qs * 13 + 3, 2, 4, 0);
                }
            }
        } else {
            // In gameType 0 the unit id is used directly. Other game types look it up through
            // itemIds, as on the versus screen.
            int i = Game.gameType == 0 ? Game.unitIds[BattleState.activeSide]
                    : (int) Game.itemIds[Game.unitIds[BattleState.activeSide]];

            Assets.iconsD.sprites.paint(Game.graphics, 34, 0, 0, 41, 0, 0);
            if (Game.mode == 1) {
                Game.drawUnitAt(BattleState.activeSide, 45, 46);
                Game.drawText(Game.graphics, Game.unitLabels[i], 46, 46 + Game.rowOffsets[1] + 20, 1,
                        1, 0);
            } else {
                Game.drawIcon(Game.graphics, i, 44, 47);
                Hud.drawHighlight(Game.graphics, i, 44, 47, 5257064);
                Game.drawText(Game.graphics, Game.unitLabels[i], 55, 60 + Game.rowOffsets[1] + 3, 1, 2, 0);
            }

            int other = Game.gameType == 0 ? Game.unitIds[BattleState.otherSide]
                    : (int) Game.itemIds[Game.unitIds[BattleState.otherSide]];

            if (Game.mode == 1) {
                Game.drawUnitAt(1 - BattleState.activeSide, 175, 46);
                Game.drawText(Game.graphics, Game.unitLabels[other], 199, 46 + Game.rowOffsets[1] + 20, 1,
                        4, 0);
            } else {
                Game.drawIcon(Game.graphics, other, 174, 47);
                Game.drawMarker(Game.graphics, other, 174, 47);
                Game.drawText(Game.graphics, Game.unitLabels[other], 185, 60 + Game.rowOffsets[1] + 3, 1, 2, 0);
            }

            // The score line shows armyA's strength first when sides are swapped and armyB's first
            // otherwise.
            Game.drawText(Game.graphics,
                    new StringBuffer().append("").append(Game.sideSwapped ? BattleState.armyA.strength : BattleState.armyB.strength).append(" ").append(Strings.get(444)).append(" ").append(Game.sideSwapped ? BattleState.armyB.strength : BattleState.armyA.strength).toString(),
                    112, 46 + Game.rowOffsets[0] + 1 + 0, 0, 2, 0);
            int h;
            // h is the total row count. Mode 100 gives 10. A combined strength above 100 gives
            // 110. Otherwise h is 10 plus rowCount. Special mode drops 10 rows from whichever
            // value was chosen.
            if (Game.mode == 100) {
                h = 10;
            } else if (BattleState.armyA.strength + BattleState.armyB.strength > 100) {
                h = 110;
            } else {
                h = 10 + Game.rowCount;
            }
            if (Game.isSpecial) {
                h -= 10;
            }
            // the first rowCount lines are log entries, the rest are totals
            int qh = Game.rowCount;
            Game.introTick++;
            if (Game.introTick < 20) {
                Game.listY = 94;
            } else {
                Game.listY--;
                if (Game.listY + h * 13 < 94) {
                    Game.listY = 240;
                }
            }
            for (int qs = 0; qs < h; qs++) {
                // qa counts the total rows from 0, and string 265 + qa labels them. For log rows
                // qa is negative, and the label text is replaced below.
                int qa = qs - qh;
                if (Game.listY + qs * 13 >= 94 && Game.listY + qs * 13 <= 240) {
                    String ex = Strings.get(265 + qa);
                    if (qs < qh) {
                        String prefix = "";
                        // Each log entry has six bytes. Byte 2 is compared against sideSwapped to
                        // choose which side's unit label starts the line. A difference between
                        // bytes 0 and 2 appends string 427.
                        if ((Game.logEntries[qs * 6 + 2] == 0) == Game.sideSwapped) {
                            int id = Game.gameType == 0 ? Game.unitIds[BattleState.activeSide]
                                    : (int) Game.itemIds[Game.unitIds[BattleState.activeSide]];
                            ex = new StringBuffer().append(prefix).append(Game.unitLabels[id]).append(" ")
                                    .toString();
                        } else {
                            int id = Game.gameType == 0 ? Game.unitIds[BattleState.otherSide]
                                    : (int) Game.itemIds[Game.unitIds[BattleState.otherSide]];
                            ex = new StringBuffer().append(prefix).append(Game.unitLabels[id]).append(" ")
                                    .toString();
                        }
                        if (Game.logEntries[qs * 6] != Game.logEntries[qs * 6 + 2]) {
                            ex = new StringBuffer().append(ex).append(Strings.get(427)).toString();
                        }
                        // For side 0, byte 1 is matched against entry 8 of each of the 16
                        // statTable rows to find the name. For side 1, byte 1 indexes the name
                        // table directly. If no side 0 row matches, no name is added.
                        if (Game.logEntries[qs * 6 + 2] == 0) {
                            for (int qi = 0; qi < 16; qi++) {
                                if (Game.logEntries[qs * 6 + 1] == Game.statTable[0 + qi * 13 + 8]) {
                                    ex = new StringBuffer().append(ex).append(Game.unitNamesTable[0][qi]).append(" ").toString();
                                    break;
                                }
                            }
                        } else {
                            ex = new StringBuffer().append(ex).append(
                                    Game.unitNamesTable[1][Game.logEntries[qs * 6 + 1]]).append(" ").toString();
                        }
                        // Byte 3 of -1 appends string 213. -2 appends nothing. Any other value is
                        // appended as a number followed by an apostrophe.
                        if (Game.logEntries[qs * 6 + 3] == -1) {
                            ex = new StringBuffer().append(ex).append(Strings.get(213)).toString();
                        } else if (Game.logEntries[qs * 6 + 3] != -2) {
                            ex = new StringBuffer().append(ex).append(" ").append(Game.logEntries[qs * 6 + 3]).append("'").toString();
                        }
                    }
                    if (qs > qh - 1) {
                        int qb = Game.totals[BattleState.activeSide][qa];
                        int qc = Game.totals[BattleState.otherSide][qa];
                        // rows 8 and 9 are shown as percentages of the rows two below
                        if (qa == 8 || qa == 9) {
                            // For example, 7 of 20 gives 35. A zero denominator shows 0 instead of
                            // dividing.
                            qb = Game.totals[BattleState.activeSide][qa + 2] == 0
                                    ? 0 : ((100 * Game.totals[BattleState.activeSide][qa]) / Game.totals[BattleState.activeSide][qa + 2]);
                            qc = Game.totals[BattleState.otherSide][qa + 2] == 0
                                    ? 0 : ((100 * Game.totals[BattleState.otherSide][qa]) / Game.totals[BattleState.otherSide][qa + 2]);
                        }
                        // Rows after qa 7 get a percent sign, so rows 8 and 9 read as percentages.
                        // Earlier rows get a trailing space instead.
                        Game.drawText(Game.graphics, new StringBuffer().append("").append(qb).append((qa > 7) ? "%" : " ").toString(), 20, Game.listY + qs * 13, 2, 1, 0);
                        Game.drawText(Game.graphics, new StringBuffer().append("").append(qc).append((qa > 7) ? "%" : " ").toString(), 220, Game.listY + qs * 13, 2, 4, 0);
                    }
                    Game.drawText(Game.graphics, ex, 120, Game.listY + qs * 13, 2, 2, 0);
                }
            }
        }
        // In mode 1 no banner is drawn.
        if (Game.mode != 1) {
            Hud.drawBanner(Strings.get((Game.hintId != -1) ? Game.hintId : 14), 0, 297, 240, Game.metrics[2] + 10, 2132310789);
        }
        Widgets.drawTextPanel(Strings.get(8), false, true);
        Renderer.endPaint();
    }

    /**
     * Two-option confirmation screen with an explanatory text.
     */
    public static void drawConfirmScreen() {
        if (Game.needsRedraw) {
            Board.drawBackground(true, false);
            if (!Game.keepBackground) {
                Game.graphics.setClip(0, 0, 240, 320);
                Renderer.beginPaint();
            }
            Hud.drawBox(10, 167, 220, 91);
            // Index 0 picks string 253 up to subPhase 2 and 255 after that, then adds fixed
            // strings 257 and 258. Index 1 picks 254 or 256 the same way, unless an attack target
            // is set.
            if (Game.selectedIndex == 0) {
                Game.drawText(Game.graphics, Strings.get(253 + ((Game.subPhase <= 2 ? 0 : 1) * 2)),
                        120, 190, 2, 2, 0);
                Game.drawText(Game.graphics, Strings.get(257), 120, 208, 2, 2, 0);
                Game.drawTextBlock(Game.wrapText(Strings.get(258), 200), 120, 227, 9, 1, 2, 0, -1);
            } else if (Game.canAttack && Game.targetIndex >= 0) {
                // The icon y is 186 + metrics[2] - rowOffsets[2] - 14, which lines the icon up
                // with the name text at y 186.
                Game.drawIcon(Game.graphics, Game.itemIds[Game.unitIds[0]], 55, 186 + Game.metrics[2] - Game.rowOffsets[2] - 14);
                Game.drawMarker(Game.graphics, Game.itemIds[Game.unitIds[0]], 55, 186 + Game.metrics[2] - Game.rowOffsets[2] - 14);
                Actions.post(0, Game.itemIds[Game.unitIds[0]], 0);
                Game.drawText(Game.graphics, Game.labels[0], 92, 186, 2, 1, 0);
            } else {
                Game.drawTextBlock(Game.wrapText(Strings.get(254 + ((Game.subPhase <= 2 ? 0 : 1) * 2)), 200), 120, 217, 9, 1, 2, 0, -1);
            }
            Game.needsRedraw = false;
        }
        Game.menuItems = new int[]{195, 196};
        Menu.drawMenuItems(Game.graphics, 122, 74, 2, Game.selectedIndex, Game.menuItems, 0, false);
        int titleId;
        // Titles: subPhase 0 gives 30 in endless play and 79 otherwise. Subphases 1 and 2 give 80
        // and 81. Subphases 3 and 4 give 82 and 83. Any other subPhase gives 196.
        switch (Game.subPhase) {
            case 0:
                if (Game.isEndless) {
                    titleId = 30;
                    break;
                }
                titleId = 79;
                break;
            case 1:
            case 2:
                titleId = 79 + Game.subPhase;
                break;
            case 3:
            case 4:
                titleId = 82 + Game.subPhase - 3;
                break;
            default:
                titleId = 196;
                break;
        }
        // The panel flag is true when an attack target is set and attacks are allowed, or when the
        // first option is selected.
        Widgets.drawTextPanel(Strings.get(titleId), true,
                Game.targetIndex != -1 && Game.canAttack || Game.selectedIndex == 0);
        Renderer.endPaint();
    }

    /**
     * Shows the option menu with its on/off toggles.
     */
    public static void drawOptionMenu() {
        if (Game.needsRedraw) {
            Board.drawBackground(!Game.keepBackground, Game.keepBackground);
            Effects.updateWarning();
            Game.graphics.setClip(0, 0, 240, 320);
            Renderer.beginPaint();
        }

        // Compact mode applies on screens 2 and 6 and in special mode.
        boolean compact = Game.screenId == 2 || Game.screenId == 6 || Game.isSpecial;
        int count;
        // A kept background shows 2 rows in compact mode or 5 otherwise. Without it, 7 rows are
        // shown, and the entries still shift by 3 in compact mode. Strings start at 89, or at 92
        // in compact mode, so compact shows 92 and 93.
        Game.menuItems = new int[count = Game.keepBackground ? (compact ? 2 : 5) : 7];
        for (int s = 0; s < count; s++) {
            Game.menuItems[s] = 89 + s + (compact ? 3 : 0);
        }
        // The box is centred around y 140. Five rows give top = 140 - 60 = 80, and the box height
        // is 5 * 24 + 29 = 149.
        int top = 140 - count * 24 / 2;
        if (Game.needsRedraw) {
            Hud.drawBox(16, top, 208, count * 24 + 29);
        }
        for (int s = 0; s < count; s++) {
            // After the first frame only the selected row is repainted.
            if (Game.needsRedraw || s == Game.selectedIndex) {
                int yy = top + 18 + s * 24;
                if (s == Game.selectedIndex) {
                    Assets.icons.sprites.paint(Game.graphics, 53, 0, 15, top + s * 24 + 13 + 3, 0, 0);
                }
                // Only the first four rows, or the first row in compact mode, carry a toggle.
                // Compact row 0 reflects fourthOptionOn. String 250 marks a toggle that is on and
                // 251 one that is off.
                if (s < (compact ? 1 : 4)) {
                    Assets.iconsD.sprites.paint(Game.graphics, 11, 0, 145, yy + 2, 0, 0);
                    if (s == Game.selectedIndex) {
                        Widgets.drawUnitIcon(163, yy + 3, 24, 1, 0);
                    }
                }
                yy += 10;
                Game.drawText(Game.graphics, Strings.get(Game.menuItems[s]), 38, yy, 2, 17, 0);
                if (s < (compact ? 1 : 4)) {
                    boolean on = (s == 0 && (compact ? Game.fourthOptionOn : Game.firstOptionOn))
                            || (s == 1 && Game.secondOptionOn)
                            || (s == 2 && Game.thirdOptionOn)
                            || (s == 3 && Game.fourthOptionOn);
                    Game.drawText(Game.graphics, Strings.get(250 + (on ? 0 : 1)), 163, yy, 2, 18, 0);
                }
            }
        }
        if (Game.needsRedraw) {
            Game.needsRedraw = false;
        }
        // The flag turns true once the selection moves past the toggle rows, for example index 4
        // in the full list.
        Widgets.drawTextPanel(Strings.get(33), true,
                Game.selectedIndex > (compact ? 0 : 3) + 0);
        Renderer.endPaint();
    }

    /**
     * Displays a message box and answers its confirm key.
     */
    public static void drawMessageBox() {
        Game.graphics.setClip(0, 0, 240, 320);
        // The message is drawn only once per redraw. The confirm key at the end is checked every
        // frame.
        if (Game.needsRedraw) {
            Board.drawBackground(true, false);

            Game.needsRedraw = false;

            Renderer.beginPaint();

            // Online or local play offsets the message by subPhase, with subPhase 4 counted as 3.
            // So subphases 3 and 4 both show string 308 + messageBase + 3.
            String ex = (!Game.isOnline && !Game.isLocal) ? Strings.get(308 + Game.messageBase)
                    : Strings.get(308 + Game.messageBase
                    + ((Game.subPhase == 4) ? (Game.subPhase - 1) : Game.subPhase));
            // The indent is 10 for offline messages and 23 otherwise.
            ex = Game.wrapTextIndented(ex, 5 + ((!Game.isOnline && !Game.isLocal) ? 5 : 18), 223);
            Overlay.countLines(ex);

            int panelHeight = (!Game.isOnline && !Game.isLocal) ? 188 : 170;
            // panelTop centres the box with 50 extra pixels. Offline gives (320 - 188 - 50) / 2 =
            // 41, online (320 - 170 - 50) / 2 = 50.
            int panelTop = (320 - panelHeight - 50) >> 1;
            Hud.drawBox(5, panelTop, 230, panelHeight + 50);
            if (!Game.isOnline && !Game.isLocal) {
                // The offline branch draws the raw string, so the wrapped text in ex is only shown
                // online.
                Game.drawWrappedText(Strings.get(308 + Game.messageBase), 120, 128, Game.metrics[1], 1, 3, 0, -1, false, true);
            } else {
                Game.drawWrappedText(ex, 18, 87, Game.metrics[2], 1, 1, 0, -1, false, true);
            }
            Widgets.drawTextPanel(
                    Strings.get(305
                            + ((!Game.isOnline && !Game.isLocal)
                            ? 0 : 1)),
                    false, true);
        }
        // Key code 8448 sends action 122 offline and 102 otherwise.
        if (Game.isKeyPressed(8448)) {
            Actions.send((!Game.isOnline && !Game.isLocal) ? 122 : 102);
        }
    }

    /**
     * Draws the playback bar and handles its keys.
     */
    public static void runFrame() {
        World.playQueuedAudio();

        // initGame runs once, after the queued audio, and the flag is cleared so it is not
        // repeated.
        if (Game.needInit) {
            Game.initGame();
            Game.needInit = false;
        }

        if (Game.viewMode == 2) {
            Widgets.drawStarfield();
        } else if (Game.viewMode == 1) {
            Effects.drawStarfield();
        }

        // Key code 256 toggles blink before the exit check below. At the end of playback the exit
        // then forces blink back to true.
        if (Game.isKeyPressed(256)) {
            Game.blink = !Game.blink;
        }
        // Leaving sets blink and pendingSwap, marks the battle finished and switches to screen 4.
        // The return skips drawing the bar for this frame.
        if (Game.isKeyPressed(4096)
                || (Game.timeLeft == Game.timeTotal && Game.isKeyPressed(256))) {
            Game.blink = true;
            Game.pendingSwap = true;
            BattleState.finished = true;
            Game.setScreen(4);
            return;
        }

        // The bar sits just above the bottom edge: its baseline is 2 pixels above 320 minus the
        // text height in metrics[2].
        int y = 320 - Game.metrics[2] - 2;
        Overlay.drawHeaderBar(219, false);
        // The header label blinks, drawn for 5 of every 10 frames.
        if (Game.frame % 10 < 5) {
            Game.drawText(Game.graphics, Strings.get(438), 5, 12, 0, 17, 0);
        }
        // Arrow 0 answers key code 64 and arrow 1 key code 4, whether pressed or held. An active
        // arrow is drawn in an orange tint and also clears blink.
        for (int d = 0; d < 2; d++) {
            if ((Game.isKeyPressed(64) || Game.isKeyHeld(64)) && d == 0
                    || (Game.isKeyPressed(4) || Game.isKeyHeld(4)) && d == 1) {
                Game.graphics.setColor(251, 207, 2);
                Game.blink = false;
            } else {
                Game.graphics.setColor(16777215);
            }
            Game.drawText(Game.graphics, d == 0 ? "4" : "6", (d == 0 ? 3 : 75) + Game.shiftX, 312, 2, 9, 0);
            Game.graphics.setClip(0, 0, 240, 320);
            // The two triangles point outward: the left one's tip is at x 13 and the right one's
            // at x 72, on either side of the track at 24 to 60.
            Game.graphics.fillTriangle(((d == 0) ? 21 : 64) + Game.shiftX, y - 6,
                    ((d == 0) ? 13 : 72) + Game.shiftX, y - 6 + 4,
                    ((d == 0) ? 21 : 64) + Game.shiftX, y - 6 + 4 + 4);
        }
        Game.graphics.setColor(16777215);
        Game.graphics.drawRect(24 + Game.shiftX, y - 6 + 1, 36, 5);
        Game.graphics.setColor(228, 140, 6);
        // positions wrap around at 2580
        int x = Game.timeLeft - Game.timeStart;
        // Example: timeStart 2500, timeLeft 40 and timeTotal 100 give x = 40 + 2580 - 2500 = 120
        // and w = 100 + 2580 - 2500 = 180. The fill is then 35 * 120 / 180 = 23 pixels.
        int w = Game.timeTotal - Game.timeStart;
        if (x < 0) {
            x = (Game.timeLeft + 2580) - Game.timeStart;
        }
        // A zero span, with timeTotal equal to timeStart, becomes a full 2580. This keeps the
        // division below from being by zero.
        if (w <= 0) {
            w = (Game.timeTotal + 2580) - Game.timeStart;
        }
        Game.graphics.fillRect(25 + Game.shiftX, y - 6 + 2, (35 * x) / w, 4);
        Game.graphics.setColor(16711680);
        // At the end a solid square is drawn. Otherwise, during the visible half of each 10
        // frames, two bars are drawn when blink is set and a triangle when it is not.
        if (Game.timeLeft == Game.timeTotal) {
            Game.graphics.fillRect(90 + Game.shiftX, y - 6 + 1, 8, 8);
        } else if (Game.frame % 10 < 5) {
            if (Game.blink) {
                Game.graphics.fillRect(90 + Game.shiftX, y - 6 + 1, 4, 8);
                Game.graphics.fillRect(90 + 6 + Game.shiftX, y - 6 + 1, 4, 8);
            } else {
                Game.graphics.fillTriangle(91 + Game.shiftX, y - 6, 99 + Game.shiftX, y - 6 + 4,
                        91 + Game.shiftX, y - 6 + 4 + 4);
            }
        }
        Game.drawText(Game.graphics, "5", 105 + Game.shiftX, 312, 2, 9, 0);
    }
}
