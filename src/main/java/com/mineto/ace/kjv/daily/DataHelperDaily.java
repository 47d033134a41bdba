/*
 * Stores day marks, each a year, month and day with an id, in the SQLite table DailyMarks. The
 * database file also takes the table's name. onCreate builds the schema from the resource
 * db_daily_create, and onUpgrade runs db_update before rebuilding. Each query method builds SQL,
 * gets a MarkCursor through its Factory, copies every row into a Dailymarker and closes the
 * cursor. insertOrUpdateTask and delete(Dailymarker) find rows by exact date, so the date acts as
 * the lookup key.
 */
package com.mineto.ace.kjv.daily;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQuery;
import android.util.Log;

import com.mineto.ace.kjv.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DataHelperDaily extends SQLiteOpenHelper  {
	private Context mContext;
	public static final String TABLE_NAME = "DailyMarks";

	public DataHelperDaily(Context context) {
		// Database file is named after the table, at schema version 1.
		super(context, TABLE_NAME, null, 1);

		mContext = context;
	}

	public DataHelperDaily(Context context, SQLiteDatabase.CursorFactory factory,
			int databaseVersion) {
		super(context, TABLE_NAME, factory, databaseVersion);

		mContext = context;
	}

	public synchronized void close() {
		// Close the database
		super.close();
	}

	public void delete(long markId) {
		String[] args = new String[] { Long.toString(markId) };

		try {

			SQLiteDatabase db = this.getWritableDatabase();
			// SQLException is logged and swallowed, so a failed delete looks the same as a
			// successful one to the caller.
			db.delete(TABLE_NAME, "id = ?", args);

		} catch (SQLException e) {

			Log.e("Error deleteing job", e.toString());
		}
	}

	/**
	 * 根据entity删除数据
	 *
	 * @param dailymarker
	 */
	public void delete(Dailymarker dailymarker) {
		// Only the first row matching the same year, month and day is removed; nothing happens
		// when none match.
		List<Dailymarker> marks = getList4Example(dailymarker);
		if (marks.size() > 0) {
			delete(marks.get(0).getId());
		}
	}

	/**
	 *
	 * <dl>
	 * <dt><b>Description:</b></dt>
	 * <dd>直接根据sql删除</dd>
	 * </dl>
	 *
	 * @param markid
	 */
	public void delete4SQL(long markid) {
		// Locale.ENGLISH keeps the digits ASCII whatever the device locale; the id goes into the
		// statement text instead of a bound argument.
		String sql = String.format(Locale.ENGLISH,"DELETE FROM DailyMarks WHERE id = '%d' ",markid);
		try {
			this.getWritableDatabase().execSQL(sql);
		} catch (SQLException e) {

			Log.e("Error deleteing job", e.toString());
		}
	}

	/**
	 *
	 * Method: execMultipleSQL
	 * <dl>
	 * <dt><b>Description:</b></dt>
	 * <dd>Execute all of the SQL statements in the String
	 * array[] parameter, provided that they are not empty</dd>
	 * </dl>
	 *
	 * @param db
	 * @param sql
	 */
	private void execMultipleSQL(SQLiteDatabase db, String[] sql) {
		// Each non-blank line runs as a separate statement, so every statement in the resource
		// must fit on one line.
		for (String s : sql)
			if (s.trim().length() > 0)
				db.execSQL(s);
	}

	/**
	 * 获取所有数据
	 */
	public List<Dailymarker> getAll() {
		List<Dailymarker> marks = new ArrayList<Dailymarker>();

		MarkCursor markCursor =  getMarkCursor();
		// Rows are visited by position, so the earlier moveToFirst does not matter; errors while
		// closing are ignored.
		for(int i=0;i<markCursor.getCount();i++){
			markCursor.moveToPosition(i);
			marks.add(copyMarkFromCursor(markCursor));
		}
		try {
			markCursor.close();
		} catch (Exception e) {
		}
		return marks;
	}

	/**
	 *
	 * <dl>
	 * <dt><b>Description:</b></dt>
	 * <dd>把cursor当前行复制为Dailymarker</dd>
	 * </dl>
	 *
	 * @param mark_cursor
	 * @return
	 */
	private Dailymarker copyMarkFromCursor(MarkCursor mark_cursor) {
		// Only id and the three date fields exist in the cursor, so nothing else is set.
		Dailymarker mark = new Dailymarker();
		mark.setId(mark_cursor.getMarkid());
		mark.setDyear(mark_cursor.getMarkYear());
		mark.setDmonth(mark_cursor.getMarkMonth());
		mark.setDday(mark_cursor.getMarkDay());

		return mark;
	}

	/**
	 * 根据非主键的条件查询数据
	 *
	 * @param entity
	 * @return
	 */
	public List<Dailymarker> getList4Example(Dailymarker entity) {

		List<Dailymarker> marks = new ArrayList<Dailymarker>();

		// Matches all three fields exactly, in the same order as getAll.
		MarkCursor markCursor =  getMarkQueryCursor(entity.getDyear(),entity.getDmonth(),entity.getDday());


		for(int i=0;i<markCursor.getCount();i++){
			markCursor.moveToPosition(i);
			marks.add(copyMarkFromCursor(markCursor));
		}

		try {
			markCursor.close();
		} catch (Exception e) {
		}
		return marks;
	}
	/**
	 * 根据非主键的条件查询数据
	 *
	 * @param entity
	 * @return
	 */
	public List<Dailymarker> getList4ExampleMonthDay(Dailymarker entity) {

		List<Dailymarker> marks = new ArrayList<Dailymarker>();

		// Year is ignored, so the same month and day in every year match, ordered by year.
		MarkCursor markCursor =  getMarkQueryCursor4monthday(entity.getDmonth(),entity.getDday());


		for(int i=0;i<markCursor.getCount();i++){
			markCursor.moveToPosition(i);
			marks.add(copyMarkFromCursor(markCursor));
		}

		try {
			markCursor.close();
		} catch (Exception e) {
		}
		return marks;
	}
	/**
	 * 根据非主键的条件查询数据
	 * 根据 dyear dmonth
	 *
	 * @param entity
	 * @return
	 */
	public List<Dailymarker> getList4ExampleYearMonth(int year,int month) {

		List<Dailymarker> marks = new ArrayList<Dailymarker>();

		MarkCursor markCursor =  getMarkQueryCursor4yearmonth(year,month);


		for(int i=0;i<markCursor.getCount();i++){
			markCursor.moveToPosition(i);
			marks.add(copyMarkFromCursor(markCursor));
		}

		try {
			markCursor.close();
		} catch (Exception e) {
		}
		return marks;
	}
	/**
	 * Method: getMarkCursor
	 * <dl>
	 * <dt><b>Description:</b></dt>
	 * <dd>获取mark_cursor</dd>
	 * </dl>
	 *
	 * @return
	 */
	private MarkCursor getMarkCursor() {

		// "0=0" is always true, which lets the other queries append conditions that each start
		// with " and".
		String sql = "SELECT id, dyear, dmonth, dday  FROM DailyMarks  WHERE  0=0   ORDER BY dyear, dmonth, dday";

		SQLiteDatabase db = getReadableDatabase();
		MarkCursor mark_cursor = (MarkCursor) db.rawQueryWithFactory(
				new MarkCursor.Factory(), sql, null, null);

		mark_cursor.moveToFirst();
		return mark_cursor;
	}

	private MarkCursor getMarkQueryCursor(int year,int month,int day) {
		// Values are written as integer literals: month 3 becomes " and dmonth = 3".
		String sql_year = " and dyear = "+year;
		String sql_month = " and dmonth = "+month;
		String sql_day = " and dday = "+day;
		String sql = new StringBuilder("SELECT id, dyear, dmonth, dday  FROM DailyMarks ")
			.append(" WHERE  0=0  "+sql_year+sql_month+sql_day)
			.append(" ORDER BY dyear, dmonth, dday").toString();

		SQLiteDatabase db = getReadableDatabase();
		MarkCursor mark_cursor = (MarkCursor) db.rawQueryWithFactory(
				new MarkCursor.Factory(), sql, null, null);

		mark_cursor.moveToFirst();
		return mark_cursor;
	}
	private MarkCursor getMarkQueryCursor4monthday(int month,int day) {

		String sql_month = " and dmonth = "+month;
		String sql_day = " and dday = "+day;
		String sql = new StringBuilder("SELECT id, dyear, dmonth, dday  FROM DailyMarks ")
				.append(" WHERE  0=0  "+sql_month+sql_day)
				.append(" ORDER BY dyear, dmonth, dday").toString();

		SQLiteDatabase db = getReadableDatabase();
		MarkCursor mark_cursor = (MarkCursor) db.rawQueryWithFactory(
				new MarkCursor.Factory(), sql, null, null);

		mark_cursor.moveToFirst();
		return mark_cursor;
	}
	private MarkCursor getMarkQueryCursor4yearmonth(int year,int month) {
		String sql_year = " and dyear = "+year;
		String sql_month = " and dmonth = "+month;
		String sql = new StringBuilder("SELECT id, dyear, dmonth, dday  FROM DailyMarks ")
				.append(" WHERE  0=0  "+sql_year+sql_month)
				.append(" ORDER BY dyear, dmonth, dday").toString();
		SQLiteDatabase db = getReadableDatabase();
		MarkCursor mark_cursor = (MarkCursor) db.rawQueryWithFactory(
				new MarkCursor.Factory(), sql, null, null);

		mark_cursor.moveToFirst();
		return mark_cursor;
	}

	/**
	 * Column getters look up by name, so they work with any query here that selects id, dyear,
	 * dmonth and dday.
	 */
	public static class MarkCursor extends SQLiteCursor {

		static final String QUERY = "SELECT id, dyear, dmonth, dday "
				+ "  FROM DailyMarks " + " ORDER BY ";

		public MarkCursor(SQLiteDatabase db,
				SQLiteCursorDriver driver, String editTable,
				SQLiteQuery query) {
			super(db, driver, editTable, query);
		}

		public int getMarkDay() {
			return this.getInt(this.getColumnIndexOrThrow("dday"));
		}

		public long getMarkid() {
			return this.getLong(this.getColumnIndexOrThrow("id"));
		}

		public int getMarkMonth() {
			return this.getInt(this.getColumnIndexOrThrow("dmonth"));
		}

		public int getMarkYear() {
			return this.getInt(this.getColumnIndexOrThrow("dyear"));
		}

		/**
		 * Passed to rawQueryWithFactory so the returned cursor really is a MarkCursor and the
		 * casts succeed.
		 */
		static class Factory implements SQLiteDatabase.CursorFactory {
			public Cursor newCursor(SQLiteDatabase db,
					SQLiteCursorDriver driver, String editTable,
					SQLiteQuery query) {
				return new MarkCursor(db, driver, editTable, query);
			}
		}

	}
	/**
	 * Synchronized so concurrent callers don't open the database at the same time.
	 */
	public synchronized SQLiteDatabase getReadableDatabase() {
		return super.getReadableDatabase();
	}
	public synchronized SQLiteDatabase getWritableDatabase() {
		return super.getWritableDatabase();
	}

	/**
	 * An existing row for the same date is not rewritten; its id is just copied into mark, and
	 * otherwise a new row is inserted and its id stored, -1 on failure.
	 */
	public void insertOrUpdateTask(Dailymarker mark) {
		List<Dailymarker> marks = getList4Example(mark);
		if (marks.size() > 0) {
			mark.setId(marks.get(0).getId());
		} else {
			mark.setId(insertTask(mark.getDyear(),mark.getDmonth(),mark.getDday()));
		}
	}

	public long insertTask(int year,int month,int day) {
		long result = -1;

		ContentValues markValues = new ContentValues();

		markValues.put("dyear", year);
		markValues.put("dmonth", month);
		markValues.put("dday", day);

		try {

			SQLiteDatabase db = this.getWritableDatabase();
			// SQLiteDatabase.insert returns the new row id, or -1 if the row could not be
			// inserted.
			result = db.insert(TABLE_NAME, null, markValues);

		} catch (SQLException e) {
			Log.e("Error writing new job", e.toString());
		}
		return result;
	}

	public void insertTask(Dailymarker mark) {
		// The id is set even when the insert fails, leaving -1 in the mark.
		long _id = insertTask(mark.getDyear(),mark.getDmonth(),mark.getDday());
		mark.setId(_id);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The whole script runs in one transaction; on SQLException it is logged and rethrown, and
		// endTransaction rolls back because setTransactionSuccessful was never reached.
		String[] sql = mContext.getString(R.string.db_daily_create).split("\n");
		db.beginTransaction();
		try {

			execMultipleSQL(db, sql);
			db.setTransactionSuccessful();
		} catch (SQLException e) {

			Log.e("Error creating tables", e.toString());
			throw e;
		} finally {

			db.endTransaction();
		}
	}

	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldversion, int newversion) {
		Log.w("db onupdate", "Upgrading database from version " + oldversion
				+ " to " + newversion + ", which will destroy all old data");

		// The upgrade script and the following onCreate run in two separate transactions, so the
		// first is committed before the tables are rebuilt.
		String[] sql = mContext.getString(R.string.db_update).split("\n");
		db.beginTransaction();
		try {

			execMultipleSQL(db, sql);
			db.setTransactionSuccessful();
		} catch (SQLException e) {

			Log.e("Error upgrading tables", e.toString());
			throw e;

		} finally {

			db.endTransaction();
		}

		onCreate(db);

	}

	public void updateMark(Dailymarker mark) {
		ContentValues markValues = new ContentValues();

		// Every column is written back by id; if no row has that id nothing changes and no error
		// is raised.
		markValues.put("id", mark.getId());
		markValues.put("dyear", mark.getDyear());
		markValues.put("dmonth", mark.getDmonth());
		markValues.put("dday", mark.getDday());
		String[] args = new String[] { Long.toString(mark.getId()) };

		try {

			SQLiteDatabase db = this.getWritableDatabase();
			db.update(TABLE_NAME, markValues, "id=?", args);
		} catch (SQLException e) {
			Log.e("Error writing new job", e.toString());
		}
	}

}
