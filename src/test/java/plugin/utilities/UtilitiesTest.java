/*
 * Drives the utilities Lua plugin through a Host under Robolectric, checking printed lines,
 * Android shadows and the host's device log. Some answers come from system properties the host
 * reads: a scripted run of network states and a permission answer. host() creates one Host lazily,
 * and run reuses it within a test. Tests that must restart the app exit it and null the field.
 * tearDown exits whatever host is left and clears the properties.
 */
package plugin.utilities;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.host.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
	/**
	 * Null until host() first runs; set back to null after an exit so the next call starts a new
	 * app.
	 */
	private Host host;

	@After
	public void tearDown() {
		if (host != null) {
			host.exit();
		}
		System.clearProperty("host.network");
		System.clearProperty("host.permissions");
	}

	private Host host() {
		if (host == null) {
			host = new Host();
		}
		return host;
	}

	/** Runs the Lua (with utilities required) until it sets done; returns all lines printed so far. */
	private List<String> run(String lua) {
		// done is reset first, so a second run on the same host doesn't stop at once on the done
		// left by the run before.
		host().run("done = false local utilities = require 'plugin.utilities'\n" + lua);
		// printed keeps every line since the host began, so a later run's list also holds the
		// earlier lines.
		return host.printed();
	}

	/**
	 * Counts only NetworkChangeReceiver registrations on the application, ignoring other
	 * receivers.
	 */
	private static long receivers() {
		return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
				.filter(wrapper -> wrapper.broadcastReceiver instanceof NetworkChangeReceiver).count();
	}

	@Test
	public void networkEventsDropDuplicatesAndNormaliseOffline() {
		// A scripted series of connection states, with repeats, that the host plays to the plugin.
		System.setProperty("host.network", "wifi@0,wifi@100,none@200,none@300,cellular@400");
		// The listener ends the run on the first connected event after an offline one: offline
		// stays false through cellular and wifi, turns true at none, and the next cellular sets
		// done.
		List<String> out = run("local s = utilities.getNetworkStatus() print(s.isConnected, s.connectionType, s.name)\n"
				+ "utilities.setNetworkListener(function(e)\n"
				+ "  print(e.name, e.phase, e.isConnected, e.connectionType, e.isExpensive, e.isConstrained)\n"
				+ "  done = offline and e.isConnected offline = offline or not e.isConnected\n"
				+ "end)");
		// getNetworkStatus reports the latest state, cellular. The listener first hears that
		// state, with isConstrained true, then each change. The repeated wifi and the second none
		// are dropped. The final cellular arrives with isConstrained false.
		assertEquals(Arrays.asList("true\tcellular\tutilities",
				"utilities\tnetwork\ttrue\tcellular\ttrue\ttrue",
				"utilities\tnetwork\ttrue\twifi\tfalse\tfalse",
				"utilities\tnetwork\tfalse\tnone\tfalse\tfalse",
				"utilities\tnetwork\ttrue\tcellular\ttrue\tfalse"), out);
		assertEquals(1, receivers());
		host.exit();
		// Exiting the host unregisters the receiver.
		assertEquals(0, receivers());
		host = null;

		// Setting a listener twice on a new host still leaves one receiver.
		run("utilities.setNetworkListener(function() end) utilities.setNetworkListener(function() end) done = true");
		assertEquals(1, receivers());
	}

	@Test
	public void shareFileSendsTheFileItWrote() {
		run("local f = io.open(system.pathForFile('note.txt', system.DocumentsDirectory), 'w') f:write('hello') f:close()\n"
				+ "utilities.shareFile{filename = 'note.txt'} done = true");
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
		try (Cursor cursor = host.activity.getContentResolver().query(uri, null, null, null, null)) {
			cursor.moveToFirst();
			// The shared content URI reports 5 bytes, the length of hello.
			assertEquals(5, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
		}
	}

	@Test
	public void pasteTextThenFileCopiedIntoAppData() throws Exception {
		// Calling host() first creates the host, so the clipboard is read from the same activity
		// the script uses.
		ClipboardManager clipboard = (ClipboardManager) host().activity.getSystemService(Context.CLIPBOARD_SERVICE);
		run("print(utilities.pasteToCopyBoard{text = 'ni hao'}) done = true");
		assertEquals("ni hao", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		List<String> out = run("local f = io.open(system.pathForFile('pic.png', system.TemporaryDirectory), 'w') f:write('png') f:close()\n"
				+ "print(utilities.pasteToCopyBoard{filename = 'pic.png', baseDir = system.TemporaryDirectory})\n"
				+ "print(utilities.pasteToCopyBoard{filename = 'missing.png', baseDir = system.TemporaryDirectory}) done = true");
		// Two lines come from each run: the text paste, then the file paste, which is true, and
		// the missing file, which is false.
		assertEquals(Arrays.asList("true", "true", "false"), out);
		// The clip still holds pic.png, so the failed paste left the clipboard as it was.
		Uri uri = clipboard.getPrimaryClip().getItemAt(0).getUri();
		assertEquals("content://com.peldelio.funchinese.fileprovider/app_data/pic.png", uri.toString());
		assertEquals("png", new String(Files.readAllBytes(new File(host.activity.getFilesDir(), "app_data/pic.png").toPath()), UTF_8));
	}

	@Test
	public void micPermissionDeniedThenSettingsOpened() {
		System.setProperty("host.permissions", "deny");
		List<String> out = run("print(utilities.isMicPermissionGranted(), utilities.getMicPermissionState())\n"
				+ "utilities.requestMicPermission{listener = function(e)\n"
				+ "  print(e.phase, e.state, utilities.getMicPermissionState()) utilities.showMicPermissionInSettings() done = true\n"
				+ "end}");
		// Before any request the state is undetermined. After the denied request, both the event
		// and getMicPermissionState say denied.
		assertEquals(Arrays.asList("false\tundetermined", "permissionRequested\tdenied\tdenied"), out);
		Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		assertEquals("package:com.peldelio.funchinese", settings.getDataString());
	}

	/**
	 * Runs setAppIcon, then keeps the class name after the last dot of each enabled-launcher line
	 * in the host's device log.
	 */
	private List<String> launcherAfter(String iconName) {
		run("utilities.setAppIcon(" + iconName + ") done = true");
		List<String> enabled = new ArrayList<String>();
		for (String line : host.device().split("\n")) {
			if (line.startsWith("[device] launcher entry enabled: ")) {
				enabled.add(line.substring(line.lastIndexOf('.') + 1));
			}
		}
		return enabled;
	}

	@Test
	public void setAppIconSwitchesFromDefaultToAliasesAndBack() {
		// An unknown icon name leaves the default activity as the enabled entry.
		assertEquals(Arrays.asList("CoronaActivity"), launcherAfter("'unknown_icon'"));
		assertEquals(Arrays.asList("AlternativeActivityAlias3"), launcherAfter("'alternative_icon_3'"));
		assertEquals(Arrays.asList("AlternativeActivityAlias3"), launcherAfter("'alternative_icon_3'"));
		host.exit(); // the app starts again with alias 3 enabled; the device keeps the default entry disabled
		host = null;
		// The new host marks the default entry disabled in the package manager, as the device left
		// it. Switching to alias 10 and then to nil must start from there.
		host().activity.getPackageManager().setComponentEnabledSetting(new ComponentName(host.activity, CoronaActivity.class),
				PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
		assertEquals(Arrays.asList("AlternativeActivityAlias10"), launcherAfter("'alternative_icon_10'"));
		assertEquals(Arrays.asList("CoronaActivity"), launcherAfter("nil"));
	}

	@Test
	public void webViewScreenShotSavesTheRegionAsPng() throws Exception {
		List<String> out = run("utilities.takeWebViewScreenShot{xMin = 10, xMax = 210, yMin = 20, yMax = 120, filename = 'none.png'}\n"
				+ "print(io.open(system.pathForFile('none.png')) == nil)\n"
				+ "native.newWebView(10, 20, 200, 100)\n"
				+ "utilities.takeWebViewScreenShot{xMin = 10, xMax = 210, yMin = 20, yMax = 120, filename = 'shot.png'}\n"
				+ "print(system.pathForFile('shot.png')) done = true");
		// With no web view yet, the screenshot writes no file.
		assertEquals("true", out.get(0));
		ByteBuffer png = ByteBuffer.wrap(Files.readAllBytes(new File(out.get(1)).toPath()));
		// The first four bytes of the PNG signature. By the PNG format, the IHDR width and height
		// sit at bytes 16 and 20, and they match the 200 by 100 region given by xMin..xMax and
		// yMin..yMax.
		assertEquals(0x89504e47, png.getInt(0));
		assertEquals(200, png.getInt(16));
		assertEquals(100, png.getInt(20));
	}

	@Test
	public void thermalStateReadsTheHeadroom() {
		// Under Robolectric the thermal headroom comes back as the number 0.
		assertEquals(Arrays.asList("number\t0"), run("local h = utilities.getThermalState() print(type(h), h) done = true"));
	}

	@Test
	public void speakTextClampsAndEstimatesFromTheWordCount() {
		List<String> out = run("print(utilities.speakText{text = '  one two   three four ', rate = 5, pitch = 9, volume = -1,\n"
				+ "  listener = function(e) print(e.phase, e.state, e.text) done = true end})");
		// Four words at the clamped rate 1 (250 words a minute) take 960 ms.
		assertEquals(Arrays.asList("960", "tts\tfinished\t  one two   three four "), out);
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		assertEquals(Arrays.asList("  one two   three four "), shadowOf(tts).getSpokenTextList());
		Bundle engine = ReflectionHelpers.getField(tts, "mParams");
		// Pitch 9 and rate 5 both reach the engine's Bundle as 200, and volume -1 is sent as 0.
		assertEquals(200, engine.getInt(TextToSpeech.Engine.KEY_PARAM_PITCH));
		assertEquals(200, engine.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
		assertEquals(0f, ShadowTextToSpeech.getLastParams().getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME), 0f);
	}
}
