/*
 * Shows the user's saved favorite verses one page at a time from a database helper. The user can
 * page through them, pick a starting book, set the page size, jump to a page, and open a
 * contextual action mode to delete, locate or share the selected verse. bindListView is the
 * central refresh: it queries with startVolume, limit and offset, derives count, totalpage and
 * currentPage, and rebuilds the adapter. Each control that changes those fields calls it
 * afterward. Favorites can also be exported to, and imported from, text files in a directory on
 * external storage. Paging state is written to shared preferences when the activity is destroyed.
 */
package com.mineto.ace.kjv;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.util.Range;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.view.ActionMode;

import com.mineto.ace.kjv.favorite.Favorite;
import com.mineto.ace.kjv.favorite.FavoriteDataHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Displays a list of the user's favorite verses.
 */
public class ActivityFavorite extends ActionBarThemeActivity {

	//Contains the display strings of the favorites on the current page.
	public List<String> favoriteStringList;
	/**
	 * Favorites of the current page, index-aligned with favoriteStringList and with list
	 * positions, so a clicked position indexes both.
	 */
	public List<Favorite> favoriteObjectList;
	//Holds a reference to the data helper.
	public FavoriteDataHelper dbHelper;
	/**
	 * Created lazily by getDatahelper(), so dbHelper and this field end up as the same instance;
	 * onDestroy closes it.
	 */
	FavoriteDataHelper datahelper;
	public FavoriteDataHelper getDatahelper() {
		if(datahelper==null)datahelper = new FavoriteDataHelper(this);
		return datahelper;
	}
	
	//Contains the total number of favorites from the start volume on.
	public int count;
	//Contains the number of favorites shown per page.
	public int limit = 5;
	//Contains an offset integer for the lookup records in the underlying database.
	public int offset = 0;
	public String add_volume_key;
	//Contains a reference to the start volume that has been chosen to determine where the list to start display.
	public int startVolume = 0;
	//Tag for class name (for logging).
	final static String TAG = "ActivityFavorite";
	//Reference to the list of verses.
	public ListView listview;
	//Reference to the adapter displaying the verses.
	Adapter4FavoriteList adapter;

	/**
	 * One-based page number derived in bindListView from offset and limit.
	 */
	private int currentPage;
	/**
	 * Number of pages for count items at limit per page; zero when there are no favorites.
	 */
	private int totalpage;
	
