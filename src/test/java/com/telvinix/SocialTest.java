package com.telvinix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.widget.EditText;

import com.MASTAdView.MASTAdView;
import com.telvinix.alawarservices.WelberexServicesAgent;
import com.telvinix.appsflyer.AppsFlyerWrapper;
import com.telvinix.facebook.ShareToFacebook;
import com.telvinix.giftcodes.GiftCodesAgent;
import com.telvinix.heyzap.HeyZap;
import com.telvinix.mocean.MoceanWrapper;
import com.welberex.moregames.api.NewContnentHelper;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jetty.server.Server;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(HttpRunner.class)
public class SocialTest {
	/**
	 * Matches the whole message exactly, not a substring, against every line Robolectric captured
	 * under the tag; false when nothing was logged under it.
	 */
	private static boolean logged(String tag, String message) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.msg.equals(message)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void facebookLogsInSavesTheCredentialsAndPosts() throws Exception {
		Host.startGame();
		ShareToFacebook.start(Host.game, "fb-app", Host.game);
		// No Facebook package is installed yet, so start must record the app as missing.
		assertFalse(ShareToFacebook.sIsAppInstalled);
		ShareToFacebook.openMarketPage();
		assertEquals("market://details?id=com.facebook.katana", shadowOf(Host.game).getNextStartedActivity().getDataString());

		PackageInfo facebook = new PackageInfo();
		facebook.packageName = "com.facebook.katana";
		facebook.applicationInfo = new android.content.pm.ApplicationInfo();
		facebook.applicationInfo.packageName = facebook.packageName;
		// Registering the package with the shadow package manager lets the second start below find
		// the Facebook app.
		shadowOf(Host.game.getPackageManager()).installPackage(facebook);
		ShareToFacebook.start(Host.game, "fb-app", Host.game);
		// With no saved token the share has to log in first, and the loop below waits for that
		// login activity.
		ShareToFacebook.share("Hello");
		final List<ShadowActivity.IntentForResult> login = new ArrayList<ShadowActivity.IntentForResult>();
		Host.await("the login", 5000, () -> {
			ShadowActivity.IntentForResult started = shadowOf(Host.game).getNextStartedActivityForResult();
			if (started != null && started.requestCode == 32665) {
				login.add(started);
			}
			return !login.isEmpty();
		});
		assertEquals("com.facebook.katana", login.get(0).intent.getComponent().getPackageName());

		shadowOf(Host.game).callOnActivityResult(32665, Activity.RESULT_OK,
				new Intent().putExtra("access_token", "token-1").putExtra("expires_in", "3600"));
		Host.await("the post", 5000, () -> logged("FacebookStandIn", "POST me/feed Hello"));
		assertEquals("token-1", Host.game.getSharedPreferences("facebook-credentials", Context.MODE_PRIVATE)
				.getString("access_token", null));
	}

	@Test
	public void moreGamesPushAndAdSdksAreStarted() throws Exception {
		Host.startGame("<settings android_market=\"true\"/>");
		Host.awaitLine("MoreGames.enableMoreGamesButton()");
		assertTrue(logged("PushWooshStandIn", "register pushwoosh-app-id sender pushwoosh-sender-id"));
		MoreGames.startMoreGamesModule();
		Intent module = shadowOf(Host.game).getNextStartedActivity();
		assertEquals(NewContnentHelper.ACTION, module.getAction());
		assertEquals("HOT", module.getStringExtra("page"));
		// Delivers a new intent carrying a push payload, as a received push would reach the
		// activity.
		Host.controller.newIntent(new Intent().putExtra("PUSH_RECEIVE_EVENT", "{}"));
		assertTrue(logged("PushWooshWrapper", "Push recieved"));

		HeyZap.init(Host.game, Host.game);
		HeyZap.checkin("Playing");
		// The test waits only for the check-in line; the overlay load line is then expected to
		// have been logged already.
		Host.await("the check-in", 5000, () -> logged("HeyzapStandIn", "checkin " + Host.game.getPackageName() + " Playing"));
		assertTrue(logged("HeyzapStandIn", "load " + Host.game.getPackageName() + " overlay false"));

		ViewGroup layout = (ViewGroup) Host.game.getView();
		MoceanWrapper.init(Host.game, Host.game, 11, 22, layout);
		MoceanWrapper.start();
		// Runs the posted work that adds the banner view to the layout.
		Host.pump();
		assertTrue(layout.getChildAt(layout.getChildCount() - 1) instanceof MASTAdView);
		assertTrue(logged("MoceanStandIn", "banner site 11 zone 22"));

		AppsFlyerWrapper.start(Host.game, "af-key");
		AppsFlyerWrapper.onInAppPurchase("sword");
		assertTrue(logged("AppsFlyerStandIn", "tracking af-key"));
		assertTrue(logged("AppsFlyerStandIn", "event af-key In-App-Purchase sword"));
	}

	@Test
	public void giftCodeDialogShowsTheCodeTheServiceAnswered() throws Exception {
		Host.startGame();
		// md5("appiduserid" + key) begins with a zero digit, which the request's hash keeps
		Server bonus = Host.bonusServer("hash-key-0");
		try {
			// With a key other than the server's, the bonus code is expected to come back as this
			// fixed value.
			WelberexServicesAgent.init("app-1", "user-1", "wrong-key");
			assertEquals("aid37fh2", WelberexServicesAgent.getUserBonusCode());

			WelberexServicesAgent.init("app-1", "user-1", "hash-key-0");
			GiftCodesAgent.init(Host.game, Host.game);
			GiftCodesAgent.enterGiftCode("Your code");
			Host.pump();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Your code", shadowOf(dialog).getTitle());
			EditText code = (EditText) shadowOf(dialog).getView();
			// The code shown is the first 8 characters of the md5 of "app-1/user-1", as computed
			// by Host.md5.
			assertEquals(Host.md5("app-1/user-1").substring(0, 8), code.getText().toString());
		} finally {
			bonus.stop();
		}
	}

	@Test
	public void connectivityBroadcastTellsTheObservers() {
		final List<String> states = new ArrayList<String>();
		NetworkWatcher.registerObserver(new NetworkWatcher.NetworkStateObserver() {
			public void onNetworkWakeup() {
				states.add("wakeup");
			}

			public void onNetworkShutdown() {
				states.add("shutdown");
			}
		});
		Context app = RuntimeEnvironment.getApplication();
		// The active network is still the default one here, so this first broadcast must give a
		// wakeup.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Host.pump();
		// Clearing the active network info makes the next broadcast report that there is no
		// connection.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Host.pump();
		// Order matters: one wakeup and then one shutdown, so there is one callback for each
		// broadcast.
		assertEquals(List.of("wakeup", "shutdown"), states);
	}
}
