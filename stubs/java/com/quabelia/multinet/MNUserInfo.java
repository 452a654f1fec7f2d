package com.quabelia.multinet;

/** Stand-in for the QuabeLia SDK's player record. */
public class MNUserInfo {
	public String userName;
}
