/*
 * Keeps a map of cached audio items for one named cache file and runs the work around it by
 * starting other services: a downloader for files, a saver and a loader for the map, and an
 * updater for downloads that belong to another cache file. Their results come back as local
 * broadcasts. Four inner receivers turn those into changes to the map, the pending-download set
 * and the foreground notification, and the service then sends its own AudioCache broadcasts.
 * Shared state ties the flows together: the current map and its file name, the names being saved,
 * loaded or queued, and a static registry that finds maps by file name. onCreate must register the
 * receivers before any command arrives, and onDestroy unregisters them before it saves any
 * remaining changes.
 */
package com.dordatro.SunMeriShehzadiringtones.ttvideos;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Started and bound service that also serves as the AudioCacheApi. Commands arrive through
 * onStartCommand or through direct calls on the bound instance, and every result is reported back
 * through LocalBroadcastManager.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

	/**
	 * Capacity given to every AudioCacheMap this service creates; getDefaultCapacity exposes it at
	 * the end of the class.
	 */
	private static final int DEFAULT_CAPACITY = 1024;

	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Name of the cache file the current map belongs to, or empty when none is loaded. Each
	 * download is stamped with it as AUDIO_CACHE_FILENAME, so the downloader receiver can tell
	 * whether a result belongs to the current map.
	 */
	String currentFilename = "";
	/**
	 * File a saver run is outstanding for, or empty when idle. startSaving skips a name equal to
	 * this one, so at most one save per name runs at a time; saver results and onDestroy clear it.
	 */
	private String savingFilename;
	/**
	 * File a loader run is outstanding for, or empty when idle. Loader results are accepted only
	 * for this name, and startLoading ignores a second request for it.
	 */
	private String loadingFilename;
	/**
	 * A load asked for while that same file was being saved. Each saver result starts it once
	 * savingFilename has been cleared.
	 */
	private String queuedFilename = "";
	/**
	 * Static registry from file name to map, created lazily as a ConcurrentHashMap and kept beyond
	 * any one service instance. startSaving registers the map before it starts a saver, and the
	 * loader receiver looks maps up here by name.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Attached to every map this service adopts. It turns each delete result into a DELETED
	 * broadcast or an ERROR broadcast that carries the path.
	 */
	private AudioCacheMap.DeleteListener cacheDeleteListener = new AudioCacheMap.DeleteListener() {

		@Override
		public void onDeleted(String uri, String path, boolean deleted) {
			if (deleted) {
				broadcastDeleted(uri, path);
			} else {
				broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Starts with a fresh map. onCreate replaces it only if it is null or AudioCacheMap.EMPTY;
	 * unloadCache leaves it as EMPTY and onDestroy leaves it as null.
	 */
	AudioCacheMap cache = new AudioCacheMap(DEFAULT_CAPACITY, cacheDeleteListener);

	/**
	 * isSaveNeeded compares this with lastSaveTime. Status changes and loads raise it, and the
	 * saver's TIMESTAMP sets lastSaveTime. Example: a change at 1000 with a save started at 900
	 * means another save is needed.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * Number of started downloads still holding the foreground notification. Each terminal result
	 * for an active or pending uri lowers it, and at zero the service saves and leaves the
	 * foreground.
	 */
	private int activeDownloads;

	/**
	 * Uris of downloads started or reported as DOWNLOADING. The set is created lazily and set back
	 * to null whenever removal empties it, so null and empty mean the same thing.
	 */
	private Set<String> pendingDownloads;

	/**
	 * Optional extra listener, told about each status change after the STATUS_CHANGE broadcast
	 * when it is non-null.
	 */
	private StatusListener statusListener;

	@Override
	public void onCreate() {
		super.onCreate();

		// Must be assigned first, because the receiver registrations below and every broadcast
		// helper use it.
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

		this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from Android O onward. The id "audio_cache" matches the
		// builder in getDownloadNotificationBuilder, and the channel is quiet: low importance,
		// hidden on the lock screen, with no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(
					"audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);

			notificationManager.createNotificationChannel(channel);
		}

		// An existing map from the field initializer is kept. Only a null or EMPTY map is
		// replaced.
		if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
			this.cache = new AudioCacheMap(DEFAULT_CAPACITY,
					this.cacheDeleteListener);
		}
		// Attaching the status listener makes every status change in the map raise lastChangeTime
		// and send a STATUS_CHANGE broadcast.
		this.cache.statusListener = this.cacheStatusListener;

		// Each registration is guarded by a null check so a receiver is never registered twice.
		// The filters also require CATEGORY_DEFAULT, which the matching broadcasts must carry.
		if (this.downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.dordatro.SunMeriShehzadiringtones.ttvideos.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.dordatro.SunMeriShehzadiringtones.ttvideos.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.dordatro.SunMeriShehzadiringtones.ttvideos.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.dordatro.SunMeriShehzadiringtones.ttvideos.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.dordatro.SunMeriShehzadiringtones.ttvideos.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.downloaderReceiver = new FileDownloaderReceiver();

			this.localBroadcastManager.registerReceiver(this.downloaderReceiver,
					filter);
		}

		if (this.saverReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.dordatro.SunMeriShehzadiringtones.ttvideos.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.dordatro.SunMeriShehzadiringtones.ttvideos.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.dordatro.SunMeriShehzadiringtones.ttvideos.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.saverReceiver = new AudioCacheSaverReceiver();

			this.localBroadcastManager.registerReceiver(this.saverReceiver,
					filter);

			// Starting from empty lets the first startSaving compare its name against "no save
			// running".
			this.savingFilename = "";
		}

		if (this.loaderReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.dordatro.SunMeriShehzadiringtones.ttvideos.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.dordatro.SunMeriShehzadiringtones.ttvideos.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.dordatro.SunMeriShehzadiringtones.ttvideos.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.dordatro.SunMeriShehzadiringtones.ttvideos.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.loaderReceiver = new AudioCacheLoaderReceiver();

			this.localBroadcastManager.registerReceiver(this.loaderReceiver,
					filter);

			this.loadingFilename = "";
		}

		// The updater reports on downloads handed over to a cache file other than the current one.
		// Its results give back the pending entry and the download count.
		if (this.updaterReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.dordatro.SunMeriShehzadiringtones.ttvideos.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.dordatro.SunMeriShehzadiringtones.ttvideos.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.dordatro.SunMeriShehzadiringtones.ttvideos.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.updaterReceiver = new AudioCacheUpdaterReceiver();

			this.localBroadcastManager.registerReceiver(this.updaterReceiver,
					filter);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Dispatches on the action. START and SET_ITEM do nothing beyond making sure the service
		// is running.
		String action = intent.getAction();
		if (action.equals("com.dordatro.SunMeriShehzadiringtones.ttvideos.AudioCache.action.START")) {
			// nothing to do
		} else if (action.equals("com.dordatro.SunMeriShehzadiringtones.ttvideos.AudioCache.action.SAVE_CACHE")) {
			String filename = intent
					.getStringExtra("com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.FILENAME");
			// A missing or empty FILENAME falls back to currentFilename. If both are empty,
			// startSaving ignores the request.
			if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
				filename = this.currentFilename;
			}
			boolean onlyIfChanged = intent.getBooleanExtra(
					"com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.ONLY_IF_CHANGED", false);
			// ONLY_IF_CHANGED skips the save unless a change is newer than the last save start.
			// Without that extra the save always runs.
			if (!onlyIfChanged || isSaveNeeded()) {
				saveCache(filename);
			}
		} else if (action.equals("com.dordatro.SunMeriShehzadiringtones.ttvideos.AudioCache.action.LOAD_CACHE")) {
			String filename = intent
					.getStringExtra("com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.FILENAME");
			// Same fallback as for saving. An empty result is ignored by startLoading.
			if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
				filename = this.currentFilename;
			}

			this.startLoading(filename);
		} else if (action.equals("com.dordatro.SunMeriShehzadiringtones.ttvideos.AudioCache.action.SET_ITEM")) {
			// nothing to do
		} else if (action.equals("com.dordatro.SunMeriShehzadiringtones.ttvideos.AudioCache.action.DOWNLOAD")) {
			String uri = intent.getStringExtra("com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra(
					"com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.AUTOPLAY", false);
			// The optional PendingIntent is forwarded to the downloader and sent back with
			// DOWNLOADED when AUTOPLAY is set.
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.AUTOPLAY_INTENT");

			this.startDownload(uri, overwrite, autoplay, autoplayIntent);
		} else if (action.equals("com.dordatro.SunMeriShehzadiringtones.ttvideos.AudioCache.action.DELETE")) {
			String uri = intent.getStringExtra("com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.FROM_URI");

			this.delete(uri);
		}

		// START_NOT_STICKY: if the system kills the process, the service is not recreated unless
		// new start intents are pending.
		return START_NOT_STICKY;
	}

	private void showForegroundNotification(Notification notification) {
		// Incremented only for a download that is started. Decrements happen in the DOWNLOADED,
		// CANCELLED and ERROR handlers for an active or pending uri, and the count is clamped at
		// zero there.
		++this.activeDownloads;

		// Every call reuses the same notification id, so only one notification is shown however
		// many downloads run. The PROGRESS handler updates it in place.
		this.startForeground(R.id.audio_download_notification,
				notification);
	}

	/**
	 * Used when the last download finishes and in onDestroy, so changes are written to the current
	 * file without a save being asked for.
	 */
	private void saveIfChanged() {
		if (isSaveNeeded()) {
			this.saveCache(this.currentFilename);
		}
	}

	/**
	 * Always saves the current map, but under the given name, which need not be currentFilename.
	 */
	final void saveCache(String filename) {
		startSaving(filename, this.cache);
	}

	/**
	 * The request is dropped for an empty name, a null map, or a name whose save is still running.
	 */
	private void startSaving(String filename, AudioCacheMap map) {
		if (filename != null && filename.length() > 0 && map != null
				&& !filename.equals(this.savingFilename)) {
			Intent saveIntent = new Intent(this, AudioCacheSaver.class);
			// Registered before the saver starts, because the saver is given only the file name
			// and the timestamp.
			registerMap(filename, map);
			saveIntent.putExtra("com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.FILENAME", filename);
			// The start time is returned in SAVED and becomes lastSaveTime. Changes made during
			// the save then stay newer than it.
			saveIntent.putExtra("com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.TIMESTAMP",
					System.currentTimeMillis());
			this.savingFilename = filename;

			// ContextCompat picks startForegroundService on Android O and later, and startService
			// before that.
			ContextCompat.startForegroundService(this, saveIntent);
		}
	}

	final void startLoading(String filename) {
		// Empty names and the file already loading are ignored, so a repeated request does not
		// start a second loader.
		if (filename != null && filename.length() > 0
				&& !filename.equals(this.loadingFilename)) {
			// A file that is being saved is loaded once the saver callbacks start the queued load.
			if (filename.equals(this.savingFilename)) {
				this.queuedFilename = filename;
				return;
			}
			Intent loadIntent = new Intent(this, AudioCacheLoader.class);
			loadIntent.putExtra("com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.FILENAME", filename);
			this.loadingFilename = filename;

			this.startService(loadIntent);

			// When the queued file is the one now loading, the queue is cleared so the saver
			// receiver does not start it again.
			if (filename.equals(this.queuedFilename)) {
				this.queuedFilename = "";
			}
		}
	}

	/**
	 * A null map removes the entry for that name. An empty name is ignored, and the registry is
	 * created on first use.
	 */
	public static void registerMap(String filename, AudioCacheMap map) {
		if (filename != null && filename.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			}

			if (map != null) {
				cacheMaps.put(filename, map);
			} else {
				cacheMaps.remove(filename);
			}
		}
	}

	/**
	 * Returns null for an empty name, an unknown name, or before anything has been registered.
	 */
	public static AudioCacheMap findMap(String filename) {
		if (filename != null && filename.length() > 0
				&& cacheMaps != null) {
			return cacheMaps.get(filename);
		}
		return null;
	}

	final void switchCache(String filename, boolean merge) {
		// If no map is registered under the name, a new empty map becomes current, is registered,
		// and a load is started for it. startLoading skips it if that file is already loading.
		AudioCacheMap map = findMap(filename);
		if (map == null) {
			this.cache = new AudioCacheMap(DEFAULT_CAPACITY,
					this.cacheDeleteListener);
			this.cache.statusListener = this.cacheStatusListener;
			registerMap(filename, this.cache);

			startLoading(filename);
		} else {
			// A registered map takes over this service's listeners. With merge set, the old
			// current map is passed to its merge before the swap. Example: with cache A for "a"
			// and B registered as "b", switchCache("b", true) calls B.merge(A) and makes B
			// current, while A stays registered under "a".
			map.deleteListener = this.cacheDeleteListener;
			map.statusListener = this.cacheStatusListener;

			if (merge && this.cache != null && map != this.cache) {
				map.merge(this.cache);
			}

			this.cache = map;
		}

		// Set in both branches, so downloads started afterwards are stamped with the new file.
		this.currentFilename = filename;
	}

	/**
	 * Drops the current map when filename is the current file. The map stays registered, so a
	 * save started just before still finds it by name.
	 */
	final void unloadCache(String filename) {
		if (filename != null && filename.equals(this.currentFilename)) {
			// Detaching the listeners stops the dropped map from changing lastChangeTime or
			// sending broadcasts.
			this.cache.statusListener = null;
			this.cache.deleteListener = null;
			this.cache = AudioCacheMap.EMPTY;
			this.currentFilename = "";
			// A load of that file that is still running no longer replaces the current map.
			if (filename.equals(this.loadingFilename)) {
				this.loadingFilename = "";
			}
		}
	}

	private boolean isSaveNeeded() {
		// Strictly greater, so a change with the same timestamp as the save start does not count.
		return this.lastChangeTime > this.lastSaveTime;
	}

	/**
	 * Called both when a download starts and on DOWNLOADING. ArraySet ignores duplicates, so a uri
	 * is held once.
	 */
	private void markPending(String uri) {
		if (this.pendingDownloads == null) {
			this.pendingDownloads = new ArraySet<>();
		}
		this.pendingDownloads.add(uri);
	}

	final boolean isPending(String uri) {
		// Null-safe for both the set and the uri.
		return this.pendingDownloads != null && uri != null && this.pendingDownloads
				.contains(uri);
	}

	public final boolean download(String uri) {
		// Plain download with no overwrite, no autoplay and no PendingIntent.
		return this.startDownload(uri, false, false, null);
	}

	private NotificationCompat.Builder getDownloadNotificationBuilder() {
		// Built once and reused. The PROGRESS handler changes its text and progress, and later
		// builds carry those values.
		if (this.notificationBuilder == null) {
			this.notificationBuilder = new NotificationCompat.Builder(
					getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("").setOnlyAlertOnce(true).setOngoing(true)
					.setShowWhen(false);
		}

		return this.notificationBuilder;
	}

	public final boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		// A uri that is already pending returns true with no new notification or count.
		if (isPending(uri)) {
			return true;
		}

		// Returns false for a missing map or an empty uri. Storage availability is checked further
		// down.
		if (this.cache == null || uri == null
				|| uri.length() <= 0) {
			return false;
		}

		// Cached entries are reused only when the file still exists on disk. Otherwise the
		// download starts again, and a new file path is created.
		if (!overwrite && this.cache.isCached(uri)) {
			String path = this.cache.getFilePath(uri);
			if (new File(path).exists()) {
				this.cache.setStatus(uri, CacheItem.Status.READY);
				broadcastAlreadyCached(uri, path);
				return true;
			}
		}

		// Without available storage nothing changes and false is returned.
		if (StorageChecker.isAvailable()) {
			this.cache.setStatus(uri, CacheItem.Status.QUEUED);

			// The result is ignored; a directory that already exists is fine.
			new File(this.cache.getCachePath()).mkdirs();
			// A fresh path is created for every download and stored before TO_PATH reads it back
			// from the map.
			String path = this.cache.createFilePath(uri);
			this.cache.setFilePath(uri, path);
			Intent downloadIntent = new Intent(this, FileDownloader.class);
			downloadIntent.putExtra("com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.FROM_URI", uri);
			downloadIntent.putExtra("com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.TO_PATH",
					this.cache.getFilePath(uri));
			downloadIntent.putExtra("com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.ACCEPT_HEADER",
					"audio/*");
			downloadIntent.putExtra("com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.AUTOPLAY", autoplay);
			// Stamps the file the current map belongs to. A result that arrives after a switch to
			// another file is handed to the updater for this name.
			downloadIntent.putExtra("com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.AUDIO_CACHE_FILENAME",
					this.currentFilename);
			downloadIntent.putExtra("com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.TIMESTAMP",
					System.currentTimeMillis());
			if (autoplayIntent != null) {
				downloadIntent.putExtra("com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.AUTOPLAY_INTENT", autoplayIntent);
			}

			// The downloader is always sent OVERWRITE false. The overwrite argument only decides
			// whether the reuse check above runs.
			downloadIntent.putExtra("com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.OVERWRITE", false);
			// HTML responses are listed as unacceptable, so the downloader is told to reject a
			// page served in place of audio.
			ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
			unacceptableMimeTypes.add("text/html");
			downloadIntent.putStringArrayListExtra(
					"com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.UNACCEPTABLE_MIME_TYPES",
					unacceptableMimeTypes);

			// The foreground notification is posted only for a download that is started, so every
			// one is given back by a DOWNLOADED, CANCELLED or ERROR broadcast.
			showForegroundNotification(getDownloadNotificationBuilder().setContentText("")
					.build());

			this.startService(downloadIntent);
			// The uri is marked pending after the downloader starts, and the notification above
			// has already added one to activeDownloads.
			this.markPending(uri);
			return true;
		}
		return false;
	}

	public final boolean delete(final String uri) {
		// Returns false for bad input or missing storage. It returns true for any cached uri, even
		// when its path is empty and nothing is done.
		if (this.cache == null || uri == null
				|| uri.length() <= 0 || !StorageChecker.isAvailable()) {
			return false;
		}

		if (this.cache.isCached(uri)) {
			final String path = this.cache.getFilePath(uri);
			if (path != null && path.length() > 0) {
				if (new File(path).exists()) {
					// The map is captured so the callback updates the map that held the file, not
					// whichever map is current when the task ends.
					final AudioCacheMap map = this.cache;
					new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {

						@Override
						public void onComplete(boolean deleted) {
							if (deleted) {
								// This callback runs after the file task finishes and resets the
								// map that held the file, even after switchCache or onDestroy.
								map.setDownloaded(uri, false);
								map.setStatus(uri,
										CacheItem.Status.READY);

								broadcastDeleted(uri, path);
							} else {
								broadcastErrorMessage(uri,
										getString(R.string.unable_to_delete_file,
												path));
							}
						}
					}).execute(path);
				} else {
					// A file already missing from disk is reset at once, with no task and no
					// DELETED broadcast.
					this.cache.setDownloaded(uri, false);
					this.cache.setStatus(uri, CacheItem.Status.READY);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Each accessor from here on delegates to the current map and returns a neutral value ("",
	 * false or CacheItem.empty()) when the map is null after onDestroy. After unloadCache they act
	 * on AudioCacheMap.EMPTY instead.
	 */
	public final String getCachePath() {
		if (this.cache != null) {
			return this.cache.getCachePath();
		}

		return "";
	}

	public final CacheItem getItem(String key) {
		if (this.cache != null) {
			return this.cache.getItem(key);
		}

		return CacheItem.empty();
	}

	public final boolean hasItem(String key) {
		if (this.cache != null) {
			return this.cache.hasItem(key);
		}

		return false;
	}

	public final boolean isCached(String key) {
		if (this.cache != null) {
			return this.cache.isCached(key);
		}

		return false;
	}

	public final void setItemFlag(String key, boolean flag) {
		if (this.cache != null) {
			// The boolean flag is stored as the item's downloaded state.
			this.cache.setDownloaded(key, flag);
		}
	}

	public final void setItemValue(String key, int value) {
		if (this.cache != null) {
			this.cache.setValue(key, value);
		}
	}

	public final void setItemStatus(String key, CacheItem.Status status) {
		if (this.cache != null) {
			this.cache.setStatus(key, status);
		}
	}

	public final void setItemStatusAt(String key, int index,
			CacheItem.Status status) {
		if (this.cache != null) {
			// Passes an index through to the map's setStatusAt, unchanged.
			this.cache.setStatusAt(key, index, status);
		}
	}

	public final String getFilePath(String key) {
		if (this.cache != null) {
			return this.cache.getFilePath(key);
		}
		return "";
	}

	public final String getFileName(String key) {
		if (this.cache != null) {
			return this.cache.getFileName(key);
		}
		return "";
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered first, so no result changes state while the service shuts
		// down.
		if (this.downloaderReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
			this.downloaderReceiver = null;
		}
		if (this.saverReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
			this.saverReceiver = null;
			// Clearing savingFilename before saveIfChanged keeps an outstanding save of the
			// current file from blocking this final save.
			this.savingFilename = "";
		}
		if (this.loaderReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
			this.loaderReceiver = null;
			this.loadingFilename = "";
		}
		if (this.updaterReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
			this.updaterReceiver = null;
		}

		// Runs while cache is still set, because startSaving ignores a null map.
		this.saveIfChanged();

		// Listeners are detached because the map may stay in the static registry after this
		// service is gone.
		if (this.cache != null) {
			this.cache.statusListener = null;
			this.cache.deleteListener = null;
		}
		this.cache = null;

		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory() {
		// Only calls super; the cache is not trimmed.
		super.onLowMemory();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when clients bind again after all have
		// unbound.
		return true;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new ServiceBinder wrapping this instance.
		return new ServiceBinder<AudioCacheService>(this);
	}

	/**
	 * Follows the downloader's progress. A result is active when it was started for the current
	 * cache file; other results still update the current map if it holds the same uri.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			String cacheFilename = intent
					.getStringExtra("com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.AUDIO_CACHE_FILENAME");
			boolean active = cacheFilename != null
					&& cacheFilename.equals(currentFilename);

			if ("com.dordatro.SunMeriShehzadiringtones.ttvideos.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String uri = intent
						.getStringExtra("com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.FROM_URI");
				if (uri == null || uri.length() <= 0) {
					return;
				}

				// A DOWNLOADING broadcast for another file is ignored unless the current map knows
				// the uri.
				if (!active && !cache.hasItem(uri)) {
					return;
				}

				String path = intent
						.getStringExtra("com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.TO_PATH");
				cache.setStatus(uri, CacheItem.Status.DOWNLOADING);

				// Marks the uri pending even if it did not come through startDownload, so its
				// terminal result will be matched.
				markPending(uri);

				AudioCacheService.this.broadcastDownloading(uri, path);
			} else if ("com.dordatro.SunMeriShehzadiringtones.ttvideos.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String uri = intent
						.getStringExtra("com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.FROM_URI");
				if (uri == null || uri.length() <= 0) {
					return;
				}
				// The map is updated only for active results or for uris the current map holds.
				if (active || cache.hasItem(uri)) {
					String path = intent
							.getStringExtra("com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.TO_PATH");
					cache.setDownloaded(uri, true);
					cache.setStatus(uri, CacheItem.Status.DOWNLOADED);

					boolean autoplay = intent.getBooleanExtra("com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent playIntent = intent.getParcelableExtra("com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.AUTOPLAY_INTENT");
						if (playIntent != null) {
							// A cancelled PendingIntent is ignored so the bookkeeping below still
							// runs.
							try {
								playIntent.send();
							} catch (PendingIntent.CanceledException e) {

							}
						}
					}

					// Worked out before the uri is removed from pending, because isPending would
					// be false afterwards.
					boolean decrement = active || isPending(uri);

					if (pendingDownloads != null) {
						pendingDownloads.remove(uri);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}

					AudioCacheService.this.broadcastDownloaded(uri,
							path);
					if (decrement) {
						activeDownloads--;

						// When the count reaches zero, any pending save runs and
						// stopForeground(true) also removes the notification.
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();

							stopForeground(true);
						}
					}
				}

				if (!active) {
					// hand the downloaded file over to the cache file the download was started for
					String path = intent
							.getStringExtra("com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.TO_PATH");
					// Needs both a cache file name and a path. If the current map did not know the
					// uri, its pending entry and count are given back only by the updater's result
					// broadcast.
					if (cacheFilename != null && !cacheFilename.isEmpty()
							&& path != null && !path.isEmpty()) {
						Intent updateDownloadedIntent = new Intent(
								"com.dordatro.SunMeriShehzadiringtones.ttvideos.AudioCacheUpdater.action.SET_DOWNLOADED", null,
								getApplicationContext(), AudioCacheUpdater.class);
						updateDownloadedIntent.putExtras(intent.getExtras());
						updateDownloadedIntent.putExtra(
								"com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.AUDIO_CACHE_FILENAME", cacheFilename);
						updateDownloadedIntent.putExtra("com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.KEY", uri);
						updateDownloadedIntent.putExtra("com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.PATH", path);

						ContextCompat.startForegroundService(AudioCacheService.this, updateDownloadedIntent);
					}
				}
			} else if ("com.dordatro.SunMeriShehzadiringtones.ttvideos.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String uri = intent
						.getStringExtra("com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.FROM_URI");
				if (uri == null || uri.length() <= 0) {
					return;
				}
				if (!active && !cache.hasItem(uri)) {
					return;
				}
				long progress = intent.getLongExtra(
						"com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.PROGRESS_BYTES", 0);
				long max = intent.getLongExtra("com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.TOTAL_BYTES",
						0);
				String path = intent.getStringExtra("com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.TO_PATH");

				// Shows only the file name. Example: "/data/x/song.mp3" becomes "song.mp3"; a path
				// with no separator is shown whole, and a null path shows "".
				String baseName = "";
				if (path != null) {
					int separator = path.lastIndexOf('/');
					if (separator < 0) {
						separator = path.lastIndexOf('\\');
					}
					if (separator >= 0) {
						baseName = path.substring(separator + 1);
					} else {
						baseName = path;
					}
				}

				// Posted with the foreground notification's id, so it updates that notification
				// rather than adding another.
				Notification notification = getDownloadNotificationBuilder().setContentText(
						baseName).setProgress((int) max, (int) progress,
						false).build();
				notificationManager.notify(R.id.audio_download_notification,
						notification);

			} else if ("com.dordatro.SunMeriShehzadiringtones.ttvideos.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uri = intent
						.getStringExtra("com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.FROM_URI");
				if (uri == null || uri.length() <= 0) {
					return;
				}
				// A download of another cache file still gives back its count below.
				if (active || cache.hasItem(uri)) {
					cache.setStatus(uri, CacheItem.Status.CANCELLED);
				}
				// Decided regardless of the status branch above, so a result for another file
				// gives back its count while the uri is still pending.
				boolean decrement = active || isPending(uri);

				if (decrement) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(uri);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}

					activeDownloads--;

					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();

						stopForeground(true);
					}
				}

			} else if ("com.dordatro.SunMeriShehzadiringtones.ttvideos.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri = intent
						.getStringExtra("com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.FROM_URI");
				if (uri == null || uri.length() <= 0) {
					return;
				}
				// A download of another cache file still gives back its count below.
				if (active || cache.hasItem(uri)) {
					cache.setStatus(uri, CacheItem.Status.ERROR);
				}

				// A non-empty ERROR_MESSAGE is forwarded with the uri; otherwise a generic error
				// is sent.
				String errorMsg = intent.getStringExtra("com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.ERROR_MESSAGE");
				if (errorMsg != null && errorMsg.length() > 0) {
					broadcastErrorMessage(uri, errorMsg);
				} else {
					broadcastError();
				}

				boolean decrement = active || isPending(uri);

				if (decrement) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(uri);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}

					activeDownloads--;

					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();

						stopForeground(true);
					}
				}

			}
		}
	}

	/**
	 * Handles loader results in two modes. MERGE_AND_DELETE folds another file's map into the
	 * current one and removes that file. The normal mode accepts only results for loadingFilename
	 * and switches to the loaded map.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.dordatro.SunMeriShehzadiringtones.ttvideos.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent
						.getStringExtra("com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.FILENAME");

				boolean mergeAndDelete = intent.getBooleanExtra(
						"com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.MERGE_AND_DELETE", false);

				boolean success = false;
				if (mergeAndDelete) {
					if (filename != null && filename.length() > 0
							&& !filename.equals(currentFilename)) {
						AudioCacheMap loadedMap = findMap(filename);
						if (loadedMap != null) {
							loadedMap.deleteListener = AudioCacheService.this.cacheDeleteListener;
							loadedMap.statusListener = AudioCacheService.this.cacheStatusListener;

							// one more fail safe check
							if (loadedMap != AudioCacheService.this.cache && AudioCacheService.this.cache != null) {
								loadedMap.merge(AudioCacheService.this.cache);
							}

							AudioCacheService.this.cache = loadedMap;
							// The merged map is registered under currentFilename, not the loaded
							// name, so a later save of the current file writes the merged entries.
							registerMap(currentFilename, AudioCacheService.this.cache);
							success = true;

							// The source file lives in the app's private files directory and is
							// deleted in the background. The outcome is ignored.
							File file = getFileStreamPath(filename);
							String path = file.getAbsolutePath();
							if (file.exists()) {
								new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {

									@Override
									public void onComplete(boolean deleted) {

									}
								}).execute(path);
							}

							// Records a "notfound_" flag for the merged-away file so it is
							// remembered as gone.
							markNotFound(AudioCacheService.this, filename);

							// cacheMaps is non-null here, because findMap returned a map from it.
							cacheMaps.remove(filename);
						}
					}

					if (success) {
						// Raising the change time makes the next saveIfChanged write the merged
						// map.
						lastChangeTime = System.currentTimeMillis();

						broadcastLoaded(filename);
					}
				} else {
					// only process loader messages for the file being loaded
					if (filename != null && filename.length() > 0
							&& filename.equals(loadingFilename)) {

						// With merge set, whatever the previous current map held is passed into
						// the loaded map.
						switchCache(filename, true);

						if (filename.equals(queuedFilename)) {
							queuedFilename = "";
						}

						lastChangeTime = System.currentTimeMillis();

						broadcastLoaded(filename);

						// Cleared last, so a repeated LOADED broadcast for the same file is
						// ignored.
						loadingFilename = "";
					}
				}
			} else if ("com.dordatro.SunMeriShehzadiringtones.ttvideos.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent
						.getStringExtra("com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.FILENAME");

				// only process loader messages for the file being loaded
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);

					loadingFilename = "";
				}
			} else if ("com.dordatro.SunMeriShehzadiringtones.ttvideos.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent
						.getStringExtra("com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.FILENAME");

				boolean mergeAndDelete = intent.getBooleanExtra(
						"com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete) {
					// In merge mode a missing file is only flagged. No error is broadcast and
					// loadingFilename is left alone.
					markNotFound(AudioCacheService.this, filename);
				} else {

					// only process loader messages for the file being loaded
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();

						loadingFilename = "";
					}
				}
			} else if ("com.dordatro.SunMeriShehzadiringtones.ttvideos.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent
						.getStringExtra("com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.FILENAME");

				boolean mergeAndDelete = intent.getBooleanExtra(
						"com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete) {
					// errors while merging are ignored
				} else {
					// only process loader messages for the file being loaded
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();

						loadingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Every saver result for the name being saved clears savingFilename and starts any queued
	 * load. Results for other names are ignored.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.dordatro.SunMeriShehzadiringtones.ttvideos.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent
						.getStringExtra("com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.FILENAME");

				// only process saver messages for the file being saved
				if (filename != null && filename.equals(savingFilename)) {
					// The time the save started becomes the new baseline for isSaveNeeded. Changes
					// made while the saver was running are newer than this timestamp and trigger
					// another save.
					lastSaveTime = intent.getLongExtra("com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.TIMESTAMP",
							System.currentTimeMillis());

					AudioCacheService.this.broadcastSaved(filename);
					savingFilename = "";

					// The queued load starts only after savingFilename is cleared; otherwise
					// startLoading would queue it again.
					if (queuedFilename != null && queuedFilename.length() > 0) {
						startLoading(queuedFilename);
						queuedFilename = "";
					}
				}
			} else if ("com.dordatro.SunMeriShehzadiringtones.ttvideos.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent
						.getStringExtra("com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.FILENAME");

				// only process saver messages for the file being saved
				if (filename != null && filename.equals(savingFilename)) {
					AudioCacheService.this.broadcastCancelled(filename);
					savingFilename = "";

					if (queuedFilename != null && queuedFilename.length() > 0) {
						startLoading(queuedFilename);
						queuedFilename = "";
					}
				}
			} else if ("com.dordatro.SunMeriShehzadiringtones.ttvideos.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent
						.getStringExtra("com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.FILENAME");

				// only process saver messages for the file being saved
				if (filename != null && filename.equals(savingFilename)) {
					AudioCacheService.this.broadcastError();
					savingFilename = "";

					if (queuedFilename != null && queuedFilename.length() > 0) {
						startLoading(queuedFilename);
						queuedFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles the results of handing a download over to another cache file. Each result gives back
	 * the pending entry and the count when the key is still pending.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.dordatro.SunMeriShehzadiringtones.ttvideos.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent
						.getStringExtra("com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.KEY");
				if (key == null || key.length() <= 0) {
					return;
				}

				String path = intent
						.getStringExtra("com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.PATH");

				// AUTOPLAY and its PendingIntent are read from this broadcast; a cancelled intent
				// is ignored.
				boolean autoplay = intent.getBooleanExtra("com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.AUTOPLAY", false);
				if (autoplay) {
					PendingIntent playIntent = intent.getParcelableExtra("com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.AUTOPLAY_INTENT");
					if (playIntent != null) {
						try {
							playIntent.send();
						} catch (PendingIntent.CanceledException e) {
						}
					}
				}

				if (isPending(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}

					AudioCacheService.this.broadcastDownloaded(key, path);

					activeDownloads--;

					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();

						AudioCacheService.this.stopForeground(true);
					}
				} else {
					// A key that is no longer pending, because the downloader receiver already
					// gave it back, is still reported as downloaded but leaves the count alone.
					AudioCacheService.this.broadcastDownloaded(key, path);
				}
			} else if ("com.dordatro.SunMeriShehzadiringtones.ttvideos.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				// Unlike SAVED, cancel and error results send no broadcast and only give back the
				// count.
				String key = intent.getStringExtra("com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.KEY");

				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;

						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();

							AudioCacheService.this.stopForeground(true);
						}
					}
				}
			} else if ("com.dordatro.SunMeriShehzadiringtones.ttvideos.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.KEY");

				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;

						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();

							AudioCacheService.this.stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Assigned in onCreate. All traffic in and out of this service stays inside the app's process.
	 */
	LocalBroadcastManager localBroadcastManager;

	/**
	 * Each helper from here on sends an AudioCache.broadcast action with CATEGORY_DEFAULT.
	 * Downloads carry FROM_URI and TO_PATH, and loads and saves carry FILENAME.
	 */
	final void broadcastDownloaded(String key, String path) {
		final Intent downloaded = new Intent();
		downloaded.setAction("com.dordatro.SunMeriShehzadiringtones.ttvideos.AudioCache.broadcast.DOWNLOADED");
		downloaded.addCategory(Intent.CATEGORY_DEFAULT);
		downloaded.putExtra("com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.FROM_URI", key);
		downloaded.putExtra("com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.TO_PATH", path);
		this.localBroadcastManager.sendBroadcast(downloaded);
	}

	private void broadcastAlreadyCached(String uri, String path) {
		final Intent alreadyCached = new Intent();
		alreadyCached.setAction("com.dordatro.SunMeriShehzadiringtones.ttvideos.AudioCache.broadcast.ALREADY_IN_CACHE");
		alreadyCached.addCategory(Intent.CATEGORY_DEFAULT);
		alreadyCached.putExtra("com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.FROM_URI", uri);
		alreadyCached.putExtra("com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.TO_PATH", path);
		this.localBroadcastManager.sendBroadcast(alreadyCached);
	}

	final void broadcastDownloading(String key, String path) {
		final Intent downloading = new Intent();
		downloading
				.setAction("com.dordatro.SunMeriShehzadiringtones.ttvideos.AudioCache.broadcast.DOWNLOADING");
		downloading.addCategory(Intent.CATEGORY_DEFAULT);
		downloading.putExtra("com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.FROM_URI", key);
		downloading.putExtra("com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.TO_PATH", path);
		this.localBroadcastManager.sendBroadcast(downloading);
	}

	final void broadcastLoaded(String fileName) {
		final Intent loaded = new Intent();
		loaded.setAction("com.dordatro.SunMeriShehzadiringtones.ttvideos.AudioCache.broadcast.LOADED");
		loaded.addCategory(Intent.CATEGORY_DEFAULT);
		loaded.putExtra("com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.FILENAME",
				fileName);
		this.localBroadcastManager.sendBroadcast(loaded);
	}

	final void broadcastCancelled(String fileName) {
		final Intent cancelled = new Intent();
		cancelled
				.setAction("com.dordatro.SunMeriShehzadiringtones.ttvideos.AudioCache.broadcast.CANCELLED");
		cancelled.addCategory(Intent.CATEGORY_DEFAULT);
		cancelled.putExtra("com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.FILENAME",
				fileName);
		this.localBroadcastManager.sendBroadcast(cancelled);
	}

	final void broadcastSaved(String fileName) {
		final Intent saved = new Intent();
		saved.setAction("com.dordatro.SunMeriShehzadiringtones.ttvideos.AudioCache.broadcast.SAVED");
		saved.addCategory(Intent.CATEGORY_DEFAULT);
		saved.putExtra("com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.FILENAME",
				fileName);
		this.localBroadcastManager.sendBroadcast(saved);
	}

	final void broadcastDeleted(String uri, String path) {
		final Intent deleted = new Intent();
		deleted.setAction("com.dordatro.SunMeriShehzadiringtones.ttvideos.AudioCache.broadcast.DELETED");
		deleted.addCategory(Intent.CATEGORY_DEFAULT);
		deleted.putExtra("com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.FROM_URI", uri);
		deleted.putExtra("com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.TO_PATH", path);
		this.localBroadcastManager.sendBroadcast(deleted);
	}

	final void broadcastError() {
		final Intent error = new Intent();
		error.setAction("com.dordatro.SunMeriShehzadiringtones.ttvideos.AudioCache.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		// Sent with FILE as "". broadcastErrorMessage uses the same action with the uri and a
		// message, so listeners can tell them apart by ERROR_MESSAGE.
		error.putExtra("com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.FILE", "");
		this.localBroadcastManager.sendBroadcast(error);
	}

	final void broadcastErrorMessage(String uri, String message) {
		final Intent msg = new Intent();
		msg.setAction("com.dordatro.SunMeriShehzadiringtones.ttvideos.AudioCache.broadcast.ERROR");
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra("com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.ERROR_MESSAGE", message);
		msg.putExtra("com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.FILE", uri);
		this.localBroadcastManager.sendBroadcast(msg);
	}

	/**
	 * Empty names are ignored. apply writes the preference in the background, under the key
	 * "notfound_" plus the file name in the "AudioCacheService" preferences.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Attached to the current map. Every status change raises lastChangeTime, so isSaveNeeded
	 * becomes true until the next save starts.
	 */
	private StatusListener cacheStatusListener = new StatusListener() {
		@Override
		public void onStatusChanged(String key, CacheItem.Status status) {
			lastChangeTime = System.currentTimeMillis();

			final Intent stateChanged = new Intent();
			stateChanged.setAction("com.dordatro.SunMeriShehzadiringtones.ttvideos.AudioCache.broadcast.STATUS_CHANGE");
			stateChanged.addCategory(Intent.CATEGORY_DEFAULT);
			// The status is sent by enum name, under STATUS, and the item key under FILE.
			stateChanged.putExtra("com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.STATUS", status.name());
			stateChanged.putExtra("com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.FILE", key);
			localBroadcastManager.sendBroadcast(stateChanged);

			if (statusListener != null) {
				statusListener.onStatusChanged(key, status);
			}
		}
	};

	static int getDefaultCapacity() {
		return DEFAULT_CAPACITY;
	}
}
