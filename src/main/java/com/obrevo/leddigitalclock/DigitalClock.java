/*
 * Draws an LED-style clock face onto a Canvas: the time, optional AM/PM, seconds, date, weekday
 * and weather, over a background color or a bitmap wallpaper. Settings come from a private
 * SharedPreferences file and are copied into static fields on App, which draw() reads on every
 * frame. The accelerometer moves a target offset for the wallpaper, and each draw() eases the
 * visible window toward that target to give a parallax effect. An optional scrolling mode shifts
 * every text item left by a shared offset that persists between frames. The owner builds one
 * instance, calls draw() for each frame and calls release() when done.
 */
package com.obrevo.leddigitalclock;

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

import com.calbera.utils.Logger;
import com.obrevo.App;
import com.obrevo.weather.Weather;
import com.obrevo.weather.WeatherStation;

import java.util.Calendar;

/**
 * Works both as the accelerometer listener and as the preference listener, so a settings change
 * takes effect from the next frame with no extra call.
 */
public class DigitalClock implements SensorEventListener, SharedPreferences.OnSharedPreferenceChangeListener {

    public static final String NONE = "none";
    public static final String AM = "AM";
    public static final String PM = "PM";
    /**
     * Used as the dead zone in pixels for easing the wallpaper, and also as the scale from
     * accelerometer reading to target offset.
     */
    private static final float PARALAX_DELTA = 5;
    private static final int MARGIN = 50;
    private Context context;
    private Typeface typeface;
    private Typeface weatherTypeface;

    /**
     * t-prefixed values are the wallpaper offsets the sensor asks for, and c-prefixed values are
     * the offsets currently drawn; each stays within 0 to the max offset.
     */
    private int tBgX, tBgY = -20, cBgX, cBgY = -20;
    /**
     * Replaced with one eighth of the wallpaper's size whenever a wallpaper loads.
     */
    private int maxXOffset = 100;
    private int maxYOffset = 100;

    /**
     * Horizontal scroll offset applied to every text item; it keeps its value between frames.
     */
    private int headlineX = 0;

    public DigitalClock(Context context) {
        this.context = context;
        typeface = Typeface.createFromAsset(context.getAssets(), "myfont.ttf");
        weatherTypeface = Typeface.createFromAsset(context.getAssets(), "weather-icons.ttf");

        SharedPreferences preferences = context.getSharedPreferences("DIGITAL_CLOCK_LED", Context.MODE_PRIVATE);
        preferences.registerOnSharedPreferenceChangeListener(this);
        // Passing a null key loads every setting and the wallpaper once without clearing the
        // wallpaper, because only the "backgroundColor" key clears it.
        onSharedPreferenceChanged(preferences, null);
        preferences.edit().putBoolean("fullhour", App.isFull).apply();

        SensorManager sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        // Readings arrive at game rate until release() unregisters this listener.
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
    }

