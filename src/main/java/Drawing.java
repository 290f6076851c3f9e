/*
 * Static helpers that draw a 240x320 screen through the shared GameState.graphics, plus two input
 * helpers that move a cursor and rearrange unit slots. Most drawing methods reset the clip to the
 * full screen before or after drawing, because other methods here leave it narrowed. Several
 * methods advance animation state kept in GameState on every call (marquee position, slide-bar
 * step, star positions, gauge blink, icon slide), so each is meant to run once per frame. moveUnit
 * edits the per-lane rows of GameState.slots and hands the visible cell exchange to
 * GameScreen2.swapCells.
 */
import javax.microedition.lcdui.Graphics;

public final class Drawing {
   /**
    * Keeps one engine with id 18 in GameState.engine, so the FontSet and its label are built only
    * once. When v is 0 it shows entry 1 and refreshes; otherwise it shows entry 0 with the flag
    * set. It then draws at (120,130) with v passed through.
    */
   public static void openScreen(int str, int v) {
      int x0 = v;
      // Any other engine held in GameState.engine, or none, is replaced by a new one tagged 18.
      if (GameState.engine == null || GameState.engine.id != 18) {
         GameState.engine = new Engine();
         GameState.engine.id = 18;
         GameState.engine.fontSet = new FontSet();
         GameState.engine.fontSet.lineHeight = 18;
         GameState.engine.fontSet.setLabel(Text.lookup(547));
      }

      if (x0 == 0) {
         GameState.engine.show(1, false);
         GameState.engine.refresh();
      } else {
         GameState.engine.show(0, true);
      }

      GameState.engine.fontSet.draw(GameState.graphics, 120, 130, false, false, GameState.engine.frame, v);
   }

   /**
    * keyDown decrements and keyUp increments, and keyDown wins when both are pressed. The new
    * index is wrapped by GameController.wrapIndex against limit. GameState.dirty is only ever set
    * here, never cleared, and only when en is true.
    */
   public static int stepCursor(int keyDown, int keyUp, int cur, int limit, boolean en) {
      if (GameState.isPressed(keyDown) || GameState.isPressed(keyUp)) {
         if (GameState.isPressed(keyDown)) {
            --cur;
         } else {
            ++cur;
         }

         cur = GameController.wrapIndex(cur, limit);
         GameState.dirty = en ? true : GameState.dirty;
      }

      return cur;
   }

