/*
 * Single-pointer touch handling: accepts only down, up and move, and reports each to native code
 * with pointer id 0 and the event's primary coordinates.
 */
package com.telvinix.sf;

import android.view.MotionEvent;

public class SingleTouchEventHandler implements TouchHandler {
	public void handleEvent(GestureMotionEvent gme) {
		MotionEvent event = gme.GetFirstEvent();
		
		int actionCode = event.getAction();
		int actionType = actionCode & MotionEvent.ACTION_MASK;

		if (actionType == MotionEvent.ACTION_DOWN) {
			CAndroidApplication.onTouchBegin(0, event.getX(), event.getY());
		} else if (actionType == MotionEvent.ACTION_UP) {
			CAndroidApplication.onTouchEnd(0, event.getX(), event.getY());
		} else {
			// Any action other than down or up is reported as a move.
			assert(actionType == MotionEvent.ACTION_MOVE);
			CAndroidApplication.onTouchMove(0, event.getX(), event.getY());
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int actionCode = event.getAction();
		int actionType = actionCode & MotionEvent.ACTION_MASK;

		if (actionType == MotionEvent.ACTION_DOWN || actionType == MotionEvent.ACTION_UP
				|| actionType == MotionEvent.ACTION_MOVE) {
			return true;
		}

		return false;
	}
}
