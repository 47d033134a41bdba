/*
 * Resolves each favorite row's red letters from the map keyed by book and verse before the base
 * styling runs, taking the book from the text in front of the location.
 */
package com.mineto.ace.kjv;

import android.widget.TextView;

import java.util.HashMap;
import java.util.regex.Matcher;

/**
 * Rows are Favorite.toStringExtraContent(), "Book chapter:verse text", from any book.
 */
public class Adapter4FavoriteList extends BaseAdapterNew {

    public Adapter4FavoriteList(ActionBarThemeActivity mainActivity) {
        super(mainActivity);
    }

    /**
     * The base styles red letters from redLetterMap, keyed by "chapter:verse" of one book. Here
     * each row brings its own book, so the row's entry of redLetterMapForVolumeBookVerse, keyed
     * "<book number> <chapter:verse>" (John 3:16 gives "43 3:16"), is put there first.
     */
    @Override
    protected void setListItemTextWithStyle(CharSequence charSequence, TextView tv) {
        // A fresh map for each row, left empty unless this row has red letters.
        redLetterMap = new HashMap<String, String>();
        Matcher mat = Consts.PATTERN_LOCATION.matcher(charSequence);
        if (redLetterMapForVolumeBookVerse != null && mat.find()) {
            // The text before the match is the book name: "John 3:16 For God" gives "John".
            String bookName = charSequence.subSequence(0, mat.start()).toString().trim();
            String red = redLetterMapForVolumeBookVerse.get(
                    volumeNameToValumeNumberMap.get(bookName) + " " + mat.group());
            if (red != null) {
                redLetterMap.put(mat.group(), red);
            }
        }
        super.setListItemTextWithStyle(charSequence, tv);
    }
}
