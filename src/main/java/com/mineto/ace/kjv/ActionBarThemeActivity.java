/*
 * Chooses the app theme from a stored font-colour preference before the activity is created. It
 * also keeps a zoomed flag that zoom sets and onActionPointerUp clears. movePrevious and moveNext
 * have empty bodies here.
 */
package com.mineto.ace.kjv;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class ActionBarThemeActivity extends AppCompatActivity {

	protected int currentTheme = R.style.Theme_AppCompat;

	public ActionBarThemeActivity() {
		super();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		SharedPreferences preferences = getSharedPreferences(getString(R.string.preference_name), Context.MODE_PRIVATE);
		String fgColor = preferences.getString("pref_font_color_int_value", "0");
		// A stored value of "1" picks the dark Theme_AppCompat. Any other value, including the
		// default "0" when the key is unset, picks the light theme with a dark action bar.
		if (fgColor.equalsIgnoreCase("1")) {
			currentTheme = R.style.Theme_AppCompat;
		} else {
			currentTheme = R.style.Theme_AppCompat_Light_DarkActionBar;
		}
		// setTheme has to run before super.onCreate so the chosen theme is in place when the
		// window and views are built.
		setTheme(currentTheme);
		super.onCreate(savedInstanceState);
	}

	public void movePrevious() {

	}

	public void moveNext() {

	}

	public void zoom(float ratio) {
		setZoomed(true);
	}

	/* called after zooming or stop zooming. */
	public void onActionPointerUp() {
		setZoomed(false);
	}

	public boolean isZoomed() {
		return zoomed;
	}

	public void setZoomed(boolean zoomed) {
		this.zoomed = zoomed;
	}

	private boolean zoomed = false;
}
