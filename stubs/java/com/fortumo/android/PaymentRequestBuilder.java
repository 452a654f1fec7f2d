package com.fortumo.android;

/**
 * Stand-in for the Fortumo SDK's request builder.
 */
public final class PaymentRequestBuilder {
	private String mServiceId;
	private String mProductName;

	public PaymentRequestBuilder setService(String serviceId, String inAppSecret) {
		mServiceId = serviceId;
		return this;
	}

	/**
	 * Ignores the flag here; the real builder records consumability.
	 */
	public PaymentRequestBuilder setConsumable(boolean consumable) {
		return this;
	}

	public PaymentRequestBuilder setProductName(String productName) {
		mProductName = productName;
		return this;
	}

	public PaymentRequest build() {
		return new PaymentRequest(mServiceId, mProductName);
	}
}
