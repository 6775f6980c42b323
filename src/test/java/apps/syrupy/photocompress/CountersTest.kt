/*
 * Checks the lifetime counters and the completion count that triggers the rating prompt, all kept
 * in the default preferences.
 */
package apps.syrupy.photocompress

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CountersTest {
    private val context get() = Host.context

    @Test
    fun lifetimeTotalsIgnoreNegativesAndClampOnOverflow() {
        Commons.addNumberOfItemsCompressed(context, 5)
        // A negative amount is ignored, so the total stays at 5.
        Commons.addNumberOfItemsCompressed(context, -3)
        assertEquals(5L, Commons.getNumberOfItemsCompressed(context))
        Commons.addNumberOfKilobytesCompressed(context, Long.MAX_VALUE - 1)
        // (MAX − 1) + 5 would overflow, so the total is clamped at Long.MAX_VALUE.
        Commons.addNumberOfKilobytesCompressed(context, 5)
        assertEquals(Long.MAX_VALUE, Commons.getNumberOfKilobytesCompressed(context))
    }

    @Test
    fun ratingIsDueFromTheThirdCompletionUntilDisabled() {
        repeat(2) { Commons.addCompletionCount(context) }
        assertEquals(false, Commons.shouldAskRatingFromCompletionCount(context))
        Commons.addCompletionCount(context)
        assertEquals(true, Commons.shouldAskRatingFromCompletionCount(context))
        // Disabling pins the count at its maximum. Later additions leave it there, and rating is
        // never due again.
        Commons.disableRatingFromCompletionCount(context)
        Commons.addCompletionCount(context)
        assertEquals(Commons.MAXIMUM_COMPLETION_COUNT_FOR_RATING, Commons.getCompletionCount(context))
        assertEquals(false, Commons.shouldAskRatingFromCompletionCount(context))
    }
}
