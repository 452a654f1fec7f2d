/*
 * Starts a PushManager for the given app ID and sender, and logs which push event an incoming
 * Intent reports.
 */
package com.telvinix.pushwoosh;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.arellomobile.android.push.PushManager;
import com.telvinix.diag.Log;

public class PushWooshWrapper {
	private static final String TAG = "PushWooshWrapper";
	private static Activity sActivity;
	
	public static void start(Activity activity, Bundle savedInstanceState,String appID,String sender)
	{
		sActivity=activity;
		
		PushManager pushManager = new PushManager(activity, appID, sender);
		pushManager.onStartup(savedInstanceState,activity);
	}
	
	public static void checkMessage(Intent intent)
	{
		// A null Intent is ignored. The checks run in order and only the first matching extra is
		// logged, so an Intent with both PUSH_RECEIVE_EVENT and REGISTER_EVENT logs only the push.
		if(intent == null)
		return;
		if (intent.hasExtra("PUSH_RECEIVE_EVENT"))
		{
			Log.i(TAG, "Push recieved");
		} 
		else if (intent.hasExtra("REGISTER_EVENT"))
		{
			Log.i(TAG, "Register event");
		}
		else if (intent.hasExtra("UNREGISTER_EVENT"))
		{
			Log.i(TAG, "Unregister event");
		}
		else if (intent.hasExtra("REGISTER_ERROR_EVENT"))
		{
			Log.i(TAG, "Register error event");
		}
		else if (intent.hasExtra("UNREGISTER_ERROR_EVENT"))
		{
			Log.i(TAG, "Unregister error event");
		}
	}
}
