/*
 * Stand-in for the Solar2D host program (the engine is not served), under Robolectric: it
 * creates the CoronaActivity and a Lua state with print, the system table, native.newWebView
 * and the plugin loader, runs a script as main.lua with the runtime listeners' events, then runs
 * runtime tasks and the main looper until the script sets the global done (or host.timeout
 * seconds pass). It answers permission dialogs as the setting host.permissions says, applies the
 * network changes of host.network and the phone call changes of host.calls, tells each new
 * TextToSpeech that the device's speech engine is ready, and installs the Play Store stand-in when
 * playstore.referrer is set.
 */
package com.ansca.corona.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.core.content.FileProvider;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

import org.luaj.vm2.LuaError;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class Host {
	private static final String[] DIRECTORIES = {"DocumentsDirectory", "TemporaryDirectory", "CachesDirectory", "ResourceDirectory"};

	public final CoronaActivity activity;
	public final LuaState L = new LuaState();
	public final CoronaRuntime runtime = new CoronaRuntime(L);
	private final List<String> printed = Collections.synchronizedList(new ArrayList<String>());
	private final List<String> networkChanges = changes("host.network");
	private final List<String> callChanges = changes("host.calls");
	private ShadowActivity.PermissionsRequest answered;
	private TextToSpeech initialisedTts;

	public Host() {
		// a new app process: no listeners, FileProvider reads its roots anew, the device has been up a while
		CoronaEnvironment.getRuntimeListeners(true);
		ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		// the device has a microphone
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
		if (System.getProperty("playstore.referrer") != null) {
			PlayStore.install(RuntimeEnvironment.getApplication());
		}
		activity = Robolectric.buildActivity(CoronaActivity.class).setup().get();
		CoronaEnvironment.setCoronaActivity(activity);
		setUpLua();
	}

	/** The comma-separated what@ms changes of a setting. */
	private static List<String> changes(String property) {
		List<String> changes = new ArrayList<String>();
		for (String change : System.getProperty(property, "").split(",")) {
			if (!change.trim().isEmpty()) {
				changes.add(change.trim());
			}
		}
		return changes;
	}

	/** Removes and returns the first of the changes when it is due, split at '@'; else null. */
	private static String[] due(List<String> changes, long elapsedMs) {
		if (changes.isEmpty()) {
			return null;
		}
		String[] change = changes.get(0).split("@");
		if (change.length > 1 && Long.parseLong(change[1]) > elapsedMs) {
			return null;
		}
		changes.remove(0);
		return change;
	}

	private void setUpLua() {
		final Context context = activity.getApplicationContext();
		L.pushJavaFunction(new JavaFunction() {
			public int invoke(LuaState L) {
				String line = L.toString(1);
				printed.add(line);
				System.out.println(line);
				return 0;
			}
		});
		L.setGlobal("_hostprint");
		// system.*Directory values are light userdata, as in Solar2D; _hostdir maps one to its folder
		final File[] folders = {context.getDir("data", Context.MODE_PRIVATE), context.getCacheDir(),
				context.getDir("caches", Context.MODE_PRIVATE), context.getDir("resources", Context.MODE_PRIVATE)};
		// ResourceDirectory is a private, writable folder here, unlike Solar2D, where it holds the
		// app's read-only bundled files. The system table gets only these constants plus
		// pathForFile, so calls such as system.getInfo fail.
		L.newTable();
		for (int i = 0; i < DIRECTORIES.length; i++) {
			L.pushLightUserdata(folders[i]);
			L.setField(-2, DIRECTORIES[i]);
		}
		L.setGlobal("system");
		L.pushJavaFunction(new JavaFunction() {
			public int invoke(LuaState L) {
				Object folder = L.toJavaObject(1);
				L.pushString(folder instanceof File ? ((File) folder).getAbsolutePath() : null);
				return 1;
			}
		});
		L.setGlobal("_hostdir");
		L.pushJavaFunction(new JavaFunction() {
			public int invoke(LuaState L) {
				WebView webView = new WebView(activity);
				// The four arguments are used as left, top, width and height in device pixels.
				// Solar2D's native.newWebView instead takes the centre point and the size in
				// content units.
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(L.toInteger(3), L.toInteger(4));
				params.leftMargin = L.toInteger(1);
				params.topMargin = L.toInteger(2);
				activity.addContentView(webView, params);
				L.pushJavaObject(webView);
				return 1;
			}
		});
		L.setGlobal("_hostwebview");
		L.pushJavaFunction(new JavaFunction() {
			public int invoke(LuaState L) {
				String name = L.checkString(1);
				try {
					final JavaFunction loader = (JavaFunction) Class.forName(name + ".LuaLoader").getConstructor().newInstance();
					L.pushJavaFunction(loader);
				} catch (ClassNotFoundException e) {
					L.pushString("\n\tno plugin class '" + name + ".LuaLoader'");
				} catch (ReflectiveOperationException e) {
					throw new LuaError(e.getCause() != null ? e.getCause() : e);
				}
				return 1;
			}
		});
		L.setGlobal("_hostplugin");
		// pathForFile here returns a path in any directory whether or not the file exists, while
		// Solar2D gives nil for a missing file in system.ResourceDirectory. native.newWebView
		// returns a plain table holding the view and its frame, not a Solar2D display object with
		// its methods.
		L.load("local hostprint, hostdir, hostwebview, hostplugin = _hostprint, _hostdir, _hostwebview, _hostplugin\n"
				+ "_hostprint, _hostdir, _hostwebview, _hostplugin = nil, nil, nil, nil\n"
				+ "print = function(...) local t = {} for i = 1, select('#', ...) do t[i] = tostring((select(i, ...))) end"
				+ " hostprint(table.concat(t, '\\t')) end\n"
				+ "system.pathForFile = function(name, baseDir) local dir = hostdir(baseDir or system.DocumentsDirectory)"
				+ " if not dir then return nil end if name == nil then return dir end return dir .. '/' .. name end\n"
				+ "native = { newWebView = function(x, y, w, h) return { webView = hostwebview(x, y, w, h), x = x, y = y, width = w, height = h } end }\n"
				+ "table.insert(package.searchers, 2, hostplugin)\n", "=host");
		L.call(0, 0);
	}

	/** Prints and returns a copy of the lines the script printed. */
	public List<String> printed() {
		synchronized (printed) {
			return new ArrayList<String>(printed);
		}
	}

	/** Runs the source as main.lua, then the event loop until done or the time limit. */
	public void run(String source) {
		for (CoronaRuntimeListener listener : CoronaEnvironment.getRuntimeListeners(false)) {
			listener.onLoaded(runtime);
		}
		try {
			L.load(source, "=main.lua");
			L.call(0, 0);
		} catch (LuaError e) {
			error(e);
		}
		for (CoronaRuntimeListener listener : CoronaEnvironment.getRuntimeListeners(false)) {
			listener.onStarted(runtime);
		}
		// Unlike a Solar2D app, which runs until it is closed, the run ends when the script sets
		// the global done or after host.timeout seconds, which default to 10.
		loop(Long.getLong("host.timeout", 10) * 1000);
	}

	/** Runs runtime tasks, the main looper and the device's settings until done or timeoutMs pass. */
	public void loop(long timeoutMs) {
		long start = System.currentTimeMillis();
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		while (!isDone() && System.currentTimeMillis() - start < timeoutMs) {
			answerPermissionRequest();
			initSpeechEngine();
			long elapsedMs = System.currentTimeMillis() - start;
			applyNetworkChanges(elapsedMs);
			applyCallChanges(elapsedMs);
			int ran = 0;
			try {
				ran = activity.getRuntimeTaskDispatcher().runPendingTasks(runtime);
			} catch (LuaError e) {
				error(e);
			}
			looper.idleFor(10, TimeUnit.MILLISECONDS);
			if (ran == 0) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	private boolean isDone() {
		L.getGlobal("done");
		boolean done = L.toBoolean(-1);
		L.pop(1);
		return done;
	}

	private void error(LuaError e) {
		String line = "Runtime error: " + e.getMessage();
		printed.add(line);
		System.out.println(line);
	}

	/** A person answers the last permission dialog as host.permissions says: grant (default) or deny. */
	private void answerPermissionRequest() {
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		if (request == null || request == answered) {
			return;
		}
		answered = request;
		boolean grant = !"deny".equals(System.getProperty("host.permissions", "grant"));
		int[] results = new int[request.requestedPermissions.length];
		for (int i = 0; i < results.length; i++) {
			results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
		}
		if (grant) {
			shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
		}
		System.out.println("[device] permission dialog " + String.join(",", request.requestedPermissions) + ": " + (grant ? "allowed" : "denied"));
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
	}

	/** The device's speech engine answers a new TextToSpeech that it is ready. */
	private void initSpeechEngine() {
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		if (tts != null && tts != initialisedTts) {
			initialisedTts = tts;
			shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		}
	}

	/** host.network: comma-separated type@ms changes (wifi, cellular, ethernet or none), applied when due. */
	@SuppressWarnings("deprecation")
	private void applyNetworkChanges(long elapsedMs) {
		String[] change;
		while ((change = due(networkChanges, elapsedMs)) != null) {
			ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
			Network previous = cm.getActiveNetwork();
			int type = "wifi".equals(change[0]) ? ConnectivityManager.TYPE_WIFI
					: "ethernet".equals(change[0]) ? ConnectivityManager.TYPE_ETHERNET : ConnectivityManager.TYPE_MOBILE;
			boolean online = !"none".equals(change[0]);
			shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
					type, 0, true, NetworkInfo.State.CONNECTED) : null);
			Network network = cm.getActiveNetwork();
			if (online) {
				NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
				shadowOf(caps).addTransportType(type == ConnectivityManager.TYPE_WIFI ? NetworkCapabilities.TRANSPORT_WIFI
						: type == ConnectivityManager.TYPE_ETHERNET ? NetworkCapabilities.TRANSPORT_ETHERNET : NetworkCapabilities.TRANSPORT_CELLULAR);
				shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
				shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED);
				shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_CONGESTED);
				if (type != ConnectivityManager.TYPE_MOBILE) {
					shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
				}
				shadowOf(cm).setNetworkCapabilities(network, caps);
			}
			System.out.println("[device] network: " + change[0]);
			for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
				if (online) {
					callback.onAvailable(network);
				} else if (previous != null) {
					callback.onLost(previous);
				}
			}
			activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		}
	}

	/** host.calls: comma-separated state@ms changes of the phone's call (ringing, offhook or idle), applied when due. */
	private void applyCallChanges(long elapsedMs) {
		String[] change;
		while ((change = due(callChanges, elapsedMs)) != null) {
			int state = "ringing".equals(change[0]) ? TelephonyManager.CALL_STATE_RINGING
					: "offhook".equals(change[0]) ? TelephonyManager.CALL_STATE_OFFHOOK : TelephonyManager.CALL_STATE_IDLE;
			System.out.println("[device] call: " + change[0]);
			shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
		}
	}

	/** Fires onExiting, runs what it queued, and returns what a person would see of the device. */
	public String exit() {
		// Only onLoaded, onStarted and onExiting are ever fired here. Solar2D also sends
		// onSuspended and onResumed when the app goes to the background and comes back, and this
		// host never does.
		for (CoronaRuntimeListener listener : CoronaEnvironment.getRuntimeListeners(false)) {
			listener.onExiting(runtime);
		}
		activity.getRuntimeTaskDispatcher().runPendingTasks(runtime);
		shadowOf(Looper.getMainLooper()).idle();
		return device();
	}

	/** Activities started with their data, the clipboard, text spoken, the enabled launcher entry. */
	public String device() {
		StringBuilder out = new StringBuilder();
		Intent intent;
		while ((intent = nextStartedActivity()) != null) {
			// permission dialogs were printed when answered
			if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
				out.append("[device] activity started: ").append(describe(intent)).append('\n');
			}
		}
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = clipboard.getPrimaryClip();
		if (clip != null && clip.getItemCount() > 0) {
			ClipData.Item item = clip.getItemAt(0);
			out.append("[device] clipboard: ").append(item.getUri() != null ? item.getUri() : item.getText()).append('\n');
		}
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		if (tts != null) {
			for (String text : shadowOf(tts).getSpokenTextList()) {
				out.append("[device] spoken: ").append(text).append('\n');
			}
		}
		PackageManager pm = activity.getPackageManager();
		try {
			for (ActivityInfo info : pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_ACTIVITIES
					| PackageManager.MATCH_DISABLED_COMPONENTS).activities) {
				int state = pm.getComponentEnabledSetting(new ComponentName(activity.getPackageName(), info.name));
				boolean enabled = state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
						|| (state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT && info.enabled);
				if (enabled) {
					out.append("[device] launcher entry enabled: ").append(info.name).append('\n');
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
		return out.toString();
	}

	private Intent nextStartedActivity() {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return intent != null ? intent : shadowOf(activity.getApplication()).getNextStartedActivity();
	}

	private static String describe(Intent intent) {
		StringBuilder s = new StringBuilder(String.valueOf(intent.getAction()));
		if (intent.getData() != null) {
			s.append(" data=").append(intent.getData());
		}
		if (intent.getType() != null) {
			s.append(" type=").append(intent.getType());
		}
		for (String key : new String[] {Intent.EXTRA_STREAM, Intent.EXTRA_TEXT, Intent.EXTRA_SUBJECT}) {
			if (intent.hasExtra(key)) {
				s.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(intent.getExtras().get(key));
			}
		}
		Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
		if (inner != null) {
			s.append(" [").append(describe(inner)).append(']');
		}
		return s.toString();
	}
}
