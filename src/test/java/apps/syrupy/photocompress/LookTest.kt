/*
 * Checks the night mode read from the stored theme, the status bar colour and icon contrast, the
 * dynamic-colour tint on the main image, and VectorDrawableButton's placement of its four
 * drawables in both layout directions. @Before clears AppCompat's delegate list so earlier tests'
 * activities are not recreated here. @After puts the static default night mode back so it does not
 * leak into other tests.
 */
package apps.syrupy.photocompress

import android.view.View
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.graphics.ColorUtils
import androidx.core.view.WindowInsetsControllerCompat
import com.google.android.material.elevation.SurfaceColors
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class LookTest {
    private val context get() = Host.context

    @Before
    fun alone() = Host.forgetEarlierActivities()

    @After
    fun systemTheme() = AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)

    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun themeStatusBarAndDynamicColours() {
        // A stored "2" means night, "1" means day, and any other value follows the system.
        for ((stored, mode) in listOf("2" to AppCompatDelegate.MODE_NIGHT_YES, "1" to AppCompatDelegate.MODE_NIGHT_NO,
                "x" to AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)) {
            Host.prefs.edit().putString("theme", stored).commit()
            val activity = main()
            assertEquals(mode, AppCompatDelegate.getDefaultNightMode())
            val surface = SurfaceColors.SURFACE_2.getColor(activity)
            // The status bar takes the level-2 surface colour. Its icons are dark when that
            // colour's luminance is at least 0.5.
            assertEquals(surface, activity.window.statusBarColor)
            assertEquals(ColorUtils.calculateLuminance(surface) >= 0.5,
                WindowInsetsControllerCompat(activity.window, activity.window.decorView).isAppearanceLightStatusBars)
            // Without dynamic colours the main image has no tint. Turning them on below adds a
            // colour filter.
            assertNull(activity.findViewById<ImageView>(R.id.imageMain).colorFilter)
        }
        CommonsJava.setDynamicColorsEnabled(context, true)
        assertNotNull(main().findViewById<ImageView>(R.id.imageMain).colorFilter)
    }

    private fun drawableIds(button: Button, relative: Boolean) =
        (if (relative) button.compoundDrawablesRelative else button.compoundDrawables).map { it?.let { d -> shadowOf(d).createdFromResId } }

    @Test
    fun vectorDrawableButtonPutsEachDrawableOnItsSide() {
        val attrs = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.vectorDrawableStart, "@drawable/ic_gallery")
            .addAttribute(R.attr.vectorDrawableTop, "@drawable/ic_folder")
            .addAttribute(R.attr.vectorDrawableEnd, "@drawable/ic_warning")
            .addAttribute(R.attr.vectorDrawableBottom, "@drawable/ic_photo_main").build()
        val button = VectorDrawableButton(context, attrs)
        // Each vectorDrawable attribute lands on its own side, in start, top, end, bottom order.
        assertEquals(listOf(R.drawable.ic_gallery, R.drawable.ic_folder, R.drawable.ic_warning, R.drawable.ic_photo_main),
            drawableIds(button, relative = true))
        assertEquals(R.drawable.ic_gallery, drawableIds(main().findViewById(R.id.buttonFromGallery), relative = true)[0])
    }

    @Test
    @Config(qualifiers = "ar-ldrtl")
    fun vectorDrawableButtonMirrorsRightToLeft() {
        val button = main().findViewById<Button>(R.id.buttonFromGallery)
        assertEquals(View.LAYOUT_DIRECTION_RTL, button.layoutDirection)
        // In right-to-left layout the start drawable sits on the right, which is the third of the
        // absolute drawables.
        assertEquals(listOf(null, null, R.drawable.ic_gallery, null), drawableIds(button, relative = false))
    }
}
