package apps.syrupy.photocompress

import android.content.Intent
import android.content.pm.ProviderInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.DocumentsContract
import androidx.appcompat.app.AppCompatDelegate
import androidx.exifinterface.media.ExifInterface
import androidx.preference.PreferenceManager
import com.android.externalstorage.ExternalStorageProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.util.Random

/** The host's part in the tests: the documents provider, files on storage and the job's run. */
object Host {
    val context get() = RuntimeEnvironment.getApplication()
    val prefs get() = PreferenceManager.getDefaultSharedPreferences(context)

    fun registerStorage() {
        val info = ProviderInfo().apply { authority = ExternalStorageProvider.AUTHORITY; exported = true; grantUriPermissions = true }
        Robolectric.buildContentProvider(ExternalStorageProvider::class.java).create(info)
    }

    fun file(path: String) = File(Environment.getExternalStorageDirectory(), path).also { it.parentFile!!.mkdirs() }
    fun documentUri(path: String): Uri = DocumentsContract.buildDocumentUri(ExternalStorageProvider.AUTHORITY, "primary:$path")
    fun treeUri(path: String): Uri = DocumentsContract.buildTreeDocumentUri(ExternalStorageProvider.AUTHORITY, "primary:$path")

    /** A noisy photo, so that quality changes the size; needs NATIVE graphics. */
    fun photo(path: String, quality: Int = 100, width: Int = 64, height: Int = 48,
              format: Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG): File {
        val random = Random(7)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        for (x in 0 until width) for (y in 0 until height) bitmap.setPixel(x, y, Color.rgb(random.nextInt(256), x * 4, y * 5))
        return file(path).also { f -> f.outputStream().use { bitmap.compress(format, quality, it) } }
    }

    fun withExif(file: File) = file.also {
        ExifInterface(it.absolutePath).apply {
            setAttribute(ExifInterface.TAG_MAKE, "Syrupy")
            setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, "2024:05:06 07:08:09")
            setLatLong(48.5, 2.25)
            saveAttributes()
        }
    }

    /** The output folder as Settings or the picker leaves it. */
    fun outputTree(path: String): Uri {
        file("$path/.keep").parentFile!!.mkdirs()
        val tree = treeUri(path)
        Commons.setOutputDir(context, tree.toString())
        Commons.setOutputDirInitialized(context, true)
        CommonsJava.addToTreeUris(context, tree)
        return tree
    }

    /** Runs the job the way ProgressActivity starts it, to its end. */
    fun runJob(uris: List<Uri> = emptyList(), files: List<File> = emptyList()) {
        Commons.setUriToProcessList(context, uris)
        Commons.setFileToProcessList(context, files)
        val service = Robolectric.buildService(CompressService::class.java, Intent(context, CompressService::class.java))
            .create().startCommand(0, 1).get()
        shadowOf(service.looper).idle()
    }

    /**
     * Earlier tests' activities are never destroyed and stay among AppCompat's active delegates,
     * where a night-mode change would recreate them in this test's looper.
     */
    fun forgetEarlierActivities() =
        ReflectionHelpers.getStaticField<MutableCollection<*>>(AppCompatDelegate::class.java, "sActivityDelegates").clear()

    /** Lets background work (doAsync) finish and its main-thread part run. */
    fun idleUntil(done: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        error("timed out")
    }
}
