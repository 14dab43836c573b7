package com.dordatro.SunMeriShehzadiringtones.ttvideos;

/**
 * The soundboard screen's player: an AudioService answering to its own actions, so that its
 * intents do not reach the plain audio player.
 */
public class SoundboardService extends AudioService {

    @Override
    protected String getActionPrefix() {
        // Must match the prefix of the soundboard's intent actions, such as the START action
        // AppHost binds with.
        return "com.dordatro.SunMeriShehzadiringtones.ttvideos.soundboard.action.";
    }
}
