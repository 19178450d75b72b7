/*
 * Small static helpers: look up a string resource by its name, and make random numbers and codes
 * with a fresh Random on each call.
 */
package com.calbera.utils;

import android.content.Context;

import java.util.Random;

public class CalberaUtils {

    public static String getStringFromResources(Context context, String stringID) {
        try {
            // getIdentifier yields 0 for an unknown name, so getString then throws, and the catch
            // logs it and returns null.
            return context.getString(context.getResources().getIdentifier(stringID, "string", context.getPackageName()));
        } catch (Throwable e) {
            Logger.error("ERROR getting '" + stringID + "' string from resources...");
            Logger.error(e);
            return null;
        }
    }

    public static int randomInt() {
        // nextInt(50000) gives 0 to 49999, so the result runs from 101 to 50100.
        return new Random().nextInt(50000) + 101;
    }

    /**
     * Uses digits and uppercase letters only; length 0 gives an empty string.
     */
    public static String randomString(int length) {
        Random random = new Random();
        String letters = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(letters.charAt(random.nextInt(letters.length())));
        }
        return sb.toString();
    }
}
