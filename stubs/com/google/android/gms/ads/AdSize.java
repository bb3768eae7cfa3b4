// Stand-in for the Google Mobile Ads SDK's ad sizes (not served here).
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize BANNER = new AdSize();

    private AdSize() {
    }
}
