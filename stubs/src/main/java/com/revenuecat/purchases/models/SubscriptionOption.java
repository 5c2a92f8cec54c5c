/*
 * Stand-in for the billing SDK: a way to buy a subscription, "<option id>": [phase, ...] in its
 * product's "options" (see PricingPhase).
 */
package com.revenuecat.purchases.models;

import com.revenuecat.purchases.PresentedOfferingContext;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SubscriptionOption {
    private final String id;
    private final String productId;
    private final List<PricingPhase> pricingPhases = new ArrayList<>();
    private final PresentedOfferingContext presentedOfferingContext;

    SubscriptionOption(String id, String productId, JSONArray phases, String currencyCode,
            PresentedOfferingContext presentedOfferingContext) throws JSONException {
        this.id = id;
        this.productId = productId;
        for (int i = 0; i < phases.length(); i++) {
            pricingPhases.add(new PricingPhase(phases.getJSONObject(i), currencyCode, i == phases.length() - 1));
        }
        this.presentedOfferingContext = presentedOfferingContext;
    }

    public String getId() { return id; }

    public List<PricingPhase> getPricingPhases() { return pricingPhases; }

    /**
     * Always an empty list in this stub, unlike RevenueCat, where an option from Google Play
     * carries its offer's tags.
     */
    public List<String> getTags() { return Collections.emptyList(); }

    public String getPresentedOfferingIdentifier() {
        return presentedOfferingContext == null ? null : presentedOfferingContext.getOfferingIdentifier();
    }

    public PresentedOfferingContext getPresentedOfferingContext() { return presentedOfferingContext; }

    public boolean isBasePlan() { return pricingPhases.size() == 1; }

    public Period getBillingPeriod() { return getFullPricePhase().getBillingPeriod(); }

    /**
     * Always false in this stub, whereas RevenueCat reports a prepaid plan when the full-price
     * phase does not recur.
     */
    public boolean isPrepaid() { return false; }

    public PricingPhase getFullPricePhase() { return pricingPhases.get(pricingPhases.size() - 1); }

    public PricingPhase getFreePhase() { return firstOffer(true); }

    public PricingPhase getIntroPhase() { return firstOffer(false); }

    public PurchasingData getPurchasingData() { return new PurchasingData(productId, "SUBS"); }

    public InstallmentsInfo getInstallmentsInfo() { return null; }

    private PricingPhase firstOffer(boolean free) {
        for (PricingPhase phase : pricingPhases.subList(0, pricingPhases.size() - 1)) {
            if ((phase.getPrice().getAmountMicros() == 0) == free) {
                return phase;
            }
        }
        return null;
    }
}
