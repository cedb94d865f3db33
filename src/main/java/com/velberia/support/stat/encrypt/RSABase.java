/*
 * Package-private RSA helpers built on the standard Java crypto API. Keys travel as encoded byte
 * arrays, private keys in PKCS#8 form and public keys in X.509 form, and a KeyFactory rebuilds
 * them on every call. Each encrypt or decrypt method creates a fresh Cipher in
 * RSA/ECB/PKCS1Padding mode, so calls share no state. initKey returns a map holding a generated
 * key pair under the PUBLIC_KEY and PRIVATE_KEY names, and getPublicKey and getPrivateKey turn
 * those entries back into the encoded bytes the other methods take.
 */
package com.velberia.support.stat.encrypt;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * RSABase.java.
 * 
 */
class RSABase {
    /**
     * Transformation used by all four cipher methods. With ECB and PKCS#1 padding each doFinal
     * handles a single RSA block, so input longer than the key allows is rejected by doFinal
     * rather than split.
     */
    public static final String MODE = "RSA/ECB/PKCS1Padding";

    /**
     * 算法.
     */
    public static final String KEY_ALGORITHM = "RSA";

    /**
     * 公钥key.
     */
    public static final String PUBLIC_KEY = "RSAPublicKey";

    /**
     * 私钥key.
     */
    public static final String PRIVATE_KEY = "RSAPrivateKey";

    /**
     * 私钥解密.
     * 
     * @param encryptedData .
     * @param privateKey .
     * @return .
     * @throws Exception .
     */
    public static byte[] decryptByPrivateKey(byte[] encryptedData, byte[] privateKey) throws InvalidKeyException,
        NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException,
        NoSuchPaddingException {
        // The bytes must be a PKCS#8 encoding, such as the value getPrivateKey returns; a
        // malformed array makes generatePrivate throw InvalidKeySpecException.
        PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(privateKey);
        KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
        PrivateKey key = keyFactory.generatePrivate(pkcs8KeySpec);
        Cipher cipher = Cipher.getInstance(MODE);
        cipher.init(Cipher.DECRYPT_MODE, key);
        return cipher.doFinal(encryptedData);
    }

    /**
     * 公钥解密.
     * 
     * @param encryptedData .
     * @param publicKey .
     * @return .
     * @throws Exception .
     */
    public static byte[] decryptByPublicKey(byte[] encryptedData, byte[] publicKey) throws InvalidKeyException,
        NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException,
        NoSuchPaddingException {
        // Expects an X.509 encoding, as returned by getPublicKey; it reverses an encryption done
        // with the matching private key.
        X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(publicKey);
        KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
        PublicKey key = keyFactory.generatePublic(x509KeySpec);
        Cipher cipher = Cipher.getInstance(MODE);
        cipher.init(Cipher.DECRYPT_MODE, key);
        return cipher.doFinal(encryptedData);
    }

    /**
     * 私钥加密.
     * 
     * @param data .
     * @param privateKey .
     * @return 加密后的数据.
     * @throws Exception .
     */
    public static byte[] encryptByPrivateKey(byte[] data, byte[] privateKey) throws InvalidKeyException,
        NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException,
        NoSuchPaddingException {
        // Encrypts with the private key, so the result is meant to be opened by decryptByPublicKey
        // with the paired public key.
        PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(privateKey);
        KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
        PrivateKey key = keyFactory.generatePrivate(pkcs8KeySpec);
        Cipher cipher = Cipher.getInstance(MODE);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher.doFinal(data);
    }

    /**
     * 公钥加密.
     * 
     * @param data .
     * @param publicKey .
     * @return .
     * @throws Exception .
     */
    public static byte[] encryptByPublicKey(byte[] data, byte[] publicKey) throws InvalidKeyException,
        NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException,
        NoSuchPaddingException {
        // PKCS#1 padding is randomised, so encrypting the same data twice gives different
        // ciphertexts; only decryptByPrivateKey with the paired key recovers it.
        X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(publicKey);
        KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
        PublicKey key = keyFactory.generatePublic(x509KeySpec);
        Cipher cipher = Cipher.getInstance(MODE);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher.doFinal(data);
    }

    /**
     * 取得私钥.
     * 
     * @param keyMap .
     * @return .
     */
    public static byte[] getPrivateKey(Map<String, Object> keyMap) {
        // Throws NullPointerException when the map has no PRIVATE_KEY entry, and
        // ClassCastException if the entry is not a Key.
        Key key = (Key) keyMap.get(PRIVATE_KEY);
        return key.getEncoded();
    }

    /**
     * 取得公钥.
     * 
     * @param keyMap .
     * @return .
     */
    public static byte[] getPublicKey(Map<String, Object> keyMap) {
        // Same lookup for PUBLIC_KEY; the map is expected to come from initKey.
        Key key = (Key) keyMap.get(PUBLIC_KEY);
        return key.getEncoded();
    }

    /**
     * 初始化密钥.
     * 
     * @return .
     * @throws Exception .
     */
    public static Map<String, Object> initKey() throws NoSuchAlgorithmException {
        KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance(KEY_ALGORITHM);
        // 2048-bit modulus, so ciphertext is 256 bytes and plaintext may be at most 245 bytes per
        // call.
        keyPairGen.initialize(2048);
        KeyPair keyPair = keyPairGen.generateKeyPair();
        RSAPublicKey publicKey = (RSAPublicKey) keyPair.getPublic();
        RSAPrivateKey privateKey = (RSAPrivateKey) keyPair.getPrivate();
        // Capacity 2 for exactly two entries, which callers read back through getPublicKey and
        // getPrivateKey.
        Map<String, Object> keyMap = new HashMap<String, Object>(2);
        keyMap.put(PUBLIC_KEY, publicKey);
        keyMap.put(PRIVATE_KEY, privateKey);
        return keyMap;
    }
}
