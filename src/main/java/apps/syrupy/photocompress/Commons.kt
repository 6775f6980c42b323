/*
 * Keeps the photo-compression app's shared settings and counters in the default SharedPreferences
 * and provides helpers for bitmaps, MIME types, sharing and result dialogs. Every value is read
 * and written under a fixed string key, so two callers that use the same getter and setter pair
 * share state across activities and restarts. Lists of pending, succeeded, failed and force-copied
 * items are stored as string sets, built from a Uri's toString() or a File's absolute path.
 * Sharing goes through a FileProvider or MediaStore URI, or through a copy in a private ".share"
 * folder that emptyShareDir clears.
 */
package apps.syrupy.photocompress

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.preference.PreferenceManager
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.common.io.Files
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.ArrayList
import java.util.LinkedHashSet
import java.util.Locale

class Commons {
    companion object {
        /**
         * Not read anywhere in this companion object.
         */
        val IS_EACCESS = false

        /**
         * The two flags are the in-process guard for initializeAdmobIfUninitialized; they live
         * only in memory, so they start false again in each new process.
         */
        var admobInitialized: Boolean = false
        var admobInitializing: Boolean = false
        /**
         * Sets the rating window: a prompt is due once the completion count reaches 3 and while it
         * is below MAXIMUM_COMPLETION_COUNT_FOR_RATING.
         */
        val MINIMUM_COMPLETION_COUNT_FOR_RATING = 3
        /**
         * Used as a sentinel as well as a cap: once the completion count is set to this value,
         * rating prompts stop and shouldShowInterstitial starts counting.
         */
        val MAXIMUM_COMPLETION_COUNT_FOR_RATING = Int.MAX_VALUE
        /**
         * shouldShowInterstitial returns true once its stored counter has already reached this
         * value before the current call.
         */
        val COUNT_BEFORE_INTERSTITIAL = 6
        val DEFAULT_MANUAL_QUALITY_PERCENTAGE = 75
        val DEFAULT_RESIZE_IN_SAMPLE = 2
        val progressActivityInterstitialAdUnitId = "YOUR_PROGRESS_INTERSTITIAL_AD_UNIT_ID"
        val completedActivityInterstitialAdUnitId = "YOUR_COMPLETED_INTERSTITIAL_AD_UNIT_ID"
        /**
         * Runs only when the consent manager allows either personalized or non-personalized ads,
         * and only while the SDK is not yet marked initialized. A call made while an
         * initialization is in flight returns without starting another. The completion listener
         * sets admobInitialized and clears admobInitializing. Any exception from setting the app
         * volume is swallowed, so it cannot stop the flag from being cleared.
         */
        fun initializeAdmobIfUninitialized(context: Context) {
            if ((EUCookieConsentManager.canLoadPersonalizedAds(context) || EUCookieConsentManager.canLoadNonPersonalizedAds(context)) &&
                !admobInitialized) {
                if(admobInitializing) {
                    admobInitializing = false
                    return
                }

                admobInitializing = true
                MobileAds.initialize(context, object : OnInitializationCompleteListener {
                    override fun onInitializationComplete(initializationStatus: InitializationStatus) {
                        admobInitialized = true
                        try {
                            MobileAds.setAppVolume(0.51F)
                        } catch (_: Exception) {}
                        admobInitializing = false
                    }
                })
            }
        }
        /**
         * Returns 0 when no completion has been recorded yet.
         */
        fun getCompletionCount(context: Context): Int {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("completion_qty", 0)
        }

        fun getNumberOfItemsCompressed(context: Context): Long {
            return PreferenceManager.getDefaultSharedPreferences(context).getLong("compressed_qty", 0)
        }

        /**
         * Negative additions are ignored. A sum that overflows wraps to a negative value and is
         * clamped, so the stored total never goes below zero. For example, Long.MAX_VALUE - 1 plus
         * 5 wraps negative and is stored as Long.MAX_VALUE.
         */
        fun addNumberOfItemsCompressed(context: Context, addition: Long) {
            if (addition < 0)
                return
            var inNumberOfItemsCompressed = getNumberOfItemsCompressed(context)
            var addedNumberOfItemsCompressed = inNumberOfItemsCompressed + addition
            if(addedNumberOfItemsCompressed < 0)
                addedNumberOfItemsCompressed = Long.MAX_VALUE

            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = prefs.edit()
            editor.putLong("compressed_qty", addedNumberOfItemsCompressed)
            editor.apply()
        }

        fun getNumberOfKilobytesCompressed(context: Context): Long {
            return PreferenceManager.getDefaultSharedPreferences(context).getLong("compressed_kb", 0)
        }

        /**
         * Uses the same rules as addNumberOfItemsCompressed: negative input is ignored and an
         * overflowing sum is stored as Long.MAX_VALUE.
         */
        fun addNumberOfKilobytesCompressed(context: Context, addition: Long) {
            if (addition < 0)
                return
            var inNumberOfKilobytesCompressed = getNumberOfKilobytesCompressed(context)
            var addedNumberOfKilobytesCompressed = inNumberOfKilobytesCompressed + addition
            if(addedNumberOfKilobytesCompressed < 0)
                addedNumberOfKilobytesCompressed = Long.MAX_VALUE

            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = prefs.edit()
            editor.putLong("compressed_kb", addedNumberOfKilobytesCompressed)
            editor.apply()
        }

        fun getNumberOfKilobytesLastSaved(context: Context): Long {
            return PreferenceManager.getDefaultSharedPreferences(context).getLong("last_ss", 0)
        }

        /**
         * Stores the value as given, with no range check; apply() writes asynchronously, but a
         * later read in this process already sees the new value.
         */
        fun setNumberOfKilobytesLastSaved(context: Context, value: Long) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = prefs.edit()
            editor.putLong("last_ss", value)
            editor.apply()
        }

