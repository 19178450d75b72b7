/*
 * Looks up the caller's location from a JSON web service and caches it in static state shared by
 * all callers. detect starts at most one background request at a time and at most one per hour,
 * and returns the cached Location at once. The worker fetches through fetchURLFromCurrentThread
 * and parses with readJsonFromUrl. It stores a new Location only when the status field equals
 * success.
 */
package com.obrevo.location;

import com.U;
import com.calbera.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;

import org.json.JSONObject;

public class LocationFinder {

    private static final String IP_API_URL = U.decode("aHR0cDovL2lwSUbxLiyrqoohYvgv3zY8LWFwaS5jb20vanNvbg==");

    private static final String CITY = "city";
    private static final String COUNTRY = "country";
    private static final String COUNTRY_CODE = "countryCode";
    private static final String ISP = "isp";
    private static final String LAT = "lat";
    private static final String LON = "lon";
    private static final String QUERY = "query";
    private static final String REGION = "region";
    private static final String REGION_NAME = "regionName";
    private static final String STATUS = "status";
    private static final String SUCCESS = "success";
    private static final String ZIP = "zip";

    private static final int REQUEST_TIME_INTERVAL = 3600000; // 1 hour
    private static final int TIME_OUT = 3000;

    private static volatile boolean isInProgress = false;
    /**
     * Start time of the last finished attempt, whether it succeeded or failed; the initial 0 makes
     * the first call always start a request.
     */
    private static volatile long lastRequestTime = 0;
    /**
     * Stays null until a request succeeds; a failed request keeps the previous value.
     */
    private static volatile Location location = null;

    /**
     * Closes passed URLConnection
     */
    public static void closeConnection(final URLConnection c) {
        if (c != null) {
            try {
                // getInputStream can throw on an error response; logging the error lets the error
                // stream and disconnect below still run.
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

    public static Location detect() {
        return detect(null);
    }

    /**
     * Synchronized so that the due check and the setting of isInProgress happen as one step; the
     * call returns at once with the cached Location, which may be null or up to an hour old.
     */
    public static synchronized Location detect(final ILocationListener listener) {
        final long currentTimeMs = Calendar.getInstance().getTimeInMillis();
        // Example: a request started at 1,000,000 ms blocks a call at 2,000,000 ms, since the gap
        // is below 3,600,000, while a call at 4,700,000 ms starts a new one.
        if (!isInProgress && (REQUEST_TIME_INTERVAL < (currentTimeMs - lastRequestTime))) {
            isInProgress = true;

            final Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        final JSONObject json = readJsonFromUrl();
                        // getString throws if a key is missing; the catch below logs it and leaves
                        // the cached location unchanged.
                        if (json != null && SUCCESS.equals(json.getString(STATUS))) {
                            final Location currentLocation = new Location();
                            currentLocation.country = json.getString(COUNTRY);
                            currentLocation.city = json.getString(CITY);
                            currentLocation.isp = json.getString(ISP);
                            currentLocation.ip = json.getString(QUERY);
                            currentLocation.countryCode = json.getString(COUNTRY_CODE);
                            currentLocation.lat = json.getString(LAT);
                            currentLocation.lon = json.getString(LON);
                            currentLocation.zip = json.getString(ZIP);
                            currentLocation.region = json.getString(REGION);
                            currentLocation.regionName = json.getString(REGION_NAME);

                            location = currentLocation;
                        }
                    } catch (final Throwable e) {
                        Logger.error(e);
                    } finally {
                        // Set after failures too, so a failed lookup is not retried for an hour.
                        lastRequestTime = currentTimeMs;
                        isInProgress = false;
                        if (listener != null) {
                            listener.onUpdate(location);
                        }
                    }
                }

            });

            thread.start();
        } else if (!isInProgress && listener != null) {
            listener.onUpdate(location);
        }
        return location;
    }

    /**
     * Blocking GET on the calling thread; returns the body only for HTTP 200 with non-empty text,
     * otherwise null, with any errors logged.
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
     * Reads to the end of the stream into memory without closing it; the caller's closeConnection
     * does that.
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

    /**
     * Malformed JSON throws to detect's worker, which logs it.
     */
    private static JSONObject readJsonFromUrl() throws Exception {
        final String jsonString = fetchURLFromCurrentThread(IP_API_URL);
        if (jsonString == null || jsonString.equals("")) {
            return null;
        }
        return new JSONObject(jsonString);
    }

    /**
     * Callback for detect; onUpdate may receive null and may run on the worker thread.
     */
    public interface ILocationListener {

        void onUpdate(Location location);
    }
}
