package com.welberex.WeirdParkBrokenTune.Partners;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
