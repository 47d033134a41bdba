/*
 * Keeps Bible verses in a SQLite table and answers full-text searches over them through an FTS4
 * index. tableverse holds the rows. tablefts is declared with content="tableverse", so it stores
 * only the index and reads column values back from tableverse; inserts into tableverse do not
 * update it, so populateFTS must run after verses are loaded. getWordMatches clamps the result
 * limit from preferences and passes a MATCH clause to query, which turns the rows into Bookmark
 * objects. Each write method runs its statements inside one transaction.
 */
package com.mineto.ace.kjv.search;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Log;

import com.mineto.ace.kjv.ActionBarThemeActivity;
import com.mineto.ace.kjv.R;
import com.mineto.ace.kjv.bookmark.Bookmark;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

public class SearchDbHelper extends SQLiteOpenHelper {

	final static String TAG = "SearchDbHelper";

	String createTableVerseSQL = " CREATE TABLE if not exists tableverse ("//
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT," //
			+ "book INTEGER NOT NULL," //
			+ "bookname TEXT NOT NULL," //
			+ "chapter INTEGER ," //
			+ "subchapter INTEGER L," //
			+ "verse TEXT NOT NULL)";

	String createFtsSQL = "CREATE VIRTUAL TABLE tablefts using fts4(content=\"tableverse\", "
			+ "_id INTEGER, " + "book INTEGER, "
			+ "bookname TEXT,"
			+ "chapter INTEGER, " + "subchapter"
			+ " INTEGER, " + "verse TEXT)";

	String populdateFTS2 = " INSERT INTO tablefts "
			+ " SELECT _id, book, bookname,chapter, subchapter, verse FROM tableverse;";
	// for external content
	String populdateFTS = "INSERT INTO tablefts(tablefts) VALUES('rebuild')";

	/* DB_DELETE_TABLE_VERSE */
	String deleteTableVerseSQL = "delete from tableverse";
	String deleteTableFTSSQL = "delete  from tablefts";

	/**
	 * Kept as the activity type so getWordMatches can read its preferences and string resources.
	 */
	private final ActionBarThemeActivity mContext;

	public SearchDbHelper(ActionBarThemeActivity context, String dbName, SQLiteDatabase.CursorFactory factory) {
		// Version 1 is passed to the base class, so onCreate runs when the database file is first
		// created.
		super(context, dbName, factory, 1);
		mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createTablesOnCreate(db);
	}

