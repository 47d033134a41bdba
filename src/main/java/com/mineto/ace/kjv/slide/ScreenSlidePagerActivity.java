/*
 * Shows one book's verses as swipeable pages, one ScreenSlidePageFragment per verse string from
 * the launching intent. items[0] is never shown: page i shows items[i + 1], so every action on the
 * current verse reads items[getCurrentItem() + 1]. The options menu toggles auto-scroll, shares,
 * bookmarks or favors the current verse, and opens a chapter:verse locator. Auto-scroll is a
 * Runnable that reposts itself on handler until it is removed. A pinch zoom in a page saves the
 * new size and calls onActionPointerUp, which replaces the adapter so the pages are rebuilt at
 * that size.
 */
package com.mineto.ace.kjv.slide;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.mineto.ace.kjv.ActionBarThemeActivity;
import com.mineto.ace.kjv.ActivityBookMarkAdder;
import com.mineto.ace.kjv.Consts;
import com.mineto.ace.kjv.R;
import com.mineto.ace.kjv.Utils;
import com.mineto.ace.kjv.favorite.FavoriteDataHelper;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;

/**
 *         <p>
 *         An implementation of {@link android.app.Activity} that instantiates
 *         and displays the screen pages.
 *         </p>
 */
public class ScreenSlidePagerActivity extends ActionBarThemeActivity {

