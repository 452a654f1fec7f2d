package com.telvinix.sf;

import android.view.MotionEvent;

/**
 * Touch input: onTouchEvent decides on the UI thread whether an event is queued, handleEvent passes
 * a queued event to the engine on the game thread.
 */
public interface TouchHandler {
	/**
	 * This runs on the game thread, so it may call the engine directly.
	 */
	public void handleEvent(GestureMotionEvent gme);
	public boolean onTouchEvent(MotionEvent event);
}
