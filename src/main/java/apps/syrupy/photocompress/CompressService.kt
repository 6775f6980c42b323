/*
 * Runs a photo compression job as a foreground service. Each start request becomes a message, and
 * a single background handler thread works through the messages one at a time. A job collects the
 * queued files and content URIs, copies each one to a temp file and re-encodes that copy as JPEG
 * or PNG. It then either overwrites the source or writes a new copy into an output folder or
 * document tree. Outcomes collect in the success, failed and force-copy lists and in the companion
 * counters; finish saves them through Commons, broadcasts completion and stops the service. Every
 * intermediate file uses a fixed name under filesDir/.temp, so each item's temp files replace the
 * previous item's.
 */
package apps.syrupy.photocompress

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Process
import android.provider.DocumentsContract

import androidx.core.app.NotificationCompat
import androidx.documentfile.provider.DocumentFile

import apps.syrupy.photocompress.Commons.Companion.addCompletionCount
import apps.syrupy.photocompress.Commons.Companion.addNumberOfItemsCompressed
import apps.syrupy.photocompress.Commons.Companion.addNumberOfKilobytesCompressed
import apps.syrupy.photocompress.Commons.Companion.getBitmap
import apps.syrupy.photocompress.Commons.Companion.getBitmapPropertiesFromFilePath
import apps.syrupy.photocompress.Commons.Companion.getFileOperationFromIntentOverride
import apps.syrupy.photocompress.Commons.Companion.getFileOperationType
import apps.syrupy.photocompress.Commons.Companion.getFileToProcessList
import apps.syrupy.photocompress.Commons.Companion.getIsFromFolder
import apps.syrupy.photocompress.Commons.Companion.getMime
import apps.syrupy.photocompress.Commons.Companion.getMimeExtension
import apps.syrupy.photocompress.Commons.Companion.getOutputDir
import apps.syrupy.photocompress.Commons.Companion.getOutputDirInitialized
import apps.syrupy.photocompress.Commons.Companion.getParameterCompressAutoQuality
import apps.syrupy.photocompress.Commons.Companion.getParameterCompressEnabled
import apps.syrupy.photocompress.Commons.Companion.getParameterCompressManualPercentage
import apps.syrupy.photocompress.Commons.Companion.getParameterResizeEnabled
import apps.syrupy.photocompress.Commons.Companion.getParameterResizeInSample
import apps.syrupy.photocompress.Commons.Companion.getParameterShareOnly
import apps.syrupy.photocompress.Commons.Companion.getReducedResolutionBitmap
import apps.syrupy.photocompress.Commons.Companion.getUriToProcessList
import apps.syrupy.photocompress.Commons.Companion.isAndroidKitkatOrBelow
import apps.syrupy.photocompress.Commons.Companion.saveBitmapToFile
import apps.syrupy.photocompress.Commons.Companion.setFailedFiles
import apps.syrupy.photocompress.Commons.Companion.setFailedUris
import apps.syrupy.photocompress.Commons.Companion.setForceCopyFiles
import apps.syrupy.photocompress.Commons.Companion.setForceCopyUris
import apps.syrupy.photocompress.Commons.Companion.setNumberOfKilobytesLastSaved
import apps.syrupy.photocompress.Commons.Companion.setShowNoExternalFilesDirErrorToastOnCompletedActivity
import apps.syrupy.photocompress.Commons.Companion.setSuccessFiles
import apps.syrupy.photocompress.Commons.Companion.setSuccessUris
import apps.syrupy.photocompress.Commons.Companion.takePersistableUrisPermissionsFromTreeUris

import com.google.common.io.Files

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date

import kotlin.math.max

/**
 * Started service only; onBind gives no binder. The handler's job fills the list fields below and
 * the companion counters, so after a job ends they describe only that job, until the next job
 * resets them.
 */
class CompressService : Service() {
    //FOR ASYNCHRONOUS PROCESSING
    lateinit var looper: Looper
    /**
     * Set in onCreate, which the Service lifecycle runs before any onStartCommand, so every start
     * request finds a handler ready.
     */
    lateinit var serviceHandler: ServiceHandler

    /**
     * Rebuilt for each job with the File items first, then the Uri items. It holds both types, so
     * every use branches on is File or is Uri.
     */
    lateinit var toProcess: List<Any>

    override fun onBind(intent: Intent): IBinder? {
        // We don't provide binding, so return null
        return null
    }

