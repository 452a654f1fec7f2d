package com.telvinix.amazon.billing;

import android.app.Activity;
import android.content.Intent;

import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchasingManager;

/**
 * Amazon billing interface
 *
 */
public class AmazonBilling
{    
    	
    private static final String PURCHASINGSTATES = "PurchasingStates";
    private static final String OFFSET = "offset";

    private static Activity activity = null;
    private static TelvinixPurchasingObserver purchasingObserver = null;
   
	/**
	 * Initialize purchasing manager on main thread
	 * 
	 * @param activity Host activity
	 */
	public static void initManager(Activity activity)
	{
		// initManager must run before any other method here. Until then activity and
		// purchasingObserver are null.
		AmazonBilling.activity = activity;
        purchasingObserver =  new TelvinixPurchasingObserver(activity);
        PurchasingManager.registerObserver(purchasingObserver);		
	}
	
	/**
	 * Start billing process on main thread
	 * 
	 * @param sku Product SKU for purchase
	 */
	public static void startPurchase(String sku)
	{			
		// The wait screen is shown before the request. The observer closes it when the purchase
		// response arrives.
		Intent intent = new Intent(activity, WaitActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);				
		activity.startActivity(intent);

		String requestID = PurchasingManager.initiatePurchaseRequest(sku);
		// The request ID is mapped back to the sku because failed responses identify the purchase
		// only by request ID.
		purchasingObserver.storeRequestID(sku, requestID);				
	}
    
	/**
	 * Send updates request to Amazon on main thread
	 */
	public static void updatePurchase()
	{
		// The offset is read from the same preferences file and key the observer writes. With no
		// stored offset it starts from BEGINNING, so all receipts are fetched.
		Offset offset = Offset.fromString(activity.getSharedPreferences(PURCHASINGSTATES, Activity.MODE_PRIVATE).getString(OFFSET, Offset.BEGINNING.toString()));
		PurchasingManager.initiatePurchaseUpdatesRequest(offset);		
	}		
	
	/**
	 * Clear information about sale. Call just after apply purchase in game
	 * 
	 * @param sku Product SKU 
	 */
	public static void clearPurchase(String sku)
	{
		purchasingObserver.clearPurchase(sku);		
	}	
	
	/**
	 * Check purchase in storage
	 * 
	 * @param sku Product SKU 
	 * @return True if item is purchased
	 */
	public static boolean isPurchased(String sku)
	{
		return purchasingObserver.isPurchased(sku);		
	}		

	/**
	 * Get state of the current purchase
	 * 
	 * @param sku Product SKU
	 * @return State of purchase of this sku (1 - success, 2 - error, other - processing)
	 */
	public static int getPurchaseState(String sku)
	{
		return purchasingObserver.getPurchaseState(sku);		
	}	
}
