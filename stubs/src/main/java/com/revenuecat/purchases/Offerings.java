/*
 * Stand-in for the billing SDK: all offerings of the catalog ("offerings": {"<id>": {...}}) and the
 * current one (named by the catalog's "current").
 */
package com.revenuecat.purchases;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Offerings {
    /** Where offerings are shown; the stand-in's catalog names no placements. */
    public static final class Placements {
    }

    private final Map<String, Offering> all = new LinkedHashMap<>();
    private final Offering current;

    Offerings(JSONObject catalog) throws JSONException {
        JSONObject offerings = catalog.optJSONObject("offerings");
        for (Iterator<String> keys = offerings == null ? null : offerings.keys(); keys != null && keys.hasNext(); ) {
            String key = keys.next();
            all.put(key, new Offering(key, offerings.getJSONObject(key), catalog.getJSONObject("products")));
        }
        current = all.get(catalog.optString("current"));
    }

    public Offering getCurrent() { return current; }

    public Map<String, Offering> getAll() { return all; }
}
