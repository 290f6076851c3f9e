import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// View buffer redraw, archive and stream reading, tile and icon loading, palette decoding
// and particle setup.
public final class GameRenderer extends GameState2 {

    /**
     * When dx is the larger component, replaces it with a small step in its direction
     * (1, 2 or 4 depending on its size) moved further out by |dy|; otherwise returns dx.
     */
    public static int scrollStep(int dx, int dy) {
        // Only a mostly horizontal move is rewritten. The step is 1 below 16, 4 above 50 and 2
        // otherwise, pushed outward by |dy|. Example: dx=20, dy=3 gives 2+3=5; dx=-60, dy=3 gives
        // -4-3=-7.
        if( Math.abs(dx) > Math.abs(dy) ) {
            if( dx > 0 ) {
                int step;
                if( dx < 16 ) {
                    step = 1;
                } else if( dx > 50 ) {
                    step = 4;
                } else {
                    step = 2;
                }
                if( dy > 0 ) {
                    dx = step + dy;
                } else {
                    dx = step - dy;
                }
            } else {
                int step;
                if( dx > -16 ) {
                    step = -1;
                } else if( dx < -50 ) {
                    step = -4;
                } else {
                    step = -2;
                }
                if( dy < 0 ) {
                    dx = step + dy;
                } else {
                    dx = step - dy;
                }
            }
        }
        return dx;
    }

    // ----- single archives -----

    static void initBackBuffer() {     
        // The back buffer is a wrap-around ring of 21x15 tiles of 16 px. That is the 320x224 view
        // (20x14 tiles) plus one tile each way, so partly visible tiles fit.
        backImage = Image.createImage( 336, 240 );
        backGraphics = backImage.getGraphics();
    }
    
    static void redrawView(int cx1, int cy1) {
        int left, top, right, bottom, 
            x, y,
            maxTileNum;            
       
        // Tile bounds of the view. A tile is 16 px, so cx1=100 gives left=6 and
        // right=(100+320)>>4=26.
        left   = cx1 >> 4;
        top    = cy1 >> 4;
        right  = (cx1 + 320) >> 4;
        bottom = (cy1 + 224) >> 4;
        
        
        // A jump wider or taller than a whole screen leaves no buffered tiles to reuse, so it
        // forces a full redraw.
        if( followCamera ) {
            x  = GameScreens.absValue( left - viewX0 );
            y  = GameScreens.absValue( top  - viewY0 );
            if ( 
                (x << 4) > 320 ||
                (y << 4) > 224
            ) {
                needsRedraw = true;
            }

        }
        
        
        if( needsRedraw ) {
            needsRedraw = false;
            drawTileLayers( left, top, right, bottom );
            viewX0 = left;
            viewY0 = top;
            viewX1 = right;
            viewY1 = bottom;
        } 
        else {
            // Only the newly exposed tile columns are drawn. When scrolling left, that is
            // left..viewX0-1. Otherwise it is viewX1+1..right.
            if( viewX0 != left || viewX1 != right ) {
                if( viewX0 >= left && viewX1 >= right ) {
                    x       = left;
                    maxTileNum    = viewX0 - 1; 
                } else {
                    x       = viewX1 + 1;

                    maxTileNum      = right;
                }
                drawTileLayers(x, top, maxTileNum, bottom );
                viewX0 = left;
                viewX1 = right;
            }

            // Same as the columns, for newly exposed rows. Columns are handled first, so this pass
            // uses the already updated left/right.
            if( viewY0 != top || viewY1 != bottom ) {
                if( viewY0 >= top && viewY1 >= bottom ) {
                    y       = top;
                    maxTileNum    = viewY0 - 1;
                } else {
                    y      = viewY1 + 1;

                    maxTileNum       = bottom;
                }
                drawTileLayers( left, y, right, maxTileNum );
                viewY0 = top;
                viewY1 = bottom;
            }
        }
        
        // Pixel position of the view inside the ring buffer. When the end wraps (right <= clipX or
        // bottom <= clipY), the view is assembled from two or four pieces.
        int clipX = cx1 % 336,
            clipY = cy1 % 240;

        right = (cx1 + 320) % 336;
        bottom = (cy1 + 224) % 240;

        if( right > clipX ) {
            if( bottom > clipY ) {
                // No wrap in either direction: one blit.
                drawClippedRegion( clipX, clipY,  320, 224,  0, 0 );
            } else {
                drawClippedRegion( clipX, clipY, 320, 224 - bottom, 0, 0 );
                // Vertical wrap only. The buffer's top rows go to the lower part of the screen.
                drawClippedRegion( clipX, 0, 320, bottom,0, 224 - bottom);
            }
        } else {
            if( bottom > clipY ) {
                drawClippedRegion( clipX, clipY, 320 - right, 224, 0, 0 );
                // Horizontal wrap only. The buffer's left columns go to the right part of the
                // screen.
                drawClippedRegion( 0, clipY, right, 224, 320 - right, 0 );
            } else {
                // Wrap in both directions: the four corners of the buffer are placed crosswise on
                // screen.
                drawClippedRegion( clipX, clipY,  320 - right, 224 - bottom, 0, 0 );
                drawClippedRegion( clipX, 0, 320 - right, bottom, 0, 224 - bottom);
                drawClippedRegion( 0, clipY, right, 224 - bottom,  320 - right, 0);
                drawClippedRegion( 0, 0, right, bottom, 320 - right, 224 - bottom);
            }
        }
           
        // The full-view clip is restored so later screen drawing is not limited to the last piece.
        screenGraphics.setClip(  0 , 0 , 320  , 224);
    }

