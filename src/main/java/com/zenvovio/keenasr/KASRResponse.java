package com.zenvovio.keenasr;

import android.util.Log;

import java.io.File;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

/**
 *  Represents results of one dialog interaction.
 */
public class KASRResponse {

    private static String LOG_TAG = "KeenASR.KASRResponse";

    private KASRAudioQualityResult audioQualityResult;
    private KASRResult result;

    /**
     * Handle to the native response object. The save and upload calls pass it to native code, and
     * finalize() frees it and then sets it to 0.
     */
    private long coreResponsePtr;

    private String json;
    private boolean echoCancellation;
    private DateTimeFormatter formatter;
    private ZonedDateTime startTime;
    private String responseId;
    private String decodingGraphName;
    private String asrBundleName;
    private String sdkVersion;
    private String appBundleId;
    private float sampleRate;
    private float duration;
    private String audioFilename;
    private String jsonFilename;

    protected KASRResponse(String _startTime, String _responseId, String _decodingGraphName,
                           String _asrBundleName, String _sdkVersion, String _appBundleId,
                           String _json, String _audioFilename, String _jsonFileName,
                           KASRResult _result, float _sampleRate, float _duration,
                           KASRAudioQualityResult _audioQualityResult, boolean _echoCancellation,
                           long _coreResponsePtr) {
        // The expected form is yyyy-MM-dd HH:mm:ss followed by an offset such as +0100. The "xx"
        // pattern means hours and minutes with no colon, so "+01:00" fails to parse.
        formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss xx");

        // An unparseable start time is logged and stored as null instead of failing construction.
        // getStartTime() then returns null.
        try {
            startTime = ZonedDateTime.parse(_startTime, formatter);
        } catch (DateTimeParseException e) {
            Log.e(LOG_TAG, "Unable to parse date/time from core response " + _startTime);
            startTime = null;
        }
        responseId = _responseId;
        decodingGraphName = _decodingGraphName;
        asrBundleName = _asrBundleName;
        sdkVersion = _sdkVersion;
        appBundleId = _appBundleId;
        json = _json;
        audioFilename = _audioFilename;
        jsonFilename = _jsonFileName;
        echoCancellation = _echoCancellation;
        sampleRate = _sampleRate;
        duration = _duration;
        result = _result;
        audioQualityResult = _audioQualityResult;
        coreResponsePtr = _coreResponsePtr;
    }

    private static native boolean jniSaveAudio(String filename, long coreResponsePtr);
    private static native boolean jniSaveJson(String filename, long coreResponsePtr);
    private static native boolean jniQueueForUpload(long coreResponsePtr);
    private static native void jniDeleteResponse(long coreResponsePtr);

    /**
     * Getter method for top hypothesis for the end-to-end speech interaction
     * @return top KASRResult object
     */
    public final KASRResult getAsrResult() {
        return result;
    }

    /**
     * Getter method for an object containing information about audio quality.
     * @return an object describing audio quality.
     */
    public final KASRAudioQualityResult getAudioQualityResult() {
        return audioQualityResult;
    }

    /**
     * Getter method for final response in JSON format
     * @return string with JSON final response
     */
    public final String getJson() {
        return json;
    }

    /**
     * Getter method for echo cancellation setting for the end-to-end audio interaction
     * @return boolean flag indicating whether ASR used echo cancellation or not
     */
    public final boolean getEchoCancellation() {
        return echoCancellation;
    }

    /**
     * Getter method for start time of this response
     * @return start time of the response, or null if it could not be parsed
     */
    public final ZonedDateTime getStartTime() {
        return startTime;
    }

    /**
     * Getter method for unique KeenASR response ID
     * @return string containing response ID
     */
    public final String getResponseId() {
        return responseId;
    }

    /**
     * Getter method for name of the decoding graphs used by ASR for this response
     * @return proprietary name of the active decoding graph settings for this end-to-end interaction
     */
    public final String getDecodingGraphName() {
        return decodingGraphName;
    }

    /**
     * Getter method for name of the proprietary ASR bundles used by ASR for this response
     * @return proprietary name of the active ASR bundle for this end-to-end interaction
     */
    public final String getAsrBundleName() {
        return asrBundleName;
    }

    /**
     * Getter method for version of KeenASR running when response was created
     * @return String version
     */
    public final String getSdkVersion() {
        return sdkVersion;
    }

    /**
     * Getter method for application id of the app running during response
     * @return String app id
     */
    public final String getAppBundleId() {
        return appBundleId;
    }

    /**
     * Getter method for sample rate
     * @return float sample rate
     */
    public final float getSampleRate() {
        return sampleRate;
    }

    /**
     * Getter method for duration of the audio input for this end-to-end interaction
     * @return duration of audio input for this end-to-end interaction
     */
    public final float getDuration() {
        return duration;
    }

    /**
     * Getter method for audio filename for this end-to-end interaction
     * @return filename
     */
    public final String getAudioFilename() {
        return audioFilename;
    }

    /**
     * Getter method for JSON filename for this end-to-end interaction
     * @return filename
     */
    public final String getJsonFilename() {
        return jsonFilename;
    }

    /**
     * Save audio file corresponding to the current KASRResponse to the specified directory.
     * Directory can be a public location (e.g. somewhere in Downloads) or private location
     * (e.g. somewhere inside app's private storage)
     * @param directory directory where file should be saved to
     * @return boolean value indicating success or failure of file save operation
     */
    public final Boolean saveAudio(File directory) {
        // Both checks run before native code is called, so a missing directory or a read-only one
        // returns false with a warning.
        if (!directory.isDirectory()) {
            Log.w(LOG_TAG, "Unable to save audio file. File object does not point to the directory.");
            return false;
        }
        if (!directory.canWrite()) {
            Log.w(LOG_TAG, "Unable to save audio file. File object points to the directory that's not writeable.");
            return false;
        }
        // The boolean from native code is boxed, so the Boolean returned is never null.
        return jniSaveAudio(directory.getAbsolutePath(), coreResponsePtr);
    }

    /**
     * Save JSON file corresponding to this KASRResponse to the specified directory.
     * Directory can be a public location (e.g. somewhere in Downloads) or private location
     * (e.g. somewhere inside app's private storage)
     * @param directory directory where file should be saved to
     * @return boolean value indicating success or failure of file save operation
     */
    public final Boolean saveJson(File directory) {
        // Same precondition as saveAudio: an existing directory that can be written to.
        if (!directory.isDirectory()) {
            Log.w(LOG_TAG, "Unable to save JSON file. File object does not point to the directory.");
            return false;
        }
        if (!directory.canWrite()) {
            Log.w(LOG_TAG, "Unable to save JSON file. File object points to the directory that's not writeable.");
            return false;
        }
        return jniSaveJson(directory.getAbsolutePath(), coreResponsePtr);
    }

    /**
     * Place saved files into a list that will be uploaded by the KASRUploader.
     * @return boolean value indicating success or failure of enqueueing for upload
     */
    public final Boolean queueForUpload() {
        // No Java-side checks. The result depends only on native code.
        return jniQueueForUpload(coreResponsePtr);
    }

    /**
     * destructor is to delete the coreResponsePtr
     * @throws Throwable
     */
    @Override
    protected void finalize() throws Throwable {
        // The JVM runs finalize() at most once per object. The finally block zeroes the handle
        // even if the native delete throws.
        try {
            jniDeleteResponse(coreResponsePtr);
        } finally {
            coreResponsePtr = 0;
            super.finalize();
        }
    }
}
