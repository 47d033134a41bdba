/*
 * Runs a home-screen widget that shows one randomly chosen line from the quotes.txt asset and
 * opens ActivityWelcome at that verse when tapped. onUpdate picks a single quote for the whole
 * batch, parses its volume name and chapter:verse, turns the name into a zero-padded book number,
 * and puts these into the tap Intent for every widget id. It also wires the next button to a
 * broadcast back to this class; onReceive turns any received broadcast into a fresh onUpdate
 * across all instances, so each press shows a new random quote.
 */
package com.mineto.ace.kjv;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;

public class DailyWidget extends AppWidgetProvider {

    private static final String TAG = "DailyWidget";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d(TAG, "widget onupdate");
        Log.d(TAG, "widget onupdate appwidgets.length " + appWidgetIds.length);

        // An empty quotes file makes nextInt below throw, because its bound must be positive.
        List<String> quotes = Utils.getAssetFileLines(context, "quotes.txt", "utf-8");


        Log.d(TAG, quotes.size() + "");

        // One quote is drawn per call and shared by every widget id in this batch.
        Random random = new Random(System.currentTimeMillis());
        int quoteIndex = random.nextInt(quotes.size());

        String quote = quotes.get(quoteIndex);

        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int id : appWidgetIds) {

            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);

            views.setTextViewText(R.id.the_verse, quote);

            Intent intent = new Intent(context, ActivityWelcome.class);
            // Using the quote as the action makes Intents with different quotes distinct when
            // PendingIntents are matched, so one quote's extras do not stand in for another's.
            intent.setAction(quote);

            Matcher matcher = Consts.PATTERN_LOCATION.matcher(quote.trim());
            if (matcher.find()) {
                int start = matcher.start();
                String chapterStr = matcher.group(1);
                String subChapterStr = matcher.group(2);
                // Everything before the chapter:verse match is taken as the volume name, e.g.
                // "Genesis" from "Genesis 1:1 In the beginning".
                String volumeName = quote.substring(0, start).trim();

                String[] old_volumes = context.getResources().getStringArray(
                        R.array.old_volumes);
                String[] new_volumes = context.getResources().getStringArray(
                        R.array.new_volumes);

                List<String> volumesList = new ArrayList<>(old_volumes.length + new_volumes.length);
                Collections.addAll(volumesList, old_volumes);
                Collections.addAll(volumesList, new_volumes);

                int targetIndex = getTargetIndex(volumeName, volumesList);

                // A name that matches no entry falls back to index 0, so the tap opens book "01".
                if (targetIndex < 0) {
                    targetIndex = 0;
                }
                int bookNumber = targetIndex + 1;
                // Pads to two digits: book 5 becomes "05", while book 43 stays "43".
                String volumeStr = (bookNumber < 10 ? "0" : "") + bookNumber + "";
                Log.d(TAG, "book " + volumeStr);
                Log.d(TAG, "chapter " + chapterStr);
                Log.d(TAG, "subchapter " + subChapterStr);

                if (targetIndex != -1) {
                    int chapter = Integer.parseInt(chapterStr);
                    int subchapter = Integer.parseInt(subChapterStr);
                    intent.putExtra(Consts.PREF_VOLUME_KEY, volumeStr);
                    intent.putExtra(Consts.INTENT_KEY_CHAPTER, chapter);
                    intent.putExtra(Consts.INTENT_KEY_SUBCHAPTER, subchapter);
                    intent.putExtra(Consts.INTENT_VERSE_CONTENT, quote);

                } else {
                    views.setTextViewText(R.id.the_verse, quote);
                }
            } else {

                intent.setAction(quote);
                // A quote with no chapter:verse opens book "01" at chapter 1, verse 1.
                intent.putExtra(Consts.PREF_VOLUME_KEY, "01");
                intent.putExtra(Consts.INTENT_KEY_CHAPTER, 1);
                intent.putExtra(Consts.INTENT_KEY_SUBCHAPTER, 1);
            }

            // FLAG_UPDATE_CURRENT replaces the extras of a matching pending intent, and
            // FLAG_IMMUTABLE stops the receiving side from changing them.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, -1, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.the_verse, pendingIntent);
            appWidgetManager.updateAppWidget(id, views);

            // automatic widget sync
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                    R.layout.widget);
            // Wires the next button on every instance of this provider, as a partial update that
            // keeps each one's quote. Its broadcast comes back through onReceive, which picks a
            // new quote.
            ComponentName thisProvider = new ComponentName(context, DailyWidget.class);
            remoteViews.setOnClickPendingIntent(R.id.button_next,
                    getPendingSelfIntent(context, SYNC_CLICKED));
            appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(thisProvider), remoteViews);


        }
    }

    protected PendingIntent getPendingSelfIntent(Context context, String action) {
        Intent intent = new Intent(context, getClass());
        intent.setAction(action);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    private final static String SYNC_CLICKED = "automaticWidgetSyncButtonClick";
    private final static String Favorite_CLICKED = "favoriteButtonClick";

    /**
     * Returns a zero-based index into the old-then-new name list, or -1 when nothing matches.
     * Example: "john" returns 42, which onUpdate turns into book number 43 and the key "43".
     */
    private int getTargetIndex(String volumeName, List<String> volumeNames) {

        // The loop below accepts containment either way, so a name such as "1 john" could match
        // any earlier entry it contains; these four names are pinned to fixed indexes before the
        // loop runs.
        if ((volumeName.trim().toLowerCase().equals("1 john"))) {
            return (61);
        } else if ((volumeName.trim().toLowerCase().equals("2 john"))) {
            return (62);
        } else if ((volumeName.trim().toLowerCase().equals("3 john"))) {
            return (63);
        } else if ((volumeName.trim().toLowerCase().equals("john"))) {
            return (42);
        } else {
            for (int i = 0; i < volumeNames.size(); i++) {
                String str = volumeNames.get(i).toLowerCase().trim();

                // Comparison is case-insensitive and trimmed, and the first entry that equals,
                // contains, or is contained in the name wins, so list order decides ties.
                if (str.equals(volumeName.toLowerCase().trim())
                        || str.contains(volumeName.toLowerCase().trim())
                        || (volumeName.toLowerCase().trim()).contains(str)) {
                    return i;
                }
            }

        }
        return -1;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class dispatches the standard widget actions first; every broadcast, including
        // the next-button one, then refreshes all instances with a new quote.
        super.onReceive(context, intent);
        intent.getAction();
        AppWidgetManager gm = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = gm.getAppWidgetIds(new ComponentName(context, DailyWidget.class));
        onUpdate(context, gm, appWidgetIds);
    }
}
