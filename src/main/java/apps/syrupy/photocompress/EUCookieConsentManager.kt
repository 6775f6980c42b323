/*
 * Tracks whether ads may load by combining a locally stored consent choice with Google's User
 * Messaging Platform (UMP) consent status. Each UMP flow (showConsentForm,
 * showConsentFormIfNeeded, updateConsentInformation) stores a fresh ConsentInformation in a shared
 * companion field. updateAfterConsentForm then copies its status into two default
 * SharedPreferences keys, "umpconsentvalue" and "eucookie". canLoadAd reads both that field and
 * the stored choice, so it returns false until one UMP flow has run in the process. Because isInEU
 * always returns true, the stored "eucookie" value alone decides which kinds of ads are allowed.
 */
package apps.syrupy.photocompress

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.widget.Toast

import com.google.android.gms.ads.AdRequest
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform

@Suppress("ConstantConditionIf")
class EUCookieConsentManager {
    companion object {
        /**
         * Only these three values are written to "eucookie"; setAdsConsent ignores any other.
         */
        val UNKNOWN_CONSENT = 0
        val PERSONALIZED_ADS_CONSENT = 1
        val NON_PERSONALIZED_ADS_CONSENT = 2
        /**
         * Null until a UMP flow runs; each flow replaces it, and canLoadAd and
         * updateAfterConsentForm read it.
         */
        private var consentInformation: ConsentInformation? = null

        /**
         * The request carries nothing from the stored consent; it is built the same way every
         * time.
         */
        fun buildAdRequest(context: android.app.Activity): AdRequest {
            return AdRequest.Builder().build()
        }

        /**
         * Needs the UMP object, its canRequestAds approval, a stored personalized or
         * non-personalized choice, and AdLimiter's approval. For example, a stored 0 fails both
         * consent checks, so the result is false.
         */
        fun canLoadAd(context: Context): Boolean {
            if (consentInformation == null) return false
            if (!consentInformation!!.canRequestAds()) return false
            return (canLoadPersonalizedAds(context) ||
                    canLoadNonPersonalizedAds(context)) &&
                    AdLimiter.canLoadAd(context)
        }

        /**
         * With isInEU returning true, this is just a check that the stored value is 2.
         */
        fun canLoadNonPersonalizedAds(context: Context): Boolean {
            return !isInEU(context) ||
                    hasNonPersonalizedAdsConsent(context)
        }

        /**
         * With isInEU returning true, this is just a check that the stored value is 1.
         */
        fun canLoadPersonalizedAds(context: Context): Boolean {
            return !isInEU(context) ||
                    hasPersonalizedAdsConsent(context)
        }

        /**
         * True exactly while "eucookie" is absent or holds 0.
         */
        private fun doesCookieConsentNeedToBeShown(context: Context): Boolean {
            return isInEU(context) && hasUnknownConsent(context)
        }

        fun setNonPersonalizedAdsConsent(context: Context) {
            setAdsConsent(context, NON_PERSONALIZED_ADS_CONSENT)
        }

        fun setPersonalizedAdsConsent(context: Context) {
            setAdsConsent(context, PERSONALIZED_ADS_CONSENT)
        }

        /**
         * The second clause needs isInEU to be false, which never happens here, so the result
         * matches hasPersonalizedAdsConsent.
         */
        fun isPersonalizedAdsCheckedInConsentDialog(context: Context): Boolean {
            return hasPersonalizedAdsConsent(context) ||
                    (hasUnknownConsent(context) &&
                            !isInEU(context))
        }

        @Suppress("SameReturnValue")
        private fun isInEU(context: Context): Boolean {
            // Every user is treated as being in the EU
            return true
        }

        @Suppress("SameReturnValue")
        private fun hasPersonalizedAdsConsent(context: Context): Boolean {
            return getAdsConsent(context) == PERSONALIZED_ADS_CONSENT
        }

        private fun hasNonPersonalizedAdsConsent(context: Context): Boolean {
            return getAdsConsent(context) == NON_PERSONALIZED_ADS_CONSENT
        }

        private fun hasUnknownConsent(context: Context): Boolean {
            return getAdsConsent(context) == UNKNOWN_CONSENT
        }

        /**
         * A missing key reads as UNKNOWN_CONSENT, so a fresh install counts as having no choice.
         */
        private fun getAdsConsent(context: Context): Int {
            return androidx.preference.PreferenceManager.getDefaultSharedPreferences(context)
                    .getInt("eucookie", UNKNOWN_CONSENT)
        }

        private fun setAdsConsent(context: Context, consent: Int) {
            // Out-of-range values return without writing, leaving the earlier choice in place.
            if (consent != UNKNOWN_CONSENT &&
                consent != PERSONALIZED_ADS_CONSENT &&
                consent != NON_PERSONALIZED_ADS_CONSENT)
                return
            val prefs: SharedPreferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context)
            with (prefs.edit()) {
                putInt("eucookie", consent)
                // apply writes to disk in the background, but the in-memory prefs change at once,
                // so reads that follow see the new value.
                apply()
            }
        }

