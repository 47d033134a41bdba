/*
 * Extends the shared list adapter so red letters work when a day's rows span several books. Before
 * each row is styled, it looks up that row's entry in the map keyed by book and verse and hands
 * the base a one-entry redLetterMap.
 */
package com.mineto.ace.kjv;

import android.widget.TextView;

import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;

/**
 * Verse list of ActivityDailyReading. Rows are "chapter:verse text" of the day's books; red letters
 * are looked up as "<book number> <chapter:verse>" for each key in relativeKeys.
 */
public class Adapter4DailyList extends BaseAdapterNew {

    /**
     * Book numbers of the shown verses, e.g. 40 for a day in Matthew, or 63 and 64 for 2 and 3 John.
     */
    public List<Integer> relativeKeys;

    public Adapter4DailyList(ActionBarThemeActivity mainActivity) {
        super(mainActivity);
    }

    @Override
    protected void setListItemTextWithStyle(CharSequence charSequence, final TextView tv) {
        // The base colours from redLetterMap, keyed by "chapter:verse" as in the reader, so the
        // row's entry is put there from the first day book that has one.
        redLetterMap = null;
        if (showRedLetter && relativeKeys != null && redLetterMapForVolumeBookVerse != null) {
            // PATTERN_LOCATION finds the row's "chapter:verse", such as "3:16".
            Matcher mat = Consts.PATTERN_LOCATION.matcher(charSequence);
            if (mat.find()) {
                // Keys are tried in list order and the first hit wins; with 63 and 64, an entry
                // under "63 1:1" is used even if "64 1:1" also exists.
                for (Integer keyInt : relativeKeys) {
                    String red = redLetterMapForVolumeBookVerse.get(keyInt + " " + mat.group());
                    if (red != null) {
                        // The singleton map holds only this row's location.
                        redLetterMap = Collections.singletonMap(mat.group(), red);
                        break;
                    }
                }
            }
        }
        super.setListItemTextWithStyle(charSequence, tv);
    }
}
