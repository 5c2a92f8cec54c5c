/*
 * Stand-in for the billing SDK: callback for the customer info after a log in, and whether the user was new.
 */
package com.revenuecat.purchases.interfaces;

import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.PurchasesError;

public interface LogInCallback {
    void onReceived(CustomerInfo customerInfo, boolean created);

    void onError(PurchasesError error);
}
