package com.google.android.vending.licensing;

/**
 * Stand-in for the licensing library's obfuscator of the cached licence answers. The stand-in
 * checker caches no answer, so it only keeps what it is given.
 */
public class AESObfuscator {
	private final byte[] mSalt;
	private final String mPackageName;
	private final String mDeviceId;

	public AESObfuscator(byte[] salt, String packageName, String deviceId) {
		mSalt = salt;
		mPackageName = packageName;
		mDeviceId = deviceId;
	}
}
