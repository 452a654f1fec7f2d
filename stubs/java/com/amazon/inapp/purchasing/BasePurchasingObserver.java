package com.amazon.inapp.purchasing;

import android.content.Context;

/**
 * Stand-in for the Amazon in-app purchasing SDK: the observer that PurchasingManager answers.
 */
public abstract class BasePurchasingObserver {
	public BasePurchasingObserver(Context context) {
	}

	public void onSdkAvailable(boolean isTestMode) {
	}

	public void onPurchaseResponse(PurchaseResponse response) {
	}

	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
	}
}
