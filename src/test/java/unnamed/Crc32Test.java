/*
 * Checks Crc32.compute against java.util.zip.CRC32 on a PNG IHDR chunk's type and data, both as a
 * whole array and as a slice at an offset.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.zip.CRC32;
import org.junit.Test;

public class Crc32Test {
    @Test
    public void pngChunkChecksumMatchesTheStandardCrc() {
        byte[] chunk = {'I', 'H', 'D', 'R', 0, 0, 0, 16, 0, 0, 0, 16, 8, 3, 0, 0, 0};
        CRC32 expected = new CRC32();
        expected.update(chunk, 0, chunk.length);
        // The cast keeps the low 32 bits of getValue's long, which hold the checksum, so it
        // compares with compute's int.
        assertEquals((int) expected.getValue(), Crc32.compute(chunk, 0, chunk.length));
        // a slice of a larger buffer: the same chunk after four length bytes
        byte[] buffer = new byte[chunk.length + 4];
        System.arraycopy(chunk, 0, buffer, 4, chunk.length);
        assertEquals((int) expected.getValue(), Crc32.compute(buffer, 4, chunk.length));
    }
}
