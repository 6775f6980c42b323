/*
 * Runs the compression service to its end against Robolectric's external-storage documents
 * provider. It compares each output size with a JPEG re-encoded here at an expected quality, with
 * EXIF copied over, so an equal size pins down the quality the job chose. NATIVE graphics mode is
 * needed so that real encoding takes place and quality changes the byte count. The tests cover
 * copy-mode naming, failed non-images, automatic and manual quality, resizing, and a PNG passed
 * through when compression is off.
 */
package apps.syrupy.photocompress

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.exifinterface.media.ExifInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.SequenceInputStream

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CompressJobTest {
    private val context get() = Host.context

    /**
     * The provider has to exist before the document URIs used below can be opened.
     */
    @Before
    fun storage() = Host.registerStorage()

    /** What the job's JPEG step writes for this source at this quality. */
    private fun reference(source: File, quality: Int): Long {
        // This is decoded, encoded and EXIF-copied the same way as the job's output, so the
        // lengths can be compared byte for byte.
        val out = File(context.cacheDir, "reference.jpg")
        out.outputStream().use { BitmapFactory.decodeFile(source.path).compress(Bitmap.CompressFormat.JPEG, quality, it) }
        ExifCopy.copyExif(source, out)
        return out.length()
    }

    @Test
    fun copyModeWritesSmallerPhotosWithExifIntoTheOutputTree() {
        val photo = Host.withExif(Host.photo("DCIM/photo.jpg"))
        // Text under a .jpg name fails to decode, which puts it in the failed list.
        Host.file("DCIM/notes.jpg").writeText("not a photo")
        Host.outputTree("Pictures/Out")
        // An existing photo.jpg in the output folder makes the job write under "photo (1).jpg".
        Host.file("Pictures/Out/photo.jpg").writeText("taken")
        // a stream that hands its bytes over in two parts, as many providers' streams do
        val bytes = photo.readBytes()
        // The first read returns only 100 bytes, so the job must read until the end of the stream
        // rather than rely on a single read.
        shadowOf(context.contentResolver).registerInputStreamSupplier(Host.documentUri("DCIM/photo.jpg")) {
            SequenceInputStream(bytes.copyOf(100).inputStream(), bytes.copyOfRange(100, bytes.size).inputStream())
        }

        Host.runJob(listOf(Host.documentUri("DCIM/photo.jpg"), Host.documentUri("DCIM/notes.jpg")))

        val out = Host.file("Pictures/Out/photo (1).jpg")
        // Equal to the quality-80 reference, so the first quality step was kept.
        assertEquals(reference(photo, 80), out.length())
        assertTrue(out.length() < photo.length())
        val exif = ExifInterface(out.path)
        assertEquals("Syrupy", exif.getAttribute(ExifInterface.TAG_MAKE))
        assertEquals("2024:05:06 07:08:09", exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL))
        assertEquals(48.5, exif.latLong!![0], 1e-4)
        assertEquals(listOf(Host.documentUri("DCIM/notes.jpg")), Commons.getFailedUris(context))
        assertEquals(1, Commons.getSuccessUris(context).size)
        assertEquals(1L, Commons.getNumberOfItemsCompressed(context))
        assertEquals(0, Commons.getCompletionCount(context)) // a job with a failure doesn't count
    }

    @Test
    fun autoQualityKeepsTheFirstSmallerOfEightySixtyForty() {
        val fine = Host.photo("DCIM/fine.jpg", quality = 100)
        val coarse = Host.photo("DCIM/coarse.jpg", quality = 70)
        // Precondition: a photo saved at 70 does not shrink when re-encoded at 80, which forces
        // the job to move on to 60.
        assertTrue(reference(coarse, 80) >= coarse.length())
        Host.outputTree("Out")

        Host.runJob(listOf(Host.documentUri("DCIM/fine.jpg"), Host.documentUri("DCIM/coarse.jpg")))

        assertEquals(reference(fine, 80), Host.file("Out/fine.jpg").length())
        assertEquals(reference(coarse, 60), Host.file("Out/coarse.jpg").length())
        assertEquals(2L, Commons.getNumberOfItemsCompressed(context))
        // Both photos succeeded, so this clean job raises the completion count by one.
        assertEquals(1, Commons.getCompletionCount(context))
    }

    @Test
    fun manualQualityAndResizeAreHonoured() {
        val photo = Host.photo("DCIM/big.jpg", width = 80, height = 60)
        Commons.setParameterCompressAutoQuality(context, false)
        Commons.setParameterCompressManualPercentage(context, 30)
        Host.outputTree("Out")
        Host.runJob(files = listOf(photo))
        assertEquals(reference(photo, 30), Host.file("Out/big.jpg").length())

        Commons.setParameterResizeEnabled(context, true)
        // An in-sample of 2 halves each side: 80×60 becomes 40×30. Because big.jpg is already
        // there, the second run writes "big (1).jpg".
        Commons.setParameterResizeInSample(context, 2)
        Host.runJob(files = listOf(photo))
        val bounds = Commons.getBitmapPropertiesFromFilePath(Host.file("Out/big (1).jpg").path)
        assertEquals(40 to 30, bounds.outWidth to bounds.outHeight)

        // with compression off a PNG stays PNG, under its own name
        Commons.setParameterCompressEnabled(context, false)
        Commons.setParameterResizeEnabled(context, false)
        val png = Host.photo("DCIM/icon.png", format = Bitmap.CompressFormat.PNG)
        Host.runJob(files = listOf(png))
        // The same length shows the file was copied as it is, not re-encoded.
        assertEquals(png.length(), Host.file("Out/icon.png").length())
    }
}
