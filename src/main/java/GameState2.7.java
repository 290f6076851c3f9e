/*
 * Holds the shared static state of a 320x224 Canvas game, together with the drawing and input
 * helpers built on it. startScroll turns a target point into a bounded camera target and a
 * per-axis 8.8 fixed-point velocity, and openMenu and setDialog set the same scroll fields. Tile
 * banks in cardData are paired four apart; selectBank writes a pair into two tile layers through
 * drawTileMaps, after setMapSizeFromBytes has read the map size from the tail of the array.
 * drawTextRun measures, anchors and draws glyphs with optional horizontal clipping, and the menu
 * and soft-key helpers pick an Actor, set its animation and draw its sprite. keyPressed gathers
 * key bits into keyMask and timestamps them, while the flag tests read the per-player flag arrays.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameState2 extends Canvas implements Runnable
{
  /**
   * keyPressed copies elapsedTime into keyTimes as the press time.
   */
  public static long elapsedTime = 0L,
        elapsedTime2 = 0L,
        startTime;
  /**
   * drawMenuItemFull uses score as the frame marker, and keyPressed ignores keys while score is 3
   * or less.
   */
  public static int frameDelay = 20,
        gameState = 1,
        score = 0;
  public static boolean firstRun = true;
  public static Graphics screenGraphics;
  static boolean fastForward = false;
  public static boolean needsRepaint = false;
  public static Actor currentMenu;
  public static final byte[] cursorFrames =   {4, 9, 5, 6, 7, 8, 2, 1, 11, 12, 13, 14, 15};
  public static int item_id[];
  public static short m[][];
  public static boolean exitRequested3;
  public static int screenId;
  public static Image bannerImage,
        buttonImage;
  public static boolean isLoading;
  static boolean isBusy;
  public static boolean clipEnabled;
  /**
   * These horizontal bounds apply to text only while clipEnabled is set; drawTextRun draws a glyph
   * only when it lies strictly between them.
   */
  static int clipLeft,
        clipRight;
  public static int animTick2,
        mapWidth,
        mapHeight;
  /**
   * These give the top-left of the view in map pixels. startScroll measures its distances from
   * here, and updateSprites subtracts them to reach screen space.
   */
  protected static int cameraX,
        cameraY;
  public static int scrollMode;
  public static boolean scrolling,
        scrollPending;
  public static Actor deadlineTime;
  public static boolean dialogOpen;
  /**
   * velocityX and velocityY are 8.8 fixed point with their sign included, so 768 means 3 pixels
   * per step.
   */
  public static int targetX,
        targetY,
        velocityX,
        velocityY,
        scrollPhase,
        startX,
        startY,
        buttonState;
  /**
   * Each bank is paired with the one four slots away, wrapping inside eight, so 1 pairs with 5 and
   * 6 pairs with 2.
   */
  static byte cardData[][];
  static int bankIndex,
        activeBank,
        bankState,
        mapCols,
        mapRows;
  static byte tileMaskA[];
  private static byte tileMaskB[];
  /**
   * Each entry packs a row in the low byte and a column in the high byte.
   */
  private static short[] tileLookupA;
  private static short[] tileLookupB;
  private static int lookupCountA,
        lookupCountB;
  /**
   * Holds ten slots of five ints each: packed direction and animation (-1 when free), frame, map
   * x, map y, and a countdown.
   */
  public static int spriteSlots[];
  static int viewOffset;
  /**
   * These track which score value the menu items were last drawn under and how many were drawn in
   * it.
   */
  private static int lastFrame,
        repeatCount;
  public static int textColor,
        textOutline,
        textFlags;
  private static int textWidth;
  static final byte[] glyphSpacing;
  static byte fontMetrics[];
  static byte fontOffsets[];
  /**
   * Indexed by the value GameRenderer.floorLog2 returns for keyMask.
   */
  public static long[] keyTimes;
  public static int[] flagsPrimary;
  public static int[] flagsSecondary;
  public static int[] flagsTertiary;
  static int[] flagsQuaternary;
  static int keyMask;
  public static int lastKeyIndex;
  public static boolean autoPlay2;
  public static int activePlayer;

  /**
   * Scrolls toward (x, y) at speed 3 with direction -1, which matches no case in startScroll, so
   * the point is not shifted. scrolling is set after the call because startScroll clears it.
   */
  public static void openMenu(boolean pending, Actor actor, int x, int y, int speed, int direction)
  {
    deadlineTime = actor;
    buttonState = 15;
    startScroll(false, x, y, 3, -1);
    scrolling = true;
  }

  /**
   * Uses scrollMode 1 rather than the 2 set by startScroll, and closes any open dialog.
   */
  public static void setDialog(boolean newDialog, Actor next, boolean ignored)
  {
    scrollMode = 1;
    scrollPending = newDialog;
    deadlineTime = next;
    dialogOpen = false;
  }

  public static void startScroll(boolean pending, int targetPixelX, int targetPixelY, int speedNorm, int direction)
  {
    // shift the target a little in the given facing direction
    switch(direction)
    {
    case 0: // '\0'
      targetPixelX -= 40;
      targetPixelY -= 20;
      break;

    case 1: // '\001'
      targetPixelY -= 20;
      break;

    case 2: // '\002'
      targetPixelX += 40;
      targetPixelY -= 20;
      break;

    case 3: // '\003'
      targetPixelX += 40;
      break;

    case 4: // '\004'
      targetPixelX += 40;
      targetPixelY += 20;
      break;

    case 5: // '\005'
      targetPixelY += 20;
      break;

    case 6: // '\006'
      targetPixelX -= 40;
      targetPixelY += 20;
      break;

    case 7: // '\007'
      targetPixelX -= 40;
      break;
    }
    // These are set even when the early return below fires.
    scrollMode = 2;
    scrollPending = pending;
    scrolling = false;
    // nothing to do when already heading for this target
    if (targetX == targetPixelX - 160 && targetY == targetPixelY - 112) {
        return;
    }
    // Points left of x 700 pull the camera a further 85 pixels left. Subtracting 160 and 112, half
    // of 320x224, centres the point on screen.
    if (targetPixelX < 700)
        targetX = targetPixelX - 160 - 85;
    else
        targetX = targetPixelX - 160;
    targetY = targetPixelY - 112;
    // Keeps the target within 0 to mapWidth and 0 to mapHeight.
    targetX = GameRenderer.clamp(targetX, 0, mapWidth);
    targetY = GameRenderer.clamp(targetY, 0, mapHeight);
    int deltaX = Math.abs(targetX - cameraX);
    int deltaY = Math.abs(targetY - cameraY);
    // If either axis has no distance, each axis gets the speed capped at its own distance, so a
    // (0, 0) move yields zero velocity. Otherwise the longer axis takes the speed and the shorter
    // one scales down so both arrive together. For example, deltaX 100, deltaY 50 and speed 3 give
    // velocityX 768 and velocityY 768*50/100 = 384.
    if (deltaX == 0 || deltaY == 0)
    {
      velocityX = GameRenderer.clamp(speedNorm, 0, deltaX) << 8;
      velocityY = GameRenderer.clamp(speedNorm, 0, deltaY) << 8;
    } else
    if (deltaX > deltaY)
    {
      velocityX = GameRenderer.clamp(speedNorm, 0, deltaX) << 8;
      velocityY = (velocityX * deltaY) / deltaX;
    } else
    {
      velocityY = GameRenderer.clamp(speedNorm, 0, deltaY) << 8;
      velocityX = (velocityY * deltaX) / deltaY;
    }
    // The magnitudes came from Math.abs, so the direction is restored here.
    if (targetX < cameraX)
      velocityX = -velocityX;
    if (targetY < cameraY)
      velocityY = -velocityY;
    // The scroll starts in phase 1 and keeps the camera position it began from.
    scrollPhase = 1;
    startX = cameraX;
    startY = cameraY;
  }

  /**
   * Returns a new array from loadTileData, or null when the block is absent.
   */
  public static byte[] loadBytes(int fileId)
  {
    return loadTileData(fileId);
  }

  public static byte[] loadBytesCopy(int fileId)
  {
    return loadTileData(fileId);
  }

  /**
   * A negative length from GameRenderer.seekBlock means no such block, and null is returned.
   * Otherwise exactly that many bytes are read into a new array.
   */
  static byte[] loadTileData(int fileId)
  {
    int len = 0;
    if((len = GameRenderer.seekBlock(fileId)) < 0)
      return null;
    byte out[] = new byte[len];
    GameRenderer.readFully(out, 0, out.length);
    return out;
  }

  /**
   * Shrinks or stretches the grid to a fixed width of 26 by nearest-neighbour sampling. The result
   * keeps the same tail layout as the source: width, height and the source's last int.
   */
  static int[] resampleTiles(int src[], int scale)
  {
    setMapSizeFromInts(src);
    // factor is source columns per output column in 8.8 fixed point. With mapCols 52, factor =
    // 52*256/26 = 512 (2.0), and mapRows 40 gives dstH = 40*256/512 = 20.
    int factor = (mapCols << 8) / 26;
    int dstH = (mapRows << 8) / factor;
    // The three extra ints hold the tail: width, height and the carried last value.
    int dst[] = new int[26 * dstH + 3];
    dst[26 * dstH] = 26;
    dst[26 * dstH + 1] = dstH;
    dst[26 * dstH + 2] = src[src.length - 1];
    for(int y = 0; y < dstH; y++)
    {
      for(int x = 0; x < 26; x++)
        dst[x + y * 26] = src[(y * factor >> 8) * mapCols + (x * factor >> 8)];

    }

    return dst;
  }

  /**
   * Fills the whole 92x52 grid of both layers. Cells beyond the current map get -1, so a smaller
   * map leaves no old tiles behind.
   */
  private static void drawTileMaps(byte low[], byte high[])
  {
    // This must run first because it sets mapCols and mapRows from low's tail. Both arrays are
    // then indexed with low's width.
    setMapSizeFromBytes(low);
    for(int y = 0; y < 52; y++)
    {
      for(int x = 0; x < 92; x++)
        if(x < mapCols && y < mapRows)
        {
          GameRenderer.setTileValue(x, y, low[x + y * mapCols], tileMaskA);
          GameRenderer.setTileValue(x, y, high[x + y * mapCols], tileMaskB);
        } else
        {
          GameRenderer.setTileValue(x, y, -1, tileMaskA);
          GameRenderer.setTileValue(x, y, -1, tileMaskB);
        }

    }

  }

  /**
   * Loads bank newBank into the first layer and its partner four slots away into the second layer.
   */
  static void selectBank(int newBank, int mode)
  {
    activeBank = newBank;
    bankState = 2;
    bankIndex = activeBank;
    drawTileMaps(cardData[bankIndex], cardData[bankIndex + 4 >= 8 ? bankIndex - 4 : bankIndex + 4]);
  }

  /**
   * The size sits third and second from the end; the last element is not part of it.
   */
  static void setMapSizeFromInts(int ints[])
  {
    mapCols = ints[ints.length - 3];
    mapRows = ints[ints.length - 2];
  }

  private static void setMapSizeFromBytes(byte tile[])
  {
    mapCols = tile[tile.length - 3];
    mapRows = tile[tile.length - 2];
    // Also rebuilds both lookup tables, for the bank given by GameRenderer.nextLevel() and its
    // partner. Each table covers the larger of that bank's size and the current map size, and a
    // null bank leaves its table unchanged.
    int level = GameRenderer.nextLevel();
    byte src[] = cardData[level];
    int w;
    int h;
    if(src != null)
    {
      w = src[src.length - 3];
      h = src[src.length - 2];
      if(w < mapCols)
        w = mapCols;
      if(h < mapRows)
        h = mapRows;
      lookupCountA = h * w;
      for(int i = 0; i < lookupCountA; i++)
        tileLookupA[i] = (short)((i / w & 0xff) | (i % w) << 8);

    }
    src = cardData[level + 4 >= 8 ? level - 4 : level + 4];
    if(src != null)
    {
      w = src[src.length - 3];
      h = src[src.length - 2];
      if(w < mapCols)
        w = mapCols;
      if(h < mapRows)
        h = mapRows;
      lookupCountB = h * w;
      for(int i = 0; i < lookupCountB; i++)
        tileLookupB[i] = (short)((i / w & 0xff) | (i % w) << 8);

    }
  }

  /**
   * Draws and advances the ten effect slots using sprite entry 13. n is the frame count taken from
   * the first data byte.
   */
  private static void updateSprites()
  {
    Glyphs sprite;
    int n;
    sprite = Glyphs.entries[13];
    n = sprite.data[0] & 0xff;
    for(int i = 0; i < 10; i++)
    {
      int j = i * 5;
      if(spriteSlots[j] >= 0)
      {
        int cx = spriteSlots[j + 2] - cameraX;
        int cy = spriteSlots[j + 3] - cameraY;
        boolean active = true;
        // A slot more than 20 pixels outside the 320x224 screen is not drawn but still advances.
        if(cx + 20 < 0 || cx - 20 > 320 || cy + 20 < 0 || cy - 20 > 224)
          active = false;
        // Bits 6-7 hold the direction and bits 0-5 the animation, so 0x85 gives direction 2 and
        // animation 5.
        int dir = (spriteSlots[j] & 0xc0) >> 6;
        int anim = spriteSlots[j] & 0x3f;
        if(spriteSlots[j + 1] < n && active)
          sprite.draw(screenGraphics, anim, spriteSlots[j + 1], cx, cy, dir, 0, 0);
        // Frames below 4 advance on every call while the countdown stays at 200. Otherwise the
        // countdown runs down to 0, then resets to 200 and the frame advances. A slot whose frame
        // reaches n is freed with -1.
        if(spriteSlots[j + 1] >= 4 || spriteSlots[j + 4] != 200)
          if(spriteSlots[j + 1] >= n)
            spriteSlots[j] = -1;
          else
          if(spriteSlots[j + 4] > 0)
            spriteSlots[j + 4]--;
          else
          {
            spriteSlots[j + 4] = 200;
            spriteSlots[j + 1]++;
          }
        else
          spriteSlots[j + 1]++;
      }
    }

  }

  public static void drawRgbClipped(Graphics g, int imageData[], int imageOffset, int scanlengthParam, int xParam, int yParam, int widthParam, 
      int heightParam, boolean processAlpha)
  {
    int x = xParam,
    y = yParam,
    width = widthParam,
    height = heightParam;
    try
    {
      if(imageOffset !=0 || imageOffset != width)
      {
        g.drawRGB(imageData, imageOffset, scanlengthParam, xParam, yParam, widthParam, heightParam, processAlpha);
        return;
      }
      // Trims the part that lies off-screen to the left or above, shrinking the size by the same
      // amount.
      if(xParam < 0)
      {
        width += xParam;
        x = 0;
      }
      if(yParam < 0)
      {
        height += yParam;
        y = 0;
      }
      // Cuts the width so the span ends before x 319. For example, x 300 with width 40 becomes
      // width 19.
      if(x + width >= 320)
        width -= (x - 320) + width + 1;
      if(y + height >= 224)
        height -= (y - 224) + height + 1;
      if(width <= 0 || height <= 0)
        return;
      // Skips the trimmed source columns and rows, using the original width as the scanline
      // length.
      int _imageOffset = (x - xParam) + (y - yParam) * widthParam;
      g.drawRGB(imageData, _imageOffset, widthParam, x, y, width, height, processAlpha);
    }
    catch(Exception e)
    {
      e.printStackTrace();
      System.out.println("Device.drawRGB Exception");
    }
  }

  public static void drawIcon(Graphics g, int id, int x, int y)
  {
    drawIconFramed(g, id, x, y, true);
  }

  /**
   * Draws a 14x11 outline around a 13x10 cell, clips to the cell, and shifts the icon image up by
   * viewOffset*10. Only one 10-pixel row of a vertical strip shows through the clip.
   */
  public static void drawIconFramed(Graphics g, int id, int x, int y, boolean drawFrame)
  {
    if(drawFrame)
    {
      g.setClip(0, 0, 320, 224);
      g.setColor(0x503768);
      g.drawRect(x - 1, y - 1, 14, 11);
    }
    g.setClip(x, y, 13, 10);
    Image img = GameRenderer.getIcon(id, true);
    if(img != null)
      g.drawImage(img, x, y - viewOffset * 10, 0);
  }

  /**
   * Draws a black bottom line and a 2-pixel right edge inside a 15x11 box raised 5 pixels.
   */
  public static void drawCursor(Graphics g, int x, int y, int id, int flags)
  {
    y -= 5;
    g.setClip(x, y, 15, 11);
    g.setColor(0);
    g.drawLine(x + 1, y + 10, x + 13, y + 10);
    g.fillRect(x + 13, y + 1, 2, 10);
  }

  /**
   * Clips to a 9x7 cell at the left edge and shows row viewOffset of a strip of 7-pixel rows.
   */
  public static void drawSmallIcon(Graphics g, int id, int x, int y, boolean drawFrame)
  {
    g.setClip(0, y, 9, 7);
    Image img = GameRenderer.getIcon(id, false);
    if(img != null)
      g.drawImage(img, 0, y - viewOffset * 7, 0);
  }

  public static void drawBorderedFrame(int id, int x, int y)
  {
    drawFramedImage(id, x, y, 0, 0x503768);
  }

  public static void drawFrame(int id, int x, int y, int style)
  {
    drawFramedImage(id, x, y, style, 0);
  }

  /**
   * buttonImage is a vertical strip of 10-pixel cells, and id picks the cell. Style bit 0x10
   * raises the cell 5 pixels, and a color of -1 skips the outline.
   */
  private static void drawFramedImage(int id, int x, int y, int style, int color)
  {
    if((style & 0x10) != 0)
      y -= 5;
    if(color != -1)
    {
      screenGraphics.setColor(color);
      screenGraphics.setClip(0, 0, 320, 224);
      screenGraphics.drawRect(x - 1, y - 1, 14, 11);
    }
    screenGraphics.setClip(x, y, 13, 10);
    screenGraphics.drawImage(buttonImage, x, y - id * 10, 0);
  }

  protected static void drawMenuItem(int x, int y, int offset, int kind, int state)
  {
    drawMenuItemFull(x, y, offset, kind, state, true);
  }

  protected static void drawMenuItemFull(int x, int y, int offset, int kind, int state, boolean updateFrame)
  {
    Actor currentActor;
    // count how many items were already drawn in the current frame
    if(lastFrame != score)
    {
      repeatCount = 0;
      lastFrame = score;
    } else {
        repeatCount++;
    }
    // The nth item drawn under one score value uses the nth shared actor, and the fourth and later
    // items share Actor.fourth. Callers must therefore draw items in the same order every frame to
    // keep each actor's animation.
    if(repeatCount == 0)
      currentActor = Actor.first;
    else
    if(repeatCount == 1)
      currentActor = Actor.second;
    else
    if(repeatCount == 2)
      currentActor = Actor.third;
    else
      currentActor = Actor.fourth;
    if(state == 0)
    {
      switch(kind)
      {
      case 0: // '\0'
      case 5: // '\005'
      case 6: // '\006'
        currentActor.setAnim(1, false);
        break;
      }
    } else
    if(state == 1)
    {
      switch(kind)
      {
      default:
        break;

      case 0: // '\0'
      case 5: // '\005'
      case 6: // '\006'
        currentActor.setAnim(7, false);
        break;

      case 1: // '\001'
      case 3: // '\003'
      case 4: // '\004'
        currentActor.setAnim(3, false);
        break;

      case 10: // '\n'
        currentActor.setAnim(69, false);
        break;

      case 7: // '\007'
      case 8: // '\b'
      case 9: // '\t'
        currentActor.setAnim(5, false);
        break;

      case 11: // '\013'
        currentActor.setAnim(86, false);
        break;
      }
    } else
    {
      switch(kind)
      {
      case 1: // '\001'
      case 3: // '\003'
      case 4: // '\004'
        currentActor.setAnim(9, false);
        break;
      }
    }
    // Only a refresh advances the animation, so passing false freezes the item on its current
    // frame.
    if(updateFrame)
    {
      currentActor.refresh();
    }
    // Kinds 0 and 5 draw a vertical pair: the normal sprite at y+offset and the flipped one at
    // y-offset. Kind 6 draws only the first and kind 5 only the second. Kinds 1, 3 and 4 do the
    // same horizontally.
    switch(kind)
    {
    case 0: // '\0'
    case 6: // '\006'
      currentActor.sprite.draw(screenGraphics, x, y + offset, false, false, currentActor.palette, 0);
      if(kind == 6)
        break;
      // falls through

    case 5: // '\005'
      currentActor.sprite.drawFlipped(screenGraphics, currentActor.originX - 1, currentActor.originY, x, y - offset, 0, 0);
      break;

    case 1: // '\001'
    case 4: // '\004'
      currentActor.sprite.draw(screenGraphics, x + offset, y, false, false, currentActor.palette, 0);
      if(kind == 4)
        break;
      // falls through

    case 3: // '\003'
      currentActor.sprite.drawFlipped(screenGraphics, currentActor.originX - 1, currentActor.originY, x - offset, y, 0, 0);
      break;

    case 7: // '\007'
    case 10: // '\n'
    case 11: // '\013'
      currentActor.sprite.draw(screenGraphics, x + offset, y, false, false, currentActor.palette, 0);
      currentActor.sprite.drawFlipped(screenGraphics, currentActor.originX - 1, currentActor.originY, x - offset, y, 0, 0);
      break;
    }
  }

  public static void drawMenuItemSimple(int x, int y, int offset, int kind)
  {
    drawMenuItem(x, y, offset, kind, 1);
  }

  /**
   * In gameState 2 the soft key uses Actor.secondItem with animation mode+18, or mode+22 on
   * screens 105 and 306. In other states each mode has a selected and an unselected animation on
   * the default actor.
   */
  public static void drawSoftKey(int x, int y, int mode, boolean selected)
  {
    Actor currentActor = Actor.defaultActor;
    if(gameState == 2)
    {
      currentActor = Actor.secondItem;
      if(screenId != 105 && screenId != 306)
        currentActor.setAnim(mode + 18, true);
      else
        currentActor.setAnim(mode + 22, true);
    } else
    if(mode == 0)
      currentActor.setAnim(selected ? 1 : 6, false);
    else
    if(mode == 1)
      currentActor.setAnim(selected ? 4 : 9, false);
    else
    if(mode == 2)
      currentActor.setAnim(selected ? 3 : 8, false);
    else
      currentActor.setAnim(selected ? 2 : 7, false);
    // Only a selected key animates. In gameState 2 this happens only on screens 51, 301 and 302,
    // and only when animTick2 % 4 is 2 or 3, which gives a blink.
    if(selected && (gameState != 2 || animTick2 % 4 > 1 && (screenId == 51 || screenId == 301 || screenId == 302)))
      currentActor.refresh();
    currentActor.sprite.draw(screenGraphics, x, y, false, false, currentActor.palette, 0);
  }

  /**
   * An unselected button draws Actor.plain with id as its palette argument. A selected one uses
   * Actor.highlight, which is given animation id+4 when animate is set.
   */
  public static void drawButton(int x, int y, int id, boolean selected, boolean animate)
  {
    Actor currentActor = Actor.defaultActor;
    if(selected)
    {
      currentActor = Actor.highlight;
      if(animate)
        currentActor.setAnim(id + 4, true);
    } else
    {
      Actor.plain.sprite.draw(screenGraphics, x, y, false, false, id, 0);
    }
    if(selected)
    {
      currentActor.refresh();
      currentActor.sprite.draw(screenGraphics, x, y, false, false, currentActor.palette, 0);
    }
  }

  public static int drawText(Graphics g, String text, int x, int y)
  {
    return drawText(g, text, x, y, textColor, textOutline, textFlags, false);
  }

  /**
   * The global textColor goes into the font slot and textOutline into the anchor slot, while color
   * becomes the glyph frame.
   */
  public static int drawText(Graphics g, String text, int x, int y, int color)
  {
    return drawText(g, text, x, y, textColor, textOutline, color, false);
  }

  public static int drawText(Graphics g, String text, int x, int y, int font, int anchor, int color)
  {
    return drawText(g, text, x, y, font, anchor, color, false);
  }

  public static int drawText(Graphics g, String text, int x, int y, int font, int anchor, int color, boolean altGlyphs)
  {
    // A null string draws nothing and reports width 0.
    if(text == null)
      return 0;
    else
      return drawTextRun(g, text, 0, text.length(), x, y, anchor, font, color, false);
  }

  public static void drawTopBar(int id, boolean filled)
  {
    drawBars(id, filled, true, true);
  }

  /**
   * In gameState 9 no bars are drawn, only the label.
   */
  public static void drawBars(int id, boolean showCurrency, boolean topBar, boolean dim)
  {
    int width = 320;
    int height = 224;
    screenGraphics.setClip(0, 0, width, height);
    screenGraphics.setColor(0);
    if(gameState != 9)
    {
      if(topBar)
      {
        screenGraphics.fillRect(0, 0, width, 15);
        screenGraphics.setColor(0x503768);
        screenGraphics.drawLine(0, 15, width, 15);
        screenGraphics.setColor(0x352446);
        screenGraphics.drawLine(0, 14, width, 14);
      }
      screenGraphics.setColor(0);
      // The bottom bar is always drawn and the top bar only when asked. Each bar is 15 pixels high
      // with two edge lines in 0x503768 and 0x352446.
      screenGraphics.fillRect(0, height - 15, width, 15);
      screenGraphics.setColor(0x503768);
      screenGraphics.drawLine(0, height - 15, width, height - 15);
      screenGraphics.setColor(0x352446);
      screenGraphics.drawLine(0, height - 14, width, height - 14);
    }
    if(id != -1)
    {
      // Ids 334, 335 and 500 are right-aligned 8 pixels from the right edge with anchor 12 (right
      // plus ascent). All others start 8 pixels from the left with anchor 9.
      if(id == 334 || id == 335 || id == 500)
      {
        drawText(screenGraphics, getStringAt(id), width - 8, 224, 2, 12, 0);
        return;
      }
      drawText(screenGraphics, getStringAt(id), 8, 224, 2, 9, 0);
    }
  }

  private static int drawTextRun(Graphics g, String text, int start, int count, int x, int y, int anchor, int font, int outlineColorIndex, boolean useFont2)
  {
    Glyphs sprite = Glyphs.entries[font + 20];
    int height;
    int spaceW = 4;
    int padding = 10;
    // The clip resets to the full screen unless loading, or unless in gameState 6 or 10 with
    // exitRequested3 unset.
    if(!isLoading && (gameState != 10 && gameState != 6 || exitRequested3))
      g.setClip(0, 0, 320, 224);
    sprite.setFrame(outlineColorIndex);
    int ascent = fontMetrics[font];
    height = fontMetrics[font] - fontOffsets[font];
    textWidth = GameRenderer.measureText(text, font);
    // Anchor bit 4 right-aligns and bit 2 centres. Text 60 wide with bit 2 at x 160 starts at 130.
    if((anchor & 4) != 0)
      x -= textWidth;
    else
    if((anchor & 2) != 0)
      x -= textWidth >> 1;
    // Bit 8 raises the text by the ascent. Bit 0x10 centres it vertically on ascent minus offset.
    if((anchor & 8) != 0)
      y -= ascent;
    else
    if((anchor & 0x10) != 0)
      y -= height >> 1;
    for(int i = 0; i < count; i++)
    {
      char c = text.charAt(i);
      // '~', '$' and '|' are drawn as markers instead of glyphs
      if(c == '~' || c == '$' || c == '|')
      {
        // Markers are drawn with the full-screen clip, which stays in place for the glyphs after
        // them.
        g.setClip(0, 0, 320, 224);
        if(c == '|')
        {
          // The cross is 6 pixels wide and drawn only if it fits fully inside the clip bounds.
          // Markers do not advance x.
          if(!clipEnabled || x - 3 > clipLeft && (x - 3) + 6 < clipRight)
            GameScreens.drawCrossMarker(x - 4, y + 3, 0xffa400, 0xff7100);
        } else
        if(c == '~')
          Actor.cursor.sprite.draw(g, 13, 0, x + 3, y + 9, 0, 0, 0);
        else
          Actor.secondItem.sprite.draw(g, x, y - 2, false, false, 126, 0);
        continue;
      }
      int idx = GameRenderer.charToGlyphIndex(c);
      // Characters with no glyph advance like a space: 10 pixels for font 0 and 4 for other fonts,
      // plus the font's spacing.
      if(idx == -1)
      {
        if(font == 0)
          x += padding + glyphSpacing[font];
        else
          x += spaceW + glyphSpacing[font];
        continue;
      }
      // The alternate glyphs sit 177 entries further along in the same sprite.
      if(useFont2)
        idx += 177;
      int glyphAdvance = GameRenderer.getGlyphWidth(sprite, idx) + glyphSpacing[font];
      // A glyph outside the clip bounds is skipped, but x still advances so later glyphs keep
      // their place.
      if(!clipEnabled || x > clipLeft && x + glyphAdvance < clipRight)
        sprite.draw(g, idx, x, y, 0, 0, 0);
      x += glyphAdvance;
    }

    // Returns the width from GameRenderer.measureText, not the advanced x.
    return textWidth;
  }

  static boolean hasFlag(int flag)
  {
    return hasFlagIn(flag, 0);
  }

  /**
   * On screen 50 in gameState 2, bits 1, 4, 0x10 and 0x40 also match 0x4000, 0x8000, 0x10000 and
   * 0x20000, so flag 4 tests 0x8004. Player -1 reads slot 0.
   */
  static boolean hasFlagIn(int flag, int param)
  {
    if(param == -1)
      param = 0;
    if(gameState == 2 && screenId == 50)
    {
      if((flag & 1) != 0)
        flag |= 0x4000;
      if((flag & 4) != 0)
        flag |= 0x8000;
      if((flag & 0x10) != 0)
        flag |= 0x10000;
      if((flag & 0x40) != 0)
        flag |= 0x20000;
    }
    if(param != -1 && (flagsPrimary[param] & flag) != 0)
      return true;
    return false;
  }

  static boolean hasAnyFlag()
  {
    return hasFlagSet(0);
  }

  /**
   * True if any bit is set for that player; -1 reads slot 0.
   */
  static boolean hasFlagSet(int p)
  {
    if(p == -1)
      p = 0;
    if(flagsSecondary[p] != 0)
      return true;
    return false;
  }

  static boolean hasBit(int mask, int param)
  {
    if(param == -1)
      param = 0;
    if((flagsQuaternary[param] & mask) != 0)
      return true;
    return false;
  }

  static boolean isKeyHeld(int mask)
  {
    return testFlagFor(mask, activePlayer != -1 ? activePlayer : 0);
  }

  static boolean testFlagFor(int flag, int priority)
  {
    if(priority == -1)
      priority = 0;
    // Priority 2 means either player, so it tests slots 0 and 1.
    if(priority == 2)
      return testFlagFor(flag, 0) || testFlagFor(flag, 1);
    // The bit aliasing shown in hasFlagIn applies everywhere except gameState 4 with
    // GameState.currentStage 0.
    if(gameState != 4 || GameState.currentStage != 0)
    {
      if((flag & 1) != 0)
        flag |= 0x4000;
      if((flag & 4) != 0)
        flag |= 0x8000;
      if((flag & 0x10) != 0)
        flag |= 0x10000;
      if((flag & 0x40) != 0)
        flag |= 0x20000;
    }
    // In gameState 2 or 10, a match while bit 0x2000 or 0x100 is also held clears autoPlay2. It
    // plays sound 8 except on screens 120 and 502, and screen 105 in gameState 2, unless isBusy is
    // set.
    if((gameState == 2 || gameState == 10) && (flagsSecondary[priority] & flag) != 0 && (flagsSecondary[priority] & 0x2100) != 0)
    {
      autoPlay2 = false;
      if((screenId != 120) && (screenId != 502) && (gameState != 2 || screenId != 105) || isBusy)
        playSound(8);
    }
    if((flagsSecondary[priority] & flag) != 0)
      return true;
    return false;
  }

  static boolean testFlagLevel(int flag, int priority)
  {
    if(priority == -1)
      priority = 0;
    // Applies the same aliasing as testFlagFor, but against flagsTertiary.
    if(gameState != 4 || GameState.currentStage != 0)
    {
      if((flag & 1) != 0)
        flag |= 0x4000;
      if((flag & 4) != 0)
        flag |= 0x8000;
      if((flag & 0x10) != 0)
        flag |= 0x10000;
      if((flag & 0x40) != 0)
        flag |= 0x20000;
    }
    if(priority != -1 && (flagsTertiary[priority] & flag) != 0)
      return true;
    return false;
  }

  protected void keyPressed(int key)
  {
    // Keys are dropped until score exceeds 3.
    if(score <= 3)
      return;
    int val = GameRenderer.keyCodeToMask(key);
    // Bits gather here; nothing in this method clears them.
    keyMask |= val;
    if(flagsPrimary[0] == 0)
    {
      // While player 0 has no primary flags, a press with none of bits 0x4000 to 0x20000 held
      // resets Player.cardFaces[0]. The whole mask is then pushed as an event.
      if(Player.cardFaces[0] != -1 && (keyMask & 0x3c000) == 0)
        Player.cardFaces[0] = -1;
      GameRenderer.pushKeyEvent(keyMask);
      int idx = GameRenderer.floorLog2(keyMask);
      keyTimes[idx] = elapsedTime;
      lastKeyIndex = idx;
    } else
    {
      int idx = GameRenderer.floorLog2(keyMask);
      keyTimes[idx] = elapsedTime;
      lastKeyIndex = idx;
    }
  }
}
