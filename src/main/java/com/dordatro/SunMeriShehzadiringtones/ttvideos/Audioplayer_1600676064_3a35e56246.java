/*
 * Runs an audio list screen: it builds or loads a playlist, shows it in a RecyclerView, and drives
 * playback through a bound player service, downloads through a bound cache service, and ringtone,
 * notification or alarm setting through SetRingtoneService. onCreate either builds the playlist at
 * once from four parallel resource arrays or asks the playlist manager service for a saved copy,
 * whose answer reaches PlaylistManagerReceiver as a local broadcast. onStart binds both services
 * and registers the receivers, and onStop saves, unbinds and unregisters them. The pending request
 * fields carry one track action across the write-settings screen and the storage permission
 * prompt.
 */
package com.dordatro.SunMeriShehzadiringtones.ttvideos;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity itself is handed to PlaylistAdapter in refreshPlaylistView, so the adapter can call
 * onTrackSelected for a tap and createItemContextMenu for a long press on a row.
 */
public class Audioplayer_1600676064_3a35e56246 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ITrackSelector, PlaylistAdapter.ContextMenuHelper {

    /**
     * Ids for the managed dialogs. Selecting a context item of group 6 shows
     * DIALOG_GETTING_METADATA, whose onPrepareDialog starts a metadata task. The task's callback
     * reaches showTrackInfo, which removes that progress dialog and shows DIALOG_METADATA with the
     * fields filled in.
     */
    private static final int DIALOG_METADATA = 2;
    private static final int DIALOG_GETTING_METADATA = 3;

    /**
     * Ringtone kinds sent to SetRingtoneService in the RINGTONE_TYPE extra and named by
     * getRingtoneTypeName. They are not the action types 1, 2 and 3 used for context menu groups
     * and permission request codes. ensureStorageAndSet maps action 3 to TYPE_ALARM, whose value
     * is 4, and passing 3 straight to getRingtoneTypeName would throw.
     */
    private static final int TYPE_RINGTONE = 1;
    private static final int TYPE_NOTIFICATION = 2;
    private static final int TYPE_ALARM = 4;

    private static boolean s_firstLaunch = true;

    /**
     * Static, so every instance of this activity shares one helper; trackActivity passes it this
     * activity and the label "none".
     */
    private static AndromoActivity.EventHelper s_eventHelper = new AndromoActivity.EventHelper();

    @Override
    protected final boolean trackActivity() {
        return s_eventHelper.track(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        Resources resources = getResources();
        return resources.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audioplayer_1600676064_3a35e56246_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Each receiver is created and registered in onStart only while its field is null, and is
     * unregistered and set back to null in onStop. A null field therefore means not registered,
     * and a second onStart cannot register the same receiver twice.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The list this screen shows and plays. It is replaced by the service's own copy when both are
     * the same playlist on connect, by the manager's current playlist on PLAYLIST_LOADED or
     * PLAYLIST_EXPANDED, or built directly from resource arrays in onCreate. It can be null until
     * one of these happens, so most methods check it first.
     */
    private Playlist playlist;

    /**
     * Inflated in onCreateDialog for DIALOG_METADATA; onPrepareDialog fills its sections and
     * onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Track whose metadata is being fetched; non-null means a lookup is pending. It is saved as a
     * Parcelable, and onCreate treats a restored value as a reason to reopen track info.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Declared volatile, so a write on one thread is seen by readers on others. hasNewMetadata
     * compares a live stream's uri with it, and a match makes onPrepareDialog skip the network
     * lookup and show empty stream info. It is kept across recreation under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Vertical scroll of the metadata dialog. It is saved only while the dialog is showing,
     * restored with default 0, and reset to 0 each time showTrackInfo opens new info.
     */
    int trackInfoScrollY;
    /**
     * Text for the metadata dialog sections, written by fillTrackInfo and saved in the instance
     * state so the dialog can be refilled after recreation. A null or empty value hides its whole
     * section in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Last text passed to setStatusText, kept so it can be saved and shown again after recreation.
     */
    private String statusText;
    /**
     * True when the playlist is handled by the playlist manager (load, expand, save) rather than
     * built in place; onRestart and onStop act on the playlist only when it is set.
     */
    private boolean playlistExpandable;
    /**
     * autoPlayTrack holds the track index from the AutoPlayTrack intent extra, -1 meaning none;
     * autoPlayPending instead asks for track 0. Both are consumed once, when the player service
     * connects or in refreshPlaylistView, and then reset so a later reconnect does not start
     * playback again.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    /**
     * Set by onRetainCustomNonConfigurationInstance, which Android calls between onStop and
     * onDestroy for a configuration change, and cleared in onPause. onUserLeaveHint and onDestroy
     * skip stopping playback while it is true.
     */
    private boolean retainingInstance;
    /**
     * Cancelled and cleared in onStop, so a running cache reconciliation does not deliver its
     * result after the screen stops.
     */
    private CacheSyncTask cacheSyncTask;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Obtained from the binder in onServiceConnected and cleared only in onDestroy. It stays set
     * after onServiceDisconnected, so a non-null value does not prove the connection is live.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects. The context menu actions call it directly when present
     * and fall back to starting the service with an intent when it is null.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheApi cacheLoader;
    /**
     * Set from the bindService return value in onStart, before any connection exists, so onStop
     * releases even a bind that never connected; onServiceDisconnected clears it.
     */
    private boolean cacheServiceBound;

    /**
     * Action type (1 ringtone, 2 notification, 3 alarm) and track index held while a rationale
     * dialog, the write-settings screen or the permission prompt is open; -1 in either means
     * nothing is pending. Each way out of those steps resets both.
     */
    private int pendingRequestType = -1;
    private int pendingRequestIndex = -1;

    /**
     * Source id from AppInfo, fetched in onCreate while still -1, and used to name the source in
     * the fallback share text.
     */
    int sourceId = -1;

    /**
     * Read again from PodcastPreferences in each onStart.
     */
    private PlayMode playerType = PlayMode.STREAM;

    /**
     * Reused across calls in setRepeatMode, so quick repeat changes replace the visible text
     * rather than queueing a new toast each time.
     */
    private Toast toast = null;

    /**
     * True when beginRefresh ran before the options menu existed; onCreateOptionsMenu then starts
     * the progress on the refresh item. It is saved in the instance state, so a refresh in
     * progress shows again after rotation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Refresh item kept from onCreateOptionsMenu. It is null before the menu is built or when the
     * item was removed, and beginRefresh then only sets startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    private int ignoredFlagsA = -536870913;
    private int ignoredFlagsB = -536870913;
    /**
     * serviceBound follows the player connection; serviceStartRequested is set as soon as a bind
     * is issued, so onStart and playTrack do not bind again before the connection arrives. onStop
     * unbinds when either is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;
    /**
     * Switches for the context menu entries and the share action; each gates both the menu entry
     * and the handler that acts on it.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Visibility to apply on the next blink; flipped after each run of timeBlinker.
     */
    private boolean blinkVisible = false;
    /**
     * Tied to the thread that constructs the activity; dialog work coming from metadata callbacks
     * is posted to it.
     */
    private final Handler handler = new Handler();
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    /**
     * True while the metadata dialog is showing. The dialog's OK and cancel listeners clear it,
     * and onCreate restores it to decide how old a saved playlist may be.
     */
    boolean showingTrackInfo;

    /**
     * Connects the screen to the player service. On connect the activity and the service settle on
     * one playlist object, then any pending auto-play runs.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {

            // The binder holds the service behind serviceRef; get() may yield null, which the null
            // check on audioService below covers.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlayerControls();

            // Three cases. The service holds a non-empty playlist equal to ours, so the service's
            // object is adopted to share its current index and state. The service holds nothing or
            // an empty list, so it is given ours. Or it holds a different non-empty playlist,
            // which is left playing untouched.
            if (playlist != null && audioService != null) {
                Playlist playing = audioService.getPlaylist();
                if (playing != null && playing.size() != 0) {
                    if (playlist.isSamePlaylist(playing)) {
                        playlist = playing;
                        audioService.playerType = 1;
                        audioService.setAutoPlay(syncCache());
                        syncCache();

                        // The adapter is pointed at the adopted object too, so the list and the
                        // service share one playlist.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playing);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(syncCache());
                }
                syncCache();

                // An explicit track from the intent wins over autoPlayPending, and both are
                // cleared after use. This only runs with a playlist and a service, so otherwise
                // the request waits for refreshPlaylistView or a later connect.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its reference and serviceStartRequested
            // stays set, so onStop still calls unbindService for this connection.
            serviceBound = false;
        }

    };

    /**
     * Connects the cache service, makes it use the shared cache file audio_cache.dat, and starts a
     * one-time merge of this activity's own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            AudioCacheService cacheService = audioCacheService;
            boolean notFound = false;
            // A different cache file that is loaded gets saved and unloaded before switching. With
            // no file name, or with no cache loaded at all, the service switches directly. The
            // second argument differs between these paths: it is true only when a cache exists
            // without a file name.
            if (cacheService.cache != null) {
                if (!"audio_cache.dat".equals(cacheService.currentFilename)) {
                    if (cacheService.currentFilename == null || cacheService.currentFilename.length() <= 0) {
                        cacheService.switchCache("audio_cache.dat", true);
                    } else {
                        cacheService.saveCache(cacheService.currentFilename);
                        cacheService.unloadCache(cacheService.currentFilename);
                        cacheService.switchCache("audio_cache.dat", false);
                    }
                }
            } else {
                cacheService.switchCache("audio_cache.dat", false);
            }

            // Merge this activity's own cache file once, unless it was already found missing
            SharedPreferences prefs = cacheService.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            // The notfound key for this activity's cache file is read from the service's
            // preferences, with false as default, so the merge is tried until that key is set. The
            // loader gets FILENAME naming this activity's file and MERGE_AND_DELETE true.
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_Audioplayer_1600676064_3a35e56246_cache.dat", false);
            }
            if (!notFound && !"Audioplayer_1600676064_3a35e56246_cache.dat".equals(cacheService.currentFilename)) {
                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.FILENAME",
                        "Audioplayer_1600676064_3a35e56246_cache.dat");
                intent.putExtra("com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheLoader = null;
            syncCache();
        }
    };

    /**
     * Toggles the current-time view each time PeriodicRunner runs it. blinkVisible starts false,
     * so the first run hides the view and sets the flag, the second shows it again, and so on.
     * Nothing happens while the view has not been looked up yet.
     */
    private PeriodicRunner timeBlinker = new PeriodicRunner(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and time text from the service, then reposts itself one second later
     * only while the service is playing, so the loop ends by itself on pause or stop. A position
     * of -1 is written to the bar unchanged and shown as 0:00. With no seek bar it calls
     * updatePlayerControls and does not repost.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrentText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeCurrentText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                    return;
                }
                updatePlayerControls();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audioplayer_1600676064_3a35e56246_activity_title);

        this.recyclerView = findViewById(R.id.recycler);

        // Tells RecyclerView that adapter changes do not alter its own size, letting it skip a
        // full relayout when items change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (sourceId == -1) {
            sourceId = AppInfo.getSourceId(this);
        }

