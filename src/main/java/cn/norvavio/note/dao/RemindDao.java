/*
 * Declares reminder rows that pair a note id with an integer request code.
 */
package cn.norvavio.note.dao;

import cn.norvavio.note.model.Reminder;

import java.util.List;

/**
 * 提醒列表相关的数据表操作
 */
public interface RemindDao {

	List<Reminder> listAll();

	boolean removeByNote(String noteId);

	boolean save(String noteId, int requestCode);

	int requestCode(String noteId);

}
