package com.sponsorpay.sdk.android.publisher.currency;

/** Stand-in for the SponsorPay currency server's answer: coins earned since the last request. */
public class CurrencyServerDeltaOfCoinsResponse extends CurrencyServerAbstractResponse {
	private final double mDeltaOfCoins;

	public CurrencyServerDeltaOfCoinsResponse(double deltaOfCoins) {
		super(null, null);
		mDeltaOfCoins = deltaOfCoins;
	}

	public double getDeltaOfCoins() {
		return mDeltaOfCoins;
	}
}
