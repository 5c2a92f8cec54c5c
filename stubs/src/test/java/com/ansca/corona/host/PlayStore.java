/*
 * Stand-in for the device's Play Store app (not here): installed as com.android.vending with the
 * install referrer service that the real InstallReferrerClient binds to. The service answers the
 * run's settings playstore.referrer, playstore.clickTimestamp and playstore.installTimestamp
 * (seconds), and only for the package that asks.
 */
package com.ansca.corona.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

class PlayStore extends IGetInstallReferrerService.Stub {
	private static final String PACKAGE = "com.android.vending";
	private final String appPackage;

	private PlayStore(String appPackage) {
		this.appPackage = appPackage;
	}

	static void install(Application app) {
		PackageInfo store = new PackageInfo();
		store.packageName = PACKAGE;
		store.setLongVersionCode(83_000_000);
		shadowOf(app.getPackageManager()).installPackage(store);
		ComponentName service = new ComponentName(PACKAGE, "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
		shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
		// on a device, unbinding does not call onServiceDisconnected
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
		shadowOf(app).setComponentNameAndServiceForBindService(service, new PlayStore(app.getPackageName()));
	}

	@Override
	public Bundle c(Bundle request) {
		// Only the referrer and the two device-side timestamps are answered. The install version,
		// the server-side timestamps and the instant-app flag, which ReferrerDetails can also
		// read, stay unset.
		Bundle answer = new Bundle();
		if (appPackage.equals(request.getString("package_name"))) {
			answer.putString("install_referrer", System.getProperty("playstore.referrer"));
			answer.putLong("referrer_click_timestamp_seconds", Long.getLong("playstore.clickTimestamp", 0));
			answer.putLong("install_begin_timestamp_seconds", Long.getLong("playstore.installTimestamp", 0));
		}
		return answer;
	}
}
