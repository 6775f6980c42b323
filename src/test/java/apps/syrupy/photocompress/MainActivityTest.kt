/*
 * Checks that the main screen, opened through the launcher intent, shows the lifetime statistics
 * read from preferences.
 */
package apps.syrupy.photocompress

import android.widget.TextView
import androidx.preference.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun launcherShowsStoredStatistics() {
        val context = RuntimeEnvironment.getApplication()
        // 3 items and 1536 KB should read as "3 photos compressed, 1.5 MB saved", since 1536 /
        // 1024 = 1.5.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putLong("compressed_qty", 3).putLong("compressed_kb", 1536).commit()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        assertEquals("3 photos compressed, 1.5 MB saved",
            activity.findViewById<TextView>(R.id.textStatistics).text.toString())
    }
}
