/*
 * Drives each store path under Robolectric. Every test launches the game with one game.xml
 * setting, runs a purchase through the store's static entry points, and checks the outcome through
 * printed lines, log tags such as MarketStandIn, dialogs, toasts or a result list. Host supplies
 * the launching, pumping and waiting, and static setUserPays switches on the store classes choose
 * between unpaid and paid outcomes.
 */
package com.telvinix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.android.vending.billing.MarketBillingStandIn;
import com.feelingk.iap.IAPActivity;
import com.fortumo.android.PaymentActivity;
import com.fortumo.android.PaymentResponse;
import com.quabelia.multinet.providers.MNVShopProvider;
import com.telvinix.alawarpayment.WelberexPaymentService;
import com.telvinix.amazon.billing.AmazonBilling;
import com.telvinix.amazon.billing.WaitActivity;
import com.telvinix.billing.InAppBilling;
import com.telvinix.tstore.TStore;
import com.telvinix.tstore.TStoreActivity;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	/**
	 * All log entries under one tag, joined into a single string for substring checks.
	 */
	private static String log(String tag) {
		return ShadowLog.getLogsForTag(tag).toString();
	}

	@Test
	public void marketBillingBroadcastsEndInPurchaseEvents() throws Exception {
		MarketBillingStandIn market = new MarketBillingStandIn(RuntimeEnvironment.getApplication());
		// Binding to the Market billing service's component name now reaches this
		// MarketBillingStandIn instance.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", "MarketBillingService"), market);
		Host.startGame("<settings use_billing=\"true\"/>");
		// Purchases wait, for up to 5 s, until billing support is reported.
		Host.await("billing support", 5000, () -> InAppBilling.self().isBillingSupported());

		assertTrue(InAppBilling.self().requestPurchase("sword"));
		// While the user does not pay, the request still succeeds, and the event for sword arrives
		// with state 0.
		Host.awaitLine("InAppBilling.onPurchaseEvent(sword, 0)");
		assertTrue(log("MarketStandIn").contains("REQUEST_PURCHASE sword"));

		MarketBillingStandIn.setUserPays(true);
		assertTrue(InAppBilling.self().requestPurchase("shield"));
		Host.awaitLine("InAppBilling.onPurchaseEvent(shield, 2)");

		// After the refund, restoreTransactions reports shield again with state 3, and delivering
		// notification n2 makes the market log CONFIRM_NOTIFICATIONS.
		market.refund("shield");
		InAppBilling.self().restoreTransactions();
		Host.awaitLine("InAppBilling.onPurchaseEvent(shield, 3)");
		assertTrue(InAppBilling.self().sendPurchaseDelivered("n2"));
		Host.await("the confirmation", 5000, () -> log("MarketStandIn").contains("CONFIRM_NOTIFICATIONS"));

		ConnectivityManager cm = (ConnectivityManager) Host.game.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, a purchase request is refused at once.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertFalse(InAppBilling.self().requestPurchase("sword"));
	}

	@Test
	public void amazonPurchaseAndUpdatesSetThePurchaseState() throws Exception {
		Host.launch("<settings kindle_fire=\"true\"/>");
		AmazonBilling.startPurchase("hat");
		// startPurchase starts WaitActivity for a result; the host builds it so that the test can
		// watch it finish.
		Activity wait = Host.launchStarted(Host.game);
		assertTrue(wait instanceof WaitActivity);
		Host.await("the failed purchase", 5000, () -> AmazonBilling.getPurchaseState("hat") == 2);
		assertTrue(wait.isFinishing());
		assertFalse(AmazonBilling.isPurchased("hat"));

		PurchasingManager.setUserPays(true);
		AmazonBilling.startPurchase("hat");
		Host.await("the purchase", 5000, () -> AmazonBilling.getPurchaseState("hat") == 1);
		assertTrue(AmazonBilling.isPurchased("hat"));

		PurchasingManager.revoke("hat");
		AmazonBilling.updatePurchase();
		// The update ends by storing offset 2 in the PurchasingStates preferences, which the test
		// takes as its sign that the update has finished.
		Host.await("the stored offset", 5000, () -> "2".equals(
				Host.game.getSharedPreferences("PurchasingStates", Context.MODE_PRIVATE).getString("offset", null)));
		assertFalse(AmazonBilling.isPurchased("hat"));
		// Puts the flag back to false, the setting the first half of this test relied on.
		PurchasingManager.setUserPays(false);
	}

	@Test
	public void tstorePurchaseDialogCancelsUnpaidAndCompletesPaid() throws Exception {
		Host.launch("<settings t_store=\"true\"/>");
		com.telvinix.WeirdPark.MainActivity.setTStoreStrings(true);
		TStore.start("tstore-pid-full");
		Host.pump();
		Activity store = Host.launchStarted(Host.game);
		assertTrue(store instanceof TStoreActivity);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Full game", shadowOf(dialog).getTitle());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.pump();
		// Confirming without payment replaces the purchase dialog with one titled Purchase
		// cancelled, and nothing is marked purchased.
		assertEquals("Purchase cancelled", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertFalse(TStore.isPurchased("tstore-pid-full"));

		IAPActivity.setUserPays(true);
		TStore.start("tstore-pid-full");
		Host.pump();
		store = Host.launchStarted(Host.game);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.pump();
		// A paid purchase prints the engine call, marks the product purchased and finishes the
		// store activity.
		assertTrue(Host.out.contains("TStore.setPurchaseComplete()"));
		assertTrue(TStore.isPurchased("tstore-pid-full"));
		assertTrue(store.isFinishing());
		IAPActivity.setUserPays(false);
	}

	@Test
	public void fortumoNamesTheProductAndReportsEachOutcome() throws Exception {
		// Before the game starts and initialize runs, start returns false.
		assertFalse(FortumoBilling.start());
		Host.startGame();
		Host.write("pid.txt", "42");
		FortumoBilling.initialize(Host.game);
		byte[] digest = MessageDigest.getInstance("MD5").digest(Host.game.getPackageName().getBytes());
		// The expected product is the two 64-bit halves of the package name's MD5, XORed and
		// written in hex without leading zeros, followed by the pid from pid.txt, here 42.
		String product = Long.toHexString(ByteBuffer.wrap(digest).getLong(0) ^ ByteBuffer.wrap(digest).getLong(8)) + "42";

		int[] outcomes = { PaymentResponse.CANCELED, PaymentResponse.FAILED, PaymentResponse.PENDING, PaymentResponse.BILLED };
		String[] callbacks = { "onPaymentCanceled", "onPaymentFailed", "onPaymentPending", "onPaymentSuccess" };
		for (int i = 0; i < outcomes.length; i++) {
			PaymentActivity.setNextStatus(outcomes[i]);
			assertTrue(FortumoBilling.start());
			Activity payment = Host.launchStarted(Host.game);
			Host.awaitLine("FortumoBilling." + callbacks[i] + "()");
			// Every outcome calls its own callback, and the payment activity finishes for every
			// outcome except PENDING.
			assertEquals(outcomes[i] != PaymentResponse.PENDING, payment.isFinishing());
		}
		assertTrue(log("FortumoStandIn").contains("payment for " + product + " on service fortumo-service"));
	}

	@Test
	public void quabeliaShopDashboardAndHostActivity() throws Exception {
		Host.launch("<settings play_phone_billing=\"true\"/>");
		QuabeLiaWrapper.login();
		QuabeLiaWrapper.showDashboardButton(true);
		Host.pump();
		assertTrue(QuabeLiaWrapper.isDashboardOpen());
		// The dashboard button's gravity, logged under QuabeLiaStandIn, must be LEFT combined with
		// TOP.
		assertTrue(log("QuabeLiaStandIn").contains("button shown at " + (android.view.Gravity.LEFT | android.view.Gravity.TOP)));

		QuabeLiaWrapper.requestPurchase(7);
		Host.pump();
		// An unpaid request reports item 0 with false and shows a Purchase cancelled toast; a paid
		// one reports item 7 with true.
		assertTrue(Host.out.contains("QuabeLiaWrapper.onPurchaseEvent(0, false)"));
		assertEquals("Purchase cancelled", ShadowToast.getTextOfLatestToast());
		MNVShopProvider.setUserPays(true);
		QuabeLiaWrapper.requestPurchase(7);
		Host.pump();
		assertTrue(Host.out.contains("QuabeLiaWrapper.onPurchaseEvent(7, true)"));
		MNVShopProvider.setUserPays(false);

		Host.controller.pause();
		List<ShadowLog.LogItem> quabelia = ShadowLog.getLogsForTag("QuabeLiaStandIn");
		// On pause the logged host is cleared, so the last line reads host null; resume sets the
		// game activity again.
		assertEquals("host null", quabelia.get(quabelia.size() - 1).msg);
		Host.controller.resume();
		assertTrue(log("QuabeLiaStandIn").contains("host " + Host.game));
	}

	@Test
	public void paymentServiceCompletesOnSuccessAndFailsOnResume() throws Exception {
		Host.launch("<settings welberex_payment=\"true\"/>");
		final List<Boolean> results = new ArrayList<Boolean>();
		// results::add records each completion. The first payment completes with true on
		// onPaymentSuccess; the second, still open, completes with false when the activity
		// resumes.
		WelberexPaymentService.onStartPayment(results::add);
		WelberexPaymentService.onPaymentSuccess(1);
		WelberexPaymentService.onStartPayment(results::add);
		Host.controller.pause().resume();
		assertEquals(List.of(true, false), results);
	}
}
