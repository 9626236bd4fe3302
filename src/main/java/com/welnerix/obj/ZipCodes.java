/*
 * Keeps one static zip-code table shared by all callers, grouped by city name. init rebuilds it
 * from the server's JSON. The getters look areas up by city name and by position within that city.
 * Every method synchronizes on the class, so readers never see a table that init has only partly
 * filled. If init throws midway, the cities read before the error remain.
 */
package com.welnerix.obj;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The zip-code table from /api/zipcode ({"Data":[{"id","city_code","city_name","area_name","zip_code"}]}),
 * grouped by city in the server's order.
 */
public class ZipCodes {
    /**
     * LinkedHashMap keeps cities in the order they first appear in "Data", which is the order
     * getCityItem returns.
     */
    private static final Map<String, List<ZipCode>> cities = new LinkedHashMap<>();

    public static synchronized boolean isReady() {
        // An answer with an empty "Data" array leaves the table empty, so it still reads as not
        // ready.
        return !cities.isEmpty();
    }

    public static synchronized void init(String json) throws JSONException {
        JSONArray data = new JSONObject(json).getJSONArray("Data");
        // The table is cleared only after "Data" parsed, so an answer without that key keeps the
        // old table.
        cities.clear();
        for (int i = 0; i < data.length(); i++) {
            JSONObject o = data.getJSONObject(i);
            ZipCode z = new ZipCode();
            z.id = o.getString("id");
            z.city_code = o.getString("city_code");
            z.city_name = o.getString("city_name");
            z.area_name = o.getString("area_name");
            z.zip_code = o.getString("zip_code");
            // Grouping uses city_name, not city_code, so entries that share a name end up in one
            // list.
            List<ZipCode> areas = cities.get(z.city_name);
            if (areas == null)
                cities.put(z.city_name, areas = new ArrayList<>());
            areas.add(z);
        }
    }

    public static synchronized List<String> getCityItem() {
        // Returns a copy, so callers cannot change the table's keys.
        return new ArrayList<>(cities.keySet());
    }

    /** The area names of a city, null for an unknown city. */
    public static synchronized List<String> getAddressCityArea(String cityName) {
        List<ZipCode> areas = cities.get(cityName);
        if (areas == null)
            return null;
        List<String> names = new ArrayList<>();
        for (ZipCode z : areas)
            names.add(z.area_name);
        return names;
    }

    /**
     * index is the position in the list getAddressCityArea returns; for example 0 is the first
     * area. An unknown city or an out-of-range index gives null.
     */
    public static synchronized ZipCode getZipCodeSet(String cityName, int index) {
        List<ZipCode> areas = cities.get(cityName);
        return areas == null || index < 0 || index >= areas.size() ? null : areas.get(index);
    }

    public static synchronized String getZipCodeID(String cityName, int index) {
        ZipCode z = getZipCodeSet(cityName, index);
        return z == null ? null : z.id;
    }

    /**
     * A linear scan that returns the first area whose id matches; a null or unknown id gives null.
     */
    public static synchronized ZipCode getZipCodeByID(String id) {
        for (List<ZipCode> areas : cities.values())
            for (ZipCode z : areas)
                if (z.id.equals(id))
                    return z;
        return null;
    }
}
