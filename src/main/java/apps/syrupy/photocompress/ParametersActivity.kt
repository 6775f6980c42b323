/*
 * Lets the user set compression and resize parameters for a photo job, then checks or asks for an
 * output location and hands off to ProgressActivity. onCreate binds the views, fills them from
 * stored preferences and applies the PNG restriction, and only then attaches the listeners that
 * keep enabled states, labels and the resize warning in step with the switches, radios and seek
 * bars. Save and share-only both store the parameters, set starting, and go through
 * promptForOutputDirectoryOrStart. That method either calls start directly or opens a dialog
 * leading to a folder chooser or the system tree picker, whose result returns through
 * onActivityResult. The seek bar mappings used for loading and saving must stay inverse to each
 * other, and a banner ad loads only when EUCookieConsentManager allows it, with a bounded retry on
 * failure.
 */
package apps.syrupy.photocompress

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.documentfile.provider.DocumentFile

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.checkbox.checkBoxPrompt
import com.afollestad.materialdialogs.checkbox.isCheckPromptChecked
import com.afollestad.materialdialogs.files.folderChooser
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.material.dialog.MaterialAlertDialogBuilder

import java.io.File

import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Covers the deprecated calls this class relies on, such as startActivityForResult for the
 * document tree picker.
 */
@Suppress("DEPRECATION")
class ParametersActivity : AppCompatActivity() {

    lateinit var buttonCancel: Button
    lateinit var buttonSave: Button
    lateinit var buttonShareOnly: Button

    lateinit var switchCompress: Switch
    lateinit var radioCompressAutoQuality: RadioButton
    lateinit var radioCompressManualQuality: RadioButton
    lateinit var seekBarManualQuality: SeekBar
    lateinit var textMinQuality: TextView
    lateinit var textMaxQuality: TextView
    lateinit var textManualQualityPercentage: TextView

    lateinit var switchResize: Switch
    lateinit var seekBarResize: SeekBar
    lateinit var textReduceSizePercentage: TextView

    lateinit var imageViewWarning: ImageView
    lateinit var textViewWarning: TextView
    lateinit var adView: AdView
    /**
     * Set once a save or share-only run begins; while true, onPause skips writing preferences,
     * since the values were already written before the output directory flow started.
     */
    var starting = false
    /**
     * Counts banner load retries; reset to 0 in onCreate and after each successful load, and
     * compared with BANNER_AD_MAX_RETRIES in onAdFailedToLoad.
     */
    var bannerAdRetries = 0

