package com.sponsorpay.sdk.android.publisher.currency;

import com.sponsorpay.sdk.android.publisher.AbstractResponse;

/** Stand-in for the SponsorPay currency server's answer. */
public class CurrencyServerAbstractResponse extends AbstractResponse {
	public CurrencyServerAbstractResponse(String errorCode, String errorMessage) {
		super(errorCode, errorMessage);
	}
}
