/*
 * Shows every stored bookmark in a single-choice list, sorted by Bookmark's own ordering. A tap
 * opens a contextual action mode whose items either open the reader at that verse or start the
 * edit screen for a result. bindListView reloads from BookmarkDataHelper and rebuilds the rows, so
 * bookmarkList and the adapter rows share indices and a list position picks the same Bookmark in
 * both. selectedPosition and actionMode are shared by the click listener and the callback. An edit
 * result with INTENT_IS_UPDATED true triggers a reload, and the helper is closed in onDestroy.
 */
package com.mineto.ace.kjv;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.view.ActionMode;

import com.mineto.ace.kjv.bookmark.Bookmark;
import com.mineto.ace.kjv.bookmark.BookmarkDataHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the stored bookmarks in Bookmark order. Tapping one offers locate and edit.
 */
public class ActivityBookMarkList extends ActionBarThemeActivity {

	/**
	 * Request code matched in onActivityResult, so the list reloads only after the edit screen
	 * returns.
	 */
	static final int requestCodeBookmarkEdit = 1;
	private BookmarkDataHelper dbHelper;
	List<Bookmark> bookmarkList;
	ListView listview;
	/**
	 * Stays -1 until a row is tapped; onActionItemClicked ignores items while it is negative.
	 */
	private int selectedPosition = -1;
	/**
	 * Non-null while the action mode is shown; onDestroyActionMode sets it back to null so the
	 * next tap starts a new mode.
	 */
	private ActionMode actionMode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bookmark_list);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.title_bookmark_list);

		dbHelper = new BookmarkDataHelper(this);
		listview = findViewById(R.id.list_bookmarks);
		listview.setEmptyView(findViewById(R.id.emptyElement4Bookmark));
		listview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// A tap starts the action mode only if none is open; otherwise it just retitles the open
		// one for the newly chosen row.
		listview.setOnItemClickListener((parent, view, position, id) -> {
			selectedPosition = position;
			if (null == actionMode) {
				actionMode = startSupportActionMode(actionModeCallback);
			}
			Bookmark mark = bookmarkList.get(position);
			actionMode.setTitle(getVolumeName(mark) + " " + mark.getChapter() + ":" + mark.getSubchapter());
		});
		bindListView();
	}

	/**
	 * The stored volume is "<key> <name>", as "05 Deuteronomy"; this gives the name.
	 */
	private static String getVolumeName(Bookmark mark) {
		// Key "05" with volume "05 Deuteronomy" cuts two characters, leaving " Deuteronomy", and
		// trim drops the space.
		return mark.getVolume().substring(mark.getKey().length()).trim();
	}

	/**
	 * Rows read like the favorites: "Book chapter:verse text", the text ending with its tags.
	 */
	void bindListView() {
		// The whole list is replaced each time, so its positions stay in step with the adapter
		// rows built below.
		bookmarkList = dbHelper.getAllBookmarks();
		// The query returns id order, so this sort is what gives the screen its order.
		Collections.sort(bookmarkList);
		List<String> rows = new ArrayList<>(bookmarkList.size());
		for (Bookmark mark : bookmarkList) {
			rows.add(getVolumeName(mark) + " " + mark.getChapter() + ":" + mark.getSubchapter() + " " + mark.getContent());
		}
		// Drops the old checked position so it does not mark a different row after a reload.
		listview.clearChoices();
		listview.setAdapter(new ArrayAdapter<>(this, R.layout.select_text, rows));
	}

	final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(R.menu.context_menu_bookmark_list, menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returns false because the menu never changes while the mode is open.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			// Guards against items being chosen before any row was tapped.
			if (selectedPosition < 0) return true;
			final Bookmark mark = bookmarkList.get(selectedPosition);
			final int itemId = item.getItemId();
			if (itemId == R.id.context_menu_bookmark_locate) {
				// opens the reader as ActivityFavorite's locate does
				Intent goToVerseInTextIntent = new Intent(getApplicationContext(), ActivityMain.class);
				// CLEAR_TOP with SINGLE_TOP brings an existing reader forward with these extras
				// instead of stacking a new one.
				goToVerseInTextIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				Bundle b = new Bundle();
				b.putString("key", mark.getKey());
				b.putInt("chapter", mark.getChapter());
				b.putInt("subchapter", mark.getSubchapter());
				goToVerseInTextIntent.putExtras(b);

				startActivity(goToVerseInTextIntent);
				// Finishing here as well means back from the reader does not return to this list.
				finish();
			} else if (itemId == R.id.context_menu_bookmark_edit) {
				// the edit screen finds the location at the start of the text, and the tags
				// after its three-space separator
				Intent intent = new Intent(ActivityBookMarkList.this, ActivityBookMarkEdit.class);
				intent.putExtra(Consts.INTENT_BOOKMARK_EDIT_ID, mark.getId());
				// Chapter 6, verse 4 and content "text   tags" give "6:4 text   tags".
				intent.putExtra(Consts.INTENT_BOOKMARK_EDIT_TEXT_WITH_LOCATION,
						mark.getChapter() + ":" + mark.getSubchapter() + " " + mark.getContent());
				intent.putExtra(Consts.INTENT_BOOKMARK_EDIT_VOLUME_NAME, getVolumeName(mark));
				intent.putExtra(Consts.INTENT_BOOKMARK_EDIT_VOLUME_KEY, mark.getKey());
				startActivityForResult(intent, requestCodeBookmarkEdit);
				// Ending the mode runs onDestroyActionMode, which clears actionMode.
				mode.finish();
			}
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			actionMode = null;
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// data is null when the edit screen finishes without a result intent, so that case is
		// checked before reading the flag.
		if (requestCode == requestCodeBookmarkEdit && data != null
				&& data.getBooleanExtra(Consts.INTENT_IS_UPDATED, false)) {
			bindListView();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		if (dbHelper != null) {
			// Close errors are ignored so that super.onDestroy always runs.
			try { dbHelper.close(); } catch (Exception e) {}
		}
		super.onDestroy();
	}
}
