/*
 * Callback pair for a recognizer: KASRResult hypotheses while it listens, then one KASRResponse at
 * the end, each passed along with the recognizer.
 */
package com.zenvovio.keenasr;

/**
 * Receives the recognizer's partial results while it listens and its final response at the end.
 */
public interface KASRRecognizerListener {
    void onPartialResult(KASRRecognizer recognizer, KASRResult result);

    void onFinalResponse(KASRRecognizer recognizer, KASRResponse response);
}
