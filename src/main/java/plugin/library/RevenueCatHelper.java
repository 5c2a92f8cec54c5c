/*
 * Bridges the RevenueCat Purchases SDK to a caller that works with callbacks and nested maps. Each
 * SDK-calling operation first checks Purchases.isConfigured(), then calls the shared Purchases
 * instance, then reports back through CompletionHandler.onResult with either a serialized map or
 * an error message. The serialize methods turn SDK model objects into nested HashMaps and
 * ArrayLists, and several of them also fill three lookup caches held on the single
 * RevenueCatHelper instance: products keyed by SKU, packages keyed by identifier and subscription
 * options keyed by id. The purchase methods accept only identifiers and resolve them against those
 * caches. So products(...) must run before purchaseProduct, getOfferings or
 * syncAttributesAndOfferingsIfNeeded must run before purchasePackage, and one of those must run
 * before a purchase by subscription option id. Successful results are nested under a "response"
 * key; the offerings map carries that key itself.
 */
package plugin.library;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import com.revenuecat.purchases.CacheFetchPolicy;
import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.EntitlementInfo;
import com.revenuecat.purchases.EntitlementInfos;
import com.revenuecat.purchases.LogLevel;
import com.revenuecat.purchases.Offering;
import com.revenuecat.purchases.Offerings;
import com.revenuecat.purchases.Package;
import com.revenuecat.purchases.PresentedOfferingContext;
import com.revenuecat.purchases.PurchaseParams;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesAreCompletedBy;
import com.revenuecat.purchases.PurchasesConfiguration;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.SubscriptionInfo;
import com.revenuecat.purchases.interfaces.GetStoreProductsCallback;
import com.revenuecat.purchases.interfaces.GetStorefrontCallback;
import com.revenuecat.purchases.interfaces.LogInCallback;
import com.revenuecat.purchases.interfaces.PurchaseCallback;
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback;
import com.revenuecat.purchases.interfaces.ReceiveOfferingsCallback;
import com.revenuecat.purchases.interfaces.SyncAttributesAndOfferingsCallback;
import com.revenuecat.purchases.interfaces.SyncPurchasesCallback;
import com.revenuecat.purchases.interfaces.UpdatedCustomerInfoListener;
import com.revenuecat.purchases.models.GoogleReplacementMode;
import com.revenuecat.purchases.models.InstallmentsInfo;
import com.revenuecat.purchases.models.Period;
import com.revenuecat.purchases.models.Price;
import com.revenuecat.purchases.models.PricingPhase;
import com.revenuecat.purchases.models.PurchasingData;
import com.revenuecat.purchases.models.StoreProduct;
import com.revenuecat.purchases.models.StoreTransaction;
import com.revenuecat.purchases.models.SubscriptionOption;
import com.revenuecat.purchases.models.Transaction;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Holds the three lookup caches and the optional customer-update listener; all state lives on the
 * one instance returned by getInstance, so a cache filled during one call is visible to every
 * later purchase call.
 */
public class RevenueCatHelper {
    // Singleton instance
    private static RevenueCatHelper instance;

    // Stored cache variables
    private List<StoreProduct> storeProducts = new ArrayList<>();
    /**
     * Packages seen while serializing offerings, with no two sharing a package identifier;
     * purchasePackage and purchaseWithParams look packages up here, so it stays empty until an
     * offerings result has been serialized.
     */
    private List<Package> storePackages = new ArrayList<>();
    /**
     * Subscription options gathered as a side effect of serializeSubscriptionOption, with no two
     * sharing an option id; options whose id is null are never stored, so purchaseWithParams
     * cannot select them.
     */
    private List<SubscriptionOption> subscriptionOptionsCache = new ArrayList<>();

    // Customer update handler
    private CustomerInfoUpdateListener customerInfoUpdateListener;

    /**
     * Log tag used by most messages here; a few error logs in the purchase and offerings paths use
     * the literal tag "RevenueCat" instead.
     */
    private static final String TAG = "Corona";

    /**
     * Replaces any previously registered listener; passing null turns forwarding off, since
     * notifyCustomerInfoUpdate checks for null before calling.
     */
    public void setCustomerUpdateHandler(CustomerInfoUpdateListener listener) {
        customerInfoUpdateListener = listener;
    }

    /**
     * Forwards data and error unchanged to the registered listener; when none is registered the
     * update is dropped rather than queued.
     */
    public void notifyCustomerInfoUpdate(Map<String, Object> data, String error) {
        if (customerInfoUpdateListener != null) {
            customerInfoUpdateListener.onCustomerInfoUpdated(data, error);
        }
    }

    // Private constructor for Singleton
    private RevenueCatHelper() {
    }

    // Get instance (Singleton)
    public static RevenueCatHelper getInstance() {
        // Creates the instance on first use; every later call returns the same object, which is
        // what lets the caches persist between calls.
        if (instance == null) {
            instance = new RevenueCatHelper();
        }
        return instance;
    }

    /*
     *  Store products removed duplicates with key as sku
     */
    public void cacheStoreProducts(List<StoreProduct> products) {
        // Merges into a fresh map keyed by SKU, existing entries first, so a product arriving
        // again with the same SKU replaces the cached one instead of adding a duplicate. For
        // example, cached SKUs {a, b} merged with incoming {b, c} leave three entries, with b
        // taken from the incoming list.
        Map<String, StoreProduct> productMap = new HashMap<>();
        for (StoreProduct product : storeProducts) {
            productMap.put(product.getSku(), product);
        }
        for (StoreProduct product : products) {
            productMap.put(product.getSku(), product);
        }
        // The list is rebuilt from HashMap values, so its order follows hashing, not the order in
        // which products were received; getStoreProduct only searches it, so order does not matter
        // there.
        storeProducts = new ArrayList<>(productMap.values());
    }

    /*
     *  clearStoreProductsCache
     */
    public void clearStoreProductsCache() {
        // Clears the list in place; later purchaseProduct calls fail with the not-available
        // message until products are fetched again.
        storeProducts.clear();
    }

    /*
     *  getStoreProduct
     */
    public StoreProduct getStoreProduct(String productIdentifier) {
        // Linear search by SKU, returning the first match or null; the merge in cacheStoreProducts
        // keeps SKUs unique, so at most one product can match.
        for (StoreProduct product : storeProducts) {
            if (product.getSku().equals(productIdentifier)) {
                return product;
            }
        }
        return null;
    }

    /*
     *  store packages removed duplicates with key as packageIdentifier
     */
    public void cacheStorePackages(List<Package> packages) {
        // Same merge-by-key rule as cacheStoreProducts, keyed on the package identifier: an
        // incoming package whose identifier is already present overwrites the cached entry, and
        // the rebuilt list is in hash order.
        Map<String, Package> packageMap = new HashMap<>();
        for (Package packageItem : storePackages) {
            packageMap.put(packageItem.getIdentifier(), packageItem);
        }
        for (Package packageItem : packages) {
            packageMap.put(packageItem.getIdentifier(), packageItem);
        }
        storePackages = new ArrayList<>(packageMap.values());
    }

    /*
     *  clearStorePackagesCache
     */
    public void clearStorePackagesCache() {
        // Clears in place; purchasePackage and package-based purchaseWithParams calls then fail
        // until offerings are serialized again.
        storePackages.clear();
    }

    /*
     *  getPackage
     */
    public Package getPackage(String packageIdentifier) {
        // Linear search by package identifier, returning null when nothing matches; callers turn
        // null into an error message telling the user to fetch offerings first.
        for (Package packageItem : storePackages) {
            if (packageItem.getIdentifier().equals(packageIdentifier)) {
                return packageItem;
            }
        }
        return null;
    }

    /*
     *  subscription default remove duplicates
     */
    public void cacheSubscriptionOptions(List<SubscriptionOption> subscriptionOptions) {
        // Merges existing and incoming options into a map keyed by option id, with incoming
        // entries last so they win on equal ids; the rebuilt list therefore has no duplicate ids.
        Map<String, SubscriptionOption> optionsMap = new HashMap<>();

        // Add existing subscription options from the cache
        for (SubscriptionOption option : subscriptionOptionsCache) {
            // An option with a null id could never be matched by getSubscriptionOption, so such
            // options are skipped rather than stored under a null key.
            if (option.getId() != null) { // Ensure `getId()` is not null
                optionsMap.put(option.getId(), option);
            }
        }

        // Add new subscription options from the provided list
        for (SubscriptionOption option : subscriptionOptions) {
            if (option.getId() != null) { // Ensure `getId()` is not null
                optionsMap.put(option.getId(), option);
            }
        }

        // Update the cache with the unique, non-null-filtered list
        subscriptionOptionsCache = new ArrayList<>(optionsMap.values());
    }

