/*
 * Robolectric tests that drive the search flow as a user does: the reader's menu opens
 * ActivitySearch, type() fills the range spinner and word field and taps search, and the started
 * result list is built from that activity's intent via App.next. buildIndex answers the index tip
 * with yes so the following searches use the full-text tables; without it a search still lists
 * matches, as the first test shows. Other tests cover history rows, toasts that replace a search,
 * selecting rows for copy, share and locate, grouped and fast-scroll result views, and how
 * preferences bound the history and result sizes. Shared preferences and the "bibleverses"
 * database are read directly to check what the screens stored.
 */
package com.mineto.ace.kjv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * Result rows start with the book id, then the chapter:verse and two spaces; fastScroll and
     * grouped tests rely on that leading id.
     */
    static final String GEN_1_1 = "1 1:1  In the beginning God created the heaven and the earth.";

    @Test
    public void searchWithoutIndexListsMatches() {
        ActivityMain main = App.startReader(null).get();
        // No buildIndex here, so this search runs on the unindexed text and must still find the
        // verse.
        var results = run(open(main), "beginning");
        ListView list = list(results);
        assertEquals(GEN_1_1, App.row(list, 0));
        // The title is built from the row count, so it holds for any number of matches.
        assertEquals(list.getCount() + " matching verses", results.getSupportActionBar().getTitle().toString());

        ListView nt = list(run(open(main), "beginning", 2));
        // Range 2 of search_ranges is the New Testament, so every row's first token, the book id,
        // must be 40 or higher.
        assertTrue(rows(nt).stream().mapToInt(row -> Integer.parseInt(row.split(" ")[0])).allMatch(b -> b >= 40));
    }

    @Test
    public void tipAndMenuBuildTheIndex() {
        ActivityMain main = App.startReader(null).get();
        buildIndex(main);
        // After the build both tables are filled: the verse table row count and a full-text match
        // on "beginning" are read straight from the database.
        assertEquals(31102, count("select count(*) from tableverse"));
        assertEquals(104, count("select count(*) from tablefts where tablefts match 'beginning'"));

        ActivitySearch search = open(main);
        shadowOf(search).clickMenuItem(R.id.search_recreate_fts);
        answer(AlertDialog.BUTTON_POSITIVE);
        // Answering yes clears the flag before the builder runs; the builder sets it again when it
        // finishes.
        assertFalse(App.prefs().getBoolean("index_created_by_f18", true));
        assertTrue(App.next(search, ActivitySearchIndexBuilder.class).get().isFinishing());
        assertTrue(App.prefs().getBoolean("index_created_by_f18", false));
        assertEquals(31102, count("select count(*) from tableverse"));
    }

    @Test
    public void indexedSearchMatchesPrefixAndPhrase() {
        ActivityMain main = App.startReader(null).get();
        buildIndex(main);
        // "begin" only finds "beginning" if indexed words are matched as prefixes.
        assertEquals(GEN_1_1, App.row(found(main, "begin"), 0));

        ActivitySearch search = open(main);
        // With the full-match box ticked the words are searched as one phrase, so every row must
        // hold them in that order.
        search.findViewById(R.id.checkBox_full_match).performClick();
        ListView phrase = list(run(search, "in the beginning"));
        assertEquals(GEN_1_1, App.row(phrase, 0));
        assertTrue(rows(phrase).stream().allMatch(row -> row.toLowerCase().contains("in the beginning")));
        // The phrase is stored in the history as typed, so the next search screen lists it.
        assertTrue(rows(history(open(main))).contains("in the beginning"));
    }

    @Test
    public void historyListsFillsAndClears() {
        ActivityMain main = App.startReader(null).get();
        buildIndex(main);
        found(main, "begin");
        found(main, "heaven");

        ActivitySearch search = open(main);
        ListView history = history(search);
        assertEquals(Set.of("begin", "heaven"), rows(history));
        // Tapping a history row puts its text back into the word field.
        history.performItemClick(history.getAdapter().getView(1, null, history), 1, 1);
        assertEquals(App.row(history, 1), field(search));

        shadowOf(search).clickMenuItem(R.id.search_history_clear);
        // After the clear is confirmed the history list of the same screen shows no rows.
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, history(search).getCount());
    }

    @Test
    public void inputChecksStartNoSearch() {
        ActivitySearch search = open(App.startReader(null).get());
        // An empty field and a short query like "a of" both give the "more input" toast; a
        // well-formed word that matches nothing gives the "no result" toast instead.
        assertNoSearch(search, "", R.string.msg_search_input_more);
        assertNoSearch(search, "a of", R.string.msg_search_input_more);
        assertNoSearch(search, "Zzyzx", R.string.msg_search_no_result);
    }

    @Test
    public void resultRowsAreSelectedSharedCopiedAndLocated() throws Exception {
        var reader = App.startReader(null);
        var results = run(open(reader.get()), "beginning");
        ListView list = list(results);
        int last = list.getCount() - 1; // Revelation 22:13
        // Tapping a row selects it; the first and last rows give a selection spanning Genesis to
        // Revelation.
        tap(list, 0);
        tap(list, last);

        // Each copied verse reads book name, two spaces, chapter:verse, two spaces, text, then
        // three spaces before the next verse.
        String selected = "Genesis  1:1  In the beginning God created the heaven and the earth.   Revelation  22:13";
        action(results, R.id.context_menu_search_result_copy);
        assertTrue(clipboard(), clipboard().startsWith(selected));
        action(results, R.id.context_menu_search_result_share);
        String shared = sharedText(results);
        assertTrue(shared, shared.startsWith(selected) && shared.endsWith("Shared via KJV Bible"));

        // Tapping the same two rows again toggles the selection, so locate works on the rows
        // chosen after this.
        tap(list, 0);
        tap(list, last);
        action(results, R.id.context_menu_search_result_locate);
        // Locate sends an intent that the running reader receives as a new intent, and the reader
        // then scrolls to the chosen verse.
        reader.newIntent(shadowOf(results).getNextStartedActivity());
        App.idle();
        ListView verses = App.readerList(reader.get());
        assertEquals(" Revelation 22", reader.get().getSupportActionBar().getTitle().toString());
        assertTrue(App.row(verses, verses.getFirstVisiblePosition()).startsWith("22:13 "));
    }

    @Test
    public void resultMenuSharesAndCopiesAll() {
        var results = run(open(App.startReader(null).get()), "beginning");
        int n = list(results).getCount();
        shadowOf(results).clickMenuItem(R.id.search_result_action_share);
        String shared = sharedText(results);
        assertTrue(shared.startsWith("Genesis  1:1  In the beginning"));
        // Verses are split on three spaces and a newline, so the piece count equals the number of
        // result rows.
        assertEquals(n, shared.split(" {3}\n").length);

        shadowOf(results).clickMenuItem(R.id.search_result_action_copy_all);
        assertEquals(n + 1, clipboard().split(" {3}\n").length); // and the "shared via" line
        assertTrue(clipboard().contains("Revelation  22:13"));
    }

    @Test
    public void searchMoreReturnsWithTheQuery() {
        var results = run(open(App.startReader(null).get()), "beginning");
        results.findViewById(R.id.btnSearchMore).performClick();
        ActivitySearch search = App.next(results, ActivitySearch.class).get();
        assertEquals("beginning", field(search));
    }

    @Test
    public void matthewResultsShowRedLetters() {
        // The red-letter preference must be set before the reader and results are built.
        App.prefs().edit().putBoolean("show_red_letter", true).commit();
        ListView list = list(run(open(App.startReader(null).get()), "they that mourn", 2));
        assertTrue(App.row(list, 0), App.row(list, 0).startsWith("40 5:4  Blessed")); // "wholewhole"
        Spanned row = (Spanned) ((TextView) list.getAdapter().getView(0, null, list)).getText();
        assertTrue(Arrays.stream(row.getSpans(0, row.length(), ForegroundColorSpan.class)).anyMatch(span ->
                span.getForegroundColor() == Consts.RED_TEXT_COLOR_IN_BLACK_BG
                        && row.getSpanStart(span) <= row.toString().indexOf("Blessed")));
    }

    @Test
    public void groupedResultsHaveOneGroupPerBook() {
        ActivitySearch search = open(App.startReader(null).get());
        type(search, "beginning", 0);
        // The search's started intent is sent to the expandable list activity instead, so both
        // views get the same SEARCH_RESULTS extra.
        Intent sent = shadowOf(search).getNextStartedActivity();
        sent.setClass(App.context(), ActivitySearchResultExpandableList.class);
        ExpandableListView view = Robolectric.buildActivity(ActivitySearchResultExpandableList.class, sent)
                .setup().get().findViewById(android.R.id.list);
        var groups = view.getExpandableListAdapter();

        // Each result row begins with its book id, so counting distinct first tokens gives the
        // number of books, which must equal the group count.
        long books = sent.getStringArrayListExtra(ActivitySearch.SEARCH_RESULTS).stream()
                .map(row -> row.split(" ")[0]).distinct().count();
        assertEquals(books, groups.getGroupCount());
        assertEquals("Genesis", ((TextView) groups.getGroupView(0, false, null, view)).getText().toString());
        assertEquals(GEN_1_1.substring(2), groups.getChild(0, 0)); // the row less its book id
    }

    @Test
    public void fastScrollSectionsFollowANewResultList() {
        Adapter4SearchList adapter = (Adapter4SearchList) list(run(open(App.startReader(null).get()), "beginning")).getAdapter();
        assertEquals("Genesis", adapter.getSections()[0]);
        // Replacing the rows recomputes the sections: the single row with book id 40 leaves one
        // section, Matthew, at position 0.
        adapter.setContentList(new ArrayList<>(List.of("40 1:1  The book of the generation of Jesus Christ")));
        assertEquals(List.of("Matthew"), Arrays.asList(adapter.getSections()));
        assertEquals(0, adapter.getPositionForSection(0));
    }

    // ---- rules ----

    @Test
    public void leadingStarsAreDroppedBeforeTheLengthCheck() {
        ActivityMain main = App.startReader(null).get();
        // "*ab" loses its star and leaves two letters, which is too short; "**beginning" loses
        // both stars and still finds Genesis 1:1.
        assertNoSearch(open(main), "*ab", R.string.msg_search_input_more);
        assertEquals(GEN_1_1, App.row(found(main, "**beginning"), 0));
    }

    @Test
    public void indexedQueryRules() {
        ActivityMain main = App.startReader(null).get();
        buildIndex(main);
        // leading '+', '?' and '*' are stripped from every word, each word is matched as a prefix
        assertEquals(GEN_1_1, App.row(found(main, "+begin ?heav *eart"), 0));

        // a word found nowhere is told as no result, not as a failure
        assertNoSearch(open(main), "zzqqxx", R.string.msg_search_no_result);

        // the history keeps no more than pref_max_quick_locator_list entries, the newest ones
        App.prefs().edit().putString("pref_max_quick_locator_list", "2").commit();
        for (String words : new String[] {"light", "darkness", "waters"}) {
            // With a limit of 2, three searches leave only the last two; "light", the oldest, is
            // dropped.
            found(main, words);
        }
        assertEquals(Set.of("darkness", "waters"), rows(history(open(main))));

        // the result limit is held to 50..999
        App.prefs().edit().putString("pref_max_search_results", "20").commit();
        // "the" matches more rows than either bound, so the row count shows the bound the stored
        // value was held to: 20 becomes 50, 5000 becomes 999.
        assertEquals(50, found(main, "the").getCount());
        App.prefs().edit().putString("pref_max_search_results", "5000").commit();
        assertEquals(999, found(main, "the").getCount());
    }

    // ---- helpers ----

    /** Opens the search from the reader's menu; a tip to build the index is answered "later". */
    private static ActivitySearch open(ActivityMain main) {
        // Clears earlier dialogs so the check below sees only a tip shown by this open; after
        // buildIndex no tip appears and nothing is answered.
        ShadowAlertDialog.reset();
        shadowOf(main).clickMenuItem(R.id.menu_id_select_query);
        ActivitySearch search = App.next(main, ActivitySearch.class).get();
        if (ShadowAlertDialog.getLatestAlertDialog() != null) {
            answer(AlertDialog.BUTTON_NEGATIVE);
        }
        return search;
    }

    /** Builds the index through the tip dialog's yes. */
    private static void buildIndex(ActivityMain main) {
        // No reset here: the tip must appear, so call this only while the index is not yet built,
        // or the latest dialog is stale or null.
        shadowOf(main).clickMenuItem(R.id.menu_id_select_query);
        ActivitySearch search = App.next(main, ActivitySearch.class).get();
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(App.next(search, ActivitySearchIndexBuilder.class).get().isFinishing());
        assertTrue(App.prefs().getBoolean("index_created_by_f18", false));
        assertTrue(App.prefs().getBoolean("all_books_inserted", false));
    }

    private static void answer(int button) {
        // Clicks the button on the most recent dialog, then runs the work the click posted to the
        // main looper.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        App.idle();
    }

    /** Picks the range, types the words and taps search. */
    private static void type(ActivitySearch search, String words, int range) {
        ((Spinner) search.findViewById(R.id.search_spinner)).setSelection(range);
        // Lets the spinner's posted selection reach its listener before the search is tapped, so
        // the chosen range is used.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ((TextView) search.findViewById(R.id.search_word)).setText(words);
        // Resets toasts so getTextOfLatestToast reports only what this search showed.
        ShadowToast.reset();
        search.findViewById(R.id.btn_search).performClick();
        App.idle();
    }

    /** Searches all books, or the range at that place of search_ranges (2: New Testament). */
    private static ActivitySearchResultList run(ActivitySearch search, String words, int... range) {
        // With no range given, place 0 of search_ranges, all books, is used.
        type(search, words, range.length > 0 ? range[0] : 0);
        return App.next(search, ActivitySearchResultList.class).get();
    }

    private static ListView found(ActivityMain main, String words) {
        return list(run(open(main), words));
    }

    private static void assertNoSearch(ActivitySearch search, String words, int message) {
        type(search, words, 0);
        assertEquals(search.getString(message), ShadowToast.getTextOfLatestToast());
        // A refused search starts no activity, so nothing is waiting to be started.
        assertNull(shadowOf(search).getNextStartedActivity());
    }

    private static ListView list(ActivitySearchResultList results) {
        return results.findViewById(android.R.id.list);
    }

    private static ListView history(ActivitySearch search) {
        return search.findViewById(R.id.listview_searchcache);
    }

    private static String field(ActivitySearch search) {
        return ((TextView) search.findViewById(R.id.search_word)).getText().toString();
    }

    private static Set<String> rows(ListView list) {
        // Collects into a set, so row order and duplicate rows are lost; tests compare history as
        // a set.
        return IntStream.range(0, list.getCount()).mapToObj(i -> App.row(list, i)).collect(Collectors.toSet());
    }

    private static void tap(ListView list, int position) {
        // The view passed is a fresh one from the adapter, and the position is also given as the
        // row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Taps an item of the action bar that selecting result rows brings up. */
    private static void action(ActivitySearchResultList results, int id) {
        // The action mode appears only once rows are selected, so tap before calling this.
        App.actionMode(results).getMenu().performIdentifierAction(id, 0);
    }

    private static String sharedText(ActivitySearchResultList results) {
        Intent chooser = shadowOf(results).getNextStartedActivity();
        // Sharing starts a chooser; the text sits on the send intent carried in the chooser's
        // EXTRA_INTENT.
        return chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
    }

    private static String clipboard() {
        ClipboardManager cm = (ClipboardManager) App.context().getSystemService(Context.CLIPBOARD_SERVICE);
        // Reads the first item of the primary clip; it fails if nothing was copied.
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    private static int count(String sql) {
        String db = App.context().getDatabasePath("bibleverses").getPath();
        // Opens with flags 0, read-write; the try block closes the database after the
        // single-number query.
        try (SQLiteDatabase d = SQLiteDatabase.openDatabase(db, null, 0)) {
            return (int) DatabaseUtils.longForQuery(d, sql, null);
        }
    }
}
