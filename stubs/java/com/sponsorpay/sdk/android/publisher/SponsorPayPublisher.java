package com.sponsorpay.sdk.android.publisher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.sponsorpay.sdk.android.publisher.currency.CurrencyServerAbstractResponse;
import com.sponsorpay.sdk.android.publisher.currency.CurrencyServerDeltaOfCoinsResponse;
import com.sponsorpay.sdk.android.publisher.currency.SPCurrencyServerListener;
import com.sponsorpay.sdk.android.publisher.unlock.SPUnlockResponseListener;
import com.sponsorpay.sdk.android.publisher.unlock.UnlockedItemsResponse;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the SponsorPay publisher SDK and its servers. No offers exist here: a user earns
 * coins or unlocks items only through a test's own call to earn or unlock. The currency server
 * answers the coins earned since the user's last request; requests without a security token are
 * refused. Answers come on the main thread.
 */
public final class SponsorPayPublisher {
	private static final String TAG = "SponsorPayStandIn";
	public static final String OFFER_WALL = "com.sponsorpay.sdk.android.OFFER_WALL";

	private static final Handler sHandler = new Handler(Looper.getMainLooper());
	private static final Map<String, Double> sEarned = new HashMap<String, Double>();
	private static final Map<String, Double> sPaidOut = new HashMap<String, Double>();
	private static final Map<String, UnlockedItemsResponse.Item> sUnlocked = new LinkedHashMap<String, UnlockedItemsResponse.Item>();

	public static void earn(String userId, double coins) {
		sEarned.put(userId, balance(sEarned, userId) + coins);
	}

	public static void unlock(String itemId) {
		sUnlocked.put(itemId, new UnlockedItemsResponse.Item(itemId, true));
	}

	private static double balance(Map<String, Double> map, String userId) {
		Double value = map.get(userId);
		return value == null ? 0 : value;
	}

	/**
	 * Context, transactionId and appId are ignored here; the real SDK sends them to the currency
	 * server.
	 */
	public static void requestNewCoins(Context context, final String userId, final SPCurrencyServerListener listener,
			String transactionId, final String securityToken, String appId) {
		Log.i(TAG, "coins asked for " + userId);
		if (listener == null) {
			return;
		}
		sHandler.post(new Runnable() {
			public void run() {
				if (userId == null || securityToken == null) {
					listener.onSPCurrencyServerError(new CurrencyServerAbstractResponse("ERROR_INVALID_REQUEST", "no user or security token"));
					return;
				}
				// Pays out what was earned since the last request and then records it as paid:
				// earn("u", 5) and a request give 5, and the next request gives 0.
				double delta = balance(sEarned, userId) - balance(sPaidOut, userId);
				sPaidOut.put(userId, balance(sEarned, userId));
				listener.onSPCurrencyDeltaReceived(new CurrencyServerDeltaOfCoinsResponse(delta));
			}
		});
	}

	public static void requestUnlockItemsStatus(Context context, String userId, final SPUnlockResponseListener listener,
			final String securityToken) {
		Log.i(TAG, "unlock status asked for " + userId);
		sHandler.post(new Runnable() {
			public void run() {
				if (securityToken == null) {
					listener.onSPUnlockRequestError(new AbstractResponse("ERROR_INVALID_REQUEST", "no security token"));
				} else {
					// Sends a copy, so unlock calls made later don't change an answer already
					// given.
					listener.onSPUnlockItemsStatusResponseReceived(
							new UnlockedItemsResponse(new LinkedHashMap<String, UnlockedItemsResponse.Item>(sUnlocked)));
				}
			}
		});
	}

	public static Intent getIntentForUnlockOfferWallActivity(Activity activity, String userId, String itemId, String itemName) {
		return new Intent(OFFER_WALL).putExtra("user", userId).putExtra("unlock_item", itemId).putExtra("unlock_item_name", itemName);
	}

	public static Intent getIntentForOfferWallActivity(Activity activity, String userId, boolean shouldStayOpen, String appId) {
		return new Intent(OFFER_WALL).putExtra("user", userId).putExtra("stay_open", shouldStayOpen).putExtra("app_id", appId);
	}
}