	//action mode
	private ActionMode actionMode;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.favorite_list);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// set title
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		//Gets a reference to the text data helper.
		dbHelper = getDatahelper();
		SharedPreferences pref = getSharedPreferences(getString(R.string.preference_name), Context.MODE_PRIVATE);
		// The page size is stored as a string, so it is parsed here; chooseVersesPerPage writes it
		// back in the same string form.
		limit = Integer.parseInt(pref.getString("pref_verse_per_page_for_bookmark_and_favorite", "5"));
		bindWidgets();
	}
	
	/**
	 * Lists .txt files from the export directory and lets the user pick one. If favorites already
	 * exist, it asks whether to keep them, delete them first, or cancel before handing the file to
	 * importBookfavorites.
	 */
	public void importfun(){
		try {

			// decide the directory to import favorite
			File importDir = new File(
					Environment.getExternalStorageDirectory() + "/"
							+ getString(R.string.dir_export_favorite));
			if (!importDir.exists()) {
				Toast.makeText(this, getString(R.string.msg_no_dir_found_4_favorite_import), Toast.LENGTH_LONG).show();
				return;
			}

			// get the list of favorite files
			final File[] baks = importDir.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					// Only the ending "txt" is checked, so a name without a dot before it also
					// passes.
					return name.endsWith("txt");
				}
			});
			// listFiles returns null when the directory cannot be read, so null and an empty
			// result both end with the failure message.
			if (baks == null || baks.length < 1) {
				Toast.makeText(this, getString(R.string.msg_favorite_import_failed), Toast.LENGTH_LONG).show();
				return;
			}
			String[] filenames = new String[baks.length];
			for(int i=0,len=filenames.length;i<len;i++){
				filenames[i] = baks[i].getName();
			}
			
			// ask user to select the file
			AlertDialog.Builder bd = new AlertDialog.Builder(this);
			bd.setTitle(getString(R.string.title_click_to_select_file_to_import));
			bd.setItems(filenames,  new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					final File bakfile = baks[which];
					
					//ask user what to do with existing records
					int savedFavoriteCount = dbHelper.getAllFavoritesCount();
					if(savedFavoriteCount > 0) {
						AlertDialog.Builder bd = new AlertDialog.Builder(ActivityFavorite.this);
						bd.setTitle(R.string.title_favorite_import);
						bd.setMessage(String.format(getString(R.string.there_is_currently_d_favorite_verse_s_what_will_you_do_with_them_), savedFavoriteCount));
						bd.setPositiveButton(getString(R.string.title_keep), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								importBookfavorites(dbHelper, bakfile);
							}
						});
						bd.setNeutralButton(getString(R.string.title_cancel), null);
						bd.setNegativeButton(getString(R.string.title_delete), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Clearing the table before the import makes the chosen file
								// replace the current favorites instead of adding to them.
								dbHelper.deleteAll();
								importBookfavorites(dbHelper, bakfile);
							}
						});
						bd.show();
					} else {
						importBookfavorites(dbHelper, bakfile);
					}
				}
			}); 
			bd.setNegativeButton(getString(R.string.title_cancel), null);
			bd.show();
			//import success or failure information will be showed by importBookfavorites()
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, getString(R.string.msg_favorite_import_failed_check_sdcard), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Writes every favorite to a new timestamped .txt file in the export directory on external
	 * storage, one line per favorite, and reports the file name or an error in a toast.
	 */
	public void exportfun(){
		BufferedWriter fw = null;
		try {

			File path = Environment.getExternalStorageDirectory();
			// create directory if not exists
			File exportDir = new File(path + "/"
					+ getString(R.string.dir_export_favorite));
			if (!exportDir.exists())
				exportDir.mkdirs();

			// calculate export file
			SimpleDateFormat formater = new SimpleDateFormat("yyyyMMdd_HHmm",
					Locale.getDefault());
			String file = "/" + getString(R.string.file_export_favorite) + "_"
					+ formater.format(new Date()) + ".txt";
			File exportFile = new File(path + "/"
					+ getString(R.string.dir_export_favorite) + file);
			if (!exportFile.exists()) {
				try {
					exportFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// FileOutputStream without append truncates an existing file, so a same-minute export
			// overwrites the earlier one.
			OutputStreamWriter fout = new OutputStreamWriter(
					new FileOutputStream(exportFile));
			fw = new BufferedWriter(fout, 512);
			
			List<Favorite> list = dbHelper.getAllFavorites();
			if(list.size()>0) {
				for(Favorite fav:list){
					// Each line is the volume, the separator constant, then the rest of the
					// favorite's text, which is the layout importBookfavorites splits apart.
					fw.write(fav.getVolume() + Consts.VERSE_SEPERATOR + fav.toStringWithoutVolume());
					fw.newLine();
					fw.flush();
				}
				fw.flush();
			}
			fw.close();
			Toast.makeText(this, String.format(getString(R.string.export_favorites_to_s_succesfully), exportFile.getName()), Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.error_exporting_favorites_please_make_sure_your_sd_card_is_mounted_and_writeable, Toast.LENGTH_LONG).show();
		} finally {
			try {
				// Closing an already closed BufferedWriter has no effect; any exception here,
				// including when fw was never created, is swallowed.
				fw.close();
			} catch (Exception e) {
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.actions_favorite, menu);
		// On API 30 and later the import and export actions are hidden.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
			menu.findItem(R.id.favorite_export).setVisible(false);
			menu.findItem(R.id.favorite_import).setVisible(false);
		}
		
		MenuItem favorite_goto = menu.findItem(R.id.favorite_go_page);
		// Go-to-page is disabled with no pages; onOptionsItemSelected invalidates the menu so this
		// check reruns after each action.
		if (totalpage == 0) {
			favorite_goto.setEnabled(false);
		}else{
			favorite_goto.setEnabled(true);
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy() {
		// Close errors are ignored so that saveSettings and super.onDestroy still run.
		if(datahelper!=null) {
			try { datahelper.close(); } catch (Exception e) {}
		}
		Log.d(TAG, "onDestroy");
		saveSettings();
		super.onDestroy();
	}
	
	/**
	 * Stores the current paging state under int keys, applied asynchronously.
	 */
	private void saveSettings(){
		SharedPreferences.Editor editor = getSharedPreferences(getString(R.string.preference_name), Context.MODE_PRIVATE).edit();
		editor.putInt("pref_favorite_starting_volume", startVolume);
		editor.putInt("pref_favorite_current_offset", offset);
		editor.putInt("pref_favorite_items_per_page", limit);
		editor.putInt("pref_favorite_items_count", count);
		editor.putInt("pref_favorite_current_page", currentPage);
		editor.putInt("pref_favorite_total_page", totalpage);
		editor.apply();
	}
	
	//Sets the title, then binds the list and the paging buttons.
	public void bindWidgets() {
		String activityLabelText = getResources().getString(R.string.title_activity_favorite);
		getSupportActionBar().setTitle(activityLabelText);
		bindListView();
		bindButtons();
	}
	
	/**
	 * The listeners only move offset; bindListView then recomputes the page numbers from it.
	 */
	void bindButtons() {
		Button prevButton = this.findViewById(R.id.btnFromFavoritesPrev);
		prevButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// start from the previous page
				offset -= limit;
				// Going back from the first page wraps to the start of the last page, e.g. limit
				// 5, totalpage 3, offset 0 gives -5, which becomes 10.
				if (offset < 0)
					offset = limit * (totalpage - 1);
				bindListView();
			}});
		Button nextButton = this.findViewById(R.id.btnFromFavoritesNext);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				offset += limit;
				// Going forward past the end wraps to the first page, e.g. count 12, limit 5,
				// offset 10 gives 15, which becomes 0.
				if (offset >= count){ // if it's the last page, start from the beginning.
					offset = 0;
				}
				bindListView();
			}});
	}	
	
	/** import favorites from the file which the user chose in importfun()
	 */
	public void importBookfavorites(FavoriteDataHelper favoriteDatabase,File favoriteImportFile){	
		// The reader is closed in finally whether the loop ends normally or by an exception.
		BufferedReader br = null;	
		try {
			br = new BufferedReader(new FileReader(favoriteImportFile));
			String line;
			String[] values;
			int imported = 0;
			while ((line = br.readLine()) != null) {
				if (line.trim() != null) {
					try{
						// Runs of three whitespace characters become "###" first, so the two-space
						// split below does not cut them into fields.
						line = line.replaceAll("\\s\\s\\s","###"); // keep triple spaces from being split below
						values = line.split("\\s\\s"); // fields are separated by two spaces
						// A line needs a title, a "volume:verse" pair and the start text; shorter
						// lines are skipped. A malformed number only skips its own line through
						// the inner catch.
						if (values.length<3) continue;
						String title = values[0];
						// The second field is read as "volume_id:verse_id", e.g. "43:16" gives
						// volume 43 and verse 16.
						String[] vid = values[1].trim().split(":");
						long volume_id = Long.parseLong(vid[0]);
						long verse_id = Long.parseLong(vid[1]);
						
						String begin = values[2];
						// Only inserts returning a non-negative result count, and the final toast
						// reports success only if at least one line was inserted.
						if (favoriteDatabase.insertTask(title, volume_id, verse_id, begin) > -1) imported++;
					}catch(Exception ex) {
						ex.printStackTrace();
					}
				}
			}	
			bindWidgets();
			//display success dialog, or the error when no line was imported
			Toast.makeText(this, getString(imported > 0 ? R.string.msg_favorite_import_success
					: R.string.msg_favorite_import_failed), Toast.LENGTH_LONG).show();
		} catch (Exception ex) {
			ex.printStackTrace();
			//display error message dialog
			Toast.makeText(this, getString(R.string.msg_favorite_import_failed), Toast.LENGTH_LONG).show();
		}finally{
			try {if (br != null) br.close();} catch (IOException e) {e.printStackTrace();}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			finish();
		} else if (itemId == R.id.favorite_import) {
			importfun();
		} else if (itemId == R.id.favorite_export) {
			exportfun();
		} else if (itemId == R.id.favorite_start_from) {
			chooseStartingBook();
		} else if (itemId == R.id.favorite_verses_ppp) {
			chooseVersesPerPage();
		} else if (itemId == R.id.favorite_go_page) {
			inputGotoPage();
		}
		// Rebuilds the menu so that the enabled state of go-to-page follows the current totalpage.
		supportInvalidateOptionsMenu();
		return false;
	}
	
	private void inputGotoPage() {
		AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
		builderSingle.setTitle(String.format(getString(R.string.go_to_page),totalpage));
		Range<Integer> range = null;
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) range = Range.create(1,totalpage);
		List<String> list = new ArrayList<>();
		// Offers pages 1 to totalpage as strings; with zero pages the list is empty, but the menu
		// item is then disabled.
		for(int i=1;i<=totalpage;i++) list.add(""+i);
		final String[] items = new String[list.size()];
		list.toArray(items);
		builderSingle.setItems(items, (dialog, which) -> {
	        Toast.makeText(this, items[which], Toast.LENGTH_SHORT).show();
	        // The chosen one-based page maps to its first item, e.g. page 3 with limit 5 gives
	        // offset 10.
	        offset = (Integer.parseInt(items[which]) - 1) *limit;
	        bindListView();
	    });
		builderSingle.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builderSingle.show();
	}
	
	private void chooseVersesPerPage() {
		AlertDialog.Builder bd = new AlertDialog.Builder(this);
		bd.setTitle(R.string.pieces_per_page);
		// Fixed choices, so limit is never zero here and the page divisions in bindListView stay
		// defined.
		final String[] perPageChoices = new String[] { "2", "5", "8", "10", "12","16","20","100","200"};
		bd.setItems(perPageChoices, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try{
					limit = Integer.parseInt(perPageChoices[which]);
					// save this chapter's verses-per-page into preference
					SharedPreferences.Editor editor = getSharedPreferences(
							getString(R.string.preference_name),
							Context.MODE_PRIVATE).edit();
					// Saved as a string because onCreate reads this key with getString and
					// parseInt.
					editor.putString(
							"pref_verse_per_page_for_bookmark_and_favorite",
							"" + limit);
					editor.apply();
					// The old offset may not fall on a page boundary for the new size, so the list
					// restarts at page 1.
					offset = 0;
					bindListView();

					closeActionBar();
				}catch(Exception e){
				}
			}
		});
		bd.setNeutralButton(R.string.title_cancel, null);
		AlertDialog dialog = bd.create();
		dialog.show();
	}

	/**
	 * finish() invokes the callback's onDestroyActionMode, which clears the selection; the field
	 * is nulled so the next click starts a new action mode.
	 */
	void closeActionBar(){
		if(null != actionMode){
			actionMode.finish();
			actionMode = null;
		}
	}
	
	/**
	 * Displays an AlertDialog for the user to choose a starting volume from which
	 * to display their favorites list.
	 */
	private void chooseStartingBook() {
		AlertDialog.Builder bd = new AlertDialog.Builder(this);
		bd.setTitle(R.string.title_bookmark_list_start_from);
		List<String> list = Utils.getBookNameList(this);
		final String[] items = new String[list.size()];
		list.toArray(items);
		bd.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which >= 0) {
					// The list index is zero-based while startVolume is one-based, so the first
					// book gives 1; 0 means no starting book.
					startVolume = which + 1;
					offset = 0;
					bindListView();
				} else {
					startVolume = 0;
					offset = 0;
					bindListView();
				}
				closeActionBar();
			}
		});
		bd.setNeutralButton(R.string.title_cancel, null);
		AlertDialog dialog = bd.create();
		dialog.show();
	}	
	
	public void bindListView() {
	//Create the listcontent for the ListAdapter.	
		favoriteObjectList = dbHelper.getAllFavorites(startVolume, limit, offset);
		int count = dbHelper.count;
		
		this.count = count;
		// Ceiling division, e.g. count 12 and limit 5: 5*2 = 10 ≠ 12, so totalpage is 3; count 10
		// gives 2 and count 0 gives 0.
		if(limit*(count/limit)==count) { totalpage = (count/limit); } 
		else {totalpage = (count/limit) + 1;	}

		// An offset on a page boundary gives offset/limit + 1, e.g. offset 10 with limit 5 is page
		// 3; an offset off the boundary counts its partial page too, so offset 7 with limit 5 is
		// also page 3.
		if (limit*(offset/limit)==offset){ currentPage = (offset/limit) + 1; }
		else { currentPage = (offset/limit)+1 + 1; }
	 	
		getSupportActionBar().setSubtitle(
				String.format(getString(R.string.page_subtitle), currentPage,
						totalpage));

		adapter = new Adapter4FavoriteList(this);
		SharedPreferences pref = getSharedPreferences(getString(R.string.preference_name), Context.MODE_PRIVATE);
		adapter.showRedLetter = pref.getBoolean("show_red_letter", true);		
		// Red-letter data is loaded only for the volumes on this page, parsed from the favorites'
		// volume strings.
		if(adapter.showRedLetter){
			List<Integer> volumeList = new ArrayList<>();
			for(Favorite fav:favoriteObjectList) volumeList.add(Integer.parseInt(fav.getVolume()));
			adapter.populateRedLetterMapForVolumeBookVerse(this, volumeList);
		}
		// The display strings are rebuilt to match favoriteObjectList position for position.
		this.favoriteStringList = new ArrayList<>(favoriteObjectList.size());
		for(Favorite fav:favoriteObjectList) {
			this.favoriteStringList.add(fav.toStringExtraContent());
		}
		adapter.setContentList(this.favoriteStringList);
		//Populate the listview with the user's favorites.
		listview = this.findViewById(R.id.list_favorites);
		
		//Show the empty element when there are no favorites.
		listview.setEmptyView(findViewById(R.id.emptyElement4Favorite));
		
		Button prv = this.findViewById(R.id.btnFromFavoritesPrev);
		Button next = this.findViewById(R.id.btnFromFavoritesNext);
		// The paging buttons are hidden on an empty page so that they cannot move offset when
		// nothing is listed.
		if(this.favoriteStringList==null || this.favoriteStringList.isEmpty()){
			prv.setVisibility(View.INVISIBLE);
			next.setVisibility(View.INVISIBLE);
		} else {
			prv.setVisibility(View.VISIBLE);
			next.setVisibility(View.VISIBLE);
		}
		listview.setAdapter(adapter);
		listview.requestFocus();

		listview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				List<Integer> selectedList = adapter.getSelectedList();
				if(selectedList.contains(position)){
					// Integer.valueOf makes this remove by value; remove(int) would treat the
					// position as an index into the selection list.
					selectedList.remove(Integer.valueOf(position));
					
					if(selectedList.isEmpty()) closeActionBar();
					// Redraws only the clicked row in place to drop its highlight.
					adapter.getView(position, view, listview);
				}else{
					// Clearing before adding keeps at most one selected position, which
					// onActionItemClicked relies on.
					selectedList.clear();
					selectedList.add(position);
					adapter.notifyDataSetChanged();
					
					// Reuses the running action mode and only updates its title when one is
					// already open.
					if (null == actionMode) {
						actionMode = startSupportActionMode(mActionModeCallback);
					}
					String str = adapter.getItem(position).toString();
					// The lazy prefix stops at the first "digits:digit", e.g. "John 3:16 For God"
					// gives the title "John 3:1"; text without such a pattern is used whole.
					Matcher titleMatcher = Pattern.compile("^.*?\\d+:\\d").matcher(str);
					if(titleMatcher.find())
					{
					  actionMode.setTitle(titleMatcher.group());
					  actionMode.invalidate();
					}else{
					  actionMode.setTitle(str);
					}
				}
			}
		};
		listview.setOnItemClickListener(listener);
	}
	
	/**
	 * Context actions for the selected favorite; onDestroyActionMode resets the field and the
	 * selection so the next row click starts fresh.
	 */
	private final ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
		
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.context_menu_favorite_listview, menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false tells the framework the menu was not changed.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			if(adapter==null || adapter.getContentList()==null) return true;
			List<Integer> selectedList = adapter.getSelectedList();
			int curpos = -1;
			// The last entry of the selection list is used; the item click handler keeps at most
			// one.
			if(!selectedList.isEmpty())	curpos = selectedList.get(selectedList.size()-1);
			final int itemId = item.getItemId();
			final Favorite selectedFavorite = favoriteObjectList.get(curpos);
			if (itemId == R.id.context_menu_favorite_delete) {//delete
				AlertDialog.Builder bd = new AlertDialog.Builder(ActivityFavorite.this);
				bd.setTitle(getString(R.string.title_delete) + " " + selectedFavorite.toStringExtraSubject());
				bd.setMessage(selectedFavorite.getContent());
				bd.setNeutralButton(getString(R.string.title_delete), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try{
							getDatahelper().delete(selectedFavorite.getId());
							closeActionBar();
							// Deleting the only item on a page steps back one page. A negative
							// result wraps by the pre-delete count and is then clamped to 0, e.g.
							// count 6, limit 5, offset 5 gives offset 0.
							if(favoriteStringList.size() == 1){
								offset -= limit;
								if(offset < 0) offset += count;
								if(offset < 0) offset = 0;
							}
							adapter.getSelectedList().clear();
							bindListView();
							Toast.makeText(ActivityFavorite.this, getString(R.string.msg_favorite_removed), Toast.LENGTH_LONG).show();
						}catch(Exception e){
							Toast.makeText(ActivityFavorite.this, getString(R.string.msg_failed_to_remove_favorite), Toast.LENGTH_LONG).show();
						}
					}});
				bd.setNegativeButton(getString(R.string.title_cancel), null);
				bd.show();
			} else if (itemId == R.id.context_menu_favorite_locate) {//locate
				final String volume = selectedFavorite.getVolume();
				final int chapter = selectedFavorite.getChapter();
				final int subchapter = selectedFavorite.getSubchapter();

				Intent goToVerseInTextIntent = new Intent(getApplicationContext(), ActivityMain.class);
				// CLEAR_TOP with SINGLE_TOP brings an existing main activity to the front with the
				// new extras instead of stacking another one.
				goToVerseInTextIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				Bundle b = new Bundle();
				b.putString("key", volume);
				b.putInt("chapter", chapter);
				b.putInt("subchapter", subchapter);
				goToVerseInTextIntent.putExtras(b);

				startActivity(goToVerseInTextIntent);
				finish();
			} else if (itemId == R.id.context_menu_favorite_share) {//share
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				
				SharedPreferences pref = getSharedPreferences(getString(R.string.preference_name), Context.MODE_PRIVATE);
				// Unless the user turned it off, the shared text ends with a line from the
				// shared_via_bible_kjv string.
				boolean shareWithLink = pref.getBoolean(getString(R.string.share_with_promotion_url), true);
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, selectedFavorite.toStringExtraSubject());
				shareIntent.putExtra(Intent.EXTRA_TEXT, selectedFavorite.toStringExtraContent() + (shareWithLink ? "\n" + getString(R.string.shared_via_bible_kjv) : ""));
				startActivity(Intent.createChooser(shareIntent, getString(R.string.title_share)));
			}
		    return true;
		}
		
		public void onDestroyActionMode(ActionMode mode){
			actionMode = null;
			adapter.getSelectedList().clear();
			adapter.notifyDataSetChanged();
		}
	};
	
	/**
	 * Opens a chooser to send the favorite's content as a message body.
	 */
	private void sendEmailByIntent(List<String> usernames, Favorite favorite, ActivityFavorite f){
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("plain/text");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {""});

		// The subject is set only when the content contains a space.
		if(favorite.getContent().indexOf(" ") > -1) emailIntent.putExtra(Intent.EXTRA_SUBJECT, favorite.toStringExtraSubject());
		emailIntent.putExtra(Intent.EXTRA_TEXT, favorite.getContent());// mailbody
		// This second setType replaces the one set above, so the chooser matches this type.
		emailIntent.setType("message/rfc882");//if select only Email app from list 
		startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.title_dialog_email)));// for select email client
	}
}
