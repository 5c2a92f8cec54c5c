/*
 * Stand-in for the billing SDK: the entitlements of a customer, by identifier.
 */
package com.revenuecat.purchases;

import java.util.Map;

public final class EntitlementInfos {
    private final Map<String, EntitlementInfo> all;

    EntitlementInfos(Map<String, EntitlementInfo> all) {
        this.all = all;
    }

    public Map<String, EntitlementInfo> getAll() { return all; }

    /**
     * Fixed here, whereas the SDK's value reflects whether entitlement verification was turned on
     * and passed.
     */
    public String getVerification() { return "NOT_REQUESTED"; }
}
