/*
 * A lazily created singleton that plays DTMF tones on the music stream. One ToneGenerator at
 * volume 50 plays a tone that runs until stopped, and one at 75 plays timed beeps, each paired
 * with a vibration of the same length.
 */
package com.quasanor.tachograf.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Vibrator;

public class ToneUtils {

    public static final int TONE_1 = ToneGenerator.TONE_DTMF_1;
    public static final int TONE_2 = ToneGenerator.TONE_DTMF_0;
    private static ToneUtils instance;
    ToneGenerator toneGen1;
    ToneGenerator toneGen2;
    Vibrator vibrator;
    Context _context;

    /**
     * Not synchronized. The context from the first call is the one kept, and later arguments are
     * ignored.
     */
    public static ToneUtils getInstance(Context context) {
        if (instance == null) {
            instance = new ToneUtils(context);
        }
        return instance;
    }

    private ToneUtils(Context context) {
        _context = context;
        // The volume is a percentage of the stream maximum, from 0 to 100.
        toneGen1 = new ToneGenerator(AudioManager.STREAM_MUSIC, 50);
        toneGen2 = new ToneGenerator(AudioManager.STREAM_MUSIC, 75);
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public boolean startTone1() {
        // The tone runs until stopTone1 is called; false means it could not start.
        return toneGen1.startTone(TONE_1);
    }

    public void stopTone1() {
        toneGen1.stopTone();
    }

    public void beepShort() {
        // The tone and the vibration start together and both last 200 ms; beepLong does the same
        // for 600 ms.
        toneGen2.startTone(TONE_2, 200);
        vibrator.vibrate(200);
    }

    public void beepLong() {
        toneGen2.startTone(TONE_2, 600);
        vibrator.vibrate(600);
    }
}
