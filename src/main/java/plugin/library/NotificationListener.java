package plugin.library;

/**
 * Receives the phases NotificationCenter posts, e.g. "began" and "ended" of a phone call.
 */
public interface NotificationListener { public void onNotificationReceived(String phase); }
