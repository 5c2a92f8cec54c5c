/*
 * Stand-in for the billing SDK: callback for the offerings after a sync.
 */
package com.revenuecat.purchases.interfaces;

import com.revenuecat.purchases.Offerings;
import com.revenuecat.purchases.PurchasesError;

public interface SyncAttributesAndOfferingsCallback {
    void onSuccess(Offerings offerings);

    void onError(PurchasesError error);
}
