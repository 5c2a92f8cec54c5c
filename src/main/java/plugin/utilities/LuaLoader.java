/*
 * Exposes a Lua library of Android device utilities to a Corona app: clipboard copy,
 * text-to-speech, file sharing, microphone permission, launcher icon switching, web view
 * screenshots, thermal headroom and network status. invoke registers one NamedJavaFunction wrapper
 * per Lua name. Each wrapper forwards to a private method here or to NetworkUtilities, which reads
 * a parameter table through LuaUtils.Scheme and pushes results onto the Lua stack. State shared
 * across calls lives in instance fields: listener references for permission and speech events, the
 * lazily created TextToSpeech engine with its pending request and timing, and the currently
 * enabled icon alias. Asynchronous results reach Lua through Utils.dispatchEvent with a phase key,
 * and onExiting releases what the runtime owned.
 */
package plugin.utilities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.ansca.corona.permissions.PermissionState;
import com.ansca.corona.permissions.PermissionsServices;
import com.ansca.corona.permissions.PermissionsSettings;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import plugin.library.DeviceUtils;
import plugin.library.ScreenShotHelper;

@SuppressWarnings("unused")
public class LuaLoader implements JavaFunction, CoronaRuntimeListener {
    private static final String VERSION = "2.4.0";
    private static final String RECORD_AUDIO_PERMISSION = "android.permission.RECORD_AUDIO";

    /**
     * Registry reference to the Lua listener for microphone permission results. It is replaced on
     * each requestMicPermission call and read by CoreRequestMicPermissionsResultHandler when the
     * result arrives.
     */
    private int lua_listener = CoronaLua.REFNIL;
    /**
     * Created on the first speakText call and kept for later calls. It is set back to null in
     * onExiting, so a later call builds a new engine.
     */
    private TextToSpeech tts;
    /**
     * Registry reference to the listener that receives the 'tts' finished and cancelled events. It
     * stays set across speakText calls until a call supplies a new listener.
     */
    private int tts_listener = CoronaLua.REFNIL;
    /**
     * Wall-clock time at which the latest utterance was handed to the engine. The progress
     * callbacks subtract it from the current time to report a duration, and a value of 0 makes
     * them report 0.
     */
    private long ttsStartTimeMs = 0;
    /**
     * Text of the latest utterance handed to the engine. It is copied into the 'tts' events, so an
     * event always carries the newest text, even when it reports on an utterance that was flushed.
     */
    private String lastTtsText = null;
    // The newest request while the engine initialises, spoken once init succeeds; null after.
    private Runnable ttsPendingSpeak = null;

    /**
     * Full component name (package plus alias suffix) of the launcher alias that setAppIcon last
     * enabled. Null means the default CoronaActivity entry is treated as the active one.
     */
    String currentActiveAcivitiyName=null;

        @Override
    public void onLoaded(CoronaRuntime runtime) {
    }

    @Override
    public void onStarted(CoronaRuntime runtime) {
    }

    @Override
    public void onSuspended(CoronaRuntime runtime) {
    }

    @Override
    public void onResumed(CoronaRuntime runtime) {
    }

    @Override
    public void onExiting(CoronaRuntime runtime) {
        // Frees the permission listener reference held in the Lua registry before the Lua state
        // goes away.
        CoronaLua.deleteRef(runtime.getLuaState(), lua_listener);
        NetworkUtilities.onRuntimeExiting(runtime.getLuaState());
        // Stops any speech, then releases the engine. Nulling the field makes the speak runnable
        // return early and makes the next speakText build a fresh engine.
        try {
            if (tts != null) {
                tts.stop();
                tts.shutdown();
                tts = null;
            }
        } catch (Exception ignored) {}
    }

    /**
     * Registering with CoronaEnvironment is what makes the runtime call onExiting and the other
     * lifecycle methods on this instance.
     */
    public LuaLoader() {
        CoronaEnvironment.addRuntimeListener(this);
    }

