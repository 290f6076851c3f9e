/*
 * Loads a bitmap font from a byte stream and draws single glyphs with MIDP Graphics. parse reads a
 * low-byte-first 16-bit glyph count, a cell height byte and a bit depth byte. For each glyph it
 * then reads a low-byte-first 16-bit character code, a width byte and the packed pixel bytes,
 * appending those bytes to bitmapData and recording where each glyph starts. To draw, the glyph is
 * found by character, decodeGlyph unpacks its bits into the shared pixels buffer as ARGB values,
 * and drawGlyph blits that buffer, so each draw overwrites the previous glyph's pixels.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont
{
  private int     glyphCount;
  private char[]  chars;
  /**
   * Width in pixels of each glyph, parallel to chars; a glyph covers width × cellSize pixels.
   */
  private byte[]  char_length;
  private String  charSet;

  private byte[]  bitmapData;
  /**
   * Holds glyphCount + 1 entries: glyph k's bytes run from bitmapOffsets[k] up to bitmapOffsets[k
   * + 1] in bitmapData.
   */
  private int[]   bitmapOffsets;
  private int     bitDepth;

  /**
   * Right shift turning a pixel index into a byte index: 3 for 1-bit glyphs (8 pixels per byte), 2
   * for 2-bit glyphs (4 per byte).
   */
  private int     pixelShift;
  private int     pixelMask;
  private int     pixelMaskValue;
  private int     pixelBitShift;
  public  int cellSize;
  /**
   * Sized cellSize * cellSize * 2, enough for glyphs up to twice as wide as they are tall.
   */
  private int[] pixels;
  public  int     fillColor;
  public  int     shadowColor;

  public  boolean useShadow;
  public  int     size;

  /**
   * The boolean from parse is dropped, so a missing or truncated stream does not throw here and
   * leaves the font partly filled.
   */
  public final void load( InputStream in ) throws IOException
  {
    parse( in );
  }

  private boolean parse( InputStream input )
  {
    fillColor   = 0xFFFFFF;
    shadowColor = 0;
    useShadow   = true;
    bitDepth    = 1;

    try
    {
      if( input == null )
        return false;

      this.glyphCount = input.read();

      if( this.glyphCount == -1 )
        return false;

      int high = input.read();

      if( high == -1 )
        return false;

      // Low byte comes first: bytes 0x2C then 0x01 give 0x2C | 0x100 = 300 glyphs.
      this.glyphCount |= high << 8;
      chars = new char[this.glyphCount];
      char_length = new byte[this.glyphCount];

      this.cellSize = input.read();
      size = cellSize;

      if( this.cellSize == -1 )
        return false;

      pixels = new int[cellSize * cellSize * 2];

      this.bitDepth   = input.read();
      this.pixelShift = 4 - this.bitDepth;

      
      // With depth 1, pixel i is bit (i & 7) of its byte; with any other depth it is the two bits
      // starting at 2 × (i & 3).
      if( this.bitDepth == 1 ) {
        this.pixelMask      = 7;
        this.pixelMaskValue = 1;
        this.pixelBitShift  = 0;
      }
      else
      {
        this.pixelMask      = 3;
        this.pixelMaskValue = 3;
        this.pixelBitShift  = 1;
      }
      

      bitmapOffsets    = new int[this.glyphCount + 1];
      bitmapOffsets[0] = 0;

      ByteArrayOutputStream bitmapStream = new ByteArrayOutputStream();
      byte[] glyphData    = new byte[2];

      byte[] buffer       = new byte[100];
      

      for( int jk1 = 0 ; jk1 < this.glyphCount; jk1++ )
      {
        int nread = readFully( input, glyphData, 2 ) ? 2 : -1;
        
        if( nread == -1 )
          return false;

        chars[jk1] = ( char )( ( glyphData[0] & 0xFF ) | ( ( glyphData[1] & 0xFF ) << 8 ) );

        nread = input.read();
        if( nread == -1 )
          return false;

        char_length[jk1] = ( byte )nread;

        // Example: width 5, cellSize 12, 1-bit: 60 >> 3 = 7, plus 1 gives 8 bytes. The bytes pass
        // through the 100-byte buffer, so a larger count throws and the catch turns that into
        // false.
        int glyphBytes = 1 + ( ( char_length[jk1] * cellSize ) >> pixelShift );
        nread = readFully( input, buffer, glyphBytes ) ? glyphBytes : -1;
        bitmapOffsets[jk1 + 1] = bitmapOffsets[jk1] + glyphBytes;
        bitmapStream.write( buffer, 0, glyphBytes );

        if( nread == -1 )
          return false;
      }

      input.close();
      bitmapData = bitmapStream.toByteArray();
      bitmapStream.close();
      // Codes are kept in glyph order, so charSet.indexOf(c) gives the glyph index; with duplicate
      // codes the first glyph wins.
      charSet = new String( chars );

      return true;
    }
    catch( Exception exception )
    {
      return false;
    }
  }

  private static boolean readFully( InputStream in, byte[] buf, int len ) throws IOException
  {
    int off = 0;
    // read may return fewer bytes than asked, so this loops until len bytes arrive; reaching end
    // of stream first gives false.
    while( off < len )
    {
      int n = in.read( buf, off, len - off );
      if( n == -1 )
        return false;
      off += n;
    }
    return true;
  }

  public final void setFillColor( int color )
  {
    // Forces alpha to 0xFF, which decodeGlyph's OR with 0x0F000000 leaves unchanged.
    fillColor = color | 0xFF000000;
  }

  public final int drawChar( Graphics g, char c, int x, int y )
  {
    if( c == ' ' )
    {
      return 6;
    }
    else
    {
      return drawGlyph( g, c, x, y, true );
    }
  }

  private int drawGlyph( Graphics g, char c, int x, int y, boolean isTransparent )
  {
    int index = indexOf2( c );

    // An unknown character draws nothing and advances 0, while charWidth reports 6 for it.
    if( index == -1 )
      return 0;

    decodeGlyph( index, pixels );
    int rgb_w          = char_length[index];

    // drawChar always passes true; the image path builds a new Image per glyph and swallows any
    // failure, still returning the width.
    if( isTransparent )
    {
      g.drawRGB( pixels, 0, rgb_w, x, y, rgb_w, cellSize, true );
    }
    else
    {
      try
      {
        Image image = Image.createRGBImage( pixels, rgb_w, cellSize, true );
        g.drawImage( image, x, y, 0 );
      }
      catch( Exception exception )
      {
      }
    }
    
    return rgb_w;
  }

  
  public final int charWidth( char c )
  {
    int index;
    if( c == ' ' )
      return 6;
    
    if( ( index = indexOf2( c ) ) == -1 )
      return 6;

    
    // Codes U+0627 to U+064A shrink by 2 unless the current language code compares as "AR"; ASCII
    // letters and digits in a 1-bit font (pixelMaskValue 1) widen by 1.
    if( Game.languageCodes[Game.languageIndex]!="AR" && c >= '\u0627' && c <= '\u064A' ) return char_length[index] - 2;
    if( "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".indexOf(c) != -1 && pixelMaskValue == 1) return char_length[index] + 1;

    return char_length[index];
  }

  private int indexOf2( char c )
  {
    return charSet.indexOf( c );
  }

  private void decodeGlyph( int index, int[] out )
  {
    int j  = cellSize * char_length[index];
    int id   = 0;
    int msk = 0;

    if( out == null )
      out = new int[j];

    // Pixel i is row i / width, column i % width, matching the scan length drawGlyph passes to
    // drawRGB.
    for( int i = j; --i >= 0;)
    {
      id  = i >> pixelShift;
      msk = ( i & pixelMask ) << pixelBitShift;
      
      // Raw 1 becomes 0 (fill), raw 0 becomes -1 (transparent), raw 2 or 3 becomes positive
      // (shadow, or transparent without useShadow); 1-bit fonts only reach fill or transparent.
      int blue = ( ( bitmapData[bitmapOffsets[index] + id] >> msk ) & pixelMaskValue ) - 1;
      
      if( blue == 0 )
      {
        // The default fill 0xFFFFFF becomes 0x0FFFFFFF, while a color from setFillColor keeps
        // alpha 0xFF.
        out[i] = fillColor | 0x0F000000;
      }
      else
      {
        if( useShadow && blue > 0 )
        {
          out[i] = shadowColor | 0x0F000000;
        }
        else
        {
          out[i] = 0;
        }
      }
    }
  }
  
  public static final int[] colors =
  {
    0xFFFFFF,
    0xFFFFFF,
    0x0F9CFF,
    0xFF0400,
    0xFF0400,
    0xFF7800,
    0xFAE75F,
    0x00FF00,
    0x0F9CFF,
    0xFF4200,
    0,
  };
}
