package com.mineto.ace.kjv.slide;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.mineto.ace.kjv.R;

/**
 *         A {@link Fragment} showing one verse of the slide view, with pinch
 *         zoom of its text size.
 */
public class ScreenSlidePageFragment extends Fragment {
	protected final static String TAG = "ScreenSlidePageFragment";
	private String text;
	private int textSize;

	public ScreenSlidePageFragment() {
		// Required empty public constructor
	}

	/**
	 * The framework re-creates fragments through the empty constructor, so text and size are also
	 * kept in the arguments, which it restores.
	 */
	public ScreenSlidePageFragment(String item, int size, String bookname) {
		text = item;
		textSize = size;
		Bundle args = new Bundle();
		args.putString("text", item);
		args.putInt("textSize", size);
		setArguments(args);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (text == null && getArguments() != null) {
			text = getArguments().getString("text");
			textSize = getArguments().getInt("textSize");
		}
		// Inflate the layout for this fragment
		final ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.fragment_screen_slide_page, container, false);
		ScrollView sv = rootView.findViewById(R.id.content);
		sv.setOnTouchListener(new View.OnTouchListener() {
			float oldDist;
			private int mode = 0;

			/**
			 * ratio bigger than 1.0 means zooming in
			 * 
			 * @param ratio
			 */
			public void zoom(float ratio) {
				Log.d(TAG, "zoom " + ratio);
				Log.d(TAG, "textSize " + textSize);
				// Each 1% change in finger distance moves the size by one unit. For example, size
				// 22 and ratio 1.1 give 32. The result is clamped to 10..90.
				float targetTs = textSize + (ratio - 1) * 100;
				if (targetTs < 10.0f) {
					targetTs = 10.0f;
				}
				if (targetTs > 90.0f) {
					targetTs = 90.0f;
				}
				Log.d(TAG, "targetTs " + targetTs);
				TextView textView = (TextView) rootView
						.findViewById(R.id.text_slide);
				textView.setTextSize(targetTs);
				textView.invalidate();
				// Kept as a truncated int so the next step builds on it and onActionPointerUp
				// saves it.
				textSize = (int) targetTs;
			}

			/**
			 * Distance between the first two pointers, 0 if there are fewer
			 */
			private float spacing(MotionEvent event) {
				// With a single pointer, getX(1) throws; that is caught and 0 is returned.
				double distance = 0;
				try {
					float x = event.getX(0) - event.getX(1);
					float y = event.getY(0) - event.getY(1);
					distance = Math.sqrt(x * x + y * y);
				} catch (Exception ex) {
					;
				}
				return (float) distance;
			}

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				try {
					// Masking strips the pointer-index bits so that POINTER_DOWN and POINTER_UP
					// match their cases.
					int action = event.getAction() & MotionEvent.ACTION_MASK;
					switch (action) {
					case MotionEvent.ACTION_DOWN:// screen is touched
						// mode counts the fingers down; pinch zoom runs only at 2 or more.
						mode = 1;
						break;
					case MotionEvent.ACTION_POINTER_DOWN:// another touch in
															// addition to the
															// first with each
															// their ups
						if (event.getPointerCount() >= 2) {
							oldDist = spacing(event);
							mode++;
						}
						break;
					case MotionEvent.ACTION_UP:// lifted from curface, equal to
												// get rid of all fingers
						mode = 0;
						break;
					case MotionEvent.ACTION_POINTER_UP:// not lift up, but
														// callback called when
														// a another finger is
														// removed
						mode--;
						// Consumes the event. Lifting a finger ends a pinch, so the size is saved
						// and the pages are rebuilt.
						onActionPointerUp();
						return true;
					case MotionEvent.ACTION_MOVE:// called when any finger moves
						if (mode >= 2) {// otherwise to disable exception,
										// java.lang.IllegalArgumentException:
										// Invalid pointerIndex: pointerIndex=1
										// pointerCount=1
							float newDist = spacing(event);
							// A 5-pixel dead band ignores jitter. oldDist moves only after a zoom
							// step, so slow drift builds up until it crosses the band.
							if (newDist > oldDist + 5f) {// zoom in requirement
								Log.i(TAG, "zoom in");
								zoom(newDist / oldDist);
								oldDist = newDist;
							}
							if (newDist < oldDist - 5f) {// zoom out requirement
								Log.i(TAG, "zoom out");
								zoom(newDist / oldDist);
								oldDist = newDist;
							}
						}
						break;
					}
				} catch (Exception ex) {
					// ignore
				}
				// Returns false so the ScrollView still scrolls.
				return false;
			}
		});

		TextView textView = rootView.findViewById(R.id.text_slide);
		textView.setText(text);
		textView.setTextSize(textSize);
		return rootView;
	}

	/**
	 * Saves under "listTextSize", which the pager adapter reads. The cast requires the host to be
	 * ScreenSlidePagerActivity.
	 */
	protected void onActionPointerUp() {
		SharedPreferences prefs = getActivity().getSharedPreferences(
				getString(R.string.preference_name), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("listTextSize", textSize);
		editor.apply();
		((ScreenSlidePagerActivity) getActivity()).onActionPointerUp();

	}
}
