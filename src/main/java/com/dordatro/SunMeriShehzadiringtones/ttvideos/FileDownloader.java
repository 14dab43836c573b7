/*
 * Cancellation works across two threads that share cancelledUris: onStartCommand runs on the main
 * thread as each intent arrives and marks a CANCEL's uri at once, while onHandleIntent runs queued
 * intents one by one on the worker thread. A download checks the mark before it connects and again
 * after each buffer read. Every outcome goes out through LocalBroadcastManager, so only receivers
 * in this app's process get it.
 */
package com.dordatro.SunMeriShehzadiringtones.ttvideos;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH with an HTTP GET, one intent after the other. It broadcasts
 * DOWNLOADING, PROGRESS and then DOWNLOADED, CANCELLED or ERROR, each with all the extras of the
 * intent that started the download. A CANCEL intent with FROM_URI stops that uri's running or
 * queued download.
 */
public class FileDownloader extends IntentService {

	private static final String ACTION_CANCEL = "com.dordatro.SunMeriShehzadiringtones.ttvideos.FileDownloader.action.CANCEL";
	private static final String BROADCAST_PREFIX = "com.dordatro.SunMeriShehzadiringtones.ttvideos.FileDownloader.broadcast.";
	private static final String EXTRA_FROM_URI = "com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.TO_PATH";
	private static final String EXTRA_ACCEPT_HEADER = "com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.ACCEPT_HEADER";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_PROGRESS_BYTES = "com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.PROGRESS_BYTES";
	private static final String EXTRA_TOTAL_BYTES = "com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.TOTAL_BYTES";
	private static final String EXTRA_ERROR_MESSAGE = "com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.ERROR_MESSAGE";

	/**
	 * Throttles PROGRESS broadcasts to at most one per 100 ms. A download that ends sooner sends
	 * none, and no final PROGRESS is sent before DOWNLOADED.
	 */
	private static final long PROGRESS_INTERVAL_MILLIS = 100;

	/**
	 * Uris whose download is cancelled. A mark is taken by the next download of that uri, or
	 * dropped when the CANCEL intent itself comes up in the queue (no earlier download is left).
	 */
	private final Set<String> cancelledUris = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Marked here, on the main thread, so that a download that is running sees it.
		if (ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelledUris.add(intent.getStringExtra(EXTRA_FROM_URI));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String uri = intent.getStringExtra(EXTRA_FROM_URI);
		if (ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelledUris.remove(uri);
			return;
		}
		// A download that was queued before the CANCEL but had not started takes the mark here and
		// reports CANCELLED without opening a connection.
		if (this.cancelledUris.remove(uri)) {
			broadcast(intent, "CANCELLED");
			return;
		}
		broadcast(intent, "DOWNLOADING");

		File file = new File(intent.getStringExtra(EXTRA_TO_PATH));
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(uri).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}

			// The request is sent here. Any non-2xx answer, such as 404, ends in ERROR before the
			// output file is created, so there is nothing to delete.
			int code = connection.getResponseCode();
			if (code < 200 || code >= 300) {
				broadcastError(intent, getString(R.string.error_download_http_status, code));
				return;
			}
			String contentType = connection.getContentType();
			ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
			if (contentType != null && unacceptableTypes != null) {
				// Drops parameters and case before the lookup. For example, "Audio/MPEG;
				// charset=x" becomes "audio/mpeg", so entries in the list must be lowercase base
				// types to match.
				String baseType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
				if (unacceptableTypes.contains(baseType)) {
					broadcastError(intent, getString(R.string.error_unacceptable_mime_type, baseType));
					return;
				}
			}

			// getContentLength gives -1 when the length is unknown, so TOTAL_BYTES is then 0.
			// Receivers should read 0 as an unknown size.
			long totalBytes = Math.max(0, connection.getContentLength());
			long progressBytes = 0;
			long lastProgressTime = SystemClock.elapsedRealtime();
			boolean cancelled = false;
			byte[] buffer = new byte[16384];
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				int count;
				while ((count = in.read(buffer)) != -1) {
					// Checked after each read, so a cancel takes effect within one 16 KB buffer. A
					// read that stalls can still block for up to the 30-second read timeout first.
					if (this.cancelledUris.remove(uri)) {
						cancelled = true;
						break;
					}
					out.write(buffer, 0, count);
					progressBytes += count;

					long now = SystemClock.elapsedRealtime();
					if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
						lastProgressTime = now;
						Intent progress = createBroadcast(intent, "PROGRESS");
						progress.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
						progress.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
						LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
					}
				}
			}
			if (cancelled) {
				// Runs after the try-with-resources has closed both streams, so the partial file
				// is already released when it is deleted.
				file.delete();
				broadcast(intent, "CANCELLED");
			} else {
				broadcast(intent, "DOWNLOADED");
			}
		} catch (IOException e) {
			// Covers failures to connect, to read the response and to write the file. The partial
			// file is removed, and e.toString() puts the exception class before its message.
			file.delete();
			broadcastError(intent, getString(R.string.error_download_failed, e.toString()));
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * A broadcast of the given result carrying all the extras of the start intent.
	 */
	private static Intent createBroadcast(Intent startIntent, String result) {
		// The action is the prefix plus the result, for example BROADCAST_PREFIX + "PROGRESS".
		// Receivers filter on these actions.
		Intent broadcast = new Intent(BROADCAST_PREFIX + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Copies FROM_URI, TO_PATH and every other start extra, so a receiver can tell which
		// download the result belongs to.
		broadcast.putExtras(startIntent);
		return broadcast;
	}

	private void broadcast(Intent startIntent, String result) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(createBroadcast(startIntent, result));
	}

	private void broadcastError(Intent startIntent, String message) {
		Intent error = createBroadcast(startIntent, "ERROR");
		error.putExtra(EXTRA_ERROR_MESSAGE, message);
		LocalBroadcastManager.getInstance(this).sendBroadcast(error);
	}
}
