package com.amazon.inapp.purchasing;

/**
 * Stand-in for the Amazon SDK's purchase receipt.
 */
public final class Receipt {
	public enum ItemType {
		CONSUMABLE, ENTITLED, SUBSCRIPTION
	}

	private final String mSku;
	private final ItemType mItemType;

	Receipt(String sku, ItemType itemType) {
		mSku = sku;
		mItemType = itemType;
	}

	public String getSku() {
		return mSku;
	}

	public ItemType getItemType() {
		return mItemType;
	}
}
