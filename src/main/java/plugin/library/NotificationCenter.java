/*
 * Relays string phases to every registered NotificationListener through one shared instance.
 * postNotification calls the listeners synchronously on the caller's thread. watchCallState
 * connects the phone's call state to it, so that calls are posted as "began" and "ended".
 */
package plugin.library;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands phases to every registered listener; the phone's call state arrives as "began" (a call
 * rings or is answered) and "ended" (it is over).
 */
public class NotificationCenter {
    private static final NotificationCenter instance = new NotificationCenter();
    /**
     * Copy-on-write, so a post iterates a snapshot and a listener added during delivery does not
     * disturb it; duplicates are kept and receive each phase twice.
     */
    private final List<NotificationListener> listeners = new CopyOnWriteArrayList<>();
    private TelephonyManager watchedTelephony;

    public static NotificationCenter getInstance() {
        return instance;
    }

    public void addListener(NotificationListener listener) {
        listeners.add(listener);
    }

    public void postNotification(String phase) {
        for (NotificationListener listener : listeners) {
            listener.onNotificationReceived(phase);
        }
    }

    /**
     * Posts the call state changes of the context's phone; needs READ_PHONE_STATE. Watching starts
     * once per phone, on a thread with a looper.
     */
    @SuppressWarnings("deprecation")
    public synchronized void watchCallState(Context context) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Comparing with the last watched manager skips repeat calls, so one phone gets a single
        // PhoneStateListener and each change is posted only once.
        if (telephony == null || telephony == watchedTelephony) {
            return;
        }
        watchedTelephony = telephony;
        telephony.listen(new PhoneStateListener() {
            // The listener first hears the current state; only changes are posted.
            private int lastState = TelephonyManager.CALL_STATE_IDLE;

            @Override
            public void onCallStateChanged(int state, String phoneNumber) {
                if (state != lastState) {
                    lastState = state;
                    // Ringing and off-hook both count as "began", so a call that rings and is then
                    // answered posts "began" twice, then "ended" once.
                    postNotification(state == TelephonyManager.CALL_STATE_IDLE ? "ended" : "began");
                }
            }
        }, PhoneStateListener.LISTEN_CALL_STATE);
    }
}
