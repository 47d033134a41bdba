/*
 * Shows search hits as list rows and gives the list's fast-scroll bar one section per book.
 * getView colors each row by theme and selection, then setListItemTextWithStyle rewrites a row
 * holding a book id, a location matched by Consts.PATTERN_LOCATION and verse text as the book name
 * and location over the verse. It applies red-letter spans from setRedColor first, then the header
 * color, then search highlights. The red-letter map is filled from assets by
 * populateRedLetterMapForVolumeBookVerse and is read only while showRedLetter is true.
 * setContentList drops the selection and sections, which the SectionIndexer methods rebuild lazily
 * from contentList.
 */
package com.mineto.ace.kjv;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

public class Adapter4SearchList extends BaseAdapter implements SectionIndexer {

	private static final String TAG = "Adapter4SearchList";
	private final ActionBarThemeActivity mainActivity;
	/**
	 * Set only by the two-argument constructor, as are searchResultColor and booknames; styling
	 * any row that matches the location pattern reads both searchString and booknames.
	 */
	private String searchString;
	private int searchResultColor;
	/**
	 * Old then new volume names from resources, indexed by book id minus one, so id 1 maps to
	 * index 0.
	 */
	private ArrayList<String> booknames;

	/**
	 * The layout's root must itself be a TextView, since getView casts it; setRedColor also picks
	 * the dark-background red only while this is select_text.
	 */
	private int resourceId = R.layout.select_text;
	/**
	 * Passed to TextView.setTextSize(float), which reads it in scaled pixels.
	 */
	private int textsize = 22;
	/**
	 * Background for selected rows under any theme other than Theme_AppCompat.
	 */
	public static final int BACKGROUND_COLOR = Color.rgb(0xff, 0xd7, 0x00);

	/**
	 * Keys are the book id, a space and the location; values are red-letter markers joined by
	 * "###". Null until populateRedLetterMapForVolumeBookVerse runs.
	 */
	private Map<String, String> redLetterMapForVolumeBookVerse;
	public boolean showRedLetter = false;

	private List<String> contentList = new ArrayList<String>();

	/**
	 * Holds row positions, not text; while it is empty the section methods rebuild sections on
	 * each call.
	 */
	private List<Integer> selectedList = new ArrayList<Integer>();

	public String key;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public Adapter4SearchList(ActionBarThemeActivity mainActivity) {
		this.mainActivity = mainActivity;
	}

	Adapter4SearchList(ActionBarThemeActivity mainActivity, String search_content) {
		this(mainActivity);
		this.searchString = search_content;

		SharedPreferences pref = mainActivity.getSharedPreferences(mainActivity.getString(R.string.preference_name),
				Context.MODE_PRIVATE);
		searchResultColor = pref.getInt("pref_font_color_search_value", Color.rgb(0xff, 0xbb, 0x33));

		booknames = new ArrayList<String>();
		booknames.addAll(Arrays.asList(mainActivity.getResources().getStringArray(R.array.old_volumes)));
		booknames.addAll(Arrays.asList(mainActivity.getResources().getStringArray(R.array.new_volumes)));
	}

	public List<String> getContentList() {
		return contentList;
	}

	@Override
	public int getCount() {
		return this.contentList.size();
	}

	@Override
	public Object getItem(int position) {
		return this.contentList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Equal lines share an id, because the id is the line's hash.
		return this.contentList.get(position).hashCode();
	}

	public int getResourceId() {
		return resourceId;
	}

