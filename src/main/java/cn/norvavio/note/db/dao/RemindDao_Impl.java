/*
 * Holds the database for RemindDao, which declares no queries, and reports through
 * getRequiredConverters that it needs no type converters.
 */
package cn.norvavio.note.db.dao;

import androidx.room.RoomDatabase;

import java.util.Collections;
import java.util.List;

public final class RemindDao_Impl implements RemindDao {
  private final RoomDatabase __db;

  public RemindDao_Impl(RoomDatabase __db) {
    this.__db = __db;
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
