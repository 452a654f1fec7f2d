/*
 * Robolectric tests of the game's launch paths. Each test prepares files or assets through Host,
 * launches the main activity and checks what followed. Current resources start the game thread and
 * view; missing ones start ResourceDownloaderActivity for a result. A .loadmain marker uses
 * game.xml as it stands, and an empty or missing version.txt asset gives an error dialog.
 */
package com.telvinix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.telvinix.alawarpayment.WelberexPaymentService;
import com.telvinix.sf.GameView;
import com.telvinix.sf.MainActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void currentResourcesStartTheGame() throws Exception {
		// Resources that are already current mean no downloader is started, which the check below
		// confirms.
		Host.resourcesInPlace();
		Host.launch();
		assertTrue(new File(Host.filesDir(), "game.xml").exists());
		assertNotNull(MainActivity.gameThread);
		assertTrue(Host.gameView() instanceof GameView);
		assertNull(shadowOf(Host.game).getNextStartedActivity());
		// as the game's onDestroy does, before the surface has started the game
		assertTrue(Host.endsSoon(MainActivity.gameThread::requestExit));
	}

	@Test
	public void missingResourcesAreDownloadedFromTheGameXmlLink() throws Exception {
		// With nothing prepared, the launch has to ask for the resources.
		Host.launch();
		ShadowActivity.IntentForResult started = shadowOf(Host.game).getNextStartedActivityForResult();
		assertEquals(ResourceDownloaderActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(0, started.requestCode);
		// The download link and version file name are the ones this launch passes to the
		// downloader; 18089 is a local port.
		assertEquals("http://localhost:18089", started.intent.getStringExtra("link"));
		assertEquals("version.txt", started.intent.getStringExtra("verFile"));
	}

	@Test
	public void loadmainMarkerReadsTheGameXmlInPlaceAndSkipsTheCheck() throws Exception {
		String settings = "<settings welberex_payment=\"true\"/>";
		Host.write("game.xml", settings);
		// The empty .loadmain marker makes the launch take game.xml as written.
		Host.write(".loadmain", "");
		Host.launch();
		// game.xml must still hold exactly the settings written above, byte for byte.
		assertEquals(settings, new String(Files.readAllBytes(new File(Host.filesDir(), "game.xml").toPath()), "UTF-8"));
		// A payment context is present only if the welberex_payment setting in that game.xml was
		// read.
		assertNotNull(WelberexPaymentService.getApplicationContext());
		assertNull(shadowOf(Host.game).getNextStartedActivity());
	}

	@Test
	public void emptyOrMissingAssetsVersionShowsTheErrorDialog() throws Exception {
		// An empty version.txt and, with null, no asset at all must both give the same dialog.
		for (String version : new String[] { "", null }) {
			Host.installWithAsset("version.txt", version);
			Host.launch();
			Host.pump();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Error", shadowOf(dialog).getTitle());
			assertEquals("File version.txt is empty does not exists in assets", shadowOf(dialog).getMessage());
			// No activity starts after the error, so no download begins.
			assertNull(shadowOf(Host.game).getNextStartedActivity());
		}
	}
}
