/*
 * Declares two notifications, one for an entered code and one for a canceled one.
 */
package com.telvinix.giftcodes;

public interface GiftCodesCallback {
	void onCodeEntered();
	void onCodeCanceled();
}
