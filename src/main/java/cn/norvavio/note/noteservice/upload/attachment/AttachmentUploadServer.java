/*
 * Single entry point that asks an attachment uploader to start a pass.
 */
package cn.norvavio.note.noteservice.upload.attachment;

public interface AttachmentUploadServer {
    void requestUpload();
}
