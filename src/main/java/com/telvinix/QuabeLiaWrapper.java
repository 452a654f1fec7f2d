/*
 * Connects a host Android activity to the QuabeLia MultiNet SDK and offers static calls for its
 * dashboard, login and virtual-shop purchases. init stores the activity in a shared static field
 * and runs a throwaway constructor. That constructor initialises the SDK, places the dashboard
 * button and registers a shop event handler, and every other static method relies on the field
 * being set first. Purchases go out through requestPurchase, and their results come back later
 * through the registered handler, which reports them to native code via onPurchaseEvent. onPause
 * and onResume detach and reattach the SDK UI across the activity lifecycle.
 */
package com.telvinix;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.view.Gravity;
import android.widget.Toast;

import com.quabelia.multinet.MNDirect;
import com.quabelia.multinet.MNDirectButton;
import com.quabelia.multinet.MNDirectEventHandlerAbstract;
import com.quabelia.multinet.MNDirectPopup;
import com.quabelia.multinet.MNDirectUIHelper;
import com.quabelia.multinet.MNGameParams;
import com.quabelia.multinet.MNUserInfo;
import com.quabelia.multinet.providers.MNVShopProvider;
import com.telvinix.diag.Log;

public class QuabeLiaWrapper {
	
	private static final String LOG_TAG = "TelvinixQuabeLiaWrapper";
	
    /**
     * Shared by all static methods and both event handlers; it is null until init runs, and the UI
     * methods dereference it without a check.
     */
    private static Activity sActivity;
    /**
     * Counts onResume calls made after init, so the startup delay applies only to the first one.
     */
    private static int mResumeCount = 0;
    
    private QuabeLiaWrapper(boolean setOnTop) {
		// The game id and secret key are read from the activity's manifest meta-data, so sActivity
		// must already be set, which init ensures by assigning it before constructing.
		String secretKey = Utils.getManifestStringValue(sActivity,"SPONSORPAY_KEY");
	    int gameId = Utils.getManifestIntegerValue(sActivity,"SPONSORPAY_GAME_ID");
	    EventHandler eventHandler = new EventHandler();
                
        MNDirect.init(gameId, secretKey, eventHandler, sActivity);
		
		// Passes the launching intent to the SDK so it can act on whatever started the activity.
		MNDirect.handleApplicationIntent( sActivity.getIntent() );
		// true places the button at the top-left and false at the top-right.
		MNDirectButton.initWithLocation(setOnTop ? Gravity.LEFT | Gravity.TOP :  Gravity.RIGHT | Gravity.TOP);
		MNDirectPopup.init(15);
		
		// The button starts hidden, and showDashboardButton(true) is needed to show it.
		MNDirectButton.hide();
		
		initPurchaseEventHandler();
	}
    
    public static void init(Activity activity, boolean setOnTop) {
    	sActivity = activity;
    	// The instance is discarded, since only the constructor's SDK setup matters; calling init
    	// again re-runs that setup and registers another shop handler.
    	new QuabeLiaWrapper(setOnTop);
	}
    
    public static void onPause() {
    	if (sActivity != null) {
			// Detach the QuabeLia UI from the host activity
			MNDirectUIHelper.setHostActivity(null);
		}
    }
    
    public static void onResume(Activity activity) {
    	if (sActivity != null) {
			// On the first resume on old devices, wait before attaching the QuabeLia UI
			if (mResumeCount++ == 0 && Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
				try {
					// Blocks whichever thread calls onResume for five seconds; an interrupt just
					// ends the wait early, and the UI is attached anyway.
					Thread.sleep(5000);
				} catch(InterruptedException ignored) {
				}
			}
			
			// Attaches the SDK UI to the activity passed in here, which may differ from the one
			// given to init.
			MNDirectUIHelper.setHostActivity(activity);
		}
    }
    
    public static void showDashboard() {
    	// The dashboard is opened on the UI thread, so this can be called from any thread.
    	sActivity.runOnUiThread(new Runnable() {
			public void run() {
				MNDirectUIHelper.showDashboard();
			}
    	});
    }
    
    public static void login() {
    	// Login has no SDK call of its own here: with no user logged in it opens the dashboard,
    	// and otherwise it does nothing.
    	if (!isLoggedIn()) {
    		sActivity.runOnUiThread(new Runnable() {
    			public void run() {
    				MNDirectUIHelper.showDashboard();
    			}
    		});
    	}
    	
    }
    
    public static boolean isLoggedIn() {
    	return MNDirect.getSession().isUserLoggedIn();
    }
    
