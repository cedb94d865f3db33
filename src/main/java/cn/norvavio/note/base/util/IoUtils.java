/*
 * copyFile forwards to core.util.FileUtils.copyFile and maps an IOException to false, the same
 * outcome as base.util.FileUtils.copyFile.
 */
package cn.norvavio.note.base.util;

import cn.norvavio.note.core.util.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * File copy that reports its outcome instead of throwing.
 */
public class IoUtils {

    public static boolean copyFile(File src, File dest) {
        try {
            FileUtils.copyFile(src, dest);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
