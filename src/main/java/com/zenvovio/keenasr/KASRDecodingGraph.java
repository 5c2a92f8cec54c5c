package com.zenvovio.keenasr;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

/**
 * This class is responsible for creating and querying decoding graphs.
 */
public class KASRDecodingGraph {
  private static String LOG_TAG = "KeenASR.KASRDecodingGraph";
  /**
   * Leading slash is needed because this is appended directly to the app's dataDir.
   */
  private static String DECODING_GRAPH_DIR = "/keenasr-decoding-graphs";
  
  /**
   * The explicit int, not the ordinal, is what the jni calls receive, so these numbers must stay
   * fixed.
   */
  public enum KASRSpeakingTask {
    KASRSpeakingTaskDefault(0),
    KASRSpeakingTaskOralReading(1);

    private int value;
    private KASRSpeakingTask(int value) { this.value = value; }
    public int intValue() { return value; }
  };

  /**
   * Returns true whenever the path exists, even if it is a plain file; mkdirs also creates missing
   * parents.
   */
  protected static boolean createDecodingGraphDirectory(Context context) {
    String decodingGraphRootPath = getDecodingGraphRootPath(context);
    File decodingGraphDirectory = new File(decodingGraphRootPath);
    if (decodingGraphDirectory.exists()) {
      return true;
    }
    boolean success = decodingGraphDirectory.mkdirs();
    if (!success) {
      Log.e(LOG_TAG, "Unable to create directory for decoding graphs in " + decodingGraphRootPath);
      return false;
    }
    return true;
  }    

  /**
   * Create a decoding graph from a list of phrases.
   *
   * @param phrases the phrases to be added to the decoding graph.
   * @param recognizer the recognizer whose context is used.
   * @param dgName the unique name of the decoding graph.
   * @return true if the decoding graph is successfully made, false otherwise
   */
  public static boolean createDecodingGraphFromPhrases(String[] phrases,
                                                       KASRRecognizer recognizer,
                                                       String dgName) {
    // Defaults: no custom pronunciations, the default speaking task and a pronunciation
    // probability of 0.5.
    return createDecodingGraphFromPhrases(phrases, recognizer, null, KASRSpeakingTask.KASRSpeakingTaskDefault, 0.5f, dgName);
  }

  public static boolean createDecodingGraphFromPhrases(String[] phrases,
                                                       KASRRecognizer recognizer,
                                                       ArrayList<KASRWordPronunciation> pronunciations,
                                                       KASRSpeakingTask speakingTask,
                                                       float pronunciationsProbability,
                                                       String dgName) {
    // The context is only checked for presence here; dgName is not checked and goes straight to
    // native code.
    if (recognizer == null) {
      Log.w(LOG_TAG, "Can't create decoding graph with name '" + dgName + "' for null recognizer");
      return false;
    }

    if (recognizer.getAppContext() == null) {
      Log.w(LOG_TAG, "Unable to create decoding graph. Context does not appear to be set in recognizer");
      return false;
    }

    if (phrases == null) {
      Log.w(LOG_TAG, "Can't create decoding graph with name '" + dgName + "' for null phrases argument");
      return false;
    }
    // An empty list is passed on as null, the same as no list at all.
    KASRWordPronunciation[] customPronunciationsArray = null;
    if (pronunciations != null && !pronunciations.isEmpty()) {
      customPronunciationsArray = pronunciations.toArray(new KASRWordPronunciation[0]);
    }

    // speakingTask must not be null; intValue() would throw.
    return jniCreateDecodingGraph(dgName, phrases, customPronunciationsArray, speakingTask.intValue(), pronunciationsProbability);
  }

