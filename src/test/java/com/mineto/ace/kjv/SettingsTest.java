/*
 * Robolectric tests for the settings screen opened from the reader's menu: preference rows are
 * tapped through the list, dialogs are answered with ok or cancel, and the stored values and
 * summaries are checked. Leaving settings hands its result back to the paused reader, which
 * finishes and starts a fresh reader that must reflect the new font size, colour theme, switches
 * and favorites page size. A colour change also restarts settings itself, and themesAfter checks
 * that the reader, settings and favorites all open with the same light or dark theme. describe
 * reads one verse row and sends a pinch to report the six switch-driven behaviours as a single
 * string.
 */
package com.mineto.ace.kjv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mineto.ace.kjv.favorite.FavoriteDataHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void settingsShowSummariesAndBackReloadsTheReader() {
        ActivityController<ActivityMain> reader = App.startReader(null);
        ActivitySettings settings = openSettings(reader);

        // These are the summaries of a fresh install: nothing has been stored yet, so each
        // preference shows its default.
        assertEquals("0", summary(settings, "pref_font_color_int_value"));
        assertEquals("22sp", summary(settings, "listTextSize"));
        assertEquals("500", summary(settings, "pref_max_search_results"));
        assertEquals("10", summary(settings, "pref_max_quick_locator_list"));
        assertEquals("5", summary(settings, "pref_verse_per_page_for_bookmark_and_favorite"));
        assertEquals("20:00", summary(settings, "pref_autoStartMinutes"));
        assertEquals("false", summary(settings, "show_red_letter"));
        // Tapping a check box row toggles it, so red letters go from off to on.
        click(settings, "show_red_letter");

        // Back finishes settings with RESULT_OK, which tells the reader to restart so the changed
        // switch takes effect.
        settings.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        ActivityMain again = back(settings, reader);
        // The old reader finishes and a new one opens on Genesis 1.
        assertTrue(reader.get().isFinishing());
        assertEquals(" Genesis 1", again.getSupportActionBar().getTitle().toString());
        shadowOf(again).clickMenuItem(R.id.menu_id_settings);
        assertEquals("true", summary(App.next(again, ActivitySettings.class).get(), "show_red_letter"));
    }

    @Test
    public void whiteOnBlackOpensEveryScreenDark() {
        ActivityController<ActivityMain> reader = App.startReader(null);
        ActivitySettings settings = openSettings(reader);
        PreferenceDialogFontColor colour = (PreferenceDialogFontColor) click(settings, "pref_font_color_int_value");
        // The preview shows the chosen colours at once, before ok stores them.
        colour.getDialog().findViewById(R.id.font_color_white_on_black).performClick();
        assertEquals(Color.BLACK, ((ColorDrawable) colour.fontColorDemoText.getBackground()).getColor());
        assertEquals(Color.WHITE, colour.fontColorDemoText.getCurrentTextColor());
        ok(colour);

        assertEquals("1", App.prefs().getString("pref_font_color_int_value", null));
        // A colour change makes settings finish and reopen in the new theme, unlike other changes.
        assertTrue(settings.isFinishing());
        assertEquals(R.style.Theme_AppCompat, themesAfter(settings, reader));
    }

    @Test
    public void blackOnWhiteOpensEveryScreenLight() {
        // Starts from the dark colour, "1", so choosing black on white is a real change that
        // restarts the screens.
        App.prefs().edit().putString("pref_font_color_int_value", "1").commit();
        ActivityController<ActivityMain> reader = App.startReader(null);
        ActivitySettings settings = openSettings(reader);
        PreferenceDialogFontColor colour = (PreferenceDialogFontColor) click(settings, "pref_font_color_int_value");
        colour.getDialog().findViewById(R.id.font_color_black_on_white).performClick();
        assertEquals(Color.WHITE, ((ColorDrawable) colour.fontColorDemoText.getBackground()).getColor());
        ok(colour);

        assertEquals("0", App.prefs().getString("pref_font_color_int_value", null));
        assertEquals(R.style.Theme_AppCompat_Light_DarkActionBar, themesAfter(settings, reader));
    }

    @Test
    public void cancelledDialogsStoreNothing() {
        ActivitySettings settings = openSettings(App.startReader(null));
        DialogPreference colour = (DialogPreference) click(settings, "pref_font_color_int_value");
        colour.getDialog().findViewById(R.id.font_color_white_on_black).performClick();
        // Cancel stores neither the colour, so the key is still absent, nor the new size, so the
        // summary still shows 22sp.
        cancel(colour);
        DialogPreference size = (DialogPreference) click(settings, "listTextSize");
        ((SeekBar) size.getDialog().findViewById(R.id.font_size_seek_bar)).setProgress(30);
        cancel(size);

        assertFalse(App.prefs().contains("pref_font_color_int_value"));
        assertEquals(22, App.prefs().getInt("listTextSize", 0));
        assertEquals("22sp", summary(settings, "listTextSize"));
        // Nothing changed, so settings does not restart itself.
        assertFalse(settings.isFinishing());
    }

    @Test
    public void fontSizeIsStoredShownAndUsedByTheReader() {
        ActivityController<ActivityMain> reader = App.startReader(null);
        ActivitySettings settings = openSettings(reader);
        DialogPreference size = (DialogPreference) click(settings, "listTextSize");
        ((SeekBar) size.getDialog().findViewById(R.id.font_size_seek_bar)).setProgress(30);
        ok(size);

        assertEquals(40, App.prefs().getInt("listTextSize", 0));
        assertEquals("40sp", summary(settings, "listTextSize"));
        ActivityMain main = back(settings, reader);
        ListView list = App.readerList(main);
        TextView row = (TextView) list.getAdapter().getView(0, null, list);
        // The reader's row size is in pixels, so 40sp is converted with the display metrics and
        // compared within 0.01.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 40, main.getResources().getDisplayMetrics());
        assertEquals(px, row.getTextSize(), 0.01f);
    }

    @Test
    public void switchesChangeWhatTheReaderDoes() {
        FavoriteDataHelper favorites = new FavoriteDataHelper(App.context());
        // A favorite on John 3:16, book "43", so the reader opened at that verse has a row that
        // can show the star.
        favorites.insertTask("43", 3, 16, "For God so loved the world");
        favorites.close();
        Intent john3 = new Intent().putExtra("key", "43").putExtra("chapter", 3).putExtra("subchapter", 16);
        ActivityController<ActivityMain> reader = App.startReader(john3);
        assertEquals("red=false star=true buttons=true zooms=true left=false fastbar=false", describe(reader.get()));

        ActivitySettings settings = openSettings(reader);
        // Each tap flips one switch, so all six values in the description must invert.
        for (String key : new String[] {"show_red_letter", "showBtnPreNext", "show_favorite_icon",
                "key_zoom_while_reading", "listview_scrollbar_on_left", "pref_auto_scroll_bar_visible"}) {
            click(settings, key);
        }
        ActivityMain main = back(settings, reader);
        assertEquals("red=true star=false buttons=false zooms=false left=true fastbar=true", describe(main));
    }

    @Test
    public void blankOrTooSmallValuesAreReplacedWithAToast() {
        ActivitySettings settings = openSettings(App.startReader(null));

        // A blank value is replaced by 200, stored and shown, with a toast that quotes the empty
        // input.
        type(settings, "pref_max_search_results", "");
        assertEquals("200", App.prefs().getString("pref_max_search_results", null));
        assertEquals("200", summary(settings, "pref_max_search_results"));
        assertEquals(settings.getString(R.string.inappropriate_value_limit, ""), ShadowToast.getTextOfLatestToast());

        // A valid value shows no toast, so the toast count stays the same.
        int toasts = ShadowToast.shownToastCount();
        type(settings, "pref_max_quick_locator_list", "5");
        assertEquals("5", summary(settings, "pref_max_quick_locator_list"));
        assertEquals(toasts, ShadowToast.shownToastCount());

        // 3 is too small and becomes 10, and the toast quotes the rejected "3".
        type(settings, "pref_max_quick_locator_list", "3");
        assertEquals("10", App.prefs().getString("pref_max_quick_locator_list", null));
        assertEquals("10", summary(settings, "pref_max_quick_locator_list"));
        assertEquals(settings.getString(R.string.inappropriate_value_limit, "3"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void versesPerPageSetsTheFavoritesPageSize() {
        FavoriteDataHelper favorites = new FavoriteDataHelper(App.context());
        for (int verse = 1; verse <= 3; verse++) {
            // Three favorites in one chapter, so a page size of 2 leaves the first page with two
            // rows.
            favorites.insertTask("01", 1, verse, "verse " + verse);
        }
        favorites.close();
        ActivityController<ActivityMain> reader = App.startReader(null);
        ActivitySettings settings = openSettings(reader);
        type(settings, "pref_verse_per_page_for_bookmark_and_favorite", "2");
        assertEquals("2", summary(settings, "pref_verse_per_page_for_bookmark_and_favorite"));

        ActivityMain main = back(settings, reader);
        shadowOf(main).clickMenuItem(R.id.menu_id_favorites);
        ActivityFavorite page = App.next(main, ActivityFavorite.class).get();
        assertEquals(2, ((ListView) page.findViewById(R.id.list_favorites)).getAdapter().getCount());
    }

    /** The reader's menu opens settings; the reader pauses behind it. */
    private static ActivitySettings openSettings(ActivityController<ActivityMain> reader) {
        shadowOf(reader.get()).clickMenuItem(R.id.menu_id_settings);
        // Pauses the reader as Android would while settings is in front; the reader is resumed by
        // the result passed in back().
        reader.pause();
        return App.next(reader.get(), ActivitySettings.class).get();
    }

    /** Hands the finished settings screen's result to the reader and returns the reader it restarts. */
    private static ActivityMain back(ActivitySettings settings, ActivityController<ActivityMain> reader) {
        // The result is matched to the reader's request by the settings' starting intent, then the
        // reader starts a fresh copy of itself.
        shadowOf(reader.get()).receiveResult(settings.getIntent(), shadowOf(settings).getResultCode(),
                shadowOf(settings).getResultIntent());
        return App.next(reader.get(), ActivityMain.class).get();
    }

    /**
     * The theme of the reader restarted after a colour change, after checking that the settings
     * screen (which restarts itself in the new theme) and the favorites share it.
     */
    private static int themesAfter(ActivitySettings settings, ActivityController<ActivityMain> reader) {
        ActivitySettings restarted = App.next(settings, ActivitySettings.class).get();
        // Robolectric files a request by its intent, and the settings' restart files that intent
        // again, so the result Android delivers to the reader's request 107 is handed over here.
        reader.get().onActivityResult(107, shadowOf(settings).getResultCode(), null);
        ActivityMain main = App.next(reader.get(), ActivityMain.class).get();
        shadowOf(main).clickMenuItem(R.id.menu_id_favorites);
        assertEquals(main.currentTheme, App.next(main, ActivityFavorite.class).get().currentTheme);
        TypedValue light = new TypedValue();
        restarted.getTheme().resolveAttribute(R.attr.isLightTheme, light, true);
        assertEquals(main.currentTheme == R.style.Theme_AppCompat_Light_DarkActionBar, light.data != 0);
        return main.currentTheme;
    }

    /** Taps the preference's row in the settings list, as a user does. */
    private static Preference click(ActivitySettings settings, String key) {
        // Finds the row by identity in the list adapter, as a user taps it; if the key is not
        // shown nothing is clicked, but the preference is still returned.
        Preference preference = settings.findPreference(key);
        ListView list = settings.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                list.performItemClick(null, i, i);
            }
        }
        // Runs posted work so a dialog the tap opens is ready for the caller.
        App.idle();
        return preference;
    }

    private static void ok(DialogPreference preference) {
        ((AlertDialog) preference.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idle();
    }

    private static void cancel(DialogPreference preference) {
        ((AlertDialog) preference.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        App.idle();
    }

    private static void type(ActivitySettings settings, String key, String text) {
        // Opens the edit dialog, replaces its text and confirms it, which runs the same checks a
        // user's ok would.
        EditTextPreference preference = (EditTextPreference) click(settings, key);
        preference.getEditText().setText(text);
        ok(preference);
    }

    private static String summary(ActivitySettings settings, String key) {
        // String.valueOf turns a null summary into "null", so a missing summary fails the
        // comparison rather than throwing.
        return String.valueOf(settings.findPreference(key).getSummary());
    }

    /** What the reader shows at John 3:16 and does on a pinch. */
    private static String describe(ActivityMain main) {
        ListView list = App.readerList(main);
        BibleContentAdapter adapter = (BibleContentAdapter) list.getAdapter();
        // Row 15 is verse 16 because positions start at 0, matching the John 3:16 favorite.
        TextView row = (TextView) adapter.getView(15, null, list);
        Spanned text = (Spanned) row.getText();
        boolean red = false;
        for (ForegroundColorSpan span : text.getSpans(0, text.length(), ForegroundColorSpan.class)) {
            // Any span in the red colour counts, so a partly red verse reads as red.
            red |= span.getForegroundColor() == Consts.RED_TEXT_COLOR_IN_BLACK_BG;
        }
        // The size is read before the pinch; a change afterwards shows that pinch zoom is on.
        int size = adapter.getTextsize();
        pinch(list);
        // Index 2 of the compound drawables is the right-hand one, where the favorite star is
        // drawn.
        return "red=" + red + " star=" + (row.getCompoundDrawables()[2] != null)
                + " buttons=" + (main.findViewById(R.id.buttonPrevious).getVisibility() == View.VISIBLE)
                + " zooms=" + (adapter.getTextsize() != size)
                + " left=" + (list.getVerticalScrollbarPosition() == View.SCROLLBAR_POSITION_LEFT)
                + " fastbar=" + list.isFastScrollAlwaysVisible();
    }

    /** Two fingers down, then moved apart. */
    private static void pinch(View view) {
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        // The second finger needs its own pointer id, 1, to be taken as another finger.
        fingers[1].id = 1;
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, fingers, 1, 100));
        // Pointer index 1 shifted into the action marks the second finger going down; the gap then
        // widens from 100 to 200.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), fingers, 2, 100));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, fingers, 2, 200));
    }

    /**
     * Only the first count pointers are sent; finger 0 stays at (50, 50) and finger 1 is gap
     * pixels to its right.
     */
    private static MotionEvent touch(int action, MotionEvent.PointerProperties[] fingers, int count, float gap) {
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        at[0].x = 50;
        at[0].y = 50;
        at[1].x = 50 + gap;
        at[1].y = 50;
        // Down and event times are 0; meta state, buttons, device, edge flags, source and flags
        // are 0, and both precisions are 1.
        return MotionEvent.obtain(0, 0, action, count, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
