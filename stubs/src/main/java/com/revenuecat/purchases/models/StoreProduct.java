/*
 * Stand-in for the billing SDK: a product of the catalog, "<product id>": {"title", "description",
 * "price": <micros>, "currency", "period": "P1M" (subscriptions only), "entitlement",
 * "options": {"<option id>": [phase, ...]}}. The first option is the default one.
 */
package com.revenuecat.purchases.models;

import com.revenuecat.purchases.PresentedOfferingContext;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class StoreProduct {
    private final String id;
    private final String title;
    private final String description;
    private final Price price;
    private final Period period;
    private final List<SubscriptionOption> subscriptionOptions;
    private final PresentedOfferingContext presentedOfferingContext;

    public StoreProduct(String id, JSONObject json, PresentedOfferingContext presentedOfferingContext) throws JSONException {
        this.id = id;
        title = json.getString("title");
        description = json.optString("description", "");
        price = new Price(json.getLong("price"), json.getString("currency"));
        period = json.has("period") ? new Period(json.getString("period")) : null;
        subscriptionOptions = period == null ? null : new ArrayList<SubscriptionOption>();
        JSONObject options = json.optJSONObject("options");
        for (Iterator<String> keys = options == null || period == null ? null : options.keys(); keys != null && keys.hasNext(); ) {
            String key = keys.next();
            subscriptionOptions.add(new SubscriptionOption(key, id, options.getJSONArray(key), price.getCurrencyCode(),
                    presentedOfferingContext));
        }
        this.presentedOfferingContext = presentedOfferingContext;
    }

    public String getId() { return id; }

    public String getSku() { return id; }

    public String getType() { return period == null ? "INAPP" : "SUBS"; }

    public Price getPrice() { return price; }

    public String getName() { return title; }

    public String getTitle() { return title; }

    public String getDescription() { return description; }

    public Period getPeriod() { return period; }

    public List<SubscriptionOption> getSubscriptionOptions() { return subscriptionOptions; }

    public SubscriptionOption getDefaultOption() {
        return subscriptionOptions == null || subscriptionOptions.isEmpty() ? null : subscriptionOptions.get(0);
    }

    public PurchasingData getPurchasingData() { return new PurchasingData(id, getType()); }

    public String getPresentedOfferingIdentifier() {
        return presentedOfferingContext == null ? null : presentedOfferingContext.getOfferingIdentifier();
    }

    public PresentedOfferingContext getPresentedOfferingContext() { return presentedOfferingContext; }
}
