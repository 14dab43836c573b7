/*
 * Reads an asset's track info off the main thread: MediaMetadataRetriever reads the descriptor's
 * bytes, TrackInfoTask's readTags turns them into a ShoutcastInfo, and a runtime failure gives
 * ShoutcastInfo.empty().
 */
package com.dordatro.SunMeriShehzadiringtones.ttvideos;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset (song and bitrate) from its AssetFileDescriptor, which it closes.
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor> {
    public AssetMetadataTask(Callback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastInfo doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor fd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length are needed because an asset's descriptor can point into the packed
            // APK rather than a file of its own.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return ShoutcastInfo.empty();
        } finally {
            // Runs after both the tag path and the empty-result path.
            release(retriever);
            try {
                fd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