    private static void drawClippedRegion( int left, int top, int width, int height, int dx, int dy ) {
       
        // In hudMode 15 the blit is kept to screen rows 15..208, so it does not paint over the HUD
        // bars.
        if( GameState.hudMode == 15 )
            screenGraphics.setClip(0, 15, 320, 194 );
        else
            screenGraphics.setClip(0, 0, 320, 224 );
        screenGraphics.clipRect( dx, dy, width, height );
        
        
        // The image is offset so that buffer pixel (left, top) lands at screen (dx, dy). The clip
        // keeps only that piece.
        screenGraphics.drawImage( backImage, dx - left, dy - top, 0 );
    }

    /** 
     * Open file and read packet headers and data index.
     * @param file
     */
    static void openArchive( String file ) {
        if( archiveName != null ) {
            // Reopening the same archive is a no-op. The stream keeps its current block and
            // position.
            if( file.compareTo( archiveName ) == 0 ) {
                // already open
                return;
            }
        }
        
        if( archiveStream != null ) {
            closeStream();
        }
        
        archiveName = file;        
        archiveStream = openResource( file );
        
        // The header is little-endian shorts: total entry count, block count, then each block's
        // first entry number.
        totalLength = (short) readShort();

        // index
        blockTotal = (short) readShort();
        blockOffsets = new short[blockTotal];
        for( int i = 0; i < blockTotal; ++i) {
            blockOffsets[i] = (short) readShort();
        }

        currentBlock = 0;
        
        loadBlockTable(); 
    }
    
    
    /**
     * The table has count+1 absolute offsets, so every entry, including the last, has a length
     * from the difference of two neighbours.
     */
    private static void loadBlockTable() {
        // read the entry offsets of the current block
        int count;
        if (currentBlock == blockTotal - 1)
            count = (totalLength - blockOffsets[currentBlock]);
        else
            count = (blockOffsets[currentBlock + 1] - blockOffsets[currentBlock]);

        blockIndex = new int[count + 1];
        for (int i = 0; i < count + 1; ++i) {
            blockIndex[i] = readInt();
        }                
    }

