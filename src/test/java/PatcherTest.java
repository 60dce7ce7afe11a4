/*
 * Patcher.run on small images made here. The test pack in src/test/resources/data stands in front
 * of the placeholder: pack.bin holds ranges (1, 2 blocks filled 0x10 and 0x11) and (5, 1 block
 * filled 0x12); eu_titre.bin holds (2, 1 block filled 0xE0); bad.bin has a wrong tag.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PatcherTest {
    static final int RAW = Main.RAW;
    @TempDir File tmp;

    /** An image of n random raw sectors plus a few trailing bytes short of a sector. */
    File image(int n) throws IOException {
        byte[] d = new byte[n * RAW + 100]; new Random(7).nextBytes(d);
        File f = new File(tmp, "src.bin"); Files.write(f.toPath(), d); return f;
    }
    static byte[] sector(byte[] img, int i) { return Arrays.copyOfRange(img, i * RAW, (i + 1) * RAW); }
    static byte[] filled(int v) { byte[] b = new byte[2048]; Arrays.fill(b, (byte) v); return b; }

    byte[] patch(File src, Main.Zone z) throws Exception {
        File dst = new File(tmp, "out-" + z + ".bin");
        Main.Patcher.run(src, dst, z, p -> { });
        return Files.readAllBytes(dst.toPath());
    }

    @Test void packAndEuropeDataLandOnTheirSectorsWithFreshChecks() throws Exception {
        File src = image(8); byte[] in = Files.readAllBytes(src.toPath());
        byte[] usa = patch(src, Main.Zone.USA), eu = patch(src, Main.Zone.EUROPE);
        assertEquals(8 * RAW, usa.length, "trailing bytes short of a sector are dropped");
        assertEquals(8 * RAW, eu.length);
        byte[][] packed = { null, filled(0x10), filled(0x11), null, null, filled(0x12), null, null };
        for (int i = 0; i < 8; i++) {
            byte[] s = sector(usa, i);
            if (packed[i] == null) { assertArrayEquals(sector(in, i), s, "untouched sector " + i); continue; }
            assertArrayEquals(packed[i], Arrays.copyOfRange(s, 16, 2064), "pack data on sector " + i);
            assertArrayEquals(Arrays.copyOfRange(in, i * RAW, i * RAW + 16), Arrays.copyOfRange(s, 0, 16), "sync and header kept");
            assertChecks(s);
        }
        // Europe: its own data wins on sector 2, the region header and block go on sector 0
        assertArrayEquals(filled(0xE0), Arrays.copyOfRange(sector(eu, 2), 16, 2064));
        for (int i : new int[] { 1, 3, 4, 5, 6, 7 }) assertArrayEquals(sector(usa, i), sector(eu, i), "sector " + i);
        byte[] s0 = sector(eu, 0), secu = Main.Patcher.res("secu_E.bin");
        assertEquals("E               ", new String(s0, 512, 16, StandardCharsets.ISO_8859_1));
        assertArrayEquals(secu, Arrays.copyOfRange(s0, 528, 528 + secu.length));
        assertArrayEquals(Arrays.copyOfRange(in, 16, 512), Arrays.copyOfRange(s0, 16, 512));
        assertChecks(s0); assertChecks(sector(eu, 2));
    }

    @Test void shortImageAndBadPackFail() throws Exception {
        File src = image(1000);
        // the image shrinks under the reader: past what is buffered, a sector can no longer be read whole
        Exception e = assertThrows(IOException.class, () -> Main.Patcher.run(src, new File(tmp, "o.bin"), Main.Zone.USA, p -> {
            if (p == 0) try (RandomAccessFile f = new RandomAccessFile(src, "rw")) { f.setLength(RAW); } catch (IOException x) { throw new RuntimeException(x); }
        }));
        assertEquals("image trop courte", e.getMessage());
        assertEquals("pack invalide", assertThrows(IOException.class, () -> Main.Patcher.loadDelta("/data/bad.bin")).getMessage());
    }

    /**
     * Checks a mode 1 sector on its own terms: the CRC (reflected polynomial 0xD8018001, bit by bit)
     * of bytes 0..2063 stands little-endian at 2064, and every P column and Q diagonal over bytes
     * 12.. is a Reed-Solomon codeword over GF(2^8) mod 0x11D: both its plain xor sum and its sum
     * weighted by powers of 2 are zero.
     */
    static void assertChecks(byte[] s) {
        int crc = 0;
        for (int i = 0; i < 2064; i++) { crc ^= s[i] & 0xFF; for (int k = 0; k < 8; k++) crc = (crc >>> 1) ^ ((crc & 1) != 0 ? 0xD8018001 : 0); }
        int stored = (s[2064] & 0xFF) | (s[2065] & 0xFF) << 8 | (s[2066] & 0xFF) << 16 | (s[2067] & 0xFF) << 24;
        assertEquals(crc, stored, "EDC");
        for (int m = 0; m < 86; m++) {
            int[] w = new int[26]; for (int i = 0; i < 26; i++) w[i] = s[12 + m + 86 * i] & 0xFF;
            assertCodeword(w, "P " + m);
        }
        for (int m = 0; m < 52; m++) {
            int[] w = new int[45]; int idx = (m >> 1) * 86 + (m & 1);
            for (int i = 0; i < 43; i++) { w[i] = s[12 + idx] & 0xFF; idx = (idx + 88) % 2236; }
            w[43] = s[2248 + m] & 0xFF; w[44] = s[2300 + m] & 0xFF;
            assertCodeword(w, "Q " + m);
        }
    }
    static void assertCodeword(int[] w, String what) {
        int plain = 0, weighted = 0;
        for (int v : w) { plain ^= v; weighted = (((weighted << 1) ^ ((weighted & 0x80) != 0 ? 0x11D : 0)) & 0xFF) ^ v; }
        assertEquals(0, plain, what); assertEquals(0, weighted, what);
    }
}
