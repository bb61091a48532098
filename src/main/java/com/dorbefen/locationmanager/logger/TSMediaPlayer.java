/*
 * Beeps on the notification stream for a debug event, and does nothing unless the config's debug
 * flag is on. A failure to create the tone is only logged as a warning.
 */
package com.dorbefen.locationmanager.logger;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;

import com.dorbefen.locationmanager.adapter.TSConfig;

/**
 * Plays a short tone for a debug event when the config's debug is on.
 */
public class TSMediaPlayer {
    private static final int DURATION = 150;
    private static final TSMediaPlayer instance = new TSMediaPlayer();

    public static TSMediaPlayer getInstance() {
        return instance;
    }

    public void debug(Context context, String sound) {
        if (!TSConfig.getInstance(context).getDebug()) return;
        TSLog.logger.debug("tone: " + sound);
        try {
            // A new ToneGenerator is created on every call. The sound argument appears only in the
            // debug log, so every event plays the same beep for DURATION ms.
            ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
            tone.startTone(ToneGenerator.TONE_PROP_BEEP, DURATION);
        } catch (RuntimeException e) {
            TSLog.logger.warn(TSLog.warn("tone: " + e.getMessage()));
        }
    }
}
