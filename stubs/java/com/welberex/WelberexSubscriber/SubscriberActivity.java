package com.welberex.WelberexSubscriber;

import android.app.Activity;
import android.content.Intent;

/**
 * Stand-in for the maker's newsletter subscriber module, which can't be had: subscribe opens its
 * screen for the game; the screen itself is not rebuilt.
 */
public class SubscriberActivity extends Activity {
	public static void subscribe(Activity activity, String gameName) {
		activity.startActivity(new Intent(activity, SubscriberActivity.class).putExtra("game", gameName));
	}
}
