/*
 * Stand-in for the billing SDK: the offering a product or package was shown in.
 */
package com.revenuecat.purchases;

public final class PresentedOfferingContext {
    /** Which targeting rule chose the offering; the stand-in's catalog has no targeting rules. */
    public interface TargetingContext {
        int getRevision();

        String getRuleId();
    }

    private final String offeringIdentifier;

    public PresentedOfferingContext(String offeringIdentifier) {
        this.offeringIdentifier = offeringIdentifier;
    }

    public String getOfferingIdentifier() { return offeringIdentifier; }

    public String getPlacementIdentifier() { return null; }

    public TargetingContext getTargetingContext() { return null; }
}
