/*
 * Stores a context and app key statically and forwards install tracking and purchase events to
 * AppsFlyerLib. start must run first, since both calls only log an error while the context is
 * null.
 */
package com.telvinix.appsflyer;

import android.content.Context;

import com.appsflyer.AppsFlyerLib;
import com.telvinix.diag.Log;

public class AppsFlyerWrapper {	
    private static final String TAG = "TelvinixAppsFlyerWrapper";
	
	private static Context s_Context = null;
	private static String s_AppKey = null;
	
	public static void start(Context context, String appKey) {
		s_Context = context;
		s_AppKey = appKey;
		sendTracking();		
	}
	
	private static void sendTracking() {
		if (s_Context == null)
			Log.e(TAG, "AppsFlyer is not initialized.");
		else
			AppsFlyerLib.sendTracking(s_Context, s_AppKey);
	}
	
	/**
	 * Sends an event named "In-App-Purchase" with the purchase id as its value.
	 */
	public static void onInAppPurchase(String purchaseId) {
		if (s_Context == null)
			Log.e(TAG, "AppsFlyer is not initialized.");
		else
			AppsFlyerLib.sendTrackingWithEvent(s_Context, s_AppKey, "In-App-Purchase", purchaseId);
	}
}