        String statusText = null;
        boolean startTrackInfo = false;

        // Saved state is read before the playlist branch below, because that branch reads
        // showingTrackInfo and startTrackInfo. startTrackInfo becomes true if the dialog was
        // showing or a lookup was pending; it only affects the age passed to loadPlaylist.
        if (savedInstanceState != null) {

            startTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = startTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                startTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            this.statusText = statusText;
            // The status text is shown again only when one was saved; setStatusText looks up the
            // title view on demand.
            if (statusText != null) {
                setStatusText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        } else {
            startTrackInfo = false;
        }

        // AutoPlayTrack names a track index to start once the player service and the playlist are
        // both ready; -1 means none.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        autoPlayPending = false;

        // Three paths. With no manager work in progress, an expandable playlist is loaded from its
        // saved file and a fixed one is built here from resources. While the manager is still
        // loading or expanding, no new request is sent and the result reaches
        // PlaylistManagerReceiver.
        if (!Audioplayer_1600676064_3a35e56246_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long age = 0;
                // A saved playlist younger than a day is accepted. When track info is showing, age 0
                // is passed instead.
                if (!showingTrackInfo && !startTrackInfo) {
                    // DAY_IN_MILLIS is 86,400,000 ms.
                    age = DateUtils.DAY_IN_MILLIS;
                }
                loadPlaylist(age);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audioplayer_1600676064_3a35e56246/playlist_0";
                expander.state = Playlist.PlaylistExpander.ExpanderState.EXPANDING;

                Resources res = getResources();
                String[] files = res.getStringArray(R.array.Audioplayer_1600676064_3a35e56246_track_files);
                String[] titles = res.getStringArray(R.array.Audioplayer_1600676064_3a35e56246_track_titles);
                String[] descriptions = res.getStringArray(R.array.Audioplayer_1600676064_3a35e56246_track_descriptions);
                String[] types = res.getStringArray(R.array.Audioplayer_1600676064_3a35e56246_track_types);
                // Items stay null unless all four arrays exist and have equal lengths. Example: 3
                // files, 3 titles, 2 descriptions and 3 types leave items null, yet the block
                // still stamps the time and marks COMPLETE. TrackType.valueOf throws
                // IllegalArgumentException for a type string that names no constant.
                expander.items = null;
                // A cancelled expansion gets neither a timestamp nor the completed state
                expand: {
                    if (files != null && titles != null && descriptions != null && types != null
                            && files.length == titles.length && files.length == descriptions.length
                            && files.length == types.length) {
                        expander.items = new ArrayList<AudioItem>(files.length);
                        int length = files.length;
                        for (int i = 0; i < length; i++) {
                            if (expander.state == Playlist.PlaylistExpander.ExpanderState.CANCELLED) {
                                break expand;
                            }
                            String file = files[i];
                            AudioItem.TrackType type = AudioItem.TrackType.valueOf(types[i]);
                            AudioItem.Builder itemBuilder = new AudioItem.Builder();
                            itemBuilder.uri = file;
                            itemBuilder.title = titles[i];
                            itemBuilder.description = descriptions[i];
                            itemBuilder.type = type;
                            AudioItem item = itemBuilder.build();
                            expander.items.add(item);
                        }
                    }
                    expander.timestamp = System.currentTimeMillis();
                    expander.state = Playlist.PlaylistExpander.ExpanderState.COMPLETE;
                }
                // These are set after the labeled block, so a playlist is built in both outcomes.
                // The repeat mode comes from saved preferences and the owner is this class's name.
                expander.type = Playlist.Type.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                this.playlist = expander.build();

                // Shows the built list at once; refreshPlaylistView also runs auto-play if the
                // service happens to be connected already.
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the flags are derived here; after recreation they were already
            // restored from the saved state. An expansion still running shows its progress again,
            // and beginRefresh defers that until the menu exists.
            if (savedInstanceState == null) {
                needRefreshAction = Playlist.isExpandable(this);
                playlistExpandable = needRefreshAction;
            }
            if (Audioplayer_1600676064_3a35e56246_PlaylistManager.isExpanding(this)) {
                beginRefresh();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this,
                findViewById(R.id.contentAdLayout));

        // Rotation at creation, compared in onPause to tell a rotation apart from leaving the
        // screen.
        Display display = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.initialRotation = display.getRotation();
        }

    }

