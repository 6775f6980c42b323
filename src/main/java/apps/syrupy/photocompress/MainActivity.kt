package apps.syrupy.photocompress

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.DocumentsContract
import android.text.Html
import android.util.DisplayMetrics
import android.view.Menu
import android.view.MenuItem
import android.webkit.MimeTypeMap
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.documentfile.provider.DocumentFile

import apps.syrupy.photocompress.Commons.Companion.IS_EACCESS
import apps.syrupy.photocompress.Commons.Companion.getDeviceDefaultPicturesDir
import apps.syrupy.photocompress.Commons.Companion.disableRatingFromCompletionCount
import apps.syrupy.photocompress.Commons.Companion.getAppDefaultOutputDir
import apps.syrupy.photocompress.Commons.Companion.getFileOperationType
import apps.syrupy.photocompress.Commons.Companion.getHiddenSkippedToastShown
import apps.syrupy.photocompress.Commons.Companion.getIsFromFolder
import apps.syrupy.photocompress.Commons.Companion.getNumberOfItemsCompressed
import apps.syrupy.photocompress.Commons.Companion.getNumberOfKilobytesCompressed
import apps.syrupy.photocompress.Commons.Companion.getOutputDir
import apps.syrupy.photocompress.Commons.Companion.getOutputDirInitialized
import apps.syrupy.photocompress.Commons.Companion.initializeAdmobIfUninitialized
import apps.syrupy.photocompress.Commons.Companion.isAndroidKitkatOrBelow
import apps.syrupy.photocompress.Commons.Companion.resetCompletionCount
import apps.syrupy.photocompress.Commons.Companion.setFileToProcessList
import apps.syrupy.photocompress.Commons.Companion.setHiddenSkippedToastShown
import apps.syrupy.photocompress.Commons.Companion.setIsFromFolder
import apps.syrupy.photocompress.Commons.Companion.setOutputDir
import apps.syrupy.photocompress.Commons.Companion.setOutputDirInitialized
import apps.syrupy.photocompress.Commons.Companion.setSessionHasPNG
import apps.syrupy.photocompress.Commons.Companion.setUriToProcessList
import apps.syrupy.photocompress.Commons.Companion.shouldAskRatingFromCompletionCount
import apps.syrupy.photocompress.CommonsAndroid13NotificationPermission.refreshShowForegroundServiceNotificationSetting
import apps.syrupy.photocompress.CommonsJava.applyDynamicColorsToActivityIfEnabled
import apps.syrupy.photocompress.CommonsJava.getRealPathFromURI
import apps.syrupy.photocompress.CommonsJava.isDynamicColorsEnabled
import apps.syrupy.photocompress.CommonsNewRating.askRatingNew
import apps.syrupy.photocompress.EUCookieConsentManager.Companion.canLoadAd
import apps.syrupy.photocompress.Theme.loadTheme

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.callbacks.onCancel
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.files.folderChooser
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder

