package com.zenvovio.keenasr;

import android.content.Context;
import android.media.audiofx.AcousticEchoCanceler;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import java.io.File;
import java.util.Collection;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 *  Main interface for making requests to the KeenASR speech recognition engine.
 */
public class KASRRecognizer {

    private static String LOG_TAG = "KeenASR.KASRRecognizer";
    private static String WAKELOCK_TAG = "KeenASR:StartListeningWakeLock";
    /**
     * Set only by a successful initWithASRBundleAtPath and cleared by teardown(). While it is
     * non-null, further initialization calls are refused.
     */
    private static KASRRecognizer sharedInstance;
    /**
     * Static because it is assigned during initialization, before any instance exists. Nothing
     * here clears it, so it stays set after a failed initialization or after teardown().
     */
    private static Context appContext;
    /**
     * Created on the first startListening() and reused. It is not reference counted, so a single
     * release() frees it however many times acquire() ran.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Copy-on-write sets, so registering the same listener twice still delivers each callback to it
     * once, in the order of registration, and a listener may be added or removed, on any thread,
     * while the engine notifies the others.
     */
    private final Collection<KASRRecognizerListener> listeners = new CopyOnWriteArraySet<KASRRecognizerListener>();
    private final Collection<KASRRecognizerTriggerPhraseListener> triggerPhraseListeners = new CopyOnWriteArraySet<KASRRecognizerTriggerPhraseListener>();

    // whether or not to rescore latest result (if possible) before calling final response listeners
    private Boolean rescore;
    // path to ASR bundle - set by initWithASRBundleAtPath(), never changes afterwards
    private String asrBundlePath;
    private String asrBundleName;

    /**
     * Provides constants for higher level interface to get/set parameters related to
     * voice activity detection
     */
    public enum KASRVadParameter{
        /**
         * intValue() is what setVADParameter passes to native code, so changing a number changes
         * which native parameter gets set.
         */
        KASRVadTimeoutForNoSpeech(0),
        KASRVadTimeoutEndSilenceForGoodMatch(1),
        KASRVadTimeoutEndSilenceForAnyMatch(2),
        KASRVadTimeoutMaxDuration(3);

        private final int value;

        public int intValue() {
            return value;
        }

        KASRVadParameter(int i) {
            value = i;
        }
    }

    /**
     * Provides constants for different recognizer states.
     */
    public enum KASRRecognizerState
    {
            /**
             * getRecognizerState() maps the native int onto these constants by the same numbers 0
             * to 3. Update that switch when a state is added or renumbered.
             */
            KASRRecognizerStateNeedsDecodingGraph(0),
            KASRRecognizerStateReadyToListen(1),
            KASRRecognizerStateListening(2),
            KASRRecognizerStateFinalProcessing(3);

            private final int value;
            KASRRecognizerState(int value) {
                this.value = value;
            }

        public int intValue() {
            return value;
        }
    }

    /**
     * Provides constants for different log levels that higher level interface can control
     */
    public enum KASRRecognizerLogLevel
    {
        /**
         * setLogLevel() reads this field directly, so the log line in intValue() is not printed on
         * that path.
         */
        KASRRecognizerLogLevelDebug(2),
        KASRRecognizerLogLevelInfo(3),
        KASRRecognizerLogLevelWarning(4);

        private int value;
        KASRRecognizerLogLevel(int i) {
            value = i;
        }

        public int intValue() {
            Log.i(LOG_TAG, "returning log level " + value);
            return value;
        }
    }

    static {
        // Runs once, when the class is first used. If a library is missing, System.loadLibrary
        // throws UnsatisfiedLinkError and the class cannot be used.
        Log.i(LOG_TAG, "Loading shared libraries");
        System.loadLibrary("ssl");
        System.loadLibrary("crypto");
        System.loadLibrary("keenasr-jni");
        System.loadLibrary("onnxruntime");
        Log.i(LOG_TAG, "Loaded shared libraries");
        // This is a native method, so it can only be called after keenasr-jni has loaded above.
        jniSetStdErrLogger();
    }

