/*
 * Runs Lua scripts through Host under Robolectric against the keenASR plugin and asserts the lines
 * they print. Each script is prefixed with PRE and, unless it already starts with INIT, followed
 * by INIT, so the on() hooks exist before the plugin prints its install message. Scripts set the
 * global done when they have finished. Tests set the keenasr.speech and keenasr.wordMs properties
 * before running, and tearDown clears them and calls KASRRecognizer.teardown, so no test inherits
 * another's state.
 */
package plugin.keenASR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.ansca.corona.host.Host;
import com.zenvovio.keenasr.KASRRecognizer;
import com.zenvovio.keenasr.KASRRecognizerListener;
import com.zenvovio.keenasr.KASRResponse;
import com.zenvovio.keenasr.KASRResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class KeenASRTest {
	/** Loads the plugin; on(line, f) runs f once the plugin prints "[keenASR] " .. line; show(e) prints an event. */
	private static final String PRE = "keen = require 'plugin.keenASR'\n"
			+ "local print0, hooks = print, {}\n"
			+ "function on(line, f) hooks['[keenASR] ' .. line] = f end\n"
			+ "print = function(s, ...) print0(s, ...) local f = s ~= nil and hooks[s] if f then hooks[s] = nil f() end end\n"
			+ "function fast() keen.setVADParameter('KIOSVadTimeoutEndSilenceForGoodMatch', 0.1)"
			+ " keen.setVADParameter('KIOSVadTimeoutEndSilenceForAnyMatch', 0.1) end\n"
			+ "function r(x) return math.floor(x * 100 + 0.5) / 100 end\n"
			+ "function show(e)\n"
			+ "  if e.phase ~= 'partial' and e.phase ~= 'final' then return print(e.phase, e.reason, e.status) end\n"
			+ "  local words = {}\n"
			+ "  for i, w in ipairs(e.words) do\n"
			+ "    local phones = {}\n"
			+ "    for j, p in ipairs(w.phones) do phones[j] = p.text .. '=' .. p.pronunciationScore end\n"
			+ "    words[i] = w.text .. ' ' .. r(w.confidence) .. '@' .. r(w.startTime) .. '+' .. r(w.duration) .. '[' .. table.concat(phones, ' ') .. ']'\n"
			+ "  end\n"
			+ "  print(e.phase, e.text, table.concat(words, ', '))\n"
			+ "end\n"
			+ "function graph(name) return keen.asrBundlePath():match('(.*)/') .. '/keenasr-decoding-graphs/' .. name .. '-standin-asr-bundle' end\n";
	private static final String INIT = "keen.initWithASRBundleAtPath('standin-asr-bundle')\n";

	private Host host;

	@Before
	public void quickSpeech() {
		System.setProperty("keenasr.wordMs", "50");
	}

	@After
	public void tearDown() {
		KASRRecognizer.teardown();
		System.clearProperty("keenasr.speech");
		System.clearProperty("keenasr.wordMs");
		System.clearProperty("host.permissions");
	}

	/** Runs the script and returns what it printed, without the plugin's own log lines. */
	private List<String> run(String lua) {
		host = new Host();
		// A script that initializes itself first, by starting with INIT, is not given a second
		// init.
		host.run(PRE + lua + (lua.startsWith(INIT) ? "" : INIT));
		return printed();
	}

	/** What the script printed so far, without the plugin's own log lines. */
	private List<String> printed() {
		List<String> out = new ArrayList<String>();
		for (String line : host.printed()) {
			// The plugin's own log lines start with "[keenASR]"; the on() hooks match those lines,
			// but the assertions see only the script's own prints.
			if (!line.startsWith("[keenASR]")) {
				out.add(line);
			}
		}
		return out;
	}

	private static File dir(String name) {
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
	}

	@Test
	public void initAsksForTheMicAndInstallsTheBundle() {
		// The bundle is expected under the app's data folder, with phones.txt inside it once
		// installed.
		File bundle = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, "standin-asr-bundle");
		assertEquals(Arrays.asList("standin-asr-bundle\t" + bundle + "\tKIOSRecognizerStateNeedsDecodingGraph\t" + KASRRecognizer.version()),
				run("on('ASR bundle installed successfully', function() print(keen.asrBundleName(), keen.asrBundlePath(),"
						+ " keen.recognizerState(), keen.version()) keen.startListening(function() end) done = true end)\n"));
		assertTrue(new File(bundle, "phones.txt").isFile());
		assertFalse("a start refused before a graph is prepared keeps no wake lock", ShadowPowerManager.getLatestWakeLock().isHeld());
		KASRRecognizer.teardown();

		// The second run denies the microphone both to Robolectric and to Host through
		// host.permissions; the denial hook then sees no bundle name, and creating a graph returns
		// false.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
		System.setProperty("host.permissions", "deny");
		assertEquals(Arrays.asList("nil\tfalse"), run("on('Microphone permission is denied', function()"
				+ " print(keen.asrBundleName(), keen.createDecodingGraphFromPhrases({'hello'}, {}, 'g', 'default')) done = true end)\n"));
	}

	@Test
	public void listeningGivesLifecycleAndResultEventsThenStopsWhenAsked() {
		System.setProperty("keenasr.speech", "hello wrld there");
		// With wordMs at 50, words start 0.05 s apart from 0.05 s and each lasts 0.05 s. "wrld"
		// comes out as world with confidence 0.8 and its ER phone scored 0, while "there" becomes
		// <SPOKEN_NOISE> with confidence 0 and no phones. The 'empty' graph without phrases and
		// 'x' without a fourth argument both return false. The final handler's stopListening
		// produces the stopped line with explicit_stop and already_stopped.
		assertEquals(Arrays.asList(
				"created\ttrue\tfalse\tfalse",
				"exists\ttrue\tfalse",
				"prepared\ttrue\tgreetings\tKIOSRecognizerStateReadyToListen",
				"began\tstart_accepted\tnil",
				"partial\thello\thello 1@0.05+0.05[HH=1 AH=1 L=1 OW=1]",
				"partial\thello world\thello 1@0.05+0.05[HH=1 AH=1 L=1 OW=1], world 0.8@0.1+0.05[W=1 ER=0 L=1 D=1]",
				"partial\thello world <SPOKEN_NOISE>\thello 1@0.05+0.05[HH=1 AH=1 L=1 OW=1], world 0.8@0.1+0.05[W=1 ER=0 L=1 D=1],"
						+ " <SPOKEN_NOISE> 0@0.15+0.05[]",
				"final\thello world <SPOKEN_NOISE>\thello 1@0.05+0.05[HH=1 AH=1 L=1 OW=1], world 0.8@0.1+0.05[W=1 ER=0 L=1 D=1],"
						+ " <SPOKEN_NOISE> 0@0.15+0.05[]",
				"greetings\tstandin-asr-bundle\tfalse\ttrue\tKIOSRecognizerStateReadyToListen",
				"stopped\texplicit_stop\talready_stopped"),
				run("on('ASR bundle installed successfully', function() fast()\n"
						+ " print('created', keen.createDecodingGraphFromPhrases({'Hello, world!', 'good morning'}, {}, 'greetings', 'default'),"
						+ " keen.createDecodingGraphFromPhrases({}, {}, 'empty', 'default'), keen.createDecodingGraphFromPhrases({'a'}, {}, 'x'))\n"
						+ " print('exists', keen.decodingGraphWithNameExists('greetings'), keen.decodingGraphWithNameExists('empty'))\n"
						+ " print('prepared', keen.prepareForListeningWithDecodingGraphWithName('greetings', false), keen.currentDecodingGraphName(),"
						+ " keen.recognizerState())\n"
						+ " keen.startListening(function(e) show(e)\n"
						+ "  if e.phase == 'final' then print(e.decodingGraphName, e.asrBundleName, e.isEmpty,"
						+ " e.json:find(e.responseId, 1, true) ~= nil, keen.recognizerState()) keen.stopListening() end\n"
						+ "  if e.phase == 'stopped' then done = true end end)\n"
						+ "end)\n"));
	}

	@Test
	public void listenersMayRemoveThemselvesWhileTheFinalResponseIsDelivered() throws InterruptedException {
		System.setProperty("keenasr.speech", "hello");
		// The script only prepares a graph; listening is started from Java, so both Java listeners
		// are registered before it begins.
		run("on('ASR bundle installed successfully', function() fast()\n"
				+ " keen.createDecodingGraphFromPhrases({'hello'}, {}, 'g', 'default')\n"
				+ " keen.prepareForListeningWithDecodingGraphWithName('g', false) done = true\n"
				+ "end)\n");
		final CountDownLatch finals = new CountDownLatch(2);
		for (int i = 0; i < 2; i++) {
			// Each listener removes itself inside onFinalResponse; the latch reaches zero only if
			// a removal during delivery does not keep the other listener from being called.
			KASRRecognizer.sharedInstance().addListener(new KASRRecognizerListener() {
				public void onPartialResult(KASRRecognizer recognizer, KASRResult result) {
				}

				public void onFinalResponse(KASRRecognizer recognizer, KASRResponse response) {
					recognizer.removeListener(this);
					finals.countDown();
				}
			});
		}
		assertTrue(KASRRecognizer.sharedInstance().startListening());
		// The wait is bounded at five seconds, so a missed callback fails the test instead of
		// hanging it.
		assertTrue(finals.await(5, TimeUnit.SECONDS));
	}

	@Test
	public void startWhileListeningRestarts() {
		System.setProperty("keenasr.speech", "hello world");
		// Calling startListening again on the first began event restarts the session. The first
		// session ends with an empty final and stopped with restart_requested and stopped. The
		// second session then hears "hello world" and is stopped explicitly.
		assertEquals(Arrays.asList("began\tstart_accepted\tnil", "final", "stopped\trestart_requested\tstopped",
				"began\tstart_accepted\tnil", "final hello world", "stopped\texplicit_stop\talready_stopped"),
				run("on('ASR bundle installed successfully', function() fast()\n"
						+ " keen.createDecodingGraphFromPhrases({'hello world'}, {}, 'g', 'default')\n"
						+ " keen.prepareForListeningWithDecodingGraphWithName('g', false)\n"
						+ " local began = 0\n"
						+ " local function listener(e)\n"
						+ "  if e.phase == 'began' then began = began + 1 if began == 1 then keen.startListening(listener) end end\n"
						+ "  if e.phase == 'final' then print(began == 2 and 'final ' .. e.text or 'final')"
						+ " if began == 2 then keen.stopListening() end\n"
						+ "  elseif e.phase ~= 'partial' then show(e) end\n"
						+ "  if e.phase == 'stopped' and began == 2 then done = true end\n"
						+ " end\n"
						+ " keen.startListening(listener)\n"
						+ "end)\n"));
	}

	@Test
	public void contextualGraphListensForItsGroupOnly() {
		System.setProperty("keenasr.speech", "blue apple");
		// Group indexes count from 0: index 4 lies past the four groups and returns false. The
		// last call, index 2, selects {'blue sky'}, so of "blue apple" only blue is recognized and
		// apple becomes <SPOKEN_NOISE>.
		assertEquals(Arrays.asList("prepared\ttrue\ttrue\ttrue\ttrue\tfalse\ttrue\ttrue\ttrue",
				"final\tblue <SPOKEN_NOISE>\tblue 1@0.05+0.05[B=1 L=1 AH=1 EH=1], <SPOKEN_NOISE> 0@0.1+0.05[]"),
				run("on('ASR bundle installed successfully', function() fast()\n"
						+ " keen.createContextualDecodingGraphFromPhrases({{'red apple', 'green pear'}, {}, {'blue sky'}, {'hello world'}}, {}, 'ctx', 'default')\n"
						+ " print('prepared', keen.decodingGraphAtPathExists(graph('ctx')), keen.prepareForListeningWithDecodingGraphAtPath(graph('ctx'), false),"
						+ " keen.prepareForListeningWithCustomDecodingGraphAtPath(graph('ctx'), false),"
						+ " keen.prepareForListeningWithCustomDecodingGraphWithName('ctx', false),"
						+ " keen.prepareForListeningWithContextualDecodingGraphWithName('ctx', 4, false),"
						+ " keen.prepareForListeningWithContextualDecodingGraphAtPath(graph('ctx'), 3, false),"
						+ " keen.prepareForListeningWithContextualDecodingGraphWithName('ctx', 1, false),"
						+ " keen.prepareForListeningWithContextualDecodingGraphWithName('ctx', 2, false))\n"
						+ " keen.startListening(function(e) if e.phase == 'final' then show(e) done = true end end)\n"
						+ "end)\n"));
	}

	@Test
	public void customPronunciationsAreFilteredAndScored() {
		System.setProperty("keenasr.speech", "hello world");
		// isValidPronunciation rejects an unknown phone and the empty string. hello's custom entry
		// makes EH the expected phone, which scores 0. The world entries, tagged INC or B#1 or
		// written as <world>, leave world scored on W ER L D.
		assertEquals(Arrays.asList("valid\ttrue\tfalse\tfalse",
				"final\thello world\thello 1@0.05+0.05[HH=1 EH=0 L=1 OW=1], world 1@0.1+0.05[W=1 ER=1 L=1 D=1]"),
				run("on('ASR bundle installed successfully', function() fast()\n"
						+ " print('valid', keen.isValidPronunciation('HH AH L OW'), keen.isValidPronunciation('HH XX'), keen.isValidPronunciation(''))\n"
						+ " keen.createDecodingGraphFromPhrases({'hello world'}, {{word = 'hello', pronunciation = 'HH EH L OW', tag = 'A'},"
						+ " {word = 'world', pronunciation = 'W AO L D', tag = 'INC'}, {word = 'world', pronunciation = 'W AO L D', tag = 'B#1'},"
						+ " {word = '<world>', pronunciation = 'W AO L D', tag = 'B'}}, 'prons', 'oralReading', 0.8)\n"
						+ " keen.prepareForListeningWithDecodingGraphWithName('prons', false)\n"
						+ " keen.startListening(function(e) if e.phase == 'final' then show(e) done = true end end)\n"
						+ "end)\n"));
	}

	@Test
	public void savedAndQueuedRecordingsReachTheUploaderOnceResumed() {
		System.setProperty("keenasr.speech", "hello");
		File uploads = new File(RuntimeEnvironment.getApplication().getCacheDir(), "uploads");
		List<String> out = run("on('ASR bundle installed successfully', function() fast()\n"
				+ " local docs, uploads = system.pathForFile(nil, system.DocumentsDirectory), system.pathForFile('uploads', system.TemporaryDirectory)\n"
				+ " print('uploader', keen.createDataUploadThreadForRecognizer(uploads), keen.createDataUploadThreadForRecognizer(uploads),"
				+ " keen.pauseUpload(), keen.pauseUpload())\n"
				+ " keen.createDecodingGraphFromPhrases({'hello'}, {}, 'g', 'default')\n"
				+ " keen.prepareForListeningWithDecodingGraphWithName('g', false)\n"
				+ " keen.startListening(function(e) if e.phase ~= 'final' then return end\n"
				+ "  local wav = io.open(docs .. '/' .. e.audioFilename, 'rb')\n"
				+ "  print('saved', e.audioFilename == e.responseId .. '.wav', wav:read(4), wav:seek('end'),"
				+ " io.open(docs .. '/' .. e.jsonFilename):read('*a') == e.json, io.open(uploads .. '/' .. e.jsonFilename) ~= nil)\n"
				+ "  print('resumed', keen.resumeUpload(), keen.resumeUpload(), io.open(uploads .. '/' .. e.jsonFilename) ~= nil)\n"
				+ "  done = true end, {saveAudio = true, saveJson = true, queueForUpload = true, audioFileDir = docs})\n"
				+ "end)\n");
		// 10 ms of 16 kHz 16-bit audio is 320 bytes: 50 ms silence, 50 ms "hello", 100 ms end silence, after a 44-byte header
		assertEquals(Arrays.asList("uploader\ttrue\tfalse\ttrue\tfalse", "saved\ttrue\tRIFF\t" + (44 + 20 * 320) + "\ttrue\tfalse",
				"resumed\ttrue\tfalse\ttrue"), out);
		// Two files end up in uploads, and the keenasr-responses folder under files is left empty.
		assertEquals(2, uploads.list().length);
		assertEquals(0, dir("keenasr-responses").list().length);
	}

	@Test
	public void vadGatingEchoCancellationLevelAndLogLevelReachTheEngine() {
		System.setProperty("keenasr.speech", "hello");
		List<String> out = run("on('ASR bundle installed successfully', function() fast()\n"
				+ " print('before', keen.getRescore(), keen.inputLevel(), keen.setVADGating(true), keen.echoCancellationAvailable())\n"
				+ " keen.rescore(true) keen.performEchoCancellation(true) keen.setLogLevel('KIOSRecognizerLogLevelDebug')\n"
				+ " keen.createDecodingGraphFromPhrases({'hello'}, {}, 'g', 'default')\n"
				+ " keen.prepareForListeningWithDecodingGraphWithName('g', false)\n"
				+ " keen.startListening(function(e)\n"
				+ "  if e.phase ~= 'final' then return end\n"
				+ "  print('after', keen.getRescore(), r(keen.inputLevel()), e.echoCancellation, e.words[1].startTime,"
				+ " r(e.json:match('\"duration\":([%d.]+)')))\n"
				+ "  print('stack', keen.deactivateAudioStack(), keen.activateAudioStack())\n"
				+ "  keen.reinitAudioStack() done = true end)\n"
				+ "end)\n");
		// inputLevel reads -96 before listening and -6.02 after; rescore and echo cancellation
		// read true once set, the first word starts at 0, and the JSON duration is 0.15.
		assertEquals(Arrays.asList("before\tfalse\t-96\ttrue\tfalse", "after\ttrue\t-6.02\ttrue\t0\t0.15",
				"stack\ttrue\ttrue"), out);
		boolean debug = false;
		// The debug log level is verified through the KeenASR.Engine tag: a DEBUG entry "partial:
		// hello" must be present.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("KeenASR.Engine")) {
			debug |= item.type == Log.DEBUG && item.msg.equals("partial: hello");
		}
		assertTrue(debug);
	}

	@Test
	public void noSpeechGivesAnEmptyResultAfterTheNoSpeechTimeout() {
		// the microphone is already allowed, so main.lua itself can listen (before onStarted)
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		// With silence only, the final has empty text and no words, and the JSON duration equals
		// the 0.3 s no-speech timeout.
		assertEquals(Arrays.asList("final\t\t", "true\t0.3"),
				run(INIT + "keen.setVADParameter('KIOSVadTimeoutForNoSpeech', 0.3)\n"
						+ " keen.createDecodingGraphFromPhrases({'hello'}, {}, 'g', 'default')\n"
						+ " keen.prepareForListeningWithDecodingGraphWithName('g', false)\n"
						+ " keen.startListening(function(e) if e.phase == 'final' then show(e)"
						+ " print(e.isEmpty, e.json:match('\"duration\":(0.%d)')) done = true end end)\n"));
	}

	@Test
	public void creationDateIsTheGraphFilesDate() {
		List<String> out = run("on('ASR bundle installed successfully', function()\n"
				+ " keen.createDecodingGraphFromPhrases({'hello'}, {}, 'dated', 'default')\n"
				+ " print(keen.decodingGraphCreationDate('dated')) print(keen.decodingGraphCreationDate('missing')) done = true\n"
				+ "end)\n");
		File graph = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, "keenasr-decoding-graphs/dated-standin-asr-bundle");
		// The expected date is the graph folder's modification time in yyyy-MM-dd HH:mm:ss; a
		// graph that was never created prints a blank line.
		assertEquals(Arrays.asList(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(graph.lastModified())), ""), out);
	}

	@Test
	public void speakerProfilesAreSavedPerSpeakerAndRemovedByPrefix() {
		// After removing 'ann', only anna-1 and bob-1 remain: ann's two saves are gone, anna's
		// file is kept, and the save after reset leaves no file of its own.
		run("on('ASR bundle installed successfully', function()\n"
				+ " for _, name in ipairs({'ann', 'ann', 'anna', 'bob'}) do keen.adaptToSpeakerWithName(name) keen.saveSpeakerAdaptationProfile() end\n"
				+ " keen.resetSpeakerAdaptation() keen.saveSpeakerAdaptationProfile()\n"
				+ " keen.removeSpeakerAdaptationProfiles('ann') done = true\n"
				+ "end)\n");
		String[] left = dir("keenasr-speaker-profiles").list();
		Arrays.sort(left);
		assertEquals(Arrays.asList("anna-1", "bob-1"), Arrays.asList(left));
		// The same host runs a second script, which removes every remaining profile.
		host.run("keen.removeAllSpeakerAdaptationProfiles()");
		assertEquals(0, dir("keenasr-speaker-profiles").list().length);
	}

	@Test
	public void deviceVolumeAndPhoneCallEventsReachLua() {
		Application app = RuntimeEnvironment.getApplication();
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// Half the maximum, rounded down by integer division: 7 of 15, which r turns into 0.47.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, 0);
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		run("on('ASR bundle installed successfully', function()\n"
				+ " print('volume', r(keen.getDeviceVolume()))\n"
				+ " keen.setSystemCallEventListener({callEvent = function(self, e) print(e.name, e.phase) end}) done = true\n"
				+ "end)\n");
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// Ringing and off-hook each post began, and idle posts ended, following
		// NotificationCenter's mapping.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
		// Idling the main looper delivers the call-state callbacks, and running the pending
		// runtime tasks delivers the queued Lua events before the printed lines are read.
		shadowOf(Looper.getMainLooper()).idle();
		host.activity.getRuntimeTaskDispatcher().runPendingTasks(host.runtime);
		assertEquals(Arrays.asList("volume\t0.47", "callEvent\tbegan", "callEvent\tbegan", "callEvent\tended"), printed()); // 7 of 15
	}
}
