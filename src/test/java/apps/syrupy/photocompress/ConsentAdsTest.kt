/*
 * Covers consent, ad gating, the banner tap limit, interstitial timing and the rating prompt
 * across the main, progress and completed screens. @Before clears the consent manager's static
 * consentInformation and the service's static flags, so each test starts with no consent and no
 * running job. The helpers set up the states the tests need: interstitialDue marks rating done and
 * sets the check counter, completedDone leaves a Completed screen through Done, and
 * progressAtJobEnd fakes a running job and then broadcasts its completion.
 */
package apps.syrupy.photocompress

import android.content.Intent
import android.os.Looper
import android.view.View
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowView
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ConsentAdsTest {
    private val context get() = Host.context

    @Before
    fun noConsentYet() {
        // Set through reflection, because this static would otherwise carry one test's consent
        // into the next.
        ReflectionHelpers.setStaticField(EUCookieConsentManager::class.java, "consentInformation", null)
        CompressService.staticVariablesInitialized = false
        CompressService.canceled = false
    }

    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup()

    /** Rating is done and the next due check is the seventh. */
    private fun interstitialDue() {
        Commons.disableRatingFromCompletionCount(context)
        // int_count set to the threshold means the next shouldShowInterstitial call answers yes,
        // as interstitialEverySeventhDueCheck traces.
        Host.prefs.edit().putInt("int_count", Commons.COUNT_BEFORE_INTERSTITIAL).commit()
    }

    /** A Completed screen, left through Done. */
    private fun completedDone(beforeDone: () -> Unit = {}): CompletedActivity {
        val completed = Robolectric.buildActivity(CompletedActivity::class.java).setup().get()
        beforeDone()
        completed.findViewById<View>(R.id.buttonDone).performClick()
        return completed
    }

    /** A Progress screen opened on a running job, which then ends. */
    private fun progressAtJobEnd(beforeTheEnd: () -> Unit = {}): ProgressActivity {
        // The stored pending id and the service's jobId match, and the service counts as
        // initialised, so the screen opens on this job as one still running.
        Commons.setPendingJobId(context, 7)
        CompressService.jobId = 7
        CompressService.staticVariablesInitialized = true
        val progress = Robolectric.buildActivity(ProgressActivity::class.java).setup().get()
        beforeTheEnd()
        // The service counts as uninitialised with one file total and none left, which marks the
        // job as ended.
        CompressService.apply { staticVariablesInitialized = false; totalFileCount = 1; fileLeftCount = 0 }
        // The broadcast is restricted to this package, and the looper is idled so the receiver
        // runs on the main thread.
        context.sendBroadcast(Intent(ProgressActivity.completionActionName).setPackage(context.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        return progress
    }

    @Test
    fun consentIsAskedOnResumeStoredAndGatesAds() {
        assertFalse(EUCookieConsentManager.canLoadAd(context))
        val screen = main()
        // Consent is requested from onResume. The consent choice is then stored under two
        // preference keys, and ads may load.
        assertTrue(screen.get().ump_form_shown_from_onresume)
        assertEquals(EUCookieConsentManager.PERSONALIZED_ADS_CONSENT, Host.prefs.getInt("eucookie", -1))
        assertEquals(com.google.android.ump.ConsentInformation.ConsentStatus.OBTAINED, Host.prefs.getInt("umpconsentvalue", -1))
        assertTrue(EUCookieConsentManager.canLoadAd(context))
        // Pausing and resuming keeps the stored consent, so ads stay allowed.
        screen.pause().resume()
        assertTrue(EUCookieConsentManager.canLoadAd(context))
    }

    @Test
    fun tenBannerTapsInADayStopAdsUntilTheWindowRestarts() {
        val banner = main().get().findViewById<AdView>(R.id.adView)
        // Nine taps within the window still allow ads; the tenth stops them.
        repeat(9) { banner.performClick() }
        assertTrue(EUCookieConsentManager.canLoadAd(context))
        banner.performClick()
        assertFalse(EUCookieConsentManager.canLoadAd(context))
        // A window start more than INTERVAL_IN_SECONDS in the past makes the limiter open a new
        // window, so ads come back.
        val dayAgo = AdLimiter.getCurrentUNIXTime() - AdLimiter.INTERVAL_IN_SECONDS - 1
        Host.prefs.edit().putLong("adlim_lastinterval", dayAgo).commit() // the window started over a day ago
        assertTrue(EUCookieConsentManager.canLoadAd(context))

        repeat(10) { AdLimiter.onAdClick(context) }
        // A window start in the future, as after the clock is set back, also ends the stop.
        Host.prefs.edit().putLong("adlim_lastinterval", AdLimiter.getCurrentUNIXTime() + 60).commit() // clock set back
        assertTrue(EUCookieConsentManager.canLoadAd(context))
    }

    @Test
    fun interstitialEverySeventhDueCheck() {
        // Interstitials are never due while rating is still pending.
        assertFalse(Commons.shouldShowInterstitial(context)) // rating not done yet
        Commons.disableRatingFromCompletionCount(context)
        // The counter needs COUNT_BEFORE_INTERSTITIAL false answers before a true one.
        // onInterstitialShown then starts the count over.
        repeat(Commons.COUNT_BEFORE_INTERSTITIAL) { assertFalse(Commons.shouldShowInterstitial(context)) }
        assertTrue(Commons.shouldShowInterstitial(context))
        Commons.onInterstitialShown(context)
        assertFalse(Commons.shouldShowInterstitial(context))
    }

    @Test
    fun completedScreenShowsADueInterstitialOnDone() {
        main()
        interstitialDue()
        val completed = completedDone()
        // The counter back at 0 shows that the interstitial was shown.
        assertEquals(0, Host.prefs.getInt("int_count", -1))
        assertTrue(completed.isFinishing)
    }

    @Test
    fun completedScreenLeavesWithoutItsHeldAdOnceAdsStop() {
        main()
        interstitialDue()
        // The ten taps land after the screen has loaded its ad but before Done. Ads are stopped by
        // then, so the held ad is not shown and the counter is not reset.
        val completed = completedDone { repeat(10) { AdLimiter.onAdClick(context) } }
        assertNotEquals(0, Host.prefs.getInt("int_count", -1))
        assertTrue(completed.isFinishing)
    }

    @Test
    fun progressScreenShowsADueInterstitialOnCompletion() {
        main()
        interstitialDue()
        val progress = progressAtJobEnd()
        assertEquals(0, Host.prefs.getInt("int_count", -1))
        assertEquals(CompletedActivity::class.java.name, shadowOf(progress).nextStartedActivity.component!!.className)
    }

    @Test
    fun progressScreenLeavesWithoutItsHeldAdOnceAdsStop() {
        main()
        interstitialDue()
        val progress = progressAtJobEnd { repeat(10) { AdLimiter.onAdClick(context) } }
        assertNotEquals(0, Host.prefs.getInt("int_count", -1))
        assertEquals(CompletedActivity::class.java.name, shadowOf(progress).nextStartedActivity.component!!.className)
        // nextStartedActivity takes the entry off the queue, so a second null shows that exactly
        // one activity was started.
        assertNull(shadowOf(progress).nextStartedActivity)
    }

    @Test
    @Config(shadows = [BannerLoads::class], instrumentedPackages = ["com.google.android.gms.ads"])
    fun progressScreenLoadsItsBanner() {
        main()
        // Reset after main(), so only the progress screen's load is counted.
        BannerLoads.count = 0
        Robolectric.buildActivity(ProgressActivity::class.java).setup()
        assertEquals(1, BannerLoads.count)
    }

    @Test
    fun ratingIsAskedFromTheThirdCleanJobOnce() {
        // Three clean completions make rating due. Opening the main screen and idling the looper
        // asks for a rating, which ends with the count pinned at its maximum.
        repeat(3) { Commons.addCompletionCount(context) }
        main()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(Commons.shouldAskRatingFromCompletionCount(context))
        assertEquals(Commons.MAXIMUM_COMPLETION_COUNT_FOR_RATING, Commons.getCompletionCount(context))
    }
}

/** Counts the banner loads that the screens ask for. */
@Implements(AdView::class)
class BannerLoads : ShadowView() {
    @Implementation
    fun loadAd(request: AdRequest) {
        count++
    }

    companion object {
        /**
         * Static across tests, so progressScreenLoadsItsBanner resets it before counting.
         */
        var count = 0
    }
}
