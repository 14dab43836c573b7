package com.dordatro.SunMeriShehzadiringtones.ttvideos;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the tracks of a playlist with a MediaPlayer: an asset from the playlist's audio folder, any
 * other item from its uri (a remote uri is streamed). Driven by PLAY, PAUSE, STOP, NEXT and PREVIOUS
 * intents and by the bound activity; it reports what it does with local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * PAUSED can be entered while still preparing. PREPARING is also set when resuming before
     * preparation has finished.
     */
    enum State {
        STOPPED, PREPARING, PLAYING, PAUSED
    }

    private static final String EXTRA_PREFIX = "com.dordatro.SunMeriShehzadiringtones.ttvideos.extra.";
    static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    private static final String BROADCAST_PREFIX = "com.dordatro.SunMeriShehzadiringtones.ttvideos.broadcast.";
    static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * The running service, for the playlist manager's static hand-over calls.
     */
    private static WeakReference<AudioService> instance = new WeakReference<AudioService>(null);

    /**
     * Taken from every action intent, kept when the extra is missing, and sent with each state
     * broadcast.
     */
    public int playerType;

    private Playlist playlist;
    private boolean autoPlay;
    private State state = State.STOPPED;
    private MediaPlayer player;
    /**
     * Whether the current player has finished preparing. Reset whenever a player is released.
     */
    private boolean prepared;
    /** The item in the player and its index in the playlist; null and -1 when stopped. */
    private AudioItem currentItem;
    private int trackIndex = -1;
    private String nowPlayingTitle;
    /** A PLAY request that waits for its playlist to be loaded. */
    private String pendingPlaylistId;
    /**
     * -1 means the playlist's current track, or the first one.
     */
    private int pendingTrackIndex = -1;

    protected String getActionPrefix() {
        return "com.dordatro.SunMeriShehzadiringtones.ttvideos.audio.action.";
    }

    public String getPlayAction() {
        return getActionPrefix() + "PLAY";
    }

    public String getPauseAction() {
        return getActionPrefix() + "PAUSE";
    }

    public String getStopAction() {
        return getActionPrefix() + "STOP";
    }

    public String getNextAction() {
        return getActionPrefix() + "NEXT";
    }

    public String getPreviousAction() {
        return getActionPrefix() + "PREVIOUS";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The most recently created service replaces any earlier one.
        instance = new WeakReference<AudioService>(this);
        nowPlayingTitle = getNowPlayingTitle();
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Cleared only when it still points here, so a service destroyed after a newer one was
        // created leaves the newer one in place.
        if (instance.get() == this) {
            instance.clear();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start with no intent or no action does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            // Read before handling, so state broadcasts caused by this action carry the new type.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (action.equals(getPlayAction())) {
                handlePlay(intent);
            } else if (action.equals(getPauseAction())) {
                pause();
            } else if (action.equals(getStopAction())) {
                resetPlayer();
            } else if (action.equals(getNextAction())) {
                // When the playlist has no next or previous track, the current track keeps
                // playing.
                if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                    play(playlist.getCurrentIndex());
                }
            } else if (action.equals(getPreviousAction())) {
                if (playlist != null && playlist.previous()) {
                    play(playlist.getCurrentIndex());
                }
            }
        }
        // After the service is killed, it is not restarted.
        return START_NOT_STICKY;
    }

    /**
     * TRACK_INDEX -1 (or none) resumes a paused track, else plays the current track or the first.
     * A PLAYLIST_ID of another list makes the request wait until that list is handed over; the
     * PLAYLIST_LOAD_INTENT is sent to have it loaded.
     */
    private void handlePlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // Without a PLAYLIST_ID, the playlist already held is used.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            // Without a load intent, the request waits until the playlist is handed over some
            // other way.
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A load intent that cannot be sent drops the waiting request.
                    pendingPlaylistId = null;
                }
            }
            return;
        }
        // Resumes only when no track is named or the paused one is; any other index starts that
        // track anew.
        if (state == State.PAUSED && (index < 0 || index == trackIndex)) {
            resume();
            return;
        }
        if (index < 0 && playlist != null) {
            // A current index of -1 becomes 0.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        play(index);
    }

    /**
     * Starts the track at the index from its beginning. Nothing happens for an index the playlist
     * does not have.
     */
    private void play(int index) {
        // This check comes before the release, so an invalid index leaves the current playback as
        // it is.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // The old player is released first. Its late callbacks fail the mediaPlayer != player
        // checks.
        releasePlayer();
        AudioItem item = playlist.getItem(index);
        // The current index is set before setTrack, so receivers of TRACK_CHANGED read the new
        // index.
        playlist.setCurrentIndex(index);
        setTrack(item, index);

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String path = item.uri;
                // Asset names are relative to the audio folder. For example, folder "audio" and
                // uri "a.mp3" give "audio/a.mp3".
                if (playlist.audioFolder != null && playlist.audioFolder.length() > 0) {
                    path = playlist.audioFolder + "/" + path;
                }
                AssetFileDescriptor fd = getAssets().openFd(path);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // The caller closes the descriptor, and it may do so as soon as setDataSource
                    // returns.
                    fd.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
            // Set before prepareAsync, so onPrepared sees PREPARING and starts playback.
            setState(State.PREPARING);
            player.prepareAsync();
        } catch (IOException e) {
            fail(item);
        }
    }

    private void pause() {
        if (state == State.PLAYING || state == State.PREPARING) {
            // A player that is still preparing is not paused. The PAUSED state alone keeps
            // onPrepared from starting it.
            if (state == State.PLAYING) {
                player.pause();
            }
            setState(State.PAUSED);
        }
    }

    /**
     * Continues a paused track; one paused while it was still preparing starts once prepared.
     */
    private void resume() {
        if (prepared) {
            player.start();
            setState(State.PLAYING);
        } else {
            // Still preparing: onPrepared starts the player when it sees PREPARING.
            setState(State.PREPARING);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Ignores callbacks from players already released.
        if (mediaPlayer != player) {
            return;
        }
        prepared = true;
        if (state == State.PREPARING) {
            player.start();
            setState(State.PLAYING);
            // The position is broadcast once, when playback starts.
            broadcastPosition(player.getCurrentPosition());
        }
    }

    /**
     * ONE_TRACK replays the track and ALL_TRACKS wraps to the first after the last; with OFF the
     * next track follows only with auto-play, up to the end of the list. Otherwise playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (mediaPlayer != player) {
            return;
        }
        boolean advance = autoPlay || getRepeatMode() != Playlist.RepeatMode.OFF;
        if (advance && playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            play(playlist.getCurrentIndex());
        } else {
            resetPlayer();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        if (mediaPlayer == player) {
            fail(currentItem);
        }
        // Returning true keeps MediaPlayer from also calling onCompletion after the error.
        return true;
    }

    /**
     * Stops playback and reports that the item could not be played.
     */
    private void fail(AudioItem item) {
        // Uses the title when there is one, else the uri.
        String name = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        resetPlayer();
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_playing_track, name));
        broadcast(intent);
    }

    /**
     * Stops and releases the player: the service is stopped with no current track, position 0.
     */
    public void resetPlayer() {
        releasePlayer();
        setState(State.STOPPED);
        setTrack(null, -1);
        broadcastPosition(0);
        // A service that is still bound keeps running until its clients unbind.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared even when there was no player.
        prepared = false;
    }

    private void setTrack(AudioItem item, int index) {
        // Compares items by reference, so an equal but different item still counts as a change.
        boolean changed = item != currentItem || index != trackIndex;
        currentItem = item;
        trackIndex = index;
        if (changed) {
            broadcast(new Intent(BROADCAST_TRACK_CHANGED));
            updateNowPlayingTitle();
        }
    }

    private void setState(State newState) {
        // Setting the current state again sends nothing.
        if (newState == state) {
            return;
        }
        state = newState;
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
        // The now-playing text depends on the state: it reads as no track when stopped.
        updateNowPlayingTitle();
    }

    private void updateNowPlayingTitle() {
        String title = getNowPlayingTitle();
        // Broadcasts only when the text actually changes.
        if (!title.equals(nowPlayingTitle)) {
            nowPlayingTitle = title;
            broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
        }
    }

    private void broadcastPosition(int position) {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Receivers' filters must include CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * With auto-play, a finished track is followed by the next one even when repeat is OFF.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * True while a track plays or is being prepared to play.
     */
    public boolean isPlaying() {
        return state == State.PLAYING || state == State.PREPARING;
    }

    public boolean isPaused() {
        return state == State.PAUSED;
    }

    public boolean isStopped() {
        return state == State.STOPPED;
    }

    /**
     * True while a track plays or is paused.
     */
    public boolean isActive() {
        return state != State.STOPPED;
    }

    /**
     * True while the current track is a remote one.
     */
    public boolean isStreaming() {
        // currentItem is never null while active: play sets the track before the state, and
        // resetPlayer stops before clearing the track.
        return isActive() && currentItem.isRemote();
    }

    /**
     * The position in the current track in milliseconds, -1 when stopped.
     */
    public int getCurrentPosition() {
        if (player == null || state == State.STOPPED) {
            return -1;
        }
        // 0 while the player is still preparing.
        return prepared ? player.getCurrentPosition() : 0;
    }

    public String getNowPlayingTitle() {
        if (isActive() && currentItem.title != null) {
            return currentItem.title;
        }
        // Shown when stopped or when the track has no title.
        return getString(R.string.no_track);
    }

    /**
     * The track in the player, null when stopped.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public int[] getPlayOrder() {
        return playlist != null ? playlist.playOrder : null;
    }

    /**
     * Called by the playlist manager (on its worker thread) when it has loaded a playlist.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * Called by the playlist manager (on its worker thread) when it has expanded a playlist.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    private static void handOver(final Playlist playlist) {
        // Runs on the main thread, so the service's playlist fields are only touched there.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance.get();
                // With no running service, the playlist is dropped.
                if (service != null) {
                    service.adoptPlaylist(playlist);
                }
            }
        });
    }

    /**
     * Takes a newly built playlist when it is the one a PLAY request waits for (and plays the
     * requested track), or a new copy of the list it holds (which keeps the playing track and
     * repeat mode).
     */
    private void adoptPlaylist(Playlist loaded) {
        // A waiting PLAY request comes first. Its index of -1 means the loaded list's current
        // track, or the first.
        if (loaded.id != null && loaded.id.equals(pendingPlaylistId)) {
            int index = pendingTrackIndex;
            pendingPlaylistId = null;
            pendingTrackIndex = -1;
            playlist = loaded;
            play(index >= 0 ? index : Math.max(loaded.getCurrentIndex(), 0));
        } else if (playlist != null && loaded.isSamePlaylist(playlist)) {
            // The new copy takes the old copy's repeat mode.
            loaded.repeatMode = playlist.repeatMode;
            // The playing index carries over only when the new copy has the same track there.
            if (isActive() && AudioItem.isSameTrack(loaded.getItem(trackIndex), currentItem)) {
                loaded.setCurrentIndex(trackIndex);
            }
            playlist = loaded;
        }
    }
}
