/*
 * Reads numbered entries from one resource package at a time, keeping all state in static fields.
 * open parses a big-endian header: a 16-bit entry count, a 32-bit start offset per entry and one
 * final end offset, each size being the gap between neighbouring offsets. Offsets count from the
 * first byte after the header. Because the resource stream only reads forward, readEntry skips
 * ahead to an entry or, for an earlier one, reopens the package and skips from its start.
 */
import java.io.InputStream;

public final class PackageReader
{
  private static InputStream input         = null;
  private static String      packagePath    = null;
  /**
   * Bytes consumed since the end of the header, compared against entry offsets to decide how far
   * to skip.
   */
  private static int         bytesRead      = 0;
  private static int         entryCount       = 0;
  private static int[]       offsets     = null;
  private static int[]       sizes     = null;
  private static int         dataBase = 0;
  private static byte[]      skipBuffer  = null;

  private static int readShort()
    throws Exception
  {
    return readUnsignedShort();
  }
  
  private static int readUnsignedShort()
    throws Exception
  {
    // High byte first; at end of stream readByte gives -1, which & 0xFF turns into 0xFF.
    return (readByte() & 0xFF) << 8 | readByte() & 0xFF;
  }
  
  private static int readOffset()
    throws Exception
  {
    return readInt();
  }
  
  private static int readInt()
    throws Exception
  {
    return (readByte() & 0xFF) << 24 | ((readByte() & 0xFF) << 16 | (readByte() & 0xFF) << 8) | readByte() & 0xFF;
  }
  
  private static int readByte()
    throws Exception
  {
    int n;
    if ((n = input.read()) >= 0) {
      bytesRead++;
    }
    return n;
  }
  
  public static void close()
    throws Exception
  {
    // Does nothing unless a package is open.
    if (packagePath != null)
    {
      if (input != null)
      {
        input.close();
        input = null;
      }
      packagePath = null;
      offsets = (sizes = null);
      entryCount = 0;
      System.gc();
    }
  }
  
  public static byte[] readEntry(int index)
    throws Exception
  {
    int dataSize = 0;
    byte[] buf   = null;
    if ((index >= 0) && (index < entryCount))
    {
      seekToEntry(index);
      System.out.println("s_data_file_size[ index ]:=" + sizes[index]);
      dataSize=sizes[index];
      
      buf       = new byte[dataSize];
      int size = 0;
      // Stops at dataSize bytes or when read returns 0 or -1; a short read leaves the rest of buf
      // zero.
      for (int n; size < dataSize && (n = input.read(buf, size, dataSize - size)) > 0; size += n) {}
      bytesRead += size;
      return buf;
    }
    return null;
  }
  
  /**
   * The stream cannot seek, so bytes are read and discarded in 256-byte chunks; bytesRead advances
   * by the count actually read.
   */
  private static void skipBytes(int count)
    throws Exception
  {
    if (count == 0) {
      return;
    }
    if (skipBuffer == null) {
      skipBuffer = new byte[256];
    }
    while (count > 0)
    {
      int n = input.read(skipBuffer, 0, Math.min(count, 256));
      if (n < 0) {
        break;
      }
      bytesRead += n;
      count -= n;
    }
  }
  
  private static void seekToEntry(int index)
    throws Exception
  {
    int offset = offsets[index];
    // Example: at position 500, an entry at 100 means reopen and skip 100; at position 100, an
    // entry at 300 means skip 200.
    if (bytesRead > offset)
    {
      // the stream cannot rewind, so reopen the package and skip from the start
      String tmp = packagePath;
      packagePath = null;
      open(tmp);
      skipBytes(offset);
    }
    else
    {
      skipBytes(offset - bytesRead);
    }
  }
  
  public static boolean open( String name )
    throws Exception
  {
    System.out.println("open packeage file : "+name);
    if ( input != null )
    {
      input.close();
      input = null;
      System.gc();
    }
    
    packagePath  = name;
    input  = packagePath.getClass().getResourceAsStream( packagePath );
    bytesRead = 0;
    entryCount = 0;
    if ( input == null )
      return false;
    
    entryCount = readShort();
     dataBase += 2;
     offsets = new int[entryCount];
     sizes = new int[entryCount];
     for (int i = 0; i < entryCount; i++)
     {
       offsets[i] = readOffset();
      if ( i >= 1) {
        // Example: offsets 0, 120, 300 and end offset 450 give sizes 120, 180 and 150; the last
        // comes from the end offset read below.
        sizes[i - 1] = (offsets[i] - offsets[(i - 1)]);
        System.out.println("s_data_file_size[ " + i + " - 1 ]:=" + sizes[(i - 1)]);
      }
    }
    dataBase += 4 * entryCount;
    int i = readOffset();
    if (entryCount > 0)
      sizes[( entryCount - 1)] = (i - offsets[( entryCount - 1)]);
    dataBase += 4;
    // Offsets are relative to this point, so seekToEntry compares them with bytesRead directly.
    bytesRead = 0;
    System.gc();
    return true;
  }
}
