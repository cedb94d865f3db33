/*
 * Holds the database for ThemeDao, which declares no queries, and reports that it needs no type
 * converters.
 */
package cn.norvavio.note.db.dao;

import androidx.room.RoomDatabase;

import java.util.Collections;
import java.util.List;

public final class ThemeDao_Impl implements ThemeDao {
  private final RoomDatabase __db;

  public ThemeDao_Impl(RoomDatabase __db) {
    this.__db = __db;
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
