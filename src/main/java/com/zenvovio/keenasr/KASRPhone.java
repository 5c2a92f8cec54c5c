/*
 * Holds one phone's text, timing and pronunciation score as fixed values; KASRWord carries an
 * array of these, and KASRResult.toJSON reads them through the getters into each word's phones
 * array.
 */
package com.zenvovio.keenasr;

/**
 * One phone of a recognized word, with its time in the audio and how well it was pronounced.
 */
public class KASRPhone {
    private final String text;
    private final float startTime;
    private final float duration;
    private final float pronunciationScore;

    /**
     * Protected, so instances come from this package; the values are stored as given, with no
     * range check on the score or the times.
     */
    protected KASRPhone(String text, float startTime, float duration, float pronunciationScore) {
        this.text = text;
        this.startTime = startTime;
        this.duration = duration;
        this.pronunciationScore = pronunciationScore;
    }

    public String getText() { return text; }

    /** Start time in seconds from the start of the audio. */
    public float getStartTime() { return startTime; }

    /** Duration in seconds. */
    public float getDuration() { return duration; }

    /** Score from 0 (not the expected phone) to 1 (the expected phone). */
    public float getPronunciationScore() { return pronunciationScore; }
}
