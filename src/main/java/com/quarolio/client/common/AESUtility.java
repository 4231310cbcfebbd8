/*
 * Encrypts and decrypts strings with AES under a fixed key built from KEY, and wraps the
 * ciphertext in Base64 so it can travel as text. decrypt reverses encrypt step by step:
 * Base64-decode, decrypt, then read as UTF-8.
 */
package com.quarolio.client.common;

import android.util.Base64;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AESUtility {
    private final static String ALGORITHM = "AES";
    private final static String KEY = "AES_KEY_16_BYTES";  // 16 bytes

    public static String encrypt(String srcStr) throws Exception {
        Key key = generateKey();
        // The transformation names only the algorithm, so the mode and padding are the provider's
        // defaults, and both methods must use the same provider defaults to round-trip.
        Cipher chiper = Cipher.getInstance(ALGORITHM);
        chiper.init(Cipher.ENCRYPT_MODE, key);
        byte[] encVal = chiper.doFinal(srcStr.getBytes("utf-8"));
        return Base64.encodeToString(encVal, Base64.DEFAULT);
    }

    public static String decrypt(String desStr) throws Exception {
        Key key = generateKey();
        Cipher chiper = Cipher.getInstance(ALGORITHM);
        chiper.init(Cipher.DECRYPT_MODE, key);
        byte[] decryptedValue64 = Base64.decode(desStr, Base64.DEFAULT);
        byte[] decryptedByteValue = chiper.doFinal(decryptedValue64);
        return new String(decryptedByteValue, "utf-8");
    }

    private static Key generateKey() throws Exception {
        // The key bytes use the platform default charset, and AES accepts only 16, 24 or 32 bytes.
        return new SecretKeySpec(KEY.getBytes(), ALGORITHM);
    }
}
