/*
 * Runs a verse search screen: the user types a query, picks a book range from a spinner and may
 * tick phrase matching, and the search button starts a background task that fills marksList with
 * matching verses. When both index flags in shared preferences are true the task queries
 * SearchDbHelper's full-text index, otherwise it scans per-book text assets line by line.
 * putMarksStrings flattens marksList into display strings and distinct book numbers, which
 * startActivitySearchResultList hands to ActivitySearchResultList before finishing this screen.
 * Recent queries persist in preferences as one "###"-joined string, mirrored newest-first in
 * cacheList and shown as a tappable history list.
 */
package com.mineto.ace.kjv;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.mineto.ace.kjv.bookmark.Bookmark;
import com.mineto.ace.kjv.search.SearchDbHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class ActivitySearch extends ActionBarThemeActivity {
	public static final String TAG = "ActivitySearch";
	public static final String SEARCH_RESULTS = "search_results";
	public static final String SEARCH_RESULT_KEYS = "SEARCH_RESULT_KEYS";
	/**
	 * Preference key of the search history string, whose entries are each preceded by "###" and
	 * appended in the order they were searched.
	 */
	public static final String CACHE_LIST = "search_cache_list";
	public static final int CCM_LOCATE = 1;
	public static final int CCM_SEND = 3;
	public static final int CCM_EMAIL = 5;
	public static final int CCM_CONTENT_COPY = 7;
	public static final int CCM_CONTENT_COPY_ALL = 9;

	public static final String SEARCH_TARGET = "search_target";
	/**
	 * Current query; set from the SEARCH_TARGET intent extra, normalized by the search button and
	 * rewritten again by the index task before being stored in history and passed on.
	 */
	private String searchTarget;
	/**
	 * Filled on the background thread by either search path and read in onPostExecute once the
	 * task has finished.
	 */
	private List<Bookmark> marksList = new ArrayList<Bookmark>();
	private ArrayList<String> resultsAsString = new ArrayList<String>();
	/**
	 * Distinct book numbers of the results, in first-seen order.
	 */
	private ArrayList<Integer> resultsKeys = new ArrayList<Integer>();
	/**
	 * Result cap for both search paths; onCreate raises any parsed value below 50 to 50.
	 */
	private int maxnum= 200;
	/**
	 * Inclusive book-number range searched; defaults to books 1 to 66 and is replaced when a
	 * spinner item is selected.
	 */
	int search_end_inclusive = 66;
	int search_start = 1;

	public static final int message_start = 0x01;
	public static final int message_inter = 0x02;
	public static final int message_end = 0x09;
	public static final int message_error = 0x10;

	public List<String> cacheList=new ArrayList<String>();
	private int textsize=22;
	/**
	 * History cap; onCreate overwrites it from preferences, where the default is "10".
	 */
	private int quickListSize=8;
	public static final int LOCAL_SEARCH = 99;
	public static final int CCM_SHARE = 126;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Checks the orientation of the screen
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Rebuilds cacheList from the stored string. For "###love###faith hope" the split gives "",
	 * "love" and "faith hope"; the blank piece is skipped and inserting each at index 0 gives
	 * ["faith hope", "love"].
	 */
	private void bindListViewSearchHistory() {
		SharedPreferences sp = getSharedPreferences(getString(R.string.preference_name), 0);
		String cacheString = sp.getString(CACHE_LIST, "");
		cacheList.clear();
		String[] split = cacheString.split("###");
		for (int i = 0; i < split.length; i++) {
			String string = split[i];
			if (string != null && !string.trim().equalsIgnoreCase("")) {
				// strip the leading '*' of every word of the cached query
				StringBuilder sb = new StringBuilder();
				String[] words = string.split("\\s+");
				for (int j = 0; j < words.length; j++) {
					sb.append(" " + words[j].replaceAll("^\\*+", ""));
				}
				cacheList.add(0, sb.toString().trim()); // newest first, as refreshSearchHistoryListView expects
			}
		}
		// Both branches rebind the list so an emptied history also clears the view; only the
		// heading's visibility differs.
		if (cacheList.size() > 0) {
			findViewById(R.id.title_search_cache).setVisibility(View.VISIBLE);
			bindListView();
		} else {
			findViewById(R.id.title_search_cache).setVisibility(View.INVISIBLE);
			bindListView();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.actions_search_history, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.searchword);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		this.setTitle(R.string.title_search);

		// Supports action bar
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		SharedPreferences sp = getSharedPreferences(getString(R.string.preference_name), 0);
		textsize = sp.getInt("listTextSize", 22);

		String maxResultsString = sp.getString("pref_max_search_results", "200");
		String quickListSizeString = sp.getString("pref_max_quick_locator_list", "10");
		quickListSize = Integer.parseInt(quickListSizeString);

		// Clamps the limit so it never ends below 50: "5" becomes 10 and then 50, "30" shows the
		// toast and becomes 50, "300" stays 300.
		try{
			maxnum = Integer.parseInt(maxResultsString);
			if (maxnum<=10) {
				maxnum=10;
			}
			if (maxnum<50) {
				Toast.makeText(getApplicationContext(), "Search result limit "+maxnum+" is too small, pls consider to choose a larger value in Settings", Toast.LENGTH_LONG).show();
				maxnum=50;
			}
		}catch(Exception e){
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("pref_max_search_results", "200");
			editor.apply();

			maxnum = 200;
			Toast.makeText(getApplicationContext(), "inappropriate search result limit '"+maxResultsString+"' has been replaced with default value 200", Toast.LENGTH_LONG).show();
		}

		// Widgets are bound first so an incoming SEARCH_TARGET fills the field before the history
		// list and the index dialog appear.
		bindSearchWidgets(getIntent());

		bindListViewSearchHistory();

		showBuildIndexTipDialog();

		requestFocusForEditText();
	}

	private void requestFocusForEditText(){
		EditText editText = findViewById(R.id.search_word);
		if (editText != null) {
			editText.requestFocus();
			InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		// Storing an empty string and reloading empties cacheList and hides the history heading.
		case R.id.search_history_clear:
			AlertDialog.Builder builder=new AlertDialog.Builder(this);
			builder.setTitle("Clear Search History");
			builder.setNegativeButton(getString(R.string.title_cancel),null);
			builder.setPositiveButton(getString(R.string.title_clear), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					SharedPreferences sp = getSharedPreferences(getString(R.string.preference_name), 0);
					SharedPreferences.Editor editor = sp.edit();
					editor.putString(CACHE_LIST, "");
					editor.apply();
					bindListViewSearchHistory();
				}
			});
			builder.show();
			break;
			// Clearing the index flag first makes the search button fall back to the asset scan
			// while the flag is false.
			case R.id.search_recreate_fts:
				AlertDialog.Builder builder2=new AlertDialog.Builder(this);
				builder2.setTitle("(Re)Create Search Index");
				builder2.setNegativeButton(getString(R.string.title_cancel),null);
				builder2.setPositiveButton(getString(R.string.word_create), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						setSearchIndexStatus(false);

						Intent intent = new Intent(ActivitySearch.this, ActivitySearchIndexBuilder.class);
						startActivityForResult(intent , 1);
					}
				});
				builder2.show();
				break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Writes only the index flag; searches also need "all_books_inserted" to be true before they
	 * use the index.
	 */
	private void setSearchIndexStatus(boolean status) {
		SharedPreferences sp = getSharedPreferences(getString(R.string.preference_name), 0);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("index_created_by_f18", status);
		editor.apply();
	}

	/**
	 * Offers to build the index when either preference flag is false or missing.
	 */
	private void showBuildIndexTipDialog() {
		SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.preference_name), 0);
		boolean indexCreated = sharedPreferences.getBoolean("index_created_by_f18", false);
		boolean allBooksInserted = sharedPreferences.getBoolean("all_books_inserted", false);
		boolean isValidSearchIndex = (indexCreated && allBooksInserted);

		if (!isValidSearchIndex) {
			AlertDialog.Builder builder=new AlertDialog.Builder(this);
			builder.setMessage(R.string.would_you_like_to_re_create_the_local_search_index);
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(ActivitySearch.this, ActivitySearchIndexBuilder.class);
					startActivityForResult(intent, 1);
				}
			});
			builder.setNegativeButton(R.string.later, null);
			builder.show();
		}

	}

	private boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void bindSearchWidgets(Intent intent) {
		if (intent!=null) {
			if (intent.hasExtra(SEARCH_TARGET)) {
				searchTarget = intent.getStringExtra(SEARCH_TARGET);
			}
		}

		EditText searchWord = findViewById(R.id.search_word);
		if (searchWord!=null) {
			if (searchTarget!=null) {
				searchWord.setText(searchTarget);
			}
		}

		// Maximum 75 matches the wrap-around step the search tasks use to animate progress.
		final ProgressBar progressBar=findViewById(R.id.progress_search);
		progressBar.setVisibility(View.GONE);
		progressBar.setMax(75);

		Spinner searchSpinner=findViewById(R.id.search_spinner);
		String[] search_ranges = getResources().getStringArray(R.array.search_ranges);
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item, search_ranges);
		searchSpinner.setAdapter(dataAdapter);
		searchSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			// Position indexes two parallel integer arrays, so the start and end of one range
			// always come from the same spinner row.
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
				int[] search_range_start = getResources().getIntArray(R.array.search_range_start);
				int[] search_range_end_inclusive = getResources().getIntArray(R.array.search_range_end_inclusive);
				search_start = search_range_start[position];
				search_end_inclusive = search_range_end_inclusive[position];
			}
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		ImageButton searchButton=findViewById(R.id.btn_search);
		if(searchButton!=null){
			bindSearchButton(searchWord, searchButton);
		}

	}

	/**
	 * Accepts the query when its longest word has at least 3 characters: "ab" and "in a" fail, "go
	 * to sea" passes through "sea". Blank input trims to "" and fails, since that single word has
	 * length 0.
	 */
	private static boolean isValidSearchCriteria(String str) {
		boolean isValid=false;
		String[] split = str.trim().split("\\s+");
		if (split.length==1) {
			isValid = split[0].length()>=3 ? true : false;
		}else {
			// Comparator orders words by descending length, so split[0] is a longest word.
			Arrays.sort(split, new Comparator<String>() {
				@Override public int compare(String s1, String s2) {
					return -(s1.length() - s2.length());
				}
			});
			isValid = split[0].length()>=3 ? true : false; 
		}
		return isValid;
	}

	private void bindSearchButton(final EditText searchWord, final ImageButton searchButton) {
		searchButton.setEnabled(true);
		searchButton.setOnClickListener(new View.OnClickListener() {

			// Normalizes the query before searching: "  **love   one " has its leading stars
			// removed and its whitespace collapsed to "love one".
			public void onClick(View v) {
				Editable textEdit = searchWord.getText();
				if(textEdit!=null&&!textEdit.toString().equals("")) {
					String query = textEdit.toString().trim();

					// Input made only of stars becomes empty here and is then rejected by the
					// length check.
					while (query.startsWith("*")) {
						query = query.substring(1);
					}

					if (!isValidSearchCriteria(query)) {
						Toast.makeText(ActivitySearch.this, getResources().getString(R.string.msg_search_input_more), Toast.LENGTH_LONG).show();
						return;
					}

					StringBuilder sbTemp = new StringBuilder(query.length());
					String[] split = query.split("\\s+");
					for (int i = 0; i < split.length; i++) {
						String string = split[i];
						if (string.length()>=1) {
							sbTemp.append(string);
							sbTemp.append(" ");
						}
					}

					searchTarget=sbTemp.toString().trim();

					ProgressBar progressBar = findViewById(R.id.progress_search);
					progressBar.setMax(75);
					progressBar.setProgress(5);

					SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.preference_name), 0);
					boolean indexCreated = sharedPreferences.getBoolean("index_created_by_f18", false);
					boolean allBooksInserted = sharedPreferences.getBoolean("all_books_inserted", false);
					boolean isValidSearchIndex = (indexCreated && allBooksInserted);

					// The full-text index is used only when it was both created and fully
					// populated.
					if (isValidSearchIndex) {
						runSqliteFTSSearchAsyncTask();
					}else {
						runNormalLocalSearch();
					}

					// The button stays disabled until the task's onPostExecute re-enables it,
					// preventing overlapping searches.
					searchButton.setEnabled(false);
				}else{
					Toast.makeText(ActivitySearch.this, getResources().getString(R.string.msg_search_input_more), Toast.LENGTH_LONG).show();
					return;
				}
			}
		});
	}

	/**
	 * Lowercased copy for display only; cacheList keeps the case the query was typed in.
	 */
	private List<String> getListAdapterContent(List<String> entries) {
		List<String> res = new ArrayList<String>();
		Iterator<String> iterator = entries.iterator();
		while (iterator.hasNext()) {
			String element = iterator.next();
			res.add(element.toLowerCase(Locale.ENGLISH));
		}
		return res;
	}

	/**
	 * Ships the flattened results, book keys, query and text size, then finishes so this screen
	 * does not stay beneath the result list.
	 */
	private void startActivitySearchResultList(boolean wholeMatch) {
		Intent intent = new Intent(getApplicationContext(), ActivitySearchResultList.class);
		intent.putStringArrayListExtra(ActivitySearch.SEARCH_RESULTS, resultsAsString);
		intent.putIntegerArrayListExtra(ActivitySearch.SEARCH_RESULT_KEYS, resultsKeys);
		intent.putExtra(ActivitySearch.SEARCH_TARGET, searchTarget);
		intent.putExtra("listTextSize", textsize);
		startActivity(intent);
		finish();
	}

	/**
	 * History membership is an exact, case-sensitive match against cacheList; a repeated query
	 * changes nothing stored but the list is still rebound.
	 */
	void refreshSearchHistoryListView() {
		String strTarget=searchTarget;
		if (!cacheList.contains(strTarget)) {//insert it to the first of cacheList.
			// The stored string has the form "###a###b###c" with new queries appended at the end,
			// while cacheList holds the newest entry at index 0. Trimming leaves quickListSize - 1
			// entries, so with the new query the history holds at most quickListSize.
			if (cacheList.size()>=quickListSize) {//delete the last and then insert this one to the head
				String evictedEntry;
				SharedPreferences sp = getSharedPreferences(getString(R.string.preference_name), 0);
				SharedPreferences.Editor editor = sp.edit();
				String cacheString = sp.getString(CACHE_LIST, "");
				// With quickListSize 3, cacheList ["c","b","a"] and stored "###a###b###c", adding
				// "d" evicts "a", storing "###b###c###d" while cacheList becomes ["d","c","b"].
				while (cacheList.size()>=quickListSize) {
					evictedEntry=cacheList.get(cacheList.size()-1);
					cacheList.remove(cacheList.size()-1);
					// Removes the evicted entry from the stored string as well, so it does not
					// return on the next load. Only the whole entry goes, not others it begins.
					cacheString=cacheString.replaceAll("###"+Pattern.quote(evictedEntry)+"(?=###|$)", "");
				}
				cacheList.add(0, strTarget);
				editor.putString(CACHE_LIST, cacheString+"###"+strTarget);
				editor.apply();
			}else {//just insert the cache to the cache list
				cacheList.add(0, strTarget);
				SharedPreferences sp = getSharedPreferences(getString(R.string.preference_name), 0);
				SharedPreferences.Editor editor = sp.edit();
				String cacheString = sp.getString(CACHE_LIST, "");
				editor.putString(CACHE_LIST, cacheString+"###"+strTarget);
				editor.apply();
			}
		}
		bindListView();//update the listview of cache list
	}

	/**
	 * Builds a fresh adapter from the lowercased history each call, so rebinding always reflects
	 * cacheList's current order.
	 */
	private void bindListView() {
		ListView listViewCache = findViewById(R.id.listview_searchcache);
		final BibleContentAdapter adapter = new BibleContentAdapter(ActivitySearch.this);

		adapter.setContentList(getListAdapterContent(cacheList));

		adapter.setResourceId(R.layout.select_text);
		adapter.setTextsize(textsize);

		listViewCache.setAdapter(adapter);
		listViewCache.requestFocus();
		listViewCache.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				// Copies the tapped history text into the search field; any failure here is
				// ignored so the selection toggle below still runs.
				try{
					String text = ((TextView)v).getText().toString();
					((EditText) findViewById(R.id.search_word)).setText(text);
				}catch (Exception e) {
				}

				// Keeps at most one selected row: tapping the selected row deselects it, tapping
				// another clears the selection and selects the new one.
				List<Integer> list = adapter.getSelectedList();
				Integer i = position;
				if (list.contains(i)) {
					list.remove(i);
					// Redraws only the tapped row in place instead of refreshing the whole list.
					adapter.getView(position, v, parent);
				} else {
					list.clear();
					list.add(i);
					adapter.notifyDataSetChanged();
				}
			}});

		registerForContextMenu(listViewCache);
	}

	/**
	 * Scans one asset file per book in the selected range, collecting verses whose text contains
	 * searchTarget as a case-sensitive substring, up to maxnum results.
	 */
	private void runNormalLocalSearch() {
		final ProgressBar pb = findViewById(R.id.progress_search);
		String strMax=ActivitySearch.this.getSharedPreferences(ActivitySearch.this.getString(R.string.preference_name), 0).getString("pref_max_search_results", "500");
		final int maxnum2 = Integer.parseInt(strMax);

		AsyncTask<Void, String, Void> searchTask = new AsyncTask<Void, String, Void>() {

			@Override
			protected void onProgressUpdate(String... values) {
				// The modulo wraps the bar instead of stalling at its maximum: progress 74
				// advances to 76 % 75 = 1.
				pb.setProgress((pb.getProgress()+2) % 75);
				super.onProgressUpdate(values);
			}

			@Override
			protected void onPreExecute() {
				pb.setVisibility(View.VISIBLE);
				pb.setMax(75);
				pb.setProgress(6);
				super.onPreExecute();
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				pb.setVisibility(View.GONE);
				ImageButton searchButton=findViewById(R.id.btn_search);
				if(searchButton!=null){
					searchButton.setEnabled(true);
				}
				if(marksList.size()>0){
					startActivitySearchResultList(false);
				}else{
					String msgSearchNoResul=ActivitySearch.this.getResources().getString(R.string.msg_search_no_result);
					Toast.makeText(ActivitySearch.this, msgSearchNoResul, Toast.LENGTH_LONG).show();
				}
			}

			@Override
			protected Void doInBackground(Void ...param) {
				marksList.clear();
				BufferedReader reader = null;
				for (int i = search_start; i <= search_end_inclusive; i++) {
					// Reports progress on every fifth book number rather than on each book.
					if (i%5 == 0) {
						publishProgress("");
					}
					if (marksList.size() >= maxnum) {
						break;//reach the max num configured by preference option 'Max search result'
					}
					String volumeKey = null;
					// Asset names use two-digit book numbers: book 5 opens "05.txt", book 40 opens
					// "40.txt".
					if (i<10) {
						volumeKey = "0" + i;
					}else {
						volumeKey = "" + i;
					}
					try {
						InputStream is = getAssets().open(volumeKey + ".txt");
						InputStreamReader ir = new InputStreamReader(is, getResources().getString(R.string.encoding));
						reader = new BufferedReader(ir, 1024 * 10);
					} catch (IOException e1) {
						// A book whose asset cannot be opened is skipped and the scan continues
						// with the next number.
						e1.printStackTrace();
						continue;
					}
					String line = null;
					StringBuilder bookText=new StringBuilder(1024*10);
					try {
						while ((line = reader.readLine()) != null) {
							// Lines are concatenated with no separator, so entries are told apart
							// only by the double-whitespace split below.
							bookText.append(line);
						}
						int len = bookText.length();
						if (len > 2) {//nonempty
							String strBase = bookText.toString();
							bookText.setLength(0);
							// Piece 0 is taken as the book name; every later piece is expected to
							// read "chapter:verse text".
							String[] split = strBase.split("\\s\\s");
							for (int j = 1; j < split.length; j++) {
								if (marksList.size() >= maxnum ) {//reach the max num configured by preference option 'Max search result'
									break;
								}
								String string = split[j];
								int index = string.indexOf(searchTarget);
								if (index > -1) {
									// For "3:16 For God so loved", p1 is 4, "3:16" yields chapter
									// 3 and verse 16, and the content keeps its leading space
									// until putMarksStrings trims it.
									int p1 = string.indexOf(" ");
									String[] split2 = string.substring(0, p1).split(":");
									// Pieces whose reference has no colon are not verses and are
									// skipped.
									if (split2.length<2) {
										continue;
									}
									String verseText = string.substring(p1);

									String chapter = split2[0].trim();
									String booksName = split[0];
									String verse = split2[1].trim();
									Bookmark mk = new Bookmark();
									mk.setVolume(volumeKey);
									mk.setVolumeName(booksName);
									mk.setChapter(Integer.parseInt(chapter));
									mk.setSubchapter(Integer.parseInt(verse));
									mk.setContent(verseText);
									marksList.add(mk);
								}
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
					}finally{
						try {
							reader.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				// Lists are filled here on the background thread so they are complete before
				// onPostExecute starts the result list.
				putMarksStrings();
				return null;
			}
		};

		try {
			searchTask.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Formats each result as book, chapter:verse, two spaces and text; volume "05", chapter 3,
	 * verse 16 gives "5 3:16  For God so loved", since parsing drops the leading zero.
	 */
	void putMarksStrings() {
		resultsAsString.clear();
		resultsKeys.clear();
		Iterator<Bookmark> iterator = marksList.iterator();
		while (iterator.hasNext()) {
			Bookmark bookmark = iterator.next();
			int volume = Integer.parseInt(bookmark.getVolume());
			resultsAsString.add(volume + " " + bookmark.getChapter() + ":" + bookmark.getSubchapter() + "  " + bookmark.getContent().trim());
			// Adds each book number once, so results from the same book share one key.
			if (!resultsKeys.contains(volume))
				resultsKeys.add(volume);
		}
	}

	/**
	 * Searches the full-text index: each query word becomes a prefix term and the phrase checkbox
	 * optionally quotes the whole query, limited to the selected book range.
	 */
	private void runSqliteFTSSearchAsyncTask() {
		final ProgressBar pb = findViewById(R.id.progress_search);

		AsyncTask<Void, String, Void> searchTask = new AsyncTask<Void, String, Void>() {
			// Set when the search itself fails, which is told apart from finding nothing.
			boolean failed;

			@Override
			protected void onProgressUpdate(String... values) {
				pb.setProgress((pb.getProgress()+2) % 75);
				super.onProgressUpdate(values);
			}

			@Override
			protected void onPreExecute() {
				pb.setVisibility(View.VISIBLE);
				pb.setMax(75);
				pb.setProgress(6);
				super.onPreExecute();
			}

			@Override
			protected void onPostExecute(Void result) {
				pb.setVisibility(View.GONE);

				ImageButton searchButton=findViewById(R.id.btn_search);
				if(searchButton!=null){
					searchButton.setEnabled(true);
				}
				// History records the rewritten searchTarget only after a search that found
				// something.
				if(marksList.size()>0){
					refreshSearchHistoryListView();
					startActivitySearchResultList(false);
				}else{
					Toast.makeText(ActivitySearch.this, failed ? R.string.msg_failed : R.string.msg_search_no_result, Toast.LENGTH_LONG).show();
				}
				super.onPostExecute(result);
			}

			@Override
			protected Void doInBackground(Void ...param) {
				// Drops '*' runs that follow a space, keeping the space. This also changes searchTarget, which is
				// later stored in history and passed to the result list.
				searchTarget = searchTarget.replaceAll(" \\*+", " ");
				try {
					int search_start2 = search_start;
					int search_end_inclusive2 = search_end_inclusive;

					String[] split = searchTarget.trim().split("\\s+");

					StringBuilder sb = new StringBuilder();
					for (int j = 0; j < split.length; j++) {
						String string = split[j].trim();
						if (string.length() <= 0) {
							continue;//should never be true.
						}
						// Per word, leading "*", "+" and "?" are removed and star runs collapsed,
						// then "* " is appended, so "love* +one" builds "love** one* ".
						string = string.replaceAll("^(\\*|\\+|\\?)*", "");
						string = string.replaceAll("\\*{2,}", "*");
						sb.append(string);
						sb.append("* ");
					}
					// Collapsing star runs turns "love** one* " into "love* one* "; the trailing
					// space is kept.
					String qstr = sb.toString().replaceAll("\\*+", "*").replaceAll("\\s\\*+", " ");

					ActivitySearch.this.marksList.clear();

					SearchDbHelper dbHelper = new SearchDbHelper(ActivitySearch.this, "bibleverses", null);
					CheckBox checkBox_full_match = findViewById(R.id.checkBox_full_match);

					boolean runPhraseSearch = checkBox_full_match.isChecked();
					// Phrase mode wraps the query in double quotes, giving "\"love* one* \"" for
					// the example above.
					if (runPhraseSearch) {
						qstr = ("\"" + qstr + "\"");
					}
					Log.d(TAG, "qstr :" + qstr);
					List<Bookmark> wordMatches = dbHelper.getWordMatches(qstr, search_start2, search_end_inclusive2 );
					// A null result from the helper is treated as no matches.
					if (wordMatches != null) {
						marksList.addAll(wordMatches );
					}

					putMarksStrings();
				} catch (Exception e) {
					e.printStackTrace();
					failed = true;
				}
				return null;
			}
		};

		searchTask.execute();

	}

}
