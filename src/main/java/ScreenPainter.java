public final class ScreenPainter extends Game {
   public static void render() {
      redraw = true;
      ++frameCount;
      // During a transition the overlay frames are drawn instead of the screen. Because
      // transitionFrames goes from 0 up to 6 before the test fails, the overlay shows on six
      // calls, and the seventh call ends the transition.
      if (transitioning && transitionFrames <= 5) {
         ++transitionFrames;
         if (showTopFlag) {
            Resources.spriteBank.sprites.drawFrame(gfx, 14, 0, 320, 224, 0, 0);
         }

         if (showBottomFlag) {
            Resources.spriteBank.sprites.drawFrame(gfx, 15, 0, 0, 224, 0, 0);
         }
      } else {
         if (transitioning) {
            transitioning = false;
            transitionFrames = 0;
            showTopFlag = showBottomFlag = false;
            // This leaves render before the switch, so that frame draws no screen and does not
            // advance animClock.
            if (screen == 51 && skipIntro) {
               Ui.openScreen(6);
               skipIntro = false;
               return;
            }
         }

         String text;
         boolean soft;
         boolean andFlush;
         switch(screen) {
         case 51:
         case 503:
         case 600: {
            Requests.poll();
            // The -1 test is implied by the -2 test, so this branch runs only when pending is
            // exactly -2. It queues request 7 and skips drawing for this frame.
            if (screen == 600 && Requests.pending != -1 && Requests.pending == -2) {
               Requests.setPending(7, 1);
               break;
            }
            if (redraw) {
               // Every redraw-guarded block below depends on redraw, which is set true when render
               // starts. Its value also decides whether only the cursor row or the whole screen is
               // repainted.
               Ui.beginFrame(!compact, compact);
               // Each of bits 0..5 marks a stat where the row under the cursor is lower than the
               // selected row. A cleared mask means no comparison is shown.
               flagBits = 0;
               if (selected != -1 && screen != 600) {
                  // Each row of stats is 35 entries wide, so row 3 starts at index 105. statIdx
                  // picks the six compared fields within a row.
                  int cursorBase = 0 + (cursor * 35);
                  int selectedBase = 0 + (selected * 35);

                  for(int stat = 0; stat < 6; ++stat) {
                     if (stats[cursorBase + statIdx[stat]] < stats[selectedBase + statIdx[stat]]) {
                        // Only six bits are ever set, so the byte cast keeps every flag.
                        flagBits |= (byte)(1 << stat);
                     }
                  }
               }

               gfx.setClip(0, 0, 320, 224);
               Ui.drawBackground();
            }

            if (screen == 503) {
               Screens.showBonus();
            } else if (screen == 600) {
               Ui.drawAltTeamList();
            } else {
               Ui.drawTeamList();
            }

            if (tutorial && screen == 51) {
               text = label(609) + " - " + label(38);
               if (menuKind == 10) {
                  text = label(38);
               }

               drawFooter(text, 0, 208, 320, 16);
            } else if (screen == 51) {
               // Menu kind 10 shows an empty hint on this screen.
               setHint(menuKind == 10 ? "" : label(43) + " - " + label(570));
            } else if (phase != 7 && screen != 503) {
               setHint(label(570));
            }

            if (redraw) {
               redraw = false;
               soft = true;
               if (screen == 503) {
                  text = label(205);
                  andFlush = false;
               } else {
                  text = label(screen == 600 ? 317 : 29);
                  andFlush = !compact || screen == 600;
               }

               Ui.setSoftKeys(text, soft, andFlush);
            }

            // In phase 7 input is held back while a dialog is up, so a keypress does not reach
            // both the dialog and the list.
            if (phase == 7) {
               if (!Hud.hasDialog()) {
                  Input.handle();
               }
            } else {
               Input.handle();
            }
            break;
         }
         case 102:
         case 145: {
            // hoverIndex is cleared before drawing and again after input, so a hover from another
            // screen never carries into this one.
            hoverIndex = -1;
            if (redraw) {
               Ui.beginFrame(true, false);
               if (!compact) {
                  gfx.setClip(0, 0, 320, 224);
               }

               Ui.drawBackground();
            }

            // rows sets how many lines are laid out, and rowLimit sets how many lines the cursor
            // may reach. Phase 0 gives 8, other phases give 2, phases 6 to 8 add one, and variant
            // 120 or screen 145 force a fixed count.
            int rowLimit = phase == 0 ? 8 : 2;
            int rows = phase == 0 ? 8 : 2;
            if (phase == 6 || phase == 7 || phase == 8) {
               ++rowLimit;
               ++rows;
            }

            if (variant == 120) {
               rowLimit = rows = 2;
            }

            if (screen == 145) {
               rowLimit = rows = 3;
            }

            if (phase != 6 && phase != 7 && phase != 8) {
               // menuItems must have at least rows entries, and it is matched by index with
               // strings below. Phases 6 to 8 use three items, and the third of them is a toggle.
               menuItems = new int[]{353, 354, 355, 363, 359, 360, 361, 362};
            } else {
               menuItems = new int[]{353, 354, 226};
            }

            if (screen == 145) {
               menuItems = new int[]{356, 357, 358};
            }

            String[] strings;
            if (screen == 145) {
               strings = new String[3];
               // An option equal to its "off" value (6, 3) maps to the shared label 365. Otherwise
               // the label is an offset from a base: optI 2 gives 369, and optH 1 gives 383.
               strings[0] = label(optI == 6 ? 365 : 367 + optI);
               strings[1] = label(optH == 3 ? 365 : 382 + optH);
               strings[2] = label(optJ == 0 ? 386 : 387);
            } else {
               strings = new String[8];
               strings[0] = teamNames[teamIdx] + " " + label(337);
               strings[1] = label(376 + viewMode);
               // In phases 6 to 8 the third row shows the on/off toggle optG through the pair
               // 536/537, in place of optA.
               strings[2] = phase != 6 && phase != 7 && phase != 8 ? label(393 + optA) : label(536 + (optG ? 0 : 1));
               strings[3] = label(391 + optB);
               strings[4] = label(388 + optC);
               // optD 4 uses the shared label 365. Values 0 to 3 map to 397 to 400.
               strings[5] = label(optD == 4 ? 365 : 397 + optD);
               strings[6] = label(536 + (optF ? 0 : 1));
               // optE 3 has its own label 405. Values 0 to 2 map to 401 to 403.
               strings[7] = optE == 3 ? label(405) : label(401 + optE);
            }

            // This centres the panel around y 91. For 8 rows, top = 91 - 9*14/2 = 28, and the
            // panel is 8*17+30 = 166 high.
            int top = 91 - (rows + 1) * 14 / 2;
            if (redraw) {
               Ui.drawPanel(13, top, 294, rows * 17 + 30);
            }

            for(int item = 0; item < rows; ++item) {
               // Unless the whole screen is redrawn, only the cursor row is repainted, so the rest
               // of the panel keeps its earlier pixels.
               if (redraw || item == cursor) {
                  int x = top + 12 + item * 17;
                  if (item == cursor) {
                     Resources.spriteBank.sprites.drawFrame(gfx, 61, 0, 7, x - 2, 0, 0);
                  }

                  if (item == cursor) {
                     drawArrows(237, x + 2, 37, 7);
                  }

                  // bounds[1] is used as a line height here, so the text sits at half of it plus 4
                  // below the row top.
                  int textY = x + (bounds[1] / 2 + 4);
                  drawText(gfx, label(menuItems[item]), 58, textY - 2, 2, 17, 0);
                  drawText(gfx, strings[item], 237, textY - 2, 2, 18, 0);
               }
            }

            // Each row has its own hint, 601 + cursor. The toggle row in phases 6 to 8 uses hint
            // 633 in its place.
            int hintId = 601 + cursor;
            if ((phase == 6 || phase == 7 || phase == 8) && cursor == 2) {
               hintId = 633;
            }

            if (screen == 102) {
               if (variant == 120) {
                  drawFooter(label(hintId), 0, 208, 320, 16);
               } else {
                  drawFooter(label(hintId) + " - " + label(38), 0, 208, 320, 16);
               }
            } else {
               drawFooter(label(610) + " - " + label(38), 0, 208, 320, 16);
            }

            if (phase == 0 && rows < rowLimit) {
               drawArrows(160, top + rows * 17 / 2 + 23, rows * 17 / 2 + 1, 0);
            }

            if (redraw) {
               redraw = false;
               if (screen == 145) {
                  text = label(7);
                  soft = true;
                  andFlush = true;
               } else {
                  text = label(2);
                  soft = true;
                  andFlush = variant != 120;
               }

               Ui.setSoftKeys(text, soft, andFlush);
            }

            if (screen != 145) {
               // In phase 5 the last row cannot be reached by the cursor. Wrapping is on, so
               // moving past the end returns to row 0.
               cursor = navigate(1, 16, cursor, phase != 5 ? rowLimit : rowLimit - 1, true);
               if (cursor == 0) {
                  // Only the option under the cursor reacts to keys 64 and 4. The last argument of
                  // each call is the number of values, so teamIdx cycles through 0..4.
                  teamIdx = cycleOption(64, 4, teamIdx, 5, false, false);
               }

               if (cursor == 1) {
                  viewMode = cycleOption(64, 4, viewMode, 6, false, false);
               } else if (cursor != 2) {
                  if (cursor == 3) {
                     optB = cycleOption(64, 4, optB, 2, false, false);
                  } else if (cursor == 4) {
                     optC = cycleOption(64, 4, optC, 3, false, false);
                  } else if (cursor == 5) {
                     optD = cycleOption(64, 4, optD, 5, false, false);
                  } else if (cursor == 6) {
                     // This row flips optF once for either of the two keys.
                     if (isPressed(64) || isPressed(4)) {
                        optF = !optF;
                     }
                  } else if (cursor == 7) {
                     optE = cycleOption(64, 4, optE, 4, false, false);
                  }
               } else if (phase == 6 || phase == 7 || phase == 8) {
                  // The phase 6 to 8 toggle listens to key 68, not to the 64/4 pair used by the
                  // other rows.
                  if (isPressed(68)) {
                     optG = !optG;
                  }
               } else {
                  // Variant 200 allows only two values of optA, and the other variants allow four.
                  optA = cycleOption(64, 4, optA, variant == 200 ? 2 : 4, false, false);
               }
            }

            Input.handle();
            hoverIndex = -1;
            break;
         }
         case 103: {
            hoverIndex = -1;
            // acIndex of -1 means no extra action label. Branches below set it to 660 when that
            // action is offered.
            acIndex = -1;
            text = "";
            if (redraw) {
               Ui.beginFrame(true, false);
               flagBits = 0;
               if (!compact) {
                  gfx.setClip(0, 0, 320, 224);
               }

               // Bit n is set when side 0 rates higher than side 1 in rating ratingOrder[n]. This
               // is done only in phase 0, and only once a second side is chosen.
               if (slotSel > 0 && phase == 0) {
                  for(int rating = 0; rating < 6; ++rating) {
                     if (teamRatings[0][ratingOrder[rating]] > teamRatings[1][ratingOrder[rating]]) {
                        flagBits += 1 << rating;
                     }
                  }
               }

               Ui.drawBackground();
            } else if (inAction) {
               // While an action panel is open on a frame without a full redraw, only the panel
               // area is cleared.
               gfx.setClip(8, 38, 298, 94);
               Ui.drawBackground();
            }

            if (inAction) {
               // In phase 4, cursor 7 opens a two-line list of 8 slots per group. The other cases
               // open a four-line list whose group size depends on menuKind.
               if (cursor == 7 && phase == 4) {
                  Ui.drawPanel(37, 48, 246, 94);
                  Resources.spriteBank.sprites.drawFrame(gfx, 91, 0, 38, 38, 0, 0);
                  drawText(gfx, label(892), 160, 40, 2, 2, 0);
                  drawHighlightBar(160, 42, 80, 1, 0);
                  drawText(gfx, label(524), 138, 56, 2, 2, 5);
                  drawText(gfx, label(912), 247, 56, 2, 2, 5);

                  for(int line = scrollPos; line < 2 + scrollPos; ++line) {
                     // cursor picks the group of 8 slots, and line wraps within it. With cursor 2,
                     // line 9 gives slot 17.
                     int slot = line % 8 + 8 * cursor;
                     if (slot % 8 == selRow || slot == hoverIdx && hoverActive) {
                        // The selected row uses one colour and the hovered row another. When a row
                        // is both, the selected colour wins.
                        gfx.setColor(slot % 8 == selRow ? 5123203 : 2145452068);
                        gfx.fillRect(48, 70 + (line - scrollPos) * 15, 224, 15);
                     }

                     // The slot being edited blinks: its flag is hidden on 5 of every 10 animClock
                     // ticks.
                     if (slot != editIdx || animClock % 10 < 5) {
                        if (flagIds[slot] != -1) {
                           drawIcon(gfx, flagIds[slot], 48, 73 + (line - scrollPos) * 15);
                        } else {
                           // An empty slot gets a plain grey box. The clip is reset first so the
                           // fill is not cut by an earlier clip.
                           gfx.setClip(0, 0, 320, 224);
                           gfx.setColor(8947848);
                           gfx.fillRect(48, 73 + (line - scrollPos) * 15, 13, 10);
                        }

                        Hud.drawFlagOutline(gfx, 48, 73 + (line - scrollPos) * 15);
                     }

                     drawText(gfx, "" + (flagIds[slot] != -1 ? slotNames[slot] : label(938)), 138, 75 + (line - scrollPos) * 15, 2, 2, 0);
                     drawText(gfx, "" + (slot == editIdx ? label(913) : label(914)), 247, 75 + (line - scrollPos) * 15, 2, 2, 0);
                  }
               } else {
                  Ui.drawPanel(37, 48, 246, 96);
                  Resources.spriteBank.sprites.drawFrame(gfx, 91, 0, 38, 38, 0, 0);
                  if (menuKind != 5) {
                     // The header letter follows the cursor, so cursor 0 gives "A" and cursor 2
                     // gives "C".
                     drawText(gfx, label(menuKind > 3 && menuKind < 6 ? 65 : 485) + " " + (char)(65 + cursor), 160, 40, 2, 2, 0);
                  }

                  acIndex = 660;
                  drawText(gfx, label(524), 138, 56, 2, 2, 2);
                  drawText(gfx, label(912), 247, 56, 2, 2, 2);
                  int perGroup;
                  if (menuKind <= 3) {
                     perGroup = 4;
                  } else if (menuKind < 5) {
                     // For menu kind 4 the entries are split evenly into two groups, so 16 entries
                     // give 8 per group.
                     perGroup = entryCount >> 1;
                  } else if (menuKind == 5) {
                     // For menu kind 5 the group size comes from counts for the current group. A
                     // zero there would make the modulo below throw.
                     perGroup = counts[currentGroup];
                  } else {
                     perGroup = 8;
                  }

                  for(int line = scrollPos; line < 4 + scrollPos; ++line) {
                     // Same layout as the short list, with the group size perGroup. With perGroup
                     // 4 and cursor 1, line 5 gives slot 5.
                     int slot = line % perGroup + perGroup * cursor;
                     if (slot % perGroup == selRow || slot == hoverIdx && hoverActive) {
                        if (slot % perGroup == selRow) {
                           gfx.setColor(5123203);
                           gfx.fillRect(42, 70 + (line - scrollPos) * 15, 236, 15);
                        } else {
                           gfx.setColor(2145452068);
                           gfx.fillRect(42, 70 + (line - scrollPos) * 15, 236, 15);
                        }
                     }

                     if (slot != editIdx || animClock % 10 < 5) {
                        if (flagIds[slot] != -1) {
                           drawIcon(gfx, flagIds[slot], 53, 73 + (line - scrollPos) * 15);
                        } else {
                           gfx.setClip(0, 0, 320, 224);
                           gfx.setColor(8947848);
                           gfx.fillRect(53, 73 + (line - scrollPos) * 15, 13, 10);
                        }

                        Hud.drawFlagOutline(gfx, 53, 73 + (line - scrollPos) * 15);
                     }

                     drawText(gfx, "" + (flagIds[slot] != -1 ? slotNames[slot] : label(938)), 138, 75 + (line - scrollPos) * 15, 2, 2, 0);
                     drawText(gfx, "" + (slot == editIdx ? label(913) : label(914)), 247, 75 + (line - scrollPos) * 15, 2, 2, 0);
                  }

                  // Scroll arrows appear unless the list holds exactly four rows, which is all
                  // that fit on screen.
                  if (perGroup != 4 || counts[currentGroup] != 4 && menuKind == 5) {
                     drawArrows(58, 99, 31, 0);
                  }

                  if (menuKind != 5) {
                     drawArrows(160, 40, 80, 7);
                  }
               }
            } else if (Ui.isTallLayout()) {
               if (!hidden) {
                  gfx.setClip(0, 0, 320, 224);
                  // Slots are paged eight per page: slotPage 19 is page 2, column 3. The grid
                  // reads use (page << 3) + column.
                  int page = slotPage >> 3;
                  if (redraw) {
                     Ui.drawPanel(5, 36, 310, 162);
                     Ui.drawLine(5, 131, 311, 131);
                     Ui.drawLine(100, 36, 100, 131);
                     Ui.drawLine(5, 96, 100, 96);
                     Resources.spriteBank.sprites.drawFrame(gfx, 100, 0, 23, 27, 0, 0);
                     // slotPage 88 is the special cell shown while an opponent is set and subPhase
                     // is 0. It replaces the rating details with a single icon and label.
                     if (hasOpponent && subPhase == 0 && slotPage == 88) {
                        drawIcon(gfx, 205, 47, 61);
                        Hud.drawFlagOutlineColored(gfx, 47, 61, 5257064);
                        drawText(gfx, label(125), 53, 81, 2, 2, 0);
                     } else {
                        // Locked teams are drawn with icon -1, so their flag is not shown.
                        drawIcon(gfx, Screens.isLocked(sideTeams[0]) ? -1 : sideTeams[0], 47, 61);
                        Hud.drawFlagOutlineColored(gfx, 47, 61, 5257064);
                        int rating = Hud.sideRating(0);
                        String cellText = cellName(grid[row][slotPage]);
                        drawNumber(28, 107, rating, 5);
                        gfx.setClip(0, 0, 320, 224);
                        drawText(gfx, cellText, 53, 81, 2, 2, 0);
                        drawText(gfx, labels[0], 55, 121, 2, 2, 0);
                        Ui.drawChartGrid(206, 86, 18);
                        drawRatingChart(206, 86, 2, teamRatings[0], 0, 1, 197631);
                     }
                  }

                  if (hasOpponent && subPhase == 0 && slotPage == 88) {
                     drawText(gfx, label(125), 160, 32, 2, 2, 0);
                  } else if (special) {
                     drawText(gfx, label(485), 160, 32, 2, 2, 0);
                  } else {
                     // Pages above 14 fall back to the first page title, 896.
                     drawText(gfx, label(896 + (page > 14 ? 0 : page)), 160, 32, 2, 2, 0);
                  }

                  // The highlight bar appears only once more than 7 time units have passed since
                  // timeStart.
                  if (time - timeStart > 7) {
                     drawHighlightBar(160, 30, 107, 10, 1);
                  }

                  if (redraw) {
                     if (hasOpponent && subPhase == 0 && slotPage == 88) {
                        drawIcon(gfx, 205, 27, 138);
                        Hud.drawFlagOutlineColored(gfx, 27, 138, 5257064);
                     } else {
                        for(int gridRow = 0; gridRow < 4; ++gridRow) {
                           for(int gridCol = 0; gridCol < 8; ++gridCol) {
                              short cell;
                              // -1 marks an empty grid cell. Empty cells get neither an icon nor
                              // an outline.
                              if ((cell = grid[gridRow][(page << 3) + gridCol]) != -1) {
                                 drawIcon(gfx, Screens.isLocked(cell) ? -1 : (int)cell, 27 + gridCol * 36, 138 + gridRow * 14);
                                 Hud.drawFlagOutlineColored(gfx, 27 + gridCol * 36, 138 + gridRow * 14, 5257064);
                              }
                           }
                        }
                     }
                  }

                  int frames = Resources.spriteBank.sprites.getFrameCount(37);
                  // The cursor blinks: it is hidden on one of every 7 animClock ticks. It is not
                  // drawn at all once slotSel reaches 2.
                  if (slotSel < 2 && animClock % 7 < 6) {
                     // The cursor sprite is placed over the grid cell at column slotPage % 8 and
                     // row row, 36 by 14 pixels apart, shifted by the sprite's border.
                     Resources.spriteBank.sprites.drawFrame(gfx, slotSel == 0 ? 37 : 39, animClock % frames, 27 + (slotPage % 8 * 36) - 2, 136 + (row * 14) - 1, 0, 0);
                  }
               }
            } else {
               gfx.setClip(0, 0, 320, 224);
               int page = slotPage >> 3;
               if (redraw) {
                  Ui.drawPanel(5, 19, 310, 97);
                  if (!hasOpponent || subPhase != 0) {
                     Resources.spriteBank.sprites.drawFrame(gfx, 27, 0, 159, 36, 0, 0);
                  }

                  if (hasOpponent && subPhase == 0 && slotPage == 88) {
                     Ui.drawFramedPanel(5, 117, 310, 84, 15, 61);
                     drawIcon(gfx, 205, 54, 26);
                     Hud.drawFlagOutline(gfx, 54, 26);
                     drawText(gfx, label(125), 60, 39, 2, 2, 0);
                  } else {
                     // Two sides are drawn only in phase 0, outside game modes 2 and 6, and either
                     // with no opponent or while switching in subPhase 0. Otherwise only side 0 is
                     // drawn.
                     int sides = phase == 0 && gameMode != 2 && gameMode != 6 && (!hasOpponent || subPhase == 0 && switching) ? 2 : 1;

                     for(int side = 0; side < sides; ++side) {
                        if (switching) {
                           // While switching, slotSel is forced to 1 so that side 1 draws as
                           // chosen. It is set back to 0 after each side, so code after this loop
                           // sees slotSel 0.
                           slotSel = 1;
                        }

                        // Before the second side is chosen, its flag box is blanked and its name,
                        // rating and label are replaced with placeholder labels.
                        if (slotSel == 0 && side == 1) {
                           gfx.setColor(0);
                           gfx.fillRect(253, 26, 13, 10);
                        } else {
                           drawIcon(gfx, Screens.isLocked(sideTeams[side]) ? -1 : sideTeams[side], side == 0 ? 54 : 253, 26);
                        }

                        Hud.drawFlagOutlineColored(gfx, side == 0 ? 54 : 253, 26, 5257064);
                        // The two sides sit 198 pixels apart, so side 0 is drawn at x 35 and side
                        // 1 at x 233.
                        drawNumber(35 + side * 198, 50, slotSel == 0 && side == 1 ? 0 : Hud.sideRating(side), 5);
                        gfx.setClip(0, 0, 320, 224);
                        drawText(gfx, slotSel == 0 && side == 1 ? label(939) : sideNames[side], side == 0 ? 60 : 260, 39, 2, 2, 0);
                        drawText(gfx, slotSel == 0 && side == 1 ? label(937) : labels[side], 61 + side * 198, 62, 2, 2, 0);
                        if (switching) {
                           slotSel = 0;
                        }
                     }

                     Ui.drawChartGrid(159, 84, 18);
                     if (phase == 0 || hasOpponent && subPhase == 0 && switching) {
                        drawRatingChart(159, 84, 2, teamRatings[0], 0, 1, 197631);
                        if (slotSel > 0 || hasOpponent && subPhase == 0 && switching) {
                           drawRatingChart(159, 84, 2, teamRatings[1], 0, 2, 2145452068);
                        }
                     }

                     // Because subPhase 0 appears on its own in this test, the later parts of the
                     // condition never change the result.
                     if (phase == 1 || phase == 2 || phase == 4 || phase == 6 || phase == 7 || phase == 5 || subPhase == 0 || subPhase == 0 && slotPage != 88) {
                        drawRatingChart(159, 84, 2, teamRatings[0], 0, 1, 197631);
                     }

                     Ui.drawFramedPanel(5, 117, 310, 84, 15, 100);
                  }
               }

               if (hasOpponent && subPhase == 0 && slotPage == 88) {
                  drawText(gfx, label(125), 160, 128, 2, 2, 0);
               } else {
                  drawText(gfx, label(896 + (page > 14 ? 0 : page)), 160, 127, 2, 2, 0);
               }

               if (time - timeStart > 7) {
                  drawHighlightBar(160, 126, 107, 10, 1);
               }

               if (redraw) {
                  if (hasOpponent && subPhase == 0 && slotPage == 88) {
                     drawIcon(gfx, 205, 27, 144);
                     Hud.drawFlagOutlineColored(gfx, 27, 144, 5257064);
                  } else {
                     for(int gridRow = 0; gridRow < 4; ++gridRow) {
                        for(int gridCol = 0; gridCol < 8; ++gridCol) {
                           short cell;
                           if ((cell = grid[gridRow][(page << 3) + gridCol]) != -1) {
                              drawIcon(gfx, Screens.isLocked(cell) ? -1 : (int)cell, 27 + gridCol * 36, 144 + gridRow * 14);
                              Hud.drawFlagOutlineColored(gfx, 27 + gridCol * 36, 144 + gridRow * 14, 5257064);
                           }
                        }
                     }

                     gfx.setClip(0, 0, 320, 224);
                     gfx.setColor(0);

                     for(int side = 0; side < 2; ++side) {
                        // pickedCells holds a (row, column) pair per side: [side*2] is the row and
                        // [side*2+1] is the column. The marks are drawn only when side 0's pick is
                        // on the page being shown.
                        if (slotSel > side && pickedCells[1] / 8 == slotPage / 8) {
                           // Two nested rectangles, 1 and 2 pixels out, form a double frame around
                           // the picked cell.
                           gfx.drawRect(27 + pickedCells[(side << 1) + 1] % 8 * 36 - 1, 144 + pickedCells[side << 1] % 8 * 14 - 1, 14, 11);
                           gfx.drawRect(27 + pickedCells[(side << 1) + 1] % 8 * 36 - 2, 144 + pickedCells[side << 1] % 8 * 14 - 2, 16, 13);
                        }
                     }
                  }
               }

               int frames = Resources.spriteBank.sprites.getFrameCount(37);
               if (slotSel < 2 && animClock % 7 < 6) {
                  // The sprite switches from 37 to 39 once the first side is chosen, unless
                  // firstSideOnly keeps the first-side sprite.
                  Resources.spriteBank.sprites.drawFrame(gfx, slotSel != 0 && !firstSideOnly ? 39 : 37, animClock % frames, 27 + (slotPage % 8 * 36) - 2, 142 + (row * 14) - 1, 0, 0);
               }
            }

            short selectedCell = grid[row][slotPage];
            if (phase == 0 || menuKind == 0) {
               text = text + sideNames[firstSideOnly ? 0 : slotSel] + ":" + label(927);

               for(int attr = 0; attr < 3; ++attr) {
                  // attributeTable holds three signed bytes per cell. Adding 256 to negative
                  // values shows them as 0..255, so -56 shows as 200.
                  text = text + (attributeTable[selectedCell * 3 + attr] + (attributeTable[selectedCell * 3 + attr] < 0 ? 256 : 0)) + label(927) + label(attr + 562) + label(928);
               }
            }

            if ((phase == 1 || phase == 2 || phase == 4) && menuKind != 0 && menuKind != 6) {
               acIndex = 660;
            }

            // Key state 40 gives a locked team a "locked" message in place of the usual action
            // text.
            if (keyState == 40) {
               if (Screens.isLocked(sideTeams[slotSel])) {
                  text = sideNames[slotSel] + label(858) + "    " + label(581);
               } else {
                  text = (phase == 2 ? "" : label(581)) + "   " + (acIndex != -1 ? label(acIndex) : "") + text;
               }
            } else if (inAction) {
               text = (acIndex != -1 ? label(acIndex) : "") + text;
            } else if (menuKind != 5 && menuKind != 2) {
               text = label(581) + "   " + (acIndex != -1 ? label(acIndex) : "") + text;
            } else {
               text = "   " + label(570);
            }

            // These cases replace the footer text built above. Phases 1, 2 and 4 show the 581
            // label only when no action panel is open and the 7-unit delay has passed.
            if (special) {
               text = label(570);
            } else if (phase != 1 && phase != 2 && phase != 4) {
               if (phase == 8) {
                  text = label(570) + " " + label(583) + " " + label(581);
               }
            } else {
               text = label(583) + " " + (!inAction && time - timeStart > 7 ? label(581) : "") + " " + (acIndex != -1 ? label(acIndex) : "");
            }

            if (!hidden) {
               drawFooter(text, 0, 208, 320, 16);
            }

            if (redraw) {
               // The confirming soft key is enabled only when the cell under the cursor is not
               // locked.
               Ui.setSoftKeys(label(3), true, !Screens.isLocked(grid[row][slotPage]));
               redraw = false;
            }

            // Input goes to this screen only when no popup, prompt or dialog is showing. The
            // selection is updated every frame either way.
            if (!Hud.hasPopup() && !Hud.hasPrompt() && !Hud.hasDialog()) {
               Input.handle();
            }

            Screens.updateSelection();
            break;
         }
         case 104: {
            hoverIndex = -1;
            if (redraw) {
               Ui.beginFrame(true, false);
               if (!compact) {
                  gfx.setClip(0, 0, 320, 224);
                  Ui.drawBackground();
               }

               Ui.drawPanel(5, 30, 310, 82);
               int left = Team.leftSide;
               int right = Team.rightSide;
               drawText(gfx, sideNames[Team.leftSide], 78, 53, 2, 2, 0);
               // Team.leftSide is 0 or 1, so 1 - leftSide indexes the other side.
               drawText(gfx, sideNames[1 - Team.leftSide], 240, 53, 2, 2, 0);
               // Phase 0 indexes flags by team directly. Other phases go through flagIds.
               drawIcon(gfx, phase == 0 ? sideTeams[Team.leftSide] : (int)flagIds[sideTeams[Team.leftSide]], 72, 38);
               drawIcon(gfx, phase == 0 ? sideTeams[1 - Team.leftSide] : (int)flagIds[sideTeams[1 - Team.leftSide]], 235, 38);
               Hud.drawFlagOutlineColored(gfx, 72, 38, 5257064);
               Hud.drawFlagOutlineColored(gfx, 235, 38, 5257064);
               Resources.spriteBank.sprites.drawFrame(gfx, 27, 0, 160, 48, 0, 0);
               drawNumber(55, 65, Hud.sideRating(left), 5);
               drawNumber(215, 65, Hud.sideRating(right), 5);

               for(int side = 0; side < 2; ++side) {
                  // (side << 1) - 1 is -1 or +1, which places the two columns at x 79 and x 241.
                  drawText(gfx, label(339), 160 + (((side << 1) - 1) * 81), 77, 1, 2, 0);
                  // levelOf turns ratings 6 and 7 into offsets from labels 340 and 344.
                  drawText(gfx, label(340 + Hud.levelOf(teamRatings[side][6], 6)), 160 + (((side << 1) - 1) * 81), 87, 2, 2, 0);
                  drawParagraph(wrapText(label(344 + Hud.levelOf(teamRatings[side][7], 7)), 138), 160 + (((side << 1) - 1) * 81), 97, 11, 2, 0, -1, false, true);
               }

               gfx.setClip(0, 0, 320, 224);
               Ui.drawFramedPanel(5, 122, 310, 71, 15, 100);
            }

            drawHighlightBar(160, 132, 118, 7, 1);
            // When sides are swapped, the two digits of sideChoice (/2 and %2) trade columns.
            drawText(gfx, label(450 + (sidesSwapped ? sideChoice / 2 : sideChoice % 2)), 95, 135, 2, 17, 0);
            drawText(gfx, label(450 + (sidesSwapped ? sideChoice % 2 : sideChoice / 2)), 225, 135, 2, 20, 0);
            gfx.drawImage(image, 120 - (image.getWidth() >> 1), 168, 6);
            gfx.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 2, 200 - (image.getWidth() >> 1) - 2, 150, 0);
            gfx.setClip(0, 0, 320, 224);
            // actorB is updated once, then drawn twice facing opposite ways, one for each side's
            // kit.
            Resources.actorB.active = true;
            Resources.actorB.update();
            Resources.actorB.setAnimation(293, false);
            Resources.actorB.sprites.drawAnimated(gfx, 120, 179, Resources.actorB.mirrored, Resources.actorB.animFrame, Resources.actorB.animTime, Team.leftSide);
            Resources.actorB.sprites.drawAnimated(gfx, 200, 179, !Resources.actorB.mirrored, Resources.actorB.animFrame, Resources.actorB.animTime, Team.rightSide);
            drawFooter(label(40) + " - " + label(38), 0, 208, 320, 16);
            if (redraw) {
               redraw = false;
               Ui.setSoftKeys(label(6), true, true);
            }

            Input.handle();
            hoverIndex = -1;
            break;
         }
         case 105: {
            hoverIndex = -1;
            Team team = Team.playerA;
            if (redraw) {
               if (!compact) {
                  gfx.setClip(0, 0, 320, 224);
                  Ui.drawBackground();
               }

               Ui.drawBackground();
               Ui.drawFramedPanel(29, 38, 261, 71, 0, 100);
               int nameWidth = Hud.textWidth(sideNames[0], 2);
               drawText(gfx, sideNames[0], 160, 33, 2, 2, 0);
               if (images[0] != null) {
                  // Saved flag images are used only when images[0] is set. Otherwise a custom flag
                  // is built.
                  drawIcon(gfx, phase != 0 && subPhase != 0 && subPhase != 1 && (phase != 7 || !headerText.equals("")) ? (int)flagIds[sideTeams[0]] : sideTeams[0], 160 - nameWidth - 15, 32);
               } else {
                  drawCustomFlag(0, 160 - nameWidth - 15, 32);
               }

               int frame;
               // Formation levels of 5 or 6 give frame 3, which draws nothing. Levels 9 and 10
               // give frame 5.
               if ((frame = 3 + (levels[team.formation] - 5 >> 1)) != 3 && cursor == 1) {
                  Resources.actorA.sprites.drawFrame(gfx, frame, 0, 160, 190, 0, 0);
               }

               if (cursor == 2 && Team.strategies[0] != 0) {
                  // Strategy 0 draws no sprite. Strategy n uses frame 54 + n.
                  Resources.spriteBank.sprites.drawFrame(gfx, 55 + Team.strategies[0] - 1, 0, 160, 122, 0, 0);
               }

               Resources.spriteBank.sprites.drawFrame(gfx, 17, 0, 160, 149, 0, 0);
               Ui.drawPitch(138, 70, 44, 158, true);

               for(int index = 0; index < 11; ++index) {
                  Entity player;
                  int rank;
                  // Players of rank 1 are plotted two pixels to the right. plotPlayer sets pitchX
                  // and pitchY, which the marker below reads.
                  if ((rank = (player = team.players[index]).rank) == 1) {
                     Ui.plotPlayer(player.x + 2, player.y, true);
                  } else {
                     Ui.plotPlayer(player.x, player.y, true);
                  }

                  // Only players with status 0 get a marker.
                  if (team.players[index].status == 0) {
                     drawPlayerMarker(pitchX, pitchY, rank, false);
                  }
               }
            }

            for(int line = 0; line < 3; ++line) {
               int y = 58 + (line * 17);
               text = "";
               switch(line) {
               case 0:
                  text = label(498);
                  break;
               case 1:
                  text = label(30);
                  break;
               case 2:
                  text = label(31);
               }

               if (line == cursor && phase != 7) {
                  Resources.spriteBank.sprites.drawFrame(gfx, 77, 0, 32, y - 3, 0, 0);
               }

               drawText(gfx, text, 94, y, 2, 2, 0);
               if (phase != 7) {
                  if (line == cursor) {
                     drawHighlightBar(214, y - 1, 30, 7, 1);
                  } else {
                     drawPlainBar(214, y - 1, 30, 1, 2, false);
                  }
               }

               if (line == 0) {
                  text = labels[0];
               } else if (line == 1) {
                  text = label(454 + tactics[0]);
               } else if (line == 2) {
                  text = label(33 + Team.strategies[0]);
               }

               drawText(gfx, text, 214, y, 2, 2, 0);
            }

            if (phase != 7) {
               drawFooter(label(42) + (compact ? "" : " - " + label(38)), 0, 208, 320, 16);
            }

            if (redraw) {
               redraw = false;
               Ui.setSoftKeys(label(462), true, !compact);
            }

            Input.handle();
            break;
         }
         case 106: {
            acIndex = -1;
            Screens.prepareStats();
            if (redraw) {
               Ui.beginFrame(true, false);
               gfx.setClip(0, 0, 320, 224);
            } else {
               // Without a full redraw, only the stats column area is cleared. The panels below
               // are drawn every frame.
               gfx.setClip(80, 28, 164, 177);
            }

            Ui.drawBackground();
            gfx.setClip(0, 0, 320, 224);
            Ui.fillPanel(30, 25, 260, 173, 394770, true);
            gfx.setColor(1181221);
            gfx.fillRect(33, 28, 254, 55);
            Ui.drawLine(30, 53, 287, 53);
            Ui.drawLine(30, 83, 287, 83);
            if (!limitedMode && !customTeams) {
               acIndex = 659;
            }

            if (altStatsView) {
               Ui.drawSummary();
            } else {
               int leftFlag = phase == 0 ? sideTeams[Team.leftSide] : (int)flagIds[sideTeams[Team.leftSide]];
               if (redraw) {
                  if (customTeams) {
                     drawCustomFlagScaled(Team.leftSide, 54, 32, 8);
                     drawText(gfx, customTeamNames[Team.leftSide], 62, 44 + fontOffsets[1] - 1, 1, 2, 0);
                  } else {
                     drawIcon(gfx, leftFlag, 54, 30);
                     Hud.drawFlagOutlineColored(gfx, 54, 30, 5257064);
                     drawText(gfx, flagNames[leftFlag], 62, 44 + fontOffsets[1] - 1 - 2, 1, 2, 0);
                  }

                  int rightFlag = phase == 0 ? sideTeams[Team.rightSide] : (int)flagIds[sideTeams[Team.rightSide]];
                  if (customTeams) {
                     drawCustomFlagScaled(Team.rightSide, 252, 32, 8);
                     drawText(gfx, customTeamNames[Team.rightSide], 258, 44 + fontOffsets[1] - 1, 1, 2, 0);
                  } else {
                     drawIcon(gfx, rightFlag, 252, 30);
                     Hud.drawFlagOutline(gfx, 252, 30);
                     drawText(gfx, flagNames[rightFlag], 258, 44 + fontOffsets[1] - 1 - 2, 1, 2, 0);
                  }

                  drawText(gfx, "" + (sidesSwapped ? Team.playerA.goals : Team.playerB.goals) + " " + label(931) + " " + (sidesSwapped ? Team.playerB.goals : Team.playerA.goals), 150, 34 + fontOffsets[0] + 1 - 3, 0, 2, 0);
               }

               // In phase 7, the score-only view leaves the case early and skips the statistics
               // and event lists.
               if (scoreOnly && phase == 7) {
                  Screens.drawScoreBoard(0, 80, 39, 160);
                  if (redraw) {
                     Ui.setSoftKeys(label(13), false, true);
                  }

                  redraw = false;
                  Input.handle();
                  hoverIndex = -1;
                  break;
               }

               int rowCount;
               // resultState 100 shows the 10 statistic rows only. A goal total above 100 uses 110
               // rows. Otherwise the event rows come first and are skipped.
               if (resultState == 100) {
                  rowCount = 10;
               } else if (Team.playerA.goals + Team.playerB.goals > 100) {
                  rowCount = 110;
               } else {
                  rowCount = 10 + eventCount;
               }

               // Limited mode drops the 10 statistic rows.
               if (limitedMode) {
                  rowCount -= 10;
               }

               int eventTotal = eventCount;
               statsTop = 89;

               // the first eventTotal rows are skipped, the rest show one match statistic each
               for(int rowIndex = 0; rowIndex < rowCount; ++rowIndex) {
                  int stat = rowIndex - eventTotal;
                  if (rowIndex >= eventTotal) {
                     String name = label(stat + 552);
                     int leftValue = matchStats[Team.leftSide][stat];
                     int rightValue = matchStats[Team.rightSide][stat];
                     if (stat == 9) {
                        // Stat 9 is shown as the percentage of stat 9 over stat 11 for each side,
                        // for example 3 of 12 gives 25. It shows 0 when stat 11 is 0.
                        leftValue = matchStats[Team.leftSide][stat + 2] == 0 ? 0 : 100 * matchStats[Team.leftSide][stat] / matchStats[Team.leftSide][stat + 2];
                        rightValue = matchStats[Team.rightSide][stat + 2] == 0 ? 0 : 100 * matchStats[Team.rightSide][stat] / matchStats[Team.rightSide][stat + 2];
                     }

                     // The lower value is coloured 4 and the higher 7, with stats 4 to 7 the other
                     // way round. Equal values use colour 0 on both sides.
                     int leftColor = leftValue < rightValue ? 4 : 7;
                     if (stat == 4 || stat == 5 || stat == 6 || stat == 7) {
                        leftColor = leftValue > rightValue ? 4 : 7;
                     }

                     // Stats above 7 are percentages. Each stat row is 10 pixels below the one
                     // before, starting at statsTop.
                     drawText(gfx, "" + leftValue + (stat > 7 ? "%" : " "), 40, statsTop + (stat * 10), 2, 1, leftValue != rightValue ? leftColor : 0);
                     int rightColor = leftValue > rightValue ? 4 : 7;
                     if (stat == 4 || stat == 5 || stat == 6 || stat == 7) {
                        rightColor = leftValue < rightValue ? 4 : 7;
                     }

                     drawText(gfx, "" + rightValue + (stat > 7 ? "%" : " "), 280, statsTop + (stat * 10), 2, 4, leftValue != rightValue ? rightColor : 0);
                     drawText(gfx, name, 160, statsTop + (stat * 10), 2, 2, 0);
                  }
               }

               // pairs of (side, player) that took part in at least one event
               int[] scorers = new int[eventTotal << 1];
               int[][] eventMasks = new int[2][];
               eventMasks[0] = new int[squadSizes[0]];
               eventMasks[1] = new int[squadSizes[1]];

               for(int side = 0; side < 2; ++side) {
                  for(int index = 0; index < squadSizes[side]; ++index) {
                     eventMasks[side][index] = 0;
                  }
               }

               int scorerCount = 0;

               for(int event = 0; event < eventTotal; ++event) {
                  // Each event takes 6 bytes: [1] is the player id, [2] is the side, and [3] is
                  // the minute, with -1 and -2 as special markers. When [0] differs from [2], the
                  // event is marked with label 889.
                  byte side = eventLog[event * 6 + 2];

                  for(int index = 0; index < squadSizes[side]; ++index) {
                     // Each side's block in stats is 1050 entries, 30 players of 35 fields, and
                     // field 30 is the player id.
                     if (eventLog[event * 6 + 1] == stats[side * 1050 + index * 35 + 30]) {
                        boolean found = false;

                        // scorerCount counts array slots, two per player, so half of it is the
                        // number of players found.
                        for(int known = 0; known < scorerCount >> 1; ++known) {
                           if (scorers[(known << 1) + 1] == index && scorers[known * 2] == side) {
                              found = true;
                              break;
                           }
                        }

                        if (!found) {
                           scorers[scorerCount] = side;
                           scorers[scorerCount + 1] = index;
                           scorerCount += 2;
                        }

                        // Each event is one bit of an int, so only the first 32 events can be told
                        // apart. Java masks the shift count to 5 bits.
                        eventMasks[side][index] |= 1 << event;
                     }
                  }
               }

               int listX = 38;
               int listY = 61;
               overflow = false;
               if (scorerCount > 0 && !limitedMode && expandedEvents) {
                  listX = 40;
                  listY = 62;
                  gfx.setClip(0, 0, 320, 224);
                  Ui.fillPanel(22, 52, 276, 138, 394770, true);
                  gfx.setColor(5257064);
                  gfx.drawLine(160, 55, 160, 187);
               }

               int[] linesPerSide = new int[]{0, 0};
               if (!limitedMode) {
                  for(int scorer = 0; scorer < scorerCount >> 1; ++scorer) {
                     StringBuffer stringBuffer = new StringBuffer();
                     int mask = eventMasks[scorers[scorer << 1]][scorers[(scorer << 1) + 1]];

                     // Events are read from last to first and each is inserted at the front, so
                     // the text reads in order. When the line is full, "..." replaces the earliest
                     // events.
                     for(int event = eventTotal - 1; event >= 0; --event) {
                        if ((1 << event & mask) != 0) {
                           text = "";
                           // -2 prints no minute, -1 prints only the apostrophe, and both add
                           // label 1081.
                           if (eventLog[event * 6 + 3] != -2) {
                              if (eventLog[event * 6 + 3] == -1) {
                                 text = text + "'";
                              } else {
                                 text = text + eventLog[event * 6 + 3] + "'";
                              }
                           }

                           if (eventLog[event * 6 + 3] == -2 || eventLog[event * 6 + 3] == -1) {
                              text = text + label(1081);
                           }

                           if (eventLog[event * 6] != eventLog[event * 6 + 2]) {
                              text = text + "(" + label(889) + ")";
                           }

                           if (!Util.fitsWithin(stringBuffer, text, 2)) {
                              stringBuffer.insert(0, "...");
                              break;
                           }

                           stringBuffer.insert(0, text);
                        }
                     }

                     String shortName = Util.truncate(playerNames[scorers[scorer << 1]][scorers[(scorer << 1) + 1]], 2);
                     // Without expanded events, each side shows at most two names, since listY +
                     // (n+1)*10 <= listY + 20 means n <= 1.
                     if (listY + (linesPerSide[scorers[scorer << 1]] + 1) * 10 <= listY + 30 - 10 || expandedEvents) {
                        drawText(gfx, shortName + " (" + stringBuffer.toString() + ")", listX + (scorers[scorer << 1] == Team.rightSide ? 244 : 0), listY + (linesPerSide[scorers[scorer << 1]] * 10), 2, scorers[scorer << 1] == Team.rightSide ? 4 : 1, 0);
                     }

                     // A third name on either side sets overflow, which draws the marker bar
                     // below.
                     if (listY + (linesPerSide[scorers[scorer << 1]] + 1) * 10 > listY + 30 - 6) {
                        overflow = true;
                     }

                     ++linesPerSide[scorers[scorer << 1]];
                  }
               }
            }

            if (!altStatsView && overflow) {
               drawHighlightBar(160, 112, 145, 1, 1);
            }

            drawFooter(acIndex != -1 ? label(acIndex) + " - " + label(38) : label(38), 0, 208, 320, 16);
            if (phase == 6 && !altStatsView) {
               int tickerY;
               // A negative rewardTick delays the ticker. After that it slides down one pixel per
               // frame, up to tick 19.
               if (++rewardTick < 0) {
                  tickerY = 157;
               } else {
                  tickerY = 157 + rewardTick;
               }

               int total;
               // The shown balance grows by reward/50 each step and stops at 65000. For example,
               // reward 500 at step 10 adds 100.
               if ((total = balance + (reward * rewardProgress / 50)) >= 65000) {
                  total = 65000;
               }

               String amount = Screens.formatMoney(total);
               int amountWidth = Hud.textWidth(amount, 2);
               // The panel is sized to the amount plus an icon of 15 and margins, and sits at the
               // right edge.
               int iconX = 317 - amountWidth - 3 - 15;
               int boxWidth = amountWidth + 11 + 15;
               Ui.drawPanel(320 - boxWidth, 190, boxWidth, 15);
               if (rewardTick >= 19) {
                  rewardTick = 19;
               } else if (total < 65000 && reward > 0) {
                  drawText(gfx, "+" + Screens.formatMoney(reward), 317, tickerY, 2, 4, 4);
               }

               // The count-up starts only after the ticker has begun moving, and stops at 50,
               // where the whole reward is shown.
               if (rewardTick > 0) {
                  ++rewardProgress;
               }

               if (rewardProgress >= 50) {
                  rewardProgress = 50;
               }

               drawText(gfx, amount, 317, 195, 2, 4, 0);
               Resources.spriteBank.sprites.drawFlipped(gfx, iconX, 193, false, false, 126, 0);
            }

            if (redraw) {
               Ui.setSoftKeys(label(13), false, true);
            }

            redraw = false;
            Input.handle();
            hoverIndex = -1;
            break;
         }
         case 108:
            if (redraw) {
               Ui.beginFrame(true, false);
               redraw = false;
            }

            if (!compact) {
               gfx.setClip(0, 0, 320, 224);
               Ui.drawBackground();
            }

            menuItems = new int[]{460, 461, 462, 0};
            drawMenu(gfx, 164, 55, 4, cursor, menuItems, 0);
            Ui.setSoftKeys(label(28), true, true);
            Input.handle();
            break;
         case 109:
            if (redraw) {
               Ui.beginFrame(true, false);
               if (!compact) {
                  gfx.setClip(0, 0, 320, 224);
                  Ui.drawBackground();
               }
            }

            flagBits = 0;
            Ui.drawTeamList();
            if (redraw) {
               Ui.setSoftKeys(label(27), true, true);
               redraw = false;
            }

            Input.handle();
            break;
         case 110:
         case 144: {
            if (redraw) {
               Ui.beginFrame(true, false);
               if (!compact) {
                  gfx.setClip(0, 0, 320, 224);
                  Ui.drawBackground();
               }

               Ui.drawPanel(13, 114, 294, 83);
               if (screen != 110) {
                  setHint(label(570));
                  Ui.setSoftKeys(label(81), true, true);
                  menuItems = new int[]{47, 48};
                  drawTextBlock(wrapText(label(548), 274), 160, 124, 8, 1, 2, 0, -1);
               } else {
                  if (cursor == 0) {
                     // The shift chooses between label 539 and label 541 for cup and knockout menu
                     // kinds.
                     drawText(gfx, label(539 + ((menuKind >= 4 && menuKind <= 5 || menuKind == 9 || menuKind == 10 ? 1 : 0) << 1)), 160, 124 + (lastStage ? -5 : 5), 2, 2, 0);
                     drawText(gfx, label(543), 160, 124 + (lastStage ? -5 : 5) + 13, 2, 2, 0);
                     drawTextBlock(wrapText(lastStage ? label(549) : label(544), 274), 160, 124 + (lastStage ? -5 : 5) + 26, 8, 1, 2, 0, -1);
                     setHint(label(570));
                  } else if (hasWinner && (menuKind == 9 || menuKind == 10)) {
                     drawIcon(gfx, cupFlags[cupIndex], 122, 133 + bounds[2] - fontOffsets[2] - 10);
                     Hud.loadFlag(0, cupFlags[cupIndex], 0);
                     drawText(gfx, sideNames[0], 151, 133, 2, 1, 0);
                     setHint(label(570));
                  } else if (hasWinner && (roundIndex >= 0 && !lastStage || lastStage && menuKind == lastMenuKind && currentGroup == lastGroup)) {
                     drawIcon(gfx, flagIds[sideTeams[0]], 125, 133 + bounds[2] - fontOffsets[2] - 10);
                     Hud.loadFlag(0, flagIds[sideTeams[0]], 0);
                     drawText(gfx, sideNames[0], 154, 133, 2, 1, 0);
                     setHint(label(570));
                  } else {
                     drawTextBlock(wrapText(label(540 + ((menuKind >= 4 && menuKind <= 5 || menuKind == 9 || menuKind == 10 ? 1 : 0) << 1)), 274), 160, 134, 8, 1, 2, 0, -1);
                  }

                  menuItems = new int[]{477, 478};
                  int titleId;
                  switch(menuKind) {
                  // For menu kind 1 when special is not set, the case falls through to the next
                  // one and gives title 73. Kinds 2 and 3 give 74 and 75.
                  case 1:
                     if (special) {
                        titleId = 61;
                        break;
                     }
                  case 2:
                  case 3:
                     titleId = 73 + menuKind - 1;
                     break;
                  case 4:
                  case 5:
                     titleId = 76 + menuKind - 4;
                     break;
                  case 9:
                     titleId = 72;
                     break;
                  case 10:
                     titleId = 71;
                     break;
                  case 11:
                     titleId = 60;
                     break;
                  default:
                     titleId = 478;
                  }

                  // The soft key is enabled when a winner is set and roundIndex is not -1, or when
                  // the cursor is on row 0.
                  Ui.setSoftKeys(label(titleId), true, roundIndex != -1 && hasWinner || cursor == 0);
               }

               redraw = false;
            }

            drawMenu(gfx, 88, 51, 2, cursor, menuItems, 73);
            if (!Hud.hasPrompt()) {
               Input.handle();
            }
            break;
         }
         case 111:
         case 122:
            Input.handle();
            break;
         case 112: {
            if (redraw) {
               gfx.setClip(0, 0, 320, 224);
            } else {
               gfx.setClip(18, 68, 288, 92);
            }

            Ui.drawBackground();
            ++animTick;
            // The title moves through 8 offsets, one step every 4 frames, so the full cycle takes
            // 32 frames.
            byte[] wobble = new byte[]{0, 1, 2, 1, 0, -1, -2, -1};
            text = "";
            if (special && menuKind == 1) {
               text = label(61);
            } else if (menuKind < 4) {
               text = label(73 + menuKind - 1);
            } else if (menuKind == 11) {
               text = label(60);
            }

            if (redraw) {
               Ui.setSoftKeys(label(520), false, true);
            }

            redraw = false;
            Ui.drawPanel(18, 68, 284, 88);
            // The wobble shifts only the x position. The text and clip stay inside the 284-pixel
            // panel.
            drawTextBlock(label(940) + text + label(941), 160 + wobble[animTick / 4 % 8], 77, 20, 1, 2, 0, -1);
            Input.handle();
            break;
         }
         case 113:
            gfx.setClip(0, 0, 320, 224);
            if (redraw) {
               Ui.beginFrame(true, false);
               redraw = false;
            }

            Ui.drawBackground();
            if (challengeEnabled && challengeReceived) {
               text = wrapText(label(801), 268);
               Ui.drawFramedPanel(18, 68, 284, 108, 0, 61);
               drawTitle(5, 59, label(519), 1, 0, 2);
               drawParagraph(text, 160, 113 - Hud.lineCount(text) * bounds[2] / 2, bounds[2], 2, 0, -1, false, true);
               gfx.setClip(0, 0, 320, 224);
               Hud.loadFlag(1, challengerTeam, 0);
               // The row is the name plus a 13-pixel flag and padding. It is centred, with the
               // name after the flag.
               int rowWidth = Hud.textWidth(sideNames[1], 2) + 13 + 4 + 2 + 6;
               drawText(gfx, sideNames[1], (rowWidth + 320 >> 1) - 2, 158, 2, 20, 0);
               Hud.drawFlag(gfx, challengerTeam, (320 - rowWidth >> 1) + 4, 153);
            } else {
               Ui.drawWaiting();
            }

            if (challengePending) {
               Ui.setSoftKeys(label(70), false, true);
            } else {
               Ui.setSoftKeys(label(304), false, true);
            }

            Input.handle();
            break;
         case 114:
         case 126:
         case 1000: {
            if (redraw) {
               Ui.beginFrame(true, false);
               gfx.setClip(0, 0, 320, 224);
            } else {
               gfx.setClip(8, 38, 302, 108);
            }

            Ui.drawBackground();
            acIndex = -1;
            // In phases 6 to 8 with a result code from 1 to 99, the table of the active challenge
            // is chosen before results are drawn. If no challenge flag is set, activeTable keeps
            // its earlier value.
            if (!(phase != 6 && phase != 7 && phase != 8 || resultCode <= 0 || resultCode >= 100)) {
               if (firstChallenge) {
                  activeTable = firstTable;
               } else if (secondChallenge) {
                  activeTable = secondTable;
               } else if (thirdChallenge) {
                  activeTable = thirdTable;
               } else if (fourthChallenge) {
                  activeTable = fourthTable;
               }

               Screens.drawResults();
            } else if (resultCode > 0 && (roundIndex > 0 || finished) && phase != 6 && phase != 7) {
               Screens.drawResults();
            } else if (resultCode == 100 && phase == 7) {
               Screens.drawFinalWin();
            } else if (resultCode == 101 && phase == 7) {
               Screens.drawFinalLoss();
            } else if (resultCode == 102 && phase == 7) {
               Screens.drawFinalDraw();
            } else if (!(roundIndex < 3 && phase != 6 && phase != 7 && phase != 8 || (phase == 6 || phase == 7) && firstChallenge || thirdChallenge && thirdProgress < 3 && roundIndex < 50 || fourthChallenge && (fourthProgress < 3 || fourthProgress > 6) || phase == 2 || screen == 126 || phase == 4 && roundIndex < 18 || phase == 8 && roundIndex < ((stageSizes[stageIndex << 1] / stageSizes[(stageIndex << 1) + 1] - 1) << 1) + 5 && !stageOver || eliminated)) {
               if (!(phase != 6 && phase != 7) && secondChallenge) {
                  gfx.setClip(8, 146, 302, 50);
                  Ui.drawBackground();
                  Screens.drawLeagueResult();
               } else {
                  gfx.setClip(8, 146, 302, 50);
                  Ui.drawBackground();
                  Screens.drawStandingsResult();
               }
            } else {
               Screens.drawRoundResult();
               acIndex = -1;
            }

            if (phase != 6 && phase != 7 && phase != 8) {
               if (roundIndex > 0 && (roundIndex != 15 || phase != 4) || finished) {
                  acIndex = 659;
               }
            } else {
               acIndex = -1;
            }

            text = "";
            // A footer is shown only on these end-of-round states. Otherwise the footer text stays
            // empty.
            if (screen == 126 && phase != 7 || screen == 114 && phase != 7 && phase != 6 && phase != 8 || phase == 8 && !stageWon && roundIndex == ((stageSizes[2 * stageIndex] / stageSizes[2 * stageIndex + 1] - 1) << 1) + 1 || eliminated || stageOver) {
               text = label(38) + (acIndex != -1 ? " - " + label(acIndex) : "");
            }

            drawFooter(text, 0, 208, 320, 16);
            if (redraw) {
               if (phase == 6 || phase == 7) {
                  int titleId = 10;
                  if (firstChallenge) {
                     titleId = 233 + resultCode;
                  } else if (secondChallenge) {
                     titleId = 233 + resultCode;
                  } else if (thirdChallenge) {
                     titleId = 233 + resultCode;
                  } else if (fourthChallenge) {
                     titleId = 170;
                  }

                  // For final result codes of 100 and above, the win, loss and draw flags override
                  // the title in that order, so the last flag set wins.
                  if (resultCode >= 100) {
                     if (wonChallenge) {
                        titleId = 239;
                     }

                     if (lostChallenge) {
                        titleId = 240;
                     }

                     if (drewChallenge) {
                        titleId = 238;
                     }
                  }

                  text = label(titleId);
                  soft = screen == 114;
                  andFlush = false;
               } else if (!eliminated && !stageOver && (phase != 8 || roundIndex != ((stageSizes[2 * stageIndex] / stageSizes[2 * stageIndex + 1] - 1) << 1) + 1 || phase != 8 || stageWon)) {
                  text = label(10 + (menuKind >= 3 && menuKind <= 5 ? 1 : 0));
                  soft = screen == 114;
                  andFlush = phase != 6 && phase != 7 && phase != 8;
               } else {
                  text = label(10);
                  soft = false;
                  andFlush = true;
               }

               Ui.setSoftKeys(text, soft, andFlush);
            }

            redraw = false;
            Input.handle();
            break;
         }
         case 115:
            if (redraw) {
               Ui.beginFrame(true, false);
               gfx.setClip(0, 0, 320, 224);
            } else {
               gfx.setClip(8, 38, 302, 108);
            }

            Ui.drawBackground();
            if (!(phase != 1 && phase != 2)) {
               Ui.drawFixtures();
            } else {
               Ui.drawStandings();
            }

            drawFooter(label(38), 0, 208, 320, 16);
            if (redraw) {
               Ui.setSoftKeys(label(26), false, true);
            }

            redraw = false;
            Input.handle();
            break;
         case 116:
            if (redraw) {
               gfx.setClip(0, 0, 320, 224);
            } else {
               gfx.setClip(8, 38, 302, 108);
            }

            Ui.drawBackground();
            // beginFrame runs every frame here, after the background is drawn.
            Ui.beginFrame(true, false);
            if (!(phase != 1 && phase != 2)) {
               Ui.drawFixtures();
            } else {
               Ui.drawStandings();
            }

            setHint(label(38));
            if (redraw) {
               Ui.setSoftKeys(label(11 + (menuKind >= 3 && menuKind <= 5 ? 1 : 0)), true, true);
            }

            redraw = false;
            Input.handle();
            break;
         case 119:
            if (redraw) {
               Ui.beginFrame(true, false);
               if (!compact) {
                  gfx.setClip(0, 0, 320, 224);
               }

               Ui.drawBackground();
               drawFooter(label(657), 0, 208, 320, 16);
               Ui.setSoftKeys(label(70), true, false);
               redraw = false;
            } else {
               gfx.setClip(10, 57, 306, 131);
               Ui.drawBackground();
            }

            Ui.drawMessage(label(686));
            Input.handle();
            break;
         case 120: {
            if (redraw) {
               Ui.beginFrame(!compact, compact);
               Hud.resetInput();
               gfx.setClip(0, 0, 320, 224);
               Ui.drawBackground();
            }

            // Game modes 2 and 6, and limited mode, use the reduced option list.
            int reduced = gameMode != 2 && gameMode != 6 && !limitedMode ? 0 : 1;
            int count = 8;
            if (compact) {
               // Compact layout shows 5 items, or 2 when reduced.
               count = reduced != 0 ? 2 : 5;
            }

            menuItems = new int[count];

            for(int item = 0; item < count; ++item) {
               // A reduced list starts three ids later, at 302, and skips the first three options.
               menuItems[item] = item + 299 + (reduced != 0 ? 3 : 0);
            }

            // This centres the list around y 98. For 8 items, top = 98 - 68 = 30.
            int top = 98 - (count * 17 / 2);
            if (redraw) {
               Ui.drawPanel(13, top, 294, count * 17 + 30);
            }

            text = label(570);

            for(int item = 0; item < count; ++item) {
               if (redraw || item == cursor) {
                  int y = top + 12 + item * 17;
                  if (item == cursor) {
                     Resources.spriteBank.sprites.drawFrame(gfx, 61, 0, 7, top + item * 17 + 9 + 3, 0, 0);
                  }

                  // Only the toggle rows, the first 4 or just 1 when reduced, get the highlight
                  // bar and the toggle hint.
                  if (item < (reduced != 0 ? 1 : 4) && item == cursor) {
                     drawHighlightBar(237, y + 4, 40, 7, 1);
                     text = label(572);
                  }

                  y += 9;
                  drawText(gfx, label(menuItems[item]), 60, y, 2, 17, 0);
                  if (item < (reduced != 0 ? 1 : 4)) {
                     // In the reduced list, the single toggle shows fourthSetting, not optF.
                     boolean enabled = item == 0 && (reduced != 0 ? fourthSetting : optF) || item == 1 && secondSetting || item == 2 && thirdSetting || item == 3 && fourthSetting;
                     drawText(gfx, label(536 + (enabled ? 0 : 1)), 237, y, 2, 18, 0);
                  }
               }
            }

            if (redraw) {
               redraw = false;
            }

            // Rows after the first, except the last two, add their own hint, 651 + cursor - 1,
            // ahead of the text.
            if (cursor > 0 && cursor < count - 2) {
               text = label(651 + cursor - 1) + " - " + text;
            }

            setHint(text);
            // The soft key is enabled only past the toggle rows.
            Ui.setSoftKeys(label(57), true, cursor > (reduced != 0 ? 0 : 3));
            Input.handle();
            break;
         }
         case 121:
            if (redraw) {
               Ui.beginFrame(!compact, compact);
               redraw = false;
               if (!compact) {
                  gfx.setClip(0, 0, 320, 224);
               }

               Ui.drawBackground();
               Ui.setSoftKeys(label(303), true, false);
               Ui.drawMessage(cursor == 0 ? label(798) : label(800));
            }

            Input.handle();
            break;
         case 123: {
            gfx.setClip(0, 0, 320, 224);
            if (redraw) {
               Ui.beginFrame(true, false);
               redraw = false;
               Ui.drawBackground();
               int height = !longHelp && !pagedHelp ? 70 : 140;
               // Because >> binds after the arithmetic, the panel top is (229 - height) >> 1. A
               // height of 70 gives 79.
               Ui.drawPanel(8, 224 - height + 5 >> 1, 304, height + 5);
               if (!longHelp && !pagedHelp) {
                  int lines = Hud.lineCount(label(666 + helpTopic));
                  // The short help text is centred vertically by its line count times the line
                  // height bounds[2].
                  int y = 85 + height / 2 - lines / 2 * bounds[2] - 18;
                  drawParagraph(label(666 + helpTopic), 160, y, bounds[2], 2, 0, -1, false, true);
               } else if (phase == 5) {
                  Ui.drawScrollText(label(666 + helpTopic + Ui.helpPage()), 8, 224 - height + 5 >> 1, height, bounds[2], 1, 1, 0, false, true);
               } else {
                  Ui.drawScrollText(label(666 + helpTopic + Ui.helpPage()), 8, 224 - height + 5 >> 1, height, bounds[2], 1, 1, 0, false, true);
               }

               setHint(label(38));
               Ui.setSoftKeys(label(663 + (!longHelp && !pagedHelp ? 0 : 1)), true, true);
            }

            if (isPressed(8448)) {
               // Key 8448 leaves short help for screen 122 and long or paged help for screen 102.
               // Key 4096 returns to variant.
               Util.changeScreen(!longHelp && !pagedHelp ? 122 : 102);
            } else if (isPressed(4096)) {
               Util.changeScreen(variant);
            }
            break;
         }
         case 124:
            if (redraw) {
               Ui.beginFrame(!compact, compact);
               Hud.resetInput();
               if (!compact) {
                  Ui.drawBackground();
               }
            }

            // In game mode 2, all confirm kinds except 1 share label 1086.
            if (gameMode == 2 && confirmKind != 1) {
               Ui.setSoftKeys(label(1086), false, true);
            } else {
               Ui.setSoftKeys(label(1084 + confirmKind), false, true);
            }

            menuItems = new int[]{515, 516};
            drawMenu(gfx, 160, 95, 2, cursor, menuItems, 0);
            redraw = false;
            Input.handle();
            break;
         case 131:
         case 621: {
            menuItems = screen == 131 ? new int[]{78, 80} : new int[]{308, 309};
            if (redraw) {
               Ui.beginFrame(!compact, compact);
               if (!compact) {
                  Ui.drawBackground();
               }
            }

            int length = menuItems.length;
            // The menu is centred vertically: two items of 29 pixels start at y 83.
            drawMenu(gfx, 98, 224 - (length * 29) >> 1, length, cursor, menuItems, 62);
            redraw = false;
            text = "";
            if (screen == 621) {
               text = label(640 + cursor) + " - " + label(570);

               if (cursor == 1) {
                  text = label(642) + " - " + label(570);
               }
            }

            setHint(text);
            // Screen 621 gives label 78, and screen 131 gives 68.
            Ui.setSoftKeys(label(screen == 131 ? 68 : 78 + screen - 621), true, true);
            Input.handle();
            // Navigation runs after Input.handle, so keys act on the row that was showing.
            cursor = navigate(1, 16, cursor, length, true);
            break;
         }
         case 139:
         case 364: {
            if (redraw) {
               Ui.beginFrame(true, false);
               redraw = false;
            }

            gfx.setClip(0, 0, 320, 224);
            Ui.drawBackground();
            menuItems = new int[]{515, 516};
            drawMenu(gfx, 164, 55, 2, cursor, menuItems, -3);
            Ui.setSoftKeys(label(895), false, true);
            Ui.drawPanel(15, 130, 290, 65);
            text = wrapText(label(screen == 139 ? 893 : 181), 270);
            // Lines are 10 pixels apart and the block is centred around y 162.
            int y = 162 - (Hud.lineCount(text) * 10 / 2);
            drawTextBlock(text, 160, y, 9, 1, 18, 0, -1);
            Input.handle();
            break;
         }
         case 150:
            if (redraw) {
               Ui.beginFrame(true, true);
               redraw = false;
            }

            gfx.setClip(0, 0, 320, 224);
            Ui.drawBackground();
            Ui.setSoftKeys(label(895), false, true);
            Ui.drawPanel(13, 81, 294, 72);
            drawTextBlock(wrapText(label(894), 274), 160, 91, 8, 1, 2, 0, -1);
            Input.handle();
            break;
         case 300:
            if (redraw) {
               Ui.beginFrame(true, false);
               gfx.setClip(0, 0, 320, 224);
               Ui.drawBackground();
            }

            if (ExtraMenu.enabled) {
               if (!exitHidden) {
                  menuItems = new int[]{86, 87, 88, 1007, 89};
               } else {
                  menuItems = new int[]{86, 87, 88, 1007};
               }
            } else if (!exitHidden) {
               menuItems = new int[]{86, 87, 88, 89};
            } else {
               menuItems = new int[]{86, 87, 88};
            }

            drawMenu(gfx, 88, 224 - (menuItems.length * 29) >> 1, menuItems.length, cursor, menuItems, 73);
            text = label(646 + cursor);
            // Without the extra menu, row 3 is the exit item, so its hint skips to 650.
            if (!ExtraMenu.enabled && cursor == 3) {
               text = label(646 + cursor + 1);
            }

            drawFooter(text + " - " + label(39), 0, 208, 320, 16);
            Ui.setSoftKeys(label(56), true, true);
            if (!Hud.hasPrompt() && !Hud.hasDialog()) {
               Hud.handleMenuInput();
            }
            break;
         case 301:
            if (redraw) {
               Ui.beginFrame(!compact, compact);
               gfx.setClip(0, 0, 320, 224);
               Ui.drawBackground();
            }

            if (!hidden) {
               Requests.poll();
               acIndex = -1;
               if (redraw) {
                  flagBits = 0;
                  if (selected != -1) {
                     int cursorBase = 0 + (cursor * 35);
                     int selectedBase = 0 + (selected * 35);

                     for(int stat = 0; stat < 6; ++stat) {
                        if (stats[cursorBase + statIdx[stat]] < stats[selectedBase + statIdx[stat]]) {
                           flagBits |= (byte)(1 << stat);
                        }
                     }
                  }
               }

               if (hasOpponent && menuKind == 9) {
                  Screens.drawCupTeamList();
               } else {
                  Ui.drawTeamList();
               }

               if (acIndex != -1) {
                  setHint(customHint);
               } else {
                  drawFooter(label(43) + " - " + label(570) + (subPhase == 5 ? "" : " - " + label(106)), 0, 208, 320, 16);
               }

               if (redraw) {
                  redraw = false;
                  // In the cup (menu kind 9), the soft key is disabled when side 0 already holds
                  // the cup's flag.
                  Ui.setSoftKeys(label(29), true, menuKind != 9 || sideTeams[0] != cupFlags[cupIndex]);
               }
            }

            if (!Hud.hasPopup() && !Hud.hasPrompt() && !Hud.hasDialog()) {
               Hud.handleMenuInput();
            }
            break;
         case 302:
            if (redraw) {
               Ui.beginFrame(!compact, compact);
               flagBits = 0;
               if (selected != -1) {
                  int cursorBase = 0 + (cursor * 35);
                  int selectedBase = 0 + (selected * 35);

                  for(int stat = 0; stat < 6; ++stat) {
                     if (stats[cursorBase + statIdx[stat]] < stats[selectedBase + statIdx[stat]]) {
                        flagBits |= (byte)(1 << stat);
                     }
                  }
               }

               gfx.setClip(0, 0, 320, 224);
               Ui.drawBackground();
            }

            Ui.drawTeamList();
            drawFooter(label(570), 0, 208, 320, 16);
            if (redraw) {
               redraw = false;
               Ui.setSoftKeys(label(95), true, true);
            }

            if (!Hud.hasPrompt() && !Hud.hasDialog()) {
               Hud.handleMenuInput();
            }
            break;
         case 303:
            if (redraw) {
               Ui.beginFrame(true, false);
               gfx.setClip(0, 0, 320, 224);
               Ui.drawBackground();
               drawFooter(label(39), 0, 208, 320, 16);
               Ui.setSoftKeys(label(88), true, true);
            }

            menuItems = new int[]{99, 100, 101};
            drawMenu(gfx, 88, 83, menuItems.length, cursor, menuItems, 73);
            redraw = false;
            Hud.handleMenuInput();
            break;
         case 305:
            if (redraw) {
               Ui.beginFrame(true, false);
               gfx.setClip(0, 0, 320, 224);
               Ui.drawBackground();
            }

            menuItems = new int[]{95, 462};
            drawMenu(gfx, 88, 83, menuItems.length, cursor, menuItems, 73);
            redraw = false;
            setHint(label(570));
            Ui.setSoftKeys(label(87), true, true);
            Hud.handleMenuInput();
            break;
         case 306: {
            if (redraw) {
               Ui.drawBackground();
               Resources.spriteBank.sprites.drawFrame(gfx, 17, 0, 160, 149, 0, 0);
               Ui.drawPitch(138, 70, 44, 158, true);

               for(int index = 0; index < 11; ++index) {
                  Entity player;
                  int rank;
                  if ((rank = (player = Team.playerA.players[index]).rank) == 1) {
                     Ui.plotPlayer(player.x + 2, player.y, true);
                  } else {
                     Ui.plotPlayer(player.x, player.y, true);
                  }

                  if (Team.playerA.players[index].status == 0) {
                     drawPlayerMarker(pitchX, pitchY, rank, false);
                  }
               }
            }

            int nameWidth = Hud.textWidth(sideNames[0], 2);
            Ui.drawFramedPanel(29, 63, 261, 50, 0, 100);
            drawText(gfx, sideNames[0], 160, 58, 2, 4, 0);
            drawIcon(gfx, sideTeams[0], 160 - nameWidth - 25, 58);
            Hud.drawFlagOutlineColored(gfx, 160 - nameWidth - 25, 58, 5257064);
            drawNumber(168, 58, Hud.sideRating(0), 5);
            Resources.spriteBank.sprites.drawFrame(gfx, 77, 0, 32, 80, 0, 0);
            drawHighlightBar(214, 82, 30, 7, 1);
            drawText(gfx, label(498), 94, 83, 1, 2, 0);
            drawText(gfx, labels[0], 214, 83, 1, 2, 0);
            drawFooter(label(42), 0, 208, 320, 16);
            if (redraw) {
               redraw = false;
               Ui.setSoftKeys(label(462), true, !compact);
            }

            if (!Hud.hasPrompt() && !Hud.hasDialog()) {
               Hud.handleMenuInput();
            }
            break;
         }
         case 307:
            ExtraMenu.render();
            break;
         default:
            renderScreen(screen);
         }

         // animClock, which drives the blinking and the sprite frames, advances only on frames
         // outside a transition.
         ++animClock;
      }
   }
}
