/*
 * Stand-in for LINE Login (a sign-in service is not rebuilt): login never gives a profile.
 */
package com.linecorp.linesdk.auth;

import android.content.Context;

public final class LineLoginApi {

    /** The logged-in profile as JSON, or null when login did not happen. */
    public static String login(Context context, String channelId) {
        return null;
    }
}
