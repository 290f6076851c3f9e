/*
 * Loads one animated sprite sheet from a little-endian binary blob and draws its animations
 * through the MIDP Graphics API. loadFrom reads the blob and parse fills the frame sizes, part
 * tables, sequence records, palettes and compressed pixels. The sheet's kind then decides how it
 * is drawn: frames are pre-rendered into Images per palette, kept as raw pixels and decoded on
 * every draw, or served through one of two shared round-robin image caches. Drawing runs from
 * drawSequence to drawFrame to drawPart to drawImage, each step adding offsets and XOR-ing flip
 * bits, with currentPalette choosing the colors. Static state is shared by all sheets.
 * paletteTable is filled by the first sheet with frames that is not kind 7, and build composes
 * workPalettes from it. The slot caches need advanceSlot to run for every sheet of a slot before
 * initSlotCache sizes that slot.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteSheet
{
    /**
     * Drops every per-sheet table so the arrays can be collected; static palettes and slot caches
     * are left as they are. Drawing again after this needs a fresh loadFrom, because the draw
     * methods index these arrays directly.
     */
    public final void release()//释放动画资源
    {
        frameWidths  = null;
        frameHeights = null;
        partCounts   = null;
        partOffsets  = null;
        partData     = null;
        partParams   = null;
        sequenceIds   = null;
        sequenceOffsets  = null;
        partRecords = null;
        
        // Each palette row is cleared before the outer array so the rows are released even if
        // another reference to the outer array survives.
        if (frameData != null)
        {
            for (int i = 0; i < frameData.length; i++)
            {
                frameData[i] = null;
            }
            
            frameData = null;
        }

        cachedImages   = null;
        pixelData  = null;
        pixelOffsets = null;
    }
    
    public final void loadResource(String spritePath)//读取动画资源
    {
        // Entry -1 selects the plain resource branch of loadFrom.
        loadFrom(spritePath, -1);
    }

    /**
     * With entry -1 the sheet is read from the resource spritePath; otherwise it is entry "entry"
     * of the chunked archive spritePath (GameRenderer's archive reader), which holds the blob
     * without the length prefix.
     */
    public final void loadFrom(String spritePath, int entry)
    {
        // Any exception during reading or parsing is printed and swallowed, which can leave the
        // sheet half-filled.
        try
        {
            byte b[];
            if (entry < 0)
            {
            // spritePath.getClass() is String.class, so a name without a leading slash would
            // resolve against the package of String.
            DataInputStream in = new DataInputStream(spritePath.getClass().getResourceAsStream(spritePath));  
            // The length prefix is read big-endian by DataInputStream, while every field inside
            // the blob is little-endian and decoded by hand in parse.
            b = new byte[ in.readInt() ];
            
            in.readFully(b); in.close();
            }
            else
            {
                GameRenderer.openArchive(spritePath);
                // The buffer is sized from the value seekBlock returns for the entry, and
                // readFully then fills all of it.
                b = new byte[ GameRenderer.seekBlock(entry) ];
                GameRenderer.readFully(b, 0, b.length);
                GameRenderer.closeStream();
            }
            
            // scaleRecords is static, and it is cleared again right after parse, so a doubling
            // request affects at most one parse.
            if (kind == 0 || kind == 1)
            {
                scaleRecords = false;
            }
            
            parse(b, 0); scaleRecords = false;
            
            if (kind == 0)
            {
                // build reads palette rows up to index 20 and 3 + GameState2.saveSlot, so
                // paletteTable must already hold that many rows, filled by this parse or an
                // earlier sheet.
                initPaletteTable();
            }
    
            // The kinds that return early here keep their raw pixels and palettes, because
            // drawImage decodes them on every draw instead of using pre-rendered images.
            if (kind == 6)
            {
                return;
            } 
            
            if (kind == 7)
            {
                return;
            } 
            
            if (kind == 1)
            {
                return;
            } 
            
            if (kind == 3)
            {
                return;
            } 
            
            if (kind == 18)
            {
                // A kind 18 sheet on an "/n2" path becomes kind 98 and takes a key range in slot
                // cache 1. Since 98 is outside drawImage's decode-per-draw list, it is drawn
                // through that cache.
                if (spritePath.indexOf("/n2") != -1)
                {
                    kind = 98; advanceSlot(1);
                }
                
                return;
            } 
            
            // The landscape build keeps its three fonts in slots 20 to 22; they are drawn in any
            // palette, so their raw pixels stay for on-demand decoding.
            if (kind == 20 || kind == 21 || kind == 22)
            {
                return;
            } 
            
            // Only one palette is pre-rendered here, chosen from GameState2.abData and shifted by
            // 6 when highScore is 2. With gameMode 1 this test fails and kind 19 falls through to
            // the later tests, normally reaching the final else.
            if (kind == 19 && GameState2.gameMode != 1)
            {
                buildImages(GameState2.abData[ GameState2.modeIndex * 3 + 1 ] + (GameState2.highScore == 2 ? 6 : 0), 0, -1, -1); 
            }
            else if (kind == 23)
            {
                return;
            }        
            else if (kind == 0)
            {
                return;
            }
            else if (kind == 4)
            {
                return;
            }        
            else if (kind == 14)
            {
                return;
            }
            else if (kind == 11)
            {
                return;
            }
            else if (kind == 17)
            {
                // Kind 17 returns with its raw data kept, so frames are decoded into slot cache 1
                // on first use.
                advanceSlot(1);
                
                return;
            }
            else if (spritePath.indexOf("/n3") != -1)
            {
                // Any remaining sheet whose path contains "/n3" is renamed kind 99 and cached
                // through slot 1, whatever its original kind.
                kind = 99; advanceSlot(1); return;
            }
            else if (kind == 5)
            {
                // Kind 5 is the only kind shown that registers with slot 0, the 10-image ring.
                advanceSlot(0); return;
            }
            else if (kind == 12)
            {
                return;
            }
            else if (kind == 10 || kind == 9)
            {
                return;
            }            
            else if (kind == 15)
            {
                return;
            }
            else
            {
                // Every other kind has palette 0 pre-rendered for all frames.
                buildImages(0, 0, -1, -1);   
            }
        
            if (kind == 2)
            {
                // Palettes 1 to 4 are also pre-rendered for kind 2, so such a sheet needs at least
                // five palettes, since cachedImages has paletteCount rows.
                buildImages(1, 0, -1, -1);
                buildImages(2, 0, -1, -1);
                buildImages(3, 0, -1, -1);
                buildImages(4, 0, -1, -1);
            }
                
            
            // Once frames are pre-rendered the raw pixels and per-sheet colors are dropped. Sheets
            // on "/n2" paths keep them, and so does the landscape ball (kind 2), which the match
            // loader renders again in the palette of the weather.
            if ((spritePath.indexOf("/n2") == -1 || kind == 17) && kind != 2)
            {
                // After pre-rendering, the palettes and compressed pixels are no longer needed,
                // because drawImage takes these kinds from cachedImages.
                releaseCache();
            }
            else if (spritePath.indexOf("/n2") != -1)
            {
                // A sheet kept on an "/n2" path becomes kind 98. Unless advanceSlot ran, cacheSlot
                // stays -1, so frames missing from cachedImages are decoded into a new Image on
                // each draw.
                kind = 98;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
            
    private void parse(byte[] spriteData, int i)//读取动画信息
    {
        try
        {
            // Two header bytes are skipped, then a 32-bit flags word is read low byte first. Bit
            // 0x1000 sets flagBit and bit 0x400 selects the wide part-parameter layout.
            System.gc(); i++; i++;//跳过两个字节
            
            int dw = (spriteData[i++] & 0xff) + ((spriteData[i++]  & 0xff) << 8) + ((spriteData[i++] & 0xff) << 16) + ((spriteData[i++]  & 0xff) << 24);

            flagBit = (dw & 0x1000) != 0;//是否是1000

            // 总帧数
            frameCount = (spriteData[i++] & 0xff) + ((spriteData[i++] & 0xff) << 8);//总的帧数
            
            if (frameCount > 0)
            {
                // Frame sizes are single bytes, read back with & 0xff everywhere, so each side is
                // 0 to 255 pixels.
                frameWidths  = new byte[frameCount];//每帧的宽度
                frameHeights = new byte[frameCount];//每帧的高度
                
                for (int x = 0; x < frameCount; x++)
                {
                    frameWidths[x] = spriteData[i++];  frameHeights[x] = spriteData[i++];
                }
            }
            
            // 参数数量
            int paramCount = (spriteData[i++] & 0xff) + ((spriteData[i++] & 0xff) << 8);
            
            if (paramCount > 0)
            {
                if ((dw & 0x400) == 0)
                { 
                    // Narrow layout: four signed bytes per parameter entry, each sign-extended
                    // into a short.
                    partParams = new short[paramCount << 2];//每个参数结构

                    for (int x = 0; x < partParams.length; x++)
                    {
                        partParams[x] = (short)spriteData[i++];
                    }
                }
                else
                {
                    // Wide layout: 6 bytes per entry, with a byte for the image index, two 16-bit
                    // little-endian offsets that keep their sign through the short cast, and a
                    // flags byte. drawPart reads them as index, x, y and flags.
                    partParams = new short[paramCount << 2];
                
                    for (int x = 0; x < partParams.length; x += 4)
                    {
                        partParams[x]   = (short)spriteData[i++];
                        partParams[x+1] = (short)((spriteData[i++] & 0xff) + ((spriteData[i++] & 0xff) << 8));
                        partParams[x+2] = (short)((spriteData[i++] & 0xff) + ((spriteData[i++] & 0xff) << 8));
                        partParams[x+3] = (short)spriteData[i++];
                    }
                }
            }
                    
            // 部件数量
            int partCount = (spriteData[i++] & 0xff) + ((spriteData[i++] & 0xff) << 8);//短整型

            if (partCount > 0)
            {
                // For each entry: a part count byte, then a 16-bit index of its first 4-short
                // parameter entry, which drawPart multiplies by 4.
                partCounts  = new byte[partCount];//总数

                partOffsets = new short[partCount];


                for (int x = 0; x < partCount; x++)
                {
                    partCounts[x]  = spriteData[i++];
                
                    partOffsets[x] = (short)((spriteData[i++] & 0xff) + ((spriteData[i++] & 0xff) << 8));
                }

                // When flagBit is clear, an extra block of 4 bytes per entry follows and is stored
                // in partData.
                if (!flagBit)
                {
                    int dataLen = partCount << 2; //前面N个字节
                
                    partData = new byte[dataLen];
                
                    for (int x = 0; x < dataLen; x++)
                    {
                        partData[x] = spriteData[i++];
                    }
                }
            }
                
            // 图像数量
            int imageCount = (spriteData[i++] & 0xff) + ((spriteData[i++] & 0xff) << 8);//读取的图片数量
            
            if (imageCount > 0)
            {
                // Sequence records are 5 bytes each: a low image index, a byte at position 1, x
                // and y offsets, and a byte whose low 4 bits are flip flags and whose top 2 bits
                // are image index bits 8 and 9.
                partRecords  = new byte[imageCount * 5];//5个字节一个图
                
                System.arraycopy(spriteData, i, partRecords, 0, partRecords.length); i += partRecords.length;
            }

            if (scaleRecords)
            {
                for (int x = 0; x < imageCount; x++)
                {
                    // Byte 1 of every record is doubled through its unsigned value, for example 48
                    // becomes 96.
                    partRecords[x * 5 + 1] = (byte)((partRecords[x * 5 + 1] & 0xff) * 2);
                }
            }

            // 动作数量
            int animCount  = (spriteData[i++] & 0xff)  + ((spriteData[i++] & 0xff) << 8);
            
            if (animCount > 0)
            {
                // Each sequence has an id byte and a 16-bit index of its first 5-byte record.
                sequenceIds = new byte[animCount];//这是数量

                sequenceOffsets = new short[animCount];
                
                for (int x = 0; x < animCount; x++)
                {
                    sequenceIds[x] = spriteData[i++];
                    
                    sequenceOffsets[x] = (short)((spriteData[i++] & 0xff) + ((spriteData[i++] & 0xff) << 8));
                }
            }
            
            // A sheet without frames has no palette or pixel section, so frameData and pixelData
            // stay null.
            if (frameCount <= 0)
            {
                System.gc(); return;
            }
            
            // 格式代码
            short formatCode = (short)((spriteData[i++] & 0xff) + ((spriteData[i++] & 0xff) << 8));

            // 调色板数量
            paletteCount = spriteData[i++] & 0xff;
            
            // 调色板大小
            int cnt = spriteData[i++] & 0xff;

            // A stored palette size of 0 means 256 colors.
            if (cnt == 0)
            {
                cnt = 256;
            }
            
            // Once the shared paletteTable exists, or for kind 7, the sheet keeps palettes of its
            // own. Otherwise this sheet's palettes fill the shared table.
            if (!(paletteTable == null && kind != 7))
            { 
                // Kind 1 skips its 4-byte colors here and leaves frameData null, since drawImage
                // draws kind 1 with workPalettes built from the shared table.
                if (kind == 1)
                {
                    i = i + paletteCount * cnt * 4;
                }
                else
                {
                    frameData = new int[paletteCount][];
                
                    for (int x = 0; x < paletteCount; x++)
                    {
                        frameData[x] = new int[cnt];
                    
                        // Colors are read only for format code -30584. With any other code each
                        // palette stays zero-filled and no color bytes are consumed.
                        if (formatCode == -30584)
                        {
                            for (int y = 0; y < cnt; y++)
                            {
                                int val = (spriteData[i++] & 0xff) + ((spriteData[i++] & 0xff) << 8) + ((spriteData[i++] & 0xff) << 16) + ((spriteData[i++] & 0xff) << 24);
                            
                                // A single color that is not fully opaque makes hasAlpha true for
                                // the whole sheet, and drawImage passes that flag to
                                // createRGBImage.
                                if ((val & 0xFF000000) != 0xFF000000)
                                {
                                    hasAlpha = true;
                                }
                            
                                frameData[x][y] = val;
                            }
                        }
                    }
                }
            }
            else 
            {
                // The shared table keeps only fully opaque colors. Any other color becomes 0, so
                // for example 0x80FF0000 turns fully transparent, which is why hasAlpha is forced
                // on.
                paletteTable = new int[paletteCount][cnt];

                for (int x = 0; x < paletteCount; x++)
                {
                    hasAlpha = true;// 带透明
                    for (int y = 0; y < cnt; y++)
                    {
                        int val = (spriteData[i++] & 0xff) + ((spriteData[i++] & 0xff) << 8) + ((spriteData[i++] & 0xff) << 16) + ((spriteData[i++] & 0xff) << 24);

                        if ((val & 0xFF000000) != 0xFF000000)
                        {
                            val = 0;// 覆盖无效Alpha
                        }
                        paletteTable[x][y] = val;
                    }
                }
                // The sheet that fills the shared table draws with it too.
                frameData = paletteTable;
            }

            // 解码器标识
            codec = (short)((spriteData[i++] & 0xff) + ((spriteData[i++] & 0xff) << 8));

            // For this codec each pixel byte packs a color index in its low codeShift bits and a
            // run length minus one above them. The loop counts the bits needed for cnt - 1: with
            // 16 colors, rest 15 gives codeShift 4 and codeMask 15. With 256 colors the whole byte
            // is the index and every run is one pixel.
            if (codec == 25840)
            {
                int rest = cnt - 1;

                codeMask = 1;

                for (codeShift = 0; rest != 0; ++codeShift)
                {
                    rest >>= 1;
                    codeMask <<= 1;
                }

                --codeMask;
            }
            
            // 图片数据
            if (frameCount > 0)
            {
                // First pass: each frame's chunk has a 16-bit length prefix, and the chunks are
                // only skipped to find where each frame starts in pixelData. Lengths 10 and 6 give
                // offsets 0 and 10 and a 16-byte buffer.
                pixelOffsets = new int[frameCount];

                int offset = 0, k = i;
                
                for (int x = 0; x < frameCount; x++)
                {
                    int val = (spriteData[k++] & 0xff) + ((spriteData[k++] & 0xff) << 8);

                    pixelOffsets[x] = offset;

                    k += val; offset += val;
                }

                pixelData = new byte[offset];
                
                // Second pass: the chunks are copied packed together without their prefixes, at
                // the offsets found above.
                for (int x = 0; x < frameCount; x++)
                {
                    int val = (spriteData[i++]  & 0xff) + ((spriteData[i++] & 0xff) << 8);

                    System.arraycopy(spriteData, i, pixelData, pixelOffsets[x] & 0xFFFFFFFF, val); i += val;
                }
            }

            System.gc();
        }
        catch (Exception e) {}
    }
    
    /**
     * Drops palettes and compressed pixels, leaving only cachedImages. After this decodeFrameInto
     * returns null, so buildImages and the decode paths of drawImage produce nothing for this
     * sheet.
     */
    private void releaseCache()//图像缓存
    {
        if (frameData != null)
        {
            for (int i = 0; i < frameData.length; i++)
            {
                frameData[i] = null;
            }
            
            frameData = null;
        }
        
        pixelData = null; pixelOffsets = null;
        
        System.gc();
    }

    /**
     * Pre-renders frames startFrame through endFrame inclusive for one palette row, with endFrame
     * -1 meaning the last frame. With srcPalIndex of 0 or more, image references are shared from
     * that row instead of being decoded.
     */
    final void buildImages(int paletteIndex, int startFrame, int endFrame, int srcPalIndex)
    {
        if (frameCount == 0)
        {
            return;
        }
        
        if (endFrame == -1)
        {
            endFrame = frameCount - 1;
        }

        if (cachedImages == null)
        {
            // Rows are allocated lazily, one per palette, so rows never rendered stay null and
            // drawImage falls back to decoding for them.
            cachedImages = new Image[paletteCount][];
        }
        
        if (cachedImages[paletteIndex] == null)
        {
            cachedImages[paletteIndex] = new Image[frameCount];
        }
        
        if (srcPalIndex >= 0)
        {
            for (int i = startFrame; i <= endFrame; i++)
            {
                cachedImages[paletteIndex][i] = cachedImages[srcPalIndex][i];
            }
        }
        else
        {
            // decodeFrame reads the palette at currentPalette, so the target palette is set for
            // the loop and restored afterward.
            int savedPalette = currentPalette; currentPalette = paletteIndex;

            System.gc();
            
            for (int i = startFrame; i <= endFrame; i++) // 定义遍历每一帧图像的循环，从startFrame到endFrame
            {
                int width = frameWidths[i] & 0xff; // 获取当前帧的宽度
                int height = frameHeights[i] & 0xff; // 获取当前帧的高度
                int[] pixels;

                // Zero-sized frames keep a null image slot.
                if (width <= 0 || height <= 0) // 如果宽度或高度小于等于0，则跳过当前帧的处理
                {
                    continue;
                }

                if ((pixels = decodeFrame(i, 0)) != null) // 解码当前帧的图像数据
                {
                    // The alpha flag is computed per frame here, whereas the slot-cache path in
                    // drawImage uses the sheet-wide hasAlpha field.
                    boolean hasAlpha = false; // 初始化是否包含透明度的标志

                    int totalPixels=width*height;
                    for (int j = 0; j < totalPixels; j++)
                    {
                        if ((pixels[j] & 0xFF000000) != 0xFF000000) // 如果某个像素的Alpha通道非0xFF（即非完全不透明），则设置hasAlpha为true
                        {
                            hasAlpha = true;
                            break;
                        }
                    }

                    cachedImages[paletteIndex][i] = Image.createRGBImage(pixels, width, height, hasAlpha); // 创建并缓存RGB图像
                }
            }

            System.gc();// 手动触发垃圾回收机制，以尝试释放无用内存
            
            currentPalette = savedPalette;//回复调色板
        }

        System.gc();
    }

    // 获取动作帧
    public final int getSequenceId(int index)
    {
        // Masked so ids read as 0 to 255.
        return sequenceIds[index] & 0xFF;
    }

	/**
	 * Sets the palette used by later draws. Bit 0x80 of the value also works as drawFrame's
	 * one-shot hide flag.
	 */
	final void setFrameIndex(int i) {
		currentPalette = i;
	}

    // 绘制动作
    public final void drawSequence(Graphics graphics, int animIndex, int frameIndex, int x, int y, int mirror, int deltaX, int deltaY)
    {
        // Record index is the sequence start plus frameIndex. For example start 10 and frame 3
        // give record 13, at bytes 65 to 69.
        int animOffset = sequenceOffsets[animIndex] + frameIndex;
        int recordOffset = animOffset * 5;
        // Image index bits 8 and 9 come from the top two bits of byte 4. Byte 0 of 0x05 with byte
        // 4 of 0x41 gives 0x105, that is 261, and flip bits 1.
        int imageIndex = partRecords[recordOffset + 0] & 0xFF | (partRecords[recordOffset + 4] & 0xC0) << 2;
        
        int imageOffsetX, imageOffsetY;
        
        // The record's x offset is negated under horizontal mirroring. With deltaX 0 and an offset
        // of 5, the frame is drawn at x + 5 normally and at x - 5 when mirrored.
        if ((mirror & 1) != 0)
        {
            imageOffsetX = deltaX + partRecords[recordOffset + 2];
        }
        else
        {
            imageOffsetX = deltaX - partRecords[recordOffset + 2];
        }

        if ((mirror & 2) != 0)
        {
            imageOffsetY = deltaY + partRecords[recordOffset + 3];
        }
        else
        {
            imageOffsetY = deltaY - partRecords[recordOffset + 3];
        }
        
        // The caller's flip bits are XOR-ed with the record's low 4 bits, since & binds tighter
        // than ^. A flipped record inside a flipped sequence therefore ends up unflipped.
        drawFrame(graphics, imageIndex, x - imageOffsetX, y - imageOffsetY, mirror ^ partRecords[recordOffset + 4] & 0xF, imageOffsetX, imageOffsetY);
    }

    public final void drawFrame(Graphics graphics, int frameIndex, int x, int y, int mirror, int deltaX, int deltaY)
    {
        int partCount  = partCounts[frameIndex] & 0xFF;
        // The hide bit is cleared from currentPalette on every call, so it hides parts for one
        // drawFrame call only.
        int hiddenFlag = (currentPalette & 0x80) != 0 ? 1 : 0;//是否隐藏

        currentPalette = currentPalette & ~0x80;//去掉隐藏标识
        

        for (int i = 0; i < partCount; i++)
        {
            // + binds before <<, so this is (partOffsets + i) * 4, the first short of that part's
            // 4-short param entry. In kind 1 with the hide flag, parts whose image byte is 74 are
            // skipped.
            if (hiddenFlag == 0 || kind != 1 || (partParams[partOffsets[frameIndex] + i << 2] & 0xFF) != 74)
            {
                drawPart(graphics, frameIndex, i, x, y, mirror);
            }
        }
    }

    // 绘制分片
    private void drawPart(Graphics graphics, int frameIndex, int partIndex, int x, int y, int mirror)
    {
        // + binds before <<, so this is (first entry + part) * 4. First entry 7 and part 2 give
        // paramBase 36.
        int paramBase = partOffsets[frameIndex] + partIndex << 2;
        int flipMask  = partParams[paramBase + 3] & 0xFF;
        // Bits 6 and 7 of the flags byte extend the 8-bit image index to 10 bits, as in
        // drawSequence.
        int partIndex2 = (partParams[paramBase + 0] & 0xFF) | (flipMask & 0xC0) << 2;

        int imageX, imageY;
        
        if ((mirror & 1) != 0)
        {
            imageX = x - partParams[paramBase + 1];
        }
        else
        {
            imageX = x + partParams[paramBase + 1];
        }

        if ((mirror & 2) != 0)
        {
            imageY = y - partParams[paramBase + 2];
        }
        else
        {
            imageY = y + partParams[paramBase + 2];
        }

        // Under mirroring the image's own width is subtracted as well. With x 100, offset 10 and
        // width 20 the part covers 110 to 130 normally and 70 to 90 mirrored, the reflection about
        // x = 100.
        if ((mirror & 1) != 0)
        {
            imageX -= frameWidths[partIndex2] & 0xFF;
        }

        if ((mirror & 2) != 0)
        {
            imageY -= frameHeights[partIndex2] & 0xFF;
        }

        // The part's flags byte contributes its low 4 bits to the flip through XOR.
        drawImage(graphics, partIndex2, imageX, imageY, mirror ^ flipMask & 0xF);
    }
    
    /**
     * Flips the caller's pixel array in place before drawing, so the buffer is changed afterward.
     * Bit 1 reverses each row and bit 2 reverses the row order. A middle column or row of odd size
     * stays put.
     */
    public static void blitRgb(Graphics graphics, int[] pixels, int x, int y, int w, int h, int mirror, boolean withAlpha)
    {
        // 处理水平镜像
        if ((mirror & 0x01) != 0)
        {
            int temp;

            for (int row = 0; row < h; ++row)
            {
                // Only the first half of each row is walked, and each pixel swaps with its mirror,
                // so width 5 swaps columns 0 and 4 and columns 1 and 3.
                for (int col = 0; col < w >> 1; ++col)
                {
                    temp = pixels[row * w + col];
                    pixels[row * w + col] = pixels[row * w + (w - col - 1)];
                    pixels[row * w + (w - col - 1)] = temp;
                }
            }
            
            if ((mirror & 0x02) != 0) {
                // 镜像和翻转的情况
                for (int row = 0; row < h >> 1; ++row)
                {
                    for (int col = 0; col < w; ++col)
                    {
                        temp = pixels[row * w + col];
                        pixels[row * w + col] = pixels[(h - row - 1) * w + col];
                        pixels[(h - row - 1) * w + col] = temp;
                    }
                }

                drawPixels(graphics, pixels, 0, w, x, y, w, h, withAlpha);
            }
            else
            {
                // 仅镜像的情况
                drawPixels(graphics, pixels, 0, w, x, y, w, h, withAlpha);
            }
        }
        else if ((mirror & 0x02) != 0)
        {
            // 仅翻转的情况
            int temp;
            for (int row = 0; row < h >> 1; ++row)
            {
                for (int col = 0; col < w; ++col)
                {
                    temp = pixels[row * w + col];
                    pixels[row * w + col] = pixels[(h - row - 1) * w + col];
                    pixels[(h - row - 1) * w + col] = temp;
                }
            }
            drawPixels(graphics, pixels, 0, w, x, y, w, h, withAlpha);
        }
        else
        {
            // 无变化的情况
            drawPixels(graphics, pixels, 0, w, x, y, w, h, withAlpha);
        }
    }
    
    /**
     * Skips frames off the 320x224 screen. The listed kinds are decoded from raw pixels on every
     * call, and other kinds use a pre-rendered image, a slot-cache image or a freshly built one,
     * drawn with a Sprite transform.
     */
    public final void drawImage(Graphics graphics, int imageIndex, int x, int y, int mirror)
    {
        Image image = null;
         
        int width  = frameWidths[imageIndex] & 0xFF;
        int height = frameHeights[imageIndex] & 0xFF;
        
        // The screen is fixed at 320x224, and frames wholly off it are skipped.
        if (
                // 数据错误
                width <= 0 || height <= 0
                // 在绘图区外
             || x + width < 0 || x >= 320 || y + height < 0 || y >= 224              
           )
        {
            return;  
        }
            
        // Only kinds 0 and 1 get past the branches below, apart from kind 1's image 74. They are
        // drawn with workPalettes instead of the sheet's own colors.
        if (    kind == 0 || kind == 1
             || kind == 23
             || kind == 4
             || kind == 18
             || kind == 12
             || kind == 9 || kind == 10
             || kind == 15
             || kind == 14
             || kind == 11
             || kind == 6 
             || kind == 3
           )
        {
            // This uses the static fullImages, which must be allocated and filled for index 74
            // first.
            if (kind == 1 && 74 == imageIndex)
            {
                // Kind 1's image 74 comes from the static fullImages, which allocateImages
                // creates. Entry 74 must be filled before this draw.
                graphics.drawRegion(fullImages[imageIndex], 0, 0, width, height, flipMode((mirror & 1) != 0, (mirror & 2) != 0), x, y, 0);
                
                return;
            }
            else if (kind == 23)
            {
                // decodeFrameInto applies horizontal mirroring itself only for codec 25840.
                // Vertical flips are not applied on these drawPixels paths.
                drawPixels(graphics, decodeFrameInto(imageIndex, mirror, frameData[currentPalette]), 0, width, x, y, width, height, true);
            
                return;              
            }
            else if (kind == 4)
            {
                blitRgb(graphics, decodeFrameInto(imageIndex, mirror, frameData[currentPalette]), x, y, width, height, mirror, true);
                
                return;
            }
            else if (kind == 18)
            { 
                drawPixels(graphics, decodeFrameInto(imageIndex, mirror, frameData[currentPalette]), 0, width, x, y, width, height, true);
 
                return;
            }
            else if (kind == 12)
            {
                drawPixels(graphics, decodeFrameInto(imageIndex, mirror, frameData[currentPalette]), 0, width, x, y, width, height, true);
                
                return;
            }
            else if (kind == 9 || kind == 10)
            {
                drawPixels(graphics, decodeFrameInto(imageIndex, mirror, frameData[currentPalette]), 0, width, x, y, width, height, true);
 
                return;
            }
            else if (kind == 15)
            {
                drawPixels(graphics, decodeFrameInto(imageIndex, mirror, frameData[currentPalette]), 0, width, x, y, width, height, true);
 
                return;
            }
            else if (kind == 14)
            {
                drawPixels(graphics, decodeFrameInto(imageIndex, mirror, frameData[currentPalette]), 0, width, x, y, width, height, true);
                
                return;
            }
            else if (kind == 11)
            {
                drawPixels(graphics, decodeFrameInto(imageIndex, mirror, frameData[currentPalette]), 0, width, x, y, width, height, true);
 
                return;
            }
            else if (kind == 6)
            {
                // For codec 25840 the decode already mirrored the row order, so bit 0 is cleared
                // and blitRgb only does the vertical flip.
                int[] pixels = decodeFrameInto(imageIndex, mirror, frameData[currentPalette]);
            
                if ((mirror & 1) != 0)
                {
                    mirror ^= 0x01;
                }
                                
                blitRgb(graphics, pixels, x, y, width, height, mirror, true);
                
                return;
            }
            else if (kind == 3)
            {
                drawPixels(graphics, decodeFrameInto(imageIndex, mirror, frameData[currentPalette]), 0, width, x, y, width, height, true);
            
                return;
            }
            
            
            // Reached by kinds 0 and 1. The negative-coordinate cases move the start offset into
            // the buffer. With x -3, y -2 and width 10, offset 3 + 2 * 10 = 23 draws from the
            // screen origin with width 7 and height 2 less.
            int[] pixels = decodeFrameInto(imageIndex, mirror, workPalettes[currentPalette]);
 
            try
            {
                if (x >= 0)
                {
                    if (y >= 0)
                    {
                        drawPixels(graphics, pixels, 0, width, x, y, width, height, true);
                    }
                    else
                    {
                        drawPixels(graphics, pixels, -y * width, width, x, 0, width, height + y, true);
                    }
                }
                else
                {
                    if (y >= 0)
                    {
                        drawPixels(graphics, pixels, -x, width, 0, y, width + x, height, true);
                    }
                    else
                    {
                        drawPixels(graphics, pixels, -x - y * width, width, 0, 0, width + x, height + y, true);
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            
            return;
        }
        else if (cachedImages != null && cachedImages[ currentPalette ] != null)
        {
            image = cachedImages[currentPalette][imageIndex];
        }
 
        
        if (image == null) // 图片加载
        {
            try
            {
                int idx = imageIndex;
                
                // Slot cache: cacheKey packs sheet, palette and frame into one index of slotIndex.
                // With a paletteBase of 60 and 30 frames, palette 1 frame 4 gives key 94.
                if (cacheSlot >= 0)
                {
                    short cacheIdx;
                    int 
                        slotData = idx + paletteBase,
                        cacheKey = slotData + currentPalette * frameCount;

                    // slotIndex maps a key to its ring position, and -1 means the image is not
                    // cached.
                    if ((cacheIdx = slotIndex[ cacheSlot ][cacheKey]) < 0)
                    {
                        int[] pixels = decodeFrame(imageIndex, 0);
                
                        if (pixels == null)
                        {
                            System.out.println("DecodeImage() FAILED !"); return;
                        } 
                    
                        // Round-robin eviction: the ring position at nextSlot is reused, and the
                        // evicted image's key is set back to -1 through slotKeys, so both maps
                        // stay consistent.
                        cacheIdx = nextSlot[cacheSlot];

                        if (slotImages[cacheSlot][cacheIdx] != null)
                        {
                            slotImages[cacheSlot][cacheIdx] = null;

                            slotIndex[cacheSlot][slotKeys[cacheSlot][cacheIdx]] = -1;
                        }
                    
                        slotIndex[cacheSlot][cacheKey] = (short)cacheIdx;

                        slotKeys[cacheSlot][cacheIdx] = (short)cacheKey;

                        slotImages[cacheSlot][cacheIdx] = Image.createRGBImage(pixels, width, height, hasAlpha);

                        // The position wraps at the ring size, 10 images for slot 0 and 36 for
                        // slot 1.
                        nextSlot[cacheSlot] = (short)((cacheIdx + 1) % slotImages[cacheSlot].length);
                    }

                    image = slotImages[cacheSlot][cacheIdx];
                }
                else
                {
                    // Without a slot the decoded image is not stored, so it is rebuilt on every
                    // draw.
                    int[] pixels = decodeFrame(imageIndex, 0);

                    if (pixels == null)
                    {
                        return;
                    }
                
                    image = Image.createRGBImage(pixels, width, height, hasAlpha);
                }
            }
            catch (Exception e) { }
        }
            
        int iw = image.getWidth(), ih = image.getHeight();

        // Both flips map to TRANS_ROT180 and vertical only to TRANS_MIRROR_ROT180. Bit 4 rotates
        // 90 degrees only when neither flip bit is set.
        if ((mirror & 1) != 0)
        {
            if ((mirror & 2) != 0)
            {
                // 水平镜像+垂直镜像
                graphics.drawRegion(image, 0, 0, iw, ih, Sprite.TRANS_ROT180, x, y, 0);
            }
            else
            {
                // 水平镜像
                graphics.drawRegion(image, 0, 0, iw, ih, Sprite.TRANS_MIRROR, x, y, 0);
            }
        }
        else
        {
            if ((mirror & 2) != 0)
            {
                // 垂直镜像
                graphics.drawRegion(image, 0, 0, iw, ih, Sprite.TRANS_MIRROR_ROT180, x, y, 0);
            }
            else
            {
                if ((mirror & 4) != 0)
                {
                    // 旋转90°
                    graphics.drawRegion(image, 0, 0, iw, ih, Sprite.TRANS_ROT90, x, y, 0);
                }
                else
                {
                    // 无变换
                    graphics.drawRegion(image, 0, 0, iw, ih, Sprite.TRANS_NONE, x, y, 0);
                }
            }
        }
    }

    // 解码帧
    private int[] decodeFrame(int frameIndex, int mirror)
    {
        // Uses the sheet's own palette at currentPalette, which buildImages sets before decoding.
        return decodeFrameInto(frameIndex, mirror, frameData[currentPalette]);
    }

    /**
     * Expands one frame's compressed bytes into ARGB pixels through the given palette, choosing
     * the method by codec. An unknown codec returns the zero-filled buffer, which is transparent.
     */
    public final int[] decodeFrameInto(int frameIndex, int mirror, int[] palette)
    {
        if (pixelData == null || pixelOffsets == null)
        {
            return null;
        }
            
        int width  = frameWidths[frameIndex] & 0xFF;
        int height = frameHeights[frameIndex] & 0xFF;
        int[] outputBuffer = new int[width * height];
        
        if (palette == null)//没有调色板
        {
            return null;
        }

        byte[] src = pixelData; int offset = 0, srcIndex = pixelOffsets[frameIndex] & 0xFFFFFFFF;
        
        if (codec == 25840) // 自编码压缩
        {
            int color;
            
            if ((mirror & 1) == 0)
            {
                int total = width * height, value;
            
                // The runs of one frame may cross row boundaries, and decoding stops once width *
                // height pixels are written.
                while (offset < total)
                {
                    value = src[srcIndex++] & 0xFF;
                
                    int colorIndex = value & codeMask;
               
                    color = palette[colorIndex];

                    value >>= codeShift;

                    // value-- >= 0 runs value + 1 times. With codeShift 4, byte 0x35 writes color
                    // 5 four times.
                    while (value-- >= 0)
                    {
                        outputBuffer[offset++] = color;
                    }
                } 
            }
            else
            {
                int total = width * height;
                int columns = width;
                int value;
                
                // Mirrored decode fills each row from its right end. columns counts down and, at
                // 0, moves offset to the next row. With width 4, a 3-pixel run writes positions 3,
                // 2 and 1.
                while (total > 0)
                {
                    value = src[srcIndex++] & 0xFF;
                
                    int colorIndex = value & codeMask;

                    color = palette[colorIndex];

                    value >>= codeShift;
                    
                    total -= value + 1;

                    while (value-- >= 0)
                    {
                        --columns;
                        
                        outputBuffer[offset + columns] = color;
                        
                        if (columns <= 0)
                        {
                            columns = width;

                            offset += width;
                        }
                    }
                } 
            }
        }
        else if (codec == 10225) // RLE
        {
            while (offset < width * height)
            {
                int value = src[srcIndex++] & 0xFF;

                // Bytes above 127 start a run: the next byte is a color index repeated value - 128
                // times, so 0x83 0x07 gives three pixels of color 7. Smaller bytes are a single
                // pixel's color index.
                if (value > 127)
                {
                    int index = palette[src[srcIndex++] & 0xFF];

                    for (int i = 0; i < value - 128; ++i)
                    {
                        outputBuffer[offset++] = index;
                    }
                }
                else
                {
                    int index = palette[value];

                    outputBuffer[offset++] = index;
                }
            } 
        }
        else if (codec == 22258)
        {
            while (offset < width * height)
            {
                int value = src[srcIndex++] & 0xFF;
                
                // Here the meaning is reversed. Bytes above 127 start value - 128 literal indexes,
                // so 0x82 0x01 0x02 gives colors 1 and 2. Smaller bytes repeat the next index
                // value times, so 0x04 0x09 gives four pixels of color 9.
                if (value > 127)
                {
                    for (int i = 0; i < value - 128; ++i)
                    {
                        outputBuffer[offset++] = palette[src[srcIndex++] & 0xFF];
                    }
                }
                else
                {
                    int col = palette[src[srcIndex++] & 0xFF];

                    for (int i = 0; i < value; ++i)
                    {
                        outputBuffer[offset++] = col;
                    }
                }
            } 
        }

        // Mirroring is applied only by the codec 25840 branch.
        return outputBuffer;
    }

    /**
     * Builds work palettes 0 to 5: 0 and 1 from shared palette 19 in reversed order, and 2 to 5
     * from palettes 6 and 20 with no alternate palette.
     */
    private static void initPaletteTable()
    {   	
        // 颜色变换(调色盘)
        build(0, 19, 0, 0, 0, 0, 0, false, true, 0, 0);

        build(1, 19, 4, 4, 4, 4, 0, false, true, 4, 0);
        
        build(2, 6, 6, 6, 6, 6, 6, false, false, -1, 0);    
        
        build(3, 6, 6, 6, 6, 6, 6, false, false, -1, 0);
        
        build(4, 20, 20, 20, 20, 20, 20, false, false, -1, 0);
        
        build(5, 20, 20, 20, 20, 20, 20, false, false, -1, 0);
    }
    
    /**
     * Composes a 32-color work palette by copying index bands from different shared palettes.
     * Entries 32 to 43 of the 44-slot rows are never written here.
     */
    public static void build(int paletteId, int mainPalette, int slotA, int slotB, int slotC, int slotD, int slotE, boolean usePlayerColors, boolean reverseOrder, int altPalette, int basePalette)
    {
        // Main palette -1 gives opaque black with index 31 transparent.
        if (mainPalette == -1) // 全黑
        {
            for (int i = 0; i < 32; i++)
            {
                workPalettes[paletteId][i] = 0xFF000000;
            }

            workPalettes[paletteId][31] = 0;
            
            return;
        }

        // Main palette -2 leaves everything transparent except indexes 2 to 9 from slotA, 21 to 23
        // from slotC and 24 to 29 from slotB.
        if (mainPalette == -2)
        {
            // 上色
            for (int i = 0; i < 32; i++)
            {
                workPalettes[paletteId][i] = 0;
            }

            System.arraycopy(paletteTable[slotA], 2, workPalettes[paletteId], 2, 8);
            
            System.arraycopy(paletteTable[slotC], 21, workPalettes[paletteId], 21, 3);

            System.arraycopy(paletteTable[slotB], 24, workPalettes[paletteId], 24, 6);
            
            return;
        }
        
        // Main palette -3 is solid grey with index 31 transparent.
        if (mainPalette == -3)
        {
            // 灰色
            for (int i = 0; i < 32; i++)
            {
                workPalettes[paletteId][i] = 0xFF555555;
            }

            workPalettes[paletteId][31] = 0;
            
            return;
        }

        // Normal case bands: 1 to 4 from slotA, 5 to 8 from slotB, 9 to 11 from slotC, 12 to 14
        // from slotE, 16 to 19 from slotD, 15, 20, 22 and 23 from the base palette, and 31 from
        // the main palette.
        workPalettes[paletteId][23] = paletteTable[basePalette][23];
        
        workPalettes[paletteId][20] = paletteTable[basePalette][20];
        
        workPalettes[paletteId][22] = paletteTable[basePalette][22];

        System.arraycopy(paletteTable[slotD], 16, workPalettes[paletteId], 16, 4);
        
        System.arraycopy(paletteTable[slotE], 12, workPalettes[paletteId], 12, 3);
        
        workPalettes[paletteId][15] = paletteTable[basePalette][15];
        
        workPalettes[paletteId][31] = paletteTable[mainPalette][31];
        
        System.arraycopy(paletteTable[slotA], 1, workPalettes[paletteId], 1, 4);
        
        System.arraycopy(paletteTable[slotC], 9, workPalettes[paletteId], 9, 3);
        
        System.arraycopy(paletteTable[slotB], 5, workPalettes[paletteId], 5, 4);
        
        // Indexes 29 and 30 come from slotE's colors 14 and 13 with usePlayerColors. Otherwise
        // they come from slotA's color 4 and the main palette's color 31.
        if (!usePlayerColors)
        {
            workPalettes[paletteId][30] = paletteTable[mainPalette][31];
            
            workPalettes[paletteId][29] = paletteTable[slotA][4];
        }
        else
        {
            workPalettes[paletteId][29] = paletteTable[slotE][14];
            
            workPalettes[paletteId][30] = paletteTable[slotE][13];
        }
        
        // Normal order puts slotD's 17 to 19 at 26 to 28. Reversed order fills 28 from the
        // alternate palette or slotA and 26 to 27 from slotA's 2 to 3. Indexes 24 and 25 use the
        // alternate palette when altPalette is 0 or more.
        if (!reverseOrder)
        {
            System.arraycopy(paletteTable[slotD], 17, workPalettes[paletteId], 26, 3);
            
            if (altPalette >= 0)
            {
                System.arraycopy(paletteTable[altPalette], 24, workPalettes[paletteId], 24, 2);
            }
            else
            {
                System.arraycopy(paletteTable[slotA], 3, workPalettes[paletteId], 24, 2);
            }
        }
        else
        {
            if (altPalette >= 0)
            {
                workPalettes[paletteId][28] = paletteTable[altPalette][28];
              
                System.arraycopy(paletteTable[altPalette], 24, workPalettes[paletteId], 24, 2);
            }
            else
            {
                workPalettes[paletteId][28] = paletteTable[slotA][4];
                System.arraycopy(paletteTable[slotA], 3, workPalettes[paletteId], 24, 2);
            }

            System.arraycopy(paletteTable[slotA], 2, workPalettes[paletteId], 26, 2);
        }

        // Indexes 21 to 23 are overridden by shared palette 3 + GameState2.saveSlot, including the
        // base colors written at 22 and 23.
        System.arraycopy(paletteTable[3 + GameState2.saveSlot], 21, workPalettes[paletteId], 21, 3);

        if (paletteId == 2 || paletteId == 3)
        {
            workPalettes[paletteId][0] = paletteTable[6][0];
        }

        workPalettes[paletteId][0] = paletteTable[slotD][0];
    }
    
    /**
     * Same flip-to-transform mapping as drawImage uses, without the rotation case.
     */
    private static int flipMode(boolean h, boolean v)
    {
        if (h)
        {
            return v ? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR;
        }
        else
        {
            return v ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE;
        }
    }

    /**
     * Resets the clip to the full 320x224 screen. The palette argument is applied only for kinds
     * 0, 1, 2, 3 and 18, and other kinds keep their current palette.
     */
    public final void drawWithPalette(Graphics graphics, int x, int y, boolean mirrorH, boolean mirrorV, int frameIndex, int paletteIndex)
    {
        graphics.setClip(0, 0, 320, 224);
        
        if (kind == 0 || kind == 1 || kind == 2 || kind == 3 || kind == 18)
        {
            currentPalette = paletteIndex;
        }

        drawFrame(graphics, frameIndex, x, y, (mirrorH ? 0x01 : 0) | (mirrorV ? 0x02 : 0), 0, 0);
    }
    
    /**
     * Same as drawWithPalette but plays a sequence frame, and kind 6 also takes the palette
     * argument.
     */
    public final void drawPaletted(Graphics graphics, int animIndex, int frameIndex, int x, int y, int mirror, int paletteIndex)
    {
        graphics.setClip(0, 0, 320, 224);
        
        if (kind == 0 || kind == 1 || kind == 2 || kind == 3 || kind == 18 || kind == 6)
        {
            currentPalette = paletteIndex;
        }

        drawSequence(graphics, animIndex, frameIndex, x, y, mirror, 0, 0);
    }

    private static void drawPixels(Graphics graphics, int[] pixels, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha)
    {
        // drawRGB keeps to the clip as on the phones (MicroEmulator writes past it and throws).
        int right = graphics.getClipX() + graphics.getClipWidth();
        int bottom = graphics.getClipY() + graphics.getClipHeight();
        // Left clipping moves the start offset and shrinks the width while the row stride stays
        // scanlength. Clip x 0 with x -5 and width 20 gives offset 5, width 15 and x 0.
        if (x < graphics.getClipX()) { offset += graphics.getClipX() - x; width -= graphics.getClipX() - x; x = graphics.getClipX(); }
        // Top clipping skips whole rows, so the offset moves by scanlength per hidden row.
        if (y < graphics.getClipY()) { offset += (graphics.getClipY() - y) * scanlength; height -= graphics.getClipY() - y; y = graphics.getClipY(); }
        if (x + width > right) { width = right - x; }
        if (y + height > bottom) { height = bottom - y; }
        // A region clipped to nothing is not drawn at all.
        if (width > 0 && height > 0) {
            graphics.drawRGB(pixels, offset, scanlength, x, y, width, height, processAlpha);
        }
    }

    public final void allocateImages()//分配图片
    {
        // Creates one null entry per frame. Kind 1 draws entry 74 from this shared static array.
        fullImages = new Image[frameCount];
    }
    
    // 初始化缓存槽
    public static void initSlotCache(int slot)
    {
        // The key map is sized from the capacity that advanceSlot accumulated. Every sheet using
        // this slot must therefore be loaded before this call, or its keys fall outside the array.
        slotIndex[slot] = new short[slotCapacity[slot]];

        for (int i = 0; i < slotIndex[slot].length; ++i)
        {
            slotIndex[slot][i] = -1;
        }

        // Slot 1 gets a 36-image ring. Any other argument sets up slot 0's 10-image ring.
        switch (slot)
        {
            case 1:
                slotImages[1] = new Image[ 12 * 3 ];
                slotKeys[1]   = new short[ 12 * 3 ];
                    
                break;

            default:
                slotImages[0] = new Image[10];
                slotKeys[0]   = new short[10];

                break;
        }
    }
    
    // 重置缓存槽 
    public static void resetSlotCache(int slot)
    {
        // Clears all keys and images and restarts the ring at position 0. Slot 1 needs
        // initSlotCache(1) first, because its image array is walked without a null check.
        slotIndex[slot] = new short[slotCapacity[slot]];

        for (int i = 0; i < slotIndex[slot].length; ++i)
        {
            slotIndex[slot][i] = -1;
        }
            
        nextSlot[slot] = 0;

        switch (slot)
        {
            case 1:
                for (int i = 0; i < slotImages[1].length; ++i)
                {
                    slotImages[1][i] = null;
                }

                slotKeys[1] = new short[ 12 * 3 ];
            break;

            default:
                if (slotImages[0] != null)
                {
                    for (int i = 0; i < slotImages[0].length; ++i)
                    {
                        slotImages[0][i] = null;
                    }
                }

            break;
        }
    }

    private void advanceSlot(int slot)//使用到了哪里
    {
        // The sheet's keys start at the slot's current capacity, and the capacity grows by
        // palettes times frames. Two palettes of 30 frames take keys 0 to 59, and the next sheet
        // starts at 60.
        paletteBase = slotCapacity[slot];

        slotCapacity[slot] += paletteCount  * frameCount;

        cacheSlot = slot;//当前使用的缓存槽
    }
    
    public static SpriteSheet[] sheets;
    /**
     * Chooses both the post-load handling in loadFrom and the draw path in drawImage; 98 and 99
     * are set during loading.
     */
    public int kind;//精灵类型
    public boolean flagBit;
    public int frameCount;//帧数
    /**
     * Signed bytes that are always read with & 0xFF.
     */
    public byte frameWidths[];//规则为char型，每个动画帧宽度
    public byte frameHeights[];//规则为char型，每个动画帧高度
    
    /**
     * Parallel arrays indexed by drawFrame's index: part count and first parameter entry.
     */
    public byte[] partCounts;   
    public short[] partOffsets;
    public byte[] partData;
    /**
     * Four shorts per part: image index low bits, x offset, y offset, and flags.
     */
    public short[] partParams;
    public byte sequenceIds[]; 
    public short[] sequenceOffsets;
    public byte partRecords[];
    /**
     * Colors per palette of this sheet, possibly the shared paletteTable itself. It is null after
     * releaseCache and for kind 1 sheets loaded after the table.
     */
    public int[][] frameData;
    public int paletteCount;//调色板数量
    /**
     * Palette index for decoding and cached lookups. Bit 0x80 is drawFrame's one-shot hide flag.
     */
    public int currentPalette;
    /**
     * Sheet-wide alpha flag used when images are built through drawImage.
     */
    public boolean hasAlpha;
    public short codec;
    public int codeMask;
    public int codeShift;
    public byte pixelData[];
    /**
     * Start of each frame's compressed bytes within pixelData.
     */
    public int[] pixelOffsets;
    public Image[][] cachedImages;//按调色板和帧缓存的图片
    public static int[][] paletteTable;//调色板颜色
    
    private static boolean scaleRecords = false;
    
    /**
     * Work palettes composed by build and used by kinds 0 and 1. Each row has 44 entries, and
     * build writes indexes 0 to 31.
     */
    private static int[][] workPalettes = new int[66][44];
    /**
     * First key of this sheet in its slot's key map.
     */
    public int paletteBase;//调色板开始位置
    /**
     * Slot cache used by this sheet, or -1 for none.
     */
    public int cacheSlot = -1;
    
    /**
     * Per slot: the image ring, the key stored at each ring position, the key-to-position map, the
     * total keys reserved by advanceSlot, and the next ring position to reuse.
     */
    public static Image[][] slotImages = new Image[2][];//图片缓存群
    public static short[][] slotKeys   = new short[2][];
    public static short[][] slotIndex  = new short[2][];
    public static short[] slotCapacity = new short[2];  // 槽容量
    public static short[] nextSlot     = new short[2];  // 下一可用槽

    /**
     * Static images drawn for kind 1's image 74, allocated by allocateImages.
     */
    public static Image[] fullImages;
}
