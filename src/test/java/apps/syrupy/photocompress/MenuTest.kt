/*
 * Builds the main screen's options menu into a MenuBuilder and calls the selection handler
 * directly for each item. The test checks either the intent that gets started or the dialog that
 * opens. Both dialog helpers read the latest dialog Robolectric recorded.
 */
package apps.syrupy.photocompress

import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.menu.MenuBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MenuTest {
    private val context get() = Host.context

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun title() = dialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()

    @Test
    fun menuItemsDoTheirJobs() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // MenuBuilder lets the menu be filled and its items selected without a toolbar.
        val menu = MenuBuilder(activity)
        activity.onCreateOptionsMenu(menu)
        assertFalse(menu.findItem(R.id.action_rate).isVisible) // version code 220 is even

        activity.onOptionsItemSelected(menu.findItem(R.id.action_settings))
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        activity.onOptionsItemSelected(menu.findItem(R.id.action_share))
        // The share text travels inside a chooser, as the intent in its EXTRA_INTENT extra.
        val share = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("https://play.google.com/store/apps/details?id=apps.syrupy.photocompress", share.getStringExtra(Intent.EXTRA_TEXT))

        // With activity checks off, the store-app link is started as it is.
        activity.onOptionsItemSelected(menu.findItem(R.id.action_rate))
        assertEquals("market://details?id=apps.syrupy.photocompress", shadowOf(activity).nextStartedActivity.dataString)
        val browser = ComponentName("web", "Browser")
        shadowOf(context.packageManager).addActivityIfNotPresent(browser)
        shadowOf(context.packageManager).addIntentFilterForActivity(browser,
            IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https") })
        // Once activity checks are on, starting an intent that nothing can handle fails. The
        // store-app link then fails, and rate falls back to the web link, which the registered
        // browser accepts.
        shadowOf(context).checkActivities(true)
        activity.onOptionsItemSelected(menu.findItem(R.id.action_rate))
        assertEquals("https://play.google.com/store/apps/details?id=apps.syrupy.photocompress", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun aboutLeadsToLicensesAndPrivacyPolicy() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val menu = MenuBuilder(activity).also { activity.onCreateOptionsMenu(it) }
        // Opens About, taps the given button, and idles the looper so the next dialog is shown.
        fun about(button: Int) {
            activity.onOptionsItemSelected(menu.findItem(R.id.action_about))
            assertEquals(context.getString(R.string.dialog_about_title), title())
            dialog().getButton(button).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        // The negative button leads to the licenses dialog.
        about(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(context.getString(R.string.dialog_licenses_title), title())
        assertTrue(dialog().findViewById<TextView>(android.R.id.message)!!.text.toString().startsWith("AndroidX"))

        // The neutral button leads to the privacy policy dialog, whose negative button manages
        // consent.
        about(DialogInterface.BUTTON_NEUTRAL)
        assertEquals(context.getString(R.string.privacy_policy), title())
        assertEquals(context.getString(R.string.ump_manage_consent), dialog().getButton(DialogInterface.BUTTON_NEGATIVE).text.toString())
    }
}
