package com.sponsorpay.sdk.android.publisher.unlock;

import com.sponsorpay.sdk.android.publisher.AbstractResponse;

/** Stand-in for the SponsorPay SDK's unlock listener. */
public interface SPUnlockResponseListener {
	public void onSPUnlockItemsStatusResponseReceived(UnlockedItemsResponse response);
	public void onSPUnlockRequestError(AbstractResponse response);
}
