package cn.norvavio.apm.common.file;

import android.content.Context;

import cn.norvavio.note.base.LogUtil2;
import cn.norvavio.note.base.ServerConfig;
import cn.norvavio.note.base.report.MultipartUploader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Sends the files of one attachment to the crash report server: they are packed into one zip named
 * after the attachment id and uploaded as its userfile, as the crash reports are. Files that are
 * missing are left out; the zip is removed afterwards.
 */
public class AttachmentUploader {
    private final Context context;

    public AttachmentUploader(Context context) {
        this.context = context;
    }

    public boolean uploadAttachments(List<String> files, String attachmentId) {
        File zip = new File(context.getCacheDir(), "attachment_" + attachmentId + ".zip");
        try {
            ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
            try {
                byte[] buffer = new byte[8192];
                for (String path : files) {
                    File file = new File(path);
                    if (!file.isFile()) {
                        continue;
                    }
                    out.putNextEntry(new ZipEntry(file.getName()));
                    InputStream in = new FileInputStream(file);
                    try {
                        int n;
                        while ((n = in.read(buffer)) > 0) {
                            out.write(buffer, 0, n);
                        }
                    } finally {
                        in.close();
                    }
                    out.closeEntry();
                }
            } finally {
                out.close();
            }
            Map<String, String> fileMap = new HashMap<String, String>();
            fileMap.put("userfile", zip.getPath());
            String result = MultipartUploader.upload(ServerConfig.reportServer + "/UserCrash/Upload", fileMap);
            LogUtil2.info("KApmCommon", "attachment " + attachmentId + " uploaded: " + result);
            return result.contains("0");
        } catch (IOException e) {
            LogUtil2.warn("KApmCommon", "attachment " + attachmentId + " not uploaded", e);
            return false;
        } finally {
            zip.delete();
        }
    }
}
