/*
 * Holds one reading: icon code, temperature, and whether it is in Celsius.
 */
package com.obrevo.weather;

public class Weather {

    public String icon;
    public boolean isCelsius;
    public double temp;

}
