package com.dordatro.SunMeriShehzadiringtones.ttvideos;

/**
 * One entry of the audio cache: whether its file is downloaded, its status, the path of its file
 * and a value kept with it.
 */
public class CacheItem {

	public enum Status {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	/**
	 * One instance is returned by every call to empty(), so all missing keys give the same object.
	 */
	private static final CacheItem EMPTY = new CacheItem();

	/** True when the file at fileName holds the downloaded audio. */
	public boolean cached;
	public Status status = Status.NONE;
	/** Full path of the item's file, "" when it has none. */
	public String fileName = "";
	/** The index given to setStatusAt, or a progress value (0 resets it). */
	public int value;
	/** Time of the last change in milliseconds; a merge keeps the newer of two items. */
	public long timestamp;

	public CacheItem() {
	}

	/**
	 * Field-by-field copy; later changes to the fields of either item do not reach the other.
	 */
	CacheItem(CacheItem other) {
		this.cached = other.cached;
		this.status = other.status;
		this.fileName = other.fileName;
		this.value = other.value;
		this.timestamp = other.timestamp;
	}

	/**
	 * The shared item returned for a key that is not in the cache.
	 */
	public static CacheItem empty() {
		return EMPTY;
	}
}
