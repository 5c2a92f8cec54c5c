/*
 * Stand-in for the billing SDK: what the store is asked to sell.
 */
package com.revenuecat.purchases.models;

public final class PurchasingData {
    private final String productId;
    private final String productType;

    public PurchasingData(String productId, String productType) {
        this.productId = productId;
        this.productType = productType;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }
}
