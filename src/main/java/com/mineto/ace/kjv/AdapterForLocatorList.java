/*
 * Shows plain text rows inside a configurable layout, tinting rows whose positions are in the
 * selected list. It applies no spans. It rereads the text size from shared preferences for every
 * row it binds.
 */
package com.mineto.ace.kjv;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class AdapterForLocatorList extends BaseAdapter {

	/**
	 * Layout for new rows; it must contain a TextView with id android.R.id.text1.
	 */
	private int resourceId;

	public String key;

	public String getKey() {
		return this.key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	protected List<String> contentList = new ArrayList<String>();

	private List<Integer> selectedList = new ArrayList<Integer>();

	protected final ActionBarThemeActivity mainActivity;

	public AdapterForLocatorList(ActionBarThemeActivity mainActivity) {
		this.mainActivity = mainActivity;
	}

	public List<String> getContentList() {
		return contentList;
	}

	@Override
	public int getCount() {
		return contentList.size();
	}

	@Override
	public Object getItem(int position) {
		return this.contentList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Identical lines share an id, since the id is the text's hash.
		return this.contentList.get(position).hashCode();
	}

	public int getResourceId() {
		return resourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			final LayoutInflater inflater = (LayoutInflater) this.mainActivity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (inflater != null) {
				convertView = inflater.inflate(resourceId, parent, false);
			}
		}

		CharSequence text = this.contentList.get(position);

		// Recycled rows keep the layout they were inflated with, so changing resourceId affects
		// only newly inflated rows.
		TextView textView = convertView.findViewById(android.R.id.text1);

		SharedPreferences pref = mainActivity.getSharedPreferences(this.mainActivity.getString(R.string.preference_name),
				Context.MODE_PRIVATE);
		// Read on every bind, so a changed "listTextSize" value shows on the next bind; 22 when
		// unset.
		int textSize = pref.getInt("listTextSize", 22);

		textView.setTextSize(textSize);

		textView.setCompoundDrawables(null, null, null, null);
		if (mainActivity.currentTheme == R.style.Theme_AppCompat) {
			// Selected rows get the same gold in both themes; only the unselected background and
			// the text color follow the theme.
			if (this.getSelectedList().contains(position)) {
				textView.setBackgroundColor(Color.rgb(0xff, 0xd7, 0x00));
			} else {
				textView.setBackgroundColor(Consts.RGB_BLACK_222);
			}
			textView.setTextColor(Consts.RGB_GRAY_EEE);
		} else {
			if (this.getSelectedList().contains(position)) {
				textView.setBackgroundColor(Color.rgb(0xff, 0xd7, 0x00));
			} else {
				textView.setBackgroundColor(Consts.RGB_GRAY_EEE);
			}
			textView.setTextColor(Consts.RGB_BLACK_222);
		}

		textView.setText(text);

		return convertView;
	}

	public void setContentList(List<String> contentList) {

		// The previous list is cleared in place, so a caller still holding it, or passing the
		// current list back in, ends up with an empty list.
		if (this.contentList != null)
			this.contentList.clear();
		this.contentList = contentList;
		this.getSelectedList().clear();
	}

	public void setResourceId(int resourceId) {
		this.resourceId = resourceId;
	}

	public void clearSelectedList() {
		// Swaps in a new list instead of clearing, so a list obtained earlier from getSelectedList
		// keeps its positions.
		this.setSelectedList(new ArrayList<Integer>());
	}

	public List<Integer> getSelectedList() {
		return selectedList;
	}

	public void setSelectedList(List<Integer> selectedList) {
		this.selectedList = selectedList;
	}
}
