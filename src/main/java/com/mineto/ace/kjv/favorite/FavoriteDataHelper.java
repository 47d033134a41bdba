/*
 * Stores saved verse favorites in a SQLite table and maps its rows to Favorite objects. Every
 * query goes through FavoriteCursor.Factory, so rows come back as FavoriteCursor, whose getters
 * read columns by name. copyFavoriteFromCursor then turns the current row into a Favorite,
 * resolving the volume code to a display name from the book list built at construction. Query
 * helpers return cursors already moved to the first row, and the public list and count methods
 * walk them and close them. The paged getAllFavorites also writes the shared count, limit, offset
 * and startVolume fields.
 */
package com.mineto.ace.kjv.favorite;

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

public class FavoriteDataHelper extends SQLiteOpenHelper {

	/**
	 * Cursor whose getters look up each column by name on every call, so they work for any query
	 * that selects that column and throw IllegalArgumentException when it is absent.
	 */
	public static class FavoriteCursor extends SQLiteCursor {

		static class Factory implements SQLiteDatabase.CursorFactory {
			public Cursor newCursor(SQLiteDatabase db,
					SQLiteCursorDriver masterQuery, String editTable,
					SQLiteQuery query) {
				return new FavoriteCursor(db, masterQuery, editTable, query);
			}
		}

		public FavoriteCursor(SQLiteDatabase db, SQLiteCursorDriver driver,
				String editTable, SQLiteQuery query) {
			super(db, driver, editTable, query);
		}

		public int getFavoriteChapter() {
			return getInt(getColumnIndexOrThrow("chapter"));
		}

		public long getFavoriteid() {
			return getLong(getColumnIndexOrThrow("id"));
		}

		public int getFavoriteSubChapter() {
			return getInt(getColumnIndexOrThrow("subchapter"));
		}
		
		public String getFavoriteContent() {
			// The saved text lives in the tags column.
			return getString(getColumnIndexOrThrow("tags"));
		}
		public String getFavoriteVolume() {
			return getString(getColumnIndexOrThrow("volume"));
		}

		public int getQueryCount() {
			// Reads the cnt alias that the count(*) queries give their result.
			return getInt(getColumnIndexOrThrow("cnt"));
		}
	}

	/**
	 * Total of matching rows, set by the paged getAllFavorites from its count query and left
	 * unchanged by the other methods.
	 */
	public int count = 0;
	public static final String TABLE_NAME = "BibleFavorites";
	private int limit = 20;
	private int offset = 0;
	private int startVolume = 0;

	public FavoriteDataHelper(Context context) {
		// The database file is named after the table, at schema version 1; raising the version
		// runs onUpgrade.
		super(context, TABLE_NAME, null,
				1);
		initBibleVolumeStrings(context);
	}

