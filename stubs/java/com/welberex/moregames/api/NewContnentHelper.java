package com.welberex.moregames.api;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

/**
 * Stand-in for the maker's more-games module, which can't be had. It has no catalogue to fetch:
 * asked for updates, it reports on its own thread that it has no new games and no news. Its screen
 * is started by an intent that names the page.
 */
public class NewContnentHelper {
	public static final String ACTION = "com.welberex.moregames.SHOW";
	private final Activity mActivity;
	private Thread mThread;

	public NewContnentHelper(Activity activity) {
		mActivity = activity;
	}

	public void getModuleUpdates(final MoreGamesAction action) {
		mThread = new Thread(new Runnable() {
			public void run() {
				action.processNewData(0, 0);
			}
		}, "MoreGamesCallback");
		mThread.start();
	}

	public void startMoreGamesModule(LaunchEnum page) {
		mActivity.startActivity(new Intent(ACTION).putExtra("page", page.name()));
	}

	public void stopServiceConnection() {
		Log.i("MoreGamesStandIn", "stopped");
	}
}
