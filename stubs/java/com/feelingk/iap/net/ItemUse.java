package com.feelingk.iap.net;

/** Stand-in for the T store library's item use record. */
public class ItemUse {
}
