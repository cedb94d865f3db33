/*
 * Keeps note groups in t_group per user, where an empty user id stands for rows saved without a
 * user. Each row also carries an upload counter used for syncing. conditionFor builds the
 * id-plus-user filter that the single-group reads and writes reuse. With an empty user id that
 * filter matches a null or blank user column, and writes go through query-then-update-or-insert;
 * otherwise they go through a replacing insert. save and markInvalid raise group_upload_status,
 * and listPendingUpload returns rows above 0. markUploaded resets a row to 0 only while its
 * counter still equals the value the caller uploaded. A fair read-write lock wraps each public
 * method.
 */
package cn.norvavio.note.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import cn.norvavio.note.db.SqlUtils;
import cn.norvavio.note.model.NoteGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class GroupDaoImpl implements GroupDao {
	
	private SQLiteDatabase db;

	private ReadWriteLock lock;

	public GroupDaoImpl(SQLiteDatabase db) {
		this.db = db;
		this.lock = new ReentrantReadWriteLock(true);
	}

	/**
	 * Pairs a where clause with the arguments for its placeholders, so one filter from
	 * conditionFor can feed query, update and delete alike.
	 */
	private class Condition {

		String whereClause;

		String[] whereArgs;
	}

	private NoteGroup fromCursor(Cursor cursor) {
		NoteGroup group = new NoteGroup();
		group.setId(cursor.getString(cursor.getColumnIndex("group_id")));
		group.setName(cursor.getString(cursor
				.getColumnIndex("group_name")));
		group.setOrder(cursor.getInt(cursor.getColumnIndex("group_order")));
		group.setInvalid(cursor.getInt(cursor
				.getColumnIndex("group_invalid")));
		group.setUpdateTime(cursor.getLong(cursor
				.getColumnIndex("group_update_time")));
		group.setUserId(cursor.getString(cursor
				.getColumnIndex("group_user_id")));
		group.setUploadStatus(cursor.getInt(cursor
				.getColumnIndex("group_upload_status")));
		return group;
	}

	// 保存一个笔记分类信息
	private void upsert(NoteGroup group) {
		String groupId = group.getId();
		String userId = group.getUserId();

		ContentValues values = toValues(group);
		Condition c = conditionFor(userId, groupId);
		// A replacing insert cannot express the null-or-blank match an empty user id needs, so the
		// row is looked up first and then updated or inserted.
		if (TextUtils.isEmpty(userId)) {
			Cursor cursor = db.query("t_group", null, c.whereClause,
					c.whereArgs, null, null, null);
			if (cursor.moveToFirst()) {
				db.update("t_group", values, c.whereClause, c.whereArgs);
			} else {
				db.insert("t_group", null, values);
			}
			cursor.close();
		} else {
			// A row conflicting under the table's constraints is replaced whole.
			db.insertWithOnConflict("t_group", null, values,
					SQLiteDatabase.CONFLICT_REPLACE);
		}
	}

	// 删除一个笔记分类信息
	private void deleteGroup(String userId, String groupId) {
		Condition c = conditionFor(userId, groupId);
		db.delete("t_group", c.whereClause, c.whereArgs);
	}

	private ContentValues toValues(NoteGroup group) {
		ContentValues values = new ContentValues();
		values.put("group_id", group.getId());
		values.put("group_name", group.getName());
		values.put("group_order", group.getOrder());
		values.put("group_invalid", group.getInvalid());
		values.put("group_update_time", group.getUpdateTime());
		values.put("group_user_id", group.getUserId());
		values.put("group_upload_status", group.getUploadStatus());
		return values;
	}

	private Condition conditionFor(String userId, String groupId) {
		Condition c = new Condition();
		// emptyClause matches both null and '', so rows saved either way count as having no user;
		// only groupId is bound because that clause has no placeholder.
		if (TextUtils.isEmpty(userId)) {
			c.whereClause = "group_id = ? and "
					+ SqlUtils.emptyClause("group_user_id");
			c.whereArgs = new String[] { groupId, };
		} else {
			c.whereClause = "group_id = ? and group_user_id = ? ";
			c.whereArgs = new String[] { groupId, userId, };
		}
		return c;
	}

	/**
	 * 获取所有的分类信息
	 * 
	 * @return List<NoteGroup> 获取到的分类列表
	 */
	@Override
	public List<NoteGroup> listValid(String userId) {
		lock.readLock().lock();
		List<NoteGroup> groups = new ArrayList<NoteGroup>();
		Cursor cursor = null;
		if (TextUtils.isEmpty(userId)) {
			cursor = db.query("t_group", null,
					SqlUtils.emptyClause("group_user_id"), null, null,
					null, null);
		} else {
			// group_invalid 0 keeps groups that are not marked deleted; markInvalid sets it to 1.
			cursor = db.query("t_group", null,
					"group_user_id = ? and group_invalid = ? ",
					new String[] { userId, "0" }, null, null, null);
		}
		while (cursor.moveToNext()) {
			groups.add(fromCursor(cursor));
		}
		cursor.close();
		lock.readLock().unlock();
		return groups;
	}

	/**
	 * 保存一个分类信息
	 * 
	 * @param group
	 *            被保存的分类信息
	 * @return boolean 总是返回true
	 */
	@Override
	public boolean save(NoteGroup group) {
		lock.writeLock().lock();
		String groupId = group.getId();
		String userId = group.getUserId();

		Condition c = conditionFor(userId, groupId);
		String[] columns = new String[] { "group_upload_status" };
		Cursor cursor = db.query("t_group", columns, c.whereClause,
				c.whereArgs, null, null, null);
		boolean exists = cursor.moveToFirst();
		// The counter grows on each save: a new group starts at 1, and a stored one at 2 becomes
		// 3. Any save since the last upload therefore leaves it above 0, and the group shows up in
		// listPendingUpload.
		int uploadStatus = exists ? cursor.getInt(0) + 1 : 1;
		cursor.close();
		
		// Set on the caller's object too, so the caller holds the counter value that markUploaded
		// later compares.
		group.setUploadStatus(uploadStatus);
		ContentValues values = toValues(group);
		// Same branching as upsert, reusing exists from the query above instead of a second
		// lookup.
		if (TextUtils.isEmpty(userId)) {
			if(exists)
			{
				db.update("t_group", values, c.whereClause, c.whereArgs);
			}
			else
			{
				db.insert("t_group", null, values);
			}
		} else {
			db.insertWithOnConflict("t_group", null, values,
					SQLiteDatabase.CONFLICT_REPLACE);
		}
		lock.writeLock().unlock();
		return true;
	}

	/**
	 * 删除一个分类信息
	 * 
	 * @param userId
	 *            用户ID
	 * @param groupId
	 *            被删除的分类id
	 * @return boolean 总是返回true
	 */
	@Override
	public boolean delete(String userId, String groupId) {
		lock.writeLock().lock();
		deleteGroup(userId, groupId);
		lock.writeLock().unlock();
		return true;
	}

	/**
	 * 批量删除分类
	 * 
	 * @param userId
	 *            用户ID
	 * @param groupIds
	 *            分类id列表
	 * @return 总是返回true
	 */
	@Override
	public boolean deleteAll(String userId, List<String> groupIds) {
		lock.writeLock().lock();
		// Each delete runs on its own with no transaction around the list; an empty list still
		// returns true.
		for (String groupId : groupIds) {
			deleteGroup(userId, groupId);
		}
		lock.writeLock().unlock();
		return true;
	}

	/**
	 * 批量保存分类
	 * 
	 * @param groupList
	 *            分类列表
	 * @return 总是返回true
	 */
	@Override
	public boolean saveAll(List<NoteGroup> groupList) {
		lock.writeLock().lock();
		// All upserts commit together; unlike save, counters are written as the beans carry them.
		db.beginTransaction();
		for (NoteGroup group : groupList) {
			upsert(group);
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		lock.writeLock().unlock();
		return true;
	}

	/**
	 * 根据分类id获取一个分类
	 * 
	 * @param userId
	 *            用户ID
	 * @param groupId
	 *            分类的id
	 * @return NoteGroup 查找到的分类
	 */
	@Override
	public NoteGroup find(String userId, String groupId) {
		lock.readLock().lock();
		
		Condition c = conditionFor(userId, groupId);
		Cursor cursor = db.query("t_group", null, c.whereClause,
				c.whereArgs, null, null, null);
		NoteGroup group = null;
		if (cursor.moveToFirst()) {
			group = fromCursor(cursor);
		}
		cursor.close();
		lock.readLock().unlock();
		return group;
	}

	/**
	 * 获取所有已经删除的分类列表
	 * 
	 * @return List<NoteGroup> 分类列表
	 */
	@Override
	public List<NoteGroup> listInvalid(String userId) {
		lock.readLock().lock();
		List<NoteGroup> groups = new ArrayList<NoteGroup>();
		Cursor cursor = db.query("t_group", null,
				"group_user_id = ? and group_invalid = ? ", new String[] {
				userId, "1" }, null, null, null);
		while (cursor.moveToNext()) {
			groups.add(fromCursor(cursor));
		}
		cursor.close();
		lock.readLock().unlock();
		return groups;
	}

	/**
	 * 标记一个分类上次上传成功
	 * 
	 * @param group
	 *            被标记的分类信息
	 * @return boolean true成功，false失败
	 */
	@Override
	public boolean markUploaded(NoteGroup group) {
		lock.writeLock().lock();
		String groupId = group.getId();
		String userId = group.getUserId();

		boolean uploaded = false;
		Condition condition = conditionFor(userId, groupId);
		String[] columns = new String[] { "group_upload_status" };
		Cursor cursor = db.query("t_group", columns,
				condition.whereClause, condition.whereArgs, null, null, null);
		// Example: a group uploaded with status 2, while a save has since raised the row to 3, no
		// longer matches. The row stays pending and false is returned; only an unchanged counter
		// is reset to 0.
		if (cursor.moveToFirst()) {
			int newStatus = cursor.getInt(0);
			int origStatus = group.getUploadStatus();
			if (newStatus == origStatus) {
				uploaded = true;
			}
		}
		cursor.close();
		if (uploaded) {
			group.setUploadStatus(0);
			// The whole bean is written back, not just the status column, so its other fields
			// overwrite the stored row.
			ContentValues values = toValues(group);
			db.update("t_group", values, condition.whereClause,
					condition.whereArgs);
		}
		lock.writeLock().unlock();
		return uploaded;
	}

	/**
	 * 获取待上传的分类列表
	 * 
	 * @return List<NoteGroup> 分类列表
	 */
	@Override
	public List<NoteGroup> listPendingUpload(String userId) {
		lock.readLock().lock();
		List<NoteGroup> groups = new ArrayList<NoteGroup>();
		// Any counter above 0 marks a change that markUploaded has not yet confirmed.
		Cursor cursor = db.query("t_group", null,
				"group_upload_status > ? and group_user_id = ? ", new String[] {
				"0", userId }, null, null, null);
		while (cursor.moveToNext()) {
			groups.add(fromCursor(cursor));
		}
		cursor.close();
		lock.readLock().unlock();
		return groups;
	}

	/**
	 * 移除一个分类
	 *
	 * @param group
	 *            待移除的分类
	 * @return boolean true 移除
	 */
	@Override
	public boolean remove(NoteGroup group) {
		lock.writeLock().lock();
		// Unlike save, the upload counter is not raised here; the group is stored exactly as
		// passed.
		upsert(group);
		lock.writeLock().unlock();
		return true;
	}

	/**
	 * 标记某分类已删除
	 *
	 * @param userId
	 *            用户ID
	 * @param groupId
	 *            分类ID
	 * @return boolean 总是返回true
	 */
	@Override
	public boolean markInvalid(String userId, String groupId) {
		lock.writeLock().lock();

		NoteGroup group = null;
		Condition c = conditionFor(userId, groupId);
		Cursor cursor = db.query("t_group", null, c.whereClause,
				c.whereArgs, null, null, null);
		if (cursor.moveToFirst()) {
			group = fromCursor(cursor);
		}
		cursor.close();

		// A group that is not stored is ignored, and true is still returned.
		if (group != null) {
			group.setInvalid(1);
			group.setUpdateTime(System.currentTimeMillis());
			// Raising the counter puts the deletion into the pending upload list like any other
			// change.
			group.setUploadStatus(group.getUploadStatus() + 1);
			ContentValues values = toValues(group);
			db.update("t_group", values, c.whereClause, c.whereArgs);
		}

		lock.writeLock().unlock();
		return true;
	}
}
