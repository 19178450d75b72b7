/*
 * Random helpers: randomInt returns a value from 101 to 50100 inclusive, since nextInt(50000)
 * yields 0 to 49999, and randomString builds a string of the given length from digits and
 * uppercase letters.
 */
package com.obrevo.leddigitalclock.module.utils;

import java.util.Random;

public class Utils {
    public static int randomInt() {
        return new Random().nextInt(50000) + 101;
    }

    public static String randomString(int length) {
        String CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";

        Random rnd = new Random();
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(CHARS.charAt(rnd.nextInt(CHARS.length())));
        }
        return sb.toString();
    }
}
