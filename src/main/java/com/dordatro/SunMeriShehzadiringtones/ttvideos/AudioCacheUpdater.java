package com.dordatro.SunMeriShehzadiringtones.ttvideos;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Records a download in a cache file that is not the current one. SET_DOWNLOADED marks KEY as
 * downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (its registered map, else the file's
 * content, else a new map) and writes the file, then broadcasts SAVED, CANCELLED or ERROR with
 * the start intent's extras. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

	private static final String ACTION_SET_DOWNLOADED = "com.dordatro.SunMeriShehzadiringtones.ttvideos.AudioCacheUpdater.action.SET_DOWNLOADED";
	private static final String BROADCAST_PREFIX = "com.dordatro.SunMeriShehzadiringtones.ttvideos.AudioCacheUpdater.broadcast.";
	private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_KEY = "com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.KEY";
	private static final String EXTRA_PATH = "com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.PATH";

	/** Set when the service is destroyed before the work is done. */
	private volatile boolean cancelled;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Each startForegroundService call must be answered with startForeground.
		startForeground(R.id.audio_download_notification, AudioCacheSaver.createNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Any other action is ignored and nothing is broadcast.
		if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
			return;
		}
		String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra(EXTRA_KEY);
		String result;
		try {
			AudioCacheMap map = AudioCacheService.findMap(filename);
			// A registered map is changed in place, so its owner sees the download. Otherwise the
			// file is read into a new map.
			if (map == null) {
				// As in the loader, items past the capacity are dropped while reading and their
				// files are deleted.
				map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
				try (FileInputStream in = openFileInput(filename)) {
					map.read(in);
				} catch (FileNotFoundException e) {
					// no file yet: the item goes into the new empty map
				}
			}
			// Path and downloaded flag are set before the status, because setStatus notifies the
			// map's statusListener and it should see the finished item.
			map.setFilePath(key, intent.getStringExtra(EXTRA_PATH));
			map.setDownloaded(key, true);
			map.setStatus(key, CacheItem.Status.DOWNLOADED);

			// When cancelled, a registered map keeps the change in memory, but the file is not
			// written.
			if (this.cancelled) {
				result = "CANCELLED";
			} else {
				try (FileOutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
					map.write(out);
				}
				// Reached only after the stream closed without error. A failure on close gives
				// ERROR.
				result = "SAVED";
			}
		} catch (IOException | JSONException e) {
			// Covers a JSON file that cannot be parsed, as well as read, write and close errors.
			result = "ERROR";
		}

		AudioCacheSaver.broadcastResult(this, BROADCAST_PREFIX + result, intent);
	}

	@Override
	public void onDestroy() {
		this.cancelled = true;
		stopForeground(true);
		super.onDestroy();
	}
}