        // Google's EU 'UMP' consent form stuff

        private fun getConsentRequestParameters(
            activityContext: android.app.Activity
        ): ConsentRequestParameters {
            // Always tags the user as not under the age of consent.
            return ConsentRequestParameters
                .Builder()
                .setTagForUnderAgeOfConsent(false)
                .build()
        }

        private fun getUMPConsentValue(context: Context): Int {
            // Before any UMP status is saved, this returns ConsentStatus.UNKNOWN.
            return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt("umpconsentvalue", ConsentInformation.ConsentStatus.UNKNOWN)
        }

        private fun setUMPConsentValue(context: Context, consent: Int) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            with (prefs.edit()) {
                putInt("umpconsentvalue", consent)
                apply()
            }
        }

        fun doesEUMenuNeedToBeShown(context: Context): Boolean {
            // Only a saved NOT_REQUIRED hides the menu. UNKNOWN on a fresh install and REQUIRED
            // both show it.
            return getUMPConsentValue(context) != ConsentInformation.ConsentStatus.NOT_REQUIRED
        }

        fun showUMPFormErrorToast(activityContext: android.app.Activity) {
            val toast = Toast.makeText(
                activityContext,
                activityContext.getText(R.string.ump_unable_to_load_form),
                Toast.LENGTH_LONG)
            toast.show()
        }

        fun showConsentForm(activityContext: android.app.Activity,
                            onConsentFormDismissedListener: ConsentForm.OnConsentFormDismissedListener) {
            consentInformation = UserMessagingPlatform.getConsentInformation(activityContext)
            // The info update succeeds and the form is then loaded and shown in every case, unlike
            // showConsentFormIfNeeded. A failure at either step shows the same toast.
            consentInformation!!.requestConsentInfoUpdate(
                activityContext,
                getConsentRequestParameters(activityContext),
                {
                    UserMessagingPlatform.loadConsentForm(
                        activityContext,
                        { consentForm ->
                            consentForm.show(activityContext, onConsentFormDismissedListener)
                        },
                        { showUMPFormErrorToast(activityContext) }
                    )
                },
                { showUMPFormErrorToast(activityContext) }
            )
        }

        fun showConsentFormIfNeeded(activityContext: android.app.Activity,
                                    onConsentFormDismissedListener: ConsentForm.OnConsentFormDismissedListener,
                                    onConsentInfoUpdateFailureListener: ConsentInformation.OnConsentInfoUpdateFailureListener) {
            consentInformation = UserMessagingPlatform.getConsentInformation(activityContext)
            consentInformation!!.requestConsentInfoUpdate(
                activityContext,
                getConsentRequestParameters(activityContext),
                {
                    // The SDK decides whether a form is needed and shows it only if one is
                    // required.
                    UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                        activityContext,
                        onConsentFormDismissedListener
                    )
                    // This runs right after the load call, not from the dismissed listener. It
                    // therefore saves the status as it stands then, not the answer the user later
                    // gives in the form.
                    updateAfterConsentForm(activityContext)
                }, onConsentInfoUpdateFailureListener
            )

        }

        fun updateAfterConsentForm(activityContext: android.app.Activity) {
            if (consentInformation !== null) {
                setUMPConsentValue(activityContext, consentInformation!!.consentStatus)
                // OBTAINED or NOT_REQUIRED maps to personalized consent. Any other status resets
                // the choice to unknown, which makes canLoadAd return false.
                if (consentInformation!!.consentStatus == ConsentInformation.ConsentStatus.OBTAINED || consentInformation!!.consentStatus == ConsentInformation.ConsentStatus.NOT_REQUIRED)
                    setAdsConsent(activityContext, PERSONALIZED_ADS_CONSENT)
                else
                    setAdsConsent(activityContext, UNKNOWN_CONSENT)
            }
        }

        fun updateConsentInformation(activityContext: android.app.Activity) {
            consentInformation = UserMessagingPlatform.getConsentInformation(activityContext)
            // On success the stored values are synced again; failures are dropped silently.
            consentInformation!!.requestConsentInfoUpdate(
                activityContext,
                getConsentRequestParameters(activityContext),
                { updateAfterConsentForm(activityContext) },
                { }
            )
            // Runs at once, before the async update finishes, using whatever status the new object
            // reports at that moment.
            updateAfterConsentForm(activityContext)
        }
    }
}
