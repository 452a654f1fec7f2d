package com.flurry.android;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

import java.util.Map;

/**
 * Stand-in for the Flurry analytics and ads SDK. No Flurry server exists here: it logs each session
 * and event it receives (tag "FlurryAgent") and has no ads to show.
 */
public final class FlurryAgent {
	private static final String TAG = "FlurryAgent";
	private static String sApiKey;

	public static void setReportLocation(boolean report) {
	}

	public static void onStartSession(Context context, String apiKey) {
		sApiKey = apiKey;
		Log.i(TAG, "session start " + apiKey);
	}

	public static void onEndSession(Context context) {
		Log.i(TAG, "session end " + sApiKey);
	}

	public static void initializeAds(Context context) {
		Log.i(TAG, "ads initialized");
	}

	public static void onEvent(String event) {
		Log.i(TAG, "event " + event);
	}

	public static void onEvent(String event, Map<String, String> parameters) {
		Log.i(TAG, "event " + event + " " + parameters);
	}

	/**
	 * Always false and shows nothing; the SDK fetches an ad into the container.
	 */
	public static boolean getAd(Context context, String space, ViewGroup container, FlurryAdSize size, long timeout) {
		Log.i(TAG, "ad asked for " + space);
		return false;
	}

	public static boolean isAdAvailable(Context context, String space, FlurryAdSize size, long timeout) {
		return false;
	}
}
