package com.dordatro.SunMeriShehzadiringtones.ttvideos;

import android.app.PendingIntent;

/**
 * The audio cache as its users see it: downloads, deletion and the state of each cached item,
 * keyed by uri. AudioCacheService implements it.
 */
public interface AudioCacheApi {

	boolean download(String uri);

	boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	boolean delete(String uri);

	String getCachePath();

	/**
	 * key is the item's uri, as for the other item methods.
	 */
	CacheItem getItem(String key);

	boolean hasItem(String key);

	boolean isCached(String key);

	void setItemFlag(String key, boolean flag);

	void setItemValue(String key, int value);

	void setItemStatus(String key, CacheItem.Status status);

	/**
	 * Sets the status together with the index it applies to.
	 */
	void setItemStatusAt(String key, int index, CacheItem.Status status);

	/**
	 * getFilePath gives the full path. getFileName gives only its last part.
	 */
	String getFilePath(String key);

	String getFileName(String key);
}
