/*
 * A ViewPager whose touch handling catches any exception thrown by the base class and reports the
 * event as unhandled by returning false.
 */
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class ViewPagerForTouchEvent extends ViewPager {

	public ViewPagerForTouchEvent(Context context) {
		super(context);
	}

	public ViewPagerForTouchEvent(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean returnResult = false;
        // If the base handler throws, returnResult keeps its initial false.
        try {
            returnResult =  super.onTouchEvent(event);
        } catch (Exception e) {
            
        }
        return returnResult;
    }

}
