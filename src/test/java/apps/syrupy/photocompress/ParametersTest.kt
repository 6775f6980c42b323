/*
 * Drives the parameters screen under Robolectric. Each test stores values through Commons, builds
 * ParametersActivity through its full start-up, then checks or clicks its controls and reads back
 * what Commons holds. Control changes reach storage on pause, so tests that change a control call
 * pause before reading. The replace test chains the save dialog, its don't-show checkbox and the
 * follow-up folder prompt, idling the main looper after each click.
 */
package apps.syrupy.photocompress

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.checkbox.getCheckBoxPrompt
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
class ParametersTest {
    private val context get() = Host.context

    /**
     * setup() runs create, start and resume, so the controls already show stored values when a
     * test reads them; each call builds a new instance, which is how a second visit is made.
     */
    private fun parameters() = Robolectric.buildActivity(ParametersActivity::class.java).setup()

    @Test
    fun controlsShowStoredValuesAndStoreChangesOnPause() {
        Commons.setParameterCompressAutoQuality(context, false)
        Commons.setParameterCompressManualPercentage(context, 55)
        Commons.setParameterResizeEnabled(context, true)
        Commons.setParameterResizeInSample(context, 4)
        val screen = parameters()
        val activity = screen.get()
        val quality = activity.findViewById<SeekBar>(R.id.seekBarManualQuality)
        val resize = activity.findViewById<SeekBar>(R.id.seekBarResize)
        assertTrue(activity.findViewById<RadioButton>(R.id.radioCompressManual).isChecked)
        // The quality bar is offset by ten from the percentage: stored 55 shows as progress 45,
        // and progress 90 is stored back as 100.
        assertEquals(45, quality.progress)
        assertEquals("Quality: 55%", activity.findViewById<TextView>(R.id.textManualQualityPercentage).text.toString())
        // A stored in-sample of 4 shows as resize progress 1, and the label names that divisor.
        assertEquals(1, resize.progress)
        assertEquals("Width and height divided by 4", activity.findViewById<TextView>(R.id.textReduceSizePercentage).text.toString())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.textViewWarning).visibility)

        quality.progress = 90
        // Turning compression off disables both the auto radio and the quality bar, and on pause
        // it is stored as disabled.
        activity.findViewById<Switch>(R.id.switchCompress).isChecked = false
        assertFalse(activity.findViewById<RadioButton>(R.id.radioCompressAuto).isEnabled)
        assertFalse(quality.isEnabled)
        screen.pause()
        assertEquals(100, Commons.getParameterCompressManualPercentage(context))
        assertFalse(Commons.getParameterCompressEnabled(context))

        activity.findViewById<Button>(R.id.buttonCancel).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun largestResizeFactorShowsAgainOnTheNextVisit() {
        Commons.setParameterResizeEnabled(context, true)
        val first = parameters()
        val resize = first.get().findViewById<SeekBar>(R.id.seekBarResize)
        // Pushing the bar to its maximum must store 4, and a fresh screen must put the bar back at
        // its maximum rather than a lower step.
        resize.progress = resize.max
        first.pause()
        assertEquals(4, Commons.getParameterResizeInSample(context))
        assertEquals(resize.max, parameters().get().findViewById<SeekBar>(R.id.seekBarResize).progress)
    }

    @Test
    fun pngSessionForcesAutoQuality() {
        Commons.setParameterCompressAutoQuality(context, false)
        // A PNG in the session overrides the stored manual choice: auto is checked, the manual
        // radio takes its PNG label and the quality bar is disabled.
        Commons.setSessionHasPNG(context, true)
        val activity = parameters().get()
        val manual = activity.findViewById<RadioButton>(R.id.radioCompressManual)
        assertTrue(activity.findViewById<RadioButton>(R.id.radioCompressAuto).isChecked)
        assertEquals(context.getString(R.string.radio_compress_manual_haspng), manual.text.toString())
        assertFalse(activity.findViewById<SeekBar>(R.id.seekBarManualQuality).isEnabled)
    }

    @Test
    fun replaceAsksBeforeSavingAndKeepsDontShowOnlyOnContinue() {
        // Operation type 1 is the replace mode, which makes Save open a confirmation dialog first.
        Commons.setFileOperationType(context, 1)
        val activity = parameters().get()
        // Clicks Save, sets the checkbox of the newest dialog, presses the given button and idles
        // the main looper so the dialog's posted callbacks run before the asserts.
        fun answer(button: WhichButton, dontShow: Boolean) {
            activity.findViewById<Button>(R.id.buttonSave).performClick()
            val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
            dialog.getCheckBoxPrompt().isChecked = dontShow
            dialog.getActionButton(button).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Negative and neutral never store don't-show, even with the box ticked; neutral also
        // opens the settings screen.
        answer(WhichButton.NEGATIVE, dontShow = true)
        assertFalse(Commons.getDontShowReplaceConfirmation(context))

        answer(WhichButton.NEUTRAL, dontShow = true)
        assertFalse(Commons.getDontShowReplaceConfirmation(context))
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // Only continue stores don't-show, and the output folder prompt then appears with its
        // replace-specific message.
        answer(WhichButton.POSITIVE, dontShow = true)
        assertTrue(Commons.getDontShowReplaceConfirmation(context))
        val prompt = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertEquals(context.getString(R.string.dialog_pick_document_tree_message_for_replace_nofail),
            prompt.findViewById<TextView>(android.R.id.message)!!.text.toString())
    }
}
