/*
 * Checks the three ways MainActivity gathers photos to compress: the multi-select document picker,
 * a folder tree search and images shared to the app by intent. A successful path writes the chosen
 * items to Commons, sets the PNG or folder flags and opens ParametersActivity. When nothing usable
 * arrives, the activity shows a toast and opens no next screen. Native graphics mode lets real
 * bitmaps be encoded and decoded, so format checks see true JPEG and PNG data.
 */
package apps.syrupy.photocompress

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PickTest {
    private val context get() = Host.context

    @Before
    fun storage() = Host.registerStorage()

    /**
     * The default is a plain launch intent; the share tests pass ACTION_SEND intents here instead.
     */
    private fun main(intent: Intent = Intent(context, MainActivity::class.java)) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    /**
     * Robolectric hands out each started intent once, so this check consumes it; it is false when
     * nothing was started.
     */
    private fun startedParameters(activity: Activity) =
        shadowOf(activity).nextStartedActivity?.component?.className == ParametersActivity::class.java.name

    @Test
    fun galleryPickStoresBothAndFlagsPng() {
        Host.photo("DCIM/a.jpg")
        Host.photo("DCIM/b.png", format = Bitmap.CompressFormat.PNG)
        val activity = main()
        activity.findViewById<Button>(R.id.buttonFromGallery).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        assertTrue(request.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))

        val picked = listOf(Host.documentUri("DCIM/a.jpg"), Host.documentUri("DCIM/b.png"))
        // The picker returns several items as ClipData: the first is given to the constructor and
        // the second is added.
        val data = Intent().apply { clipData = ClipData.newRawUri("", picked[0]).apply { addItem(ClipData.Item(picked[1])) } }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data)

        // The lists are compared as sets, so the stored order is not checked.
        assertEquals(picked.toSet(), Commons.getUriToProcessList(context).toSet())
        assertTrue(Commons.getSessionHasPNG(context))
        assertTrue(startedParameters(activity))
    }

    @Test
    fun galleryPickOfNothingShowsToast() {
        val activity = main()
        activity.findViewById<Button>(R.id.buttonFromGallery).performClick()
        val picker = shadowOf(activity).nextStartedActivity
        // An empty result intent carries neither data nor clip data, and that counts as no
        // selection.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent())
        assertEquals(context.getString(R.string.toast_no_file_selected), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun folderSearchSkipsHiddenAndGifAndTellsOnce() {
        // Of these, only a.jpg and sub/b.png may be found. The GIF, the dot-named file, the file
        // under a dot folder, the file in Out and the text file are all left out.
        for (name in listOf("a.jpg", "sub/b.png", "c.gif", ".hidden.jpg", ".thumbs/d.jpg", "Out/e.jpg")) Host.photo("Trip/$name")
        Host.file("Trip/notes.txt").writeText("not a photo")
        Host.outputTree("Trip/Out") // earlier outputs are not compressed again
        val activity = main()
        activity.findViewById<Button>(R.id.buttonFromFolder).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.action)

        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Host.treeUri("Trip")))
        // The search runs off the main thread, so the looper is idled until ParametersActivity has
        // been started.
        Host.idleUntil { startedParameters(activity) }
        // Stored URIs are turned back into paths relative to the picked folder so they can be
        // compared with the file names.
        val found = Commons.getUriToProcessList(context).map { CommonsJava.getRealPathFromURI(context, it)!!.substringAfter("Trip/") }
        assertEquals(setOf("a.jpg", "sub/b.png"), found.toSet())
        assertTrue(Commons.getIsFromFolder(context))
        assertEquals(context.getString(R.string.toast_hidden_files_skip), ShadowToast.getTextOfLatestToast())

        // Picking the same folder again must not repeat the hidden-files toast, so the count of
        // shown toasts stays at one.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Host.treeUri("Trip")))
        Host.idleUntil { startedParameters(activity) }
        assertEquals(1, ShadowToast.shownToastCount())
    }

    @Test
    fun sharedImagesOpenParameters() {
        val shared = arrayListOf(Host.documentUri("DCIM/a.jpg"), Host.documentUri("DCIM/b.jpg"))
        val send = Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, shared)
        val activity = main(send)
        assertEquals(shared.toSet(), Commons.getUriToProcessList(context).toSet())
        assertTrue(startedParameters(activity))
    }

    @Test
    fun sharedFileUriIsListedAsAFileAndFlagsPng() {
        val png = Host.photo("DCIM/c.png", format = Bitmap.CompressFormat.PNG)
        val activity = main(Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(png)))
        assertEquals(listOf(png.absolutePath), Commons.getFileToProcessList(context).map { it.absolutePath })
        assertTrue(Commons.getSessionHasPNG(context))
        assertTrue(startedParameters(activity))
    }

    @Test
    fun sharedImageWithoutStreamShowsToast() {
        // ACTION_SEND without EXTRA_STREAM shows the null-URI toast and starts nothing.
        val activity = main(Intent(Intent.ACTION_SEND).setType("image/jpeg"))
        assertEquals(context.getString(R.string.toast_from_intent_uri_null), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
