package com.feelingk.iap;

import android.app.Activity;
import android.util.Log;

import com.feelingk.iap.net.ItemAuthInfo;

/**
 * Stand-in for the T store library's purchase activity. No T store can be reached here: the
 * store's own purchase dialog is answered by the user cancelling, unless a test's own call to
 * setUserPays(true) says otherwise. Items bought in this process are remembered for sendItemAuth.
 */
public class IAPActivity extends Activity {
	private static final String TAG = "TStoreStandIn";
	private static final java.util.Set<String> sOwned = new java.util.HashSet<String>();
	private static boolean sUserPays;
	private IAPLibSetting mSetting;

	public static void setUserPays(boolean pays) {
		sUserPays = pays;
	}

	protected void IAPLibInit(IAPLibSetting setting) {
		if (setting == null || setting.AppID == null) {
			throw new IllegalArgumentException("no app id");
		}
		mSetting = setting;
		Log.i(TAG, "init " + setting.AppID);
	}

	/**
	 * Answers at once, with no dialog, before returning.
	 */
	protected void popPurchaseDlg(String pid, String tid, String userParam, String bpInfo) {
		Log.i(TAG, "purchase dialog " + pid);
		if (sUserPays) {
			sOwned.add(pid);
			mSetting.ClientListener.onItemPurchaseComplete();
		} else {
			mSetting.ClientListener.onDlgPurchaseCancel();
		}
	}

	protected void sendItemAuth(String pid) {
		ItemAuthInfo info = new ItemAuthInfo();
		info.pToken = sOwned.contains(pid) ? (mSetting.AppID + ":" + pid).getBytes() : null;
		mSetting.ClientListener.onItemAuthInfo(info);
	}
}