    static void closeStream() {
        try {
            if( archiveStream != null ) {
                archiveStream.close();
                archiveStream = null;
            }
            // streamPos tracks bytes read from the freshly opened stream. It must be reset
            // whenever the stream is dropped.
            streamPos = 0;

            // invoke garbage collector at least now
            System.gc();
        
        } catch(Throwable t1) {
            throw rethrowUnchecked(t1);
        }
    }
    
    /**
     * seek block , position to offset and return its length 
     * @param offBlock
     * @return int
     */
    static int seekBlock(int offBlock) {
        // Picks the last block whose first entry is <= offBlock. Each block after 0 lives in its
        // own file, named the archive name plus "." plus the block number.
        int blockSub = blockTotal - 1;
        while( blockSub >= 0 ) {            
            if( blockOffsets[blockSub] <= offBlock ) break;
            blockSub--;
        }
        int offSub;
        
        if( currentBlock != blockSub ) {
            currentBlock = blockSub;
            closeStream();
            
            if( currentBlock == 0 ) {                
                archiveStream = openResource(archiveName);                
                // Block 0 shares its file with the header, so the header is read past. Those bytes
                // count in streamPos, making the offsets absolute within the file.
                readShort();   // block length
                readShort();   // num of blocks
                for( int j = 0; j < blockTotal; ++j) { // index
                    readShort();
                }                    
            } else {                
                archiveStream = openResource(archiveName + "." + currentBlock );
            }
            offSub = offBlock;
            // A new block file carries its own offset table right after its start.
            loadBlockTable();
        } 
        else if( archiveStream == null) 
        {            
            if( currentBlock == 0 ) {                
                archiveStream = openResource(archiveName);
            } else {                
                archiveStream = openResource(archiveName + "." + currentBlock );
            }
            offSub = offBlock;
        } 
        else {            
            offSub = offBlock;
        }
        
        // seek
        offSub -= blockOffsets[currentBlock];
        int before = blockIndex[offSub];
        // The stored span includes the one separator byte that is read below, hence the -1.
        int blockLength = (blockIndex[offSub + 1] - blockIndex[offSub]) - 1;
         
        seekWithin( before );
        // skip separator byte
        readByte2();
        return  blockLength;
    }
    
    private static void seekWithin( int position ) {
        if( streamPos == position ) return;
        // The stream cannot rewind, so a backward seek reopens the file and skips forward from its
        // start.
        if( streamPos > position ) { 
            // seek from the beginning of file
            closeStream();
            if( currentBlock == 0 ) {
                archiveStream = openResource(archiveName); 
            } else {
                archiveStream = openResource(archiveName + "." + currentBlock );
            }
        } else {
            // seek from the current position
            position -= streamPos;
        }
        
        skipBytes2( position );
    }

    private static void skipBytes2( int count ) {
        if( count == 0 ) return;
        if( skipBuffer == null ) skipBuffer = new byte[256];
        // Skips in chunks of 256 through a reused scratch buffer, rather than allocating one the
        // size of the skip.
        while( count > 256 ) {
            count -= readFully( skipBuffer, 0, 256 );
        }
        if( count > 0 ) {
            readFully( skipBuffer, 0, count );            
        }
    }

    private static int readByte2() {        
        try {
            int ret = archiveStream.read();        
            if( ret >= 0 ) streamPos++;
            return ret;
        } 
        catch( Throwable t ) { throw rethrowUnchecked(t); }	 
    }
    
    
    private static int readShort() {
        // Little-endian 16-bit value: the low byte is read first.
        return 0xffff & ( (readByte2() & 0xff) | ((readByte2() & 0xff) << 8) );
    }

    private static int readInt() {
        return (readByte2() & 0xff) |
               ((readByte2() & 0xff) << 8) |
               ((readByte2() & 0xff) << 16) |
               ((readByte2() & 0xff) << 24);
    }
        