    /*
     *  clearSubscriptionOptionsCache
     */
    public void clearSubscriptionOptionsCache() {
        // Clears in place; subscription-option purchases then fail until some product or offering
        // is serialized again.
        subscriptionOptionsCache.clear();
    }

    /*
     *  getSubscriptionOption
     */
    public SubscriptionOption getSubscriptionOption(String offerIdentifier) {
        // Traces the search to standard output, one line for each cached option checked plus one
        // for the outcome, on top of the log calls made by callers.
        System.out.println("Looking for SubscriptionOption with offerIdentifier: " + offerIdentifier);

        for (SubscriptionOption option : subscriptionOptionsCache) {
            System.out.println("Checking SubscriptionOption with ID: " + option.getId());
            // Calling equals on offerIdentifier means the argument must not be null;
            // purchaseWithParams only calls this after its own null check. A cached option's id is
            // never null here because cacheSubscriptionOptions filters those out.
            if (offerIdentifier.equals(option.getId())) {
                System.out.println("Found SubscriptionOption: " + option);
                return option;
            }
        }

        System.out.println("No SubscriptionOption found for offerIdentifier: " + offerIdentifier);
        return null;
    }

    /**
     * Copies the entries one by one into a new HashMap; values are placed as they are, so nested
     * objects in the metadata are the same references the SDK's map holds, not converted copies.
     */
    public Map<String,Object> serializeMetadata(Map<String,?> metadata) {
        Map<String, Object> newMetaData = new HashMap<>();

        for (Map.Entry<String, ?> entry : metadata.entrySet()) {
            newMetaData.put(entry.getKey(), entry.getValue());
        }

        return newMetaData;
    }

    public Map<String, Object> serializePlacements(Offerings.Placements placements) {
        return new HashMap<>();
    }

    /*
     * Serialize Offerings
     */
    public Map<String, Object> serializeOfferings(Offerings offerings) {
        // Builds {"response": {"offerings": {"all": ..., "current": ...}}} so that callers can
        // hand it straight to onResult. When the SDK reports no current offering, an empty map is
        // returned and nothing is serialized or cached.
        Offering curr = offerings.getCurrent();
        Map<String, Object> dataObject = new HashMap<>();
        if (curr != null) {
            Map<String, Object> allOffer = new HashMap<>();
            // Serializing each offering in getAll also caches its packages; the current offering
            // is serialized again below and re-caches the same packages, which the merge by
            // identifier absorbs.
            for (Map.Entry<String, Offering> entry : offerings.getAll().entrySet()) {
                allOffer.put(entry.getKey(), serializeOffering(entry.getValue()));
            }

            Map<String, Object> offeringsData = new HashMap<>();
            offeringsData.put("all", allOffer);
            offeringsData.put("current", serializeOffering(curr));

            Map<String, Object> response = new HashMap<>();
            response.put("offerings", offeringsData);

            dataObject.put("response", response);
        } else {
            // getOfferings and syncAttributesAndOfferingsIfNeeded check getCurrent for null before
            // calling, so this branch is not reached on those paths.
            Log.d(TAG, "[serializeOfferings] no offering available.");
        }
        return dataObject;
    }

    /*
     * Serialize Offering
     */
    public Map<String, Object> serializeOffering(Offering offering) {
        // Writes identifier, serverDescription, metadata and the list of available packages, then
        // adds a key for each standard duration slot, lifetime through weekly, only when the
        // offering has a package for it. Absent slots are missing keys rather than null values.
        Map<String, Object> dataObject = new HashMap<>();
        dataObject.put("identifier", offering.getIdentifier());
        dataObject.put("serverDescription", offering.getServerDescription());
        dataObject.put("metadata", serializeMetadata(offering.getMetadata()));

        List<Map<String, Object>> packages = new ArrayList<>();
        for (Package pkg : offering.getAvailablePackages()) {
            packages.add(serializePackage(pkg));
        }
        dataObject.put("availablePackages", packages);
        // This side effect is what makes these packages purchasable by identifier; purchasePackage
        // and purchaseWithParams depend on it.
        cacheStorePackages(offering.getAvailablePackages());

        if (offering.getLifetime() != null) {
            dataObject.put("lifetime", serializePackage(offering.getLifetime()));
        }
        if (offering.getAnnual() != null) {
            dataObject.put("annual", serializePackage(offering.getAnnual()));
        }
        if (offering.getSixMonth() != null) {
            dataObject.put("sixMonth", serializePackage(offering.getSixMonth()));
        }
        if (offering.getThreeMonth() != null) {
            dataObject.put("threeMonth", serializePackage(offering.getThreeMonth()));
        }
        if (offering.getTwoMonth() != null) {
            dataObject.put("twoMonth", serializePackage(offering.getTwoMonth()));
        }
        if (offering.getMonthly() != null) {
            dataObject.put("monthly", serializePackage(offering.getMonthly()));
        }
        if (offering.getWeekly() != null) {
            dataObject.put("weekly", serializePackage(offering.getWeekly()));
        }

        return dataObject;
    }

    /*
     * Serialize Package
     */
    public Map<String, Object> serializePackage(Package pkg) {
        // Nests the full product and its presentation context; packageType is sent as the enum's
        // toString text.
        Map<String, Object> dataObject = new HashMap<>();
        dataObject.put("identifier", pkg.getIdentifier());
        dataObject.put("packageType", pkg.getPackageType().toString());
        // Serializing the product also caches its subscription options but not the product itself,
        // so a product seen only through offerings cannot be bought with purchaseProduct.
        dataObject.put("product", serializeStoreProduct(pkg.getProduct()));
        dataObject.put("presentedOfferingContext", serializePresentedOfferingContext(pkg.getPresentedOfferingContext()));
        return dataObject;
    }

    /*
     * Serialize Price
     */
    public Map<String, Object> serializePrice(Price price) {
        // amountMicros is the price in millionths of the currency unit, so 1990000 corresponds to
        // 1.99 in currencyCode; formatted is the store's display string for the same amount.
        Map<String, Object> dataObject = new HashMap<>();
        dataObject.put("formatted", price.getFormatted());
        dataObject.put("amountMicros", price.getAmountMicros());
        dataObject.put("currencyCode", price.getCurrencyCode());
        return dataObject;
    }

    /*
     * Serialize Period
     */
    public Map<String, Object> serializePeriod(Period period) {
        // value and unit together give the length, for example value 3 with a month unit for three
        // months, and iso8601 carries the same length as a duration string such as P3M.
        Map<String, Object> dataObject = new HashMap<>();
        dataObject.put("value", period.getValue());
        dataObject.put("unit", period.getUnit().toString());
        dataObject.put("iso8601", period.getIso8601());
        return dataObject;
    }

    /*
     * Serialize PricingPhase
     */
    public Map<String, Object> serializePricingPhase(PricingPhase pricingPhase) {
        // billingCycleCount and offerPaymentMode are left out of the map when null; billingPeriod,
        // recurrenceMode and price are always written.
        Map<String, Object> dataObject = new HashMap<>();
        dataObject.put("billingPeriod", serializePeriod(pricingPhase.getBillingPeriod()));
        dataObject.put("recurrenceMode", pricingPhase.getRecurrenceMode().toString());
        if (pricingPhase.getBillingCycleCount() != null) {
            dataObject.put("billingCycleCount", pricingPhase.getBillingCycleCount());
        }
        dataObject.put("price", serializePrice(pricingPhase.getPrice()));
        if (pricingPhase.getOfferPaymentMode() != null) {
            dataObject.put("offerPaymentMode", pricingPhase.getOfferPaymentMode().toString());
        }
        return dataObject;
    }

    /*
     * Serialize PresentedOfferingContext
     */
    public Map<String, Object> serializePresentedOfferingContext(PresentedOfferingContext context) {
        // offeringIdentifier is always written and placementIdentifier only when present; a
        // targeting context, when present, is flattened into top-level revision and ruleId keys.
        Map<String, Object> dataObject = new HashMap<>();
        dataObject.put("offeringIdentifier", context.getOfferingIdentifier());
        if (context.getPlacementIdentifier() != null) {
            dataObject.put("placementIdentifier", context.getPlacementIdentifier());
        }
        if (context.getTargetingContext() != null) {
            dataObject.put("revision", context.getTargetingContext().getRevision());
            dataObject.put("ruleId", context.getTargetingContext().getRuleId());
        }
        return dataObject;
    }

