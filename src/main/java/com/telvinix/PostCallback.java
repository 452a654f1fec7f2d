package com.telvinix;

/**
 * Hands work to the UI thread or to the game thread; com.telvinix.sf.MainActivity implements it.
 */
public interface PostCallback {
	public void postToMainThread(Runnable runnable);
	/**
	 * Work for the engine goes here. Views are touched only through postToMainThread.
	 */
	public void postToGameThread(Runnable runnable);
}
