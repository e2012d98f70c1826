/*
 * Stand-in for part of the robot vendor's SDK (the robot and its SDK can't be had).
 */
package com.braririo.lib.voice.interfaces;

import android.util.Log;

public class VoiceDebug {

    public static void logD(String tag, String message) {
        Log.d(tag, message);
    }

    public static void logE(String tag, String message) {
        Log.e(tag, message);
    }
}
