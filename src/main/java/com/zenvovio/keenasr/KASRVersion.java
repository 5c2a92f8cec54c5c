package com.zenvovio.keenasr;

/**
 * KASRVersion provides the version identifier of KeenASR Java SDK.
 */
class KASRVersion {
    /**
     * Returns version of KeenASR Java SDK.
     * @return version as semantic version string followed by git commit hash.
     */
    public static String getVersion() {
        // Returned unchanged by KASRRecognizer.version() and logged during initialization.
        return "v2.1.2(177d28238ca99ac89f5371bafbccc4be42ba1d7d)";
    }
}
