package com.flurry.android;

/** Stand-in for the Flurry SDK's ad sizes. */
public enum FlurryAdSize {
	BANNER_TOP, BANNER_BOTTOM, FULLSCREEN
}
