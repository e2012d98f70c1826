/*
 * Stand-in for the Google Mobile Ads service (an ad service is not rebuilt): it never has an ad to
 * show, for any format.
 */
package com.google.android.gms.ads;

public final class AdLoader {

    public static boolean hasAd(String format) {
        return false;
    }
}
