/*
 * Extends the Fortumo PaymentActivity to run one non-consumable purchase and pass its outcome to
 * native code. initialize must store the callback before start, which launches this activity with
 * the callback's external directory as an extra. onCreate builds the request from manifest
 * meta-data and a product name, then calls makePayment. Each payment-result override posts the
 * matching static native method to the game thread through the shared callback. All of them except
 * pending then finish the activity.
 */
package com.telvinix;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.fortumo.android.PaymentActivity;
import com.fortumo.android.PaymentRequestBuilder;
import com.fortumo.android.PaymentResponse;
import com.telvinix.diag.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Scanner;

public final class FortumoBilling extends PaymentActivity {
	
    private static final String LOG_TAG = "TelvinixFortumoBilling";
    
    private static FortumoBillingCallback sCallback;
    
	public static void initialize(FortumoBillingCallback callback) {
		sCallback = callback;
	}

	/**
	 * Returns false when initialize has not run or the launch throws. true only means the activity
	 * was requested, not that any payment happened.
	 */
	public static boolean start() {
		boolean result = false;
		if (sCallback == null) {
			Log.e(LOG_TAG, "Not initialized");
		} else {
			try {
				Intent intent = new Intent(sCallback.getActivity(), FortumoBilling.class);
				intent.putExtra("externalDir", sCallback.getExternalDir());
	            sCallback.getActivity().startActivity(intent);
	            result = true;
            } catch (Exception e) {
            	Log.e(LOG_TAG, "Can't start billing activity: " + e.getMessage());
            }
    	}
		return result;
	}

	/**
	 * These native hooks share names with the PaymentActivity overrides below but take no
	 * arguments. They are invoked only through runnables posted to the game thread.
	 */
	static native void onPaymentCanceled();
	
	static native void onPaymentFailed();
	
	static native void onPaymentPending();
	
	static native void onPaymentSuccess();
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        final PaymentRequestBuilder prb = new PaymentRequestBuilder();
		try {
            // Both values come from manifest meta-data. A missing package or meta-data entry
            // throws, and the request then ends in the failure path below.
            prb.setService(getFortumoServiceID(), getFortumoInAppSecret());
            // product name: folded MD5 of the package name followed by the id from pid.txt
            MessageDigest digester = MessageDigest.getInstance("MD5");
            byte[] bytes = this.getPackageName().getBytes();
            digester.update(bytes, 0, bytes.length);
            byte[] digest = digester.digest();
            // hi takes digest bytes 0 to 7 and low takes bytes 8 to 15. Both are read as unsigned
            // 64-bit values and XORed, so the hex string has up to 16 digits with no leading
            // zeros.
            byte[] hi = new byte[8];
            byte[] low = new byte[8];
            for (int i = 0; i < 8; i++) {
            	hi[i] = digest[i];
            	low[i] = digest[i + 8];
            }
            BigInteger h = new BigInteger(1, hi);
            BigInteger l = new BigInteger(1, low);
            h = h.xor(l);
            // Stays -1 when pid.txt is missing, unreadable or does not start with a number, giving
            // a name that ends in -1. A file holding 42 gives a name that ends in 42.
            long pid = -1;
	        // Depends on the externalDir extra that start puts in the intent.
	        File filesDir = (File)getIntent().getExtras().get("externalDir");
	        File file = new File(filesDir, "pid.txt");
			try {
				FileInputStream inputStream = new FileInputStream(file);
	            Scanner scanner = null;
				try {
                    scanner = new Scanner(inputStream);
					if (scanner.hasNextLong()) {
						pid = scanner.nextLong();
					}
				}
				finally {
					if (scanner != null) {
						scanner.close();
					}
					inputStream.close();
				}
			} catch (IOException e) {
			}
            prb.setConsumable(false).setProductName(h.toString(16) + Long.toString(pid));
        } catch (Exception e) {
        	Log.e(LOG_TAG, "Can't build the payment request: " + e);
        	// Goes through the failure override, so native code gets onPaymentFailed on the game
        	// thread and the activity finishes without a payment attempt.
        	onPaymentFailed(null);
        	return;
        }
		makePayment(prb.build());
    }

    @Override
    protected void onPaymentSuccess(PaymentResponse status) {
        sCallback.postToGameThread(new Runnable() {
            @Override
            public void run() {
            	FortumoBilling.onPaymentSuccess();
            }
        });
        // finish activity
        finish();
    }

    /**
     * Unlike the other three outcomes, this one leaves the activity open.
     */
    @Override
    protected void onPaymentPending(PaymentResponse status) {
        sCallback.postToGameThread(new Runnable() {
            @Override
            public void run() {
            	FortumoBilling.onPaymentPending();
            }
        });
        // DO NOT finish activity
    }

    @Override
    protected void onPaymentFailed(PaymentResponse status) {
        sCallback.postToGameThread(new Runnable() {
            @Override
            public void run() {
            	FortumoBilling.onPaymentFailed();
            }
        });
        // finish activity
        finish();
    }

    @Override
    protected void onPaymentCanceled(PaymentResponse status) {
        sCallback.postToGameThread(new Runnable() {
            @Override
            public void run() {
            	FortumoBilling.onPaymentCanceled();
            }
        });
        // finish activity
        finish();
    }
    
	private String getFortumoServiceID() throws PackageManager.NameNotFoundException {
        ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
        // Throws NullPointerException when the manifest has no meta-data; onCreate then reports the
        // payment failed.
        return ai.metaData.getString("FORTUMO_SERVICE_ID");
	}
    
	private String getFortumoInAppSecret() throws PackageManager.NameNotFoundException {
        ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
        return ai.metaData.getString("FORTUMO_IN_APP_SECRET");
	}

}
