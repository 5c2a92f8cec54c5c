/*
 * Fixed record of one word: its text, its confidence, its start and length in seconds, and the
 * KASRPhone array that splits it into phones; KASRResult keeps these in order and walks their
 * phones to build JSON.
 */
package com.zenvovio.keenasr;

/**
 * One recognized word, with its confidence, its time in the audio and its phones.
 */
public class KASRWord {
    private final String text;
    private final float confidence;
    private final float startTime;
    private final float duration;
    private final KASRPhone[] phones;

    protected KASRWord(String text, float confidence, float startTime, float duration, KASRPhone[] phones) {
        this.text = text;
        this.confidence = confidence;
        this.startTime = startTime;
        this.duration = duration;
        // The phones array is kept by reference, and getPhones returns that same array.
        this.phones = phones;
    }

    public String getText() { return text; }

    public float getConfidence() { return confidence; }

    /** Start time in seconds from the start of the audio. */
    public float getStartTime() { return startTime; }

    /** Duration in seconds. */
    public float getDuration() { return duration; }

    public KASRPhone[] getPhones() { return phones; }
}
