package com.quabelia.multinet;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.quabelia.multinet.providers.MNVItemsProvider;
import com.quabelia.multinet.providers.MNVShopProvider;

/**
 * Stand-in for the QuabeLia SDK's entry point: the session and the two shop providers.
 */
public class MNDirect {
	private static MNSession sSession;
	private static MNVItemsProvider sItems;
	private static MNVShopProvider sShop;

	/**
	 * Secret and handler are ignored here; the real SDK reports session changes to the handler.
	 */
	public static void init(int gameId, String secret, MNDirectEventHandlerAbstract handler, Activity activity) {
		Log.i("QuabeLiaStandIn", "init game " + gameId);
		sSession = new MNSession();
		sItems = new MNVItemsProvider();
		sShop = new MNVShopProvider(activity);
	}

	public static void handleApplicationIntent(Intent intent) {
	}

	public static MNSession getSession() {
		return sSession;
	}

	public static MNVItemsProvider getVItemsProvider() {
		return sItems;
	}

	public static MNVShopProvider getVShopProvider() {
		return sShop;
	}
}
