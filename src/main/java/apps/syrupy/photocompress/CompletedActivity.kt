/*
 * Shows the outcome of a compression job and lets the user share the results or leave. onCreate
 * first loads the success, failed and force-copy lists of files and URIs from Commons and counts
 * them. It then uses those counts, CompressService.canceled and the chosen file operation to pick
 * the title, message, size-saved line, icon and share button. Done, back and the up arrow all go
 * through onButtonDoneClick. That method shows a preloaded interstitial first and finishes only
 * after the ad is dismissed or fails to show. Every banner and interstitial request is gated by
 * EUCookieConsentManager.canLoadAd.
 */
package apps.syrupy.photocompress

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import java.io.File
import java.text.NumberFormat

class CompletedActivity : AppCompatActivity() {
    companion object {
        /**
         * Set by onResume just before the automatic share in share-only mode, so later resumes do
         * not open the share sheet again. This class never resets it to false, and it lives in the
         * companion, so it outlasts any single instance.
         */
        @Volatile
        var shareOnlyShared = false

        /**
         * Retry limits compared with bannerAdRetries and interstitialRetries in the ad failure
         * callbacks.
         */
        val BANNER_AD_MAX_RETRIES = 0
        val INTERSTITIAL_AD_MAX_RETRIES = 0
    }

    var interstitialRetries = 0
    var bannerAdRetries    = 0
    /**
     * Filled by loadSuccessFailedForceCopyListsFromSharedPrefs, and each count is the file list
     * size plus the URI list size. They must be set before any of the onCreate branching reads
     * them.
     */
    var failedCount        = 0
    var successCount       = 0
    var forceCopyCount     = 0
    lateinit var adView: AdView
    /**
     * Holds a loaded interstitial until it is shown, dismissed or fails to show. Any of those
     * clears it back to null.
     */
    private var mInterstitialAd: InterstitialAd? = null
    lateinit var failedFiles    : List<File>
    lateinit var failedUris     : List<Uri>
    lateinit var successFiles   : List<File>
    lateinit var successUris    : List<Uri>
    lateinit var forceCopyFiles : List<File>
    lateinit var forceCopyUris  : List<Uri>

    /**
     * True only while an interstitial is held, so onButtonDoneClick uses it to decide whether an
     * ad is shown before finishing.
     */
    private val isInterstitialReady
        get() = mInterstitialAd != null

