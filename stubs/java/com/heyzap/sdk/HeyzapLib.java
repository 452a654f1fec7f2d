package com.heyzap.sdk;

import android.content.Context;
import android.util.Log;

/** Stand-in for the HeyZap check-in SDK: it logs each load and check-in it receives. */
public class HeyzapLib {
	private static final String TAG = "HeyzapStandIn";

	public static void load(Context context) {
		load(context, true);
	}

	public static void load(Context context, boolean promptOverlay) {
		Log.i(TAG, "load " + context.getPackageName() + " overlay " + promptOverlay);
	}

	public static void checkin(Context context) {
		checkin(context, "");
	}

	public static void checkin(Context context, String message) {
		Log.i(TAG, "checkin " + context.getPackageName() + " " + message);
	}
}
