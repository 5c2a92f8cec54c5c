/*
 * Drives the revenueCat Lua plugin end to end through a Host, against a Purchases store that reads
 * its products and offerings from a JSON catalog file. Each test asserts the exact list of lines
 * its script prints. freshStore writes the catalog, points Purchases.CATALOG_PROPERTY at it,
 * empties the Purchases shared instance by reflection and clears the three RevenueCatHelper
 * caches, so no configured client or cached product carries over from an earlier test. unpaid then
 * drops the property and turns test payments back off. PRELUDE gives each script a step queue, so
 * asynchronous calls run one at a time and print in a fixed order.
 */
package plugin.revenueCat;

import static org.junit.Assert.assertEquals;

import com.ansca.corona.host.Host;
import com.revenuecat.purchases.Purchases;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import plugin.library.RevenueCatHelper;

@RunWith(RobolectricTestRunner.class)
public class RevenueCatTest {
	/**
	 * Written with single quotes and turned into JSON by replace. The tests expect the integer
	 * prices formatted, so 1990000 shows as $1.99. pro_monthly has two subscription options,
	 * monthly and then monthly-trial, while lesson_pack has none and reports type INAPP. The
	 * default offering maps $rc_monthly to pro_monthly and $rc_lifetime to lesson_pack, and
	 * current names default.
	 */
	private static final String CATALOG = ("{'products': {"
			+ "'pro_monthly': {'title': 'Pro', 'price': 1990000, 'currency': 'USD', 'period': 'P1M', 'entitlement': 'pro',"
			+ " 'options': {'monthly': [{'period': 'P1M', 'price': 1990000}],"
			+ " 'monthly-trial': [{'period': 'P1W', 'price': 0}, {'period': 'P1M', 'price': 1990000}]}},"
			+ "'lesson_pack': {'title': 'Lessons', 'price': 4990000, 'currency': 'USD', 'entitlement': 'pack'}},"
			+ "'offerings': {'default': {'packages': {'$rc_monthly': {'type': 'MONTHLY', 'product': 'pro_monthly'},"
			+ " '$rc_lifetime': {'type': 'LIFETIME', 'product': 'lesson_pack'}}}}, 'current': 'default'}").replace('\'', '"');
	// steps(f, ...) runs each step once the step before it had its event; on(tag, path) prints the
	// event's error, or the response value at the dotted path, and starts the next step.
	private static final String PRELUDE = "rc = require 'plugin.revenueCat'\n"
			+ "local queue = {}\n"
			+ "function nextStep() local f = table.remove(queue, 1) if f then f() else done = true end end\n"
			+ "function steps(...) queue = {...} nextStep() end\n"
			+ "function on(tag, path) return function(e) local v = e.response\n"
			+ "  if e.isError then v = 'error ' .. e.errorString else for k in path:gmatch('[^.]+') do if v ~= nil then v = v[tonumber(k) or k] end end end\n"
			+ "  print(tag .. ': ' .. tostring(v)) nextStep() end end\n";

	/**
	 * Gives each test a new catalog file that is removed after it.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void freshStore() throws Exception {
		File catalog = folder.newFile("catalog.json");
		Files.write(catalog.toPath(), CATALOG.getBytes(StandardCharsets.UTF_8));
		System.setProperty(Purchases.CATALOG_PROPERTY, catalog.getPath());
		// Clears the static sharedInstance, so the next configure call builds a new client and
		// isConfigured reads false until then.
		Field shared = Purchases.class.getDeclaredField("sharedInstance");
		shared.setAccessible(true);
		shared.set(null, null);
		// RevenueCatHelper is a single shared instance whose caches outlive a test. Clearing them
		// makes every purchase fail lookup until products or getOfferings has run again, which
		// everyPurchaseIsUnpaidByDefault relies on for its first line.
		RevenueCatHelper.getInstance().clearStoreProductsCache();
		RevenueCatHelper.getInstance().clearStorePackagesCache();
		RevenueCatHelper.getInstance().clearSubscriptionOptionsCache();
	}

	@After
	public void unpaid() {
		System.clearProperty(Purchases.CATALOG_PROPERTY);
		// Payments fail unless a test turns them on, so the next test starts unpaid.
		Purchases.setPaymentsSucceedForTesting(false);
	}

	/**
	 * Each call builds a new Host, so every script starts with a fresh Lua state and only its own
	 * printed lines.
	 */
	private static List<String> run(String script) {
		Host host = new Host();
		host.run(PRELUDE + script);
		return host.printed();
	}

