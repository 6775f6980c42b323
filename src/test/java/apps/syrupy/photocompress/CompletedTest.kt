/*
 * Checks what the completion screen shows for four job outcomes: all saved, some failed, none
 * saved and cancelled. Before each screen is built, the test seeds the stored success and failed
 * URI lists, the kilobytes saved and the service's static cancel flag. One output tree is set up
 * first, so the messages name its folder path.
 */
package apps.syrupy.photocompress

import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CompletedTest {
    private val context get() = Host.context

    /**
     * canceled is static and outlives the test, so it is reset to keep later tests from starting
     * with a cancelled job.
     */
    @After
    fun notCancelled() {
        CompressService.canceled = false
    }

    /**
     * The URIs only need to be distinct: n of them, numbered from 1.
     */
    private fun uris(n: Int, name: String) = (1..n).map { Uri.parse("content://x/$name$it") }

    /**
     * Everything is stored before setup() because the screen reads it while it is created.
     */
    private fun completed(done: Int, failed: Int, cancelled: Boolean = false): CompletedActivity {
        Commons.setSuccessUris(context, uris(done, "ok"))
        Commons.setFailedUris(context, uris(failed, "bad"))
        // 1536 KB shows as "1.5 MB" (1536 / 1024).
        Commons.setNumberOfKilobytesLastSaved(context, 1536)
        CompressService.canceled = cancelled
        return Robolectric.buildActivity(CompletedActivity::class.java).setup().get()
    }

    private fun text(activity: CompletedActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun icon(activity: CompletedActivity) = shadowOf(activity.findViewById<ImageView>(R.id.imageIcon).drawable).createdFromResId

    @Test
    fun eachCopyOutcomeHasItsTitleMessageAndIcon() {
        Host.outputTree("Pictures/Out")
        val folder = Host.file("Pictures/Out").path

        val allDone = completed(2, 0)
        assertEquals("Done", text(allDone, R.id.textCompletedTitle))
        assertEquals("2 photos were saved to $folder.", text(allDone, R.id.textCompletedMessage))
        assertEquals("1.5 MB saved", text(allDone, R.id.textSizeSavedCompletedActivity))
        assertEquals(R.drawable.ic_check_circle_green_24dp, icon(allDone))

        // One success and one failure switch the wording to singular and the icon to a plain
        // check.
        val someFailed = completed(1, 1)
        assertEquals("1 photo was saved to $folder.", text(someFailed, R.id.textCompletedMessage))
        assertEquals(R.drawable.ic_check_green_24dp, icon(someFailed))

        // With nothing saved there is nothing to share, so the share button is hidden.
        val none = completed(0, 2)
        assertEquals(context.getString(R.string.completed_activity_nofile_text_title), text(none, R.id.textCompletedTitle))
        assertEquals(context.getString(R.string.completed_activity_nofile_text_message_save), text(none, R.id.textCompletedMessage))
        assertEquals(View.INVISIBLE, none.findViewById<View>(R.id.buttonShare).visibility)
        assertEquals(R.drawable.ic_error_outline_yellow_24dp, icon(none))

        // The cancel flag wins over the counts: one photo saved and none failed still shows the
        // cancelled title and icon.
        val cancelled = completed(1, 0, cancelled = true)
        assertEquals(context.getString(R.string.completed_activity_canceled_text_title), text(cancelled, R.id.textCompletedTitle))
        assertEquals("Cancelled after 1 photo was saved to $folder.", text(cancelled, R.id.textCompletedMessage))
        assertEquals(R.drawable.ic_highlight_off_yellow_24dp, icon(cancelled))

        cancelled.findViewById<View>(R.id.buttonDone).performClick()
        assertTrue(cancelled.isFinishing)
    }
}
