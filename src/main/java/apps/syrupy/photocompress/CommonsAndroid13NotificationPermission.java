/*
 * Helpers for the notification permission that exists from Android 13 (API 33): they check and
 * remember whether the user was asked, mirror the grant into a setting through CommonsJava, and
 * build Material dialogs for the rationale shown around the request. Below API 33 the permission
 * counts as granted and no rationale is shown.
 */
package apps.syrupy.photocompress;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class CommonsAndroid13NotificationPermission {

    /**
     * Boolean preference that reads as false until setHasAskedForPermissionBefore stores a value.
     */
    static final String HAS_ASKED_FOR_PERMISSION_PREFERENCE_KEY = "android_13_notification_permission_asked";

    public static boolean hasAskedForPermissionBefore(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(HAS_ASKED_FOR_PERMISSION_PREFERENCE_KEY,false);
    }

    public static void refreshShowForegroundServiceNotificationSetting(Context context) {
        // Stores the current grant state as the show-notification setting, then clears the
        // pending-refresh flag.
        CommonsJava.setSettingAndroid13ShowForegroundServiceNotification(context, CommonsAndroid13NotificationPermission.hasPermission(context));
        CommonsJava.setSettingRefreshPendingAndroid13ShowForegroundServiceNotification(context, false);
    }

    public static void setHasAskedForPermissionBefore(Context context, boolean value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(HAS_ASKED_FOR_PERMISSION_PREFERENCE_KEY, value);
        // apply writes to disk in the background, but the in-memory value is visible to later
        // reads at once.
        editor.apply();
    }

    public static boolean hasPermission(Context context) {
        // if android 12 or lower -> true
        // if android 13 or greater -> check if POST_NOTIFICATIONS permission granted

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return true;
        } else {
            return ((ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED));
        }
    }

    public static boolean shouldShowRationale(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return false; // no runtime permission on Android 12 or lower
        } else {
            // On Android this is true only after the user has denied the request without choosing
            // not to be asked again.
            return ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.POST_NOTIFICATIONS);
        }
    }

    public static MaterialAlertDialogBuilder getRationaleAlertDialogBuilderWithoutButtons(Activity activity) {
        return getAlertDialogBuilderWithoutButtons(activity, R.string.android_13_notification_permission_rationale_message, R.string.android_13_notification_permission_rationale_title, true);
    }

    public static MaterialAlertDialogBuilder getPostRationaleAlertDialogBuilderWithoutButtons(Activity activity) {
        return getAlertDialogBuilderWithoutButtons(activity, R.string.android_13_notification_permission_postrationale_message, R.string.android_13_notification_permission_postrationale_title, true);
    }

    /**
     * Returns the builder without buttons so each caller adds its own actions before showing it;
     * both public callers pass cancelable as true.
     */
    private static MaterialAlertDialogBuilder getAlertDialogBuilderWithoutButtons(Activity activity, int messageStringId, int titleStringId, boolean cancelable) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
                          builder.setMessage(messageStringId);
                          builder.setTitle(titleStringId);
                          builder.setCancelable(cancelable);

        return builder;
    }

}
