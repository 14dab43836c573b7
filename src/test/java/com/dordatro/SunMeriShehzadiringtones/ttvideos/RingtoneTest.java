/*
 * Drives the player activity's long-press context menu and checks what each menu group does: group
 * 1 sets the ringtone, 2 the notification sound, 3 the alarm sound, and 4 shares the track text.
 * setUp gives every test a launched activity with storage permission granted and storage mounted.
 * Each test then changes one condition at a time (phone type, storage state, the write-settings
 * app-op, permission answers). It reads the outcome from the shadow content resolver's inserts,
 * started services and activities, toasts and dialogs. shared() and ringtoneStarts() drain their
 * queues, so a second call sees only what started after the first.
 */
package com.dordatro.SunMeriShehzadiringtones.ttvideos;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.media.RingtoneManager.*;
import static com.dordatro.SunMeriShehzadiringtones.ttvideos.AudioItem.TrackType.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    private AppHost host;
    private Audioplayer_1600676064_3a35e56246 activity;

    @Before
    public void setUp() {
        host = new AppHost();
        // Granted before launch so the sound paths go straight ahead;
        // storagePermissionRequestAndDenial revokes it to reach the request flow.
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState("mounted");
        activity = host.launch();
    }

    @Test
    public void ringtoneFromLongPressMenuBecomesDefault() throws Exception {
        // LocalBroadcastManager posts each delivery to the main thread, so this list fills only
        // after host.settle().
        List<String> broadcasts = new ArrayList<>();
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        // IntentFilter.match rejects an intent carrying a category the filter lacks, so listing
        // DEFAULT lets the receiver match whether or not the broadcast carries that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
        // The service's first insert is row 1.
        Uri row = Uri.parse("content://media/external/audio/media/1");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(host.app.getContentResolver()).registerOutputStream(row, written);

        // Row 1, group 1: the ringtone item for the row whose file is audio/tone_2.wav.
        select(1, 1);
        host.settle();

        assertEquals("Ringtones", inserted(0, "relative_path"));
        assertEquals(true, inserted(0, "is_ringtone"));
        assertArrayEquals(host.app.getAssets().open("audio/tone_2.wav").readAllBytes(), written.toByteArray());
        // RingtoneManager reads the stored default; equal to row means the inserted entry became
        // the phone's ringtone.
        assertEquals(row, getActualDefaultRingtoneUri(host.app, TYPE_RINGTONE));
        assertEquals(List.of(SetRingtoneService.BROADCAST_RINGTONE_SET), broadcasts);
    }

    @Test
    public void shareSendsTheTrackText() {
        // Selected before any playlist is loaded, so it shares the built-in row 0 and gives the
        // first expected text.
        select(0, 4);
        // After the loaded broadcast the rows are these four items, so rows 0..3 below refer to
        // them in order.
        loadPlaylist(item("a.mp3", "Song", "Artist", "Album", "2001", ASSET),
                item("http://host/b.mp3", "Song", null, "Album", "2001", REMOTE_FILE),
                item("https://host/d.mp3", "", null, null, null, REMOTE_FILE), item("", "", null, null, null, ASSET));
        for (int i = 0; i < 4; i++) {
            select(i, 4);
        }
        // shared() reverses its newest-first pops, so the texts come in selection order. An asset
        // gives "title (artist, album, year)". A remote file skips its null artist and appends its
        // uri. An empty title falls back to the uri alone, and an empty title and uri give the
        // last text.
        assertEquals(List.of("Listening to Low Tone", "Listening to Song (Artist, Album, 2001)",
                "Listening to Song (Album, 2001) http://host/b.mp3",
                "Listening to https://host/d.mp3", "Listening to Sun Meri Shehzadi Ringtones"), shared());
    }

    @Test
    public void refusals() {
        // No phone radio: the ringtone alone is refused.
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // With no phone radio the ringtone item is left out of the menu, so select finds no group
        // 1 item.
        assertFalse(select(0, 1));
        RoboMenuItem ringtone = new RoboMenuItem(0);
        ringtone.setGroupId(1);
        // Calling the handler directly with group 1 still reaches the refusal, which shows the
        // toast checked next.
        activity.onContextItemSelected(ringtone);
        assertEquals("This device has no phone: unable to set a ringtone.", getTextOfLatestToast());
        select(0, 2);
        select(0, 3);
        host.settle();
        // The refused ringtone made no insert, so inserts 0 and 1 are the notification and the
        // alarm.
        assertEquals("Notifications", inserted(0, "relative_path"));
        assertEquals("Alarms", inserted(1, "relative_path"));

        ShadowEnvironment.setExternalStorageState("removed");
        select(0, 2);
        assertEquals("No external storage: unable to set the notification sound.", getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState("mounted");
        loadPlaylist(item("http://host/live", "Radio", null, null, null, LIVE_STREAM));
        select(0, 3);
        assertEquals("A live stream cannot be set as alarm sound.", getTextOfLatestToast());
        // Empty: none of the refused requests left a service start carrying a ringtone type.
        assertEquals(List.of(), ringtoneStarts());
    }

    @Test
    public void writeSettingsRationaleAndSettingsScreen() {
        // MODE_ERRORED withholds the right to modify system settings, so setting a sound first
        // shows the rationale dialog.
        setCanWrite(false);
        select(2, 2);
        assertEquals("To set a sound, allow this app to modify system settings.", clickOk());
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        // Its OK button opens the system write-settings screen for result with request code 50.
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS 50",
                settings.intent.getAction() + " " + settings.requestCode);
        setCanWrite(true);
        // Result -1 (RESULT_OK) with the right now granted resumes the pending notification
        // request on row 2.
        shadowOf(activity).receiveResult(settings.intent, -1, null);
        assertEquals(List.of(TYPE_NOTIFICATION), ringtoneStarts());

        // Back without the right: dropped for good.
        setCanWrite(false);
        select(2, 2);
        clickOk();
        // Result 0 while the right is still missing drops the pending request. The later OK
        // result, with the right granted, therefore starts nothing.
        activity.onActivityResult(50, 0, null);
        setCanWrite(true);
        activity.onActivityResult(50, -1, null);
        assertEquals(List.of(), ringtoneStarts());
    }

    @Test
    public void storagePermissionRequestAndDenial() {
        shadowOf(host.app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        // With no rationale due, the alarm request goes straight to the permission prompt.
        select(1, 3);
        // 0 is PERMISSION_GRANTED, so the pending alarm for row 1 goes ahead.
        answerStorage(0);
        assertEquals(List.of(TYPE_ALARM), ringtoneStarts());

        // With a rationale due, the dialog is shown before the permission is requested.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        select(1, 2);
        assertEquals("To set a sound, allow this app to save files.", clickOk());
        // -1 is PERMISSION_DENIED; the request is dropped. A later grant for the same request, and
        // a settings result of code 50, start nothing.
        answerStorage(-1);
        answerStorage(0);
        activity.onActivityResult(50, -1, null);
        assertEquals(List.of(), ringtoneStarts());
    }

    /** Long-presses the row, clicks its menu item of the group; false if none. */
    private boolean select(int row, int group) {
        // The long press opens the context menu as an AlertDialog whose list holds the MenuItems.
        // The first item of the group is clicked. Idling the main looper lets the click's posted
        // work run before returning.
        AppHost.rows(activity).get(row).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            if (((MenuItem) menu.getListView().getItemAtPosition(i)).getGroupId() == group) {
                shadowOf(menu).clickOnItem(i);
                shadowOf(Looper.getMainLooper()).idle();
                return true;
            }
        }
        return false;
    }

    private static String clickOk() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The message is read after the click, so callers get the text of the dialog they just
        // confirmed.
        return shadowOf(dialog).getMessage().toString();
    }

    private void answerStorage(int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // Delivers the answer through the activity's own result dispatch for permission requests,
        // with the names and results in the extras the framework uses. The result code -1 is
        // required for the answer to be read.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, -1,
                new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
    }

    private void setCanWrite(boolean allowed) {
        // Sets the WRITE_SETTINGS app-op for this app's own uid and package: MODE_ALLOWED or
        // MODE_ERRORED.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** As the playlist manager does. */
    private void loadPlaylist(AudioItem... items) {
        Playlist list = new Playlist.Builder("test", "Test").build();
        list.items.addAll(List.of(items));
        Audioplayer_1600676064_3a35e56246_PlaylistManager.setCurrentPlaylist(list);
        // The action is the activity's class name plus the playlist manager's suffix. Idling lets
        // the posted delivery rebuild the rows before the caller selects one.
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent(activity.getClass().getName()
                + ".PlaylistManager.broadcast.PLAYLIST_LOADED"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AudioItem item(String uri, String title, String artist, String album, String year,
                                  AudioItem.TrackType type) {
        // Null fields stand for missing tags; the share test relies on that.
        AudioItem item = new AudioItem();
        item.uri = uri;
        item.title = title;
        item.artist = artist;
        item.album = album;
        item.year = year;
        item.type = type;
        return item;
    }

    private Object inserted(int i, String key) {
        // Reads the i-th recorded insert without consuming it, so inserted(0, ...) stays the same
        // across calls.
        return shadowOf(host.app.getContentResolver()).getInsertStatements().get(i).getContentValues().get(key);
    }

    private List<String> shared() {
        List<String> texts = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(host.app).getNextStartedActivity()) != null; ) {
            // Each started activity must be a plain-text ACTION_SEND; the loop stops when the
            // queue returns null.
            assertEquals(Intent.ACTION_SEND + " text/plain", intent.getAction() + " " + intent.getType());
            texts.add(0, intent.getStringExtra(Intent.EXTRA_TEXT)); // newest first
        }
        return texts;
    }

    private List<Integer> ringtoneStarts() {
        List<Integer> types = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(host.app).getNextStartedService()) != null; ) {
            // Service starts without the type extra are skipped; the -1 default is never used,
            // since the extra is checked first.
            if (intent.hasExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE)) {
                types.add(intent.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, -1));
            }
        }
        return types;
    }
}