	@Test
	public void configuresBothWaysAndTheListenerHearsCustomerInfo() {
		// The API-key client gets an anonymous id. Configuring again with an appUserID replaces
		// both the user and the listener, since the first listener prints only once. The queue is
		// filled after the configure call, and learner-2 still prints, so the listener first runs
		// after the chunk ends. Its nextStep then runs logIn, whose update reaches the same
		// listener, and the next nextStep finds the queue empty and sets done.
		assertEquals(Arrays.asList("anonymous: true", "learner: learner", "learner: learner-2"), run(
				"rc.configureWithAPIKey('key', function(e) print('anonymous: ' .. tostring(e.response.customerInfo.originalAppUserId:find('anonymous') ~= nil)) end)\n"
				+ "rc.configureWithConfiguration({appUserID = 'learner', purchasesCompletedBy = 'myApp'}, on('learner', 'customerInfo.originalAppUserId'))\n"
				+ "queue = {function() rc.logIn('learner-2', function() end) end}\n"));
	}

	@Test
	public void reportsConfigurationLogLevelAndUser() {
		// Before configuring, getAppUserID is an empty string (nothing between the first two tabs)
		// and isAnonymous is already true. VERBOSE is matched regardless of case and read back as
		// verbose. The unknown name loud makes the level read info rather than leaving it at
		// verbose. No step here waits on an event, so the script sets done itself.
		assertEquals(Arrays.asList("false\t\ttrue", "true\tverbose\tinfo\tfalse\tlearner", "true"), run(
				"print(rc.isConfigured(), rc.getAppUserID(), rc.isAnonymous())\n"
				+ "rc.configureWithConfiguration({appUserID = 'learner'}, nil)\n"
				+ "rc.setLogLevel('VERBOSE') local verbose = rc.getLogLevel() rc.setLogLevel('loud')\n"
				+ "print(rc.isConfigured(), verbose, rc.getLogLevel(), rc.isAnonymous(), rc.getAppUserID())\n"
				+ "rc.configureWithAPIKey('key', nil) print(rc.isAnonymous()) done = true\n"));
	}

	@Test
	public void offeringsComeFromTheCatalogUnderEveryName() {
		// Numeric parts of the dotted path become Lua indices through tonumber, so 1 picks the
		// first available package.
		String current = "offerings.current.availablePackages.1.product.price.formatted";
		// All four calls answer the same catalog offering: all.default.monthly is $rc_monthly,
		// current.lifetime is $rc_lifetime, and the current first package's price is formatted as
		// $1.99.
		assertEquals(Arrays.asList("getOfferings: default", "offerings: $rc_monthly", "cachedOfferings: $rc_lifetime",
				"sync: $1.99"), run("rc.configureWithAPIKey('key', nil)\n"
				+ "steps(function() rc.getOfferings(on('getOfferings', 'offerings.current.identifier')) end,\n"
				+ " function() rc.offerings(on('offerings', 'offerings.all.default.monthly.identifier')) end,\n"
				+ " function() rc.cachedOfferings(on('cachedOfferings', 'offerings.current.lifetime.identifier')) end,\n"
				+ " function() rc.syncAttributesAndOfferingsIfNeeded(on('sync', '" + current + "')) end)\n"));
	}

	@Test
	public void productsAnswerTheIdsTheCatalogHas() {
		// An unknown id next to a known one is dropped rather than failing the call. The second
		// option of pro_monthly in catalog order is monthly-trial. A request that matches no id at
		// all gives the helper's error.
		assertEquals(Arrays.asList("products: monthly-trial", "getProducts: INAPP", "none: error No product available"), run(
				"rc.configureWithAPIKey('key', nil)\n"
				+ "steps(function() rc.products({'pro_monthly', 'nope'}, on('products', 'products.pro_monthly.subscriptionOptions.2.id')) end,\n"
				+ " function() rc.getProducts({'lesson_pack'}, on('getProducts', 'products.lesson_pack.type')) end,\n"
				+ " function() rc.getProducts({'nope'}, on('none', '')) end)\n"));
	}

