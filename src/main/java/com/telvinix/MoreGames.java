/*
 * Keeps one shared content helper that checks for new more-games content and calls the native
 * enableMoreGamesButton when the helper reports new data. start must run before
 * startMoreGamesModule, and stop ends the helper's service connection.
 */
package com.telvinix;

import android.app.Activity;

import com.welberex.moregames.api.LaunchEnum;
import com.welberex.moregames.api.MoreGamesAction;
import com.welberex.moregames.api.NewContnentHelper;

public class MoreGames {

	private static NewContnentHelper contentHelper = null;
	
	static MoreGamesAction moreGamesCallback = new MoreGamesAction() {

		@Override
		public void processNewData(int newGamesCount, int newLocalizedNews) {
			enableMoreGamesButton();
		}

	};
	
	public static native void enableMoreGamesButton();
	
	public static void start(Activity activity) {
		contentHelper = new NewContnentHelper(activity);
		contentHelper.getModuleUpdates(moreGamesCallback);
	}
	
	public static void startMoreGamesModule() {
		contentHelper.startMoreGamesModule(LaunchEnum.HOT);
	}
	
	public static void stop() {
		if (contentHelper != null) {
			contentHelper.stopServiceConnection();
		}
	}
 
}
