package com.google.android.vending.licensing;

/**
 * Stand-in for the Android licensing library (not served by any registry): the checker's answers.
 */
public interface LicenseCheckerCallback {
	public void allow(int reason);
	public void dontAllow(int reason);
	public void applicationError(int errorCode);
}
