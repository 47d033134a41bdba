/*
 * Robolectric tests for the daily reading screen, which is opened from the reader's menu. They
 * cover the date dialog, previous and next, the progress calendar, verse actions and the menu's
 * share, auto scroll, read aloud, red letters, and the table that records days read. Expected rows
 * come from the same assets the app reads: planDay reads the day's plan line, and lines and verses
 * read a book file, so the checks follow the plan data rather than fixed text. Every test first
 * calls openDaily, which keeps the reader in main so readerStar can look at it later.
 */
package com.mineto.ace.kjv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import com.mineto.ace.kjv.daily.AdapterCalendar;
import com.mineto.ace.kjv.daily.DataHelperDaily;
import com.mineto.ace.kjv.daily.Dailymarker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DailyReadingTest {

    /**
     * The first Genesis row as the list holds it, with its "c:v " location in front.
     */
    private static final String GEN_1_1 = "1:1 In the beginning God created the heaven and the earth.";
    /**
     * Set by openDaily, so readerStar can check that a favorite made on the daily screen also
     * shows in the reader.
     */
    private ActivityMain main;

    /**
     * The result depends on the day the test runs, so either branch may be taken; a date with no
     * plan line expects the relax rows instead of a reading.
     */
    @Test
    public void todaysReadingIsShownAndRecorded() {
        ActivityDailyReading daily = openDaily();
        Calendar now = Calendar.getInstance();
        int y = now.get(Calendar.YEAR), m = now.get(Calendar.MONTH) + 1, d = now.get(Calendar.DAY_OF_MONTH);
        String day = planDay(y, m, d);
        if (day == null) { // 29 February
            assertEquals(relax(), rows(daily));
            return;
        }
        assertDay(daily, y, m, d);
        // Worked cases: "Genesis#1#3" gives p[1] "1", all digits and no colon, so the first row
        // starts "1:1 ". "Psalms#119:1#119:88" gives "119:1 ". "Joel" has one part that is not
        // digits, so the row starts with "Joel". In "2 John#3 John", p[1] is not digits, so the
        // row starts with "2 John".
        String[] p = day.split("#"); // the first row: the book's name or the first verse
        String first = !p[p.length > 1 ? 1 : 0].matches("[\\d:]+") ? p[0] : p[1].contains(":") ? p[1] + " " : p[1] + ":1 ";
        assertTrue(rows(daily).get(0).startsWith(first));
    }

    @Test
    public void previousNextAndTheDateDialogChangeTheDay() {
        ActivityDailyReading daily = openDaily();
        // The bar reads the picked date, a space, then the plan text with its '#' turned to
        // spaces.
        pickDate(daily, 2001, 9, 19);
        assertEquals("2001-9-19 Joel", bar(daily));
        daily.findViewById(R.id.btnDailyNext).performClick();
        // assertDay also checks that each day reached by Next or Prev is recorded as read, not
        // only the picked one.
        assertDay(daily, 2001, 9, 20);
        daily.findViewById(R.id.btnDailyPrev).performClick();
        // Two steps back from the 20th land on the 18th.
        daily.findViewById(R.id.btnDailyPrev).performClick();
        assertDay(daily, 2001, 9, 18);
    }

    @Test
    public void eachDayTextFormShowsExactlyItsVerses() {
        ActivityDailyReading daily = openDaily();
        pickDate(daily, 2001, 1, 1); // Genesis#1#3
        // Both ends are included, so the rows run from Genesis 1:1 through 3:24.
        assertEquals(verses("01", "1:1", "3:24"), rows(daily));
        pickDate(daily, 2001, 6, 26); // Psalms#119:1#119:88
        assertEquals(verses("19", "119:1", "119:88"), rows(daily));
        pickDate(daily, 2001, 9, 19); // Joel
        // A plan line holding only a book name shows that book's whole file.
        assertEquals(lines("29"), rows(daily));
        pickDate(daily, 2001, 9, 23); // Obadiah#1
        assertEquals(verses("31", "1:1", "1:21"), rows(daily));
        // Two book names in one day show both files, one after the other.
        pickDate(daily, 2001, 12, 23); // 2 John#3 John
        List<String> johns = lines("63");
        johns.addAll(lines("64"));
        assertEquals(johns, rows(daily));
    }

    @Test
    public void progressCalendarMarksDaysReadAndReturnsTheChosenDay() {
        ActivityDailyReading daily = openDaily();
        // Picking the 10th and stepping back records both the 10th and the 9th, and the calendar
        // then marks exactly those days.
        pickDate(daily, 2001, 3, 10);
        daily.findViewById(R.id.btnDailyPrev).performClick();
        shadowOf(daily).clickMenuItem(R.id.daily_reading_action_progess);
        // The progress item opens the month of the shown day, March here.
        ActivityDailyReadingDatePicker picker = App.next(daily, ActivityDailyReadingDatePicker.class).get();
        TextView title = picker.findViewById(R.id.calendar_month_title);
        GridView grid = picker.findViewById(R.id.grid_calendar);

        assertEquals("2001-3", title.getText().toString());
        // pos maps a day to its grid index, so the sublist covers days 9 to 11; read days carry
        // the " read" suffix, and the 11th has none.
        assertEquals(List.of("9 read", "10 read", "11"), cells(grid).subList(pos(grid, 9), pos(grid, 12)));
        picker.findViewById(R.id.btnCalendarNext).performClick();
        assertEquals("2001-4", title.getText().toString());
        // No April day was recorded, so the 10th appears as a plain "10" cell.
        assertTrue(cells(grid).contains("10"));
        picker.findViewById(R.id.btnCalendarPrev).performClick();
        assertEquals("2001-3", title.getText().toString());

        // Tapping a day finishes the picker with a result. Robolectric does not route results
        // between activities, so the test hands the result back itself, and the daily screen then
        // shows and records that day.
        grid.performItemClick(null, pos(grid, 20), 0);
        assertTrue(picker.isFinishing());
        shadowOf(daily).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertDay(daily, 2001, 3, 20);
    }

    @Test
    public void verseActionsAndTheMenuShare() {
        ActivityDailyReading daily = openDaily();
        pickDate(daily, 2001, 1, 1); // Genesis 1 to 3
        // The expected verse text is the book name, two spaces, the row with its location, a blank
        // line, and the footer; share and copy both produce it.
        String verse = "Genesis  " + GEN_1_1 + "\n\nShared via KJV Bible";

        // A second favorite action on the same row removes the star again, so favoriting toggles.
        verseAction(daily, 0, R.id.daily_context_menu_favorite);
        assertNotNull("the reader stars Genesis 1:1", readerStar(0));
        verseAction(daily, 0, R.id.daily_context_menu_favorite);
        assertNull(readerStar(0));

        // sent consumes the chooser the share started, so the next check sees only later intents.
        verseAction(daily, 0, R.id.daily_context_menu_share);
        assertEquals(verse, sent(daily).getStringExtra(Intent.EXTRA_TEXT));

        verseAction(daily, 0, R.id.daily_context_menu_bookmark);
        ActivityBookMarkAdder adder = App.next(daily, ActivityBookMarkAdder.class).get();
        assertEquals("Genesis 1:1", ((TextView) adder.findViewById(R.id.markIndex)).getText().toString());

        verseAction(daily, 0, R.id.daily_context_menu_copy);
        assertEquals(verse, clipText());

        // The menu's share puts the day's verses on the clipboard, joined by newlines, and sends
        // them between the bar text and the footer.
        pickDate(daily, 2001, 9, 23); // Obadiah#1: the menu's share takes the whole day
        shadowOf(daily).clickMenuItem(R.id.daily_reading_action_share);
        String day = String.join("\n", verses("31", "1:1", "1:21"));
        assertEquals(day, clipText());
        assertEquals("2001-9-23 Obadiah 1\n\n" + day + "\n\nShared via KJV Bible", sent(daily).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void autoScrollAndReadAloudStartAndStopFromTheMenu() {
        ActivityDailyReading daily = openDaily();
        pickDate(daily, 2001, 1, 1);
        List<Long> delays = new ArrayList<>();
        // sendMessageAtTime is where Handler's sendMessage and delayed posts end up, so each
        // recorded value is a step's delay from now. The field is replaced before auto scroll
        // starts, so the activity must schedule through mHandler for this to work.
        daily.mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
                delays.add(uptimeMillis - SystemClock.uptimeMillis());
                return super.sendMessageAtTime(msg, uptimeMillis);
            }
        };
        shadowOf(daily).clickMenuItem(R.id.menu_id_auto_scroll);
        assertEquals("Stop Auto Scroll", menuTitle(daily, R.id.menu_id_auto_scroll));
        App.idle();
        // by default a line scrolls over 75 ms, and the next step comes when it ends
        assertEquals(List.of(0L, 75L), delays);
        shadowOf(daily).clickMenuItem(R.id.menu_id_auto_scroll);
        assertEquals("Auto Scroll", menuTitle(daily, R.id.menu_id_auto_scroll));

        // Makes both the default locale and US English report as available; onInit is called by
        // hand because no real engine calls back.
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        daily.onInit(TextToSpeech.SUCCESS);
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        shadowOf(daily).clickMenuItem(R.id.daily_reading_action_tts);
        // substring(3) drops "1:1" but keeps the space after it, so the spoken text is expected to
        // begin with that space.
        assertEquals(GEN_1_1.substring(3), tts.getLastSpokenText());
        assertEquals("Stop Reading", menuTitle(daily, R.id.daily_reading_action_tts));
        shadowOf(daily).clickMenuItem(R.id.daily_reading_action_tts);
        assertTrue(tts.isStopped());
        assertEquals("Read Aloud", menuTitle(daily, R.id.daily_reading_action_tts));
    }

    @Test
    public void aDayWithoutAPlanLineShowsRelax() {
        ActivityDailyReading daily = openDaily();
        // 2004 % 3 is 0, so the plan comes from rplan0.txt, whose month 2 has fewer than 29 lines;
        // planDay returns null, and the subtitle is empty.
        pickDate(daily, 2004, 2, 29);
        assertEquals("2004-2-29 ", bar(daily));
        assertEquals(relax(), rows(daily));
    }

    @Test
    public void redLettersShowInAMatthewDay() {
        // commit writes the preference synchronously, before the screen opens and builds its
        // adapter.
        App.prefs().edit().putBoolean("show_red_letter", true).commit();
        ActivityDailyReading daily = openDaily();
        pickDate(daily, 2001, 10, 9); // Matthew#4#7
        ListView list = daily.findViewById(R.id.list_daily_contents);
        String verse = "5:3 Blessed are the poor in spirit: for theirs is the kingdom of heaven.";
        // The verse's row is found by its text; the row two below it is expected to carry two red
        // fragments instead of one whole span.
        int row = rows(daily).indexOf(verse);
        assertEquals(List.of(verse.substring(4)), ReaderTest.reds(list, row));
        assertEquals(List.of("Blessed are the meek", "for they shall inherit the earth"), ReaderTest.reds(list, row + 2));
    }

    @Test
    public void dailyMarksKeepOneRowADayAndQueryByMonth() {
        DataHelperDaily db = new DataHelperDaily(App.context());
        // The day is marked twice and must keep one row with the same id. Marks from another month
        // or year must stay out of the query.
        long id = mark(db, 2001, 3, 9);
        assertEquals(id, mark(db, 2001, 3, 9)); // the same day again: the same row
        mark(db, 2001, 3, 2);
        mark(db, 2001, 4, 9);
        mark(db, 2002, 3, 9);
        // Days come back in day order, 2 before 9, even though the 9th was inserted first.
        assertEquals(List.of(2, 9), daysRead(2001, 3));
        assertEquals(List.of(9), daysRead(2002, 3));
    }

    private ActivityDailyReading openDaily() {
        // With a null intent the reader opens at its saved or default place.
        main = App.startReader(null).get();
        shadowOf(main).clickMenuItem(R.id.menu_id_daily_reading);
        return App.next(main, ActivityDailyReading.class).get();
    }

    private static void pickDate(ActivityDailyReading daily, int y, int m, int d) {
        shadowOf(daily).clickMenuItem(R.id.daily_reading_action_choose);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The helper takes months as 1 to 12, while DatePickerDialog counts months from 0.
        dialog.updateDate(y, m - 1, d);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The chosen day loads after the positive button, so the looper is run until idle before
        // bar or rows are read.
        App.idle();
    }

    private static void assertDay(ActivityDailyReading daily, int y, int m, int d) {
        // planDay must not be null here, so this only works for dates that have a plan line. For
        // example, 2001-1-1 with "Genesis#1#3" expects "2001-1-1 Genesis 1 3".
        assertEquals(y + "-" + m + "-" + d + " " + planDay(y, m, d).replace("#", " "), bar(daily));
        assertTrue(daysRead(y, m).contains(d));
    }

    private static String bar(ActivityDailyReading daily) {
        // Title and subtitle are joined with a space, giving a string such as "2001-9-19 Joel".
        return daily.getSupportActionBar().getTitle() + " " + daily.getSupportActionBar().getSubtitle();
    }

    private static List<String> relax() {
        // The relax message is shown with one row per paragraph, so it is split on blank lines.
        return List.of(App.context().getString(R.string.msg_relax).split("\n\n"));
    }

    /** The day text of the plan line for the date, or null when the plan has none. */
    private static String planDay(int y, int m, int d) {
        // The plan file is picked by year % 3, so years three apart share a plan. The '#' after
        // the month keeps "0#1#" from matching lines of months 10 to 12.
        List<String> month = new ArrayList<>();
        for (String line : Utils.getAssetFileLines(App.context(), "rplan" + y % 3 + ".txt", "UTF-8")) {
            if (line.startsWith(y % 3 + "#" + m + "#")) {
                // The split limit of 3 keeps any '#' inside the day text, such as "Genesis#1#3".
                month.add(line.split("#", 3)[2]);
            }
        }
        // A month's lines are taken in file order, and the d-th line is day d; a day past the
        // month's last line gives null.
        return d <= month.size() ? month.get(d - 1) : null;
    }

    private static List<String> lines(String book) {
        List<String> lines = new ArrayList<>();
        // Lines are trimmed so they compare equal to the adapter's rows.
        Utils.getAssetFileLines(App.context(), book + ".txt", "UTF-8").forEach(line -> lines.add(line.trim()));
        return lines;
    }

    /** The book's verses from one location to another, both included. */
    private static List<String> verses(String book, String from, String to) {
        List<String> all = lines(book);
        int start = 0, end = 0;
        for (int i = 0; i < all.size(); i++) {
            // The trailing space stops "1:1" from matching "1:10". The last match wins, and a
            // location that is not found leaves 0.
            start = all.get(i).startsWith(from + " ") ? i : start;
            end = all.get(i).startsWith(to + " ") ? i : end;
        }
        // end + 1 includes the last verse in the view that is returned.
        return all.subList(start, end + 1);
    }

    private static List<String> rows(ActivityDailyReading daily) {
        ListView list = daily.findViewById(R.id.list_daily_contents);
        // Compares the adapter's content strings, not the rendered views.
        return ((BaseAdapterNew) list.getAdapter()).getContentList();
    }

    private static List<String> cells(GridView grid) {
        return ((AdapterCalendar) grid.getAdapter()).getContentList();
    }

    private static int pos(GridView grid, int day) {
        // Skips the cells before the month's first day. For example, if "1" sits at index 4, day 9
        // is at index 12.
        return cells(grid).indexOf("1") + day - 1;
    }

    private static List<Integer> daysRead(int y, int m) {
        DataHelperDaily db = new DataHelperDaily(App.context());
        List<Integer> days = new ArrayList<>();
        for (Dailymarker mark : db.getList4ExampleYearMonth(y, m)) {
            days.add(mark.getDday());
        }
        db.close();
        return days;
    }

    /**
     * The id is read from the marker after the call, so the check for the same row relies on
     * insertOrUpdateTask storing the row id back into it.
     */
    private static long mark(DataHelperDaily db, int y, int m, int d) {
        Dailymarker mark = new Dailymarker();
        mark.setDyear(y);
        mark.setDmonth(m);
        mark.setDday(d);
        db.insertOrUpdateTask(mark);
        return mark.getId();
    }

    /** Taps the row, then the item of the action mode that the tap opened. */
    private static void verseAction(ActivityDailyReading daily, int row, int itemId) {
        ListView list = daily.findViewById(R.id.list_daily_contents);
        // A fresh view from the adapter stands in for the tapped child; the tap opens the action
        // mode that the next line uses.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        App.actionMode(daily).getMenu().performIdentifierAction(itemId, 0);
    }

    private Object readerStar(int row) {
        ListView list = App.readerList(main);
        // Index 2 is the right-hand compound drawable, the star; a row without the star has null
        // there.
        return ((TextView) list.getAdapter().getView(row, null, list)).getCompoundDrawables()[2];
    }

    /** The text sent to the chooser the activity started last. */
    private static Intent sent(ActivityDailyReading daily) {
        // getNextStartedActivity removes the intent it returns, so each share must be read once,
        // in order.
        Intent chooser = shadowOf(daily).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual send intent in EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static String clipText() {
        ClipboardManager clipboard = (ClipboardManager) App.context().getSystemService(Context.CLIPBOARD_SERVICE);
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    private static String menuTitle(ActivityDailyReading daily, int itemId) {
        // A fresh menu built through onCreateOptionsMenu shows the titles for the state the
        // activity currently keeps.
        MenuBuilder menu = new MenuBuilder(daily);
        daily.onCreateOptionsMenu(menu);
        return menu.findItem(itemId).getTitle().toString();
    }
}