    /**
     * Read fully. Like readFully in DataInputStream but this readFully return readed bytes.
     * @param b
     * @param offset
     * @param length
     * @return int.
     */
    static int readFully(byte b[], int offset, int length) {
        try {
            int read,
                cum = 0;
            
            int n = length;
            while (n > 0) {
                read = archiveStream.read(b, offset + cum, n);
                
                n -= read;
                cum += read;
            }
           
            // Advances streamPos by the requested length. This matches the bytes consumed as long
            // as the loop above completes.
            streamPos += length;
            return length;
        } catch (Throwable t) { 
           throw rethrowUnchecked(t);
        }
    }

    private static InputStream openResource( String path ) {
        return new DataInputStream( path.getClass().getResourceAsStream( path ) );
    }
    
    // ----- utility -----
    
    public static void initTileArrays(){
    	tileData  = new byte[4][];
    	tilePalette     = new byte[4][];
    	images    = new Image[4];
    	tilesRows = new int[4];
    }
    
    public static void loadAssetBytes( int index ) {
        if (index < 0) {
            return;
        }
        
        // Archive /7 is opened, read and closed for each call, so nothing stays open afterwards. A
        // negative index does nothing.
        openArchive("/7");
        byte[] rawBytes = fetchAsset(index);
        closeStream();
                               
        GameState2.assetBytes = rawBytes;
    }

    
    /**
     * Load and init all necessary data for seasons with specified id.
     */
    public static void loadTileSet( int season ) {
        // BACKGROUND ( only one )
        if( variantCount == 1 ) {
            openArchive( variantPaths[0] );
            // Slot layout: 0 background, 1 plan 1, 2 plan 0, 3 plan 2. drawTileLayers draws the
            // slots in index order 0..3. The attribute block is the entry two after its tile data.
            tileData[0] = readTileBlock(variantOffsetsA[0]);            // BACKGROUND data
            tilePalette[0] = readAttrBlock(variantOffsetsA[0] + 2);  // BACKGROUND palette
            closeStream();
        } else {
            openArchive( variantPaths[season] );
            tileData[0] = readTileBlock(variantOffsetsA[season]);          // BACKGROUND data
            tilePalette[0] = readAttrBlock(variantOffsetsA[season] + 2);  // BACKGROUND palette
            closeStream();
        }
        // PLAN 1
        openArchive( pathsB[season] );        
        tileData[1] = readTileBlock(offsetsB[season]);          // PLAN 1 data
        tilePalette[1] = readAttrBlock(offsetsB[season] + 2);  // PLAN 1 palette        
        closeStream();
        // PLAN 2        
        openArchive( pathsC[season] );                
        tileData[3] = readTileBlock(offsetsC[season]);          // PLAN 2 data
        tilePalette[3] = readAttrBlock(offsetsC[season] + 2);  // PLAN 2 palette        
        closeStream();
        
        // PLAN 0
        openArchive( pathsD[season] );        
        tileData[2] = readTileBlock(offsetsD[season]);          // PLAN 0 data
        tilePalette[2] = readAttrBlock(offsetsD[season] + 2);  // PLAN 0 palette
                
        closeStream();
        // The two seeds are reset to fixed values each time a tile set is loaded.
        seedA = 1983;
        seedB = 911;
    }

    public static Image loadImageAsset(String path,int offset,int frameCount){
    	Image img = null;

        openArchive( path );
        byte[] data = null;
        try { data = fetchAsset(offset); }
        catch (Exception exception) { exception.printStackTrace(); }
        closeStream();

        img = GameScreens.decodePalettedImage(data, frameCount);
        return img;
    }