	public FavoriteDataHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
		initBibleVolumeStrings(context);
	}

	List<String> bookNames = new ArrayList<String>();

	/**
	 * Fills bookNames with the old volume names followed by the new ones, so list index equals
	 * volume number minus one; clearing first keeps a second call from doubling the list.
	 */
	private List<String> initBibleVolumeStrings(Context context) {
		bookNames.clear();
		String[] volumeStrings = context.getResources().getStringArray(
				R.array.old_volumes);
		for (String volume : volumeStrings) {
			bookNames.add(volume);
		}
		volumeStrings = context.getResources().getStringArray(
				R.array.new_volumes);
		for (String volume : volumeStrings) {
			bookNames.add(volume);
		}
		return bookNames;
	}

	public synchronized void close() {
		super.close();
	}

	private Favorite copyFavoriteFromCursor(FavoriteCursor c) {
		Favorite favorite = new Favorite();
		favorite.setId(c.getFavoriteid());
		favorite.setVolume(c.getFavoriteVolume());
		// Volume text is parsed as a 1-based book number: "05" parses to 5 and selects bookNames
		// index 4. A non-numeric volume throws NumberFormatException, and a number beyond the list
		// throws IndexOutOfBoundsException.
		favorite.setVolumeName(bookNames.get(Integer.parseInt(favorite.getVolume()) - 1));
		favorite.setChapter(c.getFavoriteChapter());
		favorite.setSubchapter(c.getFavoriteSubChapter());
		favorite.setContent(c.getFavoriteContent());
		return (favorite);
	}

	public void delete(long rowId) {
		String[] args = { Long.toString(rowId) };
		// SQL errors are logged and swallowed, so a caller cannot tell whether a row was removed.
		try {
			getWritableDatabase().delete(TABLE_NAME,
					"id=?", args);
		} catch (SQLException e) {
			Log.e("Error deleteing job", e.toString());
		}
	}
	public void delete4SQL(long rowId) {
		// Locale.ENGLISH keeps the formatted id in ASCII digits whatever the device locale.
		String sql = String.format(Locale.ENGLISH,
				"DELETE FROM BibleFavorites WHERE id = '%d' ", rowId);
		try {
			getWritableDatabase().execSQL(sql);
		} catch (SQLException e) {
			Log.e("Error deleteing job", e.toString());
		}
	}
	
	public void deleteAll( ) {
		// WHERE 1 = 1 matches every row, so this empties the table.
		String sql = String.format(
				"DELETE FROM BibleFavorites WHERE 1 = 1 ");
		try {
			getWritableDatabase().execSQL(sql);
		} catch (SQLException e) {
			Log.e("Error deleteing job", e.toString());
		}
	}

	private void execMultipleSQL(SQLiteDatabase db, String[] sql) {
		// Blank pieces are skipped, so a trailing separator in a script does not run an empty
		// statement.
		for (String s : sql)
			if (s.trim().length() > 0)
				db.execSQL(s);
	}

	public List<Favorite> getAllFavorites() {
		List<Favorite> favorites = new ArrayList<Favorite>();

		FavoriteCursor c = getFavoriteCursor();

		// Rows come ordered by volume and chapter only, so verses within one chapter have no
		// guaranteed order.
		for (int i = 0; i < c.getCount(); i++) {
			c.moveToPosition(i);
			favorites.add(copyFavoriteFromCursor(c));
		}
		try {
			c.close();
		} catch (Exception e) {
		}
		return (favorites);
	}

	public void delete(String volume, String chapter, String subchapter) {
		Favorite example = new Favorite();
		example.setVolume(volume);
		// Chapter and subchapter must be numeric strings; parseInt throws otherwise. Every stored
		// row for the verse is deleted by id, duplicates included.
		example.setChapter(Integer.parseInt(chapter));
		example.setSubchapter(Integer.parseInt(subchapter));
		List<Favorite> favorites = getFavoriteList4Example(example);
		if (favorites.size() > 0) {
			for (Favorite favorite : favorites) {
				delete(favorite.getId());
			}
		}

	}

	public boolean isFavorite(String volume, String chapter, String subchapter) {
		int cnt = 0;
		String wh = " 0=0 ";
		String volumeWh = " and volume = ?";
		String chapterWh = " and chapter = ?";
		String subchapterWh = " and subChapter = ?";

		wh = wh + volumeWh + chapterWh + subchapterWh;

		String sql = "SELECT count(*) as cnt  " + " FROM "
				+ TABLE_NAME + "  " + " WHERE " + wh;
		// Values are bound as text, as the quoted literals were before
		String[] args = { String.valueOf(volume), String.valueOf(chapter),
				String.valueOf(subchapter) };
		// The count query yields one row; the loop keeps its cnt, so a result above zero means at
		// least one row for this verse exists.
		FavoriteCursor c = (FavoriteCursor) getReadableDatabase()
				.rawQueryWithFactory(new FavoriteCursor.Factory(), sql, args,
						null);
		c.moveToFirst();
		for (int i = 0; i < c.getCount(); i++) {
			c.moveToPosition(i);
			cnt = c.getQueryCount();
		}
		try {
			c.close();
		} catch (Exception e) {
		}
		return cnt > 0;
	}

	public int getAllFavoritesCount() {
		int cnt = 0;
		String wh = " 0=0 ";

		String sql = "SELECT count(*) as cnt  " + " FROM "
				+ TABLE_NAME + "  " + " WHERE " + wh;
		FavoriteCursor c = (FavoriteCursor) getReadableDatabase()
				.rawQueryWithFactory(new FavoriteCursor.Factory(), sql, null,
						null);
		c.moveToFirst();
		for (int i = 0; i < c.getCount(); i++) {
			c.moveToPosition(i);
			cnt = c.getQueryCount();
		}
		try {
			c.close();
		} catch (Exception e) {
		}
		return (cnt);
	}

	public List<Favorite> getAllFavorites(int volume, int limit, int offset) {
		FavoriteCursor c;
		// The arguments are copied into fields before the queries. count then holds the total of
		// all rows from the start volume on, independent of limit and offset, so a caller can work
		// out how many pages there are.
		startVolume = volume;
		this.limit = limit;
		this.offset = offset;

		// get count
		c = getFavoriteCursorCount(volume, limit, offset);

		for (int i = 0; i < c.getCount(); i++) {
			c.moveToPosition(i);
			count = c.getQueryCount();
		}

		try {
			c.close();
		} catch (Exception e) {
		}

		// get data
		List<Favorite> favorites = new ArrayList<Favorite>();
		// Example: volume 3, limit 20, offset 40 reads rows 41 to 60 of those with volume >= '03',
		// sorted by volume, chapter and subchapter.
		c = getFavoriteCursor(startVolume, this.limit, this.offset);

		for (int i = 0; i < c.getCount(); i++) {
			c.moveToPosition(i);
			favorites.add(copyFavoriteFromCursor(c));
		}
		try {
			c.close();
		} catch (Exception e) {
		}
		return (favorites);
	}

	/**
	 * The returned cursor is open and already on its first row; the caller must close it.
	 */
	private FavoriteCursor getFavoriteCursor() {
		String sql = "SELECT id, volume, chapter, subChapter, tags  "
				+ " FROM " + TABLE_NAME + "  " + " WHERE  0=0  "
				+ "  ORDER BY " + "volume" + ", "
				+ "chapter";

		FavoriteCursor c = (FavoriteCursor) getReadableDatabase()
				.rawQueryWithFactory(new FavoriteCursor.Factory(), sql, null,
						null);
		c.moveToFirst();
		return (c);
	}

	private FavoriteCursor getFavoriteCursor(int volume, int limit, int offset) {
		int page = limit;
		String wh = " 0=0 ";
		// volumes are stored as two-digit text, so pad single digits
		String volumeWh = " and " + "volume"
				+ " >= '"
				+ (volume > 9 ? volume : "0" + volume)
				+ "'";

		wh = wh + volumeWh;

		// An offset of zero or less leaves out the OFFSET clause, so reading starts at the first
		// matching row.
		String sql = "SELECT id, volume, chapter, subChapter, tags  "
				+ " FROM " + TABLE_NAME + "  " + " WHERE "
				+ wh + " ORDER BY " + "volume" + ", "
				+ "chapter" + ", " + "subChapter"
				+ "  LIMIT " + page + (offset > 0 ? " OFFSET " + offset : "");

		FavoriteCursor c = (FavoriteCursor) getReadableDatabase()
				.rawQueryWithFactory(new FavoriteCursor.Factory(), sql, null,
						null);
		c.moveToFirst();
		return (c);
	}

	private FavoriteCursor getFavoriteCursorCount(int volume, int limit,
			int offset) {
		String wh = " 0=0 ";
		// Uses the same volume filter as getFavoriteCursor, so the total matches the rows being
		// paged.
		String volumeWh = " and " + "volume"
				+ " >= '"
				+ (volume > 9 ? volume : "0" + volume)
				+ "'";

		wh = wh + volumeWh;

		String sql = "SELECT count(*) as cnt  " + " FROM "
				+ TABLE_NAME + "  " + " WHERE " + wh;
		FavoriteCursor c = (FavoriteCursor) getReadableDatabase()
				.rawQueryWithFactory(new FavoriteCursor.Factory(), sql, null,
						null);
		c.moveToFirst();
		return (c);
	}

	public List<Favorite> getFavoriteList4Example(Favorite example) {

		List<Favorite> favorites = new ArrayList<Favorite>();

		FavoriteCursor c = getFavoriteQueryCursor(example);

		for (int i = 0; i < c.getCount(); i++) {
			c.moveToPosition(i);
			favorites.add(copyFavoriteFromCursor(c));
		}
		try {
			c.close();
		} catch (Exception e) {
		}
		return (favorites);
	}

	private FavoriteCursor getFavoriteQueryCursor(Favorite example) {
		String wh = " 0=0 ";
		String volume = example.getVolume();
		int chapter = example.getChapter();
		int subchapter = example.getSubchapter();
		String volumeWh = " and volume = ?";
		// Volume is bound as a parameter, while chapter and subchapter, being ints, are written
		// into the SQL text.
		String chapterWh = " and chapter = " + chapter + "";
		String subchapterWh = " and subchapter = " + subchapter + "";
		wh = wh + volumeWh + chapterWh + subchapterWh;
		String sql = "SELECT id, volume, chapter, subChapter, tags  "
				+ " FROM " + TABLE_NAME + "  " + " WHERE "
				+ wh + " ORDER BY volume  ";

		FavoriteCursor c = (FavoriteCursor) getReadableDatabase()
				.rawQueryWithFactory(new FavoriteCursor.Factory(), sql,
						new String[] { String.valueOf(volume) }, null);
		c.moveToFirst();
		return (c);
	}

	/**
	 * Both accessors synchronize on this helper, so concurrent callers open the database one at a
	 * time.
	 */
	public synchronized SQLiteDatabase getReadableDatabase() {
		return (super.getReadableDatabase());
	}

	public synchronized SQLiteDatabase getWritableDatabase() {
		return (super.getWritableDatabase());
	}

	public void insertTask(Favorite favorite) {
		long rowId = insertTask(favorite.getVolume(), favorite.getChapter(),
				favorite.getSubchapter(), favorite.getContent());
		// Copies the new row id back, or -1 when the insert failed.
		favorite.setId(rowId);
	}

	public long insertTask(String volume, long chapter, long subchapter,
			String content) {
		ContentValues cv = new ContentValues();
		cv.put("volume", volume);
		cv.put("chapter", chapter);
		cv.put("subchapter", subchapter);
		cv.put("tags", content);

		try {
			// Returns the new row id; -1 comes back both from insert's own failure result and from
			// a caught SQLException.
			return (getWritableDatabase().insert(TABLE_NAME,
					null, cv));
		} catch (SQLException e) {
			Log.e("Error writing new job", e.toString());

			return (-1);
		}

	}

	public void onCreate(SQLiteDatabase db) {
		// The statement contains no ### separator, so split yields a single statement.
		String[] sql = "CREATE TABLE BibleFavorites ( id INTEGER PRIMARY KEY\tAUTOINCREMENT, volume TEXT, chapter INTEGER, subchapter INTEGER, tags TEXT)"
				.split("###");
		Log.e(" sql length ", "" + sql.length);

		// If the statement fails, the transaction ends without being marked successful, so it
		// rolls back, and the exception is rethrown.
		db.beginTransaction();
		try {
			execMultipleSQL(db, sql);
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			Log.e("Error creating tables ", e.toString());
			throw e;
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);

	}

	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w("db onupdate",
				"Upgrading database from version " + oldVersion + " to "
						+ newVersion + ", which will destroy all old data");
		// Dropping and recreating the table discards every saved favorite whenever the version is
		// raised.
		String[] sql = "DROP TABLE IF EXISTS BibleFavorites".split("\n");
		db.beginTransaction();
		try {
			execMultipleSQL(db, sql);
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			Log.e("Error upgrading tables ", e.toString());
			throw e;
		} finally {
			db.endTransaction();
		}
		onCreate(db);
	}

	public void updateFavorite(Favorite favorite) {
		ContentValues cv = new ContentValues();
		// The whole row is rewritten by id; the id column gets its own value back, and a Favorite
		// whose id has no row changes nothing.
		cv.put("id", favorite.getId());
		cv.put("volume", favorite.getVolume());
		cv.put("chapter", favorite.getChapter());
		cv.put("subchapter", favorite.getSubchapter());
		cv.put("tags", favorite.getContent());

		String[] args = { Long.toString(favorite.getId()) };

		try {
			getWritableDatabase().update(TABLE_NAME, cv,
					"id=?", args);
		} catch (SQLException e) {
			Log.e("Error writing new job", e.toString());
		}
	}
}
