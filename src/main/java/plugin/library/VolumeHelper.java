/*
 * Reads the music stream's volume from AudioManager and scales it by that stream's maximum.
 */
package plugin.library;

import android.content.Context;
import android.media.AudioManager;

/**
 * Reads the device's media volume.
 */
public class VolumeHelper {
    /**
     * The music stream's volume as 0..1, e.g. 5 of 15 gives 0.333.
     */
    public static float getCurrentVolume(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // A maximum of 0 gives 0 instead of a division by zero.
        return max > 0 ? (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / max : 0f;
    }
}
