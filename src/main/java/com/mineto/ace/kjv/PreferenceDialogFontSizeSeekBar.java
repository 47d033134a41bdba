/*
 * A dialog with a seek bar and a sample text for picking a size. The bar covers 0 to 80 and every
 * value is shifted by MIN_SIZE, so the stored size always stays within 10 to 90. Moving the bar
 * resizes the sample, and the new size is persisted only on OK and only if the change listener
 * agrees.
 */
package com.mineto.ace.kjv;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Dialog preference with a seek bar for the verse text size. The size is stored as an int in the
 * reader's range of 10 to 90, and ActivitySettings sets the "22sp" summary.
 */
public class PreferenceDialogFontSizeSeekBar extends DialogPreference {
	private static final int MIN_SIZE = 10;
	private static final int MAX_SIZE = 90;

	private SeekBar seekBar;

	public PreferenceDialogFontSizeSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDialogLayoutResource(R.layout.pref_dialog_font_size);
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		final TextView sizeDemoText = view.findViewById(R.id.font_size_demo_text);
		seekBar = view.findViewById(R.id.font_size_seek_bar);
		// The bar runs from 0, so its progress is the size less MIN_SIZE.
		seekBar.setMax(MAX_SIZE - MIN_SIZE);
		// 22 is used when nothing is stored yet, which puts the bar at 12.
		int size = getPersistedInt(22);
		showSize(sizeDemoText, size);
		seekBar.setProgress(size - MIN_SIZE);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				// Progress 0 shows 10sp, and 80 shows 90sp.
				showSize(sizeDemoText, progress + MIN_SIZE);
			}

			@Override
			public void onStartTrackingTouch(SeekBar bar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar bar) {
			}
		});
	}

	private static void showSize(TextView textView, int size) {
		textView.setText(size + "sp");
		// setTextSize with one argument takes sp units, so the sample matches its label.
		textView.setTextSize(size);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			// The value is read from the bar, so the size saved is the one the bar showed when OK
			// was pressed.
			int size = seekBar.getProgress() + MIN_SIZE;
			if (callChangeListener(size)) {
				persistInt(size);
			}
		}
	}
}
