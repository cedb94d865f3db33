/*
 * Contract for queueing file keys per user and asking for queued keys to be committed.
 */
package cn.norvavio.note.noteservice.commitfilekey;

public interface CommitFileKeyServer {

    void add(String userId, String fileKey);

    void requestUpload();

}