    /**
     * Private: instances come only from initWithASRBundleAtPath. The bundle name is the last path
     * component, so "/a/b/bundle" gives "bundle".
     */
    private KASRRecognizer(String pathToASRBundle) {
        asrBundlePath = pathToASRBundle;
        asrBundleName = new File(pathToASRBundle).getName();
    }
    
    // Required native method implementations from the JNI

    private static native boolean jniIsAudioStackActive();
    private static native boolean jniActivateAudioStack();
    private static native boolean jniDeactivateAudioStack();
    private static native void jniSetStdErrLogger();
    private static native void jniSetLogLevel(int level);
    private static native boolean jniSetTempDirPath(String pathToTempDir);
    private static native void jniSetDeviceInfo(String name, String osVersion);
    private static native void jniSetPackageName(String packageName);

    private static native boolean jniInitialize(String path, boolean verify);
    private static native void jniRegisterCallback(Object recognizer);
    private static native boolean jniSetDirectory(final int type, final String path);
    private static native String jniGetRecordingsDirectory();
    private static native String jniGetSpeakerProfilesDir();
    private static native String jniGetDecodingGraphName();
    private static native float jniGetInputPeakLevel();

    private static native boolean jniIsEchoCancellationAvailable();
    private static native boolean jniPerformEchoCancellation(boolean shouldPerform);

    // Speaker adaptation related methods
    private static native void jniAdaptToSpeakerWithName(String speakerName);
    private static native void jniResetSpeakerAdaptation();
    private static native void jniSaveSpeakerAdaptation();

    // PrepareForListening...must return boolean
    private static native boolean jniPrepareForListening(String pathToGraphBin, boolean damping);
    private static native boolean jniPrepareForListeningWithContextualGraphAtPath(String pathToGraphBin,
                                                                                 int contextId, boolean damping);
    private static native boolean jniPrepareForListeningWithContextualGraphWithName(String mainGraphName,
                                                                                  int contextId, boolean damping);
    // StartListening must return boolean
    private static native boolean jniStartListening();
    private static native boolean jniStopListening();
    private static native boolean jniSetVADGating(boolean onOff);
    private static native void jniSetVADParameter(int whichVAD, float value);

    // Teardown SDK, after which the only option is to delete this object.
    private static native boolean jniTeardown();

    // Get recognizer state
    private static native int jniGetRecognizerState();

    /**
     * Returns instance of this class that can be used to make requests to KeenASR engine
     * @return instance of this class
     */
    public static KASRRecognizer sharedInstance() {
        // Returns null before a successful initWithASRBundleAtPath and after teardown(), so
        // callers must check the result.
        return sharedInstance;
    }

    /**
     * Initialize KeenASR SDK.
     * @param asrBundlePath path to the ASR bundle; KeenASR SDK assumes this file is readable
     * @param context application context
     * @return true if initialization is successful, false otherwise
     */
    public static boolean initWithASRBundleAtPath(String asrBundlePath, Context context) {
        // Always verifies the bundle. Only the protected overload can skip the check.
        return initWithASRBundleAtPath(asrBundlePath, context, true);
    }

