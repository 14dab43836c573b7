/*
 * Robolectric tests of AudioCacheService, driven through the player activity's context menu and
 * through intents delivered by AppHost, against a local HTTP server that returns fixed audio
 * bytes. A local receiver stores each service broadcast under the last segment of its action.
 * settle steps the main looper and hands each queued service start back to AppHost until none is
 * left, so downloads, loads, saves and deletes run to their end. Paths under /slow hold back their
 * body until the go future completes, which keeps a download running while a test cancels it.
 * Results are checked in the service's map, in the files the maps are saved to, and through the
 * foreground notification.
 */
package com.dordatro.SunMeriShehzadiringtones.ttvideos;

import android.content.*;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.fakes.RoboMenuItem;

import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;

import static android.os.Environment.*;
import static com.dordatro.SunMeriShehzadiringtones.ttvideos.CacheItem.Status.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowEnvironment.setExternalStorageState;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * P prefixes every action and extra name, so P + "AudioCache.broadcast.ERROR" is a broadcast
     * and X + "FROM_URI" an extra. DAT is the file the activity's cache is expected to use, and
     * OLD is the older file whose entries are merged into it once.
     */
    private static final String P = "com.dordatro.SunMeriShehzadiringtones.ttvideos.", X = P + "extra.",
            DAT = "audio_cache.dat", OLD = "Audioplayer_1600676064_3a35e56246_cache.dat";
    /**
     * The body the server sends for every path; the download test compares the saved file with it
     * byte for byte.
     */
    private static final byte[] AUDIO = "ID3 audio bytes".getBytes();
    private final AppHost host = new AppHost();
    private final AudioCacheService cache = host.cache;
    private final Context app = host.app;
    /**
     * Holds the latest broadcast of each kind, keyed by the last segment of its action, plus
     * "PLAY" for the autoplay intent that settle keeps back; a later broadcast of the same kind
     * replaces the earlier one.
     */
    private final Map<String, Intent> got = new HashMap<>();
    /**
     * Holds /slow responses after their headers are sent; tearDown completes it so that no server
     * thread stays blocked.
     */
    private final CompletableFuture<Void> go = new CompletableFuture<>();
    private HttpServer server;
    /**
     * The server's handler thread writes accept and the test thread reads it, hence volatile; base
     * is fixed in setUp from the port the server was given.
     */
    private volatile String base, accept;
    private Audioplayer_1600676064_3a35e56246 activity;

    @Before
    public void setUp() throws IOException {
        // Done before each test because the registry is static and so outlives each test instance.
        AudioCacheService.registerMap(DAT, null); // a static registry
        // Mounted storage is the default; one test switches to MEDIA_REMOVED to see a download
        // refused.
        setExternalStorageState(MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter();
        for (String action : "DOWNLOADED ALREADY_IN_CACHE ERROR DELETED".split(" ")) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keys by the text after the last dot, so "...AudioCache.broadcast.DELETED" is
                // stored as "DELETED".
                got.put(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1), intent);
            }
        }, filter);
        // Port 0 lets the system pick a free port, which base reads back once the server has
        // started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            accept = ex.getRequestHeaders().getFirst("Accept");
            // Paths ending in .html are answered as text/html, which the service is expected to
            // turn into an ERROR status.
            ex.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            ex.sendResponseHeaders(200, AUDIO.length);
            // Headers and length are already sent, so the client sees a download in progress that
            // gets no body until go completes.
            if (path.startsWith("/slow")) {
                go.join();
            }
            ex.getResponseBody().write(AUDIO);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // Completed before stop so that a handler blocked on a /slow path returns.
        go.complete(null);
        server.stop(0);
    }

    @Test
    public void bindLoadsAudioCacheDatAndMergesOldFileOnce() throws Exception {
        // Both files hold x and z with timestamps, and the newer entry is expected to win for each
        // uri. x takes x2 from DAT (2 beats 1), and z takes z2 from OLD (3 beats 1). OLD is then
        // deleted, and an OLD written later is ignored on the next launch, so w never appears.
        write(DAT, "[{uri:x,fileName:x2,timestamp:2},{uri:z,fileName:z1,timestamp:1}]");
        write(OLD, "[{uri:x,fileName:x1,timestamp:1},{uri:z,fileName:z2,timestamp:3}]");
        host.launch();
        assertEquals(DAT, cache.currentFilename);
        assertEquals("x2 z2", cache.getFilePath("x") + " " + cache.getFilePath("z"));
        // The old file is deleted asynchronously, so its absence is polled.
        waitFor(() -> !app.getFileStreamPath(OLD).exists());
        write(OLD, "[{uri:w}]");
        host.launch();
        assertFalse(cache.hasItem("w"));
    }

    @Test
    public void downloadFromMenuThenDelete() throws Exception {
        // Group 11 on track 0 downloads it. The service holds a foreground notification while the
        // download runs. It then writes the body, marks the uri cached in memory and in DAT,
        // broadcasts DOWNLOADED, starts AudioService with TRACK_INDEX 0 and drops the foreground.
        String a = launchWith("/a.mp3")[0];
        select(11, 0);
        assertTrue(foreground());
        settle();
        File file = new File(cache.getFilePath(a));
        assertEquals("audio/*", accept);
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertTrue(cache.isCached(a) && read(DAT).isCached(a));
        assertEquals(a, got.get("DOWNLOADED").getStringExtra(X + "FROM_URI"));
        assertEquals(0, got.get("PLAY").getIntExtra(X + "TRACK_INDEX", -1));
        assertFalse(foreground());
        // Group 19 deletes the file and broadcasts DELETED asynchronously, hence waitFor.
        select(19, 0);
        waitFor(() -> got.containsKey("DELETED"));
        assertFalse(file.exists() || cache.isCached(a));
        assertEquals(a, got.get("DELETED").getStringExtra(X + "FROM_URI"));
    }

    @Test
    public void earlyReturnsTakeNothingAndHtmlIsRefused() throws Exception {
        // Three requests are expected to start nothing: group 12 on a cached track (it only
        // broadcasts ALREADY_IN_CACHE), a DOWNLOAD with no uri, and a download while storage is
        // removed. The null from next() shows that none of them queued a service start.
        String[] uris = launchWith("/a.mp3", "/b.html");
        write("a.mp3", "");
        // Marks the first uri as cached, with an existing empty file.
        cache.cache.setFilePath(uris[0], app.getFileStreamPath("a.mp3").getPath());
        cache.setItemFlag(uris[0], true);
        select(12, 0); // already cached
        host.deliver(intent("DOWNLOAD", null));
        setExternalStorageState(MEDIA_REMOVED);
        select(12, 1);
        assertNull(next());
        assertFalse(foreground());
        assertTrue(got.containsKey("ALREADY_IN_CACHE"));
        setExternalStorageState(MEDIA_MOUNTED);
        // With storage back, the .html track reaches the server and is expected to end as ERROR.
        select(12, 1);
        settle();
        assertTrue(got.containsKey("ERROR") && cache.cache.getStatus(uris[1]) == ERROR);
        assertFalse(foreground()); // the count is back at 0
    }

    @Test
    public void cancelFromMenuStopsRunningAndQueued() throws Exception {
        // Track 0 is held back by the /slow path and track 1 waits behind it. Group 13 on both
        // must leave both CANCELLED, remove the partial file of the first and release the
        // foreground.
        String[] uris = launchWith("/slow.mp3", "/b.mp3");
        select(12, 0);
        select(12, 1);
        // The path of the file being written, taken before cancelling so that its removal can be
        // checked afterwards.
        String path = cache.getFilePath(uris[0]);
        // one running FileDownloader, as on a phone
        host.running.put(FileDownloader.class, Robolectric.buildService(FileDownloader.class).create().get());
        settle();
        waitFor(() -> cache.cache.getStatus(uris[0]) == DOWNLOADING);
        select(13, 0);
        select(13, 1);
        settle();
        // Releases the blocked response so that the running download can end after seeing the
        // cancel.
        go.complete(null);
        waitFor(() -> cache.cache.getStatus(uris[0]) == CANCELLED && cache.cache.getStatus(uris[1]) == CANCELLED);
        assertFalse(new File(path).exists() || foreground());
    }

    @Test
    public void loadOfFileBeingSavedWaitsForTheSave() throws Exception {
        // A SAVE and then a LOAD of the same file: only the save's work is queued, and the load is
        // expected to wait for it. The memory map is then replaced by an empty one, so u being
        // cached afterwards can only come from the file the save wrote.
        cache.switchCache("s.dat", false);
        settle();
        cache.setItemFlag("u", true);
        host.deliver(intent("SAVE_CACHE", null));
        host.deliver(intent("LOAD_CACHE", null));
        Intent saver = next();
        assertNull(next()); // only the saver runs
        cache.cache = new AudioCacheMap(9, null); // memory lost, the file kept it
        host.deliver(saver);
        settle();
        assertTrue(cache.isCached("u"));
    }

    @Test
    public void loadOfAnotherFileIsTakenAndCanBeLoadedAgain() throws Exception {
        // A LOAD of a file other than the current one switches to it. Loading the same name again
        // rereads the file, so v, written in between, shows up.
        write("l.dat", "[{uri:u,cached:true}]");
        host.deliver(intent("LOAD_CACHE", null).putExtra(X + "FILENAME", "l.dat"));
        settle();
        assertEquals("l.dat", cache.currentFilename);
        assertTrue(cache.isCached("u"));
        write("l.dat", "[{uri:v,cached:true}]");
        host.deliver(intent("LOAD_CACHE", null).putExtra(X + "FILENAME", "l.dat"));
        settle();
        assertTrue(cache.isCached("v"));
    }

    @Test
    public void deleteEndingAfterDestroyResetsItsMap() throws Exception {
        // delete returns true and ends after onDestroy; the map taken beforehand is still expected
        // to drop d, and d's file is expected to be removed.
        write("d.mp3", "");
        AudioCacheMap map = cache.cache;
        map.setFilePath("d", app.getFileStreamPath("d.mp3").getPath());
        map.setDownloaded("d", true);
        assertTrue(cache.delete("d"));
        cache.onDestroy();
        waitFor(() -> got.containsKey("DELETED"));
        assertFalse(map.isCached("d") || app.getFileStreamPath("d.mp3").exists());
    }

    @Test
    public void downloadEndingAfterSwitchGoesToItsFile() throws Exception {
        // A download queued while other.dat is current is expected to land in other.dat after
        // launch switches to DAT. Read back from disk, other.dat has the uri cached with an
        // existing file, while DAT's map has no entry for it. Launch also records in preferences
        // that OLD was not found.
        String a = base + "/a.mp3";
        cache.switchCache("other.dat", false);
        settle();
        host.deliver(intent("DOWNLOAD", a));
        host.launch(); // switches to DAT; then the download ends
        assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_" + OLD, false));
        AudioCacheMap other = read("other.dat");
        assertTrue(other.isCached(a) && new File(other.getFilePath(a)).exists() && !cache.hasItem(a));
        assertEquals(a, got.get("DOWNLOADED").getStringExtra(X + "FROM_URI"));
        assertFalse(foreground());
    }

    @Test
    public void errorAfterSwitchReleasesForeground() throws Exception {
        // The .html download holds the foreground while it fails, and switching to another file is
        // expected to release it.
        cache.switchCache("other.dat", false);
        settle();
        host.deliver(intent("DOWNLOAD", base + "/x.html"));
        assertTrue(foreground());
        cache.switchCache("third.dat", false);
        settle();
        assertFalse(foreground());
    }

    @Test
    public void pastCapacityEldestFileIsDeleted() throws Exception {
        List<String> told = new ArrayList<>();
        // Capacity 2 with the uses u0, u1, u0, u2: after u0 is used again, u1 is least recently
        // used, so adding u2 pushes u1 out. The listener gets the uri plus the deleted flag,
        // "u1true", and u1's file goes with its entry.
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, deleted) -> told.add(uri + deleted));
        for (String uri : "u0 u1 u0 u2".split(" ")) { // u0 is used again, so u1 is the eldest
            write(uri, "");
            map.setFilePath(uri, app.getFileStreamPath(uri).getPath());
        }
        // The eviction is reported asynchronously, so the list is polled.
        waitFor(() -> !told.isEmpty());
        assertEquals("[u1true]", told.toString());
        assertFalse(app.getFileStreamPath("u1").exists() || map.hasItem("u1"));
    }

    // the activity takes up the player's list of its id
    private String[] launchWith(String... paths) {
        // Each path becomes a full URL, so "/a.mp3" gives base + "/a.mp3". The same array serves
        // as files, titles and descriptions, and every type is REMOTE_FILE.
        String[] uris = Arrays.stream(paths).map(base::concat).toArray(String[]::new), types = uris.clone();
        Arrays.fill(types, "REMOTE_FILE");
        host.player.setPlaylist(new Playlist.Builder("Audioplayer_1600676064_3a35e56246/playlist_0", "t")
                .addTracks(uris, uris, uris, types).build());
        activity = host.launch();
        // Broadcasts sent during launch are dropped, so each test sees only its own.
        got.clear();
        return uris;
    }

    private void select(int group, int index) {
        // The item id is the track index and the group id picks the action, as in groups 11 to 13
        // and 19 here.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    private Intent intent(String action, String uri) {
        // An explicit intent for AudioCacheService; FROM_URI may be null, as one test needs.
        return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(X + "FROM_URI", uri);
    }

    private Intent next() {
        // Runs pending main-thread work first so that service starts posted there are recorded;
        // returns null once none is queued.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(host.app).getNextStartedService();
    }

    // AppHost.settle, but keeps the autoplay intent
    private void settle() {
        for (Intent i; (i = next()) != null; ) {
            // AudioService starts are recorded as PLAY instead of being delivered, so no playback
            // begins. Any other start is delivered and may queue more, and the loop ends only when
            // next() finds none.
            if (".AudioService".equals(i.getComponent().getShortClassName())) {
                got.put("PLAY", i);
            } else {
                host.deliver(i);
            }
        }
    }

    private void waitFor(Callable<Boolean> done) throws Exception {
        // Polls every 5 ms and fails after 2000 tries, about 10 seconds, idling the main looper
        // each round so that work posted there can run.
        for (int n = 0; !done.call(); Thread.sleep(5)) {
            assertTrue(n++ < 2000);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private boolean foreground() {
        // The tests expect this to be null once no download holds the service in the foreground.
        return shadowOf(cache).getLastForegroundNotification() != null;
    }

    private void write(String name, String json) throws IOException {
        Files.write(app.getFileStreamPath(name).toPath(), json.getBytes());
    }

    private AudioCacheMap read(String name) throws Exception {
        // Capacity 9 and no listener: parses a saved file into a fresh map so that a test can
        // check what reached disk, apart from the service's own map.
        AudioCacheMap map = new AudioCacheMap(9, null);
        map.read(new ByteArrayInputStream(Files.readAllBytes(app.getFileStreamPath(name).toPath())));
        return map;
    }
}
