/*
 * On every broadcast it shows a long toast and starts ActivityWelcome, setting
 * FLAG_ACTIVITY_NEW_TASK because a receiver's context is not an activity.
 */
package com.mineto.ace.kjv.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.mineto.ace.kjv.ActivityWelcome;

public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Toast.makeText(context, "bible alarm", Toast.LENGTH_LONG).show();

	    Intent alarmIntent = new Intent(context, ActivityWelcome.class);
	    alarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    context.startActivity(alarmIntent);
	}
}
