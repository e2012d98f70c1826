/*
 * Stand-in for Google Sign-In (a sign-in service is not rebuilt): no account is ever signed in, so
 * signing in gives no account and signing out has nothing to do.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;

public final class GoogleSignIn {

    /** The signed-in account as JSON, or null. */
    public static String getLastSignedInAccount(Context context) {
        return null;
    }

    /** The account the user signed in with, as JSON, or null when sign-in did not happen. */
    public static String signIn(Activity activity) {
        return null;
    }

    public static void signOut(Context context) {
    }
}
