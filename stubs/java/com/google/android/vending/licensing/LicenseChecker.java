package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Stand-in for the licensing library's checker. No licence server can be reached here, so every
 * check is refused, answered later on the main thread as the real checker answers from its service.
 */
public class LicenseChecker {
	/** The licence server's answer for an app the user has no licence for. */
	public static final int NOT_LICENSED = 0x0231;

	public LicenseChecker(Context context, APKExpansionPolicy policy, String encodedPublicKey) {
	}

	public void checkAccess(final LicenseCheckerCallback callback) {
		Log.i("LicenseChecker", "licence check: refused");
		// Calls back on the main thread; the library's checker calls back on a background thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				callback.dontAllow(NOT_LICENSED);
			}
		});
	}
}
