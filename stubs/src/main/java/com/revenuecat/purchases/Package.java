/*
 * Stand-in for the billing SDK: a package of an offering, selling one product.
 */
package com.revenuecat.purchases;

import com.revenuecat.purchases.models.StoreProduct;

public final class Package {
    private final String identifier;
    private final String packageType;
    private final StoreProduct product;

    Package(String identifier, String packageType, StoreProduct product) {
        this.identifier = identifier;
        this.packageType = packageType;
        this.product = product;
    }

    public String getIdentifier() { return identifier; }

    public String getPackageType() { return packageType; }

    public StoreProduct getProduct() { return product; }

    public PresentedOfferingContext getPresentedOfferingContext() { return product.getPresentedOfferingContext(); }
}
