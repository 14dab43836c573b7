package com.dordatro.SunMeriShehzadiringtones.ttvideos;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Makes a track the default ringtone, notification sound or alarm sound (RINGTONE_TYPE, one of
 * RingtoneManager's types): adds the sound (an asset, or a remote file) to MediaStore as that kind,
 * in the public Ringtones, Notifications or Alarms folder, sets it with RingtoneManager, then
 * broadcasts RINGTONE_SET or ERROR locally.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.dordatro.SunMeriShehzadiringtones.ttvideos.SetRingtoneService.";

    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String EXTRA_RINGTONE_URI = PREFIX + "RINGTONE_URI";
    public static final String EXTRA_TITLE = PREFIX + "TITLE";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";

    public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String audioFolder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Without the extra, the sound becomes the ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            Uri uri;
            InputStream input = openSound(item, audioFolder);
            try {
                // The file name is the last segment of the item's uri; its extension picks the
                // MIME type. The input is closed even when the insert fails.
                uri = addToMediaStore(input, Uri.parse(item.uri).getLastPathSegment(), item.title, type);
            } finally {
                input.close();
            }
            // Set only after the whole sound is written, so the default never points at a removed
            // row.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(BROADCAST_RINGTONE_SET);
            result.putExtra(EXTRA_RINGTONE_TYPE, type);
            result.putExtra(EXTRA_RINGTONE_URI, uri.toString());
            result.putExtra(EXTRA_TITLE, item.title);
        } catch (Exception e) {
            // IO and network errors, a refused MediaStore insert, or no permission to write settings.
            e.printStackTrace();
            result = new Intent(BROADCAST_ERROR);
            result.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_unable_to_set_sound));
        }
        // LocalBroadcastManager delivers to a filter only if it lists every category of the
        // intent, so receivers must list CATEGORY_DEFAULT.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * The asset audioFolder/uri (uri alone when the folder is empty), or the remote file.
     */
    private InputStream openSound(AudioItem item, String audioFolder) throws IOException {
        // Any item that is not an asset is opened as a URL.
        if (!item.isAsset()) {
            return new URL(item.uri).openConnection().getInputStream();
        }
        String assetPath = item.uri;
        if (audioFolder != null && audioFolder.length() > 0) {
            // For example, folder "sounds" and uri "bell.mp3" give "sounds/bell.mp3".
            assetPath = audioFolder + "/" + assetPath;
        }
        return getAssets().open(assetPath);
    }

    /**
     * Adds a MediaStore audio row for the file name in the public folder of the type, marked as
     * that one kind of sound, writes the sound into it and gives the row's uri. Since Android 10
     * MediaStore places the file itself; before, the row names the file path, and a row left for
     * that path by an earlier setting is replaced.
     */
    private Uri addToMediaStore(InputStream input, String fileName, String title, int type) throws IOException {
        // Every type other than notification and alarm, including unknown ones, goes to Ringtones.
        String directoryName = Environment.DIRECTORY_RINGTONES;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directoryName = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directoryName = Environment.DIRECTORY_ALARMS;
        }
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.US));
        if (mimeType == null) {
            // Used when the extension maps to no known type.
            mimeType = "audio/*";
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        // For a known type exactly one of the three flags is true; the row is never marked as
        // music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android 10, MediaStore chooses the file's location from the display name and
            // relative path; DATA is not set.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryName);
        } else {
            File directory = Environment.getExternalStoragePublicDirectory(directoryName);
            // The result is ignored; mkdirs also gives false when the folder already exists.
            directory.mkdirs();
            String path = new File(directory, fileName).getAbsolutePath();
            values.put(MediaStore.MediaColumns.DATA, path);
            // Runs before the insert, so the new row is the only one naming this path.
            resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        }
        Uri uri = resolver.insert(contentUri, values);
        if (uri == null) {
            throw new IOException("MediaStore did not add " + fileName);
        }
        // If the copy throws or the output cannot be opened, the row is deleted in the finally
        // block. No half-written sound stays in MediaStore.
        boolean written = false;
        try {
            OutputStream output = resolver.openOutputStream(uri);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                }
            } finally {
                output.close();
            }
            written = true;
        } finally {
            if (!written) {
                resolver.delete(uri, null, null);
            }
        }
        return uri;
    }
}
