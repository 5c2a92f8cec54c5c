/*
 * Stand-in for the billing SDK: an offering of the catalog, {"description", "metadata": {...},
 * "packages": {"<package id>": {"type": "MONTHLY", "product": "<product id>"}, ...}}.
 */
package com.revenuecat.purchases;

import com.revenuecat.purchases.models.StoreProduct;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Builds an offering from one JSON catalog entry, making a StoreProduct for each package by
 * looking its product id up in products; a missing product or missing "packages" throws
 * JSONException, and a package without a type becomes CUSTOM. Metadata is turned into plain maps
 * and lists, and each typed getter returns the first package whose type string matches, or null.
 */
public final class Offering {
    private final String identifier;
    private final String serverDescription;
    private final Map<String, Object> metadata = new HashMap<>();
    private final List<Package> availablePackages = new ArrayList<>();

    Offering(String identifier, JSONObject json, JSONObject products) throws JSONException {
        this.identifier = identifier;
        serverDescription = json.optString("description", "");
        JSONObject meta = json.optJSONObject("metadata");
        if (meta != null) {
            metadata.putAll(plain(meta));
        }
        PresentedOfferingContext context = new PresentedOfferingContext(identifier);
        JSONObject packages = json.getJSONObject("packages");
        for (Iterator<String> keys = packages.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject pkg = packages.getJSONObject(key);
            String productId = pkg.getString("product");
            StoreProduct product = new StoreProduct(productId, products.getJSONObject(productId), context);
            availablePackages.add(new Package(key, pkg.optString("type", "CUSTOM"), product));
        }
    }

    /** JSON objects and arrays as the maps and lists the SDK hands out. */
    @SuppressWarnings("unchecked")
    private static <T> T plain(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, plain(((JSONObject) value).get(key)));
            }
            return (T) map;
        }
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                list.add(plain(((JSONArray) value).get(i)));
            }
            return (T) list;
        }
        return (T) value;
    }

    public String getIdentifier() { return identifier; }

    public String getServerDescription() { return serverDescription; }

    public Map<String, Object> getMetadata() { return metadata; }

    public List<Package> getAvailablePackages() { return availablePackages; }

    public Package getLifetime() { return byType("LIFETIME"); }

    public Package getAnnual() { return byType("ANNUAL"); }

    public Package getSixMonth() { return byType("SIX_MONTH"); }

    public Package getThreeMonth() { return byType("THREE_MONTH"); }

    public Package getTwoMonth() { return byType("TWO_MONTH"); }

    public Package getMonthly() { return byType("MONTHLY"); }

    public Package getWeekly() { return byType("WEEKLY"); }

    private Package byType(String type) {
        for (Package pkg : availablePackages) {
            if (pkg.getPackageType().equals(type)) {
                return pkg;
            }
        }
        return null;
    }
}
