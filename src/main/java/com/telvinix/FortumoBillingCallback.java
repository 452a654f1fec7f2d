package com.telvinix;

import android.app.Activity;

import java.io.File;

/**
 * What FortumoBilling needs from its host: the activity to start from, the folder holding pid.txt
 * and the game thread for the payment callbacks. The game activity, com.telvinix.sf.MainActivity, is it.
 */
public interface FortumoBillingCallback {
	public Activity getActivity();
	public File getExternalDir();
	/**
	 * FortumoBilling sends its payment outcome callbacks through this, so they run on the game
	 * thread.
	 */
	public void postToGameThread(Runnable runnable);
}
