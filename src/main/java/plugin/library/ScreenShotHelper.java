/*
 * Renders part of the Corona activity's first WebView into a bitmap, and writes bitmaps to PNG
 * files. captureWebViewRegion hands the search and the drawing to the UI thread as a FutureTask
 * and blocks on its result. saveScreenshotToInternalStorage works on its own and takes any bitmap.
 */
package plugin.library;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.FutureTask;

/**
 * Screenshots of the WebView shown in the Corona activity.
 */
public class ScreenShotHelper {
    /**
     * The region (window pixels) drawn from the activity's WebView, or null when there is no
     * WebView or the region is empty. The WebView is drawn on the UI thread.
     */
    public static Bitmap captureWebViewRegion(final double x, final double y, final double width, final double height) {
        final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        // A width or height below one pixel returns null early, because the bitmap needs at least
        // 1x1; fractional sizes are truncated later, e.g. 100.9 gives 100.
        if (activity == null || width < 1 || height < 1) {
            return null;
        }
        FutureTask<Bitmap> task = new FutureTask<>(() -> {
            WebView webView = findWebView(activity.getWindow().getDecorView());
            if (webView == null) {
                return null;
            }
            int[] location = new int[2];
            webView.getLocationInWindow(location);
            Bitmap bitmap = Bitmap.createBitmap((int) width, (int) height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // The shift maps window coordinates onto the bitmap: with the WebView at window (0,
            // 200) and the region at (50, 300), the canvas moves by (-50, -100), so the region's
            // corner lands at the bitmap's origin.
            canvas.translate((float) (location[0] - x), (float) (location[1] - y));
            webView.draw(canvas);
            return bitmap;
        });
        activity.runOnUiThread(task);
        try {
            // get waits until the UI thread has run the task; a failure inside it arrives here as
            // an exception, which is logged, and the method returns null.
            return task.get();
        } catch (Exception e) {
            Log.e("Corona", "captureWebViewRegion failed", e);
            return null;
        }
    }

    /**
     * Searches depth-first with children in index order, so the first WebView found in that order
     * is the one returned.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Writes the bitmap to the file as a PNG, making its folder when missing. */
    public static boolean saveScreenshotToInternalStorage(Activity activity, Bitmap bitmap, File file) {
        File folder = file.getParentFile();
        if (folder != null) {
            // The result of mkdirs is ignored; if the folder cannot be made, opening the stream
            // fails and the method returns false.
            folder.mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            Log.e("Corona", "saveScreenshotToInternalStorage failed for " + file, e);
            return false;
        }
    }
}
