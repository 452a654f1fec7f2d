/*
 * Receives broadcasts and, on each one, re-checks connectivity and tells every registered observer
 * whether the network is up or down. The observers live in one static list shared by all receiver
 * instances, so registrations outlast any single broadcast.
 */
package com.telvinix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

public class NetworkWatcher extends BroadcastReceiver {
	
	public static interface NetworkStateObserver {
		public void onNetworkWakeup();
		public void onNetworkShutdown();
	}
	
	public static void registerObserver(NetworkStateObserver observer) {
		sObservers.add(observer);
	}
	
	public static void unregisterObserver(NetworkStateObserver observer) {
		sObservers.remove(observer);
	}
	
	/**
	 * Duplicates are kept, so an observer added twice is notified twice, and remove drops one
	 * occurrence.
	 */
	private static List<NetworkStateObserver> sObservers = new ArrayList<NetworkStateObserver>();
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (isConnected(context)) {
			for (NetworkStateObserver observer: sObservers) {
				observer.onNetworkWakeup();
			}
		} else {
			for (NetworkStateObserver observer: sObservers) {
				observer.onNetworkShutdown();
			}
		}
	}

	public static boolean isConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		return ni != null && ni.isConnected();
	}

}
