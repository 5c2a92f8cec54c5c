/*
 * Reports the device's network state to a Lua listener and answers one-off status queries.
 * setNetworkListener stores a Lua registry ref, registers a default-network callback and a
 * connectivity broadcast receiver, then forces one initial event. After that, each callback and
 * each NetworkChangeReceiver broadcast calls dispatchStatus. dispatchStatus rebuilds a
 * NetworkStatus through buildStatus, compares it under statusLock with the last one sent, and
 * sends it only if it changed, unless forced. getNetworkStatus uses the same buildStatus without
 * touching the dispatch state, and stopNetworkMonitoring undoes the registrations and releases the
 * listener.
 */
package plugin.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.naef.jnlua.LuaState;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.Hashtable;
import java.util.Objects;

/**
 * All state is static, so there is at most one listener and one set of registrations at a time.
 */
final class NetworkUtilities {
	private static final String TAG = "utilities.Network";
	private static final String EVENT_NAME = "utilities";
	private static final String PHASE_NAME = "network";

	/**
	 * Lua registry ref of the listener, or REFNIL when none. REFNIL and NOREF are both treated as
	 * "no listener". Guarded by NetworkUtilities.class.
	 */
	private static int networkListener = CoronaLua.REFNIL;
	/**
	 * These three are written only by startNetworkMonitoring and stopNetworkMonitoring; stop uses
	 * their non-null values to decide what to unregister.
	 */
	private static ConnectivityManager connectivityManager;
	private static ConnectivityManager.NetworkCallback networkCallback;
	private static BroadcastReceiver legacyReceiver;

	/**
	 * Most recently dispatched network status, used to suppress duplicate events.
	 */
	private static NetworkStatus latestStatus;

	/**
	 * Guards latestStatus only; the listener ref uses the NetworkUtilities.class monitor instead.
	 */
	private static final Object statusLock = new Object();

	private NetworkUtilities() {
	}

	/**
	 * Lua entry point: a nil or absent argument 1 stops monitoring, a function becomes the
	 * listener, and any other value only logs a warning and leaves the current listener in place.
	 * It always returns 0 Lua results.
	 */
	static int setNetworkListener(final LuaState state) {
		if (state.isNoneOrNil(1)) {
			stopNetworkMonitoring(state);
			return 0;
		}

		if (!state.isFunction(1)) {
			Log.w(TAG, "setNetworkListener: expected function parameter");
			return 0;
		}

		// A ref of REFNIL or NOREF is unusable, so the call is abandoned.
		final int pendingListenerRef = CoronaLua.newRef(state, 1);
		if ((pendingListenerRef == CoronaLua.REFNIL) || (pendingListenerRef == CoronaLua.NOREF)) {
			// With latestStatus cleared, the next dispatch has nothing to compare against and is
			// always sent.
			clearLatestStatus();
			return 0;
		}

		final Context context = CoronaEnvironment.getApplicationContext();
		if (context == null) {
			// The error goes to the new ref, which is never stored, and the previous listener's
			// registrations are left as they were.
			dispatchErrorEvent(pendingListenerRef, "Application context unavailable", true);
			return 0;
		}

		// A listener set earlier is released and its callbacks unregistered first. The new one is
		// stored before registering so that callbacks arriving right after registration reach it.
		stopNetworkMonitoring(state);
		synchronized (NetworkUtilities.class) {
			networkListener = pendingListenerRef;
		}

		if (!startNetworkMonitoring(context)) {
			dispatchErrorEvent(pendingListenerRef, "Unable to register network callback", true);
			synchronized (NetworkUtilities.class) {
				networkListener = CoronaLua.REFNIL;
			}
			return 0;
		}

		// Forced so the new listener gets the current state at once; this also seeds latestStatus
		// for later duplicate checks.
		dispatchStatus(context, true, true);
		return 0;
	}

	/**
	 * Pushes exactly one value: nil when the context or ConnectivityManager is missing, otherwise
	 * a table built with asEvent true, so it has the same shape as a listener event. latestStatus
	 * is not read or changed.
	 */
	static int getNetworkStatus(final LuaState state) {
		final Context context = CoronaEnvironment.getApplicationContext();
		if (context == null) {
			state.pushNil();
			return 1;
		}
		final NetworkStatus status = buildStatus(context);
		if (status == null) {
			state.pushNil();
			return 1;
		}
		final Hashtable<Object, Object> result = statusToHashtable(status, true);
		LuaUtils.pushHashtable(state, result);
		return 1;
	}

	/**
	 * Passes the state on so that stopNetworkMonitoring releases the listener ref through
	 * Utils.deleteRefLater.
	 */
	static void onRuntimeExiting(final LuaState state) {
		stopNetworkMonitoring(state);
	}

	private static boolean startNetworkMonitoring(final Context context) {
		connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager == null) {
			Log.w(TAG, "ConnectivityManager unavailable");
			return false;
		}

