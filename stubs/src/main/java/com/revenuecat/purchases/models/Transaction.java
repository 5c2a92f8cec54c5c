/*
 * Stand-in for the billing SDK: a one-time purchase as listed in customer info.
 */
package com.revenuecat.purchases.models;

import java.util.Date;

public final class Transaction {
    private final StoreTransaction transaction;
    private final StoreProduct product;

    public Transaction(StoreTransaction transaction, StoreProduct product) {
        this.transaction = transaction;
        this.product = product;
    }

    public String getTransactionIdentifier() { return transaction.getPurchaseToken(); }

    public String getRevenuecatId() { return transaction.getPurchaseToken(); }

    public String getProductIdentifier() { return product.getId(); }

    public String getProductId() { return product.getId(); }

    public Date getPurchaseDate() { return new Date(transaction.getPurchaseTime()); }

    public String getStoreTransactionId() { return transaction.getOrderId(); }

    public String getStore() { return "PLAY_STORE"; }

    public String getDisplayName() { return product.getTitle(); }

    /**
     * Always true in this stub, whereas RevenueCat reports whether the purchase was actually made
     * in a sandbox.
     */
    public boolean isSandbox() { return true; }

    public Date getOriginalPurchaseDate() { return getPurchaseDate(); }

    public Price getPrice() { return product.getPrice(); }
}
