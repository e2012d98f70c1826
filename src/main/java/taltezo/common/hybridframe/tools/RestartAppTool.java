/*
 * Starts KillSelfService with the app's package name and a delay, and checks whether DataConfig
 * holds an app code.
 */
package taltezo.common.hybridframe.tools;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import taltezo.common.hybridframe.data.DataConfig;
import taltezo.common.hybridframe.service.KillSelfService;

public class RestartAppTool {
    /**
     * Passes the package name as the extra "PackageName" and the delay as the long extra
     * "Delayed"; a failure to start the service is only logged.
     */
    public static void restartAPP(Context context, long delay){
        try {
            Log.d("restartAPP", "packageNmae:" + context.getPackageName());
            //启动服务
            Intent it = new Intent(context, KillSelfService.class);
            it.putExtra("PackageName",context.getPackageName());
            it.putExtra("Delayed",delay);
            context.startService(it);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Uses a delay of 50.
     */
    public static void restartAPP(Context context){
        restartAPP(context, 50);
    }

    public static void checkDataConfig(Context context) {
        DataConfig.getInstance().getApp_code();
    }
    /**
     * Returns true only when DataConfig holds a non-null app code.
     */
    public static boolean checkDataConfigWithResult(Context context) {
        if (DataConfig.getInstance().getApp_code() != null) {
            return true;
        } else {
            return false;
        }
    }
}
