package com.sponsorpay.sdk.android.publisher;

import android.content.Context;
import android.os.Handler;

import com.sponsorpay.sdk.android.publisher.currency.SPDeltaCurrencyServerListener;

/**
 * Implementation of polling methods for Sponsorpay plugin. Instances of this class are used for
 * fetching the user balance.
 * 
 */
public class VCSPoller {

	/**
	 * Polling intervals in seconds
	 */
	public static final short TIME_TO_WAIT[] = { 15, 15, 30, 30, 30, 60, 60,
			60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 300 };

	/**
	 * Field to store the transaction ID of a given request.
	 */
	private String mTransactionId;

	/**
	 * Field to store the security token.
	 */
	private String mSecurityToken;

	/**
	 * Field to store the application identifier for the request.
	 */
	private String mOverridingAppId;

	/**
	 * Hold the instance for Handler to use for postDelayed(Runnable, long),
	 * removeCallbacksAndMessages(Object) and post(Runnable).
	 */
	private Handler mHandler = new Handler();

	/**
	 * Field to store application context reference
	 */
	private Context mApplicationContext;

	/**
	 * Field to store the user ID
	 */
	private String mUserId;

	/**
	 * Field to store the request listener
	 */
	private SPDeltaCurrencyServerListener mRequestListener;

	/**
	 * Status flag. Tells the application if there is a Poller running
	 */
	private boolean mIsRunning = false;

	/**
	 * The waiting time index
	 */
	private int mTimeIndex = 0;

	/*
	 * A Singleton-like access. The instance is created when the class is
	 * loaded to memory
	 */
	public static final VCSPoller INSTANCE = new VCSPoller();

	// hidden constructor
	private VCSPoller() {
	}

	/**
	 * Starts the poller if and only if there's no other poller running. If a
	 * poller is already running, then this method is a NO-OP.
	 * 
	 * Assertions are made here just to ensure that there's no error at
	 * parameters that limit correct functioning of the plugin.
	 * 
	 * @param context
	 *            The current application context
	 * @param userId
	 *            The current user ID.
	 * @param requestListener
	 *            Any implementation of SPDeltaCurrencyServerListener that will
	 *            handle the changes in the coins number.
	 */
	public void startPoller(Context context, String userId,
			SPDeltaCurrencyServerListener requestListener,
			String transactionId, String securityToken, String overridingAppId) {
		// Only the first call while stopped takes effect; later calls keep the listener and ids
		// already stored, even if they differ.
		if (!isRunning()) {
			// Assertions are usually disabled at runtime on Android, so null arguments are not
			// rejected here; transactionId and overridingAppId may be null.
			assert (context != null && userId != null
					&& requestListener != null && securityToken != null);

			mApplicationContext = context;
			mUserId = userId;
			mRequestListener = requestListener;

			mTransactionId = transactionId;
			mSecurityToken = securityToken;
			mOverridingAppId = overridingAppId;

			// Starts at the last interval, so the first request runs at once and each later one
			// waits 300 seconds until resetPollerTime is called.
			mTimeIndex = TIME_TO_WAIT.length - 1;
			mIsRunning = true;
			startRunnable();
		}
	}

	/**
	 * Starts the current runnable instance
	 */
	private void startRunnable() {
		// Runs the first request right away on the handler's thread, which is the thread that
		// loaded this class, since the handler is built there.
		mHandler.post(new PollerRunnable());
	}

	/**
	 * Cancels the poller execution
	 */
	public void stopPoller() {
		if (isRunning()) {
			/*
			 * We set the flag to false in order to stop it from running. This
			 * flag is checked at the Runnable. If it's set to false in the
			 * meanwhile, then the poller will not run again
			 */
			mIsRunning = false;
			// Drops every pending run so a stop and restart cannot leave two polling chains alive.
			mHandler.removeCallbacksAndMessages(null);

			mApplicationContext = null;
			mUserId = null;
			mRequestListener = null;

			mTransactionId = null;
			mSecurityToken = null;
			mOverridingAppId = null;
		}
	}

	/**
	 * Restarts the waiting time to minimum. This call does nothing at all if
	 * the poller is stopped.
	 */
	public void resetPollerTime() {
		if (isRunning()) {
			// Index 0 is never used as a delay, because the runnable increments before waiting;
			// after a reset the first wait is the second entry, 15 seconds.
			mTimeIndex = 0;
			mHandler.removeCallbacksAndMessages(null);

			startRunnable();
		}
	}

	/**
	 * Checks whether the polling process is running
	 * 
	 * @return true - if the polling process was started, false otherwise.
	 */
	public boolean isRunning() {
		return mIsRunning;
	}

	/**
	 * Private class. A simple Runnable that controls time between each fetch.
	 * 
	 */
	private class PollerRunnable implements Runnable {
		@Override
		public void run() {

			// Runs even if stopPoller cleared the fields after this run was queued, so it may be
			// called with null arguments.
			SponsorPayPublisher.requestNewCoins(mApplicationContext, mUserId,
					mRequestListener, mTransactionId, mSecurityToken,
					mOverridingAppId);

			// if the poller is stopped, then it won't be called again
			if (mIsRunning) {
				// The index stops at the last entry, so polling settles at 300 seconds and never
				// goes past the array.
				if (mTimeIndex < TIME_TO_WAIT.length - 1) {
					mTimeIndex++;
				}
				// Values are seconds; for example, index 5 gives 60 * 1000 = 60000 ms.
				mHandler.postDelayed(new PollerRunnable(),
						TIME_TO_WAIT[mTimeIndex] * 1000);
			}
		}
	}
}
