/*
 * Shows one chapter of a Bible book as a list of verse rows and handles reading, selecting,
 * sharing and moving between chapters and books. A book is loaded off the UI thread by
 * ActivityDataMain.readBibleVerses, then setViewMain or bindListviewChapter builds a fresh
 * BibleContentAdapter for the current chapter. Tapping rows opens a contextual action mode whose
 * callback acts on the adapter's selection list. Screens started for a result come back through
 * onActivityResult, which loads the chosen book or verse the same way. State such as
 * bible_data.key, firstVisibleItem, the text size, the text-to-speech flags and the auto-scroll
 * flag is kept in fields, saved by saveSettings in onPause and onDestroy, and read back by
 * loadSettings.
 */
package com.mineto.ace.kjv;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.view.ActionMode;
import androidx.core.widget.ListViewAutoScrollHelper;

import com.mineto.ace.kjv.favorite.FavoriteDataHelper;
import com.mineto.ace.kjv.slide.ScreenSlidePagerActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;

/**
 * Implements both text-to-speech listeners: onInit decides whether reading is offered, and
 * onUtteranceCompleted moves reading on to the next row.
 */
public class ActivityMain extends ActionBarThemeActivity implements TextToSpeech.OnInitListener,
		TextToSpeech.OnUtteranceCompletedListener {

	public static final String TAG = "ActivityMain";
	/**
	 * Holds the task created by the latest locateChapterWithKey call; it is assigned and executed
	 * only there.
	 */
	private AsyncTask<Void, Void, Void> async;
	/**
	 * Request codes matched in onActivityResult: 101 for the New Testament book list, 102 for the
	 * Old Testament list, 104 for favorites.
	 */
	public static final int requestCodeNtListActivity = 101;

	public static final int requestCodeOtListActivity = 102;

	public static final int requestCodeFavoriteActivity = 104;
	
	private ImageButton btnPre;
	private ImageButton btnNext;
	/**
	 * Replaced by initScrollHelper each time a chapter is bound, which happens before
	 * stopAutoScroll or startAutoScroll use it.
	 */
	private ListViewAutoScrollHelper mScrollHelper;
	/**
	 * Pixels passed to smoothScrollBy on each auto-scroll step, set in loadSettings from the
	 * velocity preference.
	 */
	private int auto_scroll_distance;

	/**
	 * Set in loadSettings from key_zoom_while_reading, default true.
	 */
	public boolean canzoomFont;

	/**
	 * Posted to the list by startAutoScroll and removed again by stopAutoScroll.
	 */
	private Runnable runnable;
	private BibleContentAdapter adapter;
	/**
	 * Non-null only while the contextual mode is open; onDestroyActionMode and closeActionBar set
	 * it back to null.
	 */
	private ActionMode actionMode;
	/**
	 * Row to restore or read from; starts at -1, and bindListviewChapter clamps it to 0 before
	 * selecting. The scroll listener keeps it current, and saveSettings stores it as
	 * FIRST_VISIBLE_ITEM.
	 */
	private int firstVisibleItem = -1;

	private FavoriteDataHelper datahelper;
	/**
	 * Verse text size, kept between 10 and 90 by zoom and saved as listTextSize.
	 */
	int listTextSize = 22;
	/**
	 * Contextual mode for selected rows; the actions work on the adapter's selection list, whose
	 * last element is the most recent tap.
	 */
	private final ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

		@Override
		public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
			// The item whose index is read is the last one in the selection list, which is the row
			// tapped most recently because the click handler appends to the list.
			final ListView mListView = findViewById(R.id.contentList);
			BibleContentAdapter bibleAdapter = (BibleContentAdapter) mListView.getAdapter();
			final List<Integer> selectedItems = bibleAdapter.getSelectedList();
			int selectedIndex = -1;
			if (!selectedItems.isEmpty()) {
				selectedIndex = selectedItems.get(selectedItems.size() - 1);
			}
			// A row reads like "3:16 For God so loved", so locationPart is the text before the
			// first space, here "3:16".
			final String selectedLine = bibleAdapter.getContentList().get(selectedIndex).trim();
			String locationPart = selectedLine.substring(0, selectedLine.indexOf(" ")).trim();
			String chapterIndex = "";
			String chapterSubIndex = "";
			try {
				// Splitting "3:16" gives chapter "3" and verse "16"; a location without a colon
				// throws on data[1], which is caught, so the verse stays "".
				String data[] = locationPart.split(":");
				chapterIndex = data[0];
				chapterSubIndex = data[1];
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// Old volume names come first, then new ones, so key "01" picks index 0 and key "40"
			// picks index 39.
			List<String> v = new ArrayList<>();
			String[] old = getResources().getStringArray(R.array.old_volumes);
			String[] nt = getResources().getStringArray(R.array.new_volumes);
			v.addAll(Arrays.asList(old));
			v.addAll(Arrays.asList(nt));
			String strVolume = v.get(Integer.parseInt(bible_data.key) - 1);
			StringBuilder bibleVersesToShare = new StringBuilder(140);

			// Sorts a copy so shared or copied text follows list order whatever order the rows
			// were tapped in, while the adapter's list keeps the latest tap last.
			List<Integer> selectedItemsClone = new ArrayList<>(selectedItems);
			Collections.sort(selectedItemsClone);
			for (Integer index : selectedItemsClone) {
				bibleVersesToShare.append(bibleAdapter.getContentList().get(index)).append("  ");
			}

			// Each verse is followed by two spaces; trim removes the trailing pair.
			String verseText = bibleVersesToShare.toString().trim();

			int itemId = item.getItemId();
			if (itemId == R.id.daily_context_menu_share) {
				SharedPreferences sharedPreferences = getSharedPreferences(
						getString(R.string.preference_name), MODE_PRIVATE);

				// The promotional line is added unless the preference was turned off; the default
				// is on.
				boolean isWithPromotionURL = sharedPreferences.getBoolean(
						getString(R.string.share_with_promotion_url), true);

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				// The subject names only the latest selected location, with " etc." added when
				// more than one verse is selected.
				if (selectedItems.size() > 1) {
					shareIntent.putExtra(Intent.EXTRA_SUBJECT, strVolume + " " + locationPart + " etc.");
				} else {
					shareIntent.putExtra(Intent.EXTRA_SUBJECT, strVolume + " " + locationPart);
				}
				shareIntent.putExtra(Intent.EXTRA_TEXT, strVolume + " " + verseText + 
						(isWithPromotionURL ? "\n\n" + getString(R.string.shared_via_bible_kjv) : ""));
				startActivity(Intent.createChooser(shareIntent, getString(R.string.title_share_via)));
				// Finishing the mode runs onDestroyActionMode, which clears the selection and
				// redraws the list.
				actionMode.finish();
			} else if (itemId == R.id.context_menu_bookmark) {
				Intent intent = new Intent(ActivityMain.this, ActivityBookMarkAdder.class);
				// A bookmark covers only the latest selected row, along with the first chapter
				// title and the book key.
				intent.putExtra("text", selectedLine);
				intent.putExtra("volume", bible_data.xs[0]);
				intent.putExtra("volumekey", bible_data.key);
				intent.putExtra("updating", false);
				startActivity(intent);
				actionMode.finish();
			} else if (itemId == R.id.daily_context_menu_favorite) {
				FavoriteDataHelper dh = getFavoriteDatahelper();
				// The favorite action toggles: an existing favorite for this book, chapter and
				// verse is deleted, otherwise one is inserted.
				if (dh.isFavorite(bible_data.key, chapterIndex, chapterSubIndex)) {
					try {
						dh.delete(bible_data.key, chapterIndex, chapterSubIndex);
						Toast.makeText(ActivityMain.this,
								strVolume + " " + chapterIndex + ":" + chapterSubIndex + " has been unfavorited!", Toast.LENGTH_LONG)
								.show();
						// Redraws the row in place; the child index is the position minus the
						// first visible position, so position 12 with row 10 at the top is child
						// 2.
						adapter.getView(selectedIndex, mListView.getChildAt(selectedIndex - mListView.getFirstVisiblePosition()), mListView);
						actionMode.finish();
					} catch (Exception e) {
						Toast.makeText(ActivityMain.this,
								strVolume + " " + chapterIndex + ":" + chapterSubIndex + "  unfavorite action failed!", Toast.LENGTH_LONG)
								.show();
					}
					// Returns here so the finish at the end of the favorite branch is skipped; if
					// the delete threw, the mode stays open.
					return true;
				} else {
					// A location without a colon has no verse number, so it is not added.
					long rowId = chapterSubIndex.isEmpty() ? -1 : dh.insertTask(bible_data.key,
							Integer.parseInt(chapterIndex), Integer.parseInt(chapterSubIndex), selectedLine.substring(selectedLine.indexOf(" ")).trim());
					// -1 is also the value chosen above for a location without a verse number, so
					// that case shows the failure toast.
					if (rowId > -1) {
						// Scrolls the newly favorited row to the top before it is redrawn with its
						// icon.
						mListView.setSelection(selectedIndex);
						adapter.getView(selectedIndex, mListView.getChildAt(selectedIndex - mListView.getFirstVisiblePosition()), mListView);
						Toast.makeText(
								ActivityMain.this,
								strVolume
										+ " "
										+ chapterIndex + ":" + chapterSubIndex
										+ " " + getString(R.string.verse_added_to_favorite_verses),
								Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(
								ActivityMain.this,
								getString(R.string.add) + strVolume + "  " + chapterIndex + ":" + chapterSubIndex + " "
										+ getString(R.string.verse_add_failed),
								Toast.LENGTH_LONG).show();
					}
				}
				actionMode.finish();
			} else if (itemId == R.id.context_menu_copy) {
				ClipboardManager cb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				// The clip is the volume name, two spaces, then the joined verses in list order.
				ClipData clip = ClipData.newPlainText("Bible Verse", strVolume + "  " + verseText);
				cb.setPrimaryClip(clip);
				Toast.makeText(getApplicationContext(), "selected verses are copied", Toast.LENGTH_LONG).show();
				actionMode.finish();
			} else if (itemId == R.id.context_menu_full_screen) {
				// Leaves full screen without closing the mode; invalidate runs onPrepareActionMode
				// again, which hides this item now that the bars are visible.
				isStatusBarVisible = true;
				fullScreenExit();
				actionMode.invalidate();
				return false;
			} else if (itemId == R.id.context_menu_tts) {
				// Reading starts from the first visible row, not from the selection; invalidate
				// updates the read/stop title and icon.
				handleReadingFromMenu(firstVisibleItem);
				actionMode.invalidate();
			} else {
				return false;
			}

			return true;
		}

		@Override
		public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
			// Inflated once per mode; onPrepareActionMode adjusts titles and visibility on every
			// invalidate.
			MenuInflater inflater = actionMode.getMenuInflater();
			inflater.inflate(R.menu.context_menu_main, menu);
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode actionMode) {
			// Clearing the shared selection list and nulling the field means the next tap starts a
			// new mode with one item.
			adapter.getSelectedList().clear();
			adapter.notifyDataSetChanged();
			ActivityMain.this.actionMode = null;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
			// The item titles depend on the latest selected row, so this runs again each time the
			// selection changes and invalidate is called.
			Menu menuLocal = actionMode.getMenu();

			MenuItem item = menuLocal.findItem(R.id.daily_context_menu_favorite);
			
			final List<Integer> selectedItems = adapter.getSelectedList();
			final int selectedIndex = selectedItems.get(selectedItems.size() - 1);
			final String selectedLine = adapter.getContentList().get(selectedIndex);
			final String bibleVersionKey = adapter.key;
			// Group 1 is the chapter and group 2 the verse; without a match both stay "" when the
			// favorite state is looked up.
			Matcher matcher = Consts.PATTERN_LOCATION.matcher(selectedLine.trim());
			String chapterIndex = "";
			String chapterSubIndex = "";
			if (matcher.find()) {
				chapterIndex = matcher.group(1);
				chapterSubIndex = matcher.group(2);
			} 
			
			FavoriteDataHelper dh = adapter.getFavoriteDataHelper();
			if (dh.isFavorite(bibleVersionKey, chapterIndex, chapterSubIndex)) {
				item.setTitle(getString(R.string.title_unfavorite));
			} else { 
				item.setTitle(getString(R.string.title_favorite));
			}

			// The toggle-full-screen item shows only while the status bar is hidden.
			menuLocal.findItem(R.id.context_menu_full_screen).setVisible(!isStatusBarVisible);

			// Same text-to-speech rules as in onCreateOptionsMenu: the item is hidden unless
			// onInit succeeded, and its title shows stop while reading.
			MenuItem menuItemTts = menuLocal.findItem(R.id.context_menu_tts);
			if (menuItemTts != null) {
				if (isTtsCheckOk) {
					menuItemTts.setEnabled(true);
					menuItemTts.setVisible(true);
					if (speaking) {
						menuItemTts.setTitle(R.string.title_stop_reading).setEnabled(true);
						menuItemTts.setIcon(getResources().getDrawable(R.drawable.ic_action_tts_muted));
					} else {
						menuItemTts.setTitle(R.string.title_read).setEnabled(true);
						menuItemTts.setIcon(getResources().getDrawable(R.drawable.ic_action_tts));
					}
				} else {
					menuItemTts.setEnabled(false);
					menuItemTts.setVisible(false);
				}
			}

			Log.d(TAG, "onPrepareActionMode");
			return false;
		}
	};

	/**
	 * Holds the book key, the chapter titles in xs and the current chapter index; it is filled on
	 * background tasks and read on the UI thread after they finish.
	 */
	protected ActivityDataMain bible_data = new ActivityDataMain();
	/**
	 * Row layout for the adapter; loadSettings sets it to select_text every time.
	 */
	protected int resourceId = R.layout.select_text;
	/**
	 * Controls whether the previous, next and locate buttons are shown; read in bindNaviButtons.
	 */
	private boolean showBtnPreNext = false;
	public boolean showFavoriteIcon = true;
	public boolean showRedLetter = true;
	/**
	 * speaking is true between startReading and stopReading; speakingIndex is the adapter row
	 * being spoken.
	 */
	private boolean speaking = false;
	private int speakingIndex;
	private TextToSpeech myTTS;
	/**
	 * Set by onConfigurationChanged and consumed by the next bindListviewChapter, so a rebind
	 * after a configuration change does not stop reading.
	 */
	private boolean configurationChanged = false;
	/**
	 * Set only in onInit; it gates every text-to-speech menu item and handleReadingFromMenu.
	 */
	private boolean isTtsCheckOk = false;

	/**
	 * True while auto-scroll runs; it toggles the menu title and makes stopAutoScroll do nothing
	 * when it is false.
	 */
	public boolean mHandler_started = false;
	private String autoScrollVelocity = "8";
	/**
	 * False after fullScreenEnter; the back key and the contextual full-screen item set it back to
	 * true.
	 */
	private boolean isStatusBarVisible = true;

	/**
	 * Rebuilds the list for the current chapter of bible_data; bible_data.readBibleVerses must
	 * have finished first, because the chapter rows and the title come from it.
	 */
	private void bindListviewChapter() {
		// Disables the previous helper before initScrollHelper replaces it.
		if (mScrollHelper != null) {
			mScrollHelper.setEnabled(false);
		}
		// Closes any open contextual mode, because its selected indexes refer to the rows being
		// replaced.
		closeActionBar();

		List<String> v = new ArrayList<>();
		String[] old = getResources().getStringArray(R.array.old_volumes);
		String[] nt = getResources().getStringArray(R.array.new_volumes);
		v.addAll(Arrays.asList(old));
		v.addAll(Arrays.asList(nt));
		// The key is parsed as a number, so "05" becomes 5 and selects volume index 4.
		int intKey = Integer.parseInt(bible_data.key);
		String strVolume = v.get(intKey - 1);

		// Unless a configuration change just happened, a new chapter stops any reading and resets
		// the reading position to row 0.
		if (configurationChanged) {
			configurationChanged = false;
		} else {
			try {
				myTTS.stop();
			} catch (Exception e) {
			}
			speaking = false;
			speakingIndex = 0;
			supportInvalidateOptionsMenu();
		}

		final ListView lv = findViewById(R.id.contentList);
		// A new helper bound to this list is created first; stopAutoScroll then clears the running
		// flag if auto-scroll was on.
		initScrollHelper();
		stopAutoScroll();

		adapter = new BibleContentAdapter(this);
		adapter.setTextsize(listTextSize);
		List<String> chapterList = bible_data.fetchListForChapter();
		adapter.setContentList(chapterList);

		// The first row sets the title: "5:1 ..." gives chapter "5" and a title of the volume name
		// plus " 5"; a row without a colon gives chapter 1 and the volume name alone.
		String content = chapterList.get(0);
		String chapter;
		int colonIdx = content.indexOf(":");
		if (colonIdx > -1) {
			chapter = content.substring(0, colonIdx).trim();
			String volTitle = " " + strVolume + " " + chapter;
			setTitle(volTitle);
			Objects.requireNonNull(getSupportActionBar()).setTitle(volTitle);
			bible_data.chapter = Integer.parseInt(chapter);
		} else {
			chapter = "1";
			String volTitle = " " + strVolume;
			setTitle(volTitle);
			Objects.requireNonNull(getSupportActionBar()).setTitle(volTitle);
			bible_data.chapter = 1;
		}

		// Copies the activity's display flags and the shared favorites helper into the new
		// adapter.
		adapter.setResourceId(resourceId);
		adapter.favoriteDataHelper = getFavoriteDatahelper();
		adapter.showFavoriteIcon = showFavoriteIcon;
		adapter.showRedLetter = showRedLetter;
		adapter.key = bible_data.key;
		
		// The red-letter asset name uses the numeric key without padding, so key "05" loads
		// "5_red.txt".
		if (adapter.showRedLetter) {
			String filename = intKey + "_red.txt";
			populateAdapterRedLetterMap4KJV(adapter, filename);
		}
		
		lv.setAdapter(adapter);

		// Jumps to the top, then to the saved row; a saved value of -1 becomes row 0.
		lv.smoothScrollToPositionFromTop(0, 0);
		lv.setSelection(Math.max(firstVisibleItem, 0));
		lv.requestFocus();

		lv.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			// Handles every scroll step: it tracks the top row for restoring and reading, and
			// stops auto-scroll at the end of the chapter.
			@Override
			public void onScroll(AbsListView view, int firstVis, int visibleCount, int totalCount) {
				// Position 0 is recorded only once the list has rows on screen, so the call made
				// before the first layout does not overwrite the row being restored.
				if (firstVis != 0 || view.getChildCount() > 0) {
					firstVisibleItem = firstVis;
				}

				// True once the last visible row is the last row, for example first 40 plus 10
				// visible against a total of 50.
				boolean loadMore = firstVis + visibleCount >= totalCount;

				if (loadMore) {
					// stop auto scrolling once the last item is fully on screen
					boolean lastItemCutOff = view.getChildAt(view.getChildCount() - 1)
							.getBottom() > view.getHeight();

					if (!lastItemCutOff) {
						stopAutoScroll();
					}
				}
			}
		});

		// Touches on the list go to a gesture detector built on FlingGestureDetector and wrapped
		// in ViewTouchListener.
		GestureDetector gestureDetector = new GestureDetector(this, new FlingGestureDetector(this));
		View.OnTouchListener listener = new ViewTouchListener(this, gestureDetector);
		lv.setOnTouchListener(listener);

		lv.setFastScrollEnabled(true);

		setFastScrollAlwaysVisible(lv);

		// The selection itself is kept in the adapter's list, not in the ListView's checked state.
		lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		// Each tap toggles its row in the selection: removing the last row closes the mode,
		// removing another retitles the mode from the latest remaining row, and adding a row opens
		// the mode if needed.
		lv.setOnItemClickListener((parent, view, position, id) -> {
			final List<Integer> selectedItems = adapter.getSelectedList();
			if (selectedItems.contains(position)) {
				// Cast to Integer so the value is removed, not the element at that index.
				selectedItems.remove((Integer) position);
				if (selectedItems.isEmpty()) {
					closeActionBar();
				} else if (actionMode != null) {
					final int selectedIndex = selectedItems.get(selectedItems.size() - 1);
					final String selectedLine = adapter.getContentList().get(selectedIndex);
					Matcher matcher = Consts.PATTERN_LOCATION.matcher(selectedLine.trim());
					if (matcher.find()) {
						String location = matcher.group();
						actionMode.setTitle(selectedItems.size() + " selected, " + location);
					}
					actionMode.invalidate();
				}
			} else {
				selectedItems.add(position);
				if (actionMode == null) {
					// The position is already in the list, so onPrepareActionMode, which runs when
					// the mode starts, finds a latest selection to read.
					actionMode = startSupportActionMode(ActivityMain.this.mActionModeCallback);
				}
				final String selectedLine = adapter.getContentList().get(position);
				Matcher matcher = Consts.PATTERN_LOCATION.matcher(selectedLine.trim());
				if (matcher.find()) {
					String location = matcher.group();
					// The title shows the count and the tapped location, for example "2 seleted,
					// 3:16".
					actionMode.setTitle(selectedItems.size() + " seleted, " + location);
				}
			}
			// Redraws the tapped row so its selected state shows.
			adapter.getView(position, view, lv);
		});

		// Long presses are consumed and do nothing.
		lv.setOnItemLongClickListener((parent, view, position, id) -> true);
	}

	/**
	 * Both preferences default to false, which leaves the fast-scroll thumb hidden when idle and
	 * the scrollbar on the right.
	 */
	private void setFastScrollAlwaysVisible(ListView listView) {
		SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.preference_name), MODE_PRIVATE);
		listView.setFastScrollAlwaysVisible(sharedPreferences.getBoolean("pref_auto_scroll_bar_visible", false));

		boolean isScrollBarOnLeft = sharedPreferences.getBoolean("listview_scrollbar_on_left", false);
		if (isScrollBarOnLeft) {
			listView.setVerticalScrollbarPosition(ListView.SCROLLBAR_POSITION_LEFT);
		} else {
			listView.setVerticalScrollbarPosition(ListView.SCROLLBAR_POSITION_RIGHT);
		}
	}

	@Override
	public void zoom(float movement) {
		super.zoom(movement);
		final ListView listView = findViewById(R.id.contentList);
		int newFontSize = (int) (listTextSize * movement);
		if (newFontSize < 10) {
			return;
		}
		if (newFontSize > 90) {
			return;
		}
		listTextSize = newFontSize;

		adapter.setTextsize(listTextSize);
		adapter.notifyDataSetChanged();
	}

	/**
	 * The buttons may not exist in the layout; a null btnPre skips setup of all three buttons.
	 */
	private void bindNaviButtons() {
		btnPre = findViewById(R.id.buttonPrevious);
		btnNext = findViewById(R.id.buttonNext);

		ImageButton imgbtnLocator = findViewById(R.id.buttonLocate);

		if (btnPre != null) {
			if (showBtnPreNext) {
				btnPre.setVisibility(View.VISIBLE);
				btnNext.setVisibility(View.VISIBLE);
				imgbtnLocator.setVisibility(View.VISIBLE);
			} else {
				btnPre.setVisibility(View.GONE);
				btnNext.setVisibility(View.GONE);
				imgbtnLocator.setVisibility(View.GONE);
			}

			// Previous and next act only once a book is loaded: they reset the saved row to the
			// top, move bible_data one chapter and rebind the list.
			View.OnClickListener previousListener = v -> {
				stopAutoScroll();
				if (bible_data.xs != null) {
					firstVisibleItem = 0;
					bible_data.movePrevious();
					bindListviewChapter();
				}
			};
			btnPre.setOnClickListener(previousListener);

			View.OnClickListener nextListener = v -> {
				stopAutoScroll();
				if (bible_data.xs != null) {
					firstVisibleItem = 0;
					bible_data.moveNext();
					bindListviewChapter();
				}

			};
			btnNext.setOnClickListener(nextListener);

			imgbtnLocator.setOnClickListener(v -> {
				if (bible_data.xs != null && bible_data.xs.length > 0) {
					startActivityLocator();
				}
			});
		}
	}

	/**
	 * finish also runs onDestroyActionMode, which clears the selection; the field is cleared here
	 * as well.
	 */
	void closeActionBar() {
		if (actionMode != null) {
			actionMode.finish();
			actionMode = null;
		}
	}

	/**
	 * Created on first use and shared with every adapter; onDestroy closes it.
	 */
	public FavoriteDataHelper getFavoriteDatahelper() {
		if (datahelper == null) {
			datahelper = new FavoriteDataHelper(this);
		}
		return datahelper;
	}

	/**
	 * Toggles reading when text-to-speech is ready; otherwise it shows a short message.
	 */
	private void handleReadingFromMenu(int startIndex) {
		if (isTtsCheckOk && !speaking) {
			startReading(startIndex);
		} else if (isTtsCheckOk && speaking) {
			stopReading();
		} else {
			Toast.makeText(getApplicationContext(),
					R.string.texttospeech_data_is_not_ready_try_install_them_next_time,
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Loads another book off the UI thread, then opens the given chapter with the verse's row on
	 * top.
	 */
	private void handleSelectedKey(final String key, final int chapter, final int subchapter) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// These fields are written on the background thread and read on the UI thread only
				// after onPostExecute.
				bible_data.key = key;
				bible_data.indexForCurrentChapter = 0;
				bible_data.readBibleVerses(ActivityMain.this);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// Replaces the clipboard with an empty clip.
				ClipboardManager cb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText("Bible Verse", "");
				cb.setPrimaryClip(clip);
				bible_data.setChapterIndex(ActivityMain.this, chapter);
				// Turns the 1-based verse number into a 0-based row, so verse 16 becomes row 15.
				firstVisibleItem = subchapter - 1;
				setViewMain();
			}

			@Override
			protected void onPreExecute() {
			}

		}.execute();
	}

	/**
	 * Reapplies the display settings to the adapter already in place without reloading the
	 * chapter; it does nothing when the main layout or the list is absent.
	 */
	void invalidateListView() {
		if (findViewById(R.id.layout_main) != null) {
			ListView lv = findViewById(R.id.contentList);
			if (lv == null) {
				return;
			}
			ListAdapter listAdapter = lv.getAdapter();

			if (listAdapter != null) {
				BibleContentAdapter bibleAdapter = (BibleContentAdapter) listAdapter;
				bibleAdapter.setTextsize(listTextSize);
				bibleAdapter.setResourceId(resourceId);
				bibleAdapter.showFavoriteIcon = showFavoriteIcon;
				bibleAdapter.showRedLetter = showRedLetter;
				bibleAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Returns the saved book key as two digits: "" gives "01" and "5" gives "05".
	 */
	String loadKey(SharedPreferences sp) {
		String akey = "01";
		String spKey = sp.getString("key", "01").trim();

		if (!spKey.equalsIgnoreCase("")) {
			akey = spKey;
		}

		if (akey.length() < 2) {
			akey = "0" + akey;
		}

		return akey;
	}

	/**
	 * Reads the saved book, chapter, row, text size and display flags. Velocity "8" gives 5 pixels
	 * per step, "12" 4, "20" 3, "30" 2, "40" 1, and any other value 2.
	 */
	private void loadSettings() {
		SharedPreferences sp = getSharedPreferences(getString(R.string.preference_name), MODE_PRIVATE);

		bible_data.key = loadKey(sp);
		bible_data.indexForCurrentChapter = sp.getInt("chapterIndex", 0);

		firstVisibleItem = sp.getInt("FIRST_VISIBLE_ITEM", 0);
		listTextSize = sp.getInt("listTextSize", 22);

		canzoomFont = sp.getBoolean("key_zoom_while_reading", true);
		autoScrollVelocity = sp.getString("pref_auto_scroll_velocity", "8");
		switch (autoScrollVelocity) {
		case "8":
			auto_scroll_distance = 5;
			break;
		case "12":
			auto_scroll_distance = 4;
			break;
		case "20":
			auto_scroll_distance = 3;
			break;
		case "30":
			auto_scroll_distance = 2;
			break;
		case "40":
			auto_scroll_distance = 1;
			break;
		default:
			auto_scroll_distance = 2;
		}

		showBtnPreNext = sp.getBoolean("showBtnPreNext", true);
		showFavoriteIcon = sp.getBoolean("show_favorite_icon", true);

		showRedLetter = sp.getBoolean("show_red_letter", false);

		resourceId = R.layout.select_text;
	}

	/**
	 * If the requested book is already loaded, the code jumps within it; otherwise it loads the
	 * book first. A missing chapter or verse defaults to 1.
	 */
	private void locateBookChapterThroughBundle(Intent data) {
		Bundle extras = data.getExtras();
		String key = extras.getString("key");
		int chapterIndex = extras.getInt("chapter", 1);
		int chapterSubIndex = extras.getInt("subchapter", 1);

		if (key != null) {
			if (key.equals(bible_data.key) && bible_data.xs != null) {
				bible_data.setChapterIndex(this, chapterIndex);
				firstVisibleItem = chapterSubIndex - 1;

				setViewMain();
			} else {
				bible_data.key = key;
				firstVisibleItem = 0;
				handleSelectedKey(bible_data.key, chapterIndex, chapterSubIndex);
			}
		}
	}

	/**
	 * Opens a book at its first chapter; here the chapter index is reset after the verses are
	 * read, while handleSelectedKey resets it before.
	 */
	private void locateChapterWithKey(final String key) {
		// an AsyncTask can only be executed once, so a fresh one is needed per call
		async = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				bible_data.key = key;
				bible_data.readBibleVerses(ActivityMain.this);
				bible_data.indexForCurrentChapter = 0;
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				ClipboardManager cb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				cb.setText("");
				setViewMain();
			}

			@Override
			protected void onPreExecute() {
			}

		};

		async.execute();
	}

	/**
	 * Favorites return their location under chapterIndex and chapterSubIndex, each defaulting to
	 * 1.
	 */
	private void locateSpecificVerseForActivityResult(Intent data) {
		if (data != null && data.getExtras() != null) {
			Bundle extras = data.getExtras();
			String key = extras.getString("key");

			int chapterIndex = extras.getInt("chapterIndex", 1);
			int chapterSubIndex = extras.getInt("chapterSubIndex", 1);
			bible_data.key = key;
			handleSelectedKey(bible_data.key, chapterIndex, chapterSubIndex);
		}
	}

	/**
	 * Saves the text size when a pinch zoom ends, so onResume and later launches use it.
	 */
	@Override
	public void onActionPointerUp() {
		if (isZoomed()) {
			Log.d(TAG, "onActionPointerUp onActionPointerUp onActionPointerUp");
			SharedPreferences sp = getSharedPreferences(getString(R.string.preference_name), MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putInt("listTextSize", listTextSize);
			editor.apply();
		}

		super.onActionPointerUp();
	}

	/**
	 * Goes through the button's click listener so keyboard and gesture navigation share its logic;
	 * performClick runs the listener even when the button is hidden.
	 */
	@Override
	public void moveNext() {
		if (mHandler_started) {
			stopAutoScroll();
		}

		final ImageButton btn = findViewById(R.id.buttonNext);
		if (btn != null) {
			btn.performClick();
		}
	}

	@Override
	public void movePrevious() {
		if (mHandler_started) {
			stopAutoScroll();
		}
		final ImageButton btn = findViewById(R.id.buttonPrevious);
		if (btn != null) {
			btn.performClick();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * The reading position is reset on every result. Book-list results load the chosen book, a
	 * settings result restarts this activity without animation so onCreate reads the new
	 * preferences, and a favorites result reloads the settings before jumping to the verse.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		speakingIndex = 0;
		if (requestCode == requestCodeOtListActivity && resultCode == RESULT_OK) {
			if (data != null && data.getExtras() != null) {
				Log.d(TAG, "requestCodeOtListActivity");
				Bundle extras = data.getExtras();
				String key = extras.getString("key");
				bible_data.key = key;
				firstVisibleItem = 0;
				locateChapterWithKey(key);
			}
		} else if (requestCode == requestCodeNtListActivity && resultCode == RESULT_OK) {
			if (data != null && data.getExtras() != null) {
				Log.d(TAG, "requestCodeNtListActivity");
				Bundle extras = data.getExtras();
				String key = extras.getString("key");
				bible_data.key = key;
				firstVisibleItem = 0;
				locateChapterWithKey(key);
			}
		} else if (requestCode == Consts.requestCodeSettingsActivity) {
			// The same intent is restarted, so a launch that carried a chapter extra opens that
			// chapter again.
			Intent i = getIntent();
			overridePendingTransition(0, 0);
			i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			finish();
			overridePendingTransition(0, 0);
			startActivity(i);
		} else if (requestCode == requestCodeFavoriteActivity) {
			loadSettings();
			if (resultCode == RESULT_OK) {
				firstVisibleItem = 0;
				locateSpecificVerseForActivityResult(data);
			}
		}
		// Any other result that carries extras is also passed here, after the request-specific
		// handling above. A testament list's book is left to its own load, which opens it.
		if (requestCode != requestCodeOtListActivity && requestCode != requestCodeNtListActivity
				&& data != null && data.getExtras() != null) {
			locateBookChapterThroughBundle(data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		configurationChanged = true;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences sp = getSharedPreferences(getString(R.string.preference_name), MODE_PRIVATE);
		setContentView(R.layout.main);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		/*
		 * Screen will stay on while this activity is shown
		 */
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		Intent intent = getIntent();
		// Only the presence of "chapter" is checked; the key defaults to "01" and the verse to 0,
		// which makes firstVisibleItem -1 and leaves the list at row 0.
		if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("chapter")) {
			loadSettings();
			Bundle extras = intent.getExtras();
			final String rtkey = extras.getString("key", "01");
			final int chapter = extras.getInt("chapter");
			final int subchapter = extras.getInt("subchapter");

			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					bible_data.key = rtkey;
					bible_data.indexForCurrentChapter = 0;
					bible_data.readBibleVerses(ActivityMain.this);
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					ClipboardManager cb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					cb.setText("");

					bible_data.setChapterIndex(ActivityMain.this, chapter);
					firstVisibleItem = subchapter - 1;
					bindListviewChapter();
				}

				@Override
				protected void onPreExecute() {
					View mainLayout = findViewById(R.id.layout_main);

					if (mainLayout != null) {
						mainLayout.setKeepScreenOn(true);
					}
					// Runs on the UI thread before loading, so the navigation buttons work as soon
					// as the chapter is bound.
					configurationChanged = false;
					bindNaviButtons();
				}

			}.execute();
		} else {
			loadSettings();
			new AsyncTask<Void, String, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					// Uses the key and chapter index that loadSettings has just read.
					bible_data.readBibleVerses(ActivityMain.this);
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
					setViewMain();
				}

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
				}
			}.execute();
		}

		myTTS = new TextToSpeech(this, this);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		Log.d(TAG, "onCreateOptionsMenu");

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.actions_main, menu);

		MenuItem menuItemAutoScroll = menu.findItem(R.id.menu_id_auto_scroll);
		ListView lv = findViewById(R.id.contentList);
		int lastPosition = lv.getLastVisiblePosition();
		int length = lv.getCount();
		if (menuItemAutoScroll != null) {
			// Auto-scroll is disabled when the last row is already visible, for example the last
			// visible row 49 in a list of 50.
			if (lastPosition + 1 == length) {
				menuItemAutoScroll.setEnabled(false);
			} else {
				menuItemAutoScroll.setEnabled(true);
			}

			if (mHandler_started) {
				menuItemAutoScroll.setTitle(R.string.stop_auto_scroll);
			} else {
				menuItemAutoScroll.setTitle(R.string.auto_scroll);
			}
		}

		MenuItem menuItemTts = menu.findItem(R.id.menu_id_read_tts);
		if (isTtsCheckOk) {
			menuItemTts.setEnabled(true);
			menuItemTts.setVisible(true);
			if (speaking) {
				menuItemTts.setTitle(R.string.title_stop_reading).setEnabled(true);
				menuItemTts.setIcon(getResources().getDrawable(R.drawable.ic_action_tts_muted));
			} else {
				menuItemTts.setTitle(R.string.title_read).setEnabled(true);
				menuItemTts.setIcon(getResources().getDrawable(R.drawable.ic_action_tts));
			}
		} else {
			menuItemTts.setVisible(false);
			menuItemTts.setEnabled(false);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		if (datahelper != null) {
			try {
				datahelper.close();
			} catch (Exception e) {
			}
		}

		if (myTTS != null) {
			try {
				myTTS.stop();
			} catch (Exception e) {
			}

			try {
				myTTS.shutdown();
			} catch (Exception e) {
			}
			myTTS = null;
		}

		saveSettings();
		super.onDestroy();
	}

	@Override
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {
			Locale locale = Locale.getDefault();
			if (!"en".equalsIgnoreCase(locale.getLanguage())) {
				locale = Locale.US;
			}
			int result = myTTS.setLanguage(locale);

			if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
				Log.e(TAG, "Language is not available.");
				isTtsCheckOk = false;
			} else {
				isTtsCheckOk = true;
				myTTS.setPitch(0.8f); // Set pitch
				myTTS.setSpeechRate(0.9f); // Set voice speed
				result = myTTS.setOnUtteranceCompletedListener(this);
				if (result == TextToSpeech.ERROR) {
					isTtsCheckOk = false;
				}
			}
			// Rebuilds the menu so the read item appears once the engine is ready.
			supportInvalidateOptionsMenu();
		} else if (status == TextToSpeech.ERROR) {
			Log.e(TAG, "Could not initialize TextToSpeech.");
			isTtsCheckOk = false;
		}
	}

	@Override
	public boolean onKeyUp(int keycode, KeyEvent e) {
		if ((keycode == KeyEvent.KEYCODE_DPAD_LEFT || keycode == KeyEvent.KEYCODE_V)) {
			btnPre = findViewById(R.id.buttonPrevious);

			if (btnPre != null) {
				btnPre.performClick();
				supportInvalidateOptionsMenu();
				return true;
			}
		} else if ((keycode == KeyEvent.KEYCODE_DPAD_RIGHT || keycode == KeyEvent.KEYCODE_N)) {
			btnNext = findViewById(R.id.buttonNext);
			if (btnNext != null) {
				btnNext.performClick();
				supportInvalidateOptionsMenu();
				return true;
			}
		}

		if (keycode == KeyEvent.KEYCODE_BACK) {
			if (!isStatusBarVisible) {
				isStatusBarVisible = true;
				fullScreenExit();
				return true;
			} else {
				Log.d(TAG, "KeyEvent.KEYCODE_BACK");
				speaking = false;
				speakingIndex = 0;
				try {
					myTTS.stop();
				} catch (Exception ex) {
				}
			}
		}

		return super.onKeyUp(keycode, e);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		loadSettings();
		if (intent != null && intent.getExtras() != null) {
			Bundle extras = intent.getExtras();
			if (extras.containsKey("key") && extras.containsKey("chapter")) {
				String key = extras.getString("key");
				int chapter = extras.getInt("chapter");
				int subchapter = extras.getInt("subchapter");

				if (key.equals(bible_data.key) && bible_data.xs != null) {
					bible_data.setChapterIndex(this, chapter);
					firstVisibleItem = subchapter - 1;
					setViewMain();
				} else if (bible_data.xs != null) {
					bible_data.key = key;
					firstVisibleItem = 0;
					handleSelectedKey(bible_data.key, chapter, subchapter);
				} else {
					bible_data.key = key;
					firstVisibleItem = 0;
					handleSelectedKey(bible_data.key, chapter, subchapter);
				}
			}
		}
	}

	private void startActivitySelectNtBook() {
		Intent intent = new Intent(this, ActivitySelectNtBook.class);
		startActivityForResult(intent, requestCodeNtListActivity);
	}

	private void startActivitySelectOtBook() {
		Intent intent = new Intent(this, ActivitySelectOtBook.class);
		startActivityForResult(intent, requestCodeOtListActivity);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		super.onOptionsItemSelected(item);

		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			finish();
			return true;
		} else if (itemId == R.id.menu_id_settings){
			startActivitySettings();
			return true;
		}else if (itemId == R.id.menu_id_toggle_notification_bar) {
			if (isStatusBarVisible) {
				fullScreenEnter();
				isStatusBarVisible = false;
			} else {
				fullScreenExit();
				isStatusBarVisible = true;
			}			
		} else if (itemId == R.id.menu_id_read_tts) {
			handleReadingFromMenu(firstVisibleItem);
			return true;
		} else if (itemId == R.id.menu_id_daily_reading) {
			startActivityDailyReading();
			return true;
		} else if (itemId == R.id.menu_id_select_bookmark) {
			startActivityBookmark();
			return true;
		} else if (itemId == R.id.menu_id_select_query) {
			Intent searchIntent = new Intent(this, ActivitySearch.class);
			searchIntent.putExtra("listTextSize", listTextSize);
			startActivityForResult(searchIntent, 1);
			return true;
		} else if (itemId == R.id.menu_id_favorites) {
			startActivityFavoriteList();
			return true;
		} else if (itemId == R.id.menu_id_quick_locator) {
			if (bible_data.xs != null && bible_data.xs.length > 0) {
				startActivityLocator();
				return true;
			} else {
				return false;
			}
		} else if (itemId == R.id.menu_id_select_new) {
			startActivitySelectNtBook();
		} else if (itemId == R.id.menu_id_select_old) {
			startActivitySelectOtBook();
		} else if (itemId == R.id.menu_id_select_goto) {
			if (bible_data.xs != null && bible_data.xs.length > 0) {
				// The chapter count comes from the old or new array by position; if the old array
				// held 39 names, key 40 would read index 0 of the new array.
				int intKey = Integer.parseInt(bible_data.key);
				Resources resource = getResources();
				int oldVolumeCount = resource.getStringArray(R.array.old_volumes).length;

				int max = 0;
				Log.i(TAG, "xxint " + intKey);
				if (intKey <= oldVolumeCount) {
					int[] chapterCntArray = resource.getIntArray(R.array.old_volumes_chapterCnt);
					max = chapterCntArray[intKey - 1];
				} else {
					int[] chapterCntArray = resource.getIntArray(R.array.new_volumes_chapter_count);
					max = chapterCntArray[intKey - oldVolumeCount - 1];
				}

				showDialogSelectChapter(resource, max);
			} else {
				return true;
			}
		} else if (itemId == R.id.menu_id_auto_scroll) {
			if (!mHandler_started) {
				startAutoScroll();
			} else {
				stopAutoScroll();
			}
		} else if (itemId == R.id.menu_id_slide) {
			Intent intent = new Intent(this, ScreenSlidePagerActivity.class);
			String[] chapterTitle = bible_data.xs;
			int currentChapterIndex = bible_data.indexForCurrentChapter;
			intent.putExtra("items", chapterTitle);
			// The slide screen gets the chapter titles and the current chapter index plus the top
			// row as its start position.
			intent.putExtra("position", currentChapterIndex + firstVisibleItem);
			intent.putExtra("key", bible_data.key);
			startActivity(intent);
		}

		supportInvalidateOptionsMenu();
		return false;
	}

	/**
	 * Keeps the layout flags but drops the hide flags, so the status and navigation bars show
	 * again.
	 */
	private void fullScreenExit() {
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
	}

	/**
	 * Hides both bars in immersive mode while keeping the stable layout flags used by
	 * fullScreenExit.
	 */
	private void fullScreenEnter() {
		View mDecorView = getWindow().getDecorView();
		mDecorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE);

		mDecorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
			@Override
			public void onSystemUiVisibilityChange(int visibility) {
			}
		});
		
		Toast.makeText(this, "Entering Full Screen\nTap Back Key one or twice(if any verse is selected))\n"
				+ "or tap one verse and select Toggle Full Screen \nto Exit", Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Does nothing unless auto-scroll is running; it removes the posted runnable and resets the
	 * menu title.
	 */
	private void stopAutoScroll() {
		if (mHandler_started) {
			mHandler_started = false;
			mScrollHelper.setEnabled(false);
			ListView lv = findViewById(R.id.contentList);
			try {
				lv.removeCallbacks(runnable);
			} catch (Exception e) {
				e.printStackTrace();
			}

			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * The helper ignores the requested deltas and always scrolls down by auto_scroll_distance over
	 * 6000 divided by the text size milliseconds, so size 22 gives 273 ms.
	 * canTargetScrollVertically always returns true, so scrolling continues until stopAutoScroll;
	 * the end-of-chapter check in the scroll listener calls it.
	 */
	private void initScrollHelper() {
		final ListView listview = findViewById(R.id.contentList);

		mScrollHelper = new ListViewAutoScrollHelper(listview) {
			@Override
			public void scrollTargetBy(int deltaX, int deltaY) {
				listview.smoothScrollBy(auto_scroll_distance, Math.round(6000 / (float) listTextSize));
			}

			@Override
			public boolean canTargetScrollVertically(int direction) {
				return true;
			}
		};
		mScrollHelper.setEnabled(true);
		mScrollHelper.setEdgeType(ListViewAutoScrollHelper.EDGE_TYPE_OUTSIDE);
	}

	/**
	 * you must call initScrollHelper() before calling forceScroll()
	 */
	private void forceScroll() {
		// Sends a synthetic move at y -1, just above the list, which EDGE_TYPE_OUTSIDE treats as
		// touching the edge and which starts the helper's repeated scrollTargetBy calls.
		final ListView listview = findViewById(R.id.contentList);
		MotionEvent m = MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(), MotionEvent.ACTION_MOVE,
				listview.getX(), -1, 0);
		mScrollHelper.onTouch(listview, m);
	}

	/**
	 * Posts one forceScroll; after that the helper drives the scrolling.
	 */
	private void startAutoScroll() {
		if (!mHandler_started) {
			mScrollHelper.setEnabled(true);
			final ListView lv = findViewById(R.id.contentList);
			mHandler_started = true;
			runnable = new Runnable() {
				@Override
				public void run() {
					forceScroll();
				}
			};
			lv.post(runnable);

			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Lists chapters "1" to chapterMax; a tap sets the chapter by its number string and opens it
	 * at the top row.
	 */
	public void showDialogSelectChapter(Resources res, int chapterMax) {
		List<String> chapters = new ArrayList<>();

		for (int i = 1; i <= chapterMax; i++) {
			chapters.add("" + i);
		}
		final String[] chapterNumbers = new String[chapters.size()];
		chapters.toArray(chapterNumbers);

		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		alertBuilder.setItems(chapterNumbers, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String chapterNumber = chapterNumbers[which];
				bible_data.setChapterIndex(ActivityMain.this, chapterNumber);
				firstVisibleItem = 0;
				setViewMain();
			}
		});

		alertBuilder.setTitle(res.getString(R.string.title_goto) + " " + bible_data.xs[0]);
		alertBuilder.setNeutralButton(res.getString(R.string.title_return), null);
		alertBuilder.show();
	}

	@Override
	protected void onPause() {
		try {
			stopReading();
		} catch (Exception e) {
		}

		try {
			saveSettings();
		} catch (Exception e) {
		}
		
		try {
			stopAutoScroll();
		} catch (Exception e) {
		}

		super.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {		
		if (adapter != null) {
			Log.d(TAG, "onResume adapter :" + adapter);
			SharedPreferences sp = getSharedPreferences(getString(R.string.preference_name), MODE_PRIVATE);
			final int newTextSize = sp.getInt("listTextSize", listTextSize);

			int oldSize = adapter.getTextsize();
			if (oldSize != newTextSize) {
				listTextSize = newTextSize;
				adapter.setTextsize(newTextSize);
				adapter.notifyDataSetChanged();
			}

		}
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onUtteranceCompleted(String uttId) {
		speakingIndex++;
		final ListView lv = findViewById(R.id.contentList);
		if (lv != null) {
			List<String> ls = ((BibleContentAdapter) lv.getAdapter()).getContentList();
			if (speakingIndex < ls.size() && speaking) {
				speakCurrentVerse();
				runOnUiThread(new Runnable() {
					public void run() {
						lv.requestFocus();
						lv.setSelection(speakingIndex);
					}
				});
			} else {
				Log.d(TAG, "reading finished");
				if (myTTS != null) {
					stopReading();
				}
			}
		}
	}
	
	/**
	 * Reads non-blank trimmed asset lines of the form "location fragment" into the adapter's map;
	 * several fragments for one location are joined with "###". For example "3:16 For God" and
	 * "3:16 so loved" give "For God###so loved". A failed read leaves the map unchanged.
	 */
	private void populateAdapterRedLetterMap4KJV(BibleContentAdapter adapter, String fileName) {
		List<String> data = new ArrayList<>();
		BufferedReader br = null;
		try {
			AssetManager am = getAssets();
			InputStream in_s = am.open(fileName);
			InputStreamReader isr = new InputStreamReader(in_s, getResources().getString(R.string.encoding));
			br = new BufferedReader(isr, 10240);

			String line = null;
			while ((line = br.readLine()) != null) {
				line = line.trim();
				if (!line.equalsIgnoreCase("")) {
					data.add(line);
				}
			}
		} catch (IOException e) {
		} finally {
			// If opening the asset failed, br is still null; the resulting exception is caught
			// here.
			try {
				br.close();
			} catch (Exception e) {
			}
		}
		
		if (data.size() > 0) {
			adapter.redLetterMap = new HashMap<>();
			for (String line : data) {
				int spaceIdx = line.indexOf(" ");
				String location = line.substring(0, spaceIdx).trim();
				String fragment = line.substring(spaceIdx).trim();
				if (adapter.redLetterMap.containsKey(location)) {
					String rval = adapter.redLetterMap.get(location);
					rval = rval + "###" + fragment;
					adapter.redLetterMap.put(location, rval);
				} else {
					adapter.redLetterMap.put(location, fragment);
				}
			}
		}
	}

	private void saveSettings() {
		// Saves the book, the chapter index and the top row. The chapter and verse of the first
		// visible row are parsed with PATTERN_LOCATION, falling back to 1 and 1; errors from the
		// list are caught so the other values are still saved.
		SharedPreferences sp = getSharedPreferences(getString(R.string.preference_name), MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();

		editor.putString("key", bible_data.key);
		editor.putInt("chapterIndex", bible_data.indexForCurrentChapter);
		try {
			ListView lv = findViewById(R.id.contentList);
			int position = lv.getFirstVisiblePosition();
			String selectedLine = (String) lv.getAdapter().getItem(position);
			Matcher matcher = Consts.PATTERN_LOCATION.matcher(selectedLine);
			if (matcher.find()) {
				editor.putInt("chapter", Integer.parseInt(matcher.group(1)));
				editor.putInt("subchapter", Integer.parseInt(matcher.group(2)));
			} else {
				editor.putInt("chapter", 1);
				editor.putInt("subchapter", 1);
			}
		} catch (Exception e) {
		}

		editor.putInt("FIRST_VISIBLE_ITEM", firstVisibleItem);
		editor.putInt("listTextSize", listTextSize);

		editor.apply();
	}

	void setViewMain() {
		// Binds the chapter first, then clears the configuration flag and sets up the navigation
		// buttons.
		bindListviewChapter();

		configurationChanged = false;
		bindNaviButtons();
	}

	private void speakCurrentVerse() {
		// Speaks the row without its location prefix, replacing anything queued; each utterance id
		// is new, so each completion reaches onUtteranceCompleted. A row without a space is not
		// spoken.
		supportInvalidateOptionsMenu();
		final ListView lv = findViewById(R.id.contentList);
		if (lv != null) {
			List<String> ls = ((BibleContentAdapter) lv.getAdapter()).getContentList();

			HashMap<String, String> params = new HashMap<>();
			params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, getString(R.string.title_acebible_version_name) + System.currentTimeMillis());

			if (myTTS != null) {
				String text = ls.get(speakingIndex);
				int firstSpaceIndex = text.indexOf(" ");
				if (firstSpaceIndex > -1) {
					myTTS.speak(ls.get(speakingIndex).substring(firstSpaceIndex), TextToSpeech.QUEUE_FLUSH, params);
				}
			}
		}
	}

	private void startActivityBookmark() {
		// Bookmarks and search both use request code 1; their results reach onActivityResult's
		// extras branch.
		Intent intent = new Intent(this, ActivityBookMarkList.class);
		startActivityForResult(intent, 1);
	}

	private void startActivityDailyReading() {
		Intent intent = new Intent(this, ActivityDailyReading.class);

		intent.putExtra("listview_resource_id", resourceId);
		startActivity(intent);
	}

	private void startActivityFavoriteList() {
		Intent intent = new Intent(this, ActivityFavorite.class);
		intent.putExtra("listview_resource_id", resourceId);
		startActivity(intent);
	}

	void startActivitySettings() {
		Intent intent = new Intent(this, ActivitySettings.class);
		startActivityForResult(intent, Consts.requestCodeSettingsActivity);
	}

	private void startActivityLocator() {
		// Passes the book key plus the chapter and verse of the first visible row, or 1 and 1 when
		// the row has no location.
		Intent intent = new Intent(this, ActivityLocator.class);
		ListView lv = findViewById(R.id.contentList);
		int position = lv.getFirstVisiblePosition();

		String selectedLine = (String) lv.getAdapter().getItem(position);
		Matcher matcher = Consts.PATTERN_LOCATION.matcher(selectedLine);

		intent.putExtra("key", bible_data.key);
		if (matcher.find()) {
			intent.putExtra("chapter", Integer.parseInt(matcher.group(1)));
			intent.putExtra("subchapter", Integer.parseInt(matcher.group(2)));
		} else {
			intent.putExtra("chapter", 1);
			intent.putExtra("subchapter", 1);
		}
		startActivity(intent);
	}

	private void startReading(int startIndex) {
		// Registers the completion listener again before speaking so the reading chain continues
		// row by row.
		speaking = true;
		speakingIndex = startIndex;
		myTTS.setOnUtteranceCompletedListener(this);
		speakCurrentVerse();
		supportInvalidateOptionsMenu();
	}

	private void stopReading() {
		// Resets the reading position to row 0 and rebuilds the menu so its title shows read
		// again.
		speakingIndex = 0;
		speaking = false;
		try {
			myTTS.stop();
		} catch (Exception e) {
		}
		supportInvalidateOptionsMenu();
	}
	
}
