/*
 * Stand-in for the billing SDK: what to buy (a package, a product or a subscription option) and how.
 */
package com.revenuecat.purchases;

import android.app.Activity;

import com.revenuecat.purchases.models.GoogleReplacementMode;
import com.revenuecat.purchases.models.PurchasingData;
import com.revenuecat.purchases.models.StoreProduct;
import com.revenuecat.purchases.models.SubscriptionOption;

public final class PurchaseParams {
    final Builder builder;

    private PurchaseParams(Builder builder) {
        this.builder = builder;
    }

    public static final class Builder {
        final PurchasingData bought;
        final String subscriptionOptionId;
        PresentedOfferingContext presentedOfferingContext;
        String oldProductId;
        GoogleReplacementMode replacementMode;

        /** Buys the package's product (a subscription through its default option). */
        public Builder(Activity activity, Package pkg) {
            this(activity, pkg.getProduct());
        }

        public Builder(Activity activity, StoreProduct product) {
            this(product.getPurchasingData(), product.getDefaultOption() == null ? null : product.getDefaultOption().getId(),
                    product.getPresentedOfferingContext());
        }

        public Builder(Activity activity, SubscriptionOption option) {
            this(option.getPurchasingData(), option.getId(), option.getPresentedOfferingContext());
        }

        private Builder(PurchasingData bought, String subscriptionOptionId, PresentedOfferingContext presentedOfferingContext) {
            this.bought = bought;
            this.subscriptionOptionId = subscriptionOptionId;
            this.presentedOfferingContext = presentedOfferingContext;
        }

        /** The stand-in's store shows no price disclosure, so this changes nothing. */
        public Builder isPersonalizedPrice(Boolean isPersonalizedPrice) {
            return this;
        }

        public Builder oldProductId(String oldProductId) {
            this.oldProductId = oldProductId;
            return this;
        }

        public Builder googleReplacementMode(GoogleReplacementMode replacementMode) {
            this.replacementMode = replacementMode;
            return this;
        }

        public Builder presentedOfferingContext(PresentedOfferingContext presentedOfferingContext) {
            this.presentedOfferingContext = presentedOfferingContext;
            return this;
        }

        public PurchaseParams build() {
            return new PurchaseParams(this);
        }
    }
}
