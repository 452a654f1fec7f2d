/*
 * Routes the three Market billing broadcast actions, matched by action string, to the static
 * InAppBilling. Broadcasts that arrive while it is null are dropped, and so is any other action.
 */
package com.telvinix.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the Market's billing broadcasts and hands them to the InAppBilling that started.
 */
public class BillingReceiver extends BroadcastReceiver {
	static InAppBilling billing;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (billing == null) {
			return;
		}
		String action = intent.getAction();
		if ("com.android.vending.billing.IN_APP_NOTIFY".equals(action)) {
			billing.onInAppNotify(intent.getStringExtra("notification_id"));
		} else if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) {
			// Missing extras read as -1, both for the request id and for the response code.
			billing.onResponseCode(intent.getLongExtra("request_id", -1), intent.getIntExtra("response_code", -1));
		} else if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) {
			billing.onPurchaseStateChanged(intent.getStringExtra("inapp_signed_data"),
					intent.getStringExtra("inapp_signature"));
		}
	}
}
