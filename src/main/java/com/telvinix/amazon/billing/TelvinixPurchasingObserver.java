/*
 * Receives Amazon in-app purchase callbacks and keeps two records per sku: a persistent
 * entitlement flag in the PurchasingStates shared preferences, and an in-memory state (0
 * processing, 1 success, 2 error). storeRequestID is called when a purchase starts, so later
 * responses that carry only a request id can be mapped back to the sku. Purchase and update
 * responses are handled by AsyncTask background work, which writes the preferences and the static
 * maps. The update handler also saves the offset cursor so the next update request resumes from
 * it.
 */
package com.telvinix.amazon.billing;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;

import java.util.HashMap;
import java.util.Map;

/**
 * Observer for Amazon billing purchase responses
 *
 */
public class TelvinixPurchasingObserver extends BasePurchasingObserver
{
	 private static final String PURCHASINGSTATES = "PurchasingStates";
	 private static final String OFFSET = "offset";	

	
	 /**
	  * Static, so both maps are shared by every observer instance. Keys here are request ids and
	  * values are skus.
	  */
	 private static Map<String,String> requestIDs = new HashMap<String,String>();
	 /**
	  * Not persisted, so these states start empty again in a new process.
	  */
	 private static Map<String,Integer> purchasingStates = new HashMap<String,Integer>();


	 private Activity activity;
	    
    public TelvinixPurchasingObserver(Activity activity)
    {
        super(activity);
        this.activity= activity;
    }

	public Boolean isPurchased(String sku)
	{
		SharedPreferences settings = activity.getSharedPreferences(PURCHASINGSTATES, Activity.MODE_PRIVATE);
		return settings.getBoolean(sku, false);		
	}
	
	/**
	 * An sku with no entry unboxes null and throws NullPointerException, so storeRequestID must
	 * have run for that sku first.
	 */
	public int getPurchaseState(String sku)
	{
		return purchasingStates.get(sku);
	}
	
	/**
	 * Only resets the saved flag; the in-memory state for the sku keeps its last value.
	 */
	public void clearPurchase(String sku)
	{
		SharedPreferences settings = activity.getSharedPreferences(PURCHASINGSTATES, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor   = settings.edit();
		editor.putBoolean(sku, false);
		editor.commit();		
	}
	
	/**
	 * Maps the request id to the sku and marks the sku as processing (0), replacing any state left
	 * from an earlier attempt.
	 */
	public void storeRequestID(String sku, String requestID)
	{
        requestIDs.put(requestID, sku);
		purchasingStates.put(sku, 0);		
	}
	
	   /**
     * Called after the SDK Availability check.
     */
    @Override
    public void onSdkAvailable(boolean isTestMode)
    {
    }
	
	/**
	 * Closes the waiting screen opened when the purchase started, then hands the response to a
	 * background task.
	 */
	@Override
	public void onPurchaseResponse(PurchaseResponse response)
    {
        // Process the response in a background task.
		
	    WaitActivity.close();
		
        new PurchaseAsyncTask().execute(response);
    }

	@Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response)
    {
        // Process the response in a background task.
        new PurchaseUpdatesAsyncTask().execute(response);
    }
	
    private class PurchaseAsyncTask extends AsyncTask<PurchaseResponse, Void, Boolean>
    {
        @Override
        protected Boolean doInBackground(PurchaseResponse... params)
        {
        	PurchaseResponse response = params[0];
            Boolean completeSuccess = true;
            
            final String  sku;

            SharedPreferences settings = activity.getSharedPreferences(PURCHASINGSTATES, Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor   = settings.edit();
            
            // Only SUCCESSFUL and ALREADY_ENTITLED set the flag and state 1 and drop the request
            // id. FAILED and INVALID_SKU set state 2 and leave the request id in the map.
            switch (response.getPurchaseRequestStatus())
            {
                case SUCCESSFUL:
                    // In this case the sku comes from the receipt rather than from requestIDs.
                    final Receipt           receipt = response.getReceipt();
                    sku = receipt.getSku();
            		editor.putBoolean(sku, true);
            		editor.commit();                    
                    
                    purchasingStates.put(sku, 1);

                    printReceipt(receipt);
                    
                    requestIDs.remove(response.getRequestId());

                    break;

                case FAILED:
                    sku = requestIDs.get(response.getRequestId());
                    purchasingStates.put(sku, 2);
                    completeSuccess = false;
                    break;

                case INVALID_SKU:
                    sku = requestIDs.get(response.getRequestId());
                    purchasingStates.put(sku, 2);
                    completeSuccess = false;
                    break;

                case ALREADY_ENTITLED:
                    // This case has no receipt, so the sku is looked up by the request id stored
                    // when the purchase began.
                    sku = requestIDs.get(response.getRequestId());
            		editor.putBoolean(sku, true);
            		editor.commit();                      
                    
                    purchasingStates.put(sku, 1);
                    requestIDs.remove(response.getRequestId());
                    break;

                // Other statuses change no state, so the sku stays at 0 (processing).
                default:
                    completeSuccess = false;
            }

            return completeSuccess;
        }
    }
    
    private class PurchaseUpdatesAsyncTask extends AsyncTask<PurchaseUpdatesResponse, Void, Boolean>
    {
        @Override
        protected Boolean doInBackground(PurchaseUpdatesResponse... params)
        {
        	Boolean completeSuccess = true;
        	
        	PurchaseUpdatesResponse response = params[0];

            SharedPreferences settings = activity.getSharedPreferences(PURCHASINGSTATES, Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            
            // Revoked skus are cleared before the status is checked, so revocations apply even
            // when the request failed.
            for (String sku : response.getRevokedSkus())
            {
        		editor.putBoolean(sku, false);
        		editor.commit();
            }
            
            switch (response.getPurchaseUpdatesRequestStatus())
            {
                case SUCCESSFUL:
                	
                    for (final Receipt receipt : response.getReceipts())
                    {            
                        final String  sku = receipt.getSku();
                    	
                        // Only ENTITLED receipts set the flag; other item types are just passed to
                        // printReceipt.
                        switch (receipt.getItemType())
                        {
                            default:
                                break;

                            case ENTITLED:
	                    		editor.putBoolean(sku, true);
	                    		editor.commit();	                    		
	                            break;
                        }

                        printReceipt(receipt);
                    }

                    // Saving the offset lets AmazonBilling.updatePurchase resume from here instead
                    // of from the beginning.
                    final Offset newOffset = response.getOffset();
            		editor.putString(OFFSET, newOffset.toString());
            		editor.commit();

                    // If more data is available, call the method again.
                    if (response.isMore())
                    {
                        // Each follow-up response comes back through onPurchaseUpdatesResponse and
                        // is handled by a new task, until isMore is false.
                        PurchasingManager.initiatePurchaseUpdatesRequest(newOffset);
                    }

                    break;

                case FAILED:
                    completeSuccess = false;
                    break;

                default:
                    completeSuccess = false;
            }

            return completeSuccess;
        }

        @Override
        protected void onPostExecute(Boolean success)
        {
            super.onPostExecute(success);
        }
    }	   
	
	/**
	 * Has an empty body, so the calls to it above have no effect.
	 */
	private void printReceipt(final Receipt receipt)
	{
	}	

}
