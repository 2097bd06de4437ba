/*
 * Keeps a random 256-bit data key in a file, wrapped with an AES-GCM key held in the Android
 * Keystore. getOrCreateDataKey gets the Keystore key, unwraps the file when it carries version
 * byte 1, and otherwise makes a fresh key, wraps it and overwrites the file, so later calls return
 * the same bytes while both the file and the Keystore entry survive.
 */
package com.lorrarel;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class MGKeyVault {
    private static final String ALIAS = "meccanic_garage_save_v1";

    /**
     * The key is generated only when ALIAS is absent, so each call after the first returns the
     * same Keystore entry.
     */
    private static SecretKey keystoreKey() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        if (!ks.containsAlias(ALIAS)) {
            KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            kg.init(new KeyGenParameterSpec.Builder(
                    ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .build());
            return kg.generateKey();
        }
        return (SecretKey) ks.getKey(ALIAS, null);
    }

    // File layout: version byte 1, 12-byte IV, then the AES-GCM encrypted data key.
    public static byte[] getOrCreateDataKey(String path) throws Exception {
        SecretKey ksKey = keystoreKey();
        File f = new File(path);
        // More than 13 bytes means the header plus some ciphertext; a missing or shorter file
        // leads to a new key.
        if (f.exists() && f.length() > 13) {
            byte[] data = new byte[(int) f.length()];
            FileInputStream in = new FileInputStream(f);
            try {
                int off = 0;
                while (off < data.length) {
                    int n = in.read(data, off, data.length - off);
                    if (n < 0) break;
                    off += n;
                }
            } finally {
                in.close();
            }
            // Any other version byte falls through and the file is replaced with a new key, while
            // a failed decryption throws instead.
            if (data[0] == 1) {
                Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
                c.init(Cipher.DECRYPT_MODE, ksKey, new GCMParameterSpec(128, data, 1, 12));
                // The wrapped key is 32 bytes plus a 16-byte tag, so a normal file is 1 + 12 + 48
                // = 61 bytes.
                return c.doFinal(data, 13, data.length - 13);
            }
        }
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the cipher creates one, which getIV hands back to be stored after
        // the version byte.
        c.init(Cipher.ENCRYPT_MODE, ksKey);
        byte[] iv = c.getIV();
        byte[] enc = c.doFinal(key);
        byte[] blob = new byte[1 + iv.length + enc.length];
        blob[0] = 1;
        System.arraycopy(iv, 0, blob, 1, iv.length);
        System.arraycopy(enc, 0, blob, 1 + iv.length, enc.length);
        FileOutputStream out = new FileOutputStream(f);
        try {
            out.write(blob);
        } finally {
            out.close();
        }
        return key;
    }
}