		// All three callbacks ignore the Network argument and rebuild the status from the active
		// network; dispatchStatus drops results that have not changed.
		networkCallback = new ConnectivityManager.NetworkCallback() {
			@Override
			public void onAvailable(final Network network) {
				dispatchStatus(context, true, false);
			}

			@Override
			public void onLost(final Network network) {
				dispatchStatus(context, true, false);
			}

			@Override
			public void onCapabilitiesChanged(final Network network, final NetworkCapabilities networkCapabilities) {
				dispatchStatus(context, true, false);
			}
		};

		try {
			connectivityManager.registerDefaultNetworkCallback(networkCallback);
			// The broadcast receiver feeds the same unforced dispatchStatus as the callback, so
			// when both report one change, only the first differing status is sent.
			legacyReceiver = new NetworkChangeReceiver();
			context.registerReceiver(legacyReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			return true;
		}
		catch (Exception ex) {
			Log.e(TAG, "Failed to register network callback", ex);
			networkCallback = null;
			return false;
		}
	}

	/**
	 * Can be called when nothing is registered. With a null state the ref is not deleted, but the
	 * listener is still reset to REFNIL. Otherwise it is deleted after the events already queued for it.
	 */
	private static void stopNetworkMonitoring(final LuaState state) {
		Context context = CoronaEnvironment.getApplicationContext();

		if ((connectivityManager != null) && (networkCallback != null)) {
			try {
				// Exceptions are swallowed so that teardown still reaches the receiver and the
				// listener reset.
				connectivityManager.unregisterNetworkCallback(networkCallback);
			}
			catch (Exception ex) {
				// ignore
			}
			networkCallback = null;
		}

		if ((context != null) && (legacyReceiver != null)) {
			try {
				context.unregisterReceiver(legacyReceiver);
			}
			catch (Exception ex) {
				// ignore
			}
			legacyReceiver = null;
		}

		synchronized (NetworkUtilities.class) {
			if ((networkListener != CoronaLua.REFNIL) && (networkListener != CoronaLua.NOREF) && (state != null)) {
				Utils.deleteRefLater(networkListener);
			}
			networkListener = CoronaLua.REFNIL;
		}

		connectivityManager = null;
		// Clearing latestStatus lets the first dispatch after monitoring restarts go out even if
		// the state matches the one sent before.
		clearLatestStatus();
	}

	private static void clearLatestStatus() {
		synchronized (statusLock) {
			latestStatus = null;
		}
	}

	/**
	 * asEvent selects Utils.newEvent as the table base, and forceDispatchIfUnchanged skips the
	 * duplicate check. The status is built before either lock is taken.
	 */
	static void dispatchStatus(final Context context, final boolean asEvent, final boolean forceDispatchIfUnchanged) {
		final NetworkStatus currentStatus = buildStatus(context);
		if (currentStatus == null) {
			return;
		}

		final boolean shouldDispatch;
		synchronized (statusLock) {
			// Example: the last status sent was connected wifi and the new one is identical with
			// force false, so nothing is sent; if isExpensive flips, the new status replaces
			// latestStatus and is sent. Doing the check and the store in one block means two
			// callbacks with the same new status send it once.
			shouldDispatch = forceDispatchIfUnchanged || (latestStatus == null) || !latestStatus.equals(currentStatus);
			if (shouldDispatch) {
				latestStatus = currentStatus;
			}
		}

		if (!shouldDispatch) {
			return;
		}

		final Hashtable<Object, Object> event = statusToHashtable(currentStatus, asEvent);
		// Holding the class monitor keeps networkListener from being swapped or reset during the
		// call.
		synchronized (NetworkUtilities.class) {
			Utils.dispatchEvent(networkListener, event);
		}
	}

	private static NetworkStatus buildStatus(final Context context) {
		if (context == null) {
			return null;
		}
		final ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return null;
		}

