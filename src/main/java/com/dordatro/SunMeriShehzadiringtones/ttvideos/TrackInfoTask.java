package com.dordatro.SunMeriShehzadiringtones.ttvideos;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Fetches the info of one track in the background and hands it to a Callback on the main thread.
 * A failed fetch gives ShoutcastInfo.empty().
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, ShoutcastInfo> {
    public interface Callback {
        void onTrackInfo(ShoutcastInfo info);
    }

    /**
     * Held until the task ends, so the callback's owner stays reachable while the task runs.
     */
    private final Callback callback;

    protected TrackInfoTask(Callback callback) {
        this.callback = callback;
    }

    /**
     * Not called for a cancelled task (AsyncTask calls onCancelled instead).
     */
    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        // Runs on the main thread, so the callback may touch views.
        callback.onTrackInfo(info);
    }

    /**
     * Reads the song ("artist - title", or whichever of the two is there) and the bitrate in kbps
     * from a retriever that has its data source. Gives empty() when neither is found.
     */
    protected static ShoutcastInfo readTags(MediaMetadataRetriever retriever) {
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        ShoutcastInfo info = new ShoutcastInfo();
        if (artist != null && artist.length() > 0 && title != null && title.length() > 0) {
            info.song = artist + " - " + title;
        } else if (title != null && title.length() > 0) {
            info.song = title;
        } else if (artist != null) {
            info.song = artist;
        }
        if (bitrate != null) {
            // The tag is in bits per second: "128000" gives 128. A value that is not a number
            // throws NumberFormatException.
            info.bitrate = (int) (Long.parseLong(bitrate.trim()) / 1000);
        }
        // Neither song nor bitrate found gives the shared empty() instance.
        if (info.song.length() == 0 && info.bitrate == 0) {
            return ShoutcastInfo.empty();
        }
        return info;
    }

    protected static void release(MediaMetadataRetriever retriever) {
        try {
            // A failed release is only logged, so it never replaces the result already built.
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
