/*
 * Loads a native library when the class is first initialized and forwards a string to a native
 * check, returning false when that call throws an Exception.
 */
package cn.syvofen.support.look;

public class WpsLookUtil {
    static {
        try {
            System.loadLibrary("wpslook");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private WpsLookUtil() {
    }

    public static boolean checkLook(String look) {
        boolean result = false;
        try {
            result = lookYou(look);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    private static native boolean lookYou(String look);

}
