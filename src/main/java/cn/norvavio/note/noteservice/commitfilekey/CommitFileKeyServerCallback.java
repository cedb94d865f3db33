/*
 * Supplies the current token and user id that a commit pass needs before it can run.
 */
package cn.norvavio.note.noteservice.commitfilekey;

public interface CommitFileKeyServerCallback {

    String getToken();

    String getUserId();

}
