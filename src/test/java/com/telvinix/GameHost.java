package com.telvinix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;

import com.android.vending.billing.MarketBillingStandIn;

import com.telvinix.sf.MainActivity;

import java.io.File;

import org.eclipse.jetty.server.Server;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command (see README): runs the game under Robolectric as Android runs it from the
 * manifest's launcher entry, with the resource server stand-in serving -Dhost.server and the
 * Market billing stand-in bound, for
 * -Dhost.seconds seconds or until the game exits. Prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class GameHost {
	@Test
	public void run() throws Exception {
		// This serves the folder named by -Dhost.server on port 18089.
		Server server = Host.resourceServer(new File(System.getProperty("host.server")), 18089);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", "MarketBillingService"),
				new MarketBillingStandIn(RuntimeEnvironment.getApplication()));
		// It runs for 30 seconds when -Dhost.seconds is unset.
		long end = System.currentTimeMillis() + 1000L * Long.getLong("host.seconds", 30);
		Activity shown = Host.launch();
		Activity main = shown;
		String screen = "";
		boolean surface = false;
		while (System.currentTimeMillis() < end && !main.isFinishing()) {
			Host.pump();
			// This follows the newest activity started for a result, so the printed screen is the
			// one in front.
			Activity started = Host.launchStarted(shown);
			if (started != null) {
				shown = started;
			}
			String now = Host.screen(shown);
			if (!now.equals(screen)) {
				System.out.println("screen: " + now);
				screen = now;
			}
			// A finished child hands its result back, as Android does, before the game is shown
			// again.
			if (shown != main && shown.isFinishing()) {
				Host.returnResult(main, shown);
				shown = main;
			}
			// The surface is given once, only while the game's activity is in front and its game
			// thread exists.
			if (!surface && shown == main && MainActivity.gameThread != null) {
				Host.surface(1280, 720);
				surface = true;
			}
		}
		// Exit is asked for only when the game thread was started and the game still runs.
		if (surface && !main.isFinishing()) {
			MainActivity.gameThread.requestExit();
		}
		server.stop();
	}
}
