/*
 * Routes touch events on the reading view to a GestureDetector first, and only when it does not
 * consume them, and font zooming is enabled, tracks a pinch. The pointer count is kept in mode
 * across down and up events, and the last finger distance is kept in oldDist. When the distance
 * changes by more than 5 pixels, activity.zoom receives the ratio. When the last finger lifts,
 * activity.onActionPointerUp is called.
 */
package com.mineto.ace.kjv;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * @ 主阅读区域触摸处理: 手势交给GestureDetector, 双指缩放字体
 **/
public final class ViewTouchListener implements View.OnTouchListener {
	private final ActionBarThemeActivity activity;
	/**
	 * Copied once at construction, so later changes to the activity's field are not seen by this
	 * listener.
	 */
	private final boolean canzoomFont;
	private final GestureDetector gestureDetector;

	public ViewTouchListener(ActivityMain mainActivity, GestureDetector gestureDetector) {
		this.activity = mainActivity;
		this.canzoomFont = mainActivity.canzoomFont;
		this.gestureDetector = gestureDetector;
	}

	// 前两个触点间的距离, 双指缩放字体时使用
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	// 双指缩放字体用: 当前按下的触点数
	private int mode = 0;
	/**
	 * Distance at the last zoom step, not at the last move, so slow drifts build up until they
	 * pass the 5 pixel threshold.
	 */
	float oldDist;

	public boolean onTouch(View view, MotionEvent event) {
		//手势识别器(GestureDetector) 如判断双击 上下左右滑动等,若能直接识别,跳过任何专用判断
		if(gestureDetector.onTouchEvent(event)){//手势识别器
			return true;
		}else if(canzoomFont){
			switch (event.getAction() & MotionEvent.ACTION_MASK) {//多指触摸
				case MotionEvent.ACTION_DOWN://第一个触点按下
					//execute only once
					mode = 1;
					break;
				case MotionEvent.ACTION_POINTER_DOWN://第二个触点按下  NOTE:不一定是第二个触点,已超过第2个按下的时候,依然是这个参数
					oldDist = spacing(event);//两指头的初始距离，点数一定大于2
					mode++;
					break;
				case MotionEvent.ACTION_MOVE:
					// With one finger there is no second pointer to measure, so the event is left
					// unhandled.
					if(mode<2){//if one touch
						return false;
					}
					float newDist = spacing(event);//两指头新的距离
					// Example: oldDist 100 and newDist 106 call zoom(1.06) and oldDist becomes
					// 106; anything from 95 to 105 does nothing.
					if (newDist > oldDist+5f) {
						activity.zoom(newDist / oldDist);
						oldDist = newDist;
					}
					if (newDist < oldDist-5f) {
						activity.zoom(newDist / oldDist);
						oldDist = newDist;
					}
					break;
				case MotionEvent.ACTION_POINTER_UP://某一触点放开
					mode -= 1;
					break;
				case MotionEvent.ACTION_UP://最后一个触点放开
					activity.onActionPointerUp();
					mode = 0;
					break;
			}
		}
		return false;
	}

}
