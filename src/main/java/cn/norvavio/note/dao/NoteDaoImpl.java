/*
 * Reads and writes note rows in SQLite: core info and properties in t_note_core and
 * t_note_property, a flattened sync snapshot in t_note_sync, and four upload-queue tables that
 * share the t_note_upload_* column names. Every single-note lookup keys on note id plus user id
 * through keyClause, and every write goes through upsert. One fair read-write lock guards all
 * public calls: reads take the read lock, writes the write lock, and multi-row writes also run
 * inside a transaction. Note lists come from queryNotes, a left join narrowed by a caller's
 * condition, while upload-queue lists pass through listPending, which hides rows that are on a
 * retry hold.
 */
package cn.norvavio.note.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import cn.norvavio.note.db.SqlUtils;
import cn.norvavio.note.model.Bookmark;
import cn.norvavio.note.model.Label;
import cn.norvavio.note.model.Note;
import cn.norvavio.note.model.NoteDeleteBean;
import cn.norvavio.note.model.NoteInfo;
import cn.norvavio.note.model.NoteProperty;
import cn.norvavio.note.model.NoteSyncBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * 笔记相关的数据表操作实现：t_note_core、t_note_property、t_note_sync 及四张笔记上传表。
 * An empty user id matches rows stored with a null or empty user id, as in GroupDaoImpl.
 */
public class NoteDaoImpl implements NoteDao {

	private static final String CORE = "t_note_core";
	private static final String PROPERTY = "t_note_property";
	private static final String SYNC = "t_note_sync";
	/**
	 * The four upload tables use the same column names, so idColumn, userColumn and uploadValues
	 * handle all of them by the table's prefix.
	 */
	private static final String UPLOAD_CORE = "t_note_upload_core";
	private static final String UPLOAD_PROPERTY = "t_note_upload_property";
	private static final String UPLOAD_DELETE = "t_note_upload_delete";
	private static final String UPLOAD_UPDATE_DELETE = "t_note_upload_update_delete";

	private SQLiteDatabase db;

	private ReadWriteLock lock;

	public NoteDaoImpl(SQLiteDatabase db) {
		this.db = db;
		// The lock is fair, so threads get it roughly in arrival order and a writer is not starved
		// by a stream of readers. A ReentrantReadWriteLock cannot be upgraded, so code that holds
		// the read lock must not try to take the write lock.
		this.lock = new ReentrantReadWriteLock(true);
	}

	// 表的ID列和用户ID列，上传表共用一套列名
	private static String idColumn(String table) {
		// For example, t_note_upload_delete maps to t_note_upload_id, and t_note_core maps to
		// t_note_core_id.
		return table.startsWith("t_note_upload") ? "t_note_upload_id" : table + "_id";
	}

	private static String userColumn(String table) {
		return table.startsWith("t_note_upload") ? "t_note_upload_user_id" : table + "_user_id";
	}

	/**
	 * Adds the user condition for the column; the user id goes into args only when it is not
	 * empty.
	 */
	private static String userClause(String column, String userId, List<String> args) {
		// When the user is null or empty, nothing is added to args, which keeps the arguments in
		// step with the ? placeholders.
		if (TextUtils.isEmpty(userId)) {
			return SqlUtils.emptyClause(column);
		}
		args.add(userId);
		return column + " = ?";
	}

	private static String[] toArray(List<String> args) {
		return args.toArray(new String[args.size()]);
	}

	private NoteInfo infoFromCursor(Cursor cursor) {
		NoteInfo info = new NoteInfo();
		// Every column name carries its table as a prefix, so the select * of the core/property
		// join has no clashing names and getColumnIndex finds each one.
		info.setId(cursor.getString(cursor.getColumnIndex("t_note_core_id")));
		info.setUserId(cursor.getString(cursor.getColumnIndex("t_note_core_user_id")));
		info.setTitle(cursor.getString(cursor.getColumnIndex("t_note_core_title")));
		info.setSummary(cursor.getString(cursor.getColumnIndex("t_note_core_summary")));
		info.setThumbnail(cursor.getString(cursor.getColumnIndex("t_note_core_thumbnails_file_key")));
		info.setVersion(cursor.getInt(cursor.getColumnIndex("t_note_core_version")));
		info.setUpdateTime(cursor.getLong(cursor.getColumnIndex("t_note_core_update_time")));
		return info;
	}

