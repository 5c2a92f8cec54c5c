/*
 * Exposes an on-device speech recognizer to Lua scripts in the Corona runtime: invoke registers
 * named wrapper functions, and most of them check microphone permission and argument count before
 * calling the shared KASRRecognizer, KASRDecodingGraph or KASRUploader. initWithASRBundleAtPath
 * settles the RECORD_AUDIO permission, directly or through the permission result handler, before
 * initializeASRBundle installs and loads the bundle. Recognizer callbacks and settle timers run
 * off the Lua thread, so every Lua event and most log lines are queued through the runtime task
 * dispatcher. Volatile flags link startListening, stopListening and their timer polls, so a start
 * asked for during a stop runs once the stop settles.
 */
package plugin.keenASR;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.ansca.corona.CoronaRuntimeTask;
import com.ansca.corona.permissions.PermissionState;
import com.ansca.corona.permissions.PermissionsServices;
import com.ansca.corona.permissions.PermissionsSettings;
import com.zenvovio.keenasr.KASRBundle;
import com.zenvovio.keenasr.KASRDecodingGraph;
import com.zenvovio.keenasr.KASRPhone;
import com.zenvovio.keenasr.KASRRecognizer;
import com.zenvovio.keenasr.KASRRecognizerListener;
import com.zenvovio.keenasr.KASRRecognizerTriggerPhraseListener;
import com.zenvovio.keenasr.KASRResponse;
import com.zenvovio.keenasr.KASRResult;
import com.zenvovio.keenasr.KASRUploader;
import com.zenvovio.keenasr.KASRWord;
import com.zenvovio.keenasr.KASRWordPronunciation;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;
import com.naef.jnlua.NamedJavaFunction;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import plugin.library.NotificationCenter;
import plugin.library.NotificationListener;
import plugin.library.VolumeHelper;

/**
 * A single object plays every role the Corona side and the SDK need: Lua library loader, runtime
 * listener, recognizer result and trigger-phrase listener, and NotificationCenter listener. Its
 * fields carry state between calls made on the Lua thread and callbacks made on SDK and Timer
 * threads, so anything those callbacks send to Lua is posted back to the runtime thread first.
 */
public class LuaLoader implements JavaFunction, CoronaRuntimeListener, KASRRecognizerListener, KASRRecognizerTriggerPhraseListener, NotificationListener
{
	/**
	 * Assigned in onStarted rather than in the constructor, so it stays null until the Corona
	 * runtime has started.
	 */
	public static LuaLoader instance;
	/**
	 * Name given to every result and listening-lifecycle event, and the field name
	 * CoronaLua.isListener looks for when startListening is passed a table instead of a function.
	 */
	private static final String EVENT_NAME = "pluginKeenASR";
	/**
	 * The same text as Manifest.permission.RECORD_AUDIO; the Corona PermissionsServices calls take
	 * the permission as a plain string.
	 */
	private static final String RECORD_AUDIO_PERMISSION = "android.permission.RECORD_AUDIO";
	/**
	 * Request code passed to ActivityCompat.requestPermissions when checkPhonePermissions asks for
	 * READ_PHONE_STATE.
	 */
	private static final int REQUEST_READ_PHONE_STATE = 1;
    /**
     * Start settling: the poll in startListeningInternal checks the recognizer state every 50 ms
     * and gives up once 1500 ms have passed, which is at most about 31 checks (at 0, 50, ..., 1500
     * ms), the first one run at once.
     */
    private static final long START_SETTLE_TIMEOUT_MS = 1500;
    private static final long START_SETTLE_INTERVAL_MS = 50;
    /**
     * Stop settling has the same shape, a check every 50 ms for up to 1500 ms; a stop that has not
     * settled by then yields a "timeout" lifecycle event and drops any queued restart.
     */
    private static final long STOP_SETTLE_TIMEOUT_MS = 1500;
    private static final long STOP_SETTLE_INTERVAL_MS = 50;
	/**
	 * Lua registry reference to the startListening listener, used for result and lifecycle events.
	 * It holds REFNIL when a non-listener was given.
	 */
	int callbackListener;
	/**
	 * Per-session options read by onFinalResponse. startListening sets them from its options table
	 * and resets these three to false when no table is passed; keys missing from a passed table
	 * keep the value from the previous session.
	 */
	Boolean saveAudio=false;
	Boolean saveJson=false;
	Boolean queueForUpload=false;
	/**
	 * Directory handed to saveAudio and saveJson in onFinalResponse; startListening only changes
	 * it when the options table has an audioFileDir key, and nothing resets it.
	 */
	String audioFileDir="";
	// -1000 means no system events listener has been set
	int systemEventsCallbackListener = -1000;
	/**
	 * Bundle name from initWithASRBundleAtPath, joined to the app data directory by
	 * initializeASRBundle; while it is empty, initialization is skipped.
	 */
	String asrBundleId="";

	// listening start/stop lifecycle flags
	private volatile boolean stopInProgress = false;
	/**
	 * volatile because these flags are read and written both on the Lua thread and on the Timer
	 * threads of the settle polls. startInProgress is true from the SDK start call until the start
	 * poll ends, and turns away a second start meanwhile.
	 */
	private volatile boolean startInProgress = false;
	/**
	 * Set when startListening arrives while a stop is running or the recognizer is busy;
	 * continuePendingStartIfAny consumes it once the stop settles, and the failure and timeout
	 * paths clear it so no stale restart fires later.
	 */
	private volatile boolean pendingStartAfterStop = false;

	// variables to store if the app has permissions
	private Boolean micPermissionGranted=false;
	private Boolean micPermissionDenied=false;
	private Boolean phoneStatePermissionGranted=false;

	String TAG = "keenASRPlugin";

	/**
	 * Constructor
	 */
	public LuaLoader()
	{
		// Set up this plugin to listen for Corona runtime events which it has to
		// be called from.
		CoronaEnvironment.addRuntimeListener(this);

		// Both registrations are made per instance: the runtime listener delivers onStarted and
		// onExiting, and the NotificationCenter listener delivers call-state phases to
		// onNotificationReceived.
		NotificationCenter.getInstance().addListener(this);
	}

    // #region
	/**
	 * Invoked when the Corona runtime has fully loaded and initialized.
	 */
	@Override
	public void onLoaded(CoronaRuntime runtime) {
	}

	/**
	 * Sent just after the runtime goes into a suspended state.
	 * 
	 * @param runtime Reference to the CoronaRuntime object that was just suspended.
	 */
	@Override
	public void onSuspended(CoronaRuntime runtime) {
	}

	/**
	 * Sent just after the runtime is resumed.
	 * 
	 * @param runtime Reference to the CoronaRuntime object that was just resumed.
	 */
	@Override
	public void onResumed(CoronaRuntime runtime) {
	}

	/**
	 * Called just before the Corona runtime terminates; releases the Lua listener references.
	 * 
	 * @param runtime Reference to the CoronaRuntime object that is being terminated.
	 */
	@Override
	public void onExiting(CoronaRuntime runtime) {
		// Releases the registry references and marks them unset so a later dispatchEvent does not
		// reuse a freed reference.
		CoronaLua.deleteRef(runtime.getLuaState(), fListener);
		fListener = CoronaLua.REFNIL;
		CoronaLua.deleteRef(runtime.getLuaState(), callbackListener);
		callbackListener = CoronaLua.REFNIL;
		CoronaLua.deleteRef(runtime.getLuaState(), systemEventsCallbackListener);
		// Reset to -1000 rather than REFNIL because onNotificationReceived treats only -1000 as
		// the never-set marker and returns early on it.
		systemEventsCallbackListener = -1000;

    }
	// #endregion

	@SuppressWarnings("unused")
	@Override
	public void onNotificationReceived(final String phase) {
		// Runs on whatever thread NotificationCenter posts from, which is why both the logging and
		// the Lua event go through queued runtime tasks.
		luaPrintFromBackground("Received notification : "+phase);
		// Only the -1000 "never set" value is filtered here. A REFNIL from a non-listener argument
		// passes through to the dispatch attempt.
		if (systemEventsCallbackListener == -1000){
			luaPrintFromBackground("systemEventsCallbackListener is not receiving events at this time.");
			return;

		}
		CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		if (activity == null) { return; }

		// The Lua state may only be used on the runtime thread, so the event is built inside a
		// task; the final phase parameter is captured by the anonymous class.
		activity.getRuntimeTaskDispatcher().send(new CoronaRuntimeTask() {
			@Override
			public void executeUsing(CoronaRuntime runtime) {

				LuaState luaState = runtime.getLuaState();

				// Push the event onto the Lua stack as a table with the phase field.
				CoronaLua.newEvent(luaState, "callEvent");

				// The event name "callEvent" matches the name setSystemCallEventListener passes to
				// isListener, so a table listener receives it through its callEvent field.
				luaState.pushString(phase);
				luaState.setField(-2, "phase");

				try {
					// No results are asked of the listener. An exception from a Lua error or a
					// stale reference is caught and only logged, so one failing listener call does
					// not escape the runtime task.
					CoronaLua.dispatchEvent(luaState, systemEventsCallbackListener, 0);
				} catch (Exception e) {
					luaPrintFromBackground("systemEventsCallbackListener Failed to send response back");
				}

			}
		});

	}
	/**
	 * Registers this plugin's Lua functions under the library name passed by require().
	 * 
	 * @param L Reference to the Lua state that the plugin has been loaded in.
	 * @return Always 1, so that require() returns the library table.
	 */
	 
	@Override
	public int invoke( LuaState L )
	{
		// Each wrapper supplies its Lua name through getName and register keys the library table
		// by those names, so array order has no effect and a new Lua function needs both a method
		// and an entry here.
		NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
			new InitWithASRBundleWrapper(),
			new InitWithASRBundleAtPathWrapper(),
			new CreateContextualDecodingGraphFromPhrasesWrapper(),
			new CreateDecodingGraphFromPhrasesWrapper(),
			new PrepareForListeningWithCustomDecodingGraphWithNameWrapper(),
			new PrepareForListeningWithContextualDecodingGraphAtPathWrapper(),
			new PrepareForListeningWithContextualDecodingGraphWithNameWrapper(),
			new PrepareForListeningWithDecodingGraphAtPathWrapper(),
			new PrepareForListeningWithDecodingGraphWithNameWrapper(),
			new PrepareForListeningWithCustomDecodingGraphAtPathWrapper(),
			new StartListeningWrapper(),
			new StopListeningWrapper(),
			new CreateDecodingGraphFromSentencesWithTriggerPhraseWrapper(),
			new DecodingGraphWithNameExistsWrapper(),
			new DecodingGraphAtPathExistsWrapper(),
			new DecodingGraphCreationDateWrapper(),
			new IsValidPronunciationWrapper(),
			new RecognizerStateWrapper(),
			new AsrBundlePathWrapper(),
			new AsrBundleNameWrapper(),
			new GetRescoreWrapper(),
			new CurrentDecodingGraphNameWrapper(),
			new RescoreWrapper(),
			new SetVADGatingWrapper(),
			new AdaptToSpeakerWithNameWrapper(),
			new ResetSpeakerAdaptationWrapper(),
			new SaveSpeakerAdaptationProfileWrapper(),
			new RemoveAllSpeakerAdaptationProfilesWrapper(),
			new RemoveSpeakerAdaptationProfilesWrapper(),
			new HandleNotificationsWrapper(),
			new InputLevelWrapper(),
			new EchoCancellationAvailableWrapper(),
			new PerformEchoCancellationWrapper(),
			new EnableBluetoothA2DPOutputWrapper(),
			new DeactivateAudioStackWrapper(),
			new ActivateAudioStackWrapper(),
			new ReinitAudioStackWrapper(),
			new VersionWrapper(),
			new SetLogLevelWrapper(),
			new SetVADParameterWrapper(),
			new CreateDataUploadThreadForRecognizerWrapper(),
			new PauseUploadWrapper(),
			new ResumeUploadWrapper(),
			new GetDeviceVolumeWrapper(),
			new SetSystemCallEventListenerWrapper(),
		};

		// Register this library/plugin and provide the Lua function names needed for it.
		String libName = L.toString( 1 );
		// The table name is require's first argument, so scripts find the functions under the same
		// name they required.
		L.register(libName, luaFunctions);