  public static boolean createContextualDecodingGraphFromPhrases(ArrayList<ArrayList<String>> contextualPhrases,
                                                                 KASRRecognizer recognizer,
                                                                 ArrayList<KASRWordPronunciation> pronunciations,
                                                                 KASRSpeakingTask speakingTask,
                                                                 float pronunciationsProbability,
                                                                 String dgName) {
      if (recognizer == null) {
        Log.w(LOG_TAG, "Can't create decoding graph with name '" + dgName + "' for null recognizer");
        return false;
      }

      if (recognizer.getAppContext() == null) {
        Log.w(LOG_TAG, "Unable to create decoding graph. Context does not appear to be set in recognizer");
        return false;
      }

      // Empty inner lists are accepted, but a null inner list throws at size() or addAll.
      if (contextualPhrases == null || contextualPhrases.size() == 0) {
        Log.w(LOG_TAG, "Contextual phrases ArrayList cannot be null or empty");
        return false;
      }


      // Calculate total number of sentences
      int numberOfSentences = 0;
      for (ArrayList<String> sentences : contextualPhrases) {
        numberOfSentences += sentences.size();
      }

      // Create ArrayList object of concatenated sentences and boundary array
      ArrayList<Object> phrases = new ArrayList<>();
      // Holds the start index of each group in the flattened list. Groups [a,b],[c],[d,e,f] give
      // phrases [a,b,c,d,e,f] and boundaries [0,2,3]; an empty group shares its start with the
      // next group.
      int[] boundaryArray=new int[contextualPhrases.size()];
      int i=0;
      int j=0;
      for (ArrayList<String> sentences : contextualPhrases) {
          phrases.addAll(sentences);
          boundaryArray[i]=j;
          i++;
          j+=sentences.size();
      }

      KASRWordPronunciation[] customPronunciationsArray = null;
      if (pronunciations != null && !pronunciations.isEmpty()) {
        customPronunciationsArray = pronunciations.toArray(new KASRWordPronunciation[0]);
      }

      // The boundary array fills the parameter named entityTypes; phrases becomes an Object[]
      // holding the Strings.
      return jniCreateContextualDecodingGraph(dgName, phrases.toArray(), customPronunciationsArray, boundaryArray, speakingTask.intValue(), pronunciationsProbability);
 }


  /**
   * Create a decoding graph from a list of phrases and a trigger phrase.
   *
   * @param phrases the phrases to be added to the decoding graph.
   * @param pronunciations the list of word-pronunciation pairs.
   * @param triggerPhrase the trigger phrase; must not be null or empty.
   * @param recognizer the recognizer whose context is used.
   * @param dgName the unique name of the decoding graph.
   * @return true if the decoding graph is successfully made, false otherwise
   */
  public static boolean createDecodingGraphFromPhrasesWithTriggerPhrase(String[] phrases,
                                                                        ArrayList<KASRWordPronunciation> pronunciations,
                                                                        String triggerPhrase,
                                                                        KASRRecognizer recognizer,
                                                                        String dgName) {
    if (recognizer == null) {
      Log.w(LOG_TAG, "Can't create decoding graph with name '" + dgName + "' for null recognizer");
      return false;
    }
    if (recognizer.getAppContext() == null) {
      Log.w(LOG_TAG, "Unable to create decoding graph. Context does not appear to be set in recognizer");
      return false;
    }

    // This variant takes no speaking task or probability, and the trigger phrase is checked before
    // the phrases.
    if (triggerPhrase == null || triggerPhrase.isEmpty()) {
      Log.w(LOG_TAG, "Unable to create decoding graph with an empty trigger phrase");
      return false;
    }

    if (phrases == null) {
      Log.w(LOG_TAG, "Can't create decoding graph with name '" + dgName + "' for null phrases argument");
      return false;
    }

    KASRWordPronunciation[] customPronunciationsArray = null;
    if (pronunciations != null && !pronunciations.isEmpty()) {
      customPronunciationsArray = pronunciations.toArray(new KASRWordPronunciation[0]);
    }

    return jniCreateDecodingGraphWithTriggerPhrase(dgName, phrases, customPronunciationsArray, triggerPhrase);
  }

  /**
   * Checks whether a decoding graph with the given name exists.
   *
   * @param dgName the unique name of the decoding graph.
   * @param recognizer the recognizer (not used by the check).
   * @return true if a decoding graph with this name is found, false otherwise
   */
  public static boolean decodingGraphWithNameExists(String dgName, KASRRecognizer recognizer) {
    // The recognizer is ignored; the lookup uses the name alone.
    return jniDecodingGraphWithNameExists(dgName);
  }

  /**
   * Checks if a decoding graph exists at a specified path
   * @param decodingGraphPath the path to the decoding graph
   * @return true if the decoding graph exists, false otherwise
   */
  public static boolean decodingGraphExistsAtPath(String decodingGraphPath) {
    return jniDecodingGraphExistsAtPath(decodingGraphPath);
  }


