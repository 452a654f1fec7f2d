package com.quabelia.multinet;

/** Stand-in for the QuabeLia SDK's pop-up notices; the stand-in shows none. */
public class MNDirectPopup {
	public static void init(int actionsMask) {
	}
}
