/*
 * Holds a hypothesis as an ordered KASRWord array plus a confidence, and derives three views from
 * it: the spoken text, a cleaned text without engine tokens, and a JSON dump that nests each
 * word's phones. getCleanText builds on getText, and toJSON calls both, so the three views always
 * agree.
 */
package com.zenvovio.keenasr;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A recognition hypothesis: the words heard, in order, and the engine's confidence in them.
 */
public class KASRResult {
    private final KASRWord[] words;
    private final float confidence;

    protected KASRResult(KASRWord[] words, float confidence) {
        this.words = words;
        this.confidence = confidence;
    }

    /** The words' texts joined by spaces, engine tokens such as <SPOKEN_NOISE> included. */
    public String getText() {
        StringBuilder text = new StringBuilder();
        for (KASRWord word : words) {
            // A space goes before every word except the first; e.g. words "hello" and "world" give
            // "hello world", and an empty array gives an empty string.
            text.append(text.length() > 0 ? " " : "").append(word.getText());
        }
        return text.toString();
    }

    /** The text without the engine's tokens in angle brackets, e.g. "<SPOKEN_NOISE> hello" gives "hello". */
    public String getCleanText() {
        // Tokens are replaced by a space rather than removed, so "a<X>b" still splits into "a b";
        // trimming and collapsing runs of whitespace then close the gaps the tokens leave.
        return getText().replaceAll("<[^>]*>", " ").trim().replaceAll("\\s+", " ");
    }

    public float getConfidence() { return confidence; }

    /** True when nothing was recognized. */
    public boolean isEmpty() { return words.length == 0; }

    public KASRWord[] getWords() { return words; }

    /** Text, clean text, confidence and the words with their phones, as a JSON object. */
    public String toJSON() {
        try {
            JSONArray jsonWords = new JSONArray();
            for (KASRWord word : words) {
                JSONArray jsonPhones = new JSONArray();
                for (KASRPhone phone : word.getPhones()) {
                    jsonPhones.put(new JSONObject().put("text", phone.getText()).put("startTime", phone.getStartTime())
                            .put("duration", phone.getDuration()).put("pronunciationScore", phone.getPronunciationScore()));
                }
                jsonWords.put(new JSONObject().put("text", word.getText()).put("confidence", word.getConfidence())
                        .put("startTime", word.getStartTime()).put("duration", word.getDuration()).put("phones", jsonPhones));
            }
            return new JSONObject().put("text", getText()).put("cleanText", getCleanText())
                    .put("confidence", confidence).put("words", jsonWords).toString();
        } catch (JSONException e) {
            // JSONException is checked, so it is rethrown unchecked; the keys are non-null
            // literals, so only a value JSONObject refuses, such as a NaN or infinite float, can
            // reach this.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return getText() + " (confidence " + confidence + ")";
    }
}
