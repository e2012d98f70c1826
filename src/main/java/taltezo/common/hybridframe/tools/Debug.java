/*
 * One gate around Log.d. The caller still builds the message string even when logging is off.
 */
package taltezo.common.hybridframe.tools;

import android.util.Log;

import tw.pelnovia.taltezo.hybridframe.BuildConfig;

/**
 * 除錯訊息，只在 BuildConfig.enableLog 時輸出。
 */
public class Debug {

    public static void log(String tag, String message) {
        if (BuildConfig.enableLog) {
            Log.d(tag, message);
        }
    }
}
