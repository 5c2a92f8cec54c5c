package com.zenvovio.keenasr;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * In app background uploading of data produced by KeenASR SDK
 */
public class KASRUploader {

    private static String TAG = "KeenASR.KASRUploader";

    private static native boolean jniCreateDataUploader(String url);
    private static native boolean jniPauseUploader();
    private static native boolean jniResumeUploader();
    private static native boolean jniStopUploader();

    /**
     * Creates background uploader.
     * \note Uploader needs to have android.permission.INTERNET and
     * android.permission.ACCESS_NETWORK_STATE permissions since it accesses the network to perform
     * uploads.
     * @param url URL to which background uploader will send the data.
     * @return boolean indicating whether operation was successful or not
     */
    public static boolean createDataUploader(KASRRecognizer recognizer, String url) {
        // recognizer must be non-null, since its app context is read first. Missing permissions
        // only log a warning: the uploader is still created and the native result is returned.
        if (!hasNetworkPermissions(recognizer.getAppContext())) {
            Log.w(TAG, "INTERNET and/or ACCESS_NETWORK_STATE " +
                  "permissions are not granted. KASRUploader will NOT work.");
        }
        return jniCreateDataUploader(url);
    }

    /**
     * Pauses background uploader.
     * After this call, uploader will stop uploading data to the server until it is resumed.
     * @return boolean indicating whether operation was successful or not
     */
    public static boolean pause() { return jniPauseUploader(); }

    /**
     * Resumes paused uploader.
     * @return boolean indicating whether operation was successful or not
     */
    public static boolean resume() { return jniResumeUploader(); }

    /**
     * Stops background uploader.
     * @return boolean indicating whether operation was successful or not
     */
    public static boolean stop() {
        return jniStopUploader();
    }

    /**
     * Returns true only when both INTERNET and ACCESS_NETWORK_STATE are granted to this package.
     * This checks permissions, not whether a network is currently reachable.
     */
    public static boolean hasNetworkPermissions(Context context) {
        PackageManager pkgManager = context.getPackageManager();
        String pkgName = context.getPackageName();
        int internetStatus = pkgManager.checkPermission(Manifest.permission.INTERNET, pkgName);
        int networkStateStatus =
            pkgManager.checkPermission(Manifest.permission.ACCESS_NETWORK_STATE, pkgName);
        return internetStatus == PackageManager.PERMISSION_GRANTED &&
               networkStateStatus == PackageManager.PERMISSION_GRANTED;
    }
}
