// Stand-in for the Google Mobile Ads SDK's entry point (not served here): there is no ad service
// to set up.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context) {
    }
}
