/*
 * Resolves directories under the external storage root, creating them when absent, and appends
 * timestamped text blocks to a file in the SDK directory.
 */
package com.velberia.support.stat.logic;

import android.os.Environment;

import com.velberia.support.stat.config.FrequentAgent;
import com.velberia.support.stat.utils.DateUtil;
import com.velberia.support.stat.utils.LogUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class FileHelper {

    private static final String DIR_SDK_ROOT = "kingsoft";//SDK根目录
    private static final String DIR_QQ_FILE = "tencent/QQfile_recv";//QQ接收文件目录

    /**
     * 获取QQ默认接收文件的目录
     * @return
     */
    public static File getQQFileRecvDir() {
        File kingsoft = new File(Environment.getExternalStorageDirectory(), DIR_QQ_FILE);
        // mkdirs also creates missing parents; the same File is returned whether or not it existed
        // before.
        if (!kingsoft.exists()) {
            kingsoft.mkdirs();
        }
        return kingsoft;
    }

    /**
     * 获取SDK的本地目录
     * @return
     */
    public static File getSDKDir() {
        File kingsoft = new File(Environment.getExternalStorageDirectory(), DIR_SDK_ROOT);
        if (!kingsoft.exists()) {
            kingsoft.mkdirs();
        }
        return kingsoft;
    }

    public static void writeContent(String content){
        // Each call appends and never truncates: the writer opens tmp.txt in append mode and
        // writes a header line with the formatted regulated time, then the content, then a
        // newline.
        File tmp = new File(getSDKDir(),"tmp.txt");
        FileWriter fw=null;
        try {
            String time = DateUtil.format(FrequentAgent.regulateTime());
            fw = new FileWriter(tmp,true);
            fw.write("===== " + time + " =====\n");
            fw.write(content);
            fw.write("\n");
        } catch (Exception e) {
            LogUtil.e(e.getMessage(),e);
            // The return only ends the method early; finally still closes the writer.
            return;
        } finally {
            if(fw != null){
                try {
                    fw.close();
                } catch (IOException e) {
                    // ignore.
                }
            }
        }
    }
}
