package com.dordatro.SunMeriShehzadiringtones.ttvideos;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME of the app's files into a new map, registers it under that name
 * (AudioCacheService.registerMap) and broadcasts LOADED; FILE_NOT_FOUND, CANCELLED or ERROR
 * otherwise. Every broadcast carries the start intent's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

	/**
	 * Broadcast actions are this prefix plus LOADED, FILE_NOT_FOUND, CANCELLED or ERROR.
	 */
	private static final String BROADCAST_PREFIX = "com.dordatro.SunMeriShehzadiringtones.ttvideos.AudioCacheLoader.broadcast.";
	/**
	 * This is the same key as AudioCacheSaver's FILENAME extra, so one intent extra serves both
	 * services.
	 */
	private static final String EXTRA_FILENAME = "com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.FILENAME";

	/** Set when the service is destroyed before the work is done. */
	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		// When the file holds more items than the capacity, the oldest are dropped while reading
		// and their files are deleted. No listener is told.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
		String result;
		try (FileInputStream in = openFileInput(filename)) {
			map.read(in);
			result = "LOADED";
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException | JSONException e) {
			// A map that was read only in part is dropped and never registered.
			result = "ERROR";
		}

		// Cancellation is checked after reading. A map read while the service is being destroyed
		// is neither registered nor reported as loaded.
		if (this.cancelled) {
			result = "CANCELLED";
		} else if ("LOADED".equals(result)) {
			// Registered before the broadcast: the service's receiver looks the map up by name.
			AudioCacheService.registerMap(filename, map);
		}

		AudioCacheSaver.broadcastResult(this, BROADCAST_PREFIX + result, intent);
	}

	@Override
	public void onDestroy() {
		// Set on the main thread and read on the worker thread, hence volatile.
		this.cancelled = true;
		super.onDestroy();
	}
}