	/**
	 * Gives null when the row has no property part (a note read through the left join without a
	 * t_note_property row).
	 */
	private NoteProperty propertyFromCursor(Cursor cursor) {
		int idIndex = cursor.getColumnIndex("t_note_property_id");
		// listRows drops a null result, so this same reader serves both the join and a plain read
		// of t_note_property.
		if (cursor.isNull(idIndex)) {
			return null;
		}
		NoteProperty property = new NoteProperty();
		property.setNoteId(cursor.getString(idIndex));
		property.setUserId(cursor.getString(cursor.getColumnIndex("t_note_property_user_id")));
		property.setStar(cursor.getInt(cursor.getColumnIndex("t_note_property_star")));
		property.setRemindTime(cursor.getLong(cursor.getColumnIndex("t_note_property_remind_time")));
		property.setRemindRepeat(cursor.getInt(cursor.getColumnIndex("t_note_property_remind_cycle")));
		property.setGroupId(cursor.getString(cursor.getColumnIndex("t_note_property_group_id")));
		property.setVersion(cursor.getInt(cursor.getColumnIndex("t_note_property_version")));
		property.setUpdateTime(cursor.getLong(cursor.getColumnIndex("t_note_property_update_time")));
		property.setDeleted(cursor.getInt(cursor.getColumnIndex("t_note_property_invalid")));
		return property;
	}

	private Bookmark bookmarkFromCursor(Cursor cursor) {
		// The constructor takes the id, the user, the version (stored in update_index), the last
		// failure time and the failure count. markUpload and toValues(Bookmark) use the same
		// order.
		return new Bookmark(cursor.getString(cursor.getColumnIndex("t_note_upload_id")),
				cursor.getString(cursor.getColumnIndex("t_note_upload_user_id")),
				cursor.getInt(cursor.getColumnIndex("t_note_upload_update_index")),
				cursor.getLong(cursor.getColumnIndex("t_note_upload_last_fail_time")),
				cursor.getInt(cursor.getColumnIndex("t_note_upload_fail_number")));
	}

	private NoteDeleteBean deleteFromCursor(Cursor cursor) {
		NoteDeleteBean bean = new NoteDeleteBean();
		bean.setNoteId(cursor.getString(cursor.getColumnIndex("t_note_upload_id")));
		bean.setUserId(cursor.getString(cursor.getColumnIndex("t_note_upload_user_id")));
		bean.setLastFailTime(cursor.getLong(cursor.getColumnIndex("t_note_upload_last_fail_time")));
		bean.setFailCount(cursor.getInt(cursor.getColumnIndex("t_note_upload_fail_number")));
		return bean;
	}

	private Label labelFromCursor(Cursor cursor) {
		Label label = new Label();
		label.setNoteId(cursor.getString(cursor.getColumnIndex("t_note_upload_id")));
		label.setUserId(cursor.getString(cursor.getColumnIndex("t_note_upload_user_id")));
		label.setContentDirty(cursor.getInt(cursor.getColumnIndex("t_note_upload_content")));
		label.setPropertyDirty(cursor.getInt(cursor.getColumnIndex("t_note_upload_property")));
		label.setLastFailTime(cursor.getLong(cursor.getColumnIndex("t_note_upload_last_fail_time")));
		label.setFailCount(cursor.getInt(cursor.getColumnIndex("t_note_upload_fail_number")));
		return label;
	}

	private NoteSyncBean syncFromCursor(Cursor cursor) {
		// A t_note_sync row flattens both halves of a note into one row. The property gets its
		// note id and user from the info half, because the table has only one key.
		NoteInfo info = new NoteInfo();
		info.setId(cursor.getString(cursor.getColumnIndex("t_note_sync_id")));
		info.setUserId(cursor.getString(cursor.getColumnIndex("t_note_sync_user_id")));
		info.setTitle(cursor.getString(cursor.getColumnIndex("t_note_sync_title")));
		info.setSummary(cursor.getString(cursor.getColumnIndex("t_note_sync_summary")));
		info.setThumbnail(cursor.getString(cursor.getColumnIndex("t_note_sync_thumbnails_file_key")));
		info.setVersion(cursor.getInt(cursor.getColumnIndex("t_note_sync_core_version")));
		info.setUpdateTime(cursor.getLong(cursor.getColumnIndex("t_note_sync_core_update_time")));
		NoteProperty property = new NoteProperty();
		property.setNoteId(info.getId());
		property.setUserId(info.getUserId());
		property.setStar(cursor.getInt(cursor.getColumnIndex("t_note_sync_star")));
		property.setRemindTime(cursor.getLong(cursor.getColumnIndex("t_note_sync_remind_time")));
		property.setRemindRepeat(cursor.getInt(cursor.getColumnIndex("t_note_sync_remind_cycle")));
		property.setGroupId(cursor.getString(cursor.getColumnIndex("t_note_sync_group_id")));
		property.setVersion(cursor.getInt(cursor.getColumnIndex("t_note_sync_property_version")));
		property.setUpdateTime(cursor.getLong(cursor.getColumnIndex("t_note_sync_property_update_time")));
		NoteSyncBean bean = new NoteSyncBean();
		bean.setNoteInfo(info);
		bean.setNoteProperty(property);
		bean.setContentVersion(cursor.getInt(cursor.getColumnIndex("t_note_sync_server_note_version")));
		// The server-side content and property versions are kept apart from the local core and
		// property versions read above.
		bean.setPropertyVersion(cursor.getInt(cursor.getColumnIndex("t_note_sync_server_info_version")));
		bean.setLastFailTime(cursor.getLong(cursor.getColumnIndex("t_note_sync_last_fail_time")));
		bean.setFailCount(cursor.getInt(cursor.getColumnIndex("t_note_sync_fail_number")));
		return bean;
	}

