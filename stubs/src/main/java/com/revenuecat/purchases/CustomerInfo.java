/*
 * Stand-in for the billing SDK: what an app user owns, computed from the purchases the user holds.
 */
package com.revenuecat.purchases;

import com.revenuecat.purchases.models.StoreProduct;
import com.revenuecat.purchases.models.StoreTransaction;
import com.revenuecat.purchases.models.Transaction;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public final class CustomerInfo {
    /** Version of the customer info layout this stand-in writes. */
    private static final int SCHEMA_VERSION = 3;

    private final String originalAppUserId;
    private final Date firstSeen;
    /**
     * Set to the moment this object is built, so active subscriptions and entitlements are judged
     * against the device clock rather than the request date the SDK gets from its server.
     */
    private final Date requestDate = new Date();
    private final Map<String, EntitlementInfo> entitlements = new LinkedHashMap<>();
    private final Map<String, Date> expirationDates = new HashMap<>();
    private final Map<String, Date> purchaseDates = new HashMap<>();
    private final Set<String> activeSubscriptions = new TreeSet<>();
    private final Set<String> purchasedProductIds = new TreeSet<>();
    private final List<Transaction> nonSubscriptionTransactions = new ArrayList<>();
    private final Map<String, SubscriptionInfo> subscriptions = new HashMap<>();
    private Date latestExpirationDate;

    /** owned is in purchase order; products and entitlementOf come from the catalog. */
    CustomerInfo(String appUserId, Date firstSeen, List<StoreTransaction> owned, Map<String, StoreProduct> products,
            Map<String, String> entitlementOf) {
        originalAppUserId = appUserId;
        this.firstSeen = firstSeen;
        Map<String, Date> firstPurchase = new HashMap<>();
        for (StoreTransaction transaction : owned) {
            String id = transaction.getProductIds().get(0);
            StoreProduct product = products.get(id);
            Date bought = new Date(transaction.getPurchaseTime());
            Date original = firstPurchase.containsKey(id) ? firstPurchase.get(id) : bought;
            firstPurchase.put(id, original);
            purchasedProductIds.add(id);
            purchaseDates.put(id, bought);
            Date expires = product.getPeriod() == null ? null : product.getPeriod().after(bought);
            if (expires == null) {
                nonSubscriptionTransactions.add(new Transaction(transaction, product));
            } else {
                expirationDates.put(id, expires);
                subscriptions.put(id, new SubscriptionInfo(transaction, product, original, expires, requestDate));
                if (expires.after(requestDate)) {
                    activeSubscriptions.add(id);
                }
                if (latestExpirationDate == null || expires.after(latestExpirationDate)) {
                    latestExpirationDate = expires;
                }
            }
            String entitlement = entitlementOf.get(id);
            if (entitlement != null) {
                entitlements.put(entitlement, new EntitlementInfo(entitlement, transaction, original, expires, requestDate));
            }
        }
    }

    public EntitlementInfos getEntitlements() { return new EntitlementInfos(entitlements); }

    public Map<String, Date> getAllExpirationDatesByProduct() { return expirationDates; }

    public Map<String, Date> getAllPurchaseDatesByProduct() { return purchaseDates; }

    public Date getRequestDate() { return requestDate; }

    public int getSchemaVersion() { return SCHEMA_VERSION; }

    public Date getFirstSeen() { return firstSeen; }

    public String getOriginalAppUserId() { return originalAppUserId; }

    /**
     * Always null here; the SDK gives a management link when the store has one.
     */
    public String getManagementURL() { return null; }

    public Date getOriginalPurchaseDate() { return null; }

    public Set<String> getActiveSubscriptions() { return activeSubscriptions; }

    public Set<String> getAllPurchasedSkus() { return purchasedProductIds; }

    public Set<String> getAllPurchasedProductIds() { return purchasedProductIds; }

    public Date getLatestExpirationDate() { return latestExpirationDate; }

    public List<Transaction> getNonSubscriptionTransactions() { return nonSubscriptionTransactions; }

    public Map<String, SubscriptionInfo> getSubscriptionsByProductIdentifier() { return subscriptions; }
}