   public static void moveUnit(int src, int dst, int str) {
      int pos1 = dst;
      int slot0 = str;
      // Does nothing when both positions are equal or both are 11 or above. Positions below 11 are
      // cells; 11 and above are extra slots.
      if (pos1 != slot0 && (pos1 < 11 || slot0 < 11)) {
         // Orders the pair so pos1 is the smaller one, which the later checks rely on.
         if (pos1 > slot0) {
            int t0 = pos1;
            pos1 = slot0;
            slot0 = t0;
         }

         // Each lane owns a 16-byte row of GameState.slots starting at src*16.
         int t1 = src * 16;
         // Moving into an extra slot is refused when the lane is disabled, that slot's entry is 32
         // or more, or the lane's cell at pos1 has a nonzero target.
         if (slot0 >= 11 && (GameState.enabled[src] == 0 || GameState.slots[t1 + slot0] >= 32 || BattleState.lanes[src].cells[pos1].target != 0)) {
            return;
         }

         // The low three bits of byte 7 in each 13-byte cellFlags record must be zero for both
         // positions or nonzero for both; a mixed pair is refused.
         int t2 = (GameState.cellFlags[0 + pos1 * 13 + 7] & 7) == 0 ? 1 : 0;
         int t3 = (GameState.cellFlags[0 + slot0 * 13 + 7] & 7) == 0 ? 1 : 0;
         if (t2 != 0) {
            if (t3 == 0) {
               return;
            }
         } else if (t3 != 0) {
            return;
         }

         // Lanes other than 1 that are not under autoPlay just swap the two cells directly.
         if (src != 1 && !GameState.autoPlay) {
            GameScreen2.swapCells(src, pos1, slot0);
            return;
         }

         if (src == 1 || slot0 >= 11) {
            byte slot1 = (byte)0;

            // Counts extra slots 11..15 whose entry is below 11 or at least 32, stopping once the
            // count passes 2. For example, entries 3, 40, 5 reach a count of 3 at the third slot
            // and the loop breaks.
            for(int i = 0; i < 5; ++i) {
               if (GameState.slots[t1 + 11 + i] < 11 || GameState.slots[t1 + 11 + i] >= 32) {
                  ++slot1;
               }

               if (slot1 > 2) {
                  break;
               }
            }

            // With more than two such slots taken, a cell whose entry is below 11 may not trade
            // with a slot whose entry is above 10.
            if (slot1 > 2 && GameState.slots[t1 + pos1] < 11 && GameState.slots[t1 + slot0] > 10) {
               return;
            }

            byte linked;
            // If pos1's entry links to another slot above 10 that is not slot0, that slot's entry
            // is pulled into pos1 and the slot is reset to point at itself. linked keeps the
            // original entry for the test below.
            if ((linked = GameState.slots[t1 + pos1]) > 10 && linked != slot0) {
               GameState.slots[t1 + pos1] = GameState.slots[t1 + linked];
               GameState.slots[t1 + linked] = linked;
            }

            // The raw entries are swapped when pos1 linked to slot0 or slot0's entry is at least
            // 11; otherwise the cells named by the two entries are swapped.
            if (linked == slot0 || GameState.slots[t1 + slot0] >= 11) {
               byte tmp = GameState.slots[t1 + pos1];
               GameState.slots[t1 + pos1] = GameState.slots[t1 + slot0];
               GameState.slots[t1 + slot0] = tmp;
            } else {
               GameScreen2.swapCells(src, GameState.slots[t1 + pos1], GameState.slots[t1 + slot0]);
            }

            GameState.lastLane = src;
            return;
         }

         // Reached only by a lane other than 1 under autoPlay with both positions below 11. It
         // always works on row 0 and lane 0 cells, whatever src is.
         byte firstSlot = GameState.slots[pos1];
         byte secondSlot = GameState.slots[slot0];
         GameScreen2.swapCells(0, pos1, slot0);
         // Entries of 11 or more are links, and both ends are rewritten to point at each other.
         // For example, firstSlot 12 and secondSlot 3 give slots[12]=slot0, slots[slot0]=12 and
         // slots[pos1]=pos1.
         if (firstSlot >= 11) {
            GameState.slots[firstSlot] = (byte)slot0;
            GameState.slots[slot0] = firstSlot;
            GameState.slots[pos1] = (byte)(secondSlot >= 11 ? secondSlot : pos1);
         }

         if (secondSlot >= 11) {
            GameState.slots[secondSlot] = (byte)pos1;
            GameState.slots[pos1] = secondSlot;
            GameState.slots[slot0] = (byte)(firstSlot >= 11 ? firstSlot : slot0);
         }

         // Both battle cells are redrawn because their contents changed.
         BattleState.battle.cells[pos1].refresh();
         BattleState.battle.cells[slot0].refresh();
      }

   }

   public static void drawSprite(int dx, int dy, int sprite) {
      // Leaves the clip narrowed to clipW by clipH at the sprite; later full-screen drawing must
      // reset it.
      GameState.graphics.setClip(dx, dy, GameState.clipW, GameState.clipH);
      if (sprite == 1) {
         GameState.graphics.drawImage(GameState.spriteA, dx, dy, 0);
      } else {
         GameState.graphics.drawImage(GameState.spriteB, dx, dy, 0);
      }

   }

   public static void drawTextPanel(String str, boolean v, boolean flag) {
      String v0 = str;
      boolean x0 = v;
      boolean f0 = flag;
      Hud.drawPanel(0, 26);
      resetClip();
      v0 = v0.trim();
      GameController.measureText(v0, 0);
      GameState.drawText(GameState.graphics, v0, 5, 8, 0, 1, 0);
      // In mode 3, or in mode 124 under autoPlay, both corner glyphs shift by 3 to another glyph
      // index, for example 7 becomes 10 and 6 becomes 9.
      int v1 = GameState.mode != 3 && (GameState.mode != 124 || !GameState.autoPlay) ? 0 : 3;
      if (x0) {
         Engine.battleScreen.fontSet.drawGlyph(GameState.graphics, 7 + v1, 0, 0, 297, 0, 0);
      }

      if (f0) {
         Engine.battleScreen.fontSet.drawGlyph(GameState.graphics, 6 + v1, 0, 0, 297, 0, 0);
      }

   }

