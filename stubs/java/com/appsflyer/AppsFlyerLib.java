package com.appsflyer;

import android.content.Context;
import android.util.Log;

/** Stand-in for the AppsFlyer tracking SDK: it logs each tracking call it receives. */
public class AppsFlyerLib {
	private static final String TAG = "AppsFlyerStandIn";

	public static void sendTracking(Context context, String appKey) {
		Log.i(TAG, "tracking " + appKey);
	}

	public static void sendTrackingWithEvent(Context context, String appKey, String eventName, String eventValue) {
		Log.i(TAG, "event " + appKey + " " + eventName + " " + eventValue);
	}
}
