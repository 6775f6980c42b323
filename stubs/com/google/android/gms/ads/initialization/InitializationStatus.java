// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here): only the members the app calls.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
