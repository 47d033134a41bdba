/*
 * Shows each string of contentList as a TextView inflated from select_text, reusing the recycled
 * view when given. setContentList must be called before the list asks for items, since getCount
 * reads the list directly. Strings longer than two characters show only their first word in green.
 * Shorter ones show in full in white, and empty ones show blank. The stored text size is not
 * applied here.
 */
package com.mineto.ace.kjv.daily;

import android.app.Activity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mineto.ace.kjv.R;

import java.util.List;

public class AdapterCalendar extends BaseAdapter {
	protected Activity mainActivity;
	protected List<String> contentList;

	protected int textsize;

	public AdapterCalendar(Activity activity) {
		this.mainActivity = activity;
	}

	public List<String> getContentList() {
		return this.contentList;
	}

	public int getCount() {
		return this.contentList.size();
	}

	public Object getItem(int position) {
		return this.contentList.get(position);
	}

	public int getTextsize() {
		return this.textsize;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		TextView textview = null;
		if (convertView == null) {
			textview = (TextView) LayoutInflater.from(this.mainActivity).inflate(R.layout.select_text, parent, false);
		} else {
			textview = (TextView) convertView;
		}
		String content = contentList.get(position);
		if (content.length() > 0) {
			if(content.length()>2){
				// A string longer than two characters must contain a space, since substring(0, -1)
				// throws; example "12 Genesis" shows "12".
				textview.setText(Html.fromHtml("<font color='#00FF00'>"+content.substring(0, content.indexOf(" "))+"</FONT>"));
			}else{
				textview.setText(Html.fromHtml("<font color='#ffffff'>"+content+"</FONT>"));
			}
		} else {
			textview.setText("");
		}
		return textview;
	}

	public void setContentList(List<String> contentlist) {
		this.contentList = contentlist;
	}

	public void setTextsize(int size) {
		this.textsize = size;
	}

	/**
	 * Row id is just the position.
	 */
	public long getItemId(int position) {
		return position;
	}
}
