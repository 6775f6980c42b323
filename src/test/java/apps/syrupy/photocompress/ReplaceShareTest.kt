/*
 * Tests the replace mode, in which compressed photos overwrite their sources, and the share flows
 * that end on CompletedActivity. Host.runJob runs a whole job on the given document URIs and plain
 * files. Each test then inspects the disk and the success and force-copy lists in Commons. When a
 * source cannot be replaced, the job writes a copy to the output tree instead and lists the source
 * for a notice on the completed screen.
 */
package apps.syrupy.photocompress

import android.content.Intent
import android.content.pm.ProviderInfo
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import android.provider.DocumentsContract
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.android.externalstorage.ExternalStorageProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReplaceShareTest {
    private val context get() = Host.context

    @Before
    fun storage() {
        Host.registerStorage()
        // canceled is a static on CompressService; it is reset so a cancel from another test does
        // not carry over.
        CompressService.canceled = false
        // FileProvider keeps the first files folder it saw for the process; each test has a new one
        ReflectionHelpers.getStaticField<MutableMap<*, *>>(FileProvider::class.java, "sCache").clear()
    }

    @After
    fun reset() {
        // shareOnlyShared is static, so it is cleared after each test to keep its value out of the
        // next completed screen.
        CompletedActivity.shareOnlyShared = false
    }

    private fun completed() = Robolectric.buildActivity(CompletedActivity::class.java).setup()
    /**
     * Decoding fills outMimeType with the detected format, so a file counts as JPEG by its
     * content, not by its name.
     */
    private fun isJpeg(file: File) = BitmapFactory.Options().also { BitmapFactory.decodeFile(file.path, it) }.outMimeType == "image/jpeg"

    /**
     * Pops the next started intent, checks that it is a chooser and returns the intent wrapped
     * inside it, or null when nothing was started.
     */
    private fun shared(activity: CompletedActivity): Intent? {
        val chooser = shadowOf(activity).nextStartedActivity ?: return null
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT)
    }

    @Test
    fun replaceOverwritesDocumentsAndFilesInPlace() {
        Commons.setFileOperationType(context, 1)
        Commons.setParameterCompressAutoQuality(context, false)
        val jpeg = Host.photo("DCIM/a.jpg").length()
        Host.photo("DCIM/b.png", format = Bitmap.CompressFormat.PNG)
        // c.png shares its base name with the existing c.jpg, so its JPEG output has to take
        // another name.
        val file = Host.photo("Camera/c.png", format = Bitmap.CompressFormat.PNG)
        Host.photo("Camera/c.jpg")
        Host.outputTree("Out")
        val media = PlainProvider.register("Media/m.jpg")

        Host.runJob(listOf(Host.documentUri("DCIM/a.jpg"), Host.documentUri("DCIM/b.png"), media), listOf(file))

        assertTrue(Host.file("DCIM/a.jpg").length() < jpeg)
        assertEquals(Host.file("DCIM/a.jpg").length(), Host.file("Media/m.jpg").length()) // the same photo, written through its stream
        // The PNG source is removed, and its JPEG is written under the same base name with .jpg.
        assertFalse(Host.file("DCIM/b.png").exists())
        assertTrue(isJpeg(Host.file("DCIM/b.jpg")))
        assertFalse(file.exists())
        // The clash with c.jpg is resolved by adding " (1)" before the extension.
        assertTrue(isJpeg(Host.file("Camera/c (1).jpg")))
        // The success list holds the renamed document for b, not the old .png URI.
        assertEquals(setOf(Host.documentUri("DCIM/a.jpg"), Host.documentUri("DCIM/b.jpg"), media), Commons.getSuccessUris(context).toSet())
        // Replace writes nothing into the output tree.
        assertEquals(0, Host.file("Out").list()!!.size)
    }

    @Test
    fun fileThatCannotBeMovedBackIsForceCopiedAndKept() {
        Commons.setFileOperationType(context, 1)
        val file = Host.photo("Camera/d.jpg")
        val original = file.readBytes()
        // Writing a file inside d.jpg.photocompress.jpg makes that name a folder, which blocks the
        // replace at the file's own place.
        Host.file("Camera/d.jpg.photocompress.jpg/x").writeText("a folder where the move goes")
        Host.outputTree("Out")

        Host.runJob(files = listOf(file))

        // The source keeps its exact bytes and is listed once for force copy; the copy in Out is
        // non-empty and smaller than the source.
        assertTrue(original.contentEquals(file.readBytes()))
        assertEquals(listOf(file), Commons.getForceCopyFiles(context))
        assertTrue(Host.file("Out/d.jpg").length() in 1 until original.size)
    }

    @Test
    fun unwritableItemIsForceCopiedAndListedOnce() {
        Commons.setFileOperationType(context, 1)
        // An android.resource URI can be read but not written, so replace cannot overwrite it.
        val readOnly = Uri.parse("android.resource://${context.packageName}/${R.drawable.ic_check_green_24dp}")
        Host.outputTree("Out")

        Host.runJob(listOf(readOnly))

        assertEquals(listOf(readOnly), Commons.getForceCopyUris(context))
        assertEquals(1, Commons.getSuccessUris(context).size)
        assertEquals(1, Host.file("Out").list()!!.size)
        // Opening the completed screen shows the force-copy notice and then clears the list.
        completed()
        val message = (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString()
        // Splitting on the path gives one more piece than the number of times it occurs, so this
        // asserts that it appears exactly once.
        assertEquals(1, message.split(readOnly.path!!).size - 1)
        assertTrue(message.endsWith(Host.file("Out").path))
        assertTrue(Commons.getForceCopyUris(context).isEmpty())
    }

    @Test
    fun shareOnlyWritesThePrivateFolderAndOpensTheChooserOnce() {
        Host.photo("DCIM/a.jpg")
        Commons.setUriToProcessList(context, listOf(Host.documentUri("DCIM/a.jpg")))
        val parameters = Robolectric.buildActivity(ParametersActivity::class.java).setup().get()
        // Share-only goes straight to the progress screen, with no folder prompt.
        parameters.findViewById<Button>(R.id.buttonShareOnly).performClick()
        assertEquals(ProgressActivity::class.java.name, shadowOf(parameters).nextStartedActivity.component!!.className)

        Host.runJob(listOf(Host.documentUri("DCIM/a.jpg")))
        val shareDir = File(context.filesDir, ".share")
        // Outputs go to .share in the app's private files, with a .nomedia marker beside them.
        assertTrue(File(shareDir, ".nomedia").exists() && File(shareDir, "a.jpg").exists())

        val screen = completed()
        // The completed screen opens the chooser by itself, with a FileProvider URI under the
        // share path and a read grant.
        val send = shared(screen.get())!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("content://apps.syrupy.photocompress.fileprovider/share/a.jpg", send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString())
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals("1 photo is ready to share.", screen.get().findViewById<TextView>(R.id.textCompletedMessage).text.toString())
        // Pausing and resuming must not open the chooser a second time.
        screen.pause().resume()
        assertNull(shadowOf(screen.get()).nextStartedActivity)
    }

    @Test
    fun shareButtonSendsOutputsAndLeavingEmptiesTheShareFolder() {
        val output = Host.photo("Out/a.jpg")
        // One output file and one document URI are counted together as two photos in replace mode.
        Commons.setSuccessFiles(context, listOf(output))
        Commons.setSuccessUris(context, listOf(Host.documentUri("Out/b.jpg")))
        Commons.setFileOperationType(context, 1)
        val activity = completed().get()
        assertEquals("2 photos were replaced.", activity.findViewById<TextView>(R.id.textCompletedMessage).text.toString())

        activity.findViewById<Button>(R.id.buttonShare).performClick()
        val send = shared(activity)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
        // File outputs come first, as FileProvider URIs under share, followed by the document URIs
        // unchanged.
        assertEquals(listOf("content://apps.syrupy.photocompress.fileprovider/share/a.jpg", Host.documentUri("Out/b.jpg").toString()),
            send.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.map { it.toString() })

        // With activity checks on, a start that nothing can handle fails, and the screen answers
        // with the no-apps toast.
        shadowOf(context).checkActivities(true)
        activity.findViewById<Button>(R.id.buttonShare).performClick()
        assertEquals(context.getString(R.string.commons_toast_image_share_no_receiving_apps_found), ShadowToast.getTextOfLatestToast())

        // Done finishes the screen and empties the share folder.
        activity.findViewById<Button>(R.id.buttonDone).performClick()
        assertTrue(activity.isFinishing)
        assertEquals(0, File(context.filesDir, ".share").list()!!.size)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** A provider outside the documents framework, as the media store is: it serves files but answers no document queries. */
class PlainProvider : ExternalStorageProvider() {
    /**
     * Every query gets a cursor with the requested columns (none when projection is null) and no
     * rows.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?) =
        MatrixCursor(projection ?: arrayOf())

    companion object {
        // Creates the provider under the exported authority plain, writes a photo at path, and
        // returns a document URI under that authority whose id ends with the path.
        fun register(path: String): Uri {
            val info = ProviderInfo().apply { authority = "plain"; exported = true }
            Robolectric.buildContentProvider(PlainProvider::class.java).create(info)
            Host.photo(path)
            return DocumentsContract.buildDocumentUri("plain", "primary:$path")
        }
    }
}
