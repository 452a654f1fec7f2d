/*
 * Downloads one URL into a local file on a background thread and reports progress through a
 * DownloadState callback. It can resume a partial file with an HTTP Range request or ask the
 * server for gzip. A static startDownload builds the instance and starts the thread at once. The
 * worker thread then sets downloaded, contentLength and conn while the caller may poll the getters
 * or call cancel. The counters and the cancel flag are read and written under mutex. cancel
 * disconnects the connection and joins the worker, so it blocks until that thread ends.
 */
package com.telvinix;

import com.telvinix.diag.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.zip.GZIPInputStream;

public final class FileDownload {
	
	/**
	 * Every callback runs on the download thread. startDownload comes first with the first
	 * response's length, then downloadProgress after each chunk is written, then at most one of
	 * downloadComplete or downloadError.
	 */
	public static interface DownloadState {
		public void startDownload(long contentLength);
		public void downloadProgress(long downLoadedSize, long contentLength);
		public void downloadComplete();
		public void downloadError(String errorText);
	};

	final static int READ_TIMEOUT = 60000;
	
	final static int CONNECT_TIMEOUT = 60000;
	
	final static String TAG = "TelvinixFileDownloader";
	
	File targetFile;
	
	Object mutex = new Object(); 
	
	long downloaded;
	
	long contentLength;

	HttpURLConnection conn;
	
	DownloadState state;
	
	Thread thread;
	
	boolean canceled;
	
	private FileDownload(DownloadState state) {
		if (state == null) {
			throw new NullPointerException();
		}
		this.state = state;
	}
	
	public static FileDownload startDownload(String link, File dir, DownloadState state, 
			boolean canCompress)
			throws IOException {
		FileDownload fd = new FileDownload(state);
		fd.download(link, dir, canCompress);
		return fd;
	}
	
	public static FileDownload startDownload(String link, File dir, DownloadState state,
			boolean canCompress, String targetName)
			throws IOException {
		FileDownload fd = new FileDownload(state);
		fd.download(link, dir, canCompress, targetName);
		return fd;
	}
	
	/**
	 * Opens a connection only to read its Content-Length. It returns 0 if anything throws, and the
	 * HttpURLConnection value -1 when the server sends no length.
	 */
	public static int getFileSize(String link) {
		try {
			HttpURLConnection conn = openConnection(link);
			final int contentLength = conn.getContentLength();
			conn.disconnect();
			return contentLength;
		} catch (Throwable e) {
			return 0;
		}
	}
	
	public void cancel() {
		// Repeated calls return early; a call made before the thread has created conn hits the
		// caught exception on disconnect, and the copy loop stops at its next read.
		if (isCanceled()) return;
		synchronized (mutex) {
			canceled = true;
		}
		try {
			conn.disconnect();
		} catch (Exception e) {
			Log.d(TAG, "Attempt to disconnect has failed.");
		}
		try {
			thread.join();
		} catch (InterruptedException ie) {
			// ignored
		}
	}
	
	public File getTargetFile() {
		return targetFile;
	}
	
	public boolean isCanceled() {
		synchronized (mutex) {
			return canceled;
		}
	}

	public long getDownloadedLength() {
		synchronized (mutex) {
			return downloaded;
		}
	}
	
	public long getContentLength() {
		synchronized (mutex) {
			return contentLength;
		}
	}

	private void download(String link, File dir, boolean canCompress, String targetFileName) throws IOException {
		targetFile = new File(targetFileName);
		startThread(link, canCompress);	
	}
	
	private void download(String link, File dir, boolean canCompress) throws IOException {

		// The file name is the text after the last slash, so a link ending in /data/file.bin
		// targets dir/file.bin. A link with no slash uses the whole link as the name.
		targetFile =  new File(dir, link.substring(link.lastIndexOf('/') + 1));
		if(link.substring(link.lastIndexOf('/') + 1).startsWith("version")){
			// replace the last character of a "version" file name with '_'
			String fileName = targetFile.getName();
			targetFile = new File(dir, fileName.substring(0, fileName.length() - 1)
					+ "_");
		}
		startThread(link, canCompress);
	}
	
