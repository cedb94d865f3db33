/*
 * Counts how many attachment uploads are still queued for one user, from the rows of
 * t_attachment_upload that carry that user id.
 */
package cn.norvavio.note.db.dao;

import androidx.room.Dao;
import androidx.room.Query;

/**
 * Room access to t_attachment_upload (NoteDatabase).
 */
@Dao
public interface AttachmentDao {
    @Query("SELECT COUNT(*) FROM t_attachment_upload WHERE t_attachment_upload_user_id = :userId")
    int countPending(String userId);
}
