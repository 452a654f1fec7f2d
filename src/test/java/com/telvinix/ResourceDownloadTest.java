/*
 * Runs the resource downloader end to end against a local Jetty server on port 18089 that serves a
 * temporary folder. That folder's version.txt holds a version number and the MD5 of
 * resources.pack, then each zip name followed by its MD5. The tests seed the app's files directory
 * to model a first start, an update, a corrupt pack and a partial pack. They then check the paths
 * the server saw in Host.requests, the unpacked files, and the downloader activity's result code
 * (2 on success, 1 on cancel). Error cases wait for the error panel, and stopServer frees the port
 * after each test.
 */
package com.telvinix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.telvinix.sf.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.jetty.server.Server;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourceDownloadTest {
	/**
	 * Gives each test a fresh, empty server root.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private Server server;

	@After
	public void stopServer() throws Exception {
		// Stays null in tests that start no server, such as those expecting the server to be down.
		if (server != null) {
			server.stop();
		}
	}

	private static byte[] zip(String name, String text) throws Exception {
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			ZipEntry entry = new ZipEntry(name);
			// Fixes the entry time, so the same name and text always give the same bytes and the
			// same MD5; an update test relies on a separately built b.zip matching the served one.
			entry.setTime(0);
			zip.putNextEntry(entry);
			zip.write(text.getBytes("UTF-8"));
		}
		return bytes.toByteArray();
	}

	/**
	 * Builds 2000 repetitive lines, "resource 0\n" to "resource 1999\n", which is 26890 bytes in
	 * all: 110 + 1080 + 11700 + 14000.
	 */
	private static byte[] pack() {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 2000; i++) {
			text.append("resource ").append(i).append('\n');
		}
		return text.toString().getBytes();
	}

	/** Fills the server folder: the pack, the zips named with their contents, version.txt. */
	private File serve(byte[] pack, String... zips) throws Exception {
		File root = folder.getRoot();
		Files.write(new File(root, "resources.pack").toPath(), pack);
		// Lines come in pairs. For serve(pack, "a", "first") the file reads "1", the pack MD5,
		// "a.zip", then the MD5 of a.zip; the zips argument must alternate name and content.
		StringBuilder version = new StringBuilder("1\n" + Host.md5(pack) + "\n");
		for (int i = 0; i < zips.length; i += 2) {
			byte[] data = zip(zips[i] + ".txt", zips[i + 1]);
			Files.write(new File(root, zips[i] + ".zip").toPath(), data);
			version.append(zips[i]).append(".zip\n").append(Host.md5(data)).append('\n');
		}
		Files.write(new File(root, "version.txt").toPath(), version.toString().getBytes());
		return root;
	}

	private void startServer() throws Exception {
		Host.requests.clear();
		// Clears the request log so that paths() sees only this run.
		server = Host.resourceServer(folder.getRoot(), 18089);
	}

	private static String local(String name) throws Exception {
		return new String(Files.readAllBytes(new File(Host.filesDir(), name).toPath()), "UTF-8");
	}

	/** The distinct paths asked for, in order (a compressible file is asked twice: size, then body). */
	private static List<String> paths() {
		List<String> paths = new ArrayList<String>();
		for (String request : new ArrayList<String>(Host.requests)) {
			// Each recorded request starts with its path and a space, followed by the range and
			// encoding, as in "/resources.pack bytes=13445- identity". The contains check keeps
			// only the first occurrence, which preserves order.
			String path = request.substring(0, request.indexOf(' '));
			if (!paths.contains(path)) {
				paths.add(path);
			}
		}
		return paths;
	}

	/** Launches the game and the downloader it starts; waits until the downloader ends. */
	private static Activity download() throws Exception {
		Host.launch();
		// The game starts the downloader; once it finishes, its result is passed back to the game.
		Activity downloader = Host.launchStarted(Host.game);
		assertTrue(downloader instanceof ResourceDownloaderActivity);
		Host.await("the download to end", 20000, downloader::isFinishing);
		Host.returnResult(Host.game, downloader);
		return downloader;
	}

	private static String error(Activity downloader) {
		Host.await("the error panel", 20000, () -> downloader.findViewById(R.id.err_layout).getVisibility() == View.VISIBLE);
		return ((TextView) downloader.findViewById(R.id.err_title)).getText().toString();
	}

	@Test
	public void firstStartDownloadsUnpacksChecksAndStartsTheGame() throws Exception {
		File root = serve(pack(), "a", "first", "b", "second");
		startServer();
		Activity downloader = download();
		// On success, version.txt is fetched first, then the zips in the order listed, then the
		// pack last with gzip. The zips are unpacked and deleted, the pack is stored as game.pack,
		// and version.txt is copied locally, while the game keeps running with its game thread.
		assertEquals(2, shadowOf(downloader).getResultCode());
		assertEquals(List.of("/version.txt", "/a.zip", "/b.zip", "/resources.pack"), paths());
		assertTrue(Host.requests.get(Host.requests.size() - 1).endsWith("gzip"));
		assertEquals("first", local("a.txt"));
		assertEquals("second", local("b.txt"));
		assertFalse(new File(Host.filesDir(), "a.zip").exists());
		assertEquals(new String(pack()), local("game.pack"));
		assertEquals(local("version.txt"), new String(Files.readAllBytes(new File(root, "version.txt").toPath())));
		assertNotNull(MainActivity.gameThread);
		assertFalse(Host.game.isFinishing());
	}

	@Test
	public void newerResourcesFetchOnlyTheChangedZips() throws Exception {
		byte[] oldA = zip("a.txt", "old");
		byte[] b = zip("b.txt", "second");
		// Seeds local version 0 with the same pack and b.zip hashes but an older a.zip hash, so
		// only a.zip differs from the server.
		Host.write("version.txt", "0\n" + Host.md5(pack()) + "\na.zip\n" + Host.md5(oldA) + "\nb.zip\n" + Host.md5(b) + "\n");
		Host.write("game.pack", new String(pack()));
		serve(pack(), "a", "new", "b", "second");
		startServer();
		Activity downloader = download();
		assertEquals(2, shadowOf(downloader).getResultCode());
		assertEquals(List.of("/version.txt", "/a.zip"), paths());
		// Waits briefly and pumps, so that a late callback would have run, before checking that no
		// error panel appeared.
		Thread.sleep(200);
		Host.pump();
		assertEquals(View.GONE, downloader.findViewById(R.id.err_layout).getVisibility());
		assertEquals("new", local("a.txt"));
		assertTrue(local("version.txt").startsWith("1\n"));
	}

	@Test
	public void brokenPackIsFetchedAgainAndAPartialOneResumes() throws Exception {
		byte[] pack = pack();
		serve(pack, "a", "first");
		byte[] broken = pack.clone();
		// Changes one byte, so the stored pack no longer matches the listed MD5 and must be
		// fetched again; version.txt is then expected to be asked for twice.
		broken[10] = 'X';
		Files.write(new File(Host.filesDir(), "resources.pack").toPath(), broken);
		startServer();
		assertEquals(2, shadowOf(download()).getResultCode());
		assertEquals(new String(pack), local("game.pack"));
		assertEquals(2, Host.requests.stream().filter(r -> r.startsWith("/version.txt ")).count());

		new File(Host.filesDir(), "version.txt").delete();
		new File(Host.filesDir(), "game.pack").delete();
		// Keeps the first 13445 of the 26890 bytes, so the next run resumes with a range request
		// from that offset using identity encoding, not gzip.
		try (FileOutputStream half = new FileOutputStream(new File(Host.filesDir(), "resources.pack"))) {
			half.write(pack, 0, pack.length / 2);
		}
		Host.requests.clear();
		assertEquals(2, shadowOf(download()).getResultCode());
		assertTrue(Host.requests.contains("/resources.pack bytes=" + pack.length / 2 + "- identity"));
		assertEquals(new String(pack), local("game.pack"));
	}

	@Test
	public void serverDownShowsTheErrorPanelAndCancelClosesTheGame() throws Exception {
		// No server is started here, so the downloader shows the serv_not_responding error; the
		// negative button gives result 1 and the game finishes.
		Host.launch();
		Activity downloader = Host.launchStarted(Host.game);
		assertTrue(error(downloader).startsWith(downloader.getString(R.string.serv_not_responding)));
		downloader.findViewById(R.id.err_neg).performClick();
		assertEquals(1, shadowOf(downloader).getResultCode());
		Host.returnResult(Host.game, downloader);
		assertTrue(Host.game.isFinishing());
	}

	@Test
	public void unreadablePackHashShowsTheErrorPanel() throws Exception {
		serve(pack());
		// Replaces the pack hash with text that is not a hash; this shows the same not-responding
		// message.
		Files.write(new File(folder.getRoot(), "version.txt").toPath(), "1\nnot-a-hash\n".getBytes());
		startServer();
		Host.launch();
		Activity downloader = Host.launchStarted(Host.game);
		assertTrue(error(downloader).startsWith(downloader.getString(R.string.serv_not_responding)));
	}

	@Test
	public void cancelWhileUnpackingStartsNoFurtherDownload() throws Exception {
		serve(pack(), "a", "first", "b", "second");
		startServer();
		// One-element arrays let the lambda reach the downloader, which is assigned only later,
		// and let the test see the cancel thread.
		final ResourcesDownloader[] downloader = new ResourcesDownloader[1];
		final Thread[] cancel = new Thread[1];
		// Every callback of this proxy returns null; on startUnpacking it cancels from another
		// thread and sleeps 500 ms, so the cancel lands while a.zip unpacks and b.zip is never
		// asked for.
		ResourcesDownloader.ResourcesDownloadState state = (ResourcesDownloader.ResourcesDownloadState) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] { ResourcesDownloader.ResourcesDownloadState.class }, (proxy, method, args) -> {
					if (method.getName().equals("startUnpacking")) {
						// the user cancels while a.zip unpacks
						cancel[0] = new Thread(downloader[0]::cancel);
						cancel[0].start();
						Thread.sleep(500);
					}
					return null;
				});
		downloader[0] = ResourcesDownloader.downloadResources("resources.pack", new File(Host.filesDir(), "version.txt"),
				Host.filesDir(), "http://localhost:18089", state);
		Host.await("the cancel", 20000, () -> cancel[0] != null);
		cancel[0].join(5000);
		Thread.sleep(500);
		assertEquals(List.of("/version.txt", "/a.zip"), paths());
	}

	@Test
	public void missingFileShowsTheErrorPanelAndRetryStartsAgain() throws Exception {
		serve(pack(), "a", "first");
		// Hides a.zip, so the server cannot supply it and the error names that file.
		new File(folder.getRoot(), "a.zip").renameTo(new File(folder.getRoot(), "hidden"));
		startServer();
		Host.launch();
		Activity downloader = Host.launchStarted(Host.game);
		assertTrue(error(downloader).contains("a.zip"));
		// Stops the server before starting a new one on the same port with a.zip restored; the
		// positive button then runs the whole download again to success.
		server.stop();
		new File(folder.getRoot(), "hidden").renameTo(new File(folder.getRoot(), "a.zip"));
		startServer();
		downloader.findViewById(R.id.err_pos).performClick();
		Host.await("the download to end", 20000, downloader::isFinishing);
		assertEquals(2, shadowOf(downloader).getResultCode());
		assertEquals("first", local("a.txt"));
	}

	@Test
	public void expansionFilesReachTheLicenceCheckAndShowItsRefusal() throws Exception {
		// Installs a game.xml asset with apk_expansion set, which adds the useExpansionFiles extra
		// and leads to a refused licence check message.
		Host.installWithAsset("game.xml", "<settings download_link=\"http://localhost:18089\" apk_expansion=\"true\"/>");
		Host.launch();
		Activity downloader = Host.launchStarted(Host.game);
		assertTrue(downloader.getIntent().getBooleanExtra("useExpansionFiles", false));
		assertTrue(error(downloader).endsWith("Can't check the license"));
	}

	@Test
	public void wifiCheckWithoutWifiSaysSoAndWaits() throws Exception {
		// With check_wifi set and no Wi-Fi, the panel shows the no_wifi_connection text and the
		// downloader stays open.
		Host.installWithAsset("game.xml", "<settings download_link=\"http://localhost:18089\" check_wifi=\"true\"/>");
		Host.launch();
		Activity downloader = Host.launchStarted(Host.game);
		assertTrue(error(downloader).startsWith(downloader.getString(R.string.no_wifi_connection)));
		assertFalse(downloader.isFinishing());
	}
}
