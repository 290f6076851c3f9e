/*
 * Sprite parses one binary block into per-frame sizes, composite (module) tables, anchor tables,
 * palettes and run-length-encoded pixels, then draws through the chain draw or drawAt, drawPiece,
 * drawPieces, the module drawFrame and the frame drawFrame. That last method either decodes a
 * frame into the shared pixel buffer and blits it, or builds an Image into a static cache split
 * into three groups. Each sprite reserves a range in its group's imageCounts once, during parse.
 * setCacheSize must run after all sprites are parsed, because the cached path is taken only once
 * cacheTOC exists. buildPalette builds shared palette rows from colorTable, which is filled by the
 * first parsed sprite whose type is not 11.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Sprite {
	public static Sprite[] sprites;
	/**
	 * Scratch output of decodeRle shared by every sprite; each decode overwrites it, so callers
	 * use the result before decoding again.
	 */
	private static int[] pixelBuffer = new int[2000];
	public int type;
	int frameCount;
	byte[] widths;
	byte[] heights;
	private byte[] compositeIds;
	/**
	 * Start record index per composite; compositeIds holds its module count and compositeData four
	 * bytes per module: frame id low byte, dx, dy, then a byte whose low four bits are flip flags
	 * and whose top two bits become frame id bits 8 and 9.
	 */
	short[] compositeTOC;
	byte[] compositeData;
	/**
	 * Anchor records are five bytes: id low byte, unused byte 1, dx, dy, and a flags byte laid out
	 * like the module flags byte.
	 */
	byte[] anchorIds;
	short[] anchorTOC;
	byte[] anchorData;
	private int[][] palettes;
	private int paletteCount;
	/**
	 * Palette row (and cache sub-range) to draw with; bit 0x80 is a one-shot flag consumed by
	 * drawPieces.
	 */
	public int frameIndex;
	private short pixelFormat;
	/**
	 * Set when pixelFormat matches: the low colorBits of each RLE byte are the palette index, the
	 * rest the run length minus one.
	 */
	private int colorMask;
	private int colorBits;
	/**
	 * All frames' RLE bytes end to end; rleTOC holds each frame's start offset.
	 */
	private byte[] rleData;
	private int[] rleTOC;
	public static short[] colorTable;
	public static Sprite lastSprite;
	/**
	 * Shared rows of 44 ARGB entries filled by buildPalette, used by types 0 and 1 instead of
	 * their own palettes.
	 */
	private static int[][] palette = new int[6][44];
	/**
	 * Per group: images indexed by cache key, a ring of keys in cacheTOC (-1 for empty) and the
	 * next ring slot to evict in cacheSlot.
	 */
	static Image[][] imageCache = new Image[3][];
	private static short[][] cacheTOC = new short[3][];
	private static int[] cacheSlot = new int[3];
	static int[] maxCachedImages = {80, 10, 10};
	static int[] imageCounts = new int[3];
	int cacheBase;
	boolean cacheRegistered;
	private int currentSlot;

	/**
	 * Drops all tables and pixel data; drawing this sprite afterwards needs a new parse, while
	 * images it already put in the cache stay there.
	 */
	final void release() {
		widths = null;
		heights = null;
		compositeIds = null;
		compositeTOC = null;
		compositeData = null;
		anchorIds = null;
		anchorTOC = null;
		anchorData = null;
		if (palettes != null) {
			for (int i = 0; i < palettes.length; i++)
				palettes[i] = null;
			palettes = null;

		}
		clearRle();
	}

	/**
	 * Reads a four-byte big-endian length followed by that many bytes, then parses from offset 0.
	 */
	final void loadFromResource(String s) {
		try {
			DataInputStream dataInputStream = new DataInputStream(s.getClass()
					.getResourceAsStream(s));
			byte[] bs = new byte[dataInputStream.readInt()];
			dataInputStream.readFully(bs);
			dataInputStream.close();
			System.gc();
			Thread.sleep(100);
			parse(bs, 0);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Multi-byte counts here are little-endian; for example bytes 0x10 0x02 give 16 + 512 = 528.
	 * Sections follow in order: frame sizes, modules, composite TOC, anchors, anchor TOC, then
	 * palettes and pixels only if there are frames.
	 */
	final void parse(byte[] data, int offset) {
		try {
			System.gc();
			// Skips the eight-byte header.
			offset += 8;
			// the frame count is always taken from the fixed header position
			int bits = data[6] & 255;
			frameCount = bits + ((data[7] & 255) << 8);
			if (frameCount > 0) {
				widths = new byte[frameCount];
				heights = new byte[frameCount];
				for (int point = 0; point < frameCount; point++) {
					widths[point] = data[offset++];
					heights[point] = data[offset++];
				}
			}
			// Each module record is four bytes.
			int blockCount = (data[offset++] & 255) + ((data[offset++] & 255) << 8);
			if (blockCount > 0) {
				compositeData = new byte[blockCount << 2];
				System.arraycopy(data, offset, compositeData, 0, compositeData.length);
				offset += compositeData.length;
			}
			// Each TOC entry is three bytes: a count followed by a 16-bit start record.
			int tocCount = (data[offset++] & 255) + ((data[offset++] & 255) << 8);
			if (tocCount > 0) {
				compositeIds = new byte[tocCount];
				compositeTOC = new short[tocCount];
				for (int point = 0; point < tocCount; point++) {
					compositeIds[point] = data[offset++];
					compositeTOC[point] = (short) ((data[offset++] & 255) + ((data[offset++] & 255) << 8));
				}
			}
			int count = (data[offset++] & 255) + ((data[offset++] & 255) << 8);
			if (count > 0) {
				// Anchor records are five bytes each.
				anchorData = new byte[count * 5];
				System.arraycopy(data, offset, anchorData, 0, anchorData.length);
				offset += anchorData.length;
			}
			count = (data[offset++] & 255) + ((data[offset++] & 255) << 8);
			if (count > 0) {
				anchorIds = new byte[count];
				anchorTOC = new short[count];
				for (int point = 0; point < count; point++) {
					anchorIds[point] = data[offset++];
					anchorTOC[point] = (short) ((data[offset++] & 255) + ((data[offset++] & 255) << 8));
				}
			}
			if (frameCount <= 0) {
				System.gc();
				return;
			}
			short flags = (short) ((data[offset++] & 255) + ((data[offset++] & 255) << 8));
			paletteCount = data[offset++] & 255;
			int paletteSize = data[offset++] & 255;
			// Each color keeps the high nibble of four bytes; for example 0x3_, 0x5_, 0x7_, 0xF_
			// give 0x3 + 0x50 + 0x700 + 0xF000 = 0xF753. Entries whose top four bits are not all
			// set become 0.
			if (colorTable == null && type != 11) {
				colorTable = new short[paletteCount * paletteSize];
				for (int point = 0; point < paletteCount; point++)
					for (int entry = 0; entry < paletteSize; entry++) {
						short colorValue = (short) (((data[offset++] & 240) >> 4)
								+ (data[offset++] & 240) + ((data[offset++] & 240) << 4) + ((data[offset++] & 240) << 8));
						if ((colorValue & 61440) != 61440)
							colorValue = (short) 0;
						colorTable[point * paletteSize + entry] = colorValue;
					}
			} else if (type == 1) {
				// Type 1 draws from the shared palette rows, so its own four-byte colors are
				// skipped.
				offset += paletteCount * paletteSize << 2;
			} else {
				// Colors are read as little-endian ARGB ints only when flags has that value;
				// otherwise the rows stay zero and the offset does not move.
				palettes = new int[paletteCount][];
				for (int point = 0; point < paletteCount; point++) {
					palettes[point] = new int[paletteSize];
					if (flags == -30584) {
						for (int entry = 0; entry < paletteSize; entry++) {
							int colorValue = data[offset++] & 255;
							colorValue += (data[offset++] & 255) << 8;
							colorValue += (data[offset++] & 255) << 16;
							colorValue += (data[offset++] & 255) << 24;
							palettes[point][entry] = colorValue;
						}
					}
				}
			}
			pixelFormat = (short) ((data[offset++] & 255) + ((data[offset++] & 255) << 8));
			// Computes the bits needed for paletteSize - 1: with 16 entries, 15 shifts out in four
			// steps, so colorBits is 4 and colorMask 15. For any other format both keep their
			// earlier values.
			if (pixelFormat == 25840) {
				int point = paletteSize - 1;
				colorMask = 1;
				colorBits = 0;
				while (point != 0) {
					point >>= 1;
					colorMask <<= 1;
					colorBits++;
				}
				colorMask--;
			}
			// The first pass only sums the lengths to size rleData and fill rleTOC; the second
			// copies each frame to its recorded offset.
			if (frameCount > 0) {
				rleTOC = new int[frameCount];
				int totalLen = 0;
				int tempOffset = offset;
				for (int point = 0; point < frameCount; point++) {
					int len = (data[tempOffset++] & 255) + ((data[tempOffset++] & 255) << 8);
					rleTOC[point] = totalLen;
					tempOffset += len;
					totalLen += len;
				}
				rleData = new byte[totalLen];
				for (int point = 0; point < frameCount; point++) {
					int len = (data[offset++] & 255) + ((data[offset++] & 255) << 8);
					System.arraycopy(data, offset, rleData, rleTOC[point], len);
					offset += len;
				}
			}
			System.gc();
		} catch (Exception exception) {
		}
		// Type 0 becomes lastSprite and gets four shared palette rows built.
		if (type == 0) {
			lastSprite = this;
			buildPalette(0, 19, 0, 0, 0, false, -1);
			buildPalette(1, 19, 4, 4, 4, false, -1);
			buildPalette(2, 6, 6, 6, 6, false, -1);
			buildPalette(3, 20, 20, 20, 20, false, -1);
		} else if (type == 3 && MainCanvas.variant == 4)
			MainCanvas.variant = MainCanvas.randomInt(0, 3);
		// Registers once per sprite: types below 7 use group 0, 100 and above group 2, others
		// group 1. Type 0 reserves three images per frame, one per palette row; others
		// paletteCount per frame. For example type 5 with 2 palettes and 10 frames, when
		// imageCounts[0] is 30, gets cacheBase 30 and raises the count to 50.
		Sprite sprite = this;
		if (!cacheRegistered) {
			if (sprite.type < 7) {
				sprite.cacheBase = imageCounts[0];
				sprite.currentSlot = 0;
				if (sprite.type == 0)
					imageCounts[0] += 3 * sprite.frameCount;
				else
					imageCounts[0] += sprite.paletteCount * sprite.frameCount;
			} else if (sprite.type >= 100) {
				sprite.cacheBase = imageCounts[2];
				sprite.currentSlot = 2;
				imageCounts[2] += sprite.paletteCount * sprite.frameCount;
			} else {
				sprite.cacheBase = imageCounts[1];
				sprite.currentSlot = 1;
				imageCounts[1] += sprite.paletteCount * sprite.frameCount;
			}
			cacheRegistered = true;
		}
	}

	private void clearRle() {
		rleData = null;
		rleTOC = null;
		System.gc();
	}

	/**
	 * Swaps rows inward from both ends for a vertical flip; with an odd height the middle row
	 * stays put.
	 */
	private static void flipRows(int[] rgb, int w, int h) {
		for (int top = 0, bottom = (h - 1) * w; top < bottom; top += w, bottom -= w)
			for (int i = 0; i < w; i++) {
				int t = rgb[top + i];
				rgb[top + i] = rgb[bottom + i];
				rgb[bottom + i] = t;
			}
	}

	/**
	 * Builds the anchor id from the low byte plus the top two bits of byte 4 (0xC0 adds 768).
	 * Without a flip the offset is added, with one it is subtracted. Because & binds tighter than
	 * ^, the flags are XORed with the record's low four bits.
	 */
	final void drawPiece(Graphics graphics, int pieceIndex, int frameOffset, int x, int y, int flags, int unusedX, int unusedY) {
		int offset = (anchorTOC[pieceIndex] + frameOffset) * 5;
		int anchorId = anchorData[offset] & 255;
		anchorId |= ((anchorData[offset + 4] & 192) << 2);
		int offsetX;
		if ((flags & 1) != 0)
			offsetX = anchorData[offset + 2];
		else
			offsetX = -anchorData[offset + 2];
		int offsetY;
		if ((flags & 2) != 0)
			offsetY = anchorData[offset + 3];
		else
			offsetY = -anchorData[offset + 3];
		drawPieces(graphics, anchorId, x - offsetX, y - offsetY, flags ^ anchorData[offset + 4] & 15, offsetX, offsetY);
	}

	final void drawPieces(Graphics graphics, int pieceIndex, int baseX, int baseY, int flags, int offsetX, int offsetY) {
		// The 0x80 bit is read and cleared before the loop, so it affects only this one call; when
		// it is set on a type 1 sprite, modules whose record starts with 73 are skipped.
		int subpieceCount = compositeIds[pieceIndex] & 255;
		int iterationCounter = (frameIndex & 0x80) != 0 ? 1 : 0;
		frameIndex &= ~0x80;
		for (int module = 0; module < subpieceCount; module++) {
			if (iterationCounter == 0 || type != 1 || (compositeData[(compositeTOC[pieceIndex] + module) * 4] & 255) != 73)
				drawFrame(graphics, pieceIndex, module, baseX, baseY, flags);
		}
	}

	/**
	 * A mirrored axis subtracts both the offset and the frame size, so the module extends back
	 * from the anchor instead of forward.
	 */
	private void drawFrame(Graphics graphics, int frameId, int moduleIndex, int baseX, int baseY, int flags) {
		int pieceOffset = (compositeTOC[frameId] + moduleIndex) * 4;
		int z_order_depth = compositeData[pieceOffset + 3] & 0xff;
		int mappedFrameId = compositeData[pieceOffset] & 0xff;
		mappedFrameId |= ((z_order_depth & 0xC0) << 2);
		if ((flags & 1) != 0)
			baseX -= compositeData[pieceOffset + 1] + (widths[mappedFrameId] & 0xff);
		else
			baseX += compositeData[pieceOffset + 1];
		if ((flags & 2) != 0)
			baseY -= compositeData[pieceOffset + 2] + (heights[mappedFrameId] & 0xff);
		else
			baseY += compositeData[pieceOffset + 2];
		drawFrame(graphics, mappedFrameId, baseX, baseY, flags ^ z_order_depth & 15);
	}

	final void drawFrame(Graphics graphics, int frameIndex, int x, int y, int flipFlags) {
		int w = widths[frameIndex] & 255;
		int h = heights[frameIndex] & 255;
		// Types below 100 are culled when empty or fully outside the 176 by 204 area.
		if (type < 100) {
			if (w <= 0 || h <= 0)
				return;
			if (x + w < 0 || x >= 176)
				return;
			if (y + h < 0 || y >= 204)
				return;
		}
		// Cache key is cacheBase plus the frame, plus palette row times frameCount except for type
		// 1, which shares one image set across rows.
		if (cacheRegistered && cacheTOC[currentSlot] != null) {
			int frameKey = frameIndex;
			frameIndex += cacheBase;
			if (type != 1)
				frameIndex += this.frameIndex * frameCount;
			try {
				if (imageCache[currentSlot][frameIndex] == null) {
					// Evicts whichever key sits in the ring slot before reusing it, so each group
					// holds at most maxCachedImages images at once.
					short oldSlotValue = cacheTOC[currentSlot][cacheSlot[currentSlot]];
					if (oldSlotValue >= 0)
						imageCache[currentSlot][oldSlotValue] = null;
					cacheTOC[currentSlot][cacheSlot[currentSlot]] = (short) frameIndex;
					cacheSlot[currentSlot] = (cacheSlot[currentSlot] + 1) % maxCachedImages[currentSlot];

					if (type == 0 || type == 1)
						imageCache[currentSlot][frameIndex] = Image.createRGBImage(decodeRle(
								frameKey, 0, palette[this.frameIndex]), w, h, true);
					else
						imageCache[currentSlot][frameIndex] = Image.createRGBImage(decodeRle(
								frameKey, 0, palettes[this.frameIndex]), w, h, true);
				}
			} catch (Exception exception) {
				exception.printStackTrace();
			}
			// Cached images are decoded unflipped; a horizontal flip maps to TRANS_MIRROR (2), a
			// vertical one to TRANS_MIRROR_ROT180 (1), and both to TRANS_ROT180 (3). Anchor 20 is
			// TOP | LEFT.
			int transform = 0;
			if ((flipFlags & 1) != 0)
				transform = 2;
			if ((flipFlags & 2) != 0)
				transform |= 1;
			if (flipFlags == 0)
				graphics.drawImage(imageCache[currentSlot][frameIndex], x, y, 20);
			else
				graphics.drawRegion(imageCache[currentSlot][frameIndex], 0, 0, w, h, transform, x, y,
						20);
			return;
		}
		// Uncached path: decodeRle mirrors horizontally, flipRows handles the vertical flip.
		int[] rgbData;
		if (type == 0 || type == 1)
			rgbData = decodeRle(frameIndex, flipFlags, palette[this.frameIndex]);
		else
			rgbData = decodeRle(frameIndex, flipFlags, palettes[this.frameIndex]);
		if ((flipFlags & 2) != 0)
			flipRows(rgbData, w, h);
		// Negative coordinates are clipped by starting further into the array; for example x = -3,
		// w = 10 starts at index 3, draws 7 columns at x 0 and keeps scanlength w.
		if (x >= 0) {
			if (y >= 0) {
				graphics.drawRGB(rgbData, 0, w, x, y, w, h, true);
				return;
			}
			graphics.drawRGB(rgbData, -y * w, w, x, 0, w, h + y, true);
			return;
		}
		if (y >= 0) {
			graphics.drawRGB(rgbData, -x, w, 0, y, w + x, h, true);
			return;
		}
		graphics.drawRGB(rgbData, -x - y * w, w, 0, 0, w + x, h + y, true);
	}

	/**
	 * Each byte paints its color run times; with colorBits 4, byte 0x2A gives index 10 for three
	 * pixels. Returns null when pixel data was released or the palette row is missing.
	 */
	private int[] decodeRle(int imageIndex, int flipFlag, int[] rgbData) {
		if (rleData == null || rleTOC == null)
			return null;
		int w = widths[imageIndex] & 255;
		int h = heights[imageIndex] & 255;
		int[] newRgb = pixelBuffer;
		if (rgbData == null)
			return null;
		int point = 0;
		byte[] data = rleData;
		int offset = rleTOC[imageIndex];
		int numPixels = w * h;
		int colorIndex;
		int color;
		int column;
		if ((flipFlag & 1) == 0) {
			while (point < numPixels) {
				colorIndex = data[offset++] & 255;
				color = rgbData[colorIndex & colorMask];
				colorIndex >>= colorBits;
				do {
					newRgb[point++] = color;
				} while (--colorIndex >= 0);
			}
		} else {
			// mirrored: each row is filled from right to left
			column = w;
			while (numPixels > 0) {
				colorIndex = data[offset++] & 255;
				color = rgbData[colorIndex & colorMask];
				colorIndex >>= colorBits;
				numPixels -= colorIndex + 1;
				do {
					newRgb[point + --column] = color;
					if (column <= 0) {
						column = w;
						point += w;
					}
				} while (--colorIndex >= 0);
			}
		}
		return newRgb;
	}

	/**
	 * colorTable is read in rows of 32. Body, primary, secondary, tertiary and trim rows each
	 * supply fixed entries, and entries 21 to 23 always come from colorTable 117 to 119. Entry 30
	 * is never written here.
	 */
	public static void buildPalette(int slot, int bodySet, int primarySet, int secondarySet, int tertiarySet, boolean altTrim, int trimSet) {
		int k;
		// -1 and -3 fill entries 0 to 31 with one opaque color, make entry 31 transparent and
		// return; -2 zeroes them and continues.
		if (bodySet == -1) {
			for (k = 0; k < 32; k++)
				palette[slot][k] = -16777216;
			palette[slot][31] = 0;
			return;
		} else if (bodySet == -3) {
			for (k = 0; k < 32; k++)
				palette[slot][k] = -10526881;
			palette[slot][31] = 0;
			return;
		} else if (bodySet == -2) {
			for (k = 0; k < 32; k++)
				palette[slot][k] = 0;
		} else {
			for (k = 16; k < 21; k++)
				palette[slot][k] = MainCanvas.toArgb(colorTable[bodySet * 32 + k]);
			for (k = 12; k < 15; k++)
				palette[slot][k] = MainCanvas.toArgb(colorTable[bodySet * 32 + k]);
			palette[slot][15] = MainCanvas.toArgb(colorTable[bodySet * 32 + 15]);
			palette[slot][31] = MainCanvas.toArgb(colorTable[bodySet * 32 + 31]);
			// Slot 2 takes entry 0 from the fixed colorTable index 192 rather than its body row.
			if (slot == 2)
				palette[slot][0] = MainCanvas.toArgb(colorTable[192]);
			else
				palette[slot][0] = MainCanvas.toArgb(colorTable[bodySet * 32]);
		}
		for (k = 1; k < 5; k++)
			palette[slot][k] = MainCanvas.toArgb(colorTable[primarySet * 32 + k]);
		palette[slot][29] = MainCanvas.toArgb(colorTable[primarySet * 32 + 4]);
		for (k = 9; k < 12; k++)
			palette[slot][k] = MainCanvas.toArgb(colorTable[tertiarySet * 32 + k]);
		for (k = 5; k < 9; k++)
			palette[slot][k] = MainCanvas.toArgb(colorTable[secondarySet * 32 + k]);
		// altTrim takes entries 26 and 27 from the primary row; otherwise 26 to 28 come from the
		// body row. Entries 24 and 25 come from trimSet when it is not negative, else from the
		// primary row.
		if (altTrim) {
			if (trimSet >= 0) {
				palette[slot][28] = MainCanvas.toArgb(colorTable[trimSet * 32 + 28]);
				palette[slot][24] = MainCanvas.toArgb(colorTable[trimSet * 32 + 24]);
				palette[slot][25] = MainCanvas.toArgb(colorTable[trimSet * 32 + 25]);
			} else {
				palette[slot][28] = MainCanvas.toArgb(colorTable[primarySet * 32 + 4]);
				palette[slot][24] = MainCanvas.toArgb(colorTable[primarySet * 32 + 3]);
				palette[slot][25] = MainCanvas.toArgb(colorTable[primarySet * 32 + 4]);
			}
			palette[slot][26] = MainCanvas.toArgb(colorTable[primarySet * 32 + 2]);
			palette[slot][27] = MainCanvas.toArgb(colorTable[primarySet * 32 + 3]);
		} else {
			palette[slot][26] = MainCanvas.toArgb(colorTable[bodySet * 32 + 17]);
			palette[slot][27] = MainCanvas.toArgb(colorTable[bodySet * 32 + 18]);
			palette[slot][28] = MainCanvas.toArgb(colorTable[bodySet * 32 + 19]);
			if (trimSet >= 0) {
				palette[slot][24] = MainCanvas.toArgb(colorTable[trimSet * 32 + 24]);
				palette[slot][25] = MainCanvas.toArgb(colorTable[trimSet * 32 + 25]);
			} else {
				palette[slot][24] = MainCanvas.toArgb(colorTable[primarySet * 32 + 3]);
				palette[slot][25] = MainCanvas.toArgb(colorTable[primarySet * 32 + 4]);
			}
		}
		palette[slot][21] = MainCanvas.toArgb(colorTable[117]);
		palette[slot][22] = MainCanvas.toArgb(colorTable[118]);
		palette[slot][23] = MainCanvas.toArgb(colorTable[119]);
	}

	/**
	 * Types 0 to 3 take the palette row from the caller; booleans become flip bits 1 (horizontal)
	 * and 2 (vertical).
	 */
	public final void draw(Graphics graphics, int baseX, int baseY, boolean anchorX, boolean anchorY, int pieceIndex, int frameIndex) {
		graphics.setClip(0, 0, 176, 204);
		int flipFlags = 0;
		if (type == 0 || type == 1 || type == 2 || type == 3)
			this.frameIndex = frameIndex;
		if (anchorX)
			flipFlags |= 1;
		if (anchorY)
			flipFlags |= 2;
		drawPieces(graphics, pieceIndex, baseX, baseY, flipFlags, 0, 0);
	}

	/**
	 * Draws an anchor record with palette row 0 (types 0 to 3) and no flips.
	 */
	public final void drawAt(Graphics graphics, int pieceIndex, int frameOffset, int x, int y, int unused, int unused2) {
		graphics.setClip(0, 0, 176, 204);
		if (type == 0 || type == 1 || type == 2 || type == 3)
			this.frameIndex = 0;
		drawPiece(graphics, pieceIndex, frameOffset, x, y, 0, 0, 0);
	}

	/**
	 * Sizes each group from imageCounts, so it must follow every parse; cacheSlot positions are
	 * kept.
	 */
	public static void setCacheSize(int cacheSize) {
		maxCachedImages[1] = cacheSize;
		for (int point = 0; point < 3; point++) {
			imageCache[point] = new Image[imageCounts[point]];
			cacheTOC[point] = new short[maxCachedImages[point]];
			for (int entry = 0; entry < cacheTOC[point].length; entry++)
				cacheTOC[point][entry] = (short) -1;
		}
	}

	/**
	 * With cacheTOC null, drawFrame falls back to decoding on each draw until setCacheSize runs
	 * again.
	 */
	public static void clearCache() {
		for (int point = 0; point < 3; point++) {
			imageCache[point] = null;
			cacheTOC[point] = null;
			cacheSlot[point] = 0;
		}
	}

	/**
	 * Fills every frame for the current palette row straight into the cache, outside the eviction
	 * ring, then drops the RLE data, so later uncached decodes of this sprite return null.
	 */
	public final void rebuildImages() {
		int offset = cacheBase + frameIndex * frameCount;
		for (int point = frameCount - 1; point >= 0; point--)
			imageCache[currentSlot][offset + point] = Image.createRGBImage(decodeRle(point, 0,
					palettes[frameIndex]), widths[point] & 255, heights[point] & 255, true);
		clearRle();
	}
}
