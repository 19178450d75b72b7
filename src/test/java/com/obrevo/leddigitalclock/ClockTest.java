/*
 * Robolectric tests with native graphics, so drawn pixels are real, drive the clock's screens and
 * services as a user would. They start activities, tap views and change preferences, then check
 * pixels, spoken text, started intents, sensor listeners and scheduled frames. Four of App's
 * static settings are reset before each test, and the default time zone is restored after, because
 * tests both read and change them. Shared helpers draw a view into a fixed-size bitmap to count a
 * colour, send a press and release, and read what text-to-speech last said; MenuActionsTest reuses
 * tap.
 */
package com.obrevo.leddigitalclock;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.service.wallpaper.WallpaperService;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.obrevo.App;
import com.obrevo.leddigitalclock.services.LiveWallpaperService;
import com.thebluealliance.spectrum.SpectrumPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClockTest {

    /**
     * The same application instance the activities and services under test run in.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Opened under the name and mode the clock reads from, so tests can write settings it reacts
     * to and read back what the settings screen stores.
     */
    private final SharedPreferences preferences = app.getSharedPreferences("DIGITAL_CLOCK_LED", Context.MODE_PRIVATE);
    /**
     * Captured when the test object is built, before setLocalHour replaces the default, so
     * tearDown can put it back.
     */
    private final TimeZone timeZone = TimeZone.getDefault();

    @Before
    public void setUp() {
        // Known starting values: red digits, 12-hour time, speaking on and no wallpaper bitmap;
        // some tests change isFull, and the others rely on these defaults.
        App.clockColor = Color.RED;
        App.isFull = false;
        App.isTalkingTime = true;
        App.background = null;
    }

    @After
    public void tearDown() {
        // setLocalHour changes the JVM-wide default zone, which would otherwise shift every later
        // time check.
        TimeZone.setDefault(timeZone);
    }

    private View startNightClock() {
        // setup() takes the activity through create, start and resume and attaches its window; the
        // first child of the content frame is the view the activity set as its content.
        NightClockActivity activity = Robolectric.buildActivity(NightClockActivity.class).setup().get();
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static int countPixels(View view, int color) {
        // Fixed 480 by 800 canvas; only pixels exactly equal to the ARGB value count, so blended
        // edge pixels of the digits are left out. Drawing also runs the view's own draw pass,
        // which is why some tests call this and ignore the count.
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int count = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (bitmap.getPixel(x, y) == color) {
                    count++;
                }
            }
        }
        return count;
    }

    @Test
    public void aColourChosenInTheSettingsIsStoredAndTheNightClockDrawsTheTimeInIt() {
        View clock = startNightClock();
        // More than 500 exactly red pixels shows the digits were drawn in the colour set in setUp.
        assertTrue(countPixels(clock, Color.RED) > 500);

        // The colour is set through the preference, as the picker would set it, rather than
        // written to the store directly.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((SpectrumPreference) settings.findPreference("clockColor")).setColor(Color.GREEN);

        // The one change has to reach three places: the stored int, App's static field and the
        // already running view on its next draw, where no red is left.
        assertEquals(Color.GREEN, preferences.getInt("clockColor", 0));
        assertEquals(Color.GREEN, App.clockColor);
        assertTrue(countPixels(clock, Color.GREEN) > 500);
        assertEquals(0, countPixels(clock, Color.RED));
    }

    /** A finger's press and release, then what they post. */
    static void tap(View view) {
        // Both events carry the same down time, event time and point (1, 1), an instant tap;
        // idling the main looper then runs click or gesture callbacks the view posted.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String lastSpoken() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Null while no TextToSpeech has been created, which the talking-off case depends on.
        return tts == null ? null : shadowOf(tts).getLastSpokenText();
    }

    @Test
    public void aDoubleTapSpeaksTheTimeOnlyWhenTheTalkingClockIsOn() {
        // commit writes synchronously, so the value is in place before the activity is built and
        // reads it.
        preferences.edit().putBoolean("talkingClock", false).commit();
        View clock = startNightClock();
        // Drawn once for the draw pass only; the pixel count is not used.
        countPixels(clock, 0);
        tap(clock);
        tap(clock);
        // Two taps make a double tap; with talking off nothing is spoken.
        assertNull(lastSpoken());

        // Switched on while the same clock stays open, so the setting is taken at tap time and not
        // only when the activity starts.
        preferences.edit().putBoolean("talkingClock", true).commit();
        tap(clock);
        tap(clock);
        // The spoken text is the string getCurrentFullTime builds, such as "09:30 AM".
        assertEquals(DigitalClock.getCurrentFullTime(), lastSpoken());

        // Cleared so the next assertion can pass only if the wallpaper engine speaks on its own.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).clearLastSpokenText();
        WallpaperService.Engine engine = Robolectric.setupService(LiveWallpaperService.class).onCreateEngine();
        long now = SystemClock.uptimeMillis();
        // Two down events with no up between them are enough for the engine to speak; it handles
        // raw events itself.
        engine.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        engine.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(DigitalClock.getCurrentFullTime(), lastSpoken());
    }

    @Test
    public void theLiveWallpaperItemOpensTheChooserAndTheServiceRunsFrames() {
        AboutActivity menu = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The live wallpaper item is expected to open the system chooser for a result, with this
        // app's LiveWallpaperService component preselected.
        tap(menu.findViewById(R.id.text_live_wallpaper));

        Intent chooser = shadowOf(menu).getNextStartedActivityForResult().intent;
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, chooser.getAction());
        assertEquals(new ComponentName(app, LiveWallpaperService.class),
                chooser.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));

        // setupService runs onCreate, which is when the hour-format key gets written.
        LiveWallpaperService service = Robolectric.setupService(LiveWallpaperService.class);
        // the service's DigitalClock stores the hour format when it is created
        assertTrue(preferences.contains("fullhour"));
        WallpaperService.Engine engine = service.onCreateEngine();
        // Runs whatever creating the engine posted, so the queue is empty before the frame checks.
        shadowOf(Looper.getMainLooper()).idle();
        // a visible engine draws a frame and schedules the next one 10 ms on; hidden, it stops
        engine.onVisibilityChanged(true);
        assertEquals(SystemClock.uptimeMillis() + 10, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis());
        engine.onVisibilityChanged(false);
        // 0 means nothing is left queued on the main looper once the engine is hidden.
        assertEquals(0, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis());
    }

    @Test
    public void theClockListensToTheAccelerometerOnlyWhileItIsShown() {
        // The shadow sensor manager records registered listeners, so their count shows whether the
        // clock is listening.
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        View clock = startNightClock();
        // The view is drawn before each check that expects one listener, the same drawing that
        // counting pixels does.
        countPixels(clock, 0);
        assertEquals(1, shadowOf(sensors).getListeners().size());
        // Hiding the view unregisters at once, with no draw needed.
        clock.setVisibility(View.INVISIBLE);
        assertEquals(0, shadowOf(sensors).getListeners().size());
        clock.setVisibility(View.VISIBLE);
        countPixels(clock, 0);
        assertEquals(1, shadowOf(sensors).getListeners().size());

        // Creating and then destroying the wallpaper service leaves the count at one: whatever the
        // service registers is gone again, and the clock's own listener stays.
        Robolectric.buildService(LiveWallpaperService.class).create().destroy();
        assertEquals(1, shadowOf(sensors).getListeners().size());
    }

    @Test
    public void formatDateWritesEachFormatAndFallsBackToTheFullMonthName() {
        // The arguments are format key, day, month, year and month name; keys "1" to "10" give the
        // ten layouts shown.
        assertEquals("5/1/2024", DigitalClock.formatDate("1", 5, 1, 2024, "January"));
        assertEquals("1/5/2024", DigitalClock.formatDate("2", 5, 1, 2024, "January"));
        assertEquals("2024/1/5", DigitalClock.formatDate("3", 5, 1, 2024, "January"));
        // Keys "4" and "5" cut the month name to its first three letters.
        assertEquals("5-Jan-2024", DigitalClock.formatDate("4", 5, 1, 2024, "January"));
        assertEquals("Jan-5-2024", DigitalClock.formatDate("5", 5, 1, 2024, "January"));
        assertEquals("5-1-2024", DigitalClock.formatDate("6", 5, 1, 2024, "January"));
        assertEquals("1-5-2024", DigitalClock.formatDate("7", 5, 1, 2024, "January"));
        assertEquals("2024-1-5", DigitalClock.formatDate("8", 5, 1, 2024, "January"));
        assertEquals("5.1.2024", DigitalClock.formatDate("9", 5, 1, 2024, "January"));
        assertEquals("1.5.2024", DigitalClock.formatDate("10", 5, 1, 2024, "January"));
        // A name shorter than three letters is kept whole.
        assertEquals("5-Ma-2024", DigitalClock.formatDate("4", 5, 3, 2024, "Ma"));
        // Any key outside "1" to "10", below or above, gives day, full month name and year.
        assertEquals("5-January-2024", DigitalClock.formatDate("-1", 5, 1, 2024, "January"));
        assertEquals("5-January-2024", DigitalClock.formatDate("11", 5, 1, 2024, "January"));
    }

    @Test
    public void theDateFormatListShowsTodayInEachOfItsThirteenFormats() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The list preference under "Datesize" shows today's date written in each format as its
        // entries.
        ListPreference dateFormat = (ListPreference) settings.findPreference("Datesize");

        Calendar today = Calendar.getInstance();
        // Calendar.MONTH counts from 0, so January's 0 becomes the 1-based month the entries use.
        int month = today.get(Calendar.MONTH) + 1;
        assertEquals(13, dateFormat.getEntries().length);
        // The values run from "-1" in the first entry to "11" in the last, the same keys
        // formatDate takes, including the two that fall back.
        assertEquals("-1", dateFormat.getEntryValues()[0]);
        assertEquals("11", dateFormat.getEntryValues()[12]);
        // Entry 2 uses day/month/year, the layout formatDate gives for "1"; entry 0 uses the full
        // name from monthToString, the fallback that "-1" gives.
        assertEquals(today.get(Calendar.DAY_OF_MONTH) + "/" + month + "/" + today.get(Calendar.YEAR), dateFormat.getEntries()[2]);
        assertEquals(today.get(Calendar.DAY_OF_MONTH) + "-" + DigitalClock.monthToString(app, month) + "-" + today.get(Calendar.YEAR),
                dateFormat.getEntries()[0]);
    }

    @Test
    public void aWallpaperKeyLoadsItsDrawableAndChoosingABackgroundColourClearsIt() {
        // Built for its side effect alone: after this, writes to the preference file update App's
        // static background fields.
        new DigitalClock(app);

        preferences.edit().putString("wallkey", "2").commit();
        assertNotNull(App.background);
        // The bitmap is 80 pixels wide and is sampled at its centre, (40, 40).
        assertEquals(80, App.background.getWidth());
        assertEquals(Color.parseColor("#1B5E20"), App.background.getPixel(40, 40));

        // Choosing a plain colour sets backgroundColor, sets wallkey back to DigitalClock.NONE and
        // drops the loaded bitmap.
        preferences.edit().putInt("backgroundColor", Color.BLUE).commit();
        assertEquals(Color.BLUE, App.backgroundColor);
        assertEquals(DigitalClock.NONE, preferences.getString("wallkey", null));
        assertNull(App.background);
    }

    /** Sets the default time zone so that the local time now is hour:30. */
    private static void setLocalHour(int hour) {
        // Minutes since midnight UTC, from 0 to 1439.
        long utcMinutes = (System.currentTimeMillis() / 60000) % (24 * 60);
        // Offset in milliseconds that moves local time to hour:30. At 10:15 UTC utcMinutes is 615,
        // so hour 12 gives 750 - 615 = 135 minutes (+2:15) and hour 0 gives -585 minutes. This
        // zone has no daylight saving.
        TimeZone.setDefault(new SimpleTimeZone((int) ((hour * 60 + 30 - utcMinutes) * 60000), "test"));
    }

    @Test
    public void theSpokenTimeFollowsTheHourFormatAndCallsNoonAndMidnightTwelve() {
        setLocalHour(12);
        // In 12-hour mode noon reads as 12 PM, midnight as 12 AM and 13:00 as 01; the hour always
        // has two digits.
        assertEquals("12:30 PM", DigitalClock.getCurrentFullTime());
        setLocalHour(0);
        assertEquals("12:30 AM", DigitalClock.getCurrentFullTime());
        setLocalHour(13);
        assertEquals("01:30 PM", DigitalClock.getCurrentFullTime());
        setLocalHour(9);
        assertEquals("09:30 AM", DigitalClock.getCurrentFullTime());

        // With the 24-hour setting the hour is not folded, but the AM/PM suffix is still added.
        App.isFull = true;
        assertEquals("09:30 AM", DigitalClock.getCurrentFullTime());
        setLocalHour(13);
        assertEquals("13:30 PM", DigitalClock.getCurrentFullTime());
    }

    @Test
    public void theBatteryWidgetTakesTheLevelFromTheBatteryIntentAndPaintsIt() throws Exception {
        // Sent as a sticky broadcast, so the widget can read it after it was sent: level 50,
        // plugged 1.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 50).putExtra(BatteryManager.EXTRA_PLUGGED, 1));
        // it refreshes only when the second differs from the last one it saw, which starts at 0
        while (Calendar.getInstance().get(Calendar.SECOND) == 0) {
            Thread.sleep(50);
        }
        BatteryWidget.loadBatteryInfo(app);
        // Runs what loadBatteryInfo posted to the main thread before drawing.
        shadowOf(Looper.getMainLooper()).idle();

        Bitmap bitmap = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        BatteryWidget.draw(new Canvas(bitmap), Typeface.DEFAULT, 0, 0, 400);
        // the level fills the body from x 20 to 340 up to half; the text sits in its middle
        assertEquals(Color.RED, bitmap.getPixel(30, 66));
        // (170, 40) lies inside the filled half: half of the 320-pixel body that starts at x 20
        // reaches x 180.
        assertEquals(Color.RED, bitmap.getPixel(170, 40));
        // A clear 0x80 bit means alpha below 128, so at (250, 40), past x 180, the unfilled part
        // is mostly transparent.
        assertEquals(0, Color.alpha(bitmap.getPixel(250, 40)) & 0x80);
    }
}
