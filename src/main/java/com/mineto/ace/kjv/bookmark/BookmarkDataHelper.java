/*
 * Stores bookmarks in one SQLite table and maps rows to Bookmark objects and back. Reads go
 * through a custom cursor factory, so each row is read by column name through BookmarkCursor and
 * copied field by field. Writes build ContentValues from a Bookmark and leave the id to the
 * database. onCreate and onUpgrade are the SQLiteOpenHelper hooks: the first creates the table on
 * first open, and the second drops and recreates it on a version change.
 */
package com.mineto.ace.kjv.bookmark;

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

import java.util.ArrayList;
import java.util.List;

/**
 * The database opens lazily: the table is made on the first getReadableDatabase or
 * getWritableDatabase call, not in the constructor.
 */
public class BookmarkDataHelper extends SQLiteOpenHelper {

	/**
	 * Accessors look columns up by name, so each works only on queries that select that column.
	 */
	public static class BookmarkCursor extends SQLiteCursor {

		/**
		 * Passed to rawQueryWithFactory so that the query returns a BookmarkCursor, which
		 * getAllBookmarks then casts.
		 */
		static class Factory implements SQLiteDatabase.CursorFactory {
			public Cursor newCursor(SQLiteDatabase db,
					SQLiteCursorDriver masterQuery, String editTable,
					SQLiteQuery query) {
				return new BookmarkCursor(db, masterQuery, editTable, query);
			}
		}

		public BookmarkCursor(SQLiteDatabase db, SQLiteCursorDriver driver,
				String editTable, SQLiteQuery query) {
			super(db, driver, editTable, query);
		}

		public long getBookmarkId() {
			return getLong(getColumnIndexOrThrow("id"));
		}

		public String getBookmarkVolume() {
			return getString(getColumnIndexOrThrow("volume"));
		}

		public int getBookmarkChapter() {
			return getInt(getColumnIndexOrThrow("chapter"));
		}

		public int getBookmarkSubChapter() {
			return getInt(getColumnIndexOrThrow("subchapter"));
		}

		public String getBookmarkContent() {
			return getString(getColumnIndexOrThrow("content"));
		}

		public long getBookmarkCreatedate() {
			return getLong(getColumnIndexOrThrow("createdate"));
		}
	}

	public static final String TABLE_NAME = "BibleBookmarks";

	public BookmarkDataHelper(Context context) {
		// The database file is named after the table. Raising the version runs onUpgrade, which
		// drops every bookmark.
		super(context, TABLE_NAME, null, 1);
	}

	/**
	 * Reads all six columns, so it needs a query that selects every one of them.
	 */
	private Bookmark copyBookmarkFromCursor(BookmarkCursor c) {
		Bookmark mark = new Bookmark();
		mark.setId(c.getBookmarkId());
		mark.setVolume(c.getBookmarkVolume());
		mark.setChapter(c.getBookmarkChapter());
		mark.setSubchapter(c.getBookmarkSubChapter());
		mark.setContent(c.getBookmarkContent());
		mark.setCreatedate(c.getBookmarkCreatedate());
		return (mark);
	}

	/**
	 * Rows come in the order they were stored; callers sort them by Bookmark's order.
	 */
	public List<Bookmark> getAllBookmarks() {
		List<Bookmark> markList = new ArrayList<Bookmark>();
		String sql = "SELECT id, volume, chapter, subchapter, content, createdate  "
				+ " FROM " + TABLE_NAME + "  ORDER BY id";
		BookmarkCursor c = (BookmarkCursor) getReadableDatabase()
				.rawQueryWithFactory(new BookmarkCursor.Factory(), sql, null,
						null);
		// Walks the rows by position up to the count, so an empty table gives an empty list.
		for (int i = 0; i < c.getCount(); i++) {
			c.moveToPosition(i);
			markList.add(copyBookmarkFromCursor(c));
		}
		// Close errors are swallowed so the list already built is still returned.
		try {
			c.close();
		} catch (Exception e) {
		}
		return (markList);
	}

	private ContentValues toContentValues(Bookmark mark) {
		// id is left out, so an insert gets a new autoincremented key and an update never changes
		// it.
		ContentValues cv = new ContentValues();
		cv.put("volume", mark.getVolume());
		cv.put("chapter", mark.getChapter());
		cv.put("subchapter", mark.getSubchapter());
		cv.put("content", mark.getContent());
		cv.put("createdate", mark.getCreatedate());
		return cv;
	}

	/**
	 * Stores the new row id on the object, or -1 if the insert failed.
	 */
	public void insertTask(Bookmark mark) {
		long rowId;
		try {
			// insert returns -1 on failure instead of throwing; the catch covers errors thrown
			// while opening the database.
			rowId = getWritableDatabase().insert(TABLE_NAME, null,
					toContentValues(mark));
		} catch (SQLException e) {
			Log.e("Error writing new bookmark", e.toString());
			rowId = -1;
		}
		mark.setId(rowId);
	}

	/**
	 * Rows are matched by id. If no row has that id, nothing changes.
	 */
	public void updateMark(Bookmark mark) {
		// The id is bound to the "?" placeholder in the where clause.
		String[] args = { Long.toString(mark.getId()) };
		try {
			getWritableDatabase().update(TABLE_NAME, toContentValues(mark),
					"id=?", args);
		} catch (SQLException e) {
			// Failures are only logged, and the caller is not told.
			Log.e("Error updating bookmark", e.toString());
		}
	}

	public void onCreate(SQLiteDatabase db) {
		// These column names must match the ones used by the cursor accessors and toContentValues.
		db.execSQL("CREATE TABLE BibleBookmarks ( id INTEGER PRIMARY KEY AUTOINCREMENT, volume TEXT, chapter INTEGER, subchapter INTEGER, content TEXT, createdate INTEGER)");
	}

	/**
	 * Drops the table and recreates it, so all saved bookmarks are lost.
	 */
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w("db onupdate", "Upgrading database from version " + oldVersion
				+ " to " + newVersion + ", which will destroy all old data");
		db.execSQL("DROP TABLE IF EXISTS BibleBookmarks");
		onCreate(db);
	}
}
