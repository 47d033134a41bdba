/*
 * Robolectric tests for the main reader. They cover turning chapters by buttons, keys and flings,
 * the go-to dialog, the testament pickers, the quick locator, the verse action mode and favorite
 * star, full screen, auto scroll, read aloud, and pinch zoom. They also cover the rules these rest
 * on: limits at the first and last chapter, a chapter that does not exist, saving the scroll
 * position, the saved book key, and red letters. The reader starts from at(key, chapter, verse),
 * or from null for its saved or default place. Helpers call handlers directly, such as onKeyUp,
 * the list's touch listener, onInit and onUtteranceCompleted, because no real input or engine
 * drives them.
 */
package com.mineto.ace.kjv;

import static org.junit.Assert.*;
import static android.view.MotionEvent.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    /**
     * A reader row holds its "c:v " location in front of the verse text.
     */
    private static final String GEN_1_1 = "1:1 In the beginning God created the heaven and the earth.";

    @Test
    public void buttonsKeysAndFlingTurnTheChapter() {
        ActivityMain main = App.startReader(null).get();
        View next = main.findViewById(R.id.buttonNext);
        assertEquals(View.VISIBLE, next.getVisibility());
        // Titles begin with a space, as in " Genesis 2".
        next.performClick();
        assertEquals(" Genesis 2", title(main));
        main.findViewById(R.id.buttonPrevious).performClick();
        assertEquals(" Genesis 1", title(main));
        // N and DPAD_RIGHT each move forward, so two steps go from chapter 1 to 3. V and DPAD_LEFT
        // each move back.
        keyUp(main, KeyEvent.KEYCODE_N);
        keyUp(main, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(" Genesis 3", title(main));
        keyUp(main, KeyEvent.KEYCODE_V);
        assertEquals(" Genesis 2", title(main));
        keyUp(main, KeyEvent.KEYCODE_DPAD_LEFT);
        // After DPAD_LEFT the check reads the first row, Genesis 1:1, instead of the title.
        assertEquals(GEN_1_1, App.row(App.readerList(main), 0));
        // A right-to-left fling from x 400 to 100 goes to the next chapter; a left-to-right fling
        // goes back.
        fling(App.readerList(main), 400, 100);
        assertEquals(" Genesis 2", title(main));
        fling(App.readerList(main), 100, 400);
        assertEquals(" Genesis 1", title(main));
    }

    @Test
    public void goToChapterDialogListsTheChapters() {
        ActivityMain main = App.startReader(null).get();
        shadowOf(main).clickMenuItem(R.id.menu_id_select_goto);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog lists Genesis's 50 chapters, counted from 0, so item 2 opens chapter 3.
        assertEquals(50, dialog.getListView().getCount());
        shadowOf(dialog).clickOnItem(2);
        assertEquals(" Genesis 3", title(main));
    }

    @Test
    public void testamentListsChooseTheBook() {
        ActivityMain main = App.startReader(null).get();
        shadowOf(main).clickMenuItem(R.id.menu_id_select_old);
        // Position 1 in the Old Testament list is Exodus; pickBook delivers the picker's result by
        // hand.
        pickBook(main, App.next(main, ActivitySelectOtBook.class).get(), 1);
        assertEquals(" Exodus 1", title(main));

        shadowOf(main).clickMenuItem(R.id.menu_id_select_new);
        List<Runnable> loads = new ArrayList<>();
        // The new book loads in an AsyncTask. Holding its runnables keeps Exodus on screen until
        // they run.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        pickBook(main, App.next(main, ActivitySelectNtBook.class).get(), 0);
        assertEquals("the new book shows once it is read", " Exodus 1", title(main));
        loads.forEach(Runnable::run);
        App.idle();
        assertEquals(" Matthew 1", title(main));
    }

    @Test
    public void quickLocatorOpensAtTheChapterAndShowsTheChoice() {
        ActivityController<ActivityMain> reader = App.startReader(at("01", 3, 1));
        ActivityMain main = reader.get();
        shadowOf(main).clickMenuItem(R.id.menu_id_quick_locator);
        // Opened at Genesis 3, the locator marks position 2, chapter 3 counted from 0.
        ListView chapters = App.next(main, ActivityLocator.class).get().findViewById(R.id.list_locator_chapters);
        assertTrue(((AdapterForLocatorList) chapters.getAdapter()).getSelectedList().contains(2));

        main.findViewById(R.id.buttonLocate).performClick();
        ActivityLocator locator = App.next(main, ActivityLocator.class).get();
        // Book 42 counted from 0 is John, and chapter position 2 is chapter 3; the reader then
        // takes the locator's intent.
        tap(locator.findViewById(R.id.list_locator_books), 42);
        tap(locator.findViewById(R.id.list_locator_chapters), 2);
        reader.newIntent(shadowOf(locator).getNextStartedActivity());
        App.idle();
        assertEquals(" John 3", title(main));
    }

    @Test
    public void tappedVersesAreSharedCopiedAndBookmarked() {
        ActivityMain main = App.startReader(null).get();
        ListView list = App.readerList(main);
        // Two rows are selected, and the title ends with the last one tapped. The shared text
        // lists the rows in list order, 1:1 before 1:3, joined by two spaces after the book name.
        tap(list, 2);
        tap(list, 0);
        assertTrue(App.actionMode(main).getTitle().toString().endsWith(", 1:1"));
        action(main, R.id.daily_context_menu_share);
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Genesis " + GEN_1_1 + "  1:3 And God said"));

        // The copy holds only row 1, so the earlier selection did not carry over after the share.
        tap(list, 1);
        action(main, R.id.context_menu_copy);
        ClipboardManager clips = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Genesis  " + App.row(list, 1), clips.getPrimaryClip().getItemAt(0).getText());

        tap(list, 0);
        action(main, R.id.context_menu_bookmark);
        Intent adder = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityBookMarkAdder.class.getName(), adder.getComponent().getClassName());
        // The adder receives the row with its location, "1:1 ...".
        assertEquals(GEN_1_1, adder.getStringExtra("text"));
    }

    @Test
    public void favoriteShowsTheStarAndAgainUnfavorites() {
        ActivityMain main = App.startReader(null).get();
        ListView list = App.readerList(main);
        tap(list, 0);
        // Favorite puts the star on the right of the chosen row only, and choosing it again
        // removes the star.
        action(main, R.id.daily_context_menu_favorite);
        assertNotNull(shown(list, 0).getCompoundDrawables()[2]);
        assertNull(shown(list, 1).getCompoundDrawables()[2]);

        tap(list, 0);
        action(main, R.id.daily_context_menu_favorite);
        assertNull(shown(list, 0).getCompoundDrawables()[2]);
    }

    @Test
    public void fullScreenTogglesAndBackOrTheVerseItemLeavesIt() {
        ActivityMain main = App.startReader(null).get();
        shadowOf(main).clickMenuItem(R.id.menu_id_toggle_notification_bar);
        assertTrue(fullScreen(main));
        tap(App.readerList(main), 0);
        // The full-screen item appears in the verse menu only while full screen is on; choosing it
        // turns full screen off and hides the item.
        assertTrue(App.actionMode(main).getMenu().findItem(R.id.context_menu_full_screen).isVisible());
        action(main, R.id.context_menu_full_screen);
        assertFalse(fullScreen(main));
        assertFalse(App.actionMode(main).getMenu().findItem(R.id.context_menu_full_screen).isVisible());
        tap(App.readerList(main), 0);

        shadowOf(main).clickMenuItem(R.id.menu_id_toggle_notification_bar);
        // The first back only leaves full screen, and the next back finishes the reader.
        back(main);
        assertFalse(fullScreen(main));
        assertFalse(main.isFinishing());
        back(main);
        assertTrue(main.isFinishing());
    }

    @Test
    public void autoScrollStartsAndStopsFromTheMenu() {
        ActivityMain main = App.startReader(null).get();
        shadowOf(main).clickMenuItem(R.id.menu_id_auto_scroll);
        assertEquals("Stop Auto Scroll", menu(main).findItem(R.id.menu_id_auto_scroll).getTitle().toString());
        shadowOf(main).clickMenuItem(R.id.menu_id_auto_scroll);
        assertEquals("Auto Scroll", menu(main).findItem(R.id.menu_id_auto_scroll).getTitle().toString());
    }

    @Test
    public void readAloudSpeaksRowByRowAndStops() {
        ActivityMain main = App.startReader(null).get();
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        // With a US voice available, a successful init shows the read-aloud item.
        main.onInit(TextToSpeech.SUCCESS);
        assertTrue(menu(main).findItem(R.id.menu_id_read_tts).isVisible());

        shadowOf(main).clickMenuItem(R.id.menu_id_read_tts);
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Speaking starts at row 0 without its "1:1 " location, and each finished utterance moves
        // on to the next row.
        assertEquals(GEN_1_1.substring(4), tts.getLastSpokenText().trim());
        main.onUtteranceCompleted("done");
        assertEquals(App.row(App.readerList(main), 1).substring(4), tts.getLastSpokenText().trim());

        shadowOf(main).clickMenuItem(R.id.menu_id_read_tts);
        // After stop, a late completion speaks nothing more, so only two texts were spoken.
        main.onUtteranceCompleted("done");
        assertEquals(2, tts.getSpokenTextList().size());
    }

    @Test
    public void twoFingerSpreadZoomsAndLiftingSavesTheSize() {
        App.prefs().edit().putBoolean("key_zoom_while_reading", true).commit();
        ListView list = App.readerList(App.startReader(null).get());
        // Encodes pointer index 1 in the action for the second finger.
        int second = 1 << ACTION_POINTER_INDEX_SHIFT;
        touch(list, 0, ACTION_DOWN, 100, 100);
        touch(list, 10, ACTION_POINTER_DOWN | second, 100, 100, 200, 100);
        // The fingers' distance goes from 100 to 200, and the size becomes 44, twice the 22 the
        // preference read falls back to. Nothing is saved while the fingers move.
        touch(list, 20, ACTION_MOVE, 100, 100, 300, 100);
        assertEquals(44, ((BibleContentAdapter) list.getAdapter()).getTextsize());
        assertFalse(App.prefs().contains("listTextSize"));

        // The size is saved only once the fingers lift.
        touch(list, 30, ACTION_POINTER_UP | second, 100, 100, 300, 100);
        touch(list, 40, ACTION_UP, 100, 100);
        assertEquals(44, App.prefs().getInt("listTextSize", 22));
    }

    // The rules these jobs rest on.

    @Test
    public void nextStaysAtTheLastChapterAndPreviousAtTheFirst() {
        ActivityController<ActivityMain> reader = App.startReader(at("01", 50, 1));
        ActivityMain main = reader.get();
        main.findViewById(R.id.buttonNext).performClick();
        assertEquals(" Genesis 50", title(main));
        // moveNext at the last chapter leaves the chapter at 50, so Next cannot pass it.
        main.bible_data.moveNext(); // as Next does, before it rebinds the list
        assertEquals(50, main.bible_data.chapter);

        reader.newIntent(at("01", 1, 1));
        // Previous at chapter 1 stays there.
        main.findViewById(R.id.buttonPrevious).performClick();
        assertEquals(" Genesis 1", title(main));
    }

    @Test
    public void aChapterThatIsNotThereOpensChapterOneOrKeepsTheShownOne() {
        // Genesis has 50 chapters, so a start at 51 opens chapter 1. A later intent for 51 keeps
        // the chapter already shown.
        ActivityController<ActivityMain> reader = App.startReader(at("01", 51, 1));
        assertEquals(" Genesis 1", title(reader.get()));
        reader.newIntent(at("01", 3, 1));
        // Android pauses the shown reader before it delivers a new intent.
        reader.pause().newIntent(at("01", 51, 1)).resume();
        assertEquals(" Genesis 3", title(reader.get()));
    }

    @Test
    public void scrollingBackToTheTopSavesTheTopRow() {
        ActivityController<ActivityMain> reader = App.startReader(at("01", 1, 10));
        ListView list = App.readerList(reader.get());
        // Verse n sits at position n - 1, so verse 10 opens with row 9 at the top.
        assertEquals(9, list.getFirstVisiblePosition());
        list.setSelection(0);
        App.idle();
        reader.pause();
        // Pausing saves the top row under FIRST_VISIBLE_ITEM; the default of -1 tells a stored 0
        // apart from no value.
        assertEquals(0, App.prefs().getInt("FIRST_VISIBLE_ITEM", -1));
    }

    @Test
    public void savedBookKeyIsReadAsTwoDigits() {
        // A key saved as "5" is read as "05", Deuteronomy.
        App.prefs().edit().putString("key", "5").commit();
        assertEquals(" Deuteronomy 1", title(App.startReader(null).get()));
    }

    @Test
    public void redLettersShowInMatthewFiveWholeOrByFragment() {
        App.prefs().edit().putBoolean("show_red_letter", true).commit();
        // Opened at 5:3, rows 2, 3 and 4 are verses 5:3 to 5:5. Row 3's span keeps a leading
        // space, and row 4 has two separate fragments.
        ListView list = App.readerList(App.startReader(at("40", 5, 3)).get());
        assertEquals(List.of("Blessed are the poor in spirit: for theirs is the kingdom of heaven."), reds(list, 2));
        assertEquals(List.of(" Blessed are they that mourn: for they shall be comforted."), reds(list, 3));
        assertEquals(List.of("Blessed are the meek", "for they shall inherit the earth"), reds(list, 4));
    }

    /** The parts of a shown row under red spans. */
    static List<String> reds(ListView list, int position) {
        // Only spans in Consts.RED_TEXT_COLOR_IN_BLACK_BG count; other colours are ignored, and
        // parts come in the order getSpans returns them.
        Spanned text = (Spanned) shown(list, position).getText();
        List<String> parts = new ArrayList<>();
        for (ForegroundColorSpan span : text.getSpans(0, text.length(), ForegroundColorSpan.class)) {
            if (span.getForegroundColor() == Consts.RED_TEXT_COLOR_IN_BLACK_BG) {
                parts.add(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString());
            }
        }
        return parts;
    }

    private static Intent at(String key, int chapter, int verse) {
        // The reader reads the location from the extras key, chapter and subchapter.
        return new Intent().putExtra("key", key).putExtra("chapter", chapter).putExtra("subchapter", verse);
    }

    private static String title(ActivityMain main) {
        return main.getSupportActionBar().getTitle().toString();
    }

    private static TextView shown(ListView list, int position) {
        // A fresh view from the adapter, not a child of the list, so it works for rows off screen.
        return (TextView) list.getAdapter().getView(position, null, list);
    }

    private static void tap(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static void keyUp(ActivityMain main, int code) {
        // Calls onKeyUp directly, without going through dispatch.
        main.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    private static void back(ActivityMain main) {
        // Both the down and the up event go through dispatchKeyEvent, so the activity's back
        // handling sees a whole press.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private static boolean fullScreen(ActivityMain main) {
        // Full screen is read from the SYSTEM_UI_FLAG_FULLSCREEN bit of the decor view.
        return (main.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0;
    }

    private static void pickBook(ActivityMain main, ActionBarThemeActivity picker, int position) {
        tap(picker.findViewById(android.R.id.list), position);
        // Robolectric does not pass results between activities, so the picker's result is handed
        // to the reader, and the looper then runs the load.
        shadowOf(main).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        App.idle();
    }

    private static Menu menu(ActivityMain main) {
        // PopupMenu is used only to get a Menu to fill, so the titles reflect the reader's current
        // state.
        Menu menu = new PopupMenu(main, App.readerList(main)).getMenu();
        main.onCreateOptionsMenu(menu);
        return menu;
    }

    private static void action(ActivityMain main, int id) {
        App.actionMode(main).getMenu().performIdentifierAction(id, 0);
    }

    private static void fling(ListView list, float fromX, float toX) {
        // Three events 20 ms apart cover the distance, with a move halfway, making a 300 px swipe
        // over 40 ms.
        touch(list, 0, ACTION_DOWN, fromX, 100);
        touch(list, 20, ACTION_MOVE, (fromX + toX) / 2, 100);
        touch(list, 40, ACTION_UP, toX, 100);
    }

    /** A touch at the given time, one (x, y) pair per finger, to the list's touch listener. */
    private static void touch(ListView list, long time, int action, float... xy) {
        // Pointer ids run from 0, one per (x, y) pair; down time is 0 and event time is the given
        // time.
        int count = xy.length / 2;
        PointerProperties[] ids = new PointerProperties[count];
        PointerCoords[] coords = new PointerCoords[count];
        for (int i = 0; i < count; i++) {
            ids[i] = new PointerProperties();
            ids[i].id = i;
            coords[i] = new PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // The event goes straight to the list's touch listener, skipping the view's own dispatch.
        shadowOf(list).getOnTouchListener().onTouch(list, obtain(0, time, action, count, ids, coords, 0, 0, 1f, 1f, 0, 0, 0, 0));
    }
}