    private int initialRotation = -1;

    /**
     * Binding happens here and unbinding in onStop, so the services stay bound only while the
     * screen is visible.
     */
    @Override
    public void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayMode(this);

        // Bind to Service
        if (!serviceBound && !serviceStartRequested) {
            // The flag is set before binding, so a second onStart, or playTrack, does not issue
            // another bind while the first is pending. The binding intent carries the START action
            // and PLAYER_TYPE 1, and BIND_AUTO_CREATE creates the service if it is not running.
            serviceStartRequested = true;
            Intent startIntent = new Intent("com.dordatro.SunMeriShehzadiringtones.ttvideos.soundboard.action.START",
                    null, this, SoundboardService.class);
            startIntent.putExtra("com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.PLAYER_TYPE", 1);
            this.bindService(startIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound) {
            // Set on the request, so onStop releases a bind that has not connected yet.
            cacheServiceBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // All three receivers are registered through LocalBroadcastManager, so they receive only
        // broadcasts sent within this app's process. Each filter lists every action its onReceive
        // tests.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dordatro.SunMeriShehzadiringtones.ttvideos.broadcast.STATE_CHANGED");
            filter.addAction("com.dordatro.SunMeriShehzadiringtones.ttvideos.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dordatro.SunMeriShehzadiringtones.ttvideos.broadcast.POSITION_CHANGED");
            filter.addAction("com.dordatro.SunMeriShehzadiringtones.ttvideos.broadcast.TRACK_CHANGED");
            filter.addAction("com.dordatro.SunMeriShehzadiringtones.ttvideos.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dordatro.SunMeriShehzadiringtones.ttvideos.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dordatro.SunMeriShehzadiringtones.ttvideos.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.dordatro.SunMeriShehzadiringtones.ttvideos.Audioplayer_1600676064_3a35e56246.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dordatro.SunMeriShehzadiringtones.ttvideos.Audioplayer_1600676064_3a35e56246.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dordatro.SunMeriShehzadiringtones.ttvideos.Audioplayer_1600676064_3a35e56246.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dordatro.SunMeriShehzadiringtones.ttvideos.Audioplayer_1600676064_3a35e56246.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dordatro.SunMeriShehzadiringtones.ttvideos.Audioplayer_1600676064_3a35e56246.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
        }
    }

    /**
     * Runs only when coming back from stopped, not on the first start. For an expandable playlist
     * it asks the manager where things stand: EXPANDED runs expansion again, SAVED reloads with a
     * one-day limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.onActivityRestart();

            LoadStatus status = Audioplayer_1600676064_3a35e56246_PlaylistManager.getStatus(this);
            if (status == LoadStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == LoadStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }

    }

    @Override
    public void onResume() {

        super.onResume();

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();

        // A rotated display means the activity is being recreated, so playback is left running.
        // Example: created at ROTATION_0 and paused at ROTATION_90 keeps playing, while pausing at
        // ROTATION_0 sends the stop action. With no display object nothing is stopped.
        if (audioService != null && audioService.isPlaying()) {

            // Stop playback when leaving, but not when the screen was only rotated
            Display display = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                if (initialRotation == rotation) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
        }

        // The list position is saved on every pause and restored by refreshPlaylistView.
        saveListPosition();

        // Cleared here because the retain callback comes later, after onStop; for a configuration
        // change onDestroy then sees true and keeps playback.
        retainingInstance = false;
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();
        AdManager.loadBanner(this,
                findViewById(R.id.contentAdLayout));
    }

    /**
     * Android calls this when the user leaves on purpose, such as pressing Home; playback stops
     * then unless a configuration change is in progress.
     */
    @Override
    protected void onUserLeaveHint() {
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                    audioService.getClass());
            startService(stopIntent);
        }

    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels cache syncing, unbinds both services, unregisters the receivers, drops
     * cached views and stops the refresh progress.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audioplayer_1600676064_3a35e56246_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (serviceBound || serviceStartRequested) {
            // Unbinding only after a bind request avoids the IllegalArgumentException that
            // Android throws for an unbound connection. A bind that has not connected yet, or whose
            // service disconnected, is released too, so the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (this.audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached view references are dropped; setStatusText finds the title view again when it
        // next needs it.
        trackTitleView = null;
        seekBar = null;

        endRefresh();
    }

