/*
 * Answers whether a code is in one fixed set of two-letter country codes, filled once when the
 * class loads; the lookup is an exact, case-sensitive string match.
 */
package com.obrevo;

import java.util.HashSet;
import java.util.Set;

public class Gdpr {

    /**
     * Shared by all callers and written only in the static block below; later calls only read it.
     */
    private static Set<String> euCountries = new HashSet<String>();
    static {
        euCountries.add("AT");
        euCountries.add("EL");
        euCountries.add("CH");
        euCountries.add("BE");
        euCountries.add("BG");
        euCountries.add("HR");
        euCountries.add("CY");
        euCountries.add("CZ");
        euCountries.add("DK");
        euCountries.add("EE");
        euCountries.add("FI");
        euCountries.add("FR");
        euCountries.add("DE");
        euCountries.add("GR");
        euCountries.add("HU");
        euCountries.add("IE");
        euCountries.add("IT");
        euCountries.add("LV");
        euCountries.add("LT");
        euCountries.add("LU");
        euCountries.add("MT");
        euCountries.add("NL");
        euCountries.add("PL");
        euCountries.add("PT");
        euCountries.add("RO");
        euCountries.add("SK");
        euCountries.add("SI");
        euCountries.add("ES");
        euCountries.add("SE");
        euCountries.add("UK");
        euCountries.add("GB");
        euCountries.add("NO");
        euCountries.add("IS");
        euCountries.add("LI");
    }

    /**
     * Null gives false before the lookup; otherwise the match is exact, so "AT" gives true while
     * "at" or " AT" give false.
     */
    public static boolean isEUCountry(String countryCode) {
        return countryCode != null && euCountries.contains(countryCode);
    }
}
