package com.quabelia.multinet.providers;

/** Stand-in for the QuabeLia SDK's virtual items list and its transaction ids. */
public class MNVItemsProvider {
	private boolean mListUpdated;
	private long mLastTransactionId;

	public boolean isGameVItemsListNeedUpdate() {
		return !mListUpdated;
	}

	public void doGameVItemsListUpdate() {
		mListUpdated = true;
	}

	public long getNewClientTransactionId() {
		return ++mLastTransactionId;
	}
}
