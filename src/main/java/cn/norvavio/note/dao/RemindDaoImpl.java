/*
 * Reads and writes t_remind rows pairing a note id with a request code, directly on the given
 * database and without any locking.
 */
package cn.norvavio.note.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.norvavio.note.model.Reminder;

import java.util.ArrayList;
import java.util.List;

/**
 * 提醒列表相关的数据表操作实现
 */
public class RemindDaoImpl implements RemindDao {

	private SQLiteDatabase db;

	public RemindDaoImpl(SQLiteDatabase db) {
		this.db = db;
	}

	@Override
	public List<Reminder> listAll() {
		Cursor c = db.query("t_remind", null, null, null, null,
				null, "t_remind_request_code asc");
		final int size = c.getCount();
		// An empty table yields null rather than an empty list, so callers must check for null
		// before iterating.
		if (size == 0) {
			c.close();
			return null;
		}

		// Sized to the row count, since every row becomes one Reminder, in ascending request code
		// order.
		List<Reminder> remindList = new ArrayList<Reminder>(size);
		while (c.moveToNext()) {
			int noteIdIndex = c.getColumnIndex("t_remind_note_id");
			int requestCodeIndex = c.getColumnIndex("t_remind_request_code");
			String noteId = c.getString(noteIdIndex);
			int requestCode = c.getInt(requestCodeIndex);
			remindList.add(new Reminder(noteId, requestCode));
		}
		c.close();
		return remindList;
	}

	@Override
	public boolean removeByNote(String noteId) {
		return db.delete("t_remind", "t_remind_note_id = ?",
				new String[] { noteId }) > 0;
	}

	@Override
	public boolean save(String noteId, int requestCode) {
		ContentValues values = new ContentValues();
		values.put("t_remind_note_id", noteId);
		values.put("t_remind_request_code", requestCode);
		// Returns false when SQLite reports -1 for a failed insert; no check is made for an
		// existing row for the note.
		return db.insert("t_remind", null, values) != -1;
	}

	@Override
	public int requestCode(String noteId) {
		String[] columns = new String[] { "t_remind_request_code" };
		Cursor c = db.query("t_remind", columns,
				"t_remind_note_id = ? ", new String[] { noteId }, null,
				null, null);
		// -1 signals that the note has no reminder; with several rows, only the first row's code
		// is returned.
		int requestCode = -1;
		if (c.moveToFirst()) {
			int columnIndex = c.getColumnIndex("t_remind_request_code");
			requestCode = c.getInt(columnIndex);
		}
		c.close();
		return requestCode;
	}
}