  /**
   * Gets the date when the specified decoding graph was created
   * @param dgName the name of the decoding graph
   * @param recognizer reference to the recognizer instance
   * @return the date when the decoding graph was created or null if not there or creation date could not be determined
   */
  public static  Date getDecodingGraphCreationDate(String dgName, KASRRecognizer recognizer) {

    if (dgName == null || dgName.length() == 0) {
      Log.w(LOG_TAG, "Unable to check decoding graph creation date. Passed dgName is null or empty");
      return null;
    }

    if (recognizer == null) {
      Log.w(LOG_TAG, "Unable to check decoding graph creation date. Passed recognizer is null");
      return null;
    }

    Context appContext = recognizer.getAppContext();
    if (appContext == null) {
      Log.w(LOG_TAG, "Unable to check decoding graph creation date. Context does not appear to be set in recognizer");
      return null;
    }

    // The file date is its last-modified time, so a graph rewritten later reports that later time.
    String decodingGraphPath = getDecodingGraphPath(getDecodingGraphRootPath(appContext), dgName, recognizer);
    File dgFile = new File(decodingGraphPath);
    if (!dgFile.exists()) {
      Log.i(LOG_TAG, "Decoding graph doesn't exist at path: " + decodingGraphPath);
      return null;
    }

    return new Date(dgFile.lastModified());
  }

  /**
   * Uses the JNI interface to check whether the pronunciation is valid
   * @param pronunciation the pronunciation to check
   * @param recognizer the recognizer whose ASR bundle is used
   * @return true if the pronunciation is valid, false otherwise
   */
  public static boolean isValidPronunciation(String pronunciation, KASRRecognizer recognizer) {
    // recognizer must not be null; its bundle path is read directly.
    return jniValidatePronunciation(pronunciation, recognizer.getAsrBundlePath());
  }

  static String getDecodingGraphPath(String rootPath, String dgName, KASRRecognizer recognizer) {
    // The bundle name is part of the path, so one dgName used with two bundles maps to two files,
    // e.g. "menu" with bundle "b1" gives root + "/menu-b1".
    return rootPath + "/" + dgName + "-" + recognizer.getAsrBundleName();
  }

  /**
   * Gives dataDir + "/keenasr-decoding-graphs", the same root createDecodingGraphDirectory
   * creates.
   */
  static String getDecodingGraphRootPath(Context context) {
    ApplicationInfo appInfo = context.getApplicationInfo();
    StringBuilder pathBuilder = new StringBuilder();
    pathBuilder.append(appInfo.dataDir);
    pathBuilder.append(DECODING_GRAPH_DIR);
    return pathBuilder.toString();
  }

  private static void deleteRecursive(File fileOrDirectory) {
    if (fileOrDirectory.isDirectory()) {
      for (File child : fileOrDirectory.listFiles()) {
        deleteRecursive(child);
      }
    }
    fileOrDirectory.delete();
  }

  private static native boolean jniCreateDecodingGraph(String dgName, String[] phrases, KASRWordPronunciation[] customPronunciationsArray, int speakingTask, float pronunciationsProbability);
  private static native boolean jniCreateContextualDecodingGraph(String dgName, Object[] phrases, KASRWordPronunciation[] customPronunciationsArray, int[] entityTypes,int speakingTask, float pronunciationsProbability);
  private static native boolean jniCreateDecodingGraphWithTriggerPhrase(String dgName, String[] phrases, KASRWordPronunciation[] customPronunciationsArray, String triggerPhrase);
  private static native boolean jniDecodingGraphWithNameExists(String dgName);
  private static native boolean jniDecodingGraphExistsAtPath(String decodingGraphPath);
  private static native boolean jniValidatePronunciation(String pronunciation, String bundlePath);

  @Deprecated
  public static boolean createDecodingGraphFromSentences(String[] phrases, KASRRecognizer recognizer, String dgName) {
    return createDecodingGraphFromPhrases(phrases, recognizer, dgName);
  }

  @Deprecated
  public static boolean createDecodingGraphFromSentencesWithTriggerPhrase(String[] sentences, String triggerPhrase, KASRRecognizer recognizer, String dgName) {
    // Passes null pronunciations, so no custom pronunciations are used.
    return createDecodingGraphFromPhrasesWithTriggerPhrase(sentences, null, triggerPhrase, recognizer, dgName);
  }

}
