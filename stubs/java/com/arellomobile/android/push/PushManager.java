package com.arellomobile.android.push;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/** Stand-in for the PushWoosh SDK: registration is logged, no push server exists here. */
public class PushManager {
	private final String mAppId;
	private final String mSenderId;

	public PushManager(Context context, String appId, String senderId) {
		mAppId = appId;
		mSenderId = senderId;
	}

	public void onStartup(Bundle savedInstanceState, Context context) {
		Log.i("PushWooshStandIn", "register " + mAppId + " sender " + mSenderId);
	}
}
