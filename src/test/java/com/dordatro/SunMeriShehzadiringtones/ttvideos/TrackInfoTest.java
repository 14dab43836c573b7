/*
 * Checks the track info dialog that menu group 6 opens, for a live stream, an asset and a remote
 * file, against local HTTP servers and the metadata retriever shadow. Each test launches a fresh
 * activity with a playlist of generated tracks and selects row 0 or 1. info() then waits for the
 * dialog and renders it as its title plus each visible section. Stats pages are answered only once
 * the shared gate latch opens, so a test that closes it can act mid-fetch. stopServers opens it
 * and stops every server after each test.
 */
package com.dordatro.SunMeriShehzadiringtones.ttvideos;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;

/** Context group 6: the track info dialog of a live stream, an asset and a remote file. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /** The activity's DIALOG_METADATA and DIALOG_GETTING_METADATA. */
    private static final int INFO = 2, PROGRESS = 3;

    /**
     * The figures appear as follows. 12 is listeners and 10 its unique count (fifth field); 45 is
     * peak, 100 max, 128 the bitrate in kbps. "Artist - Song" joins the title after a blank line.
     * Only the shoutcast and description sections show.
     */
    private static final String STATS = "<html><body>12,1,45,100,10,128,Artist - Song</body></html>";
    private static final String STATS_INFO = "Track 0\n\nArtist - Song | shoutcast: Stream is online\nListeners: "
            + "12 (10 unique)\nPeak listeners: 45\nMax listeners: 100\nBitrate: 128 kbps | description: About 0";

    private final List<HttpServer> servers = new ArrayList<>();
    /**
     * Volatile because server threads read it while the test thread replaces it; a count of 0
     * leaves the gate open.
     */
    private volatile CountDownLatch gate = new CountDownLatch(0);

    @After
    public void stopServers() {
        // Opened before stopping so a handler still blocked in await can return.
        gate.countDown();
        servers.forEach(server -> server.stop(0));
    }

    @Test
    public void liveStreamShowsSongInTitleAndShoutcastFigures() throws Exception {
        Activity activity = launch("LIVE_STREAM", serve(STATS)).get();
        select(activity, 0);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertEquals(STATS_INFO, info());
        // Once the info is shown the progress dialog is removed, not just hidden.
        assertNull(shadowOf(activity).getDialogById(PROGRESS));
    }

    @Test
    public void assetShowsTagsOfItsFileInTheAudioFolder() throws Exception {
        Activity activity = launch().get();
        // Maps a descriptor to a key of its offset, so the asset the activity opens matches the
        // source registered below.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor fd = activity.getAssets().openFd("audio/tone_2.wav")) {
            var source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            addMetadata(source, METADATA_KEY_ARTIST, "Singer");
            addMetadata(source, METADATA_KEY_TITLE, "Tune");
            // 192000 bits per second shows as "192 kbps" in the shoutcast section (192000 / 1000).
            addMetadata(source, METADATA_KEY_BITRATE, "192000");
        }
        select(activity, 1);

        String info = info();
        assertTrue(info, info.startsWith("Middle Tone\n\nSinger - Tune | shoutcast: "));
        assertTrue(info, info.endsWith("Bitrate: 192 kbps | description: A short middle tone"));
    }

    @Test
    public void remoteFileShowsTagsOfItsUri() throws Exception {
        String uri = "http://127.0.0.1:9/song.mp3";
        // Metadata is keyed by the uri string, so the result comes without any connection. A title
        // alone shows without the " - " form.
        addMetadata(DataSource.toDataSource(uri), METADATA_KEY_TITLE, "Only Title");
        select(launch("REMOTE_FILE", uri).get(), 0);

        assertTrue(info().startsWith("Track 0\n\nOnly Title | shoutcast: "));
    }

    /** Server down, a page that is no stats page, a bad figure, a missing asset. */
    @Test
    public void failedFetchShowsPlainTitleAndDescription() throws Exception {
        String down = serve(STATS);
        // Stopping the just-started server leaves a uri whose port no longer answers.
        servers.remove(0).stop(0);
        String[] tracks = {"LIVE_STREAM", down, "LIVE_STREAM", serve("<html><body>Not found</body></html>"),
                "LIVE_STREAM", serve("<html><body>12,1,45,100,x,128,Song</body></html>"), "ASSET", "missing.wav"};
        for (int i = 0; i < tracks.length; i += 2) {
            select(launch(tracks[i], tracks[i + 1]).get(), 0);
            // The uri is the failure message. Each case falls back to the plain title with only
            // the description.
            assertEquals(tracks[i + 1], "Track 0 | description: About 0", info());
        }
    }

    @Test
    public void cancellingProgressDialogCancelsFetchAndNoInfoFollows() throws Exception {
        // Closed, so the stats request is still pending when the progress dialog is cancelled.
        gate = new CountDownLatch(1);
        Activity activity = launch("LIVE_STREAM", serve(STATS)).get();
        select(activity, 0);
        var task = ((Audioplayer_1600676064_3a35e56246) activity).trackInfoTask;
        Dialog progress = ShadowDialog.getLatestDialog();

        progress.cancel();
        idle();
        assertTrue(task.isCancelled());
        // Opening the gate lets the fetch end. It is cancelled, so no info dialog follows: the
        // latest dialog is still the hidden progress one.
        gate.countDown();
        await(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        idle();
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
    }

    /**
     * Rotated during the fetch, the new activity fetches again; rotated later, it shows the saved
     * info. ShadowActivity keeps no dialog over a rotation: showDialog re-creates and re-prepares
     * the one that was showing, as the framework's restore does.
     */
    @Test
    public void trackInfoSurvivesRotation() throws Exception {
        gate = new CountDownLatch(1);
        ActivityController<? extends Activity> controller = launch("LIVE_STREAM", serve(STATS));
        select(controller.get(), 0);
        controller.recreate();
        // The recreated activity starts its own fetch. It completes once the gate opens and shows
        // the full stats.
        controller.get().showDialog(PROGRESS);
        gate.countDown();
        assertEquals(STATS_INFO, info());

        // With the server gone another fetch would give the fallback text, so matching STATS_INFO
        // shows the saved info was used.
        servers.get(0).stop(0);
        controller.recreate();
        controller.get().showDialog(INFO);
        assertEquals(STATS_INFO, info());
    }

    /** Serves page as /7.html once the gate opens; returns a stream uri there. */
    private String serve(String page) throws Exception {
        // Port 0 picks a free port. Only /7.html is answered, though the returned uri names
        // /stream, so the page is reached through the path the activity derives.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            try {
                // Waits at most 5 s; after a timeout the page is still sent.
                gate.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            // Length 0 selects chunked transfer, so the body may have any length.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(page.getBytes());
            exchange.close();
        });
        server.start();
        servers.add(server);
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    /** Launches the activity; tracks (type, uri pairs; "Track i", "About i") come as a loaded playlist. */
    private static ActivityController<? extends Activity> launch(String... tracks) {
        AppHost host = new AppHost();
        var controller = Robolectric.buildActivity(Audioplayer_1600676064_3a35e56246.class).setup();
        host.settle();
        if (tracks.length > 0) {
            // Rows: 0 types, 1 uris, 2 titles, 3 descriptions; addTracks takes them as uris,
            // titles, descriptions, types. ("LIVE_STREAM", uri) gives one track titled "Track 0"
            // with "About 0"; an odd last value is dropped.
            String[][] a = new String[4][tracks.length / 2];
            for (int i = 0; i < a[0].length; i++) {
                a[0][i] = tracks[2 * i];
                a[1][i] = tracks[2 * i + 1];
                a[2][i] = "Track " + i;
                a[3][i] = "About " + i;
            }
            Audioplayer_1600676064_3a35e56246_PlaylistManager.setCurrentPlaylist(
                    new Playlist.Builder("test", "Tracks").addTracks(a[1], a[2], a[3], a[0]).build());
            LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent("com.dordatro.SunMeriShehzadiringtones"
                    + ".ttvideos.Audioplayer_1600676064_3a35e56246.PlaylistManager.broadcast.PLAYLIST_LOADED"));
            host.settle();
        }
        return controller;
    }

    private static void select(Activity activity, int index) {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(6);
        // The item id is the row index; the handler must report the item handled.
        assertTrue(activity.onContextItemSelected(item));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits for the info dialog; gives its title, then "name: text" of each shown section. A
     * section's heading, line and text are shown or hidden together.
     */
    private static String info() throws Exception {
        // A one-slot array lets the lambda hand the found dialog out.
        Dialog[] d = new Dialog[1];
        // The progress dialog has no title_text, so this waits past it to the info dialog.
        await(() -> (d[0] = ShadowDialog.getLatestDialog()) != null && d[0].isShowing()
                && d[0].findViewById(R.id.title_text) != null);
        String shown = ((TextView) d[0].findViewById(R.id.title_text)).getText().toString();
        for (String name : new String[] {"artist", "album", "year", "shoutcast", "description"}) {
            TextView text = d[0].findViewById(id(name + "_text"));
            // A section's heading and line must share its text's visibility.
            assertEquals(text.getVisibility(), d[0].findViewById(id(name + "_heading")).getVisibility());
            assertEquals(text.getVisibility(), d[0].findViewById(id(name + "_line")).getVisibility());
            if (text.getVisibility() == View.VISIBLE) {
                shown += " | " + name + ": " + text.getText();
            }
        }
        return shown;
    }

    /** Runs posted work until done (5 s at most). */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // 500 passes of 10 ms bound the wait near 5 s. Each pass idles the main looper so posted
        // results run.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private static int id(String name) throws Exception {
        // Looks the id up by field name; an absent name throws NoSuchFieldException.
        return R.id.class.getField(name).getInt(null);
    }
}