	private void startThread(final String link, final boolean canCompress) {
		this.thread = new Thread(new Runnable() {

			@Override
			public void run() {
				thread.setName("DownloadThread");
				try {
					conn = openConnection(link);
					conn.setRequestProperty("Accept-Encoding", "identity");
					state.startDownload(conn.getContentLength());
					// The length of an existing file becomes the resume offset and is compared
					// with the server's length. With 1000 bytes on disk and 5000 reported, the
					// request asks for bytes=1000- and appends. With 5000 on disk and 5000
					// reported, it completes without reading. If the server reports -1 or less
					// than the file, downloaded drops to 0 and the file is rewritten.
					if (targetFile.exists()) {
						// file exists
						setDownloaded(targetFile.length());
						if (getDownloadedLength() > 0) {
							// download continues
							setContentLength(conn.getContentLength());
							conn.disconnect();
							if (downloaded == contentLength) {
								// file download is complete
								state.downloadComplete();
								return;
							}
							conn = openConnection(link);
							conn.setRequestProperty("Accept-Encoding", "identity");
							if (downloaded < contentLength) {
								// partially downloaded
								conn.setRequestProperty("Range", "bytes=" + downloaded + "-");
							} else {
								// unknown file : start it over
								setDownloaded(0);
								if (canCompress) {
									conn.setRequestProperty("Accept-Encoding", "gzip");
								}
							}
						} else {
							setContentLength(conn.getContentLength());
						}
					} else {
						// new file
						if (canCompress) {
							// try to use gzip
							setContentLength(conn.getContentLength());
							// contentLength keeps the identity length before reconnecting with
							// gzip, and progress counts decompressed bytes, so downloaded is
							// measured against the uncompressed size.
							conn.disconnect();
							conn = openConnection(link);
							conn.setRequestProperty("Accept-Encoding", "gzip");
						} else {
							// downloaded is still 0 on a new instance, so this is just the
							// reported length.
							setContentLength(conn.getContentLength() + downloaded);
						}
					}
					InputStream in = conn.getInputStream();
					String encoding = conn.getContentEncoding();
					// Only gzip is accepted; any other Content-Encoding ends the download through
					// the general error branch.
					if (encoding != null) {
						if (encoding.equals("gzip")) {
							in = new GZIPInputStream(in);
						} else {
							throw new Exception("Undefined compression: " + encoding);
						}
					}
					copyInputStream(new BufferedInputStream(in));
				state.downloadComplete();
				} catch (SocketTimeoutException e) {
					// Only timeouts thrown outside copyInputStream land here, such as while
					// connecting; read timeouts arrive rewrapped as an IOException.
					state.downloadError("Connect timeout");
					} catch (Exception ex) {
					// Errors after cancel, including the canceled IOException and failures caused
					// by the disconnect, are not reported.
					if (!isCanceled()) state.downloadError(ex.getLocalizedMessage());
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		});
		thread.start();
	}
	
	private void setDownloaded(long size) {
		synchronized (mutex) {
			downloaded = size;
		}
	}
	
	private void setContentLength(long length) {
		synchronized(mutex) {
			contentLength = length;
		}
	}
	
	private static HttpURLConnection openConnection(String link) throws IOException {
		URL url = new URL(link);
		HttpURLConnection c = (HttpURLConnection) url.openConnection();
		c.setDoInput(true);
		c.setConnectTimeout(CONNECT_TIMEOUT);
		c.setReadTimeout(READ_TIMEOUT);
		return c;
	}
	
	private void copyInputStream(InputStream in) throws IOException {
		// Appends when a resume offset is set and truncates otherwise, matching the Range request
		// made earlier.
		FileOutputStream out = new FileOutputStream(targetFile, downloaded != 0);
		try {
			byte buffer[] = new byte[8192];
			int len;
			while ((len = in.read(buffer)) >= 0) {
				// The flag is checked after each read, so a chunk read after cancel is dropped
				// rather than written.
				if (isCanceled()) {
					throw new IOException("canceled");
				}
				setDownloaded(downloaded + len);
				out.write(buffer, 0, len);
				state.downloadProgress(downloaded, contentLength);
			}
		} catch (SocketTimeoutException stexc) {
			throw new IOException("Read timeout");
		} finally {
			out.close();
		}
	}

}