    private static void drawTileLayers(int fromX, int fromY, int toX, int toY) {
        for( int i = 0; i < 4; i++ ) {
            // The map is 144 tiles wide. An index is x + y*144.
            int planeSub  = fromY * 144 + fromX;

            // step from the end of one drawn row to the start of the next
            int tmpYInc = (( 144 - 1 ) - toX) + fromX;
            // The target position wraps inside the 336x240 ring buffer. The same wrapping is
            // applied while stepping.
            int tmpY = ((fromY << 4) % 240);
            int startX = ((fromX << 4) % 336);
            for(int coordY = fromY; coordY <= toY; ++coordY ) {            
                int k = startX;            
                for(int coordX = fromX; coordX <= toX; ++coordX) {
                    // Tile value 0xff means an empty cell. It is skipped and whatever is already
                    // in the buffer stays.
                    if ((tileData[i][planeSub] & 0xff) == 0xff) {
                        ++planeSub;
                    } else {                    
                        // Attributes pack 2 bits per tile, four tiles per byte, with the first
                        // tile in the highest bits. Example: index 5 reads byte 1, shifted right
                        // by 2*(3-1)=4.
                        int tile = tileData[i][planeSub] & 0xff,
                            texPos = (tilePalette[i][planeSub >> 2] & 0xff) >> (2 * ((3 - (planeSub & 3)))) & 3,
                            mirror = 0; // tile flip settings...
                        
                        // The tile sheet is tilesRows[i] tiles wide. Tile numbers run row by row.
                        int row = tile / tilesRows[i], // tile row sub
                            col = tile - row * tilesRows[i]; // tile col sub
                            
                        int drawX = col << 4, drawY  = row << 4;
    
                        // Attribute bit 1 selects transform 2 and bit 2 adds transform 1. These
                        // values are passed to drawRegion as the transform.
                        if (texPos != 0) {                        
                            if ((texPos & 1) != 0)
                                mirror = 2;
                            if ((texPos & 2) != 0)
                                mirror |= 1;
                        }                    
                        backGraphics.setClip( k, tmpY, 16, 16 );
                        if (texPos == 0) {
                            // no mirror
                        backGraphics.drawImage( images[i], (k - drawX) , (tmpY - drawY)  , 0 );
                        } 
                        else {
                        backGraphics.drawRegion( images[i], drawX, drawY, 16, 16, mirror, k, tmpY, 0 );
                        }
                        ++planeSub;
                    }
                    k += 16;
                    if ( k >= 336 ) k -= 336;                    
                }
                tmpY += 16;
                if (tmpY >= 240  ) tmpY -= 240; 
                
                planeSub += tmpYInc;
            }            
        }                
    }


    static void loadIconImages() {
    	// Odd entries hold 13x10 pixels from sourceImage, followed by three trailing values (13,
    	// 10, 1). Entries 1 and 3 take rows 0-9; entries 5 and 7 take rows 10-19. Even entries are
    	// 3-value entries with no pixels.
    	int image2Data[][] = new int[ 8 ][];
    	
    	
        image2Data[ 0 ] = new int[ 3 ];
        image2Data[ 0 ][ 0 ] = 0;
        image2Data[ 0 ][ 1 ] = 0;
        image2Data[ 0 ][ 2 ] = 1;
        image2Data[ 1 ] = new int[ 133 ];
        image2Data[ 1 ][ 130 ] = 13;
        image2Data[ 1 ][ 131 ] = 10;
        image2Data[ 1 ][ 132 ] = 1;
        sourceImage.getRGB( image2Data[ 1 ], 0, 13, 0, 0, 13, 10 );
        image2Data[ 1 ] = resizeRow(image2Data[ 1 ], 26);
        image2Data[ 2 ] = new int[ 3 ];
        image2Data[ 2 ][ 0 ] = 0;
        image2Data[ 2 ][ 1 ] = 0;
        image2Data[ 2 ][ 2 ] = 1;
        image2Data[ 3 ] = new int[ 133 ];
        image2Data[ 3 ][ 130 ] = 13;
        image2Data[ 3 ][ 131 ] = 10;
        image2Data[ 3 ][ 132 ] = 1;
        sourceImage.getRGB( image2Data[ 3 ], 0, 13, 0, 0, 13, 10 );
        image2Data[ 3 ] = resizeRow(image2Data[ 3 ], 26);
        image2Data[ 4 ] = new int[ 3 ];
        image2Data[ 4 ][ 0 ] = 0;
        image2Data[ 4 ][ 1 ] = 0;
        image2Data[ 4 ][ 2 ] = 1;
        image2Data[ 5 ] = new int[ 133 ];
        image2Data[ 5 ][ 130 ] = 13;
        image2Data[ 5 ][ 131 ] = 10;
        image2Data[ 5 ][ 132 ] = 1;
        sourceImage.getRGB( image2Data[ 5 ], 0, 13, 0, 10, 13, 10 );
        image2Data[ 5 ] = resizeRow(image2Data[ 5 ], 26);
        image2Data[ 6 ] = new int[ 3 ];
        image2Data[ 6 ][ 0 ] = 0;
        image2Data[ 6 ][ 1 ] = 0;
        image2Data[ 6 ][ 2 ] = 1;
        image2Data[ 7 ] = new int[ 133 ];
        image2Data[ 7 ][ 130 ] = 13;
        image2Data[ 7 ][ 131 ] = 10;
        image2Data[ 7 ][ 132 ] = 1;
        sourceImage.getRGB( image2Data[ 7 ], 0, 13, 0, 10, 13, 10 );
        image2Data[ 7 ] = resizeRow(image2Data[ 7 ], 26);
        buildIconSheets(image2Data);
        setFrame(0,2);        
    }
    
