/*
 * Covers Save on the parameters screen when no output folder is set. A prompt explains the folder
 * pick, and its positive button opens the tree picker. A usable picked folder is stored and the
 * job starts on the progress screen. An unusable one brings the prompt back with a failure
 * message, and cancelling that prompt leaves the folder unset.
 */
package apps.syrupy.photocompress

import android.app.Activity
import android.content.Intent
import android.content.DialogInterface
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SaveTest {
    private val context get() = Host.context

    @Before
    fun storage() = Host.registerStorage()

    private fun message() = latestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString()

    private fun latestDialog() = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog

    /**
     * Opens the parameters screen, presses Save, checks the first-time prompt text and accepts it,
     * then idles the main looper so the picker launch runs.
     */
    private fun saveAndPick(): ParametersActivity {
        val activity = Robolectric.buildActivity(ParametersActivity::class.java).setup().get()
        activity.findViewById<Button>(R.id.buttonSave).performClick()
        assertEquals(context.getString(R.string.dialog_pick_document_tree_message_nofail), message())
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    @Test
    fun saveWithoutOutputFolderPicksTreeAndStartsProgress() {
        // Only the folder is created, because the picked tree must exist for the pick to be
        // accepted.
        Host.file("Pictures/Out/.keep").parentFile!!.mkdirs()
        val activity = saveAndPick()
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.action)

        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Host.treeUri("Pictures/Out")))

        // The picked tree is stored as the output folder and among the known tree URIs, and a
        // nonzero pending job id is set before the screen finishes.
        assertEquals(Host.treeUri("Pictures/Out").toString(), Commons.getOutputDir(context))
        assertTrue(Host.treeUri("Pictures/Out").toString() in CommonsJava.getTreeUris(context))
        assertEquals(ProgressActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertNotEquals(0L, Commons.getPendingJobId(context))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun unusablePickPromptsAgainAndCancelShowsToast() {
        val activity = saveAndPick()
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        // A tree for a folder that does not exist is rejected.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Host.treeUri("Missing")))

        assertEquals(context.getString(R.string.dialog_pick_document_tree_message_fail), message())
        latestDialog().cancel()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(context.getString(R.string.toast_parameters_documenttree_cancel), ShadowToast.getTextOfLatestToast())
        assertEquals(false, Commons.getOutputDirInitialized(context))
    }
}
