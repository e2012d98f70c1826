/*
 * Starts or stops OpenWebSocketService for two actions prefixed with the package name,
 * "<package>.open_websocket" and "<package>.close_websocket". BootReceiver sends the open action
 * after boot when a socket server is stored. The close action stops the service 50 ms later
 * through a Handler.
 */
package taltezo.common.hybridframe.receiver;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import taltezo.common.hybridframe.service.OpenWebSocketService;

public class OpenWebSocketReceiver extends BroadcastReceiver {
    private String TAG = this.getClass().getName();
    /**
     * Bound to the looper of the thread that constructs the receiver; used only for the delayed
     * stop.
     */
    private Handler handler = new Handler();

    @SuppressLint("LongLogTag")
    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        Log.d(TAG, "action:" + action);

        // The action must equal the package name plus ".open_websocket" exactly, so each app
        // package has its own action.
        if (intent.getAction().equals(context.getPackageName() + ".open_websocket")) {
            Log.d(TAG, context.getPackageName() + ".open_websocket");
            try {
                // From Android O a service started this way must call startForeground shortly
                // after starting, or the system stops it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(new Intent(context, OpenWebSocketService.class));
                    Log.d("啟動服務", "OpenWebSocketService:startForegroundService");
                } else {
                    context.startService(new Intent(context, OpenWebSocketService.class));
                    Log.d("啟動服務", "OpenWebSocketService:startService");                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        // Checked separately from the open action; at most one of the two can match a given
        // action.
        if (intent.getAction().equals(context.getPackageName() + ".close_websocket")) {
            Log.d(TAG, context.getPackageName() + ".close_websocket");
            try {
                Intent i = new Intent(context, OpenWebSocketService.class);
                // The stop names the service class, so whichever instance is running is stopped 50
                // ms after this broadcast.
                handler.postDelayed(() -> {
                    context.stopService(i);
                    Log.d("停止服務", "OpenWebSocketService");
                }, 50);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
}