    /**
     * Initialize KeenASR SDK.
     *
     * NOTE: calling with verify = false is for testing only and shouldn't be used in production.
     * verify = false means that HMAC value checking will not be performed.
     *
     * @param asrBundlePath path to the ASR bundle; KeenASR SDK assumes this file is readable
     * @param context application context
     * @param verify check HMAC value or not
     * @return true if initialization is successful, false otherwise
     */
    protected static boolean initWithASRBundleAtPath(String asrBundlePath, Context context,
                                                     boolean verify) {
        // A second call returns false even with different arguments, and the first bundle stays in
        // effect.
        if (sharedInstance != null) {
            Log.w(LOG_TAG, "KeenASR SDK has already been initialized, ignoring this call");
            return false;
        }
        if ((asrBundlePath == null) || (asrBundlePath.length() == 0)) {
            Log.e(LOG_TAG, "Cannot pass null or empty pathToASRBundle to initWithASRBundleAtPath");
            return false;
        }
        if (context == null) {
            Log.e(LOG_TAG, "Cannot pass null context to initWithASRBundleAtPath");
            return false;
        }
        // Stored before the remaining checks, so it is kept even when a later step returns false.
        appContext = context;

        if (!new File(asrBundlePath).canRead()) {
            Log.e(LOG_TAG, String.format("asrBundle path %s is not readable", asrBundlePath));
            return false;
        }
        Log.i(LOG_TAG, "KeenASR Android SDK version " + version());
        // Device and package details are handed to native code before jniInitialize runs.
        jniSetDeviceInfo(Build.BRAND + ": " + Build.MODEL, String.valueOf(Build.VERSION.SDK_INT));
        String packageName = context.getPackageName();
        Log.i(LOG_TAG, "package name: " + packageName);
        jniSetPackageName(packageName);

        // The temp directory is <cacheDir>/keenasr-tmp. If it cannot be set, initialization stops.
        if (!jniSetTempDirPath(context.getCacheDir().getAbsolutePath() + "/keenasr-tmp")) {
            Log.w(LOG_TAG, "Unable to set tmp directory for KeenASR SDK");
            return false;
        }

        // The graph directory must exist before it is registered as directory type 2 further down.
        if (!KASRDecodingGraph.createDecodingGraphDirectory(appContext)) {
            Log.e(LOG_TAG, "Unable to create directory where decoding graphs will be stored. SDK can't be initialized");
            return false;
        }
        // Types 1 and 2 (speaker profiles, decoding graph root) are set before jniInitialize, and
        // types 0 and 3 after it. Keep this order when moving these calls. A failure for type 1
        // only logs a warning.
        if (!jniSetDirectory(1, appContext.getFilesDir().getAbsolutePath() + "/keenasr-speaker-profiles/" )) {
            Log.w(LOG_TAG, "Unable to set speaker profiles directory for KeenASR SDK. ASR will work but speaker adaptation profiles won't persist across sessions");
        }
        if (!jniSetDirectory(2, KASRDecodingGraph.getDecodingGraphRootPath(appContext))) {
            Log.w(LOG_TAG, "Unable to set decoding graph root directory for KeenASR SDK}");
            return false;
        }
        Log.i(LOG_TAG, "Initializing KeenASR SDK version " + KASRVersion.getVersion());
        // Up to this point nothing has been created in native code that needs teardown, so earlier
        // failures simply return false.
        if (!jniInitialize(asrBundlePath, verify)) {
            Log.e(LOG_TAG, "Unable to initialize KeenASR SDK");
            return false;
        }
        // The recordings directory is optional: a failure is logged and initialization continues.
        if (!jniSetDirectory(0, appContext.getFilesDir().getAbsolutePath() + "/keenasr-responses/" )) {
            Log.w(LOG_TAG, "Unable to set recordings directory for KeenASR SDK. ASR will work but audio recordings may not be stored");
        }
        // Native code is already initialized at this point, so this failure calls jniTeardown()
        // before returning. Context.getDataDir() requires API level 24.
        if (!jniSetDirectory(3, appContext.getDataDir() + "/keenasr-misc")) {
            Log.w(LOG_TAG, "Unable to set misc data directory for KeenASR SDK");
            jniTeardown();
            return false;
        }
        // The thread priority is only logged; nothing changes it.
        int prio=android.os.Process.getThreadPriority(android.os.Process.myTid());
        Log.i(LOG_TAG, "Priority is " + prio);

        // The instance is published only after every step above has succeeded. It is then
        // registered with native code as the callback target.
        sharedInstance = new KASRRecognizer(asrBundlePath);
        jniRegisterCallback(sharedInstance);
        return true;
    }

    /**
     * Deinitialize KeenASR SDK. This is irreversible and prevents further use of KASRRecognizer
     * @return true if successful, false otherwise
     */
    public static boolean teardown() {
        // sharedInstance is cleared even when jniTeardown() returns false.
        Log.i(LOG_TAG, "Attempting to teardown the recognizer");
        sharedInstance = null;
        return jniTeardown();
    }

