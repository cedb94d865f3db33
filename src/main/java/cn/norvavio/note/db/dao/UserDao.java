package cn.norvavio.note.db.dao;

import androidx.room.Dao;

/**
 * Room access to t_user (NoteDatabase); nothing queries users through Room.
 */
@Dao
public interface UserDao {
}
