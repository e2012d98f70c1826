/*
 * Stand-in for part of the robot vendor's SDK (the robot and its SDK can't be had): debug log and debug
 * toast, both written to the log.
 */
package com.braririo.utils;

import android.util.Log;

public class Debug {

    private static final Debug instance = new Debug();

    public static Debug getInstance() {
        return instance;
    }

    public static void logD(String tag, String message) {
        Log.d(tag, message);
    }

    public void showToast(String message) {
        Log.i("Debug", "toast: " + message);
    }
}
