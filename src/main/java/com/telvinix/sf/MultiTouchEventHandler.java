/*
 * Turns multi-pointer MotionEvents into native touch begin, move and end calls keyed by pointer
 * id, and also feeds every event to a GestureDetector. onTouchEvent runs the detector and reports
 * whether the action type is one this handler accepts. The detector's onScroll and onFling
 * callbacks queue GestureMotionEvents on MainActivity.gameThread. handleEvent decodes such an
 * event: flings are dropped, scrolls go to the native scroll call, and anything else is dispatched
 * by action type.
 */
package com.telvinix.sf;

import android.content.Context;
import android.os.Build;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.MotionEvent;

import com.telvinix.sf.GestureMotionEvent.MotionEventType;

public class MultiTouchEventHandler implements TouchHandler, OnGestureListener {
	private GestureDetector gesturedetector = null;
	
	public MultiTouchEventHandler(Context context) {
		this.gesturedetector = new GestureDetector(context, this);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void handleEvent(GestureMotionEvent gme) {
		MotionEvent event;

		// For plain touches this is the touch itself; for scroll and fling it is the gesture's
		// starting event.
		event = gme.GetFirstEvent();

		if (gme.getEventType() == MotionEventType.Fling) {
			return;
		}

		if (gme.getEventType() == MotionEventType.Scroll) {
			// The pointer id comes from the starting event, while the position comes from the
			// current event's first pointer; the two args are the distances given to onScroll.
			CAndroidApplication.onScroll(event.getPointerId(0), gme.GetSecondEvent().getX(0),
					gme.GetSecondEvent().getY(0), gme.GetArg1(), gme.GetArg2());
			return;
		}

		this.handleEvent(event);
	}

	public void handleEvent(MotionEvent event) {
		int actionCode = event.getAction();
		// The mask strips the pointer index bits; for example a second-finger ACTION_POINTER_DOWN
		// of 0x105 masks to 0x05.
		int actionType = actionCode & MotionEvent.ACTION_MASK;
		
		if (actionType == MotionEvent.ACTION_DOWN) {
			CAndroidApplication.onTouchBegin(event.getPointerId(0), event.getX(0), event.getY(0));
		} else if (actionType == MotionEvent.ACTION_UP) {
			CAndroidApplication.onTouchEnd(event.getPointerId(0), event.getX(0), event.getY(0));
		} else if (actionType == MotionEvent.ACTION_POINTER_DOWN || actionType == MotionEvent.ACTION_POINTER_UP) {
			int id = 0;
			int i = 0;
			
			// Before FROYO the pointer id is packed in the action bits and must be mapped to an
			// index; from FROYO getActionIndex gives the index directly and the id is looked up
			// from it.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
				id = (actionCode >> MotionEvent.ACTION_POINTER_ID_SHIFT);
				i = event.findPointerIndex(id);
				assert(i != -1);
			} else {
				i = event.getActionIndex();
				id = event.getPointerId(i);
			}
			
			float x = event.getX(i);
			float y = event.getY(i);
			if (actionType == MotionEvent.ACTION_POINTER_DOWN) {
				CAndroidApplication.onTouchBegin(id, x, y);
			} else {
				CAndroidApplication.onTouchEnd(id, x, y);
			}
		} else {
			assert(actionType == MotionEvent.ACTION_MOVE);
			
			// A move event carries every active pointer, so each one is reported, not just the one
			// that changed.
			int count = event.getPointerCount();
			
			for (int i = 0; i < count; i++) {
				CAndroidApplication.onTouchMove(event.getPointerId(i), event.getX(i), event.getY(i));
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector sees every event so it can recognise scrolls and flings; its return value
		// is not used here.
		this.gesturedetector.onTouchEvent(event);
		int actionCode = event.getAction();
		int actionType = actionCode & MotionEvent.ACTION_MASK;

		if (actionType == MotionEvent.ACTION_DOWN || actionType == MotionEvent.ACTION_UP
				|| actionType == MotionEvent.ACTION_MOVE || actionType == MotionEvent.ACTION_POINTER_DOWN
				|| actionType == MotionEvent.ACTION_POINTER_UP) {
			// True keeps this view receiving the rest of the gesture stream; other action types,
			// such as cancel, return false.
			return true;
		}

		return false;
	}

	@Override
	public boolean onDown(MotionEvent event) {
		// This value only reaches the ignored detector result in onTouchEvent.
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (null != MainActivity.gameThread)
		{
			// The original event objects are queued uncopied; handleEvent discards fling events.
			MainActivity.gameThread.addEvent(new GestureMotionEvent(MotionEventType.Fling, e1, e2, velocityX, velocityY));
		}

		return false;
	}

	@Override
	public void onLongPress(MotionEvent event) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		if (null != MainActivity.gameThread)
		{
			// MotionEvent.obtain copies both events because the framework may recycle the
			// originals after this callback returns.
			MainActivity.gameThread.addEvent(new GestureMotionEvent(MotionEventType.Scroll, MotionEvent.obtain(e1), MotionEvent.obtain(e2), distanceX, distanceY));
		}
		return false;
	}

	@Override
	public void onShowPress(MotionEvent event) {	
	}

	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		return true;
	}

}
