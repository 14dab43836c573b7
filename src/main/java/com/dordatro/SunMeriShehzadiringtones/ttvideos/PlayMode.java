package com.dordatro.SunMeriShehzadiringtones.ttvideos;

/**
 * How remote tracks are played: streamed while they play, or downloaded first.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}
