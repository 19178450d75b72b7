/*
 * Draws an LED-style clock onto a Canvas: a background colour or wallpaper bitmap, the time,
 * optional seconds, AM/PM, date, weekday and weather. Settings live in static fields of App, which
 * the constructor and onSharedPreferenceChanged copy from the "DIGITAL_CLOCK_LED" preferences on
 * every change, reloading the wallpaper each time. Accelerometer readings set tiltX/tiltY, and
 * each drawClock call with parallax on eases offsetX/offsetY toward them to choose which slice of
 * the wallpaper is shown. State such as the parallax offsets and textShift moves once per
 * drawClock call, so easing and scrolling speed follow how often the caller draws. The static
 * formatDate and monthName are also used by SettingsFragment to list the date formats.
 */
package app.fenrelix;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import util.ErrorLogger;

import weather.WeatherInfo;
import weather.WeatherStore;

import com.obrevo.App;

import java.util.Calendar;

public class ClockRenderer implements SharedPreferences.OnSharedPreferenceChangeListener, SensorEventListener {

    /**
     * Target horizontal crop offset in pixels, set from the accelerometer and kept within
     * 0..tileWidth by onSensorChanged.
     */
    private int tiltX;

    /**
     * Target vertical crop offset; the starting -20 is replaced by tileHeight / 2 once a wallpaper
     * loads.
     */
    private int tiltY = -20;

    /**
     * Current horizontal crop offset, eased toward tiltX by updateOffsets; it becomes the left
     * edge of the wallpaper source rectangle.
     */
    private int offsetX;

    private int offsetY = -20;

    /**
     * One eighth of the wallpaper width once loaded. The source rectangle is always tileWidth
     * narrower than the bitmap, so the offset can slide it by 0..tileWidth pixels.
     */
    private int tileWidth = 100;

    private int tileHeight = 100;

    /**
     * Horizontal pixel shift added to every text x position; it only changes from zero while
     * scrolling is on.
     */
    private int textShift = 0;

    private Context context;

    private Typeface clockFont;

    private Typeface iconFont;


