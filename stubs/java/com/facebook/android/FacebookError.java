package com.facebook.android;

/** Stand-in for the Facebook SDK's server error. */
public class FacebookError extends RuntimeException {
	public FacebookError(String message) {
		super(message);
	}
}
