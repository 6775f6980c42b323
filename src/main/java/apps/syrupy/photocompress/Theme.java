/*
 * Applies the "theme" preference as the app-wide night mode. "1" forces light and "2" forces dark,
 * while "0", a missing key or any other value follows the system.
 */
package apps.syrupy.photocompress;

import static androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
import static androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_NO;
import static androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatDelegate;

class Theme {
    static void loadTheme(Activity act) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(act);

        String themeKey = prefs.getString("theme", "0");
        int themeVal = MODE_NIGHT_FOLLOW_SYSTEM;

        if (themeKey.equals("1")) {
            themeVal = MODE_NIGHT_NO;
        } else if (themeKey.equals("2")) {
            themeVal = MODE_NIGHT_YES;
        }

        // The mode is set only when it differs, because changing it makes AppCompat recreate
        // activities that have already started.
        if (themeVal != AppCompatDelegate.getDefaultNightMode()) {
            AppCompatDelegate.setDefaultNightMode(themeVal);
        }
    }
}