   public static void drawScrollBanner() {
      // Draws a filled band from y 30 to 45 with 1 px black rules above and below it, then clips
      // to the band so the scrolling text cannot spill out.
      GameState.graphics.setClip(0, 0, 240, 320);
      GameState.fillBox(GameState.graphics, 0, 30, 240, 15, 0, 1846243);
      GameState.graphics.setColor(0);
      GameState.graphics.fillRect(0, 29, 240, 1);
      GameState.graphics.fillRect(0, 45, 240, 1);
      GameState.graphics.setClip(0, 30, 240, 15);
      GameState.marqueeWidth = GameState.drawText(GameState.graphics, GameState.marqueeText, GameState.marqueeX, 37, 2, 17, 0);
      // The text moves 3 px left per call. After it has fully left the screen it restarts at 240
      // and marqueeDone is set; it is never cleared here. For example, with width 100 at x -98,
      // the next step gives -101, and -101+100 is below 0, so it resets.
      GameState.marqueeX -= 3;
      if (GameState.marqueeX + GameState.marqueeWidth < 0) {
         GameState.marqueeX = 240;
         GameState.marqueeDone = true;
      }

      GameState.graphics.setClip(0, 0, 240, 320);
   }

   public static void drawProgressBar(int dx, int dy, int width, int cur, int total) {
      GameState.graphics.setClip(0, 0, 240, 320);
      // Inside this branch useAltBar is true, so the bar is 4 px tall inside a 7 px frame.
      if (GameState.useAltBar) {
         GameState.graphics.setColor(1515606);
         GameState.graphics.fillRect(dx, dy + 2, width, 3 + (GameState.useAltBar ? 1 : 0));
         GameState.graphics.setColor(1846243);
         if (cur > total) {
            cur = total;
         }

         // cur is clamped to total first, so the fill never exceeds width. total must be nonzero
         // because it divides. For example, width 100, cur 3 and total 4 fill 75 px.
         GameState.graphics.fillRect(dx, dy + 2, cur * width / total, 3 + (GameState.useAltBar ? 1 : 0));
         GameState.graphics.setColor(13421772);
         GameState.graphics.drawRect(dx - 2, dy, width + 3, 6 + (GameState.useAltBar ? 1 : 0));
      } else {
         // MIDP setColor keeps only the low 24 bits, so Integer.MAX_VALUE paints white.
         GameState.graphics.setColor(Integer.MAX_VALUE);
         GameState.graphics.fillRect(dx, dy, width, 4);
         GameState.graphics.setColor(0);
         GameState.graphics.drawRect(dx, dy, width - 1, 3);
         GameState.graphics.setColor(1846243);
         if (cur > total) {
            cur = total;
         }

         // The fill sits inside the 1 px black outline, so it starts 1 px in and is 2 px shorter
         // than the proportional width.
         GameState.graphics.fillRect(dx + 1, dy + 1, cur * width / total - 2, 2);
      }
   }

   public static void drawLabel(int x, int y, String text, int font, int color, int flags, boolean selected) {
      GameState.graphics.setClip(0, 0, 240, 320);
      // A selected label gets glyph 16 with glyph 13 at 40 px right and 2 px down; an unselected
      // one gets glyph 33.
      if (selected) {
         Engine.battleScreen.fontSet.drawGlyph(GameState.graphics, 16, 0, x, y, 0, 0);
         Engine.battleScreen.fontSet.drawGlyph(GameState.graphics, 13, 0, x + 40, y + 2, 0, 0);
      } else {
         Engine.battleScreen.fontSet.drawGlyph(GameState.graphics, 33, 0, x, y, 0, 0);
      }

      int textY = y + (font == 2 ? 6 : 5);
      // When flags has bit value 2, the text is placed at x 120, the horizontal middle of the
      // screen, and 3 px lower, instead of at the label's x.
      if ((flags & 2) != 0) {
         GameState.drawText(GameState.graphics, text, 120, textY + 3, font, flags, color);
      } else {
         GameState.drawText(GameState.graphics, text, x, textY, font, flags, color);
      }

   }

   private static void resetClip() {
      GameState.graphics.setClip(0, 0, 240, 320);
   }

