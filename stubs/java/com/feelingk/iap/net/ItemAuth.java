package com.feelingk.iap.net;

/** Stand-in for the T store library's item authorisation record. */
public class ItemAuth {
}
