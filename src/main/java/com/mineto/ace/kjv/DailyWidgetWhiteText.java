/*
 * Runs a second home-screen widget variant that shows a random line from quotes.txt in white text
 * and opens ActivityWelcome at that verse when tapped. onUpdate draws one quote per batch, parses
 * its volume name and chapter:verse, maps the name to a zero-padded book number, and puts these
 * into each widget's tap Intent. onReceive hands any broadcast on to a fresh onUpdate over all of
 * this provider's instances, so each one gets a new quote.
 */
package com.mineto.ace.kjv;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;

public class DailyWidgetWhiteText extends AppWidgetProvider {

	private static final String TAG = "DailyWidgetWhiteText";

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		Log.d(TAG, "widget onupdate");
		Log.d(TAG, "widget onupdate appwidgets.length " + appWidgetIds.length);

		// The asset must have at least one line, since nextInt throws on a zero bound.
		List<String> quotes = Utils.getAssetFileLines(context, "quotes.txt",
				"utf-8");

		Log.d(TAG, quotes.size() + "");

		Random random = new Random(System.currentTimeMillis());
		int quoteIndex = random.nextInt(quotes.size());

		String quote = quotes.get(quoteIndex);

		// Perform this loop procedure for each App Widget that belongs to this
		// provider
		for (int id : appWidgetIds) {

			RemoteViews views = new RemoteViews(context.getPackageName(),
					R.layout.widget_white_text);

			views.setTextViewText(R.id.the_verse_old, quote);
			// The colour is set in code on every update, so the text is white whatever the layout
			// declares.
			views.setTextColor(R.id.the_verse_old, Color.WHITE);

			Intent intent = new Intent(context, ActivityWelcome.class);
			// The quote becomes the action, which keeps Intents for different quotes apart when
			// pending intents are matched.
			intent.setAction(quote);

			Matcher matcher = Consts.PATTERN_LOCATION.matcher(quote.trim());
			if (matcher.find()) {
				int start = matcher.start();
				String chapterStr = matcher.group(1);
				String subChapterStr = matcher.group(2);
				// The volume name is the text before the first chapter:verse match, trimmed.
				String volumeName = quote.substring(0, start).trim();

				String[] old_volumes = context.getResources().getStringArray(
						R.array.old_volumes);
				String[] new_volumes = context.getResources().getStringArray(
						R.array.new_volumes);

				List<String> volumesList = new ArrayList<String>(
						old_volumes.length + new_volumes.length);
				Collections.addAll(volumesList, old_volumes);
				Collections.addAll(volumesList, new_volumes);

				int targetIndex = getTargetIndex(volumeName, volumesList);

				// Unmatched names are mapped to index 0, which becomes book "01".
				if (targetIndex < 0) {
					targetIndex = 0;
				}
				int bookNumber = targetIndex + 1;
				// Single-digit book numbers get a leading zero, e.g. 9 becomes "09", so every key
				// is two digits.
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
					views.setTextViewText(R.id.the_verse_old, quote);
				}
			} else {

				intent.setAction(quote);
				// Without a chapter:verse in the quote, the tap falls back to book "01", chapter
				// 1, verse 1.
				intent.putExtra(Consts.PREF_VOLUME_KEY, "01");
				intent.putExtra(Consts.INTENT_KEY_CHAPTER,
						1);
				intent.putExtra(Consts.INTENT_KEY_SUBCHAPTER,
						1);
			}

			// Every widget id shares request code -1, so pending intents with the same quote
			// action are updated in place rather than created anew.
			PendingIntent pendingIntent = PendingIntent.getActivity(
					context, -1, intent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			views.setOnClickPendingIntent(R.id.the_verse_old, pendingIntent);
			appWidgetManager.updateAppWidget(id, views);
		}
	}

	protected PendingIntent getPendingSelfIntent(Context context, String action) {
		Intent intent = new Intent(context, getClass());
		intent.setAction(action);
		return PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * Returns a zero-based index into the old-then-new name list, or -1. The four names checked
	 * first get fixed indexes because the two-way containment test in the loop could match an
	 * earlier, shorter entry.
	 */
	private int getTargetIndex(String volumeName, List<String> volumeNames) {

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

				// The first entry equal to the name, containing it, or contained in it wins, all
				// compared lower-cased and trimmed.
				if (str.equals(volumeName.toLowerCase().trim())
						|| (str.contains(volumeName.toLowerCase().trim()))
						|| ((volumeName.toLowerCase().trim()).contains(str))) {
					return i;
				}
			}

		}
		return -1;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// After the base class handles the standard widget actions, every broadcast redraws all of
		// this provider's instances with a newly drawn quote.
		super.onReceive(context, intent);
		intent.getAction();
		AppWidgetManager gm = AppWidgetManager.getInstance(context);
		int[] appWidgetIds = gm.getAppWidgetIds(new ComponentName(context,
				DailyWidgetWhiteText.class));
		onUpdate(context, gm, appWidgetIds);
	}

	private final static String SYNC_CLICKED = "automaticWidgetSyncButtonClick";
	private final static String Favorite_CLICKED = "favoriteButtonClick";

}
