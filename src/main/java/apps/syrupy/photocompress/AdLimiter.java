/*
 * Rate-limits ad loading by counting ad clicks in a fixed window kept in the default shared
 * preferences: onAdClick raises the count, canLoadAd compares it with the cap, and every read of
 * the count first restarts the window once it has expired.
 */
package apps.syrupy.photocompress;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

class AdLimiter {

    static final boolean IS_ENABLED = true; // set this to false to disable ads
    static final long INTERVAL_IN_SECONDS = 24 * 60 * 60; // 1d
    static final long MAX_CLICKS_WITHIN_INTERVAL = 10;

    static boolean canLoadAd(Context context) {
        if (!IS_ENABLED)
            return false;

        // Ten clicks in one window block loading until it runs out; for example, a tenth click at
        // hour 5 blocks ads until the first read after hour 24 resets the count to 0.
        return getClicksInLastInterval(context) < MAX_CLICKS_WITHIN_INTERVAL;
    }

    static void onAdClick(Context context) {
        addOneClickInLastInterval(context);
    }

    static void addOneClickInLastInterval(Context context) {
        long newClicks = getClicksInLastInterval(context) + 1;
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt("adlim_clks", (int)newClicks);
        editor.commit();
    }

    static int getClicksInLastInterval(Context context) {
        // Resets when the stored start is over a day old or later than now, so a clock set back
        // cannot freeze the count; a missing start reads as 0 and so resets on first use.
        if (getIntervalStart(context) < getCurrentUNIXTime() - INTERVAL_IN_SECONDS || getCurrentUNIXTime() < getIntervalStart(context)) {
            resetClicksInLastIntervalToZero(context);
            resetIntervalStartToNow(context);
            return 0;
        }

        return PreferenceManager.getDefaultSharedPreferences(context).getInt("adlim_clks", 0);
    }

    static void resetClicksInLastIntervalToZero(Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt("adlim_clks", 0);
        editor.commit();
    }

    static long getIntervalStart(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong("adlim_lastinterval", 0);
    }

    static void resetIntervalStartToNow(Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putLong("adlim_lastinterval", getCurrentUNIXTime());
        editor.commit();
    }

    static long getCurrentUNIXTime() {
        return System.currentTimeMillis() / 1000;
    }

}
