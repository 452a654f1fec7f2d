package com.telvinix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvinix.sf.GameView;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.server.handler.gzip.GzipHandler;
import org.eclipse.jetty.util.resource.ResourceFactory;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's part, as Android and the window system play it, for the start command and the tests:
 * launching activities and returning their results, the game view's surface, the main looper. It
 * also keeps every line printed on standard output, where the engine stand-in prints its calls.
 */
public final class Host {
	/**
	 * The list is synchronized because the game thread prints while the test thread reads.
	 */
	public static final List<String> out = Collections.synchronizedList(new ArrayList<String>());

	static {
		// Autoflush is on. Only println(String) is captured, so other print calls reach the
		// console but not out.
		System.setOut(new PrintStream(System.out, true) {
			@Override
			public void println(String line) {
				Host.out.add(line);
				super.println(line);
			}
		});
	}

	public static com.telvinix.WeirdPark.MainActivity game;
	public static ActivityController<com.telvinix.WeirdPark.MainActivity> controller;

	/** Starts the launcher activity through create, start, resume and window focus. */
	public static com.telvinix.WeirdPark.MainActivity launch() {
		// Earlier output is cleared so awaitLine sees only this launch's lines.
		out.clear();
		controller = Robolectric.buildActivity(com.telvinix.WeirdPark.MainActivity.class).create().start().resume().visible();
		// Window focus is given after resume, as Android gives it to a launched activity.
		controller.windowFocusChanged(true);
		game = controller.get();
		return game;
	}

	/** The folder game.xml and the resources are kept in, as the game sees it. */
	public static File filesDir() {
		return Utils.getExternalFilesDir(org.robolectric.RuntimeEnvironment.getApplication());
	}

	/** Writes what a finished download leaves: version.txt with the assets' version and game.pack. */
	public static void resourcesInPlace() throws java.io.IOException {
		write("version.txt", "1\n");
		write("game.pack", "pack");
	}

	public static void write(String name, String text) throws java.io.IOException {
		java.nio.file.Files.write(new File(filesDir(), name).toPath(), text.getBytes("UTF-8"));
	}

	/** Starts the game with its resources in place and its surface at 1280x720, and waits for a frame. */
	public static com.telvinix.WeirdPark.MainActivity startGame() throws java.io.IOException {
		resourcesInPlace();
		return startGame(launch());
	}

	/** Starts the game as above, reading these game.xml settings in place (the .loadmain marker). */
	public static com.telvinix.WeirdPark.MainActivity startGame(String settings) throws java.io.IOException {
		return startGame(launch(settings));
	}

	private static com.telvinix.WeirdPark.MainActivity startGame(com.telvinix.WeirdPark.MainActivity game) {
		// This matches the 1280x720 the tests compare getScreenSize with.
		surface(1280, 720);
		awaitLine("CAndroidApplication.appDraw()");
		return game;
	}

	/** Launches the game reading these game.xml settings in place (the .loadmain marker). */
	public static com.telvinix.WeirdPark.MainActivity launch(String settings) throws java.io.IOException {
		write("game.xml", settings);
		// The empty .loadmain file marks game.xml to be read from this folder.
		write(".loadmain", "");
		return launch();
	}

