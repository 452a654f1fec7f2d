/*
 * Static entry point for an in-app purchase flow. init stores the activity, callback and product
 * id and configures TStoreActivity, and start then posts a launch of that activity on the main
 * thread. The shared listener reacts to the library's results: a completed purchase is reported to
 * native code and saved as a true flag under the product id in private SharedPreferences, which
 * isPurchased reads back. Cancel and dismiss results show the cancel dialog, and a dialog error
 * closes the activity.
 */
package com.telvinix.tstore;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.feelingk.iap.IAPLib;
import com.feelingk.iap.net.ItemAuth;
import com.feelingk.iap.net.ItemAuthInfo;
import com.feelingk.iap.net.ItemUse;
import com.telvinix.PostCallback;
import com.telvinix.diag.Log;

public class TStore {
	private static final String TAG = "TStore";
	private static final String PURCHASINGSTATES = "PurchasingStates";

	private static Activity sActivity = null;
	private static PostCallback sCallback = null;
	private static String sPid = null;

	/**
	 * Must run before start or isPurchased, which both read sActivity. An empty or null pid is
	 * stored here but not passed to TStoreActivity.
	 */
	public static void init(
			String aid, String pid, Activity activity,
			PostCallback callback, String purchase_title, String purchase_message, String cancel_title, String cancel_message) {
		sActivity = activity;
		sCallback = callback;
		sPid = pid;
		TStoreActivity.initSettings(aid, sClientListener);
		setMessages(purchase_title, purchase_message, cancel_title, cancel_message);
		if (null != pid && pid.length() > 0) {
			TStoreActivity.setPid(pid);
		}
	}

	public static void setMessages(
			String purchase_title, String purchase_message, String cancel_title, String cancel_message) {
		TStoreActivity.setMessages(purchase_title, purchase_message, cancel_title, cancel_message);
	}

	public static void start() {
		if (null != sActivity && null != sCallback)  {
			// The launch is posted to the main thread; FLAG_ACTIVITY_NEW_TASK lets it start from
			// the stored activity context.
			sCallback.postToMainThread(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent(sActivity, TStoreActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    				sActivity.startActivity(intent);
				}
			});
		} else {
			// Without a prior init nothing is launched.
			Log.w(TAG, "can't start");
		}
	}

	public static void setPid(String pid) {
		sPid = pid;
		TStoreActivity.setPid(pid);
	}

	public static void start(String pid) {
		// An empty pid is only logged; the flow still starts, and TStoreActivity then closes
		// itself because its pid is empty.
		if (null == pid || pid.length() == 0) {
			Log.e(TAG, "start(pid) : pid is empty");
		}
		setPid(pid);
		start();
	}

	public static boolean isPurchased(String pid) {
		SharedPreferences settings = sActivity.getSharedPreferences(PURCHASINGSTATES, Activity.MODE_PRIVATE);
		// Returns false for any pid never recorded as purchased.
		return settings.getBoolean(pid, false);
	}

	private static IAPLib.OnClientListener sClientListener = new IAPLib.OnClientListener() {
		public Boolean onItemQueryComplete() {
			Log.w(TAG, "onItemQueryComplete");
			return true;
		}

	    public void onItemPurchaseComplete() {
			Log.w(TAG, "Purchase complete");

			// Native code is notified before the flag is saved.
			setPurchaseComplete();

			SharedPreferences settings = sActivity.getSharedPreferences(PURCHASINGSTATES, Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			// The flag is stored under whatever sPid holds when the purchase completes, so a
			// setPid call in between changes the key.
			editor.putBoolean(sPid, true);
			// commit writes synchronously, so the flag is on disk before the activity closes.
			editor.commit();

			TStoreActivity.close();
	    }

	    public void onWholeQuery(ItemAuth item[]) {
	    	// Nothing
	    }
	    
	    public void onItemUseQuery(ItemUse item) {
	    	// Nothing
	    }
	    
	    public void onItemAuthInfo(ItemAuthInfo authinfo) {
	        if (authinfo.pToken != null) {
				// The token bytes are decoded with the platform default charset only for logging.
				Log.w(TAG, new String(authinfo.pToken));
	        }
		}
	    
	    public void onError(int errCode, int sysErrCode) {
	    	Log.w(TAG, String.format("onError(%d, %d)", errCode, sysErrCode));
	    	switch(errCode) {
	    	}
        }
	    
	    public void onDlgError() {
	    	Log.w(TAG, "onDlgError");
			TStoreActivity.close();
	    }
	      
	    public void onDlgPurchaseCancel() {
	    	// Each cancel-type result shows the cancel dialog, which closes the activity when
	    	// acknowledged.
	    	Log.w(TAG, "onDlgPurchaseCancel");
			TStoreActivity.showCancelPurchaseDialog();
	    }

	    public void onJoinDialogCancel() {
            Log.w(TAG, "onJoinDialogCancel");
			TStoreActivity.showCancelPurchaseDialog();
        }
	    
	    public void onDlgAutoPurchaseInfoCancel() {
            Log.w(TAG, "onDlgAutoPurchaseInfoCancel");
			TStoreActivity.showCancelPurchaseDialog();
	    }

	    public void onPurchaseDismiss() {
	    	Log.w(TAG, "onPurchaseDismiss");
			TStoreActivity.showCancelPurchaseDialog();
	    }
	};

	private static native void setPurchaseComplete();
}
