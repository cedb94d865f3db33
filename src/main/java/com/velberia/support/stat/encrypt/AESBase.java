/*
 * Encrypts and decrypts whole byte arrays with AES in one call each.
 */
package com.velberia.support.stat.encrypt;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES in ECB mode with PKCS5 padding; the key's length picks AES-128/192/256.
 */
class AESBase {
    private static final String MODE = "AES/ECB/PKCS5Padding";

    private AESBase() {
    }

    /**
     * PKCS5 padding always adds bytes up to the next multiple of 16: 20 input bytes give 32, and
     * exactly 16 give 32.
     */
    static byte[] encrypt(byte[] key, byte[] data) throws Exception {
        // A new cipher is made per call, so calls from different threads share no cipher state.
        Cipher cipher = Cipher.getInstance(MODE);
        // A key that is not 16, 24 or 32 bytes throws here.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(data);
    }

    static byte[] decrypt(byte[] key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance(MODE);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
        // Data that was not made with the same key, or whose length is not a multiple of 16,
        // throws here instead of returning garbage.
        return cipher.doFinal(data);
    }
}
