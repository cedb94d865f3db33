/*
 * Declares the per-user counts that the note tables answer: queued content inserts, property
 * updates, deletes, group changes, and notes still in use.
 */
package cn.norvavio.note.db.dao;

import androidx.room.Dao;
import androidx.room.Query;

/**
 * Room access to the note tables (NoteDatabase): counts of what is still to be uploaded and
 * of the user's notes.
 */
@Dao
public interface NoteCoreDao {
    @Query("SELECT COUNT(*) FROM t_note_upload_core WHERE t_note_upload_user_id = :userId")
    int countPendingInserts(String userId);

    @Query("SELECT COUNT(*) FROM t_note_upload_property WHERE t_note_upload_user_id = :userId")
    int countPendingUpdates(String userId);

    /**
     * Adds the user's rows from two delete queues into one number, so both queues count as pending
     * deletes.
     */
    @Query("SELECT (SELECT COUNT(*) FROM t_note_upload_delete WHERE t_note_upload_user_id = :userId)"
            + " + (SELECT COUNT(*) FROM t_note_upload_update_delete WHERE t_note_upload_user_id = :userId)")
    int countPendingDeletes(String userId);

    @Query("SELECT COUNT(*) FROM t_group WHERE group_user_id = :userId AND group_upload_status > 0")
    int countPendingGroupChanges(String userId);

    /**
     * Counts only notes that have a property row with the same id and user and an invalid flag of
     * 0; the inner join leaves out a note without such a row.
     */
    @Query("SELECT COUNT(*) FROM t_note_core INNER JOIN t_note_property ON t_note_property_id = t_note_core_id"
            + " AND t_note_property_user_id = t_note_core_user_id"
            + " WHERE t_note_core_user_id = :userId AND t_note_property_invalid = 0")
    int countByUser(String userId);
}