	@Test
	public void anEmptyStoreAnswersTheHelpersErrors() {
		// With no catalog property the store has no offerings or products, so both calls end in
		// the helper's error strings.
		System.clearProperty(Purchases.CATALOG_PROPERTY);
		assertEquals(Arrays.asList("offerings: error No offer available", "products: error No product available"), run(
				"rc.configureWithAPIKey('key', nil)\n"
				+ "steps(function() rc.getOfferings(on('offerings', '')) end, function() rc.products({'pro_monthly'}, on('products', '')) end)\n"));
	}

	@Test
	public void everyPurchaseIsUnpaidByDefault() {
		// The first purchaseProduct has no listener and prints nothing. The unknown error comes
		// before any products call, because the product cache is empty. Once products and
		// getOfferings have filled the caches, every purchase reaches the unpaid payment error. A
		// package for a subscription uses its first option, monthly. A subscriptionOptionId alone
		// finds monthly-trial of pro_monthly. With nothing paid, the pro entitlement is nil.
		assertEquals(Arrays.asList("unknown: error product with lesson_pack not available. Please make sure you have getProducts called correctly.",
				"product: error The payment for lesson_pack did not go through.",
				"productAsync: error The payment for lesson_pack did not go through.",
				"package: error The payment for pro_monthly (monthly) did not go through.",
				"packageAsync: error The payment for lesson_pack did not go through.",
				"params: error The payment for pro_monthly (monthly-trial) did not go through.",
				"entitlement: nil"), run("rc.configureWithAPIKey('key', nil)\n"
				+ "rc.purchaseProduct('lesson_pack')\n"
				+ "steps(function() rc.purchaseProduct('lesson_pack', on('unknown', '')) end,\n"
				+ " function() rc.products({'lesson_pack'}, nextStep) end,\n"
				+ " function() rc.purchaseProduct('lesson_pack', on('product', '')) end,\n"
				+ " function() rc.purchaseProductAsync('lesson_pack', on('productAsync', '')) end,\n"
				+ " function() rc.getOfferings(nextStep) end,\n"
				+ " function() rc.purchasePackage('$rc_monthly', on('package', '')) end,\n"
				+ " function() rc.purchasePackageAsync('$rc_lifetime', on('packageAsync', '')) end,\n"
				+ " function() rc.purchaseWithParams({subscriptionOptionId = 'monthly-trial'}, on('params', '')) end,\n"
				+ " function() rc.getCustomerInfo(on('entitlement', 'customerInfo.entitlements.all.pro')) end)\n"));
	}

	@Test
	public void aPaymentTheTestLetsThroughGrantsTheEntitlement() {
		Purchases.setPaymentsSucceedForTesting(true);
		// The configure listener prints update: nil at once and starts getOfferings, and the
		// purchase then runs. The purchase callback prints bought and queues the last prints, and
		// the customer-info update prints update: true before its nextStep runs them. So the
		// update reaches the listener after the purchase callback. The package buy records option
		// monthly and the default offering as its context.
		assertEquals(Arrays.asList("update: nil", "bought: pro_monthly", "update: true", "option: monthly",
				"context: default", "owned: pro_monthly"), run(
				"rc.configureWithAPIKey('key', on('update', 'customerInfo.entitlements.all.pro.isActive'))\n"
				+ "queue = {function() rc.getOfferings(nextStep) end,\n"
				+ " function() rc.purchasePackage('$rc_monthly', function(e) local r = e.response\n"
				+ "  print('bought: ' .. r.storeTransaction.productIds[1]) queue = {function()\n"
				+ "  print('option: ' .. r.storeTransaction.subscriptionOptionId) print('context: ' .. r.storeTransaction.presentedOfferingContext.offeringIdentifier)\n"
				+ "  print('owned: ' .. r.customerInfo.activeSubscriptions[1]) done = true end} end) end}\n"));
	}

	@Test
	public void restoreAndSyncHandTheStorePurchasesToTheCurrentUser() {
		Purchases.setPaymentsSucceedForTesting(true);
		// lesson_pack is paid for as learner-1, so learner-2 starts without the pack entitlement
		// and gets it through restorePurchases. After that, learner-1 lacks it until syncPurchases
		// returns it, listed as the first non-subscription transaction.
		assertEquals(Arrays.asList("learner-2: nil", "restored: lesson_pack", "learner-1: nil", "synced: lesson_pack"), run(
				"rc.configureWithConfiguration({appUserID = 'learner-1'}, nil)\n"
				+ "steps(function() rc.products({'lesson_pack'}, nextStep) end,\n"
				+ " function() rc.purchaseProduct('lesson_pack', nextStep) end,\n"
				+ " function() rc.logIn('learner-2', on('learner-2', 'customerInfo.entitlements.all.pack')) end,\n"
				+ " function() rc.restorePurchases(on('restored', 'customerInfo.entitlements.all.pack.productIdentifier')) end,\n"
				+ " function() rc.logIn('learner-1', on('learner-1', 'customerInfo.entitlements.all.pack')) end,\n"
				+ " function() rc.syncPurchases(on('synced', 'customerInfo.nonSubscriptionTransactions.1.productId')) end)\n"));
	}

