/*
 * Takes one uri, points a MediaMetadataRetriever at it and hands the retriever to the shared
 * readTags, whose result reaches the Callback through TrackInfoTask's onPostExecute.
 */
package com.dordatro.SunMeriShehzadiringtones.ttvideos;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote file (song and bitrate) from its uri.
 */
public class RemoteMetadataTask extends TrackInfoTask<String> {
    public RemoteMetadataTask(Callback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return ShoutcastInfo.empty();
        } finally {
            release(retriever);
        }
    }
}
