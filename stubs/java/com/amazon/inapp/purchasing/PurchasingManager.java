package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the Amazon SDK's purchasing manager and the store behind it. It keeps a log of
 * entitlements and revocations and answers on the main thread. Every purchase fails unless a test's
 * own call to setUserPays(true) says otherwise; revoke(sku) is the store taking one back.
 */
public final class PurchasingManager {
	private static final String TAG = "AmazonStandIn";
	private static final Handler sHandler = new Handler(Looper.getMainLooper());
	/** the purchase log: "+sku" entitled, "-sku" revoked */
	private static final List<String> sLog = new ArrayList<String>();
	private static BasePurchasingObserver sObserver;
	private static boolean sUserPays;

	public static void setUserPays(boolean pays) {
		sUserPays = pays;
	}

	public static void revoke(String sku) {
		sLog.add("-" + sku);
	}

	public static void registerObserver(BasePurchasingObserver observer) {
		sObserver = observer;
		// Always reports test mode, where the SDK passes true only in sandbox.
		sHandler.post(new Runnable() {
			public void run() {
				sObserver.onSdkAvailable(true);
			}
		});
	}

	/**
	 * No purchase screen is shown; setUserPays alone decides the outcome.
	 */
	public static String initiatePurchaseRequest(final String sku) {
		final String requestId = UUID.randomUUID().toString();
		Log.i(TAG, "purchase " + sku);
		final PurchaseResponse.PurchaseRequestStatus status;
		if (sLog.lastIndexOf("+" + sku) > sLog.lastIndexOf("-" + sku)) {
			status = PurchaseResponse.PurchaseRequestStatus.ALREADY_ENTITLED;
		} else if (sUserPays) {
			status = PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL;
			sLog.add("+" + sku);
		} else {
			status = PurchaseResponse.PurchaseRequestStatus.FAILED;
		}
		sHandler.post(new Runnable() {
			public void run() {
				Receipt receipt = status == PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL
						? new Receipt(sku, Receipt.ItemType.ENTITLED) : null;
				sObserver.onPurchaseResponse(new PurchaseResponse(requestId, status, receipt));
			}
		});
		return requestId;
	}

	public static String initiatePurchaseUpdatesRequest(Offset offset) {
		/* each SKU of the window once, as its latest entry there says */
		Map<String, String> latest = new LinkedHashMap<String, String>();
		for (String entry : sLog.subList(Math.min(offset.position, sLog.size()), sLog.size())) {
			latest.put(entry.substring(1), entry);
		}
		Set<Receipt> receipts = new LinkedHashSet<Receipt>();
		Set<String> revoked = new LinkedHashSet<String>();
		for (String entry : latest.values()) {
			if (entry.startsWith("+")) {
				receipts.add(new Receipt(entry.substring(1), Receipt.ItemType.ENTITLED));
			} else {
				revoked.add(entry.substring(1));
			}
		}
		final PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(receipts, revoked, new Offset(sLog.size()));
		sHandler.post(new Runnable() {
			public void run() {
				sObserver.onPurchaseUpdatesResponse(response);
			}
		});
		return UUID.randomUUID().toString();
	}
}
