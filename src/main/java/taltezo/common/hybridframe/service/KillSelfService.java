/*
 * Waits for a delay taken from the starting intent, then opens the launch activity of the package
 * that the intent names and stops itself. onStartCommand reads the extras and posts one delayed
 * task on a handler, and that task does the launch. Binding is refused.
 */
package taltezo.common.hybridframe.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

/**
 * Service用以延遲後重新啟動App，並停止自己
 */
public class KillSelfService extends Service {

    /**
     * Static, so the delay read from the latest start intent is shared by every instance; an
     * intent without "Delayed" resets it to 2000 ms.
     */
    private static long stopDelayed = 2000;
    private String packageName;

    private Handler handler = new Handler();

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // A null intent throws here, and the catch only prints it, so nothing is scheduled.
            stopDelayed = intent.getLongExtra("Delayed", 2000);
            packageName = intent.getStringExtra("PackageName");
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    Intent i = getPackageManager()
                            .getLaunchIntentForPackage(packageName);
                    startActivity(i);
                    stopSelf();
                }

            }, stopDelayed);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
