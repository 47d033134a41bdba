/*
 * Runs the app's settings screen: it loads the preference definitions into one named
 * SharedPreferences file, keeps each preference's summary in step with its stored value, and
 * checks a few text entries when they change. onCreate picks a light or dark theme from the stored
 * font color before calling super.onCreate, then points the PreferenceManager at the named file,
 * and onPostCreate inflates the preferences and fills in their summaries. A static change listener
 * writes the summaries for list, boolean and plain text preferences, while the time, size and
 * count preferences are formatted by hand here and again in onSharedPreferenceChanged. That
 * callback is registered in onResume and removed in onPause, so it only fires while the screen is
 * in the foreground. Changing the font color restarts the activity so that the other theme takes
 * effect.
 */
package com.mineto.ace.kjv;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

public class ActivitySettings extends PreferenceActivity
		implements SharedPreferences.OnSharedPreferenceChangeListener {
	private static final String TAG = "ActivitySettings";

	private static final boolean ALWAYS_SIMPLE_PREFS = false;

	@Override
	public void onBackPressed() {
	    // Returning RESULT_OK with an empty intent tells a caller that used startActivityForResult
	    // that settings were visited, rather than the default canceled result.
	    Intent result = new Intent();
	    setResult(RESULT_OK, result);
	    finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be chosen before super.onCreate inflates anything; a stored "1" selects
		// the dark theme, and any other value, including the missing-key default "0", selects the
		// light one.
		SharedPreferences sharedPref = this.getSharedPreferences(getString(R.string.preference_name), MODE_PRIVATE);
		String colorValue = sharedPref.getString("pref_font_color_int_value" ,"0");
		if(colorValue.equalsIgnoreCase("1")) {
			setTheme(R.style.Theme_AppCompat);
		}else {
			setTheme(R.style.Theme_AppCompat_Light_DarkActionBar);
		}
		try {
			super.onCreate(savedInstanceState);
			// This must run before addPreferencesFromResource in onPostCreate so that every
			// preference reads and writes the same named file that was read above, not the default
			// preferences file.
			getPreferenceManager().setSharedPreferencesName(getString(R.string.preference_name));
			// An action bar failure is only printed, so setContentView below still runs.
			try {
				// Show the Up button in the action bar.
				ActionBar actionBar = getActionBar();
				if (actionBar != null) {
				    // Show the Up button in the action bar.
					actionBar.setDisplayShowTitleEnabled(true);
					actionBar.setHomeButtonEnabled(true);
					actionBar.setDisplayHomeAsUpEnabled(true);
			        
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			setContentView(R.layout.preferences_layout);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		// Registered here and removed in onPause, so the activity is never left registered after
		// it leaves the foreground.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		
	}
	/**
	 * Set up the {@link android.app.ActionBar}.
	 */
	private void setupActionBar() {
		// Show the Up button in the action bar.
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	/**
	 * A preference value change listener that updates the preference's summary
	 * to reflect its new value.
	 */
	private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object value) {
			// Boolean values arrive as Boolean and become "true" or "false" here.
			String stringValue = value.toString();

			if (preference instanceof ListPreference) {
				// For list preferences, look up the correct display value in
				// the preference's 'entries' list.
				ListPreference listPreference = (ListPreference) preference;
				// findIndexOfValue returns -1 when the value is not among the entry values, and
				// the summary is then cleared to null; otherwise the matching human-readable entry
				// is shown instead of the raw stored value.
				int index = listPreference.findIndexOfValue(stringValue);

				// Set the summary to reflect the new value.
				preference
						.setSummary(index >= 0 ? listPreference.getEntries()[index]
								: null);

			} else if (preference instanceof PreferenceDialogFontSizeSeekBar) {
				// The font size summary is not set here.
				preference.getWidgetLayoutResource();
			} else {
				// For all other preferences, set the summary to the value's
				// simple string representation.
				preference.setSummary(stringValue);
			}
			// Returning true lets the preference save the new value.
			return true;
		}
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Unlike the back key, Up finishes without setResult, so the caller gets the default
		// canceled result.
		if (id == android.R.id.home) {
			finish();
            return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// By now onCreate has already set the preferences file name, so the preferences inflated
		// here are bound to that file.
		setupSimplePreferencesScreen();
	}

	@SuppressWarnings("deprecation")
	private void setupSimplePreferencesScreen() {
		isSimplePreferences(this);
		// The preferences must be inflated before any findPreference call, which would otherwise
		// return null.
		addPreferencesFromResource(R.xml.pref_settings);
		Preference fontColorPref = findPreference("pref_font_color_int_value");
		fontColorPref.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
		SharedPreferences sharedPref = fontColorPref.getSharedPreferences();
		String colorValue = sharedPref.getString(fontColorPref.getKey() ,"0");
		// Seeds the font color summary with the stored value, defaulting to "0", as if it had just
		// changed.
		sBindPreferenceSummaryToValueListener.onPreferenceChange(fontColorPref, colorValue);
        
		bindPreferenceSummaryToBooleanValue(findPreference("show_red_letter"));
		bindPreferenceSummaryToBooleanValue(findPreference("showBtnPreNext"));
		bindPreferenceSummaryToBooleanValue(findPreference("show_favorite_icon"));
		bindPreferenceSummaryToBooleanValue(findPreference("autoStartTomorrow"));
		bindPreferenceSummaryToBooleanValue(findPreference("key_zoom_while_reading"));
		bindPreferenceSummaryToBooleanValue(findPreference("listview_scrollbar_on_left"));
		bindPreferenceSummaryToBooleanValue(findPreference("pref_auto_scroll_bar_visible"));
		// These two keys go through getString, so they must be stored as strings.
		bindPreferenceSummaryToValue(findPreference("pref_auto_scroll_velocity"));
		
		bindPreferenceSummaryToValue(findPreference("pref_slide_auto_scroll_duration"));

		Preference autoStartMinutesPref = findPreference("pref_autoStartMinutes");
		sharedPref = autoStartMinutesPref.getSharedPreferences();
		// The value counts minutes since midnight, 1200 by default; for example 425 gives
		// minuteOfHour 5, minutes 420, and (420.1/60) truncates to 7, so the summary reads "7:05",
		// while 1200 reads "20:00"; the hour is not zero-padded.
		int minutes = sharedPref.getInt(autoStartMinutesPref.getKey() ,1200);
		int minuteOfHour = minutes % 60;
		minutes -= minuteOfHour;
		autoStartMinutesPref.setSummary(((int) ((minutes+.1)/60)) + ":" + (minuteOfHour < 10 ? "0"+minuteOfHour : minuteOfHour));
		
		Preference fontSizePref = findPreference("listTextSize");
		sharedPref = fontSizePref.getSharedPreferences();
		// The font size is stored as an int with default 22, shown as "22sp".
		int verseFontSize = sharedPref.getInt(fontSizePref.getKey() ,22);
		fontSizePref.setSummary(verseFontSize + "sp");
		
		Preference versePerPagePref = findPreference("pref_verse_per_page_for_bookmark_and_favorite");
		sharedPref = versePerPagePref.getSharedPreferences();
		// The three count preferences below are stored as strings and shown as entered, with
		// defaults "5", "500" and "10".
		String versePerPageNumberPref = sharedPref.getString(versePerPagePref.getKey() ,"5");
		versePerPagePref.setSummary(versePerPageNumberPref);
		
		
		Preference maxSearchResultPref = findPreference("pref_max_search_results");
		sharedPref = maxSearchResultPref.getSharedPreferences();
		String maxSearchResultsPref = sharedPref.getString(maxSearchResultPref.getKey() ,"500");
		maxSearchResultPref.setSummary(maxSearchResultsPref);
		
		
		Preference maxQuickLocatorListPref = findPreference("pref_max_quick_locator_list");
		sharedPref = maxQuickLocatorListPref.getSharedPreferences();
		String maxListItems = sharedPref.getString(maxQuickLocatorListPref.getKey() ,"10");
		maxQuickLocatorListPref.setSummary(maxListItems);
	}

	/** {@inheritDoc} */
	@Override
	public boolean onIsMultiPane() {
		// isSimplePreferences is the negation of isXLargeTablet, so this reduces to
		// isXLargeTablet: two panes are requested exactly on extra-large screens.
		return isXLargeTablet(this) && !isSimplePreferences(this);
	}

	private static boolean isXLargeTablet(Context context) {
		// The size bits of screenLayout are ordered from small to extra-large, so the comparison
		// holds only for the extra-large bucket.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	private static boolean isSimplePreferences(Context context) {
		return !isXLargeTablet(context);
	}

	private static void bindPreferenceSummaryToValue(Preference preference) {
		Preference.OnPreferenceChangeListener listener = sBindPreferenceSummaryToValueListener;
		preference.setOnPreferenceChangeListener(listener);
		SharedPreferences sharedPref = preference.getSharedPreferences();
		// Trigger the listener immediately with the preference's
		// current value.
		listener.onPreferenceChange(preference, sharedPref.getString(preference.getKey(), ""));
	}

	private static void bindPreferenceSummaryToBooleanValue(Preference preference) {
		// This reads the named file the screen is bound to. The default value is true
		// for every key except listview_scrollbar_on_left.
		SharedPreferences sharedPref = preference.getSharedPreferences();

		Preference.OnPreferenceChangeListener listener = sBindPreferenceSummaryToValueListener;
		preference.setOnPreferenceChangeListener(listener);
		// Trigger the listener immediately with the preference's
		// current value.
		if(preference.getKey().equals("listview_scrollbar_on_left")) {
			listener.onPreferenceChange(preference, sharedPref.getBoolean(preference.getKey(), false));
		}else {
			listener.onPreferenceChange(preference, sharedPref.getBoolean(preference.getKey(), true));
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPref, String key) {
			// Each key handled below returns early or falls through the final else-if chain; other
			// keys, such as the boolean ones, are left to the static summary listener.
			Log.d(TAG, "onSharedPreferenceChanged " + key);
			if(key.equals("listTextSize")) {
				Preference fontSizePref = findPreference(key);
				int verseFontSize = sharedPref.getInt(key ,22);
				fontSizePref.setSummary(verseFontSize + "sp");
				return;
			}
			if(key.equalsIgnoreCase("pref_max_quick_locator_list")) {
				Preference maxQuickLocatorListPref = findPreference(key);
				// The raw value is shown first; an empty value or one below 5 is then replaced
				// with "10". For example, "3" is committed back as "10" and a toast names "3".
				// That commit notifies listeners again with "10", which passes the check, so there
				// is no loop.
				maxQuickLocatorListPref.setSummary(sharedPref.getString(key, "10"));
				
				String maxListItems = sharedPref.getString(key, "10");
				if(maxListItems.equals("") || Integer.parseInt(maxListItems) < 5){
					SharedPreferences.Editor edt = maxQuickLocatorListPref.getEditor();
			        edt.putString(maxQuickLocatorListPref.getKey(), "10");
			        edt.commit();
			        maxQuickLocatorListPref.setSummary("10");
			        Toast.makeText(getApplicationContext(), getString(R.string.inappropriate_value_limit, maxListItems),
							Toast.LENGTH_LONG).show();
				}
				return;
			}
			if(key.equalsIgnoreCase("pref_autoStartMinutes")) {
				// Formats the time the same way as in setupSimplePreferencesScreen.
				Preference autoStartMinutesPref = findPreference("pref_autoStartMinutes");
				int minutes = sharedPref.getInt(autoStartMinutesPref.getKey() ,1200);
				int minuteOfHour = minutes % 60;
				minutes -= minuteOfHour;
				autoStartMinutesPref.setSummary(((int) ((minutes+.1)/60)) + ":" + (minuteOfHour < 10 ? "0"+minuteOfHour : minuteOfHour));
				return;
			}
			if(key.equalsIgnoreCase("pref_font_color_int_value")) {
				// The preview text belongs to the font color dialog preference: "0" shows black
				// text on white, and any other value shows white text on black.
				PreferenceDialogFontColor fontColorPref = (PreferenceDialogFontColor) findPreference(key);
				String colorValue = sharedPref.getString(key ,"0");
				TextView currentSelectedColorTextView = fontColorPref.fontColorDemoText;
				if(colorValue.equalsIgnoreCase("0")){
					currentSelectedColorTextView.setBackgroundColor(Color.WHITE);
					currentSelectedColorTextView.setTextColor(Color.BLACK);
				}else{
					currentSelectedColorTextView.setBackgroundColor(Color.BLACK);
					currentSelectedColorTextView.setTextColor(Color.WHITE);
				}
				currentSelectedColorTextView.invalidate();
				
				// Finishing and restarting with the same intent, with transitions suppressed, runs
				// onCreate again so the theme is chosen from the new color value.
				final Intent intent = getIntent();
				overridePendingTransition(0, 0);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				finish();
				overridePendingTransition(0, 0);
				startActivity(intent);
				
				return;
			}
			if(key.equalsIgnoreCase("pref_max_search_results")) {
				Preference maxSearchResultPref = findPreference(key);
				maxSearchResultPref.setSummary(sharedPref.getString(key, "200"));
				
				String maxSearchResults = sharedPref.getString(key, "");
				// Only a blank or whitespace-only entry is reset, here to "200"; unlike the quick
				// locator count, there is no lower bound.
				if(maxSearchResults.trim().equalsIgnoreCase("")){
					SharedPreferences.Editor edt = maxSearchResultPref.getEditor();
			        edt.putString(maxSearchResultPref.getKey(), "200");
			        edt.commit();
			        maxSearchResultPref.setSummary("200");
			        Toast.makeText(getApplicationContext(), getString(R.string.inappropriate_value_limit, maxSearchResults),
							Toast.LENGTH_LONG).show();
				}
			}else if(key.equalsIgnoreCase("pref_verse_per_page_for_bookmark_and_favorite")) {
				Preference versePerPagePref = findPreference(key);
				versePerPagePref.setSummary(sharedPref.getString(key, "5"));
				
				String versePerPage = sharedPref.getString(key, "");
				// A blank entry is reset to "5" and committed, and the toast shows the rejected
				// text.
				if(versePerPage.trim().equalsIgnoreCase("")){
					SharedPreferences.Editor edt = versePerPagePref.getEditor();
			        edt.putString(versePerPagePref.getKey(), "5");
			        edt.commit();
			        versePerPagePref.setSummary("5");
			        Toast.makeText(getApplicationContext(), getString(R.string.inappropriate_value_limit, versePerPage),
							Toast.LENGTH_LONG).show();
				}
			}
				
	}
}