    /**
     * Requests an interstitial only when consent allows it, Commons reports one is due, and none
     * is already held. The ad arrives asynchronously through the callback, so a Done press before
     * then simply finishes the activity.
     */
    private fun loadInterstitialIfDue() {
        if (EUCookieConsentManager.canLoadAd(this)) {
            Commons.initializeAdmobIfUninitialized(this)
            if (Commons.shouldShowInterstitial(applicationContext) && !isInterstitialReady) {
                InterstitialAd.load(this, Commons.completedActivityInterstitialAdUnitId,
                        EUCookieConsentManager.buildAdRequest(this),
                        object : InterstitialAdLoadCallback() {
                            override fun onAdLoaded(interstitialAd: InterstitialAd) {
                                // Keeping the ad here is what later lets onButtonDoneClick route
                                // through showInterstitialAdIfLoaded.
                                mInterstitialAd = interstitialAd
                                interstitialRetries = 0
                            }
                            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                                // Clearing the reference makes isInterstitialReady false, so Done
                                // finishes directly instead of waiting on an ad.
                                mInterstitialAd = null
                                super.onAdFailedToLoad(loadAdError)
                                if(interstitialRetries < INTERSTITIAL_AD_MAX_RETRIES) {
                                    if (EUCookieConsentManager.canLoadAd(applicationContext)) {
                                        reloadInterstitialAd()
                                    }
                                    if(loadAdError.code == AdRequest.ERROR_CODE_NO_FILL || loadAdError.code == AdRequest.ERROR_CODE_MEDIATION_NO_FILL)
                                        interstitialRetries *= 2
                                    interstitialRetries++
                                }
                            }
                        })
            }
        }
    }

    // display ad if loaded, otherwise go back
    fun showInterstitialAdIfLoaded() {
        // Without consent no ad is shown, and bypassAd is passed as true so onButtonDoneClick
        // finishes instead of calling back into this method.
        if (!EUCookieConsentManager.canLoadAd(this)) {
            onButtonDoneClick(true)
            return
        }
        if(isInterstitialReady) {
            // The callback is attached before show, so every way the ad can end, dismissal or
            // failure to show, reaches finish.
            mInterstitialAd!!.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdClicked() {
                    // Notify AdLimiter that an ad was clicked
                    AdLimiter.onAdClick(applicationContext)
                    super.onAdClicked()
                }
                // The reference is cleared before finishing, and passing true stops
                // onButtonDoneClick from trying to show the same ad again.
                override fun onAdDismissedFullScreenContent() {
                    super.onAdDismissedFullScreenContent()
                    mInterstitialAd = null
                    onButtonDoneClick(true)
                }
                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    super.onAdFailedToShowFullScreenContent(adError)
                    mInterstitialAd = null
                    onButtonDoneClick(true)
                }
                override fun onAdShowedFullScreenContent() {
                    // Reports the display to Commons once the ad is actually on screen, not when
                    // it merely loaded.
                    Commons.onInterstitialShown(applicationContext)
                    super.onAdShowedFullScreenContent()
                }
            }
            mInterstitialAd!!.show(this)
        } else {
            onButtonDoneClick(true)
        }
    }

    /**
     * Does nothing until onCreate has assigned adView.
     */
    fun reloadBannerAd() {
        if(this::adView.isInitialized) {
            if (EUCookieConsentManager.canLoadAd(applicationContext)) {
                Commons.initializeAdmobIfUninitialized(this)
                adView.loadAd(EUCookieConsentManager.buildAdRequest(this))
            }
        }
    }

    fun reloadInterstitialAd() {
        if (EUCookieConsentManager.canLoadAd(applicationContext)) {
            Commons.initializeAdmobIfUninitialized(this)
            loadInterstitialIfDue()
        }
    }

    /**
     * The theme is loaded before super.onCreate, so the activity is created with it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        Theme.loadTheme(this)
        super.onCreate(savedInstanceState)
        CommonsJava.applyDynamicColorsToActivityIfEnabled(this)
        StatusBarColoring.setStatusBarColor(this, window)
        setContentView(R.layout.activity_completed)
        setupActionBar()
        val textCompletedTitle: TextView = findViewById(R.id.textCompletedTitle)
        val textCompletedMessage: TextView = findViewById(R.id.textCompletedMessage)
        val textSizeSavedCompletedActivity: TextView = findViewById(R.id.textSizeSavedCompletedActivity)
        val buttonShare: TextView = findViewById(R.id.buttonShare)
        val buttonDone: TextView = findViewById(R.id.buttonDone)
        val imageIcon: ImageView = findViewById(R.id.imageIcon)
        // Must run before the title and message branches below, which read the counts it sets.
        loadSuccessFailedForceCopyListsFromSharedPrefs()
        buttonShare.setOnClickListener { onButtonShareClick() }
        buttonDone.setOnClickListener { onButtonDoneClick() }
        when {
            CompressService.canceled -> {
                textCompletedTitle.text = getString(R.string.completed_activity_canceled_text_title)
            }
            successCount == 0 && failedCount > 0 -> {
                textCompletedTitle.text = getString(R.string.completed_activity_nofile_text_title)
            }
            else -> {
                textCompletedTitle.text = getString(R.string.completed_activity_text_title)
            }
        }
        // Three modes pick the message: share-only, save to the output directory (operation type 0
        // or an intent override), or replace. Each mode has three cases: nothing processed, only
        // failures, or at least one success. For example, 3 successes and 1 failure fall to the
        // else case, and the plural form is chosen for 3.
        if(Commons.getParameterShareOnly(applicationContext)) {
            when {
                successCount <= 0 && failedCount <= 0 -> {
                    textCompletedMessage.text = if (CompressService.canceled) {
                        getString(R.string.completed_activity_canceled_text_message_share_only_on_null)
                    } else {
                        getString(R.string.completed_activity_text_message_share_only_on_null)
                    }
                }
                successCount <= 0 && failedCount != 0 -> {
                    textCompletedMessage.text = getString(R.string.completed_activity_nofile_text_message_share_only)
                }
                else -> {
                    textCompletedMessage.text = if (CompressService.canceled) {
                        resources.getQuantityString(R.plurals.completed_activity_canceled_text_message_share_only, successCount, successCount)
                    } else {
                        resources.getQuantityString(R.plurals.completed_activity_text_message_share_only, successCount, successCount)
                    }
                }
            }
        } else if ((Commons.getFileOperationType(applicationContext) == 0) || (Commons.getFileOperationFromIntentOverride(applicationContext))) {
            when {
                successCount <= 0 && failedCount <= 0 -> {
                    textCompletedMessage.text = if (CompressService.canceled) {
                        // Save mode messages pass the output directory as a format argument,
                        // including the empty-job case.
                        getString(R.string.completed_activity_canceled_text_message_save_on_null, outputDirString)
                    } else {
                        getString(R.string.completed_activity_text_message_save_on_null, outputDirString)
                    }
                }
                successCount <= 0 && failedCount != 0 -> {
                    textCompletedMessage.text = getString(R.string.completed_activity_nofile_text_message_save)
                }
                else -> {
                    textCompletedMessage.text = if (CompressService.canceled) {
                        resources.getQuantityString(R.plurals.completed_activity_canceled_text_message_save, successCount, successCount, outputDirString)
                    } else {
                        resources.getQuantityString(R.plurals.completed_activity_text_message_save, successCount, successCount, outputDirString)
                    }
                }
            }
        } else {
            when {
                successCount <= 0 && failedCount <= 0 -> {
                    textCompletedMessage.text = if (CompressService.canceled) {
                        getString(R.string.completed_activity_canceled_text_message_replace_on_null)
                    } else {
                        getString(R.string.completed_activity_text_message_replace_on_null)
                    }
                }
                successCount <= 0 && failedCount != 0 -> {
                    textCompletedMessage.text = getString(R.string.completed_activity_nofile_text_message_replace)
                }
                else -> {
                    textCompletedMessage.text = if (CompressService.canceled) {
                        resources.getQuantityString(R.plurals.completed_activity_canceled_text_message_replace, successCount, successCount)
                    } else {
                        resources.getQuantityString(R.plurals.completed_activity_text_message_replace, successCount, successCount)
                    }
                }
            }
        }
        // INVISIBLE rather than GONE keeps the button's space in the layout when there is nothing
        // to share.
        if (successCount > 0) {
            buttonShare.text = resources.getQuantityString(R.plurals.completed_activity_button_share, successCount)
        } else {
            buttonShare.visibility = View.INVISIBLE
        }
        val kilobytes = Commons.getNumberOfKilobytesLastSaved(applicationContext)
        // The size line is shown only when there was a success and the saved kilobytes are
        // positive.
        if (!(successCount <= 0 || kilobytes <= 0)) {
            val numberFormat = NumberFormat.getInstance()
            numberFormat.maximumFractionDigits = 2
            numberFormat.isGroupingUsed = true
            // Picks the unit by 1024 steps with at most two decimals. For example, 1536 KB shows
            // as 1.5 MB, and 2,097,152 KB shows as 2 GB.
            val formattedString = when {
                kilobytes < 1024L -> getString(R.string.size_statistics_kb, numberFormat.format(kilobytes))
                kilobytes < 1024L * 1024 -> getString(R.string.size_statistics_mb, numberFormat.format(kilobytes / 1024.0))
                kilobytes < 1024L * 1024 * 1024 -> getString(R.string.size_statistics_gb, numberFormat.format(kilobytes / 1024.0 / 1024.0))
                else -> getString(R.string.size_statistics_tb, numberFormat.format(kilobytes / 1024.0 / 1024.0 / 1024.0))
            }
            textSizeSavedCompletedActivity.text = getString(R.string.completed_activity_size_saved, formattedString)
            // When some files failed, the typeface is reset to normal.
            if (failedCount > 0) {
                textSizeSavedCompletedActivity.setTypeface(null, Typeface.NORMAL)
            }
        } else {
            textSizeSavedCompletedActivity.visibility = View.INVISIBLE
        }
        // Canceled shows the yellow off icon. Otherwise no failures shows a green circle, all
        // failed shows a yellow error, and a mix shows a green check.
        if (CompressService.canceled) {
            imageIcon.setImageResource(R.drawable.ic_highlight_off_yellow_24dp)
        } else {
            when {
                failedCount == 0 -> {
                    imageIcon.setImageResource(R.drawable.ic_check_circle_green_24dp)
                }
                failedCount > 0 && successCount == 0 -> {
                    imageIcon.setImageResource(R.drawable.ic_error_outline_yellow_24dp)
                }
                else -> {
                    imageIcon.setImageResource(R.drawable.ic_check_green_24dp)
                }
            }
        }
        bannerAdRetries = 0
        Commons.initializeAdmobIfUninitialized(this)
        adView = findViewById(R.id.adView)

        // Create an ad listener on the AdView.
        adView.adListener = object : AdListener() {
            // A successful load resets the banner retry counter.
            override fun onAdLoaded() {
                bannerAdRetries = 0
                super.onAdLoaded()
            }
            // The retry branch runs only while the counter is below BANNER_AD_MAX_RETRIES.
            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                super.onAdFailedToLoad(loadAdError)
                if(bannerAdRetries < BANNER_AD_MAX_RETRIES) {
                    if (EUCookieConsentManager.canLoadAd(applicationContext)) {
                        reloadBannerAd()
                    }
                    if(loadAdError.code == AdRequest.ERROR_CODE_NO_FILL || loadAdError.code == AdRequest.ERROR_CODE_MEDIATION_NO_FILL)
                        bannerAdRetries *= 2
                    bannerAdRetries++
                }
            }
            override fun onAdOpened() {
                super.onAdOpened()
            }
            override fun onAdClicked() {
                // Notify AdLimiter that an ad was clicked
                AdLimiter.onAdClick(applicationContext)
                super.onAdClicked()
            }
            override fun onAdClosed() {
                super.onAdClosed()
            }
        }

        // Start loading the ad.
        // check EU consent before loading ad
        if (EUCookieConsentManager.canLoadAd(this)) {
            // The banner is requested only with consent. No load is attempted here otherwise.
            adView.loadAd(EUCookieConsentManager.buildAdRequest(this))
        }
        interstitialRetries = 0
        // The interstitial is preloaded here so it can be ready by the time the user presses Done.
        loadInterstitialIfDue()
    }

    override fun onResume() {
        super.onResume()
        // Reading the flag clears it, so the toast shows once each time a job raises it.
        if(Commons.getShowNoExternalFilesDirErrorToastOnCompletedActivity(applicationContext)) {
            Toast.makeText(this, getString(R.string.toast_no_ext_storage_error_completed_activity), Toast.LENGTH_LONG).show()
        }
        //get rid of permissions
        revokeUriPermission(Uri.parse("content://"), Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Outside share-only mode the share directory is emptied on every resume. In share-only
        // mode the share sheet opens automatically on the first resume only.
        if(!Commons.getParameterShareOnly(this)){
            Commons.emptyShareDir(applicationContext)
        } else if(!shareOnlyShared) {
            shareOnlyShared = true
            onButtonShareClick()
        }
        // Called on every resume, after the share handling above.
        Commons.showForceCopiedFilesDialog(this)
    }

    /**
     * Builds one mixed list, successful files first and then successful URIs, which
     * Commons.shareFromFiles shares together. Failed and force-copied items are never included.
     */
    fun onButtonShareClick() {
        val filesAndUris = mutableListOf<Any>()
        filesAndUris.addAll(successFiles)
        filesAndUris.addAll(successUris)
        Commons.shareFromFiles(this, this, filesAndUris)
    }

    /**
     * With bypassAd false and an interstitial held, control passes to the ad, whose callbacks call
     * back here with true. In every other case the activity finishes and the share directory is
     * emptied.
     */
    fun onButtonDoneClick(bypassAd: Boolean = false) {
        if(isInterstitialReady && !bypassAd) {
            showInterstitialAdIfLoaded()
        } else {
            finish()
            Commons.emptyShareDir(applicationContext)
        }
    }

    /**
     * Back is routed through Done, so it can also show the interstitial before leaving.
     */
    override fun onBackPressed() {
        onButtonDoneClick()
    }

    /**
     * Reads all six lists from Commons and derives the three counts from them. For example, 2
     * success files and 1 success URI give a successCount of 3.
     */
    private fun loadSuccessFailedForceCopyListsFromSharedPrefs() {
        successUris   = Commons.getSuccessUris  (applicationContext)
        successFiles  = Commons.getSuccessFiles (applicationContext)
        failedUris    = Commons.getFailedUris   (applicationContext)
        failedFiles   = Commons.getFailedFiles  (applicationContext)
        forceCopyFiles    = Commons.getForceCopyFiles (applicationContext)
        forceCopyUris    = Commons.getForceCopyUris (applicationContext)
        successCount  = successFiles.size + successUris.size
        failedCount   = failedFiles.size  + failedUris.size
        forceCopyCount   = forceCopyFiles.size  + forceCopyUris.size
    }

    private fun setupActionBar() {
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
        }
    }

    /**
     * The up arrow behaves exactly like Done. Other items fall through to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        android.R.id.home -> {
            onButtonDoneClick()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    /**
     * Fetched from Commons on each access, so every message uses the current output directory.
     */
    private val outputDirString: String
        get() = Commons.getOutputDirString(this)
}
