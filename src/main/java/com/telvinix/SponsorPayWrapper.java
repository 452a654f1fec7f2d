/*
 * Bridges a native layer to the SponsorPay SDK through static methods. start registers the
 * advertiser and records the activity; after that, the offer-wall, currency and unlock-status
 * calls use that activity's context and the device's ANDROID_ID as the user id. Results flow back
 * through native callbacks: onCurrencyRecieved for coin deltas, and onCheckComplete or
 * onCheckError for unlock checks. Unlocked item ids are stored as "1" in the default shared
 * preferences, so isOfferInstalled can answer without a request. An AtomicBoolean blocks a second
 * wall while one is open; a successful launch sets it, and onOfferWallClosed, also reached from
 * onResume, clears it.
 */
package com.telvinix;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.sponsorpay.sdk.android.advertiser.SponsorPayAdvertiser;
import com.sponsorpay.sdk.android.publisher.AbstractResponse;
import com.sponsorpay.sdk.android.publisher.SponsorPayPublisher;
import com.sponsorpay.sdk.android.publisher.currency.CurrencyServerAbstractResponse;
import com.sponsorpay.sdk.android.publisher.currency.CurrencyServerDeltaOfCoinsResponse;
import com.sponsorpay.sdk.android.publisher.currency.SPCurrencyServerListener;
import com.sponsorpay.sdk.android.publisher.unlock.SPUnlockResponseListener;
import com.sponsorpay.sdk.android.publisher.unlock.UnlockedItemsResponse;
import com.telvinix.diag.Log;

import java.util.concurrent.atomic.AtomicBoolean;

public final class SponsorPayWrapper {
	private static final String LOG_TAG = "TelvinixSponsorPayWrapper";
	/**
	 * True from a successful launch of either offer wall until onOfferWallClosed runs; both open
	 * methods refuse to launch while it is set.
	 */
	private static final AtomicBoolean sIsOfferWallOpen = new AtomicBoolean(false);	
	/**
	 * Set to true by openCurrencyOfferWall and to false by openOfferWall.
	 */
	private static boolean sCurrencyOfferWallOpen = false;
	/**
	 * Non-null once start has run; the guards in this class use it as the started flag, and the
	 * preference helpers and getUserID dereference it.
	 */
	private static Activity sMainActivity;
	private static SponsorPayWrapper instance = new SponsorPayWrapper();
	/**
	 * Lock shared by setPreferenceValue and getPreferenceValue, so a read and a write of the
	 * default preferences do not interleave.
	 */
	private static Object sPreferenceMutex = new Object();
	/**
	 * Counts onResume calls made after start; only the first of them can trigger the startup
	 * delay.
	 */
	private static int mResumeCount = 0;
	
	private static final String KEY_NEED_INSTALL_OFFER = "NeedInstallOffer";
	private static final String KEY_TRANSACTION_ID = "TransactionId";
	private static String sAppId;
	/**
	 * Passed to requestUnlockItemsStatus; start sets it, and each openCurrencyOfferWall call
	 * replaces it.
	 */
	private static String sSecurityToken;

	/**
	 * Only the first call takes effect; later calls keep the original activity and token and just
	 * log.
	 */
	public static void start (Activity aMainActivity, String aSecurityToken) {
		if (sMainActivity != null) {
			Log.d (LOG_TAG, "SponsorPay already started");
		}

		else {
			SponsorPayAdvertiser.register (aMainActivity.getApplicationContext());
			sMainActivity = aMainActivity;			
			sSecurityToken = aSecurityToken;		
			Log.d (LOG_TAG, "SponsorPay started successfully!");
		}
	}

	/**
	 * Checks the unlock status of all items with no item to match, so onCheckComplete receives
	 * false and a request error calls no native callback; unlocked items are still stored. Unlike
	 * checkOfferInstall(String), it has no started guard.
	 */
	public static void restoreTransactions() {
		instance.checkOfferInstall(null, getUserID());
	}	

