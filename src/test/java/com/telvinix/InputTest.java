/*
 * Sends touch, scroll, fling and key input through the game view and the key handler, then
 * compares the engine callbacks recorded in Host.out with the expected sequences. The event method
 * builds synthetic multi-pointer MotionEvents, and touches reduces the recorded lines to touch and
 * scroll callbacks with the class prefix removed. The first test calls Host.startGame before it
 * dispatches anything, and it waits for marker lines with Host.awaitLine before comparing, because
 * the callbacks arrive from the game thread. The second test calls SingleTouchEventHandler
 * directly on the test thread.
 */
package com.telvinix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.telvinix.sf.GestureMotionEvent;
import com.telvinix.sf.MainActivity;
import com.telvinix.sf.SingleTouchEventHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InputTest {
	/**
	 * Reads xy as x,y pairs and makes one pointer per pair, with each pointer id equal to its
	 * index; an odd trailing value is dropped by the integer division. For example,
	 * event(ACTION_DOWN, 10, 20) gives a single pointer, id 0, at (10, 20).
	 */
	private static MotionEvent event(int action, float... xy) {
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Down time and event time are both now; the arguments after coords are metaState,
		// buttonState, xPrecision, yPrecision, deviceId, edgeFlags, source and flags, in that
		// order.
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	private static List<String> touches() {
		List<String> lines = new ArrayList<String>();
		// Iterates a snapshot, so lines that the game thread appends meanwhile do not change the
		// list while it is being walked.
		for (String line : new ArrayList<String>(Host.out)) {
			if (line.startsWith("CAndroidApplication.onTouch") || line.startsWith("CAndroidApplication.onScroll")) {
				lines.add(line.substring("CAndroidApplication.".length()));
			}
		}
		return lines;
	}

	@Test
	public void touchesScrollsAndKeysReachTheEngine() throws Exception {
		Host.startGame();
		Host.gameView().dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 10, 20));
		// Places pointer index 1 in the action bits, so this event says the second finger at (30,
		// 40) went down.
		Host.gameView().dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 20, 30, 40));
		Host.gameView().dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 11, 21, 31, 41));
		Host.gameView().dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 11, 21, 31, 41));
		// The expected scroll deltas are the previous position minus the current one for pointer 0
		// only: 11-200 = -189 and 21-300 = -279, just as the first move gave 10-11 = -1.
		Host.gameView().dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 200, 300));
		Host.gameView().dispatchTouchEvent(event(MotionEvent.ACTION_UP, 200, 300));
		// The fling is queued straight onto the game thread, not sent through the view, and the
		// expected list below holds no entry for it.
		MainActivity.gameThread.addEvent(new GestureMotionEvent(GestureMotionEvent.MotionEventType.Fling,
				event(MotionEvent.ACTION_DOWN, 1, 2), event(MotionEvent.ACTION_UP, 3, 4), 500, 600));

		// Back is consumed, so the call returns true; waiting for its line, which is queued after
		// the touches, gives the game thread time to deliver them before the comparison.
		assertTrue(Host.game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		Host.awaitLine("CAndroidApplication.onBackButton()");
		assertEquals(List.of("onTouchBegin(0, 10.0, 20.0)", "onTouchBegin(1, 30.0, 40.0)",
				"onScroll(0, 11.0, 21.0, -1.0, -1.0)", "onTouchMove(0, 11.0, 21.0)", "onTouchMove(1, 31.0, 41.0)", "onTouchEnd(1, 31.0, 41.0)",
				"onScroll(0, 200.0, 300.0, -189.0, -279.0)", "onTouchMove(0, 200.0, 300.0)",
				"onTouchEnd(0, 200.0, 300.0)"), touches());

		Host.game.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		Host.awaitLine("CAndroidApplication.onMenuButton()");
		Host.game.onKeyDown(KeyEvent.KEYCODE_SEARCH, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
		Host.awaitLine("CAndroidApplication.onSearchButton()");
		// A key that is not handled, such as A, is not consumed, so the call returns false.
		assertFalse(Host.game.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));

		// The system recycles each event after dispatch, while the game thread is busy
		CountDownLatch busy = new CountDownLatch(1);
		// The posted task holds the game thread until done is counted down, and busy.await makes
		// sure the task is running first; the three events therefore queue up and are recycled
		// before they are handled. The expected original coordinates show that the handler keeps
		// its own copy of the data.
		CountDownLatch done = new CountDownLatch(1);
		MainActivity.gameThread.post(() -> {
			busy.countDown();
			try {
				done.await();
			} catch (InterruptedException e) {
			}
		});
		busy.await();
		// Clears the log so that only the three touches below are compared.
		Host.out.clear();
		for (int[] touch : new int[][] { { MotionEvent.ACTION_DOWN, 10, 20 }, { MotionEvent.ACTION_MOVE, 50, 60 },
				{ MotionEvent.ACTION_UP, 70, 80 } }) {
			MotionEvent e = event(touch[0], touch[1], touch[2]);
			Host.gameView().dispatchTouchEvent(e);
			e.recycle();
		}
		done.countDown();
		// Waits for the last end callback once the game thread is free again.
		Host.awaitLine("CAndroidApplication.onTouchEnd(0, 70.0, 80.0)");
		assertEquals(List.of("onTouchBegin(0, 10.0, 20.0)", "onScroll(0, 50.0, 60.0, -40.0, -40.0)",
				"onTouchMove(0, 50.0, 60.0)", "onTouchEnd(0, 70.0, 80.0)"), touches());
	}

	@Test
	public void singleTouchHandlerSendsPointerZero() {
		Host.out.clear();
		// Returns null because this test launches no game activity.
		assertEquals(null, MainActivity.self()); // loads the engine
		SingleTouchEventHandler handler = new SingleTouchEventHandler();
		// A cancel event is reported as not handled.
		assertFalse(handler.onTouchEvent(event(MotionEvent.ACTION_CANCEL, 1, 1)));
		// Calls handleEvent on the test thread, so the lines are recorded at once without waiting;
		// each of the three reports pointer id 0.
		handler.handleEvent(new GestureMotionEvent(event(MotionEvent.ACTION_DOWN, 5, 6)));
		handler.handleEvent(new GestureMotionEvent(event(MotionEvent.ACTION_MOVE, 7, 8)));
		handler.handleEvent(new GestureMotionEvent(event(MotionEvent.ACTION_UP, 9, 10)));
		assertEquals(List.of("onTouchBegin(0, 5.0, 6.0)", "onTouchMove(0, 7.0, 8.0)", "onTouchEnd(0, 9.0, 10.0)"), touches());
	}
}
