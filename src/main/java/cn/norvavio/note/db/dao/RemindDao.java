package cn.norvavio.note.db.dao;

import androidx.room.Dao;

/**
 * Room access to t_remind (NoteDatabase); nothing queries reminders through Room.
 */
@Dao
public interface RemindDao {
}
