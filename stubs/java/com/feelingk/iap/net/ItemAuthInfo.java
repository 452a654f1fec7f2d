package com.feelingk.iap.net;

/** Stand-in for the T store library's authorisation answer: the token of an owned item. */
public class ItemAuthInfo {
	public byte[] pToken;
}
