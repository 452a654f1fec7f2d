package com.fortumo.android;

/**
 * Stand-in for the Fortumo SDK's payment answer.
 */
public final class PaymentResponse {
	public static final int CANCELED = 0;
	public static final int FAILED = 1;
	public static final int PENDING = 2;
	public static final int BILLED = 3;

	PaymentResponse() {
	}
}