	/**
	 * Asks the currency server for the coins earned since the last request and hands the delta,
	 * with the given id and name, to the native onCurrencyRecieved; server errors are only logged.
	 */
	public static void requestCurrency (final String aItemResId, final String aItemName) {
		SPCurrencyServerListener requestListener = new SPCurrencyServerListener() {   
			
			@Override
			public void onSPCurrencyServerError (CurrencyServerAbstractResponse aResponse) {
				Log.e (LOG_TAG, "Error has occured. "+"Code:  "+aResponse.getErrorCode()+". Message: "+aResponse.getErrorMessage());
			}

			@Override
			public void onSPCurrencyDeltaReceived (CurrencyServerDeltaOfCoinsResponse aResponse) {
				double deltaOfCoins = aResponse.getDeltaOfCoins();

				onCurrencyRecieved (aItemResId, aItemName, deltaOfCoins);
			}
		};
		
		// A RuntimeException from the request is swallowed, including the one thrown when start
		// has not run and sMainActivity is null.
		try {
			Log.i (LOG_TAG, "Request. Id: "+aItemResId+". Name: "+aItemName);
			SponsorPayPublisher.requestNewCoins (sMainActivity.getApplicationContext(), getUserID(), requestListener, null, aItemName, aItemResId);
		}
		catch (RuntimeException e) {
			
		}
	}
	
	
	public static native void onCurrencyRecieved (String aItemId, String aItemName, double aCoins);

	/**
	 * onResume also calls this, so returning to the activity clears the open flag.
	 */
	public static void onOfferWallClosed() {
		Log.d(LOG_TAG,"Offerwall closed!");		
		sIsOfferWallOpen.set (false);											
	}

	
	/**
	 * Launches the unlock offer wall for one item with request code 0xff (255). The flag is set
	 * only after startActivityForResult returns, so a launch that throws leaves it clear.
	 */
	public static void openOfferWall (String aItemResId, String aItemName) {
		if (sMainActivity == null) {
			Log.w (LOG_TAG, "openOfferWall(): SponsorPay does not started");
			return;
		}

		else if (isOfferWallOpen()) {
			Log.w (LOG_TAG, "OfferWall already open");
			return;
		}

		else {
			try {			
				Intent intent = SponsorPayPublisher.getIntentForUnlockOfferWallActivity (sMainActivity, getUserID(), aItemResId, aItemName);
				sMainActivity.startActivityForResult (intent, 0xff);
				SponsorPayWrapper.sIsOfferWallOpen.set (true);
				SponsorPayWrapper.sCurrencyOfferWallOpen = false;
			} catch (Throwable e) {
				Log.e (LOG_TAG, "openOfferWall(): can't get intent: " + e.getMessage());
			}						
		}
	}


	public static boolean isOfferWallOpen() {
		return sIsOfferWallOpen.get();
	}

	/**
	 * The native result is onCheckComplete(true) only when this exact item id is reported
	 * unlocked.
	 */
	public static void checkOfferInstall (String aItemResId) {
		if (sMainActivity == null) {
			Log.w (LOG_TAG, "openOfferWall(): SponsorPay does not started");
			return;
		}
		
		instance.checkOfferInstall (aItemResId, getUserID());		
	}

	/**
	 * The app id and token are stored before the launch, so the new token is used by later unlock
	 * checks even if the launch throws.
	 */
	public static void openCurrencyOfferWall (String aAppId, String aSecurityToken) {
		if (sMainActivity == null) {
			Log.w (LOG_TAG, "openOfferWall(): SponsorPay does not started");
			return;
		}

		else if (isOfferWallOpen()) {
			Log.w (LOG_TAG, "OfferWall already open");
			return;
		}

		else {
			try {
				sAppId = aAppId;
				sSecurityToken = aSecurityToken;				
				Intent intent = SponsorPayPublisher.getIntentForOfferWallActivity (sMainActivity, getUserID(), true, aAppId);
				sMainActivity.startActivityForResult (intent, 0xff);
				SponsorPayWrapper.sIsOfferWallOpen.set (true);
				SponsorPayWrapper.sCurrencyOfferWallOpen = true;
			} catch (Throwable e) {
				Log.e (LOG_TAG, "openOfferWall(): can't get intent: " + e.getMessage());
			}
		}
	}

