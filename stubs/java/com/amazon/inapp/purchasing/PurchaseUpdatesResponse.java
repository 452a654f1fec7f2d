package com.amazon.inapp.purchasing;

import java.util.Set;

/**
 * Stand-in for the Amazon SDK's answer to an updates request.
 */
public final class PurchaseUpdatesResponse {
	public enum PurchaseUpdatesRequestStatus {
		SUCCESSFUL, FAILED
	}

	private final Set<Receipt> mReceipts;
	private final Set<String> mRevokedSkus;
	private final Offset mOffset;

	PurchaseUpdatesResponse(Set<Receipt> receipts, Set<String> revokedSkus, Offset offset) {
		mReceipts = receipts;
		mRevokedSkus = revokedSkus;
		mOffset = offset;
	}

	/**
	 * Fixed here: the Amazon SDK can report FAILED and an isMore of true.
	 */
	public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus() {
		return PurchaseUpdatesRequestStatus.SUCCESSFUL;
	}

	public Set<Receipt> getReceipts() {
		return mReceipts;
	}

	public Set<String> getRevokedSkus() {
		return mRevokedSkus;
	}

	public Offset getOffset() {
		return mOffset;
	}

	public boolean isMore() {
		return false;
	}
}
