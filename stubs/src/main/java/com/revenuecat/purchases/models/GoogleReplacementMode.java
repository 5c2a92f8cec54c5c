/*
 * Stand-in for the billing SDK: how a purchase replaces the subscription named by oldProductId.
 */
package com.revenuecat.purchases.models;

public enum GoogleReplacementMode {
    CHARGE_FULL_PRICE, CHARGE_PRORATED_PRICE, DEFERRED, WITHOUT_PRORATION, WITH_TIME_PRORATION;

    public String getName() {
        return name();
    }
}