    /**
     * Checks whether adView is initialized because the view is only assigned late in onCreate;
     * without consent or before that point the call does nothing.
     */
    fun reloadBannerAd() {
        if (::adView.isInitialized && EUCookieConsentManager.canLoadAd(applicationContext)) {
            Commons.initializeAdmobIfUninitialized(this)
            adView.loadAd(EUCookieConsentManager.buildAdRequest(this))
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Theme.loadTheme(this)
        super.onCreate(savedInstanceState)
        CommonsJava.applyDynamicColorsToActivityIfEnabled(this)
        StatusBarColoring.setStatusBarColor(this, window)
        setContentView(R.layout.activity_parameters)
        setupActionBar()

        // Reset on each creation, so preferences are saved on pause until a run is actually
        // started.
        starting = false

        switchCompress = findViewById<Switch>(R.id.switchCompress)
        radioCompressAutoQuality = findViewById<RadioButton>(R.id.radioCompressAuto)
        radioCompressManualQuality = findViewById<RadioButton>(R.id.radioCompressManual)
        seekBarManualQuality = findViewById<SeekBar>(R.id.seekBarManualQuality)
        textManualQualityPercentage = findViewById<TextView>(R.id.textManualQualityPercentage)

        switchResize = findViewById<Switch>(R.id.switchResize)
        seekBarResize = findViewById<SeekBar>(R.id.seekBarResize)
        textReduceSizePercentage = findViewById<TextView>(R.id.textReduceSizePercentage)

        buttonCancel = findViewById<Button>(R.id.buttonCancel)
        buttonCancel.setOnClickListener { onClickButtonCancel() }

        buttonSave = findViewById<Button>(R.id.buttonSave)
        buttonSave.setOnClickListener { onClickButtonSave() }

        buttonShareOnly = findViewById<Button>(R.id.buttonShareOnly)
        buttonShareOnly.setOnClickListener { onClickButtonShareOnly() }

        textMinQuality = findViewById<TextView>(R.id.textMinQuality)
        textMaxQuality = findViewById<TextView>(R.id.textMaxQuality)

        imageViewWarning = findViewById<ImageView>(R.id.imageViewWarning)
        textViewWarning = findViewById<TextView>(R.id.textViewWarning)

        // Both run before any listener is attached, so setting checked states and progress here
        // updates the widgets without triggering the listener logic below.
        updateUIFromSharedPreferences()
        updateUIBasedOnPNGOnly()

        // Turning compression on brings the radios back, but the quality bar and its labels are
        // enabled only if manual quality is chosen; turning it off disables all of them.
        switchCompress.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                radioCompressAutoQuality.isEnabled = true
                radioCompressManualQuality.isEnabled = true
                seekBarManualQuality.isEnabled = radioCompressManualQuality.isChecked
                textManualQualityPercentage.isEnabled = radioCompressManualQuality.isChecked
                textMaxQuality.isEnabled = radioCompressManualQuality.isChecked
                textMinQuality.isEnabled = radioCompressManualQuality.isChecked
            } else {
                radioCompressAutoQuality.isEnabled = false
                radioCompressManualQuality.isEnabled = false
                seekBarManualQuality.isEnabled = false
                textManualQualityPercentage.isEnabled = false
                textMaxQuality.isEnabled = false
                textMinQuality.isEnabled = false
            }
        }

        radioCompressManualQuality.setOnCheckedChangeListener { _, isChecked ->
            seekBarManualQuality.isEnabled = isChecked
            textManualQualityPercentage.isEnabled = isChecked
            textMaxQuality.isEnabled = isChecked
            textMinQuality.isEnabled = isChecked
        }

