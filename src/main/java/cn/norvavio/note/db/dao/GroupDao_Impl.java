/*
 * Holds the database for GroupDao, which declares no queries, and reports that it needs no type
 * converters.
 */
package cn.norvavio.note.db.dao;

import androidx.room.RoomDatabase;

import java.util.Collections;
import java.util.List;

public final class GroupDao_Impl implements GroupDao {
  private final RoomDatabase __db;

  public GroupDao_Impl(RoomDatabase __db) {
    this.__db = __db;
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
