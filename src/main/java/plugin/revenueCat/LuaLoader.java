/*
 * Bridges a Lua library to the RevenueCat purchases SDK on Android through RevenueCatHelper.
 * invoke registers one NamedJavaFunction wrapper per Lua name, and each wrapper forwards the Lua
 * stack to the matching method of this loader. Most of those methods read their arguments, take a
 * registry reference to a listener, start a helper call that reports back through a
 * CompletionHandler, and return no values at once. The handler passes the result to
 * sendCallbackResponse, which queues a task that builds a "revenueCat" event from the result map
 * and dispatches it on the Corona runtime thread. The customer-info listener set by the two
 * configure calls lives in a field and receives many events; every other listener is freed after
 * its single event, and onExiting releases the field references.
 */
package plugin.revenueCat;

import android.util.Log;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.ansca.corona.CoronaRuntimeTask;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;
import com.revenuecat.purchases.Purchases;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import plugin.library.CompletionHandler;
import plugin.library.RevenueCatHelper;

/**
 * One object serves as both the Lua entry point and the runtime listener, so the shared listener
 * field that configure sets is the same one onExiting frees.
 */
public class LuaLoader implements JavaFunction, CoronaRuntimeListener
{
	/**
	 * Name carried by every event this class dispatches, and the handler name isListener looks for
	 * when a table rather than a function is passed as a listener.
	 */
	private static final String EVENT_NAME = "revenueCat";
	/**
	 * Written to the log at the start of each configure call.
	 */
	private static final String revenueCatVersion = "1.0.0";
	/**
	 * Registry reference that the constructor starts at REFNIL and onExiting deletes and resets.
	 */
	private int fListener;
	/**
	 * Log tag shared by every message these methods write.
	 */
	String TAG = "Corona";
	