    @Override
    public int invoke(LuaState L) {
        // Register the Lua function implemented by this class.
        NamedJavaFunction[] luaFunctions = new NamedJavaFunction[]{
            new SetNetworkListenerWrapper(),
            new GetNetworkStatusWrapper(),
            new ShareFile(),
            new IsMicPermissionGrantedWrapper(),
            new GetMicPermissionStateWrapper(),
            new RequestMicPermissionWrapper(),
            new ShowMicPermissionInSettingsWrapper(),
            new setAppIconWrapper(),
            new takeWebViewScreenShotWrapper(),
            new getThermalStateWrapper(),
            new PasteToCopyBoardWrapper(),
            new SpeakTextWrapper(),
        };

        // The first argument is the library name that Lua passed to require. The same name is used
        // as the registered table name and as the Utils tag for events.
        String libName = L.toString(1);
        L.register(libName, luaFunctions);

        // Set global pointers in Utils
        Utils.getDirPointers(L);

        // Store the plugin name (needed for Utils.newEvent)
        Utils.setTag(libName);

        // Log plugin version
        Log.w("Corona", "utilities Plugin version " + VERSION);

        // One result is returned to the Lua loader after the library table is registered.
        return 1;
    }


    // pasteToCopyBoard(paramTable)
    private int paste_to_copy_board(LuaState L) {
        // Every failure path pushes false, so Lua always receives exactly one boolean.
        Context ctx = CoronaEnvironment.getApplicationContext();
        boolean ok = false;
        if (ctx == null) {
            L.pushBoolean(false);
            return 1;
        }

        if (L.isTable(1)) {
            Utils.checkArgCount(L, 1);

            // Declares the accepted keys and their types, so parse can read 'text', 'filename' and
            // 'baseDir' from the table at argument 1.
            LuaUtils.Scheme scheme = new LuaUtils.Scheme()
                .string("text")
                .string("filename")
                .lightuserdata("baseDir");

            LuaUtils.Table table = new LuaUtils.Table(L, 1).parse(scheme);

            String text = table.getString("text");
            String filename = table.getString("filename");
            // When baseDir is not given, the filename is resolved against the documents directory.
            LuaUtils.LuaLightuserdata baseDir = table.getLightuserdata(
                "baseDir", LuaUtils.Dirs.documentsDirectoryPointer);

            ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
            if (cm == null) {
                L.pushBoolean(false);
                return 1;
            }

            try {
                // Text takes priority. If both keys are given, only the text is copied, and an
                // empty string falls through to the filename branch.
                if (text != null && text.length() > 0) {
                    ClipData clip = ClipData.newPlainText("text", text);
                    cm.setPrimaryClip(clip);
                    ok = true;
                }
                else if (filename != null && filename.length() > 0) {
                    // image path
                    String path = Utils.pathForFile(L, filename, baseDir);
                    if (path == null) {
                        Log.i("Corona", "pasteToCopyBoard: invalid file path");
                        L.pushBoolean(false);
                        return 1;
                    }
                    File f = new File(path);
                    if (!f.exists()) {
                        Log.i("Corona", "pasteToCopyBoard: file not found at path " + path);
                        L.pushBoolean(false);
                        return 1;
                    }

                    Uri uri = null;
                    try {
                        // The authority is the package name plus ".fileprovider". getUriForFile
                        // throws IllegalArgumentException when the file lies outside the paths
                        // that provider is configured to serve, and the catch below handles that
                        // case.
                        uri = FileProvider.getUriForFile(ctx,
                            ctx.getPackageName() + ".fileprovider", f);
                    } catch (IllegalArgumentException ex) {
                        // File is not in a directory the FileProvider is configured for. Copy into the app files directory.
                        try {
                            // The fallback copies the file into files/app_data under the same file
                            // name, replacing any earlier copy with that name, and then asks the
                            // provider again for that copy.
                            File cacheDir = new File(ctx.getFilesDir(), "app_data");
                            if (!cacheDir.exists()) {
                                cacheDir.mkdirs();
                            }

                            File xfer = new File(cacheDir, f.getName());
                            try (FileInputStream in = new FileInputStream(f);
                                 FileOutputStream out = new FileOutputStream(xfer)) {
                                byte[] buf = new byte[8192];
                                int read;
                                // Copies in 8 KB chunks until read returns -1 at end of stream.
                                // Try-with-resources closes both streams even if a write fails.
                                while ((read = in.read(buf)) > 0) {
                                    out.write(buf, 0, read);
                                }
                                out.flush();
                            }

                            uri = FileProvider.getUriForFile(ctx,
                                ctx.getPackageName() + ".fileprovider", xfer);
                        } catch (Exception copyEx) {
                            // If the copy or the second URI lookup fails, uri stays null and the
                            // check below returns false.
                            Log.e("Corona", "pasteToCopyBoard: fallback copy failed", copyEx);
                        }
                    }

                    if (uri == null) {
                        L.pushBoolean(false);
                        return 1;
                    }

                    ContentResolver cr = ctx.getContentResolver();

                    // The content resolver lets ClipData look up the MIME type of the URI for the
                    // clip description.
                    ClipData clip = ClipData.newUri(cr, "image", uri);
                    cm.setPrimaryClip(clip);
                    ok = true;
                }
                else {
                    Log.i("Corona", "pasteToCopyBoard: neither text nor filename provided");
                }
            }
            catch (Exception e) {
              // Any exception while setting the clip leaves ok false, so Lua receives false.
              Log.e("Corona", "pasteToCopyBoard: failed to copy image", e);
                
            }
        }
        else {
            Log.i("Corona", "pasteToCopyBoard: expected parameter table");
        }

        L.pushBoolean(ok);
        return 1;
    }

