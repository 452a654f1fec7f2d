package com.telvinix.flurry;

/**
 * One rewarded install from the Flurry rewards API.
 */
public class FlurryReward {
	/**
	 * The install time is kept as the rewards API sent it, with no unit conversion.
	 */
	private final long mInstallTime;

	public FlurryReward(long installTime) {
		mInstallTime = installTime;
	}

	public long getInstallTime() {
		return mInstallTime;
	}
}
