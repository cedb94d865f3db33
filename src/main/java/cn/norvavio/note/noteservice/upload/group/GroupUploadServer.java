/*
 * Single entry point that asks a group uploader to start a pass.
 */
package cn.norvavio.note.noteservice.upload.group;

public interface GroupUploadServer {
    void requestUpload();
}