    /**
     * Enables audio stack (if one is not already enabled).
     * \note This method is meant for debugging purposes.
     * @return true if audio stack is enabled successfully, false otherwise.
     */
    public boolean activateAudioStack() {
        return jniActivateAudioStack();
    }

    /**
     * Disables audio stack
     * \note This method is meant for debugging purposes.
     * @return true if operation is successful, false otherwise
     */
    public boolean deactivateAudioStack() {
        return jniDeactivateAudioStack();
    }

    /**
     * Returns flag indicating whether audio stack is currently active
     * @return true if audio stack is active, false otherwise
     */
    public boolean isAudioStackActive() {
        return jniIsAudioStackActive();
    }

    /**
     * Prepare KeenASR SDK for listening with the decoding graph with the specified name.
     * The graph is looked up in the decoding graph root directory.
     * @param decodingGraphName name of the decoding graph that ASR will listen for
     * @param damped controls damping
     * @return true when call is successful, false otherwise
     */
    public boolean prepareForListeningWithDecodingGraphWithName(String decodingGraphName, boolean damped){
        // Resolves the name against the same decoding graph root that was registered during
        // initialization, then uses the path variant.
        String pathToDecodingGraph = KASRDecodingGraph.getDecodingGraphPath(
                KASRDecodingGraph.getDecodingGraphRootPath(appContext), decodingGraphName, this);
        return prepareForListeningWithDecodingGraphAtPath(pathToDecodingGraph, damped);
    }

    /**
     * Prepare KeenASR SDK for listening with a decoding graph with specified path.
     * @param decodingGraphPath path to the decoding graph
     * @param damped controls damping
     * @return true when call is successful, false otherwise
     */
    public boolean prepareForListeningWithDecodingGraphAtPath(String decodingGraphPath, boolean damped) {
        return jniPrepareForListening(decodingGraphPath, damped);
    }

    /**
     * Prepare KeenASR SDK for listening with a contextual decoding graph that gets loaded
     * based on a name.
     * @param mainGraphName name of the main contextual decoding graph
     * @param contextId integer context id
     * @param damped if true, damping will be applied
     * @return true if the call was successful, false otherwise
     */
    public boolean prepareForListeningWithContextualDecodingGraphWithName(String mainGraphName,
                                                                          Integer contextId,
                                                                          boolean damped) {
          // The name must be non-empty and contextId non-negative. contextId is unboxed for the
          // comparison, so a null Integer throws NullPointerException.
          if ((mainGraphName == null) || (mainGraphName.length() == 0)) {
              Log.w(LOG_TAG, "Decoding graph name cannot be null or empty");
              return false;
        }
        if (contextId < 0) {
            Log.w(LOG_TAG, "contextId parameter cannot be negative");
            return false;
        }
        return jniPrepareForListeningWithContextualGraphWithName(mainGraphName, contextId, damped);
    }

    /**
     * Loads a contextual decoding graph from the specified path and prepares the recognizer
     * so that it can listen to audio after startListening method is called.
     * @param pathToMainGraph path to main contextual decoding graph
     * @param contextId integer context id
     * @param damped if true, damping will be applied
     * @return true if the call was successful, false otherwise
     */
    public boolean prepareForListeningWithContextualDecodingGraphAtPath(String pathToMainGraph,
                                                                        Integer contextId,
                                                                        boolean damped) {
        // contextId is unboxed for the native call, so a null Integer throws NullPointerException.
        return jniPrepareForListeningWithContextualGraphAtPath(pathToMainGraph, contextId, damped);
    }

    /**
     * Defines whether the engine should attempt to improve the transcription accuracy of the final
     * hypothesis using LM rescoring.
     * @param value boolean flag controlling whether LM rescoring will be used
     */
    public void setRescore(Boolean value) {
        // Boxed, so it is null until first set and getRescore() can return null.
        rescore = value;
    }

