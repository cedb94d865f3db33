/*
 * Exception-swallowing front for RSABase: the encode and decode methods return null when an
 * argument is null or the cipher call throws, and generateKey returns null if key generation
 * fails, each failure being logged.
 */
package com.velberia.support.stat.encrypt;

import com.velberia.support.stat.utils.LogUtil;

import java.util.Map;

public class RSACoder {
    public static byte[] decoderByPrivateKey(byte[] data, byte[] privateKey) {
        if (data != null && privateKey != null) {
            try {
                return RSABase.decryptByPrivateKey(data, privateKey);
            } catch (Exception e) {
                LogUtil.e(e.getMessage(), e);
            }
        }
        return null;
    }

    public static byte[] encoderByPublicKey(byte[] data, byte[] publicKey) {
        if (data != null && publicKey != null) {
            try {
                return RSABase.encryptByPublicKey(data, publicKey);
            } catch (Exception e) {
                LogUtil.e(e.getMessage(), e);
            }
        }
        return null;
    }

    /**
     * Callers must check for null before passing the map on to the key getters.
     */
    public static Map<String, Object> generateKey() {
        try {
            return RSABase.initKey();
        } catch (Exception e) {
            LogUtil.e(e.getMessage(), e);
        }
        return null;
    }

    /**
     * No null check here: a null map, or a map without the entry, throws rather than returning
     * null.
     */
    public static byte[] getPrivateKey(Map<String, Object> keyMap) {
        return RSABase.getPrivateKey(keyMap);
    }

    public static byte[] getPublicKey(Map<String, Object> keyMap) {
        return RSABase.getPublicKey(keyMap);
    }
}
