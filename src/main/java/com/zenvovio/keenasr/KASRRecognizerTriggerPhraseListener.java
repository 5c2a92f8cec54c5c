/*
 * Single-callback interface that passes the recognizer which heard the phrase.
 */
package com.zenvovio.keenasr;

/**
 * Receives a callback when the recognizer hears the trigger phrase.
 */
public interface KASRRecognizerTriggerPhraseListener {
    void onTriggerPhrase(KASRRecognizer recognizer);
}
