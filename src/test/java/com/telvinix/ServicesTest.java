/*
 * Runs under HttpRunner, so the app's own org.apache.http classes load, with Conscrypt turned off.
 * The first test checks Flurry wrapper output through log lines under the FlurryAgent tag, toasts
 * and the wrapper's event log. It also checks how ad requests are limited before and after a pause
 * and resume, and the install-reward check against Host.rewardsServer. The second test calls
 * static helpers on the WeirdPark MainActivity and checks the activities and intents they start:
 * the rate dialog, the share chooser, an opened URL and the subscriber screen.
 */
package com.telvinix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.telvinix.flurry.FlurryAgentWrapper;
import com.welberex.WelberexSubscriber.SubscriberActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(HttpRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ServicesTest {
	/**
	 * Collects, in order, the messages logged under the FlurryAgent tag.
	 */
	private static List<String> flurry() {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent")) {
			messages.add(item.msg);
		}
		return messages;
	}

	@Test
	public void flurrySessionEventsAdsAndRewards() throws Exception {
		String udid = "device-1";
		android.provider.Settings.Secure.putString(org.robolectric.RuntimeEnvironment.getApplication().getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID, udid);
		// Launches with offers on; the session start with the API key must be the first message
		// logged.
		Host.launch("<settings use_offers=\"true\"/>");
		assertTrue(flurry().contains("ads initialized"));
		assertEquals("session start flurry-api-key", flurry().get(0));

		FlurryAgentWrapper.onMoreGames();
		FlurryAgentWrapper.onCustomEvent("Boss", "level 3");
		FlurryAgentWrapper.onUniqueCustomEvent("FirstRun");
		// The second call for the same unique event adds nothing, so the event is logged only
		// once.
		FlurryAgentWrapper.onUniqueCustomEvent("FirstRun");
		assertTrue(flurry().containsAll(List.of("event MoreGames_Tap", "event Boss {arg=level 3}")));
		assertEquals(1, flurry().stream().filter("event FirstRun"::equals).count());

		FlurryAgentWrapper.setCallback(Host.game);
		// Once toasts and the write log are on, a level start shows a toast and logs under the
		// FlurryAgentWrapperEvents tag.
		FlurryAgentWrapper.setShowToasts(true);
		FlurryAgentWrapper.setWriteLog(true);
		FlurryAgentWrapper.onLevelStart("7");
		Host.pump();
		assertEquals("Level_7_Start", ShadowToast.getTextOfLatestToast());
		assertEquals("Level_7_Start", ShadowLog.getLogsForTag("FlurryAgentWrapperEvents").get(0).msg);

		FlurryAgentWrapper.openCatalog();
		// A repeated catalog open makes no second ad request; only after a pause and resume does
		// another request appear.
		FlurryAgentWrapper.openCatalog();
		assertEquals(1, flurry().stream().filter(m -> m.startsWith("ad asked for")).count());
		Host.controller.pause().resume();
		FlurryAgentWrapper.openCatalog();
		assertEquals(2, flurry().stream().filter(m -> m.startsWith("ad asked for")).count());
		assertFalse(FlurryAgentWrapper.isAdAvailable());

		// The rewards server maps the device id to a list of values. With one value the check is
		// false; once 250 is added it is true a single time and then false again.
		Map<String, List<Long>> installs = new HashMap<String, List<Long>>();
		installs.put(udid, new ArrayList<Long>(List.of(100L)));
		Server rewards = Host.rewardsServer(installs);
		try {
			assertFalse(FlurryAgentWrapper.checkOfferIntsall());
			installs.get(udid).add(250L);
			assertTrue(FlurryAgentWrapper.checkOfferIntsall());
			assertFalse(FlurryAgentWrapper.checkOfferIntsall());
		} finally {
			rewards.stop();
		}
	}

	@Test
	public void rateMyAppTellAFriendUrlAndSubscribe() throws Exception {
		Host.startGame();
		com.telvinix.WeirdPark.MainActivity.rateMyApp("Rate", "Like it?", "No", "Yes", "Later");
		Host.pump();
		// The rate dialog is an activity that the game starts; the rate button opens the market
		// page for the package and closes the dialog.
		Activity rate = Host.launchStarted(Host.game);
		assertEquals("Like it?", ((TextView) rate.findViewById(R.id.rate_text)).getText().toString());
		rate.findViewById(R.id.button_rate_it).performClick();
		Intent market = shadowOf(rate).getNextStartedActivity();
		assertEquals("market://details?id=" + Host.game.getPackageName(), market.getDataString());
		assertTrue(rate.isFinishing());

		com.telvinix.WeirdPark.MainActivity.tellAFriend("Play", "Get it at %s, more at %s");
		Host.pump();
		Intent chooser = shadowOf(Host.game).getNextStartedActivity();
		// The chooser wraps the share intent as EXTRA_INTENT; the two %s are filled with the app's
		// market link and then the developer page, where the space in the publisher name becomes a
		// plus sign.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Get it at https://market.android.com/details?id=" + Host.game.getPackageName()
				+ ", more at https://market.android.com/developer?pub=Sample+Publisher",
				mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());

		com.telvinix.WeirdPark.MainActivity.openURL("http://example.org/");
		assertEquals("http://example.org/", shadowOf(Host.game).getNextStartedActivity().getDataString());

		com.telvinix.WeirdPark.MainActivity.subscribe("Weird Park");
		Host.pump();
		Intent subscribe = shadowOf(Host.game).getNextStartedActivity();
		// Subscribe starts SubscriberActivity with the game title passed as the game extra.
		assertEquals(SubscriberActivity.class.getName(), subscribe.getComponent().getClassName());
		assertEquals("Weird Park", subscribe.getStringExtra("game"));
	}
}
