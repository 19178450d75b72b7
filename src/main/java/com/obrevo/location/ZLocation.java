/*
 * Plain holder for location fields. Every field starts as an empty string except countryCode,
 * which defaults to the device locale's country.
 */
package com.obrevo.location;

import java.util.Locale;

public class ZLocation {
	public String ip = "";
	public String city = "";
	public String country = "";
	public String countryCode = Locale.getDefault().getCountry();// lets use current locale as well
	public String isp = "";
	public String lat = "";
	public String lon = "";
	public String zip = "";
	public String region = "";
	public String regionName = "";

	public ZLocation() {

	}

	/**
	 * All other fields keep their defaults.
	 */
	public ZLocation(String ip, String countryCode) {
		this.ip = ip;
		this.countryCode = countryCode;
	}
}
