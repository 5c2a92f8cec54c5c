package plugin.library;

import java.util.Map;

/**
 * Callback that receives result data as a name-to-value map, plus an error string.
 */
public interface CompletionHandler { public void onResult(Map<String,Object> data, String error); }
