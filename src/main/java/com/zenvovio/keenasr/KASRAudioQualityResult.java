package com.zenvovio.keenasr;

/**
 * An object that holds audio signal quality summary measures from this recording session.
 */

public class KASRAudioQualityResult {
    // Estimated speech-signal SNR.
    private double snrValue;
    // Estimated mean RMS value for speech frames
    private double meanSpeechRmsValue;
    // Estimated mean RMS value for non-speech frames
    private double meanNonSpeechRmsValue;
    // Estimated peak RMS value for any speech frame
    private double peakSpeechRmsValue;
    // Flag indicating an RMS warning in the initial segment
    private boolean initialSegmentRmsWarning;
    // Number of clipped samples
    private long clippedSampleCount;
    // Per-frame RMS values
    private double[] frameRmsValues;
    // JSON object with all the same audio quality stats.
    private String json;

    /**
     * No-argument constructor leaves every field at its default: zero measures, no warning, and
     * null for both the frame array and the JSON string.
     */
    @SuppressWarnings("unused")
    private KASRAudioQualityResult() {
    }

    @SuppressWarnings("unused")
    protected KASRAudioQualityResult(double[] frameRmsValues,
                                     long clippedSampleCount,
                                     double snrValue,
                                     double meanSpeechRmsValue,
                                     double meanNonSpeechRmsValue,
                                     double peakSpeechRmsValue,
                                     boolean haveInitialSegmentRmsWarning,
                                     String json) {
        // The array is stored as passed, not copied, so later writes by the creator or by any
        // caller of getFrameRMSValues show up in this result.
        this.frameRmsValues = frameRmsValues;
        this.clippedSampleCount = clippedSampleCount;
        this.snrValue = snrValue;
        this.meanSpeechRmsValue = meanSpeechRmsValue;
        this.meanNonSpeechRmsValue = meanNonSpeechRmsValue;
        this.peakSpeechRmsValue = peakSpeechRmsValue;
        this.initialSegmentRmsWarning = haveInitialSegmentRmsWarning;
        this.json = json;
    }

    /**
     * @brief Get reference to a frame RMS level array
     * @return RMS values per frame
     */
    public double[] getFrameRMSValues() {
        // Returns the stored array itself; modifying it changes what every later caller sees.
        return frameRmsValues;
    }

    /**
     * @brief Get the total count of clipped samples
     * @return clipped samples count
     */
    public long getClippedSampleCount() {
        return clippedSampleCount;
    }

    /**
     * @brief Get estimated signal-to-noise ratio, in dB
     * @return SNR value
     */
    public double getSnrValue() {
        return snrValue;
    }

    /**
     * @brief Get mean RMS level, in dB, of speech frames
     * @return Speech mean RMS level
     */
    public double getMeanSpeechRmsValue() {
        return meanSpeechRmsValue;
    }

    /**
     * @brief Get estimated mean RMS level, in dB, of non-speech frames
     * @return non-speech mean RMS level
     */
    public double getMeanNonSpeechRmsValue() {
        return meanNonSpeechRmsValue;
    }

    /**
     * @brief Get estimated peak speech RMS level, in dB
     * @return peak speech RMS level
     */
    public double getPeakSpeechRmsValue() {
        return peakSpeechRmsValue;
    }

    /**
     * @brief Get flag indicating an RMS warning in the initial segment.
     * @return True if RMS warning was triggered during the initial segment.
     */
    public boolean getInitialSegmentRMSWarning() {
        return initialSegmentRmsWarning;
    }


    /**
     * @brief Get audio quality statistics as a JSON object
     * @return JSON object
     */
    public String toJSON() {
        // Returned exactly as given to the constructor; null when this object came from the
        // no-argument constructor or null was passed in.
        return this.json;
    }

    @Override
    public String toString() {
        // Frame RMS values and the JSON are left out. "dB" is appended right after each number,
        // e.g. "Estimated SNR: 12.5dB. Peak speech RMS: -20.0dB. ..."
        StringBuilder audioQualityStringBuilder = new StringBuilder();
        audioQualityStringBuilder.append("Estimated SNR: ");
        audioQualityStringBuilder.append(snrValue);
        audioQualityStringBuilder.append("dB. Peak speech RMS: ");
        audioQualityStringBuilder.append(peakSpeechRmsValue);
        audioQualityStringBuilder.append("dB. Mean speech RMS: ");
        audioQualityStringBuilder.append(meanSpeechRmsValue);
        audioQualityStringBuilder.append("dB. Mean non-speech RMS: ");
        audioQualityStringBuilder.append(meanNonSpeechRmsValue);
        audioQualityStringBuilder.append("dB. Clipped sample count: ");
        audioQualityStringBuilder.append(clippedSampleCount);
        audioQualityStringBuilder.append(". Initial segment RMS warning ");
        audioQualityStringBuilder.append(initialSegmentRmsWarning);
        return audioQualityStringBuilder.toString();
    }

}
