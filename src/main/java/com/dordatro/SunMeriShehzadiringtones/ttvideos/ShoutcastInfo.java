package com.dordatro.SunMeriShehzadiringtones.ttvideos;

/**
 * What the track info dialog shows about a track: the Shoutcast stats of a live stream, or the
 * song and bitrate read from a file's tags.
 */
public class ShoutcastInfo {
    /**
     * One instance is shared by every failed fetch, so callers must not change its fields.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    public int currentListeners;
    /** 0 when the stream is offline, anything else when it is online. */
    public int streamStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    /** In kbps. */
    public int bitrate;
    public String song = "";

    public String getSongTitle() {
        // song starts as "", but a caller may set it to null.
        return song != null ? song : "";
    }

    /**
     * The shared instance that means "no info", also the result of a failed fetch.
     */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }
}
