/*
 * Stand-in for Solar2D's CoronaEnvironment: the app's activity, context and runtime listeners,
 * set by the host.
 */
package com.ansca.corona;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class CoronaEnvironment {
	private static CoronaActivity activity;
	private static final List<CoronaRuntimeListener> listeners = new ArrayList<CoronaRuntimeListener>();

	private CoronaEnvironment() {
	}

	public static CoronaActivity getCoronaActivity() {
		return activity;
	}

	/** Host side: the activity that runs the app, or null when it is gone. */
	public static void setCoronaActivity(CoronaActivity coronaActivity) {
		activity = coronaActivity;
	}

	public static Context getApplicationContext() {
		// Null whenever no activity is set here, while Solar2D keeps the application context apart
		// from the activity.
		return activity == null ? null : activity.getApplicationContext();
	}

	public static synchronized void addRuntimeListener(CoronaRuntimeListener listener) {
		listeners.add(listener);
	}

	/** Host side: a copy of the listeners added so far, and forgets them when asked to. */
	public static synchronized List<CoronaRuntimeListener> getRuntimeListeners(boolean clear) {
		List<CoronaRuntimeListener> copy = new ArrayList<CoronaRuntimeListener>(listeners);
		if (clear) {
			listeners.clear();
		}
		return copy;
	}
}
