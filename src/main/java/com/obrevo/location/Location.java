/*
 * Plain holder for one location lookup result; every field is a public String that starts empty,
 * except countryCode, which defaults to the JVM locale's country.
 */
package com.obrevo.location;

import java.util.Locale;

public class Location {

    public String ip = "";
    public String city = "";
    public String country = "";
    public String countryCode = Locale.getDefault().getCountry();
    public String isp = "";
    public String lat = "";
    public String lon = "";
    public String zip = "";
    public String region = "";
    public String regionName = "";

    public Location() {

    }

    public Location(String ip, String countryCode) {
        this.ip = ip;
        this.countryCode = countryCode;
    }

}
