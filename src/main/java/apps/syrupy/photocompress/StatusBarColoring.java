package apps.syrupy.photocompress;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;

import androidx.core.graphics.ColorUtils;
import androidx.core.view.WindowInsetsControllerCompat;

import com.google.android.material.elevation.SurfaceColors;

/**
 * Tints the status bar with the Material SURFACE_2 colour and picks icon contrast to match.
 */
public class StatusBarColoring {
    static final boolean IS_ENABLED = true;

    public static void setStatusBarColor(final Activity act, final Window wnd) {
        try {
            // Below API 23 the bar is left entirely as the theme sets it.
            if (Build.VERSION.SDK_INT >= 23) {
                final int surfaceColorId = SurfaceColors.SURFACE_2.getColor(act);
                wnd.setStatusBarColor(surfaceColorId);

                // make sure text items are readable
                WindowInsetsControllerCompat iCntrlr;
                // peekDecorView does not force the decor view into existence. If neither view
                // exists yet, the colour is still applied but icon contrast is left unchanged.
                final View dVw = wnd.peekDecorView();
                final View contentView = act.findViewById(android.R.id.content);
                if (dVw != null) {
                    iCntrlr = new WindowInsetsControllerCompat(wnd, dVw);
                } else if (contentView != null) {
                    iCntrlr = new WindowInsetsControllerCompat(wnd,
                            contentView);
                } else {
                    iCntrlr = null;
                }

                if (iCntrlr != null) {
                    // With luminance under 0.5 the surface counts as dark and gets light icons;
                    // otherwise it gets dark icons.
                    iCntrlr.setAppearanceLightStatusBars(!isColorDark(
                            surfaceColorId));
                }
            }
        } catch (Exception e) {
            // noop - failsafe
        }
    }

    private static boolean isColorDark(int color) {
        // helper for StatusBarColoring
        return ColorUtils.calculateLuminance(color) < 0.5;
    }
}
