/*
 * Stand-in for the billing SDK: callback for the customer info after a purchase sync.
 */
package com.revenuecat.purchases.interfaces;

import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.PurchasesError;

public interface SyncPurchasesCallback {
    void onSuccess(CustomerInfo customerInfo);

    void onError(PurchasesError error);
}
