package com.telvinix;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens a package's page in the market app.
 */
public class GoogleMarketAppDetails {
	private final Activity mActivity;
	private final String mPackageName;

	public GoogleMarketAppDetails(Activity activity, String packageName) {
		mActivity = activity;
		mPackageName = packageName;
	}

	public void execute() {
		// The package name is appended as is, so it must be a bare package id with nothing to
		// encode.
		mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mPackageName)));
	}
}