    /**
     * A dedicated HandlerThread keeps the copying and bitmap work off the main thread. Because
     * there is one thread with one looper, queued start requests run as separate jobs, one after
     * another, in arrival order.
     */
    override fun onCreate() {
        // Start up thread that is not running on the main UI thread.
        HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_FOREGROUND).apply {
            start()

            // Get the HandlerThread's Looper and use it for our Handler
            this@CompressService.looper = looper
            serviceHandler = ServiceHandler(this@CompressService.looper)
        }
    }

    // The job's thread ends with the service; pending messages still run first.
    override fun onDestroy() {
        looper.quitSafely()
        super.onDestroy()
    }

    /**
     * Used as the notification id for startForeground, which does not accept 0. The initial 1
     * covers any foreground call before the first start request arrives.
     */
    var startIDForStartForeground = 1

    @Suppress("DEPRECATION")
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        // Each new start overwrites this, so the notification id follows the latest request.
        // msg.arg1 keeps each job's own start id for stopSelf.
        startIDForStartForeground = startId
        if (startIDForStartForeground == 0) {
            startIDForStartForeground = 1
        }

        // For each start request, send a message to start a job and deliver the
        // start ID so we know which request we're stopping when we finish the job
        serviceHandler.obtainMessage().also { msg ->
            msg.arg1 = startId
            // The extras travel with the message, but handleMessage reads its settings through
            // Commons from applicationContext, not from this bundle.
            msg.data = intent.extras
            serviceHandler.sendMessage(msg)
        }

        // Don't restart if the service gets killed
        return START_NOT_STICKY
    }

    /**
     * Re-enters the foreground with the same notification, but only while
     * ProgressActivity.isActive is true. Any exception from startForeground is swallowed, so a
     * refused foreground start never interrupts the job that called this.
     */
    fun renewShortForegroundService(startId: Int) {
        if (ProgressActivity.isActive) {
            try {
                startForeground(startId, getNotification())
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Called by the platform when a foreground time limit runs out. The service leaves the
     * foreground and removes its notification, then asks to re-enter it under the same start id,
     * with 0 mapped to 1 as in onStartCommand. That renewal again happens only while
     * ProgressActivity.isActive.
     */
    override fun onTimeout(startId: Int) {
        super.onTimeout(startId)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(STOP_FOREGROUND_REMOVE)
        } else {
            @Suppress("DEPRECATION")
            stopForeground(true)
        }
        if (startId == 0) {
            renewShortForegroundService(1)
        } else {
            renewShortForegroundService(startId)
        }
    }

    /**
     * The six lists record per-item outcomes for the current job, and finish hands them to
     * Commons. A force-copied item appears twice: its written output goes in a success list and
     * its source item goes in a force-copy list.
     */
    var successUris: MutableList<Uri> = ArrayList() //Stores URIs for successful file
    var successFiles: MutableList<File> = ArrayList() //Stores path for successful file

    var failedUris: MutableList<Uri> = ArrayList() //Stores URIs for failed file
    var failedFiles: MutableList<File> = ArrayList() //Stores path for failed file

    var forceCopyUris: MutableList<Uri> = ArrayList() //Stores URIs for force-copied file
    var forceCopyFiles: MutableList<File> = ArrayList() //Stores path for force-copied file

    /**
     * Assigns new lists instead of clearing the old ones, so a list object passed out by an
     * earlier finish is not emptied here.
     */
    private fun initializeSuccessFailedForceCopyLists() {
        successUris = ArrayList()
        successFiles = ArrayList()
        failedUris = ArrayList()
        failedFiles = ArrayList()
        forceCopyUris = ArrayList()
        forceCopyFiles = ArrayList()
    }

    // Handler that receives messages from the thread
    inner class ServiceHandler(looper: Looper) : Handler(looper) {
        @Suppress("DEPRECATION")
        override fun handleMessage(msg: Message) {
            // Enters the foreground before any work, using the id saved by the latest
            // onStartCommand.
            startForeground(startIDForStartForeground, getNotification())

            super.handleMessage(msg)
            // The counters live in the companion and outlast a job, so they are reset here.
            // canceled is cleared too, so a cancel left over from an earlier job does not stop
            // this one before its first item.
            completedCount = 0
            failedCount = 0
            forceCopyCount = 0
            sizeSaved = 0
            canceled = false

            isFromFolder = getIsFromFolder(applicationContext)
            //WAHT WE NEED TO PROCESS
            toProcess = ArrayList()
            (toProcess as MutableList).addAll(getFileToProcessList(applicationContext))
            (toProcess as MutableList).addAll(getUriToProcessList(applicationContext))
            // fileLeftCount starts equal to the total, and success and fail each lower it by one.
            // staticVariablesInitialized marks these companion values as belonging to a running
            // job until finish clears it.
            totalFileCount = toProcess.size
            fileLeftCount = totalFileCount
            staticVariablesInitialized = true
            initializeSuccessFailedForceCopyLists()
            Commons.initializeSuccessFailedForceCopyLists(applicationContext)

            sendProgressUpdateBroadcastToProcessingActivity()

            takePersistableUrisPermissionsFromTreeUris(applicationContext)

            // Copy mode writes each result into the output folder; overwrite mode replaces the
            // source. Share-only mode switches to copy mode below, and a failed overwrite falls
            // back to the copy path for that single item.
            var fileOperationType = getFileOperationType(applicationContext)
            //0 = copy
            //1 = overwrite

            var sdCard =
                !isAndroidKitkatOrBelow() //ANDROID 5.0 SUPPORT WITH AUTOMATIC INTERNAL STORAGE FALLBACK
            // While sdCard is true, directoryPath is read as a tree URI string: Uri.parse turns it
            // into the DocumentFile root, and generateCopyFileName gets isUpdateFile = true. While
            // sdCard is false, it is used as a plain File path.
            var directoryPath =
                getOutputDir(applicationContext) //ANDROID 5.0 SUPPORT WITH AUTOMATIC INTERNAL STORAGE FALLBACK

            // Share-only mode ignores the chosen folder and operation. Results always go as copies
            // into a private .share folder, which is deleted and recreated at the start of every
            // job, so it holds only this job's outputs. The .nomedia marker keeps media scanners
            // out, and addPictureToGallery is skipped for these outputs further down.
            if (getParameterShareOnly(applicationContext)) {
                //CREATE SHARE FOLDER
                val shareDirectory: File = if (isAndroidKitkatOrBelow()) {
                    // On KitKat and below the share folder goes under the app's external files dir
                    // when there is one, otherwise under filesDir; newer versions always use
                    // filesDir.
                    @Suppress("DEPRECATION")
                    File(getExternalFilesDir(null) ?: filesDir, ".share")
                } else {
                    File(filesDir, ".share")
                }
                if (shareDirectory.exists()) {
                    shareDirectory.deleteRecursively()
                }
                try {
                    shareDirectory.mkdirs()
                    com.google.common.io.Files.touch(File(shareDirectory, ".nomedia"))
                } catch (e: Exception) {
                    //DO NOTHING
                }
                // Forcing copy mode and a plain file path means shared output never takes the
                // overwrite branch or the tree-URI branch.
                directoryPath = shareDirectory.absolutePath
                fileOperationType = 0
                sdCard = false
            }


            val copyOutputDirLocation = File(directoryPath)
            val fileOperationFromIntentOverride =
                getFileOperationFromIntentOverride(applicationContext)

            // Only plain paths are created with mkdirs; a tree URI string is not a filesystem
            // directory, so this step is skipped when sdCard is true. A failure here is silent,
            // and the checks that follow catch an unusable folder.
            if (!copyOutputDirLocation.exists() || !copyOutputDirLocation.isDirectory) {
                if (!sdCard) {
                    try {
                        copyOutputDirLocation.mkdirs()
                    } catch (e: Exception) {
                        //INABILITY TO CREATE ERROR
                    }
                }
            }

            // For a plain path the root is null when the folder is directly writable; otherwise
            // CommonsJava looks up a DocumentFile for it. The copy step writes through this root
            // only when sdCard is true; for a plain path it only feeds the existence check below.
            val rootUsingDocumentFile: DocumentFile? = if (sdCard) {
                DocumentFile.fromTreeUri(applicationContext!!, Uri.parse(directoryPath))
            } else {
                if (copyOutputDirLocation.canWrite() && copyOutputDirLocation.exists()) {
                    null
                } else {
                    CommonsJava.getDocumentFile(
                        applicationContext, copyOutputDirLocation, true, true
                    )
                }
            }

            // The folder check applies whenever the job may copy: in copy mode, or when
            // getFileOperationFromIntentOverride returns true.
            if (fileOperationType == 0 || fileOperationFromIntentOverride) {
                val canWriteToPickedDirectory =
                    (rootUsingDocumentFile != null && rootUsingDocumentFile.exists())
                //Check if the folder is write-able
                if (!sdCard && !copyOutputDirLocation.exists() && !canWriteToPickedDirectory) {
                    // A folder that was never set up falls back to the app's external files dir,
                    // or to an empty path on a device without one, which also asks Commons to show
                    // the matching error toast. A folder that was set up but can't be used gives
                    // an empty path, so the whole job fails below.
                    if (!getOutputDirInitialized(applicationContext!!)) {
                        directoryPath = if (getExternalFilesDir(null) != null) {
                            @Suppress("DEPRECATION")
                            getExternalFilesDir(null)?.absolutePath ?: ""
                        } else {
                            //PHONE WITHOUT A SDCARD
                            setShowNoExternalFilesDirErrorToastOnCompletedActivity(applicationContext!!)

                            ""
                        }
                    } else {
                        directoryPath = ""
                    }
                    // Empty path: every item is counted and listed as failed, and the job ends
                    // here. finish saves the lists and reports the completion.
                    if (directoryPath.isEmpty()) {
                        //FAIL EVERYTHING
                        toProcess.forEach { fail(it) }

                        sendProgressUpdateBroadcastToProcessingActivity()
                        finish(msg.arg1)
                        return
                    }
                }
            }

            // Items run in toProcess order, Files before Uris. Each pass makes a temp copy of the
            // source, compresses the copy, writes the result by overwrite or by copy, and records
            // the outcome with success or fail.
            for (toProcessItem in toProcess) {
                // Cancellation is only noticed between items, so the current item always finishes
                // first. A canceled job goes straight to finish and skips the statistics calls
                // after the loop.
                if (canceled) {
                    finish(msg.arg1)
                    return
                }

                //HANDLE URIS AND FILES SEPERATELY AND CONVERT TO FILE FOR PROCESSING
                val isUri = toProcessItem is Uri
                // Names are built as .jpg whenever auto quality is off, except for a PNG with
                // compression off, which compressToPng keeps as PNG.
                val sourceIsPng = if (toProcessItem is File) getMimeExtension(toProcessItem) == "png"
                    else getMimeExtension(applicationContext, toProcessItem as Uri) == "png"
                // Worked cases: with auto quality on, this is false for every source. With auto
                // quality off and compression on, it is true even for a PNG. With auto quality off
                // and compression off, it is false for a PNG and true for any other type. It can
                // later turn true when compressToPng returns a JPEG.
                var convertToJpg = !getParameterCompressAutoQuality(applicationContext) &&
                    (getParameterCompressEnabled(applicationContext) || !sourceIsPng)
                val isFile = toProcessItem is File
                var convertedFullName = ""
                if (isFile) {
                    convertedFullName = if (convertToJpg) {
                        (toProcessItem as File).nameWithoutExtension + ".jpg"
                    } else {
                        (toProcessItem as File).name
                    }
                } else if (isUri) {
                    // For a Uri the file name from the real path comes first. A null path or any
                    // exception leaves the name empty, so the last path segment is used instead.
                    try {
                        val realPath: String? = CommonsJava.getRealPathFromURI(
                            applicationContext, toProcessItem as Uri
                        )
                        if (realPath != null) {
                            convertedFullName = if (convertToJpg) {
                                File(realPath).nameWithoutExtension + ".jpg"
                            } else {
                                File(realPath).name
                            }
                        }
                    } catch (e: Exception) {
                        convertedFullName = ""
                    }
                    if (convertedFullName == "") {
                        // The last path segment may have no usable extension, so one is set here.
                        // Examples: a kept PNG named "photo" becomes "photo.png"; a converted PNG
                        // named "photo.png" becomes "photo.jpg"; for other types "1234" becomes
                        // "1234.jpg" and "x.jpeg" stays as it is. substringBeforeLast keeps the
                        // whole name when it has no dot.
                        convertedFullName = getURILastPathSegment(toProcessItem as Uri)
                        convertedFullName =
                            if (sourceIsPng && !convertToJpg) //USE .PNG EXTENSION IF CANT DETERMINE REAL FULL NAME
                            {
                                if (!convertedFullName.trim().endsWith(".png", true)) {
                                    "$convertedFullName.png" //APPEND ONLY IF ITS NOT ENDING WITH THAT EXTENSION
                                } else {
                                    convertedFullName
                                }
                            } else {
                                if (sourceIsPng && convertToJpg) {
                                    convertedFullName.substringBeforeLast(
                                        ".",
                                        convertedFullName
                                    ) + ".jpg"
                                } else {
                                    if (!convertedFullName.trim().endsWith(".jpg", true) &&
                                        !convertedFullName.trim().endsWith(".jpeg", true)
                                    ) {
                                        "$convertedFullName.jpg" //APPEND ONLY IF ITS NOT ENDING WITH THAT EXTENSION
                                    } else {
                                        convertedFullName
                                    }
                                }
                            }
                    }
                }
                // Marks an item whose overwrite can't be done or failed. Such an item is written
                // into the output folder instead and is also recorded in a force-copy list.
                var isForceCopyFile = false
                var sourceIsFile: File? = null
                val item: Uri?
                if (isFile && !isUri) {
                    // this is the for File path
                    //item is File
                    sourceIsFile = File((toProcessItem as File).absolutePath)

                    // In overwrite mode, a File that can't be written directly is looked up again
                    // as a DocumentFile. The item switches to force copy only if that lookup gives
                    // null or the DocumentFile can't be written.
                    if (fileOperationType == 1) {
                        if (!sourceIsFile.canWrite()) //CANT WRITE FILE USE FORCE COPY MODE
                        {
                            val matchedDocumentFile = CommonsJava.getDocumentFile(
                                applicationContext, sourceIsFile,
                                false, false
                            )
                            isForceCopyFile =
                                matchedDocumentFile == null || !matchedDocumentFile.canWrite()
                        }
                    }
                    item = null
                } else {
                    // this is the for document URI
                    //item is Uri
                    item = toProcessItem as Uri
                }
                val sourceCopyOfTheOriginalFile: File?
                var tempPathString: String = ""

                //CREATE COPY OF ORIGINAL FILES TO PROCESS
                if (!isUri) {
                    //item is File
                    val tempDirectory = File(filesDir, ".temp")
                    // All processing happens on this copy, so the source stays untouched until the
                    // final write. The name is fixed per type, so each item replaces the copy left
                    // by the previous one. Any failure leaves tempPathString empty, and the item
                    // then fails.
                    val outputFile: File =
                        if (sourceIsPng) /*for .png ext*/ {
                            File(tempDirectory, "temp.png")
                        } else /*for .jpg ext*/ {
                            File(tempDirectory, "temp.jpg")
                        }
                    try {
                        if (!tempDirectory.exists() || !tempDirectory.isDirectory) {
                            tempDirectory.mkdirs()
                        }
                        if (outputFile.exists()) {
                            outputFile.delete()
                        }

                        com.google.common.io.Files.copy(sourceIsFile, outputFile)
                        tempPathString = outputFile.absolutePath
                    } catch (e: Exception) {
                        tempPathString = ""
                    }
                } else {
                    //item is Uri
                    try {
                        // The whole source is read into memory before it is written out. A null
                        // input stream hits the !! and, like any other exception in this block,
                        // leaves tempPathString empty, so the item fails.
                        val contentResolver = applicationContext.contentResolver
                        val inputStreamToTheOriginalFile: InputStream =
                            contentResolver.openInputStream(item!!)!!
                        val bytes = inputStreamToTheOriginalFile.readBytes()
                        val tempDirectory = File(filesDir, ".temp")
                        val outputFile: File =
                            if (sourceIsPng) /*for .png ext*/ {
                                File(tempDirectory, "temp.png")
                            } else /*for .jpg ext*/ {
                                File(tempDirectory, "temp.jpg")
                            }
                        if (!tempDirectory.exists() || !tempDirectory.isDirectory) {
                            tempDirectory.mkdirs()
                        }
                        if (outputFile.exists()) {
                            outputFile.delete()
                        }
                        com.google.common.io.Files.touch(outputFile)
                        com.google.common.io.Files.write(bytes, outputFile)
                        inputStreamToTheOriginalFile.close()
                        tempPathString = outputFile.absolutePath
                    } catch (e: Exception) {
                        tempPathString = ""
                    }
                }

                //PUT COMPRESSION AND RESIZE AFTER YOU CREATE THE  COPY OF THE ORIGINAL FILE
                if (tempPathString.isNotEmpty()) {
                    sourceCopyOfTheOriginalFile = File(tempPathString)
                    // Measured on the temp copy, which holds the source's bytes; it feeds the
                    // kilobytes-saved figure.
                    val originalLength = sourceCopyOfTheOriginalFile.length()
                    // A source that doesn't decode leaves no output, and the item fails below.
                    val convertedFile =
                        try { compressFile(sourceCopyOfTheOriginalFile) } catch (e: Exception) { null }

                    // This block only runs when no JPEG rename was planned. A PNG whose
                    // compressToPng result came back as a JPEG gets a .jpg name and sets
                    // convertToJpg, so the document rename and the in-place rename below treat it
                    // as JPEG too.
                    if (!convertToJpg) {
                        if (sourceCopyOfTheOriginalFile.extension.trim()
                                .lowercase() == "png"
                        ) {
                            //IF CONVERTTOJPG IS FALSE (NOT KEEPING ORIGINAL EXTENSION BUT NOT CONVERTED BECAUSE IT CANNOT, THE OUTPUT FILE NAME + EXTENSION WILL BE SAME AS THE ORIGINAL)
                            if (convertedFile != null) {
                                if (convertedFile.extension.trim()
                                        .lowercase() == "jpg" || convertedFile.extension.trim()
                                        .lowercase() == "jpeg"
                                ) {
                                    //PNG WAS CONVERTED TO JPG, REPLACE EXTENSION
                                    if (convertedFullName != "" && !convertedFullName.endsWith(
                                            ".jpg",
                                            true
                                        ) && !convertedFullName.endsWith(".jpeg", true)
                                    ) {
                                        convertedFullName = convertedFullName.substringBeforeLast(
                                            ".",
                                            convertedFullName
                                        ) + ".jpg"
                                    }
                                    convertToJpg = true
                                }
                            }
                        }
                        // An empty name becomes a timestamp in the pattern year-month-day, then
                        // hours, minutes and seconds. The extension is quoted as a literal in the
                        // format string, so it passes through formatting unchanged.
                        if (convertedFullName == "") {
                            //NO NAME, USE A TIMESTAMP
                            convertedFullName =
                                if (getMimeExtension(sourceCopyOfTheOriginalFile) == "png" && !convertToJpg) {
                                    SimpleDateFormat(
                                        "yyyy-MM-dd HHmmss'.png'"
                                    ).format(Date())
                                } else {
                                    SimpleDateFormat(
                                        "yyyy-MM-dd HHmmss'.jpg'"
                                    ).format(Date())
                                }
                        }
                    }

                    if (convertedFile != null) {
                        // Read now because the converted file is deleted or moved before success
                        // is called.
                        val newLength = convertedFile.length()
                        //MOVE AND RENAME (INPLACE)
                        if (fileOperationType == 1 && !isForceCopyFile) {
                            // Overwriting a Uri first tries DocumentFile: the bytes are copied
                            // over the document, then on versions after KitKat a JPEG result is
                            // renamed to a .jpg name. If that route isn't available, or any step
                            // before success throws, the plain output stream below is tried. If
                            // that also throws, the item becomes a force copy.
                            if (isUri) {
                                //PROCESSED SUCCESSFULLY USING DOCUMENT FILE
                                var useDocumentFileMethod = false
                                if (CommonsJava.isURIWritableUsingDocumentFile(
                                        applicationContext,
                                        toProcessItem as Uri
                                    )
                                ) {
                                    val targetFileUsingDocumentFile =
                                        DocumentFile.fromSingleUri(
                                            applicationContext!!,
                                            toProcessItem
                                        )
                                    if (targetFileUsingDocumentFile != null) {
                                        try {
                                            copyFromFileToDocumentFile(
                                                convertedFile,
                                                targetFileUsingDocumentFile
                                            )
                                            // renameDocument may return a new Uri for the renamed
                                            // document, and that Uri is recorded in place of the
                                            // original. Examples: "IMG.png" becomes "IMG.jpg", and
                                            // a name with no dot such as "IMG" becomes "IMG.jpg".
                                            // A failed rename is ignored, and the original Uri
                                            // counts as the success.
                                            var convertedDocumentUri: Uri? = null
                                            try {
                                                //RENAMING DOESNT WORK FOR <API 21
                                                if (convertToJpg && !isAndroidKitkatOrBelow()) {
                                                    if (!targetFileUsingDocumentFile.name!!.trim()
                                                            .endsWith("jpg", true)
                                                        && !targetFileUsingDocumentFile.name!!.trim()
                                                            .endsWith(
                                                                "jpeg",
                                                                true
                                                            )
                                                    ) {
                                                        //JPEG FIX
                                                        convertedDocumentUri =
                                                            DocumentsContract.renameDocument(
                                                                contentResolver, toProcessItem,
                                                                targetFileUsingDocumentFile.name!!.substringBeforeLast(
                                                                    "."
                                                                ) + ".jpg"
                                                            )
                                                    }
                                                }
                                            } catch (e: Exception) {
                                                //DO NOTHING
                                            }

                                            try {
                                                //ADD AS IS FOR SUCCESS
                                                if (convertedDocumentUri != null) {
                                                    successUris.add(convertedDocumentUri)
                                                } else {
                                                    successUris.add(toProcessItem)
                                                }
                                                convertedFile.delete()
                                                sourceCopyOfTheOriginalFile.delete()
                                                // Each size is floored to whole kilobytes before
                                                // subtracting. Going from 3,000 bytes to 2,047 bytes
                                                // saves 2 - 1 = 1 KB; a result larger than its
                                                // source counts as 0, never as a negative number.
                                                success(max(originalLength / 1024 - newLength / 1024, 0))
                                                useDocumentFileMethod = true
                                            } catch (e: Exception) {
                                                useDocumentFileMethod = false
                                            }
                                        } catch (e: Exception) {
                                            useDocumentFileMethod = false
                                        }
                                    }
                                } else {
                                    useDocumentFileMethod = false
                                }
                                if (!useDocumentFileMethod) {
                                    //FALL BACK TO OUTPUT STREAM
                                    try {
                                        // "wt" truncates, so a shorter output leaves none of
                                        // the old trailing bytes.
                                        val outputStream =
                                            applicationContext.contentResolver.openOutputStream(
                                                toProcessItem as Uri, "wt"
                                            )
                                        // The converted file is read with a single read call into
                                        // a buffer sized by available().
                                        val bufferedInputStream: InputStream =
                                            FileInputStream(convertedFile.absolutePath)
                                        val data: ByteArray =
                                            ByteArray(bufferedInputStream.available())
                                        bufferedInputStream.read(data)
                                        outputStream!!.write(data)
                                        bufferedInputStream.close()
                                        outputStream.flush()
                                        outputStream.close()
                                        successUris.add(toProcessItem)
                                        convertedFile.delete()
                                        sourceCopyOfTheOriginalFile.delete()
                                        success(max(originalLength / 1024 - newLength / 1024, 0))
                                    } catch (e: Exception) {
                                        // No success was recorded on this path, so the copy step
                                        // below writes the result into the output folder and
                                        // counts it as a force copy.
                                        isForceCopyFile = true
                                    }
                                }
                            } else if (isFile) {
                                // Replaces a File in place. The result is moved next to the
                                // original under the name "<name>.photocompress.jpg", the original
                                // is deleted, and the result is moved onto the original's path.
                                // Any leftover file with the temporary name is removed first.
                                val newConvertedFile = File(
                                    (toProcessItem as File).parent,
                                    toProcessItem.name + ".photocompress.jpg"
                                ) /*Has to have extension */

                                /* iN-PLACE operation... */if (newConvertedFile.exists()) {
                                    newConvertedFile.delete()
                                }

                                try {
                                    //TEMPORARILY USE jpg AS EXTENSION WHILE COPYING
                                    com.google.common.io.Files.move(
                                        convertedFile,
                                        newConvertedFile
                                    )

                                    //RENAME
                                    toProcessItem.delete()
                                    com.google.common.io.Files.move(
                                        newConvertedFile,
                                        toProcessItem
                                    )

                                    sourceCopyOfTheOriginalFile.delete()
                                    // When converting to JPEG and the file still has a non-JPEG
                                    // extension, it is renamed to a free .jpg name in the same
                                    // folder. For example, "IMG.png" becomes "IMG.jpg", or "IMG
                                    // (1).jpg" if "IMG.jpg" already exists. The success entry
                                    // records the new name.
                                    if (convertToJpg && toProcessItem.extension.lowercase() != "jpg" && toProcessItem.extension.lowercase() != "jpeg") {
                                        /* Attempt to rename from before to after...*/
                                        val finalNewConvertedFile = File(
                                            toProcessItem.parent,
                                            generateCopyFileName(
                                                toProcessItem.parent!!,
                                                toProcessItem.nameWithoutExtension + ".jpg",
                                                false
                                            )
                                        )
                                        toProcessItem.renameTo(finalNewConvertedFile)
                                        successFiles.add(finalNewConvertedFile)
                                    } else {
                                        successFiles.add(toProcessItem)
                                    }
                                    success(max(originalLength / 1024 - newLength / 1024, 0))
                                } catch (e: Exception) {
                                    // A move failed. The converted data goes back to its temp
                                    // name, and the block below writes it to the output folder
                                    // as a force copy.
                                    if (!convertedFile.exists()) newConvertedFile.renameTo(convertedFile)
                                    isForceCopyFile = true
                                }
                            } else {
                                isForceCopyFile = true
                            }
                        }

                        // WHEN ITS NOT OVERWRITE MODE OR FORCE COPY
                        if (fileOperationType == 0 || isForceCopyFile) {
                            // The planned name is made unique within the output folder. sdCard
                            // tells generateCopyFileName whether to read directoryPath as a tree
                            // URI.
                            val targetFileName: String = generateCopyFileName(
                                directoryPath,
                                convertedFullName,
                                sdCard
                            )
                            // Plain folder: the result is moved in with File APIs. Unless
                            // share-only is on, the new file is handed to the media scanner.
                            if (!sdCard) {
                                val outputFile = File(directoryPath, targetFileName)
                                try {
                                    // Guava's move renames when it can and otherwise copies and
                                    // deletes, so the temp folder and the output folder may be on
                                    // different storage.
                                    com.google.common.io.Files.move(convertedFile, outputFile)
                                    successFiles.add(outputFile)
                                    sourceCopyOfTheOriginalFile.delete()
                                    if (isForceCopyFile) {
                                        // A force copy counts as a success and also raises
                                        // forceCopyCount. The source item is listed separately
                                        // from the written output.
                                        forceCopyCount++
                                        if (toProcessItem is File) {
                                            forceCopyFiles.add(toProcessItem)
                                        } else if (toProcessItem is Uri) {
                                            forceCopyUris.add(toProcessItem)
                                        }
                                    }
                                    success(max(0, originalLength / 1024 - newLength / 1024))
                                    if (!getParameterShareOnly(applicationContext)) {
                                        addPictureToGallery(outputFile)
                                    }
                                } catch (e: Exception) {
                                    //Add as failure since somehow file cannot be created
                                    convertedFile.delete()
                                    sourceCopyOfTheOriginalFile.delete()
                                    fail(toProcessItem)
                                }
                            } else {
                                // Tree URI output: a new document is created under
                                // rootUsingDocumentFile with the result's MIME type, and its Uri
                                // is recorded. A null from createFile, or any exception, deletes
                                // both temp files and fails the item.
                                try {
                                    val mime = getMime(convertedFile)
                                    val documentFile = copyFromFileToDocumentTree(
                                        convertedFile,
                                        rootUsingDocumentFile!!, targetFileName, mime
                                    )


                                    if (documentFile != null) {
                                        convertedFile.delete()
                                        sourceCopyOfTheOriginalFile.delete()
                                        if (isForceCopyFile) {
                                            forceCopyCount++
                                            if (toProcessItem is File) {
                                                forceCopyFiles.add(toProcessItem)
                                            } else if (toProcessItem is Uri) {
                                                forceCopyUris.add(toProcessItem)
                                            }
                                        }
                                        successUris.add(documentFile.uri)
                                        success(max(0, originalLength / 1024 - newLength / 1024))
                                        if (!getParameterShareOnly(applicationContext)) {
                                            addPictureToGallery(documentFile.uri)
                                        }
                                    } else {
                                        // CANNOT WRITE TO URI
                                        convertedFile.delete()
                                        sourceCopyOfTheOriginalFile.delete()
                                        fail(toProcessItem)
                                    }
                                } catch (e: Exception) {
                                    //FAIL TO SAVE OUTPUT FILE
                                    convertedFile.delete()
                                    sourceCopyOfTheOriginalFile.delete()
                                    fail(toProcessItem)
                                }
                            }


                            //AN ITEMM BECOMES A SUCCESS WHEN GET COPIED
                        }
                    } else {
                        //get compressFile = null
                        sourceCopyOfTheOriginalFile.delete()
                        fail(toProcessItem)
                    }
                } else {
                    //TEMP COPY NOT CREATED
                    fail(toProcessItem)
                }
                // Sent after every item, whatever its outcome. Each broadcast also renews the
                // foreground state through renewShortForegroundService.
                sendProgressUpdateBroadcastToProcessingActivity()
            } //MAIN LOOP

            // Lifetime statistics are added only for jobs that reach the end of the loop. The job
            // counts as a completion only when no item failed.
            addNumberOfItemsCompressed(applicationContext, completedCount.toLong())
            addNumberOfKilobytesCompressed(applicationContext, sizeSaved)
            canceled = false
            if (failedFiles.isEmpty() && failedUris.isEmpty()) {
                addCompletionCount(applicationContext)
            }

            this@CompressService.finish(msg.arg1)
        }

        /**
         * Returns null without writing anything when createFile gives null. Write errors propagate
         * to the caller, which then fails the item.
         */
        @Throws(IOException::class)
        private fun copyFromFileToDocumentTree(
            sourceFile: File, treeDocumentFile: DocumentFile,
            targetFileName: String, mime: String
        ): DocumentFile? {
            val createdFile = treeDocumentFile.createFile(mime, targetFileName) ?: return null
            copyFromFileToDocumentFile(sourceFile, createdFile)
            return createdFile
        }

        /**
         * Mode "rwt" truncates the target, so a smaller result leaves none of the old tail. The
         * whole file passes through one buffer sized by available() and one read call. A null
         * output stream fails at the !! with an exception the caller catches.
         */
        @Throws(IOException::class)
        private fun copyFromFileToDocumentFile(
            sourceFile: File,
            targetDocumentFile: DocumentFile
        ) {
            val contentResolver = applicationContext.contentResolver
            val outputStream: OutputStream? =
                contentResolver.openOutputStream(targetDocumentFile.uri, "rwt")
            val bufferedInputStream: InputStream =
                FileInputStream(sourceFile)
            val data = ByteArray(bufferedInputStream.available())
            bufferedInputStream.read(data)
            outputStream!!.write(data)
            bufferedInputStream.close()
            outputStream.flush()
            outputStream.close()
        }

        /**
         * Picks the encoder by the extension getMimeExtension reports for the temp copy. A PNG
         * goes to compressToPng, which may still return a JPEG; every other type is re-encoded as
         * JPEG.
         */
        private fun compressFile(
            origin: File
        ): File? {
            val ext = getMimeExtension(origin)
            return if (ext == "png") {
                compressToPng(origin)
            } else {
                compressToJpeg(origin)
            }
        }

        /**
         * Manual quality encodes once at the configured percentage; auto quality tries a fixed
         * series of qualities.
         */
        private fun compressToJpeg(
            origin: File
        ): File? {
            val compressAutoQuality = getParameterCompressAutoQuality(applicationContext)
            return if (!compressAutoQuality) {
                compressToJpegManualQuality(origin)
            } else {
                compressToJpegAutoQuality(origin)
            }
        }

        /**
         * Needs compression on; otherwise it hands off to the manual path, which then encodes at
         * quality 100. It tries quality 80, 60 and 40 in turn, each written to the same
         * output.jpg, and returns the first result smaller than the source. Example: a 500 KB
         * source that gives 600 KB at 80 and 450 KB at 60 returns the quality-60 file. If all
         * three are larger, the quality-40 result is returned anyway.
         */
        private fun compressToJpegAutoQuality(
            origin: File
        ): File? {
            if (!getParameterCompressEnabled(applicationContext)) {
                return compressToJpegManualQuality(origin)
            }
            // The configured sample size applies only when resizing is on. A value of 1 means full
            // resolution, still subject to the MAX_RESOLUTION cap.
            var resizeEnabledInSample = 1
            if (getParameterResizeEnabled(applicationContext)) {
                resizeEnabledInSample = getParameterResizeInSample(applicationContext)
            }
            var outputFile: File?
            var attemptOutputFile: File? = null
            val originalSize = origin.length()
            var compressedSize: Long
            for (i in 1..<AUTO_QUALITY_ATTEMPTS + 1) {
                when (i) {
                    1 -> {
                        attemptOutputFile = compressToJpeg(
                            origin,
                            AUTO_QUALITY_ATTEMPT_1, resizeEnabledInSample
                        )
                    }

                    2 -> {
                        attemptOutputFile = compressToJpeg(
                            origin,
                            AUTO_QUALITY_ATTEMPT_2, resizeEnabledInSample
                        )
                    }

                    3 -> {
                        attemptOutputFile = compressToJpeg(
                            origin,
                            AUTO_QUALITY_ATTEMPT_3, resizeEnabledInSample
                        )
                    }
                }
                outputFile = attemptOutputFile
                if (outputFile != null) {
                    compressedSize = outputFile.length()
                    if (compressedSize < originalSize) {
                        return outputFile
                    }
                }
                if (i == AUTO_QUALITY_ATTEMPTS) {
                    return outputFile
                }
            }
            if (attemptOutputFile != null) {
                return attemptOutputFile
            }
            return null
        }

        /**
         * Uses quality 100 when compression is off, so only resizing changes the image. With
         * resizing off the sample size is forced to 1. Example: compression on at 70 with resizing
         * off encodes at quality 70, full size unless the pixel cap applies.
         */
        private fun compressToJpegManualQuality(
            origin: File
        ): File? {
            var quality = 100
            var resizeEnabledInSample = 1
            resizeEnabledInSample = getParameterResizeInSample(applicationContext)
            if (!getParameterResizeEnabled(applicationContext)) {
                resizeEnabledInSample = 1
            }
            if (getParameterCompressEnabled(applicationContext)) {
                quality = getParameterCompressManualPercentage(applicationContext)
            }
            return compressToJpeg(
                origin,
                quality, resizeEnabledInSample
            )
        }

        private fun addPictureToGallery(file: File) {
            addPictureToGallery(Uri.fromFile(file))
        }

        private fun addPictureToGallery(uri: Uri) {
            try {
                val mediaScanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
                mediaScanIntent.data = uri
                sendBroadcast(mediaScanIntent)
            } catch (e: Exception) {
            }
        }

        /**
         * With both compression and resizing off, the source bytes are copied unchanged into
         * output.jpg, whatever their type. Otherwise the image is decoded at a sample size,
         * re-encoded as JPEG at the given quality, and the source's EXIF is copied onto the
         * result.
         */
        private fun compressToJpeg(
            origin: File, quality: Int, inSampleSize: Int
        ): File? {
            var inSampleSize = inSampleSize
            if (!getParameterCompressEnabled(applicationContext) && !getParameterResizeEnabled(
                    applicationContext
                )
            ) {
                val tempDirectory = File(filesDir, ".temp")
                val outputFile: File
                try {
                    if (!tempDirectory.exists() || !tempDirectory.isDirectory) {
                        tempDirectory.mkdirs()
                    }
                } catch (e: Exception) {
                    return null
                }
                // Every JPEG result, from any path, lands in the same output.jpg and is deleted
                // first, so callers must move or copy it before the next compression call.
                outputFile = File(tempDirectory, "output.jpg")
                if (outputFile.exists()) {
                    outputFile.delete()
                }
                com.google.common.io.Files.copy(origin, outputFile)
                return outputFile
            }

            var bitmap: Bitmap? = null
            val tempDirectory = File(filesDir, ".temp")
            val outputFile: File
            try {
                if (!tempDirectory.exists() || !tempDirectory.isDirectory) {
                    tempDirectory.mkdirs()
                }
            } catch (e: Exception) {
                return null
            }
            outputFile = File(tempDirectory, "output.jpg")
            // The sample size doubles until the decoded pixel count, computed with integer
            // division, is at most MAX_RESOLUTION. Example: 8000 x 6000 is 48,000,000 pixels at 1,
            // so it becomes 2, giving 4000 x 3000 = 12,000,000.
            val bitmapProperties =
                getBitmapPropertiesFromFilePath(origin.absolutePath)

            //avoid resolutions more than MAX_RESOLUTION
            while ((((bitmapProperties.outHeight / inSampleSize)
                        * (bitmapProperties.outWidth / inSampleSize)) > MAX_RESOLUTION)
            ) {
                inSampleSize *= 2
            }
            //Size
            if (inSampleSize > 1) {
                bitmap = getReducedResolutionBitmap(origin.absolutePath, inSampleSize)
            } else {
                bitmap = getBitmap(origin.absolutePath)
            }
            if (outputFile.exists()) {
                outputFile.delete()
            }
            saveBitmapToFile(bitmap, outputFile, Bitmap.CompressFormat.JPEG, quality)
            ExifCopy.copyExif(origin, outputFile)
            // If the re-encode came out larger and resizing is off, the source bytes are used
            // instead, so the result is never bigger. With resizing on, a larger result is kept,
            // since it has a different resolution.
            if (origin.length() < outputFile.length()) {
                if (!getParameterResizeEnabled(applicationContext)) {
                    outputFile.delete()
                    com.google.common.io.Files.copy(origin, outputFile)
                }
            }
            return outputFile
        }

        /**
         * Handles PNG sources. Manual quality with compression on turns them into JPEG, and both
         * settings off copies the bytes into output.png. Otherwise the image is re-encoded as PNG
         * at the sample size. If that comes out larger with resizing off, an auto-quality JPEG is
         * tried; it is kept only when smaller than the source, and otherwise the source bytes are
         * used.
         */
        private fun compressToPng(
            origin: File
        ): File? {
            //IF AUTO QUALITY IS ENABLED, ALWAYS COMPRESS IF COMPRESS IS NOT DISABLED
            if (getParameterCompressEnabled(applicationContext) && !getParameterCompressAutoQuality(
                    applicationContext
                )
            ) {
                //MANUAL QUALITY CONVERTS PNG TO JPEG
                return compressToJpeg(origin)
            }
            var inSampleSize = 1
            if (!getParameterCompressEnabled(applicationContext) && !getParameterResizeEnabled(
                    applicationContext
                )
            ) {
                val tempDirectory = File(filesDir, ".temp")
                val outputFile: File
                try {
                    if (!tempDirectory.exists() || !tempDirectory.isDirectory) {
                        tempDirectory.mkdirs()
                    }
                } catch (e: Exception) {
                    return null
                }
                outputFile = File(tempDirectory, "output.png")
                if (outputFile.exists()) {
                    outputFile.delete()
                }
                com.google.common.io.Files.copy(origin, outputFile)
                return outputFile
            }
            var bitmap: Bitmap?
            val resizeEnabled = getParameterResizeEnabled(applicationContext)
            inSampleSize = getParameterResizeInSample(applicationContext)
            val tempDirectory = File(filesDir, ".temp")
            val outputFile: File
            try {
                if (!tempDirectory.exists() || !tempDirectory.isDirectory) {
                    tempDirectory.mkdirs()
                }
            } catch (e: Exception) {
                return null
            }
            if (!resizeEnabled) {
                inSampleSize = 1
            }
            outputFile = File(tempDirectory, "output.png")
            val bitmapProperties =
                getBitmapPropertiesFromFilePath(origin.absolutePath)
            while ((((bitmapProperties.outHeight / inSampleSize)
                        * (bitmapProperties.outWidth / inSampleSize)) > MAX_RESOLUTION)
            ) {
                inSampleSize *= 2
            }
            if (inSampleSize > 1) {
                bitmap = getReducedResolutionBitmap(origin.absolutePath, inSampleSize)
            } else {
                bitmap = getBitmap(origin.absolutePath)
            }
            if (outputFile.exists()) {
                outputFile.delete()
            }
            // PNG is lossless, so Bitmap.compress ignores the quality argument here.
            saveBitmapToFile(bitmap, outputFile, Bitmap.CompressFormat.PNG, 1)
            if (origin.length() < outputFile.length()) {
                if (!getParameterResizeEnabled(applicationContext)) {
                    outputFile.delete()
                    // This point is reached only with compression on and auto quality on, because
                    // every other case returned earlier, so the 80/60/40 attempts run. Their
                    // result is in output.jpg, separate from output.png, so deleting one leaves
                    // the other alone.
                    val autoCompressedJpegFile =
                        compressToJpegAutoQuality(origin)
                    if (autoCompressedJpegFile != null) {
                        if (autoCompressedJpegFile.length() < origin.length()) {
                            return autoCompressedJpegFile
                        }
                    }
                    autoCompressedJpegFile?.delete()
                    com.google.common.io.Files.copy(origin, outputFile)
                }
            }
            return outputFile
        }

        /**
         * Adds the floored kilobytes saved to sizeSaved and moves one item from left to completed.
         */
        private fun success(sizeInKbSaved: Long) {
            sizeSaved += sizeInKbSaved
            fileLeftCount -= 1
            completedCount += 1
        }

        /**
         * A Uri or File goes to its failed list; anything else, including null, only changes the
         * counts.
         */
        private fun fail(item: Any?) {
            if (item != null) {
                if (item is Uri) {
                    failedUris.add(item)
                } else if (item is File) {
                    failedFiles.add(item)
                }
            }
            fileLeftCount -= 1
            failedCount += 1
        }

        /**
         * Keeps the part after the first colon and removes every colon. For example, "image:42"
         * becomes "42" and "a:b:c" becomes "bc". A segment without a colon comes back unchanged,
         * and a Uri with no path segment throws at the !!.
         */
        private fun getURILastPathSegment(uri: Uri): String {
            var uriName = uri.lastPathSegment
            if (uriName!!.contains(":")) {
                uriName = uriName.substring(uriName.indexOf(":"))
                uriName = uriName.replace(":", "")
            }
            return uriName
        }

        //GENERATE NEW FILE NAME
        private fun generateCopyFileName(
            outputDirectory: String,
            defaultFileNameAndExtension: String, isUpdateFile: Boolean
        ): String {
            // The extensions png, jpg and jpeg are kept in their original case; any other
            // extension, or none, becomes jpg.
            val defaultFileNameWithoutExtension =
                Files.getNameWithoutExtension(defaultFileNameAndExtension)
            val defaultExtension = Files.getFileExtension(defaultFileNameAndExtension)
            var fileName = defaultFileNameWithoutExtension
            val outputExtension =
                when (defaultExtension!!.trim().lowercase()) {
                    "png", "jpg", "jpeg" -> defaultExtension

                    else -> "jpg"
                }

            var nameSearchIteration = 0
            // When isUpdateFile is true, outputDirectory is read as a tree URI string. When it is
            // false, CommonsJava wraps it as a plain folder and may give null, which leaves only
            // the File check.
            val rootDocumentFile: DocumentFile? = if (isUpdateFile) {
                DocumentFile.fromTreeUri(
                    applicationContext!!,
                    Uri.parse(outputDirectory)
                )
            } else {
                CommonsJava.getDocumentFile(
                    applicationContext!!,
                    File(outputDirectory), true, true
                )
            }
            // A name counts as taken when the folder's DocumentFile has an entry with the bare
            // base name, or a file with base plus extension exists there. Each clash tries "base
            // (n)" with n counting up from 1. Example: with "IMG.jpg" and "IMG (1).jpg" present,
            // the result is "IMG (2).jpg".
            while (rootDocumentFile?.findFile(fileName)
                    ?.exists() == true || File(outputDirectory, "$fileName.$outputExtension").exists()
            ) {
                nameSearchIteration++
                fileName = "${Files.getNameWithoutExtension(defaultFileNameAndExtension)} ($nameSearchIteration)"
            }

            return "$fileName.$outputExtension"
        }
    }

    /**
     * Hands this job's lists and kilobytes saved to Commons, then broadcasts completion and clears
     * staticVariablesInitialized. stopSelf with a start id stops the service only when that id is
     * the latest start, so a job queued behind this one still runs.
     */
    private fun finish(arg1: Int) {
        setSuccessFiles(applicationContext, successFiles)
        setSuccessUris(applicationContext, successUris)
        setFailedFiles(applicationContext, failedFiles)
        setFailedUris(applicationContext, failedUris)
        setForceCopyFiles(applicationContext, forceCopyFiles)
        setForceCopyUris(applicationContext, forceCopyUris)
        setNumberOfKilobytesLastSaved(applicationContext, sizeSaved)


        sendCompletionBroadcastToProcessingActivity()

        staticVariablesInitialized = false
        stopSelf(arg1)
    }

    //UI UPDATE USING BROADCAST /////////////////////////////////////
    fun getNotification(): Notification {
        // A minimal ongoing notification on SERVICE_CHANNEL_ID. The same notification serves the
        // first startForeground and every renewal.
        val builder = NotificationCompat.Builder(applicationContext, SERVICE_CHANNEL_ID)
            .setSmallIcon(R.drawable.transparent)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setOngoing(true)
            .setAutoCancel(false)
            .setLocalOnly(true)
            .setChannelId(SERVICE_CHANNEL_ID)
            .setContentTitle(getString(R.string.processing_service_persistent_notification_title))
            .setContentText(getString(R.string.processing_service_persistent_notification_description))

        // From API 31, FOREGROUND_SERVICE_IMMEDIATE asks the system to show the notification right
        // away instead of deferring it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
        }

        return builder.build()
    }


    /**
     * setPackage limits delivery to receivers in this app. Every progress update also renews the
     * foreground state.
     */
    fun sendProgressUpdateBroadcastToProcessingActivity() {
        val intent = Intent()
        intent.action = ProgressActivity.progressUpdateActionName
        intent.setPackage(packageName)
        sendBroadcast(intent)
        renewShortForegroundService(startIDForStartForeground)
    }


    /**
     * Sent once per job from finish, after the lists have been handed to Commons.
     */
    fun sendCompletionBroadcastToProcessingActivity() {
        val intent = Intent()
        intent.action = ProgressActivity.completionActionName
        intent.setPackage(packageName)
        sendBroadcast(intent)
    }

    /**
     * Job state is kept in the companion, where it is shared across jobs and reset when each job
     * starts. Other code can read it without a reference to the service.
     */
    companion object {
        var totalFileCount: Int = 0
        var fileLeftCount: Int = 0
        var completedCount: Int = 0
        var failedCount: Int = 0
        var forceCopyCount: Int = 0

        var sizeSaved: Long = 0

        var jobId: Long = 0

        @Volatile
        var canceled: Boolean = false

        /**
         * True from the moment a job sets its totals until finish runs.
         */
        var staticVariablesInitialized: Boolean = false


        var isFromFolder: Boolean = false


        //FOR AUTO QUALITY OPTIONS
        const val AUTO_QUALITY_ATTEMPTS = 3

        /**
         * Used in order by compressToJpegAutoQuality. AUTO_QUALITY_ATTEMPTS must match the number
         * of when branches there; otherwise a pass would re-check the previous result.
         */
        const val AUTO_QUALITY_ATTEMPT_1 = 80

        const val AUTO_QUALITY_ATTEMPT_2 = 60

        const val AUTO_QUALITY_ATTEMPT_3 = 40

        /**
         * Pixel cap for decoding: 25,000,000 pixels, for example 5000 x 5000.
         */
        const val MAX_RESOLUTION = 25000000

        val SERVICE_CHANNEL_ID = "progress_service_channel"
    }
}