    private static void buildIconSheets(int[][] glyphs)
    {
        // Up to 64 distinct opaque colors are shared by all glyphs. Once the table is full,
        // further new colors map to index 0. Fully transparent pixels are stored as -1.
        int colors[] = new int[64];
        int countColors = 0;
        for(int i = 0; i < 8; i++) {
			if (glyphs[i] != null)
			{
				normalizeRow(glyphs[i]);
				glyphData[i] = new byte[glyphWidth * glyphHeight + 3];
				// Each glyph is its pixel bytes followed by width, height and the last value of
				// the source row.
				glyphData[i][glyphWidth * glyphHeight] = (byte)glyphWidth;
				glyphData[i][glyphWidth * glyphHeight + 1] = (byte)glyphHeight;
				glyphData[i][glyphWidth * glyphHeight + 2] = (byte)glyphs[i][glyphs[i].length - 1];
				for(int row = 0; row < glyphHeight; row++)
				{
					for(int col = 0; col < glyphWidth; col++)
					{
						int colorIndex = 0;
						int argb = glyphs[i][col + row * glyphWidth];
						if((argb & 0xff000000) != 0)
						{
							if(countColors == 0)
							{
								colors[countColors] = argb;
								colorIndex = countColors++;
							} else
							{
								for(colorIndex = 0; colorIndex < countColors && colors[colorIndex] != argb; colorIndex++);
								if(colorIndex < 64)
								{
									if(colorIndex >= countColors)
									{
										colors[colorIndex] = argb;
										countColors++;
									}
								} else
								{
									colorIndex = 0;
								}
							}
						} else
						{
							colorIndex = -1;
						}
						glyphData[i][col + row * glyphWidth] = (byte)colorIndex;
					}

				}

			}
        }

        int rgb[] = new int[pixelIndex.length];
        // Three frames per color. Each frame is the next 11-pixel-wide, 5-row slice of the tinted
        // 35x5 image, so frame f of color c is at c*3+f.
        glyphImages = new Image[countColors * 3];
        for(int c = 0; c < countColors; c++)
        {
            applyPalette(rgb, colors[c]);
            Image image = Image.createRGBImage(rgb, 35, 5, true);
            for(int frame = 0; frame < 3; frame++)
                glyphImages[c * 3 + frame] = Image.createImage(image, frame * 11, 0, 11, 11 / 2, 0);

        }

    }


