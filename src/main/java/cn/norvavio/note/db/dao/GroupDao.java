package cn.norvavio.note.db.dao;

import androidx.room.Dao;

/**
 * Room access to t_group (NoteDatabase); nothing queries groups through Room.
 */
@Dao
public interface GroupDao {
}
