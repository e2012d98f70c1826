/*
 * Stand-in for the ExoPlayer 2.0 API that streamradio/ForegroundService calls (that ExoPlayer is not
 * served in a form that runs here).
 */
package com.google.android.exoplayer2.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public final class Util {

    /**
     * "appName/versionName (Linux;Android release) ExoPlayerLib/2.0.0".
     */
    public static String getUserAgent(Context context, String applicationName) {
        String versionName;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "?";
        }
        return applicationName + "/" + versionName + " (Linux;Android " + Build.VERSION.RELEASE + ") ExoPlayerLib/2.0.0";
    }
}
