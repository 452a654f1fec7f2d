package com.google.android.vending.licensing;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the licensing library's expansion-file policy: it holds the expansion files that a
 * licensed answer lists. The stand-in checker always refuses, so the lists stay empty.
 */
public class APKExpansionPolicy {
	private final List<String> mUrls = new ArrayList<String>();
	private final List<String> mFileNames = new ArrayList<String>();
	private final List<Long> mFileSizes = new ArrayList<Long>();

	/**
	 * Ignores its arguments and loads no stored answer, unlike the library's policy.
	 */
	public APKExpansionPolicy(Context context, AESObfuscator obfuscator) {
	}

	public void resetPolicy() {
		mUrls.clear();
		mFileNames.clear();
		mFileSizes.clear();
	}

	public int getExpansionURLCount() {
		return mUrls.size();
	}

	public String getExpansionURL(int index) {
		return index < mUrls.size() ? mUrls.get(index) : null;
	}

	public String getExpansionFileName(int index) {
		return index < mFileNames.size() ? mFileNames.get(index) : null;
	}

	public long getExpansionFileSize(int index) {
		return index < mFileSizes.size() ? mFileSizes.get(index) : -1;
	}
}
