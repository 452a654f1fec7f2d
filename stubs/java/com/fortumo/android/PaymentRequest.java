package com.fortumo.android;

/**
 * Stand-in for the Fortumo SDK's payment request, built by PaymentRequestBuilder.
 */
public final class PaymentRequest {
	final String serviceId;
	final String productName;

	PaymentRequest(String serviceId, String productName) {
		this.serviceId = serviceId;
		this.productName = productName;
	}
}
