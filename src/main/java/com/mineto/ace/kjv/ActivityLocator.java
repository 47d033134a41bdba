/*
 * Two lists: the book names, and the chapter numbers of the selected book. The incoming key and
 * chapter preselect and scroll both lists. Picking a book replaces the chapter list and moves
 * bookIndex, which the chapter click turns into the 2-digit key sent to the reader. Chapter counts
 * come from two resource arrays, old then new, indexed by the same 0-based book index as the name
 * list.
 */
package com.mineto.ace.kjv;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Quick locator: the books on the left, the chapters of the chosen book on the right, the current
 * book and chapter marked. Choosing a chapter opens the reader there and finishes.
 */
public class ActivityLocator extends ActionBarThemeActivity {

	private AdapterForLocatorList bookAdapter;
	private AdapterForLocatorList chapterAdapter;
	private int bookIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.locator);

		Bundle extras = getIntent().getExtras();
		// Without extras this opens on book "01", chapter 1. key is the 1-based book number, so
		// "43" gives bookIndex 42.
		String key = extras == null ? "01" : extras.getString("key", "01");
		int chapter = extras == null ? 1 : extras.getInt("chapter", 1);
		bookIndex = Integer.parseInt(key) - 1;

		ListView bookList = findViewById(R.id.list_locator_books);
		bookAdapter = new AdapterForLocatorList(this);
		bookAdapter.setResourceId(android.R.layout.simple_list_item_1);
		bookAdapter.setContentList(Utils.getBookNameList(this));
		bookAdapter.getSelectedList().add(bookIndex);
		bookList.setAdapter(bookAdapter);
		bookList.setSelection(bookIndex);

		final ListView chapterList = findViewById(R.id.list_locator_chapters);
		chapterAdapter = new AdapterForLocatorList(this);
		chapterAdapter.setResourceId(android.R.layout.simple_list_item_1);
		chapterAdapter.setContentList(chapters(bookIndex));
		// Adapter positions are 0-based, so chapter 3 marks position 2.
		chapterAdapter.getSelectedList().add(chapter - 1);
		chapterList.setAdapter(chapterAdapter);
		chapterList.setSelection(chapter - 1);

		bookList.setOnItemClickListener((parent, view, position, id) -> {
			bookIndex = position;
			// Only one book stays marked: the old mark is cleared before the new one is added.
			bookAdapter.getSelectedList().clear();
			bookAdapter.getSelectedList().add(position);
			bookAdapter.notifyDataSetChanged();
			chapterAdapter.setContentList(chapters(position));
			chapterAdapter.notifyDataSetChanged();
			chapterList.setSelection(0);
		});

		chapterList.setOnItemClickListener((parent, view, position, id) -> {
			Intent intent = new Intent(getApplicationContext(), ActivityMain.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			Bundle b = new Bundle();
			// Pads to two digits: index 4 gives "05", index 42 gives "43".
			b.putString("key", (bookIndex < 9 ? "0" : "") + (bookIndex + 1));
			b.putInt("chapter", position + 1);
			b.putInt("subchapter", 1);
			intent.putExtras(b);
			startActivity(intent);
			finish();
		});
	}

	/** "1" to the chapter count of the 0-based book index. */
	private List<String> chapters(int index) {
		Resources res = getResources();
		int[] oldCounts = res.getIntArray(R.array.old_volumes_chapterCnt);
		// With N old books, index N is the first entry of the new array.
		int count = index < oldCounts.length ? oldCounts[index]
				: res.getIntArray(R.array.new_volumes_chapter_count)[index - oldCounts.length];
		List<String> list = new ArrayList<>();
		for (int i = 1; i <= count; i++) {
			list.add("" + i);
		}
		return list;
	}
}
