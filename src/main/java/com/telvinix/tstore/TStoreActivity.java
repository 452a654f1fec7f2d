/*
 * Activity that runs one purchase. onCreate initializes the purchase library with the settings
 * built by initSettings, shows a centered spinner, and then either closes because no pid is set or
 * shows a confirmation dialog. All configuration is static and set beforehand through TStore:
 * settings, pid and dialog texts. sThis lets the static helpers reach the live instance, and close
 * finishes it and clears the reference. Every destruction is reported to native code through
 * pendingIsOver.
 */
package com.telvinix.tstore;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.feelingk.iap.IAPActivity;
import com.feelingk.iap.IAPLib;
import com.feelingk.iap.IAPLibSetting;
import com.telvinix.R;
import com.telvinix.diag.Log;

public class TStoreActivity extends IAPActivity {
	private static final String TAG = "TStoreActivity";

	/**
	 * These null address and zero port values are copied into every settings object built by
	 * initSettings.
	 */
	private static final String IP = null;
	private static final int PORT = 0;

	private static String purchaseTitle;
	private static String purchaseMessage;
	private static String cancelTitle;
	private static String cancelMessage;

	private static String sAid;
	private static String sPid;

	private static IAPLibSetting sSetting;
	private static TStoreActivity sThis = null;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.i(TAG, "start init");
		try {
			// Reads sSetting, so initSettings must have run first; any exception is logged and the
			// dialogs still appear.
			IAPLibInit(sSetting);
		} catch(Exception e) {
			Log.i(TAG, "error init" + e.getMessage());
			e.printStackTrace();
		}
		Log.i(TAG, "finish init");

		// Set here so the static helpers and dialog callbacks work from this point on.
		sThis = this;


		LinearLayout linear = new LinearLayout(this);
		linear.setGravity(Gravity.CENTER);
		linear.setOrientation(LinearLayout.VERTICAL);
		setContentView(linear, new LinearLayout.LayoutParams(
			LayoutParams.FILL_PARENT,
			LayoutParams.FILL_PARENT));
		ProgressBar indicator = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
		linear.addView(indicator, new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));

		if (null == sPid || sPid.length() == 0) {
			Log.e(TAG, "pid is empty");
			// With no pid the activity finishes right away, without showing any dialog.
			close();
		} else {
			showPrePurchaseDialog();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Native code is told on every destruction, whether the purchase completed, was cancelled
		// or never started.
		pendingIsOver();
	}

	private static native void pendingIsOver();

	public static void sendAuth() {
		// Does nothing when no instance is live.
		if (null != sThis) {
			sThis.sendItemAuth(sPid);
		}
	}

	public static void purchaseDlg() {
		if (null != sThis) {
			// Only the pid is passed; the other three arguments are null.
			sThis.popPurchaseDlg(sPid, null, null, null);
		}
	}

	public static void close() {
		if (null != sThis) {
			sThis.finish();
			// Cleared so later static calls become no-ops.
			sThis = null;
		}
	}

	public static void setPid(String pid) {
		sPid = pid;
	}

	public static void setMessages(
			String purchase_title, String purchase_message, String cancel_title, String cancel_message) {
		purchaseTitle = purchase_title;
		purchaseMessage = purchase_message;
		cancelTitle = cancel_title;
		cancelMessage = cancel_message;
	}

	/**
	 * Builds a new settings object each call; it takes effect at the next onCreate.
	 */
	public static void initSettings(
			String aid, IAPLib.OnClientListener listener) {
		Log.i(TAG, "init IAP activity");
		sAid = aid;
		sSetting = new IAPLibSetting();
		sSetting.AppID = sAid;
		sSetting.BP_IP = IP;
		sSetting.BP_Port = PORT;
		sSetting.ClientListener = listener;
		Log.i(TAG, "init IAP activity done");
	}

	/**
	 * OK starts the library's purchase dialog, while Cancel or back shows the cancel dialog.
	 */
	public static void showPrePurchaseDialog() {
		if (null != sThis) {
			AlertDialog.Builder alert_box = new AlertDialog.Builder(sThis);
			alert_box.setTitle(purchaseTitle)
				.setMessage(purchaseMessage)
				.setPositiveButton(sThis.getString(R.string.tstore_dialog_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						purchaseDlg();
					}
				})
				.setNegativeButton(sThis.getString(R.string.tstore_dialog_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						showCancelPurchaseDialog();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						showCancelPurchaseDialog();
					}
				})
				.show();
		}
	}

	/**
	 * Both the OK button and back dismissal close the activity.
	 */
	public static void showCancelPurchaseDialog() {
		AlertDialog.Builder alert_box = new AlertDialog.Builder(sThis);
		alert_box.setTitle(cancelTitle)
			.setMessage(cancelMessage)
			.setPositiveButton("ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					close();
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					close();
				}
			})
			.show();
	}
}
