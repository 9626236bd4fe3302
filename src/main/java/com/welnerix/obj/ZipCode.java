/*
 * Plain holder that ZipCodes.init fills, copying every field from the server's strings.
 */
package com.welnerix.obj;

/** One area of a city with its zip code, as /api/zipcode lists it. */
public class ZipCode {
    public String id;
    public String city_code;
    public String city_name;
    public String area_name;
    public String zip_code;
}
