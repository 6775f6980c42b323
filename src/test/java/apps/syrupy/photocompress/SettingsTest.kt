/*
 * Exercises SettingsActivity through its preference fragment. Each test calls a preference's
 * change listener directly, as a user change would, and checks what the listener stores, shows or
 * requests. Some choices are stored at once, others only after a dialog, a picker result or a
 * permission result. Theme and dynamic colours touch process-wide state, namely the night mode and
 * MainActivity.recreateDueToThemeChange, which setup and teardown reset around each test.
 */
package apps.syrupy.photocompress

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreference
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val context get() = Host.context

    @Before
    fun storage() {
        Host.registerStorage()
        Host.forgetEarlierActivities()
        MainActivity.recreateDueToThemeChange = false
    }

    @After
    fun systemTheme() {
        // Night mode is static in AppCompatDelegate, so it is set back to following the system for
        // the next test.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        MainActivity.recreateDueToThemeChange = false
    }

    private fun settings() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    /**
     * Looks up the preference by key in the fragment held in R.id.settings; a missing key fails
     * the test at the !!.
     */
    private fun <T : Preference> pref(activity: SettingsActivity, key: String): T =
        (activity.supportFragmentManager.findFragmentById(R.id.settings) as PreferenceFragmentCompat).findPreference(key)!!
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun message() = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun themeIsStoredAppliedAndFlagsTheMainScreen() {
        val activity = settings()
        // Returning true means the new value is accepted; "2" maps to night mode yes and flags the
        // main screen for recreation.
        assertTrue(pref<Preference>(activity, "theme").callChangeListener("2"))
        assertEquals("2", Host.prefs.getString("theme", null))
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        assertTrue(MainActivity.recreateDueToThemeChange)
    }

    @Test
    fun replaceIsStoredOnlyAfterConfirmation() {
        val activity = settings()
        // The listener refuses the change and asks first; the value is stored only when the dialog
        // is accepted.
        assertFalse(pref<Preference>(activity, "file_operation_type").callChangeListener("1"))
        assertEquals(0, Commons.getFileOperationType(context))
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(1, Commons.getFileOperationType(context))
    }

    @Test
    fun outputFolderIsPickedAndShownByItsLastName() {
        Host.file("Pictures/Out/.keep").parentFile!!.mkdirs()
        val activity = settings()
        // The folder row stays hidden until a folder has been picked.
        assertFalse(pref<Preference>(activity, "output_folder").isVisible)
        // The click shows a tip toast and opens the tree picker.
        activity.onDirectorySettingClick()
        assertEquals(context.getString(R.string.pref_documenttree_tip), ShadowToast.getTextOfLatestToast())
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.action)

        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Host.treeUri("Pictures/Out")))
        idle()
        val folder = pref<Preference>(activity, "output_folder")
        assertTrue(folder.isVisible)
        // The summary shows only the last segment of the folder path.
        assertEquals("Out", folder.summary.toString())
        assertTrue(Commons.getDocumentTreeTripleDotTipShown(context))

        // An unwritable pick shows a toast and keeps the earlier folder.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Host.treeUri("Missing")))
        assertEquals(context.getString(R.string.pref_folder_cant_write), ShadowToast.getTextOfLatestToast())
        assertEquals(Host.treeUri("Pictures/Out").toString(), Commons.getOutputDir(context))
    }

    @Test
    fun dynamicColoursSwitchFlipsTheFlag() {
        val activity = settings()
        assertTrue(pref<SwitchPreference>(activity, "dynamic_colors_enabled").callChangeListener(true))
        assertTrue(CommonsJava.isDynamicColorsEnabled(context))
        assertTrue(MainActivity.recreateDueToThemeChange)
    }

    @Test
    fun notificationSwitchAsksRationalesAndRevokes() {
        val activity = settings()
        val switch = pref<SwitchPreference>(activity, "android_13_show_foreground_notification")
        switch.callChangeListener(true)
        // The first turn-on asks for POST_NOTIFICATIONS, and a denial stores the setting as off.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        activity.onRequestPermissionsResult(SettingsActivity.REQUEST_CODE_ANDROID_13_POST_NOTIFICATION_PERMISSION,
            arrayOf(Manifest.permission.POST_NOTIFICATIONS), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertFalse(CommonsJava.getSettingAndroid13ShowForegroundServiceNotification(context))

        // When the system says to show a rationale, the switch shows the rationale dialog instead
        // of asking again.
        shadowOf(context.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true)
        switch.callChangeListener(true)
        assertEquals(context.getString(R.string.android_13_notification_permission_rationale_message), message())
        dialog().dismiss()

        // With no rationale after a denial, the post-rationale dialog offers the app details
        // screen in system settings.
        shadowOf(context.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, false)
        switch.callChangeListener(true)
        assertEquals(context.getString(R.string.android_13_notification_permission_postrationale_message), message())
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", shadowOf(activity).nextStartedActivity.action)

        // Once the permission is held, the switch turns on at once.
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        switch.callChangeListener(true)
        assertTrue(switch.isChecked)
        // Turning it off marks a pending refresh, unchecks and disables the switch and shows a
        // toast.
        switch.callChangeListener(false)
        assertTrue(CommonsJava.getSettingRefreshPendingAndroid13ShowForegroundServiceNotification(context))
        assertFalse(switch.isChecked || switch.isEnabled)
        assertEquals(context.getString(R.string.pref_android_13_show_foreground_service_notification_turn_off), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun upClosesTheScreen() {
        val activity = settings()
        // The home item, the up arrow, finishes the screen.
        activity.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        assertTrue(activity.isFinishing)
    }
}
