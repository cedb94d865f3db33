/*
 * Encrypts and decrypts strings and files with AES in CBC mode with PKCS5 padding. Every method
 * derives the key the same way, by MD5-hashing the password into 16 bytes. Every method also uses
 * the same IV string, so output from encrypt or encryptFile is reversed only by decrypt or
 * decryptFile with the same password. String results travel as Base64 without line wrapping. All
 * public methods are static synchronized, so calls on the class run one at a time.
 */
package app.util;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesUtil {
    public static synchronized String decrypt(String content, String password) throws UnsupportedEncodingException,
            InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        // Null content or password yields null instead of an exception; other failures surface as
        // the declared crypto exceptions.
        if (content == null || password == null)
            return null;
        SecretKey key = makeKey(password);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Must match the IV used in encrypt byte for byte, or the first decrypted block comes out
        // wrong.
        IvParameterSpec iv = new IvParameterSpec("5150956153345366".getBytes());
        cipher.init(Cipher.DECRYPT_MODE, key, iv);
        // Flag 2 is Base64.NO_WRAP, matching the encoding in encrypt; the decrypted bytes are then
        // read back as UTF-8 text.
        byte[] result = cipher.doFinal(Base64.decode(content, 2));
        return new String(result, "utf-8");
    }

    /**
     * Returns false when sourcePath is missing or is not a regular file. Otherwise the target is
     * created fresh, filled with the decrypted data, and true is returned. Stream and cipher
     * errors propagate after the streams are closed.
     */
    public static synchronized boolean decryptFile(String password, String sourcePath, String decryptPath)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, NoSuchPaddingException {

        File sourceFile = new File(sourcePath);
        File decryptFile = new File(decryptPath);
        if (!sourceFile.exists() || !sourceFile.isFile())
            return false;
        if (!decryptFile.getParentFile().exists())
            decryptFile.getParentFile().mkdirs();
        // Existing output is deleted first so that stale bytes past the new length never remain.
        if (decryptFile.exists())
            decryptFile.delete();
        decryptFile.createNewFile();
        FileInputStream fis = null;
        FileOutputStream fos = null;
        CipherOutputStream cos = null;
        try {
            fis = new FileInputStream(sourceFile);
            fos = new FileOutputStream(decryptFile);
            SecretKey key = makeKey(password);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            IvParameterSpec iv = new IvParameterSpec("5150956153345366".getBytes());
            cipher.init(Cipher.DECRYPT_MODE, key, iv);
            // Decrypts on the write side: ciphertext read from the source is pushed through the
            // cipher into fos.
            cos = new CipherOutputStream(fos, cipher);
            byte[] buffer = new byte[1024];
            int len = 0;
            while ((len = fis.read(buffer)) != -1) {
                cos.write(buffer, 0, len);
                cos.flush();
            }
        } finally {
            // The cipher stream is closed first so the final block is processed and written before
            // fos closes; closing cos also closes fos, so the next close is a repeat.
            if (cos != null)
                cos.close();
            if (fos != null)
                fos.close();
            if (fis != null)
                fis.close();
        }
        return true;
    }

    /**
     * Returns the 16-byte MD5 digest of the UTF-8 bytes of string, or null if the platform lacks
     * MD5 or UTF-8.
     */
    private static byte[] md5(String string) {
        byte[] hash;
        try {
            hash = MessageDigest.getInstance("MD5").digest(string.getBytes("utf-8"));
            return hash;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static synchronized String encrypt(String content, String password) throws UnsupportedEncodingException,
            InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        // Mirrors decrypt: null input gives null.
        if (content == null || password == null)
            return null;
        SecretKey key = makeKey(password);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        IvParameterSpec iv = new IvParameterSpec("5150956153345366".getBytes());
        cipher.init(Cipher.ENCRYPT_MODE, key, iv);
        // PKCS5 padding always adds 1 to 16 bytes, so 5 bytes of text become one 16-byte block,
        // which encodes to 24 Base64 characters; 16 bytes of text become 32.
        byte[] result = cipher.doFinal(content.getBytes("utf-8"));
        return Base64.encodeToString(result, 2);
    }

    /**
     * MD5 output is 16 bytes, so the key is AES-128 whatever the password length.
     */
    private static SecretKey makeKey(String password) {
        byte[] passwordBytes = md5(password);
        return new SecretKeySpec(passwordBytes, "AES");
    }

    /**
     * Same file contract as decryptFile, but encryption happens on the read side through a
     * CipherInputStream, whose end of stream includes the padded final block.
     */
    public static synchronized boolean encryptFile(String password, String sourcePath, String encryptPath)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, NoSuchPaddingException {
        File sourceFile = new File(sourcePath);
        File encryptFile = new File(encryptPath);
        if (!sourceFile.exists() || !sourceFile.isFile())
            return false;
        if (!encryptFile.getParentFile().exists())
            encryptFile.getParentFile().mkdirs();
        if (encryptFile.exists())
            encryptFile.delete();
        encryptFile.createNewFile();
        FileInputStream fis = null;
        FileOutputStream fos = null;
        CipherInputStream cis = null;
        try {
            fis = new FileInputStream(sourceFile);
            fos = new FileOutputStream(encryptFile);
            SecretKey key = makeKey(password);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            IvParameterSpec iv = new IvParameterSpec("5150956153345366".getBytes());
            cipher.init(Cipher.ENCRYPT_MODE, key, iv);
            cis = new CipherInputStream(fis, cipher);
            byte[] buffer = new byte[1024];
            int len = 0;
            while ((len = cis.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
                fos.flush();
            }
        } finally {
            // Closed in reverse order of opening; closing cis also closes fis.
            if (cis != null)
                cis.close();
            if (fos != null)
                fos.close();
            if (fis != null)
                fis.close();
        }
        return true;
    }
}
