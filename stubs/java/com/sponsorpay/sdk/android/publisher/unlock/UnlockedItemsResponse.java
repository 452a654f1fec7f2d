package com.sponsorpay.sdk.android.publisher.unlock;

import com.sponsorpay.sdk.android.publisher.AbstractResponse;

import java.util.Map;

/** Stand-in for the SponsorPay unlock server's answer: the items and whether each is unlocked. */
public class UnlockedItemsResponse extends AbstractResponse {
	public static class Item {
		private final String mId;
		private final boolean mUnlocked;

		public Item(String id, boolean unlocked) {
			mId = id;
			mUnlocked = unlocked;
		}

		public String getId() {
			return mId;
		}

		public boolean isUnlocked() {
			return mUnlocked;
		}
	}

	private final Map<String, Item> mItems;

	/**
	 * Keeps the given map as it is; the publisher here passes a fresh copy.
	 */
	public UnlockedItemsResponse(Map<String, Item> items) {
		super(null, null);
		mItems = items;
	}

	public Map<String, Item> getItems() {
		return mItems;
	}
}