    /**
     * Returns flag controlling whether or not LM rescoring is performed for final hypothesis
     * @return true or false, indicating whether or not rescoring will be applied
     */
    public Boolean getRescore() {
        return rescore;
    }

    /**
     * Tells KeenASR core that it should start processing live audio that is coming from an audio
     * input device (usually a microphone). A partial wake lock is held while listening.
     * \note Precondition for this method to be called is that KASRRecognizer is in
     * KASRRecognizerStateReadyToListen state that can be achieved by calling
     * prepareForListeningWithDecodingGraphWithName() or prepareForListeningWithDecodingGraphAtPath()
     */
    public boolean startListening() {
        // The lock is acquired before jniStartListening() is called.
        if (wakeLock == null) {
            Log.i(LOG_TAG, "Creating wakeLock");
            PowerManager powerManager = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_TAG);
            wakeLock.setReferenceCounted(false);

        }
        // A refused start gives back the lock it took, but not one that a running session holds.
        boolean held = wakeLock.isHeld();
        wakeLock.acquire();
        if (!jniStartListening()) {
            if (!held) {
                wakeLock.release();
            }
            return false;
        }
        return true;
    }

    /**
     * Stops recognizer and releases the wake lock acquired by startListening().
     */
    public boolean stopListening() {
        // Skipped when startListening() never ran. Because the lock is not reference counted,
        // releasing it when it is not held (for example after onFinalResponse released it) does
        // not throw.
        if (wakeLock != null) {
            wakeLock.release();
        }
        return jniStopListening();
    }

    /**
     * Returns ASR's current state
     * @return one of the states defined in KASRRecognizerState enum
     */
    public KASRRecognizerState getRecognizerState() {
        KASRRecognizerState returnValue;
        int state = jniGetRecognizerState();
        // Unknown native values are logged and reported as NeedsDecodingGraph rather than
        // throwing.
        switch(state) {
            case 0:
                returnValue = KASRRecognizerState.KASRRecognizerStateNeedsDecodingGraph;
                break;
            case 1:
                returnValue = KASRRecognizerState.KASRRecognizerStateReadyToListen;
                break;
            case 2:
                returnValue = KASRRecognizerState.KASRRecognizerStateListening;
                break;
            case 3:
                returnValue = KASRRecognizerState.KASRRecognizerStateFinalProcessing;
                break;
            default:
                Log.w(LOG_TAG, "Unknown recognizer state (" + state + ")");
                returnValue = KASRRecognizerState.KASRRecognizerStateNeedsDecodingGraph;
                break;
        }
        return returnValue;
    }

    /**
     * Returns name of the decoding graph currently loaded
     * @return decoding graph name
     */
    public String getDecodingGraphName() { return jniGetDecodingGraphName(); }

    /**
     * Registers listener to receive callbacks from KeenASR engine
     * @param listener listener that will receive callbacks
     */
    public void addListener(KASRRecognizerListener listener) {
        // Null listeners are dropped here, so the notification loops never see null.
        if (listener == null) {
            Log.w(LOG_TAG, "Ignoring null listener");
            return;
        }
        synchronized(listeners) {
            listeners.add(listener);
        }
    }

    /**
     * Unregisters listener, so it will no longer receive callbacks from KeenASR engine
     * @param listener listener object to unregister
     */
    public void removeListener(KASRRecognizerListener listener) {
        // Removing a listener that was never registered, or null, changes nothing.
        synchronized(listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Registers listener to receive callback when trigger phrase is detected
     * @param listener listener that will receive callbacks
     */
    public void addTriggerPhraseListener(KASRRecognizerTriggerPhraseListener listener) {
        if (listener == null) {
            Log.w(LOG_TAG, "Ignoring null listener");
            return;
        }
        synchronized(triggerPhraseListeners) {
            triggerPhraseListeners.add(listener);
        }
    }

    /**
     * Unregisters listener, so it will no longer receive TriggerPhrase callbacks
     * @param listener listener object to unregister
     */
    public void removeTriggerPhraseListener(KASRRecognizerTriggerPhraseListener listener) {
        synchronized(triggerPhraseListeners) {
            triggerPhraseListeners.remove(listener);
        }
    }

    // Notify listeners about partial results
    private void onPartialResult(KASRResult partialResult) {
        for (KASRRecognizerListener listener : listeners) {
            listener.onPartialResult(this, partialResult);
        }
    }

    // Notify listeners about final response
    private void onFinalResponse(KASRResponse finalResponse) {
        // The lock is released before listeners run. A listener that calls startListening() from
        // this callback therefore keeps the lock it acquires.
        if (wakeLock != null) {
            wakeLock.release();
        }
        for (KASRRecognizerListener listener : listeners) {
            listener.onFinalResponse(this, finalResponse);
        }
    }

    // Notify listeners about trigger phrase
    private void onTriggerPhrase() {
        for (KASRRecognizerTriggerPhraseListener listener : triggerPhraseListeners) {
            listener.onTriggerPhrase(this);
        }
    }
   
    /**
     * Returns path to the ASR bundle
     * @return path to the ASR bundle
     */
    public String getAsrBundlePath() {
        return asrBundlePath;
    }

    /**
     * Returns name of the ASR bundle (the last component of the ASR bundle path)
     * @return name of the ASR bundle
     */
    public String getAsrBundleName() {
        return asrBundleName;
    }

    /**
     * Performs on-the-fly speaker adaptation, speaker info can be retrieved from user profiles,
     * which can be saved, reset and removed using the methods below
     * @param speakerName name of the speaker to adapt to
     */
    public void adaptToSpeakerWithName(String speakerName) {
        // Null or empty names are ignored with a warning and never reach native code.
        if ((speakerName == null) || (speakerName.length() == 0)) {
            Log.w(LOG_TAG, "Can't call adaptToSpeakerWithName with null or empty speaker name");
            return;
        }
        jniAdaptToSpeakerWithName(speakerName);
    }

    /** Resets speaker adaptation
     */
    public void resetSpeakerAdaptation() {
        jniResetSpeakerAdaptation();
    }

    /**
     * Saves speaker adaptation for current active speaker
     */
    public void saveSpeakerAdaptation() {
        jniSaveSpeakerAdaptation();
    }

    /**
     * Removes all adaptation profiles that were stored on the device
     * @return boolean indicating whether operation was successful or not
     */
    public boolean removeAllSpeakerAdaptationProfiles() {
        // Profiles cannot be removed while audio is being processed. The native state may be
        // queried twice here.
        if ((getRecognizerState() == KASRRecognizerState.KASRRecognizerStateListening) ||
            (getRecognizerState() == KASRRecognizerState.KASRRecognizerStateFinalProcessing)) {
            Log.w(LOG_TAG, "Can't remove adaptation profiles while KASRRecognizer is in listening " +
                    "or final processing state");
            return false;
        }
        Log.i(LOG_TAG, "Attempting to remove all adaptation profiles");
        String speakerProfilesDirPath = jniGetSpeakerProfilesDir();

        if ((speakerProfilesDirPath == null) || (speakerProfilesDirPath.length() == 0)) {
            Log.w(LOG_TAG, "Unabled to obtain speaker profiles dir");
            return false;
        }
        // Simplest approach: just delete all files in the directory
        File profilesDirectory = new File(speakerProfilesDirPath);
        File[] fileList = profilesDirectory.listFiles();

        // Only regular files are deleted; subdirectories stay. The first failed delete returns
        // false and leaves the remaining files in place.
        for (File file : fileList) {
            if (file.isFile()) {
                Log.i(LOG_TAG, "Removing profile "+ file.getName());
                boolean deleted = file.delete();
                if (!deleted) {
                    Log.w(LOG_TAG, "Unable to delete file " + file.getAbsolutePath() );
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Removes all adaptation profiles for speaker with specified name that stored on the device
     * @return boolean indicating whether operation was successful or not
     */
        public boolean removeSpeakerAdaptationProfiles(String speakerName) {
            if ((getRecognizerState() == KASRRecognizerState.KASRRecognizerStateListening) ||
                    (getRecognizerState() == KASRRecognizerState.KASRRecognizerStateFinalProcessing)) {
                Log.w(LOG_TAG, "Can't remove adaptation profiles for speaker ' " +
                        speakerName + "' while KASRRecognizer is in listening " +
                        "or final processing state");
                return false;
            }
            Log.i(LOG_TAG, "Attempting to remove adaptation profiles for speaker " + speakerName);

        String speakerProfilesDirPath = jniGetSpeakerProfilesDir();

        if ((speakerProfilesDirPath == null) || (speakerProfilesDirPath.length() == 0)) {
            Log.w(LOG_TAG, "Unabled to obtain speaker profiles dir");
            return false;
        }
        File profilesDirectory = new File(speakerProfilesDirPath);
        File[] fileList = profilesDirectory.listFiles();

        for (File file : fileList) {
            // Files are matched by the prefix speakerName + '-'. Speaker "ann" removes "ann-1" but
            // not "anna-1".
            if (file.isFile() && file.getName().startsWith(speakerName + '-')) {
                Log.i(LOG_TAG, "Removing profile "+ file.getName());
                boolean deleted = file.delete();
                if (!deleted) {
                    Log.w(LOG_TAG, "Unable to delete file " + file.getAbsolutePath() );
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Deprecated; does nothing.
     * @return always null
     */
    @Deprecated
    public KASRResult stopListeningAndReturnFinalResult() {
        return null;
    }

    /**
     * Setter method for the logging level of KeenASR engine
     * @param level level of logging; possible values are in KASRRecognizerLogLevel enum
     */
    public static void setLogLevel(KASRRecognizerLogLevel level) {
        // A null level throws NullPointerException.
        jniSetLogLevel(level.value);
    }

    /**
     * Setter method for flag which determines whether VAD requires speech at the beginning
     * of live audio recording
     * @param needsSpeech flag indicating whether speech is needed
     * @return boolean indicating whether operation was successful or not
     */
    public boolean setVADGating(boolean needsSpeech) {
        Log.i(LOG_TAG, "Setting VAD gating " + needsSpeech);
        return jniSetVADGating(needsSpeech);
    }

    /**
     * Setter method for values of parameters related to voice activity detection
     * @param whichParam one of the supported VAD parameters defined in KASRVadParameter enum
     * @param value actual value for the VAD parameter in question
     */
    public void setVADParameter(KASRVadParameter whichParam, float value) {
        Log.i(LOG_TAG, "Setting parameter " + whichParam + " to value " + value);
        // Sends intValue(), which currently equals the enum's ordinal().
        jniSetVADParameter(whichParam.intValue(), value);
    }

    /**
     * Getter method for current signal level of audio input
     * @return peak signal level
     */
    public float getInputLevel() {
        return jniGetInputPeakLevel();
    }

    /**
     * Getter method for whether or not it is possible to perform echo cancellation on the device
     * @return true if echo cancellation is available on the device, false otherwise
     */
    public boolean isEchoCancellationAvailable() {
        // Answers from the Android platform's AcousticEchoCanceler, so it reports whether the
        // device supports echo cancellation, independent of the native engine.
        return AcousticEchoCanceler.isAvailable();
    }

    /**
     * Enables or disables echo cancellation in audio capture path.
     * @param shouldPerform boolean flag indicating whether echo cancellation should be performed
     * @return flag indicating whether operation was successful or not
     */
    public boolean performEchoCancellation(boolean shouldPerform) {
        return jniPerformEchoCancellation(shouldPerform);
    }

    /**
     * Returns version of KeenASR Java SDK used by the application
     * @return string describing version of KeenASR Java SDK
     */
    public static String version() {
        return KASRVersion.getVersion();
    }

    /**
     * Getter method for application context used to initialize KeenASR SDK
     * @return application context
     */
    protected Context getAppContext() { return appContext; }
}