	private ContentValues toValues(NoteInfo info) {
		ContentValues values = new ContentValues();
		// The id and user columns are written as well, so an insert with replace on conflict
		// stores the full key.
		values.put("t_note_core_id", info.getId());
		values.put("t_note_core_user_id", info.getUserId());
		values.put("t_note_core_title", info.getTitle());
		values.put("t_note_core_summary", info.getSummary());
		values.put("t_note_core_thumbnails_file_key", info.getThumbnail());
		values.put("t_note_core_version", info.getVersion());
		values.put("t_note_core_update_time", info.getUpdateTime());
		return values;
	}

	private ContentValues toValues(NoteProperty property) {
		ContentValues values = new ContentValues();
		values.put("t_note_property_id", property.getNoteId());
		values.put("t_note_property_user_id", property.getUserId());
		values.put("t_note_property_star", property.getStar());
		values.put("t_note_property_remind_time", property.getRemindTime());
		values.put("t_note_property_remind_cycle", property.getRemindRepeat());
		values.put("t_note_property_group_id", property.getGroupId());
		values.put("t_note_property_version", property.getVersion());
		values.put("t_note_property_update_time", property.getUpdateTime());
		values.put("t_note_property_invalid", property.getDeleted());
		return values;
	}

	/**
	 * Only the columns that all four upload tables share are filled here; each caller adds the
	 * columns specific to its table.
	 */
	private ContentValues uploadValues(String noteId, String userId, long lastFailTime, int failCount) {
		ContentValues values = new ContentValues();
		values.put("t_note_upload_id", noteId);
		values.put("t_note_upload_user_id", userId);
		values.put("t_note_upload_last_fail_time", lastFailTime);
		values.put("t_note_upload_fail_number", failCount);
		return values;
	}

	private ContentValues toValues(Bookmark bookmark) {
		ContentValues values = uploadValues(bookmark.getNoteId(), bookmark.getUserId(),
				bookmark.getLastFailTime(), bookmark.getFailCount());
		values.put("t_note_upload_update_index", bookmark.getVersion());
		return values;
	}

	private ContentValues toValues(Label label) {
		ContentValues values = uploadValues(label.getNoteId(), label.getUserId(),
				label.getLastFailTime(), label.getFailCount());
		values.put("t_note_upload_content", label.getContentDirty());
		values.put("t_note_upload_property", label.getPropertyDirty());
		return values;
	}

	private ContentValues toValues(NoteSyncBean bean) {
		NoteInfo info = bean.getNoteInfo();
		// Both halves must be set, because a null property throws as soon as its fields are read
		// below.
		NoteProperty property = bean.getNoteProperty();
		ContentValues values = new ContentValues();
		values.put("t_note_sync_id", info.getId());
		values.put("t_note_sync_user_id", info.getUserId());
		values.put("t_note_sync_title", info.getTitle());
		values.put("t_note_sync_summary", info.getSummary());
		values.put("t_note_sync_thumbnails_file_key", info.getThumbnail());
		values.put("t_note_sync_core_update_time", info.getUpdateTime());
		values.put("t_note_sync_core_version", info.getVersion());
		values.put("t_note_sync_star", property.getStar());
		values.put("t_note_sync_remind_time", property.getRemindTime());
		values.put("t_note_sync_remind_cycle", property.getRemindRepeat());
		values.put("t_note_sync_group_id", property.getGroupId());
		values.put("t_note_sync_property_version", property.getVersion());
		values.put("t_note_sync_property_update_time", property.getUpdateTime());
		values.put("t_note_sync_server_note_version", bean.getContentVersion());
		values.put("t_note_sync_server_info_version", bean.getPropertyVersion());
		values.put("t_note_sync_last_fail_time", bean.getLastFailTime());
		values.put("t_note_sync_fail_number", bean.getFailCount());
		return values;
	}

	/**
	 * The where clause for one note of one user; its arguments are added to args.
	 */
	private static String keyClause(String table, String userId, String noteId, List<String> args) {
		// The note id is added before the user id, which matches the placeholder order. For
		// example, keyClause(CORE, "u1", "n1") gives "t_note_core_id = ? and t_note_core_user_id =
		// ?" with args [n1, u1]; with an empty user, args is just [n1].
		args.add(noteId);
		return idColumn(table) + " = ? and " + userClause(userColumn(table), userId, args);
	}

