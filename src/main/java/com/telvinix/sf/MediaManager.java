package com.telvinix.sf;

import android.util.Log;

/**
 * The activity's pause and resume as media sees them. The shell plays no media of its own, so they
 * are only logged.
 */
public final class MediaManager {
	private static final String LOG_TAG = "MediaManager";

	public static void onPause() {
		// GameLoopTest matches the texts "media paused" and "media resumed".
		Log.d(LOG_TAG, "media paused");
	}

	public static void onResume() {
		Log.d(LOG_TAG, "media resumed");
	}

	/**
	 * The shell prepares no media of its own (the engine's players are native), so there is never
	 * a preparation to pump and the blocked caller waits as it is.
	 */
	public static void pumpEventsIfPreparing() {
	}
}
