/*
 * Stand-in for the billing SDK: an entitlement a purchase grants (the product's "entitlement").
 */
package com.revenuecat.purchases;

import com.revenuecat.purchases.models.StoreTransaction;

import java.util.Date;

public final class EntitlementInfo {
    private final String identifier;
    private final StoreTransaction transaction;
    private final Date originalPurchaseDate;
    private final Date expirationDate;
    private final boolean active;

    EntitlementInfo(String identifier, StoreTransaction transaction, Date originalPurchaseDate, Date expirationDate, Date now) {
        this.identifier = identifier;
        this.transaction = transaction;
        this.originalPurchaseDate = originalPurchaseDate;
        this.expirationDate = expirationDate;
        active = expirationDate == null || expirationDate.after(now);
    }

    public String getIdentifier() { return identifier; }

    public boolean isActive() { return active; }

    public boolean getWillRenew() { return active && transaction.isAutoRenewing(); }

    public String getPeriodType() { return "NORMAL"; }

    public Date getLatestPurchaseDate() { return new Date(transaction.getPurchaseTime()); }

    public Date getOriginalPurchaseDate() { return originalPurchaseDate; }

    public Date getExpirationDate() { return expirationDate; }

    public String getStore() { return "PLAY_STORE"; }

    public String getProductIdentifier() { return transaction.getProductIds().get(0); }

    public String getProductPlanIdentifier() { return transaction.getSubscriptionOptionId(); }

    /**
     * Always true here, and period type, store, ownership and verification are fixed strings,
     * where the SDK reports each per purchase.
     */
    public boolean isSandbox() { return true; }

    public Date getUnsubscribeDetectedAt() { return null; }

    public Date getBillingIssueDetectedAt() { return null; }

    public String getOwnershipType() { return "PURCHASED"; }

    public String getVerification() { return "NOT_REQUESTED"; }
}