   public static void drawBox(int x, int y, int w, int h, int bevel, int color) {
      // Style 0 draws only the double outline in color, with no fill and no shadow.
      drawBeveledBox(x, y, w, h, bevel, 0, color, 0);
   }

   /**
    * Draws an octagon whose straight edges run from cur+width to cur+top across and from nx+width
    * to nx+dy down, with each corner cut diagonally by width. Style col2 above 0 fills it with
    * min; style 2 outlines in black instead of col1; style 1 adds a shadow. The clip ends at full
    * screen.
    */
   private static void drawBeveledBox(int cur, int nx, int top, int dy, int width, int min, int col1, int col2) {
      if (col2 > 0) {
         GameState.graphics.setClip(0, 0, 240, 320);
         GameState.graphics.setColor(min);
         // The fill is two overlapping rectangles plus four triangles that fill the cut corners.
         GameState.graphics.fillRect(cur + width, nx, top - width, dy + width);
         GameState.graphics.fillRect(cur, nx + width, top + width, dy - width);
         GameState.graphics.fillTriangle(cur + width, nx, cur, nx + width, cur + width, nx + width);
         GameState.graphics.fillTriangle(cur, nx + dy, cur + width, nx + dy, cur + width, nx + dy + width);
         GameState.graphics.fillTriangle(cur + top, nx, cur + top, nx + width, cur + top + width, nx + width);
         GameState.graphics.fillTriangle(cur + top, nx + dy + width, cur + top, nx + dy, cur + top + width, nx + dy);
         GameState.graphics.setColor(col2 == 2 ? 0 : col1);
      } else {
         GameState.graphics.setColor(col1);
      }

      // Each edge is drawn twice, with the second line shifted 1 px outward, giving a 2 px border.
      GameState.graphics.drawLine(cur + width, nx, cur + top, nx);
      GameState.graphics.drawLine(cur + width + 1, nx - 1, cur + top - 1, nx - 1);
      GameState.graphics.drawLine(cur + width, nx, cur, nx + width);
      GameState.graphics.drawLine(cur + width - 1, nx, cur, nx + width - 1);
      GameState.graphics.drawLine(cur, nx + width, cur, nx + dy);
      GameState.graphics.drawLine(cur - 1, nx + width + 1, cur - 1, nx + dy - 1);
      GameState.graphics.drawLine(cur, nx + dy, cur + width, nx + width + dy);
      GameState.graphics.drawLine(cur, nx + dy + 1, cur + width - 1, nx + width + dy);
      GameState.graphics.drawLine(cur + top, nx, cur + top + width, nx + width);
      GameState.graphics.drawLine(cur + top + 1, nx, cur + top + width, nx + width - 1);
      GameState.graphics.drawLine(cur + top + width, nx + width, cur + top + width, nx + dy);
      GameState.graphics.drawLine(cur + top + width + 1, nx + width + 1, cur + top + width + 1, nx + dy - 1);
      GameState.graphics.drawLine(cur + top + width, nx + dy, cur + top, nx + dy + width);
      GameState.graphics.drawLine(cur + top + width, nx + dy + 1, cur + top + 1, nx + dy + width);
      GameState.graphics.drawLine(cur + width, nx + dy + width, cur + top, nx + dy + width);
      GameState.graphics.drawLine(cur + width + 1, nx + dy + width + 1, cur + top - 1, nx + dy + width + 1);
      GameState.graphics.setColor(5525841);
      if (col2 == 1) {
         // drop shadow along the right and bottom edges
         int edgeX = cur + top + 2;
         int edgeY = nx;
         GameState.graphics.drawLine(edgeX, edgeY + 1, edgeX, edgeY + dy + 2);
         GameState.graphics.drawLine(edgeX + 1, edgeY + 1, edgeX + 1, edgeY + dy + 2);
         int baseX = cur + 1;
         int baseY = nx + dy + 2;
         GameState.graphics.drawLine(baseX, baseY, baseX + top + 2, baseY);
         GameState.graphics.drawLine(baseX, baseY + 1, baseX + top + 2, baseY + 1);
      }

      GameState.graphics.setClip(0, 0, 240, 320);
   }

