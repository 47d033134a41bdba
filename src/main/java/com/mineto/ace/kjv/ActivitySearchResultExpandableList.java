/*
 * Shows search results passed in from another activity as an expandable list. It reads the result
 * strings, their keys, the search target and the text size from the launching intent. It combines
 * these with the red-letter setting from shared preferences to configure an adapter, then attaches
 * that adapter to the list and puts the result count in the action bar title.
 */
package com.mineto.ace.kjv;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ListView;

import androidx.appcompat.view.ActionMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ActivitySearchResultExpandableList extends ActionBarThemeActivity implements AdapterView.OnItemClickListener {
	private ExpandableListView mListView = null;
	private Adapter4SearchResultExpandableList adapter;
	protected static final String TAG = "ActivitySearchResult";
	private List<String> contents;
	private int textsize;
	private ArrayList<String> booknames;
	private String search_target = "";
	private ActionMode actionMode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_result_expandable_list);
		booknames = new ArrayList<>();
		booknames.addAll(Arrays.asList(getResources().getStringArray(R.array.old_volumes)));
		booknames.addAll(Arrays.asList(getResources().getStringArray(R.array.new_volumes)));
		// The placeholder at index 0 shifts the names so that book number n sits at index n.
		booknames.add(0,"Book_Names");
		Intent intent = getIntent();
		// Text size defaults to 22 when the launcher sends none. The other extras have no default,
		// and the size of contents is read below for the title.
		textsize = intent.getIntExtra("listTextSize", 22);
		contents = intent.getStringArrayListExtra("search_results");
		search_target = intent.getStringExtra("search_target");
		SharedPreferences prefs = getSharedPreferences(getString(R.string.preference_name), Context.MODE_PRIVATE);
		final boolean showRedLetter = prefs.getBoolean("show_red_letter", true);
		adapter = new Adapter4SearchResultExpandableList(ActivitySearchResultExpandableList.this, search_target);
		final ArrayList<Integer> relativeKeys = intent.getIntegerArrayListExtra("SEARCH_RESULT_KEYS");
		Log.d(TAG,"relativeKeys "+relativeKeys.toString());
		// Keys are set before the red-letter map is built from the same list, and the adapter is
		// fully configured before setAdapter attaches it.
		adapter.setKeys(relativeKeys);
		adapter.setShowRedLetter(showRedLetter);
		Log.d("adapter.showRedLetter",""+adapter.isShowRedLetter());
		if (adapter.isShowRedLetter()) {
			adapter.populateRedLetterMapForVolumeBookVerse(ActivitySearchResultExpandableList.this,relativeKeys);
		}
		adapter.setContentList(contents);
		adapter.setResourceId(R.layout.select_group_text);
		adapter.setTextSize(textsize);
		getListView().requestFocus();
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		getListView().setFastScrollEnabled(true);
		// The title counts the result strings: 7 results give 7 followed by the matching-verses
		// text.
		String title = contents.size() + " " + getString(R.string.title_matching_verses);
		getSupportActionBar().setTitle(title);
		getListView().setAdapter(adapter);
		getListView().setOnItemClickListener(this);
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Returning true consumes the long press, so nothing else reacts to it.
				return true;
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}

    /**
     * The list is looked up once by the platform list id and cached in mListView for later calls.
     */
    protected ExpandableListView getListView() {
		if (mListView == null) {
			mListView = findViewById(android.R.id.list);
		}
		return mListView;
	}
}
