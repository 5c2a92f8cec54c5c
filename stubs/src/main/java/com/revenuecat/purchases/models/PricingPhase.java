/*
 * Stand-in for the billing SDK: one phase of a subscription option, {"period": "P1W", "price": 0,
 * "cycles": 1}. The last phase is the full price and recurs until cancelled; earlier ones recur
 * "cycles" times (1 when not given) and are free or discounted by their price.
 */
package com.revenuecat.purchases.models;

import org.json.JSONException;
import org.json.JSONObject;

public final class PricingPhase {
    private final Period billingPeriod;
    private final Price price;
    private final Integer billingCycleCount;
    private final boolean last;

    PricingPhase(JSONObject phase, String currencyCode, boolean last) throws JSONException {
        billingPeriod = new Period(phase.getString("period"));
        price = new Price(phase.getLong("price"), currencyCode);
        billingCycleCount = last ? null : phase.optInt("cycles", 1);
        this.last = last;
    }

    public Period getBillingPeriod() { return billingPeriod; }

    public String getRecurrenceMode() { return last ? "INFINITE_RECURRING" : "FINITE_RECURRING"; }

    public Integer getBillingCycleCount() { return billingCycleCount; }

    public Price getPrice() { return price; }

    public String getOfferPaymentMode() {
        return last ? null : price.getAmountMicros() == 0 ? "FREE_TRIAL" : "DISCOUNTED_RECURRING_PAYMENT";
    }
}
