/*
 * Keeps an off-screen tile buffer, GameState.tileBuffer, in step with a 240x320 viewport over a
 * map of 16-pixel tiles laid out in rows of 180, then copies the visible part to the screen. The
 * buffer wraps at 256 by 336 pixels. renderViewport works out which tiles cover the viewport and
 * either repaints all of them, when forceRedraw is set, or only the columns and rows that came
 * into view since the range cached in GameState. It then copies the buffer out in one, two or four
 * pieces depending on where the wrap splits it. drawTileRegion paints both tile layers, taking
 * flip bits from a packed attribute array. The cached range must describe what the buffer actually
 * holds.
 */
import javax.microedition.lcdui.game.Sprite;

public final class TileRenderer2 {

    public static void renderViewport(int viewportX, int viewportY) {
        // Shifting by 4 converts pixels to tiles. Example: viewportX 100 covers tile columns 6
        // through 340 >> 4 = 21.
        int tileX0 = viewportX >> 4;
        int tileY0 = viewportY >> 4;
        int tileX1 = (viewportX + 240) >> 4;
        int tileY1 = (viewportY + 320 - 0) >> 4;

        if (GameState.forceRedraw) {
            GameState.forceRedraw = false;
            drawTileRegion(tileX0, tileY0, tileX1, tileY1);
            GameState.cachedTileX0 = tileX0;
            GameState.cachedTileY0 = tileY0;
            GameState.cachedTileX1 = tileX1;
            GameState.cachedTileY1 = tileY1;
        } else {
            // Moving left repaints from the new first column up to the old first column. Otherwise
            // it repaints from past the old last column to the new one. Example: a cached 6..21
            // with a new 7..22 repaints only column 22.
            if (GameState.cachedTileX0 != tileX0 || GameState.cachedTileX1 != tileX1) {
                int rangeStart;
                int rangeEnd;
                if (GameState.cachedTileX0 >= tileX0 && GameState.cachedTileX1 >= tileX1) {
                    rangeStart = tileX0;
                    rangeEnd = GameState.cachedTileX0 - 1;
                } else {
                    rangeStart = GameState.cachedTileX1 + 1;
                    rangeEnd = tileX1;
                }
                drawTileRegion(rangeStart, tileY0, rangeEnd, tileY1);
                GameState.cachedTileX0 = tileX0;
                GameState.cachedTileX1 = tileX1;
            }

            if (GameState.cachedTileY0 != tileY0 || GameState.cachedTileY1 != tileY1) {
                int rangeStart;
                int rangeEnd;
                if (GameState.cachedTileY0 >= tileY0 && GameState.cachedTileY1 >= tileY1) {
                    rangeStart = tileY0;
                    rangeEnd = GameState.cachedTileY0 - 1;
                } else {
                    rangeStart = GameState.cachedTileY1 + 1;
                    rangeEnd = tileY1;
                }
                drawTileRegion(tileX0, rangeStart, tileX1, rangeEnd);
                GameState.cachedTileY0 = tileY0;
                GameState.cachedTileY1 = tileY1;
            }
        }

        // Buffer positions wrap. Example: viewportX 100 gives a start of 100 and an end of 340 %
        // 256 = 84, so the end is below the start and the copy is split.
        int localX0 = viewportX % 256;
        int localY0 = viewportY % 336;
        int localX1 = (viewportX + 240) % 256;
        int localY1 = (viewportY + 320 - 0) % 336;

        if (localX1 > localX0) {
            if (localY1 > localY0) {
                ScreenDrawer.drawClippedImage(localX0, localY0, 240, 320, 0, 0);
            } else {
                // The first piece runs from localY0 to the bottom of the buffer (320 - localY1
                // equals 336 - localY0 here). The second comes from the buffer top and lands below
                // it on screen.
                ScreenDrawer.drawClippedImage(localX0, localY0, 240, 320 - localY1, 0, 0);
                ScreenDrawer.drawClippedImage(localX0, 0, 240, localY1, 0, 320 - localY1);
            }
        } else if (localY1 > localY0) {
            ScreenDrawer.drawClippedImage(localX0, localY0, 240 - localX1, 320, 0, 0);
            ScreenDrawer.drawClippedImage(0, localY0, localX1, 320, 240 - localX1, 0);
        } else {
            ScreenDrawer.drawClippedImage(localX0, localY0, 240 - localX1, 320 - localY1, 0, 0);
            ScreenDrawer.drawClippedImage(localX0, 0, 240 - localX1, localY1, 0, 320 - localY1);
            ScreenDrawer.drawClippedImage(0, localY0, localX1, 320 - localY1, 240 - localX1, 0);
            ScreenDrawer.drawClippedImage(0, 0, localX1, localY1, 240 - localX1, 320 - localY1);
        }

        GameState.screen.setClip(0, 0, 240, 320);
    }

    private static void drawTileRegion(int startX, int startY, int endX, int endY) {
        // Layer 0 is painted first, and layer 1 is drawn on top of it.
        for (int layer = 0; layer < 2; layer++) {
            int idx = startY * 180 + startX;
            // Jumps idx from one past endX to startX on the next map row: 180 minus the width of
            // the range.
            int rowSkip = 179 - endX + startX;
            int py = (startY << 4) % 336;
            int px0 = (startX << 4) % 256;

            for (int ty = startY; ty <= endY; ty++) {
                int px = px0;

                for (int tx = startX; tx <= endX; tx++) {
                    // A tile index of 255 is skipped, so nothing is drawn for that cell on that
                    // layer.
                    if ((GameState.tileIndex[layer][idx] & 0xFF) != 255) {
                        int flip = 0;
                        int tile = GameState.tileIndex[layer][idx] & 0xFF;
                        // two flip bits per tile, four tiles packed per attribute byte
                        int attrByte = GameState.tileAttr[layer][idx >> 2] & 0xFF;
                        // Four tiles share each attribute byte. (3 - (idx & 3)) * 2 puts the first
                        // tile in bits 7 to 6 and the fourth in bits 1 to 0.
                        int bits = (attrByte >> (3 - (idx & 3) << 1)) & 3;
                        if (bits != 0) {
                            // Bit 1 gives TRANS_MIRROR. Bit 2 ORs in TRANS_MIRROR_ROT180, and both
                            // together make TRANS_ROT180.
                            if ((bits & 1) != 0) {
                                flip = Sprite.TRANS_MIRROR;
                            }
                            if ((bits & 2) != 0) {
                                flip |= Sprite.TRANS_MIRROR_ROT180;
                            }
                        }
                        // Clipping to the 16x16 cell keeps each tile from drawing over its
                        // neighbours in the buffer.
                        GameState.tileBuffer.setClip(px, py, 16, 16);
                        GameState.tileBuffer.drawRegion(GameState.tileSets[layer].images[GameState.tileSets[layer].setIndex][tile], 0, 0, 16, 16, flip, px, py, 0);
                    }

                    // px and py wrap at the buffer size, which matches the modulo used when
                    // copying to the screen.
                    px += 16;
                    if (px >= 256) {
                        px -= 256;
                    }
                    idx++;
                }

                idx += rowSkip;
                py += 16;
                if (py >= 336) {
                    py -= 336;
                }
            }
        }
    }
}
