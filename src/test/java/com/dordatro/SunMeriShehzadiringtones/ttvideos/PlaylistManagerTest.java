/*
 * Robolectric tests of the playlist manager service. Load, save, expand and cancel jobs are
 * delivered as intents, and a local receiver records each broadcast as its name plus STATUS.
 * Expected lists are built straight from the four track resource arrays and compared with the
 * manager's static current playlist, the player's list and the saved JSON file. The stored load
 * status and the activity's receiver are checked by storing a status or sending the broadcasts
 * directly.
 */
package com.dordatro.SunMeriShehzadiringtones.ttvideos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.stream.Collectors;

import static android.os.Looper.getMainLooper;
import static com.dordatro.SunMeriShehzadiringtones.ttvideos.Audioplayer_1600676064_3a35e56246_PlaylistManager.*;
import static com.dordatro.SunMeriShehzadiringtones.ttvideos.LoadStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * T is the package prefix and A the player's name; P prefixes the manager's actions and
     * broadcasts, and X its extras.
     */
    private static final String A = "Audioplayer_1600676064_3a35e56246", T = "com.dordatro.SunMeriShehzadiringtones.ttvideos.";
    private static final String P = T + A + ".PlaylistManager.", X = T + "PlaylistManager.extra.";
    private static final String FILE = A + "_playlist.json", ID = A + "/playlist_0";
    /**
     * The four resource arrays that the expand job and tracks() read, in the order files, titles,
     * descriptions, types.
     */
    private static final int[] ARRAYS = {R.array.Audioplayer_1600676064_3a35e56246_track_files,
            R.array.Audioplayer_1600676064_3a35e56246_track_titles, R.array.Audioplayer_1600676064_3a35e56246_track_descriptions,
            R.array.Audioplayer_1600676064_3a35e56246_track_types};

    private final AppHost host = new AppHost();
    private final List<String> heard = new ArrayList<>();

    @Before
    public void listen() {
        // The current playlist is static, so it is cleared before each test.
        setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String name : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED ERROR".split(" ")) {
            filter.addAction(P + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips P plus "broadcast." (10 characters) and any missing STATUS. A NOT_LOADED
                // broadcast with status STALE is heard as "PLAYLIST_NOT_LOADED STALE", and a
                // LOADED one without a status as "PLAYLIST_LOADED".
                heard.add((intent.getAction() + " " + intent.getStringExtra(X + "STATUS")).substring(P.length() + 10).replace(" null", ""));
            }
        }, filter);
    }

    private Intent job(String action, String file) {
        return new Intent(P + "action." + action, null, host.app, Audioplayer_1600676064_3a35e56246_PlaylistManager.class)
                .putExtra(X + "FILENAME", file);
    }

    private Intent expandJob() {
        Intent intent = job("EXPAND", FILE).putExtra(X + "SAVE_AFTER_EXPANDING", true);
        for (int i = 0; i < 4; i++) {
            // The extras are FILES_RES_ID, TITLES_RES_ID, DESCRIPTIONS_RES_ID and
            // TRACK_TYPES_RES_ID, paired with ARRAYS by index.
            intent.putExtra(X + "FILES TITLES DESCRIPTIONS TRACK_TYPES".split(" ")[i] + "_RES_ID", ARRAYS[i]);
        }
        return intent;
    }

    private void run(Intent intent) {
        host.deliver(intent);
        shadowOf(getMainLooper()).idle();
    }

    private Playlist shell() {
        // Has the player's list id but no title and no tracks; it is the list an expand job fills.
        return new Playlist.Builder(ID, null).build();
    }

    private Playlist tracks() {
        String[][] a = new String[4][];
        for (int i = 0; i < 4; i++) {
            a[i] = host.app.getResources().getStringArray(ARRAYS[i]);
        }
        // Builds the expected result of an expand job directly from the resources.
        return new Playlist.Builder(ID, "Tones").addTracks(a[0], a[1], a[2], a[3]).build();
    }

    private static List<String> titles(Playlist playlist) {
        return playlist.items.stream().map(item -> item.title).collect(Collectors.toList());
    }

    private Path file() {
        return new File(host.app.getFilesDir(), FILE).toPath();
    }

    private void stamp(long timestamp) throws Exception {
        // Rewrites only the timestamp field of the saved JSON, to make the file look older or
        // newer.
        Files.writeString(file(), new JSONObject(Files.readString(file())).put("timestamp", timestamp).toString());
    }

    private static List<Object> fields(Playlist p) {
        // The fields the save test expects to survive a save followed by a load.
        return Arrays.asList(p.ownerClass, p.id, p.type, p.audioFolder, p.shuffleMode, p.createdAt, p.repeatMode, p.currentIndex, p.items, p.title);
    }

    private void store(LoadStatus status) {
        // Sets the status that the manager's static getters read back.
        host.app.getSharedPreferences(T + A + ".PlaylistManager", 0).edit().putString("STATUS", status.name()).commit();
    }

    private void broadcast(Intent intent) {
        // Sends a broadcast as the manager would, so the activity's receiver can be tested without
        // running a job.
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void expandBuildsBroadcastsSavesAndHandsListToPlayer() {
        // Expanding into the shell list fills it with the resource tracks and hands it to the
        // player. With SAVE_AFTER_EXPANDING it is also saved, so a plain load of that file
        // afterwards yields the same titles.
        host.player.setPlaylist(shell());
        setCurrentPlaylist(shell());
        run(expandJob());
        List<String> titles = titles(tracks());
        assertEquals(titles, titles(getCurrentPlaylist()));
        assertEquals(titles, titles(host.player.getPlaylist()));
        run(createLoadIntent(host.app, FILE));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED"), heard);
        assertEquals(titles, titles(getCurrentPlaylist()));
    }

    @Test
    public void loadOfFreshFileBroadcastsAndHandsListToPlayer() {
        setCurrentPlaylist(tracks());
        run(job("SAVE", FILE));
        setCurrentPlaylist(null);
        host.player.setPlaylist(shell());
        // The file was just saved, so it is within the 60 s max age and loads with status FRESH.
        run(job("LOAD", FILE).putExtra(X + "MAX_AGE_MILLISECS", 60000L));
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED"), heard);
        assertEquals(FRESH, getStatus(host.app));
        assertEquals(titles(tracks()), titles(host.player.getPlaylist()));
    }

    @Test
    public void cancelMakesLoadAndExpandOfThatInstanceCancelled() throws Exception {
        setCurrentPlaylist(shell());
        // Built directly so that all three start ids go to one instance. CANCEL comes first, so
        // the load and the expand after it are expected to report CANCELLED_LOADING and
        // CANCELLED_EXPANDING.
        var manager = Robolectric.buildService(Audioplayer_1600676064_3a35e56246_PlaylistManager.class).create().get();
        manager.onStartCommand(job("CANCEL", null), 0, 1);
        manager.onStartCommand(createLoadIntent(host.app, FILE), 0, 2);
        manager.onStartCommand(expandJob(), 0, 3);
        // Waits up to about 5 s for stopSelf with the last start id, 3, which shows that all three
        // jobs ended.
        for (int i = 0; i < 1000 && shadowOf(manager).getStopSelfId() < 3; i++) {
            Thread.sleep(5);
        }
        shadowOf(getMainLooper()).idle();
        manager.onDestroy();
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), heard);
    }

    @Test
    public void loadRefusesStaleFutureUnreadableAndMissingFiles() throws Exception {
        setCurrentPlaylist(tracks());
        run(job("SAVE", FILE));
        // With a one-day max age, a stamp two days back and a stamp one day ahead are both refused
        // as STALE. A load without a max age then accepts the same file.
        for (long age : new long[] {2 * 86400000L, -86400000L}) {
            stamp(System.currentTimeMillis() - age);
            run(job("LOAD", FILE).putExtra(X + "MAX_AGE_MILLISECS", 86400000L));
        }
        run(createLoadIntent(host.app, FILE));
        // Cut-off JSON gives ERROR_LOADING, and a missing file gives NOT_FOUND.
        Files.writeString(file(), "{\"id\":");
        run(createLoadIntent(host.app, FILE));
        Files.delete(file());
        run(createLoadIntent(host.app, FILE));
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_LOADED",
                "PLAYLIST_NOT_LOADED ERROR_LOADING", "PLAYLIST_NOT_LOADED NOT_FOUND"), heard);
    }

    @Test
    public void saveWritesEveryComparedFieldAndRefusesNoListOrName() {
        // Every field that fields() compares gets a non-default value, so each one must come back
        // from the file to match.
        Playlist saved = tracks();
        saved.audioFolder = "sounds";
        saved.ownerClass = "Owner";
        saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        saved.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        saved.currentIndex = 2;
        saved.items.get(0).artist = "Artist";
        saved.items.get(0).album = "Album";
        saved.items.get(0).year = "2020";
        setCurrentPlaylist(saved);
        run(job("SAVE", FILE));
        // An empty file name, and then a null current playlist, are each refused with
        // ERROR_SAVING.
        run(job("SAVE", ""));
        setCurrentPlaylist(null);
        run(job("SAVE", "x.json"));
        run(createLoadIntent(host.app, FILE));
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "ERROR ERROR_SAVING", "ERROR ERROR_SAVING", "PLAYLIST_LOADED"), heard);
        assertEquals(fields(saved), fields(getCurrentPlaylist()));
    }

    @Test
    public void statusPredicatesReadTheStoredStatus() {
        // Checked for every LoadStatus: EXPANDING counts as both loading and saving.
        for (LoadStatus s : LoadStatus.values()) {
            store(s);
            assertEquals(s, getStatus(host.app));
            assertEquals(s == EXPANDING, isExpanding(host.app));
            assertEquals(s == LOADING || s == EXPANDING, isLoadingOrExpanding(host.app));
            assertEquals(s == SAVING || s == EXPANDING, isSavingOrExpanding(host.app));
        }
    }

    @Test
    public void receiverHandsListsToPlayerKeepingRepeatModeAndTrack() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 10));
        var activity = host.launch();
        // Repeat mode ALL_TRACKS and track 1 are set through the activity before any list arrives.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        AppHost.rows(activity).get(1).performClick();
        host.settle();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_EXPANDED"}) {
            Playlist list = tracks();
            setCurrentPlaylist(list);
            broadcast(new Intent(P + "broadcast." + name));
            // The player is expected to take the very list that was broadcast, with the earlier
            // repeat mode and index set on it.
            assertSame(list, host.player.getPlaylist());
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, list.repeatMode);
            assertEquals(1, list.getCurrentIndex());
        }
    }

    @Test
    public void launchDuringExpansionSpinsUntilErrorExpanding() {
        // With EXPANDING stored, the launched activity is expected to keep its progress flag
        // through an ERROR_SAVING broadcast and clear it on ERROR_EXPANDING.
        store(EXPANDING);
        var activity = host.launch();
        Bundle state = new Bundle();
        for (String status : new String[] {"ERROR_SAVING", "ERROR_EXPANDING"}) {
            activity.onSaveInstanceState(state);
            assertTrue(status, state.getBoolean("StartProgressWhenActionReady"));
            broadcast(new Intent(P + "broadcast.ERROR").putExtra(X + "STATUS", status));
        }
        activity.onSaveInstanceState(state);
        assertFalse(state.getBoolean("StartProgressWhenActionReady"));
    }
}
