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

	/**
	 * Broadcast actions are this prefix plus SAVED, CANCELLED or ERROR.
	 */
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
		// On Android 8 and later, the channel "audio_cache" must exist for this notification to
		// show.
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setCategory(Notification.CATEGORY_SERVICE)
				.setOnlyAlertOnce(true)
				.setShowWhen(false)
				.build();
	}

	/**
	 * Broadcasts the result of a cache service's job with the extras of the intent that started it.
	 */
	static void broadcastResult(Context context, String action, Intent startIntent) {
		Intent broadcast = new Intent(action);
		// Every category of an intent must be in a receiver's filter, so receivers have to list
		// CATEGORY_DEFAULT.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries FILENAME back, so the receiver can tell which file the result is for.
		broadcast.putExtras(startIntent);
		LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Each startForegroundService call must be answered with startForeground.
		startForeground(R.id.audio_download_notification, createNotification(this));
		// startForeground is called for every start, before the intent is queued.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		// null when no map is registered under this name. That is reported as ERROR.
		AudioCacheMap map = AudioCacheService.findMap(filename);
		String result;
		if (map == null) {
			result = "ERROR";
		} else if (this.cancelled) {
			result = "CANCELLED";
		} else {
			// MODE_PRIVATE replaces any earlier content of the file.
			try (FileOutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
				map.write(out);
				result = "SAVED";
			} catch (IOException | JSONException e) {
				result = "ERROR";
			}
		}

		broadcastResult(this, BROADCAST_PREFIX + result, intent);
	}

	@Override
	public void onDestroy() {
		this.cancelled = true;
		// Removes the notification. IntentService stops once its queue is empty.
		stopForeground(true);
		super.onDestroy();
	}
}