	@Test
	public void customerInfoBelongsToTheCurrentUserUnderEveryName() {
		// All four names, with either fetch policy and sync or async, answer the configured user's
		// info.
		assertEquals(Arrays.asList("get: learner", "async: learner", "policy: learner", "policyAsync: learner"), run(
				"rc.configureWithConfiguration({appUserID = 'learner'}, nil)\n"
				+ "steps(function() rc.getCustomerInfo(on('get', 'customerInfo.originalAppUserId')) end,\n"
				+ " function() rc.customerInfoAsync(on('async', 'customerInfo.originalAppUserId')) end,\n"
				+ " function() rc.getCustomerInfoWithFetchPolicy('fetchCurrent', on('policy', 'customerInfo.originalAppUserId')) end,\n"
				+ " function() rc.getCustomerInfoWithFetchPolicyAsync('fromCacheOnly', on('policyAsync', 'customerInfo.originalAppUserId')) end)\n"));
	}

	/**
	 * last starts as the requestDate the configure listener saw, and each answer replaces it, so
	 * each step is compared with the one before. The three cache policy names keep the date. An
	 * unknown name such as anything fetches like fetchCurrent. The busy loop is needed because
	 * os.time counts whole seconds.
	 */
	@Test
	public void fetchPolicyNamesMapToCachedOrFetchedAnswers() {
		// A fetched answer has a new requestDate, so each asking step first waits for the next second.
		assertEquals(Arrays.asList("fromCacheOnly_fetchCurrent: cached", "notStaleCachedOrFetched: cached",
				"cachedOrFetched: cached", "other: fetched", "fetchCurrent: fetched"), run(
				"local last\n"
				+ "rc.configureWithAPIKey('key', function(e) last = e.response.customerInfo.requestDate end)\n"
				+ "local function ask(policy, tag) local t = math.floor(os.time()) repeat until os.time() >= t + 1\n"
				+ "  rc.getCustomerInfoWithFetchPolicy(policy, function(e) local d = e.response.customerInfo.requestDate\n"
				+ "  print((tag or policy) .. ': ' .. (d == last and 'cached' or 'fetched')) last = d nextStep() end) end\n"
				+ "steps(function() ask('fromCacheOnly_fetchCurrent') end, function() ask('notStaleCachedOrFetched') end,\n"
				+ " function() ask('cachedOrFetched') end, function() ask('anything', 'other') end, function() ask('fetchCurrent') end)\n"));
	}

	@Test
	public void logInSwitchesUsersAndLogOutNeedsOne() {
		// Straight after a logIn('ghost') with no listener, the client is still anonymous. created
		// is true for a user first seen, a and then b, and false when a returns. A second logOut
		// fails because the first one left an anonymous user. A nil id to logInAsync fails as
		// empty.
		assertEquals(Arrays.asList("refused: true", "a: true", "b: true", "a again: false", "out: true",
				"out again: error logOut was called but the current user is anonymous.", "empty: error The app user id to log in with is empty."),
				run("rc.configureWithAPIKey('key', nil)\n"
				+ "rc.logIn('ghost') print('refused: ' .. tostring(rc.isAnonymous()))\n"
				+ "steps(function() rc.logIn('a', on('a', 'created')) end, function() rc.logIn('b', on('b', 'created')) end,\n"
				+ " function() rc.logIn('a', on('a again', 'created')) end,\n"
				+ " function() rc.logOut(function(e) print('out: ' .. tostring(rc.isAnonymous())) nextStep() end) end,\n"
				+ " function() rc.logOut(on('out again', '')) end, function() rc.logInAsync(nil, on('empty', '')) end)\n"));
	}

