/*
 * Exposes a Lua library whose single function, init, connects to the Play Install Referrer service
 * and reports the result to a Lua listener as a "playInstallReferrerEvent". invoke registers the
 * library, and init stores the listener reference, replaces the client and starts an asynchronous
 * connection. The setup callback fetches referrer details on OK, or pushes an error event for
 * FEATURE_NOT_SUPPORTED and SERVICE_UNAVAILABLE. Every outcome goes through pushEvents, which
 * builds and dispatches the event on the runtime thread. fListener and referrerClient are shared
 * across these calls and released in onExiting.
 */
package plugin.playInstallReferrerLibrary;

import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.ansca.corona.CoronaRuntimeTask;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

public class LuaLoader implements JavaFunction, CoronaRuntimeListener
{
	String TAG = "Corona";
	// This corresponds to the event name, e.g. [Lua] event.name
	private static final String EVENT_NAME = "playInstallReferrerEvent";
	private int fListener = CoronaLua.REFNIL;
	private InstallReferrerClient referrerClient;

	public LuaLoader()
	{
		// Set up this plugin to listen for Corona runtime events to be received by methods
		// onLoaded(), onStarted(), onSuspended(), onResumed(), and onExiting().
		CoronaEnvironment.addRuntimeListener( this );
	}


	@Override
	public int invoke( LuaState L )
	{
		NamedJavaFunction[] luaFunctions = new NamedJavaFunction[]
		{
				new InitWrapper(),
		};
		// Argument 1 is the module name that Lua's require passes, so the library is registered
		// under that name.
		String libName = L.toString( 1 );
		L.register( libName, luaFunctions );

		// One result is returned, which is the library table that register leaves on the stack.
		return 1;
	}

	public void onLoaded(CoronaRuntime runtime)
	{

	}

	public void onStarted(CoronaRuntime runtime)
	{
	}

	public void onSuspended(CoronaRuntime runtime)
	{
	}

	public void onResumed(CoronaRuntime runtime)
	{

	}

	public void onExiting(CoronaRuntime runtime)
	{
		// The Lua state is going away, so the listener reference is released and reset to REFNIL
		// to keep it from being reused.
		CoronaLua.deleteRef( runtime.getLuaState(), fListener );
		fListener = CoronaLua.REFNIL;
		if (referrerClient != null) {
			referrerClient.endConnection();
		}
	}

	public void pushEvents(final boolean isError, final String errorMsg, final String referrerUrl, final long referrerClickTime, final long appInstallTime, final boolean instantExperienceLaunched) {
		final CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
		if(coronaActivity == null) {
			Log.i(TAG, "No activity found.");
			return;
		} else {
			// Install referrer callbacks do not arrive on the Lua thread, so the event is built
			// inside a task that the dispatcher runs where the LuaState may be used.
			coronaActivity.getRuntimeTaskDispatcher().send(new CoronaRuntimeTask() {
				@Override
				public void executeUsing(CoronaRuntime runtime) {
					LuaState L = runtime.getLuaState();
					CoronaLua.newEvent( L, EVENT_NAME );
					if(isError) {
						L.pushBoolean(true);
						// setField(-2, ...) pops the value on top and stores it in the event table
						// just below, which newEvent pushed.
						L.setField(-2, "isError");
						L.pushString(errorMsg);
						L.setField(-2, "errorMsg");
					}else {
						L.pushBoolean(false);
						L.setField(-2, "isError");
						L.pushString(referrerUrl);
						L.setField(-2, "referrerUrl");
						// Both timestamps are seconds since the epoch and reach Lua as plain
						// numbers.
						L.pushNumber(referrerClickTime);
						L.setField(-2, "referrerClickTime");
						L.pushNumber(appInstallTime);
						L.setField(-2, "appInstallTime");
						L.pushBoolean(instantExperienceLaunched);
						L.setField(-2, "instantExperienceLaunched");
					}


					try {
						// The event table on the stack is passed to the stored listener, and any
						// exception it raises is logged rather than propagated to the dispatcher.
						CoronaLua.dispatchEvent( L, fListener, 0 );
					} catch (Exception ex)
					{
						Log.w(TAG, "Failed to dispatch the referrer event", ex);
					}
				}
			});
		}
	}
	public int init( LuaState L ) {
		Log.e(TAG, "plugin.playInstallReferrerLibrary Version : 1.0.0");
		final CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
		if(coronaActivity == null) {
			Log.i(TAG, "No activity found.");
		} else {
			// fListener is set only when argument 1 is a listener, and the previous reference is
			// released. Otherwise it keeps its previous value, which is REFNIL before the first init.
			if (CoronaLua.isListener( L, 1, EVENT_NAME )) {
				CoronaLua.deleteRef( L, fListener );
				fListener = CoronaLua.newRef( L, 1 );
			}
			// The connection of an earlier init's client is ended before it is replaced.
			if (referrerClient != null) {
				referrerClient.endConnection();
			}
			referrerClient = InstallReferrerClient.newBuilder(coronaActivity).build();

			startConnection();
		}
		// Nothing is returned to Lua, because the referrer result arrives later as an event.
		return 0;

	}


	private void startConnection() {
		// The connection completes asynchronously, and its outcome is reported only through this
		// listener.
		referrerClient.startConnection(new InstallReferrerStateListener() {
			@Override
			public void onInstallReferrerSetupFinished(int responseCode) {
				switch (responseCode) {
					case InstallReferrerClient.InstallReferrerResponse.OK:
						fetchInstallReferrerData();
						break;

					case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:

						// For error events, pushEvents writes only isError and errorMsg, so the
						// empty URL and zero times are never sent to Lua.
						pushEvents(true, "This feature not available on this device.", "", 0, 0, false);

						break;

					case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:


						pushEvents(true, "Connection not available. Try again later.", "", 0, 0, false);

						break;

				}
			}

			@Override
			public void onInstallReferrerServiceDisconnected() {
				// After a disconnect, a new setup begins, and if it succeeds the details are
				// fetched again and another event is dispatched.
				startConnection();
			}
		});
	}

	private void fetchInstallReferrerData() {
		try {
			// Failures here, such as a remote exception from the service, are caught below and
			// turned into a generic error event.
			ReferrerDetails response = referrerClient.getInstallReferrer();
			String referrerUrl = response.getInstallReferrer();
			long referrerClickTime = response.getReferrerClickTimestampSeconds();
			long appInstallTime = response.getInstallBeginTimestampSeconds();
			boolean instantExperienceLaunched = response.getGooglePlayInstantParam();

			Log.d(TAG, "Referrer URL: " + referrerUrl);
			Log.d(TAG, "Referrer Click Time: " + referrerClickTime);
			Log.d(TAG, "App Install Time: " + appInstallTime);
			Log.d(TAG, "Instant Experience: " + instantExperienceLaunched);

			pushEvents(false, "", referrerUrl, referrerClickTime, appInstallTime, instantExperienceLaunched);
		} catch (Exception e) {
			e.printStackTrace();
			pushEvents(true, "Unable to retrieve referrer data.", "", 0, 0, false);
		}
	}


	/**
	 * Binds the Lua name "init" to the outer init method and passes along the same LuaState.
	 */
	private class InitWrapper implements NamedJavaFunction
	{
		@Override
		public String getName()
		{
			return "init";
		}

		@Override
		public int invoke( LuaState L )
		{
			return init( L );
		}
	}
}
