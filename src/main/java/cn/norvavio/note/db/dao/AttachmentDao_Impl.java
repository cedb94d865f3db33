/*
 * Answers AttachmentDao's pending count by passing its SQL, with a single placeholder for the user
 * id, to the static NoteCoreDao_Impl.count helper in this package.
 */
package cn.norvavio.note.db.dao;

import androidx.room.RoomDatabase;

import java.util.Collections;
import java.util.List;

public final class AttachmentDao_Impl implements AttachmentDao {
  private final RoomDatabase __db;

  public AttachmentDao_Impl(RoomDatabase __db) {
    this.__db = __db;
  }

  @Override
  public int countPending(final String userId) {
    return NoteCoreDao_Impl.count(__db, "SELECT COUNT(*) FROM t_attachment_upload WHERE t_attachment_upload_user_id = ?", 1, userId);
  }

  /**
   * No type converters are needed.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
