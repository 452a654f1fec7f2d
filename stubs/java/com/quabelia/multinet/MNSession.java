package com.quabelia.multinet;

/** Stand-in for the QuabeLia SDK's session: no QuabeLia server exists here, so no one logs in. */
public class MNSession {
	public boolean isUserLoggedIn() {
		return false;
	}
}