import java.io.File
import java.text.NumberFormat
import java.util.Locale

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class MainActivity : AppCompatActivity() {
    lateinit var buttonFromGallery: Button
    lateinit var buttonFromFolder: Button
    lateinit var textStatistics: TextView

    // Action to run once the storage permission has been granted.
    var postPermissionRequestAction = POST_PERMISSION_REQUEST_FROM_GALLERY

    // Whether returning result from gallery, a (descriptor of an) image cannot be read.
    var fromGalleryCantRead = false

    /**
     * Whether the app is handling an intent.
     */
    var handlingIntent = false
    /**
     * Holds the share intent until permission is granted, then it is replayed through
     * handleOnCreateIntent.
     */
    var imageReceivedIntentBackup: Intent? = null

    /**
     * A boolean tracking whether the UMP form was shown from onResume. If so, we should proceed to onResumePostCookieConsent.
     */
    var ump_form_shown_from_onresume = false

    /**
     * Show the general privacy policy dialog.
     */
    private fun showPrivacyPolicyDialog() {
        val builder = MaterialAlertDialogBuilder(this)
        builder.setTitle(R.string.privacy_policy)
        builder.setMessage(R.string.privacy_policy_text)
        builder.setPositiveButton(R.string.privacy_policy_close) { _, _ -> }
        // The consent button is offered only where the EU menu is required.
        if (EUCookieConsentManager.doesEUMenuNeedToBeShown(this)) {
            builder.setNegativeButton(
                R.string.ump_manage_consent
            ) { _, _ -> showCookieConsentDialog() }
        }
        builder.show()
    }

    /**
     * Show the cookie consent dialog if necessary.
     */
    private fun showCookieConsentDialogIfNeeded() {
        // The flag makes the consent form run at most once per activity instance. Later resumes
        // skip it and go straight to onResumePostCookieConsent, and onCreate resets the flag.
        if (ump_form_shown_from_onresume) {
            onResumePostCookieConsent()
            return
        }
        ump_form_shown_from_onresume = true
        // The success and error callbacks do the same work, so the resume flow continues whether
        // or not the form failed.
        EUCookieConsentManager.showConsentFormIfNeeded(this, { formError ->
            EUCookieConsentManager.updateAfterConsentForm(this)
            initializeAdmobIfUninitialized(this)
            reloadBannerAd()
            onResumePostCookieConsent()
        }, { formError ->
            EUCookieConsentManager.updateAfterConsentForm(this)
            initializeAdmobIfUninitialized(this)
            reloadBannerAd()
            onResumePostCookieConsent()
        })
    }

    /**
     * If callOnResumePostCookieConsent is true, calls [MainActivity.onResumePostCookieConsent] once the form is handled.
     */
    private fun showCookieConsentDialogIfNeeded(callOnResumePostCookieConsent: Boolean) {
        if (ump_form_shown_from_onresume) {
            if (callOnResumePostCookieConsent) {
                onResumePostCookieConsent()
            }
            return
        }
        ump_form_shown_from_onresume = true
        EUCookieConsentManager.showConsentFormIfNeeded(this, { formError ->
            EUCookieConsentManager.updateAfterConsentForm(this)
            initializeAdmobIfUninitialized(this)
            reloadBannerAd()
            if (callOnResumePostCookieConsent) {
                onResumePostCookieConsent()
            }
        }, { formError ->
            EUCookieConsentManager.updateAfterConsentForm(this)
            initializeAdmobIfUninitialized(this)
            reloadBannerAd()
            if (callOnResumePostCookieConsent) {
                onResumePostCookieConsent()
            }
        })
    }

    /**
     * Show the cookie consent dialog.
     */
    private fun showCookieConsentDialog() {
        // This shows the form on request, unlike the if-needed variants. A form error only adds a
        // toast, and the consent update and ad reload still run.
        EUCookieConsentManager.showConsentForm(
            this
        ) { formError ->
            if (formError != null) {
                EUCookieConsentManager.showUMPFormErrorToast(this)
            }
            EUCookieConsentManager.updateAfterConsentForm(this)
            initializeAdmobIfUninitialized(this)
            reloadBannerAd()
        }
    }

    lateinit var adView: AdView
    var bannerAdRetries = 0

    /**
     * Reload the banner ad.
     */
    fun reloadBannerAd() {
        // Reading an uninitialized lateinit throws, and consent callbacks may call this before
        // onCreate has set adView.
        if (::adView.isInitialized) {
            if (EUCookieConsentManager.canLoadAd(applicationContext)) {
                initializeAdmobIfUninitialized(this)
                var proceed = false // whether to reach ad server, default false and determined below
                try {
                    val dm = DisplayMetrics()
                    windowManager.defaultDisplay.getMetrics(dm)
                    // Ads load only when the display is at least 720 pixels high. If the metrics
                    // cannot be read, the ad is loaded anyway.
                    if (dm.heightPixels >= 720) {
                        // only display ad on phones with enough height
                        proceed = true
                    }
                } catch (e: Exception) {
                    proceed = true // by default true
                    // continue processing
                }
                if (proceed) {
                    adView.loadAd(EUCookieConsentManager.buildAdRequest(this))
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // This runs before super.onCreate and setContentView so the layout inflates with whatever
        // theme it sets.
        loadTheme(this)
        super.onCreate(savedInstanceState)
        applyDynamicColorsToActivityIfEnabled(this)
        StatusBarColoring.setStatusBarColor(this, window)
        setContentView(R.layout.activity_main)
        ump_form_shown_from_onresume = false
        buttonFromGallery = findViewById(R.id.buttonFromGallery)
        buttonFromFolder = findViewById(R.id.buttonFromFolder)
        if (isDynamicColorsEnabled(this)) {
            try {
                val imageMain = findViewById<ImageView>(R.id.imageMain)
                // The string is not a color value. If colorPrimary cannot be resolved this throws,
                // and the catch leaves the image untinted.
                val v = MaterialColors.getColor(
                    this,
                    com.google.android.material.R.attr.colorPrimary,
                    "#2F7ECC"
                )
                imageMain.setColorFilter(v, PorterDuff.Mode.SRC_ATOP)
            } catch (e: Exception) {
                // continue processing
            }
        }
        textStatistics = findViewById(R.id.textStatistics)
        bannerAdRetries = 0
        // AdMob is initialized before the first loadAd in this activity.
        initializeAdmobIfUninitialized(this)
        // initialize banner ad
        adView = findViewById(R.id.adView)
        adView.adListener = object : AdListener() {
            override fun onAdLoaded() {
                bannerAdRetries = 0
                super.onAdLoaded()
            }

            override fun onAdFailedToLoad(errorCode: LoadAdError) {
                super.onAdFailedToLoad(errorCode)
                if (bannerAdRetries < BANNER_AD_MAX_RETRIES) {
                    if (canLoadAd(applicationContext)) {
                        // The reload is issued before the counter is updated, so the next failure
                        // sees the already increased count.
                        reloadBannerAd()
                    }
                    if (errorCode.code == AdRequest.ERROR_CODE_NO_FILL || errorCode.code == AdRequest.ERROR_CODE_MEDIATION_NO_FILL) {
                        // A no-fill failure doubles the counter before the increment, so it counts
                        // faster toward the cap than other errors. For example, 1 becomes 3 on a
                        // no-fill but 2 on any other error. With BANNER_AD_MAX_RETRIES at 0, the
                        // retry block is skipped.
                        bannerAdRetries *= 2
                    }
                    bannerAdRetries++
                }
            }

            override fun onAdOpened() {
                // Code to be executed when an ad opens an overlay that
                // covers the screen.
                super.onAdOpened()
            }

            override fun onAdClicked() {
                AdLimiter.onAdClick(applicationContext)
                super.onAdClicked()
            }

            override fun onAdClosed() {
                // Code to be executed when the user is about to return
                // to the app after tapping on an ad.
                super.onAdClosed()
            }
        }
        // This repeats the reloadBannerAd checks without the isInitialized guard, since adView was
        // assigned just above.
        if (canLoadAd(this)) {
            var proceed = false // whether to reach ad server, default false and determined below
            try {
                val dm = DisplayMetrics()
                windowManager.defaultDisplay.getMetrics(dm)
                if (dm.heightPixels >= 720) {
                    // only display ad on phones with enough height
                    proceed = true
                }
            } catch (e: Exception) {
                proceed = true // by default true
                // continue processing
            }
            if (proceed) {
                adView.loadAd(EUCookieConsentManager.buildAdRequest(this))
            }
        }
        buttonFromGallery.setOnClickListener { view -> onClickButtonFromGallery() }
        buttonFromFolder.setOnClickListener { view -> onClickButtonFromFolder() }
        // The launching intent is handled last, after the buttons are bound, because handling it
        // disables them.
        handleOnCreateIntent(intent)
    }

    /**
     * Enable the buttons for the main activity.
     */
    private fun enableButtons() {
        buttonFromGallery.isEnabled = true
        buttonFromFolder.isEnabled = true
    }

    /**
     * Disable the buttons for the main activity.
     */
    private fun disableButtons() {
        buttonFromGallery.isEnabled = false
        buttonFromFolder.isEnabled = false
    }

    /**
     * The received Intent from a previous activity, processed in the onCreate.
     */
    private fun handleOnCreateIntent(intent: Intent?) {
        if (intent == null) {
            return
        }
        val action = intent.action
        val type = intent.type
        // Share intents for images are saved and replayed once permission is granted. This branch
        // only runs when the permission check fails.
        if (!checkWriteExternalStoragePermission() && (Intent.ACTION_SEND == action || Intent.ACTION_SEND_MULTIPLE == action) && type != null) {
            if (type.startsWith("image/")) {
                // Requires write external storage permission. Backup the intent and request permission.
                postPermissionRequestAction = POST_PERMISSION_REQUEST_FROM_INTENT
                imageReceivedIntentBackup = intent
                requestWriteExternalStoragePermission()
                return
            }
        }
        // Clears handlingIntent and the saved intent before this intent decides them again.
        handleOnCreateOtherIntent() // reset state
        if (Intent.ACTION_SEND == action && type != null && type.startsWith("image/")) {
            // handle single image
            disableButtons()
            handleOnCreateImageIntent(intent)
        } else if (Intent.ACTION_SEND_MULTIPLE == action && type != null && type.startsWith("image/")) {
            // handle multiple images
            disableButtons()
            handleOnCreateMultipleImagesIntent(intent)
        } else {
            // handle main button click
            enableButtons()
        }
    }

    fun handleOnCreateImageIntent(intent: Intent) {
        val stringUri: Uri? = intent.getParcelableExtra(Intent.EXTRA_STREAM)
        if (stringUri == null) {
            Toast.makeText(
                applicationContext,
                getString(R.string.toast_from_intent_uri_null),
                Toast.LENGTH_LONG
            ).show()
            return
        }
        emptyToProcessLists()
        fromGalleryCantRead = false
        addUriToList(stringUri)
        // A single shared image that cannot be resolved aborts the flow with a toast.
        if (fromGalleryCantRead) {
            Toast.makeText(
                applicationContext,
                getString(R.string.toast_from_intent_uri_null),
                Toast.LENGTH_LONG
            ).show()
            fromGalleryCantRead = false
            return
        }
        handlingIntent = true
        setIsFromFolder(this, false)
        proceedToParametersActivity()
    }

    fun handleOnCreateMultipleImagesIntent(intent: Intent) {
        val stringUris: ArrayList<Uri>? = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM)
        if (stringUris == null || stringUris.size == 0) {
            Toast.makeText(
                applicationContext,
                getString(R.string.toast_from_intent_uri_null),
                Toast.LENGTH_LONG
            ).show()
            return
        }
        emptyToProcessLists()
        fromGalleryCantRead = false
        for (stringUri in stringUris) {
            addUriToList(stringUri)
        }
        setIsFromFolder(this, false)
        // The emptiness check comes before the unreadable check, so a share where nothing could be
        // read only shows the "no file" toast.
        if (uriToProcess.size == 0 && fileToProcess.size == 0) {
            Toast.makeText(this, R.string.toast_intent_no_file_selected, Toast.LENGTH_LONG)
                .show()
            return
        }
        // With several shared images, the unreadable ones are dropped, a toast is shown, and the
        // readable ones still go on.
        if (fromGalleryCantRead) {
            Toast.makeText(this, R.string.toast_intent_cant_read, Toast.LENGTH_LONG).show()
            fromGalleryCantRead = false
        }
        handlingIntent = true
        proceedToParametersActivity()
    }

    override fun onResume() {
        super.onResume()

        // Refresh showForegroundServiceNotification setting.
        try {
            refreshShowForegroundServiceNotificationSetting(this)
        } catch (e: Exception) {
            // continue processing
        }

        // Buttons disabled while a shared intent was handled are enabled again here.
        enableButtons()
        refreshStatistics()
        initializeOutputDir()
        // The consent step runs last because its callback continues the rest of the resume flow.
        showCookieConsentDialogIfNeeded()
    }

    /**
     * onResume after cookie consent dialog
     */
    private fun onResumePostCookieConsent() {
        // When the activity was opened from a share intent, the first resume after it only clears
        // handlingIntent. This skips both the theme recreate and the rating prompt once.
        if (!handlingIntent) {
            // Recreate this activity if a theme change was requested.
            if (recreateDueToThemeChange) {
                // The flag is cleared before recreate() so the new instance does not recreate
                // again.
                recreateDueToThemeChange = false
                recreate()
            } else {
                // Ask for rating only when the activity is not being recreated.
                checkAndAskRating()
            }
        } else {
            handlingIntent = false
        }
    }

    private fun checkAndAskRating() {

        // Ask for rating if condition is satisfied.
        if (shouldAskRatingFromCompletionCount(this)) {
            if (USE_NEW_RATING) {
                askRatingNew(this)
            } else {
                val builder = MaterialAlertDialogBuilder(this)
                builder.setMessage(R.string.dialog_rate_message)
                builder.setTitle(R.string.dialog_rate_title)
                builder.setPositiveButton(R.string.dialog_rate_positive) { dialog, id ->
                    disableRatingFromCompletionCount(applicationContext)
                    openGooglePlayPage()
                }
                builder.setNegativeButton(R.string.dialog_rate_negative) { dialog, id ->
                    disableRatingFromCompletionCount(applicationContext)
                }
                builder.setCancelable(true)
                builder.setOnCancelListener {
                    // Dialog cancelled, reset the completion count.
                    resetCompletionCount(applicationContext)
                }
                val dialog = builder.create()
                dialog.show()
            }
        }
    }

    private fun handleOnCreateOtherIntent() {
        handlingIntent = false
        imageReceivedIntentBackup = null
    }

    /**
     * Create the default output folder if absent and set it as the output folder. Falls back to the
     * private external files dir if the default output folder cannot be written.
     */
    fun initializeOutputDir() {
        // File-path output folders are only set up on KitKat and below. On later versions the
        // output dir is read as a tree URI, as in documentTreeSearchInner.
        if (isAndroidKitkatOrBelow()) {
            if (!getOutputDirInitialized(this)) {
                val defaultPicturesDir = getDeviceDefaultPicturesDir()
                val appDefaultOutputDir = getAppDefaultOutputDir(this)
                // create these default directories if they do not exist
                if (defaultPicturesDir != null && (!defaultPicturesDir.exists() || !defaultPicturesDir.isDirectory)) {
                    try {
                        defaultPicturesDir.mkdirs()
                    } catch (e: Exception) {
                        // continue processing
                    }
                }
                // If defaultPicturesDir exists and can be written, create the app default output folder.
                if (defaultPicturesDir != null && defaultPicturesDir.exists() && defaultPicturesDir.canWrite()) {
                    if (appDefaultOutputDir != null && (!appDefaultOutputDir.exists() || !appDefaultOutputDir.isDirectory)) {
                        try {
                            appDefaultOutputDir.mkdirs()
                        } catch (e: Exception) {
                            // continue processing
                        }
                    }
                }

                // If no write access to the app default output folder, then use the private external files dir as the
                // output folder. getExternalFilesDir may return null.
                if (appDefaultOutputDir != null && (!appDefaultOutputDir.exists() || !appDefaultOutputDir.canWrite())) {
                    if (getExternalFilesDir(null) != null) {
                        setOutputDir(this, getExternalFilesDir(null)!!.absolutePath)
                    }
                    // If getExternalFilesDir also returns null, leave the output_dir unset.
                } else if (appDefaultOutputDir != null) {
                    // Marked initialized only when the app default folder is usable, which stops
                    // later resumes from redoing this.
                    setOutputDir(this, appDefaultOutputDir.absolutePath)
                    setOutputDirInitialized(this, true)
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed picker results are ignored, and the current lists are kept.
        if (resultCode != RESULT_OK) {
            return
        }
        if (requestCode == REQUEST_CODE_FROM_GALLERY) {
            onActivityResultFromGallery(data)
        } else if (requestCode == REQUEST_CODE_FROM_DOCUMENT_TREE) {
            onActivityResultFromDocumentTree(data)
        }
    }

    /**
     * Refresh and setText the textStatistics TextView.
     */
    fun refreshStatistics() {
        val numberOfItems = getNumberOfItemsCompressed(
            this
        )
        val numberOfKilobytes = getNumberOfKilobytesCompressed(
            this
        )
        val format = NumberFormat.getInstance()
        format.maximumFractionDigits = 2
        format.isGroupingUsed = true
        val itemsFormat = NumberFormat.getInstance()
        itemsFormat.isGroupingUsed = true
        itemsFormat.maximumFractionDigits = 0
        val sizeString: String
        // The sizes are in kilobytes and use 1024-based steps. For example, 1536 KB shows as 1.5
        // MB, and 3145728 KB shows as 3 GB.
        sizeString = if (numberOfKilobytes < 1024L) {
            getString(
                R.string.size_statistics_kb,
                format.format(numberOfKilobytes)
            )
        } else {
            if (numberOfKilobytes < 1024L * 1024L) {
                getString(
                    R.string.size_statistics_mb,
                    format.format(numberOfKilobytes.toDouble() / 1024)
                )
            } else {
                if (numberOfKilobytes < 1024L * 1024L * 1024L) {
                    getString(
                        R.string.size_statistics_gb,
                        format.format(numberOfKilobytes.toDouble() / 1024 / 1024)
                    )
                } else {
                    getString(
                        R.string.size_statistics_tb,
                        format.format(numberOfKilobytes.toDouble() / 1024 / 1024 / 1024)
                    )
                }
            }
        }
        // Zero kilobytes with a nonzero item count means the sizes were never recorded, so only
        // the count is shown.
        if (numberOfKilobytes == 0L && numberOfItems > 0) {
            // In this case, could not compute the file sizes for some reason. Display only number of items.
            textStatistics.text = getString(
                R.string.text_statistics_no_size,
                itemsFormat.format(numberOfItems)
            )
        } else {
            // Display both number of items and the file sizes.
            textStatistics.text = getString(
                R.string.text_statistics,
                itemsFormat.format(numberOfItems),
                sizeString
            )
        }
    }

    /**
     * Check the storage permission and open the photos chooser.
     */
    fun onClickButtonFromGallery() {
        if (!checkWriteExternalStoragePermission()) {
            postPermissionRequestAction = POST_PERMISSION_REQUEST_FROM_GALLERY
            requestWriteExternalStoragePermission()
            return
        }
        openPhotosChooser()
    }

    /**
     * Open the photos chooser for choosing the photos from Gallery, File Manager etc. Must check for the
     * permissions prior to this.
     */
    fun openPhotosChooser() {
        val intent = Intent()
        intent.type = "image/*"
        intent.putExtra(
            Intent.EXTRA_MIME_TYPES,
            arrayOf("image/jpeg", "image/jpg", "image/tif", "image/tiff", "image/webp", "image/bmp", "image/png")
        )
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.action = Intent.ACTION_OPEN_DOCUMENT
        // File operation type 1 asks for a write grant, and every other type asks for read.
        if (getFileOperationType(this) == 1) {
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        } else{
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        startActivityForResult(intent, REQUEST_CODE_FROM_GALLERY)
    }

    /**
     * Empty the fileToProcessList and uriToProcessList.
     */
    fun emptyToProcessLists() {
        // Fresh lists are assigned instead of clearing the old ones, so any earlier reference to
        // the old lists keeps its contents.
        fileToProcess = ArrayList()
        uriToProcess = ArrayList()
    }

    /**
     * Process the intent data returned by the gallery or file manager apps.
     */
    fun onActivityResultFromGallery(data: Intent?) {
        if (data == null) {
            // no data present
            return
        }
        fromGalleryCantRead = false
        // data.data holds a single pick and clipData holds a multiple pick. Each is read when
        // present.
        val stringUri = data.data
        val details = data.clipData
        emptyToProcessLists()
        if (stringUri != null) {
            addUriToList(stringUri)
        }
        if (details != null) {
            val itemCount = details.itemCount
            for (i in 0 until itemCount) {
                val item = details.getItemAt(i)
                val currentURI = item.uri
                if (currentURI != null) {
                    addUriToList(currentURI)
                }
            }
        }
        setIsFromFolder(this, false)

        proceedToParametersActivity()
    }

    /**
     * Sorts a URI into fileToProcess or uriToProcess. A path that cannot be resolved sets
     * fromGalleryCantRead and adds nothing.
     */
    private fun addUriToList(stringUri: Uri) {
        if (stringUri.toString().lowercase(Locale.ROOT).trim { it <= ' ' }.startsWith("file://")) {
            val pathName = getRealPathFromURI(this, stringUri)
                ?: // the path cannot be resolved, flag it so that a Toast is raised
                run { fromGalleryCantRead = true; return }
            val file = File(pathName)
            fileToProcess.add(file)
        } else {
            // process using content resolver
            uriToProcess.add(stringUri)
        }
    }

    /**
     * Show the folder picker dialog, or use document tree for Android Lollipop or above.
     */
    fun onClickButtonFromFolder() {
        if (!checkWriteExternalStoragePermission()) {
            postPermissionRequestAction = POST_PERMISSION_REQUEST_FROM_FOLDER
            requestWriteExternalStoragePermission()
            return
        }
        // KitKat and below use the file-based folder dialog. Later versions use the document tree
        // picker.
        if (isAndroidKitkatOrBelow()) {
            openFolderChooser()
        } else {
            openDocumentTreeChooser()
        }
    }

    fun openFolderChooser() {
        val dialog = MaterialDialog(this).folderChooser(
            emptyTextRes = R.string.folder_selector_empty
        ) { dialog, folder ->
            // Folder selected, run the search.
            onFolderSelected(folder)
        }
        dialog.show()
    }

    fun onFolderSelected(file: File) {
        // These are companion fields shared with the background search, so they must be reset
        // before every new search.
        folderSearchCancelled = false
        folderSearchHiddenFileEncountered = false
        folderSearchProgressDialog = MaterialDialog(this)
            .title(R.string.progress_dialog_folder_async_title)
            .message(R.string.progress_dialog_folder_async_content)
            .cancelable(true)
            .cancelOnTouchOutside(false)
            .onCancel { folderSearchCancelled = true }
            .negativeButton(R.string.progress_dialog_folder_async_cancel) { folderSearchCancelled = true }
            .customView(
                viewRes = R.layout.dialog_indeterminate_progress_bar
            )
        folderSearchProgressDialog.show()
        // A single folder is selected, execute the folder processing and fill in the list.
        folderSearch(file)
    }

    fun folderSearch(file: File) {
        // The scan runs off the main thread. If the dialog was cancelled meanwhile, the result is
        // dropped and nothing proceeds.
        doAsync {
            val filesIn = folderSearchInner(file)
            uiThread {
                if (folderSearchCancelled) {
                    return@uiThread
                }
                onFolderSearchComplete(filesIn)
            }
        }
    }

    fun folderSearchInner(folder: File): List<File> {
        // The output folder is excluded so that files written by earlier runs are not picked up
        // again as input.
        return addImageFilesFromFolder(folder, File(getOutputDir(this)))
    }

    /**
     * The base flag marks the folder the user chose. That root is scanned even if it is hidden,
     * excluded, private or Android/data, and only its descendants are filtered. The list is shared
     * through the recursion and returned as is once the search is cancelled.
     */
    fun addImageFilesFromFolder(folder: File?, exclude: File?, list: MutableList<File> = java.util.ArrayList(), base: Boolean = true): List<File> {
        if (folderSearchCancelled) {
            return list
        }
        if (folder == null) {
            return list
        }
        val isHiddenFile = folder.name.startsWith(".")
        // the /Android/data folder is not scanned
        val isDataDir =
            Environment.getExternalStorageDirectory() != null && folder == File(File(Environment.getExternalStorageDirectory(), "Android"), "data")
        // Only a hidden descendant raises the hidden-file flag. A hidden root is scanned without
        // raising it.
        if (isHiddenFile && !base) {
            folderSearchHiddenFileEncountered = true
        }
        if ((isHiddenFile || isDataDir) && !base) {
            return list
        }
        val isExcluded = folder == exclude
        // The app's private external files dir is skipped in the same way. getExternalFilesDir may
        // return null, in which case no folder matches.
        val isPrivateFolder = getExternalFilesDir(null) != null && folder == getExternalFilesDir(null)
        if ((isExcluded || isPrivateFolder) && !base) {
            return list
        }
        if (folder.exists() && folder.canRead()) {
            if (folder.isFile) {
                // if the file is image, add the file to the list.
                val ext = folder.extension
                // The MIME type comes from the extension alone, so a file with no extension or an
                // unknown one maps to null and is skipped. GIFs are left out even though they
                // match "image/".
                val mt = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)?.trim { it <= ' ' }
                if (mt != null && mt.startsWith("image/")) {
                    if (mt != "image/gif") {
                        list.add(folder)
                    }
                }
            } else {
                // If the method is called with a file, and this file is a directory, call recursively on its containing files.
                val files = folder.listFiles()
                if (files != null) {
                    for (file in files) {
                        addImageFilesFromFolder(file, exclude, list, base = false)
                    }
                }
            }
        }
        return list
    }

    fun onFolderSearchComplete(list: List<File>) {
        // The dialog is dismissed before proceeding so it does not stay over the next activity.
        folderSearchProgressDialog.dismiss()
        showHiddenFileSkippedIfNeeded()
        emptyToProcessLists()
        fileToProcess.addAll(list)
        setIsFromFolder(this, true)
        fromGalleryCantRead = false

        proceedToParametersActivity()
    }

    fun openDocumentTreeChooser() {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
        // Only type 0 is read-only here. Every other type asks for write, which differs from the
        // photo chooser.
        if (getFileOperationType(this) == 0) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } else {
            // Grant write URI permission for the other file operation types.
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        }
        startActivityForResult(intent, REQUEST_CODE_FROM_DOCUMENT_TREE)
    }

    fun onActivityResultFromDocumentTree(data: Intent?) {
        if (data == null) {
            return
        }
        val rootUri = data.data
        if (rootUri == null) {
            Toast.makeText(this, R.string.toast_documenttree_invalid, Toast.LENGTH_LONG).show()
            return
        }

        // rootUri is the root uri of the tree chosen. Process like in the case of explicit folders.
        folderSearchCancelled = false
        folderSearchHiddenFileEncountered = false
        folderSearchProgressDialog = MaterialDialog(this)
            .title(R.string.progress_dialog_folder_async_title)
            .message(R.string.progress_dialog_folder_async_content)
            .cancelable(true)
            .cancelOnTouchOutside(false)
            .onCancel { folderSearchCancelled = true }
            .negativeButton(R.string.progress_dialog_folder_async_cancel) { folderSearchCancelled = true }
            .customView(
                viewRes = R.layout.dialog_indeterminate_progress_bar
            )
        folderSearchProgressDialog.show()
        documentTreeSearch(rootUri)
    }

    fun documentTreeSearch(treeUri: Uri) {
        Commons.takePersistableUrisPermissionsFromTreeUris(applicationContext)
        doAsync {
            val filesIn = documentTreeSearchInner(treeUri)
            uiThread {
                if (folderSearchCancelled) {
                    return@uiThread
                }
                onDocumentTreeSearchComplete(filesIn)
            }
        }
    }

    fun documentTreeSearchInner(treeUri: Uri): List<Uri> {
        // The stored output dir is parsed as a tree URI here. If it is uninitialized or the parse
        // fails, the search runs with no excluded folder.
        val outputDocumentFolder = if (getOutputDirInitialized(applicationContext)) {
            try {
                DocumentFile.fromTreeUri(applicationContext, Uri.parse(getOutputDir(applicationContext)))
            } catch (e: java.lang.Exception) {
                // continue without an excluded folder
                null
            }
        } else {
            null
        }
        return addImageFilesFromDocumentTree(
            DocumentFile.fromTreeUri(applicationContext, treeUri),
            outputDocumentFolder
        )
    }

    /**
     * Hidden files and hidden folders raise the hidden-file flag and are not scanned. Cancellation
     * is checked before each child, so a long listing stops early.
     */
    fun addImageFilesFromDocumentTree(outerDocumentFile: DocumentFile?, exclude: DocumentFile?, list: MutableList<Uri> = java.util.ArrayList(), base: Boolean = true): List<Uri> {
        if (folderSearchCancelled) {
            return list
        }
        if (outerDocumentFile == null) {
            return list
        }

        val files = outerDocumentFile.listFiles()
        for (file in files) {
            if (folderSearchCancelled) {
                return list
            }
            val isHiddenFile = file.name != null && file.name!!.startsWith(".")
            if (file.isDirectory) {
                // Call recursively
                if (isHiddenFile) {
                    folderSearchHiddenFileEncountered = true
                } else {
                    // The two URIs come from different trees, so their document ids are compared.
                    val isExcluded = exclude != null &&
                        DocumentsContract.getDocumentId(exclude.uri) == DocumentsContract.getDocumentId(file.uri)
                    if (!isExcluded) {
                        addImageFilesFromDocumentTree(file, exclude, list, base = false)
                    }
                }
            }
            else if(isHiddenFile) {
                folderSearchHiddenFileEncountered = true
            }
            else if (file.exists() && file.canRead()) {
                // The type comes from the document provider, not the file name. A null type skips
                // the file.
                val fileType = file.type?.trim { it <= ' ' }
                if (fileType != null && fileType.startsWith("image/", ignoreCase = true)) {
                    if (fileType != "image/gif") {
                        list.add(file.uri)
                    }
                }
            }
        }
        return list
    }

    fun onDocumentTreeSearchComplete(list: List<Uri>) {
        folderSearchProgressDialog.dismiss()
        showHiddenFileSkippedIfNeeded()
        emptyToProcessLists()
        uriToProcess.addAll(list)
        setIsFromFolder(this, true)
        fromGalleryCantRead = false

        proceedToParametersActivity()
    }

    /**
     * The toast is shown at most once, because the shown flag is persisted.
     */
    fun showHiddenFileSkippedIfNeeded() {
        if (folderSearchHiddenFileEncountered) {
            if (!getHiddenSkippedToastShown(this)) {
                Toast.makeText(this, R.string.toast_hidden_files_skip, Toast.LENGTH_LONG).show()
                setHiddenSkippedToastShown(this, true)
            }
        }
    }

    /**
     * Pass the selected images on and launch the parameters activity.
     */
    fun proceedToParametersActivity() {
        // An empty selection stops here for picker and share flows. A folder search goes on even
        // when it found nothing.
        if (uriToProcess.size == 0 && fileToProcess.size == 0) {
            // do not continue if nothing was selected (a folder search continues even if empty)
            if (!getIsFromFolder(this)) {
                Toast.makeText(this, R.string.toast_no_file_selected, Toast.LENGTH_LONG)
                    .show()
                return
            }
        }
        // Unreadable items were already dropped, so this only warns and continues with the rest.
        if (fromGalleryCantRead) {
            Toast.makeText(this, R.string.toast_gallery_cant_read, Toast.LENGTH_LONG).show()
            fromGalleryCantRead = false
        }

        // keep the selected files
        setUriToProcessList(this, uriToProcess)
        setFileToProcessList(this, fileToProcess)

        // does the list contain PNG images? (relevant options unavailable)
        val cr = contentResolver
        var containsPNG = false
        for (uri in uriToProcess) {
            val mt = cr.getType(uri)
            if (mt != null) {
                if (mt.trim { it <= ' ' }.endsWith("png", ignoreCase = true)) {
                    containsPNG = true
                }
            }
        }
        for (file in fileToProcess) {
            val extension = file.extension
            if(extension.trim().lowercase().endsWith("png")) {
                containsPNG = true
            }
        }
        // Stored so the next activity knows the session includes PNGs.
        setSessionHasPNG(this, containsPNG)

        // launch the next activity
        val intent = Intent(this, ParametersActivity::class.java)
        startActivity(intent)
    }

    /**
     * Inflate and show the menu at the top, containing items *Settings* and *Rate*.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // IS_EACCESS selects the alternate menu resource.
        if (!IS_EACCESS) {
            menuInflater.inflate(R.menu.menu_main, menu)
        } else {
            menuInflater.inflate(R.menu.menu_main_eaccess, menu)
        }
        var rateMenuVisible = false
        if (FORCE_RATE_MENU_INVISIBLE) {
            rateMenuVisible = false
        } else if (FORCE_RATE_MENU_VISIBLE) {
            rateMenuVisible = true
        } else {
            // Get the version code and show/hide menu rate.
            try {
                val pInfo = packageManager.getPackageInfo(packageName, 0)
                val version = pInfo.versionCode
                // && binds tighter than ||. With the current flags only odd version codes show the
                // rate item: 7 shows it, 8 hides it.
                if (RATE_MENU_VISIBLE_ON_EVEN_VERSION_CODE && version % 2 == 0 || RATE_MENU_VISIBLE_ON_ODD_VERSION_CODE && version % 2 == 1) {
                    rateMenuVisible = true
                }
            } catch (e: Exception) {
                // continue processing
            }
        }
        // The item at index 2 is the one whose visibility is toggled, so both menu resources must
        // keep the rate item at that position.
        menu.getItem(2).isVisible = rateMenuVisible
        return true
    }

    /**
     * If Rate is selected, show the link for rating. If Share is showed, call the automated
     * send activity. If About is selected, display the about dialog. If Settings is selected, launch the settings activity.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        return when (item.itemId) {
            R.id.action_rate -> {
                openGooglePlayPage()
                true
            }
            R.id.action_share -> {
                shareGooglePlayLink()
                true
            }
            R.id.action_settings -> {
                val intent = Intent(this, SettingsActivity::class.java)
                startActivity(intent)
                true
            }
            R.id.action_about -> {
                showAboutDialog()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Display the About dialog when the selection is made from options menu.
     */
    private fun showAboutDialog() {
        val builder = MaterialAlertDialogBuilder(this)
        builder.setMessage(R.string.dialog_about_content)
        builder.setTitle(R.string.dialog_about_title)
        builder.setPositiveButton(R.string.dialog_about_ok) { dialog, id -> }
        builder.setNeutralButton(R.string.privacy_policy_button) { dialogInterface, i -> showPrivacyPolicyDialog() }
        builder.setNegativeButton(R.string.dialog_about_licenses) { di, i -> showLicenseDialog() }
        builder.setCancelable(true)
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Display the Licenses dialog when the selection is made from options menu.
     */
    private fun showLicenseDialog() {
        val builder = MaterialAlertDialogBuilder(this)
        // The licenses text is HTML, so it is parsed to keep its formatting in the dialog.
        builder.setMessage(Html.fromHtml(getString(R.string.dialog_licenses_content)))
        builder.setTitle(R.string.dialog_licenses_title)
        builder.setPositiveButton(R.string.dialog_licenses_ok) { dialog, id -> }
        builder.setCancelable(true)
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Share the link of the app to other apps.
     */
    private fun shareGooglePlayLink() {
        val sendIntent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        sendIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=$packageName")
        sendIntent.type = "text/plain"
        startActivity(Intent.createChooser(sendIntent, resources.getText(R.string.intent_chooser_send_to)))
    }

    /**
     * Open the Google Play page when selected from the options menu.
     */
    private fun openGooglePlayPage() {
        val uri = Uri.parse("market://details?id=$packageName")
        val goToMarket = Intent(Intent.ACTION_VIEW, uri)
        // The store page opens as a separate document task that is not kept in history.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_DOCUMENT or Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
        try {
            startActivity(goToMarket)
        } catch (e: ActivityNotFoundException) {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                )
            )
        }
    }

    lateinit var folderSearchProgressDialog: MaterialDialog

    /**
     * Replays the action that was pending when permission was requested.
     * POST_PERMISSION_REQUEST_FROM_CAMERA has no branch here, so it does nothing.
     */
    private fun onWriteExternalStoragePermissionGranted() {
        when (postPermissionRequestAction) {
            POST_PERMISSION_REQUEST_FROM_GALLERY -> {
                onClickButtonFromGallery()
                return
            }
            POST_PERMISSION_REQUEST_FROM_FOLDER -> {
                onClickButtonFromFolder()
                return
            }
            POST_PERMISSION_REQUEST_FROM_INTENT -> {
                handleOnCreateIntent(imageReceivedIntentBackup)
                return
            }
        }
    }

    /**
     * The write permission is always reported as granted.
     */
    private fun checkWriteExternalStoragePermission(): Boolean {
        return true
    }

    /**
     * Storage permission request; nothing is requested.
     */
    private fun requestWriteExternalStoragePermission() {
    }

    companion object {
        val RATE_MENU_VISIBLE_ON_EVEN_VERSION_CODE = false
        /**
         * Derived from the even flag, so exactly one parity shows the rate item.
         */
        val RATE_MENU_VISIBLE_ON_ODD_VERSION_CODE = !RATE_MENU_VISIBLE_ON_EVEN_VERSION_CODE
        val FORCE_RATE_MENU_VISIBLE = false // if this is true, the version code conditions are irrelevant
        /**
         * Checked first in onCreateOptionsMenu, so it overrides FORCE_RATE_MENU_VISIBLE and the
         * version code rules.
         */
        val FORCE_RATE_MENU_INVISIBLE =
            false // takes precedence over all the flags above
        val USE_NEW_RATING = true
        val BANNER_AD_MAX_RETRIES = 0
        var folderSearchCancelled = false

        /**
         * Whether hidden file is encountered when doing the folder search (some hidden files are indeed skipped,
         * see the code) for this session.
         */
        var folderSearchHiddenFileEncountered = false
        /**
         * Volatile so a write made on another thread is seen by onResume.
         */
        @Volatile
        var recreateDueToThemeChange = false

        /**
         * Request codes
         */
        val REQUEST_CODE_FROM_GALLERY = 0
        val REQUEST_CODE_FROM_FOLDER = 1
        val REQUEST_CODE_FROM_DOCUMENT_TREE = 2
        val REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION = 100

        /**
         * Actions to be executed after the [MainActivity.requestWriteExternalStoragePermission] call.
         */
        val POST_PERMISSION_REQUEST_FROM_GALLERY = 0

        val POST_PERMISSION_REQUEST_FROM_FOLDER = 1
        val POST_PERMISSION_REQUEST_FROM_CAMERA = 2
        val POST_PERMISSION_REQUEST_FROM_INTENT = 3

        /**
         * Lists of the images selected for processing, handed on to the [ParametersActivity].
         */
        var fileToProcess: MutableList<File> = ArrayList()
        /**
         * These lists live in the companion, so they survive activity recreation and are shared by
         * all instances.
         */
        var uriToProcess: MutableList<Uri> = ArrayList()
    }
}
