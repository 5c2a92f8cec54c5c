/*
 * Turns a requested rectangle, given by its edge coordinates, into a screenshot region clipped to
 * the display's pixel size.
 */
package plugin.library;

import android.app.Activity;
import android.util.DisplayMetrics;

import java.util.HashMap;
import java.util.Map;

/**
 * Device measures for the plugins.
 */
public class DeviceUtils {
    /**
     * The screen region between the bounds, in whole pixels and cut to the screen: keys
     * screenShotWidth, screenShotHeight, screenShotXPosition and screenShotYPosition.
     */
    public static Map<String, Double> getSSWidthHeightXY(Activity activity, double xMin, double xMax, double yMin, double yMax) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Each edge is clamped to the screen before rounding; e.g. xMin -10 and xMax 2000 on a
        // 1080-pixel-wide screen give left 0, right 1080 and width 1080.
        long left = Math.round(Math.max(0, xMin));
        long top = Math.round(Math.max(0, yMin));
        long right = Math.round(Math.min(metrics.widthPixels, xMax));
        long bottom = Math.round(Math.min(metrics.heightPixels, yMax));

        Map<String, Double> data = new HashMap<>();
        // Width and height never go below 0, so bounds given in reverse or lying wholly off-screen
        // give an empty region rather than a negative one.
        data.put("screenShotWidth", (double) Math.max(0, right - left));
        data.put("screenShotHeight", (double) Math.max(0, bottom - top));
        data.put("screenShotXPosition", (double) left);
        data.put("screenShotYPosition", (double) top);
        return data;
    }
}
