/*
 * Connects the Play Store billing service (API version 1 through IMarketBillingService) to native
 * game code through one static instance. onStart binds the service and registers with
 * BillingReceiver, and the connection callback stores the service and asks whether billing is
 * supported. requestPurchase, restoreTransactions and sendPurchaseDelivered post their service
 * calls to the main thread through PostCallback. Outcomes reach the native onPurchaseEvent on the
 * game thread. Request ids returned by the service are kept per item, so later response codes can
 * be matched to their item.
 */
package com.telvinix.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IMarketBillingService;
import com.telvinix.PostCallback;
import com.telvinix.diag.Log;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InAppBilling {
    
    private static final String TAG = "TelvinixInAppBilling";
    /**
     * Shared source for the nonce sent with GET_PURCHASE_INFORMATION.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Created in the static initializer, so self() returns the same non-null instance from class
     * load on.
     */
    private static InAppBilling self = null;
    private BillingServiceConnection connection;
    private IMarketBillingService marketService;
    private Activity activity;
    
    /*
     * Used for post callbacks 
     */
	private PostCallback billingCallback;

	/**
	 * Stays false until CHECK_BILLING_SUPPORTED answers RESULT_OK; requestPurchase refuses while
	 * it is false.
	 */
	private boolean billingSupported = false;
	
	/**
	 * Contains items requests. It used for tracking purpose. If something strange happen, we will shoot.
	 */
	private HashMap<String, ArrayList<Long>> itemsPurchaseRequests = new HashMap<String, ArrayList<Long>>();


	public static InAppBilling self() {
		return self;
	}
	
	private InAppBilling() {
	}
	
	static {
		self = new InAppBilling();
	}

	/**
	 * Must precede the other methods, which use activity and billingCallback. A true bind result
	 * only means binding began; marketService is set later in onServiceConnected.
	 */
	public void onStart(PostCallback callback, Activity activity) { 
		billingCallback = callback;
		this.activity = activity;
		connection = new BillingServiceConnection();
		// setPackage makes the intent explicit and limits binding to the Play Store app.
		boolean bindResult = activity.bindService(new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"),
				connection, Context.BIND_AUTO_CREATE);
		setServiceAvailable(bindResult);
		
		BillingReceiver.billing = this;
	}
	
	/**
	 * Pairs with onStart: unbinds the service and stops BillingReceiver from routing to this
	 * instance.
	 */
	public void onStop() {
		activity.unbindService(connection);
		BillingReceiver.billing = null;
	}

    public boolean isOnline() {
        ConnectivityManager cm =
        		(ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // Connecting counts as online.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }	
	
    /**
     * These getters lock on this because the service-connection callbacks write the same fields
     * through the synchronized setters.
     */
    public boolean isBillingSupported() {
    	synchronized (this) {
    		return billingSupported;
    	}    		
    }
    
    public boolean isServiceAvailable() {
    	synchronized (this) {
    		return serviceAvailable;
    	}    		
    }
	
    public boolean isServiceConnected() {
    	synchronized (this) {
    		return marketService != null;
    	}    		
    }
	
	/*
	 * Here go functions which connected to JNI and java side
	 */
	private final int PURCHASE_EVENT_CANCEL = 0;
	private final int PURCHASE_EVENT_ERROR = 1;
	private final int PURCHASE_EVENT_PURCHASE = 2;
	private final int PURCHASE_EVENT_REFUND = 3;

	/**
	 * Receives an item id and a PURCHASE_EVENT_* code (0 cancel, 1 error, 2 purchase, 3 refund);
	 * the native side must use the same numbering.
	 */
	private native static void onPurchaseEvent(String itemId, int event_type);
	
	public static native boolean isItemPurchased(String itemId, String signature);
	
	/**
	 * Runs synchronously on the caller's thread and does nothing when the service is not
	 * connected. The purchase details arrive later through onPurchaseStateChanged. The request id
	 * is recorded so that onResponseCode can map it back to the item.
	 */
	public void onInAppNotify(final String itemId) {
		if (isServiceConnected() == true) {
			final Bundle request = makeBillingRequestBundle("GET_PURCHASE_INFORMATION");
			request.putLong("NONCE", RANDOM.nextLong());
			request.putStringArray("NOTIFY_IDS", new String[] { itemId });
			final Bundle bundle;
			try {
				bundle = marketService.sendBillingRequest(request);
			} catch (Exception e) {
				postPurchaseEventToGameThread(itemId, PURCHASE_EVENT_ERROR);
				return;
			}
			
			final int responseCode = bundle.getInt("RESPONSE_CODE");
			// This parses as (responseCode == RESULT_OK.ordinal()) == false, so any code other
			// than RESULT_OK posts an error. Codes are compared by enum ordinal, so the enum order
			// must match the service's numbering.
			if (responseCode == MarketConstants.ResponseCode.RESULT_OK.ordinal() == false) {
				postPurchaseEventToGameThread(itemId, PURCHASE_EVENT_ERROR);
				return;
			}
			
			final long requestId = bundle.getLong("REQUEST_ID");
			addRequest(itemId, requestId);
		}
	}

	/**
	 * Null data or unparsable JSON is ignored silently; a missing "orders" array means zero
	 * orders.
	 */
	public void onPurchaseStateChanged(String signedData, String signature) {		
		if (signedData != null) {
			JSONArray jTransactionsArray;		
			int numTransactions;
			try {
				JSONObject jObject = new JSONObject(signedData);
				jTransactionsArray = jObject.optJSONArray("orders");
				if (jTransactionsArray != null)
					numTransactions = jTransactionsArray.length();
				else
					numTransactions = 0;				
			} catch (JSONException e) {
				return;
			}

			for (int i = 0; i < numTransactions; i++) {
				try {
					JSONObject jElement = jTransactionsArray.getJSONObject(i);
					int response = jElement.getInt("purchaseState");
					MarketConstants.PurchaseState purchaseState = MarketConstants.PurchaseState.valueOf(response);
					String productId = jElement.getString("productId");
					// Each order becomes one event; states other than purchased, refunded or
					// canceled are reported as errors.
					if (purchaseState == MarketConstants.PurchaseState.PURCHASED)
						postPurchaseEventToGameThread(productId, PURCHASE_EVENT_PURCHASE);
					else if (purchaseState == MarketConstants.PurchaseState.REFUNDED)
						postPurchaseEventToGameThread(productId, PURCHASE_EVENT_REFUND);
					else if (purchaseState == MarketConstants.PurchaseState.CANCELED)
						postPurchaseEventToGameThread(productId, PURCHASE_EVENT_CANCEL);
					else
						postPurchaseEventToGameThread(productId, PURCHASE_EVENT_ERROR);
				} catch (JSONException e) {
					// A malformed order stops the loop. If order 0 is valid and order 1 lacks
					// productId, order 0's event is posted and orders 1 and later are skipped.
					return;
				}
			}
		}
	}		
	
	/**
	 * Responses for ids never recorded, such as restore or confirm requests, are ignored. A non-OK
	 * code posts an error, and the id is removed either way. Success posts nothing, because the
	 * purchase result arrives separately.
	 */
	public void onResponseCode(long requestId, int responseCodeIndex) {
		String itemId = getItemByRequestId(requestId);
		if (itemId == null)
			return;

		if (responseCodeIndex != MarketConstants.ResponseCode.RESULT_OK.ordinal()) {
			postPurchaseEventToGameThread(itemId, PURCHASE_EVENT_ERROR);
		} 
			
		removeRequest(itemId, requestId);
	}
	
	/**
	 * Returns false without doing anything if a precondition fails. True only means the request
	 * was queued; later failures arrive as PURCHASE_EVENT_ERROR.
	 */
	public boolean requestPurchase(final String itemId) {
		if (isServiceAvailable() == false || isServiceConnected() == false || 
				isBillingSupported() == false || isOnline() == false)
			return false;

		// The service call and startIntentSender run on the main thread, where the activity starts
		// the Play Store checkout screen.
		billingCallback.postToMainThread(new Runnable() {
			@Override
			public void run() {
				Bundle request = makeBillingRequestBundle("REQUEST_PURCHASE");
				request.putString("ITEM_ID", itemId);
				
				Bundle bundle;
				try {
					bundle = marketService.sendBillingRequest(request);
				} catch (Exception e) {
					postPurchaseEventToGameThread(itemId, PURCHASE_EVENT_ERROR);
					return;
				}
				
				int result = bundle.getInt("RESPONSE_CODE");
				if (result != MarketConstants.ResponseCode.RESULT_OK.ordinal()) {
					postPurchaseEventToGameThread(itemId, PURCHASE_EVENT_ERROR);
				} else {
					try {
						// In the case of a normal purchase, a PURCHASE_INTENT will be present.
						PendingIntent pintent = (PendingIntent)bundle.getParcelable("PURCHASE_INTENT");
						activity.startIntentSender(pintent.getIntentSender(),
								new Intent(), 0, 0, 0);
					} catch (IntentSender.SendIntentException e) {
						postPurchaseEventToGameThread(itemId, PURCHASE_EVENT_ERROR);
						return;
					} 
					
						// The id is recorded only after the checkout intent launched; if launching
						// failed, the early return means its later response code is ignored.
						long requestId = bundle.getLong("REQUEST_ID");
						addRequest(itemId, requestId);
				}
			}
		});
		return true;		
	}
	
	/**
	 * A fresh nonce is sent; the response bundle is not examined and exceptions are swallowed, so
	 * this call itself posts no game event.
	 */
	public void restoreTransactions() {
		billingCallback.postToMainThread(new Runnable() {
			@Override
			public void run() {
				try {
					long mNonce = new SecureRandom().nextLong();
					Bundle request = makeBillingRequestBundle("RESTORE_TRANSACTIONS");
					request.putLong("NONCE", mNonce);
					marketService.sendBillingRequest(request);
				} catch (Exception e) {
		
				}			
			}
		});			
	}	
	
	/**
	 * Returns true even when the service call fails, since the result is not examined.
	 */
	public boolean sendPurchaseDelivered(final String itemId) {
		billingCallback.postToMainThread(new Runnable() {
			@Override
			public void run() {
				Bundle request = makeBillingRequestBundle("CONFIRM_NOTIFICATIONS");
				request.putStringArray("NOTIFY_IDS", new String[] { itemId });
				try {
					marketService.sendBillingRequest(request);
				} catch (Exception e) {

				}
			}
		});
		return true;
	}

	/**
	 * Keeps each id at most once per item; a duplicate is logged and dropped.
	 */
	private void addRequest(String itemId, Long requestId) {
		if (itemsPurchaseRequests.containsKey(itemId) == false)
			itemsPurchaseRequests.put(itemId, new ArrayList<Long>());

		ArrayList<Long> requests = itemsPurchaseRequests.get(itemId);
		if (requests.contains(requestId) == true) {
			Log.e(TAG, "Duplicate requests. Item: " + itemId + "  request: " + requestId.toString());
			return;
		}
		requests.add(requestId);
	}

	private void removeRequest(String itemId, Long requestId) {
		if (itemsPurchaseRequests.containsKey(itemId) == true) {
			ArrayList<Long> requests = itemsPurchaseRequests.get(itemId);
			if (requests.contains(requestId) == true) {
				// requestId is a Long, so this is remove(Object) and deletes the value rather than
				// an element at that index.
				requests.remove(requestId);
				return;
			}
		}
		Log.e(TAG, "Request not found. Item: " + itemId + "  request: " + requestId.toString());
	}
	
	/**
	 * Scans every item's list; returns the first item holding the id, or null.
	 */
	private String getItemByRequestId(Long requestId) {
		for (Map.Entry<String, ArrayList<Long>> item : itemsPurchaseRequests.entrySet()) {
			for (Long r : item.getValue())
				if (r.equals(requestId) == true) {
					return item.getKey();
				}
		}
		return null;
	}

	public void setBillingSupported(boolean billingSupported) {
    	synchronized (this) {
    		this.billingSupported = billingSupported;
    	}    		
    }

    public void setMarketService(IMarketBillingService marketService) {
    	synchronized (this) {
    		this.marketService = marketService;
    	}    		
    }

	/**
	 * Reflects only whether bindService started, not whether the service is connected.
	 */
	private boolean serviceAvailable = false;

	public void setServiceAvailable(boolean serviceAvailable) {
    	synchronized (this) {
    		this.serviceAvailable = serviceAvailable;
    	}    		
    }

    private final class BillingServiceConnection implements ServiceConnection {
		
		public void onServiceConnected(ComponentName name, IBinder service) {
			setMarketService(IMarketBillingService.Stub.asInterface(service));
			// Only a null binder yields a null interface here.
			if (marketService == null)
				setBillingSupported(false);
			else {
				Bundle request = makeBillingRequestBundle("CHECK_BILLING_SUPPORTED");

				Bundle bundle;
				int response;
				try {
					bundle = marketService.sendBillingRequest(request);
				} catch (Exception e) {
					setBillingSupported(false);
					return;
				}
			
				response = bundle.getInt("RESPONSE_CODE");
				// The check runs synchronously inside the connection callback.
				setBillingSupported(response == MarketConstants.ResponseCode.RESULT_OK.ordinal());
			}
		}
		
		/**
		 * Clears the service so requestPurchase refuses until reconnection; billingSupported keeps
		 * its last value.
		 */
		public void onServiceDisconnected(ComponentName name) {
			setMarketService(null);
		}

	}
	

	/**
	 * Creates a request bundle object with the protocol version
	 * and application package name.
	 *
	 * @return a bundle for requests sent to the Market
	 */
	private Bundle makeBillingRequestBundle(String method) {
	  // Every request carries the method name, API version 1 and the package name; requires
	  // activity from onStart.
	  Bundle request = new Bundle();
		request.putString("BILLING_REQUEST", method);
		request.putInt("API_VERSION", 1);
		request.putString("PACKAGE_NAME", activity.getPackageName());
		return request;
	}
	
	private void postPurchaseEventToGameThread(final String itemId, final int event) {
		// Without a callback, the event is dropped.
		if (billingCallback != null) {
			billingCallback.postToGameThread(new Runnable() {
				@Override
				public void run() {
					onPurchaseEvent(itemId, event);			
				}
			});
		}		
	}	

}
