/*
 * Checks the services the engine asks of GameThread while the game runs. After a pump, showMessage
 * and showLink appear as an alert dialog and a view intent, and the getters report the screen
 * size, the folders, the resource path and the language.
 */
package com.telvinix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.telvinix.sf.GameThread;
import com.telvinix.sf.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class EngineServicesTest {
	@Test
	public void messageLinkAndGettersAnswerTheEngine() throws Exception {
		Host.startGame();
		GameThread thread = MainActivity.gameThread;
		thread.showMessage("Caption", "Text");
		thread.showLink("http://example.org/help");
		Host.pump();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Caption", shadowOf(dialog).getTitle());
		assertEquals("Text", shadowOf(dialog).getMessage());
		Intent link = shadowOf(Host.game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("http://example.org/help", link.getDataString());

		// 1280x720 is the surface size that Host.startGame gives the game view.
		assertArrayEquals(new int[] { 1280, 720 }, thread.getScreenSize());
		assertEquals(Host.filesDir().getAbsolutePath(), thread.getExternalsFilesDir());
		assertEquals(Host.game.getFilesDir().getAbsolutePath(), thread.getFilesDir());
		assertEquals(Host.game.getPackageResourcePath(), thread.getResourcesPackagePath());
		// The expected en matches the locale the test runs under.
		assertEquals("en", thread.getSystemLanguage());
	}
}