    /*
     * Serialize PurchasingData
     */
    public Map<String, Object> serializePurchasingData(PurchasingData purchasingData) {
        // Exports only the product id and the product type text from the purchasing data.
        Map<String, Object> dataObject = new HashMap<>();
        dataObject.put("productId", purchasingData.getProductId());
        dataObject.put("productType", purchasingData.getProductType().toString());
        return dataObject;
    }

    /*
     * Serialize InstallmentsInfo
     */
    public Map<String, Object> serializeInstallmentsInfo(InstallmentsInfo installmentsInfo) {
        Map<String, Object> dataObject = new HashMap<>();
        dataObject.put("commitmentPaymentsCount", installmentsInfo.getCommitmentPaymentsCount());
        dataObject.put("renewalCommitmentPaymentsCount", installmentsInfo.getRenewalCommitmentPaymentsCount());
        return dataObject;
    }

    /*
     * Serialize SubscriptionOption
     */
    public Map<String, Object> serializeSubscriptionOption(SubscriptionOption subscriptionOption) {
        // Always writes id, tags, isBasePlan, isPrepaid and purchasingData, and adds each
        // remaining field only when the SDK value is non-null; the full-price, free and intro
        // phases reuse serializePricingPhase.
        Map<String, Object> dataObject = new HashMap<>();
        dataObject.put("id", subscriptionOption.getId());
        // Phases keep the order returned by getPricingPhases.
        if (subscriptionOption.getPricingPhases() != null) {
            // List to store serialized pricing phases
            List<Map<String, Object>> serializedPricingPhases = new ArrayList<>();
            for (PricingPhase pricingPhase : subscriptionOption.getPricingPhases()) {
                serializedPricingPhases.add(serializePricingPhase(pricingPhase));
            }
            // Add serialized pricing phases to data object
            dataObject.put("pricingPhases", serializedPricingPhases);
        }
        // Tags are copied into a new ArrayList so that the map holds a plain list rather than the
        // SDK's own collection.
        dataObject.put("tags", new ArrayList<>(subscriptionOption.getTags()));
        if (subscriptionOption.getPresentedOfferingIdentifier() != null) {
            dataObject.put("presentedOfferingIdentifier", subscriptionOption.getPresentedOfferingIdentifier());
        }
        if (subscriptionOption.getPresentedOfferingContext() != null) {
            dataObject.put("presentedOfferingContext", serializePresentedOfferingContext(subscriptionOption.getPresentedOfferingContext()));
        }
        dataObject.put("isBasePlan", subscriptionOption.isBasePlan());
        if (subscriptionOption.getBillingPeriod() != null) {
            dataObject.put("billingPeriod", serializePeriod(subscriptionOption.getBillingPeriod()));
        }
        dataObject.put("isPrepaid", subscriptionOption.isPrepaid());
        if (subscriptionOption.getFullPricePhase() != null) {
            dataObject.put("fullPricePhase", serializePricingPhase(subscriptionOption.getFullPricePhase()));
        }
        if (subscriptionOption.getFreePhase() != null) {
            dataObject.put("freePhase", serializePricingPhase(subscriptionOption.getFreePhase()));
        }
        if (subscriptionOption.getIntroPhase() != null) {
            dataObject.put("introPhase", serializePricingPhase(subscriptionOption.getIntroPhase()));
        }
        dataObject.put("purchasingData", serializePurchasingData(subscriptionOption.getPurchasingData()));
        if (subscriptionOption.getInstallmentsInfo() != null) {
            dataObject.put("installmentsInfo", serializeInstallmentsInfo(subscriptionOption.getInstallmentsInfo()));
        }

        // Serializing an option registers it for later lookup by id; this is how
        // purchaseWithParams can find an option that the caller has only seen in a serialized
        // result. Wrapping it in a one-element list reuses the merge in cacheSubscriptionOptions,
        // which replaces an earlier option with the same id.
        List<SubscriptionOption> saveSubscriptionOptions = new ArrayList<>();
        saveSubscriptionOptions.add(subscriptionOption);
        cacheSubscriptionOptions(saveSubscriptionOptions);

        return dataObject;
    }

    /**
     * Serializes each option in order, which also caches every one of them that has a non-null id.
     */
    public List<Map<String, Object>> serializeSubscriptionOptions(List<SubscriptionOption> subscriptionOptions) {
        List<Map<String, Object>> dataArray = new ArrayList<>();

        for (SubscriptionOption subscriptionOption : subscriptionOptions) {
            dataArray.add(serializeSubscriptionOption(subscriptionOption));
        }

        return dataArray; // Return the populated list
    }

    /*
     * Serialize StoreProduct
     */
    public Map<String, Object> serializeStoreProduct(StoreProduct product) {
        // Always writes id, type, price, name, title, description and purchasingData; period,
        // subscription options, default option, presentation data and sku appear only when
        // non-null. products() keys its response by SKU, which is also the key purchaseProduct
        // looks up.
        Map<String, Object> dataObject = new HashMap<>();
        dataObject.put("id", product.getId());
        dataObject.put("type", product.getType().toString());
        dataObject.put("price", serializePrice(product.getPrice()));
        dataObject.put("name", product.getName());
        dataObject.put("title", product.getTitle());
        dataObject.put("description", product.getDescription());
        if (product.getPeriod() != null) {
            dataObject.put("period", serializePeriod(product.getPeriod()));
        }
        if (product.getSubscriptionOptions() != null) {
            dataObject.put("subscriptionOptions", serializeSubscriptionOptions(product.getSubscriptionOptions()));
        }
        // If the default option shares an id with one in the subscription list, caching it a
        // second time replaces the earlier entry, so the cache still keeps a single option for
        // that id.
        if (product.getDefaultOption() != null) {
            dataObject.put("defaultOption", serializeSubscriptionOption(product.getDefaultOption()));
        }
        dataObject.put("purchasingData", serializePurchasingData(product.getPurchasingData()));
        if (product.getPresentedOfferingIdentifier() != null) {
            dataObject.put("presentedOfferingIdentifier", product.getPresentedOfferingIdentifier());
        }
        if (product.getPresentedOfferingContext() != null) {
            dataObject.put("presentedOfferingContext", serializePresentedOfferingContext(product.getPresentedOfferingContext()));
        }
        if (product.getSku() != null) {
            dataObject.put("sku", product.getSku());
        }
        return dataObject;
    }

