package com.quabelia.multinet;

import android.util.Log;

/** Stand-in for the QuabeLia SDK's dashboard button: its place and whether it shows. */
public class MNDirectButton {
	private static int sLocation;

	public static void initWithLocation(int gravity) {
		sLocation = gravity;
	}

	public static void show() {
		Log.i("QuabeLiaStandIn", "button shown at " + sLocation);
	}

	public static void hide() {
		Log.i("QuabeLiaStandIn", "button hidden");
	}
}
