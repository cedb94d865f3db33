/*
 * Runs each NoteCoreDao count as raw SQL through one static helper, count, which
 * AttachmentDao_Impl in the same package also uses. Every query binds the same user id to all of
 * its placeholders, so the helper needs only the SQL and the number of placeholders.
 */
package cn.norvavio.note.db.dao;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;

import java.util.Collections;
import java.util.List;

public final class NoteCoreDao_Impl implements NoteCoreDao {
  private final RoomDatabase __db;

  public NoteCoreDao_Impl(RoomDatabase __db) {
    this.__db = __db;
  }

  @Override
  public int countPendingInserts(final String userId) {
    return count(__db, "SELECT COUNT(*) FROM t_note_upload_core WHERE t_note_upload_user_id = ?", 1, userId);
  }

  @Override
  public int countPendingUpdates(final String userId) {
    return count(__db, "SELECT COUNT(*) FROM t_note_upload_property WHERE t_note_upload_user_id = ?", 1, userId);
  }

  @Override
  public int countPendingDeletes(final String userId) {
    // Two placeholders, both bound to the user id; with 3 rows in the delete queue and 2 in the
    // update-delete queue this returns 5.
    return count(__db, "SELECT (SELECT COUNT(*) FROM t_note_upload_delete WHERE t_note_upload_user_id = ?)"
        + " + (SELECT COUNT(*) FROM t_note_upload_update_delete WHERE t_note_upload_user_id = ?)", 2, userId);
  }

  @Override
  public int countPendingGroupChanges(final String userId) {
    return count(__db, "SELECT COUNT(*) FROM t_group WHERE group_user_id = ? AND group_upload_status > 0", 1, userId);
  }

  @Override
  public int countByUser(final String userId) {
    return count(__db, "SELECT COUNT(*) FROM t_note_core INNER JOIN t_note_property ON t_note_property_id = t_note_core_id"
        + " AND t_note_property_user_id = t_note_core_user_id"
        + " WHERE t_note_core_user_id = ? AND t_note_property_invalid = 0", 1, userId);
  }

  /**
   * Runs a COUNT query whose placeholders all take the user id.
   */
  static int count(RoomDatabase db, String sql, int argCount, String userId) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(sql, argCount);
    // Placeholders are numbered from 1. A null user id binds NULL, and because NULL never equals a
    // column in SQL, every count then comes out 0.
    for (int i = 1; i <= argCount; i++) {
      if (userId == null) {
        _statement.bindNull(i);
      } else {
        _statement.bindString(i, userId);
      }
    }
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      // COUNT(*) yields one row, so the 0 fallback covers only an empty cursor; the finally block
      // closes the cursor and releases the statement even when the read throws.
      return _cursor.moveToFirst() ? _cursor.getInt(0) : 0;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
