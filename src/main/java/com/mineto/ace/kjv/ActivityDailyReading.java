/*
 * Shows one day's entry from a Bible reading plan as a list of verses the user can select, and
 * offers date navigation, sharing, favorites, bookmarks, reading aloud and auto-scroll. The plan
 * is kept in three asset files, and the year picks which one is used. bindListForDate is the hub:
 * it records the date through DataHelperDaily, finds that day's entry in a plan asset, cuts the
 * matching verses out of a book text asset and passes them to bindChapterlistview.
 * bindChapterlistview builds a fresh Adapter4DailyList and wires up the list listeners. Tapping
 * rows builds a selection in the adapter and opens a contextual action mode whose menu acts on the
 * selected verses. Reading aloud is a chain in which each finished utterance advances
 * speakingIndex and speaks the next verse, and auto-scroll reposts a Runnable on mHandler; the
 * options menu reads the flags of both to pick its titles and icons.
 */
package com.mineto.ace.kjv;

import android.app.DatePickerDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.view.ActionMode;

import com.mineto.ace.kjv.daily.Dailymarker;
import com.mineto.ace.kjv.daily.DataHelperDaily;
import com.mineto.ace.kjv.favorite.FavoriteDataHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;

public class ActivityDailyReading extends ActionBarThemeActivity implements TextToSpeech.OnInitListener,
 TextToSpeech.OnUtteranceCompletedListener {
    /**
     * Full text of the book last read from assets, reused while the plan stays in the same book.
     * It is paired with savekey.
     */
    private String content;  
    private Calendar now;  
    private  ListView listview;
    /**
     * Position of the current book in the book name list, which has a placeholder at index 0 so
     * the first name gives 1. searchKey sets it in bindListForDate, and asset names, favorites and
     * bookmarks use it.
     */
    public int key;
    /**
     * Key of the book whose text is cached in content. It is -1 until the first book is read, so
     * the first lookup always loads from assets.
     */
    private int savekey=-1;
    private Adapter4DailyList adapter;
    private SharedPreferences sharedPreferences;
    /**
     * Row layout handed to each new adapter. onCreate sets it.
     */
    private int resourceId;
    
    /**
     * True while verses are being read aloud. onUtteranceCompleted stops chaining once it is
     * false, and the menu shows the stop icon while it is true.
     */
    private  boolean  speaking = false;
    protected static final int requestCodeDailyReadingDatePickerActivity=1025;
    DataHelperDaily dbHelper;
    private FavoriteDataHelper datahelper;
    private  ActionMode actionMode;
    /**
     * Becomes true only after onInit sets an available language and registers the completion
     * listener. The read menu item stays hidden until then.
     */
    private boolean isTtsCheckOk = false;
    private TextToSpeech myTTS;
    /**
     * Index into the adapter's content list of the verse being spoken, or of the next one to
     * speak.
     */
    private int speakingIndex;
    
    /**
     * Contextual menu for selected rows. The row click listener in bindChapterlistview starts it,
     * and it ends either here after an action or when the selection becomes empty.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
    	
    	@Override
    	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
    		boolean flag = true;

    		// The selection list is kept in tap order, so its last element is the most recently
    		// tapped row, not the lowest position.
    		List<Integer> selectedList = adapter.getSelectedList();
    		if (selectedList.isEmpty()) {
    			return flag;
    		}

    		// Favorite, bookmark and copy act only on this last-tapped row; share is the only
    		// action that uses every selected row.
    		Integer last_one_of_selected =  selectedList.get(selectedList.size() - 1);

    		String lastOneSelectedText = (String) adapter.getItem(last_one_of_selected);
    		int itemId = item.getItemId();

    		String volume = Utils.getBookName(ActivityDailyReading.this, key + "");
    		// Pulls the leading location off the row text. Group 1 is the chapter and group 2 the
    		// verse, and rawtxt keeps the verse text after the match for storing as a favorite.
    		Matcher matcher = Consts.PATTERN_LOCATION.matcher(lastOneSelectedText);
    		String location ="";
    		String chapter ="";
    		String ver ="";
    		String rawtxt= lastOneSelectedText;
    		if(matcher.find()){
    			location = matcher.group();
    			chapter = matcher.group(1);
    			ver = matcher.group(2);
    			rawtxt=lastOneSelectedText.substring(matcher.end()).trim();
    		}

    		StringBuilder sb = new StringBuilder(140);
    		// A sorted copy puts shared verses in reading order without reordering the adapter's
    		// own list, whose order decides which row counts as last tapped.
    		List<Integer> tempList = new ArrayList<Integer>();
    		tempList.addAll(selectedList);
    		Collections.sort(tempList);
    		for (Integer i : tempList) {
    			sb.append(adapter.getItem(i));
    			sb.append("  ");
    		}
    		String twoLineSpacedSelections = sb.toString().trim();

    		if (itemId == R.id.daily_context_menu_favorite) {
    			FavoriteDataHelper helper = getFavoriteDatahelper();
    			// Favorites are keyed by a two-digit book key, so key 7 becomes "07" and key 12
    			// stays "12".
    			boolean isFavorite = helper.isFavorite((key < 10 ? "0" : "") + key, chapter, ver);
    			if (isFavorite) {
    				try {
    					helper.delete((key < 10 ? "0" : "") + key, chapter, ver);
    					Toast.makeText(ActivityDailyReading.this, volume+ " " + chapter + ":" + ver+" has been unfavorited!",  Toast.LENGTH_LONG).show();
    					// Redraws the visible row in place so its favorite mark changes at once.
    					// The child index is the list position minus the first visible position,
    					// because ListView only holds views for the rows on screen.
    					ActivityDailyReading.this.adapter.getView(last_one_of_selected, ActivityDailyReading.this.listview.getChildAt(last_one_of_selected - listview.getFirstVisiblePosition()), listview);
    					mode.finish();
    				} catch (Exception ex) {
    					Toast.makeText(ActivityDailyReading.this, volume+ " " + chapter + ":" + ver+"  unfavorite action failed!",  Toast.LENGTH_LONG).show();
    				}
    			} else {

    				// A returned row id of -1 means the insert failed, which leads to the failure
    				// toast.
    				long row_id = helper.insertTask((key < 10 ? "0" : "") + key, Integer.parseInt(chapter), Integer.parseInt(ver), rawtxt);
    				if (row_id > -1) {
    					ActivityDailyReading.this.listview.setSelection(last_one_of_selected);
    					ActivityDailyReading.this.adapter.getView(last_one_of_selected, ActivityDailyReading.this.listview.getChildAt(last_one_of_selected - listview.getFirstVisiblePosition()), listview);
    					Toast.makeText(ActivityDailyReading.this,
    							volume+ " " + chapter + ":" + ver+" "+getString(R.string.verse_added_to_favorite_verses), Toast.LENGTH_LONG)
    					.show();

    				} else {
    					Toast.makeText(ActivityDailyReading.this,
    							getString(R.string.add) + volume + "  "+chapter + ":" + ver+" "
    									+ getString(R.string.verse_add_failed),
    									Toast.LENGTH_LONG).show();
    				}
    				mode.finish();

    			}
    		} else if (itemId == R.id.daily_context_menu_share) {
    			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
    			shareIntent.setType("text/plain");
    			SharedPreferences appSharedPreferences = getSharedPreferences(
    					getString(R.string.preference_name), 0);
    			String punchline =  getString(R.string.shared_via_bible_kjv);
    			boolean sharePromotion = appSharedPreferences.getBoolean(getString(R.string.share_with_promotion_url), true);
    			// With several rows the subject names only the last-tapped location plus "etc.".
    			// The promotion line is appended only when the share_with_promotion_url preference
    			// is on, which is the default.
    			if (selectedList.size() > 1) {
    				shareIntent.putExtra(Intent.EXTRA_SUBJECT, volume + " " + location + " etc.");
    				shareIntent.putExtra(Intent.EXTRA_TEXT, volume + "  " + twoLineSpacedSelections
    						+ (sharePromotion ? ("\n\n" + punchline) : ""));
    			} else {
    				shareIntent.putExtra(Intent.EXTRA_SUBJECT, (volume + " "
    						+ location).trim());
    				// With a single row the shared text always ends with the shared-via line; this
    				// branch does not read the promotion preference.
    				shareIntent.putExtra(Intent.EXTRA_TEXT, volume + "  " + twoLineSpacedSelections + "\n\n"
    						+ getResources().getString(R.string.shared_via_bible_kjv));
    			}
    			startActivity(Intent.createChooser(shareIntent,
    					getString(R.string.title_share_via)));
    			mode.finish();
    		} else if (itemId == R.id.daily_context_menu_bookmark) {
    			Intent intent = new Intent(ActivityDailyReading.this,
    					ActivityBookMarkAdder.class);
    			// Several selections pass only the last-tapped row text, while a single selection
    			// prefixes it with the book name. Both also pass the book name and the two-digit
    			// key for ActivityBookMarkAdder.
    			if (selectedList.size() > 1) {
    				intent.putExtra("text", lastOneSelectedText);
    			} else {
    				intent.putExtra("text", volume + " " + lastOneSelectedText);
    			}
    			intent.putExtra("volume", volume);
    			// Concatenating '0' with "" gives the string "0", so key 7 gives "07" and key 43
    			// gives "43".
    			intent.putExtra("volumekey", (key < 10 ? '0'+""+key : key + ""));
    			intent.putExtra("updating", false);
    			startActivity(intent);
    			mode.finish();

    		} else if (itemId == R.id.daily_context_menu_copy) {
    			ClipboardManager clipboard = (ClipboardManager) getSystemService(
    					Context.CLIPBOARD_SERVICE);
    			// Only the last-tapped row is copied, prefixed with the book name and followed by
    			// the shared-via line.
    			ClipData clipData = ClipData.newPlainText("Bible Verse", volume + "  " + lastOneSelectedText +  "\n\n"
    					+ getString(R.string.shared_via_bible_kjv));
    			clipboard.setPrimaryClip(clipData);
    			Toast.makeText(getApplicationContext(),
    					R.string.selected_verses_is_copied,
    					Toast.LENGTH_LONG).show();

    			mode.finish();
    		}

    		return flag;
    	}

    	@Override
    	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
    		MenuInflater inflater = mode.getMenuInflater();
    		inflater.inflate(R.menu.context_menu_daily, menu);
    		return true;
    	}

    	@Override
    	public void onDestroyActionMode(ActionMode mode) {
    		// Clearing the adapter's selection and redrawing removes the row highlights. Nulling
    		// actionMode lets the next tap start a fresh mode.
    		ActivityDailyReading.this.adapter.getSelectedList().clear();
    		ActivityDailyReading.this.adapter.notifyDataSetChanged();
    		ActivityDailyReading.this.actionMode = null;

    	}

    	@Override
    	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
    		// Returning false reports no menu change. The row click listener still calls
    		// invalidate after each new selection.
    		return false;
    	}
    };
    
	/**
	 * Value of the pref_auto_scroll_velocity preference, parsed in onCreate. SCROLLING_RUNNABLE
	 * derives both its animation time and its repost delay from it.
	 */
	private double autoScrollVelocity;

	/**
	 * Guards start and stop so the scroll runnable is posted at most once. The options menu reads
	 * it to choose the auto-scroll title.
	 */
	public boolean mHandler_started = false;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		 // Any return from another activity restarts the reading position at the first verse.
		 speakingIndex=0;
		// The result code is not checked: a date is applied whenever the returned intent carries a
		// Calendar under INTENT_EXTRA_DATE.
		if (requestCode == requestCodeDailyReadingDatePickerActivity && intent!=null 
			&& intent.getExtras()!=null) {

			Calendar picked = (Calendar) intent.getExtras().getSerializable("INTENT_EXTRA_DATE");
			
			if (picked != null) {
				
				getSharedPreferences(getString(R.string.preference_name), Context.MODE_PRIVATE);
				bindListForDate(picked);
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Binds the view using Adapter4DailyList filling with the given list of
	 * verses. The view is scrolled to the top.
	 * 
	 * @param booktxt
	 *            String shown as title
	 * @param chaptertxt
	 *            String shown as subtitle
	 * @param verses
	 *            List of verses
	 * @param relativekeysList
	 *            keys of the books the verses belong to
	 */
	private void bindChapterlistview(String booktxt, String chaptertxt,
			List<String> verses, List<Integer> relativekeysList) {
		// set to title
		getSupportActionBar().setTitle(booktxt);
		// set to chapter no
		getSupportActionBar().setSubtitle(chaptertxt);
		listview = findViewById(R.id.list_daily_contents);
		// A new list stops any running auto-scroll, so scrolling never carries over into the new
		// day's verses.
		stopAutoScroll();

		// A fresh adapter starts with an empty selection; it uses the row layout in resourceId.
		adapter = new Adapter4DailyList(this);
		sharedPreferences = getSharedPreferences(getString(R.string.preference_name), Context.MODE_PRIVATE);
		boolean flagshow_red_letter =sharedPreferences.getBoolean("show_red_letter", false);
		adapter.showRedLetter = flagshow_red_letter;
		// The red-letter map is built from the book keys of the shown verses. relativekeysList
		// holds two keys when two assets are shown together.
		if (adapter.showRedLetter) {
			adapter.populateRedLetterMapForVolumeBookVerse(ActivityDailyReading.this, relativekeysList);
			adapter.relativeKeys = relativekeysList;
		}
		// After a configuration change the list is rebuilt but reading aloud carries on. Any other
		// rebind stops reading and resets it to the first verse. The flag is cleared here and
		// again at the end of bindListForDate.
		if (configurationChanged) {
			configurationChanged = false;
		} else {
			speaking = false;
			speakingIndex=0;
			try{stopReading();}catch(Exception e){e.printStackTrace();} 
		}

		adapter.setContentList(verses);
		adapter.setResourceId(resourceId);
		listview.setAdapter(adapter);
		listview.setSelection(0);
		listview.requestFocus();

		listview.setFastScrollEnabled(true);
		setFastScrollAlwaysVisible(listview);
		AdapterView.OnItemClickListener listClickListener = new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> a, View v, int position,
					long id) {

				List<Integer> selectedList = adapter.getSelectedList();

				// show selection
				String volume = Utils.getBookName(ActivityDailyReading.this, key+"");
				// A tap toggles the row's membership in the selection. Removing the last selected
				// row ends the action mode; otherwise the title follows the row that is now last
				// in the selection.
				if (selectedList.contains(position)) {
					selectedList.remove(Integer.valueOf(position));
					if (selectedList.isEmpty()) {
						if (actionMode != null) {
							actionMode.finish();
							actionMode = null;
						}
					} else {
						if (actionMode != null) {
							Integer last_of_selected_position =  selectedList
									.get(selectedList.size() - 1);
							String text = adapter.getContentList().get(last_of_selected_position);
							Matcher matcher = Consts.PATTERN_LOCATION.matcher(text.trim());
							if (matcher.find()) {
								// The title is the book name plus the row text up to the end of
								// the location match. When no location matches, the whole row text
								// is used.
								actionMode.setTitle(volume +" " + text.substring(0,matcher.end()));
							} else {
								actionMode.setTitle(volume +" " + text);
							}
						}
					}

				} else {
					// Adding a row starts the action mode on the first selection, and invalidate
					// refreshes its menu for later selections.
					selectedList.add(position);
					if (actionMode == null) {
						actionMode = startSupportActionMode(mActionModeCallback);
					}
					actionMode.invalidate();
					String text = adapter.getContentList().get(position);
					Matcher matcher = Consts.PATTERN_LOCATION.matcher(text.trim());
					if (matcher.find()) {
						actionMode.setTitle(volume +" "+text.substring(0,matcher.end()));
					} else {
						actionMode.setTitle(volume +" " + text);
					}

				}
				// Rebinding only the tapped row's view shows its new selection state without
				// redrawing the whole list.
				adapter.getView(position, v, listview);
			}

		};

		listview.setOnItemClickListener(listClickListener);

		listview.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				
				// When the last item is visible and its bottom fits inside the list, nothing
				// remains to scroll, so auto-scroll stops by itself.
				if (firstVisibleItem + visibleItemCount >= totalItemCount) {
					// reached bottom
					View lastVisibleItemView = view.getChildAt(view
							.getChildCount() - 1);
					if (lastVisibleItemView.getBottom() > view.getHeight()) {
						// some items are invisible
					} else {
						stopAutoScroll();
					}
				}

			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Rebuilding the menu on each scroll state change lets onCreateOptionsMenu disable
				// auto-scroll once the last row is visible.
				supportInvalidateOptionsMenu();
			}

		});

	}

	/**
	 * Returns content string for given fileKey.
	 * 
	 * @param fileKey
	 *            String
	 * @return content string
	 */
	private String getFileContentForFileKey(String fileKey) {

		// The asset is read line by line and the lines are joined with no separator. Callers
		// therefore rely on the double whitespace inside the text to split it into verses with
		// split("\\s\\s").
		StringBuilder sb = new StringBuilder(10240);
		BufferedReader br = null;
		try {
			int defaultSize = 10240;
			// fileKey is a two-digit key such as "07", so this reads the asset "07.txt". The
			// charset name comes from the encoding string resource.
			InputStream is = getAssets().open(fileKey + ".txt");
			InputStreamReader isr = new InputStreamReader(is, getResources()
					.getString(R.string.encoding));

			br = new BufferedReader(isr, defaultSize);
			String nextLine = br.readLine();
			while (nextLine != null) {
				sb.append(nextLine);
				nextLine = br.readLine();
			}

		} catch (IOException ioex) {

		} finally {
			try {
				br.close();
			} catch (IOException e) {
			}
		}
		String content = sb.toString();
		sb.setLength(0);
		return content;
	}

	/**
	 * Set by onConfigurationChanged just before rebinding, so that bindChapterlistview keeps
	 * text-to-speech running. It is cleared after each bind.
	 */
	private  boolean configurationChanged=false;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The flag must be set before bindListForDate, which reads it through bindChapterlistview
		// and then clears it.
		configurationChanged = true;
		bindListForDate(now);
	}

	/**
	 * Speaks the verse at speakingIndex, skipping everything before the first space so the leading
	 * location is not read. A row that contains no space is not spoken.
	 */
	private void speakCurrentVerse(){

		if (listview!=null){
			List<String> contentlist = adapter.getContentList();

			HashMap<String, String> params = new HashMap<String, String>();
			// The current time makes each utterance id distinct. QUEUE_FLUSH drops anything still
			// queued, so only this verse plays.
			params.put("utteranceId",
					getString(R.string.message_KEY_PARAM_UTTERANCE_ID) + System.currentTimeMillis());

			if (myTTS!=null){
				int start  = contentlist.get(speakingIndex).indexOf(" ");

				if (start>-1){
					myTTS.speak(contentlist.get(speakingIndex).
							substring(start), TextToSpeech.QUEUE_FLUSH, params );
				}
			}
		}
		
	}
	
	 @Override
	    public boolean onPrepareOptionsMenu(Menu menu) {
		
	        return super.onPrepareOptionsMenu(menu);
	    }
	 
	
	
	private void handleReadingFromMenu(MenuItem item){
		// Reading begins at the first visible row, not at the top of the list.
		int first = listview.getFirstVisiblePosition();

		 // The same menu item toggles reading on and off. If text-to-speech has not finished
		 // initialising, only a toast is shown.
		 if (isTtsCheckOk && ! speaking ) {
			 startReading(first);
		 } else if(isTtsCheckOk && speaking) {
			 stopReading();
		 } else {
			 Toast.makeText(getApplicationContext(), R.string.texttospeech_is_not_ready_try_next_time,  Toast.LENGTH_SHORT).show();
		 }
		 supportInvalidateOptionsMenu();
	}
	
	private void stopReading() {
		// Resetting the index means the next start from the menu begins again at the first visible
		// row.
		speakingIndex=0; 
		speaking = false;
		try{myTTS.stop();}catch(Exception e){}
		supportInvalidateOptionsMenu();
	}
	
	private  void startReading(int index) {
		 
		speaking= true;
		speakingIndex= index;
		// The completion listener is set again before each start, so the chain in
		// onUtteranceCompleted is in place.
		myTTS.setOnUtteranceCompletedListener(this);
		speakCurrentVerse();
		supportInvalidateOptionsMenu();
	}
	
	@Override
	protected void onPause() {

		// Leaving the screen ends both speech and auto-scroll.
		try{stopReading();}catch(Exception e){} 
		
		try{stopAutoScroll();}catch(final Exception ex){}

		super.onPause();
	}
	
	/**
	 * The handler is created while the activity is being built, so SCROLLING_RUNNABLE runs on the
	 * UI thread's looper.
	 */
	Handler mHandler = new Handler();

	

	private void stopAutoScroll() {
		if (mHandler_started) {
			// removeCallbacks cancels the pending repost, which is the only thing that keeps the
			// scroll loop alive.
			mHandler.removeCallbacks(SCROLLING_RUNNABLE);
			mHandler_started = false;
			supportInvalidateOptionsMenu();
		}
	}

	private void startAutoScroll() {
		// Without this check a second post would run two scroll loops at once.
		if (mHandler_started == false) {
			mHandler.post(SCROLLING_RUNNABLE);
			mHandler_started = true;
			supportInvalidateOptionsMenu();
		}
	}

	private Runnable SCROLLING_RUNNABLE  = new Runnable() {
		Paint paint = new Paint();
		@Override
		public void run() {
			ListView lv = findViewById(R.id.list_daily_contents);
			int fontSize = adapter.getTextsize();
			paint.setTextSize(fontSize);
			Paint.FontMetrics fm = paint.getFontMetrics();
			// One step is the height of one text line at the adapter's current text size, measured
			// from ascent to descent and rounded up. It is recomputed on every tick, so a change
			// in text size takes effect during scrolling.
			int scrollBy = (int) (( Math.ceil(fm.descent - fm.ascent) ));

			// The preference value sets both the animation time and the repost delay. With the
			// default 1.5 the animation lasts 1.5*1000/20 = 75 ms, and the runnable is reposted
			// when it ends.
			lv.smoothScrollBy(scrollBy, (int)(autoScrollVelocity*1000/20));
			// The runnable reposts itself, which keeps the loop going until stopAutoScroll removes
			// the callback, either from the menu or when the list reaches its end.
			mHandler.postDelayed(this,  (long) (autoScrollVelocity*1000/20));
		}

	};



	/**
	 * Applies two list preferences: whether the fast-scroll thumb is always shown (off by default)
	 * and which side the scrollbar sits on (right by default).
	 */
	private void setFastScrollAlwaysVisible(ListView lv) {
		SharedPreferences sp = getSharedPreferences(getString(R.string.preference_name),
				Context.MODE_PRIVATE);
		boolean alwaysvisible = sp.getBoolean(
				"pref_auto_scroll_bar_visible", false);
		lv.setFastScrollAlwaysVisible(alwaysvisible);
		
		if (sp.getBoolean("listview_scrollbar_on_left", false)){
			lv.setVerticalScrollbarPosition(ListView.SCROLLBAR_POSITION_LEFT);
		}else{
			lv.setVerticalScrollbarPosition(ListView.SCROLLBAR_POSITION_RIGHT);
		}
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int itemId = item.getItemId();
		// Up navigation just finishes this activity.
		if (itemId == android.R.id.home) {
			finish();
		} else if (itemId == R.id.menu_id_auto_scroll) {
			if (mHandler_started == false) {
				startAutoScroll();
			} else {
				stopAutoScroll();
			}
			
		}else if (itemId == R.id.daily_reading_action_share) {
			
			// The whole day's list is copied to the clipboard, one row per line, before the share
			// chooser opens.
			List<String> contentList = adapter.getContentList();
			
			StringBuilder sb = new StringBuilder(5000);
			for (String line : contentList) {
				sb.append(line);
				sb.append("\n");
			}
			Context context = getApplicationContext();
			ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clipData = ClipData.newPlainText("Bible Verse" , sb.toString().trim() );
			clipboard.setPrimaryClip(clipData);
			int duration = Toast.LENGTH_SHORT;
			Toast toast = Toast.makeText(context, "matching verses are copied", duration);
			toast.show();
			
			Intent shareIntent = new Intent(
					android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");

			
			 {
				// The action bar title holds the date and the subtitle holds the reading
				// reference, so together they name the shared passage.
				shareIntent.putExtra(Intent.EXTRA_SUBJECT ,
						 getSupportActionBar().getTitle() + " " + getSupportActionBar().getSubtitle());
				
				SharedPreferences appSharedPreferences = getSharedPreferences(
						getString(R.string.preference_name), 0);

				String punchline = getString(R.string.shared_via_bible_kjv);
				boolean sharePromotion = appSharedPreferences.getBoolean(
						getString(R.string.share_with_promotion_url), true);
				
				
				shareIntent.putExtra(
						Intent.EXTRA_TEXT,
						getSupportActionBar().getTitle() + " " + getSupportActionBar().getSubtitle()
								+ "\n\n" + sb.toString().trim() + (sharePromotion ? ("\n\n" + punchline) : ""));
			}
			startActivity(Intent.createChooser(shareIntent,
					getString(R.string.title_share_via)));
		}else if (itemId == R.id.daily_reading_action_choose) {
			
			DatePickerDialog.OnDateSetListener ondateSet = new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year, int month,int day) {
					// The new Calendar keeps the current time of day and takes only the picked
					// year, month and day. The month is 0-based in both DatePicker and Calendar,
					// so it passes through unchanged.
					Calendar cnow=Calendar.getInstance();
					cnow.set(Calendar.YEAR,year);
					cnow.set(Calendar.MONTH,month);
					cnow.set(Calendar.DAY_OF_MONTH,day);
					bindListForDate(cnow);
				}
			};

			// The dialog opens on the date currently shown.
			DatePickerDialog dp = new DatePickerDialog(this, ondateSet,
					now.get(Calendar.YEAR), now.get(Calendar.MONTH),
					now.get(Calendar.DAY_OF_MONTH));
			dp.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dp.show();
		}  else	if (itemId == R.id.daily_reading_action_progess) {
			Intent calendarintent= new Intent(ActivityDailyReading.this,
					ActivityDailyReadingDatePicker.class);
			// The current date travels as a Serializable extra, and onActivityResult reads a
			// Calendar back under the same key.
			calendarintent.putExtra("INTENT_EXTRA_DATE", now);
			startActivityForResult(calendarintent, requestCodeDailyReadingDatePickerActivity);
		

		} else if (itemId == R.id.daily_reading_action_tts) {
			handleReadingFromMenu(item);
		}
		// Every branch falls through to the superclass, and its result is returned.
		return super.onOptionsItemSelected(item);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.actions_daily_reading, menu);
		MenuItem autoscroll_MenuItem = menu.findItem(R.id.menu_id_auto_scroll);
		try {
			ListView lv = findViewById(R.id.list_daily_contents);
			// Auto-scroll is disabled when the last row is already visible. For example, a 5-row
			// list whose last visible position is 4 has nothing more to scroll.
			int lastVisiblePosition = lv.getLastVisiblePosition();

			int selectCount = lv.getCount();
			if (autoscroll_MenuItem != null) {
				if (lastVisiblePosition + 1 == selectCount) {
					autoscroll_MenuItem.setEnabled(false);
				} else {
					autoscroll_MenuItem.setEnabled(true);
				}

				if (mHandler_started) {
					autoscroll_MenuItem.setTitle(R.string.stop_auto_scroll);
				} else {
					autoscroll_MenuItem.setTitle(R.string.auto_scroll);
				}
			}
		} catch (Exception ex) {
		}
		MenuItem tts_MenuItem = menu.findItem(R.id.daily_reading_action_tts);
		// The read item stays hidden until onInit succeeds. While speaking, it shows the muted
		// icon and the stop title.
		if (isTtsCheckOk) {
			tts_MenuItem.setVisible(true);
			tts_MenuItem.setEnabled(true);
			if (speaking) {
				tts_MenuItem.setIcon(getResources().getDrawable(	R.drawable.ic_action_tts_muted));
				tts_MenuItem.setTitle(R.string.title_stop_reading);
			} else {
				tts_MenuItem.setIcon(getResources().getDrawable(R.drawable.ic_action_tts));
				tts_MenuItem.setTitle(R.string.title_read);
			}
		} else {
			tts_MenuItem.setVisible(false);
			tts_MenuItem.setEnabled(false);
		}
		
		return super.onCreateOptionsMenu(menu);
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.daily);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		Intent intent = getIntent();
		if (intent != null) {
			resourceId=R.layout.select_text;
		} 
		// The engine initialises asynchronously and reports back through onInit.
		myTTS = new TextToSpeech(this, this);
		now = Calendar.getInstance();  
		
		
		// The database helper has to exist before the first bindListForDate, which records the
		// shown date.
		dbHelper = new DataHelperDaily(this);
		Button btnDailyPrev = findViewById(R.id.btnDailyPrev);  
		btnDailyPrev.setOnClickListener(new View.OnClickListener() {  
		  @Override  
		  public void onClick(View v) {  
		    // Prev and Next shift the shared now calendar in place by one day, crossing month and
		    // year boundaries, and then rebind.
		    now.add(Calendar.DAY_OF_YEAR, -1);  
		    bindListForDate(now);  
		   }  
		});  
		Button btnDailyNext = findViewById(R.id.btnDailyNext);  
		btnDailyNext.setOnClickListener(new View.OnClickListener() {  
			  @Override  
			  public void onClick(View v) {  
			     
			  now.add(Calendar.DAY_OF_YEAR, 1);  
			   bindListForDate(now);  
			   }  
			});  
		bindListForDate(now); 

		SharedPreferences appSharedPreferences = getSharedPreferences(
				getString(R.string.preference_name), 0);
		// The velocity is stored as a string preference with default "1.5". Auto-scroll can only
		// be started from the menu, after this value has been read.
		String scroll_velocity = appSharedPreferences.getString("pref_auto_scroll_velocity", "1.5");
		this.autoScrollVelocity = Double.parseDouble(scroll_velocity);
	}

	@Override
	protected void onDestroy() {
		dbHelper.close();
		
		// Stopping and then shutting down releases the engine. Nulling myTTS makes
		// speakCurrentVerse and onUtteranceCompleted skip speech afterwards.
		if (myTTS != null) {
			try{myTTS.stop();}catch(Exception e){} 
			try{myTTS.shutdown();}catch(Exception e){}
			myTTS=null;
		}
		super.onDestroy();
	}  
	
	/**
	 * Returns the index of the first name equal to split[0], ignoring case and surrounding spaces;
	 * because of the placeholder at 0, the first book gives 1. If no name matches, the result
	 * equals the list size. splitLevel is not read.
	 */
	private int searchKey(String[] split, int splitLevel, List<String> booksNamesList) {
				int key_to_return =0;
				for (String book: booksNamesList) {
					if (book.trim().equalsIgnoreCase(split[0].trim())) {
						break;
					}
					key_to_return++;
				}
				return key_to_return;
	}
	
	/**
	 * Stores the given date as read and binds the listview with the reading
	 * plan entry for that date.
	 * 
	 * @param now
	 *            Calendar instance
	 */
	private void bindListForDate(Calendar now) {
		// Keeping the passed Calendar as now means Prev, Next and both date pickers continue from
		// this date.
		this.now=now;
		// Marks the date as read before the plan is looked up, storing the month 1-based.
		Dailymarker task = new Dailymarker();
		task.setDyear(now.get(Calendar.YEAR));
		task.setDmonth(now.get(Calendar.MONTH)+1);//int month based 1
		task.setDday(now.get(Calendar.DAY_OF_MONTH));
		dbHelper.insertOrUpdateTask(task); 
		
		int year = now.get(Calendar.YEAR);
		int month1=now.get(Calendar.MONTH)+1; ///+1 for int month
		int day= now.get(Calendar.DAY_OF_MONTH);
		
		// The plan file rotates by year: a year that leaves remainder 2 when divided by 3 reads
		// rplan2.txt.
		int rplanyearindex = year%3;
		
		List<String> dailyrpl = new ArrayList<String>(31); 
		// Plan lines start with "index#month", for example "1#12" for December in rplan1. Every
		// line with that prefix is kept, in file order.
		String wanted_text = rplanyearindex+"#"+month1;
		BufferedReader br = null;
		try {
			InputStream is = getAssets().open("rplan"+rplanyearindex+".txt"); 
			InputStreamReader isr = new InputStreamReader(is, getResources()
					.getString(R.string.encoding));
			br = new BufferedReader(isr, 1024);
			String nextLine = br.readLine();
			while (nextLine != null) {
				if(nextLine.startsWith(wanted_text)){
					dailyrpl.add(nextLine);
				}
				nextLine = br.readLine();
			}
		} catch (Exception ex) {
		} finally {
			try {
				br.close();
			} catch (Exception e) {
			}
		}
		
		
		String third_john = getResources().getString(R.string.third_john);
		List<Integer> relativekeysList = new ArrayList<Integer>();
		try{
			// The day's entry is taken by position, so the month's lines must be in day order. A
			// missing day throws here, and the catch below then shows the relax message.
			String rawtext = dailyrpl.get(day-1);
			// Limiting the split to 3 keeps the rest of the line intact. "1#12#1 John#1:6#1:15"
			// gives daytext "1 John#1:6#1:15", which then splits into three parts.
			String splitedarray[]=rawtext.split("#",3);
			String daytext= splitedarray[2];
			
			String split[] = daytext.split("#");
			int splitlevel = split.length;
			
			List<String> booksNamesList = Utils.getBookNameList(ActivityDailyReading.this);
			booksNamesList.add(0, "title");
			 
			String booktxt=year+"-"+month1+"-"+day;
			//  1#12#Matthew#2
		    //  1#12#1 John#1
			//  1#12#1 John#1:6
			//  1#12#1 John#1:6#1:15
			//  1#12#1 John#1#6
			String chaptertxt = daytext.replace("#", " ");
			 
			// The part count picks the shape of the entry: a whole book, a book with one further
			// part, or a book with a start and an end.
			switch(splitlevel){
				case 1:
					//just b
				    key=searchKey(split,0,booksNamesList);
					if (savekey!=key) {
						// Keys below 10 are zero-padded, so key 7 reads 07.txt and key 43 reads
						// 43.txt. savekey caches the last book's text so stepping through days in
						// one book does not reread the asset; it is set once that text is read.
						content=getFileContentForFileKey(((key>9)?"":"0")+key);
						savekey = key;
					}
					// With only a book named, every verse of the cached book text is listed.
					String[] split2 = content.
	  				  				split("\\s\\s");
	  					relativekeysList.clear();
	  					relativekeysList.add(this.key);
	  					bindChapterlistview(booktxt,chaptertxt,Arrays.asList(split2),relativekeysList);
					break;
				
				case 2:
					//just b ch
					 key=searchKey(split,0,booksNamesList);
						if (savekey!=key) {        
							content=getFileContentForFileKey(((key>9)?"":"0")+key);
							savekey = key;
						}
						String  second_part=split[1].trim();
						
						// A chapter number or a chapter:verse part selects matching lines from the
						// cached book. The only non-numeric value that changes the result is the
						// third_john string, which switches to the two-asset text instead.
						boolean chapterOnly = true;
						if (second_part.indexOf(":")<=-1) {
							try {
								Integer.parseInt(second_part);
							} catch (Exception e) {
								// not a chapter number: the second part may name 3 John
								chapterOnly = !second_part.equalsIgnoreCase(third_john);
							}
						}
						
						if (chapterOnly) {
						
							StringBuilder array=new StringBuilder(2048);
							String[]	chapterlines = content.
											  				split("\\s\\s");
							for (int y=0;y<chapterlines.length;y++) {
								String line = chapterlines[y];
								// The colon stops "2" from also matching "12:...", and a
								// "chapter:verse" part matches that one verse. Verses are
								// joined with "\n\n", which the two-whitespace split below turns
								// back into single verses.
								if (line.startsWith(second_part + (second_part.contains(":") ? " " : ":"))) {
									array.append(line);
									array.append("\n\n");
								}
							}

		  					String[] chapterSplit = array.toString().split("\\s\\s");
		  					relativekeysList.clear();
		  					relativekeysList.add(this.key);
		  					bindChapterlistview(booktxt,chaptertxt,Arrays.asList(chapterSplit),relativekeysList);
		  					array.setLength(0);
		  					break;
						} else {
							// The texts of assets 63 and 64 are joined with two spaces so the
							// split below treats them as one verse list. Both keys go to the
							// adapter for the red-letter lookup, and the content cache is left as
							// it was.
							String book63text = getFileContentForFileKey("63");
		  	  			    String book64text = getFileContentForFileKey("64");
		  	  			    String  text3j = book63text + "  "+ book64text;
		  	  			    String[] split3 = text3j.split("\\s\\s");
		  	  			    relativekeysList.clear();
		  	  			    relativekeysList.add(63);
			  				relativekeysList.add(64);
			  				bindChapterlistview(booktxt,chaptertxt,Arrays.asList(split3),relativekeysList);
			  				break;
						}  
							
				case 3:
					//just b c:v c:v etc
					{
						// A verse number of -1 marks a bound that was given as a bare chapter.
						int  startChapterNo=0;
		  				int  startVerseNo=-1;
		  				int  endChapterNo=0;
		  				int  endVerseNo=-1;
		  				
		  				key=searchKey(split,0,booksNamesList);
		  				if (savekey!=key) {   
		  					content=getFileContentForFileKey(((key>9)?"":"0")+key);
		  					savekey=key;
		  				}
		  				
		  				second_part=split[1].trim();
		  				String third_part = split[2].trim();
		  				
		  				boolean firstpartcolon;
		  				firstpartcolon=second_part.indexOf(":")>-1;
		  				if (firstpartcolon) {  //has
		  					String[] firstpartsplit = second_part.split(":");
		  					startChapterNo=Integer.parseInt(firstpartsplit[0]);
		  					startVerseNo=Integer.parseInt(firstpartsplit[1]);
		  				} else {
		  					startChapterNo=Integer.parseInt(second_part);
		  					startVerseNo=-1;
		  				}
		  				
		  				boolean secondpartcolon;
		  				secondpartcolon=third_part.indexOf(":")>-1;
		  				if (secondpartcolon) {
		  					String[] secondpartsplit = third_part.split(":");
		  					endChapterNo=Integer.parseInt(secondpartsplit[0]);
		  					endVerseNo=Integer.parseInt(secondpartsplit[1]);
		  				} else {
		  					endChapterNo=Integer.parseInt(third_part);
		  					endVerseNo=-1;
		  					// A bare end chapter is made exclusive: end 3 becomes 4, and
		  					// collection stops before the line that starts with "4:1".
		  					endChapterNo+=1;
		  				}
		  				 
		  				boolean check = false;
		  				StringBuilder array=new StringBuilder(2048);
		  				String[] versearray = content.split("\\s\\s");
		  				// Collection starts at the first line that matches the start and runs
		  				// until the end bound or the end of the book text. The end line itself is
		  				// appended only when the bound is chapter:verse. For example, "1:6" to
		  				// "1:15" keeps 1:6 through 1:15, while "5" to "7" keeps lines from 5:1 up
		  				// to but not including 8:1.
		  				if (startVerseNo==-1) {
		  					for (int j=0;j<versearray.length;j++) {
		  						String line = versearray[j];
		  						if (line.startsWith(startChapterNo+":"+1)) {
		  							while(true){
		  								line =  versearray[j];
		  								if (endVerseNo==-1) {
		  									if (line.startsWith(endChapterNo+":"+1)) {
		  										check = true;
		  										break;
		  									}
		  								} else {
		  									if (line.startsWith(endChapterNo+":"+endVerseNo)) {
		  										array.append(line);
		  										array.append("\n\n");
		  										check = true;
		  										break;
		  									}
		  								}
		  								array.append(line);
		  								array.append("\n\n");
		  								j++;
		  								if (j>=versearray.length) {
		  									check = true;
		  									break;
		  								}
		  							}
		  						}
		  						// check ends the outer scan once a range has been collected, so
		  						// only the first matching start is used.
		  						if (check) {
		  							break;
		  						}
		  					}
		  				} else {
		  					for (int y=0;y<versearray.length;y++) {
		  						String line = versearray[y];
		  						if (line.startsWith(startChapterNo+":"+startVerseNo)) {
		  							while(true){
		  								    line = versearray[y];
			  								if (endVerseNo==-1) {
			  									if (line.startsWith(endChapterNo+":1")) {
			  										check = true;
			  										break;
			  									}
			  								} else {
			  									if (line.startsWith(endChapterNo+":"+endVerseNo)) {
			  										array.append(line);
			  										array.append("\n\n");
			  										check = true;
			  										break;
			  									}
			  								}
			  								array.append(line);
			  								array.append("\n\n");
			  								y++;
			  								if (y>=versearray.length) {
			  									check = true;
			  									break;
			  								}
			  							}
			  						}
		  							if (check) {
		  								break;
		  							}
		  						}
		  					}
		  					relativekeysList.clear();
		  					relativekeysList.add(this.key);
		  					// The collected verses are separated by "\n\n" and are split on that
		  					// here, unlike the other cases, which split on double whitespace.
		  					bindChapterlistview(booktxt,chaptertxt,Arrays.asList(array.toString().split("\n\n")),relativekeysList);
		  					array.setLength(0);
		  			}
		  			break;
				
		  }
		}catch(Exception ex){
			//error set relax
			relativekeysList.clear();
  				// Any exception in the lookup, such as a missing day entry or an unparsable
  				// number, binds the relax message with the date as title and no book keys.
  				bindChapterlistview(year+"-"+month1+"-"+day,"",
  					Arrays.asList(getResources().getString(R.string.msg_relax).split("\n\n")),
  													relativekeysList);
		}
			// Cleared after every bind attempt, including an entry with more than three parts,
			// which matches no case and binds nothing.
			this.configurationChanged=false;
	}


	       
	/**
	 * Runs once the engine created in onCreate is ready. A default locale whose language is not
	 * English falls back to US English.
	 */
	public void onInit(int status) {
       if (status == TextToSpeech.SUCCESS){
               Locale locale = Locale.getDefault();
               if (!"en".equalsIgnoreCase(locale.getLanguage()) ) {
            	   locale=Locale.US;
               }
			int result = myTTS.setLanguage(locale);
			
			if (result == TextToSpeech.LANG_MISSING_DATA
					|| result == TextToSpeech.LANG_NOT_SUPPORTED) {
				Log.e(TAG, "Language is not available.");
				isTtsCheckOk = false;
				supportInvalidateOptionsMenu();
			} else {
				isTtsCheckOk = true;
				// Pitch and speech rate are set slightly below 1.0, the engine's normal value.
				myTTS.setPitch(0.8f);
				myTTS.setSpeechRate(0.9f);
				int listenerResult = myTTS.setOnUtteranceCompletedListener(this);
				// Without the completion callback the verse chain cannot advance, so reading is
				// disabled.
				if (listenerResult == TextToSpeech.ERROR) {
					
					isTtsCheckOk = false;
				}
				supportInvalidateOptionsMenu();
			}
               
       } else if (status == TextToSpeech.ERROR) {
               Log.e(TAG, "Could not initialize TextToSpeech.");
               isTtsCheckOk = false;
       }
	}

	
	@Override
	public void onUtteranceCompleted(String utteranceId) {
		
		this.speakingIndex++;
		if (listview!=null){
			List<String> contentList = adapter.getContentList();
			
			if (speakingIndex < contentList.size() && speaking ) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							listview.requestFocus();
				            listview.setSelection(speakingIndex);
						}
					});
				speakCurrentVerse(); 	
			} else if (myTTS != null) {
				stopReading();
			}
		}
	}
	
	/**
	 * The favorites helper is created on first use and reused for later favorite actions.
	 */
	public FavoriteDataHelper getFavoriteDatahelper() {
		if (datahelper == null) {
			datahelper = new FavoriteDataHelper(this);
		}
		return datahelper;
	}
	
	private final static String TAG = "DailyReadingActivty";
}
