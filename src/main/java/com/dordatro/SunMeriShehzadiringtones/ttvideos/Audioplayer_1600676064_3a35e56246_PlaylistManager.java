/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, and reports each outcome
 * through local broadcasts. Every intent passes through onStartCommand first, where a cancel
 * action sets the cancelled flag and stops the active Storage or Builder at once; the other
 * actions then run one at a time in onHandleIntent. Load reads a file through Playlist.Storage,
 * expand rebuilds the current playlist with tracks from string-array resources, and save writes a
 * playlist back to a file. The loaded or expanded playlist is kept in a static field, and
 * setStatus also writes each status to shared preferences so getStatus can read it from any
 * context.
 */
package com.dordatro.SunMeriShehzadiringtones.ttvideos;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1600676064_3a35e56246_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.dordatro.SunMeriShehzadiringtones.ttvideos.Audioplayer_1600676064_3a35e56246.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PREFIX = "com.dordatro.SunMeriShehzadiringtones.ttvideos.Audioplayer_1600676064_3a35e56246.PlaylistManager.";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_PREFIX = "com.dordatro.SunMeriShehzadiringtones.ttvideos.PlaylistManager.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    private static final String STATUS_PREF = "com.dordatro.SunMeriShehzadiringtones.ttvideos.Audioplayer_1600676064_3a35e56246.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * In-memory copy of the latest status, used for the EXTRA_STATUS extra in broadcasts. It is
     * volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
     * worker thread.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    /**
     * These hold the job that is running now. onStartCommand and onDestroy, on the main thread,
     * use them to cancel it, and volatile makes the worker's assignment visible there.
     */
    private volatile Playlist.Storage storage;
    private volatile Playlist.Builder expander;

    private volatile boolean cancelled;

    /**
     * Static, so it outlives any one service instance. It is set by a successful load or expand
     * and is the source for expand and save.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager localBroadcastManager;

    public Audioplayer_1600676064_3a35e56246_PlaylistManager() {
        super("Audioplayer_1600676064_3a35e56246_PlaylistManager");
    }

    static void setCurrentPlaylist(final Playlist _playlist) {
        currentPlaylist = _playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A storage used by a save is left to finish. Only a pending or running load is marked
        // cancelled.
        if (status != LoadStatus.SAVING && storage != null && (storage.state == Playlist.Storage.State.PENDING || storage.state == Playlist.Storage.State.RUNNING)) {
            storage.state = Playlist.Storage.State.CANCELLED;
        }
        if (expander != null && (expander.state == Playlist.Builder.State.PENDING || expander.state == Playlist.Builder.State.RUNNING)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent _intent, final int _flags, final int _startId) {
        if (_intent != null) {
            String action = _intent.getAction();
            // Cancel is handled here and not in the queue, because onHandleIntent runs intents one
            // after another, so a queued cancel would only run after a long load or expand had
            // finished.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (storage != null) {
                    storage.state = Playlist.Storage.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed to super, which queues it; onHandleIntent then does
        // nothing with it.
        return super.onStartCommand(_intent, _flags, _startId);
    }

    @Override
    protected void onHandleIntent(final Intent _intent) {
        if (_intent != null) {
            String filename, action = _intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LoadStatus.LOADING);
                filename = _intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the default age limit is a day. createLoadIntent always
                // passes 0, which turns the age check off.
                long maxAgeMillis = _intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename ends the load at once. A null name leaves the
                // FILENAME extra off the error broadcast, while an empty one is included.
                if (filename == null || "".equals(filename)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist loaded = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after loadPlaylist returns. Any of three signals
                    // counts: the flag, the load storage, or the expander left from an expand.
                    if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loaded == null) {
                        Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(playlistNotLoadedIntent);
                    } else {
                        Intent playlistLoadedIntent = new Intent();
                        playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is stored before the broadcast goes out, so a receiver that
                        // calls getCurrentPlaylist sees the new one.
                        currentPlaylist = loaded;
                        playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                        localBroadcastManager.sendBroadcast(playlistLoadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                boolean saveAfterExpanding = false;
                setStatus(LoadStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    Playlist expanded = null;
                    String playlistId = playlist.id;
                    // A missing extra gives 0, which is not a valid resource id for
                    // getStringArray.
                    int filesResId = _intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = _intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = _intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = _intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = _intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check, because null is not "". If the save flag
                    // is set, savePlaylist then rejects the null name and reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = _intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    if (!cancelled) {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder copies the current playlist's id and metadata and is
                            // stored in the field, so a cancel can reach it while addTracks runs.
                            // The four arrays are passed side by side as the file, title,
                            // description and type of each track.
                            expander = new Playlist.Builder(playlist.id, playlist.title);
                            expander.description = playlist.description;
                            expander.album = playlist.album;
                            expander.artist = playlist.artist;
                            expander.artwork = playlist.artwork;
                            expanded = expander.addTracks(res.getStringArray(filesResId),
                                    res.getStringArray(titlesResId),
                                    res.getStringArray(descriptionsResId),
                                    res.getStringArray(trackTypesResId)).build();
                        }
                    }
                    // Cancellation takes priority over a result that was built anyway.
                    if (cancelled || (expander != null && expander.isCancelled())) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(LoadStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);
                        Intent playlistExpandedIntent = new Intent();
                        playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expanded;
                        playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                        localBroadcastManager.sendBroadcast(playlistExpandedIntent);
                        // The status then moves from EXPANDED to SAVING and ends at SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(LoadStatus.SAVING);
                // If no playlist is current, or the filename is missing or empty, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, _intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns the playlist only when the read succeeded and the file is fresh enough; otherwise it
     * returns null with the reason left in status. The age example: with a max of one day
     * (86,400,000 ms) and a timestamp two days old, the age is 172,800,000, so the result is STALE
     * and null. A timestamp in the future gives a negative age, which is also stale, and a max of
     * 0 skips the check.
     */
    private Playlist loadPlaylist(final String _filename, long _maxAgeMillis) {
        Playlist playlist = null;
        // The storage is placed in the field before load so onStartCommand can cancel it while the
        // read is still running.
        storage = new Playlist.Storage();
        try {
            // The time is taken before reading, so the time the read takes does not count toward
            // the age.
            long now = System.currentTimeMillis();
            storage.load(this, _filename);
            if (!storage.isCancelled() && storage.state != Playlist.Storage.State.FAILED) {
                long age = now - storage.timestamp;
                if (_maxAgeMillis > 0l && (age < 0l || age > _maxAgeMillis)) {
                    setStatus(LoadStatus.STALE);
                } else {
                    playlist = new Playlist(storage, this);
                    setStatus(LoadStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } else if (storage.state == Playlist.Storage.State.FAILED) {
                setStatus(LoadStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            // A missing file is reported as NOT_FOUND, any other read failure as ERROR_LOADING.
            setStatus(LoadStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(LoadStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Both failure paths, bad input and a failed write, lead to the same ERROR_SAVING broadcast.
     * That broadcast carries the filename when it is not null.
     */
    private void savePlaylist(Playlist _playlist, final String _filename) {
        boolean failed = false;
        if (_playlist == null || _filename == null || "".equals(_filename)) {
            failed = true;
        } else {
            setStatus(LoadStatus.SAVING);
            // It replaces the field, and onDestroy leaves this storage alone while status is
            // SAVING.
            storage = new Playlist.Storage(_playlist);
            try {
                storage.save(this, _filename);
                setStatus(LoadStatus.SAVED);
                broadcastSaved(_filename);
            } catch (IOException e) {
                e.printStackTrace();
                failed = true;
            }
        }
        if (failed) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(_filename, null);
        }
    }

    /**
     * commit writes synchronously on the calling thread, here the worker thread. A getStatus call
     * made after this returns therefore sees the new value.
     */
    private void setStatus(final LoadStatus _status) {
        this.status = _status;
        storeStatus(STATUS_KEY, _status);
    }

    private void storeStatus(final String _key, LoadStatus _status) {
        SharedPreferences preferences = getSharedPreferences(STATUS_PREF, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(_key, _status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. Otherwise it returns the stored enum name.
     */
    static LoadStatus getStatus(ContextWrapper _contextWrapper) {
        LoadStatus status = LoadStatus.UNKNOWN;
        SharedPreferences preferences = _contextWrapper.getSharedPreferences(STATUS_PREF, MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS_KEY)) {
            status = LoadStatus.valueOf(preferences.getString(STATUS_KEY, LoadStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper _contextWrapper) {
        return getStatus(_contextWrapper) == LoadStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper _contextWrapper) {
        LoadStatus status = getStatus(_contextWrapper);
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper _contextWrapper) {
        LoadStatus status = getStatus(_contextWrapper);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }

    /**
     * An explicit intent naming this class, carrying only the filename and the age setting.
     */
    static Intent createLoadIntent(final Context _context, final String _filename) {
        Intent intent = new Intent(ACTION_LOAD, null, _context, Audioplayer_1600676064_3a35e56246_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, _filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    private void broadcastSaved(final String _filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, _filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The status extra comes from the field, so each caller calls setStatus before this.
     */
    private void broadcastError(final String _filename, final String _playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (_filename != null) {
            intent.putExtra(EXTRA_FILENAME, _filename);
        }
        if (_playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, _playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Only the action prefix is exposed. The extra keys use a different prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