   public static void drawDot(int cur, int dir, int nx, int ny) {
      // Fills a 3x3 square in nx and then draws a 1 px border in ny on each side, leaving the four
      // corner pixels unpainted.
      GameState.graphics.setColor(nx);
      GameState.graphics.fillRect(cur, dir, 3, 3);
      GameState.graphics.setColor(ny);
      GameState.graphics.drawLine(cur - 1, dir, cur - 1, dir + 2);
      GameState.graphics.drawLine(cur + 3, dir, cur + 3, dir + 2);
      GameState.graphics.drawLine(cur, dir - 1, cur + 2, dir - 1);
      GameState.graphics.drawLine(cur, dir + 3, cur + 2, dir + 3);
   }

   public static int abs(int newY) {
      int x0 = newY;
      // For Integer.MIN_VALUE the negation overflows and the result stays negative.
      return x0 < 0 ? -x0 : x0;
   }

   public static void drawSlideBar(int top, int start, int i, int wid) {
      // Does one animation step per call and stops drawing once scrollIndex passes i+20. index is
      // start/8 and is the amount the band closes by on each step.
      if (GameState.scrollIndex <= i + 20) {
         int index = (start >> 1) / 4;
         GameState.graphics.setClip(0, top, 240, start + 1);
         GameState.graphics.setColor(10289013);
         // Before step i, a line at top+scrollOffset grows 46 px per step; from step i on, a line
         // at the middle of the band runs from scrollX to the right edge.
         if (GameState.scrollIndex < i) {
            GameState.graphics.drawLine(0, top + GameState.scrollOffset, GameState.scrollIndex * 46, top + GameState.scrollOffset);
         } else {
            GameState.graphics.drawLine(GameState.scrollX, top + start / 2, 240, top + start / 2);
         }

         // From step 6, the filled band shrinks by scrollOffset on each side. Its black edges are
         // drawn only while it is taller than 10 px.
         if (GameState.scrollIndex > 5) {
            if (start - 1 - GameState.scrollOffset * 2 > 0) {
               GameState.fillBox(GameState.graphics, 0, top + 1 + GameState.scrollOffset, 240, start - 1 - GameState.scrollOffset * 2, 0, 1846243);
            }

            if (start - 1 - GameState.scrollOffset * 2 > 10) {
               GameState.graphics.setColor(0);
               GameState.graphics.fillRect(0, top + 1 + GameState.scrollOffset - 2, 240, 2);
               GameState.graphics.fillRect(0, top + 1 + GameState.scrollOffset + start - 1 - GameState.scrollOffset * 2, 240, 2);
            }

            // For example, with start 40 (index 5), i 10 and scrollOffset starting at 0, steps 6
            // to 9 add 5 each, giving 20. The height becomes 40-1-40, so the fill stops.
            if (GameState.scrollIndex > i - 6 && GameState.scrollIndex < i) {
               GameState.scrollOffset += index;
            }

            // After step i, the middle line's left end moves 120 px per step, so it clears the 240
            // px screen in two steps when scrollX starts at 0.
            if (GameState.scrollIndex > i) {
               GameState.scrollX += 120;
            }
         }

         ++GameState.scrollIndex;
      }
   }

   public static void drawStarfield() {
      GameState.graphics.setColor(-2368549);
      // Only the first half of the star arrays is moved and drawn.
      int str = GameState.starCount >> 1;
      int v0 = 0;
      int v1 = 0;
      // In mode 50 while not paused, stars move only when a new key differs from the previous and
      // idle keys and is held. Key 64 drifts them by (+9,-15) and key 4 by (-9,+15). In any other
      // state they always drift by (-9,+15).
      if (GameState.mode == 50 && !GameState.paused) {
         if (GameState.curKey != GameState.prevKey && GameState.curKey != GameState.idleKey && GameState.keyHold > 0) {
            if (GameState.isHeld(64) || GameState.isPressed(64)) {
               v0 = 9;
               v1 = -15;
            } else if (GameState.isHeld(4) || GameState.isPressed(4)) {
               v0 = -9;
               v1 = 15;
            }
         }
      } else {
         v0 = -9;
         v1 = 15;
      }

      for(int i = 0; i < str; ++i) {
         GameState.starX[i] += v0;
         GameState.starY[i] += v1;

         // wrap each star back into the visible screen area
         while(GameState.starY[i] < GameState.camY) {
            GameState.starY[i] += 320;
         }

         while(GameState.starY[i] > GameState.camY + 320) {
            GameState.starY[i] -= 320;
         }

         while(GameState.starX[i] > GameState.camX + 240) {
            GameState.starX[i] -= 240;
         }

         while(GameState.starX[i] < GameState.camX) {
            GameState.starX[i] += 240;
         }

         // Each star is a short streak drawn from its screen position to 2 px left and 5 px down.
         GameState.graphics.drawLine(GameState.starX[i] - GameState.camX, GameState.starY[i] - GameState.camY, GameState.starX[i] - GameState.camX - 2, GameState.starY[i] - GameState.camY + 5);
      }

   }

