/*
 * Keeps the activity and PostCallback given to init and forwards load and checkin requests to
 * HeyzapLib, each posted to the game thread through the callback. init must come first, because
 * the other methods use both fields.
 */
package com.telvinix.heyzap;

import android.app.Activity;

import com.heyzap.sdk.HeyzapLib;
import com.telvinix.PostCallback;

public class HeyZap 
{
	private static Activity activity;
	private static PostCallback heyzapCallback;
	
	public static void init(Activity activity, PostCallback heyzapCallback) 
	{
		HeyZap.activity = activity;
		HeyZap.heyzapCallback = heyzapCallback;
		// Unlike the other calls, this first load runs directly on the caller's thread, with false
		// as the second argument.
		HeyzapLib.load(activity, false);
	}	
	
	public static void load() 
	{
		heyzapCallback.postToGameThread(new Runnable() {
			@Override
			public void run() {	
				HeyzapLib.load(activity);
			}
		});
	}	
	
	public static void load(final boolean promptOverlay) 
	{
		heyzapCallback.postToGameThread(new Runnable() {
			@Override
			public void run() {	
				HeyzapLib.load(activity, promptOverlay);
			}
		});
	}
	
	public static void checkin() 
	{
		heyzapCallback.postToGameThread(new Runnable() {
			@Override
			public void run() {	
				HeyzapLib.checkin(activity);
			}
		});
	}
	
	public static void checkin(final String checkinMessage) 
	{
		heyzapCallback.postToGameThread(new Runnable() {
			@Override
			public void run() {	
				HeyzapLib.checkin(activity, checkinMessage);
			}
		});
	}			
}
