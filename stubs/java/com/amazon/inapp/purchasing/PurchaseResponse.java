package com.amazon.inapp.purchasing;

/**
 * Stand-in for the Amazon SDK's answer to a purchase request.
 */
public final class PurchaseResponse {
	public enum PurchaseRequestStatus {
		SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_ENTITLED
	}

	private final String mRequestId;
	private final PurchaseRequestStatus mStatus;
	private final Receipt mReceipt;

	PurchaseResponse(String requestId, PurchaseRequestStatus status, Receipt receipt) {
		mRequestId = requestId;
		mStatus = status;
		mReceipt = receipt;
	}

	public String getRequestId() {
		return mRequestId;
	}

	public PurchaseRequestStatus getPurchaseRequestStatus() {
		return mStatus;
	}

	public Receipt getReceipt() {
		return mReceipt;
	}
}
