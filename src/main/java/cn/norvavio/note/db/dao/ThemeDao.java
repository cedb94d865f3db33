package cn.norvavio.note.db.dao;

import androidx.room.Dao;

/**
 * Room access to t_theme (NoteDatabase); nothing queries themes through Room.
 */
@Dao
public interface ThemeDao {
}