    public static void showDashboardButton(final boolean visible) {
    	sActivity.runOnUiThread(new Runnable() {
			public void run() {
				if (visible) {
					MNDirectButton.show();
				} else {
					MNDirectButton.hide();
				}
			}
    	});
    }
    
    public static boolean isDashboardOpen() {
    	return MNDirectUIHelper.isDashboardVisible();
    }
    
    /**
     * Purchases an item
     * @param itemId - Item's id in the payment system
     */
    public static void requestPurchase(int itemId) {
    	// Checking whether game items list need update
        if (MNDirect.getVItemsProvider().isGameVItemsListNeedUpdate()) {
            Log.d("quabelia","Updating the items...");

            // Update current list of game`s virtual items
            MNDirect.getVItemsProvider().doGameVItemsListUpdate();
        }
        
        // Only logs the shop pack ids, which helps match itemId against the packs the shop knows.
        for (MNVShopProvider.VShopPackInfo item : MNDirect.getVShopProvider().getVShopPackList()) {
        	Log.d(LOG_TAG,"item id="+ item.id);
        }


        // Build array of priced items
        int ids[] = {itemId};
        // Parallel arrays, where ids[i] is bought countArr[i] times, so this checks out exactly
        // one unit of itemId.
        int countArr[] = {1};

        // Purchase the item
        MNDirect.getVShopProvider().execCheckoutVShopPacks(
                ids,
                countArr,
                MNDirect.getVItemsProvider().getNewClientTransactionId()
        );
    }
    
    /**
     * Registers the listener that turns checkout results into onPurchaseEvent calls, because
     * execCheckoutVShopPacks itself returns nothing.
     */
    private void initPurchaseEventHandler() {
    	
        //register event handler
        MNDirect.getVShopProvider().addEventHandler(new MNVShopProvider.EventHandlerAbstract() {
            /**
             * Called when purchase is completed
             */
            @Override
            public void onCheckoutVShopPackSuccess(MNVShopProvider.IEventHandler.CheckoutVShopPackSuccessInfo result) {
                Log.d(LOG_TAG, "Transaction " + Long.toString(result.getTransaction().clientTransactionId) + " finished");
                
                // Only the first purchased item is reported, and a transaction with no items
                // produces no callback to native code.
                if (result.getTransaction().vItems.length > 0) {
                	//TODO handle several item purchase	
                	onPurchaseEvent(result.getTransaction().vItems[0].id ,true);
                }
            }

            /**
             * Called if there is any problem while doing purchase
             * or if purchase was cancelled by user
             */
            @Override
            public void onCheckoutVShopPackFail(MNVShopProvider.IEventHandler.CheckoutVShopPackFailInfo result) {
                
            	// Packs purchase was failed, handling this
                if (result.getErrorCode() == -999)
                    Log.d(LOG_TAG, "Player cancelled operation");
                else
                	Log.e(LOG_TAG, "Purchase failed with error message " + result.getErrorMessage());
                
                // Every failure, including a cancellation logged for error code -999, reports item
                // id 0 with success false.
                onPurchaseEvent(0 ,false);
                
                // The SDK's error message is also shown to the player, even when the player
                // cancelled.
                Toast.makeText(sActivity, result.getErrorMessage(), Toast.LENGTH_LONG).show();
            }

            @Override
            public void showDashboard() {
            	MNDirectUIHelper.showDashboard();
            }

            @Override
            public void hideDashboard() {
            	MNDirectUIHelper.hideDashboard();
            }
    
        });       
    }
    
	/**
	 * Implemented in native code, so a library providing it must be loaded before any checkout
	 * completes, or the call fails with UnsatisfiedLinkError.
	 */
	private static native void onPurchaseEvent(int itemId,boolean success);
    
    private class EventHandler extends MNDirectEventHandlerAbstract
    {
        @Override
        public void mnDirectSessionStatusChanged(int newStatus)
        {
        }

        @Override
        public void mnDirectDoStartGameWithParams(MNGameParams params)
        {
            // Starts a new activity of the same class as the host.
            sActivity.startActivity( new Intent(sActivity, sActivity.getClass()) );
        }

        @Override
        public void mnDirectDidReceiveGameMessage(String msg, MNUserInfo infoAboutSender)
        {
            /* process messages from other players */
            if (infoAboutSender != null)
            {
                // A message with no sender info is dropped without any notice.
                Toast.makeText(sActivity, "User " + infoAboutSender.userName + " sent message: " + msg, Toast.LENGTH_LONG).show();
            }
        }
        
        @Override
        public void mnDirectViewDoGoBack()
        {
        	// The SDK's back action closes the dashboard.
        	MNDirectUIHelper.hideDashboard();
        }
    }

}
