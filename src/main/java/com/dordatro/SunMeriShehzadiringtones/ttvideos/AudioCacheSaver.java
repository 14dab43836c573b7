package com.dordatro.SunMeriShehzadiringtones.ttvideos;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.findMap) to that file of the
 * app's files as JSON, then broadcasts SAVED, CANCELLED or ERROR with FILENAME. Started as a
 * foreground service.
 */
public class AudioCacheSaver extends IntentService {

	private static final String BROADCAST_PREFIX = "com.dordatro.SunMeriShehzadiringtones.ttvideos.AudioCacheSaver.broadcast.";
	private static final String EXTRA_FILENAME = "com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.FILENAME";

	/** Set when the service is destroyed before the work is done. */
	private volatile boolean cancelled;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * The notification of the cache services that run in the foreground.
	 */
	static Notification createNotification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setCategory(Notification.CATEGORY_SERVICE)
				.setOnlyAlertOnce(true)
				.setShowWhen(false)
				.build();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Each startForegroundService call must be answered with startForeground.
		startForeground(R.id.audio_download_notification, createNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.findMap(filename);
		String result;
		if (map == null) {
			result = "ERROR";
		} else if (this.cancelled) {
			result = "CANCELLED";
		} else {
			try (FileOutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
				map.write(out);
				result = "SAVED";
			} catch (IOException | JSONException e) {
				result = "ERROR";
			}
		}

		Intent broadcast = new Intent(BROADCAST_PREFIX + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	@Override
	public void onDestroy() {
		this.cancelled = true;
		stopForeground(true);
		super.onDestroy();
	}
}