        /**
         * Returns 0 when no job id has been stored.
         */
        fun getPendingJobId(context: Context): Long {
            return PreferenceManager.getDefaultSharedPreferences(context).getLong("pending_job_id", 0)
        }

        fun setPendingJobId(context: Context, jobId: Long) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = prefs.edit()
            editor.putLong("pending_job_id", jobId)
            editor.apply()
        }

        /**
         * Stops incrementing at the cap, so a count set by disableRatingFromCompletionCount stays
         * at Int.MAX_VALUE and is never pushed past it. The count is read twice, once for the
         * check and once for the new value.
         */
        fun addCompletionCount(context: Context) {
            if(getCompletionCount(context) < MAXIMUM_COMPLETION_COUNT_FOR_RATING) {
                val prefs = PreferenceManager.getDefaultSharedPreferences(context)
                val editor = prefs.edit()
                editor.putInt("completion_qty", getCompletionCount(context) + 1)
                editor.apply()
            }
        }

        fun resetCompletionCount(context: Context) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = prefs.edit()
            editor.putInt("completion_qty", 0)
            editor.apply()
        }

        /**
         * Setting the count to the cap makes shouldAskRatingFromCompletionCount return false for
         * good and lets shouldShowInterstitial begin counting.
         */
        fun disableRatingFromCompletionCount(context: Context) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = prefs.edit()
            editor.putInt("completion_qty", MAXIMUM_COMPLETION_COUNT_FOR_RATING)
            editor.apply()
        }

        /**
         * With the minimum of 3: counts 0 to 2 give false, 3 up to Int.MAX_VALUE - 1 give true,
         * and the disabled value Int.MAX_VALUE gives false.
         */
        fun shouldAskRatingFromCompletionCount(context: Context): Boolean {
            return (getCompletionCount(context) >= MINIMUM_COMPLETION_COUNT_FOR_RATING &&
                    getCompletionCount(context) < MAXIMUM_COMPLETION_COUNT_FOR_RATING)
        }

        /**
         * Returns false without touching the counter unless the completion count has reached the
         * cap, which only disableRatingFromCompletionCount sets. After that, each call stores the
         * counter plus one and compares the value read before the increment. Stored values 0
         * through 5 give false and 6 gives true, so the seventh call is the first to return true.
         * The counter keeps rising until onInterstitialShown resets it.
         */
        fun shouldShowInterstitial(context: Context): Boolean {
            if(getCompletionCount(context) < MAXIMUM_COMPLETION_COUNT_FOR_RATING)
                return false
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = prefs.edit()
            val intCount = prefs.getInt("int_count", 0)
            editor.putInt("int_count", intCount+1)
            editor.apply()
            return intCount >= COUNT_BEFORE_INTERSTITIAL
        }

        /**
         * Resets the counter read by shouldShowInterstitial, so the next true result needs another
         * seven calls.
         */
        fun onInterstitialShown(context: Context) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = prefs.edit()
            editor.putInt("int_count", 0)
            editor.apply()
        }

        /**
         * The value is stored as a string and parsed here. Any parsed value other than 0 or 1 is
         * returned as 0, so callers only ever see 0 or 1. A stored string that is not a number
         * makes toInt() throw.
         */
        fun getFileOperationType(context: Context): Int {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            val ret = prefs.getString("file_operation_type", "0")!!.toInt()
            return if (ret != 0 && ret != 1)
                0
            else
                ret
        }

        /**
         * Writes the int as a string so getFileOperationType's toInt() can read it back.
         */
        fun setFileOperationType(context: Context, type: Int) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = prefs.edit()
            editor.putString("file_operation_type", type.toString())
            editor.apply()
        }

        fun getSessionHasPNG(context: Context): Boolean {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            return prefs.getBoolean("session_has_png", false)
        }

        /**
         * commit() writes to disk synchronously before returning, unlike the apply() calls used
         * for the counters.
         */
        fun setSessionHasPNG(context: Context, contains: Boolean) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = prefs.edit()
            editor.putBoolean("session_has_png", contains)
            editor.commit()
        }

        fun getDontShowReplaceConfirmation(context: Context): Boolean {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            return prefs.getBoolean("dont_show_replace_confirmation", false)
        }

        fun setDontShowReplaceConfirmation(context: Context, contains: Boolean) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = prefs.edit()
            editor.putBoolean("dont_show_replace_confirmation", contains)
            editor.commit()
        }

        /**
         * The list goes into a LinkedHashSet, so duplicate URIs collapse into one entry. The Set
         * that SharedPreferences hands back is not guaranteed to keep the insertion order.
         */
        fun setUriToProcessList(context: Context, list: List<Uri>) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = prefs.edit()
            var writeSet = LinkedHashSet<String>()

            list.forEach { uri ->
                writeSet.add(uri.toString())
            }
            editor.putStringSet("uri_to_process", writeSet)
            editor.commit()
        }

        /**
         * Returns an empty list when nothing is stored. If parsing any entry throws, the partly
         * filled list is cleared, so callers get either every stored URI or none.
         */
        fun getUriToProcessList(context: Context): List<Uri> {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            val returnList = ArrayList<Uri>()
            try {
                val readSet = prefs.getStringSet("uri_to_process", null) ?: return returnList
                readSet.forEach {
                    val uri = Uri.parse(it)
                    returnList.add(uri)
                }
            } catch (_: Exception) { returnList.clear() }
            return returnList
        }

        /**
         * Stores absolute paths, so a relative File is resolved against the current working
         * directory before saving; duplicate paths collapse into one entry.
         */
        fun setFileToProcessList(context: Context, list: List<File>) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = prefs.edit()
            var writeSet = LinkedHashSet<String>()

            list.forEach { file ->
                writeSet.add(file.absolutePath)
            }
            editor.putStringSet("file_to_process", writeSet)
            editor.commit()
        }

        /**
         * An empty list means either nothing was stored or reading failed, because the catch
         * clears partial results.
         */
        fun getFileToProcessList(context: Context): List<File> {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            val returnList = ArrayList<File>()
            try {
                val readSet = prefs.getStringSet("file_to_process", null) ?: return returnList
                readSet.forEach {
                    returnList.add(File(it))
                }
            } catch (_: Exception) { returnList.clear() }
            return returnList
        }

        fun setIsFromFolder(context: Context, value: Boolean) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = prefs.edit()
            editor.putBoolean("is_folder", value)
            editor.apply()
        }

        fun getIsFromFolder(context: Context): Boolean {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            return prefs.getBoolean("is_folder", false)
        }

        /**
         * May return null, which is why the callers use a null-safe path lookup.
         */
        fun getDeviceDefaultPicturesDir(): File? {
            return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        }

        /**
         * Because isAndroidKitkatOrBelow always returns false, this currently always returns null.
         */
        fun getAppDefaultOutputDir(context: Context): File? {
            return if(isAndroidKitkatOrBelow())
                File(getDeviceDefaultPicturesDir()?.absolutePath, context.getString(R.string.default_output_folder_name))
            else
                null
        }

        /**
         * With getAppDefaultOutputDir returning null, the default here is an empty string. The
         * result is whatever was saved by setOutputDir, which the other branch of
         * getOutputDirString parses as a Uri.
         */
        fun getOutputDir(context: Context): String {
            val defaultFolder = getAppDefaultOutputDir(context)?.absolutePath ?: ""
            return PreferenceManager.getDefaultSharedPreferences(context).getString("output_folder", defaultFolder) ?: defaultFolder
        }

        /**
         * Builds a readable label for the output folder and tries three sources in order: a real
         * path resolved by CommonsJava, then the last name taken from the Uri's decoded path, then
         * its lastPathSegment. For example, a decoded path ending in "primary:Pictures/Out" gives
         * "Pictures/Out" after the last ':' and "Out" after the last '/'. That name is formatted
         * into a string resource. If every attempt fails or gives an empty name, the raw stored
         * string is returned.
         */
        fun getOutputDirString(context: Context): String {
            var outputDirString: String? = null
            if(!isAndroidKitkatOrBelow()) {
                try { outputDirString = CommonsJava.getRealPathFromURI(context, Uri.parse(getOutputDir(context))) }
                catch (_:Exception) {}
                if(outputDirString != null)
                    return outputDirString

                try {
                    val lastPathSegment = Uri.parse(getOutputDir(context)).lastPathSegment
                    val pathExtracted = Uri.parse(getOutputDir(context)).path?.substringAfterLast(":")?.substringAfterLast("/")
                    if(pathExtracted!=null && pathExtracted.isNotEmpty())
                        return context.getString(R.string.completed_activity_last_path_segment, pathExtracted)

                    val pathSegmentExtracted = lastPathSegment?.substringAfterLast(":")?.substringAfterLast("/")
                    if(pathSegmentExtracted!=null && pathSegmentExtracted.isNotEmpty())
                        return context.getString(R.string.completed_activity_last_path_segment, pathSegmentExtracted)
                }
                catch (_: Exception) {}
            }
            return getOutputDir(context)
        }

        fun setOutputDir(context: Context, dir: String) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = prefs.edit()
            editor.putString("output_folder", dir)
            editor.commit()
        }

        /**
         * valueIfNotFound lets a caller pick the answer used before the flag has ever been
         * written.
         */
        fun getOutputDirInitialized(context: Context, valueIfNotFound: Boolean=false): Boolean {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            return prefs.getBoolean("output_folder_setting_initialized", valueIfNotFound)
        }

        fun setOutputDirInitialized(context: Context, value: Boolean) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = prefs.edit()
            editor.putBoolean("output_folder_setting_initialized", value)
            editor.commit()
        }

        fun getDocumentTreeTripleDotTipShown(context: Context, valueIfNotFound: Boolean=false): Boolean {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            return prefs.getBoolean("settings_document_tree_tip", valueIfNotFound)
        }

        fun setDocumentTreeTripleDotTipShown(context: Context, value: Boolean) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = prefs.edit()
            editor.putBoolean("settings_document_tree_tip", value)
            editor.commit()
        }

        fun getHiddenSkippedToastShown(context: Context, valueIfNotFound: Boolean=false): Boolean {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            return prefs.getBoolean("hs_toast", valueIfNotFound)
        }

        fun setHiddenSkippedToastShown(context: Context, value: Boolean) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = prefs.edit()
            editor.putBoolean("hs_toast", value)
            editor.commit()
        }

        fun getFileOperationFromIntentOverride(context: Context): Boolean {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            return prefs.getBoolean("file_operation_from_intent_override", false)
        }

        fun setFileOperationFromIntentOverride(context: Context, value: Boolean) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = prefs.edit()
            editor.putBoolean("file_operation_from_intent_override", value)
            editor.commit()
        }

        /**
         * One-argument overload that always sets the flag to true; the two-argument form below can
         * also clear it.
         */
        fun setShowNoExternalFilesDirErrorToastOnCompletedActivity(context: Context) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = prefs.edit()
            editor.putBoolean("no_ext_files_dir_error", true)
            editor.commit()
        }

        fun setShowNoExternalFilesDirErrorToastOnCompletedActivity(context: Context, value: Boolean) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = prefs.edit()
            editor.putBoolean("no_ext_files_dir_error", value)
            editor.commit()
        }

        /**
         * Read-once flag: a true value is cleared straight away, so the error toast shows at most
         * once for each time the flag is set.
         */
        fun getShowNoExternalFilesDirErrorToastOnCompletedActivity(context: Context): Boolean {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            val getPref = prefs.getBoolean("no_ext_files_dir_error", false)
            if(getPref)
                setShowNoExternalFilesDirErrorToastOnCompletedActivity(context, false)
            return getPref
        }

        /**
         * Falls back to the wildcard type when MimeTypeMap has no entry for the extension, for
         * example a file with no extension at all.
         */
        fun getMime(file: File): String {
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension)?.trim() ?: "*/*"
        }
        /**
         * Maps the extension to a MIME type and back, so the result is the extension MimeTypeMap
         * gives for that type. Extensions it does not know are returned lowercased in the default
         * locale.
         */
        fun getMimeExtension(file: File): String {
            val contentType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension)?.trim()
            return contentType?.let { MimeTypeMap.getSingleton().getExtensionFromMimeType(it) } ?: file.extension.lowercase(Locale.getDefault())
        }

        /**
         * Asks the ContentResolver for the Uri's MIME type and returns an empty string when no
         * extension is found for it.
         */
        fun getMimeExtension(context: Context, uri: Uri): String {
            return MimeTypeMap.getSingleton().getExtensionFromMimeType(context.contentResolver.getType(uri)) ?: ""
        }

        /**
         * Auto quality defaults to true, so manual quality applies only after it is switched off.
         */
        fun getParameterCompressAutoQuality(context: Context): Boolean {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            return prefs.getBoolean("parameter_auto_quality", true)
        }

        fun setParameterCompressAutoQuality(context: Context, auto: Boolean) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = prefs.edit()
            editor.putBoolean("parameter_auto_quality", auto)
            editor.commit()
        }

        /**
         * Falls back to DEFAULT_MANUAL_QUALITY_PERCENTAGE (75); the setter below stores any int
         * with no check that it lies between 0 and 100.
         */
        fun getParameterCompressManualPercentage(context: Context): Int {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            return prefs.getInt("manual_quality_percentage", DEFAULT_MANUAL_QUALITY_PERCENTAGE)
        }

        fun setParameterCompressManualPercentage(context: Context, percentage: Int) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = prefs.edit()
            editor.putInt("manual_quality_percentage", percentage)
            editor.commit()
        }

        fun getParameterCompressEnabled(context: Context): Boolean {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            return prefs.getBoolean("compress_enabled", true)
        }

        fun setParameterCompressEnabled(context: Context, enabled: Boolean) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = prefs.edit()
            editor.putBoolean("compress_enabled", enabled)
            editor.commit()
        }

        fun getParameterResizeEnabled(context: Context): Boolean {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            return prefs.getBoolean("resize_enabled", false)
        }

        fun setParameterResizeEnabled(context: Context, enabled: Boolean) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = prefs.edit()
            editor.putBoolean("resize_enabled", enabled)
            editor.commit()
        }

        /**
         * The value is later used as BitmapFactory inSampleSize; the default of 2 halves width and
         * height, which leaves a quarter of the pixels.
         */
        fun getParameterResizeInSample(context: Context): Int {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            return prefs.getInt("resize_in_sample", DEFAULT_RESIZE_IN_SAMPLE)
        }

        fun setParameterResizeInSample(context: Context, inSample: Int) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = prefs.edit()
            editor.putInt("resize_in_sample", inSample)
            editor.commit()
        }

        fun setParameterShareOnly(context: Context, share: Boolean) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = prefs.edit()
            editor.putBoolean("share_only", share)
            editor.commit()
        }

        /**
         * Read again for every file in shareFromFiles, where true means the original file is
         * shared without being copied.
         */
        fun getParameterShareOnly(context: Context): Boolean {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            return prefs.getBoolean("share_only", false)
        }

        /**
         * Delegates entirely to CommonsJava.
         */
        fun takePersistableUrisPermissionsFromTreeUris(context: Context) {
            CommonsJava.takePersistableUrisPermissionsFromTreeUris(context)
        }

        /**
         * With inJustDecodeBounds set, decodeFile reads only the header: it returns no bitmap and
         * fills outWidth, outHeight and outMimeType in the options returned.
         */
        fun getBitmapPropertiesFromFilePath(filePath: String): BitmapFactory.Options {
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(filePath, options)
            return options
        }

        /**
         * inSampleSize divides each dimension. For example, reduction 4 on a 4000x3000 image
         * decodes to about 1000x750, and the decoder may round the factor down to a power of two.
         */
        fun getReducedResolutionBitmap(filePath: String, reduction: Int): Bitmap {
            val options: BitmapFactory.Options = BitmapFactory.Options()
            options.inJustDecodeBounds = false

            options.inSampleSize = reduction
            return BitmapFactory.decodeFile(filePath, options)
        }

        /**
         * Decodes at full resolution with default options.
         */
        fun getBitmap(filePath: String): Bitmap {
            val options: BitmapFactory.Options = BitmapFactory.Options()
            options.inJustDecodeBounds = false

            return BitmapFactory.decodeFile(filePath, options)
        }
        /**
         * Opening the stream truncates any existing file. The finally block closes the stream even
         * when compress or flush throws, and the IOException still reaches the caller.
         */
        @Throws(IOException::class)
        fun saveBitmapToFile(bitmap: Bitmap, file: File, format: Bitmap.CompressFormat, quality: Int) {
            val out = FileOutputStream(file)
            try {
                bitmap.compress(format, quality, out)
                out.flush()
            } finally {
                out.close()
            }
        }

        /**
         * Keys take the form "<ofWhat>_uris", for example "success_uris", so each category has its
         * own set; duplicates collapse and read-back order is not guaranteed.
         */
        private fun setUriList(context: Context, list: List<Uri>, ofWhat: String) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = prefs.edit()
            var writeSet = LinkedHashSet<String>()

            list.forEach { uri ->
                writeSet.add(uri.toString())
            }
            editor.putStringSet("${ofWhat}_uris", writeSet)
            editor.commit()
        }

        /**
         * Same fallback rules as getUriToProcessList: empty when nothing is stored, and cleared if
         * any entry fails to parse.
         */
        private fun getUriList(context: Context, ofWhat: String): List<Uri> {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            val returnList = ArrayList<Uri>()
            try {
                val readSet = prefs.getStringSet("${ofWhat}_uris", null) ?: return returnList
                readSet.forEach {
                    val uri = Uri.parse(it)
                    returnList.add(uri)
                }
            } catch (_: Exception) { returnList.clear() }
            return returnList
        }

        /**
         * Removes the "<ofWhat>_uris" key with apply(), so a later read returns an empty list.
         */
        fun deleteUriList(context: Context, ofWhat: String) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = prefs.edit()
            editor.remove("${ofWhat}_uris")
            editor.apply()
        }

        /**
         * Removes the "<ofWhat>_files" key, the file-path counterpart of deleteUriList.
         */
        fun deleteFileList(context: Context, ofWhat: String) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = prefs.edit()
            editor.remove("${ofWhat}_files")
            editor.apply()
        }

        /**
         * Keys take the form "<ofWhat>_files", kept apart from the "_uris" sets so files and URIs
         * of one category can be stored side by side.
         */
        fun setFileList(context: Context, list: List<File>, ofWhat: String) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = prefs.edit()
            var writeSet = LinkedHashSet<String>()

            list.forEach { file ->
                writeSet.add(file.absolutePath)
            }
            editor.putStringSet("${ofWhat}_files", writeSet)
            editor.commit()
        }

        fun getFileList(context: Context, ofWhat: String): List<File> {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            val returnList = ArrayList<File>()
            try {
                val readSet = prefs.getStringSet("${ofWhat}_files", null) ?: return returnList
                readSet.forEach {
                    returnList.add(File(it))
                }
            } catch (_: Exception) { returnList.clear() }
            return returnList
        }

        /**
         * The three category names used here, "success", "failed" and "fcopy", must match the ones
         * cleared in initializeSuccessFailedForceCopyLists and showForceCopiedFilesDialog.
         */
        fun setSuccessUris(context: Context, list: List<Uri>) { setUriList(context, list, "success") }
        fun getSuccessUris(context: Context) : List<Uri> { return getUriList(context, "success") }
        fun setFailedUris(context: Context, list: List<Uri>) { setUriList(context, list, "failed") }
        fun getFailedUris(context: Context) : List<Uri> { return getUriList(context, "failed") }
        fun setForceCopyUris(context: Context, list: List<Uri>) { setUriList(context, list, "fcopy") }
        fun getForceCopyUris(context: Context) : List<Uri> { return getUriList(context, "fcopy") }
        fun setSuccessFiles(context: Context, list: List<File>) { setFileList(context, list, "success") }
        fun getSuccessFiles(context: Context) : List<File> { return getFileList(context, "success") }
        fun setFailedFiles(context: Context, list: List<File>) { setFileList(context, list, "failed") }
        fun getFailedFiles(context: Context) : List<File> { return getFileList(context, "failed") }
        fun setForceCopyFiles(context: Context, list: List<File>) { setFileList(context, list, "fcopy") }
        fun getForceCopyFiles(context: Context) : List<File> { return getFileList(context, "fcopy") }

        /**
         * Clears all six result sets, URI and file for each category, so results left over from an
         * earlier batch are not reported again.
         */
        fun initializeSuccessFailedForceCopyLists(context: Context) {
            deleteUriList(context, "success")
            deleteUriList(context, "failed")
            deleteUriList(context, "fcopy")
            deleteFileList(context, "success")
            deleteFileList(context, "failed")
            deleteFileList(context, "fcopy")
        }

        /**
         * Gathers the force-copied files first and then the URIs, and returns without a dialog
         * when both are empty. Both "fcopy" sets are deleted before the dialog is built, so the
         * same list is shown only once even if the dialog is dismissed. A Uri is shown as its real
         * path, or else its path, or else its full string, and any exception falls back to the
         * string. Each entry begins with an en space and ends with a line separator. The message
         * ends with the output folder label from getOutputDirString.
         */
        fun showForceCopiedFilesDialog(activityContext: Context) {
            val resultList = ArrayList<Any>()
            resultList.addAll(getForceCopyFiles(activityContext))
            resultList.addAll(getForceCopyUris(activityContext))

            if(resultList.size == 0)
                return

            deleteUriList(activityContext, "fcopy")
            deleteFileList(activityContext, "fcopy")

            // The plural resources are chosen by the combined count, so one item and several items
            // get different wording.
            var message = activityContext.resources.getQuantityString(R.plurals.commons_dialog_force_copied_files_list, resultList.size)
            message += System.getProperty("line.separator")
            for(any in resultList) {
                val pathString: String = when (any) {
                    is Uri -> {
                        try {
                            CommonsJava.getRealPathFromURI(activityContext, any) ?: any.path ?: any.toString()
                        }
                        catch (_: Exception) {
                            any.toString()
                        }
                    }
                    is File -> { any.absolutePath }
                    else -> { "" }
                }
                message += "\u2002 $pathString"
                message += System.getProperty("line.separator")
            }
            message += System.getProperty("line.separator")
            message += activityContext.resources.getQuantityString(R.plurals.commons_dialog_force_copied_files_directory, resultList.size)
            message += " ${getOutputDirString(activityContext)}"
            val builder = MaterialAlertDialogBuilder(activityContext)
            builder.setMessage(message)
            builder.setTitle(R.string.commons_dialog_force_copied_files_title)
            builder.setPositiveButton(R.string.commons_dialog_force_copied_files_ok) { _, _ -> }
            builder.setCancelable(true)

            builder.create().show()
        }

        /**
         * Deletes and recreates two ".share" folders, one in internal storage and one in
         * app-specific external storage. When external storage is unavailable, both point to the
         * internal folder. This removes copies made by shareFromFiles.
         */
        fun emptyShareDir(context: Context) {
            val internalShareDir = File(context.filesDir, ".share")
            internalShareDir.deleteRecursively()
            internalShareDir.mkdirs()
            val privShareDir = File(context.getExternalFilesDir(null) ?: context.filesDir, ".share")
            privShareDir.deleteRecursively()
            privShareDir.mkdirs()
        }

        /**
         * Turns each File into a shareable Uri; Uri items are passed through unchanged and items
         * of any other type are dropped. Unless share-only is set, it first tries a FileProvider
         * Uri and a MediaStore Uri for the original. If no FileProvider Uri results, it copies the
         * file into the ".share" folder (or uses the original in share-only mode) and tries both
         * again. A FileProvider Uri is preferred over a MediaStore one.
         */
        fun shareFromFiles(context: Context, activityContext: Context, filesToShare: List<Any>) {
            var filesToShareUris = ArrayList<Uri>()
            // isAndroidKitkatOrBelow returns false, so the internal filesDir/.share folder is
            // always used here.
            val shareDir = if(isAndroidKitkatOrBelow()) {
                File(context.getExternalFilesDir(null) ?: context.filesDir, ".share")
            }
            else
                File(context.filesDir, ".share")

            if(!shareDir.isDirectory || !shareDir.exists()) {
                try { shareDir.mkdirs() } catch(_: Exception) {}
            }

            filesToShare.forEach { fileOriginal ->
                if(fileOriginal is File) {
                    var uri: Uri? = null
                    var tempUri: Uri? = null
                    var sharedFile: File? = null

                    if(!getParameterShareOnly(context)) {
                        try {
                            // FileProvider throws IllegalArgumentException for a file outside its
                            // configured paths; that exception resets both URIs and leads to the
                            // copy fallback below.
                            uri = FileProvider.getUriForFile(context, "apps.syrupy.photocompress.fileprovider", fileOriginal)
                            tempUri = getImageContentUri(context, fileOriginal, false)
                        }
                        catch(_: IllegalArgumentException) { uri = null; tempUri = null }
                    }

                    if(uri == null) {
                        try {
                            // The copy keeps the original file name, so a second file with the
                            // same name in one batch overwrites the first copy.
                            sharedFile = if(!getParameterShareOnly(context)) {
                                File(shareDir, fileOriginal.name)
                                    .also { Files.copy(fileOriginal, it) }
                            } else
                                fileOriginal
                            try { tempUri = getImageContentUri(context, sharedFile, true) } catch(_:Exception) {}
                            try { uri = FileProvider.getUriForFile(context, "apps.syrupy.photocompress.fileprovider", sharedFile) } catch(_:Exception) {}
                        }
                        catch (_: Exception) {
                            // A failed copy skips only this file; the loop continues with the next
                            // item.
                            return@forEach
                        }
                    }

                    if(uri != null) {
                        filesToShareUris.add(uri)
                    }
                    else if(tempUri != null) {
                        filesToShareUris.add(tempUri)
                    }
                }
                else if(fileOriginal is Uri) {
                    filesToShareUris.add(fileOriginal)
                }
            }

            val intent = Intent()
            intent.type = "image/*"

            // Exactly one Uri uses ACTION_SEND with a single stream extra. Any other count,
            // including zero, uses ACTION_SEND_MULTIPLE with a list.
            if (filesToShareUris.size == 1) {
                intent.action = Intent.ACTION_SEND
                intent.putExtra(Intent.EXTRA_STREAM, filesToShareUris[0])
            } else {
                intent.action = Intent.ACTION_SEND_MULTIPLE
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, filesToShareUris)
            }
            // Grants the receiving app read access to the content URIs, which it needs to open
            // FileProvider URIs.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            try {
                activityContext.startActivity(Intent.createChooser(intent, activityContext.resources.getString(R.string.commons_share_images_intent_chooser)))
            }
            catch (_: Exception) {
                // Shown when the chooser cannot be started; the toast uses the application context
                // rather than the activity context.
                Toast.makeText(context, context.getString(R.string.commons_toast_image_share_no_receiving_apps_found), Toast.LENGTH_SHORT).show()
            }
        }

        /**
         * Suppresses the lint warning that getColumnIndex may return -1; the query asks for only
         * the _ID column, so that column is present in the cursor.
         */
        @SuppressLint("Range")
        private fun getImageContentUri(context: Context, imageFile: File, internal: Boolean): Uri? {
            val filePath = imageFile.absolutePath
            val cursor = if(!internal) {
                context.contentResolver.query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, arrayOf(
                        MediaStore.Images.Media._ID
                    ), MediaStore.Images.Media.DATA + "=? ",
                    arrayOf(filePath), null
                )
            } else {
                context.contentResolver.query(
                    MediaStore.Images.Media.INTERNAL_CONTENT_URI, arrayOf(
                        MediaStore.Images.Media._ID
                    ), MediaStore.Images.Media.DATA + "=? ",
                    arrayOf(filePath), null
                )
            }
            if (cursor != null && cursor.moveToFirst()) {
                val id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID))
                // The cursor is closed on the found path before returning and by the null-safe
                // close below on the not-found path.
                cursor.close()
                val baseUri = if(!internal)
                    Uri.parse("content://media/external/images/media")
                else
                    Uri.parse("content://media/internal/images/media")
                return Uri.withAppendedPath(baseUri, "" + id)
            }
            cursor?.close()

            return if (imageFile.exists()) {
                val values = ContentValues()
                values.put(MediaStore.Images.Media.DATA, filePath)

                if(!internal)
                    context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                else
                    context.contentResolver.insert(MediaStore.Images.Media.INTERNAL_CONTENT_URI, values)
            } else {
                null
            }
        }

        /**
         * Always returns false, so every caller takes the newer-Android branch: ".share" in
         * filesDir for sharing, a null default output folder, and Uri parsing in
         * getOutputDirString.
         */
        fun isAndroidKitkatOrBelow(): Boolean {
            return false
        }
    }
}