    /**
     * Returns the index of the level that follows the current one.
     */
    static int nextLevel()
    {
        // Level 6 always continues at 3. Other levels cycle within
        // levelStart..levelStart+levelSpan-1, wrapping to levelStart.
        if( levelIndex == 6 )
            return 3;
        if( levelIndex < levelStart + levelSpan - 1 )
            return levelIndex + 1;
        else
            return levelStart;          
    }
    /**
     * Stores a tile id at position (x, y), index x + y*92, with a random style in its high bits.
     */
    static void setTileValue(int x, int y, int id, byte[] posTab) {
        // -1 marks an empty cell and is stored as is. The grid is 92 cells wide.
        if( id !=-1) {
            
            int color = randomRange(0, 2);
            id = color << 8 | id;
        }
        posTab[x + y * 92] = (byte) id;
    }
    
    /** 
      * draw a grid 
      */
    private static void drawTileGrid(int x, int y, int z , byte[] posTab) {
        try {
            int dy = 0, dx,
                lx = x, ly = y,                
                pos = 0,
                coltab;

            // Isometric walk. Each column step moves 6 px right and 2 up, and each row starts 6
            // right and 2 down from the last.
            for (int coordY = 0; coordY < 52; coordY++) {
                dx = lx;
                dy = ly;

                for (int coordX = 0; coordX < 92; coordX++) {
                    coltab = posTab[pos + coordX];

                    if (coltab != -1) {
                        // Cells left of the screen or below the HUD are passed over. Once a cell
                        // is right of the screen or above row 15, the rest of the row is
                        // abandoned. Anchor 20 is top-left.
                        if (dx + 11 < 0 || dy + 15 >= 224) {
                            ;
                        } else if (dx >= 320 || dy + 5 < 15) {
                            break;
                        } else { // draw the tile

                        	screenGraphics.drawImage( glyphImages[((coltab & 0xff) * 3 + 1 )] , dx,  dy , 20 );

                        }
                    }
                    dx += 6;
                    dy -= 2;
                }
                lx += 6;
                ly += 2;
                pos += 92;
            }         
        } catch (Exception e) {
        }
    }
  

    
    /**
     * Loads a paletted image resource: builds the alpha level table from the
     * palette (-1 where a color is transparent) and unpacks the pixel indices.
     * @param file
     */
    static void loadPalettedImage( String file ) {
        try {
            DataInputStream stream = new DataInputStream( file.getClass().getResourceAsStream( file ) );
            // skip header
            stream.skipBytes(8);
            // get image dimentions
            int width = GameScreens.readUShort(stream); // width
            int height = GameScreens.readUShort(stream); // height
            stream.skipBytes(10);
            // read colors
            stream.readUnsignedByte();
            // Bits per pixel index is the bit length of maxColor-1. Example: 16 colors gives
            // packLength 4 and mask 15.
            int maxColor = stream.readUnsignedByte();
            int bint = maxColor - 1;
            int packLength = 0,
                packBits = 1;
            while(bint != 0) {
                bint >>= 1;
                packLength++;
                packBits <<= 1;
            }
            --packBits;
            int[] alphabl_tab = new int[maxColor];        
            int maxColorValue = 0;
            for( int i = 0; i < maxColor; i++ ) {
                int bv = readColor( stream );
                
                if( (bv & 0xFF000000) == 0 ) { // transparent entry
                    bv = -1;
                } else {
                    bv = (bv >> 8) & 0xFF;

                    if( maxColorValue < bv )
                        maxColorValue = bv; 
                }
                alphabl_tab[i] = bv;
            }
            
            /*
             * Scale the levels against the brightest one
             * and set = -1 where no color.
             */
            alphaTable = new int[maxColor];
            for (int i = 0; i < maxColor; i++) {
                if (alphabl_tab[i] == -1) {
                    alphaTable[i] = -1;
                } else {
                    // Levels are scaled so the brightest becomes 256 and the others are
                    // proportional. Example: brightest 200 with level 100 gives 128.
                    alphaTable[i] = (alphabl_tab[i] << 8) / maxColorValue;
                }
            }        
            
            stream.skipBytes(4);
            
            // read image data
            int pos = 0,
                    length = width * height;

            pixelIndex = new int[length];
            int i;
            long r = 0;
            // Run-length data. The low packLength bits are the index, and the high bits are the
            // run length minus one. Example with 4 bits: byte 0x23 writes index 3 three times.
            while (pos < length) {
                i = (stream.readUnsignedByte() & 0xFF);
                r = i >> packLength;
                while ((r--) >= 0) {
                    pixelIndex[pos++] = i & packBits;
                }
            }        
            stream.close();
        } catch(Throwable t) { 
            throw rethrowUnchecked(t);
        }
    }
        
        
        private static void applyPalette( int[]out_img, int color  ) {
            int c;
            for( int i = 0; i < out_img.length; i++ ) {
                c = alphaTable[pixelIndex[i]];
                if ( c != -1) {
                    // Red and blue are scaled together under mask 0x00FF00FF, and green
                    // separately. c is at most 256, so after >>8 no channel spills into its
                    // neighbour.
                    out_img[i] = (0xff000000) | ((((color & 0x00FF00FF)
                            * c) >> 8) & 0x00FF00FF)
                            | ((((color & 0x0000FF00) * c) >> 8) & 0x0000FF00);
                } else {
                    out_img[i] = 0;
                }
            }	

        }
        
        
        static void initParticles() {
            for( int i = 0; i < particleCount; i++) {
                // nextInt()%100 is in -99..99, so positions span about -316..316 horizontally and
                // -221..221 vertically.
                particleX[i] = (short) ( ( ( random.nextInt() % 100 ) * 320 ) / 100 );
                particleY[i] = (short) ( ( ( random.nextInt() % 100 ) * 224 ) / 100 );
                particleSpeed[i] = (byte) ( 4 + ( ( ( random.nextInt() % 100 ) << 2 ) / 100 ) );
                particleSize[i] = (byte) (  3 + (( ( random.nextInt() % 100 ) * 5 ) / 100 ) );     
                particleColor[i] =  randomRange(0, 16777215 );
            }

        }
        
