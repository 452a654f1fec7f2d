/*
 * Posts a text message to the user's Facebook wall through the Facebook Android SDK, keeping all
 * state in static fields shared by every call. start must run first: it stores the activity, app
 * id and callback, checks whether the Facebook app package is installed and, if it is, builds the
 * client and reloads the saved token. share stores the message, then posts it at once when the
 * session is valid or else runs the login dialog, whose success saves the token and then posts.
 * SDK calls are handed to the callback's game thread, and authorizeCallback must receive the
 * activity result so that login can finish.
 */
package com.telvinix.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.telvinix.GoogleMarketAppDetails;
import com.telvinix.PostCallback;
import com.telvinix.diag.Log;

public class ShareToFacebook {
	
	/**
	 * Set by start and read by the later calls, so those calls depend on start having run first.
	 */
	static Activity sActivity;
	static String messageToPost;
	private static final String TOKEN = "access_token";
	private static final String EXPIRES = "expires_in";
	private static final String KEY = "facebook-credentials";
	private static final String APP_PACKAGE_NAME = "com.facebook.katana";
	private static final String TAG = "facebook";
	private static String APP_ID;
	private static PostCallback facebookCallback;
	/**
	 * The only permission requested by the login dialog in loginAndPostToWall.
	 */
	static final String[] PERMISSIONS = 
	    new String[] {"publish_stream"};
	
	public static boolean sIsAppInstalled;
	
	static Facebook facebook;  
	
	public static void start(Activity activity, String app_id, PostCallback callback)
	{
		sActivity = activity;
		APP_ID = app_id;
		facebookCallback = callback;
		// Sharing depends on this flag: when the package is missing, no client is created and
		// share does nothing.
		sIsAppInstalled = isFacebookAppInstalled();
		
		if (sIsAppInstalled)
		{
			facebook = new Facebook(APP_ID);
			// Reloads the token from an earlier login so share can post without showing the dialog
			// again. The validity result is ignored here because share checks the session itself.
			restoreCredentials(facebook);
		}
	}
	  
	/**
	 * Must be called from the activity's result handler so the SDK can finish the authorize flow
	 * started in loginAndPostToWall.
	 */
	public static void authorizeCallback(final int requestCode, final int resultCode, final Intent data)
	{
		facebookCallback.postToGameThread(new Runnable() {
			
			@Override
			public void run() {
				facebook.authorizeCallback(requestCode, resultCode, data);
			}
		});
	}

	public static void openMarketPage()
	{
		if (!sIsAppInstalled)
		{
			GoogleMarketAppDetails marketApp = new GoogleMarketAppDetails(sActivity, APP_PACKAGE_NAME);
			marketApp.execute();
			
			// Checked again right after the market request so that a client exists if the package
			// is now present.
			sIsAppInstalled = isFacebookAppInstalled();
			if (sIsAppInstalled) {
				facebook = new Facebook(APP_ID);
			}
		}
	}
	
	public static void setMessageText(String str)
	{
		messageToPost = str;
	}
	  
	 static boolean saveCredentials(Facebook facebook) 
	 {
			SharedPreferences.Editor editor = sActivity.getApplicationContext()
	          .getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
	      editor.putString(TOKEN, facebook.getAccessToken());
	      editor.putLong(EXPIRES, facebook.getAccessExpires());
	      return editor.commit();
	 }

	 private static boolean restoreCredentials(Facebook facebook) 
	 {
	     SharedPreferences sharedPreferences = sActivity.getApplicationContext()
	          .getSharedPreferences(KEY, Context.MODE_PRIVATE);
	      // The defaults of null and 0 apply when no login has been saved yet.
	      facebook.setAccessToken(sharedPreferences.getString(TOKEN, null));
	      facebook.setAccessExpires(sharedPreferences.getLong(EXPIRES, 0));
	      return facebook.isSessionValid();
	 }
	 
	 public static void share()
	 {
		 if (sIsAppInstalled)
		 {
			 if (!facebook.isSessionValid())
			 {
				 loginAndPostToWall();
			 }
			 else
			 {
				 postToWall(messageToPost);
			 }
		 }
	 }
	 
	 /**
	  * Unlike share(), this stores the given text first, so a login that completes later posts
	  * this text.
	  */
	 public static void share(String text)
	 {
		 if (sIsAppInstalled)
		 {
			 Log.e("facebook", "Share. Set text");
			 setMessageText(text);
			 Log.e("facebook", "Share. Check session");
			 if (!facebook.isSessionValid())
			 {
				 Log.d(TAG, "Session is not valid!");
				 loginAndPostToWall();
			 }
			 else
			 {
				 Log.d(TAG, "Session is valid!");
				 postToWall(messageToPost);
			 }
		 }
	 }

	 public static void loginAndPostToWall() 
	 {
		 facebookCallback.postToGameThread(new Runnable() {
			
			@Override
			public void run() {
		     facebook.authorize(sActivity, PERMISSIONS, new Facebook.DialogListener() {
	            @Override
	            public void onComplete(Bundle values) {
	            	// The token is saved before posting so the next start can restore it. On error
	            	// or cancel nothing is saved, and the message stays stored for a later share.
	            	saveCredentials(facebook);
	                if (messageToPost != null){
	                  postToWall(messageToPost);
	                }
	                Log.d(TAG, "Authentication success!");
	            }
	            @Override
	            public void onFacebookError(FacebookError error) {
	            	 Log.d(TAG, "Authentication with Facebook failed!");
	            }
	            @Override
	            public void onError(DialogError error) {
	            	 Log.d(TAG, "Authentication with Facebook failed!");
	            }
	            @Override
	            public void onCancel() {
	            	 Log.d(TAG, "Authentication with Facebook cancelled!");
	            }
	          });
			}
		});
	 }

	 public static void postToWall(final String message) 
	 {
		 facebookCallback.postToGameThread(new Runnable() {
				
				@Override
				public void run() {
		        	 Bundle parameters = new Bundle();
		        	 parameters.putString("message", message);
		        	 try
		        	 {
		        	 // Sends a POST to the user's feed on the game thread, with the text as the
		        	 // "message" parameter.
		        	 String response = facebook.request("me/feed", parameters, "POST");
		        	 Log.d(TAG, "got response: " + response);
		        	 // A null, empty or "false" response is logged as blank. Neither outcome is
		        	 // reported back to the caller, and exceptions are only logged.
		        	 if (response == null || response.equals("") || 
		        	       response.equals("false")) {
		        	   Log.d(TAG, "Blank response.");
		        	 }
		        	 else {
		        	   Log.d(TAG, "Message posted to your facebook wall!");
		        	 }
		        	 }
		        	 catch(Exception ex)
		        	 {
		        		 Log.d(TAG, "Failed to post to wall!");
		        		 ex.printStackTrace();
		        	 }
				}
			});
	 }
	 
	 public static boolean isFacebookAppInstalled()
	 {
		try 
	    {
			// Looks up the Facebook app package; a NameNotFoundException means the package is
			// absent.
			sActivity.getPackageManager().getApplicationInfo(APP_PACKAGE_NAME, 0);
	        return true;
	    } 
	    catch (PackageManager.NameNotFoundException e) 
	    {
	        return false;
	    }
	 }
	 
	 

}
