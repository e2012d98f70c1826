/*
 * Stand-in for im.quar.autolayout's ScreenUtils (the library is not served).
 */
package im.quar.autolayout.utils;

import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;

public class ScreenUtils {

    /**
     * The whole display in pixels, system bars included: {width, height}.
     */
    public static int[] getRealScreenSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        wm.getDefaultDisplay().getRealSize(size);
        return new int[]{size.x, size.y};
    }
}
