/*
 * Common control surface for note upload workers: start a pass, ask whether one is running, and
 * get the note in flight.
 */
package cn.norvavio.note.noteservice.upload.note;

public interface UploadServer {
    String getUploadingNoteId();
    boolean isUploading();
    void requestUpload();
}