	/**
	 * With no user, the match uses is-null-or-empty, which the key cannot catch, so the row is
	 * looked up first and updated or inserted; with a user, replace on conflict does the same.
	 */
	private void upsert(String table, ContentValues values, String userId, String noteId) {
		// No lock is taken here: every caller already holds the write lock.
		if (TextUtils.isEmpty(userId)) {
			List<String> args = new ArrayList<String>();
			String where = keyClause(table, userId, noteId, args);
			// update returns the number of rows changed, so 0 means no stored row matched and a
			// new one is inserted.
			if (db.update(table, values, where, toArray(args)) == 0) {
				db.insert(table, null, values);
			}
		} else {
			db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		}
	}

	private int deleteOne(String table, String userId, String noteId) {
		List<String> args = new ArrayList<String>();
		String where = keyClause(table, userId, noteId, args);
		return db.delete(table, where, toArray(args));
	}

	// 逐条删除，不受SQL参数个数的限制
	private void deleteMany(String table, String userId, List<String> noteIds) {
		// The caller holds the write lock. When called from inside another transaction, as in
		// deleteIds, this transaction nests in the outer one and is committed with it.
		db.beginTransaction();
		for (String noteId : noteIds) {
			deleteOne(table, userId, noteId);
		}
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	private Cursor queryOne(String table, String userId, String noteId) {
		List<String> args = new ArrayList<String>();
		String where = keyClause(table, userId, noteId, args);
		// The cursor holds every column of the matching rows, and the caller must close it.
		return db.query(table, null, where, toArray(args), null, null, null);
	}

	private Cursor queryUser(String table, String userId) {
		List<String> args = new ArrayList<String>();
		String where = userClause(userColumn(table), userId, args);
		return db.query(table, null, where, toArray(args), null, null, null);
	}

	/** Reads a row at the cursor's position. */
	private interface RowReader<T> {
		T read(Cursor cursor);
	}

	/** The table's row for the user's note, or null. */
	private <T> T findRow(String table, String userId, String noteId, RowReader<T> reader) {
		// Each lookup takes and releases the read lock on its own, so findRows does its lookups
		// one by one under separate lock spans rather than in one span.
		lock.readLock().lock();
		T row = null;
		Cursor cursor = queryOne(table, userId, noteId);
		if (cursor.moveToFirst()) {
			row = reader.read(cursor);
		}
		cursor.close();
		lock.readLock().unlock();
		return row;
	}

	/** The table's rows for those of the user's notes that have one. */
	private <T> List<T> findRows(String table, String userId, List<String> noteIds, RowReader<T> reader) {
		// The rows follow the order of noteIds. An id with no row is skipped, and a repeated id
		// gives a repeated row.
		List<T> rows = new ArrayList<T>();
		for (String noteId : noteIds) {
			T row = findRow(table, userId, noteId, reader);
			if (row != null) {
				rows.add(row);
			}
		}
		return rows;
	}

	/** The user's rows of the table; a row the reader gives null for is left out. */
	private <T> List<T> listRows(String table, String userId, RowReader<T> reader) {
		// A reader that returns null acts as a filter, which is how listPending and
		// propertyFromCursor drop rows.
		lock.readLock().lock();
		List<T> rows = new ArrayList<T>();
		Cursor cursor = queryUser(table, userId);
		while (cursor.moveToNext()) {
			T row = reader.read(cursor);
			if (row != null) {
				rows.add(row);
			}
		}
		cursor.close();
		lock.readLock().unlock();
		return rows;
	}

	/** The user's rows of a pending-upload table that are not on the retry hold (isPending). */
	private <T> List<T> listPending(String table, String userId, RowReader<T> reader) {
		// t_note_sync has its own column prefix; the four upload tables share t_note_upload.
		String prefix = SYNC.equals(table) ? "t_note_sync" : "t_note_upload";
		// The retry hold is checked in Java after all of the user's rows are fetched, not in SQL,
		// and only rows that pass it are read into objects.
		return listRows(table, userId, cursor -> isPending(
				cursor.getInt(cursor.getColumnIndex(prefix + "_fail_number")),
				cursor.getLong(cursor.getColumnIndex(prefix + "_last_fail_time"))) ? reader.read(cursor) : null);
	}

	// 失败3次及以上的记录，距上次失败5分钟内不再返回（同待上传附件）
	private static boolean isPending(int failCount, long lastFailTime) {
		// For example, with 3 failures and the last one 2 minutes ago, 3 < 3 is false and 120000 >
		// 300000 is false, so the row is held back; 6 minutes after that failure it is returned
		// again. A new mark with 0 failures is always pending. The abs means a failure time later
		// than now also counts by its distance.
		return failCount < 3 || Math.abs(System.currentTimeMillis() - lastFailTime) > 5 * 60 * 1000;
	}

	/**
	 * Reads notes of the user: t_note_core left joined with the matching t_note_property row, so
	 * a note without properties has a null property. condition may refer to either table.
	 */
	private List<Note> queryNotes(String userId, String condition, List<String> conditionArgs) {
		List<String> args = new ArrayList<String>();
		StringBuilder sql = new StringBuilder("select * from t_note_core left join t_note_property on ");
		sql.append("t_note_property_id = t_note_core_id and ");
		// The user check sits in the ON clause rather than in WHERE, so another user's property
		// row never joins, and a note without a property row still comes back, with null property
		// columns.
		sql.append(userClause("t_note_property_user_id", userId, args));
		// args gets the join's user id first, then the where clause's user id, then the
		// condition's arguments, which matches the order of the placeholders in the SQL text.
		sql.append(" where ").append(userClause("t_note_core_user_id", userId, args));
		// A null condition returns all of the user's notes, and conditionArgs is then ignored.
		if (condition != null) {
			sql.append(" and ").append(condition);
			args.addAll(conditionArgs);
		}
		List<Note> notes = new ArrayList<Note>();
		// No lock is taken here: readNotes and listNotesByIds take the read lock around this call.
		Cursor cursor = db.rawQuery(sql.toString(), toArray(args));
		while (cursor.moveToNext()) {
			Note note = new Note();
			note.setNoteInfo(infoFromCursor(cursor));
			note.setNoteProperty(propertyFromCursor(cursor));
			notes.add(note);
		}
		cursor.close();
		return notes;
	}

	private List<Note> readNotes(String userId, String condition, List<String> conditionArgs) {
		lock.readLock().lock();
		List<Note> notes = queryNotes(userId, condition, conditionArgs);
		lock.readLock().unlock();
		return notes;
	}

	private List<Note> readNotes(String userId, String condition) {
		return readNotes(userId, condition, new ArrayList<String>());
	}

	@Override
	public boolean saveNotes(List<Note> notes) {
		lock.writeLock().lock();
		// All notes are written in one transaction. A note whose info or property is null simply
		// skips that half.
		db.beginTransaction();
		for (Note note : notes) {
			NoteInfo info = note.getNoteInfo();
			if (info != null) {
				upsert(CORE, toValues(info), info.getUserId(), info.getId());
			}
			NoteProperty property = note.getNoteProperty();
			if (property != null) {
				upsert(PROPERTY, toValues(property), property.getUserId(), property.getNoteId());
			}
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		lock.writeLock().unlock();
		return true;
	}

	@Override
	public boolean removeAll(String userId, Iterator<String> noteIds) {
		// The iterator is drained before the lock is taken, so its source is read outside the
		// lock. Only t_note_sync rows are removed.
		List<String> ids = new ArrayList<String>();
		while (noteIds.hasNext()) {
			ids.add(noteIds.next());
		}
		lock.writeLock().lock();
		deleteMany(SYNC, userId, ids);
		lock.writeLock().unlock();
		return true;
	}

	@Override
	public List<Note> listNotes(String userId) {
		// A note with no property row has null in these columns, and SQL treats null = 0 as not
		// true, so such a note is left out. The same holds for every condition on property columns
		// below.
		return readNotes(userId, "t_note_property_invalid = 0 and t_note_property_remind_time != 0");
	}

	@Override
	public boolean deleteIds(String userId, List<String> noteIds) {
		lock.writeLock().lock();
		// The outer transaction makes the core and property deletions commit together; each
		// deleteMany transaction nests inside it.
		db.beginTransaction();
		deleteMany(CORE, userId, noteIds);
		deleteMany(PROPERTY, userId, noteIds);
		db.setTransactionSuccessful();
		db.endTransaction();
		lock.writeLock().unlock();
		return true;
	}

	/**
	 * Live notes that have a group which is not among groupIds.
	 */
	private String groupGoneClause(List<String> groupIds, List<String> args) {
		String clause = "t_note_property_invalid = 0 and "
				+ SqlUtils.notEmptyClause("t_note_property_group_id");
		// With no group ids, every live note that has a group matches, because the not-in test is
		// left out.
		if (groupIds.isEmpty()) {
			return clause;
		}
		// The group ids go into args in placeholder order, and readNotes appends them after the
		// user arguments, matching the clause's place at the end of the SQL.
		args.addAll(groupIds);
		return clause + " and t_note_property_group_id not in ("
				+ SqlUtils.placeholders(groupIds.size()) + ")";
	}

	@Override
	public boolean removeIds(String userId, List<String> groupIds) {
		List<String> args = new ArrayList<String>();
		// Only reads: the result is true when at least one live note has a group outside groupIds.
		return !readNotes(userId, groupGoneClause(groupIds, args), args).isEmpty();
	}

	@Override
	public List<Note> listNotesByIdsAndTag(String userId, List<String> groupIds) {
		List<String> args = new ArrayList<String>();
		return readNotes(userId, groupGoneClause(groupIds, args), args);
	}

	@Override
	public Note findNote(String userId, String noteId) {
		List<String> args = new ArrayList<String>();
		args.add(noteId);
		List<Note> notes = readNotes(userId, "t_note_core_id = ?", args);
		// Gives the first joined row, or null when the user has no such note.
		return notes.isEmpty() ? null : notes.get(0);
	}

	@Override
	public boolean saveTag(NoteInfo noteInfo) {
		lock.writeLock().lock();
		upsert(CORE, toValues(noteInfo), noteInfo.getUserId(), noteInfo.getId());
		lock.writeLock().unlock();
		return true;
	}

	@Override
	public NoteInfo findTag(String userId, String noteId) {
		return findRow(CORE, userId, noteId, this::infoFromCursor);
	}

	@Override
	public List<NoteInfo> listTags(String userId, List<String> noteIds) {
		return findRows(CORE, userId, noteIds, this::infoFromCursor);
	}

	@Override
	public int countFolders(String userId, String noteId) {
		NoteInfo info = findTag(userId, noteId);
		// Gives the stored version of the core row, or 0 when there is no row.
		return info == null ? 0 : info.getVersion();
	}

	@Override
	public boolean noteCheck(String noteId, String userId) {
		return findTag(userId, noteId) != null;
	}

	@Override
	public int countTags(String userId, String noteId) {
		// Gives 1 or 0, because a note id matches at most one row of the user through findTag.
		return noteCheck(noteId, userId) ? 1 : 0;
	}

	@Override
	public NoteInfo findNoteInfoBy(String labelId, String userId) {
		return findTag(userId, labelId);
	}

	@Override
	public List<NoteInfo> getNoteInfosByUserId(String userId) {
		return listRows(CORE, userId, this::infoFromCursor);
	}

	@Override
	public boolean saveFolder(NoteProperty property) {
		lock.writeLock().lock();
		upsert(PROPERTY, toValues(property), property.getUserId(), property.getNoteId());
		lock.writeLock().unlock();
		return true;
	}

	@Override
	public NoteProperty findFolder(String userId, String noteId) {
		return findRow(PROPERTY, userId, noteId, this::propertyFromCursor);
	}

	@Override
	public NoteProperty getFolderInfo(String folderId, String userId) {
		return findFolder(userId, folderId);
	}

	@Override
	public boolean folderCheck(String folderId, String userId) {
		return findFolder(userId, folderId) != null;
	}

	@Override
	public List<NoteProperty> listNotePropertiesInFolder(String userId) {
		return listRows(PROPERTY, userId, this::propertyFromCursor);
	}

	@Override
	public List<NoteProperty> listFolders(String userId) {
		List<NoteProperty> properties = listNotePropertiesInFolder(userId);
		// Keeps only the property rows whose invalid column is 1.
		properties.removeIf(property -> property.getDeleted() != 1);
		return properties;
	}

	@Override
	public int countNotes(String userId, String noteId) {
		NoteProperty property = findFolder(userId, noteId);
		// Gives the property's star value, or 0 when the note has no property row.
		return property == null ? 0 : property.getStar();
	}

	@Override
	public List<Note> listNotesInFolder(String userId) {
		return readNotes(userId, null);
	}

	@Override
	public List<Note> listTrashed(String userId) {
		// Matches live notes whose remind time is 0 and which have no group.
		return readNotes(userId, "t_note_property_invalid = 0 and t_note_property_remind_time = 0 and "
				+ SqlUtils.emptyClause("t_note_property_group_id"));
	}

	@Override
	public List<Note> listUnsynced(String userId) {
		return readNotes(userId, "t_note_property_invalid = 1");
	}

	@Override
	public List<Note> listNotesByIds(String userId, List<String> noteIds) {
		// One read-lock span covers the whole loop. Each id runs its own query, so the result
		// follows the order of noteIds and ids with no note are skipped. The queries call
		// queryNotes directly because the lock is already held.
		lock.readLock().lock();
		List<Note> notes = new ArrayList<Note>();
		for (String noteId : noteIds) {
			notes.addAll(queryNotes(userId, "t_note_core_id = ?", Collections.singletonList(noteId)));
		}
		lock.readLock().unlock();
		return notes;
	}

	@Override
	public List<Note> listNotesByTag(String userId, String groupId) {
		List<String> args = new ArrayList<String>();
		args.add(groupId);
		return readNotes(userId, "t_note_property_invalid = 0 and t_note_property_group_id = ?", args);
	}

	@Override
	public int countLabels(String userId, String groupId) {
		// Counts by loading the matching notes, so the cost grows with the number of notes.
		return listNotesByTag(userId, groupId).size();
	}

	@Override
	public int countNotesByLabelId(String labelId, String userId) {
		return countLabels(userId, labelId);
	}

	@Override
	public boolean hasBeenBounded(String labelId, String userId) {
		return countNotesByLabelId(labelId, userId) > 0;
	}

	@Override
	public boolean exists(String noteId, String userId) {
		return findNote(userId, noteId) != null;
	}

	@Override
	public List<Note> getNotesNotInFolder(String userId) {
		return readNotes(userId, SqlUtils.emptyClause("t_note_property_group_id"));
	}

	@Override
	public List<Note> getNotesInTrash(String userId) {
		return listUnsynced(userId);
	}

	@Override
	public List<Note> listNotesNotInBookmarkIds(String userId, List<String> idsInBookmark) {
		List<Note> notes = listNotesInFolder(userId);
		// Each check scans idsInBookmark, so the cost grows with both list sizes.
		notes.removeIf(note -> idsInBookmark.contains(note.getNoteInfo().getId()));
		return notes;
	}

	private Bookmark findBookmark(String table, String userId, String noteId) {
		return findRow(table, userId, noteId, this::bookmarkFromCursor);
	}

	private boolean saveBookmark(String table, Bookmark bookmark) {
		lock.writeLock().lock();
		upsert(table, toValues(bookmark), bookmark.getUserId(), bookmark.getNoteId());
		lock.writeLock().unlock();
		return true;
	}

	private List<Bookmark> listBookmarks(String table, String userId) {
		return listPending(table, userId, this::bookmarkFromCursor);
	}

	private boolean delete(String table, String userId, String noteId) {
		lock.writeLock().lock();
		deleteOne(table, userId, noteId);
		lock.writeLock().unlock();
		return true;
	}

	private boolean delete(String table, String userId, List<String> noteIds) {
		lock.writeLock().lock();
		deleteMany(table, userId, noteIds);
		lock.writeLock().unlock();
		return true;
	}

	/**
	 * Marks the note for upload as NoteServiceImpl does when a note changes: a new record starts
	 * at -1, each mark adds 1 to the version and clears the failures.
	 */
	private boolean markUpload(String table, String userId, String noteId) {
		// The lookup takes the read lock and the save takes the write lock, each on its own, so
		// the whole mark is not a single locked step.
		Bookmark bookmark = findBookmark(table, userId, noteId);
		if (bookmark == null) {
			// A new record starts at -1, so after the increment below the first mark stores
			// version 0 and the second stores 1.
			bookmark = new Bookmark(noteId, userId, -1, 0L, 0);
		}
		bookmark.setVersion(bookmark.getVersion() + 1);
		bookmark.setLastFailTime(0L);
		bookmark.setFailCount(0);
		return saveBookmark(table, bookmark);
	}

	// 笔记内容待上传
	@Override
	public boolean saveNoteIds(String userId, List<String> noteIds) {
		// Each note is marked on its own, with no shared transaction.
		for (String noteId : noteIds) {
			markUpload(UPLOAD_CORE, userId, noteId);
		}
		return true;
	}

	// 笔记内容和属性都待上传
	@Override
	public boolean updateNotes(String userId, List<String> affordNotes) {
		for (String noteId : affordNotes) {
			markUpload(UPLOAD_CORE, userId, noteId);
			// The same note gets both a content mark and a property mark, each with its own
			// version.
			markUpload(UPLOAD_PROPERTY, userId, noteId);
		}
		return true;
	}

	// 笔记属性待上传
	@Override
	public boolean updateNoteProperty(NoteProperty property) {
		return markUpload(UPLOAD_PROPERTY, property.getUserId(), property.getNoteId());
	}

	@Override
	public Bookmark findBookmark(String userId, String noteId) {
		return findBookmark(UPLOAD_CORE, userId, noteId);
	}

	@Override
	public boolean saveBookmark(Bookmark bookmark) {
		return saveBookmark(UPLOAD_CORE, bookmark);
	}

	@Override
	public List<Bookmark> listBookmarkIds(String userId) {
		return listBookmarks(UPLOAD_CORE, userId);
	}

	@Override
	public List<Bookmark> getCorrespondingBookmarks(String userId, List<String> idsInBookmark) {
		return findRows(UPLOAD_CORE, userId, idsInBookmark, this::bookmarkFromCursor);
	}

	@Override
	public boolean isLocked(String userId, String noteId) {
		// Removes the note's t_note_upload_core row and returns true, even when no row matched.
		return delete(UPLOAD_CORE, userId, noteId);
	}

	@Override
	public boolean restoreIds(String userId, List<String> ids) {
		return delete(UPLOAD_CORE, userId, ids);
	}

	@Override
	public Bookmark findBookmarkById(String userId, String noteId) {
		return findBookmark(UPLOAD_PROPERTY, userId, noteId);
	}

	@Override
	public boolean removeBookmark(Bookmark bookmark) {
		// Upserts into t_note_upload_property; it does not delete.
		return saveBookmark(UPLOAD_PROPERTY, bookmark);
	}

	@Override
	public List<Bookmark> listBookmarks(String userId) {
		return listBookmarks(UPLOAD_PROPERTY, userId);
	}

	@Override
	public boolean existsFolder(String userId, String noteId) {
		// Deletes the note's t_note_upload_property row and always returns true.
		return delete(UPLOAD_PROPERTY, userId, noteId);
	}

	@Override
	public boolean updateIds(String userId, List<String> noteIds) {
		return delete(UPLOAD_PROPERTY, userId, noteIds);
	}

	@Override
	public boolean saveDocument(NoteDeleteBean noteDeleteBean) {
		lock.writeLock().lock();
		// The delete queue stores only the shared upload columns.
		ContentValues values = uploadValues(noteDeleteBean.getNoteId(), noteDeleteBean.getUserId(),
				noteDeleteBean.getLastFailTime(), noteDeleteBean.getFailCount());
		upsert(UPLOAD_DELETE, values, noteDeleteBean.getUserId(), noteDeleteBean.getNoteId());
		lock.writeLock().unlock();
		return true;
	}

	@Override
	public NoteDeleteBean findDocument(String userId, String noteId) {
		return findRow(UPLOAD_DELETE, userId, noteId, this::deleteFromCursor);
	}

	@Override
	public NoteDeleteBean getDocumentInfo(String noteId, String userId) {
		return findDocument(userId, noteId);
	}

	@Override
	public List<NoteDeleteBean> listDocuments(String userId) {
		return listPending(UPLOAD_DELETE, userId, this::deleteFromCursor);
	}

	@Override
	public boolean existsTag(String userId, String noteId) {
		// Deletes the note's t_note_upload_delete row and always returns true.
		return delete(UPLOAD_DELETE, userId, noteId);
	}

	@Override
	public boolean hasAnyFolder(String userId, List<String> noteIds) {
		// Deletes each of the given notes from t_note_upload_delete in one transaction.
		return delete(UPLOAD_DELETE, userId, noteIds);
	}

	@Override
	public boolean saveLabel(Label label) {
		lock.writeLock().lock();
		upsert(UPLOAD_UPDATE_DELETE, toValues(label), label.getUserId(), label.getNoteId());
		lock.writeLock().unlock();
		return true;
	}

	@Override
	public Label findLabel(String userId, String noteId) {
		return findRow(UPLOAD_UPDATE_DELETE, userId, noteId, this::labelFromCursor);
	}

	@Override
	public boolean hasTag(String labelName, String userId) {
		// Looks up t_note_upload_update_delete, using labelName as the note id.
		return findLabel(userId, labelName) != null;
	}

	@Override
	public int countLabelsByAnnotationId(String annotationId, String userId) {
		return hasTag(annotationId, userId) ? 1 : 0;
	}

	@Override
	public List<Label> listLabels(String userId) {
		return listPending(UPLOAD_UPDATE_DELETE, userId, this::labelFromCursor);
	}

	@Override
	public boolean hasFolder(String userId, String noteId) {
		// Deletes the note's t_note_upload_update_delete row and always returns true.
		return delete(UPLOAD_UPDATE_DELETE, userId, noteId);
	}

	@Override
	public boolean saveSetting(NoteSyncBean setting) {
		lock.writeLock().lock();
		NoteInfo info = setting.getNoteInfo();
		// The key comes from the info half of the bean, so getNoteInfo must not be null.
		upsert(SYNC, toValues(setting), info.getUserId(), info.getId());
		lock.writeLock().unlock();
		return true;
	}

	@Override
	public NoteSyncBean findSetting(String userId, String noteId) {
		return findRow(SYNC, userId, noteId, this::syncFromCursor);
	}

	@Override
	public boolean bookmarkCheck(String userId, String noteId) {
		return findSetting(userId, noteId) != null;
	}

	@Override
	public List<NoteSyncBean> listSettings(String userId) {
		return listPending(SYNC, userId, this::syncFromCursor);
	}

	@Override
	public boolean isShared(String userId, String noteId) {
		// Deletes the note's t_note_sync row and always returns true.
		return delete(SYNC, userId, noteId);
	}

	@Override
	public boolean hasLabel(String userId, String noteId) {
		lock.writeLock().lock();
		db.beginTransaction();
		// Removes the note from all seven tables in one transaction. deleteOne works on each of
		// them because idColumn and userColumn map the upload tables to their shared names.
		String[] tables = { CORE, PROPERTY, SYNC, UPLOAD_CORE, UPLOAD_PROPERTY, UPLOAD_DELETE,
				UPLOAD_UPDATE_DELETE };
		for (String table : tables) {
			deleteOne(table, userId, noteId);
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		lock.writeLock().unlock();
		return true;
	}
}