		// Read the active network's capabilities; it counts as connected if it has
		// internet access or has been validated.
		boolean isConnected = false;
		// These defaults stand for a disconnected network and remain when there is no active
		// network or no capabilities.
		String connectionType = "unknown";
		boolean isExpensive = false;
		boolean isConstrained = false;
		boolean supportsIPv4 = false;
		boolean supportsIPv6 = false;
		Network activeNetwork = cm.getActiveNetwork();
		if (activeNetwork != null) {
			NetworkCapabilities caps = cm.getNetworkCapabilities(activeNetwork);
			if (caps != null) {
				isConnected = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
						|| caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
				// Wi-Fi is tested first, so a network with both Wi-Fi and cellular transports
				// reports "wifi"; Wi-Fi Aware also maps to "wifi".
				if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
					connectionType = "wifi";
				}
				else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
					connectionType = "cellular";
				}
				else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
					connectionType = "ethernet";
				}
				else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE)) {
					connectionType = "wifi";
				}
				else {
					connectionType = "other";
				}

				// A network without NOT_METERED counts as expensive.
				isExpensive = !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
				// From API 29 (Q), constrained means suspended or congested; below that, it means
				// lacking NOT_RESTRICTED.
				isConstrained = ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
						? (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED)
								|| !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_CONGESTED))
						: !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED));

				LinkProperties props = cm.getLinkProperties(activeNetwork);
				if (props != null) {
					boolean hasV4 = false;
					boolean hasV6 = false;
					// Any address of a family counts, whatever its scope, and the loop stops early
					// once both families are seen.
					for (LinkAddress link : props.getLinkAddresses()) {
						InetAddress address = link.getAddress();
						if (address instanceof Inet4Address) {
							hasV4 = true;
						}
						else if (address instanceof Inet6Address) {
							hasV6 = true;
						}
						if (hasV4 && hasV6) {
							break;
						}
					}
					// When LinkProperties are null, both flags stay false even on a connected
					// network.
					supportsIPv4 = hasV4;
					supportsIPv6 = hasV6;
				}
			}
		}

		// Fall back to the legacy NetworkInfo API when the capabilities report no connection.
		if (!isConnected) {
			@SuppressWarnings("deprecation")
			NetworkInfo activeInfo = cm.getActiveNetworkInfo();
			// This pass overwrites the type and isExpensive but keeps isConstrained and the IP
			// flags from the capability pass. Example: connected Wi-Fi that is not roaming gives
			// isExpensive false.
			if (activeInfo != null && activeInfo.isConnected()) {
				isConnected = true;
				switch (activeInfo.getType()) {
					case ConnectivityManager.TYPE_WIFI:
						connectionType = "wifi";
						break;
					case ConnectivityManager.TYPE_MOBILE:
						connectionType = "cellular";
						break;
					case ConnectivityManager.TYPE_ETHERNET:
						connectionType = "ethernet";
						break;
					default:
						connectionType = "other";
						break;
				}
				isExpensive = activeInfo.isRoaming() || (activeInfo.getType() == ConnectivityManager.TYPE_MOBILE);
			}
		}

		// Every disconnected status becomes one value, "none" with all flags false, so repeated
		// loss reports compare equal and are not sent again.
		if (!isConnected) {
			connectionType = "none";
			isExpensive = false;
			isConstrained = false;
			supportsIPv4 = false;
			supportsIPv6 = false;
		}

		return new NetworkStatus(isConnected, connectionType, isExpensive, supportsIPv4, supportsIPv6, isConstrained);
	}

	/**
	 * With asEvent true the table starts from Utils.newEvent(EVENT_NAME), otherwise from an empty
	 * table. Either way it gets phase "network" and the six status fields.
	 */
	private static Hashtable<Object, Object> statusToHashtable(final NetworkStatus status, final boolean asEvent) {
		final Hashtable<Object, Object> event = asEvent ? Utils.newEvent(EVENT_NAME) : new Hashtable<Object, Object>();
		event.put("phase", PHASE_NAME);
		event.put("isConnected", Boolean.valueOf(status.isConnected));
		event.put("connectionType", status.connectionType);
		event.put("isExpensive", Boolean.valueOf(status.isExpensive));
		event.put("supportsIPv4", Boolean.valueOf(status.supportsIPv4));
		event.put("supportsIPv6", Boolean.valueOf(status.supportsIPv6));
		event.put("isConstrained", Boolean.valueOf(status.isConstrained));
		return event;
	}

	/**
	 * Sends to the given ref rather than networkListener, so it can reach a ref that has not been
	 * stored. The error key is left out for a null or empty message, and isSupported false sets it
	 * apart from status events, which have no such key.
	 */
	private static void dispatchErrorEvent(final int listener, final String message, final boolean guard) {
		final Hashtable<Object, Object> event = Utils.newEvent(EVENT_NAME);
		event.put("phase", PHASE_NAME);
		event.put("isSupported", Boolean.FALSE);
		if ((message != null) && (message.length() > 0)) {
			event.put("error", message);
		}
		Utils.dispatchEvent(listener, event, guard);
	}

	/**
	 * Immutable snapshot whose equals and hashCode cover all six fields; dispatchStatus relies on
	 * this to drop repeats.
	 */
	private static final class NetworkStatus {
		final boolean isConnected;
		final String connectionType;
		final boolean isExpensive;
		final boolean supportsIPv4;
		final boolean supportsIPv6;
		final boolean isConstrained;

		NetworkStatus(final boolean isConnected, final String connectionType, final boolean isExpensive, final boolean supportsIPv4, final boolean supportsIPv6, final boolean isConstrained) {
			this.isConnected = isConnected;
			this.connectionType = connectionType;
			this.isExpensive = isExpensive;
			this.supportsIPv4 = supportsIPv4;
			this.supportsIPv6 = supportsIPv6;
			this.isConstrained = isConstrained;
		}

		@Override
		public boolean equals(final Object other) {
			if (this == other) {
				return true;
			}
			if (!(other instanceof NetworkStatus)) {
				return false;
			}
			final NetworkStatus that = (NetworkStatus)other;
			return (this.isConnected == that.isConnected)
					&& (this.isExpensive == that.isExpensive)
					&& (this.supportsIPv4 == that.supportsIPv4)
					&& (this.supportsIPv6 == that.supportsIPv6)
					&& (this.isConstrained == that.isConstrained)
					&& Objects.equals(this.connectionType, that.connectionType);
		}

		@Override
		public int hashCode() {
			return Objects.hash(this.isConnected, this.connectionType, this.isExpensive, this.supportsIPv4, this.supportsIPv6, this.isConstrained);
		}
	}
}
