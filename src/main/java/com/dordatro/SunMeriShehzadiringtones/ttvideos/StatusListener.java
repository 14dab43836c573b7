package com.dordatro.SunMeriShehzadiringtones.ttvideos;

/**
 * Told of every status change of an item of an AudioCacheMap.
 */
public interface StatusListener {

	/**
	 * key is the item's key in the map.
	 */
	void onStatusChanged(String key, CacheItem.Status status);
}
