/*
 * Feeds a list of verse strings into a ListView, drawing each row as a styled TextView. The
 * constructor builds a volume-name-to-number map from the old and new volume resource arrays and
 * reads the saved text size. Callers then supply rows through setContentList and may set key,
 * favoriteDataHelper, showFavoriteIcon, showRedLetter and the selected positions before the list
 * draws. For each row, getView picks colours from the activity theme and the selection, adds a
 * favourite marker when the helper reports the row's chapter:verse, and hands off to
 * setListItemTextWithStyle, which colours the location prefix and any red-letter fragments.
 * populateRedLetterMapForVolumeBookVerse separately loads per-volume asset files into
 * redLetterMapForVolumeBookVerse.
 */
package com.mineto.ace.kjv;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mineto.ace.kjv.favorite.FavoriteDataHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

public class BibleContentAdapter extends BaseAdapter {

    public static final String TAG = "BibleContentAdapter";
    protected final ActionBarThemeActivity mainActivity;
    /**
     * Volume key passed with each row's chapter and verse to favoriteDataHelper.isFavorite; it
     * must match the rows currently in contentList.
     */
    public String key;
    public boolean showFavoriteIcon;
    public FavoriteDataHelper favoriteDataHelper;

    /**
     * Keyed by the trimmed chapter:verse text matched in a row; each value is one or more
     * fragments joined by "###", or the whole-verse marker.
     */
    protected Map<String, String> redLetterMap;
    /**
     * Filled only by populateRedLetterMapForVolumeBookVerse, with keys of the form "<volume
     * number> <first token of the line>".
     */
    protected Map<String, String> redLetterMapForVolumeBookVerse;
    /**
     * Old volume names map to 1..N in array order; new volume names continue from N+1.
     */
    protected Map<String, Integer> volumeNameToValumeNumberMap;
    protected List<String> contentList = new ArrayList<>();
    /**
     * Row positions drawn as selected; getView checks it on every row, and setContentList empties
     * it.
     */
    private List<Integer> selectedList = new ArrayList<>();
    private int resourceId = R.layout.select_text;
    private int textsize = 22;

    /**
     * The activity must already have its resources and the preference file available, because both
     * are read here.
     */
    public BibleContentAdapter(ActionBarThemeActivity mainActivity) {
        this.mainActivity = mainActivity;
        volumeNameToValumeNumberMap = new HashMap<>();

        Resources resources = mainActivity.getResources();
        String[] old_volumes = resources.getStringArray(R.array.old_volumes);
        for (int i = 0; i < old_volumes.length; i++) {
            volumeNameToValumeNumberMap.put(old_volumes[i], i + 1);
        }
        String[] new_volumes = resources.getStringArray(R.array.new_volumes);
        for (int i = 0; i < new_volumes.length; i++) {
            // With N old names, the first new name gets N+1 and the second N+2, so numbering runs
            // on without a gap.
            volumeNameToValumeNumberMap.put(new_volumes[i], old_volumes.length + i + 1);
        }

        SharedPreferences settings = mainActivity
                .getSharedPreferences(
                        mainActivity.getString(R.string.preference_name),
                        Context.MODE_PRIVATE);
        // Falls back to 22, the same value as the field's initial size, when no size has been
        // saved.
        int textSize = settings.getInt(Consts.PREF_LIST_TEXT_SIZE, 22);
        setTextsize(textSize);
    }


    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public FavoriteDataHelper getFavoriteDataHelper() {
        return favoriteDataHelper;
    }

    public void setFavoriteDataHelper(FavoriteDataHelper favoriteDataHelper) {
        this.favoriteDataHelper = favoriteDataHelper;
    }

    public List<String> getContentList() {
        return contentList;
    }

    @Override
    public int getCount() {
        return contentList.size();
    }

