/*
 * Static helpers that draw into the shared GameState graphics context, compute viewport and camera
 * projection anchors, switch turns, build the icon images, clear shared arrays and read or write a
 * single save record through RecordStore. All state lives in static GameState and BattleState
 * fields, so the methods communicate through those fields rather than through return values.
 * applyViewport's relative branch must run before applyCamera, because the camera interpolates
 * between the top and bottom rows and widths it sets. isActionAllowed decides which branch
 * advanceTurn takes, and createIcons produces the iconImage that TileRenderer.initTiles later
 * copies pixels from.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class ScreenDrawer {

    /** Renders scrolling message text inside the screen's text region. */
    public static void drawStatusText(String text, int param) {
        int lines;      // line count result
        // A full-screen clip comes first so the panel or box can be drawn before the clip is
        // narrowed to the text area.
        GameState.graphics.setClip(0, 0, 240, 320);
        // Screen 113 skips all background decoration and only redraws the scrolling text; screen
        // 121 gets a shaded panel with a frame, icon 54 and title string 93, and every other
        // screen gets a plain box.
        if (GameState.screenId != 113) {
            if (GameState.screenId == 121) {
                GameScreen2.drawShadedPanel(5, 62, 230, 201, 0, true);
                GameScreen2.drawFrame(5, 59, 232, 59);
                Engine.icons.sprites.drawIcon(GameState.graphics, 54, 0, -1, 49, 0, 0);
                GameState.drawTextAt(GameState.graphics, Text.getString(93), 120, 56, 2, 2, 0);
            } else {
                GameScreen2.drawBox(5, 83, 230, 180);
            }
        }
        // The text is clipped to y 93..250, so lines that scroll past the region's top or bottom
        // are cut off at its edges.
        GameState.graphics.setClip(5, 93, 230, 158);
        GameState.graphics.setColor(0x7FFFFFFF);
        // Screen 121 draws at x 23 with argument 1 after the line height, while other screens draw
        // at x 120, half the 240-pixel width, with argument 2; the return value is used below as a
        // line count with 12 pixels per line.
        lines = GameState.drawText(text,
                GameState.screenId == 121 ? 23 : 120,
                GameState.scrollPos, 12, 1,
                GameState.screenId == 121 ? 1 : 2,
                0, -1, false, true);
        // The text moves up by scrollSpeed on every call, so the scroll rate depends on how often
        // this method runs.
        GameState.scrollPos -= GameState.scrollSpeed;
        // Once the bottom of the block rises above y 77 it restarts at 267, below the clip, and
        // scrolls back in; for example 5 lines at scrollPos 16 give 16 + 60 = 76 < 77, so
        // scrollPos resets to 267.
        if (GameState.scrollPos + lines * 12 < 77)
            GameState.scrollPos = 267;
    }

    /** Moves the row's marked cells into its slots and resets the row's cells. */
    public static void arrangeRow(int rowIdx) {
        int i, base, remaining;

        // The count is copied before the first loop decrements slotCount, so the second loop still
        // indexes from the original count.
        remaining = GameState.slotCount[rowIdx];
        // Each row owns 16 bytes of cells: 11 main cells at base..base+10 and 5 tail cells at
        // base+11..base+15.
        base = 16 * rowIdx;

        // A tail cell below 11 is moved into the next free slot, so slots fill upward as the count
        // drops; with a count of 3, the first value goes to slotA[3*row] and slotB[6*row+3].
        for(i = 0; i < 5; ++i) {
            if (GameState.cells[base + 11 + i] < 11) {
                GameState.slotA[3 * rowIdx + 3 - GameState.slotCount[rowIdx]] = GameState.cells[base + 11 + i];
                GameState.slotB[6 * rowIdx + 6 - GameState.slotCount[rowIdx]] = GameState.cells[base + 11 + i];
                --GameState.slotCount[rowIdx];
                // A moved cell becomes 43+i, a cell from 11 to 31 is reset to 11+i, and a cell of
                // 32 or more is left unchanged.
                GameState.cells[base + 11 + i] = (byte)(43 + i);
            }
            else if (GameState.cells[base + 11 + i] < 32) {
                GameState.cells[base + 11 + i] = (byte)(11 + i);
            }
        }

        // Main cells above 10 fill the first three slotB entries of the row, starting at
        // 6*row+3-remaining; every main cell is then reset to its own index 0..10.
        for(i = 0; i < 11; ++i) {
            if (GameState.cells[base + i] > 10) {
                GameState.slotB[6 * rowIdx + 3 - remaining] = GameState.cells[base + i];
                --remaining;
            }
            GameState.cells[base + i] = (byte)i;
        }

    }

    /** Builds the label text from the two players' ids. */
    public static void updateLabel() {
        int raw;     // index before clamp
        int index;   // index clamped to 99

        // The summed ids minus one are capped at 99, so unitData needs at least 598 entries
        // (6*99+3 plus one); ids 60 and 50 give 109, which is capped to 99.
        raw = BattleState.playerA.id + BattleState.playerB.id - 1;
        index = raw;
        if (raw > 99)
            index = 99;

        // When entries 0 and 2 of the six-byte record differ, entry 2 picks the label source and
        // string 427 is appended; when they match, entry 0 picks it. A zero uses lookupLabel with
        // type 0, and a nonzero value uses labelTable[1] indexed by entry 1.
        if (GameState.unitData[6 * index] != GameState.unitData[6 * index + 2]) {
            if (GameState.unitData[6 * index + 2] == 0) {
                GameState.labelType = 0;
                GameState.label = GameScreen2.lookupLabel(index, GameState.labelType);
            } else {
                GameState.labelType = 1;
                GameState.label = GameState.labelTable[1][GameState.unitData[6 * index + 1]];
            }
            GameState.label = new StringBuffer().append(GameState.label).append(Text.getString(427)).toString();
        } else if (GameState.unitData[6 * index] == 0) {
            GameState.labelType = 0;
            GameState.label = GameScreen2.lookupLabel(index, GameState.labelType);
        } else {
            GameState.labelType = 1;
            GameState.label = GameState.labelTable[1][GameState.unitData[6 * index + 1]];
        }
        // Every branch ends here, so the label always finishes with a space, entry 3 of the record
        // and an apostrophe.
        GameState.label = new StringBuffer().append(GameState.label).append(" ").append(GameState.unitData[6 * index + 3]).append("'").toString();
    }

    /** Resets the clip, optionally renders the map view and tiles the overlay image every second row. */
    public static void drawBackground(boolean skipMap, boolean drawOverlay) {
        GameState.graphics.setClip(0, 0, 240, 320);
        // The map is drawn only when it is not skipped, hasSave is true and saving is false.
        if (!skipMap && GameState.hasSave != false && GameState.saving != true) {
            TileRenderer2.renderViewport(GameState.viewX, GameState.viewY);
            GameRenderer2.renderWorld();
        }
        if (drawOverlay && GameState.backgroundImage != null) {
            GameState.graphics.setClip(0, 0, 240, 320);
            // The overlay is drawn at each even y from 0 to 318, which is 160 draws of the same
            // image.
            for (int rowY = 0; rowY < 320; rowY += 2)
                GameState.graphics.drawImage(GameState.backgroundImage, 0, rowY, 0);
        }
    }

    /** Draws the centre marker icon and places six text labels around a hexagon. */
    public static void drawHexMarkers(byte depth, int cx, int cy, int radius, boolean full) {
        // Icon 44 marks the centre; the depth and full parameters are not read.
        Engine.icons.sprites.drawIcon(GameState.graphics, 44, 0, cx, cy + 0, 0, 0);

        // Compute the six hexagon corners into the shared scratch polygon
        GameState.polyX[0][3] = GameState.polyX[0][0] = cx;
        // The corners run top, upper right, lower right, bottom, lower left, upper left. Offsets
        // are fixed-point values with 8 fractional bits, so radius 40 and cosScale 222 give an x
        // offset of 40*222>>8 = 34. This overwrites row 0 of the scratch polygon, which
        // drawShapeOutline also uses when polyScratch is 0.
        GameState.polyY[0][0] = cy - radius;
        GameState.polyX[0][1] = GameState.polyX[0][2] = cx + (radius * GameState.cosScale >> 8);
        GameState.polyY[0][1] = GameState.polyY[0][5] = cy - (radius * GameState.sinScale >> 8);
        GameState.polyY[0][2] = GameState.polyY[0][4] = cy + (radius * GameState.sinScale >> 8);
        GameState.polyY[0][3] = cy + radius;
        GameState.polyX[0][4] = GameState.polyX[0][5] = cx - (radius * GameState.cosScale >> 8);

        // Label each corner
        GameState.drawTextAt(GameState.graphics, Text.getString(158),
                GameState.polyX[0][0], GameState.polyY[0][0] - GameState.labelHeight[2] + GameState.labelOffset[2], 2, 2, 0);
        // The side labels sit a fixed 44 pixels left or right of the centre instead of at the
        // computed corner x, and they are shifted vertically by labelHeight[2].
        GameState.drawTextAt(GameState.graphics, Text.getString(156),
                GameState.polyX[0][0] + 48 - 4, GameState.polyY[0][1] - GameState.labelHeight[2], 2, 4, 0);
        GameState.drawTextAt(GameState.graphics, Text.getString(435),
                GameState.polyX[0][0] + 48 - 4, GameState.polyY[0][2] + (GameState.labelHeight[2] >> 1), 2, 4, 0);
        GameState.drawTextAt(GameState.graphics, Text.getString(159),
                GameState.polyX[0][3], GameState.polyY[0][3], 2, 2, 0);
        GameState.drawTextAt(GameState.graphics, Text.getString(436),
                GameState.polyX[0][0] - 48 + 4, GameState.polyY[0][4] + 7, 2, 1, 0);
        GameState.drawTextAt(GameState.graphics, Text.getString(161),
                GameState.polyX[0][0] - 48 + 4, GameState.polyY[0][5] - GameState.labelHeight[2], 2, 1, 0);
    }

    /** Wraps drawShapeOutline. */
    public static void drawShape(int cx, int cy, int scale, byte[] shapeGroup, int phase, int polyScratch, int color) {
        drawShapeOutline(cx, cy, scale, shapeGroup, phase, polyScratch, color);
    }

    /** Draws a hexagonal outline whose corner distances come from the shape data. */
    private static void drawShapeOutline(int cx, int cy, int scale, byte[] shapeGroup, int phase, int polyScratch, int color) {
        byte[] shapeData;
        byte topLeft, topCenter, topRight, botRight, botCenter, botLeft;

        // Pick the index table matching the shape group
        shapeData = null;
        // The tables are compared by reference, so only the exact arrays shapeTables[0] and [1]
        // select shapeIndexA; any other array, even one with equal contents, uses shapeIndexB.
        if (shapeGroup == GameState.shapeTables[0] || shapeGroup == GameState.shapeTables[1])
            shapeData = GameState.shapeIndexA;
        else
            shapeData = GameState.shapeIndexB;

        // The six values are read at each index offset by phase. Each is subtracted from 10 to get
        // a corner distance in units of scale, so a value of 10 puts the corner on the centre, and
        // a value of 4 with scale 3 gives 18 pixels.
        topLeft    = shapeGroup[shapeData[0] + phase];
        topCenter  = shapeGroup[shapeData[1] + phase];
        topRight   = shapeGroup[shapeData[2] + phase];
        botRight   = shapeGroup[shapeData[3] + phase];
        botCenter  = shapeGroup[shapeData[4] + phase];
        botLeft    = shapeGroup[shapeData[5] + phase];

        // Corners 0 to 5 take the 1st, 4th, 5th, 2nd, 6th and 3rd values read above, in that
        // order, around the same hexagon layout that drawHexMarkers uses.
        GameState.polyX[polyScratch][0] = cx;
        GameState.polyY[polyScratch][0] = cy - (10 - topLeft) * scale;

        GameState.polyX[polyScratch][1] = cx + ((10 - botRight) * scale * GameState.cosScale >> 8);
        GameState.polyY[polyScratch][1] = cy - ((10 - botRight) * scale * GameState.sinScale >> 8);

        GameState.polyX[polyScratch][2] = cx + ((10 - botCenter) * scale * GameState.cosScale >> 8);
        GameState.polyY[polyScratch][2] = cy + ((10 - botCenter) * scale * GameState.sinScale >> 8);

        GameState.polyX[polyScratch][3] = cx;
        GameState.polyY[polyScratch][3] = cy + (10 - topCenter) * scale;

        GameState.polyX[polyScratch][4] = cx - ((10 - botLeft) * scale * GameState.cosScale >> 8);
        GameState.polyY[polyScratch][4] = cy + ((10 - botLeft) * scale * GameState.sinScale >> 8);

        GameState.polyX[polyScratch][5] = cx - ((10 - topRight) * scale * GameState.cosScale >> 8);
        GameState.polyY[polyScratch][5] = cy - ((10 - topRight) * scale * GameState.sinScale >> 8);

        GameState.graphics.setColor(color);
        // The loop runs once per column of row 0, and (k+1) wraps to 0 so the last edge closes the
        // shape. Each edge is drawn a second time one pixel higher, which makes the outline two
        // pixels thick.
        for (int k = 0; k < GameState.polyX[0].length; k++) {
            GameState.graphics.drawLine(
                GameState.polyX[polyScratch][k % GameState.polyX[0].length],
                GameState.polyY[polyScratch][k % GameState.polyX[0].length],
                GameState.polyX[polyScratch][(k + 1) % GameState.polyX[0].length],
                GameState.polyY[polyScratch][(k + 1) % GameState.polyX[0].length]);
            GameState.graphics.drawLine(
                GameState.polyX[polyScratch][k % GameState.polyX[0].length],
                GameState.polyY[polyScratch][k % GameState.polyX[0].length] - 1,
                GameState.polyX[polyScratch][(k + 1) % GameState.polyX[0].length],
                GameState.polyY[polyScratch][(k + 1) % GameState.polyX[0].length] - 1);
        }
    }

    /** Public wrapper for applyViewport (relative=true). */
    public static void setViewport(int x, int y, int w, int h, int spread) {
        applyViewport(x, y, w, h, spread, true);
    }

    /** Sets the viewport parameters and, when relative, the top/bottom border rows and widths. */
    public static void applyViewport(int x, int y, int w, int h, int spread, boolean relative) {
        // The non-relative branch shifts vpX by w and returns without touching topY, topWidth,
        // bottomY or bottomWidth, so they keep their earlier values.
        if (relative) {
            GameState.vpX = x;  GameState.vpY = y;  GameState.vpW = w;  GameState.vpH = h;
        } else {
            GameState.vpX = x + w;  GameState.vpY = y;  GameState.vpW = w;  GameState.vpH = h;
            return;
        }
        GameState.topY      = GameState.vpY;
        // The top row is narrower by spread on each side, and the bottom row sits 5 pixels above
        // the viewport's bottom edge; y 40, h 200, w 200 and spread 30 give topY 40, topWidth 140,
        // bottomY 235 and bottomWidth 200.
        GameState.topWidth  = GameState.vpW - spread * 2;
        GameState.bottomY   = GameState.vpY + GameState.vpH - 5;
        GameState.bottomWidth = GameState.vpW;
    }

    /** Public wrapper for applyCamera (relative=true). */
    public static void setCamera(int unused, int angle, int radius) {
        applyCamera(unused, angle, radius, true);
    }

    /** Computes the projection anchor (projX/Y) from camera angle and radius. */
    private static void applyCamera(int unused, int angle, int radius, boolean relative) {
        int lerpedY, lerpedWidth;

        if (relative) {
            // Angle 0..528 maps linearly onto the rows from top to bottom, and mirrorMode 4
            // reverses it. The width is then interpolated between topWidth and bottomWidth. The
            // division needs bottomY to differ from topY, which applyViewport's relative branch
            // must set up first.
            lerpedY     = (GameState.mirrorMode != 4 ? angle : 528 - angle) * (GameState.bottomY - GameState.topY) * 2 / 1056;
            lerpedWidth = (GameState.topWidth * (GameState.bottomY - GameState.topY - lerpedY) + GameState.bottomWidth * lerpedY) / (GameState.bottomY - GameState.topY);
            // This worked example uses the applyViewport values above. Angle 264 gives lerpedY
            // 264*195*2/1056 = 97 and lerpedWidth (140*98 + 200*97)/195 = 169. Radius 336 then
            // gives (336*169*2/672 >> 1) = 84, so projX = 84 + 100 + vpX and projY = 137.
            GameState.projX = (radius * lerpedWidth * 2 / 672 >> 1) + (GameState.vpW >> 1) + GameState.vpX;
            GameState.projY = GameState.topY + lerpedY;
        } else {
            GameState.projX = -angle * 2 * GameState.vpH / 672 + GameState.vpX;
            GameState.projY = radius * GameState.vpW / 1056 + GameState.vpY + (GameState.vpH >> 1);
        }
    }

    /** Returns whether the current game mode and player ids allow the action. */
    public static boolean isActionAllowed() {
        boolean allowed = false;

        // Modes 2 and 4 differ only in which pending flag they test. The action is allowed when
        // nothing is pending, or when the ids differ and pendingFlag is clear, or when pendingFlag
        // is set and the pair differs crosswise from lastIdA/lastIdB. Modes 99 and 100 always
        // allow it, and any other mode refuses.
        if (GameState.gameMode == 2) {
            allowed = !GameState.hasPendingA
                || BattleState.playerA.id != BattleState.playerB.id && !GameState.pendingFlag
                || GameState.pendingFlag && (BattleState.playerB.id != GameState.lastIdA || BattleState.playerA.id != GameState.lastIdB);
        } else if (GameState.gameMode == 4) {
            allowed = !GameState.hasPendingB
                || BattleState.playerA.id != BattleState.playerB.id && !GameState.pendingFlag
                || GameState.pendingFlag && (BattleState.playerB.id != GameState.lastIdA || BattleState.playerA.id != GameState.lastIdB);
        } else if (GameState.gameMode == 99) {
            allowed = true;
        } else if (GameState.gameMode == 100) {
            allowed = true;
        }
        return allowed;
    }

    /** Ends the current turn: leaves the match, switches to mode 99, sends a command or hands the turn to the other player. */
    public static void advanceTurn() {
        // When the action is allowed, the game is reset unless screen 139 is showing, effect 106
        // is queued and the counter rises, stopping at 255.
        if (isActionAllowed()) {
            if (GameState.screenId != 139)
                GameRenderer.resetGame();
            GameState.pendingEffect = 106;
            if (GameState.counter < 255)
                ++GameState.counter;
        } else if (GameState.gameMode == 4) {
            // Mode 4 switches to mode 99 and restarts at turn 0 with player A active.
            GameState.gameMode = 99;
            BattleState.moveCount = 0;
            BattleState.turn = 0;
            BattleState.playerA.active = true;
            BattleState.playerB.active = false;
            Effects.startEffect(8, BattleState.turn, 106496, 0);
        } else if (GameState.gameMode == 1) {
            CommandSender.sendCommand(106);
            GameState.setMode(2);
        } else {
            // The default case hands the turn to the other player by flipping the turn index and
            // both active flags together.
            BattleState.turn = 1 - BattleState.turn;
            BattleState.playerA.active = !BattleState.playerA.active;
            BattleState.playerB.active = !BattleState.playerB.active;
            Effects.startEffect(2, BattleState.turn, 0, 1536);
            GameState.onTurnChanged();
        }
        // Exceptions from stopSound are discarded, so the turn changes above stay in effect and
        // nothing reaches the caller.
        try {
            GameUtils.stopSound();
        } catch (Exception ignored) {
        }
    }

    /** Draws a region of the sprite image at the given screen position. */
    public static void drawClippedImage(int srcX, int srcY, int clipW, int clipH, int destX, int destY) {
        // During battle phase 11 drawing is limited to y 24..295; otherwise the full 240x320
        // screen is used.
        if (BattleState.phase == 11)
            GameState.graphics.setClip(0, 24, 240, 272);
        else
            GameState.graphics.setClip(0, 0, 240, 320);
        // clipRect intersects the base clip with the destination rectangle, and the whole sheet is
        // drawn offset so that (srcX, srcY) lands on (destX, destY), which shows only that region.
        GameState.graphics.clipRect(destX, destY, clipW, clipH);
        GameState.graphics.drawImage(GameState.spriteImage, destX - srcX, destY - srcY, 0);
    }

    /** Builds the two stacked icon images from the selected icon ids. */
    public static void createIcons() {
        // In phase 2 nothing is rebuilt and the previous images stay in place.
        if (GameState.phase == 2) return;

        // The 21x28 image stacks two 14-pixel-high icons at y 0 and y 14; when altSet is nonzero,
        // the ids are first mapped through palette.
        GameState.iconImage = Image.createImage(21, 28);
        GameState.tempGraphics = GameState.iconImage.getGraphics();

        if (GameState.altSet == 0) {
            GameState.drawIconById(GameState.tempGraphics, GameState.iconIds[0], 0, 0);
            GameState.drawIconById(GameState.tempGraphics, GameState.iconIds[1], 0, 14);
        } else {
            GameState.drawIconById(GameState.tempGraphics, GameState.palette[GameState.iconIds[0]], 0, 0);
            GameState.drawIconById(GameState.tempGraphics, GameState.palette[GameState.iconIds[1]], 0, 14);
        }

        // The 9x14 image is first filled with 0x3a0d03, then the two masked icons are drawn at y 0
        // and y 7.
        GameState.iconMask = Image.createImage(9, 14);
        GameState.tempGraphics = GameState.iconMask.getGraphics();
        GameState.tempGraphics.setColor(0x3a0d03);
        GameState.tempGraphics.setClip(0, 0, 9, 14);
        GameState.tempGraphics.fillRect(0, 0, 9, 14);

        if (GameState.altSet == 0) {
            GameState.drawIconMasked(GameState.tempGraphics, GameState.iconIds[0], 0, 0);
            GameState.drawIconMasked(GameState.tempGraphics, GameState.iconIds[1], 0, 7);
        } else {
            GameState.drawIconMasked(GameState.tempGraphics, GameState.palette[GameState.iconIds[0]], 0, 0);
            GameState.drawIconMasked(GameState.tempGraphics, GameState.palette[GameState.iconIds[1]], 0, 7);
        }
    }

    /** Zeros the grid rows and marks every table entry empty. */
    public static void resetGrid() {
        // This clears 8 columns of every grid row, while resetCounters clears only the first
        // gridSize rows; -1 marks a table entry as empty.
        GameState.gridCount = 0;
        for (int r = 0; r < GameState.grid.length; r++)
            for (int c = 0; c < 8; c++)
                GameState.grid[r][c] = 0;
        for (int i = 0; i < GameState.table.length; i++)
            GameState.table[i] = -1;
    }

    /** Zeros all four data buffers. */
    public static void clearBuffers() {
        // Each buffer is cleared over its own current length, so arrays of any size are handled.
        for (int i = 0; i < GameState.bufferA.length; i++) GameState.bufferA[i] = 0;
        for (int i = 0; i < GameState.bufferB.length; i++) GameState.bufferB[i] = 0;
        for (int i = 0; i < GameState.bufferC.length; i++) GameState.bufferC[i] = 0;
        for (int i = 0; i < GameState.bufferD.length; i++) GameState.bufferD[i] = 0;
    }

    /** Returns true if the given flag (43-51) is set. */
    public static boolean isFlagSet(int flagIdx) {
        // Flags 43 to 51 map to bits 0 to 8 of flagBits, so flag 45 tests bit value 4; any index
        // outside that range returns false.
        if (flagIdx >= 43 && flagIdx < 52 && (GameState.flagBits & 1 << flagIdx - 43) != 0)
            return true;
        return false;
    }

    /** Opens or creates the record store and writes or reads the save record. */
    public static void accessSaveData(boolean saving, String storeName) {
        try {
            if (GameState.saveSlot <= 2) {}
            // A new 426-byte buffer is made on each call. openRecordStore with true creates the
            // store if it does not exist.
            GameState.saveBuffer = new byte[426];
            GameState.recordStore = RecordStore.openRecordStore(storeName, true);
            if (!saving) {
                // Loading reads record id 1 only when the store already has records, and
                // saveLoaded is set only in that case.
                if (GameState.recordStore.getNumRecords() > 0) {
                    GameState.recordStore.getRecord(1, GameState.saveBuffer, 0);
                    GameState.applySave();
                    GameState.saveLoaded = true;
                }
            } else {
                // prepareSave fills the buffer before every write; an existing store overwrites
                // record 1, and an empty store adds its first record.
                if (GameState.recordStore.getNumRecords() > 0) {
                    GameState.prepareSave();
                    GameState.recordStore.setRecord(1, GameState.saveBuffer, 0, GameState.saveBuffer.length);
                } else {
                    GameState.prepareSave();
                    GameState.recordStore.addRecord(GameState.saveBuffer, 0, GameState.saveBuffer.length);
                }
            }
            GameState.recordStore.closeRecordStore();
            // The buffer is dropped only on success; on an exception it is left as it is and the
            // store is closed.
            GameState.saveBuffer = null;
        } catch (Exception e) {
            e.printStackTrace();
            // If the store was opened, it is closed on failure too, and any error from that close
            // is ignored.
            try {
                if (GameState.recordStore != null)
                    GameState.recordStore.closeRecordStore();
            } catch (Exception ignored) {
            }
        }
    }

    /** Allocates the half-gridSize square table and the per-grid flag array. */
    public static void allocateBuffers() {
        // The square table has half of gridSize per side, so gridSize 20 gives 10x10, while the
        // flag array holds gridSize entries.
        GameState.gridBytes = new byte[GameState.gridSize >> 1][GameState.gridSize >> 1];
        GameState.gridFlags = new byte[GameState.gridSize];
    }

    /** Clears the first gridSize grid rows. */
    public static void resetCounters() {
        GameState.gridCount = 0;
        // This requires grid to have at least gridSize rows of 8 columns.
        for (int r = 0; r < GameState.gridSize; r++)
            for (int c = 0; c < 8; c++)
                GameState.grid[r][c] = 0;
    }

    /** Clears the palette slot array. */
    public static void clearTable() {
        // This requires palette to have at least gridSize entries; -1 marks each slot as empty.
        for (int i = 0; i < GameState.gridSize; i++)
            GameState.palette[i] = -1;
    }

    /** Marks the current save slot as used, stores the palette icon index and persists the game. */
    public static void saveState() {
        // Each slot takes two saveSlots bytes, a used flag and a palette value, so slot 2 writes
        // indices 4 and 5 before persistGame(true) is called.
        int slot = GameState.saveSlot;

        GameState.saveSlots[slot * 2] = 1;
        GameState.saveSlots[slot * 2 + 1] = GameState.palette[GameState.iconIds[0]];
        GameState.lastSaveSlot = slot;
        GameController.persistGame(true);
    }
}
