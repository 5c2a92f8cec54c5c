/*
 * Stand-in for the speech SDK's native engine (the keenasr-jni library, not served): Robolectric
 * shadows of the jni* methods of KASRRecognizer, KASRDecodingGraph, KASRResponse,
 * KASRWordPronunciation and KASRUploader, so the SDK's Java runs unchanged. Its microphone hears
 * the words of the setting keenasr.speech (space-separated), each keenasr.wordMs long (default
 * 300), after one word's length of silence. Each heard word becomes the closest word of the
 * prepared graph's phrases (by letters, at most a third of them differing) or <SPOKEN_NOISE>;
 * its phones come from the graph's custom pronunciation or the bundle's lexicon.txt, scored
 * against the phones of what was said. Pronunciations are valid when all phones are in the
 * bundle's phones.txt.
 */
package com.zenvovio.engine;

import android.util.Log;

import com.zenvovio.keenasr.KASRDecodingGraph;
import com.zenvovio.keenasr.KASRPhone;
import com.zenvovio.keenasr.KASRRecognizer;
import com.zenvovio.keenasr.KASRResponse;
import com.zenvovio.keenasr.KASRResult;
import com.zenvovio.keenasr.KASRUploader;
import com.zenvovio.keenasr.KASRWord;
import com.zenvovio.keenasr.KASRWordPronunciation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.Normalizer;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class Engine {
    private static final String TAG = "KeenASR.Engine";
    private static final int RATE = 16000;
    private static final int FRAME = RATE / 100; // 10 ms
    private static final float FLOOR_DB = -96f;
    private static volatile Engine e = new Engine();

    private int logLevel = 4; // the SDK's levels: 2 debug, 3 info, 4 warning
    private String bundleName, packageName = "", device = "";
    private final String[] dirs = new String[4]; // recordings, speaker profiles, graphs, misc
    private Set<String> phoneList = new HashSet<>();
    private final Map<String, String> lexicon = new HashMap<>();
    private KASRRecognizer recognizer;
    private volatile int state; // 0 needs graph, 1 ready, 2 listening, 3 final processing
    private boolean audioStackActive, vadGating, echoCancellation;
    private final float[] vad = {5f, 1f, 1f, 15f}; // s: no speech, end silence good/any match, max duration
    private String graphName;
    private final List<String> phrases = new ArrayList<>();
    private final Map<String, String> prons = new HashMap<>();
    private volatile float peakDb = FLOOR_DB;
    private String speaker;
    private int adaptedFrames;
    private Thread session;
    private volatile boolean stopRequested;
    private final Map<Long, Object[]> recordings = new HashMap<>(); // handle -> {id, json, pcm}
    private long nextHandle = 1;
    private File uploadDir;
    private boolean uploadPaused;
    private final List<File> uploadQueue = new ArrayList<>();

    private void log(int level, String message) {
        if (level >= logLevel) {
            Log.println(level + 1, TAG, message);
        }
    }

    private static String norm(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9' ]", " ").trim().replaceAll(" +", " ");
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static Set<String> readPhones(String bundlePath) {
        try {
            String phones = read(new File(bundlePath, "phones.txt")).trim();
            return new HashSet<>(phones.isEmpty() ? new ArrayList<String>() : Arrays.asList(phones.split("\\s+")));
        } catch (IOException ex) {
            return new HashSet<>();
        }
    }

    private static boolean valid(String pronunciation, Set<String> phones) {
        return pronunciation != null && !pronunciation.trim().isEmpty()
                && phones.containsAll(Arrays.asList(pronunciation.trim().split("\\s+")));
    }

    /** The graph's custom pronunciation (if asked), else the lexicon's, else the letters' phones (repeats merged). */
    private String[] phonesOf(String word, boolean custom) {
        String phones = custom && prons.containsKey(word) ? prons.get(word) : lexicon.get(word);
        if (phones == null) {
            StringBuilder spelled = new StringBuilder();
            for (char c : word.toCharArray()) {
                String letter = lexicon.get(String.valueOf(c));
                if (letter != null && !spelled.toString().endsWith(letter)) {
                    spelled.append(' ').append(letter);
                }
            }
            phones = spelled.toString();
        }
        return phones.trim().isEmpty() ? new String[0] : phones.trim().split("\\s+");
    }

    private static int distance(String a, String b) {
        int[] row = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) {
            row[j] = j;
        }
        for (int i = 1; i <= a.length(); i++) {
            int diagonal = row[0];
            row[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                int above = row[j];
                row[j] = Math.min(Math.min(row[j] + 1, row[j - 1] + 1), diagonal + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1));
                diagonal = above;
            }
        }
        return row[b.length()];
    }

    /** Builds an SDK object through its engine-side (non-public) constructor. */
    private static <T> T make(Class<T> type, Object... args) {
        for (Constructor<?> constructor : type.getDeclaredConstructors()) {
            if (constructor.getParameterCount() == args.length) {
                try {
                    constructor.setAccessible(true);
                    return type.cast(constructor.newInstance(args));
                } catch (ReflectiveOperationException ex) {
                    throw new IllegalStateException(ex);
                }
            }
        }
        throw new IllegalArgumentException(type.getName());
    }

    private String graphPath(String name) {
        return dirs[2] + "/" + name + "-" + bundleName;
    }

    private synchronized boolean createGraph(String name, Object[] phraseArray, KASRWordPronunciation[] custom, int[] starts, int task, float probability) {
        try {
            if (recognizer == null || name == null || name.isEmpty()) {
                return false;
            }
            JSONArray groups = new JSONArray();
            int words = 0;
            for (int g = 0; g < starts.length; g++) {
                JSONArray group = new JSONArray();
                for (int i = starts[g]; i < (g + 1 < starts.length ? starts[g + 1] : phraseArray.length); i++) {
                    group.put(phraseArray[i]);
                    words += norm(String.valueOf(phraseArray[i])).isEmpty() ? 0 : 1;
                }
                groups.put(group);
            }
            JSONObject pronunciations = new JSONObject();
            for (KASRWordPronunciation p : custom == null ? new KASRWordPronunciation[0] : custom) {
                if (valid(p.getPronunciation(), phoneList)) {
                    pronunciations.put(norm(p.getWord()), p.getPronunciation().trim());
                } else {
                    log(4, "leaving out pronunciation " + p.getWord() + " /" + p.getPronunciation() + "/: unknown phones");
                }
            }
            if (words == 0) {
                return false;
            }
            // The graph is written as a JSON file of the phrase groups and pronunciations, where
            // the real engine compiles the phrases into a decoding graph for the bundle's acoustic
            // model. speakingTask and pronunciationProbability are stored but never read back by
            // prepare, so they change nothing in recognition here.
            Files.write(new File(graphPath(name)).toPath(), new JSONObject().put("name", name).put("bundle", bundleName).put("speakingTask", task)
                    .put("pronunciationProbability", probability).put("groups", groups).put("pronunciations", pronunciations)
                    .toString(1).getBytes(StandardCharsets.UTF_8));
            log(3, "created decoding graph " + graphPath(name));
            return true;
        } catch (IOException | JSONException ex) {
            log(4, "unable to create decoding graph " + name + ": " + ex);
            return false;
        }
    }

    /** Loads the graph file; context is the group to listen for, or -1 for all. */
    private synchronized boolean prepare(String path, int context) {
        try {
            if (recognizer == null || state >= 2 || path == null || !new File(path).isFile()) {
                return false;
            }
            JSONObject graph = new JSONObject(read(new File(path)));
            JSONArray groups = graph.getJSONArray("groups");
            if (!graph.getString("bundle").equals(bundleName) || context >= groups.length()) {
                return false;
            }
            phrases.clear();
            for (int g = Math.max(context, 0); g < (context < 0 ? groups.length() : context + 1); g++) {
                for (int i = 0; i < groups.getJSONArray(g).length(); i++) {
                    String phrase = norm(groups.getJSONArray(g).getString(i));
                    if (!phrase.isEmpty()) {
                        phrases.add(phrase);
                    }
                }
            }
            prons.clear();
            JSONObject custom = graph.getJSONObject("pronunciations");
            for (String word : iterable(custom)) {
                prons.put(word, custom.getString(word));
            }
            graphName = graph.getString("name");
            state = 1;
            return true;
        } catch (IOException | JSONException ex) {
            log(4, "unable to load decoding graph " + path + ": " + ex);
            return false;
        }
    }

    private static Iterable<String> iterable(JSONObject object) {
        return object::keys;
    }

    private synchronized boolean start() {
        if (state != 1 || !audioStackActive) {
            return false;
        }
        final String[] words = System.getProperty("keenasr.speech", "").trim().split("\\s+");
        final int wordFrames = Math.max(1, Integer.getInteger("keenasr.wordMs", 300) / 10);
        stopRequested = false;
        peakDb = FLOOR_DB;
        state = 2;
        session = new Thread(() -> listen(words[0].isEmpty() ? new String[0] : words, wordFrames), "keenasr-microphone");
        session.start();
        return true;
    }

    /** The microphone, frame by frame in real time, until VAD, the time limit or a stop ends it. */
    private void listen(String[] words, int wordFrames) {
        ZonedDateTime startTime = ZonedDateTime.now();
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        List<KASRWord> heard = new ArrayList<>();
        String partial = "", clean = "";
        int skipped = 0, silence = 0;
        boolean recording = !vadGating;
        for (int t = 0; !stopRequested; ) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException ex) {
                break;
            }
            int w = t / wordFrames - 1; // the word being said; -1 before speech
            boolean speaking = w >= 0 && w < words.length;
            // The real engine records the device microphone; here each word is a sine tone at half
            // of full scale, its pitch taken from the word's hash, with silence before and between
            // words. So while speaking, the peak level reads 20·log10(16384/32768), about -6 dB,
            // whatever the word.
            double frequency = speaking ? 150 + Math.floorMod(words[w].hashCode(), 250) : 0;
            int peak = 1;
            recording |= speaking;
            for (int n = 0; n < FRAME; n++) {
                int sample = (int) (speaking ? 16384 * Math.sin(2 * Math.PI * frequency * (t * FRAME + n) / RATE) : 0);
                peak = Math.max(peak, Math.abs(sample));
                if (recording) {
                    pcm.write(sample & 0xff);
                    pcm.write((sample >> 8) & 0xff);
                }
            }
            skipped += recording ? 0 : 1;
            t++;
            silence = speaking ? 0 : silence + 1;
            if (speaking) {
                peakDb = Math.max(peakDb, (float) (20 * Math.log10(peak / 32768.0)));
                synchronized (this) {
                    adaptedFrames += speaker != null ? 1 : 0;
                }
                if (t % wordFrames == 0) {
                    // Word times come from the frame count, not from aligning audio. With
                    // keenasr.wordMs 300 (30 frames), the first word ends at t = 60, so it starts
                    // at (60 - 30 - 0)/100 = 0.30 s without gating, or at (60 - 30 - 30)/100 = 0 s
                    // with gating, because the 30 silent frames were skipped.
                    heard.add(decode(words[w], (t - wordFrames - skipped) / 100f, wordFrames / 100f));
                    KASRResult result = result(heard);
                    clean = result.getCleanText();
                    if (!result.getText().equals(partial)) {
                        partial = result.getText();
                        log(2, "partial: " + partial);
                        ReflectionHelpers.callInstanceMethod(recognizer, "onPartialResult", ClassParameter.from(KASRResult.class, result));
                    }
                }
            }
            boolean noSpeechYet = heard.isEmpty() && !speaking;
            float endSilence = phrases.contains(clean) ? vad[1] : vad[2]; // a whole phrase: good match
            if (noSpeechYet && t >= vad[0] * 100 || !noSpeechYet && silence > 0 && silence >= endSilence * 100 || t >= vad[3] * 100) {
                break;
            }
        }
        finish(startTime, heard, pcm.toByteArray());
    }

    private KASRWord decode(String said, float start, float duration) {
        String spoken = norm(said), best = null;
        int bestDistance = Integer.MAX_VALUE;
        for (String phrase : phrases) {
            for (String word : phrase.split(" ")) {
                int d = distance(spoken, word);
                if (d < bestDistance) {
                    best = word;
                    bestDistance = d;
                }
            }
        }
        if (best == null || spoken.isEmpty() || bestDistance * 3 > best.length()) {
            return make(KASRWord.class, "<SPOKEN_NOISE>", 0f, start, duration, new KASRPhone[0]);
        }
        String[] expected = phonesOf(best, true), got = phonesOf(spoken, false);
        KASRPhone[] phones = new KASRPhone[expected.length];
        float phoneDuration = duration / Math.max(1, expected.length);
        for (int k = 0; k < expected.length; k++) {
            // Each phone scores 1 when the phone at the same place in the said word's lexicon
            // phones matches, and 0 otherwise. The real engine gives graded scores measured from
            // the audio.
            phones[k] = make(KASRPhone.class, expected[k], start + k * phoneDuration, phoneDuration,
                    k < got.length && got[k].equals(expected[k]) ? 1f : 0f);
        }
        // Word confidence here is 1 minus the letters differing over the longer word's length:
        // "cap" said for the phrase word "cat" gives 1 - 1/3 ≈ 0.67. The real engine's confidence
        // comes from decoding the audio.
        return make(KASRWord.class, best, 1f - (float) bestDistance / Math.max(best.length(), spoken.length()), start, duration, phones);
    }

    private static KASRResult result(List<KASRWord> words) {
        float sum = 0;
        for (KASRWord word : words) {
            sum += word.getConfidence();
        }
        return make(KASRResult.class, words.toArray(new KASRWord[0]), words.isEmpty() ? 0f : sum / words.size());
    }

    private void finish(ZonedDateTime startTime, List<KASRWord> heard, byte[] pcm) {
        KASRResult result = result(heard);
        KASRResponse response;
        synchronized (this) {
            state = 3;
            String id = UUID.randomUUID().toString();
            String start = startTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss xx"));
            float duration = pcm.length / 2f / RATE;
            String json;
            try {
                json = new JSONObject().put("responseId", id).put("startTime", start).put("decodingGraphName", graphName)
                        .put("asrBundleName", bundleName).put("sdkVersion", KASRRecognizer.version()).put("appBundleId", packageName)
                        .put("device", device).put("echoCancellation", echoCancellation).put("sampleRate", RATE)
                        .put("duration", duration).put("result", new JSONObject(result.toJSON())).toString();
            } catch (JSONException ex) {
                throw new IllegalStateException(ex);
            }
            long handle = nextHandle++;
            recordings.put(handle, new Object[] {id, json, pcm});
            response = make(KASRResponse.class, start, id, graphName, bundleName, KASRRecognizer.version(), packageName, json,
                    id + ".wav", id + ".json", result, (float) RATE, duration, null, echoCancellation, handle);
            log(3, "final: " + result);
            state = 1;
        }
        ReflectionHelpers.callInstanceMethod(recognizer, "onFinalResponse", ClassParameter.from(KASRResponse.class, response));
    }

    private boolean stop() {
        Thread listening;
        synchronized (this) {
            if (state != 2) {
                return false;
            }
            stopRequested = true;
            listening = session;
        }
        try {
            if (listening != Thread.currentThread()) {
                listening.join();
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
        return true;
    }

    private synchronized boolean saveRecording(long handle, String dir, boolean audio) {
        Object[] recording = recordings.get(handle);
        if (recording == null || dir == null) {
            return false;
        }
        try {
            if (audio) {
                byte[] pcm = (byte[]) recording[2];
                ByteBuffer wav = ByteBuffer.allocate(44 + pcm.length).order(ByteOrder.LITTLE_ENDIAN); // 16-bit PCM mono
                wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + pcm.length).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                        .putInt(16).putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE * 2).putShort((short) 2)
                        .putShort((short) 16).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(pcm.length).put(pcm);
                Files.write(new File(dir, recording[0] + ".wav").toPath(), wav.array());
            } else {
                Files.write(new File(dir, recording[0] + ".json").toPath(), ((String) recording[1]).getBytes(StandardCharsets.UTF_8));
            }
            return true;
        } catch (IOException ex) {
            log(4, "unable to save " + recording[0] + ": " + ex);
            return false;
        }
    }

    /** Moves the queued files to the upload folder unless the uploader is paused or missing. */
    private synchronized void pumpUploads() {
        if (uploadDir != null && !uploadPaused) {
            for (File file : uploadQueue) {
                if (!file.renameTo(new File(uploadDir, file.getName()))) {
                    log(4, "unable to upload " + file);
                }
            }
            uploadQueue.clear();
        }
    }

    private synchronized File profile(String name, int n) {
        return new File(dirs[1], name + "-" + n);
    }

    private synchronized int lastProfile(String name) {
        int last = 0;
        String[] files = dirs[1] == null ? null : new File(dirs[1]).list();
        for (String file : files == null ? new String[0] : files) {
            if (file.startsWith(name + "-") && file.substring(name.length() + 1).matches("\\d+")) {
                last = Math.max(last, Integer.parseInt(file.substring(name.length() + 1)));
            }
        }
        return last;
    }

    private static boolean folder(String path) {
        return new File(path).mkdirs() || new File(path).isDirectory();
    }

    @Implements(value = KASRRecognizer.class, isInAndroidSdk = false)
    public static class Recognizer {
        @Implementation
        protected static void jniSetLogLevel(int level) { e.logLevel = level; }

        @Implementation
        protected static boolean jniSetTempDirPath(String path) { return folder(path); }

        @Implementation
        protected static void jniSetDeviceInfo(String name, String osVersion) { e.device = name + " (API " + osVersion + ")"; }

        @Implementation
        protected static void jniSetPackageName(String packageName) { e.packageName = packageName; }

        @Implementation
        protected static boolean jniSetDirectory(int type, String path) {
            if (type < 0 || type > 3 || !folder(path)) {
                return false;
            }
            e.dirs[type] = path;
            return true;
        }

        /** The bundle is a readable folder with phones.txt and lexicon.txt. */
        @Implementation
        protected static boolean jniInitialize(String path, boolean verify) {
            synchronized (e) {
                try {
                    for (String line : read(new File(path, "lexicon.txt")).split("\n")) {
                        String[] entry = line.trim().split("\\s+", 2);
                        if (entry.length == 2) {
                            e.lexicon.put(entry[0], entry[1]);
                        }
                    }
                } catch (IOException ex) {
                    e.log(4, "not a readable ASR bundle: " + path);
                    return false;
                }
                e.phoneList = readPhones(path);
                e.bundleName = new File(path).getName();
                e.audioStackActive = true;
                return !e.phoneList.isEmpty();
            }
        }

        @Implementation
        protected static void jniRegisterCallback(Object recognizer) { e.recognizer = (KASRRecognizer) recognizer; }

        @Implementation
        protected static boolean jniTeardown() {
            e.stop();
            e = new Engine();
            return true;
        }

        @Implementation
        protected static String jniGetSpeakerProfilesDir() { return e.dirs[1]; }

        @Implementation
        protected static String jniGetDecodingGraphName() { return e.graphName; }

        @Implementation
        protected static int jniGetRecognizerState() { return e.state; }

        /** The loudest 10 ms of the current (or last) listening, in dB of full scale. */
        @Implementation
        protected static float jniGetInputPeakLevel() { return e.peakDb; }

        @Implementation
        protected static boolean jniActivateAudioStack() {
            e.audioStackActive = true;
            return true;
        }

        /** Fails while the microphone is in use; listening needs an active stack. */
        @Implementation
        protected static boolean jniDeactivateAudioStack() {
            synchronized (e) {
                if (e.state >= 2) {
                    return false;
                }
                e.audioStackActive = false;
                return true;
            }
        }

        @Implementation
        protected static boolean jniPerformEchoCancellation(boolean shouldPerform) {
            // The flag is only recorded in the response JSON and nothing is removed from the
            // synthetic signal, unlike the real engine, which cancels the device's own playback
            // from the microphone input.
            e.echoCancellation = shouldPerform;
            return true;
        }

        /** With gating, the silence before speech is not recorded. */
        @Implementation
        protected static boolean jniSetVADGating(boolean onOff) {
            e.vadGating = onOff;
            return true;
        }

        @Implementation
        protected static void jniSetVADParameter(int which, float value) { e.vad[which] = value; }

        @Implementation
        protected static boolean jniPrepareForListening(String path, boolean damping) { return e.prepare(path, -1); }

        @Implementation
        protected static boolean jniPrepareForListeningWithContextualGraphAtPath(String path, int contextId, boolean damping) {
            return contextId >= 0 && e.prepare(path, contextId);
        }

        @Implementation
        protected static boolean jniPrepareForListeningWithContextualGraphWithName(String name, int contextId, boolean damping) {
            return e.prepare(e.graphPath(name), contextId);
        }

        @Implementation
        protected static boolean jniStartListening() { return e.start(); }

        @Implementation
        protected static boolean jniStopListening() { return e.stop(); }

        /** Adapts from the speaker's last saved profile, if any. */
        @Implementation
        protected static void jniAdaptToSpeakerWithName(String name) {
            synchronized (e) {
                e.speaker = name;
                e.adaptedFrames = 0;
                try {
                    int last = e.lastProfile(name);
                    if (last > 0) {
                        // Adaptation here only counts speech frames, restored from the digits in
                        // the profile file, and the count never changes decode. The real engine
                        // adapts its acoustic model to the speaker.
                        e.adaptedFrames = Integer.parseInt(read(e.profile(name, last)).replaceAll("\\D", ""));
                    }
                } catch (IOException | NumberFormatException ex) {
                    e.log(4, "unable to read the profile of " + name + ": " + ex);
                }
            }
        }

        @Implementation
        protected static void jniResetSpeakerAdaptation() {
            synchronized (e) {
                e.speaker = null;
                e.adaptedFrames = 0;
            }
        }

        /** Writes <speaker>-<n> (n one past the speaker's last profile) holding the speech frames adapted to. */
        @Implementation
        protected static void jniSaveSpeakerAdaptation() {
            synchronized (e) {
                try {
                    if (e.speaker != null && e.dirs[1] != null) {
                        Files.write(e.profile(e.speaker, e.lastProfile(e.speaker) + 1).toPath(), ("speechFrames=" + e.adaptedFrames).getBytes(StandardCharsets.UTF_8));
                    }
                } catch (IOException ex) {
                    e.log(4, "unable to save the profile of " + e.speaker + ": " + ex);
                }
            }
        }
    }

    @Implements(value = KASRDecodingGraph.class, isInAndroidSdk = false)
    public static class DecodingGraph {
        @Implementation
        protected static boolean jniCreateDecodingGraph(String name, String[] phrases, KASRWordPronunciation[] custom, int task, float probability) {
            return phrases != null && e.createGraph(name, phrases, custom, new int[] {0}, task, probability);
        }

        /** groupStarts holds the index in phrases where each group starts. */
        @Implementation
        protected static boolean jniCreateContextualDecodingGraph(String name, Object[] phrases, KASRWordPronunciation[] custom, int[] groupStarts, int task, float probability) {
            return e.createGraph(name, phrases, custom, groupStarts, task, probability);
        }

        @Implementation
        protected static boolean jniDecodingGraphWithNameExists(String name) { return e.bundleName != null && new File(e.graphPath(name)).isFile(); }

        @Implementation
        protected static boolean jniDecodingGraphExistsAtPath(String path) { return new File(path).isFile(); }

        @Implementation
        protected static boolean jniValidatePronunciation(String pronunciation, String bundlePath) { return valid(pronunciation, readPhones(bundlePath)); }
    }

    @Implements(value = KASRWordPronunciation.class, isInAndroidSdk = false)
    public static class WordPronunciation {
        private String word;
        private String pronunciation;

        @Implementation
        protected long jniCreate(String word, String tag, String pronunciation) {
            if (word == null || word.isEmpty() || pronunciation == null) {
                return 0;
            }
            this.word = word;
            this.pronunciation = pronunciation;
            return System.identityHashCode(this) | 1L;
        }

        @Implementation
        protected String jniGetWord(long handle) { return word; }

        @Implementation
        protected String jniGetPronunciation(long handle) { return pronunciation; }
    }

    @Implements(value = KASRResponse.class, isInAndroidSdk = false)
    public static class Response {
        @Implementation
        protected static boolean jniSaveAudio(String dir, long handle) { return e.saveRecording(handle, dir, true); }

        @Implementation
        protected static boolean jniSaveJson(String dir, long handle) { return e.saveRecording(handle, dir, false); }

        /** Saves both files in the recordings folder and queues them for the uploader. */
        @Implementation
        protected static boolean jniQueueForUpload(long handle) {
            synchronized (e) {
                Object[] recording = e.recordings.get(handle);
                if (recording == null || !e.saveRecording(handle, e.dirs[0], true) || !e.saveRecording(handle, e.dirs[0], false)) {
                    return false;
                }
                e.uploadQueue.add(new File(e.dirs[0], recording[0] + ".wav"));
                e.uploadQueue.add(new File(e.dirs[0], recording[0] + ".json"));
                e.pumpUploads();
                return true;
            }
        }

        @Implementation
        protected static void jniDeleteResponse(long handle) {
            synchronized (e) {
                e.recordings.remove(handle);
            }
        }
    }

    /** The uploader sends to a folder (a path or file:// URL); no server is reachable here. */
    @Implements(value = KASRUploader.class, isInAndroidSdk = false)
    public static class Uploader {
        @Implementation
        protected static boolean jniCreateDataUploader(String url) {
            synchronized (e) {
                String path = url == null ? "" : url.replaceFirst("^file://", "");
                // An http or https address fails the leading-slash check and makes this return
                // false, whereas the real uploader takes a server URL to send to.
                if (e.uploadDir != null || !path.startsWith("/") || !folder(path)) {
                    return false;
                }
                e.uploadDir = new File(path);
                e.uploadPaused = false;
                e.pumpUploads();
                return true;
            }
        }

        @Implementation
        protected static boolean jniPauseUploader() {
            synchronized (e) {
                if (e.uploadDir == null || e.uploadPaused) {
                    return false;
                }
                e.uploadPaused = true;
                return true;
            }
        }

        @Implementation
        protected static boolean jniResumeUploader() {
            synchronized (e) {
                if (e.uploadDir == null || !e.uploadPaused) {
                    return false;
                }
                e.uploadPaused = false;
                e.pumpUploads();
                return true;
            }
        }

        @Implementation
        protected static boolean jniStopUploader() {
            synchronized (e) {
                File was = e.uploadDir;
                e.uploadDir = null;
                return was != null;
            }
        }
    }
}
