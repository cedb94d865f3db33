/*
 * Receives upload requests as intents and hands each request's attachment id and file path list to
 * one AttachmentUploader built in onCreate, with IntentService running onHandleIntent on its
 * worker thread one intent at a time.
 */
package cn.norvavio.apm.common.file;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import cn.norvavio.note.base.LogUtil2;

import java.util.ArrayList;

/**
 * @desc 附件上传的系统服务
 */
public class AttachmentUploadService extends IntentService {

    private AttachmentUploader uploader;

    public AttachmentUploadService() {
        super("AttachmentUploadService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Built here rather than in the constructor because the service's base context is attached
        // only by the time onCreate runs.
        uploader = new AttachmentUploader(getBaseContext());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        LogUtil2.info("KApmCommon", "AttachmentUploadService..........onHandleIntent");
        if (intent == null) {
            return;
        }
        String attachmentId = intent.getStringExtra("ATTACHMENT_ID");
        ArrayList<String> fileList = intent.getStringArrayListExtra("ATTACHMENT_LIST");
        LogUtil2.info("KApmCommon", "AttachmentUploadService...attachmentId " + attachmentId);
        // Both extras are required: a missing or empty id, or a null or empty list, ends the
        // request without calling the uploader.
        if (TextUtils.isEmpty(attachmentId) || fileList == null || fileList.isEmpty()) {
            LogUtil2.info("KApmCommon", "AttachmentUploadService param is empty");
            return;
        }
        uploader.uploadAttachments(fileList, attachmentId);
    }

}