    /**
     * Renders a date as year-month-day and 24-hour time with seconds; null stays null, so optional
     * dates pass through as null values.
     */
    public String formatDate(Date date) {
        if (date == null) {
            return null;
        }
        // Define the desired format
        String pattern = "yyyy-MM-dd HH:mm:ss";
        // A new formatter is built on every call, so no SimpleDateFormat instance, which holds
        // mutable state, is shared between calls. It uses the default time zone and writes no
        // offset, so the same instant prints differently on devices set to different zones.
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, Locale.getDefault());
        return dateFormat.format(date);
    }


    /*
     * Serialize EntitlementInfo
     */
    public Map<String, Object> serializeEntitlementInfo(EntitlementInfo entitlement) {
        // Dates go through formatDate, so absent dates such as expirationDate,
        // unsubscribeDetectedAt and billingIssueDetectedAt become null entries rather than missing
        // keys; productPlanIdentifier is the one field omitted when null.
        Map<String, Object> dataObject = new HashMap<>();
        dataObject.put("identifier", entitlement.getIdentifier());
        dataObject.put("isActive", entitlement.isActive());
        dataObject.put("willRenew", entitlement.getWillRenew());
        dataObject.put("periodType", entitlement.getPeriodType().toString());
        dataObject.put("latestPurchaseDate", formatDate(entitlement.getLatestPurchaseDate()));
        dataObject.put("originalPurchaseDate", formatDate(entitlement.getOriginalPurchaseDate()));
        dataObject.put("expirationDate", formatDate(entitlement.getExpirationDate()));
        dataObject.put("store", entitlement.getStore().toString());
        dataObject.put("productIdentifier", entitlement.getProductIdentifier());
        if (entitlement.getProductPlanIdentifier() != null) {
            dataObject.put("productPlanIdentifier", entitlement.getProductPlanIdentifier());
        }
        dataObject.put("isSandbox", entitlement.isSandbox());
        dataObject.put("unsubscribeDetectedAt", formatDate(entitlement.getUnsubscribeDetectedAt()));
        dataObject.put("billingIssueDetectedAt", formatDate(entitlement.getBillingIssueDetectedAt()));
        dataObject.put("ownershipType", entitlement.getOwnershipType().toString());
        dataObject.put("verification", entitlement.getVerification().toString());
        return dataObject;
    }

    /*
     * Serialize EntitlementInfos
     */
    public Map<String, Object> serializeEntitlementInfos(EntitlementInfos entitlementInfos) {
        // Produces {"all": {identifier: entitlement map}, "verification": text}, keeping the SDK's
        // map keys.
        Map<String, Object> dataObject = new HashMap<>();

        // Add all entitlements
        Map<String, Object> all = new HashMap<>();
        for (Map.Entry<String, EntitlementInfo> entry : entitlementInfos.getAll().entrySet()) {
            all.put(entry.getKey(), serializeEntitlementInfo(entry.getValue()));
        }
        dataObject.put("all", all);

        // Add verification state
        dataObject.put("verification", entitlementInfos.getVerification().toString());

        // Return the final data object
        return dataObject;
    }

    /**
     * Serializes a non-subscription purchase; purchaseDate is always written, possibly as null
     * through formatDate, while storeTransactionId, displayName, originalPurchaseDate and price
     * are added only when present.
     */
    private Map<String, Object> serializeTransaction(Transaction transaction) {
        Map<String, Object> dataObject = new HashMap<>();
        dataObject.put("transactionIdentifier", transaction.getTransactionIdentifier());
        dataObject.put("revenuecatId", transaction.getRevenuecatId());
        dataObject.put("productIdentifier", transaction.getProductIdentifier());
        dataObject.put("productId", transaction.getProductId());
        dataObject.put("purchaseDate", formatDate(transaction.getPurchaseDate()));
        if (transaction.getStoreTransactionId() != null) {
            dataObject.put("storeTransactionId", transaction.getStoreTransactionId());
        }
        dataObject.put("store", transaction.getStore().toString());
        if (transaction.getDisplayName() != null) {
            dataObject.put("displayName", transaction.getDisplayName());
        }
        dataObject.put("isSandbox", transaction.isSandbox());
        if (transaction.getOriginalPurchaseDate() != null) {
            dataObject.put("originalPurchaseDate", formatDate(transaction.getOriginalPurchaseDate()));
        }
        if (transaction.getPrice() != null) {
            dataObject.put("price", serializePrice(transaction.getPrice()));
        }

        return dataObject;
    }

    /**
     * Exports the store transaction returned by a completed purchase. Optional fields are omitted
     * when null, and enum fields are sent as toString text, except replacementMode, which uses its
     * getName value.
     */
    private Map<String, Object> serializeStoreTransaction(StoreTransaction transaction) {
        Map<String, Object> dataObject = new HashMap<>();
        if (transaction.getOrderId() != null) {
            dataObject.put("orderId", transaction.getOrderId());
        }
        if (transaction.getProductIds() != null) {
            // Product ids are copied into an ArrayList so the map carries a plain list whatever
            // collection type the SDK returns.
            dataObject.put("productIds", new ArrayList<>(transaction.getProductIds())); // Convert to List<String>
        }
        dataObject.put("type", transaction.getType().toString());
        // purchaseTime is passed through as the SDK's number, not formatted like the Date fields
        // elsewhere.
        dataObject.put("purchaseTime", transaction.getPurchaseTime());
        dataObject.put("purchaseToken", transaction.getPurchaseToken());
        dataObject.put("purchaseState", transaction.getPurchaseState().toString());
        dataObject.put("isAutoRenewing", transaction.isAutoRenewing());
        if (transaction.getSignature() != null) {
            dataObject.put("signature", transaction.getSignature());
        }
        // originalJson is converted to its string form, so the caller receives the raw purchase
        // JSON as text.
        dataObject.put("originalJson", transaction.getOriginalJson().toString());
        if (transaction.getPresentedOfferingContext() != null) {
            dataObject.put("presentedOfferingContext", serializePresentedOfferingContext(transaction.getPresentedOfferingContext()));
        }
        if (transaction.getStoreUserID() != null) {
            dataObject.put("storeUserID", transaction.getStoreUserID());
        }
        dataObject.put("purchaseType", transaction.getPurchaseType().toString());
        if (transaction.getMarketplace() != null) {
            dataObject.put("marketplace", transaction.getMarketplace());
        }
        if (transaction.getSubscriptionOptionId() != null) {
            dataObject.put("subscriptionOptionId", transaction.getSubscriptionOptionId());
        }
        if (transaction.getReplacementMode() != null) {
            dataObject.put("replacementMode", transaction.getReplacementMode().getName());
        }
        return dataObject;
    }


    /**
     * Builds one entry of subscriptionsByProductIdentifier; unlike serializeEntitlementInfo, every
     * optional date here except purchaseDate is omitted when null instead of being written as
     * null.
     */
    private Map<String, Object> serializeSubscriptionInfo(SubscriptionInfo subscriptionInfo) {
        Map<String, Object> dataObject = new HashMap<>();
        dataObject.put("productIdentifier", subscriptionInfo.getProductIdentifier());
        dataObject.put("purchaseDate", formatDate(subscriptionInfo.getPurchaseDate()));
        if (subscriptionInfo.getOriginalPurchaseDate() != null) {
            dataObject.put("originalPurchaseDate", formatDate(subscriptionInfo.getOriginalPurchaseDate()));
        }
        if (subscriptionInfo.getExpiresDate() != null) {
            dataObject.put("expiresDate", formatDate(subscriptionInfo.getExpiresDate()));
        }
        dataObject.put("store", subscriptionInfo.getStore().toString());
        if (subscriptionInfo.getUnsubscribeDetectedAt() != null) {
            dataObject.put("unsubscribeDetectedAt", formatDate(subscriptionInfo.getUnsubscribeDetectedAt()));
        }
        dataObject.put("isSandbox", subscriptionInfo.isSandbox());
        if (subscriptionInfo.getBillingIssuesDetectedAt() != null) {
            dataObject.put("billingIssuesDetectedAt", formatDate(subscriptionInfo.getBillingIssuesDetectedAt()));
        }
        if (subscriptionInfo.getGracePeriodExpiresDate() != null) {
            dataObject.put("gracePeriodExpiresDate", formatDate(subscriptionInfo.getGracePeriodExpiresDate()));
        }
        dataObject.put("ownershipType", subscriptionInfo.getOwnershipType().toString());
        dataObject.put("periodType", subscriptionInfo.getPeriodType().toString());
        if (subscriptionInfo.getRefundedAt() != null) {
            dataObject.put("refundedAt", formatDate(subscriptionInfo.getRefundedAt()));
        }
        if (subscriptionInfo.getStoreTransactionId() != null) {
            dataObject.put("storeTransactionId", subscriptionInfo.getStoreTransactionId());
        }
        if (subscriptionInfo.getAutoResumeDate() != null) {
            dataObject.put("autoResumeDate", formatDate(subscriptionInfo.getAutoResumeDate()));
        }
        if (subscriptionInfo.getDisplayName() != null) {
            dataObject.put("displayName", subscriptionInfo.getDisplayName());
        }
        if (subscriptionInfo.getPrice() != null) {
            dataObject.put("price", serializePrice(subscriptionInfo.getPrice()));
        }
        if (subscriptionInfo.getProductPlanIdentifier() != null) {
            dataObject.put("productPlanIdentifier", subscriptionInfo.getProductPlanIdentifier());
        }
        if (subscriptionInfo.getManagementURL() != null) {
            dataObject.put("managementURL", subscriptionInfo.getManagementURL());
        }
        dataObject.put("isActive", subscriptionInfo.isActive());
        dataObject.put("willRenew", subscriptionInfo.getWillRenew());

        return dataObject;
    }

    /**
     * Combines entitlements, per-product date maps, identity fields, purchased id lists,
     * non-subscription transactions and per-product subscription info into one map. The purchase,
     * restore, login, logout, syncPurchases, customer-info and update-listener success paths all
     * send it under "customerInfo".
     */
    public Map<String, Object> serializeCustomerInfo(CustomerInfo customerInfo) {
        Map<String, Object> dataObject = new HashMap<>();

        // Convert entitlements
        dataObject.put("entitlements", serializeEntitlementInfos(customerInfo.getEntitlements()));

        // Convert allExpirationDatesByProduct
        Map<String, String> jsonDatesByProduct = new HashMap<>();
        // Each product's expiration date is formatted; a product with no expiration date keeps its
        // key with a null value.
        for (Map.Entry<String, Date> entry : customerInfo.getAllExpirationDatesByProduct().entrySet()) {
            Date date = entry.getValue();
            jsonDatesByProduct.put(entry.getKey(), formatDate(date));
        }
        dataObject.put("allExpirationDatesByProduct", jsonDatesByProduct);

        // Convert allPurchaseDatesByProduct
        Map<String, String> jsonDatesByPurchaseProduct = new HashMap<>();
        // Same conversion for purchase dates, keyed by product identifier.
        for (Map.Entry<String, Date> entry : customerInfo.getAllPurchaseDatesByProduct().entrySet()) {
            Date date = entry.getValue();
            jsonDatesByPurchaseProduct.put(entry.getKey(), formatDate(date));
        }
        dataObject.put("allPurchaseDatesByProduct", jsonDatesByPurchaseProduct);

        // Convert requestDate
        dataObject.put("requestDate", formatDate(customerInfo.getRequestDate()));

        // Convert schemaVersion
        dataObject.put("schemaVersion", customerInfo.getSchemaVersion());

        // Convert firstSeen
        dataObject.put("firstSeen", formatDate(customerInfo.getFirstSeen()));

        // Convert originalAppUserId
        dataObject.put("originalAppUserId", customerInfo.getOriginalAppUserId());

        // Convert managementURL
        if (customerInfo.getManagementURL() != null) {
            dataObject.put("managementURL", customerInfo.getManagementURL());
        }

        // Convert originalPurchaseDate
        dataObject.put("originalPurchaseDate", formatDate(customerInfo.getOriginalPurchaseDate()));

        // Convert activeSubscriptions
        dataObject.put("activeSubscriptions", new ArrayList<>(customerInfo.getActiveSubscriptions()));

        // Convert allPurchasedSkus
        dataObject.put("allPurchasedSkus", new ArrayList<>(customerInfo.getAllPurchasedSkus()));

        // Convert allPurchasedProductIds
        dataObject.put("allPurchasedProductIds", new ArrayList<>(customerInfo.getAllPurchasedProductIds()));

        // Convert latestExpirationDate
        if (customerInfo.getLatestExpirationDate() != null) {
            // Omitted entirely when there is no latest expiration date.
            dataObject.put("latestExpirationDate", formatDate(customerInfo.getLatestExpirationDate()));
        }

        // Convert nonSubscriptions
        List<Map<String, Object>> nonSubscriptions = new ArrayList<>();
        for (Transaction transaction : customerInfo.getNonSubscriptionTransactions()) {
            nonSubscriptions.add(serializeTransaction(transaction));
        }
        dataObject.put("nonSubscriptionTransactions", nonSubscriptions);

        // Convert subscriptionsByProductIdentifier
        Map<String, Object> subscriptionsByProduct = new HashMap<>();
        // Keyed by the SDK's own product identifiers, with each value built by
        // serializeSubscriptionInfo.
        for (Map.Entry<String, SubscriptionInfo> entry : customerInfo.getSubscriptionsByProductIdentifier().entrySet()) {
            subscriptionsByProduct.put(entry.getKey(), serializeSubscriptionInfo(entry.getValue()));
        }
        dataObject.put("subscriptionsByProductIdentifier", subscriptionsByProduct);

        return dataObject;

    }

    /**
     * Walks down the ContextWrapper chain through getBaseContext until it meets an Activity. It
     * returns null when the chain ends at a context that is neither an Activity nor a wrapper. For
     * example, a wrapper directly around an Activity yields that Activity after one step.
     */
    public static Activity getActivityFromContext(Context context) {
        Activity foundActivity = null;
        while (context instanceof ContextWrapper) {
            // Activity is itself a ContextWrapper, so it must be tested before unwrapping;
            // otherwise the loop would step past it to its base context.
            if (context instanceof Activity) {
                foundActivity = (Activity) context;
                break;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }

        return foundActivity;
    }

    /*
     * setUpdatedCustomerInfoListener
     */
    public void setUpdatedCustomerInfoListener(final CompletionHandler callback) {

        // Registers one listener on the shared Purchases instance that forwards each customer-info
        // update to callback in the same {"response": {"customerInfo": ...}} shape used elsewhere.
        // When the SDK is not configured it only logs and never calls callback, so this must run
        // after configuration.
        if (!Purchases.isConfigured()) {
            Log.e(TAG, "revenueCat [RevenueCat] not configured");
            return;
        }

        Purchases.getSharedInstance().setUpdatedCustomerInfoListener(new UpdatedCustomerInfoListener() {
            @Override
            public void onReceived(final CustomerInfo customerInfo) {
                // A null update is reported as an error message instead of being serialized.
                if (customerInfo == null) {
                    callback.onResult(null, "No customer information available.");
                    return;
                }

                Map<String, Object> dataObject = new HashMap<>();
                dataObject.put("customerInfo", serializeCustomerInfo(customerInfo));
                // wrap with response
                Map<String, Object> response = new HashMap<>();
                response.put("response", dataObject);

                callback.onResult(response, null);
            }
        });
    }

    /*
     * configureWithAPIKey
     */
    public void configureWithAPIKey(Context context, String apiKey) {
        // Configures the SDK with default options; the other SDK-calling methods here return a
        // not-configured error until a configure method has run.
        Purchases.configure(new PurchasesConfiguration.Builder(context, apiKey)
                .build());
    }

    /*
     * configureWithConfiguration
     */
    public void configureWithConfiguration(Context context, String apiKey, String purchasesAreCompletedBy,
            String appUserId) {

        // Only the exact, case-sensitive value "myApp" selects MY_APP; every other string,
        // including "MyApp", keeps the REVENUECAT default. The argument must be non-null because
        // equals is called on it.
        PurchasesAreCompletedBy purchasesAreCompletedByType = PurchasesAreCompletedBy.REVENUECAT;
        if (purchasesAreCompletedBy.equals("myApp")) {
            purchasesAreCompletedByType = PurchasesAreCompletedBy.MY_APP;
        }
        // Unlike configureWithAPIKey, this also sets the purchase-completion mode and the app user
        // id.
        Purchases.configure(new PurchasesConfiguration.Builder(context, apiKey)
                .purchasesAreCompletedBy(purchasesAreCompletedByType)
                .appUserID(appUserId)
                .build());

    }

    /*
     * testSDKHealth
     */
    public void testSDKHealth() {
        Log.d(TAG, "testSDKHealth not available.");
    }

    /*
     * isConfigured
     */
    public Boolean isConfigured() {
        // Reports the SDK's own configured flag; no state of this helper affects it.
        return Purchases.isConfigured();
    }

    /*
     * setLogLevel
     */
    public void setLogLevel(String level) {
        // Matching is case-insensitive, so "DEBUG" and "debug" both select DEBUG; an unrecognized
        // level such as "trace" falls through the switch and keeps the INFO default. level must be
        // non-null because toLowerCase is called on it.
        LogLevel logLevel = LogLevel.INFO;
        String lowercaseLevel = level.toLowerCase();

        switch (lowercaseLevel) {
            case "verbose":
                logLevel = LogLevel.VERBOSE;
                break;
            case "debug":
                logLevel = LogLevel.DEBUG;
                break;
            case "info":
                logLevel = LogLevel.INFO;
                break;
            case "warn":
                logLevel = LogLevel.WARN;
                break;
            case "error":
                logLevel = LogLevel.ERROR;
                break;
        }
        // Applied on the Purchases class rather than the shared instance, so this method makes no
        // configured check.
        Purchases.setLogLevel(logLevel);
    }

    /*
     * getLogLevel
     */
    public String getLogLevel() {

        // Returns an empty string when not configured, so callers can tell that case apart from
        // "unknown", which means the SDK reported a level outside the five mapped below.
        if (!Purchases.isConfigured()) {
            Log.e(TAG, "revenueCat [RevenueCat] not configured");
            return "";
        }

        // Get the current log level from Purchases
        LogLevel currentLogLevel = Purchases.getLogLevel();

        // Convert the LogLevel enum to a String for Lua
        String logLevelString = "unknown";

        if (currentLogLevel == LogLevel.VERBOSE) {
            logLevelString = "verbose";
        } else if (currentLogLevel == LogLevel.DEBUG) {
            logLevelString = "debug";
        } else if (currentLogLevel == LogLevel.INFO) {
            logLevelString = "info";
        } else if (currentLogLevel == LogLevel.WARN) {
            logLevelString = "warn";
        } else if (currentLogLevel == LogLevel.ERROR) {
            logLevelString = "error";
        }

        return logLevelString;
    }

    /*
     * getAppUserID
     */
    public String getAppUserID() {
        // Returns an empty string instead of an id when the SDK is not configured.
        if (!Purchases.isConfigured()) {
            Log.e(TAG, "revenueCat [RevenueCat] not configured");
            return "";
        }

        return Purchases.getSharedInstance().getAppUserID();
    }

    /*
     * isAnonymous
     */
    public Boolean isAnonymous() {
        // Reports true when not configured, so an unconfigured helper looks like an anonymous
        // user.
        if (!Purchases.isConfigured()) {
            Log.e(TAG, "revenueCat [RevenueCat] not configured");
            return true;
        }

        return Purchases.getSharedInstance().isAnonymous();
    }

    /*
     * isSandbox
     */
    public void isSandbox() {
        Log.d(TAG, "isSandbox not available.");
    }

    /*
     * getOfferings
     */
    public void getOfferings(final CompletionHandler callback) {
        // Fetches offerings and returns the map from serializeOfferings directly, which already
        // carries its "response" wrapper; serializing also fills the package and
        // subscription-option caches. Like the other SDK calls, a not-configured state is reported
        // as an error without calling the SDK.
        if (!Purchases.isConfigured()) {
            Log.e(TAG, "revenueCat [RevenueCat] not configured");
            callback.onResult(null, "[RevenueCat] not configured");
            return;
        }

        Purchases.getSharedInstance().getOfferings(new ReceiveOfferingsCallback() {
            @Override
            public void onReceived(final Offerings offerings) {

                // A missing current offering is treated as an error even if other offerings exist,
                // so nothing is cached in that case.
                Offering curr = offerings.getCurrent();
                if (curr == null) {
                    callback.onResult(null, "No offer available");
                    return;
                }

                callback.onResult(serializeOfferings(offerings), null);
            }

            @Override
            public void onError(final PurchasesError error) {
                Log.e("RevenueCat", "Failed to get offerings: " + error.getMessage());
                callback.onResult(null, error.getMessage());
            }
        });
    }

    /*
     * cachedOfferings
     */
    public void cachedOfferings() {
        Log.d(TAG, "cachedOfferings is same as getOfferings.");
    }

    /*
     * products
     */
    public void products(List<String> productIDs, final CompletionHandler callback) {
        // Requests the given product ids, caches the returned products by SKU and answers with
        // {"response": {"products": {sku: product map}}}; an empty result is reported as an error
        // and caches nothing.
        if (!Purchases.isConfigured()) {
            Log.e(TAG, "revenueCat [RevenueCat] not configured");
            callback.onResult(null, "[RevenueCat] not configured");
            return;
        }

        Purchases.getSharedInstance().getProducts(productIDs,
                new GetStoreProductsCallback() {
                    @Override
                    public void onReceived(List<StoreProduct> products) {

                        if (products.isEmpty()) {
                            callback.onResult(null, "No product available");
                            return;
                        }
                        // The only place that fills the product cache used by purchaseProduct and
                        // by product-based purchaseWithParams.
                        cacheStoreProducts(products);
                        Map<String, Object> productsData = new HashMap<>();
                        // Two products with the same SKU collapse into one entry here, the later
                        // one winning, which matches how the cache removes duplicates.
                        for (StoreProduct product : products) {
                            productsData.put(product.getSku(), serializeStoreProduct(product));
                        }
                        // Wrap products inside the response object
                        Map<String, Object> response = new HashMap<>();
                        response.put("products", productsData);

                        Map<String, Object> responseWrapper = new HashMap<>();
                        responseWrapper.put("response", response);

                        callback.onResult(responseWrapper, null);
                    }

                    @Override
                    public void onError(final PurchasesError error) {
                        Log.e(TAG, "Failed to fetch products: " + error.getMessage());
                        callback.onResult(null, error.getMessage());
                    }
                });
    }

    /*
     * getProducts
     */
    public void getProducts() {
        Log.d(TAG, "getProducts is same as products");
    }

    /*
     * purchaseProduct
     */
    public void purchaseProduct(Activity activity, String productIdentifier, final CompletionHandler callback) {
        // Resolves productIdentifier against the SKU cache filled by products(...) and starts a
        // purchase with the StoreProduct it finds; an unknown identifier returns an error before
        // the SDK is called.
        if (!Purchases.isConfigured()) {
            Log.e(TAG, "revenueCat [RevenueCat] not configured");
            callback.onResult(null, "[RevenueCat] not configured");
            return;
        }

        StoreProduct storeProduct = getStoreProduct(productIdentifier);
        if (storeProduct == null) {
            String errorMsg = "product with " + productIdentifier
                    + " not available. Please make sure you have getProducts called correctly.";
            Log.e("RevenueCat", errorMsg);
            callback.onResult(null, errorMsg);
            return;
        }

        Purchases.getSharedInstance().purchaseProduct(activity, storeProduct, new PurchaseCallback() {
            @Override
            public void onError(final PurchasesError error, boolean userCancelled) {
                // The userCancelled flag is not passed on, so a cancellation reaches the caller as
                // an error message just like a failure.
                Log.e("RevenueCat", "Failed during purchase : " + error.getMessage());
                callback.onResult(null, error.getMessage());
            }

            @Override
            public void onCompleted(final StoreTransaction storeTransaction,
                    final CustomerInfo customerInfo) {

                // Success carries both the updated customer info and the store transaction under
                // "response".
                Map<String, Object> dataObject = new HashMap<>();
                dataObject.put("customerInfo", serializeCustomerInfo(customerInfo));
                dataObject.put("storeTransaction", serializeStoreTransaction(storeTransaction));

                // wrap with response
                Map<String, Object> response = new HashMap<>();
                response.put("response", dataObject);
                callback.onResult(response, null);
            }
        });
    }

    /*
     * purchaseProductAsync
     */
    public void purchaseProductAsync() {
        Log.d(TAG, "purchaseProductAsync is same as purchaseProduct");
    }

    /*
     * purchasePackage
     */
    public void purchasePackage(Activity activity, String packageIdentifier, final CompletionHandler callback) {
        // Resolves packageIdentifier against the package cache filled by serializing offerings,
        // then starts the purchase with that Package; an unknown identifier returns an error
        // without calling the SDK.
        if (!Purchases.isConfigured()) {
            Log.e(TAG, "revenueCat [RevenueCat] not configured");
            callback.onResult(null, "[RevenueCat] not configured");
            return;
        }

        Package pkg = getPackage(packageIdentifier);
        if (pkg == null) {
            String errorMsg = "package with " + packageIdentifier
                    + " not available. Please make sure you have getOffers called correctly.";
            Log.e(TAG, errorMsg);
            callback.onResult(null, errorMsg);
            return;
        }

        Purchases.getSharedInstance().purchasePackage(activity, pkg,
                new PurchaseCallback() {
                    @Override
                    public void onError(final PurchasesError error, boolean userCancelled) {
                        // As in purchaseProduct, cancellation and failure both arrive as an error
                        // message.
                        Log.e(TAG, "Failed during purchase : " + error.getMessage());
                        callback.onResult(null, error.getMessage());
                    }

                    @Override
                    public void onCompleted(final StoreTransaction storeTransaction,
                            final CustomerInfo customerInfo) {

                        Map<String, Object> dataObject = new HashMap<>();
                        dataObject.put("customerInfo", serializeCustomerInfo(customerInfo));
                        dataObject.put("storeTransaction", serializeStoreTransaction(storeTransaction));
                        // wrap with response
                        Map<String, Object> response = new HashMap<>();
                        response.put("response", dataObject);
                        callback.onResult(response, null);
                    }
                });
    }

    /*
     * purchasePackageAsync
     */
    public void purchasePackageAsync() {
        Log.d(TAG, "purchasePackageAsync is same as purchasePackage");
    }

    /*
     * purchaseWithParams
     */
    public void purchaseWithParams(
            Activity activity,
            String packageIdentifier,
            String productIdentifier,
            String subscriptionOptionId,
            Boolean isPersonalizedPrice,
            String oldProductIdentifier,
            String googleReplacementModeString,
            String presentedOfferContexIdentifier,
            String obfuscatedAccountId,
            final CompletionHandler callback) {
        // Resolves each non-null identifier against its cache and fails at the first one that
        // cannot be found. It then builds PurchaseParams from the first available of package,
        // product and subscription option, in that order. For example, when both a package id and
        // a product id are given, both must be cached, but the purchase is built from the package.
        // Optional settings are applied only when their arguments are non-null.
        if (!Purchases.isConfigured()) {
            Log.e(TAG, "revenueCat [RevenueCat] not configured");
            callback.onResult(null, "[RevenueCat] not configured");
            return;
        }

        /* build Package */
        Package pkg = null;
        // A null packageIdentifier skips this step; a non-null one that is not cached stops the
        // whole purchase even if a product or option id would have worked.
        if (packageIdentifier != null) {
            pkg = getPackage(packageIdentifier);
            if (pkg == null) {
                String errorMsg = "package with " + packageIdentifier
                        + " not available. Please make sure you have getOffers called correctly.";
                Log.e(TAG, errorMsg);
                callback.onResult(null, errorMsg);
                return;
            }
        }

        /* build Product */
        StoreProduct storeProduct = null;
        if (productIdentifier != null) {
            storeProduct = getStoreProduct(productIdentifier);
            if (storeProduct == null) {
                String errorMsg = "product with " + productIdentifier
                        + " not available. Please make sure you have getProducts called correctly.";
                Log.e(TAG, errorMsg);
                callback.onResult(null, errorMsg);
                return;
            }
        }

        /* build SubscriptionOption */
        SubscriptionOption subscriptionOption = null;
        // Looked up in the cache that is filled whenever a subscription option is serialized,
        // through products(...) or offerings.
        if (subscriptionOptionId != null) {
            subscriptionOption = getSubscriptionOption(subscriptionOptionId);
            if (subscriptionOption == null) {
                String errorMsg = "product with subscription option and id " + subscriptionOptionId
                        + " not available. Please make sure you have getProducts called correctly.";
                Log.e(TAG, errorMsg);
                callback.onResult(null, errorMsg);
                return;
            }
        }

        // if no prod or pkg or sub
        if (pkg == null && storeProduct == null && subscriptionOption == null) {
            // Reached only when all three identifiers are null.
            String errorMsg = "No product or package available for purchase.";
            Log.e(TAG, errorMsg);
            callback.onResult(null, errorMsg);
            return;
        }

        /* build Purchase Params */
        PurchaseParams.Builder purchaseParams = null;
        // Package takes precedence over product, and product over subscription option, so
        // lower-priority identifiers must still resolve but are not used for the purchase.
        if (pkg != null) {
            purchaseParams = new PurchaseParams.Builder(activity, pkg);
        } else if (storeProduct != null) {
            purchaseParams = new PurchaseParams.Builder(activity, storeProduct);
        } else if (subscriptionOption != null) {
            purchaseParams = new PurchaseParams.Builder(activity, subscriptionOption);
        }

        if (purchaseParams == null) {
            String errorMsg = "No product or package available for purchase in builder.";
            Log.e(TAG, errorMsg);
            callback.onResult(null, errorMsg);
            return;
        }

        // isPersonalizedPrice is a boxed Boolean, so null leaves the builder's own default in
        // place.
        if (isPersonalizedPrice != null) {
            purchaseParams.isPersonalizedPrice(isPersonalizedPrice);
        }
        if (oldProductIdentifier != null) {
            purchaseParams.oldProductId(oldProductIdentifier);
        }
        // The text goes through mapGoogleReplacementMode, so an unrecognized mode still produces a
        // purchase, at CHARGE_FULL_PRICE.
        if (googleReplacementModeString != null) {
            purchaseParams.googleReplacementMode(mapGoogleReplacementMode(googleReplacementModeString));
        }
        if (presentedOfferContexIdentifier != null) {
            // The context is built from an offering identifier alone; no placement or targeting
            // data is set here.
            purchaseParams.presentedOfferingContext(new PresentedOfferingContext(presentedOfferContexIdentifier));
        }
        PurchaseParams params = purchaseParams.build();

        // Results use the same shape as purchaseProduct: customer info and store transaction under
        // "response", or the error message, with cancellation not distinguished.
        Purchases.getSharedInstance().purchase(
                params,
                new PurchaseCallback() {
                    @Override
                    public void onError(PurchasesError error, boolean userCancelled) {
                        Log.e(TAG, "Failed during purchase : " + error.getMessage());
                        callback.onResult(null, error.getMessage());
                    }

                    @Override
                    public void onCompleted(StoreTransaction storeTransaction, CustomerInfo customerInfo) {

                        Map<String, Object> dataObject = new HashMap<>();
                        dataObject.put("customerInfo", serializeCustomerInfo(customerInfo));
                        dataObject.put("storeTransaction", serializeStoreTransaction(storeTransaction));

                        // wrap with response
                        Map<String, Object> response = new HashMap<>();
                        response.put("response", dataObject);
                        callback.onResult(response, null);
                    }
                });
    }

    /**
     * Case-insensitive mapping of replacement-mode text: null and unknown text both yield
     * CHARGE_FULL_PRICE, and only the unknown case logs a warning. For example, "Deferred" maps to
     * DEFERRED.
     */
    private GoogleReplacementMode mapGoogleReplacementMode(String mode) {
        if (mode == null) {
            return GoogleReplacementMode.CHARGE_FULL_PRICE;
        }

        switch (mode.toLowerCase()) {
            case "charge_full_price":
                return GoogleReplacementMode.CHARGE_FULL_PRICE;
            case "charge_prorated_price":
                return GoogleReplacementMode.CHARGE_PRORATED_PRICE;
            case "deferred":
                return GoogleReplacementMode.DEFERRED;
            case "without_proration":
                return GoogleReplacementMode.WITHOUT_PRORATION;
            case "with_time_proration":
                return GoogleReplacementMode.WITH_TIME_PRORATION;
            default:
                Log.w(TAG, "Unknown googleReplacementMode '" + mode + "', defaulting to CHARGE_FULL_PRICE");
                return GoogleReplacementMode.CHARGE_FULL_PRICE;
        }
    }

    /*
     * restorePurchases
     */
    public void restorePurchases(final CompletionHandler callback) {
        // Restores purchases through the SDK and answers with {"response": {"customerInfo": ...}}
        // or the error message.
        if (!Purchases.isConfigured()) {
            Log.e(TAG, "revenueCat [RevenueCat] not configured");
            callback.onResult(null, "[RevenueCat] not configured");
            return;
        }

        Purchases.getSharedInstance().restorePurchases(
                new ReceiveCustomerInfoCallback() {
                    @Override
                    public void onReceived(final CustomerInfo customerInfo) {
                        Map<String, Object> dataObject = new HashMap<>();
                        dataObject.put("customerInfo", serializeCustomerInfo(customerInfo));
                        // wrap with response
                        Map<String, Object> response = new HashMap<>();
                        response.put("response", dataObject);
                        callback.onResult(response, null);
                    }

                    @Override
                    public void onError(final PurchasesError error) {
                        Log.e(TAG, "Failed during restorePurchases : " + error.getMessage());
                        callback.onResult(null, error.getMessage());
                    }
                });
    }

    /*
     * restorePurchasesAsync
     */
    public void restorePurchasesAsync() {
        Log.d(TAG, "restorePurchasesAsync is same as restorePurchases");
    }

    /*
     * getCustomerInfo
     */
    public void getCustomerInfo(final CompletionHandler callback) {
        // Fetches customer info with the SDK's default fetch policy;
        // getCustomerInfoWithFetchPolicy chooses the policy from a string instead.
        if (!Purchases.isConfigured()) {
            Log.e(TAG, "revenueCat [RevenueCat] not configured");
            callback.onResult(null, "[RevenueCat] not configured");
            return;
        }

        Purchases.getSharedInstance().getCustomerInfo(
                new ReceiveCustomerInfoCallback() {
                    @Override
                    public void onReceived(final CustomerInfo customerInfo) {
                        Map<String, Object> dataObject = new HashMap<>();
                        dataObject.put("customerInfo", serializeCustomerInfo(customerInfo));
                        // wrap with response
                        Map<String, Object> response = new HashMap<>();
                        response.put("response", dataObject);
                        callback.onResult(response, null);
                    }

                    @Override
                    public void onError(final PurchasesError error) {
                        Log.e(TAG, "Failed during getCustomerInfo : " + error.getMessage());
                        callback.onResult(null, error.getMessage());
                    }
                });
    }

    /*
     * customerInfoAsync
     */
    public void customerInfoAsync() {
        Log.d(TAG, "customerInfoAsync is same as getCustomerInfo");
    }

    /*
     * getCustomerInfoWithFetchPolicy
     */
    public void getCustomerInfoWithFetchPolicy(String string, final CompletionHandler callback) {
        // Picks a CacheFetchPolicy by substring search in string, so the argument must be
        // non-null. The checks run in order, the first match wins, and text matching none of them
        // keeps FETCH_CURRENT; for example, "fromCacheOnly" selects CACHE_ONLY.
        if (!Purchases.isConfigured()) {
            Log.e(TAG, "revenueCat [RevenueCat] not configured");
            callback.onResult(null, "[RevenueCat] not configured");
            return;
        }

        CacheFetchPolicy fetchPolicy = CacheFetchPolicy.FETCH_CURRENT;
        if (string.contains("fromCacheOnly")) {
            fetchPolicy = CacheFetchPolicy.CACHE_ONLY;
        } else if (string.contains("fetchCurrent")) {
            fetchPolicy = CacheFetchPolicy.FETCH_CURRENT;
        } else if (string.contains("notStaleCachedOrFetched")) {
            fetchPolicy = CacheFetchPolicy.NOT_STALE_CACHED_OR_CURRENT;
        } else if (string.contains("cachedOrFetched")) {
            // contains is case-sensitive, so "notStaleCachedOrFetched", with its capital C, is
            // caught by the earlier check and never matches here.
            fetchPolicy = CacheFetchPolicy.CACHED_OR_FETCHED;
        }
        // Results use the same customerInfo wrapper as getCustomerInfo.
        Purchases.getSharedInstance().getCustomerInfo(fetchPolicy,
                new ReceiveCustomerInfoCallback() {
                    @Override
                    public void onReceived(final CustomerInfo customerInfo) {
                        Map<String, Object> dataObject = new HashMap<>();
                        dataObject.put("customerInfo", serializeCustomerInfo(customerInfo));
                        // wrap with response
                        Map<String, Object> response = new HashMap<>();
                        response.put("response", dataObject);
                        callback.onResult(response, null);
                    }

                    @Override
                    public void onError(final PurchasesError error) {
                        Log.e(TAG, "Failed during getCustomerInfoWithFetchPolicy : " + error.getMessage());
                        callback.onResult(null, error.getMessage());
                    }
                });
    }

    /*
     * getCustomerInfoWithFetchPolicyAsync
     */
    public void getCustomerInfoWithFetchPolicyAsync() {
        Log.d(TAG, "getCustomerInfoWithFetchPolicyAsync is same as getCustomerInfoWithFetchPolicy");
    }

    /*
     * logIn
     */
    public void logIn(String id, final CompletionHandler callback) {
        // Switches the SDK to the given app user id; the success map adds "created", the SDK's
        // flag for whether this id was new, next to the customer info.
        if (!Purchases.isConfigured()) {
            Log.e(TAG, "revenueCat [RevenueCat] not configured");
            callback.onResult(null, "[RevenueCat] not configured");
            return;
        }

        Purchases.getSharedInstance().logIn(id, new LogInCallback() {
            @Override
            public void onReceived(final CustomerInfo customerInfo, boolean isNewUser) {
                Map<String, Object> dataObject = new HashMap<>();
                dataObject.put("customerInfo", serializeCustomerInfo(customerInfo));
                dataObject.put("created", isNewUser);
                // wrap with response
                Map<String, Object> response = new HashMap<>();
                response.put("response", dataObject);
                callback.onResult(response, null);
            }

            @Override
            public void onError(final PurchasesError error) {
                Log.e(TAG, "Failed during logIn : " + error.getMessage());
                callback.onResult(null, error.getMessage());
            }
        });
    }

    /*
     * logInAsync
     */
    public void logInAsync() {
        Log.d(TAG, "logInAsync is same as logIn");
    }

    /*
     * logOut
     */
    public void logOut(final CompletionHandler callback) {
        // Logs the current user out and answers with the resulting customer info, or with the
        // SDK's error message.
        if (!Purchases.isConfigured()) {
            Log.e(TAG, "revenueCat [RevenueCat] not configured");
            callback.onResult(null, "[RevenueCat] not configured");
            return;
        }

        Purchases.getSharedInstance().logOut(new ReceiveCustomerInfoCallback() {
            @Override
            public void onReceived(final CustomerInfo customerInfo) {
                Map<String, Object> dataObject = new HashMap<>();
                dataObject.put("customerInfo", serializeCustomerInfo(customerInfo));
                // wrap with response
                Map<String, Object> response = new HashMap<>();
                response.put("response", dataObject);
                callback.onResult(response, null);
            }

            @Override
            public void onError(final PurchasesError error) {
                Log.e(TAG, "Failed during logOut : " + error.getMessage());
                callback.onResult(null, error.getMessage());
            }

        });
    }

    /*
     * logOutAsync
     */
    public void logOutAsync() {
        Log.d(TAG, "logOutAsync is same as logOut");
    }

    /*
     * syncAttributesAndOfferingsIfNeeded
     */
    public void syncAttributesAndOfferingsIfNeeded(final CompletionHandler callback) {
        // Asks the SDK to sync attributes and offerings if needed. On success it behaves like
        // getOfferings, including the error when there is no current offering and the caching done
        // by serializeOfferings.
        if (!Purchases.isConfigured()) {
            Log.e(TAG, "revenueCat [RevenueCat] not configured");
            callback.onResult(null, "[RevenueCat] not configured");
            return;
        }

        Purchases.getSharedInstance().syncAttributesAndOfferingsIfNeeded(new SyncAttributesAndOfferingsCallback() {
            @Override
            public void onSuccess(final Offerings offerings) {
                Offering curr = offerings.getCurrent();
                if (curr == null) {
                    callback.onResult(null, "No offer available");
                    return;
                }

                callback.onResult(serializeOfferings(offerings), null);
            }

            @Override
            public void onError(final PurchasesError error) {
                Log.e(TAG, "Failed during syncAttributesAndOfferingsIfNeeded : " + error.getMessage());
                callback.onResult(null, error.getMessage());
            }
        });
    }

    /*
     * getStorefrontCountryCode
     */
    public void getStorefrontCountryCode(final CompletionHandler callback) {
        // Answers with {"response": {"storefrontCountryCode": code}} or the error message.
        if (!Purchases.isConfigured()) {
            Log.e(TAG, "revenueCat [RevenueCat] not configured");
            callback.onResult(null, "[RevenueCat] not configured");
            return;
        }

        Purchases.getSharedInstance().getStorefrontCountryCode(new GetStorefrontCallback() {
            @Override
            public void onReceived(final String storefrontCountryCode) {
                Map<String, Object> dataObject = new HashMap<>();
                dataObject.put("storefrontCountryCode", storefrontCountryCode);

                // wrap with response
                Map<String, Object> response = new HashMap<>();
                response.put("response", dataObject);
                callback.onResult(response, null);
            }

            @Override
            public void onError(final PurchasesError error) {
                Log.e(TAG, "Failed during getStorefrontCountryCode : " + error.getMessage());
                callback.onResult(null, error.getMessage());
            }
        });
    }

    /*
     * syncPurchases
     */
    public void syncPurchases(final CompletionHandler callback) {
        // Syncs purchases with the SDK and answers with the updated customer info in the usual
        // wrapper.
        if (!Purchases.isConfigured()) {
            Log.e(TAG, "revenueCat [RevenueCat] not configured");
            callback.onResult(null, "[RevenueCat] not configured");
            return;
        }

        Purchases.getSharedInstance().syncPurchases(new SyncPurchasesCallback() {
            @Override
            public void onSuccess(final CustomerInfo customerInfo) {
                Map<String, Object> dataObject = new HashMap<>();
                dataObject.put("customerInfo", serializeCustomerInfo(customerInfo));

                // wrap with response
                Map<String, Object> response = new HashMap<>();
                response.put("response", dataObject);
                callback.onResult(response, null);
            }

            @Override
            public void onError(final PurchasesError error) {
                Log.e(TAG, "Failed during syncPurchases : " + error.getMessage());
                callback.onResult(null, error.getMessage());
            }
        });
    }

    /**
     * Receiver for notifyCustomerInfoUpdate; data and error arrive exactly as the notifier passed
     * them, with no wrapping added.
     */
    public interface CustomerInfoUpdateListener {
        void onCustomerInfoUpdated(Map<String, Object> data, String error);
    }

}
