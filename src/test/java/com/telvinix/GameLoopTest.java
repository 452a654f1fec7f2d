/*
 * Follows the game thread through its lifecycle. Surface creation, resize and loss, and pause and
 * resume, must each reach CAndroidApplication's printed calls. A requested exit and an engine
 * exception must both end the thread without leaving later calls blocked.
 */
package com.telvinix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.telvinix.sf.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GameLoopTest {
	@Before
	public void newProcess() {
		// The game thread is a static field, so it is cleared to keep one test's thread from
		// reaching the next.
		MainActivity.gameThread = null;
	}

	@Test
	public void surfaceSizePauseResumeAndStopReachTheEngine() throws Exception {
		Host.startGame();
		assertTrue(ShadowLog.getLogsForTag("EglHelper").toString().contains("surface created"));
		assertEquals(1280, MainActivity.gameThread.getScreenSize()[0]);

		shadowOf(Host.gameView()).getFakeSurfaceHolder().emitSurfaceChanged(1, 800, 600);
		// Resizing the existing surface is passed to the engine as a new render rect.
		Host.awaitLine("CAndroidApplication.onRenderRectChanged(800, 600)");

		Host.gameView().surfaceDestroyed(Host.gameView().getHolder());
		assertTrue(ShadowLog.getLogsForTag("EglHelper").toString().contains("surface destroyed"));

		Host.controller.pause();
		Host.awaitLine("CAndroidApplication.pause()");
		assertTrue(ShadowLog.getLogsForTag("MediaManager").toString().contains("media paused"));
		Host.controller.resume();
		Host.awaitLine("CAndroidApplication.resume()");
		assertTrue(ShadowLog.getLogsForTag("MediaManager").toString().contains("media resumed"));

		Host.controller.pause();
		// The exit is requested while paused and must return within 5 s, after the engine's stop
		// and runGame's return have been printed.
		assertTrue(Host.endsSoon(MainActivity.gameThread::requestExit));
		assertTrue(Host.out.contains("CAndroidApplication.stop()"));
		assertTrue(Host.out.contains("GameThread.runGame() returns"));
		Host.game.stopGame();
		assertTrue(Host.game.isFinishing());
	}

	@Test
	public void engineErrorEndsTheGameAndLaterCallsReturn() throws Exception {
		Host.startGame();
		MainActivity.gameThread.post(() -> {
			throw new IllegalStateException("engine failed");
		});
		Host.await("the engine error", 5000,
				() -> ShadowLog.getLogsForTag("GameThread").toString().contains("Error in game thread: engine failed"));
		MainActivity.gameThread.requestExit(); // returns once the game thread has ended
		// After the thread has ended on its error, surfaceDestroyed must not wait for it.
		assertTrue(Host.endsSoon(MainActivity.gameThread::surfaceDestroyed));
	}
}