    /**
     * Loads both fonts from assets, applies the stored settings, then starts accelerometer updates
     * that drive the parallax targets.
     */
    public ClockRenderer(Context context) {
        this.context = context;

        clockFont = Typeface.createFromAsset(context.getAssets(), "myfont.ttf");
        iconFont = Typeface.createFromAsset(context.getAssets(), "weather-icons.ttf");

        SharedPreferences prefs = context.getSharedPreferences("DIGITAL_CLOCK_LED", Context.MODE_PRIVATE);
        prefs.registerOnSharedPreferenceChangeListener(this);
        // Passing a null key skips the background-colour branch, so a stored wallpaper choice is
        // loaded rather than cleared.
        onSharedPreferenceChanged(prefs, null); // Applies the stored preferences right away
        // Writes back the value just read; if the key was missing, this adds the current App
        // default, which can trigger the listener again.
        prefs.edit().putBoolean("fullhour", App.is24Hour).apply();

        // Registers for accelerometer updates
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // SENSOR_DELAY_GAME delivers frequent updates, so tilt targets track the device closely
        // between frames.
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);

    }

    /**
     * Renders one frame; any exception is caught and reported through ErrorLogger, leaving that
     * frame partly drawn.
     */
    public void drawClock(Canvas canvas) {
        Paint datePaint;
        Paint timePaint;
        Paint bottomPaint = null;

        String dateStr;
        String minuteStr;
        String secondStr;
        String timeStr;
        String ampm;
        String weekStr = "";
        try {
            int H = canvas.getHeight();
            int W = canvas.getWidth();
            canvas.save();
            canvas.drawColor(App.backgroundColor);

            if (App.wallpaper != null) {
                Rect source = new Rect(0, 0, App.wallpaper.getWidth(), App.wallpaper.getHeight());
                // Without parallax the whole bitmap is stretched over the full canvas.
                Rect target = new Rect(0, 0, W, H);

                if (App.parallax) {
                    updateOffsets();

                    // The window keeps the same size whatever the offsets, so tilting pans it
                    // without zooming. Example: 800x1600 bitmap, tile 100x200, offsets 30 and 100
                    // give source (30, 100, 730, 1500), a 700x1400 slice.
                    source = new Rect(
                            offsetX,
                            offsetY,
                            App.wallpaper.getWidth() - (tileWidth - offsetX),
                            App.wallpaper.getHeight() - (tileHeight - offsetY)
                    );

                    target = new Rect(0, 0, W, H);
                }

                canvas.drawBitmap(App.wallpaper, source, target, null);
            }

            datePaint = new Paint();
            timePaint = new Paint();
            bottomPaint = new Paint();
            datePaint.setTypeface(clockFont);
            timePaint.setTypeface(clockFont);
            bottomPaint.setTypeface(clockFont);

            Calendar now = Calendar.getInstance();

            int minute = now.get(Calendar.MINUTE);
            minuteStr = formatMinutes(minute);
            int second = now.get(Calendar.SECOND);
            secondStr = formatSeconds(second);
            int day = now.get(Calendar.DATE);
            // Calendar.MONTH counts from 0, so 1 is added to give 1..12 as monthName and
            // formatDate expect.
            int month = now.get(Calendar.MONTH) + 1;
            int year = now.get(Calendar.YEAR);
            String monthStr = monthName(context, month);
            dateStr = formatDate(App.dateFormat, day, month, year, monthStr);
            ampm = now.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM";
            int hour = now.get(App.is24Hour ? Calendar.HOUR_OF_DAY : Calendar.HOUR);
            // Calendar.HOUR reports noon and midnight as 0. Both show as 12.
            if (!App.is24Hour && hour == 0) hour = 12;
            String hourStr = formatHour(hour);

            // Starts from the shorter canvas side, then shrinks below until the time fits.
            int fontSize = Math.min(W, H);
            int maxWidth = W;
            // In landscape with date or weekday shown, the time is limited to about half the
            // width; W 1900 gives maxWidth 1000.
            if (W > H && (App.showDate || App.showDay)) maxWidth = (int) (W / 1.9);

            timePaint.setTextSize(fontSize);
            datePaint.setTextSize(fontSize / 4f);

            // Shrinks the text until the time and its suffix fit the available width
            while (timePaint.measureText("00:00") + (App.showSeconds || !App.is24Hour ? datePaint.measureText("AM") + 50 : 0) + 50 > maxWidth) {
                fontSize = (int) (fontSize * 0.95f);
                timePaint.setTextSize(fontSize);
                datePaint.setTextSize(fontSize / 4f);
            }
            // The user's size choice scales the fitted size down; any other value keeps it. A
            // fitted 400 becomes 307 for Medium, 222 for Small and 160 for Tiny.
            switch (App.clockSize) {
                case "Medium":
                    fontSize = (int) (fontSize / 1.3f);
                    break;
                case "Small":
                    fontSize = (int) (fontSize / 1.8f);
                    break;
                case "Tiny":
                    fontSize = (int) (fontSize / 2.5f);
                    break;
            }

            timeStr = hourStr + ":" + minuteStr;

            if (App.showDay) weekStr = weekdayName(now);

            int timeSize = fontSize;

            timePaint.setTextSize(timeSize);
            timePaint.setTextAlign(Paint.Align.CENTER);
            timePaint.setColor(App.clockColor);
            datePaint.setTextSize(timeSize / 4f);
            datePaint.setTextAlign(Paint.Align.LEFT);

            datePaint.setColor(App.clockColor);


            bottomPaint.setTextSize(timeSize / 4f);
            bottomPaint.setTextAlign(Paint.Align.CENTER);

            bottomPaint.setColor(App.clockColor);

            if (App.useGlowEffect) {
                // Zero-offset shadows in the clock colour draw a halo around the text; the time's
                // radius is twice that of the smaller texts.
                timePaint.setShadowLayer(12f, 0f, 0f, App.clockColor);
                datePaint.setShadowLayer(6f, 0f, 0f, App.clockColor);
                bottomPaint.setShadowLayer(6f, 0f, 0f, App.clockColor);
            }

            // The time's baseline sits half a timeSize below startY, so the digits straddle this
            // line.
            float startY = H / 2f;

            // Only portrait honours the Top and Bottom positions; landscape always centres
            // vertically.
            if (W < H) {
                if ("Top".equals(App.clockPosition))
                    startY = timeSize + 180;
                else if ("Bottom".equals(App.clockPosition))
                    startY = H - timeSize * 2;
            }

            // Moves the centred time 50 pixels left when a suffix (seconds or AM/PM) follows it.
            float startX = W / 2f - (App.showSeconds || !App.is24Hour ? 50 : 0) + textShift;

            canvas.drawText(timeStr, startX, startY + timeSize / 2f, timePaint);
            if (!App.is24Hour) {
                // Places the suffix at the time's right edge as if it were centred at W / 2, which
                // leaves a 50-pixel gap after the shifted time. Example: W 1080 and a 600-wide
                // time put the suffix at 840.
                startX = timePaint.measureText(timeStr) / 2 + W / 2f;
                // AM/PM uses startY as baseline, so it sits high beside the digits, while seconds
                // share the time's baseline.
                canvas.drawText(ampm, startX + textShift, startY, datePaint);
            }

            if (App.showSeconds) {
                startX = timePaint.measureText(timeStr) / 2 + W / 2f;
                canvas.drawText(secondStr, startX + textShift, startY + timeSize / 2f, datePaint);
            }
            if (App.showDate)
                canvas.drawText(dateStr, W / 2f + textShift, timeSize + startY, bottomPaint);
            if (App.showDay)
                canvas.drawText(weekStr, W / 2f + textShift, startY - timeSize / 2f, bottomPaint);

            // Scrolls the text to the left and wraps it around once it leaves the screen
            if (App.scrollText) {
                // Approximate width of the time block; the shift is decremented before the test.
                // Example: W 1080 and w 700 wrap the shift to 930 once it drops below -700.
                int w = (int) (timePaint.measureText("00:00") + datePaint.measureText("AM") + 150);
                if ((textShift -= 2) + w < 0) textShift = W - 150;
            } else textShift = 0;

            // In landscape, weather is drawn only when the date or weekday is on.
            if (W < H || App.showDate || App.showDay) {
                // For Top, the weather is placed three timeSizes below startY; otherwise startY is
                // passed and drawWeather in portrait lifts it by fontSize.
                if (App.showWeather) drawWeather(canvas, fontSize, "Top".equals(App.clockPosition) ? (int) startY + timeSize * 3 : (int) startY, W, H);
            }

            canvas.restore();
        } catch (Throwable error) {
            ErrorLogger.report(error);
        }
    }

    /**
     * Codes "1".."10" pick fixed layouts with no zero padding; any other code, including "11",
     * uses the full month name. Example: code "9" with day 5 and month 3 gives "5.3." followed by
     * the year.
     */
    public static String formatDate(String fmt, int date, int mon, int year, String monthAbr) {
        String dateString = "";

        switch (fmt) {
            case "1":
                dateString = date + "/" + mon + "/" + year;
                break;
            case "2":
                dateString = mon + "/" + date + "/" + year;
                break;
            case "3":
                dateString = year + "/" + mon + "/" + date;
                break;
            case "4":
                // firstThree cuts the month name to its first three characters, keeping shorter
                // names whole.
                dateString = date + "-" + firstThree(monthAbr) + "-" + year;
                break;
            case "5":
                dateString = firstThree(monthAbr) + "-" + date + "-" + year;
                break;
            case "6":
                dateString = date + "-" + mon + "-" + year;
                break;
            case "7":
                dateString = mon + "-" + date + "-" + year;
                break;
            case "8":
                dateString = year + "-" + mon + "-" + date;
                break;
            case "9":
                dateString = date + "." + mon + "." + year;
                break;
            case "10":
                dateString = mon + "." + date + "." + year;
                break;
            default:
                dateString = date + "-" + monthAbr + "-" + year;
        }

        return dateString;
    }

    /**
     * Unlike drawClock, pads the hour and minute to two digits and always appends AM or PM, even
     * in 24-hour mode.
     */
    public static String formatTime() {
        Calendar now = Calendar.getInstance();

        String minuteStr, hourStr;
        int minute = now.get(Calendar.MINUTE);
        if (minute < 10) {
            minuteStr = "0" + minute;
        } else minuteStr = minute + "";

        String ampm = now.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM";

        int hour = now.get(App.is24Hour ? Calendar.HOUR_OF_DAY : Calendar.HOUR);
        if (!App.is24Hour && hour == 0) hour = 12;

        if (hour < 10) {
            hourStr = "0" + hour;
        } else hourStr = hour + "";

        return hourStr + ":" + minuteStr + " " + ampm;
    }

    /**
     * Maps each DAY_OF_WEEK value to a string resource; any other value gives an empty string.
     */
    private String weekdayName(Calendar now) {
        String weekStr = "";

        switch (now.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.SUNDAY:
                weekStr = context.getString(2131886095);
                break;
            case Calendar.MONDAY:
                weekStr = context.getString(2131886090);
                break;
            case Calendar.TUESDAY:
                weekStr = context.getString(2131886097);
                break;
            case Calendar.WEDNESDAY:
                weekStr = context.getString(2131886098);
                break;
            case Calendar.THURSDAY:
                weekStr = context.getString(2131886096);
                break;
            case Calendar.FRIDAY:
                weekStr = context.getString(2131886084);
                break;
            case Calendar.SATURDAY:
                weekStr = context.getString(2131886093);
                break;
        }

        return weekStr;
    }

    /**
     * Draws nothing without stored weather. Landscape puts it at x 50, y fontSize/2. Portrait
     * centres it fontSize above startY.
     */
    private void drawWeather(Canvas canvas, int fontSize, int startY, int W, int H) {
        WeatherInfo weather = WeatherStore.getCurrent();
        if (weather != null) {
            try {
                String descriptionStr;
                final Paint paintIcon = new Paint();
                paintIcon.setTypeface(iconFont);
                paintIcon.setTextSize(fontSize / 1.4f);
                paintIcon.setColor(App.clockColor);

                final Paint paintSymbol = new Paint();
                paintSymbol.setTextSize(fontSize / 4f);
                paintSymbol.setColor(App.clockColor);

                // The unit letter is followed by a string resource appended after it.
                String symbolStr = (weather.celsius ? " C" : " F") + context.getString(2131886281);
                long temperature = Math.round(weather.temperature);
                // Positive values get a "+", while zero and negatives don't; 21.6 becomes " +22"
                // and -0.4 rounds to " 0".
                String tempStr = " " + (temperature > 0 ? "+" : "") + temperature + symbolStr;
                int tempWidth = (int) paintSymbol.measureText(tempStr);
                // The description is text drawn in the icon font; an unknown icon code gives an
                // empty string of width 0.
                descriptionStr = weatherDescription(weather.icon);
                int descriptionWidth = (int) paintIcon.measureText(descriptionStr);
                int weatherWidth = tempWidth + descriptionWidth;

                int weatherStartY = startY;
                int weatherStartX = 50;

                if(W > H){
                    weatherStartY = fontSize/2;
                } else{
                    weatherStartY -= fontSize;
                    // Centres icon and temperature together; W 1080 and a combined width of 300
                    // start at x 390.
                    weatherStartX = W / 2 - weatherWidth / 2;
                }

                canvas.drawText(descriptionStr, weatherStartX, weatherStartY, paintIcon);
                canvas.drawText(tempStr, weatherStartX + descriptionWidth, weatherStartY, paintSymbol);
            } catch (Throwable error) {
                ErrorLogger.report(error);
            }
        }
    }

    // Moves a quarter of the way towards the target, ignoring differences below 5
    private float smoothDelta(float current, float target) {
        if (Math.abs(current - target) < 5.0f) {
            return 0;
        } else {
            // Example: current 20 and target 60 return 10.
            float delta = target - current;
            delta /= 4.0f;
            return delta;

        }
    }

    /**
     * Words shorter than three characters are returned unchanged.
     */
    private static String firstThree(String word) {
        if (word.length() >= 3) {
            word = word.substring(0, 3);
        }
        return word;
    }
    private String weatherDescription(String icon) {
        // Several codes share one string; unmatched codes return an empty string.
        return switch (icon) {
            case "01d" -> context.getString(2131886631);
            case "01n" -> context.getString(2131886626);
            case "02d" -> context.getString(2131886632);
            case "02n" -> context.getString(2131886627);
            case "03d", "03n", "04d", "04n" -> context.getString(2131886624);
            case "09d", "09n" -> context.getString(2131886629);
            case "10d" -> context.getString(2131886633);
            case "10n" -> context.getString(2131886628);
            case "11d", "11n" -> context.getString(2131886634);
            case "13d", "13n" -> context.getString(2131886630);
            case "50d", "50n" -> context.getString(2131886625);
            default -> "";
        };
    }

    private void updateOffsets() {
        float smoothDeltaX = smoothDelta(offsetX, tiltX);
        float smoothDeltaY = smoothDelta(offsetY, tiltY);

        // Adding a float to an int truncates toward zero, and smoothDelta stops under a gap of 5,
        // so offsets can settle up to 4 pixels from the target. Example: offset 50, target 57
        // gives a delta of 1.75 and a new offset of 51.
        offsetX += smoothDeltaX;
        offsetY += smoothDeltaY;
    }

    /**
     * Takes a month numbered 1..12; anything else gives an empty string.
     */
    public static String monthName(Context c, int month) {
        String name = "";
        switch (month) {
            case 1:
                name = c.getString(2131886085);
                break;
            case 2:
                name = c.getString(2131886083);
                break;
            case 3:
                name = c.getString(2131886088);
                break;
            case 4:
                name = c.getString(2131886080);
                break;
            case 5:
                name = c.getString(2131886089);
                break;
            case 6:
                name = c.getString(2131886087);
                break;
            case 7:
                name = c.getString(2131886086);
                break;
            case 8:
                name = c.getString(2131886081);
                break;
            case 9:
                name = c.getString(2131886094);
                break;
            case 10:
                name = c.getString(2131886092);
                break;
            case 11:
                name = c.getString(2131886091);
                break;
            case 12:
                name = c.getString(2131886082);
                break;
        }
        return name;
    }

    // Puts a space before the 1 of hours ending in 1
    private static String formatHour(int hour) {
        // Returned directly because replace would also give 11 a leading space (" 1 1"). Hours are
        // not zero-padded: 21 becomes "2 1", 1 becomes " 1", and 10 is unchanged.
        if (hour == 11) return "1 1";
        String hoursStr = hour + "";
        if (hoursStr.endsWith("1")) {
            hoursStr = hoursStr.replace("1", " 1");
        }
        return hoursStr;
    }

    /**
     * Zero-pads first; only values ending in 1 get spaces, so "01" becomes "0 1", "31" becomes "3
     * 1", and "10" or "15" are unchanged.
     */
    private static String formatMinutes(int minute) {
        if (minute == 11) return "1 1";
        String minutesStr;

        if (minute < 10) {
            minutesStr = "0" + minute;
        } else minutesStr = minute + "";

        if (minutesStr.endsWith("1")) {
            minutesStr = minutesStr.replace("1", " 1");
        }
        return minutesStr;
    }

    /**
     * Unlike minutes, spaces any 1 anywhere: "10" becomes " 10", "15" becomes " 15", and "01"
     * becomes "0 1".
     */
    private static String formatSeconds(int second) {
        if (second == 11) return " 1 1";
        String secondsStr;

        if (second < 10) {
            secondsStr = "0" + second;
        } else secondsStr = second + "";

        if (secondsStr.contains("1")) {
            secondsStr = secondsStr.replace("1", " 1");
        }
        return secondsStr;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0] * 2;
        float y = event.values[1] * 2;

        tiltX = (int) (tileWidth / 2.0f - x * 5.0f);
        tiltY = (int) (tileHeight / 2.0f + y * 5.0f);

        tiltX = Math.min(tileWidth, tiltX);
        tiltY = Math.min(tileHeight, tiltY);

        tiltX = Math.max(0, tiltX);
        tiltY = Math.max(0, tiltY);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        App.clockColor = sp.getInt("clockColor", App.clockColor);
        App.clockSize = sp.getString("Clocksize", App.clockSize);
        App.clockPosition = sp.getString("Clockposition", App.clockPosition);
        App.talkingClock = sp.getBoolean("talkingClock", App.talkingClock);
        App.is24Hour = sp.getBoolean("fullhour", App.is24Hour);
        App.showSeconds = sp.getBoolean("sec", App.showSeconds);
        App.dateFormat = sp.getString("Datesize", App.dateFormat);
        App.showDate = sp.getBoolean("showdatekey", App.showDate);
        App.showWeather = sp.getBoolean("showweather", App.showWeather);
        App.showDay = sp.getBoolean("showdaykey", App.showDay);
        App.useGlowEffect = sp.getBoolean("useGlowEffect", App.useGlowEffect);
        App.scrollText = sp.getBoolean("headlinekey", App.scrollText);
        App.parallax = sp.getBoolean("parkey", App.parallax);
        App.smartPanelEnabled = sp.getBoolean("smartPanelKey", App.smartPanelEnabled);

        App.backgroundColor = sp.getInt("backgroundColor", App.backgroundColor);

        // Choosing a background colour clears the wallpaper choice; writing "wallkey" calls this
        // listener again.
        if ("backgroundColor".equals(key)) {
            sp.edit().putString("wallkey", "none").apply();
            App.wallpaper = null;
        }

        // Runs on every change, so the bitmap is decoded again even when an unrelated key changed.
        loadWallpaper(sp.getString("wallkey", null));
    }

    private void loadWallpaper(String key) {
        if (key == null) {
            App.wallpaper = null;
            return;
        }
        if ("none".equals(key)) {
            App.wallpaper = null;
            return;
        }

        try {
            // Looks up the drawable named "wallpaper" plus the key. Any exception from here on is
            // reported, and tile sizes and offsets keep their previous values.
            int id = context.getResources().getIdentifier("wallpaper" + key, "drawable", context.getPackageName());
            App.wallpaper = BitmapFactory.decodeResource(context.getResources(), id);

            tileWidth = App.wallpaper.getWidth() / 8;
            tileHeight = App.wallpaper.getHeight() / 8;

            // Target and current offsets both start at the tile centre, so a new wallpaper shows
            // centred with no easing.
            tiltX = offsetX = tileWidth / 2;
            tiltY = offsetY = tileHeight / 2;

        } catch (Throwable error) {
            ErrorLogger.report(error);
        }
    }

}
