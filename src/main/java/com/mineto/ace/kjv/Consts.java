/*
 * Holds the shared keys and values the app's classes agree on: SharedPreferences and Intent extra
 * names, verse separators, swipe thresholds, the location and split regexes, and the colours used
 * to draw verses and widgets. BibleContentAdapter and both widget providers read the location
 * pattern, the red-letter marker and the colours from here, so changing a value here changes how
 * stored preferences, intents and asset lines are matched.
 */
package com.mineto.ace.kjv;

import android.graphics.Color;

import java.util.regex.Pattern;

public class Consts {

    public static final String PREF_RESOURCE_ID = "listview_resource_id";
    /**
     * Also used as the Intent extra that carries the zero-padded volume number from the widgets.
     */
    public static final String PREF_VOLUME_KEY = "key";
    public static final String PREF_CONTENT_INDEX = "chapterIndex";
    public static final String PREF_CHAPTER_SUB_INDEX = "chapterSubIndex";
    public static final String PREF_SHOW_BTN_PRE_NEXT = "showBtnPreNext";
    public static final String PREF_XS = "xs";
    public static final String PREF_LIST_TEXT_SIZE = "listTextSize";
    public static final String PREF_KEY_ZOOM_WHILE_READING = "key_zoom_while_reading";
    public static final String PREF_MAX_QUICK_LOCATOR_LIST = "pref_max_quick_locator_list";
    public static final String PREF_MAX_SEARCH_RESULTS = "pref_max_search_results";
    public static final String PREF_VERSE_PER_PAGE_FOR_BOOKMARK_AND_FAVORITE = "pref_verse_per_page_for_bookmark_and_favorite";
    public static final String PREF_AUTO_START_HOUR = "auto_start_hour";
    public static final String PREF_AUTO_START_MINUTE = "auto_start_minute";
    public static final String PREF_SHOW_FAVORITE_ICON = "show_favorite_icon";

    public static final String PREF_LISTVIEW_SCROLLBAR_ALWAYS_VISIBLE = "pref_auto_scroll_bar_visible";
    public static final String PREF_AUTO_SCROLL_VELOCITY = "pref_auto_scroll_velocity";
    public static final String PREF_FONT_COLOR_INT_VALUE = "pref_font_color_int_value";

    public static final String LISTVIEW_SCROLLBAR_ON_LEFT = "listview_scrollbar_on_left";
    public static final String PREF_SHOW_RED_LETTER = "show_red_letter";
    public static final String PREF_AUTO_START_TOMORROW = "autoStartTomorrow";
    public static final String INTENT_KEY_CHAPTER = "chapter";
    public static final String INTENT_KEY_SUBCHAPTER = "subchapter";
    public static final String INTENT_EXTRA_DATE = "INTENT_EXTRA_DATE";
    public static final String FIRST_VISIBLE_ITEM = "FIRST_VISIBLE_ITEM";
    public static final String INTENT_BOOKMARK_EDIT_VOLUME_KEY = "volumekey";
    public static final String INTENT_BOOKMARK_EDIT_VOLUME_NAME = "volume";
    public static final String INTENT_BOOKMARK_EDIT_TEXT_WITH_LOCATION = "text";
    public static final String INTENT_BOOKMARK_EDIT_ID = "bookmark_id";
    public static final String INTENT_BOOKMARK_EDIT_IS_UPDATING = "updating";
    public static final String PREF_INDEX_CREATED = "index_created_by_f18";
    public static final String PREF_ALL_BOOKS_INSERTED = "all_books_inserted";
    protected static final String INTENT_IS_UPDATED = "bookmark_updated";
    /**
     * VERSE_SEPERATOR is two spaces, and VERSE_SEPARATOR_REGEX matches any two whitespace
     * characters, so tabs or newlines also count as a separator.
     */
    public static final String VERSE_SEPERATOR = "  ";
    public static final String VERSE_SEPARATOR_REGEX = "\\s\\s";
    public static final String HHH_SPLIT = "   ";
    public static final int requestCodeSettingsActivity = 107;
    public static final String INTENT_VERSE_CONTENT = "verse_intent";

    public static final String SPACE_THREE = "   ";
    public static final String SPACE_TWO = "  ";

    /**
     * Compared case-insensitively against each "###" piece of a red-letter entry to mean "colour
     * the whole verse".
     */
    public static final String REDLETTER_WHOLEWHOLE = "wholewhole";
    /**
     * ARGB with alpha 0xFF, so the colour is fully opaque.
     */
    static final int VOLUME_COLOR_IN_WHITE_BG = 0xFF0000FF;

    public static final int SWIPE_MIN_DISTANCE = 120;
    public static final int SWIPE_MAX_OFF_PATH = 60;
    public static final int SWIPE_THRESHOLD_VELOCITY = 200;
    /**
     * Matches the first run of digits, a colon and digits, such as "3:16"; group 1 is the chapter
     * and group 2 the verse number in every caller shown.
     */
    public static final Pattern PATTERN_LOCATION = Pattern
            .compile("(\\d+):(\\d+)");
    /**
     * A single literal space; with a split limit of 2 it separates a line at its first space only.
     */
    public static final Pattern PATTERN_SPLIT = Pattern
            .compile(" ");
    /**
     * Red is "ff" read as base 16, giving 255; green and blue read "22" as base 10, giving 22, so
     * the colour is rgb(255, 22, 22).
     */
    public static final int RED_TEXT_COLOR_IN_BLACK_BG = Color.rgb(Integer
            .parseInt("ff", 16), Integer.parseInt("22", 10), Integer.parseInt(
            "22", 10));
    public static final int RED_TEXT_COLOR_IN_WHITE_BG = Color.rgb(222, 22, 22);

    /**
     * "ff" in base 16 gives 255, and "174" and "24" are read as base 10, so the colour is rgb(255,
     * 174, 24).
     */
    public static final int VOLUME_COLOR_IN_BLACK_BG = Color.rgb(Integer
            .parseInt("ff", 16), Integer.parseInt("174", 10), Integer.parseInt(
            "24", 10));
    public static final int RGB_BLACK_222 = Color.rgb(21, 22, 22);
    public static final int RGB_GRAY_EEE = Color.rgb(0xee, 0xee, 0xee);
}