	/**
	 * Reads the value written by the unlock checker; an id that was never reported unlocked reads
	 * as "" and gives false.
	 */
	public static boolean isOfferInstalled (String aItemResId) {
		return SponsorPayWrapper.getPreferenceValue (aItemResId).equals("1");
	}

	public static boolean isNeedInstallOffer () {
		return getPreferenceValue(KEY_NEED_INSTALL_OFFER).equals("1");
	}	

	/**
	 * Stored as the string "1" or "0", matching what isNeedInstallOffer compares against.
	 */
	public static void setNeedInstallOffer (boolean aValue) {
		setPreferenceValue(KEY_NEED_INSTALL_OFFER, aValue ? "1" : "0");
	}


	private native void onCheckComplete (boolean item_checked);
	private native void onCheckError ();

	/**
	 * Non-static inner class, so its handlers can call the enclosing instance's native callbacks.
	 */
	final class OfferInstallChecker implements SPUnlockResponseListener {
		String mCheckedItem;
		public OfferInstallChecker (String aCheckedItemId) {
			mCheckedItem = aCheckedItemId;
		}

		/**
		 * Leaves mCheckedItem null, so no item matches and request errors are not reported.
		 */
		public OfferInstallChecker() {
		}


		@Override
		public void onSPUnlockItemsStatusResponseReceived (UnlockedItemsResponse aResponse) {
			boolean item_checked = false;			
			// Every unlocked item is stored, not just the checked one, so a single response
			// updates isOfferInstalled for all items.
			for (UnlockedItemsResponse.Item item : aResponse.getItems().values()) {
				if (item.isUnlocked()) {
					setPreferenceValue (item.getId(), "1");
					if (item.getId().equals(mCheckedItem)) {
						item_checked = true;
					}
				}
			}
			onCheckComplete (item_checked);
		}

		@Override
		public void onSPUnlockRequestError (AbstractResponse aResponse) {
			// Errors reach native code only for a check of a specific item.
			if (mCheckedItem != null) {
				onCheckError ();
			}
		}
	}

	private void checkOfferInstall (String aCheckedItemId, String aUserId) {
		SponsorPayPublisher.requestUnlockItemsStatus (sMainActivity.getApplicationContext(), aUserId, new OfferInstallChecker(aCheckedItemId), sSecurityToken);
	}


	/**
	 * commit writes synchronously and returns whether the write succeeded.
	 */
	private static boolean setPreferenceValue (String aPrefernce, String aValue) {
		synchronized (sPreferenceMutex) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences (sMainActivity.getApplicationContext());
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(aPrefernce, aValue);		
			return editor.commit();
		}
	}

	/**
	 * A missing key reads as "", which every caller treats as not set.
	 */
	private static String getPreferenceValue (String aPrefernce) {
		synchronized (sPreferenceMutex) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences (sMainActivity.getApplicationContext());
			return prefs.getString(aPrefernce, "");
		}
	}

	private static String getUserID () {		
		return Settings.Secure.getString(sMainActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static void onResume(Activity mainActivity) {
		if (sMainActivity != null)
		{
			// The post-increment lets only the first resume after start qualify; on API 8 (Froyo)
			// or lower, that call blocks the calling thread for 5000 ms before the flag is
			// cleared.
			if ((mResumeCount++ == 0) && (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO)) {
			   	try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
				}
			}
			onOfferWallClosed();
		}
	}	
}