   public static void drawFooter() {
      FontSet.fonts[4].paint(GameState.graphics, 23, 0, 8, 310, 2, 0, 0);
   }

   public static void drawChargeGauge() {
      int x0 = 0;
      // In phase 6 the gauge is raised 20 px.
      if (GameState.phase == 6) {
         x0 = 20;
      }

      // The gauge is skipped once the timer reaches Unit.limit, unless kind is 5 with at least 3
      // charges, kind is 7, 2 or 3, or the active unit is of type 3 or 4.
      if (Unit.kind != 5 || Unit.count < 3) {
         if (Unit.kind != 7 && Unit.kind != 2 && Unit.kind != 3 && (Unit.active == null || Unit.active.unitType != 3 && Unit.active.unitType != 4) && GameState.timer >= Unit.limit) {
            return;
         }
      }

      // An active unit of type 3 or 4 hides the gauge once its posX passes 48128 in the direction
      // it faces, judged by the mirrored pose.
      if (Unit.active == null || Unit.active.unitType != 3 && Unit.active.unitType != 4 || (!Unit.active.pose.mirrored ? Unit.active.posX < 48128 : Unit.active.posX > -48128)) {
         int total = GameState.unitSprite.frameWidths[1];
         // The divisor is 15 only when kind is 7, else 12.
         int v0 = Unit.kind != 2 && Unit.kind == 7 ? 15 : 12;
         // The fill is shown by clipping frame 1 of the sprite to a proportional width. For
         // example, frame width 60 with count 6 of 12 shows 30 px. The clip is left narrowed
         // afterwards.
         int cur = total * Unit.count / v0;
         GameState.graphics.setClip(GameState.barX, GameState.barY - x0, cur, GameState.unitSprite.frameHeights[1]);
         GameState.unitSprite.paintFrame(GameState.graphics, 1, GameState.barX, GameState.barY - x0, 0);
         if (Unit.delay != 0) {
            // The delay marker sits at total*delay/12, capped at the frame width and shifted 5 px
            // left of barX. barToggle alternates 0 and 1 each call, switching between two glyph
            // frames.
            int y = total * Unit.delay;
            if ((y /= 12) > total) {
               y = total;
            }

            y += GameState.barX - 5;
            FontSet.fonts[4].drawGlyph(GameState.graphics, 42, GameState.barToggle, y, GameState.barY - 9, 0, 0);
            GameState.barToggle = GameState.barToggle == 0 ? 1 : 0;
         }
      }
   }

   public static void drawSpinner() {
      // From step 50 the spinner is done and text updating takes over.
      if (BattleState.animStep >= 50) {
         Text.updateText();
      } else {
         // The icon slides in 40 px per step from 360 to 200, holds at 120 for steps 5 to 23, then
         // slides out left from step 24, reaching -280 at step 34. Steps 35 to 49 reuse the last
         // iconX.
         if (BattleState.animStep < 5) {
            GameState.iconX = 360 - BattleState.animStep * 40;
         } else if (BattleState.animStep < 24) {
            GameState.iconX = 120;
         } else if (BattleState.animStep < 35) {
            GameState.iconX = 120 - (BattleState.animStep - 24) * 40;
         }

         GameState.graphics.setClip(0, 0, 240, 320);
         // Anchor 20 is TOP|LEFT in MIDP, so iconX-39 is the image's left edge.
         GameState.graphics.drawImage(GameState.icon, GameState.iconX - 39, 80, 20);
      }
   }

   public static void drawOverlay() {
      if (GameState.hasPopup && GameState.popupVisible) {
         // The popup is placed in world coordinates 120 px right and 56 px below the camera
         // corner, then painted relative to the camera. It is hidden once it reports done.
         Engine.popup.popupX = GameState.camX + 120;
         Engine.popup.popupY = GameState.camY + 56;
         Engine.popup.refresh();
         Engine.popup.paintPopup(GameState.graphics, GameState.camX, GameState.camY);
         if (Engine.popup.popupDone) {
            GameState.popupVisible = false;
         }
      }

   }

