package com.sponsorpay.sdk.android.publisher.currency;

/** Stand-in for the SponsorPay SDK's currency listener. */
public interface SPCurrencyServerListener {
	public void onSPCurrencyServerError(CurrencyServerAbstractResponse response);
	public void onSPCurrencyDeltaReceived(CurrencyServerDeltaOfCoinsResponse response);
}
