package com.mineto.ace.kjv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher. Opens the reader with the extras it was given (a widget sends key, chapter,
 * subchapter and the verse; the alarm sends none) and finishes.
 */
public class ActivityWelcome extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(this, ActivityMain.class);
		if (getIntent().getExtras() != null) {
			intent.putExtras(getIntent().getExtras());
		}
		startActivity(intent);
		finish();
	}
}
