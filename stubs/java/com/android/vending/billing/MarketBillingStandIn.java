package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Android Market app's billing service, handed to the app's bindService by the
 * host. It keeps the orders it was asked for and answers through the Market's broadcasts. The user
 * cancels every checkout unless a test's own call to setUserPays(true) says otherwise.
 */
public class MarketBillingStandIn extends IMarketBillingService.Stub {
	private static final String TAG = "MarketStandIn";
	private static final int RESULT_OK = 0;
	private static final int PURCHASED = 0;
	private static final int CANCELED = 1;
	private static final int REFUNDED = 2;

	private static boolean sUserPays;

	private final Context mContext;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/** notification id to { product id, purchase state } */
	private final Map<String, Object[]> mOrders = new LinkedHashMap<String, Object[]>();
	private long mNextId = 1;

	public MarketBillingStandIn(Context context) {
		mContext = context;
	}

	public static void setUserPays(boolean pays) {
		sUserPays = pays;
	}

	/** The Market's refund of a paid order, reported by the next restore. */
	public void refund(String productId) {
		for (Object[] order : mOrders.values()) {
			if (order[0].equals(productId) && (Integer) order[1] == PURCHASED) {
				order[1] = REFUNDED;
			}
		}
	}

	public Bundle sendBillingRequest(Bundle request) {
		String method = request.getString("BILLING_REQUEST");
		Log.i(TAG, method + " " + request.getString("ITEM_ID", ""));
		Bundle response = new Bundle();
		response.putInt("RESPONSE_CODE", RESULT_OK);
		if ("CHECK_BILLING_SUPPORTED".equals(method)) {
			return response;
		}
		final long requestId = mNextId++;
		response.putLong("REQUEST_ID", requestId);
		if ("REQUEST_PURCHASE".equals(method)) {
			final String notifyId = "n" + requestId;
			// The outcome is fixed at request time from setUserPays, with no checkout shown; the
			// Market waits for the user's choice before it notifies.
			mOrders.put(notifyId, new Object[] { request.getString("ITEM_ID"), sUserPays ? PURCHASED : CANCELED });
			Intent checkout = new Intent("android.intent.action.VIEW").setPackage("com.android.vending");
			response.putParcelable("PURCHASE_INTENT",
					PendingIntent.getActivity(mContext, (int) requestId, checkout, PendingIntent.FLAG_IMMUTABLE));
			answer(requestId);
			broadcast(new Intent("com.android.vending.billing.IN_APP_NOTIFY").putExtra("notification_id", notifyId));
		} else if ("GET_PURCHASE_INFORMATION".equals(method)) {
			stateChanged(request.getLong("NONCE"), request.getStringArray("NOTIFY_IDS"), false);
			answer(requestId);
		} else if ("RESTORE_TRANSACTIONS".equals(method)) {
			stateChanged(request.getLong("NONCE"), mOrders.keySet().toArray(new String[0]), true);
			answer(requestId);
		} else if ("CONFIRM_NOTIFICATIONS".equals(method)) {
			for (String id : request.getStringArray("NOTIFY_IDS")) {
				mOrders.remove(id);
			}
		}
		return response;
	}

	private void stateChanged(long nonce, String[] notifyIds, boolean restore) {
		JSONArray orders = new JSONArray();
		try {
			for (String id : notifyIds) {
				Object[] order = mOrders.get(id);
				if (order != null && (!restore || (Integer) order[1] != CANCELED)) {
					orders.put(new JSONObject().put("notificationId", id).put("productId", order[0])
							.put("purchaseState", order[1]));
				}
			}
			String signedData = new JSONObject().put("nonce", nonce).put("orders", orders).toString();
			// The signature is empty here, while the Market signs this JSON with the app's licence
			// key.
			broadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
					.putExtra("inapp_signed_data", signedData).putExtra("inapp_signature", ""));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private void answer(long requestId) {
		broadcast(new Intent("com.android.vending.billing.RESPONSE_CODE")
				.putExtra("request_id", requestId).putExtra("response_code", RESULT_OK));
	}

	private void broadcast(final Intent intent) {
		mHandler.post(new Runnable() {
			public void run() {
				mContext.sendBroadcast(intent.setPackage(mContext.getPackageName()));
			}
		});
	}
}
