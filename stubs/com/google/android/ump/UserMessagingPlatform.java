// Stand-in for the User Messaging Platform consent service (not served): only the members the app calls.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * The consent status lives in its own preferences file: the info update succeeds at once and
 * reports REQUIRED until a form has been shown; showing a form records OBTAINED and reports the
 * dismissal with no error.
 */
public class UserMessagingPlatform {
    private static final String STATUS_KEY = "consent_status";

    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm consentForm);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError formError);
    }

    private static SharedPreferences store(Context context) {
        return context.getApplicationContext().getSharedPreferences("ump_consent", Context.MODE_PRIVATE);
    }

    private static int status(Context context) {
        return store(context).getInt(STATUS_KEY, ConsentInformation.ConsentStatus.UNKNOWN);
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return new ConsentInformation() {
            @Override
            public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                                 OnConsentInfoUpdateSuccessListener onSuccess,
                                                 OnConsentInfoUpdateFailureListener onFailure) {
                if (status(context) == ConsentInformation.ConsentStatus.UNKNOWN) {
                    store(context).edit().putInt(STATUS_KEY, ConsentInformation.ConsentStatus.REQUIRED).commit();
                }
                onSuccess.onConsentInfoUpdateSuccess();
            }

            @Override
            public int getConsentStatus() {
                return status(context);
            }

            @Override
            public boolean canRequestAds() {
                int status = status(context);
                return status == ConsentInformation.ConsentStatus.OBTAINED
                        || status == ConsentInformation.ConsentStatus.NOT_REQUIRED;
            }
        };
    }

    public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener onSuccess,
                                       OnConsentFormLoadFailureListener onFailure) {
        onSuccess.onConsentFormLoadSuccess((activity, listener) -> {
            store(activity).edit().putInt(STATUS_KEY, ConsentInformation.ConsentStatus.OBTAINED).commit();
            listener.onConsentFormDismissed(null);
        });
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        if (status(activity) == ConsentInformation.ConsentStatus.REQUIRED) {
            loadConsentForm(activity, form -> form.show(activity, listener), error -> listener.onConsentFormDismissed(error));
        } else {
            listener.onConsentFormDismissed(null);
        }
    }
}
