package com.sponsorpay.sdk.android.publisher;

/** Stand-in for the SponsorPay SDK's server answer: an error code and message when it failed. */
public class AbstractResponse {
	private final String mErrorCode;
	private final String mErrorMessage;

	public AbstractResponse(String errorCode, String errorMessage) {
		mErrorCode = errorCode;
		mErrorMessage = errorMessage;
	}

	public String getErrorCode() {
		return mErrorCode;
	}

	public String getErrorMessage() {
		return mErrorMessage;
	}
}