	/**
	 * Installs the app again with another text for one of its assets, or without it for a null
	 * text: a copy of the resource APK becomes the package's resource path.
	 */
	public static void installWithAsset(String name, String text) throws Exception {
		File apk = File.createTempFile("app", ".ap_");
		try (java.util.zip.ZipFile original = new java.util.zip.ZipFile("target/app.ap_");
				java.util.zip.ZipOutputStream copy = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(apk))) {
			for (java.util.zip.ZipEntry entry : java.util.Collections.list(original.entries())) {
				// A null text drops the entry here, so text.getBytes below is never reached with
				// null.
				if (text == null && entry.getName().equals("assets/" + name)) {
					continue;
				}
				// A fresh ZipEntry keeps only the name, so the changed entry's size and CRC are
				// computed anew.
				copy.putNextEntry(new java.util.zip.ZipEntry(entry.getName()));
				copy.write(entry.getName().equals("assets/" + name) ? text.getBytes("UTF-8")
						: original.getInputStream(entry).readAllBytes());
			}
		}
		// mResDir of the base context's package info is set to the copy, so later asset reads see
		// the new text.
		Object context = ((android.content.ContextWrapper) org.robolectric.RuntimeEnvironment.getApplication()).getBaseContext();
		java.lang.reflect.Field packageInfo = context.getClass().getDeclaredField("mPackageInfo");
		packageInfo.setAccessible(true);
		Object loadedApk = packageInfo.get(context);
		java.lang.reflect.Field resDir = loadedApk.getClass().getDeclaredField("mResDir");
		resDir.setAccessible(true);
		resDir.set(loadedApk, apk.getAbsolutePath());
	}

	/** Plays the window system: the game view's surface is created, then given a size. */
	public static void surface(int width, int height) {
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(gameView()).getFakeSurfaceHolder();
		// The callback list is copied, since a callback may add or remove callbacks while it runs.
		for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
			callback.surfaceCreated(holder);
		}
		// 1 is PixelFormat.RGBA_8888. The width and height are what the game sees.
		holder.emitSurfaceChanged(1, width, height);
	}

	public static GameView gameView() {
		// The game view is the first child of the activity's view.
		return (GameView) ((ViewGroup) game.getView()).getChildAt(0);
	}

	/** Runs the main looper until the condition holds, or fails after the given time. */
	public static void await(String what, long millis, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + millis;
		// The condition is tested before the clock, so a condition true at the deadline still
		// passes.
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			pump();
		}
	}

	public static void pump() {
		// This runs what other threads posted to the main thread. The 10 ms sleep lets the game
		// thread go on.
		shadowOf(Looper.getMainLooper()).idle();
		SystemClock.sleep(10);
	}

	/** Runs a call that may wait on the game thread on a thread of its own: true if it ends within 5 s. */
	public static boolean endsSoon(Runnable call) throws InterruptedException {
		Thread thread = new Thread(call);
		// The thread is a daemon, so a call stuck on the game thread does not keep the JVM alive.
		thread.setDaemon(true);
		thread.start();
		thread.join(5000);
		return !thread.isAlive();
	}

	/** Waits for a line that the engine stand-in (or anything else) printed. */
	public static void awaitLine(final String line) {
		// This matches whole printed lines only, not parts of them.
		await(line, 10000, () -> out.contains(line));
	}

	/** Launches the activity that the given one started for a result, as Android would, or null. */
	public static Activity launchStarted(Activity from) throws ClassNotFoundException {
		// Only activities started for a result are seen. Plain startActivity calls are not
		// launched here.
		ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
		if (started == null) {
			return null;
		}
		Class<? extends Activity> type = Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity child = Robolectric.buildActivity(type, started.intent).setup().get();
		// The request code is kept on the child so returnResult can hand it back, or -1 if it is
		// missing.
		child.getIntent().putExtra("host.requestCode", started.requestCode);
		return child;
	}

	/** Hands a finished activity's result back to the one that started it. */
	public static void returnResult(Activity from, Activity child) {
		shadowOf(from).callOnActivityResult(child.getIntent().getIntExtra("host.requestCode", -1),
				shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	/** What the resource server was asked: path, Range and Accept-Encoding of each request. */
	public static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	/** Starts the resource server stand-in: a static file server for the folder, with gzip. */
	public static Server resourceServer(File folder, int port) throws Exception {
		Server server = new Server(port);
		ResourceHandler files = new ResourceHandler();
		files.setBaseResource(ResourceFactory.of(server).newResource(folder.toPath()));
		GzipHandler gzip = new GzipHandler(files);
		server.setHandler(new Handler.Wrapper(gzip) {
			@Override
			public boolean handle(Request request, Response response, Callback callback) throws Exception {
				// The request is recorded before it is handled. A missing header shows as null.
				requests.add(request.getHttpURI().getPath() + " " + request.getHeaders().get("Range") + " "
						+ request.getHeaders().get("Accept-Encoding"));
				return super.handle(request, response, callback);
			}
		});
		server.start();
		return server;
	}

	/**
	 * The bonus-code web service stand-in (entry.php, port 80, its host name mapped to this machine
	 * by the hosts file): a request whose hash is md5, in 32 hex digits, of its sorted argument
	 * names and the hash key gets a code computed from its app and user ids; any other request is
	 * refused with 403.
	 */
	public static Server bonusServer(final String hashKey) throws Exception {
		Server server = new Server(80);
		server.setHandler(new Handler.Abstract() {
			@Override
			public boolean handle(Request request, Response response, Callback callback) throws Exception {
				org.eclipse.jetty.util.Fields query = Request.extractQueryParameters(request);
				String appId = query.getValue("appid");
				String userId = query.getValue("userid");
				// The hash covers only the names appid and userid with the key, not their values.
				// Example: key k hashes "appiduseridk".
				if (!md5("appiduserid" + hashKey).equals(query.getValue("hash"))) {
					Response.writeError(request, response, callback, 403);
					return true;
				}
				// The code is the first 8 hex digits of md5 of "appid/userid", so a test can
				// compute it too.
				String code = md5(appId + "/" + userId).substring(0, 8);
				Content.Sink.write(response, true, "{\"Response\": { \"code\": \"" + code + "\" }}", callback);
				return true;
			}
		});
		server.start();
		return server;
	}

	/**
	 * The Flurry rewards server stand-in (HTTPS on port 443 as api.flurry.com, with the test trust
	 * store): answers the install times that the test recorded for the request's UDID.
	 */
	public static Server rewardsServer(final java.util.Map<String, List<Long>> installs) throws Exception {
		Server server = new Server();
		org.eclipse.jetty.util.ssl.SslContextFactory.Server ssl = new org.eclipse.jetty.util.ssl.SslContextFactory.Server();
		ssl.setKeyStorePath(new File("src/test/resources/rewards.p12").getAbsolutePath());
		ssl.setKeyStorePassword("standin");
		org.eclipse.jetty.server.ServerConnector connector = new org.eclipse.jetty.server.ServerConnector(server, ssl);
		connector.setPort(443);
		server.addConnector(connector);
		server.setHandler(new Handler.Abstract() {
			@Override
			public boolean handle(Request request, Response response, Callback callback) throws Exception {
				StringBuilder xml = new StringBuilder("<Installs>");
				List<Long> times = installs.get(Request.extractQueryParameters(request).getValue("UDID"));
				// An unknown UDID gets an empty Installs element, not an error.
				for (long time : times == null ? new ArrayList<Long>() : times) {
					xml.append("<Install installTime=\"").append(time).append("\"/>");
				}
				Content.Sink.write(response, true, xml.append("</Installs>").toString(), callback);
				return true;
			}
		});
		server.start();
		return server;
	}

	public static String md5(String text) throws Exception {
		return md5(text.getBytes("UTF-8"));
	}

	public static String md5(byte[] data) throws Exception {
		// %032x keeps leading zeros, so a digest starting with byte 0x0f prints as "0f...", not
		// "f...".
		return String.format("%032x", new java.math.BigInteger(1, java.security.MessageDigest.getInstance("MD5").digest(data)));
	}

	/** What the screen shows: the activity, its visible texts and the latest dialog. */
	public static String screen(Activity activity) {
		StringBuilder text = new StringBuilder(activity.getClass().getSimpleName());
		texts(activity.getWindow().getDecorView(), text);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The latest dialog counts only while it is showing.
		if (dialog != null && dialog.isShowing()) {
			text.append(" | dialog: ").append(shadowOf(dialog).getTitle()).append(": ").append(shadowOf(dialog).getMessage());
		}
		return text.toString();
	}

	private static void texts(View view, StringBuilder text) {
		// Hidden views and everything under them are left out.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are skipped so blank views add no separators.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			text.append(" | ").append(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), text);
			}
		}
	}
}