   /**
    * mode 0 always uses frame 28 of the menu screen; otherwise kind chooses the screen and frame.
    * Kinds 0, 1, 7 and 11 draw a mirrored pair of frames spread apart around (x,y); kinds 3 to 6
    * draw one frame offset by spread; kind 2 draws a frame, glyph 51 and the labels "1" and "3".
    * Any other kind only refreshes and draws nothing.
    */
   public static void drawUnitIcon(int x, int y, int spread, int kind, int mode) {
      Engine engine;
      if (mode == 0) {
         engine = Engine.menuScreen;
         engine.show(28, false);
      } else {
         switch(kind) {
         case 0:
         case 5:
         case 6:
         case 7:
            engine = Engine.titleScreen;
            engine.show(25, false);
            break;
         case 1:
            engine = Engine.worldScreen;
            engine.show(27, false);
            break;
         case 2:
            engine = Engine.battleScreen;
            engine.show(50, false);
            break;
         case 11:
            engine = Engine.cardScreen;
            engine.show(48, false);
            break;
         default:
            engine = Engine.defaultScreen;
            break;
         }
      }

      // Kind 7 draws the current frame without advancing the engine.
      if (kind != 7) {
         engine.refresh();
      }

      FontSet fontSet;
      Graphics g;
      int drawX;
      int drawY;
      boolean flipH;
      boolean flipV;
      // Kind 1 is a horizontal pair, left copy flipped horizontally. Kinds 0 and 11 are a vertical
      // pair, lower copy flipped vertically. Kind 7 is a vertical pair shifted 7 px apart sideways
      // and 8 px closer together.
      if (kind == 1) {
         engine.fontSet.draw(GameState.graphics, x - spread, y, true, false, engine.frame, 0);
         fontSet = engine.fontSet;
         g = GameState.graphics;
         drawX = x + spread;
         drawY = y;
         flipH = false;
         flipV = false;
      } else if (kind == 0 || kind == 11) {
         engine.fontSet.draw(GameState.graphics, x, y - spread, false, false, engine.frame, 0);
         fontSet = engine.fontSet;
         g = GameState.graphics;
         drawX = x;
         drawY = y + spread;
         flipH = false;
         flipV = true;
      } else if (kind == 7) {
         engine.fontSet.draw(GameState.graphics, x - 7, y - spread - 4, false, false, engine.frame, 0);
         fontSet = engine.fontSet;
         g = GameState.graphics;
         drawX = x + 7;
         drawY = y - spread + 4;
         flipH = false;
         flipV = true;
      } else {
         if (kind == 2) {
            engine.fontSet.draw(GameState.graphics, x - spread, y, false, false, engine.frame, 0);
            engine.fontSet.drawGlyph(GameState.graphics, 51, engine.variant, x + spread, y, 0, 0);
            GameState.drawText(GameState.graphics, "1", x - spread + 5, y + 1, 1, 2, 0);
            GameState.drawText(GameState.graphics, "3", x + spread + 6, y + 1, 1, 2, 0);
            return;
         }

         // Kind 3 draws one copy to the left, flipped; kind 4 draws one to the right. Kind 5 draws
         // one above; kind 6 draws one below, flipped vertically.
         if (kind == 3 || kind == 4) {
            fontSet = engine.fontSet;
            g = GameState.graphics;
            drawX = x + (kind == 3 ? -spread : spread);
            drawY = y;
            flipH = kind == 3;
            flipV = false;
         } else {
            if (kind != 5 && kind != 6) {
               return;
            }

            fontSet = engine.fontSet;
            g = GameState.graphics;
            drawX = x;
            drawY = y + (kind == 5 ? -spread : spread);
            flipH = false;
            flipV = kind != 5;
         }
      }

      fontSet.draw(g, drawX, drawY, flipH, flipV, engine.frame, 0);
   }

   public static void drawUnitIconDefault(int nodeIndex, int domain, int stat, int index) {
      // Always uses mode 1, so the screen is chosen by index.
      drawUnitIcon(nodeIndex, domain, stat, index, 1);
   }

   public static boolean hasStatus() {
      return GameState.statusFlag != 0;
   }
}
