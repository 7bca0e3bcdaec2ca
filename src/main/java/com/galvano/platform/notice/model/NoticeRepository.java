/*
 * Static access to one SQLite table with one row per notice idx, holding a frequency count, a type
 * code and an update date. Each query method gets the shared database from RepositoryMaster, which
 * opens it on first use; createTable and dropTable act on a database passed in. Rows are read back
 * into Notice objects with only those four fields set.
 */
package com.galvano.platform.notice.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galvano.android.utils.Logger;
import com.galvano.platform.notice.internal.RepositoryMaster;

import java.util.ArrayList;
import java.util.List;

public class NoticeRepository {

	private static final String TAG = "[NoticeRepository]";

	/**
	 * The declared column order fixes positions 0 to 3, which the readers use after selecting all
	 * columns.
	 */
	private static final class NoticeVisibleDB {
		private static final String TABLE_NAME = "notice";
		private static final String IDX = "idx";
		private static final String FREQUENCY = "frequency_count";
		private static final String TYPE = "type";
		private static final String UPDATE_TIME = "update_time";

		/**
		 * Because idx is the primary key, each notice has at most one row, and inserting an
		 * existing idx fails.
		 */
		private static final String CREATE_TABLE_QUERY = "CREATE TABLE " + TABLE_NAME + "(" + IDX + " INTEGER PRIMARY KEY, " + FREQUENCY + " INTEGER ," + TYPE + " INTEGER ," + UPDATE_TIME + " TEXT );";
		private static final String DROP_TABLE_QUERY = "DROP TABLE IF EXISTS " + TABLE_NAME;
	}

	/**
	 * execSQL throws if the table already exists.
	 */
	public static void createTable(SQLiteDatabase sqlDataBase) {
		sqlDataBase.execSQL(NoticeVisibleDB.CREATE_TABLE_QUERY);

		Logger.d(TAG + ", createTable() = %s", sqlDataBase.getPath());
	}

	/**
	 * True when a row with that idx was removed, false when none matched.
	 */
	public static boolean deleteNotice(int index) {
		return RepositoryMaster.getInstance().getDatabase().delete(NoticeVisibleDB.TABLE_NAME, NoticeVisibleDB.IDX + "=" + index, null) > 0;
	}

	public static void dropTable(SQLiteDatabase sqlDataBase) {
		sqlDataBase.execSQL(NoticeVisibleDB.DROP_TABLE_QUERY);

		Logger.d(TAG + ", dropTable() = %s", sqlDataBase.getPath());
	}

	/**
	 * All rows with the given type code; an empty list when none match.
	 */
	public static List<Notice> getMatchedNotice(int noticeType) {
		Cursor c = RepositoryMaster.getInstance().getDatabase()
				.query(NoticeVisibleDB.TABLE_NAME, null, NoticeVisibleDB.TYPE + "=" + noticeType, null, null, null, null);
		List<Notice> notices = new ArrayList<Notice>();

		if (c.moveToFirst()) {
			do {
				Notice notice = new Notice();
				notice.setIdx(c.getInt(0));
				notice.setFrequencyCount(c.getInt(1));
				notice.setNoticeType(c.getInt(2));
				notice.setUpdateTime(c.getString(3));
				notices.add(notice);

			} while (c.moveToNext());
		}

		c.close();
		return notices;
	}

	/**
	 * The row for that idx, or null when there is none.
	 */
	public static Notice getNotice(int index) {
		Cursor c = RepositoryMaster.getInstance().getDatabase()
				.query(NoticeVisibleDB.TABLE_NAME, null, NoticeVisibleDB.IDX + "=" + index, null, null, null, null);
		Notice notice = null;

		if (c.moveToFirst()) {
			notice = new Notice();
			notice.setIdx(c.getInt(0));
			notice.setFrequencyCount(c.getInt(1));
			notice.setNoticeType(c.getInt(2));
			notice.setUpdateTime(c.getString(3));
		}

		c.close();
		return notice;
	}

	/**
	 * Every row in the table; an empty list when the table is empty.
	 */
	public static List<Notice> getNotices() {
		Cursor c = RepositoryMaster.getInstance().getDatabase().query(NoticeVisibleDB.TABLE_NAME, null, null, null, null, null, null);
		List<Notice> notices = new ArrayList<Notice>();

		if (c.moveToFirst()) {

			do {
				Notice notice = new Notice();
				notice.setIdx(c.getInt(0));
				notice.setFrequencyCount(c.getInt(1));
				notice.setNoticeType(c.getInt(2));
				notice.setUpdateTime(c.getString(3));
				notices.add(notice);

			} while (c.moveToNext());
		}

		c.close();
		return notices;
	}

	/**
	 * SQLiteDatabase.insert returns -1 on failure, such as a duplicate idx, which gives false
	 * here.
	 */
	public static boolean insertNotice(Notice notice) {
		SQLiteDatabase db = RepositoryMaster.getInstance().getDatabase();
		ContentValues values = new ContentValues();

		values.put(NoticeVisibleDB.IDX, notice.getIdx());
		values.put(NoticeVisibleDB.FREQUENCY, notice.getFrequencyCount());
		values.put(NoticeVisibleDB.TYPE, notice.getNoticeType());
		values.put(NoticeVisibleDB.UPDATE_TIME, notice.getUpdateTime());

		return db.insert(NoticeVisibleDB.TABLE_NAME, null, values) > 0;
	}

	/**
	 * Changes only the count and the date of the row with this idx; false when no such row exists.
	 */
	public static boolean updateNotice(Notice notice) {
		SQLiteDatabase db = RepositoryMaster.getInstance().getDatabase();
		ContentValues values = new ContentValues();

		values.put(NoticeVisibleDB.FREQUENCY, notice.getFrequencyCount());
		values.put(NoticeVisibleDB.UPDATE_TIME, notice.getUpdateTime());

		return db.update(NoticeVisibleDB.TABLE_NAME, values, NoticeVisibleDB.IDX + "=" + notice.getIdx(), null) > 0;
	}
}
