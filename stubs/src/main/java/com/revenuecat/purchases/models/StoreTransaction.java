/*
 * Stand-in for the billing SDK: a purchase the stand-in's store took.
 */
package com.revenuecat.purchases.models;

import com.revenuecat.purchases.PresentedOfferingContext;

import org.json.JSONObject;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class StoreTransaction {
    private final String orderId;
    private final String productId;
    private final String type;
    private final long purchaseTime;
    private final String purchaseToken;
    private final String subscriptionOptionId;
    private final PresentedOfferingContext presentedOfferingContext;
    private final GoogleReplacementMode replacementMode;

    public StoreTransaction(String orderId, PurchasingData bought, String subscriptionOptionId, long purchaseTime,
            String purchaseToken, PresentedOfferingContext presentedOfferingContext, GoogleReplacementMode replacementMode) {
        this.orderId = orderId;
        productId = bought.getProductId();
        type = bought.getProductType();
        this.subscriptionOptionId = subscriptionOptionId;
        this.purchaseTime = purchaseTime;
        this.purchaseToken = purchaseToken;
        this.presentedOfferingContext = presentedOfferingContext;
        this.replacementMode = replacementMode;
    }

    public String getOrderId() { return orderId; }

    public List<String> getProductIds() { return Collections.singletonList(productId); }

    public String getType() { return type; }

    public long getPurchaseTime() { return purchaseTime; }

    public String getPurchaseToken() { return purchaseToken; }

    public String getPurchaseState() { return "PURCHASED"; }

    public boolean isAutoRenewing() { return type.equals("SUBS"); }

    public String getSignature() { return null; }

    public JSONObject getOriginalJson() {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("orderId", orderId);
        json.put("productId", productId);
        json.put("purchaseTime", purchaseTime);
        json.put("purchaseToken", purchaseToken);
        json.put("autoRenewing", isAutoRenewing());
        return new JSONObject(json);
    }

    public PresentedOfferingContext getPresentedOfferingContext() { return presentedOfferingContext; }

    public String getStoreUserID() { return null; }

    public String getPurchaseType() { return "GOOGLE_PURCHASE"; }

    public String getMarketplace() { return null; }

    public String getSubscriptionOptionId() { return subscriptionOptionId; }

    public GoogleReplacementMode getReplacementMode() { return replacementMode; }
}
