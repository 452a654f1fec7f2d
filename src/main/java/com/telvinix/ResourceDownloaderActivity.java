/*
 * Runs a resource download for a caller that started it for a result. downloadResources puts the
 * arguments into extras, onCreate wires the error buttons and calls start, and start builds a
 * ResourcesDownloader with this activity as its state listener. The downloader's callbacks drive
 * one progress bar through three phases (download, unpacking, checking), each redrawn on the UI
 * thread. checkingComplete ends with RESULT_DOWNLOADED, while onError or a missing WiFi connection
 * swaps to the error layout, whose buttons retry or cancel.
 */
package com.telvinix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telvinix.apkexpansion.ApkExpansionFiles;

import java.io.File;

/**
 * Downloads the game's resources with ResourcesDownloader and shows its progress. Ends with result
 * 2 when the resources are checked, with result 1 when the user cancels.
 */
public class ResourceDownloaderActivity extends Activity implements ResourcesDownloader.ResourcesDownloadState {
	public static final int RESULT_DOWNLOADED = 2;
	public static final int RESULT_CANCELLED = 1;

	/**
	 * The downloader of the latest start. It stays null until start gets past the WiFi check, and
	 * each retry replaces it.
	 */
	private ResourcesDownloader mDownloader;
	private View mDownloadLayout;
	private View mErrorLayout;
	private TextView mPercents;
	private ProgressBar mProgress;
	private TextView mErrorTitle;

	public static void downloadResources(Activity activity, String link, String resFile, String verFile, File dir,
			boolean checkWiFi, boolean cancelable, int requestCode) {
		// Without the last argument the resources come from the link, not from expansion files.
		downloadResources(activity, link, resFile, verFile, dir, checkWiFi, cancelable, requestCode, false);
	}

	public static void downloadResources(Activity activity, String link, String resFile, String verFile, File dir,
			boolean checkWiFi, boolean cancelable, int requestCode, boolean useExpansionFiles) {
		Intent intent = new Intent(activity, ResourceDownloaderActivity.class);
		intent.putExtra("link", link);
		intent.putExtra("resFile", resFile);
		intent.putExtra("verFile", verFile);
		intent.putExtra("dir", dir.getAbsolutePath());
		intent.putExtra("checkWiFi", checkWiFi);
		intent.putExtra("cancelable", cancelable);
		intent.putExtra("useExpansionFiles", useExpansionFiles);
		activity.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.download_resources);
		mDownloadLayout = findViewById(R.id.download_layout);
		mErrorLayout = findViewById(R.id.err_layout);
		mPercents = (TextView) findViewById(R.id.textDownloadPercents);
		mProgress = (ProgressBar) findViewById(R.id.progressBarDownload);
		mErrorTitle = (TextView) findViewById(R.id.err_title);

		findViewById(R.id.err_pos).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				start();
			}
		});
		View cancel = findViewById(R.id.err_neg);
		// The cancel button is shown unless the caller passed cancelable false; when it is hidden,
		// the error layout offers only retry.
		cancel.setVisibility(getIntent().getBooleanExtra("cancelable", true) ? View.VISIBLE : View.GONE);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Null when the WiFi check failed before any downloader was created.
				if (mDownloader != null) {
					mDownloader.cancel();
				}
				setResult(RESULT_CANCELLED);
				finish();
			}
		});
		// The first attempt starts at once; the error layout's positive button repeats it.
		start();
	}

	private void start() {
		// A retry first hides the previous error so that the progress view is shown again.
		mErrorLayout.setVisibility(View.GONE);
		mDownloadLayout.setVisibility(View.VISIBLE);
		Intent intent = getIntent();
		if (intent.getBooleanExtra("checkWiFi", false) && !isWiFiConnected()) {
			showError(getString(R.string.no_wifi_connection) + "\n" + getString(R.string.loader_wifi_message));
			return;
		}
		File dir = new File(intent.getStringExtra("dir"));
		File verFile = new File(dir, intent.getStringExtra("verFile"));
		String resFile = intent.getStringExtra("resFile");
		String link = intent.getStringExtra("link");
		if (intent.getBooleanExtra("useExpansionFiles", false)) {
			// Expansion files are started before the downloader is told to use them, with the key
			// read from the PUBLIC_KEY string resource.
			ApkExpansionFiles.start(this, Utils.getStringResource(this, "PUBLIC_KEY"));
			mDownloader = ResourcesDownloader.downloadResources(resFile, verFile, dir, link, this, true);
		} else {
			mDownloader = ResourcesDownloader.downloadResources(resFile, verFile, dir, link, this);
		}
	}

	private boolean isWiFiConnected() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// getNetworkInfo can return null where there is no WiFi, which counts as not connected.
		return wifi != null && wifi.isConnected();
	}

	/**
	 * Posts to the UI thread, so the downloader's callbacks can call it from any thread. The
	 * percent is done*100/total in integer arithmetic, and 0 when total is 0 or less; for 3145728
	 * of 12582912 bytes it shows 25, and 3.0 of 12.0 megabytes (1048576 bytes each).
	 */
	private void showProgress(final int textId, final long done, final long total) {
		runOnUiThread(new Runnable() {
			public void run() {
				int percents = total > 0 ? (int) (done * 100 / total) : 0;
				mProgress.setProgress(percents);
				mPercents.setText(getString(textId, percents) + " "
						+ getString(R.string.loader_megabytes, done / 1048576.0, total / 1048576.0));
			}
		});
	}

	private void showError(final String error) {
		runOnUiThread(new Runnable() {
			public void run() {
				mDownloadLayout.setVisibility(View.GONE);
				mErrorLayout.setVisibility(View.VISIBLE);
				mErrorTitle.setText(error);
			}
		});
	}

	public void startDownload(long fullSize) {
		showProgress(R.string.loader_downloading_progress, 0, fullSize);
	}

	public void downloadProgress(long downloaded, long full) {
		showProgress(R.string.loader_downloading_progress, downloaded, full);
	}

	/**
	 * Nothing is shown here; startUnpacking restarts the bar from 0.
	 */
	public void downloadComplete() {
	}

	public void startUnpacking(long totalSize) {
		showProgress(R.string.loader_unpacking_progress, 0, totalSize);
	}

	public void unpackingProgress(long unpacked, long totalSize) {
		showProgress(R.string.loader_unpacking_progress, unpacked, totalSize);
	}

	public void startChecking(long totalSize) {
		showProgress(R.string.loader_checking_progress, 0, totalSize);
	}

	public void checkingProgress(long checked, long totalSize) {
		showProgress(R.string.loader_checking_progress, checked, totalSize);
	}

	public void checkingComplete() {
		runOnUiThread(new Runnable() {
			public void run() {
				// Set before finish, so the caller receives 2 in onActivityResult.
				setResult(RESULT_DOWNLOADED);
				finish();
			}
		});
	}

	public void onError(String error) {
		// The downloader's message goes under the fixed not-responding title, and the retry button
		// calls start again.
		showError(getString(R.string.serv_not_responding) + "\n" + error);
	}
}