    /**
     * Stops the accelerometer updates; an owner that drops this clock calls it first.
     */
    public void release() {
        ((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).unregisterListener(this);
    }

    /**
     * Fills the background, sizes the font to fit the canvas, then places each enabled text item
     * relative to the center point (x, y). Any Throwable is caught and logged, so a bad frame does
     * not reach the caller.
     */
    public void draw(Canvas canvas) {
        try {
            int h = canvas.getHeight();
            int w = canvas.getWidth();

            canvas.save();
            canvas.drawColor(App.backgroundColor);

            if (App.background != null) {
                Rect src = new Rect(0, 0, App.background.getWidth(), App.background.getHeight());
                Rect dest = new Rect(0, 0, w, h);

                // The source rectangle always spans the bitmap size minus the max offset and
                // slides with the current offset. For example, an 800-wide bitmap has a max offset
                // of 100, and at cBgX 50 it samples columns 50 to 750.
                if (App.isParallax) {
                    meetCoords();
                    src = new Rect(cBgX, cBgY, App.background.getWidth() - (maxXOffset - cBgX), App.background.getHeight() - (maxYOffset - cBgY));
                    dest = new Rect(0, 0, w, h);
                }
                canvas.drawBitmap(App.background, src, dest, null);
            }

            Paint paint = new Paint();
            Paint ampmPaint = new Paint();
            Paint datePaint = new Paint();

            paint.setTypeface(typeface);
            ampmPaint.setTypeface(typeface);
            datePaint.setTypeface(typeface);

            Calendar c = Calendar.getInstance();
            String m = normalizeMinutes(c.get(Calendar.MINUTE));
            String s = normalizeSeconds(c.get(Calendar.SECOND));
            int day = c.get(Calendar.DATE);
            // Calendar.MONTH counts from zero, so one is added to get 1 to 12 for monthToString
            // and formatDate.
            int month = c.get(Calendar.MONTH) + 1;
            int year = c.get(Calendar.YEAR);
            String monthName = monthToString(context, month);
            String dt = formatDate(App.dateFormat, day, month, year, monthName);

            String ap = c.get(Calendar.AM_PM) == Calendar.AM ? AM : PM;
            int hour = c.get(App.isFull ? Calendar.HOUR_OF_DAY : Calendar.HOUR);
            // Calendar.HOUR reports 0 at noon and at midnight, and both show as 12.
            if (!App.isFull && hour == 0) hour = 12;
            String hours = normalizeHours(hour);

            // The font starts at the canvas's shorter side and shrinks by 5% per pass until the
            // sample "00:00" plus a margin fits. The AM/PM width and a second margin are also
            // counted unless the clock is 24-hour with seconds hidden.
            int fontSize = Math.min(w, h);
            // in landscape with date or day shown, the clock gets only part of the width
            int maxWidth = w;
            if (w > h && (App.isShowDate || App.isShowDay)) {
                // For example, a 1900-wide canvas leaves 1000 pixels for the clock.
                maxWidth = (int)(w / 1.9);
            }

            paint.setTextSize(fontSize);
            ampmPaint.setTextSize(fontSize / 4f);
            while (paint.measureText("00:00") + (!App.isShowSec && App.isFull ? 0 : ampmPaint.measureText(AM) + MARGIN) + MARGIN > maxWidth) {
                fontSize = (int)(fontSize * 0.95f);
                paint.setTextSize(fontSize);
                ampmPaint.setTextSize(fontSize / 4f);
            }
            // The size setting only scales down from the size that fits, and any other value keeps
            // the full fitted size.
            switch (App.clockSize) {
                case "Medium":
                    fontSize = (int)(fontSize / 1.3f);
                    break;
                case "Small":
                    fontSize = (int)(fontSize / 1.8f);
                    break;
                case "Tiny":
                    fontSize = (int)(fontSize / 2.5f);
                    break;
            }
            String time = hours + ":" + m;
            String dayOfWeek = App.isShowDay ? getDayOfWeek(c) : "";

            paint.setTextSize(fontSize);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setColor(App.clockColor);
            ampmPaint.setTextSize(fontSize / 4f);
            ampmPaint.setTextAlign(Paint.Align.LEFT);
            ampmPaint.setColor(App.clockColor);

            datePaint.setTextSize(fontSize / 4f);
            datePaint.setTextAlign(Paint.Align.CENTER);
            datePaint.setColor(App.clockColor);

            if (App.isGlow) {
                paint.setShadowLayer(12, 0, 0, App.clockColor);
                ampmPaint.setShadowLayer(6, 0, 0, App.clockColor);
                datePaint.setShadowLayer(6, 0, 0, App.clockColor);
            }
            float x = w / 2f;
            float y = h / 2f;

            // The Top and Bottom positions apply only in portrait; in landscape the clock stays
            // vertically centered.
            if (w < h) {
                if ("Top".equals(App.clockPosition)) {
                    y = fontSize + 30 + 150;
                }
                else if ("Bottom".equals(App.clockPosition)) {
                    y = h - 2 * fontSize;
                }
            }

            // The time is nudged left by one margin whenever a side column exists, which leaves
            // room for AM/PM or the seconds at its right edge.
            canvas.drawText(time, x - (!App.isShowSec && App.isFull ? 0 : MARGIN) + headlineX, y + fontSize / 2f, paint);
            if (!App.isFull) {
                // AM/PM sits at baseline y and the seconds sit at baseline y + fontSize/2, both
                // starting at the time's right edge, so they stack in one small column.
                canvas.drawText(ap, x + paint.measureText(time) / 2f + headlineX, y, ampmPaint);
            }
            if (App.isShowSec) {
                canvas.drawText(s, x + paint.measureText(time) / 2f + headlineX, y + fontSize / 2f, ampmPaint);
            }
            if (App.isShowDate) {
                canvas.drawText(dt, x + headlineX, y + fontSize, datePaint);
            }
            if (App.isShowDay) {
                canvas.drawText(dayOfWeek, x + headlineX, y - fontSize / 2f, datePaint);
            }

            // Each frame moves the block 2 pixels left. When its right end passes x = 0 it
            // restarts at w - 150, and turning the mode off resets it to the center.
            if (App.isHeadline) {
                int blockWidth = (int)(paint.measureText("00:00") + ampmPaint.measureText(AM) + MARGIN * 3);
                headlineX -= 2;
                if (headlineX + blockWidth < 0) {
                    headlineX = w - MARGIN * 3;
                }
            } else {
                headlineX = 0;
            }

            if ((App.isShowDate || App.isShowDay || w < h) && App.isShowWeather) {
                // With the clock at Top, the weather line is given a y three font heights lower,
                // below the clock block.
                drawWeather(canvas, fontSize, "Top".equals(App.clockPosition) ? (int)y + fontSize * 3 : (int)y, w, h);
            }
            canvas.restore();
        } catch (Throwable e) {
            Logger.error(e);
        }

    }

    /**
     * Does nothing until WeatherStation has a current reading. In landscape the icon and
     * temperature go at the top-left corner, and in portrait they are centered at y - fontSize.
     */
    private void drawWeather(Canvas canvas, int fontSize, int y, int w, int h) {
        Weather weather = WeatherStation.getCurrent();
        if (weather == null) {
            return;
        }
        try {
            Paint weatherPaint = new Paint();
            weatherPaint.setTypeface(weatherTypeface);
            weatherPaint.setTextSize(fontSize / 1.4f);
            weatherPaint.setColor(App.clockColor);
            Paint tempPaint = new Paint();
            tempPaint.setTextSize(fontSize / 4f);
            tempPaint.setColor(App.clockColor);

            String units = weather.isCelsius ? " C" : " F";
            units += context.getString(R.string.degree);
            long t = Math.round(weather.temp);
            // Only positive values get a plus sign. For example, 3.6 rounds to 4 and gives " +4 C"
            // followed by the degree string, while 0 gives " 0 C".
            String temp = " " + (t > 0 ? "+" : "") + t + units;
            int tempW = (int)tempPaint.measureText(temp);
            String weatherIcon = getWeatherIconString(weather.icon);
            int weatherIconW = (int)weatherPaint.measureText(weatherIcon);
            int weatherW = weatherIconW + tempW;

            int center = w / 2;
            int actualY = w > h ? fontSize / 2 : y - fontSize;
            int actualX = w > h ? MARGIN : (center - weatherW / 2);
            canvas.drawText(weatherIcon, actualX, actualY, weatherPaint);
            canvas.drawText(temp, actualX + weatherIconW, actualY, tempPaint);
        } catch (Throwable e) {
            Logger.error(e);
        }

    }

    /**
     * Fields are not zero-padded. For example, format "9" with day 5 and month 3 gives "5.3."
     * followed by the year, and any format outside "1" to "10" uses the full month name.
     */
    public static String formatDate(String format, int day, int month, int year, String monthName) {
        switch (format) {
            case "1":
                return day + "/" + month + "/" + year;
            case "2":
                return month + "/" + day + "/" + year;
            case "3":
                return year + "/" + month + "/" + day;
            case "4":
                return day + "-" + getShortMonth(monthName) + "-" + year;
            case "5":
                return getShortMonth(monthName) + "-" + day + "-" + year;
            case "6":
                return day + "-" + month + "-" + year;
            case "7":
                return month + "-" + day + "-" + year;
            case "8":
                return year + "-" + month + "-" + day;
            case "9":
                return day + "." + month + "." + year;
            case "10":
                return month + "." + day + "." + year;
        }
        return day + "-" + monthName + "-" + year;
    }

    /**
     * Names shorter than three characters are returned unchanged.
     */
    private static String getShortMonth(String m) {
        if (m.length() >= 3) return m.substring(0, 3);
        return m;
    }

    private String getDayOfWeek(Calendar c) {
        switch (c.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.SUNDAY:
                return context.getString(R.string.SUNDAY);
            case Calendar.MONDAY:
                return context.getString(R.string.MONDAY);
            case Calendar.TUESDAY:
                return context.getString(R.string.TUESDAY);
            case Calendar.WEDNESDAY:
                return context.getString(R.string.WEDNESDAY);
            case Calendar.THURSDAY:
                return context.getString(R.string.THURSDAY);
            case Calendar.FRIDAY:
                return context.getString(R.string.FRIDAY);
            case Calendar.SATURDAY:
                return context.getString(R.string.SATURDAY);
        }
        // Used when the weekday is none of the seven Calendar constants.
        return "";
    }

    /**
     * Pads hour and minute to two digits and always appends AM or PM, even in 24-hour mode, so
     * 0:05 in 24-hour mode gives "00:05 AM".
     */
    public static String getCurrentFullTime() {
        Calendar c = Calendar.getInstance();
        String m = c.get(Calendar.MINUTE) < 10 ? "0" + c.get(Calendar.MINUTE) : c.get(Calendar.MINUTE) + "";
        String ap = c.get(Calendar.AM_PM) == Calendar.AM ? AM : PM;
        int hour = c.get(App.isFull ? Calendar.HOUR_OF_DAY : Calendar.HOUR);
        if (!App.isFull && hour == 0) hour = 12;
        String hours = hour < 10 ? "0" + hour : hour + "";
        return hours + ":" + m + " " + ap;
    }

    /**
     * Pads to two digits, then inserts a space before every "1" when the last digit is 1, so 21
     * gives "2 1", 1 gives "0 1" and 10 stays "10". The special case for 11 returns "1 1" with no
     * leading space.
     */
    private static String normalizeMinutes(int minutes) {
        if (minutes == 11) {
            return "1 1";
        }
        String m = minutes < 10 ? "0" + minutes : minutes + "";
        if (m.endsWith("1")) m = m.replace("1", " 1");
        return m;
    }

    /**
     * Unlike minutes, any "1" triggers the replacement, so 10 gives " 10", 1 gives "0 1" and 11
     * gives " 1 1".
     */
    private static String normalizeSeconds(int seconds) {
        if (seconds == 11) {
            return " 1 1";
        }
        String s = seconds < 10 ? "0" + seconds : seconds + "";
        if (s.contains("1")) s = s.replace("1", " 1");
        return s;
    }

    /**
     * Hours are not padded, so 1 gives " 1", 21 gives "2 1", 10 stays "10" and 11 gives "1 1".
     */
    private static String normalizeHours(int hours) {
        if (hours == 11) {
            return "1 1";
        }
        String h = hours + "";
        if (h.endsWith("1")) h = h.replace("1", " 1");
        return h;
    }


    /**
     * Called once per frame in parallax mode, so the wallpaper eases toward the sensor target over
     * several frames.
     */
    private void meetCoords() {
        cBgX = (int)(cBgX + getInc(cBgX, tBgX));
        cBgY = (int)(cBgY + getInc(cBgY, tBgY));
    }

    /**
     * Closes a quarter of the remaining gap and stops once the gap is under 5 pixels. For example,
     * a current value of 50 with a target of 90 moves to 60, then to 67 after truncation to int.
     */
    private float getInc(float current, float to) {
        if (Math.abs(current - to) < PARALAX_DELTA) return 0;
        return (to - current) / 4;
    }

    /**
     * Returns an empty string for any month outside 1 to 12.
     */
    public static String monthToString(Context context, int month) {
        switch (month) {
            case 1:
                return context.getString(R.string.JANUARY);
            case 2:
                return context.getString(R.string.FEBRUARY);
            case 3:
                return context.getString(R.string.MARCH);
            case 4:
                return context.getString(R.string.APRIL);
            case 5:
                return context.getString(R.string.MAY);
            case 6:
                return context.getString(R.string.JUNE);
            case 7:
                return context.getString(R.string.JULY);
            case 8:
                return context.getString(R.string.AUGUST);
            case 9:
                return context.getString(R.string.SEPTEMBER);
            case 10:
                return context.getString(R.string.OCTOBER);
            case 11:
                return context.getString(R.string.NOVEMBER);
            case 12:
                return context.getString(R.string.DECEMBER);
        }
        return "";
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        App.clockColor = preferences.getInt("clockColor", App.clockColor);
        App.clockSize = preferences.getString("Clocksize", App.clockSize);
        App.clockPosition = preferences.getString("Clockposition", App.clockPosition);
        App.isTalkingTime = preferences.getBoolean("talkingClock", App.isTalkingTime);
        App.isFull = preferences.getBoolean("fullhour", App.isFull);
        App.isShowSec = preferences.getBoolean("sec", App.isShowSec);
        App.dateFormat = preferences.getString("Datesize", App.dateFormat);
        App.isShowDate = preferences.getBoolean("showdatekey", App.isShowDate);
        App.isShowWeather = preferences.getBoolean("showweather", App.isShowWeather);
        App.isShowDay = preferences.getBoolean("showdaykey", App.isShowDay);
        App.isGlow = preferences.getBoolean("useGlowEffect", App.isGlow);
        App.isHeadline = preferences.getBoolean("headlinekey", App.isHeadline);
        App.isParallax = preferences.getBoolean("parkey", App.isParallax);
        App.backgroundColor = preferences.getInt("backgroundColor", App.backgroundColor);

        // Picking a background color turns off the wallpaper by storing NONE, so the color is not
        // hidden under a bitmap.
        if ("backgroundColor".equals(key)) {
            preferences.edit().putString("wallkey", NONE).apply();
            App.background = null;
        }
        String wallpaper = preferences.getString("wallkey", null);
        setWallpaper(wallpaper);

    }

    /**
     * A null or NONE value clears the wallpaper. Any other value picks the drawable named
     * "wallpaper" plus that value, and failures are logged.
     */
    private void setWallpaper(String wallpaper) {
        if (wallpaper == null) {
            App.background = null;
            return;
        }
        if (NONE.equals(wallpaper)) {
            App.background = null;
            return;
        }
        try {
            String name = "wallpaper" + wallpaper;
            int i = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
            App.background = BitmapFactory.decodeResource(context.getResources(), i);
            // For example, an 800x1600 bitmap gives max offsets of 100 and 200, and both the
            // current and target offsets start centered at 50 and 100.
            maxXOffset = App.background.getWidth() / 8;
            maxYOffset = App.background.getHeight() / 8;
            cBgX = tBgX = maxXOffset / 2;
            cBgY = tBgY = maxYOffset / 2;
        } catch (Throwable e) {
            Logger.error(e);
        }

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The x reading is negated, so the wallpaper shifts against the tilt; both axes are
        // doubled before scaling.
        double x = -event.values[0] * 2;
        double y = event.values[1] * 2;

        // Centers the target and then clamps it to 0 through the max offset. For example, with a
        // max of 100 and a reading of 1, x is -2 and the target is 50 - 10 = 40.
        tBgX = (int)(maxXOffset / 2f + (float)x * PARALAX_DELTA);
        tBgY = (int)(maxYOffset / 2f + (float)y * PARALAX_DELTA);

        tBgX = Math.min(maxXOffset, tBgX);
        tBgY = Math.min(maxYOffset, tBgY);
        tBgX = Math.max(0, tBgX);
        tBgY = Math.max(0, tBgY);
    }

    /**
     * Maps each weather icon code to a glyph string drawn with the weather typeface, and any
     * unknown code gives an empty string, so only the temperature shows.
     */
    private String getWeatherIconString(String icon) {
        switch (icon) {
            case "01d":
                return context.getString(R.string.weather_sun);
            case "01n":
                return context.getString(R.string.weather_moon);
            case "02d":
                return context.getString(R.string.weather_sun_clouds);
            case "02n":
                return context.getString(R.string.weather_moon_clouds);
            case "03d":
            case "03n":
            case "04d":
            case "04n":
                return context.getString(R.string.weather_clouds);
            case "09d":
            case "09n":
                return context.getString(R.string.weather_shower_rain);
            case "10d":
                return context.getString(R.string.weather_sun_rain);
            case "10n":
                return context.getString(R.string.weather_moon_rain);
            case "11d":
            case "11n":
                return context.getString(R.string.weather_thunderstorm);
            case "13d":
            case "13n":
                return context.getString(R.string.weather_snow);
            case "50d":
            case "50n":
                return context.getString(R.string.weather_mist);

        }
        return "";

    }
}
