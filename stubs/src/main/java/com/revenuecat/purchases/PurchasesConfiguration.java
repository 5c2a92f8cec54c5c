/*
 * Stand-in for the billing SDK: how Purchases is configured.
 */
package com.revenuecat.purchases;

import android.content.Context;

public final class PurchasesConfiguration {
    final Builder builder;

    private PurchasesConfiguration(Builder builder) {
        this.builder = builder;
    }

    public static final class Builder {
        final Context context;
        String appUserID;

        /** The stand-in's store takes any API key. */
        public Builder(Context context, String apiKey) {
            this.context = context;
        }

        /** A null or empty id makes the user anonymous. */
        public Builder appUserID(String appUserID) {
            this.appUserID = appUserID;
            return this;
        }

        /** The stand-in's store finishes each transaction it takes, whoever is named here. */
        public Builder purchasesAreCompletedBy(PurchasesAreCompletedBy purchasesAreCompletedBy) {
            return this;
        }

        public PurchasesConfiguration build() {
            return new PurchasesConfiguration(this);
        }
    }
}