	public int getTextsize() {
		return textsize;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// if we check and see this View has already been initialized/cached?
		// If not, inflate it.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			try {
				convertView = inflater.inflate(resourceId, parent, false);
			} catch (Exception ex2) {
			}
		}

		TextView textView = (TextView) convertView;
		// Recycled rows may carry drawables from an earlier bind, so they are cleared each time.
		textView.setCompoundDrawables(null, null, null, null);

		textView.setTextSize(textsize);

		// The dark theme puts a selector drawable behind selected rows with light text; any other
		// theme uses the gold BACKGROUND_COLOR and dark text.
		if (mainActivity.currentTheme == R.style.Theme_AppCompat) {
			if (this.getSelectedList().contains(position)) {
				textView.setBackgroundResource(R.drawable.abc_list_selector_background_transition_holo_dark);
			} else {
				textView.setBackgroundColor(Consts.RGB_BLACK_222);
			}
			textView.setTextColor(Consts.RGB_GRAY_EEE);
		} else {
			if (this.getSelectedList().contains(position)) {
				textView.setBackgroundColor(BACKGROUND_COLOR);
			} else {
				textView.setBackgroundColor(Consts.RGB_GRAY_EEE);
			}
			textView.setTextColor(Consts.RGB_BLACK_222);
		}

		setListItemTextWithStyle(contentList.get(position), textView);

		return textView;
	}

	public void setContentList(List<String> contentList) {

		// The previous list is emptied in place, so a caller still holding it sees it empty.
		// Passing the current list back in empties it before it is kept. Selected positions
		// pointed into the old list, so they are dropped, and so are its sections.
		if (this.contentList != null)
			this.contentList.clear();
		this.contentList = contentList;
		this.getSelectedList().clear();
		this.sectionList.clear();
		this.sectionPositions.clear();
	}

	protected void setListItemTextWithStyle(CharSequence text, TextView textView) {
		String content = text.toString();
		// Only lines with a double space and a location match are restyled; anything else is shown
		// unchanged.
		if (content.indexOf("  ") > -1) {
			Matcher locationMatcher = Consts.PATTERN_LOCATION.matcher(content);
			if (locationMatcher.find()) {
				int sindex = locationMatcher.start();
				int eindex = locationMatcher.end();
				String volume_id = content.substring(0, sindex).trim();
				String location = content.substring(sindex, eindex).trim();
				String mcontent = content.substring(eindex).trim();

				// The text before the location must parse to a book id from 1 up to the size of
				// booknames, or parsing or the lookup throws.
				int bid = Integer.parseInt(volume_id);
				String realbook = booknames.get(bid - 1);
				String final_book_location = realbook + " " + location;
				String finalResult = final_book_location + "\n" + mcontent;

				// fullCount is the header length, so it is also the index of the newline before
				// the verse in finalResult and in the builder.
				int fullCount = final_book_location.length();

				SpannableStringBuilder builder = new SpannableStringBuilder(finalResult);// 字符串加入到Builder中

				// set the red letter(JESUS) content firstly
				setRedColor(builder, volume_id, location, mcontent, fullCount);

				// set the vol, book name, and chapter id
				builder.setSpan(new ForegroundColorSpan(Consts.VOLUME_COLOR_IN_BLACK_BG), 0, fullCount,
						Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

				// Searching from fullCount keeps matches inside the book name or location from
				// being highlighted; indexOf is case-sensitive and finds only the first hit.
				int searchLength = this.searchString.length();
				int searchStart = finalResult.indexOf(searchString, fullCount);

				// An exact phrase hit gets the search color and 1.5x size, and the word-by-word
				// pass is skipped.
				if (searchStart > -1) {
					ForegroundColorSpan span = new ForegroundColorSpan(searchResultColor);
					builder.setSpan(span, searchStart, searchStart + searchLength, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
					RelativeSizeSpan sizeSpan = new RelativeSizeSpan(1.5f);

					builder.setSpan(sizeSpan, searchStart, searchStart + searchLength, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
				} else {
					// highlight each search word longer than two characters
					String[] searchItems = this.searchString.trim().split("\\s+");
					// Each word is colored only at its first occurrence. Example: "the light of"
					// with no exact hit colors "the" and "light" but not "of".
					int searchNum = searchItems.length;

					for (int i = 0; i < searchNum; i++) {
						String itemStr = searchItems[i];
						if (itemStr.length() > 2) {
							searchStart = finalResult.indexOf(itemStr, fullCount);
							searchLength = itemStr.length();
							if (searchStart > -1) {
								builder.setSpan(new ForegroundColorSpan(searchResultColor), searchStart, searchStart
										+ searchLength, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
							}
						}
					}
				}

				textView.setText(builder);
			} else {
				textView.setText(content);
			}
		} else {
			textView.setText(content);
		}
	}

	private void setRedColor(SpannableStringBuilder builder, String volume_id, String location, String content,
			int fullCount) {

		Log.d("TAG_setRedColor", volume_id + " " + location + "  " + content);

		// Red spans need both showRedLetter and a non-empty map; otherwise the row keeps only
		// header and search styling.
		if (!showRedLetter) {
			// this action bar button is not set -> don't show red
			return;
		}

		if (redLetterMapForVolumeBookVerse == null || redLetterMapForVolumeBookVerse.size() <= 0) {
			// red map not ready
			return;
		}

		Log.d("TAG_setRedColor", volume_id + " " + location + "  " + content);

		// Must equal the key built in populateRedLetterMapForVolumeBookVerse, so the id text in
		// the row must match the decimal id used there.
		String keyForRLetterMap = volume_id + " " + location;
		if (redLetterMapForVolumeBookVerse.containsKey(keyForRLetterMap)) {
			Log.d("TAG_setRedColor", "this.redLetterMap.containsKey " + keyForRLetterMap);
			String redLetterContent = redLetterMapForVolumeBookVerse.get(keyForRLetterMap);
			Log.d("TAG_setRedColor", "content for " + keyForRLetterMap + " is " + redLetterContent);
			String[] redLetterContents = redLetterContent.split("###");

			// Offsets found in "\n" + content line up with the builder because the verse follows
			// the newline at fullCount. Example: header length 11 and verse "In the beginning":
			// marker "the" sits at 4, so red starts at 15.
			int positionStart = fullCount;
			String strForCompar = "\n" + content;

			int redColor = Consts.RED_TEXT_COLOR_IN_BLACK_BG;
			if (this.resourceId == R.layout.select_text) {
				redColor = Consts.RED_TEXT_COLOR_IN_BLACK_BG;
			} else {
				redColor = Consts.RED_TEXT_COLOR_IN_WHITE_BG;
			}

			for (String redletter : redLetterContents) {
				// A wholewhole marker, in any letter case, colors the newline and the whole verse
				// and ends the loop.
				if (redletter.equalsIgnoreCase("wholewhole")) {
					// whole verse is red
					builder.setSpan(new ForegroundColorSpan(redColor), positionStart,
							positionStart + strForCompar.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
					// whole verse done
					break;

				} else if (content.contains(redletter)) {
					// verse contains red start
					int startP = positionStart + strForCompar.indexOf(redletter);
					// Each marker found colors from its first occurrence to the end of the row, so
					// spans from several markers overlap and the earliest start decides where red
					// begins.
					builder.setSpan(new ForegroundColorSpan(redColor), startP, builder.length(),
							Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
				}
			}

		}

		return;
	}

	public void setResourceId(int resourceId) {
		this.resourceId = resourceId;
	}

	public void setTextsize(int textsize) {
		this.textsize = textsize;
	}

	public void populateRedLetterMapForVolumeBookVerse(Activity mactivity, List<Integer> relativeKeys) {
		Log.d("populateRedLetterMap", "relativeKeys " + relativeKeys.size());

		AssetManager assetManager = null;

		// Each call replaces the whole map, so afterwards only ids from relativeKeys that pass the
		// filter have entries.
		redLetterMapForVolumeBookVerse = new HashMap<String, String>();// 创建新键-值
		for (Integer keyInt : relativeKeys) {
			Log.d("populateRedLetterMap", "keyInt " + keyInt);

			// only these volumes have red letter files
			if (!(keyInt == 40 || keyInt == 41 || keyInt == 42 || keyInt == 43 || keyInt == 44 || keyInt == 46
					|| keyInt == 47 || keyInt == 54 || keyInt == 66)) {
				continue;
			}

			// Example: id 43 opens the asset "43_red.txt".
			String keyStr = keyInt + "_red.txt";

			BufferedReader reader = null;

			// A read error ends this asset's loop; lines read so far stay in the map and the next
			// id is tried.
			try {
				assetManager = mactivity.getAssets();
				InputStream inputStream = assetManager.open(keyStr);

				// The charset name comes from the encoding string resource.
				InputStreamReader streamReader = new InputStreamReader(inputStream, mactivity.getResources().getString(
						R.string.encoding));
				reader = new BufferedReader(streamReader, 10 * 1024);

				String line;
				while ((line = reader.readLine()) != null) {
					// Each line splits once into location and markers; lines without the separator
					// are skipped, and a repeated location keeps the last line read.
					String[] parts = Consts.PATTERN_SPLIT.split(line, 2);
					if (parts.length == 2) {
						String mapKey = keyInt + " " + parts[0].trim();

						String content = parts[1].trim();
						redLetterMapForVolumeBookVerse.put(mapKey, content);// 写入数据
					}
				}

			} catch (IOException e) {
			} finally {
				try {
					// reader is still null if the asset could not be opened. The broad catch absorbs
					// the failing close.
					reader.close();
				} catch (Exception e2) {
				}
			}

		}
	}

	/**
	 * Returned by reference; setSelectedList swaps the list, and getView and the section methods
	 * read whichever list is current.
	 */
	List<Integer> getSelectedList() {
		return selectedList;
	}

	void setSelectedList(List<Integer> selectedList) {
		this.selectedList = selectedList;
	}

	/********* Below is for creating the FAST RUN bar ************/
	List<String> sectionList = new ArrayList<String>();
	List<Integer> sectionPositions = new ArrayList<Integer>();

	@Override
	public Object[] getSections() {

		// Sections are rebuilt only while nothing is selected; with a selection, the last-built
		// sections are returned.
		if (this.selectedList.isEmpty()) {
			this.initSectionList();
		}
		return sectionList.toArray();
	}

	private void initSectionList() {
		// Appends without clearing, but a book already listed is skipped, so repeat calls over the
		// same content add nothing. Each line needs a ':' with the book id before the last space
		// ahead of it: "43 3:16  ..." gives "43 3", then "43".
		List<String> mcontentList = this.contentList;
		for (int i = 0; i < mcontentList.size(); i++) {
			String content = mcontentList.get(i);
			Log.d(TAG, content);
			String bookvid = content.substring(0, content.indexOf(":")).trim();
			String realbook = bookvid.substring(0, bookvid.lastIndexOf(" ")).trim();
			Log.d(TAG, realbook);
			int bookNum = Integer.parseInt(realbook);
			String bookname = booknames.get(bookNum - 1);
			// Books are listed by first appearance, so sectionPositions holds the row where each
			// book's run begins; a book reappearing later adds no second section.
			if (!sectionList.contains(bookname)) {
				sectionList.add(bookname);
				sectionPositions.add(i);
			}
		}
	}

	@Override
	public int getPositionForSection(int section) {
		if (this.selectedList.isEmpty()) {
			this.initSectionList(); // we have to change the section bar position too
		}

		// section must be below the number of sections built.
		return this.sectionPositions.get(section);
	}

	@Override
	public int getSectionForPosition(int position) {

		if (this.selectedList.isEmpty()) {
			this.initSectionList(); // we have to change the section bar position too
		}

		List<Integer> mPositions = this.sectionPositions;
		// Example: starts [0, 5, 12]; position 7 meets 12 first and returns 1, position 12 returns
		// 2, and position 20 falls through to 2. An empty list gives 0.
		for (int loop = 0; loop < mPositions.size(); loop++) {
			int sectionStart = mPositions.get(loop);

			if (sectionStart > position) {
				// position lies inside the previous section
				return (loop - 1);
			} else if (sectionStart == position) {
				return loop;
			}
		}
		// position lies inside the last section
		return Math.max(0, mPositions.size() - 1);
	}

}
