/*
 * md5 returns the lowercase hexadecimal MD5 digest of a string's UTF-8 bytes, left-padded with
 * zeros to 32 characters.
 */
package dns.cache;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5 {
    int[] state;
    public static String md5(String s) {
        try {
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            byte[] result = digest.digest(s.getBytes("UTF-8"));
            // Signum 1 keeps the value non-negative. toString(16) drops leading zero digits, so a
            // digest whose first byte is 0x0f gives 31 characters before padding.
            BigInteger bigInt = new BigInteger(1, result);
            String ret = bigInt.toString(16);
            while (ret.length() < 32) {
                ret = "0" + ret;
            }
            return ret;
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    private abstract class Marker {};

    public Md5() {
        new Marker() {};
        new Marker() {};
        new Marker() {};
        new Marker() {};
        state = new int[4];
        state[0] = 0x67452301;
        state[1] = 0xefcdab89;
        state[2] = 0x98badcfe;
        state[3] = 0x10325476;
    }


}
