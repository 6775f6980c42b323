/*
 * Tints the status bar with the Material surface colour and sets the status-bar icon colour to
 * contrast with it. On API levels below 23 it does nothing, and any exception is swallowed, so a
 * failure leaves the system default bar.
 */
package apps.syrupy.photocompress;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;

import androidx.core.graphics.ColorUtils;
import androidx.core.view.WindowInsetsControllerCompat;

import com.google.android.material.elevation.SurfaceColors;

public class StatusBarColoring {
    static final boolean IS_ENABLED = true;

    public static void setStatusBarColor(final Activity act, final Window wnd) {
        try {
            if (Build.VERSION.SDK_INT >= 23) {
                final int surfaceColor = SurfaceColors.SURFACE_2.getColor(act);
                wnd.setStatusBarColor(surfaceColor);

                // make sure text items are readable
                WindowInsetsControllerCompat insetsController;
                // peekDecorView returns null when the decor has not been created yet, rather than
                // forcing its creation, and the content view is then the fallback. If both are
                // missing, only the bar colour is applied.
                final View decorView = wnd.peekDecorView();
                final View contentView = act.findViewById(android.R.id.content);
                if (decorView != null) {
                    insetsController = new WindowInsetsControllerCompat(wnd, decorView);
                } else if (contentView != null) {
                    insetsController = new WindowInsetsControllerCompat(wnd,
                            contentView);
                } else {
                    insetsController = null;
                }

                if (insetsController != null) {
                    // A dark surface turns light-style icons off, so the icons draw light. For
                    // example, luminance 0.1 is dark, which passes false and gives light icons.
                    insetsController.setAppearanceLightStatusBars(!isColorDark(
                            surfaceColor));
                }
            }
        } catch (Exception e) {
            // noop - failsafe
        }
    }

    /**
     * Uses relative luminance from 0 to 1, split at 0.5: white at 1.0 counts as light and black at
     * 0 counts as dark.
     */
    private static boolean isColorDark(int color) {
        // helper for StatusBarColoring
        return ColorUtils.calculateLuminance(color) < 0.5;
    }
}
