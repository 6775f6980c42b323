/*
 * Covers ProgressActivity and its link to CompressService through that service's static fields.
 * Each test gets a fresh pending job id and cleared service statics, since nothing else resets
 * them between tests. One test runs a real job end to end. The others set the service counters by
 * hand and send the progress broadcast, or click through the cancel confirmation.
 */
package apps.syrupy.photocompress

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProgressTest {
    private val context get() = Host.context

    @Before
    fun freshJob() {
        Host.registerStorage()
        CompressService.staticVariablesInitialized = false
        CompressService.canceled = false
        CompressService.totalFileCount = 0
        // nanoTime gives each test a new pending job id, so job state left by an earlier test does
        // not match it.
        Commons.setPendingJobId(context, System.nanoTime())
    }

    @After
    fun noJob() {
        CompressService.staticVariablesInitialized = false
        CompressService.canceled = false
    }

    private fun progress() = Robolectric.buildActivity(ProgressActivity::class.java).setup().get()
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun text(activity: ProgressActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()
    /**
     * True when the next started activity is CompletedActivity; reading it removes it from
     * Robolectric's queue.
     */
    private fun startedCompleted(activity: ProgressActivity) =
        shadowOf(activity).nextStartedActivity?.component?.className == CompletedActivity::class.java.name

    @Test
    fun newJobStartsTheServiceAndEndsOnCompleted() {
        Host.photo("DCIM/a.jpg")
        Host.outputTree("Out")
        // CompressService.jobId is not matched to the pending id here, and the screen starts the
        // service.
        Commons.setUriToProcessList(context, listOf(Host.documentUri("DCIM/a.jpg")))
        val activity = progress()
        val started = shadowOf(context).nextStartedService
        assertEquals(CompressService::class.java.name, started.component!!.className)

        // Runs onCreate and onStartCommand with flags 0 and start id 1. Idling the service looper
        // lets the compression run, and idling the main looper then delivers the end to the
        // screen.
        val service = Robolectric.buildService(CompressService::class.java, started).create().startCommand(0, 1).get()
        shadowOf(service.looper).idle()
        idle()

        assertTrue(Host.file("Out/a.jpg").exists())
        assertTrue(activity.isFinishing)
        assertTrue(startedCompleted(activity))
        // resumed after the end, a screen moves on at once
        CompressService.jobId = Commons.getPendingJobId(context)
        assertTrue(startedCompleted(progress()))
    }

    @Test
    fun progressBroadcastsShowPercentageAndCounts() {
        // Matching jobId to the pending id, together with the statics set below, gives the screen
        // a current job to show.
        CompressService.jobId = Commons.getPendingJobId(context)
        val activity = progress()
        CompressService.apply {
            staticVariablesInitialized = true; isFromFolder = false
            totalFileCount = 4; fileLeftCount = 1; completedCount = 2; failedCount = 1; sizeSaved = 1536
        }
        // The broadcast is limited to this package and carries no extras, so the screen must read
        // the counters from the statics.
        context.sendBroadcast(Intent(ProgressActivity.progressUpdateActionName).setPackage(context.packageName))
        idle()
        // Total 4 with 1 left means 3 of 4 are done, which gives 75%; 1536 shows as 1.5 MB, which
        // is 1536 divided by 1024.
        assertEquals("75%", text(activity, R.id.textPercentage))
        assertEquals("Photos left: 1", text(activity, R.id.textFilesLeft))
        assertEquals("Photos failed: 1", text(activity, R.id.textFilesFailed))
        assertEquals("Saved: 1.5 MB", text(activity, R.id.textSizeSaved))
    }

    @Test
    fun cancelIsConfirmedFirst() {
        CompressService.jobId = Commons.getPendingJobId(context)
        CompressService.staticVariablesInitialized = true
        val activity = progress()
        activity.findViewById<Button>(R.id.buttonProgressCancel).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        // Declining keeps the job running, so canceled stays false.
        assertFalse(CompressService.canceled)

        // Back press raises the same confirmation, and accepting it sets canceled.
        activity.onBackPressedDispatcher.onBackPressed()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(CompressService.canceled)
    }
}