    /**
     * The stop intent goes out before audioService is cleared and before super.onDestroy. During a
     * configuration change retainingInstance is true and playback continues. A pending metadata
     * task is cancelled and its item dropped.
     */
    @Override
    public void onDestroy() {

        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                    audioService.getClass());
            startService(stopIntent);
        }

        if (this.trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        this.trackInfoItem = null;

        this.audioService = null;

        super.onDestroy();
    }

    /**
     * Marks a configuration change and returns whatever the base class retains.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every key onCreate reads back. The scroll offset is taken from the live dialog only
     * while it shows; otherwise the key is absent and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        if (trackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    /**
     * Asks the manager service to rebuild the playlist from the four resource arrays. An empty
     * playlist carrying the id, modes and owner is handed over first through the static
     * setCurrentPlaylist, because the intent carries only resource ids, the file name and
     * SAVE_AFTER_EXPANDING. The result arrives as PLAYLIST_EXPANDED or ERROR, and progress shows
     * until then.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.dordatro.SunMeriShehzadiringtones.ttvideos.Audioplayer_1600676064_3a35e56246.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audioplayer_1600676064_3a35e56246_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audioplayer_1600676064_3a35e56246/playlist_0";
        expander.type = Playlist.Type.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist expanderPlaylist = expander.build();
        Audioplayer_1600676064_3a35e56246_PlaylistManager.setCurrentPlaylist(expanderPlaylist);

        intent.putExtra("com.dordatro.SunMeriShehzadiringtones.ttvideos.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1600676064_3a35e56246_track_files);
        intent.putExtra("com.dordatro.SunMeriShehzadiringtones.ttvideos.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1600676064_3a35e56246_track_titles);
        intent.putExtra("com.dordatro.SunMeriShehzadiringtones.ttvideos.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1600676064_3a35e56246_track_descriptions);
        intent.putExtra("com.dordatro.SunMeriShehzadiringtones.ttvideos.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1600676064_3a35e56246_track_types);
        intent.putExtra("com.dordatro.SunMeriShehzadiringtones.ttvideos.PlaylistManager.extra.FILENAME",
                "Audioplayer_1600676064_3a35e56246_playlist.json");
        intent.putExtra("com.dordatro.SunMeriShehzadiringtones.ttvideos.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        beginRefresh();
    }

    /**
     * Binds the current playlist to the list, restores the scroll position, then runs a pending
     * auto-play. Playback starts only if the service is stopped, or paused on another playlist, so
     * a playing track or a paused track of this playlist is not interrupted; the request is
     * cleared either way. Example: autoPlayTrack 3 with the service paused on this playlist plays
     * nothing and resets autoPlayTrack to -1.
     */
    private void refreshPlaylistView() {

        // Nothing can be shown before onCreate has found the list view.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    @Override
    public final void onTrackSelected(int pos) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (pos < 0) {
            return;
        }

        playTrack(pos);
    }

    /**
     * The playlist's current index moves first, even when the service is absent. The item is
     * looked up through the adapter, and only with both an item and a service does the service
     * receive the playlist and a play action carrying TRACK_INDEX. If the connection dropped, the
     * same intent is used to bind again.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            playIntent.putExtra("com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.TRACK_INDEX", position);
            startService(playIntent);

            // The title view is looked up again by setStatusText on its next use.
            trackTitleView = null;

            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }

    }

    /**
     * Applies the mode to the service and the playlist, then stores its name under REPEAT_MODE,
     * which getSavedRepeatMode reads back so the choice outlives the playlist. commit writes
     * synchronously. A null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Save the setting
        SharedPreferences prefs = getSharedPreferences(
                "com.dordatro.SunMeriShehzadiringtones.ttvideos.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * The saved preference comes first. getSavedRepeatMode returns OFF when the key is absent, so
     * the playlist and service fallbacks apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * The local starts as SEQUENTIAL, so this returns SEQUENTIAL in every case; callers store that
     * into each playlist they build or receive.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Enum.valueOf throws IllegalArgumentException if the stored name matches no RepeatMode
     * constant.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getSharedPreferences("com.dordatro.SunMeriShehzadiringtones.ttvideos.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            String value = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(value);
        }
        return result;
    }

    /**
     * getPreferences opens preferences private to this activity class; an absent key gives index
     * 0, the top of the list.
     */
    private void restoreListPosition() {

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

    }

    /**
     * Stores the first fully visible row. findFirstCompletelyVisibleItemPosition returns -1 when
     * no row is fully visible, for example with an empty list, and that is stored as 0.
     */
    private void saveListPosition() {

        if (layoutManager != null) {

            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    editor.commit();
                }
            }

        }

    }

    /**
     * Share is pinned as an always-visible action when enabled and removed otherwise. The refresh
     * item is kept only when needRefreshAction is set; if a refresh started before the menu
     * existed, its progress starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                beginRefresh();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the repeat submenu item matching getRepeatMode each time the menu is about to open.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                // Each mode checks its own item; OFF is the default.
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = repeatModeMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items not handled here go to the base class, including the shuffle items, which leave
        // handled false. Repeat items act only when a playlist exists.
        boolean handled = false;

        int itemId = item.getItemId();
        switch (itemId) {

        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;

        case R.id.shuffle_mode_off: {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            break;
        }

        case R.id.shuffle_mode_on: {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            break;
        }

        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case R.id.share:

            // With an active service the text is the now-playing title, unless it is the no-track
            // string, wrapped in listening_to, then the uri of a remote current item after a
            // space. Otherwise the playlist's current item supplies it. An empty result falls back
            // to listening_to with the source name.
            String text = "";

            if (audioService != null && audioService.isActive()) {
                String title = audioService.getNowPlayingTitle();
                if (title != null && title.length() > 0) {
                    if (!title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += currentItem.uri;
                }
            } else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildShareText(playlist.getCurrentItem());
                }
            }

            if (text.length() == 0) {
                text = getString(R.string.listening_to, AppInfo.getSourceName(
                        this, sourceId));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
            handled = true;
            break;

        case R.id.refresh:
            // The scroll position is saved before expansion replaces the list.
            saveListPosition();
            expandPlaylist();
            handled = true;
            break;

        case R.id.stop:
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
            handled = true;
            break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    private boolean isPlayingPlaylist() {
        // Decides whether prev, next and service broadcasts concern this screen's playlist.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Builds the long-press menu for one track. The group id carries the action (1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the track position, which
     * onContextItemSelected reads back. An invalid position adds nothing, and the ringtone entry
     * also needs telephony.
     */
    @Override
    public final void createItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled) {
                if (hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index; -1 goes straight to the base class. Groups 1 to 3 need
        // write-settings access first and storage permission second before setTrackAs runs.
        int id = item.getItemId();

        if (id != -1) {

            // Group 6 opens the progress dialog; its onPrepareDialog picks up trackInfoItem and
            // starts the lookup.
            if (item.getGroupId() == 6) {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(id);
                    if (trackItem != null) {
                        trackInfoItem = trackItem;
                        showDialog(DIALOG_GETTING_METADATA);
                    }
                }
                return true;
            }

            Intent shareIntent = null;

            switch (item.getGroupId()) {

                case 1:
                    // Set as Ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            ensureStorageAndSet(1, id);
                        } else {
                            // Ask for the write settings permission first
                            requestWriteSettingsPermission(1, id);
                        }
                    }
                    break;

                case 2:
                    // Set as Notification Sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            ensureStorageAndSet(2, id);
                        } else {
                            requestWriteSettingsPermission(2, id);
                        }
                    }
                    break;

                case 3:
                    // Set as Alarm Sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            ensureStorageAndSet(3, id);
                        } else {
                            requestWriteSettingsPermission(3, id);
                        }
                    }
                    break;

                case 4:
                    // Share
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(id);
                            if (trackItem != null) {
                                String text = buildShareText(trackItem);

                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppInfo.getSourceName(this,
                                                    sourceId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                default:
                    switch (item.getGroupId()) {

                        // Group 11 downloads a track and then plays it. The play intent travels as
                        // a PendingIntent with the download request and carries the track index,
                        // player type, playlist id, manager prefix, title, and a PendingIntent
                        // that loads the saved playlist file.
                        case 11:
                            if (playlist != null) {
                                AudioItem trackItem = playlist.getItem(id);
                                if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                    // Each PendingIntent gets its own request code; with flags 0,
                                    // getService returns an existing matching PendingIntent
                                    // unchanged rather than a new one.
                                    int startServiceRequestCode = Utility.nextRequestCode();
                                    Playlist currentPlaylist = playlist;

                                    String title = trackItem.title;

                                    Intent playIntent = new Intent("com.dordatro.SunMeriShehzadiringtones.ttvideos.audio.action.PLAY",
                                            null, this, AudioService.class);
                                    playIntent.putExtra("com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.TRACK_INDEX", id);
                                    playIntent.putExtra("com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.PLAYER_TYPE", 1);
                                    if (currentPlaylist != null) {
                                        playIntent.putExtra("com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.PLAYLIST_ID",
                                                currentPlaylist.id);
                                    }
                                    playIntent.putExtra("com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audioplayer_1600676064_3a35e56246_PlaylistManager.getActionPrefix());

                                    if (title != null && !title.isEmpty()) {
                                        playIntent.putExtra("com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.TITLE", title);
                                    }

                                    Intent loadIntent = Audioplayer_1600676064_3a35e56246_PlaylistManager.createLoadIntent(this,
                                            "Audioplayer_1600676064_3a35e56246_playlist.json");
                                    playIntent.putExtra("com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, Utility.nextRequestCode(), loadIntent, 0));

                                    PendingIntent autoplayIntent = PendingIntent.getService(this, startServiceRequestCode,
                                            playIntent, 0);
                                    // A bound cache service is called directly; otherwise the same
                                    // request is sent as a DOWNLOAD intent with AUTOPLAY true.
                                    if (autoplayIntent != null) {
                                        if (audioCacheService != null) {
                                            audioCacheService.startDownload(trackItem.uri, false, true, autoplayIntent);
                                        } else {
                                            Intent downloadIntent = new Intent("com.dordatro.SunMeriShehzadiringtones.ttvideos.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.FROM_URI",
                                                    trackItem.uri);
                                            downloadIntent.putExtra("com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.AUTOPLAY_INTENT",
                                                    autoplayIntent);
                                            startService(downloadIntent);
                                        }
                                    } else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                            break;

                        case 12:
                            if (playlist != null) {
                                AudioItem trackItem = playlist.getItem(id);
                                // Live streams and items that are not downloadable are skipped
                                // without a message.
                                if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(trackItem.uri);
                                    } else {
                                        Intent downloadIntent = new Intent("com.dordatro.SunMeriShehzadiringtones.ttvideos.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.FROM_URI",
                                                trackItem.uri);
                                        downloadIntent.putExtra("com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                    }
                                }
                            }
                            break;

                        case 13:
                            if (playlist != null && audioCacheService != null) {
                                AudioItem trackItem = playlist.getItem(id);
                                if (trackItem != null) {
                                    AudioCacheService cacheService = audioCacheService;
                                    String uri = trackItem.uri;
                                    // Only a queued or downloading item can be cancelled. The
                                    // cancel intent to FileDownloader names the uri, the current
                                    // time and the cache file in use.
                                    if (cacheService.cache != null && uri != null && uri.length() > 0) {
                                        CacheItem.Status status = cacheService.cache.getStatus(uri);
                                        if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                                            Intent cancelIntent = new Intent("com.dordatro.SunMeriShehzadiringtones.ttvideos.FileDownloader.action.CANCEL",
                                                    null, cacheService.getApplicationContext(), FileDownloader.class);
                                            cancelIntent.putExtra("com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.FROM_URI",
                                                    uri);
                                            cancelIntent.putExtra("com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.TIMESTAMP",
                                                    System.currentTimeMillis());
                                            cancelIntent.putExtra("com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.AUDIO_CACHE_FILENAME",
                                                    cacheService.currentFilename);
                                            cacheService.startService(cancelIntent);
                                        }
                                    }
                                }
                            }
                            break;

                        case 14:
                            playTrack(id);
                            break;

                        case 15:
                            playTrack(id);
                            break;

                        case 16:
                            // Pause applies only when the service is on this playlist and the
                            // selected track is its current one; group 17 uses the same test for
                            // stop.
                            if (audioService != null && playlist != null
                                    && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))) {
                                audioService.playerType = 1;
                                audioService.setAutoPlay(false);
                                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                        audioService.getClass());
                                startService(pauseIntent);
                            }
                            break;

                        case 17:
                            if (audioService != null && playlist != null
                                    && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))) {
                                audioService.playerType = 1;
                                audioService.setAutoPlay(false);
                                Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                        audioService.getClass());
                                startService(stopIntent);
                            }
                            break;

                        case 18:
                            if (audioService != null && playlist != null) {
                                boolean changed = false;
                                // For the track the service is on, the player is reset as well. In
                                // both branches the cache value for the track's uri is set to 0
                                // when the cache service is bound, and the list is redrawn if
                                // anything changed.
                                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                                    audioService.playerType = 1;
                                    audioService.setAutoPlay(false);
                                    audioService.resetPlayer();
                                    if (audioCacheService != null) {
                                        audioCacheService.setItemValue(playlist.getItemUri(id), 0);
                                    }
                                    changed = true;
                                } else if (audioCacheService != null) {
                                    audioCacheService.setItemValue(playlist.getItemUri(id), 0);
                                    changed = true;
                                }
                                if (changed) {
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                            break;

                        case 19:
                            if (playlist != null) {
                                AudioItem trackItem = playlist.getItem(id);
                                if (trackItem != null) {
                                    // Deletes the cached copy directly or through a DELETE intent.
                                    if (audioCacheService != null) {
                                        audioCacheService.delete(trackItem.uri);
                                    } else {
                                        Intent serviceIntent = new Intent("com.dordatro.SunMeriShehzadiringtones.ttvideos.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        serviceIntent.putExtra("com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.FROM_URI",
                                                trackItem.uri);
                                        startService(serviceIntent);
                                    }
                                }
                            }
                            break;

                        default:
                            return super.onContextItemSelected(item);

                    }

            }

            // Every handled group reports true, even when a guard skipped the action.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Records the action and track, then needs WRITE_EXTERNAL_STORAGE. The action type doubles as
     * the permission request code, so onRequestPermissionsResult maps 1, 2 and 3 back to a
     * ringtone kind. With the permission already held the action runs now: 1 to TYPE_RINGTONE, 2
     * to TYPE_NOTIFICATION, 3 to TYPE_ALARM, and any other type does nothing. The rationale
     * appears only when the system says it should.
     */
    private void ensureStorageAndSet(int actionType, int index) {
        pendingRequestType = actionType;
        pendingRequestIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending operation runs when the permission result arrives
                                ActivityCompat.requestPermissions(Audioplayer_1600676064_3a35e56246.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // The user cancelled the action
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                    }
                });
            } else {
                // Request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        actionType);
            }
        } else {
            switch (actionType) {
                case 1:
                    setTrackAs(index, TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAs(index, TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAs(index, TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The pending operation is complete now, we don't need the values.
            pendingRequestType = -1;
            pendingRequestIndex = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by which; the cancel listener covers
     * back or a touch outside the dialog.
     */
    private void showPermissionRationale(String rationaleMessage,
                                         DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(rationaleMessage).setPositiveButton(
                android.R.string.ok, listener).setNegativeButton(android.R.string.cancel,
                listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The request code is the action type from ensureStorageAndSet. A result is acted on only when
     * the first grant is PERMISSION_GRANTED, and an empty array counts as denied. The pending
     * fields are cleared afterwards for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // ringtone request granted
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingRequestIndex, TYPE_RINGTONE);
                }
                break;
            case 2:
                // notification request granted
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingRequestIndex, TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // alarm request granted
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingRequestIndex, TYPE_ALARM);
                }
                break;
            default:
                // other permission
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingRequestIndex = -1;
    }

    /**
     * Always shows the rationale first. OK opens the system screen for this package's
     * write-settings access, and the answer returns through onActivityResult with request code 50,
     * where the pending action continues to the storage step.
     */
    private void requestWriteSettingsPermission(int actionType, int index) {
        pendingRequestType = actionType;
        pendingRequestIndex = index;

        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The result comes back in onActivityResult with request code 50
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dordatro.SunMeriShehzadiringtones.ttvideos"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // The user cancelled the action
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingRequestIndex = -1;
            }
        });
    }

    /**
     * From API 23, writing system settings needs a separate grant that Settings.System.canWrite
     * reports; older versions need none.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Clears the pending task and item before posting, so the progress dialog's cancel listener
     * and onSaveInstanceState no longer see a lookup in progress. The posted work removes the
     * progress dialog, fills the fields, resets the scroll to the top and shows the result.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_METADATA);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_METADATA);
                    hasNewMetadata(item.uri);
                }
            });
        }

    }

    /**
     * Stream info counts only when non-null and not the very object returned by
     * ShoutcastInfo.empty(). Example: item title Radio and song title Night give Radio, a blank
     * line, then Night. The stream block lists status (online when streamStatus is nonzero),
     * listeners, peak, maximum and bitrate, one per line. Artist, album and year are always
     * emptied, so their sections stay hidden.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        if (info != null && info != ShoutcastInfo.empty()) {
            String newLine = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
                    getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; a null uri or a match gives false.
     */
    private boolean hasNewMetadata(String uri) {
        if (uri != null && !uri.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    /**
     * Managed dialogs: Android calls this once per id and keeps the dialog until removeDialog,
     * while onPrepareDialog runs before every show. The metadata view is kept in trackInfoView for
     * both filling and scroll saving.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;

        switch (id) {
            case DIALOG_METADATA:
                this.trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(this.trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;

            case DIALOG_GETTING_METADATA:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and removes the dialog, so the
                // next showDialog builds a fresh one whose prepare step starts a new task.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_METADATA);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each section (artist, album, year, stream, description) shows its heading, divider and
        // text when its text is non-empty and hides all three otherwise; the title falls back to a
        // placeholder string.
        if (id == DIALOG_METADATA) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog has laid out its text;
                        // before layout there is no content height to scroll within.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }

            }
        } else if (id == DIALOG_GETTING_METADATA) {
            // Picks a task by track kind. A live stream uses ShoutcastInfoTask unless its uri
            // equals lastBadHtml, which shows empty info; an asset opens a file descriptor for
            // AssetMetadataTask; anything else uses RemoteMetadataTask on the uri. Each task
            // reports through showTrackInfo. With no item the progress dialog is removed by a
            // posted call.
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (hasNewMetadata(item.uri)) {
                        this.trackInfoItem = item;
                        TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                            @Override
                            public void onTrackInfo(ShoutcastInfo info) {
                                showTrackInfo(item, info);
                            }
                        };
                        ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
                        this.trackInfoTask = task;
                        task.execute(item.uri);
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                this.trackInfoItem = item;
                TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                    @Override
                    public void onTrackInfo(ShoutcastInfo info) {
                        showTrackInfo(item, info);
                    }
                };
                if (item.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(callback);
                    this.trackInfoTask = task;
                    try {
                        String filePath = item.uri;
                        // A non-empty audioFolder is prefixed: folder sounds and uri a.mp3 open
                        // sounds/a.mp3 in the assets.
                        String folderPath = this.playlist.audioFolder;
                        if (folderPath != null && !"".equals(folderPath)) {
                            filePath = folderPath + "/" + filePath;
                        }
                        AssetFileDescriptor fd = this.getAssets().openFd(filePath);
                        task.execute(fd);
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(item, ShoutcastInfo.empty());
                                }
                            });
                        }
                    }
                    return;
                }
                RemoteMetadataTask task = new RemoteMetadataTask(callback);
                this.trackInfoTask = task;
                task.execute(item.uri);
                return;
            }
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GETTING_METADATA);
                    }
                });
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen. If access is now granted and an action is
        // still pending, it continues to the storage permission step; otherwise the pending action
        // is dropped. The base class always sees the result.
        switch (requestCode) {
            case 50:
                // result of the write settings screen
                if (canWriteSettings()) {
                    if (pendingRequestType != -1 && pendingRequestIndex != -1) {
                        // the last operation is still pending, so run it
                        ensureStorageAndSet(pendingRequestType, pendingRequestIndex);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingRequestIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A null telephony service counts as having telephony; only PHONE_TYPE_NONE, as on devices
     * without a phone radio, returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index with an item, not a
     * live stream, and telephony when setting a ringtone; each failure shows its own toast. On
     * success SetRingtoneService gets the item, the playlist's audio folder and the kind, and its
     * outcome broadcasts go to SetRingtoneReceiver.
     */
    private void setTrackAs(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    boolean launchService = true;
                    if (item.type.isLiveStream()) {
                        launchService = false;
                    }

                    if (launchService) {
                        if (hasTelephony() || ringtoneType != TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dordatro.SunMeriShehzadiringtones.ttvideos.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            intent.putExtra("com.dordatro.SunMeriShehzadiringtones.ttvideos.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.audioFolder);
                            intent.putExtra("com.dordatro.SunMeriShehzadiringtones.ttvideos.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three TYPE_ values; an action type such as 3 passed here would throw
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Only MEDIA_MOUNTED, readable and writable, counts; read-only storage does not.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Example: title Song, artist Band, no album and no year give Song (Band); a remote item then
     * adds a space and its uri. With no title the uri alone is used, remote or not. A null item,
     * or one with neither title nor uri, gives empty text. Non-empty text is wrapped in
     * listening_to.
     */
    private String buildShareText(AudioItem item) {
        String text = "";
        String title;
        String artist;
        String album;
        String year;
        boolean hasItem = false;
        if (item != null) {
            hasItem = true;
        }
        boolean hasTitle = false;
        if (hasItem) {
            title = item.title;
            if (title != null && title.length() > 0) {
                hasTitle = true;
            } else {
                hasTitle = false;
            }
        }
        if (!hasTitle) {
            if (item != null) {
                String s = item.uri;
                if (s != null && s.length() > 0) {
                    text = item.uri;
                }
            }
        } else {
            artist = item.artist;
            album = item.album;
            year = item.year;
            text = item.title;
            boolean hasArtist = false;
            if (artist != null && artist.length() > 0) {
                hasArtist = true;
            } else {
                hasArtist = false;
            }
            boolean hasAlbum = false;
            if (album != null && album.length() > 0) {
                hasAlbum = true;
            } else {
                hasAlbum = false;
            }
            boolean hasYear = false;
            if (year != null && year.length() > 0) {
                hasYear = true;
            } else {
                hasYear = false;
            }
            if (hasArtist || hasAlbum || hasYear) {
                text += " (";
                if (hasArtist) {
                    text += artist;
                    if (hasAlbum) {
                        text += ", " + album;
                    }
                    if (hasYear) {
                        text += ", " + year;
                    }
                } else if (hasAlbum) {
                    text += album;
                    if (hasYear) {
                        text += ", " + year;
                    }
                } else if (hasYear) {
                    text += year;
                }
                text += ")";
            }
            if (item.isRemote()) {
                if (text.length() > 0) {
                    text += " ";
                }
                text += item.uri;
            }
        }

        // An empty text is left empty, so the callers fall back to the source name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Play, pause and stop go to the service as intents; play sends the playlist's current index,
     * or 0 with no playlist. Previous and next go to the service only when it is on this playlist;
     * otherwise the index moves locally and the list is redrawn. The repeat indicator cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.PLAYER_TYPE",
                            1);
                    startService(playIntent);
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent skipPrevIntent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(skipPrevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null ) {
                            adapter.notifyDataSetChanged();
                        }

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent skipNextIntent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(skipNextIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null ) {
                            adapter.notifyDataSetChanged();
                        }

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    String toastText = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    String toastText = getString(R.string.audio_shuffle_is_off);
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The refresh item's expanded action view shows the progress. Without the item the start is
     * remembered, and onCreateOptionsMenu starts it once the menu exists.
     */
    private void beginRefresh() {
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears a deferred start, so a menu built later shows no progress.
     */
    private void endRefresh() {
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        startProgressWhenReady = false;
    }

    /**
     * Asks the manager to load the saved playlist file, passing maxAgeMillis as MAX_AGE_MILLISECS.
     * The answer is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second leads
     * PlaylistManagerReceiver to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.dordatro.SunMeriShehzadiringtones.ttvideos.Audioplayer_1600676064_3a35e56246.PlaylistManager.action.LOAD",
                null, this, Audioplayer_1600676064_3a35e56246_PlaylistManager.class);
        intent.putExtra("com.dordatro.SunMeriShehzadiringtones.ttvideos.PlaylistManager.extra.FILENAME",
                "Audioplayer_1600676064_3a35e56246_playlist.json");
        intent.putExtra("com.dordatro.SunMeriShehzadiringtones.ttvideos.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist travels through the manager's static setCurrentPlaylist, set before the service
     * starts; the intent names only the file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dordatro.SunMeriShehzadiringtones.ttvideos.Audioplayer_1600676064_3a35e56246.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1600676064_3a35e56246_PlaylistManager.class);
        intent.putExtra("com.dordatro.SunMeriShehzadiringtones.ttvideos.PlaylistManager.extra.FILENAME",
                "Audioplayer_1600676064_3a35e56246_playlist.json");
        Audioplayer_1600676064_3a35e56246_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The text is stored for saving even when the view cannot be found.
     */
    private void setStatusText(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);

        }
    }

    @Override
    protected final void onTitleResChanged(int res) {
        // -1 leaves the previous title resource in place.
        if (res != -1) {
            titleRes = res;
        }
    }

    private int titleRes;

    /**
     * True only with a bound cache service, a non-empty name, and an existing file at the path the
     * service resolves for that name.
     */
    private static boolean isCachedFile(Audioplayer_1600676064_3a35e56246 host, String filePath) {
        boolean isCached = false;
        if (host.audioCacheService != null && filePath != null && filePath.length() > 0) {
            File file = new File(host.audioCacheService.getFilePath(filePath));
            if (file.exists()) {
                isCached = true;
            }
        }
        return isCached;
    }

    private static String formatTime(int millis) {
        return TimeUtils.formatMillis(millis);
    }

    private void setTimeCurrentText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private static boolean updatePlayerControls() {
        return false;
    }

    private static boolean updateNowPlayingText() {
        return false;
    }

    private static boolean syncCache() {
        return false;
    }

    private static boolean updatePlaylistInfo() {
        return false;
    }

    @Override
    protected final String getEventCategory() {

        return "Soundboard";
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.dordatro.SunMeriShehzadiringtones.ttvideos.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dordatro.SunMeriShehzadiringtones.ttvideos.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the manager's answers. LOADED and EXPANDED both adopt the manager's current
     * playlist, apply the stored repeat and shuffle modes, align the service and redraw; LOADED
     * also saves, EXPANDED ends the refresh progress. NOT_LOADED falls back to expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.dordatro.SunMeriShehzadiringtones.ttvideos.Audioplayer_1600676064_3a35e56246.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed against the old playlist before it is replaced; true also when the
                // service holds no playlist, false when there is no service.
                boolean isSamePlaylist = false;
                if (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(Audioplayer_1600676064_3a35e56246.this.playlist))) {
                    isSamePlaylist = true;
                } else {
                    isSamePlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist currentPlaylist = Audioplayer_1600676064_3a35e56246_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    assignPlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                    updatePlaylistInfo();
                    updatePlayerControls();
                    syncCache();
                }
            } else if ("com.dordatro.SunMeriShehzadiringtones.ttvideos.Audioplayer_1600676064_3a35e56246.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // There is no saved playlist, so expand it right now
                expandPlaylist();
            } else if ("com.dordatro.SunMeriShehzadiringtones.ttvideos.Audioplayer_1600676064_3a35e56246.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean isSamePlaylist = false;
                if (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(Audioplayer_1600676064_3a35e56246.this.playlist))) {
                    isSamePlaylist = true;
                } else {
                    isSamePlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist currentPlaylist = Audioplayer_1600676064_3a35e56246_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    assignPlaylist(playlist);
                    refreshPlaylistView();
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                    syncCache();
                }
                endRefresh();
            } else if ("com.dordatro.SunMeriShehzadiringtones.ttvideos.Audioplayer_1600676064_3a35e56246.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.dordatro.SunMeriShehzadiringtones.ttvideos.Audioplayer_1600676064_3a35e56246.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusStr = intent.getStringExtra("com.dordatro.SunMeriShehzadiringtones.ttvideos.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws IllegalArgumentException for a status name not in LoadStatus.
                    // Only ERROR_EXPANDING needs action: it stops the refresh progress that
                    // expandPlaylist started.
                    LoadStatus status = LoadStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            endRefresh();
                            break;
                        default:
                            // none of the handled error types
                            break;
                    }
                }
            }
        }

        /**
         * Hands the loaded playlist to the service while keeping the track the service is on.
         * Callers set the activity's field to the loaded list first, so the comparison below is
         * between the service's list and the loaded one.
         */
        private void assignPlaylist(Playlist loadedPlaylist) {

            if (audioService != null && loadedPlaylist != null) {
                Playlist playingList = audioService.getPlaylist();
                if (playingList != null) {
                    Playlist.ensureInitialized();

                    Playlist playlist = Audioplayer_1600676064_3a35e56246.this.playlist;
                    // The same object, or all ten listed fields equal, counts as equal and skips
                    // index recovery; instanceof is false only for null.
                    boolean areEqual = playlist == playingList;
                    if (!areEqual) {
                        if (playlist instanceof Playlist) {
                            areEqual = ObjectUtil.equal(playingList.ownerClass, playlist.ownerClass) &&
                                    ObjectUtil.equal(playingList.id, playlist.id) &&
                                    ObjectUtil.equal(playingList.type, playlist.type) &&
                                    ObjectUtil.equal(playingList.audioFolder, playlist.audioFolder) &&
                                    ObjectUtil.equal(playingList.shuffleMode, playlist.shuffleMode) &&
                                    ObjectUtil.equal(playingList.createdAt, playlist.createdAt) &&
                                    ObjectUtil.equal(playingList.repeatMode, playlist.repeatMode) &&
                                    ObjectUtil.equal(playingList.currentIndex, playlist.currentIndex) &&
                                    ObjectUtil.equal(playingList.items, playlist.items) &&
                                    ObjectUtil.equal(playingList.title, playlist.title);
                        } else {
                            areEqual = false;
                        }
                    }
                    if (!areEqual) {
                        // A different playlist in the service is left alone, and the loaded list
                        // is not given to it.
                        if (!playingList.isSamePlaylist(loadedPlaylist)) {
                            return;
                        }
                        // Find the service's current track in the loaded playlist
                        int playingIndex = playingList.getCurrentIndex();
                        // The service's index is kept while it still points at the service's
                        // current item; otherwise the loaded items are searched, first by equals,
                        // then by uri ignoring case. Example: the service plays A.mp3 and the
                        // loaded list holds a.mp3 at index 4, so index 4 becomes current. No match
                        // leaves the loaded index as it was.
                        if (playingIndex == -1 || !AudioItem.isSameTrack(playingList.getItem(playingIndex),
                                audioService.getCurrentItem())) {
                            playingIndex = -1;
                            AudioItem item = audioService.getCurrentItem();
                            if (item != null) {
                                if (loadedPlaylist.items != null) {
                                    int size = loadedPlaylist.items.size();
                                    for (int n = 0; n < size; n++) {
                                        if (item.equals(loadedPlaylist.items.get(n))) {
                                            playingIndex = n;
                                            break;
                                        }
                                    }
                                }
                                if (playingIndex == -1) {
                                    String uri = item.uri;
                                    if (loadedPlaylist.items != null && uri != null) {
                                        int size = loadedPlaylist.items.size();
                                        for (int n = 0; n < size; n++) {
                                            if (uri.equalsIgnoreCase(loadedPlaylist.items.get(n).uri)) {
                                                playingIndex = n;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        if (loadedPlaylist.isValidIndex(playingIndex)) {
                            loadedPlaylist.setCurrentIndex(playingIndex);
                        }
                    }
                    // The play order is copied whenever the service has a playlist, whether or not
                    // recovery ran.
                    loadedPlaylist.playOrder = audioService.getPlayOrder();
                }

                // Also reached when the service has no playlist at all.
                audioService.setPlaylist(loadedPlaylist);
                audioService.playerType = 1;
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            syncCache();
        }
    }

    /**
     * Every broadcast is ignored unless the service is on this playlist. STATE_CHANGED redraws the
     * list, POSITION_CHANGED moves the seek bar to SEEK_POSITION (0 if absent), and ERROR shows
     * its message as status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.dordatro.SunMeriShehzadiringtones.ttvideos.broadcast.STATE_CHANGED".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dordatro.SunMeriShehzadiringtones.ttvideos.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setTimeCurrentText(formatTime(seekPos));
                    return;
                }
                updatePlayerControls();
            } else if ("com.dordatro.SunMeriShehzadiringtones.ttvideos.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                updateNowPlayingText();
            } else if ("com.dordatro.SunMeriShehzadiringtones.ttvideos.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dordatro.SunMeriShehzadiringtones.ttvideos.broadcast.ERROR".equals(action)) {

                String message = intent.getStringExtra("com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }

        }
    }

    /**
     * Reconciles the cache service's record for each playlist track with the files on storage and
     * with the player's state, off the main thread, and redraws the list if anything changed. The
     * activity field must be set before execute, since both callbacks read through it.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        Audioplayer_1600676064_3a35e56246 activity;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean isChanged = (Boolean) result;
            // isChanged is unboxed here; doInBackground always returns a Boolean.
            if (!isCancelled() && isChanged && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean dataChanged = false;

            // Without a playlist or a cache service nothing is checked and false is returned.
            if (playlist != null && this.activity.audioCacheService != null) {
                // determine if sdcard is available to read
                boolean isExternalStorageAvailable = false;
                // Reading needs the storage mounted, read-only included; starting queued downloads
                // needs it writable, which StorageChecker reports separately.
                String extStorageState = Environment.getExternalStorageState();
                if (Environment.MEDIA_MOUNTED.equals(extStorageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState)) {
                    isExternalStorageAvailable = true;
                }

                boolean isExternalStorageReadWrite = StorageChecker.isWritable();

                if (this.activity.audioService != null) {
                    // When the service is on another playlist, the current track is
                    // AudioItem.none(), and isPlaylist is false, so no item is treated as current.
                    boolean isPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem currentTrack;
                    if (isPlaylist) {
                        currentTrack = this.activity.audioService.getCurrentItem();
                    } else {
                        currentTrack = AudioItem.none();
                    }
                    int length = this.activity.playlist.size();
                    dataChanged = false;
                    for (int i = 0; i < length; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            // Uris are compared after normalizeUri and ignoring case.
                            boolean isCurrentTrack = currentTrack != null && item.uri != null && currentTrack.uri
                                    != null && AudioItem.normalizeUri(item.uri).equalsIgnoreCase(
                                    AudioItem.normalizeUri(currentTrack.uri));
                            if (this.activity.audioCacheService.hasItem(key)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(key);
                                // A record marked cached whose file is absent, or whose storage
                                // cannot be read, loses the flag. A DOWNLOADED record not yet
                                // flagged is flagged if its file exists and reset to NONE
                                // otherwise; that branch always counts as a change.
                                if (cacheItem.cached) {
                                    if (!(isExternalStorageAvailable && isCachedFile(this.activity, cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemFlag(key,
                                                false);
                                        dataChanged = true;
                                    }

                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (isExternalStorageAvailable && isCachedFile(this.activity, cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(key,
                                                true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(key, CacheItem.Status.NONE);
                                    }

                                    dataChanged = true;
                                }

                                // Queued tracks start downloading only on writable storage and
                                // only when downloadable and not live. A PLAYING or STREAMING
                                // record on any track but the service's current one becomes
                                // STOPPED.
                                CacheItem.Status cacheStatus = cacheItem.status;
                                if (isExternalStorageReadWrite &&
                                        cacheStatus == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.download(item.uri);
                                    }
                                } else if (cacheStatus == CacheItem.Status.PLAYING
                                        || cacheStatus == CacheItem.Status.STREAMING) {
                                    if (!isPlaylist || !isCurrentTrack) {
                                        this.activity.audioCacheService.setItemStatus(key,
                                                CacheItem.Status.STOPPED);
                                        dataChanged = true;
                                    }
                                }
                            }

                            // An item may be both in the cache and the current item.
                            if (!isPlaylist || !isCurrentTrack) {
                                continue;
                            }

                            // Only the current track reaches here: playing sets STREAMING or
                            // PLAYING by how the service plays, paused sets PAUSED, and a stopped
                            // player leaves the record as it is.
                            if (this.activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isStreaming()) {
                                    this.activity.audioCacheService.setItemStatus(key,
                                            CacheItem.Status.STREAMING);
                                } else {
                                    this.activity.audioCacheService.setItemStatus(key, CacheItem.Status.PLAYING);
                                }
                                dataChanged = true;
                            } else if (this.activity.audioService.isPaused()) {
                                this.activity.audioCacheService.setItemStatus(key, CacheItem.Status.PAUSED);
                                dataChanged = true;
                            }
                        }
                    }
                } else {
                    // Without the player service only the file checks run; play-state records are
                    // not touched.
                    int length = this.activity.playlist.size();
                    dataChanged = false;
                    for (int i = 0; i < length; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (this.activity.audioCacheService.hasItem(key)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(key);
                                if (cacheItem.cached) {
                                    if (!(isExternalStorageAvailable && isCachedFile(this.activity, cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemFlag(key,
                                                false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (isExternalStorageAvailable && isCachedFile(this.activity, cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(key,
                                                true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(key, CacheItem.Status.NONE);
                                    }
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            return dataChanged;
        }

    }

}
