package com.fortumo.android;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the Fortumo SDK's payment activity. No carrier billing exists here: a payment
 * without a service id fails, any other is cancelled by the user, unless a test's own call to
 * setNextStatus says how the next one ends.
 */
public abstract class PaymentActivity extends Activity {
	private static int sNextStatus = PaymentResponse.CANCELED;

	public static void setNextStatus(int status) {
		sNextStatus = status;
	}

	protected void makePayment(PaymentRequest request) {
		Log.i("FortumoStandIn", "payment for " + request.productName + " on service " + request.serviceId);
		int status = request.serviceId == null ? PaymentResponse.FAILED : sNextStatus;
		sNextStatus = PaymentResponse.CANCELED;
		PaymentResponse response = new PaymentResponse();
		switch (status) {
		case PaymentResponse.BILLED:
			onPaymentSuccess(response);
			break;
		case PaymentResponse.PENDING:
			onPaymentPending(response);
			break;
		case PaymentResponse.FAILED:
			onPaymentFailed(response);
			break;
		default:
			onPaymentCanceled(response);
		}
	}

	protected abstract void onPaymentSuccess(PaymentResponse response);

	protected abstract void onPaymentPending(PaymentResponse response);

	protected abstract void onPaymentFailed(PaymentResponse response);

	protected abstract void onPaymentCanceled(PaymentResponse response);
}
