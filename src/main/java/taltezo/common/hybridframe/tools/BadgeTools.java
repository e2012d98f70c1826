/*
 * Sends one broadcast carrying the count, the package and the launcher activity's class. Launchers
 * that listen for it update the icon.
 */
package taltezo.common.hybridframe.tools;

import android.content.Context;
import android.content.Intent;

/**
 * App 圖示上的數字：以桌面程式通用的 BADGE_COUNT_UPDATE 廣播設定。
 */
public class BadgeTools {

    public static void setBadgeNumber(Context context, int number) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Without a launchable activity there is no class name to report, so nothing is sent.
        if (launch == null || launch.getComponent() == null) {
            return;
        }
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        // Negative counts are sent as 0.
        intent.putExtra("badge_count", Math.max(0, number));
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", launch.getComponent().getClassName());
        context.sendBroadcast(intent);
    }
}
