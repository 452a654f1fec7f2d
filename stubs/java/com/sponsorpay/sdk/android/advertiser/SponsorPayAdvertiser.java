package com.sponsorpay.sdk.android.advertiser;

import android.content.Context;
import android.util.Log;

/** Stand-in for the SponsorPay advertiser SDK: the install callback, logged. */
public final class SponsorPayAdvertiser {
	public static void register(Context context) {
		Log.i("SponsorPayStandIn", "advertiser registered " + context.getPackageName());
	}
}