	/**
	 * Listener for customer info updates, set only by the two configure calls. It has no
	 * initializer, so it reads 0 until one of them sets it, and REFNIL after a call passes a
	 * non-listener value.
	 */
	int revenueCatCallbackListener;
	/**
	 * Registering with the Corona environment is what makes onExiting run at shutdown, so the
	 * references held in fields can be released.
	 */
	public LuaLoader() {
		// REFNIL marks that no reference is held; onExiting deletes the reference and puts it back
		// to REFNIL.
		fListener = CoronaLua.REFNIL;
		// Set up this plugin to listen for Corona runtime events.
		CoronaEnvironment.addRuntimeListener(this);
	}
	/**
	 * Runs when Lua requires the plugin. It registers every wrapper into one library table and
	 * returns 1, so the table that register leaves on the stack becomes the result of require.
	 */
	@Override
	public int invoke(LuaState L)
	{
		// Each wrapper's getName supplies its key in the library table, so the order of this array
		// does not matter. A method whose wrapper is not listed here cannot be reached from Lua.
		NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
			new ConfigureWithAPIKeyWrapper(),
			new ConfigureWithConfigurationWrapper(),
			new TestSDKHealthWrapper(),
			new IsConfiguredWrapper(),
			new SetLogLevelWrapper(),
			new GetLogLevelWrapper(),
			new GetAppUserIDWrapper(),
			new IsAnonymousWrapper(),
			new IsSandboxWrapper(),
			new GetOfferingsWrapper(),
			new OfferingsWrapper(),
			new CachedOfferingsWrapper(),
			new ProductsWrapper(),
			new GetProductsWrapper(),
			new PurchaseProductWrapper(),
			new PurchaseProductAsyncWrapper(),
			new PurchasePackageWrapper(),
			new PurchaseWithParamsWrapper(),
			new PurchasePackageAsyncWrapper(),
			new RestorePurchasesWrapper(),
			new RestorePurchasesAsyncWrapper(),
			new GetCustomerInfoWrapper(),
			new CustomerInfoAsyncWrapper(),
			new GetCustomerInfoWithFetchPolicyWrapper(),
			new GetCustomerInfoWithFetchPolicyAsyncWrapper(),
			new LogInWrapper(),
			new LogInAsyncWrapper(),
			new LogOutWrapper(),
			new LogOutAsyncWrapper(),
			new SyncAttributesAndOfferingsIfNeededWrapper(),
			new GetStorefrontCountryCodeWrapper(),
			new GetStorefrontWrapper(),
			new SyncPurchasesWrapper(),
			new PresentCodeRedemptionSheetWrapper(),
					};
		// Argument 1 names the library table, so the functions are installed under whatever name
		// require was called with.
		String libName = L.toString( 1 );
		L.register(libName, luaFunctions);
		return 1;
	}

	/**
	 * This callback and the three after it are part of CoronaRuntimeListener and do nothing here;
	 * onExiting is the only lifecycle hook that releases state.
	 */
	@Override
	public void onLoaded(CoronaRuntime runtime) {
	}

	@Override
	public void onStarted(CoronaRuntime runtime) {
	}

	@Override
	public void onResumed(CoronaRuntime runtime) {
	}

	@Override
	public void onSuspended(CoronaRuntime runtime) {
	}

	/**
	 * Only the two reference fields are released here. References taken by the per-call methods
	 * belong to their pending result and are freed by sendCallbackResponse once that result is
	 * delivered.
	 */
	@Override
	public void onExiting(CoronaRuntime runtime) {
		// Remove any references that are preventing the reference counting system 
		// from garbage collecting Lua objects that are no longer in use (i.e. not needed anymore).
		CoronaLua.deleteRef(runtime.getLuaState(), fListener);
		// Back to REFNIL so the field again says that no reference is held.
		fListener = CoronaLua.REFNIL;
		// The field is reset because the customer-info handler reads it at each update, so an
		// update arriving after exit passes REFNIL rather than a deleted handle.
		CoronaLua.deleteRef(runtime.getLuaState(), revenueCatCallbackListener);
		revenueCatCallbackListener = CoronaLua.REFNIL;
	}


	// Helper function to Push the correct Lua value based on a Java Object's Type
	private void pushJavaObjectToLua(LuaState L, Object value) {
		// Pushes exactly one value per call, so callers can follow it with setField or rawSet at
		// -2. Types not tested below, such as plain Java arrays or other objects, become nil and
		// therefore disappear once stored in a table.
		if (value == null) {
			L.pushNil();
		} else if (value instanceof Boolean) {
			L.pushBoolean((Boolean) value);
		} else if (value instanceof Number) {
			// Every Number subclass is converted through doubleValue, so an Integer 3 arrives as
			// the Lua number 3.0. A Long above 2^53 loses precision: 9007199254740993 arrives as
			// 9007199254740992.
			L.pushNumber(((Number) value).doubleValue());
		} else if (value instanceof String) {
			L.pushString((String) value);
		} else if (value instanceof Map) {
			// Handle nested maps recursively as nested Lua tables
			L.newTable();
			// The new table stays on top, so pushJavaMapToLua fills it in place and the net effect
			// is still a single pushed value. The map's keys must be strings, because they become
			// field names.
			pushJavaMapToLua(L, (Map<String, Object>) value);
		} else if (value instanceof List) {
			// Handle arrays/lists by pushing them as a Lua table array
			List<?> list = (List<?>) value;
			L.newTable(); // Create the Lua table for the array

			// Index i+1 makes the Lua array 1-based: the list [a, b] becomes a table with a at key
			// 1 and b at key 2. A null element pushes nil, and storing nil creates no key, so [x,
			// null, y] leaves a hole at key 2.
			for (int i = 0; i < list.size(); i++) {
				// Recursively push each item in the list
				pushJavaObjectToLua(L, list.get(i));

				// Set the item at the correct 1-based index (i+1) in the table (-2)
				L.rawSet(-2, i + 1);
			}
		} else {
			// For any other type, push nil
			L.pushNil();
		}
	}

	// Helper function to loop over the Java Map and push data to the Lua table on the stack
	private void pushJavaMapToLua(LuaState L, Map<String, Object> data) {
		// Expects the target table on top of the stack. Each entry pushes one value that setField
		// then pops, so the table is back at -2 for the next entry and the stack height is
		// unchanged when the loop ends. An entry whose value is null stores nothing, so that key
		// is simply absent on the Lua side.
		for (Map.Entry<String, Object> entry : data.entrySet()) {
			String key = entry.getKey(); // Use the key from the current entry

			// Push the value onto the stack based on its type
			// Pass the map entry's value to the helper function
			pushJavaObjectToLua(L, entry.getValue());

			// Set the field with the key in the table (-2 is the table position)
			// This pops the value we just pushed and sets table[key] = value
			L.setField(-2, key);
		}
	}

	/**
	 * Delivers the one result of a call as a "revenueCat" event to the given listener reference,
	 * which is deleted once the event is delivered.
	 */
	private void sendCallbackResponse(final int listener, LuaState L, final Map<String, Object> response, final String error) {
		// Passes oneShot as true, which is how every per-call method frees its listener reference
		// after its one result.
		sendCallbackResponse(listener, L, response, error, true);
	}

	/**
	 * Delivers one result as a "revenueCat" event to the given listener reference. Without
	 * oneShot the reference is kept, which lets the customer info listener receive many updates.
	 */
	private void sendCallbackResponse(final int listener, LuaState L, final Map<String, Object> response, final String error, final boolean oneShot) {
		// The Lua state passed in is only checked for null; the event itself is built on the
		// runtime's own state inside the task, which runs on the runtime thread whatever thread
		// delivered the result.
		CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
		// With no activity or no state nothing is queued: the result is dropped and the reference
		// is left as it is.
		if (coronaActivity == null || L == null) {
			return;
		}

		// All Lua work goes through this dispatcher queue, which is also what lets deleteRefLater
		// run its deletion after the events queued before it.
		coronaActivity.getRuntimeTaskDispatcher().send(new CoronaRuntimeTask() {
			public void executeUsing(CoronaRuntime runtime) {
				LuaState L = runtime.getLuaState();
				// newEvent pushes a table whose name field is "revenueCat". The fields added below
				// go into that table, so an error event carries isError and errorString, and a
				// success event carries the response map's keys at its top level.
				CoronaLua.newEvent(L, EVENT_NAME);

				// Handle the error case.
				if (error != null) {
					L.pushBoolean(true);
					L.setField(-2, "isError");
					L.pushString(error);
					L.setField(-2, "errorString");
				} else {
					// Handle the success case. Push all key-value pairs from the response map.
					if (response != null) {
						// A success with a null response produces an event that holds only its
						// name.
						pushJavaMapToLua(L, response);
					}
				}

                // Dispatch the event to the Lua listener.
				try {
					// The listener is called with no results requested. A Lua error raised inside
					// it is caught and logged as a warning, so execution still reaches the
					// reference cleanup below.
					CoronaLua.dispatchEvent(L, listener, 0);
				} catch ( Exception ex ) {
					Log.w("Corona", "sendCallbackResponse failed: " + ex.getMessage());
				}
				// The configure calls pass false, so the update listener's reference remains valid
				// for the next customer-info update.
				if (oneShot) {
					CoronaLua.deleteRef(L, listener);
				}
			}
		});
	}

	/** Frees a listener reference on the Lua thread, after the events already queued for it. */
	private void deleteRefLater(final int listener) {
		CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
		// Non-positive handles are skipped, which covers the 0 the shared field holds before any
		// configure call.
		if (coronaActivity == null || listener <= 0) {
			return;
		}
		// The delete is queued rather than done at once because result tasks already in the queue
		// captured the old handle; deleting first would make them dispatch to a released
		// reference.
		coronaActivity.getRuntimeTaskDispatcher().send(new CoronaRuntimeTask() {
			public void executeUsing(CoronaRuntime runtime) {
				CoronaLua.deleteRef(runtime.getLuaState(), listener);
			}
		});
	}

	/**
	 * Pattern used by every wrapper class: getName is the key in the Lua library table, and invoke
	 * forwards the Lua stack to the outer method and hands its result count back to Lua.
	 */
	@SuppressWarnings("unchecked")
	private class ConfigureWithAPIKeyWrapper implements NamedJavaFunction {
		@Override
		public String getName() {

			return "configureWithAPIKey";
		}

		@Override
		public int invoke(LuaState L) {
			return LuaLoader.this.configureWithAPIKey(L);
		}
	}

	/**
	 * Needs exactly two stack slots, so Lua must pass the listener position even when it is nil: a
	 * call with only the key logs and does nothing, while a call with the key and an explicit nil
	 * proceeds.
	 */
	public int configureWithAPIKey(final LuaState L) {
		Log.e(TAG, "plugin.revenueCat Version : "+revenueCatVersion);

		// getTop counts explicitly passed nils, so two arguments where the second is nil still
		// pass this check.
		int nargs = L.getTop();
		if (nargs != 2) {
			Log.e(TAG, "revenueCat configureWithAPIKey Expected 2 arguments, got " + nargs);
			return 0;
		}

		/* <plugin.revenueCat method="configureWithAPIKey">
           <param name="apiKey" type="string">An optional string value</param>
           <param name="listener" type="listener">An optional listener</param>
		</plugin.revenueCat> */
		String apiKey = "";
		// API Key can be empty
		if (!L.isNoneOrNil(1)) {
			// checkString accepts a string or a number, giving the number in string form, and
			// raises a Lua error for any other type before the listener is touched.
			apiKey = L.checkString(1);
		}
		// listener can be empty
		if (!L.isNoneOrNil(2)) {
			// isListener accepts a function, or a table carrying a handler named after EVENT_NAME.
			// When argument 2 is nil this whole block is skipped and revenueCatCallbackListener
			// keeps its value from an earlier configure call; only a non-listener value resets it
			// to REFNIL.
			deleteRefLater(revenueCatCallbackListener);
			if (CoronaLua.isListener(L, 2, EVENT_NAME)) {
				revenueCatCallbackListener = CoronaLua.newRef(L, 2);
			}else{
                revenueCatCallbackListener = CoronaLua.REFNIL;
            }
		}

		// The listener field has already been updated when this check runs, so a missing activity
		// keeps the new listener without configuring the SDK.
		CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		if (activity == null) {
			return 0;
		}
		// The SDK is configured first and the update handler is installed after it; each configure
		// call installs a new handler.
		RevenueCatHelper.getInstance().configureWithAPIKey(activity, apiKey);
		// The handler reads the field when each update arrives, not when it is installed, so a
		// later configure call that replaces the listener redirects updates without reinstalling
		// anything.
		RevenueCatHelper.getInstance().setUpdatedCustomerInfoListener(new CompletionHandler() {
			@Override
			public void onResult(Map<String, Object> response, String error) {
				sendCallbackResponse(revenueCatCallbackListener, L, response, error, false);
			}
		});
		// Returns no values; the outcome can be seen only through isConfigured or through the
		// update events.
		return 0;
	}

	@SuppressWarnings("unchecked")
	private class ConfigureWithConfigurationWrapper implements NamedJavaFunction {
		@Override
		public String getName() {

			return "configureWithConfiguration";
		}

		@Override
		public int invoke(LuaState L) {
			return LuaLoader.this.configureWithConfiguration(L);
		}
	}


		/**
		 * Same argument-count rule and listener handling as configureWithAPIKey, but the first
		 * argument is a table whose recognized fields are copied out. A field left out reaches the
		 * helper as an empty string, unlike in purchaseWithParams, where absent fields stay null.
		 */
		public int configureWithConfiguration(final LuaState L) {
			Log.e(TAG, "plugin.revenueCat Version : " + revenueCatVersion);

			int nargs = L.getTop();
			if (nargs != 2) {
				Log.e(TAG, "revenueCat configureWithConfiguration Expected 2 arguments, got " + nargs);
				return 0;
			}

			/*
			<plugin.revenueCat method="configureWithConfiguration">
				<param name="configuration" type="table">
            		<field name="appId" type="string" optional="true">App ID for the RevenueCat Project.</field>
            		<field name="purchasesCompletedBy" type="string" optional="true">Notify RevenueCat when transactions are completed.</field>
            		<field name="appUserID" type="string" optional="true">Optional App User ID.</field>
            		<field name="storeKitVersion" type="string" optional="true">Read but not used on Android.</field>
				</param>
        		<param name="listener" type="listener" optional="true">Listener that receives customer info updates.</param>
    		</plugin.revenueCat>
			 */

			String appId = "";
			String purchasesCompletedBy = "";
			String appUserID = "";
			String storeKitVersion = "";
			// A non-table first argument is ignored and every field keeps its default.
			if (!L.isNoneOrNil(1) && L.isTable(1)) {
				// Iterate through the table at index 1
				L.pushNil();  // Push nil to start iteration
				// next pops the previous key and pushes the next key and value. Keys other than
				// the four below are skipped, and because a Lua table holds each key once, no
				// field can be assigned twice.
				while (L.next(1)) {
					// Key is at index -2 and value at index -1
					String key = L.toString(-2);

					// Process specific keys
					if (key.equals("appId")) {
						// toString gives a number value in string form, so appId = 123 arrives as
						// the string 123; values of other types give null.
						appId = L.toString(-1);
					}
					if (key.equals("purchasesCompletedBy")) {
						purchasesCompletedBy = L.toString(-1);
					}
					if (key.equals("appUserID")) {
						appUserID = L.toString(-1);
					}
					if (key.equals("storeKitVersion")) {
						storeKitVersion = L.toString(-1);
					}

					// Only the value is popped, leaving the key on top for the following next
					// call.
					L.pop(1);
				}
			}
			// listener can be empty
			if (!L.isNoneOrNil(2)) {
				// Any non-nil second argument replaces the previous update listener, and that
				// listener is freed only after the events already queued for it have run.
				deleteRefLater(revenueCatCallbackListener);
				if (CoronaLua.isListener(L, 2, EVENT_NAME)) {
					revenueCatCallbackListener = CoronaLua.newRef(L, 2);
				} else {
					revenueCatCallbackListener = CoronaLua.REFNIL;
				}
			}

			CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
			if (activity == null) {
				return 0;
			}
			// As in configureWithAPIKey, configuration comes first and a fresh update handler is
			// installed after it.
			RevenueCatHelper.getInstance().configureWithConfiguration(activity, appId, purchasesCompletedBy, appUserID);
			RevenueCatHelper.getInstance().setUpdatedCustomerInfoListener(new CompletionHandler() {
				@Override
				public void onResult(Map<String, Object> response, String error) {
					sendCallbackResponse(revenueCatCallbackListener, L, response, error, false);
				}
			});
			return 0;
		}
	@SuppressWarnings("unchecked")
	private class TestSDKHealthWrapper implements NamedJavaFunction {
		@Override
		public String getName() {

			return "testSDKHealth";
		}

		@Override
		public int invoke(LuaState L) {
			return LuaLoader.this.testSDKHealth(L);
		}
	}

	/**
	 * Has no Android implementation here: logs and returns no values, so the Lua call yields
	 * nothing.
	 */
	public int testSDKHealth(LuaState L) {
		Log.e(TAG, "revenueCat testSDKHealth method not available.");
		return 0;
	}

	@SuppressWarnings("unchecked")
	private class IsConfiguredWrapper implements NamedJavaFunction {
		@Override
		public String getName() {

			return "isConfigured";
		}

		@Override
		public int invoke(LuaState L) {
			return LuaLoader.this.isConfigured(L);
		}
	}

	/**
	 * Returns the helper's answer synchronously as one Lua boolean; no listener is involved.
	 */
	public int isConfigured(LuaState L) {
		L.pushBoolean(RevenueCatHelper.getInstance().isConfigured());
		return 1;
	}

	@SuppressWarnings("unchecked")
	private class SetLogLevelWrapper implements NamedJavaFunction {
		@Override
		public String getName() {

			return "setLogLevel";
		}

		@Override
		public int invoke(LuaState L) {
			return LuaLoader.this.setLogLevel(L);
		}
	}

	/**
	 * Takes exactly one argument and, unlike the other methods, checks the SDK state itself
	 * through Purchases.isConfigured, so a call made before either configure call is logged and
	 * dropped without reaching the helper.
	 */
	public int setLogLevel(LuaState L) {
		int nargs = L.getTop();
		if (nargs != 1) {
			Log.e(TAG, "revenueCat setLogLevel Expected 1 arguments, got " + nargs);
			return 0;
		}

		if (!Purchases.isConfigured()) {
			Log.e(TAG, "revenueCat " + "[RevenueCat] not configured");
			return 0;
		}

		/*
		   <plugin.revenueCat method="setLogLevel">
           <param name="level" type="string">An optional string value</param>
		</plugin.revenueCat> */
		String logLevel = "";
		// Log level can be empty
		if (!L.isNoneOrNil(1)) {
			// checkString accepts a string or a number and raises a Lua error for other types; the
			// level text is passed to the helper unchanged.
			logLevel = L.checkString(1);
		}
		RevenueCatHelper.getInstance().setLogLevel(logLevel);
		return 0;
	}

	@SuppressWarnings("unchecked")
	private class GetLogLevelWrapper implements NamedJavaFunction {
		@Override
		public String getName() {

			return "getLogLevel";
		}

		@Override
		public int invoke(LuaState L) {
			return LuaLoader.this.getLogLevel(L);
		}
	}

	/**
	 * Pushes the helper's current level string as the single result.
	 */
	public int getLogLevel(LuaState L) {
		L.pushString(RevenueCatHelper.getInstance().getLogLevel());
		return 1;
	}

	@SuppressWarnings("unchecked")
	private class GetAppUserIDWrapper implements NamedJavaFunction {
		@Override
		public String getName() {

			return "getAppUserID";
		}

		@Override
		public int invoke(LuaState L) {
			return LuaLoader.this.getAppUserID(L);
		}
	}

	/**
	 * Reads the current App User ID from the helper synchronously and returns it as one string.
	 */
	public int getAppUserID(LuaState L) {
		L.pushString(RevenueCatHelper.getInstance().getAppUserID());
		return 1;
	}

	@SuppressWarnings("unchecked")
	private class IsAnonymousWrapper implements NamedJavaFunction {
		@Override
		public String getName() {

			return "isAnonymous";
		}

		@Override
		public int invoke(LuaState L) {
			return LuaLoader.this.isAnonymous(L);
		}
	}

	/**
	 * Returns the helper's anonymous flag as one Lua boolean, read synchronously.
	 */
	public int isAnonymous(LuaState L) {
		L.pushBoolean(RevenueCatHelper.getInstance().isAnonymous());
		return 1;
	}


	@SuppressWarnings("unchecked")
	private class IsSandboxWrapper implements NamedJavaFunction {
		@Override
		public String getName() {

			return "isSandbox";
		}

		@Override
		public int invoke(LuaState L) {
			return LuaLoader.this.isSandbox(L);
		}
	}

	/**
	 * Has no Android implementation here: only logs and returns no values.
	 */
	public int isSandbox(LuaState L) {
		Log.e(TAG, "revenueCat isSandbox method not available.");
		return 0;
	}

	//======================= Offerings ====================================

	private class GetOfferingsWrapper implements NamedJavaFunction {
		@Override
		public String getName() {

			return "getOfferings";
		}

		@Override
		public int invoke(LuaState L) {
			return LuaLoader.this.getOfferings(L);
		}
	}

	/**
	 * The listener is the only argument. The offerings arrive later as one event, and the call
	 * itself returns no values.
	 */
	public int getOfferings(final LuaState L) {
		// REFNIL means no listener. Only a function or listener table in argument 1 replaces it;
		// without one the fetch is never started and nothing is dispatched.
		int revenueCatOfferingCallbackListener = CoronaLua.REFNIL;
		if (!L.isNoneOrNil(1)) {
			if (CoronaLua.isListener(L, 1, EVENT_NAME)) {
				// newRef keeps the listener in the registry after this call returns;
				// sendCallbackResponse deletes that handle once the single result has been
				// dispatched.
				revenueCatOfferingCallbackListener = CoronaLua.newRef(L, 1);
			}
		}

		if (revenueCatOfferingCallbackListener == CoronaLua.REFNIL){
			Log.e(TAG, "revenueCat: No callback found for getOfferings.");
			return 0;
		}

		// Copied into a final local so that the anonymous handler can capture it.
		final int finalRevenueCatOfferingCallbackListener = revenueCatOfferingCallbackListener;
		RevenueCatHelper.getInstance().getOfferings(new CompletionHandler() {
			@Override
			public void onResult(Map<String, Object> response, String error) {
				// L is the caller's state and is used only for the null check in
				// sendCallbackResponse.
				sendCallbackResponse(finalRevenueCatOfferingCallbackListener, L, response,error);
			}
		});
		return 0;
	}

	private class OfferingsWrapper implements NamedJavaFunction {
		@Override
		public String getName() {

			return "offerings";
		}

		@Override
		public int invoke(LuaState L) {
			return LuaLoader.this.offerings(L);
		}
	}

	/**
	 * Same listener rule and same helper call as getOfferings, so both produce the same event.
	 */
	public int offerings(final LuaState L) {
		int revenueCatOfferingCallbackListener = CoronaLua.REFNIL;

		if (!L.isNoneOrNil(1)) {
			if (CoronaLua.isListener(L, 1, EVENT_NAME)) {
				revenueCatOfferingCallbackListener = CoronaLua.newRef(L, 1);
			}
		}

		if (revenueCatOfferingCallbackListener == CoronaLua.REFNIL){
			Log.e(TAG, "revenueCat: No callback found for offerings.");
			return 0;
		}

		final int finalRevenueCatOfferingCallbackListener = revenueCatOfferingCallbackListener;
		RevenueCatHelper.getInstance().getOfferings(new CompletionHandler() {
			@Override
			public void onResult(Map<String, Object> response, String error) {
				sendCallbackResponse(finalRevenueCatOfferingCallbackListener, L, response,error);
			}
		});
		return 0;
	}

	private class CachedOfferingsWrapper implements NamedJavaFunction {
		@Override
		public String getName() {

			return "cachedOfferings";
		}

		@Override
		public int invoke(LuaState L) {
			return LuaLoader.this.cachedOfferings(L);
		}
	}

	/**
	 * Goes through the same helper getOfferings call as getOfferings and offerings, so its event
	 * has the same shape as theirs.
	 */
	public int cachedOfferings(final LuaState L) {
		int revenueCatOfferingCallbackListener = CoronaLua.REFNIL;

		if (!L.isNoneOrNil(1)) {
			if (CoronaLua.isListener(L, 1, EVENT_NAME)) {
				revenueCatOfferingCallbackListener = CoronaLua.newRef(L, 1);
			}
		}

		if (revenueCatOfferingCallbackListener == CoronaLua.REFNIL){
			Log.e(TAG, "revenueCat: No callback found for cachedOfferings.");
			return 0;
		}

		final int finalRevenueCatOfferingCallbackListener = revenueCatOfferingCallbackListener;
		RevenueCatHelper.getInstance().getOfferings(new CompletionHandler() {
			@Override
			public void onResult(Map<String, Object> response, String error) {
				sendCallbackResponse(finalRevenueCatOfferingCallbackListener, L, response,error);
			}
		});
		return 0;
	}

	//======================== Products ====================================
	private class ProductsWrapper implements NamedJavaFunction {
		@Override
		public String getName() {

			return "products";
		}

		@Override
		public int invoke(LuaState L) {
			return LuaLoader.this.products(L);
		}
	}

	/**
	 * Argument 1 is an array of product ids and argument 2 the listener. A missing or non-table
	 * first argument does not stop the call: it logs at info level and the helper is asked with an
	 * empty id list.
	 */
	public int products(final LuaState L) {
		CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		if (activity == null) {
			return 0;
		}

		List<String> productIds = new ArrayList<>();
		// Only the array part from 1 to the table length is read, through rawGet so metatables are
		// bypassed: a table holding a and b at keys 1 and 2 plus a field x yields [a, b] and x is
		// ignored.
		if (L.isTable(1)) {
			// Get the length of the array part of the table.
			int length = L.length(1);

			// Loop through the table using the integer keys.
			for (int i = 1; i <= length; i++) {
				// Push the value at key `i` onto the Lua stack.
				L.rawGet(1, i);

				// A number element is added in string form; an element of any other non-string
				// type adds null to the list.
				productIds.add(L.toString(-1));

				L.pop(1);
			}
		}else{
			Log.i(TAG, "Missing productsIds");
		}

		int revenueCatProductsCallbackListener = CoronaLua.REFNIL;

		if (!L.isNoneOrNil(2)) {
			if (CoronaLua.isListener(L, 2, EVENT_NAME)) {
				revenueCatProductsCallbackListener = CoronaLua.newRef(L, 2);
			}
		}

		// The listener check comes after the id list is built, so a call without a listener reads
		// the table and then returns without using it.
		if (revenueCatProductsCallbackListener == CoronaLua.REFNIL){
			Log.e(TAG, "revenueCat: No callback found for products.");
			return 0;
		}
		final int finalRevenueCatProductsCallbackListener = revenueCatProductsCallbackListener;

		RevenueCatHelper.getInstance().products(productIds, new CompletionHandler() {
			@Override
			public void onResult(Map<String, Object> response, String error) {
				sendCallbackResponse(finalRevenueCatProductsCallbackListener, L, response,error);
			}
		});
		return 0;
	}

	private class GetProductsWrapper implements NamedJavaFunction {
		@Override
		public String getName() {

			return "getProducts";
		}

		@Override
		public int invoke(LuaState L) {
			return LuaLoader.this.getProducts(L);
		}
	}

	/**
	 * Same as products down to the helper call; only the logged name differs.
	 */
	public int getProducts(final LuaState L) {
		CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		if (activity == null) {
			return 0;
		}

		List<String> productIds = new ArrayList<>();
		if (L.isTable(1)) {
			// Get the length of the array part of the table.
			int length = L.length(1);

			// Loop through the table using the integer keys.
			for (int i = 1; i <= length; i++) {
				// Push the value at key `i` onto the Lua stack.
				L.rawGet(1, i);

				productIds.add(L.toString(-1));

				L.pop(1);
			}
		}else{
			Log.i(TAG, "Missing productsIds");
		}

		int revenueCatProductsCallbackListener = CoronaLua.REFNIL;

		if (!L.isNoneOrNil(2)) {
			if (CoronaLua.isListener(L, 2, EVENT_NAME)) {
				revenueCatProductsCallbackListener = CoronaLua.newRef(L, 2);
			}
		}

		if (revenueCatProductsCallbackListener == CoronaLua.REFNIL){
			Log.e(TAG, "revenueCat: No callback found for getProducts.");
			return 0;
		}
		final int finalRevenueCatProductsCallbackListener = revenueCatProductsCallbackListener;

		RevenueCatHelper.getInstance().products(productIds, new CompletionHandler() {
			@Override
			public void onResult(Map<String, Object> response, String error) {
				sendCallbackResponse(finalRevenueCatProductsCallbackListener, L, response,error);
			}
		});
		return 0;
	}

	private class PurchaseProductWrapper implements NamedJavaFunction {
		@Override
		public String getName() {

			return "purchaseProduct";
		}

		@Override
		public int invoke(LuaState L) {
			return LuaLoader.this.purchaseProduct(L);
		}
	}

	/**
	 * Product id in argument 1, listener in argument 2. The current activity is passed to the
	 * helper with the id, and a nil id is sent as an empty string.
	 */
	public int purchaseProduct(final LuaState L) {
		CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		if (activity == null) {
			return 0;
		}

		String productIdentifier = "";
		// Verify argument
		if (!L.isNoneOrNil(1)) {
			productIdentifier = L.checkString(1);
		}

		int purchaseCallbackListener = CoronaLua.REFNIL;
		if (!L.isNoneOrNil(2)) {
			if (CoronaLua.isListener(L, 2, EVENT_NAME)) {
				purchaseCallbackListener = CoronaLua.newRef(L, 2);
			}
		}

		if (purchaseCallbackListener == CoronaLua.REFNIL){
			Log.e(TAG, "revenueCat: No callback found for getProducts.");
			return 0;
		}
		final int finalRevenueCatProductPurchaseCallbackListener = purchaseCallbackListener;
		RevenueCatHelper.getInstance().purchaseProduct(activity, productIdentifier, new CompletionHandler() {
			@Override
			public void onResult(Map<String, Object> response, String error) {
				sendCallbackResponse(finalRevenueCatProductPurchaseCallbackListener, L, response,error);
			}
		});
		return 0;
	}

	private class PurchaseProductAsyncWrapper implements NamedJavaFunction {
		@Override
		public String getName() {

			return "purchaseProductAsync";
		}

		@Override
		public int invoke(LuaState L) {
			return LuaLoader.this.purchaseProductAsync(L);
		}
	}

	/**
	 * Same steps and helper call as purchaseProduct; both return at once and deliver the outcome
	 * as one event.
	 */
	public int purchaseProductAsync(final LuaState L) {
		CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		if (activity == null) {
			return 0;
		}

		String productIdentifier = "";
		// Verify argument
		if (!L.isNoneOrNil(1)) {
			productIdentifier = L.checkString(1);
		}

		int purchaseCallbackListener = CoronaLua.REFNIL;
		if (!L.isNoneOrNil(2)) {
			if (CoronaLua.isListener(L, 2, EVENT_NAME)) {
				purchaseCallbackListener = CoronaLua.newRef(L, 2);
			}
		}

		if (purchaseCallbackListener == CoronaLua.REFNIL){
			Log.e(TAG, "revenueCat: No callback found for getProducts.");
			return 0;
		}
		final int finalRevenueCatProductPurchaseCallbackListener = purchaseCallbackListener;
		RevenueCatHelper.getInstance().purchaseProduct(activity, productIdentifier, new CompletionHandler() {
			@Override
			public void onResult(Map<String, Object> response, String error) {
				sendCallbackResponse(finalRevenueCatProductPurchaseCallbackListener, L, response,error);
			}
		});
		return 0;
	}

	private class PurchasePackageWrapper implements NamedJavaFunction {
		@Override
		public String getName() {

			return "purchasePackage";
		}

		@Override
		public int invoke(LuaState L) {
			return LuaLoader.this.purchasePackage(L);
		}
	}

	/**
	 * Package identifier in argument 1 and listener in argument 2; the outcome, including any
	 * error the helper reports, comes back as one event with isError set on failure.
	 */
	public int purchasePackage(final LuaState L) {
		CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		if (activity == null) {
			return 0;
		}

		String packageIdentifier = "";
		// Verify argument
		if (!L.isNoneOrNil(1)) {
			packageIdentifier = L.checkString(1);
		}

		int purchaseCallbackListener = CoronaLua.REFNIL;
		if (!L.isNoneOrNil(2)) {
			if (CoronaLua.isListener(L, 2, EVENT_NAME)) {
				purchaseCallbackListener = CoronaLua.newRef(L, 2);
			}
		}

		if (purchaseCallbackListener == CoronaLua.REFNIL){
			Log.e(TAG, "revenueCat: No callback found for purchasePackage.");
			return 0;
		}
		final int finalRevenueCatPackagePurchaseCallbackListener = purchaseCallbackListener;
		RevenueCatHelper.getInstance().purchasePackage(activity, packageIdentifier, new CompletionHandler() {
			@Override
			public void onResult(Map<String, Object> response, String error) {
				sendCallbackResponse(finalRevenueCatPackagePurchaseCallbackListener, L, response,error);
			}
		});
		return 0;
	}

	private class PurchasePackageAsyncWrapper implements NamedJavaFunction {
		@Override
		public String getName() {

			return "purchasePackageAsync";
		}

		@Override
		public int invoke(LuaState L) {
			return LuaLoader.this.purchasePackageAsync(L);
		}
	}

	/**
	 * Same steps and helper call as purchasePackage.
	 */
	public int purchasePackageAsync(final LuaState L) {
		CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		if (activity == null) {
			return 0;
		}

		String packageIdentifier = "";
		// Verify argument
		if (!L.isNoneOrNil(1)) {
			packageIdentifier = L.checkString(1);
		}

		int purchaseCallbackListener = CoronaLua.REFNIL;
		if (!L.isNoneOrNil(2)) {
			if (CoronaLua.isListener(L, 2, EVENT_NAME)) {
				purchaseCallbackListener = CoronaLua.newRef(L, 2);
			}
		}

		if (purchaseCallbackListener == CoronaLua.REFNIL){
			Log.e(TAG, "revenueCat: No callback found for purchasePackageAsync.");
			return 0;
		}
		final int finalRevenueCatPackagePurchaseCallbackListener = purchaseCallbackListener;
		RevenueCatHelper.getInstance().purchasePackage(activity, packageIdentifier, new CompletionHandler() {
			@Override
			public void onResult(Map<String, Object> response, String error) {
				sendCallbackResponse(finalRevenueCatPackagePurchaseCallbackListener, L, response,error);
			}
		});
		return 0;
	}

	private class PurchaseWithParamsWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			return "purchaseWithParams";
		}

		@Override
		public int invoke(LuaState L) {
			return LuaLoader.this.purchaseWithParams(L);
		}
	}

	/**
	 * The activity is checked before the argument count, and exactly two arguments are needed: a
	 * parameter table and a listener. Every field starts as null and stays null when its key is
	 * absent, so missing keys reach the helper as null.
	 */
	public int purchaseWithParams(final LuaState L) {
		CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		if (activity == null) {
			return 0;
		}

		// An explicit nil as the second argument still counts toward the two.
		int nargs = L.getTop();
		if (nargs != 2) {
			Log.e(TAG, "revenueCat purchaseWithParams Expected 2 arguments, got " + nargs);
			return 0;
		}

		/*
		* <plugin.revenueCat method="purchaseWithParams">
           		<param name="params" type="table">
					<field name="packageId" type="string" optional="true">The identifier of the package to purchase.</field>
					<field name="productId" type="string" optional="true">The ID of the product you wish to purchase from store.</field>
					<field name="subscriptionOptionId" type="string" optional="true">The base plan and optional offer pair that identifies the subscription option to purchase.</field>
					<field name="isPersonalizedPrice" type="boolean" optional="true">Indicates that you are passing a personalized offer to the Google Play Billing Library.</field>
					<field name="oldProductId" type="string" optional="true">The product ID, or plan base ID, from which the user will be upgrading or downgrading.</field>
					<field name="googleReplacementMode" type="string" optional="true">The ReplacementMode the RevenueCat SDK will use to start the purchase.</field>
					<field name="presentedOfferingContext" type="table" optional="true">The RevenueCat offering ID and location identifier for this product.</field>
           		</param>
        <param name="listener" type="listener">An optional listener</param>
		</plugin.revenueCat> */

		String packageId = null;
		String productId = null;
		String subscriptionOptionId = null;
		Boolean isPersonalizedPrice = null;
		String oldProductId = null;
		String googleReplacementMode = null;
		String offeringIdentifier = null;
		String placementIdentifier = null;
		if (!L.isNoneOrNil(1) && L.isTable(1)) {
			// Iterate through the table at index 1
			L.pushNil();  // Push nil to start iteration
			while (L.next(1)) {
				// Key is at index -2 and value at index -1
				String key = L.toString(-2);

				// Process specific keys
				if (key.equals("packageId")) {
					packageId = L.toString(-1);
				}
				if (key.equals("productId")) {
					productId = L.toString(-1);
				}
				if (key.equals("subscriptionOptionId")) {
					subscriptionOptionId = L.toString(-1);
				}
				if (key.equals("isPersonalizedPrice")) {
					// toBoolean follows Lua truth, where only false and nil are false, so
					// isPersonalizedPrice = "no" or 0 is passed as true. A table cannot hold a key
					// with a nil value, so the flag is either null or a real boolean.
					isPersonalizedPrice = L.toBoolean(-1);
				}
				if (key.equals("oldProductId")) {
					oldProductId = L.toString(-1);
				}
				if (key.equals("googleReplacementMode")) {
					googleReplacementMode = L.toString(-1);
				}
				// Check if the key is "presentedOfferingContext"
				if (key.equals("presentedOfferingContext")) {
					// The value for "presentedOfferingContext" is a table at -1.
					// We need to nest another loop to read the fields from that table.

					// Check if the value is actually a table before proceeding to avoid errors.
					if (L.isTable(-1)) {
						// Get the absolute stack index of the presentedOfferingContext table.
						int contextTableIndex = L.getTop();

						// Nested iteration: Iterate through the offeringContext table.
						L.pushNil(); // Push nil to start this new iteration
						// next needs a stable index and -1 would shift as keys and values are
						// pushed, so the absolute index saved before pushNil is used.
						while (L.next(contextTableIndex)) {
							// Key (offeringIdentifier or placementIdentifier) is at -2
							// Value (the strings) is at -1
							String contextKey = L.toString(-2);

							// Only these two keys are read from the context table, which is not
							// searched any deeper; each value found is also written to the error
							// log.
							if (contextKey.equals("offeringIdentifier")) {
								offeringIdentifier = L.toString(-1);
								Log.e(TAG, "offeringIdentifier"+offeringIdentifier);
							} else if (contextKey.equals("placementIdentifier")) {
								placementIdentifier = L.toString(-1);
								Log.e(TAG, "placementIdentifier"+placementIdentifier);
							}

							// Pop the value so the key is at the new top for the next iteration
							L.pop(1);
						}
						// After this inner loop finishes, the presentedOfferingContext table
						// is back on top of the stack and is popped below.
					}
				}

				L.pop(1);
			}
		}

		int purchaseCallbackListener = CoronaLua.REFNIL;
		// The listener is read after the table, so a malformed parameter table is walked in full
		// before a missing listener ends the call.
		if (!L.isNoneOrNil(2)) {
			if (CoronaLua.isListener(L, 2, EVENT_NAME)) {
				purchaseCallbackListener = CoronaLua.newRef(L, 2);
			}
		}

		if (purchaseCallbackListener == CoronaLua.REFNIL){
			Log.e(TAG, "revenueCat: No callback found for purchasePackageAsync.");
			return 0;
		}
		final int finalRevenueCatPurchaseCallbackListener = purchaseCallbackListener;
		// Passes all eight values in this order; the personalized-price flag reaches the helper as
		// true, false or null.
		RevenueCatHelper.getInstance().purchaseWithParams(activity, packageId, productId,subscriptionOptionId,isPersonalizedPrice
				,oldProductId, googleReplacementMode,
				offeringIdentifier, placementIdentifier, new CompletionHandler() {
			@Override
			public void onResult(Map<String, Object> response, String error) {
				sendCallbackResponse(finalRevenueCatPurchaseCallbackListener, L, response, error);
			}
		});
		return 0;
	}

	private class RestorePurchasesWrapper implements NamedJavaFunction {
		@Override
		public String getName() {

			return "restorePurchases";
		}

		@Override
		public int invoke(LuaState L) {
			return LuaLoader.this.restorePurchases(L);
		}
	}

	/**
	 * The listener is the only argument; the restore outcome arrives as one event.
	 */
	public int restorePurchases(final LuaState L) {
		CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		if (activity == null) {
			return 0;
		}

		int revenueCatRestoreCallbackListener = CoronaLua.REFNIL;
		if (!L.isNoneOrNil(1)) {
			if (CoronaLua.isListener(L, 1, EVENT_NAME)) {
				revenueCatRestoreCallbackListener = CoronaLua.newRef(L, 1);
			}
		}

		if (revenueCatRestoreCallbackListener == CoronaLua.REFNIL){
			Log.e(TAG, "revenueCat: No callback found for restorePurchases.");
			return 0;
		}
		final int finalRevenueCatRestoreCallbackListener = revenueCatRestoreCallbackListener;
		RevenueCatHelper.getInstance().restorePurchases(new CompletionHandler() {
			@Override
			public void onResult(Map<String, Object> response, String error) {
				sendCallbackResponse(finalRevenueCatRestoreCallbackListener, L, response,error);
			}
		});
		return 0;
	}

	private class RestorePurchasesAsyncWrapper implements NamedJavaFunction {
		@Override
		public String getName() {

			return "restorePurchasesAsync";
		}

		@Override
		public int invoke(LuaState L) {
			return LuaLoader.this.restorePurchasesAsync(L);
		}
	}

	/**
	 * Same steps and helper call as restorePurchases.
	 */
	public int restorePurchasesAsync(final LuaState L) {
		CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		if (activity == null) {
			return 0;
		}

		int revenueCatRestoreCallbackListener = CoronaLua.REFNIL;
		if (!L.isNoneOrNil(1)) {
			if (CoronaLua.isListener(L, 1, EVENT_NAME)) {
				revenueCatRestoreCallbackListener = CoronaLua.newRef(L, 1);
			}
		}

		if (revenueCatRestoreCallbackListener == CoronaLua.REFNIL){
			Log.e(TAG, "revenueCat: No callback found for restorePurchasesAsync.");
			return 0;
		}
		final int finalRevenueCatRestoreCallbackListener = revenueCatRestoreCallbackListener;
		RevenueCatHelper.getInstance().restorePurchases(new CompletionHandler() {
			@Override
			public void onResult(Map<String, Object> response, String error) {
				sendCallbackResponse(finalRevenueCatRestoreCallbackListener, L, response,error);
			}
		});
		return 0;
	}

	private class GetCustomerInfoWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			return "getCustomerInfo";
		}

		@Override
		public int invoke(LuaState L) {
			return LuaLoader.this.getCustomerInfo(L);
		}
	}

	/**
	 * Fetches customer info once for this call's own listener, which is separate from the update
	 * listener that the configure calls register through setUpdatedCustomerInfoListener.
	 */
	public int getCustomerInfo(final LuaState L) {
		CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		if (activity == null) {
			return 0;
		}

		int revenueCatCustomerInfoCallbackListener = CoronaLua.REFNIL;
		if (!L.isNoneOrNil(1)) {
			if (CoronaLua.isListener(L, 1, EVENT_NAME)) {
				revenueCatCustomerInfoCallbackListener = CoronaLua.newRef(L, 1);
			}
		}

		if (revenueCatCustomerInfoCallbackListener == CoronaLua.REFNIL){
			Log.e(TAG, "revenueCat: No callback found for getCustomerInfo.");
			return 0;
		}
		final int finalRevenueCatCustomerInfoCallbackListener = revenueCatCustomerInfoCallbackListener;
		RevenueCatHelper.getInstance().getCustomerInfo(new CompletionHandler() {
			@Override
			public void onResult(Map<String, Object> response, String error) {
				sendCallbackResponse(finalRevenueCatCustomerInfoCallbackListener, L, response,error);
			}
		});
		return 0;
	}

	private class CustomerInfoAsyncWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			return "customerInfoAsync";
		}

		@Override
		public int invoke(LuaState L) {
			return LuaLoader.this.customerInfoAsync(L);
		}
	}

	/**
	 * Same steps and helper call as getCustomerInfo.
	 */
	public int customerInfoAsync(final LuaState L) {
		CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		if (activity == null) {
			return 0;
		}

		int revenueCatCustomerInfoCallbackListener = CoronaLua.REFNIL;
		if (!L.isNoneOrNil(1)) {
			if (CoronaLua.isListener(L, 1, EVENT_NAME)) {
				revenueCatCustomerInfoCallbackListener = CoronaLua.newRef(L, 1);
			}
		}

		if (revenueCatCustomerInfoCallbackListener == CoronaLua.REFNIL){
			Log.e(TAG, "revenueCat: No callback found for customerInfoAsync.");
			return 0;
		}
		final int finalRevenueCatCustomerInfoCallbackListener = revenueCatCustomerInfoCallbackListener;
		RevenueCatHelper.getInstance().getCustomerInfo(new CompletionHandler() {
			@Override
			public void onResult(Map<String, Object> response, String error) {
				sendCallbackResponse(finalRevenueCatCustomerInfoCallbackListener, L, response,error);
			}
		});
		return 0;
	}

		private class GetCustomerInfoWithFetchPolicyWrapper implements NamedJavaFunction {
			@Override
			public String getName() {
				return "getCustomerInfoWithFetchPolicy";
			}

			@Override
			public int invoke(LuaState L) {
				return LuaLoader.this.getCustomerInfoWithFetchPolicy(L);
			}
		}

		/**
		 * The policy string goes to the helper unchanged, and a nil first argument sends an empty
		 * string; the listener is argument 2.
		 */
		public int getCustomerInfoWithFetchPolicy(final LuaState L) {
			CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
			if (activity == null) {
				return 0;
			}

			/* <plugin.revenueCat method="getCustomerInfoWithFetchPolicy">
           <param name="fetchPolicy" type="string">The value being a string constant for the specific fetchPolicy</param>
		</plugin.revenueCat> */
			String fetchPolicy = "";
			if (!L.isNoneOrNil(1)) {
				fetchPolicy = L.checkString(1);
			}

			int revenueCatCustomerInfoCallbackListener = CoronaLua.REFNIL;
			if (!L.isNoneOrNil(2)) {
				if (CoronaLua.isListener(L, 2, EVENT_NAME)) {
					revenueCatCustomerInfoCallbackListener = CoronaLua.newRef(L, 2);
				}
			}

			if (revenueCatCustomerInfoCallbackListener == CoronaLua.REFNIL){
				Log.e(TAG, "revenueCat: No callback found for getCustomerInfoWithFetchPolicy.");
				return 0;
			}
			final int finalRevenueCatCustomerInfoCallbackListener = revenueCatCustomerInfoCallbackListener;
			RevenueCatHelper.getInstance().getCustomerInfoWithFetchPolicy(fetchPolicy, new CompletionHandler() {
				@Override
				public void onResult(Map<String, Object> response, String error) {
					sendCallbackResponse(finalRevenueCatCustomerInfoCallbackListener, L, response,error);
				}
			});
			return 0;
		}


	private class GetCustomerInfoWithFetchPolicyAsyncWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			return "getCustomerInfoWithFetchPolicyAsync";
		}

		@Override
		public int invoke(LuaState L) {
			return LuaLoader.this.getCustomerInfoWithFetchPolicyAsync(L);
		}
	}

	/**
	 * Same steps and helper call as getCustomerInfoWithFetchPolicy.
	 */
	public int getCustomerInfoWithFetchPolicyAsync(final LuaState L) {
		CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		if (activity == null) {
			return 0;
		}

		/* <plugin.revenueCat method="getCustomerInfoWithFetchPolicyAsync">
           <param name="fetchPolicy" type="string">The value being a string constant for the specific fetchPolicy</param>
		</plugin.revenueCat> */
		String fetchPolicy = "";
		if (!L.isNoneOrNil(1)) {
			fetchPolicy = L.checkString(1);
		}

		int revenueCatCustomerInfoCallbackListener = CoronaLua.REFNIL;
		if (!L.isNoneOrNil(2)) {
			if (CoronaLua.isListener(L, 2, EVENT_NAME)) {
				revenueCatCustomerInfoCallbackListener = CoronaLua.newRef(L, 2);
			}
		}

		if (revenueCatCustomerInfoCallbackListener == CoronaLua.REFNIL){
			Log.e(TAG, "revenueCat: No callback found for getCustomerInfoWithFetchPolicyAsync.");
			return 0;
		}
		final int finalRevenueCatCustomerInfoCallbackListener = revenueCatCustomerInfoCallbackListener;
		RevenueCatHelper.getInstance().getCustomerInfoWithFetchPolicy(fetchPolicy, new CompletionHandler() {
			@Override
			public void onResult(Map<String, Object> response, String error) {
				sendCallbackResponse(finalRevenueCatCustomerInfoCallbackListener, L, response,error);
			}
		});
		return 0;
	}


	private class LogInWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			return "logIn";
		}

		@Override
		public int invoke(LuaState L) {
			return LuaLoader.this.logIn(L);
		}
	}

	/**
	 * User id in argument 1 and listener in argument 2. The id is read before the listener check,
	 * so an id of the wrong type raises a Lua error even when no listener is passed.
	 */
	public int logIn(final LuaState L) {
		CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		if (activity == null) {
			return 0;
		}

		/* <plugin.revenueCat method="logIn">
           <param name="userId" type="string">The App User ID to log in with</param>
		</plugin.revenueCat> */
		String userId = "";
		if (!L.isNoneOrNil(1)) {
			userId = L.checkString(1);
		}

		int revenueCatLoginCallbackListener = CoronaLua.REFNIL;
		if (!L.isNoneOrNil(2)) {
			if (CoronaLua.isListener(L, 2, EVENT_NAME)) {
				revenueCatLoginCallbackListener = CoronaLua.newRef(L, 2);
			}
		}

		if (revenueCatLoginCallbackListener == CoronaLua.REFNIL){
			Log.e(TAG, "revenueCat: No callback found for logIn.");
			return 0;
		}

		final int finalRevenueCatLoginCallbackListener = revenueCatLoginCallbackListener;
		RevenueCatHelper.getInstance().logIn(userId, new CompletionHandler() {
			@Override
			public void onResult(Map<String, Object> response, String error) {
				sendCallbackResponse(finalRevenueCatLoginCallbackListener, L, response,error);
			}
		});
		return 0;
	}


	private class LogInAsyncWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			return "logInAsync";
		}

		@Override
		public int invoke(LuaState L) {
			return LuaLoader.this.logInAsync(L);
		}
	}

	/**
	 * Same steps and helper call as logIn.
	 */
	public int logInAsync(final LuaState L) {
		CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		if (activity == null) {
			return 0;
		}

		/* <plugin.revenueCat method="logInAsync">
           <param name="userId" type="string">The App User ID to log in with</param>
		</plugin.revenueCat> */
		String userId = "";
		if (!L.isNoneOrNil(1)) {
			userId = L.checkString(1);
		}

		int revenueCatLoginCallbackListener = CoronaLua.REFNIL;
		if (!L.isNoneOrNil(2)) {
			if (CoronaLua.isListener(L, 2, EVENT_NAME)) {
				revenueCatLoginCallbackListener = CoronaLua.newRef(L, 2);
			}
		}

		if (revenueCatLoginCallbackListener == CoronaLua.REFNIL){
			Log.e(TAG, "revenueCat: No callback found for logInAsync.");
			return 0;
		}

		final int finalRevenueCatLoginCallbackListener = revenueCatLoginCallbackListener;
		RevenueCatHelper.getInstance().logIn(userId, new CompletionHandler() {
			@Override
			public void onResult(Map<String, Object> response, String error) {
				sendCallbackResponse(finalRevenueCatLoginCallbackListener, L, response,error);
			}
		});
		return 0;
	}


	private class LogOutWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			return "logOut";
		}

		@Override
		public int invoke(LuaState L) {
			return LuaLoader.this.logOut(L);
		}
	}

	/**
	 * The listener is the only argument; the helper's result, including any error, comes back as
	 * one event.
	 */
	public int logOut(final LuaState L) {
		CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		if (activity == null) {
			return 0;
		}

		int revenueCatLogoutCallbackListener = CoronaLua.REFNIL;
		if (!L.isNoneOrNil(1)) {
			if (CoronaLua.isListener(L, 1, EVENT_NAME)) {
				revenueCatLogoutCallbackListener = CoronaLua.newRef(L, 1);
			}
		}

		if (revenueCatLogoutCallbackListener == CoronaLua.REFNIL){
			Log.e(TAG, "revenueCat: No callback found for logOut.");
			return 0;
		}

		final int finalRevenueCatLogoutCallbackListener = revenueCatLogoutCallbackListener;
		RevenueCatHelper.getInstance().logOut(new CompletionHandler() {
			@Override
			public void onResult(Map<String, Object> response, String error) {
				sendCallbackResponse(finalRevenueCatLogoutCallbackListener, L, response,error);
			}
		});
		return 0;
	}

	private class LogOutAsyncWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			return "logOutAsync";
		}

		@Override
		public int invoke(LuaState L) {
			return LuaLoader.this.logOutAsync(L);
		}
	}

	/**
	 * Same steps and helper call as logOut.
	 */
	public int logOutAsync(final LuaState L) {
		CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		if (activity == null) {
			return 0;
		}

		int revenueCatLogoutCallbackListener = CoronaLua.REFNIL;
		if (!L.isNoneOrNil(1)) {
			if (CoronaLua.isListener(L, 1, EVENT_NAME)) {
				revenueCatLogoutCallbackListener = CoronaLua.newRef(L, 1);
			}
		}

		if (revenueCatLogoutCallbackListener == CoronaLua.REFNIL){
			Log.e(TAG, "revenueCat: No callback found for logOutAsync.");
			return 0;
		}

		final int finalRevenueCatLogoutCallbackListener = revenueCatLogoutCallbackListener;
		RevenueCatHelper.getInstance().logOut(new CompletionHandler() {
			@Override
			public void onResult(Map<String, Object> response, String error) {
				sendCallbackResponse(finalRevenueCatLogoutCallbackListener, L, response,error);
			}
		});
		return 0;
	}

	private class SyncAttributesAndOfferingsIfNeededWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			return "syncAttributesAndOfferingsIfNeeded";
		}

		@Override
		public int invoke(LuaState L) {
			return LuaLoader.this.syncAttributesAndOfferingsIfNeeded(L);
		}
	}

	/**
	 * The listener is the only argument; the helper's result is delivered to it as a single event.
	 */
	public int syncAttributesAndOfferingsIfNeeded(final LuaState L) {
		CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		if (activity == null) {
			return 0;
		}

		int revenueCatOfferingsCallbackListener = CoronaLua.REFNIL;
		if (!L.isNoneOrNil(1)) {
			if (CoronaLua.isListener(L, 1, EVENT_NAME)) {
				revenueCatOfferingsCallbackListener = CoronaLua.newRef(L, 1);
			}
		}

		if (revenueCatOfferingsCallbackListener == CoronaLua.REFNIL){
			Log.e(TAG, "revenueCat: No callback found for syncAttributesAndOfferingsIfNeeded.");
			return 0;
		}

		final int finalRevenueCatOfferingsCallbackListener = revenueCatOfferingsCallbackListener;
		RevenueCatHelper.getInstance().syncAttributesAndOfferingsIfNeeded(new CompletionHandler() {
			@Override
			public void onResult(Map<String, Object> response, String error) {
				sendCallbackResponse(finalRevenueCatOfferingsCallbackListener, L, response,error);
			}
		});
		return 0;
	}

	private class GetStorefrontCountryCodeWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			return "getStorefrontCountryCode";
		}

		@Override
		public int invoke(LuaState L) {
			return LuaLoader.this.getStorefrontCountryCode(L);
		}
	}

	/**
	 * Unlike getStorefront, which has no implementation here, the country code is fetched through
	 * the helper and delivered as an event to the listener in argument 1.
	 */
	public int getStorefrontCountryCode(final LuaState L) {
		CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		if (activity == null) {
			return 0;
		}

		int revenueCatStorefrontCallbackListener = CoronaLua.REFNIL;
		if (!L.isNoneOrNil(1)) {
			if (CoronaLua.isListener(L, 1, EVENT_NAME)) {
				revenueCatStorefrontCallbackListener = CoronaLua.newRef(L, 1);
			}
		}

		if (revenueCatStorefrontCallbackListener == CoronaLua.REFNIL){
			Log.e(TAG, "revenueCat: No callback found for getStorefrontCountryCode.");
			return 0;
		}

		final int finalRevenueCatStorefrontCallbackListener = revenueCatStorefrontCallbackListener;
		RevenueCatHelper.getInstance().getStorefrontCountryCode(new CompletionHandler() {
			@Override
			public void onResult(Map<String, Object> response, String error) {
				sendCallbackResponse(finalRevenueCatStorefrontCallbackListener, L, response,error);
			}
		});
		return 0;
	}

	@SuppressWarnings("unchecked")
	private class GetStorefrontWrapper implements NamedJavaFunction {
		@Override
		public String getName() {

			return "getStorefront";
		}

		@Override
		public int invoke(LuaState L) {
			return LuaLoader.this.getStorefront(L);
		}
	}

	/**
	 * Only logs the message and returns no values.
	 */
	public int getStorefront(LuaState L) {
		Log.e(TAG, "revenueCat getStorefront not available");
		return 0;
	}

	private class SyncPurchasesWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			return "syncPurchases";
		}

		@Override
		public int invoke(LuaState L) {
			return LuaLoader.this.syncPurchases(L);
		}
	}

	/**
	 * The listener is the only argument; the sync result is delivered to it as a single event.
	 */
	public int syncPurchases(final LuaState L) {
		CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		if (activity == null) {
			return 0;
		}

		int revenueCatSyncPurchasesCallbackListener = CoronaLua.REFNIL;
		if (!L.isNoneOrNil(1)) {
			if (CoronaLua.isListener(L, 1, EVENT_NAME)) {
				revenueCatSyncPurchasesCallbackListener = CoronaLua.newRef(L, 1);
			}
		}

		if (revenueCatSyncPurchasesCallbackListener == CoronaLua.REFNIL){
			Log.e(TAG, "revenueCat: No callback found for syncPurchases.");
			return 0;
		}

		final int finalRevenueCatSyncPurchasesCallbackListener = revenueCatSyncPurchasesCallbackListener;
		RevenueCatHelper.getInstance().syncPurchases(new CompletionHandler() {
			@Override
			public void onResult(Map<String, Object> response, String error) {
				sendCallbackResponse(finalRevenueCatSyncPurchasesCallbackListener, L, response,error);
			}
		});
		return 0;
	}

	@SuppressWarnings("unchecked")
	private class PresentCodeRedemptionSheetWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			return "presentCodeRedemptionSheet";
		}

		@Override
		public int invoke(LuaState L) {
			return LuaLoader.this.presentCodeRedemptionSheet(L);
		}
	}

	/**
	 * Only logs the message and returns no values, so the Lua call yields nothing.
	 */
	public int presentCodeRedemptionSheet(LuaState L) {
		Log.e(TAG, "revenueCat presentCodeRedemptionSheet not available");
		return 0;
	}

}
