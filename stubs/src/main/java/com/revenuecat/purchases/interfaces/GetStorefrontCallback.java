/*
 * Stand-in for the billing SDK: callback for the storefront's country code.
 */
package com.revenuecat.purchases.interfaces;

import com.revenuecat.purchases.PurchasesError;

public interface GetStorefrontCallback {
    void onReceived(String storefrontCountryCode);

    void onError(PurchasesError error);
}
