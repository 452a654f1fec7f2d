/*
 * Tests SponsorPayWrapper against SponsorPayPublisher and VCSPoller: offer-wall intents, currency
 * requests, unlock checks, and the timing of the poller on Robolectric's main looper. Wrapper
 * results arrive as lines in Host.out after Host.pump, or as intents that the shadow activity
 * captures. The ANDROID_ID set at the start is the user id that earn credits.
 */
package com.telvinix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.sponsorpay.sdk.android.publisher.SponsorPayPublisher;
import com.sponsorpay.sdk.android.publisher.VCSPoller;
import com.sponsorpay.sdk.android.publisher.currency.CurrencyServerAbstractResponse;
import com.sponsorpay.sdk.android.publisher.currency.CurrencyServerDeltaOfCoinsResponse;
import com.sponsorpay.sdk.android.publisher.currency.SPDeltaCurrencyServerListener;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OffersTest {
	@Test
	public void sponsorPayOfferWallsCurrencyAndUnlocks() throws Exception {
		// Sets the device id to the same id that earn credits below, so the currency request finds
		// those coins.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "user-1");
		Host.startGame();
		SponsorPayWrapper.start(Host.game, null);

		// Before anything is unlocked, the check reports an error line rather than a completion.
		SponsorPayWrapper.checkOfferInstall("level5");
		Host.pump();
		assertTrue(Host.out.contains("SponsorPayWrapper.onCheckError()"));

		SponsorPayWrapper.openOfferWall("level5", "Level 5");
		Intent wall = shadowOf(Host.game).getNextStartedActivity();
		assertEquals(SponsorPayPublisher.OFFER_WALL, wall.getAction());
		assertEquals("level5", wall.getStringExtra("unlock_item"));
		// The first currency wall call starts no activity; only after a pause and resume does the
		// same call start one carrying app_id.
		SponsorPayWrapper.openCurrencyOfferWall("app-1", "token");
		assertNull(shadowOf(Host.game).getNextStartedActivity());
		Host.controller.pause().resume();
		SponsorPayWrapper.openCurrencyOfferWall("app-1", "token");
		assertEquals("app-1", shadowOf(Host.game).getNextStartedActivity().getStringExtra("app_id"));

		SponsorPayPublisher.earn("user-1", 5);
		SponsorPayWrapper.requestCurrency("coins", "Coins");
		Host.pump();
		// The 5 coins earned come back as the double 5.0, with the callback name spelled as it is
		// recorded.
		assertTrue(Host.out.contains("SponsorPayWrapper.onCurrencyRecieved(coins, Coins, 5.0)"));

		SponsorPayPublisher.unlock("level5");
		SponsorPayPublisher.unlock("level6");
		SponsorPayWrapper.checkOfferInstall("level5");
		Host.pump();
		// After level5 and level6 are unlocked, the check for level5 completes true, level6 counts
		// as installed and level7 does not.
		assertTrue(Host.out.contains("SponsorPayWrapper.onCheckComplete(true)"));
		assertTrue(SponsorPayWrapper.isOfferInstalled("level6"));
		assertFalse(SponsorPayWrapper.isOfferInstalled("level7"));
		SponsorPayWrapper.restoreTransactions();
		Host.pump();
		// Restoring transactions reports a completion of false.
		assertTrue(Host.out.contains("SponsorPayWrapper.onCheckComplete(false)"));

		assertFalse(SponsorPayWrapper.isNeedInstallOffer());
		SponsorPayWrapper.setNeedInstallOffer(true);
		assertTrue(SponsorPayWrapper.isNeedInstallOffer());
	}

	@Test
	public void pollerAsksAtItsIntervalsUntilStopped() {
		final List<Double> deltas = new ArrayList<Double>();
		SPDeltaCurrencyServerListener listener = new SPDeltaCurrencyServerListener() {
			public void onSPCurrencyServerError(CurrencyServerAbstractResponse response) {
			}

			public void onSPCurrencyDeltaReceived(CurrencyServerDeltaOfCoinsResponse response) {
				deltas.add(response.getDeltaOfCoins());
			}
		};
		SponsorPayPublisher.earn("user-2", 3);
		// The first poll runs as soon as the looper idles and delivers the 3 coins earned.
		VCSPoller.INSTANCE.startPoller(RuntimeEnvironment.getApplication(), "user-2", listener, null, "token", null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(3.0), deltas);
		// After 299 seconds there is still no second poll; one more second makes 300, and it
		// arrives, so the regular interval here is 300 seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(299));
		assertEquals(1, deltas.size());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(2, deltas.size());

		// After a reset, a poll runs right away and the next one comes 15 seconds later, not 300.
		VCSPoller.INSTANCE.resetPollerTime();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, deltas.size());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		assertEquals(4, deltas.size());

		// Once stopped, 600 seconds bring no further delta and the poller reports that it is not
		// running.
		VCSPoller.INSTANCE.stopPoller();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(600));
		assertEquals(4, deltas.size());
		assertFalse(VCSPoller.INSTANCE.isRunning());
	}
}
