/*
 * Looks up the device's public IP location over HTTP on a background thread and hands a filled
 * ZLocation, or null, to a callback. detect starts the thread. readJsonFromUrl fetches the body
 * and parses it. fetchURLFromCurrentThread makes the blocking request, with read collecting the
 * bytes. closeConnection and closeStream then release the connection and ignore errors.
 */
package com.obrevo.location;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

public class ZLocationDetector {
	private static final String TAG = "ZLocationDetector";
	private static final String IP_API_URL = "http://ip-api.com/json";
	private static final String COUNTRY_CODE = "countryCode";
	private static final String COUNTRY = "country";
	private static final String IP = "query";
	private static final String ZIP = "zip";
	private static final String CITY = "city";
	private static final String ISP = "isp";
	private static final String LAT = "lat";
	private static final String LON = "lon";
	private static final String SUCCESS = "success";
	private static final String STATUS = "status";
	private static final String REGION = "region";
	private static final String REGION_NAME = "regionName";
	/**
	 * In milliseconds, applied separately to connecting and to reading.
	 */
	private static final int TIME_OUT = 10000;

	/**
	 * Returns at once, and the callback runs on the new worker thread, not on the caller's thread.
	 */
	public static void detect(final IZLocationResult callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject json = readJsonFromUrl(IP_API_URL);
					// A status other than success, or an empty body, yields null. A missing key
					// makes getString throw, which the catch below also turns into null.
					if (json != null && SUCCESS.equals(json.getString(STATUS))) {
						ZLocation loc = new ZLocation();
						loc.country = json.getString(COUNTRY);
						loc.city = json.getString(CITY);
						loc.isp = json.getString(ISP);
						loc.ip = json.getString(IP);
						loc.countryCode = json.getString(COUNTRY_CODE);
						loc.lat = json.getString(LAT);
						loc.lon = json.getString(LON);
						loc.zip = json.getString(ZIP);
						loc.region = json.getString(REGION);
						loc.regionName = json.getString(REGION_NAME);
						callback.onResult(loc);
					} else {
						callback.onResult(null);
					}
				} catch (Throwable t) {
					callback.onResult(null);
				}
			}
		}).start();
	}

	private static JSONObject readJsonFromUrl(String url) throws Exception {
		String data = fetchURLFromCurrentThread(url);
		// A null or empty body is treated as no data, rather than passed to JSONObject, which
		// would reject it.
		if (data == null || data.equals(""))
			return null;
		else
			return new JSONObject(data);
	}

	/**
	 * Blocks the calling thread. Returns the body only for HTTP 200 with non-empty content.
	 * Otherwise it returns null and logs any exception.
	 */
	public static String fetchURLFromCurrentThread(String urlString) {
		try {
			URL url = new URL(urlString);
			HttpURLConnection connection = null;
			try {
				connection = (HttpURLConnection) url.openConnection();
				connection.setUseCaches(false);
				connection.setConnectTimeout(TIME_OUT);
				connection.setReadTimeout(TIME_OUT);
				connection.connect();
				if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					InputStream is = connection.getInputStream();
					// Decodes the bytes with the platform default charset.
					String result = new String(read(is));
					if (!result.equals(""))
						return result;
				}
			} finally {
				// Runs on the early return too, so the connection is released after success as
				// well as failure.
				closeConnection(connection);
			}

		} catch (Throwable t) {
			Log.e(TAG, Log.getStackTraceString(t));
		}
		return null;
	}

	public static byte[] read(InputStream is) throws IOException {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		while (true) {
			// Reads up to 4096 bytes at a time until read returns -1 at end of stream. The stream
			// itself stays open.
			final int n = is.read(buffer, 0, buffer.length);
			if (n < 0)
				break;
			baos.write(buffer, 0, n);
		}
		return baos.toByteArray();
	}

	public static void closeConnection(URLConnection connection) {
		if (connection == null) {
			return;
		}

		try {
			// Each stream is closed in its own guard, so a failure getting one stream, such as
			// getOutputStream on a connection without output enabled, doesn't skip the others.
			closeStream(connection.getInputStream());
		} catch (Throwable ignored) {
		}
		try {
			closeStream(connection.getOutputStream());
		} catch (Throwable ignored) {
		}

		if (connection instanceof HttpURLConnection) {
			final HttpURLConnection httpConnection = (HttpURLConnection) connection;
			// The error stream is null when there is no error body, and closeStream ignores null.
			closeStream(httpConnection.getErrorStream());
			httpConnection.disconnect();
		}
	}

	public static void closeStream(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (Throwable ignored) {
			}
		}
	}
}
