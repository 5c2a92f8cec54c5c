/*
 * Stand-in for the billing SDK's client: a plain local store. Its catalog is the JSON file named by
 * the system property "revenuecat.catalog" (no file: an empty store), read when Purchases is
 * configured; see StoreProduct and Offering for the format, and README. A payment does not go
 * through unless a test calls setPaymentsSucceedForTesting(true). Purchases belong to the device's
 * store account and are held by the app user who made or last restored them.
 */
package com.revenuecat.purchases;

import android.app.Activity;
import android.content.Context;

import com.revenuecat.purchases.interfaces.GetStoreProductsCallback;
import com.revenuecat.purchases.interfaces.GetStorefrontCallback;
import com.revenuecat.purchases.interfaces.LogInCallback;
import com.revenuecat.purchases.interfaces.PurchaseCallback;
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback;
import com.revenuecat.purchases.interfaces.ReceiveOfferingsCallback;
import com.revenuecat.purchases.interfaces.SyncAttributesAndOfferingsCallback;
import com.revenuecat.purchases.interfaces.SyncPurchasesCallback;
import com.revenuecat.purchases.interfaces.UpdatedCustomerInfoListener;
import com.revenuecat.purchases.models.StoreProduct;
import com.revenuecat.purchases.models.StoreTransaction;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class Purchases {
    public static final String CATALOG_PROPERTY = "revenuecat.catalog";
    private static final String ANONYMOUS_PREFIX = "$anonymous:";
    /** Cached customer info older than this is stale for NOT_STALE_CACHED_OR_CURRENT. */
    private static final long STALE_AFTER_MILLIS = 5 * 60 * 1000;

    private static Purchases sharedInstance;
    private static LogLevel logLevel = LogLevel.INFO;
    private static boolean paymentsSucceed;

    private final Context context;
    private final Map<String, StoreProduct> products = new LinkedHashMap<>();
    private final Map<String, String> entitlementOf = new HashMap<>();
    private final Offerings offerings;
    private final Map<String, Date> firstSeen = new HashMap<>();
    private final Map<StoreTransaction, String> holderOf = new LinkedHashMap<>();
    private final Map<String, CustomerInfo> cache = new HashMap<>();
    private String appUserID;
    private UpdatedCustomerInfoListener listener;

    private Purchases(PurchasesConfiguration configuration) {
        context = configuration.builder.context;
        String path = System.getProperty(CATALOG_PROPERTY);
        try {
            JSONObject catalog = new JSONObject();
            if (path != null && new File(path).isFile()) {
                catalog = new JSONObject(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
            }
            JSONObject items = catalog.optJSONObject("products");
            for (Iterator<String> keys = items == null ? null : items.keys(); keys != null && keys.hasNext(); ) {
                String id = keys.next();
                products.put(id, new StoreProduct(id, items.getJSONObject(id), null));
                if (items.getJSONObject(id).has("entitlement")) {
                    entitlementOf.put(id, items.getJSONObject(id).getString("entitlement"));
                }
            }
            offerings = new Offerings(catalog);
        } catch (IOException | JSONException | IllegalArgumentException e) {
            throw new IllegalArgumentException("Cannot read the catalog " + path + ": " + e.getMessage(), e);
        }
        String id = configuration.builder.appUserID;
        switchTo(id == null || id.isEmpty() ? ANONYMOUS_PREFIX + UUID.randomUUID() : id);
    }

    public static void configure(PurchasesConfiguration configuration) {
        sharedInstance = new Purchases(configuration);
    }

    public static boolean isConfigured() {
        return sharedInstance != null;
    }

    public static Purchases getSharedInstance() {
        if (sharedInstance == null) {
            throw new IllegalStateException("Purchases is not configured");
        }
        return sharedInstance;
    }

    public static void setLogLevel(LogLevel level) {
        logLevel = level;
    }

    public static LogLevel getLogLevel() {
        return logLevel;
    }

    /** Only tests call this: whether the store takes the payments it is asked for. */
    public static void setPaymentsSucceedForTesting(boolean succeed) {
        paymentsSucceed = succeed;
    }

    public String getAppUserID() {
        return appUserID;
    }

    public boolean isAnonymous() {
        return appUserID.startsWith(ANONYMOUS_PREFIX);
    }

    public void setUpdatedCustomerInfoListener(UpdatedCustomerInfoListener listener) {
        this.listener = listener;
        if (listener != null) {
            CustomerInfo cached = cache.get(appUserID);
            listener.onReceived(cached != null ? cached : fetch());
        }
    }

    public void getOfferings(ReceiveOfferingsCallback callback) {
        callback.onReceived(offerings);
    }

    public void syncAttributesAndOfferingsIfNeeded(SyncAttributesAndOfferingsCallback callback) {
        callback.onSuccess(offerings);
    }

    /** The catalog's products of those ids, in the order asked. */
    public void getProducts(List<String> productIds, GetStoreProductsCallback callback) {
        List<StoreProduct> found = new ArrayList<>();
        for (String id : productIds) {
            if (products.containsKey(id) && !found.contains(products.get(id))) {
                found.add(products.get(id));
            }
        }
        callback.onReceived(found);
    }

    public void purchaseProduct(Activity activity, StoreProduct product, PurchaseCallback callback) {
        purchase(new PurchaseParams.Builder(activity, product).build(), callback);
    }

    public void purchasePackage(Activity activity, Package pkg, PurchaseCallback callback) {
        purchase(new PurchaseParams.Builder(activity, pkg).build(), callback);
    }

    /** The replacement mode is kept on the transaction when it replaces oldProductId. */
    public void purchase(PurchaseParams params, PurchaseCallback callback) {
        PurchaseParams.Builder p = params.builder;
        if (!paymentsSucceed) {
            String option = p.subscriptionOptionId == null ? "" : " (" + p.subscriptionOptionId + ")";
            callback.onError(new PurchasesError("The payment for " + p.bought.getProductId() + option + " did not go through."), false);
            return;
        }
        StoreTransaction transaction = new StoreTransaction("order-" + (holderOf.size() + 1), p.bought,
                p.subscriptionOptionId, System.currentTimeMillis(), UUID.randomUUID().toString(),
                p.presentedOfferingContext, p.oldProductId == null ? null : p.replacementMode);
        holderOf.put(transaction, appUserID);
        CustomerInfo info = fetch();
        callback.onCompleted(transaction, info);
        changed(info);
    }

    /** Hands every purchase of the device's store account to the current app user. */
    public void restorePurchases(ReceiveCustomerInfoCallback callback) {
        callback.onReceived(takeOverStorePurchases());
    }

    public void syncPurchases(SyncPurchasesCallback callback) {
        callback.onSuccess(takeOverStorePurchases());
    }

    public void getCustomerInfo(ReceiveCustomerInfoCallback callback) {
        getCustomerInfo(CacheFetchPolicy.CACHED_OR_FETCHED, callback);
    }

    public void getCustomerInfo(CacheFetchPolicy fetchPolicy, ReceiveCustomerInfoCallback callback) {
        CustomerInfo cached = cache.get(appUserID);
        boolean fresh = cached != null
                && System.currentTimeMillis() - cached.getRequestDate().getTime() < STALE_AFTER_MILLIS;
        if (fetchPolicy == CacheFetchPolicy.CACHE_ONLY) {
            if (cached == null) {
                callback.onError(new PurchasesError("No customer info of " + appUserID + " is cached."));
            } else {
                callback.onReceived(cached);
            }
        } else if (fetchPolicy == CacheFetchPolicy.CACHED_OR_FETCHED && cached != null
                || fetchPolicy == CacheFetchPolicy.NOT_STALE_CACHED_OR_CURRENT && fresh) {
            callback.onReceived(cached);
        } else {
            callback.onReceived(fetch());
        }
    }

    /** created is true the first time this store sees the id. */
    public void logIn(String newAppUserID, LogInCallback callback) {
        if (newAppUserID.trim().isEmpty()) {
            callback.onError(new PurchasesError("The app user id to log in with is empty."));
            return;
        }
        boolean changes = !newAppUserID.equals(appUserID);
        boolean created = switchTo(newAppUserID);
        CustomerInfo info = fetch();
        callback.onReceived(info, created);
        if (changes) {
            changed(info);
        }
    }

    public void logOut(ReceiveCustomerInfoCallback callback) {
        if (isAnonymous()) {
            callback.onError(new PurchasesError("logOut was called but the current user is anonymous."));
            return;
        }
        switchTo(ANONYMOUS_PREFIX + UUID.randomUUID());
        CustomerInfo info = fetch();
        callback.onReceived(info);
        changed(info);
    }

    /** The country of the device's locale. */
    public void getStorefrontCountryCode(GetStorefrontCallback callback) {
        String country = context.getResources().getConfiguration().getLocales().get(0).getCountry();
        if (country.isEmpty()) {
            callback.onError(new PurchasesError("The device's locale names no country."));
        } else {
            callback.onReceived(country);
        }
    }

    private boolean switchTo(String id) {
        appUserID = id;
        if (firstSeen.containsKey(id)) {
            return false;
        }
        firstSeen.put(id, new Date());
        return true;
    }

    /** Customer info of the current user as it stands now; it is cached. */
    private CustomerInfo fetch() {
        List<StoreTransaction> held = new ArrayList<>();
        for (Map.Entry<StoreTransaction, String> entry : holderOf.entrySet()) {
            if (entry.getValue().equals(appUserID)) {
                held.add(entry.getKey());
            }
        }
        CustomerInfo info = new CustomerInfo(appUserID, firstSeen.get(appUserID), held, products, entitlementOf);
        cache.put(appUserID, info);
        return info;
    }

    private CustomerInfo takeOverStorePurchases() {
        boolean moved = holderOf.values().stream().anyMatch(holder -> !holder.equals(appUserID));
        holderOf.replaceAll((transaction, holder) -> appUserID);
        CustomerInfo info = fetch();
        if (moved) {
            changed(info);
        }
        return info;
    }

    private void changed(CustomerInfo info) {
        if (listener != null) {
            listener.onReceived(info);
        }
    }
}
