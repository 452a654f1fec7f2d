package com.sponsorpay.sdk.android.publisher.currency;

/**
 * Listener for currency packets received from the SponsorPay currency server and for
 * failed currency requests.
 * <p>
 * Extends SPCurrencyServerListener. See superclass documentation for inherited methods.
 * 
 */
public interface SPDeltaCurrencyServerListener extends SPCurrencyServerListener {


}
