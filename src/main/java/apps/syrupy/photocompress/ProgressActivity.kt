/*
 * Shows the progress of a compression job run by CompressService, and sends the user on to
 * CompletedActivity when the job ends or is canceled. On resume it either starts the service for a
 * new pending job id or refreshes the screen from the service's shared static counters. While the
 * screen is visible it listens for progress and completion broadcasts. Completion goes through
 * goToCompletedActivity, which first shows a held interstitial, and the ad callbacks come back
 * through updateUIOrGoToCompletedActivity with the ad bypassed. Banner and interstitial ads load
 * only when EUCookieConsentManager allows them.
 */
package apps.syrupy.photocompress

import android.annotation.TargetApi
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.material.dialog.MaterialAlertDialogBuilder

import java.text.NumberFormat

/**
 * Every view field is looked up once in onCreate, and the later methods expect onCreate to have
 * run.
 */
class ProgressActivity : AppCompatActivity() {
    lateinit var textPercentage: TextView
    lateinit var progressBar: ProgressBar
    lateinit var textFilesLeft: TextView
    lateinit var textFilesCompleted: TextView
    lateinit var textFilesCompletedFromFolder: TextView
    lateinit var textFilesFailed: TextView
    lateinit var textSizeSaved: TextView
    lateinit var textSizeSavedFromFolder: TextView
    lateinit var buttonCancel: Button

    lateinit var adView: AdView
    /**
     * Counts failed interstitial loads, and is reset to 0 in onCreate and on each successful load.
     */
    var interstitialRetries = 0
    /**
     * Set once an interstitial has been dismissed or failed to show, so goToCompletedActivity then
     * leaves instead of trying another ad; reset in onCreate.
     */
    var interstitialShown = false
    /**
     * The loaded interstitial that has not been shown yet; null means none is ready, which is all
     * that isInterstitialReady checks.
     */
    private var mInterstitialAd: InterstitialAd? = null
    var bannerAdRetries = 0

    private fun isInterstitialReady(): Boolean {
        return mInterstitialAd != null
    }