        private static void resetParticles( int direction ) {
            for( int i = 0; i < particleCount; i++) {
                rainX[i] = (short) ( anchorXY[direction << 1] + ( ( random.nextInt() % 100 ) * 80 ) / 100 );
                // Math.abs keeps rain from 0 to 99 px below the anchor. It is spread +-79 px
                // horizontally.
                rainY[i] = (short) ( anchorXY[(direction << 1) + 1] + ( Math.abs( random.nextInt() % 100 ) * 100 ) / 100 );
                // Speed is 4..7.
                particleSpeed[i] = (byte) ( 4 + ( ( ( Math.abs( random.nextInt() % 100 )) << 2 ) / 100 ) );
                particleSize[i] = (byte) (  3 + (( ( random.nextInt() % 100 ) * 5 ) / 100 ) );     
                particleColor[i] =  randomRange(0, 16777215 );
            }          
        }
        
        static void initStars() {
            particleX     = new short [160];
            particleY     = new short [160];
            rainX     = new short [160];
            rainY     = new short [160];
            particleSpeed = new byte  [160];
            particleSize= new byte  [160];
            particleColor = new int   [160];
            
            for( int i = 0; i < 160; i++) {
                particleX[i] = (short) (( ( ( random.nextInt() % 100 ) * 320 ) / 100 ) );
                
                // Stars start up to 150 px above or below the top edge.
                particleY[i] = (short) randomRange(-150, 150);
                
                particleSpeed[i] = (byte) (2 + randomRange(-1, 1 )); 
                particleSize[i] = 0; 
                int when =  randomRange(1, 100);
                // About one star in five is pure white. The rest get a random value in
                // 0xAAAAAA..0xFFFFFF.
                if (when>80) {
                particleColor[i] = 0xFFFFFF;
                } else { 
                particleColor[i] = randomRange(0xAAAAAA, 0xFFFFFF);
                }
                }  	
        }

}
