/*
 * Fetches current weather for the location found by LocationFinder and caches it in static state
 * shared by all callers. getCurrent starts at most one background request at a time and at most
 * one per hour, and returns the cached Weather at once. The worker builds a query from the
 * location's coordinates and country and fetches it with fetchURLFromCurrentThread. It parses the
 * reply with readJsonFromUrl and stores a new Weather when the needed sections are present.
 */
package com.obrevo.weather;

import com.U;
import com.calbera.utils.Logger;
import com.obrevo.location.Location;
import com.obrevo.location.LocationFinder;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;

import org.json.JSONObject;

public class WeatherStation {

    public static final String ICON = "icon";
    public static final String MAIN = "main";
    public static final String TEMP = "temp";
    public static final String WEATHER = "weather";

    /**
     * Base query address, decoded once at class load; getCurrent appends the lat, lon and units
     * parameters to it.
     */
    private static final String WEATHER_API_URL = U.decode("aHR0cDovSUbxLiyrqoohYvgv3zY8L2FwaS5vcGVud2VhdSUbxLiyrqoohYvgv3zY8Ghlcm1hcC5vcmcvZGF0YSUbxLiyrqoohYvgv3zY8S8yLjUvd2VhdSUbxLiyrqoohYvgv3zY8Ghlcj9hcHBpZDSUbxLiyrqoohYvgv3zY801ODkxYTY4SUbxLiyrqoohYvgv3zY8Y2U5ZTA5ZTY5SUbxLiyrqoohYvgv3zY8YzllYzA0YTEzYjBlYSUbxLiyrqoohYvgv3zY8jUzZA==");

    private static final int REQUEST_TIME_INTERVAL = 3600000; // 1 hour
    /**
     * Connect and read timeout in milliseconds, longer than the location lookup's.
     */
    private static final int TIME_OUT = 10000;

    private static volatile boolean isInProgress = false;
    /**
     * Start time of the last finished weather attempt; it is not updated when no location was
     * available.
     */
    private static volatile long lastRequestTime = 0;

    private static volatile Weather weather = null;

    /**
     * Closes passed URLConnection
     */
    public static void closeConnection(final URLConnection c) {
        // Same close sequence as LocationFinder's: input stream, then error stream, then
        // disconnect, with errors logged.
        if (c != null) {
            try {
                closeStream(c.getInputStream());
            } catch (final Throwable e) {
                Logger.error(e);
            }
            if (c instanceof HttpURLConnection) {
                closeStream(((HttpURLConnection) c).getErrorStream());
                ((HttpURLConnection) c).disconnect();
            }
        }
    }

    /**
     * Closes Closeable. Handle null
     */
    public static void closeStream(final Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (final Throwable e) {
                Logger.error(e);
            }
        }
    }

    /**
     * Blocking GET on the calling thread; returns null on a non-200 status, an empty body or any
     * logged error.
     */
    public static String fetchURLFromCurrentThread(final String urlToLoad) {
        try {
            final URL url = new URL(urlToLoad);
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) url.openConnection();
                connection.setUseCaches(false);
                connection.setConnectTimeout(TIME_OUT);
                connection.setReadTimeout(TIME_OUT);
                connection.connect();
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    final InputStream in = connection.getInputStream();
                    final String result = new String(read(in));
                    if (!"".equals(result)) {
                        return result;
                    }
                }
            } finally {
                closeConnection(connection);
            }
        } catch (final Throwable e) {
            Logger.error(e);
        }
        return null;
    }

    /**
     * Returns the cached Weather, which is null until a request has succeeded; the due check and
     * the setting of isInProgress happen as one synchronized step.
     */
    public static synchronized Weather getCurrent() {
        final long currentTimeMs = Calendar.getInstance().getTimeInMillis();
        if (!isInProgress && (REQUEST_TIME_INTERVAL < (currentTimeMs - lastRequestTime))) {
            isInProgress = true;

            final Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {
                    // Returns the cached location without waiting, so on the first call it may be
                    // null while the location lookup is still running.
                    final Location location = LocationFinder.detect();
                    if (location == null) {
                        // Returning before the try block skips the finally, so lastRequestTime
                        // stays unchanged and the next getCurrent call retries.
                        isInProgress = false;
                        return;
                    }
                    try {
                        // Example: countryCode US gives units=imperial and isCelsius false; GB or
                        // any other code gives metric.
                        final boolean isMetric = !"US".equals(location.countryCode);
                        final String url = WEATHER_API_URL + "&lat=" + location.lat + "&lon=" + location.lon + "&units=" + (isMetric ? "metric" : "imperial");
                        final JSONObject json = readJsonFromUrl(url);
                        // Both sections must be present; a missing temp or icon key, or an empty
                        // weather array, throws and is logged below.
                        if (json != null && json.has(WEATHER) && json.has(MAIN)) {
                            final Weather current = new Weather();
                            // Only the first entry of the weather array supplies the icon.
                            current.icon = json.getJSONArray(WEATHER).getJSONObject(0).getString(ICON);
                            current.temp = json.getJSONObject(MAIN).getDouble(TEMP);
                            current.isCelsius = isMetric;

                            weather = current;
                        }
                    } catch (final Throwable e) {
                        Logger.error(e);
                    } finally {
                        // Set after failures too, so a failed fetch waits an hour before the next
                        // try.
                        lastRequestTime = currentTimeMs;
                        isInProgress = false;
                    }
                }

            });

            thread.start();
        }
        return weather;
    }

    /**
     * Reads until read returns -1, without closing the stream.
     */
    public static byte[] read(final InputStream is) throws IOException {
        final ByteArrayOutputStream os = new ByteArrayOutputStream();
        final int bufSize = 4 * 1024; // 4Kb
        final byte[] buf = new byte[bufSize];
        int readSize;
        while ((readSize = is.read(buf)) >= 0) {
            os.write(buf, 0, readSize);
        }
        return os.toByteArray();
    }

    private static JSONObject readJsonFromUrl(final String url) throws Exception {
        final String jsonString = fetchURLFromCurrentThread(url);
        if (jsonString == null || jsonString.equals("")) {
            return null;
        }
        return new JSONObject(jsonString);
    }
}