    @Override
    public Object getItem(final int position) {
        return contentList.get(position);
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    public int getResourceId() {
        return resourceId;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View listItemView = convertView;

        // Inflates only when the ListView offers no recycled view; a recycled one keeps state from
        // its previous row, which the steps below reset.
        if (listItemView == null) {
            final LayoutInflater li = (LayoutInflater) mainActivity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            listItemView = li.inflate(resourceId, parent, false);
        }

        CharSequence text = contentList.get(position);

        // The layout's root view must be a TextView, or this cast throws.
        TextView textView = (TextView) listItemView;

        textView.setTextSize(getTextsize());

        // Clears any favourite icon left on a recycled view, so it only appears when the check
        // below sets it again.
        textView.setCompoundDrawables(null, null, null, null);

        if (showFavoriteIcon) {
            if (favoriteDataHelper != null) {
                // Uses the first digits:digits run in the row, group 1 as chapter and group 2 as
                // verse; rows with no such run get no icon.
                Matcher matcher = Consts.PATTERN_LOCATION.matcher(text);
                if (matcher.find()) {

                    String chapter = matcher.group(1);
                    String subChapter = matcher.group(2);

                    if (favoriteDataHelper.isFavorite(key, chapter, subChapter)) {
                        Drawable img = mainActivity.getResources().getDrawable(R.drawable.ic_rating_important);
                        img.setBounds(0, 0, img.getIntrinsicWidth(), img.getIntrinsicHeight());
                        textView.setCompoundDrawables(null, null, img, null);
                    }
                }

            }
        }

        // Both theme branches set the background and text colour every time, because a recycled
        // view may carry the other branch's colours.
        if (mainActivity.currentTheme == R.style.Theme_AppCompat) {
            if (getSelectedList().contains(position)) {
                textView.setBackgroundResource(R.drawable.abc_list_selector_background_transition_holo_dark);
            } else {
                textView.setBackgroundColor(Consts.RGB_BLACK_222);
            }
            textView.setTextColor(Consts.RGB_GRAY_EEE);
        } else {
            if (getSelectedList().contains(position)) {
                textView.setBackgroundColor(Color.rgb(0xff, 0xd7, 0));
            } else {
                textView.setBackgroundColor(Consts.RGB_GRAY_EEE);
            }
            textView.setTextColor(Consts.RGB_BLACK_222);
        }

        setListItemTextWithStyle(text, textView);

        return listItemView;
    }

    /**
     * The old list is emptied before the reference is replaced, so any list object earlier
     * obtained through getContentList is emptied too.
     */
    public void setContentList(List<String> listContent) {
        if (contentList != null) {
            contentList.clear();
        }
        contentList = listContent;
        // Selected positions refer to the old rows, so they are dropped with the old content.
        getSelectedList().clear();

    }

    /**
     * Colours the row's location prefix and, when showRedLetter is on, its red-letter fragments;
     * rows without a digits:digits location are shown plain.
     */
    protected void setListItemTextWithStyle(CharSequence text, TextView textView) {
        String plainText = text.toString();

        // Example: "Gen 1:3 And God said" matches "1:3" at 4..7, so location is "1:3" and
        // contentStr is " And God said".
        Matcher matcher = Consts.PATTERN_LOCATION.matcher(text);
        if (matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();
            String location = plainText.substring(start, end);
            String contentStr = plainText.substring(end);

            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(plainText);
            // The span starts at 0, not at the match start, so any text before the location (such
            // as "Gen " in the example) is coloured with it.
            spannableStringBuilder.setSpan(new ForegroundColorSpan(Consts.VOLUME_COLOR_IN_BLACK_BG), 0, end,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

            if (showRedLetter) {
                if (redLetterMap != null && redLetterMap.size() > 0
                        && redLetterMap.containsKey(location.trim())) {
                    String content = redLetterMap.get(location.trim());
                    // Each piece is either the whole-verse marker or a fragment to be found in the
                    // row text.
                    String[] redLetterStrArr = content.split("###");

                    for (int i = 0; i < redLetterStrArr.length; i++) {
                        String redLetterStr = redLetterStrArr[i];
                        // The marker colours everything after the location and stops the loop, so
                        // pieces after it are ignored.
                        if (redLetterStr.equalsIgnoreCase(Consts.REDLETTER_WHOLEWHOLE)) {
                            int rgb;
                            // The dark-background red is used only for the select_text layout; any
                            // other layout gets the white-background red.
                            if (resourceId == R.layout.select_text) {
                                rgb = Consts.RED_TEXT_COLOR_IN_BLACK_BG;
                            } else {
                                rgb = Consts.RED_TEXT_COLOR_IN_WHITE_BG;
                            }
                            spannableStringBuilder.setSpan(
                                    new ForegroundColorSpan(rgb),
                                    end, end + contentStr.length()
                                    , Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                            break;
                        } else {
                            // Only the first occurrence of each fragment is coloured, and the
                            // search covers the whole row, location prefix included; a fragment
                            // that is not found is skipped.
                            int redLetterStart = text.toString().indexOf(redLetterStr);
                            if (redLetterStart > -1) {
                                int rgb;
                                if (resourceId == R.layout.select_text) {
                                    rgb = Consts.RED_TEXT_COLOR_IN_BLACK_BG;
                                } else {
                                    rgb = Consts.RED_TEXT_COLOR_IN_WHITE_BG;
                                }
                                spannableStringBuilder.setSpan(
                                        new ForegroundColorSpan(rgb),
                                        redLetterStart, redLetterStart + redLetterStr.length()
                                        , Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                            }
                        }
                    }
                }
            }
            textView.setText(spannableStringBuilder);
        } else {
            // Rows without a location still go through a SpannableStringBuilder, so every row is
            // set with the same text type.
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(text);
            textView.setText(spannableStringBuilder);
        }

    }

    /**
     * Red-letter styling is off until a caller turns it on; setListItemTextWithStyle reads it on
     * each row.
     */
    public boolean showRedLetter = false;

    public void setResourceId(int resourceId) {
        this.resourceId = resourceId;
    }

    /**
     * Replaces redLetterMapForVolumeBookVerse with a new map on each call, built only from the
     * listed volumes that have an asset file.
     */
    public void populateRedLetterMapForVolumeBookVerse(Activity context, final List<Integer> volumeNumberList) {
        redLetterMapForVolumeBookVerse = new HashMap<>();

        for (final int volumeNumber : volumeNumberList) {

            // Only the volume numbers listed in these cases go on to load a file; every other
            // number reaches continue and is skipped.
            switch (volumeNumber) {
                case 40:
                    break;
                case 41:
                    break;
                case 42:
                    break;
                case 43:
                    break;
                case 44:
                    break;
                case 46:
                    break;
                case 47:
                    break;
                case 54:
                    break;
                case 66:
                    break;
                default:
                    continue;
            }

            BufferedReader reader = null;
            InputStream is;
            InputStreamReader streamReader;

            try {
                // The asset name is the volume number followed by "_red.txt", with no zero
                // padding.
                String fName = volumeNumber + "_red.txt";

                is = context.getAssets().open(fName);
                // The character encoding comes from a string resource, so the asset files must be
                // stored in that encoding.
                streamReader = new InputStreamReader(is,
                        context.getResources().getString(R.string.encoding));

                reader = new BufferedReader(streamReader, 10240);

                String line;
                while ((line = reader.readLine()) != null) {

                    // A limit of 2 splits only at the first space, so the rest of the line stays
                    // whole in arr[1]; a line with no space gives one element and is skipped.
                    String[] arr = Consts.PATTERN_SPLIT.split(line, 2);
                    if (arr.length != 2) {
                        // should not happened
                        continue;
                    }
                    // Example: volume 40 with the line "5:3 Blessed are" yields the key "40 5:3"
                    // and the value "Blessed are".
                    String resultKey = volumeNumber + " " + arr[0].trim();

                    String resultValue = arr[1].trim();

                    redLetterMapForVolumeBookVerse.put(resultKey, resultValue);
                }

            } catch (IOException ex) {
            } finally {
                try {
                    reader.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Returns the live list, so changes made by callers show on the next redraw.
     */
    List<Integer> getSelectedList() {
        return selectedList;
    }

    void setSelectedList(List<Integer> selectedList) {
        this.selectedList = selectedList;
    }

    public int getTextsize() {
        return textsize;
    }

    public void setTextsize(int textsize) {
        this.textsize = textsize;
    }

}
