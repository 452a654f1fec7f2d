package com.telvinix.alawarpayment;

/**
 * A payment in progress, handed to WelberexPaymentService.onStartPayment by whoever starts it.
 */
public interface WelberexPayment {
	/**
	 * success is false also when the activity resumes while the payment is still open.
	 */
	public void onPaymentComplete(boolean success);
}