    /**
     * Starts at most one load, and only with ad consent, when Commons says an interstitial is due
     * and none is already held, so repeated calls don't stack loads. The result arrives
     * asynchronously in mInterstitialAd.
     */
    private fun loadInterstitialIfDue() {
        if (EUCookieConsentManager.canLoadAd(this)) {
            Commons.initializeAdmobIfUninitialized(this)
            if (!Commons.shouldShowInterstitial(this.getApplicationContext()) || isInterstitialReady()) return
            InterstitialAd.load(
                this,
                Commons.progressActivityInterstitialAdUnitId,
                EUCookieConsentManager.buildAdRequest(this),
                object : InterstitialAdLoadCallback() {
                    // Drops any held ad and, while the counter is under
                    // INTERSTITIAL_AD_MAX_RETRIES, requests another one.
                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                        mInterstitialAd = null
                        super.onAdFailedToLoad(loadAdError)
                        if (interstitialRetries < INTERSTITIAL_AD_MAX_RETRIES) {
                            if (EUCookieConsentManager.canLoadAd(applicationContext)) {
                                reloadInterstitialAd()
                            }
                            // A no-fill error doubles the counter before the increment, so it uses
                            // up the retry budget faster: from 1, a no-fill makes it 3 while any
                            // other error makes it 2.
                            if (loadAdError.getCode() == AdRequest.ERROR_CODE_NO_FILL || loadAdError.getCode() == AdRequest.ERROR_CODE_MEDIATION_NO_FILL) {
                                interstitialRetries *= 2
                            }
                            interstitialRetries++
                        }
                    }

                    override fun onAdLoaded(iad: InterstitialAd) {
                        mInterstitialAd = iad
                        interstitialRetries = 0
                    }
                }
            )
        }
    }

    /**
     * Every path here ends in updateUIOrGoToCompletedActivity(true), either at once or from the
     * ad's dismiss or show-failure callback.
     */
    fun showInterstitialAdIfLoaded() {
        if (!EUCookieConsentManager.canLoadAd(this)) {
            // The held ad is dropped, so goToCompletedActivity leaves instead of coming back here.
            mInterstitialAd = null
            updateUIOrGoToCompletedActivity(true)
            return
        }
        if (isInterstitialReady()) {
            mInterstitialAd!!.setFullScreenContentCallback(object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    super.onAdDismissedFullScreenContent()
                    // Dismissal and show failure both clear the ad and mark it shown, so the
                    // following goToCompletedActivity leaves rather than showing an ad again.
                    mInterstitialAd = null
                    interstitialShown = true
                    updateUIOrGoToCompletedActivity(true)
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    super.onAdFailedToShowFullScreenContent(adError)
                    mInterstitialAd = null
                    interstitialShown = true
                    updateUIOrGoToCompletedActivity(true)
                }

                override fun onAdShowedFullScreenContent() {
                    // The showing is reported to Commons when the ad appears, not when it is
                    // dismissed.
                    Commons.onInterstitialShown(getApplicationContext())
                    super.onAdShowedFullScreenContent()
                }

                override fun onAdClicked() {
                    AdLimiter.onAdClick(getApplicationContext())
                    super.onAdClicked()
                }
            })
            mInterstitialAd!!.show(this)
        } else updateUIOrGoToCompletedActivity(true)
    }

    fun reloadBannerAd() {
        // adView is lateinit and only set in onCreate, so a call before that is ignored instead of
        // throwing.
        if (this::adView.isInitialized) {
            if (EUCookieConsentManager.canLoadAd(this.getApplicationContext())) {
                Commons.initializeAdmobIfUninitialized(this)
                adView.loadAd(EUCookieConsentManager.buildAdRequest(this))
            }
        }
    }

    fun reloadInterstitialAd() {
        if (EUCookieConsentManager.canLoadAd(this.getApplicationContext())) {
            Commons.initializeAdmobIfUninitialized(this)
            loadInterstitialIfDue()
        }
    }

    /**
     * Until the service marks its static fields initialized, only an indeterminate bar is shown
     * and every statistic is hidden.
     */
    fun updateUIFromService() {
        if (!CompressService.staticVariablesInitialized) {
            progressBar.isIndeterminate = true
            textPercentage.visibility = View.INVISIBLE
            textFilesLeft.visibility = View.INVISIBLE
            textFilesCompleted.visibility = View.INVISIBLE
            textFilesCompletedFromFolder.visibility = View.INVISIBLE
            textFilesFailed.visibility = View.INVISIBLE
            textSizeSaved.visibility = View.INVISIBLE
            textSizeSavedFromFolder.visibility = View.INVISIBLE
        } else {
            // The bar is determinate only once at least one file is done, which also keeps a total
            // of 0 out of the division. For example, a total of 8 with 3 left gives 5 * 100 / 8 =
            // 62.5, rounded to 63.
            if (CompressService.fileLeftCount < CompressService.totalFileCount) {
                progressBar.isIndeterminate = false
                val percentage = Math.round(
                    (CompressService.totalFileCount - CompressService.fileLeftCount)
                            * 100F / CompressService.totalFileCount
                )
                // The animated setProgress overload exists only from API 24 (N), so older versions
                // set the progress without animation.
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)) progressBar.setProgress(
                    percentage,
                    true
                )
                else progressBar.progress = percentage
                textPercentage.text = getString(R.string.text_percentage, percentage)
                textPercentage.visibility = View.VISIBLE
            } else {
                progressBar.isIndeterminate = true
                textPercentage.visibility = View.INVISIBLE
            }
            textFilesLeft.text = getString(
                R.string.text_files_left,
                CompressService.fileLeftCount
            )
            textFilesCompleted.text = getString(
                R.string.text_files_completed,
                CompressService.completedCount
            )
            // Folder mode has its own completed-count and saved-size views showing the same
            // numbers, and the isFromFolder branch below picks which set is visible.
            textFilesCompletedFromFolder.text = getString(
                R.string.text_files_completed_from_folder,
                CompressService.completedCount
            )
            textFilesFailed.text = getString(
                R.string.text_files_failed,
                CompressService.failedCount
            )
            // Tiers break at powers of 1024, and the value is divided by 1024 for each tier
            // passed. It is printed with at most two fraction digits and locale grouping. For
            // example, 1,572,864 KB (sizeSaved counts kilobytes) falls in the third tier: 1.5 GB.
            val nf = NumberFormat.getInstance()
            nf.maximumFractionDigits = 2
            nf.setGroupingUsed(true)
            val kilobytesSaved = CompressService.sizeSaved
            val spaceSavedFormatted: String?
            if (kilobytesSaved < 1024L) {
                spaceSavedFormatted =
                    getString(R.string.size_statistics_kb, nf.format(kilobytesSaved))
            } else if (kilobytesSaved < 1048576L) {
                val megabytesSaved = (kilobytesSaved.toDouble()) / 1024.0
                spaceSavedFormatted = getString(R.string.size_statistics_mb, nf.format(megabytesSaved))
            } else if (kilobytesSaved < 1073741824L) {
                val gigabytesSaved = (kilobytesSaved.toDouble()) / 1024.0 / 1024.0
                spaceSavedFormatted = getString(R.string.size_statistics_gb, nf.format(gigabytesSaved))
            } else {
                val terabytesSaved = (kilobytesSaved.toDouble()) / 1024.0 / 1024.0 / 1024.0
                spaceSavedFormatted = getString(R.string.size_statistics_tb, nf.format(terabytesSaved))
            }
            textSizeSaved.text = getString(R.string.text_size_saved, spaceSavedFormatted)
            textSizeSavedFromFolder.text =
                getString(R.string.text_size_saved, spaceSavedFormatted)
            // INVISIBLE rather than GONE keeps each view's layout space when the mode switches.
            if (CompressService.isFromFolder) {
                textSizeSavedFromFolder.visibility = View.VISIBLE
                textFilesCompletedFromFolder.visibility = View.VISIBLE
                textFilesLeft.visibility = View.INVISIBLE
                textFilesCompleted.visibility = View.INVISIBLE
                textFilesFailed.visibility = View.INVISIBLE
                textSizeSaved.visibility = View.INVISIBLE
            } else {
                textSizeSavedFromFolder.visibility = View.INVISIBLE
                textFilesCompletedFromFolder.visibility = View.INVISIBLE
                textFilesLeft.visibility = View.VISIBLE
                textFilesCompleted.visibility = View.VISIBLE
                // The failed-count line appears only when at least one file failed.
                if (CompressService.failedCount > 0) {
                    textFilesFailed.visibility = View.VISIBLE
                } else {
                    textFilesFailed.visibility = View.INVISIBLE
                }
                textSizeSaved.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Leaves for CompletedActivity when no interstitial is held, the ad is bypassed or one was
     * already shown. Otherwise it refreshes the screen once more and shows the ad, whose callbacks
     * return here. finish() drops this screen from the back stack before the next one starts.
     */
    fun goToCompletedActivity(bypassAd: Boolean = false) {
        if ((!isInterstitialReady()) || bypassAd || interstitialShown) {
            CompletedActivity.shareOnlyShared = false
            finish()
            startActivity(Intent(this, CompletedActivity::class.java))
        } else {
            updateUIFromService()
            showInterstitialAdIfLoaded()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is loaded before super.onCreate and setContentView so the inflated views use
        // it.
        Theme.loadTheme(this)
        super.onCreate(savedInstanceState)
        CommonsJava.applyDynamicColorsToActivityIfEnabled(this)
        StatusBarColoring.setStatusBarColor(this, this.window)
        setContentView(R.layout.activity_progress)
        // A newly created activity may show an interstitial again.
        interstitialShown = false
        textPercentage = findViewById(R.id.textPercentage)
        progressBar = findViewById(R.id.progressBar)
        textFilesLeft = findViewById(R.id.textFilesLeft)
        textFilesCompleted = findViewById(R.id.textFilesCompleted)
        textFilesCompletedFromFolder = findViewById(R.id.textFilesCompletedFromFolder)
        textFilesFailed = findViewById(R.id.textFilesFailed)
        textSizeSaved = findViewById(R.id.textSizeSaved)
        textSizeSavedFromFolder = findViewById(R.id.textSizeSavedFromFolder)
        buttonCancel = findViewById(R.id.buttonProgressCancel)
        buttonCancel.setOnClickListener { confirmCancel() }

        bannerAdRetries = 0
        // AdMob is initialized before the banner or the interstitial requests anything.
        Commons.initializeAdmobIfUninitialized(this)
        adView = findViewById(R.id.adView)
        adView.setAdListener(object : AdListener() {
            override fun onAdLoaded() {
                bannerAdRetries = 0
                super.onAdLoaded()
            }

            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                super.onAdFailedToLoad(loadAdError)
                // Uses the same retry and no-fill doubling scheme as the interstitial, capped by
                // BANNER_AD_MAX_RETRIES.
                if (bannerAdRetries < BANNER_AD_MAX_RETRIES) {
                    if (EUCookieConsentManager.canLoadAd(applicationContext)) {
                        reloadBannerAd()
                    }
                    if (loadAdError.getCode() == AdRequest.ERROR_CODE_NO_FILL || loadAdError.getCode() == AdRequest.ERROR_CODE_MEDIATION_NO_FILL) {
                        bannerAdRetries *= 2
                    }
                    bannerAdRetries++
                }
            }

            override fun onAdOpened() {
                super.onAdOpened()
            }

            override fun onAdClicked() {
                AdLimiter.onAdClick(getApplicationContext())
                super.onAdClicked()
            }

            override fun onAdClosed() {
                super.onAdClosed()
            }
        })
        // The listener is set before the first load, so a failure of that load is already seen.
        if (EUCookieConsentManager.canLoadAd(this)) {
            adView.loadAd(EUCookieConsentManager.buildAdRequest(this))
        }

        interstitialRetries = 0
        loadInterstitialIfDue()
    }

    /**
     * Receivers are registered before the check so that broadcasts reach this screen. When a new
     * job has just been started, the UI waits for broadcasts. Otherwise the screen is refreshed
     * or, if the job already ended, left.
     */
    override fun onResume() {
        super.onResume()
        isActive = true
        registerBroadcastReceivers()
        if (!startPendingProcessIfNotStarted()) updateUIOrGoToCompletedActivity()
    }

    /**
     * Leaves only when the service's static state is not initialized and the job was canceled or
     * finished with a positive total. The ad is bypassed only if the caller asked and the job was
     * canceled. For example, bypassAd true, canceled false, 0 left of 5 gives
     * goToCompletedActivity(false), so a held ad is still shown.
     */
    fun updateUIOrGoToCompletedActivity(bypassAd: Boolean = false) {
        if (!CompressService.staticVariablesInitialized && (CompressService.canceled || (CompressService.fileLeftCount == 0 && CompressService.totalFileCount > 0))) {
            goToCompletedActivity(bypassAd && CompressService.canceled)
        } else {
            updateUIFromService()
        }
    }

    /**
     * Unregistering here means progress and completion broadcasts are not handled while the screen
     * is not in the foreground.
     */
    override fun onPause() {
        super.onPause()
        isActive = false
        unregisterBroadcastReceivers()
    }

    /**
     * Starts CompressService and returns true when the pending job id from Commons differs from
     * the service's jobId. A matching id starts nothing and returns false.
     */
    fun startPendingProcessIfNotStarted(): Boolean {
        if (CompressService.jobId != Commons.getPendingJobId(this)) {
            CompressService.canceled = false
            // With the total reset to 0, the completion check in updateUIOrGoToCompletedActivity,
            // which needs a positive total, can't read the previous job's counts as finished.
            CompressService.totalFileCount = 0
            CompressService.jobId = Commons.getPendingJobId(this)
            val i = Intent(getBaseContext(), CompressService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The channel must exist before startForegroundService on O and later, so it is
                // created first on every start.
                createServiceChannel()
                startForegroundService(i)
            } else startService(i)
            return true
        } else return false
    }

    /**
     * A single class serves both actions: progress refreshes the views, and completion goes
     * through goToCompletedActivity with its ad check.
     */
    inner class ProcessingActivityBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == progressUpdateActionName) {
                updateUIFromService()
            } else if (intent.action == completionActionName) {
                goToCompletedActivity()
            }
        }
    }

    private var progressUpdateBroadcastReceiver: ProcessingActivityBroadcastReceiver? = null
    private var completionBroadcastReceiver: ProcessingActivityBroadcastReceiver? = null
    /**
     * Each call creates new receiver instances, so every onResume needs the matching onPause
     * unregister. RECEIVER_NOT_EXPORTED limits them to broadcasts from this app.
     */
    private fun registerBroadcastReceivers() {
        // progress update
        val progressUpdateIntentFilter = IntentFilter()
        progressUpdateIntentFilter.addAction(progressUpdateActionName)
        progressUpdateBroadcastReceiver = ProcessingActivityBroadcastReceiver()
        ContextCompat.registerReceiver(
            this,
            progressUpdateBroadcastReceiver,
            progressUpdateIntentFilter,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        // completion
        val completionIntentFilter = IntentFilter()
        completionIntentFilter.addAction(completionActionName)
        completionBroadcastReceiver = ProcessingActivityBroadcastReceiver()
        ContextCompat.registerReceiver(
            this,
            completionBroadcastReceiver,
            completionIntentFilter,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    /**
     * The null checks cover an onPause that comes before any registration.
     */
    private fun unregisterBroadcastReceivers() {
        if (progressUpdateBroadcastReceiver != null) this.unregisterReceiver(
            progressUpdateBroadcastReceiver
        )
        if (completionBroadcastReceiver != null) this.unregisterReceiver(completionBroadcastReceiver)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            confirmCancel()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * super is not called, so Back asks to cancel instead of closing the screen.
     */
    override fun onBackPressed() {
        confirmCancel()
    }

    private fun confirmCancel() {
        // Once a cancel is recorded, no second dialog is offered.
        if (CompressService.canceled) return
        val builder = MaterialAlertDialogBuilder(this)
        builder.setMessage(R.string.dialog_cancel_processing_message)
        builder.setTitle(R.string.dialog_cancel_processing_title)
        builder.setPositiveButton(R.string.dialog_cancel_processing_positive) { dialog: DialogInterface?, which: Int -> actuallyCancel() }
        builder.setNegativeButton(R.string.dialog_cancel_processing_negative) { dialog: DialogInterface?, which: Int -> }
        builder.setCancelable(true)
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Only the shared flag is set here. The screen leaves once updateUIOrGoToCompletedActivity
     * sees the flag while staticVariablesInitialized is false.
     */
    private fun actuallyCancel() {
        CompressService.canceled = true
    }

    @TargetApi(Build.VERSION_CODES.O)
    private fun createServiceChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = getSystemService(
                NOTIFICATION_SERVICE
            ) as NotificationManager
            val channel = NotificationChannel(
                CompressService.SERVICE_CHANNEL_ID, getString(R.string.processing_channel_name),
                NotificationManager.IMPORTANCE_MIN
            )
            channel.description = getString(R.string.processing_channel_description)
            channel.enableLights(false)
            channel.enableVibration(false)
            channel.setShowBadge(false)
            notificationManager.createNotificationChannel(channel)
        }
    }

    companion object {
        /**
         * The two receivers filter on these action names.
         */
        const val progressUpdateActionName: String = "PROCESSING_ACTIVITY_PROGRESS_UPDATE"
        const val completionActionName: String = "PROCESSING_ACTIVITY_COMPLETED"
        /**
         * Volatile so that the main thread's writes are visible to other threads. It is true
         * between onResume and onPause.
         */
        @Volatile
        var isActive: Boolean = false
        /**
         * Caps compared against the retry counters in the banner and interstitial load-failure
         * callbacks.
         */
        val INTERSTITIAL_AD_MAX_RETRIES = 0
        val BANNER_AD_MAX_RETRIES = 0
    }
}
