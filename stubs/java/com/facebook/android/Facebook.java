package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for the Facebook SDK (a sign-in service, not rebuilt here). authorize starts the
 * Facebook app's login for a result; authorizeCallback takes that result: an access token and its
 * lifetime in seconds complete the login, anything else cancels it. request posts nothing: it logs
 * the call and answers the id the post would get, for a valid session only.
 */
public class Facebook {
	public static final int DEFAULT_AUTH_ACTIVITY_CODE = 32665;
	private static final String TAG = "FacebookStandIn";

	private final String mAppId;
	private String mAccessToken;
	private long mAccessExpires;
	private DialogListener mAuthListener;

	public interface DialogListener {
		public void onComplete(Bundle values);
		public void onFacebookError(FacebookError e);
		public void onError(DialogError e);
		public void onCancel();
	}

	public Facebook(String appId) {
		mAppId = appId;
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		mAuthListener = listener;
		Intent login = new Intent().setClassName("com.facebook.katana", "com.facebook.katana.ProxyAuth")
				.putExtra("client_id", mAppId).putExtra("scope", String.join(",", permissions));
		activity.startActivityForResult(login, DEFAULT_AUTH_ACTIVITY_CODE);
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		if (requestCode != DEFAULT_AUTH_ACTIVITY_CODE || mAuthListener == null) {
			return;
		}
		DialogListener listener = mAuthListener;
		mAuthListener = null;
		String token = data == null ? null : data.getStringExtra("access_token");
		if (resultCode == Activity.RESULT_OK && token != null) {
			setAccessToken(token);
			setAccessExpires(System.currentTimeMillis() + 1000L * Long.parseLong(data.getStringExtra("expires_in")));
			listener.onComplete(data.getExtras());
		} else {
			listener.onCancel();
		}
	}

	public boolean isSessionValid() {
		return mAccessToken != null && (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public long getAccessExpires() {
		return mAccessExpires;
	}

	public void setAccessToken(String token) {
		mAccessToken = token;
	}

	public void setAccessExpires(long time) {
		mAccessExpires = time;
	}

	/**
	 * Sends nothing: it logs and answers a made-up id, where the SDK makes a Graph API HTTP call.
	 */
	public String request(String graphPath, Bundle parameters, String httpMethod) {
		if (!isSessionValid()) {
			throw new FacebookError("no valid session");
		}
		Log.i(TAG, httpMethod + " " + graphPath + " " + parameters.getString("message"));
		return "{\"id\":\"" + Integer.toHexString((graphPath + parameters.getString("message")).hashCode()) + "\"}";
	}
}
