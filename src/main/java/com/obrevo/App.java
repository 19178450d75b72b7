package com.obrevo;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;

/**
 * Holds the clock settings that DigitalClock reads from the "DIGITAL_CLOCK_LED" preferences, the
 * alarm options, and the text-to-speech engine that speaks the time and the reminder messages.
 * The display defaults are those of res/xml/settings.xml.
 */
public class App extends Application {

    public static int clockColor = Color.RED;
    public static String clockSize = "Large";
    public static String clockPosition = "Center";
    public static boolean isTalkingTime = true;
    public static boolean isFull = false;
    public static boolean isShowSec = true;
    public static String dateFormat = "1";
    public static boolean isShowDate = true;
    public static boolean isShowWeather = true;
    public static boolean isShowDay = true;
    public static boolean isGlow = true;
    public static boolean isHeadline = false;
    public static boolean isParallax = false;
    public static int backgroundColor = Color.BLACK;
    public static Bitmap background;

    // Alarm options have no setting: the system's default alarm sound, vibration, a 30 s volume
    // ramp and the message repeated every 10 s.
    public static String alarmRingtone = Settings.System.DEFAULT_ALARM_ALERT_URI.toString();
    public static boolean isSlowWake = true;
    public static boolean isVibrate = true;
    public static long slowWakeMillis = 30000;
    public static long soundMessageRepeatMillis = 10000;

    private static App instance;
    private TextToSpeech textToSpeech;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        textToSpeech = new TextToSpeech(this, status -> { });
    }

    public void speech(String text, float rate) {
        textToSpeech.setSpeechRate(rate);
        textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, "speech");
    }

    public void stopSpeech() {
        textToSpeech.stop();
    }
}
