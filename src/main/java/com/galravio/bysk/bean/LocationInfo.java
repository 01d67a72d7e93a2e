/*
 * Plain holder of a latitude, a longitude and an address text.
 */
package com.galravio.bysk.bean;

public class LocationInfo {
    public double lat;
    public double lon;
    public String address;
}
