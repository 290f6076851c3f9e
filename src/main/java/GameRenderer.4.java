import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameRenderer extends GameState2 {

   private static void drawBonusList() {
      if (GameState2.ticks >= 0) {
         --GameState2.ticks;

         int index;
         // Slots 1..10 are scanned, so slot 0 is never listed. rosterIds[0] holds the count and
         // the ids follow from index 1.
         for(index = 1; index < 11; ++index) {
            if (GameScreens.isInjured(GameState.homeTeam.players[index])) {
               ++GameState2.rosterIds[0];
               GameState2.rosterIds[GameState2.rosterIds[0]] = GameState.homeTeam.players[index].slot;
            }
         }

         if (GameState2.rosterIds[0] != 0) {
            GameState2.screen.setClip(0, 0, 320, 224);
            int maxWidth = 0;

            int row;
            for(row = 0; row < GameState2.rosterIds[0]; ++row) {
               int width;
               // Every row measures the same fixed sample name, so the box width does not depend
               // on the actual names.
               if ((width = measureText("Van Der Vaarrt", 2)) > maxWidth) {
                  maxWidth = width;
               }
            }

            // Each row is 13 pixels tall, plus a 5-pixel margin for the panel height.
            drawPanelBox(GameState2.screen, 5, 33, maxWidth + 11 + 12, 5 + 13 * GameState2.rosterIds[0]);

            for(row = 0; row < GameState2.rosterIds[0]; ++row) {
               GameState2.screen.setClip(7, 33 + row * 13 + 2, 11, 11);
               // the icon sits 33 pixels down in the image, so it is shifted up into the clip
               GameState2.screen.drawImage(GameState2.iconImage, 7, 35 + row * 13 - 33, 20);
               GameState2.drawLabel(GameState2.screen, GameState2.names[0][GameState2.rosterIds[row + 1]], 22, 33 + row * 13 + 5, 2, 1, 1);
            }

            // The whole list, including the count, is cleared after drawing so the next call
            // starts empty.
            for(row = 0; row < GameState2.rosterIds.length; ++row) {
               GameState2.rosterIds[row] = 0;
            }

         }
      }
   }

   private static void drawHealthBar() {
      if (!GameState2.paused) {
         if (GameState2.lastState == -1 || !GameScreens.hasLineupChanged() || GameState.mode != 12) {
            int offset = 0;
            if (GameState2.hudMode == 6) {
               offset = GameState2.barShift;
            }

            GameState2.screen.setClip(7, 201 - GameState2.barGap - offset, GameState2.barWidth, GameState2.barHeight + (GameState2.barGap >> 1));
            fillColorRect(GameState2.screen, 5596716, 7, 201 - GameState2.barGap - offset, GameState2.barWidth, GameState2.barHeight + (GameState2.barGap >> 1));
            GameState2.screen.setClip(6, 195 - offset, GameState2.sprites.widths[3], GameState2.sprites.heights[3]);
            GameState2.sprites.drawGlyph(GameState2.screen, 3, 6, 201 - offset - 6, 0);
            byte glyphWidth = GameState2.sprites.widths[0];
            byte glyphHeight = GameState2.sprites.heights[0];
            int fullWidth = glyphWidth + 1;
            byte clipHeight = glyphHeight;
            int halfWidth = glyphWidth >> 1;
            int halfHeight = glyphHeight >> 1;
            GameState side = GameState.sides[0];
            // barFill is scaled to the glyph width with 110 as full. Example: fill 55 with a
            // 20-pixel glyph gives 55*21/110 = 10 pixels.
            GameState2.fillWidth = side.barFill * fullWidth / 110;
            GameState2.screen.setClip(8, 201 - offset - 1, GameState2.fillWidth, clipHeight);
            GameState2.sprites.drawGlyph(GameState2.screen, 0, 8, 201 - offset - 1, 0);
            // Going above 107 starts a 300-unit flash once. When the flash ends, barFill is reset
            // to 0.
            if (!GameState2.flashing && side.barFill > 107) {
               GameState2.flashing = true;
               GameState2.flashEnd = GameState2.now + 300L;
            }

            if (GameState2.flashing) {
               if (GameState2.now < GameState2.flashEnd) {
                  GameState2.screen.setClip(8, 200 - offset, fullWidth, clipHeight);
                  // Parity of now alternates the two flash colours on each tick.
                  if (GameState2.now % 2L == 0L) {
                     GameState2.screen.setColor(5009376);
                  } else {
                     GameState2.screen.setColor(75421);
                  }

                  GameState2.screen.fillRect(8, 200 - offset, fullWidth, clipHeight);
               } else {
                  GameState2.flashing = false;
                  side.barFill = 0;
               }
            }

            String label = GameState2.statusText;
            if (GameState.phase == 1 && GameState.mode < 4 && GameState2.hudMode != 6 && GameState2.hudMode != 2) {
               int score;
               // The score index is capped at 99 because it indexes nameIndex in blocks of 6. A
               // 0-0 score gives -1, which would index out of bounds.
               if ((score = GameState.homeTeam.score + GameState.awayTeam.score - 1) > 99) {
                  score = 99;
               }

               label = GameScreens.findPlayerName(score, GameState2.nameIndex[score * 6 + 2]);
            }

            GameState2.drawLabel(GameState2.screen, label, halfWidth + 7, 201 - offset + halfHeight - 1, 2, 18, 1);
         }
      }
   }

   public static void setTimedFlag(boolean on, int kind, int index) {
      if (on) {
         GameState2.timedIndex = index;
         GameState2.timedStart = GameState2.clockNow;
      }

      GameState2.timedOn = on;
   }

   private static void drawFlagMarker() {
      if (GameState2.timedEnabled && GameState2.timedOn) {
         int elapsed = (int)(GameState2.clockNow - GameState2.timedStart);

         int step;
         // Consumes successive durations until elapsed runs out. step is the index of the current
         // interval, or the array length once all have passed.
         for(step = 0; step < GameState2.timedDurations.length && (elapsed -= GameState2.timedDurations[step]) >= 0; ++step) {
         }

         // The label is shown only during even intervals, which makes it blink.
         if (step % 2 == 0 && GameState2.timedIndex >= 0) {
            GameState2.drawLabel(GameState2.screen, GameState2.getString(772 + GameState2.timedIndex), 283, 27, 0, 4, 0);
         }

         if (step == GameState2.timedDurations.length) {
            GameState2.timedOn = false;
         }

      }
   }

   public static void setStatusText(String text) {
      GameState2.statusText = text;
   }

   public static Image getIcon(int iconId, boolean small) {
      // In these modes an unset id (-1) is replaced by the last id on sheet 6.
      if (GameState2.gameType == 6 && iconId == -1) {
         iconId = 205;
      }

      if (GameState2.autoPlay && GameState2.autoPlayLevel == 0 && iconId == -1) {
         iconId = 205;
      }

      int sheet;
      // Ids map to sheets by range, each sheet covering 20 ids except sheet 0 (0..82, offset by
      // +1) and the last two. An id of -1 falls into sheet 0 with index 0. Ids above 205 also give
      // sheet 0, index 0.
      if (iconId < 83) {
         sheet = 0;
         GameState2.iconIndex = iconId + 1;
      } else if (iconId < 103) {
         sheet = 1;
         GameState2.iconIndex = iconId - 83;
      } else if (iconId < 123) {
         sheet = 2;
         GameState2.iconIndex = iconId - 103;
      } else if (iconId < 143) {
         sheet = 4;
         GameState2.iconIndex = iconId - 123;
      } else if (iconId < 163) {
         sheet = 3;
         GameState2.iconIndex = iconId - 143;
      } else if (iconId < 181) {
         sheet = 5;
         GameState2.iconIndex = iconId - 163;
      } else if (iconId <= 205) {
         sheet = 6;
         GameState2.iconIndex = iconId - 181;
      } else {
         sheet = 0;
         GameState2.iconIndex = 0;
      }

      if (small) {
         return GameState2.smallIcons[sheet];
      } else {
         return GameState2.largeIcons[sheet];
      }
   }

   public static void drawSpriteClipped(Graphics g, int tile, int x, int y) {
      g.setClip(0, 0, 320, 224);
      GameState2.drawTileAt(g, tile, x, y);
   }

   public static void drawSelectionFrame(Graphics g, int x, int y) {
      g.setClip(x - 1, y - 1, 15, 12);
      g.setColor(0);
      g.drawRect(x - 1, y - 1, 14, 11);
   }

   public static void drawFocusFrame(Graphics g, int x, int y, int state) {
      g.setClip(x - 1, y - 1, 15, 12);
      g.setColor(5257064);
      g.drawRect(x - 1, y - 1, 14, 11);
   }

   public static void createIcons() {
      GameState2.tmpGraphics = (GameState2.glyphImageA = Image.createImage(13, 20)).getGraphics();
      if (GameState2.gameType == 0) {
         GameState2.drawGlyphImage(GameState2.tmpGraphics, GameState2.tileIdx[0], 0, 0, false);
         GameState2.drawGlyphImage(GameState2.tmpGraphics, GameState2.tileIdx[1], 0, 10, false);
      } else {
         GameState2.drawGlyphImage(GameState2.tmpGraphics, GameState2.tileImages[GameState2.tileIdx[0]], 0, 0, false);
         GameState2.drawGlyphImage(GameState2.tmpGraphics, GameState2.tileImages[GameState2.tileIdx[1]], 0, 10, false);
      }

      (GameState2.tmpGraphics = (GameState2.glyphImageB = Image.createImage(9, 14)).getGraphics()).setColor(3804419);
      GameState2.tmpGraphics.setClip(0, 0, 9, 14);
      GameState2.tmpGraphics.fillRect(0, 0, 9, 14);
      if (GameState2.gameType == 0) {
         GameState2.drawGlyphImageMasked(GameState2.tmpGraphics, GameState2.tileIdx[0], 0, 0, false);
         GameState2.drawGlyphImageMasked(GameState2.tmpGraphics, GameState2.tileIdx[1], 0, 7, false);
      } else {
         GameState2.drawGlyphImageMasked(GameState2.tmpGraphics, GameState2.tileImages[GameState2.tileIdx[0]], 0, 0, false);
         GameState2.drawGlyphImageMasked(GameState2.tmpGraphics, GameState2.tileImages[GameState2.tileIdx[1]], 0, 7, false);
      }

   }

   private static void drawPanel(int page) {
      if (page == 2) {
         return;
      }

      if (page != 0) {
         GameState2.showBanner(500, false, false, true);
         int step = 0;
         // These cursor windows, 412..782 and 14.., hold the two team pages. step is the cursor
         // position relative to the page start.
         if (GameState.cursorX > 412 && GameState.cursorX < 782) {
            step = GameState.cursorX - 398 - 14;
         } else if (page == 1) {
            step = GameState.cursorX - 14;
         }

         if (step >= 60 && step < 90) {
            GameState2.screen.setClip(0, 0, 320, 224);
            GameState2.drawHighlight(GameState2.screen, 0, 183, 320, 1, 15 + GameState2.lineHeights[2] - 4 + 1, 1);
         } else if (GameState.cursorX > 9 && GameState.cursorX < 390 || GameState.cursorX > 408 && GameState.cursorX < 788) {
            GameState2.screen.setClip(0, 0, 320, 224);
            GameState2.drawHighlight(GameState2.screen, 0, 182, 320, 1, 17, 1);
         }

         if (GameState.cursorX - 398 == 0) {
            GameScreens.resetAnimation();
         }
      }

      // Outside both page windows nothing more is drawn. Inside the second window, page is
      // switched to 2.
      if ((GameState.cursorX < 14 || GameState.cursorX > 384) && page != 0) {
         if (GameState.cursorX <= 412 || GameState.cursorX >= 782) {
            return;
         }

         page = 2;
      }

      if (page == 0) {
         if (GameState.cursorX >= 27 && GameState.cursorX < 90) {
            GameState2.drawHighlight(GameState2.screen, 0, 47, 320, 1, 91, 1);
            GameState2.screen.setClip(0, 0, 320, 224);
            GameState2.drawLabel(GameState2.screen, "VS".toUpperCase(), 157, 95, 0, 18, 0);
            int homeWidth = GameState2.drawLabel(GameState2.screen, GameState2.teamLabels[GameState.homeIndex].toUpperCase(), 27, 64, 1, 1, 1);
            GameState2.drawClub(GameState.homeIndex, homeWidth + 27 + 7, 63);
            int awayWidth = GameState2.drawLabel(GameState2.screen, GameState2.teamLabels[GameState.awayIndex].toUpperCase(), 293, 116, 1, 4, 1);
            GameState2.drawClub(GameState.awayIndex, 293 - awayWidth - 13 - 7, 115);
         } else if (GameState.cursorX == 90) {
            GameScreens.resetAnimation();
         } else if (GameState.cursorX > 90) {
            GameScreens.drawTimedBanner(161, GameState2.panelHeight + 3, 180);
            if (GameState2.slideTick > 3 && GameState2.slideTick < 175) {
               int scroll = GameState2.slideTick - 4;
               int lines = countLines(GameState2.scrollText = GameScreens.truncateText(GameState2.scrollText, 50, 303));
               byte lineHeight = GameState2.lineHeights[2];
               // The divisor is guarded so two-line text does not divide by zero. Fewer than two
               // lines give a negative period.
               int linePeriod = 142 / (lines - 2 == 0 ? 1 : lines - 2);
               if (scroll > 30) {
                  // After 30 ticks the text advances one line height per period, then holds for
                  // the rest of the period.
                  scroll = (scroll - 30) % linePeriod < lineHeight ? (scroll - 30) % linePeriod + (scroll - 30) / linePeriod * lineHeight : (scroll - 30) / linePeriod * lineHeight + lineHeight;
               } else {
                  scroll = 0;
               }

               GameState2.screen.setClip(0, 163, 320, GameState2.panelHeight + 1);
               fillColorRect(GameState2.screen, 664482, 0, 163, 320, GameState2.panelHeight + 3);
               GameState2.scrollY = 166;
               GameState2.drawScroll(GameState2.scrollText, 50, 166 - scroll, lineHeight, 1, 1, 3, false, true);
               GameState2.drawIconAt(11, 161 + GameState2.scrollBase - 17, 0);
            }
         }
      } else {
         // leftSide decides which team index page 1 shows.
         int side = GameState2.leftSide ? page - 1 : 2 - page;
         int step;
         if ((step = page == 1 ? GameState.cursorX - 14 : GameState.cursorX - 398 - 14) < 150) {
            GameScreens.drawPanel(82, 17, 156, 157, 664482, true);
            Actor.portraitSet.sprite.drawFrame(GameState2.screen, 89, 0, 74, 17, 0, 0);
            int rowY = 45;
            String label;
            int badgeX;
            // Centres the badge, label and name across 320 pixels. The badge is 13 wide with 5
            // pixels of padding, and there is a 25-pixel gap.
            int textX = (badgeX = 320 - (measureText(label = GameState2.teamLabels[side].toUpperCase(), 2) + 13 + measureText(GameState2.teamNames[side], 2) + 25) >> 1) + 13 + 5;
            int labelX = textX;
            int spareX = textX;
            int nameX = textX;
            GameState2.drawClub(side, badgeX, 21);
            int teamNameX = nameX + (GameState2.drawLabel(GameState2.screen, label.toUpperCase(), labelX, 23, 1, 1, 0) + 5);
            GameState2.drawLabel(GameState2.screen, GameState2.teamNames[side], teamNameX, 23, 1, 1, 0);

            for(int index = 0; index < 11; ++index) {
               Player player = GameState.sides[side].players[index];
               GameState2.drawLabel(GameState2.screen, getString(502 + player.role) + getString(927) + GameState2.names[side][index].toUpperCase(), 115, rowY, 2, 1, 0);
               rowY += 11;
            }
         } else {
            if (GameState.sides[side].formation == 21) {
               GameScreens.setCameraBounds(0, 58, 180, 128);
            } else {
               GameScreens.setCameraBounds(-18, 58, 210, 128);
            }

            GameState2.screen.setClip(0, 0, 320, 224);
            GameState2.drawBox(GameState2.screen, 89, 42, 72, 166, 173, 2105637, 149994, 1);
            Actor.bustSet.sprite.drawFrame(GameState2.screen, 8, 0, 160, 42, 0, 0);
         }

         int textY = 190 - (GameState2.lineHeights[2] - GameState2.baseHeights[2] >> 1) - 1;
         if (step >= 0 && step < 30) {
            GameState2.drawLabel(GameState2.screen, GameState2.teamLabels[side].toUpperCase(), 109, textY, 2, 1, 0);
         } else if (step >= 30 && step < 60) {
            GameState2.drawLabel(GameState2.screen, getString(498) + ": " + GameState2.teamNames[side], 109, textY, 2, 1, 0);
         } else if (step >= 60 && step < 90) {
            GameState2.drawLabel(GameState2.screen, getString(339) + ": ", 109, textY, 2, 1, 0);
            GameState2.drawLabel(GameState2.screen, getString(340 + tierForLevel(GameState2.stats[side][6], 6)), 109, textY + GameState2.lineHeights[2], 2, 1, 0);
         } else if (step >= 91 && step < 150) {
            GameState2.drawLabel(GameState2.screen, getString(344 + tierForLevel(GameState2.stats[side][7], 7)), 109, textY, 2, 1, 0);
         }

         if (step >= 150) {
            Actor.portraitSet.sprite.drawFrame(GameState2.screen, 89, 0, 74, 17, 0, 0);
            int badgeX;
            int textX = (badgeX = 320 - (measureText(GameState2.teamLabels[side].toUpperCase(), 2) + 13 + measureText(GameState2.teamNames[side], 2) + 25) >> 1) + 13 + 5;
            int labelX = textX;
            int spareX = textX;
            int nameX = textX;
            GameState2.drawClub(side, badgeX, 20);
            int teamNameX = nameX + (GameState2.drawLabel(GameState2.screen, GameState2.teamLabels[side].toUpperCase(), labelX, 23, 1, 1, 0) + 5);
            GameState2.drawLabel(GameState2.screen, GameState2.teamNames[side], teamNameX, 23, 1, 1, 0);

            for(int index = 0; index < 11; ++index) {
               Player player;
               int column = -16 + ((player = GameState.sides[side].players[index]).rowX + 16) / 2;
               // One more player marker is revealed every 20 steps after step 150.
               int shown = step < 150 ? -1 : (step - 150) / 20;
               // Positions are shifted left by 5 bits into camera units before projecting, so
               // markerX/markerY are set by this call.
               GameScreens.updateCamera(-(column << 5), player.rowY << 5);
               if (index == 0) {
                  GameState2.markerY -= 14;
               }

               if (player.role == 3 || player.role == 2) {
                  GameState2.markerY -= 10;
               }

               if (index <= shown) {
                  GameState2.drawMarker(72 + GameState2.markerX, GameState2.markerY - 1, player.role, shown == index, (step - 150) % 20 == 0);
                  if (GameState2.difficulty == 4) {
                     GameState2.drawLabel(GameState2.screen, truncateWithDots(GameState2.names[side][index], 5), 72 + GameState2.markerX, GameState2.markerY + 8 - 1, 2, 2, 0);
                  } else {
                     GameState2.drawLabel(GameState2.screen, truncateWithDots(GameState2.names[side][index], 7), 72 + GameState2.markerX, GameState2.markerY + 8 - 1, 2, 2, 0);
                  }
               }

               if (shown == index) {
                  GameState2.drawLabel(GameState2.screen, getString(502 + player.role) + getString(927) + GameState2.names[side][index], 109, textY, 2, 1, 0);
               }
            }
         }

         if (GameState.phase - 15 > 0 && step < 384) {
            GameState2.drawClub(side, 81, textY - 1);
            GameState2.drawIconAt(35, 183 - GameState2.bottomY + 14, 0);
         }

      }
   }

   public static void resetCounter(int value) {
      GameState2.counter = 0;
   }

   public static void resetState(int value) {
      GameState2.resetValue = 2;
   }

   public static void setScrollOffset(int offset) {
      GameState2.scrollOffset = offset;
   }

   // lines are separated by '^'
   public static int countLines(String text) {
      int lines = 1;

      int pos;
      // 94 is '^'. The count is one plus the number of separators, so an empty string counts as 1
      // line.
      for(pos = -1; (pos = text.indexOf(94, pos + 1)) >= 0; ++lines) {
      }

      return lines;
   }

   public static void drawStatusLine() {
      GameState2.showBanner(GameState2.textMode < 2 ? 334 : 335, false, false, true);
      if (++GameState2.iconCycle > 15) {
         GameState2.iconCycle = 0;
      }

      String message = GameState.selectedIndex < 0 ? "" : GameState2.getString(GameState.selectedIndex);
      if (!GameState.hasCoach) {
         message = GameState2.getString(861);
      }

      String wrapped;
      int lineCount;
      // One extra line is added to the wrapped line count for padding before multiplying by the
      // line height.
      int height = (lineCount = countLines(wrapped = GameScreens.truncateText(message, 17, 303)) + 1) * GameState2.lineHeights[2];
      GameState2.barShift = 184 - height - (GameState2.barHeight + GameState2.barGap);
      // This overwrites the value above. barShift ends up as the vertical offset the bar must move
      // up to clear the message box.
      GameState2.barShift = 201 - GameState2.barGap - GameState2.barShift;
      if (GameState2.slideTick < 44) {
         GameScreens.drawTimedBanner(184 - height, height, 50);
         // This clamps slideTick so the banner stays in its last frame.
         if (GameState2.slideTick >= 44) {
            GameState2.slideTick = 43;
         }
      }

      GameState2.drawMessage(wrapped, 160, 184 - height + 4, 8, 1, 2, 1, -1);
      if (GameState.isLocked() && GameState.menuId != 44) {
         GameState2.drawLabel(GameState2.screen, getString(886), 160, 56, 0, 18, 0);
      }

   }

   public static void updateHint() {
      if (GameState.phase == 15 || GameState.phase == 18) {
         GameState2.setPanelState(-1, true);
      } else if (GameState.phase == 16) {
         GameState2.setPanelState(-1, false);
      }

   }

   public static void drawProgressBar() {
      if (!GameState2.paused) {
         int offset = 0;
         if (GameState2.hudMode == 6) {
            offset = GameState2.barShift;
         }

         // The slide gauge is shown only when the marked player is absent, is the owner, or has
         // status 0, an active player is available, and the start and end positions differ.
         GameState2.pendingSlide = (GameState.phase == 0 && GameState2.lineupSide != 99 || GameState.forced) && (Player.marked == null || Player.marked == Player.owner || Player.marked.statBlock.status == 0) && Player.activePlayer != null && Player.activePlayer.isAvailable() && Player.startPos != Player.endPos;
         if (GameState2.hudMode == 6 && GameState.menuId != 11 && GameState.menuId != 29) {
            GameState2.pendingSlide = false;
         }

         if (!GameState2.pendingSlide) {
            // While the gauge is hidden in phase 0, the knob is parked 33 pixels into the track
            // and opening, ready for the next show.
            if (GameState.phase == 0) {
               GameState2.slideOpen = true;
               GameState2.slideX = GameState2.panelX + 33;
            }

         } else {
            int barHeight = GameState2.sprites.heights[2] - 2;
            GameState2.gaugeLen = 67;
            if (GameState.isNightMode() && GameState.showBench) {
               GameState2.gaugeLen -= 26;
            }

            int range;
            // A zero range is forced to 1 so the divisions below cannot throw.
            if ((range = Player.endPos - Player.startPos) == 0) {
               range = 1;
            }

            // Gauge positions are in fixed units scaled onto gaugeLen pixels. Example: gaugeLen
            // 67, range 37888 gives a window of 18944*67/37888 = 33 pixels.
            int windowLen = 18944 * GameState2.gaugeLen / range;
            // The start is offset by -9216 relative to startPos, then scaled by the same
            // gaugeLen/range factor as the window length.
            int start = GameState2.panelX + (-9216 - Player.startPos) * GameState2.gaugeLen / range;
            if (GameState.isNightMode() && GameState.showBench) {
               start += 13;
            }

            // The window is cut at the right end of the 67-pixel track so it never runs past
            // panelX + 67.
            int length = start + windowLen <= GameState2.panelX + 67 ? windowLen : GameState2.panelX + 67 - start;
            // A window starting left of the track is trimmed: its length shrinks by the overhang
            // and it starts at panelX.
            if (start < GameState2.panelX) {
               length = start + length - GameState2.panelX;
               start = GameState2.panelX;
            }

            // At least 2 pixels are always drawn so a tiny or negative window stays visible.
            int shownLength = length < 2 ? 2 : length;
            int shownStart = start - GameState2.panelX > 67 ? 67 + GameState2.panelX : start;
            GameState2.screen.setClip(GameState2.panelX, GameState2.panelY - offset, GameState2.sprites.widths[2], GameState2.sprites.heights[2]);
            GameState2.sprites.drawGlyph(GameState2.screen, 2, GameState2.panelX, GameState2.panelY - offset, 0);
            GameState2.screen.setClip(0, 0, 320, 224);
            GameState2.screen.setColor(0);
            // These two widths are the dark areas on either side of the window. They are stored in
            // gaugeLeft/gaugeRight so other code can read the window edges.
            int leftWidth = shownStart - GameState2.panelX - 1;
            int rightStart = shownStart + shownLength;
            GameState2.gaugeLeft = leftWidth;
            GameState2.gaugeRight = rightStart;
            int rightWidth = GameState2.panelX + GameState2.sprites.widths[2] - (shownStart + shownLength + 1);
            GameState2.screen.fillRect(GameState2.panelX + 1, GameState2.panelY + 1 - offset, leftWidth, barHeight);
            GameState2.screen.fillRect(rightStart, GameState2.panelY + 1 - offset, rightWidth, barHeight);
            byte knobWidth = GameState2.sprites.widths[4];
            int knobX = GameState2.slideX - (knobWidth + 1) / 2;
            GameState2.sprites.drawGlyph(GameState2.screen, 4, knobX, GameState2.panelY - offset, 0);
            // The knob only moves while the move is not blocked, or always outside phase 0 when
            // mode is not 10. This reads activePlayer.sideState before the null check, so
            // activePlayer must be non-null here.
            if (Player.selected != 3 && Player.activePlayer.sideState != 4 && Actor.mode != 2 && Actor.mode != 9 && (Player.activePlayer == null || Player.activePlayer.moveState != 4) || GameState.phase != 0 && GameState.mode != 10) {
               int speed = 6;
               if (GameState.phase == 7) {
                  // Higher skill gives a slower knob. Example: skill 50 gives 9 - 5 + 3 = 7 pixels
                  // per frame.
                  speed = 9 - Player.activePlayer.getSkill(14) / 10 + 3;
               } else if (GameState.phase == 8) {
                  speed = 9 - Player.activePlayer.getSkill(17) / 10 + 3;
               }

               // The knob bounces between panelX and panelX + 67, and slideOpen flips at each end.
               if ((GameState2.slideX += GameState2.slideOpen ? speed : -speed) >= GameState2.panelX + 67) {
                  GameState2.slideX = GameState2.panelX + 67;
                  GameState2.slideOpen = false;
                  return;
               }

               if (GameState2.slideX <= GameState2.panelX) {
                  GameState2.slideX = GameState2.panelX;
                  GameState2.slideOpen = true;
               }
            }

         }
      }
   }

   private static void drawHeaderIcons() {
      if (GameState.dataFile.count == 0 || GameState2.hudMode == 13 && GameState.focusedPlayer == Player.owner) {
         // A new array is made on each call. Only the first count entries are drawn.
         int[] messageIds = new int[]{0, 0, 0, 0};
         int count = 0;
         switch (GameState.mode) {
            case 5:
               if (GameState.isNightMode()) {
                  ++count;
                  messageIds[0] = 573;
                  ++count;
                  messageIds[1] = 574;
                  ++count;
                  messageIds[2] = 575;
                  ++count;
                  messageIds[3] = 576;
               }
               break;
            case 6:
               ++count;
               messageIds[0] = 584;
               ++count;
               messageIds[1] = 585;
               if (GameState.isNightMode()) {
                  ++count;
                  messageIds[2] = 578;
               } else if (GameState.pendingIdx != -1) {
                  drawEntity(GameState.homeTeam.players[GameState.pendingIdx], true);
                  GameState.pendingIdx = -1;
               }
               break;
            case 9:
               ++count;
               messageIds[0] = 579;
               ++count;
               messageIds[1] = 577;
         }

         if (count > 0) {
            // The header sits one row above the listed lines, 10 pixels per line, ending at y 188.
            GameState2.drawLabel(GameState2.screen, getString(533), 7, 188 - (count + 1) * 10, 2, 1, GameState2.colorMode == 1 ? 9 : 1);

            for(int line = 0; line < count; ++line) {
               GameState2.drawLabel(GameState2.screen, getString(messageIds[line]), 7, 188 + (line - count) * 10, 2, 1, GameState2.colorMode == 1 ? 9 : 1);
            }

            GameState2.statusLabel = GameState2.getString(586);
            GameScreens.drawTicker();
         }

      }
   }
}