	protected static final String TAG = "ScreenSlidePagerAct";
	/**
	 * The pager widget, which handles animation and allows swiping horizontally
	 * to access previous and next pages.
	 */
	private ViewPager mPager;
	/**
	 * Verse strings from the intent extra "items"; the quick locator finds entries by their
	 * leading chapter:verse text.
	 */
	private String[] items;
	private String bookKey;
	/**
	 * The pager adapter, which provides the pages to the view pager widget.
	 */
	private ScreenSlidePagerAdapter mPagerAdapter;
	Handler handler = new Handler();
	/**
	 * The adapter built in onCreate overwrites this with pref_slide_auto_scroll_duration (default
	 * 10000), so 1000 holds only until then.
	 */
	private long autoScrollDelayMillis = 1000L;
	/**
	 * post this method with delay
	 */
	Runnable update = new Runnable() {
		@Override
		public void run() {

			// Moves one page forward and wraps to page 0 after the last page; with 5 pages, index
			// 4 goes to 0. It then reposts itself, so the loop runs until removeCallbacks.
			final int currentIndex = mPager.getCurrentItem();
			int pageCount = mPagerAdapter.getCount();

			int nextIndex = currentIndex + 1;
			if (nextIndex == pageCount) {
				nextIndex = 0;
			}
			mPager.setCurrentItem(nextIndex, true);

			handler.postDelayed(update, autoScrollDelayMillis);
		}
	};
	private boolean auto_scroll_started = false;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.actions_slide, menu);
		MenuItem menuItem = menu.findItem(R.id.menu_id_slide_auto_scroll);
		// invalidateOptionsMenu in onOptionsItemSelected makes this run again, so the title
		// follows auto_scroll_started.
		if (auto_scroll_started) {
			menuItem.setTitle("Stop Auto Scroll");
		} else {
			menuItem.setTitle("Auto Scroll");
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_id_slide_auto_scroll) {
			if (!auto_scroll_started) {

				auto_scroll_started = true;
				// post gives the first advance at once, then one every autoScrollDelayMillis.
				handler.post(update);
				invalidateOptionsMenu();

			} else {
				auto_scroll_started = false;

				try {
					// Removing the pending update breaks the self-reposting loop.
					handler.removeCallbacks(update);
				} catch (Exception e) {
					e.printStackTrace();
				}
				invalidateOptionsMenu();

			}

			return true;

		} else if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		} else if (item.getItemId() == R.id.menu_id_slide_share) {

			// Pages are offset by one from items, so page 0 shares items[1].
			final int actualItemPosition = mPager.getCurrentItem() + 1;
			String text = items[actualItemPosition];

			Log.d(TAG, "item " + text);
			SharedPreferences prefs = this.getSharedPreferences(
					getString(R.string.preference_name), Context.MODE_PRIVATE);
			// When the flag is on (default true), the promotion line is appended after a blank
			// line.
			boolean addAppUrl = prefs.getBoolean(
					getString(R.string.share_with_promotion_url), true);
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			String bookname = Utils.getBookName(this, bookKey);
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, bookname);
			sendIntent.putExtra(Intent.EXTRA_TEXT, bookname + " " + text
					+ (addAppUrl ? "\n\n" + getString(R.string.shared_via_bible_kjv) : ""));
			startActivity(Intent.createChooser(sendIntent,
					this.getString(R.string.title_share_via)));

			return true;
		} else if (item.getItemId() == R.id.menu_id_slide_add_bookmark) {
			Intent intent = new Intent(this, ActivityBookMarkAdder.class);
			final int actualItemPosition = mPager.getCurrentItem() + 1;
			intent.putExtra("text", items[actualItemPosition]);
			intent.putExtra("volume", Utils.getBookName(this, bookKey));
			intent.putExtra("volumekey", bookKey);
			intent.putExtra("updating", false);
			this.startActivity(intent);
			return true;
		} else if (item.getItemId() == R.id.menu_id_slide_add_favorite) {
			final int actualItemPosition = mPager.getCurrentItem() + 1;
			String text = items[actualItemPosition];
			Log.d(TAG, "item " + text);
			// Group 1 is used as the chapter, group 2 as the verse, and the text after the match
			// as the stored content. With no match nothing is saved and the call falls through to
			// the base class.
			Matcher m = Consts.PATTERN_LOCATION.matcher(text);//item starting with locator
			if (m.find()) {
				String chapter = m.group(1);
				String verse = m.group(2);
				FavoriteDataHelper helper = new FavoriteDataHelper(this);
				String bookname = Utils.getBookName(this, bookKey);
				// Checked first so the same chapter and verse is not stored twice.
				if (helper.isFavorite(bookKey, chapter, verse)) {
					Toast.makeText(
							this,
							bookname + " " + chapter + ":" + verse + " "
									+ getString(R.string.verse_already_favored), Toast.LENGTH_LONG)
							.show();
					return true;
				}

				helper.insertTask(bookKey, Long.parseLong(chapter),
						Long.parseLong(verse), text.substring(m.end()).trim());
				Toast.makeText(
						getApplicationContext(),
						bookname + " " + m.group()
								+ " added to favorite.", Toast.LENGTH_SHORT)
						.show();
			}
		} else if (item.getItemId() == R.id.menu_id_slide_quick_locator) {// slide
																			// quick
																			// locator
			final EditText input = new EditText(this);
			String bookname = Utils.getBookName(this, bookKey);
			int[] oldChapterCounts = getResources().getIntArray(R.array.old_volumes_chapterCnt);
			int[] newChapterCounts = getResources().getIntArray(R.array.new_volumes_chapter_count);
			int maxChapter = 0;
			// bookKey is a 1-based book number. Books past the old count index the new array, so
			// book oldChapterCounts.length + 1 reads newChapterCounts[0].
			int volume = Integer.parseInt(bookKey);
			if (volume <= oldChapterCounts.length) {
				maxChapter = oldChapterCounts[volume - 1];
			} else {
				maxChapter = newChapterCounts[volume - oldChapterCounts.length - 1];
			}
			new AlertDialog.Builder(this)
					.setTitle(
							"Slide View go to" + "\n\t" + bookname + " (chapter 1-" + maxChapter + ")")
					.setMessage(
							"for example, 6:8 or 6 8 \n\t\tfor chapter 6 verse 8, \n6 \n\t\tfor chapter 6")
					.setView(input)
					.setPositiveButton("Ok",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									String value = input.getText().toString();
									if (value == null || value.trim().equalsIgnoreCase("")) {
										Toast.makeText(
												getApplicationContext(),
												"inappropriate chapter:verse input",
												Toast.LENGTH_SHORT).show();
										return;
									}

									// Runs of spaces collapse to one before the patterns are
									// tried.
									value = value.trim().replaceAll("\\s{2,}",
											" ");
									Log.i(TAG, value);
									String verseTarget = "";
									// "6:8", "6 : 8" and "6 8" all give "6:8", and "6" gives
									// "6:1". Any other input leaves the target empty; its split
									// has one part, so the dialog does nothing.
									if (value.matches("\\d+\\s?:\\s?\\d+")) {
										verseTarget = value.replaceAll("\\s",
												"");
									} else if (value.matches("\\d+\\s+\\d+")) {
										verseTarget = value.replaceAll("\\s+",
												":");
									} else if (value.matches("\\d+")) {
										verseTarget = value + ":1";
									}
									Log.i(TAG, "target:" + verseTarget);

									String[] verses = items;
									String[] splitParts = verseTarget
											.split(":");
									if (splitParts.length < 2) {
										return;
									}
									String chapter = splitParts[0];
									String verse = splitParts[1];
									int chapterStartIndex = -1;
									int locatedVerseIndex = -1;
									// A single pass records the first item that starts with the
									// chapter text and stops at the first item that starts with
									// the full target. An exact verse wins; otherwise the chapter
									// start is used.
									for (int i = 0;i < verses.length;i++) {
										String thisVerse = verses[i];
										if (thisVerse.startsWith(chapter)
												&& chapterStartIndex == -1) {
											chapterStartIndex = i;
										}
										if (thisVerse.startsWith(verseTarget)) {
											locatedVerseIndex = i;
											break;
										}
									}
									if (locatedVerseIndex > -1) {
										// Subtracts one because page i shows items[i + 1].
										mPager.setCurrentItem(locatedVerseIndex - 1);
									} else if (chapterStartIndex > -1) {
										mPager.setCurrentItem(chapterStartIndex - 1);
									}

								}
							}).show();

		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		try {
			// Stops the auto-scroll loop so update is not reposted after the activity is gone.
			handler.removeCallbacks(update);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_screen_slide);

		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Instantiate a ViewPager and a PagerAdapter.
		mPager = findViewById(R.id.pager);
		mPager.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// Returning false leaves every touch to the pager's own swipe handling.
				return false;
			}
		});
		Intent intent = getIntent();
		bookKey = intent.getStringExtra("key");
		items = intent.getStringArrayExtra("items");
		// Position is an index into items, with a default of 1; 0 is raised to 1 because items[0]
		// has no page.
		int pos = intent.getIntExtra("position", 1);
		if (pos == 0) {
			pos = 1;
		}
		mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager(), items);
		mPager.setAdapter(mPagerAdapter);
		// page i shows items[i + 1]
		mPager.setCurrentItem(pos - 1);

		String bookname = Utils.getBookName(this, bookKey);
		getSupportActionBar().setTitle(bookname);
		getSupportActionBar().setSubtitle("slide view");
	}

	@Override
	public void onActionPointerUp() {
		Log.d(TAG, "onActionPointerUp ");
		int currentItem = mPager.getCurrentItem();
		// a new adapter makes the pages pick up the new text size
		mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager(), items);
		mPager.setAdapter(mPagerAdapter);
		mPager.setCurrentItem(currentItem);

		super.onActionPointerUp();

	}

	@Override
	public void onBackPressed() {
		// Back steps to the previous page and leaves the activity only from page 0.
		if (this.mPager.getCurrentItem() == 0) {
			// exit when the first slide
			super.onBackPressed();
		} else {
			this.mPager.setCurrentItem(this.mPager.getCurrentItem() - 1);
		}
	}

	/**
	 * A pager adapter that represents the items after the first as
	 * {@link ScreenSlidePageFragment} objects, in sequence.
	 */
	private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
		private List<String> items;
		public int textSize;
		private String bookname;

		public ScreenSlidePagerAdapter(FragmentManager fm, String[] itemArray) {
			super(fm);
			// Also reads listTextSize (default 22) for new pages and sets the activity's
			// auto-scroll delay.
			items = Arrays.asList(itemArray);
			SharedPreferences prefs = ScreenSlidePagerActivity.this
					.getSharedPreferences(getString(R.string.preference_name),
							Context.MODE_PRIVATE);
			textSize = prefs.getInt("listTextSize", 22);
			String duration = prefs.getString(
					"pref_slide_auto_scroll_duration",
					"10000");
			autoScrollDelayMillis = Long.parseLong(duration);

		}

		@Override
		public Fragment getItem(int position) {
			// Skips items[0]; getCount returns size - 1 to match, so 10 items give 9 pages, the
			// last showing items[9].
			return new ScreenSlidePageFragment(items.get(position + 1),
					textSize, bookname);
		}

		@Override
		public int getCount() {
			return items.size() - 1;
		}
	}
}
