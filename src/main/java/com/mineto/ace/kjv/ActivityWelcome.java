/*
 * Schedules or cancels a one-shot wake-up broadcast to AlarmReceiver according to the preferences,
 * then forwards its own extras to ActivityMain and finishes. The alarm is rearmed on every run,
 * always for the next calendar day at the stored minute of the day.
 */
package com.mineto.ace.kjv;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.mineto.ace.kjv.alarm.AlarmReceiver;

import java.util.Calendar;

/**
 * The launcher. Opens the reader with the extras it was given (a widget sends key, chapter,
 * subchapter and the verse; the alarm sends none) and finishes. Each start arms the auto start
 * for tomorrow, or cancels it when autoStartTomorrow is off.
 */
public class ActivityWelcome extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_name), MODE_PRIVATE);
		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		// The request code is 0 and the intent is the same on every run, so set replaces the
		// earlier alarm and cancel finds it.
		PendingIntent alarm = PendingIntent.getBroadcast(this, 0, new Intent(this, AlarmReceiver.class), PendingIntent.FLAG_IMMUTABLE);
		if (sharedPref.getBoolean("autoStartTomorrow", true)) {
			// pref_autoStartMinutes holds minutes of the day, as ActivitySettings shows them.
			int minutes = sharedPref.getInt("pref_autoStartMinutes", 1200);
			Calendar tomorrow = Calendar.getInstance();
			tomorrow.add(Calendar.DAY_OF_MONTH, 1);
			tomorrow.set(Calendar.HOUR_OF_DAY, minutes / 60);
			tomorrow.set(Calendar.MINUTE, minutes % 60);
			tomorrow.set(Calendar.SECOND, 0);
			tomorrow.set(Calendar.MILLISECOND, 0);
			// set is one-shot, so the next alarm is armed only when this screen runs again.
			alarmManager.set(AlarmManager.RTC_WAKEUP, tomorrow.getTimeInMillis(), alarm);
		} else {
			alarmManager.cancel(alarm);
		}
		Intent intent = new Intent(this, ActivityMain.class);
		if (getIntent().getExtras() != null) {
			intent.putExtras(getIntent().getExtras());
		}
		startActivity(intent);
		finish();
	}
}
