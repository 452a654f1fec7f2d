/*
 * Stores ad settings from init; start then builds a MASTAdView on the main thread, configures it
 * and adds it to the stored layout. init must run before start, and each call to start creates and
 * adds another view.
 */
package com.telvinix.mocean;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.MASTAdView.MASTAdView;
import com.telvinix.PostCallback;

public class MoceanWrapper {
	private static int sSite;
	private static int sZone;
	private static PostCallback sCallback;
	private static MASTAdView sAdServerView = null;
	private static Context sContext;
	private static View sLayout;
	
	/**
	 * The layout is kept as a View but must be a ViewGroup, because start casts it before adding
	 * the ad view.
	 */
	public static void init(Context context,PostCallback callback, int site, int zone, View layout)
	{
		sContext=context;
		sSite = site;
		sZone = zone;
		sLayout=layout;
		sCallback = callback;
	}
	
	public static void start()
	{
		sCallback.postToMainThread(new Runnable() {
			@Override
			public void run() {
				// Built inside the posted Runnable because Android views must be created and
				// attached on the UI thread.
				sAdServerView = new MASTAdView(sContext, sSite, sZone);
	            sAdServerView.setLayoutParams(new ViewGroup.LayoutParams(
	                ViewGroup.LayoutParams.FILL_PARENT,
	                250
	                ));
	    			sAdServerView.setTest(false);
	    			sAdServerView.setVisibility(View.VISIBLE);
	    			sAdServerView.setUpdateTime(60);
	    			sAdServerView.setAd_Call_Timeout(2000);
	    			sAdServerView.setPremium(1);
	 
	    			sAdServerView.setMinSizeX(200);
	    			sAdServerView.setMinSizeY(40);
	    			sAdServerView.setMaxSizeX(320);
	    			sAdServerView.setMaxSizeY(50);

	    		    sAdServerView.setBackgroundColor(0);
	    		    sAdServerView.setInternalBrowser(false);

	    			sAdServerView.update();
	    			sAdServerView.requestLayout();

	    			((ViewGroup)sLayout).addView(sAdServerView);
			}
		});
	}
}
