package com.MASTAdView;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;

/**
 * Stand-in for the Mocean (MAST) banner view. No ad server exists here: update() asks for nothing
 * and the view shows a plain grey placeholder where the banner would be.
 */
public class MASTAdView extends View {
	private final int mSite;
	private final int mZone;

	public MASTAdView(Context context, int site, int zone) {
		super(context);
		mSite = site;
		mZone = zone;
	}

	/**
	 * These setters ignore their arguments, unlike the real view's.
	 */
	public void setTest(boolean test) {
	}

	public void setUpdateTime(int seconds) {
	}

	public void setAd_Call_Timeout(int millis) {
	}

	public void setPremium(int premium) {
	}

	public void setMinSizeX(int size) {
	}

	public void setMinSizeY(int size) {
	}

	public void setMaxSizeX(int size) {
	}

	public void setMaxSizeY(int size) {
	}

	public void setInternalBrowser(boolean internal) {
	}

	public void update() {
		setBackgroundColor(Color.GRAY);
		Log.i("MoceanStandIn", "banner site " + mSite + " zone " + mZone);
	}
}
