/*
 * Supplies the credentials and pending attachments that an upload pass needs, and receives each
 * attachment's outcome plus any file keys whose commit must be retried later.
 */
package cn.norvavio.note.noteservice.upload.attachment;

import cn.norvavio.note.model.AttachmentBean;

import java.util.List;

public interface AttachmentUploadServerCallback {
    String getToken();
    String getUserId();
    List<AttachmentBean> getNeedUploadAttachments();
    void onAttachmentUploadSuccess(String atchId);
    void onAttachmentUploadError(String atchId);
    void onAttachmentNotExistError(String atchId);
    void addNeedCommitFileKey(String userId,String fileKey);
}