	// execute each non-blank SQL statement of the array
	private void execMultipleSQL(SQLiteDatabase db, String[] sqls) {
		for (String s : sqls)
			if (s.trim().length() > 0)
				db.execSQL(s);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Empties both tables, FTS first and then tableverse, in one transaction; the tables
	 * themselves remain, so new verses can be loaded without recreating them.
	 */
	public void deleteTables() {
		SQLiteDatabase db = getWritableDatabase();
		String[] multiSQLs = new String[] {deleteTableFTSSQL,
				deleteTableVerseSQL };
		db.beginTransaction();
		try {
			execMultipleSQL(db, multiSQLs);
			db.setTransactionSuccessful();
			Log.e("table verse created! ", createTableVerseSQL);
		} catch (SQLException e) {
			Log.e("Error creating tables", e.toString());
			// Rethrown after logging; endTransaction in finally then rolls back, because
			// setTransactionSuccessful was never reached.
			throw e;
		} finally {
			db.endTransaction();
		}
	}

	public void recreateTables(SQLiteDatabase db) {
		createTablesOnCreate(db);
	}

	/* DB_CREATE_TABLE_VERSE */
	public void createTablesOnCreate(SQLiteDatabase db) {
		String[] multiSQLs = new String[] {createTableVerseSQL,
				createFtsSQL };
		db.beginTransaction();
		try {
			execMultipleSQL(db, multiSQLs);
			db.setTransactionSuccessful();
			Log.e("table verse created! ", createTableVerseSQL);
		} catch (SQLException e) {
			Log.e("Error creating tables", e.toString());
			throw e;
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * matchQuery is bound as an argument to MATCH, while volume_start and volume_end are joined
	 * into the SQL as integers to form an inclusive book range.
	 */
	public List<Bookmark> getWordMatches(String matchQuery, int volume_start,
			int volume_end) {
		SharedPreferences prefs = mContext.getSharedPreferences(mContext.getString(R.string.preference_name), Context.MODE_PRIVATE);
		String maxSearchResultsStr = prefs.getString("pref_max_search_results", "500");
		// The preference is stored as a string; a value that is not a whole number makes parseInt
		// throw NumberFormatException.
		int maxSearchResults = Integer.parseInt(maxSearchResultsStr);
		// Clamps the limit to 50..999: "20" becomes 50, "5000" becomes 999, and "500" stays 500.
		if (maxSearchResults < 50) {
			maxSearchResults = 50;
		}
		if (maxSearchResults > 999) {
			maxSearchResults = 999;
		}
		String limitation = "" + maxSearchResults;
		String selection = " "
				+ "verse"
				+ " "
				+ " MATCH ?"
				+ " and book >= "
				+ volume_start
				+ " and book <= " + volume_end;
		String[] selectionArgs = new String[] { matchQuery };
		Log.d(TAG, "selection" + selection);
		Log.d(TAG, "selectionArgs" + Arrays.toString(selectionArgs));
		return query(selection, selectionArgs, limitation);
	}

	public int selectVerseCount() {
		String[] selectionArgs = new String[] {};
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		qb.setTables("tableverse");
		String[] columns = { "count(*)" };
		// An empty selection adds no WHERE clause, so count(*) covers every row.
		String selection = "";
		Cursor cursor = qb.query(getReadableDatabase(), columns, selection,
				selectionArgs, null, null, null);

		// Returns -1 when no count could be read, which keeps it apart from a real count of 0.
		if (cursor == null) {
			return -1;
		} else if (!cursor.moveToFirst()) {
			cursor.close();
			return -1;
		}
		int verseCount = cursor.getInt(0);
		cursor.close();
		return verseCount;
	}

	/**
	 * Returns null, not an empty list, when nothing matches, so callers must check for null;
	 * limitation becomes the LIMIT clause.
	 */
	private List<Bookmark> query(String selection, String[] selectionArgs,
			String limitation) {
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables("tablefts");

		String[] columns = { "_id", "book",
				"bookname", "chapter",
				"subchapter", "verse" };
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = builder.query(db, columns, selection, selectionArgs,
				null, null, null, limitation);

		if (cursor == null) {
			return null;
		} else if (!cursor.moveToFirst()) {
			cursor.close();
			return null;
		}
		List<Bookmark> bookmarks = new ArrayList<Bookmark>();
		do {
			Bookmark bookmark = new Bookmark();
			// Columns are looked up by name, so the order of the columns array does not matter;
			// book is read as a string.
			bookmark.setId(cursor.getLong(cursor
					.getColumnIndex("_id")));
			bookmark.setVolume(cursor.getString(cursor
					.getColumnIndex("book")));
			bookmark.setVolumeName(cursor.getString(cursor
					.getColumnIndex("bookname")));
			bookmark.setChapter(cursor.getInt(cursor
					.getColumnIndex("chapter")));
			bookmark.setSubchapter(cursor.getInt(cursor
					.getColumnIndex("subchapter")));
			bookmark.setContent(cursor.getString(cursor
					.getColumnIndex("verse")));
			Log.d(TAG, bookmark.toString());
			bookmarks.add(bookmark);
		} while (cursor.moveToNext());
		cursor.close();
		return bookmarks;
	}

	/* DB_CREATE_FTS */
	public void populateFTS() {
		String[] sqls = new String[] { populdateFTS };
		SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();
		try {
			execMultipleSQL(db, sqls);
			db.setTransactionSuccessful();
			Log.e("fts table populated! ", createTableVerseSQL);
		} catch (SQLException e) {
			Log.e(TAG, e.toString());
			throw e;
		} finally {
			db.endTransaction();
		}
	}

	class WorkTask implements Callable<Integer> {
		@Override
		public Integer call() throws Exception {
			return null;
		}

	}
}