		// Returning 1 indicates that the Lua require() function will return the above Lua library/plugin.
		return 1;
	}

	@Override
	public void onStarted(CoronaRuntime runtime) {
		// The static instance is published only here, once the runtime has started; code reading
		// it earlier finds null.
		instance = this;
	}


	/**
	 * Lua listener reference used by dispatchEvent
	 */
	private int fListener = CoronaLua.REFNIL;


	/** 
	 * Helper method to dispatch an event with a message field into Lua.
	 * 
	 * This method can be called from any thread.
	 */

	public void dispatchEvent(final String message) {
		// Without a Corona activity there is no dispatcher, so the message is dropped silently.
		CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		if (activity == null) { return; }

		activity.getRuntimeTaskDispatcher().send(new CoronaRuntimeTask() {
			@Override
			public void executeUsing(CoronaRuntime runtime) {
				LuaState luaState = runtime.getLuaState();
				
				// push onto lua stack
				CoronaLua.newEvent(luaState, EVENT_NAME);

				// add in custom message
				luaState.pushString(message); 
				luaState.setField(-2, "message");
				
				// dispatch this event
				try {
					// A failed dispatch is swallowed without a log, unlike the other event paths
					// in this class.
					CoronaLua.dispatchEvent(luaState, fListener, 0);
				} catch (Exception e) {
				}
			}
		});
	}


	/**
	 * Called only after micPermissionGranted is true: directly from initWithASRBundleAtPath or
	 * from the permission result handler. checkPhonePermissions runs first and may raise a system
	 * prompt for phone state; that prompt does not block, and bundle setup goes on whatever its
	 * outcome.
	 */
	public void initializeASRBundle(){
		luaPrintFromBackground("initializeASRBundle called : ");
		checkPhonePermissions();
		CoronaActivity ourActivity = CoronaEnvironment.getCoronaActivity();
		if (ourActivity == null) {
			return;
		}

		if ( !micPermissionGranted ){
			luaPrintFromBackground("No need to initialize the keen sdk since mic permissions are denied.");
			return;
		}

		// An empty id means initWithASRBundleAtPath was never called or was called with nil, so
		// there is no bundle name to install.
		if(this.asrBundleId.isEmpty()){
			luaPrintFromBackground("No need to initialize the keen sdk since asrBundleId is empty.");
			return;
		}
		
		String asrBundleName = this.asrBundleId;
		KASRBundle bundle = new KASRBundle(ourActivity);

		// Worked example: with dataDir "/data/user/0/app" and asrBundleId "myBundle", the bundle
		// is installed under "/data/user/0/app" and the recognizer is loaded from
		// "/data/user/0/app/myBundle".
		String asrBundleRootPath = ourActivity.getApplicationInfo().dataDir;
		String asrBundlePath = asrBundleRootPath+"/"+asrBundleName;
		luaPrintFromBackground("asrBundleRootPath path: "+asrBundleRootPath);
		luaPrintFromBackground("asrBundlePath path: "+asrBundlePath);


		// The install result is only logged and the recognizer init below runs either way; the Lua
		// side learns of problems only through later functions, which log "Unable to retrieve
		// recognizer" when sharedInstance returns null.
		boolean success = bundle.installASRBundle(asrBundleName, asrBundleRootPath);
		if (success) {
			luaPrintFromBackground("ASR bundle installed successfully");
		} else {
			luaPrintFromBackground("Failed to install ASR bundle");
		}
		
		KASRRecognizer.initWithASRBundleAtPath(asrBundlePath, ourActivity.getApplicationContext());
	
		
	}

	/**
	 * Sets phoneStatePermissionGranted, and has call state changes posted to NotificationCenter, only
	 * when the permission is already held. The request path leaves the flag unchanged here.
	 */
	public void checkPhonePermissions() {
		luaPrintFromBackground("checkPhonePermissions called : ");
		CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		if (activity == null) {
			return;
		}
		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
			// Permission not granted
			luaPrintFromBackground("phone read permissions not granted. Asking for phone permissions.");
			ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_READ_PHONE_STATE);
		} else {
			luaPrintFromBackground("phone read permissions granted. initializing ASR bundle.");
			this.phoneStatePermissionGranted = true;
			// watchCallState makes NotificationCenter report call phases, which then reach
			// onNotificationReceived through the listener registered in the constructor.
			NotificationCenter.getInstance().watchCallState(activity);
		}
	}

	/**
	 * Takes one log-level name and maps it onto the SDK enum. Unlike most functions here it needs
	 * no mic permission and does not look up the shared recognizer, since it only calls the static
	 * KASRRecognizer.setLogLevel; it returns nothing to Lua.
	 */
	public int setLogLevel( LuaState L ){
		
		String logLevelString = L.checkString( 1 );
		
		if (logLevelString == null) {
			logLevelString = "KIOSRecognizerLogLevelWarning";
		}

		// Only these three exact strings change the level; any other string, such as "warning" in
		// lower case, returns without touching the current level.
		if ("KIOSRecognizerLogLevelWarning".equals(logLevelString)){
			KASRRecognizer.setLogLevel(KASRRecognizer.KASRRecognizerLogLevel.KASRRecognizerLogLevelWarning);
		}else if("KIOSRecognizerLogLevelInfo".equals(logLevelString)){
			KASRRecognizer.setLogLevel(KASRRecognizer.KASRRecognizerLogLevel.KASRRecognizerLogLevelInfo);
		}else if("KIOSRecognizerLogLevelDebug".equals(logLevelString)){
			KASRRecognizer.setLogLevel(KASRRecognizer.KASRRecognizerLogLevel.KASRRecognizerLogLevelDebug);
		}

		return 0;
	}
	
	/**
	 * Expects exactly one argument, the bundle name, and returns nothing to Lua. It checks for
	 * microphone hardware and reads the RECORD_AUDIO state; a grant leads straight to
	 * initializeASRBundle, a denial the user can still reverse raises the system prompt whose
	 * outcome goes to MicrophoneRequestPermissionsOnRecordingResultHandler, and other states stop
	 * here.
	 */
	public int initWithASRBundleAtPath(  LuaState L ){
		
		luaPrintFromBackground("keenASR Version : 3.5.0");
		if (CoronaEnvironment.getCoronaActivity() == null) {
			return 0;
		}
		Context ourContext = CoronaEnvironment.getApplicationContext();
	
		// Get number of arguments passed to Lua function
		int argc = L.getTop();
		if ( (argc < 1) || (argc > 1) ) {
			luaPrintFromBackground("initWithASRBundleAtPath Expected 1 arguments, got " + argc );
			return 0;
		}
		
		// Will always have the path for the ASRBundle
		if (!L.isNoneOrNil( 1 )) {
			// Reached only for a non-nil argument, so a nil keeps any bundle name from an earlier
			// call.
			this.asrBundleId = L.checkString( 1 );
		}
		


		// check if device has a mic
		boolean micMissing = false;
		// Without microphone hardware the permission switch below is skipped, askForPermission
		// stays false, and neither final branch runs unless an earlier call already set
		// micPermissionGranted.
		if ( !ourContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE)){
			micMissing = true;
			luaPrintFromBackground("Device does not have a microphone");
		}

		PermissionsServices services = new PermissionsServices(CoronaEnvironment.getApplicationContext());
		PermissionState permissionState = services.getPermissionStateFor(RECORD_AUDIO_PERMISSION);

		// Decision table: GRANTED sets the grant flag and leads to initialization; DENIED with
		// never-ask-again sets the denial flag and stops; DENIED otherwise asks the user; MISSING
		// stops without asking.
		boolean askForPermission = false;
		if (!micMissing) {
			switch (permissionState) {
				case GRANTED:
					luaPrintFromBackground("Permission granted : ");
					this.micPermissionGranted = true;
					luaPrintFromBackground("Permission is missing from the AndroidManifest file");
					askForPermission = false;
					break;
				case DENIED:
					// shouldNeverAskAgain separates a final denial, for which the system would
					// show no prompt, from a denial the user can still reverse.
					if (services.shouldNeverAskAgain(RECORD_AUDIO_PERMISSION)) {
						luaPrintFromBackground("Permission has been denied and should not be asked again");
						this.micPermissionDenied = true;
					
						askForPermission=false;
					} else
						askForPermission=true;
					break;
				case MISSING:
					luaPrintFromBackground("Permission is missing from the AndroidManifest file");
					askForPermission=false;
					break;
			}
		}

		// The two branches exclude each other: a prompt only when not granted and asking,
		// initialization only when granted and not asking. A repeat call after a grant goes
		// straight to initialization again.
		if (! this.micPermissionGranted && askForPermission ){
			luaPrintFromBackground("Asking for Mic permission ");
			services.requestPermissions(
					new PermissionsSettings(RECORD_AUDIO_PERMISSION),
					new MicrophoneRequestPermissionsOnRecordingResultHandler());	
		}else if(this.micPermissionGranted && !askForPermission){
			// The log mentions phone permission because initializeASRBundle begins with
			// checkPhonePermissions.
			luaPrintFromBackground("Asking for Phone permission ");

			initializeASRBundle();
		}	
			
		return 0;
	}

	/**
	 * Arguments: an array of phrase arrays, an array of pronunciation tables, a graph name, a
	 * speaking task name and an optional loading threshold. Nothing is returned to Lua and the SDK
	 * outcome is not passed back, so callers can check with decodingGraphWithNameExists
	 * afterwards. A null shared recognizer ends the call silently.
	 */
	public int createContextualDecodingGraphFromPhrases( LuaState L ){

		if ( !this.micPermissionGranted ){
			luaPrintFromBackground("createContextualDecodingGraphFromPhrases mic permission not granted");
			return 0;
		}
		

		if (CoronaEnvironment.getCoronaActivity() == null) {
			return 0;
		}

		// Get the number of arguments passed to Lua
		int argc = L.getTop();
		// Four or five arguments; the fifth, the loading threshold, may be left out or nil and
		// then counts as 0, while a non-number raises a Lua error from checkNumber.
		if ((argc < 4) || (argc > 5)) {
			luaPrintFromBackground("createContextualDecodingGraphFromPhrases Expected 4/5 arguments, got " + argc);
			return 0;
		}

		// Initialize parameters
		ArrayList<ArrayList<String>> contextualPhrases = new ArrayList<>();
		ArrayList<HashMap<String, String>> pronunciationArray = new ArrayList<>();
		String dgName = "";
		KASRDecodingGraph.KASRSpeakingTask speakingTask = KASRDecodingGraph.KASRSpeakingTask.KASRSpeakingTaskDefault;
		float dgLoadingThreshold = 0.f;

		// Parse the first parameter: contextualPhrases or sentences
		if (L.isTable(1)) {
			// Worked example: {{"hi","hello"},{"bye"}} gives [[hi, hello], [bye]]. Non-table
			// entries of the outer array are skipped, non-string inner entries are dropped, and an
			// inner table with no strings still adds an empty list. Lengths use the Lua length
			// operator, so a table with holes may be read only up to its border.
			int length = L.length(1); // Length of the outer array
			for (int i = 1; i <= length; i++) {
				// Every rawGet is matched by a pop, so the stack returns to the argument count
				// after each element; the later reads by absolute index 2 to 5 depend on that.
				L.rawGet(1, i); // Push the inner array at index `i`
				ArrayList<String> innerArray = new ArrayList<>();
				if (L.type(-1) == LuaType.TABLE) {
					int innerLength = L.length(-1); // Length of the inner array
					for (int j = 1; j <= innerLength; j++) {
						L.rawGet(-1, j); // Push the string at index `j`
						if (L.type(-1) == LuaType.STRING) {
							innerArray.add(L.toString(-1));
						}
						L.pop(1); // Pop the string
					}
					contextualPhrases.add(innerArray); // Add the inner list to the outer list
				}
				L.pop(1); // Pop the inner array
			}
		} 

		// Parse the second parameter: pronunciationsData
		if (L.isTable(2)) {
			// Each element is read as a string-to-string map; only the keys word, pronunciation
			// and tag are used later, and any other keys are carried along and ignored.
			int length = L.length(2); // Length of the array
			for (int i = 1; i <= length; i++) {
				L.rawGet(2, i); // Push the dictionary at index `i`
				if (L.type(-1) == LuaType.TABLE) {
					HashMap<String, String> pronunciation = new HashMap<>();
					L.pushNil(); // Push the first key
					while (L.next(-2)) {
						String key = L.toString(-2); // Key
						String value = L.toString(-1); // Value
						pronunciation.put(key, value);
						L.pop(1); // Pop the value, keep key for next iteration
					}
					pronunciationArray.add(pronunciation);
				}
				L.pop(1); // Pop the dictionary
			}
		}

		// Parse the third parameter: dgName
		dgName = L.isNoneOrNil(3) ? "" : L.checkString(3);

		// Parse the fourth parameter: speakingTask
		speakingTask = KASRDecodingGraph.KASRSpeakingTask.KASRSpeakingTaskDefault;
		// Only the exact string "oralReading" selects the oral-reading task; any other string
		// keeps the default.
		if (!L.isNoneOrNil(4)) {
			String speakingTaskStr = L.checkString(4);
			if (speakingTaskStr.equals("oralReading")) {
				speakingTask = KASRDecodingGraph.KASRSpeakingTask.KASRSpeakingTaskOralReading;
			}
		}

		// Parse the fifth parameter: dgLoadingThreshold
		dgLoadingThreshold = L.isNoneOrNil(5) ? 0.f : (float) L.checkNumber(5);

		// Get recognizer
		KASRRecognizer recognizer = KASRRecognizer.sharedInstance();
		if (recognizer != null) {
			ArrayList<KASRWordPronunciation> wordPronunciations = new ArrayList<>();

			// Filtering, the same as in createDecodingGraphFromPhrases: an entry is dropped when
			// any of the three keys is missing, the word contains < or >, the tag is exactly
			// "INC", or the tag contains #. For example {word="cat", pronunciation="p", tag="t1"}
			// is kept, while the same entry with tag="INC" or word="<cat>" is skipped.
			for (HashMap<String, String> pronDict : pronunciationArray) {
				String word = pronDict.get("word");
				String pronunciation = pronDict.get("pronunciation");
				String tag = pronDict.get("tag");

				// Check for missing keys in dictionary
				if (word == null || pronunciation == null || tag == null) {
					continue; // Skip the current iteration if keys are missing
				}

				// Check for invalid word or tag
				if (word.contains("<") || word.contains(">") || 
					"INC".equals(tag) || tag.contains("#")) {
					continue; // Skip invalid entries
				}

				// Create KASRWordPronunciation object and add to list
				wordPronunciations.add(new KASRWordPronunciation(word, pronunciation, tag));
			}
			// Called even when every pronunciation was filtered out, in which case the list passed
			// is empty.
			KASRDecodingGraph.createContextualDecodingGraphFromPhrases(contextualPhrases,recognizer,wordPronunciations,speakingTask, dgLoadingThreshold, dgName);
		}
		return 0;
	}

	/**
	 * Prints synchronously on the given state, so it is only for code already running on the Lua
	 * thread inside a Lua function call. The call consumes the pushed function and its argument,
	 * leaving the stack as it was, and any error is swallowed so printing cannot break the caller.
	 */
	private void luaPrint(LuaState L, String message) {
		if (L == null) return;
		try {
			L.getGlobal("print");
			L.pushString("[keenASR] " + message);
			L.call(1, 0);
		} catch (Exception e) {
		}
	}

	/**
	 * Callable from SDK and Timer threads because the print runs later as a runtime task. Lua
	 * functions use it too, so their lines appear when the queued task runs rather than at the
	 * point of the call, after any luaPrint output from the same call.
	 */
	private void luaPrintFromBackground(final String message) {
		CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		if (activity == null) {
			return;
		}

		final String msg = "[keenASR] " + message;
		activity.getRuntimeTaskDispatcher().send(new CoronaRuntimeTask() {
			@Override
			public void executeUsing(CoronaRuntime runtime) {
				try {
					LuaState lua = runtime.getLuaState();
					lua.getGlobal("print");
					lua.pushString(msg);
					lua.call(1, 0);
				} catch (Exception e) {
				}
			}
		});
	}

	/**
	 * Returns exactly one boolean on every path that does not raise a Lua error: false for missing
	 * permission, no activity, a wrong argument count, no string phrases, no recognizer or an
	 * exception, and otherwise the SDK's result. Arguments: phrase array, pronunciation array,
	 * graph name, speaking task name, optional loading threshold.
	 */
	public int createDecodingGraphFromPhrases( LuaState L ){
		if ( !this.micPermissionGranted ){
			luaPrint(L, "createDecodingGraphFromPhrases mic permission not granted");
			L.pushBoolean(false);
			return 1;
		}

		if (CoronaEnvironment.getCoronaActivity() == null) {
			luaPrint(L, "createDecodingGraphFromPhrases error: CoronaActivity is null");
			L.pushBoolean(false);
			return 1;
		}

		// Get the number of arguments passed to Lua
		int argc = L.getTop();
		if ((argc < 4) || (argc > 5)) {
			luaPrint(L, "createDecodingGraphFromPhrases Expected 4 or 5 arguments, got " + argc);
			L.pushBoolean(false);
			return 1;
		}

		// Initialize parameters
		ArrayList<String> phrasesList = new ArrayList<>();
		String[] phrases;
		ArrayList<HashMap<String, String>> pronunciationArray = new ArrayList<>();
		String dgName = "";
		KASRDecodingGraph.KASRSpeakingTask speakingTask = KASRDecodingGraph.KASRSpeakingTask.KASRSpeakingTaskDefault;
		float dgLoadingThreshold = 0.f;

		// Parse the first parameter: phrases
		// ALWAYS parse phrases[] first, regardless of pronunciationsData
		if (L.isTable(1)) {
			int length = L.length(1); // Length of the table
			for (int i = 1; i <= length; i++) {
				L.rawGet(1, i); // Push the element at index `i`
				if (L.type(-1) == LuaType.STRING) {
					phrasesList.add(L.toString(-1)); // Add the string to the list
				}
				L.pop(1); // Pop the element from the stack
			}
		}
		
		
		// Reached when the first argument is not a table or holds no strings; no graph is
		// attempted.
		if (phrasesList.isEmpty()) {
			luaPrint(L, "createDecodingGraphFromPhrases ERROR: phrases array is empty");
			L.pushBoolean(false);
			return 1;
		}
		phrases = phrasesList.toArray(new String[0]);

		// Parse the second parameter: pronunciationsData
		if (L.isTable(2)) {
			int length = L.length(2); // Length of the array
			for (int i = 1; i <= length; i++) {
				L.rawGet(2, i); // Push the dictionary at index `i`
				if (L.type(-1) == LuaType.TABLE) {
					HashMap<String, String> pronunciation = new HashMap<>();
					L.pushNil(); // Push the first key
					while (L.next(-2)) {
						String key = L.toString(-2); // Key
						String value = L.toString(-1); // Value
						pronunciation.put(key, value);
						L.pop(1); // Pop the value, keep key for next iteration
					}
					pronunciationArray.add(pronunciation);
				}
				L.pop(1); // Pop the dictionary
			}
		}
		
		// Parse the third parameter: dgName
		dgName = L.isNoneOrNil(3) ? "" : L.checkString(3);
		// An empty name is only logged; creation still goes ahead with the empty name.
		if (dgName.isEmpty()) {
			luaPrint(L, "createDecodingGraphFromPhrases ERROR: graph name (dgName) is empty");
		}
		// Parse the fourth parameter: speakingTask
		speakingTask = KASRDecodingGraph.KASRSpeakingTask.KASRSpeakingTaskDefault;
		if (!L.isNoneOrNil(4)) {
			String speakingTaskStr = L.checkString(4);
			if ("oralReading".equals(speakingTaskStr)) {
				speakingTask = KASRDecodingGraph.KASRSpeakingTask.KASRSpeakingTaskOralReading;
			}
		}

		// Parse the fifth parameter: dgLoadingThreshold
		dgLoadingThreshold = L.isNoneOrNil(5) ? 0.f : (float) L.checkNumber(5);

		// Get recognizer
		KASRRecognizer recognizer = KASRRecognizer.sharedInstance();
		if (recognizer == null) {
			luaPrint(L, "createDecodingGraphFromPhrases Unable to retrieve recognizer");
			L.pushBoolean(false);
			return 1;
		}

		// BRANCH BASED ON PRONUNCIATIONS:
		// If pronunciationsData is NOT empty, use the SDK API that consumes it.
		// Otherwise, fall back to the no-pronunciations API.
		boolean ok = false;
		try {
			// Three outcomes: no pronunciation tables uses the plain SDK call; tables that all
			// fail the filter also use it; at least one valid entry uses the call that also takes
			// pronunciations, speaking task and threshold.
			if (pronunciationArray.isEmpty()) {
				// No pronunciations provided - use existing SDK API
				ok = KASRDecodingGraph.createDecodingGraphFromPhrases(phrases, recognizer, dgName);
			} else {
				ArrayList<KASRWordPronunciation> wordPronunciations = new ArrayList<>();
				for (HashMap<String, String> pronDict : pronunciationArray) {
					String word = pronDict.get("word");
					String pronunciation = pronDict.get("pronunciation");
					String tag = pronDict.get("tag");

					if (word == null || pronunciation == null || tag == null) {
						continue;
					}
					if (word.contains("<") || word.contains(">") || "INC".equals(tag) || tag.contains("#")) {
						continue;
					}
					wordPronunciations.add(new KASRWordPronunciation(word, pronunciation, tag));
				}

				// Here the speaking task and threshold read above are ignored, because only the
				// pronunciation-aware call takes them. For example, a single entry {word="a<b",
				// pronunciation="p", tag="t1"} is filtered out and the plain call runs.
				if (wordPronunciations.isEmpty()) {
					// All provided pronunciations were invalid; fall back to no-pronunciations API
					ok = KASRDecodingGraph.createDecodingGraphFromPhrases(phrases, recognizer, dgName);
				} else {
					ok = KASRDecodingGraph.createDecodingGraphFromPhrases(
						phrases, recognizer, wordPronunciations, speakingTask, dgLoadingThreshold, dgName);
				}
				
			}
		} catch (Exception e) {
			// An exception leaves ok false, so Lua receives false while the log holds the
			// exception's class and message.
			luaPrint(L, "createDecodingGraphFromPhrases EXCEPTION: " + e.getClass().getSimpleName() + " " + e.getMessage());
		}

		L.pushBoolean(ok);
		return 1;
	}

	/**
	 * Takes a graph name and a skipValidation flag and returns one boolean from the SDK, through
	 * the same call prepareForListeningWithDecodingGraphWithName makes; a nil name becomes
	 * "Default". On missing permission or a wrong argument count it returns no value, so Lua sees
	 * nil rather than false, as with the other prepare functions.
	 */
	public int prepareForListeningWithCustomDecodingGraphWithName( LuaState L ){
		if ( !this.micPermissionGranted ){
			luaPrintFromBackground("prepareForListeningWithCustomDecodingGraphWithName mic permission not granted");
			return 0;
		}

		int argc = L.getTop();
		if ( ( argc < 2 ) || ( argc > 2 ) ){
			luaPrintFromBackground("prepareForListeningWithCustomDecodingGraphWithName Expected 1 arguments, got " + argc );
			return 0;
		}

		String customDecodingGraphName = "Default";
		Boolean skipValidation = false;

		if (!L.isNoneOrNil( 1 )) {
			customDecodingGraphName = L.checkString( 1 );
		}

		if (!L.isNoneOrNil( 2 )) {
			skipValidation = L.checkBoolean( 2 );
		}

		Boolean isPrepared = false;
		KASRRecognizer recognizer = KASRRecognizer.sharedInstance();
	
		if (recognizer != null) {
			isPrepared = recognizer.prepareForListeningWithDecodingGraphWithName(customDecodingGraphName, skipValidation);
		} else {
			luaPrintFromBackground("prepareForListeningWithCustomDecodingGraphWithName Unable to retrieve recognizer");
		}
		L.pushBoolean(isPrepared);
		return 1;
	}

	/**
	 * Takes exactly 3 arguments: path, allowed custom phrase count and skipValidation. The count
	 * is read as a Lua integer.
	 */
	public int prepareForListeningWithContextualDecodingGraphAtPath( LuaState L ){
		if ( !this.micPermissionGranted ){
			luaPrintFromBackground("prepareForListeningWithContextualDecodingGraphAtPath mic permission not granted");
			return 0;
		}
		
		// Get number of arguments passed to Lua function
		int argc = L.getTop();
		if ( ( argc < 3 ) || ( argc > 3 ) ){
			luaPrintFromBackground("prepareForListeningWithContextualDecodingGraphAtPath Expected 3 arguments, got " + argc );
			return 0;
		}

		String dgPath = "";
		Integer numAllowedCustomPhrases = 0;
		Boolean skipValidation = false;

		if (!L.isNoneOrNil( 1 )) {
			dgPath = L.checkString( 1 );
		}

		if (!L.isNoneOrNil( 2 )) {
			numAllowedCustomPhrases = L.checkInteger( 2 );
		}

		if (!L.isNoneOrNil( 3 )) {
			skipValidation = L.checkBoolean( 3 );
		}

		Boolean isPrepared = false;
		KASRRecognizer recognizer = KASRRecognizer.sharedInstance();
		
		// Logged before the recognizer check, so the path appears in the log even when no
		// recognizer exists.
		luaPrintFromBackground("path is : "+dgPath);

		if (recognizer != null) {
			isPrepared = recognizer.prepareForListeningWithContextualDecodingGraphAtPath(dgPath, numAllowedCustomPhrases, skipValidation);
		} else {
			luaPrintFromBackground("prepareForListeningWithContextualDecodingGraphAtPath Unable to retrieve recognizer");
		}
		luaPrintFromBackground("prepareForListeningWithContextualDecodingGraphAtPath isPrepared : "+isPrepared);

		L.pushBoolean(isPrepared);
		return 1;
	}

	/**
	 * Same shape as the path variant: name, allowed custom phrase count read as a Lua integer, and
	 * skipValidation; returns one boolean, or nothing on missing permission or a wrong argument
	 * count.
	 */
	public int prepareForListeningWithContextualDecodingGraphWithName( LuaState L ){
		if ( !this.micPermissionGranted ){
			luaPrintFromBackground("prepareForListeningWithContextualDecodingGraphWithName mic permission not granted");
			return 0;
		}
		
		// Get number of arguments passed to Lua function
		int argc = L.getTop();
		if ( ( argc < 3 ) || ( argc > 3 ) ){
			luaPrintFromBackground("prepareForListeningWithContextualDecodingGraphWithName Expected 3 arguments, got " + argc );
			return 0;
		}

		String dgName = "";
		Integer numAllowedCustomPhrases = 0;
		Boolean skipValidation = false;

		if (!L.isNoneOrNil( 1 )) {
			dgName = L.checkString( 1 );
		}

		if (!L.isNoneOrNil( 2 )) {
			numAllowedCustomPhrases = L.checkInteger( 2 );
		}

		if (!L.isNoneOrNil( 3 )) {
			skipValidation = L.checkBoolean( 3 );
		}

		Boolean isPrepared = false;
		KASRRecognizer recognizer = KASRRecognizer.sharedInstance();

		if (recognizer != null) {
			isPrepared = recognizer.prepareForListeningWithContextualDecodingGraphWithName(dgName, numAllowedCustomPhrases, skipValidation);
		} else {
			luaPrintFromBackground("prepareForListeningWithContextualDecodingGraphWithName Unable to retrieve recognizer");
		}
		luaPrintFromBackground("prepareForListeningWithContextualDecodingGraphWithName isPrepared : "+isPrepared);

		L.pushBoolean(isPrepared);
		return 1;
	}

	/**
	 * Takes a path and skipValidation and returns the SDK's boolean, or false when there is no
	 * recognizer. A nil path reaches the SDK as an empty string.
	 */
	public int prepareForListeningWithDecodingGraphAtPath( LuaState L ){
		if ( !this.micPermissionGranted ){
			luaPrintFromBackground("prepareForListeningWithDecodingGraphAtPath mic permission not granted");
			return 0;
		}
		

		int argc = L.getTop();
		if ( ( argc < 2 ) || ( argc > 2 ) ){
			luaPrintFromBackground("prepareForListeningWithDecodingGraphAtPath Expected 2 arguments, got " + argc );
			return 0;
		}

		String dgPath = "";
		Boolean skipValidation = false;

		if (!L.isNoneOrNil( 1 )) {
			dgPath = L.checkString( 1 );
		}
		if (!L.isNoneOrNil( 2 )) {
			skipValidation = L.checkBoolean( 2 );
		}

		KASRRecognizer recognizer = KASRRecognizer.sharedInstance();

		Boolean isPrepared = false;
		if (recognizer != null) {
			isPrepared = recognizer.prepareForListeningWithDecodingGraphAtPath(dgPath, skipValidation);
		} else {
			luaPrintFromBackground("prepareForListeningWithDecodingGraphAtPath Unable to retrieve recognizer");
		}
		luaPrintFromBackground("prepareForListeningWithDecodingGraphAtPath isPrepared : "+isPrepared);

		L.pushBoolean(isPrepared);

		return 1;
	}


	/**
	 * Name variant of the path function above; a nil name reaches the SDK as an empty string,
	 * unlike the custom variant, which substitutes "Default".
	 */
	public int prepareForListeningWithDecodingGraphWithName( LuaState L ){
		if ( !this.micPermissionGranted ){
			luaPrintFromBackground("prepareForListeningWithDecodingGraphWithName mic permission not granted");
			return 0;
		}
		

		int argc = L.getTop();
		if ( ( argc < 2 ) || ( argc > 2 ) ){
			luaPrintFromBackground("prepareForListeningWithDecodingGraphWithName Expected 2 arguments, got " + argc );
			return 0;
		}

		String dgName = "";
		Boolean skipValidation = false;

		if (!L.isNoneOrNil( 1 )) {
			dgName = L.checkString( 1 );
		}
		if (!L.isNoneOrNil( 2 )) {
			skipValidation = L.checkBoolean( 2 );
		}

		KASRRecognizer recognizer = KASRRecognizer.sharedInstance();
		Boolean isPrepared = false;

		if (recognizer != null) {
			isPrepared = recognizer.prepareForListeningWithDecodingGraphWithName(dgName, skipValidation);
		} else {
			luaPrintFromBackground("prepareForListeningWithDecodingGraphWithName Unable to retrieve recognizer");
		}
		luaPrintFromBackground("prepareForListeningWithDecodingGraphWithName isPrepared : "+isPrepared);


		L.pushBoolean(isPrepared);
		return 1;
	}

	/**
	 * Prepares through the SDK's contextual path call with 0 allowed custom phrases; a nil path
	 * becomes "Default". Returns one boolean, false without a recognizer.
	 */
	public int prepareForListeningWithCustomDecodingGraphAtPath( LuaState L ){
		if ( !this.micPermissionGranted ){
			luaPrintFromBackground("prepareForListeningWithCustomDecodingGraphAtPath mic permission not granted");
			return 0;
		}
		

		int argc = L.getTop();
		if ( ( argc < 2 ) || ( argc > 2 ) ){
			luaPrintFromBackground("prepareForListeningWithCustomDecodingGraphAtPath Expected 1 arguments, got " + argc );
			return 0;
		}

		String customDecodingGraphPath = "Default";
		Boolean skipValidation = false;

		if (!L.isNoneOrNil( 1 )) {
			customDecodingGraphPath = L.checkString( 1 );
		}

		if (!L.isNoneOrNil( 2 )) {
			skipValidation = L.checkBoolean( 2 );
		}

		Boolean isPrepared = false;
		KASRRecognizer recognizer = KASRRecognizer.sharedInstance();
	
		if (recognizer != null) {
			isPrepared = recognizer.prepareForListeningWithContextualDecodingGraphAtPath(customDecodingGraphPath, 0, skipValidation);
		} else {
			luaPrintFromBackground("prepareForListeningWithCustomDecodingGraphAtPath Unable to retrieve recognizer");
		}
		L.pushBoolean(isPrepared);
		return 1;
	}


	/**
	 * Called by the SDK for interim hypotheses and forwarded with phase "partial" and no response,
	 * so the Lua event carries only the result fields.
	 */
	@Override
	public void onPartialResult(KASRRecognizer recognizer, KASRResult result) {
		luaPrintFromBackground("   Partial result: " +  result.getCleanText());
		luaPrintFromBackground("onPartialResult result JSON: "+result.toJSON());
		pushListenerCallBack( result , "partial" , null);
	}

	/**
	 * Runs after a session ends. Using the flags from the latest startListening, it saves audio,
	 * then JSON, into audioFileDir and queues the response for upload; each step's failure is only
	 * logged and does not stop the next. The Lua event with phase "final" and the response fields
	 * is sent in every case.
	 */
	@Override
	public void onFinalResponse(KASRRecognizer recognizer, KASRResponse response) {
		
		KASRResult result = response.getAsrResult();
		luaPrintFromBackground("onFinalResponse called : ");

		// Built from audioFileDir whether or not any save flag is set; only the two save calls use
		// it.
		File audioFileDirectory = new File(audioFileDir);

		if (saveAudio){
			luaPrintFromBackground("Saving audio file");
			final boolean savedAudio = response.saveAudio( audioFileDirectory );
			if (savedAudio){
				luaPrintFromBackground("Audio file saved successfully.");
			}else{
				luaPrintFromBackground("Failed to save audio file.");
			}
		}else{
			luaPrintFromBackground("Saving audio file Skipped");
		}

		if (saveJson){
			// first we save the json
			luaPrintFromBackground("Saving json file");
			final boolean savedJson = response.saveJson( audioFileDirectory );
			if (savedJson){
				luaPrintFromBackground("Json file saved successfully.");
			}else{
				luaPrintFromBackground("Failed to save json file.");
			}	
		}else{
			luaPrintFromBackground("Saving json file Skipped");
		}

		if (queueForUpload){
			// now we queue up for an upload
			luaPrintFromBackground("Queue for upload");
			final boolean queuedForUpload = response.queueForUpload();
			if (queuedForUpload){
				luaPrintFromBackground("File queue for uploading successfully.");
			}else{
				luaPrintFromBackground("Failed File queue for uploading.");
			}
		} else {
			luaPrintFromBackground("Queue for upload Skipped");
		}

		// Sent after the file steps, so the saves and the upload queuing have already been
		// attempted when Lua receives the event.
		pushListenerCallBack( result , "final",response);
	}

	/**
	 * Logs only; no Lua event is sent for a trigger phrase.
	 */
	@Override
	public void onTriggerPhrase(KASRRecognizer recognizer) {
		luaPrintFromBackground("Trigger phrase occurred!");
	}

	/**
	 * Sends phase "final" with no response fields, so Lua code cannot count on decodingGraphName
	 * or json being present on every final event.
	 */
	public void onFinalResult(KASRRecognizer recognizer, KASRResult result) {
		luaPrintFromBackground("Final result: " + result);
		luaPrintFromBackground("Final result JSON: "+result.toJSON());
		pushListenerCallBack( result , "final", null );
	}

	/**
	 * Arguments: a listener and an optional options table; nothing is returned, and outcomes
	 * arrive later as events on the listener. After storing both, it starts at once when idle; if
	 * a stop is running it only queues the start; if the recognizer is listening or finishing it
	 * queues the start and stops first, which gives a "stopped" event followed by "began".
	 */
	public int startListening( LuaState L ){
		if ( !this.micPermissionGranted ){
			luaPrintFromBackground("startListening mic permission not granted");
			return 0;
		}

		int argc = L.getTop();
		if ( ( argc < 1 ) || ( argc > 2 ) ) {
			luaPrintFromBackground("startListening Expected 1 or 2 arguments, got " + argc );
			return 0;
		}

		
		// A nil first argument keeps the listener from the previous call; otherwise the old
		// reference is released before the new one is taken, so repeated calls do not pile up
		// registry entries.
		if (!L.isNoneOrNil( 1 )) {
			// The listener may be a function or a table with a pluginKeenASR field. Anything else
			// gives REFNIL, which also silences both lifecycle events.
			CoronaLua.deleteRef(L, callbackListener);
			callbackListener = CoronaLua.isListener(L, 1, EVENT_NAME) ? CoronaLua.newRef(L,1) : CoronaLua.REFNIL;
		}

		// Worked example: {saveAudio=true, audioFileDir="/tmp/a"} sets saveAudio and the directory
		// while saveJson and queueForUpload keep their previous values; passing no table resets
		// all three flags but leaves the directory.
		if (!L.isNoneOrNil( 2 ) && L.isTable(2)) {
				// If an options table is given, read its keys; otherwise reset the options to false.
				String key;

				L.pushNil();
				
				while (L.next(2)) {
					
					key = L.toString(-2);
					
					if (key.equals("saveAudio")) {
						saveAudio = L.toBoolean(-1);
					}
					if (key.equals("saveJson")) {
						saveJson = L.toBoolean(-1);
					}			
					if (key.equals("queueForUpload")) {
						queueForUpload = L.toBoolean(-1);
					}				
					if (key.equals("audioFileDir")) {
						audioFileDir = L.toString(-1);
					}
					// Pops the value only; the key stays on the stack for the next call to next.
					L.pop(1);
				}
			} else {
				saveAudio = false;
				saveJson = false;
				queueForUpload = false;
			}

		// CALL startListening
		KASRRecognizer recognizer = KASRRecognizer.sharedInstance();
		if (recognizer != null) {
			KASRRecognizer.KASRRecognizerState currentState = recognizer.getRecognizerState();
			// The listener and options above are already stored, so the start that runs when the
			// stop settles uses them.
			if (stopInProgress) {
				pendingStartAfterStop = true;
				return 0;
			}
			// The restart reason appears in the "stopped" lifecycle event; if that stop times out,
			// the queued start is dropped.
			if (currentState == KASRRecognizer.KASRRecognizerState.KASRRecognizerStateListening
				|| currentState == KASRRecognizer.KASRRecognizerState.KASRRecognizerStateFinalProcessing) {
				pendingStartAfterStop = true;
				stopListeningInternal(recognizer, "restart_requested");
				return 0;
			}
			// Any state other than Listening and FinalProcessing counts as idle here, so the SDK's
			// start call decides the outcome, for example when no decoding graph has been
			// prepared.
			startListeningInternal(recognizer);
		} else {
			luaPrintFromBackground("Recognizer wasn't initialized properly");
		}

		return 0;
	}

    /**
     * Registers this loader as listener, asks the SDK to start, then polls on a new Timer thread
     * until the state is Listening or 1500 ms pass. Only a confirmed Listening state yields a
     * "began" event; an SDK refusal or a timeout clears startInProgress and sends nothing to Lua.
     * Worked example: if Listening is seen on the third check, about 100 ms in, "began" carries
     * durationMs near 100.
     */
    private void startListeningInternal(final KASRRecognizer recognizer) {
        if (recognizer == null) {
            return;
        }
        // A start requested while another is still settling is dropped without any event.
        if (startInProgress) {
            return;
        }
        startInProgress = true;
        final long startedAtMs = System.currentTimeMillis();
        // This loader is the result and trigger-phrase listener, also before onStarted.
        recognizer.addListener(this);
        recognizer.addTriggerPhraseListener(this);

        boolean started = recognizer.startListening();
        if (!started) {
            startInProgress = false;
            return;
        }

        // Poll until the recognizer reports listening or the settle timeout passes
        final Timer timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                KASRRecognizer.KASRRecognizerState currentState = recognizer.getRecognizerState();
                long elapsedMs = System.currentTimeMillis() - startedAtMs;
                // Only the Listening state ends the poll early; ReadyToListen or FinalProcessing
                // keep it running until the timeout.
                boolean inListening = currentState == KASRRecognizer.KASRRecognizerState.KASRRecognizerStateListening;
                boolean timedOut = elapsedMs >= START_SETTLE_TIMEOUT_MS;
                if (!inListening && !timedOut) {
                    return;
                }
                // cancel() ends this task and timer.cancel() ends the Timer thread, so each start
                // leaves no thread behind once it settles.
                cancel();
                timer.cancel();
                startInProgress = false;
                if (inListening) {
                    pushBeganLifecycleCallback(getRecognizerStateName(recognizer), elapsedMs, "start_accepted");
                }
            }
        }, 0L, START_SETTLE_INTERVAL_MS);
    }

	/**
	 * Builds one Lua event per result on the runtime thread and sends it to callbackListener.
	 * Fields: phase, text, confidence, toJSON (the JSON as a string, not a function), isEmpty, and
	 * words, a 1-based array of word tables each holding a 1-based phones array; a response adds
	 * its graph name, bundle name, JSON, response id, filenames and echo-cancellation flag.
	 */
	private void pushListenerCallBack( final KASRResult result, final String phase, final KASRResponse response){

		CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		if (activity == null) { return; }

		activity.getRuntimeTaskDispatcher().send(new CoronaRuntimeTask() {
			@Override
			public void executeUsing(CoronaRuntime runtime) {

				LuaState luaState = runtime.getLuaState();

				// Push result onto the Lua stack as an event table.
				CoronaLua.newEvent(luaState, EVENT_NAME);

				// Only onFinalResponse passes a response; partial events and onFinalResult events
				// lack these fields.
				if (response != null){
					
					// response details
					luaState.pushString(response.getDecodingGraphName());
					luaState.setField(-2, "decodingGraphName");

					luaState.pushString(response.getAsrBundleName());
					luaState.setField(-2, "asrBundleName");

					luaState.pushString(response.getJson());
					luaState.setField(-2, "json");

					luaState.pushString(response.getResponseId());
					luaState.setField(-2, "responseId");

					luaState.pushBoolean(response.getEchoCancellation());
					luaState.setField(-2, "echoCancellation");

					luaState.pushString(response.getJsonFilename());
					luaState.setField(-2, "jsonFilename");

					luaState.pushString(response.getAudioFilename());
					luaState.setField(-2, "audioFilename");
				}
				


				luaState.pushString(phase);
				luaState.setField(-2, "phase");

				luaState.pushString(result.getText());
				luaState.setField(-2, "text");

				luaState.pushNumber(result.getConfidence());
				luaState.setField(-2, "confidence");

				luaState.pushString(result.toJSON());
				luaState.setField(-2, "toJSON");

				luaState.pushBoolean(result.isEmpty());
				luaState.setField(-2, "isEmpty");
				
				KASRWord[] words = result.getWords();
				// Stack shape while building: event, words table, current word table, then the
				// phones table and current phone table; each rawSet(-2, k) pops the top table into
				// the one beneath it. Example: two words, the first with three phones, give
				// words[1].phones[1..3] and words[2].
				luaState.newTable();
					for(int i = 0; i < words.length; i++) {
						luaState.newTable();
							KASRWord word = words[i];

							luaState.pushString(word.getText());
							luaState.setField(-2, "text");

							luaState.pushNumber(word.getConfidence());
							luaState.setField(-2, "confidence");

							luaState.pushNumber(word.getStartTime());
							luaState.setField(-2, "startTime");

							luaState.pushNumber(word.getDuration());
							luaState.setField(-2, "duration");
						
						// phone details
						KASRPhone[] phones = word.getPhones();
							luaState.newTable();
							
							for(int n = 0; n < phones.length; n++) {
								luaState.newTable();
								KASRPhone phone = phones[n];
		
								luaState.pushNumber(phone.getStartTime());
								luaState.setField(-2, "startTime");
				
								luaState.pushNumber(phone.getDuration());
								luaState.setField(-2, "duration");
				
								luaState.pushString(phone.getText());
								luaState.setField(-2, "text");
				
								luaState.pushNumber(phone.getPronunciationScore());
								luaState.setField(-2, "pronunciationScore");
								
								luaState.rawSet(-2, n + 1);  // Store each phone table in the phones table with numeric index
							}
							// setField pops the phones table into the current word table, leaving
							// the word table on top for its rawSet.
							luaState.setField(-2, "phones");

						luaState.rawSet(-2, i + 1);  // Store each word table in the words table with numeric index
					}
				// Pops the finished words array into the event table, which is then left on top
				// for dispatchEvent.
				luaState.setField(-2, "words");

				try {
					// The listener reference is read when the task runs, so a startListening call
					// made in between decides which listener gets the event.
					CoronaLua.dispatchEvent(luaState, callbackListener, 0);
				} catch (Exception e) {
					luaPrintFromBackground("pushListenerCallBack Failed to send response back");
				}
			}
		});
	}

	/**
	 * Maps the SDK state to the same "KIOS..." strings recognizerState returns to Lua, and gives
	 * "" for a null recognizer or any other state; it feeds the stateBefore and stateAfter fields
	 * of lifecycle events.
	 */
	private String getRecognizerStateName(KASRRecognizer recognizer) {
		if (recognizer == null) {
			return "";
		}
		KASRRecognizer.KASRRecognizerState state = recognizer.getRecognizerState();
		if( state == KASRRecognizer.KASRRecognizerState.KASRRecognizerStateNeedsDecodingGraph ){
			return "KIOSRecognizerStateNeedsDecodingGraph";
		}
		if( state == KASRRecognizer.KASRRecognizerState.KASRRecognizerStateReadyToListen ){
			return "KIOSRecognizerStateReadyToListen";
		}
		if( state == KASRRecognizer.KASRRecognizerState.KASRRecognizerStateListening ){
			return "KIOSRecognizerStateListening";
		}
		if( state == KASRRecognizer.KASRRecognizerState.KASRRecognizerStateFinalProcessing ){
			return "KIOSRecognizerStateFinalProcessing";
		}
		return "";
	}

    /**
     * Sends phase "stopped" with action "listeningLifecycle". The status values sent in this class
     * are "already_stopped", "stopped", "timeout" and "failed"; success is true only for the first
     * two.
     */
    private void pushStoppedLifecycleCallback(final String status, final boolean success, final String stateBefore, final String stateAfter, final long durationMs, final Boolean sdkReturn, final String reason) {
        CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        // REFNIL means no valid listener was given to startListening. In that case the lifecycle event
        // is dropped rather than sent to an invalid reference.
        if (activity == null || callbackListener == CoronaLua.REFNIL) {
            return;
        }

        activity.getRuntimeTaskDispatcher().send(new CoronaRuntimeTask() {
			@Override
			public void executeUsing(CoronaRuntime runtime) {
				LuaState luaState = runtime.getLuaState();

				CoronaLua.newEvent(luaState, EVENT_NAME);

				luaState.pushString("stopped");
				luaState.setField(-2, "phase");

				luaState.pushString("listeningLifecycle");
				luaState.setField(-2, "action");

				luaState.pushString(status);
				luaState.setField(-2, "status");

				luaState.pushBoolean(success);
				luaState.setField(-2, "success");

				luaState.pushString(stateBefore);
				luaState.setField(-2, "stateBefore");

				luaState.pushString(stateAfter);
				luaState.setField(-2, "stateAfter");

				// The long duration is pushed as a Lua number.
				luaState.pushNumber(durationMs);
				luaState.setField(-2, "durationMs");

				// A null sdkReturn leaves the field out; already-stopped and recognizer-null
				// events carry none, because the SDK was not asked.
				if (sdkReturn != null) {
					luaState.pushBoolean(sdkReturn);
					luaState.setField(-2, "sdkReturn");
				}

				luaState.pushString(reason);
				luaState.setField(-2, "reason");

				try {
					CoronaLua.dispatchEvent(luaState, callbackListener, 0);
				} catch (Exception e) {
					luaPrintFromBackground("pushStoppedLifecycleCallback Failed to send response back");
				}
			}
        });
    }

    /**
     * The "began" event has no status or stateBefore fields and success is true; it is only sent
     * after the start poll has seen Listening.
     */
    private void pushBeganLifecycleCallback(final String stateAfter, final long durationMs, final String reason) {
        CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        if (activity == null || callbackListener == CoronaLua.REFNIL) {
            return;
        }

        activity.getRuntimeTaskDispatcher().send(new CoronaRuntimeTask() {
            @Override
            public void executeUsing(CoronaRuntime runtime) {
                LuaState luaState = runtime.getLuaState();

                CoronaLua.newEvent(luaState, EVENT_NAME);

                luaState.pushString("began");
                luaState.setField(-2, "phase");

                luaState.pushString("listeningLifecycle");
                luaState.setField(-2, "action");

                luaState.pushBoolean(true);
                luaState.setField(-2, "success");

                luaState.pushString(stateAfter);
                luaState.setField(-2, "stateAfter");

                luaState.pushNumber(durationMs);
                luaState.setField(-2, "durationMs");

                luaState.pushString(reason);
                luaState.setField(-2, "reason");

                try {
                    CoronaLua.dispatchEvent(luaState, callbackListener, 0);
                } catch (Exception e) {
                    luaPrintFromBackground("pushBeganLifecycleCallback Failed to send response back");
                }
            }
        });
    }

    /**
     * The flag is cleared before anything else, so however many startListening calls queued during
     * a stop, at most one start follows. If the recognizer is already Listening or finishing by
     * then, the queued start is dropped without an event.
     */
    private void continuePendingStartIfAny() {
        if (!pendingStartAfterStop) {
            return;
        }
        pendingStartAfterStop = false;
        KASRRecognizer pendingRecognizer = KASRRecognizer.sharedInstance();
        if (pendingRecognizer == null) {
            return;
        }
        KASRRecognizer.KASRRecognizerState pendingState = pendingRecognizer.getRecognizerState();
        if (pendingState == KASRRecognizer.KASRRecognizerState.KASRRecognizerStateListening
            || pendingState == KASRRecognizer.KASRRecognizerState.KASRRecognizerStateFinalProcessing) {
            return;
        }
        startListeningInternal(pendingRecognizer);
    }

    /**
     * Stops listening and reports the outcome as a "stopped" lifecycle event. A call while another
     * stop is settling is ignored without an event. An idle recognizer gives "already_stopped" and
     * runs any queued start at once. An SDK refusal gives "failed" and drops the queued start.
     * Otherwise a Timer polls every 50 ms: settling gives "stopped" and then the queued start,
     * while 1500 ms without settling gives "timeout".
     */
    private void stopListeningInternal(final KASRRecognizer recognizer, final String reason) {
        if (recognizer == null) {
            pushStoppedLifecycleCallback("failed", false, "", "", 0L, null, "recognizer_null");
            pendingStartAfterStop = false;
            // startInProgress is cleared as well, so a later startListening is not turned away by
            // that flag.
            startInProgress = false;
            return;
        }

        if (stopInProgress) {
            return;
        }

        stopInProgress = true;
        final long startedAtMs = System.currentTimeMillis();
        final String stateBefore = getRecognizerStateName(recognizer);
        KASRRecognizer.KASRRecognizerState stateBeforeEnum = recognizer.getRecognizerState();
        // Only a state other than Listening and FinalProcessing counts as already stopped; the
        // pending restart is then tried at once. In FinalProcessing the recognizer is stopping
        // already, so the SDK is not asked again and the stop settles when that ends.
        boolean finalProcessing = stateBeforeEnum == KASRRecognizer.KASRRecognizerState.KASRRecognizerStateFinalProcessing;
        if (stateBeforeEnum != KASRRecognizer.KASRRecognizerState.KASRRecognizerStateListening && !finalProcessing) {
            stopInProgress = false;
            pushStoppedLifecycleCallback("already_stopped", true, stateBefore, getRecognizerStateName(recognizer), 0L, null, reason);
            continuePendingStartIfAny();
            return;
        }

        // Short-circuit: in FinalProcessing stopListening is not called and sdkReturn counts as
        // true, so the poll just waits for that processing to end.
        boolean sdkReturn = finalProcessing || recognizer.stopListening();
        if (!sdkReturn) {
            stopInProgress = false;
            pushStoppedLifecycleCallback("failed", false, stateBefore, getRecognizerStateName(recognizer), 0L, false, "sdk_false");
            pendingStartAfterStop = false;
            startInProgress = false;
            return;
        }

        // Poll until the recognizer leaves the listening state or the settle timeout passes
        final Timer timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                KASRRecognizer.KASRRecognizerState currentState = recognizer.getRecognizerState();
                long elapsedMs = System.currentTimeMillis() - startedAtMs;
                // The stop settles once the recognizer has left both Listening and
                // FinalProcessing, so a queued restart finds it ready.
                boolean settled = currentState != KASRRecognizer.KASRRecognizerState.KASRRecognizerStateListening
                    && currentState != KASRRecognizer.KASRRecognizerState.KASRRecognizerStateFinalProcessing;
                boolean timedOut = elapsedMs >= STOP_SETTLE_TIMEOUT_MS;
                if (!settled && !timedOut) {
                    return;
                }
                // Both the task and its Timer thread end here, before the flag is cleared and the
                // event is sent.
                cancel();
                timer.cancel();
                stopInProgress = false;
                String stateAfter = getRecognizerStateName(recognizer);
                if (settled) {
                    pushStoppedLifecycleCallback("stopped", true, stateBefore, stateAfter, elapsedMs, true, reason);
                    continuePendingStartIfAny();
                } else {
                    // On timeout the caller's reason is replaced by "settle_timeout", and the
                    // queued start is dropped rather than started on a recognizer that is still
                    // busy.
                    pushStoppedLifecycleCallback("timeout", false, stateBefore, stateAfter, elapsedMs, true, "settle_timeout");
                    pendingStartAfterStop = false;
                }
            }
        }, 0L, STOP_SETTLE_INTERVAL_MS);
    }

	/**
	 * Takes no arguments and returns nothing; with any argument it only logs. The outcome arrives
	 * as a "stopped" lifecycle event on the startListening listener, with reason "explicit_stop".
	 */
	public int stopListening( LuaState L ){
		if ( !this.micPermissionGranted ){
			luaPrintFromBackground("startListening mic permission not granted");
			return 0;
		}

		int argc = L.getTop();
		if ((argc > 0)) {
			luaPrintFromBackground("stopListening Expected 0 arguments, got " + argc );
			return 0;
		}

		KASRRecognizer recognizer = KASRRecognizer.sharedInstance();
		stopListeningInternal(recognizer, "explicit_stop");

		return 0;
	}

	/**
	 * Prints a deprecation line to standard output and does nothing else; it returns no value.
	 */
	public int createDecodingGraphFromSentencesWithTriggerPhrase( LuaState L ){

		System.out.println("createDecodingGraphFromSentencesWithTriggerPhrase Deprecated.");
		return 0;
	}

	/**
	 * Requires exactly one argument, a graph name, with nil meaning "Default"; returns one
	 * boolean, false when there is no recognizer. Missing permission or a wrong count returns
	 * nothing.
	 */
	public int decodingGraphWithNameExists( LuaState L ){
		if ( !this.micPermissionGranted ){
			luaPrint(L, "decodingGraphWithNameExists mic permission not granted");
			return 0;
		}
		

		int argc = L.getTop();
		if ((argc >= 1) && (argc <= 1)) {

			// init variables
			String dgName = "Default";
			Boolean graphExists = false;

			if (!L.isNoneOrNil( 1 )) {
				dgName = L.checkString( 1 );
			}

			KASRRecognizer recognizer = KASRRecognizer.sharedInstance();
			if (recognizer != null) {
				graphExists = KASRDecodingGraph.decodingGraphWithNameExists(dgName, recognizer);
			} else {
				luaPrintFromBackground("decodingGraphWithNameExists Unable to retrieve recognizer");
			}

			L.pushBoolean(graphExists);
			return 1;
		}else{
			luaPrint(L, "decodingGraphWithNameExists Expected 1 argument, got " + argc );
			return 0;
		}
	}	



	/**
	 * Checks a graph by file path through a static SDK call that does not take the recognizer; a
	 * recognizer must still exist, or false is returned.
	 */
	public int decodingGraphAtPathExists( LuaState L ){
		if ( !this.micPermissionGranted ){
			luaPrintFromBackground("decodingGraphAtPathExists mic permission not granted");
			return 0;
		}
		

		int argc = L.getTop();
		if ((argc >= 1) && (argc <= 1)) {

			String dgPath = "Default";
			Boolean hasDecodingGraph = false;

			if (!L.isNoneOrNil( 1 )) {
				dgPath = L.checkString( 1 );
			}

			KASRRecognizer recognizer = KASRRecognizer.sharedInstance();
			if (recognizer != null) {
				hasDecodingGraph = KASRDecodingGraph.decodingGraphExistsAtPath(dgPath);
			} else {
				luaPrintFromBackground("decodingGraphAtPathExists Unable to retrieve recognizer");
			}

			L.pushBoolean(hasDecodingGraph);
			return 1;
		}else{
			luaPrintFromBackground("decodingGraphAtPathExists Expected 1 arguments, got " +argc );
			return 0;
		}
	}	

	/**
	 * Returns the graph's creation date as a "yyyy-MM-dd HH:mm:ss" string in the device's default
	 * time zone, or "" when the graph does not exist or there is no recognizer.
	 */
	public int decodingGraphCreationDate( LuaState L ){
		if ( !this.micPermissionGranted ){
			luaPrintFromBackground("decodingGraphCreationDate mic permission not granted");
			return 0;
		}
		
		int argc = L.getTop();
		if ((argc >= 1) && (argc <= 1)) {

			// variables
			String decodingGraphName = "Default";
			Boolean hasDecodingGraph = false;
			String formattedCreationDate="";

			if (!L.isNoneOrNil( 1 )) {
				decodingGraphName = L.checkString( 1 );
			}


			KASRRecognizer recognizer = KASRRecognizer.sharedInstance();
			if (recognizer != null) {

				hasDecodingGraph = KASRDecodingGraph.decodingGraphWithNameExists(decodingGraphName, recognizer);
				if (hasDecodingGraph){
					Date creationDate = KASRDecodingGraph.getDecodingGraphCreationDate(decodingGraphName, recognizer);
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					formattedCreationDate = sdf.format(creationDate);
				}else{
					luaPrintFromBackground("decodingGraphCreationDate Graph does not exist");
				}
			} else {
				luaPrintFromBackground("decodingGraphCreationDate Unable to retrieve recognizer");
			}

			L.pushString(formattedCreationDate);
			return 1;
		}else{
			luaPrintFromBackground("decodingGraphCreationDate Expected 1 arguments, got " +argc );
			return 0;
		}
	}



	/**
	 * Asks the SDK whether one pronunciation string is valid for the loaded recognizer, with nil
	 * checked as the empty string; returns one boolean.
	 */
	public int isValidPronunciation( LuaState L ){
		if ( !this.micPermissionGranted ){
			luaPrintFromBackground("isValidPronunciation mic permission not granted");
			return 0;
		}
		

		int argc = L.getTop();
		if ((argc >= 1) && (argc <= 1)) {


			// variables
			String pronunciation = "";
			Boolean isValid = false;

			if (!L.isNoneOrNil( 1 )) {
				pronunciation = L.checkString( 1 );
			}

			KASRRecognizer recognizer = KASRRecognizer.sharedInstance();
			if (recognizer != null) {
				isValid = KASRDecodingGraph.isValidPronunciation(pronunciation,recognizer);
			} else {
				luaPrintFromBackground("isValidPronunciation Unable to retrieve recognizer");
			}
			luaPrintFromBackground("isPronunciationValid : "+isValid+" : pronunciation : "+pronunciation);


			L.pushBoolean(isValid);
			return 1;
		}else{
			luaPrintFromBackground("isValidPronunciation Expected 1 arguments, got " +argc );
			return 0;
		}
	}
	
	
		
	/**
	 * Returns the recognizer state under the same names getRecognizerStateName produces, or ""
	 * with no recognizer or an unmatched state.
	 */
	public int	recognizerState( LuaState L ){
		if ( !this.micPermissionGranted ){
			luaPrintFromBackground("recognizerState mic permission not granted");
			return 0;
		}
		
		String recognizerStateString  = "";

		KASRRecognizer recognizer = KASRRecognizer.sharedInstance();
		if (recognizer != null) {
			if( recognizer.getRecognizerState() == KASRRecognizer.KASRRecognizerState.KASRRecognizerStateNeedsDecodingGraph ){
				recognizerStateString = "KIOSRecognizerStateNeedsDecodingGraph";
			}else if( recognizer.getRecognizerState() == KASRRecognizer.KASRRecognizerState.KASRRecognizerStateReadyToListen ){
				recognizerStateString = "KIOSRecognizerStateReadyToListen";
			}else if( recognizer.getRecognizerState() == KASRRecognizer.KASRRecognizerState.KASRRecognizerStateListening ){
				recognizerStateString = "KIOSRecognizerStateListening";
			}else if( recognizer.getRecognizerState() == KASRRecognizer.KASRRecognizerState.KASRRecognizerStateFinalProcessing ){
				recognizerStateString = "KIOSRecognizerStateFinalProcessing";
			}
		} else {
			luaPrintFromBackground("recognizerState Unable to retrieve recognizer");
		}
		L.pushString(recognizerStateString);
		return 1;
	}


	/**
	 * Returns the loaded bundle's path as the SDK reports it, or "" when there is no recognizer.
	 */
	public int asrBundlePath( LuaState L ){
		if ( !this.micPermissionGranted ){
			luaPrintFromBackground("asrBundlePath mic permission not granted");
			return 0;
		}
		

		String asrBundlePath = "";
		KASRRecognizer recognizer = KASRRecognizer.sharedInstance();
		if (recognizer != null) {
			asrBundlePath = recognizer.getAsrBundlePath();
		} else {
			luaPrintFromBackground("asrBundlePath Unable to retrieve recognizer");
		}
		L.pushString(asrBundlePath);
		return 1;
	}


	/**
	 * Returns the loaded bundle's name as the SDK reports it, or "" when there is no recognizer.
	 */
	public int	asrBundleName( LuaState L ){
		if ( !this.micPermissionGranted ){
			luaPrintFromBackground("asrBundleName mic permission not granted");
			return 0;
		}
		
		String bundleName = "";

		KASRRecognizer recognizer = KASRRecognizer.sharedInstance();
		if (recognizer != null) {
			bundleName = recognizer.getAsrBundleName();
			luaPrintFromBackground("bundleName : "+bundleName);
		} else {
			luaPrintFromBackground("asrBundleName Unable to retrieve recognizer");
		}

		L.pushString(bundleName);
		return 1;
	}

	/**
	 * Returns the rescoring flag; a null from the SDK and a missing recognizer both read as false.
	 */
	public int getRescore(LuaState L) {
		if (!this.micPermissionGranted) {
			luaPrintFromBackground("getRescore mic permission not granted");
			return 0;
		}

		Boolean rescore = false;

		KASRRecognizer recognizer = KASRRecognizer.sharedInstance();
		if (recognizer != null) {
			rescore = recognizer.getRescore();
			if (rescore == null) {
				rescore = false; // Default to false if getRescore() returns null
			}
		} else {
			luaPrintFromBackground("getRescore Unable to retrieve recognizer");
		}

		L.pushBoolean(rescore);
		return 1;
	}

	/**
	 * Returns the name of the graph the SDK reports as current, or "" when it reports none or
	 * there is no recognizer.
	 */
	public int	currentDecodingGraphName( LuaState L ){
		if ( !this.micPermissionGranted ){
			luaPrintFromBackground("currentDecodingGraphName mic permission not granted");
			return 0;
		}
		
		String decodingGraphName = "";
		KASRRecognizer recognizer = KASRRecognizer.sharedInstance();
		if (recognizer != null) {
			if (recognizer.getDecodingGraphName() != null){
				decodingGraphName = recognizer.getDecodingGraphName();
			}
			luaPrintFromBackground("currentDecodingGraphName : "+decodingGraphName);
		} else {
			luaPrintFromBackground("currentDecodingGraphName Unable to retrieve recognizer");
		}
		L.pushString(decodingGraphName);
		return 1;
	}

	/**
	 * Takes one boolean and returns nothing; a nil argument turns rescoring off, since the default
	 * false is passed through.
	 */
	public int rescore( LuaState L ){
		if ( !this.micPermissionGranted ){
			luaPrintFromBackground("rescore mic permission not granted");
			return 0;
		}
		

		// Get the number of arguments passed to Lua function
		int argc = L.getTop();
		if ( (argc < 1) || (argc > 1) ) {
			luaPrintFromBackground("rescore Expected 1 arguments, got "+argc);
			return 0;
		}

		Boolean rescore = false;

		if (!L.isNoneOrNil( 1 )) {
			rescore =  L.checkBoolean( 1 );
		}

		KASRRecognizer recognizer = KASRRecognizer.sharedInstance();
		
		if (recognizer != null) {
			recognizer.setRescore(rescore);
		} else {
			luaPrintFromBackground("rescore Unable to retrieve recognizer");
		}
		return 0;
	}

	/**
	 * Takes one boolean, nil meaning false, and returns the SDK's boolean, or false without a
	 * recognizer.
	 */
	public int setVADGating( LuaState L ){
		if ( !this.micPermissionGranted ){
			luaPrintFromBackground("setVADGating mic permission not granted");
			return 0;
		}
		

		// Get the number of arguments passed to Lua function
		int argc = L.getTop();
		if ( (argc < 1) || (argc > 1) ) {
			luaPrintFromBackground("setVADGating Expected 1 arguments, got "+argc);
			return 0;
		}

		Boolean enable = false;

		if (!L.isNoneOrNil( 1 )) {
			enable =  L.checkBoolean( 1 );
		}

		KASRRecognizer recognizer = KASRRecognizer.sharedInstance();
		
		if (recognizer != null) {
			L.pushBoolean(recognizer.setVADGating(enable));
		} else {
			luaPrintFromBackground("setVADGating Unable to retrieve recognizer");
			L.pushBoolean(false);
		}

		return 1;
	}


	/**
	 * Takes one speaker name and returns nothing; nil is passed on as the empty string.
	 */
	public int adaptToSpeakerWithName( LuaState L ){
		if ( !this.micPermissionGranted ){
			luaPrintFromBackground("adaptToSpeakerWithName mic permission not granted");
			return 0;
		}
		

		// Get the number of arguments passed to Lua function
		int argc = L.getTop();
		if ( (argc < 1) || (argc > 1) ) {
			luaPrintFromBackground("adaptToSpeakerWithName Expected 1 arguments, got "+argc);
			return 0;
		}

		String speakerName = "";

		if (!L.isNoneOrNil( 1 )) {
			speakerName =  L.checkString( 1 );
		}

		KASRRecognizer recognizer = KASRRecognizer.sharedInstance();
		
		if (recognizer != null) {
			recognizer.adaptToSpeakerWithName(speakerName);
		} else {
			luaPrintFromBackground("adaptToSpeakerWithName Unable to retrieve recognizer");
		}
		return 0;
	}
	
	/**
	 * Clears the SDK's speaker adaptation; no arguments are read and nothing is returned.
	 */
	public int resetSpeakerAdaptation( LuaState L ){
		if ( !this.micPermissionGranted ){
			luaPrintFromBackground("adaptToSpeakerWithName mic permission not granted");
			return 0;
		}
		
		KASRRecognizer recognizer = KASRRecognizer.sharedInstance();
		
		if (recognizer != null) {
			recognizer.resetSpeakerAdaptation();
		} else {
			luaPrintFromBackground("resetSpeakerAdaptation Unable to retrieve recognizer");
		}

		return 0;
	}

	/**
	 * Runs saveSpeakerAdaptation on the current recognizer; no arguments are read and nothing is
	 * returned.
	 */
	public int saveSpeakerAdaptationProfile( LuaState L ){
		if ( !this.micPermissionGranted ){
			luaPrintFromBackground("saveSpeakerAdaptationProfile mic permission not granted");
			return 0;
		}
		
		KASRRecognizer recognizer = KASRRecognizer.sharedInstance();
	
		if (recognizer != null) {
			recognizer.saveSpeakerAdaptation();
		} else {
			luaPrintFromBackground("saveSpeakerAdaptationProfile Unable to retrieve recognizer");
		}

		return 0;
	}
	

	/**
	 * Removes every stored speaker profile through the SDK; returns nothing.
	 */
	public int removeAllSpeakerAdaptationProfiles( LuaState L ){
		if ( !this.micPermissionGranted ){
			luaPrintFromBackground("removeAllSpeakerAdaptationProfiles mic permission not granted");
			return 0;
		}
		
		KASRRecognizer recognizer = KASRRecognizer.sharedInstance();
		
		if (recognizer != null) {
			recognizer.removeAllSpeakerAdaptationProfiles();
		} else {
			luaPrintFromBackground("removeAllSpeakerAdaptationProfiles Unable to retrieve recognizer");
		}

		return 0;
	}

	/**
	 * Takes one speaker name, nil becoming "", and removes that speaker's stored profiles; returns
	 * nothing.
	 */
	public int removeSpeakerAdaptationProfiles( LuaState L ){
		if ( !this.micPermissionGranted ){
			luaPrintFromBackground("removeSpeakerAdaptationProfiles mic permission not granted");
			return 0;
		}
		
		// Get the number of arguments passed to Lua function
		int argc = L.getTop();
		if ( (argc < 1) || (argc > 1) ) {
			luaPrintFromBackground("removeSpeakerAdaptationProfiles Expected 1 arguments, got "+argc);
			return 0;
		}

		String speakerName = "";

		if (!L.isNoneOrNil( 1 )) {
			speakerName =  L.checkString( 1 );
		}

		KASRRecognizer recognizer = KASRRecognizer.sharedInstance();
		
		if (recognizer != null) {
			recognizer.removeSpeakerAdaptationProfiles(speakerName);
		} else {
			luaPrintFromBackground("removeSpeakerAdaptationProfiles Unable to retrieve recognizer");
		}

		return 0;
	}

	/**
	 * Registered but does nothing and returns no value; call phases reach Lua through
	 * setSystemCallEventListener instead.
	 */
	public int	handleNotifications( LuaState L ){


		return 0;
	}

	/**
	 * Returns the SDK's current input level as a number, or 0 without a recognizer.
	 */
	public int	inputLevel( LuaState L ){
		if ( !this.micPermissionGranted ){
			luaPrintFromBackground("inputLevel mic permission not granted");
			return 0;
		}
		
		
		KASRRecognizer recognizer = KASRRecognizer.sharedInstance();
		if (recognizer != null) {
			L.pushNumber(recognizer.getInputLevel());
		} else {
			luaPrintFromBackground("inputLevel Unable to retrieve recognizer");
			L.pushNumber(0);
		}
		return 1;
	}
		

	/**
	 * Returns whether the SDK reports echo cancellation as available on this device.
	 */
	public int	echoCancellationAvailable( LuaState L ){
		if ( !this.micPermissionGranted ){
			luaPrintFromBackground("echoCancellationAvailable mic permission not granted");
			return 0;
		}
		
		
		KASRRecognizer recognizer = KASRRecognizer.sharedInstance();
		if (recognizer != null) {
			L.pushBoolean(recognizer.isEchoCancellationAvailable());
		} else {
			luaPrintFromBackground("echoCancellationAvailable Unable to retrieve recognizer");
		}
		return 1;
	}
		

	/**
	 * Takes one boolean, nil meaning false, and passes it to the SDK; returns nothing.
	 */
	public int	performEchoCancellation( LuaState L ){
		if ( !this.micPermissionGranted ){
			luaPrintFromBackground("performEchoCancellation mic permission not granted");
			return 0;
		}
		
		// Get the number of arguments passed to Lua function
		int argc = L.getTop();
		if ( (argc < 1) || (argc > 1) ) {
			luaPrintFromBackground("performEchoCancellation Expected 1 arguments, got "+argc);
			return 0;
		}

		Boolean enable = false;
	
		if (!L.isNoneOrNil( 1 )) {
			enable =  L.checkBoolean( 1 );
		}

		KASRRecognizer recognizer = KASRRecognizer.sharedInstance();
		
		if (recognizer != null) {
			recognizer.performEchoCancellation(enable);
		} else {
			luaPrintFromBackground("performEchoCancellation Recognizer wasn't initialized properly");
		}
		return 0;
	}

	/**
	 * Returns the SDK's boolean from deactivating the audio stack; with no recognizer it returns
	 * no value.
	 */
	public int	deactivateAudioStack( LuaState L ){
		if ( !this.micPermissionGranted ){
			luaPrintFromBackground("deactivateAudioStack mic permission not granted");
			return 0;
		}
		
		
		KASRRecognizer recognizer = KASRRecognizer.sharedInstance();

		Boolean status = false;
		if (recognizer != null) {
			status = recognizer.deactivateAudioStack();
			L.pushBoolean(status);
			return 1;
		}else{
			return 0;
		}
	}

	/**
	 * Mirror of deactivateAudioStack: the SDK's boolean, or no value without a recognizer.
	 */
	public int	activateAudioStack( LuaState L ){
		if ( !this.micPermissionGranted ){
			luaPrintFromBackground("activateAudioStack mic permission not granted");
			return 0;
		}
		
		KASRRecognizer recognizer = KASRRecognizer.sharedInstance();
		
		if (recognizer != null) {
			Boolean status = recognizer.activateAudioStack();
			L.pushBoolean(status);
			return 1;
		}else{
			return 0;
		}
	}

	/**
	 * Deactivates and then reactivates the audio stack, skipping reactivation when deactivation
	 * returns false; neither result is returned to Lua.
	 */
	public int	reinitAudioStack( LuaState L ){
		if ( !this.micPermissionGranted ){
			luaPrintFromBackground("activateAudioStack mic permission not granted");
			return 0;
		}
		
		KASRRecognizer recognizer = KASRRecognizer.sharedInstance();
		
		if (recognizer != null) {
			Boolean status = recognizer.deactivateAudioStack();
			if (status) {
				recognizer.activateAudioStack();
			}
		}
		return 0;
	}

	/**
	 * Returns the SDK version string from a static call, but only after finding a shared
	 * recognizer.
	 */
	public int	version( LuaState L ){
		if ( !this.micPermissionGranted ){
			luaPrintFromBackground("version mic permission not granted");
			return 0;
		}
		
		KASRRecognizer recognizer = KASRRecognizer.sharedInstance();
		
		if (recognizer != null) {
			L.pushString(KASRRecognizer.version());
		}else{
			luaPrintFromBackground("version Unable to retrieve recognizer");
		}
		return 1;
	}
	
	/**
	 * Arguments: a parameter name and an optional number, defaulting to
	 * "KIOSVadTimeoutEndSilenceForAnyMatch" and 1. Worked example: ("KIOSVadTimeoutForNoSpeech",
	 * 3) sets KASRVadTimeoutForNoSpeech to 3.0f, and ("KIOSVadTimeoutMaxDuration") alone sets that
	 * parameter to 1.0f. An unknown name changes nothing, and nothing is returned.
	 */
	public int setVADParameter( LuaState L ){
		if ( !this.micPermissionGranted ){
			luaPrintFromBackground("setVADParameter mic permission not granted");
			return 0;
		}
		
		
		// Get the number of arguments passed to Lua function
		int argc = L.getTop();
		if ( (argc < 1) || (argc > 2) ) {
			luaPrintFromBackground("setVADParameter Expected 1 arguments, got "+argc);
			return 0;
		}

		String vadName = "KIOSVadTimeoutEndSilenceForAnyMatch";
		Number vadNumber = 1;

		if (!L.isNoneOrNil( 1 )) {
			vadName =  L.checkString( 1 );
		}

		if (!L.isNoneOrNil( 2 )) {
			vadNumber =  L.checkNumber( 2 );
		}

		
		luaPrintFromBackground("vadName : "+vadName);
		luaPrintFromBackground("vadNumber : "+vadNumber);
		
		
		KASRRecognizer recognizer = KASRRecognizer.sharedInstance();		
		if (recognizer != null) {
			// Each accepted name maps one-to-one onto a KASRVadParameter value; the number is
			// narrowed to float.
			if ("KIOSVadTimeoutEndSilenceForAnyMatch".equals(vadName)){
				recognizer.setVADParameter(KASRRecognizer.KASRVadParameter.KASRVadTimeoutEndSilenceForAnyMatch, vadNumber.floatValue());
			}else if("KIOSVadTimeoutEndSilenceForGoodMatch".equals(vadName)){
				recognizer.setVADParameter(KASRRecognizer.KASRVadParameter.KASRVadTimeoutEndSilenceForGoodMatch, vadNumber.floatValue());
			}else if("KIOSVadTimeoutMaxDuration".equals(vadName)){
				recognizer.setVADParameter(KASRRecognizer.KASRVadParameter.KASRVadTimeoutMaxDuration, vadNumber.floatValue());
			}else if("KIOSVadTimeoutForNoSpeech".equals(vadName)){
				recognizer.setVADParameter(KASRRecognizer.KASRVadParameter.KASRVadTimeoutForNoSpeech, vadNumber.floatValue());
			}
			
			
		} else {
			luaPrintFromBackground("performEchoCancellation Recognizer wasn't initialized properly");
		}
		return 0;
	}

	/**
	 * Stores the listener used by onNotificationReceived. A non-listener argument stores REFNIL, and
	 * nil leaves the previous value.
	 */
	public int	setSystemCallEventListener( LuaState L ){
		int argc = L.getTop();
		if ( (argc < 1) || (argc > 1) ) {
			luaPrintFromBackground("startListening Expected 1 arguments, got " + argc );
			return 0;
		}

		// Unlike most functions here this needs no microphone permission, so a call listener can
		// be set before initialization; the previous reference is released first.
		if (!L.isNoneOrNil( 1 )) {
			CoronaLua.deleteRef(L, systemEventsCallbackListener);
			systemEventsCallbackListener = CoronaLua.isListener(L, 1, "callEvent") ? CoronaLua.newRef(L,1) : CoronaLua.REFNIL;
		}
		return 0;
	}

	/**
	 * Takes one upload directory, nil becoming "", and returns the SDK's boolean from creating the
	 * uploader, or false without a recognizer.
	 */
	public int createDataUploadThreadForRecognizer( LuaState L ){
		if ( !this.micPermissionGranted ){
			luaPrintFromBackground("createDataUploadThreadForRecognizer mic permission not granted");
			return 0;
		}
		
		int argc = L.getTop();
		if ((argc < 1) || (argc > 1)) {
			luaPrintFromBackground("createDataUploadThreadForRecognizer Expected 1 arguments, got "+argc);
			return 0;
		}
		
		String uploadDir = "";
		Boolean isCreated = false;

		if (!L.isNoneOrNil (1)) {
			uploadDir = L.checkString(1);
		}


		KASRRecognizer recognizer = KASRRecognizer.sharedInstance();
		if (recognizer != null) {
			isCreated = KASRUploader.createDataUploader(recognizer,uploadDir);
			L.pushBoolean(isCreated);
			return 1;
		} else {
			luaPrintFromBackground("createDataUploadThreadForRecognizer Recognizer wasn't initialized properly");
			L.pushBoolean(isCreated);
			return 1;
		}
	}

	/**
	 * Pauses the static uploader and returns its boolean; a shared recognizer has to exist first.
	 */
	public int pauseUpload( LuaState L ){
		if ( !this.micPermissionGranted ){
			luaPrintFromBackground("pauseUpload mic permission not granted");
			return 0;
		}
		

		KASRRecognizer recognizer = KASRRecognizer.sharedInstance();

		if (recognizer != null) {
			Boolean status = KASRUploader.pause();
			L.pushBoolean(status);
			return 1;
		}else{
			luaPrintFromBackground("pauseUpload Recognizer wasn't initialized properly");
			return 1;
		}
	}

	/**
	 * Resumes the static uploader and returns its boolean; a shared recognizer has to exist first.
	 */
	public int	resumeUpload( LuaState L ){
		if ( !this.micPermissionGranted ){
			luaPrintFromBackground("resumeUpload mic permission not granted");
			return 0;
		}
		
		
		KASRRecognizer recognizer = KASRRecognizer.sharedInstance();

		if (recognizer != null) {
			Boolean status = KASRUploader.resume();
			L.pushBoolean(status);
			return 1;
		}else{
			luaPrintFromBackground("resumeUpload Recognizer wasn't initialized properly");
			return 1;
		}
	}

	// Not registered with Lua
	public int pause( LuaState L ){

		System.out.println("pause Deprecated.");
		return 0;
	}

	// Not registered with Lua
	public int resume( LuaState L ){

		System.out.println("resume Deprecated.");
		return 0;
	}

	/**
	 * Needs no microphone permission. Returns the current volume from VolumeHelper as a number, or
	 * 1.0 when there is no Corona activity.
	 */
	public int getDeviceVolume( LuaState L ){
		CoronaActivity ourActivity = CoronaEnvironment.getCoronaActivity();
		if (ourActivity == null) {
			L.pushNumber(1.0);
			return 1;
		}

		// Get current system volume via VolumeHelper
		float volume = VolumeHelper.getCurrentVolume(ourActivity);
		
		luaPrint(L, "Current Volume: " + volume);
		
		L.pushNumber(volume);
		return 1;
	}

	/**
	 * Registered but does nothing and returns no value.
	 */
	public int enableBluetoothA2DPOutput( LuaState L ){
		return 0;
	}

	/**
	 * Registered but does nothing and returns no value; initialization runs through
	 * initWithASRBundleAtPath.
	 */
	public int initWithASRBundle( LuaState L ){
		return 0;
	}

	/**
	 * Each wrapper pairs a Lua name from getName with one instance method; being inner classes
	 * they call into this loader, so every registered function shares its fields.
	 */
	private class InitWithASRBundleWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			return "initWithASRBundle";
		}

		@Override
		public int invoke(LuaState L) {
			return initWithASRBundle(L);
		}
	}

	/**
	 * The Lua name "initWithASRBundleAtPath" is the entry that actually starts initialization; the
	 * path-less name above goes to a method that does nothing.
	 */
	private class InitWithASRBundleAtPathWrapper implements NamedJavaFunction{
		@Override
		public String getName() {
			return "initWithASRBundleAtPath";
		}

		@Override
		public int invoke(LuaState L) {
			return initWithASRBundleAtPath(L);
		}
	}

	private class CreateContextualDecodingGraphFromPhrasesWrapper implements NamedJavaFunction{
		@Override
		public String getName() {
			return "createContextualDecodingGraphFromPhrases";
		}

		@Override
		public int invoke(LuaState L) {
			return createContextualDecodingGraphFromPhrases(L);
		}
	}

	private class CreateDecodingGraphFromPhrasesWrapper implements NamedJavaFunction{
		@Override
		public String getName() {
			return "createDecodingGraphFromPhrases";
		}

		@Override
		public int invoke(LuaState L) {
			return createDecodingGraphFromPhrases(L);
		}
	}

	private class PrepareForListeningWithCustomDecodingGraphWithNameWrapper  implements NamedJavaFunction{
		@Override
		public String getName() {
			return "prepareForListeningWithCustomDecodingGraphWithName";
		}

		@Override
		public int invoke(LuaState L) {
			return prepareForListeningWithCustomDecodingGraphWithName(L);
		}
	}

	private class PrepareForListeningWithContextualDecodingGraphAtPathWrapper implements NamedJavaFunction{
		@Override
		public String getName() {
			return "prepareForListeningWithContextualDecodingGraphAtPath";
		}

		@Override
		public int invoke(LuaState L) {
			return prepareForListeningWithContextualDecodingGraphAtPath(L);
		}
	}

	private class PrepareForListeningWithContextualDecodingGraphWithNameWrapper implements NamedJavaFunction{
		@Override
		public String getName() {
			return "prepareForListeningWithContextualDecodingGraphWithName";
		}

		@Override
		public int invoke(LuaState L) {
			return prepareForListeningWithContextualDecodingGraphWithName(L);
		}
	}

	private class PrepareForListeningWithDecodingGraphAtPathWrapper implements NamedJavaFunction{
		@Override
		public String getName() {
			return "prepareForListeningWithDecodingGraphAtPath";
		}

		@Override
		public int invoke(LuaState L) {
			return prepareForListeningWithDecodingGraphAtPath(L);
		}
	}

	private class PrepareForListeningWithDecodingGraphWithNameWrapper implements NamedJavaFunction{
		@Override
		public String getName() {
			return "prepareForListeningWithDecodingGraphWithName";
		}

		@Override
		public int invoke(LuaState L) {
			return prepareForListeningWithDecodingGraphWithName(L);
		}
	}

	private class PrepareForListeningWithCustomDecodingGraphAtPathWrapper implements NamedJavaFunction{
		@Override
		public String getName() {
			return "prepareForListeningWithCustomDecodingGraphAtPath";
		}

		@Override
		public int invoke(LuaState L) {
			return prepareForListeningWithCustomDecodingGraphAtPath(L);
		}
	}

	/**
	 * startListening and stopListening are the two entries that drive the lifecycle events built
	 * by pushBeganLifecycleCallback and pushStoppedLifecycleCallback.
	 */
	private class StartListeningWrapper implements NamedJavaFunction{
		@Override
		public String getName() {
			return "startListening";
		}

		@Override
		public int invoke(LuaState L) {
			return startListening(L);
		}
	}

	private class StopListeningWrapper implements NamedJavaFunction{
		@Override
		public String getName() {
			return "stopListening";
		}

		@Override
		public int invoke(LuaState L) {
			return stopListening(L);
		}
	}

	private class CreateDecodingGraphFromSentencesWithTriggerPhraseWrapper implements NamedJavaFunction{
		@Override
		public String getName() {
			return "createDecodingGraphFromSentencesWithTriggerPhrase";
		}

		@Override
		public int invoke(LuaState L) {
			return createDecodingGraphFromSentencesWithTriggerPhrase(L);
		}
	}

	private class DecodingGraphWithNameExistsWrapper implements NamedJavaFunction{
		@Override
		public String getName() {
			return "decodingGraphWithNameExists";
		}

		@Override
		public int invoke(LuaState L) {
			return decodingGraphWithNameExists(L);
		}
	}

	private class DecodingGraphAtPathExistsWrapper implements NamedJavaFunction{
		@Override
		public String getName() {
			return "decodingGraphAtPathExists";
		}

		@Override
		public int invoke(LuaState L) {
			return decodingGraphAtPathExists(L);
		}
	}

	private class DecodingGraphCreationDateWrapper implements NamedJavaFunction{
		@Override
		public String getName() {
			return "decodingGraphCreationDate";
		}

		@Override
		public int invoke(LuaState L) {
			return decodingGraphCreationDate(L);
		}
	}

	private class IsValidPronunciationWrapper implements NamedJavaFunction{
		@Override
		public String getName() {
			return "isValidPronunciation";
		}

		@Override
		public int invoke(LuaState L) {
			return isValidPronunciation(L);
		}
	}

	private class RecognizerStateWrapper implements NamedJavaFunction{
		@Override
		public String getName() {
			return "recognizerState";
		}

		@Override
		public int invoke(LuaState L) {
			return recognizerState(L);
		}
	}

	private class AsrBundlePathWrapper implements NamedJavaFunction{
		@Override
		public String getName() {
			return "asrBundlePath";
		}

		@Override
		public int invoke(LuaState L) {
			return asrBundlePath(L);
		}
	}

	private class AsrBundleNameWrapper implements NamedJavaFunction{
		@Override
		public String getName() {
			return "asrBundleName";
		}

		@Override
		public int invoke(LuaState L) {
			return asrBundleName(L);
		}
	}

	private class CurrentDecodingGraphNameWrapper implements NamedJavaFunction{
		@Override
		public String getName() {
			return "currentDecodingGraphName";
		}

		@Override
		public int invoke(LuaState L) {
			return currentDecodingGraphName(L);
		}
	}

	private class RescoreWrapper implements NamedJavaFunction{
		@Override
		public String getName() {
			return "rescore";
		}

		@Override
		public int invoke(LuaState L) {
			return rescore(L);
		}
	}

	private class SetVADGatingWrapper implements NamedJavaFunction{
		@Override
		public String getName() {
			return "setVADGating";
		}

		@Override
		public int invoke(LuaState L) {
			return setVADGating(L);
		}
	}

	private class AdaptToSpeakerWithNameWrapper implements NamedJavaFunction{
		@Override
		public String getName() {
			return "adaptToSpeakerWithName";
		}

		@Override
		public int invoke(LuaState L) {
			return adaptToSpeakerWithName(L);
		}
	}

	private class ResetSpeakerAdaptationWrapper implements NamedJavaFunction{
		@Override
		public String getName() {
			return "resetSpeakerAdaptation";
		}

		@Override
		public int invoke(LuaState L) {
			return resetSpeakerAdaptation(L);
		}
	}

	private class SaveSpeakerAdaptationProfileWrapper implements NamedJavaFunction{
		@Override
		public String getName() {
			return "saveSpeakerAdaptationProfile";
		}

		@Override
		public int invoke(LuaState L) {
			return saveSpeakerAdaptationProfile(L);
		}
	}

	private class RemoveAllSpeakerAdaptationProfilesWrapper implements NamedJavaFunction{
		@Override
		public String getName() {
			return "removeAllSpeakerAdaptationProfiles";
		}

		@Override
		public int invoke(LuaState L) {
			return removeAllSpeakerAdaptationProfiles(L);
		}
	}

	private class RemoveSpeakerAdaptationProfilesWrapper implements NamedJavaFunction{
		@Override
		public String getName() {
			return "removeSpeakerAdaptationProfiles";
		}

		@Override
		public int invoke(LuaState L) {
			return removeSpeakerAdaptationProfiles(L);
		}
	}

	private class HandleNotificationsWrapper implements NamedJavaFunction{
		@Override
		public String getName() {
			return "handleNotifications";
		}

		@Override
		public int invoke(LuaState L) {
			return handleNotifications(L);
		}
	}

	private class InputLevelWrapper implements NamedJavaFunction{
		@Override
		public String getName() {
			return "inputLevel";
		}

		@Override
		public int invoke(LuaState L) {
			return inputLevel(L);
		}
	}

	private class EchoCancellationAvailableWrapper implements NamedJavaFunction{
		@Override
		public String getName() {
			return "echoCancellationAvailable";
		}

		@Override
		public int invoke(LuaState L) {
			return echoCancellationAvailable(L);
		}
	}


	private class PerformEchoCancellationWrapper implements NamedJavaFunction{
		@Override
		public String getName() {
			return "performEchoCancellation";
		}

		@Override
		public int invoke(LuaState L) {
			return performEchoCancellation(L);
		}
	}

	private class EnableBluetoothA2DPOutputWrapper implements NamedJavaFunction{
		@Override
		public String getName() {
			return "enableBluetoothA2DPOutput";
		}

		@Override
		public int invoke(LuaState L) {
			return enableBluetoothA2DPOutput(L);
		}
	}

	private class DeactivateAudioStackWrapper implements NamedJavaFunction{
		@Override
		public String getName() {
			return "deactivateAudioStack";
		}

		@Override
		public int invoke(LuaState L) {
			return deactivateAudioStack(L);
		}
	}

	private class ActivateAudioStackWrapper implements NamedJavaFunction{
		@Override
		public String getName() {
			return "activateAudioStack";
		}

		@Override
		public int invoke(LuaState L) {
			return activateAudioStack(L);
		}
	}

	private class ReinitAudioStackWrapper implements NamedJavaFunction{
		@Override
		public String getName() {
			return "reinitAudioStack";
		}

		@Override
		public int invoke(LuaState L) {
			return reinitAudioStack(L);
		}
	}

	private class VersionWrapper implements NamedJavaFunction{
		@Override
		public String getName() {
			return "version";
		}

		@Override
		public int invoke(LuaState L) {
			return version(L);
		}
	}

	private class SetLogLevelWrapper implements NamedJavaFunction{
		@Override
		public String getName() {
			return "setLogLevel";
		}

		@Override
		public int invoke(LuaState L) {
			return setLogLevel(L);
		}
	}

	private class SetVADParameterWrapper implements NamedJavaFunction{
		@Override
		public String getName() {
			return "setVADParameter";
		}

		@Override
		public int invoke(LuaState L) {
			return setVADParameter(L);
		}
	}

	/**
	 * The Lua name setSystemCallEventListener stores the listener that onNotificationReceived
	 * sends "callEvent" events to.
	 */
	private class SetSystemCallEventListenerWrapper implements NamedJavaFunction{
		@Override
		public String getName() {
			return "setSystemCallEventListener";
		}

		@Override
		public int invoke(LuaState L) {
			return setSystemCallEventListener(L);
		}
	}

	private class CreateDataUploadThreadForRecognizerWrapper implements NamedJavaFunction{
		@Override
		public String getName() {
			return "createDataUploadThreadForRecognizer";
		}

		@Override
		public int invoke(LuaState L) {
			return createDataUploadThreadForRecognizer(L);
		}
	}

	private class PauseUploadWrapper implements NamedJavaFunction{
		@Override
		public String getName() {
			return "pauseUpload";
		}

		@Override
		public int invoke(LuaState L) {
			return pauseUpload(L);
		}
	}
	private class ResumeUploadWrapper implements NamedJavaFunction{
		@Override
		public String getName() {
			return "resumeUpload";
		}

		@Override
		public int invoke(LuaState L) {
			return resumeUpload(L);
		}
	}

	private class PauseWrapper implements NamedJavaFunction{
		@Override
		public String getName() {
			return "pause";
		}

		@Override
		public int invoke(LuaState L) {
			return pause(L);
		}
	}
	private class ResumeWrapper implements NamedJavaFunction{
		@Override
		public String getName() {
			return "resume";
		}

		@Override
		public int invoke(LuaState L) {
			return resume(L);
		}
	}

	/**
	 * getRescore reads back the flag that the rescore entry sets.
	 */
	private class GetRescoreWrapper implements NamedJavaFunction{
		@Override
		public String getName() {
			return "getRescore";
		}

		@Override
		public int invoke(LuaState L) {
			return getRescore(L);
		}
	}

	private class GetDeviceVolumeWrapper implements NamedJavaFunction{
		@Override
		public String getName() {
			return "getDeviceVolume";
		}

		@Override
		public int invoke(LuaState L) {
			return getDeviceVolume(L);
		}
	}

	/**
	 * Receives the outcome of the microphone prompt raised by initWithASRBundleAtPath, through the
	 * activity's permission callback.
	 */
	private class MicrophoneRequestPermissionsOnRecordingResultHandler implements CoronaActivity.OnRequestPermissionsResultHandler{
		@Override
		public void onHandleRequestPermissionsResult(CoronaActivity activity, int requestCode, String[] permissions,
													int[] grantResults) {

			// Unregistering first means this handler serves a single request; the settings
			// returned are marked serviced when present.
			PermissionsSettings settings = activity.unregisterRequestPermissionsResultHandler(this);
			if (settings != null) {
				settings.markAsServiced();
			}
			PermissionsServices services = new PermissionsServices(CoronaEnvironment.getApplicationContext());

			// The state is read again from PermissionsServices; requestCode, permissions and
			// grantResults are not consulted.
			PermissionState permissionState = services.getPermissionStateFor(RECORD_AUDIO_PERMISSION);
			switch (permissionState) {
			// A grant follows the same path as an already-held permission: the flag is set and
			// initializeASRBundle runs.
			case GRANTED:
				luaPrintFromBackground("Microphone permission is granted");
				micPermissionGranted = true;
				// Initialize ASR bundle.
				initializeASRBundle();
	
				break;
			case DENIED:
				luaPrintFromBackground("Microphone permission is denied");
				micPermissionDenied = true;
				break;
			// Any other state, such as MISSING, only logs and leaves both flags unchanged.
			default:
				luaPrintFromBackground("Microphone permission is unknown");
				break;
			}

		}

	}


}
