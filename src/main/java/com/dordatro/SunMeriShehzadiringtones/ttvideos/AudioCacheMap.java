package com.dordatro.SunMeriShehzadiringtones.ttvideos;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The audio cache's items by uri, least recently used first. Past its capacity the least recently
 * used item is dropped and its file deleted. Status changes go to statusListener. The methods are
 * synchronized because the saver writes the map on a worker thread while the main thread changes it.
 *
 * The JSON form is an array of objects in map order:
 * [{"uri": "...", "cached": true, "status": "DOWNLOADED", "fileName": "/path", "value": 0, "timestamp": 1700000000000}]
 */
public class AudioCacheMap {

	public interface DeleteListener {
		/**
		 * Called on the main thread after the file of a dropped item was deleted (or could not be).
		 */
		void onDeleted(String uri, String path, boolean deleted);
	}

	/** The shared map that holds nothing: changes to it are ignored. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Shared by all maps, so two paths made in the same millisecond still differ.
	 */
	private static final AtomicInteger fileCounter = new AtomicInteger();

	/**
	 * The listeners are public fields. Each call reads the field into a local once, so a
	 * concurrent change to null between the check and the call does no harm.
	 */
	public StatusListener statusListener;
	public DeleteListener deleteListener;

	private final int capacity;
	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap(int capacity, DeleteListener deleteListener) {
		this.capacity = capacity;
		this.deleteListener = deleteListener;
		// Access order: get and put move a key to the end, so iteration starts at the least
		// recently used item. getItem, isCached and getStatus count as a use; hasItem does not.
		this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {

			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				// Checked after the insert. With capacity 2, the third distinct key drops the
				// eldest. With capacity 0, every entry is dropped at once.
				if (size() <= AudioCacheMap.this.capacity) {
					return false;
				}
				// Runs inside put, under the map's lock. The file is deleted asynchronously, so
				// the item is gone before its file is.
				deleteFile(eldest.getKey(), eldest.getValue().fileName);
				return true;
			}
		};
	}

	private void deleteFile(final String uri, final String path) {
		// A path of "" means the item has no file, so nothing is deleted.
		if (path.length() > 0) {
			new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {

				@Override
				public void onComplete(boolean deleted) {
					DeleteListener listener = deleteListener;
					if (listener != null) {
						listener.onDeleted(uri, path, deleted);
					}
				}
			}).execute(path);
		}
	}

	/**
	 * The item of key for a change, created when missing and stamped with the current time; null
	 * for a null key or the EMPTY map.
	 */
	private CacheItem changeItem(String key) {
		// Callers hold the lock. EMPTY never gains an item.
		if (key == null || this == EMPTY) {
			return null;
		}
		CacheItem item = this.items.get(key);
		if (item == null) {
			item = new CacheItem();
			this.items.put(key, item);
		}
		// This timestamp is what merge compares.
		item.timestamp = System.currentTimeMillis();
		return item;
	}

	public synchronized boolean hasItem(String key) {
		return this.items.containsKey(key);
	}

	/**
	 * A copy of the item of key, or CacheItem.empty() when there is none.
	 */
	public synchronized CacheItem getItem(String key) {
		CacheItem item = this.items.get(key);
		// A copy, so callers cannot change the stored item without the lock.
		return item != null ? new CacheItem(item) : CacheItem.empty();
	}

	public synchronized boolean isCached(String key) {
		CacheItem item = this.items.get(key);
		return item != null && item.cached;
	}

	public synchronized CacheItem.Status getStatus(String key) {
		CacheItem item = this.items.get(key);
		return item != null ? item.status : CacheItem.Status.NONE;
	}

	/**
	 * The full path of the item's file, "" when there is none.
	 */
	public synchronized String getFilePath(String key) {
		CacheItem item = this.items.get(key);
		return item != null ? item.fileName : "";
	}

	/**
	 * The name of the item's file without its folder, "" when there is none.
	 */
	public String getFileName(String key) {
		// Not synchronized itself; getFilePath takes the lock. An empty path gives the name "".
		return new File(getFilePath(key)).getName();
	}

	public synchronized void setFilePath(String key, String path) {
		CacheItem item = changeItem(key);
		if (item != null) {
			// A null path is stored as "", so deleteFile and getFileName never see null.
			item.fileName = path != null ? path : "";
		}
	}

	public synchronized void setDownloaded(String key, boolean downloaded) {
		CacheItem item = changeItem(key);
		if (item != null) {
			item.cached = downloaded;
		}
	}

	public synchronized void setValue(String key, int value) {
		CacheItem item = changeItem(key);
		if (item != null) {
			item.value = value;
		}
	}

	public void setStatus(String key, CacheItem.Status status) {
		synchronized (this) {
			CacheItem item = changeItem(key);
			if (item == null) {
				return;
			}
			item.status = status;
		}
		// The listener is called outside the lock, so it can call back into the map without
		// holding it.
		notifyStatusChanged(key, status);
	}

	/**
	 * Sets the status and, as the item's value, the index it applies to.
	 */
	public void setStatusAt(String key, int index, CacheItem.Status status) {
		synchronized (this) {
			CacheItem item = changeItem(key);
			if (item == null) {
				return;
			}
			item.status = status;
			// The index shares the value field with setValue, so each overwrites the other.
			item.value = index;
		}
		notifyStatusChanged(key, status);
	}

	private void notifyStatusChanged(String key, CacheItem.Status status) {
		StatusListener listener = this.statusListener;
		if (listener != null) {
			listener.onStatusChanged(key, status);
		}
	}

	/**
	 * The folder of the cached files on the external storage.
	 */
	public String getCachePath() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.dordatro.SunMeriShehzadiringtones.ttvideos/cache/audio").getPath();
	}

	/**
	 * A path in the cache folder that no other download has used: the time, a counter and the
	 * extension of the uri.
	 */
	public String createFilePath(String uri) {
		// For example, "1700000000000_7.mp3" for the seventh path of the process made in that
		// millisecond.
		String name = System.currentTimeMillis() + "_" + fileCounter.incrementAndGet();
		// Gives "" when the uri has no recognizable extension. In that case the name has no dot.
		String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
		if (extension.length() > 0) {
			name = name + "." + extension;
		}
		return new File(getCachePath(), name).getPath();
	}

	/**
	 * A deep copy taken under the lock, so write and merge can iterate without holding it.
	 */
	private synchronized LinkedHashMap<String, CacheItem> copyItems() {
		LinkedHashMap<String, CacheItem> copy = new LinkedHashMap<String, CacheItem>();
		for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
			copy.put(entry.getKey(), new CacheItem(entry.getValue()));
		}
		return copy;
	}

	/**
	 * Adds the items of other. Where both maps hold a key, the item changed last (the greater
	 * timestamp) is kept; on a tie this map's item stays.
	 */
	public void merge(AudioCacheMap other) {
		if (other == null || other == this || this == EMPTY) {
			return;
		}
		// The other map's lock is released before this one is taken, so the two locks are never
		// held together.
		LinkedHashMap<String, CacheItem> otherItems = other.copyItems();
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
				CacheItem item = this.items.get(entry.getKey());
				if (item == null || entry.getValue().timestamp > item.timestamp) {
					// put moves the key to the end and can push out this map's eldest item,
					// deleting its file.
					this.items.put(entry.getKey(), entry.getValue());
				}
			}
		}
	}

	/**
	 * Writes the items as JSON (see the class comment). The stream is left open.
	 */
	public void write(OutputStream out) throws IOException, JSONException {
		JSONArray array = new JSONArray();
		// The copy keeps least-recently-used order, so read rebuilds the same order.
		for (Map.Entry<String, CacheItem> entry : copyItems().entrySet()) {
			CacheItem item = entry.getValue();
			JSONObject object = new JSONObject();
			object.put("uri", entry.getKey());
			object.put("cached", item.cached);
			object.put("status", item.status.name());
			object.put("fileName", item.fileName);
			object.put("value", item.value);
			object.put("timestamp", item.timestamp);
			array.put(object);
		}
		// UTF-8, as read decodes it.
		out.write(array.toString().getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	/**
	 * Adds the items of the JSON read from in (as write gives it) to this map. The stream is left
	 * open.
	 */
	public synchronized void read(InputStream in) throws IOException, JSONException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int count;
		// The whole stream is read into memory, under the lock, before parsing.
		while ((count = in.read(buffer)) != -1) {
			bytes.write(buffer, 0, count);
		}
		JSONArray array = new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
		for (int i = 0; i < array.length(); i++) {
			JSONObject object = array.getJSONObject(i);
			CacheItem item = new CacheItem();
			item.cached = object.optBoolean("cached");
			// A missing status reads as NONE.
			item.status = CacheItem.Status.valueOf(object.optString("status", CacheItem.Status.NONE.name()));
			item.fileName = object.optString("fileName");
			item.value = object.optInt("value");
			// A missing timestamp reads as 0, so in merge any item with a positive timestamp wins
			// over it.
			item.timestamp = object.optLong("timestamp");
			// getString throws when "uri" is missing; items read before that stay in the map. A
			// repeated uri replaces the earlier item, and going past capacity drops the eldest.
			this.items.put(object.getString("uri"), item);
		}
	}
}
