/*
 * A dialog with two radio buttons and a demo text. Binding reads the stored value, checks the
 * matching button and paints the demo, and each later change repaints it. Closing with OK turns
 * the checked button back into "0" or "1", lets the change listener veto it, and only then
 * persists it. fontColorDemoText is public and stays null until the dialog is bound.
 */
package com.mineto.ace.kjv;

import android.content.Context;
import android.graphics.Color;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

/**
 * Dialog preference for the font colour, stored as the string "0" (black on white) or "1" (white
 * on black). ActivitySettings recolours fontColorDemoText when the stored value changes.
 */
public class PreferenceDialogFontColor extends DialogPreference {

	public TextView fontColorDemoText;
	private RadioGroup colorGroup;

	public PreferenceDialogFontColor(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDialogLayoutResource(R.layout.pref_dialog_font_color);
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		fontColorDemoText = view.findViewById(R.id.font_color_demo_text);
		colorGroup = view.findViewById(R.id.font_color_group);
		// Anything stored other than "1", or nothing at all, counts as black on white.
		boolean whiteOnBlack = getPersistedString("0").equals("1");
		colorGroup.check(whiteOnBlack ? R.id.font_color_white_on_black : R.id.font_color_black_on_white);
		showColors(whiteOnBlack);
		// The demo follows the choice at once; the value is stored only on OK.
		colorGroup.setOnCheckedChangeListener((group, checkedId) -> showColors(checkedId == R.id.font_color_white_on_black));
	}

	private void showColors(boolean whiteOnBlack) {
		fontColorDemoText.setBackgroundColor(whiteOnBlack ? Color.BLACK : Color.WHITE);
		fontColorDemoText.setTextColor(whiteOnBlack ? Color.WHITE : Color.BLACK);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			String value = colorGroup.getCheckedRadioButtonId() == R.id.font_color_white_on_black ? "1" : "0";
			// A false from the listener drops the choice, and nothing is stored.
			if (callChangeListener(value)) {
				persistString(value);
			}
		}
	}
}
