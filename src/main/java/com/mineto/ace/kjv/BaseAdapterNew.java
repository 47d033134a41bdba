/*
 * Displays verse lines in a list as TextViews, coloring the leading location match and optionally
 * adding a favorite icon and red-letter spans. The constructor maps volume names to running
 * numbers, old volumes first, and reads the saved text size. getView reuses or inflates a row,
 * applies theme and selection colors, then calls setListItemTextWithStyle, which reads
 * redLetterMap. populateRedLetterMapForVolumeBookVerse fills a separate map from "NN_red.txt"
 * assets. contentList and selectedList are shared by index: selections are row positions in the
 * current content.
 */
package com.mineto.ace.kjv;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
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

public class BaseAdapterNew extends BaseAdapter {

    /**
     * Supplies resources, preferences, the inflater service and the current theme.
     */
    protected final ActionBarThemeActivity mainActivity;

    protected List<String> contentList = new ArrayList<String>();

    /**
     * Row positions drawn with the selector background; cleared whenever content is replaced.
     */
    private List<Integer> selectedList = new ArrayList<Integer>();

    private int textsize = 22;
    public FavoriteDataHelper favoriteDataHelper;
    public String key;
    public boolean showFavoriteIcon;
    
    /**
     * Keys are trimmed location strings; values are "###"-separated phrases or "wholewhole".
     */
    protected Map<String, String> redLetterMap;

    /**
     * Keyed by book number, a space, and the trimmed location text from the red file.
     */
    protected Map<String, String> redLetterMapForVolumeBookVerse;
    protected Map<String, Integer> volumeNameToValumeNumberMap;

    
    /**
     * Besides choosing the row layout, this value picks which red color variant is used.
     */
    private int resourceId = R.layout.select_text;

    public boolean showRedLetter = false;

