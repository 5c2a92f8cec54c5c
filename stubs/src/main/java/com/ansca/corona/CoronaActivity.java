/*
 * Stand-in for Solar2D's CoronaActivity (the engine is not served): the host activity, its
 * runtime task dispatcher and its permission-result handlers.
 */
package com.ansca.corona;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.ansca.corona.permissions.PermissionsSettings;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CoronaActivity extends Activity {
	public interface OnRequestPermissionsResultHandler {
		void onHandleRequestPermissionsResult(CoronaActivity activity, int requestCode, String[] permissions, int[] grantResults);
	}

	private final CoronaRuntimeTaskDispatcher dispatcher = new CoronaRuntimeTaskDispatcher();
	private final Map<Integer, OnRequestPermissionsResultHandler> handlers = new HashMap<Integer, OnRequestPermissionsResultHandler>();
	private final Map<OnRequestPermissionsResultHandler, PermissionsSettings> settings = new HashMap<OnRequestPermissionsResultHandler, PermissionsSettings>();
	private final Set<String> denied = new HashSet<String>();
	private int nextRequestCode = 1000;

	public CoronaRuntimeTaskDispatcher getRuntimeTaskDispatcher() {
		return dispatcher;
	}

	/** Keeps the handler for a new request code, which it returns. */
	public int registerRequestPermissionsResultHandler(OnRequestPermissionsResultHandler handler, PermissionsSettings permissionsSettings) {
		int requestCode = nextRequestCode++;
		handlers.put(requestCode, handler);
		settings.put(handler, permissionsSettings);
		return requestCode;
	}

	/** Forgets the handler; returns the settings it was registered with, or null. */
	public PermissionsSettings unregisterRequestPermissionsResultHandler(OnRequestPermissionsResultHandler handler) {
		handlers.values().remove(handler);
		return settings.remove(handler);
	}

	/** Whether a person denied the permission in the last dialog that asked for it. */
	public boolean wasDenied(String permission) {
		return denied.contains(permission);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
			if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
				denied.remove(permissions[i]);
			} else {
				denied.add(permissions[i]);
			}
		}
		OnRequestPermissionsResultHandler handler = handlers.get(requestCode);
		if (handler != null) {
			handler.onHandleRequestPermissionsResult(this, requestCode, permissions, grantResults);
		}
	}
}
