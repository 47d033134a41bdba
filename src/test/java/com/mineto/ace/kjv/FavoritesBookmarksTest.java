/*
 * Robolectric tests for the favorites list, the bookmark adder, edit and list screens, and the
 * data helpers behind them. Rows are written straight into FavoriteDataHelper or
 * BookmarkDataHelper before a screen opens from the reader's menu, so the screen loads them when
 * it is created. The reader's controller is kept in a field, so assertReaderAt can deliver a
 * screen's locate intent to it and check where it lands. Row actions go through tapAndChoose: the
 * tap opens the action mode, and then its item runs.
 */
package com.mineto.ace.kjv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;


import com.mineto.ace.kjv.bookmark.Bookmark;
import com.mineto.ace.kjv.bookmark.BookmarkDataHelper;
import com.mineto.ace.kjv.favorite.Favorite;
import com.mineto.ace.kjv.favorite.FavoriteDataHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class FavoritesBookmarksTest {

    /**
     * Stored favorite and bookmark text; JOHN is only the start of the verse, and it is compared
     * only with what was stored.
     */
    static final String GEN = "In the beginning God created the heaven and the earth.";
    static final String JOHN = "For God so loved the world";

    private ActivityController<ActivityMain> reader;

    /**
     * Starts a reader with no intent, chooses the menu item, and returns the screen it started.
     */
    private <T extends Activity> T fromReaderMenu(int itemId, Class<T> type) {
        reader = App.startReader(null);
        shadowOf(reader.get()).clickMenuItem(itemId);
        return App.next(reader.get(), type).get();
    }

    private static void favorite(String volume, int chapter, int verse, String text) {
        FavoriteDataHelper helper = new FavoriteDataHelper(App.context());
        helper.insertTask(volume, chapter, verse, text);
        helper.close();
    }

    /**
     * Builds a bookmark without saving it. Its content holds the verse text, three spaces, then
     * the tags, the same form the adder stores.
     */
    private static Bookmark mark(String volume, int chapter, int verse, String content) {
        Bookmark mark = new Bookmark();
        mark.setVolume(volume);
        mark.setChapter(chapter);
        mark.setSubchapter(verse);
        mark.setContent(content);
        return mark;
    }

    /**
     * Sorted by Bookmark's own order (book, chapter, verse), so the check does not depend on
     * storage order.
     */
    private static List<String> storedMarks() {
        BookmarkDataHelper helper = new BookmarkDataHelper(App.context());
        List<Bookmark> marks = helper.getAllBookmarks();
        helper.close();
        Collections.sort(marks);
        return marks.stream().map(Bookmark::getContent).collect(Collectors.toList());
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        // Reads every adapter position, not only the rows on screen.
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(App.row(list, i));
        return rows;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String subtitle(ActivityFavorite fav) {
        return fav.getSupportActionBar().getSubtitle().toString();
    }

    /** Taps a row, then the item of the action mode that the tap opened. */
    private static void tapAndChoose(Activity activity, ListView list, int position, int itemId) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        App.actionMode(activity).getMenu().performIdentifierAction(itemId, 0);
        App.idle();
    }

    private static void chooseInDialog(int which) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
        App.idle();
    }

    /** The screen started a reader with CLEAR_TOP | SINGLE_TOP: the reader below takes the intent. */
    private void assertReaderAt(Activity from, String title, String location) {
        // Locate must finish the screen it started from. The reader takes the intent through
        // newIntent, and the first word of its top row is the verse location, such as "3:16".
        assertTrue(from.isFinishing());
        reader.newIntent(shadowOf(from).getNextStartedActivity());
        App.idle();
        ListView list = App.readerList(reader.get());
        assertEquals(title, reader.get().getSupportActionBar().getTitle().toString());
        assertEquals(location, App.row(list, list.getFirstVisiblePosition()).split(" ")[0]);
    }

    @Test
    public void favoritesListFiveAPageWrapsAndFollowsItsMenu() {
        // Twelve Genesis verses are inserted in reverse order, plus John 3:16. The list shows them
        // by book, chapter and verse, and 13 rows at five a page make 3 pages of 5, 5 and 3.
        for (int v = 12; v >= 1; v--) favorite("01", 1, v, "text " + v);
        favorite("43", 3, 16, JOHN);
        ActivityFavorite fav = fromReaderMenu(R.id.menu_id_favorites, ActivityFavorite.class);

        assertEquals("Genesis 1:1 text 1", App.row(fav.listview, 0));
        assertEquals("page 1 of 3", subtitle(fav));
        View next = fav.findViewById(R.id.btnFromFavoritesNext);
        next.performClick();
        assertEquals("Genesis 1:6 text 6", App.row(fav.listview, 0));
        next.performClick();
        assertEquals(List.of("Genesis 1:11 text 11", "Genesis 1:12 text 12", "John 3:16 " + JOHN), rows(fav.listview));
        // Next on the last page wraps to page 1, and Prev on page 1 wraps to the last page.
        next.performClick();
        assertEquals("page 1 of 3", subtitle(fav));
        fav.findViewById(R.id.btnFromFavoritesPrev).performClick();
        assertEquals("page 3 of 3", subtitle(fav));

        shadowOf(fav).clickMenuItem(R.id.favorite_go_page);
        // Dialog items count pages from 0, so item 1 is page 2.
        chooseInDialog(1);
        assertEquals("page 2 of 3", subtitle(fav));
        shadowOf(fav).clickMenuItem(R.id.favorite_verses_ppp);
        // At two a page, 13 rows round up to 7 pages; the choice is saved as the string "2".
        chooseInDialog(0); // 2 a page
        assertEquals("page 1 of 7", subtitle(fav));
        assertEquals(List.of("Genesis 1:1 text 1", "Genesis 1:2 text 2"), rows(fav.listview));
        assertEquals("2", App.prefs().getString("pref_verse_per_page_for_bookmark_and_favorite", null));
        shadowOf(fav).clickMenuItem(R.id.favorite_start_from);
        // Item 42 counts books from 0 and lands on John. Only the John favorite lies at or after
        // it, so there is one page.
        chooseInDialog(42); // John
        assertEquals("page 1 of 1", subtitle(fav));
        assertEquals(List.of("John 3:16 " + JOHN), rows(fav.listview));
    }

    @Test
    public void emptyFavoritesShowEmptyElement() {
        ActivityFavorite fav = fromReaderMenu(R.id.menu_id_favorites, ActivityFavorite.class);

        assertEquals(View.VISIBLE, fav.findViewById(R.id.emptyElement4Favorite).getVisibility());
    }

    @Test
    public void favoriteSharedDeletedAfterConfirmationAndLocated() throws Exception {
        favorite("01", 1, 1, GEN);
        favorite("43", 3, 16, JOHN);
        ActivityFavorite fav = fromReaderMenu(R.id.menu_id_favorites, ActivityFavorite.class);

        // Row 1 is John, because Genesis sorts first.
        tapAndChoose(fav, fav.listview, 1, R.id.context_menu_favorite_share);
        Intent share = shadowOf(fav).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("John 3:16", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("John 3:16 " + JOHN));

        // Delete only asks first: the count stays 2 until the neutral button confirms.
        tapAndChoose(fav, fav.listview, 0, R.id.context_menu_favorite_delete);
        assertEquals(2, fav.dbHelper.getAllFavoritesCount());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        App.idle();
        assertEquals(List.of("John 3:16 " + JOHN), rows(fav.listview));
        assertEquals(1, fav.dbHelper.getAllFavoritesCount());
        assertEquals("The favorite verse is removed", ShadowToast.getTextOfLatestToast());

        // After the delete, John is row 0; locate opens the reader at John 3 with 3:16 at the top.
        tapAndChoose(fav, fav.listview, 0, R.id.context_menu_favorite_locate);
        assertReaderAt(fav, " John 3", "3:16");
    }

    @Test
    public void favoritesExportedThenImportedIntoAnEmptiedList() {
        favorite("01", 1, 1, GEN);
        favorite("43", 3, 16, JOHN);
        ActivityFavorite fav = fromReaderMenu(R.id.menu_id_favorites, ActivityFavorite.class);
        List<String> before = rows(fav.listview);

        fav.exportfun(); // its menu item shows only below API 30, Robolectric runs 35
        // Export writes exactly one file into the "kjvbible" folder of external storage.
        File[] files = new File(Environment.getExternalStorageDirectory(), "kjvbible").listFiles();
        assertEquals(1, files.length);
        // With the table emptied, importing the first file offered in the dialog must restore the
        // same rows.
        fav.dbHelper.deleteAll();
        fav.importfun();
        chooseInDialog(0);

        assertEquals(before, rows(fav.listview));
        assertEquals("Favorites are imported", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bookmarkAddedFromVerseThenUpdated() throws Exception {
        reader = App.startReader(null);
        ActivityMain main = reader.get();
        // The bookmark item on the reader's first row opens the adder with the location and the
        // verse text, without its "1:1 " prefix.
        tapAndChoose(main, App.readerList(main), 0, R.id.context_menu_bookmark);
        ActivityBookMarkAdder adder = App.next(main, ActivityBookMarkAdder.class).get();

        assertEquals("Genesis 1:1", text(adder, R.id.markIndex));
        assertEquals(GEN, text(adder, R.id.markContent));
        TextView tags = adder.findViewById(R.id.mark_tags);
        Button save = adder.findViewById(R.id.btnSaveMark);
        tags.setText("creation");
        // Saving stores the text, three spaces, and the tags. The button stays disabled until the
        // tags change, then reads "Update" and rewrites the same bookmark, so the list still holds
        // one.
        save.performClick();
        assertEquals(List.of(GEN + "   creation"), storedMarks());
        assertFalse(save.isEnabled());
        tags.setText("creation light");
        assertEquals("Update", save.getText().toString());
        save.performClick();
        assertEquals(List.of(GEN + "   creation light"), storedMarks());

        // This button saves, finishes the adder, and opens the bookmark list.
        adder.findViewById(R.id.btnSaveMark2List).performClick();
        assertTrue(adder.isFinishing());
        ActivityBookMarkList list = App.next(adder, ActivityBookMarkList.class).get();
        assertEquals(List.of("Genesis 1:1 " + GEN + "   creation light"), rows(list.listview));
    }

    @Test
    public void adderClosesOnTextWithoutLocation() {
        // Text with no chapter and verse location makes the adder finish during setup.
        Intent intent = new Intent(App.context(), ActivityBookMarkAdder.class)
                .putExtra("text", "no location").putExtra("volume", "Genesis").putExtra("volumekey", "01");
        assertTrue(Robolectric.buildActivity(ActivityBookMarkAdder.class, intent).setup().get().isFinishing());
    }

    /** The bookmark list, opened from the reader's menu, holding John 3:16 and Genesis 1:1. */
    private ActivityBookMarkList openBookmarkList() {
        BookmarkDataHelper helper = new BookmarkDataHelper(App.context());
        // John is inserted first, so the sorted list proves it does not follow insert order.
        helper.insertTask(mark("43 John", 3, 16, JOHN + "   love"));
        helper.insertTask(mark("01 Genesis", 1, 1, GEN + "   creation"));
        helper.close();
        return fromReaderMenu(R.id.menu_id_select_bookmark, ActivityBookMarkList.class);
    }

    @Test
    public void bookmarkListInOrderLocatesAVerse() throws Exception {
        ActivityBookMarkList list = openBookmarkList();

        assertEquals(List.of("Genesis 1:1 " + GEN + "   creation", "John 3:16 " + JOHN + "   love"), rows(list.listview));
        tapAndChoose(list, list.listview, 1, R.id.context_menu_bookmark_locate);
        assertReaderAt(list, " John 3", "3:16");
    }

    @Test
    public void bookmarkEditedAndTheListFollows() throws Exception {
        ActivityBookMarkList list = openBookmarkList();
        // Edit splits the stored content at the three spaces back into the verse text and the
        // tags.
        tapAndChoose(list, list.listview, 0, R.id.context_menu_bookmark_edit);
        ActivityBookMarkEdit edit = App.next(list, ActivityBookMarkEdit.class).get();

        assertEquals("Genesis 1:1", text(edit, R.id.markIndex));
        assertEquals(GEN, text(edit, R.id.markContent));
        assertEquals("creation", text(edit, R.id.mark_tags));
        ((TextView) edit.findViewById(R.id.mark_tags)).setText("first day");
        edit.findViewById(R.id.btnSaveMark).performClick();
        // Only the Genesis bookmark changes; John keeps its tags.
        assertEquals(List.of(GEN + "   first day", JOHN + "   love"), storedMarks());

        // Back returns RESULT_OK with the bookmark_updated flag. The result is delivered by hand,
        // and the list reloads row 0.
        edit.onBackPressed();
        Intent result = shadowOf(edit).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertTrue(result.getBooleanExtra("bookmark_updated", false));
        shadowOf(list).receiveResult(edit.getIntent(), Activity.RESULT_OK, result);
        assertEquals("Genesis 1:1 " + GEN + "   first day", App.row(list.listview, 0));
    }

    @Test
    public void favoritePagingByStartVolumeLimitAndOffset() {
        FavoriteDataHelper helper = new FavoriteDataHelper(App.context());
        for (String f : new String[] {"43 3 16", "10 7 1", "05 6 5", "01 1 2", "05 6 4", "01 1 1"}) {
            String[] p = f.split(" ");
            helper.insertTask(p[0], Integer.parseInt(p[1]), Integer.parseInt(p[2]), "");
        }
        // getAllFavorites takes a start book, a limit and an offset, and count holds how many
        // favorites lie at or after the start book, ignoring the limit and offset. All six match
        // book 0, and the first two are shown.
        assertEquals(List.of("01 1:1", "01 1:2"), locations(helper.getAllFavorites(0, 2, 0)));
        assertEquals(6, helper.count);
        // book 5 is stored as "05": "10" and "43" follow it, "01" does not
        assertEquals(List.of("05 6:5", "10 7:1"), locations(helper.getAllFavorites(5, 2, 1)));
        assertEquals(4, helper.count);
        assertEquals(List.of("10 7:1", "43 3:16"), locations(helper.getAllFavorites(10, 5, 0)));
        assertEquals(2, helper.count);
        // Offset 5 of the six leaves only John, while count still reports all 6.
        assertEquals(List.of("43 3:16"), locations(helper.getAllFavorites(0, 5, 5)));
        assertEquals(6, helper.count);
        // the same verse saved again with other text is the same favorite, in a set as well
        helper.insertTask("43", 3, 16, "For God so loved the world");
        assertEquals(1, new HashSet<>(helper.getAllFavorites(43, 5, 0)).size());
        helper.close();
    }

    private static List<String> locations(List<Favorite> favorites) {
        // Each favorite's text is trimmed, giving a book key and location such as "01 1:1".
        return favorites.stream().map(f -> f.toString().trim()).collect(Collectors.toList());
    }

    @Test
    public void bookmarksOrderByBookChapterAndVerse() {
        List<Bookmark> marks = new ArrayList<>();
        // The book keys include "9" and "10", so a text order would put "10" before "9".
        for (String m : new String[] {"43 3 16", "43 3 5", "10 1 1", "9 2 1", "43 1 20", "01 1 1"}) {
            String[] p = m.split(" ");
            marks.add(mark(p[0] + " Book", Integer.parseInt(p[1]), Integer.parseInt(p[2]), m));
        }
        Collections.sort(marks);
        // Books, chapters and verses compare as numbers: "9" before "10", 3:5 before 3:16.
        assertEquals(List.of("01 1 1", "9 2 1", "10 1 1", "43 1 20", "43 3 5", "43 3 16"),
                marks.stream().map(Bookmark::getContent).collect(Collectors.toList()));
    }
}