	@Test
	public void storefrontIsTheCountryOfTheDeviceLocale() {
		// Robolectric's default locale has the US region, which is what the storefront code
		// reports.
		assertEquals(Arrays.asList("country: US"), run("rc.configureWithAPIKey('key', nil)\n"
				+ "steps(function() rc.getStorefrontCountryCode(on('country', 'storefrontCountryCode')) end)\n"));
	}

	@Test
	@Config(qualifiers = "en")
	public void storefrontIsAnErrorWithoutACountry() {
		assertEquals(Arrays.asList("country: error The device's locale names no country."), run("rc.configureWithAPIKey('key', nil)\n"
				+ "steps(function() rc.getStorefrontCountryCode(on('country', '')) end)\n"));
	}

	@Test
	public void productCacheMergesFetchesById() {
		// Two separate products calls fill the cache. The purchase still finds pro_monthly after
		// lesson_pack was fetched on its own, so later fetches add ids rather than replace the
		// cache. The payment error shows that the lookup succeeded.
		assertEquals(Arrays.asList("first: error The payment for pro_monthly (monthly) did not go through."), run(
				"rc.configureWithAPIKey('key', nil)\n"
				+ "steps(function() rc.products({'pro_monthly'}, nextStep) end, function() rc.products({'lesson_pack'}, nextStep) end,\n"
				+ " function() rc.products({'lesson_pack'}, nextStep) end, function() rc.purchaseProduct('pro_monthly', on('first', '')) end)\n"));
	}

	@Test
	public void purchaseWithParamsTakesPackageThenProductThenOptionAndRefusesUnknownIds() {
		String missing = " not available. Please make sure you have ";
		// The expected lines show the order used. A packageId wins over productId, since
		// $rc_lifetime buys lesson_pack. A productId wins over subscriptionOptionId, since the buy
		// uses monthly rather than monthly-trial. An unknown packageId is refused even though
		// productId is valid. An unknown option id is refused even next to a valid packageId. An
		// empty table has nothing to buy.
		assertEquals(Arrays.asList("package: error The payment for lesson_pack did not go through.",
				"product: error The payment for pro_monthly (monthly) did not go through.",
				"bad package: error package with nope" + missing + "getOffers called correctly.",
				"bad product: error product with nope" + missing + "getProducts called correctly.",
				"bad option: error product with subscription option and id nope" + missing + "getProducts called correctly.",
				"nothing: error No product or package available for purchase."), run(
				"rc.configureWithAPIKey('key', nil)\n"
				+ "steps(function() rc.getOfferings(nextStep) end, function() rc.products({'pro_monthly'}, nextStep) end,\n"
				+ " function() rc.purchaseWithParams({packageId = '$rc_lifetime', productId = 'pro_monthly'}, on('package', '')) end,\n"
				+ " function() rc.purchaseWithParams({productId = 'pro_monthly', subscriptionOptionId = 'monthly-trial'}, on('product', '')) end,\n"
				+ " function() rc.purchaseWithParams({packageId = 'nope', productId = 'pro_monthly'}, on('bad package', '')) end,\n"
				+ " function() rc.purchaseWithParams({productId = 'nope'}, on('bad product', '')) end,\n"
				+ " function() rc.purchaseWithParams({packageId = '$rc_monthly', subscriptionOptionId = 'nope'}, on('bad option', '')) end,\n"
				+ " function() rc.purchaseWithParams({}, on('nothing', '')) end)\n"));
	}

	@Test
	public void replacementModeNamesMapCaseInsensitivelyWithFullPriceAsDefault() {
		Purchases.setPaymentsSucceedForTesting(true);
		String mode = "storeTransaction.replacementMode";
		// Payments succeed here so storeTransaction exists. The mode name is matched regardless of
		// case, and an unknown name falls back to CHARGE_FULL_PRICE.
		assertEquals(Arrays.asList("Deferred: DEFERRED", "with_time_proration: WITH_TIME_PRORATION", "bogus: CHARGE_FULL_PRICE"), run(
				"rc.configureWithAPIKey('key', nil)\n"
				+ "local function buy(name) rc.purchaseWithParams({productId = 'pro_monthly', oldProductId = 'lesson_pack',"
				+ " googleReplacementMode = name}, on(name, '" + mode + "')) end\n"
				+ "steps(function() rc.products({'pro_monthly'}, nextStep) end, function() buy('Deferred') end,\n"
				+ " function() buy('with_time_proration') end, function() buy('bogus') end)\n"));
	}
}
