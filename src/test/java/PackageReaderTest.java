import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

/**
 * Reads a pack through PackageReader. The game opens resources with "".getClass(), which on this JVM
 * looks in java.base; the build patches the test-classes folder into java.base (surefire argLine).
 */
public class PackageReaderTest {

    private static void writePack(String name, byte[][] entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(entries.length);
        int offset = 0;
        for (int i = 0; i < entries.length; i++) {
            out.writeInt(offset);
            offset += entries[i].length;
        }
        out.writeInt(offset);
        for (int i = 0; i < entries.length; i++) {
            out.write(entries[i]);
        }
        File dir = new File(PackageReaderTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        FileOutputStream file = new FileOutputStream(new File(dir, name));
        file.write(bytes.toByteArray());
        file.close();
    }

    @Test
    public void readsEntriesForwardAndBackward() throws Exception {
        byte[][] entries = {{1, 2, 3}, new byte[600], {9, 8}};
        entries[1][599] = 77;
        writePack("testpack", entries);

        assertTrue(PackageReader.open("/testpack"));
        assertArrayEquals(entries[1], PackageReader.readEntry(1));
        assertArrayEquals(entries[2], PackageReader.readEntry(2));
        // Entry 0 lies behind the stream's position: readEntry reopens the pack and skips to it.
        assertArrayEquals(entries[0], PackageReader.readEntry(0));
        assertArrayEquals(entries[2], PackageReader.readEntry(2));
        assertNull(PackageReader.readEntry(3));
        PackageReader.close();
    }

    @Test
    public void missingPackIsNotOpened() throws Exception {
        assertFalse(PackageReader.open("/no-such-pack"));
    }
}
