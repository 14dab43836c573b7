/*
 * Robolectric tests of playback through the player activity. Row taps, buttons, the options menu
 * and the context menu send their work as service starts that AppHost delivers. The main looper
 * clock is advanced so that the shadowed MediaPlayers prepare and finish. A local receiver keeps
 * the STATE of the last STATE_CHANGED broadcast, and assertions read it together with the player's
 * current item, repeat mode and list index. The final test steps a Playlist directly.
 */
package com.dordatro.SunMeriShehzadiringtones.ttvideos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.Surface;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Playback through the activity, its buttons, menus and context groups 14-18. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private AppHost host;
    private Audioplayer_1600676064_3a35e56246 activity;
    /** The STATE of the service's last STATE_CHANGED broadcast. */
    private String state;

    @Before
    public void setUp() {
        // Every data source reports a 1000 ms duration and a 10 ms preparation delay, so a 50 ms
        // step prepares a track and 1100 ms plays it to its end.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 10));
        host = new AppHost();
        activity = host.launch();
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                state = intent.getStringExtra(AudioService.EXTRA_STATE);
            }
        }, filter);
    }

    /**
     * Delivers the queued starts, advances the clock, then delivers the starts that the elapsed
     * time produced, such as the next track after one ends.
     */
    private void run(long millis) {
        host.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.settle();
    }

    private void tap(int row) {
        // Rows are indexed like the tracks; each action helper runs 50 ms afterwards so that the
        // chosen track has prepared.
        AppHost.rows(activity).get(row).performClick();
        run(50);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        run(50);
    }

    private void menu(int id) {
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        run(50);
    }

    private void context(int group, int track) {
        // The group picks the action and the item id picks the track.
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        run(50);
    }

    private void assertPlaying(String uri) {
        assertEquals("PLAYING", state);
        assertEquals(uri, host.player.getCurrentItem().uri);
    }

    @Test
    public void tapRowPlaysThatAssetAndStateChangeRedrawsList() {
        // The first row's title is blanked, so only a redraw of the list can put "Low Tone" back;
        // playing row 1 is expected to cause that redraw.
        TextView firstTitle = AppHost.rows(activity).get(0).findViewById(R.id.row_title);
        firstTitle.setText("");
        tap(1);
        assertPlaying("tone_2.wav");
        assertEquals("Low Tone", firstTitle.getText().toString());
    }

    @Test
    public void missingAssetShowsErrorInTrackTitle() {
        // A track whose asset does not exist takes the place of track 0.
        AudioItem missing = new AudioItem();
        missing.uri = "missing.wav";
        missing.title = "Missing";
        missing.type = AudioItem.TrackType.ASSET;
        host.player.getPlaylist().items.set(0, missing);
        tap(0);
        TextView title = activity.findViewById(R.id.track_title);
        assertEquals("Unable to play Missing", title.getText().toString());
        assertTrue(host.player.isStopped());
    }

    @Test
    public void playPauseStopButtons() {
        click(R.id.play);
        // Plays for 500 ms so that a resume can be told from a restart: the position after play
        // must be past 500.
        run(500);
        click(R.id.pause);
        assertEquals("PAUSED", state);
        click(R.id.play);
        assertPlaying("tone_1.wav");
        assertTrue(host.player.getCurrentPosition() > 500);
        click(R.id.stop);
        assertEquals("STOPPED", state);
        assertNull(host.player.getCurrentItem());
    }

    @Test
    public void prevNextButtonsStepThePlayingListAndOnlyMoveTheIndexOfAnother() {
        // With three tracks, prev twice from tone_2 goes to tone_1 and then wraps to tone_3.
        tap(0);
        click(R.id.next);
        assertPlaying("tone_2.wav");
        click(R.id.prev);
        click(R.id.prev);
        assertPlaying("tone_3.wav");
        click(R.id.stop);

        // Once another list is set, the buttons only move mine's index: from 2, next wraps to 0,
        // and prev twice goes from 0 to 2 to 1, with nothing played.
        Playlist mine = host.player.getPlaylist();
        host.player.setPlaylist(new Playlist.Builder("other", "Other").build());
        click(R.id.next);
        assertEquals(0, mine.getCurrentIndex());
        click(R.id.prev);
        click(R.id.prev);
        assertEquals(1, mine.getCurrentIndex());
        assertTrue(host.player.isStopped());
    }

    @Test
    public void repeatButtonCyclesModesAndIsReadBackOnNextStart() {
        // Each click moves one step through ONE_TRACK, ALL_TRACKS and OFF and shows a toast naming
        // the new mode.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.player.getRepeatMode());
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.player.getRepeatMode());
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());

        // A fresh AppHost and activity are expected to read back ALL_TRACKS, so the mode is kept
        // across starts.
        host = new AppHost();
        activity = host.launch();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.player.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, host.player.getRepeatMode());
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void repeatSubmenuChecksTheCurrentMode() {
        int[] ids = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        for (int id : ids) {
            menu(id);
            // A fresh menu is built and prepared after each choice, and only the chosen repeat
            // item may be checked.
            Menu options = new PopupMenu(activity, null).getMenu();
            activity.onCreateOptionsMenu(options);
            activity.onPrepareOptionsMenu(options);
            for (int other : ids) {
                assertEquals(other == id, options.findItem(other).isChecked());
            }
        }
        assertEquals(Playlist.RepeatMode.OFF, host.player.getRepeatMode());
    }

    @Test
    public void optionsMenuGoToShareAndStop() {
        // With nothing playing, go-to-current only shows a toast and share falls back to the app's
        // name; once row 1 plays, share names that track.
        menu(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
        assertEquals("Listening to Sun Meri Shehzadi Ringtones", sharedText());
        tap(1);
        assertEquals("Listening to Middle Tone", sharedText());
        menu(R.id.stop);
        assertTrue(host.player.isStopped());
    }

    @Test
    public void contextGroupsPlayPauseAndStopTheSelectedTrack() {
        // As used here, groups 14 and 15 play the track, 16 pauses it and 17 stops it. 16 or 17 on
        // a track other than the one playing leaves playback as it is.
        context(14, 1);
        assertPlaying("tone_2.wav");
        context(16, 0);
        assertPlaying("tone_2.wav");
        context(16, 1);
        assertEquals("PAUSED", state);
        context(15, 2);
        assertPlaying("tone_3.wav");
        context(17, 1);
        assertPlaying("tone_3.wav");
        context(17, 2);
        assertTrue(host.player.isStopped());
    }

    @Test
    public void contextGroup18ResetsProgressAndStopsTheCurrentTrack() {
        tap(0);
        // Gives both tracks a non-zero stored value so that the reset can be seen.
        host.cache.setItemValue("tone_1.wav", 5);
        host.cache.setItemValue("tone_2.wav", 5);
        // Group 18 on a track other than the playing one only resets its value; on the playing
        // track it also stops playback.
        context(18, 1);
        assertEquals(0, host.cache.getItem("tone_2.wav").value);
        assertPlaying("tone_1.wav");
        context(18, 0);
        assertEquals(0, host.cache.getItem("tone_1.wav").value);
        assertTrue(host.player.isStopped());
    }

    @Test
    public void finishedTrackFollowsTheRepeatMode() {
        // Each tap is followed by 1100 ms, past the 1000 ms track. With ONE_TRACK, tone_1 plays
        // again; with ALL_TRACKS, the last track wraps to tone_1; with OFF, playback stops after
        // tone_2.
        menu(R.id.repeat_mode_single);
        tap(0);
        run(1100);
        assertPlaying("tone_1.wav");
        menu(R.id.repeat_mode_all);
        tap(2);
        run(1100);
        assertPlaying("tone_1.wav");
        menu(R.id.repeat_mode_off);
        tap(1);
        run(1100);
        assertTrue(host.player.isStopped());
    }

    @Test
    public void leavingTheScreenStopsPlayback() {
        tap(0);
        // Leaving the screen, by the user-leave hint or by a pause, stops playback.
        activity.onUserLeaveHint();
        run(50);
        assertTrue(host.player.isStopped());
        tap(1);
        activity.onPause();
        run(50);
        assertTrue(host.player.isStopped());
        tap(2);
        // A pause that comes with a rotation is expected to leave the track playing.
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        activity.onPause();
        run(50);
        assertPlaying("tone_3.wav");
    }

    @Test
    public void playlistStepsWrapAndStopAtTheEnd() {
        Playlist list = host.player.getPlaylist();
        Playlist.AdvanceReason manual = Playlist.AdvanceReason.MANUAL, done = Playlist.AdvanceReason.COMPLETED;
        // The first manual next gives 0. From -1, previous wraps to 2, and a COMPLETED next at the
        // last track with repeat off does not move. A manual next wraps 2 to 0 and previous wraps
        // 0 to 2. With ALL_TRACKS, a COMPLETED next wraps 2 to 0; with ONE_TRACK it stays at 0,
        // and from -1 it goes to 0.
        assertEquals(0, moved(list, list.next(manual)));
        list.setCurrentIndex(-1);
        assertEquals(2, moved(list, list.previous()));
        assertFalse(list.next(done));
        assertEquals(0, moved(list, list.next(manual)));
        assertEquals(2, moved(list, list.previous()));
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals(0, moved(list, list.next(done)));
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertEquals(0, moved(list, list.next(done)));
        list.setCurrentIndex(-1);
        assertEquals(0, moved(list, list.next(done)));
        Playlist empty = new Playlist.Builder("e", "E").build();
        // An empty list moves in neither direction.
        assertFalse(empty.next(manual) || empty.previous());
    }

    private static int moved(Playlist list, boolean moved) {
        // Fails unless the step moved, then returns the new index.
        assertTrue(moved);
        return list.getCurrentIndex();
    }

    private String sharedText() {
        // Chooses share and takes the ACTION_SEND activity it started, returning its text.
        menu(R.id.share);
        Intent sent = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }
}