        seekBarManualQuality.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // The bar is shifted so its maximum shows 100: the displayed value is progress +
                // (100 - max). With a max of 70, progress 0 shows 30 and progress 70 shows 100.
                textManualQualityPercentage.setText(getString(R.string.text_manual_quality_percentage, (progress + (100 - seekBarManualQuality.max))))
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {

            }
        })

        // The resize factor is 2^(progress + 1): progress 0 gives 2, 1 gives 4, 2 gives 8. The
        // warning shows only while resizing is on and progress reaches
        // MINIMUM_SEEK_BAR_RESIZE_VALUE_FOR_WARNING, which is a factor of 4 or more.
        switchResize.setOnCheckedChangeListener { _, isChecked ->
            seekBarResize.isEnabled = isChecked
            textReduceSizePercentage.isEnabled = isChecked
            if (isChecked) {
                textReduceSizePercentage.text = getString(R.string.text_reduce_size, 2.0.pow((seekBarResize.progress + 1).toDouble()).toInt())
            } else {
                textReduceSizePercentage.text = getString(R.string.text_reduce_size_disabled)
            }
            if (isChecked && seekBarResize.progress >= MINIMUM_SEEK_BAR_RESIZE_VALUE_FOR_WARNING) {
                textViewWarning.visibility = View.VISIBLE
                imageViewWarning.visibility = View.VISIBLE
            } else {
                textViewWarning.visibility = View.INVISIBLE
                imageViewWarning.visibility = View.INVISIBLE
            }
        }

        seekBarResize.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Uses the same 2^(progress + 1) mapping as the switch listener and repeats the
                // warning check, so either control can show or hide the warning.
                textReduceSizePercentage.text = getString(R.string.text_reduce_size, 2.0.pow((progress + 1).toDouble()).toInt())
                if (switchResize.isChecked && progress >= MINIMUM_SEEK_BAR_RESIZE_VALUE_FOR_WARNING) {
                    textViewWarning.visibility = View.VISIBLE
                    imageViewWarning.visibility = View.VISIBLE
                } else {
                    textViewWarning.visibility = View.INVISIBLE
                    imageViewWarning.visibility = View.INVISIBLE
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {

            }
        })

        // The listener is attached before the first loadAd below, so a failure on that first
        // request is handled too.
        bannerAdRetries = 0
        Commons.initializeAdmobIfUninitialized(this)
        adView = findViewById<AdView>(R.id.adView)
        adView.adListener = object : AdListener() {
            override fun onAdLoaded() {
                bannerAdRetries = 0
                super.onAdLoaded()
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
                super.onAdFailedToLoad(adError)
                // With BANNER_AD_MAX_RETRIES at 1 this allows one retry: the first failure sees 0
                // and reloads, doubling 0 on a no-fill leaves 0, then the count becomes 1, so a
                // second failure stops.
                if (bannerAdRetries < BANNER_AD_MAX_RETRIES) {
                    // Retry
                    if (EUCookieConsentManager.canLoadAd(applicationContext)) {
                        reloadBannerAd()
                    }
                    // No-fill errors double the count before the increment, which uses up the
                    // retry budget faster once the count is above 0.
                    if (adError.code == AdRequest.ERROR_CODE_NO_FILL || adError.code == AdRequest.ERROR_CODE_MEDIATION_NO_FILL) {
                        bannerAdRetries *= 2
                    }
                    bannerAdRetries++
                }
            }

            override fun onAdOpened() {
                super.onAdOpened()
            }

            override fun onAdClicked() {
                // Reports each banner click to AdLimiter before the default handling.
                AdLimiter.onAdClick(applicationContext)
                super.onAdClicked()
            }

            override fun onAdClosed() {
                super.onAdClosed()
            }
        }

        // The first request is also gated on consent; when consent is not given, no ad request is
        // made here.
        if (EUCookieConsentManager.canLoadAd(this)) {
            adView.loadAd(EUCookieConsentManager.buildAdRequest(this))
        }
    }

    /**
     * Fills the widgets from stored parameters. Enabled states are computed from the checked
     * states set just above, because no listener is attached yet to do it.
     */
    fun updateUIFromSharedPreferences() {
        switchCompress.isChecked = Commons.getParameterCompressEnabled(this)
        radioCompressAutoQuality.isEnabled = switchCompress.isChecked
        radioCompressManualQuality.isEnabled = switchCompress.isChecked

        radioCompressAutoQuality.isChecked = Commons.getParameterCompressAutoQuality(this)
        radioCompressManualQuality.isChecked = !radioCompressAutoQuality.isChecked

        seekBarManualQuality.isEnabled = radioCompressManualQuality.isChecked && radioCompressManualQuality.isEnabled
        textMaxQuality.isEnabled = radioCompressManualQuality.isChecked && radioCompressManualQuality.isEnabled
        textMinQuality.isEnabled = radioCompressManualQuality.isChecked && radioCompressManualQuality.isEnabled
        textManualQualityPercentage.isEnabled = radioCompressManualQuality.isChecked && radioCompressManualQuality.isEnabled

        // Inverse of the display formula: a stored 50 with a max of 70 gives progress 50 - 30 =
        // 20.
        seekBarManualQuality.progress = Commons.getParameterCompressManualPercentage(this) - (100 - seekBarManualQuality.max)
        textManualQualityPercentage.text = getString(R.string.text_manual_quality_percentage, Commons.getParameterCompressManualPercentage(this))

        switchResize.isChecked = Commons.getParameterResizeEnabled(this)
        seekBarResize.isEnabled = switchResize.isChecked
        textReduceSizePercentage.isEnabled = switchResize.isChecked
        // Turns a stored factor back into a bar position as the integer square root minus 1: a
        // factor of 2 gives 1 - 1 = 0, and a factor of 4 gives 2 - 1 = 1, matching the 2^(progress
        // + 1) mapping.
        seekBarResize.progress = sqrt(Commons.getParameterResizeInSample(this).toDouble()).toInt() - 1
        if (switchResize.isChecked) {
            textReduceSizePercentage.text = getString(R.string.text_reduce_size, 2.0.pow((seekBarResize.progress + 1).toDouble()).toInt())
        } else {
            textReduceSizePercentage.text = getString(R.string.text_reduce_size_disabled)
        }
        // Same warning rule as the listeners, applied once to the loaded values.
        if (switchResize.isChecked && seekBarResize.progress >= MINIMUM_SEEK_BAR_RESIZE_VALUE_FOR_WARNING) {
            textViewWarning.visibility = View.VISIBLE
            imageViewWarning.visibility = View.VISIBLE
        } else {
            textViewWarning.visibility = View.INVISIBLE
            imageViewWarning.visibility = View.INVISIBLE
        }
    }

    /**
     * When the session contains PNG files, forces automatic quality and relabels the manual radio;
     * otherwise the widgets are left as they are.
     */
    fun updateUIBasedOnPNGOnly() {
        if (Commons.getSessionHasPNG(this)) {
            // Disable manual compression percentage when the session contains PNG files
            radioCompressManualQuality.isChecked = false
            seekBarManualQuality.isEnabled = false
            textManualQualityPercentage.isEnabled = false
            textMaxQuality.isEnabled = false
            textMinQuality.isEnabled = false
            radioCompressAutoQuality.isChecked = true
            radioCompressManualQuality.text = getText(R.string.radio_compress_manual_haspng)
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs again once listeners are attached. It disables the quality widgets itself, since
        // a manual radio already unchecked in onCreate fires no listener.
        updateUIBasedOnPNGOnly()
    }

    override fun onPause() {
        super.onPause()
        // Skipped once a run has started, because executeSave and onClickButtonShareOnly already
        // wrote the values before leaving this screen.
        if (!starting) {
            saveToSharedPreferences()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent?) {
        super.onActivityResult(requestCode, resultCode, resultData)
        // A cancelled or failed picker result returns silently, without a retry prompt.
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        if (requestCode == REQUEST_CODE_DOCUMENT_TREE) {
            onActivityResultDocumentTree(resultData)
        }
    }

    /**
     * Stores the picked tree URI only if it resolves to an existing, writable directory. Otherwise
     * it reopens the prompt in failure mode with aRetry set, so cancelling that prompt ends with a
     * toast rather than another picker.
     */
    fun onActivityResultDocumentTree(resultData: Intent?) {
        if (resultData == null) {
            return
        }
        val uri = resultData.data
        if (uri == null) {
            promptForOutputDirectory(dueToFailure = true, aRetry = true)
            return
        }
        val outputDirDocumentFile = DocumentFile.fromTreeUri(this, uri)
        if (outputDirDocumentFile == null || !outputDirDocumentFile.exists() || !outputDirDocumentFile.isDirectory || !outputDirDocumentFile.canWrite()) {
            promptForOutputDirectory(dueToFailure = true, aRetry = true)
            return
        }
        // The URI is stored as the output dir, added to the known tree URIs and marked initialized
        // before start, so later runs can pass the checks in promptForOutputDirectoryOrStart
        // without prompting.
        Commons.setOutputDir(this, uri.toString())
        CommonsJava.addToTreeUris(applicationContext, uri)
        Commons.setOutputDirInitialized(this, true)
        start()
    }

    fun onClickButtonCancel() {
        finish()
    }

    fun onClickButtonSave() {
        // File operation type 1 is the replace-originals mode, as promptForOutputDirectory also
        // treats it; the warning appears unless the user chose not to see it again.
        if (Commons.getFileOperationType(this) == 1
                && !Commons.getDontShowReplaceConfirmation(this)) {
            MaterialDialog(this).show {
                message(R.string.dialog_replace_message)
                title(R.string.dialog_replace_title)
                checkBoxPrompt(R.string.dialog_replace_dont_show_again) {}
                positiveButton(R.string.dialog_replace_continue) {
                    // The don't-show choice is saved only when the user continues; cancelling or
                    // opening settings keeps the warning for next time.
                    if (isCheckPromptChecked()) {
                        Commons.setDontShowReplaceConfirmation(applicationContext, true)
                    }
                    executeSave()
                }
                negativeButton(R.string.dialog_replace_cancel) {}
                neutralButton(R.string.dialog_replace_change_settings) { openSettings() }
            }
        } else {
            executeSave()
        }
    }

    fun openSettings() {
        val settingsIntent = Intent(this, SettingsActivity::class.java)
        startActivity(settingsIntent)
    }

    /**
     * Marks a normal save rather than share-only and stores the parameters. It sets starting
     * before the flow that may leave this screen, so onPause does not write them again.
     */
    fun executeSave() {
        Commons.setParameterShareOnly(this, false)
        saveToSharedPreferences()
        starting = true
        promptForOutputDirectoryOrStart()
    }

    /**
     * Same as executeSave but with share-only set; in that mode promptForOutputDirectoryOrStart
     * starts without checking any output directory.
     */
    fun onClickButtonShareOnly() {
        Commons.setParameterShareOnly(this, true)
        saveToSharedPreferences()
        starting = true
        promptForOutputDirectoryOrStart()
    }

    /**
     * Chooses between starting now and asking for a folder. With no stored directory only noUri is
     * set, so the prompt uses the first-time wording. A stored directory that cannot be resolved
     * or written sets noPermissions and uses the failure wording, while share-only skips the
     * checks.
     */
    fun promptForOutputDirectoryOrStart() {
        var noUri: Boolean
        var noPermissions: Boolean
        if (!Commons.getOutputDirInitialized(this) && !Commons.getParameterShareOnly(this)) {
            noUri = true
            noPermissions = false
        } else if (!Commons.getParameterShareOnly(this)) {
            if (!Commons.isAndroidKitkatOrBelow()) {
                Commons.takePersistableUrisPermissionsFromTreeUris(applicationContext)
                try {
                    val outputDirDocumentFile = DocumentFile.fromTreeUri(this, Uri.parse(Commons.getOutputDir(applicationContext)))
                    noUri = false
                    noPermissions = (outputDirDocumentFile == null || !outputDirDocumentFile.exists() || !outputDirDocumentFile.isDirectory || !outputDirDocumentFile.canWrite())
                } catch (e: IllegalArgumentException) {
                    noUri = true
                    noPermissions = true
                }
            } else {
                // On KitKat and below the output is a plain file path. A missing folder is created
                // first, and any error from mkdirs is ignored because the checks that follow
                // decide the outcome.
                val outputDirString = Commons.getOutputDir(applicationContext)
                val outputDirFile = File(outputDirString)
                if (!outputDirFile.exists() || !outputDirFile.isDirectory) {
                    try {
                        outputDirFile.mkdirs()
                    } catch (e: Exception) {
                    }

                }
                noUri = false
                noPermissions = (!outputDirFile.exists() || !outputDirFile.isDirectory || !outputDirFile.canWrite())
            }
        } else {
            noUri = false
            noPermissions = false
        }
        if (noUri || noPermissions) {
            promptForOutputDirectory(dueToFailure = noPermissions)
        } else {
            start()
        }

    }

    private fun setupActionBar() {
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Explains why a folder is needed, with the wording chosen by replace mode and by
     * dueToFailure. OK opens the picker. Cancelling also opens it unless aRetry is set; in that
     * case a toast ends the flow and the screen stays open.
     */
    fun promptForOutputDirectory(dueToFailure: Boolean, aRetry: Boolean = false) {

        val replaceOriginalFiles = Commons.getFileOperationType(applicationContext) == 1

        val builder = MaterialAlertDialogBuilder(this)

        if (!dueToFailure) {
            if (replaceOriginalFiles)
                builder.setMessage(R.string.dialog_pick_document_tree_message_for_replace_nofail)
            else
                builder.setMessage(R.string.dialog_pick_document_tree_message_nofail)
        } else {
            if (replaceOriginalFiles)
                builder.setMessage(R.string.dialog_pick_document_tree_message_for_replace_fail)
            else
                builder.setMessage(R.string.dialog_pick_document_tree_message_fail)
        }

        if (replaceOriginalFiles)
            builder.setTitle(R.string.dialog_pick_document_tree_for_replace_title)
        else
            builder.setTitle(R.string.dialog_pick_document_tree_title)
        builder.setPositiveButton(R.string.dialog_pick_document_tree_ok) { _, _ -> promptForOutputDirectory() }
        builder.setCancelable(true)
        builder.setOnCancelListener {
            if (aRetry) {
                Toast.makeText(this, R.string.toast_parameters_documenttree_cancel, Toast.LENGTH_SHORT).show()
            } else {
                promptForOutputDirectory()
            }
        }
        val dialog = builder.create()
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()
    }

    /**
     * Picks the folder UI by platform level: a file-path chooser with folder creation on KitKat
     * and below, otherwise the system tree picker, whose result comes back through
     * onActivityResult with REQUEST_CODE_DOCUMENT_TREE.
     */
    private fun promptForOutputDirectory() {

        if (Commons.isAndroidKitkatOrBelow()) {
            MaterialDialog(this).show {
                folderChooser(emptyTextRes = R.string.folder_selector_empty, allowFolderCreation = true, folderCreationLabel = R.string.folder_selector_new_folder) { _, file ->
                    onFolderSelected(file)
                }
            }
        } else {
            val i = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
            i.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
            i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            startActivityForResult(i, REQUEST_CODE_DOCUMENT_TREE)
        }
    }

    /**
     * Accepts a chooser result only if it is an existing, writable directory; otherwise the
     * failure prompt is shown with aRetry set.
     */
    fun onFolderSelected(file: File) {
        if (file.exists() && file.canWrite() && file.isDirectory) {
            Commons.setOutputDirInitialized(this, true)
            Commons.setOutputDir(this, file.absolutePath)
            start()
        } else {
            promptForOutputDirectory(dueToFailure = true, aRetry = true)
        }
    }

    /**
     * Stamps the pending job with the current time in milliseconds, opens ProgressActivity and
     * finishes this screen, so pressing back does not return here.
     */
    fun start() {
        Commons.setPendingJobId(this, System.currentTimeMillis())
        startActivity(Intent(this, ProgressActivity::class.java))
        finish()
    }

    /**
     * Stores what the widgets show. The resize factor is written only while resizing is on, so
     * turning it off keeps the last factor. The quality value uses the same shift as the label:
     * progress 20 with a max of 70 stores 50.
     */
    fun saveToSharedPreferences() {
        Commons.setParameterCompressEnabled(this, switchCompress.isChecked)
        Commons.setParameterResizeEnabled(this, switchResize.isChecked)
        if (switchResize.isChecked) {
            Commons.setParameterResizeInSample(this, 2.0.pow((seekBarResize.progress + 1).toDouble()).toInt())
        }
        Commons.setParameterCompressAutoQuality(this, radioCompressAutoQuality.isChecked)
        Commons.setParameterCompressManualPercentage(this, seekBarManualQuality.progress + (100 - seekBarManualQuality.max))
    }

    companion object {
        /**
         * Request code matched in onActivityResult for the document tree picker.
         */
        val REQUEST_CODE_DOCUMENT_TREE = 0
        /**
         * Bar position at which the resize warning appears; position 1 is a factor of 4.
         */
        val MINIMUM_SEEK_BAR_RESIZE_VALUE_FOR_WARNING = 1
        /**
         * Number of failed banner loads that still trigger a reload.
         */
        val BANNER_AD_MAX_RETRIES = 1
    }
}
