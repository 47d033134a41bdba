/*
 * Shows a list of verse search results passed in through the launching intent, and lets the user
 * tap rows to select verses and then locate, share or copy them. onCreate reads the result
 * strings, search text and text size from the intent, builds a book-name lookup, and sets up the
 * adapter and the list. onItemClick keeps the adapter's selected-position list in step with a
 * contextual action mode. That mode's callback acts on the list, and onDestroyActionMode empties
 * it again. Each result string must begin with a numeric book number followed by a space, because
 * that number indexes bookNames when text is built for sharing or copying.
 */
package com.mineto.ace.kjv;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.view.ActionMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;

public class ActivitySearchResultList extends ActionBarThemeActivity implements AdapterView.OnItemClickListener {
    protected static final String TAG = "ActivitySearchResultList";
    /**
     * The adapter owns the selected-position list that both onItemClick and the action mode
     * callback read and change, so the selection state lives in one place.
     */
    private Adapter4SearchList adapter;
    private ListView mListView;
    /**
     * Search text from the intent. It is shown in share subjects and handed back to ActivitySearch
     * by the search-more button.
     */
    private String search_target = "";
    private int textsize;
    /**
     * Raw result strings in display order. A list position indexes this directly, so it must be
     * the same list the adapter shows.
     */
    private List<String> contents;
    /**
     * Index 0 holds a placeholder so that book number n maps straight to bookNames.get(n), with
     * Old Testament names first and New Testament names after them.
     */
    private ArrayList<String> bookNames;
    /**
     * Non-null only while the contextual bar is showing. onItemClick uses null to know it must
     * start a new mode.
     */
    private ActionMode actionMode;
    private final ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        // Called when the action mode is created
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.context_menu_search_result, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu was not changed, so the invalidate() call in
            // onItemClick leaves the items as inflated.
            return false;
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            // The selection list keeps tap order, so its last element is the most recently tapped
            // row still selected. Locate targets only that row.
            List<Integer> checkedItemPositionList = adapter.getSelectedList();
            if (checkedItemPositionList.isEmpty()) {
                // With nothing selected, the click is consumed and nothing else happens.
                return true;
            }
            Integer checkedItemPosition = (checkedItemPositionList.get(checkedItemPositionList.size() - 1));

            String verseKey = contents.get(checkedItemPosition);
            // Text before the location match is the book number, and groups 1 and 2 give chapter
            // and verse. If no match is found, none of the menu actions run.
            Matcher matcher = Consts.PATTERN_LOCATION.matcher(verseKey);
            if (matcher.find()) {
                int start = matcher.start();
                verseKey = verseKey.substring(0, start).trim();
                int ch = Integer.parseInt(Objects.requireNonNull(matcher.group(1)));
                int vs = Integer.parseInt(Objects.requireNonNull(matcher.group(2)));
                // A prefix that is not a number throws NumberFormatException here.
                int bookNumber = Integer.parseInt(verseKey);
                // The book number is zero-padded to two digits for the main screen's key, so 5
                // becomes "05" and 43 stays "43".
                verseKey = (bookNumber > 9 ? "" : "0") + bookNumber;

                List<Integer> checkedItemPositions = adapter.getSelectedList();
                List<Integer> checkedItemPositionSortedList = new ArrayList<>(checkedItemPositions);
                // This sorted copy makes shared and copied text follow list order rather than tap
                // order.
                Collections.sort(checkedItemPositionSortedList);
                int itemId = item.getItemId();
                if (itemId == R.id.context_menu_search_result_locate) {
                    Intent intent = new Intent(ActivitySearchResultList.this, ActivityMain.class);
                    // CLEAR_TOP with SINGLE_TOP brings an existing ActivityMain forward, drops the
                    // activities above it and delivers this intent to it instead of creating
                    // another instance. finish() then closes this list.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    Bundle bundle = new Bundle();
                    bundle.putString("key", verseKey);
                    bundle.putInt("chapter", ch);
                    bundle.putInt("subchapter", vs);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    finish();
                } else if (itemId == R.id.context_menu_search_result_share) {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");

                    SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.preference_name), Context.MODE_PRIVATE);

                    // The promotion line is on by default when the preference has never been set.
                    boolean share_with_promotion_url = sharedPreferences.getBoolean(getString(R.string.share_with_promotion_url), true);
                    StringBuilder sb = new StringBuilder();
                    for (Integer position : checkedItemPositionSortedList) {
                        String strTmp = contents.get(position);
                        // The text up to the first space is the book number and is replaced by the
                        // book's name. The rest, from the space on, is kept. Verses are joined by
                        // three spaces, and the final trim removes the trailing separator.
                        int i = strTmp.indexOf(" ");
                        strTmp = strTmp.substring(0, i);
                        sb.append(bookNames.get(Integer.parseInt(strTmp)));
                        sb.append(" ");
                        sb.append(contents.get(position).substring(i)).append("   ");
                    }

                    String verseText = sb.toString().trim() +
                            (share_with_promotion_url ? "\n\n" + getString(R.string.shared_via_bible_kjv) : "");

