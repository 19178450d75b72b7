/*
 * Plays the alarm sound with optional vibration and a volume ramp, driven by a Handler loop, and
 * reports to an event tracker. All state is static and shared between play and stop. play calls
 * stop first, which ends the previous run's loops and restores its saved stream volume. Once per
 * second volumeRunnable vibrates, restarts a finished ringtone and raises the volume. tickRunnable
 * reports the alarm id, first after 3 seconds and then every App.trackerInterval.
 */
package alarm;

import app.fenrelix.ClockRenderer;

import util.EventTracker;

import util.ErrorLogger;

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

import com.obrevo.App;

public class AlarmPlayer {

    private static Ringtone ringtone;
    private static Vibrator vibrator;
    private static AudioManager audioManager;
    /**
     * These volume values are alarm-stream steps used only by the ramp below API 28. maxVolume
     * holds the stream volume from when play started, and stop restores it.
     */
    private static int volume;
    private static int minVolume;
    private static int maxVolume;
    private static int volumeRange;
    private static long startTime;


    private static Handler handler;
    private static Runnable volumeRunnable;
    private static Runnable tickRunnable;

    /**
     * Ringtone.setVolume exists from API 28, so from there on the ringtone is faded directly, and
     * below it the alarm stream volume is stepped instead.
     */
    private static boolean supportsVolumeFade() {
        return isApi28OrNewer();
    }

    private static boolean isApi28OrNewer() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    public static void play(final Context context, final String alarmId) {
        try {
            AlarmPlayer.stop();
            Uri alarmSound;
            // The sound falls back from the chosen URI to the default alarm sound, then to the
            // default notification sound. getRingtone may still return null, and every later use
            // of ringtone checks for that.
            if (App.alarmSoundUri != null) {
                alarmSound = Uri.parse(App.alarmSoundUri);
            } else {
                alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                if (alarmSound == null) {
                    alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                }
            }

            ringtone = RingtoneManager.getRingtone(context, alarmSound);

            if (ringtone != null) ringtone.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .build());
            if (ringtone != null && !isApi28OrNewer()) {
                audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

                maxVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
                if (App.gradualVolume) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        minVolume = audioManager.getStreamMinVolume(AudioManager.STREAM_ALARM);
                    } else {
                        minVolume = 0;
                    }
                    volumeRange = maxVolume - minVolume;
                    volume = minVolume;
                    try {
                        // Starts the ramp at the stream minimum; if setting it fails, the error is
                        // logged and playback goes on.
                        audioManager.setStreamVolume(AudioManager.STREAM_ALARM, minVolume, 0);
                    } catch (Throwable e) {
                        ErrorLogger.log(e);
                    }
                }
            }
            if (App.vibrationEnabled) {
                vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            }

            startTime = System.currentTimeMillis();
            // The no-argument Handler binds to the calling thread's Looper, so play must run on a
            // thread that has one; otherwise the constructor throws and the outer catch logs it.
            handler = new Handler();

            volumeRunnable = new Runnable() {
                @Override
                public void run() {
                    long time = System.currentTimeMillis() - startTime;
                    if (App.vibrationEnabled) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
                        } else {
                            vibrator.vibrate(500);
                        }
                    }
                    if (ringtone != null) {
                        if (!ringtone.isPlaying()) {
                            ringtone.play();
                        }
                    }
                    // raise the volume step by step until the ramp duration has passed
                    if (App.gradualVolume) {
                        // Progress is elapsed time divided by App.volumeRampDuration. The stream
                        // path adds 1 so that the first tick already raises the volume: with min
                        // 0, max 7 and a 10000 ms ramp, 3000 ms gives 0.3 * 7 + 1 = 3.1, which is
                        // volume 3.
                        float progress = (float) time / App.volumeRampDuration;
                        if (ringtone != null && supportsVolumeFade()) {
                            ringtone.setVolume(Math.min(1.0f, progress));
                        } else if (volume < maxVolume) {
                            float level = Math.min(maxVolume, progress * volumeRange + 1);
                            int newVolume = minVolume + (int) level;
                            if (newVolume != volume) {
                                audioManager.setStreamVolume(AudioManager.STREAM_ALARM, newVolume, 0);
                                volume = newVolume;
                            }
                        }
                    }
                    // Reposting itself every second keeps the loop alive until stop removes the
                    // callback.
                    handler.postDelayed(this, 1000);
                }
            };
            tickRunnable = new Runnable() {
                @Override
                public void run() {
                    EventTracker tracker = App.getInstance().getEventTracker();
                    if (tracker != null) tracker.track(alarmId);
                    handler.postDelayed(this, App.trackerInterval);
                }
            };
            handler.post(volumeRunnable);
            handler.postDelayed(tickRunnable, 3000);

            EventTracker tracker = App.getInstance().getEventTracker();
            if (tracker != null) tracker.track(ClockRenderer.formatTime());

            // Starts the sound at once rather than waiting for volumeRunnable, which the Handler
            // runs only on a later pass of its looper.
            if (ringtone != null) {
                if (!ringtone.isPlaying()) {
                    ringtone.play();
                }
            }
        } catch (Throwable e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Can be called when nothing is playing; the stream volume is restored whenever a ringtone was
     * started, even between repeats of a short tone.
     */
    public static void stop() {
        // Removing both callbacks ends the repeating loops.
        if (handler != null) {
            handler.removeCallbacks(volumeRunnable);
            handler.removeCallbacks(tickRunnable);
        }
        if (ringtone != null) {
            if (ringtone.isPlaying()) {
                ringtone.stop();
            }
            ringtone = null;
            // restore the volume the alarm stream had before playing
            if (App.gradualVolume && !isApi28OrNewer()) {
                audioManager.setStreamVolume(AudioManager.STREAM_ALARM, maxVolume, 0);
            }
        }
        // Tracking is stopped on every call, including the call play makes before it starts.
        EventTracker tracker = App.getInstance().getEventTracker();
        if (tracker != null) tracker.stopTracking();
    }
}