    public BaseAdapterNew(ActionBarThemeActivity mainActivity) {
        this.mainActivity = mainActivity;

        volumeNameToValumeNumberMap = new HashMap<String, Integer>();
        Resources rs = mainActivity.getResources();
        // Old volumes get 1..N; if old_volumes has N names, the first new volume maps to N+1.
        String[] ov = rs.getStringArray(R.array.old_volumes);
        for (int i = 0; i < ov.length; ++i) {
            volumeNameToValumeNumberMap.put(ov[i], i + 1);
        }
        String[] nv = rs.getStringArray(R.array.new_volumes);
        for (int i = 0; i < nv.length; i++) {
            volumeNameToValumeNumberMap.put(nv[i], i + 1 + ov.length);
        }
        SharedPreferences sp = this.mainActivity.getSharedPreferences(mainActivity.getString(R.string.preference_name), Context.MODE_PRIVATE);

        // Falls back to 22 when no size has been saved.
        int listTextSize = sp.getInt("listTextSize", 22);
        this.setTextsize(listTextSize);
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
    public Object getItem(int position) {
        return contentList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public int getResourceId() {
        return this.resourceId;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Inflates only when no recycled view is given; the layout root must be a TextView, since
        // it is cast below.
        if (null == convertView) {
            LayoutInflater inflater = (LayoutInflater) mainActivity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(getResourceId(), parent, false);
        }
        final CharSequence charSequence = contentList.get(position);
        final TextView tv = (TextView) convertView;
        tv.setTextSize(this.getTextsize());
        // Recycled rows may carry an icon from an earlier row, so it is cleared before the
        // favorite check.
        tv.setCompoundDrawables(null, null, null, null);
        if (showFavoriteIcon && favoriteDataHelper != null) {
            // Groups 1 and 2 of the location match are used as chapter and verse for the favorite
            // lookup under key.
            Matcher mat = Consts.PATTERN_LOCATION.matcher(charSequence);
            if (mat.find()) {
                String chapter = mat.group(1);
                String subchapter = mat.group(2);
                boolean isfavorite = favoriteDataHelper.isFavorite(this.key,
                        chapter, subchapter);
                if (isfavorite) {
                    Drawable right = this.mainActivity.getResources().getDrawable(R.drawable.ic_rating_important);
                    // setCompoundDrawables draws nothing without bounds, so they are set to the
                    // drawable's intrinsic size.
                    right.setBounds(0, 0, right.getIntrinsicWidth(),
                            right.getIntrinsicHeight());
                    tv.setCompoundDrawables(null, null, right, null);
                }
            }

        }
        // The dark theme uses a dark background with light text; any other theme reverses them,
        // and selected rows use the selector either way.
        if (mainActivity.currentTheme == R.style.Theme_AppCompat) {
            if (getSelectedList().contains(position)) {
                tv.setBackgroundResource(R.drawable.abc_list_selector_background_transition_holo_dark);
            } else {
                tv.setBackgroundColor(Consts.RGB_BLACK_222);
            }
            tv.setTextColor(Consts.RGB_GRAY_EEE);// light gray
        } else {
            if (getSelectedList().contains(position)) {
                tv.setBackgroundResource(R.drawable.abc_list_selector_background_transition_holo_dark);
            } else {
                tv.setBackgroundColor(Consts.RGB_GRAY_EEE);// light gray
            }
            tv.setTextColor(Consts.RGB_BLACK_222);// black
        }
        setListItemTextWithStyle(charSequence, tv);
        return tv;

    }

    public void setContentList(List<String> contentList) {
        // Empties the previous list object before adopting the new one.
        if(this.contentList != null) {
            this.contentList.clear();
        }
        this.contentList = contentList;
        // Old selections are dropped because their positions referred to the previous rows.
        this.getSelectedList().clear();
    }

    protected void setListItemTextWithStyle(CharSequence charSequence,
            final TextView tv) {
        String line = charSequence.toString();

        Matcher mat = Consts.PATTERN_LOCATION.matcher(charSequence);
        if (mat.find()) {
            int start = mat.start();
            int end = mat.end();
            String location = line.substring(start, end);
            String post = line.substring(end);
            SpannableStringBuilder styled = new SpannableStringBuilder(line);
            // The volume color covers index 0 through the end of the match, including any text
            // before the location.
            styled.setSpan(
                    new ForegroundColorSpan(Consts.VOLUME_COLOR_IN_BLACK_BG),
                    0, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            // Red spans apply only when enabled and a non-empty map has been supplied.
            if (this.showRedLetter && redLetterMap != null && redLetterMap.size() > 0 ) {
               if(redLetterMap.containsKey(location.trim())) { 
                   String red = redLetterMap.get(location.trim());
                   String[] reds = red.split("###");
                   for(int i = 0; i < reds.length; i++) {
                       red = reds[i];
                       // "wholewhole" colors everything after the location to the end of the line
                       // and stops checking the other phrases.
                       if(red.equalsIgnoreCase("wholewhole")) {
                           styled.setSpan(new ForegroundColorSpan(
                                   (this.resourceId == R.layout.select_text? Consts.RED_TEXT_COLOR_IN_BLACK_BG : Consts.RED_TEXT_COLOR_IN_WHITE_BG)), end, post.length()+end,
                                   Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                           break;
                       } else if(line.indexOf(red) > -1){ 
                           styled.setSpan(new ForegroundColorSpan(
                                   (this.resourceId == R.layout.select_text? Consts.RED_TEXT_COLOR_IN_BLACK_BG : Consts.RED_TEXT_COLOR_IN_WHITE_BG)), line.indexOf(red), line.indexOf(red) + red.length(),
                                   Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                       }

                   }

               }
            }
            tv.setText(styled);
        } else {
            // Lines without a location match are shown without any color spans.
            SpannableStringBuilder styled = new SpannableStringBuilder(charSequence);
            tv.setText(styled);
        }
    }

    public void setResourceId(int resourceId) {
        this.resourceId = resourceId;
    }
    
    public void populateRedLetterMapForVolumeBookVerse(Activity markActivity, List<Integer> relativeKeys) {
        redLetterMapForVolumeBookVerse = new HashMap<String, String>();
        // Only these book numbers have red files; every other key is skipped.
        for (int keyInt : relativeKeys) {
            // red text files names are in format of "NN_red.txt"
            if (keyInt == 40 || keyInt == 41 || keyInt == 42 || keyInt == 43
                    || keyInt == 44 || keyInt == 46 || keyInt == 47
                    || keyInt == 54 || keyInt == 66) {

                String redfilename = "" + keyInt + "_"
                        + "red.txt";
                InputStream is = null;
                InputStreamReader isr = null;
                BufferedReader br = null;
                try {
                    is = markActivity.getAssets().open(redfilename);
                    isr = new InputStreamReader(is, markActivity.getResources().getString(R.string.encoding));
                    br = new BufferedReader(isr, 10240);
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        // Splits at the first PATTERN_SPLIT match into at most two parts; lines
                        // without a separator are ignored, and a first part "5:3" in book 40 is
                        // stored under "40 5:3".
                        String[] lineSplit = Consts.PATTERN_SPLIT.split(line, 2);
                         
                        if (lineSplit.length == 2) {
                            String keyStr = "" + keyInt + " " + lineSplit[0].trim();
                            String valueStr = lineSplit[1].trim();
                            redLetterMapForVolumeBookVerse.put(keyStr, valueStr);
                        }
                    }

                } catch (IOException e) {
                    // ignore;
                } finally {
                    // Only the outer reader is closed; if opening failed it is null and the
                    // NullPointerException is swallowed.
                    try {
                        br.close();
                    } catch (Exception e) {
                    }

                }                
            }
        }
        
    }

    /**
     * @return the selectedList
     */
    List<Integer> getSelectedList() {
        // Returns the live list, so callers changing it change what getView highlights.
        return selectedList;
    }

    /**
     * @param selectedList
     *            the selectedList to set
     */
    void setSelectedList(List<Integer> selectedList) {
        this.selectedList = selectedList;
    }

    public int getTextsize() {
        return textsize;
    }

    public void setTextsize(int textsize) {
        // Read by getView on each row bind, so already-bound rows change size only when rebound.
        this.textsize = textsize;
    }
}
