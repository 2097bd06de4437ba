/*
 * Tests MGKeyVault.getOrCreateDataKey, which keeps its data key in a blob file. The key() helper
 * asserts that each resulting file is 61 bytes and starts with version byte 1. The tests check
 * that the 32-byte key stays the same across calls, that short or version-2 files get a new key,
 * and that a changed byte is rejected.
 */
package com.lorrarel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MGKeyVaultTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void installKeyStore() {
        // Robolectric has no Android keystore, so the in-memory provider must be registered before
        // getOrCreateDataKey runs.
        AndroidKeyStoreStandIn.install();
    }

    /**
     * Every call goes through the same checks, so a rewritten file must also come out as 61 bytes
     * with version 1.
     */
    private byte[] key(Path file) throws Exception {
        byte[] key = MGKeyVault.getOrCreateDataKey(file.toString());
        assertEquals(61, Files.size(file));
        assertEquals(1, Files.readAllBytes(file)[0]);
        return key;
    }

    @Test
    public void makesTheKeyOnceAndReturnsItLater() throws Exception {
        Path file = tmp.getRoot().toPath().resolve("save.key");
        byte[] key = key(file);
        assertEquals(32, key.length);
        assertArrayEquals(key, key(file));
    }

    @Test
    public void shortOrOtherVersionFilesGetANewKey() throws Exception {
        Path file = tmp.newFile().toPath();
        byte[] old = key(file);
        byte[] version2 = Files.readAllBytes(file);
        // A 13-byte prefix of a valid file stands in for a too-short file. The full blob with its
        // first byte set to 2 stands in for an unknown version. Each must produce a new key that
        // is then returned unchanged on the next call.
        byte[] header = Arrays.copyOf(version2, 13);
        version2[0] = 2;
        for (byte[] content : new byte[][] {header, version2}) {
            Files.write(file, content);
            byte[] key = key(file);
            assertFalse(Arrays.equals(old, key));
            assertArrayEquals(key, key(file));
        }
    }

    @Test(expected = AEADBadTagException.class)
    public void changedDataThrows() throws Exception {
        Path file = tmp.newFile().toPath();
        key(file);
        byte[] blob = Files.readAllBytes(file);
        // Flipping a single bit at offset 20 must make authenticated decryption fail with
        // AEADBadTagException rather than return a wrong key.
        blob[20] ^= 1;
        MGKeyVault.getOrCreateDataKey(Files.write(file, blob).toString());
    }
}