    // speakText(paramTable) - uses Android TTS and dispatches 'tts' phase events
    private int speak_text(LuaState L) {
        // Returns the estimated speaking time in milliseconds. It returns 0 when there is no
        // context, when the argument is not a table, or when the text is missing or empty. Speech
        // itself happens asynchronously.
        Context ctx = CoronaEnvironment.getApplicationContext();
        double estimatedDurationMs = 0.0;
        if (ctx == null) {
            L.pushNumber(0);
            return 1;
        }

        boolean ok = false;
        if (L.isTable(1)) {
            Utils.checkArgCount(L, 1);
            LuaUtils.Scheme scheme = new LuaUtils.Scheme()
                .string("text")
                .string("voice")
                .number("rate")
                .number("pitch")
                .number("volume")
                .listener("listener");

            LuaUtils.Table table = new LuaUtils.Table(L, 1).parse(scheme);

            final String text = table.getString("text");
            if (text == null || text.length() == 0) {
                L.pushNumber(0);
                return 1;
            }
            final String voice = table.getString("voice");

            // The user-facing rate, 0..1 with a default of 0.5, drives both the duration estimate
            // and the engine speech rate below. Out-of-range values are clamped, for example 1.7
            // becomes 1.
            double rate = table.getDouble("rate", 0.5); // 0.0 .. 1.0
            if (rate < 0) rate = 0;
            if (rate > 1) rate = 1;

            // Pitch is clamped to 0.5..2.0 and passed to the engine unchanged. For example, 3.0
            // becomes 2.0 and 0.2 becomes 0.5.
            double pitch = table.getDouble("pitch", 1.0); // 0.5 .. 2.0
            if (pitch < 0.5) pitch = 0.5;
            if (pitch > 2.0) pitch = 2.0;

            // Volume is clamped to 0..1 and sent per utterance through the KEY_PARAM_VOLUME bundle
            // entry.
            double volume = table.getDouble("volume", 1.0); // 0.0 .. 1.0
            if (volume < 0) volume = 0;
            if (volume > 1.0) volume = 1.0;

            // register listener for phase callbacks
            Integer newListener = table.getListener("listener", CoronaLua.REFNIL);
            // A listener replaces the stored one only when it is given. The old registry reference
            // is deleted first so it is not leaked, and a call without a listener keeps reporting
            // to the previous one.
            if (newListener != null && newListener != CoronaLua.REFNIL) {
                if (tts_listener != CoronaLua.REFNIL && tts_listener != CoronaLua.NOREF) {
                    CoronaLua.deleteRef(L, tts_listener);
                }
                tts_listener = newListener;
            }

            // estimate duration before speaking (best-effort)
            // count words simply
            String trimmed = text.trim();
            // Splitting on runs of whitespace counts words. For example, " hello   big world " is
            // trimmed and gives 3 words.
            int wordCount = 0;
            if (!trimmed.isEmpty()) {
                String[] parts = trimmed.split("\\s+");
                for (String p : parts) if (!p.isEmpty()) wordCount++;
            }
            // approximate base wpm 120..250 depending on rate
            double wpmMin = 120.0, wpmMax = 250.0;
            // Linear interpolation from 120 to 250 words per minute. With rate 0.5, wpm = 120 +
            // 0.5 × 130 = 185, so 10 words give 10 / 185 × 60000 ≈ 3243 ms.
            double wpm = wpmMin + rate * (wpmMax - wpmMin);
            if (wpm > 0) estimatedDurationMs = (wordCount / wpm) * 60.0 * 1000.0;

            final double finalPitch = pitch;
            // map rate to TTS speech rate where 0 -> 0.5 and 1 -> 2.0
            final double finalRate = 0.5 + rate * (2.0 - 0.5);
            // The utterance id comes from the current time in milliseconds. The progress listener
            // ignores the id and reads the shared fields instead.
            final String uttId = "utilities_tts_" + System.currentTimeMillis();

            final double finalVolume = volume;

            Runnable speakRunnable = new Runnable() {
                @Override
                public void run() {
                    // Returns early if onExiting has already released the engine by the time this
                    // runs.
                    if (tts == null) return;
                    try {
                        // set voice/locale if requested
                        if (voice != null && voice.length() > 0) {
                            try {
                                // The voice is read as a BCP 47 language tag such as "en-US".
                                // Failures are swallowed, so the current language stays in effect.
                                Locale locale = Locale.forLanguageTag(voice);
                                if (locale != null) {
                                    tts.setLanguage(locale);
                                }
                            } catch (Exception ignored) {}
                        }

                        // set TTS pitch and rate
                        tts.setPitch((float)finalPitch);
                        tts.setSpeechRate((float)finalRate);

                        // record for listener
                        lastTtsText = text;
                        // record start time
                        ttsStartTimeMs = System.currentTimeMillis();

                        Bundle params = new Bundle();
                        params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, (float) finalVolume);
                        // QUEUE_FLUSH drops anything still queued or playing before this text
                        // starts.
                        tts.speak(text, TextToSpeech.QUEUE_FLUSH, params, uttId);
                    }
                    catch (Exception e) {
                        Log.e("Corona", "speakText: error speaking", e);
                    }
                }
            };

            // The engine is created lazily on the first call. Because initialisation is
            // asynchronous, the newest utterance asked for until then is spoken from the init
            // callback only after SUCCESS. If init fails, nothing is spoken, yet the caller has
            // already been given the estimate.
            if (tts == null) {
                // Stored before the engine is built, because the init callback reads and runs
                // ttsPendingSpeak.
                ttsPendingSpeak = speakRunnable;
                tts = new TextToSpeech(ctx, status -> {
                    if (status == TextToSpeech.SUCCESS) {
                        try {
                            // After a successful init the language is reset to the device default.
                            // The pending runnable then applies any voice that was asked for.
                            tts.setLanguage(Locale.getDefault());
                        } catch (Exception ignored) {}

                        // The listener is attached once per engine. Both callbacks build the same
                        // 'tts' event and differ only in the state value, "finished" or
                        // "cancelled".
                        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                            @Override
                            public void onStart(String utteranceId) {
                            }

                            @Override
                            public void onDone(String utteranceId) {
                                // calculate duration
                                long now = System.currentTimeMillis();
                                long dur = 0;
                                // A start time of 0 means no utterance has started yet, so the
                                // reported duration stays 0 instead of the full epoch time.
                                if (ttsStartTimeMs > 0) dur = now - ttsStartTimeMs;
                                Hashtable<Object, Object> event = Utils.newEvent("utilities");
                                event.put(Utils.PHASE_KEY, "tts");
                                event.put("state", "finished");
                                event.put("duration", (double)dur);
                                if (lastTtsText != null) event.put("text", lastTtsText);
                                // The event goes to whichever listener is stored when the callback
                                // fires, which may be newer than the one given with this
                                // utterance.
                                Utils.dispatchEvent(tts_listener, event);
                            }

                            @Override
                            public void onError(String utteranceId) {
                                long now = System.currentTimeMillis();
                                long dur = 0;
                                if (ttsStartTimeMs > 0) dur = now - ttsStartTimeMs;
                                Hashtable<Object, Object> event = Utils.newEvent("utilities");
                                event.put(Utils.PHASE_KEY, "tts");
                                event.put("state", "cancelled");
                                event.put("duration", (double)dur);
                                if (lastTtsText != null) event.put("text", lastTtsText);
                                Utils.dispatchEvent(tts_listener, event);
                            }
                        });

                        // Clearing the field before running the request ends the initialising
                        // state checked at the "else if" branch. From then on, new calls take the
                        // stop-and-speak path.
                        Runnable pending = ttsPendingSpeak;
                        ttsPendingSpeak = null;
                        CoronaActivity act = CoronaEnvironment.getCoronaActivity();
                        if (act != null) {
                            // Speech is posted to the UI thread when an activity exists. Otherwise
                            // it runs on the thread that delivered the init callback.
                            act.runOnUiThread(pending);
                        }
                        else {
                            pending.run();
                        }
                    }
                    else {
                        // On failure, tts remains non-null and ttsPendingSpeak stays set. Later
                        // calls therefore take the "else if" branch and only replace the waiting
                        // request.
                        Log.e("Corona", "TextToSpeech init failed: status=" + status);
                    }
                });
            }
            else if (ttsPendingSpeak != null) {
                // still initialising: this request replaces the one waiting
                ttsPendingSpeak = speakRunnable;
            }
            else {
                // Stop any current/pending utterances then speak new one
                try {
                    // Stops current speech before the new request is posted. The QUEUE_FLUSH in
                    // the runnable also drops anything queued in the meantime.
                    tts.stop();
                } catch (Exception ignored) {}
                CoronaActivity act = CoronaEnvironment.getCoronaActivity();
                if (act != null) {
                    act.runOnUiThread(speakRunnable);
                }
                else {
                    speakRunnable.run();
                }
            }

            ok = true;
        }
        else {
            Log.i("Corona", "speakText: expected parameter table");
        }

        // The estimate is returned as soon as the request is accepted, so Lua gets it even if
        // speaking later fails or the engine never initialises.
        L.pushNumber(ok ? estimatedDurationMs : 0);
        return 1;
    }

    // Share file
    private int share_file(LuaState L) {
        // Without a table argument nothing happens and no value is returned to Lua.
        if (L.isTable(1)) {

            Utils.checkArgCount(L, 1);

            LuaUtils.Scheme scheme = new LuaUtils.Scheme()
                .string("filename")
                .lightuserdata("baseDir");

            LuaUtils.Table table = new LuaUtils.Table(L, 1).parse(scheme);

            // getStringNotNull is used for the filename, while baseDir again defaults to the
            // documents directory.
            String path = Utils.pathForFile(L,
                table.getStringNotNull("filename"),
                table.getLightuserdata("baseDir", LuaUtils.Dirs.documentsDirectoryPointer));

            Log.e("Corona", "filename : " + table.getStringNotNull("filename"));
            Log.e("Corona", "baseDir 1 : " + table.getLightuserdata("baseDir"));
            Log.e("Corona", "baseDir : " + table.getLightuserdata("baseDir", LuaUtils.Dirs.documentsDirectoryPointer));
            Log.e("Corona", "path : " + path);

            File imageFile = new File(path);
            Log.d("Corona", "File path: " + imageFile.getAbsolutePath());

            Context context = CoronaEnvironment.getApplicationContext();
            Log.d("Corona", "shareFile() is disabeld for now.");

            Log.e("Corona", "fileprovider : " + context.getPackageName() + ".fileprovider");
            // Uses the same ".fileprovider" authority as pasteToCopyBoard but has no copy
            // fallback, so the file must already be inside a path the provider serves.
            Uri imageUri = FileProvider.getUriForFile(context,
                        context.getPackageName() + ".fileprovider",
                        imageFile);

            Log.e("Corona", "path : " + path);
            Log.e("Corona", "uri : " + imageUri);

            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("*/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
            // application context, not from an activity.
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(shareIntent);
        }
        return 0;
    }

    // Check microphone permission
    private int is_mic_permission_granted(LuaState L) {
        PermissionsServices services = new PermissionsServices(CoronaEnvironment.getApplicationContext());
        // Only GRANTED maps to true. Every other state, including ones this code does not
        // otherwise handle, pushes false.
        if (services.getPermissionStateFor(RECORD_AUDIO_PERMISSION) == PermissionState.GRANTED) {
            L.pushBoolean(true);
        } else {
            L.pushBoolean(false);
        }
        return 1;
    }

    // Get microphone permission state
    private int get_mic_permission_state(LuaState L) {
        PermissionsServices services = new PermissionsServices(CoronaEnvironment.getApplicationContext());
        PermissionState permState = services.getPermissionStateFor(RECORD_AUDIO_PERMISSION);
        switch (permState) {
            case GRANTED:
                L.pushString("granted");
                break;
            case DENIED:
                // A DENIED permission that can still be requested reports as "undetermined", so
                // Lua can still prompt for it. Only a permission flagged never-ask-again reports
                // as "denied".
                boolean never_ask_again = services.shouldNeverAskAgain(RECORD_AUDIO_PERMISSION);
                if (never_ask_again) {
                    L.pushString("denied");
                }
                else {
                    L.pushString("undetermined");
                }
                break;
            // Any PermissionState other than GRANTED or DENIED becomes "unknown".
            default:
                L.pushString("unknown");
                break;
        }
        return 1;
    }

    // Request mic permission
    private int request_mic_permission(LuaState L) {
        if (L.isTable(1)) {
            Utils.checkArgCount(L, 1);
            LuaUtils.Scheme scheme = new LuaUtils.Scheme()
                .listener("listener");
            LuaUtils.Table table = new LuaUtils.Table(L, 1).parse(scheme);
            // The previous listener reference is released through Utils.deleteRefLater before it
            // is overwritten. If no listener is given, lua_listener becomes REFNIL.
            Utils.deleteRefLater(lua_listener);
            lua_listener = table.getListener("listener", CoronaLua.REFNIL);

            PermissionsServices services = new PermissionsServices(CoronaEnvironment.getApplicationContext());
            PermissionsSettings settings = new PermissionsSettings(RECORD_AUDIO_PERMISSION);
            // The result arrives later on CoreRequestMicPermissionsResultHandler, which dispatches
            // to lua_listener. The listener must therefore be stored before this call.
            services.requestPermissions(settings, new CoreRequestMicPermissionsResultHandler());
        }
        return 0;
    }

    // Open App Settings
    private int show_mic_permission_in_settings(LuaState L) {
        Context context = CoronaEnvironment.getApplicationContext();
        ContentResolver contentResolver = context.getContentResolver();

        if( null != contentResolver) {
            // Opens the system app-details screen for this package, where the user can change
            // permissions that can no longer be requested in the app.
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.parse("package:" + context.getPackageName());
            intent.setData(uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        return 0;
    }

    /**
     * Maps the icon names that Lua may pass to activity-alias suffixes. Each suffix is appended to
     * the package name to form a full component name.
     */
    private static HashMap<String, String> alternativeIconActivities = new HashMap<>();

    static {
        alternativeIconActivities.put("alternative_icon_1", ".AlternativeActivityAlias1");
        alternativeIconActivities.put("alternative_icon_2", ".AlternativeActivityAlias2");
        alternativeIconActivities.put("alternative_icon_3", ".AlternativeActivityAlias3");
        alternativeIconActivities.put("alternative_icon_4", ".AlternativeActivityAlias4");
        alternativeIconActivities.put("alternative_icon_5", ".AlternativeActivityAlias5");
        alternativeIconActivities.put("alternative_icon_6", ".AlternativeActivityAlias6");
        alternativeIconActivities.put("alternative_icon_7", ".AlternativeActivityAlias7");
        alternativeIconActivities.put("alternative_icon_8", ".AlternativeActivityAlias8");
        alternativeIconActivities.put("alternative_icon_9", ".AlternativeActivityAlias9");
        alternativeIconActivities.put("alternative_icon_10", ".AlternativeActivityAlias10");
    }

    public static String getAlternativeIconActivity(String iconName) {
        // Returns null for any name not in the map, including the empty string that setAppIcon
        // uses for a nil argument.
        return alternativeIconActivities.getOrDefault(iconName, null);
    }

    /**
     * Enables the component named by the first argument and disables the one named by the second.
     * Because the enable comes first, there is no moment between the two calls when both entries
     * are disabled.
     */
    public static void enableDisableIcon(String icon1Name, String icon2Name){
        CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        if (activity == null) return;


        PackageManager pm = activity.getPackageManager();

        // DONT_KILL_APP keeps the running process alive while the launcher component changes.
        pm.setComponentEnabledSetting(
            new ComponentName(activity, icon1Name), // Enable new alias
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            PackageManager.DONT_KILL_APP
        );

        // Disable the old alias
        pm.setComponentEnabledSetting(
            new ComponentName(activity, icon2Name), // Disable old alias
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP
        );

    }

    private int setAppIcon(LuaState L){
        CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        if (activity == null) return 0;

        // A nil or missing argument becomes "", which the lookup turns into null and therefore a
        // request for the default icon.
        String iconName = !L.isNoneOrNil(1) ? L.checkString(1) : "";
        String alternativeActivityName = getAlternativeIconActivity(iconName);
        String coronaActivityName = "com.ansca.corona.CoronaActivity";
        Log.e("Corona", "coronaActivityName : " + coronaActivityName);
        Log.e("Corona", "alternativeActivityName : " + alternativeActivityName );
        Log.e("Corona", "Actual Activity Name : " + activity.getClass().getName() );
        Log.e("Corona", "activity.getPackageName() + alternativeActivityName : " + activity.getPackageName() + alternativeActivityName);
        Log.e("Corona", "currentActiveAcivitiyName : " + currentActiveAcivitiyName);

        // currentActiveAcivitiyName being null means the default CoronaActivity entry is the
        // enabled one. A nil, empty or unknown icon name switches back to that default, but only
        // if an alias is currently active. A new LuaLoader instance reads the alias that an
        // earlier run left enabled back from the package manager.
        if (currentActiveAcivitiyName == null) {
            // Checks every alias against the package manager. If more than one is enabled, the one
            // visited last in HashMap iteration order is kept.
            for (String alias : alternativeIconActivities.values()) {
                if (activity.getPackageManager().getComponentEnabledSetting(new ComponentName(activity, activity.getPackageName() + alias))
                        == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                    currentActiveAcivitiyName = activity.getPackageName() + alias;
                }
            }
        }
        // Example: with ".AlternativeActivityAlias2" active, setAppIcon(nil) re-enables
        // CoronaActivity, disables the alias, and clears the field.
        if (alternativeActivityName == null && currentActiveAcivitiyName != null) {
             enableDisableIcon(coronaActivityName, currentActiveAcivitiyName);
            currentActiveAcivitiyName = null;
            return 0;
        }

        // Switches from one alias to another. Asking for the alias that is already active matches
        // neither branch and changes nothing.
        if (alternativeActivityName != null && currentActiveAcivitiyName != null
                && !currentActiveAcivitiyName.equals(activity.getPackageName() + alternativeActivityName)) {
            enableDisableIcon(activity.getPackageName() + alternativeActivityName, currentActiveAcivitiyName);
            currentActiveAcivitiyName = activity.getPackageName() + alternativeActivityName;
        }
        else if (alternativeActivityName != null && currentActiveAcivitiyName == null) {
            enableDisableIcon(activity.getPackageName() + alternativeActivityName, coronaActivityName);
            currentActiveAcivitiyName = activity.getPackageName() + alternativeActivityName;
        }
        return 0;
    }

    private int takeWebViewScreenShot(LuaState L){
        CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        if (activity == null) return 0;

        if (L.isTable(1)){
            Utils.checkArgCount(L, 1);

            LuaUtils.Scheme scheme = new LuaUtils.Scheme()
                    .number("xMin")
                    .number("xMax")
                    .number("yMin")
                    .number("yMax")
                    .string("filename")
                    .lightuserdata("baseDir");

            LuaUtils.Table table = new LuaUtils.Table(L, 1).parse(scheme);

            // A missing filename becomes "", and all four bounds default to 0.0 before being
            // passed on.
            String filename = table.getString("filename");
            if (filename == null) {
                filename = "";
            }
            Double xMin = table.getDouble("xMin", 0.0);
            Double xMax = table.getDouble("xMax", 0.0);
            Double yMin = table.getDouble("yMin", 0.0);
            Double yMax = table.getDouble("yMax", 0.0);

            String path = Utils.pathForFile(L, filename,
                    table.getLightuserdata("baseDir", LuaUtils.Dirs.documentsDirectoryPointer));

            File newFile = new File(path);

            // DeviceUtils turns the four Lua bounds into a capture rectangle. Any key missing from
            // the returned map is treated as 0 below.
            Map<String, Double> data = DeviceUtils.getSSWidthHeightXY(activity, xMin, xMax, yMin, yMax);

            Double screenShotWidth = data.get("screenShotWidth");
            Double screenShotHeight = data.get("screenShotHeight");
            Double screenShotXPosition = data.get("screenShotXPosition");
            Double screenShotYPosition = data.get("screenShotYPosition");

            screenShotWidth = (screenShotWidth == null) ? 0 : screenShotWidth;
            screenShotHeight = (screenShotHeight == null) ? 0 : screenShotHeight;
            screenShotXPosition = (screenShotXPosition == null) ? 0 : screenShotXPosition;
            screenShotYPosition = (screenShotYPosition == null) ? 0 : screenShotYPosition;

            // The bitmap is saved only if the capture succeeds. In both cases the function returns
            // nothing to Lua.
            Bitmap bitmap = ScreenShotHelper.captureWebViewRegion(screenShotXPosition, screenShotYPosition, screenShotWidth, screenShotHeight);

            if (bitmap != null) {
                ScreenShotHelper.saveScreenshotToInternalStorage(activity, bitmap, newFile);
            } else {
                Log.i("Corona", "Failed to capture screenshot");
            }
        }
        return 0;
    }

    private int getThermalState(LuaState L) {
        CoronaActivity activity = CoronaEnvironment.getCoronaActivity();

        if (activity == null) {
            // Without an activity, 1 is pushed.
            L.pushNumber(1);
            return 1;
        }

        // getThermalHeadroom exists only from Android 11 (API level 30). A forecast of 0 seconds
        // asks for the current headroom. On older versions nothing is pushed, so Lua receives no
        // value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            PowerManager powMgr = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
            L.pushNumber(powMgr.getThermalHeadroom(0));
            return 1;
        }
        return 0;
    }

    private class setAppIconWrapper implements NamedJavaFunction {
        @Override
        public String getName(){
            return "setAppIcon";
        }

        @Override
        public int invoke(LuaState L){
            return setAppIcon(L);
        }
    }

    private class takeWebViewScreenShotWrapper implements NamedJavaFunction {
       @Override
        public String getName(){
            return "takeWebViewScreenShot";
        }

        @Override
        public int invoke(LuaState L){
            return takeWebViewScreenShot(L);
        }
    }

    private class getThermalStateWrapper implements NamedJavaFunction {
        @Override
        public String getName(){
            return "getThermalState";
        }

        @Override
        public int invoke(LuaState L){
            return getThermalState(L);
        }
    }

    private class PasteToCopyBoardWrapper implements NamedJavaFunction {
        @Override
        public String getName(){
            return "pasteToCopyBoard";
        }

        @Override
        public int invoke(LuaState L){
            return paste_to_copy_board(L);
        }
    }

    private class SpeakTextWrapper implements NamedJavaFunction {
        @Override
        public String getName(){
            return "speakText";
        }

        @Override
        public int invoke(LuaState L){
            return speak_text(L);
        }
    }

    private class IsMicPermissionGrantedWrapper implements NamedJavaFunction {
        @Override
        public String getName(){
            return "isMicPermissionGranted";
        }

        @Override
        public int invoke(LuaState L){
            return is_mic_permission_granted(L);
        }
    }

    private class GetMicPermissionStateWrapper implements NamedJavaFunction {
        @Override
        public String getName(){
            return "getMicPermissionState";
        }

        @Override
        public int invoke(LuaState L){
            return get_mic_permission_state(L);
        }
    }


    private class RequestMicPermissionWrapper implements NamedJavaFunction {
        @Override
        public String getName(){
            return "requestMicPermission";
        }

        @Override
        public int invoke(LuaState L){
            return request_mic_permission(L);
        }
    }


    private class ShowMicPermissionInSettingsWrapper implements NamedJavaFunction {
        @Override
        public String getName(){
            return "showMicPermissionInSettings";
        }

        @Override
        public int invoke(LuaState L){
            return show_mic_permission_in_settings(L);
        }
    }

    /**
     * The two network functions delegate to static methods of NetworkUtilities, whose listener
     * state onExiting clears through onRuntimeExiting.
     */
    private class SetNetworkListenerWrapper implements NamedJavaFunction {
        @Override
        public String getName(){
            return "setNetworkListener";
        }

        @Override
        public int invoke(LuaState L){
            return NetworkUtilities.setNetworkListener(L);
        }
    }

    private class GetNetworkStatusWrapper implements NamedJavaFunction {
        @Override
        public String getName(){
            return "getNetworkStatus";
        }

        @Override
        public int invoke(LuaState L){
            return NetworkUtilities.getNetworkStatus(L);
        }
    }

    private class ShareFile implements NamedJavaFunction {
        @Override
        public String getName(){
            return "shareFile";
        }

        @Override
        public int invoke(LuaState L){
            return share_file(L);
        }
    }
    /**
     * Receives the system result for requestMicPermission and turns it into a
     * 'permissionRequested' event for lua_listener.
     */
    private class CoreRequestMicPermissionsResultHandler implements CoronaActivity.OnRequestPermissionsResultHandler {
        public CoreRequestMicPermissionsResultHandler() {
        }

        @Override
        public void onHandleRequestPermissionsResult(CoronaActivity activity, int requestCode, String[] permissions, int[] grantResults) {
            // The handler unregisters itself first, and the returned settings are marked as
            // serviced when present.
            PermissionsSettings settings = activity.unregisterRequestPermissionsResultHandler(this);
            if (settings != null) {
                settings.markAsServiced();
            }

            Hashtable<Object, Object> event = Utils.newEvent("utilities");
            event.put(Utils.PHASE_KEY, "permissionRequested");

            // The state is read again from PermissionsServices instead of from grantResults.
            // Unlike getMicPermissionState, any DENIED state is reported here as "denied".
            PermissionsServices services = new PermissionsServices(CoronaEnvironment.getApplicationContext());
            PermissionState permState = services.getPermissionStateFor(RECORD_AUDIO_PERMISSION);
            switch (permState) {
                case GRANTED:
                    event.put("state", "granted");
                    break;
                case DENIED:
                    event.put("state", "denied");
                    break;
                default:
                    event.put("state", "unknown");
                    break;
            }
            Utils.dispatchEvent(lua_listener, event);
        }
    }
}
