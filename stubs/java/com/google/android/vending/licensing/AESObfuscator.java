package com.google.android.vending.licensing;

/**
 * Stand-in for the licensing library's obfuscator of the cached licence answers. The stand-in
 * checker caches no answer, so there is nothing to obfuscate.
 */
public class AESObfuscator {
	public AESObfuscator(byte[] salt, String packageName, String deviceId) {
	}
}
