package com.fortumo.android;

/**
 * Stand-in for the Fortumo SDK's payment request, built by PaymentRequestBuilder.
 */
public final class PaymentRequest {
	final String serviceId;
	final String productName;
	final boolean consumable;

	PaymentRequest(String serviceId, String productName, boolean consumable) {
		this.serviceId = serviceId;
		this.productName = productName;
		this.consumable = consumable;
	}
}