                    if (checkedItemPositions.size() > 1) {
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.selected_kjv_bible_verses_matching_, search_target));
                        shareIntent.putExtra(Intent.EXTRA_TEXT, verseText);
                    } else {
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.selected_kjv_bible_verses_matching_, search_target));
                        shareIntent.putExtra(Intent.EXTRA_TEXT, verseText);
                    }
                    startActivity(Intent.createChooser(shareIntent, getString(R.string.title_share_via)));
                    // Sharing closes the action mode, which clears the selection through
                    // onDestroyActionMode. Copying below leaves the mode and selection open.
                    actionMode.finish();
                } else if (itemId == R.id.context_menu_search_result_copy) {

                    StringBuilder sb1 = new StringBuilder();
                    for (Integer position : checkedItemPositionSortedList) {
                        String strTmp = contents.get(position);
                        int i = strTmp.indexOf(" ");
                        strTmp = strTmp.substring(0, i);
                        sb1.append(bookNames.get(Integer.parseInt(strTmp)));
                        sb1.append(" ");
                        sb1.append(contents.get(position).substring(i)).append("   ");
                    }

                    ClipboardManager clipboard1 = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    // Unlike share, the copied text never carries the promotion line.
                    ClipData clip1 = ClipData.newPlainText("Bible Verse", sb1.toString().trim());
                    clipboard1.setPrimaryClip(clip1);

                    CharSequence message1 = getString(R.string.selected_verses_is_copied);
                    Toast toast1 = Toast.makeText(getApplicationContext(), message1, Toast.LENGTH_SHORT);
                    toast1.show();
                }
            }
            return false;
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clears the shared selection and redraws so no row stays highlighted. Setting
            // actionMode to null makes the next tap start a fresh mode.
            adapter.getSelectedList().clear();
            adapter.notifyDataSetChanged();
            actionMode = null;
        }
    };

    @Override
    protected void onStart() {

        super.onStart();
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search_result_list);

        Objects.requireNonNull(getSupportActionBar()).setDisplayShowTitleEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Old Testament names are added before New Testament ones and the placeholder is inserted
        // at 0 last, so book numbers from 1 up line up with the list indices.
        bookNames = new ArrayList<>();
        bookNames.addAll(Arrays.asList(getResources().getStringArray(R.array.old_volumes)));
        bookNames.addAll(Arrays.asList(getResources().getStringArray(R.array.new_volumes)));
        bookNames.add(0, "Book_Names");

        Button btnSearchMore = findViewById(R.id.btnSearchMore);
        // Reopens the search screen with the current text size and search text, then closes this
        // result list.
        btnSearchMore.setOnClickListener(view -> {

            Intent intent = new Intent(ActivitySearchResultList.this, ActivitySearch.class);
            intent.putExtra("listTextSize", textsize);
            intent.putExtra("search_target", search_target);
            startActivity(intent);
            ActivitySearchResultList.this.finish();
        });

        Intent intent = getIntent();

        // Falls back to size 22 when the caller passed no text size.
        textsize = intent.getIntExtra("listTextSize", 22);
        contents = intent.getStringArrayListExtra("search_results");
        search_target = intent.getStringExtra("search_target");

        SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.preference_name), Context.MODE_PRIVATE);
        // Red-letter display is on by default. Only when it is on are the result keys from the
        // intent used to fill the adapter's red-letter map.
        boolean show_red_letter_in_search_result_list = sharedPreferences.getBoolean("show_red_letter", true);

        adapter = new Adapter4SearchList(this, search_target);
        adapter.showRedLetter = show_red_letter_in_search_result_list;
        Log.d("adapter.showRedLetter", "" + adapter.showRedLetter);

        // red letter
        if (adapter.showRedLetter) {
            ArrayList<Integer> resultKeys = intent.getIntegerArrayListExtra("SEARCH_RESULT_KEYS");

            adapter.populateRedLetterMapForVolumeBookVerse(this, resultKeys);
        }
        adapter.setContentList(contents);
        adapter.setResourceId(R.layout.select_text);
        adapter.setTextsize(textsize);

        mListView = getListView();
        mListView.requestFocus();
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListView.setFastScrollEnabled(true);
        setFastScrollAlwaysVisible(mListView);

        // With 12 results the title is "12 " followed by the title_matching_verses string.
        String title = contents.size() + " " + getString(R.string.title_matching_verses);
        getSupportActionBar().setTitle(title);
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(this);
        // Long presses are consumed and do nothing, so selection changes only through taps in
        // onItemClick.
        mListView.setOnItemLongClickListener((parent, view, position, id) -> {
            return true;
        });
    }

    private void setFastScrollAlwaysVisible(ListView listView) {
        // Both scrollbar preferences default to false, so the fast-scroll thumb shows only while
        // scrolling and sits on the right.
        SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.preference_name), Context.MODE_PRIVATE);
        listView.setFastScrollAlwaysVisible(sharedPreferences.getBoolean("pref_auto_scroll_bar_visible", false));

        boolean enableFastScrollerOnLeft = sharedPreferences.getBoolean("listview_scrollbar_on_left", false);
        if (enableFastScrollerOnLeft) {
            listView.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);
        } else {
            listView.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_RIGHT);
        }
    }

    protected ListView getListView() {
        // The view is looked up once and cached. onCreate assigns mListView from this call.
        if (mListView == null) {
            mListView = findViewById(android.R.id.list);
        }
        return mListView;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.actions_search_result, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
            return true;

        } else if (menuItem.getItemId() == R.id.search_result_action_share) {
            // Share-all builds its text from the adapter's full list. Each line is the book name
            // plus the rest of the result string, and lines end with "   \n". The text is also
            // copied to the clipboard before the chooser opens.
            Adapter4SearchList adapter = (Adapter4SearchList) getListView().getAdapter();
            List<String> fs = adapter.getContentList();
            StringBuilder sb = new StringBuilder(5000);
            for (String s : fs) {
                int i = s.indexOf(" ");
                String k = s.substring(0, i);
                sb.append(bookNames.get(Integer.valueOf(k))).append(" ");
                String v = s.substring(i);
                sb.append(v).append("   \n");
            }

            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Bible Verse", sb.toString().trim());
            clipboard.setPrimaryClip(clip);

            Toast toast = Toast.makeText(getApplicationContext(), R.string.matching_verses_are_copied, Toast.LENGTH_SHORT);
            toast.show();

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            // The subject is the verses_matching_ string, then the search text, a closing quote
            // and a blank line.
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.verses_matching_) + search_target + "\"\n\n");

            SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.preference_name), Context.MODE_PRIVATE);
            boolean share_with_promotion_url = sharedPreferences.getBoolean(getString(R.string.share_with_promotion_url), true);
            shareIntent.putExtra(Intent.EXTRA_TEXT, sb.toString().trim() + (share_with_promotion_url ? "\n\n" + getString(R.string.shared_via_bible_kjv) : ""));
            startActivity(Intent.createChooser(shareIntent, getString(R.string.title_share_via)));
            return true;

        } else if (menuItem.getItemId() == R.id.search_result_action_copy_all) {
            // With no results, nothing is copied and no toast appears.
            if (contents.size() < 1) {
                return true;
            }
            StringBuilder sb = new StringBuilder(5000);
            for (String s : contents) {
                int i = s.indexOf(" ");
                String k = s.substring(0, i);
                sb.append(bookNames.get(Integer.valueOf(k))).append(" ");
                String v = s.substring(i);
                sb.append(v).append("   \n");
            }

            // Copy-all always appends the shared_via line, whatever the share preference is.
            sb.append("\n").append(getString(R.string.shared_via_bible_kjv));
            ClipboardManager clipboard2 = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard2.setText(sb.toString().trim());

            Toast toast = Toast.makeText(getApplicationContext(), R.string.matching_verses_are_copied, Toast.LENGTH_SHORT);
            toast.show();
            return true;

        } else {
            return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // A tap toggles the row. A row already selected is removed, and a new row is appended and
        // opens or updates the action mode.
        List<Integer> checkedItemPositionList = adapter.getSelectedList();
        if (checkedItemPositionList.contains(position)) {
            // The cast makes Java call remove(Object), which deletes the value equal to position
            // rather than the element at index position.
            checkedItemPositionList.remove((Integer) position);
            if (checkedItemPositionList.isEmpty()) {
                if (actionMode != null) {
                    // Finishing also runs onDestroyActionMode, which clears the list and sets
                    // actionMode to null.
                    actionMode.finish();
                    actionMode = null;
                }
            } else {  // update title
                if (actionMode != null) {
                    // The title follows the most recently selected row that is still selected.
                    Integer lastCheckedPosition = (checkedItemPositionList.get(checkedItemPositionList.size() - 1));
                    String key = adapter.getContentList().get(lastCheckedPosition);

                    //verse key
                    Matcher matcher = Consts.PATTERN_LOCATION.matcher(key.trim());
                    if (matcher.find()) {
                        int end = matcher.end();
                        // The title is the result text cut at the end of the location match, which
                        // leaves book number and location without the verse text. With no match,
                        // the whole string is used.
                        key = key.substring(0, end);
                        actionMode.setTitle(key);
                    } else {
                        actionMode.setTitle(key);
                    }
                }
            }
        } else {
            checkedItemPositionList.add(position);
            if (actionMode == null) {
                // The first selection opens the contextual bar, and later taps reuse it.
                actionMode = startSupportActionMode(mActionModeCallback);
            }
            actionMode.invalidate();
            String key = adapter.getContentList().get(position);

            //verse key
            Matcher matcher = Consts.PATTERN_LOCATION.matcher(key.trim());
            if (matcher.find()) {
                int end = matcher.end();
                key = key.substring(0, end);
                actionMode.setTitle(key);
            } else {
                actionMode.setTitle(key);
            }
        }
        // Rebinding the tapped row's view lets it show its new selected state without refreshing
        // the whole list.
        adapter.getView(position, view, getListView());
    }
}
