/*
 * Stores and reads pending attachment uploads in the t_attachment_upload table, keyed by file path
 * and owned by a user id. fromCursor and toValues map between AttachmentBean and the table's five
 * columns. Every public method holds one fair read-write lock around its database work, so reads
 * can overlap while writes run alone. Batch methods run their loops in one transaction, and
 * findByUserId holds back attachments that keep failing.
 */
package cn.norvavio.note.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.norvavio.note.model.AttachmentBean;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * 笔记待上传附件信息表操作实现
 */
public class AttachmentUploadDaoImpl implements AttachmentUploadDao {

	private SQLiteDatabase db;
	/**
	 * Fair lock shared by all methods of this instance; it only orders calls made through this
	 * object.
	 */
	private ReadWriteLock lock;

	public AttachmentUploadDaoImpl(SQLiteDatabase db) {
		this.db = db;
		this.lock = new ReentrantReadWriteLock(true);
	}

	/**
	 * 根据Cursor获取附件信息
	 *
	 * @param cursor 用于获取附件信息的Cursor
	 * @return 待上传附件信息
	 */
	private AttachmentBean fromCursor(Cursor cursor) {
		AttachmentBean bean = new AttachmentBean();
		// Columns are looked up by name, so the cursor must come from a query that selected all
		// five upload columns, as the null column lists in this class do.
		bean.setPath(cursor.getString(cursor.getColumnIndex("t_attachment_upload_path")));
		bean.setFileKey(cursor.getString(cursor.getColumnIndex("t_attachment_upload_file_key")));
		bean.setUserId(cursor.getString(cursor.getColumnIndex("t_attachment_upload_user_id")));
		bean.setLastFailTime(cursor.getLong(cursor.getColumnIndex("t_attachment_upload_last_fail_time")));
		bean.setFailNumber(cursor.getInt(cursor.getColumnIndex("t_attachment_upload_fail_number")));
		return bean;
	}

	/**
	 * 根据附件信息获取ContentValues
	 *
	 * @param bean 待上传附件信息
	 * @return 携带处理信息的ContentValues
	 */
	private ContentValues toValues(AttachmentBean bean) {
		ContentValues values = new ContentValues();
		values.put("t_attachment_upload_path", bean.getPath());
		values.put("t_attachment_upload_file_key", bean.getFileKey());
		values.put("t_attachment_upload_user_id", bean.getUserId());
		values.put("t_attachment_upload_last_fail_time", bean.getLastFailTime());
		values.put("t_attachment_upload_fail_number", bean.getFailNumber());
		return values;
	}

	@Override
	public boolean insert(AttachmentBean attachmentBean) {
		lock.writeLock().lock();
		// A row conflicting under the table's constraints is replaced whole, so its fail time and
		// count take the bean's values; SQLite returns -1 when the insert fails.
		long tr = db.insertWithOnConflict("t_attachment_upload", null, toValues(attachmentBean), SQLiteDatabase.CONFLICT_REPLACE);
		lock.writeLock().unlock();
		return tr != -1;
	}

	@Override
	public boolean deleteByPath(String pathName) {
		lock.writeLock().lock();
		int tr = db.delete("t_attachment_upload", "t_attachment_upload_path = ? ", new String[]{pathName});
		lock.writeLock().unlock();
		// tr is the number of deleted rows, so false means no row had that path.
		return tr != 0;
	}

	@Override
	public boolean deleteByPaths(List<String> pathNames) {
		lock.writeLock().lock();
		// The deletes commit together in one transaction; an empty list deletes nothing and still
		// returns true.
		db.beginTransaction();
		for (String pathName : pathNames) {
			db.delete("t_attachment_upload", "t_attachment_upload_path = ? ", new String[]{pathName});
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		lock.writeLock().unlock();
		return true;
	}

	@Override
	public AttachmentBean findByPath(String pathName) {
		lock.readLock().lock();
		AttachmentBean bean = null;
		Cursor cursor = db.query("t_attachment_upload", null, "t_attachment_upload_path = ? ", new String[]{pathName}, null, null, null);
		// Only the first matching row is read; null is returned when the path is not stored.
		if (cursor.moveToFirst()) {
			bean = fromCursor(cursor);
		}
		cursor.close();
		lock.readLock().unlock();
		return bean;
	}

	@Override
	public boolean insertAll(List<AttachmentBean> attachments) {
		lock.writeLock().lock();
		db.beginTransaction();
		for (AttachmentBean bean : attachments) {
			db.insertWithOnConflict("t_attachment_upload", null, toValues(bean), SQLiteDatabase.CONFLICT_REPLACE);
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		lock.writeLock().unlock();
		return true;
	}

	@Override
	public List<AttachmentBean> findByUserId(String userId) {
		lock.readLock().lock();
		List<AttachmentBean> beanList = new ArrayList<>();
		long currentTime = System.currentTimeMillis();
		Cursor cursor = db.query("t_attachment_upload", null, "t_attachment_upload_user_id = ? ", new String[]{userId}, null, null, null);
		while (cursor.moveToNext()) {
			AttachmentBean bean = fromCursor(cursor);
			// 失败3次及以上的附件，距上次失败5分钟内不再返回
			if (bean.getFailNumber() < 3 || Math.abs(currentTime - bean.getLastFailTime()) > 5 * 60 * 1000) {
				// Example: failNumber 3 with the last failure two minutes ago gives 120000 ms,
				// which is not over 300000, so the row is skipped; failNumber 2 is kept whatever
				// the time. Because of Math.abs, a fail time more than five minutes in the future
				// also passes.
				beanList.add(bean);
			}
		}
		cursor.close();
		lock.readLock().unlock();
		return beanList;
	}
}
