/*
 * Stand-in for Solar2D's PermissionsServices: permission states read from the manifest and the
 * package manager; requests made through the Corona activity.
 */
package com.ansca.corona.permissions;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;

import java.util.Arrays;

public class PermissionsServices {
	private final Context context;

	public PermissionsServices(Context context) {
		this.context = context;
	}

	public PermissionState getPermissionStateFor(String permission) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
			if (info.requestedPermissions == null || !Arrays.asList(info.requestedPermissions).contains(permission)) {
				return PermissionState.MISSING;
			}
		} catch (PackageManager.NameNotFoundException e) {
			return PermissionState.MISSING;
		}
		return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
				? PermissionState.GRANTED : PermissionState.DENIED;
	}

	/** True once a person denied it and the system shows no rationale any more. */
	public boolean shouldNeverAskAgain(String permission) {
		CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		return activity != null && activity.wasDenied(permission)
				&& !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
	}

	/** Asks through the Corona activity; the handler gets the answer. */
	public void requestPermissions(PermissionsSettings settings, CoronaActivity.OnRequestPermissionsResultHandler handler) {
		CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		if (activity == null) {
			return;
		}
		int requestCode = activity.registerRequestPermissionsResultHandler(handler, settings);
		ActivityCompat.requestPermissions(activity, settings.getPermissions(), requestCode);
	}
}
