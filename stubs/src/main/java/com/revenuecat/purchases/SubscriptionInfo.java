/*
 * Stand-in for the billing SDK: a subscription as listed in customer info.
 */
package com.revenuecat.purchases;

import com.revenuecat.purchases.models.Price;
import com.revenuecat.purchases.models.StoreProduct;
import com.revenuecat.purchases.models.StoreTransaction;

import java.util.Date;

public final class SubscriptionInfo {
    private final StoreTransaction transaction;
    private final StoreProduct product;
    private final Date originalPurchaseDate;
    private final Date expiresDate;
    private final boolean active;

    SubscriptionInfo(StoreTransaction transaction, StoreProduct product, Date originalPurchaseDate, Date expiresDate, Date now) {
        this.transaction = transaction;
        this.product = product;
        this.originalPurchaseDate = originalPurchaseDate;
        this.expiresDate = expiresDate;
        active = expiresDate.after(now);
    }

    public String getProductIdentifier() { return product.getId(); }

    public Date getPurchaseDate() { return new Date(transaction.getPurchaseTime()); }

    public Date getOriginalPurchaseDate() { return originalPurchaseDate; }

    public Date getExpiresDate() { return expiresDate; }

    public String getStore() { return "PLAY_STORE"; }

    public Date getUnsubscribeDetectedAt() { return null; }

    public boolean isSandbox() { return true; }

    public Date getBillingIssuesDetectedAt() { return null; }

    public Date getGracePeriodExpiresDate() { return null; }

    public String getOwnershipType() { return "PURCHASED"; }

    public String getPeriodType() { return "NORMAL"; }

    public Date getRefundedAt() { return null; }

    public String getStoreTransactionId() { return transaction.getOrderId(); }

    public Date getAutoResumeDate() { return null; }

    public String getDisplayName() { return product.getTitle(); }

    public Price getPrice() { return product.getPrice(); }

    public String getProductPlanIdentifier() { return transaction.getSubscriptionOptionId(); }

    public String getManagementURL() { return null; }

    public boolean isActive() { return active; }

    public boolean getWillRenew() { return active; }
}
