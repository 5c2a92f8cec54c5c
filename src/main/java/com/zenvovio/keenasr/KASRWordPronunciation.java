package com.zenvovio.keenasr;

/**
 * An object that represents pronunciation of a single word.
 */
public class KASRWordPronunciation {
    // constructs the native implementation of a word pronunciation; returns 0 on failure
    private native long jniCreate(String word, String tag, String pronunciation);
    private native String jniGetPronunciation(long ptr);
    private native String jniGetTag(long ptr);
    private native String jniGetWord(long ptr);
    private native boolean jniIsValid(long ptr);
    private static native void jniDelete(long ptr);

    // private  members
    private final long coreWordPronunciationPtr;

    /**
     * Constructor that creates WordPronunciation object
     * @param word the word of the pronunciation
     * @param pronunciation a space separated list of phonemes
     */
    public KASRWordPronunciation(String word, String pronunciation)
    {
        // Uses an empty tag, which makes the pronunciation impossible to delete.
        this(word, pronunciation, "");
    }

    /**
     * Constructor that creates WordPronunciation object
     * @param word the word of the pronunciation
     * @param pronunciation a space separated list of phonemes
     * @param tag a tag to be associated with this pronunciation.
     *            Pronunciations with empty tags cannot be deleted
     */
    public KASRWordPronunciation(String word, String pronunciation, String tag)
    {
        // The native argument order is word, tag, pronunciation, which differs from this
        // constructor's word, pronunciation, tag order.
        coreWordPronunciationPtr = jniCreate(word, tag, pronunciation);
        if (coreWordPronunciationPtr == 0) {
            throw new RuntimeException("could not initialize native WordPronunciation implementation.");
        }
    }

    /**
     * Indicates, whether the list of phonemes of this word pronunciation are valid in the current keenasr speech bundle context
     * @return flag indicating whether this word pronunciation is valid
     */
    public boolean isValid() { return jniIsValid(coreWordPronunciationPtr); }

    /**
     * Getter method for the word of the pronunciation
     * @return word of the pronunciation
     */
    public final String getWord() { return jniGetWord(coreWordPronunciationPtr); }

    /**
     * Getter method for the pronunciation as a space separated list of phonemes
     * @return the pronunciation
     */
    public final String getPronunciation() { return jniGetPronunciation(coreWordPronunciationPtr); }

    /**
     * Getter method for the associated tag string.
     * \note Pronunciations with empty tags cannot be deleted.
     * @return the associated tag
     */
    public final String getTag() { return jniGetTag(coreWordPronunciationPtr); }

    /**
     * Destructor is defined explicitly to delete the corresponding object in the native
     * implementation.
     * @throws Throwable
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            // Frees the native object when this one is collected. The handle is never 0 here,
            // because construction fails otherwise.
            jniDelete(coreWordPronunciationPtr);
        }
        finally {
            super.finalize();
        }
    }
}
