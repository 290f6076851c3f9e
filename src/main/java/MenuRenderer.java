/*
 * Draws one frame of whichever menu or overlay screen GameState.currentScreen names, then lets
 * GameController.handleInput react to keys. drawCurrentScreen dispatches on that value: some cases
 * delegate to other screen routines, and the rest draw a background, text panels, banners and a
 * list of rows themselves. drawMenuItems is the shared row renderer; callers fill
 * GameState.menuItems with text ids before calling it, and it reads selected, highlightSelected
 * and menuScroll from GameState. Every call sets GameState.dirty first, except on screen 119, and
 * cases test that flag to decide whether to repaint the background and panels. GameState.tick is
 * advanced after every dispatch.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuRenderer {

    /**
     * Draws the rows for indices from a start index up to, but not including, count. The selection
     * sprite is drawn at the fixed x of 32 and the text at x + xOffset + 2, so x only moves the
     * text and cursor. Hidden rows on screen 101 neither draw nor advance y. Example: three rows
     * from y 106 land at 106, 142 and 178.
     */
    public static void drawMenuItems(Graphics graphics, int x, int y, int count, int selectedIndex, int[] textIds, int xOffset, boolean flag) {
        // Rows step by 18 + spacing: 45 pixels for a two-row menu and 36 for any other count.
        int spacing = count == 2 ? 27 : 18;
        // Resets the clip to the full 240x320 screen, because callers may have left a narrow clip
        // from a partial refresh.
        GameState.screen.setClip(0, 0, 240, 320);
        int scrollable;
        // Only screens 101, 3 and 137 start the loop at menuScroll; every other screen starts at
        // index 0.
        if (GameState.currentScreen != 101 && GameState.currentScreen != 3 && GameState.currentScreen != 101 && GameState.currentScreen != 137) {
            scrollable = 0;
        } else {
            scrollable = 1;
        }
        // Keeps menuScroll at 0 on every screen except 101 and 3, so screen 137 scrolls from 0
        // even though it counts as scrollable.
        if (GameState.currentScreen != 101 && GameState.currentScreen != 3) {
            GameState.menuScroll = 0;
        }

        // count is an end index, not a number of rows. A scrolled caller must pass menuScroll plus
        // the rows it wants, as screen 101 does with its page size.
        for (int i = 0 + (scrollable != 0 ? GameState.menuScroll : 0); i < count; ++i) {
            // On screen 101, index 5 is always hidden, and indices 4 and 6 show only when their
            // extra option is on. The same rule decides the item count and visible rows in the
            // screen-101 case.
            if ((MenuHelper.isExtraOneOn() || GameState.currentScreen != 101 || i != 4)
                    && (GameState.currentScreen != 101 || i != 5)
                    && (MenuHelper.isExtraTwoOn() || GameState.currentScreen != 101 || i != 6)) {
                if (GameState.lastSelected != selectedIndex) {
                    GameState.lastSelected = selectedIndex;
                }
                // Picks one of three sprite frames: one for the selected row when
                // highlightSelected is set, one for the selected row otherwise, and one for all
                // other rows.
                if (i == GameState.selected) {
                    if (GameState.highlightSelected) {
                        Icons.instance.sprites.draw(GameState.screen, 57, 0, 32, y, 0, 0);
                    } else {
                        Icons.instance.sprites.draw(GameState.screen, 56, 0, 32, y, 0, 0);
                    }
                } else {
                    Icons.instance.sprites.draw(GameState.screen, 58, 0, 32, y, 0, 0);
                }
                // Moves the text baseline down by half of fontMetrics[1] so the label sits inside
                // the row sprite.
                int textY = y + 1 + GameState.fontMetrics[1] / 2;
                int textX = x + xOffset;
                // Rows 4 and 6 of screen 101 pass 1 as the last drawText argument where every
                // other row passes 0.
                if (GameState.currentScreen == 101 && i == 4) {
                    GameState.drawText(GameState.screen, Text.getText(textIds[i]), textX + 2, textY, 1, 2, 1);
                } else if (GameState.currentScreen == 101 && i == 6) {
                    GameState.drawText(GameState.screen, Text.getText(textIds[i]), textX + 2, textY, 1, 2, 1);
                } else {
                    GameState.drawText(GameState.screen, Text.getText(textIds[i]), textX + 2, textY, 1, 2, 0);
                }
                // The cursor beside rows 4 and 6 of screen 101 blinks: frameCounter % 7 is below 4
                // on four of every seven frames.
                if ((GameState.currentScreen == 101 && i == 4 || GameState.currentScreen == 101 && i == 6) && GameState.frameCounter % 7L < 4L) {
                    MenuHelper.drawCursor(GameState.screen, GameState.cursorIcon, x + GameState.cursorOffset + 128, textY, 0);
                }

                y += 18 + spacing;
            }
        }
    }

    /**
     * Runs once per frame. Cases that draw their own menu rebuild GameState.menuItems on each call
     * before using it.
     */
    public static void drawCurrentScreen() {
        // Screen 119 is the only screen whose dirty flag carries over between frames. It is drawn
        // in full only while dirty stays set and then draws just its status text.
        if (GameState.currentScreen != 119) {
            GameState.dirty = true;
        }

        switch (GameState.currentScreen) {
            case 3:
                Screens.runItemSelect();
                break;
            case 50:
                Screens.runFrame();
                break;
            case 51:
                Screens.drawResultScreen();
                break;
            case 101: {
                // The sound can start only on the frame where tick equals 1. soundPending is
                // cleared only when soundDone is already true at that point.
                if (GameState.tick == 1 && GameState.soundPending) {
                    GameUtils.playSound(10);
                    if (GameState.soundDone) {
                        GameState.soundPending = false;
                    }
                }

                // With dirty set, the whole background is redrawn. Otherwise only the 80x157
                // region starting at (160, 140) is refreshed.
                if (GameState.dirty) {
                    ScreenDrawer.drawBackground(true, false);
                    if (!GameState.keepBackground) {
                        GameState.screen.setClip(0, 0, 240, 320);
                        GameController.refreshDisplay();
                    }
                } else {
                    GameState.screen.setClip(160, 140, 80, 157);
                    GameController.refreshDisplay();
                }

                // Nine text ids. Indices 4, 5 and 6 are filtered exactly as drawMenuItems filters
                // rows on this screen.
                GameState.menuItems = new int[]{26,
                        27,
                        30,
                        38,
                        34,
                        41,
                        43,
                        33,
                        36};
                // itemCount is the number of visible entries. Example: with both extra options
                // off, indices 4, 5 and 6 drop out, leaving 6. With both on, only index 5 drops,
                // leaving 8.
                GameState.itemCount = 0;

                for (int i = 0; i < GameState.menuItems.length; ++i) {
                    if (MenuHelper.isExtraOneOn() || i != 4) {
                        if (i != 5 && (MenuHelper.isExtraTwoOn() || i != 6)) {
                            GameState.itemCount++;
                        }
                    }
                }

                // count the rows needed to show six visible entries from the current scroll position
                int rowSpan = 0;
                int offset = 0;
                // rowSpan counts every index walked, hidden ones included, until six visible ones
                // are found. Indices beyond 8 always count as visible, so the loop always ends.
                // Example: scroll 0 with both extras off gives visible 0 to 3, hidden 4 to 6, then
                // visible 7 and 8, so rowSpan is 9.
                for (int visible = 0; visible < 6; ++offset) {
                    if (MenuHelper.isExtraOneOn() || offset + GameState.menuScroll != 4) {
                        if (offset + GameState.menuScroll != 5 && (MenuHelper.isExtraTwoOn() || offset + GameState.menuScroll != 6)) {
                            ++visible;
                        }
                    }
                    ++rowSpan;
                }

                // Caps the end index passed to drawMenuItems at 9, the length of menuItems.
                // Example: menuScroll 0 with rowSpan 9 gives 9.
                int pageSize = GameState.menuScroll + rowSpan > 9 ? 9 : rowSpan + GameState.menuScroll;
                drawMenuItems(GameState.screen, 120, 60, pageSize, GameState.selected, GameState.menuItems, 0, false);
                // Centres on the visible rows, capped at six, at 36 pixels each. Example: six rows
                // give 65 + (216 - 18) / 2 = 164.
                int arrowY = 65 + ((GameState.itemCount < 6 ? GameState.itemCount : 6) * 36 - 18) / 2;
                // When dirty is false, two 35x20 areas at x 98 are refreshed. With six rows, the
                // lower one starts at 164 + 108 + 3 = 275 and the upper one at 164 - 108 - 19 =
                // 37.
                if (!GameState.dirty) {
                    GameState.screen.setClip(98, arrowY + (GameState.itemCount < 6 ? GameState.itemCount : 6) * 36 / 2 + 3, 35, 20);
                    GameController.refreshDisplay();
                    GameState.screen.setClip(98, arrowY - (GameState.itemCount < 6 ? GameState.itemCount : 6) * 36 / 2 - 14 - 5, 35, 20);
                    GameController.refreshDisplay();
                }

                // The icon is drawn only when more than six entries are visible in total.
                if (GameState.itemCount > 6) {
                    Drawing.drawUnitIconDefault(115, arrowY - 2, (GameState.itemCount < 6 ? GameState.itemCount : 6) * 36 / 2
                            + 3, 0);
                }

                if (GameState.dirty) {
                    Drawing.drawTextPanel(Text.getText(0), false, true);
                    GameState.dirty = false;
                }

                GameScreen2.drawBanner(Text.getText(283), 0, 297, 240, GameState.fontMetrics[2] + 10, 2132310789);
                Drawing.drawTextPanel(Text.getText(0), false, true);
                // Input is handled before flushFrame, so this frame's drawing is flushed after
                // handleInput has run.
                GameController.handleInput();
                GameState.flushFrame();
                break;
            }
            case 102: {
                if (GameState.dirty) {
                    ScreenDrawer.drawBackground(true, false);
                    if (!GameState.keepBackground) {
                        GameState.screen.setClip(0, 0, 240, 320);
                    }

                    GameController.refreshDisplay();
                }

                // Mode 0 lists all nine option rows. Other modes, and any mode while pageId is
                // 120, list only the first two.
                int rows = 0;
                if (GameState.mode == 0) {
                    rows = 9;
                } else {
                    rows = 2;
                }
                if (GameState.pageId == 120) {
                    rows = 2;
                }

                GameState.menuItems = new int[]{116,
                        117,
                        118,
                        119,
                        120,
                        121,
                        122,
                        123,
                        124};
                // Centres the box on y 138. Example: nine rows give 138 - 100 = 38 and a box
                // height of 9*24 + 29 = 245. Two rows give 108 and 77.
                int cursorStartY = 138 - (rows + 1) * 20 / 2;
                if (GameState.dirty) {
                    GameScreen2.drawBox(16, cursorStartY, 208, rows * 24 + 29);
                }

                // Only mode 0 applies scrollTop; the two-row layout never scrolls.
                int scroll = GameState.mode == 0 ? GameState.scrollTop : 0;

                for (int i = 0; i < rows; ++i) {
                    // When dirty is false, only the selected row is repainted.
                    if (GameState.dirty || i == GameState.selected) {
                        // Example: nine rows, scroll 0, row 2 gives 38 + 18 + 48 = 104.
                        final int rowY = cursorStartY + 18 + (i - scroll) * 24;
                        if (i == GameState.selected) {
                            Icons.instance.sprites.draw(GameState.screen, 54, 0, -2, rowY - 2, 0, 0);
                        }

                        // Leaves the icon off row 8 when soundOption is 1 and extraOption is 3,
                        // the combination the row-8 handler below forces.
                        if (i == GameState.selected && (GameState.selected != 8 || GameState.soundOption != 1 || GameState.extraOption != 3)) {
                            Drawing.drawUnitIconDefault(163, rowY + 4, 41, 1);
                        }
                        final int textY = rowY + (GameState.fontMetrics[1] / 2 + 4);

                        final String text = i == GameState.selected ? Text.getText(GameState.menuItems[i]) : Text.getText(GameState.menuItems[i]);
                        GameState.drawText(GameState.screen, text, 26, textY, 2, 17, 0);

                        int textId = 0;
                        String optionText = "";
                        // Each row's value text is a base text id plus the current setting.
                        // Several rows switch to text 125 at one particular value: boardSize 6,
                        // soundOption 3, colorOption 2, speedOption 4 and extraOption 4.
                        switch (i) {
                            case 0: {
                                optionText = GameState.optionNames[GameState.optionIndex] + " " + Text.getText(102);
                                break;
                            }
                            case 1: {
                                textId = 135 + GameState.difficulty;
                                optionText = Text.getText(textId);
                                break;
                            }
                            case 2: {
                                textId = 234 + GameState.speed;
                                optionText = Text.getText(textId);
                                break;
                            }
                            case 3: {
                                textId = 126 + GameState.boardSize;
                                optionText = Text.getText(GameState.boardSize == 6 ? 125 : textId);
                                break;
                            }
                            case 4: {
                                textId = 141 + GameState.soundOption;
                                optionText = Text.getText(GameState.soundOption == 3 ? 125 : textId);
                                break;
                            }
                            case 5: {
                                textId = 144 + GameState.colorOption;
                                optionText = Text.getText(GameState.colorOption == 2 ? 125 : textId);
                                break;
                            }
                            case 6: {
                                textId = 146 + GameState.speedOption;
                                optionText = Text.getText(GameState.speedOption == 4 ? 125 : textId);
                                break;
                            }
                            case 7: {
                                // flagEnabled true shows text 250; false shows 251.
                                textId = 250 + (!GameState.flagEnabled ? 1 : 0);
                                optionText = Text.getText(textId);
                                break;
                            }
                            case 8: {
                                // extraOption 3 shows text 148, extraOption 4 shows text 125, and
                                // any other value shows 150 + extraOption.
                                textId = GameState.extraOption == 3 ? 148 : (GameState.extraOption != 4 ? 150 + GameState.extraOption : 125);
                                optionText = Text.getText(textId);
                                break;
                            }
                        }
                        GameState.drawText(GameState.screen, optionText, 163, textY, 2,
                                18, 0);
                    }
                }
                if (GameState.pageId != 120) {
                    GameScreen2.drawBanner(Text.getText(17), 0, 297, 240, 15, 2132310789);
                }
                if (GameState.dirty) {
                    GameState.dirty = false;
                    Drawing.drawTextPanel(Text.getText(1), true, GameState.pageId != 120);
                }
                Drawing.drawTextPanel(Text.getText(1), true, GameState.pageId !=
                        120);
                GameState.dirty = false;
                // First steps the row selection over rows entries with the (1, 16) pair and
                // wrapping on. Then the newly selected row's value is stepped with the (64, 4)
                // pair, with the last argument giving each value's range (difficulty has 6 values,
                // speed has 2).
                GameState.selected = Drawing.stepCursor(1, 16, GameState.selected, rows, true);
                if (GameState.selected == 0) {
                    // Changes to optionIndex and difficulty are followed by persistGame(true) on
                    // every frame those rows are selected, whether or not the value changed.
                    GameState.optionIndex = Drawing.stepCursor(64, 4, GameState.optionIndex, 5, false);
                    GameController.persistGame(true);
                }
                if (GameState.selected == 1) {
                    GameState.difficulty = Drawing.stepCursor(64, 4, GameState.difficulty, 6, false);
                    GameController.persistGame(true);
                } else if (GameState.selected == 2) {
                    GameState.speed = Drawing.stepCursor(64, 4, GameState.speed, 2, false);
                } else if (GameState.selected == 3) {
                    GameState.boardSize = Drawing.stepCursor(64, 4, GameState.boardSize, 7, false);
                } else if (GameState.selected == 4) {
                    GameState.soundOption = Drawing.stepCursor(64, 4, GameState.soundOption, 4, true);
                    // Choosing soundOption 1 forces extraOption to 3, and row 8 then refuses to
                    // step away from it.
                    if (GameState.soundOption == 1) {
                        GameState.extraOption = 3;
                    }
                } else if (GameState.selected == 5) {
                    GameState.colorOption = Drawing.stepCursor(64, 4, GameState.colorOption, 3, false);
                } else if (GameState.selected == 6) {
                    GameState.speedOption = Drawing.stepCursor(64, 4, GameState.speedOption, 5, false);
                } else if (GameState.selected == 7) {
                    // Toggles only when flag 64 or flag 4 is set, the same pair of flags that
                    // other rows use to step their values.
                    if (GameState.hasFlag(64) || GameState.hasFlag(4)) {
                        GameState.flagEnabled = GameState.flagEnabled ? false : true;
                    }
                } else if (GameState.selected == 8) {
                    if (GameState.soundOption == 1) {
                        GameState.extraOption = 3;
                    } else {
                        GameState.extraOption = Drawing.stepCursor(64, 4, GameState.extraOption, 5, false);
                    }
                }

                GameController.handleInput();
                break;
            }
            case 103:
                Screens.drawSelectScreen();
                break;
            case 104:
                Screens.drawVersusScreen();
                break;
            case 105:
                Screens.drawMainMenu();
                break;
            case 106:
                Screens.drawBattleStats();
                break;
            case 107:
                // Setting forceRedraw makes the next TileRenderer2.renderViewport repaint every
                // visible tile instead of only the newly exposed edges.
                GameState.forceRedraw = true;
                GameState.lastState = GameState.pendingState;
                CommandSender.send(50);
                break;
            case 108: {
                if (GameState.dirty) {
                    ScreenDrawer.drawBackground(true, false);
                    GameState.dirty = false;
                }
                if (!GameState.keepBackground) {
                    GameState.screen.setClip(0, 0, 240, 320);
                    GameController.refreshDisplay();
                }
                GameState.menuItems = new int[]{184, 185, 186, 0};
                drawMenuItems(GameState.screen, 115, 101, 4, GameState.selected, GameState.menuItems, 0, false);
                Drawing.drawTextPanel(Text.getText(11), true, true);
                GameController.handleInput();
                break;
            }
            case 109:
                if (GameState.dirty) {
                    ScreenDrawer.drawBackground(true, false);
                    if (!GameState.keepBackground) {
                        GameState.screen.setClip(0, 0, 240, 320);
                        GameController.refreshDisplay();
                    }
                }

                GameState.pageStep = 0;
                GameRenderer2.drawPartyStatus();
                if (GameState.dirty) {
                    Drawing.drawTextPanel(Text.getText(10), true, true);
                    GameState.dirty = false;
                }

                GameController.handleInput();
                break;
            case 110:
                Screens.drawConfirmScreen();
                break;
            case 111:
            case 122:
                GameController.handleInput();
                break;
            case 112: {
                GameController.refreshDisplay();
                ++GameState.animTick;
                // Shifts the text x by -2 to 2 pixels. animTick / 4 % 8 holds each offset for four
                // ticks, giving a 32-tick sway cycle.
                byte[] swayTable = new byte[]{0, 1, 2, 1, 0, -1, -2, -1};
                Drawing.drawTextPanel(Text.getText(237), false, true);
                String credits;
                // Text 44 is shown only when a save exists and resultKind is 0; otherwise 79 +
                // resultKind is shown.
                if (GameState.hasSave && GameState.resultKind == 0) {
                    credits = Text.getText(44);
                } else {
                    credits = Text.getText(79 + GameState.resultKind);
                }

                GameScreen2.drawBox(5, 96, 230, 128);
                GameState.drawText(Text.getText(453) + credits + Text.getText(454), 120 + swayTable[GameState.animTick / 4 % 8], 120, 20, 1, 2, 0, -1);
                GameController.handleInput();
                break;
            }
            case 113: {
                GameState.screen.setClip(0, 0, 240, 320);
                if (GameState.dirty) {
                    ScreenDrawer.drawBackground(true, false);
                    GameState.dirty = false;
                }

                GameController.refreshDisplay();
                if (GameState.showInfo && GameState.infoReady) {
                    // Wraps the message to 214 pixels. The y position subtracts half of lines
                    // times line height from 141, which centres the block vertically.
                    final String message = GameState.wrapText(Text.getText(347), 214);
                    GameUtils.countLines(message);
                    GameScreen2.drawSlot(5, 96, 230, 128, 0, 53);
                    Drawing.drawLabel(4, 81, Text.getText(236), 1, 0, 2, true);
                    GameState.drawText(message, 120, 141 - GameUtils.countLines(message) * GameState.fontMetrics[2] / 2, GameState.fontMetrics[2], 1, 2, 0, -1, false, true);
                    GameState.screen.setClip(0, 0, 240, 320);
                    CommandSender.send(1, GameState.playerName, 0);
                    // Adds 33 pixels to the label's measured width. The label is drawn right of
                    // centre at (240 + w) / 2 - 2 and the value icon left of centre at (240 - w) /
                    // 2 + 4, so the pair straddles the screen centre.
                    int labelWidth = GameController.measureText(GameState.labels[1], 2) + 21 + 4 + 2 + 6;
                    GameState.drawText(GameState.screen, GameState.labels[1], (240 + labelWidth >> 1) - 2, 206, 2, 20, 0);
                    GameState.drawValueIcon(GameState.screen, GameState.playerName, (240 - labelWidth >> 1) + 4, 199);
                } else {
                    GameScreen.drawHintIcons();
                }

                Drawing.drawTextPanel(Text.getText(236), false, true);
                GameController.handleInput();
                break;
            }
            case 114:
            case 126:
                if (GameState.dirty) {
                    ScreenDrawer.drawBackground(true, false);
                    GameState.dirty = false;
                }
                // hintId is reset before the drawing routines run, so the banner gains a hint
                // suffix only if one of them sets it again this frame.
                GameState.hintId = -1;
                GameController.refreshDisplay();
                // The result screen wins when rounds remain and a round has been played or a match
                // is forced. Tiles follow after three rounds, except in mode 2 or on screen 126.
                // Standings are shown in every other case.
                if (GameState.roundsLeft > 0 && (GameState.roundCount > 0 ||
                        GameState.forceMatch)) {
                    SwissPairing.drawResultScreen();
                } else if (GameState.roundCount >= 3 && GameState.mode != 2 && GameState.currentScreen != 126) {
                    GameScreen.drawTiles();
                } else {
                    SwissPairing.drawStandings();
                }
                String bannerText = Text.getText(14) +
                        "   " + (GameState.hintId != -1 ? Text.getText(GameState.hintId) : "");

                GameScreen2.drawBanner(bannerText, 0, 297,
                        240, GameState.fontMetrics[2] + 10, 2132310789);

                // Chooses text 5, 6 or 7: resultKind 2 gives 6, resultKind 3 or 4 gives 7, and
                // anything else gives 5.
                int panelOffset = GameState.resultKind == 2 ? 1 : (GameState.resultKind >= 3 && GameState.resultKind <= 4 ? 2 : 0);
                Drawing.drawTextPanel(Text.getText(5 + panelOffset), GameState.currentScreen == 114, GameState.mode != 6);
                GameController.handleInput();
                break;
            case 115:
                if (GameState.dirty) {
                    ScreenDrawer.drawBackground(true, false);
                    GameState.dirty = false;
                }

                if (!GameState.keepBackground) {
                    GameState.screen.setClip(0, 0, 240, 320);
                    GameController.refreshDisplay();
                }

                GameRenderer2.drawItemList();
                GameScreen2.drawBanner(Text.getText(14), 0, 297, 240, GameState.fontMetrics[2] + 10, 2132310789);
                Drawing.drawTextPanel(Text.getText(9), false, true);
                GameController.handleInput();
                break;
            case 116:
                if (GameState.dirty) {
                    ScreenDrawer.drawBackground(true, false);
                    GameState.dirty = false;
                }
                if (!GameState.keepBackground) {
                    GameState.screen.setClip(0, 0, 240, 320);
                    GameController.refreshDisplay();
                }

                GameRenderer2.drawItemList();
                // resultKind up to 2 shows text 6; above 2 shows text 7.
                Drawing.drawTextPanel(Text.getText(6 + (GameState.resultKind <= 2 ? 0 : 1)), true, true);
                GameController.handleInput();
                break;
            case 119:
                if (GameState.dirty) {
                    ScreenDrawer.drawBackground(true, false);
                    if (!GameState.keepBackground) {
                        GameState.screen.setClip(0, 0, 240, 320);
                        GameController.refreshDisplay();
                    }

                    Drawing.drawTextPanel(Text.getText(35), true, false);
                    GameState.dirty = false;
                }

                ScreenDrawer.drawStatusText(Text.getText(316), 35);
                GameController.handleInput();
                break;
            case 120:
                Screens.drawOptionMenu();
                break;
            case 121:
                if (GameState.dirty) {
                    GameState.screen.setClip(0, 0, 240, 320);
                    GameController.refreshDisplay();
                    Drawing.drawTextPanel(Text.getText(93), true, false);
                    GameState.dirty = false;
                }

                ScreenDrawer.drawStatusText(Text.getText(346), 92);
                GameController.handleInput();
                break;
            case 123:
                Screens.drawMessageBox();
                break;
            case 124: {
                // While loading, audio is played and the background is drawn with both flags true
                // every frame. The dirty branch runs only when not loading.
                if (GameState.loading) {
                    GameRenderer2.playCurrentAudio();
                    ScreenDrawer.drawBackground(true, true);
                } else if (GameState.dirty) {
                    ScreenDrawer.drawBackground(!GameState.keepBackground, GameState.keepBackground);
                    GameRenderer.updateWarning();
                    GameState.dirty = false;
                    if (!GameState.keepBackground) {
                        GameController.refreshDisplay();
                    }
                }

                // In session type 2, side 1 shows text 193 and any other side shows 194. Other
                // sessions show 192 + sideIndex.
                if (GameState.sessionType == 2) {
                    if (GameState.sideIndex == 1) {
                        Drawing.drawTextPanel(Text.getText(193), false, true);
                    } else {
                        Drawing.drawTextPanel(Text.getText(194), false, true);
                    }
                } else {
                    Drawing.drawTextPanel(Text.getText(192 + GameState.sideIndex), false, true);
                }

                GameState.menuItems = new int[]{234, 235};
                drawMenuItems(GameState.screen, 115, 101, 2, GameState.selected, GameState.menuItems, 0, false);
                GameController.handleInput();
                break;
            }
            case 125: {
                GameState.screen.setClip(0, 0, 240, 320);
                if (GameState.dirty) {
                    ScreenDrawer.drawBackground(true, false);
                    if (!GameState.keepBackground) {
                        GameController.refreshDisplay();
                    }
                }

                Drawing.drawBox(24, 81, 192, 180, 4, 8962934);
                GameState.drawPanel(24, 81, 192, 162, 4, 2003762994, true);
                Drawing.drawLabel(32, 241, Text.getText(79 + GameState.selected), 2, 0, 2, true);
                Drawing.drawUnitIcon(120, 245, 57, 1, 0);
                // timeLeft is reset to 92 on every frame this screen is drawn.
                GameState.timeLeft = 92;
                // slotInfo holds two ints per slot: a state at 2*n and a value at 2*n + 1. A state
                // of 1 shows the stored value; any other state shows wrapped text 252. Five slots
                // are stepped through, so ten ints are read.
                int slotEmpty = GameState.slotInfo[GameState.selected * 2] == 1 ? 0 : 1;

                if (slotEmpty == 1) {
                    GameState.screen.setColor(16777215);
                    final String message = GameState.wrapText(Text.getText(252), 180);
                    GameState.drawText(message, 120, 91, 9, 1, 2, 0, -1);
                } else {
                    CommandSender.send(0, GameState.slotInfo[GameState.selected * 2 + 1], 0);
                    final String label = GameState.labels[0] + " " + Text.getText(101);
                    GameState.drawValue(GameState.screen, GameState.slotInfo[GameState.selected * 2 + 1], 109, 91);
                    GameState.drawText(GameState.screen, label, 120, 109, 1, 2, 0);
                }

                Drawing.drawOverlay(GameState.selected, slotEmpty);
                if (GameState.hasFlag(64) || GameState.hasFlag(4)) {
                    // Wraps the selection over five slots, then sends command 0 with the newly
                    // selected slot's value.
                    GameState.selected = Drawing.stepCursor(64, 4, GameState.selected, 5, true);
                    CommandSender.send(0, GameState.slotInfo[GameState.selected * 2 + 1], 0);
                }

                if (GameState.dirty) {
                    Drawing.drawTextPanel(Text.getText(93), true, false);
                    GameState.dirty = false;
                }

                GameController.handleInput();
                break;
            }
            case 129: {
                // Variant 0 lists text ids 79 to 81, and variant 1 lists 82 and 83. For any other
                // variant, menuItems keeps whatever the last screen stored there.
                final int npcStateResultBase = GameState.variant == 0 ? 79 : 82;
                if (GameState.dirty) {
                    ScreenDrawer.drawBackground(true, false);
                    if (!GameState.keepBackground) {
                        GameState.screen.setClip(0, 0, 240, 320);
                        GameController.refreshDisplay();
                    }

                    if (GameState.variant == 0) {
                        GameState.menuItems = new int[]{npcStateResultBase, npcStateResultBase + 1, npcStateResultBase + 2};
                    } else if (GameState.variant == 1) {
                        GameState.menuItems = new int[]{npcStateResultBase, npcStateResultBase + 1};
                    }

                    drawMenuItems(GameState.screen, 120, 106, GameState.menuItems.length, GameState.selected, GameState.menuItems, 0, false);
                }

                Drawing.drawTextPanel(Text.getText(28 + GameState.variant), true, true);
                GameController.handleInput();
                break;
            }
            case 131: {
                if (GameState.dirty) {
                    ScreenDrawer.drawBackground(!GameState.keepBackground, GameState.keepBackground);
                    if (!GameState.keepBackground) {
                        GameController.refreshDisplay();
                    }

                    GameState.dirty = false;
                    Drawing.drawTextPanel(Text.getText(32), true, true);
                }
                GameState.menuItems = new int[]{96, 97, 98};
                drawMenuItems(GameState.screen, 120, 106, 3, GameState.selected, GameState.menuItems, 0, false);
                GameController.handleInput();
                // The selection is stepped after handleInput has run, over three entries with
                // wrapping on.
                GameState.selected = Drawing.stepCursor(1, 16, GameState.selected, 3, true);
                break;
            }
            case 132:
            case 180: {
                // The first set flag, in this order, picks the key code. If none is set the code
                // stays 0.
                int keyCode = 0;
                if (GameState.hasFlag(8448)) {
                    keyCode = 25;
                } else if (GameState.hasFlag(1)) {
                    keyCode = 21;
                } else if (GameState.hasFlag(16)) {
                    keyCode = 32;
                } else if (GameState.hasFlag(64)) {
                    keyCode = 23;
                } else if (GameState.hasFlag(4)) {
                    keyCode = 24;
                } else if (GameState.hasFlag(4096)) {
                    keyCode = 26;
                }

                if (MenuHelper.isKeyPressed(keyCode)) {
                    GameState.playEffect(14);
                }

                MenuHelper.drawMenu(GameState.screen);
                if (MenuHelper.getSelection() == 0) {
                    GameState.drawText(GameState.screen, Text.getText(317), 120, 140, 2, 2, 0);
                }
                break;
            }
            case 137:
                if (GameState.dirty) {
                    ScreenDrawer.drawBackground(true, false);
                    if (!GameState.keepBackground) {
                        GameState.screen.setClip(0, 0, 240, 320);
                        GameController.refreshDisplay();
                    }
                    Drawing.drawTextPanel(Text.getText(38), true, true);
                    GameState.dirty = false;
                }
                GameState.menuItems = new int[]{28, 29, 31, 32};
                // Four rows from y 86 land at 86, 122, 158 and 194.
                drawMenuItems(GameState.screen, 120, 86, GameState.menuItems.length, GameState.selected, GameState.menuItems, 0, false);
                GameScreen2.drawBanner(Text.getText(15), 0, 297, 240, GameState.fontMetrics[2] + 10, 2132310789);
                Drawing.drawTextPanel(Text.getText(38), true, true);
                GameController.handleInput();
                break;
            case 139: {
                if (GameState.dirty) {
                    ScreenDrawer.drawBackground(true, false);
                    GameState.dirty = false;
                }
                GameState.screen.setClip(0, 0, 240, 320);
                GameController.refreshDisplay();
                GameState.menuItems = new int[]{234, 235};
                // Passes an xOffset of 5, which moves the two labels 5 pixels right of the other
                // two-row menus.
                drawMenuItems(GameState.screen, 115, 101, 2, GameState.selected, GameState.menuItems, 5, false);
                Drawing.drawTextPanel(Text.getText(477), false, true);

                GameScreen2.drawBox(20, 196, 200, 88);

                String warningMessage = GameState.wrapText(Text.getText(461), 180);
                int warningMessageLinesCount = GameUtils.countLines(warningMessage);

                // Centres lines of 12 pixels on y 240. Example: three lines give 240 - 18 = 222.
                int warningMessageYOffset = 240 - warningMessageLinesCount * 12 / 2;
                GameState.drawText(warningMessage, 120, warningMessageYOffset, 12, 1, 2, 0, -1);
                GameController.handleInput();
                break;
            }
        }

        // Advances on every call, including values that match no case. This is the counter case
        // 101 compares with 1.
        ++GameState.tick;
    }
}
