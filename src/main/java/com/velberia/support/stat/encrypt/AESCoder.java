/*
 * Null-checked wrappers over AESBase: each returns the cipher result, or null when data or key is
 * null or when the call throws, after logging the exception.
 */
package com.velberia.support.stat.encrypt;

import com.velberia.support.stat.utils.LogUtil;

public class AESCoder {

    public static byte[] decoder(byte[] data, byte[] key) {
        if (data != null && key != null) {
            try {
                return AESBase.decrypt(key, data);
            } catch (Exception e) {
                LogUtil.e(e.getMessage(), e);
            }
        }
        // Reached on null input or after a logged failure, so callers must treat null as failure.
        return null;
    }

    public static byte[] encoder(byte[] data, byte[] key) {
        if (data != null && key != null) {
            try {
                return AESBase.encrypt(key, data);
            } catch (Exception e) {
                LogUtil.e(e.getMessage(), e);
            }
        }
        return null;
    }
}
