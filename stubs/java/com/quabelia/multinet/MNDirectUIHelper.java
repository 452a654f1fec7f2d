package com.quabelia.multinet;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the QuabeLia SDK's UI helper: the host activity it draws over and whether its
 * dashboard is open. The dashboard opens only over a host activity.
 */
public class MNDirectUIHelper {
	private static Activity sHost;
	private static boolean sDashboardVisible;

	public static void setHostActivity(Activity activity) {
		sHost = activity;
		Log.i("QuabeLiaStandIn", "host " + activity);
	}

	public static void showDashboard() {
		sDashboardVisible = sHost != null;
		Log.i("QuabeLiaStandIn", "dashboard " + (sDashboardVisible ? "shown" : "not shown: no host"));
	}

	public static void hideDashboard() {
		sDashboardVisible = false;
	}

	public static boolean isDashboardVisible() {
		return sDashboardVisible;
	}
}
