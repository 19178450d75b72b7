/*
 * Sounds an alarm as a ringtone on the alarm usage, with optional vibration, a spoken current time
 * and a repeated spoken message, all driven by one Handler. State lives in static fields shared by
 * play and stop, so only one alarm sounds at a time, and play begins by calling stop. With slow
 * wake the volume rises over App.slowWakeMillis: through Ringtone.setVolume on Android P and
 * later, or by stepping the alarm stream volume on older versions, which stop restores. play must
 * run on a thread with a Looper, since new Handler() binds to it.
 */
package com.obrevo.leddigitalclock.module.utils;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;

import com.calbera.utils.Logger;
import com.obrevo.App;
import com.obrevo.leddigitalclock.DigitalClock;

public class AlarmRingtone {

    private static AudioManager audioManager;
    /**
     * Stream level last applied on older versions; it lets the ramp skip setStreamVolume calls
     * that would change nothing.
     */
    private static int currentVolume;
    private static Handler handler;
    private static int minVolume;
    /**
     * Alarm stream level read before slow wake lowers it; stop writes it back.
     */
    private static int originalVolume;
    private static Ringtone ringtone;
    private static Runnable ringtoneRunnable;
    private static Runnable speechRunnable;
    /**
     * Start instant of the current alarm, the base for slow-wake progress.
     */
    private static long triggerMillis;
    private static Vibrator vibrator;
    private static int volumeRange;

    /**
     * Ringtone.setVolume exists from API 28 (P) on.
     */
    private static boolean isSetVolumeSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    public static void play(final Context context, final String soundMessage) {
        try {
            // Clears earlier callbacks, playback and stream volume before the static state is
            // replaced.
            stop();

            if (App.alarmRingtone != null) {
                ringtone = RingtoneManager.getRingtone(context, Uri.parse(App.alarmRingtone));
                if (ringtone != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    ringtone.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build());
                }

                // The stream volume is touched only before P; on P and later the ringtone's own
                // volume is ramped instead.
                if (ringtone != null && !isSetVolumeSupported()) {
                    audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                    originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);

                    if (App.isSlowWake) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            minVolume = audioManager.getStreamMinVolume(AudioManager.STREAM_ALARM);
                        } else {
                            minVolume = 0;
                        }
                        // With a saved level of 7 and a minimum of 0, the range is 7 and the ramp
                        // starts from 0.
                        volumeRange = originalVolume - minVolume;
                        currentVolume = minVolume;

                        try {
                            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, minVolume, 0);
                        } catch (Throwable e) {
                            Logger.error(e);
                        }
                    }
                }
            }

            if (App.isVibrate) {
                vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            }

            triggerMillis = System.currentTimeMillis();

            // Handler that repeats the vibration and ringtone every second until stopped
            handler = new Handler();

            // Runs at once and then every 1000 ms until stop removes it.
            ringtoneRunnable = new Runnable() {
                @Override
                public void run() {
                    long timePassed = System.currentTimeMillis() - triggerMillis;

                    // Vibrate
                    if (App.isVibrate) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
                        } else {
                            vibrator.vibrate(500);
                        }
                    }
                    // Play Ringtone
                    if (ringtone != null && !ringtone.isPlaying()) {
                        ringtone.play();
                    }
                    if (App.isSlowWake) {
                        // Fraction of the ramp elapsed, which grows past 1 once slowWakeMillis has
                        // passed; 30 s into a 60000 ms ramp gives 0.5.
                        float progress = (float) timePassed / App.slowWakeMillis;
                        // Increase Volume
                        if (ringtone != null && isSetVolumeSupported()) {
                            // Volume is capped at full once progress reaches 1.
                            ringtone.setVolume(Math.min(1f, progress));
                        } else if (currentVolume < originalVolume) {
                            // The added 1 lifts the first tick above the minimum. With min 0,
                            // original 7 and progress 0.5: 1 + 3.5 = 4.5, which truncates to a
                            // target of 4.
                            int targetVolume = minVolume + (int) Math.min(originalVolume, 1f + progress * volumeRange);
                            if (targetVolume != currentVolume) {
                                audioManager.setStreamVolume(AudioManager.STREAM_ALARM, targetVolume, 0);
                                currentVolume = targetVolume;
                            }
                        }
                    }

                    handler.postDelayed(this, 1000);
                }
            };

            // First speaks the message 3 s after play, then again every
            // App.soundMessageRepeatMillis.
            speechRunnable = new Runnable() {
                @Override
                public void run() {
                    App.getInstance().speech(soundMessage, 1.0f);
                    handler.postDelayed(this, App.soundMessageRepeatMillis);
                }
            };

            handler.post(ringtoneRunnable);
            handler.postDelayed(speechRunnable, 3000);
            // The current time is spoken at once, ahead of the repeated message.
            App.getInstance().speech(DigitalClock.getCurrentFullTime(), 1.0f);

            // Play Ringtone
            if (ringtone != null && !ringtone.isPlaying()) {
                ringtone.play();
            }
        } catch (Throwable e) {
            // Failures are logged, not thrown, so callers never see an exception.
            Logger.error(e);
        }
    }

    public static void stop() {
        if (handler != null) {
            // The handler itself is kept; only its pending vibration, ringtone and speech repeats
            // are removed.
            handler.removeCallbacks(ringtoneRunnable);
            handler.removeCallbacks(speechRunnable);
        }
        if (ringtone != null) {
            if (ringtone.isPlaying()) {
                ringtone.stop();
            }
            ringtone = null;

            // The stream volume is restored even when the ringtone is between repeats.
            if (App.isSlowWake && !isSetVolumeSupported()) {
                audioManager.setStreamVolume(AudioManager.STREAM_ALARM, originalVolume, 0);
            }
        }

        // Speech is halted on every stop, even when no ringtone was playing.
        App.getInstance().stopSpeech();
    }
}
