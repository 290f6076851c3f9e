/*
 * Draws the game frame and loads the data it needs. Tile maps are painted into a 336 by 240
 * wrap-around back buffer, and redrawView copies that buffer to the 320 by 224 screen in up to
 * four pieces. Actors are filtered by match phase, sorted by screen y and painted, followed by
 * weather particles, the radar and the phase-dependent HUD. Archive reading goes through
 * openArchive, seekBlock and readChunk, which share one open stream, its block number and a byte
 * cursor in static fields, so each read must follow openArchive and end with closeStream.
 * renderScene opens and commits a packet in an 8600-short ring buffer; receivePacket and
 * drawCachedFrame redraw frames from those packets. The rest covers key polling, the editor menus
 * and dialogs, loading and editing team and player records in the database blob, and integer
 * geometry helpers.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// View buffer redraw, archive and stream reading, tile and icon loading, palette decoding
// and particle setup.
public final class GameRenderer extends GameState2 {

    // ----- state only GameRenderer uses, for which no GameState2 field was identified -----
    // (named as in the first-commit pieces; see the reconciliation report)
    private static boolean hudHidden;
    /**
     * Read by getIcon: while autoPlay is on and this is 0, an icon id of -1 becomes 205.
     */
    private static int autoPlayLevel;
    private static int counter;
    private static int resetValue;
    /**
     * Chooses the bar image that drawStatusLine passes to drawBars: 334 while this is below 2,
     * otherwise 335.
     */
    private static int textMode;
    /**
     * Frame counter advanced by drawStatusLine; it runs from 0 to 15 and then starts again at 0.
     */
    private static int iconCycle;
    /**
     * Usable length of the aiming gauge in pixels as set by drawProgressBar: 67, or 41 when both
     * lob and bench display are enabled.
     */
    private static int gaugeLen;
    /**
     * Width of the blacked-out part left of the open window, and with gaugeRight the x where the
     * right blacked-out part starts; drawProgressBar writes both on each gauge draw.
     */
    private static int gaugeLeft;
    private static int gaugeRight;
    /**
     * True on a frame where drawProgressBar decides the aiming gauge is shown; it is recomputed
     * from the match state on every call, so it holds no state across frames.
     */
    private static boolean pendingSlide;
    /**
     * Direction of the gauge knob: true moves it toward the right end, false back toward cvCount;
     * drawProgressBar flips it when the knob reaches either end.
     */
    private static boolean slideOpen;
    /**
     * Set when the first army's barFill passes 107; while it is set, drawHealthBar flashes the bar
     * until elapsedTime reaches lastEventTime, then clears it and empties the bar.
     */
    private static boolean flashing;
    /**
     * Toggled by every drawRadar call, so the player and focus markers alternate between two
     * colours from frame to frame.
     */
    private static boolean blinkPhase;
    /**
     * Makes drawCountdown set the countdown actor's segment and start its 100-frame counter only
     * once after phase 13 begins.
     */
    private static boolean countdownStarted;
    /**
     * World point that refreshOverlay tests against a fixed rectangle to decide whether goal-side
     * actors must be painted again over the cursor.
     */
    private static int cursorWorldX;
    private static int cursorWorldY;
    /**
     * Request for refreshOverlay to paint the cursor; it is cleared by that paint, so each request
     * draws once.
     */
    private static boolean overlayDirty;
    /**
     * Level per side, indexed by activeSide; accumulateProgress and updateAiLevel read it in
     * bands, and resetCreatedPlayer sets both entries to 0.
     */
    private static int[] aiLevels = new int[2];
    private static int activeSide;
    // The home kit colour of the team loaded in slot 0 (mChain); not the side index above.
    private static int kitColour;
    private static boolean aiModeChanged;
    /**
     * Percent chance used by tryTacticalSubstitution; initSubstitutionPlan sets -1 where the roll
     * should not take place.
     */
    private static int aiSubChance;
    private static boolean aiSubDone;
    /**
     * Lowest difficulty value at which tryTacticalSubstitution may act; set to 2 by
     * initSubstitutionPlan for modes 1 to 3.
     */
    private static int aiSubMinPeriod;
    /**
     * Substitution plan 0 to 4 chosen by updateAiLevel; tryTacticalSubstitution does nothing in
     * modes 0 and 4, and a completed swap can move the plan to 4.
     */
    private static int aiSubMode;
    private static int bonusGoalCount;
    private static int customDataOffset;
    /**
     * When set, tryTacticalSubstitution raises its chance to 100, so the roll succeeds whatever
     * the random value.
     */
    private static boolean forceSubstitution;
    private static int goalEventCount;
    /**
     * tryTacticalSubstitution acts only while this equals 13 and playStopped is set.
     */
    private static int matchEvent;
    private static boolean playStopped;
    /**
     * Whole progress points gained by accumulateProgress, capped at 255; progressRemainder holds
     * the hundredths carried between calls.
     */
    private static int progressLevel;
    private static int progressRemainder;
    private static int progressTicks;
    /**
     * Set to 1 by findSubstitute after its first fallback to another position, so a second arrival
     * at the end of the list returns -1; callers reset it to 0 before each search.
     */
    private static int slotSearchWrapped;
    static int storeState;
    private static boolean substitutionMade;
    /**
     * Seven bytes per species for 204 species (1428 bytes): byte 0 is the mean of the other six,
     * bytes 1 and 2 the attack pair, 3 and 4 the health pair, 5 and 6 the defence pair, as
     * loadBaseStats writes them.
     */
    private static byte[] baseStats;
    private static String[] displayNames;
    /**
     * Number of display slots; loadDisplayNames works over two extra slots when it equals 56.
     */
    private static int slotCount;
    /**
     * Species id per display slot; -1 marks a slot to skip, and loadDisplayNames also leaves
     * species 204 alone.
     */
    private static int[] slotSpecies;
    private static byte[][] slotIcons;
    /**
     * loadFirstStats covers two slots beyond slotCount when this equals 4.
     */
    private static int slotMode;
    /**
     * The bits from 3 upward select the base colour rule that mChain applies for the values 2, 3
     * and 4.
     */
    private static int extraMask;
    /**
     * Entry 29 supplies the status mChain uses for the entry whose record id equals diffBit.
     */
    private static int[] lookupTable;
    private static int pickupEmpty;
    private static int skillLoaded;
    /**
     * When 1, passed as true to every SpriteSheet.build call made while loading kit palettes.
     */
    private static int pageFlag;
    private static boolean returnedFromSquad;
    /**
     * Set after a swap on screen 302; while set, the back key shows message 102 instead of
     * leaving, until the squad is saved.
     */
    private static boolean squadChanged;
    /**
     * Half the value of the player being released, set when the release is confirmed on screen 301
     * and taken from eSIndex when the delete succeeds.
     */
    private static int transferFee;
    private static boolean nameValid;
    private static byte[] pendingData;
    private static boolean listReady;
    private static boolean returnToMenu;
    /**
     * Opening step of the dialog box, 0 to 4; updateTransition grows the box by one step per call
     * while it is below 4.
     */
    private static int transitionStep;
    /**
     * 320 by 56 pixels (17920) of one constant ARGB value, used once to build overlayImage.
     */
    private static int[] overlayPixels;
    private static int activeMode;
    private static int defaultMode;
    private static boolean canRetry;
    /**
     * First requirement bit that updateDialog checks on screen 356; each mismatch it reports is
     * stored here so the next check starts from it.
     */
    private static int changedBit;
    private static int countA;
    private static int countB;
    private static int countC;
    private static int countD;
    private static int countE;
    private static int countF;
    private static boolean flagC;
    private static boolean flagD;
    private static boolean flagE;
    private static int flashTimer;
    private static boolean forceExit;
    private static boolean hasAutosave;
    private static boolean hasPending;
    private static boolean hasPendingLoad;
    private static boolean isNewRecord;
    private static boolean isPlayback;
    private static boolean isRecording;
    private static boolean isReplay;
    private static boolean isTutorial;
    private static int lastSelectedRow;
    private static int levelSlot;
    private static int[] levels;
    /**
     * When 0 on screen 103 with a one-entry list, updateDialog goes back to menu 300 instead of
     * opening the list.
     */
    private static int lives;
    private static boolean needsReload;
    private static int nextKey;
    private static int pad;
    private static int pendingIndex;
    private static String pendingMenu;
    private static boolean pendingRedraw;
    /**
     * Decremented by updateDialog when a one-entry list is confirmed while lives is nonzero; it
     * does not go below 0.
     */
    private static int retries;
    private static boolean saveDirty;
    private static int scoreA;
    private static int scoreB;
    private static int scoreC;
    /**
     * Highlighted button of the yes/no dialog, 0 for the first and 1 for the second; each
     * confirmation resets it to 1, so the second button starts highlighted.
     */
    private static int selectedOption = 1;
    private static int sequence;
    private static boolean showMenu;
    /**
     * Set to a random value from 0 to 60000 when screen 400 is confirmed.
     */
    private static int timer;
    private static boolean useAltLayout;
    private static int viewDepth;
    private static int x;
    /**
     * Reset to the same fixed values each time loadTileSet finishes.
     */
    private static int seedA;
    private static int seedB;
    /**
     * Raw bytes of the last entry read from archive /7 by loadAssetBytes; null when that entry is
     * empty.
     */
    private static byte[] assetBytes;
    private static int teamColorA;
    private static int teamColorB;
    private static int[] hitFlash = new int[22];
    private static int intensityTarget;
    private static int bannerX;
    private static int badgeX;
    private static int bannerStyle;
    private static int ratingCounter;
    private static int barX = 270;
    private static int barY = 144;
    private static int[] slots;
    private static int barShift;
    private static int barWidth = 36;

    /**
     * When dx is the larger component, replaces it with a small step in its direction
     * (1, 2 or 4 depending on its size) moved further out by |dy|; otherwise returns dx.
     */
    public static int scrollStep(int dx, int dy) {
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
        offscreenImage = Image.createImage( 336, 240 );
        offscreenGraphics = offscreenImage.getGraphics();
    }
    
    static void redrawView(int cx1, int cy1) {
        int left, top, right, bottom, 
            x, y,
            maxTileNum;            
       
        left   = cx1 >> 4;
        top    = cy1 >> 4;
        right  = (cx1 + 320) >> 4;
        bottom = (cy1 + 224) >> 4;
        
        
        if( isLocked ) {
            x  = GameScreens.absValue( left - stepCount );
            y  = GameScreens.absValue( top  - stepLimit );
            if ( 
                (x << 4) > 320 ||
                (y << 4) > 224
            ) {
                hasFocus = true;
            }

        }
        
        
        if( hasFocus ) {
            hasFocus = false;
            drawTileLayers( left, top, right, bottom );
            stepCount = left;
            stepLimit = top;
            insertIndex = right;
            lineIndex = bottom;
        } 
        else {
            if( stepCount != left || insertIndex != right ) {
                if( stepCount >= left && insertIndex >= right ) {
                    x       = left;
                    maxTileNum    = stepCount - 1; 
                } else {
                    x       = insertIndex + 1;

                    maxTileNum      = right;
                }
                drawTileLayers(x, top, maxTileNum, bottom );
                stepCount = left;
                insertIndex = right;
            }

            if( stepLimit != top || lineIndex != bottom ) {
                if( stepLimit >= top && lineIndex >= bottom ) {
                    y       = top;
                    maxTileNum    = stepLimit - 1;
                } else {
                    y      = lineIndex + 1;

                    maxTileNum       = bottom;
                }
                drawTileLayers( left, y, right, maxTileNum );
                stepLimit = top;
                lineIndex = bottom;
            }
        }
        
        int clipX = cx1 % 336,
            clipY = cy1 % 240;

        right = (cx1 + 320) % 336;
        bottom = (cy1 + 224) % 240;

        if( right > clipX ) {
            if( bottom > clipY ) {
                drawClippedRegion( clipX, clipY,  320, 224,  0, 0 );
            } else {
                drawClippedRegion( clipX, clipY, 320, 224 - bottom, 0, 0 );
                drawClippedRegion( clipX, 0, 320, bottom,0, 224 - bottom);
            }
        } else {
            if( bottom > clipY ) {
                drawClippedRegion( clipX, clipY, 320 - right, 224, 0, 0 );
                drawClippedRegion( 0, clipY, right, 224, 320 - right, 0 );
            } else {
                drawClippedRegion( clipX, clipY,  320 - right, 224 - bottom, 0, 0 );
                drawClippedRegion( clipX, 0, 320 - right, bottom, 0, 224 - bottom);
                drawClippedRegion( 0, clipY, right, 224 - bottom,  320 - right, 0);
                drawClippedRegion( 0, 0, right, bottom, 320 - right, 224 - bottom);
            }
        }
           
        screenGraphics.setClip(  0 , 0 , 320  , 224);
    }

    private static void drawClippedRegion( int left, int top, int width, int height, int dx, int dy ) {
       
        if( BattleEngine.phase == 15 )
            screenGraphics.setClip(0, 15, 320, 194 );
        else
            screenGraphics.setClip(0, 0, 320, 224 );
        screenGraphics.clipRect( dx, dy, width, height );
        
        
        screenGraphics.drawImage( offscreenImage, dx - left, dy - top, 0 );
    }

    /** 
     * Open file and read packet headers and data index.
     * @param file
     */
    static void openArchive( String file ) {
        if( bannerText != null ) {
            if( file.compareTo( bannerText ) == 0 ) {
                // already open
                return;
            }
        }
        
        if( resourceStream != null ) {
            closeStream();
        }
        
        bannerText = file;        
        resourceStream = openResource( file );
        
        shortValue = (short) readShort();

        // index
        shortOffset = (short) readShort();
        shortList = new short[shortOffset];
        for( int i = 0; i < shortOffset; ++i) {
            shortList[i] = (short) readShort();
        }

        keyIndex = 0;
        
        loadBlockTable(); 
    }
    
    
    private static void loadBlockTable() {
        // read the entry offsets of the current block
        int count;
        if (keyIndex == shortOffset - 1)
            count = (shortValue - shortList[keyIndex]);
        else
            count = (shortList[keyIndex + 1] - shortList[keyIndex]);

        colorIndices = new int[count + 1];
        for (int i = 0; i < count + 1; ++i) {
            colorIndices[i] = readInt();
        }                
    }

    static void closeStream() {
        try {
            if( resourceStream != null ) {
                resourceStream.close();
                resourceStream = null;
            }
            cursorIndex = 0;

            // invoke garbage collector at least now
            System.gc();
        
        } catch(Throwable t1) {
            throw new RuntimeException(t1.toString());
        }
    }
    
    /**
     * seek block , position to offset and return its length 
     * @param offBlock
     * @return int
     */
    static int seekBlock(int offBlock) {
        int blockSub = shortOffset - 1;
        while( blockSub >= 0 ) {            
            if( shortList[blockSub] <= offBlock ) break;
            blockSub--;
        }
        int offSub;
        
        if( keyIndex != blockSub ) {
            keyIndex = blockSub;
            closeStream();
            
            if( keyIndex == 0 ) {                
                resourceStream = openResource(bannerText);                
                readShort();   // block length
                readShort();   // num of blocks
                for( int j = 0; j < shortOffset; ++j) { // index
                    readShort();
                }                    
            } else {                
                resourceStream = openResource(bannerText + "." + keyIndex );
            }
            offSub = offBlock;
            loadBlockTable();
        } 
        else if( resourceStream == null) 
        {            
            if( keyIndex == 0 ) {                
                resourceStream = openResource(bannerText);
            } else {                
                resourceStream = openResource(bannerText + "." + keyIndex );
            }
            offSub = offBlock;
        } 
        else {            
            offSub = offBlock;
        }
        
        // seek
        offSub -= shortList[keyIndex];
        int before = colorIndices[offSub];
        int blockLength = (colorIndices[offSub + 1] - colorIndices[offSub]) - 1;
         
        seekWithin( before );
        // skip separator byte
        readByte2();
        return  blockLength;
    }
    
    private static byte[] readChunk(int index) {
        int length = seekBlock(index);
        if (length < 0) {
            return null;
        }

        byte[] buffer = new byte[length];
        readFully(buffer, 0, buffer.length);
        return buffer;
    }

    private static void seekWithin( int position ) {
        if( cursorIndex == position ) return;
        if( cursorIndex > position ) { 
            // seek from the beginning of file
            closeStream();
            if( keyIndex == 0 ) {
                resourceStream = openResource(bannerText); 
            } else {
                resourceStream = openResource(bannerText + "." + keyIndex );
            }
        } else {
            // seek from the current position
            position -= cursorIndex;
        }
        
        skipBytes2( position );
    }

    private static void skipBytes2( int count ) {
        if( count == 0 ) return;
        if( frameBytes == null ) frameBytes = new byte[256];
        while( count > 256 ) {
            count -= readFully( frameBytes, 0, 256 );
        }
        if( count > 0 ) {
            readFully( frameBytes, 0, count );            
        }
    }

    private static int readByte2() {        
        try {
            int ret = resourceStream.read();        
            if( ret >= 0 ) cursorIndex++;
            return ret;
        } 
        catch( Throwable t ) { throw new RuntimeException(t.toString()); }	 
    }
    
    
    private static int readShort() {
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
                read = resourceStream.read(b, offset + cum, n);
                
                n -= read;
                cum += read;
            }
           
            cursorIndex += length;
            return length;
        } catch (Throwable t) { 
           throw new RuntimeException(t.toString());
        }
    }

    private static InputStream openResource( String path ) {
        return new DataInputStream( path.getClass().getResourceAsStream( path ) );
    }
    
    // ----- utility -----
    
    public static void initTileArrays(){
    	shapeRows  = new byte[4][];
    	cardFaces     = new byte[4][];
    	frameImages    = new Image[4];
    	paletteIndices = new int[4];
    }
    
    public static void loadAssetBytes( int index ) {
        if (index < 0) {
            return;
        }
        
        openArchive("/7");
        byte[] rawBytes = readChunk(index);
        closeStream();
                               
        assetBytes = rawBytes;
    }

    
    /**
     * Load and init all necessary data for seasons with specified id.
     */
    public static void loadTileSet( int season ) {
        // BACKGROUND ( only one )
        if( cursorLimit == 1 ) {
            openArchive( labelNames[0] );
            shapeRows[0] = readChunk(widthTable[0]);            // BACKGROUND data
            cardFaces[0] = readChunk(widthTable[0] + 2);  // BACKGROUND palette
            closeStream();
        } else {
            openArchive( labelNames[season] );
            shapeRows[0] = readChunk(widthTable[season]);          // BACKGROUND data
            cardFaces[0] = readChunk(widthTable[season] + 2);  // BACKGROUND palette
            closeStream();
        }
        // PLAN 1
        openArchive( menuLabels[season] );        
        shapeRows[1] = readChunk(heightTable[season]);          // PLAN 1 data
        cardFaces[1] = readChunk(heightTable[season] + 2);  // PLAN 1 palette        
        closeStream();
        // PLAN 2        
        openArchive( helpLines[season] );                
        shapeRows[3] = readChunk(offsetTable[season]);          // PLAN 2 data
        cardFaces[3] = readChunk(offsetTable[season] + 2);  // PLAN 2 palette        
        closeStream();
        
        // PLAN 0
        openArchive( hintLines[season] );        
        shapeRows[2] = readChunk(scaleTable[season]);          // PLAN 0 data
        cardFaces[2] = readChunk(scaleTable[season] + 2);  // PLAN 0 palette
                
        closeStream();
        seedA = 1983;
        seedB = 911;
    }

    public static Image loadImageAsset(String path,int offset,int frameCount){
    	Image img = null;

        openArchive( path );
        byte[] data = null;
        try { data = readChunk(offset); }
        catch (Exception exception) { exception.printStackTrace(); }
        closeStream();

        img = GameScreens.decodePalettedImage(data, frameCount);
        return img;
    }


    private static void drawTileLayers(int fromX, int fromY, int toX, int toY) {
        for( int i = 0; i < 4; i++ ) {
            int planeSub  = fromY * 144 + fromX;

            // step from the end of one drawn row to the start of the next
            int tmpYInc = (( 144 - 1 ) - toX) + fromX;
            int tmpY = ((fromY << 4) % 240);
            int startX = ((fromX << 4) % 336);
            for(int coordY = fromY; coordY <= toY; ++coordY ) {            
                int k = startX;            
                for(int coordX = fromX; coordX <= toX; ++coordX) {
                    if ((shapeRows[i][planeSub] & 0xff) == 0xff) {
                        ++planeSub;
                    } else {                    
                        int tile = shapeRows[i][planeSub] & 0xff,
                            texPos = (cardFaces[i][planeSub >> 2] & 0xff) >> (2 * ((3 - (planeSub & 3)))) & 3,
                            mirror = 0; // tile flip settings...
                        
                        int row = tile / paletteIndices[i], // tile row sub
                            col = tile - row * paletteIndices[i]; // tile col sub
                            
                        int drawX = col << 4, drawY  = row << 4;
    
                        if (texPos != 0) {                        
                            if ((texPos & 1) != 0)
                                mirror = 2;
                            if ((texPos & 2) != 0)
                                mirror |= 1;
                        }                    
                        offscreenGraphics.setClip( k, tmpY, 16, 16 );
                        if (texPos == 0) {
                            // no mirror
                        offscreenGraphics.drawImage( frameImages[i], (k - drawX) , (tmpY - drawY)  , 0 );
                        } 
                        else {
                        offscreenGraphics.drawRegion( frameImages[i], drawX, drawY, 16, 16, mirror, k, tmpY, 0 );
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
    	// Odd entries hold 13x10 pixels from buttonImage, followed by three trailing values (13,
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
        buttonImage.getRGB( image2Data[ 1 ], 0, 13, 0, 0, 13, 10 );
        image2Data[ 1 ] = resampleTiles(image2Data[ 1 ], 26);
        image2Data[ 2 ] = new int[ 3 ];
        image2Data[ 2 ][ 0 ] = 0;
        image2Data[ 2 ][ 1 ] = 0;
        image2Data[ 2 ][ 2 ] = 1;
        image2Data[ 3 ] = new int[ 133 ];
        image2Data[ 3 ][ 130 ] = 13;
        image2Data[ 3 ][ 131 ] = 10;
        image2Data[ 3 ][ 132 ] = 1;
        buttonImage.getRGB( image2Data[ 3 ], 0, 13, 0, 0, 13, 10 );
        image2Data[ 3 ] = resampleTiles(image2Data[ 3 ], 26);
        image2Data[ 4 ] = new int[ 3 ];
        image2Data[ 4 ][ 0 ] = 0;
        image2Data[ 4 ][ 1 ] = 0;
        image2Data[ 4 ][ 2 ] = 1;
        image2Data[ 5 ] = new int[ 133 ];
        image2Data[ 5 ][ 130 ] = 13;
        image2Data[ 5 ][ 131 ] = 10;
        image2Data[ 5 ][ 132 ] = 1;
        buttonImage.getRGB( image2Data[ 5 ], 0, 13, 0, 10, 13, 10 );
        image2Data[ 5 ] = resampleTiles(image2Data[ 5 ], 26);
        image2Data[ 6 ] = new int[ 3 ];
        image2Data[ 6 ][ 0 ] = 0;
        image2Data[ 6 ][ 1 ] = 0;
        image2Data[ 6 ][ 2 ] = 1;
        image2Data[ 7 ] = new int[ 133 ];
        image2Data[ 7 ][ 130 ] = 13;
        image2Data[ 7 ][ 131 ] = 10;
        image2Data[ 7 ][ 132 ] = 1;
        buttonImage.getRGB( image2Data[ 7 ], 0, 13, 0, 10, 13, 10 );
        image2Data[ 7 ] = resampleTiles(image2Data[ 7 ], 26);
        buildIconSheets(image2Data);
        selectBank(0,2);        
    }
    
    private static void buildIconSheets(int[][] glyphs)
    {
        int colors[] = new int[64];
        int countColors = 0;
        for(int i = 0; i < 8; i++) {
			if (glyphs[i] != null)
			{
				setMapSizeFromInts(glyphs[i]);
				cardData[i] = new byte[mapCols * mapRows + 3];
				cardData[i][mapCols * mapRows] = (byte)mapCols;
				cardData[i][mapCols * mapRows + 1] = (byte)mapRows;
				cardData[i][mapCols * mapRows + 2] = (byte)glyphs[i][glyphs[i].length - 1];
				for(int row = 0; row < mapRows; row++)
				{
					for(int col = 0; col < mapCols; col++)
					{
						int colorIndex = 0;
						int argb = glyphs[i][col + row * mapCols];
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
						cardData[i][col + row * mapCols] = (byte)colorIndex;
					}

				}

			}
        }

        int rgb[] = new int[slotValues.length];
        imageSlots = new Image[countColors * 3];
        for(int c = 0; c < countColors; c++)
        {
            applyPalette(rgb, colors[c]);
            Image image = Image.createRGBImage(rgb, 35, 5, true);
            for(int frame = 0; frame < 3; frame++)
                imageSlots[c * 3 + frame] = Image.createImage(image, frame * 11, 0, 11, 11 / 2, 0);

        }

    }


    /**
     * Returns the index of the level that follows the current one.
     */
    static int nextLevel()
    {
        // Level 6 always continues at 3. Other levels cycle within
        // activeBank..levelStart+bankState-1, wrapping to activeBank.
        if( bankIndex == 6 )
            return 3;
        if( bankIndex < activeBank + bankState - 1 )
            return bankIndex + 1;
        else
            return activeBank;          
    }
    /**
     * Stores a tile id at position (x, y), index x + y*92, with a random style in its high bits.
     */
    static void setTileValue(int x, int y, int id, byte[] posTab) {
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

            for (int coordY = 0; coordY < 52; coordY++) {
                dx = lx;
                dy = ly;

                for (int coordX = 0; coordX < 92; coordX++) {
                    coltab = posTab[pos + coordX];

                    if (coltab != -1) {
                        if (dx + 11 < 0 || dy + 15 >= 224) {
                            ;
                        } else if (dx >= 320 || dy + 5 < 15) {
                            break;
                        } else { // draw the tile

                        	screenGraphics.drawImage( imageSlots[((coltab & 0xff) * 3 + 1 )] , dx,  dy , 20 );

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
                int bv = readLittleEndianInt( stream );
                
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
            slotTimes = new int[maxColor];
            for (int i = 0; i < maxColor; i++) {
                if (alphabl_tab[i] == -1) {
                    slotTimes[i] = -1;
                } else {
                    slotTimes[i] = (alphabl_tab[i] << 8) / maxColorValue;
                }
            }        
            
            stream.skipBytes(4);
            
            // read image data
            int pos = 0,
                    length = width * height;

            slotValues = new int[length];
            int i;
            long r = 0;
            while (pos < length) {
                i = (stream.readUnsignedByte() & 0xFF);
                r = i >> packLength;
                while ((r--) >= 0) {
                    slotValues[pos++] = i & packBits;
                }
            }        
            stream.close();
        } catch(Throwable t) { 
            throw new RuntimeException(t.toString());
        }
    }
        
        
        private static void applyPalette( int[]out_img, int color  ) {
            int c;
            for( int i = 0; i < out_img.length; i++ ) {
                c = slotTimes[slotValues[i]];
                if ( c != -1) {
                    out_img[i] = (0xff000000) | ((((color & 0x00FF00FF)
                            * c) >> 8) & 0x00FF00FF)
                            | ((((color & 0x0000FF00) * c) >> 8) & 0x0000FF00);
                } else {
                    out_img[i] = 0;
                }
            }	

        }
        
        
        static void initParticles() {
            for( int i = 0; i < lineEnd; i++) {
                cardValues[i] = (short) ( ( ( random.nextInt() % 100 ) * 320 ) / 100 );
                cardSuits[i] = (short) ( ( ( random.nextInt() % 100 ) * 224 ) / 100 );
                wordBytes[i] = (byte) ( 4 + ( ( ( random.nextInt() % 100 ) << 2 ) / 100 ) );
                rowBytes[i] = (byte) (  3 + (( ( random.nextInt() % 100 ) * 5 ) / 100 ) );     
                widthValues[i] =  randomRange(0, 16777215 );
            }

        }
        
        private static void resetParticles( int direction ) {
            for( int i = 0; i < lineEnd; i++) {
                cardRanks[i] = (short) ( xCoords[direction << 1] + ( ( random.nextInt() % 100 ) * 80 ) / 100 );
                deckOrder[i] = (short) ( xCoords[(direction << 1) + 1] + ( Math.abs( random.nextInt() % 100 ) * 100 ) / 100 );
                wordBytes[i] = (byte) ( 4 + ( ( ( Math.abs( random.nextInt() % 100 )) << 2 ) / 100 ) );
                rowBytes[i] = (byte) (  3 + (( ( random.nextInt() % 100 ) * 5 ) / 100 ) );     
                widthValues[i] =  randomRange(0, 16777215 );
            }          
        }
        
        static void initStars() {
            cardValues     = new short [160];
            cardSuits     = new short [160];
            cardRanks     = new short [160];
            deckOrder     = new short [160];
            wordBytes = new byte  [160];
            rowBytes= new byte  [160];
            widthValues = new int   [160];
            
            for( int i = 0; i < 160; i++) {
                cardValues[i] = (short) (( ( ( random.nextInt() % 100 ) * 320 ) / 100 ) );
                
                cardSuits[i] = (short) randomRange(-150, 150);
                
                wordBytes[i] = (byte) (2 + randomRange(-1, 1 )); 
                rowBytes[i] = 0; 
                int when =  randomRange(1, 100);
                if (when>80) {
                widthValues[i] = 0xFFFFFF;
                } else { 
                widthValues[i] = randomRange(0xAAAAAA, 0xFFFFFF);
                }
                }  	
        }


  private static void updateStars() {
    hasFocus = true;
    if (scrollIndex > 1) {
      scrollIndex--;
    } else {
      scrollIndex = 200 + random.nextInt() % 100 * 80 / 100;
      lineStart = randomRange(-1, 1);
    }
    for (int i = 0; i < 160; i++) {
      if (i % 9 == 0) {
        random.nextInt();
      }
      cardSuits[i]++;
      while (cardSuits[i] < cameraY) {
        cardSuits[i] += 224;
      }
      while (cardSuits[i] > cameraY + 224) {
        cardSuits[i] -= 224;
      }
      cardValues[i] = (short)(cardValues[i] + (randomRange(1, 100) > 80 ? randomRange(-3, 3) : 0));
      while (cardValues[i] > cameraX + 320) {
        cardValues[i] -= 320;
      }
      while (cardValues[i] < cameraX) {
        cardValues[i] += 320;
      }
      screenGraphics.setColor(widthValues[i]);
      int width = randomRange(1, 3);
      int height = randomRange(1, 3);
      screenGraphics.fillRect(cardValues[i] - cameraX, cardSuits[i] - cameraY, width, height);
    }
  }

  private static void updateStarColumn(int column) {
    if (scrollIndex > 1) {
      scrollIndex--;
    } else {
      scrollIndex = 200 + random.nextInt() % 100 * 80 / 100;
      lineStart = randomRange(-1, 1);
    }
    for (int i = 0; i < 10; i++) {
      if (i % 9 == 0) {
        random.nextInt();
      }
      deckOrder[i]++;
      if (deckOrder[i] > xCoords[(column << 1) + 1] + 130) {
        deckOrder[i] = (short)(xCoords[(column << 1) + 1] + Math.abs(random.nextInt() % 100) * 100 / 100);
      }
      cardRanks[i] = (short)(cardRanks[i] + (randomRange(1, 100) > 80 ? randomRange(-4, 4) : 0));
      if (cardRanks[i] > xCoords[column << 1] + 80) {
        cardRanks[i] = (short)xCoords[column << 1];
      }
      if (cardRanks[i] < xCoords[column << 1]) {
        cardRanks[i] += 80;
      }
      screenGraphics.setClip(xCoords[column << 1] - cameraX, xCoords[(column << 1) + 1] - cameraY, 80, 100);
      screenGraphics.setColor(widthValues[i]);
      int width = randomRange(1, 3);
      int height = randomRange(1, 3);
      screenGraphics.fillRect(cardRanks[i] - cameraX, deckOrder[i] - cameraY, width, height);
      screenGraphics.setClip(0, 0, 320, 224);
    }
  }

  static void updateRain() {
    int dx;
    int dy;
    int drift;
    if (scrollIndex > 1) {
      scrollIndex--;
    } else {
      scrollIndex = 200 + random.nextInt() % 100 * 80 / 100;
      // This variant picks lineStart from -9..9 rather than -1..1.
      lineStart = random.nextInt() % 100 / 10;
    }
    screenGraphics.setColor(-1);
    if (screenId != 50 || paused) {
      dx = 1;
      dy = 1;
      drift = lineStart;
    } else if (currentTick != minTick && currentTick != maxTick && keyCount > 0) {
      if (isKeyHeld(64) || hasFlag(64)) {
        dx = -1;
        dy = -1;
        drift = -lineStart;
      } else if (isKeyHeld(4) || hasFlag(4)) {
        dx = 1;
        dy = 1;
        drift = lineStart;
      } else {
        dx = 0;
        dy = 0;
        drift = 0;
      }
    } else {
      dx = 0;
      dy = 0;
      drift = 0;
    }
    for (int i = 0; i < lineEnd; i++) {
      if (rowBytes[i] > 0) {
        cardValues[i] += dx;
      } else {
        cardValues[i] -= dx;
      }
      cardValues[i] += drift >> 1;
      cardSuits[i] += dy;
      while (cardSuits[i] < cameraY) {
        cardSuits[i] += 224;
      }
      while (cardSuits[i] > cameraY + 224) {
        cardSuits[i] -= 224;
      }
      while (cardValues[i] > cameraX + 320) {
        cardValues[i] -= 320;
      }
      while (cardValues[i] < cameraX) {
        cardValues[i] += 320;
      }
      screenGraphics.fillRect(cardValues[i] - cameraX, cardSuits[i] - cameraY, 1, 1);
      // Second, larger drop offset from the first and wrapped into the view.
      int echoX = cardValues[i] + 28;
      int echoY = cardSuits[i] + 36;
      if (echoX > cameraX + 320) {
        echoX -= 320;
      }
      if (echoY > cameraY + 224) {
        echoY -= 224;
      }
      screenGraphics.fillRect(echoX - cameraX, echoY - cameraY, 2, 2);
    }
  }

  public static void drawRain() {
    int dx;
    int dy;
    screenGraphics.setColor(-2368549);
    int count = lineEnd;
    int half = count >> 1;
    if (screenId != 50 || paused) {
      dx = -9;
      dy = 15;
    } else if (currentTick != minTick && currentTick != maxTick && keyCount > 0) {
      if (isKeyHeld(64) || hasFlag(64)) {
        dx = 9;
        dy = -15;
      } else if (isKeyHeld(4) || hasFlag(4)) {
        dx = -9;
        dy = 15;
      } else {
        dx = 0;
        dy = 0;
      }
    } else {
      dx = 0;
      dy = 0;
    }
    for (int i = 0; i < half; i++) {
      cardValues[i] += dx;
      cardSuits[i] += dy;
      while (cardSuits[i] < cameraY) {
        cardSuits[i] += 224;
      }
      while (cardSuits[i] > cameraY + 224) {
        cardSuits[i] -= 224;
      }
      while (cardValues[i] > cameraX + 320) {
        cardValues[i] -= 320;
      }
      while (cardValues[i] < cameraX) {
        cardValues[i] += 320;
      }
      int startX = cardValues[i] - cameraX;
      int startY = cardSuits[i] - cameraY;
      int endX = startX - 3;
      int endY = startY + 8;
      screenGraphics.drawLine(startX, startY, endX, endY);
    }
  }

  public static void renderScene() {
    // stepIndex is rebuilt below from the visible kind-23 actors.
    stepIndex = 0;
    resetSendHeader();

    Car.tickCount = 0;
    int savedX = 0;
    int savedY = 0;
    for (int i = 0; i < Car.spriteCount; i++) {
      Car actor;
      // Skip actors that are hidden in the current screen state.
      if ((actor = Car.sprites[i]).layer == 3) {
        continue;
      }
      if ((actor == Car.goalkeeperA || actor == Car.goalkeeperB) && BattleEngine.phase != 15) {
        continue;
      }
      if (BattleEngine.phase == 7
          && BattleEngine.primaryTarget != null
          && BattleEngine.primaryTarget == Unit.controlled
          && actor == BattleEngine.primaryTarget
          && BattleEngine.primaryTarget.slot != 0
          && (BattleEngine.subPhase == 1 || BattleEngine.subPhase == 2)) {
        continue;
      }
      if (actor == Car.referee
          && (BattleEngine.primaryTarget == null
          || BattleEngine.phase != 7
          || BattleEngine.phase == 7
          && BattleEngine.subPhase != 1
          && BattleEngine.subPhase != 2)) {
        continue;
      }
      if (actor == Car.leadRacer
          && ((BattleEngine.subPhase != 12 && BattleEngine.subPhase != 2)
          || BattleEngine.subPhase == 2 && (BattleEngine.phase == 2 || BattleEngine.phase == 1))) {
        continue;
      }

      if (actor.kind == 15
          && actor != Car.bench[0]
          && actor != Car.bench[Car.benchCount]
          && (BattleEngine.phase != 9 || difficulty != 100)
          && BattleEngine.phase != 17
          && BattleEngine.phase != 19
          && BattleEngine.subPhase != 1
          && BattleEngine.subPhase != 2
          && BattleEngine.subPhase != 12) {
        continue;
      }
      if (actor.kind != 16
          || (BattleEngine.phase == 15
          || BattleEngine.phase == 17
          || BattleEngine.phase == 1
          || BattleEngine.phase == 9
          || (BattleEngine.subPhase == 2 || BattleEngine.subPhase == 12)
              && (BattleEngine.subPhase != 2
              || BattleEngine.actionSide != BattleEngine.currentArmy.side
              || BattleEngine.primaryTarget != null))
          && (BattleEngine.phase != 15 || xData[modeIndex] == 0)) {

        if (actor.kind == 17) {
          if (actor.segment == 2 && actor.segmentDone) {
            actor.setSegment(0, true);
          }
          if (actor.segment == 3 && actor.segmentDone) {
            actor.setSegment(1, true);
          }
        }
        actor.updateVisibility(cameraX, cameraY);
        if (actor.onScreen && actor.kind == 23) {
          stepIndex++;
        }
        if (actor.kind == 17 && (Car.state == 2 || Car.state == 9)) {
          if (actor.onScreen && actor.segment == 1) {
            actor.setSegment(3, true);
            actor.loop = false;
          } else if (actor.onScreen && actor.segment == 0) {
            actor.setSegment(2, true);
            actor.loop = false;
          }
        }
        if (actor.onScreen || actor.kind == 2) {
          if (actor.layer == 2) {
            actor.paint(screenGraphics, cameraX, cameraY);
          } else {
            int pos;
            if (actor.kind == 2) {
              savedX = actor.screenX;
              savedY = actor.screenY;
              actor.screenX = Car.savedX;
              actor.screenY = Car.savedY;
              if (Unit.flip) {
                actor.screenY--;
              }
            }
            if (gameMode == 2 && actor.kind == 0) {
              Unit player = (Unit) actor;
              if (actor == Car.leadRacer || player.team.side == 1 && player.slot != 0) {
                continue;
              }
            }
            int start = 0;
            if (BattleEngine.phase == 17 && actor.kind == 15) {
              start = Car.tickCount - 1;
            }
            // Insert into the draw list sorted by y.
            for (pos = start; pos < Car.tickCount && Car.ghostSprites[pos].screenY < actor.screenY; pos++) {
            }
            for (start = Car.tickCount; start > pos; start--) {
              Car.ghostSprites[start] = Car.ghostSprites[start - 1];
            }
            Car.ghostSprites[pos] = actor;
            Car.tickCount++;
          }
        }
      }
    }
    Car.playerCar.screenX = savedX;
    Car.playerCar.screenY = savedY;
    if (Car.playerCar.worldX > 135168 || Car.playerCar.worldX < -135168) {
      int kind3Index = -1;
      int kind2Index = -1;
      for (int i = 0; i < Car.tickCount; i++) {
        Car entry;
        if ((entry = Car.ghostSprites[i]).kind == 3) {
          kind3Index = i;
        } else if (entry.kind == 2) {
          kind2Index = i;
        }
      }
      if (kind3Index != -1 && kind2Index != -1) {
        if (kind3Index < kind2Index) {
          if (!Car.isOffTrack()) {
            for (int i = kind2Index; i > kind3Index; i--) {
              Car.ghostSprites[i] = Car.ghostSprites[i - 1];
            }
            Car.ghostSprites[kind3Index] = Car.playerCar;
          }
        } else if (Car.isOffTrack()) {
          for (int i = kind2Index; i < kind3Index; i++) {
            Car.ghostSprites[i] = Car.ghostSprites[i + 1];
          }
          Car.ghostSprites[kind3Index] = Car.playerCar;
        }
      }
    }
    if (selectedItem) {
      int side = Car.playerCar.worldX > 0 ? 135168 : -135168;
      int offset =
          Unit.spreadMin + (Unit.spreadMax - Unit.spreadMin) * (chCount - cvCount) / 67;
      int lateral = BattleEngine.instances[0].facingLeft ? offset : -offset;
      Car.leaderCar.setSegment(Car.playerCar.worldX > 0 ? 33 : 34, true);
      GameScreens.projectPoint(side, lateral, 0);
      Car.leaderCar.screenX = cuCount - 10;
      Car.leaderCar.screenY = cxCount - 10;
      Car.leaderCar.paint(screenGraphics, cameraX, cameraY);
    }
    if (BattleEngine.showDistance()) {
      BattleEngine.showArc = false;
      int arcX = Car.playerCar.screenX - cameraX - BattleEngine.arcRadius;
      int arcY = Car.playerCar.screenY - cameraY - (BattleEngine.arcRadius >> 1);
      if (BattleEngine.arcRadius < 0) {
        BattleEngine.arcRadius = 174;
      }
      screenGraphics.setColor(2695209);
      screenGraphics.drawArc(arcX, arcY, BattleEngine.arcRadius << 1, BattleEngine.arcRadius, 0, 360);
      screenGraphics.drawArc(arcX - 1, arcY, BattleEngine.arcRadius << 1, BattleEngine.arcRadius, 0, 360);
      if (BattleEngine.arcAngle < 354) {
        screenGraphics.fillArc(arcX, arcY, BattleEngine.arcRadius << 1, BattleEngine.arcRadius,
            BattleEngine.arcAngle, 5);
      }
      BattleEngine.arcAngle = BattleEngine.arcAngle < 339 ? BattleEngine.arcAngle + 10 : 0;
    }
    int[] overlayIndices = {-1, -1};
    int overlayCount = 0;

    for (int i = 0; i < Car.tickCount; i++) {
      if (Car.ghostSprites[i].kind == 2 && (Car.moving && (isRepeating || isRepeating && Unit.controlled.team.side == 0) && Unit.controlled.team.controlMode == 0 || isCharging)) {
        Car.paused = true;
        Car trailed = Car.ghostSprites[i];
        int savedWorldX = trailed.worldX;
        int savedWorldY = trailed.worldY;
        int savedWorldZ = trailed.worldZ;
        int savedA = trailed.pathIndex;
        int savedB = trailed.frameIndex;
        // Draw the trail from the stored past positions.
        for (int step = 0; step < Car.pathSamples && Car.state != 7; step++) {
          int trailIndex = step;
          trailed.worldX = Car.pathBuffer[trailIndex * Car.pathStride];
          trailed.worldY = Car.pathBuffer[trailIndex * Car.pathStride + 1];
          trailed.worldZ = Car.pathBuffer[trailIndex * Car.pathStride + 2];
          if ((Car.state != 9 || (Unit.controlled.flags & 4) == 0)
              && (Car.state != 1 || (Unit.controlled.flags & 2) == 0)
              && (Car.state != 2 || (Unit.controlled.flags & 2) == 0)
              && (Unit.lastToucher == null || (Unit.lastToucher.flags & 16) == 0)
              && !isCharging) {
            trailed.setSegment(2 + Car.pathSamples - step - 1, true);
          } else {
            trailed.setSegment(9 + Car.pathSamples - step - 1, true);
          }
          trailed.updateVisibility(cameraX, cameraY);
          trailed.paint(screenGraphics, cameraX, cameraY);
        }
        trailed.worldX = savedWorldX;
        trailed.worldY = savedWorldY;
        trailed.worldZ = savedWorldZ;
        int angle;
        int speed;
        if ((speed = Math.abs(trailed.velX) + Math.abs(trailed.velY) + Math.abs(trailed.velZ))
            > 1024) {
          speed = 1024;
        }
        int interval = 10 - (speed >> 6);
        if (tickCounter++ >= interval && interval < 9) {
          tickCounter = 0;
          trailed.advance();
        }
        angle = Unit.directionTo(trailed.worldX - trailed.lastSafeX, trailed.worldY - trailed.lastSafeY);
        if (speed > 0) {
          if (!Unit.isFarDir(angle, 3) && trailed.segment != 1) {
            trailed.setSegment(1, true);
          } else if (Unit.isFarDir(angle, 3) && trailed.segment != 0) {
            trailed.setSegment(0, true);
          }
        }
        trailed.pathIndex = savedA;
        trailed.frameIndex = savedB;
        trailed.updateVisibility(cameraX, cameraY);
        Car.paused = false;
      }
      if (Car.ghostSprites[i].kind == 24) {
        overlayIndices[overlayCount++] = i;
        if (overlayCount == 1) {
          Car.ghostSprites[i].paint(screenGraphics, cameraX, cameraY);
        }
      }
      Car.ghostSprites[i].paint(screenGraphics, cameraX, cameraY);
      if (Car.ghostSprites[i].kind == 0) {
        drawEntityHook((Unit) Car.ghostSprites[i]);
      }
    }
    if (overlayIndices[1] != -1) {
      Car.ghostSprites[overlayIndices[1]].paint(screenGraphics, cameraX, cameraY);
    }
    int showPending;
    if ((showPending = BattleEngine.phase != 4 && BattleEngine.phase != 5 && BattleEngine.phase != 3
        && BattleEngine.phase != 7 && BattleEngine.phase != 6
        ? 0
        : (BattleEngine.subPhase >= 5 && BattleEngine.subPhase < 11 ? 1 : 0)) != 0
        && BattleEngine.activeUnit != null) {
      drawEntity(BattleEngine.activeUnit, false);
    }
    updateActors();
    if (BattleEngine.phase == 0
        || BattleEngine.phase == 1
        || BattleEngine.phase == 2
        || BattleEngine.subPhase > 5
        || BattleEngine.phaseCounter >= 10010) {

      Car.startSprite.steerTowards(screenGraphics, cameraX - 1, cameraY - 10, Unit.controlled);
      if (vibrateFlag && BattleEngine.phase != 8 && BattleEngine.phase != 5) {
        Car.finishLine.steerTowards(screenGraphics, cameraX - 1, cameraY - 10, BattleEngine.marker);
      }
    }
    commitQueue();
  }

  public static void updateActors() {
    if (isCharging) {
      Car.banner.paint(screenGraphics, cameraX, cameraY);
      Car.banner.advance();
      if (Car.banner.segmentDone) {
        isCharging = false;
      }
    }
    if (isZoomed) {
      for (int i = 0; i < Car.spriteCount; i++) {
        Car actor;
        if ((actor = Car.sprites[i]).kind == 2) {
          int speed;
          if ((speed =
              Math.abs(actor.velX) + Math.abs(actor.velY) + Math.abs(actor.velZ))
              > 1024) {
            speed = 1024;
          }
          int interval = 10 - (speed >> 6);
          if (tickCounter++ >= interval && interval < 9) {
            tickCounter = 0;
            actor.advance();
          }
          int angle = Unit.directionTo(actor.worldX - actor.lastSafeX, actor.worldY - actor.lastSafeY);
          if (speed > 0) {
            if (!Unit.isFarDir(angle, 3) && actor.segment != 1) {
              actor.setSegment(1, true);
            } else if (Unit.isFarDir(angle, 3) && actor.segment != 0) {
              actor.setSegment(0, true);
            }
          }
        } else if (actor.layer != 3) {
          actor.advance();
        }
      }
    }
  }

  public static void drawEntity(Unit player, boolean raised) {
    if (forceRedraw || gameMode == 3) {
      return;
    }
    int y = 0;
    String label;
    y += player.screenY - cameraY - gridCount;
    if (BattleEngine.activeUnit.team.controlMode == 1 && BattleEngine.phase != 0
        || player.team.controlMode == 1 && player != Unit.lastToucher
        || raised) {
      y += 2;
      if (player != Unit.controlled && player != BattleEngine.marker && GameScreens.isInjured(player)) {
        y -= 2;
      }
    }
    if (!player.onScreen) {
      return;
    }
    label = GameState2.nameTable[player.team.side][player.slot];
    int halfWidth = absValue(label, 2);
    int x = player.screenX - cameraX;
    x = clamp(x, halfWidth, 320 - halfWidth);
    int slot = player.slot;
    GameState2.drawText(screenGraphics, (GameState2.nameTable[player.team.side][slot]), x, y, 2, 18, GameState2.difficulty == 1 ? 9 : 1);
  }

  private static void updateHitFlashes() {
    for (int i = 0; i < hitFlash.length; i++) {
      if (hitFlash[i] > 0) {
        if (BattleEngine.phase == 0) {
          drawEntity(BattleEngine.instances[i / 11].units[i % 11], false);
        }
        hitFlash[i]--;
      }
    }
  }

  public static void resetStates() {
    for (int i = 0; i < 10; i++) {
      spriteSlots[i * 5] = -1;
    }
    for (int i = 0; i < 11; i++) {
      BattleEngine.currentArmy.units[i].slotState = -1;
      BattleEngine.active.units[i].slotState = -1;
    }
  }

  private static void drawEntityHook(Unit player) {}

  public static void drawBanner2() {
    int offsetX = 0;
    int offsetY = 0;
    SpriteSheet.sheets[4].drawSequence(screenGraphics, 23, offsetX, 8, offsetY + 224 - 10, 2, 0, 0);
  }


    public static void runFrame() {
        if (highScore != 0) {
            // eTIndex: -1 idle, 0 rising toward the target, 1 holding, 2 falling
            if (eTIndex == -1) {
                // The intensity roll runs once every timeLimitMs / 1800 frames, so timeLimitMs must be
                // at least 1800 or this modulo divides by zero. Each roll has a 15% chance to
                // start rising toward a random target between 40 and lockCount.
                if ((blinkTimer % (timeLimitMs / 1800)) == 0L) {
                    if (randomRange(0, 100) < 15) {
                        eTIndex = 0;
                        intensityTarget = randomRange(40, lockCount);
                    }
                }
            }

            if (eTIndex == 1) {
                if ((blinkTimer % (timeLimitMs / 1800)) == 0L) {
                    if (randomRange(0, 100) < 10) {
                        eTIndex = 2;
                    }
                }
            }

            if (eTIndex == 0) {
                if (arrowPhase < intensityTarget) {
                    arrowPhase += 1;
                } else {
                    eTIndex = 1;
                }
            } else {
                if (eTIndex == 2) {
                    if (arrowPhase > 2) {
                        arrowPhase -= 1;
                    } else {
                        eTIndex = -1;
                    }
                }
            }

            if ((BattleEngine.phase != 11) && (BattleEngine.phase != 12) && (BattleEngine.phase != 13) && (BattleEngine.phase != 14)
                    && (BattleEngine.phase != 15) && (BattleEngine.phase != 16) && (BattleEngine.phase != 17) && (BattleEngine.phase != 18)
                    && ((BattleEngine.phase != 1) || (BattleEngine.subPhase <= 4))
                    && ((BattleEngine.phase != 9) || (!isClosing))) {
                // The stars are rebuilt once after soundPending is set, and the flag is cleared so
                // this does not repeat every frame.
                if (soundPending) {
                    updateStars();
                    soundPending = false;
                }

                if (highScore == 1) {
                    updateRain();
                } else {
                    if (highScore == 2) {
                        drawRain();
                    }
                }
            }
        }

        if ((BattleEngine.phase != 11) && (BattleEngine.phase != 12) && (BattleEngine.phase != 13) && (BattleEngine.phase != 14)
                && (BattleEngine.phase != 15) && (BattleEngine.phase != 17) && (BattleEngine.phase != 16) && (BattleEngine.phase != 18)
                && (BattleEngine.phase != 9) && ((BattleEngine.phase != 1) || (BattleEngine.subPhase != 0)) && (gameMode != 6)) {
            drawBanner2();
        }
        if (gameMode == 6) {
            drawHealthBar();
            drawSpeedBar();
            return;
        }

        if (gameMode == 2) {
            drawHealthBar();
            drawSpeedBar();
            return;
        }

        // isDrawn is cleared every frame, and the cases below turn it back on where the full HUD
        // belongs.
        isDrawn = false;
        drawBonusList();
        switch (BattleEngine.phase) {
            case 1:
                if (BattleEngine.subPhase == 2) {
                    GameScreens.drawSquadEditor();
                } else {
                    if (((BattleEngine.subPhase == 0) && (Unit.challenger != null)) && (Unit.challenger.team.side != BattleEngine.activeSide)) {
                        drawEntity(Unit.challenger, true);
                    }

                    if ((BattleEngine.subPhase <= 4) && (BattleEngine.phaseCounter > 8)) {
                        screenGraphics.setClip(0, 0, 320, 224);
                        drawBackdrop();
                        drawDistanceHud(screenGraphics);
                    }

                    if (BattleEngine.phaseCounter <= 85) {
                        if (BattleEngine.phaseCounter == 35) {
                            GameScreens.updateStatusText();
                        }

                        drawBanner();
                        // The text is chosen on frames 79 to 85 only while dirtyFlags is outside
                        // 818 to 821, so it is normally chosen once per banner.
                        if ((BattleEngine.phaseCounter <= 85) && (BattleEngine.phaseCounter >= 79) && ((dirtyFlags < 818) || (dirtyFlags > 821))) {
                            statusText2 = null;
                            dirtyFlags = 818;
                            int resultIndex = ((BattleEngine.currentArmy.actionCount + BattleEngine.active.actionCount) - 1) * 6;
                            if (goalLog[resultIndex] != goalLog[resultIndex + 2]) {
                                dirtyFlags = 828;
                            } else if (pixelX >= 50) {
                                dirtyFlags += ((pixelX == 100) ? 4 : ((pixelX / 10) - 5));
                            }

                            statusText2 = getStringAt(dirtyFlags);
                            GameScreens.resetAnimation();
                        }
                    } else if (BattleEngine.phaseCounter < 200) {
                        GameScreens.drawTimedBanner(116, (pressedCount + 3), 55);
                        if ((scrollX > 3) && (scrollX < 50)) {
                            if (scrollX < 30) {
                                screenGraphics.setClip(0, 119, 320, (pressedCount - 2));
                                gridDepth = 121;
                                drawWrappedText(statusText2, 73, 121, 8, 1, 1, 1, 3);
                            } else {
                                drawFrame(cJIndex, 85, 135, 16);
                                drawText(screenGraphics, mLabel, 108, 135, 2, 17, 1);
                            }

                            drawIcon(35, ((116 + panelTop) - 17), 0);
                        }
                    }
                }

                if (BattleEngine.subPhase == 5) {
                    GameScreens.updateStarsView();
                }
                isDrawn = true;
                break;
            case 2:
                if (BattleEngine.subPhase == 5) {
                    GameScreens.drawScoreboard();
                    GameScreens.updateStarsView();
                }
                isDrawn = true;
                break;
            case 3:
                if ((((BattleEngine.subPhase == 5) || (BattleEngine.subPhase == 12)) && (!BattleEngine.holdInput))) {
                    GameScreens.drawSquadEditor();
                }

                if ((BattleEngine.subPhase == 0) && (BattleEngine.phaseCounter > 8)) {
                    GameScreens.drawTextPageSlide(getStringAt(494));
                }

                isDrawn = true;
                break;
            case 4:
                if ((((BattleEngine.subPhase == 3) || (BattleEngine.subPhase == 12)) && (!BattleEngine.holdInput))) {
                    String s = (getStringAt(552) + ' ') + getStringAt(553);
                    GameScreens.drawSquadEditor();
                }

                if ((BattleEngine.subPhase == 0) && (BattleEngine.phaseCounter > 8)) {
                    GameScreens.drawTextPageSlide(getStringAt(491));
                }

                isDrawn = true;
                break;
            case 5:
                if ((((BattleEngine.subPhase == 3) || (BattleEngine.subPhase == 12)) && (!BattleEngine.holdInput))) {
                    GameScreens.drawSquadEditor();
                }

                if ((BattleEngine.subPhase == 0) && (BattleEngine.phaseCounter > 8)) {
                    GameScreens.drawTextPageSlide(getStringAt(492));
                }

                isDrawn = true;
                int panelIndex;
                if (BattleEngine.activeUnit.team.facingLeft) {
                    panelIndex = (BattleEngine.activeUnit.facing > 0) ? 2 : 1;
                } else {
                    panelIndex = (BattleEngine.activeUnit.facing > 0) ? 0 : 3;
                }
                if ((BattleEngine.subPhase < 6) && (isBlinking)) {
                    drawPanelBoxAlt(panelIndex);
                }

                if ((BattleEngine.subPhase >= 6) && (isBlinking)) {
                    drawExtendedPanel(panelIndex);
                }

                drawHeaderIcons();
                break;
            case 6:
                if ((((BattleEngine.subPhase == 1) || (BattleEngine.subPhase == 12)) && (!BattleEngine.holdInput))) {
                    GameScreens.drawSquadEditor();
                }

                if (BattleEngine.subPhase == 2) {
                    GameScreens.drawSquadEditor();
                }

                drawHeaderIcons();
                if ((BattleEngine.subPhase == 0) && (BattleEngine.phaseCounter > 8)) {
                    GameScreens.drawTextPageSlide(getStringAt(496));
                }

                isDrawn = true;
                break;
            case 7:
                if (((((BattleEngine.subPhase == 1) || (BattleEngine.subPhase == 12)) || (BattleEngine.subPhase == 2)) && (!BattleEngine.holdInput))) {
                    GameScreens.drawSquadEditor();
                }

                if ((BattleEngine.subPhase == 0) && (BattleEngine.phaseCounter > 8)) {
                    GameScreens.drawTextPageSlide(getStringAt(497));
                }

                drawHeaderIcons();
            // Case 7 has no break, so after the header icons it falls through into default and
            // sets isDrawn.
            default:
                isDrawn = true;
                break;
            case 8:
                if ((BattleEngine.subPhase == 0) && (BattleEngine.phaseCounter > 8)) {
                    if (difficulty != 99) {
                        screenGraphics.setColor(0);
                        GameScreens.drawTextPageSlide(getStringAt(495));
                    }

                }

                if ((BattleEngine.subPhase == 2) && (!BattleEngine.holdInput)) {
                    GameScreens.drawSquadEditor();
                }

                if ((((gameMode != 13) && ((BattleEngine.subPhase == 5) || (BattleEngine.subPhase == 11))) && (BattleEngine.activeSide == 1))) {
                    Unit goalkeeper = BattleEngine.instances[1 - BattleEngine.activeSide].units[0];
                    goalkeeper.targetSide = goalkeeper.team.side;
                    if (BattleEngine.extraCount == -1) {
                        // When the second projectPoint call also runs, it replaces cuCount and
                        // cxCount, so the indicator uses the offset of +1280 rather than -1280.
                        GameScreens.projectPoint((goalkeeper.worldX - 1280), (goalkeeper.worldY - 7680), 0);
                        if ((difficulty != 99) && (!BattleEngine.activeUnit.team.facingLeft)) {
                            GameScreens.projectPoint((goalkeeper.worldX + 1280), (goalkeeper.worldY - 7680), 0);
                        }

                        Car.leaderCar.screenX = cuCount;
                        Car.leaderCar.screenY = cxCount;
                        if (Car.leaderCar.segment != 37) {
                            Car.leaderCar.setSegment(37, true);
                        }

                        Car.leaderCar.paint(screenGraphics, cameraX, cameraY);
                        Car.leaderCar.advance();
                    } else if (BattleEngine.extraCount == 1) {
                        GameScreens.projectPoint((goalkeeper.worldX - 1280), (goalkeeper.worldY + 5120), 0);
                        if ((difficulty != 99) && (!BattleEngine.activeUnit.team.facingLeft)) {
                            GameScreens.projectPoint((goalkeeper.worldX + 1280), (goalkeeper.worldY + 5120), 0);
                        }

                        Car.leaderCar.screenX = cuCount;
                        Car.leaderCar.screenY = cxCount;
                        if (Car.leaderCar.segment != 38) {
                            Car.leaderCar.setSegment(38, true);
                        }

                        Car.leaderCar.paint(screenGraphics, cameraX, cameraY);
                        Car.leaderCar.advance();
                    }
                }

                if (((difficulty == 99) && (BattleEngine.roundIndex != 0)) && (BattleEngine.subPhase == 0)) {
                    screenGraphics.setClip(0, 0, 320, 224);
                    GameState2.drawBox(94, 142, 132, 40);
                    screenGraphics.setClip(0, 0, 320, 224);
                    Car.uiSprites.model.drawPaletted(screenGraphics, 78, 0, 92, 124, 0, 0);
                    screenGraphics.setColor(5123203);
                    screenGraphics.drawLine(96, 161, 222, 161);
                    for (int column = 0; column < 5; column++) {
                        screenGraphics.drawLine(126 + (column * 19), 142, 126 + (column * 19), 180);
                    }

                    setupSprite(0, 101, 148);
                    drawSpriteClipped(screenGraphics, 101, 148);
                    setupSprite(1, 101, 166);
                    drawSpriteClipped(screenGraphics, 101, 166);
                    drawText(screenGraphics, getStringAt(495), 160, 130, 2, 18, 0);
                    // one mark per kick of the current round of ten, two rows
                    for (int shot = 0; shot < (((BattleEngine.roundIndex - 1) % 10) + 1); shot++) {
                        Car.leaderCar.setSegment((BattleEngine.moveHistory[shot]) ? 32 : 31, false);
                        Car.leaderCar.model.drawWithPalette(screenGraphics, 135 + (19 * (shot / 2)), 151 + (19 * (shot % 2)), false, false, Car.leaderCar.frameIndex, 0);
                    }

                }

                if ((((BattleEngine.activeUnit != null) && ((BattleEngine.subPhase == 9) || (BattleEngine.subPhase == 5))) && ((gameMode != 13) || (BattleEngine.activeUnit == Unit.controlled)))) {
                    drawText(screenGraphics, getStringAt(533), 7, 172 - bitmapBytes[2] - 2, 2, 1, ((highScore == 1) ? 3 : 1));
                    int nameId = (BattleEngine.activeUnit.team.side == BattleEngine.currentArmy.side) ? 744 : 797;
                    drawWrappedText(wrapText(getStringAt(nameId), 293), 7, 172, 8, 1, 1, ((highScore == 1) ? 3 : 1), -1);
                }
                break;
            case 9:
                if ((isClosing) && (BattleEngine.phaseCounter > 30)) {
                    drawBackdrop();
                }

                if (BattleEngine.phaseCounter == 1) {
                    isDrawn = true;
                }

                if (gameState == 5) {
                    redrawView(cameraX, cameraY);
                    renderScene();
                }

                if (BattleEngine.phaseCounter < 55) {
                    GameScreens.drawScoreboard();
                } else if ((BattleEngine.phaseCounter >= 55) && (BattleEngine.phaseCounter <= 65)) {
                    GameScreens.resetAnimation();
                } else {
                    if (bannerStyle != 106) {
                        GameScreens.drawTimedBanner(152, (pressedCount + 12), 80);
                    }

                    if ((scrollX > 3) && (scrollX < 75)) {
                        drawWrappedText(headerText, 85, 157, 8, 1, 1, 1, (-1));
                        drawIcon(35, ((132 + pressedCount) - clipHeight), 0);
                    }

                    if ((BattleEngine.phaseCounter >= 120) && ((blinkTimer % 10L) < 5L)) {
                        drawText(screenGraphics, getStringAt(794), 160, 203, 2, 2, 2);
                    }

                }
                break;
            case 11:
            case 12:
            case 13:
            case 14:
                drawBackdrop();
                if ((BattleEngine.phase == 12) || (BattleEngine.phase == 13)) {
                    drawCountdown();
                }

                drawTopBar(500, true);
                break;
            case 15:
            case 16:
            case 17:
                if ((BattleEngine.phase == 15) || (BattleEngine.phase == 17)) {
                    int minTimer = (xData[modeIndex] == 0) ? 0 : 100;
                    // State 15 shows the goals only when xData is nonzero. Either state shows
                    // them only while the timer is above minTimer and below 420.
                    if ((!(((BattleEngine.phase == 15) && (xData[modeIndex] == 0))) && ((BattleEngine.phaseCounter > minTimer) && (BattleEngine.phaseCounter < 420)))) {
                        if (inputReset) {
                            selectTeamColors(1, 2);
                        } else {
                            selectTeamColors(5, 2);
                        }

                        drawSpriteAt((668 - cameraX), (672 - cameraY), 1, hoverImage);
                        if (inputReset) {
                            selectTeamColors(5, 2);
                        } else {
                            selectTeamColors(1, 2);
                        }

                        drawSpriteAt((848 - cameraX), (610 - cameraY), 1, hoverImage);
                    }

                    drawTopBar(500, true);
                    screenGraphics.setClip(0, 15, 320, 194);
                    drawBackdrop();
                }

                drawPanel(BattleEngine.phase - 15);
                break;
            case 18:
                drawBackdrop();
                drawTopBar(500, true);
                if (((BattleEngine.phaseCounter >= 60) || (testFlagFor(4352, 2)))) {
                    GameScreens.setState(2);
                    GameFlow.openMenu(107);
                    GameScreens.resetAnimation();
                    BattleEngine.phase = 1;
                    BattleEngine.subPhase = 4;
                    return;
                }

                break;
            case 19:
                drawBars(500, false, false, true);
                break;
            case 20:
                if ((((BattleEngine.subPhase == 5) || (BattleEngine.subPhase == 12)) && (!BattleEngine.holdInput))) {
                    GameScreens.drawSquadEditor();
                }

                break;
        }
        if (isDrawn) {
            screenGraphics.setClip(0, 0, 320, 224);
            if (difficulty != 99) {
                if ((((Car.state == 1) || (Car.state == 10)) && (!Car.trackDone))) {
                    GameScreens.projectPoint(Car.jumpX, Car.jumpY, 0);
                    Car.leaderCar.screenX = cuCount;
                    Car.leaderCar.screenY = cxCount;
                    Car.leaderCar.setSegment(20, true);
                    Car.leaderCar.paint(screenGraphics, cameraX, cameraY);
                }

                drawClockHud();
                drawDistanceHud(screenGraphics);
                drawHealthBar();
                drawFlagMarker();
                updateHitFlashes();
                if (BattleEngine.showDistance()) {
                    drawText(screenGraphics, ((BattleEngine.getDistance() + 5) / 10) + " m", 160, 65, 2, 18, (highScore == 1) ? 9 : 1);
                }

                if (gameMode == 13) {
                }

            } else {
                drawHealthBar();
            }
        } else if (((BattleEngine.phase == 8) && (BattleEngine.subPhase > 3))) {
            screenGraphics.setClip(0, 0, 320, 224);
            if (difficulty != 99) {
                drawClockHud();
                drawDistanceHud(screenGraphics);
            }

            drawHealthBar();
        } else if ((((BattleEngine.phase == 7) || (BattleEngine.phase == 3)) || (BattleEngine.phase == 6)) || (BattleEngine.phase == 5) || (BattleEngine.phase == 4)) {
            if (BattleEngine.subPhase > 5) {
                drawClockHud();
                drawDistanceHud(screenGraphics);
                drawHealthBar();
            }
        }
        drawSpeedBar();
        screenGraphics.setClip(0, 0, 320, 224);
    }

    public static void drawInfoBar() {
        String s = "";
        if (selectedFile == 0) {
            s = labelArray[0] + getStringAt(1091);
            for (int i = 0; i < 3; i++) {
                // stats are stored as signed bytes and shown unsigned
                s = s + (resultCounts[3 * gridCounts[0] + i] + ((resultCounts[3 * gridCounts[0] + i] < 0) ? 256 : 0)) + getStringAt(927) + getStringAt(562 + i) + getStringAt(928);
            }
        }
        drawScrollingMessageAt(s, 0, 208, 320, 16);
    }

    static void fillColorRect(Graphics g, int color, int x, int y, int width, int height) {
        if ((width <= 0) || (height <= 0)) {
            return;
        }

        g.setColor(color);
        g.fillRect(x, y, width, height);
    }

    public static void initSlots(int slot) {
        slots = new int[10];
        for (int i = 0; i < slots.length; i++) {
            slots[i] = -1;
        }

    }

    public static void drawSquareGrid() {
        screenGraphics.setColor(0, 0, 0);
        int step = BattleEngine.animFrame;
        if ((step <= 0) || (step > 24)) {
            return;
        }

        int size = ((step % 32) < 16) ? ((step % 32) << 1) / 2 : 32 - (((step % 32) << 1) / 2);
        for (int column = 0; column < 21; column++) {
            for (int row = 0; row < 15; row++) {
                screenGraphics.fillRect(8 + (column << 4) - (size >> 1), 8 + (row << 4) - (size >> 1), size, size);
            }

        }

    }

    public static void handlePause() {
        if (BattleEngine.holdInput) {
            BattleEngine.resume();
        }

    }

    private static void drawSpeedBar() {
        if (hudHidden) {
            return;
        }

        int offset = 0;
        if (gameMode == 6) {
            offset = cursorStep;
        }
        boolean showBar = false;
        // The bar also stays visible until blinkTimer reaches barVisibleUntil, even after the kick
        // states have ended.
        if ((((((Unit.kickState == 5) && (Unit.power >= 3)) || (Unit.kickState == 7)) || (Unit.kickState == 2)) || (Unit.kickState == 3)) || ((Unit.activePlayer != null) && ((Unit.activePlayer.action == 3) || (Unit.activePlayer.action == 4))) || (blinkTimer < Unit.barVisibleUntil)) {
            showBar = true;
        }

        if (showBar) {
            if ((Unit.activePlayer != null) && ((Unit.activePlayer.action == 3) || (Unit.activePlayer.action == 4))) {
                if (!Unit.activePlayer.team.facingLeft) {
                    if (Unit.activePlayer.worldX >= 49152) {
                        return;
                    }
                } else {
                    if (Unit.activePlayer.worldX <= (-49152)) {
                        return;
                    }
                }
            }

            int barWidth = settings.frameWidths[1];
            int fillWidth = (barWidth * Unit.power) / 12;
            screenGraphics.setClip(barX - 3, (barY - 1) - offset, fillWidth, settings.frameHeights[1]);
            settings.drawImage(screenGraphics, 1, barX - 2, (barY - 1) - offset, 0);
            if (Unit.powerMarker != 0) {
                int markerPos;
                if ((markerPos = (barWidth * Unit.powerMarker) / 12) > barWidth) {
                    markerPos = barWidth;
                }

                markerPos += barX;
                SpriteSheet.sheets[4].drawPaletted(screenGraphics, 42, cursorDir, markerPos - 5, barY - 7, 0, 0);
                cursorDir = (cursorDir == 0) ? 1 : 0;
            }

        }
    }

    public static void drawDistanceHud(Graphics g) {
        if (4 != gameState) {
            return;
        }

        g.setClip(0, 0, 320, 224);
        drawPanelBox(g, 5, 7, 59, 14);
        int side = inputReset ? 0 : 1;
        int dl = inputReset ? BattleEngine.currentArmy.actionCount : BattleEngine.active.actionCount;
        int dr = inputReset ? BattleEngine.active.actionCount : BattleEngine.currentArmy.actionCount;
        if (logoImage != null) {
            g.setClip(8, 9, 11, 9);
            g.setColor(0);
            g.fillRect(8, 9, 11, 9);
            g.setClip(9, 10, 9, 7);
            g.drawImage(logoImage, 9, 10 + ((0 - side) * 7), 0);
            g.setClip(49, 9, 11, 9);
            g.setColor(0);
            g.fillRect(49, 9, 11, 9);
            g.setClip(50, 10, 9, 7);
            g.drawImage(logoImage, 50, 10 + ((side - 1) * 7), 0);
        }

        drawText(g, (dl + getStringAt(931)) + dr, 35, 10, 2, 2, 1);
    }

    private static void drawPanelBox(Graphics g, int x, int y, int w, int h) {
        fillColorRect(g, 664482, x + 1, y + 1, w - 3, h - 3);
        g.setColor(0);
        g.drawLine(x + 1, y, (x + w) - 3, y);
        g.drawLine(x, y + 1, x, (y + h) - 3);
        g.drawLine((x + w) - 2, y + 1, (x + w) - 2, (y + h) - 3);
        g.drawLine(x + 1, (y + h) - 2, (x + w) - 3, (y + h) - 2);
    }

    private static void drawClockHud() {
        screenGraphics.setClip(0, 0, 320, 224);
        drawPanelBox(screenGraphics, 262, 7, 40, 14);
        logBuffer.delete(0, logBuffer.length());
        // The clock stops at 45:00 for difficulty 1 and at 90:00 otherwise, whatever minutes holds.
        if (cyCount >= ((difficulty == 1) ? 45 : 90)) {
            logBuffer.append((difficulty == 1) ? "45:00" : "90:00");
        } else {
            if (cyCount < 10) {
                logBuffer.append('0');
            }

            logBuffer.append(cyCount);
            logBuffer.append(':');
            if (czCount < 10) {
                logBuffer.append('0');
            }

            logBuffer.append(czCount);
        }

        if ((difficulty == 3) || (difficulty == 4)) {
            drawPanelBox(screenGraphics, 242, 7, 20, 14);
            drawText(screenGraphics, getStringAt(1093), 252, 14, 2, 18, 1);
            drawText(screenGraphics, logBuffer.toString(), 282, 14, 2, 18, 3);
        } else {
            drawText(screenGraphics, logBuffer.toString(), 281, 13, 2, 18, 1);
        }

        if ((cyCount == 39) || (cyCount == 84)) {
            queuedScreen = 320;
        }

        if ((((cyCount > 39) && (difficulty == 1)) || ((cyCount > 84) && (difficulty == 2)))) {
            GameScreens.drawScrollText();
        } else {
            scrollCount = -1;
            buttonCount = 13;
        }

    }

    private static void drawBanner() {
        if (BattleEngine.phaseCounter < 35) {
            if (BattleEngine.phaseCounter < 5) {
                bannerX = 480 - (54 * BattleEngine.phaseCounter);
            } else if (BattleEngine.phaseCounter < 15) {
                bannerX = 160;
            } else if (BattleEngine.phaseCounter < 21) {
                bannerX = 160 - (54 * (BattleEngine.phaseCounter - 15));
            }

            int labelX = (badgeX = 480 - (BattleEngine.phaseCounter * 5)) - 55;
            if (labelX <= 320) {
                labelX = 320;
            }

            drawCountLabel(pixelX, labelX);
            // blink while the banner holds still
            if (((BattleEngine.phaseCounter > 5) && (BattleEngine.phaseCounter < 15)) && ((BattleEngine.phaseCounter % 4) < 2)) {
                return;
            }

            screenGraphics.setClip(bannerX - 55, 40, bannerImage.getWidth(), bannerImage.getHeight());
            screenGraphics.drawImage(bannerImage, bannerX - 55, 40, 20);
        } else {
            if ((BattleEngine.phaseCounter > 83)) {
                ratingCounter = 0;
            } else {
                drawCountLabel(pixelX, 320);
            }

            GameScreens.drawScoreboard();
        }

    }

    private static void drawCountLabel(int progress, int x) {
        if (BattleEngine.phaseCounter == 0) {
            return;
        }

        int resultIndex = (BattleEngine.currentArmy.actionCount + BattleEngine.active.actionCount) - 1;
        if ((goalLog != null) && (goalLog[resultIndex * 6] != goalLog[resultIndex * 6 + 2])) {
            return;
        }

        int frame;
        if (progress >= 80) {
            frame = (progress < 90) ? 0 : 1;
        } else {
            frame = (progress >= 70) ? 2 : 3;
        }

        String ts = (ratingCounter / 10) + getStringAt(925) + (ratingCounter % 10);
        if (ratingCounter == 100) {
            ts = "10";
        }

        screenGraphics.setClip(x - 100 - 1, 105, 320 - (x - 100) + 1, 35);
        nextScene.model.drawFrame(screenGraphics, frame + 0, x, 105, 0, 0, 0);
        if (x == 320) {
            drawText(screenGraphics, ts + "", x - 63, 112, 0, 0, 1);
            // count up by three until the rating is reached
            ratingCounter = ((ratingCounter + 3) < progress) ? (ratingCounter + 3) : progress;
        }

    }


   private static void drawBonusList() {
      if (GameState2.cQIndex >= 0) {
         --GameState2.cQIndex;

         int index;
         for(index = 1; index < 11; ++index) {
            if (GameScreens.isInjured(BattleEngine.currentArmy.units[index])) {
               ++GameState2.mTable[0];
               GameState2.mTable[GameState2.mTable[0]] = BattleEngine.currentArmy.units[index].slot;
            }
         }

         if (GameState2.mTable[0] != 0) {
            GameState2.screenGraphics.setClip(0, 0, 320, 224);
            int maxWidth = 0;

            int row;
            for(row = 0; row < GameState2.mTable[0]; ++row) {
               int width;
               if ((width = measureText("Van Der Vaarrt", 2)) > maxWidth) {
                  maxWidth = width;
               }
            }

            drawPanelBox(GameState2.screenGraphics, 5, 33, maxWidth + 11 + 12, 5 + 13 * GameState2.mTable[0]);

            for(row = 0; row < GameState2.mTable[0]; ++row) {
               GameState2.screenGraphics.setClip(7, 33 + row * 13 + 2, 11, 11);
               // the icon sits 33 pixels down in the image, so it is shifted up into the clip
               GameState2.screenGraphics.drawImage(GameState2.panelImage, 7, 35 + row * 13 - 33, 20);
               GameState2.drawText(GameState2.screenGraphics, GameState2.nameTable[0][GameState2.mTable[row + 1]], 22, 33 + row * 13 + 5, 2, 1, 1);
            }

            for(row = 0; row < GameState2.mTable.length; ++row) {
               GameState2.mTable[row] = 0;
            }

         }
      }
   }

   private static void drawHealthBar() {
      if (!GameState2.paused) {
         if (GameState2.scoreValue == -1 || !GameScreens.hasLineupChanged() || BattleEngine.subPhase != 12) {
            int offset = 0;
            if (GameState2.gameMode == 6) {
               offset = barShift;
            }

            GameState2.screenGraphics.setClip(7, 201 - GameState2.bgOffset - offset, barWidth, GameState2.loadProgress + (GameState2.bgOffset >> 1));
            fillColorRect(GameState2.screenGraphics, 5596716, 7, 201 - GameState2.bgOffset - offset, barWidth, GameState2.loadProgress + (GameState2.bgOffset >> 1));
            GameState2.screenGraphics.setClip(6, 195 - offset, GameState2.settings.frameWidths[3], GameState2.settings.frameHeights[3]);
            GameState2.settings.drawImage(GameState2.screenGraphics, 3, 6, 201 - offset - 6, 0);
            byte glyphWidth = GameState2.settings.frameWidths[0];
            byte glyphHeight = GameState2.settings.frameHeights[0];
            int fullWidth = glyphWidth + 1;
            byte clipHeight = glyphHeight;
            int halfWidth = glyphWidth >> 1;
            int halfHeight = glyphHeight >> 1;
            BattleEngine side = BattleEngine.instances[0];
            GameState2.maxLines = side.barFill * fullWidth / 110;
            GameState2.screenGraphics.setClip(8, 201 - offset - 1, GameState2.maxLines, clipHeight);
            GameState2.settings.drawImage(GameState2.screenGraphics, 0, 8, 201 - offset - 1, 0);
            if (!flashing && side.barFill > 107) {
               flashing = true;
               GameState2.lastEventTime = GameState2.elapsedTime + 300L;
            }

            if (flashing) {
               if (GameState2.elapsedTime < GameState2.lastEventTime) {
                  GameState2.screenGraphics.setClip(8, 200 - offset, fullWidth, clipHeight);
                  if (GameState2.elapsedTime % 2L == 0L) {
                     GameState2.screenGraphics.setColor(5009376);
                  } else {
                     GameState2.screenGraphics.setColor(75421);
                  }

                  GameState2.screenGraphics.fillRect(8, 200 - offset, fullWidth, clipHeight);
               } else {
                  flashing = false;
                  side.barFill = 0;
               }
            }

            String label = GameState2.statusText;
            if (BattleEngine.phase == 1 && BattleEngine.subPhase < 4 && GameState2.gameMode != 6 && GameState2.gameMode != 2) {
               int score;
               if ((score = BattleEngine.currentArmy.actionCount + BattleEngine.active.actionCount - 1) > 99) {
                  score = 99;
               }

               label = GameScreens.findPlayerName(score, GameState2.goalLog[score * 6 + 2]);
            }

            GameState2.drawText(GameState2.screenGraphics, label, halfWidth + 7, 201 - offset + halfHeight - 1, 2, 18, 1);
         }
      }
   }

   public static void setTimedFlag(boolean on, int kind, int index) {
      if (on) {
         GameState2.counterQ = index;
         GameState2.bestTime = GameState2.elapsedTime;
      }

      GameState2.helpFlag = on;
   }

   private static void drawFlagMarker() {
      if (GameState2.isDisabled && GameState2.helpFlag) {
         int elapsed = (int)(GameState2.elapsedTime - GameState2.bestTime);

         int step;
         for(step = 0; step < GameState2.akValues.length && (elapsed -= GameState2.akValues[step]) >= 0; ++step) {
         }

         if (step % 2 == 0 && GameState2.counterQ >= 0) {
            GameState2.drawText(GameState2.screenGraphics, GameState2.getStringAt(772 + GameState2.counterQ), 283, 27, 0, 4, 0);
         }

         if (step == GameState2.akValues.length) {
            GameState2.helpFlag = false;
         }

      }
   }

   public static void setStatusText(String text) {
      GameState2.statusText = text;
   }

   public static Image getIcon(int iconId, boolean small) {
      if (GameState2.gameMode2 == 6 && iconId == -1) {
         iconId = 205;
      }

      if (GameState2.autoPlay && autoPlayLevel == 0 && iconId == -1) {
         iconId = 205;
      }

      int sheet;
      if (iconId < 83) {
         sheet = 0;
         GameState2.cgValue = iconId + 1;
      } else if (iconId < 103) {
         sheet = 1;
         GameState2.cgValue = iconId - 83;
      } else if (iconId < 123) {
         sheet = 2;
         GameState2.cgValue = iconId - 103;
      } else if (iconId < 143) {
         sheet = 4;
         GameState2.cgValue = iconId - 123;
      } else if (iconId < 163) {
         sheet = 3;
         GameState2.cgValue = iconId - 143;
      } else if (iconId < 181) {
         sheet = 5;
         GameState2.cgValue = iconId - 163;
      } else if (iconId <= 205) {
         sheet = 6;
         GameState2.cgValue = iconId - 181;
      } else {
         sheet = 0;
         GameState2.cgValue = 0;
      }

      if (small) {
         return GameState2.effectImages[sheet];
      } else {
         return GameState2.hudImages[sheet];
      }
   }

   public static void drawSpriteClipped(Graphics g, int tile, int x, int y) {
      g.setClip(0, 0, 320, 224);
      GameState2.drawIcon(g, tile, x, y);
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
      GameState2.bufferGraphics = (GameState2.buttonImage = Image.createImage(13, 20)).getGraphics();
      if (GameState2.gameMode2 == 0) {
         GameState2.drawIconFramed(GameState2.bufferGraphics, GameState2.gridCounts[0], 0, 0, false);
         GameState2.drawIconFramed(GameState2.bufferGraphics, GameState2.gridCounts[1], 0, 10, false);
      } else {
         GameState2.drawIconFramed(GameState2.bufferGraphics, GameState2.activeCards[GameState2.gridCounts[0]], 0, 0, false);
         GameState2.drawIconFramed(GameState2.bufferGraphics, GameState2.activeCards[GameState2.gridCounts[1]], 0, 10, false);
      }

      (GameState2.bufferGraphics = (GameState2.logoImage = Image.createImage(9, 14)).getGraphics()).setColor(3804419);
      GameState2.bufferGraphics.setClip(0, 0, 9, 14);
      GameState2.bufferGraphics.fillRect(0, 0, 9, 14);
      if (GameState2.gameMode2 == 0) {
         GameState2.drawSmallIcon(GameState2.bufferGraphics, GameState2.gridCounts[0], 0, 0, false);
         GameState2.drawSmallIcon(GameState2.bufferGraphics, GameState2.gridCounts[1], 0, 7, false);
      } else {
         GameState2.drawSmallIcon(GameState2.bufferGraphics, GameState2.activeCards[GameState2.gridCounts[0]], 0, 0, false);
         GameState2.drawSmallIcon(GameState2.bufferGraphics, GameState2.activeCards[GameState2.gridCounts[1]], 0, 7, false);
      }

   }

   private static void drawPanel(int page) {
      if (page == 2) {
         return;
      }

      if (page != 0) {
         GameState2.drawBars(500, false, false, true);
         int step = 0;
         if (BattleEngine.phaseCounter > 412 && BattleEngine.phaseCounter < 782) {
            step = BattleEngine.phaseCounter - 398 - 14;
         } else if (page == 1) {
            step = BattleEngine.phaseCounter - 14;
         }

         if (step >= 60 && step < 90) {
            GameState2.screenGraphics.setClip(0, 0, 320, 224);
            GameState2.drawDivider(GameState2.screenGraphics, 0, 183, 320, 1, 15 + GameState2.bitmapBytes[2] - 4 + 1, 1);
         } else if (BattleEngine.phaseCounter > 9 && BattleEngine.phaseCounter < 390 || BattleEngine.phaseCounter > 408 && BattleEngine.phaseCounter < 788) {
            GameState2.screenGraphics.setClip(0, 0, 320, 224);
            GameState2.drawDivider(GameState2.screenGraphics, 0, 182, 320, 1, 17, 1);
         }

         if (BattleEngine.phaseCounter - 398 == 0) {
            GameScreens.resetAnimation();
         }
      }

      if ((BattleEngine.phaseCounter < 14 || BattleEngine.phaseCounter > 384) && page != 0) {
         if (BattleEngine.phaseCounter <= 412 || BattleEngine.phaseCounter >= 782) {
            return;
         }

         page = 2;
      }

      if (page == 0) {
         if (BattleEngine.phaseCounter >= 27 && BattleEngine.phaseCounter < 90) {
            GameState2.drawDivider(GameState2.screenGraphics, 0, 47, 320, 1, 91, 1);
            GameState2.screenGraphics.setClip(0, 0, 320, 224);
            GameState2.drawText(GameState2.screenGraphics, "VS".toUpperCase(), 157, 95, 0, 18, 0);
            int homeWidth = GameState2.drawText(GameState2.screenGraphics, GameState2.hLabels[BattleEngine.idleState].toUpperCase(), 27, 64, 1, 1, 1);
            GameState2.drawBorderedFrame(BattleEngine.idleState, homeWidth + 27 + 7, 63);
            int awayWidth = GameState2.drawText(GameState2.screenGraphics, GameState2.hLabels[BattleEngine.awaySide].toUpperCase(), 293, 116, 1, 4, 1);
            GameState2.drawBorderedFrame(BattleEngine.awaySide, 293 - awayWidth - 13 - 7, 115);
         } else if (BattleEngine.phaseCounter == 90) {
            GameScreens.resetAnimation();
         } else if (BattleEngine.phaseCounter > 90) {
            GameScreens.drawTimedBanner(161, GameState2.panelHeight + 3, 180);
            if (GameState2.scrollX > 3 && GameState2.scrollX < 175) {
               int scroll = GameState2.scrollX - 4;
               int lines = countLines(GameState2.headerText = GameScreens.truncateText(GameState2.headerText, 50, 303));
               byte lineHeight = GameState2.bitmapBytes[2];
               int linePeriod = 142 / (lines - 2 == 0 ? 1 : lines - 2);
               if (scroll > 30) {
                  scroll = (scroll - 30) % linePeriod < lineHeight ? (scroll - 30) % linePeriod + (scroll - 30) / linePeriod * lineHeight : (scroll - 30) / linePeriod * lineHeight + lineHeight;
               } else {
                  scroll = 0;
               }

               GameState2.screenGraphics.setClip(0, 163, 320, GameState2.panelHeight + 1);
               fillColorRect(GameState2.screenGraphics, 664482, 0, 163, 320, GameState2.panelHeight + 3);
               GameState2.scrollY = 166;
               GameState2.drawWrappedTextFull(GameState2.headerText, 50, 166 - scroll, lineHeight, 1, 1, 3, false, true);
               GameState2.drawIcon(11, 161 + GameState2.panelTop - 17, 0);
            }
         }
      } else {
         int side = GameState2.inputReset ? page - 1 : 2 - page;
         int step;
         if ((step = page == 1 ? BattleEngine.phaseCounter - 14 : BattleEngine.phaseCounter - 398 - 14) < 150) {
            GameScreens.drawPanel(82, 17, 156, 157, 664482, true);
            Car.uiSprites.model.drawPaletted(GameState2.screenGraphics, 89, 0, 74, 17, 0, 0);
            int rowY = 45;
            String label;
            int badgeX;
            int textX = (badgeX = 320 - (measureText(label = GameState2.hLabels[side].toUpperCase(), 2) + 13 + measureText(GameState2.labelArray[side], 2) + 25) >> 1) + 13 + 5;
            int labelX = textX;
            int spareX = textX;
            int nameX = textX;
            GameState2.drawBorderedFrame(side, badgeX, 21);
            int teamNameX = nameX + (GameState2.drawText(GameState2.screenGraphics, label.toUpperCase(), labelX, 23, 1, 1, 0) + 5);
            GameState2.drawText(GameState2.screenGraphics, GameState2.labelArray[side], teamNameX, 23, 1, 1, 0);

            for(int index = 0; index < 11; ++index) {
               Unit player = BattleEngine.instances[side].units[index];
               GameState2.drawText(GameState2.screenGraphics, getStringAt(502 + player.group) + getStringAt(927) + GameState2.nameTable[side][index].toUpperCase(), 115, rowY, 2, 1, 0);
               rowY += 11;
            }
         } else {
            if (BattleEngine.instances[side].formationIndex == 21) {
               GameScreens.setCameraBounds(0, 58, 180, 128);
            } else {
               GameScreens.setCameraBounds(-18, 58, 210, 128);
            }

            GameState2.screenGraphics.setClip(0, 0, 320, 224);
            GameState2.drawGradientBar(GameState2.screenGraphics, 89, 42, 72, 166, 173, 2105637, 149994, 1);
            Car.bustSet.model.drawPaletted(GameState2.screenGraphics, 8, 0, 160, 42, 0, 0);
         }

         int textY = 190 - (GameState2.bitmapBytes[2] - GameState2.pixelBytes[2] >> 1) - 1;
         if (step >= 0 && step < 30) {
            GameState2.drawText(GameState2.screenGraphics, GameState2.hLabels[side].toUpperCase(), 109, textY, 2, 1, 0);
         } else if (step >= 30 && step < 60) {
            GameState2.drawText(GameState2.screenGraphics, getStringAt(498) + ": " + GameState2.labelArray[side], 109, textY, 2, 1, 0);
         } else if (step >= 60 && step < 90) {
            GameState2.drawText(GameState2.screenGraphics, getStringAt(339) + ": ", 109, textY, 2, 1, 0);
            GameState2.drawText(GameState2.screenGraphics, getStringAt(340 + tierForLevel(GameState2.cardImages[side][6], 6)), 109, textY + GameState2.bitmapBytes[2], 2, 1, 0);
         } else if (step >= 91 && step < 150) {
            GameState2.drawText(GameState2.screenGraphics, getStringAt(344 + tierForLevel(GameState2.cardImages[side][7], 7)), 109, textY, 2, 1, 0);
         }

         if (step >= 150) {
            Car.uiSprites.model.drawPaletted(GameState2.screenGraphics, 89, 0, 74, 17, 0, 0);
            int badgeX;
            int textX = (badgeX = 320 - (measureText(GameState2.hLabels[side].toUpperCase(), 2) + 13 + measureText(GameState2.labelArray[side], 2) + 25) >> 1) + 13 + 5;
            int labelX = textX;
            int spareX = textX;
            int nameX = textX;
            GameState2.drawBorderedFrame(side, badgeX, 20);
            int teamNameX = nameX + (GameState2.drawText(GameState2.screenGraphics, GameState2.hLabels[side].toUpperCase(), labelX, 23, 1, 1, 0) + 5);
            GameState2.drawText(GameState2.screenGraphics, GameState2.labelArray[side], teamNameX, 23, 1, 1, 0);

            for(int index = 0; index < 11; ++index) {
               Unit player;
               int column = -16 + ((player = BattleEngine.instances[side].units[index]).slotX + 16) / 2;
               int shown = step < 150 ? -1 : (step - 150) / 20;
               GameScreens.updateCamera(-(column << 5), player.slotY << 5);
               if (index == 0) {
                  GameState2.cnCount -= 14;
               }

               if (player.group == 3 || player.group == 2) {
                  GameState2.cnCount -= 10;
               }

               if (index <= shown) {
                  GameState2.drawButton(72 + GameState2.cmCount, GameState2.cnCount - 1, player.group, shown == index, (step - 150) % 20 == 0);
                  if (GameState2.difficulty == 4) {
                     GameState2.drawText(GameState2.screenGraphics, truncateWithDots(GameState2.nameTable[side][index], 5), 72 + GameState2.cmCount, GameState2.cnCount + 8 - 1, 2, 2, 0);
                  } else {
                     GameState2.drawText(GameState2.screenGraphics, truncateWithDots(GameState2.nameTable[side][index], 7), 72 + GameState2.cmCount, GameState2.cnCount + 8 - 1, 2, 2, 0);
                  }
               }

               if (shown == index) {
                  GameState2.drawText(GameState2.screenGraphics, getStringAt(502 + player.group) + getStringAt(927) + GameState2.nameTable[side][index], 109, textY, 2, 1, 0);
               }
            }
         }

         if (BattleEngine.phase - 15 > 0 && step < 384) {
            GameState2.drawBorderedFrame(side, 81, textY - 1);
            GameState2.drawIcon(35, 183 - GameState2.clipHeight + 14, 0);
         }

      }
   }

   public static void resetCounter(int value) {
      counter = 0;
   }

   public static void resetState(int value) {
      resetValue = 2;
   }

   public static void setScrollOffset(int offset) {
      GameState2.scrollOffset2 = offset;
   }

   // lines are separated by '^'
   public static int countLines(String text) {
      int lines = 1;

      int pos;
      for(pos = -1; (pos = text.indexOf(94, pos + 1)) >= 0; ++lines) {
      }

      return lines;
   }

   public static void drawStatusLine() {
      GameState2.drawBars(textMode < 2 ? 334 : 335, false, false, true);
      if (++iconCycle > 15) {
         iconCycle = 0;
      }

      String message = BattleEngine.messageIndex < 0 ? "" : GameState2.getStringAt(BattleEngine.messageIndex);
      if (!BattleEngine.hasCoach) {
         message = GameState2.getStringAt(861);
      }

      String wrapped;
      int lineCount;
      int height = (lineCount = countLines(wrapped = GameScreens.truncateText(message, 17, 303)) + 1) * GameState2.bitmapBytes[2];
      barShift = 184 - height - (GameState2.loadProgress + GameState2.bgOffset);
      barShift = 201 - GameState2.bgOffset - barShift;
      if (GameState2.scrollX < 44) {
         GameScreens.drawTimedBanner(184 - height, height, 50);
         if (GameState2.scrollX >= 44) {
            GameState2.scrollX = 43;
         }
      }

      GameState2.drawWrappedText(wrapped, 160, 184 - height + 4, 8, 1, 2, 1, -1);
      if (BattleEngine.isLocked() && BattleEngine.stageId != 44) {
         GameState2.drawText(GameState2.screenGraphics, getStringAt(886), 160, 56, 0, 18, 0);
      }

   }

   public static void updateHint() {
      if (BattleEngine.phase == 15 || BattleEngine.phase == 18) {
         GameState2.drawTopBar(-1, true);
      } else if (BattleEngine.phase == 16) {
         GameState2.drawTopBar(-1, false);
      }

   }

   public static void drawProgressBar() {
      if (!GameState2.paused) {
         int offset = 0;
         if (GameState2.gameMode == 6) {
            offset = barShift;
         }

         pendingSlide = (BattleEngine.phase == 0 && GameState2.difficulty != 99 || BattleEngine.cameraLocked) && (Unit.holder == null || Unit.holder == Unit.controlled || Unit.holder.status == 0) && Unit.activePlayer != null && Unit.activePlayer.canShoot() && Unit.spreadMin != Unit.spreadMax;
         if (GameState2.gameMode == 6 && BattleEngine.stageId != 11 && BattleEngine.stageId != 29) {
            pendingSlide = false;
         }

         if (!pendingSlide) {
            if (BattleEngine.phase == 0) {
               slideOpen = true;
               GameState2.chCount = GameState2.cvCount + 33;
            }

         } else {
            int barHeight = GameState2.settings.frameHeights[2] - 2;
            gaugeLen = 67;
            if (BattleEngine.lobEnabled && BattleEngine.showBench) {
               gaugeLen -= 26;
            }

            int range;
            if ((range = Unit.spreadMax - Unit.spreadMin) == 0) {
               range = 1;
            }

            int windowLen = 18944 * gaugeLen / range;
            int start = GameState2.cvCount + (-9216 - Unit.spreadMin) * gaugeLen / range;
            if (BattleEngine.lobEnabled && BattleEngine.showBench) {
               start += 13;
            }

            int length = start + windowLen <= GameState2.cvCount + 67 ? windowLen : GameState2.cvCount + 67 - start;
            if (start < GameState2.cvCount) {
               length = start + length - GameState2.cvCount;
               start = GameState2.cvCount;
            }

            int shownLength = length < 2 ? 2 : length;
            int shownStart = start - GameState2.cvCount > 67 ? 67 + GameState2.cvCount : start;
            GameState2.screenGraphics.setClip(GameState2.cvCount, GameState2.cwCount - offset, GameState2.settings.frameWidths[2], GameState2.settings.frameHeights[2]);
            GameState2.settings.drawImage(GameState2.screenGraphics, 2, GameState2.cvCount, GameState2.cwCount - offset, 0);
            GameState2.screenGraphics.setClip(0, 0, 320, 224);
            GameState2.screenGraphics.setColor(0);
            int leftWidth = shownStart - GameState2.cvCount - 1;
            int rightStart = shownStart + shownLength;
            gaugeLeft = leftWidth;
            gaugeRight = rightStart;
            int rightWidth = GameState2.cvCount + GameState2.settings.frameWidths[2] - (shownStart + shownLength + 1);
            GameState2.screenGraphics.fillRect(GameState2.cvCount + 1, GameState2.cwCount + 1 - offset, leftWidth, barHeight);
            GameState2.screenGraphics.fillRect(rightStart, GameState2.cwCount + 1 - offset, rightWidth, barHeight);
            byte knobWidth = GameState2.settings.frameWidths[4];
            int knobX = GameState2.chCount - (knobWidth + 1) / 2;
            GameState2.settings.drawImage(GameState2.screenGraphics, 4, knobX, GameState2.cwCount - offset, 0);
            if (Unit.kickState != 3 && Unit.activePlayer.aiState != 4 && Car.state != 2 && Car.state != 9 && (Unit.activePlayer == null || Unit.activePlayer.action != 4) || BattleEngine.phase != 0 && BattleEngine.subPhase != 10) {
               int speed = 6;
               if (BattleEngine.phase == 7) {
                  speed = 9 - Unit.activePlayer.getSkill(14) / 10 + 3;
               } else if (BattleEngine.phase == 8) {
                  speed = 9 - Unit.activePlayer.getSkill(17) / 10 + 3;
               }

               if ((GameState2.chCount += slideOpen ? speed : -speed) >= GameState2.cvCount + 67) {
                  GameState2.chCount = GameState2.cvCount + 67;
                  slideOpen = false;
                  return;
               }

               if (GameState2.chCount <= GameState2.cvCount) {
                  GameState2.chCount = GameState2.cvCount;
                  slideOpen = true;
               }
            }

         }
      }
   }

   private static void drawHeaderIcons() {
      if (BattleEngine.actionSideRef.controlMode == 0 || GameState2.gameMode == 13 && BattleEngine.focusUnit == Unit.controlled) {
         int[] messageIds = new int[]{0, 0, 0, 0};
         int count = 0;
         switch (BattleEngine.subPhase) {
            case 5:
               if (BattleEngine.lobEnabled) {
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
               if (BattleEngine.lobEnabled) {
                  ++count;
                  messageIds[2] = 578;
               } else if (BattleEngine.focusIndex != -1) {
                  drawEntity(BattleEngine.currentArmy.units[BattleEngine.focusIndex], true);
                  BattleEngine.focusIndex = -1;
               }
               break;
            case 9:
               ++count;
               messageIds[0] = 579;
               ++count;
               messageIds[1] = 577;
         }

         if (count > 0) {
            GameState2.drawText(GameState2.screenGraphics, getStringAt(533), 7, 188 - (count + 1) * 10, 2, 1, GameState2.highScore == 1 ? 9 : 1);

            for(int line = 0; line < count; ++line) {
               GameState2.drawText(GameState2.screenGraphics, getStringAt(messageIds[line]), 7, 188 + (line - count) * 10, 2, 1, GameState2.highScore == 1 ? 9 : 1);
            }

            GameState2.buttonLabel = GameState2.getStringAt(586);
            GameScreens.drawTicker();
         }

      }
   }


    public static void refreshOverlay() {
        if (overlayDirty) {
            Car.cursor.screenX = cuCount;
            Car.cursor.screenY = cxCount;
            Car.cursor.paint(screenGraphics, cameraX, cameraY);
            Car.cursor.advance();
            boolean coveredByGoal = cursorWorldX < -118528 && cursorWorldY > -34816 && cursorWorldY < 13824;
            if (coveredByGoal) {
                System.out.println("cursor_covered_by_goal");
                for (int i = 0; i < Car.spriteCount; i++) {
                    Car a = Car.sprites[i];
                    if (a.kind == 3 || a.kind == 17) {
                        a.paint(screenGraphics, cameraX, cameraY);
                    }
                }
            }
            overlayDirty = false;
        }
    }

    private static String truncateWithDots(String s, int width) {
        if (s.length() <= width) {
            return s;
        }
        if (s.substring(width - 2, width - 1).equals(" ")) {
            return new StringBuffer().append(s.substring(0, width - 2)).append(".").toString();
        }
        return new StringBuffer().append(s.substring(0, width - 1)).append(".").toString();
    }

    public static int charToGlyphIndex(char ch) {
        if (ch >= 'A' && ch <= 'Z') {
            return ch - 65 + maxRows;
        } else if (ch >= 'a' && ch <= 'z') {
            return ch - 97 + maxCols;
        } else if (ch >= '0' && ch <= '9') {
            return ch - 48 + maxSlots;
        } else {
            return "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789,.;:!?+-/>\"'%#*()=\u00a9@\u00c0\u00c1\u00c2\u00c3\u00c4\u00c5\u00c6\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d9\u00da\u00db\u00dc\u00e0\u00e1\u00e2\u00e3\u00e4\u00e6\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f1\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00fc\u00a1\u00bf\u00df\u06ff\u011e\u0130\u015e\u011f\u0131\u015f\u0104\u0106\u0118\u0141\u0143\u015a\u0179\u017b\u0105\u0107\u0119\u0142\u0144\u015b\u017a\u017c\u010c\u010e\u011a\u0147\u0158\u0160\u0164\u016e\u00dd\u017d\u010d\u010f\u011b\u0148\u0159\u0161\u0165\u016f\u00fd\u017e\u00ba\u00b0\u00a5\u0130&"
                    .indexOf(ch);
        }
    }

    private static char glyphIndexToChar(int index) {
        return index == 250 ? ' ' : "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789,.;:!?+-/>\"'%#*()=\u00a9@\u00c0\u00c1\u00c2\u00c3\u00c4\u00c5\u00c6\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d9\u00da\u00db\u00dc\u00e0\u00e1\u00e2\u00e3\u00e4\u00e6\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f1\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00fc\u00a1\u00bf\u00df\u06ff\u011e\u0130\u015e\u011f\u0131\u015f\u0104\u0106\u0118\u0141\u0143\u015a\u0179\u017b\u0105\u0107\u0119\u0142\u0144\u015b\u017a\u017c\u010c\u010e\u011a\u0147\u0158\u0160\u0164\u016e\u00dd\u017d\u010d\u010f\u011b\u0148\u0159\u0161\u0165\u016f\u00fd\u017e\u00ba\u00b0\u00a5\u0130&"
                .charAt(index);
    }

    public static int measureText(String text, int fontIndex) {
        int sum = 0;
        int len = text.length();
        SpriteSheet g = SpriteSheet.sheets[fontIndex + 20];
        for (int i = 0; i < len; i++) {
            char ch = text.charAt(i);
            int idx = charToGlyphIndex(ch);
            if (idx == -1) {
                sum += 4 + keyTable[fontIndex];
            } else {
                sum += getGlyphWidth(g, idx) + keyTable[fontIndex];
            }
        }
        return sum - keyTable[fontIndex];
    }

    public static int getGlyphWidth(SpriteSheet g, int index) {
        return g.partData[(index << 2) + 2];
    }

    private static void drawCountdown() {
        Car a = Car.countdownActor;
        if (BattleEngine.phase == 13 && !countdownStarted) {
            a.setSegment(highScore + 1, true);
            countdownStarted = true;
            selectedCount = 100;
        }
        if (selectedCount-- > 0) {
            if (a.pathIndex == 0) {
                drawDivider(screenGraphics, 0, 21, 320, 1, 20, 1);
                String text = new StringBuffer().append(getStringAt(367 + modeIndex)).append(" ").append(getStringAt(356)).toString();
                drawText(screenGraphics, text, 160, 34, 1, 18, 1);
            } else {
                drawDivider(screenGraphics, 0, 177, 320, 1, 20, 1);
                SpriteSheet.sheets[14].drawPaletted(screenGraphics, highScore + 1, 0, 20, 180, 0, 0);
                drawText(screenGraphics, getStringAt(382 + highScore), 34, 189, 1, 17, 1);
                SpriteSheet.sheets[14].drawPaletted(screenGraphics, 0, 0, 138, 180, 0, 0);
                drawText(screenGraphics, new StringBuffer().append("").append(pixelY).append(" ").append(getStringAt(385)).toString(), 152, 189, 1, 17, 1);
                SpriteSheet.sheets[14].drawPaletted(screenGraphics, 5, 0, 270, 180, 0, 0);
                drawText(screenGraphics, new StringBuffer().append(cBCount).append("").toString(), 282 + (cBCount > 9 ? 0 : 4), 189, 1, 17, 1);
                int w = drawText(screenGraphics, "C", 307, 189, 1, 20, 1);
                screenGraphics.setColor(16777215);
                screenGraphics.fillArc(307 - w - 7, 183, 4, 4, 0, 360);
                screenGraphics.setColor(12, 15, 205);
                screenGraphics.drawLine(307 - w - 6, 185, 307 - w - 5, 185);
            }
        }
    }

    private static boolean isSendBlocked() {
        return !(gameState == 4 && (BattleEngine.phase == 0 || BattleEngine.subPhase == 11
                || BattleEngine.phase == 1 && BattleEngine.subPhase == 0 && BattleEngine.phaseCounter <= 14));
    }

    private static void resetSendHeader() {
        if (isSendBlocked()) {
            return;
        }
        cLIndex = 3;
        hitTable[1] = (short) cameraX;
        hitTable[2] = (short) cameraY;
    }

    public static void enqueueCommand(int id, int x1, int y1, boolean visible, boolean opaque, int a, int b) {
        if (isSendBlocked()) {
            return;
        }
        hitTable[cLIndex++] = (short) ((id << 8) + b);
        hitTable[cLIndex++] = (short) ((x1 << 1) + (visible ? 1 : 0));
        hitTable[cLIndex++] = (short) ((y1 << 1) + (opaque ? 1 : 0));
        hitTable[cLIndex++] = (short) a;
    }

    // Appends the packet being built to the ring buffer, dropping the oldest packets until it fits.
    private static void commitQueue() {
        if (isSendBlocked()) {
            return;
        }
        int freeBytes;
        if (minTick >= maxTick && isFull) {
            freeBytes = minTick - maxTick;
        } else {
            freeBytes = 8600 - maxTick + minTick;
        }
        cLIndex++;
        while (freeBytes <= cLIndex) {
            freeBytes += iTable[minTick];
            if ((minTick += iTable[minTick]) >= 8600) {
                minTick -= 8600;
            }
        }
        hitTable[0] = (short) cLIndex;
        hitTable[cLIndex - 1] = (short) cLIndex;
        if (maxTick + cLIndex < 8600) {
            System.arraycopy(hitTable, 0, iTable, maxTick, cLIndex);
            maxTick += cLIndex;
        } else {
            int firstPart = 8600 - maxTick;
            System.arraycopy(hitTable, 0, iTable, maxTick, firstPart);
            System.arraycopy(hitTable, firstPart, iTable, 0, cLIndex - firstPart);
            maxTick = cLIndex - firstPart;
        }
        isFull = true;
    }

    public static boolean receivePacket(int r) {
        try {
            if (!isClosing && !isOpening && !testFlagFor(68, 0) && !hasFlagIn(68, 0)) {
                return false;
            }
            if (isOpening) {
                isOpening = false;
            }
            if (!isClosing && (testFlagFor(4, 0) || hasFlagIn(4, 0)) || isClosing) {
                if (currentTick == maxTick) {
                    isClosing = false;
                    return true;
                }
                if ((cLIndex = iTable[currentTick]) > hitTable.length) {
                    hitTable = new short[cLIndex];
                }
                cPIndex++;
                if (currentTick + cLIndex < 8600) {
                    System.arraycopy(iTable, currentTick, hitTable, 0, cLIndex);
                } else {
                    int c = 8600 - currentTick;
                    System.arraycopy(iTable, currentTick, hitTable, 0, c);
                    System.arraycopy(iTable, 0, hitTable, c, cLIndex - c);
                }
                if ((currentTick += cLIndex) >= 8600) {
                    currentTick -= 8600;
                }
            } else if (!isClosing && (testFlagFor(64, 0) || hasFlagIn(64, 0))) {
                if (currentTick == minTick) {
                    return false;
                }
                if (cPIndex <= 0) {
                    return false;
                }
                cPIndex--;
                int i = currentTick - 1;
                if (i < 0) {
                    i += 8600;
                }
                cLIndex = iTable[i];
                if (currentTick - cLIndex >= 0) {
                    System.arraycopy(iTable, currentTick - cLIndex, hitTable, 0, cLIndex);
                } else {
                    System.arraycopy(iTable, 0, hitTable, cLIndex - currentTick, currentTick);
                    System.arraycopy(iTable, 8600 - (cLIndex - currentTick), hitTable, 0, cLIndex - currentTick);
                }
                if ((currentTick -= cLIndex) < 0) {
                    currentTick += 8600;
                }
            }
            redrawView(hitTable[1], hitTable[2]);
            for (int i = 3; i < cLIndex - 1; i += 4) {
                int kind = hitTable[i] >> 8;
                int index = hitTable[i] & 255;
                int sx = hitTable[i + 1] >> 1;
                int sy = hitTable[i + 2] >> 1;
                boolean flipX = (hitTable[i + 1] & 1) == 1;
                boolean flipY = (hitTable[i + 2] & 1) == 1;
                short frame = hitTable[i + 3];
                if (kind == 0 || kind == 1 || kind == 15) {
                    Unit.noteMove(sx, sy);
                }
                SpriteSheet.sheets[kind].drawWithPalette(screenGraphics, sx, sy, flipX, flipY, frame, index);
            }
        } catch (Exception exc) {
        }
        return false;
    }

    /**
     * Redraws whatever packet is held in hitTable without moving the play position (the
     * fast-forward passes that skip the full redraw). It relies on cLIndex still matching that
     * packet.
     */
    public static void drawCachedFrame() {
        // Each command is four shorts: sprite and palette, x with flip bit, y with flip bit, frame.
        redrawView(hitTable[1], hitTable[2]);
        for (int i = 3; i < cLIndex - 1; i += 4) {
            int spriteIndex = (hitTable[i]) >> 8;
            int palette = (hitTable[i]) & 0xFF;
            int drawX = (hitTable[i + 1]) >> 1;
            int drawY = (hitTable[i + 2]) >> 1;
            boolean flipX = ((hitTable[i + 1]) & 0x1) == 0x1;
            boolean flipY = ((hitTable[i + 2]) & 0x1) == 0x1;
            short frameId = (hitTable[i + 3]);
            SpriteSheet.sheets[spriteIndex].drawWithPalette(screenGraphics, drawX, drawY, flipX, flipY, frameId, palette);
        }
    }

    static void resetAllInput() {
        for (int i = 0; i < cRIndex; i++) {
            flagsPrimary[i] = 0;
            flagsSecondary[i] = 0;
            flagsTertiary[i] = 0;
            gFlags[i] = 0;
            hFlags[i] = 0;
            flagsQuaternary[i] = 0;
        }
        cSIndex = 0;
        for (int i = 0; i < 6; i++) {
            jValues[i] = 0;
            cTimes[i] = 0;
        }
        bFlag = 0;
        cFlag = 0;
    }

    static void clearInputArrays() {
        for (int i = 0; i < cRIndex; i++) {
            flagsPrimary[i] = 0;
            flagsSecondary[i] = 0;
            flagsTertiary[i] = 0;
            gFlags[i] = 0;
            hFlags[i] = 0;
            flagsQuaternary[i] = 0;
        }
        cSIndex = 0;
    }

    static boolean pushKeyEvent(int ev) {
        if ((cFlag + 1) % 6 == bFlag) {
            return false;
        }
        jValues[cFlag] = ev;
        cFlag = (byte) ((cFlag + 1) % 6);
        return true;
    }

    private static int pollKeyEvent() {
        if (cFlag == bFlag) {
            return cSIndex;
        }
        int ev = jValues[bFlag];
        bFlag = (byte) ((bFlag + 1) % 6);
        return ev;
    }

    public static void updateKeyState() {
        int cur = pollKeyEvent();
        flagsSecondary[0] = ~flagsPrimary[0] & cur;
        flagsTertiary[0] = flagsPrimary[0] & ~cur;
        flagsPrimary[0] = cur;
        flagsQuaternary[0]++;
        for (int i = 0; i < cRIndex; i++) {
            if (i == 1) {
                continue;
            }
            if (flagsSecondary[i] != 0) {
                if (hFlags[i] == 0 || (flagsSecondary[i] != 256 || flagsQuaternary[i] >= 16) && flagsQuaternary[i] >= 10
                        || hFlags[i] != flagsSecondary[i]) {
                    flagsQuaternary[i] = 0;
                    gFlags[i] = 0;
                    hFlags[i] = flagsSecondary[i];
                } else {
                    gFlags[i] = flagsSecondary[i];
                    hFlags[i] = 0;
                }
            } else if (gFlags[i] != 0) {
                gFlags[i] = 0;
            }
        }
    }

    public static long timeSince(int slot, int mode) {
        return elapsedTime - (mode == 0 ? keyTimes[floorLog2(slot)] : frameTimes[floorLog2(slot)]);
    }

    /** Maps an LCDUI key code to an internal key mask. */
    public static int keyCodeToMask(int keyCode) {
        int mask;
        switch (keyCode) {
            case -16:
            case 42:
                mask = 2048;
                break;
            case -7:
                mask = 4096;
                break;
            case -6:
                mask = 8192;
                break;
            case -5:
                mask = 256;
                break;
            case -4:
                mask = 32768;
                break;
            case -3:
                mask = 131072;
                break;
            case -2:
                mask = 65536;
                break;
            case -1:
                mask = 16384;
                break;
            case 35:
                mask = 512;
                break;
            case 48:
                mask = 1024;
                break;
            case 49:
                mask = 128;
                break;
            case 50:
                mask = 1;
                break;
            case 51:
                mask = 2;
                break;
            case 52:
                mask = 64;
                break;
            case 53:
                mask = 256;
                break;
            case 54:
                mask = 4;
                break;
            case 55:
                mask = 32;
                break;
            case 56:
                mask = 16;
                break;
            case 57:
                mask = 8;
                break;
            default:
                mask = 0;
                break;
        }
        return mask;
    }

    public static void updateColors() {
        eCIndex = pData[0] == -1 || pData[0] == -2 ? 16777215
                : SpriteSheet.paletteTable[pData[0]][3] & 16777215;
        eUIndex = lTable[pData[0]];
        flIndex = adData[0] == -1 || adData[0] == -2 ? 16777215
                : SpriteSheet.paletteTable[adData[0]][3] & 16777215;
        eVIndex = lTable[adData[0]];
        if (eCIndex == flIndex && eCIndex != 16777215) {
            flIndex = SpriteSheet.paletteTable[adData[1]][3] & 16777215;
            eVIndex = lTable[adData[1]];
        }
    }

    public static void drawRadar() {
        if (isVisible) {
            screenGraphics.setColor(Integer.MAX_VALUE);
            screenGraphics.setClip(0, 0, 320, 224);
            if (cursorImage == null) {
                int[] px = new int[counterC * counterD];
                for (int i = 0; i < px.length; i++) {
                    px[i] = 1342177280;
                }
                cursorImage = Image.createRGBImage(px, counterC, counterD, true);
            }
            screenGraphics.drawImage(cursorImage, counterY - counterA, counterZ - counterB, 0);
            screenGraphics.drawRect(counterY - counterA, counterZ - counterB, counterC, counterD);
            screenGraphics.drawLine(counterY, counterZ - counterB, counterY, counterZ + counterB);
            screenGraphics.drawRect(counterY - counterA, counterZ - (counterF >> 1), counterE, counterF);
            screenGraphics.drawRect(counterY + counterA - counterE, counterZ - (counterF >> 1), counterE, counterF);
            screenGraphics.drawArc(counterY - 10, counterZ - 10, 20, 20, 0, 360);
        }
        for (int i = 0; i < 2; i++) {
            int s = (int) (elapsedTime >> 3) & 1 ^ i;
            BattleEngine g = BattleEngine.instances[s];
            int fill = s == 0 ? eCIndex : flIndex;
            int edge = s == 0 ? eUIndex : eVIndex;
            for (int m = 0; m < 11; m++) {
                if (gameMode != 2 || s != 1 || m == 0) {
                    if (highScore == 1 && edge == 11184810) {
                        edge = 11141120;
                    }
                    Unit e = g.units[m];
                    Car eb = e;
                    if (e.status != 0 || eb == null) {
                        continue;
                    }
                    int px = counterY + (eb.worldX >> 8) / counterX - 1;
                    int py = counterZ + (eb.worldY >> 8) / counterX - 1;
                    if (isVisible) {
                        screenGraphics.setColor(edge);
                        screenGraphics.drawRect(px - 1, py - 1, 3, 3);
                        screenGraphics.setColor(fill);
                        screenGraphics.fillRect(px, py, 2, 2);
                    }
                }
            }
        }
        if (blinkPhase) {
            blinkPhase = false;
            screenGraphics.setColor(16768134);
        } else {
            blinkPhase = true;
            screenGraphics.setColor(15310398);
        }
        Car player = Car.playerCar;
        Car focusEnt = null;
        int px2 = counterY + (player.worldX >> 8) / counterX - 1;
        int py2 = counterZ + (player.worldY >> 8) / counterX - 1;
        if (isVisible) {
            screenGraphics.fillRect(px2, py2, 4, 4);
            screenGraphics.setColor(13193474);
            screenGraphics.drawRect(px2 - 1, py2 - 1, 5, 5);
        }
        if (gameMode == 13) {
            if (Unit.trackedPlayer != null && Unit.trackedPlayer.status == 0) {
                focusEnt = Unit.trackedPlayer;
            }
        } else if (BattleEngine.focusUnit != null) {
            focusEnt = BattleEngine.focusUnit;
        }
        if (focusEnt != null) {
            if (blinkPhase) {
                screenGraphics.setColor(4494062);
            } else {
                screenGraphics.setColor(4486894);
            }
            px2 = counterY + (focusEnt.worldX >> 8) / counterX - 1;
            py2 = counterZ + (focusEnt.worldY >> 8) / counterX - 1;
            if (isVisible) {
                screenGraphics.fillRect(px2, py2, 4, 4);
                screenGraphics.setColor(20172);
                screenGraphics.drawRect(px2 - 1, py2 - 1, 5, 5);
            }
        }
    }

    public static short readShortBE(byte[] data, int offset) {
        return (short) ((data[offset] & 255) << 8 | data[offset + 1] & 255);
    }

    public static short readShortLE(byte[] data, int offset) {
        return (short) ((data[offset + 1] & 255) << 8 | data[offset] & 255);
    }

    public static int floorLog2(int v) {
        int shift;
        int bit = 256;
        int pos = 0;
        if (v >= 65536) {
            pos = 16;
            bit = 16777216;
        }
        if (v >= bit) {
            pos += 8;
            shift = bit << 4;
        } else {
            shift = bit >> 4;
        }
        if (v >= shift) {
            pos += 4;
            bit = shift << 2;
        } else {
            bit = shift >> 2;
        }
        if (v >= bit) {
            pos += 2;
            shift = bit << 1;
        } else {
            shift = bit >> 1;
        }
        if (v >= shift) {
            pos++;
        }
        return pos;
    }

    public static int clamp(int v, int min, int max) {
        return v > max ? max : v < min ? min : v;
    }

    public static int randomRange(int min, int max) {
        if (max == min) {
            return min;
        }
        if (max < min) {
            int t = min;
            min = max;
            max = t;
        }
        return Math.abs(random.nextInt()) % (max - min + 1) + min;
    }

    public static int powerOfTen(int digits, int n) {
        int v = 1;
        for (int i = 0; i < n; i++) {
            v *= 10;
        }
        return v;
    }

    // Integer approximation of the Euclidean length of (dx, dy).
    public static int approxDistance(int dx, int dy) {
        int a = 0;
        int b = 0;
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        if (dx > dy) {
            a = dy;
            b = dx;
        } else {
            a = dx;
            b = dy;
        }
        return b + a - (a >> 1) - (a >> 2) + (a >> 3);
    }

    public static int approxMagnitude(int dx, int dy) {
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        int a;
        int b;
        if (dx < dy) {
            a = dx;
            b = dy;
        } else {
            a = dy;
            b = dx;
        }
        return ((b << 8) + (b << 3) - (b << 4) - (b << 1) + (a << 7) - (a << 5) + (a << 3) - (a << 1)) >> 8;
    }

	 public static int distance(final int n, final int n2) {
	        int i = n;
	        int j = n2;
	        if (i < 0) {
	            i = -i;
	        }
	        if (j < 0) {
	            j = -j;
	        }
	        return fixedSqrt((i >> 8) * i + (j >> 8) * j);
	    }
	    
	    public static int perspectiveDistance(final int n, final int n2) {
	        return approxDistance((n2 * 817 / 672 + n * 1345 / 1056), n2 * 271 / 672 + n * -449 / 1056 + (n2 * 271 / 672 + n * -449 / 1056 >> 1) + (n2 * 271 / 672 + n * -449 / 1056 >> 2));
	    }
	    
	    // Distance from point (n, n2) to the line through (n3, n4) and (n5, n6)
	    public static int distanceToLine(final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
	        final int n7 = n6 - n4;
	        final int n8 = n3 - n5;
	        final int n9 = n5 * n4 - n3 * n6;
	        if (n7 == 0 && n8 == 0) {
	            return approxDistance(n3 - n, n4 - n2);
	        }
	        return Math.abs(n7 * n + n8 * n2 + n9) / approxDistance(n7, n8);
	    }
	    
	    // True if the projection of (n, n2) falls between the segment ends (n3, n4) and (n5, n6)
	    public static boolean projectsOntoSegment(final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
	        final int n7 = n3 - n5;
	        final int n8 = n4 - n6;
	        final int n9 = n5 * n - n3 * n + n6 * n2 - n4 * n2;
	        return n7 * n3 + n8 * n4 + n9 > 0 ^ n7 * n5 + n8 * n6 + n9 > 0;
	    }
	    
	    public static boolean isNearSegment(final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7) {
	        if ((n != n3 || n2 != n4) && (n != n5 || n2 != n6)) {
	            final int n8 = n3 - n5;
	            final int n9 = n4 - n6;
	            final int n10 = n5 * n - n3 * n + n6 * n2 - n4 * n2;
	            if (n8 * n3 + n9 * n4 + n10 > 0 ^ n8 * n5 + n9 * n6 + n10 > 0) {
	                if (Math.abs(-n9 * n + n8 * n2 + n5 * n4 - n3 * n6) <= n7 * approxDistance(n8, n9)) {
	                    return true;
	                }
	            }
	            return false;
	        }
	        return true;
	    }
	    
	    // Integer square root in 8.8 fixed point
	    public static int fixedSqrt(final int n) {
	        if (n <= 0) {
	            return 0;
	        }
	        int i = n;
	        int n3 = 0;
	        while (true) {
	            final int n4 = (i + (n / i << 8) >> 1);
	            int n5 = i - n4;
	            if (i < n4) {
	                n5 = n4 - i;
	            }
	            if (n5 < 256) {
	                break;
	            }
	            i = n4;
	        }
	        return i;
	    }
	    
	    public static void loadF7Table() {
	        try {
	            final DataInputStream inputStream = new DataInputStream("/f7".getClass().getResourceAsStream("/f7"));
	            GameState2.vertexBytes = new byte[67 * (GameState2.eWIndex = inputStream.readByte())];
	            inputStream.readFully(GameState2.vertexBytes);
	            inputStream.close();
	        }
	        catch (Exception ex) {}
	    }
	    
	    public static void incrementCounter(final int n, final int n2) {
	        ++GameState2.statTable[n][n2];
	    }
	    
	    public static void recordGoal(final int n) {
	        ++goalEventCount;
	        Unit scorer;
	        if (GameState2.difficulty == 99) {
	            scorer = BattleEngine.activeUnit;
	        }
	        else if (Unit.goalScorer != null) {
	            scorer = Unit.goalScorer;
	        }
	        else if (Unit.lastToucher != null && Unit.lastToucher.slot == 0 && Unit.previousToucher != null && Unit.previousToucher.team.side == n) {
	            scorer = Unit.previousToucher;
	        }
	        else {
	            scorer = Unit.lastToucher;
	        }
	        final int n2 = BattleEngine.currentArmy.actionCount + BattleEngine.active.actionCount - 1;
	        if (n2 >= 100) {
	            return;
	        }
	        GameState2.goalLog[6 * n2] = (byte)n;
	        GameState2.goalLog[6 * n2 + 2] = (byte)scorer.team.side;
	        if (GameState2.difficulty == 3 || GameState2.difficulty == 4) {
	            GameState2.goalLog[6 * n2 + 3] = (byte)(GameState2.cyCount + 90);
	        }
	        else if (GameState2.difficulty == 99) {
	            if (BattleEngine.isRetrying) {
	                GameState2.goalLog[6 * n2 + 3] = -2;
	            }
	            else {
	                GameState2.goalLog[6 * n2 + 3] = -1;
	            }
	        }
	        else {
	            GameState2.goalLog[6 * n2 + 3] = (byte)GameState2.cyCount;
	        }
	        GameState2.goalLog[6 * n2 + 4] = (byte)GameState2.czCount;
	        final int[] array = { 45, 90, 15, 30 };
	        if (GameState2.difficulty > 0 && GameState2.difficulty <= 4 && GameState2.cyCount >= array[GameState2.difficulty - 1]) {
	            GameState2.goalLog[6 * n2 + 3] = (byte)(array[GameState2.difficulty - 1] + ((GameState2.difficulty >= 3) ? 90 : 0));
	            GameState2.goalLog[6 * n2 + 4] = 0;
	        }
	        if (scorer.team.side == 0) {
	            GameState2.goalLog[6 * n2 + 5] = -1;
	            for (int index = 0; index < 21; ++index) {
	                if (GameState2.jLabels[scorer.slot] == GameState2.nameTable[0][index]) {
	                    GameState2.goalLog[6 * n2 + 1] = GameState2.lData[index * 35 + 0 + 30];
	                    if (GameState2.goalLog[6 * n2 + 3] != -1 && GameState2.goalLog[6 * n2 + 3] != -2 && GameState2.goalLog[6 * n2] == GameState2.goalLog[6 * n2 + 2]) {
	                        ++scorer.goals;
	                    }
	                }
	                if (Unit.assistProvider != null && GameState2.jLabels[Unit.assistProvider.slot] == GameState2.nameTable[0][index] && Unit.assistProvider != scorer) {
	                    GameState2.goalLog[6 * n2 + 5] = GameState2.lData[index * 35 + 0 + 30];
	                    ++Unit.assistProvider.assists;
	                }
	            }
	            if (GameState2.gameMode == 8) {
	                ++bonusGoalCount;
	            }
	        }
	        else {
	            GameState2.goalLog[6 * n2 + 1] = GameScreens.getPlayerRole(scorer);
	            if (GameState2.goalLog[6 * n2 + 3] != -1 && GameState2.goalLog[6 * n2 + 3] != -2 && GameState2.goalLog[6 * n2] == GameState2.goalLog[6 * n2 + 2]) {
	                ++scorer.goals;
	            }
	        }
	        // 2 = scorer's side leads, 1 = level, 0 = behind
	        BattleEngine.resultCode = ((scorer.team.side == 0) ? BattleEngine.currentArmy.actionCount : BattleEngine.active.actionCount) - ((scorer.team.side == 0) ? BattleEngine.active.actionCount : BattleEngine.currentArmy.actionCount) > 0 ? 2
	                : ((scorer.team.side == 0) ? BattleEngine.currentArmy.actionCount : BattleEngine.active.actionCount) - ((scorer.team.side == 0) ? BattleEngine.active.actionCount : BattleEngine.currentArmy.actionCount) == 0 ? 1 : 0;
	    }
	    
	    public static byte computeRequirementMask(final byte[] array) {
	        byte b = 0;
	        for (int i = 0; i <= 6; ++i) {
	            final int length = GameState2.eTable[i].length;
	            boolean b2 = true;
	            for (int j = 0; j < length; j += 2) {
	                if (array[GameState2.eTable[i][j]] < GameState2.eTable[i][j + 1]) {
	                    b2 = false;
	                }
	            }
	            if (b2) {
	                b |= (byte)(1 << i);
	            }
	        }
	        return b;
	    }
	    
	    public static void accumulateProgress() {
	        if (aiLevels[activeSide] >= 80) {
	            progressRemainder += 90;
	        }
	        else if (aiLevels[activeSide] >= 75) {
	            progressRemainder += 80;
	        }
	        else if (aiLevels[activeSide] >= 70) {
	            progressRemainder += 70;
	        }
	        else if (aiLevels[activeSide] >= 65) {
	            progressRemainder += 60;
	        }
	        else if (aiLevels[activeSide] >= 60) {
	            progressRemainder += 50;
	        }
	        else {
	            progressRemainder += 40;
	        }
	        if (activeSide == 1) {
	            progressRemainder <<= 1;
	        }
	        progressLevel += progressRemainder / 100;
	        progressRemainder %= 100;
	        if (progressLevel >= 255) {
	            progressLevel = 255;
	            progressRemainder = 0;
	        }
	        progressTicks = 0;
	    }
	    
	    public static void updateAiLevel() {
	        if (aiLevels[activeSide] < 55) {
	            aiSubMode = 1;
	        }
	        else if (aiLevels[activeSide] <= 60) {
	            aiSubMode = 2;
	        }
	        else if (aiLevels[activeSide] <= 65) {
	            aiSubMode = 3;
	        }
	        else {
	            aiSubMode = 4;
	        }
	    }
	    
	    public static void initSubstitutionPlan() {
	        aiSubDone = false;
	        Unit.subOutSlot = GameState2.mData[31];
	        switch (aiSubMode) {
	            case 0: {
	                aiSubChance = -1;
	                return;
	            }
	            case 1: {
	                aiSubChance = 50;
	                aiSubMinPeriod = 2;
	                return;
	            }
	            case 2: {
	                aiSubMinPeriod = 2;
	                aiSubChance = 100;
	                return;
	            }
	            case 3: {
	                aiSubMinPeriod = 2;
	                aiSubChance = 50;
	                if (!BattleEngine.currentArmy.sidelined[Unit.subOutSlot]) {
	                    GameScreens.movePlayer(0, Unit.subOutSlot, pickPlayerOfPosition(false, GameState2.mData[25]));
	                    return;
	                }
	                break;
	            }
	            case 4: {
	                aiSubChance = -1;
	                if (!BattleEngine.currentArmy.sidelined[Unit.subOutSlot]) {
	                    GameScreens.movePlayer(0, Unit.subOutSlot, pickPlayerOfPosition(false, GameState2.mData[25]));
	                }
	                break;
	            }
	            default: {
	                break;
	            }
	        }
	    }
	    
	    public static void runAiSubstitutions() {
	        if (GameActions.isCupMode() && BattleEngine.phase == 9 || BattleEngine.phase == 8) {
	            return;
	        }
	        int ad = -1;
	        int n = 85;
	        int n2 = 30;
	        for (int index = 0; index < 11; ++index) {
	            if (GameScreens.isInjured(BattleEngine.active.units[index])) {
	                ad = index;
	            }
	        }
	        if (ad != -1) {
	            n = 30;
	            n2 = 1;
	        }
	        if (BattleEngine.phase > 2 && BattleEngine.phase < 8 && GameState2.cyCount > n2 && randomRange(0, 99) > n) {
	            int slot = randomRange(1, 10);
	            if (BattleEngine.activeUnit != null && slot == BattleEngine.activeUnit.slot) {
	                slot = randomRange(1, 10);
	            }
	            if (ad != -1) {
	                slot = ad;
	            }
	            if (BattleEngine.activeUnit == null || slot != BattleEngine.activeUnit.slot) {
	                slotSearchWrapped = 0;
	                final int b = findSubstitute(11, BattleEngine.currentArmy.units[slot].group - 1, 1, false);
	                if (b != -1) {
	                    GameScreens.movePlayer(1, slot, b);
	                }
	            }
	        }
	        if (scoreValue != -1) {
	            if (scoreValue == 2) {
	                GameScreens.resetLineup(0);
	                GameScreens.resetLineup(1);
	            }
	            else {
	                GameScreens.resetLineup(scoreValue);
	            }
	        }
	    }
	    
	    public static void tryTacticalSubstitution() {
	        if (aiSubMode != 4 && aiSubMode != 0) {
	            boolean b = false;
	            if (BattleEngine.phase > 2 && BattleEngine.phase < 8 && matchEvent == 13 && playStopped && GameState2.difficulty >= aiSubMinPeriod) {
	                b = true;
	            }
	            if (b) {
	                int n = aiSubChance;
	                final byte b2 = GameState2.mData[25];
	                if (BattleEngine.currentArmy.actionCount == BattleEngine.active.actionCount) {
	                    n += 25;
	                }
	                else if (BattleEngine.currentArmy.actionCount > BattleEngine.active.actionCount) {
	                    if (b2 == 0 || b2 == 1) {
	                        n += 25;
	                    }
	                }
	                else if (BattleEngine.currentArmy.actionCount < BattleEngine.active.actionCount && (b2 == 2 || b2 == 1)) {
	                    n += 25;
	                }
	                slotSearchWrapped = 0;
	                if (forceSubstitution) {
	                    n = 100;
	                }
	                if (n > randomRange(0, 99)) {
	                    int n2;
	                    if (aiSubMode == 3) {
	                        n2 = findSubstitute(11, b2, 0, true);
	                    }
	                    else {
	                        n2 = pickPlayerOfPosition(true, GameState2.mData[25]);
	                        GameScreens.changeMode(1);
	                        aiModeChanged = true;
	                    }
	                    if (n2 != -1) {
	                        aiSubDone = true;
	                        GameScreens.movePlayer(0, Unit.subOutSlot, n2);
	                        substitutionMade = true;
	                        if (scoreValue == 0 || scoreValue == 2) {
	                            GameScreens.resetLineup(0);
	                            aiSubMode = 4;
	                        }
	                    }
	                }
	            }
	        }
	    }
	    
	    private static int pickPlayerOfPosition(final boolean b, final int n) {
	        // Only 10 outfield slots (1 to 10) fit. If none match, n2 stays -1 and -1 is returned.
	        final int[] array = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	        int n2 = -1;
	        for (int i = 1; i < 11; ++i) {
	            if (BattleEngine.currentArmy.units[i].group - 1 == n && (!b || BattleEngine.currentArmy.units[i].status == 0)) {
	                array[n2 + 1] = i;
	                ++n2;
	            }
	        }
	        return (n2 == -1) ? -1 : array[randomRange(0, n2)];
	    }
	    
	    private static int findSubstitute(final int n, final int n2, final int n3, final boolean b) {
	        int n4 = 0;
	        if (b) {
	            countEntries(0, n3);
	        }
	        else {
	            n4 = n3;
	        }
	        // The search walks upward from slot n until it reaches the reserved bound. The first
	        // time it does, it sets the wrapped flag and returns the search of a fallback position
	        // from 11 (2 or 0 fall back to 1, and 1 falls back to 0). On a second arrival it
	        // returns -1.
	        if (n == GameState2.cardCounts[n4]) {
	            if (slotSearchWrapped > 0) {
	                return -1;
	            }
	            slotSearchWrapped = 1;
	            if (n2 == 2 || n2 == 0) {
	                return findSubstitute(11, 1, n3, b);
	            }
	            else if (n2 == 1) {
	                return findSubstitute(11, 0, n3, b);
	            }
	            return -1;
	        }
	        final byte b2 = GameState2.lData[n3 * 1050 + n * 35 + 34];
	        if (!BattleEngine.instances[n3].sidelined[n] && (b2 & 1 << n2) != 0x0) {
	            return n;
	        }
	        return findSubstitute(n + 1, n2, n3, b);
	    }
	    
	    public static void generateCandidates() {
	        GameState2.cardIdList = new int[(randomRange(0, 99) > 20) ? 3 : 2];
	        GameState2.rankNames = new String[GameState2.cardIdList.length];
	        final byte b = GameState2.mData[30];
	        GameState2.cardIdList[0] = randomRange(GameState2.uTable[(b << 1) + 1] - 4, GameState2.uTable[(b << 1) + 1]);
	        GameState2.cardIdList[1] = randomRange(GameState2.uTable[(b << 1) + 1] - 4, GameState2.uTable[(b << 1) + 1]);
	        while (GameState2.cardIdList[1] == GameState2.cardIdList[0]) {
	            GameState2.cardIdList[1] = randomRange(GameState2.uTable[(b << 1) + 1] - 4, GameState2.uTable[(b << 1) + 1]);
	        }
	        GameState2.rankNames[0] = getCandidateName(GameState2.cardIdList[0]);
	        GameState2.rankNames[1] = getCandidateName(GameState2.cardIdList[1]);
	        if (GameState2.cardIdList.length == 3) {
	            GameState2.cardIdList[2] = randomRange(GameState2.uTable[(b << 1) + 1] - 9, GameState2.uTable[(b << 1) + 1] - 5);
	            GameState2.rankNames[2] = getCandidateName(GameState2.cardIdList[2]);
	        }
	    }
	    
	    private static String getCandidateName(final int n) {
	        final int n2 = 206 + n * 12;
	        final short c = readShortBE(GameState2.dataBlob, n2);
	        final byte b = GameState2.dataBlob[n2 + 2];
	        final String m = readText(n);
	        if (m.length() == 0) {
	            return GameActions.buildName(c, b);
	        }
	        return m;
	    }
	    
	    public static void resetCreatedPlayer() {
	        GameState2.infoText = "";
	        GameState2.detailText = "";
	        GameState2.mData = null;
	        aiLevels[0] = 0;
	        aiLevels[1] = 0;
	        GameState2.editCountDown = 0;
	        GameState2.pointList = new int[22];
	        GameState2.yValues = new int[30];
	        GameState2.editScroll = 0;
	    }
	    
	    public static void rollCreatedPlayerStats() {
	        final byte b = GameState2.mData[25];
	        GameState2.mData[0] = (byte)randomRange(GameState2.oTable[b << 1], GameState2.oTable[(b << 1) + 1]);
	        GameState2.mData[1] = (byte)randomRange(GameState2.pTable[b << 1], GameState2.pTable[(b << 1) + 1]);
	        GameState2.mData[2] = (byte)randomRange(GameState2.qTable[b << 1], GameState2.qTable[(b << 1) + 1]);
	        GameState2.mData[7] = (byte)randomRange(GameState2.rTable[b << 1], GameState2.rTable[(b << 1) + 1]);
	        GameState2.mData[10] = (byte)randomRange(GameState2.sTable[b << 1], GameState2.sTable[(b << 1) + 1]);
	        GameState2.mData[12] = (byte)randomRange(GameState2.tTable[b << 1], GameState2.tTable[(b << 1) + 1]);
	        GameState2.mData[9] = (byte)GameActions.calcStat9(GameState2.mData[7], GameState2.mData[0], GameState2.mData[1], GameState2.mData[25]);
	        GameState2.mData[4] = (byte)GameActions.calcStat4(GameState2.mData[2], GameState2.mData[0], GameState2.mData[1]);
	        GameState2.mData[5] = (byte)GameActions.calcStat5(GameState2.mData[0], GameState2.mData[2], GameState2.mData[10], GameState2.mData[25]);
	        GameState2.mData[6] = (byte)GameActions.calcStat6(GameState2.mData[10], GameState2.mData[0], GameState2.mData[1], GameState2.mData[25]);
	        GameState2.mData[8] = (byte)GameActions.calcStat8(GameState2.mData[7], GameState2.mData[9], GameState2.mData[25]);
	        GameState2.mData[13] = (byte)GameActions.calcStat13(GameState2.mData[12], GameState2.mData[10], GameState2.mData[7], GameState2.mData[25]);
	        GameState2.mData[3] = (byte)GameActions.calcStat3(GameState2.mData[2], GameState2.mData[0], GameState2.mData[9]);
	        GameState2.mData[11] = (byte)GameActions.calcStat11(GameState2.mData[10], GameState2.mData[12], GameState2.mData[25]);
	        GameState2.mData[14] = (byte)GameActions.calcStat14(GameState2.mData[0], GameState2.mData[1], GameState2.mData[4], GameState2.mData[7], GameState2.mData[10], GameState2.mData[13]);
	        GameState2.mData[15] = (byte)GameActions.calcStat15((int)GameState2.mData[10], (int)GameState2.mData[7]);
	        GameState2.mData[16] = (byte)GameActions.calcStat16(GameState2.mData[25], GameState2.mData[1], GameState2.mData[7]);
	        GameState2.mData[17] = (byte)GameActions.calcStat17(GameState2.mData[0], GameState2.mData[1], GameState2.mData[5], GameState2.mData[3], GameState2.mData[4], GameState2.mData[13], GameState2.mData[10], GameState2.mData[7]);
	        GameState2.mData[18] = (byte)GameActions.calcStat18(GameState2.mData[1], GameState2.mData[7], GameState2.mData[9]);
	        GameState2.mData[19] = (byte)GameActions.calcStat19(GameState2.mData[1], GameState2.mData[7], GameState2.mData[9]);
	        GameState2.mData[20] = (byte)GameActions.calcStat20(GameState2.mData[0], GameState2.mData[7], GameState2.mData[9]);
	        GameState2.mData[24] = 16;
	        GameState2.mData[23] = (byte)GameState2.gridCounts[0];
	        GameState2.infoText = GameState2.inputBuffer.toString();
	        for (int i = 0; i < GameState2.infoText.length(); ++i) {
	            GameState2.mData[i + 32] = (byte)GameState2.infoText.charAt(i);
	        }
	    }
	    
	    public static void assignCreatedPlayer(final int n) {
	        if (n == 0) {
	            GameState2.addListEntry(GameState2.mData[22] & 0xFF, GameState2.selectedCard);
	        }
	        else {
	            GameState2.addListEntry(GameState2.mData[23] & 0xFF, GameState2.selectedCard);
	        }
	        GameState2.mData[31] = (byte)(GameState2.cardCounts[0] - 1);
	        Unit.subOutSlot = GameState2.cardCounts[0] - 1;
	    }
	    
	    public static void saveUnitRecord(final int n, final int n2, final int n3) {
	        GameState2.nameTable[n][n2] = GameState2.infoText;
	        GameState2.lData[n3 + 34] = (byte)(1 << GameState2.mData[25]);
	        GameState2.lData[n3] = GameState2.mData[0];
	        GameState2.lData[n3 + 1] = GameState2.mData[1];
	        GameState2.lData[n3 + 2] = GameState2.mData[2];
	        GameState2.lData[n3 + 7] = GameState2.mData[7];
	        GameState2.lData[n3 + 12] = GameState2.mData[12];
	        GameState2.lData[n3 + 10] = GameState2.mData[10];
	        GameState2.lData[n3 + 29] = 0;
	        final byte b = (byte)((GameState2.mData[26] & 0x3) << 2);
	        final byte b2 = (byte)((GameState2.mData[28] & 0x3) << 6);
	        final byte b3 = (byte)((GameState2.mData[27] & 0x3) << 4);
	        GameState2.lData[n3 + 33] = (byte)(b2 | b3 | b);
	        if (GameState2.screenId == 103 || GameState2.screenId == 110 || GameState2.screenId == 104) {
	            GameActions.updateSquadEntry(n, n2);
	        }
	        GameState2.lData[n3 + 32] = 0;
	        GameState2.lData[n3 + 30] = (byte)n2;
	        GameState2.lData[n3 + 9] = GameState2.mData[9];
	        GameState2.lData[n3 + 13] = GameState2.mData[13];
	        GameState2.lData[n3 + 4] = GameState2.mData[4];
	        GameState2.lData[n3 + 6] = GameState2.mData[6];
	        GameState2.lData[n3 + 3] = GameState2.mData[3];
	        GameState2.lData[n3 + 8] = GameState2.mData[8];
	        GameState2.lData[n3 + 11] = GameState2.mData[11];
	        GameState2.lData[n3 + 5] = GameState2.mData[5];
	        GameState2.lData[n3 + 32] = GameState2.mData[21];
	        GameState2.lData[n3 + 14] = GameState2.mData[14];
	        GameState2.lData[n3 + 15] = GameState2.mData[15];
	        GameState2.lData[n3 + 16] = GameState2.mData[16];
	        GameState2.lData[n3 + 17] = GameState2.mData[17];
	        GameState2.lData[n3 + 18] = GameState2.mData[18];
	        GameState2.lData[n3 + 19] = GameState2.mData[19];
	        GameState2.lData[n3 + 20] = GameState2.mData[20];
	    }
	    
	    static void initGame() {
	        if (GameState2.dataBlob == null) {
	            GameState2.dataBlob = new byte[92000];
	            GameActions.readResource("/d", GameState2.dataBlob);
	            GameState2.accessRecord(true, GameState2.dataBlob, "RF10DB", 0);
	        }
	        loadSpeciesNames();
	        if (storeState == 0) {
	            buildIndex2();
	        }
	        // The created player takes the id after the last record; loadItems copies his entry
	        // from the record instead of decoding it.
	        GameState2.selectedCard = GameState2.cardShort + 1;
	    }
	    
	    private static void buildIndex2() {
	        if (GameState2.dataBlob == null) {
	            GameState2.dataBlob = new byte[92000];
	            GameActions.readResource("/d", GameState2.dataBlob);
	        }
	        GameState2.cardShort = readShortBE(GameState2.dataBlob, 0);
	        for (int i = 0; i < 204; ++i) {
	            GameState2.flagArray[i] = (GameState2.dataBlob[i + 2] == 1);
	        }
	        customDataOffset = 2654 + 14 * GameState2.cardShort;
	        for (int j = 0; j < GameState2.cardShort; ++j) {
	            final int n = GameState2.dataBlob[2654 + j * 14 + 3] & 0xFF;
	            final int n2 = GameState2.dataBlob[2654 + j * 14 + 4] & 0xFF;
	            final int n3 = GameState2.dataBlob[2654 + j * 14 + 5] & 0xFF;
	            final int n4 = GameState2.dataBlob[2654 + j * 14 + 6] & 0xFF;
	            if (n != 255) {
	                GameState2.dbPageTable[n * 30 + n2 << 1] = (byte)(j + 1 >> 8 & 0xFF);
	                GameState2.dbPageTable[(n * 30 + n2 << 1) + 1] = (byte)(j + 1);
	            }
	            if (n3 != 255) {
	                GameState2.dbPageTable[(n3 + 83) * 30 + n4 << 1] = (byte)(j + 1 >> 8 & 0xFF);
	                GameState2.dbPageTable[((n3 + 83) * 30 + n4 << 1) + 1] = (byte)(j + 1);
	            }
	        }
	        loadBaseStats();
	    }


    // Builds the seven-byte base stat block of every species from the packed
    // nibbles of its 30 pool entries; byte 0 is the average of the other six.
    private static void loadBaseStats() {
        baseStats = new byte[1428];
        for (int species = 0; species < 204; species++) {
            int[] aX0 = new int[30];
            int[] aY0 = new int[30];
            int[] dX0 = new int[30];
            int[] dY0 = new int[30];
            int[] hpX0 = new int[30];
            int[] hpY0 = new int[30];
            for (int slot = 0; slot < 30; slot++) {
                // Each species owns 30 pool entries of two big-endian bytes; entry ids are
                // 1-based, so record offset is 2654 + 14 * (entry - 1). Entry 1 reads at 2654; an
                // empty slot (0) has no record and stays 0, which the average leaves out.
                int entry = ((GameState2.dbPageTable[species * 30 + slot << 1] & 0xff) << 8
                        | GameState2.dbPageTable[(species * 30 + slot << 1) + 1] & 0xff) & 0xffff;
                if (entry == 0) {
                    continue;
                }
                byte attack = GameState2.dataBlob[2654 + 14 * (entry - 1) + 8];
                aX0[slot] = (byte) (((attack & 0xf0) >> 4) * 3 + 50);
                aY0[slot] = (byte) ((attack & 0xf) * 3 + 50);
                byte defence = GameState2.dataBlob[2654 + 14 * (entry - 1) + 9];
                dX0[slot] = (byte) (((defence & 0xf0) >> 4) * 3 + 50);
                dY0[slot] = (byte) ((defence & 0xf) * 3 + 50);
                byte health = GameState2.dataBlob[2654 + 14 * (entry - 1) + 10];
                hpX0[slot] = (byte) (((health & 0xf0) >> 4) * 3 + 50);
                hpY0[slot] = (byte) ((health & 0xf) * 3 + 50);
            }
            baseStats[species * 7 + 1] = GameActions.averageIconBytes(aX0);
            baseStats[species * 7 + 2] = GameActions.averageIconBytes(aY0);
            baseStats[species * 7 + 5] = GameActions.averageIconBytes(dX0);
            baseStats[species * 7 + 6] = GameActions.averageIconBytes(dY0);
            baseStats[species * 7 + 3] = GameActions.averageIconBytes(hpX0);
            baseStats[species * 7 + 4] = GameActions.averageIconBytes(hpY0);
            baseStats[species * 7] = (byte) ((baseStats[species * 7 + 1]
                    + baseStats[species * 7 + 2] + baseStats[species * 7 + 5]
                    + baseStats[species * 7 + 6] + baseStats[species * 7 + 3]
                    + baseStats[species * 7 + 4]) / 6);
        }
    }

    public static void loadSpeciesNames() {
        if (GameState2.unitNames == null) {
            GameState2.unitNames = new String[205];
        }
        for (int species = 0; species < 204; species++) {
            int offset = 206 + species * 12 + 3;
            String code;
            if ((code = readCode(species)).length() == 0) {
                GameState2.unitNames[species] = new String(GameState2.dataBlob, offset, 3);
            } else {
                GameState2.unitNames[species] = code;
            }
        }
    }

    public static void loadDisplayNames() {
        if (displayNames == null) {
            displayNames = new String[slotCount == 56
                    ? slotCount + 2
                    : slotCount];
        }
        for (int slot = 0; slot < (slotCount == 56 ? slotCount + 2 : slotCount);
                slot++) {
            if (slotSpecies[slot] != -1) {
                int offset = 206 + 12 * slotSpecies[slot];
                short nameId = readShortBE(GameState2.dataBlob, offset);
                offset += 2;
                byte nameVariant = GameState2.dataBlob[offset];
                if (slotSpecies[slot] != 204) {
                    String text = readText(slotSpecies[slot]);
                    displayNames[slot] = text.length() == 0
                            ? GameActions.buildName(nameId, nameVariant)
                            : text;
                }
            }
        }
    }

    public static void loadFirstStats() {
        if (GameState2.dataBlob == null) {
            ConfigFlags.init();
            initGame();
        }
        for (int slot = 0; slot < (slotMode == 4 ? slotCount + 2 : slotCount);
                slot++) {
            if (slotSpecies[slot] == -1) {
                slotIcons[slot][0] = -1;
            } else {
                slotIcons[slot][0] = baseStats[slotSpecies[slot] * 7];
            }
        }
    }

    static int tierForLevel(int level, int generation) {
        int tier = 0;
        if (generation == 6) {
            if (level < 7) {
                tier = level > 3 ? 1 : 0;
            } else {
                tier = level > 10 ? 3 : 2;
            }
        } else if (generation == 7) {
            tier = level / 5;
        }
        return tier;
    }

    static int averageStatScore(int battleVeteranFlag) {
        return clamp(((GameState2.cardImages[battleVeteranFlag][0] + GameState2.cardImages[battleVeteranFlag][1]
                + GameState2.cardImages[battleVeteranFlag][2] + GameState2.cardImages[battleVeteranFlag][3]
                + GameState2.cardImages[battleVeteranFlag][4] + GameState2.cardImages[battleVeteranFlag][5]) / 6
                - 70) * 100 / 14, 10, 100);
    }

    static byte rankForValue(int value) {
        if (value < 56) {
            return 0;
        }
        if (value >= 56 && value < 62) {
            return 1;
        }
        if (value >= 62 && value < 68) {
            return 2;
        }
        if (value >= 68 && value < 74) {
            return 3;
        }
        if (value >= 74 && value < 80) {
            return 4;
        }
        if (value >= 80 && value < 86) {
            return 5;
        }
        if (value >= 86 && value < 92) {
            return 6;
        }
        return 7;
    }

    static byte gradeForValue(int value) {
        if (value < 70) {
            return 0;
        }
        if (value >= 70 && value < 74) {
            return 1;
        }
        if (value >= 74 && value < 78) {
            return 2;
        }
        if (value >= 78 && value < 80) {
            return 3;
        }
        if (value >= 80 && value < 82) {
            return 4;
        }
        if (value >= 82 && value < 85) {
            return 5;
        }
        if (value >= 85 && value < 87) {
            return 6;
        }
        return 7;
    }

    static int sumBaseStats(int species) {
        int sum = 0;
        for (int stat = 0; stat < 6; stat++) {
            sum += baseStats[species * 7 + stat];
        }
        return sum;
    }

    private static void loadPartyMember(int sectionIndex, int partyIndex) {
        GameState2.labelArray[sectionIndex] = GameActions.nextSeed();
        GameState2.cardCounts[sectionIndex] = GameActions.nextCount();
        GameState2.cardCounts[sectionIndex] = clamp(GameActions.nextCount(), 0, 30);
        int packedPrimary = GameState2.ahData[24] & 0xff;
        int primaryHigh = packedPrimary >> 4;
        int primaryLow = packedPrimary & 0xf;
        int packedSecondary = GameState2.ahData[25] & 0xff;
        int secondaryHigh = packedSecondary >> 4;
        int secondaryLow = packedSecondary & 0xf;
        int packedTertiary = GameState2.ahData[26] & 0xff;
        int tertiaryHigh = packedTertiary >> 4;
        int tertiaryLow = packedTertiary & 0xf;
        int packedAccent = GameState2.ahData[27] & 0xff;
        int accentHigh = packedAccent >> 4;
        int accentLow = packedAccent & 0xf;
        if (sectionIndex == 0) {
            GameState2.aeValues[0] = GameState2.ahData[30];
            BattleEngine.currentArmy.loadFormation(GameState2.aeValues[0]);
        } else {
            GameState2.aeValues[1] = GameState2.ahData[30];
            BattleEngine.active.loadFormation(GameState2.aeValues[1]);
        }
        if (partyIndex == 0) {
            GameState2.pData[sectionIndex] = (byte) primaryHigh;
            SpriteSheet.build(sectionIndex, 19, primaryHigh, secondaryHigh, tertiaryHigh, 19, 19, false,
                    pageFlag == 1, accentHigh, 0);
        } else {
            GameState2.pData[sectionIndex] = (byte) primaryLow;
            SpriteSheet.build(sectionIndex, 19, primaryLow, secondaryLow, tertiaryLow, 19, 19, false,
                    pageFlag == 1, accentLow, 0);
        }
        if (sectionIndex == 1) {
            GameState2.adData[0] = (byte) primaryHigh;
            GameState2.adData[1] = (byte) primaryLow;
        }
        initSlotArrays(sectionIndex);
        GameState2.cardImages[sectionIndex][0] = (byte) GameActions.randomBelow(3);
        GameState2.cardImages[sectionIndex][1] = (byte) GameActions.randomBelow(4);
        GameState2.cardImages[sectionIndex][2] = (byte) GameActions.randomBelow(8);
        GameState2.cardImages[sectionIndex][3] = (byte) GameActions.randomBelow(5);
        GameState2.cardImages[sectionIndex][4] = (byte) GameActions.randomBelow(6);
        GameState2.cardImages[sectionIndex][5] = (byte) GameActions.randomBelow(7);
        GameState2.cardImages[sectionIndex][6] = GameState2.ahData[28];
        GameState2.cardImages[sectionIndex][7] = GameState2.ahData[28];
        int uniqueCount = 0;
        // Each distinct look (colours, status, style) is drawn once; entries sharing it reuse its cell.
        byte[][] seen = new byte[30][4];
        for (int entry = 0; entry < 30; entry++) {
            int entryOffset = sectionIndex * 1050 + entry * 35;
            int flags = GameState2.lData[entryOffset + 33] & 0xff;
            byte style = (byte) (flags >> 2 & 3);
            byte colorA = (byte) ((flags >> 6 & 3) + 12);
            byte colorB = (byte) ((flags >> 4 & 3) + 15);
            if (style == 2) {
                colorB = colorA;
            }
            int status = getStatusType(entryOffset);
            if (entry == 0) {
                int shade = 6;
                if (6 == (partyIndex == 0 ? primaryHigh : primaryLow)) {
                    shade = 4;
                }
                SpriteSheet.build(sectionIndex + 2, shade, shade, shade, shade, colorA, colorB, style == 1,
                        pageFlag == 1, accentHigh, status);
            }
            boolean found = false;
            for (int previous = 1; previous < uniqueCount; previous++) {
                if (seen[previous][0] == colorB && seen[previous][1] == colorA && seen[previous][2] == status
                        && seen[previous][3] == style) {
                    found = true;
                    GameState2.lData[entryOffset + 33] = (byte) (6 + sectionIndex * 30 + previous);
                    break;
                }
            }
            if (!found) {
                seen[uniqueCount][0] = colorB;
                seen[uniqueCount][1] = colorA;
                seen[uniqueCount][2] = (byte) status;
                seen[uniqueCount][3] = style;
                boolean bl = pageFlag == 1;
                if (partyIndex == 0) {
                    SpriteSheet.build(6 + sectionIndex * 30 + uniqueCount, 19, primaryHigh, secondaryHigh,
                            tertiaryHigh, colorA, colorB, style == 1, bl, accentHigh, status);
                } else {
                    SpriteSheet.build(6 + sectionIndex * 30 + uniqueCount, 19, primaryLow, secondaryLow,
                            tertiaryLow, colorA, colorB, style == 1, bl, accentLow, status);
                }
                GameState2.lData[entryOffset + 33] = (byte) (6 + sectionIndex * 30 + uniqueCount);
                uniqueCount++;
            }
        }
    }

    public static void initSlotArrays(int sectionIndex) {
        int count = GameState2.cardCounts[sectionIndex];
        GameState2.scriptBytes[sectionIndex] = new byte[count];
        GameState2.cardSlots[sectionIndex] = new byte[count];
        for (byte i = 0; i < count; i++) {
            GameState2.scriptBytes[sectionIndex][i] = i;
            GameState2.cardSlots[sectionIndex][i] = i;
        }
        if (GameState2.itemIndices == null) {
            GameState2.itemIndices = new byte[12];
        }
        for (byte i = 0; i < 6; i++) {
            GameState2.itemIndices[i + sectionIndex * 6] = -1;
        }
        byte[] bArray = GameState2.itemLimits;
        GameState2.itemCounts[sectionIndex] = 3;
        bArray[sectionIndex] = 3;
    }

    private static int getStatusType(int entryOffset) {
        int type = 0;
        int setBits = 0;
        for (int bit = 0; bit < 5; bit++) {
            if ((GameState2.lData[entryOffset + 32] >> bit & 1) != 0) {
                setBits++;
            }
        }
        if (setBits >= 3) {
            return 1;
        }
        if ((GameState2.lData[entryOffset + 32] & 2) != 0) {
            type = 3;
        } else if ((GameState2.lData[entryOffset + 32] & 0x10) != 0) {
            type = 4;
        } else if ((GameState2.lData[entryOffset + 32] & 4) != 0) {
            type = 2;
        } else if ((GameState2.lData[entryOffset + 32] & 0x20) != 0) {
            type = 5;
        }
        return type;
    }

    static String getSpeciesName(int speciesIndex) {
        int offset = 206 + speciesIndex * 12;
        short nameId = readShortBE(GameState2.dataBlob, offset);
        offset += 2;
        byte nameVariant = GameState2.dataBlob[offset];
        String text = readText(speciesIndex);
        return text.length() == 0 ? GameActions.buildName(nameId, nameVariant) : text;
    }

    static void mChain(int slotIndex, int speciesIndex, int partyIndex) {
        if (speciesIndex == 204) {
            loadPartyMember(slotIndex, partyIndex);
            return;
        }
        if (speciesIndex == -1) {
            if (GameState2.nameIds != null && GameState2.nameIds.length != 0) {
                loadPage(GameState2.pulseOffset);
            }
            return;
        }
        countEntries(slotIndex, speciesIndex);
        initSlotArrays(slotIndex);
        // Species records are 12 bytes each, starting at offset 206.
        int offset = 206 + speciesIndex * 12;
        short nameId = readShortBE(GameState2.dataBlob, offset);
        offset += 2;
        byte nameVariant = GameState2.dataBlob[offset++];
        String text = readText(speciesIndex);
        GameState2.labelArray[slotIndex] = text.length() == 0 ? GameActions.buildName(nameId, nameVariant) : text;
        offset += 3;
        int packedPrimary = GameState2.dataBlob[offset++] & 0xff;
        int primaryHigh = packedPrimary >> 4;
        int primaryLow = packedPrimary & 0xf;
        int packedSecondary = GameState2.dataBlob[offset++] & 0xff;
        int secondaryHigh = packedSecondary >> 4;
        int secondaryLow = packedSecondary & 0xf;
        int packedTertiary = GameState2.dataBlob[offset++] & 0xff;
        int tertiaryHigh = packedTertiary >> 4;
        int tertiaryLow = packedTertiary & 0xf;
        int packedAccent = GameState2.dataBlob[offset++] & 0xff;
        int accentHigh = packedAccent >> 4;
        int accentLow = packedAccent & 0xf;
        if (slotIndex == 0 && partyIndex == 0) {
            kitColour = primaryHigh;
        }
        int typeIndex = getTypeAt(speciesIndex);
        if (slotIndex == 0) {
            GameState2.aeValues[0] = typeIndex == 255 ? (int) GameState2.dataBlob[offset] : typeIndex;
            BattleEngine.currentArmy.loadFormation(GameState2.aeValues[0]);
        } else {
            GameState2.aeValues[1] = typeIndex == 255 ? (int) GameState2.dataBlob[offset] : typeIndex;
            BattleEngine.active.loadFormation(GameState2.aeValues[1]);
        }
        offset++;
        int baseColor = 19;
        if (extraMask >> 3 == 2) {
            baseColor = speciesIndex != 53 && speciesIndex != 51 ? 13 : 19;
        } else if (extraMask >> 3 == 3) {
            baseColor = speciesIndex == 37 ? 19 : 13;
        } else if (extraMask >> 3 == 4) {
            baseColor = speciesIndex != 66 && speciesIndex != 70 && speciesIndex != 71 && speciesIndex != 72 ? 14 : 13;
        }
        if (partyIndex == 0) {
            GameState2.pData[slotIndex] = (byte) primaryHigh;
            SpriteSheet.build(slotIndex, 19, primaryHigh, secondaryHigh, tertiaryHigh, baseColor, 19, false,
                    pageFlag == 1, accentHigh, 0);
        } else {
            GameState2.pData[slotIndex] = (byte) primaryLow;
            SpriteSheet.build(slotIndex, 19, primaryLow, secondaryLow, tertiaryLow, baseColor, 19, false,
                    pageFlag == 1, accentLow, 0);
        }
        if (slotIndex == 1) {
            GameState2.adData[0] = (byte) primaryHigh;
            GameState2.adData[1] = (byte) primaryLow;
        }
        GameState2.loadItems(slotIndex, speciesIndex);
        byte skillBits = GameState2.dataBlob[offset];
        GameState2.cardImages[slotIndex][0] = baseStats[speciesIndex * 7 + 1];
        GameState2.cardImages[slotIndex][1] = baseStats[speciesIndex * 7 + 2];
        GameState2.cardImages[slotIndex][2] = baseStats[speciesIndex * 7 + 3];
        GameState2.cardImages[slotIndex][3] = baseStats[speciesIndex * 7 + 4];
        GameState2.cardImages[slotIndex][4] = baseStats[speciesIndex * 7 + 5];
        GameState2.cardImages[slotIndex][5] = baseStats[speciesIndex * 7 + 6];
        GameState2.cardImages[slotIndex][6] = (byte) (skillBits >> 4 & 0xf);
        GameState2.cardImages[slotIndex][7] = (byte) (skillBits & 0xf);
        int uniqueCount = 0;
        byte[][] seen = new byte[30][4];
        for (int entry = 0; entry < GameState2.cardCounts[slotIndex]; entry++) {
            int entryOffset = slotIndex * 1050 + entry * 35;
            int recordId = readRecordValue(speciesIndex, entry);
            int flags = GameState2.lData[entryOffset + 33] & 0xff;
            byte style = (byte) (flags >> 2 & 3);
            byte colorA = (byte) ((flags >> 6 & 3) + 12);
            byte colorB = (byte) ((flags >> 4 & 3) + 15);
            if (style == 2) {
                colorB = colorA;
            }
            int status;
            if (recordId == GameState2.diffBit) {
                status = lookupTable[29];
            } else {
                status = getStatusType(entryOffset);
            }
            if (entry == 0) {
                int shade = 6;
                if (6 == (partyIndex == 0 ? primaryHigh : primaryLow)) {
                    shade = 4;
                }
                SpriteSheet.build(slotIndex + 2, shade, shade, shade, shade, colorA, colorB, style == 1,
                        pageFlag == 1, accentHigh, status);
            }
            boolean found = false;
            for (int previous = 1; previous < uniqueCount; previous++) {
                if (seen[previous][0] == colorB && seen[previous][1] == colorA && seen[previous][2] == status
                        && seen[previous][3] == style) {
                    found = true;
                    GameState2.lData[entryOffset + 33] = (byte) (6 + slotIndex * 30 + previous);
                    break;
                }
            }
            if (!found) {
                seen[uniqueCount][0] = colorB;
                seen[uniqueCount][1] = colorA;
                seen[uniqueCount][2] = (byte) status;
                seen[uniqueCount][3] = style;
                boolean bl = pageFlag == 1;
                if (partyIndex == 0) {
                    SpriteSheet.build(6 + slotIndex * 30 + uniqueCount, 19, primaryHigh, secondaryHigh,
                            tertiaryHigh, colorA, colorB, style == 1, bl, accentHigh, status);
                } else {
                    SpriteSheet.build(6 + slotIndex * 30 + uniqueCount, 19, primaryLow, secondaryLow,
                            tertiaryLow, colorA, colorB, style == 1, bl, accentLow, status);
                }
                GameState2.lData[entryOffset + 33] = (byte) (6 + slotIndex * 30 + uniqueCount);
                uniqueCount++;
            }
        }
    }

    static String getSlotLabel(int sectionIndex, int entryIndex) {
        int nameIndex;
        if (sectionIndex == -1) {
            nameIndex = indexOfShort(GameState2.itemLevels[entryIndex] - 1,
                    GameState2.jTable);
        } else {
            if (sectionIndex == 204) {
                return GameActions.getSpecialName(entryIndex);
            }
            nameIndex = indexOfShort(readRecordValue(sectionIndex, entryIndex), GameState2.jTable);
        }
        if (nameIndex != -1) {
            return readName(nameIndex);
        }
        // Entry records are 14 bytes each, starting at offset 2654.
        int offset;
        if (sectionIndex == -1) {
            offset = 2654 + (GameState2.itemLevels[entryIndex] - 1) * 14;
        } else {
            offset = 2654 + (readRecordValue(sectionIndex, entryIndex) - 1) * 14;
        }
        int nameId = readShortBE(GameState2.dataBlob, offset) & 0xffff;
        offset += 2;
        int packed = GameState2.dataBlob[offset] & 0xff;
        int variant = packed >> 4;
        int owner;
        if (sectionIndex == -1) {
            owner = (GameState2.dataBlob[2654 + 14 * (GameState2.itemLevels[entryIndex] - 1) + 5] & 0xff) + 83;
        } else if (sectionIndex >= 83) {
            owner = (GameState2.dataBlob[2654 + 14 * (readRecordValue(sectionIndex, entryIndex) - 1) + 5] & 0xff)
                    + 83;
        } else {
            owner = sectionIndex;
        }
        if (owner < 204 && !GameState2.flagArray[owner]) {
            nameId += variant;
            variant = packed & 0xf;
        }
        return GameActions.buildName(nameId, variant);
    }

    static int findLearnLevel(int sectionIndex) {
        if (skillLoaded < 15 && pickupEmpty > 5) {
            sectionIndex = sectionIndex + (sectionIndex + 1) / 8 - 1;
        }
        for (int level = 10; level >= 0; level--) {
            int offset = 2654 + (sectionIndex * 21 + level) * 14;
            offset += 2;
            offset += 2;
            if ((byte) (GameState2.dataBlob[offset] & 0xf) == 4) {
                return level;
            }
        }
        return 8;
    }


    // Copies the roster rows (39 source bytes each, from offset 140) into the team's
    // stat block (30 players of 35 bytes) and recomputes the derived ratings.
    private static void loadRoster(int team) {
        for (int slot = 0; slot < clamp(cardCounts[team], 0, 30); slot++) {
            int base = team * 1050 + slot * 35;
            if (slot >= GameActions.playerCount()) {
                nameTable[team][slot] = "";
                lData[base + 34] = 0;
            } else {
                int source = 140 + slot * 39;
                nameTable[team][slot] = GameActions.nameAt(slot);
                lData[base + 34] = (byte) ahData[source + 15];
                lData[base] = (byte) ahData[source + 3];
                lData[base + 1] = (byte) ahData[source + 4];
                lData[base + 2] = (byte) ahData[source + 8];
                lData[base + 7] = (byte) ahData[source + 5];
                lData[base + 12] = (byte) ahData[source + 6];
                lData[base + 10] = (byte) ahData[source + 7];
                lData[base + 9] = (byte) ahData[source + 9];
                lData[base + 13] = (byte) ahData[source + 10];
                lData[base + 29] = (byte) (ahData[source + 14] & 0xf);
                lData[base + 33] = (byte) ahData[source + 16];
                if (screenId == 103 || screenId == 110 || screenId == 104) {
                    GameActions.adjustPlayer(team, slot);
                }
                // Unlike the other copied fields this one is stored without a byte cast, so
                // ahData must already be a byte array for the assignment to compile.
                lData[base + 32] = ahData[source + 11];
                lData[base + 30] = (byte) slot;
                lData[base + 9] = (byte) GameActions.calcStat9(lData[team * 1050 + slot * 35 + 7], lData[team * 1050 + slot * 35],
                        lData[team * 1050 + slot * 35 + 1], GameActions.playerModifier(team, slot));
                lData[base + 13] = (byte) GameActions.calcStat13(lData[team * 1050 + slot * 35 + 12], lData[team * 1050 + slot * 35 + 10],
                        lData[team * 1050 + slot * 35 + 7], GameActions.playerModifier(team, slot));
                lData[base + 4] = (byte) GameActions.calcStat4(lData[team * 1050 + slot * 35 + 2], lData[team * 1050 + slot * 35],
                        lData[team * 1050 + slot * 35 + 1]);
                lData[base + 6] = (byte) GameActions.calcStat6(lData[team * 1050 + slot * 35 + 10], lData[team * 1050 + slot * 35],
                        lData[team * 1050 + slot * 35 + 1], GameActions.playerModifier(team, slot));
                lData[base + 3] = (byte) GameActions.calcStat3(lData[team * 1050 + slot * 35 + 2], lData[team * 1050 + slot * 35],
                        lData[team * 1050 + slot * 35 + 9]);
                lData[base + 8] = (byte) GameActions.calcStat8(lData[team * 1050 + slot * 35 + 7], lData[team * 1050 + slot * 35 + 9],
                        GameActions.playerModifier(team, slot));
                lData[base + 11] = (byte) GameActions.calcStat11(lData[team * 1050 + slot * 35 + 10], lData[team * 1050 + slot * 35 + 12],
                        GameActions.playerModifier(team, slot));
                lData[base + 5] = (byte) GameActions.calcStat5(lData[team * 1050 + slot * 35], lData[team * 1050 + slot * 35 + 2],
                        lData[team * 1050 + slot * 35 + 10], GameActions.playerModifier(team, slot));
            }
        }
    }

    public static void updateMenu() {
        switch (screenId) {
            case 300: {
                int optionCount = GameState2.isGrabbed ? 5 : 4;
                if (exitHidden) {
                    --optionCount;
                }
                if (GameRenderer.isKeyHeld(16)) {
                    activeIndex = GameScreens.wrapIndex(++activeIndex, optionCount);
                    GameScreens.syncSelection();
                    changed = true;
                    break;
                }
                if (GameRenderer.isKeyHeld(1)) {
                    activeIndex = GameScreens.wrapIndex(--activeIndex, optionCount);
                    GameScreens.syncSelection();
                    changed = true;
                    break;
                }
                if (GameRenderer.isKeyHeld(8448)) {
                    if (activeIndex == 0) {
                        level = 0;
                        GameFlow.applyState(103);
                        break;
                    }
                    if (activeIndex == 1) {
                        GameFlow.applyState(305);
                        break;
                    }
                    if (activeIndex == 2) {
                        GameFlow.applyState(303);
                        break;
                    }
                    if (activeIndex == 3) {
                        if (GameState2.isGrabbed) {
                            errorMessage = GameRenderer.getStringAt(1014);
                            break;
                        }
                        errorMessage = GameRenderer.getStringAt(105);
                        break;
                    }
                    if (activeIndex == 4) {
                        errorMessage = GameRenderer.getStringAt(105);
                    }
                    break;
                }
                if (!GameRenderer.isKeyHeld(4096)) break;
                GameFlow.applyState(101);
                switchPending = false;
                level = -1;
                break;
            }
            case 305: {
                if (GameRenderer.isKeyHeld(16)) {
                    activeIndex = GameScreens.wrapIndex(++activeIndex, 2);
                    changed = true;
                    break;
                }
                if (GameRenderer.isKeyHeld(1)) {
                    activeIndex = GameScreens.wrapIndex(--activeIndex, 2);
                    changed = true;
                    break;
                }
                if (GameRenderer.isKeyHeld(8448)) {
                    if (activeIndex == 0) {
                        level = 1;
                        if (lastAction != 9 && lastAction != 11) {
                            GameFlow.applyState(103);
                            break;
                        }
                        if (lastAction == 11) {
                            gridCounts[0] = activeCards[eaIndex];
                        } else {
                            gridCounts[0] = bShorts[eShort];
                        }
                        GameRenderer.mChain(0, gridCounts[0], 0);
                        GameRenderer.cacheRecordIds();
                        GameFlow.applyState(302);
                        break;
                    }
                    if (activeIndex == 1) {
                        level = 2;
                        if (lastAction != 9 && lastAction != 11) {
                            GameFlow.applyState(103);
                            break;
                        }
                        if (lastAction == 11) {
                            gridCounts[0] = activeCards[eaIndex];
                        } else {
                            gridCounts[0] = bShorts[eShort];
                        }
                        GameRenderer.mChain(0, gridCounts[0], 0);
                        GameFlow.applyState(306);
                    }
                    break;
                }
                if (!GameRenderer.isKeyHeld(4096)) break;
                if (lastAction != 9 && lastAction != 11) {
                    GameFlow.applyState(300);
                    level = -1;
                    break;
                }
                GameFlow.applyState(513);
                break;
            }
            case 306: {
                if (GameRenderer.isKeyHeld(4096) && isAvailable) {
                    errorMessage = GameRenderer.getStringAt(102);
                } else if (GameRenderer.isKeyHeld(4096)) {
                    if (lastAction != 9 && lastAction != 11) {
                        GameFlow.applyState(103);
                    } else {
                        GameFlow.applyState(305);
                    }
                } else if (GameRenderer.isKeyHeld(8192)) {
                    dialogMessage = GameRenderer.getStringAt(107);
                    GameRenderer.setTypeAt(aeValues[0], gridCounts[0]);
                    if (lastAction == 11) {
                        GameRenderer.accessRecord(true, dbMaterialTable, "db_tf_cl_sav" + lastAction);
                    } else if (lastAction != 9) {
                        GameRenderer.accessRecord(true, dbMaterialTable, "db_tf");
                    }
                    isAvailable = false;
                }
                if (GameRenderer.isKeyHeld(68)) {
                    // Key 68 covers both directions. Key 4 steps forward, any other matching key
                    // steps back, and the index wraps within eWIndex.
                    aeValues[0] = GameScreens.wrapIndex(GameRenderer.isKeyHeld(4) ? ++aeValues[0] : --aeValues[0], eWIndex);
                    BattleEngine.currentArmy.loadFormation(aeValues[0]);
                    changed = true;
                    isAvailable = true;
                }
                break;
            }
            case 303: {
                if (GameRenderer.isKeyHeld(16)) {
                    activeIndex = GameScreens.wrapIndex(++activeIndex, 3);
                    changed = true;
                    break;
                }
                if (GameRenderer.isKeyHeld(1)) {
                    activeIndex = GameScreens.wrapIndex(--activeIndex, 3);
                    changed = true;
                    break;
                }
                if (GameRenderer.isKeyHeld(8448)) {
                    level = 3 + activeIndex;
                    GameFlow.applyState(103);
                    break;
                }
                if (!GameRenderer.isKeyHeld(4096)) break;
                GameFlow.applyState(300);
                break;
            }
            case 301: {
                int lastScroll = cardCounts[0] - 10;
                if (GameRenderer.isKeyHeld(4096)) {
                    if (lastAction == 9) {
                        euIndex = -1;
                        if (gridCounts[0] != bShorts[eShort]) {
                            GameFlow.applyState(103);
                        } else {
                            GameFlow.applyState(506);
                        }
                    } else {
                        returnedFromSquad = true;
                        GameFlow.applyState(103);
                        euIndex = -1;
                        evIndex = 0;
                    }
                    isCompleted = false;
                }
                if (GameRenderer.isKeyHeld(16) || GameRenderer.hasFlag(65552) && tickCounter % 5 == 0) {
                    tickCounter = 0;
                    if (gridCounts[0] != -1 && activeIndex == evIndex + 10 - 1) {
                        evIndex = evIndex == lastScroll ? 0 : ++evIndex;
                    }
                    activeIndex = GameScreens.wrapIndex(++activeIndex, lastScroll + 10);
                    changed = true;
                } else if (GameRenderer.isKeyHeld(1) || GameRenderer.hasFlag(16385) && tickCounter % 5 == 0) {
                    tickCounter = 0;
                    if (gridCounts[0] != -1 && activeIndex == evIndex) {
                        evIndex = evIndex == 0 ? lastScroll : --evIndex;
                    }
                    activeIndex = GameScreens.wrapIndex(--activeIndex, lastScroll + 10);
                    changed = true;
                } else if (GameRenderer.isKeyHeld(64)) {
                    if (hitIndex == 0) {
                        if (counterS % 3 == 0) {
                            hitIndex = GameScreens.wrapIndex(--hitIndex, 3);
                        } else {
                            counterS = (3 + --counterS) % 3;
                        }
                    } else {
                        counterS = 1;
                        hitIndex = GameScreens.wrapIndex(--hitIndex, 3);
                    }
                    changed = true;
                } else if (GameRenderer.isKeyHeld(4)) {
                    if (hitIndex == 0) {
                        if (counterS % 3 == 1) {
                            hitIndex = GameScreens.wrapIndex(++hitIndex, 3);
                        } else {
                            counterS = ++counterS % 3;
                        }
                    } else {
                        counterS = 0;
                        hitIndex = GameScreens.wrapIndex(++hitIndex, 3);
                    }
                    changed = true;
                } else if (GameRenderer.isKeyHeld(2048) && level == 0 && lastAction != 9 || GameRenderer.isKeyHeld(256) && lastAction == 9 && gridCounts[0] == bShorts[eShort]) {
                    if (GameRenderer.validateInput(0, activeIndex)) {
                        errorMessage = GameRenderer.getStringAt(103);
                        // Letting him go (Yes: he joins the free agents) costs half his value;
                        // validateInput checked that the money covers it.
                        transferFee = GameActions.playerValue(0, activeIndex) / 2;
                    } else {
                        dialogMessage = statusText;
                    }
                } else if (GameRenderer.isKeyHeld(128) && gridCounts[0] == -1) {
                    pulseOffset = pulseOffset == 0 ? pageCount - 1 : --pulseOffset;
                    if (pageCount > 1) {
                        GameRenderer.loadPage(pulseOffset);
                    }
                    changed = true;
                } else if (GameRenderer.isKeyHeld(2) && gridCounts[0] == -1) {
                    pulseOffset = pulseOffset == pageCount - 1 ? 0 : ++pulseOffset;
                    if (pageCount > 1) {
                        GameRenderer.loadPage(pulseOffset);
                    }
                    activeIndex = 0;
                    euIndex = -1;
                    changed = true;
                }
                if ((GameRenderer.isKeyHeld(256) || GameRenderer.isKeyHeld(8192)) && (lastAction != 9 && lastAction != 10 || lastAction == 9 && gridCounts[0] != bShorts[eShort] || lastAction == 10)) {
                    euIndex = activeIndex;
                    if (lastAction == 10 && (lData[activeIndex * 35 + 34] & 7) == 0) {
                        dialogMessage = GameRenderer.getStringAt(192);
                        euIndex = -1;
                        return;
                    }
                    if (level == 5) {
                        inputBuffer = new StringBuffer(nameTable[0][activeIndex]);
                        playerName = nameTable[0][activeIndex];
                        cursorPos = inputBuffer.toString().length();
                        isDirty = true;
                        GameRenderer.clearInputArrays();
                    } else if (lastAction == 10) {
                        inputBuffer = new StringBuffer(nameTable[0][activeIndex]);
                        cursorPos = inputBuffer.toString().length();
                        mData = new byte[31 + inputBuffer.length() + 1];
                        tempBuffer[0] = 0;
                        tempBuffer[1] = 0;
                        for (int i = 0; i < 4; ++i) {
                            if ((lData[activeIndex * 35 + 34] & 1 << i - 1) == 0) continue;
                            if (activeIndex < 11) {
                                mData[25] = (byte)(BattleEngine.instances[0].units[activeIndex].group - 1);
                            } else {
                                mData[25] = (byte)(i - 1);
                            }
                            break;
                        }
                        int dataOffset;
                        if (gridCounts[0] == -1) {
                            dataOffset = 2654 + 14 * (itemLevels[activeIndex] - 1);
                        } else {
                            int playerId = ((dbPageTable[gridCounts[0] * 30 + activeIndex << 1] & 0xFF) << 8 | dbPageTable[(gridCounts[0] * 30 + activeIndex << 1) + 1] & 0xFF) & 0xFFFF;
                            dataOffset = 2654 + 14 * (playerId - 1);
                        }
                        mData[26] = (byte)((dataBlob[dataOffset + 12] & 0xFF) >> 2 & 3);
                        mData[27] = (byte)((dataBlob[dataOffset + 12] & 0xFF) >> 4 & 3);
                        mData[28] = (byte)((dataBlob[dataOffset + 12] & 0xFF) >> 6 & 3);
                        mData[29] = (byte)GameRenderer.getStatusType(activeIndex * 35);
                        mData[0] = (byte)((lData[activeIndex * 35] << 2) / 5);
                        mData[1] = (byte)((lData[activeIndex * 35 + 1] << 2) / 5);
                        mData[2] = (byte)((lData[activeIndex * 35 + 2] << 2) / 5);
                        if (mData[2] < 70) {
                            mData[2] = (byte)GameRenderer.randomRange(70, 75);
                        }
                        mData[3] = (byte)((lData[activeIndex * 35 + 3] << 2) / 5);
                        mData[4] = (byte)((lData[activeIndex * 35 + 4] << 2) / 5);
                        mData[5] = (byte)((lData[activeIndex * 35 + 5] << 2) / 5);
                        mData[6] = (byte)((lData[activeIndex * 35 + 6] << 2) / 5);
                        mData[7] = (byte)((lData[activeIndex * 35 + 7] << 2) / 5);
                        mData[8] = (byte)((lData[activeIndex * 35 + 8] << 2) / 5);
                        mData[9] = (byte)((lData[activeIndex * 35 + 9] << 2) / 5);
                        mData[10] = (byte)((lData[activeIndex * 35 + 10] << 2) / 5);
                        mData[11] = (byte)((lData[activeIndex * 35 + 11] << 2) / 5);
                        mData[12] = (byte)((lData[activeIndex * 35 + 12] << 2) / 5);
                        mData[13] = (byte)((lData[activeIndex * 35 + 13] << 2) / 5);
                        mData[14] = (byte)((lData[activeIndex * 35 + 14] << 2) / 5);
                        mData[15] = (byte)((lData[activeIndex * 35 + 15] << 2) / 5);
                        mData[16] = (byte)((lData[activeIndex * 35 + 16] << 2) / 5);
                        mData[17] = (byte)((lData[activeIndex * 35 + 17] << 2) / 5);
                        mData[18] = (byte)((lData[activeIndex * 35 + 18] << 2) / 5);
                        mData[19] = (byte)((lData[activeIndex * 35 + 19] << 2) / 5);
                        mData[20] = (byte)((lData[activeIndex * 35 + 20] << 2) / 5);
                        editRecord = new byte[21];
                        System.arraycopy(mData, 0, editRecord, 0, 21);
                        byte checksum = computeRequirementMask(editRecord);
                        mData[21] = checksum;
                        mData[24] = 16;
                        for (int i = 0; i < historyBytes.length; ++i) {
                            historyBytes[i] = 0;
                        }
                        GameFlow.applyState(368);
                    } else if (GameRenderer.validateInput(1, euIndex) && lastAction != 9 || lastAction == 9 && GameActions.canBuy(gridCounts[0], euIndex)) {
                        if (GameRenderer.hasFreeSlot(0)) {
                            confirmEnabled = true;
                            if (lastAction == 9) {
                                int price;
                                selectedCardValue = price = GameActions.playerValue(0, euIndex) * 75 / 100;
                                damageScale = price;
                                if (euIndex >= 11 || gridCounts[0] == -1) {
                                    for (int i = 0; i < 4; ++i) {
                                        if ((lData[euIndex * 35 + 34] & 7) == 0 && i == 0) {
                                            cardName = GameRenderer.getStringAt(502);
                                            lifeCount = 0;
                                            break;
                                        }
                                        if ((lData[euIndex * 35 + 34] & 1 << i - 1) == 0) continue;
                                        cardName = GameRenderer.getStringAt(i + 502);
                                        lifeCount = i;
                                        break;
                                    }
                                } else {
                                    lifeCount = BattleEngine.instances[0].units[euIndex].group;
                                    cardName = GameRenderer.getStringAt(502 + BattleEngine.instances[0].units[euIndex].group);
                                }
                                selectedCardId = gridCounts[0];
                                int nameSlot = scriptBytes[0][euIndex] % cardCounts[0];
                                cardDescription = nameTable[0][nameSlot];
                                GameFlow.applyState(515);
                            } else {
                                isCompleted = true;
                                GameFlow.applyState(103);
                                evIndex = 0;
                            }
                            changed = true;
                        }
                    } else {
                        dialogMessage = statusText;
                    }
                }
                if (GameRenderer.isKeyHeld(512) && euIndex > 0) {
                    euIndex = -1;
                    changed = true;
                    isCompleted = false;
                }
                break;
            }
            case 302: {
                int lastScroll = cardCounts[0] - 10;
                if (GameRenderer.isKeyHeld(4096) && squadChanged) {
                    errorMessage = GameRenderer.getStringAt(102);
                } else if (GameRenderer.isKeyHeld(4096)) {
                    if (lastAction == 9 || lastAction == 11) {
                        GameFlow.applyState(305);
                    } else {
                        returnedFromSquad = true;
                        GameFlow.applyState(103);
                    }
                    euIndex = -1;
                    evIndex = 0;
                } else if (GameRenderer.isKeyHeld(8192)) {
                    dialogMessage = GameRenderer.getStringAt(107);
                    squadChanged = false;
                    GameRenderer.writeRecordIds();
                    if (lastAction == 9) {
                        GameRenderer.accessRecord(true, dbPageTable, "ml_pt");
                        GameRenderer.accessRecord(true, dbFontTable, "ml_ft");
                    } else if (lastAction == 10) {
                        dbPageTable = GameRenderer.accessRecord(true, dbPageTable, "bal_pt");
                        dbFontTable = GameRenderer.accessRecord(true, dbFontTable, "bal_ft");
                    } else if (lastAction == 11) {
                        dbPageTable = GameRenderer.accessRecord(true, dbPageTable, "db_pt_cl_sav" + lastAction);
                        dbFontTable = GameRenderer.accessRecord(true, dbFontTable, "db_ft_cl_sav" + lastAction);
                    } else {
                        GameRenderer.accessRecord(true, dbFontTable, "db_ft");
                        GameRenderer.accessRecord(true, dbPageTable, "db_pt");
                    }
                }
                if (GameRenderer.isKeyHeld(16) || GameRenderer.hasFlag(65552) && tickCounter % 5 == 0) {
                    tickCounter = 0;
                    if (activeIndex == evIndex + 10 - 1) {
                        evIndex = evIndex == lastScroll ? 0 : ++evIndex;
                    }
                    activeIndex = GameScreens.wrapIndex(++activeIndex, lastScroll + 10);
                    changed = true;
                } else if (GameRenderer.isKeyHeld(1) || GameRenderer.hasFlag(16385) && tickCounter % 5 == 0) {
                    tickCounter = 0;
                    if (activeIndex == evIndex) {
                        evIndex = evIndex == 0 ? lastScroll : --evIndex;
                    }
                    activeIndex = GameScreens.wrapIndex(--activeIndex, lastScroll + 10);
                    changed = true;
                } else if (GameRenderer.isKeyHeld(64)) {
                    if (hitIndex == 0) {
                        if (counterS % 3 == 0) {
                            hitIndex = GameScreens.wrapIndex(--hitIndex, 3);
                        } else {
                            counterS = (3 + --counterS) % 3;
                        }
                    } else {
                        counterS = 1;
                        hitIndex = GameScreens.wrapIndex(--hitIndex, 3);
                    }
                    changed = true;
                } else if (GameRenderer.isKeyHeld(4)) {
                    if (hitIndex == 0) {
                        if (counterS % 3 == 1) {
                            hitIndex = GameScreens.wrapIndex(++hitIndex, 3);
                        } else {
                            counterS = ++counterS % 3;
                        }
                    } else {
                        counterS = 0;
                        hitIndex = GameScreens.wrapIndex(++hitIndex, 3);
                    }
                    changed = true;
                }
                if (GameRenderer.isKeyHeld(256)) {
                    if (euIndex == -1) {
                        euIndex = activeIndex;
                    } else if (euIndex != activeIndex) {
                        GameScreens.swapPlayers(0, euIndex, activeIndex);
                        GameActions.swapPlayers(euIndex, activeIndex);
                        squadChanged = true;
                        euIndex = -1;
                    } else if (euIndex == activeIndex) {
                        euIndex = -1;
                        changed = true;
                    }
                    changed = true;
                }
                if (GameRenderer.isKeyHeld(512) && euIndex > 0) {
                    euIndex = -1;
                    changed = true;
                }
                break;
            }
            default:
                break;
        }
        if (GameRenderer.isKeyHeld(16) || GameRenderer.isKeyHeld(1)) {
            GameScreens.syncSelection();
        }
    }


    public static String readName(int i)
    {
        StringBuffer result = new StringBuffer("");
        if(null != sData)
        {
            // 14-byte records: a two-byte id followed by up to 12 characters
            for(int n = 0; n < 12; n++)
                if((sData[i * 14 + 2 + n]) != -1)
                    result.append((char)sData[i * 14 + 2 + n]);
        }
        return result.toString();
    }

    private static String readCode(int i)
    {
        StringBuffer result = new StringBuffer();
        for(int n = 0; n < 3; n++)
        {
            if(rData[i * 3 + n] == -1)
                break;
            result.append((char)(rData[i * 3 + n] & 0xff));
        }
        return result.toString();
    }

    public static String readText(int i)
    {
        StringBuffer result = new StringBuffer();
        for(int n = 0; n < 12; n++)
        {
            if(qData[i * 12 + n] == -1)
                break;
            result.append(glyphIndexToChar(qData[i * 12 + n] & 0xff));
        }
        return result.toString();
    }

    private static void countEntries(int type, int group)
    {
        int count = 0;
        for(int n = 0; n < 30; n++)
        {
            short v;
            if((v = (short)(((dbPageTable[(group * 30 + n) << 1] & 0xff) << 8) 
                    | dbPageTable[((group * 30 + n) << 1) + 1] & 0xff)) != 0)
                count++;

        }
        cardCounts[type] = count;
    }

    private static boolean hasFreeSlot(int i)
    {
        int count;
        if((count = cardCounts[0]) == 16 && gridCounts[0] != -1)
            return false;
        return true;
    }
    
    public static void resetStores()
    {
        accessRecord(true, null, "db_pt");
        accessRecord(true, null, "db_ft");
        accessRecord(true, null, "db_tn");
        accessRecord(true, null, "db_sn");
        accessRecord(true, null, "db_pn");
        accessRecord(true, null, "db_tf");
    }

    private static void insertName(int id, int index)
    {
        char first;
        int pos;
        if((pos = findSortedIndex((first = nameTable[0][index].charAt(0)), nameIds)) == -1)
        {
            nameIds = new short[1];
            nameIds[0] = (short)(byte)first;
            dbFontTable = new byte[2];
            dbFontTable[0] = (byte)(id >> 8);
            dbFontTable[1] = (byte)id;
        }
        else
        {
            short[] keys;
            (keys = new short[nameIds.length + 1])[pos] = (short)first;
            System.arraycopy(nameIds, 0, keys, 0, pos);
            if(pos < nameIds.length)
                System.arraycopy(nameIds, pos, keys, pos + 1, 
                        nameIds.length - pos);
            nameIds = keys;
            byte[] ids;
            (ids = new byte[dbFontTable.length + 2])[pos << 1] = (byte)(id >> 8);
            ids[(pos << 1) + 1] = (byte)id;
            System.arraycopy(dbFontTable, 0, ids, 0, pos << 1);
            if(pos < nameIds.length)
                System.arraycopy(dbFontTable, pos << 1, ids, pos + 1 << 1, 
                        dbFontTable.length - (pos << 1));
            dbFontTable = ids;
        }
        pageCount = (nameIds.length / 10 + (nameIds.length % 10 == 0 ? 0 : 1));
    }

    public static void loadPage(int page)
    {
        pageCount = (nameIds.length / 10 + (nameIds.length % 10 == 0 ? 0 : 1));
        if(((page + 1) * 10) > nameIds.length)
            cardCounts[0] = nameIds.length % 10;
        else
            cardCounts[0] = 10;
        for(int n = 0; n < cardCounts[0]; n++)
        {
            itemLevels[n] = (dbFontTable[(page * 10 << 1) + (n << 1)] & 0xff) << 8;
            itemLevels[n] += dbFontTable[(page * 10 << 1) + (n << 1) + 1] & 0xff;
        }
        initSlotArrays(0);
        labelArray[0] = getStringAt(125);
        aeValues[0] = 0;
        SpriteSheet.build(0, 19, 0, 0, 0, 19, 19, false, false, 0, 0);
        GameState2.loadItems(0, -1);
        int used = 0;
        // combinations already loaded, so equal entries share one glyph slot
        byte[][] loaded = new byte[30][4];
        for(int s = 0; s < cardCounts[0]; s++)
        {
            int offset = 0 + s * 35;
            int packed;
            byte style = (byte)((packed = lData[offset + 33] & 0xff) >> 2 & 3);
            byte colorA = (byte)((packed >> 6 & 3) + 12);
            byte colorB = (byte)((packed >> 4 & 3) + 15);
            if(style == 2)
                colorB = colorA;
            packed = getStatusType(offset);
            if(s == 0)
                SpriteSheet.build(2, 6, 6, 6, 6, colorA, colorB, style == 1, pageFlag == 1, 
                        0, packed);
            boolean found = false;
            for(int k = 1; k < used; k++)
                if(loaded[k][0] == colorB && loaded[k][1] == colorA
                        && loaded[k][2] == packed && loaded[k][3] == style)
                {
                    found = true;
                    lData[offset + 33] = (byte)(k + 6);
                    break;
                }
            if(!found)
            {
                loaded[used][0] = colorB;
                loaded[used][1] = colorA;
                loaded[used][2] = (byte)packed;
                loaded[used][3] = style;
                SpriteSheet.build(used + 6, 19, 0, 0, 0, colorA, colorB, 
                        style == 1, pageFlag == 1, 0, packed);
                lData[offset + 33] = (byte)(used + 6);
                used++;
            }
        }
    }

    private static int countMarked(int i, int mask, int start)
    {
        int marked = 0;
        for(int n = 0; n < cardCounts[0]; n++)
        {
            byte b;
            if(((b = lData[0 + n * 35 + 34]) & 8) != 0)
                marked++;
        }
        return marked;
    }

    public static boolean validateInput(int type, int slot)
    {
    switch(type)
        {
    default:
        break;
    case 0:
        {
            int count;
            if(gridCounts[0] == -1)
            {
                statusText = getStringAt(117);
                return false;
            }
            if((count = cardCounts[0]) <= 16)
            {
                statusText = getStringAt(118);
                return false;
            }
            int flags;
            if(((flags = getSlotFlags(0, slot)) & 8) != 0 
                    && countMarked(0, 8, 0) == 1)
            {
                statusText = getStringAt(119);
                return false;
            }
            int total = 0;
            // amBytes holds 10 records of 12 bytes. A record whose byte 2 is -1 is skipped;
            // otherwise bytes 3 and 4 give a 16-bit big-endian amount.
            for(int n = 0; n < 10; n++)
            {
                if(amBytes[n * 12 + 2] != -1)
                    total += (amBytes[n * 12 + 4] & 0xff 
                            | amBytes[n * 12 + 3] << 8 & 0xff00) 
                            & 0xffff;
            }
            if(lastAction == 9 && eSIndex - total < 
                    GameActions.getSlotCost(0, slot) / 2)
            {
                statusText = getStringAt(249);
                return false;
            }
            break;
        }
    case 1:
        {
            if(gridCounts[0] == -1)
                return true;
            if(cardCounts[0] <= 16)
            {
                statusText = getStringAt(118);
                return false;
            }
            int flags;
            if(((flags = getSlotFlags(0, slot)) & 8) != 0 
                    && countMarked(0, 8, 0) == 1)
            {
                statusText = getStringAt(119);
                return false;
            }
            break;
        }
    case 2:
        if(gridCounts[0] == gridCounts[1])
        {
            statusText = getStringAt(120);
            return false;
        }
        if(screenId == 6)
            mChain(1, gridCounts[1], 0);
        if(cardCounts[1] >= 30)
        {
            statusText = getStringAt(121);
            return false;
        }
        break;
        }
        return true;
    }

    public static void resetArrays(int i)
    {
        if(i == 0 || i == 1)
        {
            dbPageTable = new byte[12240];
            dbFontTable = null;
            nameIds = null;
            jTable = null;
            pendingData = null;
            listReady = false;

            buildIndex2();
            dbMaterialTable = new byte[204];
            for(int n = 0; n < dbMaterialTable.length; n++)
                dbMaterialTable[n] = -1;
        }
        if(i == 0)
        {
            qData = new byte[2448];
            rData = new byte[612];
            sData = null;
            for(int n = 0; n < qData.length; n++)
                qData[n] = -1;
            for(int n = 0; n < rData.length; n++)
                rData[n] = -1;
        }
    }
    public static void buildNames()
    {
        if(dbFontTable != null)
        {
            short[] keys;
            nameIds = (keys = new short[dbFontTable.length / 2]);
            for(int i = 0; i < dbFontTable.length / 2; i++)
                if(dbFontTable[i * 2] != -1 && dbFontTable[i * 2 + 1] != -1)
                {
                    int high;
                    int id = (high = (dbFontTable[i * 2] & 0xff) << 8) 
                        + (dbFontTable[(i << 1) + 1] & 0xff);
                    
                    // 14-byte records in the game data, starting at offset 2654
                    int offset = 2654 + 14 * (id - 1);
                    int base = readShortBE(dataBlob, offset) & 0xffff;
                    offset += 2;
                    int packed;
                    int variant = (packed = dataBlob[offset] & 0xff) >> 4;
                    int flag;
                    if((flag = dataBlob[2654 + 14 * (id - 1) + 5] & 0xff) < 204 
                            && !flagArray[flag + 83])
                    {
                        base += variant;
                        variant = packed & 0xf;
                    }
                    String name = GameActions.lookupName(base, variant);
                    keys[i] = (short)name.charAt(0);
                }
        }
        else
            nameIds = null;
    }

    public static void buildIndex()
    {
        if(sData != null)
        {
            int count;
            short[] ids;
            jTable = (ids = new short[count = sData.length / 14]);
            for(int i = 0; i < count; i++)
                ids[i] = (short)
                        (((sData[i * 14] & 0xff) << 8) 
                                + (sData[i * 14 + 1] & 0xff));
        }
        else
            jTable = null;
    }

    private static boolean isLongEnough(String name)
    {
        if(name.length() < aaTable[level - 3])
        {
            nameValid = false;
            return false;
        }
        nameValid = true;
        return true;
    }
    
    private static boolean removeName(int index)
    {
        index = 10 * pulseOffset + index;
        int remaining;
        remaining = nameIds.length - 1 - index;
        if(index < nameIds.length - 1)
        {
            System.arraycopy(dbFontTable, index + 1 << 1, dbFontTable, index << 1, remaining << 1);
            System.arraycopy(nameIds, index + 1, nameIds, index, remaining);
        }
        if(nameIds.length - 1 == 0)
        {
            nameIds = null;
            dbFontTable = null;
            pageCount = 0;
            return true;
        }
        short[] keys = new short[nameIds.length - 1];
        System.arraycopy(nameIds, 0, keys, 0, nameIds.length - 1);
        nameIds = keys;
        byte[] ids = new byte[dbFontTable.length - 2];
        System.arraycopy(dbFontTable, 0, ids, 0, dbFontTable.length - 2);
        dbFontTable = ids;
        pageCount = (nameIds.length / 10 + (nameIds.length % 10 == 0 ? 0 : 1));
        return true;
    }
    
    public static boolean removeEntry(int type, int slot)
    {
        int count;
        if ((count = cardCounts[0]) <= 16)
            return false;
        int last = count - 1;
        int source;
        if (slot < 11)
        {
            int weight = mapSlotWeight(0, slot);
            if ((source = findFlaggedSlot(0, weight, 11, count)) == -1)
                source = 11;
            for (; (weight & 0x8) == 0 
                    && (getSlotFlags(0, source) & 0x8) != 0 
                    && source < count; source++)
                ;
            if (source == count)
                source = 11;
            dbPageTable[(type * 30 << 1) + (slot << 1)] = dbPageTable[(type * 30 << 1) 
                                                     + (source << 1)];
            dbPageTable[(type * 30 << 1) + (slot << 1) + 1] = dbPageTable[(type * 30 << 1) 
                                                         + (source << 1) 
                                                         + 1];
        }
        else
            source = slot;
        boolean moved = false;
        if (source < last)
            System.arraycopy(dbPageTable, (type * 30 << 1) + (source + 1 << 1), dbPageTable, 
                    (type * 30 << 1) + (source << 1), 
                    last - source << 1);
        dbPageTable[(type * 30 << 1) + (last << 1)] = 0;
        dbPageTable[(type * 30 << 1) + (last << 1) + 1] = 0;
        cardCounts[0] = cardCounts[0] - 1;
            return true;
    }
    
    public static void drawText(String text, int cursor, int x, int y, int font, int style, int maxLength) 
    {
        if(text == null)
            return;
        int length = text.length();
        int count = 0;
        int width = measureText(text, 2);
        int height = bitmapBytes[2] - pixelBytes[2];
        int penX = 160 - (width >> 1);
        int penY = y - (height >> 1);
        screenGraphics.setColor(16777215);
        // the cursor blinks: it is drawn during half of every ten frames
        if(length == 0 && blinkTimer % 10 < 5)
            screenGraphics.fillRect(penX, penY, 2, 9);
        for(int n = 0; n < length; n++)
        {
            char c;
            int glyph = charToGlyphIndex((c = text.charAt(n)));
            SpriteSheet glyphs = SpriteSheet.sheets[22];
            screenGraphics.setClip(0, 0, 320, 224);
            glyphs.setFrameIndex(0);
            int advance = glyph == -1 ? 4 + keyTable[2] : getGlyphWidth(glyphs, glyph) + keyTable[2];
            if(n == cursor && blinkOn)
            {
                if(blinkTimer % 10 < 5)
                    screenGraphics.fillRect(penX, penY, 2, 9);
                penX += 3;
            }
            if(glyph != -1 && (blinkOn || blinkTimer % 10 < 5 || n != cursor - 1))
                glyphs.drawFrame(screenGraphics, glyph, penX, penY, 0, 0, 0);
            if(!blinkOn && blinkTimer % 10 < 5 && n == cursor - 1)
                screenGraphics.fillRect(penX, penY + 9, advance, 2);
            penX += advance;
            if(cursor == length && n == length - 1 && blinkOn)
            {
                if(blinkTimer % 10 < 5)
                    screenGraphics.fillRect(penX, penY, 2, 9);
                penX += 3;
            }
        }
    }
    
    public static boolean updateNameEntry()
    {
        if(!isDirty)
            return false;
        if(changed)
        {
            GameScreens.drawBackground(true, false);
            changed = false;
        }
        GameScreens.drawPanel(57, 40, 206, 168, 0xff000000, true);
        Car.uiSprites.model.drawPaletted(GameState2.screenGraphics, 78, 0, 57, 40, 0, 0);
        Car.uiSprites.model.drawPaletted(GameState2.screenGraphics, 78, 0, 128, 40, 0, 0);
        drawText(GameState2.screenGraphics, playerName, 160, 44, 2, 2, 0);
        drawWrappedText(getStringAt(116) + playerName, 160, 69, 8, 1, 2, 0, -1);
        screenGraphics.setClip(0, 0, 320, 224);
        screenGraphics.setColor(5123203);
        screenGraphics.drawRect(62, 120, 196, 0);
        String hint = wrapText(getStringAt(92), 186);
        GameState2.drawWrappedText(hint, 160, 134, 8, 1, 2, 5, -1);
        drawText(inputBuffer.toString(), cursorPos, 160, 94, 2, 0, 18);
        GameScreens.drawDialog(GameState2.getStringAt(981), true, true);
        if(updateMainMenu() || updateDialog())
            return true;
        GameState2.editName();
        if(GameState2.isKeyHeld(8192))
        {
            insertDone = false;
            blinkOn = true;
            isReleased = false;
            String c = inputBuffer.toString();
            if(isLongEnough(c))
            {
                dialogMessage = getStringAt(107);
                if(level == 3)
                {
                    GameRenderer.setNameAt(c, gridCounts[0]);
                    accessRecord(true, qData, "db_tn");
                }
                else if(level == 4)
                {
                    unitNames[gridCounts[0]] = c;
                    GameRenderer.setShortNameAt(c, gridCounts[0]);
                    accessRecord(true, rData, "db_sn");
                }
                else if(level == 5)
                {
                    GameRenderer.insertNamedEntry(readRecordValue(gridCounts[0], activeIndex), c);
                    accessRecord(true, sData, "db_pn");
                    nameTable[0][activeIndex] = c;
                }
            }
            else
                dialogMessage = getStringAt(111 + level - 3);
        }
        else if(GameState2.isKeyHeld(4096) && isReleased)
        {
            insertDone = false;
            blinkOn = true;
            dialogMessage = getStringAt(102);
        }
        else if(GameState2.isKeyHeld(4096))
        {
            if(level == 3 || level == 4 || level == 5)
            {
                isDirty = false;
                returnToMenu = true;
                GameFlow.applyState(103);
            }
        }
        else if(GameState2.isKeyHeld(2048))
        {
            if(cursorPos > 0)
                cursorPos--;
            blinkOn = true;
            insertDone = false;
            if(inputBuffer.length() != 0)
            {
                if(cursorPos == inputBuffer.length() - 1)
                    inputBuffer.setLength(inputBuffer.length() - 1);
                else
                    inputBuffer.delete(cursorPos, cursorPos + 1);
                isReleased = true;
            }
        }
        clearInputArrays();
        return true;
    }

    public static boolean updateTransition()
    {
        int shift = 0;
        if(dialogMessage != null && dialogMessage.equals(GameState2.getStringAt(1014)))
            shift = -35;
        if(dialogMessage != null && (dialogMessage.equals(GameState2.getStringAt(1013)) 
                || dialogMessage.equals(GameState2.getStringAt(1014))))
            shift = -18;
        int boxX = 5;
        int boxY = 58 + shift;
        int boxWidth = 310;
        int boxHeight = 107 - shift;
        if(dialogMessage != null && dialogMessage.equals(GameState2.getStringAt(1000)))
        {
            String wrapped = wrapText(dialogMessage, 306);
            int lines = countLines(wrapped);
            boxY = 58 - bitmapBytes[2] * lines / 2;
            boxHeight = 107 + bitmapBytes[2] * lines / 2;
        }
        int stepY = (112 - boxY) / 4;
        int stepHeight = boxHeight / 4;
        boolean done = true;
        if(overlayImage == null)
        {
            overlayPixels = new int[17920];
            for(int n = 0; n < 17920; n++)
                overlayPixels[n] = -2147483648;
            overlayImage = Image.createRGBImage(overlayPixels, 320, 56, true);
        }
        // the box grows from the screen centre over four steps
        if(transitionStep < 4)
        {
            boxX = 160 - transitionStep * 38;
            boxY = 112 - transitionStep * stepY;
            boxWidth = 77 * transitionStep;
            boxHeight = stepHeight * transitionStep;
            transitionStep++;
            done = false;
        }
        screenGraphics.drawImage(overlayImage, 0, 0, 0);
        screenGraphics.drawImage(overlayImage, 0, overlayImage.getHeight(), 0); 
        screenGraphics.drawImage(overlayImage, 0, overlayImage.getHeight() << 1, 0);
        screenGraphics.drawImage(overlayImage, 0, overlayImage.getHeight() * 3, 0);
        if(screenId == 369)
            GameScreens.fillRectColor(boxX, boxY, boxWidth, boxHeight, 1181221, true);
        else
            GameScreens.drawBorderBox(boxX, boxY, boxWidth, boxHeight);
        return done;
    }


    public static boolean updateMainMenu() {
        if (errorMessage == null) {
            return false;
        }
        if (!updateTransition()) {
            return true;
        }
        int keepAction = 0;
        String text = wrapText(errorMessage, 306);
        int lineCount = countLines(text);
        if (errorMessage.equals(getStringAt(1000))) {
            int headerLines = countLines(getStringAt(1015) + "^" + text);
            drawWrappedText(getStringAt(1015), 160, 93 - bitmapBytes[2] * headerLines, 10, 1, 2, 2, -1);
            drawWrappedText(text, 160, 113 - bitmapBytes[2] * headerLines + bitmapBytes[2] * countLines(getStringAt(1015)), 10, 1, 2, 0, -1);
        } else {
            drawWrappedText(text, 160, 93 - bitmapBytes[2] * lineCount, 10, 1, 2, 0, -1);
        }
        Car.screens.model.drawPaletted(screenGraphics, selectedOption == 0 ? 93 : 92, 0, 140, 138, 0, 0);
        Car.screens.model.drawPaletted(screenGraphics, selectedOption == 1 ? 95 : 94, 0, 180, 138, 0, 0);
        drawText(screenGraphics, getStringAt(515), 124, 144, 2, 2, 0);
        drawText(screenGraphics, getStringAt(516), 196, 144, 2, 2, 0);
        if (isKeyHeld(68)) {
            selectedOption = 1 - selectedOption;
            changed = true;
        }
        if (isKeyHeld(256)) {
            if (selectedOption == 0) {
                switch (screenId) {
                    case 103 :
                        if (gameMode2 != 7) {
                            if ((level == 3) || (level == 4)) {
                                isDirty = false;
                                pendingRedraw = true;
                                GameFlow.applyState(103);
                            } else{
                                mChain(1, gridCounts[1], 0);
                                if (applyMove(gridCounts[0], euIndex, gridCounts[1])) {
                                    accessRecord(true, dbPageTable, "db_pt");
                                    accessRecord(true, dbFontTable, "db_ft");
                                    dialogMessage = getStringAt(109);
                                    isBusy = false;
                                }
                            }

                        } else {
                            if (GameActions.hasPendingSave()) {
                                mChain(1, gridCounts[0], 0);
                                mChain(0, mData[22] & 255, 0);

                                // The entry count is recorded both before and after the swap,
                                // because loadSpecies changes cardCounts[0] for the new species.
                                mData[31] = (byte) (cardCounts[0] - 1);
                                applyMove(mData[22] & 255, mData[31], gridCounts[0]);
                                mData[30] = (byte) ((anchorX - 40) / 8);
                                mData[22] = (byte) gridCounts[0];
                                mChain(0, gridCounts[0], 0);
                                mData[31] = (byte) (cardCounts[0] - 1);
                                needsReload = true;
                                needsRefresh = true;
                                activeMode = defaultMode;
                                GameActions.prepareScreen();
                                GameActions.refreshIds();
                            } else {
                                gridCounts[0] = bShorts[eShort];
                                mChain(0, gridCounts[0], 0);
                                needsReload = true;
                                needsRefresh = true;
                                activeMode = defaultMode;
                                GameActions.prepareScreen();
                                GameActions.refreshIds();

                            }
                            GameFlow.applyState(365);
                        }
                        break;
                    case 110 :
                        if (gameMode2 == 6 || gameMode2 == 7) {
                            GameActions.syncRecordStore(true, "cl_sav" + lastAction);
                        } else {
                            if ((lastAction == 1) && saveEnabled) {
                                GameActions.syncRecordStore(true, "cl_sav" + lastAction + "a");
                            } else {
                                GameActions.syncRecordStore(true, "cl_sav" + lastAction);
                            }
                        }
                        setupStage();
                        if (gameMode2 == 7) {
                            resetState();
                        }
                        break;
                    case 141 :
                    case 400 :
                        if (screenId == 400) {
                            musicName = bufferArray[0].toString();
                            nameB = bufferArray[1].toString();
                            timer = randomRange(0, 60000);
                        }
                        GameFlow.applyState(401);
                        break;
                    case 300 :
                        if ((activeIndex != 3) || !GameState2.isGrabbed) {
                            activeIndex = 0;
                            resetArrays(0);
                            resetStores();
                            buildNames();
                            isNewRecord = noSaveData();
                            dialogMessage = getStringAt(110);
                        } else if (errorMessage.equals(getStringAt(1014))) {
                            GameFlow.applyState(307);
                            ConfigFlags.setFlag(0);
                            ConfigFlags.setMode(6);
                        }
                        break;
                    case 301 :
                        if (level == 5) {
                            isDirty = false;
                        } else {
                            if (lastAction == 9) {
                                mChain(1, gridCounts[1], 0);
                                if (gridCounts[0] == bShorts[eShort]) {
                                    if (tryDeleteRecord(activeIndex)) {
                                        // shift every table up by one row from the deleted one
                                        for (int row = activeIndex; row < 29; row++) {
                                            fShorts[1][row] = fShorts[1][row + 1];
                                            fShorts[2][row] = fShorts[2][row + 1];
                                            fShorts[3][row] = fShorts[3][row + 1];
                                            fShorts[4][row] = fShorts[4][row + 1];
                                            gShorts[1][row] = gShorts[1][row + 1];
                                            gShorts[2][row] = gShorts[2][row + 1];
                                            gShorts[3][row] = gShorts[3][row + 1];
                                            gShorts[4][row] = gShorts[4][row + 1];
                                            vShorts[row] = vShorts[row + 1];
                                            wShorts[row] = wShorts[row + 1];
                                        }

                                        fShorts[1][29] = 0;
                                        fShorts[2][29] = 0;
                                        fShorts[3][29] = 0;
                                        fShorts[4][29] = 0;

                                        gShorts[1][29] = 0;
                                        gShorts[2][29] = 0;
                                        gShorts[3][29] = 0;
                                        gShorts[4][29] = 0;

                                        vShorts[29] = 0;
                                        wShorts[29] = 0;

                                        eSIndex -= transferFee;
                                        mChain(0, gridCounts[0], 0);
                                        if ((evIndex + 11) >= cardCounts[0]) {
                                            evIndex--;
                                            activeIndex--;
                                        }
                                        dialogMessage = getStringAt(108);
                                    }
                                    transferFee = 0;
                                }
                            } else if (tryDeleteRecord(activeIndex)) {
                                accessRecord(true, dbFontTable, "db_ft");
                                accessRecord(true, dbPageTable, "db_pt");
                                mChain(0, gridCounts[0], 0);
                                if ((evIndex + 11) >= cardCounts[0]) {
                                    evIndex--;
                                    activeIndex--;
                                }
                                dialogMessage = getStringAt(108);
                            }
                        }
                        break;
                    case 302 :
                        euIndex = -1;
                        evIndex = 0;
                        if (lastAction != 9) {
                            pendingRedraw = true;
                        }
                        if ((lastAction == 9) || (lastAction == 11)) {
                            GameActions.clearSelection();
                            GameFlow.applyState(305);
                        } else {
                            GameFlow.applyState(103);
                        }
                        break;
                    case 306 :
                        if ((lastAction == 9) || (lastAction == 11)) {
                            GameFlow.applyState(305);
                        } else {
                            GameFlow.applyState(103);
                        }
                        break;
                    case 307 :
                        if (ConfigFlags.currentMode == 12) {
                            if (errorMessage.equals(getStringAt(1014))) {
                                errorMessage = getStringAt(1000);
                                keepAction = 1;
                            } else {
                                ConfigFlags.setFlag(1);
                                ConfigFlags.setMode(6);
                            }
                        } else {
                            GameFlow.applyState(307);
                            ConfigFlags.setMode(6);
                        }
                        break;
                    case 356 :
                        System.arraycopy(mData, 0, editRecord, 0, 21);
                        editCountUp += editCountDown;
                        editCountDown = 0;
                        if ((currentScreen == 512) || (currentScreen == 106)) {
                            if (saveDirty) {
                                GameActions.syncRecordStore(true, "cl_sav" + lastAction);
                            }
                            GameFlow.applyState(500);
                        } else {
                            GameFlow.applyState(359);
                        }
                        break;
                    case 500 :
                        GameFlow.applyState(101);
                        GameActions.restartGame();
                        break;
                    case 502 :
                        if (gameMode2 == 8) {
                            GameActions.syncRecordStore(true, "cl_sav" + lastAction);
                        } else {
                            GameActions.syncRecordStore(true, "cl_sav" + lastAction);
                        }
                        break;
                    case 507 :
                        // remove the selected row of 12 entries and clear the last row
                        for (int row = activeIndex; row < 9; row++) {
                            for (int col = 0; col < 12; col++) {
                                amBytes[(row * 12 + col)] = amBytes[12 * (row + 1) + col];
                            }
                        }
                        for (int col = 0; col < 12; col++) {
                            amBytes[(col + 108)] = -1;
                        }
                        activeIndex = 0;
                        break;
                    case 515 :
                        if (GameActions.isValidTarget(gridCounts[0], euIndex)) {
                            if (currentScreen == 507) {
                                dialogMessage = getStringAt(259);
                            } else {
                                dialogMessage = getStringAt(223);
                            }
                            isBusy = false;
                        } else {
                            dialogMessage = getStringAt(224);
                        }
                        break;
                    case 752 :
                        GameFlow.applyState(101);
                        break;
                }
            } else if ((selectedOption == 1) && (307 == screenId)) {
                GameFlow.applyState(300);
            }
            selectedOption = 1;
            if (keepAction == 0) {
                errorMessage = null;
            }
            pendingIndex = 0;
            pendingMenu = null;
            changed = true;
            frameDelay = 6;
        }
        clearInputArrays();
        return true;
    }

    public static boolean updateDialog() {
        if ((dialogMessage == null) && !forceExit) {
            return false;
        }
        if (!updateTransition()) {
            return true;
        }
        int keepDialog = 0;
        String text = dialogMessage;
        if (forceExit) {
            GameActions.startTransition(1, 5, 38, 306);
        } else if ((screenId == 500) && (gameMode2 == 7) && isWaiting) {
            text = wrapText(text, 310);
            int lines = 1;
            for (int i = 0; i < text.length(); i++) {
                if (text.charAt(i) == '^') {
                    lines++;
                }
            }
            drawWrappedText(text, 160, 58 + ((73 - lines * 12) >> 1) + bitmapBytes[2] * 2 - 9, 10, 1, 2, 0, -1);
        } else {
            text = wrapText(text, 310);
            drawWrappedText(text, 160, 58 + bitmapBytes[2] + 27, 10, 1, 2, 0, -1);
        }
        Car.screens.model.drawPaletted(screenGraphics, 92, 0, 176, 138, 0, 0);
        drawText(screenGraphics, getStringAt(887), 160, 144, 2, 2, 0);
        if (isKeyHeld(256)) {
            switch (screenId) {
                case 103 :
                    if ((level != 3) && (level != 4)) {
                        if (gameMode2 != 7) {
                            if (cardCounts[0] == 1) {
                                if (lives == 0) {
                                    isBusy = false;
                                    euIndex = -1;
                                    selectedOption = 1;
                                    changed = true;
                                    GameFlow.applyState(300);
                                    break;
                                } else if (--retries < 0) {
                                    retries = 0;
                                }
                            }
                            if (!isBusy && lastAction != 9) {
                                mChain(0, gridCounts[0], 0);
                                euIndex = -1;
                                GameFlow.applyState(301);
                            }
                        }
                        break;
                    }
                    pendingRedraw = true;
                    if (canRetry) {
                        isDirty = false;
                        GameFlow.applyState(103);
                    } else {
                        clearInputArrays();
                    }
                    break;
                case 302 :
                    euIndex = -1;
                    evIndex = 0;
                    if (lastAction != 9) {
                        pendingRedraw = true;
                    }
                    if ((lastAction == 9) || (lastAction == 11)) {
                        GameFlow.applyState(305);
                    } else {
                        GameFlow.applyState(103);
                    }
                    break;
                case 306 :
                    if ((lastAction == 9) || (lastAction == 11)) {
                        GameFlow.applyState(305);
                    } else {
                        GameFlow.applyState(103);
                    }
                    break;
                case 307 :
                    GameFlow.applyState(300);
                    break;
                case 301 :
                    isDirty = false;
                    break;
                case 356 :
                    byte mask = computeRequirementMask(mData);
                    if (mask == mData[21]) {
                        mChain(0, gridCounts[0], 0);
                        sequence = 1;
                        needsReload = true;
                        if ((currentScreen == 512) || (currentScreen == 106)) {
                            if (saveDirty) {
                                GameActions.syncRecordStore(true, "cl_sav" + lastAction);
                            }
                            if ((scoreBuffer[2] <= 0) || (lastScore == scoreBuffer[2])) {
                                forceExit = false;
                            } else {
                                forceExit = true;
                            }
                            GameFlow.applyState(500);
                            if (!dialogMessage.equals(text)) {
                                keepDialog = 1;
                            }
                        } else {
                            GameFlow.applyState(359);
                        }
                        flashTimer = 13;
                    } else {
                        // report the first flag bit that differs, then mark it as set
                        for (int bit = changedBit; bit <= 6; bit++) {
                            if (((mData[21] >> bit) & 1) != ((mask >> bit) & 1)) {
                                dialogMessage = getStringAt(255) + " " + getStringAt(bit + 507);
                                mData[21] |= 1 << bit;
                                changedBit = bit;
                                keepDialog = 1;
                                break;
                            }
                        }
                    }
                    break;
                case 369 :
                    GameScreens.setState(4);
                    showMenu = false;
                    break;
                case 500 :
                    forceExit = false;
                    dialogMessage = null;
                    isWaiting = false;
                    break;
                case 515 :
                    lastSelectedRow = activeIndex;
                    GameFlow.applyState(currentScreen);
                    break;
            }
            if (keepDialog == 0) {
                dialogMessage = null;
            }
            changed = true;
            pendingIndex = 0;
            pendingMenu = null;
            frameDelay = 6;
        }
        clearInputArrays();
        return true;
    }

    /**
     * Resets stage state and loads data for the current lastAction, then always enters state 123.
     * Slots 9 and 10 replay names, slots 1 to 3 and 4 to 5 load levels, and slot 11 clears the
     * counters. Any other slot uses view depth 56.
     */
    protected static void setupStage() {
        pendingData = null;
        hasPending = false;

        for (int i = 0; i < BattleEngine.currentArmy.sidelined.length; i++) {
            BattleEngine.currentArmy.sidelined[i] = false;
        }

        if ((lastAction == 9) || (lastAction == 10)) {
            pad = 0;
            saveDirty = true;

            resetArrays(1);
            GameActions.refreshView();
            qData = accessRecord(false, qData, "db_tn");
            rData = accessRecord(false, rData, "db_sn");
            sData = accessRecord(false, sData, "db_pn");
            buildNames();
            buildIndex();

            roundScoreA = 0;
            editCountUp = 0;
            roundScoreB = 0;
            roundScoreC = 0;

            isRecording = false;
            isPlayback = true;

            GameFlow.applyState(123);
        } else {
            if (lastAction <= 3) {
                if (lastAction == 2) {
                    pageSize = 16;
                } else {
                    pageSize = 32;
                }
                GameActions.resetSelection();
                isLoaded = false;
                hasPendingLoad = false;
                dbPageTable = accessRecord(false, dbPageTable, "db_pt");
                dbFontTable = accessRecord(false, dbFontTable, "db_ft");
                dbMaterialTable = accessRecord(false, dbMaterialTable, "db_tf");

                GameFlow.applyState(123);
            } else if (lastAction < 6) {
                pagedHelp = true;
                helpTopic = 3;

                if (lastAction != 5) {
                    pageSize = 32 - (levelIndex << 4);
                } else {
                    pageSize = afValues[selectedMode];
                }

                GameActions.prepareMap();
                GameActions.prepareTiles();
                GameActions.prepareLevels();


                dbPageTable = accessRecord(false, dbPageTable, "db_pt");
                dbFontTable = accessRecord(false, dbFontTable, "db_ft");
                dbMaterialTable = accessRecord(false, dbMaterialTable, "db_tf");


                if (lastAction == 5) {
                    GameActions.prepareSave();
                    GameFlow.applyState(123);
                } else {
                    GameActions.prepareSession();

                    GameFlow.applyState(123);
                } 

            } else if (lastAction == 11) {
                isLoaded = false;
                hasPendingLoad = false;

                isTutorial = false;
                isReplay = false;
                dbPageTable = accessRecord(false, dbPageTable, "db_pt");
                dbFontTable = accessRecord(false, dbFontTable, "db_ft");
                dbMaterialTable = accessRecord(false, dbMaterialTable, "db_tf");

                countA = 0;
                countB = 0;
                countC = 0;
                countD = 0;
                countE = 0;
                countF = 0;
                flagC = false;
                flagD = false;
                flagE = false;
                GameFlow.applyState(123);

            } else {
                pad = 0;
                pageSize = 56;
                GameActions.resetSelection();
                isLoaded = false;
                hasPendingLoad = false;

                GameActions.prepareMap();
                GameActions.prepareSession();

                GameFlow.applyState(123);
            }
        }
        lastScreen = 110;
        longHelp = true;
        helpTopic = 3;
        GameActions.resetStates();
    }

    private static int findSortedIndex(int key, short[] array) { // binary search for the insertion position of key
        if (array == null) {
            return -1;
        }
        int start = 0;
        int end = array.length - 1;

        while (true) {
            int mid = (start + end) / 2;

            if (array[mid] > key) {
                end = mid - 1;

                if (start > end) {
                    return mid;
                }
            } else if (array[mid] <= key) {
                start = mid + 1;

                if (start > end) {
                    return start;
                }
            }
        }
    }

    public static int indexOfShort(int key, short[] array) {
        if (array == null) {
            return -1;
        }
        for (int i = (array.length - 1); i >= 0; i--) {
            if (array[i] == key) {
                return i;
            }
        }
        return -1;
    }

    private static boolean tryDeleteRecord(int period) {
        int count;
        if ((count = cardCounts[0]) <= 16) {
            return false;
        }
        int species;
        int value = readRecordValue(species = gridCounts[0], period);
        if (!removeEntry(species, period)) {
            return false;
        }
        insertName(value, period);
        return true;
    }

    public static int getSlotFlags(int period, int layer) {
        // every slot holds 35 bytes; the last one holds its flags
        return lData[0 + layer * 35 + 34];
    }

    public static void cacheRecordIds() {
        adValues = new int[cardCounts[0]];

        for (int i = 0; i < adValues.length; i++) {
            adValues[i] = readRecordValue(gridCounts[0], i);
        }
    }

    private static int findFlaggedSlot(int index, int flagMask, int minSlot, int maxSlot) {
        for (int slot = 11; slot < maxSlot; slot++) {
            int flags;
            if (((flags = getSlotFlags(index, slot)) & flagMask) != 0) {
                return slot;
            }
        }
        return -1;
    }

    private static int getTypeAt(int period) {
        return dbMaterialTable[period] & 255;
    }

    public static int readRecordValue(int period, int index) {
        // 30 big-endian 16-bit values per species
        int low = 0;
        int high = 0;
        int record = 0;
        high = dbPageTable[0 + ((period * 30) << 1) + (index << 1)] << 8 & 65280;
        low = dbPageTable[0 + ((period * 30) << 1) + (index << 1) + 1] & 255;
        record = (short) (high | low);
        return record;
    }

    private static int mapSlotWeight(int index, int period) {
        int kind = 0;
        kind = BattleEngine.instances[0].units[period].group;
        switch (BattleEngine.instances[0].units[period].group) {
            case 1 :
                return 1;
            case 3 :
                return 4;
        }
        switch (kind) {
            case 0 :
                return 8;
            case 2 :
                return 2;
        }
        return kind;
    }

    private static void writeRecordIds() {
        for (int i = 0; i < cardCounts[0]; i++) {
            // This is the reverse of readRecordValue: the high byte is written first and then the
            // low byte, and each value is cut to 16 bits. adValues is cleared afterwards, so
            // cacheRecordIds must run again before the next write.
            dbPageTable[0 + (gridCounts[0] * 30 << 1) + (i << 1)] = (byte) (adValues[i] >> 8);
            dbPageTable[0 + (gridCounts[0] * 30 << 1) + (i << 1) + 1] = (byte) adValues[i];
        }

        adValues = null;
    }

    private static void setTypeAt(int index, int value) {
        dbMaterialTable[value] = (byte) index;
    }

    private static void setShortNameAt(String name, int index) {
        for (int i = 0; i < 3; i++) {
            rData[(index * 3 + i)] = (byte) name.charAt(i);
        }
    }

    private static void setNameAt(String name, int index) {
        for (int i = 0; i < 12; i++) {
            if (i < name.length()) {
                char ch = name.charAt(i);
                int glyph = charToGlyphIndex(ch);
                if (glyph == -1) {
                    glyph = 250;
                }
                qData[(index * 12 + i)] = (byte) glyph;
            } else {
                qData[(index * 12 + i)] = -1;
            }
        }
    }

    private static void insertNamedEntry(int key, String name) {
        int pos = findSortedIndex(key, jTable);

        // each entry takes 14 bytes: the 16-bit key followed by the name
        if (((sData == null) || (sData.length < 14000))
        ) {
            if (pos == -1) {
                jTable = new short[1];
                jTable[0] = (short) (key);

                sData = new byte[14];

                for (int i = 0; i < 14; i++) {
                    sData[i] = -1;
                }

                sData[0] = (byte) (key >> 8);
                sData[1] = (byte) (key);
                System.arraycopy(name.getBytes(), 0, sData, 2, name.length());
            } else {
                short[] ids = new short[jTable.length + 1];
                ids[pos] = (short) key;
                System.arraycopy(jTable, 0, ids, 0, pos);
                if (pos < jTable.length) {
                    System.arraycopy(jTable, pos, ids, pos + 1, jTable.length - pos);
                }
                jTable = ids;
                byte[] bytes = new byte[sData.length + 14];

                for (int i = 0; i < (sData.length + 14); i++) {
                    bytes[i] = (byte) -1;
                }

                bytes[(pos * 14)] = (byte) (key >> 8);
                bytes[(pos * 14 + 1)] = (byte) (key);

                System.arraycopy(name.getBytes(), 0, bytes, (pos * 14 + 2), name.length());
                System.arraycopy(sData, 0, bytes, 0, pos * 14);
                if (pos < jTable.length) {
                    System.arraycopy(sData, pos * 14, bytes, (pos + 1) * 14, sData.length - pos * 14);
                }
                sData = bytes;
            }
        }
    }


    public static boolean applyMove(int y, int x1, int x2)
    {
        if(y != x2 && GameState2.setListEntry(y, x1, x2))
        {
            if(y == -1)
                removeName(x1);
            else
                removeEntry(y, x1);
            return true;
        } else
        {
            return false;
        }
    }

    // Derives the dependent stats of one row from its base stats; mode 0 scales some of them down.
    public static void computeRow(int offset, int mode)
    {
        byte stat0 = GameState2.lData[offset];
        byte stat1 = GameState2.lData[offset + 1];
        byte stat2 = GameState2.lData[offset + 2];
        byte stat7 = GameState2.lData[offset + 7];
        byte stat12 = GameState2.lData[offset + 12];
        byte stat10 = GameState2.lData[offset + 10];
        boolean stat0Higher = stat0 > stat1;
        int stat9 = GameActions.calcStat9(stat7, stat0, stat1, mode);
        int stat3 = GameActions.calcStat3(stat2, stat0, stat9);
        int stat5 = GameActions.calcStat5(stat0, stat2, stat10, mode);
        int stat11 = GameActions.calcStat11(stat10, stat12, mode);
        int stat13 = GameActions.calcStat13(stat12, stat10, stat7, mode);
        int stat8 = GameActions.calcStat8(stat7, stat9, mode);
        int stat15 = (stat10 * 2) / 3 + stat7 / 3;
        int stat16 = mode == 0 ? (((stat1 * 2) / 3 + stat7 / 3) / 2) : (2 * stat1) / 3 + stat7 / 3;
        int stat18 = mode == 0 ? (stat1 / 2 + stat7 / 3 + stat9 / 6) / 2 : stat1 / 2 + stat7 / 3 + stat9 / 6;
        int stat4 = stat0Higher ? stat2 * 8 + stat12 + stat13 * 5 - 2 * stat0 - 2 * stat7 + 5 : stat0 * 6 + stat2 * 6 + stat12 * 4 - stat10 - stat7 * 5 + 5;
        stat4 /= 10;
        int stat14 = stat0Higher ? stat4 * 5 + stat7 * 6 + stat13 * 3 + stat10 * 4 - stat0 * 8 + 5 : stat4 * 5 + stat7 * 6 + stat13 * 3 - 2 * stat10 - 2 * stat1 + 5;
        stat14 /= 10;
        int stat6 = mode == 0 ? (stat15 * 14 - stat2 - 3 * stat7 + 5) / 20 : (stat15 * 7 + stat10 * 6 + stat2 - stat7 * 4 + 5) / 10;
        int stat17 = stat0Higher ? (stat5 * 2 + stat3 * 4 + stat4 * 8 - stat13 * 4 + 5) / 10 : mode == 0 ? (stat13 + stat7 * 6 + stat9 * 3 + 5) / 10 : (stat13 * 10 + stat1 * 4 + stat10 * 4 - stat7 * 8 + 5) / 10;
        int stat21 = stat10 * 4 + stat9 * 6 + 5;
        int stat19 = stat1 * 6 + stat9 * 6 - stat7 * 2 + 5;
        int stat20 = stat0 * 2 + stat9 * 4 + stat7 * 4 + 5;
        if(mode == 0)
        {
            stat21 /= 10;
            stat19 /= 10;
            stat20 /= 10;
        } else
        {
            stat21 /= 20;
            stat19 /= 20;
            stat20 /= 20;
        }
        GameState2.lData[offset + 8] = clampStat(stat8);
        GameState2.lData[offset + 3] = clampStat(stat3);
        GameState2.lData[offset + 5] = clampStat(stat5);
        GameState2.lData[offset + 9] = clampStat(stat9);
        GameState2.lData[offset + 11] = clampStat(stat11);
        GameState2.lData[offset + 13] = clampStat(stat13);
        GameState2.lData[offset + 4] = clampStat(stat4);
        GameState2.lData[offset + 6] = clampStat(stat6);
        GameState2.lData[offset + 21] = clampStat(stat21);
        GameState2.lData[offset + 15] = clampStat(stat15);
        GameState2.lData[offset + 18] = clampStat(stat18);
        GameState2.lData[offset + 16] = clampStat(stat16);
        GameState2.lData[offset + 14] = clampStat(stat14);
        GameState2.lData[offset + 17] = clampStat(stat17);
        GameState2.lData[offset + 21] = clampStat(stat21);
        GameState2.lData[offset + 19] = clampStat(stat19);
        GameState2.lData[offset + 20] = clampStat(stat20);
    }

    // Caps a stat at 99 and narrows it to a byte.
    private static byte clampStat(int value)
    {
        return (byte)(value > 99 ? 99 : value);
    }

    // ----- methods the callers name on GameRenderer that no piece defines (written from the calls) -----

    // Half the width of a label in the given font, used to keep the label inside the screen.
    static int absValue(String text, int font) {
        return measureText(text, font) >> 1;
    }

    // Redraws the pitch view and the scene behind the phase overlays.
    static void drawBackdrop() {
        redrawView(cameraX, cameraY);
        renderScene();
    }

    // Set-piece panel in one of the four corners: 0 and 3 on the left, 1 and 2 on the right,
    // 2 and 3 at the bottom.
    static void drawPanelBoxAlt(int corner) {
        drawPanelBox(screenGraphics, corner == 1 || corner == 2 ? 262 : 5, corner >= 2 ? 180 : 33, 53, 14);
    }

    // The same panel while the taker aims.
    static void drawExtendedPanel(int corner) {
        drawPanelBoxAlt(corner);
    }

    // The two colour sets used by the next drawSpriteAt calls.
    static void selectTeamColors(int colorA, int colorB) {
        teamColorA = colorA;
        teamColorB = colorB;
    }

    // Draws a whole image at (x, y); nothing when it is not loaded.
    static void drawSpriteAt(int x, int y, int mode, Image image) {
        if (image == null) {
            return;
        }
        screenGraphics.drawImage(image, x, y, 0);
    }

    // Team badge of the given side at (x, y), raised like the score banner badges.
    static void setupSprite(int side, int x, int y) {
        GameState2.drawFrame(side, x, y, 16);
    }

    // The badge's shadow, drawn after setupSprite at the same point.
    public static void drawSpriteClipped(Graphics g, int x, int y) {
        g.setClip(0, 0, 320, 224);
        GameState2.drawCursor(g, x, y, 0, 16);
    }

    // Called after the kit palettes of a slot are built (slot, team id; -1 = free agents).
    public static void resetState() {
        resetState(0);
    }

    // Font used by the five-argument drawText.
    public static void selectFont(int font) {
        textColor = font;
    }

    // Match loader step (GameScreens), once the kits and the ball palette are chosen: the radar
    // colours of both sides follow the kits.
    public static void updateCamera2() {
        updateColors();
    }

    // Called first by GameScreens.drawScoreboard; nothing of its own to draw is known.
    public static void drawTileGridPlaceholder() {
    }

    // Match statistics (screen 143), before the enlarged scorer panel is drawn over the list;
    // nothing of its own to draw is known.
    public static void drawRating() {
    }

    // Redrawn world during a cutscene, lastPage 1; nothing of its own to draw is known (nothing
    // sets lastPage, so it is not reached).
    public static void drawReplayTop() {
    }

    // The same with lastPage 2.
    public static void drawReplayBottom() {
    }

    // State 8, once the loading image is dropped and the menu opens; nothing else of its own to
    // release is known.
    public static void freeLoading() {
    }
}
