/*
 * Keys and content arrive separately: setKeys fixes which book ids become groups and in what
 * order, and setContentList buckets the lines into groupedContent on its first call. Group rows
 * show the name for the book id, read through a name list whose index 0 is a placeholder, while
 * child rows show the stored line text with no spans. Every id in keys must have an entry in
 * groupedContent, since the count, item and view methods read it unchecked. Both row kinds take
 * their colors from the activity's current theme.
 */
package com.mineto.ace.kjv;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Expandable view of search results, with one group per book id in keys. The children are that
 * book's result lines, less the book id, in their original order.
 */
public class Adapter4SearchResultExpandableList extends BaseExpandableListAdapter {

	private static final String TAG = "SearchExpandableList";
	private final ActionBarThemeActivity mainActivity;
	private final String search_target;
	private int resourceId;
	private int textSize;
	private boolean showRedLetter;
	/**
	 * Group order; every group and child lookup reads it, so setKeys must run before the list asks
	 * for counts.
	 */
	private ArrayList<Integer> keys;
	private List<String> contentList;
	/**
	 * Book id to its lines in input order; filled only by the first setContentList call.
	 */
	private Map<Integer, List<String>> groupedContent = new HashMap<Integer, List<String>>();
	/**
	 * Set after the first grouping; while true, setContentList only stores the list.
	 */
	boolean contentInitialized = false;
	private final int searchResultColor;
	private ArrayList<String> bookNames;

	public Adapter4SearchResultExpandableList(ActionBarThemeActivity mainActivity, final String search_target) {
		this.mainActivity = mainActivity;
		this.search_target = search_target;
		final SharedPreferences pref = this.mainActivity.getSharedPreferences(
				this.mainActivity.getString(R.string.preference_name), Context.MODE_PRIVATE);
		this.searchResultColor = pref.getInt("pref_font_color_search_value", Color.rgb(0xff, 0xbb, 0x33));

		bookNames = new ArrayList<String>();
		// placeholder so that book ids starting at 1 index the names directly
		bookNames.add("BookNames");
		bookNames.addAll(Arrays.asList(mainActivity.getResources().getStringArray(R.array.old_volumes)));
		bookNames.addAll(Arrays.asList(mainActivity.getResources().getStringArray(R.array.new_volumes)));
	}

	public void populateRedLetterMapForVolumeBookVerse(ActivitySearchResultExpandableList activity, ArrayList<Integer> volumeKeys) {
	}

	@Override
	public int getGroupCount() {
		return keys.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Example: keys [40, 43] at position 1 counts the lines grouped under id 43.
		return groupedContent.get(keys.get(groupPosition)).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groupedContent.get(keys.get(groupPosition));
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return groupedContent.get(keys.get(groupPosition)).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Example: group 2, child 15 gives 20015; ids stay distinct while each group holds fewer
		// than 10000 children.
		return groupPosition * 10000 + childPosition;
	}

	@Override
	public boolean hasStableIds() {
		// Ids come from positions, so they stay stable only while keys and groupedContent are
		// unchanged.
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			try {
				// Group rows use the configurable layout, while child rows always use select_text.
				convertView = inflater.inflate(resourceId, parent, false);
			} catch (Exception ex2) {
			}
		}

		// The layout root must itself be a TextView for this cast.
		TextView textView = (TextView) convertView;
		textView.setCompoundDrawables(null, null, null, null);
		textView.setTextSize(textSize);

		if (mainActivity.currentTheme == R.style.Theme_AppCompat) {
			textView.setBackgroundColor(Consts.RGB_BLACK_222);
			textView.setTextColor(Consts.RGB_GRAY_EEE);
		} else {
			textView.setBackgroundColor(Consts.RGB_GRAY_EEE);
			textView.setTextColor(Consts.RGB_BLACK_222);
		}

		Integer key = keys.get(groupPosition);
		// The book id indexes the names directly, so id 1 gives the first old-volume name.
		textView.setText(bookNames.get(key));
		return textView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			try {
				convertView = inflater.inflate(R.layout.select_text, parent, false);
			} catch (Exception ex2) {
			}
		}

		TextView textView = (TextView) convertView;
		textView.setCompoundDrawables(null, null, null, null);
		textView.setTextSize(textSize);

		if (mainActivity.currentTheme == R.style.Theme_AppCompat) {
			textView.setBackgroundColor(Consts.RGB_BLACK_222);
			textView.setTextColor(Consts.RGB_GRAY_EEE);
		} else {
			textView.setBackgroundColor(Consts.RGB_GRAY_EEE);
			textView.setTextColor(Consts.RGB_BLACK_222);
		}

		Integer key = keys.get(groupPosition);
		String content = groupedContent.get(key).get(childPosition);
		// Set as plain text, with no search or red-letter spans.
		textView.setText(content);
		return textView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	public void setContentList(List<String> adapterContent) {

		Log.d(TAG, "setContentList");
		this.contentList = adapterContent;
		// Grouping runs only on the first call. Later calls replace contentList but leave the
		// groups unchanged. Each line must start with a numeric book id followed by a space, or
		// parsing throws; the group's row keeps the rest of the line.
		if (!this.contentInitialized) {

			// group the lines by their leading book id
			for (String line : adapterContent) {
				Log.d(TAG, line);
				// Example: "43 3:16  For God" gives id 43 and the child row "3:16  For God".
				String[] split = line.split(" ", 2);
				Integer bookId = Integer.parseInt(split[0]);
				String words = split[1];
				if (groupedContent.containsKey(bookId)) {
					groupedContent.get(bookId).add(words);
				} else {
					List<String> lines = new ArrayList<String>();
					lines.add(words);
					groupedContent.put(bookId, lines);
				}
			}
			this.contentInitialized = true;
		}
	}

	public List<String> getContentList() {
		return this.contentList;
	}

	public void setResourceId(int resourceId) {
		this.resourceId = resourceId;
	}

	public int getResourceId() {
		return this.resourceId;
	}

	public void setTextSize(int textSize) {
		this.textSize = textSize;
	}

	public int getTextSize() {
		return this.textSize;
	}

	public boolean isShowRedLetter() {
		return showRedLetter;
	}

	public void setShowRedLetter(boolean showRedLetter) {
		this.showRedLetter = showRedLetter;
	}

	public void setKeys(ArrayList<Integer> keys) {
		this.keys = keys;
	}

	public ArrayList<Integer> getKeys() {
		return this.keys;
	}

}
