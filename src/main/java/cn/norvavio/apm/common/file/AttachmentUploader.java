/*
 * Builds the zip in the app cache directory and posts it with MultipartUploader to the report
 * server's upload path. The file name comes from the attachment id, and the finally block deletes
 * that zip whether the upload succeeded or failed.
 */
package cn.norvavio.apm.common.file;

import android.content.Context;

import cn.norvavio.note.base.LogUtil2;
import cn.norvavio.note.base.ServerConfig;
import cn.norvavio.note.base.report.MultipartUploader;
import cn.norvavio.note.base.report.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
        // Two calls with the same attachmentId share this path, so they must not run at the same
        // time.
        File zip = new File(context.getCacheDir(), "attachment_" + attachmentId + ".zip");
        try {
            File[] attachments = new File[files.size()];
            for (int i = 0; i < attachments.length; i++) {
                attachments[i] = new File(files.get(i));
            }
            ZipUtils.zip(attachments, zip.getPath());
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
