package com.telvinix.flurry;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.flurry.android.FlurryAdSize;
import com.flurry.android.FlurryAgent;
import com.telvinix.PostCallback;
import com.telvinix.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Wrapper class for {@link com.flurry.android.FlurryAgent}. It logs events to Flurry analytics
 * server. Also it adds defense from bad android IDs.
 * 
 * In order to have this wrapper configured properly make sure that all following keys are saved in
 * AndroidManifest.xml under <application> tag:
 * 
 * <pre>
 * &lt;meta-data android:name="FLURRY_SDK_API_KEY" android:value="YOUR_FLURRY_API_KEY"/&gt;
 * &lt;meta-data android:name="FLURRY_SDK_API_ACCESS_CODE" android:value="YOUR_FLURRY_API_ACCESS_CODE"/&gt;
 * </pre>
 * 
 * Corresponding activity or application must have flurry session started. Example
 * 
 * <pre>
 * &#064;Override
 * protected void onStart() {
 *     super.onStart();
 *     FlurryAgentWrapper.startSession(this);
 * }
 *
 * &#064;Override
 * protected void onStop() {
 *     super.onStop();
 *     FlurryAgentWrapper.endSession(this);
 * }
 * &#064;Override
 * protected void onResume() {
 * 	super.onResume();
 * 	FlurryAgentWrapper.onResume();
 * }
 * </pre>
 * 
 * Ads are initialized with {@link #initAd(String)} after the session is started.
 * 
 * When toasts are enabled with {@link #setShowToasts(boolean)}, they are shown through the
 * callback set with {@link #setCallback(com.telvinix.PostCallback)}. Logging of events to the
 * console is enabled with {@link #setWriteLog(boolean)}.
 */

public class FlurryAgentWrapper {

    private static final int	TIMEOUT			= 1000;
    private static AtomicBoolean catalogOpened = new AtomicBoolean(false);
    private static PostCallback mCallback		= null;
    private static final String	TAG_EVENT		= "FlurryAgentWrapperEvents";
    private static final String	BAD_DEVICE_ID	= "9774d56d682e549c";
    private static final String LOG_TAG = "FlurryAgentWrapper";

    private static boolean		showToasts		= false;
    private static boolean		writeLog		= false;
    private static Context		context = null;
    private static String apiKey;

    private static String hookname = null;

    private static final String KEY_INSTALL_TIME = "instal_time";
    private static final String PREFERENCES = "flurry_prefs";
    private static String apiAccessCode;

	/**
	 * _instance is set only once the session has started; every other method treats null as "not
	 * initiated".
	 */
	private static FlurryAgentWrapper	_instance		= null;

    public static void startSession(Context _context) {

		// A second call returns early, so the key and context from the first call stay in use.
		if (_instance != null) {
            return;
		}

		// check if device id is bad
        if (isBadAndroidId(_context)) {
            // A null id or BAD_DEVICE_ID swaps the manifest key for a fixed key, so events from
            // such devices are reported under that key.
            apiKey = "123QWEASD";
        } else {
			apiKey = Utils.getManifestStringValue(_context, "FLURRY_SDK_API_KEY");
        }

        // If the manifest key is missing, no session starts and _instance stays null, disabling
        // every event method.
        if (apiKey != null) {
			FlurryAgent.setReportLocation(false);
			FlurryAgent.onStartSession(_context, apiKey);

			FlurryAgentWrapper.context = _context;

			_instance = new FlurryAgentWrapper();
        }

        Log.i("flurry", "session started");
    }

    public static void setCallback(PostCallback callback) {
        mCallback = callback;
	}

	public static void initAd(String hook) {
		if (_instance != null) {
			hookname = hook;

			// The access code is read here, so checkOfferIntsall depends on initAd having run.
			apiAccessCode = Utils.getManifestStringValue(context, "FLURRY_SDK_API_ACCESS_CODE");

	        FlurryAgent.initializeAds(context);
			Log.i("flurry", "ad initialized");
		}
    }

    public static void endSession(Context context) {
		if (_instance != null) {
        FlurryAgent.onEndSession(context);
		}
    }
	
	private FlurryAgentWrapper() {

    }

	public static void onResume() {
		if(_instance != null) {
			// Resuming clears the open flag, so the catalog can be opened again after the user
			// returns from it.
			catalogOpened.set(false);
		}
	}

	public static boolean isCatalogOpen() {
		return catalogOpened.get();
	}

    public static boolean openCatalog() {

		if (_instance == null) {
        	Log.e(LOG_TAG, "Flurry is not initiated");
		} else if(hookname == null) {
				Log.e(LOG_TAG, "AppCircle is not initialized");
			} else {
				// The flag blocks repeated opening until onResume; this method always returns
				// false whatever happens.
				if (!catalogOpened.get()) {
					catalogOpened.set(true);
				LinearLayout layout = new LinearLayout(context);
				FlurryAgent.getAd(context, hookname, layout, FlurryAdSize.FULLSCREEN, TIMEOUT);
		        }
		}

		return false;
    }

    public static boolean checkOfferIntsall(){
    	if (_instance == null)
        	Log.e(LOG_TAG, "Flurry is not initiated");
    	else if (hookname == null)
			Log.e(LOG_TAG, "AppCircle is not initialized");
    	else {
			// Install time defaults to 0 when never stored.
			Long currentTime = getPreferenceValue(KEY_INSTALL_TIME);

    		Connector con = new Connector(context);
    		String android_id = getDeviceId();
    		List<FlurryReward> RewardContainer;
    		try {
				// Network or parse failure returns false and leaves the stored time unchanged.
				RewardContainer = con.getRewards(apiAccessCode, apiKey, android_id);
    		} catch (Exception e) {
    			return false;
    		} finally {
    			con.closeConnection();
    		}
    		long maxTime = 0;
    		// Only the latest install time matters; with an empty list maxTime stays 0 and nothing
    		// changes.
    		for (int i = 0; i < RewardContainer.size(); i++) {
    			if (maxTime < RewardContainer.get(i).getInstallTime()) {
    				maxTime = RewardContainer.get(i).getInstallTime();
				}
			}

    		// A stored 100 and a newest reward at 250 store 250 and return true; a later check
    		// with 250 still newest returns false.
    		if (currentTime < maxTime) {
    			setPreferenceValue(KEY_INSTALL_TIME, maxTime);
    			// no install time stored yet: the first check does not count as a new install
    			if (currentTime == 0) {
    				return false;
				}
    			return true;
    		}
    	}
		return false;
    }

    public static boolean isAdAvailable() {
    	// Called before initAd, hookname is null and context may be null.
    	return FlurryAgent.isAdAvailable(context, hookname, FlurryAdSize.FULLSCREEN, TIMEOUT);
    }

    private static void onEvent(final String event) {
		onEvent(event, null);
	}

	private static void onEvent(final String event, final String arg) {
		if (_instance == null) {
			Log.e("FlurryAgentWrapper", "Flurry is not initiated");
			return;
		}

	    // With an argument the event goes out with one "arg" entry; without one it is sent
	    // plainly.
	    Map<String, String> args = new HashMap<String, String>();
	    if (arg != null) {
	    	args.put("arg", arg);
	    	FlurryAgent.onEvent(event, args);
	    } else {
	    	FlurryAgent.onEvent(event);
	    }
	    if (showToasts) {
			// Toasts need setCallback beforehand; mCallback is null by default.
			mCallback.postToMainThread(new Runnable() {
				
	        @Override
	        public void run() {
	        	Toast.makeText(context, 
						arg != null ? event + ":" + arg : event, 
	        		Toast.LENGTH_LONG).show();
	        }
			});
	    }
	    if (writeLog) {
	    	Log.i(TAG_EVENT, arg != null ? event + ":" + arg : event);
	    }
	}

	/** click on "More Games" button */
	public static void onMoreGames() {
		onEvent("MoreGames_Tap");
	}

	/** click on "Newsletter" button */
	public static void onNewsletter() {
		onEvent("Subscribe_Tap");
	}

	/** click on "Yes" in RateIt dialog */
	public static void onRateIt() {
		onEvent("RateIT_Yes");
	}

	/** click on "Later" in RateIt dialog */
	public static void onRemindMeLater() {
		onEvent("RateIT_Later");
	}

	/** click on "No Thanks" in RateIt dialog */
	public static void onNoThanks() {
		onEvent("RateIT_No");
	}

	/** click on "Purchase" button on the main menu */
	public static void onPurchaseButton() {
		onEvent("IAPCatalog_Open");
	}

	/**
	 * click on "Buy" button on unlock/purchase screen for "theme" or "World" or other group of
	 * levels
	 */
	public static void onStartUnlock(String iapName) {
		onEvent("Unlock_" + iapName + "_Buy");
	}

	/** successful unlock of "theme" or "World" or other group of levels */
	public static void onUnlockCompleted(String iapName) {
		onEvent("Unlock_" + iapName + "_Success");
	}

	/** close unlock/purchase screen for "theme" or "World" or other group of levels */
	public static void onUnlockScreenClose(String iapName) {
		onEvent("Unlock_" + iapName + "_Close");
	}

	/** click on any "Buy" button in purchase catalog in order to purchase any product */
	public static void onStartPurchase(String iapName) {
		onEvent("IAP_" + iapName + "_Buy");
	}

	/** successful purchase of any product in purchase catalog */
	public static void onPurchaseCompleted(String iapName) {
		onEvent("IAP_" + iapName + "_Success");
	}

	/** close unlock/purchase screen for purchase and close purchase catalog */
	public static void onPurchaseScreenClose(String iapName) {
		onEvent("IAP_" + iapName + "_Close");
	}

	/** write custom event */
	public static void onCustomEvent(String name) {
		onEvent(name);
	}

	/** this events must be written only once */
	public static void onUniqueCustomEvent(String name) {
		// The check and save are not atomic, so concurrent calls with one name could log the event
		// twice.
		if (!hasUniqueEventOccured(name)) {
			onEvent(name);
			saveUniqueEvent(name);
		}
	}

	private static boolean hasUniqueEventOccured(String name) {
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		String state = prefs.getString(name, "");
		if (state.equals("occured")) {
			return true;
		} else {
			return false;
		}
	}

	private static void saveUniqueEvent(String name) {
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(name, "occured");
		// The "occured" marker lives in "flurry_prefs", while the install time uses the default
		// preferences.
		editor.commit();
	}
	
	/** write parameterised custom event */
	public static void onCustomEvent(String name, String param) {
		onEvent(name, param);
	}

	/** click on "Tell a Friend" button on the main menu */
	public static void onButtonTellAFriend() {
		onEvent("InviteFriend_Tap");
	}

	/** start level of any type */
	public static void onLevelStart(String levelName) {
		onEvent("Level_" + levelName + "_Start");
	}

	/** successful or unsuccessful level completion */
	public static void onLevelComplete(String levelName) {
		onEvent("Level_" + levelName + "_Complete");
	}
	
	private static Boolean setPreferenceValue(String prefernce, Long value) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
	    editor.putLong(prefernce, value);
	    return editor.commit();
	}
	
	private static Long getPreferenceValue(String prefernce) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	    return settings.getLong(prefernce, 0);
	}
	
	private static String getDeviceId() {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

    private static boolean isBadAndroidId(Context context) {
		String androidId = Settings.Secure.getString(context.getContentResolver(),
            Settings.Secure.ANDROID_ID);
        // A null id is treated as bad as well, so such devices get the fixed key.
        return androidId == null || androidId.equals(BAD_DEVICE_ID);
        }

    public static boolean isShowToasts() {
		return showToasts;
        }

    public static void setShowToasts(boolean showToasts) {
		FlurryAgentWrapper.showToasts = showToasts;
        }

    public static boolean isWriteLog() {
		return writeLog;
        }

    public static void setWriteLog(boolean writeLog) {
		FlurryAgentWrapper.writeLog = writeLog;
        }

    public static void onFacebookButton() {
		if (_instance == null) {
        	Log.e("FlurryAgentWrapper", "Flurry is not initiated");
        } else {
    		// These Facebook events go straight to FlurryAgent, so they show no toast and write no
    		// log.
    		FlurryAgent.onEvent("Facebook_Tap");
        }
        }

    public static void onFacebookSend() {
		if (_instance == null) {
        	Log.e("FlurryAgentWrapper", "Flurry is not initiated");
        } else {
			FlurryAgent.onEvent("Facebook_Send");
        }
        }

    public static void onFacebookCancel() {
		if (_instance == null) {
        	Log.e("FlurryAgentWrapper", "Flurry is not initiated");
        } else {
			FlurryAgent.onEvent("Facebook_Cancel");
        }
        }

        }
