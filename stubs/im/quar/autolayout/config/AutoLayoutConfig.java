/*
 * Stand-in for im.quar.autolayout's AutoLayoutConfig (the library is not served): keeps the real screen
 * size and the app's ScaleAdapter.
 */
package im.quar.autolayout.config;

import android.content.Context;

import im.quar.autolayout.ScaleAdapter;
import im.quar.autolayout.utils.ScreenUtils;

public class AutoLayoutConfig {

    private static int[] screenSize;
    private static ScaleAdapter scaleAdapter;

    public static void init(Context context, ScaleAdapter adapter) {
        screenSize = ScreenUtils.getRealScreenSize(context);
        scaleAdapter = adapter;
    }
}
